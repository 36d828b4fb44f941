/*
 * Matches the stream, iq, pubsub, subscriptions path only when the first element has an id and the
 * second declares the mb namespace prefix.
 */
package unnamed;

import java.util.Stack;

final class SubscriptionPattern extends StanzaPattern {

    public SubscriptionPattern() {
        super(new String[]{"stream", "iq", "pubsub", "subscriptions"});
    }

    protected final boolean accepts(Stack elements) {
        // Both the iq and pubsub elements are needed.
        if (elements == null || elements.size() <= 1) {
            return false;
        }

        XmlElement element = (XmlElement) elements.elementAt(0);
        String id = element.getAttribute("id");

        element = (XmlElement) elements.elementAt(1);
        if ((id == null || !"http://ovi.com/protocols/mb".equals(element.getAttribute("xmlns:mb")))) {
            return false;
        }
        return true;
    }
}
