/*
 * Carries the jid, node and subid of a subscription-options element, read from a parsed element's
 * attributes or left null by the empty constructor, and writes them back as an options element
 * that wraps any nested options event.
 */
package unnamed;

import java.io.IOException;

/**
 * XEP-0060: Publish-Subscribe
 */
public final class SubscribeOptions implements XmlWritable {
    private String jid = null;
    private String node = null;
    private String subid = null;

    public BaseEvent options = null;

    public SubscribeOptions() {
    }

    public SubscribeOptions(XmlElement root) {
        jid = root.getAttribute("jid");
        node = root.getAttribute("node");
        subid = root.getAttribute("subid");
    }

    public final void writeTo(XmlWriter w) throws IOException {
        w.writeStartTag("options");
        w.writeAttribute("jid", jid);
        w.writeAttribute("node", node);
        w.writeAttribute("subid", subid);
        w.closeStartTag();
        if (options != null) options.writeTo(w);
        w.writeEndTag("options");
    }
}
