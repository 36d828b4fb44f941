/*
 * Models one subscription entry, built empty or from an attribute source, a parsed element or a
 * Hashtable, and written back as a self-closing subscription element. The subscription attribute
 * is turned into a numeric state on input and back into the same word on output. Subclasses can
 * add to the element by overriding writeExtra.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * XEP-0060: Publish-Subscribe
 */
public class Subscription2 implements XmlWritable {
    public String jid = null;
    public String node = null;
    private String subid = null;
    /**
     * 1 none, 2 pending, 3 subscribed, 4 unconfigured; 0 is also used for an absent or unknown
     * word, and writeTo passes a null subscription string for it.
     */
    public int state = 0;

    private boolean initialized = false;

    public Subscription2() {
    }

    public Subscription2(AttributeSource atts) {
        jid = atts.getAttribute("jid");
        node = atts.getAttribute("node");
        subid = atts.getAttribute("subid");
        parseState(atts.getAttribute("subscription"));
    }

    private Subscription2(Hashtable table) {
        jid = (String) table.get("jid");
        node = (String) table.get("node");
        subid = (String) table.get("subid");
        parseState((String) table.get("subscription"));
    }

    public Subscription2(XmlElement root) {
        this(root.getAttributes());
    }

    /**
     * A null or unrecognised word gives 0; matching is case-sensitive, so "pending" gives 2 but
     * "Pending" gives 0.
     */
    private void parseState(String s) {
        int st = 0;
        if (s != null) {
            if ("subscribed".equals(s)) st = 3;
            else if ("none".equals(s)) st = 1;
            else if ("pending".equals(s)) st = 2;
            else if ("unconfigured".equals(s)) st = 4;
        }
        state = st;
    }

    /**
     * Called after the standard attributes while the start tag is still open, just before
     * closeEmptyTag.
     */
    protected void writeExtra(XmlWriter w) throws IOException {
    }

    public final void writeTo(XmlWriter w) throws IOException {
        w.writeStartTag("subscription");
        w.writeAttribute("node", node);
        w.writeAttribute("jid", jid);
        w.writeAttribute("subid", subid);
        String ss = null;
        switch (state) {
            case 1:
                ss = "none";
                break;
            case 2:
                ss = "pending";
                break;
            case 3:
                ss = "subscribed";
                break;
            case 4:
                ss = "unconfigured";
        }
        w.writeAttribute("subscription", ss);
        writeExtra(w);
        w.closeEmptyTag();
    }
}
