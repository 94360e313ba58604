package com.installshield.wizard.platform.win32;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.StringTokenizer;

/**
 * Stand-in implementation of the Windows registry service: the registry is absent here, so it is
 * kept in a plain file store shared with the project's native registry stand-in. A key is the
 * folder &lt;wizard.registry.dir&gt;/&lt;HIVE&gt;/&lt;segment&gt;/... (setting wizard.registry.dir,
 * default wizard-registry in the temporary folder; a segment matches an existing folder ignoring
 * case); a value is the file &lt;name&gt;.val in it ("(default).val" for the default value), its
 * content the value as UTF-8 text.
 */
public class Win32RegistryServiceImpl implements Win32RegistryService {

    private static final String[] HIVES = { null, "HKEY_CLASSES_ROOT", "HKEY_CURRENT_CONFIG", "HKEY_CURRENT_USER",
        "HKEY_LOCAL_MACHINE", "HKEY_USERS" };

    public Win32RegistryServiceImpl(WizardServices services) {
    }

    /**
     * The folder of a key, found or named as given where it does not exist.
     */
    private static File keyDir(int root, String key) throws ServiceException {
        if (root < 1 || root >= HIVES.length) {
            throw new ServiceException("unknown registry root " + root);
        }
        File dir = new File(System.getProperty("wizard.registry.dir", new File(System.getProperty("java.io.tmpdir"), "wizard-registry").getPath()), HIVES[root]);
        for (StringTokenizer t = new StringTokenizer(key, "\\"); t.hasMoreTokens();) {
            dir = segment(dir, t.nextToken());
        }
        return dir;
    }

    private static File segment(File dir, String name) {
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name) && new File(dir, names[i]).isDirectory()) {
                return new File(dir, names[i]);
            }
        }
        return new File(dir, name);
    }

    /**
     * Value names ignore case, as key names do: an existing file whose name matches is used.
     */
    private static File valueFile(int root, String key, String name) throws ServiceException {
        File dir = keyDir(root, key);
        String file = (name == null || name.length() == 0 ? "(default)" : name) + ".val";
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equalsIgnoreCase(file)) {
                return new File(dir, names[i]);
            }
        }
        return new File(dir, file);
    }

    public boolean keyExists(int root, String key) throws ServiceException {
        return keyDir(root, key).isDirectory();
    }

    /**
     * Creates the key and any missing keys above it, as the Windows registry does.
     */
    public void createKey(int root, String parentKey, String newKey) throws ServiceException {
        File key = keyDir(root, parentKey + "\\" + newKey);
        if (!key.isDirectory() && !key.mkdirs()) {
            throw new ServiceException("cannot create registry key " + parentKey + "\\" + newKey);
        }
    }

    public String getStringValue(int root, String key, String name, boolean expand) throws ServiceException {
        File file = valueFile(root, key, name);
        if (!file.isFile()) {
            throw new ServiceException("no registry value " + key + "\\" + name);
        }
        try {
            String value = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            return expand ? expand(value) : value;
        } catch (IOException e) {
            throw new ServiceException("cannot read registry value " + key + "\\" + name + ": " + e);
        }
    }

    public void setStringValue(int root, String key, String name, boolean expand, String value) throws ServiceException {
        File file = valueFile(root, key, name);
        if (!file.getParentFile().isDirectory()) {
            throw new ServiceException("registry key " + key + " does not exist");
        }
        try {
            Files.write(file.toPath(), value.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new ServiceException("cannot write registry value " + key + "\\" + name + ": " + e);
        }
    }

    /**
     * %NAME% becomes the environment variable NAME; unknown names stay.
     */
    private static String expand(String value) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        for (int start = value.indexOf('%'); start >= 0; start = value.indexOf('%', i)) {
            int end = value.indexOf('%', start + 1);
            if (end < 0) {
                break;
            }
            String variable = System.getenv(value.substring(start + 1, end));
            out.append(value, i, start).append(variable != null ? variable : value.substring(start, end + 1));
            i = end + 1;
        }
        return out.append(value.substring(i)).toString();
    }
}
