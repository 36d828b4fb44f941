/*
 * Handles a SASL failure element by building a failure event and registering it; the condition
 * child is classified, and handle returns true in every case.
 */
package unnamed;

/**
 * A handler for sasl authentication result stanzas.
 * 
 */
public final class SaslFailureHandler extends PacketHandler {

	public final boolean handle(final XmlElement element) {
		final SaslFailureEvent result = new SaslFailureEvent();
		element.getAttribute("xmlns");
		final XmlElement condition = element.getFirstChild();
		// reason stays -1 when there is no first child or its tag is none of the seven listed
		// conditions; for example, not-authorized gives 6.
		int reason = -1;
		if (condition != null) {
			final String name = condition.getTag();
			if ("aborted".equals(name)) {
				reason = 1;
			} else if ("incorrect-encoding".equals(name)) {
				reason = 2;
			} else if ("invalid-authzid".equals(name)) {
				reason = 3;
			} else if ("invalid-mechanism".equals(name)) {
				reason = 4;
			} else if ("mechanism-too-weak".equals(name)) {
				reason = 5;
			} else if ("not-authorized".equals(name)) {
				reason = 6;
			} else if ("temporary-auth-failure".equals(name)) {
				reason = 7;
			}
		}
		if (reason == -1 && element.findChild("nx:xc-not-authorized") == null) {
			element.findChild("xc-not-authorized");
		}

		PacketHandler.register(result);
		return true;
	}

}
