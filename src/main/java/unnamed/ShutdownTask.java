/*
 * Waits about one second, stops the launcher's services, then tells the midlet it has been
 * destroyed.
 */
package unnamed;

final class ShutdownTask
    implements Runnable
{

    ShutdownTask(AppLauncher launcher)
    {
        owner = launcher;
    }

    public final void run()
    {
        synchronized(this)
        {
            try
            {
                // Waiting on its own lock gives a pause of up to one second; an interrupt only
                // ends the pause early.
                wait(1000L);
            }
            catch(InterruptedException ignored) { }
        }
        AppLauncher.shutdown();
        AppLauncher.getMidlet(owner).notifyDestroyed();
    }

    private final AppLauncher owner;
}
