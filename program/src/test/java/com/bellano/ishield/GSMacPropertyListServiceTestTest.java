package com.bellano.ishield;

import static org.junit.Assert.assertNotNull;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Mac property list test action, installed with the product, opens the property list through
 * the service packed at build time and shows the property in a message box. (Its value needs the
 * Mac's /usr/bin/defaults, which this service runs; here only the message box is checked.)
 */
public class GSMacPropertyListServiceTestTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private volatile JOptionPane shown;

	@Test
	public void theInstallShowsThePropertyInAMessageBox() throws Exception
	{
		File plist = temp.newFile( "Info.plist" );
		WizardFile.write( plist, "<plist version=\"1.0\"><dict><key>CFBundleVersion</key><string>13.0</string></dict></plist>" );
		Thread closer = new Thread()
		{
			public void run()
			{
				while( shown == null )
				{
					for( Window window : Window.getWindows() )
						if( window instanceof JDialog && window.isVisible() && ( (JDialog) window ).getContentPane().getComponent( 0 ) instanceof JOptionPane )
						{
							shown = (JOptionPane) ( (JDialog) window ).getContentPane().getComponent( 0 );
							SwingUtilities.invokeLater( window::dispose );
						}
					try { Thread.sleep( 50 ); } catch( InterruptedException e ) { return; }
				}
			}
		};
		closer.setDaemon( true );
		closer.start();

		WizardFile.run( temp.getRoot(), "-Dos.name=Mac OS X", "-Dwizard.vpd.file=" + new File( temp.getRoot(), "vpd.properties" ),
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + new File( temp.getRoot(), "ArchiCAD" ),
			"product:ac/main = com.installshield.product.ProductFeature",
			"product:ac/main/files = com.installshield.product.ProductComponent",
			"product:ac/main/files/plisttest = com.bellano.ishield.GSMacPropertyListServiceTest",
			"product:plisttest.propertyListFile = " + plist,
			"product:plisttest.propertyToGet = /CFBundleVersion" );
		closer.interrupt();

		assertNotNull( shown );
	}
}
