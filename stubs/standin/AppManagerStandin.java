/*
 * Stand-in for the phone's application manager service, localmsg://nokia.service-cam: it keeps
 * the installed MIDlet suites and which of them run, answers ApplicationInfo and RunningApps from
 * them, and sends StatusNotification (Installed, Uninstalled, Launched, Exited) to the clients
 * that subscribed when install, uninstall, launch or exit changes them.
 */
package standin;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Vector;

public final class AppManagerStandin extends Services
{
    private static final Vector apps = new Vector();
    private static long lastUaid = 0;
    private static long lastSubscription = 0;
    private static AppManagerStandin instance;
    private final Vector subscribers = new Vector();

    private static final class App
    {
        String name;
        String vendor;
        String version;
        long uaid;
        boolean running;
    }

    AppManagerStandin()
    {
        super("nokia.service-cam", "2.0");
        instance = this;
    }

    public static void install(String name, String vendor, String version)
    {
        App app;
        synchronized(apps)
        {
            app = find(name, vendor);
            if(app == null)
            {
                app = new App();
                app.name = name;
                app.vendor = vendor;
                app.uaid = ++lastUaid;
                apps.addElement(app);
            }
            app.version = version;
        }
        tell("Installed", app);
    }

    public static void uninstall(String name, String vendor)
    {
        exit(name, vendor);
        App app;
        synchronized(apps)
        {
            app = find(name, vendor);
            if(app == null)
                return;
            apps.removeElement(app);
        }
        tell("Uninstalled", app);
    }

    public static void launch(String name, String vendor)
    {
        setRunning(name, vendor, true, "Launched");
    }

    public static void exit(String name, String vendor)
    {
        setRunning(name, vendor, false, "Exited");
    }

    private static void setRunning(String name, String vendor, boolean running, String event)
    {
        App app;
        synchronized(apps)
        {
            app = find(name, vendor);
            if(app == null || app.running == running)
                return;
            app.running = running;
        }
        tell(event, app);
    }

    private static App find(String name, String vendor)
    {
        for(int i = 0; i < apps.size(); i++)
        {
            App app = (App)apps.elementAt(i);
            if(app.name.equals(name) && app.vendor.equals(vendor))
                return app;
        }
        return null;
    }

    private static void tell(String what, App app)
    {
        if(instance == null)
            return;
        DataEncoder ev = event("StatusNotification");
        ev.put(10, "event", what);
        ev.put(7, "uaid", app.uaid);
        ev.put(7, "midlet_id", 1);
        ev.putStart(15, "app");
        ev.put(10, "name", app.name);
        ev.put(10, "vendor", app.vendor);
        ev.put(11, "display_name", app.name);
        ev.putEnd(15, "app");
        ev.putStart(16, "groups");
        ev.putEnd(16, "groups");
        ev.put(10, "reason", "User");
        sendEvent(instance.subscribers, ev);
    }

    protected void closed(LocalMessageProtocolConnection client)
    {
        subscribers.removeElement(client);
    }

    protected void answer(LocalMessageProtocolConnection client, String method, DataDecoder in, DataEncoder out)
        throws IOException
    {
        if("StatusSubscribe".equals(method))
        {
            if(!subscribers.contains(client))
                subscribers.addElement(client);
            out.put(10, "status", "OK");
            out.put(7, "subscription_id", ++lastSubscription);
        }
        else if("ApplicationInfo".equals(method))
        {
            App app = null;
            in.getStart(15);
            int type = in.getType();
            synchronized(apps)
            {
                if(type == 7)
                {
                    long uaid = in.getInteger(7);
                    for(int i = 0; i < apps.size(); i++)
                        if(((App)apps.elementAt(i)).uaid == uaid)
                            app = (App)apps.elementAt(i);
                }
                else if(type == 14)
                {
                    in.getStart(14);
                    app = find(in.getString(10), in.getString(10));
                    in.getEnd(14);
                }
                else
                {
                    in.getString(type);
                }
            }
            in.getEnd(15);
            if(app == null)
            {
                out.put(10, "status", "Fail");
                out.put(10, "detail", "NotFound");
                return;
            }
            out.put(10, "status", "OK");
            out.put(10, "detail", "");
            out.put(10, "uri", "uaid:" + app.uaid);
            out.put(11, "display_name", app.name);
            out.put(11, "icon", "");
            out.putStart(14, "rights");
            out.put(0, "delete_enabled", true);
            out.put(0, "v2_installer", false);
            out.putEnd(14, "rights");
            out.put(10, "name", app.name);
            out.put(10, "vendor", app.vendor);
            out.put(10, "version", app.version);
            out.put(10, "size", "0");
            out.put(10, "visibility", "Visible");
            out.putStart(16, "groups");
            out.putEnd(16, "groups");
            out.put(7, "uaid", app.uaid);
        }
        else if("RunningApps".equals(method))
        {
            out.put(10, "status", "OK");
            out.putStart(16, "apps");
            synchronized(apps)
            {
                for(int i = 0; i < apps.size(); i++)
                {
                    App app = (App)apps.elementAt(i);
                    if(!app.running)
                        continue;
                    out.putStart(14, "app");
                    out.put(7, "uaid", app.uaid);
                    out.put(11, "display_name", app.name);
                    out.put(10, "name", app.name);
                    out.put(10, "vendor", app.vendor);
                    out.put(7, "midlet_id", 1);
                    out.put(10, "version", app.version);
                    out.put(10, "uri", "uaid:" + app.uaid);
                    out.put(10, "state", "Foreground");
                    out.putEnd(14, "app");
                }
            }
            out.putEnd(16, "apps");
        }
        else
        {
            out.put(10, "status", "NotSupported");
        }
    }
}
