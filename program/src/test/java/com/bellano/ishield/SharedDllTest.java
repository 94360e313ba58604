/*
 * Runs one wizard up to three times against a single installed Shared.dll to check
 * GSWindowsSharedFiles. A missing file must be installed, an older one replaced even while a
 * stream still holds it open, and a newer one left alone. A second test runs the wizard without
 * the FileUtils service and checks that the older file is still replaced.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Shared DLLs (GSWindowsSharedFiles): installed where missing, an older one replaced through the
 * Windows file utils service even while it is loaded, a newer one kept.
 */
public class SharedDllTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void aMissingOrOlderDllIsInstalledANewerOneKept() throws Exception
	{
		String isHome = WizardFile.isHome( temp.getRoot(), "FileUtils" );
		File entry = new File( temp.getRoot(), "ishome/dll/Shared.dll" );
		WizardFile.write( entry, "v2" );
		// The entry's modification time of 1000000000000 is later than the 900000000000 given to
		// the installed copy below, so the installed v1 counts as older.
		entry.setLastModified( 1000000000000L );
		File installed = new File( temp.getRoot(), "AC/Shared.dll" );
		String[] wizard = { isHome,
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + installed.getParent(),
			"product:ac/shared = com.bellano.ishield.GSWindowsSharedFiles",
			"product:shared.files[0] = dll/Shared.dll" };

		WizardFile.run( temp.getRoot(), wizard );
		assertEquals( "v2", WizardFile.read( installed ) );

		WizardFile.write( installed, "v1" );
		installed.setLastModified( 900000000000L );
		// This stream, opened before the second run, stands for the loaded DLL; reading v1 from it
		// afterwards shows that the open handle kept the old content while the file on disk became
		// v2.
		InputStream loaded = new FileInputStream( installed );
		WizardFile.run( temp.getRoot(), wizard );
		assertEquals( "v2", WizardFile.read( installed ) );
		byte[] old = new byte[2];
		loaded.read( old );
		loaded.close();
		assertEquals( "v1", new String( old, "UTF-8" ) );

		// v3 gets no explicit timestamp, so its modification time is the current time, later than
		// the entry's, and the run must keep it.
		WizardFile.write( installed, "v3" );
		WizardFile.run( temp.getRoot(), wizard );
		assertEquals( "v3", WizardFile.read( installed ) );
	}

	@Test
	public void anOlderDllIsReplacedWithoutTheFileUtilsService() throws Exception
	{
		File entry = new File( temp.getRoot(), "ishome/dll/Shared.dll" );
		WizardFile.write( entry, "v2" );
		entry.setLastModified( 1000000000000L );
		File installed = new File( temp.getRoot(), "AC/Shared.dll" );
		WizardFile.write( installed, "v1" );
		installed.setLastModified( 900000000000L );

		// Here isHome is given no service names, so the older copy has to be replaced without the
		// Windows file utils service.
		WizardFile.run( temp.getRoot(), WizardFile.isHome( temp.getRoot() ),
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + installed.getParent(),
			"product:ac/shared = com.bellano.ishield.GSWindowsSharedFiles",
			"product:shared.files[0] = dll/Shared.dll" );
		assertEquals( "v2", WizardFile.read( installed ) );
	}
}
