package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The finish panel starts the product when Finish is pressed with its box checked: on Windows the
 * bundled LauncherAR.exe is put into the temporary folder, a RunOnce value deletes it at the next
 * logon, and the launcher is started with the product's path. (The launcher copy can't be started
 * on this machine, where a copied file has no execute right.)
 */
public class StartProductFinishUserInputPanelBellanoTest {

	private static final String RUN_ONCE = "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/RunOnce/DeleteLauncherAR.val";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File finish(final boolean uncheck) throws Exception {
		File root = folder.getRoot();
		File isHome = JobRun.isHome(root, "WinRegistryUtils");
		JobRun.write(new File(isHome, "Programs/LauncherAR.exe"), "launcher");
		File tmp = new File(root, "tmp");
		tmp.mkdir();
		FutureTask<Wizard> run = JobRun.start(root, new String[] { "os.name=Windows 10", "is.home=" + isHome,
			"wizard.registry.dir=" + root + "/registry", "java.io.tmpdir=" + tmp },
			// the view uses the registry service that other beans of the installer put into it
			"register = com.bellano.ishield.RegisterACToInternetExplorerWizardAction",
			"register.active = false",
			"finish = com.bellano.ishield.StartProductFinishUserInputPanelBellano",
			"finish.finishButton = true",
			"finish.productPath = $P(absoluteInstallLocation)/ArchiCAD.exe",
			"finish.fields[0].type = 7",
			"finish.fields[0].choices[0].displayName = Start ArchiCAD",
			"finish.fields[0].choices[0].value = run",
			"finish.fields[0].value = run",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + root + "/AC");

		final JCheckBox box = JobRun.waitFor(JCheckBox.class, "Start ArchiCAD");
		// The cancel button is the finish button; the stand-in's window names it Cancel and asks.
		final JButton button = JobRun.waitFor(JButton.class, "Cancel");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (uncheck) {
					box.doClick();
				}
				button.doClick();
			}
		});
		final JButton yes = JobRun.waitFor(JButton.class, "Yes");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				yes.doClick();
			}
		});
		run.get(20, TimeUnit.SECONDS);
		return tmp;
	}

	@Test
	public void finishWithTheBoxCheckedStartsTheProductThroughTheLauncher() throws Exception {
		File tmp = finish(false);
		File launcherFolder = tmp.listFiles()[0];
		assertEquals("launcher", JobRun.read(new File(launcherFolder, "LauncherAR.exe")));
		assertEquals("cmd.exe /C del \"" + launcherFolder.getPath().replace('/', '\\') + "\\LauncherAR.exe\" & rd \""
			+ launcherFolder.getPath().replace('/', '\\') + "\"", JobRun.read(new File(folder.getRoot(), RUN_ONCE)));
	}

	@Test
	public void aFileOfTheSameNameInTheTempFolderStays() throws Exception {
		JobRun.write(new File(folder.getRoot(), "tmp/LauncherAR.exe"), "another program");
		assertEquals("another program", JobRun.read(new File(finish(false), "LauncherAR.exe")));
	}

	@Test
	public void finishWithTheBoxClearedStartsNothing() throws Exception {
		File tmp = finish(true);
		assertFalse(new File(tmp, "LauncherAR.exe").exists());
		assertFalse(new File(folder.getRoot(), RUN_ONCE).exists());
	}
}
