/*
 * Stand-in for the phone's call handling service, localmsg://nokia.call-handling: it keeps the
 * call status and the voice mailbox, and sends CallStatusNotify to the clients that subscribed
 * whenever the call status is changed (setCallStatus).
 */
package standin;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Vector;

public final class CallHandlingStandin extends Services
{
    private static int callStatus = 0;
    private static int callId = 0;
    public static String voiceMailbox = "+000000000";
    private static CallHandlingStandin instance;
    private final Vector subscribers = new Vector();

    CallHandlingStandin()
    {
        super("nokia.call-handling", "2.0");
        instance = this;
    }

    /**
     * Sets the call status and tells the subscribers. 4 and 5 are call states during which alerts
     * wait, 6 ends the call.
     */
    public static void setCallStatus(int status)
    {
        DataEncoder ev = event("CallStatusNotify");
        synchronized(CallHandlingStandin.class)
        {
            if(callStatus == 0 || callStatus == 6)
                callId++;
            callStatus = status;
            ev.put(10, "call_type", "Voice");
            ev.put(2, "call_id", callId);
            ev.put(2, "call_status", status);
        }
        if(instance != null)
            sendEvent(instance.subscribers, ev);
    }

    protected void closed(LocalMessageProtocolConnection client)
    {
        subscribers.removeElement(client);
    }

    protected void answer(LocalMessageProtocolConnection client, String method, DataDecoder in, DataEncoder out)
        throws IOException
    {
        String vendor = in.getString(11);
        boolean notify = in.getBoolean();
        if("CallStatusSubscribe".equals(method))
        {
            subscribers.removeElement(client);
            if(notify)
                subscribers.addElement(client);
            out.put(10, "status", "OK");
            out.put(11, "vendor_id", vendor);
        }
        else if("GetVmbxInfo".equals(method))
        {
            out.put(10, "status", "OK");
            out.put(11, "vendor_id", vendor);
            out.put(10, "vmbx_number", voiceMailbox);
            out.put(7, "vmbx_line", 1);
        }
        else
        {
            out.put(10, "status", "NotSupported");
            out.put(11, "vendor_id", vendor);
        }
    }
}
