package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Contains utility methods used by the classes for encryption and hashing.
 */
public final class CryptoUtil {
    /**
     * Creates a Base64-encoded digest for the supplied input bytes.
     */
    public static String digestToBase64(final byte[] input) throws IOException {
        final Digest digest = new Digest();

        // The buffer is sized from the digest, so doFinal fills it completely from offset 0.
        final byte[] result = new byte[digest.getDigestSize()];
        digest.update(input, 0, input.length);
        digest.doFinal(result, 0);

        return Base64.encode(result, false);
    }

    /**
     * Parses encoded key data and returns the associated key parameters.
     */
    public static KeyParams parseCertificate(final byte[] data) throws IOException {
        final Asn1Parser p = new Asn1Parser(data);
        final Asn1Object asn1Object = (Asn1Object) p.parse();

        CipherParams params;
        // If CipherParams rejects the top-level object, the object is reparsed with
        // FallbackParser. An exception from that second attempt propagates to the caller.
        try { // try to read the parameters from the object directly first
            params = new CipherParams(asn1Object);
        } catch (final Exception e) { // if that fails, read them from the parsed inner object
            params = new CipherParams((Asn1Object) new FallbackParser(asn1Object).parse());
        }
        return new KeyParams(params.getModulus(), params.getPublicExponent(), params.getPrivateExponent(), params
            .getPrime1(), params.getPrime2(), params.getExponent1(), params.getExponent2(), params.getCoefficient());
    }

    /**
     * Encrypts the supplied data using the given params and algorithm.
     */
    private static byte[] encryptWith(final byte[] data, final KeyParams k, final CipherAlgorithm a) {
        // Any failure, including a bad key or algorithm, returns null instead of throwing. Callers
        // must check for null.
        try {
            final CipherEngine2 ce = new CipherEngine2(a);
            ce.init(true, k);
            ce.update(data, 0, data.length);
            return ce.doFinal();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encrypts data with the given encoded key, or returns null on failure.
     */
    public static byte[] encrypt(byte data[], byte keyData[], CipherAlgorithm algorithm) {
        try {
            return encryptWith(data, parseCertificate(keyData), algorithm);
        } catch (final Exception e) {
            return null;
        }
    }
    
    /**
     * Reads the stream line by line as US-ASCII, feeds each line to a PemReader and returns its data.
     */
    public static byte[] hashStream(final InputStream stream, final int hlen, final byte[] extraData, final byte[] oid)
        {
        // Checked exceptions such as IOException reach the caller undeclared through
        // rethrowUnchecked.
        try {
            final LineReader reader = new LineReader(stream, "US-ASCII", 128);
            final PemReader parser = new PemReader(hlen, extraData, oid);
            String s = null;
            while ((s = reader.readLine()) != null) {
                parser.feedLine(s);
            }
            return parser.getData();
        } catch (final Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable is rethrown unchanged. The
        // RuntimeException return type lets callers write "throw rethrowUnchecked(t)" so the
        // compiler sees that path end.
        throw (T) thrown;
    }

}
