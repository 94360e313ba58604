/*
 * Decides whether the chosen install location holds an acceptable existing ArchiCAD, as a wizard
 * condition. evaluateTrueCondition first checks the disk for the program and for
 * ProductVersion.xml. On Windows the program is ArchiCAD.exe; on Mac it is the binary inside an
 * app bundle. It then reads the installed product's type and version and compares them with the
 * minimum product version and with the subtypes allowed by the 'searchsubtype' bean. It returns
 * true only when the short versions match and either the build check passes or, with no minimum
 * build set, the platforms match. Every other path writes a localized warning into the first field
 * of the 'searchproductwarninguserinputpanel' bean and returns false.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.panels.UserInputField;

import java.io.File;
import java.io.IOException;

public class IsGoodSearchProductWizardBeanCondition extends WizardBeanCondition {
	
	/**
	 * Target version whose short version string, build number and platform are read. Every path
	 * through evaluateTrueCondition reads it, so it must be set before the condition is evaluated.
	 */
	private GSProductVersion m_minimumProductVersion;
	/**
	 * Name-and-version text passed as several arguments of each warning message; empty unless set.
	 */
	private String searchProductNameAndVersion = "";
	
	public boolean evaluateTrueCondition() {
		// productNotFound gates each later step. badProductFound is never set to true, so every
		// return of it yields false.
		boolean productNotFound = false;
		boolean badProductFound = false;
		GSLogAll gsLogAll = null;
		// Logging is optional: each log call below is skipped when the wizard tree has no
		// 'gslogall' bean.
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean( "gslogall" );
		if ( wizardBean != null )
			gsLogAll = (GSLogAll)wizardBean;
		if ( gsLogAll != null )
			gsLogAll.log( "IsGoodSearchProductWizardBeanCondition" );
		// The resolved install location is the folder that every later file check and the Windows
		// warning text refer to.
		String destination = getWizardBean().getServices().resolveString( "$P(absoluteInstallLocation)" );
		if ( gsLogAll != null )
			gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: destination: " + destination );
		File productFile;
		// On Windows only the executable's presence is checked; on Mac the bundle name depends on
		// the minimum version.
		if (!OS.isMacOSX())
		{
			productFile = new File( destination, "ArchiCAD.exe" );
			if ( !productFile.exists() ) {
				productNotFound = true;
				if ( gsLogAll != null )
					gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: ArchiCAD.exe not found: " + productFile.getAbsolutePath() );
			}
		}
		else {
			String version = m_minimumProductVersion.getShortVersionString();
			String appName = "";
			// Compared as a number: "14" selects the bundle name "ArchiCAD 14.app", while "13"
			// and "9" use the plain "ArchiCAD.app".
			if(version.matches("\\d+(\\.\\d+)?") && Double.parseDouble(version) > 13)
			{
				appName = "ArchiCAD " + version + ".app";
			}
			else
			{
				appName = "ArchiCAD.app";
			}
			File appFile = new File(destination, appName);
			
			// for the 'new', 'modular' version:	
			if(!appFile.exists())
			{
				// A missing bundle counts as not found unless the scan below finds a 'ArchiCAD SE
				// <year>.app' bundle that has its binary.
				productNotFound = true;
				// we can look for a 'modular' version
				if(new File(destination).exists())
				{
					File[] files = new File(destination).listFiles();
					for (int i = 0; i < files.length; i++)
					{
						String name = files[i].getName();
						if(name.startsWith("ArchiCAD SE ") && name.endsWith(".app"))
						{
							// Index 12 is the length of 'ArchiCAD SE ' and the last 4 characters
							// are '.app', so 'ArchiCAD SE 2011.app' yields '2011'.
							String yearString = name.substring(12, (name.length()-4));
							if(yearString.length() == 4)
							{
								int year = 0;
								try
								{
									// Four characters that are not a number, such as 'abcd', fall
									// back to 0 and so fail the year test.
									year = Integer.parseInt(yearString);
								}
								catch(NumberFormatException e)
								{
									year = 0; // or some other indication of an error
								}
								if(year >= 2010)
								{
									productFile = new File(destination, name);
									File productBinary = new File(destination + "/" + name + "/Contents/MacOS/ArchiCAD");
									// Only a bundle containing the binary clears the not-found
									// flag, and the first such bundle ends the scan.
									if(productBinary.exists())
									{
										productNotFound = false;
										break;
									}
								}
							}
						}
					} // for
				} // if 'destination' exists
			}
			else
			{
				// for the old version:
				String productBinaryPath = "";
				// Same bundle-name choice as above, so the binary is looked up inside the bundle
				// just found, e.g. '<destination>/ArchiCAD 14.app/Contents/MacOS/ArchiCAD'.
				if(version.matches("\\d+(\\.\\d+)?") && Double.parseDouble(version) > 13)
				{
					productBinaryPath = destination + "/ArchiCAD " + version + ".app/Contents/MacOS/ArchiCAD";
				}
				else
				{
					productBinaryPath = destination + "/ArchiCAD.app/Contents/MacOS/ArchiCAD";
				}
				File productBinary = new File(productBinaryPath);
				if(!productBinary.exists())
				{
					productNotFound = true;
				}
			}
		}
		if ( !productNotFound ) {
			// Even with the program present, a missing ProductVersion.xml counts as no product.
			File productVersionXml = new File( destination, "ProductVersion.xml" );
			if ( !productVersionXml.exists() ) {
				productNotFound = true;
				if ( gsLogAll != null )
					gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: ProductVersion.xml not found: " + productVersionXml.getAbsolutePath() );
			}
		}
		if ( !productNotFound ) {
			// A null result is handled further down together with an excluded subtype, in the
			// 'foundproduct null' branch.
			GSInstalledProduct foundProduct = GSInstalledProductFinder.createInstalledProduct( new File( destination ) );
			// Every subtype is accepted unless the 'searchsubtype' bean exists; in that case each
			// flag copies the matching is* answer.
			boolean fullToSearch = true;
			boolean startToSearch = true;
			boolean soloToSearch = true;
			boolean btcToSearch = true;
			boolean specToSearch = true;
			wizardBean = getWizardBean().getWizardTree().findWizardBean( "searchsubtype" );
			if ( wizardBean != null ) {
				SearchSubTypeWizardAction searchSubTypeWizardAction = (SearchSubTypeWizardAction)wizardBean;
			if ( !( searchSubTypeWizardAction.isFull() ) )
				fullToSearch = false;
			if ( !( searchSubTypeWizardAction.isStart() ) )
				startToSearch = false;
			if ( !( searchSubTypeWizardAction.isSolo() ) )
				soloToSearch = false;
			if ( !( searchSubTypeWizardAction.isBtc() ) )
				btcToSearch = false;
			if ( !( searchSubTypeWizardAction.isSpec() ) )
				specToSearch = false;
			}
			if ( fullToSearch )
				if ( gsLogAll != null )
					gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: fullToSearch" );
			if ( startToSearch )
				if ( gsLogAll != null )
					gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: startToSearch" );
			if ( soloToSearch )
				if ( gsLogAll != null )
					gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: soloToSearch" );
			if ( btcToSearch )
				if ( gsLogAll != null )
					gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: btcToSearch" );
			if ( specToSearch )
				if ( gsLogAll != null )
					gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: specToSearch" );
			// A product is rejected when its type matches a subtype whose flag is off. For
			// example, isStart() false and type 'START' leave thisIsToSearch false. Types other
			// than the five listed are never rejected.
			boolean thisIsToSearch = true;
			if ( foundProduct != null ) {
				if ( !(fullToSearch) )
					if ( foundProduct.getProductVersion().getProductType().equals( "FULL" ) )
						thisIsToSearch = false;
				if ( !(startToSearch) )
					if ( foundProduct.getProductVersion().getProductType().equals( "START" ) )
						thisIsToSearch = false;
				if ( !(soloToSearch) )
					if ( foundProduct.getProductVersion().getProductType().equals( "SOLO" ) )
						thisIsToSearch = false;
				if ( !(btcToSearch) )
					if ( foundProduct.getProductVersion().getProductType().equals( "BTC" ) )
						thisIsToSearch = false;
				if ( !(specToSearch) )
					if ( foundProduct.getProductVersion().getProductType().equals( "SPEC" ) )
						thisIsToSearch = false;
			}
			if ( thisIsToSearch )
				if ( gsLogAll != null )
					gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: thisIsToSearch" );
			if ( foundProduct != null && thisIsToSearch ) {
				GSProductVersion versionFound = foundProduct.getProductVersion();
				if ( gsLogAll != null )
					gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: versionFound.getShortVersionString(): " + versionFound.getShortVersionString() );
				if ( gsLogAll != null )
					gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: m_minimumProductVersion.getShortVersionString(): " + m_minimumProductVersion.getShortVersionString() );
				// Versions match only by exact equality of the short strings, e.g. '14' with '14'.
				// Anything else, such as '14' against '15', takes the 'different version' branch.
				if ( versionFound.getShortVersionString().equals( m_minimumProductVersion.getShortVersionString() ) ) {
					if ( gsLogAll != null )
						gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: same version" );
					// A build number of 0 means no minimum build, and the platform is compared
					// instead. A nonzero build decides the result on its own, without a platform
					// check.
					if ( m_minimumProductVersion.getBuildNumber() != 0 ) {
						if ( gsLogAll != null )
							gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: check minimum build number" );
						GSProductVersionComparator comparator = new GSProductVersionComparator();
						// A negative result means the installed build is older than the minimum,
						// for example build 3000 against a minimum of 3100 in the same version.
						int cmpResult = comparator.compare( versionFound, m_minimumProductVersion );
						if ( cmpResult < 0 ) {
							if ( gsLogAll != null )
								gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: old build number found" );
							wizardBean = getWizardBean().getWizardTree().findWizardBean( "searchproductwarninguserinputpanel" );
							GSUserInputPanel gsUserInputPanel = (GSUserInputPanel)wizardBean;
							int fieldNum = gsUserInputPanel.getFields().length;
							UserInputField[] userInputField = new UserInputField[fieldNum];
							userInputField = gsUserInputPanel.getFields();
							if (!OS.isMacOSX())
							{
								// The $L expression names SearchProductFoundButOlder.txt in
								// GR_Strings with the listed arguments. On Mac the path argument
								// is the destination converted by toHfsStylePath rather than
								// $P(absoluteInstallLocation).
								userInputField[0].setValue( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductFoundButOlder.txt, " + searchProductNameAndVersion + ", $P(absoluteInstallLocation), $P(displayName), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) );
							}
							else
							{
								userInputField[0].setValue( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductFoundButOlder.txt, " + searchProductNameAndVersion + ", " + toHfsStylePath(destination) + ", $P(displayName), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) );
							}		
							badProductFound = false;
							return badProductFound;
						}
						if ( gsLogAll != null )
							gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: suitable build number found" );
						return true;		
					}
					else
						if ( gsLogAll != null )
							gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: minimum build number not set" );
					// Platform strings must be equal, e.g. 'WIN64' with 'WIN64'; 'WIN32' against
					// 'WIN64' falls to the warning.
					if ( versionFound.getPlatform().equals( m_minimumProductVersion.getPlatform() ) ) {
						if ( gsLogAll != null )
							gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: suitable platform" );
						return true;	
					}
					else {
						if ( gsLogAll != null )
							gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: wrong platform" );
						wizardBean = getWizardBean().getWizardTree().findWizardBean( "searchproductwarninguserinputpanel" );
						GSUserInputPanel gsUserInputPanel = (GSUserInputPanel)wizardBean;
						int fieldNum = gsUserInputPanel.getFields().length;
						UserInputField[] userInputField = new UserInputField[fieldNum];
						userInputField = gsUserInputPanel.getFields();
						// Here the text defaults to '32'; only WIN64 or MAC64 gives '64', so this
						// branch always uses the textPlatform message.
						String bitVersion = "32";
						if ( m_minimumProductVersion.getPlatform().equals( "WIN64" ) |
								m_minimumProductVersion.getPlatform().equals( "MAC64" ) )
							bitVersion = "64";
							if (!OS.isMacOSX())
		   					{	
								// The outer resolveString runs again on the text already resolved,
								// so expressions left in the localized message are expanded too.
								userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.textPlatform, " + bitVersion + ", " + searchProductNameAndVersion + ", $P(absoluteInstallLocation), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
		   					}
							else
							{
								userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.textPlatform, " + bitVersion + ", " + searchProductNameAndVersion + ", " + toHfsStylePath(destination) + ", " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
							}
						badProductFound = false;
						return badProductFound;
					}
				}
				else {
					if ( gsLogAll != null )
						gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: different version" );
					// This branch has no return of its own; control reaches the final return,
					// which yields false.
					wizardBean = getWizardBean().getWizardTree().findWizardBean( "searchproductwarninguserinputpanel" );
					GSUserInputPanel gsUserInputPanel = (GSUserInputPanel)wizardBean;
					int fieldNum = gsUserInputPanel.getFields().length;
					UserInputField[] userInputField = new UserInputField[fieldNum];
					userInputField = gsUserInputPanel.getFields();
					// The bit text stays empty for any platform other than WIN32, WIN64 and MAC64.
					// Empty text selects SearchProductNotFound.text instead of the textPlatform
					// message.
					String bitVersion = "";
					if ( m_minimumProductVersion.getPlatform().equals( "WIN32" ) )
						bitVersion = "32";
						if ( m_minimumProductVersion.getPlatform().equals( "WIN64" ) |
								m_minimumProductVersion.getPlatform().equals( "MAC64" ) )
							bitVersion = "64";
								// On Windows the bit text picks the message; on Mac this branch
								// always uses the message without a bit count.
								if (!OS.isMacOSX())
								{
									if ( bitVersion.length() == 0 )
										userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.text, " + searchProductNameAndVersion + ", $P(absoluteInstallLocation), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
									else
										userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.textPlatform, " + bitVersion + ", " + searchProductNameAndVersion + ", $P(absoluteInstallLocation), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
								}
								else
								{
									userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.text, " + searchProductNameAndVersion + ", " + toHfsStylePath(destination) + ", " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
								}
				}
			}
			else {
				if ( gsLogAll != null )
					gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: foundproduct null" );
				// Reached when no product could be read or its subtype is excluded. On both
				// systems the message follows the bit text: empty gives the plain text, otherwise
				// the platform text.
				wizardBean = getWizardBean().getWizardTree().findWizardBean( "searchproductwarninguserinputpanel" );
				GSUserInputPanel gsUserInputPanel = (GSUserInputPanel)wizardBean;
				int fieldNum = gsUserInputPanel.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = gsUserInputPanel.getFields();
					String bitVersion = "";
					if ( m_minimumProductVersion.getPlatform().equals( "WIN32" ) )
						bitVersion = "32";
					if ( m_minimumProductVersion.getPlatform().equals( "WIN64" ) |
							m_minimumProductVersion.getPlatform().equals( "MAC64" ) )
						bitVersion = "64";
							if (!OS.isMacOSX())
							{
								if ( bitVersion.length() == 0 )
									userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.text, " + searchProductNameAndVersion + ", $P(absoluteInstallLocation), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
								else
									userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.textPlatform, " + bitVersion + ", " + searchProductNameAndVersion + ", $P(absoluteInstallLocation), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
							}
							else
							{
								if ( bitVersion.length() == 0 )
									userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.text, " + searchProductNameAndVersion + ", " + toHfsStylePath(destination) + ", " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
								else
									userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.textPlatform, " + bitVersion + ", " + searchProductNameAndVersion + ", " + toHfsStylePath(destination) + ", " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
							}
			}
		}
		else {
			if ( gsLogAll != null )
				gsLogAll.log( "IsGoodSearchProductWizardBeanCondition: product not found" );
			// Reached when the program or ProductVersion.xml is missing. On Mac the message is
			// always the one without a bit count.
			wizardBean = getWizardBean().getWizardTree().findWizardBean( "searchproductwarninguserinputpanel" );
			GSUserInputPanel gsUserInputPanel = (GSUserInputPanel)wizardBean;
			int fieldNum = gsUserInputPanel.getFields().length;
			UserInputField[] userInputField = new UserInputField[fieldNum];
			userInputField = gsUserInputPanel.getFields();
				String bitVersion = "";
				if ( m_minimumProductVersion.getPlatform().equals( "WIN32" ) )
					bitVersion = "32";
				if ( m_minimumProductVersion.getPlatform().equals( "WIN64" ) |
						m_minimumProductVersion.getPlatform().equals( "MAC64" ) )
					bitVersion = "64";
						if (!OS.isMacOSX())
						{
							if ( bitVersion.length() == 0 )
								userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.text, " + searchProductNameAndVersion + ", $P(absoluteInstallLocation), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
							else
								userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.textPlatform, " + bitVersion + ", " + searchProductNameAndVersion + ", $P(absoluteInstallLocation), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
						}
						else
						{
							userInputField[0].setValue( getWizardBean().getServices().resolveString( getWizardBean().getServices().resolveString( "$L(GR_Strings, SearchProductNotFound.text, " + searchProductNameAndVersion + ", " + toHfsStylePath(destination) + ", " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")" ) ) );
						}
		}
		// Each path reaching this line has already written a warning, and it returns false.
		return badProductFound;
	}
	
	/**
	 * Converts a path through GSMacFileUtilsService. When the service cannot be obtained, the
	 * error is logged and the path is returned unconverted.
	 */
	private String toHfsStylePath(String path)
  	{
  		GSMacFileUtilsService mfService = null;
  		
  		try
  		{
  			mfService = (GSMacFileUtilsService) 
  			   GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getWizardBean());
  		}
  		catch(GSServiceException gssex)
  		{
  			logEvent(this, "err", gssex);
  		}
  		if(mfService != null)
  		{		
  		   return mfService.toHfsStylePath(path);
  		}
  		else
  		{
  			return path;
  		}
  	}	

	public String defaultName() {
		return "Is Good Search Product Wizard Bean Condition";
	}

	public String describe() {
		String msg = "Standard Wizard must ";
		// An evaluate mode of 2 inserts 'not', giving 'Standard Wizard must not be true.'; any
		// other mode gives 'Standard Wizard must be true.'
		if ( getEvaluate() == 2 )
			msg = msg+"not ";
		msg = msg+"be true.";
		return msg;
	}

	/**
	 * Registers the product-version helper classes with the builder, in addition to what the
	 * superclass registers. An IOException from putClass is logged as a build error.
	 */
	public void build( WizardBuilderSupport support ) {
		// Superclass registration runs first. One try block covers all five putClass calls, so the
		// first IOException skips the ones after it.
		super.build(support);
		try {
			support.putClass( "com.bellano.ishield.GSProductVersion" );
			support.putClass( "com.bellano.ishield.GSProductVersionComparator" );
			support.putClass( "com.bellano.ishield.GSInstalledProduct" );
			support.putClass( "com.bellano.ishield.GSInstalledProductFinder" );
			support.putClass( "com.bellano.ishield.GSInstalledProductCheckPanel" );
		} catch (IOException ex) { support.logEvent( this, "err", ex ); }
	}
	
	public GSProductVersion getMinimumProductVersion() { return m_minimumProductVersion; }
	/**
	 * Must be set before evaluateTrueCondition runs, since every evaluation path reads it.
	 */
	public void setMinimumProductVersion( GSProductVersion minimumProductVersion ) { m_minimumProductVersion = minimumProductVersion; }
	
	public void setSearchProductNameAndVersion( String searchProductNameAndVersion) { this.searchProductNameAndVersion = searchProductNameAndVersion; }
	public String getSearchProductNameAndVersion( ) { return searchProductNameAndVersion; }

}
