package com.bellano.ishield;

import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.MnemonicString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

/**
 * Wizard panel that holds an ordered list of shortcuts. execute and exited do nothing.
 */
public class ShortcutPanelBellano extends com.installshield.wizard.WizardPanel
{	
	private Vector shortcuts = new Vector();

   public	ShortcutPanelBellano() 
   { 
	   setDescription("Shortcut Panel");
   }

  	public void addShortcut( ShortcutBellano shortcut )
	{
		shortcuts.addElement( shortcut );
	}

    /**
     * As part of a build, provide any information that this class will need at runtime.
     *
     * @param support Used for communication with the build system.
     */
    public void build(com.installshield.wizard.WizardBuilderSupport support)
    {
		super.build( support );

		// make sure shortcuts are all setup right
		for( int i = 0; i < shortcuts.size(); i++ )
		{
			// These checks only log build errors. They neither stop the loop nor drop the
			// shortcut.
			ShortcutBellano shortcut = (ShortcutBellano)shortcuts.elementAt( i );
			// displayName blank?
			String s = shortcut.getDisplayName();
			if( s == null || s.trim().length() <= 0 )
				if( shortcut.getId() != null )
					support.logEvent( this, "err", "Shortcut " + shortcut.getId() + " cannot have a blank display name." );
				else
					support.logEvent( this, "err", "Shortcuts cannot have a blank id." );
   
			// Only the source is resolved; iconTarget is used as stored, as the resource name.
			String iconSource = resolveString( shortcut.getIconSource() );
			String iconTarget = shortcut.getIconTarget();
   
			// make sure source exists (if it is set)
			if( iconSource != null && iconSource.trim().length() > 0 )
			{
				File file = new File( iconSource );
				if( ! file.isFile() )
					support.logEvent( this, "err", "Icon file '" + iconSource + "' does not exist" );
			}
   
			// iconTarget blank (an iconSource is set)?
			if( iconSource != null && iconSource.trim().length() > 0 && (iconTarget == null || iconTarget.trim().length() <= 0) )
			{
				support.logEvent( this, "err", "Shortcuts cannot have a blank iconTarget if they have an iconSource." );
			}
   
			// write the resource
			try
			{
				// Copies the icon into the build under iconTarget. Any failure here is ignored: a
				// missing file was already logged above, and a blank source means there is no
				// icon.
				FileInputStream icon = new FileInputStream( iconSource );
				try
				{
					support.putResource( icon, iconTarget );
				}
				finally
				{
					icon.close();
				}
			}
			catch( Exception e )
			{
		    }
		}

		try
		{
        	// Registers the shortcut, panel and Swing implementation classes so they are available
        	// at runtime. The Class objects are cached in the static fields.
        	support.putClass( (shortcutBellanoClass == null ? shortcutBellanoClass = loadClass( "com.bellano.ishield.ShortcutBellano" ) : shortcutBellanoClass).getName() );
			support.putClass( (shortcutPanelBellanoClass == null ? shortcutPanelBellanoClass = loadClass( "com.bellano.ishield.ShortcutPanelBellano" ) : shortcutPanelBellanoClass).getName() );
			support.putClass( (shortcutPanelBellanoSwingImplClass == null ? shortcutPanelBellanoSwingImplClass = loadClass( "com.bellano.ishield.ShortcutPanelBellanoSwingImpl" ) : shortcutPanelBellanoSwingImplClass).getName() );
		}
		catch ( java.io.IOException ioex )
		{
			logEvent(this, "err", ioex);
		}
    }

	static Class loadClass( String className )
	{
		try {
			return Class.forName( className );
		} catch ( java.lang.ClassNotFoundException ex ) {
			throw new java.lang.NoClassDefFoundError( ex.getMessage() );
		}
	}
	
	public void execute(com.installshield.wizard.WizardBeanEvent event) {}

	public void exited(com.installshield.wizard.WizardBeanEvent event) {}

	/**
	 * Returns a list of user-recordable options for this WizardBean.
	 */
	public com.installshield.wizard.OptionsTemplateEntry[] getOptionsTemplateEntries(int type)
	{
		ShortcutBellano[] shortcutArray = getShortcuts();
		// With no shortcuts there is nothing to record.
		if( shortcutArray.length == 0 )
			return new com.installshield.wizard.OptionsTemplateEntry[0];

		StringBuffer buffer = new StringBuffer();

		// build parameters
		buffer.append("<enum>");

		for( int j = 0; j < shortcutArray.length; j++ )
		{
			buffer.append("<value>");
			// Each value reads "id:display name", plus ": description" when one is set, e.g.
			// "shortcut_Bellano1:Desktop: Opens it".
			buffer.append(shortcutArray[j].getId() + ":" + resolveString(shortcutArray[j].getDisplayName()));
			if( shortcutArray[j].getDescription().length() > 0 )
				buffer.append(": " + resolveString(shortcutArray[j].getDescription()));
			buffer.append("</value>");
		}

		buffer.append("</enum>");

		String title = resolveString("$P(displayName) Shortcuts");
		String documentation = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","ShortcutPanel.ote1Doc", new String[]{ MnemonicString.stripMn(buffer.toString()), MnemonicString.stripMn(resolveString(shortcutArray[0].getDisplayName())), getBeanId(), shortcutArray[0].getId() });
		// Type 1 is the options file template; otherwise the current choice is recorded.
		String option = "-W " + getBeanId() + ".selectedShortcuts=";
		if( type == 1 )
			option += getOptionsFileTemplateValueStr();
		else
			option += "\"" + getSelectedShortcuts() + "\"";
		return new com.installshield.wizard.OptionsTemplateEntry[] { new com.installshield.wizard.OptionsTemplateEntry( title, documentation, option ) };
	}

	/**
	 * The ids of the selected shortcuts, separated by commas, as an options file records them.
	 */
	public String getSelectedShortcuts()
	{
		String ids = "";
		for( int i = 0; i < shortcuts.size(); i++ )
		{
			ShortcutBellano shortcut = (ShortcutBellano)shortcuts.elementAt( i );
			if( shortcut.isSelected() )
				ids += ( ids.length() > 0 ? "," : "" ) + shortcut.getId();
		}
		return ids;
	}

	/**
	 * Selects the shortcuts whose ids the text lists, separated by commas, and deselects the
	 * others, so an options file recorded by getOptionsTemplateEntries replays the choice.
	 */
	public void setSelectedShortcuts( String ids )
	{
		String list = "," + ids + ",";
		for( int i = 0; i < shortcuts.size(); i++ )
		{
			ShortcutBellano shortcut = (ShortcutBellano)shortcuts.elementAt( i );
			shortcut.setSelected( list.indexOf( "," + shortcut.getId() + "," ) != -1 );
		}
	}

	/**
	 * Returns a copy, so changing the array does not change the panel's list.
	 */
	public ShortcutBellano[] getShortcuts()
	{
		ShortcutBellano[] shortcutArray = new ShortcutBellano[ shortcuts.size() ];
		shortcuts.copyInto( shortcutArray );
		return shortcutArray;
	}

	public void removeShortcut( ShortcutBellano shortcut )
	{
		// Removal goes by equals, so the first shortcut with the same id is removed.
		shortcuts.removeElement( shortcut );
	}

	public void removeShortcutAt( int index )
	{
		shortcuts.removeElementAt( index );
	}

	/**
	 * Replaces the whole list. Null throws, and an empty array clears the list.
	 */
	public void setShortcuts( ShortcutBellano[] shortcutArray )
	{
		if( shortcutArray == null )
			throw new IllegalArgumentException("shortcuts cannot be null");

		shortcuts.removeAllElements();
		for( int i = 0; i < shortcutArray.length; i++ )
			shortcuts.addElement( shortcutArray[i] );
	}

	/**
	 * Returns null when the stored resource cannot be read.
	 */
	protected URL getIconURL( String storedName )
	{
		URL url;
		try {
			url = getResource(storedName);

		} catch( IOException ex) {
			url = null;
		}

		return url;
	}

	static Class shortcutBellanoClass;
	static Class shortcutPanelBellanoClass;
	static Class shortcutPanelBellanoSwingImplClass;
}
