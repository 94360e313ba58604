/*
 * Wizard condition that holds when the old-style TeamworkServerManager is running. On Windows it
 * asks win32Service for the NT service status of the resolved TeamworkServerManager name. On Mac
 * OS X it runs ps and looks for a process line containing /TeamworkServer/TeamworkServerManager in
 * any letter case. build packs the service-manager classes and declares the services the condition
 * relies on.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.platform.win32.win32service.NTServiceStatus;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class IsRunningOldStyleBIMServerServiceWizardBeanCondition extends WizardBeanCondition
{

	/**
	 * Cached lazily through classForName so the class is looked up at most once.
	 */
	static Class gsMacUtilsServiceClass;

	public boolean evaluateTrueCondition()
	{
		if (!OS.isMacOSX())
		{
			try
			{
				WizardServices wizardservices = getWizardBean().getWizard().getServices();
				Win32Service win32service = (Win32Service)wizardservices.getService("win32Service");
				NTServiceStatus ntservicestatus = win32service.queryNTServiceStatus(wizardservices.resolveString("TeamworkServerManager"));
				// Only a current state of 4 counts as running; any other state, or a
				// ServiceException from the lookup, gives false.
				if (ntservicestatus.getCurrentState() == 4)
				{
					System.out.println("old style service is runnning");
					return true;
				}
				else
				{
					System.out.println("old style service is not runnning");
				}
			}
			catch (ServiceException serviceexception)
			{
			}
			return false;
		}
		else
		{
			Process p = null;
			boolean ret = false;
			try
			{
				// -ax lists all processes and the doubled -w removes the width limit, so long
				// executable paths are not cut off before the match.
				p = Runtime.getRuntime().exec("ps -ax -w -w");
				BufferedReader input = new BufferedReader(
						new InputStreamReader(p.getInputStream()));
				String line;
				while ((line = input.readLine()) != null) 
				{
			        // Upper-casing the line makes the match case-insensitive, so
			        // /TeamworkServer/teamworkservermanager matches too.
			        if (line.toUpperCase().indexOf("/TEAMWORKSERVER/TEAMWORKSERVERMANAGER") != -1)
			        {	
			        	System.out.println("line of ps:" + line);
			        	System.out.println("old service run");
			        	ret = true;
			        	// The first match ends the scan; the rest of the output is left unread
			        	// before the streams are closed below.
			        	break;
			        }
			        else
			        {	
			        	System.out.println(line.toUpperCase());
			        	System.out.println("/TEAMWORKSERVER/TEAMWORKSERVERMANAGER");
			        }	
			    }
			    input.close();
				
			} catch (IOException ioex) 
			{
			}
			if (p != null)
			try
			{
			    p.getInputStream().close();
			    p.getErrorStream().close();
			} catch (IOException ioex)
			{
			}
			if (p != null)
			try 
			{
			    // Waits for ps to exit; its exit code is ignored, so the result rests only on the
			    // lines already read.
			    p.waitFor();
			} catch (InterruptedException iex) 
			{
			}
			if (!ret)
			{	
				System.out.println("old service no run");
			}
			return ret;

		}	
	}

	public void build(WizardBuilderSupport support)
	{
		try
		{
			GSServiceManager.putClasses(support);
			// win32Service is declared only for non-Mac builds, matching the Windows branch of
			// evaluateTrueCondition.
			if (!OS.isMacOSX())
			{
				support.putRequiredService("win32Service");
			}
			try
			{
				// Both Mac services are registered on every platform; a GSServiceException is only
				// logged, so build still completes.
				GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
				GSServiceManager.getServiceManager().putService(
                        (gsMacUtilsServiceClass == null ? (gsMacUtilsServiceClass = classForName("com.bellano.ishield.services.GSMacUtilsService")) :
                            gsMacUtilsServiceClass).getName(), support);
			}
			catch (GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}
		}
		catch (IOException ioex)
		{
			logEvent(this, "err", ioex);
		}
	}

	public String defaultName()
	{
		return "Is Running Old Style BIM Server Service Condition";
	}

	public String describe()
	{
		String msg = "Standard Wizard must ";
		// Adds not when getEvaluate() returns 2, giving Standard Wizard must not be enabled.
		if (getEvaluate() == 2)
			msg += "not ";
		msg += "be enabled.";
		return msg;
	}

	static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
