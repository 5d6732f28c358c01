package org.bramevo.oscar.bundle.notification;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Configurable;

import siena.Filter;
import siena.HierarchicalDispatcher;
import siena.InvalidSenderException;
import siena.Logging;
import siena.Notifiable;
import siena.Notification;
import siena.TCPPacketReceiver;

/**
 * This class implements the simple publish/subscribe notification bundle. It
 * is implemented as a Siena publish/subscribe dispatcher.
**/
public class NotificationServiceImpl
    implements NotificationService,
        BundleActivator,
        Configurable,
        Serializable
{
    /**
     * Only these two fields are serialized. The context and dispatcher are transient and are
     * rebuilt only by start.
     */
    private String m_masterServer = "senp://siena-master.example:1970/";
    private int m_receiverPort = 1969;

    private transient BundleContext m_context = null;
    private transient HierarchicalDispatcher m_dispatcher = null;

    public void start(BundleContext context)
    {
        m_context = context;
        m_context.registerService(
            "org.bramevo.oscar.bundle.notification.NotificationService", this, null);

        // Disable Siena logging messages.
        Logging.setErrorStream(null);

        try
        {
            // The service is already registered at this point, and a setup failure is only logged.
            // Clients may therefore see a null dispatcher, in which case publish and subscribe
            // return false.
            setSiena(m_receiverPort);
        }
        catch (Exception ex)
        {
            System.err.println("NotificationServiceImpl: " + ex);
        }
    }

    public void stop(BundleContext context)
    {
        // start may have left no dispatcher.
        if (m_dispatcher != null) m_dispatcher.shutdown();
    }

    public NotificationQueue getQueueInterface()
    {
        return new NotificationQueueImpl(this);
    }

    public NotificationCallback getCallbackInterface()
    {
        return new NotificationCallbackImpl(this);
    }

    public Object getConfigurationObject()
    {
        return new ConfigurationObject(this);
    }

    protected String getMasterServer()
    {
        return m_masterServer;
    }

    protected void setMasterServer(String svr) throws Exception
    {
        // Treat a null master as an empty string.
        if (svr == null) svr = "";

        // Handle case of no change.
        if (m_masterServer.equals(svr))
        {
            return;
        }

        // Try to set the new value.
        try
        {
            // A null master reaches this call as an empty string, but setSiena skips setting a
            // master when the stored value is empty.
            m_dispatcher.setMaster(svr);
        }
        catch (InvalidSenderException ex)
        {
            System.err.println("NotificationServiceImpl: Ignoring change.");
            System.err.println("NotificationServiceImpl: " + ex);
            throw ex;
        }
        catch (IOException ex)
        {
            System.err.println("NotificationServiceImpl: Ignoring change.");
            System.err.println("NotificationServiceImpl: " + ex);
            throw ex;
        }

        // The value is stored only after setMaster succeeds. A rejected URL leaves the previous
        // master recorded.
        m_masterServer = svr;
    }

    protected int getReceiverPort()
    {
        return m_receiverPort;
    }

    protected void setReceiverPort(int port) throws Exception
    {
        // Negative ports are silently ignored. Port 0 is accepted and, through setSiena, installs
        // no receiver.
        if (port < 0)
        {
            return;
        }
        else if (m_receiverPort == port)
        {
            return;
        }

        try
        {
            // Reuses any existing dispatcher, attaches a receiver on the new port, then re-applies
            // the stored master.
            setSiena(port);
        }
        catch (Exception ex)
        {
            System.err.println("NotificationServiceImpl: Ignoring change.");
            System.err.println("NotificationServiceImpl: " + ex);
            throw ex;
        }

        // The port is stored only after setup succeeds, so a failure leaves the old port recorded.
        m_receiverPort = port;
    }

    protected void setSiena(int port) throws Exception
    {
        // The dispatcher is created once and reused across later port changes.
        if (m_dispatcher == null)
        {
            try
            {
                m_dispatcher = new HierarchicalDispatcher();
            }
            catch (Exception ex)
            {
                System.err.println(
                    "NotificationServiceImpl: Siena: could not create dispatcher: " + ex);
                m_dispatcher = null;
                throw ex;
            }
        }

        // Port 0 installs no receiver.
        if (port > 0)
        {
            try
            {
                m_dispatcher.setReceiver(new TCPPacketReceiver(port));
            }
            catch (Exception ex)
            {
                System.err.println("NotificationServiceImpl: Siena: could not setReceiver: " + ex);
                // A failed port change keeps the working dispatcher on the old port. A failed start
                // drops the new one; until the next setSiena builds another, publish and subscribe
                // return false.
                if (port == m_receiverPort) m_dispatcher = null;
                throw ex;
            }
        }

        // An empty master string means no master is set.
        if (m_masterServer.length() > 0)
        {
            try
            {
                m_dispatcher.setMaster(m_masterServer);
            }
            catch (Exception ex)
            {
                System.err.println("NotificationServiceImpl: Siena: could not setMaster: " + ex);
                m_dispatcher.shutdown();
                m_dispatcher = null;
                throw ex;
            }
        }
    }

    /**
     * Subscribes a notifiable callback instance to a particular filter with the
     * notification dispatcher.
     * @param f the filter of interest.
     * @param n the notifiable instance for filter.
     * @return <tt>true</tt> on success, <tt>false</tt> otherwise.
    **/
    protected boolean subscribe(Filter f, Notifiable n)
    {
        if (m_dispatcher == null)
        {
            return false;
        }

        try
        {
            // Performs the dispatcher call through doPrivileged, so permission checks stop at this
            // code rather than at the client's frames.
            AccessController.doPrivileged(new SubscribePrivileged(m_dispatcher, f, n));
            return true;
        }
        catch (Exception ex)
        {
            if (ex instanceof PrivilegedActionException)
            {
                // Unwraps the checked exception thrown by the dispatcher so the log shows the
                // underlying cause.
                ex = ((PrivilegedActionException) ex).getException();
            }
            System.err.println("NotificationServiceImpl: " + ex);
            return false;
        }
    }

    /**
     * Unsubscribes a notifiable callback instance from a particular filter with
     * the notification dispatcher.
     * @param f the filter of interest.
     * @param n the notifiable instance for filter.
     * @return <tt>true</tt> on success, <tt>false</tt> otherwise.
    **/
    protected boolean unsubscribe(Filter f, Notifiable n)
    {
        if (m_dispatcher == null)
        {
            return false;
        }

        try
        {
            AccessController.doPrivileged(new UnsubscribePrivileged(m_dispatcher, f, n));
            return true;
        }
        catch (Exception ex)
        {
            if (ex instanceof PrivilegedActionException)
            {
                ex = ((PrivilegedActionException) ex).getException();
            }
            System.err.println("NotificationServiceImpl: " + ex);
            return false;
        }
    }

    /**
     * Unsubscribes a notifiable callback instance from all associated filters
     * with the notification dispatcher.
     * @param n the notifiable instance to unsubscribe
     * @return <tt>true</tt> on success, <tt>false</tt> otherwise.
    **/
    protected boolean unsubscribe(Notifiable n)
    {
        if (m_dispatcher == null)
        {
            return false;
        }

        try
        {
            // A null filter makes UnsubscribePrivileged remove every subscription held by n.
            AccessController.doPrivileged(new UnsubscribePrivileged(m_dispatcher, null, n));
            return true;
        }
        catch (Exception ex)
        {
            if (ex instanceof PrivilegedActionException)
            {
                ex = ((PrivilegedActionException) ex).getException();
            }
            System.err.println("NotificationServiceImpl: " + ex);
            return false;
        }
    }

    /**
     * Publishes a notification to the notification dispatcher.
     * @param n the notification to publish.
     * @return <tt>true</tt> on success, <tt>false</tt> otherwise.
    **/
    protected boolean publish(Notification n)
    {
        // Get the active Siena dispatcher.
        if (m_dispatcher == null)
        {
            return false;
        }

        // Publish the notification.
        try
        {
            AccessController.doPrivileged(new PublishPrivileged(m_dispatcher, n));
            return true;
        }
        catch (Exception ex)
        {
            if (ex instanceof PrivilegedActionException)
            {
                ex = ((PrivilegedActionException) ex).getException();
            }
            System.err.println("NotificationServiceImpl: " + ex);
            return false;
        }
    }

    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        // Must read the same types in the same order that writeObject writes them.
        m_masterServer = s.readUTF();
        m_receiverPort = s.readInt();
    }

    private void writeObject(ObjectOutputStream s) throws IOException
    {
        // Only the configuration is persisted. After deserialization the dispatcher and context
        // stay null until start runs.
        s.writeUTF(m_masterServer);
        s.writeInt(m_receiverPort);
    }
}
