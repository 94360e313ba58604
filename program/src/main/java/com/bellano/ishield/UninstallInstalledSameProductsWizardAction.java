/*
 * Uninstalls, without user interaction, every installation of the same product and any previous
 * product that an earlier wizard step located, then clears what those installations leave on disk.
 * The lookup bean "getinstalledsameproductinformationwizardaction" supplies the directories and
 * the found version. execute works out a language and country once, runs each uninstaller with
 * fixed "-W" options, waits for it, and then deletes the uninstall folder and the installation
 * directory, retrying the latter a bounded number of times. On hosts other than Windows, a
 * ReplaceLauncher tool from the running installer bundle is run against each uninstaller first.
 * build must have declared productService, because getUninstallerFolderName depends on it.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.util.Locale;

public class UninstallInstalledSameProductsWizardAction extends WizardAction {

    /**
     * When true, execute may pass the host locale to each uninstaller as "/language=" and
     * "/country=" switches. It stays false unless setAddLanguageParameter is called, and in that
     * case no locale switches are sent.
     */
    private boolean addLanguageParameter = false;

    public UninstallInstalledSameProductsWizardAction() {
        super();
    }

    /**
     * Works in two passes that share the language and country values and the logger. The first
     * pass goes over the same-product directories, the second over the uninstall folders under the
     * previous-product directory. An IOException from starting a process or an interruption while
     * waiting is caught and dropped, so one failing uninstaller neither stops the loop nor fails
     * the wizard step.
     */
    @Override
	public void execute(WizardBeanEvent event) {
        GSLogAll gsLogAll = null;
        // Logging is optional. When no bean with id "gslogall" exists in the wizard tree, gsLogAll
        // stays null and every log call below is skipped by its null check.
        WizardBean bean = getWizardTree().findWizardBean("gslogall");
        if (bean != null) {
            gsLogAll = (GSLogAll)bean;
        }

        if (gsLogAll != null) {
            gsLogAll.log("UninstallInstalledSameProductsWizardAction (" + getBeanId() + ")");
        }

        // Without the information bean there is nothing to act on, so the action ends before any
        // process is started.
        bean = getWizardTree().findWizardBean("getinstalledsameproductinformationwizardaction");
        if (bean == null) {
            return;
        }

        GetInstalledSameProductInformationWizardAction getInstalledSameProductInformationWizardAction = (GetInstalledSameProductInformationWizardAction)bean;

        String[] sameProductInstallationDirectories = getInstalledSameProductInformationWizardAction.getSameProductInstallationDirectories();
        // Returns early only when both sources are empty. An empty same-product array together
        // with a non-empty previous directory still reaches the second pass.
        if (sameProductInstallationDirectories.length == 0 && getInstalledSameProductInformationWizardAction.getPreviousProductInstallationDirectory().equals("")) {
            return;
        }

        String language = "";
        String country = "";
        if (addLanguageParameter) {
            String foundVersion = getInstalledSameProductInformationWizardAction.getFoundVersion();
            // The found version must be empty or a decimal integer string, because it goes through
            // Integer.parseInt. For example, "20" or "21" enable the locale switches, while "19"
            // or "" leave language and country empty.
            if (!foundVersion.equals("") && Integer.parseInt(foundVersion) >= 20) {
                language = Locale.getDefault().getLanguage();
                country = Locale.getDefault().getCountry();
                // The host locale en_TR is turned into language "tr" with an empty country. That
                // selects the language-only argument form below, so only "/language=tr" is passed.
                if (language.equals("en") && country.equals("TR")) {
                    language = "tr";
                    country = "";
                }
            }
        }

        // Read once before the loop and used for every directory. If the product service fails,
        // the name is "", and uninstallFolderPath becomes the installation directory plus a
        // trailing separator, for example "C:\App" becomes "C:\App\".
        String uninstallFolderName = getUninstallerFolderName();

        // Uninstalling the same products
        for (int i = 0; i < sameProductInstallationDirectories.length; i++) {

            String uninstallFolderPath = sameProductInstallationDirectories[i] + File.separator + uninstallFolderName;
            // A directory with no uninstall folder is skipped completely: no uninstaller runs for
            // it and no cleanup is attempted.
            if ((new File(uninstallFolderPath)).exists()) {
                Process p = null;
                try {
                    // Any os.name that does not start with "Windows" takes the app-bundle path in
                    // the else branch.
                    if (System.getProperty("os.name").startsWith("Windows")) {
                        String uninstaller = uninstallFolderPath + File.separator + "uninstaller.exe";
                        if (gsLogAll != null) {
                            gsLogAll.log("UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: " + uninstaller);
                        }
                        // Three argument forms are used. The first has language and country, the
                        // second has language only, and the third applies whenever language is
                        // empty, whatever country holds. For example, de_DE gives "/language=de
                        // /country=DE", while en_TR gives "/language=tr". The four "-W" pairs are
                        // the same in all three forms.
                        if (!language.equals("") && !country.equals("")) {
                            if (gsLogAll != null) {
                                gsLogAll.log(
                                    "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                    "/language=" + language + " " +
                                    "/country=" + country + " " +
                                    "-W" + " " + "play.auto=YES" + " " +
                                    "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                            }
                            // The array form of exec keeps the uninstaller path as one program
                            // argument even when it contains spaces. Each "-W" and the assignment
                            // after it are separate elements.
                            p = Runtime.getRuntime().exec(new String[] {uninstaller, "/language=" + language, "/country=" + country, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                        } else if (!language.equals("") && country.equals("")) {
                            if (gsLogAll != null) {
                                gsLogAll.log(
                                    "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                    "/language=" + language + " " +
                                    "-W" + " " + "play.auto=YES" + " " +
                                    "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                            }
                            p = Runtime.getRuntime().exec(new String[] {uninstaller, "/language=" + language, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                        }
                        else {
                            if (gsLogAll != null) {
                                gsLogAll.log(
                                    "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                    "-W" + " " + "play.auto=YES" + " " +
                                    "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                            }
                            // This form carries no locale switches. It is used whenever
                            // addLanguageParameter is false or the found version is empty or below
                            // 20.
                            p = Runtime.getRuntime().exec(new String[] {uninstaller, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                        }
                    } else {
                        // The executable inside the bundle is
                        // uninstaller.app/Contents/MacOS/Uninstaller, located under the uninstall
                        // folder.
                        String uninstaller = uninstallFolderPath + File.separator + "uninstaller.app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator + "Uninstaller";
                        // Runs synchronously and finishes before the uninstaller is started. If
                        // the running installer is not inside a .../Contents/Resources/Java
                        // folder, this call does nothing.
                        runReplaceLauncher(gsLogAll, uninstaller);
                        if (gsLogAll != null) {
                            gsLogAll.log("UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: " + uninstaller);
                        }
                        if (!language.equals("") && !country.equals("")) {
                            if (gsLogAll != null) {
                                gsLogAll.log(
                                    "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                    "/language=" + language + " " +
                                    "/country=" + country + " " +
                                    "-W" + " " + "play.auto=YES" + " " +
                                    "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                            }
                            p = Runtime.getRuntime().exec(new String[] {uninstaller, "/language=" + language, "/country=" + country, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                        } else if (!language.equals("") && country.equals("")) {
                            if (gsLogAll != null) {
                                gsLogAll.log(
                                    "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                    "/language=" + language + " " +
                                    "-W" + " " + "play.auto=YES" + " " +
                                    "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                            }
                            p = Runtime.getRuntime().exec(new String[] {uninstaller, "/language=" + language, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                        } else {
                            if (gsLogAll != null) {
                                gsLogAll.log(
                                    "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                    "-W" + " " + "play.auto=YES" + " " +
                                    "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                    "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                            }
                            p = Runtime.getRuntime().exec(new String[] {uninstaller, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                        }
                    }
                } catch(IOException ioex) {
                }
                // p is null when exec threw, and then there is nothing to wait for or delete here.
                // The directory cleanup loop below still runs.
                if (p != null) {
                    try {
                        // Blocks until the uninstaller process exits. The folder is deleted only
                        // after that, so the uninstaller is never removed while it is running.
                        p.waitFor();
                        File uninstallFolder = new File(uninstallFolderPath);
                        if (gsLogAll != null) {
                            gsLogAll.log("UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): deleting: " + uninstallFolder.getAbsolutePath());
                        }
                        // File.delete removes only a file or an empty directory, so this succeeds
                        // only if the uninstaller emptied its folder. A false result is ignored.
                        uninstallFolder.delete();
                    } catch(InterruptedException iex) {
                    }
                }

                // Polls until the installation directory is gone. Each round sleeps 500 ms and
                // then tries a recursive delete.
                int counter = 0;
                while (new File(sameProductInstallationDirectories[i]).exists()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                    }
                    deleteSubSubDir(sameProductInstallationDirectories[i]);
                    // counter reaches 7 on the seventh round, so the loop gives up after at most 7
                    // attempts, about 3.5 s per directory, even if the directory remains.
                    if (++counter > 6) {
                        break;
                    }
                }
            }
        }

        // Uninstalling the previous products
        String previousInstallationDirectory = getInstalledSameProductInformationWizardAction.getPreviousProductInstallationDirectory();
        if (!previousInstallationDirectory.equals("")) {
            // listFiles returns null when the path is not a directory or cannot be read. The early
            // return then also skips the final cleanup loop.
            if ((new File(previousInstallationDirectory)).listFiles() == null) {
                return;
            }

            // Uninstallers run one after another in whatever order listFiles returns the entries.
            File[] folders = (new File(previousInstallationDirectory)).listFiles();
            for (int i = 0; i < folders.length; i++) {
                if (folders[i].isDirectory()) {
                    String folderName = folders[i].getName();
                    // The match ignores case. "Uninstall.Product" qualifies, but "Uninstaller"
                    // does not, because the dot is required right after "UNINSTALL".
                    if (folderName.toUpperCase().startsWith("UNINSTALL.")) {
                        Process p = null;
                        try {
                            if (System.getProperty("os.name").startsWith("Windows")) {
                                // Here the uninstaller sits directly in the matched folder rather
                                // than under a folder name taken from the product service.
                                String uninstaller = folders[i].getAbsolutePath() + File.separator + "uninstaller.exe";
                                if (gsLogAll != null) {
                                    gsLogAll.log("UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running previous product: " + uninstaller);
                                }
                                if (!language.equals("") && !country.equals("")) {
                                    if (gsLogAll != null) {
                                        gsLogAll.log(
                                            "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                            "/language=" + language + " " +
                                            "/country=" + country + " " +
                                            "-W" + " " + "play.auto=YES" + " " +
                                            "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                                    }
                                    p = Runtime.getRuntime().exec(new String[] {uninstaller, "/language=" + language, "/country=" + country, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                                } else if (!language.equals("") && country.equals("")) {
                                    if (gsLogAll != null) {
                                        gsLogAll.log(
                                            "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                            "/language=" + language + " " +
                                            "-W" + " " + "play.auto=YES" + " " +
                                            "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                                    }
                                    p = Runtime.getRuntime().exec(new String[] {uninstaller, "/language=" + language, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                                } else {
                                    if (gsLogAll != null) {
                                        gsLogAll.log(
                                            "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                            "-W" + " " + "play.auto=YES" + " " +
                                            "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                                    }
                                    p = Runtime.getRuntime().exec(new String[] {uninstaller, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                                }
                            } else {
                                // Same bundle layout as in the first pass, but rooted at the
                                // matched uninstall folder.
                                String uninstaller = folders[i].getAbsolutePath() + File.separator + "uninstaller.app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator + "Uninstaller";
                                runReplaceLauncher(gsLogAll, uninstaller);
                                if (!language.equals("") && !country.equals("")) {
                                    if (gsLogAll != null) {
                                        gsLogAll.log(
                                            "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                            "/language=" + language + " " +
                                            "/country=" + country + " " +
                                            "-W" + " " + "play.auto=YES" + " " +
                                            "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                                    }
                                    p = Runtime.getRuntime().exec(new String[] {uninstaller, "/language=" + language, "/country=" + country, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                                } else if (!language.equals("") && country.equals("")) {
                                    if (gsLogAll != null) {
                                        gsLogAll.log(
                                            "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                            "/language=" + language + " " +
                                            "-W" + " " + "play.auto=YES" + " " +
                                            "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                                    }
                                    p = Runtime.getRuntime().exec(new String[] {uninstaller, "/language=" + language, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                                } else {
                                    if (gsLogAll != null) {
                                        gsLogAll.log(
                                            "UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running same product: parameters: " +
                                            "-W" + " " + "play.auto=YES" + " " +
                                            "-W" + " " + "rebootPanel.rebootSelected=False" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.check=\"\"" + " " +
                                            "-W" + " " + "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"");
                                    }
                                    p = Runtime.getRuntime().exec(new String[] {uninstaller, "-W", "play.auto=YES", "-W", "rebootPanel.rebootSelected=False", "-W", "wibuuninstallquestionuserinputpanel.check=\"\"", "-W", "wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\""});
                                }
                            }
                        } catch(IOException ioex) {
                        }
                        // Each matched folder is waited for and deleted before the next one
                        // starts. A failed exec leaves p null, and the folder is then left for the
                        // final cleanup.
                        if (p != null) {
                            try {
                                p.waitFor();
                                File uninstallFolder = new File(folders[i].getAbsolutePath());
                                if (gsLogAll != null) {
                                    gsLogAll.log("UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): deleting: " + uninstallFolder.getAbsolutePath());
                                }
                                // Succeeds only if the folder is already empty. Any remaining
                                // content is removed by the cleanup loop below.
                                uninstallFolder.delete();
                            } catch(InterruptedException iex) {
                            }
                        }
                    }
                }
            }

            // Once every uninstaller has run, what is left of the whole previous installation
            // directory is removed, with the same 7 × 500 ms limit.
            int counter = 0;
            while (new File(previousInstallationDirectory).exists()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                }
                deleteSubSubDir(previousInstallationDirectory);
                if (++counter > 6) {
                    break;
                }
            }
        }
    }

    /**
     * Finds the folder that holds this class's code source. Only when that folder ends in
     * /Contents/Resources/Java does it run bin/ReplaceLauncher, taken from the Resources folder,
     * with the launcher path as its single argument. The command is written to a temporary shell
     * script, made executable, run, waited for, and the script is then deleted. Every IOException
     * or interruption is dropped.
     */
    private void runReplaceLauncher(GSLogAll gsLogAll, String launcher) {
        String path = "";
        try {
            // URI.getPath decodes percent escapes, so a location with spaces comes back with real
            // spaces, for example "/Apps/My%20Setup.app" becomes "/Apps/My Setup.app".
            path = UninstallInstalledSameProductsWizardAction.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        } catch (URISyntaxException ex) {
            path = "";
        }
        if (path != null && path.length() > 0) {
            File temp = new File(path);
            temp = temp.getParentFile();
            // With the code source at /X/Setup.app/Contents/Resources/Java/setup.jar, temp is
            // /X/Setup.app/Contents/Resources/Java. Its parent gives
            // /X/Setup.app/Contents/Resources/bin/ReplaceLauncher.
            if (temp.getAbsolutePath().endsWith("/Contents/Resources/Java")) {
                String replaceLauncherPath = temp.getParentFile().getAbsolutePath() + "/bin/ReplaceLauncher";
                if (gsLogAll != null) {
                    gsLogAll.log("UninstallInstalledSameProductsWizardAction (" + getBeanId() + "): running: " + replaceLauncherPath + " with: " + launcher);
                }
                Process p = null;
                File f = null;
                int exitCode = -1;
                try {
                    // Both paths are wrapped in double quotes so that a path containing spaces is
                    // read as one word of the script line.
                    String command = "\"" + replaceLauncherPath + "\" \"" + launcher + "\"";

                    // The script file is created in the default temporary directory. Because f is
                    // assigned before anything else can fail, the delete at the end removes it
                    // even if a later step threw.
                    f = File.createTempFile("callreplacelauncher", ".sh");
                    FileOutputStream out = new FileOutputStream(f);
                    // The command is written as UTF-8 bytes. The finally block closes the writer
                    // and the stream even if the write throws.
                    OutputStreamWriter osw = new OutputStreamWriter(out, "UTF8");
                    try {
                        osw.write(command, 0, command.length());
                    } finally {
                        osw.close();
                        out.close();
                    }

                    // The chmod to 700 makes the script executable by its owner only. Waiting for
                    // chmod to finish makes sure the mode is set before the script is executed.
                    Process p2 = Runtime.getRuntime().exec(new String[] { "/bin/chmod","700", f.getAbsolutePath()});
                    if (p2 != null) {
                        try {
                            p2.waitFor();
                        } catch(InterruptedException ioExp) {
                        }
                    }

                    // A failure here leaves p null, so no wait happens and execution goes straight
                    // to deleting the script.
                    p = Runtime.getRuntime().exec(f.getAbsolutePath());
                }
                catch(IOException ioex) {
                }
                if (p != null) {
                    try {
                        p.waitFor();
                    } catch(InterruptedException iex) {
                    }
                }
                // Removes the temporary script once ReplaceLauncher has finished, or right away if
                // starting it failed.
                if (f != null) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Deletes everything under path depth-first, then path itself. Does nothing when path is not
     * an existing, listable directory, for example when it vanished meanwhile.
     */
    private void deleteSubSubDir(String path) {
        File folder = new File(path);
        File files[] = folder.listFiles();
        // A null result, for a missing, non-directory or unreadable path, ends the recursion at
        // this level.
        if (files == null) {
            return;
        }
        int length = files.length;
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                if (files[i].isDirectory()) {
                    // The child path is built with "/", which java.io.File also accepts on
                    // Windows. The child's contents are therefore emptied before the child itself
                    // is deleted on the next line.
                    deleteSubSubDir(path + "/" + files[i].getName());
                }
                // For a directory this deletes it after the recursive call has emptied it. For a
                // file it deletes it directly. A false result is ignored and left for the caller's
                // next retry.
                files[i].delete();
            }
        }
        // Deleted last, because File.delete fails on a directory that still has entries.
        folder.delete();
    }

    /**
     * Reads the "uninstallerArchive" property of "/product.xml" from the product service and
     * returns its install location. That location is the uninstall folder name that execute
     * appends to each installation directory.
     */
    private String getUninstallerFolderName() {
        try {
            ProductService service = (ProductService)getService("productService");
            UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");
            return ua.getInstallLocation();
        } catch (ServiceException e) {
            // Only a ServiceException is mapped to "". Any other failure of the lookup or the cast
            // is not caught here.
            return "";
        }
    }

    /**
     * Declares productService as required, so that getService("productService") in
     * getUninstallerFolderName can resolve it when execute runs.
     */
    @Override
	public void build(WizardBuilderSupport support) {
        support.putRequiredService("productService");
    }

    /**
     * Getter and setter pair for addLanguageParameter. The value is read once at the start of each
     * execute call.
     */
    public boolean getAddLanguageParameter() {
        return this.addLanguageParameter;
    }

    public void setAddLanguageParameter(boolean addLanguageParameter) {
        this.addLanguageParameter = addLanguageParameter;
    }
}
