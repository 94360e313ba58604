package com.installshield.product.service.registry;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductComponent;
import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.SoftwareVersion;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Stand-in implementation of the product registry: the records are kept in a text file, the vpd
 * file (setting wizard.vpd.file, default vpd.properties in the user's home folder). One line per
 * software object, fields separated by '|', in the layout the project's own readers of such files
 * expect:
 * 0 UID, 1 version major, 2 minor, 3 update (release number), 4 maintenance (release type),
 * 5 instance, 6 parent UID, 7 parent instance, 8 display name, 9 uninstaller, 10 and 11 unused,
 * 12 install location.
 */
public class RegistryServiceImpl implements RegistryService {

    private final Vector records = new Vector();

    public RegistryServiceImpl(WizardServices services) throws ServiceException {
        initializeRegistry();
    }

    public static File getFile() {
        return new File(System.getProperty("wizard.vpd.file", new File(System.getProperty("user.home"), "vpd.properties").getPath()));
    }

    public synchronized void initializeRegistry() throws ServiceException {
        records.clear();
        File file = getFile();
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String[] fields = line.split("\\|", -1);
                    if (fields.length > 12) {
                        records.addElement(new Record(fields));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ServiceException("cannot read " + file + ": " + e);
        }
    }

    public synchronized void finalizeRegistry() throws ServiceException {
        File file = getFile();
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                for (int i = 0; i < records.size(); i++) {
                    out.write(((Record) records.elementAt(i)).toLine() + System.getProperty("line.separator"));
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ServiceException("cannot write " + file + ": " + e);
        }
    }

    public synchronized String[] getAllSoftwareObjectUIDs() {
        Vector uids = new Vector();
        for (int i = 0; i < records.size(); i++) {
            String uid = ((Record) records.elementAt(i)).key.getUID();
            if (!uids.contains(uid)) {
                uids.addElement(uid);
            }
        }
        String[] result = new String[uids.size()];
        uids.copyInto(result);
        return result;
    }

    public synchronized SoftwareObject[] getSoftwareObjects(String uid) {
        Vector found = new Vector();
        for (int i = 0; i < records.size(); i++) {
            Record record = (Record) records.elementAt(i);
            if (record.key.getUID().equals(uid)) {
                found.addElement(record);
            }
        }
        SoftwareObject[] result = new SoftwareObject[found.size()];
        found.copyInto(result);
        return result;
    }

    public synchronized SoftwareObjectKey[] getSoftwareObjectKeysWithParent(SoftwareObjectKey parent) {
        Vector found = new Vector();
        for (int i = 0; i < records.size(); i++) {
            Record record = (Record) records.elementAt(i);
            if (parent.equals(record.parent)) {
                found.addElement(record.key);
            }
        }
        SoftwareObjectKey[] result = new SoftwareObjectKey[found.size()];
        found.copyInto(result);
        return result;
    }

    public synchronized SoftwareObjectKey registerSoftwareObject(SoftwareObject object, SoftwareObjectKey parent) {
        Record record = new Record(object, parent);
        int instance = 0;
        for (int i = 0; i < records.size(); i++) {
            Record old = (Record) records.elementAt(i);
            if (old.key.getUID().equals(record.key.getUID())) {
                if (old.installLocation.equals(record.installLocation)) {
                    record.key.setInstance(old.key.getInstance());
                    records.setElementAt(record, i);
                    return record.key;
                }
                instance = Math.max(instance, old.key.getInstance() + 1);
            }
        }
        record.key.setInstance(instance);
        records.addElement(record);
        return record.key;
    }

    public synchronized void removeSoftwareObject(SoftwareObjectKey key) throws ServiceException {
        for (int i = 0; i < records.size(); i++) {
            if (((Record) records.elementAt(i)).key.equals(key)) {
                records.removeElementAt(i);
                return;
            }
        }
        throw new ServiceException("no software object " + key + " in the registry");
    }

    /**
     * One line of the vpd file.
     */
    private static class Record implements SoftwareObject {

        final SoftwareObjectKey key = new SoftwareObjectKey();
        SoftwareObjectKey parent;
        String displayName;
        String uninstaller;
        String installLocation;

        Record(String[] f) {
            key.setUID(f[0]);
            key.getVersion().setMajor(f[1]);
            key.getVersion().setMinor(f[2]);
            key.getVersion().setUpdate(f[3]);
            key.getVersion().setMaintenance(f[4]);
            key.setInstance(number(f[5]));
            if (f[6].length() > 0) {
                parent = new SoftwareObjectKey();
                parent.setUID(f[6]);
                parent.setInstance(number(f[7]));
            }
            displayName = f[8];
            uninstaller = f[9];
            installLocation = f[12];
        }

        Record(SoftwareObject object, SoftwareObjectKey parent) {
            SoftwareVersion version = object.getKey().getVersion();
            key.setUID(object.getKey().getUID());
            key.getVersion().setMajor(version.getMajor());
            key.getVersion().setMinor(version.getMinor());
            key.getVersion().setUpdate(version.getUpdate());
            key.getVersion().setMaintenance(version.getMaintenance());
            this.parent = parent;
            displayName = object instanceof ProductBean ? ((ProductBean) object).getLocalizedDisplayName() : "";
            uninstaller = object.getUninstaller();
            installLocation = object instanceof ProductComponent ? ((ProductComponent) object).getAbsoluteInstallLocation() : object.getInstallLocation();
        }

        private static int number(String text) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        String toLine() {
            SoftwareVersion v = key.getVersion();
            String[] f = { key.getUID(), v.getMajor(), v.getMinor(), v.getUpdate(), v.getMaintenance(),
                String.valueOf(key.getInstance()), parent == null ? "" : parent.getUID(),
                parent == null ? "" : String.valueOf(parent.getInstance()), displayName, uninstaller, "", "", installLocation };
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < f.length; i++) {
                line.append(i == 0 ? "" : "|").append(f[i] == null ? "" : f[i].replace('|', '/'));
            }
            return line.toString();
        }

        public SoftwareObjectKey getKey() {
            return key;
        }

        public String getInstallLocation() {
            return installLocation;
        }

        public String getUninstaller() {
            return uninstaller;
        }
    }
}
