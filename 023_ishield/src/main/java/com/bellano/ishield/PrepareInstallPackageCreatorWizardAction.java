/*
 * Extracts a bundled packaging executable into the install location and writes a companion UTF-8
 * text file of key=value lines that tells it what to pack and where to put the result. execute
 * first copies the resource. It then assembles the text from the Setup.exe folder, the location
 * typed into the install-package panel, an optional company standard defaults folder, and a target
 * file name. getInstallPackageName builds that name from the uninstaller folder, the product major
 * version and the language and build number read from ProductVersion.xml. build must have stored
 * the executable as a resource under the bean id and registered productService, both of which
 * execute and its helpers rely on.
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
     * Used twice: as the last part of the resource key "beanId/name", and as the file name written
     * into the install location.
     */
    public static final String INSTALLPACKAGECREATORNAME = "InstallPackageCreator.exe";
    public static final String INSTALLPACKAGECREATORTXTNAME = "InstallPackageCreator.txt";

    public void execute(WizardBeanEvent evt) {
        GSLogAll gsLogAll = null;
        // The logging bean is optional; every log call below is guarded, so the action runs the
        // same without it.
        WizardBean mywizard = getWizardTree().findWizardBean("gslogall");
        if (mywizard != null)
            gsLogAll = (GSLogAll) mywizard;
        if (gsLogAll != null)
            gsLogAll.log("PrepareInstallPackageCreatorWizardAction (" + getBeanId() + ")");

        String path = resolveString("$P(absoluteInstallLocation)/");

        try {
            // This key must match the one build passes to putResource, or the resource cannot be
            // found here.
            URL url = getResource(getBeanId() + "/" + INSTALLPACKAGECREATORNAME);
            File installPackageCreatorFile = new File(path, INSTALLPACKAGECREATORNAME);

            InputStream in = url.openStream();
            try {
                FileOutputStream out = new FileOutputStream(installPackageCreatorFile);
                try {
                    byte[] buffer = new byte[1024];
                    int read;

                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException ie) {
            // If extraction fails the method returns silently, so the text file is not written
            // either and nothing is logged.
            return;
        }

        String installPackageCreatorTxtFileBody = "";

        //filepath & filepathroot
        File SetupFile = new File("Setup.exe");
        String SetupExeFolder = SetupFile.getAbsolutePath();
        // Only a backslash is searched for; if there is none, the folder stays equal to the full
        // path.
        int pos = SetupExeFolder.lastIndexOf('\\');
        if (pos != -1)
            SetupExeFolder = SetupExeFolder.substring(0, pos);

        // Every entry is key=value followed by CRLF, and the filepath and folderpath pairs repeat,
        // so the reader of this file must accept repeated keys in order.
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "filepath=";
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + SetupFile.getAbsolutePath();
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "\r\n";

        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "filepathroot=";
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + SetupExeFolder;
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "\r\n";

        //get install location
        mywizard = getWizardTree().findWizardBean("installpackagelocationuserinputpanel");
        // Unlike the log bean, this panel is not null-checked and must exist; its second field
        // (index 1) holds the location.
        GSUserInputPanel installPackageLocationUserInputPanel = (GSUserInputPanel) mywizard;
        int fieldNumInstallPackageLocationUserInputPanel = installPackageLocationUserInputPanel.getFields().length;
        UserInputField[] userInputFieldInstallPackageLocationUserInputPanel = new UserInputField[fieldNumInstallPackageLocationUserInputPanel];
        userInputFieldInstallPackageLocationUserInputPanel = installPackageLocationUserInputPanel.getFields();
        String installPackageLocation = userInputFieldInstallPackageLocationUserInputPanel[1].getValue();
        // A single trailing backslash is dropped so that the later joins with "\\" do not double
        // it, e.g. "D:\Out\" becomes "D:\Out".
        if (installPackageLocation.endsWith("\\"))
            installPackageLocation = installPackageLocation.substring(0, installPackageLocation.length() - 1);

        //filepath & filepathroot (advanced log file)
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "filepath=";
        // The log file name comes from the AdvancedLogFile.name entry of the GR_Strings resource
        // strings.
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + installPackageLocation + "\\" + resolveString("$L(GR_Strings, AdvancedLogFile.name)");
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "\r\n";

        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "filepathroot=";
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + installPackageLocation;
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "\r\n";

        //folderpath & folderpathroot (for AC)
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "folderpath=";
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + SetupExeFolder;
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "\r\n";

        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "folderpathroot=";
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + SetupExeFolder;
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "\r\n";

        //folderpath & folderpathroot (for Company Standard Defaults)
        mywizard = getWizardTree().findWizardBean("gscompanystandarddefaultsuserinputpanel");
        // This pair is written only when the panel exists and reports that defaults are present.
        if (mywizard != null) {
            GSCompanyStandardDefaultsUserInputPanel gsCompanyStandardDefaultsUserInputPanel = (GSCompanyStandardDefaultsUserInputPanel) mywizard;
            if (gsCompanyStandardDefaultsUserInputPanel.hasCompanyStandardDefaults()) {
                String CompanyStandardDefaultsLocation = gsCompanyStandardDefaultsUserInputPanel.getCompanyStandardDefaultsLocation(true);

                installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "folderpath=";
                installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + CompanyStandardDefaultsLocation;
                installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "\r\n";


                // The parent is cut at the last forward slash, falling back to the last backslash
                // only when there is no forward slash; e.g. "C:\Std\Defaults" gives "C:\Std".
                pos = CompanyStandardDefaultsLocation.lastIndexOf('/');
                if (pos == -1)
                    pos = CompanyStandardDefaultsLocation.lastIndexOf('\\');
                String ParentCompanyStandardDefaultsLocation = CompanyStandardDefaultsLocation.substring(0, pos);
                installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "folderpathroot=";
                installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + ParentCompanyStandardDefaultsLocation;
                installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "\r\n";
            }
        }

        //target
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "target=";
        // Example: a location of "D:\Out" and a name of "Foo12 ENG 1234.exe" give
        // target=D:\Out\Foo12 ENG 1234.exe.
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + installPackageLocation + "\\" + getInstallPackageName();
        installPackageCreatorTxtFileBody = installPackageCreatorTxtFileBody + "\r\n";

        //write installPackageCreatorTxtFileBody to file
        try {
            File installPackageCreatorTxtFile = new File(resolveString("$P(absoluteInstallLocation)/") + "/" + INSTALLPACKAGECREATORTXTNAME);
            FileOutputStream fos = new FileOutputStream(installPackageCreatorTxtFile);
            try {
                // The text is encoded as UTF-8 and no byte order mark is written.
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
                int length = installPackageCreatorTxtFileBody.length();
                osw.write(installPackageCreatorTxtFileBody, 0, length);
                // Closing the writer flushes the encoded bytes before the finally block closes the
                // underlying stream.
                osw.close();
            } finally {
                fos.close();
            }
            if (gsLogAll != null)
                gsLogAll.log("PrepareInstallPackageCreatorWizardAction (" + getBeanId() + "): file: " + installPackageCreatorTxtFile.getAbsolutePath() + " body: " + installPackageCreatorTxtFileBody);
        } catch (IOException ie) {
            // A write failure ends the action silently, with no log entry.
            return;
        }
    }

    /**
     * Keeps the part of the uninstaller folder name after its last dot, then appends the major
     * version, a space, the "language build" text and ".exe". For example, "a.b.Foo" with major
     * "12", language "ENG" and build "1234" gives "Foo12 ENG 1234.exe".
     */
    private String getInstallPackageName() {
        String installPackageName = "";

        installPackageName = getUninstallerFolderName();
        int pos = installPackageName.lastIndexOf('.');
        if (pos != -1) {
            installPackageName = installPackageName.substring(pos + 1);
        }

        String productID = GetProductID();
        String productMajor = resolveString("$P(" + productID + ".key.version.major)");
        installPackageName = installPackageName + productMajor + " ";

        installPackageName = installPackageName + GetLanguageAndBuildNum();

        installPackageName = installPackageName + ".exe";

        return installPackageName;
    }

    /**
     * Reads the uninstallerArchive property of /product.xml and returns its install location, or
     * "" when the service throws.
     */
    private String getUninstallerFolderName() {
        try {
            ProductService service = (ProductService) getService("productService");
            UninstallerArchive ua = (UninstallerArchive) service.getProductTreeProperty("/product.xml", "uninstallerArchive");
            return ua.getInstallLocation();
        } catch (ServiceException e) {
            return "";
        }
    }

    /**
     * The bean id of the root product bean is what forms the "<id>.key.version.major" property
     * path used by getInstallPackageName; the method returns "" on a service error.
     */
    private String GetProductID() {
        try {
            ProductService ps = (ProductService) getService("productService");
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
            ProductBean root = t.getRoot(); //root product bean
            Product product = (Product) root;
            String productID = product.getBeanId();
            return productID;
        } catch (ServiceException e) {
            return "";
        }
    }

    /**
     * Returns "language build", or "" when the file is missing, has no root element, has a root
     * not named productversion, or when any exception occurs. A tag that is absent or repeated
     * yields null, which concatenates as "null".
     */
    private String GetLanguageAndBuildNum() {
        String langAndBuildNum;
        File xmlProductVersionFile = new File(resolveString("$P(absoluteInstallLocation)"), "ProductVersion.xml");
        if (xmlProductVersionFile.exists() && xmlProductVersionFile.isFile()) {
            XmlDocumentBuilder builder = new XmlDocumentBuilder();
            com.sun.xml.parser.Parser parser = new com.sun.xml.parser.Parser();
            builder.setParser(parser);
            try
            {
                // The stream starts after any UTF-8 byte order mark, so the parser sees the XML
                // content first.
                FileInputStream fileInputStream = getFileInputStreamWithoutBom(xmlProductVersionFile);
                try {
                    // Because the builder is attached to the parser, parsing fills
                    // builder.getDocument().
                    parser.parse(com.sun.xml.parser.Resolver.createInputSource("text/xml", fileInputStream, true, "utf-8"));
                } finally {
                    if (fileInputStream != null)
                        fileInputStream.close();
                }

                if (builder.getDocument().getDocumentElement() == null) return "";
                Element element = builder.getDocument().getDocumentElement();
                if (!element.getNodeName().equals("productversion")) return "";

                String language = getNodeValue(element, "gslanguage");
                String buildnumber = getNodeValue(element, "buildnumber");
                langAndBuildNum = language + " " + buildnumber;
            } catch (Exception ex) {
                return "";
            }
        } else {
            return "";
        }
        return langAndBuildNum;
    }

    /**
     * Returns a stream that is positioned past a UTF-8 byte order mark if the first three bytes
     * form one, and at the start otherwise. Files shorter than three bytes are opened directly,
     * and any exception yields null.
     */
    private static FileInputStream getFileInputStreamWithoutBom(File file)
    {
        try
        {
            if (file.length() < 3) return new FileInputStream(file);

            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] bytes = new byte[3];
            fileInputStream.read(bytes, 0, 3);

            // Check Byte Order Mark (BOM); if present, the stream is already past it.
            if (bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) return fileInputStream;

            // No BOM: reopen to read from the start.
            fileInputStream.close();
            // Reopening is how the method rewinds, since FileInputStream cannot move back over the
            // three bytes already read.
            fileInputStream = new FileInputStream(file);
            return fileInputStream;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Only exactly one match counts; zero or several matches return null. getElementsByTagName
     * searches all descendants, not only direct children.
     */
    private static final String getNodeValue(Element parent,
                                             String tagName)
            throws DOMException {
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() == 1) {
            return getElementText((Element) nodes.item(0));
        }
        return null;
    }

    /**
     * Joins the text-node children only, so the text of nested elements and CDATA sections is left
     * out; e.g. <buildnumber>12<!--c-->34</buildnumber> gives "1234".
     */
    private static final String getElementText(Element element) {

        NodeList childNodes = element.getChildNodes();
        StringBuffer text = new StringBuffer();

        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == Node.TEXT_NODE)
                text.append(childNodes.item(i).getNodeValue());
        }
        return text.toString();
    }

    /**
     * At build time, declares that productService is needed and bundles the executable from
     * $A(IS_HOME)/Programs under the key that execute reads; a failure is logged, not rethrown.
     */
    public void build(WizardBuilderSupport support) {
        support.putRequiredService("productService");

        String path = resolveString("$A(IS_HOME)/Programs/" + INSTALLPACKAGECREATORNAME);
        try {
            support.putResource(path, getBeanId() + "/" + INSTALLPACKAGECREATORNAME);
        } catch (IOException ie) {
            logEvent(this, "err", ie);
        }
    }
}
