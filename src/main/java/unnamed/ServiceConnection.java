/*
 * Opens a local message connection by service name, can run a protocol version handshake, and then
 * starts a receive thread that reads each incoming message with ConvBEBReader. A message whose
 * event name is listed in eventNames is queued to a MessageDispatcher, started on first use, which
 * calls handleMessage. Any other message is matched by trans_id or discovery_id to a caller
 * blocked in sendRequestWithTimeout through pendingRequests. close releases all waiting callers
 * and stops the dispatcher. Subclasses send requests using ids from nextId and override
 * handleMessage for events.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Connection to a local message service. Responses are matched to their
 * requests by transaction id, subscribed events go to a dispatcher thread.
 */
public class ServiceConnection
    implements Runnable
{
    private String serviceName;
    /**
     * The version string encoded into the handshake request. Null skips the handshake.
     */
    private String versionRequest;

    /**
     * Trimmed to at most major.minor by open. It stays null when no handshake runs.
     */
    public String protocolVersion;
    /**
     * Non-null means open. run keeps looping only while it is non-null.
     */
    private LocalMessageProtocolConnection connection;
    private MessageDispatcher dispatcher;
    private String[] eventNames;
    /**
     * Holds a caller's monitor under its Long transaction id until the receive thread replaces it
     * with the reply reader.
     */
    private PendingMap pendingRequests = new PendingMap();
    private long requestCounter = 0;

    public ServiceConnection(String serviceName
        , String versionRequest, String[] eventNames)
    {
        this.serviceName = serviceName;
        this.versionRequest = versionRequest;
        this.eventNames = eventNames;
    }

    public final void ensureOpen()
        throws IOException
    {
        if (this.connection == null) {
            throw new IOException("ServiceConnection closed");
        }
    }

    /**
     * Returns early when already open, so no second connection or receive thread is created. The
     * handshake reply is read directly, before the receive thread starts, so it cannot be
     * misrouted.
     */
    public synchronized void open()
        throws IOException
    {
        if (this.connection != null) {
            return;
        }
        this.connection = ConnectionFactory.openConnection(this.serviceName);
        // perform common protocol version request (if needed)
        if (this.versionRequest != null) {
            try {
            byte[] reqData =
                ProtocolCodec.encodeVersion(this.versionRequest, true);
            this.connection.send(reqData, 0, reqData.length);
            LocalMessageProtocolMessage msg = this.connection.newMessage(null);
            this.connection.receive(msg);
            String[] responseKeys = CacheValue.parseCommonMessage(msg
                .getData(), 0, msg.getLength());
            // A malformed reply throws an IOException, and the catch below closes the connection.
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
            // For example, "3.0.7" gives firstDot 1 and a second dot at 3, so it becomes "3.0",
            // while "3.0" has no second dot and is kept.
            if ((valueEnd = this.protocolVersion.indexOf('.', firstDot + 1)) != -1) {
                this.protocolVersion = this.protocolVersion.substring(0, valueEnd);
            }
            // check valid version
            Double.parseDouble(this.protocolVersion);
            } catch (IOException e) {
                // This also covers a version that parseDouble rejects: its NumberFormatException
                // lands in the RuntimeException branch and closes the connection.
                this.close();
                throw e;
            } catch (RuntimeException e) {
                this.close();
                throw e;
            }
        }
        Thread thd = new Thread(this);
        thd.start();
    }

    public void close() {
        if (this.connection != null) {
            ConnectionFactory.closeConnection(this.connection);
            this.connection = null;
            // Each waiting caller is woken. Its own remove then finds nothing, and ensureOpen
            // reports the connection as closed.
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
        // Stops the dispatcher by clearing its flag and notifying under its lock, which wakes it
        // from an empty-queue wait.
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
        this.ensureOpen();
        // Synchronized on this, so sends from several callers never interleave.
        this.connection.send(buffer, offset, count);
    }
    
    /**
     * Post-increment, so the first id is 0.
     */
    public final synchronized long nextId() {
      return this.requestCounter++;
    }

    /**
     * Empty by default. It runs on the dispatcher thread for each subscribed event message.
     */
    protected void handleMessage(byte[] data)
        throws IOException
        , ProtocolException
    {

    }
    
    /**
     * Uses a 5000 ms response timeout.
     */
    public ConvBEBReader sendRequest(byte[] data, long timeoutMessage) throws IOException {
      return sendRequestWithTimeout(data, timeoutMessage , 5000 );
    }

    /**
     * Sends request package (ConvBEB <code>event</code>) and awaits response.
     * @param data ConvBEB message data
     * @param timeoutMessage transaction id the response is matched by
     * @param timeout response timeout (to avoid forever waiting ...)
     * @return <code>ConvBEBReader</code> instance for accessing reply event fields
     */
    private ConvBEBReader sendRequestWithTimeout(byte[] data, long timeoutMessage , long timeout) 
        throws IOException
    {
        ensureOpen();
        final Object monitor = new Object();
        final Long transId = new Long(timeoutMessage);
        // The monitor is registered before sending, and the send happens under its lock. run must
        // take the same lock to store a reply, so a fast reply cannot be notified before wait
        // begins.
        pendingRequests.putEntry(transId, monitor, true);
        synchronized (monitor) {
            this.sendBytes(data, 0, data.length);
            try {
                monitor.wait(timeout);
            } catch (InterruptedException ignore) {
            }
        }
        // After a wake-up or a timeout, the entry holds the reply reader if one arrived, or still
        // holds the monitor, which fails the instanceof test.
        Object response = pendingRequests.remove(transId);
        if (response != null && response instanceof ConvBEBReader) {
            return (ConvBEBReader)response;
        } else {
            // A closed connection is reported as closed. Only an open connection with no reply
            // reports a timeout.
            this.ensureOpen();
            throw new IOException("Request timed out");
        }
    }

    /**
     * Reads fields forward from the reader's position until it meets trans_id or discovery_id,
     * consuming everything it reads. An accepted type code is converted to a long, and any other
     * type code throws a ProtocolException, which run's catch turns into a dropped message.
     */
    private final static Long extractTransId(ConvBEBReader dec)
        throws IOException, ProtocolException
    {
        Element fld;
        String fldName;
        while (true) { // skip to "trans_id" or "discovery_id"
            fld = dec.readNext();
            fldName = fld.name;
            if ("event".equalsIgnoreCase(fldName)
                 && fld.type == -2)
            {
                // stop immediately if the structure ends
                return null;
            }
            if ("trans_id".equalsIgnoreCase(fldName)
                 || "discovery_id".equalsIgnoreCase(fldName))
            {
                break;
            }
        }
        long value;
        switch (fld.type) {
            case 2:
                // Type 2 is checked again and its numericValue is narrowed through int before
                // widening to long.
                fld.checkType((byte) 2);
                value = (int) fld.numericValue;
                break;
            case 5:
                value = fld.getInt();
                break;
            case 7:
                value = fld.getUnsignedInt();
                break;
            case 4:
                value = fld.getShort();
                break;
            default:
                throw new ProtocolException("Invalid element type");
        }
        return new Long(value);
    }

    /* runnable */
    public void run() {
        // conn is captured once. The loop condition rereads this.connection, so close ends the
        // thread after the current receive returns.
        LocalMessageProtocolConnection conn = this.connection;
        LocalMessageProtocolMessage msg = null;
        if (conn != null) {
            msg = conn.newMessage(null);
        }
        while (this.connection != null) {
            try {
                // An IOException here means the connection is gone: close releases the waiters and
                // the thread ends. A RuntimeException is rethrown and ends the thread without
                // closing.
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
                ConvBEBReader dec = new ConvBEBReader(data);
                // Leaves the reader just past the event name, where both routing and the id search
                // begin.
                String eventName = extractEventName(dec);
                if (this.connection != null) {
                    // if event name in subscribed list: use dispatcher
                    if (this.eventNames != null) {
                        boolean match = false;
                        // Case-insensitive match against the subscribed names, stopping at the
                        // first hit.
                        for (int i = 0; i < eventNames.length; i++) {
                            if (this.eventNames[i].equalsIgnoreCase(eventName)) {
                                match = true;
                                break;
                            }
                        }
                        if (match) {
                            if (this.dispatcher == null) {
                                this.dispatcher = new MessageDispatcher(this);
                                Thread thd = new Thread(this.dispatcher);
                                thd.start();
                            }
                            // continue skips reply matching, so a subscribed event never completes
                            // a pending request.
                            this.dispatcher.enqueue(data);
                            continue;
                        }
                    }
                    Long transId = extractTransId(dec);
                    if (transId == null) {
                        // re-instantiate decoder
                        dec = new ConvBEBReader(data);
                        // The id search has already read to the end of the event. A fresh reader
                        // positioned past the name is therefore stored, so the caller can read the
                        // reply fields from the start.
                        extractEventName(dec);
                    }
                    if (transId == null) {
                        // no discovery/transId, get first entry in pending map and use that
                        transId = (Long)this.pendingRequests.firstKey();
                    }
                    // A null monitor means the caller has already timed out and removed its entry,
                    // so the reply is dropped.
                    Object monitor = this.pendingRequests.get(transId);
                    if (monitor != null) {
                        // The reply is stored and notified under the monitor's lock. The caller's
                        // remove, which runs after it wakes, then returns the reader.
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
     * Expects the message to open with an event struct whose first field is name, and returns that
     * field's string.
     */
    private static String extractEventName(ConvBEBReader dec) {
        // event struct -> name
        dec.expectNamed("event", 14);
        Element elem = dec.expectName("name");
        return elem.asString();
    }

}
