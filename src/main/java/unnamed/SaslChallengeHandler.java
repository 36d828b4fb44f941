package unnamed;

/**
 * Dispatches an event carrying the text content of the received element.
 * 
 */
public final class SaslChallengeHandler extends PacketHandler {

	/**
	 * Always dispatches and returns true. The element text is passed on unchanged.
	 */
	public final boolean handle(final XmlElement element) {
		final SaslChallengeEvent event = new SaslChallengeEvent();
		element.getAttribute("xmlns");
		final String text = element.getText();
		event.text = text;

		// forward to listener ...
		PacketHandler.register(event);
		return true;
	}

}
