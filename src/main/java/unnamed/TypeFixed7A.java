/*
 * Stateless event with id 7; both constructors keep no state from their arguments.
 */
package unnamed;

public final class TypeFixed7A implements Event {

    public final int getEventId() {
        return 7;
    }

    public TypeFixed7A() {
    }

    public TypeFixed7A(final String authType, final int code) {
        StanzaErrors.indexOfAuthType(authType);
    }
}
