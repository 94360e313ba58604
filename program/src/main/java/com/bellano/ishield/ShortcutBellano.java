package com.bellano.ishield;

import com.installshield.qjml.PropertyAccessible;

/**
 * A shortcut description whose identity is its id alone. displayName and id are never null or
 * empty once set through their setters.
 */
public class ShortcutBellano implements PropertyAccessible{


	/**
	 * Initialize a new ShortcutBellano object.
	 */
	public ShortcutBellano() {
		// The no-arg constructor never calls setDisplayName, so displayName stays "" and toString
		// returns "" until it is set.
		setId(nextId());
		//initialize new shortcut properties.
		iconSource="";
		iconTarget="";
		visible=true;
		selected=true;
		command="";
		parameters="";
		condition="";
		propertyType=ShortcutBellano.DESKTOP ; 
		separator=false;

		remark="";
	}


	/**
	 * Initialize a new ShortcutBellano object with some pre-initialized properties.
	 * @param displayName shortcut display name.
	 * @param description shortcut description.
	 * @param iconSource shortcut icon source.
	 * @param iconTarget shortcut icon target.
	 */
	public ShortcutBellano(String displayName, String description,
			String iconSource, String iconTarget,
		String command, String parameters,String condition, boolean separator) {
		//initialize new shortcut properties.
		this(nextId(), displayName, description, iconSource, iconTarget,
			command, parameters, condition, separator );
	}
	
	/**
	 * Initialize a new ShortcutBellano object with some pre-initialized properties.
	 * @param id shortcut id.
	 * @param displayName shortcut display name.
	 * @param description shortcut description.
	 * @param iconSource shortcut icon source.
	 * @param iconTarget shortcut icon target.
	 */
	public ShortcutBellano(String id, String displayName, String description,
			String iconSource, String iconTarget,
			String command, String parameters,String condition, boolean separator ) {
			
		//initialize properties as non-default values.
		this.iconSource="";
		this.iconTarget="";
		
		this.remark="";
		
		// setId and setDisplayName throw IllegalArgumentException for null or empty values, so
		// this constructor rejects such arguments.
		setId(id);
		setDisplayName(displayName);
		setDescription(description);
		setIconSource(iconSource);
		setIconTarget(iconTarget);
		//initialize new shortcut properties.
		setVisible(true);
		setSelected(true);
		setCommand(command);
		setParameters(parameters);
		setCondition(condition);
		setSeparator(separator);
		// This passes the "" assigned above back in, so remark always starts empty.
		setRemark(this.remark);
		// Every constructor leaves propertyType at DESKTOP. Use setPropertyType to change it.
		this.propertyType=ShortcutBellano.DESKTOP ; 
	}
	
	
	/**
	 * Determine if the specified object is a ShortcutBellano equal to this object based on their id's.
	 * @param o object to compare with.
	 * @return true if equal, false otherwise.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof ShortcutBellano)
		{
			// Equality compares ids only and ignores every other property, matching hashCode.
			return ((ShortcutBellano)o).getId().equals(getId());
		}
		else
			return false;
	}
	
	public boolean getSeparator() {
		return this.separator;
	}
	
	public void setSeparator(boolean separator ) {
		this.separator = separator;
	}	
	
	/**
	 * Get the description string.
	 * @return description string.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Get display name string.  
	 * @return display name string.
	 */
	public String getDisplayName() {
		return this.displayName;
	}
	
	/**
	 * Get shortcut id.
	 * @return shortcut id.
	 */
	public String getId() {
		return this.id;
	}
	
	/**
	 * Get hashCode.
	 * @return hashCode.
	 */
	public int hashCode()
	{
		// The hash uses the id alone, so objects that are equal by id hash alike.
		if (id != null)
			return id.hashCode();
		else
			return 0;
	}
	
	/**
	 * Generate a new id to this object.
	 * @return a generated ID.
	 */
	private static String nextId() {
		// The static counter is shared by all instances and post-incremented. The first call
		// returns "shortcut_Bellano1", the next "shortcut_Bellano2", and so on within one
		// run.
		return "shortcut_Bellano" + (nextId++);
	}
	
	/**
	 * Set description string.
	 * @param description string.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Set Display name string.
	 * @param displayName string.
	 */
	public void setDisplayName(String displayName) {
		if (displayName != null && displayName.length() > 0) {
			this.displayName = displayName;
		} else {
			throw new IllegalArgumentException(
					"displayName can not be null or empty");
		}
	}
	
	/**
	 * Set shortcut id.
	 * @param id shortcut id.
	 */
	public void setId(String id) {
		if (id != null && id.length() > 0) {
			this.id = id;
		} else {
			throw new IllegalArgumentException(
					"id can not be null or empty");
		}

	}
	
	/**
	 * Set icon source.
	 * @param iconSource icon source.
	 */
	public void setIconSource(String iconSource) {
		this.iconSource=iconSource;
	}
	
	/**
	 * Get icon source.
	 * @return icon source.
	 */
	public String getIconSource() {
		return this.iconSource ;
	}

	/**
	 * Set icon target file.
	 * @param iconTarget icon target.
	 */
	public void setIconTarget(String iconTarget) {
		this.iconTarget =iconTarget ;
	}	
	
	/**
	 * Get icon target file.
	 * @return icon target file.
	 */
	public String getIconTarget() {
		return this.iconTarget;
	}

	/**
	 * Stringify.
	 * @return  to string description.
	 */
	public String toString() {
		return this.getDisplayName();
	}	
	
	/**
	 * Determine whether the shortcut is visible.
	 * @return true if visible, false otherwise.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Set shortcut visibility.
	 * @param visible -- the target visibility.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Determine whether the shortcut is selected.
	 * @return true if selected, false otherwise.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Set shortcut as selected.
	 * @param selected -- the target selection.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Set command string.
	 * @param command command string.
	 */
	public void setCommand(String command) {
		this.command=command;
	}
	
	/**
	 * Get command string.
	 * @return command string.
	 */
	public String getCommand() {
		return this.command ;
	}	
	
	/**
	 * Set remark string.
	 * @param remark remark string.
	 */
	public void setRemark(String remark) {
		this.remark=remark;
	}
	
	/**
	 * Get remark string.
	 * @return remark string.
	 */
	public String getRemark() {
		return this.remark ;
	}
	
	
	/**
	 * Set parameters string.
	 * @param parameters parameters string.
	 */
	public void setParameters(String parameters) {
		this.parameters=parameters;
	}
	
	/**
	 * Get parameters string.
	 * @return parameters string.
	 */
	public String getParameters() {
		return this.parameters ;
	}
	
	
	
	/**
	 * Set condition string.
	 * @param condition condition string.
	 */
	public void setCondition(String condition) {
		this.condition=condition;
	}
	
	/**
	 * Get condition string.
	 * @return condition string.
	 */
	public String getCondition() {
		return this.condition ;
	}	
	
	
	/**
	 * Any int is accepted. DESKTOP, QUICKLAUNCH and AUTOMATICUPDATE (1 to 3) are the defined
	 * values.
	 */
	public void setPropertyType(int propertyType) {
		this.propertyType=propertyType  ;
	}

	/**
	 * Get propertyType integer.
	 * @return propertyType integer.
	 */
	public int getPropertyType() {
		return this.propertyType;
	}	
	
	
	private static int nextId = 1;
	// properties.
	private String id = "";
	private String displayName = "";
	private String description = "";
	private String iconSource;
	private String iconTarget;
	private boolean visible;
	private boolean selected;
	private String command;
	private String parameters;
	private String condition;
	private int propertyType;
	private boolean separator;
	private String remark;
	
	
	
	public static final int DESKTOP = 1;
	public static final int QUICKLAUNCH=2;
public static final int AUTOMATICUPDATE=3;


}
