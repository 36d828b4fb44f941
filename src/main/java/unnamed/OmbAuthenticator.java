/*
 * Authenticates the client and each push registration with the server over a RequestSender, and
 * keeps those results fresh. A full sync first checks the client certificate. It then
 * authenticates every enabled registration that is initialized or badge-updated, reporting
 * progress to the SyncListener. A success that carries a validUntil value schedules a RefreshTask
 * on the DelayedTaskRunner, and that task reruns the sync. start must run first because it creates
 * the runner, and the running counter shows whether any sync is in progress.
 */
package unnamed;

import java.io.IOException;

public final class OmbAuthenticator
{

    /**
     * All three collaborators are required; if any is null the constructor throws
     * NullPointerException before storing any of them.
     */
    OmbAuthenticator(RequestSender sender, OmbPushManager pushManager, SyncListener syncListener)
    {
        running = 0;
        if(syncListener == null || pushManager == null || sender == null)
        {
            throw new NullPointerException();
        } else
        {
            transport = sender;
            recordStore = pushManager;
            listener = syncListener;
            return;
        }
    }

    /**
     * A registration without a fingerprint counts as synced. running is counted down on every exit path.
     */
    final boolean syncRecord(PushRegistration registration)
    {
        if(!registration.hasFingerprint())
            return true;
        enterRunning();
        boolean authenticated;
        try
        {
            String appId = registration.getAppId();
            // These stored bytes act as the signing key if the server answers with a challenge.
            byte data[] = registration.readStoredBytes();
            authenticated = authenticate(appId, registration.getFingerprint(), data);
            if(authenticated)
            {
                // Marking a pending refresh makes queueSync skip this registration from then on.
                registration.setPendingRefresh(true);
                listener.onRecordSynced(registration);
            }
        }
        catch(Exception exception)
        {
            // An Exception is reported to the listener as a failure and yields false. Any other
            // throwable is rethrown once the counter has been decremented.
            leaveRunning();
            listener.onRecordFailed(registration);
            return false;
        }
        catch(Throwable throwable)
        {
            leaveRunning();
            throw throwable;
        }
        leaveRunning();
        if(!authenticated)
            listener.onRecordFailed(registration);
        return authenticated;
    }

    final void start()
    {
        // The runner has to exist before performSync, because a successful authentication
        // schedules a refresh on it.
        scheduler = new DelayedTaskRunner(5, "OmbAuthenticatorTaskHandler");
        performSync();
    }

    public final boolean isRunning()
    {
        return running > 0;
    }

    private synchronized void enterRunning()
    {
        running++;
    }

    private synchronized void leaveRunning()
    {
        running--;
    }

    /**
     * Answers a server request for a certificate by fingerprint. A matching registration supplies
     * its own bytes, and the client's own fingerprint gets the bundled certificate. Any other
     * fingerprint gets a reply without a certificate, and on an error no reply is sent.
     */
    final void handleRequest(FingerprintInfo request)
    {
        String fingerprint = request.getFingerprint();
        try
        {
            PushRegistration registration = recordStore.findEntryById(fingerprint);
            byte certificate[] = null;
            if(registration == null)
            {
                if(RecordReader.objectsEqual(fingerprint, getCertificate()))
                    certificate = CertificateLoader.readCertificateBytes();
            } else
            {
                certificate = registration.readCertificateBytes();
            }
            PubkeyIq reply;
            if(certificate != null)
                reply = new PubkeyIq(request, certificate);
            else
                reply = new PubkeyIq(request);
            transport.send(reply);
        }
        catch(Exception exception) { }
    }

    /**
     * Clears the queued tasks and drops the refresh reference. The runner itself stays, so later
     * queueSync calls still schedule work.
     */
    final synchronized void stop()
    {
        if(scheduler != null)
        {
            scheduler.clearTasks();
            pendingRefresh = null;
        }
    }

    /**
     * Answers a challenge that arrives on its own with the client certificate, signed with the
     * signing key. The true flag builds the request in standalone form.
     */
    final void handleCertRequest(AuthChallenge challenge)
    {
        try
        {
            String certificate = CertificateLoader.getCertificateText();
            byte key[] = CertificateLoader.getSigningKey();
            AuthIq request = buildSignedRequest(challenge, certificate, key, true);
            transport.send(request);
        }
        catch(Exception exception) { }
    }

    /**
     * Going offline cancels any pending refresh. In both cases a sync is then tried, and it
     * returns at once when no network is active.
     */
    final void setOnline(boolean online)
    {
        if(!online)
            cancelRefresh();
        performSync();
    }

    private String getCertificate()
        throws IOException
    {
        if(cachedCertificate == null)
            cachedCertificate = CertificateLoader.getCertificateText();
        return cachedCertificate;
    }

    public final boolean verifyCertificate()
    {
        try
        {
            byte key[] = CertificateLoader.getSigningKey();
            if(authenticate(null, getCertificate(), key))
                return true;
            else
                return false;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Returns early, making no listener calls, when no network is active. A failed certificate
     * check calls only onAuthFailure. onSyncEnd follows onSyncStart even when an exception stops
     * the loop. The finally block lowers running on every path, including the early returns.
     */
    private void performSync()
    {
        enterRunning();
        boolean started = false;
        try
        {
            if(!OmbPushManager.hasActiveNetwork())
                return;
            byte key[] = CertificateLoader.getSigningKey();
            if(!authenticate(null, getCertificate(), key))
            {
                listener.onAuthFailure();
                return;
            }
            listener.onSyncStart();
            started = true;
            PushRegistration registrations[] = recordStore.getEntries();
            for(int i = 0; i < registrations.length; i++)
                if(registrations[i].isEnabled() && (registrations[i].isInitialized() || registrations[i].isBadgeUpdated()))
                    syncRecord(registrations[i]);

            listener.onSyncEnd();
        }
        catch(Exception exception)
        {
            if(started)
                listener.onSyncEnd();
        }
        finally
        {
            leaveRunning();
        }
    }

    /**
     * Sends a fingerprint auth request. A direct success is used as it is, and a challenge is
     * answered once with a signed request. A missing or unexpected response, or any exception,
     * yields false.
     */
    private boolean authenticate(String appId, String fingerprint, byte key[])
    {
        AuthSuccess result;
        try
        {
            ConnectionConfig config = transport.getConnectionConfig();
            String jid = config.getUserInfo().format(true);
            String domain = config.getClientInfo().getDomain();
            AuthFingerprintIq request = new AuthFingerprintIq(jid, domain, null, fingerprint, appId);
            Event response = transport.sendRequest(request);
            if(response == null)
                throw new IOException();
            if(response instanceof AuthSuccess)
            {
                result = (AuthSuccess)response;
            } else
            {
                if(!(response instanceof AuthChallenge))
                    throw new IOException();
                // The server asks for a signed answer to its challenge
                AuthIq signedRequest = buildSignedRequest((AuthChallenge)response, fingerprint, key, false);
                Event reply = transport.sendRequest(signedRequest);
                if(reply == null)
                    throw new IOException();
                if(!(reply instanceof AuthSuccess))
                    throw new IOException();
                result = (AuthSuccess)reply;
            }
        }
        catch(Exception exception)
        {
            return false;
        }
        // A validUntil of -1 schedules nothing; any other value goes to the runner as the delay.
        if(result != null && result.isSuccess())
        {
            if(result.getValidUntil() != -1L)
                scheduleRefresh(result.getValidUntil());
            return true;
        }
        return false;
    }

    /**
     * Only one refresh is pending at a time, and a new one cancels the one before it.
     */
    private synchronized void scheduleRefresh(long delay)
    {
        cancelRefresh();
        pendingRefresh = new RefreshTask(this);
        scheduler.schedule(pendingRefresh, delay);
    }

    private synchronized void cancelRefresh()
    {
        if(pendingRefresh != null)
        {
            scheduler.cancel(pendingRefresh);
            pendingRefresh = null;
        }
    }

    /**
     * Each request gets a fresh client nonce. The signature covers the challenge nonce, '<' and
     * the client nonce, and the algorithm label is fixed.
     */
    private static AuthIq buildSignedRequest(AuthChallenge challenge, String certificate, byte key[], boolean standalone)
        throws IOException
    {
        String nonce = CertificateLoader.getNonce();
        String signature = CertificateLoader.signMessage(challenge.getNonce(), nonce, key);
        return new AuthIq(standalone, null, challenge, certificate, nonce, signature, "RSA-SHA512");
    }

    /**
     * Does nothing before start, or for a registration without a fingerprint or one already
     * pending refresh. Otherwise syncRecord runs on the runner with no delay.
     */
    public final void queueSync(PushRegistration registration)
    {
        if(scheduler == null)
            return;
        if(!registration.hasFingerprint() || registration.isPendingRefresh())
        {
            return;
        } else
        {
            scheduler.schedule(new SyncTask(this, registration), 0L);
            return;
        }
    }

    private RequestSender transport;
    private final OmbPushManager recordStore;
    private SyncListener listener;
    private DelayedTaskRunner scheduler;
    /**
     * The refresh currently scheduled, or null; it is set and cleared under this object's lock.
     */
    private RefreshTask pendingRefresh;
    private String cachedCertificate;
    /**
     * The number of performSync and syncRecord calls in progress.
     */
    private int running;
}
