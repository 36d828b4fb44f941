/*
 * Writes a subscriptions element for a node, collecting Subscription2 children through
 * addSubscription, which creates the vector on first use. With no children the element is closed
 * empty; otherwise the children go between its start and end tags.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class NodeSubscriptions implements XmlWritable {
	public String node = null;
	private Vector subscriptions = null;

	public final void addSubscription(Subscription2 paramSubscription) {
		if (subscriptions == null)
			subscriptions = new Vector();
		subscriptions.addElement(paramSubscription);
	}

	public NameValueList extensions = null;

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		paramXmlWriter.writeStartTag("subscriptions");
		paramXmlWriter.writeAttribute("node", node);
		// Extensions are written while the start tag is still open, before either closing form.
		if (extensions != null) {
			extensions.writeTo(paramXmlWriter);
		}
		if ((subscriptions != null) && (subscriptions.size() > 0)) {
			paramXmlWriter.closeStartTag();
			paramXmlWriter.writeNodes(subscriptions);
			paramXmlWriter.writeEndTag("subscriptions");
		} else {
			paramXmlWriter.closeEmptyTag();
		}
	}
}
