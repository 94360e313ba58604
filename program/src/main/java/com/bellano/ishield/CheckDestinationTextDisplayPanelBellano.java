package com.bellano.ishield;

import com.bellano.util.OS;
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
 * This panel displays text to the user from a variety of
 * sources, including a text property and a file. The text (
 * and thus the source file) can be HTML or plain text.
 */
public class CheckDestinationTextDisplayPanelBellano
  extends WizardPanel
{

    /**
     * Constant value representing plain text
     */
    public static final int TEXT_CONTENT_TYPE = 1;
    /**
     * Constant value representing HTML text
     */
    public static final int HTML_CONTENT_TYPE = 2;

    /**
     * The property value representing a text string
     */
    public static final int TEXT_PROPERTY = 1;
    /**
     * The property value representing a local file
     */
    public static final int LOCAL_FILE = 2;

    /**
     * Scopes passed to LocaleUtils.createLocalizedFileName. The build stores files at variant
     * scope. getFileResource tries variant, then country, then language, then no locale.
     */
    private static final int LOCALE_SCOPE_NO_LOCALE = 0;
    private static final int LOCALE_SCOPE_LANGUAGE = 1;
    private static final int LOCALE_SCOPE_COUNTRY = 2;
    private static final int LOCALE_SCOPE_VARIANT = 3;

    private String text;
    private int textSource;
    private String fileEncoding;
    private String fileName;
    private boolean includeLocalizedFiles;
    private int contentType;
    private boolean showBorder;
    private boolean resolveFileContents;
    private String busyMessage;
    private String nextButtonText;

    /**
     * Starts as an empty array, so getFilesToDelete gives a non-null array until setFilesToDelete
     * stores whatever it is given.
     */
    private String[] filesToDelete = new String[0];

	private boolean checkArchiCADRunning;	// false at default
	/**
	 * Read by queryExit. Because it defaults to false, the panel cannot be left until
	 * setCanExit(true) is called.
	 */
	private boolean canExit;

    /**
     * Constructor.
     */
    public CheckDestinationTextDisplayPanelBellano() {
        this.text = "$L(com.installshield.wizardx.i18n.WizardXResources, CheckDestinationTextDisplayPanelBellano.text)";
        this.textSource = TEXT_PROPERTY;
        this.fileEncoding = "";
        this.fileName = "";
        this.includeLocalizedFiles = false;
        this.contentType = HTML_CONTENT_TYPE;
        this.showBorder = false;
        this.resolveFileContents = false;
        this.busyMessage = "";
        this.nextButtonText = "";

		checkArchiCADRunning = false;

        setDescription( "$L(com.installshield.wizardx.i18n.WizardXResources, CheckDestinationTextDisplayPanelBellano.description)" );
    }

   /**
    * Allows this bean to store required runtime resources
    * using the specified <b>WizardBuilderSupport</b>
    * instance.
    * @param support
    *   Utility class for including resources and logging events at
    *   build time.
    */
    public void build( WizardBuilderSupport support ) {
        super.build( support );
        try {
            support.putRequiredService( "fileService" );
            support.putResourceBundles( "com.installshield.wizardx.i18n.WizardXResources" );
            // The $1 entry is the first anonymous inner class of SwingTextBellano. It is a
            // class of its own and must be packaged by its own name.
            support.putClass( "com.bellano.ishield.SwingTextBellano" );
            support.putClass( "com.bellano.ishield.SwingTextBellano$1" );
            support.putClass( OS.class.getName() );
        }
        catch(IOException e) {
            support.logEvent( this, "err", e );
        }

        // if we are dealing w/ files here, grab 'em now
        if ( getTextSource() == LOCAL_FILE ) {

			// The resolved name replaces the field. If it resolves to null, nothing is packaged
			// and readTextSource later returns an empty string.
			fileName = resolveString(fileName, "fileName", support);

			if ( fileName == null ) {

				return;

            }
			// The unlocalized file is always packaged, because it is the last fallback in
			// getFileResource.
			buildFile(support, fileName, null);

			if ( includeLocalizedFiles ) {

	            // build all localized files
	            Locale[] locales = support.getSelectedLocales();

	            // One variant is stored per selected locale, under its localized storage name.
	            for ( int i=0; i<locales.length; ++i ) {

                    buildFile(support, fileName, locales[i]);

	            }
			}
        }
    }

	/**
	 * Packages one source file as a bean resource. A missing base file is logged as an error, a
	 * missing localized variant only as a warning. The storage name is built from the unlocalized
	 * name, so the runtime can rebuild it from fileName and a locale alone.
	 */
	private void buildFile(WizardBuilderSupport support, String filename, Locale locale) {

        try {
			File f;
			if ( locale != null ) {

				f=new File(LocaleUtils.createLocalizedFileName(filename, locale, LOCALE_SCOPE_VARIANT));

            } else {

				f = new File(filename);
            }
			if (f.exists()) {

				FileInputStream fis = new FileInputStream(f);
    			support.putResource(fis, createStorageName(filename, locale, LOCALE_SCOPE_VARIANT));

			} else {
				support.logEvent(this, (locale != null) ? "wrn" : "err", f + " does not exist");
			}
		} catch (IOException err) {
			logEvent(this, "wrn", err);
		}
	}

    /**
     * Resource key is the bean id, "_" and the file name part, with locale parts added first if a
     * locale is given. The bean id keeps same-named files of different panels apart. Example: bean
     * id "p1", name "readme.html", no locale gives "p1_readme.html".
     */
    private String createStorageName(String name, Locale loc, int localeScope) {

        String rval = new String();
        if (loc != null) {

            name = LocaleUtils.createLocalizedFileName(name, loc, localeScope);

        }
		rval = getBeanId() + "_" + FileUtils.getName(name);

        return rval;

    }

	/**
	 * resolves line termination bytes: \r\n --> \n all other --> just pass it on
	 */
	private byte[] examineBytes(byte[] bytes) {

		// Output is never longer than input, so a buffer of the input length is enough. Example:
		// 'a','\r','\n','b' (4 bytes) becomes 'a','\n','b' (3 bytes).
		byte[] scratch = new byte[bytes.length];

		int src = 0;

		int dest = 0;

		while (src < bytes.length) {

			if (bytes[src] == '\r') {

				// A lone '\r', or one at the very end, is copied unchanged. Only the pair "\r\n"
				// shrinks.
				if (src + 1 < bytes.length) {

					if (bytes[src + 1] == '\n') {

						// Skipping the '\r' here makes the copy below take the '\n' instead.
						++src;

					}
				}
			}
			scratch[dest++] = bytes[src++];

		}
		// Trims the buffer to the bytes actually written.
		byte[] rval = new byte[dest];
		System.arraycopy(scratch, 0, rval, 0, dest);

		return rval;
	}

    /**
     * Gets a message for to display in the status bar when the
     * bean starts busy work (e.g. loading text from an external
     * source).
     * @return The busy message.
     */
    public String getBusyMessage() {
        return busyMessage;
    }

    /**
     * Gets a label to be used for the text on the next button
     * @return the label
     */
    public String getNextButtonText() {
        return nextButtonText;
    }

    /**
     * Gets the type of content represented by the text or file
     * source. The value returned will be either
     * TEXT_CONTENT_TYPE or HTML_CONTENT_TYPE.
     * @return The content type.
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * Gets the encoding used when reading the text file
     */
    public String getFileEncoding() {
        return this.fileEncoding;
    }

    /**
     * Gets the name of the "source" file which contains the
     * text to be displayed in the panel. This is valid only
     * if the {@link #getTextSource} method returns
     * LOCAL_FILE.
     * @return The source file name.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Locale lookup uses the runtime default locale, not the build locales. Each failed open falls
     * back to a coarser scope. The final unlocalized open can still throw IOException to the
     * caller.
     */
    private InputStream getFileResource( String name ) throws IOException {
        InputStream resource = null;

        if ( includeLocalizedFiles ) {

            String storageName = createStorageName(name, Locale.getDefault(), LOCALE_SCOPE_VARIANT);

            try {

                resource = getResource( storageName ).openStream();

            } catch ( IOException err ) {

                try {
                    storageName = createStorageName(name, Locale.getDefault(), LOCALE_SCOPE_COUNTRY);

                    resource = getResource( storageName ).openStream();

                } catch ( IOException err2 ) {

                    try {
                        storageName = createStorageName(name, Locale.getDefault(), LOCALE_SCOPE_LANGUAGE);

                        resource = getResource( storageName ).openStream();

                    } catch ( IOException err3 ) {

                        // The name logged is the language-scope one, the last localized name
                        // tried.
                        logEvent(this, "wrn", "could not open resource for " + storageName);

                        resource = getResource( createStorageName(name, null, LOCALE_SCOPE_NO_LOCALE) ).openStream();
                    }
                }
            }
        } else {

            name = createStorageName(name, null, LOCALE_SCOPE_NO_LOCALE);

            resource = getResource( name ).openStream();
        }

        return resource;
    }

    /**
     * Gets a flag that indicates whether locale-specific content
     * files are to be included when building the wizard.
     * @return true if locale-specific files will be included;
     * otherwise, false.
     */
    public boolean getIncludeLocalizedFiles() {
        return includeLocalizedFiles;
    }

    /**
     * Gets the string containing the text to be displayed in the
     * panel. This is valid only if the {@link #getTextSource}
     * method returns TEXT_PROPERTY. This string may contain
     * variable values.
     * @return The text content.
     */
    public String getText() {
        return text;
    }

    /**
     * File text is variable-resolved only when resolveFileContents is set. The text property is
     * always resolved.
     */
    protected String getTextImpl() {
        if ( getTextSource() == LOCAL_FILE ) {
            String val = readTextSource();

            if ( isResolveFileContents() )
                return resolveString(val);
            else
                return val;
        } else
            return resolveString(getText());
    }

    /**
     * Gets the type of source that holds the text to be
     * displayed in the panel. The value returned will be either
     * TEXT_PROPERTY or LOCAL_FILE.
     * @return The text source.
     */
    public int getTextSource() {
        return textSource;
    }

    /**
     * Gets a flag that, when set true, causes InstallShield
     * Wizard to resolve any variable references in the text
     * source before displaying the text.
     * @return true if file contents (and properties) will be
     * examined for variable expressions and resolved; otherwise, false.
     */
    public boolean isResolveFileContents() {
        return resolveFileContents;
    }

    /**
     * Gets a flag that indicates whether a border is displayed
     * around this panel's visual content.
     * @return true if a border is displayed; otherwise, false.
     */
    public boolean isShowBorder() {
        return showBorder;
    }

    /**
     * The wizard framework calls this method before entering
     * this bean. A return value of false prevents the wizard
     * from proceeding.
     * @param evt
     *   Object containing event information.
     */
    public boolean queryEnter( WizardBeanEvent evt ) {
        // Resolved on every entry. A null or empty result leaves the UI without a busy state.
        String busyMsg = resolveString( busyMessage );
        if ( busyMsg != null && busyMsg.length() > 0 ) {
            evt.getUserInterface().setBusy( busyMsg );
        }

        return super.queryEnter( evt );
    }

    /**
     * The wizard framework calls this method before exiting
     * this wizard panel. A return value of false prevents the
     * wizard from proceeding.
     * @param event
     *   Object containing event information.
     */
    public boolean queryExit( WizardBeanEvent event ) {
		// The event is ignored. Leaving depends only on canExit.
		if (canExit)
			return true;
		return false;
    }

    /**
     * Returns an empty string when fileName is null or empty. Any Throwable while opening, copying
     * or decoding is logged, and val stays empty unless the string was already built. A failure in
     * the closing calls keeps the text.
     */
    private String readTextSource() {
        String val = "";

		if (fileName != null && !fileName.equals("")) {

            InputStream res = null;
            ByteArrayOutputStream sink = null;

            try {
                res = getFileResource(fileName);
                sink = new ByteArrayOutputStream();

                // create in memory, and then create the string using the
                // specified encoding
                FileUtils.copy( res, sink );

                // A null, empty or all-blank encoding falls back to the platform default charset.
                // An unknown name throws and yields an empty string.
                if(fileEncoding!=null && fileEncoding.trim().length() > 0) {
                    val = new String( examineBytes(sink.toByteArray()), fileEncoding );
                }
                else {
                    val = new String( examineBytes(sink.toByteArray()) );
                }

                res.close();
                sink.close();

            } catch ( Throwable err ) {

				logEvent(this, "wrn", err);

                try {
                    if(res!=null) res.close();
                } catch(Exception e) {
                }
                try {
                    if(sink!=null) sink.close();
                } catch(Exception e) {
                }
            }
        }

        return val;
    }

    /**
     * Sets the message to be displayed in the status bar when
     * the bean starts busy work (e.g. loading text from an
     * external source).
     * @param busyMessage
     *   The busy message.
     */
    public void setBusyMessage( String busyMessage ) {
        this.busyMessage = busyMessage;
    }

    /**
     * Sets a label to be used for the text on the next button
     * @param nextButtonText the label
     */
    public void setNextButtonText( String nextButtonText ) {
        this.nextButtonText = nextButtonText;
    }

    /**
     * Sets the type of content represented by the text or file source.
     * The value specified should be either TEXT_CONTENT_TYPE or
     * HTML_CONTENT_TYPE.
     * @param contentType
     *  The content type.
     */
    public void setContentType( int contentType ) {
        // Only the two content constants are accepted. Any other value throws and keeps the
        // previous type. setTextSource has no such check: build and getTextImpl treat every value
        // other than LOCAL_FILE as the text property.
        if ( contentType != TEXT_CONTENT_TYPE &&
            contentType != HTML_CONTENT_TYPE ) {
            throw new IllegalArgumentException( "invalid content type" );
        }

        this.contentType = contentType;
        propertyChanged( "contentType" );
    }

    /**
     * Sets the file encoding (e.g. 8859_1, UTF8, etc.). The default
     * platform encoding will be used if the file encoding
     * is null.
     * @param encoding
     *   The file encoding.
     */
    public void setFileEncoding( String encoding ) {
        this.fileEncoding = encoding;
        propertyChanged( "fileEncoding" );
    }

    /**
     * Sets location of the "source" file which contains the
     * text to be displayed in the panel. This is valid only
     * if the {@link #getTextSource} method returns
     * LOCAL_FILE.
     * @param fileName
     *   The file location.
     */
    public void setFileName( String fileName ) {
        this.fileName = fileName;
        propertyChanged( "fileName" );
    }

    /**
     * Sets a flag indicating whether locale-specific content
     * files should be included when building the wizard. If the
     * text source is a local file, localized versions will also
     * be packaged with the wizard. For instance, if myfile.txt
     * is specified as the local file, it might have the
     * following provided variants: myfile_en.txt, or
     * myfile_US_en.txt.
     * @param includeLocalizedFiles
     *   The include localized files flag.
     */
    public void setIncludeLocalizedFiles( boolean includeLocalizedFiles ) {
        this.includeLocalizedFiles = includeLocalizedFiles;
        propertyChanged( "includeLocalizedFiles" );
    }

    /**
     * Sets a flag that, when set true, causes InstallShield
     * Wizard to resolve any variable references in the text
     * source before displaying the text.
     * @param flag
     *   The resolve file contents flag.
     */
    public void setResolveFileContents( boolean flag ) {
        this.resolveFileContents = flag;
        propertyChanged( "resolveFileContents" );
    }

    /**
     * Sets a flag that indicates whether a border is displayed
     * around this panel's visual content.
     * @param showBorder
     *   The show border flag.
     */
    public void setShowBorder( boolean showBorder ) {
        this.showBorder = showBorder;
        propertyChanged( "showBorder" );
    }

    /**
     * Sets the textual content to be displayed in the panel.
     * This is used only if the text source is a string
     * property.
     * @param text
     *   The text content.
     */
    public void setText( String text ) {
        this.text = text;
        propertyChanged( "text" );
    }

    /**
     * Sets the type of source that holds the text to be
     * displayed in the panel. The value specified should be
     * either TEXT_PROPERTY or LOCAL_FILE.
     * @param textSource The text content source.
     */
    public void setTextSource( int textSource ) {
        this.textSource = textSource;
        propertyChanged( "textSource" );
    }

    /**
     * Sets array of files to delete from the destination directory
     * @param val array of files to delete
     */
    public void setFilesToDelete(String[] val) {
        filesToDelete = val;
    }

    /**
     * Gets array of names of files to delete from the destination directory
     * @return array of files to be deleted
     */
    public String[] getFilesToDelete() {
        return filesToDelete;
    }

	public boolean isCheckArchiCADRunning() {
		return checkArchiCADRunning;
	}

	public void setCheckArchiCADRunning(boolean val) {
        checkArchiCADRunning=val;
        propertyChanged( "checkArchiCADRunning" );
	}

	public boolean isCanExit() {
		return canExit;
	}

	public void setCanExit(boolean val) {
        canExit=val;
        propertyChanged( "canExit" );
	}

}
