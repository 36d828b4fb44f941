/*
 * Keeps one account-service connection and the last fetched NID, and moves between SessionState
 * objects that decide when to connect, sign in, sign out or disconnect. States reach back into the
 * session through the static helpers. Every change goes through transition, which stops the old
 * state, sets the new state's owner and starts it. refresh reconnects if needed, re-reads the NID
 * and tells the event source when it changed.
 */
package unnamed;

public final class NidSession implements ActionItem, SignOutListener {
    private synchronized void connect() {
        // Opens a new connection only when none exists or the current one is closed; the new
        // connection starts unflagged.
        if (connection == null || !connection.isOpen()) {
            disconnect();
            flagged = false;
            connection = LoginSettings.createConfig(true, this);
        }
    }

    private AccountService connection;

    private SessionEventSource listener;

    private SessionState state;

    private boolean closed = false;

    /**
     * True after ProbeState signs in on the current connection. IdleState signs out only when it
     * is set, and dropping the connection clears it.
     */
    private boolean flagged = false;

    private String nidCache;

    public final synchronized void close() {
        AppLauncher.getInstance().removeTask(this);
        closed = true;
        if (state != null) {
            state.stop();
            state = null;
        }
        disconnect();
    }

    /**
     * Among the shown states only ActiveState reads stale, which makes it ignore the next event 1.
     */
    final synchronized void markStale() {
        if (state != null) {
            state.stale = true;
        }
    }

    public final void activate() {
        AppLauncher.getInstance().removeTask(this);
        if (state == null) {
            transition(new IdleState());
        }
    }

    public final synchronized String getNid() {
        return nidCache;
    }

    /**
     * Returns false without probing when closed or while a probe is already the current state;
     * otherwise returns the result of the sign-in.
     */
    public final synchronized boolean requestNid() {
        if (closed) {
            return false;
        }
        if (state instanceof ProbeState) {
            return false;
        }
        final ProbeState probeAttempt = new ProbeState();
        transition(probeAttempt);
        return probeAttempt.probe();
    }

    public final synchronized void reset() {
        transition(new IdleState());
    }

    public final synchronized byte[] fetchBytes(String uri) {
        if (closed) {
            return null;
        }
        // Outside ActiveState, a successful requestNid has already moved the session to
        // ActiveState before the digest is made.
        if (!(state instanceof ActiveState) && !requestNid()) {
            return null;
        }
        try {
            return connection.createDigest(uri, "ISO-8859-1");
        } catch (Exception e) {
            disconnect();
            transition(new IdleState());
            return null;
        }
    }

    public NidSession(SessionEventSource circuit) {
        if (circuit == null) {
            throw new NullPointerException();
        }
        AppLauncher.getInstance().addTask(this);
        listener = circuit;
        // The cache starts null, so a first fetch that returns an NID notifies the listener.
        refresh(true);
    }

    private synchronized void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
            flagged = false;
        }
    }

    public final void onEvent(int param0) {
        SessionState current = state;
        // Among the shown states only ActiveState is a SignOutListener.
        if (current instanceof SignOutListener) {
            ((SignOutListener) current).onEvent(param0);
        }
    }

    private synchronized void transition(SessionState s) {
        if (state != null) {
            // Re-entering the same state class while it is active does nothing, so reset() in an
            // active IdleState is a no-op.
            if (state.getClass() == s.getClass() && state.active) {
                return;
            }
            try {
                state.stop();
            } catch (Exception e) {
            }
        }
        state = s;
        // owner must be set before start, because the start methods use it.
        s.owner = this;
        try {
            s.start();
        } catch (Exception e) {
        }
    }

    final synchronized String refresh(boolean notifyListener) {
        connect();
        String previous = nidCache;
        nidCache = fetchNid();
        if (notifyListener
                && !RecordReader.objectsEqual(previous, nidCache)) {
            listener.onNidChanged(nidCache);
        }
        return nidCache;
    }

    // Error code 7 keeps the connection open; any other failure drops it.
    private String fetchNid() {
        boolean failed = false;
        try {
            connect();
            final Account2 acct = connection.getAccount();
            return acct.accountId;
        } catch (ResponseException ae) {
            if (ae.getErrorCode() != 7) {
                failed = true;
            }
        } catch (Exception e) {
            failed = true;
        }
        if (failed) {
            disconnect();
        }
        return null;
    }

    static void transition(NidSession obj, SessionState s) {
        obj.transition(s);
    }

    static void connect(NidSession obj) {
        obj.connect();
    }

    static boolean isFlagged(NidSession obj) {
        return obj.flagged;
    }

    static boolean setFlagged(NidSession p0, boolean p1) {
        p0.flagged = p1;
        return p1;
    }

    static void disconnect(NidSession obj) {
        obj.disconnect();
    }

    static AccountService getConnection(NidSession obj) {
        return obj.connection;
    }

    static int pollCount() {
        final OmbPushManager ombManager = OmbServer.getInstance().getManager();
        return ombManager.countActive();
    }
}
