package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.archive.BuildEvent;
import com.installshield.archive.index.ArchiveIndexAccessor;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.util.FileAttributes;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base of the file actions (GSUpdaterFiles, GSModuleUpdaterFiles, GSAnchoredFiles). At build it
 * puts the tree below the source folder into the installer: each file, folder and symbolic link
 * becomes an archive entry, its content a resource of this bean, and its name (relative, with '/'),
 * size, time and attributes go into an index. At install a subclass walks the entries from
 * m_archiveIndexRangeStart to m_archiveIndexRangeEnd and decides where each goes; installItems
 * places them for it, one kind of entry per pass.
 */
public abstract class GSAbstractFiles extends ProductAction
{
	/** Attribute bit of a folder entry. */
	protected static final int DIRECTORY_ATTRIBUTE = 4096;
	/** Attribute bit of a symbolic link entry, whose content is the link target. */
	protected static final int SYMLINK_ATTRIBUTE = Integer.MIN_VALUE;

	private String m_source = "";

	protected int m_archiveIndexRangeStart;
	protected int m_archiveIndexRangeEnd;
	/** The size of all archived files together, the whole of the progress. */
	protected long m_totalBytes;

	public String getSource()
	{
		return m_source;
	}

	/**
	 * The folder whose whole tree the action puts into the installer.
	 */
	public void setSource(String source)
	{
		m_source = source;
	}

	/**
	 * Puts the directory iterator classes (on Mac OS X also the Mac ones with their service) and the
	 * archive of the source folder into the build. A missing source folder is only logged.
	 */
	public void build(ProductBuilderSupport support)
	{
		super.build(support);

		try
		{
			GSPackageBuilder.buildPackage(support, GSDirectoryIteratorPackage.class.getName());
			if (OS.isMacOSX())
				GSMacDirectoryIteratorFactory.putClasses(this, support);

			File source = new File(resolveString(m_source));
			if (!source.isDirectory())
			{
				support.logEvent(this, "err", "Source folder not found: " + source);
				return;
			}
			putArchive(support, source);
		}
		catch (IOException ioex)
		{
			support.logEvent(this, "err", ioex);
		}
	}

	private void putArchive(ProductBuilderSupport support, File source) throws IOException
	{
		ArchiveIndex index = new ArchiveIndex();
		m_totalBytes = 0;

		DirectoryIterator iterator = new DefaultDirectoryIterator(source);
		while (iterator.hasNext())
		{
			String name = ((File) iterator.next()).getPath();
			File file = new File(source, name);
			writeStarting(new BuildEvent(file));

			FileAttributes attributes = getSourceAttributes(file);
			boolean link = Files.isSymbolicLink(file.toPath());
			attributes.setAttributeState(DIRECTORY_ATTRIBUTE, !link && file.isDirectory());
			attributes.setAttributeState(SYMLINK_ATTRIBUTE, link);

			InputStream content = null;
			long size = 0;
			if (link)
			{
				byte[] target = Files.readSymbolicLink(file.toPath()).toString().getBytes("UTF-8");
				content = new ByteArrayInputStream(target);
				size = target.length;
			}
			else if (file.isFile())
			{
				content = new FileInputStream(file);
				size = file.length();
			}

			int i = index.add(name.replace(File.separatorChar, '/'), size, file.lastModified(), attributes);
			if (content != null)
				support.putResource(content, getIndexedResourceName(i));
			m_totalBytes += size;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(index);
		out.close();
		support.putResource(new ByteArrayInputStream(bytes.toByteArray()), getBeanId() + "/index");

		m_archiveIndexRangeStart = 0;
		m_archiveIndexRangeEnd = index.size();
	}

	/**
	 * The attributes the file service reads from the source file; none when it cannot.
	 */
	private FileAttributes getSourceAttributes(File file)
	{
		try
		{
			FileAttributes attributes = ((FileService) getService("fileService")).getFileAttributes(file.getAbsolutePath());
			if (attributes != null)
				return attributes;
		}
		catch (ServiceException sex)
		{
			logEvent(this, "wrn", sex);
		}
		return new FileAttributes();
	}

	/**
	 * Called for each file as build puts it into the archive; logs its path.
	 */
	public void writeStarting(BuildEvent buildEvent)
	{
		logEvent(this, "msg1", "Writing " + buildEvent.getSource());
	}

	/**
	 * Only logs the start; the subclasses place the files.
	 */
	public void install(ProductActionSupport support) throws ProductException
	{
		GSLogAll gsLogAll = getGSLogAll();
		if (gsLogAll != null)
			gsLogAll.log(getClass().getSimpleName() + " (" + getBeanId() + ")");
	}

	/**
	 * Like the other product actions, 2.5e-7 time units per byte, at least 1.
	 */
	public int getEstimatedTimeToInstall()
	{
		return Math.max(1, Math.round(m_totalBytes * 2.5e-7f));
	}

	/**
	 * Whether an existing file may be overwritten by archive entry index.
	 */
	protected abstract boolean isReplaceAllowed(File file, int installMode, ArchiveIndexAccessor accessor, int index, ProductActionSupport support) throws ServiceException, IOException;

	/**
	 * Reads the archive index that build put into the installer.
	 */
	protected ArchiveIndexAccessor getArchiveIndexAccessor() throws ServiceException, IOException
	{
		ObjectInputStream in = new ObjectInputStream(getArchiveResource(getBeanId() + "/index").openStream());
		try
		{
			return (ArchiveIndex) in.readObject();
		}
		catch (ClassNotFoundException cnfex)
		{
			throw new IOException("Invalid archive index: " + cnfex);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The content of archive entry index: a file's bytes, or a symbolic link's target as UTF-8.
	 */
	protected URL getIndexedResource(int index) throws ServiceException
	{
		return getArchiveResource(getIndexedResourceName(index));
	}

	private String getIndexedResourceName(int index)
	{
		return getBeanId() + "/" + index;
	}

	private URL getArchiveResource(String name) throws ServiceException
	{
		URL url = null;
		try
		{
			url = getResource(name);
		}
		catch (IOException ioex)
		{
		}
		if (url == null)
			throw new ServiceException(315, "cannot find archive resource " + name);
		return url;
	}

	/**
	 * Writes the content of archive entry index to file, creating its folder, and returns file.
	 */
	protected File extractFile(File file, ProductActionSupport support, ArchiveIndexAccessor accessor, int index, MutableOperationState state) throws ServiceException, IOException
	{
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();

		InputStream in = getIndexedResource(index).openStream();
		try
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			in.close();
		}
		return file;
	}

	protected void setFileAttributes(File file, FileAttributes attributes) throws ServiceException
	{
		((FileService) getService("fileService")).setFileAttributes(file.getAbsolutePath(), attributes);
	}

	protected void setFileLastModified(File file, long lastModified)
	{
		file.setLastModified(lastModified);
	}

	/**
	 * Logs what became of a file: 1 not found, so skipped; 2 failed; 3 installed or updated; 4 left,
	 * as the installed one is not older.
	 */
	protected void logFileAction(File file, int action)
	{
		switch (action)
		{
			case 1:
				logEvent(this, "msg1", "File skipped, not found: " + file);
				break;
			case 2:
				logEvent(this, "err", "File failed: " + file);
				break;
			case 3:
				logEvent(this, "msg1", "File installed: " + file);
				break;
			default:
				logEvent(this, "msg1", "File left, the installed one is not older: " + file);
		}
	}

	/**
	 * The file's path from the install location on, for the progress caption.
	 */
	protected String getFilePathForCaption(File file)
	{
		String installLocation = new File(getProductTree().getInstallLocation(this)).getAbsolutePath();
		String path = file.getAbsolutePath();
		if (path.startsWith(installLocation + File.separator))
			return path.substring(installLocation.length() + 1);
		return path;
	}

	/**
	 * On Mac OS X, a factory of iterators that do not enter symbolic links through the Mac file
	 * utils service; elsewhere, or without the service, null, which GSFileListCache takes as the
	 * default iterator.
	 */
	protected DirectoryIteratorFactory getFileListFactory()
	{
		if (!OS.isMacOSX())
			return null;

		try
		{
			GSMacFileUtilsService mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getRuntimeService(GSMacFileUtilsService.NAME, getServices());
			if (mfService != null)
				return new GSMacDirectoryIteratorFactory(mfService);
		}
		catch (GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}
		return null;
	}

	/**
	 * The "gslogall" bean of the running wizard, or null. A product action has no wizard tree of its
	 * own, so the wizard is read from its static field.
	 */
	protected GSLogAll getGSLogAll()
	{
		try
		{
			Field wizardField = Class.forName("com.installshield.wizard.Wizard").getDeclaredField("wizard");
			wizardField.setAccessible(true);
			Object wizard = wizardField.get(null);
			if (wizard == null)
				return null;
			WizardTree wizardTree = (WizardTree) wizard.getClass().getMethod("getWizardTree").invoke(wizard);
			WizardBean wizardBean = wizardTree.findWizardBean("gslogall");
			return wizardBean instanceof GSLogAll ? (GSLogAll) wizardBean : null;
		}
		catch (ReflectiveOperationException roex)
		{
			return null;
		}
	}

	/**
	 * Places the archive entries that behaviour handles below installLocation, adding progress
	 * (timeToInstall units in all) for each. Every placed file or link is written to logWriter, and
	 * every folder placed or holding a placed item to dirLogWriter, once (loggedDirs holds those
	 * written). A non-empty owner and group are given to each placed item. Returns the last item
	 * worked on, currentFile when there was none.
	 */
	protected File installItems(InstallableItemBehaviour behaviour, ProductActionSupport support, MutableOperationState state,
								String installLocation, int installMode, int timeToInstall, IInstalledFilesLogWriter logWriter,
								IInstalledFilesLogWriter dirLogWriter, File currentFile, ArchiveIndexAccessor accessor,
								HashSet loggedDirs, String owner, String group) throws ServiceException, IOException
	{
		FileService fileService = (FileService) getService("fileService");
		for (int i = m_archiveIndexRangeStart; i < m_archiveIndexRangeEnd && !state.isCanceled(); i++)
		{
			FileAttributes attributes = accessor.getAttributes(i);
			if (!behaviour.isItem(attributes))
				continue;

			File file = new File(installLocation, accessor.getFileName(i).replace('/', File.separatorChar));
			currentFile = file;
			state.setStatusDetail(getFilePathForCaption(file));

			if (behaviour.install(file, support, state, installMode, accessor, i))
			{
				if (owner != null && owner.trim().length() > 0)
					fileService.setFileOwner(file.getAbsolutePath(), owner);
				if (group != null && group.trim().length() > 0)
					fileService.setFileOwnerGroup(file.getAbsolutePath(), group);

				if (attributes.getAttributeState(DIRECTORY_ATTRIBUTE))
				{
					logDirectory(dirLogWriter, file, loggedDirs);
				}
				else
				{
					logWriter.writeInstalledFile(new InstalledFile(file.getAbsolutePath(), file.lastModified()));
					logDirectory(dirLogWriter, file.getParentFile(), loggedDirs);
				}
			}
			state.updatePercentComplete(timeToInstall, accessor.getSize(i), m_totalBytes);
		}
		logWriter.flush();
		dirLogWriter.flush();
		return currentFile;
	}

	private static void logDirectory(IInstalledFilesLogWriter dirLogWriter, File dir, HashSet loggedDirs) throws IOException
	{
		if (loggedDirs.add(dir))
			dirLogWriter.writeInstalledFile(new InstalledFile(dir.getAbsolutePath(), dir.lastModified()));
	}

	/**
	 * The first line of archive entry index, the target of a symbolic link.
	 */
	private String readLinkTarget(int index) throws ServiceException, IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(getIndexedResource(index).openStream(), "UTF-8"));
		try
		{
			String linkTarget = reader.readLine();
			return linkTarget == null ? "" : linkTarget;
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * How installItems places one kind of archive entry.
	 */
	protected interface InstallableItemBehaviour
	{
		/** Whether an entry with these attributes is of this kind. */
		boolean isItem(FileAttributes attributes);

		/** Places entry index at file; false when it was left as it was. */
		boolean install(File file, ProductActionSupport support, MutableOperationState state, int installMode,
						ArchiveIndexAccessor accessor, int index) throws ServiceException, IOException;
	}

	/**
	 * Plain files: extracted with their attributes and time. An existing file is kept unless
	 * isReplaceAllowed says otherwise.
	 */
	protected class FileInstallBehaviour implements InstallableItemBehaviour
	{
		public boolean isItem(FileAttributes attributes)
		{
			return !attributes.getAttributeState(DIRECTORY_ATTRIBUTE) && !attributes.getAttributeState(SYMLINK_ATTRIBUTE);
		}

		public boolean install(File file, ProductActionSupport support, MutableOperationState state, int installMode,
							   ArchiveIndexAccessor accessor, int index) throws ServiceException, IOException
		{
			if (file.exists() && !isReplaceAllowed(file, installMode, accessor, index, support))
			{
				logFileAction(file, 4);
				return false;
			}
			extractFile(file, support, accessor, index, state);
			setFileAttributes(file, accessor.getAttributes(index));
			setFileLastModified(file, accessor.getLastModified(index));
			logFileAction(file, 3);
			return true;
		}
	}

	/**
	 * Folders: created with their parents where missing.
	 */
	protected class DirectoryInstallBehaviour implements InstallableItemBehaviour
	{
		public boolean isItem(FileAttributes attributes)
		{
			return attributes.getAttributeState(DIRECTORY_ATTRIBUTE);
		}

		public boolean install(File file, ProductActionSupport support, MutableOperationState state, int installMode,
							   ArchiveIndexAccessor accessor, int index) throws ServiceException, IOException
		{
			if (!file.isDirectory() && !file.mkdirs())
				throw new IOException("Failed to create directory: " + file);
			return true;
		}
	}

	/**
	 * Symbolic links: made to point where the archived link pointed. Whatever stands at the path is
	 * replaced if isReplaceAllowed says so, else kept.
	 */
	protected class SymLinkInstallBehaviour implements InstallableItemBehaviour
	{
		public boolean isItem(FileAttributes attributes)
		{
			return attributes.getAttributeState(SYMLINK_ATTRIBUTE);
		}

		public boolean install(File file, ProductActionSupport support, MutableOperationState state, int installMode,
							   ArchiveIndexAccessor accessor, int index) throws ServiceException, IOException
		{
			if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS))
			{
				if (!isReplaceAllowed(file, installMode, accessor, index, support))
				{
					logFileAction(file, 4);
					return false;
				}
				Files.delete(file.toPath());
			}
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Files.createSymbolicLink(file.toPath(), Paths.get(readLinkTarget(index)));
			logFileAction(file, 3);
			return true;
		}
	}

	/**
	 * A file the installation put in place, as the installed files logs hold it.
	 */
	public static class InstalledFile
	{
		private String m_fileName;
		private long m_lastModified;

		public InstalledFile(String fileName, long lastModified)
		{
			m_fileName = fileName;
			m_lastModified = lastModified;
		}

		public String getFileName()
		{
			return m_fileName;
		}

		public long getLastModified()
		{
			return m_lastModified;
		}
	}

	/**
	 * Where installItems records what it placed, for uninstall to remove.
	 */
	public interface IInstalledFilesLogWriter
	{
		void writeInstalledFile(InstalledFile installedFile) throws IOException;

		void flush() throws IOException;

		void close() throws IOException;
	}

	/**
	 * The archive index as build writes it: one entry per archived file, folder or link.
	 */
	private static class ArchiveIndex implements ArchiveIndexAccessor, Serializable
	{
		private static final long serialVersionUID = 1L;

		private ArrayList m_fileNames = new ArrayList();
		private ArrayList m_sizes = new ArrayList();
		private ArrayList m_lastModifieds = new ArrayList();
		private ArrayList m_attributes = new ArrayList();

		int add(String fileName, long size, long lastModified, FileAttributes attributes)
		{
			m_fileNames.add(fileName);
			m_sizes.add(new Long(size));
			m_lastModifieds.add(new Long(lastModified));
			m_attributes.add(attributes);
			return m_fileNames.size() - 1;
		}

		int size()
		{
			return m_fileNames.size();
		}

		public String getFileName(int index)
		{
			return (String) m_fileNames.get(index);
		}

		public long getSize(int index)
		{
			return ((Long) m_sizes.get(index)).longValue();
		}

		public long getLastModified(int index)
		{
			return ((Long) m_lastModifieds.get(index)).longValue();
		}

		public FileAttributes getAttributes(int index)
		{
			return (FileAttributes) m_attributes.get(index);
		}
	}
}
