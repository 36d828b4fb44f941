/*
 * Stateless event whose only behaviour is reporting id 1004.
 */
package unnamed;

public final class TypeFixed1004 implements Event {
    public final int getEventId() {
        return 1004;
    }
}
