package org.bramevo.oscar.bundle.notification;

import java.security.PrivilegedExceptionAction;

import siena.Filter;
import siena.Notifiable;
import siena.Siena;

/**
 * Subscribes to a filter at a Siena dispatcher as a privileged action.
**/
class SubscribePrivileged implements PrivilegedExceptionAction
{
    private Siena m_siena = null;
    private Filter m_f = null;
    private Notifiable m_n = null;

    public SubscribePrivileged(Siena siena, Filter f, Notifiable n)
    {
        m_siena = siena;
        m_f = f;
        m_n = n;
    }

    /**
     * Called through doPrivileged. A checked exception from subscribe comes back to the caller
     * wrapped in PrivilegedActionException.
     */
    public Object run() throws Exception
    {
        m_siena.subscribe(m_f, m_n);
        return null;
    }
}
