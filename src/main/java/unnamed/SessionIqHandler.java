/*
 * Registers one session stanza for each child that is a session element in the xmpp-session
 * namespace, copying the iq's id, to, from and type; returns true if any was registered.
 */
package unnamed;

/**
 * A handler for iq session start results
 * 
 */
public final class SessionIqHandler extends PacketHandler {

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
			// Tag and xmlns must both match, so a session child in another namespace is skipped.
			if ("session".equals(child.getTag())
					&& "urn:ietf:params:xml:ns:xmpp-session"
							.equals(child.getAttribute("xmlns"))) {
				s = new EventType23();
			}
			if (s != null) {
				s.setId(id);
				s.setTo(to);
				s.setFrom(from);
				s.setType(type);
				PacketHandler.register(s);
				result = true;
			}
		}
		return result;
	}

}
