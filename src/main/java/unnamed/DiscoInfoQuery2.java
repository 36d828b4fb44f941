package unnamed;

public final class DiscoInfoQuery2 extends Stanza2 {

    public DiscoInfoQuery2() {
        this("http://jabber.org/protocol/disco#info");
    }

    private DiscoInfoQuery2(final String namespace) {
        this.namespace = namespace;
    }

    /**
     * Fixed event id 14 identifies this query event.
     */
    public final int getEventId() {
        return 14;
    }

    /**
     * Returns the namespace given at construction or by setNamespace.
     */
    public final String getNamespace() {
        return this.namespace;
    }

    public final void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    /**
     * The query namespace URI.
     */
    private String namespace = null;
}
