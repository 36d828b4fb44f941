/*
 * Handles one non-presence event on its own thread; OmbServer.onEvent starts a new one for each
 * such event. Stanzas with getToIndex() 3 go to the session waiting on their id. Other events are
 * matched by type in order, and the first match wins. Each goes either through
 * OmbServer.dispatchToSessions or, for authentication requests, to the push manager's
 * authenticator. Types that match none of the branches are ignored.
 */
package unnamed;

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
            Stanza2 stanza;

            // A stanza with getToIndex() 3 is an error. It goes only to the session with a pending
            // request named by its id. All other events are dispatched by type.
            if( !( this.message instanceof Stanza2 ) || ( stanza = ( Stanza2 ) this.message ).getToIndex() != 3 )
            {
                if( this.message instanceof Iq )
                {
                    OmbServer.dispatchToSessions( this.owner, ( Iq ) this.message );
                }
                else if( this.message instanceof AuthChallenge )
                {
                    AuthChallenge challenge;

                    // Passed on only when parseType gives 1 and the manager currently has an
                    // authenticator; otherwise the challenge is dropped.
                    if( 1 == IqRequest.parseType( ( challenge = ( AuthChallenge ) this.message ).getType() ) )
                    {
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

                    // Same rule as for the challenge above: parseType must give 1 and getIoTask
                    // must return an authenticator.
                    if( 1 == IqRequest.parseType( ( req = ( FingerprintInfo ) this.message ).getType() ) && ( auth = OmbServer.getManager( this.owner ).getIoTask() ) != null )
                    {
                        auth.handleRequest( req );
                    }
                }
                else if( this.message instanceof ErrorStanza )
                {
                    OmbServer.dispatchToSessions( this.owner, ( ErrorStanza ) this.message );
                }
                else if( this.message instanceof StanzaType6 )
                {
                    OmbServer.dispatchToSessions( this.owner, ( StanzaType6 ) this.message );
                }
                else if( this.message instanceof StanzaType40 )
                {
                    OmbServer.dispatchToSessions( this.owner, ( StanzaType40 ) this.message );
                }
            }
            else
            {
                ProtocolHandler session;

                // If no session is waiting on this id, the stanza is dropped.
                if( ( session = OmbServer.findSessionByName( this.owner, stanza.getId() ) ) != null )
                {
                    session.handleResult( stanza );
                }

                return;
            }
        }
        catch( Exception exception )
        {
            // Any exception ends the thread silently, and nothing is retried.
            return;
        }
    }
}
