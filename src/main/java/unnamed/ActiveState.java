/*
 * Handles the session while signed in: it listens for connection changes, refreshes the NID on
 * start, and returns the owner to IdleState on a sign-out event or a qualifying connection change.
 */
package unnamed;

final class ActiveState extends SessionState implements Callback2, SignOutListener {
    public synchronized void onChange(int param0, int param1) {
        if (param0 != 1) {
            return;
        }
        boolean suppress;

        // A stale mark swallows one such event.
        if (suppress = stale) {
            stale = false;
        }
        // Code 7 leaves the connection alone; any other code on event 1 reopens the connection
        // before going idle.
        if (!suppress && param1 != 7) {
            NidSession.disconnect(owner);
            NidSession.connect(owner);
            handoff(new IdleState());
        }
    }

    public synchronized void onEvent(int param0) {
        owner.refresh(true);
        handoff(new IdleState());
    }

    public void start() {
        super.start();
        ConnectionController.getInstance().addListener(this);
        owner.refresh(true);
    }

    public void stop() {
        super.stop();
        ConnectionController.getInstance().removeListener(this);
    }

    ActiveState() {
    }

}
