package unnamed;

/**
 * Runs on its own thread. If cancel() is not called within two minutes of the wait starting,
 * removeStaleEntries is called on the owner.
 */
final class RegisteredAppsInstallationChecker implements Runnable
{
    private final Object lock;
    private NamedThread checkerThread;
    private boolean finished;
    private final OmbPushManager owner;

    public RegisteredAppsInstallationChecker( OmbPushManager aOwner )
    {
        owner = aOwner;
        finished = false;
        lock = new Object();
    }

    public final void start()
    {
        checkerThread = new NamedThread( this );
        checkerThread.start();
    }

    public final void cancel()
    {
        synchronized( lock )
        {
            // finished is set under the lock. A cancel that arrives before run() starts waiting
            // still prevents removeStaleEntries, but the thread then waits out the full timeout.
            finished = true;
            lock.notifyAll();
        }
    }

    public final void run()
    {
        synchronized( lock )
        {
            try
            {
                // Waits up to two minutes for cancel() before reporting to the owner.
                lock.wait( 120000L );

                if( !finished )
                {
                    OmbPushManager.removeStaleEntries( owner );
                }
            }
            catch( InterruptedException ie )
            {
                OmbPushManager.getDebugLog().log( "RegisteredAppsInstallationChecker thread exception ", ie );
            }
        }
    }
}
