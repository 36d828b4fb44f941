/*
 * Routes an iq stanza to a sub-handler chosen by each child's tag. Any parsed error is passed
 * along as the handler's extension.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class IqDispatcher extends PacketHandler {
	private Hashtable handlers = new Hashtable();
	
	public IqDispatcher() {
		handlers.put("query", new IqQueryHandler());
		handlers.put("bind", new BindHandler());
		handlers.put("session", new SessionIqHandler());
		handlers.put("pubsub", new PubSubHandler());
		handlers.put("auth", new AuthHandler());
		handlers.put("pubkeys", new AuthHandler());
		handlers.put("nid", new NidHandler());
	}
	
	public final boolean handle(XmlElement packet) {
		ErrorStanza e = null;
		if (packet.findChild("error") != null) {
			e = ErrorHandler.parseError(packet);
		}
		// A childless iq, such as a bare result, is registered as a StanzaType6 that carries only
		// its id, to, from and type.
		if (packet.getChildCount() == 0) { // iq without children
			String id = packet.getAttribute("id");
			String to = packet.getAttribute("to");
			String from = packet.getAttribute("from");
			String type = packet.getAttribute("type");
			Stanza2 r = new StanzaType6();
			r.setId(id);
			r.setTo(to);
			r.setFrom(from);
			r.setType(type);
			register(r);
			return true;
		}
		Vector v = packet.getChildren();
		boolean c = false;
		for (Enumeration j = v.elements(); j.hasMoreElements();) {
			XmlElement x = (XmlElement) j.nextElement();
			String t = x.getTag();
			// When an error is present, only children tagged error are looked up. No handler is
			// keyed "error", so such an iq falls through to the StanzaHandler below.
			if (e != null && !"error".equals(t)) {
				continue;
			}
			PacketHandler h = (PacketHandler) handlers.get(t);
			if (h != null) {
				h.setExtension(e);
				// Each matching handler gets the whole packet, and c keeps only the last result.
				// With query then bind children, c is BindHandler's answer.
				c = h.handle(packet);
			}
		}
		if (!c && e != null) {
			StanzaHandler h = new StanzaHandler();
			h.setExtension(e);
			c = h.handle(packet);
		}
		return c;
	}
	
}
