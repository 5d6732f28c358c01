/*
 * Runs NotificationServiceImpl against a fresh embedded OSGi framework per test: @Before starts
 * the framework, start() starts a service with its BundleContext and records it, and @After stops
 * each recorded service before stopping the framework. Tests reach the service through the
 * registry or directly, configure it through its Configurable configuration object, and publish
 * and subscribe with filters and notifications keyed on a "type" attribute, while ports are probed
 * by trying to bind them.
 */
package org.bramevo.oscar.bundle.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Configurable;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import siena.Filter;
import siena.InvalidSenderException;
import siena.Notifiable;
import siena.Notification;

/** Starts the service with the BundleContext of an embedded Equinox and uses it as a client would. **/
public class NotificationServiceTest
{
    private Framework m_framework = null;
    private List<NotificationServiceImpl> m_started = new ArrayList<NotificationServiceImpl>();

    @Before
    public void startFramework() throws Exception
    {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, new File("target/osgi").getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        m_framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        m_framework.start();
    }

    @After
    public void stopAll() throws Exception
    {
        for (NotificationServiceImpl service : m_started)
        {
            service.stop(context());
        }
        m_framework.stop();
        m_framework.waitForStop(10000);
    }

    private BundleContext context()
    {
        return m_framework.getBundleContext();
    }

    /**
     * Recording the service here is what lets stopAll release its port even when the test fails.
     */
    private NotificationServiceImpl start(NotificationServiceImpl service)
    {
        service.start(context());
        m_started.add(service);
        return service;
    }

    /** The first service started, taken from the registry by its name. **/
    private NotificationService registered()
    {
        // With several services under this name at equal ranking, the OSGi registry returns the
        // one with the lowest service id, the earliest registered.
        return (NotificationService) context().getService(
            context().getServiceReference("org.bramevo.oscar.bundle.notification.NotificationService"));
    }

    /**
     * The master is set before the port, and either setter may throw, as the tests below expect.
     */
    private static ConfigurationObject configure(Object service, String master, int port)
        throws Exception
    {
        ConfigurationObject config =
            (ConfigurationObject) ((Configurable) service).getConfigurationObject();
        config.setMasterServer(master);
        config.setReceiverPort(port);
        return config;
    }

    static int freePort() throws IOException
    {
        // Binding port 0 lets the system choose a free port; the socket closes on return, leaving
        // it free for a service to bind.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    static boolean listening(int port)
    {
        // A failed bind, for any IOException, is taken to mean something holds the port; a
        // successful bind closes the probe at once.
        try (ServerSocket socket = new ServerSocket(port))
        {
            return false;
        }
        catch (IOException ex)
        {
            return true;
        }
    }

    static Notification notification(String type)
    {
        Notification n = new Notification();
        n.putAttribute("type", type);
        return n;
    }

    static Filter filter(String type)
    {
        // filter("news") covers notification("news") but not notification("weather"), since
        // covering compares the type attribute's value.
        Filter f = new Filter();
        f.addConstraint("type", type);
        return f;
    }

    @Test
    public void startRegistersTheServiceOnPort1969AndStopFreesIt() throws Exception
    {
        NotificationServiceImpl service = start(new NotificationServiceImpl());
        assertSame(service, registered());
        assertTrue(listening(1969));
        service.stop(context());
        assertFalse(listening(1969));
    }

    @Test
    public void queueDequeuesCoveredNotificationsUntilUnsubscribed() throws Exception
    {
        start(new NotificationServiceImpl());
        // An empty master means none, and the receiver moves to a free port.
        configure(registered(), "", freePort());
        NotificationQueue queue = registered().getQueueInterface();
        assertTrue(queue.subscribe(filter("news")));
        assertTrue(queue.subscribe(filter("sport")));
        assertTrue(queue.publish(notification("weather")));
        assertTrue(queue.publish(notification("news")));
        assertTrue(queue.isAvailable());
        assertEquals("news", queue.dequeue().getAttribute("type"));
        // The timed dequeue waits 100 ms and returns null when nothing arrives, showing the
        // weather notification was not queued.
        assertNull(queue.dequeue(100));

        // Only the news filter goes; sport stays, so of the next two publications only sport is
        // queued.
        assertTrue(queue.unsubscribe(filter("news")));
        queue.publish(notification("news"));
        queue.publish(notification("sport"));
        assertEquals("sport", queue.dequeue(100).getAttribute("type"));

        assertTrue(queue.unsubscribe());
        queue.publish(notification("sport"));
        assertFalse(queue.isAvailable());
    }

    @Test
    public void callbackGetsCoveredNotificationsAndSwitchingDropsSubscriptions() throws Exception
    {
        start(new NotificationServiceImpl());
        configure(registered(), "", freePort());
        final List<Notification> first = new ArrayList<Notification>();
        final List<Notification> second = new ArrayList<Notification>();
        NotificationCallback callback = registered().getCallbackInterface();
        callback.setCallback(new Notifiable() {
            public void notify(Notification n) { first.add(n); }
            public void notify(Notification[] s) { }
        });
        assertTrue(callback.subscribe(filter("news")));
        callback.publish(notification("news"));
        callback.publish(notification("weather"));
        // Checked right after publish, so the callback must have run before publish returned;
        // weather is not covered.
        assertEquals(1, first.size());

        callback.setCallback(new Notifiable() {
            public void notify(Notification n) { second.add(n); }
            public void notify(Notification[] s) { }
        });
        // Setting a new callback drops the filters of the old one, so this news publication
        // reaches neither list.
        callback.publish(notification("news"));
        assertEquals(1, first.size());
        assertTrue(second.isEmpty());
    }

    @Test
    public void serializedServiceStartsWithItsMasterAndPort() throws Exception
    {
        NotificationServiceImpl service = start(new NotificationServiceImpl());
        int port = freePort();
        // Nothing listens at the master's port; with no subscriptions held yet, setting this
        // master is expected to succeed without reaching it.
        String master = "senp://localhost:" + freePort();
        configure(service, master, port);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The running service is serialized, then stopped so its port is free again before the
        // copy starts.
        new ObjectOutputStream(bytes).writeObject(service);
        service.stop(context());
        assertFalse(listening(port));

        NotificationServiceImpl copy = (NotificationServiceImpl) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The copy comes back with the master and port set before serialization and binds that
        // port when started.
        start(copy);
        ConfigurationObject config = (ConfigurationObject) copy.getConfigurationObject();
        assertEquals(master, config.getMasterServer());
        assertEquals(port, config.getReceiverPort());
        assertTrue(listening(port));
    }

    @Test
    public void refusedSettingsKeepThePreviousValues() throws Exception
    {
        start(new NotificationServiceImpl());
        int port = freePort();
        ConfigurationObject config = configure(registered(), "", port);
        NotificationQueue queue = registered().getQueueInterface();
        queue.subscribe(filter("news"));
        try
        {
            config.setMasterServer("localhost:1970");
            fail("a malformed master was taken");
        }
        catch (InvalidSenderException ex)
        {
            assertEquals("", config.getMasterServer());
        }
        // Holding a bound socket makes the requested port unavailable; fail throws an
        // AssertionError, which this catch does not take.
        try (ServerSocket taken = new ServerSocket(0))
        {
            config.setReceiverPort(taken.getLocalPort());
            fail("a port in use was taken");
        }
        catch (BindException ex)
        {
            assertEquals(port, config.getReceiverPort());
        }
        // The service still serves on its port, with its subscriptions.
        assertTrue(listening(port));
        assertTrue(queue.publish(notification("news")));
        assertEquals("news", queue.dequeue(100).getAttribute("type"));
    }

    @Test
    public void masterAndChildExchangeNotifications() throws Exception
    {
        NotificationServiceImpl master = start(new NotificationServiceImpl());
        int masterPort = freePort();
        configure(master, "", masterPort);
        NotificationServiceImpl child = start(new NotificationServiceImpl());
        // The child gets its receiver port before its master, so the packets it sends upward can
        // carry a port the master can address it back on.
        ConfigurationObject childConfig = configure(child, "", freePort());
        childConfig.setMasterServer("senp://localhost:" + masterPort);

        NotificationQueue atMaster = master.getQueueInterface();
        NotificationQueue atChild = child.getQueueInterface();
        atMaster.subscribe(filter("up"));
        atChild.subscribe(filter("down"));
        atMaster.publish(notification("up"));
        // Covered only by the child's filter, which the master learned when the child subscribed,
        // so it is sent down to the child.
        atMaster.publish(notification("down"));
        // Not covered at the child, so it travels up as a publication and the master delivers it
        // to its own up subscriber.
        atChild.publish(notification("up"));
        assertEquals("down", atChild.dequeue(5000).getAttribute("type"));
        assertNull(atChild.dequeue(100));
        // Takes the master's own up notification, so the next one is the child's.
        atMaster.dequeue(5000);
        assertEquals("up", atMaster.dequeue(5000).getAttribute("type"));

        // With the master gone, a port change fails and the child lets go of the new port.
        master.stop(context());
        int port = freePort();
        try
        {
            // The test expects the port change to fail because the master cannot be reached, and
            // the new port to be released again.
            childConfig.setReceiverPort(port);
            fail("the master was reached");
        }
        catch (IOException ex)
        {
            assertFalse(listening(port));
        }
    }
}
