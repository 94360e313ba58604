/*
 * Applies per-setup-type paths after the user picks a setup type in the "options" panel. The first
 * optionPaths entry whose id matches the selected id supplies three values. The install location
 * is resolved under a platform-specific base and written to the product root. The program group
 * name goes to the start menu bean, and the add/remove string goes to the add/remove action. Beans
 * that are absent are skipped, and the destination panel's text is cleared. With no matching entry
 * nothing changes.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

public class SetPathsBySelectedOption extends WizardAction

{

	// Each entry: "<setupTypeId>;<installLocation>;<programGroupName>;<addRemoveString>"
	private String[] optionPaths = new String[0];


	//----------------------------------------------------------------------
	public void execute( WizardBeanEvent event )
	//----------------------------------------------------------------------
	{
		// The cast requires the "options" bean to exist and to be a SetupTypePanelBellano.
		WizardBean mywizard = getWizardTree().findWizardBean( "options" );
		SetupTypePanelBellano setupTypePanelBellano = (SetupTypePanelBellano)mywizard;
		// Each entry is compared against this id.
		String selectedOption = setupTypePanelBellano.getSelectedSetupTypeId();


		int optionPathsNum = optionPaths.length; 
		for ( int i=0; i<optionPathsNum; ++i )
		{
			// The ";" in the prefix stops id "std" from matching an entry for "standard".
			if ( optionPaths[i].startsWith( selectedOption + ";" ) )
			{
				// Example: "full;App;Group;Text": pos is 4, the rest is "App;Group;Text", and
				// cutting at the next ';' gives "App".
				int pos = optionPaths[i].indexOf(';');
				String installLocation = optionPaths[i].substring( pos+1 );
				installLocation = installLocation.substring( 0, installLocation.indexOf(';') );

				if ( OS.isMacOSX() )
				{
					// The relative folder is appended to the platform's default install base
					// before resolving.
					installLocation = resolveString( "$D(install)/" + installLocation );
				}
				else
				{
					installLocation = resolveString( "$WM(install.location)/" + installLocation );
				}

				setInstallLocation( installLocation );

				mywizard = getWizardTree().findWizardBean( "destination" );
				if ( mywizard != null )
				{
					GSDestinationPanel gsDestinationPanel = (GSDestinationPanel)mywizard;
					gsDestinationPanel.setDestination( "");
				}

				// Same example: the second ';' is at 8, so the rest is "Group;Text", which splits
				// into group "Group" and add/remove "Text". Any further semicolons stay in the
				// add/remove string.
				pos = optionPaths[i].indexOf(';', pos+1);
				String programGroupName = optionPaths[i].substring( pos+1 );
				pos = programGroupName.indexOf(';');
				String addRemoveString = programGroupName.substring( pos+1 );
				// Entries need all three separators; with fewer, indexOf returns -1 and substring
				// throws.
				programGroupName = programGroupName.substring( 0, pos );

				mywizard = getWizardTree().findWizardBean( "startmenudestinationgraphisoft" );
				if ( mywizard != null )
				{
					StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)mywizard;
					startMenuDestinationBellano.setStartMenuDestination( programGroupName );
				}

				mywizard = getWizardTree().findWizardBean( "createaddremovewizardaction" );
				if ( mywizard != null )
				{
					CreateAddRemoveWizardAction createAddRemoveWizardAction = (CreateAddRemoveWizardAction)mywizard;
					createAddRemoveWizardAction.setAddRemoveString( addRemoveString );
				}

				// Only the first matching entry is applied.
				return;
			}
		}
	}





	//----------------------------------------------------------------------
	private void setInstallLocation( String installLocation )
	//----------------------------------------------------------------------
	{
		// Sets installLocation on the root bean of /product.xml, which must be a Product; on a
		// ServiceException the location stays unchanged.
		try
		{
			ProductService ps = (ProductService)getService( "productService" );
			ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );	
			ProductBean root = t.getRoot();
			Product product = (Product)root;
			String productID = product.getBeanId();

			ps.setProductBeanProperty( "/product.xml", productID, "installLocation", installLocation );
		}
		catch( ServiceException e )
		{
		}
	}


	//----------------------------------------------------------------------
	public void build( WizardBuilderSupport support )
	//----------------------------------------------------------------------
	{
		// Declares the product service needed by setInstallLocation.
		support.putRequiredService( "productService" );
	}





	//----------------------------------------------------------------------
	public String[] getOptionPaths()
	//----------------------------------------------------------------------
	{
		// Returns the stored array itself.
		return this.optionPaths;
	}


	//----------------------------------------------------------------------
	public void setOptionPaths( String[] optionPaths )
	//----------------------------------------------------------------------
	{
		// Stores the caller's array reference; entries follow the format given at the field.
		this.optionPaths = optionPaths;
	}



}
