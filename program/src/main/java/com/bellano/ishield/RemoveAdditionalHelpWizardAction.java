/*
 * Edits an additional help HTML file under the install location, as an asynchronous wizard action.
 * execute locates the file; getHtmFileEncoding reads its declared encoding and maps it to a Java
 * charset name. getFileBody reads the text in that charset, and writeFileBody writes the edited
 * text back in the same charset. The edit removes the extension's <ADD name=...> line and, when no
 * such entries remain, uncomments a commented-out Body div.
 */
package com.bellano.ishield;

import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;

public class RemoveAdditionalHelpWizardAction extends AsynchronousWizardAction
{
	/**
	 * Parallel to JAVAENCODINGS: the name found in the file is matched here case-insensitively and
	 * the entry at the same index is used, e.g. shift_jis maps to SJIS; repeated names map to the
	 * same Java name.
	 */
	private static final String[] HTMENCODINGS = { "Windows-1252", "Windows-1252", "gb2312", "Windows-1252", "windows-1250", "Windows-1252", "Windows-1252", "Windows-1252", "Windows-1252", "windows-1253", "windows-1250", "Windows-1252", "Windows-1252", "shift_jis", "euc-kr", "Windows-1252", "Windows-1252", "Windows-1252", "windows-1250", "Windows-1252", "windows-1251", "Windows-1252", "Windows-1252", "big5", "Windows-1254", "Windows-1252", "utf-8" };
	private static final String[] JAVAENCODINGS = { "Cp1252", "Cp1252", "EUC_CN", "Cp1252", "Cp1250", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1253", "Cp1250", "Cp1252", "Cp1252", "SJIS", "EUC_KR", "Cp1252", "Cp1252", "Cp1252", "Cp1250", "Cp1252", "Cp1251", "Cp1252", "Cp1252", "Big5", "Cp1254", "Cp1252", "UTF8" };

	private String  additionalHelpFile = "";
	private String  setupExtension     = "";

	public void execute( WizardBeanEvent event )
	{
		GSFileList fileList = GSFileListCache.getFileList( new File( resolveString( "$P(absoluteInstallLocation)" ) ) ).filter( "_backup" ).filter( "PreviousLP_XMLConverter" ).filter( "Start BIM Server Control Center.app" ).filter( "uninstaller.app" );

		File[] f = null;
		// Only the first match is edited; an ambiguous match is logged, leaving f null so execute
		// stops.
		try { f = fileList.searchMore( new File( additionalHelpFile ) ); }
		catch( GSFileList.MulipleMatchesException e ) { logEvent( this, "err", e ); }
		if( f == null ) return;
		if( f.length == 0 ) return;

		String  foundFilePath = f[0].getAbsolutePath();
		String  encoding      = getHtmFileEncoding( foundFilePath );
		String  foundFileBody = getFileBody( foundFilePath, encoding );
		int     posend;
		// A file without a Body div is left untouched.
		int     pos = foundFileBody.indexOf( "<div class=\"Body\"" );
		if( pos == -1 ) return;

		// Remove the Contents link to the extension
		pos = foundFileBody.indexOf( "      <ADD name=" + setupExtension + " />" );
		if( pos == -1 ) return;
		// The line must end in CRLF, and the 2 added skip it so the whole line goes: "a\r\n
		// <ADD name=X />\r\nb" becomes "a\r\nb". A file with LF-only line ends stops here
		// unchanged.
		posend = foundFileBody.indexOf( "\r\n", pos );
		if( posend == -1 ) return;
		posend += 2;
		foundFileBody = foundFileBody.substring( 0, pos ) + foundFileBody.substring( posend );

		// Uncomment the Additional Help link if it was commented
		if( foundFileBody.indexOf( "<ADD name=" ) == -1 && ( pos = foundFileBody.indexOf( "<!-- <div class=\"Body\"" ) ) != -1 && ( posend = foundFileBody.indexOf( "</div> -->", pos ) ) != -1 )
		{
			// pos is at "<!-- " (5 chars, skipped), posend moves past "</div>" (6 chars), and the
			// 4 chars " -->" after it are dropped, so "<!-- <div class="Body">x</div> -->" becomes
			// "<div class="Body">x</div>".
			posend += 6;
			foundFileBody = foundFileBody.substring( 0, pos ) + foundFileBody.substring( pos + 5, posend ) + foundFileBody.substring( posend + 4 );
		}

		// Reached only after the ADD line was found and removed.
		writeFileBody( foundFilePath, foundFileBody, encoding );
	}

	/**
	 * Reads the whole file with the platform default charset just to find the first encoding="..."
	 * value. Returns the matching Java charset name, or "" when the attribute is missing, the name
	 * is not in HTMENCODINGS, or reading fails.
	 */
	private String getHtmFileEncoding( String filePath )
	{
		try
		{
			StringBuffer buffer = new StringBuffer();

			FileInputStream fis = new FileInputStream( filePath );
			InputStreamReader isr = new InputStreamReader( fis );
			Reader in = new BufferedReader( isr );

			int ch;
			while( ( ch = in.read() ) > -1 ) buffer.append( ( char )ch );
			in.close();

			String temp = buffer.toString();
			int pos = temp.indexOf( "encoding=\"" );
			if( pos == -1 ) return "";
			// 10 is the length of encoding=" so the search for the closing quote starts right
			// after the value's opening quote.
			int pos2 = temp.indexOf( "\"", pos + 10 );
			if( pos2 == -1 ) return "";
			String encoding = temp.substring( pos + 10, pos2 );
			for( int i = 0; i < HTMENCODINGS.length; i++ )
				if( HTMENCODINGS[i].equalsIgnoreCase( encoding ) ) return JAVAENCODINGS[i];
			return "";
		}
		catch( IOException ex )
		{
			return "";
		}
	}

	/**
	 * Reads the whole file in the given charset; any IOException, including one for an unsupported
	 * charset name, yields an empty body, which makes execute stop before writing.
	 */
	private String getFileBody( String filePath, String encoding )
	{
		String temp = "";

		try
		{
			StringBuffer buffer = new StringBuffer();

			FileInputStream fis = new FileInputStream( filePath );
			InputStreamReader isr;
			try { isr = new InputStreamReader( fis, encoding ); }
			catch( IOException e ) { fis.close(); throw e; }
			Reader in = new BufferedReader( isr );

			int ch;
			while( ( ch = in.read() ) > -1 ) buffer.append( ( char )ch );
			in.close();

			temp = buffer.toString();
		}
		catch( IOException ex ) { temp = ""; }

		return temp;
	}

	/**
	 * Overwrites the file in place with the encoding it was read in. IOExceptions are logged.
	 */
	private void writeFileBody( String filePath, String fileBody, String encoding )
	{
		try
		{
			File dest = new File( filePath );
			// Opening the stream truncates the existing file before the new body is written.
			FileOutputStream out = new FileOutputStream( dest );
			try
			{
				OutputStreamWriter osw = new OutputStreamWriter( out, encoding );

				osw.write( fileBody, 0, fileBody.length() );

				// Closing the writer flushes its buffered encoded bytes; the finally block closes
				// the underlying stream even if encoding or writing fails.
				osw.close();
			}
			finally { out.close(); }
		}
		catch( IOException ex ) { logEvent( this, "err", ex ); }
	}

	public void setAdditionalHelpFile( String additionalHelpFile )
	{
		this.additionalHelpFile = additionalHelpFile;
	}

	public String getAdditionalHelpFile()
	{
		return additionalHelpFile;
	}

	public void setSetupExtension( String setupExtension )
	{
		this.setupExtension = setupExtension;
	}

	public String getSetupExtension()
	{
		return setupExtension;
	}

	/**
	 * Packages the directory iterator and file list cache helpers that execute relies on; failures
	 * are logged.
	 */
	public void build( WizardBuilderSupport support )
	{
		super.build( support );

		try
		{
			GSPackageBuilder.buildPackage( support, GSDirectoryIteratorPackage.class.getName() );
			GSPackageBuilder.buildPackage( support, GSFileListCachePackage.class.getName() );
		}
		catch( IOException ioex )
		{
			logEvent( this, "err", ioex );
		}
	}
}
