/*
 * Prepares a warning panel from the contents of an Updater.dat file. execute looks for that file
 * in the uninstaller folder below the install location and takes the last updater name from it. If
 * a name is found, it builds a localized text, switches on the beans
 * deleteupdaterdatfilewizardaction and addwarninguserinputpanel, and puts the text into the
 * panel's first field. Both beans must exist in the wizard tree with the expected types, because
 * they are cast without checks.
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

public class SetAddWarningUserInputPanelWizardAction
    extends WizardAction
{

	// --------------------------------------------------------------------------------------------
	// execute()
	
	public void execute( WizardBeanEvent event )
	{
        // saving custom progress log to local log file ...
        GSLogAll gsLogAll = null;
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null)
            gsLogAll = (GSLogAll) wizardBean;

        if (gsLogAll != null)
            gsLogAll.log("SetAddWarningUserInputPanelWizardAction");

        String text = "";
        WizardBean mywizard = getWizardTree().findWizardBean("addwarninguserinputpanel");
		UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano) mywizard;

        String installLocation = "";
        installLocation = resolveString("$P(absoluteInstallLocation)");

        String updaterDatFilePath = "";

        // For example, install location /opt/P with uninstaller folder _uninst gives
        // /opt/P/_uninst/Updater.dat.
        updaterDatFilePath = installLocation + resolveString("/" + getUninstallerFolderName() + "/Updater.dat");

        File updaterDatFile = new File(updaterDatFilePath);

        if (updaterDatFile.exists())
        {
            String lastUpdaterName = "";
            lastUpdaterName = getLastUpdaterName(updaterDatFilePath);

            if (lastUpdaterName.length() > 0)
            {
                // text is still empty at this point, so the localized description always heads the
                // warning, followed by a blank line and the update text.
                if (text.length() == 0)        
                   text = resolveString("$L(GR_Strings, RepairWarningUserInputPanel.description)"); 

                text += "\n\n";
                String temp = "";

                temp = resolveString("$L(GR_Strings, AddWarningUserInputPanel.update.text)");

                // Both placeholders receive the same name; replace works on literal text, so no
                // other formatting is applied.
                temp = temp.replace("{0}", lastUpdaterName);
                temp = temp.replace("{1}", lastUpdaterName);

                text += temp;

                // delete Updater.dat file if LastUpdaterName exists
                mywizard = getWizardTree().findWizardBean("deleteupdaterdatfilewizardaction");
		        DeleteFileWizardAction deleteFileWizardAction = (DeleteFileWizardAction) mywizard;
                // This is activated only when a name was found, so an empty or unreadable
                // Updater.dat is kept.
                deleteFileWizardAction.setActive(true);
            }
        }

        if (text.length() > 0)
        {
            userInputPanelBellano.setActive(true);
            
            int fieldNum = userInputPanelBellano.getFields().length;
            UserInputField []userInputField = new UserInputField[fieldNum];

            userInputField = userInputPanelBellano.getFields();
            // The panel must have at least one field, and its first field receives the whole text.
            userInputField[0].setValue(text);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    private String getUninstallerFolderName()
    {
        try
        {
            // Reads the uninstallerArchive object of the product tree and returns its install
            // location, or an empty string when the product service fails.
            ProductService service = (ProductService)getService("productService");
            UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml","uninstallerArchive");
            return ua.getInstallLocation();
        }
        catch( ServiceException e )
        {
        }
    
        return "";
    }
    
    //------------------------------------------------------------------------------------------------------------------------
    private String getLastUpdaterName(String updaterDatFilePath)
    {
        // Reads the whole file with the default charset and keeps the text after the last '<',
        // without the angle brackets. For example, <Upd 1><Upd 2> gives Upd 2. A read error or an
        // empty file yields an empty string.
        String lastUpdaterName = "";

        try{
             StringBuffer buffer = new StringBuffer();
             FileInputStream fis = new FileInputStream(updaterDatFilePath);
             InputStreamReader isr = new InputStreamReader(fis);

             Reader in = new BufferedReader(isr);
             int ch;
             while ((ch = in.read()) > -1)
             {
                buffer.append((char)ch);
             }
             in.close();

             lastUpdaterName = buffer.toString();
        }
        catch (java.io.IOException ex)
        {
            return "";
        }

       if (lastUpdaterName.length() > 0)
       {
           int index = lastUpdaterName.lastIndexOf('<');
           if (index != -1)
               lastUpdaterName = lastUpdaterName.substring(index);

           if (lastUpdaterName.startsWith("<"))
               lastUpdaterName = lastUpdaterName.substring(1);

           if (lastUpdaterName.endsWith(">"))
               lastUpdaterName = lastUpdaterName.substring(0, lastUpdaterName.length() - 1);

           return lastUpdaterName;
       }
       else
           return "";
    }

	// --------------------------------------------------------------------------------------------
	// build()
    public void build(WizardBuilderSupport support)
    {
        // Declares productService, which getUninstallerFolderName looks up at run time.
        support.putRequiredService("productService");
     }
}
