/*
 * Activates the bundle by creating its frame once and showing it, then hides the frame when the
 * bundle stops. The frame is kept across restarts, while the context is replaced on each start.
 */
package org.bramevo.oscar.bundle.center;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class BundleCenterModel implements BundleActivator
{
    private transient BundleContext m_context = null;
    private transient BundleCenterFrame m_frame = null;

    public void start(BundleContext context)
    {
        m_context = context;

        if (m_frame == null)
        {
            m_frame = new BundleCenterFrame(this);
        }
        m_frame.setShowing(true);
    }

    public void stop(BundleContext context)
    {
        // This relies on start having run first; otherwise the frame is null.
        m_frame.setShowing(false);
    }

    protected BundleContext getBundleContext()
    {
        return m_context;
    }
}
