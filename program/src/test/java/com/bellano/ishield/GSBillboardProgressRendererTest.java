package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Billboards during the install: the install action's progress renderer puts its images into
 * the build, and its Swing view shows them in the wizard's window while the product installs,
 * one after the other as the install goes on, above the progress bar.
 */
public class GSBillboardProgressRendererTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File image(String name, int width) throws Exception {
		File file = new File(folder.getRoot(), name);
		ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private static Icon icon(GSBillboardProgressRendererSwingImpl view) {
		for (Component c : ((java.awt.Container) view.getComponent(0)).getComponents()) {
			if (c instanceof JLabel) {
				return ((JLabel) c).getIcon();
			}
		}
		return null;
	}

	@Test
	public void imagesShowInTurnWhileTheProductInstalls() throws Exception {
		File wait = new File(folder.getRoot(), "wait.sh");
		JobRun.write(wait, "#!/bin/sh\nsleep 2\n");
		wait.setExecutable(true);
		// Three product beans: the percent complete is 66 while the last one, the wait, runs.
		FutureTask<Wizard> run = JobRun.start(folder.getRoot(), new String[] { "wizard.vpd.file=" + folder.getRoot() + "/vpd.properties" },
			"install = com.installshield.product.wizardbeans.InstallAction",
			"install.progressRenderer = com.bellano.ishield.GSBillboardProgressRenderer",
			"install.progressRenderer.images[0] = " + image("first.png", 40),
			"install.progressRenderer.images[1] = " + image("second.png", 50),
			"install.progressRenderer.images[2] = " + image("third.png", 60),
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + folder.getRoot() + "/AC",
			"product:ac/core = com.installshield.product.ProductComponent",
			"product:core/wait = com.installshield.product.actions.ExecAction",
			"product:wait.command = " + wait);

		GSBillboardProgressRendererSwingImpl view = JobRun.waitFor(GSBillboardProgressRendererSwingImpl.class, null);
		Thread.sleep(1000);
		assertEquals(50, icon(view).getIconWidth());

		assertEquals(0, run.get(20, TimeUnit.SECONDS).getExitCode());
		assertEquals(60, icon(view).getIconWidth());
		assertEquals(100, ((JProgressBar) ((java.awt.Container) view.getComponent(1)).getComponent(2)).getValue());
	}
}
