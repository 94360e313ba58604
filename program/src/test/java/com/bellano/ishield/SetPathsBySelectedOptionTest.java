/*
 * The run helper builds a silent wizard on a Mac setting. It holds a setup type panel already set
 * to server and a SetPathsBySelectedOption action with one entry per setup type. After these come
 * the beans a test adds, then the product. The property helper reads bean properties by name, so
 * the tests can check which values reached the product and the target beans.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The install folder, program group and Add/Remove Programs name that go with the setup type the
 * user chose.
 */
public class SetPathsBySelectedOptionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Wizard run(String... beans) throws Exception {
		// Each optionPaths entry splits at semicolons into four parts: setup type id, install
		// folder, program group and Add/Remove name. With server selected, the expected values are
		// Addon Server, Addon Server Group and Addon Server 25.
		List<String> lines = new ArrayList<String>(Arrays.asList(
			"options = com.bellano.ishield.SetupTypePanelBellano",
			"options.setupTypes[0].id = typical",
			"options.setupTypes[0].displayName = Typical",
			"options.setupTypes[1].id = server",
			"options.setupTypes[1].displayName = Server",
			"options.selectedSetupTypeId = server",
			"setpathsbyselectedoption = com.bellano.ishield.SetPathsBySelectedOption",
			"setpathsbyselectedoption.optionPaths[0] = typical;Addon;Addon;Addon",
			"setpathsbyselectedoption.optionPaths[1] = server;Addon Server;Addon Server Group;Addon Server 25"));
		// The extra beans go after the action and before the product lines, so each test decides
		// which target beans exist.
		lines.addAll(Arrays.asList(beans));
		lines.add("product:addon = com.installshield.product.Product");
		lines.add("product:addon.installLocation = $D(install)/Addon");
		// wizard.dir.install points at the temporary folder, so the product's $D(install)/Addon
		// starts there until the action replaces the folder.
		return JobRun.silent(folder.getRoot(), new String[] { "os.name=Mac OS X", "wizard.dir.install=" + folder.getRoot() }, lines.toArray(new String[lines.size()]));
	}

	/**
	 * Finds the named property through java.beans introspection and calls its getter, so no cast
	 * per bean class is needed. A name with no such property ends in an AssertionError that names
	 * the bean and the property.
	 */
	private static Object property(Wizard wizard, String beanId, String name) throws Exception {
		Object bean = wizard.getWizardTree().findWizardBean(beanId);
		for (PropertyDescriptor p : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
			if (p.getName().equals(name)) {
				return p.getReadMethod().invoke(bean);
			}
		}
		throw new AssertionError(beanId + " has no " + name);
	}

	@Test
	public void setupTypeChosenGivesTheInstallFolderProgramGroupAndAddRemoveName() throws Exception {
		Wizard wizard = run(
			"startmenudestinationgraphisoft = com.bellano.ishield.StartMenuDestinationBellano",
			"startmenudestinationgraphisoft.active = false",
			"createaddremovewizardaction = com.bellano.ishield.CreateAddRemoveWizardAction",
			"createaddremovewizardaction.active = false");

		// The absolute install location must be the temporary folder joined with the server
		// entry's folder, Addon Server, not Addon.
		assertEquals(folder.getRoot() + "/Addon Server", wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
		assertEquals("Addon Server Group", property(wizard, "startmenudestinationgraphisoft", "startMenuDestination"));
		assertEquals("Addon Server 25", property(wizard, "createaddremovewizardaction", "addRemoveString"));
	}

	@Test
	public void addRemoveNameIsSetAlsoWhereNoStartMenuPanelIs() throws Exception {
		// There is no start menu bean in this run, so the action must still reach the Add/Remove
		// bean.
		Wizard wizard = run(
			"createaddremovewizardaction = com.bellano.ishield.CreateAddRemoveWizardAction",
			"createaddremovewizardaction.active = false");

		assertEquals("Addon Server 25", property(wizard, "createaddremovewizardaction", "addRemoveString"));
	}
}
