/*
 * Runs on its own thread: calls the host manager's onTaskChanged for the given session, then
 * notifySentStored for it; any exception ends the thread silently.
 */
package unnamed;

final class SessionStartThread extends Thread
{
    private final ProtocolHandler session;

    SessionStartThread( ProtocolHandler selSession )
    {
        this.session = selSession;
    }

    public final void run()
    {
        try
        {
            final OmbPushManager manager;

            ( manager = ProtocolHandler.getHost( this.session ).getManager() ).onTaskChanged( this.session );

            ProtocolHandler.notifySentStored( this.session );
        }
        catch( Exception e )
        {
            return;
        }
    }
}
