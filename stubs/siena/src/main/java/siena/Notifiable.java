/** Stand-in for the Siena event library: a receiver of notifications. **/
package siena;

public interface Notifiable
{
    public void notify(Notification n) throws SienaException;
    public void notify(Notification[] s) throws SienaException;
}
