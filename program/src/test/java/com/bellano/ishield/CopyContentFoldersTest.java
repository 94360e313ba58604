/*
 * Checks four content copy actions in one installer run, and then checks CopyDirectoryFiles on its
 * own. The first test writes a CompanyDefaults tree beside the install folder and runs the wizard.
 * It then checks each copy, uninstalls each action through the product tree returned by tree, and
 * expects an empty company folder while the source files remain. The second test fetches the copy
 * bean from the tree and calls install directly, first with bad source and target pairs and then
 * with a good pair, and checks what uninstall takes away. Each test gets a fresh temporary folder
 * through the rule.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductServiceImpl;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.service.MutableOperationState;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The company's content folders (templates, translators, translator list, work environment) are
 * copied into the installed product, into target folders the actions create; uninstall removes
 * the copies and those folders.
 */
public class CopyContentFoldersTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Returns the product service's tree of product beans; actions are looked up in it by id.
	 */
	private static ProductTree tree( Wizard wizard ) throws Exception
	{
		return ( (ProductServiceImpl) wizard.getServices().getService( "productService" ) ).getSoftwareObjectTree( null, null );
	}

	/**
	 * Calls the action's uninstall directly, with a fresh operation state, outside any wizard run.
	 */
	private static void uninstall( ProductTree tree, String id ) throws ProductException
	{
		( (ProductAction) tree.getBean( id ) ).uninstall( new ProductActionSupport( new MutableOperationState() ) );
	}

	@Test
	public void theCompanyFoldersAreCopiedAndRemovedAtUninstall() throws Exception
	{
		File defaults = new File( temp.getRoot(), "CompanyDefaults" );
		// Templates mixes letter cases of the extension, a non-template file and a file in a
		// subfolder. Each file's content is its own path, so the reads below show which source a
		// copy came from.
		for( String file : new String[] { "Templates/Office.tpl", "Templates/Plan.TPL", "Templates/readme.txt", "Templates/sub/Deep.tpl",
			"Translators/DXF/dxf.xml", "TranslatorList.xml", "WorkEnvironment/Default.prf", "WorkEnvironment/Profiles/Office.xml" } )
			WizardFile.write( new File( defaults, file ), file );
		// The install location; the actions reach the sources from it as ../CompanyDefaults.
		File install = new File( temp.getRoot(), "ArchiCAD 13" );

		Wizard wizard = WizardFile.run( temp.getRoot(), "-Dwizard.vpd.file=" + new File( temp.getRoot(), "vpd.properties" ),
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + install,
			"product:ac/main = com.installshield.product.ProductFeature",
			"product:ac/main/content = com.installshield.product.ProductComponent",
			"product:ac/main/content/templates = com.bellano.ishield.CopyTemplatesProductAction",
			"product:templates.source = ../CompanyDefaults/Templates",
			"product:templates.target = Defaults/Company/Templates",
			"product:templates.fileExtension = TPL",
			"product:ac/main/content/translators = com.bellano.ishield.CopyTranslatorsProductAction",
			"product:translators.source = ../CompanyDefaults/Translators",
			"product:translators.target = Defaults/Company/Translators",
			"product:ac/main/content/translatorlist = com.bellano.ishield.CopyTranslatorListXmlProductAction",
			"product:translatorlist.source = ../CompanyDefaults/TranslatorList.xml",
			"product:translatorlist.target = Defaults/Company/TranslatorList",
			"product:ac/main/content/workenvironment = com.bellano.ishield.CopyWorkEnvironmentProductAction",
			"product:workenvironment.source = ../CompanyDefaults/WorkEnvironment",
			"product:workenvironment.target = Defaults/Company/WorkEnvironment" );

		File company = new File( install, "Defaults/Company" );
		// Only the template folder's own files of the extension, in any letter case, go.
		assertEquals( Arrays.asList( "Office.tpl", "Plan.TPL" ), sorted( new File( company, "Templates/Templates" ).list() ) );
		// Each action copies its source folder or file into a folder of the same name under its
		// target, which gives doubled paths such as Translators/Translators. Unlike the templates,
		// whole subtrees are copied here.
		assertEquals( "Translators/DXF/dxf.xml", WizardFile.read( new File( company, "Translators/Translators/DXF/dxf.xml" ) ) );
		assertEquals( "TranslatorList.xml", WizardFile.read( new File( company, "TranslatorList/TranslatorList.xml" ) ) );
		assertEquals( "WorkEnvironment/Profiles/Office.xml", WizardFile.read( new File( company, "WorkEnvironment/WorkEnvironment/Profiles/Office.xml" ) ) );

		ProductTree tree = tree( wizard );
		// Uninstalls each of the four actions by its bean id.
		for( String id : new String[] { "templates", "translators", "translatorlist", "workenvironment" } )
			uninstall( tree, id );
		// Not even the target folders the actions created are left under Defaults/Company.
		assertEquals( Arrays.asList(), Arrays.asList( company.list() ) );
		// Uninstall leaves the source files in place.
		assertTrue( new File( defaults, "Templates/Office.tpl" ).isFile() );
	}

	@Test
	public void copyDirectoryFilesNeedsASourceFolderAndATargetWithAFolderAbove() throws Exception
	{
		// The source folder holds one matching file and one other file, and file is a plain file
		// used below as a wrong target.
		File install = temp.newFolder( "install" );
		WizardFile.write( new File( install, "source/a.TPL" ), "a" );
		WizardFile.write( new File( install, "source/b.txt" ), "b" );
		WizardFile.write( new File( install, "file" ), "" );
		Wizard wizard = WizardFile.run( temp.getRoot(),
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + install,
			"product:ac/content = com.installshield.product.ProductComponent",
			"product:ac/content/copy = com.bellano.ishield.CopyDirectoryFiles",
			"product:copy.source = source",
			"product:copy.fileExtension = TPL" );
		CopyDirectoryFiles copy = (CopyDirectoryFiles) tree( wizard ).getBean( "copy" );
		ProductActionSupport support = new ProductActionSupport( new MutableOperationState() );

		// Each pair must fail: a missing source, a target that is a file, and a target whose
		// parent folder does not exist. fail reports the pair that was wrongly accepted.
		for( String[] wrong : new String[][] { { "nosource", "target" }, { "source", "file" }, { "source", "missing/target" } } )
		{
			copy.setSource( wrong[0] );
			copy.setTarget( wrong[1] );
			try
			{
				copy.install( support );
				fail( Arrays.toString( wrong ) );
			}
			catch( ProductException expected )
			{
			}
		}
		// The failed missing/target case must not leave its parent folder behind.
		assertFalse( new File( install, "missing" ).exists() );

		// A target that does not exist yet gets the files themselves; uninstall takes only those.
		copy.setSource( "source" );
		copy.setTarget( "target" );
		copy.install( support );
		// A file added to the target after install, which uninstall must leave in place.
		WizardFile.write( new File( install, "target/own.txt" ), "own" );
		// Only a.TPL came from the source, because b.txt lacks the extension.
		assertEquals( Arrays.asList( "a.TPL", "own.txt" ), sorted( new File( install, "target" ).list() ) );
		copy.uninstall( support );
		assertEquals( Arrays.asList( "own.txt" ), sorted( new File( install, "target" ).list() ) );
	}

	/**
	 * Sorts the array in place, so the order in which the file system lists names does not affect
	 * the comparisons.
	 */
	private static java.util.List<String> sorted( String[] names )
	{
		Arrays.sort( names );
		return Arrays.asList( names );
	}
}
