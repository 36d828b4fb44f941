package unnamed;

import java.io.IOException;

/**
 * Represents a subscription to a particular publishing application hosted on the given node.
 */
public final class Subscription3 extends Subscription2 {

    public final String app;
    public final String module;

    public Subscription3(AttributeSource as) {
        super(as);
        this.app = as.getAttribute("mb:app");
        this.module = as.getAttribute("mb:mod");
    }

    /**
     * The state and jid fields are inherited and set directly here.
     */
    public Subscription3(String app, String mod, String jid, int state) {
        this.app = app;
        this.module = mod;
        this.state = state;
        this.jid = jid;
    }

    protected final void writeExtra(XmlWriter writer) throws IOException {
        // If there is a module specified, specify both the application and module.
        // Otherwise, don't use any value.
        if (module != null) {
            writer.writeAttribute("mb:mod", module);
            writer.writeAttribute("mb:app", app);
        }
    }
}
