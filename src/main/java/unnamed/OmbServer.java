/*
 * Runs the local message server and gives each incoming connection its own ProtocolHandler,
 * bridging those sessions to the network connection and the push manager. Network events arrive
 * through onEvent. Channel messages carried in presences are parsed, receipted, checked against
 * two bloom filters and delivered to the session whose app id matches, with the manager as
 * fallback for wakeup messages; other events go to a MessageDispatchThread. Results reported
 * through onItems, onSubscriptions and onAffiliations are converted and sent to the session whose
 * pending request matches. The singleton is created by start4 and stopped by stop2, and reads of
 * the inherited clients vector happen under its lock.
 */
package unnamed;

import com.nokia.mid.appl.loco.LoCoMidlet;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Vector;

public final class OmbServer extends LocalMessageServer implements SyncListener, ResultListener, AffiliationsListener, DiscoListener
{
    /**
     * Assigned by start4 and read by getInstance without locking; stays null until start4 runs.
     */
    private static OmbServer instance = null;
    /**
     * Next number for nextId; starts at 1 and only grows under the class lock.
     */
    private static int idCounter = 1;
    private final OmbPushManager manager;
    private SubscriptionsParser listener1;
    private ItemsParser listener2;
    /**
     * filter1 and filter2 hold the duplicate keys of delivered messages; each is created on its
     * own named data file, and storeMessage may replace either one with a new empty filter.
     */
    private BloomFilter filter1;
    private BloomFilter filter2;
    /**
     * True when the last key went into filter1, false when it went into filter2; storeMessage uses
     * it to pick which full filter to clear.
     */
    private boolean filterSwapped = false;

    /**
     * Constructing the instance also starts the manager. Ready entries are notified before
     * start() is called.
     */
    public static synchronized void start4( LoCoMidlet service ) throws IOException
    {
        instance = new OmbServer( service );

        instance.manager.notifyReadyEntries();

        instance.start();
    }

    public static synchronized void stop2()
    {
        try
        {
            // Any exception is swallowed, including the NullPointerException raised when start4
            // has not run.
            instance.stop();
        }
        catch( Exception exception )
        {
        }
    }

    public static OmbServer getInstance()
    {
        return instance;
    }

    static synchronized String nextId()
    {
        // For example, the first call returns "omb1" and the next returns "omb2"; the class lock
        // keeps concurrent callers from getting the same number.
        return new StringBuffer().append( "omb" ).append( idCounter++ ).toString();
    }

    private OmbServer( LoCoMidlet service )
    {
        super( "nokia.ombserver", "2.[0-3]", -1, 2L );
        // From here until stop removes it, this server receives every dispatched event through
        // onEvent.
        EventDispatcher.getInstance().addListener( this );
        this.manager = OmbPushManager.getInstance();
        this.manager.start( this, this, service );
        this.filter1 = new BloomFilter( "bfilter1.dat" );
        this.filter2 = new BloomFilter( "bfilter2.dat" );
    }

    public final void stop() throws IOException
    {
        // The listener is removed first so no new event is dispatched while the server stops; the
        // manager is shut down last.
        EventDispatcher.getInstance().removeListener( this );
        super.stop();
        this.manager.shutdown();
    }

    final void registerListeners()
    {
        RequestSender controller;

        // Without a network controller nothing is registered, and both parser fields keep their
        // previous values.
        if( ( controller = ConnectionController.getInstance().getController() ) != null )
        {
            this.listener1 = new SubscriptionsParser( this );
            this.listener2 = new ItemsParser( this );

            // A parser the controller refuses is dropped, so its field stays null.
            if( !controller.register( this.listener1 ) )
            {
                this.listener1 = null;
            }

            if( !controller.register( this.listener2 ) )
            {
                this.listener2 = null;
            }

            AffiliationsParser listener;

            // The affiliations parser is a shared instance; this server subscribes to its results
            // only when the controller accepts it.
            if( controller.register( listener = AffiliationsParser.getInstance() ) )
            {
                listener.addListener( this );
            }
        }
    }

    final void unregisterListeners()
    {
        RequestSender controller;

        if( ( controller = ConnectionController.getInstance().getController() ) != null )
        {
            // Unsubscribes from the shared affiliations parser before unregistering it and both
            // parsers; with no controller nothing changes.
            AffiliationsParser listener;

            ( listener = AffiliationsParser.getInstance() ).removeListener( this );
            controller.unregister( listener );
            controller.unregister( this.listener1 );
            controller.unregister( this.listener2 );

            // Drops the references to the parsers just unregistered.
            this.listener1 = null;
            this.listener2 = null;
        }
    }

    public final void onRecordSynced( PushRegistration reg )
    {
    }

    public final void onRecordFailed( PushRegistration reg )
    {
        String appId;
        ProtocolHandler session;

        // Looks the session up by app id and tells it authentication was lost; nothing happens
        // when no session has that app id.
        if( ( session = OmbServer.this.findSessionBy(
                appId = reg.getAppId(), true, null ) ) != null )
        {
            session.onAuthLost();
        }

    }

    public final void onSyncStart()
    {
    }

    public final void onSyncEnd()
    {
    }

    /**
     * Each session is told that client authentication failed. Each element is read under the
     * sessions lock, but onAuthFailed runs outside it. The size is rechecked inside the lock
     * because the list can shrink between the loop test and the read.
     */
    public final void onAuthFailure()
    {
        ProtocolHandler session;
        final Vector sessions = this.clients;

        for( int i = 0; i < sessions.size(); i++ )
        {
            synchronized( sessions )
            {
                if( i >= sessions.size() )
                {
                    return;
                }
                session = ( ProtocolHandler ) sessions.elementAt( i );
            }

            session.onAuthFailed();
        }
    }

    public final void onEvent( Event event )
    {
        // Only presences are handled on the caller's thread; every other event goes to the else
        // branch below.
        if( event instanceof Presence )
        {
            final Presence presence = ( Presence ) event;
            String msgTxt = presence.text;

            // Presences with any other priority are ignored.
            if( presence.priority == 4 )
            {
                // A presence with a receipt only reports a receipt failure to the session of the
                // receipt's target app, and it carries no channel message.
                if( presence.receipt != null )
                {
                    ReceiptRequest req = presence.receipt;
                    String app = req.toApp;

                    ProtocolHandler session;

                    if( ( session = findSessionBy( app, true, null ) ) != null )
                    {
                        session.handleReceiptFailure( req );
                    }

                    return;
                }

                Element1003 extension = presence.extension;
                // status is parsed into the Jid named payload and is also sent later as the
                // receipt transaction id; show is parsed into the target Jid toUser.
                Jid payload = new Jid( presence.status );
                Jid toUser = new Jid( presence.show );
                String ns = extension.resolve( "xmlns:mb" );

                // Handled only when the extension declares "xmlns:mb" and the target has no
                // resource, or a resource equal to getUserId() ignoring case. getUserId() returns
                // the resource the connection is bound to.
                if( ns != null && ( toUser.resource == null || toUser.resource.equalsIgnoreCase( getUserId() ) ) )
                {
                    Items pubsubItem = extension.item;
                    // The mb: attributes land in variables of matching names except two:
                    // mb:frommod goes into toMod and mb:tomod into fromMod. Both keep that
                    // placement in the ChannelMessage constructor and in reportEvent.
                    String id = pubsubItem.resolve( "mb:resource" );
                    boolean wakeup = RecordReader.objectsEqual( pubsubItem.resolve( "mb:wakeup" ), "true" );
                    ResourcePath nodePath = new ResourcePath( pubsubItem.node );
                    String toApp = pubsubItem.resolve( "mb:toapp" );
                    String fromApp = pubsubItem.resolve( "mb:fromapp" );
                    Vector channelItems = pubsubItem.items;
                    // resourceId comes from mb:receipt-id and is stored in the message; receiptId
                    // comes from mb:stack-receipt-id and only decides whether a receipt is sent.
                    String resourceId = pubsubItem.resolve( "mb:receipt-id" );
                    String receiptId = pubsubItem.resolve( "mb:stack-receipt-id" );
                    String toMod = pubsubItem.resolve( "mb:frommod" );
                    String fromMod = pubsubItem.resolve( "mb:tomod" );

                    String messageTitle = null;
                    String subtitle = null;
                    String adTypeDescription = null;
                    String msgIconUri = null;
                    boolean priority = false;

                    // Only the first item is read; with no items nothing is delivered, stored or
                    // receipted.
                    if( channelItems != null && channelItems.size() > 0 )
                    {
                        Item3 first = ( Item3 ) channelItems.elementAt( 0 );
                        String publisher = first.resolve( "publisher" );
                        String timeStr = first.resolve( "timestamp" );
                        // Stays 0 when the item has no timestamp, and that 0 then becomes part of
                        // the duplicate key.
                        long timestamp = 0L;
                        Jid pub = null;

                        if( timeStr != null )
                        {
                            timestamp = MiscUtils.parseIsoDate( timeStr );
                        }

                        if( publisher != null )
                        {
                            pub = new Jid( publisher );
                        }

                        Payload contentPayload = null;
                        XmlElement node = first.parser;

                        if( node != null )
                        {
                            XmlElement embedded;

                            if( ( embedded = node.findChildInNamespace( "payload", "mb:" ) ) != null )
                            {
                                String contentType = embedded.getAttribute( "ctype" );
                                String contentValue = embedded.getText();
                                String encoding = embedded.getAttribute( "enc" );

                                if( contentValue != null )
                                {
                                    try
                                    {
                                        // Text is unescaped only when there is no encoding or the
                                        // encoding is "string"; for any other encoding the raw
                                        // text goes to Payload with that encoding.
                                        if( encoding == null || "string".equals( encoding ) )
                                        {
                                            contentValue = XmlUnescaper.unescape( contentValue );
                                        }

                                        // If unescaping or Payload construction throws,
                                        // contentPayload stays null and the message is still
                                        // built.
                                        contentPayload = new Payload( contentValue, contentType, encoding );
                                    }
                                    catch( Exception exception )
                                    {
                                    }
                                }
                            }

                            messageTitle = node.getChildText( "title", "mb:" );
                            subtitle = node.getChildText( "subtitle", "mb:" );
                            adTypeDescription = node.getChildText( "type", "mb:" );
                            msgIconUri = node.getChildText( "icon", "mb:" );
                            // isAlert is set whenever an mb: alert child exists; its content is
                            // not read.
                            priority = ( embedded = node.findChildInNamespace( "alert", "mb:" ) ) != null;
                        }

                        try
                        {
                            ChannelMessage message;

                            // Only a single-segment node keeps the mb:resource id; deliver uses
                            // the same test to choose point-to-point over pubsub sending.
                            if( nodePath.isSingleSegment() )
                            {
                                message = new ChannelMessage( payload, fromApp, toMod, toUser, toApp, fromMod, msgTxt, nodePath, pub, timestamp, contentPayload, resourceId, wakeup, -1L, id );
                            }
                            else
                            {
                                message = new ChannelMessage( payload, fromApp, toMod, toUser, toApp, fromMod, msgTxt, nodePath, pub, timestamp, contentPayload, resourceId, wakeup, -1L, null );
                            }

                            message.title = messageTitle;
                            message.subtitle = subtitle;
                            message.type = adTypeDescription;
                            message.iconUri = msgIconUri;
                            message.isAlert = priority;

                            // The receipt is sent before the duplicate check and regardless of it,
                            // so a repeated message is receipted again.
                            if( !MiscUtils.isBlank( receiptId ) )
                            {
                                this.reportEvent( presence.status, fromApp, toMod, fromMod, receiptId );
                            }

                            // Messages already recorded in either bloom filter are treated as duplicates.
                            StringBuffer buffer = new StringBuffer();
                            // Key example: fromApp "app", text "hi" and timestamp 1500 give
                            // "apphi1500". A null part appends "null", and the appended timestamp
                            // digits mean the key is never empty.
                            buffer.append( fromApp );
                            buffer.append( msgTxt );
                            buffer.append( timestamp );
                            String key = buffer.toString();
                            boolean foundInBloom = false;
                            String chk = key;

                            if( !MiscUtils.isBlank( chk ) )
                            {
                                // A key found in either filter marks the message as already seen;
                                // the older filter keeps counting until storeMessage clears it.
                                foundInBloom = foundInBloom || this.filter1.contains( chk );
                                foundInBloom = foundInBloom || this.filter2.contains( chk );
                            }

                            if( !foundInBloom )
                            {
                                this.deliver( message );
                                // The key is stored only after deliver returns, so an exception
                                // thrown from deliver leaves the message unrecorded.
                                this.storeMessage( key );
                            }

                            return;
                        }
                        catch( Exception exception )
                        {
                            // Any failure while building or delivering the message ends handling
                            // silently.
                            return;
                        }
                    }
                }
            }
        }
        else
        {
            // Each such event runs on a new thread, so separate events may be processed
            // concurrently and in any order.
            new MessageDispatchThread( this, event ).start();
        }
    }

    public final LocalMessageHandler createHandler( LocalMessageProtocolConnection nmpc )
    {
        // Each new connection gets its own handler bound to this server.
        return new ProtocolHandler( nmpc, this );
    }

    public final OmbPushManager getManager()
    {
        return this.manager;
    }

    public final ProtocolHandler findSession( String appId )
    {
        return findSessionBy( appId, true, null );
    }

    public final boolean hasSession( String appId, ProtocolHandler except )
    {
        // True when some session other than except uses appId; except is compared by reference,
        // and null excludes nothing.
        return findSessionBy( appId, true, except ) != null;
    }

    private ProtocolHandler findSessionBy( String id, boolean byAppId, ProtocolHandler except )
    {
        // A null id matches nothing.
        if( id == null )
        {
            return null;
        }

        ProtocolHandler session;
        final Vector sessions = this.clients;

        // The whole scan holds the clients lock, so the list cannot change mid-search; the first
        // match in list order wins.
        synchronized( sessions )
        {
            for( int i = 0; i < sessions.size(); i++ )
            {
                if( ( session = ( ProtocolHandler ) sessions.elementAt( i ) ) != except )
                {
                    // byAppId compares against getAppId; otherwise isPending decides, which is how
                    // result callbacks and error routing find the session waiting on an id.
                    if( byAppId )
                    {
                        if( id.equals( session.getAppId() ) )
                        {
                            return session;
                        }

                    }
                    else if( session.isPending( id ) )
                    {
                        return session;
                    }

                }
            }

            return null;
        }
    }

    private void deliver( ChannelMessage message )
    {
        ProtocolHandler session;

        // A wakeup message goes to the manager when no active session exists for its target app or
        // when sending fails with IOException; a message without wakeup is dropped in those cases.
        if( ( session = findSessionBy( message.toApp, true, null ) ) != null && session.isActive() )
        {
            try
            {
                if( message.channelPath.isSingleSegment() )
                {
                    session.sendPointToPoint( message );
                }
                else
                {
                    session.sendPubSub( message );
                }
            }
            catch( IOException iOException )
            {
                if( message.wakeup )
                {
                    this.manager.handleMessage( message );
                }
            }

        }
        else if( message.wakeup )
        {
            this.manager.handleMessage( message );
        }
    }

    public final void onItems( String requestId, String senderApp, ItemInfo[] items, int length, boolean end )
    {
        ProtocolHandler session;

        // senderApp is matched with isPending, not against app ids; with no match the items are
        // dropped.
        if( ( session = findSessionBy( senderApp, false, null ) ) != null )
        {
            // Only the first length entries of items are converted, so items must hold at least
            // that many.
            ResourceKey[] f = new ResourceKey[ length ];

            for( int i = 0; i < f.length; i++ )
            {
                ResourcePath path = null;

                if( items[ i ].node != null )
                {
                    path = new ResourcePath( items[ i ].node );
                }

                // A null node gives a null path.
                f[ i ] = new ResourceKey( path, items[ i ].name, NodeConfigs.toAccessCode( items[ i ].type ) );
            }

            session.sendChildChannels( senderApp, new ResourcePath( requestId ), f, end );
        }
    }

    public final void onSubscriptions( String requestId, String childNode, String senderApp, Subscription3[] subscriptions, int length, boolean end )
    {
        ProtocolHandler session;

        if( ( session = findSessionBy( senderApp, false, null ) ) != null )
        {
            Subscription[] f = new Subscription[ length ];

            for( int i = 0; i < f.length; i++ )
            {
                ResourcePath subNode = null;

                if( subscriptions[ i ].node != null )
                {
                    subNode = new ResourcePath( subscriptions[ i ].node );
                }

                Jid jid = new Jid( subscriptions[ i ].jid );
                short state;

                // Subscription state 2 becomes 1 and state 3 becomes 2; any other state, for
                // example 5, becomes 0.
                switch( subscriptions[ i ].state )
                {
                case 2:
                    state = 1;
                    break;

                case 3:
                    state = 2;
                    break;

                default:
                    state = 0;
                    break;
                }

                f[ i ] = new Subscription( jid, subscriptions[ i ].app, subscriptions[ i ].module, state, subNode );
            }

            // With a child node, the results go out through sendChannelSubscriptions for that
            // path; otherwise through sendSubscribedChannels under requestId.
            if( childNode != null )
            {
                session.sendChannelSubscriptions( senderApp, new ResourcePath( childNode ), f, end );
            }
            else
            {
                session.sendSubscribedChannels( senderApp, requestId, f, end );
            }
        }
    }

    public final void onAffiliations( String senderApp, String nodePath, PubSubAffiliation[] affiliations, int length, boolean end )
    {
        ProtocolHandler session;

        // The session is found by pending id, as in onItems.
        if( ( session = findSessionBy( senderApp, false, null ) ) != null )
        {
            TypedName[] convertedAttachments = convertAttachments( affiliations, length );

            session.sendChannelAffiliations( senderApp, new ResourcePath( nodePath ), convertedAttachments, end );
        }
    }

    /**
     * Mapping: 0→3, 1→2, 2→1, 3→6, 4→5, 5→4, the inverse of convertAttachments. Any other value
     * throws IllegalArgumentException.
     */
    static final int mapIntStatus( short status )
    {
        switch( status )
        {
        case 0:
            return 3;

        case 1:
            return 2;

        case 2:
            return 1;

        case 4:
            return 5;

        case 5:
            return 4;

        case 3:
            return 6;
        }

        throw new IllegalArgumentException();
    }

    private static TypedName[] convertAttachments( PubSubAffiliation[] source, int length )
    {
        // The array always has length slots, even when some conversions fail.
        TypedName[] result = new TypedName[ length ];

        for( int i = 0; i < result.length; i++ )
        {
            // Each entry converts on its own: an unknown affiliation or a failing Jid leaves that
            // slot null, and the loop goes on.
            try
            {
                Jid jid = new Jid( source[ i ].jid );
                int affiliationType;

                // Affiliation 1 becomes 2, 3 becomes 0, 4 becomes 5, 5 becomes 4 and 6 becomes 3;
                // for example, affiliation 2 throws and leaves its slot null.
                switch( source[ i ].affiliation )
                {
                case 1:
                    affiliationType = 2;
                    break;

                case 3:
                    affiliationType = 0;
                    break;

                case 4:
                    affiliationType = 5;
                    break;

                case 5:
                    affiliationType = 4;
                    break;

                case 6:
                    affiliationType = 3;
                    break;

                default:
                    throw new IllegalArgumentException();
                }

                result[ i ] = new TypedName( jid, ( short ) affiliationType );
            }
            catch( Exception exception )
            {
            }
        }

        return result;
    }

    static final int mapIntStatus( int status )
    {
        // 1 maps to 2 and 2 maps to 3; every other value, for example 0 or 7, maps to 1.
        switch( status )
        {
        case 1:
            return 2;

        case 2:
            return 3;
        }

        return 1;
    }

    static RequestSender currentEnvironment()
    {
        // Returns null when no network controller exists.
        return ConnectionController.getInstance().getController();
    }

    static String getUserId()
    {
        RequestSender env;
        String resource = null;

        ConnectionConfig config;

        // The result is null when there is no controller or no connection config.
        if( ( env = ConnectionController.getInstance().getController() ) != null && ( config = env.getConnectionConfig() ) != null )
        {
            resource = config.getUserResource();
        }

        return resource;
    }

    // Alternates between two bloom filters; when both are full the older one is cleared.
    private void storeMessage( String id )
    {
        // A blank id is never stored; otherwise the loop exits only through a return after an add.
        while( !MiscUtils.isBlank( id ) )
        {
            boolean filter1Free = !this.filter1.isFull();
            boolean filter2Free = !this.filter2.isFull();

            // Trace: filter1 fills first, then keys go to filter2 with filterSwapped false. When
            // both are full, filter1 is cleared and reused, setting filterSwapped true. When both
            // fill again, filter2 is cleared. The cleared filter is always the one not written
            // last.
            if( filter1Free )
            {
                this.filter1.add( id );
                this.filterSwapped = true;
                return;
            }

            if( filter2Free )
            {
                this.filter2.add( id );
                this.filterSwapped = false;
                return;
            }

            // The last add went to filter1, so filter2 is the older one: it is cleared and the
            // call repeats, landing in the new filter2.
            if( this.filterSwapped )
            {
                this.filter2.delete();
                this.filter2 = new BloomFilter( "bfilter2.dat" );
                this.storeMessage( id );
                return;
            }

            // Otherwise filter1 is the older one; it is cleared, and the next pass of the loop
            // stores into it.
            this.filter1.delete();
            this.filter1 = new BloomFilter( "bfilter1.dat" );
        }
    }

    private void reportEvent( String transactionID, String fromAppID, String fromModuleID, String toAppID, String toModule )
    {
        try
        {
            // Nothing is sent without a controller, and any exception is swallowed, so a receipt
            // failure never affects delivery.
            if( ConnectionController.getInstance().getController() != null )
            {
                ConnectionConfig config = ConnectionController.getInstance().getController().getConnectionConfig();
                String baseUrl = config.getClientInfo().getDomain();
                String deviceId = config.getUserInfo().toFullString();
                String lang = "";

                String token = config.getClientInfo().getStackName();
                // Each receipt carries a fresh nextId value. Arguments bind by position, so the
                // caller's fromMod arrives as toAppID and receiptId as toModule.
                MessageReceipt event = new MessageReceipt( baseUrl, deviceId, lang, token, transactionID, fromAppID, nextId(), toAppID, fromModuleID, toModule );
                ConnectionController.getInstance().getController().send( event );
            }
        }
        catch( Exception exception )
        {
        }
    }

    static ProtocolHandler findSessionByName( OmbServer server, String name )
    {
        // Matches by pending id, not by app id; MessageDispatchThread uses this for stanzas with
        // getToIndex() 3.
        return server.findSessionBy( name, false, null );
    }

    static void dispatchToSessions( OmbServer server, Stanza2 message )
    {
        // Offers the message to sessions in list order until one reports it handled; the lock is
        // held only to read each element, so the handler calls run unlocked.
        ProtocolHandler session = null;
        boolean handled = false;
        Vector sessions = server.clients;

        for( int i = 0; i < sessions.size(); i++ )
        {
            synchronized( sessions )
            {
                if( i >= sessions.size() )
                {
                    break;
                }
                session = ( ProtocolHandler ) sessions.elementAt( i );
            }

            // Only Iq, StanzaType6 and StanzaType40 are offered; for any other type handled stays
            // false and no session method is called.
            if( message instanceof Iq )
            {
                handled = session.handleChannelEvent( ( Iq ) message );
            }
            else if( message instanceof StanzaType6 )
            {
                StanzaType6 msg = ( StanzaType6 ) message;
                // A StanzaType6 counts only when getToIndex() is 4. Otherwise it is never
                // handled and every session is tried.
                boolean isActualRef = msg.getToIndex() == 4;

                handled = isActualRef && session.handleDelivered( msg );
            }
            else if( message instanceof StanzaType40 )
            {
                handled = session.handleEvent( ( StanzaType40 ) message );
            }

            if( handled )
            {
                break;
            }
        }
    }

    static OmbPushManager getManager( OmbServer server )
    {
        // Static accessor used by MessageDispatchThread to reach the authenticator.
        return server.manager;
    }

}
