/*
 * Holds the device's registration state: a device-derived value, an identity prefix, a license key
 * and the two client settings used to register. The constructor reads device data through
 * ProductInfoService, derives productKey from it, and loads the saved ProductValues from
 * values.dat, falling back to empty values if that read fails. activate registers through a
 * DabClient when no license key exists, unregister revokes it, and persist writes every change
 * back. Each instance method is synchronized on the singleton.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Maintains application registration information.
 */
public final class ProductInfo {
	private static ProductInfo instance;
	
	private final ProductValues values;
	private final String productKey;
	
	public static synchronized ProductInfo getInstance() {
		if (instance == null) {
			instance = new ProductInfo();
		}
		return instance;
	}
	
	private ProductInfo() {
		ProductInfoService rm = null;
		ProductInfo2 keyInfo = null;
		byte[] keyBuf = null;
		try {
			keyInfo = (rm = ProductInfoService.getInstance()).readProductInfo();
			keyBuf = rm.readPublicId();
		} catch (Exception e) {
			// Without device data the singleton cannot be built; the exception reaches
			// getInstance's caller and instance stays null, so a later call tries again.
			throw new IllegalStateException(e.getMessage());
		} finally {
			FileUtil.closeQuietly(rm);
		}
		if (keyInfo == null || keyBuf == null) {
			throw new IllegalStateException("Failed to read product info");
		}
		this.productKey = DeviceDigests.deviceDigest(keyInfo);
		this.values = new ProductValues(keyInfo, keyBuf);
		try {
			// readObject fills values through ProductValues.readFields; any Throwable, including a
			// missing or corrupt file, resets the stored fields to null.
			FileUtil.readObject(getFilePath(), values, true);
		} catch (final Throwable t) {
			values.clear();
		}
	}
	
	private synchronized String getCachedValue() {
		return getValue(true);
	}
	
	public final synchronized String getFullIdentity() {
		return new StringBuffer().append(values.identity).append(getValue(true)).toString();
	}
	
	public final synchronized String getFreshValue() {
		return computeValue(true, true);
	}
	
	public final synchronized String getValue(final boolean stable) {
		return computeValue(true, false);
	}
	
	private synchronized String computeValue(final boolean stable, final boolean reset) {
		// Both callers pass stable true, so the cached value is returned unless a reset is
		// requested or nothing has been computed yet.
		if (!stable || (!reset && values.productInfo != null)) {
			return values.productInfo;
		}
		// A newly computed device value invalidates any registration: the license key and both
		// client settings are cleared before saving.
		values.productInfo = DeviceDigests.digestDevice(values.keyInfo, values.key);
		values.licenseKey = values.serverUrl = values.token = null;
		persist();
		return values.productInfo;
	}
	
	public final synchronized void activate(final ServerConfig configurator) throws DabClientException {
		if (getLicenseKey() == null) {
			// Generate stable device ID and save it
			final String value = getCachedValue();
			final DabClient client = newClient(configurator.getDabs(), configurator.getDabpRealm());
			final DabResponse response = client.add(value, productKey);
			final String stableKey = response.getEncodedPrefix();
			// The identity is the encoded prefix with the value's length cut from its end; for
			// example a prefix "abcXYZ" with value "XYZ" stores "abc".
			setIdentity(stableKey.substring(0, stableKey.length() - value.length()));
			// The secret becomes the license key, getDabs goes into token and the realm into
			// serverUrl, which getSecondaryKey later returns for comparison with the configured
			// realm.
			storeValues(response.getSecret(), configurator.getDabs(), configurator.getDabpRealm());
			persist();
		}
	}
	
	public final synchronized void unregister(final String identityPrefix) throws DabClientException {
		if (getLicenseKey() != null) {
			final String identity = getCachedValue();
			// Revocation uses the settings saved at activation rather than the current
			// configuration.
			final DabClient client = newClient(values.token, values.serverUrl);
			final DabResponse response = client.revoke(identity, productKey, identityPrefix);
			// Only 200 or 404 clear the local registration; any other status leaves it as it was.
			switch (response.getHttpStatus()) {
				case 200:
				case 404:
					storeValues(null, null, null);
					persist();
					break;
			}
		}
	}
	
	private static DabClient newClient(final String configToken, final String configurator) {
		return new DabClient(configToken, configurator);
	}
	
	private synchronized void setIdentity(final String username) {
		values.identity = username;
	}
	
	private synchronized void storeValues(final String newToken, final String newUrl, final String newName) {
		values.licenseKey = newToken;
		values.token = newUrl;
		values.serverUrl = newName;
	}
	
	public final synchronized String getLicenseKey() {
		return values.licenseKey;
	}
	
	public final synchronized String getSecondaryKey() {
		return values.serverUrl;
	}
	
	private synchronized void persist() {
		// With neither a license key nor a device value there is nothing to keep, so the file is
		// deleted; write errors are ignored.
		if (values.licenseKey == null && values.productInfo == null) {
			FileUtil.deleteFile(getFilePath());
		} else try {
			FileUtil.writeObject(values, getFilePath());
		} catch (final Exception e) {
			// do nothing
		}
	}
	
	private static String getFilePath() {
		return FileUtil.basePath + "values.dat";
	}
	
	private static final byte[] encryptData(final boolean encrypt, final CipherKey key, final byte[] input) throws IOException {
		final BufferedCipher cipher;
		(cipher = new CbcCipher(new CipherEngine())).init(encrypt, key);
		// The buffer is sized by the cipher, processBytes returns how many bytes it wrote, and
		// finish adds the final block after those c bytes; cipher errors surface as IOException.
		final byte[] output = new byte[cipher.getOutputSize(input.length)];
		int c = cipher.processBytes(input, 0, input.length, output, 0);
		try {
			cipher.finish(output, c);
		} catch (final Exception e) {
			throw new IOException(e.getMessage());
		}
		return output;
	}
	
	static byte[] cryptData(final boolean encrypt, final CipherKey key, final byte[] input) throws IOException {
		return encryptData(encrypt, key, input);
	}
	
	static String decodeString(final byte[] bytes, final String encoding) throws UnsupportedEncodingException {
		// Decoding stops at the first zero byte, which drops trailing zero padding; bytes a, b, 0,
		// 0 decode to "ab".
		int end = bytes.length;
		for (int i = 0; i < bytes.length; ++i) {
			if (bytes[i] == 0) {
				end = i;
				break;
			}
		}
		return new String(bytes, 0, end, encoding);
	}
}
