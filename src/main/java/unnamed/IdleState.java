/*
 * Runs while the owner is idle. On start it signs out a flagged connection, then passes straight
 * to EnabledState when power saving is not Disabled, or to WatchState when no push registration is
 * active. If it is still active after those checks, it reconnects, starts a thread that refreshes
 * the NID every minute, and listens for push registration changes that can send it to WatchState.
 */
package unnamed;

final class IdleState extends SessionState implements
        PowerSavingListener,
        PushRegistrationListener,
        Runnable {
    /**
     * handoff stops this state, so the later active check in start skips reconnecting.
     */
    private synchronized void ensureWatch() {
        final OmbPushManager mgr = OmbServer.getInstance().getManager();
        if (mgr.countActive() != 0) {
            return;
        }
        handoff(new WatchState());
    }

    private synchronized void wake() {
        notifyAll();
    }

    // Refreshes the NID once a minute while this state is active.
    public void run() {
        try {
            // stop clears active and wakes the wait, so the thread exits without another refresh.
            while (active) {
                synchronized (this) {
                    try {
                        wait(60000L);
                    } catch (InterruptedException e) {
                    }
                }
                if (active) {
                    owner.refresh(true);
                }
            }
        } catch (Exception e) {
        }
    }

    public void onPowerSavingChanged(String param0) {
        handleStatus(param0);
    }

    public void onRefresh() {
    }

    public void onRegistered(PushRegistration param0) {
        ensureWatch();
    }

    public void onUnregistered(PushRegistration param0) {
    }

    public void onUpdated(PushRegistration param0) {
        ensureWatch();
    }

    private void handleStatus(String st) {
        // A null status is not Disabled, so it also leads to EnabledState.
        if ("Disabled".equalsIgnoreCase(st)) {
            return;
        }
        handoff(new EnabledState());
    }

    public void start() {
        super.start();
        if (NidSession.getConnection(owner) != null && NidSession.isFlagged(owner)) {
            try {
                NidSession.getConnection(owner).signOut();
            } catch (Exception e) {
            }
            NidSession.disconnect(owner);
        }
        NidSession.setFlagged(owner, false);
        try {
            handleStatus(SettingsManager.getInstance().getPowerSaving(this));
        } catch (Exception e) {
        }
        ensureWatch();
        if (active) {
            NidSession.connect(owner);
            new Thread(this).start();
            OmbServer.getInstance().getManager().addListener(this);
        }
    }

    public void stop() {
        super.stop();
        OmbServer.getInstance().getManager().removeListener(this);
        SettingsManager.getInstance().removePowerSavingListener(this);
        wake();
    }

    IdleState() {
    }

}
