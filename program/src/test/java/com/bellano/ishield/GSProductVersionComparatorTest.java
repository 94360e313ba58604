/*
 * Calls GSProductVersionComparator directly on GSProductVersion values built by two helpers:
 * version varies only the version string, build and project build, while product varies only the
 * prefs postfix, language, type and platform. compare is checked for the exact results -1, 0 and
 * 1. isSameProduct is checked with and without a subtype array and with a space-separated country
 * filter, where "" means no filter.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the finder, the check panel, the destination panel and the conditions decide by:
 * ordering of versions, and whether an installed product is the one a hotfix is made for.
 */
public class GSProductVersionComparatorTest {

	private final GSProductVersionComparator comparator = new GSProductVersionComparator();

	/**
	 * Postfix, language INT, type FULL and platform WIN64 are fixed, so only the ordering fields
	 * differ.
	 */
	private static GSProductVersion version(String versionString, int build, int projectBuild) {
		return new GSProductVersion("ArchiCAD", "21.0.0 INT R1", versionString, "21", build, projectBuild, "INT", "FULL", "WIN64");
	}

	private static GSProductVersion product(String prefsPostFix, String language, String type, String platform) {
		return new GSProductVersion("ArchiCAD", prefsPostFix, "21.0.0", "21", 5010, 0, language, type, platform);
	}

	@Test
	public void versionsOrderByVersionNumbersThenBuildThenProjectBuild() {
		// 21.10.0 ranks above 21.9.0 even with build 100 against 9000, so version parts compare as
		// numbers and outrank the build.
		assertEquals(1, comparator.compare(version("21.10.0", 100, 0), version("21.9.0", 9000, 0)));
		// With equal versions, build 5000 against 5001 decides even though project build 9 is
		// above 0.
		assertEquals(-1, comparator.compare(version("21.0.0", 5000, 9), version("21.0.0", 5001, 0)));
		assertEquals(1, comparator.compare(version("21.0.0", 5000, 3), version("21.0.0", 5000, 2)));
		assertEquals(0, comparator.compare(version("21.0.0", 5000, 0), version("21.0.0", 5000, 0)));
	}

	@Test
	public void aVersionRanksBelowItsPatchRelease() {
		// Extra version parts rank higher: 16.0 is below 16.0.1 whatever the builds, and 21.0.0 is
		// above 21.
		assertEquals(-1, comparator.compare(version("16.0", 9000, 0), version("16.0.1", 100, 0)));
		assertEquals(1, comparator.compare(version("21.0.0", 5000, 0), version("21", 4000, 0)));
	}

	@Test
	public void aGenericHotfixFitsEveryLanguageTheCountryFilterLists() {
		GSProductVersion hotfix = product("21.0.0 INT R1", "GEN", "FULL", "WIN64");
		GSProductVersion german = product("21.0.0 GER R1", "GER", "FULL", "WIN64");

		// A GEN hotfix fits the German product with no filter or with a filter listing GER, but
		// not with a filter that leaves GER out; an INT hotfix does not fit it.
		assertTrue(comparator.isSameProduct(german, hotfix, ""));
		assertTrue(comparator.isSameProduct(german, hotfix, "AUT GER"));
		assertFalse(comparator.isSameProduct(german, hotfix, "AUT FRA"));
		assertFalse(comparator.isSameProduct(german, product("21.0.0 INT R1", "INT", "FULL", "WIN64"), ""));
	}

	@Test
	public void theSameProductNeedsAFittingPlatformAndPostfix() {
		GSProductVersion hotfix = product("21.0.0 INT R1", "INT", "FULL", "WIN3264");

		// A WIN3264 hotfix fits a WIN64 install; a different postfix release, a WIN32 against
		// WIN64 pairing, or another type each refuse.
		assertTrue(comparator.isSameProduct(product("21.0.0 INT v1", "INT", "FULL", "WIN64"), hotfix, ""));
		assertFalse(comparator.isSameProduct(product("21.0.0 INT R2", "INT", "FULL", "WIN64"), hotfix, ""));
		assertFalse(comparator.isSameProduct(product("21.0.0 INT R1", "INT", "FULL", "WIN32"), product("21.0.0 INT R1", "INT", "FULL", "WIN64"), ""));
		assertFalse(comparator.isSameProduct(product("21.0.0 INT R1", "INT", "START", "WIN64"), hotfix, ""));
	}

	@Test
	public void aSubTypeProductCarriesItsTypeInThePostfix() {
		GSProductVersion hotfix = product("21.0.0 INT R1", "INT", "FULL", "WIN64");
		String[] subTypes = { "FULL", "SOLO" };

		// With subtypes, a SOLO product fits only when SOLO ends its postfix, a FULL one fits with
		// the plain postfix, and EDU, which is not listed, does not fit.
		assertTrue(comparator.isSameProduct(product("21.0.0 INT R1 SOLO", "INT", "SOLO", "WIN64"), hotfix, subTypes, ""));
		assertTrue(comparator.isSameProduct(product("21.0.0 INT R1", "INT", "FULL", "WIN64"), hotfix, subTypes, ""));
		assertFalse(comparator.isSameProduct(product("21.0.0 INT R1", "INT", "SOLO", "WIN64"), hotfix, subTypes, ""));
		assertFalse(comparator.isSameProduct(product("21.0.0 INT R1 EDU", "INT", "EDU", "WIN64"), hotfix, subTypes, ""));
	}
}
