/*
 * Collects the choices made on the wizard's panels and the product tree's feature and component
 * states into "key=value" text lines between begin and end markers, and writes them as a UTF-8
 * file into the folder entered on the install package location panel. execute drives the whole
 * run: it looks up each wizard bean by id, skips most absent ones, and appends their lines in a
 * fixed order. The get* helpers return text fragments, while getFeaturesComponents fills the
 * shared field bufferFeaturesComponents through a recursive walk of the product tree. The line
 * ending in enter is chosen at the start of execute and every helper reads it, so the helpers give
 * correct endings only after that point. On Mac OS X the file goes inside an app bundle whose name
 * comes from product properties and ProductVersion.xml.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductComponent;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.RebootPanel;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;
import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//==========================================================================================
//  AdvancedLogCreateWizardAction
//
//  Features:
//		creates the advanced log
//
//==========================================================================================
public class AdvancedLogCreateWizardAction extends WizardAction
{	
    private String record = "";
    private String play = "";
    private String bufferFeaturesComponents = ""; // Store the components that has visible and active properties
    /**
     * Default true gives CRLF line endings; execute reads it once at its start to set enter.
     */
    private boolean	windowsStyleFile = true;
    /**
     * Empty until execute sets it; every helper that builds lines reads it, so their output has no
     * line breaks if called before execute.
     */
    private String enter = "";
    
    public void execute(WizardBeanEvent evt) {
		// Logging is optional; each later log call checks this for null, so a wizard without the
		// "gslogall" bean still writes the file.
		GSLogAll gsLogAll = null;
		// Initializing
		WizardBean logBean = getWizardTree().findWizardBean("gslogall");
		if( logBean != null )
		{
			// The cast assumes the bean with that id is a GSLogAll; any other type throws
			// ClassCastException here.
			gsLogAll = (GSLogAll)logBean;
		}
		if( gsLogAll != null ) {
			gsLogAll.log( "AdvancedLogCreateWizardAction ("+getBeanId()+")" );
		}
	
		// Read the install package location; the second field holds the path
		WizardBean wizardBean = getWizardTree().findWizardBean("installpackagelocationuserinputpanel");
		GSUserInputPanel installPackageLocationUserInputPanel = (GSUserInputPanel) wizardBean;
		int fieldNumInstallPackageLocationUserInputPanel = installPackageLocationUserInputPanel.getFields().length;
		UserInputField[] userInputFieldInstallPackageLocationUserInputPanel = new UserInputField[fieldNumInstallPackageLocationUserInputPanel];
		
		userInputFieldInstallPackageLocationUserInputPanel = installPackageLocationUserInputPanel.getFields();
		// Index 1 needs the panel to have at least two fields; the value is then used as the base
		// folder without any check.
		String advancedLogFileLocation = userInputFieldInstallPackageLocationUserInputPanel[1].getValue();

		// On Mac the log goes into the Contents folder of the installer application bundle
		if ( OS.isMacOSX() ) {
			// One trailing slash is removed so the join below gives no "//". For example,
			// "/tmp/out/" becomes "/tmp/out/<app name>/Contents".
			if ( advancedLogFileLocation.endsWith("/") ) {
				advancedLogFileLocation = advancedLogFileLocation.substring(0,advancedLogFileLocation.length()-1);
			}
			advancedLogFileLocation = advancedLogFileLocation + "/" + getInstallAppName();
			advancedLogFileLocation = advancedLogFileLocation + "/Contents";
		}
		// Line ending style of the log file
		if( windowsStyleFile )
			enter = "\r\n";
		else
			enter = "\r";
	
		String buffer =  "/***** record file begin *****/" + enter + enter;
	
		// This lookup and the six after it, plus the one at setupTypes, share one pattern: an
		// absent bean adds nothing, and a present bean is cast to SetupTypePanelBellano and writes
		// its selected setup type id under "beanId:<id>.selectedSetupTypeId=".
		wizardBean = getWizardTree().findWizardBean("protectionsetuptypepanelgraphisoft");
		if( wizardBean != null )
		{
			SetupTypePanelBellano setupPanel = (SetupTypePanelBellano)wizardBean;
			String selectedOption = setupPanel.getSelectedSetupTypeId();
	    
			buffer +=  "beanId:protectionsetuptypepanelgraphisoft.selectedSetupTypeId=" +selectedOption+enter;
		}
	
		wizardBean = getWizardTree().findWizardBean("addrepair");
		if( wizardBean != null )
		{
			SetupTypePanelBellano setupPanel = (SetupTypePanelBellano)wizardBean;
			String selectedOption = setupPanel.getSelectedSetupTypeId();
			buffer +=  "beanId:addrepair.selectedSetupTypeId=" +selectedOption+enter;
		}
	
		wizardBean = getWizardTree().findWizardBean("licensesetuptypepanelgraphisoft");
		if( wizardBean != null )
		{
			SetupTypePanelBellano setupPanel = (SetupTypePanelBellano)wizardBean;
			String selectedOption = setupPanel.getSelectedSetupTypeId();
			buffer +=  "beanId:licensesetuptypepanelgraphisoft.selectedSetupTypeId=" +selectedOption+enter;
		}
	
		wizardBean = getWizardTree().findWizardBean("needbackuprepair");
		if( wizardBean != null )
		{
			SetupTypePanelBellano setupPanel = (SetupTypePanelBellano)wizardBean;
			String selectedOption = setupPanel.getSelectedSetupTypeId();
			buffer +=  "beanId:needbackuprepair.selectedSetupTypeId=" +selectedOption+enter;
		}
	
		wizardBean = getWizardTree().findWizardBean("updatefresh");
		if( wizardBean != null )
		{
			SetupTypePanelBellano setupPanel = (SetupTypePanelBellano)wizardBean;
			String selectedOption = setupPanel.getSelectedSetupTypeId();
			buffer +=  "beanId:updatefresh.selectedSetupTypeId=" +selectedOption+enter;
		}
		
		wizardBean = getWizardTree().findWizardBean("needbackupupdate");
		if( wizardBean != null )
		{
			SetupTypePanelBellano setupPanel = (SetupTypePanelBellano)wizardBean;
			String selectedOption = setupPanel.getSelectedSetupTypeId();
			buffer +=  "beanId:needbackupupdate.selectedSetupTypeId=" +selectedOption+enter;
		}
	
		wizardBean = getWizardTree().findWizardBean("options");
		if( wizardBean != null )
		{
			SetupTypePanelBellano setupPanel = (SetupTypePanelBellano)wizardBean;
			String selectedOption = setupPanel.getSelectedSetupTypeId();
			buffer +=  "beanId:options.selectedSetupTypeId=" +selectedOption+enter;
		}
	
		// resolveString replaces $P(absoluteInstallLocation) with the property's current value;
		// the line's place in the file follows the order of the appends.
		buffer += resolveString( "absoluteInstallLocation=$P(absoluteInstallLocation)" + enter  );
		
		wizardBean = getWizardTree().findWizardBean("setupTypes");
		if( wizardBean != null )
		{
			SetupTypePanelBellano setupPanel = (SetupTypePanelBellano)wizardBean;
			String selectedOption = setupPanel.getSelectedSetupTypeId();
			buffer +=  "beanId:setupTypes.selectedSetupTypeId=" +selectedOption+enter;
		}
	
		// Must come after enter is set above; the walk only appends to the field, so a second
		// execute on the same instance writes the earlier feature lines again.
		getFeaturesComponents();
		buffer += bufferFeaturesComponents;
		
		wizardBean = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
		if( wizardBean != null )
		{
			StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)wizardBean;
			String startMenuDetination = startMenuDestinationBellano.getStartMenuDestination();
			buffer += "startMenuDestination=" + startMenuDetination + enter;
		}
	    
		wizardBean = getWizardTree().findWizardBean("plotmakerpersonalizationuserpanel");
		if( wizardBean != null )
		{
			UserInputPanel plotMakerPersonalizationUserPanel = (UserInputPanel)wizardBean;
			String userName = "";
			String companyName = "";
			int fieldNum = plotMakerPersonalizationUserPanel.getFields().length;
			UserInputField[] userInputField = new UserInputField[fieldNum];
			
			userInputField = plotMakerPersonalizationUserPanel.getFields();
			// Fields are matched by name, not position; a name that is not found leaves its value
			// as "", and if a name occurs twice the last match wins.
			for ( int i = 0; i < fieldNum; i++ ) {
				if ( userInputField[i].getName().compareTo ( "userNameEdit" ) == 0 ) {
					userName = userInputField[i].getValue();
				} else if ( userInputField[i].getName().compareTo ( "companyNameEdit" ) == 0 ) {
					companyName = userInputField[i].getValue();
				}
			}
			buffer +=  "beanId:plotmakerpersonalizationuserpanel.userName=" +userName+enter;
			buffer +=  "beanId:plotmakerpersonalizationuserpanel.companyName=" +companyName+enter;
		}
	    
		// String.valueOf of a long is never empty, so this line is always written; for example,
		// 123456 gives "totalSize=123456".
		String totalSize = getTotalSize();
		if ( totalSize.length() > 0 ) {
			buffer += "totalSize=" + totalSize + enter;
		}
		String shortcuts = getShortcuts();
		if ( shortcuts.length() > 0 ) {
		    buffer += shortcuts;
		}
		String workEnvironmentPanels = getWorkEnvironmentPanels();
		if ( workEnvironmentPanels.length() > 0 ) {
			buffer += workEnvironmentPanels;
		}
		String defaultLibraries = getDefaultLibraries();
		if ( defaultLibraries.length() > 0 ) {
			buffer += defaultLibraries;
		}
		String translatorListXml = getTranslatorListXml();
		if ( translatorListXml.length() > 0 ) {
			buffer += translatorListXml;
		}
		String translators = getTranslators();
		if ( translators.length() > 0 ) {
	    	buffer += translators;
		}
		String ifcTranslatorListXml = getIFCTranslatorListXml();
		if ( ifcTranslatorListXml.length() > 0 ) {
			buffer += ifcTranslatorListXml;
		}
		String ifcTranslators = getIFCTranslators();
	    if ( ifcTranslators.length() > 0 ) {
	    	buffer += ifcTranslators;
	    }
	    String templates = getTemplates();
	    if ( templates.length() > 0 ) {
	    	buffer += templates;
	    }
	    
	    
	    // The value of the second field goes straight into the file; this panel needs at least two
	    // fields.
	    wizardBean = getWizardTree().findWizardBean("WEUpdateInfoPanel");
    	if( wizardBean != null )
    	{
    		GSUserInputPanel gsUserInputPanel = (GSUserInputPanel)wizardBean;
    		UserInputField[] fields;
    		fields = gsUserInputPanel.getFields();
			// The second field holds the selected radio button text
			String selectedAnswer = fields[1].getValue();
    		buffer +=  "beanId:WEUpdateInfoPanel.selectedAnswer=" +selectedAnswer+enter;
    	}
    	
	    wizardBean = getWizardTree().findWizardBean("gslicensekeyinputpanel");
    	if( wizardBean != null )
    	{
    		GSLicenseKeyInputPanel gsLicenseKeyInputPanel = (GSLicenseKeyInputPanel)wizardBean;
    		String userName = gsLicenseKeyInputPanel.getUserName();
    		String licenseKey = gsLicenseKeyInputPanel.getLicenseKey();
    		// The numeric license type is written as decimal text, for example 2 becomes "2".
    		String licenseType = Integer.toString ( gsLicenseKeyInputPanel.getLicenseType() );
    		buffer +=  "beanId:gslicensekeyinputpanel.userName=" +userName+enter;
    		buffer +=  "beanId:gslicensekeyinputpanel.licenseKey=" +licenseKey+enter;
    		buffer +=  "beanId:gslicensekeyinputpanel.licenseType=" +licenseType+enter;
    	}
    	
	    wizardBean = getWizardTree().findWizardBean("rebootPanel");
    	if( wizardBean != null )
    	{
    		RebootPanel rebootPanel = (RebootPanel)wizardBean;
    		buffer +=  "beanId:rebootPanel.selectedAnswer=";
    		// The boolean is written as "yes" or "no", not as the True/False used for the feature
    		// lines.
    		if ( rebootPanel.getRebootSelected() ) {
    			buffer +=  "yes";
    		} else {
    			buffer +=  "no";
    		}
    		buffer +=  enter;
    	}
    	
	    wizardBean = getWizardTree().findWizardBean("gscompanystandarddefaultsuserinputpanel");
    	if( wizardBean != null )
    	{
    		GSCompanyStandardDefaultsUserInputPanel gsCompanyStandardDefaultsUserInputPanel = (GSCompanyStandardDefaultsUserInputPanel)wizardBean;
    		UserInputField[] fields;
    		fields = gsCompanyStandardDefaultsUserInputPanel.getFields();
			// The first field holds the selected radio button text
			String selectedAnswer = fields[0].getValue();
    		buffer +=  "beanId:gscompanystandarddefaultsuserinputpanel.selectedAnswer=";
    		// Only an exact, case-sensitive "has" gives "yes"; any other text, including "", gives
    		// "no".
    		if ( selectedAnswer.compareTo ( "has" ) == 0 ) {
    			buffer +=  "yes";
    		} else  {
    			buffer +=  "no";
    		}
			
    		buffer +=  enter;
    	}
	    
	  // The closing marker comes after one blank line, matching the blank line after the opening
	  // marker.
	  buffer += enter + "/***** record file end *****/" + enter;

	  // Create the file
	  try
	  {
	      // Removes one trailing separator of the platform's kind. On Windows "D:\Out\" becomes
	      // "D:\Out"; on Mac the path already ends in "/Contents" here.
	      if ( advancedLogFileLocation.endsWith( ( OS.isMacOSX() ) ? "/" : "\\" ) ) {
	    	  advancedLogFileLocation = advancedLogFileLocation.substring(0,advancedLogFileLocation.length()-1);
	      }
	      // CreateSubSubDir splits only on '/', so backslashes are turned into slashes for it; the
	      // log file's own path below still uses the unconverted string.
	      String unixStylePath = advancedLogFileLocation.replace('\\','/');
		
	      // The returned flag is ignored; if the folder could not be made, opening the output
	      // stream throws FileNotFoundException, which the catch below handles.
	      CreateSubSubDir ( unixStylePath );
		
	      // The file name comes from the GR_Strings resource bundle through $L, so it can differ
	      // between languages.
	      File dest = new File(advancedLogFileLocation + "/" + resolveString ( "$L(GR_Strings, AdvancedLogFile.name)" ) );
	      FileOutputStream out = new FileOutputStream(dest);
	      try {
	      // The text is always encoded as UTF-8, whatever the platform default; closing the writer
	      // flushes its buffered characters, and the finally block then closes the byte stream
	      // even if the write failed.
	      OutputStreamWriter osw = new OutputStreamWriter(out, "UTF8");
	      int length = buffer.length();	    
	      osw.write(buffer, 0, length);
	      osw.close();
	      } finally {
	      out.close();
	      }
	      // The regex keeps the "beanId:gslicensekeyinputpanel.licenseKey=" prefix as group 1 and
	      // turns the rest of that line into four asterisks; only the log text is changed, and the
	      // file keeps the real key.
	      if( gsLogAll != null ) {
	    	  // The license key is masked in the log
	    	  gsLogAll.log( "AdvancedLogCreateWizardAction ("+getBeanId()+"): buffer: "+buffer.replaceAll( "(beanId:gslicensekeyinputpanel\\.licenseKey=)[^\\r\\n]*", "$1****" ) );
	      }
	  }
	  catch (IOException ex){
	      // I/O errors are logged and not rethrown, so the wizard goes on without the file, or
	      // with a partial one.
	      logEvent(this, "err", ex);
	    }

    }

    
    // Get the install application name
    private String getInstallAppName() {
    	// Builds "<name> <major>[.<minor>] <language> <build>.app". With location "a.b.Tool",
    	// major "21" and minor "0", this gives "Tool 21 INT 3001.app"; with minor "5", "Tool 21.5
    	// INT 3001.app".
    	String installAppName = getUninstallerFolderName();
    	// Only the text after the last dot is kept; a name without a dot is used whole.
    	int pos = installAppName.lastIndexOf('.');
        if ( pos != -1 ) {
        	installAppName = installAppName.substring(pos+1);
        }

        String productID = GetProductID();
    	String productMajor = resolveString("$P(" + productID + ".key.version.major)");
    	String productMinor = resolveString("$P(" + productID + ".key.version.minor)");
    	// A minor version of exactly "0" is left out, so version 21.0 appears as "21".
    	if ( productMinor.equals("0") ) {
    		installAppName += productMajor + " ";
    	} else {
    		installAppName += productMajor + "." + productMinor + " ";
    	}
    	// When ProductVersion.xml cannot be read, this adds "", and the name ends in " .app".
    	installAppName += GetLanguageAndBuildNum();
        installAppName += ".app";
    	return installAppName;
    }
    
	/**
	 * Reads the uninstaller archive bean's install location from the product tree; a
	 * ServiceException gives "", so the app name then starts with the version.
	 */
	private String getUninstallerFolderName() {
		try {
			ProductService pservice = (ProductService)getService (
					"productService");
			UninstallerArchive uninstaller =
				(UninstallerArchive)pservice.getProductTreeProperty(
						"/product.xml", "uninstallerArchive");
			return uninstaller.getInstallLocation();
		}
		catch (ServiceException e) {
			return "";
		}
	}
	 
	 /**
	  * The root bean of the product tree is cast to Product, and its bean id becomes the prefix of
	  * the $P version property keys; a ServiceException gives "".
	  */
	 private String GetProductID () {
		 try {
			 ProductService pserv = (ProductService)getService("productService");
			 	ProductTree tree = pserv.getSoftwareObjectTree("/product.xml", null);
				ProductBean pb = tree.getRoot();
				Product product = (Product)pb;
				String productID = product.getBeanId();
				return productID;
		 }
		 catch (ServiceException e) {
			 return "";
		 }
	 }
	 
	 private String GetLanguageAndBuildNum() {
		 // The file is looked for directly under the resolved install location; if it is missing
		 // or is a folder, the method returns "".
		 File xmlProductVersionFile = new File(resolveString("$P(absoluteInstallLocation)"),"ProductVersion.xml");
		 if ( xmlProductVersionFile.exists() && xmlProductVersionFile.isFile() ) {
			 XmlDocumentBuilder xmlDocumentBuilder = new XmlDocumentBuilder();
			 Parser  parser = new Parser();
			 xmlDocumentBuilder.setParser(parser);
			 FileInputStream fileInputStream = null;
			 try {
				 fileInputStream = getFileInputStreamWithoutBom(xmlProductVersionFile);
				 // The parser sends its events to xmlDocumentBuilder, set up above, which builds
				 // the DOM read on the next line.
				 parser.parse(Resolver.createInputSource("text/xml", fileInputStream, true, "utf-8"));
				 if ( xmlDocumentBuilder.getDocument().getDocumentElement() == null ) {
					 return "";
				 } else {
					 Element productVersion = xmlDocumentBuilder.getDocument().getDocumentElement();
					 // The root element's name must be exactly "productversion"; any other root
					 // gives "".
					 if ( !productVersion.getNodeName().equals ( "productversion" ) ) {
						 return "";
					 }
 					 // getNodeValue finds the tag at any depth below the root, but only when it
 					 // occurs exactly once.
 					 String language = getNodeValue ( productVersion, "gslanguage" );
					 String buildnumber = getNodeValue ( productVersion, "buildnumber" );
						 
					 return ( language + " " + buildnumber );
				 }
			 } catch (Exception ex) {
				 // Any parse or DOM failure gives "", so building the app name never throws from
				 // here.
				 return "";
			 } finally {
				 // The stream is closed on every path, and close errors are ignored.
				 if ( fileInputStream != null ) {
					 try {
						 fileInputStream.close();
					 } catch (IOException ioex) {
					 }
				 }
			 }
		 }
		 return "";
	}
	
	// Opens the file and skips a leading UTF-8 byte order mark
	private static FileInputStream getFileInputStreamWithoutBom( File file ) {
		try {
			// A file shorter than three bytes cannot hold the three-byte mark, so it is opened as
			// is.
			if ( file.length() < 3 ) {
				return new FileInputStream ( file );
			}
			FileInputStream fileInputStream = new FileInputStream ( file );
			byte [] utf8BomBytes = new byte[3];
			// Reads the first three bytes; when they are the mark, the stream is returned already
			// positioned after it.
			fileInputStream.read ( utf8BomBytes, 0, 3 );
			if ( utf8BomBytes[0] == (byte)0xEF && utf8BomBytes[1] == (byte)0xBB && utf8BomBytes[2] == (byte)0xBF  ) {
				return fileInputStream;
			}
			// Without a mark, the file is reopened so the caller reads from byte 0 and loses
			// nothing.
			fileInputStream.close ();
			fileInputStream = new FileInputStream ( file );
			return fileInputStream;
		} catch ( Exception ex) {
			// Any failure to open or read gives null to the caller.
			return null;
		}
	}
	
	// Create sub sub directory until it not exists
		private boolean CreateSubSubDir(String dirPath)
		{
			// Works from the deepest missing folder upward. For "/a/b/c" where only "/a" exists,
			// the calls go "/a/b/c", then "/a/b", then "/a" (exists, true); then "/a/b" and
			// "/a/b/c" are created in that order.
			File newDir = new File(dirPath);
			if(!newDir.exists()){
				// For a top-level path such as "/a", the slash is at 0 and the parent is "", which
				// is handled on the next line.
				int	posiS = dirPath.lastIndexOf('/');
				String preceedDirPath = dirPath.substring(0,posiS);
				if(preceedDirPath.length()==0)
					return newDir.mkdir(); // there is no parent path to create
				boolean preceedExists = CreateSubSubDir(preceedDirPath);
				if(	preceedExists ) {
					// mkdir also returns false when a folder appeared between the exists check and
					// this call.
					boolean	dirCreated = newDir.mkdir();
					if( dirCreated ) {
						return true;
					} else
						return false;
				} else
					return false;
			} 
			return true; // the full directory already exists
		}
		
		/**
		 * Starts the walk at the product tree's root; a ServiceException on lookup returns with
		 * bufferFeaturesComponents left unchanged.
		 */
		public void getFeaturesComponents() {
			try {
				ProductService pserv = (ProductService)getService("productService");
					ProductTree tree = pserv.getSoftwareObjectTree("/product.xml", null);
					ProductBean pb = tree.getRoot();
					ReadChildren(pserv, tree, pb);
			}
			catch (ServiceException ignoreForNow) {
				return;
			}
		}
		
		/**
		 * Walks the product tree depth first in pre-order, so a parent feature's lines come before
		 * its children's. Features get a visible and an active line, components an active line (the
		 * lines SetFeaturesComponentsWizardAction replays); the walk descends into every bean type.
		 */
		public void ReadChildren(ProductService pserv, ProductTree tree, ProductBean pb)
    	{
	     	// The child count is taken again at each level, and children are visited in index
	     	// order, so the lines follow the tree's order.
	     	int n = tree.getChildCount(pb);
		    for (int i = 0; i < n; i++)
		    {
			    ProductBean pbChild = tree.getChild(pb, i);
			    if ((pbChild instanceof ProductFeature) || (pbChild instanceof ProductComponent))
			    {
		    		String beanId = pbChild.getBeanId();
		    		if (pbChild instanceof ProductFeature)
		    		{
		    			try {
		    				Boolean visible = (Boolean)pserv.getProductBeanProperty("/product.xml", beanId, "visible");
		    				// The property value is unboxed here; a missing property would give
		    				// null.
		    				if (visible)
		    					bufferFeaturesComponents +=  "beanId:" +beanId+".visible=True"+enter;
		    				else
			    				bufferFeaturesComponents +=  "beanId:" +beanId+".visible=False"+enter;
		    			} catch (ServiceException ignoreForNow) {
		    				// A failed property read leaves out only its own line.
		    				logEvent(this, "err", ignoreForNow);
		    			}
		    		}
		    		try {
		    			// Components and features both reach this point, so each of them gets an
		    			// active line.
		    			Boolean active = (Boolean)pserv.getProductBeanProperty("/product.xml", beanId, "active");
		    			if (active)
		    				bufferFeaturesComponents +=  "beanId:" +beanId+".active=True"+enter;
		    			else
		    				bufferFeaturesComponents +=  "beanId:" +beanId+".active=False"+enter;
			    	} catch (ServiceException ignoreForNow) {
			    		logEvent(this, "err", ignoreForNow);
			    	}
			    }
			    // Recursion runs for every child, including beans that write no lines, so features
			    // nested under other bean types are still reached.
			    ReadChildren(pserv,tree,pbChild);
		    }
	    }
	   
		public String getTotalSize() {
			// Unlike most lookups here, this one has no null check; the bean must exist and be a
			// SetInstallPreviewTextWizardAction.
			WizardBean wizardBean = getWizardTree().findWizardBean("setinstallpreviewtextwizardaction");
			SetInstallPreviewTextWizardAction setInstallPreviewTextWizardAction = (SetInstallPreviewTextWizardAction)wizardBean;
			long size = setInstallPreviewTextWizardAction.getTotalSizeBeforeInstall();
			String strSize = String.valueOf ( size );
			return strSize;
		}
	   
		public String getShortcuts() {
			// This lookup also has no null check. Each shortcut gives one line, for example
			// "shortcutId:desk.selected=True"; an empty array gives "", which execute skips.
			WizardBean wizardBean = getWizardTree().findWizardBean("shortcutpanelgraphisoft");
		
			ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano)wizardBean;
		
			ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts();
		
			String buffer = "";
			int length = shortcuts.length;
			for ( int i = 0; i < length; i++ ) {
				buffer +=  "shortcutId:" + shortcuts[i].getId() + ".selected=";
				if ( shortcuts[i].isSelected() ) {
					buffer +=  "True";
				} else {
					buffer +=  "False";
				}
				buffer +=  enter;
			}
			return buffer;
		}
	   
		/**
		 * Each of the two panels is optional; each present one adds an active line and the value
		 * of its second field.
		 */
		public String getWorkEnvironmentPanels() {
			String buffer = "";
			//Archicad
			WizardBean wizardBean = getWizardTree().findWizardBean("workenvironmentarchicaduserinputpanel");
			if( wizardBean != null )
			{
				WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel = (WorkEnvironmentUserInputPanel)wizardBean;
				// isActive is written as "True" or "False" to match the feature lines.
				buffer +=  "beanId:workenvironmentarchicaduserinputpanel.active=" + ( (workEnvironmentUserInputPanel.isActive()) ? "True" : "False" ) + enter;
				int fieldNum = workEnvironmentUserInputPanel.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = workEnvironmentUserInputPanel.getFields();
				// selectedWorkEnvironment
				buffer += "beanId:workenvironmentarchicaduserinputpanel.comboWorkEnvironments=" + userInputField[1].getValue() + enter;
			}
			// PlotMaker
			wizardBean = getWizardTree().findWizardBean("workenvironmentplotmakeruserinputpanel");
			if( wizardBean != null )
			{
				WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel = (WorkEnvironmentUserInputPanel)wizardBean;
				buffer +=  "beanId:workenvironmentplotmakeruserinputpanel.active=" + ( (workEnvironmentUserInputPanel.isActive()) ? "True" : "False" ) + enter;
				int fieldNum = workEnvironmentUserInputPanel.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = workEnvironmentUserInputPanel.getFields();
				// selectedWorkEnvironment
				buffer += "beanId:workenvironmentplotmakeruserinputpanel.comboWorkEnvironments=" + userInputField[1].getValue() + enter;
			}
			return buffer;
		}
	   
		/**
		 * This helper and the four after it share one pattern: an absent panel gives "", and a
		 * present one gives an active line and the value of its first field under a fixed key.
		 */
		public String getDefaultLibraries() {
			String buffer = "";
			WizardBean wizardBean = getWizardTree().findWizardBean("defaultlibraryuserinputpanel");
			if( wizardBean != null )
			{
				UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)wizardBean;
				buffer +=  "beanId:defaultlibraryuserinputpanel.active=" + ( (userInputPanelBellano.isActive()) ? "True" : "False" ) + enter;
				int fieldNum = userInputPanelBellano.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = userInputPanelBellano.getFields();
				// Index 0 needs at least one field; the value is written as the field returns it,
				// with no True/False mapping.
				buffer += "beanId:defaultlibraryuserinputpanel.checkDefaultLibrary=" + userInputField[0].getValue() + enter;
			}
			return buffer;
		}
	   
		public String getTranslatorListXml() {
			String buffer = "";
			WizardBean wizardBean = getWizardTree().findWizardBean("translatorlistxmluserinputpanel");
			if( wizardBean != null )
			{
				UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)wizardBean;
				buffer +=  "beanId:translatorlistxmluserinputpanel.active=" + ( (userInputPanelBellano.isActive()) ? "True" : "False" ) + enter;
				int fieldNum = userInputPanelBellano.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = userInputPanelBellano.getFields();
				// Same shape as getDefaultLibraries; only the bean id and key differ.
				buffer += "beanId:translatorlistxmluserinputpanel.checkDXFTranslatorLocations=" + userInputField[0].getValue() + enter;
			}
			return buffer;
		}
	   
		public String getTranslators() {
			String buffer = "";
			WizardBean wizardBean = getWizardTree().findWizardBean("translatorsuserinputpanel");
			if( wizardBean != null )
			{
				UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)wizardBean;
				buffer +=  "beanId:translatorsuserinputpanel.active=" + ( (userInputPanelBellano.isActive()) ? "True" : "False" ) + enter;
				int fieldNum = userInputPanelBellano.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = userInputPanelBellano.getFields();
				// Same shape as getDefaultLibraries; the key is checkDXFTranslators.
				buffer += "beanId:translatorsuserinputpanel.checkDXFTranslators=" + userInputField[0].getValue() + enter;
			}
			return buffer;
		}
	   
		public String getIFCTranslatorListXml() {
			String buffer = "";
			WizardBean wizardBean = getWizardTree().findWizardBean("ifctranslatorlistxmluserinputpanel");
			if( wizardBean != null )
			{
				UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)wizardBean;
				buffer +=  "beanId:ifctranslatorlistxmluserinputpanel.active=" + ( (userInputPanelBellano.isActive()) ? "True" : "False" ) + enter;
				int fieldNum = userInputPanelBellano.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = userInputPanelBellano.getFields();
				// Same shape as getDefaultLibraries; the key is checkIFCTranslatorLocations.
				buffer += "beanId:ifctranslatorlistxmluserinputpanel.checkIFCTranslatorLocations=" + userInputField[0].getValue() + enter;
			}
			return buffer;
		}
	   
		public String getIFCTranslators() {
			String buffer = "";
			WizardBean wizardBean = getWizardTree().findWizardBean("ifctranslatorsuserinputpanel");
			if( wizardBean != null )
			{
				UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)wizardBean;
				buffer +=  "beanId:ifctranslatorsuserinputpanel.active=" + ( (userInputPanelBellano.isActive()) ? "True" : "False" ) + enter;
				int fieldNum = userInputPanelBellano.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = userInputPanelBellano.getFields();
				// Same shape as getDefaultLibraries; the key is checkIFCTranslators.
				buffer += "beanId:ifctranslatorsuserinputpanel.checkIFCTranslators=" + userInputField[0].getValue() + enter;
			}
			return buffer;
		}
	   
		public String getTemplates() {
			String buffer = "";
			WizardBean wizardBean = getWizardTree().findWizardBean("templatesuserinputpanel");
			if( wizardBean != null )
			{
				UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)wizardBean;
				buffer +=  "beanId:templatesuserinputpanel.active=" + ( (userInputPanelBellano.isActive()) ? "True" : "False" ) + enter;
				int fieldNum = userInputPanelBellano.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = userInputPanelBellano.getFields();
				// Same shape as getDefaultLibraries; the key is checkTemplates.
				buffer += "beanId:templatesuserinputpanel.checkTemplates=" + userInputField[0].getValue() + enter;
			}
			return buffer;
		}
	   
		/**
		 * getElementsByTagName searches all descendants, not only direct children; zero matches or
		 * more than one give null.
		 */
		private static final String getNodeValue(Element parent, String tagName) throws DOMException
	    {
	        NodeList nl = parent.getElementsByTagName(tagName);
	        if(nl.getLength() ==1){
	            return getElementText((Element) nl.item(0));
			}
	        return null;
	    }

	    /**
	     * Joins only the direct text children, so text inside nested elements and in CDATA nodes
	     * is left out; an element with no text gives "".
	     */
	    private static final String getElementText(Element element)
	    {
	        NodeList childNodes = element.getChildNodes();
	        StringBuffer sb = new StringBuffer();
	        for(int i = 0; i < childNodes.getLength();i++)
	        {
	            if (childNodes.item(i).getNodeType() == Node.TEXT_NODE)
	                sb.append(childNodes.item(i).getNodeValue());
	        }
	        return sb.toString();
	    }
	  
		/**
		 * Runs when the installer is built. It registers the services and resource bundles this
		 * action uses at run time, and "productService" is fetched by several methods here.
		 */
		public void build(WizardBuilderSupport builder) {
			// Register the required services
			builder.putRequiredService ( "productService" );
			builder.putRequiredService ( "fileService" );
			
			try {
				// GR_Strings has to be bundled for the $L lookup of the file name in execute to
				// resolve.
				builder.putResourceBundles("GR_Strings");
				builder.putResourceBundles("com.installshield.product.i18n.ProductResources");
				GSServiceManager.putClasses ( builder );
				builder.putClass ( OS.class.getName() );
				// This check runs on the build machine, so the Mac file utilities service is added
				// only when the build itself runs on Mac OS X.
				if ( OS.isMacOSX() ) {
					try {
						GSServiceManager.getServiceManager().putService ( GSMacFileUtilsService.class.getName(), builder );
					} catch (GSServiceException gssex) {
						logEvent(this, "err", gssex);
					}
				}
			}
			catch ( IOException ioex ) {
					logEvent(this, "err", ioex );
			}
		}
		
	/**
	 * Has to be set before execute runs; false gives bare CR line endings.
	 */
	public void setWindowsStyleFile(boolean windowsStyleFile) {
		this.windowsStyleFile = windowsStyleFile;
	}

	public boolean isWindowsStyleFile() {
		return windowsStyleFile;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public String getRecord() {
		return record;
	}

	public void setPlay(String play) {
		this.play = play;
	}

	public String getPlay() {
		return play;
	}

}
