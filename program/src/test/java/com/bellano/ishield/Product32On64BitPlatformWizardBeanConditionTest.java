package com.bellano.ishield;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A 32-bit product on 64-bit Windows: the Wow6432Node key of the registry store (made here) tells
 * a 64-bit Windows; a wizard that carries its own 32/64-bit beans does not count.
 */
public class Product32On64BitPlatformWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void trueOnlyOn64BitWindowsWithoutThe3264Beans() throws Exception {
		assertFalse(x86());

		JobRun.write(new File(folder.getRoot(), "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Wow6432Node/Microsoft/Windows NT/CurrentVersion/CurrentVersion.val"), "6.3");
		assertTrue(x86());
		assertFalse(x86("for3264wizardaction = com.bellano.ishield.GSWaitWizardAction"));
		assertFalse(x86("wow64mode64keywizardaction = com.bellano.ishield.Wow64Mode64KeyWizardAction"));
	}

	/**
	 * Whether the bean under the condition ran during the walk: it turns the marker bean on.
	 */
	private boolean x86(String... more) throws Exception {
		File root = folder.getRoot();
		String[] settings = { "os.name=Windows 10", "is.home=" + JobRun.isHome(root, "WinRegistryUtils"), "wizard.registry.dir=" + new File(root, "registry") };
		List<String> lines = new ArrayList<String>(Arrays.asList("marker = com.bellano.ishield.UserInputPanelBellano", "marker.active = false",
			"x86 = com.bellano.ishield.SetWizardBeanActiveProperty", "x86.stringBeanId = marker", "x86.booleanActive = true",
			"x86.condition = com.bellano.ishield.Product32On64BitPlatformWizardBeanCondition"));
		lines.addAll(Arrays.asList(more));
		return JobRun.silent(root, settings, lines.toArray(new String[lines.size()])).getWizardTree().findWizardBean("marker").isActive();
	}
}
