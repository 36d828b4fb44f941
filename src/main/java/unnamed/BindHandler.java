/*
 * Turns each bind child of an incoming element into a StanzaType22 event and passes it to the
 * dispatcher through register. The parent's id, to, from and type attributes are copied onto every
 * event. The child's namespace, resource text and jid text fill the event's thread, subject and
 * body.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class BindHandler extends PacketHandler {

    public final boolean handle(XmlElement element) {
        boolean handled = false;
        String id = element.getAttribute("id");
        String to = element.getAttribute("to");
        String from = element.getAttribute("from");
        String type = element.getAttribute("type");
        StanzaType22 stanza = null;
        // Each matching child yields its own event, so an element with two bind children
        // dispatches twice. The method returns true if at least one event was sent.
        for (int i = 0; i < element.getChildCount(); ++i) {
            XmlElement child = element.getChild(i);
            stanza = null;
            if ("bind".equals(child.getTag())) {
                String namespace = child.getAttribute("xmlns");
                if ("urn:ietf:params:xml:ns:xmpp-bind".equals(namespace)) {
                    stanza = BindHandler.parseBind(child, namespace);
                } else if (XmppNamespaces.bindNamespace.equals(namespace)) {
                    stanza = BindHandler.parseBind(child, XmppNamespaces.bindNamespace);
                }
            }
            // Children with another tag, or a bind tag in neither namespace, leave stanza null and
            // are skipped.
            if (stanza == null) continue;
            stanza.setId(id);
            stanza.setTo(to);
            stanza.setFrom(from);
            stanza.setType(type);
            BindHandler.register(stanza);
            handled = true;
        }
        return handled;
    }

    private static StanzaType22 parseBind(XmlElement element, String namespace) {
        StanzaType22 stanza = new StanzaType22();
        stanza.setThread(namespace);
        Vector<XmlElement> vector = element.getChildren();
        if (vector != null) {
            Enumeration<XmlElement> enumeration = vector.elements();
            while (enumeration.hasMoreElements()) {
                XmlElement child = enumeration.nextElement();
                String tag = child.getTag();
                // If several resource or jid children appear, the last one's text stays on the
                // event.
                if ("resource".equals(tag)) {
                    stanza.setSubject(child.getText());
                    continue;
                }
                if ("jid".equals(tag)) {
                    stanza.setBody(child.getText());
                }
            }
        }
        return stanza;
    }
}
