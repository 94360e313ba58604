/*
 * Reports whether the machine runs Mac OS X 10.6 by running "sw_vers -productVersion" and
 * splitting each output line into major and minor numbers. evaluateTrueCondition sets the result
 * when a line matches exactly 10.6, describe words its message by the evaluate mode, and build
 * packages the base condition class.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PlatformMAC106WizardBeanCondition extends WizardBeanCondition {

  /**
   * Checks the system version reported by sw_vers.
   * @return true if the system is MAC OS X 10.6
   */
  @Override
public boolean evaluateTrueCondition() {
    // ret stays false unless some output line matches, so a failed command or empty output
    // evaluates to false.
    Process process = null;
    boolean ret = false;

    try {
      process =
        Runtime.getRuntime().exec( "sw_vers -productVersion" );

        String majorVersionMinimumString = "10";
      String minorVersionMinimumString = "6";
      // Despite the "Minimum" names, both numbers are tested for equality below, so 10.5 and 10.7
      // both give false.
      int majorVersionMinimum = Integer.parseInt(majorVersionMinimumString);
      int minorVersionMinimum = Integer.parseInt(minorVersionMinimumString);

      BufferedReader input =
        new BufferedReader
          (new InputStreamReader(process.getInputStream()));

      String line;
      while ((line = input.readLine()) != null) {
        System.out.println(line);
        // Lines of six or more characters drop the last dotted component first: "10.6.8" becomes
        // "10.6", giving major 10 and minor 6.
        if (line.length() >= 6) {
          String version = line.substring(0, line.lastIndexOf("."));
          String majorVersionString = version.substring(0, version.indexOf("."));
          String minorVersionString = version.substring(version.indexOf(".")+1);
          int majorVersion = Integer.parseInt(majorVersionString);
          int minorVersion = Integer.parseInt(minorVersionString);

          if (majorVersion == majorVersionMinimum && minorVersion == minorVersionMinimum) ret = true;
        }
        else if (line.length() >= 4) {
          String version = line;
          String majorVersionString = version.substring(0, version.indexOf("."));
          String minorVersionString = version.substring(version.indexOf(".")+1);
          int majorVersion = Integer.parseInt(majorVersionString);
          int minorVersion = Integer.parseInt(minorVersionString);

          if (majorVersion == majorVersionMinimum && minorVersion == minorVersionMinimum) ret = true;
        }
      }
      input.close();
    }
    catch (IOException ioex) {
      // An IOException from starting or reading the command ends parsing, and whatever ret holds
      // is returned.
      System.out.println("def");
    
    }
      // Waiting only after the output is read keeps the child from stalling on a full pipe; an
      // interrupt just ends the wait.
      if (process != null) {
      try {
          process.waitFor();
      }
      catch (InterruptedException iex) {
      }
      }

    return ret;
  }



  /**
   * Gets the default name of the wizard bean to be used in displays in the ui
   *
   * @return  String name of wizard bean
   */
      @Override
  public String defaultName() {
    return "Platform MAC OS X 10.6 Wizard Bean Condition";
  }
  
  @Override
public String describe() {
        String msg;
        // 2: the condition is evaluated as false
        if (getEvaluate() == 2) {
            msg = "target platform must not be MAC OS X 10.6";
        } else {
            msg = "target platform must be MAC OS X 10.6";
        }
        return msg;
    }

  /**
   * Build the project with a builder-interface
   *
   */
  @Override
public void build(WizardBuilderSupport builder) {
    super.build(builder);
    try {
      builder.putClass("com.installshield.wizard.WizardBeanCondition");
    }
    catch (IOException ioex) {
      logEvent(this, "err", ioex);
    }
  }
  


}
