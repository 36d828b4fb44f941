package unnamed;

public final class TlsProceedHandler extends PacketHandler {
	
	/**
	 * Every packet registers a new, empty TlsProceedEvent and returns true; the xmlns read is not
	 * stored.
	 */
	public final boolean handle(XmlElement packet) {
		TlsProceedEvent e = new TlsProceedEvent();
		String xmlns;
		xmlns = packet.getAttribute("xmlns");
		register(e);
		return true;
	}
	
}
