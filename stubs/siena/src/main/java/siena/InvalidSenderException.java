/** Stand-in for the Siena event library: thrown for a master URL that it cannot use. **/
package siena;

public class InvalidSenderException extends SienaException
{
    public InvalidSenderException(String msg)
    {
        super(msg);
    }
}
