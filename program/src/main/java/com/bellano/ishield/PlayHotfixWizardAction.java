/*
 * Works out the search language for a hotfix run and prints it together with the auto and
 * nowarning settings. The wizard fills the string properties through the setters before execute
 * runs. execute then strips quotes from logLocation and, when SearchLanguage.txt exists in that
 * folder, replaces searchLanguage with the first three characters of that file. readFileBody reads
 * the file, using the three byte-order-mark probes to choose a charset and to drop the mark.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PlayHotfixWizardAction extends WizardAction
{
	/**
	 * Properties start as empty strings, so execute can call string methods on any property the
	 * wizard never set.
	 */
	private String auto = "";
	private String nowarning = "";
	private String logLocation = "";
	private String searchLanguage = "";
	private String[] languageCodes = new String[0]; 

	public void execute( WizardBeanEvent evt )
	{
		// get the global log bean
		GSLogAll gsLogAll = null;
		WizardBean wizBean = getWizardTree().findWizardBean( "gslogall" );
		if( wizBean != null )
			gsLogAll = (GSLogAll) wizBean;

		if( gsLogAll != null )
		{
			gsLogAll.log( "PlayHotfixWizardAction (" + getBeanId() + ")" );
		}

		// strip the surrounding quotes from the log location
		if( logLocation.startsWith( "\"" ) )
		{
			// One quote is removed from each end independently, so a value such as "/opt/logs"
			// becomes /opt/logs, and a value with only a leading quote loses just that quote.
			logLocation = logLocation.substring(1);
		}
		if( logLocation.endsWith( "\"" ) )
		{
			logLocation = logLocation.substring( 0, logLocation.length()-1 );
		}

		// if there is a file with the search language, read the search language from there; it overwrites the previous setting
		if( !logLocation.equals( "" ) )
		{
			File fSearchLanguageFile = new File(logLocation,"SearchLanguage.txt");
			if( fSearchLanguageFile.exists() )
			{
				String sSearchLanguage = readFileBody( fSearchLanguageFile.getAbsolutePath() );
				// Content shorter than three characters, including the empty string that
				// readFileBody returns on a read error, leaves the wizard's setting unchanged;
				// content such as "abcd\r\n" is cut to "abc", which also drops any line break.
				if( sSearchLanguage.length() >= 3 )
				{
					searchLanguage = sSearchLanguage.substring(0, 3);
				}
			}
		}
			

		System.out.println( "Play auto: " + auto );
		System.out.println( "Play nowarning: " + nowarning );
		System.out.println( "Play searchLanguage: " + searchLanguage );

		return;
	}	
	
	
	
	private String readFileBody(String sFileName)
	{
		String s = "";
		
		// Each probe opens the file on its own. At most one can be true, because the marks start
		// with different bytes.
		boolean bUnicodeFile = isUnicodeFile( sFileName );
		boolean bUnicodeFileBigEndian = isUnicodeBigEndianFile( sFileName );
		boolean bUtf8File = isUtf8File( sFileName );
		
		try
		{
			StringBuffer sb = new StringBuffer();
			FileInputStream fs = new FileInputStream( sFileName );
			BufferedReader reader;
			if( bUnicodeFile)
				reader = new BufferedReader( new InputStreamReader( fs, "UTF-16LE" ) );
			else if( bUnicodeFileBigEndian)
				reader = new BufferedReader( new InputStreamReader( fs, "UTF-16BE" ) );
			else if( bUtf8File)
				reader = new BufferedReader( new InputStreamReader( fs, "UTF-8" ) );
			else
				reader = new BufferedReader( new InputStreamReader( fs ) );
			// These decoders keep a byte-order mark as the character U+FEFF, so ichars drops the
			// first decoded character only when a mark was found; without a mark every character
			// is kept.
			int ch = 0;
			int ichars = 0;
			while((ch=reader.read())>-1)
			{
				// skip the Byte Order Mark if necessary
				ichars++;
				if( !bUnicodeFile && !bUnicodeFileBigEndian && !bUtf8File)
					sb.append((char)ch);
				else if (ichars>1 )
					sb.append((char)ch);
			}
			reader.close();
			fs.close();
			s = sb.toString();
		}
		catch( java.io.IOException ex )
		{
			s="";
		}
		
		return s;
	}
		
	private boolean isUtf8File(String sFileName)
	{
		File file = new File(sFileName);
		// Files under three bytes cannot hold this mark, so they are rejected before the file is
		// opened.
		if( file.length() < 3 )
			return false;
		
		try
		{
			InputStream in = new FileInputStream(sFileName);
			byte bom[] = new byte[3];
			bom[0]=0;bom[1]=0;bom[2]=0;
			in.read( bom, 0, 3 );
			in.close();
            
			if( bom[0] != (byte)0xEF || bom[1] != (byte)0xBB || bom[2] != (byte)0xBF )
				return false;
		}
		catch( java.io.IOException ex )
		{
			return false;
		}
		
		return true;
		
	}
		
	private boolean isUnicodeFile(String sFileName)
	{
		File file = new File(sFileName);
		if( file.length() < 2 )
			return false;
		
		try
		{
			InputStream in = new FileInputStream(sFileName);
			byte bom[] = new byte[2];
			bom[0]=0;bom[1]=0;
			in.read( bom, 0, 2 );
			in.close();
            
			// The bytes FF FE at the start mark little-endian UTF-16, which readFileBody then
			// decodes as UTF-16LE.
			if( bom[0] != (byte)0xFF || bom[1] != (byte)0xFE )
				return false;
		}
		catch( java.io.IOException ex )
		{
			return false;
		}
		
		return true;
		
	}
	
	private boolean isUnicodeBigEndianFile(String sFileName)
	{
		File file = new File(sFileName);
		if( file.length() < 2 )
			return false;
		
		try
		{
			InputStream in = new FileInputStream(sFileName);
			byte bom[] = new byte[2];
			bom[0]=0;bom[1]=0;
			in.read( bom, 0, 2 );
			in.close();
            
			if( bom[0] != (byte)0xFE || bom[1] != (byte)0xFF )
				return false;
		}
		catch( java.io.IOException ex )
		{
			return false;
		}
		
		return true;
		
	}
	
	public void setAuto(String s)
	{
		auto=s;
	}
	
	public String getAuto()
	{
		return auto;
	}	
	
	public void setNowarning(String s)
	{
		nowarning=s;
	}

	public String getNowarning()
	{
		return nowarning;
	}	
	
	public void setLogLocation(String s)
	{
		logLocation=s;
	}

	public String getLogLocation()
	{
		return logLocation;
	}	
	
	public void setSearchLanguage(String s)
	{
		searchLanguage=s;
	}

	public String getSearchLanguage()
	{
		return searchLanguage;
	}	
	
	public String[]getLanguageCodes()
	{
		return languageCodes;
	}
	
	public void setLanguageCodes( String[] s )
	{
		languageCodes = s;
	}
}
