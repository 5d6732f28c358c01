/**
 * Stand-in for the Siena event library: a dispatcher that keeps the subscriptions and delivers
 * each publication to every subscriber whose filter covers it.
**/
package siena;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class HierarchicalDispatcher implements Siena
{
    private static final Pattern MASTER = Pattern.compile("senp://([^:/]+):(\\d+)/?");

    /** Each subscription is a filter and its notifiable. **/
    private List<Object[]> m_subscriptions = new ArrayList<Object[]>();
    private TCPPacketReceiver m_receiver = null;
    private String m_master = null;

    /** A new receiver replaces and closes the old one. **/
    public synchronized void setReceiver(TCPPacketReceiver receiver)
    {
        if (m_receiver != null)
        {
            m_receiver.close();
        }
        m_receiver = receiver;
    }

    /** Takes "" for no master, or senp://host:port. **/
    public synchronized void setMaster(String url) throws InvalidSenderException, IOException
    {
        if (url.length() == 0)
        {
            m_master = null;
        }
        else if (MASTER.matcher(url).matches())
        {
            m_master = url;
        }
        else
        {
            throw new InvalidSenderException("invalid master: " + url);
        }
    }

    public synchronized void shutdown()
    {
        setReceiver(null);
        m_subscriptions.clear();
    }

    public void publish(Notification n)
    {
        // Deliver outside the lock, once to each notifiable that a filter covers.
        Set<Notifiable> covered = new LinkedHashSet<Notifiable>();
        synchronized (this)
        {
            for (Object[] s : m_subscriptions)
            {
                if (((Filter) s[0]).covers(n))
                {
                    covered.add((Notifiable) s[1]);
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
    }

    public synchronized void subscribe(Filter f, Notifiable n)
    {
        m_subscriptions.add(new Object[] { f, n });
    }

    public synchronized void unsubscribe(Filter f, Notifiable n)
    {
        remove(f, n);
    }

    public synchronized void unsubscribe(Notifiable n)
    {
        remove(null, n);
    }

    /** Removes n's subscriptions to f, or to every filter when f is null. **/
    private void remove(Filter f, Notifiable n)
    {
        for (Iterator<Object[]> i = m_subscriptions.iterator(); i.hasNext();)
        {
            Object[] s = i.next();
            if ((s[1] == n) && ((f == null) || f.equals(s[0])))
            {
                i.remove();
            }
        }
    }
}
