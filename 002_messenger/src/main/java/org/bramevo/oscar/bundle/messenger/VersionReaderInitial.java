package org.bramevo.oscar.bundle.messenger;

import java.io.IOException;
import java.io.ObjectInputStream;

class VersionReaderInitial
{
    public static final String VERSION = "20000430";

    public static final int BUDDY_LIST = 0;
    public static final int BUDDY_LIST_LOCATION = 1;

    public Object[] read(ObjectInputStream is)
        throws IOException, ClassNotFoundException
    {
        String version = is.readUTF();
        return read(is, version, null);
    }

    public Object[] read(ObjectInputStream is, String version, VersionReaderInitial here)
        throws IOException, ClassNotFoundException
    {
        // Here we check for the known version marker; any other
        // version is rejected.
        if (version.equals(VERSION))
        {
            // This object array is just a place to put the values read, since
            // Java doesn't support multiple return values. The entries correspond
            // to the constants defined above for indexing.
            Object[] oa = new Object[2];
            oa[BUDDY_LIST] = is.readObject();
            oa[BUDDY_LIST_LOCATION] = is.readObject();
            return oa;
        }

        throw new IOException("Unknown versioned input stream.");
    }
}
