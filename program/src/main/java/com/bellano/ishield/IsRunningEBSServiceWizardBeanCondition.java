/*
 * Decides, as an installer wizard condition, whether a named service is running from the current
 * install location. On Windows it lists services with "sc query", takes the first line holding
 * "SERVICE_NAME: " plus the configured name, then runs "sc qc" on that name and looks for the
 * install location in its output. On Mac OS X it scans "ps -ax -w -w" output for one line holding
 * the name after a slash, the relative service path and the install location. The build method
 * registers the platform services the condition relies on when it runs.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class IsRunningEBSServiceWizardBeanCondition extends WizardBeanCondition
{
	/**
	 * Matched as a case-insensitive substring, so a name that is a prefix of another service's
	 * name matches whichever is listed first.
	 */
	private String serviceName = "";
	/**
	 * Read only on Mac OS X, where it must appear in the same ps line as the name and the install
	 * location.
	 */
	private String relativeServicePath = "";

	public boolean evaluateTrueCondition()
	{
		GSLogAll logall = null;
		// The logging bean is optional; when no bean "gslogall" exists, every log call below is
		// skipped.
		WizardBean wizbean = getWizardBean().getWizardTree().findWizardBean( "gslogall" );
		if ( wizbean != null )
			logall = (GSLogAll)wizbean;

		if ( !OS.isMacOSX() )
		{
			String serviceNameToSearch = "SERVICE_NAME: " + serviceName;
			String foundServiceName = "";
			Process p = null;
			boolean serviceFound = false;
			boolean ret = false;
			try {
				p = Runtime.getRuntime().exec( "sc query" );
				if ( logall != null )
					logall.log( "IsRunningEBSServiceWizardBeanCondition: EBS serviceNameToSearch: " + serviceNameToSearch );

				BufferedReader input =
					new BufferedReader
					(new InputStreamReader( p.getInputStream(), "UTF8" ) );
				String line = null;
				while ( (line = input.readLine()) != null )
				{
					System.out.println( ">>>" + line.toUpperCase() );
					System.out.println( ">>>" + serviceNameToSearch.toUpperCase() );
					int pos = 0;
					// Both sides are upper-cased, so "SERVICE_NAME: ebs" matches the search for
					// "EBS"; the first matching line wins.
					if ( (pos = line.toUpperCase().indexOf( serviceNameToSearch.toUpperCase() )) != -1 )
					{
						serviceFound = true;
						if ( logall != null )
							logall.log( "IsRunningEBSServiceWizardBeanCondition: EBS serviceNameToSearch found." );
						// skip the "SERVICE_NAME: " prefix
						foundServiceName = line.substring( pos+14 );
						// Trace: for the line "SERVICE_NAME: MyService", pos is 0, and
						// substring(14) plus trim gives "MyService", in the casing that sc prints.
						foundServiceName = foundServiceName.trim();
						break;
					}
				}

				input.close();
				p.getOutputStream().close();
				p.getErrorStream().close();
			}
			catch ( IOException ioex )
			{
				
			}
			// Waiting here lets the first process end before p is reused for the second command.
			if ( p != null )
			{
				try {
					p.waitFor();
				}
				catch ( InterruptedException iex )
				{
					;
				}
			}

			// If no service matched, or reading failed, the second query is skipped and ret stays
			// false.
			if ( !foundServiceName.equals( "" ) )
			{
				try {
					String cmd = "sc qc " + foundServiceName + " 2048";
					p = Runtime.getRuntime().exec( cmd );
					// Normalised to match sc output, for example "c:/Program Files/App" becomes
					// "C:\PROGRAM FILES\APP\", and the trailing backslash keeps "APP2" from
					// matching.
					String installLocation = getWizardBean().getServices().resolveString( "$P(absoluteInstallLocation)" );
					installLocation = installLocation.toUpperCase();
					installLocation = installLocation.replace( '/', '\\' );
					installLocation = installLocation + "\\";
					if ( logall != null )
						logall.log( "IsRunningEBSServiceWizardBeanCondition: EBS installLocation: " + installLocation );

					BufferedReader inputprops =
						new BufferedReader
						(new InputStreamReader( p.getInputStream(), "UTF8" ) );
					String line = null;
					while ( (line = inputprops.readLine()) != null )
					{
						line = line.toUpperCase();
						// The line was upper-cased on the line above, so this comparison ignores
						// case like the install location.
						if ( line.indexOf( installLocation ) != -1 )
						{
							if ( logall != null )
								logall.log( "IsRunningEBSServiceWizardBeanCondition: EBS installLocation found." );
							ret = true;
							break;
						}
					}
					inputprops.close();
					p.getOutputStream().close();
					p.getErrorStream().close();
				}
				catch ( IOException ioex )
				{
				
				}
				if ( p != null )
				{
					try {
						p.waitFor();
					}
					catch ( InterruptedException iex )
					{
						;
					}
				}
			}

			if ( logall != null )
				logall.log( "IsRunningEBSServiceWizardBeanCondition: EBS service (" + serviceName + ") is " + (ret?"":"not ") + "running" );

			// True only when the service was found and its configuration mentions the install
			// folder; an IOException in either step falls through to false.
			return ret;
		}
		else
		{
			String serviceNameToSearch = "/" + serviceName;
			String cmd = null;
			String installLocation = getWizardBean().getServices().resolveString( "$P(absoluteInstallLocation)" );
			installLocation = installLocation.toUpperCase();
			// Unlike the Windows branch, slashes are kept as they are, and a trailing "/" is added
			// so the path matches only as a folder.
			installLocation = installLocation + "/";
			if ( logall != null )
				logall.log( "IsRunningEBSServiceWizardBeanCondition: EBS installLocation: " + installLocation );

			if ( logall != null )
				logall.log( "IsRunningEBSServiceWizardBeanCondition: serviceNameToSearch: " + serviceNameToSearch );
			if ( logall != null )
				logall.log( "IsRunningEBSServiceWizardBeanCondition: relativeServicePath: " + relativeServicePath );

			Process p = null;
			boolean ret = false;
			try {
				cmd = "ps -ax -w -w";
				p = Runtime.getRuntime().exec( cmd );
				BufferedReader input =
					new BufferedReader(new InputStreamReader( p.getInputStream(), "UTF8" ) );
				String line = null;
				// An empty relativeServicePath matches every line, because indexOf("") returns 0.
				while ( (line = input.readLine()) != null )
					if ( (line.toUpperCase().indexOf( serviceNameToSearch.toUpperCase() ) != -1) &&
					      (line.toUpperCase().indexOf( relativeServicePath.toUpperCase() ) != -1) &&
					      (line.toUpperCase().indexOf( installLocation ) != -1) )
					{
						ret = true;
						break;
					}
				input.close();
			}
			catch ( IOException ioex )
			{
				
			}
			if ( p != null )
			{
				try {
					p.waitFor();
				}
				catch ( InterruptedException iex )
				{
					;
				}
			}

			if ( logall != null )
				logall.log( "IsRunningEBSServiceWizardBeanCondition: EBS service (" + serviceName + ") is " + (ret?"":"not ") + "running" );

			return ret;
		}
	}

	public void build( WizardBuilderSupport support )
	{
		try {
			// The "win32Service" requirement is added only off Mac OS X, but the two Mac services
			// are registered on every platform; failures are logged, not rethrown.
			GSServiceManager.putClasses( support );
			// Requires the win32 service
			if ( !OS.isMacOSX() )
				support.putRequiredService( "win32Service" );

			try {
				GSServiceManager.getServiceManager().putService( GSMacPropertyListService.NAME, support );
				GSServiceManager.getServiceManager().putService( GSMacUtilsService.class.getName(), support );
			}
			catch ( GSServiceException gssex )
			{
				logEvent( this, "err", gssex );
			}
		} catch(IOException ioex) {
			logEvent( this, "err", ioex );
		}
	}

	public String defaultName()
	{
		return "Is Running EBS Service Condition";
	}

	public String describe()
	{
		String msg = "Standard Wizard must ";
		// An evaluate value of 2 puts "not" into the description.
		if ( getEvaluate() == 2 )
			msg = msg + "not ";
		msg = msg + "be enabled.";
		return msg;
	}

	public void setServiceName( String serviceName )
	{
		this.serviceName = serviceName;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public void setRelativeServicePath( String relativeServicePath )
	{
		this.relativeServicePath = relativeServicePath;
	}

	public String getRelativeServicePath()
	{
		return relativeServicePath;
	}
}
