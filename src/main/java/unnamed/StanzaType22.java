/*
 * Stanza event with id 22 that keeps a message body, null until setBody, on top of Stanza2's
 * addressing fields.
 */
package unnamed;

public final class StanzaType22 extends Stanza2 {

    public final int getEventId() {
        return 22;
    }

    public final void setSubject(final String subject) {
    }

    public final String getBody() {
        return this.body;
    }

    public final void setBody(final String body) {
        this.body = body;
    }

    public final void setThread(final String thread) {
    }

    private String body = null;
}
