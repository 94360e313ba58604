package com.installshield.product.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;
import com.installshield.wizard.service.jvm.JVMService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The product's JVM at install: the JVM resolution action of the product tree takes its settings
 * for this platform from its extended properties; with the running JVM not to be used and no
 * search files, it installs the bundled JVM (a zip the build put in) into its install location
 * and associates it with its JVM id.
 */
public class JVMResolutionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void bundledJVMIsInstalledIntoTheProduct() throws Exception {
		File bundled = folder.newFile("jvm.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundled));
		zip.putNextEntry(new ZipEntry("bin/java"));
		zip.write("#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
		zip.close();
		File app = new File(folder.getRoot(), "App");
		String platform = System.getProperty("os.name").toLowerCase().replace(" ", "");
		File wizardFile = folder.newFile("jvm.wizard");
		Files.write(wizardFile.toPath(), Arrays.asList("install = com.installshield.product.wizardbeans.InstallAction",
			"product:app = com.installshield.product.Product",
			"product:app.installLocation = " + app,
			"product:app/core = com.installshield.product.ProductComponent",
			"product:core/jvm = com.installshield.product.actions.JVMResolution",
			"product:jvm.extendedProperties.extra = com.installshield.product.actions.JVMResolutionExtra",
			"product:jvm.extendedProperties.extra.platformId = " + platform,
			"product:jvm.extendedProperties.extra.useCurrentJVM = false",
			"product:jvm.extendedProperties.extra.bundledJVMSource = " + bundled), StandardCharsets.UTF_8);
		String vpd = System.setProperty("wizard.vpd.file", new File(folder.getRoot(), "vpd.properties").getPath());
		PrintStream out = new PrintStream(new FileOutputStream(new File(folder.getRoot(), "out.txt")));
		Wizard wizard;
		try {
			wizard = WizardRunner.run(new String[] { "-silent", wizardFile.getPath() }, out);
		} finally {
			out.close();
			if (vpd == null) {
				System.clearProperty("wizard.vpd.file");
			} else {
				System.setProperty("wizard.vpd.file", vpd);
			}
		}

		File jvm = new File(app, "_jvm");
		assertTrue(new File(jvm, "bin/java").isFile());
		assertEquals(new File(jvm, "jvm").getPath(), ((JVMService) wizard.getServices().getService("jvmService")).getJVMFile("jvm"));
	}
}
