package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.bellano.util.OS;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Mac walk of an installed tree (through the Mac file utils service) returns symbolic links
 * to folders but does not enter them: here the anchor file of GSAnchoredFiles is found once, not
 * a second time through a link to its folder, so the files are installed beside it.
 */
public class GSMacDirectoryIteratorTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private String osName;

	@Before
	public void setUp() throws Exception
	{
		osName = System.setProperty( "os.name", "Mac OS X" );
		forgetOS();
	}

	@After
	public void tearDown() throws Exception
	{
		System.setProperty( "os.name", osName );
		forgetOS();
	}

	/** OS keeps the system it found first; it has to look again after os.name changed. */
	private static void forgetOS() throws Exception
	{
		Field os = OS.class.getDeclaredField( "theOS" );
		os.setAccessible( true );
		os.set( null, null );
	}

	@Test
	public void linksToFoldersAreNotEntered() throws Exception
	{
		File source = temp.newFolder( "source" );
		WizardFile.write( new File( source, "plugin.bundle" ), "plugin" );
		File home = temp.newFolder( "ArchiCAD 13" );
		WizardFile.write( new File( home, "app/bin/ArchiCAD.app" ), "anchor" );
		Files.createSymbolicLink( new File( home, "bin alias" ).toPath(), Paths.get( "app/bin" ) );

		WizardFile.run( temp.getRoot(), WizardFile.isHome( temp.getRoot(), "GSMacUtils" ),
			"-Dwizard.vpd.file=" + new File( temp.getRoot(), "vpd.properties" ),
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + home,
			"product:ac/anchored = com.bellano.ishield.GSAnchoredFiles",
			"product:anchored.source = " + source,
			"product:anchored.anchor = ArchiCAD.app" );

		assertEquals( "plugin", WizardFile.read( new File( home, "app/bin/plugin.bundle" ) ) );
	}
}
