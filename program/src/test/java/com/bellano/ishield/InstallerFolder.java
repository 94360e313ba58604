package com.bellano.ishield;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.runner.WizardRunner;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputFieldChoice;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Runs a wizard file silently in a Java process of its own that starts in the given folder, as an
 * installer started from there: the beans that look for files beside the installer take them from
 * the working folder. The process has the given platform charset. Returns what the runner printed,
 * followed by a line "id.fields[i] = value [choice|choice|...]" for each field of each user input
 * panel and "shortcutId.selected = true|false" for each shortcut of a shortcut panel.
 */
final class InstallerFolder
{
	private InstallerFolder()
	{
	}

	static String run( File folder, String charset, String... lines ) throws Exception
	{
		File wizardFile = File.createTempFile( "run", ".wizard", folder );
		Files.write( wizardFile.toPath(), Arrays.asList( lines ), StandardCharsets.UTF_8 );
		Process process = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
			"-Dfile.encoding=" + charset, "-Djava.awt.headless=true", "-cp", System.getProperty( "java.class.path" ),
			InstallerFolder.class.getName(), "-silent", wizardFile.getPath() ).directory( folder ).redirectErrorStream( true ).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[ 8192 ];
		for( int n; ( n = in.read( buffer ) ) > 0; )
			out.write( buffer, 0, n );
		process.waitFor();
		return new String( out.toByteArray(), StandardCharsets.UTF_8 );
	}

	public static void main( String[] args ) throws Exception
	{
		PrintStream out = new PrintStream( new FileOutputStream( FileDescriptor.out ), true, "UTF-8" );
		Wizard wizard = WizardRunner.run( args, out );
		for( WizardBean bean : wizard.getWizardTree().getBeans() )
		{
			if( bean instanceof ShortcutPanelBellano )
			{
				ShortcutBellano[] shortcuts = ( (ShortcutPanelBellano) bean ).getShortcuts();
				for( int i = 0; i < shortcuts.length; i++ )
					out.println( shortcuts[i].getId() + ".selected = " + shortcuts[i].isSelected() );
			}
			if( !( bean instanceof UserInputPanel ) )
				continue;
			UserInputField[] fields = ( (UserInputPanel) bean ).getFields();
			for( int i = 0; i < fields.length; i++ )
			{
				StringBuilder line = new StringBuilder( bean.getBeanId() + ".fields[" + i + "] = " + fields[i].getValue() + " [" );
				UserInputFieldChoice[] choices = fields[i].getChoices();
				for( int c = 0; choices != null && c < choices.length; c++ )
					line.append( c > 0 ? "|" : "" ).append( choices[c].getDisplayName() );
				out.println( line.append( "]" ) );
			}
		}
		System.exit( wizard.getExitCode() );
	}
}
