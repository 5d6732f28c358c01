package org.bramevo.oscar.bundle.notification;

import java.security.PrivilegedExceptionAction;

import siena.Notification;
import siena.Siena;

/**
 * Publishes a notification to a Siena dispatcher as a privileged action.
**/
class PublishPrivileged implements PrivilegedExceptionAction
{
    private Siena m_siena = null;
    private Notification m_n = null;

    public PublishPrivileged(Siena siena, Notification n)
    {
        m_siena = siena;
        m_n = n;
    }

    /**
     * When run through doPrivileged, a checked exception from publish reaches the caller wrapped
     * in PrivilegedActionException.
     */
    public Object run() throws Exception
    {
        m_siena.publish(m_n);
        return null;
    }
}
