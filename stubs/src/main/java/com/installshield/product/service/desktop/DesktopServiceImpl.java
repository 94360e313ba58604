package com.installshield.product.service.desktop;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Stand-in implementation of the desktop service: there is no Windows shell here, so a shortcut
 * is a UTF-8 text file "name.lnk" holding its target (the command), arguments, working folder and
 * icon, one "key=value" a line (the form the project's shell link stand-in reads). The desktop folders "$Name$" are the folders Name under the folder of the
 * setting wizard.desktop.dir (default wizard-desktop in the temporary folder); any other folder
 * is taken as a path.
 */
public class DesktopServiceImpl implements DesktopService {

    public DesktopServiceImpl(WizardServices services) {
    }

    private static File itemFile(String folder, String subfolder, String name) {
        File dir;
        if (folder.length() > 2 && folder.startsWith("$") && folder.endsWith("$")) {
            String root = System.getProperty("wizard.desktop.dir", new File(System.getProperty("java.io.tmpdir"), "wizard-desktop").getPath());
            dir = new File(root, folder.substring(1, folder.length() - 1));
        } else {
            dir = new File(folder);
        }
        if (subfolder != null && subfolder.length() > 0) {
            dir = new File(dir, subfolder);
        }
        return new File(dir, name + ".lnk");
    }

    public void createDesktopItem(String folder, String subfolder, String name, String command, String arguments,
        String icon, String workingDirectory, String hotKey) throws ServiceException {
        File file = itemFile(folder, subfolder, name);
        file.getParentFile().mkdirs();
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                out.write("target=" + command + "\n");
                out.write("arguments=" + (arguments == null ? "" : arguments) + "\n");
                out.write("workingDirectory=" + (workingDirectory == null ? "" : workingDirectory) + "\n");
                out.write("icon=" + (icon == null ? "" : icon) + "\n");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ServiceException("cannot create the shortcut " + file + ": " + e);
        }
    }

    public void removeDesktopItem(String folder, String subfolder, String name) throws ServiceException {
        File file = itemFile(folder, subfolder, name);
        if (!file.delete()) {
            throw new ServiceException("cannot remove the shortcut " + file);
        }
    }
}
