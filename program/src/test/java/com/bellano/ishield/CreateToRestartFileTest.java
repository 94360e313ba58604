package com.bellano.ishield;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Mac clean-up after an install: the file /tmp/torestart tells that the machine restarts,
 * only when a restart is needed and the user chose it on the reboot page.
 */
public class CreateToRestartFileTest {

	private static final File TORESTART = new File("/tmp/torestart");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		TORESTART.delete();
	}

	@Test
	public void theRestartIsMarkedOnlyWhenItIsNeededAndChosen() throws Exception {
		run(true, true);
		assertTrue(TORESTART.exists());

		run(true, false);
		assertFalse(TORESTART.exists());

		TORESTART.createNewFile();
		run(false, true);
		assertFalse(TORESTART.exists());
	}

	private void run(boolean required, boolean chosen) throws Exception {
		new SilentWizard(folder.getRoot(),
			"setrebootrequired = com.bellano.ishield.SetRebootRequired",
			"setrebootrequired.active = " + required,
			"rebootPanel = com.installshield.wizardx.panels.RebootPanel",
			"rebootPanel.active = false",
			"rebootPanel.rebootSelected = " + chosen,
			"createtorestartfile = com.bellano.ishield.CreateToRestartFile").run();
	}
}
