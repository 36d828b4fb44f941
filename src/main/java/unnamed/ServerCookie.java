/*
 * Stores the server and cookie kept for one account id and streams them as noise-encoded byte
 * arrays. Two layouts can be read: an older one in which a single string's hash gives the account
 * id, and the current one, marked by an empty first field, in which server and id are stored as
 * strings. Equality and hashing cover id, server and cookie, and ConfigStore relies on them to
 * skip redundant saves.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Describes the server cookie information stored.
 */
public final class ServerCookie implements Streamable {
	private String server;
	private int accountId;
	private String cookie;
	
	// needed to create instances by class when loading
	public ServerCookie() {
	}
	
	public ServerCookie(final int accountId, final String server, final String cookie) {
		this.accountId = accountId;
		this.server = server;
		this.cookie = cookie;
	}
	
	public final String getServer() {
		return server;
	}
	
	public final int getAccountId() {
		return accountId;
	}
	
	public final String getCookie() {
		return cookie;
	}
	
	public final void readFields(final DataInput input) throws IOException {
		server = readString(input);
		short flags = 0;
		// Only an empty first field is followed by a flags short; a non-empty one means the older
		// layout, and flags stays 0.
		if (server == null) flags = input.readShort();

		if (flags == 0) {
			final String jid = readString(input);
			// In the older layout the id is the String.hashCode of the stored string, and server
			// keeps the first field's value.
			accountId = SessionManager.hashOf(jid);
		} else {
			server = readString(input);
			// parseInt throws NumberFormatException on a malformed id, which aborts the read.
			accountId = Integer.parseInt(readString(input));
		}
		cookie = readString(input);
	}
	
	public final void writeFields(final DataOutput output) throws IOException {
		output.writeInt(0); // empty first field, read back as a missing server
		output.writeShort(1); // flags
		writeString(output, server);
		writeString(output, Integer.toString(accountId));
		writeString(output, cookie);
	}
	
	private static final String readString(final DataInput input) throws IOException {
		byte[] prebuf;
		// A zero-length array reads back as null, which is how the empty field written first by
		// writeFields is recognised.
		if ((prebuf = FileUtil.readByteArray(input)).length == 0) {
			return null;
		}
		return MiscUtils.decodeWithNoise(prebuf);
	}

	private static final void writeString(final DataOutput output, final String string) throws IOException {
		FileUtil.writeByteArray(output, MiscUtils.encodeWithNoise(string));
	}
	
	public final String toString() {
		final StringBuffer buf;
		(buf = new StringBuffer()).append("Cookie[");
		buf.append("server=").append(server).append(",");
		buf.append("accountId=").append(accountId).append(",");
		buf.append("cookie=").append(cookie);
		buf.append("]");
		return buf.toString();
	}
	
	public final boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Only the exact ServerCookie class compares equal; it is looked up through the class
		// cached in ConfigStore.
		if (obj.getClass() != (ConfigStore.cachedClass == null ? (ConfigStore.cachedClass = ConfigStore.loadClass("unnamed.ServerCookie")) : ConfigStore.cachedClass)) {
			return false;
		}
		final ServerCookie entry = (ServerCookie) obj;
		if (entry.accountId != accountId
				|| !RecordReader.objectsEqual(entry.cookie, cookie)
				|| !RecordReader.objectsEqual(entry.server, server)) {
			return false;
		}
		return true;
	}
	
	public final int hashCode() {
		// Combines the same three fields as equals, so equal cookies have equal hashes.
		int h = accountId;
		h = 31 * h + (cookie == null ? 0 : cookie.hashCode());
		h = 31 * h + (server == null ? 0 : server.hashCode());
		return h;
	}
}
