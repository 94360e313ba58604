/*
 * Removes the configured start-menu entries from the all-users Programs folder, inside the folder
 * held by the startmenudestinationgraphisoft bean. Nothing is removed when the menus list is empty
 * or that bean is absent.
 */
package com.bellano.ishield;

import com.installshield.product.service.desktop.DesktopService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.ServiceException;

public class DeleteStartmenuSectionWizardAction  extends WizardAction {
  private java.lang.String[] menus = new String[] {};

  public void execute(WizardBeanEvent event) {
		GSLogAll gsLogAll = null;
		WizardBean logAll = getWizardTree().findWizardBean("gslogall");
		if ( logAll != null)
			gsLogAll = (GSLogAll)logAll;
		if(gsLogAll != null)
		{
			gsLogAll.log("DeleteStartmenuSectionWizardAction (" + this.getBeanId() + ")");
		}
  	int i;
  	int menusNum = menus.length;

  	if (menusNum > 0) {
  		try {
  			WizardBean mywizard =
  			getWizardTree().findWizardBean("startmenudestinationgraphisoft");
  			if (mywizard != null) {
  				StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano) mywizard;
  				String SelectedStartMenuFolder = startMenuDestinationBellano.getStartMenuDestination();
  				DesktopService dservice = (DesktopService) this.getService( "desktopService" );
  				// Every entry is removed from that one folder; a ServiceException from the service
  				// lookup or from any removal silently skips the remaining entries.
  				for(i=0; i < menusNum; i++)
  				{
  					dservice.removeDesktopItem( "$AllUsersPrograms$", SelectedStartMenuFolder, menus[i]);
  				}
  			}
  		} catch (ServiceException e) {
  		}
  	}
  }

  // bean getter/setter
  public java.lang.String[] getMenus() {
    return this.menus;
  }
  public void setMenus(java.lang.String[] menus) {
    this.menus = menus;
  }
}
