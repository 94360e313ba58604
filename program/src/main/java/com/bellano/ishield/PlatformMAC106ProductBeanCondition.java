/*
 * Product condition that runs sw_vers -productVersion and is true only when the reported macOS
 * version is 10.6 in its first two parts, at any patch level. Output lines are parsed one by one,
 * and any matching line sets the result. The process is waited for only after its output has been
 * read.
 */
package com.bellano.ishield;

import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.conditions.PlatformProductBeanCondition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PlatformMAC106ProductBeanCondition extends PlatformProductBeanCondition {

  public PlatformMAC106ProductBeanCondition() {
    super();
    // This call makes the functionality of this condition immutable.
    // No additional properties can be set on this condition. 
    setImmutable(true);
  }

	public boolean evaluateTrueCondition() {
		Process p = null;
		boolean ret = false;
		
		try {
			// An IOException while starting the command or reading its output leaves the result
			// false.
			p  = Runtime.getRuntime().exec("sw_vers -productVersion");

			String majorVersionMinimumString = "10";
			String minorVersionMinimumString = "6";
			
			int majorVersionMinimum = Integer.parseInt(majorVersionMinimumString);
			int minorVersionMinimum = Integer.parseInt(minorVersionMinimumString);
			
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			while ((line = input.readLine()) != null) {
				// Lines of six or more characters are taken as three-part versions and cut at the
				// last dot, e.g. "10.6.8" becomes "10.6", giving major 10 and minor 6. Lines of
				// four or five characters, such as "10.6", are used whole, and shorter lines are
				// skipped.
				if (line.length() >= 6) {
					String version = line.substring(0, line.lastIndexOf("."));
					
					String majorVersionString = version.substring(0, version.indexOf("."));
					String minorVersionString = version.substring(version.indexOf(".") + 1);
					
					int majorVersion = Integer.parseInt(majorVersionString);
					int minorVersion = Integer.parseInt(minorVersionString);
				
					if (majorVersion == majorVersionMinimum && minorVersion == minorVersionMinimum) {
						ret = true;
					}
				} else if (line.length() >= 4) {
					String version = line;
					
					String majorVersionString = version.substring(0, version.indexOf("."));
					String minorVersionString = version.substring(version.indexOf(".") + 1);
					int majorVersion = Integer.parseInt(majorVersionString);
					int minorVersion = Integer.parseInt(minorVersionString);
				
					if (majorVersion == majorVersionMinimum && minorVersion == minorVersionMinimum) {
						ret = true;
					}
				}
			}
			
			input.close();
		} catch (IOException ioex) {
		}
			
		if (p != null) {
			try {
				// The output stream has already been read to its end before this wait. An
				// interruption is ignored and the computed result is kept.
				p.waitFor();
			} catch (InterruptedException iex) {
			}
		}
		
		return ret;
	}
	
	public String defaultName() {
		return "Platform MAC OS X 10.6 Product Bean Condition";
	}
	
	public String describe() {
		String msg;

		if (getEvaluate() == 2) {
			msg = "target platform must not be MAC OS X 10.6";
		} else {
			msg = "target platform must be MAC OS X 10.6";
		}
		
		return msg;
	}
	
	public void build(ProductBuilderSupport support) {
		super.build(support);
	
		// add the parent condition class to the build support
		try {
			support.putClass("com.installshield.product.conditions.PlatformProductBeanCondition");
		}
		catch (IOException ioex) {
			logEvent(this, "err", ioex);		
		}
	}
}
