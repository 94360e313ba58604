package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Visual C++ runtime checks copy their check program and its DLL into a folder of their own
 * in the temp folder and remove it afterwards (the program can't run here, so both give false).
 */
public class IsVCInstalledWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aFileOfTheSameNameInTheTempFolderStays() throws Exception {
		File root = folder.getRoot();
		File isHome = new File(root, "ishome");
		for (String programs : new String[] { "VSCRTCheck.2010.x64", "VSCRTCheck.x64" }) {
			JobRun.write(new File(isHome, "Programs/" + programs + "/VSCRTCheck.exe"), "check");
			JobRun.write(new File(isHome, "Programs/" + programs + "/VSCRTTestDll.dll"), "dll");
		}
		File tmp = new File(root, "tmp");
		JobRun.write(new File(tmp, "VSCRTCheck.exe"), "another program");
		SilentWizard wizard = new SilentWizard(root,
			"vc2010 = com.bellano.ishield.SetRebootRequired",
			"vc2010.condition = com.bellano.ishield.IsVC2010InstalledWizardBeanCondition",
			"vc2010.condition.platform = x64",
			"vc = com.bellano.ishield.SetRebootRequired",
			"vc.condition = com.bellano.ishield.IsVCInstalledWizardBeanCondition",
			"vc.condition.platform = x64");
		assertEquals(wizard.out, 0, wizard.runInOwnProcess(null, "-Dis.home=" + isHome, "-Djava.io.tmpdir=" + tmp));

		assertEquals("another program", JobRun.read(new File(tmp, "VSCRTCheck.exe")));
		List<String> left = new ArrayList<String>();
		for (String name : tmp.list()) {
			if (name.startsWith("VSCRTCheck")) {
				left.add(name);
			}
		}
		assertEquals(Arrays.asList("VSCRTCheck.exe"), left);
	}
}
