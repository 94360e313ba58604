package com.installshield.wizard.platform.win32;

import com.installshield.archive.index.ArchiveIndexAccessor;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.util.FileAttributes;
import com.installshield.util.FileUtils;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the installer framework's product action that installs shared files (DLLs) into
 * its component's install location. Its files (property files, under IS_HOME when relative) are
 * put into the wizard at build time. At install each one is extracted to a temporary file, whose
 * path moveFileWithFileService gets as the entry path, and moved to its destination; a
 * destination newer than the entry stays when the wizard value replaceNewerResponse is "noToAll".
 */
public class WindowsSharedFiles extends ProductAction {

    private String[] files = new String[0];

    public String[] getFiles() {
        return files;
    }

    public void setFiles(String[] files) {
        this.files = files == null ? new String[0] : files;
    }

    private String resourceName(int index) {
        return getBeanId() + "/" + FileUtils.getName(files[index]);
    }

    public void build(ProductBuilderSupport support) {
        for (int i = 0; i < files.length; i++) {
            try {
                support.putResource(resolveString(files[i]), resourceName(i));
            } catch (IOException e) {
                support.logEvent(this, "err", files[i] + ": " + e);
            }
        }
    }

    public void install(ProductActionSupport support) throws ProductException {
        String location = getProductTree().getInstallLocation(this);
        int mode = getProductTree().getReplaceOption(this);
        ArchiveIndexAccessor index = new ArchiveIndexAccessor() {
            public String getFileName(int i) {
                return FileUtils.getName(files[i]);
            }

            public FileAttributes getAttributes(int i) {
                return new FileAttributes();
            }

            public long getLastModified(int i) {
                return WizardBuilderSupport.isHomeFile(resolveString(files[i])).lastModified();
            }

            public long getSize(int i) {
                return WizardBuilderSupport.isHomeFile(resolveString(files[i])).length();
            }
        };
        try {
            FileService fileService = (FileService) getService("fileService");
            for (int i = 0; i < files.length && !support.getOperationState().isCanceled(); i++) {
                File entry = File.createTempFile("shared", null);
                InputStream in = getResource(resourceName(i)).openStream();
                OutputStream out = new FileOutputStream(entry);
                try {
                    FileUtils.copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
                entry.setLastModified(index.getLastModified(i));
                moveFileWithFileService(entry.getPath(), new File(location, index.getFileName(i)), support.getOperationState(),
                    fileService, index, mode, support);
                entry.delete();
            }
        } catch (IOException e) {
            throw new ProductException(e);
        } catch (ServiceException e) {
            throw new ProductException(e);
        }
    }

    /**
     * Moves the extracted entry to its destination.
     */
    protected void moveFileWithFileService(String entryPath, File destination, MutableOperationState state,
        FileService fileService, ArchiveIndexAccessor indexAccessor, int mode, ProductActionSupport support)
        throws IOException, ServiceException {
        if (destination.lastModified() > new File(entryPath).lastModified()
            && "noToAll".equals(getServices().getValue("replaceNewerResponse"))) {
            support.logEvent(this, "msg1", "kept the newer " + destination);
            return;
        }
        destination.getParentFile().mkdirs();
        fileService.moveFile(entryPath, destination.getPath(), true);
    }
}
