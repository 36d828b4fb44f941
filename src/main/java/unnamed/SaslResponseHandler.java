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
		final EventType21 result = new EventType21();
		element.getAttribute("xmlns");
		element.getText();
		PacketHandler.register(result);
		return true;
	}

}
