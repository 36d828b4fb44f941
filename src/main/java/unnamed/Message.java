/*
 * Holds the sender, recipient and message id shared by all messages and writes or reads them in a
 * fixed order, both in the named-field ConvBEB form and in the DataInput/DataOutput binary form.
 * Subclasses call these methods first and then append their own fields, so from, to and msg_id
 * lead every serialised message.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class Message {
    /** jid of the message sender */
    private Jid from;

    /** jid of the message recipient */
    public Jid to;

    /** message id */
    public String msgId;

    /**
     * Package-private; leaves all three fields null for a later read.
     */
    Message() {
    }

    protected Message(Jid from, Jid to, String msgId) {
        this.from = from;
        this.to = to;
        this.msgId = msgId;
    }

    public void readFrom(ConvBEBReader reader, int[] version) throws IOException, ProtocolException {
        this.from = JidIo.readJid("from", reader);
        this.to = JidIo.readJid("to", reader);
        this.msgId = FieldReader.readPrimary("msg_id", reader);
    }

    public void writeTo(ConvBEBWriter writer, int[] version) {
        JidIo.writeJid("from", writer, this.from);
        JidIo.writeJid("to", writer, this.to);
        writer.writeUtf16String("msg_id", this.msgId);
    }

    public void readFields(DataInput in) throws IOException {
        this.from = JidIo.readFrom(in);
        this.to = JidIo.readFrom(in);
        this.msgId = FileUtil.readNullableString(in);
    }

    public void writeFields(DataOutput out) throws IOException {
        JidIo.writeTo(out, this.from);
        JidIo.writeTo(out, to);
        FileUtil.writeNullableString(this.msgId, out);
    }
}
