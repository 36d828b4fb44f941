/*
 * Drives the push service end to end over the local message connection a client MIDlet would open.
 * Each Client encodes requests with ConvBEBWriter, sends them and matches replies by name and
 * trans_id. A reader thread per Client decodes every incoming message into a flat Hashtable and
 * queues it, so await can take a given message out of order. Most tests first register an app
 * (Initialize, UpdateSubscription, Register, then an active ConnStatus) and then exercise NIDs,
 * channels, pushes, stored messages, uninstalls and authentication failure, all against the one
 * app started in startApp.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.AppManagerStandin;
import standin.NotificationsStandin;

/**
 * The push service as client MIDlets use it: OmbServer and ProtocolHandler on
 * localmsg://nokia.ombserver, OmbPushManager behind them, the stand-in notification server in front.
 */
public class OmbServerTest
{
    /**
     * The conn_status value register waits for; parse decodes numbers as Long, and Long.equals is
     * false for an Integer, so it must be a Long.
     */
    private static final Long ACTIVE = new Long(2);

    /**
     * Without the client certificate (not shipped) the service's own authentication fails and
     * activates nothing; registrations made while the app is connected are still activated.
     */
    @BeforeClass
    public static void startApp() throws Exception
    {
        // Runs once for the whole class: the app is started, then connected, and every Client
        // below talks to that one running instance.
        App.start();
        App.connect();
    }

    /** One client MIDlet's connection: its requests, their replies and the events it is sent. */
    static final class Client implements Runnable
    {
        private final LocalMessageProtocolConnection connection;
        /**
         * Messages decoded by run and not yet taken by await, guarded by its own monitor, which
         * run notifies on each addition.
         */
        private final Vector received = new Vector();
        /**
         * The last trans_id sent: request increments it and call waits for a reply with the
         * current value, so each request must be followed by its call before the next request.
         */
        private int transId;

        Client() throws Exception
        {
            connection = (LocalMessageProtocolConnection)Connector.open("localmsg://nokia.ombserver");
            // The reader starts before the first send, because await only sees messages that run
            // has already queued.
            new Thread(this).start();
            // The version handshake reply is a Common message with no trans_id, so it is matched
            // by name alone.
            send(ProtocolCodec.encodeVersion("2.3", true));
            assertEquals("2.3.2", await("Common", null, null).get("version"));
        }

        public void run()
        {
            // One message object is reused for every receive; its data is decoded before the next
            // receive overwrites it.
            LocalMessageProtocolMessage message = connection.newMessage(null);
            try
            {
                // The loop ends only when receive throws an IOException, for example after close,
                // and the exception is swallowed so the thread simply ends.
                while(true)
                {
                    connection.receive(message);
                    Hashtable fields = parse(new ConvBEBReader(message.getData(), 0, message.getLength()));
                    synchronized(received)
                    {
                        received.addElement(fields);
                        received.notifyAll();
                    }
                }
            }
            catch(IOException e) { }
        }

        /** The top-level fields and those of nested structs; the first of a name wins. */
        private static Hashtable parse(ConvBEBReader in)
        {
            Hashtable fields = new Hashtable();
            // Reads until the nesting depth is back to zero: type 14 or 15 raises it, type -2
            // lowers it. For event{name, trans_id, status} that is the opener (depth 1), three
            // fields and the closer (depth 0), giving three entries.
            int depth = 0;
            do
            {
                Element e = in.readNext();
                Object value = null;
                // Types 10 to 13 become Strings, type 0 a Boolean that is true only for 1, type 16
                // is skipped, and all others become Longs.
                if(e.type == 14 || e.type == 15)
                    depth++;
                else if(e.type == -2)
                    depth--;
                else if(e.type >= 10 && e.type <= 13)
                    value = e.stringValue;
                else if(e.type == 0)
                    value = Boolean.valueOf(e.numericValue == 1);
                else if(e.type != 16)
                    value = new Long(e.numericValue);
                else
                    try
                    {
                        // Consumes the array so the reader moves past it; its contents are not
                        // kept, and a failure to read it is ignored.
                        e.getArray(-1);
                    }
                    catch(Exception x) { }
                // Openers, closers and arrays leave value null and are never stored; when a nested
                // struct repeats a name, whichever occurrence comes first in the message is kept.
                if(value != null && !fields.containsKey(e.name))
                    fields.put(e.name, value);
            }
            while(depth > 0);
            return fields;
        }

        ConvBEBWriter request(String name)
        {
            // Callers append their own fields to the open event struct and hand the writer to
            // call, which closes it; the first request on a Client gets trans_id 1.
            ConvBEBWriter out = new ConvBEBWriter();
            out.startStruct("event");
            out.writeAsciiString("name", name);
            out.writeULong("trans_id", ++transId);
            return out;
        }

        /** Sends the request and returns its reply. */
        Hashtable call(String name, ConvBEBWriter out) throws Exception
        {
            // The struct is closed here, so callers must not end it themselves.
            out.endStruct();
            send(out.toByteArray());
            // Matching on trans_id keeps an earlier, unclaimed reply of the same name from being
            // taken.
            return await(name, "trans_id", new Long(transId));
        }

        Hashtable call(String name) throws Exception
        {
            return call(name, request(name));
        }

        private void send(byte[] data) throws IOException
        {
            connection.send(data, 0, data.length);
        }

        /** Takes the first message of that name (and field value) received within 20 s. */
        Hashtable await(String name, String field, Object value) throws InterruptedException
        {
            long end = System.currentTimeMillis() + 20000;
            synchronized(received)
            {
                // Rescans the whole queue after each wakeup or 500 ms timeout and takes the oldest
                // match, so messages that arrived before await was called are still found and
                // unmatched ones stay queued for later calls.
                while(System.currentTimeMillis() < end)
                {
                    for(int i = 0; i < received.size(); i++)
                    {
                        Hashtable m = (Hashtable)received.elementAt(i);
                        // A null field matches by name only; otherwise value must be non-null and
                        // of the decoded type, Long for numbers and String for strings.
                        if(name.equals(m.get("name")) && (field == null || value.equals(m.get(field))))
                        {
                            received.removeElementAt(i);
                            return m;
                        }
                    }
                    received.wait(500);
                }
            }
            throw new AssertionError("no " + name + " received");
        }

        /** Initialize, all events, Register for a MIDlet that service-cam knows; returns when active. */
        void register(String appId, String midlet) throws Exception
        {
            // Installed first, so that the midlet_name and midlet_vendor sent in Register name an
            // installed MIDlet.
            AppManagerStandin.install(midlet, "test", "1.0");
            ConvBEBWriter out = request("Initialize");
            out.writeString("service_id", appId + ".service");
            out.writeString("app_id", appId);
            assertEquals(new Long(0), call("Initialize", out).get("status"));
            out = request("UpdateSubscription");
            out.writeInt("event_subscriptions", 0x3BE);
            // The subscription reply's status is not checked.
            call("UpdateSubscription", out);
            out = request("Register");
            out.writeUtf16String("midlet_name", midlet);
            out.writeUtf16String("midlet_vendor", "test");
            out.writeUShort("midlet_no", 1);
            out.writeUtf16String("midlet_nname", midlet);
            out.writeBoolean("auth_required", false);
            out.writeBoolean("req_user_auth", false);
            out.writeBoolean("nna_badge_update", true);
            assertEquals(new Long(0), call("Register", out).get("status"));
            // This ConnStatus carries no trans_id, so it is matched by conn_status alone; register
            // returns only once it has arrived.
            await("ConnStatus", "conn_status", ACTIVE);
        }

        /** GetNid; the server learns the app and sends its NID. */
        String nid() throws Exception
        {
            ConvBEBWriter out = request("GetNid");
            out.writeString("service_id", "any");
            Hashtable reply = call("GetNid", out);
            assertEquals(new Long(0), reply.get("status"));
            // Either the reply carries the NID at once (nid_req_status 1) or it comes later in a
            // separate NidReceived event.
            if(new Long(1).equals(reply.get("nid_req_status")))
                return (String)reply.get("nid");
            return (String)await("NidReceived", null, null).get("nid");
        }

        /** A channel request with the channel path; returns its msg_id. */
        String channel(String name, ConvBEBWriter out) throws Exception
        {
            // Status 0 only accepts the request; the returned msg_id is what the later Result (as
            // result_id) or ChannelAffiliations event refers to.
            Hashtable reply = call(name, out);
            assertEquals(new Long(0), reply.get("status"));
            return (String)reply.get("msg_id");
        }

        void close() throws IOException
        {
            // Closing the connection also ends the reader thread through its IOException.
            connection.close();
        }
    }

    @Test
    public void registeredClientBecomesActiveAndGetsItsNid() throws Exception
    {
        Client client = new Client();
        client.register("test.nid", "NidApp");
        assertTrue(client.nid().length() > 0);
        client.close();
    }

    @Test
    public void channelSubscriptionAndAffiliations() throws Exception
    {
        Client client = new Client();
        client.register("test.channel", "ChannelApp");
        // The account JID is reused below as the affiliation target.
        String jid = (String)client.call("GetAccountJid").get("jid");

        ConvBEBWriter out = client.request("SubscribeChannel");
        out.writeUtf16String("channel_path", "/test/channel");
        out.writeString("to_mod", "");
        String id = client.channel("SubscribeChannel", out);
        // Each channel step waits for the Result matching its msg_id and expects result_type 2.
        assertEquals(new Long(2), client.await("Result", "result_id", id).get("result_type"));

        // type 3 is what the client is told for a "publisher"; it must go back as one
        out = client.request("ModifyAffiliations");
        out.writeUtf16String("channel_path", "/test/channel");
        // A list of one entry: the jid and affiliation_type written next.
        out.writeShort("list_len", (short)1);
        out.writeUtf16String("jid", jid);
        out.writeShort("affiliation_type", (short)3);
        id = client.channel("ModifyAffiliations", out);
        assertEquals(new Long(2), client.await("Result", "result_id", id).get("result_type"));

        out = client.request("RetrieveAffiliations");
        out.writeUtf16String("channel_path", "/test/channel");
        id = client.channel("RetrieveAffiliations", out);
        Hashtable list = client.await("ChannelAffiliations", "msg_id", id);
        // parse keeps the first jid and affiliation_type, which here are those of the only list
        // entry.
        assertEquals(jid, list.get("jid"));
        assertEquals(new Long(3), list.get("affiliation_type"));
        client.close();
    }

    @Test
    public void environmentIsReadAndSet() throws Exception
    {
        Client client = new Client();
        String name = (String)client.call("GetOmbEnvironment").get("omb_env_name");
        assertEquals("local", name);
        ConvBEBWriter out = client.request("SetOmbEnvironment");
        out.writeString("omb_env_name", name);
        assertEquals(new Long(0), client.call("SetOmbEnvironment", out).get("status"));
        // Setting the name just read must succeed and leave the server config manager's active
        // config under that name.
        assertEquals(name, ServerConfigManager.getInstance().getActiveConfig().getName());
        client.close();
    }

    @Test
    public void requestLackingAFieldGetsStatus7() throws Exception
    {
        Client client = new Client();
        // call(name) sends only name and trans_id, so omb_env_name is missing and the reply status
        // is 7.
        assertEquals(new Long(7), client.call("SetOmbEnvironment").get("status"));
        client.close();
    }

    @Test
    public void pushReachesTheActiveClient() throws Exception
    {
        Client client = new Client();
        client.register("test.push", "PushApp");
        client.nid();
        App.xmpp.push("test.push", "Title", "Body");
        // The push is delivered as a PointToPoint event, matched by its to_app.
        Hashtable message = client.await("PointToPoint", "to_app", "test.push");
        assertEquals("Title", message.get("title"));
        assertEquals("Body", message.get("content"));
        client.close();
    }

    @Test
    public void pointToPointToTheAppsNidComesBack() throws Exception
    {
        Client client = new Client();
        client.register("test.p2p", "P2pApp");
        String nid = client.nid();
        ConvBEBWriter out = client.request("SendPointToPoint");
        // Addressed to the path made from the app's own NID, so the service routes it back to this
        // same client as a PointToPoint.
        new ChannelMessage(null, null, null, null, "test.p2p", null, null, new ResourcePath("/" + nid), null, 0,
            new Payload("to myself", "text/plain", "string"), null, true, 0, null).writeTo(out, new int[] { 2, 3 });
        String id = client.channel("SendPointToPoint", out);
        assertEquals(new Long(2), client.await("Result", "result_id", id).get("result_type"));
        assertEquals("to myself", client.await("PointToPoint", "to_app", "test.p2p").get("content"));
        client.close();
    }

    @Test
    public void pushWhileTheClientIsAwayIsStoredAlertedAndReplayed() throws Exception
    {
        Client client = new Client();
        client.register("test.wake", "WakeApp");
        client.nid();
        // With the client closed and the display off, the push reaches no session: it is stored,
        // shown as an Alert and counted in the app's badge.
        client.close();
        Display display = App.display();
        App.display(false);
        try
        {
            App.xmpp.push("test.wake", "Wake up", "stored");
            // Polls up to 10 s for the Alert to become the current screen.
            for(int i = 0; i < 100 && !(display.getCurrent() instanceof Alert); i++)
                Thread.sleep(100);
            assertTrue(((Alert)display.getCurrent()).getString().startsWith("Wake up\n"));
            assertEquals("1", NotificationsStandin.getBadge("WakeApp", "test", "1"));

            client = new Client();
            client.register("test.wake", "WakeApp");
            // Re-registering the same app and asking GetStored replays the stored push, then
            // SentStored is sent and the badge is cleared.
            assertEquals(new Long(0), client.call("GetStored").get("status"));
            assertEquals("stored", client.await("PointToPoint", "to_app", "test.wake").get("content"));
            client.await("SentStored", null, null);
            assertNull(NotificationsStandin.getBadge("WakeApp", "test", "1"));
            client.close();
        }
        finally
        {
            // Restores the display even when an assertion fails, so later tests see it on.
            App.display(true);
        }
    }

    @Test
    public void uninstalledAppLosesItsRegistration() throws Exception
    {
        OmbPushManager manager = OmbServer.getInstance().getManager();
        Client kept = new Client();
        kept.register("test.kept", "KeptApp");
        Client gone = new Client();
        gone.register("test.gone", "GoneApp");
        // Taken before the uninstall, so that it can be found on the pending list and passed to
        // the task.
        PushRegistration entry = manager.findEntry("test.gone");

        AppManagerStandin.uninstall("GoneApp", "test");
        Vector pending = OmbPushManager.getPendingEntries(manager);
        // Waits up to 10 s for the uninstall event to put the entry on the manager's pending list.
        for(int i = 0; i < 100 && !pending.contains(entry); i++)
            Thread.sleep(100);
        // task 5, which the manager schedules a minute after the event
        new OmbTask(manager, 5, entry).run();

        // Only the uninstalled app's registration goes, and its still-open client is sent
        // conn_status -1.
        assertNull(manager.findEntry("test.gone"));
        assertNotNull(manager.findEntry("test.kept"));
        assertEquals(new Long(-1), gone.await("ConnStatus", "conn_status", new Long(-1)).get("conn_status"));
        kept.close();
        gone.close();
    }

    @Test
    public void clientAuthFailureIsReportedToActiveSessions() throws Exception
    {
        Client client = new Client();
        client.register("test.auth", "AuthApp");
        // The failure is raised directly on the server, and the registered session gets AuthFailed
        // with auth_type 1.
        OmbServer.getInstance().onAuthFailure();
        assertEquals(new Long(1), client.await("AuthFailed", null, null).get("auth_type"));
        client.close();
    }
}
