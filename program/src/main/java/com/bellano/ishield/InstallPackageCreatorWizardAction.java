/*
 * Builds an installer package in a folder the user picks, as a cancelable wizard action. At build
 * time, build walks a bundle folder under the IS_HOME Programs directory, embeds each file as a
 * bean resource, and stores each file's relative path and attribute value as parallel string
 * arrays. At run time, execute calls initialize, which writes those resources into a new bundle in
 * the destination, runs chmod on its executable, and gathers the files to copy into parallel lists
 * plus a byte total. A ThreadCopy worker then copies them while execute polls the shared counters
 * every 250 ms to drive progress and pass on suspension. On cancel, execute waits for the worker
 * and deletes the bundle; file attributes go through a Mac file utilities service chosen by
 * m_building.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.FileAttributes;
import com.installshield.wizard.CancelableWizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardException;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;
import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.DOMException;

public class InstallPackageCreatorWizardAction extends CancelableWizardAction
{
	/**
	 * Name of the bundle folder that build embeds from Programs, or from Programs/<subType> when
	 * subType is set.
	 */
	public static final String ARCHICADINSTALLERAPP = "ArchiCAD Installer.app";

	/**
	 * Worker that copies file i from fullPaths to destinationFolder plus relativePaths[i] and
	 * applies attributes[i], so the three lists must stay the same length and in the same order as
	 * collectFiles filled them.
	 */
	class ThreadCopy extends Thread
	{
		// the thread for the file copy

		public void run ()
		{
			// The loop ends after the last file or at the next file boundary once execute sets
			// canceled; copyFile also checks canceled between buffers.
			for (int i = 0; (i < fullPaths.size () & ! canceled); i++)
			{
				// copy the i. file to the destination location
				String FullPath = (String)fullPaths.get(i);
				// Relative paths begin with a separator, e.g. root "/A" and file "/A/x/y.txt" give
				// "/x/y.txt", so the target becomes destinationFolder + "/x/y.txt".
				String FullPathDest = destinationFolder + (String)relativePaths.get(i);
				int slashPos = FullPathDest.lastIndexOf ('/');
				String FileDestPath = FullPathDest.substring(0,slashPos);
				// Missing parent folders of the target are created before the copy opens the file.
				CreateSubSubDir(FileDestPath);
				copyFile(FullPath, FullPathDest);

				// set the attributes of the file
				File file = new File(FullPathDest);
				try
				{
					// An attribute failure is swallowed, so the file still counts as copied and
					// the loop goes on.
					setFileAttributes(file,((FileAttributes) attributes.get(i)));
				}
				catch (IOException ioex)
				{}

				// sleep logic to support the suspend and continue features
				while (suspended)
				{
					// While execute reports the wizard as suspended, the worker pauses in 250 ms
					// timed waits between files and resumes when the flag clears.
					synchronized (this) 
					{
						try 
						{
							wait(250);
						} 
						catch (InterruptedException ex) 
						{
							// An interrupt ends the worker with an unchecked Error instead of
							// continuing the copy.
							throw new Error();
						}
					}
				}
			}
		}

		/**
		 * Copies one file in 32 KB chunks and adds each chunk's length to current, which is what
		 * execute reads to show progress.
		 */
		private void copyFile(String source, String target)
		{
			// simple file handling function
			long copied = 0;
			InputStream in = null;
			OutputStream out = null;
			try 
			{
				File inputFile = new File(source);
				File outputFile = new File(target);
				if (outputFile.exists()) 
				{
					// Any existing target is removed first, so the new file does not inherit the
					// old one's contents.
					outputFile.delete();
				}
				in = new FileInputStream(inputFile);
				out = new FileOutputStream(outputFile);
				byte[] buf = new byte[32768];
				int len;
				while ((len = in.read(buf)) > 0 && !canceled) 
				{
					out.write(buf, 0, len);
					setCurrent(getCurrent() + len);
					// copied counts the bytes of this file alone, so the catch can add the rest: a
					// 100000-byte file that fails after 65536 bytes adds 34464.
					copied += len;
				}
				in.close();
				out.close();
			}
			catch (IOException e) 
			{
				// The bytes not copied are still counted so that progress can reach full.
				setCurrent(getCurrent() + new File(source).length() - copied);
			}
			finally
			{
				// The finally closes the streams again to cover the exception path, where the
				// closes above were never reached.
				try
				{
					if (in != null) in.close();
				}
				catch (IOException e)
				{}
				try
				{
					if (out != null) out.close();
				}
				catch (IOException e)
				{}
			}
		}
	};

	/**
	 * Runs initialize, starts the worker, then polls until current reaches full. Cancelling
	 * through the wizard ends the poll with an exception, which stops the worker and removes the
	 * partly built bundle.
	 */
	public void execute(WizardBeanEvent wizardbeanevent)
	{
		initialize();
		ThreadCopy ThreadCopy = null;
		try
		{
			getState().setStatusDescription(resolveString (description));
			getState().setStatusDetail(resolveString (description2));
			ThreadCopy = new ThreadCopy ();
			if (ThreadCopy != null)
			{
				// start the file copy thread and keep querying for the status

				ThreadCopy.start ();
				// full is the sum of the file lengths taken in collectFiles, and each file adds
				// its own length to current whether it copies or fails, so the loop ends once
				// every file is handled.
				while (getCurrent() < full)
				{
					// Suspension is copied from the wizard state on each poll, so the worker
					// pauses within about 250 ms of the user's request.
					suspended = getState().isSuspended();
					// A WizardException thrown here leaves the loop for the catch below.
					checkCanceled();

					// refresh the current count
					getState().setPercentComplete (getCurrent(), full);

					// sleep until the next status check
					synchronized (this) 
					{
						try 
						{
							// The timed wait on this action serves as a 250 ms pause between
							// status checks.
							wait(250);;
						} 
						catch (InterruptedException ex) 
						{
							throw new Error();
						}
					}
				}
			}
		}
		catch (WizardException ex)
		{
			// catch the exception and if the user canceled then modify the internal state
			if (ex.getErrorCode() == 501)
			{
				// stop the copy thread
				canceled = true;
				// Clearing suspended lets a paused worker leave its wait loop and see canceled.
				suspended = false;
			}
		}
		// Progress is set to complete on every path, cancelled or not.
		getState().setPercentComplete(full, full);

		if(canceled)
		{
			// the user wants to cancel the installation package creation
			// the created package folder is deleted
	
			int slashPos = destinationFolder.lastIndexOf ('/');
			// After initialize, destinationFolder ends in "/<app>/Contents", so cutting the last
			// segment gives the bundle folder: "/Out/X.app/Contents" becomes "/Out/X.app".
			String DestinationFolderName = destinationFolder.substring(0,slashPos);
			if (ThreadCopy != null)
			{
				try
				{
					// Joining first stops the worker from writing files into the folder while it
					// is being deleted.
					ThreadCopy.join();
				}
				catch (InterruptedException ex)
				{
				}
			}
			DeleteCreatedPackage(DestinationFolderName);
			getWizard().exit(0);
		}
	}

	private void DeleteCreatedPackage(String strDir)
	{
		DeleteSubSubDir(strDir);
	}

	/**
	 * Deletes depth first, children before their folder, because File.delete only removes empty
	 * directories.
	 */
	private void DeleteSubSubDir(String strDir)
	{
		File filesDir = new File(strDir);
		int iNumOfFilesForDelete = filesDir.listFiles().length;
		if(iNumOfFilesForDelete > 0)
		{
			File[] filesForDelete = filesDir.listFiles();
			for (int i = 0; i < iNumOfFilesForDelete; i++)
			{
				if(filesForDelete[i].isDirectory())
				{		
						DeleteSubSubDir(strDir + "/" + filesForDelete[i].getName());
				}
				filesForDelete[i].delete();
			}
		}
		filesDir.delete();
	}

	/**
	 * Walks the tree under Path and, for each regular file, appends its absolute path, its path
	 * relative to rootPath and its attributes to the three parallel lists, and adds its length to
	 * full.
	 */
	private void collectFiles(String Path, String rootPath)
	{
		// simple recursive file search function

		File file_dir = new File(Path);
		int iNumOfFileOrDir = file_dir.listFiles().length;
		File[] filedir = file_dir.listFiles();
		for (int i = 0; i < iNumOfFileOrDir; i++)
		{
			// The four names are compared ignoring case and skipped at any depth, whether they are
			// files or folders.
			if((filedir[i].getName().compareToIgnoreCase(".Trashes") != 0) & 
				(filedir[i].getName().compareToIgnoreCase(".DS_Store") != 0) & 
				(filedir[i].getName().compareToIgnoreCase("Desktop DB") != 0) & 
				(filedir[i].getName().compareToIgnoreCase("Desktop DF") != 0))
			{
				if(filedir[i].isDirectory())
				{
					collectFiles(Path + "/" + filedir[i].getName(), rootPath);
				}
				else
				{
					try
					{
						// Attributes are read before anything is added, so a file whose attributes
						// throw is left out of all three lists and of full, which keeps them
						// aligned.
						FileAttributes attribute = getFileAttributes(filedir[i]);
						full += filedir[i].length();
						fullPaths.add(filedir[i].getAbsolutePath());
						attributes.add(attribute);
						relativePaths.add(filedir[i].getAbsolutePath().substring(rootPath.length()));
					}
					catch (IOException ioex)
					{}
				}
			}
		}
	}

	/**
	 * Order matters: the location is read first, the bundle resources are written under it,
	 * destinationFolder is then moved to the bundle's Contents, and only after that are the files
	 * to copy collected.
	 */
	private void initialize()
	{
		// initialize the variables and read the user input variables

		suspended = false;
		canceled = false;
		WizardBean mywizard;
		mywizard = (this.getWizardTree()).findWizardBean("installpackagelocationuserinputpanel");// get the install package location user input panel data
		GSUserInputPanel installPackageLocationUserInputPanel = (GSUserInputPanel)mywizard;
		int fieldNumInstallPackageLocationUserInputPanel = installPackageLocationUserInputPanel.getFields().length;
		UserInputField userInputFieldInstallPackageLocationUserInputPanel[] = new UserInputField[fieldNumInstallPackageLocationUserInputPanel];
		userInputFieldInstallPackageLocationUserInputPanel = installPackageLocationUserInputPanel.getFields();
		// The destination path comes from the field at index 1 of that panel.
		String installPackageLocation = userInputFieldInstallPackageLocationUserInputPanel[1].getValue();
		// Exactly one trailing separator is dropped, ":" on Mac OS X and "\" elsewhere, e.g.
		// "C:\Out\" becomes "C:\Out".
		if(installPackageLocation.endsWith(OS.isMacOSX() ? ":" : "\\"))// remove the trailing folder suffix
		{
			installPackageLocation = installPackageLocation.substring(0, installPackageLocation.length() - 1);
		}
		destinationFolder = installPackageLocation;

		String installAppName = getInstallAppName();

		for (int i = 0; i < installerAppFilesStringArray.length; i++)
		{
			// write the hardcoded resources into the destination location
			String pathInArchive = installerAppFilesStringArray[i];
			// Stored paths look like "/" + bundle name + "/Contents/Info.plist"; searching from
			// index 1 skips the leading slash, so the part after the bundle name lands under the
			// generated app name.
			int slashPos = pathInArchive.indexOf ('/', 1);
			String targetPath = destinationFolder + "/" + installAppName + "/" + pathInArchive.substring(slashPos+1);
			int beforeFileNamePos = targetPath.lastIndexOf('/');
			String beforeFileName = targetPath.substring(0,beforeFileNamePos);
			CreateSubSubDir(beforeFileName);
			InputStream in = null;
			FileOutputStream out = null;
			try 
			{
				// The resource is looked up under the bean id plus the stored relative path, the
				// names under which build put it.
				URL source = getResource(getBeanId() + pathInArchive);
				File dest = new File(targetPath);
				if (dest.exists()) 
				{
					dest.delete();
				}
				in = source.openStream();
				out = new FileOutputStream(dest);
				byte[] buffer = new byte[1024];
				int lengthOfIo;
				while ((lengthOfIo = in.read(buffer)) > 0) 
				{
					out.write(buffer, 0, lengthOfIo);
				}
				in.close();
				out.close();
				// set the attribut of the file

				String attributesString = installerAppFilesAttributesStringArray[i];
				FileAttributes fa = new FileAttributes();
				// Attribute values were stored by build as decimal strings and are turned back
				// into a FileAttributes here.
				fa.setAttributes(Integer.parseInt(attributesString));
				File file = new File(targetPath);
				setFileAttributes(file, fa);
			}
			catch (IOException ex)
			{
				// An I/O failure is logged and the remaining resources are still written.
				logEvent(this, "err", ex);
			}
			finally
			{
				try
				{
					if (in != null) in.close();
				}
				catch (IOException ex)
				{}
				try
				{
					if (out != null) out.close();
				}
				catch (IOException ex)
				{}
			}
			
		}

		//set proper permission to ArchiCAD Installer executable file

		this.destinationFolder += "/" + installAppName + "/" + "Contents";
		// From here on destinationFolder points at the bundle's Contents folder, the root that
		// relative paths are copied under and that execute trims to find the bundle.
		String flExecutablePath = this.destinationFolder + "/MacOS/" + "ArchiCAD Installer";
		Process process = null;
		String run_command[] = new String[3];
		run_command[0] = "/bin/chmod";
		run_command[1] = "+x";
		run_command[2] = flExecutablePath;
		try
		{
			// A failure to start chmod is ignored; when it does start, waitFor blocks until the
			// executable bit is set, before any copying.
			process = Runtime.getRuntime().exec(run_command); 
		}
		catch (IOException ioex)
		{}
		if(process != null)
		{
			try
			{
				process.waitFor();
			}
			catch (InterruptedException iex)
			{}
		}

		//collect those files that should be copied into the destination location

		String stringOfIShieldHomeFolder = "";
		if(OS.isMacOSX())
		{
			try
			{
				File l_currentFileForPath;
				l_currentFileForPath = new File(InstallPackageCreatorWizardAction.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
				// Five parents up from the code location of this class, e.g. "/A/B/C/D/E/x.jar"
				// gives "/A".
				stringOfIShieldHomeFolder = l_currentFileForPath.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
			}
			catch (URISyntaxException ex)
			{
			}
		}
		else
		{
			File l_currentFileForPath;
			// A relative File resolves against the working directory, so cutting off the last
			// separator yields that directory, e.g. "C:\Setup\dummyFile" gives "C:\Setup"; no file
			// is created.
			l_currentFileForPath = new File("dummyFile");
			stringOfIShieldHomeFolder = l_currentFileForPath.getAbsolutePath();
			int slashPos = stringOfIShieldHomeFolder.lastIndexOf('\\');
			if(slashPos == -1)
			{
				slashPos = stringOfIShieldHomeFolder.lastIndexOf('/');
			}
			// Without any separator, initialize returns before the lists are reset and filled.
			if(slashPos == -1)
			{
				//error
				return;
			}
			stringOfIShieldHomeFolder = stringOfIShieldHomeFolder.substring(0,slashPos);
		}
		// The lists and counters are reset on every run so that a repeated execution does not add
		// to an earlier total.
		this.fullPaths = new ArrayList();
		this.relativePaths = new ArrayList();
		this.attributes = new ArrayList();
		this.full = 0;
		setCurrent(0);
		// Passing the same folder as root makes each relative path start with a separator below
		// it.
		collectFiles(stringOfIShieldHomeFolder,stringOfIShieldHomeFolder);

		WizardBean wizardBean = getWizardTree().findWizardBean("gscompanystandarddefaultsuserinputpanel");
		if (wizardBean != null)
		{
			GSCompanyStandardDefaultsUserInputPanel gsCompanyStandardDefaultsUserInputPanel = (GSCompanyStandardDefaultsUserInputPanel)wizardBean;
			if ((gsCompanyStandardDefaultsUserInputPanel.hasCompanyStandardDefaults()))
			{
				String companyStandardDefaultsLocation = gsCompanyStandardDefaultsUserInputPanel.getCompanyStandardDefaultsLocation(true);
		
				int slashPos = companyStandardDefaultsLocation.lastIndexOf('/');
				// The root is the parent of the defaults folder, so relative paths keep the
				// folder's own name: "/X/Defaults/f" gives "/Defaults/f".
				String rootFolder = companyStandardDefaultsLocation.substring(0,slashPos);
		
				collectFiles(companyStandardDefaultsLocation,rootFolder);
			}
		}
	}

	/**
	 * Creates each missing folder from the top down by splitting on '/', and returns true when
	 * strDir already exists. Every missing level must contain a '/'.
	 */
	private boolean CreateSubSubDir(String strDir)
	{
		File iFile = new File(strDir);
		if(! iFile.exists())
		{
			int slashPos = strDir.lastIndexOf ('/');
			String beforeLastSlash = strDir.substring(0,slashPos);
			if (CreateSubSubDir(beforeLastSlash))
			{
				return iFile.mkdir();
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the bundle name from the text after the last '.' of the uninstaller location, the
	 * version and the language and build: "dir.Name", 12, 0, "ENG 1234" give "Name12 ENG
	 * 1234.app", and a minor of 5 gives "Name12.5 ENG 1234.app".
	 */
	private String getInstallAppName()
	{
		String installAppName = getUninstallerFolderName();
		int dotPos = installAppName.lastIndexOf('.');
		if(dotPos != -1)
		{
			installAppName = installAppName.substring(dotPos+1);
		}
		String productID = GetProductID();
		String productMajor = resolveString("$P("+productID+".key.version.major)");
		String productMinor = resolveString("$P("+productID+".key.version.minor)");

		if(productMinor.equals("0"))
		{
			installAppName += productMajor + " "; 
		}
		else
		{
			installAppName += productMajor + "." + productMinor + " ";
		}
		installAppName += GetLanguageAndBuildNum();
		installAppName += ".app";
		return installAppName;
	}

	/**
	 * Gives "" when the service fails, so the bundle name then starts with the version.
	 */
	private String getUninstallerFolderName()
	{
		try
		{
			ProductService service = (ProductService)getService("productService");
			UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml","uninstallerArchive");
			return ua.getInstallLocation();
		}
		catch (ServiceException e)
		{
			return "";
		}
	}
		
	/**
	 * The root bean of the product tree is cast to Product, and its bean id is the prefix for the
	 * version properties; gives "" when the service fails.
	 */
	private String GetProductID()
	{
		try 
		{
			ProductService ps = (ProductService) getService ("productService");
			ProductTree t = ps.getSoftwareObjectTree ("/product.xml", null);
			ProductBean root = t.getRoot();
			Product product = (Product) root;
			String productID = product.getBeanId();
			return productID;
		} 
		catch (ServiceException e) 
		{
			return "";
		}
	}

	/**
	 * Reads ProductVersion.xml in the install location and returns "<gslanguage> <buildnumber>".
	 * It gives "" when the file is missing, unparsable or has another root element, while a
	 * missing tag is concatenated as "null".
	 */
	private String GetLanguageAndBuildNum()
	{
		File xmlProductVersionFile = new File(resolveString("$P(absoluteInstallLocation)"), "ProductVersion.xml");
		if (!xmlProductVersionFile.exists() || xmlProductVersionFile.isFile() == false)
		{
			return "";
		}

		XmlDocumentBuilder builder = new XmlDocumentBuilder();
		Parser xmlParser = new Parser();
		builder.setParser(xmlParser);

		try
		{
			FileInputStream fileInputStream = getFileInputStreamWithoutBom(xmlProductVersionFile);
			xmlParser.parse(Resolver.createInputSource("text/xml",fileInputStream, true,"utf-8"));
  			if(builder.getDocument().getDocumentElement() == null)
				return "";
			org.w3c.dom.Element element = builder.getDocument().getDocumentElement();
			if (!element.getNodeName().equals("productversion"))
				return "";

			String language = getNodeValue(element,"gslanguage");
			String buildnumber = getNodeValue(element,"buildnumber");

			return language + " " + buildnumber;

		}
		catch (Exception ex)
		{
			return "";
		}
	}

	/**
	 * Files under 3 bytes are opened as they are. Otherwise the first three bytes are checked
	 * against fixed values: on a match the stream is returned just past them, else it is reopened
	 * at the start. Any exception gives null.
	 */
	private static FileInputStream getFileInputStreamWithoutBom(File file) {
		FileInputStream fileInputStream = null;
		try {		
			if (file.length() < 3) {
				fileInputStream = new FileInputStream(file);
				return fileInputStream;
			}
			fileInputStream = new FileInputStream(file);
			byte[] bytes = new byte[3];
			fileInputStream.read(bytes, 0, 3);
			if (bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65) {
				return fileInputStream;
			}
			fileInputStream.close();
			fileInputStream = new FileInputStream(file);
			return fileInputStream;
		}
		catch (Exception e) {
			return null;
		}
	}

	public String getDescription() 
	{
		return description;
	}
	
	public void setDescription(String s) 
	{
		this.description = s;
	}

	public String getDescription2() 
	{
		return description2;
	}
	
	public void setDescription2(String s) 
	{
		this.description2 = s;
	}

	public long getCurrent() 
	{
		return current;
	}
	
	/**
	 * current is written by the worker and by initialize, and read by execute's polling loop.
	 */
	public synchronized void setCurrent(long current) 
	{
		this.current = current;
	}

	public String[] getInstallerAppFilesStringArray() 
	{
		return installerAppFilesStringArray;
	}
	
	public void setInstallerAppFilesStringArray(String[] files) 
	{
		this.installerAppFilesStringArray = files;
	}

	public String[] getInstallerAppFilesAttributesStringArray() 
	{
		return installerAppFilesAttributesStringArray;
	}
	
	public void setInstallerAppFilesAttributesStringArray(String[] files) 
	{
		this.installerAppFilesAttributesStringArray = files;
	}

	public String getSubType()
	{
		return subType;
	}
	
	public void setSubType(String subType)
	{
		this.subType = subType;
	}	

	/**
	 * Searches all descendants; only exactly one match yields text, and none or several yield
	 * null.
	 */
	private final static String getNodeValue(org.w3c.dom.Element parent, String tagName) throws DOMException
	{
		org.w3c.dom.NodeList nl = parent.getElementsByTagName(tagName);
		if (nl.getLength() == 1) 	
			return getElementText((org.w3c.dom.Element)nl.item(0));
		else
			return null;
	}

	/**
	 * Joins only the direct text children, so "<a>x<b>y</b>z</a>" gives "xz".
	 */
	private final static String getElementText(org.w3c.dom.Element elem)
	{
		org.w3c.dom.NodeList nl = elem.getChildNodes();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<nl.getLength(); i++)
		{
			if (nl.item(i).getNodeType() == org.w3c.dom.Element.TEXT_NODE)
				sb.append(nl.item(i).getNodeValue());
		}
		
		return sb.toString();
	}

	/**
	 * Sets m_building so the build-time file service is used, embeds the bundle files and turns
	 * the collected lists into the string arrays the bean stores; the finally always clears the
	 * flag.
	 */
	public void build(WizardBuilderSupport support) 
	{	
    		m_building = true;
    	
		super.build(support);
		support.putRequiredService ("productService");
		support.putRequiredService ("fileService");
		support.putRequiredService ("systemUtilService");
		try
		{
			installerAppFiles = new ArrayList();
			installerAppFilesAttributes = new ArrayList();
			// the hardcoded resources are the files in the .../Programs/ArchiCAD Installer.app/ folder
			if (subType.equals(""))
			{
				putResourceFolder(resolveString("$A(IS_HOME)/Programs"),resolveString("$A(IS_HOME)/Programs/" + ARCHICADINSTALLERAPP),support);
			}
			else
			{
				putResourceFolder(resolveString("$A(IS_HOME)/Programs/" + subType),resolveString("$A(IS_HOME)/Programs/" + subType + "/" + ARCHICADINSTALLERAPP),support);
			}
			installerAppFilesStringArray = new String[installerAppFiles.size()];
			installerAppFilesAttributesStringArray = new String[installerAppFilesAttributes.size()];
			for (int i=0; i < installerAppFiles.size(); i++) {
				installerAppFilesStringArray[i] = (String)installerAppFiles.get(i);
				FileAttributes fileAttributes = (FileAttributes) installerAppFilesAttributes.get(i);
				// A missing attribute is stored as the value of a new default FileAttributes, so
				// every entry parses later.
				int attributes = (fileAttributes != null ? fileAttributes : new FileAttributes()).getAttributes();
				installerAppFilesAttributesStringArray[i] = new Integer(attributes).toString(); 
			}
			// The worker is added by its binary name so that the inner class is available at run
			// time.
			support.putClass ("com.bellano.ishield.InstallPackageCreatorWizardAction$ThreadCopy");
			try
			{
				GSServiceManager.putClasses(support);
				support.putClass(OS.class.getName());
				// The Mac file utilities service is only added when building on Mac OS X.
				if(OS.isMacOSX()){
					try
					{
						GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
					}
					catch(GSServiceException gssex)
					{
						logEvent(this,"err",gssex);
					}
				}
			}
			catch (IOException ioex)
			{
				logEvent(this,"err",ioex);
			}
		}
		catch (IOException ioexception)
		{
			logEvent (this, "err", ioexception);
		}
		finally
		{
			m_building = false;
		}
	}

	/**
	 * Recursively puts each file as a resource named after the bean id and its path relative to
	 * rootPath, and records that path and its attributes in matching order; a file whose
	 * attributes fail is embedded but not listed.
	 */
	private void putResourceFolder(String rootPath, String folderPath, WizardBuilderSupport support)
	{
		try
		{
			File folder = new File (folderPath);
			int iNumOfFileOrDir = folder.listFiles().length;
			File[] folders = folder.listFiles();
			for (int i = 0; i < iNumOfFileOrDir; i++)
			{
				if(folders[i].isDirectory())
				{
					putResourceFolder(rootPath, folderPath + "/" + folders[i].getName(), support);
				}
				else
				{
					String filePath = folderPath + "/" + folders[i].getName();
					support.putResource (filePath, getBeanId() + "/" + filePath.substring (rootPath.length ()));
					try
					{
						// retrieve the file attributes
						FileAttributes attribute = getFileAttributes(new File(filePath));
						installerAppFiles.add(filePath.substring(rootPath.length()));
						installerAppFilesAttributes.add(attribute);
					}
					catch (IOException ioex)
					{}
				}
			}
		}
		catch (IOException ioexception)
		{
			logEvent (this, "err", ioexception);
		}
	}
	
	/**
	 * Fetches the service once and caches it in m_mfService, the field the runtime getter also
	 * uses; a failure is logged and rethrown as IOException.
	 */
	protected GSService getBuildtimeMacFileUtilsService() throws IOException {
		if(m_mfService == null){
			try{
				// Get the mac file utils service to get access to file attributes
				m_mfService = GSServiceManager.getServiceManager().getBuildtimeService(GSMacFileUtilsService.NAME, getServices());
			}catch(GSServiceException gssex){
				logEvent(this, "err", "Failed to get mac file utils service due to: "+gssex.toString());
				throw new IOException("Failed to get mac file utils service due to: "+gssex.toString());
			}
		}
		return m_mfService;
	}
	
	protected GSService getRuntimeMacFileUtilsService() throws IOException {
		if(m_mfService == null){
			try{
				// Get the mac file utils service to get access to file attributes
				m_mfService = GSServiceManager.getServiceManager().getRuntimeService(GSMacFileUtilsService.NAME, getServices());
			}catch(GSServiceException gssex){
				logEvent(this, "err", "Failed to get mac file utils service due to: "+gssex.toString());
				throw new IOException("Failed to get mac file utils service due to: "+gssex.toString());
			}
		}
		return m_mfService;
	}
	   
	/**
	 * Picks the build-time or runtime service by m_building and gives null on failure, so
	 * getFileAttributes then returns null and setFileAttributes does nothing.
	 */
	protected GSService getMacFileUtilsService(){
		try{
			if (m_building) {
				return getBuildtimeMacFileUtilsService();
			} else {
				return getRuntimeMacFileUtilsService();
			}
		}catch(IOException ioex){
			return null;
		}
	}
   
	protected FileAttributes getFileAttributes(File file) throws IOException {
		GSMacFileUtilsService mfService = (GSMacFileUtilsService)getMacFileUtilsService();
		if(mfService != null){
			return mfService.getFileAttributes(file);
		}
		return null;
	}

	protected void setFileAttributes(File file, FileAttributes attributes) throws IOException {
		GSMacFileUtilsService mfService = (GSMacFileUtilsService)getMacFileUtilsService();
		if(mfService != null){
			mfService.setFileAttributes(file,attributes);
		}
	}

	private String description = "";
	private String description2 = "";
	
	private long full;									// stores the full size of the resource files
	private long current;								// used as the current count of the copied data
	private ArrayList fullPaths;						// stores the full paths of the files from the given folder
	private ArrayList relativePaths;					// stores the relative paths of the files from the given folder
	/**
	 * Attributes parallel to fullPaths, one entry per collected file.
	 */
	private ArrayList attributes;
	/**
	 * Set from the user input in initialize, then extended to the bundle's Contents folder.
	 */
	private String destinationFolder = "";				// the user input data
	private boolean suspended;							// indicates the suspension state
	private boolean canceled;							// indicates, if the executable installer creation is canceled
	private ArrayList installerAppFiles;
	private ArrayList installerAppFilesAttributes;
	/**
	 * Filled by build and read by initialize; index i pairs a relative resource path with its
	 * attribute string.
	 */
	private String []installerAppFilesStringArray = new String[0];
	private String []installerAppFilesAttributesStringArray = new String[0];
	
    	/**
    	 * Cached file service shared by the build-time and runtime getters.
    	 */
    	protected GSService m_mfService;
	/**
	 * True only while build runs.
	 */
	protected boolean m_building;
	
	/**
	 * Empty means the bundle is read directly from Programs; otherwise from that subfolder of
	 * Programs.
	 */
	private String subType = "";

}
