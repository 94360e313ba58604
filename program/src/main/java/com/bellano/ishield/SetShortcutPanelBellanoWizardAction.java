/*
 * Decides which shortcuts on the "shortcutpanelgraphisoft" panel stay visible, and deactivates the
 * panel when none qualify. Each shortcut id is mapped to a component bean id. A shortcut is kept
 * when its condition holds and that component is due for installation, judged either by product
 * bean properties or, when checkByVpd is set, by whether the component's UID is absent from the
 * installer registry. In that mode, execute first picks the registered product instance and
 * collects the UIDs of all its descendants into installedUids, and only then runs the shortcut
 * loop.
 */
package com.bellano.ishield;

import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

public class SetShortcutPanelBellanoWizardAction extends WizardAction
{
	/**
	 * Each UID is followed by "|", as in "A|B|". ReadInstalledChildren appends to it and
	 * isComponentSelectedToInstallByVpd searches it for UID plus "|".
	 */
	private String installedUids = "";
	private boolean checkByVpd = false;

	public void execute( WizardBeanEvent evt ) {
		WizardBean mywizard = this.getWizardTree().findWizardBean( "shortcutpanelgraphisoft" );
		ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano) mywizard;

		// An inactive panel is left untouched, shortcuts included.
		if( shortcutPanelBellano.isActive() == false ) {
			return;
		}

		// Set the installedUids List
		if( checkByVpd == true ) {
			// A null result, meaning no registered instance or a registry error, leaves
			// installedUids as it is, and the loop still runs.
			SoftwareObject softwareObject = getInstalledSoftwareObject();

			if( softwareObject != null ) {
				try {
					RegistryService regService = (RegistryService)getService( "registryService" );
					ReadInstalledChildren( softwareObject.getKey(), regService );
				}	catch (ServiceException e) {
					// Without a registry service the method returns before any shortcut visibility
					// is changed.
					return;
				}
			}
		}

		ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts() ;
		// Starts true and is cleared by the first shortcut whose component qualifies. With zero
		// shortcuts the panel is deactivated.
		boolean toDeactivateThePanel = true;

		try {
			// If productService cannot be obtained, the catch skips every shortcut and leaves the
			// panel active.
			ProductService ps = (ProductService)getService( "productService" );

			for( int i = 0, length = shortcuts.length; i < length; i++ ) {
				String ID = shortcuts[ i ].getId();
				// Derives the component bean id by dropping the id's prefix ("shortcuticondesktop"
				// as the installer definition names shortcuts, or "shortcut_Bellano" as
				// ShortcutBellano names its own, as CreateDesktopShortcutsWizardAction does),
				// prefixing "component" and cutting at the last underscore: "shortcut_BellanoFoo_1"
				// becomes "componentFoo". Ids need an underscore after the prefix, or substring
				// throws.
				ID = ID.replaceFirst( "^(shortcuticondesktop|shortcut_Bellano)", "" );
				ID = "component" + ID;
				int underlineIndex = ID.lastIndexOf( "_" );
				ID = ID.substring( 0, underlineIndex );

				boolean goodForCondition = true;
				String Condition = shortcuts[i].getCondition();
				// The case-sensitive "CUSTOM" condition keeps a shortcut only when the
				// "setupTypes" panel has "custom" selected. Any other condition text imposes no
				// restriction.
				if( Condition.length() != 0 && Condition.compareTo("CUSTOM") == 0 ) {
					WizardBean tempmywizard = this.getWizardTree().findWizardBean( "setupTypes" );
					SetupTypePanelBellano setupTypePanelBellano = (SetupTypePanelBellano) tempmywizard;
					String selectedSetupType = setupTypePanelBellano.getSelectedSetupTypeId();
					if( selectedSetupType.compareTo("custom") != 0 ) {
						goodForCondition = false;
					}
				}
				// The loop only hides shortcuts; it never sets one visible again.
				if( goodForCondition == true ) {
					if( checkByVpd == false ) {
						if( isComponentSelectedToInstall( ps, ID ) == false ) {
							shortcuts[i].setVisible( false );
						}	else {
							toDeactivateThePanel = false;
						}
					}	else {
						if( isComponentSelectedToInstallByVpd( ps, ID ) == false ) {
							shortcuts[i].setVisible( false );
						}	else {
							toDeactivateThePanel = false;
						}
					}
				}	else {
					shortcuts[i].setVisible( false );
				}
			}
			// Runs only when no shortcut's component qualified.
			if( toDeactivateThePanel == true ) {
				shortcutPanelBellano.setActive( false );
			}

		}	catch (ServiceException e) {
		}
	}

	/**
	 * Walks the registry tree depth first from softobjkey and adds every descendant's UID to
	 * installedUids. A ServiceException ends the walk of that branch silently.
	 */
	private void ReadInstalledChildren( SoftwareObjectKey softobjkey, RegistryService regService )
	{
		try {
			SoftwareObjectKey[] softObjKeys = regService.getSoftwareObjectKeysWithParent( softobjkey );

			for( int i = 0; i < softObjKeys.length; i++ ) {
				// A child listed with its parent's own UID is neither recorded nor descended into,
				// so a key that lists itself cannot recurse forever.
				if( softObjKeys[i].getUID().compareTo( softobjkey.getUID() ) != 0 ) {
					this.installedUids = this.installedUids + softObjKeys[i].getUID() + "|";
					ReadInstalledChildren( softObjKeys[i], regService );
				}
			}

		}	catch (ServiceException se) {
		}
	}
	/**
	 * Looks up the registered instances of the product's UID. It returns the first instance whose
	 * update string equals the current release exactly. Otherwise it returns the highest one,
	 * compared by number and then by letter: with "12", "12B" and "13A" installed and release
	 * "14", "13A" is chosen. It returns null when nothing is registered or the registry fails.
	 */
	private SoftwareObject getInstalledSoftwareObject()
	{
		try {
			String productID = GetProductID();
			String productUID = this.resolveString( "$P(" + productID + ".key.UID)" );
			RegistryService regService = (RegistryService)getService( "registryService" );

			SoftwareObject[] softObj = regService.getSoftwareObjects( productUID );

			if( softObj.length > 0 ) {
				String releaseNumber = this.resolveString( "$P(" + productID + ".key.version.update)" );
				this.getReleaseNumberPartNumber( releaseNumber );
				this.getReleaseNumberPartLetter( releaseNumber );
				int indexhighest = -1;
				String highestinstalledReleaseNumber = "";
				int highestinstalledReleaseNumberPartNumber = 0;
				String highestinstalledReleaseNumberPartLetter = " ";
				for( int i = 0; i < softObj.length; i++ ) {
					String installedReleaseNumber = softObj[ i ].getKey().getVersion().getUpdate();
					int installedReleaseNumberPartNumber = this.getReleaseNumberPartNumber( installedReleaseNumber );
					String installedReleaseNumberPartLetter = this.getReleaseNumberPartLetter( installedReleaseNumber );

					// The first instance seeds the running maximum.
					if( highestinstalledReleaseNumber.compareTo( "" ) == 0 ) {
						highestinstalledReleaseNumber = installedReleaseNumber;
						highestinstalledReleaseNumberPartNumber = this.getReleaseNumberPartNumber( highestinstalledReleaseNumber );
						highestinstalledReleaseNumberPartLetter = this.getReleaseNumberPartLetter( highestinstalledReleaseNumber );
						indexhighest = i;
					}	else {
						if( ( installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber ) ||
							( ( installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber ) &&
							  ( installedReleaseNumberPartLetter.compareTo( highestinstalledReleaseNumberPartLetter ) > 0 ) ) ) {
							highestinstalledReleaseNumber = installedReleaseNumber;
							highestinstalledReleaseNumberPartNumber = this.getReleaseNumberPartNumber( highestinstalledReleaseNumber );
							highestinstalledReleaseNumberPartLetter = this.getReleaseNumberPartLetter( highestinstalledReleaseNumber );
							indexhighest = i;
						}
					}

					if( releaseNumber.compareTo( installedReleaseNumber ) == 0 ) {
						return( softObj[ i ] );
					}
				}
				return( softObj[ indexhighest ] );
			}

		}	catch ( ServiceException se ) {
		}
		return( null );
	}

	/**
	 * Drops one trailing capital A to Z before parsing: "12B" and "12" both give 12. An empty
	 * string, or one that is not an integer after the drop, throws out of execute, since only
	 * ServiceException is caught.
	 */
	private int getReleaseNumberPartNumber( String releaseNumber ) {
		char lastChar = releaseNumber.charAt( releaseNumber.length() - 1 );
        if((lastChar >= 65) && (lastChar <= 90)){
			releaseNumber = releaseNumber.substring( 0, releaseNumber.length() - 1 );
		}

		return( Integer.parseInt( releaseNumber ) );
	}

	/**
	 * "12B" gives "B" and "12" gives " ". A space sorts below every capital, so "12" ranks under
	 * "12A".
	 */
	private String getReleaseNumberPartLetter( String releaseNumber ) {
		char lastChar = releaseNumber.charAt( releaseNumber.length() - 1 );
        if( (lastChar >= 65) && (lastChar <= 90) ){
			return( String.valueOf( lastChar ) );
		}
		return( " " );
	}

	/**
	 * Returns the bean id of the root of the "/product.xml" tree, or "" if the product service
	 * fails.
	 */
	private String GetProductID()
	{
		try {
			ProductService ps = (ProductService)getService( "productService" );
			ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );
			ProductBean root = t.getRoot();
			Product product = (com.installshield.product.Product)root;
			String productID = product.getBeanId();
			return productID;
		}	catch (ServiceException e ) {
			return "";
		}
	}
    public void build(WizardBuilderSupport support) {
        support.putRequiredService("productService");
    }

	/**
	 * True only when the component is active and not yet installed, its parent is a
	 * ProductFeature, and that feature is both visible and active. A service error counts as
	 * false.
	 */
	boolean isComponentSelectedToInstall( ProductService ps, String ID )
	{
		try {
			Boolean Active = (Boolean)ps.getProductBeanProperty("/product.xml", ID, "active");
			if( Active == false ) {
				return( false );
			}

			Boolean Installed = (Boolean)ps.getProductBeanProperty("/product.xml", ID, "installed");
			if( Installed == true ) {
				return( false );
			}

			ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null);
			ProductBean b = t.getBean( ID );
            ProductBean parent = t.getParent( b );

			if( parent instanceof ProductFeature == false ) {
				return false;
			}

			String parentFeatureID = parent.getBeanId();

            Boolean featureVisible = (Boolean)ps.getProductBeanProperty( "/product.xml", parentFeatureID, "visible" );
            if( featureVisible == false ) {
                return( false );
            }
            Boolean featureActive = (Boolean)ps.getProductBeanProperty( "/product.xml", parentFeatureID, "active" );
            if( featureActive == false ) {
                return( false );
            }

            return( true );
        }
        catch (ServiceException e) {
            return( false );
        }
	}

	/**
	 * Same checks as isComponentSelectedToInstall, except that "installed" is replaced by the
	 * component's UID not appearing in installedUids.
	 */
	boolean isComponentSelectedToInstallByVpd( ProductService ps, String ID )
	{
		try {
			String UID = this.resolveString( "$P(" + ID + ".key.UID)" );
			Boolean Active = (Boolean)ps.getProductBeanProperty("/product.xml", ID, "active");
			if( Active == false || installedUids.indexOf( UID + "|" ) != -1 ) {
				return( false );
			}

			ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null);
			ProductBean b = t.getBean( ID );
            ProductBean parent = t.getParent( b );

			if( parent instanceof ProductFeature == false ) {
				return false;
			}

			String parentFeatureID = parent.getBeanId();

            Boolean featureVisible = (Boolean)ps.getProductBeanProperty( "/product.xml", parentFeatureID, "visible" );
            if( featureVisible == false ) {
                return( false );
            }
            Boolean featureActive = (Boolean)ps.getProductBeanProperty( "/product.xml", parentFeatureID, "active" );
            if( featureActive == false ) {
                return( false );
            }

            return( true );
        }
        catch (ServiceException e) {
            return( false );
        }
	}

    public void setCheckByVpd(boolean checkByVpd){
    	this.checkByVpd = checkByVpd;
    }

    public boolean isCheckByVpd(){
            return checkByVpd;
    }

}
