package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.Wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The company's own work environments, libraries and translators, in the CompanyDefaults folder
 * beside the installer: the panels offer them, a "factory" choice installs them instead of the
 * product's files and is kept in CompanyDefaults.dat, and a later run turns those files actions off.
 */
public class CompanyDefaultsTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static final String GUID = "{0D4AD58E-5C5B-4E43-A1C0-6B1F1A1B2C3D}";

	/** The installer's folder with the CompanyDefaults content the Set*UserInputPanel beans read. */
	private File installer() throws Exception
	{
		File installer = temp.newFolder( "installer" );
		File defaults = new File( installer, "CompanyDefaults" );
		WizardFile.write( new File( defaults, "WE/Default.xml" ), "<DefaultProfileRef guid=\"" + GUID + "\"/>" );
		WizardFile.write( new File( defaults, "WE/Profiles/Office.xml" ), "<Profile guid=\"" + GUID + "\"/>" );
		WizardFile.write( new File( defaults, "WE/Profiles/Home.xml" ), "<Profile guid=\"{11111111-2222-3333-4444-555555555555}\"/>" );
		WizardFile.write( new File( defaults, "WE/Profiles/readme.txt" ), "not a profile" );
		WizardFile.write( new File( defaults, "Libraries.xml" ),
			"<Libs><LibraryLocations>file:///C:/Libs/Standard</LibraryLocations><LibraryLocations>file://server/share/Extra</LibraryLocations></Libs>" );
		WizardFile.write( new File( defaults, "Translators.xml" ), "<Configs items=\"2\"><Item val=\"file:///C:/DXF/A.xml\"/><Item val=\"Local/B.xml\"/></Configs>" );
		WizardFile.write( new File( defaults, "DXF/Sub/Two.XML" ), "<x/>" );
		return installer;
	}

	/** One run of the four company default panels; "product" lines may follow. */
	private List<String> panels( String choice, String... more )
	{
		List<String> lines = new ArrayList<String>( Arrays.asList(
			"setworkenvironmentbycomponent = com.bellano.ishield.SetWorkEnvironmentUserInputPanelByComponent",
			"setworkenvironmentbycomponent.setWorkEnvironmentUserInputPanelWizardActionId = setworkenvironmentuserinputpanel",
			"setworkenvironmentbycomponent.setWorkEnvironmentActionsWizardActionId = setworkenvironmentactions",
			"setworkenvironmentbycomponent.workEnvironmentUserInputPanelId = workenvironmentarchicaduserinputpanel",
			"setworkenvironmentbycomponent.componentId = componentMain",
			"setworkenvironmentbycomponent.filesActionId = workEnvironmentFiles",
			"setworkenvironmentbycomponent.copyWorkEnvironmentProductActionId = copyWorkEnvironment",
			"setdefaultlibrarybycomponent = com.bellano.ishield.SetDefaultLibraryUserInputPanelByComponent",
			"setdefaultlibrarybycomponent.componentId = componentMain",
			"setdefaultlibrarybycomponent.filesActionId = libraryFiles",
			"setdefaultlibrarybycomponent.copyDefaultLibraryProductActionId = copyLibrary",
			"settranslatorlistxmlbycomponent = com.bellano.ishield.SetTranslatorListXmlUserInputPanelByComponent",
			"settranslatorlistxmlbycomponent.componentId = componentMain",
			"settranslatorlistxmlbycomponent.copyTranslatorListXmlProductActionId = copyTranslatorList",
			"settranslatorsbycomponent = com.bellano.ishield.SetTranslatorsUserInputPanelByComponent",
			"settranslatorsbycomponent.componentId = componentMain",
			"settranslatorsbycomponent.filesActionId = translatorFiles",
			"settranslatorsbycomponent.copyTranslatorsProductActionId = copyTranslators",
			"setworkenvironmentuserinputpanel = com.bellano.ishield.SetWorkEnvironmentUserInputPanel",
			"setworkenvironmentuserinputpanel.workEnvironmentUserInputPanelId = workenvironmentarchicaduserinputpanel",
			"setworkenvironmentuserinputpanel.defaultProfilePath = WE/Default.xml",
			"setworkenvironmentuserinputpanel.profilesFolderPath = WE/Profiles",
			"setdefaultlibraryuserinputpanel = com.bellano.ishield.SetDefaultLibraryUserInputPanel",
			"setdefaultlibraryuserinputpanel.defaultLibrariesPath = Libraries.xml",
			"settranslatorlistxmluserinputpanel = com.bellano.ishield.SetTranslatorListXmlUserInputPanel",
			"settranslatorlistxmluserinputpanel.translatorListXmlPath = Translators.xml",
			"settranslatorsuserinputpanel = com.bellano.ishield.SetTranslatorsUserInputPanel",
			"settranslatorsuserinputpanel.translatorsPath = DXF",
			"workenvironmentarchicaduserinputpanel = com.bellano.ishield.WorkEnvironmentUserInputPanel",
			"workenvironmentarchicaduserinputpanel.fields[0].type = 1",
			"workenvironmentarchicaduserinputpanel.fields[1].type = 10",
			"workenvironmentarchicaduserinputpanel.fields[1].value = " + choice,
			"setworkenvironmentactions = com.bellano.ishield.SetWorkEnvironmentActions",
			"setdefaultlibraryactions = com.bellano.ishield.SetDefaultLibraryActions",
			"settranslatorlistxmlactions = com.bellano.ishield.SetTranslatorListXmlActions",
			"settranslatorsactions = com.bellano.ishield.SetTranslatorsActions",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + new File( temp.getRoot(), "ArchiCAD" ),
			"product:ac/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = Uninstall.ArchiCAD",
			"product:ac/main = com.installshield.product.ProductFeature",
			"product:ac/main/componentMain = com.installshield.product.ProductComponent" ) );
		for( String id : new String[] { "defaultlibraryuserinputpanel", "translatorlistxmluserinputpanel", "translatorsuserinputpanel" } )
			lines.addAll( Arrays.asList( id + " = com.bellano.ishield.UserInputPanelBellano",
				id + ".fields[0].type = 6", id + ".fields[0].value = " + choice, id + ".fields[1].type = 1", id + ".fields[2].type = 9" ) );
		for( String id : new String[] { "workEnvironmentFiles", "copyWorkEnvironment", "libraryFiles", "copyLibrary", "copyTranslatorList", "translatorFiles", "copyTranslators" } )
			lines.add( "product:ac/main/componentMain/" + id + " = com.installshield.product.ProductAction" );
		lines.addAll( Arrays.asList( more ) );
		return lines;
	}

	@Test
	public void theCompanyDefaultsAreOfferedAndTheirFilesActionsTurnedOffLater() throws Exception
	{
		File installer = installer();
		List<String> lines = panels( "factory" );
		String printed = InstallerFolder.run( installer, "UTF-8", lines.toArray( new String[ lines.size() ] ) );
		for( String expected : new String[] {
				"workenvironmentarchicaduserinputpanel.factoryDefaults = [Office (Default), Home]",
				"defaultlibraryuserinputpanel.fields[2] =  [C:\\Libs\\Standard|\\\\server\\share\\Extra]",
				"translatorlistxmluserinputpanel.fields[2] =  [C:\\DXF\\A.xml|Local\\B.xml]",
				"translatorsuserinputpanel.fields[2] =  [Sub\\Two.XML]",
				"defaultlibraryuserinputpanel.active = true",
				"translatorsuserinputpanel.active = true",
				"workEnvironmentFiles.active = false", "copyWorkEnvironment.active = true", "libraryFiles.active = false" } )
			assertTrue( expected + " in\n" + printed, printed.contains( expected + "\n" ) );
		File companyDefaults = new File( temp.getRoot(), "ArchiCAD/Uninstall.ArchiCAD/CompanyDefaults.dat" );
		assertEquals( "<setworkenvironmentactions><setdefaultlibraryactions><settranslatorlistxmlactions><settranslatorsactions>", WizardFile.read( companyDefaults ) );

		// A later run of the installer finds the factory choices of the first one.
		Wizard wizard = WizardFile.run( temp.getRoot(),
			"setworkenvironmentactions = com.bellano.ishield.SetWorkEnvironmentActions",
			"setworkenvironmentactions.active = false",
			"setworkenvironmentactions.filesActionId = workEnvironmentFiles",
			"setdefaultlibraryactions = com.bellano.ishield.SetDefaultLibraryActions",
			"setdefaultlibraryactions.active = false",
			"setdefaultlibraryactions.filesActionId = libraryFiles",
			"settranslatorsactions = com.bellano.ishield.SetTranslatorsActions",
			"settranslatorsactions.active = false",
			"turnoffcompanydefaultsfilesactions = com.bellano.ishield.TurnOffCompanyDefaultsFilesActions",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + new File( temp.getRoot(), "ArchiCAD" ),
			"product:ac/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = Uninstall.ArchiCAD",
			"product:ac/main = com.installshield.product.ProductFeature",
			"product:ac/main/componentMain = com.installshield.product.ProductComponent",
			"product:ac/main/componentMain/workEnvironmentFiles = com.installshield.product.ProductAction",
			"product:ac/main/componentMain/libraryFiles = com.installshield.product.ProductAction",
			"product:ac/main/componentMain/otherFiles = com.installshield.product.ProductAction" );
		ProductService products = (ProductService) wizard.getServices().getService( "productService" );
		assertEquals( Boolean.FALSE, products.getProductBeanProperty( "/product.xml", "workEnvironmentFiles", "active" ) );
		assertEquals( Boolean.FALSE, products.getProductBeanProperty( "/product.xml", "libraryFiles", "active" ) );
		assertEquals( Boolean.TRUE, products.getProductBeanProperty( "/product.xml", "otherFiles", "active" ) );
	}

	@Test
	public void aPanelStaysHiddenWithoutItsComponentOrItsCompanyDefaults() throws Exception
	{
		File installer = installer();
		new File( installer, "CompanyDefaults/WE/Default.xml" ).delete();
		new File( installer, "CompanyDefaults/DXF/Sub/Two.XML" ).delete();
		List<String> lines = panels( "", "settranslatorlistxmluserinputpanel.translatorListXmlPath = missing.xml",
			"product:ac/other = com.installshield.product.ProductFeature",
			"product:ac/other/componentOther = com.installshield.product.ProductComponent",
			"product:componentOther.active = false",
			"setdefaultlibraryuserinputpanel.componentId = componentOther" );
		// The component ids come from the wizard file here, not from the *ByComponent beans.
		lines.removeIf( line -> line.startsWith( "set" ) && line.contains( "bycomponent" ) );
		lines.addAll( Arrays.asList( "setworkenvironmentuserinputpanel.componentId = componentMain",
			"settranslatorlistxmluserinputpanel.componentId = componentMain", "settranslatorsuserinputpanel.componentId = componentMain" ) );
		String printed = InstallerFolder.run( installer, "UTF-8", lines.toArray( new String[ lines.size() ] ) );
		for( String panel : new String[] { "workenvironmentarchicaduserinputpanel", "defaultlibraryuserinputpanel", "translatorlistxmluserinputpanel", "translatorsuserinputpanel" } )
			assertTrue( panel + " in\n" + printed, printed.contains( panel + ".active = false\n" ) );
	}
}
