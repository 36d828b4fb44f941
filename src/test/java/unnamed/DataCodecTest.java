package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

/**
 * The phone's Conv-BEB codec (DataEncoder/DataDecoder, used by the native-service clients) and
 * the project's own (ConvBEBWriter/ConvBEBReader, used by the local-message server) must agree
 * byte for byte: a message written by one reads back through the other.
 */
public class DataCodecTest {

	@Test
	public void dataEncoderMessageReadsBackThroughConvBEBReader() throws Exception {
		DataEncoder enc = new DataEncoder("Conv-BEB");
		enc.putStart(14, "event");
		enc.put(13, "name", "GetAccount");
		enc.put(5, "trans_id", (short) -2);
		enc.put(10, "status", "OK");
		enc.putStart(15, "account");
		enc.put(11, "first_name", "J\u00fcrgen");
		enc.put(0, "verified", true);
		enc.put(7, "uaid", 4000000000L);
		enc.put(4, "offset", -5);
		enc.put(2, "call_status", 200);
		enc.putEnd(15, "account");
		enc.put(16, "digest", new byte[] { 1, 2, 3 });
		enc.putStart(16, "apps");
		enc.putStart(14, "app");
		enc.put(10, "name", "A");
		enc.putEnd(14, "app");
		enc.putEnd(16, "apps");
		enc.putStart(16, "none");
		enc.putEnd(16, "none");
		enc.putEnd(14, "event");

		ConvBEBReader reader = new ConvBEBReader(enc.getData());
		reader.expectNamed("event", 14);
		assertEquals("GetAccount", reader.expectName("name").getAsciiString());
		assertEquals(65534, reader.expectName("trans_id").getInt());
		assertEquals("OK", reader.expectName("status").getString());
		reader.expectNamed("account", 15);
		assertEquals("J\u00fcrgen", reader.expectName("first_name").getText());
		assertTrue(reader.expectName("verified").getBoolean());
		assertEquals(4000000000L, reader.expectName("uaid").getUnsignedInt());
		assertEquals(-5, reader.expectName("offset").getShort());
		assertEquals(200, reader.expectNamed("call_status", 2).numericValue);
		reader.expectGroupEnd();
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) reader.expectName("digest").getArray(1));
		reader.expectNamed("apps", 16);
		reader.expectNamed("app", 14);
		assertEquals("A", reader.expectName("name").getString());
		reader.expectGroupEnd();
		assertTrue(reader.isEndOfGroup());
		reader.expectGroupEnd();
		reader.expectNamed("none", 16);
		assertTrue(reader.isEndOfGroup());
		reader.expectGroupEnd();
		reader.expectGroupEnd();
	}

	@Test
	public void convBEBWriterMessageReadsBackThroughDataDecoder() throws Exception {
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeAsciiString("name", "Common");
		writer.writeUShort("trans_id", 65535);
		writer.writeString("status", "OK");
		writer.startGroup("settings");
		writer.writeUtf16String("first_name", "J\u00fcrgen");
		writer.writeBoolean("verified", true);
		writer.writeULong("uaid", 4000000000L);
		writer.writeShort("offset", (short) -5);
		writer.endGroup();
		writer.writeLong("digest", 0x0102030405060708L);
		writer.writeStringArray("none", null);
		writer.endStruct();
		byte[] data = writer.toByteArray();

		DataDecoder dec = new DataDecoder("Conv-BEB", data, 0, data.length);
		dec.getStart(14);
		assertEquals("Common", dec.getString(13));
		assertEquals(5, dec.getType());
		assertEquals("trans_id", dec.getName());
		assertEquals(65535, dec.getInteger(5));
		try {
			dec.getString(13);
			fail("a type-10 string read as type 13");
		} catch (IOException expected) {
		}
		assertEquals("OK", dec.getString(10));
		dec.getStart(15);
		assertEquals("J\u00fcrgen", dec.getString(11));
		assertTrue(dec.getBoolean());
		assertEquals(4000000000L, dec.getInteger(7));
		assertEquals(-5, dec.getInteger(4));
		assertFalse(dec.listHasMoreItems());
		assertEquals(15, dec.getType());
		dec.getEnd(15);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, dec.getByteArray());
		dec.getStart(16);
		assertEquals(16, dec.getType());
		dec.getEnd(16);
		dec.getEnd(14);
		assertEquals(-1, dec.getType());
	}
}
