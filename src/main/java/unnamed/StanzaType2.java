/*
 * Stanza event with id 2 adding no stored state to the addressing and error fields of Stanza2.
 */
package unnamed;

public final class StanzaType2 extends Stanza2 {

    public final int getEventId() {
        return 2;
    }

	public final void setNamespace(final String ns) {
	}

	public final void setVersion(final String version) {
	}

	public final void setLang(final String lang) {
	}

	public final void setDescription(final String desc) {
	}
}
