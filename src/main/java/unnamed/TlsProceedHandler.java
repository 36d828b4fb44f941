package unnamed;

public final class TlsProceedHandler extends PacketHandler {
	
	/**
	 * Every packet registers a new, empty TypeFixed25 and returns true; the xmlns read is not
	 * stored.
	 */
	public final boolean handle(XmlElement packet) {
		TypeFixed25 e = new TypeFixed25();
		String xmlns;
		xmlns = packet.getAttribute("xmlns");
		register(e);
		return true;
	}
	
}
