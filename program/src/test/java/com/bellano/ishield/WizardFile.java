package com.bellano.ishield;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs a wizard file silently through the stand-in host's runner, as the host runs the beans.
 * Lines of the form "-Dname=value" are settings for the run; the settings are restored after it.
 */
final class WizardFile
{
	private WizardFile()
	{
	}

	static Wizard run( File folder, String... lines ) throws Exception
	{
		List<String> args = new ArrayList<String>();
		List<String> beans = new ArrayList<String>();
		args.add( "-silent" );
		for( String line : lines )
			( line.startsWith( "-D" ) ? args : beans ).add( line );
		File wizardFile = File.createTempFile( "run", ".wizard", folder );
		Files.write( wizardFile.toPath(), beans, StandardCharsets.UTF_8 );
		args.add( wizardFile.getPath() );
		Properties saved = (Properties) System.getProperties().clone();
		try
		{
			return WizardRunner.run( args.toArray( new String[ args.size() ] ), new PrintStream( new ByteArrayOutputStream() ) );
		}
		finally
		{
			System.setProperties( saved );
		}
	}

	/**
	 * An IS_HOME folder whose "lib" holds the named native stand-ins, for the services that the
	 * beans put into the build.
	 */
	static String isHome( File folder, String... libraries ) throws IOException
	{
		File lib = new File( folder, "ishome/lib" );
		lib.mkdirs();
		for( String library : libraries )
		{
			String file = System.mapLibraryName( library );
			Files.copy( new File( System.getProperty( "java.library.path" ), file ).toPath(), new File( lib, file ).toPath(), StandardCopyOption.REPLACE_EXISTING );
		}
		return "-Dis.home=" + lib.getParent();
	}

	static void write( File file, String text ) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
	}

	static String read( File file ) throws IOException
	{
		return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
	}
}
