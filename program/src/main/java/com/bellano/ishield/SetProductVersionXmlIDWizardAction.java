/*
 * Adds an <ID> element to a ProductVersion.xml file after installation, and optionally to a second
 * file. execute looks under the custom path when one is set, otherwise under the install location.
 * It then falls back to TeamworkServer, then to Server Modules/<version>/TeamworkServer, taking
 * the version from the getmodulebimserverinformationwizardaction bean. getXmlBody reads the file
 * whole. If it has no <ID> yet, an ID from MacAddressGUID, or from RandomGUID when that is empty,
 * is spliced in before </productversion>. writeXml then writes the file back.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetProductVersionXmlIDWizardAction extends WizardAction
{
    /**
     * Both paths go through resolveString before use, and an empty value turns off the custom or
     * second lookup.
     */
    private String secondProductVersionXmlPath;
	private String customProductVersionXmlPath;

	public SetProductVersionXmlIDWizardAction()
	{
        secondProductVersionXmlPath = "";
		customProductVersionXmlPath = "";
	}
	
    public void execute(WizardBeanEvent event)
    {	
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );

		if( wizardBean != null )
			gsLogAll = (GSLogAll)wizardBean;

		if( gsLogAll != null )
			gsLogAll.log( "SetProductVersionXmlIDWizardAction (" + getBeanId() + ")" );
	
		String xmlBody;
		String guid;
		RandomGUID randomGUID;
		MacAddressGUID macAddressGUID;
		int 	pos;
		
		String productVersionXmlFilePath = resolveString( "$P(absoluteInstallLocation)" ) + "/ProductVersion.xml";
		
		// A custom path replaces the default location, but its existence is only logged. If the
		// file is missing, the TeamworkServer fallbacks below still apply, and they are built from
		// the install location, not the custom path.
		if( !customProductVersionXmlPath.equals( "" ) ) {
		productVersionXmlFilePath = resolveString( customProductVersionXmlPath ) + "/ProductVersion.xml";
		
					if( new File( productVersionXmlFilePath ).exists() ) {
				
						if( gsLogAll != null )
							gsLogAll.log( "SetProductVersionXmlIDWizardAction (" + getBeanId() + ") : customProductVersionXmlPath exists : " + productVersionXmlFilePath );
						
					} else {
				
						if( gsLogAll != null )
							gsLogAll.log( "SetProductVersionXmlIDWizardAction (" + getBeanId() + ") : customProductVersionXmlPath does not exist : " + productVersionXmlFilePath );
						
								}
		}
	
		if( gsLogAll != null )
			gsLogAll.log( "SetProductVersionXmlIDWizardAction (" + getBeanId() + ") : productVersionXmlFilePath : " + productVersionXmlFilePath );
		
		if( !new File( productVersionXmlFilePath ).exists() ) {
		
		productVersionXmlFilePath = resolveString( "$P(absoluteInstallLocation)" ) + "/TeamworkServer/ProductVersion.xml";
			
			if( !new File( productVersionXmlFilePath ).exists() ) {

				WizardBean mywizard = getWizardTree().findWizardBean( "getmodulebimserverinformationwizardaction" );
	
				// Without the module-information bean or the module file the method returns, so
				// the second file is not processed either.
				if( mywizard == null )
					return;

				GetModuleBIMServerInformationWizardAction getModuleBIMServerInformationWizardAction = (GetModuleBIMServerInformationWizardAction)mywizard;
			
				productVersionXmlFilePath = resolveString( "$P(absoluteInstallLocation)" ) + "/Server Modules/" + getModuleBIMServerInformationWizardAction.getVersionThousandForm() + "/TeamworkServer/ProductVersion.xml";
			
				if( !new File( productVersionXmlFilePath ).exists() )
					return;
			}
		}
		
		if( new File( productVersionXmlFilePath ).exists() ) {
			if( gsLogAll != null )
				gsLogAll.log( "SetProductVersionXmlIDWizardAction (" + getBeanId() + ") : getXmlBody" );
			
			xmlBody = getXmlBody( productVersionXmlFilePath );
			
			// An empty body, from an empty file or a read error, returns from execute, as does an
			// existing <ID> below. Both also skip secondProductVersionXmlPath.
			if( xmlBody.length() == 0 )
				return;
			
			if( gsLogAll != null )
				gsLogAll.log( "SetProductVersionXmlIDWizardAction (" + getBeanId() + ") : getXmlBody: " + xmlBody );
			
			String enter = "\r\n";
					
			// On Mac OS X the inserted line ends with a bare carriage return, and on other systems
			// with CR LF.
			if( OS.isMacOSX() ) enter = "\r";
			
			if( xmlBody.indexOf( "<ID>" ) != -1 )
				return;
			
			// The search is case sensitive, so a file whose closing tag differs in case is left
			// unchanged.
			pos = xmlBody.indexOf( "</productversion>" );
			if( pos != -1 ) {
				macAddressGUID =  new MacAddressGUID();
				guid =  macAddressGUID.getMacAddressGUID();
			
				if (guid.compareTo( "" ) == 0 ) {
					randomGUID =  new RandomGUID( false );
					guid = randomGUID.toString(); 
				}
			
				// Example: with pos at the start of "</productversion>", the result is the text
				// before it, then "  <ID>", the guid, "</ID>" and the line ending, then the
				// closing tag and everything after it.
				xmlBody =  xmlBody.substring( 0, pos ) + "  <ID>" + guid + "</ID>" + enter + xmlBody.substring( pos );
				writeXml( productVersionXmlFilePath, xmlBody );
				
				if( gsLogAll != null )
					gsLogAll.log( "SetProductVersionXmlIDWizardAction (" + getBeanId() + ") : writeXml: " + xmlBody );
			}
		}
		
		if( gsLogAll != null )
			gsLogAll.log( "SetProductVersionXmlIDWizardAction (" + getBeanId() + ") : secondProductVersionXmlPath : " + resolveString( secondProductVersionXmlPath ) );
		
		// The second file goes through the same steps without the path fallbacks. A missing file,
		// an empty body or an existing <ID> simply ends the method.
		if( !secondProductVersionXmlPath.equals( "" ) ) {
		
			if( !new File( resolveString( secondProductVersionXmlPath ) ).exists() )
				return;
			
			xmlBody = getXmlBody( resolveString( secondProductVersionXmlPath ) );
			if( xmlBody.length() == 0 )
				return;
				
			String enter = "\r\n";
				
			if( OS.isMacOSX() ) enter = "\r";
			
			if( xmlBody.indexOf( "<ID>" ) != -1 )
				return;
			
			pos = xmlBody.indexOf( "</productversion>" );
			if( pos != -1 )
			{
				macAddressGUID =  new MacAddressGUID();
				guid =  macAddressGUID.getMacAddressGUID();
		
				if( guid.compareTo( "" ) == 0 )
				{
					randomGUID =  new RandomGUID( false );
					guid = randomGUID.toString(); 
				}
	
				xmlBody =  xmlBody.substring( 0, pos ) + "  <ID>" + guid + "</ID>" + enter + xmlBody.substring( pos );
				writeXml( resolveString( secondProductVersionXmlPath ), xmlBody );
			}
		}
    }

	/**
	 * Reads the file one character at a time with the platform default charset. Any IOException
	 * yields an empty string, which callers cannot tell apart from an empty file.
	 */
	private String getXmlBody( String path ) //path absolutni
	{
		String temp = "";
		Reader in;

		try {
			StringBuffer buffer = new StringBuffer();
			FileInputStream fis = new FileInputStream( path );
			InputStreamReader isr = new InputStreamReader( fis );
			in = new BufferedReader( isr );
			int ch;
			while( ( ch = in.read() ) > -1 )
				buffer.append((char)ch );

			in.close();
			temp = buffer.toString();
		} catch(IOException ex) {
			temp = "";
		}
		return temp;
	}

	/**
	 * Overwrites the file with the body encoded in the default charset. An IOException is dropped
	 * silently, so execute still logs the write.
	 */
	private void writeXml( String path, String body ) //path absolute
	{
		File			   dest;
		FileOutputStream	out;
		int					length;

		try {
			dest = new File( path );

			out = new FileOutputStream( dest );
			byte[] bytes = body.getBytes();
			length = bytes.length;

			out.write(bytes, 0, length);

			out.close();
		} catch(IOException ex) {}
	}

    /**
     * Packs the helper classes that execute uses at run time into the installer, and only logs an
     * IOException.
     */
    public void build(WizardBuilderSupport support)
    {
		try 
		{
			support.putClass( OS.class.getName() );
			support.putClass( RandomGUID.class.getName() );
			support.putClass( MacAddressGUID.class.getName() );
			support.putClass( GetModuleBIMServerInformationWizardAction.class.getName() );
		}
		catch( IOException ioex ) 
		{
			logEvent( this, "err", ioex );
		}
    }

	public void setSecondProductVersionXmlPath(String path)
	{
		secondProductVersionXmlPath = path;
	}

	public String getSecondProductVersionXmlPath()
	{
		return secondProductVersionXmlPath;
	}

	public void setCustomProductVersionXmlPath(String path)
	{
		customProductVersionXmlPath = path;
	}

	public String getCustomProductVersionXmlPath()
	{
		return customProductVersionXmlPath;
	}
}
