/*
 * Stateless event whose only behaviour is reporting id 9.
 */
package unnamed;

public final class TypeFixed9 implements Event {

    public final int getEventId() {
        return 9;
    }
}
