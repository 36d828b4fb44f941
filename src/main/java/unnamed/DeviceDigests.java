/*
 * Builds device identifiers as lower-case base32 text. One is random on each call, seeded from the
 * clock, a caller salt, the model and the IMEI property; the other is derived from fixed device
 * properties.
 */
package unnamed;

final class DeviceDigests {
    public static String digestDevice(ProductInfo2 u, byte[] salt) {
        // The 25 seeded random bytes become the identifier once encoded in base32.
        final byte[] id = new byte[25];
        RandomGenerator r = new SeededRandom(new ByteBuffer());
        r.setSeed(System.currentTimeMillis());
        r.addSeed(salt);
        r.addSeed(u.model.getBytes());
        r.addSeed(System.getProperty("com.nokia.mid.imei").getBytes());
        r.nextBytes(id);
        return MiscUtils.toBase32(id, false).toLowerCase();
    }

    static byte[] readAll(ByteStore s) {
        byte[] out = new byte[s.size()];
        s.readInto(out, 0);
        return out;
    }

    public static String deviceDigest(ProductInfo2 u) {
        String jvmVendor = "com.nokia.dabc.jme.s40";
        String imei = System.getProperty("com.nokia.mid.imei");
        String productCode = System.getProperty("com.nokia.mid.productcode");
        // Values are joined with no separators or lengths. A missing system property gives null,
        // and getBytes on null throws NullPointerException.
        ByteBuffer b = new ByteBuffer();
        writeString(b, u.manufacturer);
        writeString(b, u.model);
        writeString(b, imei);
        writeString(b, productCode);
        writeString(b, jvmVendor);
        return MiscUtils.base32Uid(readAll(b));
    }

    static void writeBytes(ByteStore store, byte[] data) {
        store.write(data, 0, data.length);
    }

    static void writeString(ByteStore store, String value) {
        byte[] raw = value.getBytes();
        store.write(raw, 0, raw.length);
    }
}
