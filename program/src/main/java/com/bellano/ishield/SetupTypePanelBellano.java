package com.bellano.ishield;

import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

/**
 * Wizard panel that offers a list of setup types and keeps the id of the chosen one. Actions turn
 * single types on or off (setSetupTypeEnabled, setSetupTypeVisible) before or while it is shown.
 */
public class SetupTypePanelBellano extends WizardPanel
{
	/**
	 * 32 x 32 ARGB icons shown for a setup type that has no icon of its own: customImage for the
	 * "custom" type, typicalImage for every other one.
	 */
	public static final int[] typicalImage = createImage(false);
	public static final int[] customImage = createImage(true);

	private Vector setupTypes = new Vector();
	private String selectedSetupTypeId = "";
	private String descriptionLinkText = "";

	/**
	 * Puts the icon file of each setup type into the build under its iconTarget, where getIconURL
	 * finds it at run time.
	 */
	public void build( WizardBuilderSupport support )
	{
		super.build( support );

		SetupTypeBellano[] types = getSetupTypes();
		for( int i = 0; i < types.length; i++ )
		{
			String iconSource = resolveString( types[i].getIconSource() );
			if( iconSource == null || iconSource.trim().length() == 0 )
				continue;
			if( !new File( iconSource ).isFile() )
			{
				support.logEvent( this, "err", "Icon file '" + iconSource + "' does not exist" );
				continue;
			}
			try
			{
				support.putResource( iconSource, types[i].getIconTarget() );
			}
			catch( IOException ioex )
			{
				support.logEvent( this, "err", ioex );
			}
		}

		try
		{
			support.putClass( SetupTypeBellano.class.getName() );
		}
		catch( IOException ioex )
		{
			support.logEvent( this, "err", ioex );
		}
	}

	/**
	 * Returns a copy, so changing the array does not change the panel's list.
	 */
	public SetupTypeBellano[] getSetupTypes()
	{
		SetupTypeBellano[] types = new SetupTypeBellano[ setupTypes.size() ];
		setupTypes.copyInto( types );
		return types;
	}

	public void setSetupTypes( SetupTypeBellano[] types )
	{
		if( types == null )
			throw new IllegalArgumentException( "setupTypes cannot be null" );

		setupTypes.removeAllElements();
		for( int i = 0; i < types.length; i++ )
			setupTypes.addElement( types[i] );
	}

	public void removeSetupTypeAt( int index )
	{
		setupTypes.removeElementAt( index );
	}

	/**
	 * Returns null when no setup type has this id.
	 */
	public SetupTypeBellano getSetupType( String id )
	{
		for( int i = 0; i < setupTypes.size(); i++ )
		{
			SetupTypeBellano type = (SetupTypeBellano)setupTypes.elementAt( i );
			if( type.getId().equals( id ) )
				return type;
		}
		return null;
	}

	/**
	 * Returns null while no setup type is selected.
	 */
	public SetupTypeBellano getSelectedSetupType()
	{
		return getSetupType( selectedSetupTypeId );
	}

	public String getSelectedSetupTypeId()
	{
		return selectedSetupTypeId;
	}

	public void setSelectedSetupTypeId( String id )
	{
		selectedSetupTypeId = id;
	}

	/**
	 * An unknown id changes nothing.
	 */
	public void setSetupTypeEnabled( String id, boolean enabled )
	{
		SetupTypeBellano type = getSetupType( id );
		if( type != null )
			type.setEnabled( enabled );
	}

	public void setSetupTypeVisible( String id, boolean visible )
	{
		SetupTypeBellano type = getSetupType( id );
		if( type != null )
			type.setVisible( visible );
	}

	/**
	 * Returns null for a blank name or when the stored resource cannot be read.
	 */
	public URL getIconURL( String storedName )
	{
		if( storedName == null || storedName.trim().length() == 0 )
			return null;
		try
		{
			return getResource( storedName );
		}
		catch( IOException ex )
		{
			return null;
		}
	}

	/**
	 * Key in GR_Strings of the text shown below the setup types.
	 */
	public String getDescriptionLinkText()
	{
		return descriptionLinkText;
	}

	public void setDescriptionLinkText( String descriptionLinkText )
	{
		this.descriptionLinkText = descriptionLinkText;
	}

	/**
	 * A grey framed box on a transparent ground; the custom icon adds a diagonal bar across it.
	 */
	private static int[] createImage( boolean custom )
	{
		int[] pixels = new int[ 32 * 32 ];
		for( int y = 4; y < 28; y++ )
		{
			for( int x = 4; x < 28; x++ )
			{
				boolean frame = x == 4 || x == 27 || y == 4 || y == 27;
				boolean bar = custom && Math.abs( x - y ) <= 1;
				pixels[ y * 32 + x ] = frame || bar ? 0xFF404850 : 0xFFD8DEE6;
			}
		}
		return pixels;
	}
}
