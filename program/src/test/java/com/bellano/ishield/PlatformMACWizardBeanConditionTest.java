/*
 * Uses the same sw_vers script on the PATH, but here the gates are two feature-setting actions,
 * each turning on its own inactive feature when its condition holds. The printed active states of
 * the two features show which gate held.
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
 * The Mac system version gates of the wizard: sw_vers, here a script on the wizard process's PATH,
 * prints the version; one gate holds on 10.6, the other from 10.7 on.
 */
public class PlatformMACWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String gatesOn(String version) throws Exception {
		File bin = new File(folder.getRoot(), "bin");
		bin.mkdir();
		File swVers = new File(bin, "sw_vers");
		Files.write(swVers.toPath(), Arrays.asList("#!/bin/sh", "echo " + version), StandardCharsets.UTF_8);
		swVers.setExecutable(true);
		// leopard is switched by the 10.6 gate and lion by the 10.7-or-higher gate; both start
		// inactive, so a true can only come from a gate.
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"mac106 = com.bellano.ishield.SetFeatureActiveProperty",
			"mac106.stringBeanId = leopard",
			"mac106.condition = com.bellano.ishield.PlatformMAC106WizardBeanCondition",
			"mac107 = com.bellano.ishield.SetFeatureActiveProperty",
			"mac107.stringBeanId = lion",
			"mac107.condition = com.bellano.ishield.PlatformMAC107OrHigherWizardBeanCondition",
			"product:ac = com.installshield.product.Product",
			"product:ac/leopard = com.installshield.product.ProductFeature",
			"product:leopard.active = false",
			"product:ac/lion = com.installshield.product.ProductFeature",
			"product:lion.active = false");
		wizard.runInOwnProcess(bin + File.pathSeparator + System.getenv("PATH"), "-Dos.name=Mac OS X");
		// The leading newlines anchor each match at the start of a printed line; for 11.2 the
		// result is "false true".
		return wizard.out.replaceAll("(?s).*\nleopard.active = (\\w+).*\nlion.active = (\\w+).*", "$1 $2");
	}

	@Test
	public void eachGateHoldsOnItsSystemVersions() throws Exception {
		assertEquals("true false", gatesOn("10.6.8"));
		assertEquals("false true", gatesOn("10.15.7"));
		// Major version 11 still counts as 10.7 or higher.
		assertEquals("false true", gatesOn("11.2"));
	}
}
