/*
 * Client for a local service, reached through ServiceConnection, that answers application queries
 * and pushes status notifications, all encoded in Conv-BEB. Each request opens an "event" struct
 * with the operation name and a transaction id from a counter that wraps after 65535. The request
 * is sent through sendRequest, which sets utf8 on the reply reader, and checkStatus validates the
 * reply before its body is read. subscribe stores a single StatusListener. After that,
 * handleMessage decodes StatusNotification messages into ApplicationData and passes them on.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

// Referenced classes of package unnamed:
//            ServiceConnection, ConvBEBWriter, ConvBEBReader, Element, ProtocolException,
//            AppDetails, AppKey, ApplicationData, StatusListener, ServiceException,
//            RunningApp

public final class CameraService extends ServiceConnection
{

    public static CameraService create()
        throws IOException
    {
        CameraService sc = new CameraService();
        sc.open();
        return sc;
    }

    private CameraService()
    {
        super("localmsg://nokia.service-cam", "2.0", notificationNames);
    }

    public final void close()
    {
        super.close();
    }

    /**
     * Only one subscription is allowed, so a second call throws IllegalStateException. The
     * listener is stored only after the reply status is OK. The returned id is the unsigned value
     * that follows the status.
     */
    public final synchronized long subscribe(StatusListener listener)
        throws IOException, ServiceException
    {
        if(listener == null)
            throw new NullPointerException();
        if(this.listener != null)
            throw new IllegalStateException("Already subscribed");
        ConvBEBWriter enc = new ConvBEBWriter();
        int transactionId = writeRequestHeader("StatusSubscribe", enc);
        enc.endStruct();
        ConvBEBReader dec = sendRequest(enc.toByteArray(), transactionId);
        checkStatus(dec, false);
        Element element = dec.readNext();
        long subscriptionId = element.getUnsignedInt();
        this.listener = listener;
        dec.expectGroupEnd();
        return subscriptionId;
    }

    /**
     * Identifies the app by uaid if it is set, otherwise by source, otherwise by a name/vendor
     * struct, always inside an app_identifier group. The reply holds a status and a detail string,
     * then the AppDetails fields, then the struct end.
     */
    private synchronized AppDetails getApplicationInfo(AppKey appKey)
        throws IOException, ServiceException
    {
        ConvBEBWriter enc = new ConvBEBWriter();
        int transactionId = writeRequestHeader("ApplicationInfo", enc);
        enc.startGroup("app_identifier");
        if(appKey.uaid != null)
            enc.writeULong("uaid", appKey.uaid.longValue());
        else
        if(appKey.source != null)
        {
            enc.writeUtf16String("source", appKey.source);
        } else
        {
            enc.startStruct("app_name");
            enc.writeUtf8String("name", appKey.name);
            enc.writeUtf8String("vendor", appKey.vendor);
            enc.endStruct();
        }
        enc.endGroup();
        enc.endStruct();
        ConvBEBReader dec = sendRequest(enc.toByteArray(), transactionId);
        checkStatus(dec, true);
        AppDetails details = new AppDetails(dec);
        dec.expectGroupEnd();
        return details;
    }

    /**
     * Returns false for a ServiceException whose message is "NotFound", ignoring case. checkStatus
     * uses the detail string as that message, so the detail, not the status, must read NotFound.
     * Other errors propagate.
     */
    public final synchronized boolean hasApplication(AppKey appKey)
        throws IOException, ServiceException
    {
        try
        {
            AppDetails details = getApplicationInfo(appKey);
            return true;
        }
        catch(ServiceException se)
        {
            if("NotFound".equalsIgnoreCase(se.getMessage()))
                return false;
            else
                throw se;
        }
    }

    /**
     * The reply holds a status, then a type-16 group of RunningApp records read until its end,
     * then the outer struct end. An empty group yields an empty array.
     */
    public final synchronized RunningApp[] getRunningApps()
        throws IOException, ServiceException
    {
        ConvBEBWriter enc = new ConvBEBWriter();
        int transactionId = writeRequestHeader("RunningApps", enc);
        enc.endStruct();
        ConvBEBReader dec = sendRequest(enc.toByteArray(), transactionId);
        checkStatus(dec, false);
        dec.expectType(16);
        Vector nvp = new Vector();
        while(!dec.isEndOfGroup()) 
            nvp.addElement(new RunningApp(dec));
        RunningApp list[] = new RunningApp[nvp.size()];
        nvp.copyInto(list);
        dec.expectGroupEnd();
        dec.expectGroupEnd();
        return list;
    }

    protected final void handleMessage(byte msgBuffer[])
        throws IOException
    {
        // Reading the volatile field once gives a stable reference for the whole message.
        StatusListener listener = this.listener;
        if(listener == null)
            return;
        ConvBEBReader dec = new ConvBEBReader(msgBuffer, 0, msgBuffer.length);
        // utf8 is set before the first read, as sendRequest does for replies.
        dec.utf8 = true;
        dec.expectType(14);
        String notificationType = dec.readNext().getAsciiString();
        // Only StatusNotification is decoded. Any other type returns without reading further.
        if("StatusNotification".equalsIgnoreCase(notificationType))
        {
            // The fields after the status come in a fixed order: two unsigned ints, a type-15
            // group holding ApplicationData, a type-16 string group, and a reason string. Only the
            // status and applicationData reach the listener.
            String status = dec.readNext().getString();
            dec.readNext().getUnsignedInt();
            dec.readNext().getUnsignedInt();
            ApplicationData applicationData;
            try
            {
                dec.expectType(15);
                applicationData = new ApplicationData(dec, true);
                dec.expectGroupEnd();
            }
            catch(ProtocolException e)
            {
                // The ProtocolException is rewrapped because handleMessage may only throw
                // IOException.
                throw new IOException((new StringBuffer()).append("Message error: ").append(e).toString());
            }
            Vector nv = new Vector();
            for(dec.expectType(16); !dec.isEndOfGroup();)
            {
                Element element = dec.readNext();
                nv.addElement(element.getString());
            }

            String groups[] = new String[nv.size()];
            nv.copyInto(groups);
            dec.expectGroupEnd();
            String reason = dec.readNext().getString();
            listener.onSuiteEvent(status, applicationData);
        }
    }

    /**
     * Increments, then wraps. Starting from 0 the first id is 1, and after 65535 the next id is 0,
     * then 1.
     */
    private synchronized int nextTransactionId()
    {
        transactionId++;
        if(transactionId > 65535)
            transactionId = 0;
        return transactionId;
    }

    /**
     * Opens the event struct without closing it, so callers append their parameters and call
     * endStruct before sending.
     */
    private int writeRequestHeader(String op, ConvBEBWriter enc)
    {
        int transactionId = nextTransactionId();
        enc.startStruct("event");
        enc.writeAsciiString("name", op);
        enc.writeUShort("trans_id", transactionId);
        return transactionId;
    }

    /**
     * Every reply reader has utf8 set before any field is read.
     */
    public final ConvBEBReader sendRequest(byte message[], long expectTransactionId)
        throws IOException
    {
        ConvBEBReader dec = super.sendRequest(message, expectTransactionId);
        dec.utf8 = true;
        return dec;
    }

    /**
     * Reads the status and, when details is true, a detail string that becomes the exception
     * message. The detail is consumed even when the status is OK, so the reader ends up positioned
     * at the body.
     */
    private static final void checkStatus(ConvBEBReader dec, boolean details)
        throws ServiceException
    {
        Element eStatus = dec.readNext();
        String status = eStatus.getString();
        String msg = status;
        if(details)
        {
            Element eDetails = dec.readNext();
            msg = eDetails.getString();
        }
        if(!"OK".equalsIgnoreCase(status))
            throw new ServiceException(msg);
        else
            return;
    }

    private static final String notificationNames[] = {
        "StatusNotification"
    };
    private int transactionId;
    private volatile StatusListener listener;

}
