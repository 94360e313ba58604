/*
 * Builds a macOS .app launcher bundle at getFileName(). write() deletes any old bundle, unpacks
 * the launcher stub zip into it, optionally copies the application archive into
 * Contents/Resources/Java, renames the stub executable after the bundle and fills placeholders in
 * Contents/Info.plist. An archive given through setApplicationArchive is embedded; without one,
 * write() derives an archive from the last launch-script classpath entry and only references it.
 * On macOS it then sets every bundle entry to 664 or 775 and afterwards marks the executable a+x,
 * an order that keeps the execute bit.
 */
package com.bellano.ishield.platform.macosx;

import com.bellano.ishield.DefaultDirectoryIterator;
import com.bellano.ishield.DirectoryIterator;
import com.bellano.ishield.GSWizardStarter;
import com.bellano.util.OS;
import com.installshield.util.jvm.ApplicationArchive;
import com.installshield.util.jvm.LauncherWriter;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileServiceImplementor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OSXLauncherWriter extends LauncherWriter 
{
	
    /**
     * Tokens looked up in the stub's Info.plist and replaced in write() with values worked out at
     * that point.
     */
    private static final String APPLICATION_NAME_PLACEHOLDER = "{application-name}";
    private static final String CLASSPATH_PLACEHOLDER = "{classpath}";
    private static final String EXECUTABLE_NAME_PLACEHOLDER = "{executable-name}";
    private static final String INSTALLER_ID_PLACEHOLDER = "{FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF}";
    private static final String INSTALLER_PATH_PLACEHOLDER = "{installer-path}";
    private static final String BUNDLE_VERSION_PLACEHOLDER= "{bundle-version}";
    /**
     * Archive from setApplicationArchive, or derived in write() from the classpath; whether it is
     * set when write() starts decides embedding.
     */
    private ApplicationArchive m_archive;
    
    
    public OSXLauncherWriter() 
    {
    }
    
    
    /**
     * Mirrors the renaming done in write(): a file name of /tmp/Setup.app gives the absolute path
     * /tmp/Setup.app/Contents/MacOS/Setup, while a name without .app is used whole as the
     * executable name.
     */
    public String getExecutableFileName() {
        String bundleName = new File(getFileName()).getName();
        if(bundleName.endsWith(".app")) {
            bundleName = bundleName.substring(0, bundleName.length() - ".app".length());
        }
        return new File(new File(new File(getFileName(), "Contents"), "MacOS"), bundleName).getAbsolutePath();
    }
    
    /**
     * Kept here as well as passed up so write() can tell whether an archive was supplied and must
     * be embedded.
     */
    public void setApplicationArchive(ApplicationArchive archive) {
        super.setApplicationArchive(archive);
        m_archive = archive;
    }

    public void write() throws IOException {
        File launcher = new File(getFileName());
        
        
        //
        // delete the java launcher if it exists
        //
        if(launcher.exists()) {
            // The old bundle is removed first so files from an earlier stub do not survive; if
            // deletion leaves the folder behind, mkdirs below returns false and write() throws.
            deleteTree(launcher);
        } 
        
        //
        // create the launcher java application bundle folder 
        //
        if(!launcher.mkdirs()) {
            throw new IOException("Failed to create launcher bundle.");
        }
        
        
        //
        // copy the java launcher application bundle 
        // from the 'gsmacosxppk' directory
        //
        ZipInputStream zipis = null;
        try 
        {
            // Entries are unpacked relative to the bundle folder in stream order, and each is read
            // fully by write(zipis, entry) before closeEntry moves on.
            zipis = new ZipInputStream(new BufferedInputStream(this.getLauncherStub().openStream(), 64 * 1024));
            
            ZipEntry entry;
            while((entry = zipis.getNextEntry()) != null) {
                write(zipis, entry);
                zipis.closeEntry();
            }
            
        } finally 
        {
            // Close errors are swallowed so they cannot replace an exception thrown by the loop.
            if(zipis != null) { try { zipis.close(); } catch(IOException ioex) {} }
        }
        
        
        //
        // create the constant archive placed within the package in
        // the 'Java' sub-folder within the 'Resources' sub-folder
        //
        boolean embedArchive = (m_archive != null);
        // Embedding was decided above, so an archive derived here is only referenced, never
        // copied. The last classpath entry is used with every double quote stripped, so a quoted
        // entry such as "/opt/app/uninst.jar" becomes /opt/app/uninst.jar.
        if(m_archive == null) {
            String[] cp = this.getLaunchScript().getClassPath();
            if((cp != null) && (cp.length > 0)) {
                String uninstallerArchive = cp[cp.length - 1];
                if(uninstallerArchive.indexOf('\"') != -1) {
                    StringBuffer sb = new StringBuffer();
                    for(int i = 0; i < uninstallerArchive.length(); ++i) {
                        if(uninstallerArchive.charAt(i) != '\"') {
                            sb.append(uninstallerArchive.charAt(i));
                        }
                    }
                    uninstallerArchive = sb.toString();
                }
                m_archive = new ApplicationArchive();
                m_archive.setFileName(uninstallerArchive);
            }
        }
        if(m_archive != null) {
            // Runs on the set or derived archive file before any copy is made, so the embedded
            // copy below is taken after this call.
            GSWizardStarter.replaceArchiveStartClass(new File(m_archive.getFileName()));
        }
        
        
        if(embedArchive) { 
            
            // Created only if the stub zip did not already supply the folder.
            File bundleJavaResourceFolder = new File(new File(new File(launcher, "Contents"), "Resources"), "Java");
            if(!bundleJavaResourceFolder.exists()) {
                if(!bundleJavaResourceFolder.mkdirs()) {
                    throw new IOException("Failed to create 'Contents/Resources/Java' folder within the launcher bundle.");
                }
            }
            
            File applicationArchiveFile = new File(m_archive.getFileName());
            // The copy keeps the archive's file name; copy() reports any I/O failure as false,
            // which becomes an IOException here.
            if(!copy(applicationArchiveFile, new File(bundleJavaResourceFolder, applicationArchiveFile.getName()))) {
                throw new IOException("Failed to copy the application archive file to the java resource folder of the launcher bundle.");
            }
        }
        
        
        //
        // bundle name without the '.app' extension
        //
        String bundleName = new File(getFileName()).getName();
        // Same derivation as getExecutableFileName, so Setup.app gives Setup; this name fills the
        // name placeholders and picks the uninstaller paths below.
        if(bundleName.endsWith(".app")) {
            bundleName = bundleName.substring(0, bundleName.length() - ".app".length());
        }
        
        
        //
        // rename the 'JavaApplicationStub' file with the application name
        // located inside the 'Contents/MacOS'
        //
        File bundleContentsDirectory = new File(launcher, "Contents");
        // The stub zip must supply Contents/MacOS/JavaApplicationStub and Contents/Info.plist; if
        // either is absent, the stub resource is reported as broken.
        if(!bundleContentsDirectory.exists()) {
            throw new IOException("The 'Contents' directory isn't found within the written java launcher application bundle. Check the launcher bundle resource within the 'reslib/gsmacosxppk' directory.");
        }
        File bundleExecutableFile = new File(new File(bundleContentsDirectory, "MacOS"), "JavaApplicationStub");
        if(!bundleExecutableFile.exists()) {
            throw new IOException("The executable java launcher file isn't found within the written java launcher application bundle. Check the launcher bundle resource within the 'reslib/gsmacosxppk' directory.");
        }
        
        // renameTo signals failure only through its result, so the result is checked explicitly.
        if(!bundleExecutableFile.renameTo(new File(bundleExecutableFile.getParentFile(), bundleName))) {
            throw new IOException("Failed to rename the executable file of the written java launcher application bundle.");
        }
        
        
        //
        // copy the file 'Contents/Info.plist' and replace the placeholder strings within it
        //
        
        // get the old 'Info.plist' and the new 'Info.plist' as a temporary file
        
        File oldBundleInfoFile = new File(bundleContentsDirectory, "Info.plist");
        // The edited plist is written beside the original and swapped in only after the whole file
        // has been processed.
        File newBundleInfoFile = new File(bundleContentsDirectory, "Info.plist.modified");
        
        if(!oldBundleInfoFile.exists()) {
            throw new IOException("The 'Info.plist' isn't found within the written java launcher application bundle. Check the launcher bundle resource within the 'reslib/gsmacosxppk' directory.");
        }
        
        // initialize the input reader and the output writer
        
        BufferedReader reader = null;
        PrintWriter writer = null;
        try
        {
            // Both sides use UTF-8. readLine drops line endings and println writes the platform
            // line separator, so the original endings are not kept.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(oldBundleInfoFile), "UTF-8"), 16 * 1024);
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newBundleInfoFile), "UTF-8"), 16 * 1024));
            
            // replacing the placeholder strings in the 'Info.plist' file
            // with the corresponding runtime values
            
            String line;
            while((line = reader.readLine()) != null) {
                // Lines without a brace are copied as they are. A line gets at most one
                // replacement: the first placeholder found in the order name, executable,
                // classpath, installer id, bundle version, installer path, and only its first
                // occurrence.
                if(line.indexOf((int) '{') != -1) {
                    int index;
                    if((index = line.indexOf(APPLICATION_NAME_PLACEHOLDER)) != -1) {
                        writer.print(line.substring(0, index));
                        writer.print(bundleName);
                        writer.print(line.substring(index + APPLICATION_NAME_PLACEHOLDER.length()));
                        writer.println();
                    } else 
                    if((index = line.indexOf(EXECUTABLE_NAME_PLACEHOLDER)) != -1) {
                        writer.print(line.substring(0, index));
                        writer.print(bundleName);
                        writer.print(line.substring(index + EXECUTABLE_NAME_PLACEHOLDER.length()));
                        writer.println();
                    } else
                    if((index = line.indexOf(CLASSPATH_PLACEHOLDER)) != -1) {
                        writer.print(line.substring(0, index));
                        // An embedded archive is addressed under $JAVAROOT/ and a derived one
                        // under ./, each followed by the archive's name; with no archive at all
                        // only ./ is written.
                        writer.print((embedArchive ? "$JAVAROOT/" : "./") + (m_archive != null ? m_archive.getName() : ""));
                        writer.print(line.substring(index + CLASSPATH_PLACEHOLDER.length()));
                        writer.println();
                    } else 
                    if((index = line.indexOf(INSTALLER_ID_PLACEHOLDER)) != -1) {
                        writer.print(line.substring(0, index));
                        // A null GUID is printed by PrintWriter as the text null.
                        writer.print(getProductGUID());
                        writer.print(line.substring(index + INSTALLER_ID_PLACEHOLDER.length()));
                        writer.println();
                    } else
                    if((index = line.indexOf(BUNDLE_VERSION_PLACEHOLDER)) != -1) {
                        writer.print(line.substring(0, index));
                        // As with the GUID, a null version is printed as the text null.
                        writer.print(getBundleVersion());
                        writer.print(line.substring(index + BUNDLE_VERSION_PLACEHOLDER.length()));
                        writer.println();
                    } else
                    if((index = line.indexOf(INSTALLER_PATH_PLACEHOLDER)) != -1) {
                        writer.print(line.substring(0, index));
                        // Only a bundle named exactly uninstaller points one folder above the
                        // bundle; every other name points at Contents/Resources/Java/archive.jar
                        // inside it.
                        if(!bundleName.equals("uninstaller")) 
                            writer.print("/Contents/Resources/Java/archive.jar");
                        else
                            writer.print("/../archive.jar");
                        writer.print(line.substring(index + INSTALLER_PATH_PLACEHOLDER.length()));
                        writer.println();
                    } else {
                        writer.println(line);
                    }
                } else {
                    writer.println(line);
                }
            }
            
        } finally
        {
            // The reader's close is guarded on its own so the writer is still closed;
            // PrintWriter.close does not throw.
            if(reader != null) { try { reader.close(); } catch(IOException ioex) {} }
            if(writer != null) { writer.close(); }
        }
        
        // Because of short-circuit evaluation, the rename is tried only after the original was
        // deleted; either failure throws.
        if(!oldBundleInfoFile.delete() || !newBundleInfoFile.renameTo(oldBundleInfoFile)) {
            throw new IOException("Failed to replace the placeholders in the 'Info.plist' file of the written java launcher application bundle.");
        }
            
        try {
            // Runs before the chmod a+x calls below because it sets every file, the executable
            // included, to 664; a ServiceException is ignored.
            setBundleFileAttributes(launcher);
        } 
        catch(ServiceException sex) {
        }
        
        try {
            this.setBundleExecutable(new File(new File(bundleContentsDirectory, "MacOS"), bundleName));
            // If the stub ships installer.sh, an uninstaller bundle renames it to uninstaller.sh;
            // whichever script remains is then made executable too.
            if(new File(new File(bundleContentsDirectory, "MacOS"), "installer.sh").exists()) {
                if(bundleName.equals("uninstaller")) {
                    File sh = new File(new File(bundleContentsDirectory, "MacOS"), "installer.sh");
                    sh.renameTo(new File(new File(bundleContentsDirectory, "MacOS"), "uninstaller.sh"));
                    this.setBundleExecutable(new File(new File(bundleContentsDirectory, "MacOS"), "uninstaller.sh"));
                } else {
                    this.setBundleExecutable(new File(new File(bundleContentsDirectory, "MacOS"), "installer.sh"));
                }
            }
        }
        catch(ServiceException sex) {
        }
    }
    
    
    /**
     * The environment variable is tried first; a value that is null, the text null or empty falls
     * back to the JVM system property of the same name, which may itself be null.
     */
    private String getProductGUID()
    {
    	String GUID = System.getenv("GSINSTALLERGUID");
		
        if ((GUID == null) || GUID.equals("null") || GUID.equals("")) {
        	
        	GUID = System.getProperty("GSINSTALLERGUID"); // java vm prop if no env variable
        }		
        
        return GUID;
    }

    /**
     * Same lookup order as getProductGUID, applied to GSBUNDLEVERSION.
     */
    private String getBundleVersion()
    {
    	String BUNDLE_VERSION = System.getenv("GSBUNDLEVERSION");

    	if((BUNDLE_VERSION == null) || BUNDLE_VERSION.equals("null") || BUNDLE_VERSION.equals("")) {

    		BUNDLE_VERSION = System.getProperty("GSBUNDLEVERSION");
    	}
        
        return BUNDLE_VERSION;
    }

    /**
     * Entry names are resolved against the bundle folder. A file entry needs its parent folder to
     * exist already, since FileOutputStream creates no folders.
     */
    private void write(ZipInputStream zipis, ZipEntry entry) throws IOException 
    {
        File parent = new File(getFileName());
        if(entry.isDirectory()) {
            new File(parent, entry.getName()).mkdirs();
        } else
        {
            OutputStream os = null;
            try {
                os = new BufferedOutputStream(new FileOutputStream(new File(parent, entry.getName())), 64 * 1024);
                byte[] buffer = new byte[16 * 1024];
                int read;
                // Reads at most the bytes still owed by the entry's declared size: for 40000 bytes
                // and the 16384-byte buffer, the reads are 16384, 16384 and 7232. The loop also
                // stops when a read returns no bytes.
                for(long length = entry.getSize(); ((length > 0L) && ((read = zipis.read(buffer, 0, (int) ((buffer.length > length) ? length : buffer.length))) > 0)); length -= read) {
                    os.write(buffer, 0, read);
                }
                
            } finally 
            {
                if(os != null) { try { os.close(); } catch(IOException ioex) {} }
            }
        }
    }
    
    // A symbolic link is deleted itself, not what it points to.
    private static void deleteTree(File file)
    {
        // Children go before their parent because File.delete removes only empty folders; failures
        // show up only through the mkdirs check in write().
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if(children != null) {
            for(int i = 0; i < children.length; ++i) {
                deleteTree(children[i]);
            }
        }
        file.delete();
    }
    
    private void setBundleExecutable(File bundleExecutable) throws ServiceException
    {
        // Does nothing outside macOS. A failure to start chmod is ignored; once chmod has started,
        // the call blocks until it ends, and an interrupt cuts the wait short.
        if(OS.isMacOSX())
        {
            Process p = null;
            try {
                p = Runtime.getRuntime().exec(new String[] {"/bin/chmod", "a+x", bundleExecutable.getAbsolutePath()});
            } 
            catch(IOException ioex) {
            }
            if(p != null) {
                try { p.waitFor(); } catch(InterruptedException iex) {}
            }
        }
    }
    
    /**
     * The macOS file service is loaded by reflection, and if that fails the stack trace is printed
     * and no permissions change. Otherwise the bundle folder is processed first, then each path
     * from the directory iterator, resolved against the bundle.
     */
    private void setBundleFileAttributes(File bundle) throws ServiceException
    {
        if(OS.isMacOSX())
        {
        	
            FileServiceImplementor fileService = null; 
            
            try 
            { 
                fileService = (FileServiceImplementor) Class.forName("com.installshield.wizard.platform.macosx.service.file.MacOSXFileServiceImpl").newInstance(); 
            } catch (Throwable th) { 
                th.printStackTrace(); 
            }
            
            if(fileService != null) {
                
                setBundleFileAttributes(fileService, bundle);
                
                DirectoryIterator di = new DefaultDirectoryIterator(bundle);
                while(di.hasNext()) {
                    setBundleFileAttributes(fileService, new File(bundle, ((File)di.next()).getPath()));
                }
            }
        }
    }
    
    private void setBundleFileAttributes(FileServiceImplementor fileService, File file) throws ServiceException
    {
        // Folders get 775 so they stay traversable; regular files get 664, which clears any
        // execute bit the stub had.
        String parameters = "664"; // assume the file is a regular file
        if(file.isDirectory()) {
            parameters = "775"; // the file is a directory
        }
        
        Process p = null;
        
        try {
            // chmod runs as its own process and is waited for; a failure to start it is ignored.
            p = Runtime.getRuntime().exec(new String[] {"/bin/chmod", parameters, file.getAbsolutePath()});
        } catch(IOException ioex) {
        }
        if(p != null) {
            try { p.waitFor(); } catch(InterruptedException iex) {}
        }
    }
    
    
    /**
     * Returns true only after every byte has been written and flushed; any IOException, a missing
     * source included, gives false. Both streams are closed either way.
     */
    private static boolean copy(File source, File target)
    {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(new FileInputStream(source), 32 * 1024);
            os = new BufferedOutputStream(new FileOutputStream(target), 32 * 1024);
            byte[] buffer = new byte[8192];
            int read;
            while((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
            os.flush();
            
            return true;
            
        } catch(IOException ioex) {
            return false;
        } finally
        {
            if(is != null) { try { is.close(); } catch(IOException ioex) {} }
            if(os != null) { try { os.close(); } catch(IOException ioex) {} }
        }
    }
}
