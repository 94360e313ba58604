/*
 * Schedules a folder for deletion when the installer exits, through the system utility service
 * that build declares. folder is resolved with resolveString at execute time, and recursive is
 * passed as given. A ServiceException is ignored, so nothing gets scheduled in that case.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

public class DeleteDirectoryOnExitWizardAction extends WizardAction {
	private	String	folder = "";
	private	boolean	recursive = false;

	public void execute(
						WizardBeanEvent evt
						)
		{
		try
			{
			SystemUtilService	ss = (SystemUtilService) getService("systemUtilService");
			ss.deleteDirectoryOnExit	(
										resolveString(folder),
										recursive
										);
			}
		catch (ServiceException se)
			{
			//nothing to do
			}
		}

	public	void	build (
					WizardBuilderSupport builder
					)
		{
		builder.putRequiredService("systemUtilService");
		}

	public	void	setFolder(
								String folder
								)
		{
		this.folder = folder;
		}

	public	String	getFolder()
		{
		return folder;
		}

	public	void	setRecursive(
									boolean	recursive
									)
		{
		this.recursive	=	recursive;
		}

	public	boolean	isRecursive()
		{
		return recursive;
		}
	}
