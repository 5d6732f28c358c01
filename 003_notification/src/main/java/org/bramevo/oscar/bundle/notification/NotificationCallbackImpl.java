package org.bramevo.oscar.bundle.notification;

import siena.Filter;
import siena.Notifiable;
import siena.Notification;
import siena.SienaException;

/**
 * This class adapts the asynchronous <tt>Notifiable</tt> publish/subscribe
 * interface for use by clients through a single client callback.
**/

public class NotificationCallbackImpl implements NotificationCallback
{
    private transient NotificationServiceImpl m_svc = null;
    private transient Notifiable m_notifier = null;
    private transient Notifiable m_clientCallback = null;

    public NotificationCallbackImpl(NotificationServiceImpl svc)
    {
        m_svc = svc;
        // The dispatcher only ever sees this one notifier. That lets subscriptions outlive a
        // change of client callback, and lets unsubscribe find them.
        m_notifier =  new Notifiable() {
            public void notify(Notification n) throws SienaException
            {
                // Notifications that arrive while no client callback is set are dropped.
                if (m_clientCallback != null)
                {
                    m_clientCallback.notify(n);
                }
            }
            // Batched notifications are ignored.
            public void notify(Notification[] s) throws SienaException { }
        };
    }

    public void setCallback(Notifiable n)
    {
        // Switching to a different callback first drops all subscriptions made so far. Setting the
        // first callback, or the same one again, keeps them.
        if ((m_clientCallback != null) && (m_clientCallback != n))
        {
            unsubscribe();
        }
        m_clientCallback = n;
    }

    /**
     * Publishes a Notification to interested parties.
     * @param n the Notification to publish.
     * @return <tt>true</tt> on success, <tt>false</tt> otherwise.
    **/
    public boolean publish(Notification n)
    {
        return m_svc.publish(n);
    }

    /**
     * Subscribes to a Filter with the notification dispatcher; <b>note</b>
     * this filter is subscribed to using a specific instance of the
     * <tt>Notifiable</tt> interface.
     * @param f the Filter to subscribe to.
     * @return <tt>true</tt> on success, <tt>false</tt> otherwise.
    **/
    public boolean subscribe(Filter f)
    {
        return m_svc.subscribe(f, m_notifier);
    }

    /**
     * Unsubscribes from a Filter with the notification dispatcher; <b>note</b>
     * this filter is unsubscribed from using a specific instance of the
     * <tt>Notifiable</tt> interface.
     * @param f the Filter to unsubscribe from.
     * @return <tt>true</tt> on success, <tt>false</tt> otherwise.
    **/
    public boolean unsubscribe(Filter f)
    {
        return m_svc.unsubscribe(f, m_notifier);
    }

    /**
     * Unsubscribes from all Filters with the notification dispatcher; <b>note</b>
     * the filters are unsubscribed from using a specific instance of the
     * <tt>Notifiable</tt> interface.
     * @return <tt>true</tt> on success, <tt>false</tt> otherwise.
    **/
    public boolean unsubscribe()
    {
        return m_svc.unsubscribe(m_notifier);
    }
}
