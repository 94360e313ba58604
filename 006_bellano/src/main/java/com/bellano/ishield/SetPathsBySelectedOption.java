/*
 * Chooses install paths from the setup type picked on the "options" panel. execute reads the
 * selected setup-type id and takes the first optionPaths entry that starts with that id and a
 * semicolon. It splits that entry into an install directory, a program group name and an
 * add/remove string. The directory, resolved under $WM(install.location), is written as the root
 * product bean's installLocation through productService. The group name goes to the start-menu
 * bean and the add/remove string to the createaddremovewizardaction bean. Beyond the log line,
 * nothing changes when no entry matches.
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
	// each entry: "setupTypeId;installDir;programGroupName;addRemoveString"
    private String[] optionPaths = new String[0];

    public void execute(WizardBeanEvent event)
    {	
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = (WizardBean)getWizardTree().findWizardBean( "gslogall" );

		if( wizardBean != null )
			gsLogAll = (GSLogAll)wizardBean;

		if( gsLogAll != null )
			gsLogAll.log( "SetPathsBySelectedOption (" + getBeanId() + ")" );

		WizardBean mywizard = (WizardBean)getWizardTree().findWizardBean( "options" );
		SetupTypePanelBellano setupTypePanelBellano = (SetupTypePanelBellano)(Object)mywizard;
		String selectedOption = (String)setupTypePanelBellano.getSelectedSetupTypeId();
		String installLocation;
		int optionPathsNum = optionPaths.length;
		for(int i=0; i<optionPathsNum ; i++){
			// The trailing semicolon keeps an id from matching a longer one that merely starts
			// with it: "full" does not match "fullplus;...". Because of the break below, only the
			// first matching entry is used.
			if(optionPaths[i].startsWith(selectedOption + ";")) {
				int pos = optionPaths[i].indexOf(';');
				installLocation = optionPaths[i].substring(pos + 1);
				// Example: for "typical;Apps/Foo;Foo Group;Foo Remove", pos is 7 and the substring
				// is "Apps/Foo;Foo Group;Foo Remove". Cutting that at its first semicolon leaves
				// "Apps/Foo". An entry with fewer than four fields makes one of these substring
				// calls throw StringIndexOutOfBoundsException.
				installLocation = installLocation.substring(0, installLocation.indexOf(';'));
				
				if(OS.isMacOSX()) {
					installLocation = resolveString( "$WM(install.location)/" + installLocation );
				} else {
					
					installLocation = resolveString( "$WM(install.location)/" + installLocation );

				}

				setInstallLocation( installLocation );
				mywizard = (WizardBean)getWizardTree().findWizardBean( "destination" );
				if( mywizard != null ) {
					GSDestinationPanel gsDestinationPanel = (GSDestinationPanel)(Object)mywizard;
					gsDestinationPanel.setDestination( "" );
				}
				
				// Continuing the example, the search starts after the first separator and finds
				// the second at 16. programGroupName becomes "Foo Group;Foo Remove", which is then
				// split at its own semicolon into "Foo Group" and "Foo Remove".
				pos = optionPaths[i].indexOf(';',pos + 1);
				String programGroupName = optionPaths[i].substring(pos + 1);
				pos = programGroupName.indexOf(';');
				String addRemoveString = programGroupName.substring(pos + 1);
				programGroupName = programGroupName.substring( 0, pos );
				
				mywizard = (WizardBean)getWizardTree().findWizardBean( "startmenudestinationgraphisoft" );
				if( mywizard != null ) {
					StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)(Object)mywizard;
					startMenuDestinationBellano.setStartMenuDestination( programGroupName );
				}
				// This tests the start-menu bean, so the add/remove string is set only when that
				// bean was found. The add/remove bean itself is cast and used without a check.
				if( mywizard != null ) {
					mywizard = (WizardBean)getWizardTree().findWizardBean( "createaddremovewizardaction" );
					CreateAddRemoveWizardAction createAddRemoveWizardAction = (CreateAddRemoveWizardAction)(Object)mywizard;
					createAddRemoveWizardAction.setAddRemoveString( addRemoveString );
				}
				break;
			}
		}
    }
	
	/**
	 * Writes installLocation on the root bean of /product.xml. A ServiceException is swallowed,
	 * and execute continues without any sign of it.
	 */
	private void setInstallLocation( String installLocation )
	{
		try
		{
			ProductService productservice = (ProductService)getService("productService");
			ProductTree tree = productservice.getSoftwareObjectTree("/product.xml", null);
			ProductBean values = tree.getRoot();
			Product product = (Product)values;
			String productID = product.getBeanId();
			productservice.setProductBeanProperty("/product.xml",productID,"installLocation",installLocation);	
		}
		catch(ServiceException ex)
		{
		}
	}

	public void build(WizardBuilderSupport support)
	{	
		support.putRequiredService("productService");	
	}

	public String[] getOptionPaths()
	{
		return optionPaths;
	}

	public void setOptionPaths(String[] optionPaths)
	{
		this.optionPaths = optionPaths;
	}
}
