/*
 * Bean for one selectable setup type. It holds an id, a display name, a description, an icon
 * source and target, feature ids, enabled and visible flags and a warning message. Equality and
 * hash code depend only on the id, so two instances with the same id match in lookups. It can also
 * hold the Swing controls that display it, and setEnabled and setVisible push their flag to
 * whichever of those have been set.
 */
package com.bellano.ishield;

import com.installshield.qjml.PropertyAccessible;
import com.installshield.wizard.swing.SwingText;

import java.awt.Color;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

public class SetupTypeBellano implements PropertyAccessible {

	public SetupTypeBellano()
	{
		features = new String[0];
		// Default ids come from a static counter shared by all instances:
		// "setup_type_Bellano1", "setup_type_Bellano2", and so on.
		setId(nextId());
		iconSource = "";
		iconTarget = "";
	}
	
	/**
	 * The id and display name go through validating setters, which throw IllegalArgumentException
	 * when the value is null or empty. The description and icon values are stored as given.
	 */
	public SetupTypeBellano(String id, String displayName, String description, String iconSource, String iconTarget)
	{
		super();
		this.iconSource = "";
		this.iconTarget = "";
		this.features = new String[0];
		setId(id);
		setDisplayName(displayName);
		setDescription(description);
		setIconSource(iconSource);
		setIconTarget(iconTarget);
	}
	
	/**
	 * Uses the next counter-based id, so it takes a number from the same sequence as the
	 * no-argument constructor.
	 */
	public SetupTypeBellano(String displayName, String description, String iconSource, String iconTarget)
	{
		this(nextId(), displayName, description, iconSource, iconTarget);
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof SetupTypeBellano)
		{
			return ((SetupTypeBellano) obj).getId().equals(getId());
		}
		return false;
	}
	
	public String getDescription()
	{
		return description;
	}
		
	public String getDisplayName()
	{
		return displayName;
	}
	
	public String[] getFeatures()
	{
		return features;
	}
	
	public String getId()
	{
		return id;
	}
	
	/**
	 * Agrees with equals by hashing the id; a null id hashes to 0.
	 */
	public int hashCode()
	{
		if (id != null)
		{
			return id.hashCode();
		}
		else
		{
			return 0;
		}
	}

	private static String nextId()
	{
		// Post-increment returns the current counter value, then advances it.
		return "setup_type_Bellano" + nextId++;
	}
	
	public void setDescription(String s)
	{
		description = s;
	}
	
	public void setDisplayName(String s)
	{
		if (s == null || s.length() <= 0)
		{
			throw new IllegalArgumentException("displayName can not be null or empty");
		}
		displayName = s;
	}
	
	public void setFeatures(String[] as)
	{
		// Keeps the caller's array itself; getFeatures returns that same array.
		features = as;
	}

	public void setId(String s)
	{
		if (s == null || s.length() <= 0)
		{
			throw new IllegalArgumentException("id can not be null or empty");
		}
		id = s;
	}
	
	public void setIconSource(String s)
	{
		iconSource = s;
	}
	
	public String getIconSource()
	{
		return iconSource;
	}
	
	public void setIconTarget(String s)
	{
		iconTarget = s;
	}
	
	public String getIconTarget()
	{
		return iconTarget;
	}
	
	public String toString()
	{
		return getDisplayName();
	}
	
	public boolean getEnabled()
	{
		return enabled;
	}
	
	/**
	 * Also enables or disables the controls SetupTypePanelBellanoSwingImpl made for this type, so a
	 * change after the panel is built shows at once.
	 */
	public void setEnabled(boolean b)
	{
		enabled = b;
		if (jRadioButton != null)
			jRadioButton.setEnabled(b);
		if (jLabel != null)
			jLabel.setEnabled(b);
		if (editorPane != null)
		{
			editorPane.setEnabled(b);
			// Disabled text is drawn gray; enabling it restores the look-and-feel editor pane
			// foreground.
			editorPane.setForeground(b ? UIManager.getColor("EditorPane.foreground") : Color.GRAY);
		}
	}
	
	public boolean getVisible()
	{
		return visible;
	}
	
	/**
	 * Also shows or hides the controls SetupTypePanelBellanoSwingImpl made for this type.
	 */
	public void setVisible(boolean b)
	{
		visible = b;
		if (jRadioButton != null)
			jRadioButton.setVisible(b);
		if (jLabel != null)
			jLabel.setVisible(b);
		if (editorPane != null)
			editorPane.setVisible(b);
		// Unlike setEnabled, this also covers the warning message text.
		if (swingTextWarningMessage != null)
			swingTextWarningMessage.setVisible(b);
	}
	
	public String getWarningMessage()
	{
		return warningMessage;
	}
	
	public void setWarningMessage(String s)
	{
		warningMessage = s;
	}
	
	// The Swing controls of this type; null until SetupTypePanelBellanoSwingImpl builds them.
	
	public JRadioButton getJRadioButton()
	{
		return jRadioButton;
	}
	
	public void setJRadioButton(JRadioButton b)
	{
		jRadioButton = b;
	}
	
	public void setJLabel(JLabel l)
	{
		jLabel = l;
	}
	
	public void setEditorPane(JEditorPane p)
	{
		editorPane = p;
	}
	
	public SwingText getSwingTextWarningMessage()
	{
		return swingTextWarningMessage;
	}
	
	public void setSwingTextWarningMessage(SwingText t)
	{
		swingTextWarningMessage = t;
	}
	
	
	/**
	 * Shared by all instances and advanced for each generated id; it starts at 1.
	 */
	private static int nextId = 1;
	private String id = "";
	/**
	 * The no-argument constructor leaves this empty, a value setDisplayName itself would reject.
	 */
	private String displayName = "";
	private String description = "";
	private String[] features;
	private String iconSource, iconTarget;
	private boolean enabled = true;
	private boolean visible = true;
	private String warningMessage = "";
	private JRadioButton jRadioButton;
	private JLabel jLabel;
	private JEditorPane editorPane;
	private SwingText swingTextWarningMessage;
}
