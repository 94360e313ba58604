/*
 * Removes each name in menus from the all-users programs menu, inside the start-menu folder
 * reported by a destination bean found in the wizard tree by id. Nothing happens when menus is
 * empty or that bean is absent.
 */
package com.bellano.ishield;

import com.installshield.product.service.desktop.DesktopService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.ServiceException;

public class DeleteStartmenuSectionWizardAction extends WizardAction {
	private String menus[] = new String[]{};

    public void execute(WizardBeanEvent event) {
		int menusNum = menus.length;
		if (menusNum > 0) {
			try {
				WizardBean mywizard = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
				if (mywizard != null) {
					StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)mywizard;
					String SelectedStartMenuFolder = startMenuDestinationBellano.getStartMenuDestination();
					DesktopService dservice = (DesktopService) getService("desktopService");
					// A ServiceException from one removal is swallowed and skips the remaining
					// names.
					for (int i = 0;i < menusNum;i++) {
						dservice.removeDesktopItem("$AllUsersPrograms$",SelectedStartMenuFolder,menus[i]);
					}
				}
			}
			catch (ServiceException ex) { }
		}
	}

  	public String[] getMenus() {
  		return menus;
  	}

 	public void setMenus(String[] menus) {
  		this.menus = menus;
  	}
}
