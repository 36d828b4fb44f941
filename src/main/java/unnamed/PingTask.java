package unnamed;

/**
 * Task for sending pings.
 */
public final class PingTask extends ProbeScheduler {

    /**
     * 10 minutes ping interval.
     */
    private static final long PING_INTERVAL = 1000 * 60 * 10;

    /**
     * Connection to the server.
     */
    private final RequestSender connection;

    /**
     * Constructs PingTask.
     * @param aConnection reference to server connection.
     * @param aClient client the task is scheduled for.
     */
    public PingTask(RequestSender aConnection, ProbeClient aClient) {
        // PING_INTERVAL is 1000 * 60 * 10 = 600000 ms.
        super(aClient, PING_INTERVAL);
        this.connection = aConnection;
    }
    
    /**
     * Task implementation. Sends newline to the server.
     */
     public final synchronized boolean probe() {

        // A send failure is reported as false instead of being thrown.
        try {
            NewlineWriter nw = new NewlineWriter();
            connection.send(nw);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
