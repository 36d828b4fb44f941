/*
 * Holds the registration fields that ProductInfo persists and serializes them as a version int
 * followed by five length-prefixed encrypted strings. Each field is encrypted with a key built
 * from a fixed string, the device model, the device key bytes and device system properties.
 * productInfo is written under a different property order than the other fields, so it uses a key
 * of its own.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProductValues implements Streamable {
	ProductInfo2 keyInfo;
	byte[] key;
	
	String licenseKey;
	String identity;
	String token;
	
	String productInfo;
	String serverUrl;
	
	/**
	 * The device fields are set once here, and clear leaves them intact.
	 */
	public ProductValues(final ProductInfo2 keyInfo, final byte[] key) {
		this.keyInfo = keyInfo;
		this.key = key;
		clear();
	}
	
	/**
	 * Clears stored information.
	 * Device specific fields remain intact.
	 */
	public final void clear() {
		productInfo = licenseKey = serverUrl = identity = token = null;
	}
	
	public final void readFields(final DataInput input) throws IOException {
		// The version is read and ignored, so the field order here must match writeFields exactly.
		input.readInt(); // version
		licenseKey = readField(input, true);
		productInfo = readField(input, false);
		identity = readField(input, true);
		serverUrl = readField(input, true);
		token = readField(input, true);
	}
	
	public final void writeFields(final DataOutput output) throws IOException {
		output.writeInt(1); // version
		writeField(licenseKey, output, true);
		writeField(productInfo, output, false);
		writeField(identity, output, true);
		writeField(serverUrl, output, true);
		writeField(token, output, true);
	}
	
	private final String readField(final DataInput input, final boolean short2) throws IOException {
		final int size = input.readInt();
		String string = null;
		// A size of zero or less reads no bytes and yields null, matching the zero that writeField
		// writes for a null string.
		if (size > 0) {
			final byte[] bytes = new byte[size];
			input.readFully(bytes);
			// Decryption uses the same short2 flag that the field was written with; a different
			// flag would build a different key.
			string = ProductInfo.decodeString(ProductInfo.cryptData(false, buildCipherKey(short2), bytes), "UTF-8");
		}
		return string;
	}
	
	private final void writeField(final String string, final DataOutput output, final boolean short2) throws IOException {
		if (string == null) {
			output.writeInt(0); // no data
		} else {
			final byte[] bytes = ProductInfo.cryptData(true, buildCipherKey(short2), string.getBytes("UTF-8"));
			output.writeInt(bytes.length);
			output.write(bytes);
		}
	}
	
	private final CipherKey buildCipherKey(final boolean short2) {
		// These values are read from device system properties, so the key, and any data encrypted
		// with it, is tied to the device.
		final String imei = System.getProperty("com.nokia.mid.imei");
		final String productCode = System.getProperty("com.nokia.mid.productcode");
		final ByteBuffer buf;
		DeviceDigests.writeString(buf = new ByteBuffer(),
				MiscUtils.decodeWithNoise(Base64Writer.decode("1e/caibb+u56Goh2VE1rMi0K8RQkAjOl74pVmyzL8MDDAyl49SCN+ixO8AqLh03ukddQqyDF/OBh363acZTUWBNaz37OHi768so6eiFj/X7KRa1IcUI=")));
		DeviceDigests.writeString(buf, keyInfo.model);
		DeviceDigests.writeBytes(buf, key);
		// short2 only changes the order of the last three strings, which gives two distinct keys
		// from the same inputs.
		if (short2) {
			DeviceDigests.writeString(buf, imei);
			DeviceDigests.writeString(buf, productCode);
			DeviceDigests.writeString(buf, "com.example.client.jme.s40");
		} else {
			DeviceDigests.writeString(buf, productCode);
			DeviceDigests.writeString(buf, "com.example.client.jme.s40");
			DeviceDigests.writeString(buf, imei);
		}
		final byte[] extra = DeviceDigests.readAll(buf);
		return new CipherKey(extra);
	}
	
	public ProductValues() {
	}
}
