/*
 * Writes a pubsub IQ built from whichever optional parts are set: create, configure, publish
 * items, subscribe option, a subscriptions element and unsubscribe, in that fixed order. Result
 * and error types get only the header and the end tag. Extension entries, created on the first
 * getExtensions call, go into the pubsub start tag.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class PubSubIq extends IqRequest {
	public PubSubIq(int paramInt) {
		super(paramInt);
	}

	public String createNode = null;
	private String nodeId = null;
	public ExtensionHolder configure = null;
	public Subscribe publishItems = null;
	private SubscribeOptions subscribeOptions = null;
	private Vector itemList = null;
	private Items items = null;
	public Publish subscribeOption = null;
	private BooleanOption booleanOption = null;
	private Subscription2 subscription = null;
	public NodeSubscriptions subscriptionsElement = null;
	public Unsubscribe unsubscribe = null;
	private NameValueList extensionList = null;

	/**
	 * Creates the list on first use so callers can add entries to it; until then no extensions are
	 * written.
	 */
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
			paramXmlWriter.writeAttribute("xmlns", "http://jabber.org/protocol/pubsub");
			if (this.extensionList != null) {
				this.extensionList.writeTo(paramXmlWriter);
			}
			paramXmlWriter.closeStartTag();
			if (this.createNode != null) {
				paramXmlWriter.writeStartTag("create");
				paramXmlWriter.writeAttribute("node", this.createNode);
				paramXmlWriter.closeEmptyTag();
			}
			if (this.configure != null) {
				paramXmlWriter.writeStartTag("configure");
				// The configure body is the ExtensionHolder's event, written between the start and
				// end tags.
				paramXmlWriter.writeAttribute("node", null);
				if (this.configure != null) {
					paramXmlWriter.closeStartTag();
					this.configure.writeTo(paramXmlWriter);
					paramXmlWriter.writeEndTag("configure");
				} else {
					paramXmlWriter.closeEmptyTag();
				}
			}
			paramXmlWriter.writeNode(this.publishItems);
			paramXmlWriter.writeNode(null);
			paramXmlWriter.writeNode(this.subscribeOption);
			paramXmlWriter.writeNode(null);
			// The subscriptions element always comes after the subscribe option and before
			// unsubscribe, whichever fields are set.
			if (this.subscriptionsElement != null) {
				this.subscriptionsElement.writeTo(paramXmlWriter);
			}
			paramXmlWriter.writeNode(this.unsubscribe);
			paramXmlWriter.writeEndTag("pubsub");
		}
		paramXmlWriter.writeEndTag("iq");
	}
}
