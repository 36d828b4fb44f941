/*
 * Drives XmlStreamHandler over small in-memory streams and compares what it reports with a
 * Recorder's event lines. The Socket stream gives all its bytes in one read and fails any later
 * read, so each test using it proves that parse returns at the stop tag without asking for more
 * input. A ByteArrayInputStream that ends early covers the opposite case. Other tests check that a
 * handler's exception and a premature end of input reach the caller, and that XmlUnescaper decodes
 * entities.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * XmlParser turns a stanza into the events that XmlStreamHandler passes on, and stops at the
 * closing tag it is told, without waiting for more input.
 */
public class XmlStreamHandlerTest {

	/** Writes each event as a line: start/end name depth [attribute], text. */
	private static final class Recorder implements XmlEventHandler {
		final Vector events = new Vector();
		/**
		 * Character data is buffered because characters may be called several times for one run of
		 * text; flushText joins it into one line before the next tag event.
		 */
		final StringBuffer text = new StringBuffer();

		private void flushText() {
			if (text.length() > 0)
				events.addElement("text " + text);
			text.setLength(0);
		}

		public void startElement(String tag, int type, AttributeSource attributes) {
			flushText();
			String to = attributes.getAttribute("to");
			// The stream root reports depth 0, so in the first test the message is 1 and body 2,
			// and the tag names drop the stream prefix.
			events.addElement("start " + tag + " " + type + (to == null ? "" : " to=" + to));
		}

		public void endElement(String tag, int type) {
			flushText();
			events.addElement("end " + tag + " " + type);
		}

		public void characters(char[] buffer, int offset, int length) {
			text.append(buffer, offset, length);
		}
	}

	/** Hands out its bytes once; asking for more fails, as a socket would block. */
	private static final class Socket extends InputStream {
		private final byte[] data;
		private boolean sent;

		Socket(String text) {
			data = text.getBytes();
		}

		public int available() {
			// Reports the whole text as available until it has been read, then 0.
			return sent ? 0 : data.length;
		}

		public int read() {
			throw new AssertionError("read past the stanza");
		}

		public int read(byte[] b, int off, int len) {
			if (sent)
				throw new AssertionError("read past the stanza");
			sent = true;
			// The whole text is handed over in a single read.
			System.arraycopy(data, 0, b, off, data.length);
			return data.length;
		}
	}

	@Test
	public void stanzaBecomesEventsUpToTheStopTag() {
		Recorder recorder = new Recorder();
		XmlStreamHandler handler = new XmlStreamHandler(new Socket(
				"<stream:stream xmlns='jabber:client'><!-- hi --><message to='a@push.example/r'>"
				+ "<body>a &lt; b &amp; &#x63;</body></message><iq type='get'/>"), recorder);
		// Only the message is parsed: the comment yields no event, the entities including &#x63;
		// decode to c, and the trailing iq must cause neither an event nor another read.
		handler.setStopTag("message");
		handler.parse();
		String[] expected = {"start stream 0", "start message 1 to=a@push.example/r", "start body 2",
				"text a < b & c", "end body 2", "end message 1"};
		assertEquals(java.util.Arrays.asList(expected), recorder.events);
	}

	@Test
	public void emptyTagWithSpaceBeforeTheSlashEnds() {
		Recorder recorder = new Recorder();
		XmlStreamHandler handler = new XmlStreamHandler(new Socket(
				"<stream:stream xmlns='jabber:client'><iq type='result' id='1' /><x/>"), recorder);
		// The space before the slash must still close the iq, giving its end event right after its
		// start; the following x element is never reached.
		handler.setStopTag("iq");
		handler.parse();
		String[] expected = {"start stream 0", "start iq 1", "end iq 1"};
		assertEquals(java.util.Arrays.asList(expected), recorder.events);
	}

	@Test
	public void textBeforeAChildTagIsDelivered() {
		Recorder recorder = new Recorder();
		XmlStreamHandler handler = new XmlStreamHandler(new Socket(
				"<stream:stream><message><body>Hello <b>you</b></body></message>"), recorder);
		handler.setStopTag("message");
		handler.parse();
		// The text before the child b is delivered as its own event with its trailing space, not
		// dropped or merged with you.
		String[] expected = {"start stream 0", "start message 1", "start body 2", "text Hello ", "start b 3",
				"text you", "end b 3", "end body 2", "end message 1"};
		assertEquals(java.util.Arrays.asList(expected), recorder.events);
	}

	@Test(expected = ParserException.class)
	public void aHandlerFailureReachesTheCaller() {
		// The exception thrown from startElement must come out of parse rather than be swallowed.
		XmlStreamHandler handler = new XmlStreamHandler(new Socket("<stream:stream><message/>"), new XmlEventHandler() {
			public void startElement(String tag, int type, AttributeSource attributes) throws ParserException {
				throw new ParserException((short) 0);
			}

			public void endElement(String tag, int type) {
			}

			public void characters(char[] buffer, int offset, int length) {
			}
		});
		handler.setStopTag("message");
		handler.parse();
	}

	@Test
	public void payloadUnescapingKeepsTextAndWholeCharacters() {
		// A lone ampersand that starts no entity is kept as it is.
		assertEquals("<b & c >", XmlUnescaper.unescape("&lt;b & c &gt;"));
		// A decimal reference above U+FFFF must become a surrogate pair of two chars, not a single
		// cut-down char.
		assertEquals("\uD83D\uDE00", XmlUnescaper.unescape("&#128512;"));
	}

	@Test(expected = IOException.class)
	public void endOfStreamBeforeTheStopTagReachesTheCaller() {
		// The input ends inside the body text, before the closing message tag, so parse must throw
		// IOException instead of returning normally.
		XmlStreamHandler handler = new XmlStreamHandler(
				new ByteArrayInputStream("<stream:stream><message><body>cut".getBytes()), new Recorder());
		handler.setStopTag("message");
		handler.parse();
	}
}
