package unnamed;

/**
 * Base for stanza events. It holds from, to, id, type and an optional error, all null until set.
 */
public abstract class Stanza2 implements Event {

    /**
     * The stanza 'from' attribute.
     */
    private String from = null;

    /**
     * The stanza 'to' attribute.
     */
    private String to = null;

    /**
     * The stanza 'id' attribute.
     */
    private String id = null;

    /**
     * Type value, if present.
     */
    private String type = null;

    public final ErrorStanza getError() {
        return this.error;
    }

    /**
     * True only once setError has stored a non-null error.
     */
    public final boolean hasError() {
        if (this.error != null) {
            return true;
        }
        return false;
    }

    public final void setError(final ErrorStanza error) {
        this.error = error;
    }

    public final String getFrom() {
        return this.from;
    }

    public final void setFrom(final String from) {
        this.from = from;
    }

    public final String getTo() {
        return this.to;
    }

    public final void setTo(final String to) {
        this.to = to;
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(final String id) {
        this.id = id;
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(final String type) {
        this.type = type;
    }

    /**
     * Returns -1 when there is no 'type'; otherwise returns the value IqRequest.parseType gives for
     * it.
     */
    public final int getToIndex() {
        if (this.type == null) {
            return -1;
        }
        return IqRequest.parseType(this.type);
    }

    /**
     * This contains the stanza error, if present.
     */
    private ErrorStanza error = null;
}
