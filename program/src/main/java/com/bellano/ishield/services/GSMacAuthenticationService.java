package com.bellano.ishield.services;

import com.bellano.ishield.GSService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs commands with administrator rights on mac platforms. A process that has the rights runs
 * the command itself; otherwise the command goes through sudo, which grants the rights without
 * asking when the user is authorized, until the service is detached.
 */
public class GSMacAuthenticationService extends GSService
{
	/**
	 * The name of this service.
	 */
	public static final String NAME = GSMacAuthenticationService.class.getName();

	private Boolean m_adminRights;

	/**
	 * The service needs nothing from its home directory.
	 */
	public void init(File homeDirectory)
	{
	}

	/**
	 * Starts the command with administrator rights.
	 *
	 * @param command the command and its arguments
	 * @return the started process or <CODE>null</CODE> if it could not be started
	 */
	public Process execPrivileged(String[] command)
	{
		String[] privileged = command;
		if (!hasAdminRights())
		{
			privileged = new String[command.length + 2];
			privileged[0] = "sudo";
			privileged[1] = "-n";
			System.arraycopy(command, 0, privileged, 2, command.length);
		}

		try
		{
			return Runtime.getRuntime().exec(privileged);
		}
		catch (IOException ioex)
		{
			return null;
		}
	}

	/**
	 * Gives up the administrator rights of the user.
	 *
	 * @param destroyRights <CODE>true</CODE> to drop the rights granted so far, so the next
	 * privileged command must be authorized again
	 */
	public void detach(boolean destroyRights)
	{
		if (destroyRights && !hasAdminRights())
		{
			try
			{
				Runtime.getRuntime().exec(new String[] { "sudo", "-k" }).waitFor();
			}
			catch (IOException ioex)
			{
			}
			catch (InterruptedException iex)
			{
			}
		}
	}

	/**
	 * The process has administrator rights when it runs as the super user (id 0).
	 */
	private boolean hasAdminRights()
	{
		if (m_adminRights == null)
		{
			String id = null;
			try
			{
				Process p = Runtime.getRuntime().exec(new String[] { "id", "-u" });
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
				id = input.readLine();
				input.close();
				p.waitFor();
			}
			catch (IOException ioex)
			{
			}
			catch (InterruptedException iex)
			{
			}
			m_adminRights = Boolean.valueOf("0".equals(id));
		}
		return m_adminRights.booleanValue();
	}
}
