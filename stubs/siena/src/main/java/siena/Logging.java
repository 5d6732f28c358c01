/** Stand-in for the Siena event library: where errors that are not thrown are reported. **/
package siena;

import java.io.PrintStream;

public class Logging
{
    private static PrintStream s_err = System.err;

    /** A null stream silences the errors. **/
    public static void setErrorStream(PrintStream err)
    {
        s_err = err;
    }

    static void error(String msg)
    {
        PrintStream err = s_err;
        if (err != null)
        {
            err.println("siena: " + msg);
        }
    }
}
