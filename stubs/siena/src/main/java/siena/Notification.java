/** Stand-in for the Siena event library: a notification, a set of named attributes. **/
package siena;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Notification implements Serializable
{
    private Map<String, String> m_attributes = new HashMap<String, String>();

    public void putAttribute(String name, String value)
    {
        m_attributes.put(name, value);
    }

    public String getAttribute(String name)
    {
        return m_attributes.get(name);
    }
}
