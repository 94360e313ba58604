/*
 * Checks two registry-based conditions on the installed server: whether it is configured and
 * whether it is registered. value() writes a value file under a server's key in a temporary
 * HKEY_LOCAL_MACHINE folder. state() runs a silent wizard with one bean per condition and reports
 * both results as "configured registered".
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Whether the installed server was configured and registered, as its registry values tell: the
 * conditions that decide the hotfix's configure and register steps.
 */
public class ServerRegistrationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aServerIsConfiguredByAPositiveValueAndRegisteredByAnyText() throws Exception {
		// With no registry values at all, both conditions are false.
		assertEquals("false false", state());

		// A configured value of "0" does not count, and an empty registered value does not count
		// either.
		value("BIM Server", "configured", "0");
		value("BIM Server", "registered", "");
		assertEquals("false false", state());

		// "1" marks the server configured, and any non-empty text marks it registered.
		value("BIM Server", "configured", "1");
		value("BIM Server", "registered", "Company");
		assertEquals("true true", state());

		// Emptying the first server's registered value while the other server has text keeps
		// registered true. Text under either server key is enough.
		value("BIM Server", "registered", "");
		value("Teamwork Server", "registered", "Company");
		assertEquals("true true", state());
	}

	private void value(String server, String name, String text) throws Exception {
		// The key path is "<root>/registry/HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/<server>", which
		// matches the registry folder that state() passes to the run.
		File key = new File(folder.getRoot(), "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/" + server);
		key.mkdirs();
		Files.write(new File(key, name + ".val").toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Runs two pages, one shown when the server is configured, one when it is registered; tells
	 * which of them run.
	 */
	private String state() throws Exception {
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"configure = com.bellano.ishield.DummyRealRunningWizardAction",
			"configure.condition = com.bellano.ishield.IsConfiguredTWSWizardBeanCondition",
			"register = com.bellano.ishield.DummyRealRunningWizardAction",
			"register.condition = com.bellano.ishield.IsRegisteredTWSWizardBeanCondition");
		String registry = "-Dwizard.registry.dir=" + new File(folder.getRoot(), "registry");
		// The registry folder reaches the run as a "-D" option.
		Wizard run = wizard.run("-Dis.home=" + wizard.isHome(), registry);
		// conditionsTrue() is evaluated here after the run, so the same folder is also set as a
		// system property for those calls. The finally block clears it so later tests do not see
		// it.
		System.setProperty("wizard.registry.dir", new File(folder.getRoot(), "registry").getPath());
		try {
			return run.getWizardTree().findWizardBean("configure").conditionsTrue() + " " + run.getWizardTree().findWizardBean("register").conditionsTrue();
		} finally {
			System.clearProperty("wizard.registry.dir");
		}
	}
}
