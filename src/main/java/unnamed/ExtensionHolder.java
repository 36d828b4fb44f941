/*
 * Wraps a BaseEvent and writes that event in its own place.
 */
package unnamed;

import java.io.IOException;

public final class ExtensionHolder extends Stanza {
	public final BaseEvent event = new BaseEvent();

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		this.event.writeTo(paramXmlWriter);
	}
}
