/*
 * Drives the wizard's finish page and the running-service condition through wizards that JobRun
 * builds from bean definition lines and system settings. The first test starts a wizard set up as
 * Windows on a background task. It clicks through the finish page from the test thread by way of
 * the Swing event thread, then reads captured standard output for the configurator command. The
 * second runs silent wizards in which one bean deactivates the bean mark when the condition holds.
 * It compares mark before and while a copy of /bin/sleep runs at the module's program path.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starting the server: the finish page offers it and, when the user leaves it checked, Finish
 * unpacks the launcher into the temporary folder and starts it with the master module's
 * configurator (a Windows program: here the start itself fails, the launcher being no program of
 * this machine); and the condition that tells whether the server's service runs.
 */
public class BIMServerStartTest {

	/**
	 * Each test gets a fresh root for the fake IS home, the file-based registry and the temp
	 * folder, so runs cannot see one another's files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 60000)
	public void finishWithStartCheckedLaunchesTheConfiguratorOfTheMaster() throws Exception {
		File root = folder.getRoot();
		File isHome = JobRun.isHome(root, "WinRegistryUtils");
		JobRun.write(new File(isHome, "Programs/LauncherAR.exe"), "launcher");
		JobRun.write(new File(root, "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/BIM Server/BIM Server Path.val"), "C:/Bellano/BIM Server");
		JobRun.write(new File(root, "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/BIM Server/Master Module Version.val"), "2200");
		File temp = folder.newFolder("temp");
		// A file already holding the launcher's name shows that unpacking does not overwrite what
		// is in the temp folder.
		JobRun.write(new File(temp, "LauncherAR.exe"), "another program");
		String panel = "bimserverfinishuserinputpanelgraphisoft";

		PrintStream stdout = System.out;
		ByteArrayOutputStream printout = new ByteArrayOutputStream();
		// The started process only shows up as "executeProcess as:" lines on standard output, so
		// output is captured; the finally block restores it even when a wait fails.
		System.setOut(new PrintStream(printout, true, "UTF-8"));
		try {
			// java.io.tmpdir is pointed at temp so the unpacked launcher lands where the asserts
			// look, and the detection bean is inactive so only the registry values given here
			// count.
			FutureTask<Wizard> run = JobRun.start(root, new String[] { "os.name=Windows 10", "is.home=" + isHome,
				"wizard.registry.dir=" + root + "/registry", "java.io.tmpdir=" + temp },
				"getmodulebimserverinformationwizardaction = com.bellano.ishield.GetModuleBIMServerInformationWizardAction",
				"getmodulebimserverinformationwizardaction.active = false",
				panel + " = com.bellano.ishield.BIMServerFinishUserInputPanelBellano", panel + ".finishButton = true",
				panel + ".fields[0].type = 1", panel + ".fields[0].value = BIM Server is installed.",
				panel + ".fields[1].type = 7", panel + ".fields[1].choices[0].displayName = Start BIM Server",
				panel + ".fields[1].choices[0].value = run");

			final JCheckBox start = JobRun.waitFor(JCheckBox.class, "Start BIM Server");
			final JButton finish = JobRun.waitFor(JButton.class, "Cancel");
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					start.doClick();
				}
			});
			// Queued rather than waited for, because the click leads to a Yes prompt that this
			// thread must still find and press while the click may be in progress.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					finish.doClick();
				}
			});
			final JButton yes = JobRun.waitFor(JButton.class, "Yes");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					yes.doClick();
				}
			});
			// The wizard ends only after Yes is pressed; this wait, inside the test's 60 s limit,
			// also rethrows any failure of the wizard run.
			run.get(30, TimeUnit.SECONDS);
		} finally {
			System.setOut(stdout);
		}

		// a file of the same name in the temp folder stays; the launcher is put into a new folder
		assertEquals("another program", JobRun.read(new File(temp, "LauncherAR.exe")));
		// temp holds one plain file and the folder made by unpacking, so that folder is the only
		// directory listed.
		File[] launcherFolder = temp.listFiles(File::isDirectory);
		assertEquals("launcher", JobRun.read(new File(launcherFolder[0], "LauncherAR.exe")));
		String out = printout.toString("UTF-8");
		// Worked example: the path value C:/Bellano/BIM Server and version 2200 become
		// C:\Bellano\BIM Server\Server Modules\2200\TeamworkServer\Bim Server Configurator.exe,
		// given -startall.
		assertTrue(out, out.contains("executeProcess as: C:\\Bellano\\BIM Server\\Server Modules\\2200\\TeamworkServer\\Bim Server Configurator.exe\n"
			+ "executeProcess as: -startall"));
	}

	@Test
	public void serviceRunsWhenAProcessOfItsProgramIsListed() throws Exception {
		File program = new File(folder.getRoot(), "Server Modules/2150/TeamworkServer/TeamworkServer");
		program.getParentFile().mkdirs();
		// Any long-running program would do; sleep is copied so a process with the module
		// program's path appears in the process list.
		Files.copy(new File("/bin/sleep").toPath(), program.toPath());
		program.setExecutable(true);
		String[] lines = { "running = com.bellano.ishield.SetWizardBeanActiveProperty", "running.stringBeanId = mark",
			"running.booleanActive = false", "running.condition = com.bellano.ishield.IsRunningNewStyleBIMServerServiceWizardBeanCondition",
			"running.condition.serviceName = BIM Server 2150", "running.condition.relativeServicePath = server modules/2150/TeamworkServer/TeamworkServer",
			"mark = com.bellano.ishield.GSWaitWizardAction", "mark.seconds = 0" };
		String[] mac = { "os.name=Mac OS X", "is.home=" + JobRun.isHome(folder.getRoot(), "GSMacUtils") };

		// No process runs yet, so the condition is false and mark keeps its active state.
		assertTrue(JobRun.silent(folder.getRoot(), mac, lines).getWizardTree().findWizardBean("mark").isActive());

		// The argument 30 keeps the process alive well past the two checks below; destroy in
		// finally stops it whichever way they end.
		Process server = new ProcessBuilder(program.getPath(), "30").start();
		try {
			assertFalse(JobRun.silent(folder.getRoot(), mac, lines).getWizardTree().findWizardBean("mark").isActive());
			// no service manager on this machine: the Windows side finds no running service
			assertTrue(JobRun.silent(folder.getRoot(), new String[] { "os.name=Windows 10" }, lines).getWizardTree().findWizardBean("mark").isActive());
		} finally {
			server.destroy();
		}
	}
}
