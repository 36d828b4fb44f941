/*
 * Turns the error child of a stanza into an ErrorStanza. handle registers it as an event, and
 * IqDispatcher calls parseError directly.
 */
package unnamed;

public final class ErrorHandler extends PacketHandler {
	
	public final boolean handle(XmlElement packet) {
		register(parseError(packet));
		return true;
	}
	
	public static ErrorStanza parseError(XmlElement packet) {
		XmlElement packet1 = packet.findChild("error");
		String code = packet1.getAttribute("code");
		String type = packet1.getAttribute("type");
		ErrorStanza e = null;
		// A missing or non-numeric code uses the one-argument constructor, so code "404" gives
		// ErrorStanza(type, 404) and code "x4" gives ErrorStanza(type).
		if (code != null) {
			try {
				int c = Integer.parseInt(code.trim());
				e = new ErrorStanza(type, c);
			} catch (NumberFormatException ex) {
				e = null;
			}
		}
		if (e == null) {
			e = new ErrorStanza(type);
		}
		int condCount = packet1.getChildCount();
		if (condCount > 0) {
			XmlElement con = packet1.getChild(0);
			String cond = con.getTag();
			// Only the first child is read as the condition, and its tag is mapped to an index.
			e.setLimit(StanzaErrors.indexOfErrorCondition(cond));
			if (condCount > 1) {
				String textName = packet1.getChild(1).getTag();
				// A text second child is skipped, so the tag of the third child, if there is one,
				// goes to setText.
				if ("text".equals(textName)) {
					if (condCount > 2) textName = packet1.getChild(2).getTag();
					else textName = null;
				}
				if (textName != null) {
					e.setText(textName);
				}
			}
		}
		return e;
	}
	
}
