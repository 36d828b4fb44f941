/*
 * Supplies the client's certificate material from a PEM resource bundled with the application, and
 * signs nonces with a key computed from that resource. The certificate text is produced by
 * CryptoUtil.digestToBase64, and the signing key is computed once and then cached.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class CertificateLoader
{

    static String getNonce()
    {
        return MiscUtils.randomString(16, 28);
    }

    static final String getCertificateText()
        throws IOException
    {
        return CryptoUtil.digestToBase64(readCertificateBytes());
    }

    static byte[] readCertificateBytes()
    {
        return CryptoUtil.hashStream(openPemResource(), 1, null, null);
    }

    static final synchronized byte[] getSigningKey()
    {
        // Mode 2 reads the resource together with bytes decoded from the embedded text. The class
        // lock and the cache mean the resource is read for the key at most once per process.
        if(cachedKey == null)
        {
            cachedKey = CryptoUtil.hashStream(openPemResource(), 2,
                    MiscUtils.decodeWithNoise(Base64Writer.decode("Pm9cMYdi26U+HXb7KjMDypbAyjQyXwuCV2aNGAkVVfC6pn9HI4qxNsyFkGdhclzOAMDF91/gA+AMGz/DY8HL9ckklRGJBBkaRTnJ6vBGrEZNEBF3TU8JPWIxPiMUVa3P8cEH4MAOnFpaDxpORlozWF7GAtXb179740PBHNrEhqWcFIWZ2fs4I6P//5sXsWpQNg1/uMY3mnejEEyMEO6HkHF+LRAiPhKlTsfdHQb5WqmQZ47A0tzCJK3n8d8Ki8V0mXiYjbTj6ONRcXqwJoK3eUNlHyf23CjbdOz9mh+OQ4yp/MY8mjW0vowk0AdXJ/yboJ+aq4La3toOyLco6xAjMs7VkivnlyqcdndHfstrl7tQCrue52R2rMstl8GDCmdnO5t7oGsnN+YT6pKozmQ="))
                    .getBytes(), null);
        }
        return cachedKey;
    }

    private static final InputStream openPemResource()
    {
        return CertificateLoader.class.getResourceAsStream("/com-nokia-mb-client-jme-s40-2.pem");
    }

    /**
     * Signs the text serverNonce, then '<', then clientNonce with the given key through
     * SignatureAlgorithm. Returns null when encryption yields null, otherwise the signature as
     * Base64URL text. For nonces "ab" and "cd" the signed message is "ab<cd", and the buffer is
     * sized 2 + 2 + 1 = 5.
     */
    static String signMessage(String serverNonce, String clientNonce, byte key[])
        throws IOException
    {
        StringBuffer buffer = new StringBuffer(serverNonce.length() + clientNonce.length() + 1);
        buffer.append(serverNonce);
        buffer.append('<');
        buffer.append(clientNonce);
        byte message[] = buffer.toString().getBytes();
        byte signature[];
        if((signature = CryptoUtil.encrypt(message, key, new SignatureAlgorithm())) == null)
            return null;
        else
            return Base64Url.encode(signature, false);
    }

    public CertificateLoader()
    {
    }

    /**
     * Null until the first getSigningKey call fills it under the class lock.
     */
    private static byte cachedKey[] = null;

}
