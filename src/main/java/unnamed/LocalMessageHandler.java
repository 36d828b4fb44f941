/*
 * Serves one client connection on its own thread. run receives messages in a loop, answers the
 * first with protocol-version negotiation, and gives each later message to a RequestProcessor that
 * calls the subclass's onRequest. If the main processor is still busy, an extra one-shot processor
 * is started. close, reached from run's finally block or from outside, stops the loop and closes
 * the connection. It also wakes the processor so it can exit, and removes this handler from the
 * server's client list while waking the server's accept loop.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

// Referenced classes of package unnamed:
//            RequestProcessor, FileUtil, ProtocolCodec, LocalMessageServer, 
//            UnknownMethodException, ProtocolException

public abstract class LocalMessageHandler
    implements Runnable
{

    /**
     * Can be called more than once, because dispatcher and server are nulled after their first
     * cleanup and later calls skip those steps.
     */
    public synchronized void close()
    {
        running = false;
        FileUtil.closeQuietly(connection);
        if(dispatcher != null)
        {
            RequestProcessor processor = dispatcher;
            // active is cleared and pendingData dropped before the notify, so the woken processor
            // reads null, skips processing and leaves its loop.
            processor.active = false;
            processor.pendingData = null;
            synchronized(processor)
            {
                processor.notifyAll();
            }
            dispatcher = null;
        }
        if(server != null)
        {
            server.clients.removeElement(this);
            // Notifying the lock wakes the server's run loop if it is waiting for a client slot.
            synchronized(server.lock)
            {
                server.lock.notifyAll();
            }
            server = null;
        }
    }

    /**
     * Synchronised so that replies from the receive loop and from processor threads do not
     * interleave on the connection.
     */
    public final synchronized void send(byte buffer[], int offset, int length)
        throws IOException
    {
        connection.send(buffer, offset, length);
    }

    protected abstract void onRequest(byte request[])
        throws UnknownMethodException, IOException, ProtocolException;

    public void run()
    {
        running = true;
        byte errorResponse[] = null;
        // One message object is reused for every receive. Each payload is copied into a new array
        // so a processor keeps its own bytes while the next message arrives.
        LocalMessageProtocolMessage request = connection.newMessage(null);
        dispatcher = new RequestProcessor(this);
        try
        {
            while(running)
            {
                try
                {
                    connection.receive(request);
                    byte requestBuffer[] = new byte[request.getLength()];
                    System.arraycopy(request.getData(), 0, requestBuffer, 0, requestBuffer.length);
                    if(negotiatedVersion == null)
                    {
                        // the first message has to negotiate the protocol version
                        String clientVersion = null;
                        try
                        {
                            // A message that is not a ProtocolVersion segment, or that fails to
                            // parse, leaves clientVersion null. It gets a
                            // ProtocolVersionNotNegotiated error, and negotiation is tried again
                            // on the next message.
                            String segs[] = CacheValue.parseCommonMessage(requestBuffer, 0, requestBuffer.length);
                            if(segs[0].equalsIgnoreCase("ProtocolVersion"))
                                clientVersion = segs[1];
                        }
                        catch(IllegalArgumentException e) { }
                        if(clientVersion == null)
                        {
                            errorResponse = ProtocolCodec.encodeError("ProtocolVersionNotNegotiated");
                        } else
                        {
                            negotiatedVersion = ProtocolCodec.negotiateVersion(clientVersion, server.serverVersion);
                            String versionHeader;
                            // A non-empty result is sent with the server version number appended,
                            // so "2.0" with number 2 gives "2.0.2". An empty or null result is
                            // sent as it is.
                            if(negotiatedVersion != null && negotiatedVersion.length() != 0)
                                versionHeader = (new StringBuffer()).append(negotiatedVersion).append(".").append(Long.toString(server.serverVersionNumber)).toString();
                            else
                                versionHeader = negotiatedVersion;
                            errorResponse = ProtocolCodec.encodeVersion(versionHeader, false);
                            // A failed negotiation still sends its reply below before the loop
                            // ends.
                            if(negotiatedVersion == null)
                                running = false;
                        }
                    } else
                    if(!dispatcher.isBusy())
                    {
                        dispatcher.setRequest(requestBuffer);
                    } else
                    {
                        new RequestProcessor(this, requestBuffer);
                    }
                    if(errorResponse != null)
                    {
                        int len = errorResponse.length;
                        send(errorResponse, 0, len);
                        errorResponse = null;
                    }
                }
                catch(IOException e)
                {
                    // Any IOException from receive or send ends the loop, and the finally block
                    // closes the handler.
                    running = false;
                }
            }
        }
        finally
        {
            close();
        }
    }

    public LocalMessageHandler(LocalMessageProtocolConnection connection, LocalMessageServer server)
    {
        this.connection = connection;
        this.server = server;
        // A null negotiatedVersion makes run treat the next message as version negotiation.
        negotiatedVersion = null;
    }

    private LocalMessageProtocolConnection connection;
    private LocalMessageServer server;
    public String negotiatedVersion;
    private boolean running;
    private RequestProcessor dispatcher;
}
