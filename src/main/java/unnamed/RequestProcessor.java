/*
 * Runs a handler's requests on a dedicated thread. Created without data, it is a long-lived worker
 * that sleeps until setRequest supplies bytes. Created with data, it processes that single request
 * and its loop then ends. Each request goes to onRequest, unknown methods and data errors get
 * encoded error replies, and every exception caught from onRequest closes the handler.
 */
package unnamed;

import java.io.IOException;

// Referenced classes of package unnamed:
//            LocalMessageHandler, ProtocolCodec, UnknownMethodException, ProtocolException

final class RequestProcessor
    implements Runnable
{

    public RequestProcessor(LocalMessageHandler handler)
    {
        this(handler, null);
    }

    /**
     * Starts its thread at once. With initial data, busy is already set, so run skips the wait.
     */
    public RequestProcessor(LocalMessageHandler handler, byte requestBuffer[])
    {
        this.handler = handler;
        active = true;
        pendingData = requestBuffer;
        if(requestBuffer == null)
            hasInitialData = false;
        else
            hasInitialData = true;
        if(hasInitialData)
            setRequest(requestBuffer);
        (new Thread(this)).start();
    }

    /**
     * Only one request may be pending at a time, so the caller checks isBusy first. notifyAll
     * wakes the waiting run loop.
     */
    public final synchronized void setRequest(byte requestBuffer[])
    {
        if(busy)
        {
            throw new IllegalStateException("Already processing a request");
        } else
        {
            busy = true;
            pendingData = requestBuffer;
            notifyAll();
            return;
        }
    }

    public final synchronized boolean isBusy()
    {
        return busy;
    }

    public final void run()
    {
        while(active)
        {
            byte data[];
            synchronized(this)
            {
                try
                {
                    // Waits only when idle with no request. A wake-up with no data reads a null
                    // pendingData and loops again.
                    if(!hasInitialData && !busy)
                        wait();
                }
                catch(InterruptedException e) { }
                data = pendingData;
                pendingData = null;
            }
            if(active && data != null)
            {
                boolean dataError = false;
                byte errorResponse[] = null;
                // fatal stays true unless onRequest returns normally, so every caught exception,
                // including those answered with an error reply, ends with the handler being
                // closed.
                boolean fatal = true;
                try
                {
                    handler.onRequest(data);
                    fatal = false;
                }
                catch(UnknownMethodException e)
                {
                    errorResponse = ProtocolCodec.encodeError("MethodNotRecognized");
                }
                catch(IOException ioe)
                {
                    dataError = true;
                }
                catch(ProtocolException pe)
                {
                    dataError = true;
                }
                if(dataError)
                    errorResponse = ProtocolCodec.encodeError("MessageDataError");
                if(errorResponse != null)
                    try
                    {
                        // A failed error send is ignored because the handler is closed right
                        // after.
                        handler.send(errorResponse, 0, errorResponse.length);
                    }
                    catch(IOException ioe) { }
                if(fatal)
                    handler.close();
                synchronized(this)
                {
                    // Clearing busy lets the receive loop hand this worker the next request.
                    busy = false;
                }
            }
            // A one-shot processor exits after its single request.
            if(hasInitialData)
                active = false;
        }

    }

    byte pendingData[];
    boolean active;
    private final LocalMessageHandler handler;
    private boolean busy;
    private boolean hasInitialData;
}
