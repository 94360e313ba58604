/*
 * Runs after installation to switch on the wizard actions listed in Run.dat inside the uninstaller
 * folder. execute reads the whole file and splits it into <id> entries. For each entry it takes
 * the text after the first 16 characters as a suffix. It then activates the bean with the entry's
 * own id, plus the beans that share that suffix under several fixed prefixes, including a numbered
 * chain of delete actions. The folder comes from getUninstallerFolderName through the
 * productService that build declares as required, and Run.dat is deleted after all entries are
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

/** Activates the actions which were written into Run.dat during installation. */
public class CustomExecInstallAction extends WizardAction {

	/** Reads Run.dat, activates the listed actions and their related actions, then deletes the file. */
	public void execute(WizardBeanEvent event) {
		// The logger is optional: every log call below is guarded, so a missing gslogall bean only
		// suppresses logging, while a bean with that id must be a GSLogAll or the cast throws.
		GSLogAll gsLogAll = null;
		WizardBean gsLogAllBean = getWizardTree().findWizardBean("gslogall");
		if (gsLogAllBean != null)
			gsLogAll = (GSLogAll)gsLogAllBean;
		if (gsLogAll != null)
			gsLogAll.log("CustomExecInstallAction (" + getBeanId() + ")");

		WizardBean mywizard;

		String runCommands = "";
		String Path = "";

		try {
			int ch;
			StringBuffer buffer = new StringBuffer();
			// Path starts as the resolved install location and, if reading succeeds, ends as the
			// full Run.dat path that is deleted at the end of execute.
			Path = resolveString("$P(absoluteInstallLocation)");

			String UninstallerFolderName = "";
			UninstallerFolderName = getUninstallerFolderName();

			// An uninstaller folder starting with '/' is taken as absolute and used on its own;
			// otherwise it is appended to the install location.
			if (UninstallerFolderName.startsWith("/"))
				Path = UninstallerFolderName + "/Run.dat";
			else
				Path += resolveString("/" + UninstallerFolderName + "/Run.dat");
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);

			// Reads one character at a time, decoded with the platform default charset, until read
			// returns -1 at end of file.
			while ((ch = in.read()) > -1) {
				buffer.append((char)ch);
			}
			in.close();

			runCommands = buffer.toString();

		} catch (IOException ex) {
			// A missing or unreadable Run.dat ends the action with nothing activated and nothing
			// deleted.
			return;
		}

		String beanId = "";

		// pos marks where the current entry starts, and the text from pos up to each '>' forms one
		// entry; anything after the last '>' is ignored, and an empty file goes straight to the
		// deletion.
		int	length = runCommands.length(),pos = 0;

		for (int c=0;c<length;c++) {
			if (runCommands.charAt(c) == '>') {
				// Each entry is assumed to start with '<' at pos. Example: for
				// "<execwizardaction_7><execwizardaction_9>" the first '>' is at c = 19, so
				// substring(0, 20) is "<execwizardaction_7>", and dropping its first and last
				// characters gives "execwizardaction_7".
				beanId = runCommands.substring(pos,c+1);
				beanId = beanId.substring(1,beanId.length()-1);

				if (gsLogAll != null)
					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): beanId: " + beanId);

				// Missing beans are skipped, but a bean found under this id must be an
				// ExecWizardAction or the cast throws ClassCastException; each related lookup
				// below follows the same rule with its own type.
				mywizard = getWizardTree().findWizardBean(beanId);
				if (mywizard != null) {
					ExecWizardAction	execWizardAction = (ExecWizardAction)mywizard;

					execWizardAction.setActive(true);

					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): beanId: " + beanId + " set active to true");
				}

				// substring(16) removes the first 16 characters, the length of "execwizardaction",
				// leaving the suffix shared by all related beans: "execwizardaction_7" gives "_7"
				// and so "execafterrestartwizardaction_7". An id shorter than 16 characters throws
				// StringIndexOutOfBoundsException here.
				String execAfterRestartWizardActionId = beanId.substring(16);
				execAfterRestartWizardActionId = "execafterrestartwizardaction" + execAfterRestartWizardActionId;

				if (gsLogAll != null)
					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): execAfterRestartWizardActionId: " + execAfterRestartWizardActionId);

				mywizard = getWizardTree().findWizardBean(execAfterRestartWizardActionId);
				if (mywizard != null) {
					ExecAfterRestartWizardAction	execAfterRestartWizardAction = (ExecAfterRestartWizardAction)mywizard;

					execAfterRestartWizardAction.setActive(true);

					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): execAfterRestartWizardActionId: " + execAfterRestartWizardActionId + " set active to true");
				}

				String WriteRegistryWizardActionId = beanId.substring(16);
				WriteRegistryWizardActionId = "writeregistrywizardaction" + WriteRegistryWizardActionId;

				if (gsLogAll != null)
					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): WriteRegistryWizardActionId: " + WriteRegistryWizardActionId);

				mywizard = getWizardTree().findWizardBean(WriteRegistryWizardActionId);
				if (mywizard != null) {
					WriteRegistryWizardAction	writeRegistryWizardAction = (WriteRegistryWizardAction)mywizard;

					writeRegistryWizardAction.setActive(true);

					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): WriteRegistryWizardActionId: " + WriteRegistryWizardActionId + " set active to true");
				}


				String gsMacAuthenticatedExecWizardActionId = beanId.substring(16);
				gsMacAuthenticatedExecWizardActionId = "gsmacauthenticatedexecwizardaction" + gsMacAuthenticatedExecWizardActionId;

				if (gsLogAll != null)
					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): gsMacAuthenticatedExecWizardActionId: " + gsMacAuthenticatedExecWizardActionId);

				mywizard = getWizardTree().findWizardBean(gsMacAuthenticatedExecWizardActionId);
				if (mywizard != null) {
					GSMacAuthenticatedExecWizardAction	gsMacAuthenticatedExecWizardAction = (GSMacAuthenticatedExecWizardAction)mywizard;

					gsMacAuthenticatedExecWizardAction.setActive(true);

					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): gsMacAuthenticatedExecWizardActionId: " + gsMacAuthenticatedExecWizardActionId + " set active to true");
				}


				String deleteAfterExecWizardActionId = beanId.substring(16);
				deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;

				if (gsLogAll != null)
					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): deleteAfterExecWizardActionId: " + deleteAfterExecWizardActionId);

				mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
				if (mywizard != null) {
					DeleteAfterExecWizardAction deleteAfterExecWizardAction;
					deleteAfterExecWizardAction = (DeleteAfterExecWizardAction)mywizard;

					deleteAfterExecWizardAction.setActive(true);

					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): deleteAfterExecWizardActionId: " + deleteAfterExecWizardActionId + " set active to true");
				}

				deleteAfterExecWizardActionId = beanId.substring(16);
				deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
				deleteAfterExecWizardActionId += "_1";
				mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);

				if (gsLogAll != null)
					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): deleteAfterExecWizardActionId: " + deleteAfterExecWizardActionId);

				// d is the next number to try, since _1 was looked up just above. The loop stops
				// at the first missing number, so with _1, _2 and _4 present only _1 and _2 are
				// activated, and if _1 is missing none of the numbered ones are.
				int	d = 2;
				while (mywizard != null) {
					DeleteAfterExecWizardAction deleteAfterExecWizardAction;
					deleteAfterExecWizardAction = (DeleteAfterExecWizardAction)mywizard;

					deleteAfterExecWizardAction.setActive(true);

					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): deleteAfterExecWizardActionId: " + deleteAfterExecWizardActionId + " set active to true");

					deleteAfterExecWizardActionId = beanId.substring(16);
					deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
			
					Integer	gae = new Integer(d++);
					deleteAfterExecWizardActionId += "_";
					deleteAfterExecWizardActionId += gae.toString();

					mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
				}


				String setRebootRequiredId = beanId.substring(16);
				setRebootRequiredId = "setrebootrequired" + setRebootRequiredId;

				if (gsLogAll != null)
					gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): setRebootRequiredId: " + setRebootRequiredId);

				mywizard = getWizardTree().findWizardBean(setRebootRequiredId);
				if (mywizard != null) {
					SetRebootRequired setRebootRequired;
					setRebootRequired = (SetRebootRequired)mywizard;

					setRebootRequired.setActive(true);

					if (gsLogAll != null)
						gsLogAll.log("CustomExecInstallAction (" + getBeanId() + "): setRebootRequiredId: " + setRebootRequiredId + " set active to true");
				}


				beanId = "";

				// The next entry begins just after this '>'.
				pos = c+1;
			}
		}

		// Deleting Run.dat makes a later run find no file and return at once. The boolean result
		// of delete is not checked.
		File dest = new File(Path);
		dest.delete();
		
		return;
	}

	/**
	 * Asks the product service for the uninstaller archive's install location; callers treat a
	 * value starting with '/' as absolute. A ServiceException yields an empty string.
	 */
	private String getUninstallerFolderName() {
		try {
			ProductService service = (ProductService) getService("productService");
			UninstallerArchive	ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");

			return ua.getInstallLocation();
		}catch (ServiceException serex) {
			return "";
		}
	}

	/**
	 * Declares productService as required so that getService("productService") in
	 * getUninstallerFolderName can find it at run time.
	 */
	public void build(WizardBuilderSupport support) {
		support.putRequiredService("productService");
		return;
	}
}
