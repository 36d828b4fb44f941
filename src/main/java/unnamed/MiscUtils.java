/*
 * Static helpers for a device application: hashing, URL percent-encoding, hex, Base32 and Base64
 * text, ISO-style dates, noise-mixed and length-prefixed byte encodings, and reads of SIM, network
 * and keyboard properties. The static initializer probes once for optional classes and device
 * properties and stores the results in final flags. Those flags decide whether the unique id is
 * hashed and whether SIM lookups use per-slot properties and MultiSIMUtils. buildRequestUrl joins
 * these pieces into a report URL, lazily filling the cached model code and unique id. Both caches
 * stay null after a failed load, so the next call tries again.
 */
package unnamed;

import com.nokia.mid.s40.sim.MultiSIMUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Misc. utility functions.
 *
 */
public final class MiscUtils {
	private MiscUtils() {
	}

	/**
	 * Cached unique id, set by getUniqueId only when hashing succeeds.
	 */
	private static String auid = null;

	private static final boolean hasBadge;

	private static final boolean hasMultiSimUtils;
	private static final boolean hasSignature;

	private static final boolean hasVirtualKeyboard;

	private static final boolean multiSim;

	/**
	 * Model code from the product info service, cached once a non-null value is read.
	 */
	private static String rmCode = null;

	static {
		new MiscUtils();

		if ("+11111111111".equals(System
				.getProperty("wireless.messaging.sms.smsc"))) {
		}

		try {
			Class.forName("javax.microedition.io.file.FileConnection");
		} catch (Throwable t) {
		}

		// Each probe catches Throwable so that a missing class, which may surface as an Error
		// rather than an exception, leaves the flag false without aborting class initialization.
		boolean sig = false;
		try {
			Class.forName("java.security.Signature");
			sig = true;
		} catch (Throwable t) {
		}
		hasSignature = sig;

		try {
			Class.forName("org.xml.sax.helpers.DefaultHandler");
		} catch (Throwable t) {
		}

		boolean vkb = false;
		try {
			Class.forName("com.nokia.mid.ui.VirtualKeyboard");
			vkb = true;
		} catch (Throwable t) {
		}
		hasVirtualKeyboard = vkb;

		boolean msim = false;

		// Multi-SIM is set only when this property parses to an integer above 1; a missing or
		// non-numeric value leaves it false.
		final String props = System.getProperty("com.nokia.multisim.slots");
		if (props != null) {
			try {
				final int slots = Integer.parseInt(props);
				if (slots > 1)
					msim = true;
			} catch (Throwable t) {
			}
		}
		multiSim = msim;

		boolean badgeSupported = false;

		try {
			Class.forName("com.nokia.mid.ui.badge.Badge");
			badgeSupported = true;
		} catch (Throwable t) {
		}

		hasBadge = badgeSupported;

		// This flag guards every MultiSIMUtils call, so that class is only touched on devices
		// where it loads.
		boolean multisimUtilsSupported = false;

		try {
			Class.forName("com.nokia.mid.s40.sim.MultiSIMUtils");
			multisimUtilsSupported = true;
		} catch (Throwable t) {
		}

		hasMultiSimUtils = multisimUtilsSupported;
	}

	public static boolean isVirtualKeyboard() {
		return hasVirtualKeyboard;
	}

	public static boolean isBadgeSupported() {
		return hasBadge;
	}

	/**
	 * Calculates an SHA-1 hash.
	 *
	 * @throws NoSuchAlgorithmException
	 * @throws DigestException
	 */
	public static byte[] sha1(byte[] src) throws DigestException,
			NoSuchAlgorithmException {
		// Null input is rejected before a digest instance is requested.
		if (src == null)
			throw new IllegalArgumentException();

		final byte[] dst = new byte[20]; // 160 bits = 20 bytes
		final MessageDigest instance = MessageDigest.getInstance("SHA-1");
		instance.update(src, 0, src.length);
		// digest writes the 20-byte result into dst and resets the instance.
		instance.digest(dst, 0, dst.length);
		return dst;
	}

	public static byte[] md5(byte[] src) throws DigestException,
			NoSuchAlgorithmException {
		if (src == null)
			throw new IllegalArgumentException();

		final byte[] dst = new byte[16]; // 128 bits = 16 bytes
		final MessageDigest instance = MessageDigest.getInstance("MD5");
		instance.update(src, 0, src.length);
		instance.digest(dst, 0, dst.length);
		return dst;
	}

	/**
	 * Decodes a string of encoded URL.
	 *
	 * @param str
	 *            String to be decoded
	 * @param encoding
	 *            Encoding used to decode the % encoded byte array
	 * @return Decoded string
	 */
	public static String urlDecode(String str, String encoding) {
		// Null text or encoding throws at once instead of failing partway through.
		if (str == null || encoding == null)
			throw new IllegalArgumentException();

		final StringBuffer result = new StringBuffer();
		int i = 0;
		while (i < str.length()) {
			// A '+' decodes to a space, the reverse of what urlEncode does.
			if (str.charAt(i) == '+') {
				result.append(' ');
				i++;
			} else if (str.charAt(i) == '%') {
				// Each escape uses three characters, so the remaining length is always enough room
				// for the bytes of this run.
				final byte[] bytes = new byte[str.length() - i];
				int byteCount = 0;
				// Consecutive %XX escapes are gathered into one byte array and decoded together,
				// so a multi-byte sequence such as UTF-8 "%C3%A9" becomes a single character
				// rather than two broken ones.
				while (i < str.length() && str.charAt(i) == '%') {
					// The '%' sits at i and its two hex digits at i+1 and i+2, so a truncated
					// escape at the end of the string throws.
					if (i + 2 < str.length()) {
						try {
							// ++i skips the '%', then i += 2 ends the substring after both digits
							// and leaves i on the next character; for "%41", i goes 0 to 1,
							// substring(1,3) is "41", the byte is 0x41 and i ends at 3.
							bytes[byteCount++] = (byte) Integer.parseInt(str.substring(++i,
									(i += 2)), 16);
						} catch (NumberFormatException e) {
							throw new IllegalArgumentException();
						}
					} else
						throw new IllegalArgumentException();
				}
				try {
					// An unsupported encoding raises an IOException subclass, which is reported as
					// IllegalArgumentException.
					result.append(new String(bytes, 0, byteCount, encoding));
				} catch (IOException e) {
					throw new IllegalArgumentException();
				}
			} else {
				result.append(str.charAt(i));
				i++;
			}
		}
		return result.toString();
	}

	/**
	 * Encodes a string for URL using percenting encoding.
	 *
	 * @param str
	 *            String to be encoded
	 * @param useUTF8
	 *            ignored
	 * @return Encoded string
	 */
	public static String urlEncode(String str, boolean useUTF8) {
		// '%' is encoded first so that the '%' signs inserted for later characters are not encoded
		// a second time; the '+' is encoded so that a literal plus stays apart from the '+' that
		// later stands for a space.
		final char[] primarySet = new char[] { 
				'%', 
				'+',
				';', 
				'/',
				'?', 
				':',
				'@',
				'&',
				'=',
				'$',
				',',
				'<',
				'>',
				'#',
				'"',
				'!',
				'(',
				')',
				'\'',
				'[',
				']',
				'\\',
				'^',
				'`',
				'{',
				'|',
				'}',
				'~',
				(char) 0x7f
		};
		// Each character gets its own percentEncode pass, so "a+b" becomes "a%2Bb".
		for (int i = 0; i < primarySet.length; i++) {
			str = percentEncode(str, new char[] { primarySet[i] });
		}

		// The control characters 0 to 31 form the second set; their hex forms are one or two
		// digits, so 9 becomes "%09".
		char[] secondarySet = new char[32];
		for (char c = 0; c < secondarySet.length; c++) {
			secondarySet[c] = c;
		}
		
		str = percentEncode(str, secondarySet);
		
		/**
		 * Space is encoded using the '+' sign character.
		 */
		return str.replace(' ', '+');
	}

	/**
	 * Percent encode a string.
	 * 
	 * @param str
	 *            String to encode
	 * @param set
	 *            characters to encode
	 * @return Encoded string
	 */
	public static String percentEncode(final String str, char[] set) {
		// Null text returns null; set must be non-null.
		if(str == null)
			return null;
		
		String ret = str;
		
		for(int i=0;i<set.length;i++){
			int idx = 0;
			String hex = null;
			// Searching resumes after the inserted escape, so the new "%XX" text is never searched
			// again for this character.
			while ((idx = ret.indexOf(set[i], idx)) != -1) {
				/**
				 * Encode, therefore the corresponding hex string is cached for
				 * this char.
				 */
				if (hex == null) {
					// The escape is built once per character, on its first occurrence; a one-digit
					// hex form is zero-padded, so 0x0A gives "%0A".
					hex = Integer.toHexString(set[i]).toUpperCase();
					if (hex.length() == 1) {
						hex = "%" + "0" + hex;
					} else if (hex.length() > 2) {
						continue;
					} else {
						hex = "%" + hex;
					}
				}
				// The matched character is replaced by its escape, which makes the string two
				// characters longer.
				ret = ret.substring(0, idx) + hex + ret.substring(idx + 1);
				idx += hex.length();
			}
		}
		return ret;
	}

	/**
	 * 
	 * @param src
	 * @return Hexadecimal string representation src (low case letters)
	 */
	public static String toHex(byte[] src) {
		// Each byte takes exactly two hex characters.
		StringBuffer buf = new StringBuffer(src.length << 1);
		for (int i = 0; i < src.length; i++) {
			// Masking with 0xff maps the signed byte to 0..255, so -1 gives "ff" rather than a
			// negative value, and 0x05 gives "5", padded below to "05".
			String hex = Integer.toHexString(src[i] & 0xff);
			if (hex.length() < 2) {
				buf.append("0");
			}
			buf.append(hex);
		}
		return buf.toString();
	}

	public static final String randomString(int avg_num_of_bytes, int vari) {
		final Random rnd = new Random();
		// nextInt(13) gives 0..12, so the sum is 16..28, integer division by 4 gives 4..7, and
		// times 3 gives 12..21 bytes; a multiple of 3 makes Base64 output of 16..28 characters
		// with no '=' padding.
		byte raw[] = new byte[(16 + rnd.nextInt(13)) / 4 * 3];

		for (int i = 0; i < raw.length; i++) {
			raw[i] = (byte) rnd.nextInt(256);
		}

		try {
			return new String(Base64.encode(raw));
		} catch (IOException e) {
		}
		// Returns null when Base64 encoding throws.
		return null;
	}

	public final static void sortVector(Vector in, ObjectComparator oc) {
		// Insertion sort in place; a vector with 0 or 1 elements skips the loop.
		int n = in.size() - 1;

		for (int j = 1; j <= n; j++) {
			Object nkey = in.elementAt(j);
			int i = j - 1;

			// compare oc.compare(a1, a2) < 0 means that a1 < a2 (is less than)
			while (i >= 0 && oc.compare(nkey, in.elementAt(i)) < 0) {
				// Larger elements shift one slot right to open the insertion point.
				in.setElementAt(in.elementAt(i), i + 1);
				i--;
			}
			in.setElementAt(nkey, i + 1);
		}
	}

	/**
	 * Simple (simplest?) sort char array, ascending order
	 */
	static final public void sortChars(char[] in) {
		// Null input is ignored; sorting works in place by insertion with the same strict
		// comparison.
		if (in == null)
			return;

		char key;
		// sort in place
		int i, j;
		for (j = 1; j < in.length; j++) {
			key = in[j];
			i = j - 1;
			while (i >= 0 && key < in[i]) {
				in[i + 1] = in[i];
				i--;
			}
			in[i + 1] = key;
		}
	}

	public static final String formatIsoDate(long ms) {
		final Calendar c = Calendar.getInstance();
		c.setTime(new Date(ms));
		// Fields are read after the zone is set, so they describe the instant in the zone given by
		// GmtTimeZone.
		c.setTimeZone(new GmtTimeZone());

		final StringBuffer sb = new StringBuffer(Integer.toString(c
				.get(Calendar.YEAR)));

		// Calendar.MONTH is zero-based, so 1 is added.
		sb.append('-').append(padNumber(c.get(Calendar.MONTH) + 1, 2));
		sb.append('-').append(padNumber(c.get(Calendar.DAY_OF_MONTH), 2));
		sb.append('T').append(padNumber(c.get(Calendar.HOUR_OF_DAY), 2));
		sb.append(':').append(padNumber(c.get(Calendar.MINUTE), 2));
		sb.append(':').append(padNumber(c.get(Calendar.SECOND), 2));
		sb.append('Z');

		return sb.toString();
	}

	
	/**
	 * Parses a iso date string 1999-12-31 to time in milliseconds.
	 * Format: YYYY-MM-DD'T'hh:mm:ss.fffZ
	 * 
	 * @param str
	 * @return Time in milliseconds
	 * @throws IllegalArgumentException
	 */
	public static final long parseIsoDate(String str) {
		/**
		 * This is a very naive and simple implementation, but should work for
		 * any UTC ISO dates produced with the formatIsoDate method above.
		 */
		try {
			final Calendar c = Calendar.getInstance(new GmtTimeZone());
			// Seconds and milliseconds are zeroed first because getInstance starts at the current
			// time, and those fields keep that time when the string does not supply them.
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// Fields are read at fixed offsets: year 0-4, month 5-7, day 8-10, hour 11-13, minute
			// 14-16.
			c.set(Calendar.YEAR, Integer.parseInt(str.substring(0, 4)));
			c.set(Calendar.MONTH, Integer.parseInt(str.substring(5, 7)) - 1);
			c.set(Calendar.DATE, Integer.parseInt(str.substring(8, 10)));
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str.substring(11, 13)));
			c.set(Calendar.MINUTE, Integer.parseInt(str.substring(14, 16)));
			// Seconds are read only when the string is longer than 19 characters, as with the
			// 20-character output of formatIsoDate, and milliseconds only when it is longer than
			// 23.
			if (str.length() > 19) {
				c.set(Calendar.SECOND, Integer.parseInt(str.substring(17, 19)));
			}
			if (str.length() > 23) {
				c.set(Calendar.MILLISECOND, Integer.parseInt(str.substring(20,
						23)));
			}
			return c.getTime().getTime();
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Adds leading zeros up to two characters, so 7 becomes "07" and 12 stays "12".
	 */
	private static String padNumber(int i, int digits) {
		final StringBuffer sb = new StringBuffer(2);
		sb.append(i);
		while (sb.length() < 2) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * This is NOT strong encryption for security.
	 */
	static final public byte[] encodeWithNoise(final String str) {
		final Random rnd = new Random();
		rnd.nextInt();
		rnd.nextInt();

		final char chars[] = str.toCharArray();
		// The layout is one random leading char plus three slots per input char, for a length of 1
		// + 3n.
		final char res[] = new char[1 + (3 * str.length())];

		int i_ch = 0, i_res = 0;

		// the 1st char of the result it's our offset (random)
		i_res++;
		res[0] = (char) rnd.nextInt();

		// every 3rd position holds a char, the others are random
		int i = 1;
		// i and i_res both start at 1 and grow together, so indices 3, 6, ..., 3n hold data and
		// the rest are random; for "ab" the length is 7, with 'a' at 3 and 'b' at 6.
		while (i_ch < chars.length) {
			if (i % 3 == 0) {
				// we'll put an (un)xor-ed char here (the offseted char)
				res[i_res++] = (char) (chars[i_ch++] ^ res[i - 1] ^ res[1]
						^ i ^ (res.length - i));
			} else {
				// a random spot
				res[i_res++] = (char) rnd.nextInt();
			}
			i++;
		}

		// Each char is written as two big-endian bytes.
		final byte[] destBytes = new byte[res.length << 1]; // x2 length
		for (int j = 0; j < res.length; j++) {
			destBytes[j * 2] = (byte) (res[j] >> 8);
			destBytes[j * 2 + 1] = (byte) (res[j]);
		}

		return destBytes;
	}

	static final public String decodeWithNoise(byte[] srcBytes) {
		final char[] chars = new char[srcBytes.length / 2];
		for (int i = 0; i < chars.length; i++) {
			// Masking with 0xff00 and 0xff removes the sign extension of the high and low bytes
			// before they are joined into a char.
			chars[i] = (char) (((srcBytes[i * 2] << 8) & 0xff00) | (srcBytes[i * 2 + 1] & 0xff));
		}

		// A result of length 1 + 3n divided by 3 gives back n slots, one for each data char.
		final char[] res = new char[chars.length / 3];
		final int i_len = chars.length;
		int i_res = 0;

		// start looping the string, getting the usable ones :)
		for (int i = 1; i < i_len; i++) {
			if (i % 3 == 0) {
				// XOR undoes itself, and i_len equals the res.length used when encoding, so this
				// restores the original char.
				res[i_res++] = (char) (chars[i] ^ chars[i - 1] ^ chars[1] ^ i ^ (i_len - i));
			}
		}

		return new String(res);
	}

	/**
	 * Returns byte array for given hex encoded hex string eg hexToBytes("7f") ->
	 * byte[]{0x7f}.
	 * 
	 * @param str
	 *            Hex encoded string eg. "7f00a2"
	 * @return Byte array
	 */
	public static final byte[] hexToBytes(String str) {
		// Null or odd-length input throws; a non-hex pair makes parseInt throw
		// NumberFormatException.
		if(str == null || str.length()%2!=0)
			throw new IllegalArgumentException();
		
		byte[] b = new byte[str.length() / 2];

		for (int i = 0; i < str.length(); i += 2) {
			b[i / 2] = (byte) Integer
					.parseInt(str.substring(i, i + 2), 16);
		}
		return b;
	}

	/**
	 * Gets the mobile country code for the sim
	 * 
	 * @param slot
	 *            SIM slot number, 1 or 2
	 * @return Mobile country code
	 */
	public static String getMcc(int slot) {
		String nwid;
		// The network id is MCC followed by MNC, so "12345" gives MCC "123" here and MNC "45" in
		// getMnc; an id that is missing or shorter than 3 characters gives null.
		if ((nwid = getSimNetworkId(slot)) != null && nwid.length() >= 3) {
			return nwid.substring(0, 3);
		}
		return null;
	}

	/**
	 * Gets the mobile network code for the sim
	 * 
	 * @param slot
	 *            SIM slot number, 1 or 2
	 * @return Mobile network code
	 */
	public static String getMnc(int slot) {
		String nwid;
		if ((nwid = getSimNetworkId(slot)) != null && nwid.length() >= 3) {
			return nwid.substring(3);
		}
		return null;
	}

	/**
	 * Returns MCC+MNC
	 * 
	 * @param slot
	 * @return
	 */
	private static String getSimNetworkId(int slot) {
		String nwid = null;
		// On multi-SIM devices the per-slot property is tried under two key spellings that differ
		// only in case, and a slot other than 1 or 2 yields null; otherwise slot is ignored and
		// the single network id is read.
		if (hasMultiSimUtils && multiSim) {
			if (slot == 2) { 
				if((nwid = System.getProperty("com.nokia.multisim.networkid.sim2")) == null){
					nwid = System.getProperty("com.nokia.multisim.networkID.sim2");
				}
			} else if (slot == 1) {
				if((nwid = System.getProperty("com.nokia.multisim.networkid.sim1")) == null){
					nwid = System.getProperty("com.nokia.multisim.networkID.sim1");
				}
			}
		} else {
			nwid = System.getProperty("com.nokia.mid.networkID");
		}
		return nwid;
	}
	
	public static String getMccProperty(int slot) {
		String mnc;
		// The global property wins, and the per-SIM property is only a fallback; the value is
		// split like a network id, with its first three characters returned here and the rest in
		// getMncProperty.
		if((mnc = System.getProperty("com.nokia.mid.mnc")) == null){
			mnc = getSimMncProperty(slot);
		}
		if(mnc != null && mnc.length() >= 3){
			return mnc.substring(0, 3);
		}
		return null;
	}
	
	public static String getMncProperty(int slot) {
		String mnc;
		if((mnc = System.getProperty("com.nokia.mid.mnc")) == null){
			mnc = getSimMncProperty(slot);
		}
		if(mnc != null && mnc.length() >= 3){
			return mnc.substring(3);
		}
		return null;
	}

	private static String getSimMncProperty(int slot) {
		String net_id = null;
		if (hasMultiSimUtils && multiSim) {
			// Slot 0 is replaced by the active slot, and any slot other than 2 reads the sim1
			// property; the result is null on devices that are not multi-SIM.
			if(slot == 0){
				slot = MultiSIMUtils.getActiveSIMSlot(4);
			}
			if (slot == 2) { 
				net_id = System.getProperty("com.nokia.multisim.mnc.sim2");
			} else {
				net_id = System.getProperty("com.nokia.multisim.mnc.sim1");
			}
		}
		return net_id;
	}
	
	public static boolean isNotBlank(String str) {
		// trim makes strings of only spaces or control characters count as blank.
		return (str != null && str.trim().length() != 0);
	}

	public static boolean isBlank(String str) {
		return (str == null || str.trim().length() == 0);
	}

	private static final char[] whitespaceChars = { ' ', '\t', '\n', '\r' };

	/**
	 * Returns true if char is whitespace.
	 * 
	 * @param ex
	 * @return
	 */
	static public boolean isWhitespace(char ex) {
		// Only space, tab, newline and carriage return count.
		for (int i = 0; i < whitespaceChars.length; i++) {
			if (whitespaceChars[i] == ex)
				return true;
		}
		return false;
	}

	/**
	 * Returns true if current bearer is GPRS or EGPRS.
	 */
	static public boolean isGprsBearer() {
		final String cBearer = System
				.getProperty("com.nokia.midp.impl.isa.network.databearer");
		// The match is case-sensitive, and a missing property gives false.
		if ("GPRS".equals(cBearer) || "EGPRS".equals(cBearer)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isInCall() {
		String incall = System
				.getProperty("com.nokia.mid.impl.isa.network_state");
		if (incall != null && incall.equals("incall")) {
			return true;
		} else {
			return false;
		}
	}

	public static String getFromTable(final String key, final Hashtable ht) {
		if (ht == null)
			return null;
		// A null table gives null; a non-String value throws ClassCastException.
		return ((String) ht.get(key));
	}

	/**
	 * Splits the string by the specified character.
	 */
	public static String[] split(String str, char c) {
		Vector fragments = new Vector();
		int startIndex = 0;
		int separatorIndex;
		// seek through the whole request string looking for separators
		while ((separatorIndex = str.indexOf(c, startIndex)) >= 0) {
			fragments.addElement(str.substring(startIndex, separatorIndex)); // fragment
			startIndex = separatorIndex + 1; // we don't want to check the
												// separator again
		}
		// and finally the last fragment that has no separator after it
		fragments.addElement(str.substring(startIndex));
		String[] ret = new String[fragments.size()];
		fragments.copyInto(ret);
		return ret;
	}

	public static int[] parseInts(String[] str) {
		int arr[] = new int[str.length];
		for (int i = 0; i < arr.length; i++) {
			// Any entry that is not a base-10 integer throws NumberFormatException.
			arr[i] = Integer.parseInt(str[i], 10);
		}
		return arr;
	}

	public static Hashtable copyHashtable(Hashtable hh) {
		final Hashtable kloonh = new Hashtable(hh.size());
		final Enumeration num = hh.keys();
		while (num.hasMoreElements()) {
			final Object avain = num.nextElement();
			// The copy is shallow: keys and values are shared with the source.
			kloonh.put(avain, hh.get(avain));
		}
		return kloonh;
	}

	/**
	 * Returns free, total and used memory stats. Forces GC first when forceGC is true.
	 * 
	 * @return Free memory stats
	 */
	public static final String memoryStats(boolean forceGC) {
		final Runtime r = Runtime.getRuntime();
		// GC is requested in two bursts with a 500 ms pause between them before memory is sampled.
		if (forceGC) {
		r.gc();
		r.gc();
		r.gc();
		r.gc();
		r.gc();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		r.gc();
		r.gc();
		r.gc();
		r.gc();
		r.gc();
		}
		final long free = r.freeMemory();
		final long total = r.totalMemory();
		final long used = total - free;
		final StringBuffer sb = new StringBuffer();
		sb.append("free=" + free + "B, total=" + total + "B, used=" + used
				+ "B");
		return sb.toString();
	}

	public static final byte[] encodeLengthPrefixed(final String str,
			final String charset, final int max_length)
			throws UnsupportedEncodingException {
		byte[] endcoded_string = null;
		// The output is always 144 bytes: a 4-byte big-endian length followed by up to 140 bytes
		// of text, with unused bytes left zero.
		byte[] b = new byte[144];
		int l = 0;

		if (str != null) {
			endcoded_string = str.getBytes(charset);
			// Longer text is cut at 140 bytes, which can split a multi-byte character; null text
			// leaves every byte zero, which decodeLengthPrefixed reads as length 0 and returns
			// null.
			if (endcoded_string.length > 140) {
				l = 140;
			} else {
				l = endcoded_string.length;
			}
			// Big-endian, matching DataInputStream.readInt; for "hi" in ASCII b[3] is 2 and
			// b[4..5] hold the two characters.
			b[0] = (byte) (l >>> 24);
			b[1] = (byte) (l >> 16);
			b[2] = (byte) (l >> 8);
			b[3] = (byte) l;
			System.arraycopy(endcoded_string, 0, b, 4, l);
		}
		return b;
	}

	public static final String decodeLengthPrefixed(final byte[] source,
			final String charset) {
		final ByteArrayInputStream bais = new ByteArrayInputStream(source);
		final DataInputStream dis = new DataInputStream(bais);
		int len = 0;

		try {
			len = dis.readInt();
			if (len == 0) {
				return null;
			}
			// Only len bytes are read, so the zero tail of a 144-byte buffer is ignored; too few
			// bytes makes readFully throw, which returns null.
			byte[] b = new byte[len];
			dis.readFully(b);
			return new String(b, charset);
		} catch (IOException e) {
		}
		return null; // So if returned null there is error or length of string
						// was 0
	}

	/**
	 * Calculates the k:th power of number 2.
	 * 
	 * @param k
	 * @return
	 */
	public static final int powerOfTwo(int n, int k) {
		int end = 1;
		// Shifts 1 left k times: k=5 gives 32, k <= 0 gives 1, k=31 gives Integer.MIN_VALUE and
		// k=32 gives 0.
		while (k-- > 0) {
			end = end << 1;
		}
		return end;
	}

	/**
	 * Getting all non-null elements from hashtable to vector
	 * 
	 * @param h
	 * @return
	 */
	public final static Vector getValues(final Hashtable h) {
		Vector num;
		num = new Vector();

		Enumeration e = h.elements();
		while (e.hasMoreElements()) {
			// Every value is copied in the table's enumeration order.
			num.addElement(e.nextElement());
		}
		return num;
	}

	private static final String base32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	public static final String toBase32(final byte[] in, final boolean pad8) {
		// Output length is the ceiling of bits/5, and t is the '=' count that makes it a multiple
		// of 8; for 1 byte, 8/5 = 1 plus 1 gives 2 characters and t = 6.
		int l = (in.length * 8) / 5;
		l += in.length % 5 == 0 ? 0 : 1;
		int t = l % 8;
		if (t > 0)
			t = 8 - t;
		final StringBuffer base32 = new StringBuffer(l + t); // returned value
		final BitReader br = new BitReader(in, 5);

		while (true) {
			int num;
			// read the next group of bitWidth bits, -1 at the end
			if (br.bitCount < br.bitWidth) {
				if (br.pos >= br.data.length) {
					if (br.bitCount <= 0) {
						num = -1;
					} else {
						// Leftover bits are shifted left and filled with zeros up to a full group;
						// for input 0xFF the first group is 31 ('7'), 3 bits remain, and (0xFF <<
						// 2) & 31 = 28 ('4').
						num = (br.buffer << (br.bitWidth - br.bitCount)) & br.mask;
						br.bitCount = 0;
					}
				} else {
					br.buffer = (br.buffer << 8) | (br.data[br.pos++] & 0xff);
					br.bitCount += 8;
					num = (br.buffer >>> (br.bitCount - br.bitWidth)) & br.mask;
					br.bitCount -= br.bitWidth;
				}
			} else {
				num = (br.buffer >>> (br.bitCount - br.bitWidth)) & br.mask;
				br.bitCount -= br.bitWidth;
			}
			// -1 ends the output; with pad8 the '=' signs follow, so 0xFF gives "74======".
			if (num < 0) {
				while (pad8 && t-- > 0)
					base32.append('=');
				return base32.toString();
			}
			base32.append(MiscUtils.base32.charAt(num));
		}
	}

	public static final String getPlatformSuffix() {
		String platform = System.getProperty("microedition.platform");
		String ret = null;
		int i = -1;
		// Returns the text after the last '/', so "a/b/c" gives "c"; null if the property is
		// missing or has no '/'.
		if (platform != null && (i = platform.lastIndexOf('/')) >= 0) {
			ret = platform.substring(i + 1);
		}

		return ret;
	}

	public static boolean isMultiSim() {
		return multiSim;
	}

	public static int getActiveSimSlot() {
		if (hasMultiSimUtils && multiSim) {
			return MultiSIMUtils
					.getActiveSIMSlot(4);
		} else {
			// Devices that are not multi-SIM always report slot 1.
			return 1;
		}
	}
	
	public static boolean hasNoKeyboard() {
		boolean nokeyboard = false;
		String keyboard = System.getProperty("com.nokia.keyboard.type");
		if(keyboard != null){
			// Compared with "None" through RecordReader.stringsEqualIgnoreCase; a missing property
			// means a keyboard is present.
			if(RecordReader.stringsEqualIgnoreCase("None", keyboard)){
				nokeyboard = true;
			}
		}
		return nokeyboard;
	}

	public static ProductInfo2 loadRemoteData() {		
		
		ProductInfoService serve = null;
		ProductInfo2 product = null;
		
		// Any exception leaves product null; if getInstance throws, serve stays null and close is
		// skipped, otherwise close runs whether or not the read worked.
		try {
			serve = ProductInfoService.getInstance();
			product = serve.readProductInfo();
		} catch (Exception e) {
		} finally {
			if (serve != null) {
				serve.close();
			}
		}
		return product;
	}
	
	public static String loadRmCode(){
		// The remote read repeats on each call until it yields a product.
		if(rmCode == null){
			ProductInfo2 pi = loadRemoteData();
			if(pi != null){
				rmCode = pi.model;
			}
		}
		return rmCode;
	}
	
	public static String buildRequestUrl(String url, String appVersion, int slot, String exceptions, long time) {
		// Called first so rmCode is filled before concatenation; null values appear as the text
		// "null", and only the platform value is URL-encoded.
		loadRmCode();
		final StringBuffer sb = new StringBuffer(
				url
				+ "?platform=" + MiscUtils.urlEncode(System.getProperty("microedition.platform"), true)
				+ "&" + "RMCODE=" + rmCode
				+ "&" + "uniqueIdentifier=" + getUniqueId()
				+ "&" + "applicationName=" + "Notifications"
				+ "&" + "applicationVersion=" + appVersion
				+ "&" + "mcc=" + getMcc(slot)
				+ "&" + "mnc=" + getMnc(slot)
				+ (exceptions == null ? "" : ("&" + "exceptions=" + exceptions))
				+ (time == -1 ? "" : ("&" + "timeTaken=" + time)));

		return sb.toString();
	}
	
	public static String buildSuccessUrl(String url, String appVersion, String oldVersionString, int slot) {
		final StringBuffer req = new StringBuffer(
				buildRequestUrl(url, appVersion, slot, null, -1)
				+ "&" + "reportType=success"
				+ "&" + "installedVersion=" + oldVersionString);
		return req.toString();
	}
	
	/** Unique id: encoded SHA-1 of the IMEI and a salt, cached. */
	private static String getUniqueId() {							
		if(auid == null){
			// A missing IMEI joins as "null"; getBytes uses the default charset.
			String imei = System.getProperty("com.nokia.mid.imei");
			String rn = "SALT_PLACEHOLDER";
			final StringBuffer sb = new StringBuffer(imei + rn);
			byte digeest[] = null;
			// Hashing runs only if the signature probe succeeded, and a failed hash leaves auid
			// null so the next call retries.
			if(hasSignature){
				try {
					digeest = sha1(sb.toString().getBytes());
				} catch (NoSuchAlgorithmException e) {
				} catch (DigestException e) {
				}
			}
			if (digeest != null) {
				auid  = base32Uid(digeest);
			}	
		}
		return auid;
	}
	
	public static String base32Uid(byte[] digeest) {
		String res = null;
		try {
			// Uses Base64.encode with false; an IOException from it becomes IllegalStateException.
			res = Base64.encode(digeest, false);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
		return res;
	}
}
