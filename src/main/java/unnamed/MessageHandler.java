/*
 * Parses a message stanza into an Event and registers it. Error messages become a TypeFixed7A
 * built from the error's type and numeric code. All others go through textParser, which builds a
 * Presence; for a pubsub event child it calls parseEvent, which keeps the event's items and
 * retractions.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class MessageHandler extends PacketHandler {
	
	public final boolean handle(XmlElement packet) {
		String from = packet.getAttribute("from");
		String to = packet.getAttribute("to");
		String id = packet.getAttribute("id");
		String type = packet.getAttribute("type");
		String lang = packet.getAttribute("xml:lang");
		Event ev = null;
		if ("error".equals(type)) { // Имеет аттрибут type равный error
			Vector v0;
			// Only the first error child is read. A missing or non-numeric code leaves ev null,
			// and that null is still passed to register.
			if (!(v0 = packet.getChildrenNamed("error")).isEmpty()) {
				XmlElement e = (XmlElement) v0.elementAt(0);
				String code = e.getAttribute("code");
				String type1 = e.getAttribute("type");
				if (code != null) {
					try {
						ev = new TypeFixed7A(type1, Integer.parseInt(code.trim()));
					} catch (NumberFormatException ex) {
						ev = null;
					}
				}
				if (!e.getChildrenNamed("text").isEmpty()) {
					XmlElement text = (XmlElement) v0.elementAt(0);
					String v1 = text.getText();
					String lang1 = text.getAttribute("xml:lang");
				}
			}
		} else { // Не имеет аттрибута type или type не равен error
			// A message with no type attribute also takes this path.
			ev = textParser(id, type, to, from, packet, lang, ev);
		}
		register(ev);
		return true;
	}
	
	private Event textParser(String id,
	                         String type,
	                         String to,
	                         String from,
	                         XmlElement packet,
	                         String lang,
	                         Event ev) {
		// The Presence fields are filled from the message: text holds the id, show the to address
		// and status the from address.
		ev = new Presence();
		((Presence) ev).text = id;
		Presence presence = (Presence) ev;
		// The type is stored as a number: chat 1, error 2, groupchat 3, headline 4, normal 5. A
		// missing or other type leaves priority at its default.
		if ("chat".equals(type)) {
			presence.priority = 1;
		} else if ("error".equals(type)) {
			presence.priority = 2;
		} else if ("groupchat".equals(type)) {
			presence.priority = 3;
		} else if ("headline".equals(type)) {
			presence.priority = 4;
		} else if ("normal".equals(type)) {
			presence.priority = 5;
		}
		((Presence) ev).show = to;
		((Presence) ev).status = from;
		for (int i = 0; i < packet.getChildCount(); i++) {
			XmlElement child = packet.getChild(i);
			String childName = child.getTag();
			if ("subject".equals(childName)) {
				String v = child.getText();
				String xmlLang = child.getAttribute("xml:lang");
			}
			else if ("body".equals(childName)) {
				String v = child.getText();
				String xmlLang = child.getAttribute("xml:lang");
			}
			else if ("thread".equals(childName)) {
				String v = child.getText();
			}
			else if ("event".equals(childName)) {
				// A later event child replaces an earlier one, and a null from parseEvent clears
				// the extension.
				Element1003 eventItem = parseEvent(child);
				((Presence) ev).extension = eventItem;
			} else if ("attention".equals(childName)) {
                new Attention();
            } else if ("receipt".equals(childName)) {
				// The ReceiptRequest is built from the whole receipt element; as with event, the
				// last such child wins.
				ReceiptRequest ext = new ReceiptRequest(child);
				((Presence) ev).receipt = ext;
			}
		}
		return ev;
	}
	
	private Element1003 parseEvent(XmlElement node) {
		String xmlns = node.getAttribute("xmlns");
		// Returns null for any namespace other than pubsub#event, and for an element whose
		// children vector is null.
		if (!"http://jabber.org/protocol/pubsub#event".equals(xmlns)) return null;
		Vector v = node.getChildren();
		if (v == null) return null;
		Element1003 ev = new Element1003();
		// The element's attributes are kept as prefixes, here and on each items and item node.
		ev.prefixes=node.getAttributes();
		for (Enumeration e = v.elements(); e.hasMoreElements();) {
			XmlElement child = (XmlElement) e.nextElement();
			String name = child.getTag();
			if ("collection".equals(name)) {
				new CollectionNode();
				child.getAttribute("node");
				XmlElement url = child.findChild("node");
				if (url != null) url.getText();
			} else if ("configuration".equals(name)) {
				new ConfigurationNode();
				child.getAttribute("node");
				XmlElement form = child.findChild("node");
				if (form != null) ResponseCache.parseForm(child);
			} else if ("delete".equals(name)) {
				child.getAttribute("node");
			} else if ("items".equals(name)) {
				Items n = new Items();
				n.node = child.getAttribute("node");
				n.prefixes = child.getAttributes();
				Vector pubsubItems = child.getChildren();
				if (pubsubItems != null) {
					for (Enumeration f = pubsubItems.elements(); f.hasMoreElements();) {
						XmlElement itemNode = (XmlElement) f.nextElement();
						String nname = itemNode.getTag();
						if ("item".equals(nname)) {
							Item3 item = new Item3();
							item.prefixes = itemNode.getAttributes();
							child.getAttribute("node");
							item.id = itemNode.getAttribute("id");
							// The raw item element is kept in parser and payload is left null, so
							// any item content stays in the unparsed element.
							item.parser = itemNode;
							item.payload = null;
							n.addItem(item);
						} else if ("retract".equals(nname)) {
							String itemId = itemNode.getAttribute("id");
							// Retract ids are collected into a vector created on first use. For
							// retracts with ids a then b, retracts holds a then b.
							if (n.retracts == null) n.retracts = new Vector();
							n.retracts.addElement(itemId);
						}
					}
				}
				ev.item = n;
			} else if ("purge".equals(name)) {
				child.getAttribute("node");
			} else if ("subscription".equals(name)) {
				new Subscription2(child);
			}
		}
		return ev;
	}
	
	
}
