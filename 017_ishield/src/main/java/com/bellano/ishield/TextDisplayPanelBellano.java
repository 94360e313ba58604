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
 * This class is a wizard panel that displays text.
 *
 */
public class TextDisplayPanelBellano extends WizardPanel {

    /**
     * Type of content for the text area.
     */
    public static final int TEXT_CONTENT_TYPE = 1;

    /**
     * Type of content for the text area.
     */
    public static final int HTML_CONTENT_TYPE = 2;

    /**
     * Displays contents of a Wizard object property.
     */
    public static final int TEXT_PROPERTY = 1;

    /**
     * Displays contents of a file.
     */
    public static final int LOCAL_FILE = 2;

    /**
     * Locale scopes in order of increasing detail, passed to LocaleUtils when naming localized
     * files.
     */
    private static final int LOCALE_SCOPE_NO_LOCALE = 0;
    private static final int LOCALE_SCOPE_LANGUAGE = 1;
    private static final int LOCALE_SCOPE_COUNTRY = 2;
    private static final int LOCALE_SCOPE_VARIANT = 3;

    /**
     * By default the text is a resource reference that resolveString turns into the localized
     * text.
     */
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
    private String serviceNameBCM = "";
    /**
     * Defaults to false. Once any check flag is on, the panel cannot be left until
     * setCanExit(true) is called.
     */
    private boolean canExit;


    public TextDisplayPanelBellano() {
        setDescription(
                "$L(com.installshield.wizardx.i18n.WizardXResources, TextDisplayPanelBellano.description)");
    }


    public void build(WizardBuilderSupport builder) {
        super.build(builder);

        try {
            builder.putResourceBundles("com.installshield.wizardx.i18n.WizardXResources");
            // Puts the text component and its first anonymous inner class on the media so they can
            // be loaded at run time.
            builder.putClass("com.bellano.ishield.SwingTextBellano");
            builder.putClass("com.bellano.ishield.SwingTextBellano$1");
        } catch (IOException ioe) {
            builder.logEvent(this, "err", ioe);
        }

        // Only a file text source puts anything on the media. If the file name resolves to null,
        // nothing is built.
        if (getTextSource() == LOCAL_FILE) {
            fileName = resolveString(fileName, "fileName", builder);

            if (fileName == null) {
                return;
            }

            // add the file to the media
            buildFile(builder, fileName, null);

            // add language-specific files if any to the media
            if (includeLocalizedFiles) {
                // Adds one copy for each locale selected at build time, named at variant scope.
                Locale[] locales = builder.getSelectedLocales();
                for (int i = 0; i < locales.length; i++) {
                    buildFile(builder, fileName, locales[i]);
                }
            }
        }
    }


    private void buildFile(WizardBuilderSupport builder, String filename,
                           Locale locale) {
        try {
            File f = null;
            if (locale != null) {
                f = new File(
                        LocaleUtils.createLocalizedFileName(filename, locale,
                                LOCALE_SCOPE_VARIANT));
            } else {
                f = new File(filename);
            }

            // Only files that exist are stored, and a missing one is logged instead of thrown.
            if (f.exists()) {
                FileInputStream input = new FileInputStream(f);

                builder.putResource(input,
                        createStorageName(filename, locale, LOCALE_SCOPE_VARIANT));
            } else {
                builder.logEvent(this,
                        locale != null ? "wrn" : "err",
                        f + " does not exist");
            }
        } catch (IOException ioe) {
            // An IOException from opening or storing the file is logged as a warning and does not
            // stop the build.
            logEvent(this, "wrn", ioe);
        }
    }


    /**
     * The bean id prefix keeps panels that use the same file name from sharing one resource, and
     * FileUtils.getName drops the directory part. With a null locale the scope is ignored. For
     * example, "docs/readme.txt" becomes "<beanId>_readme.txt".
     */
    private String createStorageName(String filename, Locale locale, int scope) {
        String name = new String();

        if (locale != null) {
            filename = LocaleUtils.createLocalizedFileName(filename, locale,
                    scope);
        }
        name = getBeanId() + "_" + FileUtils.getName(filename);

        return name;
    }


    /**
     * Collapses each CR LF byte pair into a single LF and leaves a lone CR, including a final one,
     * as it is. For example, the 4 bytes "a\r\nb" become the 3 bytes "a\nb". Empty input gives an
     * empty array. It works on the raw bytes, before they are decoded.
     */
    private byte[] examineBytes(byte[] b) {
        // collapse each \r\n pair into a single \n

        byte[] bytes = new byte[b.length];
        int count = 0;
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '\r' && i + 1 < b.length) {
                if (b[i + 1] == '\n') {
                    // Skips the CR, so only the LF that follows it is copied.
                    i++;
                }
            }
            bytes[count++] = b[i];
        }

        // The output can only shrink, so it is trimmed to the count of bytes actually written.
        byte[] b2 = new byte[count];
        System.arraycopy(bytes, 0, b2, 0, count);

        return b2;
    }


    /**
     * Gets the busy message.
     * @return A string describing the busy text.
     */
    public String getBusyMessage() {
        return busyMessage;
    }


    /**
     * Gets the text that appears on the Next button.
     * @return The text that appears on the Next button.
     */
    public String getNextButtonText() {
        return nextButtonText;
    }


    /**
     * Gets the type of content that will be displayed in the text area.
     * The value may be one of:
     * TEXT_CONTENT_TYPE
     * HTML_CONTENT_TYPE
     * @return An integer constant indicating how the text should be rendered.
     */
    public int getContentType() {
        return contentType;
    }


    /**
     * Gets the file encoding.
     * @return The file encoding.
     */
    public String getFileEncoding() {
        return fileEncoding;
    }


    /**
     * Gets the fully-qualified file name of the file whose contents
     * are displayed.
     * @return Fully-qualified file name.
     */
    public String getFileName() {
        return fileName;
    }


    /**
     * Opens the stored copy of the file under the same names that buildFile stores it with. With
     * localized files on, it tries the default locale at variant, then country, then language
     * scope, and finally the name with no locale. Only an IOException moves the search on to the
     * next name.
     */
    private InputStream getFileResource(String fileName) throws java.io.IOException {
        InputStream in = null;

        if (includeLocalizedFiles) {
            String filename = createStorageName(fileName, Locale.getDefault(),
                    LOCALE_SCOPE_VARIANT);

            try {
                in = getResource(filename).openStream();
            } catch (IOException ioe) {
                try {
                    filename = createStorageName(fileName, Locale.getDefault(),
                            LOCALE_SCOPE_COUNTRY);

                    in = getResource(filename).openStream();
                } catch (IOException ioe2) {
                    try {
                        filename = createStorageName(fileName,
                                Locale.getDefault(), LOCALE_SCOPE_LANGUAGE);

                        in = getResource(filename).openStream();
                    } catch (IOException ioe3) {
                        // Logs the language-scope name, the last localized name tried, before
                        // falling back to the plain name. A failure there reaches the caller.
                        logEvent(this, "wrn", "could not open resource for " + filename);
                        in = getResource(createStorageName(fileName, null,
                                LOCALE_SCOPE_NO_LOCALE)).openStream();
                    }
                }
            }

        } else {
            in = getResource(createStorageName(fileName, null,
                    LOCALE_SCOPE_NO_LOCALE)).openStream();
        }

        return in;
    }


    /**
     * Gets the value that indicates whether the wizard will check for
     * the file name specified on all locales.
     * @return <code>true</code> if the localized files should be included.
     */
    public boolean getIncludeLocalizedFiles() {
        return includeLocalizedFiles;
    }


    /**
     * Gets the string containing the contents displayed in the text area.
     * @return A string containing the contents displayed in the text area.
     */
    public String getText() {
        return text;
    }


    /**
     * Gets the resolved text to be displayed.
     * @return The resolved text to be displayed.
     */
    protected String getTextImpl() {
        // File contents are resolved only when resolveFileContents is set, while the text property
        // is always resolved.
        if (getTextSource() == LOCAL_FILE) {
            String s = readTextSource();

            if (isResolveFileContents()) {
                return resolveString(s);
            } else {
                return s;
            }
        } else {
            return resolveString(getText());
        }
    }


    /**
     * Gets the source for text to be displayed.
     * @return An integer constant.
     */
    public int getTextSource() {
        return textSource;
    }


    /**
     * Gets the value that indicates whether Wizard Object properties
     * in the file are resolved.
     * @return <code>true</code> if the file content should be resolved.
     */
    public boolean isResolveFileContents() {
        return resolveFileContents;
    }


    /**
     * Gets the value that determines whether a border appears around
     * the text.
     * @return <code>true</code> if a border appears around the text.
     */
    public boolean isShowBorder() {
        return showBorder;
    }


    /**
     * @return the checkRunningBIMServerManagerOfBIMServer
     */
    public boolean isCheckRunningBIMServerManagerOfBIMServer() {
        return checkRunningBIMServerManagerOfBIMServer;
    }


    /**
     * @return the checkRunningRevitAddIn
     */
    public boolean isCheckRunningRevitAddIn() {
        return checkRunningRevitAddIn;
    }


    /**
     * @return the checkRunningConfigurator
     */
    public boolean isCheckRunningConfigurator() {
        return checkRunningConfigurator;
    }


    /**
     * @return the checkNotRunningBCM
     */
    public boolean isCheckNotRunningBCM() {
        return checkNotRunningBCM;
    }


    /**
     * @return the serviceNameBCM
     */
    public String getServiceNameBCM() {
        return serviceNameBCM;
    }


    /**
     * Shows the busy message, if one is set, before entering the panel.
     * @param evt A class that provides information about events from Wizard beans.
     * @return    true if it is possible to enter the panel, false if not.
     */
    public boolean queryEnter(WizardBeanEvent evt) {
        // Resolved on every entry, so a null or empty result shows no busy indicator.
        String busyMessage = resolveString(this.busyMessage);

        if (busyMessage != null && busyMessage.length() > 0) {
            evt.getUserInterface().setBusy(busyMessage);
        }

        return super.queryEnter(evt);
    }


    /**
     * Determines if it is possible to exit the panel. When any of the
     * checks is enabled, the panel can only be left once canExit is set.
     * @param evt A class that provides information about events from Wizard beans.
     * @return    true if it is possible to leave the panel, false if not.
     */
    public boolean queryExit(WizardBeanEvent evt) {
        // With no check enabled the panel can always be left. Otherwise it can be left only once
        // canExit is true.
        if (!checkRunningBIMServerManagerOfBIMServer && !checkRunningRevitAddIn && !checkRunningConfigurator
                && !checkNotRunningBCM)
            // nothing to check for, you can go
            return true;

        if (this.canExit)
            return true;

        return false;
    }


    /**
     * Returns "" for a null or empty file name, and also when reading or decoding fails. In that
     * case the failure is logged, and s keeps "" because it is assigned only after decoding
     * succeeds.
     */
    private String readTextSource() {
        if (fileName == null || fileName.equals("")) {
            return "";
        }

        String s = "";
        ByteArrayOutputStream baos = null;
        InputStream is = null;

        try {
            is = getFileResource(fileName);
            baos = new ByteArrayOutputStream();
            FileUtils.copy(is, baos);

            // A blank encoding falls back to the platform default charset, and an unknown one ends
            // in the catch block with "".
            if (fileEncoding != null && fileEncoding.trim().length() > 0)
                s = new String(examineBytes(baos.toByteArray()), fileEncoding);
            else
                s = new String(examineBytes(baos.toByteArray()));
            is.close();
            baos.close();

        } catch (Throwable t) {
            logEvent(this, "wrn", t);

            // Closes each stream on the failure path as well. Errors while closing are ignored so
            // that the "" result still returns.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e2) {
            }
        }
        return s;
    }


    /**
     * Sets the busy message.
     * @param busyMessage The busy message.
     */
    public void setBusyMessage(String busyMessage) {
        this.busyMessage = busyMessage;
    }


    /**
     * Sets the text that appears on the Next button.
     * @param nextButtonText
     */
    public void setNextButtonText(String nextButtonText) {
        this.nextButtonText = nextButtonText;
    }


    /**
     * Sets the content type of the text area.
     * Valid values are:
     * TEXT_CONTENT_TYPE
     * HTML_CONTENT_TYPE
     * @param contentType An integer constant.
     * @exception IllegalArgumentException An invalid argument was passed in.
     */
    public void setContentType(int contentType) {
        // Any value other than the two content type constants is rejected before the field
        // changes.
        if (contentType != TEXT_CONTENT_TYPE && contentType != HTML_CONTENT_TYPE) {
            throw new IllegalArgumentException("invalid content type");
        }

        this.contentType = contentType;
        propertyChanged("contentType");
    }


    /**
     * Sets the file encoding.
     * @param fileEncoding The file encoding.
     */
    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
        propertyChanged("fileEncoding");
    }


    /**
     * Sets the fully-qualified file name of the file whose contents
     * are displayed.
     * @param fileName Fully-qualified file name.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        propertyChanged("fileName");
    }


    /**
     * Determines whether to look for language-specific versions of FileName.
     * @param includeLocalizedFiles <code>true</code> if the localizes files should be included.
     */
    public void setIncludeLocalizedFiles(boolean includeLocalizedFiles) {
        this.includeLocalizedFiles = includeLocalizedFiles;
        propertyChanged("includeLocalizedFiles");
    }


    /**
     * Sets the value that indicates whether Wizard Object properties
     * in the file are resolved.
     * @param resolveFileContents <code>true</code> if the file content should be resolved.
     */
    public void setResolveFileContents(boolean resolveFileContents) {
        this.resolveFileContents = resolveFileContents;
        propertyChanged("resolveFileContents");
    }


    /**
     * Sets the value that determines whether a border appears around
     * the text.
     * @param showBorder <code>true</code> if a border appears around the text.
     */
    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        propertyChanged("showBorder");
    }


    /**
     * Sets the text to be displayed.
     * @param text A string containing the text to be displayed.
     */
    public void setText(String text) {
        this.text = text;
        propertyChanged("text");
    }


    /**
     * Specifies the source to be displayed. The value may be one of:
     * TEXT_PROPERTY
     * LOCAL_FILE
     * @param textSource An integer one of two constants.
     */
    public void setTextSource(int textSource) {
        this.textSource = textSource;
        propertyChanged("textSource");
    }


    public void setCheckRunningBIMServerManagerOfBIMServer(boolean checkRunningBIMServerManagerOfBIMServer) {
        this.checkRunningBIMServerManagerOfBIMServer = checkRunningBIMServerManagerOfBIMServer;
        propertyChanged("checkRunningBIMServerManagerOfBIMServer");
    }


    public void setCheckRunningRevitAddIn(boolean checkRunningRevitAddIn) {
        this.checkRunningRevitAddIn = checkRunningRevitAddIn;
        propertyChanged("checkRunningRevitAddIn");
    }


    public void setCheckRunningConfigurator(boolean checkRunningConfigurator) {
        this.checkRunningConfigurator = checkRunningConfigurator;
        propertyChanged("checkRunningConfigurator");
    }


    public void setCheckNotRunningBCM(boolean checkNotRunningBCM) {
        this.checkNotRunningBCM = checkNotRunningBCM;
        propertyChanged("checkNotRunningBCM");
    }


    public void setServiceNameBCM(String serviceNameBCM) {
        this.serviceNameBCM = serviceNameBCM;
        propertyChanged("serviceNameBCM");
    }


    /**
     * @return the canExit
     */
    public boolean isCanExit() {
        return canExit;
    }


    /**
     * @param canExit the canExit to set
     */
    public void setCanExit(boolean canExit) {
        this.canExit = canExit;
        propertyChanged("canExit");
    }

}
