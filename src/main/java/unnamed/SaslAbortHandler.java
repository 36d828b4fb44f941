package unnamed;

/**
 * A handler for sasl abort stanzas.
 * 
 */
public final class SaslAbortHandler extends PacketHandler {

	/**
	 * Always dispatches one event and reports the element as handled, whatever it contains.
	 */
	public final boolean handle(final XmlElement element) {
		final SaslAbortEvent event = new SaslAbortEvent();
		element.getAttribute("xmlns");
		PacketHandler.register(event);
		return true;
	}

}
