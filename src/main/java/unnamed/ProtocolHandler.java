/*
 * Serves one local message connection from a client application to the push service. Each incoming
 * request is an "event" struct with a name and a transaction id. onRequest dispatches on the name
 * and replies with a struct that echoes both and adds a status. Outbound stanzas go through
 * sendMessage, which records their ids in pendingIds only when the caller's flag bits are all set
 * in eventMask. The handleResult, handleDelivered, handleChannelEvent and handleEvent callbacks
 * consume those ids and turn responses into unsolicited events. Initialize must come first: it
 * sets registration, without which most commands report status 1. Register, onConnected and the
 * disconnect and auth callbacks then move the registering and active flags that gate both commands
 * and events.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Vector;

/**
 * Answers client commands through onRequest, and is notified of responses, connection changes and
 * auth changes through the public callbacks, which turn them into events sent back over the same
 * connection.
 */
public final class ProtocolHandler extends LocalMessageHandler implements Callback2 {
    /**
     * Supplies the push manager and the duplicate-session check; the constructor rejects null, so
     * it is never null afterwards.
     */
    private OmbServer host;
    /**
     * Set by every Initialize, which replaces any earlier value, and cleared by close; while it is
     * null, checkState reports 1 and getAppId returns null.
     */
    private ClientInfo registration;
    /**
     * Ids of sent stanzas that still await a response; a callback removes the id before reporting,
     * so each response is reported at most once.
     */
    private Vector pendingIds;
    /**
     * Set by onConnected; cleared by onDisconnected, onAuthLost and Unregister; most commands and
     * events need it.
     */
    private boolean active = false;
    /**
     * Bitmask replaced by UpdateSubscription; bits used here are 2, 4, 8, 16, 32, 128, 256 and
     * 512. At its default of zero no mask-gated event is sent and sendMessage records no ids.
     */
    private int eventMask;
    /**
     * True from a successful Register until onConnected or onDisconnected; lets connection status
     * and auth events through before the session is active.
     */
    private boolean registering = false;
    /**
     * Lazily filled by parseVersion and never reset, so it reflects negotiatedVersion as it was at
     * the first call.
     */
    private int[] version = null;

    public ProtocolHandler(LocalMessageProtocolConnection connection, OmbServer host) {
        // The language requires the super call first, so the base class receives host before the
        // null check below runs.
        super(connection,host);
        if(host == null) {
            throw new NullPointerException();
        }

        this.host = host;
        this.pendingIds = new Vector();
    }

    /**
     * Splits the inherited negotiatedVersion on '.' and keeps only the first two parts, e.g.
     * "2.3.1" gives {2, 3}. A text without a dot, or with a non-numeric part, makes parseInt or
     * the index throw, and callers catch that as a generic failure.
     */
    private int[] parseVersion() {
        if(version == null) {
            String versionText = negotiatedVersion;

            String[] versionStrings = TextUtils2.split(versionText, '.');
            version = new int[2];
            version[0] = Integer.parseInt(versionStrings[0]);
            version[1] = Integer.parseInt(versionStrings[1]);
        }
        return version;
    }

    /**
     * Null before Initialize and after close, which is what the push manager lookups then receive.
     */
    public final String getAppId() {
        return registration == null ?
                null : registration.getAppId();
    }

    /**
     * Looks up the current environment at each call rather than caching it, so requests always use
     * whichever account is current. Throws reason 11 when there is none or its state is not 1;
     * callers put that reason straight into the reply status.
     */
    private RequestSender requireAccount() throws ReasonException {
        RequestSender controller = OmbServer.currentEnvironment();
        if (controller == null || controller.getState() != 1) {
            throw new ReasonException(11);
        }
        return controller;
    }

    /**
     * Synchronized so two concurrent closes cannot both run the cleanup. The base connection
     * closes first; then, only if Initialize ran, the connection listener is removed. An active
     * session whose push entry has its icon hidden also has that entry queued for removal.
     * Clearing registration makes a second close skip this block, but active is left as it was.
     */
    public final synchronized void close() {
        super.close();
        if(registration != null) {
            ConnectionController env = ConnectionController.getInstance();
            env.removeListener(this);

            // close the session
            if(active) {
                OmbPushManager counter = host.getManager();
                PushRegistration message = host.getManager().findEntry(getAppId());
                if(message != null && !message.isIconVisible()) {
                    counter.queueRemoval(message);
                }
            }
            registration = null;
        }
    }

    /**
     * Reports the affiliations of a channel; called from handleChannelSubscriptions with end set
     * to true. Needs an active session and mask bit 2. Any write or send failure is swallowed so
     * the response callback that called it is not interrupted.
     */
    final void sendChannelAffiliations(String msg_id, ResourcePath channel, TypedName[] list, boolean end) {
        if(isActive() && hasFlag(2)) {
            try {
                ConvBEBWriter out = newEvent("ChannelAffiliations");
                out.writeString("msg_id", msg_id);
                SubscriptionXml.writeChannelPath(out, channel);
                SubscriptionXml.writeAffiliations(out, list);
                out.writeBoolean("end",end);
                sendEvent(out);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Same gating as the other channel listings but on mask bit 8, and it passes false to
     * writeSubscriptions where sendSubscribedChannels passes true.
     */
    final void sendChannelSubscriptions(String msg_id, ResourcePath channel, Subscription[] list, boolean end) {
        if(isActive() && hasFlag(8)) {
            try {
                ConvBEBWriter out = newEvent("ChannelSubscriptions");

                out.writeString("msg_id", msg_id);
                SubscriptionXml.writeChannelPath(out, channel);
                SubscriptionXml.writeSubscriptions(out, list, false);
                out.writeBoolean("end",end);
                sendEvent(out);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Lists the channels subscribed for one app id; needs bit 8 and an active session, and
     * failures are swallowed.
     */
    final void sendSubscribedChannels(String msg_id, String apid, Subscription[] list, boolean end) {
        if(isActive() && hasFlag(8)) {
            try {
                ConvBEBWriter out = newEvent("SubscribedChannels");
                out.writeString("msg_id",msg_id);
                SubscriptionXml.writeAppId(out, apid);
                SubscriptionXml.writeSubscriptions(out, list, true);

                out.writeBoolean("end",end);
                sendEvent(out);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Lists the child keys under a parent channel; shares mask bit 8 with the subscription
     * listings.
     */
    final void sendChildChannels(String msg_id, ResourcePath parent, ResourceKey[] list, boolean end) {
        if(isActive() && hasFlag(8)) {
            try {
                ConvBEBWriter out = newEvent("ChildChannels");

                out.writeString("msg_id", msg_id);
                SubscriptionXml.writeChannelPath(out, parent);
                SubscriptionXml.writeItems(out, list);

                out.writeBoolean("end",end);
                sendEvent(out);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Needs only mask bit 16, not an active session, and IOException reaches the caller. A
     * notification with a null resource is delivered; one whose resource differs from the current
     * user id is dropped silently.
     */
    public final void sendPointToPoint(ChannelMessage notification) throws IOException {
        if(hasFlag(16)) {
            // only deliver notifications addressed to this user
            if(notification.resource != null &&
                    !notification.resource.equals(OmbServer.getUserId())) {
                return;
            }

            // send the packet
            ConvBEBWriter out = newEvent("PointToPoint");
            // The message is serialized for the version negotiated with the client, so older
            // clients get the layout they expect.
            notification.writeTo(out, parseVersion());
            sendEvent(out);
        }
    }

    /**
     * Needs an active session and mask bit 32; the serialized form follows the negotiated version
     * as for point-to-point.
     */
    public final void sendPubSub(ChannelMessage notification) throws IOException {
        if(isActive() && hasFlag(32)) {
            ConvBEBWriter out = newEvent("PubSub");
            notification.writeTo(out, parseVersion());
            sendEvent(out);
        }
    }

    /**
     * Result types used in this file are 1 for responses with a parsed error code, 2 for delivered
     * or empty successful responses, and 3 for receipt failures. When code is null, error_code
     * carries the value of ErrorCode.UNKNOWN, so type 2 and 3 events always send that value. Needs
     * an active session and mask bit 128.
     */
    private void sendResult(int result, String id, ErrorCode code) throws IOException { {
        if(isActive() && hasFlag(128)) {
            ConvBEBWriter out = newEvent("Result");

            out.writeShort("result_type", (short)result);
            out.writeString("result_id",id);

            int value = ErrorCode.UNKNOWN.getValue();
            if(code != null) {
                value = code.getValue();
            }
            out.writeInt("error_code",value);
            sendEvent(out);
        }
    }   }

    /**
     * Skipped unless the session is registering or active, or soft is set. Only onDisconnected
     * passes soft, after clearing both flags, so a disconnect is still reported to a session that
     * was connected. Mask bit 256 is then required.
     */
    private void sendConnStatus(int type, int code, boolean soft) throws IOException {
        if(!(registering || active || soft)) {
            return;
        }

        if(hasFlag(256)) {
            ConvBEBWriter out = newEvent("ConnStatus");
            out.writeShort("conn_status", (short)type);
            out.writeShort("reason", (short)code);
            sendEvent(out);
        }
    }

    /**
     * Uses the same mask bit 256 as connection status, and also lets the event through while
     * registering. All failures are swallowed because the callers are connection callbacks with no
     * way to report them.
     */
    private void sendAuthFailed(int type) {
        try {
            if(isActive() || this.registering) {
                if(hasFlag(256)) {
                    ConvBEBWriter out = newEvent("AuthFailed");
                    out.writeShort("auth_type", (short)type);
                    sendEvent(out);
                }
            }
        }
        catch(Exception e) { }
    }

    /**
     * Tells the client its nid is now empty without touching the nid store or pending tasks; a
     * send failure is ignored.
     */
    public final void clearNid() {
        try {
            sendNidReceived(null, true);
        }
        catch(IOException e) { }
    }
    
    /**
     * With clear false, the nid is stored for this app id and its pending query task cancelled. If
     * clearRetired then reports true, no event is sent, although the nid stays stored. With clear
     * true the event carries an empty string instead of null. Nothing happens unless the session
     * is active.
     */
    private void sendNidReceived(String nid, boolean clear) throws IOException {
        if(isActive()) {
        
            // remove any pending activities
            if(!clear) {
                String appId = getAppId();
                PendingTaskManager ptm = PendingTaskManager.getInstance();
                NidStore store = NidStore.getInstance();
                store.putNid(appId, nid);
                ptm.cancel(appId);
                if(ptm.clearRetired(appId)) {
                    return;
                }
            }
            else {
                nid = "";
            }

            // send the nid
            if(hasFlag(512)) {
                ConvBEBWriter out = newEvent("NidReceived");
                out.writeString("nid",nid);
                sendEvent(out);
            }
        }
    }

    /**
     * Public alias of isActive for callers outside the package.
     */
    public final boolean isOpen() {
        return isActive();
    }

    /**
     * Needs an active session and mask bit 512, the same bit as NidReceived; IOException reaches
     * the caller.
     */
    public final void sendNidInvalidated() throws IOException {
        if(isActive()) {
            if(hasFlag(512)) {
                sendEvent(newEvent("NidInvalidated"));
            }
        }
    }

    /**
     * True only when every bit of flag is set. With mask 42 (2|8|32), hasFlag(8) is true and
     * hasFlag(16) is false.
     */
    private boolean hasFlag(int flag) {
        return (eventMask & flag) == flag;
    }

    /**
     * The reply header is written before dispatch, so every branch only appends its own fields.
     * Command names match case-insensitively. A name that neither this chain nor
     * handleChannelRequest accepts gets no reply at all. Read failures in the header propagate to
     * the caller as exceptions.
     */
    protected final void onRequest(byte[] bytes) throws IOException {
        ConvBEBReader in = new ConvBEBReader(bytes,0,bytes.length);
        in.expectNamed("event", 14);
        String name = in.expectName("name").asAsciiString();
        long transactionId = in.expectName("trans_id").asLong();
        // Zero means success. Branches overwrite it with 1, 11, 18 from checkState, with the
        // reason of a ReasonException, or with 7 for any other failure.
        int statusCode = 0;
        // Set only by a successful Register or RegisterWebApp; it triggers scheduling after the
        // reply has been sent.
        boolean niReason = false;

        ConvBEBWriter out = new ConvBEBWriter();
        out.startStruct("event");
        out.writeAsciiString("name", name);
        out.writeULong("trans_id", transactionId);

        // The new ClientInfo is kept even when status 13 is reported because host already holds a
        // session for this app id, so later commands still see a registration.
        if ("Initialize".equalsIgnoreCase(name)) {
            String serviceId = SubscriptionXml.readServiceId(in);
            String appId = SubscriptionXml.readAppId(in);
            this.registration = new ClientInfo(serviceId, appId, 1, false);
            if(host.hasSession(appId, this)) {
                statusCode = 13;
            }
            out.writeInt("status", statusCode);
        }
        else if ("IsAppRegistered".equalsIgnoreCase(name)) {
            PushRegistration message = null;
            try {
                String appId = in.expectName("app_id").asText();
                message = host.getManager().findEntry(appId);
            }
            catch(Exception e) {
                statusCode = 7;
            }
        
            // return true if the app is registered
            out.writeInt("status", statusCode);
            if(message == null) {
                out.writeBoolean("isapp_registered", false);
            }
            else {
                out.writeBoolean("isapp_registered", true);
            }
        }
        else if ("Register".equalsIgnoreCase(name)) {
            // handleRegister writes its own status; the returned flag feeds the scheduling step
            // after the reply.
            niReason = handleRegister(in, out, false);
        }
        else if ("RegisterWebApp".equalsIgnoreCase(name)) {
            niReason = handleRegister(in, out, true);
        }
        else if ("SetOmbEnvironment".equalsIgnoreCase(name)) {
            try {
                String envName = in.expectName("omb_env_name").asString();
                ServerConfigManager config = ServerConfigManager.getInstance();
                config.setActiveConfig(envName);
            }
            catch(Exception e) {
                statusCode = 7;
            }
            out.writeInt("status", statusCode);
        }
        else if ("GetOmbEnvironment".equalsIgnoreCase(name)) {
            // Stays null when there is no active config, and the reply then carries a null name
            // with status 0.
            String configName = null;
            try {
                ServerConfig config = ServerConfigManager.getInstance().getActiveConfig();
                if(config !=  null) {
                    configName = config.getName();
                }
            }
            catch(Exception e) {
                statusCode = 7;
            }
            out.writeInt("status", statusCode);
            out.writeString("omb_env_name", configName);
        }
        else if ("ListOmbEnvironments".equalsIgnoreCase(name)) {
            // The group is always written, so on failure the client still gets an empty list
            // alongside status 7.
            Vector configList = null;
            try {
                boolean includeRnd = in.expectName("show_rnd_envs").getBoolean();
                configList = ServerConfigManager.getInstance().getConfigs(includeRnd);
            }
            catch(Exception e) {
                statusCode = 7;
            }
            out.writeInt("status", statusCode);
            out.startGroup("omb_env_list");
            if(configList != null) {
                for(int i = 0; i < configList.size(); i++) {
                    out.writeString("omb_env_name", ((ServerConfig)configList.elementAt(i)).getName());
                }
            }
            out.endGroup();

        }
        else if ("GetClientVersion".equalsIgnoreCase(name)) {
            // Requires no registration; a failure leaves version null and reports 7.
            String version = null;
            try {
                version = AppLauncher.getInstance().getConfigEntry();
            }
            catch(Exception e) {
                statusCode = 7;
            }
            out.writeInt("status", statusCode);
            out.writeString("client_version", version);
        }
        else if ("UpdateSubscription".equalsIgnoreCase(name)) {
            // Replaces the whole mask and is accepted in any state. Ids already sent keep the
            // recording decision made when they were sent.
            eventMask = in.expectName("event_subscriptions").asBitmask();
            out.writeInt("status", 0);
        }
        else if ("SendPointToPoint".equalsIgnoreCase(name)) {
            // SendPointToPoint and SendPubSub build the same message type; handleSend chooses the
            // flag from the channel path, not from which command was used.
            handleSend(new ChannelMessage(), in, out);
        }
        else if ("SendPubSub".equalsIgnoreCase(name)) {
            handleSend(new ChannelMessage(), in, out);
        }
        else if ("SendReceipt".equalsIgnoreCase(name)) {
            handleSend(new ReceiptMessage(), in, out);
        }
        else if ("Unregister".equalsIgnoreCase(name)) {
            try {
                // The session must be in a consistent state
                if(!hasRegistration()) {
                    throw new ReasonException(1);
                }

                // remove the registration
                boolean removed =
                        host.getManager().launchByName(getRegistration().getAppId());

                active = false;
                if(!removed) {
                    throw new ReasonException(18);
                }
            }
            catch(ReasonException e) {
                statusCode = e.getReason();
            }
            catch(Exception e) {
                statusCode = 7;
            }
            out.writeInt("status", statusCode);
        }
        else if("GetStored".equalsIgnoreCase(name)) {
            // Starts the stored-message thread both when active (0) and when registered but
            // inactive (18); other statuses start nothing.
            statusCode = checkState(false);
            out.writeInt("status", statusCode);
            if(statusCode == 0 || statusCode == 18) {
                // the stored messages are dispatched from another thread
                new SessionStartThread(this).start();
            }
        }
        else if("GetAccountJid".equalsIgnoreCase(name)) {
            String userId = null;
            // Needs connectivity as well as an active registration. A missing environment or
            // missing user info turns a passing check into status 11 with a null jid.
            statusCode = checkState(true);
            if(statusCode == 0) {
                RequestSender account = OmbServer.currentEnvironment();
                JabberId jid;
                if(account != null && (jid = account.getConnectionConfig().getUserInfo()) != null) {
                    userId = jid.format(false);
                }
                if(userId == null) {
                    statusCode = 11;
                }
            }
            // return the jid
            out.writeInt("status", statusCode);
            out.writeUtf16String("jid",userId);
        }
        else if("SetWakeUp".equalsIgnoreCase(name)) {
            // A missing push entry makes setIconVisible throw, which reports 7; the setting is
            // persisted only when the update succeeds.
            statusCode = checkState(false);
            if(statusCode == 0) {
                try {
                    boolean wakeUp = in.expectName("wakeup").getBoolean();
                    OmbPushManager counter = host.getManager();
                    PushRegistration message = counter.findEntry(getAppId());
                    message.setIconVisible(wakeUp);
                    counter.saveRegistrations();
                }
                catch(ReasonException e) {
                    statusCode = e.getReason();
                }
                catch(Exception e) {
                    statusCode = 7;
                }
            }
            out.writeInt("status", statusCode);
        }
        else if("GetWakeUp".equalsIgnoreCase(name)) {
            // Reports false with status 7 when the entry is missing, so the boolean is meaningful
            // only with status 0.
            statusCode = checkState(false);
            boolean wakeUp = false;
            if(statusCode == 0) {
                try {
                    OmbPushManager counter = host.getManager();
                    PushRegistration message = counter.findEntry(getAppId());
                    if(message == null) {
                        statusCode = 7;
                    }
                    else {
                        wakeUp = message.isIconVisible();
                    }
                }
                catch(Exception e) {
                    statusCode = 7;
                }
            }

            // send the xml response
            out.writeInt("status", statusCode);
            out.writeBoolean("wakeup", wakeUp);
        }
        else if("GetNid".equalsIgnoreCase(name)) {
            // nid_req_status is 1 when a stored nid exists, 2 when a new query was sent, and 3
            // otherwise. That covers a query already pending for this app and a check or lookup
            // that failed.
            statusCode = checkState(true);
            String subId = null;
            short result = 3;
            String nid = null;

            if(statusCode == 0) {
                try {
                    PendingTaskManager ptm = null;
                    NidIq nidIq = null;

                    String appId = getAppId();
                    NidStore store = NidStore.getInstance();
                    nid = store.getNid(appId);
                    if(nid != null) {
                        result = 1;
                    }
                    else {
                        // only query one at a time
                        ptm = PendingTaskManager.getInstance();
                        // Registering with the task manager admits only one outstanding query; the
                        // service id is read only after that, so a refused request leaves it
                        // unread.
                        if(ptm.register(this)) {
                            result = 2;
                            String serviceId = SubscriptionXml.readServiceId(in);
                            nidIq = new NidIq(getAppId(),serviceId);

                            RequestSender controller = requireAccount();
                            // Access details are written into the query before it is sent, and a
                            // missing account throws reason 11 here.
                            NodeConfigs.writeAccess(controller, nidIq);
                        }
                        else {
                            result = 3;
                        }
                    }

                    // trigger the nid request
                    if(nidIq != null) {
                        // Sent with flag 512, so its id is recorded for the response only when the
                        // client subscribed to nid events; the task is scheduled after the send
                        // succeeds.
                        subId = sendMessage(nidIq, 512);
                        ptm.schedule(getAppId());
                    }
                }
                catch(ReasonException e) {
                    statusCode = e.getReason();
                }
                catch(Exception e) {
                    statusCode = 7;
                }
            }

            // send the result
            out.writeInt("status", statusCode);
            out.writeString("msg_id",subId);
            out.writeShort("nid_req_status", result);
            out.writeString("nid",nid);
        }
        else if("GetReceiveAtLatest".equalsIgnoreCase(name)) {
            // Stays 0 when the check fails or the entry is missing; the missing entry surfaces as
            // status 7 through the exception it causes.
            long value = 0;
            statusCode = checkState(false);
            if(statusCode == 0) {
                try {
                    OmbPushManager counter = host.getManager();
                    PushRegistration registration = counter.findEntry(getAppId());
                    value = registration.getReceiveAtLatest();
                }
                catch(Exception e) {
                    statusCode = 7;
                }
            }
            out.writeInt("status", statusCode);
            out.writeULong("receive_at_latest", value);
        }
        else if("SetReceiveAtLatest".equalsIgnoreCase(name)) {
            // The new value is read only after the state check passes and is persisted with
            // saveRegistrations on success.
            statusCode = checkState(false);
            if(statusCode == 0) {
                try {
                    long value = in.expectName("receive_at_latest").asLong();
                    OmbPushManager counter = host.getManager();
                    PushRegistration registration = counter.findEntry(getAppId());
                    registration.setReceiveAtLatest(value);
                    counter.saveRegistrations();
                }
                catch(ReasonException e) {
                    statusCode = e.getReason();
                }
                catch(Exception e) {
                    statusCode = 7;
                }
            }
            out.writeInt("status", statusCode);
        }
        else if("Shutdown".equalsIgnoreCase(name)) {
            // Accepted in any state and always answers 0; the shutdown itself is only scheduled.
            AppLauncher.getInstance().scheduleShutdown();
            out.writeInt("status", 0);
        }
        else if("SetAudioAlert".equalsIgnoreCase(name)) {
            // Same pattern as SetWakeUp: read, update the entry for this app id, then persist; a
            // missing entry gives 7.
            statusCode = checkState(false);
            if(statusCode == 0) {
                try {
                    boolean value = in.expectName("audio_alert").getBoolean();
                    OmbPushManager counter = host.getManager();
                    PushRegistration registration = counter.findEntry(getAppId());
                    registration.setAudioAlertEnabled(value);
                    counter.saveRegistrations();
                }
                catch(ReasonException e) {
                    statusCode = e.getReason();
                }
                catch(Exception e) {
                    statusCode = 7;
                }
            }
            out.writeInt("status", statusCode);
        }
        else if("GetAudioAlert".equalsIgnoreCase(name)) {
            // Returns false with status 7 when the entry is missing or the lookup fails.
            boolean value = false;
            statusCode = checkState(false);
            if(statusCode == 0) {
                try {
                    OmbPushManager counter = host.getManager();
                    PushRegistration registration = counter.findEntry(getAppId());
                    if(registration == null) {
                        statusCode = 7;
                    }
                    else {
                        value = registration.isAudioAlertEnabled();
                    }
                }
                catch(Exception e) {
                    statusCode = 7;
                }
            }
            out.writeInt("status", statusCode);
            out.writeBoolean("audio_alert", value);
        }
        else if("GetUnreadNotificationCount".equalsIgnoreCase(name)) {
            // Needs no Initialize. It reports the value of getRegistrationType for the named app,
            // or 0 with status 7 when the entry is missing or the read fails.
            int values = 0;
            statusCode = 0;
            try {
                String appId = in.expectName("app_id").asText();
                PushRegistration registration = host.getManager().findEntry(appId);
                if(registration != null) {
                    values = registration.getRegistrationType();
                }
                else {
                    statusCode = 7;
                }
            }
            catch(Exception e) {
                statusCode = 7;
            }
            out.writeInt("status", statusCode);
            out.writeInt("get_unread_notification_count", values);
        }
        else if(handleChannelRequest(name, in, out))  {
            // the channel request was handled
        }
        else {
            // unknown command
            return;
        }

        // Reached by every handled command, including channel commands. Closes the reply struct
        // and sends it, so the client sees the status before any scheduling below.
        out.endStruct();
        bytes = out.toByteArray();
        send(bytes, 0, bytes.length);

        // after a successful registration
        if(niReason) {
            // Runs only after the reply went out, so a failure to send the reply skips the
            // scheduling.
            host.getManager().schedule(4, getAppId(), 0L);
        }
    }

    /**
     * Only Initialize makes this true and only close makes it false again.
     */
    private boolean hasRegistration() {
        return registration != null;
    }

    /**
     * True from onConnected until onDisconnected, onAuthLost or Unregister.
     */
    final boolean isActive() {
        return active && active;
    }

    /**
     * Throws reason 1, the same code checkState uses for a missing registration, so both paths
     * give the client one status.
     */
    private final ClientInfo getRegistration() throws ReasonException {
        if(registration == null) {
            throw new ReasonException(1);
        }
        return registration;
    }

    /**
     * Checks run in a fixed order and the first failure wins: 1 for no registration, 18 for
     * inactive, then 11 when request is set and there is no connection. For a registered, active,
     * offline session, checkState(false) is 0 and checkState(true) is 11.
     */
    private int checkState(boolean request) {
        int statusCode = 0;

        // The session must be in a consistent state
        if(!hasRegistration()) {
            statusCode = 1;
        }
        else if(!isActive()) {
            statusCode = 18;
        }
        else if(request) {
            // Require network connectivity for the request
            ConnectionController env = ConnectionController.getInstance();
            if(!env.isConnected()) {
                statusCode = 11;
            }
        }
        return statusCode;
    }

    /**
     * Runs the state check before knowing whether the name is a channel command. When the check
     * fails it returns true for any name, so an unknown command then gets a status reply instead
     * of being dropped. When the check passes it returns false for unknown names before writing
     * anything.
     */
    private boolean handleChannelRequest(String name, ConvBEBReader in, ConvBEBWriter out) {
        int statusCode = checkState(true);
        String msgId = null;

        // A single try covers all branches, so any read or build failure becomes status 7 or the
        // thrown reason, and msg_id stays null.
        if(statusCode == 0) {
            try {
                IqRequest iq = null;

                // Subscribe and unsubscribe share one builder; the flag only selects which element
                // is attached.
                if("SubscribeChannel".equalsIgnoreCase(name)) {
                    iq = buildSubscribeRequest(in,false);
                }
                else if("UnsubscribeChannel".equalsIgnoreCase(name)) {
                    iq = buildSubscribeRequest(in,true);
                }
                else if("CreateChannel".equalsIgnoreCase(name)) {
                    ResourcePath path = SubscriptionXml.readChannelPath(in);
                    ParseOptions config = null;
                    // The configuration is read only when the client says one is defined;
                    // otherwise null is passed to the builder.
                    if(in.expectName("cfg_defined").getBoolean()) {
                        config = SubscriptionXml.readChannelConfig(in);
                    }
                    iq = NodeConfigs.buildConfigRequest(requireAccount().getConnectionConfig(), config, path, getRegistration());
                }
                else if("ConfigureChannel".equalsIgnoreCase(name)) {
                    ResourcePath uri = SubscriptionXml.readChannelPath(in);
                    ParseOptions config = SubscriptionXml.readChannelConfig(in);
                    iq = NodeConfigs.buildConfigEvent(requireAccount().getConnectionConfig(), config, uri, getRegistration());
                }
                else if("DeleteChannel".equalsIgnoreCase(name)) {
                    ResourcePath uri = SubscriptionXml.readChannelPath(in);
                    iq = NodeConfigs.buildStringEvent(requireAccount().getConnectionConfig(),uri, getRegistration());
                }
                else if("RetrieveChannelSubscriptions".equalsIgnoreCase(name)) {
                    // An owner query for the subscriptions of one node, with null namespace and
                    // destination arguments; only the channel path is read from the request.
                    ResourcePath uri = SubscriptionXml.readChannelPath(in);
                    String ns  = null;
                    String child = null;
                    String node = uri.toString();

                    PubSubOwnerIq iq2 = SafeFileWriter.newRecord(ns,child,1);
                    NodeSubscriptions list = new NodeSubscriptions();
                    list.node = node;
                    iq2.subscriptionsElement = list;
                    
                    NodeConfigs.writeAccess(requireAccount(),iq2);
                    NodeConfigs.addNamespaces(iq2.getExtensions(), getRegistration());
                    iq = iq2;
                }
                else if("RetrieveSubscribedChannels".equalsIgnoreCase(name)) {
                    // an app-specific set of nodes
                    String apid = SubscriptionXml.readAppId(in);

                    String ns = null;
                    String child = null;
                    String node = null;

                    PubSubIq iq2 = SafeFileWriter.newSecondaryRecord(ns,child,1);
                    NodeSubscriptions list = new NodeSubscriptions();
                    list.node = node;
                    iq2.subscriptionsElement = list;

                    NodeConfigs.writeAccess(requireAccount(),iq2);

                    // tag the request with the app id
                    NodeSubscriptions elem = iq2.subscriptionsElement;
                    // The extension list is created on demand, so the app tag can be added whether
                    // or not the builder made one.
                    NameValueList nvlist = elem.extensions;
                    if(nvlist == null) {
                        elem.extensions = nvlist = new NameValueList();
                    }

                    // only retrieve nodes for the given apid
                    nvlist.add("mb:app", apid);
                    NodeConfigs.addNamespaces(iq2.getExtensions(), getRegistration());
                    iq = iq2;
                }
                else if("RetrieveChildChannels".equalsIgnoreCase(name)) {
                    ResourcePath uri = SubscriptionXml.readChannelPath(in);
                    // A discovery items query addressed to the service domain, with the channel
                    // path as its node.
                    iq = buildPubSubRequest("http://ovi.com/protocols/disco#items", uri.toString());
                }
                else if("RetrieveAffiliations".equalsIgnoreCase(name)) {
                    ResourcePath uri = SubscriptionXml.readChannelPath(in);

                    String ns = null;
                    String child = null;
                    String node = uri.toString();
                    // Same owner query shape as the subscriptions retrieval, but with an
                    // affiliations element for the node.
                    PubSubOwnerIq tmp = SafeFileWriter.newRecord(ns,child,1);
                    Affiliations list = new Affiliations();
                    list.node = node;
                    tmp.affiliations = list;
                    NodeConfigs.writeAccess(requireAccount(),tmp);
                    NodeConfigs.addNamespaces(tmp.getExtensions(), getRegistration());
                    iq = tmp;
                }
                else if("RetrieveMetadata".equalsIgnoreCase(name)) {
                    ResourcePath uri = SubscriptionXml.readChannelPath(in);
                    // Uses the same builder as child channels, with the discovery info namespace
                    // instead of items.
                    iq = buildPubSubRequest("http://ovi.com/protocols/disco#info", uri.toString());
                }
                else if("RetrieveConfiguration".equalsIgnoreCase(name)) {
                    ResourcePath uri = SubscriptionXml.readChannelPath(in);
                    String ns = null;
                    String child = null;
                    String node = uri.toString();

                    // Owner query carrying an empty configure element, which asks for the current
                    // settings of the node.
                    PubSubOwnerIq tmp = SafeFileWriter.newRecord(ns, child, 1);
                    ConfigureNode config = new ConfigureNode();
                    config.node = node;
                    tmp.configure = config;
                    NodeConfigs.writeAccess(requireAccount(),tmp);
                    NodeConfigs.addNamespaces(tmp.getExtensions(), getRegistration());
                    iq = tmp;
                }
                else if("ModifyAffiliations".equalsIgnoreCase(name)) {
                    ResourcePath uri = SubscriptionXml.readChannelPath(in);

                    String ns = null;
                    String child = null;
                    String node = uri.toString();
                    // Built with 2 where the retrieval queries above pass 1, then filled from the
                    // request.
                    PubSubOwnerIq tmp = SafeFileWriter.newRecord(ns, child, 2);
                    Affiliations list = new Affiliations();
                    list.node = node;
                    tmp.affiliations = list;
                    NodeConfigs.writeAccess(requireAccount(),tmp);
                    NodeConfigs.addNamespaces(tmp.getExtensions(), getRegistration());

                    // build the affiliations request
                    Affiliations aff = tmp.affiliations;
                    TypedName[] items = SubscriptionXml.readAffiliations(in);
                    // Each affiliation's type goes through mapIntStatus before it is sent. The
                    // entries vector is created on the first item, so an empty list leaves entries
                    // null.
                    for(int i = 0; i < items.length; i++) {
                        int affiliation = OmbServer.mapIntStatus(items[i].type);
                        PubSubAffiliation reqItem = new PubSubAffiliation(affiliation, items[i].name.toString());
                        if(aff.entries == null) {
                            aff.entries = new Vector();
                        }
                        aff.entries.addElement(reqItem);
                    }
                    iq = tmp;
                }
                else if("ModifySubscriptions".equalsIgnoreCase(name)) {
                    iq = buildModifySubscriptions(in);
                }
                else {
                    // Returns before writing status, so onRequest sends no reply for this name.
                    return false;
                }

                if(iq != null) {
                    // Channel requests use flag 128, so their responses are matched, and reported
                    // as Result or listing events, only when the client subscribed to results.
                    msgId = sendMessage(iq, 128);
                }
            }
            catch(ReasonException e) {
                statusCode = e.getReason();
            }
            catch(Exception e) {
                statusCode = 7;
            }
        }
        // Written for every recognised channel command and for every name when the state check
        // failed; msg_id is null unless the send succeeded.
        out.writeInt("status",statusCode);
        out.writeString("msg_id",msgId);
        return true;
    }

    /**
     * Addressed from the user's full jid to the account's domain, with the bare jid as subscriber.
     * The subscription mode from the request is attached as an extension on the subscribe or
     * unsubscribe element. Missing account or registration throws a ReasonException that
     * handleChannelRequest reports.
     */
    private final PubSubIq buildSubscribeRequest(ConvBEBReader in, boolean unsubscribe) throws ReasonException {
        ResourcePath path = SubscriptionXml.readChannelPath(in);
        String mod = SubscriptionXml.readToMod(in);

        ConnectionConfig account = requireAccount().getConnectionConfig();
        JabberId jid = account.getUserInfo();
        String domain = account.getClientInfo().getDomain();
        String to = jid.toFullString();
        String node = path.toString();

        String jidString = jid.format(false);
        PubSubIq iq; Subscribe list;
        if(unsubscribe) {
            iq = SafeFileWriter.newSecondaryRecord(domain, to, 2);
            Unsubscribe tmp = new Unsubscribe();
            tmp.node = node;
            tmp.jid = jidString;
            iq.unsubscribe = tmp;

            // The assignment compiles only because Unsubscribe is a Subscribe, which lets both
            // branches share the extension step below.
            list = iq.unsubscribe;
        }
        else {
            iq = SafeFileWriter.newSecondaryRecord(domain,to,2);
            Subscribe tmp = new Subscribe();
            tmp.node = node;
            tmp.jid = jidString;
            iq.publishItems = tmp;
            list = iq.publishItems;
        }

        list.getExtensions().add("mb:mod", mod);
        NodeConfigs.addNamespaces(iq.getExtensions(), getRegistration());
        return iq;
    }

    /**
     * Builds a discovery query from the user's full jid to the account domain, with the given
     * namespace and node. Its extension list is created if absent so the registration namespaces
     * can be added.
     */
    private final DiscoInfoQuery buildPubSubRequest(String namespace, String node) throws ReasonException {
        ConnectionConfig account = requireAccount().getConnectionConfig();
        JabberId jid = account.getUserInfo();
        String domain = account.getClientInfo().getDomain();
        String to = jid.toFullString();

        DiscoInfoQuery iq = new DiscoInfoQuery();
        iq.setTo(domain);
        iq.setFrom(to);
        iq.discoNamespace = namespace;
        iq.node = node;
        if(iq.extensions == null) {
            iq.extensions = new NameValueList();
        }
        NodeConfigs.addNamespaces(iq.extensions, getRegistration());
        return iq;
    }

    /**
     * Reads the channel path and then the subscription list. Each entry is turned into an element
     * with its app, mode, subscriber jid and a state mapped through mapIntStatus. An empty list
     * adds no entries.
     */
    private final PubSubOwnerIq buildModifySubscriptions(ConvBEBReader in) throws ReasonException {
        ResourcePath uri = SubscriptionXml.readChannelPath(in);
        String ns = null;
        String to = null;
        String node = uri.toString();
        PubSubOwnerIq tmp = SafeFileWriter.newRecord(ns, to, 2);
        NodeSubscriptions list = new NodeSubscriptions();
        list.node = node;
        tmp.subscriptionsElement = list;
        NodeConfigs.writeAccess(requireAccount(),tmp);
        NodeConfigs.addNamespaces(tmp.getExtensions(), getRegistration());

        // build the list of subscriptions
        NodeSubscriptions subElement = tmp.subscriptionsElement;
        Subscription[] items = SubscriptionXml.readSubscriptions(in);
        for(int i = 0; i < items.length; i++) {
            String id = items[i].app;
            String target = items[i].mod;
            String jid = items[i].subscriber.toString();
            // The state is widened to int because mapIntStatus takes an int.
            int subscription = OmbServer.mapIntStatus((int) items[i].state);

            Subscription3 entry = new Subscription3(id, target, jid, subscription);
            subElement.addSubscription(entry);
        }
        return tmp;
    }

    /**
     * Reports 1 without Initialize. When already active or registering it reports 0 without
     * reading any field, so onRequest schedules again. Fields are consumed in a fixed order, with
     * optional ones read only when the negotiated version or the web-app variant includes them.
     * Returns true exactly when the status is 0.
     */
    private boolean handleRegister(ConvBEBReader in, ConvBEBWriter out, boolean registerWebApp) {
        int statusCode = 0;
        String authCert = null;

        if(!hasRegistration()) {
            statusCode = 1;
        }
        else if(active || registering) {
            // already registered
        }
        else try {
            // name of midlet
            String midletName = in.expectName("midlet_name").asText();
            // vendor of midlet
            String midletVendor = in.expectName("midlet_vendor").asText();
            // The number and the second name are passed through to the push manager unchanged.
            int midletNumber = in.expectName("midlet_no").asInt();
            String midletNname = in.expectName("midlet_nname").asText();
            // require an auth cert
            boolean requireCert = in.expectName("auth_required").getBoolean();
            // path to cert file
            if(requireCert) {
                authCert = in.expectName("epk_file").asText();
            }
            // only present in >= 2.2
            boolean authInfo = false;
            // Clients below 2.2 do not send this field; for "2.1" authInfo stays false.
            if(SubscriptionXml.isVersionAtLeast(2,2, parseVersion())) {
                authInfo = in.expectName("req_user_auth").getBoolean();
            }

            // nna badge update is in >= 2.3 but not used
            if(SubscriptionXml.isVersionAtLeast(2,3, parseVersion())) {
                // Read only to consume it from 2.3 on; its value is discarded.
                in.expectName("nna_badge_update").getBoolean();
            }

            String webAppName = null;
            String appIconPath = null;
            String launchParam = null;
            String webLauncherName = null;
            String webLauncherVendor = null;
            // Only RegisterWebApp requests carry these five fields; for Register they stay null.
            if(registerWebApp) {
                webAppName = in.expectName("display_name").asText();
                appIconPath = in.expectName("app_icon_path").asText();
                launchParam = in.expectName("launch_param").asText();
                webLauncherName = in.expectName("launcher_midlet_name").asText();
                webLauncherVendor = in.expectName("launcher_vendor_name").asText();
            }

            // register the application
            OmbPushManager counter = host.getManager();
            // The service id comes from the registration's getVisibility and the launch url from
            // its app id, both fixed by Initialize.
            String serviceId = registration.getVisibility();
            String launchUrl = registration.getAppId();
            try {
                // Set before registerEntry so that the finally block below clears it again if
                // registration fails.
                registering = true;
                counter.registerEntry(serviceId, launchUrl, midletName, midletVendor, midletNumber, midletNname, authCert, authInfo,
                        webAppName, appIconPath, launchParam, webLauncherName, webLauncherVendor, registerWebApp);
                // the listener is removed elsewhere
                ConnectionController environment = ConnectionController.getInstance();
                // Added only after registerEntry succeeds, so onConnected and the other callbacks
                // reach this handler only for a registered app; close removes it.
                environment.addListener(this);
            }
            catch(ReasonException e) {
                // Rethrown as is to keep its specific reason; any other failure from the manager
                // or listener becomes reason 16.
                throw e;
            }
            catch(Exception e) {
                throw new ReasonException(16);
            }
        }
        catch(ReasonException e) {
            statusCode = e.getReason();
        }
        catch(Exception e) {
            statusCode = 7;
        }
        finally {
            // Any failure, including a missing registration, leaves registering false.
            if(statusCode != 0) {
                registering = false;
            }
        }

        out.writeInt("status",statusCode);
        return statusCode == 0;
    }

    /**
     * Common path for channel messages and receipts. After the state check the whole request is
     * parsed first, then a stanza is built with a fresh id and sent. Status and msg_id are always
     * appended. IOException maps to 10, a ReasonException keeps its reason, and anything else
     * becomes 7.
     */
    private void handleSend(Message notification, ConvBEBReader in, ConvBEBWriter out) {
        String msgId = null;
        int statusCode = checkState(true);

        if(statusCode == 0) {
            try {
                // always parse the entire request
                notification.readFrom(in,parseVersion());

                // The id is set on the stanza before sendMessage, which then keeps it instead of
                // drawing one from RequestCache.
                String msg_id = OmbServer.nextId();
                RequestSender account = requireAccount();
                Stanza packet = null;int flag;

                // determine the application flag
                if(notification instanceof ChannelMessage) {
                    // pubsub
                    flag = (((ChannelMessage)notification).channelPath.isSingleSegment()) ?
                        16 :
                        32;

                    PubSubIq pubSubIq = new PubSubIq(2);
                    pubSubIq.id = msg_id;

                    // set the notification fields
                    pubSubIq.setTo(account.getConnectionConfig().getClientInfo().getDomain());
                    pubSubIq.setFrom(account.getConnectionConfig().getUserInfo().toFullString());

                    NodeConfigs.addNamespaces(pubSubIq.getExtensions(), getRegistration());

                    // construct the event
                    Publish tmp = new Publish();
                    ChannelMessage notification2 = (ChannelMessage)notification;
                    String node = notification2.channelPath.toString();
                    tmp.node = node;
                    pubSubIq.subscribeOption = tmp;
                    packet = pubSubIq;

                    Publish list = pubSubIq.subscribeOption;

                    // set the notification fields
                    NameValueList value2 = list.options;
                    if(value2 == null) {
                        list.options = value2 = new NameValueList();
                    }
                    // Delivery options are sent as text: the wake-up flag as "true" or "false" and
                    // the latest send time in decimal.
                    value2.add("mb:wakeup", notification2.wakeup ? "true" : "false");
                    value2.add("mb:send-at-latest",Long.toString(notification2.sendAtLatest));
                    value2.add("mb:receipt-id",notification2.receiptId);

                    // Point-to-point carries the target resource, app and both modules; pubsub
                    // carries only the sending module, under mb:mod.
                    if(notification2.channelPath.isSingleSegment()) {
                        value2.add("mb:resource",notification2.resource);
                        value2.add("mb:toapp",notification2.toApp);
                        value2.add("mb:frommod",notification2.fromMod);
                        value2.add("mb:tomod",notification2.toMod);
                    }
                    else {
                        value2.add("mb:mod",notification2.fromMod);
                    }

                    // attach the payload
                    Item3 header = new Item3();
                    // The payload goes into one item attached to the publish element.
                    header.payload = notification2.payload;
                    list.addItem(header);
                }
                else if(notification instanceof ReceiptMessage) {
                    // Receipts use the result flag 128, so delivery reports for them follow the
                    // same subscription as other results.
                    flag = 128;

                    // construct a report stanza
                    ReceiptMessage receiptMessage = (ReceiptMessage)notification;
                    ConnectionConfig userAccount = account.getConnectionConfig();
                    String appId = getRegistration().getAppId();
                    String domain = userAccount.getClientInfo().getDomain();
                    String userId = userAccount.getUserInfo().toFullString();
                    String receiptId = receiptMessage.receiptId;
                    String to = receiptMessage.to.toString();
                    String fromModule = receiptMessage.fromMod;
                    String toModule = receiptMessage.toMod;

                    // Carries the app id from the registration and the fresh id; the last argument
                    // is an empty string.
                    packet = new MessageReceipt(domain, userId, receiptId, appId, to, receiptMessage.toApp,
                            msg_id, fromModule, toModule, "");
                }
                else {
                    // Only the two message types built in onRequest reach here; anything else
                    // reports 7.
                    throw new ReasonException(7);
                }

                // send the message
                msgId = sendMessage(packet, flag);
            }
            catch(ReasonException e) {
                statusCode = e.getReason();
            }
            catch(IOException e) {
                statusCode = 10;
            }
            catch(Exception e) {
                statusCode = 7;
            }
        }

        out.writeInt("status", statusCode);
        out.writeString("msg_id", msgId);
    }

    /**
     * Keeps an id already set on the stanza and otherwise draws one from RequestCache. A
     * ProtocolException from the send becomes reason 10. The id is returned whether or not it was
     * recorded.
     */
    private String sendMessage(Stanza packet, int msg_flag) throws ReasonException {
        String msg_id = packet.id;
        if(msg_id == null) {
            msg_id = RequestCache.nextId();
            packet.id = msg_id;
        }

        try {
            requireAccount().send(packet);
        }
        catch(ProtocolException e) {
            throw new ReasonException(10);
        }

        // remember the id to match the response
        if((msg_flag & eventMask) == msg_flag) {
            pendingIds.addElement(msg_id);
        }
        return msg_id;
    }

    /**
     * Starts an event struct with its name; the caller adds fields and must pass it to sendEvent
     * exactly once, which closes the struct.
     */
    private static final ConvBEBWriter newEvent(String name) {
        ConvBEBWriter out = new ConvBEBWriter();
        out.startStruct("event");
        out.writeAsciiString("name", name);
        return out;
    }

    /**
     * Closes the struct opened by newEvent and writes it to the connection; IOException reaches
     * the caller.
     */
    private final void sendEvent(ConvBEBWriter out) throws IOException {
        out.endStruct();
        byte[] bytes = out.toByteArray();
        send(bytes, 0, bytes.length);
    }

    /**
     * Response callbacks use this to decide whether a response belongs to this connection; a false
     * result lets the caller pass it to others.
     */
    public final boolean isPending(String id) {
        return pendingIds.contains(id);
    }

    // callbacks from the receipt handler
    public final void handleReceiptFailure(ReceiptRequest content) {
        // Unlike the other callbacks it does not consult pendingIds; it reports result type 3
        // under the receipt id and ignores failures.
        try {
            sendResult(3, content.receiptId, null);
        }
        catch(Exception e) { }
    }

    /**
     * Returns false for ids this handler did not record. The id is removed before the event is
     * sent, so a send failure returns false but the delivery is not reported again.
     */
    public final boolean handleDelivered(StanzaType6 delivered) {
        // a message has been delivered
        String msg_id = delivered.getId();
        if(!isPending(msg_id)) {
            return false;
        }

        // remove the record
        pendingIds.removeElement(msg_id);
        try {
            sendResult(2, msg_id, null);
            return true;
        }
        catch(Exception e) { }
        return false;
    }

    /**
     * Takes the error from the response itself when it is an ErrorStanza and from getError
     * otherwise. It updates the account state for auth errors, then reports result type 1. The id
     * is removed first, so the response is consumed even if reporting fails.
     */
    public final boolean handleResult(Stanza2 response) {
        String msg_id = response.getId();
        ErrorStanza errorStanza = null;

        if(!isPending(msg_id)) {
            return false;
        }
        pendingIds.removeElement(msg_id);

        try {
            ErrorCode code;
            if(response instanceof ErrorStanza) {
                errorStanza = (ErrorStanza)response;
                code = parseResultCode(errorStanza);
            }
            else {
                code = parseResultCode(response.getError());
            }
            
            updateStatus(code);
            sendResult(1, msg_id, code);
            return true;
        }
        catch (Exception e) { }
        return false;
    }

    /**
     * Acts only on the two not-authorized codes. A client-level error or a missing push entry
     * takes the authenticator offline; an app-level error with an entry resyncs that entry. The
     * return value tells whether either code matched; the callers here do not use it.
     */
    private boolean updateStatus(ErrorCode code) {
        if (code == ErrorCode.NOT_AUTHORIZED_APPLICATION ||
                code == ErrorCode.NOT_AUTHORIZED_CLIENT) {
            OmbPushManager counter = host.getManager();
            OmbAuthenticator task = counter.getIoTask();
            PushRegistration message = counter.findEntry(getAppId());

            if(message == null || code == ErrorCode.NOT_AUTHORIZED_CLIENT) {
                // sync the client and the server state
                task.setOnline(false);
            }
            else {
                task.syncRecord(message);
            }
            return true;
        }
        return false;
    }

    /**
     * Prefers the detailed error text. When there is none, or it maps to UNKNOWN, the numeric
     * condition is turned into a general condition name and mapped. A failure in that fallback
     * yields UNKNOWN.
     */
    private static ErrorCode parseResultCode(ErrorStanza rsp) {
        ErrorCode result = null;
        String spec = null;
        if((spec = rsp.getText()) != null) {
            result = ErrorCode.fromDetailed(spec);
        }

        // try to map a generic type
        if(result == null || result == ErrorCode.UNKNOWN) {
            try {
                int condition = rsp.getLimit();
                String general = StanzaErrors.getErrorConditionName(condition);
                result = ErrorCode.fromGeneral(general);
            }
            catch(Exception e) {
                result = ErrorCode.UNKNOWN;
            }
        }

        return result;
    }

    /**
     * Handles replies to channel requests sent with flag 128. Type 3 carries an error and is
     * reported as result type 1 after the auth update. Type 4 is reported as a configuration
     * event, an affiliations event, or an empty type 2 result. Other types are consumed without an
     * event. Returns false only when processing throws.
     */
    public final boolean handleChannelEvent(Iq iq) {
        String msg_id = iq.getId();
        if(!isPending(msg_id)) {
            return false;
        }
        pendingIds.removeElement(msg_id);

        try {
            switch(IqRequest.parseType(iq.getType())) {
                case 3: {
                    ErrorStanza errorStanza = iq.getError();
                    ErrorCode code = parseResultCode(errorStanza);
                    
                    updateStatus(code);
                    sendResult(1, msg_id, code);
                    return true;
                }
                case 4: {
                    // Configuration is checked before affiliations, so a reply carrying a query is
                    // always reported as configuration.
                    if(handleChannelConfiguration(iq)) {
                        return true;
                    }
                    else if(handleChannelSubscriptions(iq)) {
                        /* the event was sent */
                    }
                    else {
                        sendResult(2, msg_id, null);
                        return true;
                    }
                }
                break;
                default:
                return true;
            }
            return true;
        }
        catch(Exception e) {
        }
        return false;
    }

    /**
     * Handles replies to nid queries. Type 3 is reported as result type 1 without the auth update
     * done for channel replies. Type 4 passes the value from getNamespace to sendNidReceived,
     * which stores it. Other types are consumed silently.
     */
    public final boolean handleEvent(StanzaType40 event) {
        String msg_id = event.getId();
        if(!isPending(msg_id)) {
            return false;
        }
        pendingIds.removeElement(msg_id);

        try {
            int eventType = IqRequest.parseType(event.getType());
            switch(eventType) {
                case 3: {
                    ErrorStanza error = event.getError();
                    ErrorCode reason = parseResultCode(error);
                    sendResult(1, msg_id, reason);
                }
                break;
                case 4: {
                    sendNidReceived(event.getNamespace(), false);
                }
                break;
                default:
                    break;
            }
            return true;
        }
        catch(Exception e) { }
        return false;
    }

    /**
     * Returns true whenever the reply has a query, even if parsing or sending fails, so
     * handleChannelEvent then sends no fallback result.
     */
    private boolean handleChannelConfiguration(Iq iq) {
        ParseOptions config = null;
        ReportEvent1001 q = null;
        if((q = iq.getQuery()) != null) {
            try {
                ResourcePath uri = new ResourcePath(iq.getName());
                config = NodeConfigs.parseNodeConfig(q);
                String msg_id = iq.getId();
                sendChannelConfiguration(msg_id,uri,config);
            }
            catch(Exception e) { }
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever extras are present, even on failure. A null entry list yields a null
     * array for the event. Each affiliation code is mapped to a client role, e.g. 1 becomes 2 and
     * 4 becomes 5; unlisted codes become 1.
     */
    private boolean handleChannelSubscriptions(Iq iq) {
        EntryList q = null;
        if((q = iq.getExtras()) != null) {
            try {
                // serialize the list
                ResourcePath uri = new ResourcePath(iq.getSubject());
                TypedName[] items = null;

                if(q.entries != null) {
                    items = new TypedName[q.entries.size()];
                    for(int i = 0; i < q.entries.size(); i++) {
                        PubSubAffiliation item = (PubSubAffiliation)q.entries.elementAt(i);
                        int type;
                        // map the affiliation role to the channel role
                        switch(item.affiliation) {
                            case 1:
                            type = 2;
                            break;
                            case 2:
                            type = 1;
                            break;
                            case 3:
                            type = 0;
                            break;
                            case 4:
                            type = 5;
                            break;
                            case 5:
                            type = 4;
                            break;
                            case 6:
                            type = 3;
                            break;
                            default:
                            type = 1;
                            break;
                        }
                        items[i] = new TypedName(new Jid(item.jid), (short) type);
                    }
                }
                String msg_id = iq.getId();
                sendChannelAffiliations(msg_id,uri,items,true);
            }
            catch(Exception e) { }
            return true;
        }
        return false;
    }

    /**
     * Needs an active session and mask bit 4; IOException propagates to
     * handleChannelConfiguration, which swallows it.
     */
    private void sendChannelConfiguration(String msg_id, ResourcePath uri, ParseOptions config) throws IOException {
        if(isActive() && hasFlag(4)) {
            ConvBEBWriter out = newEvent("ChannelConfiguration");
            out.writeString("msg_id", msg_id);
            SubscriptionXml.writeChannelPath(out, uri);
            SubscriptionXml.writeChannelConfig(out, config);
            sendEvent(out);
        }
    }

    /**
     * Maps the source to a network type (2 gives 0, 3 gives 1, else -1) and the reason to a client
     * code; for example reason 6 or 7 gives 20, and unlisted reasons give 0. Sent with soft false,
     * so only a registering or active session hears about it.
     */
    public final void onChange(int app, int reason) {
        try {
            int network_type;
            switch(app) {
                case 2:
                network_type = 0;
                break;
                case 3:
                network_type = 1;
                break;
                default:
                network_type = -1;
                break;
            }

            int temp = 0;
            int nm_code = reason;
            switch(nm_code) {
                case 1:
                    temp = 17;
                    break;
                case 2:
                    temp = 3;
                    break;
                case 3:
                    temp = 2;
                    break;
                case 4:
                    temp = 19;
                    break;
                case 5:
                    temp = 21;
                    break;
                case 6:
                case 7:
                    temp = 20;
                    break;
            }
            nm_code = temp;

            sendConnStatus(network_type, nm_code, false);
        }
        catch(Exception e) { }
    }

    public final void onConnected() {
        // Both flags change before the status is sent, so the send gate sees an active session and
        // registration is complete.
        active = true;
        registering = false;
        try {
            sendConnStatus(2, 0, false);
        }
        catch(Exception e) { }
    }

    public final void onDisconnected() {
        try {
            // Flags are cleared first; soft true still lets this final status through the gate.
            active = false;
            registering = false;
            sendConnStatus(-1, 0, true);
        }
        catch(Exception e) { }
    }

    public final void onAuthFailed() {
        // Leaves active unchanged; only the event is sent.
        sendAuthFailed(1);
    }

    public final void onAuthLost() {
        // The event goes out before active is cleared so that its active-or-registering gate
        // passes.
        sendAuthFailed(2);
        active = false;
    }

    /**
     * Static package accessor for the host of a given handler.
     */
    static OmbServer getHost(ProtocolHandler socket) {
        return socket.host;
    }
    
    /**
     * Needs only an active session, not any mask bit; IOException reaches the caller.
     */
    static void notifySentStored(ProtocolHandler socket) throws IOException {
        if(socket.isActive()) {
            socket.sendEvent(newEvent("SentStored"));
        }
    }
}
