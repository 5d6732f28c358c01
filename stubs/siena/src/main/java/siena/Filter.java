/** Stand-in for the Siena event library: a filter, a set of attribute constraints. **/
package siena;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Filter implements Serializable
{
    private Map<String, String> m_constraints = new HashMap<String, String>();

    public void addConstraint(String name, String value)
    {
        m_constraints.put(name, value);
    }

    /** A filter covers a notification that has each constrained attribute with its value. **/
    boolean covers(Notification n)
    {
        for (Map.Entry<String, String> c : m_constraints.entrySet())
        {
            if (!c.getValue().equals(n.getAttribute(c.getKey())))
            {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object o)
    {
        return (o instanceof Filter) && ((Filter) o).m_constraints.equals(m_constraints);
    }

    public int hashCode()
    {
        return m_constraints.hashCode();
    }
}
