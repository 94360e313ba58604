/*
 * Patches uninstaller archives under the install location by adding class files bundled into the
 * installer at build time. build registers each class file from the IS_HOME classes folder as a
 * resource under the bean id; execute then calls processFile once per class, which copies the
 * resource into a private temp folder and hands its path to searchUninstallers. That method finds
 * archive.jar in Uninstall.* folders, one level inside Uninstall.GD, and in the version-1700
 * Uninstall.BS.* folder two levels above, and addFileToZip rewrites each jar with the class entry.
 * The gsLogAll field is set in execute and read by every helper.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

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

public class RepairUninstallers17forJava8 extends AsynchronousWizardAction {
	
	private String	description		= "";

	/**
	 * Filled by execute from the "gslogall" bean and stays null when the wizard has none, which
	 * every log call checks before logging.
	 */
	GSLogAll gsLogAll = null;

	
	public void execute(WizardBeanEvent evt) {

		// Shows the configured description, with its placeholders resolved, as the progress status
		// while the action runs.
		getState().setStatusDescription(resolveString(description));

		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if (gsLogAll != null) {
			gsLogAll.log("RepairUninstallers17forJava8");
		}


		// add the *.class files to the uninstallers
		processFile("sun/beans/editors", "ByteEditor", false);
		processFile("sun/beans/editors", "ColorEditor", false);
		processFile("sun/beans/editors", "DoubleEditor", false);
		processFile("sun/beans/editors", "FloatEditor", false);
		processFile("sun/beans/editors", "FontEditor", false);
		processFile("sun/beans/editors", "LongEditor", false);
		processFile("sun/beans/editors", "NumberEditor", false);
		processFile("sun/beans/editors", "ShortEditor", false);
		processFile("sun/beans/editors", "StringEditor", false);
		// Only on macOS are the GSServiceManager classes added, and with overwrite true, so an
		// existing entry of the same name is replaced; the editor classes above go only into jars
		// that lack them. Each name must match a resource name registered in build.
		if (OS.isMacOSX()) {
			processFile("com/bellano/ishield", "GSServiceManager", true);
			processFile("com/bellano/ishield", "GSServiceManager$GSBuildtimeServiceLoader", true);
			processFile("com/bellano/ishield", "GSServiceManager$GSRuntimeServiceLoader", true);
			processFile("com/bellano/ishield", "GSServiceManager$GSServiceLoader", true);
		}
	}

	/**
	 * fileName serves twice: as the resource suffix registered in build and as the class file name
	 * inside subPath, e.g. ("sun/beans/editors", "ByteEditor") reads resource beanId +
	 * "/ByteEditor" and targets jar entry "sun/beans/editors/ByteEditor.class".
	 */
	private void processFile(String subPath, String fileName, boolean overwrite) {
		
		if (gsLogAll != null) {
			gsLogAll.log("RepairUninstallers17forJava8: processFile: fileName: " + fileName);
		}

		// A single temp file per class in a new folder of its own, e.g. tmpdir +
		// "/ByteEditor123/ByteEditor.class", which no other user can write into where the file
		// system has POSIX permissions. It is reused for every matching uninstaller jar.
		String path = System.getProperty("java.io.tmpdir");
		try {
			path = Files.createTempDirectory(new File(path).toPath(), fileName).toString();
		}
		catch (IOException ex) {
			// If the temp folder cannot be created, this class is skipped without a log line and
			// no jar is touched.
			return;
		}
		path = path + "/"+ fileName + ".class";

		File file = new File(path);
		try {			
			// The resource name here must equal the one given to putResource in build.
			URL source = getResource(getBeanId() + "/" + fileName);
			InputStream in = source.openStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
		}
		catch (IOException ex) {
			// On a read or write failure the partial file and its temp folder are removed and no
			// jar is patched for this class.
			if (gsLogAll != null) {
				gsLogAll.log("RepairUninstallers17forJava8: processFile: extracting failed: " + fileName);
			}
			file.delete();
			file.getParentFile().delete();
			return;
		}
		
		if (gsLogAll != null) {
			gsLogAll.log("RepairUninstallers17forJava8: processFile: fileName extracted: " + fileName);
		}
					
		// Runs only when the copy above succeeded.
		searchUninstallers(subPath, fileName, path, overwrite);

		// Removed with its folder only after every uninstaller jar has been handled.
		file.delete();
		// Deleting the parent removes the folder made by createTempDirectory, which is empty once
		// the class file is gone.
		file.getParentFile().delete();
	}

	/**
	 * Each found archive.jar is handled on its own, so an IOException on one jar is logged and the
	 * remaining jars are still patched.
	 */
	private void searchUninstallers(String subPath, String fileName, String path, boolean overwrite) {
		
		// installedLocation path
		String installLocationPath = resolveString("$P(absoluteInstallLocation)");
		File installLocation = new File(installLocationPath);

		File[] files = installLocation.listFiles();
		// listFiles returns null when the location is missing or not a folder; the empty array
		// makes the loop do nothing and the search moves on to the bs uninstaller.
		if (files == null) {
			files = new File[0];
		}
		
		// search all subfolders in the install location
		for(int i = 0; i < files.length; i++) {

			// folders only
			if(files[i].isDirectory()) {
				
				// get path and name of folder
				String folderPath = files[i].getAbsolutePath();
				// Normalizing backslashes lets one lastIndexOf("/") pick the folder name on
				// Windows too, e.g. C:\App\Uninstall.X gives Uninstall.X.
				folderPath = folderPath.replace('\\', '/');
				String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
				
				// Uninstall.HF is skipped; Uninstall.GD holds further Uninstall.* folders one
				// level down, and every other Uninstall.* folder holds its own archive.jar.
				if (folderName.startsWith("Uninstall.") && !folderName.equals("Uninstall.HF")) {
					if (folderName.equals("Uninstall.GD")) {
						if (gsLogAll != null) {
							gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: found uninstall folder: " + folderPath);
						}
						File[] filesGD = files[i].listFiles();
						if (filesGD == null) {
							filesGD = new File[0];
						}
						
						// search all subfolders in the Uninstall.GD folder
						for (int j = 0; j < filesGD.length; j++) {
							
							// folders only
							if(filesGD[j].isDirectory()) {
								
								// get name of folder
								String folderPathGD = filesGD[j].getAbsolutePath();
								folderPathGD = folderPathGD.replace('\\', '/');
								String folderNameGD = folderPathGD.substring(folderPathGD.lastIndexOf("/") + 1);
								if (folderNameGD.startsWith("Uninstall.")) {
									if (gsLogAll != null) {
										gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: found Goody uninstall folder: " + folderPathGD);
									}

									File uninstallerJarGD = new File(folderPathGD, "archive.jar");
									if (uninstallerJarGD.exists()) {
										try {
											// Without overwrite a jar is rewritten only when the
											// entry is absent, so a repeated run leaves already
											// patched jars alone; with overwrite every found jar
											// is rewritten.
											boolean toAdd = false;
											if (overwrite) {
												toAdd = true;
											} else {
												if (!zipEntryExists (subPath + "/" + fileName + ".class", uninstallerJarGD.getAbsolutePath())) {
													toAdd = true;
												}
											}
											if (toAdd) {
												addFileToZip(uninstallerJarGD.getAbsolutePath(), path, subPath + "/" + fileName + ".class");
											}
										} catch (IOException ex) {
											if (gsLogAll != null) {
												gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: failed for " + uninstallerJarGD.getAbsolutePath() + ": " + ex);
											}
										}
									}
								}
							}
						}

					} else {
						if (gsLogAll != null) {
							gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: found uninstall folder: " + folderPath);
						}

						File uninstallerJar = new File(folderPath, "archive.jar");
						if (uninstallerJar.exists()) {
							try {
								boolean toAdd = false;
								if (overwrite) {
									toAdd = true;
								} else {
									if (!zipEntryExists (subPath + "/" + fileName + ".class", uninstallerJar.getAbsolutePath())) {
										toAdd = true;
									}
								}
								if (toAdd) {
									addFileToZip(uninstallerJar.getAbsolutePath(), path, subPath + "/" + fileName + ".class");
								}
							} catch (IOException ex) {
								if (gsLogAll != null) {
									gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: failed for " + uninstallerJar.getAbsolutePath() + ": " + ex);
								}
							}
						}
					}
				}
			}
		}

		
		// bs uninstaller: two levels higher
		String bsUninstallPath = installLocation + "/../../Uninstall";
		// The path is built from the File's string form, e.g. /opt/App/Sub becomes
		// /opt/App/Sub/../../Uninstall, which the file system resolves to /opt/Uninstall;
		// getAbsolutePath in the log still shows the .. parts.
		File bsUninstall = new File(bsUninstallPath);
		if (bsUninstall.exists()) {
			
			if (gsLogAll != null) {
				gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: bs uninstall found: " + bsUninstallPath);
			}
			if (gsLogAll != null) {
				gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: bs uninstall found real path: " + bsUninstall.getAbsolutePath());
			}
			
			if (bsUninstall.listFiles() == null) {
				if (gsLogAll != null) {
					gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: bs uninstall found real path listfiles == null: " + bsUninstall.getAbsolutePath());
				}				
			} else {
				if (gsLogAll != null) {
					gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: bs uninstall found real path listfiles != null: " + bsUninstall.getAbsolutePath());
				}								
			}
			
			if (bsUninstall.listFiles() != null) {
				
				File[] filesInUninstaller = bsUninstall.listFiles();
				
				for(int j = 0; j < filesInUninstaller.length; j++) {

					// get path and name of entry
					String subFolderPath = filesInUninstaller[j].getAbsolutePath();
					subFolderPath = subFolderPath.replace('\\', '/');
					String subFolderName = subFolderPath.substring(subFolderPath.lastIndexOf("/") + 1);					
						
					if (gsLogAll != null) {
						gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: bs subfolderfound: " + subFolderPath);
					}							

					if (subFolderName.startsWith("Uninstall.BS.")) {
						
						// Takes the text after the last dot as the version, e.g. Uninstall.BS.1700
						// gives 1700, while Uninstall.BS.17.00 gives 00, which parses to 0 and is
						// skipped.
						String version = subFolderName.substring(subFolderName.lastIndexOf(".") + 1);
						
						if (gsLogAll != null) {
							gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: bs subfolderfound version: " + version);
						}

						// Checking first keeps a non-numeric suffix from throwing
						// NumberFormatException out of the loop.
						if (isParsableToInt(version)) {
							// The comparison is numeric, so a suffix such as 01700 also matches.
							if (Integer.parseInt(version) == 1700) {

								if (gsLogAll != null) {
									gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: bs 1700 found");
								}

								File uninstallerJar = new File(subFolderPath, "archive.jar");
								if (uninstallerJar.exists()) {
									try {
										boolean toAdd = false;
										if (overwrite) {
											toAdd = true;
										} else {
											if (!zipEntryExists (subPath + "/" + fileName + ".class", uninstallerJar.getAbsolutePath())) {
												toAdd = true;
											}
										}											
										if (gsLogAll != null) {
											gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: bs to add file");
										}
										
										if (toAdd) {
											addFileToZip(uninstallerJar.getAbsolutePath(), path, subPath + "/" + fileName + ".class");
										}
									} catch (IOException ex) {
										if (gsLogAll != null) {
											gsLogAll.log("RepairUninstallers17forJava8: searchUninstallers: failed for " + uninstallerJar.getAbsolutePath() + ": " + ex);
										}
									}
								}								
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false for any text parseInt rejects, including an empty string and numbers outside
	 * the int range.
	 */
	private boolean isParsableToInt(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch(NumberFormatException nfe) {
			return false;
		}
	}
	
	/**
	 * Rewrites the jar: it is renamed to jarPath + ".old", every other entry is copied into a
	 * fresh jar, the new file is appended as entryPath, and the .old file is deleted. If the
	 * rename fails, the jar is left untouched; if the rewrite fails, the .old file is put back.
	 */
	private void addFileToZip(String jarPath, String filePath, String entryPath) throws IOException {

		File theFile = new File(filePath);
		File jarFile = new File(jarPath);
		String tempFilePath = jarPath + ".old";
		File tempFile = new File(tempFilePath);
		// A leftover .old file from an earlier run is removed first, since renameTo onto an
		// existing file can fail on some platforms.
		tempFile.delete();
		
		if (gsLogAll != null) {
			gsLogAll.log("RepairUninstallers17forJava8: addFileToZip: tempFilePath: " + tempFilePath);
		}				

		// A failed rename returns without an exception, so the caller logs nothing and the jar
		// stays unchanged.
		if (!jarFile.renameTo(tempFile)) {
			return;
		}

		byte[] buf = new byte[1024];

		ZipInputStream zin = null;
		ZipOutputStream out = null;
		InputStream in = null;
		boolean done = false;

		try {
		zin = new ZipInputStream(new FileInputStream(tempFile));
		out = new ZipOutputStream(new FileOutputStream(jarFile));

		ZipEntry entry = null;
		
		if (gsLogAll != null) {
			gsLogAll.log("RepairUninstallers17forJava8: addFileToZip: write old entries");
		}			
		
		entry = zin.getNextEntry();
		while (entry != null) {
			String name = entry.getName();
			// An existing entry with the target name is dropped here, so the copy appended below
			// is the only one; this is how overwrite replaces a class.
			if (!name.equals(entryPath)) {
				// A new ZipEntry carries only the name, so old sizes, times and compression
				// settings are not copied; each entry is closed implicitly by the next
				// putNextEntry.
				out.putNextEntry(new ZipEntry(name));
				int len;
				while ((len = zin.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			entry = zin.getNextEntry();
		}
		zin.close();

		if (gsLogAll != null) {
			gsLogAll.log("RepairUninstallers17forJava8: addFileToZip: write the file: " + theFile.getAbsolutePath());
		}			

		in = new FileInputStream(theFile);

		out.putNextEntry(new ZipEntry(entryPath));
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		out.closeEntry();
		in.close();

		out.close();
		// done is set only after out.close succeeds, so the finally block restores the original
		// jar for any failure before this point.
		done = true;
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
			}
			if (zin != null) {
				try { zin.close(); } catch (IOException e) {}
			}
			if (!done) {
				if (out != null) {
					try { out.close(); } catch (IOException e) {}
				}
				// put the original archive back
				jarFile.delete();
				// The partial new jar is deleted first, because renaming the .old file back may
				// not replace an existing file.
				tempFile.renameTo(jarFile);
			}
		}
		
		// Reached only after a full rewrite, so the original survives only as the rewritten jar.
		tempFile.delete();
	}
	

	/**
	 * Looks for an exact, case-sensitive name among the non-directory entries and closes the
	 * ZipFile on both return paths; a jar that cannot be opened throws IOException, which the
	 * caller logs before skipping that jar.
	 */
	private boolean zipEntryExists (String filePathInZip, String jarPath) throws IOException {
		
		File sourceZipFile = new File(jarPath);
		ZipFile zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
		Enumeration zipFileEntries = zipFile.entries();
		
		while (zipFileEntries.hasMoreElements()) {
			
			ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
			String currentEntry = entry.getName();

			if (!entry.isDirectory()) {
				
				if (currentEntry.equals(filePathInZip)) {
					
					if (gsLogAll != null) {
						gsLogAll.log("RepairUninstallers17forJava8: zipEntryExists: filePathInZip exists: " + filePathInZip);
					}
					
					zipFile.close();					
					return true;
				}
			}
		}

		zipFile.close();

		if (gsLogAll != null) {
			gsLogAll.log("RepairUninstallers17forJava8: zipEntryExists: filePathInZip does not exist: " + filePathInZip);
		}
		
		return false;
	}
	

	/**
	 * Build wizard bean, make custom code resources available.
	 */
	public void build(WizardBuilderSupport support) {
		support.putRequiredService("productService");
		if (getProgressRenderer() != null) {
			getProgressRenderer().build(support);
		}
		// Each putResource stores a class file under beanId + "/" + class name, the key
		// processFile later reads with getResource; an IOException here stops registration of the
		// remaining files without a log line.
		try {
			String path = resolveString("$A(IS_HOME)/classes/sun/beans/editors/ByteEditor.class");
			support.putResource(path, getBeanId() + "/ByteEditor" );
			
			path = resolveString("$A(IS_HOME)/classes/sun/beans/editors/ColorEditor.class");
			support.putResource(path, getBeanId() + "/ColorEditor" );
			
			path = resolveString("$A(IS_HOME)/classes/sun/beans/editors/DoubleEditor.class");
			support.putResource(path, getBeanId() + "/DoubleEditor" );
			
			path = resolveString("$A(IS_HOME)/classes/sun/beans/editors/FloatEditor.class");
			support.putResource(path, getBeanId() + "/FloatEditor" );
			
			path = resolveString("$A(IS_HOME)/classes/sun/beans/editors/FontEditor.class");
			support.putResource(path, getBeanId() + "/FontEditor" );
			
			path = resolveString("$A(IS_HOME)/classes/sun/beans/editors/LongEditor.class");
			support.putResource(path, getBeanId() + "/LongEditor" );
			
			path = resolveString("$A(IS_HOME)/classes/sun/beans/editors/NumberEditor.class");
			support.putResource(path, getBeanId() + "/NumberEditor" );
			
			path = resolveString("$A(IS_HOME)/classes/sun/beans/editors/ShortEditor.class");
			support.putResource(path, getBeanId() + "/ShortEditor" );
		
			path = resolveString("$A(IS_HOME)/classes/sun/beans/editors/StringEditor.class");
			support.putResource(path, getBeanId() + "/StringEditor" );
			
			// Kept in step with the macOS branch of execute, which reads these four resource
			// names.
			if (OS.isMacOSX()) {
				path = resolveString("$A(IS_HOME)/classes/com/bellano/ishield/GSServiceManager.class");
				support.putResource(path, getBeanId() + "/GSServiceManager" );

				path = resolveString("$A(IS_HOME)/classes/com/bellano/ishield/GSServiceManager$GSBuildtimeServiceLoader.class");
				support.putResource(path, getBeanId() + "/GSServiceManager$GSBuildtimeServiceLoader" );

				path = resolveString("$A(IS_HOME)/classes/com/bellano/ishield/GSServiceManager$GSRuntimeServiceLoader.class");
				support.putResource(path, getBeanId() + "/GSServiceManager$GSRuntimeServiceLoader" );

				path = resolveString("$A(IS_HOME)/classes/com/bellano/ishield/GSServiceManager$GSServiceLoader.class");
				support.putResource(path, getBeanId() + "/GSServiceManager$GSServiceLoader" );
			}
		}
		catch (IOException ex) {
		}		
	}

	/**
	 * May hold placeholders; execute passes it through resolveString before showing it as the
	 * status.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String s) {
		description = s;
	}
}
