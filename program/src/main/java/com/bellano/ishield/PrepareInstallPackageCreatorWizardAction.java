/*
 * Copies the bundled InstallPackageCreator.exe into the install location, then builds a
 * CRLF-separated key=value text file and writes it next to the copy. The text lists the files and
 * folders to package as filepath/filepathroot and folderpath/folderpathroot pairs, followed by the
 * target package path and version data. Entries cover the setup folder, the advanced log file, the
 * company defaults folder and two empty files created in the chosen package location. Version
 * numbers come from product properties, whose prefix is the product ID obtained through
 * productService. Language and build number are parsed from ProductVersion.xml in the install
 * location. build() declares productService and bundles the executable, and execute() depends on
 * both.
 */
package com.bellano.ishield;

import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;
import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrepareInstallPackageCreatorWizardAction extends WizardAction {

	/**
	 * This name is used as the resource key suffix in build() and execute(), and also as the
	 * copied file's name, so the two places must stay in step.
	 */
	public static final String INSTALLPACKAGECREATORNAME = "InstallPackageCreator.exe";
	public static final String INSTALLPACKAGECREATORTXTNAME = "InstallPackageCreator.txt";

	public void execute(WizardBeanEvent event) {

		GSLogAll gsLogAll = null;

		// The logging bean is optional, and every log call is guarded so the action still runs
		// without it.
		WizardBean wz = getWizardTree().findWizardBean("gslogall");
		if (wz != null) {
			gsLogAll = (GSLogAll)wz;
		}
		if (gsLogAll != null)
			gsLogAll.log("PrepareInstallPackageCreatorWizardAction (" + getBeanId() + ")");

		String path = resolveString("$P(absoluteInstallLocation)/");
		try {
			// Create destination
			URL source = getResource(getBeanId() + "/" + INSTALLPACKAGECREATORNAME);
			File dest = new File(path, INSTALLPACKAGECREATORNAME);
			// Create streams
			InputStream in = null;
			FileOutputStream out = null;
			try {
				in = source.openStream();
				out = new FileOutputStream(dest);
				// Copy bytes
				byte[] buffer = new byte[1024];
				int read;
				// Copies in 1 KB chunks until read() returns 0 or -1.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				// Close streams
				try {
					// The nested finally still closes the output stream if closing the input
					// throws.
					if (in != null)
						in.close();
				} finally {
					if (out != null)
						out.close();
				}
			}
		} catch (IOException ex) {
			return;
		}
		//Fill InstallPackageCreator text file body with valid values
		String installPackageCreatorTxtFileBody = "";

		// A relative name resolves against the working directory. The folder is everything before
		// the last backslash; for example, C:\Inst\Setup.exe gives C:\Inst. With no backslash, the
		// full path is kept.
		File file = new File("Setup.exe");
		String installerFolder = file.getAbsolutePath();
		int pos = installerFolder.lastIndexOf('\\');
		if (pos != -1)
			installerFolder = installerFolder.substring(0, pos);
		
		//Software VersionData Contents from setup.exe
		installPackageCreatorTxtFileBody += "filepath=";
		installPackageCreatorTxtFileBody += file.getAbsolutePath();
		installPackageCreatorTxtFileBody += "\r\n";
		installPackageCreatorTxtFileBody += "filepathroot=";
		installPackageCreatorTxtFileBody += installerFolder;
		installPackageCreatorTxtFileBody += "\r\n";

		//Software VersionData Contents from the advanced log file
		WizardBean mywizard = getWizardTree().findWizardBean("installpackagelocationuserinputpanel");
		// The cast and the index access assume the panel bean exists with this ID and has at least
		// two fields.
		GSUserInputPanel installPackageLocationUserInputPanel = (GSUserInputPanel)mywizard;
		int fieldNumInstallPackageLocationUserInputPanel = installPackageLocationUserInputPanel.getFields().length;
		UserInputField[] userInputFieldInstallPackageLocationUserInputPanel = new UserInputField[fieldNumInstallPackageLocationUserInputPanel];
		userInputFieldInstallPackageLocationUserInputPanel = installPackageLocationUserInputPanel.getFields();
		// The second field holds the package location. A trailing backslash is dropped so later
		// "\\" joins don't double it; for example, D:\Out\ becomes D:\Out.
		String installPackageLocation = userInputFieldInstallPackageLocationUserInputPanel[1].getValue();
		if (installPackageLocation.endsWith("\\")) {
			installPackageLocation = installPackageLocation.substring(0, installPackageLocation.length() - 1);	
		}

		installPackageCreatorTxtFileBody += "filepath=";
		// The log file name comes from the GR_Strings resource through $L.
		installPackageCreatorTxtFileBody +=  installPackageLocation + "\\" + resolveString("$L(GR_Strings, AdvancedLogFile.name)");
		installPackageCreatorTxtFileBody += "\r\n";
		installPackageCreatorTxtFileBody += "filepathroot=";
		installPackageCreatorTxtFileBody += installPackageLocation;
		installPackageCreatorTxtFileBody += "\r\n";

		//Extra folders contents from setup.exe
		installPackageCreatorTxtFileBody += "folderpath=";
		// The setup folder is listed as a folder that is its own root.
		installPackageCreatorTxtFileBody += installerFolder;
		installPackageCreatorTxtFileBody += "\r\n";
		installPackageCreatorTxtFileBody += "folderpathroot=";
		installPackageCreatorTxtFileBody += installerFolder;
		installPackageCreatorTxtFileBody += "\r\n";

		//Extra folders contents from GSCompanyStandardDefaultsUserInputPanel
		wz = getWizardTree().findWizardBean("gscompanystandarddefaultsuserinputpanel");
		// This entry is added only when the panel exists and reports company standard defaults.
		if (wz != null) {
			GSCompanyStandardDefaultsUserInputPanel gsCompanyStandardDefaultsUserInputPanel = (GSCompanyStandardDefaultsUserInputPanel)wz;
			if (gsCompanyStandardDefaultsUserInputPanel.hasCompanyStandardDefaults()) {
				String companyStandardDefaultsLocation = gsCompanyStandardDefaultsUserInputPanel.getCompanyStandardDefaultsLocation(true);
				installPackageCreatorTxtFileBody += "folderpath=";
				installPackageCreatorTxtFileBody += companyStandardDefaultsLocation;
				installPackageCreatorTxtFileBody += "\r\n";
				// The parent is cut at the last forward slash, or at the last backslash if there
				// is none. For example, C:\Std\Defaults gives C:\Std.
				pos = companyStandardDefaultsLocation.lastIndexOf('/');
				if (pos == -1)
					pos = companyStandardDefaultsLocation.lastIndexOf('\\');
				String parentCompanyStandardDefaultsLocation = companyStandardDefaultsLocation.substring(0, pos);
				installPackageCreatorTxtFileBody += "folderpathroot=";
				installPackageCreatorTxtFileBody += parentCompanyStandardDefaultsLocation;
				installPackageCreatorTxtFileBody += "\r\n";
			}
		}

		//Try to write AppNameFile to installPackageLocation	
		try {
			// The name is the display name, a space, the language and the suffix; for example,
			// "App" and "ENG" give "App ENG.AppNameFile". The file is written with no content and
			// marked for deletion when the JVM exits. Its entry is appended only if creating it
			// did not throw, and a failure is silently skipped.
			String appNameFileName = resolveString("$P(displayName)") + " " + GetLanguage() + ".AppNameFile";
			File myFile = new File(installPackageLocation + "/" + appNameFileName);
			FileOutputStream outFile = new FileOutputStream(myFile);
			OutputStreamWriter out = new OutputStreamWriter(outFile, "UTF8");
			out.write("", 0, 0);
			out.close();
			outFile.close();
			myFile.deleteOnExit();
			installPackageCreatorTxtFileBody += "filepath=";
			installPackageCreatorTxtFileBody +=  installPackageLocation + "\\" + appNameFileName;
			installPackageCreatorTxtFileBody += "\r\n";
			installPackageCreatorTxtFileBody += "filepathroot=";
			installPackageCreatorTxtFileBody += installPackageLocation;
			installPackageCreatorTxtFileBody += "\r\n";
		} catch (IOException ex) {
		}

		//Try to write ProductNameFile to installPackageLocation
		try {
			// Same pattern as above, but with a fixed file name.
			String productNameFileName = "AC.ProductNameFile";
			File myFile = new File(installPackageLocation + "/" + productNameFileName);
			FileOutputStream outFile = new FileOutputStream(myFile);
			OutputStreamWriter out = new OutputStreamWriter(outFile, "UTF8");
			out.write("", 0, 0);
			out.close();
			outFile.close();
			myFile.deleteOnExit();
			installPackageCreatorTxtFileBody += "filepath=";
			installPackageCreatorTxtFileBody +=  installPackageLocation + "\\" + productNameFileName;
			installPackageCreatorTxtFileBody += "\r\n";
			installPackageCreatorTxtFileBody += "filepathroot=";
			installPackageCreatorTxtFileBody += installPackageLocation;
			installPackageCreatorTxtFileBody += "\r\n";
		} catch (IOException ex) {
		}

		installPackageCreatorTxtFileBody += "target=";
		// The target is the package location joined with the computed executable name.
		installPackageCreatorTxtFileBody += installPackageLocation + "\\" + getInstallPackageName();
		installPackageCreatorTxtFileBody += "\r\n";

		//SoftWare VersionData Contents from product property accessor
		String productID = GetProductID();
		String productMajor = resolveString("$P(" + productID + ".key.version.major)");
		String productMinor = resolveString("$P(" + productID + ".key.version.minor)");
		// A minor version of "0" is omitted and a trailing space is always kept. For example,
		// major 20 with minor 0 gives "20 ", and with minor 1 gives "20.1 ".
		String version = productMajor + (productMinor.equals("0") ? "" : "." + productMinor) + " ";
		installPackageCreatorTxtFileBody += "version=";
		installPackageCreatorTxtFileBody += version;
		installPackageCreatorTxtFileBody += "\r\n";
		installPackageCreatorTxtFileBody += "fileandproductversion=";
		// Maintenance and update are appended with no separator, then the build number in
		// parentheses. For example, 20.1 with maintenance "1", update "5" and build "3000" gives
		// "20.1.0 15(3000)".
		installPackageCreatorTxtFileBody += productMajor + "." + productMinor + "." + "0" + " ";
		installPackageCreatorTxtFileBody += resolveString("$P(" + productID + ".key.version.maintenance)");
		installPackageCreatorTxtFileBody += resolveString("$P(" + productID + ".key.version.update)");
		installPackageCreatorTxtFileBody += "(" + GetBuildNum() + ")";
		installPackageCreatorTxtFileBody += "\r\n";
		installPackageCreatorTxtFileBody += "buildnumber=";
		installPackageCreatorTxtFileBody += GetBuildNum();
		installPackageCreatorTxtFileBody += "\r\n";
		installPackageCreatorTxtFileBody += "description=";
		installPackageCreatorTxtFileBody += "ArchiCAD " + productMajor + "." + productMinor + "." + "0" + " SelfExtract Installer";
		installPackageCreatorTxtFileBody += "\r\n";

		// Write InstallPackageCreator text file to absoluteInstallLocation
		try {
			// The whole body is written as UTF-8. On success it is logged in full; on failure the
			// message is logged and the method returns.
			File dest = new File(resolveString("$P(absoluteInstallLocation)/") + "/" + INSTALLPACKAGECREATORTXTNAME);
			FileOutputStream out = new FileOutputStream(dest);
			OutputStreamWriter outputWriter = null;
			try {
				outputWriter = new OutputStreamWriter(out, "UTF8");
				outputWriter.write(installPackageCreatorTxtFileBody, 0, installPackageCreatorTxtFileBody.length());
			} finally {
				// The writer is closed before the underlying stream, and the nested finally still
				// closes the stream if the writer's close throws.
				try {
					if (outputWriter != null)
						outputWriter.close();
				} finally {
					out.close();
				}
			}
			if (gsLogAll != null)
				gsLogAll.log("PrepareInstallPackageCreatorWizardAction (" + getBeanId() + "): file: " + dest.getAbsolutePath() + " body: " + installPackageCreatorTxtFileBody);
		} catch (IOException ex) {
			if (gsLogAll != null)
				gsLogAll.log("PrepareInstallPackageCreatorWizardAction (" + getBeanId() + "): writing " + INSTALLPACKAGECREATORTXTNAME + " failed: " + ex.getMessage());
			return;
		}
	}

	/**
	 * Keeps the text after the last dot of the uninstaller location, then appends the version,
	 * language, build number and ".exe". For example, "a.Name" with version 20, language ENG and
	 * build 3000 gives "Name20 ENG 3000.exe", with no separator between the name and the major
	 * number.
	 */
	private String getInstallPackageName() {
		String installPackageName = getUninstallerFolderName();

		int pos = installPackageName.lastIndexOf('.');
		if (pos != -1)
			installPackageName = installPackageName.substring(pos + 1);

		String productID = GetProductID();
		String productMajor = resolveString("$P(" + productID + ".key.version.major)");
		String productMinor = resolveString("$P(" + productID + ".key.version.minor)");
		installPackageName += productMajor + (productMinor.equals("0") ? "" : "." + productMinor) + " ";
		installPackageName += GetLanguageAndBuildNum();
		// file extension
		installPackageName += ".exe";

		return installPackageName;
	}

	private String getUninstallerFolderName() {
		try {
			// On a ServiceException this returns "", so the package name then starts directly with
			// the version.
			ProductService productService = (ProductService)getService("productService");
			UninstallerArchive ua = (UninstallerArchive)productService.getProductTreeProperty("/product.xml", "uninstallerArchive");
			return ua.getInstallLocation();
		} catch (ServiceException e) {
			return "";
		}
	}

	private String GetProductID() {
		try {
			ProductService ps = (ProductService)getService("productService");
			// The product ID is the bean ID of the root of the /product.xml tree and prefixes
			// every version property path. It is "" on a ServiceException.
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			Product product = (Product)root;
			String productID = product.getBeanId();
			return productID;
		} catch (ServiceException e) {
			return "";
		}
	}

	private String GetLanguage() {
		// ProductVersion.xml is parsed again on every call. The result is "" when the file is
		// missing, the root element is not "productversion", or any exception occurs. It is null
		// when gslanguage does not occur exactly once.
		File xmlProductVersionFile = new File(resolveString("$P(absoluteInstallLocation)"), "ProductVersion.xml");
		if (xmlProductVersionFile.exists() && xmlProductVersionFile.isFile()) {
			XmlDocumentBuilder builder = new XmlDocumentBuilder();
			Parser parser=new Parser();
			builder.setParser(parser);
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = getFileInputStreamWithoutBom(xmlProductVersionFile);
				parser.parse(Resolver.createInputSource("text/xml", fileInputStream, true, "utf-8"));
				if (builder.getDocument().getDocumentElement() == null) {
					return "";
				}
				Element element = builder.getDocument().getDocumentElement();
				if (!element.getNodeName().equals("productversion")) {
					return "";
				}
				String language = getNodeValue(element, "gslanguage");
				return language;
			} catch (Exception ex) {
				return "";
			} finally {
				closeQuietly(fileInputStream);
			}
		}
		return "";
	}

	private String GetBuildNum() {
		// Same parse as GetLanguage, returning the buildnumber text instead.
		File xmlProductVersionFile = new File(resolveString("$P(absoluteInstallLocation)"), "ProductVersion.xml");
		if (xmlProductVersionFile.exists() && xmlProductVersionFile.isFile()) {
			XmlDocumentBuilder builder = new XmlDocumentBuilder();
			Parser parser=new Parser();
			builder.setParser(parser);
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = getFileInputStreamWithoutBom(xmlProductVersionFile);
				parser.parse(Resolver.createInputSource("text/xml", fileInputStream, true, "utf-8"));
				if (builder.getDocument().getDocumentElement() == null) {
					return "";
				}
				Element element = builder.getDocument().getDocumentElement();
				if (!element.getNodeName().equals("productversion")) {
					return "";
				}
				String buildnumber = getNodeValue(element, "buildnumber");
				return buildnumber;
			} catch (Exception ex) {
				return "";
			} finally {
				closeQuietly(fileInputStream);
			}
		}
		return "";
	}

	/**
	 * Joins language and build number with a single space. A missing tag yields null, which string
	 * concatenation renders as the text "null".
	 */
	private String GetLanguageAndBuildNum() {
		File xmlProductVersionFile = new File(resolveString("$P(absoluteInstallLocation)"), "ProductVersion.xml");
		if (xmlProductVersionFile.exists() && xmlProductVersionFile.isFile()) {
			XmlDocumentBuilder builder = new XmlDocumentBuilder();
			Parser parser=new Parser();
			builder.setParser(parser);
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = getFileInputStreamWithoutBom(xmlProductVersionFile);
				parser.parse(Resolver.createInputSource("text/xml", fileInputStream, true, "utf-8"));
				if (builder.getDocument().getDocumentElement() == null) {
					return "";
				}
				Element element = builder.getDocument().getDocumentElement();
				if (!element.getNodeName().equals("productversion")) {
					return "";
				}
				String language = getNodeValue(element, "gslanguage");
				String buildnumber = getNodeValue(element, "buildnumber");
				return (language + " " + buildnumber);
			} catch (Exception ex) {
				return "";
			} finally {
				closeQuietly(fileInputStream);
			}
		}
		return "";
	}

	private static FileInputStream getFileInputStreamWithoutBom(File fin) {
		FileInputStream fis;
		try {
			// Files shorter than three bytes are opened as they are. Otherwise the first three
			// bytes are read: if they are the UTF-8 byte order mark, the stream is returned
			// positioned after it; if not, the stream is closed and the file reopened from the
			// start. Any exception gives null.
			if (fin.length() < 3)
				return new FileInputStream(fin);
            fis = new FileInputStream(fin);
            byte[] buf = new byte[3];
            fis.read(buf, 0, 3);
            if (buf[0] == (byte)0xEF // EF BB BF
            	&& buf[1] == (byte)0xBB
            	&& buf[2] == (byte)0xBF) {
            	return fis;
            }
            fis.close();
            	
            return new FileInputStream(fin);
		}catch (Exception e) {
			return null;
		}
	}
	
	private static void closeQuietly(InputStream in) {
		// Ignores null and close failures, so the finally blocks in the XML readers never replace
		// their return value.
		if (in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	private static final String getNodeValue(Element parent, String tagName) throws DOMException {
		// getElementsByTagName searches all descendants, not just direct children. Exactly one
		// match is required, and zero or several matches return null.
		NodeList nodes = parent.getElementsByTagName(tagName);
		if (nodes.getLength() == 1)
			return getElementText((Element) nodes.item(0));
		else
			return null;
	}
	
	private static final String getElementText(Element element) {
		// Concatenates only direct children of type TEXT_NODE, so text inside nested elements or
		// CDATA sections is skipped.
		NodeList childNodes = element.getChildNodes();
		StringBuffer text = new StringBuffer();

		for (int i=0; i<childNodes.getLength(); i++) {
			if (childNodes.item(i).getNodeType() == Node.TEXT_NODE)
				text.append(childNodes.item(i).getNodeValue());
		}

		return text.toString();
	}

	/**
	 * Bundles the executable under the bean ID, which execute() reads back through getResource; a
	 * missing source file is logged at build time.
	 */
	public void build(WizardBuilderSupport support) {
		// productService is required at runtime by getService() in getUninstallerFolderName and
		// GetProductID.
		support.putRequiredService("productService");
		// The source path is resolved at build time from the IS_HOME setting, under its Programs
		// folder.
		String path = new String(resolveString("$A(IS_HOME)/Programs/" + INSTALLPACKAGECREATORNAME));
		try {
			support.putResource(path, getBeanId() + "/" + INSTALLPACKAGECREATORNAME);
		} catch (IOException ex) {
			logEvent(this, "err", ex);
		}
	}

}
