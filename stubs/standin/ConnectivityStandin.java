/*
 * Stand-in for the phone's connectivity settings service, localmsg://nokia.connectivity-settings:
 * it keeps a list of internet access points (name and APN), one of them active, and answers
 * ReadInternetAccessPoint for mode "active" or "all".
 */
package standin;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Vector;

public final class ConnectivityStandin extends Services
{
    /** {name, apn} of each access point. */
    private static final Vector accessPoints = new Vector();
    private static int active = 0;

    static
    {
        // This stub starts with a single access point, and only setActive adds more; a phone's
        // service lists the access points configured on it.
        accessPoints.addElement(new String[] {"Internet", "internet"});
    }

    ConnectivityStandin()
    {
        super("nokia.connectivity-settings", "1.0");
    }

    /**
     * Makes the named access point the active one, adding it when it is new.
     */
    public static synchronized void setActive(String name, String apn)
    {
        for(active = 0; active < accessPoints.size(); active++)
            if(((String[])accessPoints.elementAt(active))[0].equals(name))
                return;
        accessPoints.addElement(new String[] {name, apn});
    }

    protected void answer(LocalMessageProtocolConnection client, String method, DataDecoder in, DataEncoder out)
        throws IOException
    {
        if(!"ReadInternetAccessPoint".equals(method))
        {
            out.put(10, "status", "Fail");
            return;
        }
        String mode = in.getString(10);
        Vector found = new Vector();
        synchronized(ConnectivityStandin.class)
        {
            for(int i = 0; i < accessPoints.size(); i++)
                if("all".equalsIgnoreCase(mode) || "active".equalsIgnoreCase(mode) && i == active)
                    found.addElement(accessPoints.elementAt(i));
        }
        if(found.size() == 0)
        {
            out.put(10, "status", "NoMatchFound");
            return;
        }
        out.put(10, "status", "OK");
        out.putStart(16, "access_points");
        for(int i = 0; i < found.size(); i++)
        {
            String[] ap = (String[])found.elementAt(i);
            out.putStart(14, "access_point");
            out.put(10, "id", String.valueOf(i + 1));
            out.put(10, "type", "internet");
            out.put(10, "owner", "user");
            out.put(10, "service_type", "packet_data");
            out.put(10, "name", ap[0]);
            // The homepage, credentials and bearer addresses are always sent empty here, and the
            // id is the access point's position in this reply, whereas the phone's service reports
            // each access point's configured values.
            out.put(10, "homepage", "");
            out.put(0, "read_only", false);
            out.put(10, "user_name", "");
            out.put(10, "password", "");
            out.put(10, "auth_type", "normal");
            out.put(10, "network_type", "ipv4");
            out.putStart(16, "settings");
            out.putEnd(16, "settings");
            out.putStart(16, "bearers");
            out.putStart(14, "bearer");
            out.put(10, "bearer_type", "packet_data");
            out.put(10, "apn", ap[1]);
            out.put(10, "ip_address", "");
            out.put(10, "dns1", "");
            out.put(10, "dns2", "");
            out.put(10, "gateway", "");
            out.put(2, "priority", 1);
            out.put(10, "authentication", "normal");
            out.put(0, "prompt_password", false);
            out.putStart(16, "proxies");
            out.putEnd(16, "proxies");
            out.putEnd(14, "bearer");
            out.putEnd(16, "bearers");
            out.putEnd(14, "access_point");
        }
        out.putEnd(16, "access_points");
    }
}
