/*
 * Client for a local message service that reports the device's internet access points. create
 * builds the connection and opens it. getAccessPoints then encodes a ReadInternetAccessPoint event
 * with a fresh transaction id and sends it through the inherited sendRequest. It checks the status
 * string at the head of the reply and decodes the rest into AccessPoint objects. open and close
 * only delegate to CodecServiceConnection.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

public final class ConnectivitySettings
    extends CodecServiceConnection
{
    public static ConnectivitySettings create()
        throws IOException
    {
        final ConnectivitySettings conn = new ConnectivitySettings();
        // The connection is opened before it is returned, so callers can send requests right away.
        conn.open();
        return conn;
    }

    protected ConnectivitySettings()
    {
        super("localmsg://nokia.connectivity-settings", "1.0", null);
    }

    public final void open()
        throws IOException
    {
        super.open();
    }

    public final void close()
    {
        super.close();
    }

    /**
     * Declared synchronized so that taking an id, sending the request and decoding the reply do
     * not interleave with another thread's request on this connection.
     */
    public final synchronized AccessPoint[] getAccessPoints(String s) {
        try {
	        DataEncoder dataencoder = new DataEncoder("Conv-BEB");
	        ensureOpen();
	        dataencoder.putStart(14, "event");
	        dataencoder.put(13, "name", "ReadInternetAccessPoint");
	        // The id from nextId is narrowed to a short. The same value goes into the trans_id
	        // field and to sendRequest.
	        short word0 = (short) (int) nextId();
	        dataencoder.put(5, "trans_id", word0);
	        dataencoder.put(10, "mode", s);
	        dataencoder.putEnd(14, "event");
	        DataDecoder datadecoder = sendRequest(dataencoder.getData(), word0);
	        boolean flag = true;
	        byte byte0 = -1;
	        // The reply starts with a status string, compared ignoring case. OK maps to 0, the
	        // known failures map to 1 through 4, and anything else leaves -1. For example,
	        // NoMatchFound gives 2, which raises ResponseException with "Response has error
	        // code=2".
	        s = datadecoder.getString(10);
	        if ("OK".equalsIgnoreCase(s))
	            byte0 = 0;
	        else
	        if ("Fail".equalsIgnoreCase(s))
	            byte0 = 1;
	        else
	        if ("NoMatchFound".equalsIgnoreCase(s))
	            byte0 = 2;
	        else
	        if ("ReadOnlySetting".equalsIgnoreCase(s))
	            byte0 = 3;
	        else
	        if ("ContentLocked".equalsIgnoreCase(s))
	            byte0 = 4;
	        if (byte0 != 0) {
	            throw new ResponseException((new StringBuffer()).append("Response has error code=").append(byte0).toString());
	        }
	        datadecoder.getStart(16);
	        Vector vector = new Vector();
	        int i = datadecoder.getType();
	        while (i != 16) 
			    try { AccessPoint accesspoint = new AccessPoint();
			        accesspoint.decode(datadecoder);
			        vector.addElement(accesspoint);
			        i = datadecoder.getType();
			    } catch(IOException ex) {
			    	// A decode failure stops the list early but keeps the access points already
			    	// decoded.
			    	break;
			    }
	        AccessPoint aaccesspoint[] = new AccessPoint[vector.size()];
	        vector.copyInto(aaccesspoint);
	        datadecoder.getEnd(16);
	        datadecoder.getEnd(14);
	        return aaccesspoint;
        } catch (Throwable t) {
            // Every failure, checked or not, is rethrown unchanged through sneakyThrow, which lets
            // the method leave out a throws clause.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable propagates without being
        // wrapped. The RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
