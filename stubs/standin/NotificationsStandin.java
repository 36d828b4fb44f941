/*
 * Stand-in for the phone's notification service, localmsg://nokia.notifications: it keeps the
 * menu badge text that SetMenuBadge puts on an application (by name, vendor and menu token) until
 * RemoveMenuBadge takes it off.
 */
package standin;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Hashtable;

public final class NotificationsStandin extends Services
{
    private static final Hashtable badges = new Hashtable();

    NotificationsStandin()
    {
        super("nokia.notifications", "1.0");
    }

    /**
     * The badge text shown on the application, or null. The menu token may be null.
     */
    public static String getBadge(String name, String vendor, String menuToken)
    {
        return (String)badges.get(key(name, vendor, menuToken));
    }

    private static String key(String name, String vendor, String menuToken)
    {
        return name + '\n' + vendor + '\n' + (menuToken == null ? "" : menuToken);
    }

    protected void answer(LocalMessageProtocolConnection client, String method, DataDecoder in, DataEncoder out)
        throws IOException
    {
        in.getStart(15);
        in.getStart(14);
        String name = in.getString(11);
        String vendor = in.getString(11);
        in.getEnd(14);
        String token = in.listHasMoreItems() ? in.getString(11) : null;
        in.getEnd(15);
        if("SetMenuBadge".equals(method))
        {
            String text = in.getString(11);
            if(text.length() == 0)
            {
                out.put(10, "status", "InvalidParam");
                return;
            }
            badges.put(key(name, vendor, token), text);
        }
        else if("RemoveMenuBadge".equals(method))
        {
            badges.remove(key(name, vendor, token));
        }
        else
        {
            out.put(10, "status", "NotSupported");
            return;
        }
        out.put(10, "status", "OK");
    }
}
