/*
 * Stand-in for the phone's status service, localmsg://nokia.phone-status: it keeps the network,
 * SIM and wifi status, answers Query for them (CurrentStateOnly, Enable, Disable) and sends
 * ChangeNotify to the clients that enabled a topic when that status changes.
 */
package standin;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PhoneStatusStandin extends Services
{
    /** topic -> its fields: a String is sent as a string, a Boolean as a boolean. */
    private static final Hashtable status = new Hashtable();
    /** topic -> the clients that enabled it. */
    private static final Hashtable subscribers = new Hashtable();
    private static PhoneStatusStandin instance;

    static
    {
        // The sim and wifi entries never change in this stub, and the network entry changes only
        // through setNetworkStatus, unlike a phone's service, which reports the actual network,
        // SIM and wifi state.
        status.put("network_status", new Object[] {"Registered", "Home"});
        status.put("sim_status", new Object[] {"Ready", "Inserted"});
        status.put("wifi_status", new Object[] {Boolean.FALSE});
        for(Enumeration e = status.keys(); e.hasMoreElements();)
            subscribers.put(e.nextElement(), new Vector());
    }

    PhoneStatusStandin()
    {
        super("nokia.phone-status", "1.4");
        instance = this;
    }

    public static void setNetworkStatus(String state, String detail)
    {
        change("network_status", new Object[] {state, detail});
    }

    private static void change(String topic, Object[] fields)
    {
        status.put(topic, fields);
        if(instance != null)
        {
            DataEncoder ev = event("ChangeNotify");
            ev.put(10, "status", "OK");
            putStatus(ev, topic);
            sendEvent((Vector)subscribers.get(topic), ev);
        }
    }

    private static void putStatus(DataEncoder out, String topic)
    {
        out.putStart(15, "status");
        out.putStart(14, topic);
        Object[] fields = (Object[])status.get(topic);
        for(int i = 0; i < fields.length; i++)
        {
            if(fields[i] instanceof Boolean)
                out.put(0, "value", ((Boolean)fields[i]).booleanValue());
            else
                out.put(10, i == 0 ? "value" : "detail", (String)fields[i]);
        }
        out.putEnd(14, topic);
        out.putEnd(15, "status");
    }

    protected void closed(LocalMessageProtocolConnection client)
    {
        for(Enumeration e = subscribers.elements(); e.hasMoreElements();)
            ((Vector)e.nextElement()).removeElement(client);
    }

    protected void answer(LocalMessageProtocolConnection client, String method, DataDecoder in, DataEncoder out)
        throws IOException
    {
        in.getStart(15);
        String topic = in.getName();
        String mode = in.getString(10);
        in.getEnd(15);
        Vector clients = (Vector)subscribers.get(topic);
        if(!"Query".equals(method) || clients == null)
        {
            out.put(10, "status", "NotSupported");
            return;
        }
        if("Enable".equalsIgnoreCase(mode) && !clients.contains(client))
            clients.addElement(client);
        else if("Disable".equalsIgnoreCase(mode))
            clients.removeElement(client);
        out.put(10, "status", "OK");
        putStatus(out, topic);
    }
}
