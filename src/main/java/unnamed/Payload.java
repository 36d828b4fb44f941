/*
 * Holds a content string with its content type and encoding, and writes itself as an mb:payload
 * XML element whose ctype and enc attributes carry type and encoding and whose value is the
 * content.
 */
package unnamed;

import java.io.IOException;

/**
 * Class representing a content payload.
 * 
 */
public final class Payload implements XmlWritable {
    /** payload data */
    public String payload;

    /** content type */
    public String type;

    /** content encoding */
    public String encoding;

    /**
     * Creates new message payload.
     * @param payload message payload
     * @param type Content-Type
     * @param encoding content encoding
     * @throws NullPointerException if payload is null
     */
    public Payload(String payload, String type, String encoding) {
        this.payload = payload;
        this.type = type;
        this.encoding = encoding;
        if (payload == null) throw new NullPointerException("Payload cannot be null");
    }

    public String toString() {
        return payload;
    }

    /**
     * Compares type and content only, so two payloads that differ just in encoding are equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (getClass() != o.getClass()) {
            return false;
        }

        Payload payload1 = (Payload) o;

        if (!RecordReader.objectsEqual(type, payload1.type)) {
            return false;
        }
        if (!RecordReader.objectsEqual(payload, payload1.payload)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the content alone, which stays consistent with equals since equal payloads have equal
     * content; the null branch covers content set to null after construction through the public
     * field.
     */
    public int hashCode() {
        if (payload == null) {
            return 0;
        } else {
            return payload.hashCode();
        }
    }

    public void writeTo(XmlWriter writer) throws IOException {
        writer.writeStartTag("mb:payload");
        writer.writeAttribute("ctype", type);
        writer.writeAttribute("enc", encoding);
        writer.closeStartTag();
        writer.writeValue(payload);
        writer.writeEndTag("mb:payload");
    }

}
