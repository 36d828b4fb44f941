/*
 * Reruns the authenticator's sync when a scheduled refresh falls due, by reporting the connection
 * as online.
 */
package unnamed;

final class RefreshTask
    implements Runnable
{

    public RefreshTask(OmbAuthenticator authenticator)
    {
        manager = authenticator;
    }

    public final void run()
    {
        manager.setOnline(true);
    }

    private final OmbAuthenticator manager;
}
