package com.bellano.ishield;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.service.product.ProductServiceImpl;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;
import com.installshield.wizard.service.MutableOperationState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.rules.ExternalResource;

/**
 * Settings and files for the hotfix tests: the settings (system properties) a test sets are put
 * back after it, and os.name makes the program's platform test answer anew.
 */
public class HotfixTesting extends ExternalResource {

	private final Map<String, String> saved = new HashMap<String, String>();

	public void set(String name, String value) throws Exception {
		if (!saved.containsKey(name)) {
			saved.put(name, System.getProperty(name));
		}
		System.setProperty(name, value);
		if (name.equals("os.name")) {
			forgetOS();
		}
	}

	protected void after() {
		for (Map.Entry<String, String> setting : saved.entrySet()) {
			if (setting.getValue() == null) {
				System.clearProperty(setting.getKey());
			} else {
				System.setProperty(setting.getKey(), setting.getValue());
			}
		}
		try {
			forgetOS();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void forgetOS() throws Exception {
		java.lang.reflect.Field os = Class.forName("com.bellano.util.OS").getDeclaredField("theOS");
		os.setAccessible(true);
		os.set(null, null);
	}

	/**
	 * Makes home the IS_HOME of the runs, with the native stand-ins in its folder lib where the
	 * service manager takes them from.
	 */
	public void isHome(File home) throws Exception {
		File lib = new File(home, "lib");
		lib.mkdirs();
		for (File library : new File(System.getProperty("java.library.path")).listFiles()) {
			Files.copy(library.toPath(), new File(lib, library.getName()).toPath());
		}
		set("is.home", home.getPath());
	}

	/**
	 * Runs the wizard file silently; its printout goes to out.txt beside it.
	 */
	public static Wizard run(File wizardFile, String... args) throws Exception {
		String[] all = new String[args.length + 2];
		all[0] = "-silent";
		System.arraycopy(args, 0, all, 1, args.length);
		all[all.length - 1] = wizardFile.getPath();
		PrintStream out = new PrintStream(new FileOutputStream(new File(wizardFile.getParentFile(), "out.txt")), true, "UTF-8");
		try {
			return WizardRunner.run(all, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Uninstalls the product action of the wizard's product tree, as the uninstaller does.
	 */
	public static void uninstall(Wizard wizard, String beanId) throws Exception {
		ProductServiceImpl products = (ProductServiceImpl) wizard.getServices().getService("productService");
		((ProductAction) products.getSoftwareObjectTree(null, null).getBean(beanId)).uninstall(new ProductActionSupport(new MutableOperationState()));
	}

	/**
	 * The ProductVersion.xml of a version 25.0.0 build R1 product in folder.
	 */
	public static File productVersion(File folder, String codeName, String language, String type, int build) throws Exception {
		return write(new File(folder, "ProductVersion.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<productversion>\n"
			+ "<codename>" + codeName + "</codename>\n<prefspostfix>25.0.0 " + language + " R1</prefspostfix>\n"
			+ "<versionstring>25.0.0</versionstring>\n<shortversionstring>25</shortversionstring>\n<buildnumber>" + build + "</buildnumber>\n"
			+ "<gslanguage>" + language + "</gslanguage>\n<gsprodtype>" + type + "</gsprodtype>\n<platform>WIN32</platform>\n</productversion>\n");
	}

	public static File write(File file, String text) throws Exception {
		return write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	public static File write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	public static String read(File file) throws Exception {
		return read(file, StandardCharsets.UTF_8);
	}

	public static String read(File file, Charset charset) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), charset);
	}

	/**
	 * An archive of the entries given as name, text, name, text...
	 */
	public static File jar(File file, String... entries) throws Exception {
		file.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		out.close();
		return file;
	}

	/**
	 * The archive's entries and their texts, sorted by name.
	 */
	public static Map<String, String> entries(File file) throws Exception {
		Map<String, String> entries = new TreeMap<String, String>();
		ZipFile zip = new ZipFile(file);
		try {
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				java.io.InputStream in = zip.getInputStream(entry);
				for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
				entries.put(entry.getName(), new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			}
		} finally {
			zip.close();
		}
		return entries;
	}
}
