/*
 * Product condition that runs sw_vers -productVersion and is true when the reported macOS version
 * is 10.7 or any later version. Each output line is parsed into major and minor numbers, and any
 * line that passes sets the result. The process is waited for only after its output has been read,
 * and an IOException leaves the result false.
 */
package com.bellano.ishield;

import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.conditions.PlatformProductBeanCondition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PlatformMAC107OrHigherProductBeanCondition extends
		PlatformProductBeanCondition {

  public PlatformMAC107OrHigherProductBeanCondition() {
    super();
    // This call makes the functionality of this condition immutable.
    // No additional properties can be set on this condition. 
    setImmutable(true);
  }

	public boolean evaluateTrueCondition() {
		Process p = null;
		boolean ret = false;
		
		try {
			p  = Runtime.getRuntime().exec("sw_vers -productVersion");

			String majorVersionMinimumString = "10";
			String minorVersionMinimumString = "7";
			
			int majorVersionMinimum = Integer.parseInt(majorVersionMinimumString);
			int minorVersionMinimum = Integer.parseInt(minorVersionMinimumString);
			
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			while ((line = input.readLine()) != null) {
				// A line of six or more characters drops its last dot segment, so "11.2.3" becomes
				// "11.2"; a line of four or five characters, such as "10.12", is used whole.
				if (line.length() >= 6) {
					String version = line.substring(0, line.lastIndexOf("."));
					
					String majorVersionString = version.substring(0, version.indexOf("."));
					String minorVersionString = version.substring(version.indexOf(".") + 1);
					
					int majorVersion = Integer.parseInt(majorVersionString);
					int minorVersion = Integer.parseInt(minorVersionString);
				
					// Accepts 10.7 and any later 10.x, or any major above 10. For example, "10.12"
					// gives 10/12 and passes, "11.2.3" gives 11/2 and passes, and "10.6.8" gives
					// 10/6 and fails.
					if ((majorVersion == majorVersionMinimum && minorVersion >= minorVersionMinimum) ||
					    majorVersion > majorVersionMinimum) {
						ret = true;
					}
				} else if (line.length() >= 4) {
					String version = line;
					
					String majorVersionString = version.substring(0, version.indexOf("."));
					String minorVersionString = version.substring(version.indexOf(".") + 1);
					int majorVersion = Integer.parseInt(majorVersionString);
					int minorVersion = Integer.parseInt(minorVersionString);
				
					if ((majorVersion == majorVersionMinimum && minorVersion >= minorVersionMinimum) ||
					    majorVersion > majorVersionMinimum) {
						ret = true;
					}
				}
			}
			
			input.close();
		} catch (IOException ioex) {
		}
			
		if (p != null) {
			try {
				// The wait comes after the output is fully read. An interruption is ignored and
				// ret is returned unchanged.
				p.waitFor();
			} catch (InterruptedException iex) {
			}
		}
		
		return ret;
	}
	
	public String defaultName() {
		return "Platform MAC OS X 10.7 Or Higher Product Bean Condition";
	}
	
	public String describe() {
		String msg;

		if (getEvaluate() == 2) {
			msg = "target platform must not be MAC OS X 10.7 or higher";
		} else {
			msg = "target platform must be MAC OS X 10.7 or higher";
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
