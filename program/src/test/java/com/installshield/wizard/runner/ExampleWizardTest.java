package com.installshield.wizard.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the runner's example wizard silently with the program's beans: the copy that runs while no
 * reboot is pending puts the runner's folder into the product's install location, the reboot
 * action flags a reboot, and the condition of the second copy then skips it.
 */
public class ExampleWizardTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exampleCopiesUntilARebootIsFlagged() throws Exception {
        File root = new File(System.getProperty("user.dir")).getParentFile();
        File install = folder.newFolder("install");
        String isHome = System.getProperty("is.home");
        String installDir = System.getProperty("wizard.dir.install");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Wizard wizard;
        try {
            wizard = WizardRunner.run(new String[] { "-silent", "-Dis.home=" + root, "-Dwizard.dir.install=" + install,
                    new File(root, "stubs/src/main/java/com/installshield/wizard/runner/example.wizard").getPath() }, new PrintStream(out, true));
        } finally {
            restore("is.home", isHome);
            restore("wizard.dir.install", installDir);
        }
        File product = new File(install, "Example");
        assertEquals(0, wizard.getExitCode());
        assertTrue(new File(product, "runner/WizardRunner.java").isFile());
        assertTrue(new File(product, "runner/example.wizard").isFile());
        assertFalse(new File(product, "again").exists());
        assertTrue(((SystemUtilService) wizard.getServices().getService("systemUtilService")).isRebootRequired());
        assertTrue(out.toString().contains("welcome.text = This example installs Example into " + product + "."));
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
