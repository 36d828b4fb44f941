/*
 * A receipt message that adds a receipt id and source and destination application and module ids
 * to the base message, in the named-field ConvBEB form only.
 */
package unnamed;

import java.io.IOException;

public final class ReceiptMessage extends Message {
    /** receipt id */
    public String receiptId;

    private String fromApp;
    /** destination */
    public String toApp;

    public String fromMod;
    /** destination */
    public String toMod;

    /**
     * Passes nulls so every field waits for readFrom.
     */
    public ReceiptMessage() {
        super(null, null, null);
    }

    public void readFrom(ConvBEBReader reader, int[] version) throws IOException, ProtocolException {
        super.readFrom(reader, version);
        // Reads "to" a second time after the base fields, matching writeTo, which writes it again;
        // this second value replaces the one read by super.
        this.to = JidIo.readJid("to", reader);
        receiptId = reader.expectName("receipt_id").getString();
        toApp = reader.expectName("to_app").getText();
        toMod = reader.expectName("to_mod").getText();
        fromMod = reader.expectName("from_mod").getText();
        fromApp = reader.expectName("from_app").getText();
    }

    public void writeTo(ConvBEBWriter writer, int[] version) {
        super.writeTo(writer, version);
        JidIo.writeJid("to", writer, this.to);
        writer.writeString("receipt_id", receiptId);
        writer.writeUtf16String("to_app", toApp);
        writer.writeUtf16String("to_mod", toMod);
        writer.writeUtf16String("from_mod", fromMod);
        writer.writeUtf16String("from_app", fromApp);
    }
}
