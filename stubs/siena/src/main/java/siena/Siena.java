/** Stand-in for the Siena event library: the publish/subscribe interface. **/
package siena;

public interface Siena
{
    public void publish(Notification n) throws SienaException;
    public void subscribe(Filter f, Notifiable n) throws SienaException;
    public void unsubscribe(Filter f, Notifiable n) throws SienaException;
    public void unsubscribe(Notifiable n) throws SienaException;
}
