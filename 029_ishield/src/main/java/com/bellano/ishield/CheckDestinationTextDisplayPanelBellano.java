package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.util.FileUtils;
import com.installshield.util.LocaleUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class CheckDestinationTextDisplayPanelBellano extends WizardPanel
{

	public static final int TEXT_CONTENT_TYPE 		= 1;
	/**
	 * The panel will render HTML.
	 */
	public static final int HTML_CONTENT_TYPE 		= 2;
	/**
	 * The panel will render a text property.
	 */
	public static final int TEXT_PROPERTY 				= 1;
	/**
	 * The panel will render a file.
	 */
	public static final int LOCAL_FILE 						= 2;
	/**
	 * Locale scopes passed to LocaleUtils, each more specific than the one before: none, language,
	 * country, variant.
	 */
	private static final int LOCALE_SCOPE_NO_LOCALE = 0;
	private static final int LOCALE_SCOPE_LANGUAGE 	= 1;
	private static final int LOCALE_SCOPE_COUNTRY 	= 2;
	private static final int LOCALE_SCOPE_VARIANT 	= 3;
	private String text = "$L(com.installshield.wizardx.i18n.WizardXResources, CheckDestinationTextDisplayPanelBellano.text)";
	/**
	 * Starts as TEXT_CONTENT_TYPE, whose value 1 equals TEXT_PROPERTY. Only LOCAL_FILE (2)
	 * switches the panel to file content.
	 */
	private int textSource = TEXT_CONTENT_TYPE;
	private String fileEncoding = "";
	private String fileName = "";
	private boolean includeLocalizedFiles = false;
	private int contentType = HTML_CONTENT_TYPE;
	private boolean showBorder = false;
	private boolean resolveFileContents = false;
	private String busyMessage = "";
	private String nextButtonText = "";

	/**
	 * An empty list lets validateByCheckFilesToDelete pass without touching the disk.
	 */
	private String[] filesToDelete	= new String[0];;
	private boolean checkArchiCADRunning = false;

  /**
   * Creates a <code> CheckDestinationTextDisplayPanelBellano </code> instance.
   */
  public CheckDestinationTextDisplayPanelBellano() {
    super();
    setDescription("$L(com.installshield.wizardx.i18n.WizardXResources, CheckDestinationTextDisplayPanelBellano.description)");
  }
/**
 * Initialization.
 */
public void build(WizardBuilderSupport support) {
	super.build(support);

	try {
		support.putRequiredService("fileService");
		support.putResourceBundles("com.installshield.wizardx.i18n.WizardXResources");
		support.putClass("com.bellano.ishield.SwingTextBellano");
		// A nested anonymous class compiles to its own class file, so it must be packaged
		// explicitly beside its outer class.
		support.putClass("com.bellano.ishield.SwingTextBellano$1");
		// The OS class is looked up once and cached in osClass for later builds.
		support.putClass( (osClass == null ? ( osClass = classForName("com.bellano.util.OS")) : osClass).getName());
	}
	catch (IOException e) {
		support.logEvent(this, "err", e);
	}

	/*Use build properties to determine what resources we'll need*/
	if (getTextSource() == LOCAL_FILE) {
		fileName = resolveString(fileName, "fileName", support);
		// If the file name does not resolve, nothing is packaged and the panel has no file to read
		// at runtime.
		if (fileName == null) {
			return;
		}
		// The unlocalized file is always stored. Localized copies are stored under variant-scope
		// names only, one per selected locale.
		buildFile(support, fileName, null);
		if (includeLocalizedFiles) {
			Locale[] locales = support.getSelectedLocales();
			for (int i = 0; i < locales.length; i++) {
				buildFile(support, fileName, locales[i]);
			}
		}
	}
}
private void buildFile(WizardBuilderSupport support, String name, Locale locale) {
	try {
		java.io.File file;
		if (locale != null) {
			file = new java.io.File(LocaleUtils.createLocalizedFileName(name, locale, LOCALE_SCOPE_VARIANT));
		} else {
			file = new java.io.File(name);
		}
		if (file.exists()) {
			FileInputStream fileInputStream = new FileInputStream(file);
			// The name must match what getFileResource asks for later. The stream is handed to
			// support and not closed here.
			support.putResource(fileInputStream, createStorageName(name, locale, LOCALE_SCOPE_VARIANT));
		} else {
			// A missing localized copy is only a warning, but a missing base file is an error.
			support.logEvent(this, locale != null ? "wrn" : "err", file + " does not exist");
		}
	}
	catch (IOException e) {
		logEvent(this, "wrn", e);
	}
}
/**
 * Provides a unique resource name per bean for the given
 * resource name and locale.
 */
private String createStorageName(String name, Locale locale, int scope) {
	String storageName = new String();
	if (locale != null) {
		name = LocaleUtils.createLocalizedFileName(name, locale, scope);
	}
	// Only the base file name is kept after the bean ID. For example, bean "panel1" and
	// "docs/readme.txt" give "panel1_readme.txt".
	storageName = new StringBuffer().append(getBeanId()).append("_").append(FileUtils.getName(name)).toString();
	return storageName;
}

	private byte[] examineBytes( byte[] buffer )
	{
		byte[] tempBuffer = new byte[ buffer.length ];
		int tempBufferCounter = 0;

		for ( int i=0; i<buffer.length; ++i )
		{
			// Each CR LF pair becomes a single LF, and a lone CR is kept. For example, 65,13,10,66
			// gives 65,10,66, so the result is never longer than the input.
			if ( ( buffer[i] == 13 ) && ( i+1<buffer.length ) && ( buffer[i+1] == 10 ) )
			++i;
			tempBuffer[tempBufferCounter++] = buffer[i];
		}

		byte[] resultByteArray = new byte[tempBufferCounter];
		System.arraycopy(tempBuffer, 0, resultByteArray, 0, tempBufferCounter);

		return resultByteArray;
	}

  /**
   * Returns the text displayed in the progress pane while the queryEnter()
   * method is running. If no value is returned, no busy message will
   * appear and the next panel will immediately appear.
   *
   * @return		the busy message (possibly empty)
   */
public String getBusyMessage()
{
	return busyMessage;
}

/**
 * Returns the next button label text.
 *
 * @return		the next button label text
 */
public String getNextButtonText()
{
	return nextButtonText;
}

/**
 * Returns the content type.
 *
 * @return		the content type
 * @see			#setContentType
 */
public int getContentType() {
	return contentType;
}
/**
 * Opens the stored resource for the given file name, preferring the
 * most specific localized version when localized files are included.
 */
private InputStream getFileResource(String name) throws IOException {
	InputStream inputStream;
	if (includeLocalizedFiles) {
		// Tries variant, then country, then language scope, and finally the unlocalized name. Only
		// a failure of that last attempt reaches the caller.
		String storageName = createStorageName(name, Locale.getDefault(), LOCALE_SCOPE_VARIANT);
		try {
			inputStream = getResource(storageName).openStream();
		}
		catch (IOException e) {
			try {
				storageName = createStorageName(name, Locale.getDefault(), LOCALE_SCOPE_COUNTRY);
				inputStream = getResource(storageName).openStream();
			}
			catch (IOException e2) {
				try {
					storageName = createStorageName(name, Locale.getDefault(), LOCALE_SCOPE_LANGUAGE);
					inputStream = getResource(storageName).openStream();
				}
				catch (IOException e3) {
					// storageName here is the language-scope name, the last localized one tried.
					logEvent(this, "wrn", "could not open resource for " + storageName);
					inputStream = getResource(createStorageName(name, null, LOCALE_SCOPE_NO_LOCALE)).openStream();
				}
			}
		}
	} else {
		inputStream = getResource(createStorageName(name, null, LOCALE_SCOPE_NO_LOCALE)).openStream();
	}
	return inputStream;
}
/**
 * Returns the character encoding of the file.
 *
 * @return		the file encoding
 * @see			#setFileEncoding
 */
public String getFileEncoding() {
	return fileEncoding;
}
/**
 * Returns the file name.
 *
 * @return		the file name
 * @see			#setFileName
 */
public String getFileName() {
  return fileName;
}
/**
 * Returns a value indicating whether host file names are localized or not.
 *
 * @return		a value indicating whether host file names are localized or not
 * @see			#setIncludeLocalizedFiles
 */
public boolean getIncludeLocalizedFiles() {
  return includeLocalizedFiles;
}
/**
 * Returns text property.
 *
 * @return		text property
 * @see			#setText
 */
public String getText() {
	return text;
}
/**
 * Returns the appropriate text content for the panel.
 *
 * @return		the appropriate text content for the panel
 */
protected String getTextImpl() {
  // File content is resolved only when resolveFileContents is set. The text property is always
  // resolved.
  if (getTextSource() == LOCAL_FILE) {
		String sourceText = readTextSource();
		if (isResolveFileContents()) {
			return resolveString(sourceText);
		} else {
			return sourceText;
		}
	} else {
		return resolveString(getText());
	}
}
/**
 * Returns source of text property.
 *
 * @return		source text property
 * @see			#setTextSource
 */
public int getTextSource() {
			return textSource;
	}
/**
 * Returns latest setting of the resolveFileContents property.
 *
 * @return		the latest setting of the resolveFileContents property
 * @see			#setResolveFileContents
 */
public boolean isResolveFileContents() {
	return resolveFileContents;
}
/**
 * Returns a value indicating whether or not the panel has a border.
 *
 * @return		a value indicating whether or not the panel has a border
 * @see			#setShowBorder
 */
public boolean isShowBorder() {
	return showBorder;
}
/**
	 * Shows the busy message, if any, before entering the panel.
	 *
	 * @param		event		the wizard event
	 * @see			#getBusyMessage
	 */


	public boolean queryEnter(WizardBeanEvent event)
	{
		String message;

		message = resolveString(busyMessage);

		// The busy indicator appears only when the message resolves to something non-empty.
		if ((message != null) && (message.length() > 0))
		{
			event.getUserInterface().setBusy(message);
		}

		return super.queryEnter(event);
	}



/**
* Tests installation directory and verifies that files are writable by the installer.
*
* @param 		event 		the wizard event
* @return		a value indicating whether or not the user has chosen a writable directory
*/
public boolean queryExit(WizardBeanEvent event) {

	// Checks run in order: destination, then the ArchiCAD check if enabled, then files to delete.
	// Any failure keeps the user on this panel.
	if(validateDestination()){
		if(!isCheckArchiCADRunning()){
			return validateByCheckFilesToDelete();
		}
		else if(validateArchiCADRunning()){
			return validateByCheckFilesToDelete();
		}
	}

	return false;
}


	private boolean validateDestination(){

	 String absoluteInstallLocation = resolveString("$P(absoluteInstallLocation)");
	 FileService fileService;

	 try{
		 fileService = (FileService)getService("fileService");

		 //this instruction throws exception when the path is not consider as valid
		 fileService.validateFileName(absoluteInstallLocation);

		 if(isDirectoryWritable(fileService, absoluteInstallLocation)){
			 return true;
		 }
		 else{
			 showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[] { absoluteInstallLocation });
		 }

	 }catch (ServiceException e) {
		 showErrorMessage(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"), e.getMessage());
	 }

	 return false;
 }

	private boolean validateArchiCADRunning(){
		if(OS.isMacOSX()){
			// Looks for the executable path inside the install location, ignoring case, in the
			// process list. The double -w stops ps from truncating long command lines.
			String pathArchiCAD = resolveString("$P(absoluteInstallLocation)/ArchiCAD.app/Contents/MacOS/ArchiCAD");
			Process process=null;
			boolean allowed=true;

			try {
				process = Runtime.getRuntime().exec("ps -x -w -w");
				BufferedReader input =new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;

				while ((line = input.readLine()) != null) {
					if (line.toUpperCase().indexOf(pathArchiCAD.toUpperCase()) != -1){
						allowed = false;
						break;
					}
				}

				input.close();
			} catch (IOException err) { }

			if (process != null) {
				// The process is awaited after its output is drained. An interrupt is ignored.
				try { process.waitFor(); }
				catch (InterruptedException ex) { }
			}
			return allowed;
		}
		else{
			String pathArchiCAD = resolveString("$P(absoluteInstallLocation)\\ArchiCAD.exe");

			// no executable yet, so it cannot be running
			if (!new File(pathArchiCAD).exists())
				return true;

			try
			{
				// The executable counts as in use when it cannot be opened for read-write. Any
				// failure to open blocks the install.
				RandomAccessFile raf = new RandomAccessFile(pathArchiCAD, "rw");
				raf.close();
			}
			catch (SecurityException e) {  return false;  }
			catch (FileNotFoundException e) {  return false;  }
			catch (IOException e) { return false; }

			return true;
		}
	}

	/**
	 * Creates each missing ancestor from the top down, then deletes them from the bottom up. For
	 * example, with only /a existing, /a/b/c creates /a/b and /a/b/c, then removes /a/b/c and
	 * /a/b. An existing writable directory creates nothing and returns true.
	 */
	private boolean isDirectoryWritable(FileService fileService, String directory) {
		ArrayList	directoriesToCreate;
		ArrayList	directoriesToDelete;
		Iterator i;

		boolean	isWritable = false;

		try {
			if (fileService.fileExists(directory) && !fileService.isDirectoryWritable(directory))
				throw new IOException("Directory exists and its read-only");

			directoriesToCreate	= new ArrayList();
			directoriesToDelete	= new ArrayList();

			String createDirectory = directory;

			// Walks up until an existing ancestor is found or getParent returns null.
			while ((createDirectory != null) && !fileService.fileExists(createDirectory))	{
				directoriesToCreate.add(createDirectory);
				createDirectory = fileService.getParent(createDirectory);
			}

			Collections.reverse(directoriesToCreate);

			for (i = directoriesToCreate.iterator(); i.hasNext();) {
				createDirectory	= (String) i.next();

				fileService.createDirectory(createDirectory);
				directoriesToDelete.add(createDirectory);
			}

			// Reversed so each child is deleted before its parent.
			Collections.reverse(directoriesToDelete);

			for (i = directoriesToDelete.iterator(); i.hasNext();)
				fileService.deleteDirectory((String) i.next());

			isWritable = true;
		} 	catch (ServiceException e) {
			logEvent(this, "wrn", e.getMessage());
		} 	catch (IOException e) {
			logEvent(this, "wrn", e.getMessage());
		}

		return isWritable;
	}

	private void showErrorMessage(String title, String message) {
		try {
			getWizard().getServices().displayUserMessage(title, message, 4);
		} 	catch (ServiceException e) {
			// A failure to show the message is turned into an Error, not returned.
			throw new Error("Failed to show error message.");
		}
	}

	private void showLocalizedErrorMessage(String bundle, String title, String message, String[] messageArguments) {
		try {
			getWizard().getServices().displayUserMessage(LocalizedStringResolver.resolve(bundle, title), LocalizedStringResolver.resolve(bundle, message, messageArguments), 4);
		} 	catch (ServiceException e) {
			throw new Error("Failed to show error message.");
		}
	}


/**
 * Each entry is relative to the install location. An existing entry is probed by renaming it to
 * ".trytodelete" and back, which fails while it is locked. Checking stops at the first failure,
 * and the message is shown once.
 */
private boolean validateByCheckFilesToDelete(){
	String installLocation = resolveString("$P(absoluteInstallLocation)");
	String path, renamedPath;
	File file, renamedFile;
	boolean allowed = true;
	int filesNum = filesToDelete.length;

	for(int i = 0; i < filesNum && allowed; ++i){
		path = installLocation + "/" + filesToDelete[i];
		file = new File(path);

		if (file.exists())
		{
			renamedPath = path + ".trytodelete";
			renamedFile = new File(renamedPath);

			if(!file.renameTo(renamedFile))
			{
				allowed = false;
				break;
			}
			else
			{
				//in case of successful renaming revert the rename
				renamedFile.renameTo(file);

				// A directory also needs every entry beneath it to pass the rename probe.
				if(file.isDirectory())
				allowed = RenameSubSubDir(path);
			}			
		}
	}	

	if(!allowed){
		showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[] { installLocation });
	}

	return allowed;
}

/**
 * Descends into each subdirectory before renaming the subdirectory itself, so the deepest entries
 * are probed first. Returns false at the first rename that fails. An empty folder returns true.
 */
private boolean RenameSubSubDir(String path)
{
	String renamedPath;
	File renamedFile;

	File folder = new File(path);
	File[] listed = folder.listFiles();
	if(listed == null)
	return false;
	int length = listed.length;
	File[] files;

	if(length > 0)
	{

		files = listed;
		for(int i = 0; i < length; i++)
		{
			if(files[i].isDirectory())
			{
				if(!RenameSubSubDir(path + "/" + files[i].getName()))
				return false;
			}

			renamedPath = files[i].getAbsolutePath() + ".trytodelete";
			renamedFile = new File(renamedPath);
			if(!files[i].renameTo(renamedFile))
			return false;
			//in case of successful renaming revert the rename
			renamedFile.renameTo(files[i]);
		}
		return true;

	}
	//in case of successfull renaming of all files return true.
	return true;
}

/**
 * Reads the user-settable source of the text property.
 */
private String readTextSource() {
	// A null or empty file name gives "" without touching resources.
	if ((fileName != null) && !fileName.equals("")) {
		String result = "";
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			//Use getFileResource(String sourcePath) instead of getResource(String sourcePath) or openResource(String sourcePath);
			//getFileResource(String sourcePath) returns locale-specific resource properly.
			inputStream = getFileResource(fileName);
			byteArrayOutputStream = new ByteArrayOutputStream();
			FileUtils.copy(inputStream, byteArrayOutputStream);
			// A blank encoding falls back to the platform default charset.
			if (fileEncoding != null && fileEncoding.trim().length() > 0) {
				result = new String(examineBytes(byteArrayOutputStream.toByteArray()), fileEncoding);
			} else {
				result = new String(examineBytes(byteArrayOutputStream.toByteArray()));
			}
			inputStream.close();
			byteArrayOutputStream.close();
		}
		catch (Throwable e) {
			logEvent(this, "wrn", e);
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) {}
			try {
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
			} catch (Exception ex) {}
		}
		return result;
	} else {
		return "";
	}

}

  /**
   * Sets the text displayed in the progress pane while the queryEnter()
   * method is running. If the value is
   * an empty String, no busy message will appear, while queryEnter()
   * runs.
   *
   * @param		text		the busy message
   */

public void setBusyMessage(String text)
{
	busyMessage = text;
}

/**
 * Sets the next button label text.
 *
 * @param		text		the button text
 */
public void setNextButtonText(String text)
{
	nextButtonText = text;
}

/**
 * Sets the content type.
 *
 * @param		type		the content type
 * @see			#getContentType
 */
public void setContentType(int type) {
	// Only TEXT_CONTENT_TYPE (1) and HTML_CONTENT_TYPE (2) are accepted.
	if (type < TEXT_CONTENT_TYPE || type > HTML_CONTENT_TYPE)
		throw new IllegalArgumentException("invalid content type");
	this.contentType = type;
	propertyChanged("contentType");
}
/**
 * Sets the character encoding of the fileName property.
 *
 * See <code> java.lang.String.getBytes(String encoding). </code>
 *
 * @param		encoding		the encoding
 * @see			#getFileEncoding
 */
public void setFileEncoding(String encoding) {
	fileEncoding = encoding;
	propertyChanged("fileEncoding");
}
/**
 * Sets the file name.
 *
 * @param		name		the file name
 * @see			#getFileName
 */
public void setFileName(String name) {
	this.fileName = name;
	propertyChanged("fileName");
}
/**
 * Enables or disables locale-specific file names.
 *
 * @param		flag		a value to enable or disable locale-specific file names
 * @see			#getIncludeLocalizedFiles
 */
public void setIncludeLocalizedFiles(boolean flag) {
  includeLocalizedFiles = flag;
  propertyChanged("includeLocalizedFiles");
}
/**
 * If enabled, file contents are resolved before being displayed.
 *
 * @param		flag		if true, param substitution is performed on the
 * 							file content.
 * @see			#isResolveFileContents
 */
public void setResolveFileContents(boolean flag) {
	resolveFileContents = flag;
	propertyChanged("resolveFileContents");
}
/**
 * Sets a value indicating whether or not the panel has a border.
 *
 * @param		flag		true to show a border
 * @see			#isShowBorder
 */
public void setShowBorder(boolean flag) {
	showBorder = flag;
	propertyChanged("showBorder");
}
/**
 * Sets the text property.
 *
 * @param		value		the text to display
 * @see			#getText
 */
public void setText(String value) {
	text = value;
	propertyChanged("text");
}
/**
 * Sets the source of the text.
 *
 * @param		source		the text source
 * @see			#getTextSource
 */
public void setTextSource(int source) {
	textSource = source;
	propertyChanged("textSource");
}
	/**
	 * Sets list of files to delete before installing product.
	 *
	 * @param		files		list of files to delete
	 * @see			#getFilesToDelete
	 */
	public void setFilesToDelete(String[] files) {
		filesToDelete = files;
	}

	/**
	 * Returns list of files to delete before installing product.
	 *
	 * @return		list of files to delete
	 * @see			#setFilesToDelete
	 */
	public String[] getFilesToDelete() {
  		return filesToDelete;
	}

	/**
	 * Returns whether the panel checks that ArchiCAD is not running in the install folder.
	 *
	 * @return		a value indicating whether the check is enabled
	 * @see			#setCheckArchiCADRunning
	 */
	public boolean isCheckArchiCADRunning() {
  		return checkArchiCADRunning;
	}

	/**
	 * Sets flag for checking whether ArchiCAD already running in the desired install folder.
	 *
	 * @param		flag		set if this feature is needed
	 * @see			#isCheckArchiCADRunning
	 */
	public void setCheckArchiCADRunning(boolean flag) {
	  checkArchiCADRunning = flag;
	  propertyChanged("checkArchiCADRunning");
	}

	// cached class reference, loaded on first use in build()
	static Class osClass;

	/**
	 * Turns the checked lookup failure into NoClassDefFoundError, so build() needs no handler for
	 * it.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
