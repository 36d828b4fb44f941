/*
 * Maps an element's first child to at most one auth-related stanza (auth becomes a challenge or
 * success, pubkeys becomes fingerprint info), copies id, to, from and type onto it and registers
 * it; returns false when nothing was built.
 */
package unnamed;

/**
 * A handler for authentication based stanzas.
 * 
 */
public final class AuthHandler extends PacketHandler {

	public final boolean handle(final XmlElement element) {
		String str;
		final String id = element.getAttribute("id");
		final String to = element.getAttribute("to");
		str = element.getAttribute("from");
		final String from = str;
		str = element.getAttribute("type");
		final String type = str;
		Stanza2 s = null;
		final XmlElement child;
		if ((child = element.getFirstChild()) != null) {
			str = child.getTag();
			if ("auth".equals(str)) {
				final XmlElement auth = child;
				final XmlElement first;
				if ((first = auth.getFirstChild()) != null) {
					str = first.getTag();
					// Only the auth element's first child counts: nonce gives a challenge, any
					// other tag a success, and no children gives nothing.
					if ("nonce".equals(str)) {
						s = new AuthChallenge(auth);
					} else {
						s = new AuthSuccess(auth);
					}
				}
			} else if ("pubkeys".equals(str)) {
				s = new FingerprintInfo(child);
			}
		}
		if (s == null)
			return false;
		s.setId(id);
		s.setTo(to);
		s.setFrom(from);
		s.setType(type);
		PacketHandler.register(s);
		return true;
	}

}
