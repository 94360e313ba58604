/*
 * Holds the settings of one shortcut: its name, description, icon source and target, command,
 * parameters, condition, visibility, selection, separator flag and a type taken from the constants
 * at the end. Identity rests on the id alone: equals and hashCode both use it. A static counter
 * supplies generated ids, and the setters reject a null or empty id or display name.
 */
package com.bellano.ishield;

public class ShortcutBellano implements com.installshield.qjml.PropertyAccessible
{
	/**
	 * Takes the next generated id and fills in defaults: empty strings, visible, selected, the
	 * desktop type and no separator. displayName stays at its initial "" because setDisplayName,
	 * which would reject it, is never called here.
	 */
	public	ShortcutBellano()
	{
		setId( nextId() );
		this.iconSource = "";
		this.iconTarget = "";
		this.visible = true;
		this.selected = true;
		this.command = "";
		this.parameters = "";
		this.condition = "";
		this.propertyType = DESKTOP;
		this.separator = false;
	}

	public	ShortcutBellano( String displayName,
						String description,
						String iconSource,
						String iconTarget,
						String command,
						String parameters,
						String condition, 
						boolean separator)
	{
		// Each call uses up one generated id, e.g. the first is "shortcut_Bellano1" and the
		// next "shortcut_Bellano2".
		this( nextId(),
			displayName,
			description,
			iconSource,
			iconTarget,
			command,
			parameters,
			condition,
			separator);
	}

	/**
	 * The setters run in order, so a null or empty id or displayName throws
	 * IllegalArgumentException before the later fields are set. The other strings are stored as
	 * given, null included, and visible and selected always start true.
	 */
	public	ShortcutBellano( String id,
			                    String displayName,
			                    String description,
			                    String iconSource,
			                    String iconTarget,
								String command,
								String parameters,
								String condition, 
								boolean separator)
	{
		// setIconSource and setIconTarget overwrite these values just below.
		this.iconSource = "";
		this.iconTarget = "";
		setId(id);
		setDisplayName(displayName);
		setDescription(description);
		setIconSource(iconSource);
		setIconTarget(iconTarget);
		setVisible(true);
		setSelected(true);
		setCommand(command);
		setParameters(parameters);
		setCondition(condition);
		setSeparator(separator);
		this.propertyType = DESKTOP;
	}

	/**
	 * Only ids are compared, so two shortcuts with the same id but different names are equal, and
	 * removing one by object from a list removes the first one with that id.
	 */
	public boolean equals( Object obj )
	{
		if( obj instanceof ShortcutBellano )
			return ((ShortcutBellano)obj).getId().equals(getId());
		
		return false;
	}

	public boolean getSeparator()
	{
		return this.separator;
	}
	
	public void setSeparator( boolean separator )
	{
		this.separator = separator;
	}
	
	public String getDescription()
	{
		return this.description;
	}

	public String getDisplayName()
	{
		return this.displayName;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Agrees with equals by hashing only the id, and returns 0 when the id is null.
	 */
	public int hashCode()
	{
		if( id != null )
			return id.hashCode();
		return 0;
	}

	/**
	 * The counter is shared by every instance, and the no-arg constructor consumes ids too: after
	 * two no-arg constructions, the next id is "shortcut_Bellano3".
	 */
	private static String nextId()
	{
		return "shortcut_Bellano" + nextId++;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	/**
	 * Only an empty string fails the length test, so a name of blank spaces is accepted.
	 */
	public void setDisplayName( String displayName )
	{
		if( displayName == null || displayName.length() <= 0 )
			throw new IllegalArgumentException("displayName can not be null or empty");

		this.displayName = displayName;
	}

	public void setId( String id )
	{
		if( id == null || id.length() <= 0 )
			throw new IllegalArgumentException("id can not be null or empty");

		this.id = id;
	}

	public void setIconSource( String iconSource )
	{
		this.iconSource = iconSource;
	}

	public String getIconSource()
	{

		return this.iconSource;
	}

	public void setIconTarget(String iconTarget)
	{
		this.iconTarget = iconTarget;
	}

	public String getIconTarget()
	{
		return this.iconTarget;
	}

	/**
	 * Returns "" for a shortcut built with the no-arg constructor until a display name is set.
	 */
	public String toString()
	{
		return getDisplayName();
	}

	public boolean isVisible()
	{
		return this.visible;
	}

	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected( boolean selected )
	{
		this.selected = selected;
	}

	public void setCommand( String command )
	{
    this.command = command;
  }

	public String getCommand()
	{
    return this.command;
  }

 	public void setParameters( String parameters )
	{
    this.parameters = parameters;
  }

	public String getParameters()
	{
    return this.parameters;
  }

	public void setCondition( String condition )
	{
    this.condition = condition;
  }

	public String getCondition()
	{
    return this.condition;
  }

 	/**
 	 * Any int is stored; the value is not checked against DESKTOP, QUICKLAUNCH or AUTOMATICUPDATE.
 	 */
 	public void setPropertyType( int type )
	{
    this.propertyType = type;
  }

	public int getPropertyType()
	{
    return this.propertyType;
  }

   
	/**
	 * Starts at 1, so the first generated id ends in 1.
	 */
	private static int nextId = 1;
	private String  id = "";
	private String  displayName = "";
	private String  description = "";
	private String	iconSource;
	private String  iconTarget;
	private boolean visible;
	private boolean selected;
	private String	command;
	private String	parameters;
	private String  condition;
	private int     propertyType;
	private boolean separator;
	
		
	/**
	 * Values for propertyType, and both constructors set DESKTOP.
	 */
	public static final int DESKTOP        	= 1;
	public static final int QUICKLAUNCH    	= 2;
	public static final int AUTOMATICUPDATE	= 3;
}
