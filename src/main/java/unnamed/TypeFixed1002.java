/*
 * Stateless event whose only behaviour is reporting id 1002.
 */
package unnamed;

public final class TypeFixed1002 implements Event {
    public final int getEventId() {
        return 1002;
    }
}
