/*
 * setUp writes two sets of content, one for the company and one for the product, with different
 * text in each. product describes an installation whose library and profile components each have
 * the product's files action and an inactive company copy action. install runs the chooser beans,
 * the two panels with the given choices, and the actions that apply them, then InstallAction. The
 * byComponent beans tie each component to its files action and copy action by id. Tests read back
 * which content was installed, the record in _uninst/CompanyDefaults.dat, and which files actions
 * a later run turned off.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.Wizard;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The company's default library and work environment, in the folder CompanyDefaults beside the
 * installer (the working folder): with the "factory" choice they are copied instead of the
 * product's own, and CompanyDefaults.dat names the beans that chose so, for
 * TurnOffCompanyDefaultsFilesActions to turn the product's files actions off again later.
 */
public class CompanyDefaultsTest
{
	/**
	 * The same guid in Default.xml and Profiles/Office.xml, so Office is the default profile.
	 */
	private static final String GUID = "{00000000-0000-0000-0000-000000000001}";

	private static final File COMPANY_DEFAULTS = new File( "CompanyDefaults" );
	private static boolean madeCompanyDefaults;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder( COMPANY_DEFAULTS );
	/**
	 * Absolute, because product paths are built from it and the wizard runs with it as its folder.
	 */
	private File folder;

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

	@Before
	public void setUp() throws Exception
	{
		folder = temp.getRoot().getAbsoluteFile();
		// The text "company" or "own" in each file shows later which one was copied.
		WizardFile.write( new File( folder, "Library.xml" ), "<LibraryLocations>file:///C:/Libraries/Company</LibraryLocations>" );
		WizardFile.write( new File( folder, "Company.lcf" ), "company" );
		WizardFile.write( new File( folder, "Own.lcf" ), "own" );
		WizardFile.write( new File( folder, "Default.xml" ), "<DefaultProfileRef guid=" + GUID + "/>" );
		WizardFile.write( new File( folder, "Profiles/Office.xml" ), "<Profile guid=" + GUID + "/>" );
		WizardFile.write( new File( folder, "OwnProfiles/Standard.xml" ), "standard" );
	}

	/**
	 * installed sets both components' installed flag; the record file lies in the temporary
	 * folder, so runs in one test share it.
	 */
	private String[] product( boolean installed )
	{
		String cd = folder.getAbsolutePath();
		return new String[] {
			"-Dwizard.vpd.file=" + new File( folder, "vpd.properties" ),
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + new File( folder, "install" ),
			"product:ac/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:ac/main = com.installshield.product.ProductFeature",
			"product:ac/main/library = com.installshield.product.ProductComponent",
			"product:library.installed = " + installed,
			"product:ac/main/library/libraryfiles = com.installshield.product.actions.CopyFile",
			"product:libraryfiles.source = " + cd + "/Own.lcf",
			"product:libraryfiles.target = .",
			"product:ac/main/library/copydefaultlibrary = com.bellano.ishield.CopyDefaultLibraryProductAction",
			"product:copydefaultlibrary.active = false",
			"product:copydefaultlibrary.source = " + cd + "/Company.lcf",
			"product:copydefaultlibrary.target = Library/Default",
			"product:ac/main/profiles = com.installshield.product.ProductComponent",
			"product:profiles.installed = " + installed,
			"product:ac/main/profiles/profilefiles = com.installshield.product.actions.CopyDirectory",
			"product:profilefiles.source = " + cd + "/OwnProfiles",
			"product:profilefiles.target = Profiles",
			"product:ac/main/profiles/copyworkenvironment = com.bellano.ishield.CopyWorkEnvironmentProductAction",
			"product:copyworkenvironment.active = false",
			"product:copyworkenvironment.source = " + cd + "/Profiles",
			"product:copyworkenvironment.target = Profiles" };
	}

	/**
	 * Each choice becomes the value of its panel's field; "factory" picks the company content.
	 */
	private Wizard install( String libraryChoice, String profileChoice ) throws Exception
	{
		return WizardFile.run( folder, concat( new String[] {
			"libraryby = com.bellano.ishield.SetDefaultLibraryUserInputPanelByComponent",
			"libraryby.componentId = library",
			"libraryby.filesActionId = libraryfiles",
			"libraryby.copyDefaultLibraryProductActionId = copydefaultlibrary",
			"setdefaultlibraryuserinputpanel = com.bellano.ishield.SetDefaultLibraryUserInputPanel",
			"setdefaultlibraryuserinputpanel.defaultLibrariesPath = " + folder.getName() + "/Library.xml",
			"defaultlibraryuserinputpanel = com.bellano.ishield.UserInputPanelBellano",
			"defaultlibraryuserinputpanel.fields[0].type = 6",
			"defaultlibraryuserinputpanel.fields[0].value = " + libraryChoice,
			"defaultlibraryuserinputpanel.fields[1].type = 1",
			"defaultlibraryuserinputpanel.fields[2].type = 9",
			"setdefaultlibraryactions = com.bellano.ishield.SetDefaultLibraryActions",
			"profilesby = com.bellano.ishield.SetWorkEnvironmentUserInputPanelByComponent",
			"profilesby.componentId = profiles",
			"profilesby.setWorkEnvironmentUserInputPanelWizardActionId = setworkenvironmentarchicaduserinputpanel",
			"profilesby.workEnvironmentUserInputPanelId = workenvironmentarchicaduserinputpanel",
			"profilesby.setWorkEnvironmentActionsWizardActionId = setworkenvironmentarchicadactions",
			"profilesby.filesActionId = profilefiles",
			"profilesby.copyWorkEnvironmentProductActionId = copyworkenvironment",
			"setworkenvironmentarchicaduserinputpanel = com.bellano.ishield.SetWorkEnvironmentUserInputPanel",
			"setworkenvironmentarchicaduserinputpanel.workEnvironmentUserInputPanelId = workenvironmentarchicaduserinputpanel",
			"setworkenvironmentarchicaduserinputpanel.defaultProfilePath = " + folder.getName() + "/Default.xml",
			"setworkenvironmentarchicaduserinputpanel.profilesFolderPath = " + folder.getName() + "/Profiles",
			"workenvironmentarchicaduserinputpanel = com.bellano.ishield.WorkEnvironmentUserInputPanel",
			"workenvironmentarchicaduserinputpanel.fields[0].type = 1",
			"workenvironmentarchicaduserinputpanel.fields[1].type = 10",
			"workenvironmentarchicaduserinputpanel.fields[1].value = " + profileChoice,
			"workenvironmentarchicaduserinputpanel.fields[2].type = 9",
			"setworkenvironmentarchicadactions = com.bellano.ishield.SetWorkEnvironmentActions",
			"install = com.installshield.product.wizardbeans.InstallAction" }, product( false ) ) );
	}

	private static String[] concat( String[] a, String[] b )
	{
		String[] all = new String[ a.length + b.length ];
		System.arraycopy( a, 0, all, 0, a.length );
		System.arraycopy( b, 0, all, a.length, b.length );
		return all;
	}

	private File file( String path )
	{
		// Paths inside the product's install location.
		return new File( folder, "install/" + path );
	}

	@Test
	public void theFactoryChoiceCopiesTheCompanyDefaultsAndLaterTurnsTheProductFilesOff() throws Exception
	{
		install( "factory", "factory" );

		assertEquals( "company", WizardFile.read( file( "Library/Default/Company.lcf" ) ) );
		// With the factory choice the product's own library file is not installed.
		assertFalse( file( "Own.lcf" ).exists() );
		// CopyDirectory puts the company Profiles folder inside the Profiles target, and only
		// Office.xml is there, so the product's Standard.xml was not copied.
		assertArrayEquals( new String[] { "Office.xml" }, file( "Profiles/Profiles" ).list() );
		// The record holds both bean ids, each in angle brackets, library first.
		assertEquals( "<setdefaultlibraryactions><setworkenvironmentarchicadactions>", WizardFile.read( file( "_uninst/CompanyDefaults.dat" ) ) );

		// A later run over the installed product: the beans named in CompanyDefaults.dat turn
		// their files actions off.
		Wizard wizard = WizardFile.run( folder, concat( new String[] {
			"turnoff = com.bellano.ishield.TurnOffCompanyDefaultsFilesActions",
			"setdefaultlibraryactions = com.bellano.ishield.SetDefaultLibraryActions",
			"setdefaultlibraryactions.filesActionId = libraryfiles",
			"setworkenvironmentarchicadactions = com.bellano.ishield.SetWorkEnvironmentActions",
			"setworkenvironmentarchicadactions.filesActionId = profilefiles" }, product( true ) ) );
		// The product service reports the properties as the later run left them.
		ProductService products = (ProductService) wizard.getServices().getService( "productService" );
		assertEquals( Boolean.FALSE, products.getProductBeanProperty( null, "libraryfiles", "active" ) );
		assertEquals( Boolean.FALSE, products.getProductBeanProperty( null, "profilefiles", "active" ) );
	}

	@Test
	public void anotherChoiceInstallsTheProductFilesAndTakesTheRecordBack() throws Exception
	{
		install( "factory", "factory" );
		// A second install over the first, this time with another library choice.
		install( "bellano", "factory" );

		// The product's own library file is installed again.
		assertEquals( "own", WizardFile.read( file( "Own.lcf" ) ) );
		// Only the work environment entry is left in the record.
		assertEquals( "<setworkenvironmentarchicadactions>", WizardFile.read( file( "_uninst/CompanyDefaults.dat" ) ) );
	}

	@Test
	public void withoutCompanyTranslatorFilesTheThirdSetupTypeGoes() throws Exception
	{
		// A folder with a subfolder and no files, which does not count as company translators.
		new File( folder, "Translators/Empty" ).mkdirs();
		String[] wizard = {
			"setupTypes = com.bellano.ishield.SetupTypePanelBellano",
			"setupTypes.setupTypes[0].id = typical",
			"setupTypes.setupTypes[1].id = custom",
			"setupTypes.setupTypes[2].id = companydefaults",
			"settranslatorsuserinputpanel = com.bellano.ishield.SetTranslatorsUserInputPanel",
			"settranslatorsuserinputpanel.active = false",
			"settranslatorsuserinputpanel.translatorsPath = " + folder.getName() + "/Translators",
			"setadvanced = com.bellano.ishield.SetAdvancedSetupTypeWizardAction" };
		// Two setup types remain, so the company defaults type is gone.
		assertEquals( 2, setupTypes( WizardFile.run( folder, wizard ) ) );

		// One file in a nested folder is enough to keep all three types.
		WizardFile.write( new File( folder, "Translators/Empty/DXF/dxf.xml" ), "dxf" );
		assertEquals( 3, setupTypes( WizardFile.run( folder, wizard ) ) );
	}

	private static int setupTypes( Wizard wizard )
	{
		// The count of setup types still on the panel after the run.
		return ( (SetupTypePanelBellano) wizard.getWizardTree().findWizardBean( "setupTypes" ) ).getSetupTypes().length;
	}
}
