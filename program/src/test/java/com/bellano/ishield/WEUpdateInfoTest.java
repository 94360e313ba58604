/*
 * Each test builds wizard lines from finder actions, a setup type and panel beans. run() then adds
 * the IS home, the vpd file, the registry folder and the product installed at ArchiCAD 13 with its
 * uninstaller in Uninstall.AC, and runs them through WizardFile. Earlier packages are faked in two
 * ways: lines in vpd.properties, and registry keys under HKEY_CURRENT_USER whose default value is
 * a program path. After a run the tests read the finders' results, the panel's second field as the
 * answer, the XML file and the WEUpdate.dat marker.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "Update the work environment of the earlier version?": asked when a finder action found an
 * earlier package (installer registry or Windows registry, whose existence it does not check), or
 * always for the advanced setup type; the answer is recorded into the installed
 * WorkEnvironmentUpdateInfo.xml and the uninstaller folder's WEUpdate.dat.
 */
public class WEUpdateInfoTest
{
	/**
	 * Field 0 is of type 1, and field 1 is of type 6 with a starting value of "no"; field 1 holds
	 * the answer that answer() reads.
	 */
	private static final String PANEL[] = {
		"WEUpdateInfoPanel = com.bellano.ishield.GSUserInputPanel",
		"WEUpdateInfoPanel.fields[0].type = 1",
		"WEUpdateInfoPanel.fields[1].type = 6",
		"WEUpdateInfoPanel.fields[1].value = no" };

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** A finder action for ArchiCAD 12.0 INT R1 of type FULL, the given country, from both registry views. */
	private static List<String> finder( int n, String country )
	{
		// The numeric suffix gives each finder a distinct bean id, so several can sit in one
		// wizard.
		String id = "graphisoftinstalledarchicadpackagefinderaction" + n;
		List<String> lines = new ArrayList<String>();
		lines.add( id + " = com.bellano.ishield.GSInstalledArchiCADPackageFinderNoExistCheckAction" );
		// These are the codes a found package is matched against; only productCountry varies
		// between callers.
		String[] properties = { "productCode = AC", "productPlatformCode = W", "productVersionMajorCode = 12",
			"productVersionMinorCode = 00", "productCountryCode = INT", "productSubTypeCode = 5", "productReleaseCode = R",
			"productReleaseNumber = 3", "productName = ArchiCAD", "productCountry = " + country, "productRelease = R1",
			"productType = FULL", "productPlatform = 3264" };
		for( String property : properties )
			lines.add( id + ".finder." + property );
		return lines;
	}

	private Wizard run( List<String> lines ) throws Exception
	{
		List<String> all = new ArrayList<String>( lines );
		// The vpd file and the registry folder lie in the temporary folder, so each run sees only
		// the entries the test wrote.
		all.add( WizardFile.isHome( temp.getRoot(), "WinRegistryUtils" ) );
		all.add( "-Dwizard.vpd.file=" + new File( temp.getRoot(), "vpd.properties" ) );
		all.add( "-Dwizard.registry.dir=" + new File( temp.getRoot(), "registry" ) );
		all.add( "product:ac = com.installshield.product.Product" );
		all.add( "product:ac.installLocation = " + new File( temp.getRoot(), "ArchiCAD 13" ) );
		all.add( "product:ac/uninstaller = com.installshield.product.actions.UninstallerArchive" );
		all.add( "product:uninstaller.installLocation = Uninstall.AC" );
		return WizardFile.run( temp.getRoot(), all.toArray( new String[ all.size() ] ) );
	}

	private void register( String subKey, String exe ) throws Exception
	{
		// Each registered package is a subkey of SOFTWARE\Bellano\ArchiCAD named like "ArchiCAD
		// 12.0.3 INT R1", with the program path as its default value.
		WizardFile.write( new File( temp.getRoot(), "registry/HKEY_CURRENT_USER/SOFTWARE/Bellano/ArchiCAD/" + subKey + "/(default).val" ), exe );
	}

	private static String answer( Wizard wizard )
	{
		return ( (GSUserInputPanel) wizard.getWizardTree().findWizardBean( "WEUpdateInfoPanel" ) ).getFields()[1].getValue();
	}

	@Test
	public void anEarlierVersionFoundIsAskedAndTheAnswerRecorded() throws Exception
	{
		File install = new File( temp.getRoot(), "ArchiCAD 13" );
		File xml = new File( install, "Defaults/WorkEnvironmentUpdateInfo.xml" );
		WizardFile.write( xml, "<Info>\n  <ConvertPreviousItems>0</ConvertPreviousItems>\n</Info>\n" );
		new File( install, "Uninstall.AC" ).mkdirs();
		register( "ArchiCAD 12.0.3 INT R1", "/old/ArchiCAD 12/ArchiCAD.exe" );

		// Finder 1 asks for country GER and finder 2 for INT, while the registered package is INT,
		// so the expected hit is finder 2's.
		List<String> lines = new ArrayList<String>( finder( 1, "GER" ) );
		lines.addAll( finder( 2, "INT" ) );
		lines.add( "setupTypes = com.bellano.ishield.SetupTypePanelBellano" );
		lines.add( "setupTypes.selectedSetupTypeId = typical" );
		lines.add( "setweupdateinfopanel = com.bellano.ishield.SetWEUpdateInfoPanelWizardAction" );
		lines.addAll( Arrays.asList( PANEL ) );
		lines.add( "writeweupdateinfoxml = com.bellano.ishield.WriteWEUpdateInfoXml" );
		lines.add( "writeweupdateinfoxml.fileRelativePath = Defaults" );
		Wizard wizard = run( lines );

		GSInstalledArchiCADPackageFinderNoExistCheckAction found = (GSInstalledArchiCADPackageFinderNoExistCheckAction) wizard.getWizardTree().findWizardBean( "graphisoftinstalledarchicadpackagefinderaction2" );
		// The install location is the folder of the registered program path; nothing checks that
		// it exists.
		assertEquals( new File( "/old/ArchiCAD 12" ), found.getProduct().getProductInstallLocation() );
		assertEquals( "yes", answer( wizard ) );
		// The "yes" answer turns ConvertPreviousItems from 0 to 1, and the rest of the file is
		// kept exactly.
		assertEquals( "<Info>\n  <ConvertPreviousItems>1</ConvertPreviousItems>\n</Info>\n", WizardFile.read( xml ) );
		assertEquals( "weUpdate", WizardFile.read( new File( install, "Uninstall.AC/WEUpdate.dat" ) ) );
	}

	@Test
	public void withoutAnEarlierVersionOnlyTheAdvancedSetupTypeAsks() throws Exception
	{
		File install = new File( temp.getRoot(), "ArchiCAD 13" );
		new File( install, "Uninstall.AC" ).mkdirs();
		// Both rounds share the temporary folder and write no vpd or registry entries, so no
		// finder hits and only the setup type decides.
		for( String setupType : new String[] { "typical", "advanced" } )
		{
			List<String> lines = new ArrayList<String>( finder( 1, "INT" ) );
			lines.add( "setupTypes = com.bellano.ishield.SetupTypePanelBellano" );
			lines.add( "setupTypes.selectedSetupTypeId = " + setupType );
			lines.add( "setweupdateinfopanel = com.bellano.ishield.SetWEUpdateInfoPanelWizardAction" );
			lines.addAll( Arrays.asList( PANEL ) );
			lines.add( "writeweupdateinfoxml = com.bellano.ishield.WriteWEUpdateInfoXml" );
			Wizard wizard = run( lines );

			GSUserInputPanel panel = (GSUserInputPanel) wizard.getWizardTree().findWizardBean( "WEUpdateInfoPanel" );
			// The assertion message is the setup type, which names the failing round.
			assertEquals( setupType, setupType.equals( "advanced" ), panel.isActive() );
			assertEquals( setupType, setupType.equals( "advanced" ) ? "yes" : "no", answer( wizard ) );
		}
		// Without the XML file the marker is still written.
		assertEquals( "weUpdate", WizardFile.read( new File( install, "Uninstall.AC/WEUpdate.dat" ) ) );

		// SetWEUpdateInfoWizardAction alone, with no finder and no setup type, still turns the
		// answer to "yes".
		List<String> lines = new ArrayList<String>( Arrays.asList( PANEL ) );
		lines.add( "setweupdateinfo = com.bellano.ishield.SetWEUpdateInfoWizardAction" );
		assertEquals( "yes", answer( run( lines ) ) );
	}

	@Test
	public void anXmlWithoutTheTagIsLeftAsItIs() throws Exception
	{
		File xml = new File( temp.getRoot(), "ArchiCAD 13/Defaults/WorkEnvironmentUpdateInfo.xml" );
		WizardFile.write( xml, "<Info>\n  <OtherItems>0</OtherItems>\n</Info>\n" );

		run( Arrays.asList( "writeweupdateinfoxml = com.bellano.ishield.WriteWEUpdateInfoXml", "writeweupdateinfoxml.fileRelativePath = Defaults" ) );

		// Without a ConvertPreviousItems tag, the file is left unchanged.
		assertEquals( "<Info>\n  <OtherItems>0</OtherItems>\n</Info>\n", WizardFile.read( xml ) );
	}

	@Test
	public void theFinderMatchesCodesVersionCountryReleaseAndSubtype() throws Exception
	{
		// Each line registers a package in the vpd file. Only the first line is expected to match.
		// Each of the others differs from it in one place: the fourth version field (4 for 3), the
		// country GER, or the platform letter M in place of W.
		String[] installed = {
			"AC111W22212330044INT56666R7000|12|0|3|0|1|||ArchiCAD 12||||/vpd/match",
			"AC111W22212330044INT56666R7000|12|0|4|0|1|||ArchiCAD 12||||/vpd/otherrelease",
			"AC111W22212330044GER56666R7000|12|0|3|0|1|||ArchiCAD 12||||/vpd/othercountry",
			"AC111M22212330044INT56666R7000|12|0|3|0|1|||ArchiCAD 12||||/vpd/otherplatform" };
		WizardFile.write( new File( temp.getRoot(), "vpd.properties" ), String.join( "\n", installed ) + "\n" );
		register( "ArchiCAD 12.0.3 GER v1", "/reg/ger/ArchiCAD.exe" );
		register( "ArchiCAD 12.0.3 INT R1 DEMO", "/reg/demo/ArchiCAD.exe" );
		register( "ArchiCAD 12.1.0 INT R1", "/reg/minor/ArchiCAD.exe" );
		register( "ArchiCAD 13.0.3 INT R1", "/reg/major/ArchiCAD.exe" );
		register( "PlotMaker 12.0.3 INT R1", "/reg/product/ArchiCAD.exe" );
		register( "ArchiCAD 12.0.3 INT R2", "/reg/release/ArchiCAD.exe" );

		// The finder is given country GEN; the expectations below show which vpd lines and
		// registry keys still match.
		Wizard wizard = run( finder( 1, "GEN" ) );

		GSInstalledArchiCADPackageFinderNoExistCheckAction action = (GSInstalledArchiCADPackageFinderNoExistCheckAction) wizard.getWizardTree().findWizardBean( "graphisoftinstalledarchicadpackagefinderaction1" );
		assertEquals( new File( "/vpd/match" ), action.getRealInstalledProduct().getProductInstallLocation() );
		// Of the six registry keys only /reg/ger is found. The others differ from the finder's
		// values by the DEMO suffix, the minor version, the major version, the product name or
		// release R2.
		assertEquals( new File( "/reg/ger" ), action.getOnlyRegisteredProduct().getProductInstallLocation() );
		assertEquals( 1, action.getRealInstalledOccurrenceFound() );
		assertEquals( 1, action.getOnlyRegisteredOccurrenceFound() );
		// The total counts the installed and the registered hits together: 1 + 1 = 2.
		assertEquals( 2, action.getOccurrenceFound() );
	}
}
