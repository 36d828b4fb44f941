package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Pending requests of a service connection, by transaction id, in the order they were sent. The
 * value is the requester's monitor until the reader thread replaces it with the reply.
 */
final class PendingMap
{
    private final Hashtable values = new Hashtable();
    private final Vector order = new Vector();

    /**
     * A new key goes to the end. Otherwise only the value changes and the key keeps its place.
     */
    public final synchronized void putEntry(Object key, Object value, boolean isNew)
    {
        if(isNew || !values.containsKey(key))
        {
            order.removeElement(key);
            order.addElement(key);
        }
        values.put(key, value);
    }

    public final synchronized Object get(Object key)
    {
        return key == null ? null : values.get(key);
    }

    public final synchronized Object remove(Object key)
    {
        order.removeElement(key);
        return values.remove(key);
    }

    /**
     * The oldest pending key, or null when nothing is pending.
     */
    public final synchronized Object firstKey()
    {
        return order.isEmpty() ? null : order.firstElement();
    }

    /**
     * A snapshot, so entries can be removed while it is enumerated.
     */
    public final synchronized Enumeration keys()
    {
        Vector copy = new Vector(order.size());
        for(int i = 0; i < order.size(); i++)
            copy.addElement(order.elementAt(i));
        return copy.elements();
    }
}
