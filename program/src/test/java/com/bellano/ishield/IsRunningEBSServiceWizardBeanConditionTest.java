package com.bellano.ishield;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Whether the server's service runs from this installation, on the Mac branch (the process list):
 * a copy of sleep made here, started as the service, stands for it.
 */
public class IsRunningEBSServiceWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process service;

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void runsOnlyWhenStartedFromThisInstallation() throws Exception {
		File installed = new File(folder.getRoot(), "BIMcloud/BIMcloud Server/TeamworkServer/EBSService");
		File other = new File(folder.getRoot(), "Other/BIMcloud Server/TeamworkServer/EBSService");
		for (File f : new File[] { installed, other }) {
			f.getParentFile().mkdirs();
			Files.copy(new File("/bin/sleep").toPath(), f.toPath());
			f.setExecutable(true);
		}
		assertFalse(running());

		service = new ProcessBuilder(other.getPath(), "60").start();
		assertFalse(running());
		service.destroy();

		service = new ProcessBuilder(installed.getPath(), "60").start();
		assertTrue(running());
	}

	/**
	 * Whether the bean under the condition ran during the walk: it turns the marker bean on.
	 */
	private boolean running() throws Exception {
		return JobRun.silent(folder.getRoot(), new String[] { "os.name=Mac OS X" },
			"marker = com.bellano.ishield.UserInputPanelBellano", "marker.active = false",
			"running = com.bellano.ishield.SetWizardBeanActiveProperty",
			"running.stringBeanId = marker",
			"running.booleanActive = true",
			"running.condition = com.bellano.ishield.IsRunningEBSServiceWizardBeanCondition",
			"running.condition.serviceName = EBSService",
			"running.condition.relativeServicePath = BIMcloud Server/TeamworkServer",
			"product:bs = com.installshield.product.Product",
			"product:bs.installLocation = " + new File(folder.getRoot(), "BIMcloud")).getWizardTree().findWizardBean("marker").isActive();
	}
}
