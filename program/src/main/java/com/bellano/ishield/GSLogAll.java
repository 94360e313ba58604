package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The installer's debug log. Beans find it in the wizard tree by the id "gslogall" and pass their
 * trace lines to log; each line is appended, with the time, to the file named by logFile.
 */
public class GSLogAll extends WizardAction {

	private String logFile = "";

	/**
	 * Appends one line. logFile is resolved on every call, so it may hold wizard variables; while it
	 * is empty nothing is written.
	 */
	public void log(String message) {
		String fileName = resolveString(logFile);
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		String time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
		GSLogFileFactory.getLogFile(new File(fileName)).log(time + " " + message);
	}

	public void build(WizardBuilderSupport support) {
		super.build(support);

		try {
			support.putClass(GSLogFileFactory.class.getName());
			support.putClass(GSLogFile.class.getName());
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public String getLogFile() {
		return logFile;
	}
}
