package com.bellano.util;

import java.util.StringTokenizer;

public class JavaVm {
	// Private constructor to prevent the object to be instantiated.
	private JavaVm() {
	}

	// Tells whether the running Java VM is at least of the given version.
	// The VM's "java.specification.version" (e.g. "1.3", "1.8", "17") is compared number by number
	// with 'version', so "1.8" and "17" are both compatible with "1.4", while "1.3" is not.
	// parameters: 'version', the required version in dotted form, e.g. "1.4". Must not be null.
	// returns: <code>true</code> if the VM is of the given version or later, <code>false</code> otherwise.
	public static boolean isCompatible(String version) {
		StringTokenizer required = new StringTokenizer(version, ".");
		StringTokenizer actual = new StringTokenizer(System.getProperty("java.specification.version", "0"), ".");

		while(required.hasMoreTokens()) {
			int r = Integer.parseInt(required.nextToken());
			int a = actual.hasMoreTokens() ? Integer.parseInt(actual.nextToken()) : 0;
			if(a != r)
				return a > r;
		}

		return true;
	}
}
