/*
 * Decides whether a repair warning panel is shown and fills in its message. For each configured
 * component that is active and installed, execute checks whether its cache folder under the home
 * directory exists, and if one does it adds the cache deletion text. It then reads Updater.dat in
 * the uninstaller folder beneath the install location. When that file names an updater, execute
 * adds the update text and activates the bean "deleteupdaterdatfilewizardaction". The panel
 * "repairwarninguserinputpanel" is activated only when some text was produced. build registers
 * productService for the product tree lookups.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetRepairWarningUserInputPanelWizardAction extends WizardAction
{
    private String[]                componentIdFolderPaths = new String[0];

    public void execute( WizardBeanEvent event )
    {
        boolean                         preferencesCachesFound = false;
        String                          text = "";

        WizardBean                      mywizard = getWizardTree().findWizardBean("repairwarninguserinputpanel");
        UserInputPanelBellano        userInputPanelBellano = (UserInputPanelBellano) mywizard;

        int componentIdFolderPathsNum = componentIdFolderPaths.length;
        for (int i = 0; i < componentIdFolderPathsNum; i++)
        {
            int pos = componentIdFolderPaths[i].indexOf(';');

            String componentId = componentIdFolderPaths[i].substring(0, pos);
            String folderPath = componentIdFolderPaths[i].substring(pos + 1);

            // Components that are not both active and installed are ignored. The loop stops at the
            // first existing folder, since one is enough to show the cache text.
            if (isComponentInstalled(componentId))
            {
                pos = folderPath.indexOf("/*/");
                if (pos == -1)
                {
                    folderPath = resolveString("$D(home)/" + folderPath);
                    File folder = new File(folderPath);
                    if (folder.exists())
                    {
                        preferencesCachesFound = true;
                        break;
                    }
                }
                else
                {
                    String bellanoFolderPath = resolveString("$D(home)/" + folderPath.substring(0, pos));
                    String  versionFolderName = folderPath.substring(pos + 3);
                    String  localizedCacheFolderName = getLocalizedCacheFolderName(bellanoFolderPath, versionFolderName);

                    // An empty name means no subfolder holds versionFolderName, so this entry
                    // contributes nothing.
                    if (localizedCacheFolderName.length() > 0)
                    {
                        File folder = new File (bellanoFolderPath + "/" + localizedCacheFolderName + "/" + versionFolderName);
                        if (folder.exists())
                        {
                            preferencesCachesFound = true;
                            break;
                        }
                    }
                }
            }
        }

        if (preferencesCachesFound)
        {
            text += resolveString("$L(GR_Strings, RepairWarningUserInputPanel.description)");
            text += "\n\n";
            text += resolveString("$L(GR_Strings, RepairWarningUserInputPanel.delete.text)");
        }

        String  installLocation = resolveString("$P(absoluteInstallLocation)");
        // The uninstaller folder name comes from the product tree. If that lookup fails it is
        // empty and the path becomes <install>//Updater.dat.
        String  updaterDatFilePath = installLocation + resolveString("/" + getUninstallerFolderName() + "/Updater.dat");
        File  updaterDatFile= new File(updaterDatFilePath);
        if (updaterDatFile.exists())
        {
            String  lastUpdaterName = getLastUpdaterName(updaterDatFilePath);
            if (lastUpdaterName.length() > 0)
            {
                // The description heads the message only once: it is added here just when the
                // cache text above did not already add it.
                if (text.length() == 0)
                {
                    text += resolveString("$L(GR_Strings, RepairWarningUserInputPanel.description)");
                }

                text += "\n\n";
                // The updater name fills both placeholders of the localized update text.
                text += resolveString("$L(GR_Strings, RepairWarningUserInputPanel.update.text, " + lastUpdaterName + ", " + lastUpdaterName + ")");

                mywizard = getWizardTree().findWizardBean("deleteupdaterdatfilewizardaction");
                DeleteFileWizardAction deleteFileWizardAction = (DeleteFileWizardAction) mywizard;
                // Reached only when an updater name was read, so the delete action is activated
                // just in that case.
                deleteFileWizardAction.setActive(true);
            }
        }

        // With no text the panel is left as it was, so this action does not activate it.
        if (text.length() > 0)
        {
            userInputPanelBellano.setActive(true);
            int fieldNum = userInputPanelBellano.getFields().length;
            UserInputField  userInputField[] = new UserInputField[fieldNum];
            userInputField = userInputPanelBellano.getFields();
            // The whole message goes into the first field, so the panel must have at least one
            // field.
            userInputField[0].setValue(text);
        }
    }

    /**
     * Returns true only when both the active and installed properties of the component bean in
     * /product.xml are true. A ServiceException counts as not installed.
     */
    private boolean isComponentInstalled(String componentId)
    {
        try
        {
            ProductService ps = (ProductService)getService("productService" );

            Boolean active = (Boolean)ps.getProductBeanProperty("/product.xml", componentId, "active" );
            if(!active.booleanValue())
                return false;

            Boolean installed = (Boolean)ps.getProductBeanProperty("/product.xml", componentId, "installed" );
            if(!installed.booleanValue())
                return false;
        }
        catch (ServiceException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the name of the first subfolder of bellanoFolderPath that contains a folder named
     * versionFolderName, ignoring case. Returns "" if there is none or the folder is missing.
     */
    private String getLocalizedCacheFolderName(String  bellanoFolderPath,
          String  versionFolderName)
    {
        File folder = new File (bellanoFolderPath);
        File[] files = folder.listFiles();
        // a mappa hianyozhat, ekkor listFiles() null
        int filesNum = files == null ? 0 : files.length;
        if (filesNum > 0)
        {
            // Only directory names two levels down are compared. The first parent in listFiles
            // order wins, and java.io.File does not fix that order.
            for (int i = 0; i < filesNum; i++)
            {
                if(files[i].isDirectory())
                {
                    File subFolder = new File (bellanoFolderPath + "/" + files[i].getName());
                    File[] subFiles = subFolder.listFiles();
                    int subFilesNum = subFiles == null ? 0 : subFiles.length;
                    if (subFilesNum > 0)
                    {
                        for (int j = 0; j < subFilesNum; j++)
                        {
                            if(subFiles[j].isDirectory())
                            {
                                if (subFiles[j].getName().compareToIgnoreCase(versionFolderName) == 0 )
                                    return files[i].getName();
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Reads the install location of the uninstaller archive from the product tree, giving "" when
     * the service call fails.
     */
    private String getUninstallerFolderName()
    {
        try
        {
            ProductService service = (ProductService)getService( "productService" );
            UninstallerArchive ua = (UninstallerArchive) service.getProductTreeProperty( "/product.xml", "uninstallerArchive" );
            return ua.getInstallLocation();
        }
        catch ( ServiceException e )
        {
            return "";
        }
    }

    private String getLastUpdaterName(String updaterDatFilePath)
    {
        String lastUpdaterName = "";
        Reader in = null;
        try
        {
            StringBuffer    buffer = new StringBuffer();
            // Decodes with the platform default charset, reading the whole file into the buffer
            // one character at a time.
            FileInputStream fis = new FileInputStream(updaterDatFilePath);
            InputStreamReader isr = new InputStreamReader(fis);
            in = new BufferedReader(isr);
            int ch;
            while ((ch = in.read()) > -1)
            {
                buffer.append((char)ch);
            }
            in.close();
            lastUpdaterName = buffer.toString();
        }
        catch (IOException ex)
        {
            // A missing or unreadable file yields "", which makes execute skip the update text.
            return "";
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        if (lastUpdaterName.length() > 0)
        {
            // Keeps only the last bracketed entry: for "<Upd1><Upd2>" the substring from the last
            // '<' is "<Upd2>", and stripping the brackets gives "Upd2".
            int index = lastUpdaterName.lastIndexOf('<');
            lastUpdaterName = lastUpdaterName.substring(index);
            if (lastUpdaterName.startsWith("<"))
                lastUpdaterName = lastUpdaterName.substring(1);
            if (lastUpdaterName.endsWith(">"))
                lastUpdaterName = lastUpdaterName.substring(0, lastUpdaterName.length() - 1);

            return lastUpdaterName;
        }
        return "";
    }


    // build
    public void build( WizardBuilderSupport support )
    {
        // a szervizeket kersuen itt kell gyartani
        support.putRequiredService( "productService" );
    }

    public String[] getComponentIdFolderPaths()
    {
        return componentIdFolderPaths;
    }
    public void setComponentIdFolderPaths(String[] componentIdFolderPaths)
    {
        this.componentIdFolderPaths = componentIdFolderPaths;
    }
}
