/*
 * Sets up an installed BIMcloud, then silently runs GetEBSInformationWizardAction followed by
 * ModifyBIMcloudUpdatePanelsTextsWizardAction over inactive panels and exec beans whose texts all
 * start as "keep". The tests read the resulting texts back. The installation consists of a
 * ProductVersion.xml whose gsprodtype is the licence under test, a vpd.properties record and a
 * registry value file. Any text that is no longer "keep" was written by the run, and it is
 * resolved through the bean's resolveString before comparing. The licence and the os.name decide
 * whether Studio texts appear and which exec class carries them.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.WizardTree;
import com.installshield.wizardx.actions.ExecWizardAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BIMcloud update wizard's texts: GetEBSInformationWizardAction finds the installed server
 * (vpd entry, registration, ProductVersion.xml made here), and for a Studio licence
 * ModifyBIMcloudUpdatePanelsTextsWizardAction gives the panels and progress texts their Studio form.
 */
public class ModifyBIMcloudUpdatePanelsTextsWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void studioLicenceGetsStudioTexts() throws Exception {
		// Windows with a Studio licence; the exec beans are the framework's ExecWizardAction.
		WizardTree tree = run("Studio", "os.name=Windows 10", ExecWizardAction.class);

		UserInputPanelBellano select = (UserInputPanelBellano) tree.findWizardBean("selectebsproducthotfixuserinputpanelgraphisoft");
		File ebs = new File(folder.getRoot(), "BIMcloud");
		// The folder in the text is the BIMcloud folder, the install location given in the vpd
		// record.
		assertEquals("BIMcloud Update can update these products of BIMcloud Studio 2019 in " + ebs + ":",
			select.resolveString(select.getFields()[0].getValue()));
		// Only the first choice is rewritten; the second keeps its "keep".
		assertEquals("Update BIMcloud Server", select.resolveString(select.getFields()[3].getChoices()[0].getDisplayName()));
		assertEquals("keep", select.getFields()[3].getChoices()[1].getDisplayName());
		assertEquals("BIMcloud Server is already up to date.", select.resolveString(select.getFields()[6].getValue()));
		assertEquals("BIMcloud Studio Server could not be stopped, so it was not updated. Stop it and run the update again.",
			text(tree, "bimcloudserverstopfailedfinishuserinputpanelgraphisoft"));
		ExecWizardAction start = (ExecWizardAction) tree.findWizardBean("runbimcloudserverstartexecwizardaction");
		assertEquals("Starting BIMcloud Studio Server...", start.resolveString(start.getDescription()));
	}

	@Test
	public void otherLicenceKeepsTheTexts() throws Exception {
		// With a Team licence nothing is rewritten; the description is still the raw "keep", even
		// without resolving.
		WizardTree tree = run("Team", "os.name=Windows 10", ExecWizardAction.class);

		assertEquals("keep", text(tree, "allbimcloudproducthotfixedfinishuserinputpanel"));
		assertEquals("keep", ((ExecWizardAction) tree.findWizardBean("runbimcloudserverstopexecwizardaction")).getDescription());
	}

	@Test
	public void macProgressTextsGoToTheAuthenticatedExecActions() throws Exception {
		// On Mac the same exec ids are built as GSMacAuthenticatedExecWizardAction, and their
		// descriptions get the Studio text too.
		WizardTree tree = run("Studio", "os.name=Mac OS X", GSMacAuthenticatedExecWizardAction.class);

		GSMacAuthenticatedExecWizardAction stop = (GSMacAuthenticatedExecWizardAction) tree.findWizardBean("runbimcloudserverstopexecwizardaction");
		assertEquals("Stopping BIMcloud Studio Server...", stop.resolveString(stop.getDescription()));
	}

	/**
	 * Resolves the value of field 1 of the panel, the field the finish panels' tests compare.
	 */
	private static String text(WizardTree tree, String panel) {
		UserInputPanelBellano bean = (UserInputPanelBellano) tree.findWizardBean(panel);
		return bean.resolveString(bean.getFields()[1].getValue());
	}

	private WizardTree run(String licence, String os, Class<?> exec) throws Exception {
		File root = folder.getRoot();
		File manager = new File(root, "BIMcloud/BIMcloud Manager");
		// The build here is 5000 while the action asks for 5100, the version is 2019 and the
		// language is INT, which matches the action's countryFilter; only gsprodtype changes
		// between tests.
		JobRun.write(new File(manager, "ProductVersion.xml"), "<productversion><codename>BIMcloud</codename><versionstring>2019.0.0</versionstring>"
			+ "<shortversionstring>2019</shortversionstring><buildnumber>5000</buildnumber><gslanguage>INT</gslanguage>"
			+ "<gsprodtype>" + licence + "</gsprodtype><platform>WIN</platform></productversion>");
		// The last field of the record is the install folder, the parent of the Manager folder.
		JobRun.write(new File(root, "vpd.properties"), "EBSFFFFFFFFFFFFFFFFFFFFFFFFF000|2019|0|1|0|0|||BIMcloud||||" + manager.getParent() + "\n");
		// A registry value stored as a file under wizard.registry.dir, holding the Manager path.
		JobRun.write(new File(root, "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/BIMcloud/Portal Server Path.val"), manager.getPath());
		// os is already a full "os.name=..." setting, so it is passed on unchanged with the other
		// -D settings.
		String[] settings = { os, "is.home=" + JobRun.isHome(root, "WinRegistryUtils"), "wizard.registry.dir=" + new File(root, "registry"),
			"wizard.vpd.file=" + new File(root, "vpd.properties") };

		List<String> lines = new ArrayList<String>(Arrays.asList(
			"getebsinformationwizardaction = com.bellano.ishield.GetEBSInformationWizardAction",
			"getebsinformationwizardaction.productCode = EBS",
			"getebsinformationwizardaction.version = 2019",
			"getebsinformationwizardaction.buildNumber = 5100",
			"getebsinformationwizardaction.countryFilter = INT",
			"modify = com.bellano.ishield.ModifyBIMcloudUpdatePanelsTextsWizardAction",
			"product:bs = com.installshield.product.Product",
			"product:bs.displayName = BIMcloud Update"));
		// Every panel is inactive, and each of its fields starts as a type 1 field with the value
		// "keep".
		panel(lines, "allbimcloudproducthotfixedfinishuserinputpanel", UserInputPanelBellano.class, 2);
		panel(lines, "installednotconfiguredbimcloudproductfoundfinishuserinputpanel", UserInputPanelBellano.class, 2);
		panel(lines, "versionbuildnumberrelationwarninguserinputpanelgraphisoft", UserInputPanelBellano.class, 2);
		panel(lines, "selectebsproducthotfixuserinputpanelgraphisoft", SelectEBSProductHotfixUserInputPanelBellano.class, 7);
		// On the selection panel, field 3 becomes type 6 with two choices, both "keep", so that
		// choice texts can be checked.
		lines.add("selectebsproducthotfixuserinputpanelgraphisoft.fields[3].type = 6");
		lines.add("selectebsproducthotfixuserinputpanelgraphisoft.fields[3].choices[0].displayName = keep");
		lines.add("selectebsproducthotfixuserinputpanelgraphisoft.fields[3].choices[1].displayName = keep");
		// The exec beans come in two groups, before and after the stop-failed panel, all of the
		// class the test asks for.
		for (String id : new String[] { "runbimcloudserverstopexecwizardaction", "runbimcloudserverunregisterexecwizardaction" }) {
			exec(lines, id, exec);
		}
		panel(lines, "bimcloudserverstopfailedfinishuserinputpanelgraphisoft", FinishUserInputPanelBellano.class, 2);
		for (String id : new String[] { "runbimcloudserverregisterexecwizardaction", "runbimcloudserverstartexecwizardaction" }) {
			exec(lines, id, exec);
		}
		return JobRun.silent(root, settings, lines.toArray(new String[lines.size()])).getWizardTree();
	}

	/**
	 * Adds the class line, "active = false", and a type/value pair for each field; with fields = 2
	 * these are fields[0] and fields[1].
	 */
	private static void panel(List<String> lines, String id, Class<?> type, int fields) {
		lines.add(id + " = " + type.getName());
		lines.add(id + ".active = false");
		for (int i = 0; i < fields; i++) {
			lines.add(id + ".fields[" + i + "].type = 1");
			lines.add(id + ".fields[" + i + "].value = keep");
		}
	}

	/**
	 * An inactive exec bean of the given class whose description starts as "keep".
	 */
	private static void exec(List<String> lines, String id, Class<?> type) {
		lines.add(id + " = " + type.getName());
		lines.add(id + ".active = false");
		lines.add(id + ".description = keep");
	}
}
