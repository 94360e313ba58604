/*
 * Reads a Run.dat file from the uninstaller folder and, for every entry in it, switches on the
 * named exec bean and the companion beans whose ids share its suffix. The file path comes from the
 * uninstaller location in the product tree, or from the install location when that location is
 * relative. The whole file is read into one string, which is split on '>' characters into bean
 * ids. Each id's suffix after its first 16 characters is combined with fixed prefixes to look up
 * companion beans, and each one found is set active. Run.dat is deleted once all entries are
 * handled.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.actions.ExecWizardAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * <p>CustomExecInstallAction activates the ExecWizardActions listed in Run.dat and their related actions</p>
 */
public class CustomExecInstallAction extends WizardAction 
{
	public void execute(WizardBeanEvent event)
	{
		GSLogAll gsLogAll = null;
		WizardBean w = getWizardTree().findWizardBean("gslogall");
		if(w != null)
			gsLogAll = (GSLogAll)w;
		if (gsLogAll != null)
			gsLogAll.log("CustomExecInstallAction (" + getBeanId() + ")");

		String execInstall = "";
		String Path = "";
		try
		{
			StringBuffer buffer = new StringBuffer();
			// Path first holds the resolved install location and is then replaced by the full
			// Run.dat path.
			Path = resolveString("$P(absoluteInstallLocation)");
			String UninstallerFolderName = getUninstallerFolderName();
			// An uninstaller location starting with "/" is used as is. Otherwise it is placed
			// under the install location, e.g. "/opt/app" and "_uninst" give
			// "/opt/app/_uninst/Run.dat". An empty name from a failed lookup gives
			// "/opt/app//Run.dat".
			if (UninstallerFolderName.startsWith("/"))
				Path = UninstallerFolderName + "/Run.dat";
			else
				Path = Path + resolveString("/" + UninstallerFolderName + "/Run.dat");
			
			FileInputStream fis = new FileInputStream (Path);
    		InputStreamReader isr = new InputStreamReader (fis);
			Reader in = new BufferedReader (isr);
			int ch;
			// Characters are read one at a time with the platform default charset until read
			// returns -1.
			while ((ch = in.read()) > -1) 
			{
				buffer.append ((char)ch);
			}
			in.close();
			execInstall = buffer.toString();
		}
		catch (IOException ex)
		{
			// A missing or unreadable Run.dat ends the action with nothing activated and nothing
			// deleted.
			return; 
		} 
		
		String beanId = "";
		int length = execInstall.length();
		int pos = 0;
		for (int i=0; i<length; i++)
		{
  			// Each entry ends at a '>'. The text from pos through the '>' is one entry, and its
  			// first character and the '>' are dropped, so "<abc>" yields "abc". The first
  			// character after the previous '>' is always the one dropped, whatever it is.
  			if (execInstall.charAt(i) == '>')
  			{
	   			beanId = execInstall.substring (pos, i + 1);
	   			beanId = beanId.substring(1, beanId.length () - 1);
  				if (gsLogAll != null)
					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): beanId: " + beanId);

				WizardBean mywizard;
				mywizard = getWizardTree().findWizardBean(beanId);
				if (mywizard != null)
				{
   					// The bean with this id must be an ExecWizardAction, or the cast throws
   					// ClassCastException.
   					ExecWizardAction execWizardAction = (ExecWizardAction)mywizard;
					execWizardAction.setActive(true);
		
  					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): beanId: " + beanId + " set active to true");
				}

				// substring(16) drops the first 16 characters, the length of "execwizardaction",
				// so "execwizardaction5" gives the suffix "5" and the id
				// "execafterrestartwizardaction5". An id shorter than 16 characters throws
				// StringIndexOutOfBoundsException here.
				String execAfterRestartWizardActionId = beanId.substring (16);
				execAfterRestartWizardActionId = "execafterrestartwizardaction" + execAfterRestartWizardActionId;
  				if (gsLogAll != null)
					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): execAfterRestartWizardActionId: " + execAfterRestartWizardActionId);

				mywizard = getWizardTree().findWizardBean(execAfterRestartWizardActionId);
				if (mywizard != null)
				{
   					ExecAfterRestartWizardAction execAfterRestartWizardAction = (ExecAfterRestartWizardAction)mywizard;
					execAfterRestartWizardAction.setActive(true);
		
  					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): execAfterRestartWizardActionId: " + execAfterRestartWizardActionId + " set active to true");
				}

				// Each of the following lookups uses the same suffix with a different fixed
				// prefix, and a missing bean is simply skipped.
				String gsWaitWizardActionId = beanId.substring(16);
				gsWaitWizardActionId = "gswaitexecwizardaction" + gsWaitWizardActionId;
  				if (gsLogAll != null)
	 				gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): gsWaitWizardActionId: " + gsWaitWizardActionId);

				mywizard = getWizardTree().findWizardBean(gsWaitWizardActionId);
				if (mywizard != null)
				{
					GSWaitWizardAction gsWaitWizardAction = (GSWaitWizardAction)mywizard;
    				gsWaitWizardAction.setActive(true);
		
  					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): gsWaitWizardActionId: " + gsWaitWizardActionId + " set active to true");
				}

				String WriteRegistryWizardActionId = beanId.substring(16);
				WriteRegistryWizardActionId = "writeregistrywizardaction" + WriteRegistryWizardActionId;
  				if (gsLogAll != null)
 					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): WriteRegistryWizardActionId: " + WriteRegistryWizardActionId);

				mywizard = getWizardTree().findWizardBean(WriteRegistryWizardActionId);
				if (mywizard != null)
				{
					WriteRegistryWizardAction writeRegistryWizardAction = (WriteRegistryWizardAction)mywizard;
    				writeRegistryWizardAction.setActive(true);

  					if (gsLogAll != null)
  						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): WriteRegistryWizardActionId: " + WriteRegistryWizardActionId + " set active to true");
				}

      			String gsMacAuthenticatedExecWizardActionId = beanId.substring(16);
      			gsMacAuthenticatedExecWizardActionId = "gsmacauthenticatedexecwizardaction" + gsMacAuthenticatedExecWizardActionId;
	  			if (gsLogAll != null)
  					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): gsMacAuthenticatedExecWizardActionId: " + gsMacAuthenticatedExecWizardActionId);

      			mywizard = getWizardTree().findWizardBean(gsMacAuthenticatedExecWizardActionId);
	      		if (mywizard != null)
		      	{
                        	GSMacAuthenticatedExecWizardAction gsMacAuthenticatedExecWizardAction = (GSMacAuthenticatedExecWizardAction)mywizard;
                        	gsMacAuthenticatedExecWizardAction.setActive(true);

  					        if (gsLogAll != null)
  						    gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): gsMacAuthenticatedExecWizardActionId: " + gsMacAuthenticatedExecWizardActionId + " set active to true");
        		}
				
				String deleteAfterExecWizardActionId = beanId.substring(16);
				deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
  				if (gsLogAll != null)
 					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): deleteAfterExecWizardActionId: " + deleteAfterExecWizardActionId);

				mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
				if (mywizard != null)
				{
   					DeleteAfterExecWizardAction deleteAfterExecWizardAction = (DeleteAfterExecWizardAction)mywizard;
					deleteAfterExecWizardAction.setActive(true);
		
  					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): deleteAfterExecWizardActionId: " + deleteAfterExecWizardActionId + " set active to true");
				}

				// Numbered companions "_1", "_2", and so on are activated in order until the first
				// missing number, so with "_1" and "_3" present only "_1" is activated.
				deleteAfterExecWizardActionId = beanId.substring(16);
				deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
				deleteAfterExecWizardActionId = deleteAfterExecWizardActionId + "_1";
				mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
  				if (gsLogAll != null)
					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): deleteAfterExecWizardActionId: " + deleteAfterExecWizardActionId);

				// The count starts at 2 because "_1" was looked up before the loop.
				int j = 2;
				while (mywizard != null)
				{
   					DeleteAfterExecWizardAction deleteAfterExecWizardAction = (DeleteAfterExecWizardAction)mywizard;
					deleteAfterExecWizardAction.setActive(true);
		
  					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): deleteAfterExecWizardActionId: " + deleteAfterExecWizardActionId + " set active to true");

					deleteAfterExecWizardActionId = beanId.substring(16);
					deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
					deleteAfterExecWizardActionId = deleteAfterExecWizardActionId + "_" + j++;
					mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
				}
 				
				String setRebootRequiredId = beanId.substring(16);
				setRebootRequiredId = "setrebootrequired" + setRebootRequiredId;
  				if (gsLogAll != null)
 					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): setRebootRequiredId: " + setRebootRequiredId);

				mywizard = getWizardTree().findWizardBean(setRebootRequiredId);
				if (mywizard != null)
				{
   					SetRebootRequired setRebootRequired = (SetRebootRequired)mywizard;
					setRebootRequired.setActive(true);
		
  					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): setRebootRequiredId: " + setRebootRequiredId + " set active to true");
				}

				beanId = "";
				// pos moves past the '>' so the next entry starts after it. Text after the last
				// '>' never forms an entry and is ignored.
				pos = i + 1;
  			}
		}

		// Run.dat is removed after all entries are handled, so a second run fails to open it and
		// returns before activating anything.
		File dest = new File (Path);
		dest.delete ();
	}

	/**
	 * Asks the productService for the "uninstallerArchive" property of "/product.xml" and returns
	 * its install location. A ServiceException yields "", which execute then treats as a relative
	 * folder name.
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

	public void build(WizardBuilderSupport support)
	{
			// Declares the productService that getUninstallerFolderName fetches at run time.
			support.putRequiredService("productService"); 
	}
}
