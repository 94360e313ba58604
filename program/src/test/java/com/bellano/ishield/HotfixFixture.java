package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ArchiCAD 21 hotfix (minimum build 5000, hotfix build 5500, 64-bit) and the products it looks
 * for, in a temporary folder: a product is a folder with ArchiCAD.exe and its ProductVersion.xml,
 * recorded in the product registry (vpd file) and in the Windows registry file store as the
 * finder reads them. The beans run their non-Mac branch, as on this machine.
 */
class HotfixFixture {

	static final String FINDER = "graphisoftinstalledarchicadpackagefinderaction";

	final File root;
	final File vpd;
	final File registry;
	final File isHome;

	HotfixFixture(File root) throws IOException {
		this.root = root;
		vpd = new File(root, "vpd.properties");
		registry = new File(root, "registry");
		isHome = new File(root, "ishome");
		File lib = new File(isHome, "lib");
		lib.mkdirs();
		for (String name : new String[] { "WinRegistryUtils", "GSMacUtils" }) {
			String library = System.mapLibraryName(name);
			Files.copy(new File(System.getProperty("java.library.path").split(File.pathSeparator)[0], library).toPath(), new File(lib, library).toPath());
		}
	}

	/**
	 * A product folder with ArchiCAD.exe and a ProductVersion.xml of version 21.0.0, postfix
	 * "21.0.0 language R1".
	 */
	File product(String name, int build, String language) throws IOException {
		File folder = new File(root, name);
		folder.mkdirs();
		new File(folder, "ArchiCAD.exe").createNewFile();
		Files.write(new File(folder, "ProductVersion.xml").toPath(), Arrays.asList(
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
			"<productversion>",
			"  <codename>ArchiCAD</codename>",
			"  <prefspostfix>21.0.0 " + language + " R1</prefspostfix>",
			"  <versionstring>21.0.0</versionstring>",
			"  <shortversionstring>21</shortversionstring>",
			"  <buildnumber>" + build + "</buildnumber>",
			"  <gslanguage>" + language + "</gslanguage>",
			"  <gsprodtype>FULL</gsprodtype>",
			"  <platform>WIN64</platform>",
			"</productversion>"), StandardCharsets.UTF_8);
		return folder;
	}

	/**
	 * Records the product as installed by the installer: a vpd line (UID, version 21.0 release 1,
	 * install location) whose UID carries the country code.
	 */
	void installed(File product, String countryCode) throws IOException {
		String uid = "001" + "000" + "3" + "000" + "21" + "00" + "00" + "00" + countryCode + "1" + "0000" + "1" + "0000";
		String line = uid + "|21|0|1|0|1|||ArchiCAD 21||||" + product.getAbsolutePath() + System.lineSeparator();
		Files.write(vpd.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * Records the product in the Windows registry: HKCU\SOFTWARE\Bellano\ArchiCAD-64\ArchiCAD
	 * 21.0.0 language R1, its default value naming the executable.
	 */
	void registered(File product, String language) throws IOException {
		File key = new File(registry, "HKEY_CURRENT_USER/SOFTWARE/Bellano/ArchiCAD-64/ArchiCAD 21.0.0 " + language + " R1");
		key.mkdirs();
		Files.write(new File(key, "(default).val").toPath(), new File(product, "ArchiCAD.exe").getAbsolutePath().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The hotfix wizard: the finder (country INT, or any for GEN), the action handing its product to
	 * the check panel, the check panel, the action that hides the destination panel when a
	 * hotfixable product was found, the destination panel, its warning page and a finish page.
	 */
	static List<String> wizard(String language) {
		List<String> lines = new ArrayList<String>();
		String finder = FINDER + ".finder.";
		lines.addAll(Arrays.asList(
			FINDER + " = com.bellano.ishield.GSInstalledArchiCADPackageFinderAction",
			finder + "productCode = 001", finder + "productPlatformCode = 3",
			finder + "productVersionMajorCode = 21", finder + "productVersionMinorCode = 00",
			finder + "productCountryCode = " + (language.equals("GEN") ? "FFF" : "030"),
			finder + "productReleaseCode = 1", finder + "productReleaseNumber = 1", finder + "productSubTypeCode = 1",
			finder + "productName = ArchiCAD", finder + "productCountry = " + language, finder + "productRelease = R1",
			finder + "productType = FULL", finder + "productPlatform = WIN64",
			"setcheckpanelproduct = com.bellano.ishield.SetGSInstalledProductCheckPanelProductWizardAction",
			"setcheckpanelproduct.GSInstalledProductCheckPanelId = gsinstalledproductcheckpanel",
			"setcheckpanelproduct.BellanoInstalledArchiCADPackageFinderActionId = " + FINDER,
			"gsinstalledproductcheckpanel = com.bellano.ishield.GSInstalledProductCheckPanel",
			"gsinstalledproductcheckpanel.finderBeanId = " + FINDER,
			"gsinstalledproductcheckpanel.searchProduct = ArchiCAD",
			"gsinstalledproductcheckpanel.wrongHotfixDestinationPanelId = wronghotfixdestinationpanel"));
		for (String version : new String[] { "minimumProductVersion", "hotfixProductVersion" }) {
			String v = "gsinstalledproductcheckpanel." + version + ".";
			lines.addAll(Arrays.asList(v + "codeName = ArchiCAD", v + "prefsPostFix = 21.0.0 INT R1", v + "versionString = 21.0.0",
				v + "shortVersionString = 21", v + "buildNumber = " + (version.startsWith("min") ? 5000 : 5500), v + "language = " + language,
				v + "productType = FULL", v + "platform = WIN64"));
		}
		lines.addAll(Arrays.asList(
			"setdestination = com.bellano.ishield.SetGSHotfixDestinationUserInputPanel",
			"setdestination.GSInstalledProductCheckPanelId = gsinstalledproductcheckpanel",
			"setdestination.GSHotfixDestinationUserInputPanelId = gshotfixdestinationuserinputpanel",
			"gshotfixdestinationuserinputpanel = com.bellano.ishield.GSHotfixDestinationUserInputPanel",
			"gshotfixdestinationuserinputpanel.GSInstalledProductCheckPanelId = gsinstalledproductcheckpanel",
			"gshotfixdestinationuserinputpanel.fields[0].type = 1",
			"gshotfixdestinationuserinputpanel.fields[1].type = 5",
			"wronghotfixdestinationpanel = com.bellano.ishield.GSWelcomePanel",
			"wronghotfixdestinationpanel.active = false",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = /nowhere"));
		return lines;
	}

	/**
	 * Runs the wizard silently on this fixture's product registry, Windows registry and IS_HOME;
	 * settings ("name=value") are given to the runner too. All of them are reset afterwards.
	 */
	Wizard run(List<String> lines, String... settings) throws Exception {
		File wizardFile = File.createTempFile("hotfix", ".wizard", root);
		Files.write(wizardFile.toPath(), lines, StandardCharsets.UTF_8);
		List<String> args = new ArrayList<String>(Arrays.asList("-silent", "-Dis.home=" + isHome, "-Dwizard.vpd.file=" + vpd,
			"-Dwizard.registry.dir=" + registry));
		for (String setting : settings) {
			args.add("-D" + setting);
		}
		args.add(wizardFile.getPath());
		List<String[]> saved = new ArrayList<String[]>();
		for (String arg : args.subList(1, args.size() - 1)) {
			String name = arg.substring(2, arg.indexOf('='));
			saved.add(new String[] { name, System.getProperty(name) });
		}
		resetOS();
		try {
			return WizardRunner.run(args.toArray(new String[args.size()]), new PrintStream(new ByteArrayOutputStream()));
		} finally {
			for (String[] setting : saved) {
				if (setting[1] == null) {
					System.clearProperty(setting[0]);
				} else {
					System.setProperty(setting[0], setting[1]);
				}
			}
			resetOS();
		}
	}

	/**
	 * The OS the beans see is detected once per process: detect it again from os.name.
	 */
	static void resetOS() throws Exception {
		Field os = OS.class.getDeclaredField("theOS");
		os.setAccessible(true);
		os.set(null, null);
	}

	/**
	 * Services stay loaded in the service manager for the whole process: put in the given manager
	 * (null: a fresh one on first use) and return the one it replaces.
	 */
	static Object swapServiceManager(Object manager) throws Exception {
		Field field = GSServiceManager.class.getDeclaredField("s_serviceManager");
		field.setAccessible(true);
		Object replaced = field.get(null);
		field.set(null, manager);
		return replaced;
	}
}
