/*
 * Declares the queue view of the notification service, which holds notifications matching the
 * subscribed filters until the caller polls them with isAvailable or takes them with a blocking or
 * timed dequeue.
 */
package org.bramevo.oscar.bundle.notification;

import siena.Filter;
import siena.Notification;

public interface NotificationQueue
{
    public boolean publish(Notification n);
    public boolean subscribe(Filter f);
    public boolean unsubscribe(Filter f);
    public boolean unsubscribe();
    public boolean isAvailable();
    public Notification dequeue();
    public Notification dequeue(long timeout);
}
