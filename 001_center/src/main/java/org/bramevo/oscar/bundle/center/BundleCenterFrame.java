/*
 * Builds a window listing the framework's bundles. Selecting one shows its lifecycle state in a
 * label to the right of the list. The model's bundle context must already be set when the frame is
 * constructed, because createContents reads it at that point. Closing the window goes through
 * setShowing(false), which hides the frame and stops the bundle that owns the context, so the
 * window and that bundle's active life are tied together.
 */
package org.bramevo.oscar.bundle.center;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class BundleCenterFrame extends JFrame
{
    private BundleCenterModel m_model = null;
    private JList m_bundleList = null;
    private JPanel m_statusPanel = null;

    public BundleCenterFrame(BundleCenterModel model)
    {
        super("Bundle Center");
        m_model = model;
        setSize(400, 400);
        // The frame is not disposed on close, so the model can show the same instance again on a
        // later start.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                setShowing(false);
            }
        });
        createContents();
        pack();
    }

    private void createContents()
    {
        getContentPane().setLayout(new BorderLayout());

        // The list holds the array fetched here, so bundles installed or uninstalled afterwards do
        // not appear, and a state is only read when a row is selected.
        Bundle[] bundles = m_model.getBundleContext().getBundles();
        if (bundles == null)
        {
            // With no bundles, the content pane stays empty and both the list and the status panel
            // remain null.
            return;
        }
        m_bundleList = new JList(bundles);
        m_bundleList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                // Ignore intermediate events while the selection is still changing; only the
                // settled selection updates the status, and an emptied one leaves it as it is.
                if (event.getValueIsAdjusting() || (m_bundleList.getSelectedValue() == null))
                {
                    return;
                }
                Bundle b = (Bundle) m_bundleList.getSelectedValue();
                m_statusPanel.removeAll();
                m_statusPanel.add(
                    new JLabel("Status is " + getStateString(b.getState())));
                // The old label was removed and a new one added, so the layout has to be
                // recomputed before the new text shows.
                m_statusPanel.revalidate();
            }
        });
        getContentPane().add(new JScrollPane(m_bundleList), BorderLayout.CENTER);
        m_statusPanel = new JPanel(new BorderLayout());
        getContentPane().add(m_statusPanel, BorderLayout.EAST);
    }

    /**
     * Each known state constant maps to its name; any other value, such as an int with several
     * state bits set, yields "Unknown".
     */
    public static String getStateString(int state)
    {
        if (state == Bundle.ACTIVE)
            return "Active";
        else if (state == Bundle.INSTALLED)
            return "Installed";
        else if (state == Bundle.RESOLVED)
            return "Resolved";
        else if (state == Bundle.STARTING)
            return "Starting";
        else if (state == Bundle.STOPPING)
            return "Stopping";
        else if (state == Bundle.UNINSTALLED)
            return "Uninstalled";
        return "Unknown";
    }

    // An iconified frame counts as not showing.
    public boolean isShowing()
    {
        if (getState() == JFrame.ICONIFIED)
        {
            return false;
        }

        return super.isShowing();
    }

    public void setShowing(boolean show)
    {
        // Returning early when nothing changes also ends the re-entry when stop() calls back into
        // setShowing(false). An iconified frame is not showing but still visible, so it is hidden.
        if ((isShowing() == show) && (isVisible() == show))
        {
            return;
        }
        else if (show && isVisible() && (getState() == JFrame.ICONIFIED))
        {
            // An iconified but visible frame is restored here, so the setVisible(true) below only
            // keeps it visible.
            setState(JFrame.NORMAL);
        }
        else if (!show && (getState() == JFrame.ICONIFIED))
        {
            // The frame is hidden before its state is reset to normal, so it is not shown restored
            // and then hidden.
            setVisible(false);
            setState(JFrame.NORMAL);
        }

        setVisible(show);

        // Hiding the frame stops the owning bundle.
        if (!isShowing())
        {
            try
            {
                // Stopping the bundle calls the model's stop, which re-enters setShowing(false);
                // the frame is by then neither showing nor visible, so that call returns at the
                // first check.
                m_model.getBundleContext().getBundle().stop();
            }
            catch (BundleException ex)
            {
                System.err.println("BundleCenterFrame: " + ex);
            }
        }
    }
}
