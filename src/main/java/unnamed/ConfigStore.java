/*
 * Keeps one ServerCookie per account id in a table that is loaded from configuration.dat when the
 * singleton is built and rewritten after each change that alters it. Creating the store registers
 * it as a SessionManager listener, so adding or removing an account drops that account's cookie,
 * while account switches leave the table as it is. All public access and the file I/O run under
 * the instance lock.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Saves and persists cookie information for multiple accounts.
 */
public final class ConfigStore implements AccountListener {
	/**
	 * Maps an Integer account id to its ServerCookie; load replaces the whole table.
	 */
	private Hashtable records;
	
	private static ConfigStore instance;
	
	public static synchronized ConfigStore getInstance() {
		if (instance == null) {
			instance = new ConfigStore();
		}
		return instance;
	}
	
	private ConfigStore() {
		final SessionManager be = SessionManager.getInstance();
		be.addListener(this);
		load();
	}
	
	/**
	 * The file is rewritten only when an entry was actually removed, so unknown ids cost no I/O.
	 */
	public final synchronized ServerCookie removeRecord(final int id) {
		final ServerCookie entry = (ServerCookie) records.remove(new Integer(id));
		if (entry != null) {
			save();
		}
		return entry;
	}
	
	public final synchronized void putRecord(final ServerCookie newEntry) {
		final ServerCookie ei = getRecord(newEntry.getAccountId());
		// A record equal to the stored one (same id, server and cookie) skips both the store and
		// the save.
		if (!RecordReader.objectsEqual(ei, newEntry)) {
			storeRecord(newEntry);
			save();
		}
	}
	
	private void storeRecord(final ServerCookie newEntry) {
		records.put(new Integer(newEntry.getAccountId()), newEntry);
	}
	
	public final synchronized ServerCookie getRecord(final int id) {
		return (ServerCookie) records.get(new Integer(id));
	}
	
	public final void onAccountAdded(final Account acc) {
		removeRecord(acc.getAccountId());
	}
	
	public final void onAccountRemoved(final Account acc) {
		removeRecord(acc.getAccountId());
	}
	
	public final void onAccountChanged(final Account oldAcc, final Account newAcc) {
		
	}
	
	private static String getFilePath() {
		return FileUtil.basePath + "configuration.dat";
	}
	
	private synchronized void load() {
		records = new Hashtable();
		try {
			final Vector streamables;
			int count = (streamables = FileUtil.readObjects(getFilePath(),
					cachedClass == null ? (cachedClass = loadClass("unnamed.ServerCookie")) : cachedClass,
					true)).size();
			for (int i = 0; i < count; ++i) {
				storeRecord((ServerCookie) streamables.elementAt(i));
			}
		} catch (final Exception e) {
			// Any failure while reading or casting leaves the table empty, so a damaged file
			// yields no cookies at all.
			records.clear();
		}
	}
	
	private synchronized void save() {
		// An empty table deletes the file instead of writing an empty one; a failed write is
		// ignored and leaves the file older than the table.
		if (records.size() == 0) {
			FileUtil.deleteFile(getFilePath());
			return;
		}
		try {
			FileUtil.writeObjects(MiscUtils.getValues(records), getFilePath());
		} catch (final Exception e) {
			return;
		}
	}
	
	static Class loadClass(final String name) {
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Holds the ServerCookie class, resolved by name on first use and shared with
	 * ServerCookie.equals.
	 */
	static Class cachedClass;
}
