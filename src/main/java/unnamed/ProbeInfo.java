package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Storage class for probe information.
 * <p>
 * A ProbeInfo instance carries information gained during a successful probe with a probe server.
 * Furthermore, it holds information about when the keep alive phase expires and when this
 * ProbeInfo has been used last.
 */
public final class ProbeInfo {
	
	/** Mobile Country Code */
	private String mcc = null;
	
	/** Mobile Network Code */
	private String mnc = null;
	
	/** Access Point Name */
	private String apn = null;

	/** Keep alive period */
	private long keepAlivePeriod;

	/** Value received with the probe response */
	private short bearerType;
	
	/** Factor received with the probe response */
	private float signalQuality;
	
	/** Factor received with the probe response */
	private float signalLevel;
	
	/** Timestamp of the last use of the ProbeInfo instance */
	private long lastUsed;

	/** Timestamp until which the keep alive phase is valid */
	private long expiry;
	
	/** Latency value */
	private long latencyMs;
	
	/** Reconnect delay. */
	private long reconnectDelay;

	/**
	 * Creates a new instance of ProbeInfo.
	 * <ul>
	 * <li>mcc/mnc/apn: strings for activated mcc, mnc, apn values
	 * <li>keepAliveValidity: if <code>keepAliveValidity &lt;= now</code>, the keep alive
	 * phase has expired.
	 * <li>keepAlivePeriod: keep alive period.
	 * <li>lastUsed: timestamp of the last use of the ProbeInfo instance.
	 * <li>bearerType, signalQuality, signalLevel: values of the probe response.
	 * <li>latency: latency for a probe.
	 * <li>reconnectDelay: reconnect delay value.</ul>
	 */
	public ProbeInfo(final String mcc, final String mnc, final String apn,
			final long keepAliveValidity, final int keepAlivePeriod, final long lastUsed,
			final short bearerType, final float signalQuality,
			final float signalLevel, final long latency, final long reconnectDelay) {
		this.mcc = mcc;
		this.mnc = mnc;
		this.apn = apn;
		
		// keepAliveValidity is an absolute time in milliseconds, stored as the expiry; the int
		// period is widened to long.
		this.expiry = keepAliveValidity;
		this.keepAlivePeriod = keepAlivePeriod;
		this.lastUsed = lastUsed;
		this.bearerType = bearerType;
		this.signalQuality = signalQuality;
		this.signalLevel = signalLevel;
		
		this.latencyMs = latency;
		
		this.reconnectDelay = reconnectDelay;
	}
	
	/**
	 * Creates a new instance of ProbeInfo with no parameters set.
	 */
	public ProbeInfo() {
	}
	
	/**
	 * Determines whether the keep alive phase has expired.
	 *
	 * @return <code>true</code> if the keep alive phase has expired, <code>false</code> otherwise
	 */
	public final boolean isExpired() {
		boolean result = false;

		long now = System.currentTimeMillis();
		// The expiry instant itself counts as expired, and an instance with no expiry set (0) is
		// always expired.
		if (now >= this.expiry) {
			result = true;
		}

		return result;
	}
	
	/**
	 * Returns the keep alive period.
	 *
	 * @return the keep alive period
	 */
	public final long getKeepAlivePeriod() {
		return this.keepAlivePeriod;
	}
	
	/** Returns the timestamp of the last use of the ProbeInfo instance. */
	public final long getLastUsed() {
		return this.lastUsed;
	}
	
	/**
	 * Updates the timestamp of the last use of the ProbeInfo instance.
	 *
	 * @param when timestamp of the last use, in milliseconds
	 */
	public final void setLastUsed(final long when) {
		this.lastUsed = when;
	}
	
	/** Returns the current Bearer Type. */
	public final short getBearerType() {
		return this.bearerType;
	}
	
	/** Returns the current Signal Level. */
	public final float getSignalLevel() {
		return this.signalLevel;
	}
	
	/** Returns the current Signal Quality. */
	public final float getSignalQuality() {
		return this.signalQuality;
	}
	
	/** Returns the latency time. */
	public final long getLatency() {
		return this.latencyMs;
	}
	
	/** Returns the reconnect delay time. */
	public final long getReconnectDelay() {
		return this.reconnectDelay;
	}
	
	/**
	 * Returns <code>true</code> if the given MCC/MNC supplied belong to this ProbeInfo instance.
	 *
	 * @param mcc MCC to compare
	 * @param mnc MNC to compare
	 * @return <code>true</code> if MCC/MNC supplied match the MCC/MNC of the ProbeInfo instance
	 */
	public final boolean matches(final String mcc, final String mnc) {
		boolean result = false;

		// Only MCC and MNC are compared; the APN does not affect a match.
		if (RecordReader.objectsEqual(mcc, this.mcc) && RecordReader.objectsEqual(mnc, this.mnc)) {
			result = true;
		}

		return result;
	}
	
	/**
	 * Restores the persistent data of this instance from record store.
	 *
	 * @param in the stream to read the persistent data from
	 * @throws IOException if any error occurs during the read operation
	 */
	final void readFrom(final DataInputStream in) throws IOException {
		// Field order must match writeTo() exactly. Bearer type, signal values and latency are not
		// stored, so a restored instance has them at zero.
		this.mcc = in.readUTF().intern();
		this.mnc = in.readUTF().intern();
		this.apn = in.readUTF().intern();
		this.expiry = in.readLong();
		this.keepAlivePeriod = in.readLong();
		this.lastUsed = in.readLong();
		this.reconnectDelay = in.readLong();
	}
	
	/**
	 * Persistently stores this instance's data to record store.
	 *
	 * @param out the stream to write the persistent data to
	 * @throws IOException if any error occurs during the write operation
	 */
	final void writeTo(final DataOutputStream out) throws IOException {
		// All three strings must be non-null, as DataOutputStream.writeUTF cannot write null.
		out.writeUTF(this.mcc);
		out.writeUTF(this.mnc);
		out.writeUTF(this.apn);
		out.writeLong(this.expiry);
		out.writeLong(this.keepAlivePeriod);
		out.writeLong(this.lastUsed);
		out.writeLong(this.reconnectDelay);
	}
	
	/**
	 * For debugging purposes: Returns a String representation of the ProbeInfo object.
	 *
	 * @return String representation of the ProbeInfo object
	 */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ProbeInfo").append("[");

		// Timestamps are shown as dates; bearer type, signal values and latency are not included.
		sb.append("keepAliveValidity=").append(new Date(this.expiry)).append(", ");
		sb.append("lastUsed=").append(new Date(this.lastUsed)).append(", ");
		sb.append("mcc=").append(this.mcc).append(", ");
		sb.append("mnc=").append(this.mnc).append(", ");
		sb.append("apn=").append(this.apn).append(", ");
		sb.append("keepAlivePeriod=").append(this.keepAlivePeriod).append(", ");
		sb.append("delayReconnect=").append(this.reconnectDelay);
		sb.append("]");

		return sb.toString();
	}
}
