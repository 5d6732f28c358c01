/**
 * Stand-in for the Siena event library: the server socket on which a dispatcher receives the
 * packets of the other dispatchers of its hierarchy.
**/
package siena;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPPacketReceiver
{
    private ServerSocket m_socket = null;
    private Thread m_thread = null;

    /** Opens the port; a port in use throws. **/
    public TCPPacketReceiver(int port) throws IOException
    {
        m_socket = new ServerSocket(port);
    }

    int getPort()
    {
        return m_socket.getLocalPort();
    }

    /** Hands each packet that arrives to the dispatcher, one at a time, on a thread of its own. **/
    void start(HierarchicalDispatcher dispatcher)
    {
        m_thread = new Thread(() -> receive(dispatcher), "siena receiver " + getPort());
        m_thread.setDaemon(true);
        m_thread.start();
    }

    private void receive(HierarchicalDispatcher dispatcher)
    {
        while (!m_socket.isClosed())
        {
            try (Socket peer = m_socket.accept())
            {
                peer.setSoTimeout(HierarchicalDispatcher.TIMEOUT);
                Object[] packet = (Object[]) new ObjectInputStream(peer.getInputStream()).readObject();
                dispatcher.receive(packet, peer.getInetAddress().getHostAddress());
                // The answer tells the sender that the packet has been handled.
                peer.getOutputStream().write(0);
            }
            catch (Exception ex)
            {
                if (!m_socket.isClosed())
                {
                    Logging.error("receiver: " + ex);
                }
            }
        }
    }

    /** Closes the port and waits until the receiving thread has let go of it. **/
    void close()
    {
        try
        {
            m_socket.close();
            if ((m_thread != null) && (m_thread != Thread.currentThread()))
            {
                m_thread.join();
            }
        }
        catch (IOException | InterruptedException ex)
        {
            Logging.error("could not close receiver: " + ex);
        }
    }
}
