/*
 * Copies the uninstaller's UnRun.dat to UnRunTemp.dat in the same folder. execute gets the folder
 * name through the product service, which build declares as required, and joins it to the absolute
 * install location. It then deletes any old temp copy and writes a byte-for-byte copy. If
 * UnRun.dat is missing, the folder name is unavailable, or a read or write fails, it returns
 * without copying.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
		// Example: install location "/opt/app" and folder "_uninst" give
		// "/opt/app/_uninst/UnRunTemp.dat" and "/opt/app/_uninst/UnRun.dat".
		String UnrunDatFileTempPath = installLocation + resolveString("/" + uninstallerFolderName + "/UnRunTemp.dat");
		String UnrunDatFilePath = installLocation + resolveString("/" + uninstallerFolderName + "/UnRun.dat");
		
		File unrundatfiletemp = new File(UnrunDatFileTempPath);
		File unrundatfile = new File(UnrunDatFilePath);
		
		if ( unrundatfile.exists() ) 
		{
			if ( unrundatfiletemp.exists()) 
			{
				// The old temp copy is removed before the new one is written.
				unrundatfiletemp.delete();
			}

			byte[] unrundat;
			
			try 
			{
				// The whole file is held in memory before the temp file is opened for writing.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
				FileInputStream fis  = new FileInputStream (UnrunDatFilePath);
				InputStream in       = new BufferedInputStream(fis);
				int ch;
				// The bytes are copied as they are, so the temp copy equals UnRun.dat.
				while ((ch = in.read()) > -1) 
				{
					buffer.write(ch);
				}
				in.close();
				unrundat = buffer.toByteArray ();
			} 
			catch (IOException ex) 
			{
				return;
			}

			try 
			{
				File dest = new File(UnrunDatFileTempPath);
				FileOutputStream out = new FileOutputStream(dest);
				out.write(unrundat, 0, unrundat.length);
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
			// The folder is the install location of the uninstallerArchive property in
			// /product.xml, used as a path segment under the absolute install location.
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
		// Declares productService, the service that getUninstallerFolderName looks up by that
		// name.
		support.putRequiredService("productService");
		
	}
}
