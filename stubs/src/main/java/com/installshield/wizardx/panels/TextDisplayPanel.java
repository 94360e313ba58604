package com.installshield.wizardx.panels;

import com.installshield.util.FileUtils;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the installer framework's text display panel: shows text taken from its text
 * property or from a file put into the wizard at build time, as plain text or HTML.
 */
public class TextDisplayPanel extends WizardPanel {

    /**
     * Content types.
     */
    public static final int TEXT_CONTENT_TYPE = 1;
    public static final int HTML_CONTENT_TYPE = 2;

    /**
     * Text sources: the text property or a file.
     */
    public static final int TEXT_PROPERTY = 1;
    public static final int LOCAL_FILE = 2;

    private String text = "";
    private int textSource = TEXT_PROPERTY;
    private String fileName = "";
    private String fileEncoding = "";
    private int contentType = TEXT_CONTENT_TYPE;
    private boolean showBorder;
    private boolean resolveFileContents;

    /**
     * Puts the text file into the wizard when the text comes from a file.
     */
    public void build(WizardBuilderSupport support) {
        super.build(support);
        if (textSource == LOCAL_FILE) {
            String name = resolveString(fileName, "fileName", support);
            if (name == null) {
                return;
            }
            try {
                support.putResource(name, storageName());
            } catch (IOException e) {
                support.logEvent(this, "err", name + ": " + e);
            }
        }
    }

    /**
     * The bean id keeps the files of different panels apart, e.g. "lic_license.txt".
     */
    private String storageName() {
        return getBeanId() + "_" + FileUtils.getName(fileName);
    }

    /**
     * The text to show: the text property resolved, or the file's contents (resolved only when
     * resolveFileContents is set).
     */
    protected String getTextImpl() {
        if (textSource != LOCAL_FILE) {
            return resolveString(text);
        }
        String contents = readTextSource();
        return resolveFileContents ? resolveString(contents) : contents;
    }

    private String readTextSource() {
        try {
            InputStream in = getResource(storageName()).openStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                String contents = fileEncoding.trim().length() > 0 ? out.toString(fileEncoding) : out.toString();
                return contents.replace("\r\n", "\n");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            logEvent(this, "wrn", e);
            return "";
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        propertyChanged("text");
    }

    public int getTextSource() {
        return textSource;
    }

    public void setTextSource(int textSource) {
        this.textSource = textSource;
        propertyChanged("textSource");
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        if (contentType != TEXT_CONTENT_TYPE && contentType != HTML_CONTENT_TYPE) {
            throw new IllegalArgumentException("invalid content type");
        }
        this.contentType = contentType;
        propertyChanged("contentType");
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public boolean isResolveFileContents() {
        return resolveFileContents;
    }

    public void setResolveFileContents(boolean resolveFileContents) {
        this.resolveFileContents = resolveFileContents;
    }
}
