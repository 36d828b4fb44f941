/*
 * Writes a headline message holding an empty receipt element. The receipt identifies the
 * acknowledged message by its receipt ids and by its sending and receiving app, jid and module.
 */
package unnamed;

import java.io.IOException;

public final class MessageReceipt extends Stanza {
	private String to;
	private String from;
	private String receiptId;
	private String stackReceiptId;
	private String fromApp;
	private String toJid;
	private String toApp;
	private String fromModule;
	private String toModule;
	private String messageId;

	/**
	 * Parameter order differs from field order: the seventh argument is the message id, the eighth
	 * and ninth are the from and to modules, and the tenth is the stack receipt id.
	 */
	public MessageReceipt(String paramString1, String paramString2, String paramString3,
			String paramString4, String paramString5, String paramString6, String paramString7,
			String paramString8, String paramString9, String paramString10) {
		this.to = paramString1;
		this.from = paramString2;
		this.receiptId = paramString3;
		this.fromApp = paramString4;
		this.toJid = paramString5;
		this.toApp = paramString6;
		this.messageId = paramString7;
		this.fromModule = paramString8;
		this.toModule = paramString9;
		this.stackReceiptId = paramString10;
	}

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		paramXmlWriter.writeStartTag("message");
		paramXmlWriter.writeAttribute("from", this.from);
		// The message's own id is messageId, not receiptId.
		paramXmlWriter.writeAttribute("id", this.messageId);
		paramXmlWriter.writeAttribute("to", this.to);
		paramXmlWriter.writeAttribute("type", "headline");
		paramXmlWriter.closeStartTag();
		paramXmlWriter.writeStartTag("receipt");
		paramXmlWriter.writeAttribute("xmlns", "http://ovi.com/protocols/mb");
		// Each receipt id is written only when MiscUtils.isBlank returns false, so a blank value
		// drops that attribute entirely.
		if (!MiscUtils.isBlank(this.receiptId)) {
			paramXmlWriter.writeAttribute("receipt-id", this.receiptId);
		}
		if (!MiscUtils.isBlank(this.stackReceiptId)) {
			paramXmlWriter.writeAttribute("stack-receipt-id", this.stackReceiptId);
		}
		paramXmlWriter.writeAttribute("fromapp", this.fromApp);
		// toJid goes out as the receipt's to attribute, separate from the message's own to.
		paramXmlWriter.writeAttribute("to", this.toJid);
		paramXmlWriter.writeAttribute("toapp", this.toApp);
		paramXmlWriter.writeAttribute("frommod", this.fromModule);
		paramXmlWriter.writeAttribute("tomod", this.toModule);
		paramXmlWriter.closeEmptyTag();
		paramXmlWriter.writeEndTag("message");
	}
}
