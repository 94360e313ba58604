/*
 * Builds a fixed-size window that shows an icon, a message from the resource bundle and a Cancel
 * button, and holds the submitter thread that the button can interrupt. The thread reference is
 * set from outside through setReportSubmitterThread and read under the frame's own lock. The
 * Cancel listener takes that same lock, so a click sees the latest value. The layout is built once
 * in the constructor and ends with pack(), which sizes the window through the overridden
 * getPreferredSize so it never comes out below 500 by 180.
 */
package com.bellano.reportsubmitter;

import com.bellano.swing.JMultiLineLabel;
import com.bellano.swing.SwingUtilities;
import com.bellano.util.JarImageLoader;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Report submitter's main frame.
 * 
 */
public class ReportSubmitterFrame extends JFrame
{
    /**
     * Lower bound applied in getPreferredSize; because the frame is made non-resizable, this is
     * also the smallest size pack() can give the window.
     */
    private static final Dimension MINIMUMSIZE = new Dimension( 500, 180 );
    /**
     * Guarded by the frame's monitor: both accessors are synchronized and the Cancel listener
     * locks the frame before reading it; null until setReportSubmitterThread is called.
     */
    private ReportSubmitterThread  m_thread;

    /**
     * Creates a new report submitter frame.
     * 
     */
    public ReportSubmitterFrame()
    {
        initComponents();
    }

    /**
     * Gets the report submitter thread.
     * 
     * @return The report submitter thread.
     */
    public synchronized ReportSubmitterThread getReportSubmitterThread()
    {
        return m_thread;
    }

    /**
     * Sets the report submitter thread.
     * 
     */
    public synchronized void setReportSubmitterThread( ReportSubmitterThread thread )
    {
        m_thread = thread;
    }

    /**
     * Returns the frame's preferred dimensions.
     * 
     * @return The preferred size of the component.
     */
    public Dimension getPreferredSize()
    {
        // Each dimension is raised to its minimum independently, e.g. a computed size of 420x200
        // becomes 500x200; a size already above both bounds is returned unchanged.
        Dimension preferredSize = super.getPreferredSize();
        if ( preferredSize.width < MINIMUMSIZE.width )
        {
            preferredSize.width = Math.max( preferredSize.width, MINIMUMSIZE.width );
        }
        if ( preferredSize.height < MINIMUMSIZE.height )
        {
            preferredSize.height = Math.max( preferredSize.height, MINIMUMSIZE.height );
        }
        return preferredSize;
    }

    private void initComponents()
    {
        ResourceBundle resources = ReportSubmitter.getResourceBundle();
        setTitle( resources.getString( "ReportSubmitter.Title" ) );
        setIconImage( JarImageLoader.loadJarImage( "com.bellano.reportsubmitter",
                "images/Bug32x32.png" ) );
        JPanel messagePanel = new JPanel();
        JPanel buttonPanel = new JPanel();
        double col[] =
                { TableLayout.FILL };
        // In TableLayout the fractions 0.3 and 0.7 split the height left after the middle row
        // takes its preferred height, so the message sits 30% of the way down the free space.
        double row[] =
                { 0.3, TableLayout.PREFERRED, 0.7 };
        messagePanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 5 ) );
        messagePanel.setLayout( new TableLayout( col, row ) );
        // The constraint "0, 1" puts the label in column 0, row 1, the preferred-height middle
        // row.
        messagePanel.add( new JMultiLineLabel( resources
                .getString( "ReportSubmitter.Message" ) ), "0, 1" );
        JButton cancelButton = new JButton( resources.getString( "ReportSubmitter.Cancel" ) );
        cancelButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                // Locks the frame so m_thread is read under the same lock as
                // setReportSubmitterThread; nothing happens if no thread is set or it has already
                // finished.
                synchronized ( ReportSubmitterFrame.this )
                {
                    if ( m_thread != null && m_thread.isAlive() )
                    {
                        m_thread.interrupt();
                    }
                }
            }
        } );
        buttonPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 5, 15 ) );
        buttonPanel.setLayout( new BorderLayout() );
        buttonPanel.add( cancelButton, BorderLayout.EAST );
        JLabel image = new JLabel( new ImageIcon( JarImageLoader.loadJarImage(
                "com.bellano.reportsubmitter", "images/Bug128x128.png" ) ) );
        image.setBorder( BorderFactory.createEmptyBorder( 5, 20, 5, 20 ) );
        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( image, BorderLayout.WEST );
        getContentPane().add( messagePanel, BorderLayout.CENTER );
        getContentPane().add( buttonPanel, BorderLayout.SOUTH );
        setResizable( false );
        // Fonts are set before pack() so the computed size reflects the final fonts before it is
        // clamped by getPreferredSize.
        setComponentFonts();
        pack();
    }

    /**
     * Sets the components' fonts to the menu font if the os is Windows.
     * 
     */
    private void setComponentFonts()
    {
        String osName = System.getProperty( "os.name" );
        // Case-insensitive substring test on os.name; on any other OS, or when the desktop
        // property is absent, the default fonts are kept.
        if ( osName.toLowerCase().indexOf( "windows" ) != -1 )
        {
            Font menuFont = (Font) Toolkit.getDefaultToolkit().getDesktopProperty(
                    "win.menu.font" );
            if ( menuFont != null )
            {
                SwingUtilities.setComponentFonts( getContentPane(), menuFont );
            }
        }
    }
}
