/*
 * Checks whether a recorded options file bundled in the install package can drive a replayed
 * install, and if it cannot, fills and activates a text panel that lists the reasons. execute
 * looks for that file at a path taken from the GR_Strings bundle and hands it to the "log" wizard
 * bean. It then reads single recorded values back through getRecordedValue, which reopens the file
 * through that bean on every call. The recorded install location is checked with
 * validateDestination, which relies on isDirectoryWritable and, on Mac OS X, toHfsStylePath; its
 * free space is compared with the recorded size. build registers the services, bundles and classes
 * that these run-time calls depend on.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.StringUtils;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizardx.panels.TextDisplayPanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Wizard action whose only fields are the two static Class caches; all other data comes from the
 * wizard tree, the services and the recorded file at each call.
 */
public class CheckLogFileExistingWizardAction extends WizardAction {

  /* (non-Javadoc)
   * @see com.installshield.wizard.WizardAction#execute(com.installshield.wizard.WizardBeanEvent)
   */
  public void execute(WizardBeanEvent event){
		// The location is a localized resource string, so a relative value resolves against the
		// current working directory when it is tested below.
		String advancedLogFile = resolveString("$L(GR_Strings, AdvancedLogFile.name)");

		File filePlay = new File(advancedLogFile);

		// With no recorded file, nothing is checked and the error panel is left as it was.
		if (!filePlay.exists())
		{
			return;
		}
		

		//There's a log file in the install package, so let's set the log wizard bean.

		WizardBean mywizard = getWizardTree().findWizardBean("log");
		// The cast assumes the bean named "log" is a LogWizardAction. setPlay must run before any
		// getRecordedValue call, because getRecordedValue reads the path back from this bean.
		LogWizardAction logWizardAction = (LogWizardAction) mywizard;
	    logWizardAction.setPlay(advancedLogFile);
	    		

		// Collects the error text. The first failed check adds the shared heading, and each
		// failure adds its own list item, so an empty buffer at the end means every check passed.
		String buffer = "";	    		

		// getRecordedValue returns "" for a missing key or an unreadable file, and
		// validateDestination rejects blank text, so a missing location takes the invalid branch.
		String installLocation = getRecordedValue("absoluteInstallLocation");
		
		// The recorded install location is valid.
		if (validateDestination(installLocation))
		{
			// Checking available free space.
			String totalSizeString = getRecordedValue("totalSize");			
			// Stores the recorded location as the installLocation property of the root product
			// bean in /product.xml before free space is measured.
			SetInstallLocation(installLocation);
			// A missing totalSize comes back as "", which is then treated as no space requirement.
			long totalSize = 0L;
			try
			{
				Long longClassTotalSize = new Long(totalSizeString);
				totalSize = longClassTotalSize.longValue();
			}
			catch (NumberFormatException nfex)
			{
			}
			// getAvailableSpace yields 0 when the file service is unavailable, so any positive
			// recorded size is then reported as a shortfall.
			long availableSpace = getAvailableSpace();
			if (availableSpace < totalSize)
			{
		    	if (buffer.length() == 0)
		    	{					
					buffer = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
		    	}
				// Shortfall in whole megabytes, truncated. For totalSize 314572800 and
				// availableSpace 104857600, the difference 209715200 divided by 1048576 gives 200;
				// a shortfall under 1048576 bytes prints 0.
				int needSpace = (int)((totalSize - availableSpace) / (1024L * 1024L));
				// The partition name comes from getPartitionName2, so on Mac OS X the message
				// names the volume rather than a file service partition.
				buffer = buffer + "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.notEnoughDiskSpaceMessage, " + getPartitionName2() + ", " + needSpace + " MB)</ul>";
			}		
		}
		// The recorded install location is not valid.
		else
		{
	    	if (buffer.length() == 0)
	    	{					
				buffer = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
	    	}
			buffer = buffer + "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.invalidDestinationMessage)</ul>";
		}

		//ArchiCAD is selected to be installed
		String workEnvironmentArchiCADUserInputPanelActive = getRecordedValue("beanId:workenvironmentarchicaduserinputpanel.active");
    	
		// Only an exact "True" enables the check. An absent key reads as "" and skips it, and the
		// same holds for the four similar blocks below.
		if (workEnvironmentArchiCADUserInputPanelActive.compareTo("True") == 0)
		{
			String workEnvironmentArchiCADUserInputPanelSelected = getRecordedValue("beanId:workenvironmentarchicaduserinputpanel.comboWorkEnvironments");

			// Only the "factory" choice needs files from the CompanyDefaults folder; any other
			// recorded choice is not checked here.
			if (workEnvironmentArchiCADUserInputPanelSelected.compareTo("factory") == 0)
			{
				mywizard = getWizardTree().findWizardBean("setworkenvironmentarchicaduserinputpanel");
				// If the bean is absent, the check is skipped and adds no message.
				if (mywizard != null)
				{
				
					SetWorkEnvironmentUserInputPanel setWorkEnvironmentUserInputPanel = (SetWorkEnvironmentUserInputPanel) mywizard;			
					// Both paths are relative, so they resolve against the installer's current
					// working directory; the bean supplies only the part inside CompanyDefaults.
					File defaultProfile = new File("CompanyDefaults/" + setWorkEnvironmentUserInputPanel.getDefaultProfilePath());
					File profilesFolder = new File("CompanyDefaults/" + setWorkEnvironmentUserInputPanel.getProfilesFolderPath());

					// One message is added if either the default profile or the profiles folder is
					// missing, and it does not say which one.
					if (!defaultProfile.exists() || !profilesFolder.exists())
					{
				    	if (buffer.length() == 0)
				    	{					
							buffer = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
				    	}
						buffer = buffer + "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingWorkEnvironmentMessage, ArchiCAD)</ul>";
					}		
				}
			}
		}

		//PlotMaker is selected to be installed
		String workEnvironmentPlotMakerUserInputPanelActive = getRecordedValue("beanId:workenvironmentplotmakeruserinputpanel.active");
    	
		// Same check as the block above, for the second work environment panel, with its own bean
		// name and message argument.
		if (workEnvironmentPlotMakerUserInputPanelActive.compareTo("True") == 0)
		{
			String workEnvironmentPlotMakerUserInputPanelSelected = getRecordedValue("beanId:workenvironmentplotmakeruserinputpanel.comboWorkEnvironments");

			if (workEnvironmentPlotMakerUserInputPanelSelected.compareTo("factory") == 0)
			{
				mywizard = getWizardTree().findWizardBean("setworkenvironmentplotmakeruserinputpanel");
				if (mywizard != null)
				{
				
					SetWorkEnvironmentUserInputPanel setWorkEnvironmentUserInputPanel = (SetWorkEnvironmentUserInputPanel) mywizard;			
					File defaultProfile = new File("CompanyDefaults/" + setWorkEnvironmentUserInputPanel.getDefaultProfilePath());
					File profilesFolder = new File("CompanyDefaults/" + setWorkEnvironmentUserInputPanel.getProfilesFolderPath());

					if (!defaultProfile.exists() || !profilesFolder.exists())
					{
				    	if (buffer.length() == 0)
				    	{					
							buffer = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
				    	}
						buffer = buffer + "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingWorkEnvironmentMessage, PlotMaker)</ul>";
					}		
				}
			}
		}

		//The Default Library is selected
		String defaultLibraryUserInputPanelActive = getRecordedValue("beanId:defaultlibraryuserinputpanel.active");
    	
		// The default libraries follow the same pattern, with a single path and their own message.
		if (defaultLibraryUserInputPanelActive.compareTo("True") == 0)
		{
			String defaultLibraryUserInputPanelSelected = getRecordedValue("beanId:defaultlibraryuserinputpanel.checkDefaultLibrary");

			if (defaultLibraryUserInputPanelSelected.compareTo("factory") == 0)
			{
				mywizard = getWizardTree().findWizardBean("setdefaultlibraryuserinputpanel");
				if (mywizard != null)
				{
				
					SetDefaultLibraryUserInputPanel setDefaultLibraryUserInputPanel = (SetDefaultLibraryUserInputPanel) mywizard;			
					File defaultLibraries = new File("CompanyDefaults/" + setDefaultLibraryUserInputPanel.getDefaultLibrariesPath());

					if (!defaultLibraries.exists())
					{
				    	if (buffer.length() == 0)
				    	{					
							buffer = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
				    	}
						buffer = buffer + "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingDefaultLibrariesMessage)</ul>";
					}		
				}
			}
		}

		//The Translator List XML file is selected
		String translatorListXmlUserInputPanelActive = getRecordedValue("beanId:translatorlistxmluserinputpanel.active");
    	
		// The translator list file follows the same pattern, keyed by the
		// checkDXFTranslatorLocations value.
		if (translatorListXmlUserInputPanelActive.compareTo("True") == 0)
		{
			String translatorListXmlUserInputPanelSelected = getRecordedValue("beanId:translatorlistxmluserinputpanel.checkDXFTranslatorLocations");

			if (translatorListXmlUserInputPanelSelected.compareTo("factory") == 0)
			{
				mywizard = getWizardTree().findWizardBean("settranslatorlistxmluserinputpanel");
				if (mywizard != null)
				{
				
					SetTranslatorListXmlUserInputPanel setTranslatorListXmlUserInputPanel = (SetTranslatorListXmlUserInputPanel) mywizard;			
					File translatorListXml = new File("CompanyDefaults/" + setTranslatorListXmlUserInputPanel.getTranslatorListXmlPath());

					if (!translatorListXml.exists())
					{
				    	if (buffer.length() == 0)
				    	{					
							buffer = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
				    	}
						buffer = buffer + "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingTranslatorListXmlMessage)</ul>";
					}		
				}
			}
		}

		//The Translators are selected
		String translatorsUserInputPanelActive = getRecordedValue("beanId:translatorsuserinputpanel.active");
    	
		// The translators folder follows the same pattern, keyed by the checkDXFTranslators value.
		if (translatorsUserInputPanelActive.compareTo("True") == 0)
		{
			String translatorsUserInputPanelSelected = getRecordedValue("beanId:translatorsuserinputpanel.checkDXFTranslators");

			if (translatorsUserInputPanelSelected.compareTo("factory") == 0)
			{
				mywizard = getWizardTree().findWizardBean("settranslatorsuserinputpanel");
				if (mywizard != null)
				{
				
					SetTranslatorsUserInputPanel setTranslatorsUserInputPanel = (SetTranslatorsUserInputPanel) mywizard;			
					File translatorsFolder = new File("CompanyDefaults/" + setTranslatorsUserInputPanel.getTranslatorsPath());

					if (!translatorsFolder.exists())
					{
				    	if (buffer.length() == 0)
				    	{					
							buffer = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
				    	}
						buffer = buffer + "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingTranslatorsMessage)</ul>";
					}		
				}
			}
		}

		// The panel is filled and activated only on failure; on success it is left untouched. The
		// cast assumes the named bean is a TextDisplayPanel.
		if (buffer.length() > 0)
		{
			mywizard = getWizardTree().findWizardBean("installbyadvancedlogfilecannotbeprocessedtextdisplaypanel");	
			TextDisplayPanel textDisplayPanel = (TextDisplayPanel)mywizard;
			textDisplayPanel.setText(buffer);
	    	textDisplayPanel.setActive(true);
		}
  }

  /**
   * Returns true only when the text is non-blank, passes the file service name check, is not (on
   * Mac OS X) under /Volumes on the same volume as the applications folder, and passes
   * isDirectoryWritable. A ServiceException at any step ends in false.
   */
  public boolean validateDestination(String installLocation)
  {
	if (StringUtils.isWhitespace(installLocation))
	{
		return false;
	} 
	else 
	{
		try 
		{
			FileService fileService = (FileService)getService("fileService");

			// A rejected name is signalled by a ServiceException, which skips the remaining checks
			// and reaches the final return false.
			fileService.validateFileName(installLocation);	

			// On Mac OS X, a location under /Volumes is rejected when its HFS volume
			// name is the same as the one of the applications folder.
			if (OS.isMacOSX() 
			  && installLocation.startsWith("/Volumes")) 
			{
			  // A null conversion means the Mac service could not be obtained, and the location is
			  // then rejected.
			  String HfsStyleInstallLocation = toHfsStylePath(installLocation);
			  if (HfsStyleInstallLocation == null) {
			    return false;
			  }
			  String HfsStyleApplication = toHfsStylePath("/Application");
			  if (HfsStyleApplication == null) {
			    return false;
			  }
			  int posCommaInstallLocation = HfsStyleInstallLocation.indexOf(':');
			  if (posCommaInstallLocation == -1) {
			    return false;
			  } 
			  int posCommaApplication = HfsStyleApplication.indexOf(':');
			  if (posCommaApplication == -1) {
			    return false;
			  }
			  // Compares the text before the first colon of each HFS path, which getPartitionName2
			  // also treats as the volume name; equal prefixes reject the location.
			  if (HfsStyleInstallLocation.substring(0, posCommaInstallLocation).compareTo(HfsStyleApplication.substring(0, posCommaApplication)) == 0) {
			    return false;
			  }
			}	

			// Check to see if the target directory can be written or created.
			if (isDirectoryWritable(fileService, installLocation) ) 
			{
				return true;
			} 
			else 
			{
				return false;
			}
		} 
		catch (ServiceException sex) 
		{
		}
		return false;
	}	
  }

  /**
   * Proves writability by actually creating every missing folder down to directory and then
   * removing what it created. For target /a/b/c where only /a exists, it creates /a/b and then
   * /a/b/c, and deletes /a/b/c and then /a/b. Any service or I/O failure is logged as a warning
   * and returns false.
   */
  private boolean isDirectoryWritable(FileService fileService, String directory) 
  {
	try 
	{
	  // An existing folder is only checked for write access; nothing below it is missing, so no
	  // folder is created or deleted.
	  if (fileService.fileExists(directory)) {
	    if (!fileService.isDirectoryWritable(directory) ) {
	      throw new IOException("Directory exists and its read-only");
	    }
	  }

	  // Gather all the non existing parent folders in an ArrayList
	  ArrayList create = new ArrayList();
	  ArrayList delete = new ArrayList();
	  String dir = directory;
	  // Walks up until it reaches an existing ancestor or a null parent, collecting the missing
	  // folders deepest first.
	  while (dir != null && !fileService.fileExists(dir)) {
	    create.add(dir);
	    dir = fileService.getParent(dir);
	  }
	  // Reverse the order to be able to create these folders one by one
	  Collections.reverse(create);
	  // Create them and add these folders to another list to be able to delete them later
	  try {
	    // Each folder joins delete only after it has been created, so the finally block removes
	    // exactly the folders this call made, even when a later createDirectory fails.
	    for (Iterator ci = create.iterator(); ci.hasNext();) {
	      dir = (String)ci.next();
	      fileService.createDirectory(dir);
	      delete.add(dir);
	    }
	  } finally {
	    // Reverse the order to be able to delete them one by one
	    Collections.reverse(delete);
	    // Then delete these folders in proper order
	    for (Iterator di = delete.iterator(); di.hasNext();) {
	      // Deletes deepest first, so each folder is empty when it is removed.
	      dir = (String)di.next();
	      fileService.deleteDirectory(dir);
	    }
	  }

	  return true;

	} 
	catch (ServiceException sex) 
	{
	  logEvent(this, "wrn", sex.getMessage());
	} 
	catch (IOException ioex) 
	{
	  logEvent(this, "wrn", ioex.getMessage());
	}
	return false;
  }

  /**
   * Returns the free bytes on the partition that getPartitionName reports, or 0 when the file
   * service cannot be obtained or fails.
   */
  public long getAvailableSpace()
  {
	  try
	  {
		    FileService fileservice = (FileService) getService("fileService");
		    return fileservice.getPartitionFreeSpace(getPartitionName());
	  }
	  catch (ServiceException serviceexception)
	  {
		    return 0L;
	  }
  }
  
  /**
   * Asks the file service which of its known partitions holds absoluteInstallLocation; returns ""
   * on a service failure.
   */
  public String getPartitionName() {
	    try {
	      FileService fileservice = (FileService)getService("fileService");
	      String partitionNames[] = fileservice.getPartitionNames();

	      ProductService productservice = (ProductService) getService("productService");

	      // The location is read from the product bean in /product.xml, not from the recorded
	      // file.
	      String absoluteInstallLocation = (String)productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
    
	      return fileservice.getPartitionName(absoluteInstallLocation, partitionNames);
	    } catch (ServiceException servicexception) {
	      return "";
	    }
  }

  /**
   * Name used in the disk-space message. On Mac OS X it is the HFS volume name of the install
   * location, or the raw path when the conversion fails; elsewhere it is the file service
   * partition name.
   */
  public String getPartitionName2()
  {
		  if ( OS.isMacOSX() )
		  {
			  String HfsStyleAbsoluteInstallLocation = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
			  if (HfsStyleAbsoluteInstallLocation != null) 
			  {
				  // The volume name is the part of the HFS path before the first colon
				  int pos;
				  pos = HfsStyleAbsoluteInstallLocation.indexOf(':');
				  if (pos != -1)
				  {
					  return HfsStyleAbsoluteInstallLocation.substring(0, pos);
				  }
				  else
				  {
					  // A path with no colon is returned whole.
					  return HfsStyleAbsoluteInstallLocation;
				  }
			  }
			  else
			  {
				  return resolveString("$P(absoluteInstallLocation)");
			  }
		  }
		  else
		  {
			  return getPartitionName();
		  }
  }
  
  /**
   * Caches for Class objects looked up by name in toHfsStylePath and build, each filled through
   * loadClass on first use.
   */
  static Class gsMacFileUtilsServiceClass;
  static Class osClass;

  /**
   * Converts a path through the Mac file utilities service obtained from GSServiceManager; when
   * the service cannot be obtained, it logs the error and returns null.
   */
  private String toHfsStylePath(String path) {

    GSMacFileUtilsService mfService = null;
    try {
      mfService = (GSMacFileUtilsService)com.bellano.ishield.GSServiceManager.getServiceManager().getService( (gsMacFileUtilsServiceClass == null ? (gsMacFileUtilsServiceClass = CheckLogFileExistingWizardAction.loadClass("com.bellano.ishield.services.GSMacFileUtilsService")) : gsMacFileUtilsServiceClass).getName(), this );
    }
    catch(GSServiceException gssex) {
      logEvent(this, "err", gssex);
    }
    if (mfService != null) {
      return mfService.toHfsStylePath(path);
    } else {
      return null;
    }
  }
  

   /**
    * Returns the text that follows Key, up to the end of its line in the recorded file, or "" when
    * the key is absent or the file cannot be read. The whole file is read again on each call with
    * the default charset, and the first occurrence of Key as a substring anywhere in the text is
    * used.
    */
   private String getRecordedValue(String Key)
   {
	  String Path;
	  StringBuffer buffer;
	  
	  try
	  {	  
		  buffer = new StringBuffer();

		  WizardBean mywizard = getWizardTree().findWizardBean("log");
		  LogWizardAction logWizardAction = (LogWizardAction) mywizard;	
		  // The path comes from the log bean, so this depends on execute having called setPlay
		  // first.
		  Path = logWizardAction.getPlay(); 

		  FileInputStream fis = new FileInputStream( Path );
		  InputStreamReader isr = new InputStreamReader( fis );
		  Reader in = new BufferedReader( isr );
		  try
		  {
		    int ch;
		    // Reads one character at a time until read returns -1 at the end of the stream.
		    while (( ch = in.read() ) > -1)  {
		      buffer.append( (char)ch );
		    }
		  }
		  finally
		  {
		    in.close();
		  }
		  
		  String logFileBuffer = buffer.toString();
		  
		  int pos = logFileBuffer.indexOf(Key);
		  
		  if (pos == -1)
		  {
			  return "";
		  }
		  else
		  {
			  // Skip the key and the separator character after it
			  pos += Key.length();
			  pos++;
			  int posend = pos;
			  // Stops at the first CR or LF, so a value never includes a line ending, whether
			  // lines end in \n or \r\n.
			  while ((posend < logFileBuffer.length()) && (logFileBuffer.charAt(posend) != '\n') && (logFileBuffer.charAt(posend) != '\r'))
			  {
				  posend++;
			  }
			  
			  // For the text "totalSize=1234\n" and Key "totalSize", pos lands on '1' and posend
			  // on '\n', which gives "1234".
			  return logFileBuffer.substring(pos, posend);
		  }
	  }
	  catch( IOException ex )
	  {
	  }
	  
	  return "";
  }

  /**
   * Writes the location to the root product bean; on a ServiceException the property is left
   * unchanged and nothing is logged.
   */
  private void SetInstallLocation(String installLocation)
  {
		try
		{
			ProductService ps = (ProductService)(getService("productService"));
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			Product product = (Product)root;
			String productID = product.getBeanId();

			ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);   	
		}
		catch (ServiceException sex)
		{
		}
  }
  
  /* (non-Javadoc)
   * @see com.installshield.wizard.WizardAction#build(com.installshield.wizard.WizardBuilderSupport)
   */
  public void build(WizardBuilderSupport support)
    {
	    // Declares the services that execute and its helpers fetch with getService at run time.
	    support.putRequiredService("productService");
	    support.putRequiredService("fileService");
	    
	    try
	    {
	        support.putResourceBundles("GR_Strings");
	        support.putResourceBundles("com.installshield.product.i18n.ProductResources");

	        GSServiceManager.putClasses(support);

  	        // Packs the OS class, which validateDestination and getPartitionName2 call at run
  	        // time.
  	        support.putClass( ( osClass == null? ( osClass = CheckLogFileExistingWizardAction.loadClass("com.bellano.util.OS") ): osClass ).getName() );

		    // This is tested on the machine doing the build, so the Mac service is packed only
		    // when building on Mac OS X.
		    if (OS.isMacOSX()) {
		      // putService() may throw GSServiceException
		      try {
		        com.bellano.ishield.GSServiceManager.getServiceManager().putService((gsMacFileUtilsServiceClass == null ? (gsMacFileUtilsServiceClass = CheckLogFileExistingWizardAction.loadClass("com.bellano.ishield.services.GSMacFileUtilsService")) : gsMacFileUtilsServiceClass).getName(), this, support);
		      } 
		      catch(GSServiceException gssex) {
		        logEvent(this, "err", gssex);
		      }
		    }
	    }
	    catch (IOException ioex)
	    {
	        // An IOException from adding a bundle is logged, and the class and service
	        // registration after it in the same try are skipped.
	        logEvent(this, "err", ioex);
	    }
    }
  
  /**
   * Resolves a class by name for the static caches, turning a ClassNotFoundException into
   * NoClassDefFoundError so that callers need no checked exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
