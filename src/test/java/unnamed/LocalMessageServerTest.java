package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

import javax.microedition.io.Connector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local-message server base: version negotiation, dispatch and error replies.
 */
public class LocalMessageServerTest
{
    /** Knows one method, Echo, which answers with the negotiated version. */
    private static final class EchoServer extends LocalMessageServer
    {
        EchoServer()
        {
            // 2.[0-3] is the version range the server accepts, matched against the client's offer
            // as in versionIsTheHighestBothAccept.
            super("test.echo", "2.[0-3]", -1, 2L);
        }

        public LocalMessageHandler createHandler(LocalMessageProtocolConnection connection)
        {
            return new LocalMessageHandler(connection, this) {
                protected void onRequest(byte[] request) throws UnknownMethodException, IOException, ProtocolException
                {
                    ConvBEBReader in = new ConvBEBReader(request);
                    // name and trans_id are both read before the method is checked, so a request
                    // missing trans_id fails as unreadable even when it is Echo.
                    in.expectNamed("event", 14);
                    String name = in.expectName("name").asString();
                    long transId = in.expectName("trans_id").asLong();
                    if(!"Echo".equals(name))
                        throw new UnknownMethodException();
                    ConvBEBWriter out = new ConvBEBWriter();
                    out.startStruct("event");
                    out.writeAsciiString("name", name);
                    // The trans_id comes back as type 7 whatever type the request used. The
                    // version sent is the one negotiated on this connection.
                    out.writeULong("trans_id", transId);
                    out.writeString("version", negotiatedVersion);
                    out.endStruct();
                    byte[] reply = out.toByteArray();
                    send(reply, 0, reply.length);
                }
            };
        }
    }

    private static EchoServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        Phone.boot();
        server = new EchoServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }

    private static byte[] request(String name, boolean withTransId)
    {
        ConvBEBWriter out = new ConvBEBWriter();
        out.startStruct("event");
        out.writeAsciiString("name", name);
        if(withTransId)
            out.writeUShort("trans_id", 1);
        out.endStruct();
        return out.toByteArray();
    }

    private static String[] exchange(LocalMessageProtocolConnection client, byte[] message) throws IOException
    {
        client.send(message, 0, message.length);
        // Each message sent is answered by one reply, so exchange pairs a request with its answer.
        LocalMessageProtocolMessage reply = client.newMessage(null);
        client.receive(reply);
        return CacheValue.parseCommonMessage(reply.getData(), 0, reply.getLength());
    }

    @Test
    public void clientNegotiatesVersionAndGetsErrorForUnknownMethod() throws Exception
    {
        LocalMessageProtocolConnection client = (LocalMessageProtocolConnection)Connector.open("localmsg://test.echo");
        try
        {
            // The client offers 2.1 and 1.0. 2.1 lies inside the server's range, so the answer is
            // a ProtocolVersion message rather than an error.
            assertArrayEquals(new String[] {"ProtocolVersion", "2.1.2"}, exchange(client, ProtocolCodec.encodeVersion("2.1,1.0", true)));
            // This exchange comes last because the handler is closed after MethodNotRecognized.
            assertArrayEquals(new String[] {"Error", "MethodNotRecognized"}, exchange(client, request("Launch", true)));
        }
        finally
        {
            client.close();
        }
    }

    @Test
    public void unreadableRequestGetsMessageDataError() throws Exception
    {
        LocalMessageProtocolConnection client = (LocalMessageProtocolConnection)Connector.open("localmsg://test.echo");
        try
        {
            // A request sent before any version offer is refused, and the connection stays usable
            // for the offer that follows.
            assertArrayEquals(new String[] {"Error", "ProtocolVersionNotNegotiated"}, exchange(client, request("Echo", true)));
            exchange(client, ProtocolCodec.encodeVersion("2.0", true));
            // With trans_id left out, the reader in onRequest fails and the server answers
            // MessageDataError.
            assertArrayEquals(new String[] {"Error", "MessageDataError"}, exchange(client, request("Echo", false)));
        }
        finally
        {
            client.close();
        }
    }

    @Test
    public void versionIsTheHighestBothAccept()
    {
        assertEquals("2.0", ProtocolCodec.negotiateVersion("2.0,1.0", "2.[0-3]"));
        // The first range accepts 1.0 to 1.4 and the second 1.2 to 1.6 plus 2.0. Both accept 1.2,
        // 1.3 and 1.4, and the highest of these is 1.4.
        assertEquals("1.4", ProtocolCodec.negotiateVersion("1.[0-4]", "1.[2-6],2.0"));
        assertNull(ProtocolCodec.negotiateVersion("3.0", "2.[0-3]"));
    }

    @Test
    public void serviceConnectionTakesRepliesWithUnsignedTransId() throws Exception
    {
        ServiceConnection client = new ServiceConnection("localmsg://test.echo", "2.3", null);
        try
        {
            client.open();
            // 2.3 is the top of the server's range, so the client's offer is taken as it stands.
            assertEquals("2.3", client.protocolVersion);
            // request() writes trans_id 1 as type 5, the server echoes it as type 7, and 1 is
            // passed here as well. The reader that comes back is already past name and trans_id,
            // so version is the next element.
            ConvBEBReader reply = client.sendRequest(request("Echo", true), 1);
            assertEquals("2.3", reply.expectName("version").getString());
        }
        finally
        {
            client.close();
        }
    }
}
