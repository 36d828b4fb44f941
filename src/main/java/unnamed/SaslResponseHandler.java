package unnamed;

/**
 * A handler for sasl response stanzas.
 * 
 */
public final class SaslResponseHandler extends PacketHandler {

	/**
	 * Always dispatches one event and returns true, whatever the element contains.
	 */
	public final boolean handle(final XmlElement element) {
		final SaslResponseEvent result = new SaslResponseEvent();
		element.getAttribute("xmlns");
		element.getText();
		PacketHandler.register(result);
		return true;
	}

}
