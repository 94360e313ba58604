/*
 * Reads a text file named Option.dat from the uninstaller folder under the install location and
 * keeps its whole content as the selected option, available through getSelectedOption. execute
 * performs the read and substitutes "No Selection" when nothing was read.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class OptionDatWizardAction extends WizardAction {
    /**
     * Holds "No Selection" until execute runs, and again whenever the file is missing, unreadable
     * or empty.
     */
    private String selectedOption = "No Selection";

    public void execute(WizardBeanEvent event) {
        selectedOption = GetSelectedOption();
        if (selectedOption.length()==0)
            selectedOption = "No Selection";
    }

    public void build(WizardBuilderSupport support) {
        support.putRequiredService("productService");
    }

////////////////////////////////////////////////////////
    private String getUninstallerFolderName() {
        try
        {
            ProductService service = (ProductService)getService( "productService" );
            // The uninstallerArchive product-tree property is cast to UninstallerArchive; a
            // service failure gives an empty folder name.
            UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");
            return ua.getInstallLocation();
        }
        catch(ServiceException e)
        {
            return "";
        }
    }
////////////////////////////////////////////////////////
    private String GetSelectedOption()
    {
        try
        {
            StringBuffer buffer = new StringBuffer();
            String Path = resolveString("$P(absoluteInstallLocation)");
            // Example: install location /opt/app and folder _uninst give
            // /opt/app/_uninst/Option.dat.
            Path+=resolveString("/" + getUninstallerFolderName() +"/Option.dat");
            FileInputStream fis = new FileInputStream(Path);
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);
            int ch;
            // Every character is kept, including any trailing line break, and bytes are decoded
            // with the platform default charset.
            while ((ch = in.read()) > -1)
            {
                buffer.append((char)ch);
            }
            in.close();
            return buffer.toString();
        }
        catch(IOException ex)
        {
            // Any IOException, including a missing file, yields an empty string, which execute
            // turns into "No Selection".
            return "";
        }
    }
    /////////////////
    public void setSelectedOption(String selectedOption)
    {
        this.selectedOption = selectedOption;
    }
    public String getSelectedOption() 
    {
        return selectedOption;
    }

}
