/*
 * Edits WorkEnvironmentUpdateInfo.xml under the install location plus a configurable relative
 * path, so that the character after <ConvertPreviousItems> becomes "1", and then writes a
 * "weUpdate" marker file, WEUpdate.dat, into the uninstaller folder. The two steps are
 * independent: an I/O failure in the first is logged and the second still runs, while a failure in
 * the second is ignored. The uninstaller folder comes from the product tree's uninstallerArchive
 * property, read through the product service that build declares.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class WriteWEUpdateInfoXml extends WizardAction
{
	private String fileRelativePath;

	public WriteWEUpdateInfoXml()
	{
		fileRelativePath = "";
	}

	public void execute( WizardBeanEvent event )
	{
		String fileBody = "";
		try
		{
			StringBuffer buffer = new StringBuffer();
			
			String path = resolveString( "$P(absoluteInstallLocation)" );
			path += "/" + fileRelativePath + "/WorkEnvironmentUpdateInfo.xml"; 
			
			FileInputStream fis = new FileInputStream( path );
			InputStreamReader isr = new InputStreamReader( fis );
			Reader in = new BufferedReader( isr );
			
			int ch;
			while( ( ch = in.read() ) > -1 )
				buffer.append( (char) ch );
				
			in.close();
			fileBody = buffer.toString();
			
			// overwrite the single character following the tag with "1"
			String searchString = "<ConvertPreviousItems>";
			int pos = fileBody.indexOf( searchString );
			if( pos < 0 )
				throw new IOException( searchString + " not found in " + path );
			pos += searchString.length();
			// Example: "<ConvertPreviousItems>0</ConvertPreviousItems>" becomes
			// "<ConvertPreviousItems>1</ConvertPreviousItems>"; only one character is replaced, so
			// a longer value would keep its remaining characters.
			fileBody = fileBody.substring( 0, pos ) + "1" + fileBody.substring( pos + 1 );
			
			File dest = new File( path );
			if( dest.exists() )
				dest.delete();
		
			FileOutputStream out = new FileOutputStream( dest );
		   
			// Reading and writing both use the platform default charset, so the text is re-encoded
			// the same way it was decoded.
			byte[] bytes = fileBody.getBytes();
			out.write( bytes, 0, bytes.length );
				
		    out.close();
		}
		catch( java.io.FileNotFoundException ex )
		{
			logEvent( this, "err", ex );
		}
		catch( java.io.IOException ex )
		{ 
			logEvent( this, "err", ex );
	 	}
	 	
	 	try
		{
			String Path = resolveString( "$P(absoluteInstallLocation)" );
			// If the product service lookup fails, the folder name is "", and the marker is
			// written straight under the install location through "//WEUpdate.dat".
			Path += resolveString ( "/" + getUninstallerFolderName() + "/WEUpdate.dat" );
			File dest = new File( Path );
		   
			FileOutputStream out = new FileOutputStream( dest );
		   
			String weUpdate = "weUpdate";
		    out.write( weUpdate.getBytes(), 0, weUpdate.length() );
				
		    out.close();
		}
		catch( java.io.FileNotFoundException ex )
		{
			return;
		}
		catch( java.io.IOException ex )
		{ 
			return;
	 	}
		
	}
	
	private String getUninstallerFolderName()
	{
		try
		{		
			ProductService service = (ProductService) getService( "productService" );
			
			UninstallerArchive ua = (UninstallerArchive) service.getProductTreeProperty( "/product.xml", "uninstallerArchive" );
			return ua.getInstallLocation();
		}
		catch( ServiceException e )
		{	
			return "";
		}
	}

	public void setFileRelativePath( String fileRelativePath )
	{
		this.fileRelativePath = fileRelativePath;
	}

	public String getFileRelativePath()
	{ 
		return fileRelativePath;
	}
	
	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService" );
	}
}
