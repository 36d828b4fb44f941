/*
 * Holds one account record: its type (1 or 2), an integer id, a generated resource string, a
 * status with the time it last changed, and a server configuration with its mcc. A record is
 * either built fresh from a username or read back from a stream written by writeTo. The version-2
 * layout that writeTo produces is header, time, type, id, then three nullable strings. The
 * username is never written, so a record read from a stream has a null username until setUsername
 * is called.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Account object.
 */
public final class Account {

	/**
	 * Characters stripped from the Base64 digest in generateResource, so '+' and '/' never appear
	 * in a resource.
	 */
	private static final char[] BASE64_SYMBOLS = { '+', '/' };

	private int accountId; 
	private String resource;
	private byte accountType;
	private int status;
	/**
	 * Milliseconds since the epoch, set by the username constructor and refreshed by every
	 * accepted setStatus call.
	 */
	private long modifiedTime;
	private String config;
	/**
	 * Becomes "000" when read from a record older than version 2.
	 */
	private String configMcc;
	/**
	 * Transient and left out of writeTo, so it lives only in memory.
	 */
	private transient String username;

	/**
	 * Rejects a null username and any type other than 1 or 2. The new record starts with status 0,
	 * a value setStatus itself would reject, and with no configuration.
	 */
	Account(final int accountType, final String username) {
		if (username == null) {
			throw new NullPointerException("Undefined username");
		}
		if (accountType != 2 && accountType != 1) {
			throw new IllegalArgumentException("Invalid account type: " + accountType);
		}
		this.accountType = (byte) accountType;
		this.accountId = SessionManager.hashOf(username);
		// The resource embeds the current time, so two records created for one username get
		// different resources.
		this.resource = generateResource(username);
		this.status = 0;
		this.modifiedTime = System.currentTimeMillis();
		this.config = null;
		this.username = username;
	}
	
	/**
	 * Reads the layout writeTo produces as well as older ones. Version 0 has no type byte (type
	 * becomes 1) and stores the id as a UTF string whose hashCode becomes the id. Version 1 adds
	 * the type byte and an int id, and version 2 adds the mcc. For example, header 0x00010003 is
	 * version 1 with status 3.
	 */
	Account(final DataInputStream dataInputStream) throws IOException {
		// upper half holds the record version, lower half the status
		final int header = dataInputStream.readInt();
		final int version = header >>> 16;
		this.status = header & 0xffff;
		this.modifiedTime = dataInputStream.readLong();
		if (version > 0) {
			this.accountType = dataInputStream.readByte();
		} else {
			this.accountType = 1;
		}
		if (version == 0) {
			this.accountId = dataInputStream.readUTF().hashCode();
		} else {
			this.accountId = dataInputStream.readInt();
		}
		this.resource = FileUtil.readNullableString(dataInputStream);
		this.config = FileUtil.readNullableString(dataInputStream);
		if (version > 1) {
			this.configMcc = FileUtil.readNullableString(dataInputStream);
		} else {
			this.configMcc = "000";
		}
	}

	/**
	 * Returns account type.
	 */
	public final int getAccountType() {
		return this.accountType;
	}
	
	/**
	 * Returns server configuration associated with this entry.
	 */
	public final String getConfig() {
		return this.config;
	}
	
	/**
	 * Return mcc for the config.
	 */
	public final String getConfigMcc() {
		return this.configMcc;
	}
	
	/**
	 * Sets server configuration associated with this entry.
	 */
	final void setConfig(final String config, final String configMcc) {
		this.config = config;
		this.configMcc = configMcc;
	}

	/**
	 * Returns entry status.
	 */
	public final int getStatus() {
		return this.status;
	}
	
	/**
	 * Sets status for this entry.
	 */
	final void setStatus(final int status) {
		// Only 1, 2 and 3 are accepted: the labelled block lets those cases skip the throw. Any
		// other value, such as 0, leaves status and time unchanged and throws.
		Label_0068: {
			switch (status) {
			case 1:
			case 2:
			case 3: {
				this.status = status;
				this.modifiedTime = System.currentTimeMillis();
				break Label_0068;
			}
			}
			throw new IllegalArgumentException("Invalid status value: " + status);
		}
	}
	
	/**
	 * Returns timestamp of last status update.
	 */
	public final long getModifiedTime() {
		return this.modifiedTime;
	}
	
	/**
	 * Returns account identifier of this entry.
	 */
	public final int getAccountId() {
		return this.accountId;
	}
	
	/**
	 * Returns user identifier of this account.
	 */
	public final String getUsername() {
		return this.username;
	}
	
	/**
	 * Sets username.
	 */
	final void setUsername(final String username) {
		this.username = username;
	}

	/**
	 * Returns XMPP resource.
	 */
	public final String getResource() {
		return this.resource;
	}
	
	/**
	 * Stores current entry into stream.
	 */
	final void writeTo(final DataOutputStream dataOutputStream) throws IOException {
		// record version 2 in the upper half
		dataOutputStream.writeInt(0x20000 | this.status & 0xffff);
		// The field order must match the stream constructor's version-2 branch exactly, since the
		// stream carries no field tags.
		dataOutputStream.writeLong(this.modifiedTime);
		dataOutputStream.writeByte(this.accountType);
		dataOutputStream.writeInt(this.accountId);
		FileUtil.writeNullableString(this.resource, dataOutputStream);
		FileUtil.writeNullableString(this.config, dataOutputStream);
		FileUtil.writeNullableString(this.configMcc, dataOutputStream);
	}

	public final String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("Account[");
		sb.append("username=").append(this.username).append(", ");
		sb.append("accountId=").append(this.accountId).append(", ");
		sb.append("resource=").append(this.resource).append(", ");
		sb.append("status=").append(this.status).append(", ");
		sb.append("cfg=").append(this.config).append(", ");
		sb.append("cfg_mcc=").append(this.configMcc).append(", ");
		sb.append("accountType=").append(this.accountType).append(", ");
		sb.append("modified=").append(new Date(this.modifiedTime));
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Builds an 8-character resource from two parts. The first is four characters of the Base64
	 * SHA-1 digest of the username joined with the com.nokia.mid.imei system property, after '+'
	 * and '/' are removed. The second is the last four digits of the current time in milliseconds,
	 * so a time string ending in 5678 gives a resource ending in 5678. Any failure along the way
	 * becomes an IllegalStateException.
	 */
	private static final String generateResource(String username)
	{
		try {
			final String imei = System.getProperty("com.nokia.mid.imei");
			username+=imei;
			byte[] bytes = username.getBytes("UTF-8");
			String clear = Base64.encode(MiscUtils.sha1(bytes),false);
			clear = TextUtils2.removeChars(clear, Account.BASE64_SYMBOLS);
			final String time = Long.toString(System.currentTimeMillis());
			String resource = clear.substring(0, 4) + time.substring(time.length() - 4);
			return resource;
		}
		catch (Exception ex) {
			throw new IllegalStateException("Failed to generate resource string");
		}
	}
}
