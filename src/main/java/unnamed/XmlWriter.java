package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Vector;

/**
 * Custom writer for serializing an XML message from Strings and XMLWritable
 * objects. Elements are written out directly to the output stream without using
 * a intermediate message classes. Output is collected in a character buffer
 * before being passed to the stream.
 */
public class XmlWriter extends OutputStreamWriter {

	/**
	 * Creates a default writer that will write to the given stream, using the
	 * default buffer size (1024 characters).
	 *
	 * @param outputStream output stream
	 * @param streamEncoding stream encoding
	 * @throws UnsupportedEncodingException if the supplied encoding is unknown
	 *		to the runtime
	 */
	public XmlWriter(OutputStream outputStream, String streamEncoding)
		throws UnsupportedEncodingException {
		super(outputStream, streamEncoding);
		// Characters collect here and reach the encoding writer only when the buffer fills or on
		// flush.
		this.buffer = new char[1024];
		this.bufferPos = 0;
		this.declaredEncoding = streamEncoding;
	}

	/**
	 * Creates a writer using the specified buffer size.
	 *
	 * @param bufferSize number of characters in buffer
	 * @param outputStream output stream
	 * @param streamEncoding stream encoding
	 * @throws UnsupportedEncodingException if the supplied encoding is unknown
	 *		to the runtime
	 */
	public XmlWriter(int bufferSize, OutputStream outputStream, String streamEncoding)
		throws UnsupportedEncodingException {
		super(outputStream, streamEncoding);
		// A zero-length buffer would make write(int) fail at once, so it is rejected.
		if (bufferSize <= 0) throw new IllegalArgumentException();
		this.buffer = new char[bufferSize];
		this.bufferPos = 0;
		this.declaredEncoding = streamEncoding;
	}

	/**
	 * Write declaration to XML stream.
	 *
	 * @throws IOException
	 */
	public final void writeDeclaration() throws IOException {
		final String version = "1.0";
		final String encoding = this.declaredEncoding;
		// Uses the start-tag form to produce "<?xml"; the '?' and '>' below close it.
		this.writeStartTag("?xml");
		this.writeAttribute("version", version);
		this.writeAttribute("encoding", encoding);
		this.write('?');
		this.write('>');
	}

	/**
	 * Write start tag to XML stream.
	 *
	 * @param name name of tag
	 * @throws IOException
	 */
	public final void writeStartTag(String name) throws IOException {
		// The tag is left open for attributes; callers must finish it with closeStartTag or
		// closeEmptyTag.
		this.write('<');
		this.write(name);
	}

	/**
	 * Write a complete start tag to XML stream. This is a convenient method
	 * where writeAttributes is not required.
	 *
	 * @param name name of tag
	 * @throws IOException
	 */
	public final void writeFullStartTag(String name) throws IOException {
		this.write('<');
		this.write(name);
		this.write('>');
	}

	/**
	 * Write a complete start tag to XML stream. This is a convenient method for
	 * completing start tags after multiple calls to writeAttributes.
	 *
	 * @throws IOException
	 */
	public final void closeStartTag() throws IOException {
		this.write('>');
	}

	/**
	 * Close start tag to XML stream. This is a convenient method for setting
	 * the end of a tag where no children exist.
	 *
	 * @throws IOException
	 */
	public final void closeEmptyTag() throws IOException {
		this.write("/>");
	}

	/**
	 * Write end tag to XML stream.
	 *
	 * @param name name of tag
	 * @throws IOException
	 */
	public final void writeEndTag(String name) throws IOException {
		this.write("</");
		this.write(name);
		this.write('>');
	}

	/**
	 * Write an integer attribute to a tag.
	 *
	 * @param name name of attribute
	 * @param value value of attribute
	 */
	public final void writeAttribute(String name, int value) throws IOException {
		this.writeAttribute(name, Integer.toString(value));
	}

	/**
	 * Write an attribute with a given value to a tag.
	 *
	 * @param name name of attribute
	 * @param value value of attribute
	 */
	public final void writeAttribute(String name, String value) throws IOException {
		// A null name or value leaves the attribute out instead of writing an empty one.
		if (name == null || value == null) return;
		this.write(' ');
		this.write(name);
		this.write("=\"");
		// Only the value is escaped; the name is written as given.
		this.write(ConnectionFactory.escapeXml(value));
		this.write('\"');
	}

	/**
	 * Write a value as escaped element text.
	 *
	 * @param value value of element
	 * @throws IOException
	 */
	public final void writeValue(Object value) throws IOException {
		if (value == null) return;
		// Only an exact String streams through writeEscaped; other values go through formatValue.
		if (value.getClass() == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)) {
			ConnectionFactory.writeEscaped((String) value, this);
		}
		else {
			this.write(formatValue(value, true));
		}
	}

	/**
	 * Write element with a given value.
	 *
	 * @param tag tag of element
	 * @param value value of element
	 * @throws IOException
	 */
	public final void writeElement(String tag, Object value) throws IOException {
		this.writeElement(tag, value, false);
	}

	/**
	 * Write element with a given value.
	 *
	 * @param tag tag of element
	 * @param value value of element
	 * @param writeEmpty write empty elements
	 * @throws IOException
	 */
	public final void writeElement(String tag, Object value, boolean writeEmpty) throws IOException {
		// Null writes nothing unless writeEmpty is set, then an empty "<tag/>".
		if (value == null && !writeEmpty) return;
		if (value == null) {
			this.writeStartTag(tag);
			this.write("/>");
			return;
		}
		this.writeStartTag(tag);
		this.write('>');
		this.writeValue(value);
		this.writeEndTag(tag);
	}

	/**
	 * Write a list of nodes to the writer.
	 *
	 * @param nodes nodes to write
	 * @throws IOException
	 */
	public final void writeNodes(Vector nodes) throws IOException {
		if (nodes == null) return;
		final int nodesSize;
		nodesSize = nodes.size();
		XmlWritable node;
		for (int nodesIndex = 0; nodesIndex < nodesSize; nodesIndex++) {
			node = (XmlWritable) nodes.elementAt(nodesIndex);
			// Null entries are skipped.
			if (node != null) node.writeTo(this);
		}
	}

	/**
	 * Write a vector as a list of elements by a common name. The type of the
	 * object can be anything, but is converted to a string if possible.
	 *
	 * @param elements values
	 * @param elementName element name
	 * @throws IOException
	 */
	public final void writeElements(Vector elements, String elementName) throws IOException {
		if (elements == null) return;
		final int elementsSize;
		elementsSize = elements.size();
		Object element;
		for (int elementsIndex = 0; elementsIndex < elementsSize; elementsIndex++) {
			element = elements.elementAt(elementsIndex);
			// Null values are skipped, since writeEmpty is false here.
			this.writeElement(elementName, element, false);
		}
	}

	/**
	 * Write an object to the writer.
	 *
	 * @param node node to write
	 * @throws IOException
	 */
	public final void writeNode(XmlWritable node) throws IOException {
		if (node != null) node.writeTo(this);
	}

	/**
	 * Format object to string.
	 *
	 * @param object object value
	 * @param escapeText whether to escape string output
	 */
	private static final String formatValue(Object object, boolean escapeText) {
		if (object == null) return null;
		final Class type;
		// Classes are matched exactly, so a subclass of Date falls through to toString.
		if ((type = object.getClass()) == (dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass)) return MiscUtils.formatIsoDate(((Date) object).getTime());
		if (type == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)) return escapeText ? ConnectionFactory.escapeXml((String) object) : (String) object;
		// Other values are written via toString without escaping.
		return object.toString();
	}

	/**
	 * Flush stream.
	 *
	 * @throws IOException
	 */
	public void flush() throws IOException {
		// Buffered characters must go to the superclass before it flushes, or they would stay
		// behind.
		if (this.bufferPos > 0) flushBuffer();
		super.flush();
	}

	/**
	 * Close stream, writing out any buffered characters first.
	 *
	 * @throws IOException
	 */
	public void close() throws IOException {
		try {
			if (this.bufferPos > 0) flushBuffer();
		} finally {
			super.close();
		}
	}

	/**
	 * Write stream.
	 *
	 * @throws IOException
	 */
	public void write(char buf[], int offset, int length) throws IOException {
		while (length > 0) {
			// A write larger than the free space fills it, flushes and goes on; e.g. size 1024,
			// position 1000, 100 chars: 24 copied, flush, then 76.
			if (length <= this.buffer.length - this.bufferPos) {
				System.arraycopy(buf, offset, this.buffer, this.bufferPos, length);
				this.bufferPos = this.bufferPos + length;
				length = 0;
			}
			else {
				final int diff;
				diff = this.buffer.length - this.bufferPos;
				System.arraycopy(buf, offset, this.buffer, this.bufferPos, diff);
				this.bufferPos = this.bufferPos + diff;
				offset = offset + diff;
				length = length - diff;
			}
			// Flushing the moment the buffer fills keeps position below its length after every
			// call, which write(int) relies on.
			if (this.bufferPos == this.buffer.length) flushBuffer();
		}
	}

	/**
	 * Write stream.
	 *
	 * @throws IOException
	 */
	public void write(String string, int offset, int length) throws IOException {
		while (length > 0) {
			if (length <= this.buffer.length - this.bufferPos) {
				string.getChars(offset, offset + length, this.buffer, this.bufferPos);
				this.bufferPos = this.bufferPos + length;
				length = 0;
			}
			else {
				final int diff;
				diff = this.buffer.length - this.bufferPos;
				string.getChars(offset, offset + diff, this.buffer, this.bufferPos);
				this.bufferPos = this.bufferPos + diff;
				offset = offset + diff;
				length = length - diff;
			}
			if (this.bufferPos == this.buffer.length) flushBuffer();
		}
	}

	/**
	 * Write a character.
	 *
	 * @throws IOException
	 * @param character character
	 */
	public void write(int character) throws IOException {
		// No bounds check; the position is always below the length on entry.
		this.buffer[this.bufferPos++] = (char) character;
		if (this.bufferPos == this.buffer.length) flushBuffer();
	}

	/**
	 * Write a character buffer.
	 *
	 * @throws IOException
	 * @param buffer buffer
	 */
	public void write(char buffer[]) throws IOException {
		write(buffer, 0, buffer.length);
	}

	/**
	 * Write a String
	 *
	 * @throws IOException
	 * @param string String
	 */
	public void write(String string) throws IOException {
		// A null string throws a NullPointerException.
		write(string, 0, string.length());
	}

	/**
	 * Flush buffer.
	 */
	private void flushBuffer() throws IOException {
		// Calls the superclass directly so the buffered write overrides are not re-entered.
		super.write(this.buffer, 0, this.bufferPos);
		this.bufferPos = 0;
	}

	/** Buffer. */
	private char buffer[];

	/** Buffer position. */
	private int bufferPos;

	/** Encoding named in the declaration. */
	private String declaredEncoding;

	/** Class reference. */
	private static Class stringClass;

	/** Class reference. */
	private static Class dateClass;

	private static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
