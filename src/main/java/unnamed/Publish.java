/*
 * Serialises a publish request for one node, writing any options and then the Item3 entries added
 * through addItem.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * XEP-0060: Publish-Subscribe
 */
public class Publish implements XmlWritable {
    public String node = null;
    private Vector items = null; // Item3
    public NameValueList options = null;

    public final void addItem(Item3 i) {
        if (items == null) items = new Vector();
        items.addElement(i);
    }

    public final void writeTo(XmlWriter w) throws IOException {
        w.writeStartTag("publish");
        w.writeAttribute("node", node);
        if (options != null) options.writeTo(w);
        // With no items, the start tag is closed as empty, so no end tag is written.
        if (items != null && items.size() > 0) {
            w.closeStartTag();
            w.writeNodes(items);
            w.writeEndTag("publish");
        } else {
            w.closeEmptyTag();
        }
    }
}
