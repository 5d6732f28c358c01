/*
 * Writes a version string, a list and a location string with Java serialization, then checks that
 * VersionReaderInitial returns them in an array indexed by its constants for the version it
 * accepts, and throws IOException for any other.
 */
package org.bramevo.oscar.bundle.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VersionReaderInitialTest
{
    /**
     * The stream holds the version as UTF first, then the list object, then the location object.
     */
    private ObjectInputStream saved(String version) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(bytes);
        os.writeUTF(version);
        os.writeObject(Arrays.asList("alice", "bob"));
        os.writeObject("/home/me/buddies");
        os.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void readsTheBuddyListAndItsLocation() throws Exception
    {
        Object[] read = new VersionReaderInitial().read(saved("20000430"));
        assertEquals(Arrays.asList("alice", "bob"), read[VersionReaderInitial.BUDDY_LIST]);
        assertEquals("/home/me/buddies", read[VersionReaderInitial.BUDDY_LIST_LOCATION]);
    }

    @Test
    public void refusesAnyOtherVersion() throws Exception
    {
        try
        {
            // Only the version string differs from the accepted case, so the refusal rests on it
            // alone.
            new VersionReaderInitial().read(saved("20010101"));
            fail("an unknown version was read");
        }
        catch (IOException ex)
        {
            // The message is compared exactly.
            assertEquals("Unknown versioned input stream.", ex.getMessage());
        }
    }
}
