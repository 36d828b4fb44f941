/*
 * Tries one sign-in on the owner's connection: success flags the connection and moves to
 * ActiveState, any exception moves to IdleState, and probe reports which happened.
 */
package unnamed;

final class ProbeState extends SessionState {
    public final boolean probe() {
        final NidSession own = owner;
        try {
            NidSession.connect(own);
            NidSession.getConnection(own).signIn(null);
            NidSession.setFlagged(own, true);
            handoff(new ActiveState());
            return true;
        } catch (Exception e) {
            handoff(new IdleState());
            return false;
        }
    }

    public void start() {
        super.start();
    }

    public void stop() {
        super.stop();
    }

    ProbeState() {
    }

}
