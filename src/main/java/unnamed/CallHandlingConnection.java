/*
 * Client for a local call-handling service that exchanges Conv-BEB messages over a codec service
 * connection. Each request is an "event" struct holding the operation name, a 16-bit transaction
 * id and the vendor id. It goes out through sendRequest, and checkResult checks the status string
 * that comes back. Subscribing turns on call-status notifications and fetches VmbxInfo before it
 * stores the listener. handleMessage then forwards CallStatusNotify and VmbxInfoNotify events to
 * that listener until unsubscribe or close clears it.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

// Referenced classes of package unnamed:
//            CallHandlingListener, CallHandlingException, RequestException,
//            CodecServiceConnection, VmbxInfo, Log

public final class CallHandlingConnection extends CodecServiceConnection
{

    /**
     * Checks vendorID, then constructs and opens the connection so the caller gets it ready for
     * requests. A failure to open propagates as IOException.
     */
    public static CallHandlingConnection openConnection(String vendorID)
        throws IOException
    {
        if(vendorID == null)
            throw new NullPointerException("CallHandlingConnection.openConnection: vendorID cannot be null");
        CallHandlingConnection conn = new CallHandlingConnection(vendorID);
        conn.open();
        return conn;
    }

    private CallHandlingConnection(String vendorID)
    {
        // notifyNames lists the two event names that handleMessage recognises.
        super("localmsg://nokia.call-handling", "2.0,1.0", notifyNames);
        listener = null;
        if(vendorID == null)
        {
            throw new NullPointerException("CallHandlingConnection constructor: vendorID cannot be null");
        } else
        {
            this.vendorID = vendorID;
            return;
        }
    }

    public final synchronized void subscribeNotifications(CallHandlingListener listener)
        throws IOException, CallHandlingException
    {
        if(listener == null)
        {
            throw new NullPointerException("CallHandlingConnection.subscribeNotifications(): listener cannot be null");
        } else
        {
            // Both requests must succeed before the listener is stored. If either fails, no
            // listener is set and handleMessage keeps dropping events. Only the success of the
            // VmbxInfo request matters here.
            setCallStatusSubscription(true);
            getVmbxInfo(true);
            this.listener = listener;
            return;
        }
    }

    public final synchronized void unsubscribeNotifications()
        throws IOException, CallHandlingException
    {
        // If the unsubscribe request throws, the listener stays set and events continue to be
        // delivered.
        setCallStatusSubscription(false);
        listener = null;
    }

    /**
     * Sends GetVmbxInfo and decodes the reply in this order: the status string, a second string
     * that is read and ignored, the VmbxInfo body, then the closing struct. A status other than OK
     * throws CallHandlingException, and a RequestException is rewrapped as IOException.
     */
    private synchronized VmbxInfo getVmbxInfo(boolean sync)
        throws IOException, CallHandlingException
    {
        short reqTransID = 0;
        ensureOpen();
        byte reqBuffer[] = null;
        try
        {
            DataEncoder enc = new DataEncoder("Conv-BEB");
            reqTransID = writeRequestHeader(enc, "GetVmbxInfo", vendorID);
            enc.put(0, "notify_support", true);
            enc.putEnd(14, "event");
            reqBuffer = enc.getData();
        }
        catch(IOException ioe)
        {
            // logWriteError logs and then rethrows, so sending never proceeds with a null
            // reqBuffer.
            logWriteError("GetVmbxInfo", ioe);
        }
        try
        {
            DataDecoder dec = sendRequest(reqBuffer, reqTransID);
            String sut = dec.getString(10);
            dec.getString(11);
            checkResult(sut);
            VmbxInfo vmbx = new VmbxInfo(dec);
            dec.getEnd(14);
            return vmbx;
        }
        catch(RequestException de)
        {
            throw new IOException((new StringBuffer()).append("CallHandlingConnection.getVmbxInfo(): GetVmbxInfo failed, ").append(de).toString());
        }
    }

    private void setCallStatusSubscription(boolean enable)
        throws IOException, CallHandlingException
    {
        short reqTransID = 0;
        ensureOpen();
        byte reqBuffer[] = null;
        try
        {
            DataEncoder enc = new DataEncoder("Conv-BEB");
            reqTransID = writeRequestHeader(enc, "CallStatusSubscribe", vendorID);
            // The same notify_support flag both enables and disables the subscription.
            enc.put(0, "notify_support", enable);
            enc.putEnd(14, "event");
            reqBuffer = enc.getData();
        }
        catch(IOException ioe)
        {
            logWriteError("CallStatusSubscribe", ioe);
        }
        handleResponse("CallStatusSubscribe", reqBuffer, reqTransID);
    }

    public final void close()
    {
        super.close();
        listener = null;
    }

    /**
     * Unlike getVmbxInfo, this consumes the struct end before checking the status, because no body
     * follows the two strings.
     */
    private synchronized void handleResponse(String op, byte reqBuffer[], long reqTransID)
        throws IOException, CallHandlingException
    {
        try
        {
            DataDecoder dec = sendRequest(reqBuffer, reqTransID);
            String sut = dec.getString(10);
            dec.getString(11);
            dec.getEnd(14);
            checkResult(sut);
            return;
        }
        catch(RequestException de)
        {
            throw new IOException((new StringBuffer()).append("CallHandlingConnection: ").append(op).append(" failed, ").append(de).toString());
        }
    }

    protected final void handleMessage(byte msgBuffer[])
        throws IOException
    {
        // Events that arrive with no subscriber are dropped without decoding.
        if(listener == null)
            return;
        DataDecoder dec = new DataDecoder("Conv-BEB", msgBuffer, 0, msgBuffer.length);
        dec.getStart(14);
        String eventName = dec.getString(13);
        dec.getString(10);
        if("CallStatusNotify".equalsIgnoreCase(eventName))
        {
            // Copying the listener to a local keeps one reference for both the check and the call.
            CallHandlingListener statusListener = listener;
            if(statusListener != null)
            {
                // the first integer field is skipped, the second one is the call status
                dec.getInteger(2);
                statusListener.onCallStatus((int)dec.getInteger(2));
            }
        } else
        {
            // Event names match without regard to case. Any other name returns before the struct
            // end is read.
            if(!"VmbxInfoNotify".equalsIgnoreCase(eventName))
                return;
            try
            {
                if(listener != null)
                {
                    CallHandlingListener vmbxListener = listener;
                    // The VmbxInfo body is decoded only to advance the decoder. A RequestException
                    // from this block is swallowed, and the struct end is still read.
                    new VmbxInfo(dec);
                    vmbxListener.onVmbxInfo();
                }
            }
            catch(RequestException de) { }
        }
        dec.getEnd(14);
    }

    private static final void checkResult(String result)
        throws CallHandlingException
    {
        // Compares with "OK" ignoring case. Any other string, including null, throws with that
        // string as the error name.
        if(!"OK".equalsIgnoreCase(result))
            throw new CallHandlingException(result, null);
        else
            return;
    }

    private short writeRequestHeader(DataEncoder enc, String op, String vendorID)
        throws IOException
    {
        enc.putStart(14, "event");
        enc.put(13, "name", op);
        // nextId comes from the base connection, and narrowing it to short keeps only its low 16
        // bits: 65537 becomes 1 and 40000 becomes -25536.
        short reqTransID = (short)(int)nextId();
        enc.put(5, "trans_id", reqTransID);
        enc.put(11, "vendor_id", vendorID);
        return reqTransID;
    }

    private static void logWriteError(String op, IOException ioe)
        throws IOException
    {
        Log.error((new StringBuffer()).append("[CallHandlingConnection.writeRequestError] Failed to create ").append(op).append(" request").toString(), ioe);
        throw ioe;
    }

    private static final String notifyNames[] = {
        "CallStatusNotify", "VmbxInfoNotify"
    };
    private final String vendorID;
    private CallHandlingListener listener;

}
