package unnamed;

public final class NamespaceHandler extends PacketHandler {
	
	/**
	 * Every packet registers a new, empty NamespaceEvent and returns true; the xmlns read is not
	 * stored.
	 */
	public final boolean handle(XmlElement packet) {
		NamespaceEvent e = new NamespaceEvent();
		String xmlns;
		xmlns = packet.getAttribute("xmlns");
		register(e);
		return true;
	}
	
}
