package unnamed;

/**
 * Handles one non-Presence event on its own thread, so the caller of onEvent does not wait for
 * session handling.
 */
final class MessageDispatchThread extends Thread
{
    private final Event message;
    private final OmbServer owner;

    public MessageDispatchThread( OmbServer server, Event incoming )
    {
        this.owner = server;
        this.message = incoming;
    }

    public final void run()
    {
        try
        {
            Stanza stanza;

            // A stanza with getToIndex() 3 is a result. It goes only to the session with a pending
            // request named by its sender. All other events are dispatched by type.
            if( !( this.message instanceof Stanza ) || ( stanza = ( Stanza ) this.message ).getToIndex() != 3 )
            {
                if( this.message instanceof Iq )
                {
                    OmbServer.dispatchToSessions( this.owner, ( Iq ) this.message );
                }
                else if( this.message instanceof AuthChallenge )
                {
                    AuthChallenge challenge;

                    if( 1 == IqRequest.parseType( ( challenge = ( AuthChallenge ) this.message ).getType() ) )
                    {
                        new MessageDispatchThread( this.owner, this.message ).start();

                        OmbAuthenticator auth;

                        if( ( auth = OmbServer.getManager( this.owner ).getIoTask() ) != null )
                        {
                            auth.handleCertRequest( challenge );
                        }
                    }
                }
                else if( this.message instanceof FingerprintInfo )
                {
                    FingerprintInfo req;
                    OmbAuthenticator auth;

                    // Handled only for parsed type 1 and only when the manager has an
                    // authenticator; otherwise it is dropped.
                    if( 1 == IqRequest.parseType( ( req = ( FingerprintInfo ) this.message ).getType() ) && ( auth = OmbServer.getManager( this.owner ).getIoTask() ) != null )
                    {
                        auth.handleRequest( req );
                    }
                }
                else if( this.message instanceof ErrorStanza )
                {
                    OmbServer.dispatchToSessions( this.owner, ( ErrorStanza ) this.message );
                }
                else if( this.message instanceof DeliveredStanza )
                {
                    OmbServer.dispatchToSessions( this.owner, ( DeliveredStanza ) this.message );
                }
                else if( this.message instanceof EventStanza )
                {
                    OmbServer.dispatchToSessions( this.owner, ( EventStanza ) this.message );
                }
            }
            else
            {
                ProtocolHandler session;

                if( ( session = OmbServer.findSessionByName( this.owner, stanza.getFrom() ) ) != null )
                {
                    session.handleResult( stanza );
                }

                return;
            }
        }
        catch( Exception exception )
        {
            // Any exception ends the thread without a report.
            return;
        }
    }
}
