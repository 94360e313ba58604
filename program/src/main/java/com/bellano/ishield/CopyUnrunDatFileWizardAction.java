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

/**
 * Copies the uninstaller folder's UnRun.dat to UnRunTemp.dat beside it.
 */
public class CopyUnrunDatFileWizardAction extends WizardAction
{
	public void execute(WizardBeanEvent event) 
	{
		String installLocation = resolveString( "$P(absoluteInstallLocation)" );
		String uninstallerFolderName = getUninstallerFolderName();
		if ( uninstallerFolderName == null )
		{
			return;
		}
		// Example: location /opt/App and folder _uninst give /opt/App/_uninst/UnRunTemp.dat.
		String UnrunDatFileTempPath = installLocation + resolveString("/" + uninstallerFolderName + "/UnRunTemp.dat");
		String UnrunDatFilePath = installLocation + resolveString("/" + uninstallerFolderName + "/UnRun.dat");
		
		File unrundatfiletemp = new File(UnrunDatFileTempPath);
		File unrundatfile = new File(UnrunDatFilePath);
		
		// When UnRun.dat is absent nothing happens, and any old temp copy stays.
		if ( unrundatfile.exists() ) 
		{
			if ( unrundatfiletemp.exists()) 
			{
				unrundatfiletemp.delete();
			}

			String unrundat = "";
			
			try 
			{
				StringBuffer buffer  = new StringBuffer ();
				FileInputStream fis  = new FileInputStream (UnrunDatFilePath);
				InputStreamReader isr= new InputStreamReader (fis);
				Reader in            = new BufferedReader(isr);
				int ch;
				// Reading decodes and getBytes encodes with the platform default charset, so bytes
				// that charset cannot map may change.
				while ((ch = in.read()) > -1) 
				{
					buffer.append((char)ch);
				}
				in.close();
				unrundat = buffer.toString ();
			} 
			catch (IOException ex) 
			{
				// Read and write failures end the action silently; a failed write can leave a
				// partial temp file.
				return;
			}

			try 
			{
				File dest = new File(UnrunDatFileTempPath);
				FileOutputStream out = new FileOutputStream(dest);
				byte[] bytes = unrundat.getBytes();
				out.write(bytes, 0, bytes.length);
				out.close();
			} 
			catch (IOException ex) 
			{
				return;
			}
		}
    }

	private String getUninstallerFolderName()
	{
		try
		{
			ProductService service = (ProductService) getService("productService");
			UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");
			return ua.getInstallLocation();
		}
		catch(ServiceException e)
		{
			// On service failure there is no folder name, so nothing is copied.
			return null;
		}
	}

	public void build(WizardBuilderSupport support) 
	{
		// Declares productService so getUninstallerFolderName can get it at run time.
		support.putRequiredService("productService");
		
	}
}
