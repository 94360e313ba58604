package com.installshield.util.jvm;

import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the installer framework's JVM search file: a file (its name may hold macros, and
 * a relative name is under IS_HOME) that a build puts into the wizard.
 */
public class JVMFile {

    private final String fileName;
    private WizardServices services;

    public JVMFile(String fileName) {
        this.fileName = fileName;
    }

    public void setWizardServices(WizardServices services) {
        this.services = services;
    }

    public String getName() {
        return fileName;
    }

    public InputStream getInputStream() throws IOException {
        String name = services == null ? fileName : services.resolveString(fileName);
        return new FileInputStream(WizardBuilderSupport.isHomeFile(name));
    }
}
