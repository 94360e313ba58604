package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Applies the choice of a work environment panel: with "factory" in its combo box the company's
 * profiles are copied (copy work environment product action active) instead of the product's own
 * (files action inactive); otherwise the other way round. The ids come from
 * SetWorkEnvironmentUserInputPanelByComponent.
 */
public class SetWorkEnvironmentActions extends WizardAction
{
	private String workEnvironmentUserInputPanelId = "";
	private String filesActionId = "";
	private String copyWorkEnvironmentProductActionId = "";

	public void execute( WizardBeanEvent event )
	{
		// The work environment panels keep the choice in their second field.
		setActions( this, workEnvironmentUserInputPanelId, 1, copyWorkEnvironmentProductActionId, filesActionId );
	}

	/**
	 * Turns the copy product action on and the files action off when the panel is active and its
	 * field holds "factory", else the other way round. While the factory choice stands, the acting
	 * bean's id is kept as "&lt;id&gt;" in CompanyDefaults.dat of the uninstaller folder, where
	 * TurnOffCompanyDefaultsFilesActions finds the bean to turn its files action off again. Nothing
	 * is done when no copy action id was handed over, i.e. the component is not going to be installed.
	 */
	static void setActions( WizardAction action, String panelId, int choiceField, String copyProductActionId, String filesActionId )
	{
		if( copyProductActionId.length() == 0 )
			return;

		UserInputPanel panel = (UserInputPanel) action.getWizardTree().findWizardBean( panelId );
		boolean factory = panel.isActive() && "factory".equals( panel.getFields()[choiceField].getValue() );
		try
		{
			ProductService ps = (ProductService) action.getService( "productService" );
			ps.setProductBeanProperty( "/product.xml", copyProductActionId, "active", factory ? "True" : "False" );
			if( filesActionId.length() > 0 )
				ps.setProductBeanProperty( "/product.xml", filesActionId, "active", factory ? "False" : "True" );

			UninstallerArchive ua = (UninstallerArchive) ps.getProductTreeProperty( "/product.xml", "uninstallerArchive" );
			File file = new File( action.resolveString( "$P(absoluteInstallLocation)" ) + action.resolveString( "/" + ua.getInstallLocation() + "/CompanyDefaults.dat" ) );
			String entry = "<" + action.getBeanId() + ">";
			String content = file.exists() ? new String( Files.readAllBytes( file.toPath() ) ) : "";
			// A choice taken back (Back, then another choice) drops the entry again.
			String newContent = content.replace( entry, "" ) + ( factory ? entry : "" );
			if( !newContent.equals( content ) )
			{
				file.getParentFile().mkdirs();
				try( FileOutputStream out = new FileOutputStream( file ) )
				{
					out.write( newContent.getBytes() );
				}
			}
		}
		catch( ServiceException e )
		{
			action.logEvent( action, "err", e );
		}
		catch( IOException e )
		{
			action.logEvent( action, "err", e );
		}
	}

	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService" );
	}

	public void setWorkEnvironmentUserInputPanelId( String workEnvironmentUserInputPanelId )
	{
		this.workEnvironmentUserInputPanelId = workEnvironmentUserInputPanelId;
	}

	public void setFilesActionId( String filesActionId )
	{
		this.filesActionId = filesActionId;
	}

	public String getFilesActionId()
	{
		return filesActionId;
	}

	public void setCopyWorkEnvironmentProductActionId( String copyWorkEnvironmentProductActionId )
	{
		this.copyWorkEnvironmentProductActionId = copyWorkEnvironmentProductActionId;
	}
}
