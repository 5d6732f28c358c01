/**
 * Stand-in for the Siena event library: a dispatcher that keeps the subscriptions and delivers
 * each publication to every subscriber whose filter covers it. With a master, it forwards its
 * subscriptions and publications to it; with a receiver, it serves the children that name it as
 * their master. Each packet is a serialized {kind, filter or notification, sender's receiver port}.
**/
package siena;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HierarchicalDispatcher implements Siena
{
    private static final Pattern MASTER = Pattern.compile("senp://([^:/]+):(\\d+)/?");
    static final int TIMEOUT = 5000;

    /** Each subscription is a filter and its notifiable. **/
    private List<Object[]> m_subscriptions = new ArrayList<Object[]>();
    /** The filters of each child, by the child's "host:receiver port". **/
    private Map<String, List<Filter>> m_children = new HashMap<String, List<Filter>>();
    private TCPPacketReceiver m_receiver = null;
    /** The master's "host:port", or null. **/
    private String m_master = null;

    /** A new receiver replaces and closes the old one. **/
    public void setReceiver(TCPPacketReceiver receiver)
    {
        TCPPacketReceiver old;
        synchronized (this)
        {
            old = m_receiver;
            m_receiver = receiver;
        }
        if (old != null)
        {
            old.close();
        }
        if (receiver != null)
        {
            receiver.start(this);
        }
    }

    /**
     * Takes "" for no master, or senp://host:port, to which the subscriptions held so far are
     * sent; when they cannot be, the old master stays.
    **/
    public void setMaster(String url) throws InvalidSenderException, IOException
    {
        String master = null;
        if (url.length() > 0)
        {
            Matcher m = MASTER.matcher(url);
            if (!m.matches())
            {
                throw new InvalidSenderException("invalid master: " + url);
            }
            master = m.group(1) + ":" + m.group(2);
            List<Object[]> subscriptions;
            synchronized (this)
            {
                subscriptions = new ArrayList<Object[]>(m_subscriptions);
            }
            for (Object[] s : subscriptions)
            {
                send(master, "sub", s[0]);
            }
        }
        synchronized (this)
        {
            m_master = master;
        }
    }

    public void shutdown()
    {
        setReceiver(null);
        synchronized (this)
        {
            m_subscriptions.clear();
            m_children.clear();
        }
    }

    public void publish(Notification n)
    {
        dispatch(n, null, true);
    }

    public void subscribe(Filter f, Notifiable n)
    {
        synchronized (this)
        {
            m_subscriptions.add(new Object[] { f, n });
        }
        forward("sub", f);
    }

    public void unsubscribe(Filter f, Notifiable n)
    {
        for (Filter removed : remove(f, n))
        {
            forward("unsub", removed);
        }
    }

    public void unsubscribe(Notifiable n)
    {
        unsubscribe(null, n);
    }

    /** Removes n's subscriptions to f, or to every filter when f is null. **/
    private synchronized List<Filter> remove(Filter f, Notifiable n)
    {
        List<Filter> removed = new ArrayList<Filter>();
        for (Iterator<Object[]> i = m_subscriptions.iterator(); i.hasNext();)
        {
            Object[] s = i.next();
            if ((s[1] == n) && ((f == null) || f.equals(s[0])))
            {
                removed.add((Filter) s[0]);
                i.remove();
            }
        }
        return removed;
    }

    /** Handles a packet from a child ("sub", "unsub", "pub") or from the master ("notify"). **/
    void receive(Object[] packet, String host)
    {
        String child = host + ":" + packet[2];
        if ("pub".equals(packet[0]))
        {
            dispatch((Notification) packet[1], child, true);
        }
        else if ("notify".equals(packet[0]))
        {
            dispatch((Notification) packet[1], null, false);
        }
        else synchronized (this)
        {
            List<Filter> filters = m_children.computeIfAbsent(child, k -> new ArrayList<Filter>());
            if ("sub".equals(packet[0]))
            {
                filters.add((Filter) packet[1]);
            }
            else
            {
                filters.remove(packet[1]);
            }
        }
    }

    /**
     * Delivers n once to each local subscriber and child whose filters cover it, but not back to
     * the child that sent it, then, when up is set, sends it to the master.
    **/
    private void dispatch(Notification n, String except, boolean up)
    {
        Set<Notifiable> covered = new LinkedHashSet<Notifiable>();
        List<String> children = new ArrayList<String>();
        synchronized (this)
        {
            for (Object[] s : m_subscriptions)
            {
                if (((Filter) s[0]).covers(n))
                {
                    covered.add((Notifiable) s[1]);
                }
            }
            for (Map.Entry<String, List<Filter>> c : m_children.entrySet())
            {
                for (Filter f : c.getValue())
                {
                    if (f.covers(n) && !c.getKey().equals(except))
                    {
                        children.add(c.getKey());
                        break;
                    }
                }
            }
        }
        for (Notifiable subscriber : covered)
        {
            try
            {
                subscriber.notify(n);
            }
            catch (Exception ex)
            {
                Logging.error("subscriber failed: " + ex);
            }
        }
        for (String child : children)
        {
            try
            {
                send(child, "notify", n);
            }
            catch (IOException ex)
            {
                Logging.error("could not notify " + child + ": " + ex);
            }
        }
        if (up)
        {
            forward("pub", n);
        }
    }

    /** Sends a packet to the master, if there is one; a failure is logged. **/
    private void forward(String kind, Object payload)
    {
        String master;
        synchronized (this)
        {
            master = m_master;
        }
        if (master == null)
        {
            return;
        }
        try
        {
            send(master, kind, payload);
        }
        catch (IOException ex)
        {
            Logging.error("could not reach master " + master + ": " + ex);
        }
    }

    /** Sends one packet to "host:port" and waits until it has been handled there. **/
    private void send(String address, String kind, Object payload) throws IOException
    {
        int colon = address.lastIndexOf(':');
        int port;
        synchronized (this)
        {
            port = (m_receiver == null) ? 0 : m_receiver.getPort();
        }
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1))), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(new Object[] { kind, payload, Integer.valueOf(port) });
            out.flush();
            if (socket.getInputStream().read() < 0)
            {
                throw new IOException("no answer from " + address);
            }
        }
    }
}
