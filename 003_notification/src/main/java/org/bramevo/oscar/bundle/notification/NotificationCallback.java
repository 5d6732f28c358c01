/*
 * Declares the callback view of the notification service, where a single client Notifiable
 * receives notifications matching the filters subscribed through it.
 */
package org.bramevo.oscar.bundle.notification;

import siena.Filter;
import siena.Notifiable;
import siena.Notification;

public interface NotificationCallback
{
    public void setCallback(Notifiable n);
    public boolean publish(Notification n);
    public boolean subscribe(Filter f);
    public boolean unsubscribe(Filter f);
    public boolean unsubscribe();
}
