package unnamed;

import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * <p>
 * Represents a registration for push messaging.
 * </p>
 */
public class PushRegistration implements Streamable {
	/** UID counter incremented as each registration instance is created. */
	private static int uidCounter = 0;

	/** Service ID. */
	private String serviceId;

	/** Application ID. */
	String appId;

	/** Unique ID assigned from {@code uidCounter} when a registration is created. */
	private int appUid;

	/** Name of the MIDlet this push registration is for. */
	String midletName;

	/** Vendor of midlet this push registration is for. */
	String midletVendor;

	/** Number of the registered MIDlet. */
	int midletNo;

	/** Fallback display name. */
	private String cachedLocalName;

	/** Certificate fingerprint. */
	private String fingerprint;

	/** Registration handler. */
	private ChannelMessage registrationHandler = null;

	/** Cached push handler ID. */
	private String pushHandlerId = null;

	/** True if we looked up a push handler ID. */
	private boolean handlerLookedUp = false;

	/** True if the fingerprint field is setup. */
	private boolean hasFingerprint;

	/** True if the icon is visible. */
	private boolean iconVisible = true;

	/** Registration type flag. */
	private int registrationType = 0;

	/** True if badge updates are allowed. */
	private boolean badgeUpdateAllowed = false;

	/** True to refresh the registration the next time we have a connection. */
	private boolean pendingRefresh = false;

	/** True if we need to tell the user their registration is invalidated. */
	private boolean notifyNidInvalidated = false;

	/** Last notification ID. */
	private Integer lastNid = null;

	/** True if the icon has been updated. */
	boolean badgeUpdated = false;

	/** Icon state. */
	int iconState = 1;

	/** True once the registration is marked initialized. */
	private boolean initialized = false;

	/** Cached localized midlet name. */
	private String cachedName = null;

	/** Cached locale. */
	private String cachedLocale = null;

	/** User key of the registration. */
	private String userKey = null;

	/** True if the registration is enabled. */
	private boolean enabled = true;

	private long receiveAtLatest = 0L;

	/** True if user authentication is required. */
	boolean requireUserAuth = false;

	/** True if audio alerts are enabled. */
	private boolean audioAlertEnabled = false;

	/** True if the badge may be updated. */
	boolean canUpdateBadge = false;

	/** True if we checked if badge updates are allowed once. */
	private boolean canUpdateBadgeChecked = false;

	/** True if this registration should be hidden. */
	private boolean hidden = false;

	/**
	 * Stays "" when stored data predates the format that holds jadPath.
	 */
	String jadPath = "";

	/** Cached class instance. */
	private static Class class$;

	/**
	 * Creates an empty registration.
	 */
	public PushRegistration() {
	}

	/**
	 * <p>
	 * Creates a registration.
	 * </p>
	 *
	 * @param srv Service ID
	 * @param appID Application ID
	 * @param midletClass midlet name
	 * @param vendor Midlet vendor
	 * @param midletNumber MIDlet number
	 * @param appName Application name
	 * @param fingerprintStr Fingerprint data (may be null)
	 * @param isManaged Initial badge update flag
	 * @param jadPath Path of the JAD
	 * @throws IOException if the fingerprint cannot be stored
	 */
	public PushRegistration(String srv, String appID, String midletClass, String vendor, int midletNumber, String appName,
	                        String fingerprintStr, boolean isManaged, String jadPath) throws IOException {
		// Only these four are checked; appName and jadPath may be null here, which writeFields
		// cannot store.
		if (srv == null || appID == null || midletClass == null || vendor == null) {
			throw new NullPointerException();
		}

		serviceId = srv;
		appId = appID;
		midletName = midletClass;
		midletVendor = vendor;
		midletNo = midletNumber;
		cachedLocalName = appName;
		// The UID is taken before the fingerprint store, which is keyed by it. A failing store
		// still uses up that UID.
		appUid = nextUid();
		this.jadPath = jadPath;

		hasFingerprint = (fingerprintStr != null);
		iconVisible = true;
		iconState = 1;
		initialized = true;

		canUpdateBadge = isManaged;
		canUpdateBadgeChecked = true;

		if (fingerprintStr != null) {
			EpkStore storage = new EpkStore(appUid);
			storage.fetch(fingerprintStr);
			fingerprint = storage.readBlockAsString();

			// The fingerprint is read back from the store after writing, and a null result fails
			// the construction.
			if (fingerprint == null) {
				throw new IOException();
			}
		}
	}

	/**
	 * <p>
	 * Sets the hidden flag.
	 * </p>
	 *
	 * @param flag True to hide
	 */
	public final void setHidden(boolean flag) {
		hidden = flag;
	}

	/**
	 * Returns the localized MIDlet name for the current locale, falling back to
	 * the stored name, the MIDlet name and the app ID.
	 */
	public String getLocalizedMidletName() {
		String locale = System.getProperty("microedition.locale");
		String appName;

		if (locale == null) {
			locale = "";
		}

		// The cache is keyed by locale, and a null locale counts as "". The first call always
		// loads, because cachedLocale starts null.
		if (locale.equals(this.cachedLocale)) {
			return this.cachedName;
		}

		MidletInfo info = MidletInfo.load(this.midletName, this.midletVendor, this.midletNo);

		if (info != null) {
			appName = info.getDisplayName();
		} else {
			appName = this.cachedLocalName;
		}

		if (appName == null) {
			appName = this.midletName;
		}

		if (appName == null) {
			appName = this.appId;
		}

		this.cachedName = appName;
		this.cachedLocale = locale.intern();

		return this.cachedName;
	}

	/**
	 * <p>
	 * Sets the key to associate with the registration.
	 * </p>
	 *
	 * @param key String to use
	 */
	public final void setUserKey(String key) {
		userKey = key;
	}

	/**
	 * <p>
	 * Retrieves the key associated with the registration.
	 * </p>
	 *
	 * @return String key
	 */
	public final String getUserKey() {
		return userKey;
	}

	/**
	 * <p>
	 * True if this registration is marked initialized.
	 * </p>
	 *
	 * @return True if marked initialized
	 */
	public final boolean isInitialized() {
		return initialized;
	}

	/**
	 * <p>
	 * True if this registration's badge has been updated.
	 * </p>
	 */
	public final boolean isBadgeUpdated() {
		return this.badgeUpdated;
	}

	/**
	 * <p>
	 * Marks if the registration is initialized.
	 * </p>
	 *
	 * @param flag True if initialized
	 */
	public final void setInitialized(boolean flag) {
		initialized = flag;
	}

	/**
	 * <p>
	 * Atomically creates a new ID number.
	 * </p>
	 *
	 * @return new UID
	 */
	private static synchronized int nextUid() {
		// Post-increment, so the first UID handed out is 0.
		return uidCounter++;
	}

	/**
	 * <p>
	 * Atomically moves the counter past a loaded UID.
	 * </p>
	 *
	 * @param uid loaded UID
	 */
	private static synchronized void advanceUid(int uid) {
		if (uidCounter <= uid) {
			uidCounter = uid + 1;
		}
	}

	/**
	 * <p>
	 * Returns the registration type flag.
	 * </p>
	 */
	public final int getRegistrationType() {
		return this.registrationType;
	}

	/**
	 * <p>
	 * Sets the registration type flag.
	 * </p>
	 *
	 * @param i new type
	 */
	public final void setRegistrationType(int i) {
		this.registrationType = i;
	}

	/**
	 * <p>
	 * Sets the badge update allow flag.
	 * </p>
	 *
	 * @param flag boolean value
	 */
	public final void setBadgeUpdateAllowed(boolean flag) {
		this.badgeUpdateAllowed = flag;
	}

	/**
	 * <p>
	 * Returns the badge update allow flag.
	 * </p>
	 *
	 * @return True if badge updates are allowed
	 */
	public final boolean isBadgeUpdateAllowed() {
		return this.badgeUpdateAllowed;
	}

	/** Returns the application's internal UID number. */
	public final int getAppUid() {
		return appUid;
	}

	/**
	 * <p>
	 * Returns {@link #hidden}.
	 * </p>
	 *
	 * @return hidden state
	 */
	public final boolean isHidden() {
		return hidden;
	}

	/** Retrieves the {@link #appId} field. */
	public final String getAppId() {
		return appId;
	}

	/** Retrieves the {@link #serviceId} field. */
	public final String getServiceId() {
		return serviceId;
	}

	/** Retrieves the {@link #midletName} field. */
	public final String getMidletName() {
		return midletName;
	}

	/** Retrieves the {@link #midletVendor} field. */
	public final String getMidletVendor() {
		return midletVendor;
	}

	/** Retrieves the {@link #midletNo} field. */
	public final int getMidletNo() {
		return midletNo;
	}

	/**
	 * <p>
	 * Returns the certificate fingerprint.
	 * </p>
	 *
	 * @return fingerprint String (may be null)
	 */
	public final String getFingerprint() {
		return fingerprint;
	}

	/**
	 * <p>
	 * Reads a stored block for this registration.
	 * </p>
	 *
	 * @return byte[] data
	 */
	public final byte[] readStoredBytes() {
		EpkStore storage = new EpkStore(appUid);

		return storage.readBlockTwo();
	}

	/**
	 * <p>
	 * Reads another stored block for this registration.
	 * </p>
	 *
	 * @return byte[] data
	 */
	public final byte[] readCertificateBytes() {
		EpkStore storage = new EpkStore(appUid);

		return storage.readBlockOne();
	}

	/**
	 * <p>
	 * Returns true if a fingerprint is stored.
	 * </p>
	 *
	 * @return True if available
	 */
	public final boolean hasFingerprint() {
		return hasFingerprint;
	}

	/**
	 * <p>
	 * Returns true if a refresh is pending.
	 * </p>
	 *
	 * @return True if refresh pending
	 */
	public final boolean isPendingRefresh() {
		return pendingRefresh;
	}

	/**
	 * <p>
	 * Specifies the updated pending refresh flag.
	 * </p>
	 *
	 * @param flag True if pending
	 */
	public final void setPendingRefresh(boolean flag) {
		pendingRefresh = flag;
	}

	/**
	 * <p>
	 * Sets the icon visibility flag.
	 * </p>
	 *
	 * @param flag True if visible
	 */
	public final void setIconVisible(boolean flag) {
		iconVisible = flag;
	}

	/**
	 * <p>
	 * Returns {@link #iconVisible}.
	 * </p>
	 *
	 * @return iconVisible field
	 */
	public final boolean isIconVisible() {
		return iconVisible;
	}

	/**
	 * <p>
	 * Sets the audio alert flag.
	 * </p>
	 *
	 * @param flag True if audio-alerts are allowed
	 */
	public final void setAudioAlertEnabled(boolean flag) {
		audioAlertEnabled = flag;
	}

	/**
	 * <p>
	 * Returns {@link #audioAlertEnabled}.
	 * </p>
	 *
	 * @return audioAlertEnabled field
	 */
	public final boolean isAudioAlertEnabled() {
		return audioAlertEnabled;
	}

	/**
	 * <p>
	 * Returns {@link #iconState}.
	 * </p>
	 *
	 * @return iconState field
	 */
	public final int getIconState() {
		return iconState;
	}

	/**
	 * <p>
	 * Resets {@link #iconState} to 1; the argument is not used.
	 * </p>
	 *
	 * @param state ignored
	 */
	public final void setIconStateValue(int state) {
		iconState = 1;
	}

	/**
	 * <p>
	 * Returns the registration kind.
	 * </p>
	 *
	 * @return int
	 */
	public int getRegistrationKind() {
		// toString prints this value, not the registrationType field, under the label
		// "registrationType".
		return 1;
	}

	/**
	 * <p>
	 * Tracks the registration handler.
	 * </p>
	 *
	 * @param st handler
	 */
	public final void setRegistrationHandler(ChannelMessage st) {
		registrationHandler = st;
	}

	/**
	 * <p>
	 * Returns a reference to the registration handler.
	 * </p>
	 *
	 * @return handler
	 */
	public final ChannelMessage getRegistrationHandler() {
		return registrationHandler;
	}

	/**
	 * <p>
	 * Creates a {@link ClientInfo} instance based on the registration.
	 * </p>
	 *
	 * @return ClientInfo instance
	 */
	public final ClientInfo toRegistrationInfo() {
		return new ClientInfo(serviceId, appId, 1, requireUserAuth);
	}

	/**
	 * <p>
	 * Returns true if the registration matches the specified application ID.
	 * </p>
	 *
	 * @param id App ID to match
	 * @return True if the IDs match
	 */
	public final boolean matchesAppId(String id) {
		return appId.equals(id);
	}

	/**
	 * <p>
	 * Tries to match the provided info to this push registration.
	 * </p>
	 *
	 * @param midlet MIDlet name to match
	 * @param vendor Vendor to match
	 * @return True if the MIDlet matches
	 */
	public boolean matchesMidlet(String midlet, String vendor) {
		boolean trueFalse = false;

		// A blank MIDlet name never matches, whatever the vendor.
		if (!MiscUtils.isBlank(midlet)) {
			trueFalse = RecordReader.objectsEqual(midletName, midlet) && RecordReader.objectsEqual(midletVendor, vendor);
		}

		return trueFalse;
	}

	/** Returns true if vendor, MIDlet name and MIDlet number all match. */
	public final boolean matchesRegistration(String vendor, String name, int number) {
		// Throws NullPointerException if midletName or midletVendor is unset, for example on an
		// instance from the empty constructor before readFields.
		return midletName.equals(name)
			&& midletNo == number
			&& midletVendor.equals(vendor);
	}

	/** Returns a readable description of the object. */
	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append("Registration[");
		appendFields(out);
		out.append("canUpdateBadge=").append(this.canUpdateBadge);
		out.append("]");

		return out.toString();
	}

	/**
	 * Helper method intended to be extended to print any child fields.
	 */
	void appendFields(StringBuffer out) {
		out.append("registrationType=").append(getRegistrationKind()).append(',');
		out.append("serviceId=").append(serviceId).append(',');
		out.append("appId=").append(appId).append(',');
		out.append("appUid=").append(appUid).append(',');
		out.append("fingerprint=").append(fingerprint).append(',');
		out.append("midletName=").append(midletName).append(',');
		out.append("midletVendor=").append(midletVendor).append(',');
		out.append("midletNo=").append(midletNo).append(',');
		out.append("iconState=").append(iconState).append(',');
		out.append("enabled=").append(enabled).append(',');
		out.append("receiveAtLatest=").append(receiveAtLatest).append(',');
		out.append("notifyNidInvalidated=").append(notifyNidInvalidated).append(',');
		out.append("requireUserAuthentication").append(requireUserAuth).append(',');
		out.append("audioAlertEnabled=").append(audioAlertEnabled).append(',');
		out.append("canUpdateBadgeChecked=").append(canUpdateBadgeChecked).append(',');
		out.append("jadPath=").append(jadPath).append(',');
	}

	/** Equal only to objects of exactly this class with matching fields. */
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}

		// The class must match exactly, so a subclass instance is never equal to a PushRegistration instance.
		if (other == null || other.getClass() != ( (class$ == null) ? ( (class$ = loadClass("unnamed.PushRegistration")) ) : class$)) {
			return false;
		}

		return isSameAs((PushRegistration)other);
	}

	/**
	 * <p>
	 * Helper method intended for extension by subclasses.
	 * </p>
	 *
	 * @param o registration to compare
	 * @return True if all the fields match
	 */
	protected final boolean isSameAs(PushRegistration o) {
		// midletNo and the flags are not compared. hashCode uses only appId, which this comparison
		// also checks.
		return appUid == o.appUid
			&& serviceId.equals(o.serviceId)
			&& appId.equals(o.appId)
			&& midletName.equals(o.midletName)
			&& midletVendor.equals(o.midletVendor)
			&& RecordReader.objectsEqual(fingerprint, o.fingerprint);
	}

	/**
	 * <p>
	 * Reads persisted data.
	 * </p>
	 *
	 * @param stream Input source
	 * @throws IOException If processing fails
	 */
	public void readFields(DataInput stream) throws IOException{
		// readFields and writeFields must keep the same field order. writeFields always emits the
		// newest layout, so a new field goes at the end of both, guarded here by a new version
		// check.
		appUid = stream.readInt();

		// Moves the counter past every loaded UID so registrations created later never reuse a
		// stored one. For example, loading UID 7 makes the next new UID at least 8.
		advanceUid(appUid);

		serviceId = stream.readUTF();
		appId = stream.readUTF();
		midletName = stream.readUTF();
		midletVendor = stream.readUTF();
		// Stored as a short, so only the low 16 bits survive; a MIDlet number of 40000 reads back
		// as -25536. iconState is stored the same way.
		midletNo = stream.readShort();
		cachedLocalName = stream.readUTF();

		this.iconState = stream.readShort();
		hasFingerprint = stream.readBoolean();

		if (hasFingerprint) {
			fingerprint = stream.readUTF();
		}

		this.iconVisible = stream.readBoolean();
		notifyNidInvalidated = stream.readBoolean();

		// Fields added in later formats are read only when the stored version is high enough. Data
		// at 1.3.8 reads audioAlertEnabled but not canUpdateBadge, which keeps its initial false.
		if (MidletInfo.compareVersions(OmbPushManager.counters, new int[]{1, 3, 0}) >= 0) {
			// writeFields stores a null lastNid as 0, so after a round trip it comes back as
			// Integer 0, not null.
			lastNid = new Integer(stream.readInt());
		} else {
			lastNid = null;
		}

		if (MidletInfo.compareVersions(OmbPushManager.counters, new int[]{1, 3, 0}) >= 0) {
			enabled = stream.readBoolean();
			receiveAtLatest = stream.readLong();
		}

		if (MidletInfo.compareVersions(OmbPushManager.counters, new int[]{1, 3, 0}) >= 0) {
			this.requireUserAuth = stream.readBoolean();
		} else {
			// Data older than 1.3.0 defaults to requiring user authentication, unlike the field's
			// initial false.
			this.requireUserAuth = true;
		}

		if (MidletInfo.compareVersions(OmbPushManager.counters, new int[]{1, 3, 8}) >= 0) {
			this.audioAlertEnabled = stream.readBoolean();
		}

		if (MidletInfo.compareVersions(OmbPushManager.counters, new int[]{1, 3, 10}) >= 0) {
			this.canUpdateBadge = stream.readBoolean();
		}

		if (MidletInfo.compareVersions(OmbPushManager.counters, new int[]{1, 5, 8}) >= 0) {
			this.canUpdateBadgeChecked = stream.readBoolean();
		}

		if (MidletInfo.compareVersions(OmbPushManager.counters, new int[]{1, 5, 14}) >= 0) {
			this.jadPath = stream.readUTF();
		}

		// initialized is not persisted; after loading it mirrors iconVisible.
		this.initialized = this.iconVisible;

		// Order matters: a stored 2 becomes 0 here, and for data older than 1.4.3 the next step
		// turns that 0 into 1.
		if (this.iconState == 2) {
			this.iconState = 0;
		}

		if (MidletInfo.compareVersions(OmbPushManager.counters, new int[]{1, 4, 3}) < 0 && this.iconState == 0) {
			this.iconState = 1;
		}
	}

	/**
	 * <p>
	 * Writes registration fields to the provided {@link DataOutput} for
	 * persistent storage.
	 * </p>
	 *
	 * @param stream DataOutput target
	 * @throws IOException If processing fails
	 */
	public void writeFields(DataOutput stream) throws IOException{
		// writeUTF rejects null, so serviceId, appId, midletName, midletVendor, cachedLocalName
		// and jadPath must all be non-null when writing.
		stream.writeInt(appUid);

		stream.writeUTF(serviceId);
		stream.writeUTF(appId);
		stream.writeUTF(midletName);
		stream.writeUTF(midletVendor);
		stream.writeShort(midletNo);
		stream.writeUTF(cachedLocalName);
		stream.writeShort(this.iconState);

		// The fingerprint is written only when the flag is set, and readFields relies on the same
		// flag to decide whether to read it.
		stream.writeBoolean(hasFingerprint);

		if (hasFingerprint) {
			stream.writeUTF(fingerprint);
		}

		stream.writeBoolean(this.iconVisible);
		stream.writeBoolean(notifyNidInvalidated);

		if (lastNid == null) {
			stream.writeInt(0);
		} else {
			stream.writeInt(lastNid.intValue());
		}

		stream.writeBoolean(enabled);
		stream.writeLong(receiveAtLatest);
		stream.writeBoolean(requireUserAuth);
		stream.writeBoolean(audioAlertEnabled);
		stream.writeBoolean(canUpdateBadge);
		stream.writeBoolean(canUpdateBadgeChecked);
		stream.writeUTF(jadPath);
	}

	/**
	 * <p>
	 * Returns the hashcode of the {@link #appId appId}.
	 * </p>
	 *
	 * @return the object's hashcode
	 */
	public int hashCode() {
		return appId.hashCode();
	}

	/** Updates the NID data that tracks invalidation. */
	public final void setNotifyNid(boolean issue, Integer nid) {
		notifyNidInvalidated = issue;
		lastNid = nid;
	}

	/** Returns the {@link #notifyNidInvalidated} field. */
	public final boolean isNotifyNidInvalidated() {
		return notifyNidInvalidated;
	}

	/**
	 * <p>
	 * Returns false only if both the stored and the provided NID are set and
	 * equal.
	 * </p>
	 *
	 * @param nid NID value to check
	 * @return True if it appears to be different
	 */
	public final boolean differsFromNid(Integer nid) {
		// A null on either side counts as a difference.
		return (lastNid == null || nid == null || !nid.equals(lastNid));
	}

	/**
	 * <p>
	 * Sets the {@link #enabled} flag, to enable or disable the push
	 * registration.
	 * </p>
	 *
	 * @param flag New {@link #enabled} value
	 */
	public final void setEnabled(boolean flag) {
		enabled = flag;
	}

	/**
	 * <p>
	 * Returns the {@link #enabled} flag.
	 * </p>
	 *
	 * @return flag value
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * <p>
	 * Sets {@link #receiveAtLatest}.  Valid range is zero to
	 * {@code Integer.MAX_VALUE}.
	 * </p>
	 *
	 * @param latest Value to set
	 * @throws IllegalArgumentException For invalid values
	 */
	public final void setReceiveAtLatest(long latest) {
		// Both ends are inclusive: 0 and 2147483647 are accepted, while -1 and 2147483648 throw.
		if (latest < 0L || (latest > Integer.MAX_VALUE)) {
			throw new IllegalArgumentException();
		}

		receiveAtLatest = latest;
	}

	/**
	 * @return {@link #receiveAtLatest} field
	 */
	public final long getReceiveAtLatest() {
		return receiveAtLatest;
	}

	/**
	 * <p>
	 * Sets the user authentication flag.
	 * </p>
	 *
	 * @param flag Auth flag
	 */
	public final void setRequireUserAuth(boolean flag) {
		requireUserAuth = flag;
	}

	/**
	 * <p>
	 * Flag indicating if user authentication is required.
	 * </p>
	 *
	 * @return flag setting
	 */
	public final boolean isRequireUserAuth() {
		return requireUserAuth;
	}

	/**
	 * <p>
	 * Returns the badge update flag.
	 * </p>
	 *
	 * @return Flag value
	 */
	public final boolean isCanUpdateBadge() {
		return canUpdateBadge;
	}

	/**
	 * <p>
	 * Sets the badge update flag.
	 * </p>
	 *
	 * @param flag Update flag
	 */
	public final void setCanUpdateBadge(boolean flag) {
		canUpdateBadge = flag;
	}

	/** Returns the {@link #canUpdateBadgeChecked} field. */
	public final boolean isCanUpdateBadgeChecked() {
		return canUpdateBadgeChecked;
	}

	/** Sets the {@link #canUpdateBadgeChecked} field to {@code true}. */
	public final void markCanUpdateBadgeChecked(boolean param) {
		canUpdateBadgeChecked = true;
	}

	/** Looks up the push handler ID in the MIDlet suite's JAD, once. */
	protected final String lookupPushHandlerId() {
		if (pushHandlerId != null || handlerLookedUp) {
			return pushHandlerId;
		}

		try {
			MIDletRegistry registry = MIDletRegistry.getMIDletRegistry();
			MIDletSuite suite = registry.findMIDletSuite(midletVendor, midletName);

			if (suite == null) {
				return null;
			}

			// Set only once the suite is found. A missing suite is looked up again on the next
			// call, but a suite without a matching handler is never rescanned.
			handlerLookedUp = true;

			int pos = 0;

			// Handler properties are read as 1, 2, 3 and so on. The scan stops at the first
			// missing number or at a value with fewer than two commas.
			while (true) {
				pos++;
				String key = suite.getJADProperty("MicroEdition-Handler-" + pos);

				if (key == null) {
					break;
				}

				int comma = key.indexOf(",", 0);

				if (comma == -1) {
					break;
				}

				int nextComma = key.indexOf(",", comma + 1);

				if (nextComma == -1) {
					break;
				}

				// The content type is the text between the first two commas, so "a,b,c" gives "b".
				// It is matched as a substring.
				String contentType = key.substring(comma + 1, nextComma);

				if (contentType.indexOf("application/vnd.nokia.push.notification") != -1 ||
					contentType.indexOf("webapp/vnd.nokia.push.notification") != -1) {
					pushHandlerId = suite.getJADProperty("MicroEdition-Handler-" + pos + "-ID");
					break;
				}
			}
		} catch (Throwable e) {
			return null;
		}

		return pushHandlerId;
	}

	/**
	 * <p>
	 * Loads a class by name.
	 * </p>
	 *
	 * @param name Class name
	 * @return Class instance
	 * @throws NoClassDefFoundError on failure
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
