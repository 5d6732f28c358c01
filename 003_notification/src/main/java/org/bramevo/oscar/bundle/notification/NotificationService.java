/*
 * Hands out queue or callback adapters over the publish/subscribe dispatcher.
 */
package org.bramevo.oscar.bundle.notification;

public interface NotificationService
{
    public NotificationQueue getQueueInterface();
    public NotificationCallback getCallbackInterface();
}
