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
import java.io.IOException;

/**
 * Stand-in for the installer framework's product action that installs shared files (DLLs) into
 * its component's install location. Its files (property files, under IS_HOME when relative) are
 * put into the wizard at build time. At install a destination newer than its archive entry stays
 * when the wizard value replaceNewerResponse is "noToAll"; any other is handed to
 * moveFileWithFileService with the path of its archive entry (a resource of the wizard), which
 * extracts the entry and moves it there. The installed file gets the entry's time.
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
                File destination = new File(location, index.getFileName(i));
                if (destination.lastModified() > index.getLastModified(i)
                    && "noToAll".equals(getServices().getValue("replaceNewerResponse"))) {
                    support.logEvent(this, "msg1", "kept the newer " + destination);
                    continue;
                }
                moveFileWithFileService(resourceName(i), destination, support.getOperationState(), fileService, index, mode,
                    support);
                destination.setLastModified(index.getLastModified(i));
            }
        } catch (IOException e) {
            throw new ProductException(e);
        } catch (ServiceException e) {
            throw new ProductException(e);
        }
    }

    /**
     * Extracts the archive entry and moves it to its destination.
     */
    protected void moveFileWithFileService(String entryPath, File destination, MutableOperationState state,
        FileService fileService, ArchiveIndexAccessor indexAccessor, int mode, ProductActionSupport support)
        throws IOException, ServiceException {
        destination.getParentFile().mkdirs();
        fileService.moveFile(FileUtils.createTempFile(getResource(entryPath), FileUtils.getName(entryPath)), destination.getPath(), true);
    }
}
