package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.actions.ExecWizardAction;

import java.io.IOException;

/**
 * Runs its command after the next restart instead of now: the command line, with the command and
 * every argument resolved and quoted, is written to the RunOnce key of HKEY_LOCAL_MACHINE under
 * this bean's id. CustomExecInstallAction activates "execafterrestartwizardaction" + the suffix of
 * an exec action listed in Run.dat.
 */
public class ExecAfterRestartWizardAction extends ExecWizardAction
{
	private static final String RUN_ONCE_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce";

	public void execute( WizardBeanEvent event )
	{
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );
		if (wizardBean != null)
			gsLogAll = (GSLogAll)wizardBean;

		// Example: command "$P(absoluteInstallLocation)\setup.exe" with argument "/q" gives
		// "C:\Prog\setup.exe" "/q".
		String commandLine = "\"" + resolveString( getCommand() ) + "\"";
		String[] arguments = getArguments();
		for (int i = 0; i < arguments.length; i++)
			commandLine += " \"" + resolveString( arguments[i] ) + "\"";

		try
		{
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService( GSWinRegistryUtilsService.NAME, this );
			gswrs.setRegistryValue( 3, 1, RUN_ONCE_KEY, getBeanId(), commandLine );

			if (gsLogAll != null)
				gsLogAll.log( "ExecAfterRestartWizardAction (" + getBeanId() + "): RunOnce: " + commandLine );
		}
		catch (GSServiceException gssex)
		{
			logEvent( this, "err", gssex );
		}
	}

	public void build( WizardBuilderSupport support )
	{
		try
		{
			GSServiceManager.putClasses( support );
			if (!OS.isMacOSX())
				GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
		}
		catch (GSServiceException gssex)
		{
			logEvent( this, "err", gssex );
		}
		catch (IOException ioex)
		{
			logEvent( this, "err", ioex );
		}
	}
}
