/*
 * Holds a file path as a wizard bean property; execute does nothing, so the bean only carries that
 * value for other beans.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

public class SearchFileWizardAction
    extends WizardAction
{
    private String file = "";

    public void execute(WizardBeanEvent event)
    {
    }

    public void setFile(String file)
    {
        this.file = file;
    }

    public String getFile()
    {
        return file;
    }
}
