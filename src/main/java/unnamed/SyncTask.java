/*
 * Syncs one push registration through the authenticator, which lets queueSync run the sync on the
 * authenticator's task runner.
 */
package unnamed;

final class SyncTask
    implements Runnable
{

    public SyncTask(OmbAuthenticator authenticator, PushRegistration pushRegistration)
    {
        manager = authenticator;
        registration = pushRegistration;
    }

    public final void run()
    {
        manager.syncRecord(registration);
    }

    private final OmbAuthenticator manager;
    private final PushRegistration registration;
}
