/*
 * Waits with the connection dropped while no push registration is active. On a refresh or an
 * unregistration it checks the active count and returns to IdleState once it is above zero.
 */
package unnamed;

final class WatchState extends SessionState implements PushRegistrationListener {
    private void checkPoll() {
        if (NidSession.pollCount() > 0) {
            handoff(new IdleState());
        }
    }

    public void onRefresh() {
        checkPoll();
    }

    public void onRegistered(PushRegistration param0) {
    }

    public void onUnregistered(PushRegistration param0) {
        checkPoll();
    }

    public void onUpdated(PushRegistration param0) {
    }

    public void start() {
        super.start();
        NidSession.disconnect(owner);
        OmbServer.getInstance().getManager().addListener(this);
    }

    public void stop() {
        super.stop();
        OmbServer.getInstance().getManager().removeListener(this);
    }

    WatchState() {
    }

}
