package com.installshield.wizard.service.file;

import com.installshield.util.FileAttributes;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the installer framework's file service: file operations on this machine's disk.
 * Failures are ServiceExceptions (code 305 when the file system does not support the
 * operation). Directory list modes: 0 files, 1 folders, 2 both. Partitions are the mount points
 * (/proc/mounts) or the file system roots.
 */
public class FileService {

    public static final String NAME = "fileService";

    private static final PosixFilePermission[] PERMISSIONS = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };

    private static ServiceException failure(String what, Exception e) {
        return new ServiceException(e instanceof UnsupportedOperationException ? 305 : 302, what + ": " + e);
    }

    public String createFileName(String dir, String name) throws ServiceException {
        return new File(dir, name).getPath();
    }

    public String getParent(String path) throws ServiceException {
        return new File(path).getParent();
    }

    public boolean fileExists(String path) throws ServiceException {
        return new File(path).exists();
    }

    public boolean isFile(String path) throws ServiceException {
        return new File(path).isFile();
    }

    public boolean isDirectory(String path) throws ServiceException {
        return new File(path).isDirectory();
    }

    /**
     * True when a file can be created in the folder (or in its nearest existing parent).
     */
    public boolean isDirectoryWritable(String path) throws ServiceException {
        File dir = new File(path).getAbsoluteFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null && dir.isDirectory() && Files.isWritable(dir.toPath());
    }

    /**
     * Refuses a name this file system cannot hold.
     */
    public void validateFileName(String path) throws ServiceException {
        if (path == null || path.trim().length() == 0 || path.indexOf('\0') >= 0) {
            throw new ServiceException(303, "invalid file name: " + path);
        }
        try {
            new File(path).toPath();
        } catch (RuntimeException e) {
            throw new ServiceException(303, "invalid file name: " + path);
        }
    }

    public long getFileSize(String path) throws ServiceException {
        return new File(path).length();
    }

    /**
     * The names in folder dir (mode 0 files, 1 folders, 2 both); null when dir does not exist.
     */
    public String[] getDirectoryList(String dir, int mode) throws ServiceException {
        File[] children = new File(dir).listFiles();
        if (children == null && !new File(dir).exists()) {
            return null;
        }
        if (children == null) {
            throw new ServiceException(302, "not a folder: " + dir);
        }
        List<String> names = new ArrayList<String>();
        for (File child : children) {
            if (mode == 2 || (mode == 1) == child.isDirectory()) {
                names.add(child.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public void createDirectory(String dir) throws ServiceException {
        File f = new File(dir);
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new ServiceException(302, "cannot create folder " + dir);
        }
    }

    public void copyFile(String source, String target, boolean overwrite) throws ServiceException {
        try {
            File t = new File(target);
            if (t.exists() && !overwrite) {
                return;
            }
            if (t.getParentFile() != null) {
                createDirectory(t.getParent());
            }
            Files.copy(new File(source).toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException e) {
            throw failure("cannot copy " + source + " to " + target, e);
        }
    }

    public void moveFile(String source, String target, boolean overwrite) throws ServiceException {
        try {
            if (overwrite) {
                Files.move(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(new File(source).toPath(), new File(target).toPath());
            }
        } catch (IOException e) {
            throw failure("cannot move " + source + " to " + target, e);
        }
    }

    public void deleteFile(String path) throws ServiceException {
        File f = new File(path);
        if (f.exists() && !f.delete()) {
            throw new ServiceException(302, "cannot delete " + path);
        }
    }

    /**
     * Deletes an empty folder.
     */
    public void deleteDirectory(String dir) throws ServiceException {
        deleteDirectory(dir, false, false);
    }

    /**
     * Deletes a folder; with either flag set, with all it holds, else only when empty.
     */
    public void deleteDirectory(String dir, boolean removeContents, boolean recursive) throws ServiceException {
        File f = new File(dir);
        if (!f.exists()) {
            return;
        }
        if (removeContents || recursive) {
            File[] children = f.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                if (children[i].isDirectory() && !Files.isSymbolicLink(children[i].toPath())) {
                    deleteDirectory(children[i].getPath(), true, true);
                } else {
                    deleteFile(children[i].getPath());
                }
            }
        }
        if (!f.delete()) {
            throw new ServiceException(302, "cannot delete folder " + dir);
        }
    }

    public FileAttributes getFileAttributes(String path) throws ServiceException {
        Path p = new File(path).toPath();
        FileAttributes attributes = new FileAttributes();
        int bits = Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) ? 4096 : 0;
        if (Files.isSymbolicLink(p)) {
            bits |= Integer.MIN_VALUE;
        }
        try {
            Set<PosixFilePermission> set = Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS);
            for (int i = 0; i < PERMISSIONS.length; i++) {
                if (set.contains(PERMISSIONS[i])) {
                    bits |= 1 << i;
                }
            }
        } catch (UnsupportedOperationException e) {
            bits |= (Files.isReadable(p) ? 0444 : 0) | (Files.isWritable(p) ? 0222 : 0) | (Files.isExecutable(p) ? 0111 : 0);
        } catch (IOException e) {
            throw failure("cannot read the attributes of " + path, e);
        }
        attributes.setAttributes(bits);
        return attributes;
    }

    /**
     * Gives the file the permission bits of attributes.
     */
    public void setFileAttributes(String path, FileAttributes attributes) throws ServiceException {
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (attributes.getAttributeState(1 << i)) {
                set.add(PERMISSIONS[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(new File(path).toPath(), set);
        } catch (Exception e) {
            throw failure("cannot set the attributes of " + path, e);
        }
    }

    public void setFileExecutable(String path) throws ServiceException {
        File f = new File(path);
        if (!f.exists() || !f.setExecutable(true, false)) {
            throw new ServiceException(302, "cannot make " + path + " executable");
        }
    }

    public void setFileModified(String path, long time) throws ServiceException {
        try {
            Files.setLastModifiedTime(new File(path).toPath(), FileTime.fromMillis(time));
        } catch (IOException e) {
            throw failure("cannot set the time of " + path, e);
        }
    }

    public String getFileOwner(String path) throws ServiceException {
        try {
            return Files.getOwner(new File(path).toPath(), LinkOption.NOFOLLOW_LINKS).getName();
        } catch (Exception e) {
            throw failure("cannot read the owner of " + path, e);
        }
    }

    public void setFileOwner(String path, String owner) throws ServiceException {
        try {
            Path p = new File(path).toPath();
            UserPrincipal user = p.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(owner);
            Files.setOwner(p, user);
        } catch (Exception e) {
            throw failure("cannot set the owner of " + path, e);
        }
    }

    public String getFileOwnerGroup(String path) throws ServiceException {
        try {
            return Files.readAttributes(new File(path).toPath(), java.nio.file.attribute.PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).group().getName();
        } catch (Exception e) {
            throw failure("cannot read the group of " + path, e);
        }
    }

    public void setFileOwnerGroup(String path, String group) throws ServiceException {
        try {
            Path p = new File(path).toPath();
            UserPrincipalLookupService lookup = p.getFileSystem().getUserPrincipalLookupService();
            GroupPrincipal g = lookup.lookupPrincipalByGroupName(group);
            Files.getFileAttributeView(p, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(g);
        } catch (Exception e) {
            throw failure("cannot set the group of " + path, e);
        }
    }

    /**
     * A folder the wizard names ($D(name)).
     */
    public String getNamedDirectory(String name) throws ServiceException {
        return WizardServices.getDirectory(name);
    }

    public String[] getPartitionNames() throws ServiceException {
        List<String> names = new ArrayList<String>();
        File mounts = new File("/proc/mounts");
        if (mounts.isFile()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(mounts));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        String[] fields = line.split(" ");
                        if (fields.length > 1 && !names.contains(fields[1])) {
                            names.add(fields[1].replace("\\040", " "));
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                throw failure("cannot read the partitions", e);
            }
        } else {
            for (File root : File.listRoots()) {
                names.add(root.getPath());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * The partition of partitionNames that holds path (the longest that contains it), or "".
     */
    public String getPartitionName(String path, String[] partitionNames) throws ServiceException {
        String abs = new File(path).getAbsolutePath();
        String best = "";
        for (String name : partitionNames) {
            String prefix = name.endsWith(File.separator) ? name : name + File.separator;
            if ((abs.equals(name) || abs.startsWith(prefix)) && name.length() > best.length()) {
                best = name;
            }
        }
        return best;
    }

    public long getPartitionFreeSpace(String partitionName) throws ServiceException {
        return new File(partitionName).getUsableSpace();
    }
}
