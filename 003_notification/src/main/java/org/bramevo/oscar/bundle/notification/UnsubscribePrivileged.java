package org.bramevo.oscar.bundle.notification;

import java.security.PrivilegedExceptionAction;

import siena.Filter;
import siena.Notifiable;
import siena.Siena;

/**
 * Unsubscribes from a filter, or from all filters when the filter is
 * <tt>null</tt>, at a Siena dispatcher as a privileged action.
**/
class UnsubscribePrivileged implements PrivilegedExceptionAction
{
    private Siena m_siena = null;
    private Filter m_f = null;
    private Notifiable m_n = null;

    public UnsubscribePrivileged(Siena siena, Filter f, Notifiable n)
    {
        m_siena = siena;
        m_f = f;
        m_n = n;
    }

    public Object run() throws Exception
    {
        // A null filter selects the unsubscribe-all form, which removes every filter registered
        // for this notifiable rather than a single one.
        if (m_f == null)
        {
            m_siena.unsubscribe(m_n);
        }
        else
        {
            m_siena.unsubscribe(m_f, m_n);
        }
        return null;
    }
}
