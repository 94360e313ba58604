package com.installshield.archive;

import com.installshield.wizard.Wizard;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the installer framework's archive builder: what a build puts into the archive.
 */
public interface ArchiveBuilderSupport {

    Wizard getWizard();

    void putClass(String className) throws IOException;

    void putResource(InputStream in, String name) throws IOException;

    void putResource(String fileName, String name) throws IOException;
}
