/*
 * Records at install time which execution wizard actions belong to this product action, so that a
 * later wizard action can enable them. install and replace both derive a suffix from the bean id
 * and pass two ids to WriteRunOrUnRun. That method appends "<execwizardaction" plus the suffix
 * plus ">" to Run.dat, and the uninstall form to UnRunTemp.dat, creating missing folders through
 * CreateSubSubDir. Run.dat is the file CustomExecInstallAction reads, splits on '>' and deletes.
 */
package com.bellano.ishield;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/** Creates the Run.dat and UnRunTemp.dat files in the Uninstaller directory with the target of the execute action.
 */
public class CustomExecAction extends ProductAction {

	public void build(ProductBuilderSupport support) {
		// request that the ProductService be loaded and made available to this action
		support.putRequiredService("productService");
	}

	public void install(ProductActionSupport support) {
		String beanId = this.getBeanId();
		// The first 23 characters of the bean id are dropped and the rest is the suffix; an id
		// shorter than 23 characters throws StringIndexOutOfBoundsException. Example: a
		// 25-character id ending in "_7" gives the entries <execwizardaction_7> and
		// <execwizardactionuninstall_7>.
		beanId = beanId.substring(23);

		String stringToWriteOnInstallingUninstall = "execwizardactionuninstall";
		stringToWriteOnInstallingUninstall = stringToWriteOnInstallingUninstall + beanId;

		String stringToWriteOnInstallingInstall = "execwizardaction";
		stringToWriteOnInstallingInstall = stringToWriteOnInstallingInstall + beanId;

		WriteRunOrUnRun(true,stringToWriteOnInstallingInstall);
		WriteRunOrUnRun(false,stringToWriteOnInstallingUninstall);
	}
	
	/**
	 * Does the same as install, so a replacing install registers the same entries, and
	 * WriteRunOrUnRun skips any that are already present.
	 */
	public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
		String beanId = this.getBeanId();
		beanId = beanId.substring(23);

		String stringToWriteOnInstallingUninstall = "execwizardactionuninstall";
		stringToWriteOnInstallingUninstall = stringToWriteOnInstallingUninstall + beanId;

		String stringToWriteOnInstallingInstall = "execwizardaction";
		stringToWriteOnInstallingInstall = stringToWriteOnInstallingInstall + beanId;

		WriteRunOrUnRun(true,stringToWriteOnInstallingInstall);
		WriteRunOrUnRun(false,stringToWriteOnInstallingUninstall);
	}
	
	public void uninstall(ProductActionSupport support) {
		// nothing to uninstall
		return;
	}

	private String getUninstallerFolderName() {
		try {
			ProductService service = (ProductService) getService("productService");
			UninstallerArchive	ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");

			return ua.getInstallLocation();
		}catch (ServiceException serex) {
			return "";
		}
	}

	/**
	 * Appends "<beanId>" to Run.dat (runorunrun true) or UnRunTemp.dat (false), rewriting the
	 * whole file. Nothing is written if the entry is already there.
	 */
	private void WriteRunOrUnRun(boolean runorunrun,String beanId) {
		String content = "";
		
		try {
			int	ch;
			StringBuffer	buffer = new StringBuffer();
			String Path = resolveString("$P(absoluteInstallLocation)");

			String		UninstallerFolderName = "";
			UninstallerFolderName = getUninstallerFolderName();

			// A folder starting with '/' is used on its own; otherwise it is appended to the
			// install location, the same rule CustomExecInstallAction uses to find Run.dat.
			if (UninstallerFolderName.startsWith("/")) {
				if (runorunrun)
					Path = UninstallerFolderName + "/Run.dat";
				else
					Path = UninstallerFolderName + "/UnRunTemp.dat";
			}
			else {
				if (runorunrun)
					Path += resolveString("/" + UninstallerFolderName + "/Run.dat");
				else
					Path += resolveString("/" + UninstallerFolderName + "/UnRunTemp.dat");
			}

			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);

			while ((ch = in.read()) > -1) {
				buffer.append((char)ch);
			}
			in.close();

			content = buffer.toString();
			
		}catch (IOException ex) {
			// A missing file, as on the first call, counts as empty, so the new entry becomes the
			// file's only content.
			content = "";
		}

		String	entry = "<";
		entry += beanId;
		entry += ">";
		// The check includes both brackets, so <execwizardaction_1> is not found inside
		// <execwizardaction_12>, and an entry already present leaves the file untouched.
		if (content.indexOf(entry) == -1) {
			try {
				String Path = resolveString("$P(absoluteInstallLocation)");
	
				String		UninstallerFolderName = "";
				UninstallerFolderName = getUninstallerFolderName();
	
				if (UninstallerFolderName.startsWith("/"))
					Path = UninstallerFolderName;
				else
					Path += resolveString("/" + UninstallerFolderName + "");
	
				// Creates the folder and any missing parents before writing. Its false result is
				// not checked, so a failed creation only shows up as an IOException from
				// FileOutputStream, which is caught below.
				CreateSubSubDir(Path);			
	
				if (runorunrun)
					Path += resolveString("/Run.dat");
				else
					Path += resolveString("/UnRunTemp.dat");
	
				File dest = new File(Path);
				FileOutputStream out = new FileOutputStream(dest);
	
				// The whole file is rewritten as the old content followed by the new entry, with
				// no separator between entries.
				content += entry;
				out.write(content.getBytes(), 0, content.length());
				out.close();
	
			} catch (IOException ex) {
				return;
			}
		}
		
		return;
	}
	
	/**
	 * Creates path and any missing parents by recursing on the text before the last '/' until an
	 * existing folder is found, then making each level on the way back. For "/opt/app/Uninstall"
	 * with only "/opt" present, it makes "/opt/app" and then "/opt/app/Uninstall". A missing path
	 * with no '/' makes lastIndexOf return -1, and substring then throws.
	 */
	private boolean CreateSubSubDir(String path) {
		File		folder = null;
	
	
		folder = new File(path);
		if (folder.exists() == false) {
			int lastSlashIndex = path.lastIndexOf('/');
			String	parentFolder = path.substring(0,lastSlashIndex);
			if (CreateSubSubDir(parentFolder) == false)
				return false;
			return folder.mkdir();
		}
	
		return true;
	}
}
