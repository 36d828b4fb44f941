/*
 * Holds one message serialized to bytes, with the id and title taken from it at construction. size
 * and getLength both report the byte count. Static helpers compare byte arrays by content and hash
 * them.
 */
package unnamed;

import java.io.IOException;

/**
 * Cached entry holding a serialized message together with its id and title.
 */
public class StoredEntry implements StoreEntry, Sizeable {
	/** The serialized message. */
    byte[] data;
	public int deviceId;
	String label;
	
	public StoredEntry(int deviceId, ChannelMessage message) throws IOException {
		this.deviceId = deviceId;
        data = SettingsStore.serialize(message);
		this.label = message.title;
	}
	
    public final int size() {
        return data.length;
    }

    public final int getLength() {
        return data.length;
    }
    
    public final byte[] getBytes() {
    	return data;
    }

    private StoredEntry() {
    }
    
    /**
     * Same reference, including two nulls, is equal; otherwise both must be non-null with equal
     * length and identical bytes.
     */
    public static boolean dataEquals(byte[] a, byte[] b) {
        if (a == b)
            return true;
        if ((a == null) || (b == null))
            return false;
        if (a.length != b.length)
            return false;
        for (int i = 0; i != a.length; i++) {
            if (a[i] != b[i])
                return false;
        }
        return true;
    }
    
    public static int hashData(byte[] data) {
        if (data == null)
            return 0;
        int i = data.length;
        int result = i + 1;
        // Null hashes to 0 and empty to 1; otherwise start at length+1, then multiply by 257 and
        // XOR each signed byte from last to first, e.g. {1}: 2*257^1 = 515.
        while (--i >= 0)
            result = (result * 257) ^ data[i];
        return result;
    }
    
    
}
