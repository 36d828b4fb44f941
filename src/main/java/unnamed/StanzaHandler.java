/*
 * Fills the ErrorStanza held as the extension with the stanza's id, to, from, type and every child
 * element, then registers it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class StanzaHandler extends PacketHandler {
	
	public final boolean handle(XmlElement packet) {
		// The extension must be set beforehand, as IqDispatcher does.
		ErrorStanza e = (ErrorStanza) getExtension();
		e.setId(packet.getAttribute("id"));
		e.setTo(packet.getAttribute("to"));
		e.setFrom(packet.getAttribute("from"));
		e.setType(packet.getAttribute("type"));
		Vector v = packet.getChildren();
		if (v != null) {
			for (Enumeration j = v.elements(); j.hasMoreElements();) {
				e.addChild((XmlElement) j.nextElement());
			}
		}
		register(e);
		return true;
	}
	
}
