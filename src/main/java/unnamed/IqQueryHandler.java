/*
 * Parses an iq element's query children by their xmlns into stanza objects: legacy auth fields,
 * disco items, disco info, privacy lists and software version. Each child is handled on its own,
 * so one iq can register several stanzas. Each carries the iq's id, to, from and type, plus the
 * handler's extension when that is an ErrorStanza. handle returns true if at least one child was
 * recognised.
 */
package unnamed;

import java.util.Vector;

/**
 * A handler for iq queries.
 * <code><IQ><QUERY/></code>
 * 
 */
public final class IqQueryHandler extends PacketHandler {

	public final boolean handle(final XmlElement element) {
		String str;
		final String id = element.getAttribute("id");
		final String to = element.getAttribute("to");
		str = element.getAttribute("from");
		final String from = str;
		str = element.getAttribute("type");
		final String type = str;
		boolean result = false;
		for (int i = 0; i < element.getChildCount(); i++) {
			final XmlElement child = element.getChild(i);
			Stanza2 s = null;
			str = child.getAttribute("xmlns");
			if ("jabber:iq:auth".equals(str)) {
				final StanzaType2 auth = new StanzaType2();
				for (int j = 0; j < child.getChildCount(); j++) {
					final XmlElement field = child.getChild(j);
					str = field.getTag();
					final String text = field.getText();
					// A field with no text is stored as an empty string, never null.
					final String value = (text == null ? "" : text);
					// The legacy auth fields reuse the generic setters: username goes to
					// namespace, password to version, digest to lang and resource to description;
					// other tags are ignored.
					if ("username".equals(str)) {
						auth.setNamespace(value);
					} else if ("password".equals(str)) {
						auth.setVersion(value);
					} else if ("digest".equals(str)) {
						auth.setLang(value);
					} else if ("resource".equals(str)) {
						auth.setDescription(value);
					}
				}
				s = auth;
			} else if ("http://jabber.org/protocol/disco#items".equals(str)) {
				final ItemStanza itemStanza = new ItemStanza();
				for (int l = 0; l < child.getChildCount(); l++) {
					final XmlElement itemElement = child.getChild(l);
					// Children other than item are skipped; every item child adds one entry to the
					// stanza, in document order.
					if (!"item".equals(itemElement.getTag())) {
						continue;
					}
					final DiscoItem item = ItemStanza.createItem();
					itemElement.getAttribute("node");
					itemElement.getAttribute("jid");
					itemElement.getAttribute("name");
					final String action = itemElement.getAttribute("action");
					if (!"update".equals(action)) {
						"remove".equals(action);
					}
					itemStanza.addItem(item);
				}
				s = itemStanza;
			} else if ("http://jabber.org/protocol/disco#info".equals(str)
					|| "http://ovi.com/protocols/disco#info".equals(str)) {
				// Both disco info namespaces produce the same query type, with the child's node
				// attribute stored as its namespace.
				final DiscoInfoQuery2 infoQuery = new DiscoInfoQuery2();
				str = child.getAttribute("node");
				infoQuery.setNamespace(str);
				s = infoQuery;
			} else if ("jabber:iq:privacy".equals(str)) {
				final MultiPartStanza privacy = new MultiPartStanza();
				for (int j3 = 0; j3 < child.getChildCount(); j3++) {
					final XmlElement entry = child.getChild(j3);
					str = entry.getTag();
					// The text and name of active go to namespace and version, and those of
					// default go to lang and description.
					if ("active".equals(str)) {
						str = entry.getText();
						privacy.setNamespace(str);
						str = entry.getAttribute("name");
						privacy.setVersion(str);
					} else if ("default".equals(str)) {
						str = entry.getText();
						privacy.setLang(str);
						str = entry.getAttribute("name");
						privacy.setDescription(str);
					} else if ("list".equals(str)) {
						final Part part = MultiPartStanza.createPart();
						entry.getAttribute("name");
						privacy.addPart(part);
						// Every child of a list adds one rule entry to its part, whatever its tag;
						// the entries vector is created on the first rule.
						for (int n = 0; n < entry.getChildCount(); n++) {
							final XmlElement rule = entry.getChild(n);
							final OtherPart otherPart = MultiPartStanza
									.createOtherPart();
							rule.findChild("iq");
							rule.findChild("message");
							rule.findChild("presence-in");
							rule.findChild("presence-out");
							final String action = rule.getAttribute("action");
							final String order = rule.getAttribute("order");
							final String ruleType = rule.getAttribute("type");
							rule.getAttribute("value");
							if (!"allow".equals(action)) {
								"deny".equals(action);
							}
							if (order != null) {
								// A non-numeric order attribute makes parseInt throw
								// NumberFormatException, which is not caught here and propagates
								// out of handle.
								new Integer(Integer.parseInt(order));
							}
							if (!"group".equals(ruleType) && !"jid".equals(ruleType)) {
								"subscription".equals(ruleType);
							}
							if (part.entries == null) {
								part.entries = new Vector<>();
							}
							part.entries.addElement(otherPart);
						}
					}
				}
				s = privacy;
			} else if ("jabber:iq:version".equals(str)) {
				s = parseVersion(child);
			}
			// Children with an unrecognised xmlns are skipped and do not affect the result.
			if (s == null)
				continue;
			if (this.extension != null
					&& this.extension instanceof ErrorStanza) {
				s.setError((ErrorStanza) this.extension);
			}
			s.setId(id);
			s.setTo(to);
			s.setFrom(from);
			s.setType(type);
			PacketHandler.register(s);
			result = true;
		}
		return result;
	}

	/**
	 * Reads a jabber:iq:version query: name goes to host, version to port and os to path, each as
	 * raw text; other tags are ignored.
	 */
	private static Stanza2 parseVersion(final XmlElement query)
			{
		final ConfigEvent24 version = new ConfigEvent24();

		for (int i = 0; i < query.getChildCount(); i++) {
			final XmlElement vc = query.getChild(i);

			final String key = vc.getTag();
			final String value = vc.getText();
			if ("name".equals(key)) {
				version.setHost(value);
			} else if ("version".equals(key)) {
				version.setPort(value);
			} else if ("os".equals(key)) {
				version.setPath(value);
			}
		}

		return version;
	}

}
