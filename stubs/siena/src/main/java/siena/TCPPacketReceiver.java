/** Stand-in for the Siena event library: the server socket on which a dispatcher receives. **/
package siena;

import java.io.IOException;
import java.net.ServerSocket;

public class TCPPacketReceiver
{
    private ServerSocket m_socket = null;

    /** Opens the port; a port in use throws. **/
    public TCPPacketReceiver(int port) throws IOException
    {
        m_socket = new ServerSocket(port);
    }

    void close()
    {
        try
        {
            m_socket.close();
        }
        catch (IOException ex)
        {
            Logging.error("could not close receiver: " + ex);
        }
    }
}
