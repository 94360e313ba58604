/*
 * Installs archive entries into the directory that holds an anchor file found under the install
 * location, and records what it installed in two temporary log files that uninstall reads back.
 * Build checks the anchor and registers the helper classes and a package with the builder. Install
 * looks for the anchor in a cached file list filtered with "_backup"; with no match it only logs
 * each archive entry, otherwise it runs the file, directory and symlink passes in that order.
 * Uninstall deletes the logged non-directory items, then the logged directories, then every empty
 * logged directory and its ancestors below the install location. The two log-file fields are the
 * only state carried from install to uninstall.
 */
package com.bellano.ishield;

import com.installshield.archive.index.ArchiveIndexAccessor;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The <code>GSAnchoredFiles</code> class installs files into the directory that contains
 * the anchor file found under the install location.
 * If no anchor file is found, the files are only logged, not installed.
 */

public class GSAnchoredFiles extends GSAbstractFiles
{
	/**
	 * Path run through resolveString and then searched for in the file list; the parent of the
	 * match becomes the install target.
	 */
	private String m_anchor;
	/**
	 * Resolved at install time and passed with the group to every installItems pass.
	 */
	private String m_owner;
	private String m_group;
	/**
	 * Temp file listing each installed item, written by install and read by uninstall; while it is
	 * null, uninstall deletes nothing.
	 */
	private File m_installationLogFile;
	/**
	 * Temp file listing the directories that were logged, used by uninstall to find empty
	 * directories to remove.
	 */
	private File m_directoriesLogFile;
	
	public String getAnchor()
	{
		return m_anchor;
	}
	
	public void setAnchor(String anchor)
	{
		m_anchor = anchor;
	}
	
	public String getOwner()
	{
		return m_owner;
	}
	
	public void setOwner(String owner)
	{
		m_owner = owner;
	}
	
	public String getGroup()
	{
		return m_group;
	}
	
	public void setGroup(String group)
	{
		m_group = group;
	}

	/**
	 * realization of the ProductAction method
	 */
	public void build(ProductBuilderSupport builderSupport)
	{
		super.build(builderSupport);
		
		// A missing anchor is only logged as an error; the build still goes on.
		if (m_anchor == null || m_anchor.trim().length() == 0)
			logEvent(this, "err", "Anchor file is not specified.");
		
		try
		{
			// Registers the helper classes that the install and uninstall paths use. An
			// IOException here is logged and not rethrown, so the build does not fail.
			builderSupport.putClass(GSAbstractFiles.class.getName());
			builderSupport.putClass(GSFileList.class.getName());
			builderSupport.putClass(GSFileListCache.class.getName());
			builderSupport.putClass(GSAbstractFiles.InstalledFile.class.getName());
			builderSupport.putClass(InstalledFilesLogReader.class.getName());
			builderSupport.putClass(InstalledFilesLogWriter.class.getName());
			GSPackageBuilder.buildPackage(builderSupport, GSFileListCachePackage.class.getName());
		}
		catch (IOException e)
		{
			logEvent(this, "err", e);
		}
	}
	
	
	/**
	 * Installs the files into the directory that contains the anchor file.
	 *
	 * @param actionSupport the action support
	 */
	public void install(ProductActionSupport actionSupport) throws ProductException
	{
		super.install(actionSupport);
		
		MutableOperationState operationState = actionSupport.getOperationState();
		String installLocation = getProductTree().getInstallLocation(this);
		GSFileList dirs = GSFileListCache.getFileList(new File(installLocation), getFileListFactory()).filter("_backup");
		File anchorDir = null;
		try
		{
			// A multiple-match exception is logged and leaves anchorDir null, so install falls
			// into the log-only branch below.
			anchorDir = dirs.search(new File(resolveString(m_anchor)));
		}
		catch( GSFileList.MulipleMatchesException me)
		{
			logEvent(this, "err", me);
		}
		if (anchorDir != null)
		{
			// The target is the folder holding the anchor, e.g. a match at /opt/app/lib/anchor.jar
			// installs into /opt/app/lib.
			installLocation = anchorDir.getParentFile().getAbsolutePath();
		}
		else
		{
			try
			{
				int timeToInstall  = getEstimatedTimeToInstall();
				ArchiveIndexAccessor accessor = getArchiveIndexAccessor();
				// Log-only path: walks the archive range, updates progress and stops on cancel,
				// then returns without creating log files, so uninstall later finds nothing to
				// remove.
				for (int i=m_archiveIndexRangeStart;i<m_archiveIndexRangeEnd && !operationState.isCanceled(); i++)
				{
					operationState.updatePercentComplete( timeToInstall, accessor.getSize(i), m_totalBytes );
					// Archive names use '/', which is turned into the platform separator before
					// logging.
					File file = new File(accessor.getFileName(i).replace('/', File.separatorChar));
					logFileAction( file, 1);
				}
			}
			catch (ServiceException se)
			{
				logEvent(this, "err", se);
			}
			catch (IOException ioex)
			{
				logEvent(this, "err", ioex);
			}
			return;
		}
		int installMode = getProductTree().getReplaceOption(this);
		int timeToInstall = getEstimatedTimeToInstall();
		File itemFile = null;
		File currentFileToInstall = null;
		InstalledFilesLogWriter logWriter = null;
		InstalledFilesLogWriter dirLogWriter = null;
		boolean exceptionCaught = false;
		
		try
		{
			ArchiveIndexAccessor accessor = getArchiveIndexAccessor();
			String owner = resolveString(m_owner);
			String group = resolveString(m_group);
			// Shared by all three passes, so a directory is logged once even when several passes
			// touch it.
			HashSet logedDirs = new HashSet();
			
			itemFile = File.createTempFile("GSFiles", null);
			logWriter = new InstalledFilesLogWriter(itemFile);
			File dirItemFile = File.createTempFile("GSFiles", null);
			dirLogWriter = new InstalledFilesLogWriter(dirItemFile);
			
			// Kept so uninstall can read them back. They are set before any item is installed, so
			// a partial install is still recorded. Both temp files outlive the installer, as the
			// uninstaller runs later.
			m_installationLogFile = itemFile;
			m_directoriesLogFile = dirItemFile;
			
			// Each pass gets the item returned by the previous one and returns the latest item it
			// was working on; that item is reported if an exception ends the install.
			InstallableItemBehaviour[] installableItemBehaviours = { new FileInstallBehaviour(),
																	 new DirectoryInstallBehaviour(),
																	 new SymLinkInstallBehaviour() };
			
			for (int i = 0; i < installableItemBehaviours.length; i++)
			{
				currentFileToInstall = installItems(installableItemBehaviours[i], actionSupport, operationState, installLocation, installMode, timeToInstall, logWriter, dirLogWriter, currentFileToInstall, accessor, logedDirs, owner, group);
			}
			
			// The writers are closed and nulled here so the finally block does not close them
			// twice. On an exception, finally closes them and ignores close errors.
			logWriter.close();
			logWriter = null;
			dirLogWriter.close();
			dirLogWriter = null;
		}
		catch (ServiceException sex)
		{
			logEvent(this, "err", sex);
			exceptionCaught = true;
		}
		catch (IOException ioex)
		{
			logEvent(this, "err", ioex);
			exceptionCaught = true;
		}
		finally
		{
			if (logWriter != null)
			{
				try
				{ logWriter.close(); }
				catch (IOException ioex) {}
			}
			if (dirLogWriter != null)
			{
				try
				{ dirLogWriter.close(); }
				catch (IOException ioex) {}
			}
		}
		// After an error, the last item in progress is logged with action 2 and a localized
		// install error is raised as an event, not thrown.
		if (exceptionCaught)
		{
			if (currentFileToInstall != null)
				logFileAction(currentFileToInstall, 2);
			actionSupport.logEvent(this, "err", LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "Files.installError", new String[] {getBeanId()} ));
		}
	}
	
	
	/**
	 * Works only from the two log files; the install location is read again from the product tree
	 * and not from the anchor.
	 */
	public void uninstall(ProductActionSupport actionSupport) throws ProductException
	{
		InstalledFilesLogReader logReader = null;
		InstalledFilesLogReader dirLogReader = null;
		
		try
		{
			if (m_installationLogFile != null)
			{
				try
				{ logReader = new InstalledFilesLogReader(m_installationLogFile.toURL()); }
				catch (MalformedURLException murl) {}
			}
			if (m_directoriesLogFile != null)
			{
				try
				{ dirLogReader = new InstalledFilesLogReader(m_directoriesLogFile.toURL()); }
				catch (MalformedURLException murl) {}
			}
			
			// Both logs must open; if either is missing or its URL is malformed, no file or
			// directory is removed.
			if ((logReader != null) && (dirLogReader != null))
			{
				FileService fileService = null;
				try
				{
					// If the service cannot be obtained, it stays null and every deletion relies
					// on plain File.delete.
					fileService = (FileService) getService("fileService");
				}
				catch (ServiceException se)
				{
					logEvent(this, "err", "Failed to get the file service: " + se.getMessage());
				}
				
				ArrayList dirsToDelete = new ArrayList();
				InstalledFile instFile = null;
				
				// delete installed files
				while ((instFile = logReader.readInstalledFile()) != null)
				{
					File fileToDelete = new File(instFile.getFileName());
					
					// Directories are held back until all files are gone, because File.delete
					// fails on a non-empty directory.
					if (fileToDelete.isDirectory())
					{
						dirsToDelete.add(fileToDelete);
						continue;
					}
					
					try
					{
						// If a plain delete fails, the file service is tried instead. A warning is
						// logged only when no file service is available. An installed link goes
						// even when its target went first.
						if ( Files.exists(fileToDelete.toPath(), LinkOption.NOFOLLOW_LINKS) && !( fileToDelete.delete() ) )
						{
							boolean fileWasNotDeleted = true;
							
							if (fileService != null)
							{
								fileService.deleteFile(fileToDelete.getAbsolutePath());
								fileWasNotDeleted = false;
							}
							
							if (fileWasNotDeleted)
							{
								actionSupport.logEvent(this, "wrn", LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources",
								                                                                    "Files.couldNotDeleteFile", new String[] {fileToDelete.getAbsolutePath()}));
							}
						}
					}
					catch (ServiceException sex)
					{
						// A file-service failure is logged and the loop moves on to the next item.
						logEvent(this, "err", sex);
					}
				}
				
				// delete directories
				Collections.sort( dirsToDelete, new DepthFirstDirectoryComparator() );
				// The order comes from DepthFirstDirectoryComparator. A directory whose delete
				// fails is passed to the file service, and any failure there is ignored.
				Iterator iterator = dirsToDelete.iterator();
				while (iterator.hasNext())
				{
					File dir = (File) iterator.next();
					
					if (!dir.delete())
					{
						if (fileService != null)
						{
							try
							{
								fileService.deleteDirectory(dir.getAbsolutePath());
							}
							catch (ServiceException sex)
							{
							}
						}
					}
				}
				
				// Ancestors are collected only below this root, so nothing above the product
				// directory is ever added.
				File rootDir = new File(getProductTree().getInstallLocation(this));
				HashSet allLoggedDirs = new HashSet();
				
				// Gathers each logged directory and its ancestors that still exist, with the set
				// removing duplicates. For example, a logged /opt/app/lib/sub under root /opt/app
				// adds /opt/app/lib/sub and /opt/app/lib.
				while ((instFile = dirLogReader.readInstalledFile()) != null)
				{
					File dir = new File(instFile.getFileName());
					
					if (!allLoggedDirs.contains(dir) && dir.exists())
					{
						allLoggedDirs.add(dir);
					}
					
					File[] par = getAncestors(dir, rootDir);
					if (par.length > 0)
					{
						for (int d = 0; d < par.length; d++)
						{
							if (!allLoggedDirs.contains(par[d]) && par[d].exists())
							{
								allLoggedDirs.add(par[d]);
							}
						}
					}
				}
				// the product dir is removed too if it is empty
				if (!allLoggedDirs.contains(rootDir))
				{
					allLoggedDirs.add(rootDir);
				}
				
				dirsToDelete.clear();
				dirsToDelete.addAll(allLoggedDirs);
				Collections.sort(dirsToDelete, new DepthFirstDirectoryComparator());
				iterator = dirsToDelete.iterator();
				while (iterator.hasNext())
				{
					File dir = (File) iterator.next();
					// Only directories that are empty at this moment are deleted, and the root is
					// among them; a non-empty directory is kept.
					if (isEmptyDirectory(dir) && !dir.delete())
					{
						if (fileService != null)
						{
							try
							{
								fileService.deleteDirectory(dir.getAbsolutePath());
							}
							catch (ServiceException sex)
							{
							}
						}
					}
				}
			}
		}
		catch (IOException ioex)
		{
			// An I/O error while reading either log ends the whole cleanup; the finally block
			// still closes both readers.
			logEvent(this, "err", ioex);
		}
		finally
		{
			if (logReader != null)
			{
				try
				{ logReader.close(); }
				catch (IOException ioex) {}
			}
			if (dirLogReader != null)
			{
				try
				{ dirLogReader.close(); }
				catch (IOException ioex) {}
			}
		}
	}
	
	/**
	 * The old action is not consulted: a replace is a fresh install.
	 */
	public void replace(ProductAction oldAction, ProductActionSupport actionSupport) throws ProductException
	{
		install(actionSupport);
	}
	
	/**
	 * Walks up the parents of file until home or the filesystem root, excluding both. For example,
	 * /a/b/c with home /a gives [/a/b]. If home is not an ancestor, the walk goes all the way to
	 * the top.
	 */
	private static File[] getAncestors(File file, File home)
	{
		ArrayList result = new ArrayList();
		
		while ( true )
                {
			file = file.getParentFile();
			
			if (file != null && !file.equals(home))
			{
				result.add(file);
			}
                        else
                        {
			        break;
                        }
		}
		
		return (File[]) result.toArray(new File[result.size()]);
	}
	
	private boolean isEmptyDirectory(File file)
	{
		// File.list returns null when the path is not a readable directory, and that case also
		// counts as empty here.
		String[] fileNames = file.list();
		return (fileNames == null || fileNames.length == 0);
	}
	
	/**
	 * Always allows replacing an existing file.
	 */
	protected boolean isReplaceAllowed(File itemFile, int replaceOption, ArchiveIndexAccessor accessor, int i, ProductActionSupport actionSupport)throws ServiceException, IOException
	{
		// None of the arguments are checked, so an existing file is replaced whatever the replace
		// option is.
		return true;
	}
	
	/**
	 * Each record is a UTF name followed by a long timestamp; InstalledFilesLogReader must read
	 * them in that same order. Output is buffered in 16 KB, so records reach the disk only on
	 * flush or close.
	 */
	private static class InstalledFilesLogWriter implements IInstalledFilesLogWriter
	{
		private DataOutputStream m_out;
		
		public InstalledFilesLogWriter(File file) throws IOException
		{
			if (file == null)
				throw new IllegalArgumentException("Invalid file.");
			
			m_out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 16 * 1024));
		}
		
		public void writeInstalledFile(InstalledFile instFile) throws IOException
		{
			m_out.writeUTF(instFile.getFileName());
			m_out.writeLong(instFile.getLastModified());
		}
		
		public void flush() throws IOException
		{
			m_out.flush();
		}
		
		public void close() throws IOException
		{
			m_out.close();
		}
	}
	
	/**
	 * Reads the records written by InstalledFilesLogWriter from a URL, which uninstall builds from
	 * the log file.
	 */
	private static class InstalledFilesLogReader
	{
		private DataInputStream m_in;
		
		public InstalledFilesLogReader(URL url) throws IOException
		{
			if (url == null)
				throw new IllegalArgumentException("Invalid url.");
			
			m_in = new DataInputStream(url.openStream());
		}
		
		public InstalledFile readInstalledFile() throws IOException
		{
			try
			{
				// An EOFException ends the log. A record cut off between its name and its
				// timestamp also returns null, so a partly written last entry is dropped.
				return new InstalledFile(m_in.readUTF(), m_in.readLong());
			}
			catch (EOFException eofex)
			{
				return null;
			}
		}
		
		public void close() throws IOException
		{
			m_in.close();
		}
	}
	
}
