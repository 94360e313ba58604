package com.bellano.ishield;

import com.installshield.util.FileUtils;
import com.installshield.util.LocaleUtils;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Shows text taken from a property or from a file bundled at build time. If any of the check flags
 * is set, leaving the panel depends on canExit.
 */
public class TextDisplayPanelBellano extends WizardPanel {

	/**
	 * Text content type
	 */
	public static final int TEXT_CONTENT_TYPE = 1;
	/**
	 * HTML content type
	 */
	public static final int HTML_CONTENT_TYPE = 2;

	/**
	 * Content is a property.
	 */
	public static final int TEXT_PROPERTY = 1;
	/**
	 * Content is a file.
	 */
	public static final int LOCAL_FILE = 2;

	/* locale matching scope constants */
	private static final int LOCALE_SCOPE_NO_LOCALE = 0;
	/**
	 * Scopes passed to LocaleUtils.createLocalizedFileName. NO_LOCALE is only used together with a
	 * null locale, so no locale suffix is added.
	 */
	private static final int LOCALE_SCOPE_LANGUAGE = 1;
	private static final int LOCALE_SCOPE_COUNTRY = 2;
	private static final int LOCALE_SCOPE_VARIANT = 3;

	// the contents of this panel
	private String text = "$L(com.installshield.wizardx.i18n.WizardXResources, TextDisplayPanelBellano.text)";
	private int textSource = TEXT_PROPERTY;
	private String fileEncoding = "";
	private String fileName = "";

	private boolean includeLocalizedFiles = false;
	private int contentType = HTML_CONTENT_TYPE;
	private boolean showBorder = false;
	private boolean resolveFileContents = false;
	private String busyMessage = "";
	private String nextButtonText = "";
	
	private boolean checkRunningBIMServerManagerOfBIMServer = false;
	private boolean checkRunningRevitAddIn = false;
	private boolean checkRunningConfigurator = false;
	private boolean checkNotRunningBCM = false;
	private boolean checkRunningARCHICAD = false;
	private String serviceNameBCM = "";
	private boolean canExit;

	/**
	 * TextDisplayPanelBellano constructor.
	 */
	public TextDisplayPanelBellano() {
		// initialize the description string.
		setDescription("$L(com.installshield.wizardx.i18n.WizardXResources, TextDisplayPanelBellano.description)");
	}

	/**
	 * Perform build-time initialization for this object.
	 * 
	 * @param support
	 *            The build support context.
	 */
	public void build(WizardBuilderSupport support) {
		super.build(support);

		// add utility classes needed at runtime
		try {
			support.putResourceBundles( "com.installshield.wizardx.i18n.WizardXResources" );
			support.putClass("com.bellano.ishield.SwingTextBellano");
			// "$1" is the class file of an anonymous inner class of SwingTextBellano. It is a
			// separate class file, so it is listed explicitly.
			support.putClass("com.bellano.ishield.SwingTextBellano$1");
		} catch (IOException e) {
			support.logEvent( this, "err", e );
		}

		// if the panel uses file-based text, add the file to the archive
		if (getTextSource() == LOCAL_FILE) {
			// The field is overwritten with the resolved name. If it resolves to null, nothing is
			// packaged, and at runtime readTextSource returns "".
			fileName = resolveString(fileName, "fileName", support);

			if (fileName == null) {
				return;
			}

			// add the main file to the archive
			buildFile(support, fileName, null);

			// add the localized files to the archive as well, if the user
			// requests
			if (includeLocalizedFiles) {
				Locale[] locales = support.getSelectedLocales();

				for (int i = 0; i < locales.length; i++) {
					// One localized copy is tried per selected locale. A missing copy is only a
					// warning, while a missing main file is an error.
					buildFile(support, fileName, locales[i]);
				}
			}
		}
	}

	/*
	 * Attempts to locate the specified file and stores it as a resource. @param fileName the file name @param locale the locale to match
	 */
	private void buildFile(WizardBuilderSupport support, String fileName, Locale locale) {
		try {
			File file = null;

			if (locale != null) {
				file = new File(LocaleUtils.createLocalizedFileName(fileName, locale, LOCALE_SCOPE_VARIANT));
			} else {
				file = new File(fileName);
			}

			if (file.exists()) {
				FileInputStream input = new FileInputStream(file);
				// The resource is stored under the localized name with full variant scope, which
				// the runtime lookup matches first.
				support.putResource(input, createStorageName(fileName, locale, LOCALE_SCOPE_VARIANT));
			} else {
				support.logEvent(this, locale != null ? "wrn" : "err", file + " does not exist");
			}
		} catch (IOException e) {
			logEvent(this, "wrn", e);
		}
	}

	/*
	 * Creates a name for this component.
	 */
	private String createStorageName(String name, Locale locale, int scope) {
		String storageName = new String();

		if (locale != null) {
			name = LocaleUtils.createLocalizedFileName(name, locale, scope);
		}

		// The directory is dropped and the bean id prefixed, keeping files of different panels
		// apart. For example, bean "lic" with "docs/readme.txt" gives "lic_readme.txt".
		storageName = getBeanId() + "_" + FileUtils.getName(name);

		return storageName;
	}

	/*
	 * Examines the raw file contents and replaces \r\n with \n.
	 */
	private byte[] examineBytes(byte[] bytes) {
		// The output is never longer than the input, so a buffer of the input length is enough.
		// For example, 41 0D 0A 42 becomes 41 0A 42. A lone CR, or a CR as the last byte, is kept.
		byte[] buffer = new byte[bytes.length];
		int count = 0;

		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0x0D && i + 1 < bytes.length) {
				if (bytes[i + 1] == 0x0A) {
					// Skips the CR so that only the following LF is copied.
					i++;
				}
			}

			buffer[count++] = bytes[i];
		}

		byte[] trimmed = new byte[count];
		System.arraycopy(buffer, 0, trimmed, 0, count);

		return trimmed;
	}

	/**
	 * Get busy message for this panel
	 * 
	 * @return The busy message.
	 */
	public String getBusyMessage() {
		return busyMessage;
	}

	/**
	 * Get next button text.
	 * 
	 * @return The text for the "Next" button.
	 */
	public String getNextButtonText() {
		return nextButtonText;
	}

	/**
	 * Get this panel's content type.
	 * 
	 * @return One of {@link #TEXT_CONTENT_TYPE} or {@link #HTML_CONTENT_TYPE}.
	 */
	public int getContentType() {
		return contentType;
	}

	/**
	 * Gets the file encoding used to deserialize characters from a file.
	 * 
	 * @return The file encoding.
	 */
	public String getFileEncoding() {
		return fileEncoding;
	}

	/**
	 * Get this panel's file name.
	 * 
	 * @return The text file.
	 */
	public String getFileName() {
		return fileName;
	}

	/*
	 * Returns an input stream that can be used to read the contents of the specified file. @param name the file name @return an input stream of the contents of the file
	 */
	private InputStream getFileResource(String name) throws IOException {
		InputStream stream = null;

		// Runtime lookup with the default locale tries variant, then country, then language, then
		// the unlocalized resource. Only IOException moves on to the next step.
		if (includeLocalizedFiles) {
			String storageName = createStorageName(name, Locale.getDefault(), LOCALE_SCOPE_VARIANT);

			try {
				stream = getResource(storageName).openStream();
			} catch (IOException e1) {
				try {
					storageName = createStorageName(name, Locale.getDefault(), LOCALE_SCOPE_COUNTRY);
					stream = getResource(storageName).openStream();
				} catch (IOException e2) {
					try {
						storageName = createStorageName(name, Locale.getDefault(), LOCALE_SCOPE_LANGUAGE);
						stream = getResource(storageName).openStream();
					} catch (IOException e3) {
						logEvent(this, "wrn", "could not open resource for " + storageName);
						// If the unlocalized resource also fails, the IOException reaches the
						// caller. readTextSource catches it.
						stream = getResource(createStorageName(name, null, LOCALE_SCOPE_NO_LOCALE)).openStream();
					}
				}
			}
		} else {
			stream = getResource(createStorageName(name, null, LOCALE_SCOPE_NO_LOCALE)).openStream();
		}

		return stream;
	}

	/**
	 * Gets the flag indicating if localized files should be included.
	 * 
	 * @return Localized files included.
	 */
	public boolean getIncludeLocalizedFiles() {
		return includeLocalizedFiles;
	}

	/**
	 * Gets this panel's content property.
	 * 
	 * @return The text content.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Return resolved text.
	 * 
	 * @return text.
	 */
	protected String getTextImpl() {
		if (getTextSource() == LOCAL_FILE) {
			String tempTxt = readTextSource();

			// File text is resolved only when the flag is set, while property text is always
			// resolved.
			if (isResolveFileContents()) {
				return resolveString(tempTxt);
			} else {
				return tempTxt;
			}
		} else {
			return resolveString(getText());
		}
	}

	/**
	 * Gets this panel's text source.
	 * 
	 * @return The text source.
	 */
	public int getTextSource() {
		return textSource;
	}

	/**
	 * Determine whether the file contents should be resolved.
	 * 
	 * @return true if file contents should be resolved, false otherwise.
	 */
	public boolean isResolveFileContents() {
		return resolveFileContents;
	}

	/**
	 * Determine whether the panel uses a border.
	 * 
	 * @return true if the panel uses a border, false otherwise.
	 */
	public boolean isShowBorder() {
		return showBorder;
	}

	public boolean isCheckRunningBIMServerManagerOfBIMServer() {
		return checkRunningBIMServerManagerOfBIMServer;
	}

	public boolean isCheckRunningRevitAddIn() {
		return checkRunningRevitAddIn;
	}

	public boolean isCheckRunningConfigurator() {
		return checkRunningConfigurator;
	}

	public boolean isCheckNotRunningBCM() {
		return checkNotRunningBCM;
	}

	public boolean isCheckRunningARCHICAD() {
		return checkRunningARCHICAD;
	}

	public String getServiceNameBCM() {
		return serviceNameBCM;
	}

	/**
	 * Perform enter-panel action.
	 * 
	 * @param evt
	 *            Wizard bean event that precipitated this action.
	 * @return an indication of whether the panel should be entered.
	 */
	public boolean queryEnter(WizardBeanEvent evt) {
		// A null or empty resolved message shows no busy indicator.
		String tempMessage = resolveString(busyMessage);

		if (tempMessage != null && tempMessage.length() > 0) {
			evt.getUserInterface().setBusy(tempMessage);
		}

		return super.queryEnter(evt);
	}

 	/**
	 * Perform exit-panel action.
	 * 
	 * @param evt
	 *            Wizard bean event that precipitated this action.
	 * @return an indication of whether the panel should be exited.
	 */
	public boolean queryExit(WizardBeanEvent evt)
	{
		// When any check flag is set, the panel can only be left once setCanExit(true) has been
		// called. canExit starts false, and this class changes it only through that setter.
		if (checkRunningBIMServerManagerOfBIMServer ||
			checkRunningRevitAddIn ||
				checkRunningConfigurator ||
				checkNotRunningBCM ||
				checkRunningARCHICAD
		   )
		{
			if (canExit == true)
			{
				return true;
			}
			
			return false;
		}
			

		return true;
	}
	
	/**
	 * Reads text from a file.
	 */
	private String readTextSource() {
		if (fileName != null && !fileName.equals("")) {
			String fileContent = "";
			InputStream fileResource = null;
			ByteArrayOutputStream output = null;

			try {
				fileResource = getFileResource(fileName);
				output = new ByteArrayOutputStream();
				FileUtils.copy(fileResource, output);

				// A null or blank encoding decodes with the platform default charset.
				if (fileEncoding != null && fileEncoding.trim().length() > 0) {
					fileContent = new String(examineBytes(output.toByteArray()), fileEncoding);
				} else {
					fileContent = new String(examineBytes(output.toByteArray()));
				}

				fileResource.close();
				output.close();
			} catch (Throwable ex) {
				logEvent(this, "wrn", ex);

				try {
					if (fileResource != null) {
						fileResource.close();
					}
				} catch (Exception e) {
				}
				try {
					if (output != null) {
						output.close();
					}
				} catch (Exception e) {
				}
			}

			return fileContent;
		} else {
			return "";
		}
	}

	/**
	 * Set the busy message for this panel.
	 * 
	 * @param busyMessage
	 *            A string expanding to the panel's busy message.
	 */
	public void setBusyMessage(String busyMessage) {
		this.busyMessage = busyMessage;
	}

	/**
	 * Sets the next button text.
	 * 
	 * @param nextButtonText
	 *            The text for the "Next" button.
	 */
	public void setNextButtonText(String nextButtonText) {
		this.nextButtonText = nextButtonText;
	}

	/**
	 * Set this panel's content type.
	 * 
	 * @param contentType
	 *            One of {@link #TEXT_CONTENT_TYPE} or {@link #HTML_CONTENT_TYPE}.
	 */
	public void setContentType(int contentType) {
		if (contentType != TEXT_CONTENT_TYPE && contentType != HTML_CONTENT_TYPE) {
			throw new IllegalArgumentException("invalid content type");
		}

		this.contentType = contentType;
		propertyChanged("contentType");
	}

	/**
	 * Sets the file encoding used to deserialize characters from a file.
	 * 
	 * @param encoding
	 *            The file encoding.
	 */
	public void setFileEncoding(String encoding) {
		fileEncoding = encoding;
		propertyChanged("fileEncoding");
	}

	/**
	 * Set this panel's file name.
	 * 
	 * @param fileName
	 *            The text file.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
		propertyChanged("fileName");
	}

	/**
	 * Sets the flag that indicates whether localized files should be included.
	 * 
	 * @param includeLocalizedFiles
	 *            Boolean.
	 */
	public void setIncludeLocalizedFiles(boolean includeLocalizedFiles) {
		this.includeLocalizedFiles = includeLocalizedFiles;
		propertyChanged("includeLocalizedFiles");
	}

	/**
	 * Set the resolve file contents flag.
	 * 
	 * @param resolve
	 *            set to true if file contents should be resolved, false otherwise.
	 */
	public void setResolveFileContents(boolean resolve) {
		resolveFileContents = resolve;
		propertyChanged("resolveFileContents");
	}

	/**
	 * Set the flag that indicates whether the panel should display a border.
	 * 
	 * @param showBorder
	 *            set to true to display a border.
	 */
	public void setShowBorder(boolean showBorder) {
		this.showBorder = showBorder;
		propertyChanged("showBorder");
	}

	/**
	 * Set this panel's content.
	 * 
	 * @param text
	 *            the text.
	 */
	public void setText(String text) {
		this.text = text;
		propertyChanged("text");
	}

	/**
	 * Sets this panel's content source.
	 * 
	 * @param source
	 *            One of {@link #TEXT_PROPERTY} or {@link #LOCAL_FILE}.
	 */
	public void setTextSource(int source) {
		// Unlike setContentType, this accepts any value. Anything other than LOCAL_FILE is treated
		// as property text.
		textSource = source;
		propertyChanged("textSource");
	}

	public void setCheckRunningBIMServerManagerOfBIMServer(
			boolean checkBIMServerManagerOfBIMServer) {
		this.checkRunningBIMServerManagerOfBIMServer = checkBIMServerManagerOfBIMServer;
		propertyChanged("checkRunningBIMServerManagerOfBIMServer");
	}

	public void setCheckRunningRevitAddIn(
			boolean checkRevitAddIn) {
		this.checkRunningRevitAddIn = checkRevitAddIn;
		propertyChanged("checkRunningRevitAddIn");
	}

	public void setCheckRunningConfigurator(
			boolean checkConfigurator) {
		this.checkRunningConfigurator = checkConfigurator;
		propertyChanged("checkRunningConfigurator");
	}

	public void setCheckNotRunningBCM(boolean checkNotRunningBCM) {
		this.checkNotRunningBCM = checkNotRunningBCM;
		propertyChanged("checkNotRunningBCM");
	}

	public void setCheckRunningARCHICAD(boolean checkRunningARCHICAD) {
		this.checkRunningARCHICAD = checkRunningARCHICAD;
		propertyChanged("checkRunningARCHICAD");
	}

	public void setServiceNameBCM(String nameBCM) {
		this.serviceNameBCM = nameBCM;
		propertyChanged("serviceNameBCM");
	}
	
	/**
	 * Gets the flag to exit the panels.
	 * 
	 * @return The flag to exit the panels.
	 */
	public boolean isCanExit() {
		return canExit;
	}

	/**
	 * Sets the flag to exit the panels.
	 * 
	 * @param canExit
	 *            The flag to exit the panels.
	 */
	public void setCanExit(boolean canExit) {
		this.canExit = canExit;
		propertyChanged("canExit");
	}
	
	
}
