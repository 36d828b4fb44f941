package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Processes data with a key loaded from a bundled resource and returns the
 * result as text.
 * </p>
 */
public final class KeyedDecoder {
	/** Cached class instance. */
	private static Class class$;

	/** Cached key. */
	private static byte[] key = null;

	/**
	 * <p>
	 * Runs {@code data} through {@link CryptoUtil} with the cached key and
	 * encodes the result.
	 * </p>
	 *
	 * @param data input data
	 * @return encoded result (or null on failure)
	 */
	public static final String decryptToString(byte[] data) throws IOException {
		System.currentTimeMillis();

		byte[] result = CryptoUtil.encrypt(data, loadKey(), new CryptoContext());

		System.currentTimeMillis();

		// A failed operation yields null rather than an empty string.
		if (result == null) {return null;}

		return Base64.encode(result, false);
	}

	/**
	 * <p>
	 * Returns the current key, creating it on demand.
	 * </p>
	 *
	 * @return cached key
	 */
	private static final synchronized byte[] loadKey() {
		// Loaded once and cached. The method is synchronized, so concurrent first calls read the
		// resource only once.
		if (key != null) {
			return key;
		}

		// A failure to load the class surfaces as NoClassDefFoundError, not as a checked
		// exception.
		Class c = (class$ == null) ? (class$ = loadClass("unnamed.KeyedDecoder")) : class$;
		InputStream in = c.getResourceAsStream("/com-nokia-probeclnt-jme-s40.pkcs8");

		// Whatever hashStream returns is cached. If it returns null, the next call tries to load
		// the key again.
		key = CryptoUtil.hashStream(in, 2, MiscUtils.decodeWithNoise(Base64Writer.decode("gDBKa+x4ppy9GtULn+oTp7OT+Q3sjBR2XsY72PFZu9Vj1gotQJ3EAv5ytNQi5ySObj9+llNlGcNo0JKg2DhvKAA7SoD8l75X9OHxZHpiMPKvS6cV7bTbQuTUrmBrWOB0qvsOeDZ4fOhlHDlCc80tMOLIqGJAuU7MBCZl++izogBBLJBf2m2LBGvEIdLUnncLPRnoiDuCcZIR+vWqv7COhe0ap2T7v2UgLzMBsWs7ITicF3DjOtKHrSBBanBOJ8e9jeGCeh6VVIrIp5TQ3tePLOtSoW29tQTbTvlb3M8shSsj5lu6EaZo4tGNm5N8nl4zFDspRMIAiDSroRPvWcw2aPPSuS4z6SXFb0+LEY/2xUjtuVw+FqX5iKEp66KJ8gJVSNVRGT5WdMJ2pDB+eurmwXc6PY3450PpCVN1JOdLrc+P7AYHTJKHxBLWWDf1TkhMAs/lcPJmuP1Orfg3srmt+VBsGsBkfe+PpQkfK90cl6PyGwTuTkE0+xyUVjJjISCCak4="))
			.getBytes(), null);

		return key;
	}

	/**
	 * <p>
	 * Loads a class by name.
	 * </p>
	 *
	 * @param name Class name
	 * @return Class instance
	 * @throws NoClassDefFoundError on failure
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
