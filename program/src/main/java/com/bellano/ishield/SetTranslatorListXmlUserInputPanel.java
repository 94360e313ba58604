/*
 * Fills the third field of the "translatorlistxmluserinputpanel" panel with one choice for each
 * Item val entry in an XML file under CompanyDefaults, turning URL-style values into local paths.
 * execute deactivates the panel first and reactivates it only after the choices are set. The panel
 * therefore stays off when componentId is not due for installation (the same product checks the
 * shortcut action uses) or when the file is absent.
 */
package com.bellano.ishield;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.Platform;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputFieldChoice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetTranslatorListXmlUserInputPanel extends WizardAction
{
    private String translatorListXmlPath = "";
	private String componentId = "";

	public void execute( WizardBeanEvent evt ) {
		Platform platform = Platform.currentPlatform;
		// Every platform except "Mac OS X" is treated as Windows and uses '\\'; Mac OS X uses ':'.
		boolean platformWindows = ( platform.getName().compareTo( "Mac OS X" ) != 0 );
		char folderSeparator = ( platformWindows ) ? '\\' : ':';

		WizardBean wizardBean = this.getWizardTree().findWizardBean( "translatorlistxmluserinputpanel" );
		UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano) wizardBean;
		userInputPanelBellano.setActive( false );

		if( !isComponentSelectedToInstall() ) {
			return;
		}

		// A relative path, resolved against the working directory.
		String fullTranslatorListXmlPath = "CompanyDefaults/" + translatorListXmlPath;
		File translatorListXml = new File( fullTranslatorListXmlPath );
		if( !translatorListXml.exists() ) {
			return;
		}

		int fieldNum = userInputPanelBellano.getFields().length;
		UserInputField [] userInputField = new UserInputField[ fieldNum ];
		userInputField = userInputPanelBellano.getFields();

		String translatorListXmlXml = getTranslatorListXml( fullTranslatorListXmlPath );

		int pathNum = 0;
		int index;
		// Counts the entries. Each match moves index past the 11-character prefix so the next
		// search starts after it.
		for( index = 0; (index = translatorListXmlXml.indexOf( "<Item val=\"", index )) != -1; index += 11, pathNum++ );

		UserInputFieldChoice [] userInputFieldChoiceArray = new UserInputFieldChoice[ pathNum ];
		index = 0;
		for( int i = 0; i < pathNum; i++ ) {
			userInputFieldChoiceArray[i] = new UserInputFieldChoice();

			index = translatorListXmlXml.indexOf( "<Item val=\"", index );
			index += 11;
			// The value runs up to the next closing quote followed by "/>".
			int indexEnd = translatorListXmlXml.indexOf( "\"/>", index );
			String path = translatorListXmlXml.substring( index, indexEnd );

			if( path.indexOf( ":///" ) != -1 || path.indexOf( "://" ) != -1 ) {
				int pos = path.indexOf( ":///" );
				if( pos == -1 ) {
					if( platformWindows )
					{
						pos = path.indexOf( ":" );
						path = path.substring( pos + 1 );
					}	else {
						pos = path.indexOf( "://" );
						path = path.substring( pos + 3 );
						pos = path.indexOf( "/" );
						path = path.substring( pos + 1 );
					}
				}	else {
					path = path.substring( pos + 4 );
				}
			} 

			path = path.replace( '/', folderSeparator );
			userInputFieldChoiceArray[i].setDisplayName( path );
		}
		// Index 2 is the third field, so the panel needs at least three fields.
		userInputField[2].setChoices( userInputFieldChoiceArray );
		userInputPanelBellano.setActive( true );
	}

	private String getTranslatorListXml( String filePath ) {
		String bufferXml = "";
		try {
			StringBuffer buffer = new StringBuffer();

			FileInputStream fis = new FileInputStream( filePath );
			InputStreamReader isr = new InputStreamReader( fis, "UTF8" );
			Reader in = new BufferedReader( isr );
			int ch;
			while( ( ch = in.read() ) > -1 ) {
				buffer.append( (char)ch );
			}
			in.close();

			bufferXml = buffer.toString();
			// Keeps only the text from "<Configs items=" through "</Configs>" (10 characters), so
			// Item entries outside that block are ignored. Without the opening tag, the whole file
			// is kept.
			int pos = bufferXml.indexOf("<Configs items=");
			if( pos != -1 ) {
				bufferXml = bufferXml.substring( pos );
				pos = bufferXml.indexOf( "</Configs>" );
				if( pos != -1 ) {
					bufferXml = bufferXml.substring( 0, pos + 10 );
				}
			}

		}	catch (IOException ex ) {
			// A read failure returns "". That produces zero choices, and the panel is still
			// activated.
			return "";
		}
		return bufferXml;
	}

	/**
	 * True only when componentId is active and not yet installed, its parent is a ProductFeature,
	 * and that feature is visible and active.
	 */
	private boolean isComponentSelectedToInstall()
	{
		try {
			ProductService ps = (ProductService)getService( "productService" );

			Boolean Active = (Boolean)ps.getProductBeanProperty( "/product.xml", componentId, "active" );
			if( Active == false ) {
				return false;
			}

			Boolean Installed = (Boolean)ps.getProductBeanProperty( "/product.xml", componentId, "installed" );
			if( Installed == true ) {
				return false;
			}

			ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );
			ProductBean b = t.getBean( componentId );
			ProductBean parent = t.getParent( b );

			if( parent instanceof ProductFeature == false ) {
				return false;
			}

			String parentFeatureID = parent.getBeanId();

			Boolean featureVisible = (Boolean)ps.getProductBeanProperty( "/product.xml", parentFeatureID, "visible" );
			if( featureVisible == false ) {
				return false;
			}

			Boolean featureActive = (Boolean) ps.getProductBeanProperty( "/product.xml", parentFeatureID, "active" );
			if( featureActive == false ) {
				return false;
			}

			return true;

		}	catch( ServiceException e ) {
			return false;
		}
	}

    public void build( WizardBuilderSupport support ) {
        support.putRequiredService( "productService" );
    }

    public void setTranslatorListXmlPath( String translatorListXmlPath ) {
    	this.translatorListXmlPath = translatorListXmlPath;
    }

    public String getTranslatorListXmlPath() {
    	return translatorListXmlPath;
	}

	public void setComponentId( String componentId ) {
		this.componentId = componentId;
	}

	public String getComponentId() {
		return componentId;
	}
}
