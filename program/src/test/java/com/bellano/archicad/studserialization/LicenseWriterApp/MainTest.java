/*
 * Checks the licence writer's Main in three ways: activation with a serial the check refuses
 * returns 1 and writes no licence file; main's option parsing fails with exact messages; and
 * --test overrides the given values but keeps an explicit --licensefile. startMain runs main on
 * the event thread, then searches the open frames for the shown ActivationDialog and returns its
 * callback, which is the Main under test.
 */
package com.bellano.archicad.studserialization.LicenseWriterApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reactivation job and the command-line rules of the licence writer. Only serials that the
 * licence check refuses are used.
 */
public class MainTest {
	static final String CURRENT_SERIAL = "SAAAAAAAAAAAAAAAAAAA";
	static final String REFUSED_SERIAL = "SABCDEFGHIJKLMNOPQRS";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void reactivationRefusesSerialsThatFailTheCheck() {
		File licenseFile = new File(folder.getRoot(), "x.lic");
		Main main = new Main("Test User", 30, licenseFile.getPath(), CURRENT_SERIAL);

		// Both serials must give 1, the current one too, since the check refuses it as well.
		assertEquals(1, main.PerformActivate(REFUSED_SERIAL));
		assertEquals(1, main.PerformActivate(CURRENT_SERIAL));
		// The licence path lies in a fresh temp folder, so its absence shows no activation attempt
		// wrote it.
		assertFalse(licenseFile.exists());
	}

	@Test
	public void commandLineRejectsUnknownAndMissingOptions() {
		// Required options are missing here too, yet the unknown one is what gets reported. The
		// second case gives every other option, so the message names only --willexpiredays.
		assertMainFails("Unexpected argument:--bogus", new String[] {"--username", "U", "--bogus"});
		assertMainFails("Required option --willexpiredays missing", new String[] {
			"--username", "U", "--serialnumber", REFUSED_SERIAL, "--licensefile", "x.lic", "--countrycode", "30"});
	}

	@Test
	public void testOptionReplacesGivenValuesButKeepsAGivenLicenseFile() throws Exception {
		String licenseFile = new File(folder.getRoot(), "x.lic").getPath();

		// The given user name and country code are replaced (U becomes Sample Licensee, 1 becomes
		// 30), while the given licence path survives.
		Main main = startMain(new String[] {"--test", "--username", "U", "--countrycode", "1", "--licensefile", licenseFile});
		assertEquals("Sample Licensee", main.username);
		assertEquals("AAAAAAABAAAAAAAA", main.serialNumber);
		assertEquals(30, main.countryCode);
		assertEquals(licenseFile, main.licenseFile);

		// Without --licensefile, --test fills in its own fixed path.
		assertEquals("E:\\ACDev\\trial.lic", startMain(new String[] {"--test"}).licenseFile);
	}

	/**
	 * If main returns normally, fail throws an AssertionError, which is an Error and not an
	 * Exception, so the catch below lets it through and the test fails.
	 */
	static void assertMainFails(String message, String[] args) {
		try {
			Main.main(args);
			fail("no error for " + java.util.Arrays.asList(args));
		} catch (Exception ex) {
			assertEquals(message, ex.getMessage());
		}
	}

	/**
	 * Runs main, which shows the dialog, and returns the callback the dialog was given. Main runs on
	 * the event thread so that building a second dialog cannot race the first one's HTML updates.
	 */
	static Main startMain(final String[] args) throws Exception {
		// invokeAndWait blocks until main has returned, so the dialog exists before the frames are
		// searched. run cannot throw checked exceptions, so they are wrapped.
		java.awt.EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					Main.main(args);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			// Frame.getFrames also lists disposed frames, so isDisplayable skips dialogs that an
			// earlier startMain call in the same VM already disposed.
			if (frames[i] instanceof ActivationDialog && frames[i].isDisplayable()) {
				ActivationDialog dialog = (ActivationDialog) frames[i];
				// Disposing here keeps the next startMain call from finding this dialog again.
				dialog.dispose();
				return (Main) dialog.callback;
			}
		}
		throw new AssertionError("no dialog shown");
	}
}
