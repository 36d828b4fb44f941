package unnamed;

/**
 * Dispatches the value of the xc attribute of the received element, read
 * with the nx prefix when that namespace is declared.
 * 
 */
public final class SaslSuccessHandler extends PacketHandler {

	public final boolean handle(final XmlElement element) {
		String str;
		final SaslSuccessEvent result = new SaslSuccessEvent();
		element.getAttribute("xmlns");
		element.getText();
		// The prefixed nx:xc is read only when xmlns:nx declares exactly this URI. Otherwise the
		// unprefixed xc attribute is used.
		if ("http://nokia.com/protocol/xmpp".equals(element
				.getAttribute("xmlns:nx"))) {
			str = element.getAttribute("nx:xc");
			result.text = str;
		} else {
			str = element.getAttribute("xc");
			result.text = str;
		}
		PacketHandler.register(result);
		return true;
	}
}
