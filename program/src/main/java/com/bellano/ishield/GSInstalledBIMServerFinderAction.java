/*
 * Finds an already installed copy of the target server so a hotfix wizard can choose its status
 * message and which later wizard beans run. execute calls searchInstalledBIMServer, which tries
 * sources in this order and stops at the first hit: the InstallShield registry service, then on
 * macOS the vpd.properties files in other users' homes, then a vpd.properties file scanned for a
 * separately installed server module. Each source filters entries with a UID mask built from the
 * configured codes. A check method then inspects the configurator on disk and sets the shared
 * fields foundInstallLocation, foundStatus and foundCountry, which execute reads to fill the
 * status panel; the setters must therefore run before execute.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * @see		com.installshield.wizard.WizardAction
 * 
 */
public class GSInstalledBIMServerFinderAction extends WizardAction {

  /**
   * Result codes stored in foundStatus and read by execute to pick the panel message. foundStatus
   * starts at 0, which matches none of them, and execute leaves the panel's text and active state
   * untouched for any value not listed here.
   */
  public static final int FOUNDSTATUS_NOTFOUND = 1;
  public static final int FOUNDSTATUS_HOTFIXABLEFOUND = 2;
  public static final int FOUNDSTATUS_HOTFIXEDFOUND = 3;
  public static final int FOUNDSTATUS_NEWERTHANHOTFIXFOUND = 4;
  public static final int FOUNDSTATUS_NOTSUPPORTEDCOUNTRY = 5;

  /**
   * The code fields are concatenated into the UID mask between runs of 'F' wildcards, so any 'F'
   * inside a code value also acts as a wildcard, and an empty code shortens the mask and shifts
   * every later position. Example: codes "AB", "W", "2", "1", "C", "S", "R" give the mask
   * "ABFFFWFFF2FF1FFCSFFFFRF000".
   */
  private String productCode = "";
  private String moduleProductCode = "";
  private String productPlatformCode = "";
  /**
   * Besides its place in the mask, the major code must equal the installed version's short version
   * string. Major followed by minor also names the module folder and the uninstall log folder, so
   * "2" and "1" give "21".
   */
  private String productVersionMajorCode = "";
  private String productVersionMinorCode = "";
  private String productCountryCode = "";
  private String productReleaseCode = "";
  /**
   * Compared for exact equality with the release field of a candidate: field 3 of a vpd.properties
   * line, or the update part of a registry software object's version.
   */
  private String productReleaseNumber = "";
  private String productSubTypeCode = "";
  private String productName = "";
  /**
   * productCountry, productType and productPlatform are compared with the installed product's
   * version data; productCountry "GEN" accepts any installed language.
   */
  private String productCountry = "";
  private String productRelease = "";
  private String productType = "";
  private String productPlatform = "";
  /**
   * Both build numbers are parsed with Integer.parseInt each time a candidate passes the version,
   * type, platform and country checks. They must then hold decimal integers, or a
   * NumberFormatException propagates out of the check method.
   */
  private String minimumBuildNumber = "";
  private String buildNumber = "";
  /**
   * Empty means nothing found. Every search step returns as soon as this becomes non-empty, so the
   * first matching installation wins.
   */
  private String foundInstallLocation = "";
  private int foundStatus = 0;
  /**
   * Set from the installed product's language. It is used for the country filter check and as the
   * middle argument of the unsupported-country message.
   */
  private String foundCountry = "";

  public void execute(WizardBeanEvent bEvent)  {
    // Only the location is cleared here. foundStatus keeps its previous value until a check method
    // or the not-found branch below overwrites it.
    foundInstallLocation = "";

    searchInstalledBIMServer();

    // An empty location after the search is the only not-found signal; the status field alone is
    // not consulted.
    if (foundInstallLocation.length() == 0) {
      System.out.println("BIM Server not found.");
      foundStatus = FOUNDSTATUS_NOTFOUND;
    }

    // The status panel is looked up by bean id. Without it, execute only records the status. The
    // cast assumes the bean with that id is a WelcomePanel.
    WizardBean bean = getWizardTree().findWizardBean("bimserverstatuspanel");
    if (bean == null)
      return;
    WelcomePanel panel = (WelcomePanel)bean;

    // Resolved once and passed as the first message argument. The install location comes from
    // getFoundInstallLocation, so on macOS the message shows the HFS-style path, not the raw one.
    String BIMServerLocalizedName = LocalizedStringResolver.resolve(
      "GR_Strings","Product.BIMServer.localizedName"
      );

    if(foundStatus == FOUNDSTATUS_HOTFIXABLEFOUND) {
      // Each found status selects its own message key, and the panel is activated so the user sees
      // it.
      panel.setText(LocalizedStringResolver.resolve("GR_Strings",
        "GSStatusUserInputPanel.statusTextHotfixable",
        new String[] {
          BIMServerLocalizedName,
          getFoundInstallLocation()
        }
      ));
      panel.setActive(true);
    }
    else if(foundStatus == FOUNDSTATUS_HOTFIXEDFOUND) {
      panel.setText(LocalizedStringResolver.resolve("GR_Strings",
        "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixed",
        new String[] {
          BIMServerLocalizedName,
          getFoundInstallLocation()
        }
      ));
      panel.setActive(true);
    }
    else if(foundStatus == FOUNDSTATUS_NEWERTHANHOTFIXFOUND) {
      panel.setText(LocalizedStringResolver.resolve("GR_Strings",
        "GSInstalledProductCheckPanel.descriptionProductFoundButNewer",
        new String[] {
          BIMServerLocalizedName,
          getFoundInstallLocation()
        }
      ));
      panel.setActive(true);
    }
    else if(foundStatus == FOUNDSTATUS_NOTSUPPORTEDCOUNTRY) {
      // This message takes three arguments, with foundCountry between the product name and the
      // location, unlike the two-argument messages above.
      panel.setText(LocalizedStringResolver.resolve("GR_Strings",
        "GSStatusUserInputPanel.statusTextNotHotfixableCountry",
        new String[] {
          BIMServerLocalizedName,
          foundCountry,
          getFoundInstallLocation()
        }
      ));
      panel.setActive(true);
    }
    else if(foundStatus == FOUNDSTATUS_NOTFOUND) {
      // When nothing matched, the panel is deactivated instead of being given text.
      panel.setActive(false);
    }
  }


  private String getFoundInstallLocationImpl(){
    return foundInstallLocation;
  }

  /**
   * Converts the raw location to an HFS-style path through the Mac file utils service. If the
   * service lookup throws, the error is logged and the raw path is returned. build registers this
   * service only when building on macOS.
   */
  private String getFoundInstallLocationImplMac(){
    GSMacFileUtilsService mfService = null;
    try {
      mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
    }
    catch (GSServiceException gssex) {
      logEvent(this, "err", gssex);
    }
    if(mfService != null){
      return mfService.toHfsStylePath(foundInstallLocation);
    }
    return getFoundInstallLocationImpl();
  }
  /**
   * Returns the display form of the location. getFoundInstallLocationReal below returns the raw
   * path on every OS.
   */
  public String getFoundInstallLocation(){
    if(OS.isMacOSX()){
      return getFoundInstallLocationImplMac();
    }else{
      return getFoundInstallLocationImpl();
    }
  }
  public String getFoundInstallLocationReal(){
    return foundInstallLocation;
  }

  // search BIM Server installation
  private void searchInstalledBIMServer() {
    // own registry service
    try {
      // Registry pass. Each registered UID is tested against the mask, and on a match CheckMask
      // examines its software objects. A ServiceException from getService or
      // getAllSoftwareObjectUIDs is swallowed, and the search falls through to the next sources.
      RegistryService registryService =
        (RegistryService)getService( "registryService" );

      if(registryService != null) {

        String uids[] = registryService.getAllSoftwareObjectUIDs();

        for (int i = 0; i < uids.length; ++i) {

          // The mask does not depend on i, so every UID is tested against the same value. The
          // module search builds the same layout with moduleProductCode in front.
          String mask =  productCode + "FFF" +
                         productPlatformCode + "FFF" +
                         productVersionMajorCode + "FF" +
                         productVersionMinorCode + "FF" +
                         productCountryCode + productSubTypeCode + "FFFF"+
                         productReleaseCode + "F000";

          CheckMask(mask, uids[i], registryService);

          // if found then return
          if (foundInstallLocation.length() > 0) {
            // A location set by CheckMask ends the whole search, so later UIDs, the other-user
            // pass and the module pass are skipped.
            return;
          }
        }
      }

    } catch (com.installshield.wizard.service.ServiceException sex) { }

    //if OSX check the other user
    if(OS.isMacOSX()){
      // On macOS, other users' vpd.properties files are searched next, before the module search. A
      // hit there returns before any module bean retargeting.
      searchInstalledBIMServerOfOtherUser();
      if (foundInstallLocation.length() > 0) {
          return;
      }
    }

    // search the server module installation
    if (moduleProductCode.equals(""))
      return;

    // Reached only when no earlier source matched and a module product code is set.
    searchModuleBIMServer();

    // A module install found: the start and finish log beans get a log path two levels above the
    // install location, the old-style unregister and finish beans are deactivated, and the
    // new-style ones are activated. Each lookup returns on null, so a missing bean leaves every
    // later bean in this sequence unchanged.
    if (foundInstallLocation.length() > 0) {
    	
        // module installation: redirect the hotfix logs and switch from the old style to the new style server actions
        WizardBean bimServerHotfixLog1 = getWizardTree().findWizardBean("starthotfixlogbimserver");
        if (bimServerHotfixLog1 == null)
          return;
        StartHotfixLog startHotfixLog = (StartHotfixLog)bimServerHotfixLog1;
        // Example: major "2" and minor "1" give
        // "$P(absoluteInstallLocation)/../../Uninstall/Uninstall.BS.21/Updater.log". The
        // placeholder is stored unexpanded. The cast assumes the bean with this id is a
        // StartHotfixLog.
        startHotfixLog.setLogFile("$P(absoluteInstallLocation)/../../Uninstall/Uninstall.BS."+
                                  productVersionMajorCode+productVersionMinorCode+"/Updater.log");

        WizardBean bimServerHotfixLog2 = getWizardTree().findWizardBean("finishhotfixlogbimserver");
        if (bimServerHotfixLog2 == null)
          return;
        FinishHotfixLog finishHotfixLog = (FinishHotfixLog)bimServerHotfixLog2;
        finishHotfixLog.setLogFile("$P(absoluteInstallLocation)/../../Uninstall/Uninstall.BS."+
                                  productVersionMajorCode+productVersionMinorCode+"/Updater.log");

        WizardBean controlCenterUnregister = 
        	getWizardTree().findWizardBean("runbimservercontrolcenterunregisterexecwizardaction");
        if (controlCenterUnregister == null)
          return;
        // Each retrieved bean is toggled before the next lookup, so the order of these steps sets
        // which beans change when a lookup fails.
        controlCenterUnregister.setActive(false);

        WizardBean teamworkServerUnregister = 
        	getWizardTree().findWizardBean("runteamworkserverunregisterexecwizardaction");
        if (teamworkServerUnregister == null)
          return;
        teamworkServerUnregister.setActive(false);
        
        WizardBean gbsUserInstall = 
        	getWizardTree().findWizardBean("runningbimserverfinishuserinputpanelgraphisoft");
        if (gbsUserInstall == null)
          return;
        gbsUserInstall.setActive(false);
        
        // activate the new style actions
        WizardBean newCfgActiveBean = 
        	getWizardTree().findWizardBean("setrunnewstyleconfiguratorstartallwizardbeanactivepropertytoactive");
        if (newCfgActiveBean == null)
          return;
        newCfgActiveBean.setActive(true);
        
        WizardBean newStopAll = 
        	getWizardTree().findWizardBean("runnewstyleteamworkserverstopallexecwizardaction");
        if (newStopAll == null)
          return;
        newStopAll.setActive(true);
        
        WizardBean newUnregister = 
        	getWizardTree().findWizardBean("runnewstyleteamworkserverunregisterexecwizardaction");
        if (newUnregister == null)
          return;
        newUnregister.setActive(true);
        
        WizardBean gbsNewUserInstall = 
        	getWizardTree().findWizardBean("runningnewstylebimserverfinishuserinputpanelgraphisoft");
        if (gbsNewUserInstall == null)
          return;
        gbsNewUserInstall.setActive(true);
        
        WizardBean newRegister = 
        	getWizardTree().findWizardBean("runnewstyleteamworkserverregisterexecwizardaction");
        if (newRegister == null)
          return;
        newRegister.setActive(true);
      

      return;
    }

  }

  /**
   * Search BIMServer on other MacOSX user
   */
  private void searchInstalledBIMServerOfOtherUser(){
    ///////////////////////////////////////////////////////////
    //create conditional mask regardless to user
    String mask =  productCode + "FFF" +
                   productPlatformCode + "FFF" +
                   productVersionMajorCode + "FF" +
                   productVersionMinorCode + "FF" +
                   productCountryCode + productSubTypeCode + "FFFF"+
                   productReleaseCode + "F000";
    ///////////////////////////////////////////////////////////

    //get current user folder
    String userHome = System.getProperty("user.home");
    ///////////////////////////////////////////////////////////
    //get users via dscl . list /users, skipping the system accounts starting with "_"
    String users = "";
    // Step one collects account names from "dscl . list /users", dropping names that start with
    // "_", into one '|'-joined string that is split again below. An IOException ends the listing
    // with the names read so far.
    Process p = null ;
    try {
        String command = "dscl . list /users";
  	p = Runtime.getRuntime().exec(command);
        BufferedReader input = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
        String line;
        while ((line = input.readLine()) != null){
          if(!line.startsWith("_"))             {
            if(users.equals("")){
              users = line;
            }else{
              users = users + "|" + line;
            }
          }
        }
    } catch (java.io.IOException ioex){}
    try {
        // Waits for dscl to exit after its output has been read to the end. An interruption is
        // ignored.
        if (p != null) p.waitFor();
    } catch (java.lang.InterruptedException iex){}
    ///////////////////////////////////////////////////////////
    String []usersArray = users.split("\\|");
    // For each account, the output of "dscl . read /users/<name>" is scanned for the home
    // directory line.
    for(int i = 0 ; i < usersArray.length ; i++){
      ///////////////////////////////////////////////////////////
      //for each user get there NFSHomeDirectory
      //eg:
      //dscl . read /users/USERNAME
      //NFSHomeDirectory: /Users/USERNAME
      try {
          String command = "dscl . read /users/" + usersArray[i];
    	p = Runtime.getRuntime().exec(command);
          BufferedReader input = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
          String line;
          while ((line = input.readLine()) != null){
            // substring(18) drops the 18-character prefix "NFSHomeDirectory: ". Example:
            // "NFSHomeDirectory: /Users/demo" yields "/Users/demo".
            if(line.startsWith("NFSHomeDirectory: ")){
              ///////////////////////////////////////////////////////////
              //parse user home
              String oneUserHome = line.substring(18);
              ///////////////////////////////////////////////////////////
              //skip the current user
              if(!oneUserHome.equalsIgnoreCase(userHome)){
                //parse vpd.properties if present
                File propertiesFile = new File(oneUserHome,"vpd.properties");
                // Homes equal to user.home, compared case-insensitively, are skipped. Otherwise
                // vpd.properties is read directly inside the home directory, as UTF-8.
                if (propertiesFile.exists()){
                  ///////////////////////////////////////////////////////////
                  //read vpd.properties
                  try{
                    FileInputStream fis = new FileInputStream(propertiesFile.getAbsolutePath());
                    try {
                    InputStreamReader isr = new InputStreamReader(fis,"UTF8");
                    BufferedReader input2 = new BufferedReader(isr);
                    String line2 = "";
                    while ((line2 = input2.readLine()) != null) {
                      // fields used: 0 = UID, 3 = release number, 12 = install location
                      String parts[]=line2.split("\\|") ;
                      // String.split drops trailing empty strings, so a line whose field 12 and
                      // all later fields are empty produces fewer than 13 parts and is skipped.
                      if(parts.length>12) {
                        String UID = parts[0];
                        String location = parts[12];
                        String releaseNumber = parts[3];
                        //then check the masking via UID and releaseNumber
                        CheckMaskOfOtherUser(mask,UID,location,releaseNumber);
                        // The first match ends the scan. The finally block still closes the file
                        // before the method returns.
                        if(!foundInstallLocation.equals("")) return;
                      }
                    }
                    } finally { try { fis.close(); } catch (java.io.IOException e) {} }
                  }catch(java.io.IOException ex){}
                }
              }
            }
          }
      } catch (java.io.IOException ioex){}
      try {
          // Waits for each per-account dscl process before the next account is queried. An
          // interruption is ignored.
          if (p != null) p.waitFor();
      } catch (java.lang.InterruptedException iex){}
    }
  }
  
  /**
   * Outside macOS, the module search reads vpd.properties from the FileService named directory
   * "os_main". A ServiceException returns "", and new File("").exists() is false, so the module
   * search then reads nothing.
   */
  private String getPropertiesFilePath() {
    String s = "";
    try  {
      com.installshield.wizard.service.file.FileService fileservice = (com.installshield.wizard.service.file.FileService)getServices().getService("fileService");
      s = fileservice.getNamedDirectory("os_main");
      s = (new StringBuffer()).append(s).append(java.io.File.separator).append("vpd.properties").toString();
      return s;
    }
    catch(com.installshield.wizard.service.ServiceException serviceexception)    {
      return "";
    }
  }
  
  /**
   * Search BIMServer Modul hotfix
   */  
  private void searchModuleBIMServer() {
    // Same layout as the registry mask, but with moduleProductCode in the first position.
    String mask =  moduleProductCode + "FFF" +
                   productPlatformCode + "FFF" +
                   productVersionMajorCode + "FF" +
                   productVersionMinorCode + "FF" +
                   productCountryCode + productSubTypeCode + "FFFF"+
                   productReleaseCode + "F000";
    ///////////////////////////////////////////////////////////
    //find the installation in the vpd.properties file

    // MacOSX & Windows
    String propertiesFilePath="";
    if(!OS.isMacOSX()) {
      propertiesFilePath=getPropertiesFilePath();
    }else{
      // On macOS, a fixed hidden file under /Applications is read instead of asking the file
      // service.
      propertiesFilePath="/Applications/.vpd.properties";
    }
    ///////////////////////////////////////////////////////////
    
    File propertiesFile = new File(propertiesFilePath);
    if (propertiesFile.exists()) {
      ///////////////////////////////////////////////////////////
      //read vpd.properties
      try{
        FileInputStream fis = new FileInputStream(propertiesFile.getAbsolutePath());
        try {
        InputStreamReader isr = new InputStreamReader(fis, "UTF8");
        BufferedReader input2 = new BufferedReader(isr);
        String line2 = "";
        while ((line2 = input2.readLine()) != null) {
          // fields used: 0 = UID, 3 = release number, 12 = install location
          String parts[]=line2.split("\\|") ;
          // Fields used: 0 is the UID, 3 is the release number and 12 is the location. The same
          // trailing-empty rule of String.split applies as in the other-user scan.
          if(parts.length>12) {
            String UID = parts[0];
            String location = parts[12];
            String releaseNumber = parts[3];
            //then check the masking via UID and releaseNumber
            CheckMaskOfModuleBIMServer(mask,UID,location,releaseNumber);
            // Stops at the first line whose check sets a location; the finally block closes the
            // file.
            if(!foundInstallLocation.equals("")) return;
          }
        }
        } finally { try { fis.close(); } catch (java.io.IOException e) {} }
      }catch(java.io.IOException ex){}
    }
  }

  /**
   * Check mask and find if it was found then set foundInstallLocation
   * @param mask Conditional mask for UID scanning
   * @param uid UID of the scanned installation
   * @param location Location of the installation
   * @param releaseNumber The release number of it
   */
  private void CheckMaskOfOtherUser(String mask, String uid, String location, String releaseNumber){
    // check uid masking
    if (isMatchingUID(mask, uid)) {

      // check existing TeamworkServer
      // MacOSX & Windows
      File installLocation = new File(location + File.separator +
                                      "TeamworkServer");
      // The candidate is the configurator bundle inside the TeamworkServer subfolder of the vpd
      // location, .app on macOS and .exe elsewhere.
      if(OS.isMacOSX()){
        installLocation = new File(installLocation, "BIM Server Configurator.app");
      }else{
        installLocation = new File(installLocation, "BIM Server Configurator.exe");
      }
      // The configurator must exist and the release field must equal productReleaseNumber exactly.
      // The installed product is then read from the configurator's folder, and a null result ends
      // the check with nothing recorded.
      if (installLocation.exists() && productReleaseNumber.equals(releaseNumber)) {
        // get product id from exe
        GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct(installLocation.getParentFile());
        if (ip != null) {
            // Whether this bean exists decides the equal-build case below: with it, an equal build
            // is still reported as hotfixable; without it, it is reported as already hotfixed.
            WizardBean applyHotfixBean = getWizardTree().findWizardBean("applyhotfixtoself");

            // if it is the required version, type and platform
            if (ip.getProductVersion().getShortVersionString().equals(
                productVersionMajorCode) &&
                ip.getProductVersion().getProductType().equals(productType) &&
                ip.getProductVersion().getPlatform().equals(productPlatform)) {
              // if it is right country or GEN
              if (productCountry.equals("GEN") ||
                  ip.getProductVersion().getLanguage().equals(productCountry)) {
                // if not lower then minimum required
                if (ip.getProductVersion().getBuildNumber() >=
                    Integer.parseInt(minimumBuildNumber)) {
                  // Example with minimum "100" and build "120": installed build 90 records nothing
                  // and the scan goes on; 110 is hotfixable; 120 is hotfixed or hotfixable
                  // depending on the bean above; 130 is newer. The three branches cover every
                  // build at or above the minimum, so a status is set whenever a location is
                  // recorded.
                  if (ip.getProductVersion().getBuildNumber() <
                      Integer.parseInt(buildNumber)) {
                    System.out.println(
                        "Hotfixable BIM Server found.");
                    foundStatus = FOUNDSTATUS_HOTFIXABLEFOUND;
                  }
                  else if (ip.getProductVersion().getBuildNumber() ==
                           Integer.parseInt(buildNumber)) {
                    if(applyHotfixBean == null){ //BIM Server with this HF
                      System.out.println("Hotfixed BIM Server found.");
                      foundStatus = FOUNDSTATUS_HOTFIXEDFOUND;
                    }else{
                      System.out.println("Hotfixable BIM Server found.");
                      foundStatus = FOUNDSTATUS_HOTFIXABLEFOUND;
                    }
                  }
                  else if (ip.getProductVersion().getBuildNumber() >
                           Integer.parseInt(buildNumber)) {
                    System.out.println("Found newer BIM Server than this Hotfix.");
                    foundStatus = FOUNDSTATUS_NEWERTHANHOTFIXFOUND;
                  }
                  // The location recorded below is the vpd location itself. Setting it makes the
                  // caller stop scanning.
                  foundCountry = ip.getProductVersion().getLanguage();

                  // path of product installation
                  foundInstallLocation = location;

                  ////////////// Country Filter Check
                  WizardBean countryFilterWizardBean = null;
                  // The filter string from the country filter bean is tested with indexOf, a
                  // substring test. Example: filter "GER,AUT" rejects "USA". A missing bean or an
                  // empty filter accepts every country. A rejected country keeps the recorded
                  // location, so the search still stops and execute shows the unsupported-country
                  // message.
                  countryFilterWizardBean = this.getWizardTree().findWizardBean("countryfilterwizardaction");
                  String countryFilter = "";
                  if (countryFilterWizardBean != null) {
                    CountryFilterWizardAction countryFilterBean = (CountryFilterWizardAction)countryFilterWizardBean;
                    countryFilter = countryFilterBean.getCountryFilter();
                  }

                  if(!countryFilter.equals("")){
                    if(countryFilter.indexOf(foundCountry) == -1){
                      System.out.println("Not supported BIM Server Country found.");
                      foundStatus = FOUNDSTATUS_NOTSUPPORTEDCOUNTRY;
                    }
                  }

                  //////////////
                }
              } // if country
            } // if productversion
        } // if product

      } // if exist

    } // if isMatchingUid
  }

  /**
   * Check mask and find if it was found then set foundInstallLocation
   * @param mask Conditional mask for UID scanning
   * @param uid UID of the scanned installation
   * @param location Location of the installation
   * @param releaseNumber The release number of it
   */
  private void CheckMaskOfModuleBIMServer(String mask, String uid, String location, String releaseNumber){
    // check uid masking
    if (isMatchingUID(mask, uid)) {

      // check existing TeamworkServer
      // MacOSX & Windows
      File installLocation = new File(location + File.separator +
                                      "Server Modules" + File.separator +
                                      productVersionMajorCode + productVersionMinorCode + File.separator +
                                      "TeamworkServer");
      // Module layout: location/Server Modules/<major><minor>/TeamworkServer, followed by the
      // platform's configurator. For example, "/opt/x" with "2" and "1" gives "/opt/x/Server
      // Modules/21/TeamworkServer".
      if(OS.isMacOSX()){
        installLocation = new File(installLocation, "BIM Server Configurator.app");
      }else{
        installLocation = new File(installLocation, "BIM Server Configurator.exe");
      }
      // The existence and release checks here work the same way as in CheckMaskOfOtherUser.
      if (installLocation.exists() && productReleaseNumber.equals(releaseNumber)) {
        // get product id from exe
        GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct(installLocation.getParentFile());
        if (ip != null) {

            WizardBean applyHotfixBean = getWizardTree().findWizardBean("applyhotfixtoself");

            // if it is the required version, type and platform
            if (ip.getProductVersion().getShortVersionString().equals(
                productVersionMajorCode) &&
                ip.getProductVersion().getProductType().equals(productType) &&
                ip.getProductVersion().getPlatform().equals(productPlatform)) {
              // if it is right country or GEN
              if (productCountry.equals("GEN") ||
                  ip.getProductVersion().getLanguage().equals(productCountry)) {
                // if not lower then minimum required
                if (ip.getProductVersion().getBuildNumber() >=
                    Integer.parseInt(minimumBuildNumber)) {
                  // This is the same build classification as in CheckMaskOfOtherUser, using the
                  // same minimum and build numbers and the same role for the applyhotfixtoself
                  // bean.
                  if (ip.getProductVersion().getBuildNumber() <
                      Integer.parseInt(buildNumber)) {
                    System.out.println(
                        "Hotfixable BIM Server found.");
                    foundStatus = FOUNDSTATUS_HOTFIXABLEFOUND;
                  }
                  else if (ip.getProductVersion().getBuildNumber() ==
                           Integer.parseInt(buildNumber)) {
                    if(applyHotfixBean == null){ //BIM Server with this HF
                      System.out.println("Hotfixed BIM Server found.");
                      foundStatus = FOUNDSTATUS_HOTFIXEDFOUND;
                    }else{
                      System.out.println("Hotfixable BIM Server found.");
                      foundStatus = FOUNDSTATUS_HOTFIXABLEFOUND;
                    }
                  }
                  else if (ip.getProductVersion().getBuildNumber() >
                           Integer.parseInt(buildNumber)) {
                    System.out.println("Found newer BIM Server than this Hotfix.");
                    foundStatus = FOUNDSTATUS_NEWERTHANHOTFIXFOUND;
                  }
                  // The recorded location set next is the module version folder, one level above
                  // TeamworkServer, not the raw vpd location. execute and the log paths in
                  // searchInstalledBIMServer build on that folder.
                  foundCountry = ip.getProductVersion().getLanguage();

                  // path of product installation
                  foundInstallLocation = location + File.separator + "Server Modules" +
                                        File.separator +
                                        productVersionMajorCode +
                                        productVersionMinorCode;

                  ////////////// Country Filter Check
                  String countryFilter = "";
                  // This is the same substring-based country filter as in CheckMaskOfOtherUser,
                  // applied after the location is recorded.
                  WizardBean countryFilterWizardBean = null;
                  countryFilterWizardBean = this.getWizardTree().findWizardBean("countryfilterwizardaction");
                  if (countryFilterWizardBean != null) {
                    CountryFilterWizardAction countryFilterBean = (CountryFilterWizardAction)countryFilterWizardBean;
                    countryFilter = countryFilterBean.getCountryFilter();
                  }

                  if(!countryFilter.equals("")){
                    if(countryFilter.indexOf(foundCountry) == -1){
                      System.out.println("Not supported BIM Server Country found.");
                      foundStatus = FOUNDSTATUS_NOTSUPPORTEDCOUNTRY;
                    }
                  }

                  //////////////
                }
              } // if country
            } // if productversion
        } // if product

      } // if exist

    } // if isMatchingUid
  }

  /**
   * Check mask and find if it was found then set foundInstallLocation
   * @param mask Conditional mask for UID scanning
   * @param uidinst UID of the scanned installation
   * @param registryService Registry service to read the software objects from
   */
  private void CheckMask(String mask, String uidinst,
                         RegistryService registryService) {

    // check uid masking
    if (isMatchingUID(mask, uidinst)) {

      // Each software object under the matching UID is checked in turn. A ServiceException from
      // getSoftwareObjects is swallowed and leaves nothing recorded for this UID.
      SoftwareObject sos[] = null;
      try {
        // get Softwareobject of actual uid
        sos = registryService.getSoftwareObjects(uidinst);
        // The location is taken from each software object, and the loop stops once one object
        // passes the minimum build check.
        for (int j = 0; j < sos.length; ++j) {

          // check existing TeamworkServer
          // MacOSX & Windows
          File installLocation = new File(sos[j].getInstallLocation() + File.separator + "TeamworkServer");
          if(OS.isMacOSX()){
            installLocation = new File(installLocation, "BIM Server Configurator.app");
          }else{
            installLocation = new File(installLocation, "BIM Server Configurator.exe");
          }
          // Here the release number is taken from the update part of the software object's key
          // version, not from a vpd.properties field.
          if (installLocation.exists() &&
                  productReleaseNumber.equals(sos[j].getKey().getVersion().getUpdate())) {
            // get product id from exe
            GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct(installLocation.getParentFile());
            if (ip != null) {

                WizardBean applyHotfixBean = getWizardTree().findWizardBean("applyhotfixtoself");

                // if it is the required version, type and platform
                if (ip.getProductVersion().getShortVersionString().equals(
                    productVersionMajorCode) &&
                    ip.getProductVersion().getProductType().equals(productType) &&
                    ip.getProductVersion().getPlatform().equals(productPlatform)) {
                  // if it is right country or GEN
                  if (productCountry.equals("GEN") ||
                      ip.getProductVersion().getLanguage().equals(productCountry)) {
                    // if not lower then minimum required
                    if (ip.getProductVersion().getBuildNumber() >=
                        Integer.parseInt(minimumBuildNumber)) {
                      // This is the same build classification as in the other check methods. An
                      // object below the minimum build records nothing, and the loop goes on to
                      // the next software object.
                      if (ip.getProductVersion().getBuildNumber() <
                          Integer.parseInt(buildNumber)) {
                        System.out.println(
                            "Hotfixable BIM Server found.");
                        foundStatus = FOUNDSTATUS_HOTFIXABLEFOUND;
                      }
                      else if (ip.getProductVersion().getBuildNumber() ==
                               Integer.parseInt(buildNumber)) {
                        if(applyHotfixBean == null){ //BIM Server with this HF
                          System.out.println("Hotfixed BIM Server found.");
                          foundStatus = FOUNDSTATUS_HOTFIXEDFOUND;
                        }else{
                          System.out.println("Hotfixable BIM Server found.");
                          foundStatus = FOUNDSTATUS_HOTFIXABLEFOUND;
                        }
                      }
                      else if (ip.getProductVersion().getBuildNumber() >
                               Integer.parseInt(buildNumber)) {
                        System.out.println("Found newer BIM Server than this Hotfix.");
                        foundStatus = FOUNDSTATUS_NEWERTHANHOTFIXFOUND;
                      }
                      // The location recorded next is the software object's install location,
                      // which also ends the registry pass in searchInstalledBIMServer.
                      foundCountry = ip.getProductVersion().getLanguage();

                      // path of product installation
                      foundInstallLocation = sos[j].getInstallLocation();

                      ////////////// Country Filter Check
                      String countryFilter = "";
                      WizardBean countryFilterWizardBean = null;
                      countryFilterWizardBean = this.getWizardTree().findWizardBean("countryfilterwizardaction");
                      if (countryFilterWizardBean != null) {
                        CountryFilterWizardAction countryFilterBean = (CountryFilterWizardAction)countryFilterWizardBean;
                        countryFilter = countryFilterBean.getCountryFilter();
                      }

                      if(!countryFilter.equals("")){
                        if(countryFilter.indexOf(foundCountry) == -1){
                          System.out.println("Not supported BIM Server Country found.");
                          foundStatus = FOUNDSTATUS_NOTSUPPORTEDCOUNTRY;
                        }
                      }

                      //////////////

                      // we dont need the other Softwareobjects
                      return;
                    }
                  } // if country
                } // if productversion

            } // if product exists

          } // if TeamworkServer exists
        } // end for : more software objects in one uidinst

      } catch (com.installshield.wizard.service.ServiceException sex) {}

    } // end if uid matching
  } // end CheckMask

  // -------------- Functions ------------------------------

  // 'F' in the mask matches any character
  private static final boolean isMatchingUID(String sMask, String sUID) {
    // The mask is indexed by UID position, and a UID longer than the mask does not match. Only an
    // 'F' in the mask is a wildcard; every other mask character must equal the UID character at
    // the same position. A UID shorter than the mask matches if its prefix matches, and an empty
    // UID matches any mask. Example: mask "12FF" matches "1234" and "12ab" but not "13FF".
    if (sUID.length() > sMask.length())
      return false;
    for (int i = 0; i < sUID.length(); i++) {
      if (sUID.charAt(i) != sMask.charAt(i) && sMask.charAt(i) != 'F') {
        return false;
      }
    }
    return true;
  }

  // Method to build on Server ( or Stub ) side.
  public void build(WizardBuilderSupport support)  {
    // Build-time setup: the superclass build runs first. The file, win32 registry and win32
    // services are then declared as required, and the service manager classes are added. On macOS
    // the Mac file utils service is also registered for getFoundInstallLocationImplMac. An
    // IOException from putClasses is logged, and the Mac service registration is skipped.
    super.build(support);

    support.putRequiredService("fileService");
    support.putRequiredService("win32RegistryService");
    support.putRequiredService("win32Service");

    // put our service
    try  {
      GSServiceManager.putClasses(support);
      if(OS.isMacOSX()){
        try{
          GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.NAME, support);
        }catch (GSServiceException gssex) {
          logEvent(this, "err", gssex);
        }
      }
    } catch (java.io.IOException ioex) {
      logEvent(this, "err", ioex);
    }

  }

  public void setProductCode(String productCode) {
    this.productCode = productCode;
  }

  public String getProductCode() {
    return this.productCode;
  }

  public void setModuleProductCode(String moduleProductCode) {
    this.moduleProductCode = moduleProductCode;
  }

  public String getModuleProductCode() {
    return this.moduleProductCode;
  }



  public void setProductPlatformCode(String productPlatformCode) {
    this.productPlatformCode = productPlatformCode;
  }

  public String getProductPlatformCode() {
    return this.productPlatformCode;
  }

  public void setProductVersionMajorCode(String productVersionMajorCode) {
    this.productVersionMajorCode = productVersionMajorCode;
  }

  public String getProductVersionMajorCode() {
    return this.productVersionMajorCode;
  }

  public void setProductVersionMinorCode(String productVersionMinorCode) {
    this.productVersionMinorCode = productVersionMinorCode;
  }

  public String getProductVersionMinorCode() {
    return this.productVersionMinorCode;
  }

  public void setProductCountryCode(String productCountryCode) {
    this.productCountryCode = productCountryCode;
  }

  public String getProductCountryCode() {
    return this.productCountryCode;
  }

  public void setProductReleaseCode(String productReleaseCode) {
    this.productReleaseCode = productReleaseCode;
  }

  public String getProductReleaseCode() {
    return this.productReleaseCode;
  }

  public void setProductReleaseNumber(String productReleaseNumber) {
    this.productReleaseNumber = productReleaseNumber;
  }

  public String getProductReleaseNumber() {
    return this.productReleaseNumber;
  }

  public void setProductSubTypeCode(String productSubTypeCode) {
    this.productSubTypeCode = productSubTypeCode;
  }

  public String getProductSubTypeCode() {
    return this.productSubTypeCode;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public String getProductName() {
    return this.productName;
  }

  public void setProductCountry(String productCountry) {
    this.productCountry = productCountry;
  }

  public String getProductCountry() {
    return this.productCountry;
  }

  /**
   * setFoundCountry and setFoundStatus let other code overwrite results. A later execute
   * overwrites foundStatus only when a check records a location or nothing is found, and
   * overwrites foundCountry only on a recorded location.
   */
  public void setFoundCountry(String foundCountry) {
    this.foundCountry = foundCountry;
  }

  public String getFoundCountry() {
    return this.foundCountry;
  }

  public void setProductRelease(String productRelease) {
    this.productRelease = productRelease;
  }

  public String getProductRelease() {
    return this.productRelease;
  }

  public void setProductType(String productType) {
    this.productType = productType;
  }

  public String getProductType() {
    return this.productType;
  }

  public void setProductPlatform(String productPlatform) {
    this.productPlatform = productPlatform;
  }

  public String getProductPlatform() {
    return this.productPlatform;
  }

  public void setMinimumBuildNumber(String minimumBuildNumber) {
    this.minimumBuildNumber = minimumBuildNumber;
  }

  public String getMinimumBuildNumber() {
    return this.minimumBuildNumber;
  }

  public void setBuildNumber(String buildNumber) {
    this.buildNumber = buildNumber;
  }

  public String getBuildNumber() {
    return this.buildNumber;
  }

  public void setFoundStatus(int foundStatus) {
    this.foundStatus = foundStatus;
  }

  public int getFoundStatus() {
    return this.foundStatus;
  }
}
