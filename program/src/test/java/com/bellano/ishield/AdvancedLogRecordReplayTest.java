/*
 * Tests that choices made in one installer run are written to the advanced log file and applied
 * again in a later run. panels() builds the wizard description lines, which declare beans as "id =
 * class" and set properties as "id.property = value", with the recorded and the replayed runs
 * given different values. Every value a replay asserts can therefore only have come from the
 * record. The runs go through WizardFile.run, InstallerFolder.run or JobRun.silent. replay() adds
 * the REPLAY beans and an AdvancedLogCreateWizardAction whose play property names the record file.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardTree;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An install records its choices into the advanced log file; a later install started beside that
 * file replays them from the play file of the advanced log bean, which CheckLogFileExistingWizardAction
 * points at it.
 */
public class AdvancedLogRecordReplayTest
{
	/**
	 * Gives each test a fresh root, so the destination, the installer folder and every
	 * AdvancedLog.txt live there and no test sees another test's record.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** The beans that replay the record. */
	private static final List<String> REPLAY = Arrays.asList(
		"setdestination = com.bellano.ishield.SetDestinationWizardAction",
		"setsetuptype = com.bellano.ishield.SetSetupTypeWizardAction",
		"setsetuptype.setupTypePanelBellanoID = options",
		"setfeatures = com.bellano.ishield.SetFeaturesComponentsWizardAction",
		"setshortcuts = com.bellano.ishield.SetShortcutPanelBellanoByLogWizardAction",
		"setworkenvironment = com.bellano.ishield.SetWorkEnvironmentUserInputPanelByLogWizardAction",
		"setworkenvironment.workEnvironmentUserInputPanelId = workenvironmentarchicaduserinputpanel",
		"setdefaultlibrary = com.bellano.ishield.SetDefaultLibraryUserInputPanelByLogWizardAction",
		"settranslatorlist = com.bellano.ishield.SetTranslatorListXmlUserInputPanelByLogWizardAction",
		"settranslators = com.bellano.ishield.SetTranslatorsUserInputPanelByLogWizardAction" );

	private String destination()
	{
		// The destination contains a space and accented letters, so a record that loses them under
		// the ISO-8859-1 charset of the first test would no longer match the expected install
		// location.
		return temp.getRoot() + "/Bellano \u00c9t\u00e9";
	}

	/**
	 * The panels and the product tree of a run: the record run gets the user's choices, the replay
	 * run other defaults.
	 */
	private List<String> panels( boolean record )
	{
		// The replay run leaves the user input fields empty, so finding "factory" after a replay
		// proves the value came from the record.
		String choice = record ? "factory" : "";
		// Copied into an ArrayList because every caller calls addAll on the result, and the
		// fixed-size list from Arrays.asList would throw UnsupportedOperationException. Each bean
		// is inactive, so the wizard passes over the panels while their properties still hold the
		// values. In the record run the extra feature and its component are inactive and the main
		// component is not touched; the replay run activates them, so "extra.active = false" after
		// a replay must come from the record.
		return new ArrayList<String>( Arrays.asList(
			"options = com.bellano.ishield.SetupTypePanelBellano",
			"options.active = false",
			"options.setupTypes[0].id = typical",
			"options.setupTypes[1].id = custom",
			"options.selectedSetupTypeId = " + ( record ? "custom" : "typical" ),
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.active = false",
			"shortcutpanelgraphisoft.shortcuts[0].id = shortcut_BellanoMain_1",
			"shortcutpanelgraphisoft.shortcuts[0].displayName = Main",
			"shortcutpanelgraphisoft.shortcuts[0].selected = " + record,
			"workenvironmentarchicaduserinputpanel = com.bellano.ishield.WorkEnvironmentUserInputPanel",
			"workenvironmentarchicaduserinputpanel.active = false",
			"workenvironmentarchicaduserinputpanel.fields[0].type = 1",
			"workenvironmentarchicaduserinputpanel.fields[1].value = " + ( record ? "Office (\u00e9)" : "" ),
			"defaultlibraryuserinputpanel = com.bellano.ishield.UserInputPanelBellano",
			"defaultlibraryuserinputpanel.active = false",
			"defaultlibraryuserinputpanel.fields[0].value = " + choice,
			"translatorlistxmluserinputpanel = com.bellano.ishield.UserInputPanelBellano",
			"translatorlistxmluserinputpanel.active = false",
			"translatorlistxmluserinputpanel.fields[0].value = " + choice,
			"translatorsuserinputpanel = com.bellano.ishield.UserInputPanelBellano",
			"translatorsuserinputpanel.active = false",
			"translatorsuserinputpanel.fields[0].value = " + choice,
			"setinstallpreviewtextwizardaction = com.bellano.ishield.SetInstallPreviewTextWizardAction",
			"setinstallpreviewtextwizardaction.active = false",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + ( record ? destination() : temp.getRoot() + "/other" ),
			"product:ac/main = com.installshield.product.ProductFeature",
			"product:ac/main/componentMain = com.installshield.product.ProductComponent",
			"product:ac/extra = com.installshield.product.ProductFeature",
			"product:extra.active = " + !record,
			"product:ac/extra/componentExtra = com.installshield.product.ProductComponent",
			"product:componentExtra.active = " + !record ) );
	}

	/**
	 * Appends to the caller's list rather than to a copy, so callers pass a fresh list from
	 * panels().
	 */
	private Wizard run( List<String> lines, String... more ) throws Exception
	{
		lines.addAll( Arrays.asList( more ) );
		return WizardFile.run( temp.getRoot(), lines.toArray( new String[ lines.size() ] ) );
	}

	/**
	 * The create bean is inactive and carries only the play path that the REPLAY beans read the
	 * record from. It is named here because the replay run has no CheckLogFileExistingWizardAction
	 * to point it at a file.
	 */
	private Wizard replay( File play ) throws Exception
	{
		// The replay defaults: typical setup, shortcut unselected, empty fields and install
		// location "<root>/other".
		List<String> lines = panels( false );
		lines.addAll( REPLAY );
		return run( lines,
			"advancedlogcreatewizardaction = com.bellano.ishield.AdvancedLogCreateWizardAction",
			"advancedlogcreatewizardaction.active = false",
			"advancedlogcreatewizardaction.play = " + play );
	}

	private static ProductService products( Wizard wizard ) throws Exception
	{
		// The product service is looked up by its name and cast; the tests read and change product
		// bean properties through it.
		return (ProductService) wizard.getServices().getService( "productService" );
	}

	/**
	 * Both runs start in the installer's folder on a platform whose charset is not UTF-8: the
	 * record goes into the folder that the log location panel offers, and the replay finds it there.
	 */
	@Test
	public void theRecordedChoicesAreReplayed() throws Exception
	{
		// Both runs start in this folder, which is where the record is expected to end up.
		File installer = temp.newFolder( "installer" );
		List<String> lines = panels( true );
		// The location panel is given "elsewhere", but the summary asserted below names the
		// installer folder. The location set by SetAdvancedLogFileLocationWizardAction is what the
		// record follows.
		lines.addAll( Arrays.asList(
			"setadvancedlogfilelocation = com.bellano.ishield.SetAdvancedLogFileLocationWizardAction",
			"advancedlogfilelocationuserinputpanel = com.installshield.wizardx.panels.UserInputPanel",
			"advancedlogfilelocationuserinputpanel.active = false",
			"advancedlogfilelocationuserinputpanel.fields[0].type = 1",
			"advancedlogfilelocationuserinputpanel.fields[1].value = elsewhere",
			"log = com.bellano.ishield.LogWizardAction",
			"log.record = yes",
			"advancedlogfilesummaryuserinputpanel = com.installshield.wizardx.panels.UserInputPanel",
			"advancedlogfilesummaryuserinputpanel.active = false",
			"advancedlogfilesummaryuserinputpanel.fields[0].type = 8" ) );
		// Runs with ISO-8859-1 as the platform charset and returns the run's printout, which the
		// assertions search as text.
		String recorded = InstallerFolder.run( installer, "ISO-8859-1", lines.toArray( new String[ lines.size() ] ) );
		// The summary names the canonical path of the installer folder, so a symbolic link in the
		// temporary path does not break the match.
		assertTrue( recorded, recorded.contains( "advancedlogfilesummaryuserinputpanel.fields[0] = The installation settings were saved in " + installer.getCanonicalPath() + ". []" ) );

		// No play path is given this time; as the class comment says,
		// CheckLogFileExistingWizardAction points the create bean at the record beside the
		// installer.
		lines = panels( false );
		lines.addAll( Arrays.asList(
			"advancedlogcreatewizardaction = com.bellano.ishield.AdvancedLogCreateWizardAction",
			"advancedlogcreatewizardaction.active = false",
			"checklogfileexisting = com.bellano.ishield.CheckLogFileExistingWizardAction",
			"installbyadvancedlogfilecannotbeprocessedtextdisplaypanel = com.bellano.ishield.TextDisplayPanelBellano",
			"installbyadvancedlogfilecannotbeprocessedtextdisplaypanel.active = false" ) );
		lines.addAll( REPLAY );
		// Same folder and charset as the record run, so the record is found by its location alone.
		String replayed = InstallerFolder.run( installer, "ISO-8859-1", lines.toArray( new String[ lines.size() ] ) );
		// Each expected line must end in "\n", so it matches a whole value and not the start of a
		// longer one. The last entry expects the cannot-be-processed panel to still be inactive
		// after the replay.
		for( String expected : new String[] { "ac.installLocation = " + destination(), "options.selectedSetupTypeId = custom",
				"componentMain.active = true", "extra.active = false", "componentExtra.active = false", "shortcut_BellanoMain_1.selected = true",
				"workenvironmentarchicaduserinputpanel.fields[1] = Office (\u00e9) []", "defaultlibraryuserinputpanel.fields[0] = factory []",
				"translatorlistxmluserinputpanel.fields[0] = factory []", "translatorsuserinputpanel.fields[0] = factory []",
				"installbyadvancedlogfilecannotbeprocessedtextdisplaypanel.active = false" } )
			assertTrue( expected + " in\n" + replayed, replayed.contains( expected + "\n" ) );
	}

	@Test
	public void aSecondRecordOfTheSameRunReplacesTheFirst() throws Exception
	{
		// The location panel's field 1 names this folder, so the record is written to
		// folder/AdvancedLog.txt.
		File folder = temp.newFolder( "record" );
		Wizard recorded = run( panels( true ),
			"advancedlogfilelocationuserinputpanel = com.installshield.wizardx.panels.UserInputPanel",
			"advancedlogfilelocationuserinputpanel.active = false",
			"advancedlogfilelocationuserinputpanel.fields[1].value = " + folder,
			"log = com.bellano.ishield.LogWizardAction",
			"log.record = yes",
			"advancedlogfilesummaryuserinputpanel = com.installshield.wizardx.panels.UserInputPanel",
			"advancedlogfilesummaryuserinputpanel.active = false",
			"advancedlogfilesummaryuserinputpanel.fields[0].type = 8" );
		// The user goes back, selects the extra feature and records again.
		products( recorded ).setProductBeanProperty( "/product.xml", "extra", "active", Boolean.TRUE );
		( (LogWizardAction) recorded.getWizardTree().findWizardBean( "log" ) ).execute( null );

		// Only if the second record replaced the first does the replay turn the extra feature on,
		// because the replay defaults alone leave it inactive.
		assertEquals( Boolean.TRUE, products( replay( new File( folder, "AdvancedLog.txt" ) ) ).getProductBeanProperty( "/product.xml", "extra", "active" ) );
	}

	/**
	 * On Mac without the file utils service, the summary shows the folder path as File.toString
	 * gives it, not a converted or canonical form.
	 */
	@Test
	public void onMacWithoutTheMacFileUtilsServiceTheSummaryNamesTheFolderUnconverted() throws Exception
	{
		File folder = temp.newFolder( "record" );
		List<String> lines = panels( true );
		lines.addAll( Arrays.asList(
			"advancedlogfilelocationuserinputpanel = com.installshield.wizardx.panels.UserInputPanel",
			"advancedlogfilelocationuserinputpanel.active = false",
			"advancedlogfilelocationuserinputpanel.fields[1].value = " + folder,
			"log = com.bellano.ishield.LogWizardAction",
			"log.record = yes",
			"advancedlogfilesummaryuserinputpanel = com.installshield.wizardx.panels.UserInputPanel",
			"advancedlogfilesummaryuserinputpanel.active = false",
			"advancedlogfilesummaryuserinputpanel.fields[0].type = 8" ) );
		// an installer built on Windows: the Mac file utils service's library is not in it
		Object saved = HotfixFixture.swapServiceManager( null );
		try
		{
			// An empty is.home folder holds no native libraries, so the Mac file utils service
			// cannot be loaded.
			Wizard wizard = JobRun.silent( temp.getRoot(), new String[] { "os.name=Mac OS X", "is.home=" + temp.newFolder( "empty" ) },
				lines.toArray( new String[ lines.size() ] ) );
			// The field value is read directly, so it has no " []" suffix, unlike the printout
			// lines in the first test.
			assertEquals( "The installation settings were saved in " + folder + ".",
				( (UserInputPanel) wizard.getWizardTree().findWizardBean( "advancedlogfilesummaryuserinputpanel" ) ).getFields()[0].getValue() );
		}
		finally
		{
			HotfixFixture.swapServiceManager( saved );
		}
	}

	@Test
	public void aMissingPlayFileKeepsTheInstallLocation() throws Exception
	{
		// The play file is never written.
		Wizard wizard = replay( new File( temp.getRoot(), "AdvancedLog.txt" ) );
		// A missing record changes nothing: the install location stays at the replay default.
		assertEquals( temp.getRoot() + "/other", products( wizard ).getProductBeanProperty( "/product.xml", "ac", "installLocation" ) );
	}

	@Test
	public void theInstallPackageRecordIsReplayedWithItsComponents() throws Exception
	{
		// The install package panel's field 1 names this folder, so the active create bean writes
		// folder/AdvancedLog.txt.
		File folder = temp.newFolder( "package" );
		// Unlike the other record runs, the create bean is active here, and the returned wizard is
		// not needed.
		run( panels( true ),
			"installpackagelocationuserinputpanel = com.bellano.ishield.GSUserInputPanel",
			"installpackagelocationuserinputpanel.active = false",
			"installpackagelocationuserinputpanel.fields[1].value = " + folder,
			"advancedlogcreatewizardaction = com.bellano.ishield.AdvancedLogCreateWizardAction" );

		// Each assertion below checks a value that differs between panels(true) and panels(false).
		Wizard wizard = replay( new File( folder, "AdvancedLog.txt" ) );
		WizardTree tree = wizard.getWizardTree();
		assertEquals( destination(), products( wizard ).getProductBeanProperty( "/product.xml", "ac", "installLocation" ) );
		assertEquals( Boolean.TRUE, products( wizard ).getProductBeanProperty( "/product.xml", "componentMain", "active" ) );
		assertEquals( Boolean.FALSE, products( wizard ).getProductBeanProperty( "/product.xml", "componentExtra", "active" ) );
		assertEquals( "custom", ( (SetupTypePanelBellano) tree.findWizardBean( "options" ) ).getSelectedSetupTypeId() );
		assertEquals( "factory", ( (UserInputPanel) tree.findWizardBean( "translatorsuserinputpanel" ) ).getFields()[0].getValue() );
	}
}
