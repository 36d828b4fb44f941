/*
 * Carries a channel message with its routing, payload and display metadata, and converts it to and
 * from two forms: the named-field ConvBEB stream through readFrom and writeTo, and a plain binary
 * form through readFields and writeFields. Each pair calls the Message superclass first, so from,
 * to and msg_id always lead, and then appends this class's fields in one fixed order that the
 * matching reader must follow exactly. The ConvBEB form adds title, subtitle, type, icon_uri and
 * is_alert only from protocol version 2.2, while the binary form always includes them.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A Message object with extra Channel related metadata.
 */
public final class ChannelMessage extends Message implements Sendable, Streamable {
    /** the path of this channel */
    public ResourcePath channelPath;

    /** receipt id */
    public String receiptId;

    /** payload */
    public Payload payload;

    /** timestamp */
    private long timestamp;

    /** the module id that SENDS the message */
    public String fromMod;

    /** the application id that SENDS the message */
    private String fromApp;

    /** app id of destination */
    public String toApp;
    /** module id of destination */
    public String toMod;

    /** the jid of the publisher of this message */
    private Jid publisher;

    /** resource name */
    public String resource;

    /** to be woken up */
    public boolean wakeup;

    /** send at latest */
    public long sendAtLatest;

    /** the title of the message */
    public String title = null;

    /** the subtitle of the message */
    public String subtitle = null;

    /** specifying what kind of message this is */
    public String type = null;

    /** uri for an icon image to include with the message */
    public String iconUri = null;

    /** alert flag */
    public boolean isAlert = false;

    /**
     * Leaves every field at its default so that readFrom or readFields can fill the object;
     * channelPath stays null until then.
     */
    public ChannelMessage() {}

    /**
     * Creates new ChannelMessage. The send-at-latest time is always set to -1.
     * @param from sender jid
     * @param to recipient jid
     * @param msgId message id
     * @param channelId channel id
     * @param publisher publisher jid
     * @param timestamp timestamp
     * @param payload message payload
     * @throws IllegalArgumentException if ChannelMessage's channelId parameter is null
     */
    public ChannelMessage(Jid from, String fromApp, String fromMod,
                          Jid to, String toApp, String toMod,
                          String msgId,
                          ResourcePath channelId,
                          Jid publisher, long timestamp, Payload payload, String receiptId,
                          boolean wakeup, long sendAtLatest, String resource) {
        super(from, to, msgId);

        // Java requires the superclass call first, so this check runs after from, to and msgId are
        // already stored; a null channelId throws IllegalArgumentException with no message.
        if (channelId == null) {
            throw new IllegalArgumentException();
        }
        this.fromApp = fromApp;
        this.fromMod = fromMod;
        this.toApp = toApp;
        this.toMod = toMod;
        this.channelPath = channelId;
        this.publisher = publisher;
        this.timestamp = timestamp;
        this.payload = payload;
        this.wakeup = wakeup;
        this.sendAtLatest = -1;
        this.receiptId = receiptId;
        this.resource = resource;
    }

    /**
     * Reads fields in exactly the order writeTo writes them, each under its expected name, so
     * adding or moving a field means changing both methods together.
     */
    public void readFrom(ConvBEBReader reader, int[] version) throws IOException, ProtocolException {
        super.readFrom(reader, version);

        wakeup = reader.expectName("wakeup").getBoolean();

        sendAtLatest = reader.readLongElement("send_at_latest");

        // The payload is a nested group: a haspayload flag followed, when true, by content, type
        // and encoding; payload is null when the flag is false.
        payload = SubscriptionXml.readPayload(reader);
        channelPath = new ResourcePath(reader.expectName("channel_path").getText());
        fromApp = FieldReader.readPrimary("from_app", reader);

        timestamp = reader.readLongElement("timestamp");

        // A null publisher string leaves publisher null instead of building a Jid, whose
        // constructor throws IllegalArgumentException on null.
        String p = FieldReader.readPrimary("publisher", reader);
        publisher = (p == null) ? null : new Jid(p);

        receiptId = FieldReader.readSecondary("receipt_id", reader);

        fromMod = FieldReader.readPrimary("from_mod", reader);
        toMod = FieldReader.readPrimary("to_mod", reader);
        toApp = FieldReader.readPrimary("to_app", reader);
        resource = FieldReader.readPrimary("resource", reader);

        // version is a {major, minor} array; for example {2, 1} skips these five fields, while {2,
        // 2} or {3, 0} reads them.
        if (SubscriptionXml.isVersionAtLeast(2, 2, version)) {
            title = FieldReader.readPrimary("title", reader);
            subtitle = FieldReader.readPrimary("subtitle", reader);
            type = FieldReader.readPrimary("type", reader);
            iconUri = FieldReader.readPrimary("icon_uri", reader);
            // is_alert is taken from the next element by position, without naming it as the other
            // fields are named.
            isAlert = reader.readNext().getBoolean();
        }
    }

    /**
     * Mirrors readFrom field for field; a null channelPath or publisher is written as a null
     * string rather than dereferenced.
     */
    public void writeTo(ConvBEBWriter writer, int[] version) {
        super.writeTo(writer, version);

        writer.writeBoolean("wakeup", wakeup);
        writer.writeLong("send_at_latest", sendAtLatest);
        SubscriptionXml.writePayload(writer, payload);
        writer.writeUtf16String("channel_path", (this.channelPath == null) ? null : this.channelPath.toString());
        writer.writeUtf16String("from_app", fromApp);
        writer.writeLong("timestamp", timestamp);
        writer.writeUtf16String("publisher", (this.publisher == null) ? null : this.publisher.toString());
        writer.writeString("receipt_id", receiptId);
        writer.writeUtf16String("from_mod", fromMod);
        writer.writeUtf16String("to_mod", toMod);
        writer.writeUtf16String("to_app", toApp);
        writer.writeUtf16String("resource", resource);

        // Uses the same 2.2 gate as readFrom so both sides agree on whether the five display
        // fields are present.
        if (SubscriptionXml.isVersionAtLeast(2, 2, version)) {
            writer.writeUtf16String("title", title);
            writer.writeUtf16String("subtitle", subtitle);
            writer.writeUtf16String("type", type);
            writer.writeUtf16String("icon_uri", iconUri);
            writer.writeBoolean("is_alert", isAlert);
        }
    }

    /**
     * Binary layout mirrored by writeFields: base fields, wakeup, sendAtLatest, a payload presence
     * flag and the payload strings, then the remaining fields in the order below.
     */
    public void readFields(DataInput in) throws IOException {
        super.readFields(in);

        wakeup = in.readBoolean();
        sendAtLatest = in.readLong();

        if (!in.readBoolean()) {
            payload = null;
        } else {
            // The stream holds type, encoding and content in that order, while Payload's
            // constructor takes content first; this local type shadows the field only inside this
            // block, so the later type assignment still sets the field.
            String type     = FileUtil.readNullableString(in);
            String encoding = FileUtil.readNullableString(in);
            String content  = FileUtil.readNullableString(in);
            // Payload's constructor throws NullPointerException if the stored content is null.
            payload = new Payload(content, type, encoding);
        }

        // A null path is written as a null string, and that null is passed on to ResourcePath
        // unchanged here.
        channelPath = new ResourcePath(FileUtil.readNullableString(in));
        fromApp = FileUtil.readNullableString(in);
        timestamp = in.readLong();
        publisher = JidIo.readFrom(in);
        receiptId = FileUtil.readNullableString(in);
        fromMod = FileUtil.readNullableString(in);
        toMod = FileUtil.readNullableString(in);
        toApp = FileUtil.readNullableString(in);
        resource = FileUtil.readNullableString(in);
        // The display fields are stored unconditionally, so the binary form has no version gate.
        title = FileUtil.readNullableString(in);
        subtitle = FileUtil.readNullableString(in);
        type = FileUtil.readNullableString(in);
        iconUri = FileUtil.readNullableString(in);
        isAlert = in.readBoolean();
    }

    public void writeFields(DataOutput out) throws IOException {
        super.writeFields(out);

        out.writeBoolean(wakeup);
        out.writeLong(sendAtLatest);

        Payload p = payload;
        // A false flag alone marks a missing payload; readFields then reads no payload strings.
        if (p == null)  {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            // The order type, encoding, content must match readFields, and differs from
            // writePayload, which writes content first.
            FileUtil.writeNullableString(p.type, out);
            FileUtil.writeNullableString(p.encoding, out);
            FileUtil.writeNullableString(p.payload, out);
        }

        FileUtil.writeNullableString((channelPath == null) ? null : channelPath.toString(), out);

        FileUtil.writeNullableString(fromApp, out);
        out.writeLong(timestamp);
        JidIo.writeTo(out, publisher);
        FileUtil.writeNullableString(receiptId, out);
        FileUtil.writeNullableString(fromMod, out);
        FileUtil.writeNullableString(toMod, out);
        FileUtil.writeNullableString(toApp, out);
        FileUtil.writeNullableString(resource, out);
        FileUtil.writeNullableString(title, out);
        FileUtil.writeNullableString(subtitle, out);
        FileUtil.writeNullableString(type, out);
        FileUtil.writeNullableString(iconUri, out);
        out.writeBoolean(isAlert);
    }
}
