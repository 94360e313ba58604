package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The files of a product part are turned off when the installed file is at least the version this
 * installer brings (Windows: the file version from the file's version information).
 */
public class IsNewerVersionInstalledWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String pluginFilesActive(SilentWizard wizard, int leastVersionMinor) throws Exception {
		wizard.run("-Dos.name=Windows 10", "-Dis.home=" + wizard.isHome(), "-Dinstall.dir=" + folder.getRoot(),
			"-W", "turnoff.condition.leastVersionMinor=" + leastVersionMinor);
		return wizard.out.replaceAll("(?s).*\npluginfiles.active = (\\w+).*", "$1");
	}

	@Test
	public void filesAreTurnedOffWhenTheInstalledVersionIsNotOlder() throws Exception {
		// version information of file version 21.3.5.7: its signature, structure version, MS and LS words
		ByteBuffer info = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		info.putInt(16, 0xFEEF04BD).putInt(20, 0x10000).putInt(24, 21 << 16 | 3).putInt(28, 5 << 16 | 7);
		new File(folder.getRoot(), "Demo").mkdir();
		Files.write(new File(folder.getRoot(), "Demo/Plugin.dll").toPath(), info.array());
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"turnoff = com.bellano.ishield.TurnOffProductFiles",
			"turnoff.filesIDs[0] = pluginfiles",
			"turnoff.condition = com.bellano.ishield.IsNewerVersionInstalledWizardBeanCondition",
			"turnoff.condition.checkPath = Plugin.dll",
			"turnoff.condition.mostVersionMajor = 21",
			"turnoff.condition.mostVersionMinor = 3",
			"turnoff.condition.leastVersionMajor = 5",
			"product:demo = com.installshield.product.Product",
			"product:demo.installLocation = $J(install.dir)/Demo",
			"product:demo/pluginfiles = com.installshield.product.ProductComponent");

		assertEquals("false", pluginFilesActive(wizard, 7));
		assertEquals("true", pluginFilesActive(wizard, 8));
	}
}
