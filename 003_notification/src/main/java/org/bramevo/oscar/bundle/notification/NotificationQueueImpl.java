/*
 * Buffers notifications delivered to a private Notifiable in a FIFO list so callers can pull them
 * synchronously. Subscriptions are registered with the service under that Notifiable. Its notify
 * appends to the list under m_lock and wakes waiters, and both dequeue methods remove from the
 * head under the same lock. Publishing bypasses the list and goes straight to the service.
 */
package org.bramevo.oscar.bundle.notification;

import java.util.ArrayList;

import siena.Filter;
import siena.Notifiable;
import siena.Notification;

/**
 * This class adapts the asynchronous <tt>Notifiable</tt> publish/subscribe
 * interface to a synchronous publisher/subscriber model.
**/
public class NotificationQueueImpl implements NotificationQueue
{
    private transient NotificationServiceImpl m_svc = null;
    private transient ArrayList m_notificationList = null;
    private transient Notifiable m_notifier = null;
    private transient String m_lock = null;

    public NotificationQueueImpl(NotificationServiceImpl svc)
    {
        m_svc = svc;
        m_notificationList = new ArrayList();
        // A fresh String object rather than the interned literal, so this monitor is not shared
        // with other code that locks on the same literal.
        m_lock = new String("lock");
        m_notifier =  new Notifiable() {
            public void notify(Notification n)
            {
                synchronized (m_lock)
                {
                    m_notificationList.add(n);
                    // Wakes every thread blocked in either dequeue method.
                    m_lock.notifyAll();
                }
            }
            public void notify(Notification[] s) { }
        };
    }

    public boolean publish(Notification n)
    {
        return m_svc.publish(n);
    }

    public boolean subscribe(Filter f)
    {
        return m_svc.subscribe(f, m_notifier);
    }

    public boolean unsubscribe(Filter f)
    {
        return m_svc.unsubscribe(f, m_notifier);
    }

    public boolean unsubscribe()
    {
        return m_svc.unsubscribe(m_notifier);
    }

    public boolean isAvailable()
    {
        synchronized (m_lock)
        {
            return !m_notificationList.isEmpty();
        }
    }

    public Notification dequeue()
    {
        try
        {
            synchronized (m_lock)
            {
                // Loops rather than waiting once, because a wakeup can be spurious or another
                // consumer may take the item first.
                while (m_notificationList.isEmpty())
                {
                    m_lock.wait();
                }
                return (Notification) m_notificationList.remove(0);
            }
        }
        catch (InterruptedException ex)
        {
            // The interrupt is logged and null is returned, with the thread's interrupt status
            // restored.
            System.err.println("NotificationQueueImpl: Interrupted");
            Thread.currentThread().interrupt();
        }
        return null;

    }

    public Notification dequeue(long timeout)
    {
        try
        {
            synchronized (m_lock)
            {
                if (m_notificationList.isEmpty())
                {
                    // Waits at most once. A timeout of 0 makes Object.wait block until notified,
                    // and a wake whose item another consumer already took returns null before the
                    // timeout ends.
                    m_lock.wait(timeout);
                }

                if (!m_notificationList.isEmpty())
                {
                    return (Notification) m_notificationList.remove(0);
                }
            }
        }
        catch (InterruptedException ex)
        {
            System.err.println("NotificationQueueImpl: Interrupted");
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
