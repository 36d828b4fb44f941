/*
 * Parts feeds compressed bytes to InflatingInputStream one flushed part per read call. The test
 * checks that each part's data can be read in full before the next part exists, so the inflater
 * must not wait for more input than has arrived. The deflate helper makes those parts from one
 * Deflater whose state carries across calls, which gives one continuous zlib stream. A flipped bit
 * in the trailer checks that a wrong Adler-32 is reported.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import java.util.zip.Deflater;

import org.junit.Test;

/**
 * A zlib stream made by java.util.zip.Deflater with sync flushes reads back through
 * InflatingInputStream, each flushed part as soon as its bytes have come.
 */
public class InflatingInputStreamTest {

	/** Hands out one flushed part per read call, as a socket would. */
	private static final class Parts extends InputStream {
		final Vector parts = new Vector();

		/**
		 * Only the array read is supported, so the stream under test must read in blocks.
		 */
		public int read() {
			throw new UnsupportedOperationException();
		}

		public int read(byte[] b, int off, int len) {
			if (parts.isEmpty())
				return -1;
			byte[] part = (byte[]) parts.elementAt(0);
			int n = Math.min(len, part.length);
			System.arraycopy(part, 0, b, off, n);
			// The unread tail replaces the part, so a part longer than len is split over several
			// calls.
			parts.setElementAt(java.util.Arrays.copyOfRange(part, n, part.length), 0);
			if (n == part.length)
				parts.removeElementAt(0);
			return n;
		}
	}

	private static byte[] deflate(Deflater d, byte[] data, int flush) {
		d.setInput(data);
		// FULL_FLUSH here means ending the stream. finish() is called and deflate runs with
		// NO_FLUSH until finished, which writes the final block and the Adler-32 trailer.
		if (flush == Deflater.FULL_FLUSH)
			d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// The second clause keeps the loop going while deflate returns 0 but the finish is not yet
		// complete.
		while ((n = d.deflate(buf, 0, buf.length, flush == Deflater.FULL_FLUSH ? Deflater.NO_FLUSH : flush)) > 0
				|| (flush == Deflater.FULL_FLUSH && !d.finished()))
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		for (int got = 0; got < length;) {
			int n = in.read(data, got, length - got);
			if (n == -1)
				fail("end of stream after " + got + " of " + length);
			got += n;
		}
		return data;
	}

	private static byte[] text(int words) {
		String[] vocabulary = {"<message ", "to='a@push.example' ", "<body>", "hello", "</body>", "push ", "stanza ", "\n"};
		// A fixed seed makes the text the same on every run.
		Random random = new Random(7);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < words; i++)
			b.append(vocabulary[random.nextInt(vocabulary.length)]).append(i % 97);
		return b.toString().getBytes();
	}

	@Test
	public void syncFlushedPartsReadBackAsTheyCome() throws IOException {
		byte[] small = "<presence/>".getBytes();     // fixed codes
		byte[] noise = new byte[3000];                 // stored
		new Random(1).nextBytes(noise);
		byte[] large = text(20000);                    // dynamic codes, window wraps
		Deflater d = new Deflater();
		Parts parts = new Parts();
		InflatingInputStream in = new InflatingInputStream(parts, false);
		byte[][] data = {small, noise, large};
		for (int i = 0; i < data.length; i++) {
			parts.parts.addElement(deflate(d, data[i], Deflater.SYNC_FLUSH));
			assertArrayEquals(data[i], readFully(in, data[i].length));
			// An empty queue shows that the read returning this part's data consumed the whole
			// flushed part.
			assertEquals(0, parts.parts.size());
		}
		parts.parts.addElement(deflate(d, new byte[0], Deflater.FULL_FLUSH));
		// An empty final part ends the stream, so once the checksum matches the next read returns
		// -1.
		assertEquals(-1, in.read(new byte[16], 0, 16));
	}

	@Test
	public void badChecksumIsAnError() throws IOException {
		byte[] data = text(50);
		byte[] z = deflate(new Deflater(), data, Deflater.FULL_FLUSH);
		// The trailer holds the Adler-32 high byte first, so this flips the low bit of its lowest
		// byte and leaves the compressed data intact.
		z[z.length - 1] ^= 1;
		InflatingInputStream in = new InflatingInputStream(new ByteArrayInputStream(z), false);
		try {
			// The error may come during readFully or on the read after it; both lie inside the
			// try.
			readFully(in, data.length);
			in.read();
			fail("a wrong Adler-32 was taken");
		} catch (StreamException expected) {
		}
	}
}
