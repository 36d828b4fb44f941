/*
 * Stanza event with id 15 that collects Part objects into a Vector created on the first addPart
 * call. The static factories return new, unattached Part and OtherPart objects; a part joins this
 * stanza only through addPart.
 */
package unnamed;

import java.util.Vector;

public final class MultiPartStanza extends Stanza2 {

    public final int getEventId() {
        return 15;
    }

    public static Part createPart() {
        return new Part();
    }

    public static OtherPart createOtherPart() {
        return new OtherPart();
    }

    public final void setNamespace(final String namespace) {
    }

    public final void setVersion(final String version) {
    }

    public final void setLang(final String lang) {
    }

    public final void setDescription(final String description) {
    }

    public final void addPart(final Part part) {
        if (this.parts == null) {
            this.parts = new Vector();
        }
        this.parts.addElement(part);
    }

    /**
     * Collection of parts.
     */
    private Vector parts = null;
}
