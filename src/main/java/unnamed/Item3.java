/*
 * Wraps one publish-subscribe item: writeTo emits an item element with its id and, when a payload
 * is set, nests the payload's own serialisation.
 */
package unnamed;

import java.io.IOException;

public final class Item3 extends NamespaceMap implements XmlWritable {
    public String id = null;
    public XmlWritable payload = null;
    public XmlElement parser = null;

    public final void writeTo(XmlWriter w) throws IOException {
        w.writeStartTag("item");
        w.writeAttribute("id", id);
        w.closeStartTag();
        if (payload != null) payload.writeTo(w);
        w.writeEndTag("item");
    }
}
