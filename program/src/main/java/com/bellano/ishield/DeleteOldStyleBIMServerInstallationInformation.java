/*
 * Removes the registration left by an old-style server install and tidies its uninstaller folder.
 * execute first looks up the information wizard bean and stops if it is absent. Off macOS it
 * removes the old product's software object and its descendants through the InstallShield registry
 * service; on macOS it strips the matching lines from each user's vpd.properties. It then moves
 * Updater.log and Updater.dat out of Uninstall.BS, deletes Uninstall.BS recursively and, off
 * macOS, deletes the Windows uninstall key. regService is assigned in execute and shared with
 * DeleteChildrenIDs, so that helper depends on execute having set it first.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;

public class DeleteOldStyleBIMServerInstallationInformation extends WizardAction
	{

	
	public void execute (WizardBeanEvent event)
		{
		// GetModuleBIMServerInformationWizardAction info
		WizardBean mywizard = this.getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");
		// Without the information bean no old ID or version is known, so nothing is deleted or
		// moved.
		if (mywizard == null) return;
		GetModuleBIMServerInformationWizardAction getModuleBIMServerInformationWizardAction = (GetModuleBIMServerInformationWizardAction)mywizard;
		
		// delete old style installation information
		if (OS.isMacOSX() == false)
			{
			// A ServiceException anywhere in this block returns from execute at once, so the log
			// move, the folder removal and the uninstall-key deletion are skipped as well.
			try {
				//check if product software object exists
				regService = (RegistryService) getService("registryService");
				String uid = getModuleBIMServerInformationWizardAction.getOldStyleBIMServerID();
				SoftwareObject[] softObj = regService.getSoftwareObjects(uid);
				regService.initializeRegistry();
				// Only the first software object returned for the UID is removed, with its
				// descendants removed before it, all between initializeRegistry and
				// finalizeRegistry.
				DeleteChildrenIDs(softObj[0].getKey());
				regService.removeSoftwareObject(softObj[0].getKey());
				regService.finalizeRegistry();
				}
			catch (ServiceException se) { return; }
			}
		else
			{
			deleteFromOldPlaceVpd(getModuleBIMServerInformationWizardAction.getOldStyleBIMServerID());
			}
			
			
		//move logs of uninstaller
		String oldFilePath = resolveString("$P(absoluteInstallLocation)/Uninstall.BS/Updater.log");
		
		// Each log is moved only if present, and renameTo's result is ignored; whatever is still
		// in Uninstall.BS afterwards is removed by the recursive delete below.
		if (new File(oldFilePath).exists() == true)
			{
			String newFilePath = resolveString("$P(absoluteInstallLocation)");
			// Example: with version form <v> the target is
			// <install>/Uninstall/Uninstall.BS.<v>/Updater.log; the target folder is not created
			// here.
			newFilePath = newFilePath + "/Uninstall/Uninstall.BS." + getModuleBIMServerInformationWizardAction.getVersionThousandForm() + "/Updater.log";
			new File(oldFilePath).renameTo(new File(newFilePath));
			}
		
		oldFilePath = resolveString("$P(absoluteInstallLocation)/Uninstall.BS/Updater.dat");
		
		if (new File(oldFilePath).exists() == true)
			{
			String newFilePath = resolveString("$P(absoluteInstallLocation)");
			newFilePath = newFilePath + "/Uninstall/Uninstall.BS." + getModuleBIMServerInformationWizardAction.getVersionThousandForm() + "/Updater.dat";
			new File(oldFilePath).renameTo(new File(newFilePath));
			}
		
		String uninstallFolder = resolveString("$P(absoluteInstallLocation)/Uninstall.BS");
		// Empties Uninstall.BS depth-first and then removes the folder itself.
		DeleteSubSubDir(uninstallFolder);
		
		if (OS.isMacOSX() == false)
			{
			//reg keys in: SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\productname
			String key = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + getModuleBIMServerInformationWizardAction.getOldStyleBIMServerID() + "-" + getModuleBIMServerInformationWizardAction.getOldStyleBIMServerReleaseTypeReleaseNumber();
			//delete registry keys and values according to wow64 mode
			
			int wow64Mode = 1;
			
			// Mode 2 is chosen only when the wow64mode64keywizardaction bean is in the tree;
			// otherwise only mode 1 is used.
			if (this.getWizardTree().findWizardBean("wow64mode64keywizardaction") != null) wow64Mode = 2;
			try	{
				
				GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME,this);
				// In mode 2 the key is deleted twice, first with mode 2 and then with mode 1, to
				// clear both registry views; a GSServiceException on the first call skips the
				// second and is only logged.
				gswrs.deleteKey(3, wow64Mode, key);
				if (wow64Mode == 2)
					{
					//also delete the key in the other registry view
					wow64Mode = 1;
					gswrs.deleteKey(3, wow64Mode, key);
					}
				}
			catch (GSServiceException gssex) { logEvent(this, "err", gssex); }
			}
		}

	/**
	 * Filters vpd.properties in the running user's home and in the home of each account listed by
	 * dscl whose name does not start with an underscore. Each file found is read, passed through
	 * deleteIdFromBody and rewritten in UTF-8. IOExceptions from dscl are swallowed, so missing
	 * output only means fewer homes are visited.
	 */
	private void deleteFromOldPlaceVpd(String ID)
		{
		//current user
		String currentUserHome = System.getProperty("user.home");
		// A trailing slash is trimmed before the file path is built, so "/Users/a/" becomes
		// "/Users/a".
		if (currentUserHome.endsWith("/") == true) currentUserHome = currentUserHome.substring(0, currentUserHome.length()-1);
		File propertiesFile = new File(currentUserHome, "vpd.properties");
		System.out.println("Current User Home:" + propertiesFile.getAbsolutePath());
		if (propertiesFile.exists() == true)
			{
			String vpdBody = readFileBody(propertiesFile);
			vpdBody = deleteIdFromBody(ID, vpdBody);
			writeFileBody(propertiesFile, vpdBody);
			}
		//other users
		String users = "";
		Process p = null;
		try {
		    p = Runtime.getRuntime().exec("dscl . list /users");
		    BufferedReader input = new BufferedReader(new InputStreamReader( p.getInputStream() ));
		    String line;
			while((line = input.readLine()) != null)
				{
				// Names are joined with '|', so "root" and "guest" give "root|guest", which is
				// split again below.
				if (line.startsWith("_") == false)
					{
					if (users.equals("")) users = line;
					else users = users + "|" + line;
					}
				}
		    }
		catch (IOException ioex)
			{
			}
		if (p!=null) try { p.waitFor(); } catch (InterruptedException iex) { }
		// If dscl produced no names, split yields one empty string, and a single read of /users/
		// is run.
		String[] usersArray = users.split("\\|");
		for (int i = 0; i < usersArray.length; i++)
			{
		try {
		    String command = "dscl . read /users/" + usersArray[i];
		    p = Runtime.getRuntime().exec(command);
		    BufferedReader input = new BufferedReader(new InputStreamReader( p.getInputStream() ));
		    String line;
			while((line = input.readLine()) != null)
				{
				// Only the NFSHomeDirectory line gives the home: "NFSHomeDirectory: /Users/a"
				// yields "/Users/a". The running user's file may be filtered a second time here,
				// which changes nothing because its lines are already gone.
				if (line.startsWith("NFSHomeDirectory: ") == true)
					{
					String oneUserHome = line.substring("NFSHomeDirectory: ".length());
					propertiesFile = new File(oneUserHome, "vpd.properties");
					if (propertiesFile.exists() == true)
						{
						String vpdBody = readFileBody(propertiesFile);
						vpdBody = deleteIdFromBody(ID, vpdBody);
						writeFileBody(propertiesFile, vpdBody);
						}
					}
				}
		    }
		catch (IOException ioex)
			{
			}
		if (p!=null) try { p.waitFor(); } catch (InterruptedException iex) { }
		// The streams of each per-user process are closed after it ends, inside the loop.
		if (p!=null) try { p.getInputStream().close(); p.getOutputStream().close(); p.getErrorStream().close(); } catch (IOException ioex) { }
			}
		}

	
	/**
	 * Reads the whole file as UTF-8, one char at a time; any IOException makes the result an empty
	 * string.
	 */
	private String readFileBody(File file)
		{
		String body = "";
		try
			{
			StringBuffer buffer = new StringBuffer();
			FileInputStream fis = new FileInputStream(file.getAbsolutePath());
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) {
				buffer.append((char)ch);
				}
			in.close();
			body = buffer.toString();
			return body;
			}
		catch (IOException ex)
			{
			return "";
			}
		}

	/**
	 * Overwrites the file with body in UTF-8; an IOException is ignored, leaving whatever was
	 * already written.
	 */
	private void writeFileBody(File file, String body)
		{
		try {
			File dest = new File(file.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(dest);
			OutputStreamWriter osw = new OutputStreamWriter(out, "UTF8");
			osw.write(body, 0, body.length());
			osw.close();
			out.close();
			}
		catch (IOException ex)
			{
			//no use to continue
			}
		}
	/**
	 * Drops each line that starts with the ID minus its last three characters, splitting on the
	 * platform line.separator. Example: with ID "abcd123" the prefix is "abcd", so
	 * "abcd1=x\nkeep\n" becomes "keep\n" where the separator is "\n".
	 */
	private String deleteIdFromBody(String ID, String vpdBody)
		{
		String newLine = System.getProperty("line.separator");
		String IDFirstPart = ID.substring(0,ID.length()-3);
		String newBody = "";
		while (vpdBody.length() > 0)
			{
			// the last line may have no line separator
			int lineEnd = vpdBody.indexOf(newLine);
			// lineEnd includes the separator, so each kept line keeps its own separator in
			// newBody.
			lineEnd = (lineEnd == -1) ? vpdBody.length() : lineEnd + newLine.length();
			String line = vpdBody.substring(0, lineEnd);
			vpdBody = vpdBody.substring(lineEnd);
			if (line.startsWith(IDFirstPart) == false) newBody = newBody + line;
			}
		return newBody;
		}

	/**
	 * Deletes depth-first: subfolders are emptied before File.delete, which only removes empty
	 * folders. A null listing counts as empty.
	 */
	private void DeleteSubSubDir(String path)
		{
		File folder = new File(path);

		File[] files = folder.listFiles();
		int length = (files == null) ? 0 : files.length;
		if (length > 0)
			{
			for (int i=0; i<length; i++)
				{
				if (files[i].isDirectory() == true)
					{
					DeleteSubSubDir(path + "/" + files[i].getName());
					}
				files[i].delete();
				}
			}

		folder.delete();
		}

	/**
	 * Removes each child key after its own children, recursively; a child whose UID equals
	 * objKey's is skipped. A ServiceException stops the walk and leaves the remaining children in
	 * place.
	 */
	private void DeleteChildrenIDs(SoftwareObjectKey objKey)
		{
		try {
			SoftwareObjectKey[] softObjKeys = regService.getSoftwareObjectKeysWithParent(objKey);
			for (int i = 0; i < softObjKeys.length; i++)
				{
				// subreg object
				if (objKey.getUID().compareTo(softObjKeys[i].getUID()) != 0)
					{
					// go deeper
					DeleteChildrenIDs(softObjKeys[i]);
					// remove
					regService.removeSoftwareObject(softObjKeys[i]);
					}
				}
			}
		catch (ServiceException se){ return; }
		}

	
	/**
	 * Declares the registry service and the helper service classes for the build; failures are
	 * logged, not rethrown.
	 */
	public void build (WizardBuilderSupport support)
		{
		support.putRequiredService( "registryService" );
		try {
			GSServiceManager.putClasses(support);
			try { GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME,support); }
			catch (GSServiceException gssex) { logEvent(this, "err", gssex); }
			}
		catch (java.io.IOException ioex) { logEvent(this, "err", ioex); }
		}

	/**
	 * Assigned in execute before DeleteChildrenIDs uses it.
	 */
	RegistryService regService;
	
	}
