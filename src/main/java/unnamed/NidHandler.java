/*
 * Registers a StanzaType40 for each nid child in the expected namespace. It carries the iq's id,
 * to, from and type and the text of the first value child.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class NidHandler extends PacketHandler {
	
	public final boolean handle(XmlElement packet) {
		String id = packet.getAttribute("id");
		String to = packet.getAttribute("to");
		String from = packet.getAttribute("from");
		String type = packet.getAttribute("type");
		boolean c = false;
		for (int i = 0; i < packet.getChildCount(); i++) {
			XmlElement k = packet.getChild(i);
			Stanza2 e = null;
			// Children with another tag or namespace are skipped, and c becomes true only if at
			// least one nid child matched.
			if ("nid".equals(k.getTag()) &&
			    "http://ovi.com/protocols/mb#nid".equals(k.getAttribute("xmlns"))) {
				Vector w;
				StanzaType40 nid = new StanzaType40();
				e = nid;
				
				if ((w = k.getChildren()) != null) {
					for (Enumeration j = w.elements(); j.hasMoreElements(); ) {
						XmlElement f = (XmlElement) j.nextElement();
						if ("value".equals(f.getTag())) {
							nid.setNamespace(f.getText());
							break;
						}
					}
				}
			}
			if (e != null) {
				// Inside IqDispatcher the extension is the parsed error, or null when the iq has
				// none.
				if (extension != null && extension instanceof ErrorStanza) {
					// error
					e.setError((ErrorStanza) extension);
				}
				e.setId(id);
				e.setTo(to);
				e.setFrom(from);
				e.setType(type);
				register(e);
				c = true;
			}
		}
		return c;
	}
	
}
