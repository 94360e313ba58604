/*
 * Launches the BIM Server configurator from the finish panel of a Swing wizard. initialize caches
 * the wizard UI and a navigation button, entering adds this object as that button's listener, and
 * actionPerformed reads the panel's check box on a push, starts the launch for the current
 * platform, then removes itself. On Windows the server location and module version come from the
 * registry, and a LauncherAR.exe packed by build is extracted to a new temp folder and run with
 * the configurator path. On macOS they come from a preferences plist, and the configurator runs
 * through the privileged-execution service.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.util.ProcessExecException;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JButton;

/**
 * Swing implementation of the finish panel; launches the BIM Server
 * configurator when the finish button is pushed and the user asked for it
 *
 */
public class BIMServerFinishUserInputPanelBellanoSwingImpl extends UserInputPanelBellanoSwingImpl
{
	/**
	 * Shared by build, which packs the launcher under the bean id, and runBIMServerImplWin, which
	 * extracts it from that same path.
	 */
	public static final String LAUNCHERARNAME = "LauncherAR.exe";
	private AWTWizardUI ui;
	/**
	 * Set in initialize, then used by entering and actionPerformed to add and remove the listener,
	 * so initialize must run before either of them.
	 */
	private JButton finishButton;

    public void initialize(WizardBeanEvent wizardbeanevent) 
    {
        super.initialize(wizardbeanevent);
        // The cast requires the wizard UI to be an AWTWizardUI; any other type throws
        // ClassCastException here.
        ui = (AWTWizardUI)wizardbeanevent.getUserInterface();
		// The button returned by the navigation controller's cancel() is kept as the button that
		// actionPerformed compares event sources against.
		finishButton = (JButton) ui.getNavigationController().cancel();
	}

	/**
	 * Changes the cursor only when the wizard runs a SwingWizardUI; other UIs are left as they
	 * are.
	 */
	private void startWaitCursor() {
		if (getWizard().getUI() instanceof SwingWizardUI) 
		{
			SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
			wizardUI.setWaitCursor();           
		}
	}

	/**
	 * Restores the default cursor under the same SwingWizardUI check as startWaitCursor.
	 */
	private void stopWaitCursor() 
	{
		if (getWizard().getUI() instanceof SwingWizardUI) 
		{
			SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
			wizardUI.setDefaultCursor();
		}
	}
    public void actionPerformed(ActionEvent e) 
	{
		System.out.println("finishbutton pushed");
		
		boolean toHandle = true;
		// The wait cursor covers the launch below, which on macOS blocks until the privileged
		// process ends.
		startWaitCursor();
			
		if (e.getSource() == finishButton)
		{
			// A launch needs all three: the event came from the cached button, the panel's
			// getFinishButton() is true, and the check box value is "run". Any other event only
			// toggles the cursor and removes the listener.
			if ( getBIMServerFinishUserInputPanelBellano().getFinishButton() )
			{
				if (getBIMServerFinishUserInputPanelBellano().toRunBIMServer())
				{
					// Every system other than macOS takes the Windows path.
					if (!OS.isMacOSX()) 
					{	
						runBIMServerImplWin();
					}
					else 
					{
						runBIMServerImplMac();
					}
				}
			}

		}
		
		stopWaitCursor();

		// toHandle is never cleared, so the listener is removed after each event, and entering
		// adds it back on the next visit to the panel.
		if (toHandle) {
			// clean up (this also prevents the actionPerformed from being
			// invoked twice)
			finishButton.removeActionListener(this);
		}

	}
	
	public void entering(WizardBeanEvent wizardbeanevent) {
		super.entering(wizardbeanevent);
		
		// Pairs with the removal in actionPerformed, so each visit to the panel registers the
		// listener once.
		finishButton.addActionListener(this);
	}

    public void windowClosing(WindowEvent e)
    {
		// Closing the window ends the wizard with exit code 0.
		getPanel().getWizard().exit(0);
	}
	
	/**
	 * Needs the registry key plus a non-empty server path and master version. It builds the
	 * configurator path, extracts the launcher and starts it without waiting; each failure before
	 * the launch returns with no message.
	 */
	private void runBIMServerImplWin()
	{
		String bimServerPath = ""; 
		String masterVersion = "";
	
		try
		{
			String key = "SOFTWARE\\Bellano\\BIM Server";
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getBIMServerFinishUserInputPanelBellano());
			// 2: 64-bit registry view, 1: 32-bit registry view
			int wow64Mode;
			if(gswrs.is64BitOS())
				wow64Mode = 2;
			else
				wow64Mode = 1;
			
			// 3: HKEY_LOCAL_MACHINE
			if (!gswrs.keyExists(3, wow64Mode, key))
			{
				return;
			}
			// Read from the same key and registry view that keyExists just checked.
			bimServerPath = gswrs.getRegistryValue(3, wow64Mode, key, "BIM Server Path", false);
			if (bimServerPath == null || bimServerPath.equals("") )
			{
				return;
			}
			masterVersion = gswrs.getRegistryValue(3, wow64Mode, key, "Master Module Version", false);
			if (masterVersion == null || masterVersion.equals("") )
			{
				return;
			}
		}
		catch (GSServiceException gssex)
		{
			return;
		}
		
		// Example: path "C:/Bellano" and version "20" give "C:/Bellano\Server
		// Modules\20\TeamworkServer\Bim Server Configurator.exe", and the replace below turns it
		// into "C:\Bellano\Server Modules\20\...".
		String configuratorPath = bimServerPath +"\\Server Modules\\" + masterVersion +"\\TeamworkServer\\Bim Server Configurator.exe";
		
		System.out.println(configuratorPath);
		configuratorPath = configuratorPath.replace('/', '\\');
		System.out.println(configuratorPath);
		
		
		String launcherARPath = "";

		String path = System.getProperty("java.io.tmpdir");
	
		
			try 
			{
				// The launcher goes into a new folder of its own in the temp directory, which no other
				// user can write into where the file system has POSIX permissions.
				path = Files.createTempDirectory(new File(path).toPath(), "LauncherAR").toString();
				// Looks up the copy that build packed under the bean id; a null result means no
				// launcher is available and nothing is started.
				URL source = getBIMServerFinishUserInputPanelBellano().getResource( getBIMServerFinishUserInputPanelBellano().getBeanId()+ "/" + LAUNCHERARNAME);
				File dest = new File(path, LAUNCHERARNAME);
				if (source == null) {
					return;
				}
				InputStream in = source.openStream();
				try {
		
				FileOutputStream out = new FileOutputStream(dest);
				try {
				byte[] buffer = new byte[1024];
				int read;
	
	
				// read returns -1 at the end of the stream, which ends the loop, and each write
				// copies only the bytes just read.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				} finally {
					// The nested finally blocks close the output and then the input, even when the
					// copy fails partway.
					out.close();
				}
				} finally {
					in.close();
				}
				
				// Set only after a complete copy, so an empty launcherARPath below means no
				// launcher file was written.
				launcherARPath = dest.getAbsolutePath();
			} 
			catch (IOException ex) 
			{
				return;
			}
		
		
		if (launcherARPath.equals(""))
		{
			return;
		}
		
		
		
		ProcessExecBellano processExecBellano;
		try
		{
			// The configurator path and "-startall" are passed to the launcher as its arguments.
			processExecBellano = new ProcessExecBellano(launcherARPath, new String[]{configuratorPath, "-startall"});
			
			// The wizard does not wait for the launcher to finish, unlike the macOS path, which
			// waits.
			processExecBellano.setWaitForCompletion(false);
		    processExecBellano.executeProcess();
		}
		catch (ProcessExecException exception)
		{
			System.out.println(exception.getLocalizedMessage());
		}
	}
	
	private void runBIMServerImplMac()
	{
		String preferencesPath = "/Library/Preferences/com.bellano.BIMServer.plist";
		if (!(new java.io.File(preferencesPath)).exists()) 
		{
			return;
		}
		String bimServerPath = ""; 
		String masterVersion = "";
		
		// getValueFromPlistFile gives "" when the service or the file fails, and whatever
		// getProperty returns for a missing name, so both null and "" are treated here as absent.
		bimServerPath = getValueFromPlistFile(preferencesPath, "/BIM Server Path");
		if (bimServerPath == null)
		{
			bimServerPath = "";
		}
		
		masterVersion = getValueFromPlistFile(preferencesPath, "/Master Module Version");
		if (masterVersion == null)
		{
			masterVersion = "";
		}
		
		if ( bimServerPath.equals("") || masterVersion.equals(""))
		{
			return;
		}
		
		String runInElevatedModePath = bimServerPath + "/Server Modules/" + masterVersion+ "/TeamworkServer/RunInElevateMode";
	
        String configuratorPath = bimServerPath + "/Server Modules/" + masterVersion + "/TeamworkServer/Bim Server Configurator.app/Contents/MacOS/BIM Server Configurator";
    
		GSMacAuthenticationService maService = null;
		try
		{
			maService = (GSMacAuthenticationService) GSServiceManager.getServiceManager().getService(GSMacAuthenticationService.NAME, getBIMServerFinishUserInputPanelBellano());
		}
		catch (GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}
		if (maService == null)
		{
			return;
		}
		
		// When a Process comes back, waitFor blocks the button handler until it ends; an interrupt
		// ends the wait early with no other effect.
		Process p = maService.execPrivileged(new String[]{runInElevatedModePath, configuratorPath, "-startall"});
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
	}
	
	/**
	 * Service lookup and IO failures are logged and yield "", while a property lookup result is
	 * returned unchanged.
	 */
	private String getValueFromPlistFile(String path, String valueName)
    {
        GSMacPropertyListService mplService = null;
        try 
        {
            mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, getBIMServerFinishUserInputPanelBellano());
        } 
        catch (GSServiceException gssex) 
        {
            logEvent(this, "err", gssex);
        }
        if (mplService == null)
        {
            return "";
        }	    
	    
	    GSMacPropertyList propertyList = null;
	    try
        {
            propertyList = mplService.openPropertyList(path);
        } 
	    catch (java.io.IOException ioex)
        {
            logEvent(this, "err", ioex);
        }
        if (propertyList != null)
        {	    
            String value = propertyList.getProperty(valueName);
    	    return value;
        }
        return "";

    }
	
	/**
	 * Every service lookup and resource read goes through this cast, so the owning panel must be a
	 * BIMServerFinishUserInputPanelBellano.
	 */
	private BIMServerFinishUserInputPanelBellano getBIMServerFinishUserInputPanelBellano()
	{
		return (BIMServerFinishUserInputPanelBellano) this.getPanel();
	}
		
	public void build(WizardBuilderSupport support)
	{
		try {
			// Packs ProcessExecBellano and its inner classes into the built installer for
			// runBIMServerImplWin.
			support.putClass("com.installshield.product.actions.ExecAction");
			support.putClass("com.bellano.ishield.ProcessExecBellano");
			support.putClass("com.bellano.ishield.ProcessExecBellano$DefaultProcessOutputHandler");
			support.putClass("com.bellano.ishield.ProcessExecBellano$ProcessOutputThread");
			support.putClass("com.bellano.ishield.ProcessExecBellano$ProcessStatus");
			
			// The launcher is packed only when the build itself runs on a system other than macOS,
			// under the bean-id path that runBIMServerImplWin reads.
			if (!OS.isMacOSX()) 
			{
				//Copy LauncherAR.exe
				String path = resolveString("$A(IS_HOME)/Programs/"+LAUNCHERARNAME);
				support.putResource(path,  getBIMServerFinishUserInputPanelBellano().getBeanId() + "/" + LAUNCHERARNAME);
			}
		} catch (IOException ex) {
			// A packing failure is logged and the build goes on.
			logEvent(this, "err", ex);
			return;
		}
	}

}
