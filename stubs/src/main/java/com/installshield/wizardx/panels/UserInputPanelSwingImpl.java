package com.installshield.wizardx.panels;

import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Stand-in for the installer framework's Swing view of a user input panel: one component per
 * field (its caption above it), in a scroll pane, built again each time the panel is entered so
 * that it shows the fields' current values. Every edit goes straight into the field's value. The
 * view listens to its components itself; subclasses may replace the label, file and folder
 * components (createLabel, createFile, createDirectory).
 */
public class UserInputPanelSwingImpl extends DefaultSwingWizardPanelImpl implements ActionListener, DocumentListener,
    ItemListener, FocusListener, ListSelectionListener, ComponentListener {

    private static final String FIELD_PROPERTY = "field";
    private static final String CHOICE_PROPERTY = "choice";
    private static final String BROWSE_PROPERTY = "browse";

    private final Hashtable componentPerField = new Hashtable();
    private final Hashtable fieldPerComponent = new Hashtable();
    private JScrollPane scrollPane;
    private boolean building;

    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        scrollPane = new JScrollPane();
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        addComponentListener(this);
        createFields();
    }

    public void entering(WizardBeanEvent event) {
        super.entering(event);
        createFields();
    }

    private void createFields() {
        building = true;
        try {
            componentPerField.clear();
            fieldPerComponent.clear();
            JPanel fieldsPanel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.NORTHWEST;
            UserInputField[] fields = ((UserInputPanel) getPanel()).getFields();
            for (int i = 0; i < fields.length; i++) {
                JPanel fieldPanel = new JPanel(new BorderLayout(0, 2));
                String caption = resolveString(fields[i].getCaption());
                if (fields[i].getType() != UserInputField.LABEL && caption != null && caption.length() > 0) {
                    fieldPanel.add(new JLabel(new MnemonicString(caption).toString()), BorderLayout.NORTH);
                }
                fieldPanel.add(createComponent(fields[i]), BorderLayout.CENTER);
                c.insets = insets(fields[i].getInsets());
                fieldsPanel.add(fieldPanel, c);
            }
            c.weighty = 1;
            fieldsPanel.add(new JPanel(), c);
            scrollPane.setViewportView(fieldsPanel);
            revalidate();
            repaint();
        } finally {
            building = false;
        }
    }

    /**
     * "top, left, bottom, right"; anything else gives the default spacing below a field.
     */
    private static Insets insets(String text) {
        StringTokenizer t = new StringTokenizer(text == null ? "" : text, ", ");
        try {
            if (t.countTokens() == 4) {
                return new Insets(Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()),
                    Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()));
            }
        } catch (NumberFormatException e) {
            // default below
        }
        return new Insets(0, 0, 8, 0);
    }

    private JComponent createComponent(UserInputField field) {
        switch (field.getType()) {
        case UserInputField.LABEL:
            return createLabel(field);
        case UserInputField.FILE:
            return createFile(field);
        case UserInputField.DIRECTORY:
            return createDirectory(field);
        case UserInputField.PASSWORD:
            return createText(field, new JPasswordField());
        case UserInputField.MULTI_LINE_TEXT:
            JTextArea area = new JTextArea(4, 20);
            createText(field, area);
            return new JScrollPane(area);
        case UserInputField.CHECK_BOXES:
            return createButtons(field, null);
        case UserInputField.RADIO_BUTTONS:
            return createButtons(field, new ButtonGroup());
        case UserInputField.LIST:
            return createList(field);
        case UserInputField.COMBO_BOX:
            return createComboBox(field);
        default:
            return createText(field, new JTextField());
        }
    }

    protected JComponent createLabel(UserInputField field) {
        String text = resolveString(field.getValue());
        // A value that is HTML already is shown as it is.
        JLabel label = new JLabel(text.toLowerCase().startsWith("<html>") ? text : "<html>" + text.replace("\n", "<br>") + "</html>");
        setComponentPerField(label, field);
        setFieldPerComponent(field, label);
        return label;
    }

    private JComponent createText(UserInputField field, JTextComponent text) {
        text.setText(resolveString(field.getValue()));
        text.getDocument().putProperty(FIELD_PROPERTY, field);
        text.getDocument().addDocumentListener(this);
        text.getAccessibleContext().setAccessibleName(resolveString(field.getCaption()));
        setComponentPerField(text, field);
        setFieldPerComponent(field, text);
        return text;
    }

    protected JComponent createFile(UserInputField field) {
        return createPath(field, "file");
    }

    protected JComponent createDirectory(UserInputField field) {
        return createPath(field, "directory");
    }

    /**
     * A text field with a browse button on its right.
     */
    private JComponent createPath(UserInputField field, String kind) {
        JPanel panel = new JPanel(new BorderLayout(getBrowseButtonSpacing(), 0));
        JTextField text = new JTextField();
        createText(field, text);
        JButton browse = new JButton(new MnemonicString(LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources", "browse")).toString());
        browse.putClientProperty(BROWSE_PROPERTY, kind);
        browse.addActionListener(this);
        setFieldPerComponent(field, browse);
        panel.add(text, BorderLayout.CENTER);
        panel.add(browse, BorderLayout.EAST);
        return panel;
    }

    private JComponent createButtons(UserInputField field, ButtonGroup group) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        UserInputFieldChoice[] choices = field.getChoices();
        for (int i = 0; i < choices.length; i++) {
            String text = new MnemonicString(resolveString(choices[i].getDisplayName())).toString();
            AbstractButton button = group == null ? new JCheckBox(text) : new JRadioButton(text);
            if (group != null) {
                group.add(button);
            }
            button.setSelected(choices[i].isSelected());
            button.putClientProperty(CHOICE_PROPERTY, new Integer(i));
            button.addItemListener(this);
            setFieldPerComponent(field, button);
            if (i == 0) {
                setComponentPerField(button, field);
            }
            panel.add(button);
        }
        return panel;
    }

    private JComponent createList(UserInputField field) {
        UserInputFieldChoice[] choices = field.getChoices();
        String[] names = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
            names[i] = new MnemonicString(resolveString(choices[i].getDisplayName())).toString();
        }
        JList list = new JList(names);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].isSelected()) {
                list.setSelectedIndex(i);
                break;
            }
        }
        list.addListSelectionListener(this);
        setComponentPerField(list, field);
        setFieldPerComponent(field, list);
        return new JScrollPane(list);
    }

    private JComponent createComboBox(UserInputField field) {
        UserInputFieldChoice[] choices = field.getChoices();
        JComboBox combo = new JComboBox();
        int selected = -1;
        for (int i = 0; i < choices.length; i++) {
            combo.addItem(new MnemonicString(resolveString(choices[i].getDisplayName())).toString());
            if (selected < 0 && choices[i].isSelected()) {
                selected = i;
            }
        }
        combo.setSelectedIndex(selected < 0 && choices.length > 0 ? 0 : selected);
        if (selected < 0 && choices.length > 0) {
            field.setChoiceSelected(0, true);
        }
        combo.addItemListener(this);
        combo.addFocusListener(this);
        combo.addActionListener(this);
        setComponentPerField(combo, field);
        setFieldPerComponent(field, combo);
        return combo;
    }

    /**
     * Space between a path's text field and its browse button.
     */
    protected int getBrowseButtonSpacing() {
        return 5;
    }

    public JComponent getComponentForField(UserInputField field) {
        return (JComponent) componentPerField.get(field);
    }

    public UserInputField getFieldForComponent(JComponent component) {
        return (UserInputField) fieldPerComponent.get(component);
    }

    protected void setComponentPerField(JComponent component, UserInputField field) {
        componentPerField.put(field, component);
    }

    protected void setFieldPerComponent(UserInputField field, JComponent component) {
        fieldPerComponent.put(component, field);
    }

    /**
     * A browse button: chooses a file or folder and puts it into the field.
     */
    public void actionPerformed(ActionEvent event) {
        JComponent source = (JComponent) event.getSource();
        Object kind = source.getClientProperty(BROWSE_PROPERTY);
        UserInputField field = getFieldForComponent(source);
        if (kind == null || field == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode("directory".equals(kind) ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        if (field.getValue().trim().length() > 0) {
            chooser.setSelectedFile(new File(resolveString(field.getValue())));
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            field.setValue(chooser.getSelectedFile().getAbsolutePath());
            JComponent text = getComponentForField(field);
            if (text instanceof JTextComponent) {
                ((JTextComponent) text).setText(field.getValue());
            }
        }
    }

    /**
     * Text typed into a field becomes its value.
     */
    public void changedUpdate(DocumentEvent event) {
        if (building) {
            return;
        }
        Document document = event.getDocument();
        UserInputField field = (UserInputField) document.getProperty(FIELD_PROPERTY);
        try {
            field.setValue(document.getText(0, document.getLength()));
        } catch (BadLocationException e) {
            logEvent(this, "err", e);
        }
    }

    public void insertUpdate(DocumentEvent event) {
        changedUpdate(event);
    }

    public void removeUpdate(DocumentEvent event) {
        changedUpdate(event);
    }

    /**
     * A check box, radio button or combo box entry selected or cleared.
     */
    public void itemStateChanged(ItemEvent event) {
        if (building) {
            return;
        }
        JComponent source = (JComponent) event.getSource();
        UserInputField field = getFieldForComponent(source);
        if (field == null) {
            return;
        }
        if (source instanceof JComboBox) {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                field.setChoiceSelected(((JComboBox) source).getSelectedIndex(), true);
            }
        } else {
            int index = ((Integer) source.getClientProperty(CHOICE_PROPERTY)).intValue();
            boolean selected = event.getStateChange() == ItemEvent.SELECTED;
            if (selected || field.getType() == UserInputField.CHECK_BOXES) {
                field.setChoiceSelected(index, selected);
            }
        }
    }

    /**
     * A list entry selected.
     */
    public void valueChanged(ListSelectionEvent event) {
        if (building || event.getValueIsAdjusting()) {
            return;
        }
        JList list = (JList) event.getSource();
        UserInputField field = getFieldForComponent(list);
        int index = list.getSelectedIndex();
        field.setChoiceSelected(index, index >= 0);
    }

    public void focusGained(FocusEvent event) {
    }

    public void focusLost(FocusEvent event) {
    }

    public void componentResized(ComponentEvent event) {
    }

    public void componentMoved(ComponentEvent event) {
    }

    public void componentShown(ComponentEvent event) {
    }

    public void componentHidden(ComponentEvent event) {
    }
}
