/*
 * Drives the server finder through a full wizard run built by the wizard helper, with the server
 * folder and its ProductVersion.xml made by server and its registry line appended by record. The
 * finder compares the found build with the hotfix's minimum 5000 and target 5500 and sets a found
 * status; the status panel's activity and text and the updatebimserver condition follow from that
 * status. Old-layout records go to the fixture's vpd file, while the module layout uses a separate
 * vpd.properties under the folder passed as wizard.dir.os_main, together with moduleProductCode.
 * The manager test reuses record and productVersion.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.wizard.Wizard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BIM Server part of a hotfix (build 5500, minimum 5000): the finder looks for the server in
 * the product registry (old layout) or in the shared records of the server modules, tells its
 * status on the status panel, and the hotfix log goes where the found layout keeps it.
 */
public class GSInstalledBIMServerFinderActionTest {

	/**
	 * Bean id shared by the wizard lines and by the lookup in finder.
	 */
	static final String FINDER = "gsinstalledbimserverfinderaction";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;

	@Before
	public void setUp() throws Exception {
		hotfix = new HotfixFixture(folder.getRoot());
	}

	@Test
	public void anInstalledServerIsFoundAndOfferedForTheUpdate() throws Exception {
		File server = server(new File(folder.getRoot(), "BIM Server 21/TeamworkServer"), 5010, "INT");
		// The record points at the parent of TeamworkServer, and that parent is the location the
		// finder reports.
		record(hotfix.vpd, "005", server.getParentFile());

		// An empty filter adds no country filter action, so the generic hotfix accepts the INT
		// server.
		Wizard wizard = hotfix.run(wizard(""));

		GSInstalledBIMServerFinderAction finder = finder(wizard);
		assertEquals(GSInstalledBIMServerFinderAction.FOUNDSTATUS_HOTFIXABLEFOUND, finder.getFoundStatus());
		assertEquals(server.getParent(), finder.getFoundInstallLocationReal());
		WelcomePanel status = (WelcomePanel)wizard.getWizardTree().findWizardBean("bimserverstatuspanel");
		assertTrue(status.isActive());
		assertEquals("BIM Server in " + server.getParent() + " can be updated with this hotfix.", status.getText());
		// The update bean's condition is true here and false in the country-filtered case below,
		// so it follows the found status.
		assertTrue(wizard.getWizardTree().findWizardBean("updatebimserver").conditionsTrue());
	}

	@Test
	public void aServerOfALanguageTheCountryFilterLeavesOutIsNotUpdated() throws Exception {
		File server = server(new File(folder.getRoot(), "BIM Server 21/TeamworkServer"), 5010, "INT");
		record(hotfix.vpd, "005", server.getParentFile());

		// INT is not among GER AUT, so the status is not-supported country and the panel text
		// names the language.
		Wizard wizard = hotfix.run(wizard("GER AUT"));

		assertEquals(GSInstalledBIMServerFinderAction.FOUNDSTATUS_NOTSUPPORTEDCOUNTRY, finder(wizard).getFoundStatus());
		assertEquals("This hotfix does not support the INT language version of BIM Server in " + server.getParent() + ".",
			((WelcomePanel)wizard.getWizardTree().findWizardBean("bimserverstatuspanel")).getText());
		assertFalse(wizard.getWizardTree().findWizardBean("updatebimserver").conditionsTrue());
	}

	@Test
	public void theBuildOfTheServerDecidesItsStatus() throws Exception {
		File server = server(new File(folder.getRoot(), "BIM Server 21/TeamworkServer"), 4900, "INT");
		record(hotfix.vpd, "005", server.getParentFile());
		Wizard wizard = hotfix.run(wizard(""));
		// Build 4900 is below the minimum 5000, so the server counts as not found and the status
		// panel stays inactive.
		assertEquals(GSInstalledBIMServerFinderAction.FOUNDSTATUS_NOTFOUND, finder(wizard).getFoundStatus());
		assertFalse(wizard.getWizardTree().findWizardBean("bimserverstatuspanel").isActive());

		// Rewrites ProductVersion.xml in the same folder with build 5500, equal to the hotfix
		// build, which gives the hotfixed status; the folder and record are reused.
		server(server, 5500, "INT");
		assertEquals(GSInstalledBIMServerFinderAction.FOUNDSTATUS_HOTFIXEDFOUND, finder(hotfix.run(wizard(""))).getFoundStatus());
		List<String> again = wizard("");
		// With an applyhotfixtoself bean in the tree, the same build 5500 is reported as
		// hotfixable instead of hotfixed.
		again.add("applyhotfixtoself = com.bellano.ishield.DummyRealRunningWizardAction");
		assertEquals(GSInstalledBIMServerFinderAction.FOUNDSTATUS_HOTFIXABLEFOUND, finder(hotfix.run(again)).getFoundStatus());

		server(server, 5600, "INT");
		// Build 5600 is above the hotfix's 5500.
		assertEquals(GSInstalledBIMServerFinderAction.FOUNDSTATUS_NEWERTHANHOTFIXFOUND, finder(hotfix.run(wizard(""))).getFoundStatus());
	}

	@Test
	public void aServerModuleGetsTheNewStyleActionsAndItsLogInTheVersionedUninstallFolder() throws Exception {
		File modules = new File(folder.getRoot(), "BIM Server");
		// Module layout: the record names the top folder, while the server sits two levels down
		// under Server Modules/2100.
		server(new File(modules, "Server Modules/2100/TeamworkServer"), 5010, "INT");
		File osMain = folder.newFolder("os_main");
		// Product code 006 in its own vpd.properties rather than the fixture's vpd; the finder is
		// pointed at that code through moduleProductCode below.
		record(new File(osMain, "vpd.properties"), "006", modules);
		List<String> lines = wizard("");
		// Replaces the helper's last line, the bs install location, with the versioned module
		// folder.
		lines.set(lines.size() - 1, "product:bs.installLocation = " + new File(modules, "Server Modules/2100"));
		// The log beans frame the unregister beans; the new-style one starts inactive, so finding
		// it active and the old-style one inactive afterwards shows the finder switched them.
		lines.addAll(Arrays.asList(
			FINDER + ".moduleProductCode = 006",
			"starthotfixlogbimserver = com.bellano.ishield.StartHotfixLog",
			"starthotfixlogbimserver.hotfixName = Hotfix 3",
			"starthotfixlogbimserver.logFile = $P(absoluteInstallLocation)/Updater.log",
			"runteamworkserverunregisterexecwizardaction = com.bellano.ishield.DummyRealRunningWizardAction",
			"runnewstyleteamworkserverunregisterexecwizardaction = com.bellano.ishield.DummyRealRunningWizardAction",
			"runnewstyleteamworkserverunregisterexecwizardaction.active = false",
			"finishhotfixlogbimserver = com.bellano.ishield.FinishHotfixLog",
			"finishhotfixlogbimserver.hotfixName = Hotfix 3",
			"finishhotfixlogbimserver.logFile = $P(absoluteInstallLocation)/Updater.log"));
		// Gives each of these ids the same action class, so every bean of both styles exists in
		// the wizard tree.
		lines.addAll(Arrays.asList("runbimservercontrolcenterunregisterexecwizardaction", "runningbimserverfinishuserinputpanelgraphisoft",
			"setrunnewstyleconfiguratorstartallwizardbeanactivepropertytoactive", "runnewstyleteamworkserverstopallexecwizardaction",
			"runningnewstylebimserverfinishuserinputpanelgraphisoft", "runnewstyleteamworkserverregisterexecwizardaction")
			.stream().map(id -> id + " = com.bellano.ishield.DummyRealRunningWizardAction").collect(java.util.stream.Collectors.toList()));

		// The extra property makes wizard.dir.os_main the folder holding the module record.
		Wizard wizard = hotfix.run(lines, "wizard.dir.os_main=" + osMain);

		assertEquals(GSInstalledBIMServerFinderAction.FOUNDSTATUS_HOTFIXABLEFOUND, finder(wizard).getFoundStatus());
		assertFalse(wizard.getWizardTree().findWizardBean("runteamworkserverunregisterexecwizardaction").isActive());
		assertTrue(wizard.getWizardTree().findWizardBean("runnewstyleteamworkserverunregisterexecwizardaction").isActive());
		// The log is read as UTF-16LE from Uninstall/Uninstall.BS.2100, named after the module
		// folder 2100, although logFile names the install location; the last check shows no log
		// was left in the module folder.
		List<String> log = Files.readAllLines(new File(modules, "Uninstall/Uninstall.BS.2100/Updater.log").toPath(), StandardCharsets.UTF_16LE);
		// Three header lines come first, so the start stamp is the fourth line; the finish stamp
		// is second to last and a line of 80 dashes closes the log.
		assertTrue(log.toString(), log.get(3).startsWith("Hotfix 3 started on "));
		assertTrue(log.toString(), log.get(log.size() - 2).startsWith("Hotfix 3 finished on "));
		assertEquals("--------------------------------------------------------------------------------", log.get(log.size() - 1));
		assertFalse(new File(modules, "Server Modules/2100/Updater.log").exists());
	}

	/**
	 * A server's TeamworkServer folder: its configurator and its ProductVersion.xml.
	 */
	static File server(File teamworkServer, int build, String language) throws Exception {
		// mkdirs creates any missing parents, and a later call on the same folder keeps the
		// configurator and only replaces the version file.
		teamworkServer.mkdirs();
		new File(teamworkServer, "BIM Server Configurator.exe").createNewFile();
		// The server's code name is BIMServer and its platform always WIN64.
		productVersion(teamworkServer, "BIMServer", build, language, "WIN64");
		return teamworkServer;
	}

	/**
	 * The ProductVersion.xml of a product of version 21.0.0 in the folder.
	 */
	static void productVersion(File folder, String codeName, int build, String language, String platform) throws Exception {
		// With no open options Files.write creates or truncates, so calling it again replaces the
		// version; language INT gives the prefs postfix 21.0.0 INT R1.
		Files.write(new File(folder, "ProductVersion.xml").toPath(), Arrays.asList(
			"<productversion>",
			"  <codename>" + codeName + "</codename>",
			"  <prefspostfix>21.0.0 " + language + " R1</prefspostfix>",
			"  <versionstring>21.0.0</versionstring>",
			"  <shortversionstring>21</shortversionstring>",
			"  <buildnumber>" + build + "</buildnumber>",
			"  <gslanguage>" + language + "</gslanguage>",
			"  <gsprodtype>FULL</gsprodtype>",
			"  <platform>" + platform + "</platform>",
			"</productversion>"), StandardCharsets.UTF_8);
	}

	/**
	 * A record of version 21.0 release 1 with the product code, as the installer writes it.
	 */
	static void record(File vpd, String productCode, File location) throws Exception {
		// For a three-character product code the UID comes to 31 characters, for example
		// 0070003000210000000301000010000 for code 007.
		String uid = productCode + "000" + "3" + "000" + "21" + "00" + "00" + "00" + "030" + "1" + "0000" + "1" + "0000";
		// Pipe-separated: the UID, then 21, 0, 1, 0, 1, two empty fields, the display name, three
		// empty fields, and the absolute location last.
		String line = uid + "|21|0|1|0|1|||BIM Server 21||||" + location.getAbsolutePath() + System.lineSeparator();
		// CREATE with APPEND lets several records share one vpd file, one per line.
		Files.write(vpd.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * The finder of a generic hotfix (any country, filtered by the country filter when there is
	 * one), the status panel and a bean that runs when the server is to be updated.
	 */
	static List<String> wizard(String countryFilter) {
		List<String> lines = new ArrayList<String>();
		// Only a non-empty filter adds the filter action; an empty string means no filtering at
		// all.
		if (countryFilter.length() > 0) {
			lines.add("countryfilterwizardaction = com.bellano.ishield.CountryFilterWizardAction");
			lines.add("countryfilterwizardaction.countryFilter = " + countryFilter);
		}
		// The finder is configured for country GEN with minimum 5000 and build 5500, the two
		// bounds the status tests step across.
		lines.addAll(Arrays.asList(
			FINDER + " = com.bellano.ishield.GSInstalledBIMServerFinderAction",
			FINDER + ".productCode = 005", FINDER + ".productPlatformCode = 3",
			FINDER + ".productVersionMajorCode = 21", FINDER + ".productVersionMinorCode = 00",
			FINDER + ".productCountryCode = FFF", FINDER + ".productSubTypeCode = 1",
			FINDER + ".productReleaseCode = 1", FINDER + ".productReleaseNumber = 1",
			FINDER + ".productCountry = GEN", FINDER + ".productType = FULL", FINDER + ".productPlatform = WIN64",
			FINDER + ".minimumBuildNumber = 5000", FINDER + ".buildNumber = 5500",
			"bimserverstatuspanel = com.installshield.product.wizardbeans.WelcomePanel",
			"bimserverstatuspanel.active = false",
			"updatebimserver = com.bellano.ishield.DummyRealRunningWizardAction",
			"updatebimserver.condition = com.bellano.ishield.IsBSForUpdateWizardBeanCondition",
			"product:bs = com.installshield.product.Product",
			"product:bs.installLocation = /nowhere"));
		return lines;
	}

	/**
	 * Looks the finder up by id on a finished run; the cast fails if the id holds another class.
	 */
	static GSInstalledBIMServerFinderAction finder(Wizard wizard) {
		return (GSInstalledBIMServerFinderAction)wizard.getWizardTree().findWizardBean(FINDER);
	}
}
