/*
 * Stanza event with id 40 holding a namespace string that stays null until setNamespace is called.
 */
package unnamed;

public final class StanzaType40 extends Stanza2 {

    public final int getEventId() {
        return 40;
    }

    public final String getNamespace() {
        return this.namespace;
    }

    public final void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    private String namespace = null;
}
