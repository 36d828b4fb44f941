/*
 * Opens a local message connection by service name, can negotiate a protocol version first, and
 * then runs a receive thread that routes each incoming message. A message whose event name is in
 * eventNames goes to a CodecMessageDispatcher, started on first use, which calls handleMessage.
 * Any other message is handed to a caller blocked in sendRequestWithTimeout, matched through
 * pendingRequests by transaction id. open must succeed before requests are sent. close wakes every
 * waiting caller and stops the dispatcher.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Connection to a local message service whose messages are encoded with the
 * S40 codec (Conv-BEB).
 */
public class CodecServiceConnection
    implements Runnable
{
    /**
     * serviceName goes to ConnectionFactory.openConnection. versions is the version list sent in
     * the handshake, and null skips the handshake.
     */
    private String serviceName;
    private String versions;

    /**
     * Holds at most major.minor after open trims it, and stays null when no handshake runs.
     */
    private String protocolVersion;
    /**
     * The parsed double form of protocolVersion, set only when the handshake succeeds.
     */
    public double protocolVersionNumber;

    /**
     * Non-null means open. The receive loop in run stops once close sets it to null.
     */
    private LocalMessageProtocolConnection connection;
    private CodecMessageDispatcher dispatcher;
    private String[] eventNames;
    /**
     * Maps a Long transaction id to the monitor a caller waits on. The receive thread then
     * replaces the monitor with the decoded reply.
     */
    private PendingMap pendingRequests = new PendingMap();
    /**
     * The next value handed out by nextId, starting at 0.
     */
    private long requestCounter = 0;

    public CodecServiceConnection(String serviceName,
                                  String versions,
                                  String[] eventNames) {
        super();
        this.serviceName = serviceName;
        this.versions = versions;
        this.eventNames = eventNames;
    }

    /**
     * Case-insensitive linear search. eventNames must be non-null here, which run checks before
     * calling.
     */
    private boolean isEventName(String s) {
        for (int i = 0; i < eventNames.length; i++) {
            if (eventNames[i].equalsIgnoreCase(s)) {
                return (true);
            }
        }
        return (false);
    }

    public final boolean isOpen() {
        return this.connection != null;
    }

    public final void ensureOpen()
        throws IOException
    {
        if (!this.isOpen()) {
            throw new IOException("ServiceConnectionS40Codec closed");
        }
    }

    /**
     * Returns early when already open, so repeated calls never open a second connection or start a
     * second receive thread. The handshake reply is read with a direct receive before the receive
     * thread exists, so the reply cannot be routed anywhere else.
     */
    public synchronized void open()
        throws IOException
    {
        if (this.connection != null) {
            return;
        }
        this.connection = ConnectionFactory.openConnection(this.serviceName);
        // perform common protocol version request (if needed)
        if (this.versions != null) {
            try {
            byte[] reqData =
                getProtocolVersionRequest(this.versions);
            this.connection.send(reqData, 0, reqData.length);
            LocalMessageProtocolMessage msg = this.connection.newMessage(null);
            this.connection.receive(msg);
            String[] responseKeys = getProtocolVersionResponse(msg
                .getData(), 0, msg.getLength());
            // A reply with fewer than two keys, or whose first key is not ProtocolVersion, raises
            // an IOException, and the catch below closes the connection.
            if (responseKeys == null || responseKeys.length < 2
                || !responseKeys[0].equalsIgnoreCase("ProtocolVersion"))
            {
                throw new IOException("Invalid response");
            }
            int valueEnd;
            // An empty second key means the service accepted none of the offered versions.
            this.protocolVersion = (responseKeys[1].length() == 0) ? (null) : (responseKeys[1]);
            if (this.protocolVersion == null) {
                this.close();
                throw new IOException("no supported protocol version found");
            }
            // cut the version off at the second dot (normalize)
            int firstDot = this.protocolVersion.indexOf('.');
            // For example, "2.1.3" has its first dot at 1 and its second at 3, giving "2.1". "2.1"
            // has no second dot and is kept. For "2", firstDot is -1, the search starts at 0,
            // finds nothing, and the value is kept.
            if ((valueEnd = this.protocolVersion.indexOf('.', firstDot + 1)) != -1) {
                this.protocolVersion = this.protocolVersion.substring(0, valueEnd);
            }
            // check valid version
            this.protocolVersionNumber = Double.parseDouble(this.protocolVersion);
            } catch (IOException e) {
                // A non-numeric version makes parseDouble throw a NumberFormatException, and the
                // RuntimeException branch closes the connection for it too.
                this.close();
                throw e;
            } catch (RuntimeException e) {
                this.close();
                throw e;
            }
        }
        // The receive thread is started only after the handshake has passed, or at once when no
        // handshake is requested.
        Thread thd = new Thread(this);
        thd.start();
    }

    public void close() {
        if (this.connection != null) {
            ConnectionFactory.closeConnection(this.connection);
            this.connection = null;
            // Removing each entry and notifying it wakes every blocked caller. Its own remove then
            // returns null, and ensureOpen reports the connection as closed rather than timed out.
            for (Enumeration keys = this.pendingRequests.keys(); keys.hasMoreElements(); ) {
                Object transId = keys.nextElement();
                Object monitor = this.pendingRequests.remove(transId);
                if (monitor != null) {
                    synchronized (monitor) {
                        monitor.notifyAll();
                    }
                }
            }
        }
        // The dispatcher is stopped by clearing its flag and notifying under its lock, which wakes
        // it from an empty-queue wait.
        if (this.dispatcher != null) {
            this.dispatcher.running = false;
            synchronized (this.dispatcher) {
                this.dispatcher.notifyAll();
            }
        }
    }

    private synchronized void sendBytes(byte[] buffer, int offset, int count)
        throws IOException
    {
        // Synchronized on this connection, so concurrent callers never interleave their sends.
        this.ensureOpen();
        this.connection.send(buffer, offset, count);
    }

    /**
     * Post-increment: the first call returns 0, the next returns 1.
     */
    public final synchronized long nextId() {
        return this.requestCounter++;
    }

    /**
     * Empty by default. It runs on the dispatcher thread once for each subscribed event message.
     */
    protected void handleMessage(byte[] data)
        throws IOException
    {
    }

    /**
     * Uses a 5000 ms response timeout.
     */
    public final DataDecoder sendRequest(byte[] data, long timeoutMessage) throws IOException {
      return sendRequestWithTimeout(data, timeoutMessage , 5000 );
    }

    /**
     * Sends request package and awaits response.
     * @param data data
     * @param timeoutMessage transaction id the response is matched by
     * @param timeout response timeout (to avoid forever waiting ...)
     * @return <code>DataDecoder</code> instance for accessing reply event fields
     */
    public final DataDecoder sendRequestWithTimeout(byte[] data, long timeoutMessage , long timeout)
        throws IOException
    {
        // Fails at once with an IOException if the connection is closed.
        this.ensureOpen();
        final Object monitor = new Object();
        final Long transId = new Long(timeoutMessage);
        // The monitor is registered before sending, and the send happens while holding its lock. A
        // reply that arrives at once therefore cannot be stored and notified before wait has
        // released the lock.
        pendingRequests.putEntry(transId, monitor, true);
        synchronized (monitor) {
            this.sendBytes(data, 0, data.length);
            try {
                monitor.wait(timeout);
            } catch (InterruptedException ignore) {
            }
        }
        // After a wake-up or a timeout, the entry holds the decoder if run delivered one, or still
        // holds the monitor, which fails the instanceof test.
        Object response = pendingRequests.remove(transId);
        if (response != null && response instanceof DataDecoder) {
            return (DataDecoder)response;
        } else {
            // Reports a closed connection as closed. Only an open connection that got no reply
            // reports a timeout.
            this.ensureOpen();
            throw new IOException("Request timed out");
        }
    }

    /**
     * Looks at the single field the decoder is positioned at. It returns its integer value for one
     * of four accepted type codes when the field is named trans_id or discovery_id. It returns
     * null for any other name or type, and when the decoder throws.
     */
    private static final Long extractTransId(DataDecoder dec) {
        try {
            final int type = dec.getType();
            final String fldName = dec.getName();
            if ("trans_id".equalsIgnoreCase(fldName)
                 || "discovery_id".equalsIgnoreCase(fldName)) {
                final long value;
                switch (type) {
                    case 2:
                        value = dec.getInteger(2);
                        break;
                    case 5:
                        value = dec.getInteger(5);
                        break;
                    case 4:
                        value = dec.getInteger(4);
                        break;
                    case 7:
                        value = dec.getInteger(7);
                        break;
                    default:
                        return null;
                }
                return new Long(value);
            }
            else {
                return null;
            }
        }
        catch (IOException ex) {
            return null; // name or type invalid, or other error
        }
    }

    /* runnable */
    public void run() {
        // conn is read once. The loop tests this.connection, so close ends the thread after the
        // pending receive returns. A null connection at the start skips the loop.
        LocalMessageProtocolConnection conn = this.connection;
        LocalMessageProtocolMessage msg = null;
        if (conn != null) {
            msg = conn.newMessage(null);
        }
        while (this.connection != null) {
            try {
                // An IOException from receive is taken as a lost connection: close wakes the
                // waiters and the thread ends. A RuntimeException is rethrown and ends the thread
                // without closing.
                conn.receive(msg);
            } catch (IOException ioEx) {
                this.close();
                return;
            } catch (RuntimeException ex) {
                throw ex;
            }
            try {
                // Copies exactly getLength bytes, because msg is reused by the next receive.
                byte[] data = new byte[msg.getLength()];
                System.arraycopy(msg.getData(), 0, data, 0, data.length);
                // event struct -> name
                int len = msg.getLength();
                DataDecoder dec = new DataDecoder("Conv-BEB", data, 0, len);
                // Every message must start with a struct followed by a string name. Otherwise the
                // decoder throws, and the catch at the bottom drops the message.
                dec.getStart(14);
                String eventName = dec.getString(13);
                // Stops if close ran while this message was being decoded.
                if (this.connection != null) {
                    // if event name in subscribed list: use dispatcher
                    if (this.eventNames != null) {
                        if (isEventName(eventName)) {
                            if (this.dispatcher == null) {
                                this.dispatcher = new CodecMessageDispatcher(this);
                                Thread thd = new Thread(this.dispatcher);
                                thd.start();
                            }
                            // continue skips the reply matching below, so subscribed events never
                            // complete a pending request.
                            this.dispatcher.enqueue(data);
                            continue;
                        }
                    }
                    Long transId = extractTransId(dec);
                    // When no id field is found, a fresh decoder positioned just past the name is
                    // stored instead, for the caller to read.
                    if (transId == null) {
                        // re-instantiate decoder
                        dec = new DataDecoder("Conv-BEB", data, 0, len);
                        dec.getStart(14);
                        dec.getString(13); // skip name
                    }
                    if (transId == null) {
                        // no discovery/transId, get first entry in pending map and use that
                        transId = (Long)this.pendingRequests.firstKey();
                    }
                    // The monitor is null when the caller already timed out and removed its entry.
                    // The reply is then dropped.
                    Object monitor = this.pendingRequests.get(transId);
                    if (monitor != null) {
                        // The decoder is stored and notified under the monitor's lock. The waiter
                        // resumes only after this block ends, and its remove then returns the
                        // decoder.
                        synchronized (monitor) {
                            this.pendingRequests.putEntry(transId, dec, false);
                            monitor.notifyAll();
                        }
                    }
                } else {
                    // connection closed
                    return;
                }
            } catch (Exception msgParseEx) {
                // continue
            }
        }
    }

    /**
     * Builds the handshake message: an event struct named Common that holds a message struct named
     * ProtocolVersion with the versions field. The structs are closed in reverse order of opening.
     */
    private static byte[] getProtocolVersionRequest(String versions)
        throws IOException
    {
        DataEncoder enc = new DataEncoder("Conv-BEB");
        enc.putStart(14, "event");
        enc.put(13, "name", "Common");
        enc.putStart(14, "message");
        enc.put(13, "name", "ProtocolVersion");
        enc.put(10, "versions", versions);
        enc.putEnd(14, "message");
        enc.putEnd(14, "event");
        return (enc.getData());
    }

    /**
     * The result is checked in open: key 0 must be ProtocolVersion, and key 1 is the chosen
     * version.
     */
    private String[] getProtocolVersionResponse(byte[] data, int offset, int count) {
        return (CacheValue.parseCommonMessage(data, offset, count));
    }

}
