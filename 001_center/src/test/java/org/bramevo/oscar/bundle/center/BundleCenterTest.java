/*
 * Starts an OSGi framework found through ServiceLoader, with its storage under target/osgi wiped
 * on first init, installs the bundle built into target/classes and checks its window through
 * Swing. The window is found by title among visible frames and searched recursively for its list
 * and labels. The list must hold the framework's bundles in the framework's order, selecting the
 * bundle itself must show its active status, and closing the window must stop only that bundle.
 * Restarting, stopping, and closing while iconified are checked too, and the framework is stopped
 * in every case.
 */
package org.bramevo.oscar.bundle.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** Installs the center bundle from target/classes into an embedded Equinox and drives its window. **/
public class BundleCenterTest
{
    /**
     * Frame.getFrames also returns frames hidden earlier, so the visibility check keeps a window
     * left from a previous start from being picked; null means no such window is shown.
     */
    private static Frame visibleCenter()
    {
        for (Frame f : Frame.getFrames())
        {
            if (f.isVisible() && "Bundle Center".equals(f.getTitle()))
            {
                return f;
            }
        }
        return null;
    }

    /**
     * Walks the tree depth first and keeps searching inside matches, so results come in tree order
     * and callers take the first JList found.
     */
    private static List<Component> components(Container c, Class<?> type)
    {
        List<Component> found = new ArrayList<Component>();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
            {
                found.add(child);
            }
            if (child instanceof Container)
            {
                found.addAll(components((Container) child, type));
            }
        }
        return found;
    }

    @Test
    public void listsBundlesShowsStateAndStopsWhenClosed() throws Exception
    {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, new File("target/osgi").getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework =
            ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try
        {
            Bundle center = framework.getBundleContext().installBundle(
                "reference:" + new File("target/classes").toURI());
            center.start();

            final Frame frame = visibleCenter();
            final JList list = (JList) components(frame, JList.class).get(0);
            List<Bundle> shown = new ArrayList<Bundle>();
            for (int i = 0; i < list.getModel().getSize(); i++)
            {
                shown.add((Bundle) list.getModel().getElementAt(i));
            }
            // Order matters: the list must show every installed bundle, the system bundle
            // included, in the order getBundles returns them.
            assertEquals(Arrays.asList(framework.getBundleContext().getBundles()), shown);

            final int index = shown.indexOf(center);
            // invokeAndWait runs the selection on the event thread and returns after it, so label
            // changes made there synchronously are in place for the reads below.
            SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(index));
            List<String> labels = new ArrayList<String>();
            for (Component label : components(frame, JLabel.class))
            {
                labels.add(((JLabel) label).getText());
            }
            assertTrue(labels.contains("Status is Active"));

            SwingUtilities.invokeAndWait(
                () -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            assertFalse(frame.isVisible());
            // Closing the window stops the bundle, leaving it RESOLVED, while the framework itself
            // stays ACTIVE.
            assertEquals(Bundle.RESOLVED, center.getState());
            assertEquals(Bundle.ACTIVE, framework.getState());

            // Started again, the bundle shows a window again; stopped, it hides it.
            center.start();
            Frame again = visibleCenter();
            // Each start creates a new frame rather than showing the closed one again.
            assertNotSame(frame, again);
            center.stop();
            assertFalse(again.isVisible());
            assertEquals(Bundle.RESOLVED, center.getState());

            // Closing the window while it is iconified stops the bundle too.
            center.start();
            final Frame iconified = visibleCenter();
            SwingUtilities.invokeAndWait(() -> iconified.setState(Frame.ICONIFIED));
            SwingUtilities.invokeAndWait(() -> iconified.dispatchEvent(
                new WindowEvent(iconified, WindowEvent.WINDOW_CLOSING)));
            assertFalse(iconified.isVisible());
            assertEquals(Bundle.RESOLVED, center.getState());
        }
        finally
        {
            // Runs even when an assertion fails; waitForStop gives shutdown up to ten seconds.
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
