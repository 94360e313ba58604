/*
 * Installs with a chosen Start menu folder and then runs an uninstall wizard against the same
 * temporary tree. The folder name must be stored in StartMenu.dat of the _uninst folder, with "
 * (x86)" appended for a 32-bit install when os.arch contains 64. It must be read back into the
 * start menu panel, and only the product's shortcut may be removed from that folder. Every run
 * starts with the shared settings from setUp: Windows 10, the file-backed registry and desktop,
 * and a product with an uninstaller.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Start menu folder (Windows): chosen on the panel, marked " (x86)" for a 32-bit install on a
 * 64-bit system, kept in StartMenu.dat of the uninstaller folder, read back at uninstall, where
 * the product's shortcuts are removed from it.
 */
public class StartMenuFolderTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File programs;
	private String[] settings;

	@Before
	public void setUp() throws Exception
	{
		File root = temp.getRoot();
		// The Common Programs value in the file-backed registry points at this folder, so the
		// Start menu folder and its shortcuts are expected under it.
		programs = new File( root, "desktop/AllUsersPrograms" );
		programs.mkdirs();
		WizardFile.write( new File( root, "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/Explorer/Shell Folders/Common Programs.val" ), programs.getPath() );
		// These lines lead every run: system options and IS_HOME first, then the product with its
		// uninstaller, so each test adds only its own beans.
		settings = new String[] { "-Dos.name=Windows 10", WizardFile.isHome( root, "WinRegistryUtils", "ShellLink" ),
			"-Dwizard.registry.dir=" + new File( root, "registry" ), "-Dwizard.desktop.dir=" + new File( root, "desktop" ),
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + new File( root, "AC" ),
			"product:ac/uninstaller = com.installshield.product.actions.UninstallerArchive" };
	}

	private Wizard run( String... beans ) throws Exception
	{
		String[] lines = new String[ settings.length + beans.length ];
		System.arraycopy( settings, 0, lines, 0, settings.length );
		System.arraycopy( beans, 0, lines, settings.length, beans.length );
		return WizardFile.run( temp.getRoot(), lines );
	}

	private Wizard install( String folder, String... more ) throws Exception
	{
		String[] beans = {
			"startmenudestinationgraphisoft = com.bellano.ishield.StartMenuDestinationBellano",
			"startmenudestinationgraphisoft.startMenuDestination = " + folder,
			"modify = com.bellano.ishield.ModifyStartMenuDestinationFolderTo32Bit",
			"install = com.installshield.product.wizardbeans.InstallAction",
			"store = com.bellano.ishield.CreateSelectedStartMenuFolderFile" };
		String[] lines = new String[ beans.length + more.length ];
		// The extra lines go in front of the install beans, and run puts the shared settings in
		// front of both.
		System.arraycopy( more, 0, lines, 0, more.length );
		System.arraycopy( beans, 0, lines, more.length, beans.length );
		return run( lines );
	}

	private File startMenuDat()
	{
		return new File( temp.getRoot(), "AC/_uninst/StartMenu.dat" );
	}

	@Test
	public void theChosenFolderIsStoredAndItsShortcutsRemovedAtUninstall() throws Exception
	{
		// On a 64-bit os.arch the 32-bit install must store Bellano AC (x86); elsewhere the name
		// is stored as given.
		String folder = System.getProperty( "os.arch" ).contains( "64" ) ? "Bellano AC (x86)" : "Bellano AC";
		install( "Bellano AC" );
		assertEquals( folder, WizardFile.read( startMenuDat() ) );

		File shortcut = new File( programs, folder + "/AC.lnk" );
		// Only AC.lnk targets the installed AC/AC.exe; Other.lnk targets something else and must
		// survive removing the AC menu.
		WizardFile.write( shortcut, "target=" + new File( temp.getRoot(), "AC/AC.exe" ) );
		WizardFile.write( new File( programs, folder + "/Other.lnk" ), "target=other" );
		// This second wizard reads the folder from StartMenu.dat into the inactive panel and
		// removes the AC shortcuts from that folder.
		Wizard wizard = run(
			"startmenudestinationgraphisoft = com.bellano.ishield.StartMenuDestinationBellano",
			"startmenudestinationgraphisoft.active = false",
			"restore = com.bellano.ishield.SetInstalledStartMenuFolder",
			"restore.shortcuts[0] = AC",
			"remove = com.bellano.ishield.DeleteStartmenuSectionWizardAction",
			"remove.menus[0] = AC" );

		assertEquals( folder, ( (StartMenuDestinationBellano) wizard.getWizardTree().findWizardBean( "startmenudestinationgraphisoft" ) ).getStartMenuDestination() );
		assertFalse( shortcut.exists() );
		assertTrue( new File( programs, folder + "/Other.lnk" ).exists() );
	}

	@Test
	public void a64BitInstallKeepsTheNameAndAnEmptyNameKeepsThePanel() throws Exception
	{
		// With the wow64mode64keywizardaction bean present the install counts as 64-bit, and the
		// name is stored without the suffix.
		install( "Bellano AC", "wow64mode64keywizardaction = com.installshield.wizard.WizardAction" );
		assertEquals( "Bellano AC", WizardFile.read( startMenuDat() ) );

		startMenuDat().delete();
		// A name of one space is refused: the run ends with exit code 1 and writes no
		// StartMenu.dat, which is why the file was deleted first.
		assertEquals( 1, install( " " ).getExitCode() );
		assertFalse( startMenuDat().exists() );
	}
}
