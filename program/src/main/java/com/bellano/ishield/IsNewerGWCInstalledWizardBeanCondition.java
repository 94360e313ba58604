/*
 * Decides whether the product already installed in the wizard's install location is strictly newer
 * than the version and build number configured on this condition. evaluateTrueCondition builds the
 * check file path, finds the optional "gslogall" bean for logging, and picks implWin or implMac by
 * platform. Both branches require the check file to exist, read the installed version and build
 * number, treat unreadable numbers as 0, and compare version first and build number second. build
 * packages the service classes those branches use at run time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The condition compares the currently installed product version and build number with the configured ones
 *
 */
public class IsNewerGWCInstalledWizardBeanCondition extends WizardBeanCondition {

  /**
   * The path of the file to check
   */
  private String checkPath;

  /**
   * The product checked version
   */
  private int version;

  /**
   * The product checked build number
   */
  private int buildNumber;


  /**
   * The condition implementation method
   * @return true if a newer version or build number is installed
   */
  @Override
public boolean evaluateTrueCondition() {
    // By default the check path is appended to the resolved install location, e.g. checkPath
    // "bin/app.exe" under "/opt/prod" gives "/opt/prod/bin/app.exe".
    String installLocation = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)");
    String fullPath = installLocation + "/" + checkPath;

    // for activating the GSLogAll
    GSLogAll gsLogAll = null;
    // Logging is optional: with no bean named "gslogall" in the wizard tree, gsLogAll stays null
    // and every log call below is skipped.
    WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("gslogall");

    if (wizardBean != null) {
      gsLogAll = (GSLogAll)wizardBean;
    }

    // A check path starting with "$WM(" is resolved on its own by the wizard services and replaces
    // the install-relative path rather than being appended to it.
    if (checkPath.startsWith("$WM(")) {
      fullPath = getWizardBean().getServices().resolveString(checkPath);
    }

    if (!OS.isMacOSX()) {
      return implWin(fullPath, gsLogAll);
    }
    else {
      return implMac(fullPath, gsLogAll);
    }    
  }

  /**
   * The check file only gates the test; the version data comes from ProductVersion.xml via
   * getXmlBody, not from fullPath. Returns true only when the installed version is greater, or
   * versions are equal and the installed build number is greater.
   */
  private boolean implWin(String fullPath, GSLogAll gsLogAll) {
    File checkFile = new File(fullPath);
    if (!checkFile.exists()) {
      if (gsLogAll != null)
        gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: missing check file... : " + fullPath);
      return false;
    }

    // If the XML could not be read, xmlBody is empty, both tag searches fail, and the installed
    // pair stays 0/0, which counts as newer only when a configured value is below zero.
    String xmlBody = getXmlBody(gsLogAll);
    int versionInstalled = 0;
    int pos = xmlBody.indexOf("<shortversionstring>");
    if (pos != -1) {
      // 20 is the length of "<shortversionstring>", so
      // "<shortversionstring>19</shortversionstring>" yields the text "19".
      pos += 20;
      int pos2 = xmlBody.indexOf("</shortversionstring>", pos);
      if (pos2 != -1) {
        // Text that is not a plain integer, such as "19.0" or " 19", leaves the version at 0.
        if (!isParsableToInt((xmlBody.substring(pos, pos2)))) versionInstalled =  0;
        else versionInstalled = Integer.parseInt(xmlBody.substring(pos, pos2));
      }
    }

    int buildNumberInstalled = 0;
    pos = xmlBody.indexOf("<buildnumber>");
    if (pos != -1) {
      // 13 is the length of "<buildnumber>"; a missing closing tag or non-integer text leaves
      // buildNumberInstalled at 0.
      pos += 13;
      int pos2 = xmlBody.indexOf("</buildnumber>", pos);
      if (pos2 != -1) {
        if (isParsableToInt(xmlBody.substring(pos, pos2))) buildNumberInstalled = Integer.parseInt(xmlBody.substring(pos, pos2));
      }
    }

    // Build numbers matter only when versions tie: installed 20/1 against configured 19/90 returns
    // true here, while 19/100 against 19/90 returns true at the build step, and an exact tie falls
    // through to false.
    if (versionInstalled > version) {
      if (gsLogAll != null)
        gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: newer version installed: versionInstalled: " + Integer.toString(versionInstalled) + " version: " + Integer.toString(version));
      return true;
    }

    if (versionInstalled < version) {
      if (gsLogAll != null)
        gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: older version installed: versionInstalled: " + Integer.toString(versionInstalled) + " version: " + Integer.toString(version));
      return false;
    }

    if (buildNumberInstalled > buildNumber) {
      if (gsLogAll != null)
        gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: newer build number installed: buildNumberInstalled: " + Integer.toString(buildNumberInstalled) + " buildNumber: " + Integer.toString(buildNumber));
      return true;
    }

    if (buildNumberInstalled < buildNumber) {
      if (gsLogAll != null)
        gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: older build number installed: buildNumberInstalled: " + Integer.toString(buildNumberInstalled) + " buildNumber: " + Integer.toString(buildNumber));
      return false;
    }

  
    if (gsLogAll != null)
      // We are here if the installed version and build number are the same as the checked ones
      gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: current installed no matter what country, install allowed");


    return false;
  }

  /**
   * Prefers ProductVersion.xml directly in the install location and falls back to the
   * TeamworkServer subdirectory only when the first is missing. If neither exists the first path
   * is still opened, fails with an IOException, and the empty string is returned, as for any read
   * error.
   */
  private String getXmlBody(GSLogAll gsLogAll) {
		String temp = "";
		try {
			FileInputStream fis;
			StringBuffer buffer = new StringBuffer();
      String Path = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)");

      // The product version file can be in two locations, test on both
      // directly in the install location
      Path = Path + "/ProductVersion.xml";

      if (!(new File(Path)).exists()) {
        // in a TeamworkServer directory
        if ((new File(getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)") + "/TeamworkServer/ProductVersion.xml")).exists())
          Path = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)") + "/TeamworkServer/ProductVersion.xml";
      }
      
			fis =  new FileInputStream(Path);

			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) {
				buffer.append((char) ch);
			}
			in.close();
			temp = buffer.toString();
      if (gsLogAll != null)
			  gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition : read file: " + Path);
		} catch (IOException ex) {
			temp = "";
		}
		return temp;
	}

  /**
   * Reads the installed values from the property list at the check file itself, through the
   * service obtained from GSServiceManager, and returns false when the file is missing, the
   * service is unavailable, or the list fails to open.
   */
  private boolean implMac(String fullPath, GSLogAll gsLogAll) {
    File checkFile = new File(fullPath);
    if (!checkFile.exists()) {
      System.out.println("missing check file...");
      if (gsLogAll != null)
        gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: missing check file... : " + fullPath);
      return false;
    }

    GSMacPropertyListService pls = null;
    try {
      pls = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, getWizardBean());
    }
    catch (GSServiceException gssex) {
      return false;
    }

    GSMacPropertyList propertyList = null;

    try {
      // The IOException is swallowed, leaving propertyList null so the method falls through to
      // false.
      propertyList = pls.openPropertyList(checkFile.getAbsolutePath());
    }
    catch (IOException ioex) {
    }

    if (propertyList != null) {
      String gsProductVersion = propertyList.getProperty("/GSProductVersion");

      // read version number from file
      String[] splitArray = gsProductVersion.split("\\.");
      
      if (!isParsableToInt(splitArray[0])) splitArray[0] = "0";
      int versionInstalled = Integer.parseInt(splitArray[0]);

      String gsBuildNum = propertyList.getProperty("/GSBuildNum");
      // A missing or non-integer GSBuildNum becomes 0; Integer.parseInt reports null as a
      // NumberFormatException, so isParsableToInt returns false for it.
      if (!isParsableToInt(gsBuildNum)) gsBuildNum = "0";
      int buildNumberInstalled = Integer.parseInt(gsBuildNum);

      if (versionInstalled > version) {
        if (gsLogAll != null)
          gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: newer version installed: versionInstalled: " + Integer.toString(versionInstalled) + " version: " + Integer.toString(version));
        return true;
      }

      if (versionInstalled < version) {
        if (gsLogAll != null)
          gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: older version installed: versionInstalled: " + Integer.toString(versionInstalled) + " version: " + Integer.toString(version));
        return false;
      }

      if (buildNumberInstalled > buildNumber) {
        if (gsLogAll != null)
          gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: newer build number installed: buildNumberInstalled: " + Integer.toString(buildNumberInstalled) + " buildNumber: " + Integer.toString(buildNumber));
        return true;
      }

      if (buildNumberInstalled < buildNumber) {
        if (gsLogAll != null)
          gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: older build number installed: buildNumberInstalled: " + Integer.toString(buildNumberInstalled) + " buildNumber: " + Integer.toString(buildNumber));
        return false;
      }

    
      if (gsLogAll != null)
        // We are here if the installed version and build number are the same as the checked ones
        gsLogAll.log("IsNewerGWCInstalledWizardBeanCondition: current installed no matter what country, install allowed");

    }

    return false;
  }
  
  
  private boolean isParsableToInt(String value){
	try{
	  Integer.parseInt(value);
	  return true;
	}catch (NumberFormatException nfe){
	  return false;
	}
  }


  
  /**
   * Gets the default name of the bean
   * @return String the default name of this bean
   */
  @Override
public String defaultName() {
    return "Is Newer Version Installed Condition";
  }

  /**
   * Gets the description of this bean
   * @return String a short text description
   */
  @Override
public String describe() {
    // getEvaluate() value 2 yields "Standard Wizard must not be enabled."
    String msg = "Standard Wizard must ";
    // 2: the condition is evaluated as false
    if (getEvaluate() == 2) {
      msg += "not ";
    }
    msg += "be enabled.";
    return msg;
  }

  /**
   * Build the project with a builder-interface.
   * @param support com.installshield.wizard.WizardBuilderSupport
   */
  @Override
public void build(WizardBuilderSupport support) {
    // GSServiceManager's classes are always packaged; then either the registry utilities service
    // or the property list service plus GSMacPropertyList is added, chosen by OS.isMacOSX() when
    // build runs. A service failure is logged and the build continues; an IOException skips the
    // remaining steps.
    super.build(support);
    try {
      GSServiceManager.putClasses(support);
      if (!OS.isMacOSX()) {
        try {
          GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
        }
        catch (GSServiceException gssex) {
          logEvent(this, "err", gssex);
        }
      }
      else {
        try {
          GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
        }
        catch (GSServiceException gssex) {
          logEvent(this, "err", gssex);
        }
        support.putClass("com.bellano.ishield.services.GSMacPropertyList");
      }
    }
    catch (IOException ioex) {
      logEvent(this, "err", ioex);
    }

  }

  /**
   * Setter
   */
  public void setCheckPath(String checkPath) {
    // Must be set before evaluation, since evaluateTrueCondition calls checkPath.startsWith.
    this.checkPath = checkPath;
  }

  /**
   * Getter
   */
  public String getCheckPath() {
    return checkPath;
  }

  /**
   * Setter
   */
  public void setVersion(int version) {
    // Compared against the <shortversionstring> value, or the first dotted component of
    // GSProductVersion on Mac.
    this.version = version;
  }

  /**
   * Getter
   */
  public int getVersion() {
    return version;
  }

  /**
   * Setter
   */
  public void setBuildNumber(int buildNumber) {
    this.buildNumber = buildNumber;
  }

  /**
   * Getter
   */
  public int getBuildNumber() {
    return buildNumber;
  }

}
