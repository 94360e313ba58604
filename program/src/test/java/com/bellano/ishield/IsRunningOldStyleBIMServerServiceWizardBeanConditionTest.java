/*
 * Runs a silent wizard on the Mac branch whose ExecWizardAction touches a marker file only when
 * IsRunningOldStyleBIMServerServiceWizardBeanCondition holds, so the file's existence tells
 * whether the warning would show. A copy of sleep named TeamworkServerManager stands for the
 * running server manager.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The warning shown while the old-style server manager runs, as the Mac finds it in the process
 * list.
 */
public class IsRunningOldStyleBIMServerServiceWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call uses its own file name, so a marker from the first run cannot answer the second.
	 */
	private File warn(String name) throws Exception {
		File warned = new File(folder.getRoot(), name);
		JobRun.silent(folder.getRoot(), new String[] { "os.name=Mac OS X" },
			"warn = com.installshield.wizardx.actions.ExecWizardAction",
			"warn.command = /bin/touch",
			"warn.arguments[0] = " + warned,
			"warn.condition = com.bellano.ishield.IsRunningOldStyleBIMServerServiceWizardBeanCondition");
		return warned;
	}

	@Test
	public void warnsOnlyWhileTheServerManagerRuns() throws Exception {
		// The copy has to carry the manager's name so that the process list shows it under that
		// name.
		File manager = new File(folder.newFolder("TeamworkServer"), "TeamworkServerManager");
		Files.copy(new File("/bin/sleep").toPath(), manager.toPath());
		manager.setExecutable(true);
		Process running = new ProcessBuilder(manager.getPath(), "60").start();
		try {
			assertTrue(warn("while.txt").exists());
		} finally {
			// The process is stopped and waited for even when the check fails, so the second run
			// sees it gone.
			running.destroy();
			running.waitFor();
		}
		assertFalse(warn("after.txt").exists());
	}
}
