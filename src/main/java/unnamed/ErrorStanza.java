package unnamed;

import java.util.Vector;

/**
 * An Event that holds error information returned from a server.
 *
 */
public final class ErrorStanza extends Stanza2 {

    public final int getEventId() {
        return 3;
    }

    public ErrorStanza() {
    }

    /**
     * The string is passed on as authType, with sub-code 0.
     */
    public ErrorStanza(final String code) {
        this(code, 0);
    }

    /**
     * Constructor for ErrorStanza object.
     *
     * @param authType
     *            the authorization type.
     * @param code
     *            the error code.
     */
    public ErrorStanza(final String authType, final int code) {
        // The category code is the value StanzaErrors.indexOfAuthType returns for authType.
        this.code = StanzaErrors.indexOfAuthType(authType);
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * The sub-code is 0 unless setLimit was called.
     */
    public final int getLimit() {
        return this.limit;
    }

    public final void setLimit(final int limit) {
        this.limit = limit;
    }

    public final void setText(final String text) {
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Adds a child element.
     *
     * @param e
     *            the xml element.
     */
    public final void addChild(final XmlElement e) {
        // The vector is created on the first child, so children stays null when there are none.
        if (this.children == null) {
            this.children = new Vector();
        }
        this.children.addElement(e);
    }

    /**
     * Error category code.
     */
    private int code = 0;

    /**
     * Error sub-code.
     */
    private int limit = 0;

    /**
     * Error, if present.
     */
    private String text = null;

    /**
     * Child element (if present)
     */
    private Vector children = null;
}
