/*
 * Creates the shortcuts picked on the shortcut panel bean during installation. On Windows these
 * are all-users desktop links or Quick Launch links; on Mac OS X they are desktop items or Dock
 * icons. The action can also mark automatic update as disabled in ProductVersion.xml. execute
 * first loads the ids already recorded in Shortcut.dat in the uninstaller folder into
 * createdShortcuts, then walks the panel's shortcuts and adds each id it creates, and finally
 * writes the whole string back, so a later run recreates every recorded shortcut even if it is no
 * longer selected. build packages the services, classes, string bundles and, for Windows, the
 * RefreshDesktop.exe resource that execute needs when it runs.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.desktop.DesktopService;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.Platform;
import com.installshield.util.ProcessExecException;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;

public class CreateDesktopShortcutsWizardAction extends WizardAction
{
	
    /** Comment for <code>createdShortcuts</code>
     * contains all shortcuts which was created to desktop/quick launch bar
     * the format of the data is:
     * <id1><id2><id3>...
     */
    private String createdShortcuts = "";

    /** Comment for <code>shortcutdatBackup</code>
     * saved Shortcut.dat value; while it is not empty the shortcuts
     * are processed even if the shortcut panel is inactive
     */
    private String shortcutdatBackup = ""; 
    
	/**
	 * Name of the helper executable. build stores it as a resource under
	 * "<beanId>/RefreshDesktop.exe" and execute loads it from the same key, so both places must
	 * build the key from this constant.
	 */
	public static final String REFRESHDESKTOPNAME = "RefreshDesktop.exe";

	/**
	 * Runs the whole shortcut pass. Shortcut.dat is read before the platform branches and written
	 * after them, so whatever happens in between, the file ends up holding the ids in
	 * createdShortcuts. Service failures are swallowed and only skip the shortcuts that needed
	 * them.
	 */
	public void execute(WizardBeanEvent event)
	{
        GSLogAll gsLogAll = null;
        // The logging bean is optional; when it is absent, every log call below is skipped by its
        // null check.
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null)
        {
            gsLogAll = (GSLogAll)wizardBean;
        }
        if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + ")");
        
        
        // read from Shortcut.dat
        String Path = "";
        // Reset first so that a missing or unreadable Shortcut.dat leaves an empty list rather
        // than ids kept from an earlier call on this bean.
        createdShortcuts = "";
        try
        {
            StringBuffer buffer = new StringBuffer();
            Path = resolveString("$P(absoluteInstallLocation)");
            Path = Path + resolveString("/" + getUninstallerFolderName() + "/Shortcut.dat");
    		
    		// Reads the file one char at a time with the platform default charset. Any
    		// IOException, including a missing file on a first install, is ignored and the list
    		// stays empty.
    		FileInputStream fis = new FileInputStream(Path);
    		InputStreamReader isr = new InputStreamReader(fis);
    		Reader in = new BufferedReader(isr);
            
    		int ch;
    		while ((ch = in.read()) > -1) {
    		    buffer.append((char)ch);
    		}
    		in.close();
            
            createdShortcuts = buffer.toString();
        }
        catch (IOException ex)
        {
        }

        Platform platform = (Platform)Platform.currentPlatform;
        // Any platform name other than exactly "Mac OS X" is handled by the Windows branch.
        boolean currentPlatformWindows = (platform.getName().compareTo("Mac OS X") != 0);
		
		WizardBean mywizard = getWizardTree().findWizardBean("shortcutpanelgraphisoft");
        ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano)mywizard;
		// Nothing to do when the panel was not active, no ids were recorded and no backup value
		// was set. If any of the three holds, the loop still runs so recorded shortcuts are
		// recreated. The panel bean is cast and used without a null check, so a bean with this id
		// must exist in the wizard tree.
		if (!shortcutPanelBellano.isActive() && (createdShortcuts.length() == 0) && (shortcutdatBackup.length() == 0)) return;
		
		String originalInstallationLocation = "";
		// Optional bean. Without it originalInstallationLocation stays "", which on Mac skips
		// unregistering the Dock icon of the old location.
		mywizard = getWizardTree().findWizardBean("originalinstallationlocationwizardaction");
		if (mywizard != null) {
			OriginalInstallationLocationWizardAction originalInstallationLocationWizardAction = (OriginalInstallationLocationWizardAction)mywizard;
			originalInstallationLocation = originalInstallationLocationWizardAction.getOriginalInstallationLocation();
		}
		
		ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts();

        // The mode passed to the registry reads below is 2 when the wow64mode64keywizardaction
        // bean exists and 1 otherwise.
        int wow64Mode = 1;
        if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null) {
            wow64Mode = 2;
        }

        if (currentPlatformWindows) {
            try {
                // If this lookup throws GSServiceException, the catch at the end of the Windows
                // branch skips all Windows shortcut work, but Shortcut.dat is still written
                // afterwards.
                GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
                
        		// Both folders are used later: the desktop folder to find the link the desktop
        		// service wrote, and the AppData folder to build the Quick Launch path.
        		String AllUserDesktopFolder = gswrs.getRegistryValue(3, wow64Mode, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",  "Common Desktop", true /*expandValue*/);
        		String QuickLaunchFolder = gswrs.getRegistryValue(0, wow64Mode, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",  "AppData", true /*expandValue*/);
        
        		DesktopService dservice = (DesktopService)getService("desktopService");
        
        		String platformSign = "";
        		// The suffix is appended to the link name and to the comment, so the links of a
        		// 32-bit product on a 64-bit system get their own names. It also decides which
        		// existing desktop item is removed.
        		if (product32OnPlatform64(gswrs)) platformSign = " (x86)";
        		
        		
        		
        		
        		// creating
                for (int i = shortcuts.length-1; i >= 0 ; i--) {
                		// A type-3 entry that is visible and selected also lands in this branch
                		// and, being neither type 1 nor type 2, does nothing here.
                		if ((shortcuts[i].isVisible() && shortcuts[i].isSelected()) || (isAlreadyCreated(shortcuts[i].getId()))) {
        						// Type 1 is an all-users desktop link.
        						if (shortcuts[i].getPropertyType() == 1)
        						{
        								String commandOriginal = shortcuts[i].getCommand();
        								// The prefix "$P(absoluteInstallLocation)" is 27
        								// characters long. When the command starts with it, the
        								// prefix is swapped for the owning component's own install
        								// location, if the product tree gives a non-empty one.
        								if (commandOriginal.startsWith("$P(absoluteInstallLocation)")) {
                        			
            							try {
                    							String componentID = shortcuts[i].getId();
                    							// Derives the component bean id from the shortcut
                    							// id. For an id like "shortcuticondesktopViewer_1",
                    							// the replace gives "componentViewer_1" and cutting
                    							// at the last underscore gives "componentViewer".
                    							// The id must contain an underscore: otherwise
                    							// lastIndexOf returns -1 and substring(0, -1) throws
                    							// an exception this catch does not handle.
                    							componentID = componentID.replaceAll("shortcuticondesktop", "component");
                    							int pos = componentID.lastIndexOf("_");
                    							componentID = componentID.substring(0, pos);
                    							ProductService ps = (ProductService)getService("productService");
                					
                    							String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");
                    							if (componentInstallLocation.length() > 0) {
                        							// Example: installLocation "C:/Apps/Viewer" and
                        							// command "$P(absoluteInstallLocation)/bin/v.exe"
                        							// give "C:/Apps/Viewer" + "/bin/v.exe". setCommand
                        							// changes the shortcut object itself, so later
                        							// readers of it see the modified command.
                        							String commandModified = componentInstallLocation+commandOriginal.substring(27);
                        							shortcuts[i].setCommand(commandModified);
                    							}
            									} catch (ServiceException e) {}
        								}
        				
        								// Variables are resolved first and then every slash
        								// becomes a backslash, so the path is in Windows form
        								// before the working directory is cut from it.
        								String command = resolveString(shortcuts[i].getCommand());
                                        command = command.replace('/', '\\');
                                        // This localized text plus the bitness suffix is also the
                                        // name the desktop service gives the link file, which is
                                        // why the file is looked up by it below.
                                        String comment = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")") + platformSign;
        				
                                        String workingDirectory = command;
                                        // The working directory is the command minus its last path
                                        // element: "C:\Apps\Viewer\bin\v.exe" gives
                                        // "C:\Apps\Viewer\bin". The command must contain a
                                        // backslash, otherwise substring(0, -1) throws.
                                        int pos = workingDirectory.lastIndexOf('\\');
                                        workingDirectory = workingDirectory.substring(0, pos);    				
        					
                                        // remove the existing desktop item
                                        try {
                                            // A failed removal, for example when no such item
                                            // exists, is ignored so creation still goes ahead.
                                            dservice.removeDesktopItem("$AllUsersDesktop$", "", shortcuts[i].getDisplayName() + platformSign);
                                        } catch (ServiceException e) {}
                                        try {
            								dservice.createDesktopItem("$AllUsersDesktop$", "", comment, command, shortcuts[i].getParameters(), "", workingDirectory, null);
            								
            								// The service names the link after the comment, and
            								// the link is then renamed to the display name plus
            								// suffix. The target is deleted first because
            								// File.renameTo does not replace an existing file on
            								// Windows. Neither result is checked, and the id is
            								// recorded whenever createDesktopItem returns.
            								File file = new File(AllUserDesktopFolder+"\\"+comment+".lnk");
            								File renamefile = new File(AllUserDesktopFolder+"\\"+shortcuts[i].getDisplayName()+platformSign+".lnk");
                                            renamefile.delete();
                                            file.renameTo(renamefile);
                                            
                                            addToCreatedShortcuts(shortcuts[i].getId());
                                            
            								if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): desktop: comment: " + comment+ " command: "+ command+" file: "+file.getAbsolutePath()+" renamefile: "+renamefile.getAbsolutePath());
                                        } catch (ServiceException e) {}
        						} else if (shortcuts[i].getPropertyType() == 2)
        						{
        								// Type 2 is a Quick Launch link; the command is prepared
        								// by the same steps as for type 1.
        								String commandOriginal = shortcuts[i].getCommand();
        								if (commandOriginal.startsWith("$P(absoluteInstallLocation)")) {
                        			
            							try {
                    							String componentID = shortcuts[i].getId();
                    							componentID = componentID.replaceAll("shortcuticondesktop", "component");
                    							int pos = componentID.lastIndexOf("_");
                    							componentID = componentID.substring(0, pos);
                    							ProductService ps = (ProductService)getService("productService");
                					
                    							String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");
                    							if (componentInstallLocation.length() > 0) {
                        							String commandModified = componentInstallLocation+commandOriginal.substring(27);
                        							shortcuts[i].setCommand(commandModified);
                    							}
            									} catch (ServiceException e) {}
        								}
        				
                                        String command = resolveString(shortcuts[i].getCommand());
                                        command = command.replace('/', '\\');
                                        String comment = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")") + platformSign;
                    
                                        String workingDirectory = command;
                                        int pos = workingDirectory.lastIndexOf('\\');
                                        workingDirectory = workingDirectory.substring(0, pos);    				
        					
            								// The link is first written to the all-users desktop
            								// and then moved into the per-user Quick Launch folder
            								// under AppData. Unlike type 1, no existing desktop
            								// item is removed first.
            								try {
            									dservice.createDesktopItem("$AllUsersDesktop$", "", comment, command, shortcuts[i].getParameters(), "", workingDirectory, null);
            									
            									File file = new File(AllUserDesktopFolder+"\\"+comment+".lnk");
            									File quicklaunchfile = new File(QuickLaunchFolder+"\\Microsoft\\Internet Explorer\\Quick Launch\\"+shortcuts[i].getDisplayName()+platformSign+".lnk");
                                                quicklaunchfile.delete();
            									file.renameTo(quicklaunchfile);
            									
            									if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): quicklaunch: comment: " + comment+ " command: "+ command+" file: "+file.getAbsolutePath()+" quicklaunchfile: "+quicklaunchfile.getAbsolutePath());
                                                addToCreatedShortcuts(shortcuts[i].getId());
            								} catch (ServiceException e) {}
        							
        						}       		
        					
                		} else if ((!shortcuts[i].isVisible()) && shortcuts[i].isSelected() && (!shortcuts[i].getCondition().equals("CUSTOM"))) {
        						boolean ToCreate = false;
        						// Scans the whole array, so the condition shortcut may come before
        						// or after this one; several matches just set the flag again.
        						for (int j = 0; j < shortcuts.length; j++) {
        								if (shortcuts[j].getId().equals(shortcuts[i].getCondition())) {
        									if (shortcuts[j].isSelected()) ToCreate = true;
        								}
        						}
        						
        						if (ToCreate) {
        							if (shortcuts[i].getPropertyType() == 1) {
        								String commandOriginal = shortcuts[i].getCommand();
        								if (commandOriginal.startsWith("$P(absoluteInstallLocation)")) {
                        			
            							try {
                    							String componentID = shortcuts[i].getId();
                    							componentID = componentID.replaceAll("shortcuticondesktop", "component");
                    							int pos = componentID.lastIndexOf("_");
                    							componentID = componentID.substring(0, pos);
                    							ProductService ps = (ProductService)getService("productService");
                					
                    							String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");
                    							if (componentInstallLocation.length() > 0) {
                        							String commandModified = componentInstallLocation+commandOriginal.substring(27);
                        							shortcuts[i].setCommand(commandModified);
                    							}
            									} catch (ServiceException e) {}
        								}
        				
        								String command = resolveString(shortcuts[i].getCommand());
                                        command = command.replace('/', '\\');
                                        String comment = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")") + platformSign;
        				
                                        String workingDirectory = command;
                                        int pos = workingDirectory.lastIndexOf('\\');
                                        workingDirectory = workingDirectory.substring(0, pos);    				
        					
                                        // remove the existing desktop item
                                        try {
                                            dservice.removeDesktopItem("$AllUsersDesktop$", "", shortcuts[i].getDisplayName() + platformSign);
                                        } catch (ServiceException e) {}
                                        try {
            								dservice.createDesktopItem("$AllUsersDesktop$", "", comment, command, shortcuts[i].getParameters(), "", workingDirectory, null);
            								
            								File file = new File(AllUserDesktopFolder+"\\"+comment+".lnk");
            								File renamefile = new File(AllUserDesktopFolder+"\\"+shortcuts[i].getDisplayName()+platformSign+".lnk");
                                            renamefile.delete();
                                            file.renameTo(renamefile);
                                            
                                            addToCreatedShortcuts(shortcuts[i].getId());
                                            
            								if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): desktop: comment: " + comment+ " command: "+ command+" file: "+file.getAbsolutePath()+" renamefile: "+renamefile.getAbsolutePath());
                                        } catch (ServiceException e) {}
        							}
        						}
                		} else if (((shortcuts[i].isVisible() && (!shortcuts[i].isSelected())) || disabledAutomaticUpdate()) && (shortcuts[i].getPropertyType() == 3)) {
                            DisableAutomaticUpdate();
                            if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): automatic update");
                		}
        			
                	// copy "RefreshDesktop.exe" to a new folder of its own in the tmp directory, which no
                	// other user can write into where the file system has POSIX permissions, and run it
					String refreshDesktopPath = "";
					// This block sits inside the loop, so the helper is copied and run once per
					// shortcut, each time into a fresh temp directory.
					String path = System.getProperty("java.io.tmpdir");
					try
					{
						// createTempDirectory adds a generated part to the "RefreshDesktop"
						// prefix, so each copy gets a new directory under java.io.tmpdir.
						path = Files.createTempDirectory(new File(path).toPath(), "RefreshDesktop").toString();
	                    URL source = getResource(getBeanId() + "/" + REFRESHDESKTOPNAME);
						File dest = new File(path, REFRESHDESKTOPNAME);
						InputStream in = source.openStream();
						FileOutputStream out = new FileOutputStream(dest);
	
						byte[] buffer = new byte[1024];
						int read;
						// Copies in 1024-byte chunks until read returns a count that is not
						// positive.
						while ((read = in.read(buffer)) > 0) {
							out.write(buffer, 0, read);
						}
	
						in.close();
						out.close();
						refreshDesktopPath = dest.getAbsolutePath();
					} catch (IOException ex)
					{
						// A failed copy skips the refresh run; Shortcut.dat is still written.
						refreshDesktopPath = "";
					}
					if (!refreshDesktopPath.equals("")) {
						try
						{
							ProcessExecBellano processExecBellano = new ProcessExecBellano(refreshDesktopPath);
							// Waiting means the loop goes on only after the helper exits. A
							// ProcessExecException only prints its message and the pass continues.
							processExecBellano.setWaitForCompletion(true);
							processExecBellano.executeProcess();
							
						} catch (ProcessExecException exception)
						{
    		                System.out.println (exception.getLocalizedMessage());
						}
					}
        			}
        	        
    			} catch (ServiceException gssex) {
    			} catch (GSServiceException gssex) {
    			}
        } else {
    				// The Mac branch uses the same last-to-first walk and the same branch order as
    				// Windows. Here type 1 becomes a desktop item through the Mac file utilities
    				// service, and type 2 enables a Dock icon bean.
    				for (int i = shortcuts.length-1; i >= 0 ; i--) {
    						if ((shortcuts[i].isVisible() && shortcuts[i].isSelected()) || (isAlreadyCreated(shortcuts[i].getId()))) {
    								if (shortcuts[i].getPropertyType() == 1) {

    										String commandOriginal = shortcuts[i].getCommand();
    										if (commandOriginal.startsWith("$P(absoluteInstallLocation)")) {
    												try {
    														String componentID = shortcuts[i].getId();
    														componentID = componentID.replaceAll("shortcuticondesktop", "component");
    														int pos = componentID.lastIndexOf("_");
    														componentID = componentID.substring(0, pos);
    														ProductService ps = (ProductService)getService("productService");
    														
                                							String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");
                                							if (componentInstallLocation.length() > 0) {
                                								String commandModified = componentInstallLocation+commandOriginal.substring(27);
                                								shortcuts[i].setCommand(commandModified);
                                							}
    												} catch (ServiceException e) {}
    										}
    				
    										String command = resolveString(shortcuts[i].getCommand());
    				
    										GSMacFileUtilsService mfService = null;
    										try {
                                                // Looked up once per shortcut. If the service cannot
                                                // be obtained, the shortcut is skipped and its id is
                                                // not recorded.
                                                mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
    										} catch (GSServiceException gssex) {
    										}
    										
    										if (mfService != null) {
    												try {
    														// The old item is removed first, ignoring any
    														// failure, and then recreated. The id is recorded
    														// only when createDesktopItem does not throw.
    														mfService.removeDesktopItem(shortcuts[i].getDisplayName());
    												} catch (IOException ioex) {
    												} catch (Throwable th) {
    												}
        											// and create it again
    												try {
    														mfService.createDesktopItem(shortcuts[i].getDisplayName(), command);
    		                							        if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): desktop: command: " + command+ " displayname: "+ shortcuts[i].getDisplayName());
       													        addToCreatedShortcuts(shortcuts[i].getId());
    												} catch (IOException ioex) {
                                                        logEvent(this, "err", ioex);
    												} catch (Throwable th) {
    												}
    										}
    				
    								} else if (shortcuts[i].getPropertyType() == 2) {

    										// Builds the Dock bean id by dropping the first 19
    										// characters, the length of "shortcuticondesktop", and
    										// prefixing "gsdockiconinstallation". For example,
    										// "shortcuticondesktop_app" gives
    										// "gsdockiconinstallation_app". The id must have at
    										// least 19 characters.
    										String gsDockIconInstallationId = shortcuts[i].getId();
    										gsDockIconInstallationId = gsDockIconInstallationId.substring(19);
    										gsDockIconInstallationId = "gsdockiconinstallation" + gsDockIconInstallationId;
    				
    										mywizard = getWizardTree().findWizardBean(gsDockIconInstallationId);
    										
    										if (mywizard != null) {
    											GSDockIconInstallation gsDockIconInstallation;
    											gsDockIconInstallation = (GSDockIconInstallation)mywizard;
    											// Only activates the bean, which handles the Dock
    											// icon itself; this action adds no icon here.
    											gsDockIconInstallation.setActive(true);
    											// When an original install location is known, the
    											// Dock icon that points into that old location is
    											// unregistered and the Dock is restarted.
    											if (originalInstallationLocation.length() > 0) {
        											
    												GSMacFileUtilsService mfService = null;
    												try {
                                                        mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
    												} catch (GSServiceException gssex) {
    												}
    												
    												if (mfService != null) {
    			        								    try {
        			                        				    mfService.unregisterFileAsDockIcon(originalInstallationLocation + "/" + gsDockIconInstallation.getTarget());
    												            restartDock();
    												            
    			                                                if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): predelete dock: " + originalInstallationLocation + "/" + gsDockIconInstallation.getTarget());
    		            				                    } catch (IOException ioex) {
                                                                logEvent(this, "err", ioex);
    		            				                    } catch (Throwable th) {
    		            				                    }
    												}
    											}
    														
    										}
                                            // Recorded even when no matching Dock bean exists, so
                                            // the id stays in Shortcut.dat for the next run.
                                            addToCreatedShortcuts(shortcuts[i].getId());
    								}
    						} else if ((!shortcuts[i].isVisible()) && shortcuts[i].isSelected() && (!shortcuts[i].getCondition().equals("CUSTOM"))) {
    	    						boolean ToCreate = false;
    	    						for (int j = 0; j < shortcuts.length; j++) {
    	    								if (shortcuts[j].getId().equals(shortcuts[i].getCondition())) {
    	    									if (shortcuts[j].isSelected()) ToCreate = true;
    	    								}
    	    						}
    	    						
    	    						if (ToCreate) {
    	    							if (shortcuts[i].getPropertyType() == 1) {
    	    								String commandOriginal = shortcuts[i].getCommand();
    	    								if (commandOriginal.startsWith("$P(absoluteInstallLocation)")) {
    	    										try {
    	    												String componentID = shortcuts[i].getId();
    	    												componentID = componentID.replaceAll("shortcuticondesktop", "component");
    	    												int pos = componentID.lastIndexOf("_");
    	    												componentID = componentID.substring(0, pos);
    	    												ProductService ps = (ProductService)getService("productService");
    	    												
                                							String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");
                                							if (componentInstallLocation.length() > 0) {
                                								String commandModified = componentInstallLocation+commandOriginal.substring(27);
                                								shortcuts[i].setCommand(commandModified);
                                							}
    	    										} catch (ServiceException e) {}
    	    								}
    	    				
    	    								String command = resolveString(shortcuts[i].getCommand());
    	    				
    	    								GSMacFileUtilsService mfService = null;
    	    								try {
                                                mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
    	    								} catch (GSServiceException gssex) {
    	    								}
    	    								
    	    								if (mfService != null) {
    	    									// remove it
    	    										try {
        	    										mfService.removeDesktopItem(shortcuts[i].getDisplayName());
    	    										} catch (IOException ioex) {
    	    										} catch (Throwable th) {
    	    										}
        	    										try {
    	    												// Waits two seconds between removing and recreating
    	    												// the item; an interrupt just ends the wait early.
    	    												Thread.sleep(2000);
        	    									} catch (InterruptedException ie) {
        	    									}
    	    										// and create it again
            										try {
                										mfService.createDesktopItem(shortcuts[i].getDisplayName(), command);
            											if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): desktop: command: " + command+ " displayname: "+ shortcuts[i].getDisplayName());
            											addToCreatedShortcuts(shortcuts[i].getId());
            										} catch (IOException ioex) {
                                                        logEvent(this, "err", ioex);
            										} catch (Throwable th) {
            										}
    	    								}
    	    							}
    	    						}
    						} else if (((shortcuts[i].isVisible() && (!shortcuts[i].isSelected())) || disabledAutomaticUpdate()) && (shortcuts[i].getPropertyType() == 3)) {
    							// Same automatic-update handling as in the Windows branch.
    							DisableAutomaticUpdate();
                			if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): automatic update");
    		            }
    				}
			}
       // write to Shortcut.dat
		try
        {
            // Overwrites Shortcut.dat with the full list, including the ids loaded at the start,
            // so no recorded id is dropped by this action.
            Path = resolveString("$P(absoluteInstallLocation)");
		    Path = Path + resolveString("/" + getUninstallerFolderName() + "/Shortcut.dat");
		    
		    File dest = new File(Path);
		    FileOutputStream out = new FileOutputStream(dest);
		    int length = createdShortcuts.length();
		    out.write(createdShortcuts.getBytes(), 0, length);
		    out.close();
        }
        catch (IOException ex)
        {
            logEvent(this, "err", ex);
        }

	}
	
	/**
	 * Decides whether links get the " (x86)" suffix. With neither 32/64 bean present, the answer
	 * is true whenever the Wow6432Node CurrentVersion value is non-empty. With for3264wizardaction
	 * present, ProductVersion.xml must also give platform "WIN32". With only
	 * wow64mode64keywizardaction present, the result is always false.
	 */
	private boolean product32OnPlatform64 (GSWinRegistryUtilsService gswrs)
	{
	    // without the 64-bit mode and the 32/64 beans: the product is 32-bit on a 64-bit system if the Wow6432Node key exists
	    // with the 32/64 bean: check the platform value in the ProductVersion.xml as well
	    if (getWizardTree().findWizardBean("wow64mode64keywizardaction") == null && getWizardTree().findWizardBean("for3264wizardaction") == null) {
    	    String value = gswrs.getRegistryValue(3, 2, "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", true /*expandValue*/);
    		if (value != null && value.length() > 0) {
    		    return true;
    		}
	    }
	    if (getWizardTree().findWizardBean("for3264wizardaction") != null) {
            String productVersionXmlPath = resolveString("$P(absoluteInstallLocation)") + "/ProductVersion.xml";
            String platform = getProductVersionXmlValue(productVersionXmlPath, "platform");
            if (platform.equals("WIN32")) {
        	    String value = gswrs.getRegistryValue(3, 2, "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", true /*expandValue*/);
        		if (value != null && value.length() > 0) {
        		    return true;
        		}
            }
	    }
		return false;
	}
	
	/**
	 * Finds the first "<name>" in the file and returns the text up to the next "</name>". A
	 * missing open tag, a missing close tag or an unreadable file all give "".
	 */
	private String getProductVersionXmlValue(String path, String valueName)
	{
	    String xmlBody = getXmlBody(path);
	    String value = "";
	    
        int pos = xmlBody.indexOf("<" + valueName + ">");
        if (pos != -1) {
            // The "<" and ">" add 2 to the name length, so for "platform" the value starts 10
            // characters after pos: "<platform>WIN32</platform>" yields "WIN32".
            pos = pos + 2 + valueName.length();
            int pos2 = xmlBody.indexOf("</" + valueName + ">", pos);
            if (pos2 != -1) {
                 value = xmlBody.substring(pos, pos2);
                 return value;
            } 
        } 
	    
	    return "";
	}

	/**
	 * Reads the whole file at path into a string one char at a time with the default charset; any
	 * IOException gives "".
	 */
	private String getXmlBody(String path)
	{
		String temp = "";
		try
		{
			StringBuffer buffer = new StringBuffer();
            
            FileInputStream fis = new FileInputStream(path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
            
			int ch;
			while ((ch = in.read()) > -1) {
			      buffer.append((char)ch);
			}
			in.close();
            
			temp = buffer.toString();
		} catch (IOException ex)
		{
			temp = "";
		}
        
		return temp;
	}
	
	
	
	
	/**
	 * @return true if AutomaticUpdate.dat exists in the uninstaller folder
	 */
	private boolean disabledAutomaticUpdate() {
		// If getUninstallerFolderName returns "", the path becomes
		// "<install>//AutomaticUpdate.dat". Only the file's existence matters, not its content.
		String Path = resolveString("$P(absoluteInstallLocation)");
		Path = Path + resolveString("/" + getUninstallerFolderName() + "/AutomaticUpdate.dat");
		File automaticUpdateDatFile = new File(Path);
		return automaticUpdateDatFile.exists();
	}

	/**
	 * Writes a three-line AppleScript that tells the Dock to quit into a temp file, runs it with
	 * /usr/bin/osascript, waits for it and then deletes the file.
	 */
	protected void restartDock()
    {
        File f = null;

        // write the AppleScript to a temp file and run it with osascript

        PrintWriter writer = null;
        try
        {
            // If the script cannot be written, the error is logged and the method returns before
            // running anything.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(f = File.createTempFile("DockRestart", "as")), 8192));
            writer.println("tell application \"Dock\"");
            writer.println("quit");
            writer.println("end tell");
            writer.flush();
        }
        catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
            return;
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
        
        Process p = null;
        try
        {
            // If exec fails, the error is logged, there is nothing to wait for, and the temp file
            // is still deleted below.
            p = Runtime.getRuntime().exec(new String[] {"/usr/bin/osascript", f.getAbsolutePath()});
        }
        catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
        }
        if (p != null)
        {
            try
            {
                p.waitFor();
            }
            catch (InterruptedException iex)
            {
            }
        }
        if (f != null) f.delete();
	}

    /**
     * Searches with the angle brackets included, so an exact id is matched. With list
     * "<app_1><app_10>", checking "app_1" searches for "<app_1>", which "<app_10>" does not
     * contain.
     */
    private boolean isAlreadyCreated(String id)
    {
        return (createdShortcuts.indexOf("<"+id+">") == -1 ? false : true);  
    }
    
    /**
     * Appends only when absent, so each id appears at most once in the list.
     */
    private void addToCreatedShortcuts(String id) {
        String toAdd = "<"+id+">";
        if (createdShortcuts.indexOf(toAdd) == -1) createdShortcuts += toAdd;
    }

    /**
     * Takes the uninstaller archive's install location from the product tree. On ServiceException
     * it returns "", and the paths built from it then sit directly under the install location
     * after a doubled separator.
     */
    private String getUninstallerFolderName () {
        try
        {
            ProductService service = (ProductService) getService("productService");
            UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");
            return ua.getInstallLocation();
        }
        catch (ServiceException e)
        {
        }
        return "";
    }
    
    /**
     * Returns without doing anything when ProductVersion.xml is empty or unreadable, or already
     * contains the tag, so AutomaticUpdate.dat is not written in those cases either. Otherwise the
     * tag line is inserted, and AutomaticUpdate.dat is written even if no closing tag was found to
     * insert before.
     */
    private void DisableAutomaticUpdate() {
        String xmlBody = getXmlBody();
        if (xmlBody.length() == 0) return;

        // The inserted line ends in "\r" on Mac OS X and "\r\n" elsewhere.
        String enter = "\r\n";
		if (OS.isMacOSX()) {
	        enter = "\r";
		}
				
		if (xmlBody.indexOf("<AutomaticUpdateDisabledAtInstall>") != -1) return;

        String insert = "  <AutomaticUpdateDisabledAtInstall>yes</AutomaticUpdateDisabledAtInstall>"+enter;        
		
        
        int pos = xmlBody.indexOf("</productversion>");
        if (pos != -1) {
            // Inserts before the first closing tag: "...</productversion>" becomes "...
            // <AutomaticUpdateDisabledAtInstall>yes</AutomaticUpdateDisabledAtInstall>\r\n</productversion>"
            // on Windows.
            xmlBody = xmlBody.substring(0,pos) + insert + xmlBody.substring(pos);
            writeXml(xmlBody);
        }
		
        

        // write AutomaticUpdate.dat
        try
        {
            String Path = resolveString("$P(absoluteInstallLocation)");
            Path = Path + resolveString("/" + getUninstallerFolderName() + "/AutomaticUpdate.dat");
        
            File dest = new File(Path);
            FileOutputStream out = new FileOutputStream(dest);
            // The content is arbitrary, since disabledAutomaticUpdate checks only whether the file
            // exists; write errors are ignored.
            String automaticUpdate = "automaticUpdate";
            out.write(automaticUpdate.getBytes(), 0, automaticUpdate.length());
            out.close();
        }
        catch (IOException ex)
        {
        }
    }
	
	/**
	 * Same reading as getXmlBody(path), but always of ProductVersion.xml directly under the
	 * install location; an IOException gives "", which makes DisableAutomaticUpdate return early.
	 */
	private String getXmlBody()
	{
		String temp = "";
		try
		{
			StringBuffer buffer = new StringBuffer();
            String Path = resolveString("$P(absoluteInstallLocation)");
            Path = Path + "/ProductVersion.xml";
            
            FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
            
			int ch;
			while ((ch = in.read()) > -1) {
			      buffer.append((char)ch);
			}
			in.close();
            
			temp = buffer.toString();
		} catch (IOException ex)
		{
			temp = "";
		}
        
		return temp;
	}
	
	/**
	 * Replaces ProductVersion.xml with body encoded in the platform default charset; any
	 * IOException is ignored.
	 */
	private void writeXml(String body) {
        try
        {
            String Path = resolveString("$P(absoluteInstallLocation)");
            Path = Path + "/ProductVersion.xml";
            
            File dest = new File(Path);
            FileOutputStream out = new FileOutputStream(dest);
            byte[] bytes = body.getBytes();
            out.write(bytes, 0, bytes.length);
            out.close();
        }
        catch (IOException ex)
        {
        }
        
	}
	
    /**
     * Build-time hook that collects everything execute needs at install time: the product and
     * desktop services, the GR_Strings bundle used for shortcut comments, the service manager
     * classes, and the process runner used for RefreshDesktop.exe.
     */
    public void build(WizardBuilderSupport support)
    {
        support.putRequiredService("productService");
        support.putRequiredService("desktopService");
        
        try
        {
            support.putResourceBundles("GR_Strings");
            support.putResourceBundles("com.installshield.product.i18n.ProductResources");

            GSServiceManager.putClasses(support);
            support.putClass(OS.class.getName());
            
			// Which platform service is packaged depends on what OS.isMacOSX() returns while build
			// runs. A packaging failure is only logged, and at install time the matching lookup
			// then throws and that platform's branch is skipped.
			if (!OS.isMacOSX()) {
				// copy the necessary classes GSWinRegistryUtilsService.class to deployment.
                try
                {
                    GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
                }
                catch (GSServiceException gssex)
                {
                    logEvent(this, "err", gssex);
                }
            }
			if (OS.isMacOSX()) {
				// copy the necessary classes GSMacFileUtilsService.class to deployment.
                try
                {
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
                }
                catch (GSServiceException gssex)
                {
                    logEvent(this, "err", gssex);
                }
                
			}
            
		    support.putClass("com.installshield.product.actions.ExecAction");
		    // ProcessExecBellano and its nested classes are listed one by one so the process
		    // runner and its helpers are all available at install time.
		    support.putClass("com.bellano.ishield.ProcessExecBellano");
		    support.putClass("com.bellano.ishield.ProcessExecBellano$DefaultProcessOutputHandler");
		    support.putClass("com.bellano.ishield.ProcessExecBellano$ProcessOutputThread");
		    support.putClass("com.bellano.ishield.ProcessExecBellano$ProcessStatus");
            
			if (!OS.isMacOSX()) {
        		// RefreshDesktop.exe
    			String path = resolveString("$A(IS_HOME)/Programs/" + REFRESHDESKTOPNAME);
    			support.putResource(path, getBeanId() + "/" + REFRESHDESKTOPNAME);
            }
        }
        catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
        }
    }

    /**
     * The value is only used in execute's early-return test: while it is non-empty, the shortcut
     * pass runs even when the panel is inactive and Shortcut.dat is empty.
     */
    public void setShortcutdatBackup(String shortcutdatBackup)
    {
        this.shortcutdatBackup = shortcutdatBackup;
    }

    public String getShortcutdatBackup()
    {
        return shortcutdatBackup;
    }
    
}
