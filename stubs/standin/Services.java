/*
 * Stand-in for the phone's native local-message services (localmsg://nokia.*): what every stand-in
 * service shares (accepting clients, the protocol version handshake, replies that echo the
 * request's name and trans_id, events to the connected clients), and startAll(), which starts them.
 */
package standin;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.microedition.io.Connector;

public abstract class Services implements Runnable
{
    private static boolean started;

    /**
     * Starts every stand-in service once; later calls do nothing.
     */
    public static synchronized void startAll() throws IOException
    {
        if(started)
            return;
        new AccountStandin().start();
        new ConnectivityStandin().start();
        new PhoneStatusStandin().start();
        new ProductInfoStandin().start();
        new CallHandlingStandin().start();
        new AppManagerStandin().start();
        new NotificationsStandin().start();
        started = true;
    }

    private final String service;
    private final String version;
    private LocalMessageProtocolServerConnection server;
    /** Clients that have agreed on the protocol version. */
    protected final Vector clients = new Vector();

    /**
     * version is the one "major.minor" the service speaks.
     */
    protected Services(String service, String version)
    {
        this.service = service;
        this.version = version;
    }

    final void start() throws IOException
    {
        server = (LocalMessageProtocolServerConnection)Connector.open("localmsg://:" + service);
        Thread t = new Thread(this, service);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Writes the reply to a request. The reply already holds the event name and the request's
     * trans_id; the request is read up to its fields.
     */
    protected abstract void answer(LocalMessageProtocolConnection client, String method, DataDecoder in, DataEncoder out)
        throws IOException;

    /** A client left; stand-ins drop it from their subscriptions. */
    protected void closed(LocalMessageProtocolConnection client)
    {
    }

    public void run()
    {
        while(true)
        {
            final LocalMessageProtocolConnection client;
            try
            {
                client = server.acceptAndOpen();
            }
            catch(IOException e)
            {
                return;
            }
            Thread t = new Thread(new Runnable() {
                public void run()
                {
                    serve(client);
                }
            }, service);
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(LocalMessageProtocolConnection client)
    {
        LocalMessageProtocolMessage msg = client.newMessage(null);
        try
        {
            while(true)
            {
                client.receive(msg);
                DataEncoder out = new DataEncoder("Conv-BEB");
                try
                {
                    DataDecoder in = new DataDecoder("Conv-BEB", msg.getData(), 0, msg.getLength());
                    in.getStart(14);
                    String method = in.getString(13);
                    out.putStart(14, "event");
                    if(!clients.contains(client))
                    {
                        // the first message must ask for a protocol version
                        in.getStart(14);
                        in.getString(13);
                        String agreed = accepts(in.getString(10)) ? version : "";
                        out.put(13, "name", "Common");
                        out.putStart(14, "message");
                        out.put(13, "name", "ProtocolVersion");
                        out.put(10, "version", agreed);
                        out.putEnd(14, "message");
                        send(client, out);
                        if(agreed.length() == 0)
                            break;
                        clients.addElement(client);
                        continue;
                    }
                    out.put(13, "name", method);
                    int type = in.getType();
                    if((type == 2 || type == 4 || type == 5 || type == 7) && "trans_id".equalsIgnoreCase(in.getName()))
                        out.put(type, "trans_id", in.getInteger(type));
                    answer(client, method, in, out);
                }
                catch(IOException e)
                {
                    // a request that cannot be read gets no reply
                    continue;
                }
                send(client, out);
            }
        }
        catch(IOException e)
        {
        }
        finally
        {
            clients.removeElement(client);
            closed(client);
            try
            {
                client.close();
            }
            catch(IOException e)
            {
            }
        }
    }

    /**
     * The client's list is comma separated, each entry "M.m" or "M.[a-b]".
     */
    private boolean accepts(String wanted)
    {
        int dot = version.indexOf('.');
        String major = version.substring(0, dot);
        int minor = Integer.parseInt(version.substring(dot + 1));
        for(StringTokenizer st = new StringTokenizer(wanted, ","); st.hasMoreTokens();)
        {
            String entry = st.nextToken().trim();
            int d = entry.indexOf('.');
            if(d < 0 || !entry.substring(0, d).equals(major))
                continue;
            String m = entry.substring(d + 1);
            try
            {
                if(m.startsWith("[") && m.endsWith("]"))
                {
                    int dash = m.indexOf('-');
                    if(Integer.parseInt(m.substring(1, dash)) <= minor && minor <= Integer.parseInt(m.substring(dash + 1, m.length() - 1)))
                        return true;
                }
                else if(Integer.parseInt(m) == minor)
                    return true;
            }
            catch(RuntimeException e)
            {
            }
        }
        return false;
    }

    /**
     * Closes the event struct and sends it.
     */
    protected static void send(LocalMessageProtocolConnection client, DataEncoder out) throws IOException
    {
        out.putEnd(14, "event");
        byte[] data = out.getData();
        synchronized(client)
        {
            client.send(data, 0, data.length);
        }
    }

    /**
     * Starts an event message; sendEvent sends it.
     */
    protected static DataEncoder event(String name)
    {
        DataEncoder out = new DataEncoder("Conv-BEB");
        out.putStart(14, "event");
        out.put(13, "name", name);
        return out;
    }

    /**
     * Sends the event to each of the given clients that is still connected.
     */
    protected static void sendEvent(Vector to, DataEncoder event)
    {
        event.putEnd(14, "event");
        byte[] data = event.getData();
        Object[] list;
        synchronized(to)
        {
            list = new Object[to.size()];
            to.copyInto(list);
        }
        for(int i = 0; i < list.length; i++)
        {
            LocalMessageProtocolConnection client = (LocalMessageProtocolConnection)list[i];
            try
            {
                synchronized(client)
                {
                    client.send(data, 0, data.length);
                }
            }
            catch(IOException e)
            {
            }
        }
    }
}
