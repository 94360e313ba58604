/*
 * Rewrites installed uninstallers so that each one carries the Perl script bundled with this
 * action. execute walks the software object UIDs in the installer registry and keeps those that
 * fit one of the listed product-code masks and whose two version digits lie between 16 and 19. For
 * each match it derives the archive.jar path of every uninstaller. replaceCMPerlScript finds the
 * CMUninstaller.pl entry in that jar, copies the bundled script into a fresh temp folder and hands
 * it to modifyFileInZip, which rebuilds the jar with the entry swapped. The script must have been
 * bundled by build under the bean id, because execute reads it back by that same key.
 */
package com.bellano.ishield;

import com.installshield.product.SoftwareObject;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class RepairUninstallersMacCMPerlScript
    extends AsynchronousWizardAction
{
    private String description = "";

    // properties -----------------------------------------------------------------------------------

    public String getDescription()
    {
        return this.description;
    }

    public void setDescription (String inVal)
    {
        this.description = inVal;
    }

    // --------------------------------------------------------------------------------------------
    // execute -----------------------------------------------------------------------------------

    GSLogAll gsLogAll = null;

    /**
     * Failures are handled per jar: an IOException while repairing one uninstaller is logged and
     * the loop goes on with the next. A ServiceException from the registry service ends the whole
     * pass without any log entry.
     */
    public void execute(WizardBeanEvent event)
                        {
        getState().setStatusDescription(resolveString(description));

        // saving custom progress log to local log file ...
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        // The log bean is optional; every log call is guarded, so the action also runs when no
        // bean with id gslogall exists.
        if (wizardBean != null)
            this.gsLogAll = (GSLogAll) wizardBean;

        if (gsLogAll != null)
            gsLogAll.log("RepairUninstallersMacCMPerlScript");

        try 
        {
            RegistryService regService = (RegistryService)this.getService("registryService");
            String[] UIDs = 
                        regService.getAllSoftwareObjectUIDs();

            String UID = "";

            // Only UIDs that start with one of these codes are considered; each code is widened
            // into a full mask below.
            String[] productCodes = {"001", "036", "084", "108", "109", "118"};

            for (int i = 0; i < UIDs.length; i++)
            {
                boolean suitable = false;

                for (int j = 0; j < productCodes.length; j++)
                {
                    // The mask fixes the three code digits and the trailing 000, and lets every
                    // position in between match anything, since MatchToMask treats 'F' as a
                    // wildcard.
                    String mask = productCodes[j] + "FFFFFFFFFFFFFFFFFFFFFFFFFF000";

                    boolean match = MatchToMask(UIDs[i], mask);

                    if (match)
                    {
                        // only versions 16 to 19 are repaired
                        String version = "";
                        // Characters at indexes 10 and 11 are read as a two-digit version. Both
                        // bounds are also two digits, so string comparison orders them like
                        // numbers: "17" passes, while "15" and "20" do not.
                        version = UIDs[i].substring(10, 12);

                        if (version.compareTo("16") >= 0 && version.compareTo("19") <= 0)
                            suitable = true;

                        // The masks differ in their first three characters, so a UID can match
                        // only one code, and the search stops at the first match whether or not
                        // the version fits.
                        break;
                    }
                }

                if (suitable)
                {
                    UID = UIDs[i];

                    // get uninstaller -------------------------------------------------------------------------
                    SoftwareObject []softObj;
                    // One UID can map to several installed software objects, and the uninstaller
                    // of each one is repaired.
                    softObj = regService.getSoftwareObjects(UID);

                    for (int k=0; k < softObj.length; k++)
                    {
                        String installLocation = "";

                        installLocation = softObj[k].getInstallLocation();

                        String uninstall = "";
                        uninstall = softObj[k].getUninstaller();

                        int pos = uninstall.indexOf("\" \"");
                        if (pos != -1)
                        {
                            // Index 1 skips the opening quote, so "\"Uninstall P\" \"-x\"" yields
                            // Uninstall P. That name is then used as a folder under the install
                            // location.
                            uninstall = uninstall.substring(1, pos);

                            String jarPath = "";
                            jarPath  = installLocation + "/" + uninstall + "/archive.jar";

                            if (gsLogAll != null)
                                gsLogAll.log("RepairUninstallersMacCMPerlScript: jar path: " + jarPath);

                            try
                            {
                                replaceCMPerlScript(jarPath, gsLogAll);
                            }
                            catch(java.io.IOException e)
                            {
                                if (gsLogAll != null)
                                    gsLogAll.log("RepairUninstallersMacCMPerlScript: ioException: " + e.getLocalizedMessage());
                            }
                        }
                    }
                }
            }
        }

        catch(ServiceException se)
        {
        }
    }

    /**
     * Every non-directory entry whose name contains CMUninstaller.pl triggers its own extraction
     * and a full rewrite of the jar. A jar without such an entry is left untouched. The ZipFile is
     * read only for entry names, and it is closed in the finally block whatever happens.
     */
    private void replaceCMPerlScript(String jarPath, GSLogAll gsLogAll)
                throws IOException
    {
        // open resource -----------------------------------------------------------------------
        URL source;
        InputStream in;

        String perlScriptEntry = "";

        File sourceZipFile = new File(jarPath);
        ZipFile zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
        try
        {
        Enumeration zipFileEntries = zipFile.entries();

        while (zipFileEntries.hasMoreElements())
        {
            ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
            String currentEntry = entry.getName();

            // This is a substring match, so the entry is found at any folder depth inside the jar.
            if (!entry.isDirectory() && currentEntry.indexOf("CMUninstaller.pl") != -1)
            {
                perlScriptEntry = currentEntry;

                if (gsLogAll != null)
                    gsLogAll.log("RepairUninstallersMacCMPerlScript: perl script entry: " + currentEntry);
    
                // extract new perl script ---------------------------------------------------------------------------------
                if (gsLogAll != null)
                    gsLogAll.log("RepairUninstallersMacCMPerlScript: extract new perl script.");

                // The script goes into a new folder of its own in the temp folder, which no
                // other user can write into where the file system has POSIX permissions.
                String path = System.getProperty("java.io.tmpdir");
                // Each call gets a new folder, so repeated repairs never write into the same file.
                path = Files.createTempDirectory(new File(path).toPath(), "CMUninstaller").toString();
                path += "/CMUninstaller.pl";

                File file = new File(path);

    
                try
                {
                    // This reads the copy that build put under the same bean-id key.
                    source = getResource(this.getBeanId() + "/CMUninstaller.pl");
                    in = source.openStream();
    
                    int read;
                    FileOutputStream out = null;
    
                    out = new FileOutputStream(file);
    
                    byte[] buffer = new byte[1024];
    
                    while ((read = in.read(buffer)) > 0)
                        out.write(buffer, 0, read);
    
                    in.close();
                    out.close();
                }
                catch (java.io.IOException ioex)
                {
                    // The exception propagates to execute, which logs it for this jar and moves
                    // on.
                    throw ioex;
                }

                if (gsLogAll != null)
                    gsLogAll.log("RepairUninstallersMacCMPerlScript: replace perl script in jar.");

                //replace perl script in jar ----------------------------------------------------------------------------------------
                try
                {
                    modifyFileInZip(jarPath, path, perlScriptEntry);

                }
                catch (java.io.IOException ioex)
                {
                    throw ioex;
                }

                if (gsLogAll != null)
                    gsLogAll.log("RepairUninstallersMacCMPerlScript: perl script replaced in jar.");
            }
        }    
        }
        finally
        {
            zipFile.close();
        }
    }


    private boolean MatchToMask(String UID, String Mask)
    {
/////////////////////////////////
// Uses:: 	Checks if a given UID matches a mask string.
// 			An 'F' in the mask matches any character of the UID.
// Note:: 	the comparison runs over the length of the UID.
/////////////////////////////////
boolean bMatch = true;

	// Example: with a mask starting 084FF, a UID starting 084AB matches those positions, while one
	// starting 036 fails at index 1, because '3' differs from '8' and the mask there is not 'F'.
	for(int i=0; i < UID.length(); i++)
	{
		if(UID.charAt(i) != Mask.charAt(i))
		{
			if(Mask.charAt(i) != 'F')
			{
				bMatch = false;
				break;
			}
		}
	}

	return bMatch;
}


// --------------------------------------------------------------------------------------------
private void modifyFileInZip(String jarPath, String filePath, String entryPath) throws IOException 
{
// Rebuilds the jar at jarPath so that entryPath holds the content of filePath. The jar is first
// renamed to jarPath.old; if that rename fails, the method returns with no change and no error.
File theFile = new File(filePath);
File jarFile = new File(jarPath);

// create backup jar --------------------------------------------------
String tempFilePath = jarPath + ".old";
File tempFile = new File(tempFilePath);
// A backup left from an earlier run is removed first, since renameTo can fail when the target
// already exists.
tempFile.delete();

if (gsLogAll != null)
	gsLogAll.log("RepairUninstallersMacCMPerlScript: modifyFileInZip: tempFilePath: " + tempFilePath);
    
if (!jarFile.renameTo(tempFile))
	return;
// --------------------------------------------------------
		
byte[] buf = new byte[1024];

ZipInputStream  zin = null;
ZipOutputStream out = null;
InputStream in = null;
try
{
zin = new ZipInputStream(new FileInputStream(tempFile));
out = new ZipOutputStream(new FileOutputStream( jarFile ));

// copy old entries --------------------------------------------------
if (gsLogAll != null)
	gsLogAll.log("RepairUninstallersMacCMPerlScript: modifyFileInZip: write old entries");
	
// All entries except the one being replaced are copied in their original order. Only the name is
// carried over, so timestamps and other entry attributes are not, and directory entries are copied
// with no data.
for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) 
{
	String name = entry.getName();

	if(!name.equals(entryPath))
	{
		out.putNextEntry(new ZipEntry(name));

		int len;

		while ((len = zin.read(buf)) > 0) 
		{
			out.write(buf, 0, len);
		}
	}
}

// open the file ----------------------------------------------------------------------------------
zin.close();

if (gsLogAll != null)
	gsLogAll.log("RepairUninstallersMacCMPerlScript: modifyFileInZip: write the file: " + theFile.getAbsolutePath());
    
in = new FileInputStream(theFile);
// Add ZIP entry to output stream.
out.putNextEntry(new ZipEntry(entryPath));
// Transfer bytes from the file to the ZIP file
int len;

while ((len = in.read(buf)) > 0) 
{
	out.write(buf, 0, len);
}

// Complete the entry
out.closeEntry();

in.close();
out.close();
}
catch (IOException e)
{
	if (in != null) try { in.close(); } catch (IOException ignored) { }
	if (out != null) try { out.close(); } catch (IOException ignored) { }
	if (zin != null) try { zin.close(); } catch (IOException ignored) { }
	// Restores the original jar: the partly written jar is deleted and the backup is renamed back
	// before the exception is rethrown.
	jarFile.delete();
	tempFile.renameTo(jarFile);
	throw e;
}

// The .old backup is removed only when every step above succeeded. If an exception escapes after
// the rename, the backup is moved back to the jar path.
tempFile.delete();
}
	
// --------------------------------------------------------------------------------------------
	// build()

	public void build(WizardBuilderSupport support)
	{
		// Runs at installer build time. It declares productService as required and bundles the
		// script resolved under $A(IS_HOME) with the key bean id plus /CMUninstaller.pl, which
		// execute reads back through getResource. If bundling throws an IOException, the build
		// goes on without the script.
		support.putRequiredService( "productService" );
	
		if (getProgressRenderer() != null)
			getProgressRenderer().build( support );

        // bundle the replacement perl script -----------------------------------------------------------
        String absoluteSourceFilePath = resolveString("$A(IS_HOME)/macperlscripts.X86/CMUninstaller.pl");

        try
        {
            support.putResource(absoluteSourceFilePath, getBeanId() + "/CMUninstaller.pl");
        }
        catch (java.io.IOException ioex)
        {
        }
    }
}
