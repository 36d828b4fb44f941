/*
 * Stateless event whose only behaviour is reporting id 25.
 */
package unnamed;

public final class TlsProceedEvent implements Event {

    public final int getEventId() {
        return 25;
    }
}
