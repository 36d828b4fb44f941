/*
 * Base for session states: start and stop toggle active, and handoff asks the owner to transition
 * only while active, so a stopped state cannot switch the session.
 */
package unnamed;

abstract class SessionState {
    boolean active = false;

    NidSession owner;

    boolean stale = false;

    public final synchronized void handoff(SessionState param0) {
        if (active) {
            NidSession.transition(owner, param0);
        }
    }

    public void start() {
        active = true;
    }

    public void stop() {
        active = false;
    }

    SessionState() {
    }

}
