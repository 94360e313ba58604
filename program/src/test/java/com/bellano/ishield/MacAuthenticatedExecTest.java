/*
 * Each test runs a silent wizard through JobRun with os.name set to Mac or Windows and is.home set
 * to an IS_HOME folder that setUp prepares. The tests then check files, permissions or exit codes
 * that the exec actions leave behind. The tests that need real administrator rights are skipped
 * unless the shell check finds them. Two tests have no assertions and pass simply by ending within
 * their timeout.
 */
package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.read;
import static com.bellano.ishield.HotfixTesting.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.io.InputStreamReader;
import java.io.BufferedReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Commands run with administrator rights on the Mac: the arguments handed on by
 * SetRunParametersWizardAction, the command started through the RunPrivileged helper packed from
 * IS_HOME, and the work done through the authentication service.
 */
public class MacAuthenticatedExecTest {

	/**
	 * A new folder for each test; it holds the wizard file, the IS_HOME folder and the files the
	 * commands touch.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set again before each test by setUp.
	 */
	private File isHome;

	@Before
	public void setUp() throws Exception {
		// Makes IS_HOME with the GSMacUtils library in lib, then copies the RunPrivileged program,
		// found relative to java.library.path, into its Programs folder.
		isHome = JobRun.isHome(folder.getRoot(), "GSMacUtils");
		write(new File(isHome, "Programs/RunPrivileged"), read(new File(System.getProperty("java.library.path"), "../../programs/RunPrivileged")));
	}

	/**
	 * os.name and is.home reach the runner as -D settings for this one run, and JobRun puts the
	 * old values back afterwards.
	 */
	private Wizard run(String os, String... lines) throws Exception {
		return JobRun.silent(folder.getRoot(), new String[] { "os.name=" + os, "is.home=" + isHome }, lines);
	}

	/**
	 * Administrator rights are had here only by the super user (or through sudo without a password).
	 */
	private static boolean administrator() throws Exception {
		// Exits 0 when the user id is 0 or when sudo -n, which never asks for a password,
		// succeeds.
		Process id = Runtime.getRuntime().exec(new String[] { "sh", "-c", "[ $(id -u) = 0 ] || sudo -n true" });
		return id.waitFor() == 0;
	}

	@Test
	public void parametersSetBeforeHandAreRunWithAdministratorRights() throws Exception {
		// Without administrator rights the test is skipped, not failed.
		assumeTrue(administrator());
		File output = new File(folder.getRoot(), "output.txt");

		// /usr/bin/env runs sh -c with the script. $0 is the fourth parameter, $P(displayName),
		// resolved from the product bean to "Addon". So a run as root prints "Addon user 0" and
		// exits with 3.
		Wizard wizard = run("Mac OS X",
			"setrunparameterswizardaction = com.bellano.ishield.SetRunParametersWizardAction",
			"setrunparameterswizardaction.execWizardActionId = runasadmin",
			"setrunparameterswizardaction.parameters[0] = sh",
			"setrunparameterswizardaction.parameters[1] = -c",
			"setrunparameterswizardaction.parameters[2] = echo $0 user $(id -u); exit 3",
			"setrunparameterswizardaction.parameters[3] = $P(displayName)",
			"runasadmin = com.bellano.ishield.GSMacAuthenticatedExecWizardAction",
			"runasadmin.command = /usr/bin/env",
			"runasadmin.stdoutDestination = " + output,
			"product:addon = com.installshield.product.Product",
			"product:addon.displayName = Addon");

		// The trailing newline is echo's; the exit code 3 comes from the script's exit.
		assertEquals("Addon user 0\n", read(output));
		assertEquals(3, ((GSMacAuthenticatedExecWizardAction) wizard.getWizardTree().findWizardBean("runasadmin")).getExitCode());
	}

	@Test
	public void onWindowsTheParametersGoToTheFrameworksExecAction() throws Exception {
		File output = new File(folder.getRoot(), "output.txt");

		// With a Windows os.name the parameters go to the framework's ExecWizardAction, here
		// /bin/touch with the output path as its only argument.
		run("Windows 10",
			"setrunparameterswizardaction = com.bellano.ishield.SetRunParametersWizardAction",
			"setrunparameterswizardaction.execWizardActionId = exec",
			"setrunparameterswizardaction.parameters[0] = " + output,
			"exec = com.installshield.wizardx.actions.ExecWizardAction",
			"exec.command = /bin/touch");

		// The file exists only if the parameter reached the command.
		assertTrue(output.exists());
	}

	/**
	 * Has no assertion: it passes when the silent run returns within 20 seconds instead of
	 * hanging.
	 */
	@Test(timeout = 20000)
	public void aCommandThatCannotStartEndsTheActionThatDoesNotWait() throws Exception {
		run("Mac OS X",
			"exec = com.bellano.ishield.GSMacAuthenticatedExecWizardAction",
			"exec.command = " + folder.getRoot() + "/missing",
			"exec.authenticated = false",
			"exec.waitForCompletion = false");
	}

	@Test(timeout = 20000)
	public void anExecutableMissingFromTheBuildEndsTheAction() throws Exception {
		// Also passes by returning within the timeout, here with bundleExecutable set and a
		// command that does not exist.
		run("Mac OS X",
			"exec = com.bellano.ishield.GSMacAuthenticatedExecWizardAction",
			"exec.command = " + folder.getRoot() + "/missing",
			"exec.bundleExecutable = true");
	}

	@Test
	public void aFileOfTheSameNameInTheTempFolderStays() throws Exception {
		// tmp becomes java.io.tmpdir for the run and already holds a file named RunPrivileged; its
		// content must be unchanged afterwards.
		File tmp = folder.newFolder("tmp");
		write(new File(tmp, "RunPrivileged"), "another program");
		JobRun.silent(folder.getRoot(), new String[] { "os.name=Mac OS X", "is.home=" + isHome, "java.io.tmpdir=" + tmp },
			"exec = com.bellano.ishield.GSMacAuthenticatedExecWizardAction",
			"exec.command = /bin/true",
			"exec.authenticated = false");
		assertEquals("another program", read(new File(tmp, "RunPrivileged")));
	}

	@Test
	public void serverDataFolderIsDeletedAndListedFilesMadeReadOnlyThroughTheService() throws Exception {
		assumeTrue(administrator());
		// A data folder with a nested file and a log; the test expects the whole folder to be gone
		// after the run.
		File data = folder.newFolder("Data");
		write(new File(data, "Projects/Project 1/project.bin"), "data");
		write(new File(data, "server.log"), "log");
		// Made executable and writable for everyone, so that the -rw-r--r-- checked later shows
		// the permissions were changed.
		File settings = write(new File(folder.getRoot(), "settings.plist"), "settings");
		settings.setExecutable(true, false);
		settings.setWritable(true, false);

		// The command word DELETEFOUNDBIMSERVERDATA takes the data folder as its argument. The
		// second action runs /bin/true and lists the settings file under runchmods.
		run("Mac OS X",
			"deletefoundbimserverdata = com.bellano.ishield.GSMacAuthenticatedExecWizardAction",
			"deletefoundbimserverdata.command = DELETEFOUNDBIMSERVERDATA",
			"deletefoundbimserverdata.arguments[0] = " + data,
			"chmods = com.bellano.ishield.GSMacAuthenticatedExecWizardAction",
			"chmods.command = /bin/true",
			"chmods.runchmods[0] = " + settings);

		assertFalse(data.exists());
		assertEquals("-rw-r--r--", permissions(settings));
	}

	/**
	 * Returns the first ten characters of the ls -l line, the type and mode string, e.g.
	 * "-rw-r--r--"; it fails with the line as message when ls printed nothing.
	 */
	private static String permissions(File file) throws Exception {
		Process ls = Runtime.getRuntime().exec(new String[] { "ls", "-l", file.getPath() });
		BufferedReader in = new BufferedReader(new InputStreamReader(ls.getInputStream()));
		String line = in.readLine();
		ls.waitFor();
		assertTrue(line, line != null);
		return line.substring(0, 10);
	}
}
