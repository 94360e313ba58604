/*
 * Decides whether an installer wizard may apply a hotfix to an installed product. It finds a
 * product check panel and a package finder action by their configured IDs, and returns false if
 * either is missing or the finder has no product. If a hotfix library action exists, the product's
 * install location must hold the library version file or a library folder. Finally the found
 * version is compared with the panel's minimum and hotfix versions; same-build cases fall back to
 * an anchor-file search.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;

public class CanHotfixableWizardBeanCondition extends WizardBeanCondition 
{			
	/**
	 * Both IDs are set through the setters below. They must name beans of the cast types, or the
	 * casts in evaluateTrueCondition throw ClassCastException.
	 */
	private String GSInstalledProductCheckPanelId = "";
	private String BellanoInstalledArchiCADPackageFinderActionId = "";
	
	public boolean evaluateTrueCondition() 
	{
		// Find GSInstalledProductCheckPanel
		WizardBean wizardBeanPanel = getWizardBean().getWizardTree().findWizardBean( GSInstalledProductCheckPanelId );
		if ( wizardBeanPanel == null )
			return false;
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBeanPanel;

		// Find BellanoInstalledArchiCADPackageFinderAction
		WizardBean wizardBeanFinder = getWizardBean().getWizardTree().findWizardBean( BellanoInstalledArchiCADPackageFinderActionId );
		if ( wizardBeanFinder == null )
			return false;
			
		GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction)wizardBeanFinder;
		// A null product means the finder action has not located an installed product, so the
		// hotfix cannot apply.
		GSInstalledProduct product = bellanoInstalledArchiCADPackageFinderAction.getProduct();
		if ( product == null )
			return false;
		
		// Find hotfixlibrarywizardaction
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean( "hotfixlibrarywizardaction" );				
		// Without a hotfix library action, the library checks are skipped and only the version
		// comparison decides.
		if ( wizardBean != null )
		{
			HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;
			
			int acLibFolderNamesNum = 0;
			String acLibFolderNames[];
			
			acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
			acLibFolderNamesNum = acLibFolderNames.length;
			
			// Check ArchiCAD Library.version is exists or not
			boolean archiCADLibraryVersionFileFound = false;
			// Stops at the first library folder holding the version file as a regular file. For
			// example, with folder names {A, B} and the file only under B, A is checked, then B,
			// and the loop ends as found.
			for ( int i=0; i<acLibFolderNamesNum; i++ )
			{
				String libraryLocation = new StringBuffer().append( product.getProductInstallLocation().getAbsolutePath() ).append( File.separator ).append( acLibFolderNames[i] ).toString();
				File archiCADLibraryVersionFile = new File( libraryLocation, "ArchiCAD Library.version" );
				if ( archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile() )
				{
					archiCADLibraryVersionFileFound = true;
					break;
				}
			}
			
			if ( archiCADLibraryVersionFileFound == false )
			{
				// Check noshippedaclibversionfilewizardaction wizard bean is found or not
				wizardBean = getWizardBean().getWizardTree().findWizardBean( "noshippedaclibversionfilewizardaction" );							
				// When no version file is found, the condition goes on only if this bean exists
				// and at least one of the same folders exists as a directory.
				if ( wizardBean == null )
					return false;
					
				// ArchiCAD Library.version is not exists -> Check ArchiCAD Library folder is exists or not
				boolean archiCADLibraryFolderFound = false;
				for ( int i=0; i<acLibFolderNamesNum; i++ )
				{
					String libraryLocation = new StringBuffer().append( product.getProductInstallLocation().getAbsolutePath() ).append( File.separator ).append( acLibFolderNames[i] ).toString();
					File libraryLocationFile = new File( libraryLocation );
					if ( libraryLocationFile.exists() && libraryLocationFile.isDirectory() )
					{
						archiCADLibraryFolderFound = true;
						break;
					}
				}
				
				// Stop installation when archiCADLibraryVersionFileFound is false and archiCADLibraryFolderFound is false
				if ( archiCADLibraryFolderFound == false )
					return false;
			}
		}

		GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
		GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();
		GSProductVersion verFound = product.getProductVersion();
		
		GSProductVersionComparator comparator = new GSProductVersionComparator();
		// The sign of each result is used. Negative means the found version is older than the
		// other one, and positive means it is newer.
		int cmpResultMinimum = comparator.compare(verFound, verMinimum );
		int cmpResultHotfix = comparator.compare(verFound, verHotfix );
		
		//no minimum version
		if ( cmpResultMinimum < 0 )
			return false;
		
		//hotfix version with the same build number as the minimum version: decided by the anchor file
		if ( cmpResultHotfix == 0 && gsInstalledProductCheckPanel.getMinimumProductVersion().getBuildNumber() == gsInstalledProductCheckPanel.getHotfixProductVersion().getBuildNumber() )
		{
			// Here the found version equals the hotfix version, and minimum and hotfix share a
			// build number, so the versions alone cannot settle it. The search action's anchor
			// file decides, and if that action is absent the result is true.
			wizardBean = getWizardBean().getWizardTree().findWizardBean( "searchfilewizardaction" );
			if (wizardBean != null)
			{
				SearchFileWizardAction searchFileWizardAction = (SearchFileWizardAction)wizardBean;
				// Takes the install location's file list from GSFileListCache and filters it by
				// "_backup" before the search.
				GSFileList fileList = GSFileListCache.getFileList( product.getProductInstallLocation() ).filter( "_backup" );
				File anchor;
				
				try
				{
					// The searched path is the search action's file string after the wizard
					// services resolve it.
					anchor = fileList.search( new File( getWizardBean().getServices().resolveString( searchFileWizardAction.getFile() ) ) );
				}
				catch ( GSFileList.MulipleMatchesException e )
				{
					// Several matches count as no match, so the condition becomes false.
					anchor = null;
				}
				if ( anchor != null )
					return true;
				else
					return false;
			}
			else
				return true;
		}
		
		// Reached only when the build numbers differ. A found version equal to the hotfix then
		// counts as already applied.
		if ( cmpResultHotfix == 0 ) //equal to hotfix
		{
			//hotfix already installed
			return false;
		}
		
		// For example, with minimum 20.3000, hotfix 20.3010 and found 20.3005, neither return here
		// fires, and the method returns true.
		if ( cmpResultHotfix > 0 ) //newer than hotfix
		{
			//new version installed, no need for hotfix
			return false;
		}
		
		//we come this far means the minimum version is ok, and the version is less than hotfix, so the hotfix can be applied
		return true;
	}

	public String defaultName() 
	{
		return "Can Hotfixable Wizard Bean Condition";
	}

	public String describe()
	{
		// Builds a sentence whose wording flips with the evaluate mode.
		String msg = "Standard Wizard must ";
		// 2: condition evaluated as false
		if ( getEvaluate() == 2 )
			msg += "not ";
		msg += "be enabled.";
		return msg;
	}
	
	public void build(WizardBuilderSupport support) 
	{
		super.build(support);
		// Declares productService as a required service at wizard build time.
		support.putRequiredService("productService");
	}
			
	public void setGSInstalledProductCheckPanelId( String GSInstalledProductCheckPanelId ) 
	{ 
		this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}
	
	public String getGSInstalledProductCheckPanelId() 
	{
		return GSInstalledProductCheckPanelId;
	}	
	
	public void setBellanoInstalledArchiCADPackageFinderActionId( String BellanoInstalledArchiCADPackageFinderActionId ) 
	{ 
		this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
	}
	
	public String getBellanoInstalledArchiCADPackageFinderActionId() 
	{
		return BellanoInstalledArchiCADPackageFinderActionId;
	}
	
}
