/*
 * Each case writes one or more elements with ConvBEBWriter and reads them back through
 * ConvBEBReader, which must return the value under the same type code. In most cases event() opens
 * a struct named event and open() closes it and consumes its header, so the reader's next call
 * meets the first element written. The failure cases check that a wrong name, a wrong type, an
 * empty struct or a cut buffer raise ProtocolException or IOException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * A Conv-BEB structure written by ConvBEBWriter reads back through ConvBEBReader, one case per
 * type code, plus the reader's rules on names, types and lengths.
 */
public class ConvBEBTest {

	/** Reads w's bytes; the value written inside the struct "event" is next. */
	private static ConvBEBReader open(ConvBEBWriter w) {
		// endStruct must come before toByteArray. The reader then takes the struct header (type
		// 14, named event), so the caller starts at the first element inside it.
		w.endStruct();
		ConvBEBReader r = new ConvBEBReader(w.toByteArray());
		r.expectNamed("event", 14);
		return r;
	}

	private static ConvBEBWriter event() {
		ConvBEBWriter w = new ConvBEBWriter();
		w.startStruct("event");
		return w;
	}

	@Test
	public void type0Boolean() {
		ConvBEBWriter w = event();
		w.writeBoolean("flag", true);
		ConvBEBReader r = open(w);
		// The element was written as flag, so the name match here ignores case. The group end
		// after it shows that the boolean was the only element.
		assertTrue(r.expectName("FLAG").getBoolean());
		r.expectGroupEnd();
	}

	@Test
	public void type4Short() {
		ConvBEBWriter w = event();
		w.writeShort("s", (short) -2);
		assertEquals(-2, open(w).expectName("s").getShort());
	}

	@Test
	public void type5UnsignedShort() {
		ConvBEBWriter w = event();
		w.writeUShort("u", 65535);
		// 65535 does not fit a signed short, so type 5 must read back unsigned through getInt.
		assertEquals(65535, open(w).expectName("u").getInt());
	}

	@Test
	public void type6Int() {
		ConvBEBWriter w = event();
		w.writeInt("status", -7);
		assertEquals(-7, open(w).expectNamed("status", 6).getInteger());
	}

	@Test
	public void type7UnsignedInt() {
		ConvBEBWriter w = event();
		w.writeULong("trans_id", 0xfffffffeL);
		// 0xfffffffe is above Integer.MAX_VALUE, so getUnsignedInt returns it as a long without
		// sign extension.
		assertEquals(0xfffffffeL, open(w).expectName("trans_id").getUnsignedInt());
	}

	@Test
	public void type10StringAsciiOrUtf8() throws IOException {
		ConvBEBWriter w = event();
		w.writeString("a", "plain");
		w.writeUtf8String("u", "caf\u00e9");
		ConvBEBReader r = open(w);
		// This is set before the reads so that type 10 is decoded as UTF-8. The ASCII text reads
		// the same either way, but the é reads correctly only with it.
		r.utf8 = true;
		assertEquals("plain", r.expectName("a").getString());
		assertEquals("caf\u00e9", r.expectName("u").getString());
	}

	@Test
	public void type11Utf16String() {
		ConvBEBWriter w = event();
		w.writeUtf16String("title", "\u00fcber \u20ac");
		// A null string is written here, and it must read back as the empty text.
		w.writeUtf16String("empty", null);
		ConvBEBReader r = open(w);
		assertEquals("\u00fcber \u20ac", r.expectName("title").getText());
		assertEquals("", r.expectName("empty").getText());
	}

	@Test
	public void type13AsciiString() {
		ConvBEBWriter w = event();
		w.writeAsciiString("name", "Common");
		assertEquals("Common", open(w).expectNamed("name", 13).getAsciiString());
	}

	@Test
	public void type14StructMayNotBeEmpty() {
		ConvBEBWriter w = new ConvBEBWriter();
		w.startStruct("event");
		try {
			// endStruct rejects a struct with no element, so the bytes taken afterwards hold only
			// the opened struct.
			w.endStruct();
			fail("the writer took an empty struct");
		} catch (IllegalStateException expected) {
		}
		ConvBEBReader r = new ConvBEBReader(w.toByteArray());
		r.expectNamed("event", 14);
		try {
			// Reaching the end right after the struct header must raise ProtocolException, not
			// some other exception.
			r.expectGroupEnd();
			fail("the reader took an empty struct");
		} catch (Exception e) {
			assertTrue(e instanceof ProtocolException);
		}
	}

	@Test
	public void type15GroupMayBeEmpty() {
		ConvBEBWriter w = event();
		w.startGroup("appl_identifier");
		w.endGroup();
		w.writeInt("after", 1);
		ConvBEBReader r = open(w);
		// The group header is consumed first. isEndOfGroup is then true at once, because nothing
		// was written inside the group.
		r.expectType(15);
		assertTrue(r.isEndOfGroup());
		r.expectGroupEnd();
		assertEquals(1, r.expectName("after").getInteger());
	}

	@Test
	public void type16Arrays() throws Exception {
		ConvBEBWriter w = event();
		w.writeStringArray("apps", new String[] {"a", "bc"});
		w.writeStringArray("none", null);
		w.writeLong("at", -3L);
		w.writeInt("after", 1);
		ConvBEBReader r = open(w);
		// getArray takes the element type code, here 10 for the strings that writeStringArray
		// writes. A null array reads back with length 0.
		assertArrayEquals(new String[] {"a", "bc"}, (String[]) r.expectName("apps").getArray(10));
		assertEquals(0, ((String[]) r.expectName("none").getArray(10)).length);
		// readLongElement checks the name and reads the value in one call.
		assertEquals(-3L, r.readLongElement("at"));
		assertEquals(1, r.expectName("after").getInteger());
	}

	@Test
	public void readerRejectsOtherNameOrType() {
		ConvBEBWriter w = event();
		w.writeString("status", "OK");
		try {
			open(w).expectName("detail");
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof ProtocolException);
		}
		w = event();
		w.writeString("status", "OK");
		try {
			// status was written as type 10 while getText reads type 11, so the type check must
			// fail.
			open(w).expectName("status").getText();
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof ProtocolException);
		}
	}

	@Test(expected = IOException.class)
	public void readerRejectsTruncatedElement() {
		ConvBEBWriter w = event();
		w.writeString("status", "OK");
		w.endStruct();
		byte[] bytes = w.toByteArray();
		// Cut inside the string: its length now runs past the end.
		ConvBEBReader r = new ConvBEBReader(bytes, 0, bytes.length - 6);
		r.expectNamed("event", 14);
		r.readNext();
	}
}
