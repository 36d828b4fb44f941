/*
 * Stateless event with id 7; both constructors keep no state from their arguments.
 */
package unnamed;

public final class TypeFixed7B implements Event {

    public final int getEventId() {
        return 7;
    }

    public TypeFixed7B() {
    }

    public TypeFixed7B(final String authType, final int code) {
        StanzaErrors.indexOfAuthType(authType);
    }
}
