/*
 * Runs an installer wizard with a templates panel, a templates component and two copy actions,
 * then checks which templates reach the install folder. setUp creates a uniquely named folder
 * inside CompanyDefaults that holds company templates, the product's own template and an empty
 * install folder. run builds the bean lines around that folder, a preselected panel choice and the
 * component's installed flag. The tests read the panel back through panel and inspect the
 * installed files. tearDown removes the folder, and it removes CompanyDefaults only when setUp
 * created it, so an existing CompanyDefaults is kept.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.product.service.product.ProductServiceImpl;
import com.installshield.wizard.Wizard;
import com.installshield.wizardx.panels.UserInputFieldChoice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The company's templates, in the folder CompanyDefaults beside the installer (the working
 * folder): offered on the templates panel when the templates component is to be installed; with
 * the "factory" choice they are copied instead of the product's own templates.
 */
public class CompanyTemplatesTest
{
	/**
	 * Relative to the working folder, so the test writes into wherever it is launched from.
	 */
	private File companyDefaults = new File( "CompanyDefaults" );
	/**
	 * True only when this test created CompanyDefaults, so that tearDown deletes nothing it did
	 * not make.
	 */
	private boolean madeCompanyDefaults;
	private File folder;

	@Before
	public void setUp() throws Exception
	{
		madeCompanyDefaults = companyDefaults.mkdir();
		// createTempFile reserves a unique name under CompanyDefaults, and the file is deleted at
		// once so the name is free for the folder that the writes below fill.
		folder = File.createTempFile( "templates", "", companyDefaults.getAbsoluteFile() );
		folder.delete();
		// Templates holds one .tpl file and one other file, so the panel's list shows whether only
		// the extension is picked; Product holds the product's own template.
		WizardFile.write( new File( folder, "Templates/Office.tpl" ), "office" );
		WizardFile.write( new File( folder, "Templates/readme.txt" ), "readme" );
		WizardFile.write( new File( folder, "Product/Own.tpl" ), "own" );
		// The product's install location in run.
		new File( folder, "install" ).mkdir();
	}

	@After
	public void tearDown()
	{
		delete( folder );
		if( madeCompanyDefaults )
			companyDefaults.delete();
	}

	/**
	 * Deletes depth first, children before the folder, because File.delete removes only empty
	 * folders; listFiles is null for a plain file, which ends the recursion.
	 */
	private static void delete( File file )
	{
		File[] files = file.listFiles();
		for( int i = 0; files != null && i < files.length; i++ )
			delete( files[i] );
		file.delete();
	}

	/**
	 * choice is the preselected value of field 0, either factory or default, and installed marks
	 * the templates component as already installed. The copy sources are relative to the install
	 * folder, so ../Product and ../Templates name the folders written in setUp. copytemplates
	 * starts inactive, so only the panel's choice can switch it on.
	 */
	private Wizard run( String choice, boolean installed ) throws Exception
	{
		return WizardFile.run( folder, "-Dwizard.vpd.file=" + new File( folder, "vpd.properties" ),
			"settemplatesuserinputpanelbycomponent = com.bellano.ishield.SetTemplatesUserInputPanelByComponent",
			"settemplatesuserinputpanelbycomponent.componentId = templates",
			"settemplatesuserinputpanelbycomponent.filesActionId = templatefiles",
			"settemplatesuserinputpanelbycomponent.copyTemplatesProductActionId = copytemplates",
			"settemplatesuserinputpanel = com.bellano.ishield.SetTemplatesUserInputPanel",
			"settemplatesuserinputpanel.templatesPath = " + folder.getName() + "/Templates",
			"templatesuserinputpanel = com.bellano.ishield.UserInputPanelBellano",
			"templatesuserinputpanel.fields[0].type = 6",
			"templatesuserinputpanel.fields[0].choices[0].value = factory",
			"templatesuserinputpanel.fields[0].choices[1].value = default",
			"templatesuserinputpanel.fields[0].value = " + choice,
			"templatesuserinputpanel.fields[1].type = 1",
			"templatesuserinputpanel.fields[2].type = 9",
			"settemplatesactions = com.bellano.ishield.SetTemplatesActions",
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + new File( folder, "install" ),
			"product:ac/main = com.installshield.product.ProductFeature",
			"product:ac/main/templates = com.installshield.product.ProductComponent",
			"product:templates.installed = " + installed,
			"product:ac/main/templates/templatefiles = com.installshield.product.actions.CopyDirectory",
			"product:templatefiles.source = ../Product",
			"product:templatefiles.target = Templates",
			"product:ac/main/templates/copytemplates = com.bellano.ishield.CopyTemplatesProductAction",
			"product:copytemplates.active = false",
			"product:copytemplates.source = ../Templates",
			"product:copytemplates.target = Templates",
			"product:copytemplates.fileExtension = TPL" );
	}

	/**
	 * Looks the panel bean up by its id in the finished wizard's tree.
	 */
	private static UserInputPanelBellano panel( Wizard wizard )
	{
		return (UserInputPanelBellano) wizard.getWizardTree().findWizardBean( "templatesuserinputpanel" );
	}

	@Test
	public void theFactoryChoiceCopiesTheCompanyTemplatesInsteadOfTheProductOnes() throws Exception
	{
		Wizard wizard = run( "factory", false );

		// The component is not yet installed, so the panel is shown.
		assertTrue( panel( wizard ).isActive() );
		// Field 2 lists the company templates, and it lists only Office.tpl because readme.txt
		// lacks the TPL extension.
		UserInputFieldChoice[] choices = panel( wizard ).getFields()[2].getChoices();
		assertEquals( 1, choices.length );
		assertEquals( "Office.tpl", choices[0].getDisplayName() );
		// The copy action puts a Templates folder inside its target, giving
		// install/Templates/Templates, and the product's Own.tpl is not copied at all.
		assertArrayEquals( new String[] { "Office.tpl" }, new File( folder, "install/Templates/Templates" ).list() );
		assertFalse( new File( folder, "install/Templates/Own.tpl" ).exists() );
	}

	@Test
	public void otherwiseTheProductTemplatesAndNoPanelWhenTheComponentIsInstalled() throws Exception
	{
		// With default chosen, the panel is still shown, but the product's CopyDirectory puts
		// Own.tpl straight into install/Templates.
		Wizard wizard = run( "default", false );
		assertTrue( panel( wizard ).isActive() );
		assertArrayEquals( new String[] { "Own.tpl" }, new File( folder, "install/Templates" ).list() );

		// An installed component hides the panel, and the copy action stays inactive even though
		// factory is preselected.
		wizard = run( "factory", true );
		assertFalse( panel( wizard ).isActive() );
		ProductServiceImpl products = (ProductServiceImpl) wizard.getServices().getService( "productService" );
		assertEquals( Boolean.FALSE, products.getProductBeanProperty( null, "copytemplates", "active" ) );
	}
}
