/*
 * Each test builds a silent wizard whose commands point at the script from script(). That script
 * appends its arguments as one line to ran.txt, so ran() returns the calls in the order they were
 * made. os.name simulates Windows, and the registry is a folder of .val files under
 * wizard.registry.dir, with UNINSTALL as the path of its Uninstall key. The tests cover finding
 * the CodeMeter product code and handing it to the 64- and 32-bit execs, an install-time action
 * whose command has large output or cannot start, and handing arguments on and resolving them.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizardx.actions.ExecWizardAction;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * External commands: actions that set or resolve the command lines of the exec actions that run
 * later, and a product action that runs its command at install. The commands here are a script
 * that notes how it was called.
 */
public class ExecCommandsTest {

	/**
	 * Each subfolder here is one Uninstall entry, and its DisplayName.val file holds the display
	 * name that the tests search through.
	 */
	private static final String UNINSTALL = "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/Uninstall/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String script() throws IOException {
		File script = new File(folder.getRoot(), "run.sh");
		// "$*" joins the arguments with single spaces, so a call with /qn and /x{BBB} logs "/qn
		// /x{BBB}". The file is appended to, one line per call.
		JobRun.write(script, "#!/bin/sh\necho \"$*\" >> '" + folder.getRoot() + "/ran.txt'\n");
		script.setExecutable(true);
		return script.getPath();
	}

	private String ran() throws IOException {
		return JobRun.read(new File(folder.getRoot(), "ran.txt"));
	}

	@Test
	public void codeMeterIsUninstalledByTheProductCodeFoundInTheRegistry() throws Exception {
		File root = folder.getRoot();
		String run = script();
		// Three entries, of which only {BBB} ends up in the commands checked below.
		JobRun.write(new File(root, UNINSTALL + "CodeMeter/DisplayName.val"), "CodeMeter Runtime Kit");
		JobRun.write(new File(root, UNINSTALL + "{AAA}/DisplayName.val"), "Other");
		JobRun.write(new File(root, UNINSTALL + "{BBB}/DisplayName.val"), "CodeMeter Runtime Kit v6.90");
		// cmid hands the found id to run64 and uninstall32. run64 fills install64 and uninstall64
		// from its instRun64/instCmdLine64 and unInstRun64/unInstCmdLine64 settings, replacing
		// their preset msiexec commands, and {0} stands for the id.
		SilentWizard wizard = new SilentWizard(root,
			"cmid = com.bellano.ishield.SetRealInstalledCodeMeterIDWizardAction",
			"cmid.setRunParameters64WizardActionId = run64",
			"cmid.execWizardActionId = uninstall32",
			"run64 = com.bellano.ishield.SetRunParameters64WizardAction",
			"run64.execWizardActionId = install64",
			"run64.instRun64 = " + run,
			"run64.instCmdLine64[0] = /i",
			"run64.instCmdLine64[1] = $P(absoluteInstallLocation)/CodeMeter64.msi",
			"run64.execWizardActionUninstallId = uninstall64",
			"run64.unInstRun64 = " + run,
			"run64.unInstCmdLine64[0] = /qn",
			"run64.unInstCmdLine64[1] = /x{0}",
			"install64 = com.installshield.wizardx.actions.ExecWizardAction",
			"install64.command = msiexec",
			"uninstall64 = com.installshield.wizardx.actions.ExecWizardAction",
			"uninstall64.command = msiexec",
			"uninstall32 = com.installshield.wizardx.actions.ExecWizardAction",
			"uninstall32.command = " + run,
			"uninstall32.arguments[0] = /qn",
			"uninstall32.arguments[1] = /x{0}",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + root + "/AC");
		wizard.run("-Dos.name=Windows 10", "-Dis.home=" + wizard.isHome(), "-Dwizard.registry.dir=" + root + "/registry");

		// The three calls come in bean order: install64 with the resolved .msi path, then
		// uninstall64 and uninstall32, each with {0} replaced by {BBB}.
		assertEquals("/i " + root + "/AC/CodeMeter64.msi\n/qn /x{BBB}\n/qn /x{BBB}\n", ran());
	}

	/**
	 * Here run64 has no command lines set, yet the id must still reach the 32-bit uninstall, which
	 * makes the only call.
	 */
	@Test
	public void codeMeterIdReachesThe32BitUninstallWhenThe64BitOneHasNoArguments() throws Exception {
		File root = folder.getRoot();
		String run = script();
		JobRun.write(new File(root, UNINSTALL + "{BBB}/DisplayName.val"), "CodeMeter Runtime Kit v6.90");
		SilentWizard wizard = new SilentWizard(root,
			"cmid = com.bellano.ishield.SetRealInstalledCodeMeterIDWizardAction",
			"cmid.setRunParameters64WizardActionId = run64",
			"cmid.execWizardActionId = uninstall32",
			"run64 = com.bellano.ishield.SetRunParameters64WizardAction",
			"uninstall32 = com.installshield.wizardx.actions.ExecWizardAction",
			"uninstall32.command = " + run,
			"uninstall32.arguments[0] = /qn",
			"uninstall32.arguments[1] = /x{0}");
		wizard.run("-Dos.name=Windows 10", "-Dis.home=" + wizard.isHome(), "-Dwizard.registry.dir=" + root + "/registry");

		assertEquals("/qn /x{BBB}\n", ran());
	}

	/**
	 * The timeout stops a hang. The command prints a million bytes before it writes ran.txt, and a
	 * process whose output is not read can block once its pipe fills.
	 */
	@Test(timeout = 20000)
	public void aCommandWithLongOutputRunsToItsEndAtInstall() throws Exception {
		File root = folder.getRoot();
		new SilentWizard(root,
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + root + "/AC",
			"product:ac/now = com.bellano.ishield.ImmediatelyExecInstallAction",
			"product:now.command = /bin/sh",
			"product:now.arguments[0] = -c",
			"product:now.arguments[1] = head -c 1000000 /dev/zero; echo done > '" + root + "/ran.txt'").run("-Dos.name=Windows 10",
				"-Dwizard.vpd.file=" + root + "/vpd");

		// "done" is written only after all of the output, so its presence shows the command ran to
		// its end.
		assertEquals("done\n", ran());
	}

	@Test
	public void aCommandThatCannotStartFailsItsInstallStep() throws Exception {
		File root = folder.getRoot();
		SilentWizard wizard = new SilentWizard(root,
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + root + "/AC",
			"product:ac/now = com.bellano.ishield.ImmediatelyExecInstallAction",
			"product:now.command = " + root + "/missing",
			"product:now.arguments[0] = -x");
		wizard.run("-Dos.name=Windows 10", "-Dwizard.vpd.file=" + root + "/vpd");

		// A program that cannot start makes the install step fail, reported in the wizard output
		// as an error naming the InstallAction bean, the action now, and the IOException.
		assertTrue(wizard.out, wizard.out.contains("[err] install (InstallAction): now: java.io.IOException: Cannot run program \"" + root + "/missing\""));
	}

	/**
	 * setargs gives tool its arguments with $P resolved. resolve resolves the $P in exec's own
	 * arguments. now runs a single command string with its arguments after a space.
	 */
	@Test
	public void argumentsAreHandedOnResolvedAndRunAtInstall() throws Exception {
		File root = folder.getRoot();
		String run = script();
		Wizard wizard = new SilentWizard(root,
			"setargs = com.bellano.ishield.SetExecWizardActionArgumentWizardAction",
			"setargs.execWizardActionId = tool",
			"setargs.arguments[0] = -in",
			"setargs.arguments[1] = $P(absoluteInstallLocation)",
			"resolve = com.bellano.ishield.ResolveExecArgumentsWizardAction",
			"resolve.execWizardActionId = exec",
			"tool = com.bellano.ishield.ExecWizardActionBellano",
			"tool.command = " + run,
			"tool.waitForCompletion = true",
			"exec = com.installshield.wizardx.actions.ExecWizardAction",
			"exec.command = " + run,
			"exec.arguments[0] = $P(absoluteInstallLocation)/x",
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + root + "/AC",
			"product:ac/now = com.bellano.ishield.ImmediatelyExecInstallAction",
			"product:now.command = " + run + " installing $P(absoluteInstallLocation)").run("-Dos.name=Windows 10",
				"-Dwizard.vpd.file=" + root + "/vpd");

		// exec's argument array itself now holds the resolved path.
		assertArrayEquals(new String[] { root + "/AC/x" }, ((ExecWizardAction) wizard.getWizardTree().findWizardBean("exec")).getArguments());
		// Three calls in order: tool with -in and the folder, exec with the resolved path, and the
		// install-time command.
		assertEquals("-in " + root + "/AC\n" + root + "/AC/x\ninstalling " + root + "/AC\n", ran());
	}
}
