/*
 * Accepts local-message client connections on a named service and runs one handler thread per
 * client. start opens the server connection and launches run on a new thread. run loops, accepting
 * connections, creating a handler through the subclass and tracking it in clients, and it pauses
 * on lock when the client limit is reached. stop closes the server connection, wakes a waiting
 * loop and closes each tracked handler.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;

// Referenced classes of package unnamed:
//            LocalMessageHandler

public abstract class LocalMessageServer
    implements Runnable
{

    public abstract LocalMessageHandler createHandler(LocalMessageProtocolConnection protocolconnection);

    public void run()
    {
        // An IOException during accept or handler creation is swallowed, and the loop repeats
        // until stopped is set.
        while(!stopped) 
        {
            try
            {
                // A limit of -1 means no limit. Otherwise the loop waits on lock until a handler's
                // close or stop notifies it, then rechecks.
                if(maxClients != -1 && clients.size() >= maxClients)
                {
                    synchronized(lock)
                    {
                        try
                        {
                            lock.wait();
                        }
                        catch(InterruptedException e) { }
                    }
                    continue;
                }
                LocalMessageProtocolConnection conn = connection.acceptAndOpen();
                LocalMessageHandler handler = createHandler(conn);
                clients.addElement(handler);
                (new Thread(handler)).start();
            }
            catch(IOException e) { }
        }
    }

    public final void start()
        throws IOException
    {
        stopped = false;
        connection = (LocalMessageProtocolServerConnection)Connector.open((new StringBuffer()).append("localmsg://:").append(serviceName).toString());
        (new Thread(this)).start();
    }

    public void stop()
        throws IOException
    {
        if(!stopped)
        {
            stopped = true;
            connection.close();
            synchronized(lock)
            {
                lock.notifyAll();
            }
            // Each handler is removed here before close, so the removeElement in its own close
            // finds nothing left to remove.
            while(clients.size() > 0) 
            {
                LocalMessageHandler handler = (LocalMessageHandler)clients.firstElement();
                clients.removeElementAt(0);
                handler.close();
            }
        }
    }

    /**
     * serviceName and version must not be null. The server starts in the stopped state until start
     * is called.
     */
    public LocalMessageServer(String serviceName, String version, int maxClients, long versionNumber)
    {
        if(serviceName == null || version == null)
            throw new NullPointerException();
        if(2L < 0L || 2L > 0xffffffffL)
            throw new IllegalArgumentException("Invalid server version");
        this.serviceName = serviceName;
        this.maxClients = -1;
        serverVersion = version;
        serverVersionNumber = 2L;
        stopped = true;
        clients = new Vector();
        lock = new Object();
    }

    private final String serviceName;
    private final int maxClients;
    private LocalMessageProtocolServerConnection connection;
    private volatile boolean stopped;
    public Vector clients;
    final Object lock;
    String serverVersion;
    long serverVersionNumber;
}
