/*
 * Writes an owner-namespace pubsub IQ that combines affiliations, node configuration, node
 * deletion and a subscriptions element, in that fixed order, each only when its field is non-null.
 * Result and error types produce just the iq header and the end tag. Extension entries, created by
 * getExtensions on first use, go into the pubsub start tag.
 */
package unnamed;

import java.io.IOException;

public final class PubSubOwnerIq extends IqRequest {
	public PubSubOwnerIq(int paramInt) {
		super(paramInt);
	}

	public Affiliations affiliations = null;
	public ConfigureNode configure = null;
	public String deleteNode = null;
	private String nodeId = null;
	public NodeSubscriptions subscriptionsElement = null;
	private NameValueList extensionList = null;

	public final NameValueList getExtensions() {
		if (this.extensionList == null) {
			this.extensionList = new NameValueList();
		}
		return this.extensionList;
	}

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		writeIqHeader(paramXmlWriter, true, true, false);
		if ((this.type == IqRequest.RESULT) || (this.type == IqRequest.ERROR)) {
		} else {
			paramXmlWriter.writeStartTag("pubsub");
			paramXmlWriter.writeAttribute("xmlns", "http://jabber.org/protocol/pubsub#owner");
			if (this.extensionList != null) {
				this.extensionList.writeTo(paramXmlWriter);
			}
			paramXmlWriter.closeStartTag();
			// The affiliations element always gets separate start and end tags, with its entries
			// written between them.
			if (this.affiliations != null) {
				Affiliations localAffiliations = this.affiliations;
				XmlWriter localXmlWriter = paramXmlWriter;
				Affiliations paramElement = localAffiliations;
				localXmlWriter.writeStartTag("affiliations");
				localXmlWriter.writeAttribute("node", paramElement.node);
				localXmlWriter.closeStartTag();
				localXmlWriter.writeNodes(paramElement.entries);
				localXmlWriter.writeEndTag("affiliations");
			}
			if (this.configure != null) {
				ConfigureNode localConfigureNode = this.configure;
				XmlWriter localXmlWriter = paramXmlWriter;
				ConfigureNode paramConfigureNode = localConfigureNode;
				localXmlWriter.writeStartTag("configure");
				localXmlWriter.writeAttribute("node", paramConfigureNode.node);
				localXmlWriter.closeStartTag();
				ExtensionHolder localBaseEvent;
				// A configure without options is still written, as an empty start and end pair.
				if ((localBaseEvent = paramConfigureNode.options) != null) {
					localBaseEvent.writeTo(localXmlWriter);
				}
				localXmlWriter.writeEndTag("configure");
			}
			// Deletion is an empty delete element that names the node.
			if (this.deleteNode != null) {
				paramXmlWriter.writeStartTag("delete");
				paramXmlWriter.writeAttribute("node", this.deleteNode);
				paramXmlWriter.closeEmptyTag();
			}
			if (this.subscriptionsElement != null) {
				this.subscriptionsElement.writeTo(paramXmlWriter);
			}
			paramXmlWriter.writeEndTag("pubsub");
		}
		paramXmlWriter.writeEndTag("iq");
	}
}
