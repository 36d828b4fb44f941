package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Handles the communication with the Probe Server. <p> This class implements a singleton pattern.
 * To obtain a 'ProbeClient' instance, call the static {@linkplain #getInstance(TimeoutListener)}
 * method. <p> A probe request is sent over a socket connection that stays open between requests;
 * the response determines the parameters of the keep-alive phase, which are cached per MCC/MNC.
 */

public final class ProbeClient  {
	
	/** Socket handle */
	private SocketConnection socket = null;
	
	/** Stream for reading */
	private InputStream input = null;
	
	/** Stream for writing */
	private OutputStream output = null;
	
	/** Reader thread for the current request */
	private volatile ProbeResponseReader reader = null;
	
	/** Singleton instance */
	private static ProbeClient instance = null;
	
	/* Cache store */
	private ProbeCache store = null;
	
	/* Value passed on with each probe request */
	private long validityPeriod = 0;
	
	/* Latest timestamp seen */
	private long lastSeen = 0;
	
	/* Earliest timestamp seen */
	private long earliestTime = 0;
	
	/** number of retries */
	private int retryCount = 0;
	
	/** Current MCC */
	private String mcc = null;
	
	/** Current MNC */
	private String mnc = null;
	
	/** Current APN */
	private String apn = null;
	
	/** Counter returned by the last probe request */
	private int failures = 0;
	
	/** Single listener for timeout. */
	private TimeoutListener listener = null;
	
	/** Sets the validity period sent with each probe request. */
	public final void setValidityPeriod(final long last) {
		// Sent unchanged with every following probe request.
		this.validityPeriod = last;
	}
	
	/** Updates the last seen time unless it is older than the stored one. */
	public final boolean tryUpdateLastSeen(final long lastSeen) {
		// An equal timestamp is accepted; only an older one is rejected, leaving the stored value
		// unchanged.
		boolean result = true;

		if (this.lastSeen > lastSeen) {
			result = false;
		} else {
			this.lastSeen = lastSeen;
		}

		return result;
	}
	
	/** Updates the earliest time. */
	public final void updateEarliestTime(final long earliest) {
		// Zero marks the value as unset, so the first call always stores; afterwards only earlier
		// times replace it.
		if (this.earliestTime == 0 || earliest < this.earliestTime) {
			this.earliestTime = earliest;
		}
	}
	
	/** Returns the currently stored retry counter. */
	public final int getRetryCount() {
		return this.retryCount;
	}
	
	/** Updates the retry count. */
	public final void setRetryCount(final int retry) {
		this.retryCount = retry;
	}
	
	/**
	 * Creates a new instance of ProbeClient.
	 *
	 * @param listener the timeout listener to notify
	 */
	private ProbeClient(final TimeoutListener listener) {
		this.listener = listener;
		
        // The cache is loaded before it is queried for the current MCC/MNC.
        this.store = ProbeCache.getInstance();
		
		// Make sure the probe cache is loaded, initially
		this.store.load();
		
		// If we had a cached entry, notify the listener
		ProbeInfo cachedEntry = getCachedInfo();
		if (cachedEntry != null) {
			// A cached entry makes the listener fire at once with its reconnect delay; the
			// listener is used here without a null check.
			this.listener.onTimeout(cachedEntry.getReconnectDelay());
		}
	}
	
	/**
	 * Returns the singleton instance of the probe client.
	 * 
	 * @return Probe instance.
	 */
	public static ProbeClient getInstance(final TimeoutListener listener) {
		// The listener only takes effect on the first call; later calls return the existing
		// instance and ignore it.
		if (instance == null) {
			instance = new ProbeClient(listener);
		}
		return instance;
	}
	
	/**
	 * Determines whether any cached information is available based on the current MCC/MNC.
	 *
	 * @return the found 'ProbeInfo' instance, 'null' if no cache entry has been found
	 */
	public final ProbeInfo getCachedInfo() {
		ProbeInfo result = null;
		int accessMode = ConnectionManager.getInstance().getAccessMode();
		String currentMcc = MiscUtils.getMcc(accessMode);
		String currentMnc = MiscUtils.getMnc(accessMode);
		
		// Without both MCC and MNC the cache is not consulted and null is returned.
		if (!isIncomplete(currentMcc, currentMnc)) {
			result = this.store.findEntry(currentMcc, currentMnc);
		}
		return result;
	}
	
	/**
	 * Initiates a communication with the probe server, based on the current MCC/MNC and the current
	 * APN. A successful result is added to the cache.
	 *
	 * @return the 'ProbeInfo' received from the probe server, <code>null</code> if MCC/MNC are
	 *         unknown or the probe failed for a reason that is not passed on
	 * @exception ProbeException on network I/O errors or a missing response
	 */
	public final synchronized ProbeInfo requestProbe() throws ProbeException {
		String currentMcc = null;
		String currentMnc = null;
		String currentApn = null;
		ProbeInfo entry = null;
		int accessMode = ConnectionManager.getInstance().getAccessMode();
		currentMcc = MiscUtils.getMcc(accessMode);
		currentMnc = MiscUtils.getMnc(accessMode);
		currentApn = getActiveApn();
		if (isIncomplete(currentMcc, currentMnc)) {
			return entry;
		}
		// The network identity is kept so retryProbe() can check that it has not changed.
		this.mcc = currentMcc;
		this.mnc = currentMnc;
		this.apn = currentApn;
		
		ProbeInfo probeInfo = null;
		try {
			probeInfo = sendProbe(currentMcc, currentMnc, currentApn, false);
		}
		// Network I/O errors and missing responses are passed on
		catch (ProbeException e) {
			// Only network I/O errors (1) and missing responses (10) reach the caller; every other
			// failure ends in a null result and nothing is cached.
			if (e.getReason() == 1
					|| e.getReason() == 10) {
				throw e;
			}
		} catch (Exception e) {
			// ignore all other kind of exceptions
		}
		if (probeInfo != null) {
			this.store.addEntry(probeInfo);
		}
		return probeInfo;
	}
	
	/**
	 * Repeats the last probe with the stored MCC/MNC/APN, provided MCC and MNC have not changed.
	 *
	 * @return the 'ProbeInfo' received from the probe server
	 * @exception ProbeException if the state or the network changed or the probe could not be sent
	 */
	public final synchronized ProbeInfo retryProbe() throws ProbeException {
		// check Current state.
		if (NetworkAddress.isNetworkAvailable()) {
			throw new ProbeException(13);
		}
		
		ProbeInfo entry = null;
		// Expects MCC and MNC stored by an earlier requestProbe(); a blank or changed value is
		// reported as reason 7 or 8.
		int accessMode = ConnectionManager.getInstance().getAccessMode();
		String currentMcc = MiscUtils.getMcc(accessMode);
		String currentMnc = MiscUtils.getMnc(accessMode);
		// check Current MCC
		if (MiscUtils.isBlank(currentMcc) || !currentMcc.equals(this.mcc)) {
			throw new ProbeException(7);
		}
		// check Current MNC
		if (MiscUtils.isBlank(currentMnc) || !currentMnc.equals(this.mnc)) {
			throw new ProbeException(8);
		}
		ProbeInfo probeInfo = null;
		try {
			// Resends the stored identity in keep-alive mode; the result is not added to the
			// cache.
			probeInfo = sendProbe(mcc, mnc, apn, true);
			if (probeInfo != null) {
				entry = probeInfo;
			} else {
				// A null result is turned into an exception, so this method never returns null.
				throw new NullPointerException();
			}
		} catch (ProbeException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
		return entry;
	}
	
	/**
	 * Checks whether the MCC or the MNC are blank.
	 *
	 * @param mcc MCC to test
	 * @param mnc MNC to test
	 * @return <code>true</code> if either MCC or MNC is blank,
	 *         <code>false</code> otherwise
	 */
	private static boolean isIncomplete(final String mcc, final String mnc) {
		boolean result = false;

		if (MiscUtils.isBlank(mnc)) {
			result = true;
		} else if (MiscUtils.isBlank(mcc)) {
			result = true;
		}

		return result;
	}
	
	/**
	 * Sends the actual probe request and receives the response.
	 *
	 * @param mcc the Mobile Country Code to store
	 * @param mnc the Mobile Network Code to store
	 * @param apn the Access Point Name to store
	 * @param keepAliveMode indicates whether to use Keep Alive Mode
	 * @return the 'ProbeInfo' instance containing the information read from the probe server
	 * @exception ProbeException if the request could not be created or sent, or no response arrived
	 */
	private ProbeInfo sendProbe(final String mcc, final String mnc, final String apn,
			final boolean keepAliveMode) throws ProbeException {
		ProbeRequest probeReq = null;
		ProbeResponse resp = null;
		byte[] request_string = null;
		long lastUsed, keepAliveValidity;
		int validityPeriod;
		short noAcks;
		float decFactor, incFactor;
		long latency, delayReconnect;

			/* Create probe request message */
            String applicationId ;
            try {
            	// The configured application id must have at least 5 characters; a shorter or
            	// missing one, or a failing lookup, gives reason 11.
            	applicationId =  AppLauncher.getInstance().getConfigEntry();
            	
            	if(applicationId == null ||applicationId.length()< 5 ) {
                	throw new ProbeException(11);
                }
            	
            }catch(Exception e) {
            	throw new ProbeException(11);
            }
           
			probeReq = new ProbeRequest(mcc, mnc, apn, "com.example.probeclnt.jme.s40-1", applicationId, this.failures,
					this.validityPeriod, this.lastSeen, this.earliestTime, this.retryCount);

			/* Create the network message */
			
			request_string = probeReq.toBytes(keepAliveMode);
			
			// The counter sent with the next request is taken from this request, even if sending
			// fails later.
			this.failures = probeReq.getId();
			
			if (request_string == null) {
				// Reason 6 when toBytes() yields no data.
				throw new ProbeException(6);
			}

		try {
			
			/* Open the socket connection on first use */
			if (this.socket == null) {
				// The socket and its streams are opened once and reused by later requests until
				// close().
				StringBuffer sb = new StringBuffer();
				sb.append("socket://").append("probe.service.example").append(":").append(5222);
				
				this.socket = (SocketConnection) Connector.open(sb.toString(), Connector.READ_WRITE, true);
				this.input = this.socket.openInputStream();
				this.output = this.socket.openOutputStream();
			}

			/* Start the response reader thread */
			this.reader = new ProbeResponseReader(this.input);
			// A fresh reader is started before the request is written, so it is already reading
			// when the reply arrives.
			this.reader.startReading();

			/* Send the request */
			this.output.write(request_string);
			this.output.flush();

			/* Wait until a response event occurs */
			resp = this.reader.awaitResponse(7000L);
			// The reader is cancelled after waiting, whether or not a response came; a null
			// response means the 7-second wait ran out.
			this.reader.cancel();
			this.reader = null;

			/* A response event occurred */
			if (resp != null) {
				
				// Create cache entry.
				lastUsed = System.currentTimeMillis();
				// Durations from the response are scaled by 1000, e.g. a validity of 3600 gives an
				// expiry 3,600,000 ms after now; the reconnect delay is passed on unscaled.
				keepAliveValidity = lastUsed + (resp.getValid() * 1000);
				validityPeriod = resp.getPeriod() * 1000;
				noAcks = resp.getRetryCount();
				decFactor = resp.getDecFactor();
				incFactor = resp.getIncFactor();
				latency = resp.getProbe() * 1000;
				delayReconnect = resp.getDelayReconnect();
				if (this.listener != null) {
					this.listener.onTimeout(delayReconnect);
				}
				// Arguments are positional: noAcks, decFactor and incFactor fill ProbeInfo's
				// bearerType, signalQuality and signalLevel.
				return new ProbeInfo(mcc, mnc, apn, keepAliveValidity, validityPeriod, lastUsed, noAcks,
						decFactor, incFactor, latency, delayReconnect);
			} else {
				throw new ProbeException(10);
			}

		} catch (ProbeException e) {
			// Already classified failures pass through unchanged.
			throw e;
		} catch (IOException e) {
			// On an I/O failure the reader is cancelled and reason 1 is reported; the socket is
			// kept.
			if (this.reader != null) {
				this.reader.cancel();
			}
			this.reader = null;
			throw new ProbeException(1);
		} catch (Exception e) {
			// Any other failure becomes reason 4.
			throw new ProbeException(4);
		}
	}
	
	/**
	 * Returns the name of the first active access point. "N/A" is returned if an error occurs,
	 * <code>null</code> if no active access point could be determined.
	 *
	 * @return the used APN
	 */
	private static String getActiveApn() {
		String apnName = null;
		ConnectivitySettings cs = null;
		AccessPoint[] accessPointArray = null;
		try {
			cs = ConnectivitySettings.create();
			if (cs != null) {
				accessPointArray = cs.getAccessPoints("active");
				if (accessPointArray != null && accessPointArray.length > 0) {
					AccessPoint accessPointItem = accessPointArray[0];
					if (accessPointItem != null) {
						apnName = (accessPointItem).name;
					}
				}
			}
		} catch (Exception e) {
			// Any failure reports "N/A" rather than null; the settings are still closed by the
			// finally block.
			apnName = "N/A";
			return apnName;
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
		return apnName;
	}
	
	/** Performs a cleanup: Closes any open stream or connection. */
	public final void close() {
		// The reader is cancelled before its stream is closed; the nulled socket makes the next
		// probe open a new connection.
		synchronized (this) {
			/* Cleanup any open streams */
			if (this.reader != null) {
				this.reader.cancel();
			}
			this.reader = null;
			FileUtil.closeQuietly(this.input);
			FileUtil.closeQuietly(this.output);
			FileUtil.closeQuietly(this.socket);
			this.input = null;
			this.output = null;
			this.socket = null;
		}
	}
	
	/** Resets the client to its initial state. */
	public final void reset() {
		synchronized (this) {
			// Clears the stored identity and counters only; the connection and the cache are left
			// untouched.
			this.mcc = null;
			this.mnc = null;
			this.apn = null;
			this.failures = 0;
			this.validityPeriod = 0;
			this.lastSeen = 0;
			this.earliestTime = 0;
			this.retryCount = 0;
		}
	}
}
