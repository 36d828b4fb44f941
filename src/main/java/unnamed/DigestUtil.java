package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Hashing and encoding helpers for digest authentication.
 */
public final class DigestUtil {
    
    /**
     * Hashes &lt;username&gt;:&lt;realm&gt;:&lt;password&gt;.
     */
    public static byte[] computeDigest(String userName,
                                       String password,
                                       String realm,
                                       String charsetName) {
        StringBuffer buf = new StringBuffer();
        // For example, "user", "realm" and "pw" give "user:realm:pw".
        buf.append(userName).append(':').append(realm).append(':')
           .append(password);
        // A null charsetName means UTF-8, while an explicit "UTF-8" goes through the ISO-8859-1
        // check.
        return md5WithCharset(buf.toString(), charsetName);
    }

    /**
     * Create a MD5 hash of a string encoded in UTF-8.
     */
    public static final byte[] md5(String data) {
        return md5WithCharset(data, null);
    }
    
    /**
     * Create a MD5 hash of a string considering the string has been
     * written using the given character set.
     */
    private static final byte[] md5WithCharset(String data, String encoding) {
        return md5OfBytes(encodeString(data, encoding));
    }
    
    /**
     * Create a MD5 hash.
     */
    public static final byte[] md5OfBytes(byte[] data) {
        byte[] result = null;

        try {
            result = MiscUtils.md5(data);
        } catch (Exception e) {
            // Any failure becomes IllegalStateException, and the cause is not kept.
            throw new IllegalStateException("MD5 Hashing failed");
        }
        
        return result;
    }
    
    /**
     * Encode a string using the UTF-8 encoding.
     */
    public static final byte[] encodeUtf8(String data) {
        return encodeString(data, null);
    }
    
    /**
     * Encode a string using the given character set. If the character
     * set is null, UTF-8 is implied.
     * @param data the string to encode.
     * @param encoding the character set of the encoding.
     * @return the bytes of the encoded string.
     */
    private static final byte[] encodeString(String data, String encoding) {
        try {
            byte[] input;
            
            if (data == null) {
                // Null data hashes the same as an empty string.
                input = new byte[0];
            } else {
                // With an explicit "UTF-8", a string whose characters all fit ISO-8859-1 is
                // encoded as Latin-1: "é" gives the single byte 0xE9, not C3 A9.
                if ("UTF-8".equalsIgnoreCase(encoding)) {
                    // Check whether all chars fit into ISO-8859-1
                    byte[] byteUtf8Input = data.getBytes("UTF-8");
                    boolean isIso8859 = true;
                    
                    for (int ii = 0; ii < byteUtf8Input.length; ii++) {
                        int unsignByte = byteUtf8Input[ii] & 0x00ff;   
                        // Lead bytes above 195 (0xC3) start characters above U+00FF, which
                        // ISO-8859-1 cannot hold.
                        if (unsignByte > 195) {
                            isIso8859 = false;
                            break;
                        } else if (unsignByte >= 192 && unsignByte <= 195) {
                            // A truncated final sequence leaves the flag true.
                            if (++ii == byteUtf8Input.length) {
                                // there should be one more byte in UTF-8
                                break;
                            }
                            unsignByte = byteUtf8Input[ii] & 0x00ff;   
                            if (unsignByte < 128 || unsignByte > 191) {
                                isIso8859 = false;
                                break;
                            }
                        }
                    }
                    // Need UTF-8 if there are non-ISO-8859-1 chars
                    input = isIso8859
                          ? data.getBytes("ISO8859_1")
                          : byteUtf8Input;
                } else {
                    // Other charsets are used as named; an unknown name leads to
                    // IllegalStateException.
                    input = data.getBytes(encoding == null
                                                   ? "UTF-8"
                                                   : encoding);
                }
            }
            return input;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unsupported character encoding");
        }
    }
}
