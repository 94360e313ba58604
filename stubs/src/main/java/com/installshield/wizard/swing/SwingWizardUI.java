package com.installshield.wizard.swing;

import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.ProgressRendererImpl;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.awt.AWTWizardUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Stand-in for the installer framework's Swing user interface: one frame that shows the Swing
 * view of the current panel above the Back, Next and Cancel buttons. Cancel (or closing the
 * window) exits the wizard after asking; when the cancel type is 2 the button reads Finish and
 * exits without asking.
 */
public class SwingWizardUI extends AWTWizardUI implements ActionListener, WindowListener {

    public static final int BACK = 1;
    public static final int NEXT = 2;
    public static final int EXIT = 3;

    private JFrame frame;
    private final JPanel panelHolder = new JPanel(new BorderLayout());
    private final BlockingQueue<Integer> choices = new LinkedBlockingQueue<Integer>();
    private DefaultSwingWizardPanelImpl shown;

    /**
     * The navigation buttons, on the right of a panel of their own.
     */
    private class SwingNavigationController extends JPanel implements NavigationController {

        private final JButton back = new JButton("< Back");
        private final JButton next = new JButton("Next >");
        private final JButton cancel = new JButton("Cancel");
        private int cancelType = 1;

        SwingNavigationController() {
            super(new BorderLayout());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.setOpaque(false);
            buttons.add(back);
            buttons.add(next);
            buttons.add(cancel);
            add(buttons, BorderLayout.EAST);
            setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 4));
            back.addActionListener(SwingWizardUI.this);
            next.addActionListener(SwingWizardUI.this);
            cancel.addActionListener(SwingWizardUI.this);
        }

        public Component back() {
            return back;
        }

        public Component next() {
            return next;
        }

        public Component cancel() {
            return cancel;
        }

        public int getCancelType() {
            return cancelType;
        }

        public void setCancelType(int cancelType) {
            this.cancelType = cancelType;
            cancel.setText(cancelType == 2 ? "Finish" : "Cancel");
        }
    }

    protected NavigationController createNavigationController() {
        return new SwingNavigationController();
    }

    public void build(WizardBuilderSupport support) {
    }

    public Frame getFrame() {
        if (frame == null) {
            frame = new JFrame(getWizard().resolveTitle());
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(this);
            frame.getContentPane().setLayout(new BorderLayout());
            frame.getContentPane().add(panelHolder, BorderLayout.CENTER);
            frame.getContentPane().add((Component) getNavigationController(), BorderLayout.SOUTH);
            panelHolder.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            frame.setSize(new Dimension(640, 480));
            frame.setLocationRelativeTo(null);
            setWizardColors();
        }
        return frame;
    }

    /**
     * Shows the Swing view of panel until the user leaves it: BACK, NEXT (after the panel agreed
     * to be left), or EXIT when the wizard was exited.
     */
    public int showPanel(final WizardPanel panel, final WizardBeanEvent event, final boolean canGoBack) {
        final DefaultSwingWizardPanelImpl impl = panel.getSwingImpl() != null ? panel.getSwingImpl() : new DefaultSwingWizardPanelImpl(panel);
        onEventThread(new Runnable() {
            public void run() {
                getFrame();
                if (!impl.initialized) {
                    impl.initialize(event);
                    impl.initialized = true;
                }
                impl.entering(event);
                panelHolder.removeAll();
                panelHolder.add(impl, BorderLayout.CENTER);
                shown = impl;
                int options = panel.getNavigationOptions();
                getNavigationController().next().setEnabled((options & 1) == 0);
                getNavigationController().cancel().setEnabled((options & 2) == 0);
                getNavigationController().back().setEnabled(canGoBack && (options & 4) == 0);
                frame.setTitle(getWizard().resolveTitle());
                frame.setVisible(true);
                frame.validate();
                frame.repaint();
                impl.entered(event);
                panel.setEntered(true);
            }
        });
        choices.clear();
        while (true) {
            Integer choice;
            try {
                choice = choices.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return EXIT;
            }
            if (getWizard().isFinished()) {
                return EXIT;
            }
            if (choice == null || (choice.intValue() == NEXT && !panel.queryExit(event))) {
                continue;
            }
            onEventThread(new Runnable() {
                public void run() {
                    impl.exiting(event);
                    impl.exited(event);
                    panel.setEntered(false);
                }
            });
            return choice.intValue();
        }
    }

    /**
     * Runs the action while the Swing view of its progress renderer shows in the frame (with the
     * buttons off), updated from the action's state every 200 ms and once more at its end. An
     * action whose renderer names no Swing view just runs.
     */
    public void executeWithProgress(final AsynchronousWizardAction action, WizardBeanEvent event) {
        Class implClass = action.getProgressRenderer().getProgressRendererImpl("swing");
        final ProgressRendererImpl impl;
        try {
            impl = implClass == null ? null : (ProgressRendererImpl) implClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the progress view " + implClass.getName(), e);
        }
        if (impl == null) {
            action.execute(event);
            return;
        }
        final Runnable update = new Runnable() {
            public void run() {
                impl.update(action.getState());
            }
        };
        onEventThread(new Runnable() {
            public void run() {
                getFrame();
                impl.initialize(action.getProgressRenderer());
                panelHolder.removeAll();
                panelHolder.add((Component) impl, BorderLayout.CENTER);
                shown = null;
                getNavigationController().next().setEnabled(false);
                getNavigationController().back().setEnabled(false);
                frame.setVisible(true);
                frame.validate();
                update.run();
                frame.repaint();
            }
        });
        Timer timer = new Timer(200, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update.run();
            }
        });
        timer.start();
        try {
            action.execute(event);
        } finally {
            timer.stop();
            onEventThread(update);
        }
    }

    /**
     * Runs r on the Swing event thread and waits for it.
     */
    private static void onEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    public void actionPerformed(ActionEvent e) {
        NavigationController nc = getNavigationController();
        if (e.getSource() == nc.back()) {
            choices.add(Integer.valueOf(BACK));
        } else if (e.getSource() == nc.next()) {
            choices.add(Integer.valueOf(NEXT));
        } else if (e.getSource() == nc.cancel()) {
            exit(nc.getCancelType() == 2 ? 0 : 1);
        }
    }

    /**
     * Exits the wizard once the user agrees.
     */
    public void exit(int exitCode) {
        if (confirmExit()) {
            exitImpl(exitCode);
        } else {
            setDefaultCursor();
        }
    }

    public void exitImpl(int exitCode) {
        getWizard().exit(exitCode);
    }

    protected boolean confirmExit() {
        return getNavigationController().getCancelType() == 2
                || JOptionPane.showConfirmDialog(frame, "Do you really want to exit the wizard?", getWizard().resolveTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * Closes the frame.
     */
    public void close() {
        onEventThread(new Runnable() {
            public void run() {
                if (frame != null) {
                    frame.dispose();
                }
            }
        });
    }

    public void setWaitCursor() {
        getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void setDefaultCursor() {
        getFrame().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Gives the frame the look and feel's panel colour.
     */
    public void setWizardColors() {
        panelHolder.setBackground(UIManager.getColor("Panel.background"));
    }

    public void restoreDefaultColors() {
        panelHolder.setBackground(null);
    }

    public void displayUserMessage(String title, String message, int type) {
        int messageType = type == 4 ? JOptionPane.ERROR_MESSAGE : type == 3 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
        JOptionPane.showMessageDialog(frame, message, title, messageType);
    }

    public Object getUserInput(String title, String message, Object[] choices, Object defaultChoice) {
        int i = JOptionPane.showOptionDialog(frame, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, choices, defaultChoice);
        return i < 0 ? defaultChoice : choices[i];
    }

    public void setBusy(String message) {
        if (shown != null) {
            shown.setBusy(message);
        }
    }

    public void windowClosing(WindowEvent e) {
        exit(getNavigationController().getCancelType() == 2 ? 0 : 1);
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
}
