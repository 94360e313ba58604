/*
 * Builds the text of the uninstall preview panel: the localized "be uninstalled from" message with
 * the install location, followed, when showFeatures is set, by the visible installed features.
 * execute assembles the string in the text field. getFeatures starts a recursive walk in
 * ReadChildren that appends feature names to the same field and uses featureListed to place <br>
 * separators, so featureListed must be reset before each walk. The finished text goes to the
 * uninstallpreviewtextdisplaypanelgraphisoft bean.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.IOException;

public class SetUninstallPreviewTextWizardAction extends WizardAction
{
	/**
	 * Shared by execute and ReadChildren, and rebuilt from scratch on every execute.
	 */
	private String text;
	private boolean featureListed = false;
	private boolean showFeatures = true;

	public SetUninstallPreviewTextWizardAction()
	{
	}

	public void execute(WizardBeanEvent event)
	{
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );

		if( wizardBean != null )
			gsLogAll = (GSLogAll)wizardBean;

		if( gsLogAll != null )
			gsLogAll.log( "SetUninstallPreviewTextWizardAction (" + getBeanId() + ")" );

		WizardBean mywizard = getWizardTree().findWizardBean( "uninstallpreviewtextdisplaypanelgraphisoft" );
		// The panel bean is cast without a null check and used at the end, so it must exist in the
		// wizard tree.
		TextDisplayPanelBellano textDisplayPanelBellano = (TextDisplayPanelBellano)mywizard;
		text = "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.beUninstalledFromDir, $P(displayName))";

		// On Mac OS X the location is resolved here and turned into an HFS-style path. On other
		// systems the $P(absoluteInstallLocation) expression stays in the text unresolved.
		if( OS.isMacOSX() )
		{
			String HfsStyleAbsoluteInstallLocation = toHfsStylePath( resolveString( "$P(absoluteInstallLocation)" ) );
			text += "<blockquote>" + HfsStyleAbsoluteInstallLocation + "</blockquote>";
		}
		else
			text += "<blockquote>$P(absoluteInstallLocation)</blockquote>";

		if( showFeatures )
		{
			text += "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.withFeatures)";
			text += "<blockquote>";
			featureListed = false;
			getFeatures();
			text += "</blockquote>";
		}

		textDisplayPanelBellano.setText( text );
	}

	/**
	 * A ServiceException while getting the service or the tree is logged, and the feature list
	 * stays empty, leaving an empty blockquote.
	 */
	public void getFeatures()
	{
		try
		{
			ProductService productservice = (ProductService)getService( "productService" );
			ProductTree tree = productservice.getSoftwareObjectTree( "/product.xml", null );
			ProductBean root = tree.getRoot();
			ReadChildren( productservice, tree, root, "" );
		}
		catch( ServiceException e )
		{
			logEvent( this, "err", e );
		}
	}

	/**
	 * Walks the product tree depth-first. Non-feature beans are not listed, but their children are
	 * still visited. Each level adds three &nbsp; to the indent. featureListed suppresses the
	 * <br> before the first listed name.
	 */
	public void ReadChildren( ProductService ps, ProductTree t, ProductBean root, String indent )
	{
		int c = t.getChildCount( root );
		for (int i = 0; i < c; i++)
		{
			ProductBean b = t.getChild( root, i );
			if( b instanceof ProductFeature )
			{
				String beanId = b.getBeanId();

				if( b instanceof ProductFeature )
				{
					try
					{
						Boolean Visible = (Boolean)ps.getProductBeanProperty( "/product.xml", beanId, "visible" );
						// Unboxing means a null "visible" or "installed" property throws
						// NullPointerException. A ServiceException skips only the current feature
						// and its subtree, and siblings and parent levels continue.
						if (Visible)
						{
							Boolean Installed = (Boolean)ps.getProductBeanProperty( "/product.xml", beanId, "installed" );
							if( Installed )
							{
								String featureLocalizedName = (String)ps.getProductBeanProperty( "/product.xml", beanId, "localizedDisplayName");
								if( !featureListed )
									featureListed = true;
								else
									text += "<br>";
								text += indent + featureLocalizedName;
							}
						}
					}
					catch (ServiceException e)
					{
						logEvent( this, "err", e );
						continue;
					}
				}
			}
			// This also runs for features that are hidden or not installed, so installed features
			// beneath them are still listed, one indent level deeper.
			ReadChildren( ps, t, b, indent + "&nbsp;&nbsp;&nbsp;" );
		}
	}

	/**
	 * Returns the partition that fileService reports for absoluteInstallLocation, or an empty
	 * string when a ServiceException occurs.
	 */
	public String getPartitionName()
    {
        try
        {
			FileService fileservice = (FileService)getService("fileService");
			String[] partitionNames = fileservice.getPartitionNames();
			ProductService productservice = (ProductService)getService("productService");
			String absoluteInstallLocation = (String)productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
			return fileservice.getPartitionName(absoluteInstallLocation, partitionNames);
        }
		catch(ServiceException serviceexception)
		{
		}
		return "";
    }

	/**
	 * Example: if the install location lies on the partition equal to resolveString("/"), the
	 * install location itself is returned instead of the partition name. Otherwise the partition
	 * name, possibly empty, is kept.
	 */
	public String getPartitionName2()
	{
		String partitionName = getPartitionName();
		if(partitionName.equals(resolveString("/")))
			partitionName = resolveString("$P(absoluteInstallLocation)");
		return partitionName;
	}

	/**
	 * Looks up the Mac file-utilities service through GSServiceManager and logs a failed lookup.
	 */
	private String toHfsStylePath( String path )
	{
		GSMacFileUtilsService mfService = null;

		try
		{
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.class.getName(), this );
		}
		catch( GSServiceException gssex )
		{
			logEvent( this, "err", gssex );
		}

		if( mfService != null )
			return mfService.toHfsStylePath( path );

		// Returns the path unchanged when the service could not be obtained.
		return path;
	}

	public void build(WizardBuilderSupport support)
	{
		support.putRequiredService("productService");
		support.putRequiredService("fileService");
		try
		{
			support.putResourceBundles( "GR_Strings" );
			support.putResourceBundles( "com.installshield.product.i18n.ProductResources" );
			GSServiceManager.putClasses( support );
			support.putClass( OS.class.getName() );

			// The check runs when build is called, so the Mac file-utilities service is registered
			// only if that call happens on Mac OS X.
			if( OS.isMacOSX() )
			{
				try
				{
					GSServiceManager.getServiceManager().putService( GSMacFileUtilsService.class.getName(), support );
				}
				catch( GSServiceException gssex )
				{
					logEvent( this, "err", gssex );
				}
			}
		}
		catch( IOException ioex )
		{
			logEvent( this, "err", ioex );
		}
	}

	public void setShowFeatures( boolean show )
	{
		showFeatures = show;
	}

	public boolean getShowFeatures()
	{
		return showFeatures;
	}
}
