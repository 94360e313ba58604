/*
 * Wizard condition that is true when the ArchiCAD executable under the install location appears to
 * be running. On Mac OS X it scans the ps process list for the executable's full path. On other
 * systems it tries to open ArchiCAD.exe for read and write and treats any failure as a sign that
 * it is in use.
 */
package com.bellano.ishield;

import java.io.BufferedReader;
import java.io.InputStreamReader;

//##################################################################
public class IsRunningArchiCADWizardBeanCondition extends com.installshield.wizard.WizardBeanCondition {

	// **************************************************************
	//	Methods
	// **************************************************************
	//==================================================================
	public boolean evaluateTrueCondition() {
		
		String os = System.getProperty("os.name");
		
		if (os.startsWith("Mac OS X")) {
			// get path to current ArchiCAD instance
			String pathArchiCAD = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)/ArchiCAD.app/Contents/MacOS/ArchiCAD");
			
			// true if the ArchiCAD executable appears in the process list
			boolean ret = false;
			
			// Run ps command
			Process p = null;
			
			try {
				// The two -w flags widen ps output so long command lines are not cut off before
				// the path can match.
				p = Runtime.getRuntime().exec("ps -x -w -w");
				
				// Read the output
				
				BufferedReader input =  new BufferedReader(new InputStreamReader(p.getInputStream()));
				
				String line;
				
				while((line = input.readLine()) != null) {
					// Case-insensitive substring match, so the path can appear anywhere in the
					// line alongside the pid and arguments.
					if(line.toUpperCase().indexOf(pathArchiCAD.toUpperCase()) != -1) {
						ret = true; // stop reading
						break;
					}
				}
				
				input.close();
			} catch(java.io.IOException ioex) {
			} finally {
				// The child's three pipes are closed even after an IOException, in which case ret
				// stays false.
				if (p != null) {
					try { p.getInputStream().close(); } catch(java.io.IOException ex) {}
					try { p.getErrorStream().close(); } catch(java.io.IOException ex) {}
					try { p.getOutputStream().close(); } catch(java.io.IOException ex) {}
				}
			}
			
			if (p != null) {
				try {
					// Waits for ps to exit after its pipes are closed; an interrupt is ignored and
					// the scan result stands.
					p.waitFor();
				} catch(java.lang.InterruptedException iex) {}
			}
			
			return ret;
		} else {
			String pathArchiCAD = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)\\ArchiCAD.exe");
			java.io.File fileArchiCAD = new java.io.File(pathArchiCAD);
			
			// A missing executable cannot be running.
			if(!fileArchiCAD.exists()) {
				return false;
			}
			
			// a running executable cannot be opened for writing
			try {
				// Permission problems and a read-only file also land in the catch blocks, so they
				// too report true.
				java.io.RandomAccessFile f = new java.io.RandomAccessFile(pathArchiCAD, "rw");
				// Closed straight away; nothing is written to the file.
				f.close();
			} catch (SecurityException ex) {
				return true;
			} catch (java.io.FileNotFoundException ex) {
				return true;
			} catch (java.io.IOException ex) {
				return true;
			}
			
			return false;
		}
	}

	//==================================================================
	public String defaultName() {
		
		return "Is Running ArchiCAD Wizard Bean Condition";
	}

	//==================================================================
	public String describe() {

		String msg = "Standard Wizard must ";
		
		if(getEvaluate() == 2) {
			msg += "not ";
		}
		
		msg += "be true.";
		return msg;
	}

	//==================================================================
	public void build(com.installshield.wizard.WizardBuilderSupport support) {
		
		super.build(support);
	}
}
