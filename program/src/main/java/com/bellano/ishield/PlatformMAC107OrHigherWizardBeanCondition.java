/*
 * Reports whether the machine runs Mac OS X 10.7 or any later version, parsing "sw_vers
 * -productVersion" output the same way as the 10.6 condition but with an at-least test. describe
 * words its message by the evaluate mode, and build packages the base condition class.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PlatformMAC107OrHigherWizardBeanCondition extends WizardBeanCondition {

  @Override
public boolean evaluateTrueCondition() {
    Process process = null;
    // A command failure or no usable output leaves the result false.
    boolean ret = false;

    try {
      process =
        Runtime.getRuntime().exec( "sw_vers -productVersion" );

      String majorVersionMinimumString = "10";
      String minorVersionMinimumString = "7";
      int majorVersionMinimum = Integer.parseInt(majorVersionMinimumString);
      int minorVersionMinimum = Integer.parseInt(minorVersionMinimumString);

      BufferedReader input =
        new BufferedReader
          (new InputStreamReader(process.getInputStream()));

      String line;
      while ((line = input.readLine()) != null) {
        System.out.println(line);
        // "10.15.7" is cut to "10.15", so major 10 and minor 15 pass the minor-at-least-7 test.
        if (line.length() >= 6) {
          String version = line.substring(0, line.lastIndexOf("."));
          String majorVersionString = version.substring(0, version.indexOf("."));
          String minorVersionString = version.substring(version.indexOf(".")+1);
          int majorVersion = Integer.parseInt(majorVersionString);
          int minorVersion = Integer.parseInt(minorVersionString);

          // Any major above 10 passes regardless of minor; major 10 needs minor 7 or more.
          if ((majorVersion == majorVersionMinimum && minorVersion >= minorVersionMinimum) ||
              majorVersion > majorVersionMinimum) ret = true;
        }
        else if (line.length() >= 4) {
          String version = line;
          String majorVersionString = version.substring(0, version.indexOf("."));
          String minorVersionString = version.substring(version.indexOf(".")+1);
          int majorVersion = Integer.parseInt(majorVersionString);
          int minorVersion = Integer.parseInt(minorVersionString);

          if ((majorVersion == majorVersionMinimum && minorVersion >= minorVersionMinimum) ||
              majorVersion > majorVersionMinimum) ret = true;
        }
      }
      input.close();
    }
    catch (IOException ioex) {
      System.out.println("def");

    }
      // Reading the output before waitFor keeps the child from stalling on a full pipe; an
      // interrupted wait is ignored and the parsed result still returned.
      if (process != null) {
      try {
          process.waitFor();
      }
      catch (InterruptedException iex) {
      }
      }
    return ret;
  }

  @Override
public String defaultName() {
    return "Platform MAC OS X 10.7 Or Higher Wizard Bean Condition";
  }
  
  @Override
public String describe() {
        String msg;
        // 2: the condition is evaluated as false
        if (getEvaluate() == 2) {
            msg = "target platform must not be MAC OS X 10.7 or higher";
        } else {
            msg = "target platform must be MAC OS X 10.7 or higher";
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
