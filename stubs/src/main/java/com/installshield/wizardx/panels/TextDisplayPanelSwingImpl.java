package com.installshield.wizardx.panels;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;

import java.awt.BorderLayout;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkListener;

/**
 * Stand-in for the installer framework's Swing view of a text display panel: the text in a
 * read-only editor pane (HTML or plain) that scrolls. A view that listens to hyperlinks or to
 * its own showing and hiding gets those events.
 */
public class TextDisplayPanelSwingImpl extends DefaultSwingWizardPanelImpl {

    private JEditorPane textPane;

    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        TextDisplayPanel panel = (TextDisplayPanel) getPanel();
        textPane = new JEditorPane();
        textPane.setEditable(false);
        setText();
        textPane.getAccessibleContext().setAccessibleName(resolveString(panel.getDescription()));
        if (this instanceof HyperlinkListener) {
            textPane.addHyperlinkListener((HyperlinkListener) this);
        }
        if (this instanceof ComponentListener) {
            addComponentListener((ComponentListener) this);
        }
        JScrollPane scrollPane = new JScrollPane(textPane);
        if (!panel.isShowBorder()) {
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
        }
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * The text this view shows: the panel's text.
     */
    protected String getDisplayText() {
        return ((TextDisplayPanel) getPanel()).getTextImpl();
    }

    private void setText() {
        TextDisplayPanel panel = (TextDisplayPanel) getPanel();
        textPane.setContentType(panel.getContentType() == TextDisplayPanel.HTML_CONTENT_TYPE ? "text/html" : "text/plain");
        textPane.setText(getDisplayText());
        textPane.setCaretPosition(0);
    }

    public void entering(WizardBeanEvent event) {
        super.entering(event);
        setText();
    }

    public void propertyChanged(String propertyName) {
        super.propertyChanged(propertyName);
        if (textPane != null && ("text".equals(propertyName) || "contentType".equals(propertyName) || "textSource".equals(propertyName))) {
            setText();
        }
    }
}
