/*
 * Writes company default files into a temporary folder under CompanyDefaults in the working
 * folder. It configures the four set-up actions with paths relative to CompanyDefaults, plus the
 * panels they fill, and a product with two features, each holding one component. run creates three
 * identical user input panels with three fields each, and the tests read the choices from the
 * third field. The second test overrides settings so that each panel loses either its file or its
 * component and must stay inactive.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.installshield.wizard.Wizard;
import com.installshield.wizardx.panels.UserInputFieldChoice;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The company's own work environments, libraries and translators, in the folder CompanyDefaults
 * beside the installer (the working folder), are offered on their panels when the component they
 * belong to is going to be installed. (CompanyDefaultsTest follows a factory choice on.)
 */
public class CompanyDefaultsPanelsTest
{
	/**
	 * The default profile reference matches Office.xml's guid, so Office is the one marked as the
	 * default.
	 */
	private static final String GUID = "{0D4AD58E-5C5B-4E43-A1C0-6B1F1A1B2C3D}";

	/**
	 * Relative to the working folder, which stands in for the folder beside the installer.
	 */
	private static final File COMPANY_DEFAULTS = new File( "CompanyDefaults" );
	/**
	 * True only when this class created the folder, so only then is it removed at the end.
	 */
	private static boolean madeCompanyDefaults;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder( COMPANY_DEFAULTS );

	@BeforeClass
	public static void makeCompanyDefaults()
	{
		madeCompanyDefaults = COMPANY_DEFAULTS.mkdir();
	}

	@AfterClass
	public static void dropCompanyDefaults()
	{
		if( madeCompanyDefaults )
			COMPANY_DEFAULTS.delete();
	}

	private Wizard run( String... more ) throws Exception
	{
		File folder = temp.getRoot().getAbsoluteFile();
		WizardFile.write( new File( folder, "WE/Default.xml" ), "<DefaultProfileRef guid=\"" + GUID + "\"/>" );
		WizardFile.write( new File( folder, "WE/Profiles/Home.xml" ), "<Profile guid=\"{11111111-2222-3333-4444-555555555555}\"/>" );
		WizardFile.write( new File( folder, "WE/Profiles/Office.xml" ), "<Profile guid=\"" + GUID + "\"/>" );
		// Not a profile, so it must not appear among the work environments.
		WizardFile.write( new File( folder, "WE/Profiles/readme.txt" ), "not a profile" );
		WizardFile.write( new File( folder, "Libraries.xml" ),
			"<Libs><LibraryLocations>file:///C:/Libs/Standard</LibraryLocations><LibraryLocations>file://server/share/Extra</LibraryLocations></Libs>" );
		// Both an absolute URL and a relative path are listed, each shown with backslashes.
		WizardFile.write( new File( folder, "Translators.xml" ), "<Configs items=\"2\"><Item val=\"file:///C:/DXF/A.xml\"/><Item val=\"Local/B.xml\"/></Configs>" );
		WizardFile.write( new File( folder, "DXF/Sub/Two.XML" ), "<x/>" );
		// Only the .XML file under a subfolder is offered, as Sub\Two.XML; notes.txt is left out.
		WizardFile.write( new File( folder, "DXF/notes.txt" ), "not a translator" );
		// For example, with the folder CompanyDefaults/junit123, cd is "junit123/" and
		// "junit123/WE/Default.xml" resolves inside CompanyDefaults.
		String cd = folder.getName() + "/";
		List<String> lines = new ArrayList<String>( Arrays.asList(
			"setworkenvironmentuserinputpanel = com.bellano.ishield.SetWorkEnvironmentUserInputPanel",
			"setworkenvironmentuserinputpanel.workEnvironmentUserInputPanelId = workenvironmentarchicaduserinputpanel",
			"setworkenvironmentuserinputpanel.defaultProfilePath = " + cd + "WE/Default.xml",
			"setworkenvironmentuserinputpanel.profilesFolderPath = " + cd + "WE/Profiles",
			"setworkenvironmentuserinputpanel.componentId = componentMain",
			"setdefaultlibraryuserinputpanel = com.bellano.ishield.SetDefaultLibraryUserInputPanel",
			"setdefaultlibraryuserinputpanel.defaultLibrariesPath = " + cd + "Libraries.xml",
			"setdefaultlibraryuserinputpanel.componentId = componentMain",
			"settranslatorlistxmluserinputpanel = com.bellano.ishield.SetTranslatorListXmlUserInputPanel",
			"settranslatorlistxmluserinputpanel.translatorListXmlPath = " + cd + "Translators.xml",
			"settranslatorlistxmluserinputpanel.componentId = componentMain",
			"settranslatorsuserinputpanel = com.bellano.ishield.SetTranslatorsUserInputPanel",
			"settranslatorsuserinputpanel.translatorsPath = " + cd + "DXF",
			"settranslatorsuserinputpanel.componentId = componentMain",
			"workenvironmentarchicaduserinputpanel = com.bellano.ishield.WorkEnvironmentUserInputPanel",
			"workenvironmentarchicaduserinputpanel.fields[0].type = 1",
			"workenvironmentarchicaduserinputpanel.fields[1].type = 10",
			"product:ac = com.installshield.product.Product",
			"product:ac/main = com.installshield.product.ProductFeature",
			"product:ac/main/componentMain = com.installshield.product.ProductComponent",
			"product:ac/other = com.installshield.product.ProductFeature",
			"product:ac/other/componentOther = com.installshield.product.ProductComponent",
			"product:componentOther.active = false" ) );
		// The three panels share one layout; their offered choices land in field 2.
		for( String id : new String[] { "defaultlibraryuserinputpanel", "translatorlistxmluserinputpanel", "translatorsuserinputpanel" } )
			lines.addAll( Arrays.asList( id + " = com.bellano.ishield.UserInputPanelBellano",
				id + ".fields[0].type = 6", id + ".fields[1].type = 1", id + ".fields[2].type = 9" ) );
		// The extra lines come last; the second test repeats keys here to replace the earlier
		// values.
		lines.addAll( Arrays.asList( more ) );
		return WizardFile.run( temp.getRoot(), lines.toArray( new String[ lines.size() ] ) );
	}

	private static String[] choices( Wizard wizard, String panel )
	{
		UserInputPanel userInputPanel = (UserInputPanel) wizard.getWizardTree().findWizardBean( panel );
		// Null for an inactive panel, so comparing it with an expected array fails.
		if( !userInputPanel.isActive() )
			return null;
		UserInputFieldChoice[] choices = userInputPanel.getFields()[2].getChoices();
		String[] names = new String[ choices.length ];
		for( int i = 0; i < choices.length; i++ )
			names[i] = choices[i].getDisplayName();
		return names;
	}

	@Test
	public void thePanelsOfferTheCompanyDefaults() throws Exception
	{
		Wizard wizard = run();

		WorkEnvironmentUserInputPanel workEnvironment = (WorkEnvironmentUserInputPanel) wizard.getWizardTree().findWizardBean( "workenvironmentarchicaduserinputpanel" );
		// Office is listed first and marked as the default, ahead of Home.
		assertArrayEquals( new String[] { "Office (Default)", "Home" }, workEnvironment.isActive() ? workEnvironment.getFactoryDefaults() : null );
		assertArrayEquals( new String[] { "C:\\Libs\\Standard", "\\\\server\\share\\Extra" }, choices( wizard, "defaultlibraryuserinputpanel" ) );
		assertArrayEquals( new String[] { "C:\\DXF\\A.xml", "Local\\B.xml" }, choices( wizard, "translatorlistxmluserinputpanel" ) );
		assertArrayEquals( new String[] { "Sub\\Two.XML" }, choices( wizard, "translatorsuserinputpanel" ) );
	}

	@Test
	public void aPanelStaysHiddenWithoutItsComponentOrItsCompanyDefaults() throws Exception
	{
		// Each override removes one panel's basis: a missing profile file, the inactive
		// componentOther, a missing list file, and a translators folder that does not exist.
		Wizard wizard = run( "setworkenvironmentuserinputpanel.defaultProfilePath = missing.xml",
			"setdefaultlibraryuserinputpanel.componentId = componentOther",
			"settranslatorlistxmluserinputpanel.translatorListXmlPath = missing.xml",
			"settranslatorsuserinputpanel.translatorsPath = " + temp.getRoot().getName() + "/NoTranslators" );

		for( String panel : new String[] { "workenvironmentarchicaduserinputpanel", "defaultlibraryuserinputpanel", "translatorlistxmluserinputpanel", "translatorsuserinputpanel" } )
			assertFalse( panel, wizard.getWizardTree().findWizardBean( panel ).isActive() );
	}
}
