/*
 * Builds the opening block of a hotfix log and keeps it in the message property. On execute it
 * writes a separator line, a localized start line with the hotfix name, date and time, then lines
 * for the user name and the host name. Other wizard actions later read message, append outcome
 * text and store it back through setMessage, so execute must run before they do. build registers
 * three log helper classes with the builder.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartAutoHotfixLog extends WizardAction {

	private String hotfixName = "";
	private String message = "";
	/**
	 * Class objects cached across all instances; each is loaded on its first use in build and
	 * reused after that.
	 */
	static Class gsLogFileFactoryClass;
	static Class gsLogFileClass;
	static Class hotFixFilesLoggerFormatterClass;

	/**
	 * The execute method is responsible for performing any action
	 * associated with this wizard action bean.
	 */
	public void execute(WizardBeanEvent evt) {

		// The text is built by appending, so the order of the appends below is the order of the
		// lines in the log.
		String mymessage = "";

		GSLogAll gslogall = null;
		// Logging is optional: when no bean with id "gslogall" exists, the trace line is skipped.
		WizardBean mywizard = getWizardTree().findWizardBean("gslogall");
		if (mywizard != null) {
			gslogall = (GSLogAll) mywizard;
		}

		if (gslogall != null) {
			gslogall.log("StartAutoHotfixLog");
		}

		Date date = new Date();
		// Both formatters read the same Date, so the date and the time always describe the same
		// instant; the time uses the 24-hour clock.
		SimpleDateFormat dateformatter = new SimpleDateFormat("MM/dd/yyyy");
		String formatteddate = dateformatter.format(date);

		SimpleDateFormat timeformatter = new SimpleDateFormat("HH:mm");
		String formattedtime = timeformatter.format(date);

		mymessage += "\n";
		mymessage += "\n";
		mymessage += "--------------------------------------------------------------------------------";
		mymessage += "\n";
		mymessage += resolveString("$L(GR_Strings, HotfixLogStart.message, " + hotfixName + ", " + formatteddate + ", " + formattedtime + ")");

		mymessage += "\n";
		mymessage += "\n";
		mymessage += resolveString("$L(GR_Strings, HotfixAutoLogUserName.text)") + " " + System.getProperty("user.name");
		mymessage += "\n";
		try {
			// If the host name lookup throws, the whole line, label included, is skipped, because
			// the exception fires before the append happens; the newline after it is still added.
			mymessage += resolveString("$L(GR_Strings, HotfixAutoLogComputerName.text)") + " " + InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException uhex) {
			this.logEvent(this, "err", uhex);
		}
		mymessage += "\n";

		// This replaces message rather than appending to it, so running execute again drops any
		// outcome text that other actions added.
		message = mymessage;

	}

	/**
	 * The build method is responsible for adding beans to be associated
	 * with this wizard action bean in the builder environment.
	 */
	public void build(WizardBuilderSupport support) {

		super.build(support);

		try {
			// The conditional assignment loads each class only once; loadClass throws an Error,
			// not the IOException caught below, when the class is absent.
			support.putClass((gsLogFileFactoryClass != null ? gsLogFileFactoryClass :
						(gsLogFileFactoryClass = StartAutoHotfixLog.loadClass("com.bellano.ishield.GSLogFileFactory"))
					).getName());

			support.putClass((gsLogFileClass != null ? gsLogFileClass :
						(gsLogFileClass = StartAutoHotfixLog.loadClass("com.bellano.ishield.GSLogFile"))
					).getName());

			support.putClass((hotFixFilesLoggerFormatterClass != null ? hotFixFilesLoggerFormatterClass :
						(hotFixFilesLoggerFormatterClass = StartAutoHotfixLog.loadClass("com.bellano.ishield.HotFixFilesLoggerFormatter"))
					).getName());
		}
		catch (IOException ioex) {
			// An IOException from any putClass skips the registrations that follow it.
			this.logEvent(this, "err", ioex);
		}

	}

	/**********************************************
	 * hotfixname: HotfixName
	 **********************************************/
	public void setHotfixName( String hotfixName ) {
		this.hotfixName = hotfixName;
	}

	/**
	 * @return the hotfixName
	 */
	public String getHotfixName() {
		return hotfixName;
	}
	/**********************************************
	 * message: Message
	 **********************************************/
	public void setMessage( String message ) {
		// Other actions call this to store the log text after they extend it.
		this.message = message;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}




	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError and keeps
	 * its message.
	 */
	static Class loadClass(String name) {
                        try {
                                return Class.forName(name);
                        }
                        catch (ClassNotFoundException x) {
                                throw new NoClassDefFoundError(x.getMessage());
                        }

	}

}
