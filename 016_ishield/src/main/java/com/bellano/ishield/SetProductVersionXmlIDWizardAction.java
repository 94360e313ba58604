/*
 * Finds ProductVersion.xml under the install location, or in its TeamworkServer subfolder, and
 * reads the whole file as text. If the text has no <ID> element yet, one is inserted just before
 * the closing productversion tag and the file is rewritten. The ID comes from MacAddressGUID, or
 * from RandomGUID when that yields an empty string. A read failure yields an empty body, which
 * ends the action without writing. build registers OS and both GUID classes with the builder.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
* This class search the End tag of productversion.xml, and then put the installation ID into it.
*/

public class SetProductVersionXmlIDWizardAction extends WizardAction
{
	public void execute( WizardBeanEvent event )
	{
		// The copy at the install root wins; the subfolder is tried only when it is missing.
		String productVersionXmlFilePath = resolveString( "$P(absoluteInstallLocation)" ) + "/" + "ProductVersion.xml";

		if ( !new File( productVersionXmlFilePath ).exists() )
		{
			productVersionXmlFilePath = resolveString( "$P(absoluteInstallLocation)" ) + "/" + "TeamworkServer" + "/" + "ProductVersion.xml";

			if ( !new File( productVersionXmlFilePath ).exists() )
			{
				// Neither location holds the file, so nothing is changed.
				return;
			}
		}

		String xmlBody = getXmlBody( productVersionXmlFilePath );
		// Either an empty file or a failed read, since getXmlBody returns "" on IOException; in
		// both cases nothing is written.
		if ( xmlBody.length() == 0	 )
		{
			return;
		}
		

		// Line ending written after the new element: CR LF, or a bare CR on Mac OS X.
		String enter = "\r\n";

		if ( OS.isMacOSX() )
		{
			enter = "\r";
		}

		//Is it exist, already?
		if ( xmlBody.indexOf("<ID>") != -1	)
		{
			// Any "<ID>" substring anywhere in the text counts, so a second run leaves the file as
			// it is.
			return;
		}

		//Search the end tag.
		int pos = xmlBody.indexOf("</productversion>");

		// Without the closing tag the file is left unchanged and no GUID is generated.
		if ( pos != -1 )
		{
			MacAddressGUID macAddressGUID = new MacAddressGUID();
			String guid = macAddressGUID.getMacAddressGUID();

			// compareTo("") is 0 only for the empty string, which is the signal to fall back to a
			// random GUID.
			if ( guid.compareTo("") == 0 )
			{
				RandomGUID randomGUID = new RandomGUID(false);
				guid = randomGUID.toString();
			}

			// Example: "<productversion>\r\n</productversion>" with pos at the closing tag becomes
			// "<productversion>\r\n  <ID>g</ID>\r\n</productversion>", so the new element takes
			// the closing tag's line and the tag moves down one line.
			xmlBody = xmlBody.substring( 0, pos ) + "  <ID>" + guid + "</ID>"  + enter + xmlBody.substring( pos );

			writeXml( productVersionXmlFilePath , xmlBody );
		}
	}


	/**
	 * Reads one char at a time with the platform default charset and returns the full text, or ""
	 * if any IOException occurs.
	 */
	private String getXmlBody( String path )
	{
		String temp = "";

		try
		{
			StringBuffer buffer = new StringBuffer();
			FileInputStream fis = new FileInputStream( path );

			InputStreamReader isr = new InputStreamReader( fis );

			Reader in = new BufferedReader( isr );

			int ch;
			while ( ( ch = in.read() ) > -1 )
			{
				buffer.append( (char)ch );
			}

			in.close();
			temp = buffer.toString();
		}
		catch ( IOException ex )
		{
			temp = "";
		}

		return temp;
	}


	/**
	 * Replaces the file's contents with the body encoded in the default charset; IOExceptions are
	 * ignored.
	 */
	private void writeXml( String path, String body )
	{
		try
		{
			File dest = new File( path );
			FileOutputStream out = new FileOutputStream(dest);

			byte[] bytes = body.getBytes();
			out.write(bytes,0,bytes.length);
			out.close();
		}
		catch ( IOException ex )
		{
		}
	}




	/**
	 * Registers the helper classes execute uses so they are available at install time; a failure
	 * is logged, not thrown.
	 */
	public void build( WizardBuilderSupport support )
	{
		try
		{
			support.putClass( OS.class.getName() );
			support.putClass( RandomGUID.class.getName() );
			support.putClass( MacAddressGUID.class.getName() );
		}
		catch ( IOException ioex )
		{
			logEvent( this, "err", ioex );
		}
	}

}
