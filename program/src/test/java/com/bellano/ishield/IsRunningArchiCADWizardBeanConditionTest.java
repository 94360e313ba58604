package com.bellano.ishield;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hotfix must not replace the files of a running ArchiCAD: on the Mac branch the condition asks
 * the Mac utilities service whether the application bundle in the install location runs (here a
 * copy of sleep started from the bundle), and an automatic hotfix logs why it stops.
 */
public class IsRunningArchiCADWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;
	private File ac21;
	private File binary;
	private Wizard wizard;

	@Before
	public void setUp() throws Exception {
		hotfix = new HotfixFixture(folder.getRoot());
		ac21 = folder.newFolder("ArchiCAD 21");
		binary = new File(ac21, "ArchiCAD 21.app/Contents/MacOS/ArchiCAD");
		binary.getParentFile().mkdirs();
		Files.copy(Paths.get("/bin/sleep"), binary.toPath());
		binary.setExecutable(true);
	}

	@Test
	public void aRunningArchiCADStopsTheHotfixAndIsLogged() throws Exception {
		Process archiCAD = new ProcessBuilder(binary.getPath(), "60").start();
		try {
			waitUntilRunning(binary.toPath());
			assertTrue(runningPageRuns());
			String log = ((StartAutoHotfixLog)wizard.getWizardTree().findWizardBean("startautohotfixlog")).getMessage();
			assertTrue(log, log.endsWith("The application in " + ac21 + " is running. Quit it and run the update again."));
		} finally {
			archiCAD.destroy();
			archiCAD.waitFor();
		}
		assertFalse(runningPageRuns());
	}

	/**
	 * Runs the wizard on the Mac branch and evaluates the condition of the page that tells the user
	 * to quit ArchiCAD.
	 */
	private boolean runningPageRuns() throws Exception {
		List<String> lines = Arrays.asList(
			"play = com.bellano.ishield.PlayHotfixWizardAction",
			"play.auto = YES",
			"startautohotfixlog = com.bellano.ishield.StartAutoHotfixLog",
			"runningarchicad = com.bellano.ishield.GSWelcomePanel",
			"runningarchicad.condition = com.bellano.ishield.IsRunningArchiCADWizardBeanCondition",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + ac21,
			"product:ac.key.version.major = 21",
			"product:ac.key.version.minor = 0");
		String osName = System.getProperty("os.name");
		System.setProperty("os.name", "Mac OS X");
		try {
			wizard = hotfix.run(lines);
			return wizard.getWizardTree().findWizardBean("runningarchicad").conditionsTrue();
		} finally {
			System.setProperty("os.name", osName);
			HotfixFixture.resetOS();
		}
	}

	private static void waitUntilRunning(Path binary) throws Exception {
		for (int i = 0; i < 50; i++) {
			for (File process : new File("/proc").listFiles()) {
				try {
					if (Files.readSymbolicLink(new File(process, "exe").toPath()).equals(binary)) {
						return;
					}
				} catch (Exception e) {
					// not a process of ours, or gone
				}
			}
			Thread.sleep(100);
		}
	}
}
