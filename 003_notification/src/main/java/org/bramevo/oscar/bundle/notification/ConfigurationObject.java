package org.bramevo.oscar.bundle.notification;

/**
 * This class implements a configuration object that controls the attributes
 * for the <tt>NotificationService</tt> bundle. The configuration occurs at
 * the granularity of all notification service instances, so a service instance
 * has no configuration object of its own.
**/
public class ConfigurationObject
{
    /**
     * Every call below goes to this shared service. A setting therefore applies to every queue and
     * callback the service hands out.
     */
    private NotificationServiceImpl m_service = null;

    /**
     * Implementation for the configuration object.
     * @param svc the notification service to configure.
    **/
    public ConfigurationObject(NotificationServiceImpl svc)
    {
        m_service = svc;
    }

    /**
     * Gets the siena master server.
     * @return the siena master server.
    **/
    public String getMasterServer()
    {
        return m_service.getMasterServer();
    }

    /**
     * Sets the siena master server.
     * @param url the URL of the siena master server.
     * @throws java.lang.Exception when the master could not be set.
    **/
    public void setMasterServer(String url) throws Exception
    {
        m_service.setMasterServer(url);
    }

    /**
     * Gets the siena receiver port number.
     * @return the siena receiver port number.
    **/
    public int getReceiverPort()
    {
        return m_service.getReceiverPort();
    }

    /**
     * Sets the siena receiver port number.
     * @param port the siena port number; use > 0 to enable server.
     * @throws java.lang.Exception when the port could not be set.
    **/
    public void setReceiverPort(int port) throws Exception
    {
        // The service ignores negative ports and the current port without error. If setup fails,
        // the stored port keeps its previous value.
        m_service.setReceiverPort(port);
    }
}
