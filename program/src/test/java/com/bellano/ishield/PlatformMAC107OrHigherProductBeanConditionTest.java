/*
 * For each version, writes a shell script named sw_vers that echoes it and puts its folder first
 * on the PATH of a wizard run in its own process. It then reads from the printed states whether
 * each of the two conditioned components was installed.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Mac system version gates of product parts, as the install action evaluates them. The
 * version comes from sw_vers, here a script on the wizard process's PATH that prints it.
 */
public class PlatformMAC107OrHigherProductBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String installedParts(String version) throws Exception {
		File bin = new File(folder.getRoot(), "bin");
		bin.mkdir();
		File swVers = new File(bin, "sw_vers");
		// The script ignores its arguments and prints only the version; it is rewritten on each
		// call, while bin.mkdir does nothing once the folder exists.
		Files.write(swVers.toPath(), Arrays.asList("#!/bin/sh", "echo " + version), StandardCharsets.UTF_8);
		swVers.setExecutable(true);
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:demo = com.installshield.product.Product",
			"product:demo.installLocation = " + folder.getRoot() + "/Demo",
			"product:demo/mac106 = com.installshield.product.ProductComponent",
			"product:mac106.condition = com.bellano.ishield.PlatformMAC106ProductBeanCondition",
			"product:demo/mac107 = com.installshield.product.ProductComponent",
			"product:mac107.condition = com.bellano.ishield.PlatformMAC107OrHigherProductBeanCondition");
		// Each version gets its own VPD file name, so a run does not start with components
		// recorded by an earlier one.
		wizard.runInOwnProcess(bin + File.pathSeparator + System.getenv("PATH"), "-Dos.name=Mac OS X",
			"-Dwizard.vpd.file=" + new File(folder.getRoot(), "vpd" + version));
		// Captures the two installed flags, mac106 first; for 10.6.8 this gives "true false".
		return wizard.out.replaceAll("(?s).*mac106.installed = (\\w+).*mac107.installed = (\\w+).*", "$1 $2");
	}

	@Test
	public void eachPartIsInstalledOnItsSystemVersions() throws Exception {
		assertEquals("true false", installedParts("10.6.8"));
		// As text, "10.15.7" would sort below "10.7", so this case and the majors 13 and 14
		// require a numeric reading of the version.
		assertEquals("false true", installedParts("10.15.7"));
		assertEquals("false true", installedParts("13.4.1"));
		assertEquals("false true", installedParts("14.0"));
	}
}
