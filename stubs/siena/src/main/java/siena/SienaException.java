/** Stand-in for the Siena event library: its checked exception. **/
package siena;

public class SienaException extends Exception
{
    public SienaException(String msg)
    {
        super(msg);
    }
}
