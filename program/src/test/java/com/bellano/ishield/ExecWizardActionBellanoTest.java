/*
 * Runs wizard files silently through WizardRunner with their output discarded, then inspects the
 * bean tree. The first test has a shell exec print a support-tool report to a file, reads that
 * file into flags and error serials, and checks the time estimate in the upgrade bean's
 * description. The other two check how the exit code is taken. It is read after the process ends,
 * even when the process closed its streams earlier, and a missing bundled executable leaves the
 * preset exitCode in place.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.WizardTree;
import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CodeMeter support tool: an exec action runs the tool (here a shell script that prints what
 * the tool reports), its output is read into flags, and the upgrade run gets its time estimate.
 */
public class ExecWizardActionBellanoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void supportToolOutputGivesTheUpgradeFlagsAndTimeEstimate() throws Exception {
		File output = new File(folder.getRoot(), "out/check.txt");
		// stdoutDestination sends the exec's output to output, and the reader bean takes it from
		// the same path through outputFilePath.
		WizardTree tree = run("check = com.bellano.ishield.ExecWizardActionBellano",
			"check.command = /bin/sh",
			"check.arguments[0] = -c",
			"check.arguments[1] = printf 'HIDChangeNumber:1\\nFirmwareUpdateNumber:2\\nInternet:yes\\nSN:3-123456 Firmware Error\\nSN:3-654321 HID Error\\n'",
			"check.stdoutDestination = " + output,
			"readgscodemetersupporttoolcheckoutputwizardaction = com.bellano.ishield.ReadGSCodeMeterSupportToolOutputWizardAction",
			"readgscodemetersupporttoolcheckoutputwizardaction.outputFilePath = " + output,
			"describe = com.bellano.ishield.SetGSCodeMeterSupportToolProcessDescription",
			"rungscodemetersuppporttoolupgrade = com.bellano.ishield.ExecWizardActionBellano",
			"rungscodemetersuppporttoolupgrade.command = /bin/true");

		ReadGSCodeMeterSupportToolOutputWizardAction read = (ReadGSCodeMeterSupportToolOutputWizardAction) tree.findWizardBean("readgscodemetersupporttoolcheckoutputwizardaction");
		assertEquals("1", read.getDongleToUpgrade());
		assertEquals("2", read.getDongleToFirmwareUpgrade());
		assertEquals("20", read.getDongleToFirmwareUpgradeRequiredTime());
		// The line "Internet:yes" becomes the flag "1".
		assertEquals("1", read.getGsWebSiteAvailable());
		assertEquals("", read.getSuccess());
		// Each SN line becomes a serial message followed by an error message picked by its error
		// word, Firmware to firmwarefailed and HID to hidupgradefailed. Each line ends with <br>,
		// and all of them sit inside one blockquote.
		assertEquals("<blockquote>$L(GR_Strings, CodeMeterKeyUpgradeProcessFailed.serialnumber.message, 3-123456) $L(GR_Strings, CodeMeterKeyUpgradeProcessFailed.firmwarefailed.message)<br>"
			+ "$L(GR_Strings, CodeMeterKeyUpgradeProcessFailed.serialnumber.message, 3-654321) $L(GR_Strings, CodeMeterKeyUpgradeProcessFailed.hidupgradefailed.message)<br></blockquote>",
			read.getErrorSerials());
		String description = ((ExecWizardActionBellano) tree.findWizardBean("rungscodemetersuppporttoolupgrade")).getDescription();
		// Only the form of the two hh:mm times is checked, not their values.
		assertTrue(description, description.matches("\\$L\\(GR_Strings, CodeMeterKeyUpgradeProcessWithFirmware.message, \\d\\d:\\d\\d, \\d\\d:\\d\\d\\)"));
	}

	@Test(timeout = 20000)
	public void exitCodeIsTakenWhenTheProcessEndsAndAMissingExecutableEndsTheAction() throws Exception {
		// late closes stdout and stderr at once, then sleeps a second and exits with 3. missing
		// names nobundle as its bundle bean, and no bean of that name is defined.
		WizardTree tree = run("late = com.bellano.ishield.ExecWizardActionBellano",
			"late.command = /bin/sh",
			"late.arguments[0] = -c",
			"late.arguments[1] = exec >&- 2>&-; sleep 1; exit 3",
			"missing = com.bellano.ishield.ExecWizardActionBellano",
			"missing.command = tool.exe",
			"missing.bundleExecutable = true",
			"missing.bundleExecutableBeanID = nobundle",
			"missing.exitCode = 5");

		// 3 shows that the code was taken once the process ended, not when its streams closed.
		assertEquals(3, ((ExecWizardActionBellano) tree.findWizardBean("late")).getExitCode());
		// missing ran nothing and kept the preset exit code 5.
		assertEquals(5, ((ExecWizardActionBellano) tree.findWizardBean("missing")).getExitCode());
	}

	@Test(timeout = 20000)
	public void exitCodeIsTakenWithoutWaitingForCompletionWhenTheStreamsCloseFirst() throws Exception {
		// The same script runs without a wizard: right after executeProcess the exit code must be
		// 3, although the streams closed a second before.
		ProcessExecBellano exec = new ProcessExecBellano("/bin/sh", new String[] { "-c", "exec >&- 2>&-; sleep 1; exit 3" });
		exec.executeProcess();

		assertEquals(3, exec.getExitCode());
	}

	/**
	 * Writes the lines as a wizard file and runs it silently. TemporaryFolder.newFile fails when
	 * the file already exists, so each test can call this only once.
	 */
	private WizardTree run(String... lines) throws Exception {
		File wizardFile = folder.newFile("exec.wizard");
		Files.write(wizardFile.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return WizardRunner.run(new String[] { "-silent", wizardFile.getPath() }, new PrintStream(new ByteArrayOutputStream())).getWizardTree();
	}
}
