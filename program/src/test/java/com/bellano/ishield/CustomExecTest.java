/*
 * Runs three silent wizards against one install folder: an install, an uninstall, and a second
 * install. Each wizard comes from run(), which adds a common product with a CustomExecAction under
 * suffix 5 to the beans passed in. The first install records <execwizardactionuninstall5> in
 * _uninst/UnRun.dat. The uninstall then runs the suffix-5 exec, delete and reboot beans. The
 * second install runs the uninstall-before-install exec 5. exec.log collects a line from each exec
 * in the order they ran.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Custom exec steps: a component's CustomExecAction records its exec bean in the uninstaller
 * folder; the uninstall then runs the matching uninstall exec, its clean-ups and reboot flag, and
 * an install over it first runs the matching uninstall-before-install exec.
 */
public class CustomExecTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Wizard run( String... beans ) throws Exception
	{
		// Four slots follow the caller's beans for the common product lines. The uninstaller is
		// given no installLocation here, and its folder is _uninst, as the asserts show.
		String[] lines = new String[ beans.length + 4 ];
		System.arraycopy( beans, 0, lines, 0, beans.length );
		lines[ beans.length ] = "product:ac = com.installshield.product.Product";
		lines[ beans.length + 1 ] = "product:ac.installLocation = " + new File( temp.getRoot(), "AC" );
		lines[ beans.length + 2 ] = "product:ac/uninstaller = com.installshield.product.actions.UninstallerArchive";
		lines[ beans.length + 3 ] = "product:ac/customexecactioninstall5 = com.bellano.ishield.CustomExecAction";
		return WizardFile.run( temp.getRoot(), lines );
	}

	/**
	 * Returns the five lines of an inactive ExecWizardAction that runs script through /bin/sh -c,
	 * so it runs only when another bean activates it. Callers pass the elements one by one.
	 */
	private static String[] exec( String id, String script )
	{
		return new String[] { id + " = com.installshield.wizardx.actions.ExecWizardAction", id + ".active = false",
			id + ".command = /bin/sh", id + ".arguments[0] = -c", id + ".arguments[1] = " + script };
	}

	private Wizard install() throws Exception
	{
		// The before-install exec appends "before" to the log. On the first install nothing has
		// been recorded yet, so it must not run.
		String[] before = exec( "execwizardactionuninstallbeforeinstall5", "echo before >> $P(absoluteInstallLocation)/exec.log" );
		return run( "beforeinstall = com.bellano.ishield.CustomExecUninstallBeforeInstallAction", before[0], before[1], before[2], before[3], before[4],
			"install = com.installshield.product.wizardbeans.InstallAction",
			"save = com.bellano.ishield.SaveUnrunDatFileWizardAction" );
	}

	private File file( String path )
	{
		return new File( temp.getRoot(), "AC/" + path );
	}

	@Test
	public void theRecordedExecRunsAtUninstallAndBeforeTheNextInstall() throws Exception
	{
		install();
		assertEquals( "<execwizardactionuninstall5>", WizardFile.read( file( "_uninst/UnRun.dat" ) ) );
		// The first install ran no exec, since the log does not exist yet.
		assertFalse( file( "exec.log" ).exists() );

		// The script logs "uninstall" and creates Temp/Sub/a and Temp/b, so the two delete beans
		// have something to remove.
		String[] uninstall = exec( "execwizardactionuninstall5", "echo uninstall >> $P(absoluteInstallLocation)/exec.log; "
			+ "mkdir -p $P(absoluteInstallLocation)/Temp/Sub; touch $P(absoluteInstallLocation)/Temp/Sub/a $P(absoluteInstallLocation)/Temp/b" );
		Wizard wizard = run( "uninstall = com.bellano.ishield.CustomExecUninstallAction",
			uninstall[0], uninstall[1], uninstall[2], uninstall[3], uninstall[4],
			"deleteafterexecwizardaction5 = com.bellano.ishield.DeleteAfterExecWizardAction",
			"deleteafterexecwizardaction5.active = false",
			"deleteafterexecwizardaction5.files[0] = Temp/b",
			"deleteafterexecwizardaction5_1 = com.bellano.ishield.DeleteAfterExecWizardAction",
			"deleteafterexecwizardaction5_1.active = false",
			"deleteafterexecwizardaction5_1.files[0] = Temp/Sub",
			"setrebootrequired5 = com.bellano.ishield.SetRebootRequired",
			"setrebootrequired5.active = false" );
		assertEquals( "uninstall\n", WizardFile.read( file( "exec.log" ) ) );
		// Temp survives but is empty: only the listed entries are deleted, and Temp/Sub goes
		// together with its file.
		assertTrue( file( "Temp" ).isDirectory() );
		assertEquals( 0, file( "Temp" ).list().length );
		// The reboot bean with the same suffix was activated.
		assertTrue( wizard.getWizardTree().findWizardBean( "setrebootrequired5" ).isActive() );

		install();
		// The second install appends "before" after the earlier "uninstall", because the uninstall
		// recorded at the first install is now present.
		assertEquals( "uninstall\nbefore\n", WizardFile.read( file( "exec.log" ) ) );
	}
}
