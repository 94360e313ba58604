package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.util.ProcessExecException;
import com.installshield.wizard.WizardBean;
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
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JButton;

/**
 * Swing side of the finish panel. When Finish is pressed with the box set to "run", it starts the
 * product: through LauncherAR.exe on Windows and through a Finder AppleScript on macOS.
 */
public class StartProductFinishUserInputPanelBellanoSwingImpl extends UserInputPanelBellanoSwingImpl {
	
	/**
	 * This name is used both for the resource packed under "<beanId>/" in build() and for the file
	 * written to a new folder in the temp directory, so build() and runProductImplWin() must agree
	 * on it.
	 */
	public static final String LAUNCHERARNAME = "LauncherAR.exe";

	private AWTWizardUI ui;
	private JButton finishButton;

	public void initialize(WizardBeanEvent wizardbeanevent) {
		super.initialize(wizardbeanevent);

		ui = (AWTWizardUI) wizardbeanevent.getUserInterface();

		// On this panel the navigation controller's cancel button acts as Finish; actionPerformed
		// compares the event source against this reference.
		finishButton = (JButton) ui.getNavigationController().cancel();
	}

	private void startWaitCursor() {

		if (getWizard().getUI() instanceof SwingWizardUI) {

			SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();

			wizardUI.setWaitCursor();
		}
	}

	private void stopWaitCursor() {

		if (getWizard().getUI() instanceof SwingWizardUI) {

			SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();

			wizardUI.setDefaultCursor();
		}
	}

	public void actionPerformed(ActionEvent e) {

		boolean toHandle = true;

		startWaitCursor();

		// The product starts only when all three hold: the event came from that button, the panel
		// reports getFinishButton() true, and the check box holds "run".
		if (e.getSource() == finishButton
				&& getStartProductFinishUserInputPanelBellano().getFinishButton()
				&& getStartProductFinishUserInputPanelBellano().toRunProduct()) {

			GSLogAll gsLogAll = null;
			WizardBean gsLogAllWizardBean = getPanel().getWizardTree().findWizardBean("gslogall");
			
			if (gsLogAllWizardBean != null) { 
		
				gsLogAll = (GSLogAll) gsLogAllWizardBean;
			}
			
			if (gsLogAll != null) {
		
				gsLogAll.log("StartProductFinishUserInputPanelBellanoSwingImpl entering (id:" + getPanel().getBeanId() 
						+ "): to start product");
			}
			
			if (gsLogAll != null) {
		
				gsLogAll.log("StartProductFinishUserInputPanelBellanoSwingImpl entering (id:" + getPanel().getBeanId() 
						+ "): product: " + resolveString(getStartProductFinishUserInputPanelBellano().getProductPath()));
			}
			
			// run the product

			if (!OS.isMacOSX()) {
				
				runProductImplWin();
				
			} else {

				runProductImplMac();
			}
		}

		stopWaitCursor();
			
		if (toHandle) {
			
			// The listener is removed once the event has been handled; entering() adds it again
			// each time the panel is shown.
			finishButton.removeActionListener(this);
		}
	}

	public void entering(WizardBeanEvent wizardbeanevent) {
		super.entering(wizardbeanevent);

		// Pairs with the removal in actionPerformed, so the button carries this listener once per
		// visit.
		finishButton.addActionListener(this);
		
		GSLogAll gsLogAll = null;
		WizardBean gsLogAllWizardBean = getPanel().getWizardTree().findWizardBean("gslogall");
		
		if (gsLogAllWizardBean != null) { 
	
			gsLogAll = (GSLogAll) gsLogAllWizardBean;
		}
		
		if (gsLogAll != null) {
	
			gsLogAll.log("StartProductFinishUserInputPanelBellanoSwingImpl entering (id:" + getPanel().getBeanId() + ")");
		}		
		
	}

	// handler override

	public void windowClosing(WindowEvent e) {

		// On macOS the authentication service is detached before exit(0).
		if(OS.isMacOSX())
		{
			detachAuth();
		}
		
		getPanel().getWizard().exit(0);
	}
	
	private void detachAuth()
	{
		// The "gslogall" bean is also the context for the service lookup; without it nothing is
		// detached.
		final WizardBean wizard = getWizard().getWizardTree().findWizardBean("gslogall");
		
		if (wizard == null) {
			
			return;
		}
		
		GSLogAll gsLogAll = null;
		
		if (wizard != null) {
	
			gsLogAll = (GSLogAll) wizard;
		}
		
		if (gsLogAll != null) {
	
			gsLogAll.log("StartProductFinishUserInputPanelBellanoSwingImpl detach (id:" + getPanel().getBeanId() + ")");
		}		
		
		GSMacAuthenticationService maService = null;

		try {

			// If the service is missing or the lookup fails, detaching is skipped and the wizard
			// still exits.
			maService = (GSMacAuthenticationService) GSServiceManager.getServiceManager().getService(GSMacAuthenticationService.NAME, wizard);
		
		} catch (GSServiceException gssex) {
		
			return;
		}
		
		if (maService == null) {
			
			return;
		}
		
		maService.detach(true);
	}
	
	// runner windows
	
	private void runProductImplWin() {
		
		// resolve the executable
		
		String productPath = resolveString(getStartProductFinishUserInputPanelBellano().getProductPath());
		
		String launcherARPath = "";

		// write LauncherAR to temp
		
        String tempDir = System.getProperty("java.io.tmpdir");
        
        try {
	
        	// build() packs the launcher under "<beanId>/LauncherAR.exe". It is copied out to a new
        	// folder of its own in java.io.tmpdir so it can be run as a real file, and no other user
        	// can write into that folder where the file system has POSIX permissions.
        	tempDir = Files.createTempDirectory(new File(tempDir).toPath(), "LauncherAR").toString();
        	URL launcherURL = getStartProductFinishUserInputPanelBellano().getResource(getStartProductFinishUserInputPanelBellano().getBeanId() + "/" + LAUNCHERARNAME);
        	
        	File dest = new File(tempDir, LAUNCHERARNAME);
        	
        	
        	if (launcherURL == null) {
        		return;
        	}
        	InputStream input = launcherURL.openStream();
        	try {
        	FileOutputStream output = new FileOutputStream(dest);
        	try {
        	
        	byte[] buf = new byte[1024];
        	int bytesRead=0;
        
        	while((bytesRead = input.read(buf)) > 0) {
        		output.write(buf, 0, bytesRead);
        	}
        	
        	} finally {
        		output.close();
        	}
        	} finally {
        		input.close();
        	}
        	
        	launcherARPath = dest.getAbsolutePath();
        	
        } catch (IOException ex) {
        	
        	return;
        }
		
        // An empty path means the copy did not finish, and the product is not started.
        if (launcherARPath.equals("")) { 
        	
        	return;
        }
        
		// write runonce win reg
        
        WriteLauncherARDeleteToRegistry(launcherARPath);
		
		// run the product
        
		try { 

			// The RunOnce entry is written before the launch, so the temporary launcher is deleted
			// at the next logon whether or not the product is still running.
			ProcessExecBellano processExecBellano = new ProcessExecBellano(launcherARPath, new String[] {productPath} );

			// The installer does not wait, so the product keeps running after the wizard exits.
			processExecBellano.setWaitForCompletion(false);

			processExecBellano.executeProcess();
		
		} catch (ProcessExecException exception) {

			System.out.println(exception.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Stores a RunOnce value under the local machine root so Windows deletes the launcher and its
	 * folder at the next logon. Each run overwrites the same "DeleteLauncherAR" value. Example:
	 * C:/Temp/LauncherAR1/LauncherAR.exe becomes
	 * cmd.exe /C del "C:\Temp\LauncherAR1\LauncherAR.exe" & rd "C:\Temp\LauncherAR1".
	 */
	private void WriteLauncherARDeleteToRegistry(String path) {

        path = path.replace('/', '\\'); // convert path separators to Windows

        final String internalRegKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce";
        final String internalKey = "DeleteLauncherAR";
        final int registryRoot = 3; // local machine
        final String data_string = "cmd.exe /C del \"" + path + "\" & rd \"" + path.substring(0, path.lastIndexOf('\\')) + "\"";

        GSWinRegistryUtilsService gswrs = null;

        try {

            gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getStartProductFinishUserInputPanelBellano());

            // path is REG_SZ

            int RegWowSelector = 1; // 32-bit registry view

            // On 64-bit Windows the 64-bit view is chosen so the value lands in the native RunOnce
            // key, not the redirected 32-bit copy.
            if (gswrs.is64BitOS()) {

                RegWowSelector = 2; // 64-bit registry view
            }

            gswrs.setRegistryValue(registryRoot, RegWowSelector, internalRegKey, internalKey, data_string);

        } catch (GSServiceException gssex) {

            // A registry failure is silent: the launcher stays in the temp directory, but the
            // product is still started.
            return;
        }
	}
	
	// runner mac

	private void runProductImplMac() {

		// resolve the executable
		
		String productPath = resolveString(getStartProductFinishUserInputPanelBellano().getProductPath());
		
		// Finder launches the .app bundle, not the binary inside it, so anything from
		// "/Contents/" on is dropped. Example: /Applications/X.app/Contents/MacOS/X gives /Applications/X.app.
		int contentsIndex = productPath.indexOf("/Contents/");
		String productApplication = contentsIndex >= 0 ? productPath.substring(0, contentsIndex) : productPath;
        
		// launch appleScript
		
    	PrintWriter writer = null;
		File sf = null;

		try {

			// The script is written to a temp file for osascript. deleteOnExit and the explicit
			// delete below both remove it.
			sf = File.createTempFile( "script", null );
			sf.deleteOnExit();

			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(sf), "UTF-8"));

			writer.println( "tell application \"Finder\"");
			writer.println( "launch application \"" + productApplication + "\"" );
			writer.println( "end tell" );

			writer.flush();

		} catch (IOException ex) {

			return;

		} finally {

			if (writer != null) {

				writer.close();
			}
		}

    	Process p = null;

    	// wait a moment before starting the product from installer

		try {
		
			// An interruption only shortens the pause; the launch still follows.
			Thread.sleep(2000);
			
		} catch (InterruptedException ie) {
			
		}
		
		try {

			p = Runtime.getRuntime().exec( new String[] { "/usr/bin/osascript", sf.getAbsolutePath() } );

		} catch (IOException ex) {

		}

		if( p != null )
			try {
				// Waits for osascript to finish so the script file is not deleted while it is
				// still being read.
				p.waitFor();
			} catch (InterruptedException e) {

			}

		if( sf != null )
			sf.delete();
    	
	}
	
	/**
	 * The owning panel must be a StartProductFinishUserInputPanelBellano; any other panel type
	 * throws ClassCastException here.
	 */
	private StartProductFinishUserInputPanelBellano getStartProductFinishUserInputPanelBellano() {

		return (StartProductFinishUserInputPanelBellano) getPanel();
	}
	
	// build time

	public void build(WizardBuilderSupport support) {

		// Packs ProcessExecBellano and its inner classes into the wizard for the runtime
		// launch. LauncherAR.exe is packed only for non-macOS builds. An IOException is logged
		// and the build goes on.
		try {

			support.putClass("com.installshield.product.actions.ExecAction"); // for using LauncherAR.exe
			
			support.putClass("com.bellano.ishield.ProcessExecBellano"); // for using LauncherAR.exe
			support.putClass("com.bellano.ishield.ProcessExecBellano$DefaultProcessOutputHandler"); // for using LauncherAR.exe
			support.putClass("com.bellano.ishield.ProcessExecBellano$ProcessOutputThread"); // for using LauncherAR.exe
			support.putClass("com.bellano.ishield.ProcessExecBellano$ProcessStatus"); // for using LauncherAR.exe

			if (!OS.isMacOSX()) {
				
				String systemSpecificPath = resolveString("$A(IS_HOME)/Programs/LauncherAR.exe");

				// put the resource under specific path in the installer wizard

				support.putResource(systemSpecificPath, getStartProductFinishUserInputPanelBellano().getBeanId() + "/" + LAUNCHERARNAME);
			}
				
		} catch (IOException ex) {
			logEvent(this, "err", ex);
		}

	}
}
