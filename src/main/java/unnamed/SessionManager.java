/*
 * Keeps the account list stored in accounts.dat and tracks which account is active, switching
 * between accounts as the network identity reported by NidSession changes. Entries have a type, 1
 * for named accounts keyed by the hash of their username and 2 for the device entry keyed by the
 * hash of ProductInfo's stable value, and a status: 1 active, 2 inactive, 3 removed. Mutations
 * lock the entries vector, save the whole list and then notify AccountListeners outside the lock,
 * with event 0 for a switch and 2 for a removal. After shutdown, getInstance returns whatever
 * instance existed, or null, and never builds a new one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Maintains persistent session information.
 */
public final class SessionManager implements Callback2, SessionEventSource {
	private static SessionManager instance;
	/**
	 * Once set, getInstance stops creating instances.
	 */
	private static boolean destroyed;
	
	// account types: 1 named account, 2 device entry; states: 1 active, 2 inactive, 3 removed
	private Vector entries;
    
	private NodeList listeners;
	private Account evictedEntry = null;
	private Account activeEntry;
	private Account primaryEntry;
	private NidSession sessionStore = null;
	private boolean ignoreNextChange = false;
	
	public static synchronized SessionManager getInstance() {
		if (!destroyed && instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}
	
	public static synchronized void shutdown() {
		if (instance != null) {
			final SessionManager fslocal = instance;
			ConnectionController.getInstance().removeListener(fslocal);
			fslocal.sessionStore.close();
			fslocal.listeners.clear();
		}
		destroyed = true;
	}
	
	private SessionManager() {
		this.entries = new Vector();
		this.listeners = new NodeList();
		
		// Entries must be loaded before ensurePrimaryEntry searches them, and the NidSession must
		// exist before switchSession picks the initial account.
		this.loadEntries();
		this.ensurePrimaryEntry();
		this.sessionStore = new NidSession(this);
		this.switchSession(this.sessionStore.getNid());
		
		ConnectionController.getInstance().addListener(this);
	}
	
	public final Account getCurrentEntry() {
		final String nid = sessionStore.refresh(false);
		return switchSession(nid);
	}
	
	public final boolean checkCredentials(final ServerConfig config) {
		final ProductInfo be = ProductInfo.getInstance();
		// A registered realm that differs from the configured one drops the registration and
		// recreates the device entry, and the method returns false.
		if (be.getSecondaryKey() != null
				&& !RecordReader.objectsEqual(be.getSecondaryKey(), config.getDabpRealm())) {
			// registered realm differs from the configured one
			boolean hadEntry = primaryEntry != null && primaryEntry.getStatus() == 1;
			clearSession();
			if (hadEntry) {
				// A null identity makes switchSession fall back to the device entry.
				switchSession(null);
			}
			return false;
		}
		return true;
	}
	
	public final void clearSession() {
		try {
			final Account entry = getActiveEntry();
			final String fullEmail = entry != null && entry.getAccountType() == 1 ? entry.getUsername() : null;
			// A named active account passes its username as the identity prefix; a revoke failure
			// is ignored so the local entry is still replaced.
			ProductInfo.getInstance().unregister(fullEmail);
		} catch (final DabClientException e) {
			// ignored
		}
		final Account primary = getPrimaryEntry();
		if (primary != null) removeEntry(primary);
		// removeEntry cleared primaryEntry, so a new device entry is built here.
		ensurePrimaryEntry();
	}
	
	private Account getPrimaryEntry() {
		if (primaryEntry != null) return primaryEntry;
		
		// Caches the first type-2 entry, or null when there is none.
		return (primaryEntry = findIdleEntry(2));
	}
	
	private Account ensurePrimaryEntry() {
		Account entry = primaryEntry = getPrimaryEntry();
		final ProductInfo be = ProductInfo.getInstance();
		synchronized (entries) {
			if (entry != null) {
				String newStableId = be.getValue(true);
				// The device entry's id must equal the hash of the current stable value; a
				// mismatch means the value was regenerated, so this entry and every other type-2
				// entry are dropped. For example, an id of hash("A") against a value of "B"
				// removes it.
				if (entry.getAccountId() != newStableId.hashCode()) {
					removeEntry(entry);
					primaryEntry = entry = null;
					
					// remove all existing idle entries since that id has been reset
					if (countIdleEntries() > 0) {
						final Vector vec = entries;
						synchronized (vec) {
							int changed = 0;
							// Iterates backwards so that each removal leaves unvisited indexes
							// unchanged.
							for (int i = entries.size() - 1; i >= 0; --i) {
								final Account ei = (Account) entries.elementAt(i);
								if (ei.getAccountType() != 2) continue;
								
								entries.removeElementAt(i);
								++changed;
							}
							if (changed > 0) saveEntries();
						}
					}
				} else {
					entry.setUsername(newStableId);
				}
			}
			if (entry == null) {
				// getFreshValue recomputes the device value and clears any license key, so a new
				// device entry starts unregistered.
				entry = primaryEntry = new Account(2, be.getFreshValue());
				// The new device entry starts inactive; switchSession sets it active when chosen.
				entry.setStatus(2);
				
				entries.addElement(entry);
				saveEntries();
			}
		}
		return entry;
	}
	
	private int countIdleEntries() {
		int n = 0;
		synchronized (entries) {
			for (int i = 0; i < entries.size(); ++i) {
				final Account ei = entryAt(i);
				if (ei.getAccountType() == 2) ++n;
			}
		}
		return n;
	}
	
	private Account entryAt(int index) {
		return (Account) entries.elementAt(index);
	}
	
	public final byte[] readBytes(String string, final String file) {
		return sessionStore.fetchBytes(string);
	}
	
	public final boolean hasValidSession() {
		final Account entry = getActiveEntry();
		final String nid;
		// The fast path needs an active named account whose username matches the current identity,
		// and a cookie for it whose server equals the configured XMPP host.
		if (entry != null && entry.getAccountType() == 1
				&& (nid = sessionStore.refresh(false)) != null && entry.getUsername().equals(nid)) {
			final int id = SessionManager.hashOf(nid);
			final ConfigStore cookieStore = ConfigStore.getInstance();
			final ServerCookie cookie = cookieStore.getRecord(id);
			final ServerConfig config = ServerConfigManager.getInstance().getActiveConfig();
			if (config != null && cookie != null && cookie.getAccountId() == id
					&& RecordReader.objectsEqual(cookie.getServer(), config.getXmppHost()))
				return true;
		}
		
		// Otherwise the result depends on NidSession's request for an identity.
		return sessionStore.requestNid();
	}
	
	public final void addListener(final AccountListener sessionListener) {
		synchronized (listeners) {
			// Adding the same listener twice has no effect.
			if (!listeners.contains(sessionListener)) {
				listeners.add(sessionListener);
			}
		}
	}
	
	public final void removeListener(final AccountListener sessionListener) {
		listeners.remove(sessionListener);
	}
	
	private Account findActiveEntry(final int state) {
		synchronized (entries) {
			for (int i = 0; i < entries.size(); ++i) {
				final Account e = entryAt(i);
				// Returns the first entry whose status is 1, or null.
				if (e.getStatus() == 1) {
					return e;
				}
			}
			return null;
		}
	}
	
	private Account findEntryByHash(int id) {
		Account entry = null;
		synchronized (entries) {
			final int idx = indexOfHash(id);
			if (idx >= 0) entry = entryAt(idx);
		}
		return entry;
	}
	
	private Account findIdleEntry(final int state) {
		Account entry = null;
		synchronized (entries) {
			final int idx = indexOfState(2);
			if (idx >= 0) entry = entryAt(idx);
		}
		return entry;
	}
	
	private int indexOfState(final int state) {
		synchronized (entries) {
			for (int i = 0; i < entries.size(); ++i) {
				final Account e = entryAt(i);
				// Compares the account type, not the status.
				if (e.getAccountType() == state) {
					return i;
				}
			}
			return -1;
		}
	}
	
	private int indexOfHash(int id) {
		synchronized (entries) {
			for (int i = 0; i < entries.size(); ++i) {
				Account e = entryAt(i);
				if (e.getAccountId() == id) {
					return i;
				}
			}
			return -1;
		}
	}
	
	public final Account getActiveEntry() {
		synchronized (entries) {
			// Uses the cached active entry; removeEntry and switchSession reset the cache, which
			// forces a fresh scan.
			if (activeEntry != null) return activeEntry;
			return (activeEntry = findActiveEntry(1));
		}
	}
	
	private boolean removeEntry(final Account entry) {
		final Account removed;
		synchronized (entries) {
			int id;
			final int idx = indexOfHash(id = entry.getAccountId());
			if (idx == -1) return false;
			
			// Clearing primaryEntry makes getPrimaryEntry scan again.
			if (primaryEntry != null && id == primaryEntry.getAccountId())
				primaryEntry = null;
			
			activeEntry = null;
			removed = entryAt(idx);
			// The status is set to 3 before notifying, so listeners receive an entry already
			// marked removed.
			removed.setStatus(3);
			entries.removeElementAt(idx);
			saveEntries();
		}
		
		// Listeners run after the lock is released; ConfigStore reacts by dropping the account's
		// cookie.
		notifyListeners(2, removed, null);
		return true;
	}
	
	public static final int hashOf(final String string) {
		return string.hashCode();
	}
	
	private Account switchSession(String email) {
		Account newEntry;
		Account oldEntry;
		Account evicted = null;
		Account entry = null;
		synchronized (entries) {
			entry = getActiveEntry();
			// The cache is cleared here; the entry that ends with status 1 is found by the next
			// getActiveEntry.
			oldEntry = null; activeEntry = null;
			final OmbPushManager pushManager = OmbPushManager.getInstance();
			// Named accounts are created only when the push manager reports a nonzero count in its
			// first status slot.
			boolean multi = pushManager.countByStatus()[0] > 0;
			int hash;
			// A null identity, or an active device entry while that count is zero, targets the
			// device entry; otherwise the target is the hash of the identity.
			if (email == null) {
				hash = ensurePrimaryEntry().getAccountId();
			} else if (!multi && entry != null && entry.getAccountType() == 2) {
				hash = ensurePrimaryEntry().getAccountId();
			} else {
				hash = SessionManager.hashOf(email);
			}
			// Already on the target account, only a named account's username is refreshed, with no
			// save and no notification.
			if (entry != null
					&& entry.getAccountId() == hash) {
				if (email != null && entry.getAccountType() == 1) {
					entry.setUsername(email);
				}
				return entry;
			}
			if (entry != null) {
				entry.setStatus(2);
				oldEntry = entry;
			}
			if (email != null && multi) {
				entry = findEntryByHash(hash);
				if (entry == null) {
					entry = new Account(1, email);
					entries.addElement(entry);
					// At most five entries are kept; past that, the type-1 entry with status 2 and
					// the smallest modified time is evicted. Entries with any other status and the
					// device entry are never chosen.
					if (entries.size() > 5) {
						long t = Long.MAX_VALUE;
						int lastActive = -1;
						Account e;
						for (int i = 0; i < entries.size(); ++i) {
							e = entryAt(i);
							if (e.getStatus() != 2 || e.getModifiedTime() >= t || e.getAccountType() == 2)
								continue;
							
							lastActive = i;
							t = e.getModifiedTime();
						}
						
						if (lastActive == -1) {
							throw new IllegalStateException("The impossible happened has!");
						}
						
						evictedEntry = entryAt(lastActive);
						entries.removeElementAt(lastActive);
					}
				}
				entry.setUsername(email);
			} else {
				entry = ensurePrimaryEntry();
			}
			entry.setStatus(1);
			newEntry = entry;
			saveEntries();
		}
		// The evicted entry is read after leaving the lock, so its removal event fires unlocked
		// and before the switch event.
		evicted = evictedEntry;
		evictedEntry = null;
		if (evicted != null) {
			notifyListeners(2, evicted, null);
		}
		// oldEntry is null when no account was active before.
		notifyListeners(0, oldEntry, newEntry);
		return newEntry;
	}
	
	final boolean updateEntry(int hash, String jdbcUrl, String user) {
		synchronized (entries) {
			final Account entry = getActiveEntry();
			// Changes only the active account, and only when its id matches the given hash.
			if (entry == null || entry.getAccountId() != hash) {
				return false;
			}
			entry.setConfig(jdbcUrl, user);
			saveEntries();
			return true;
		}
	}
	
	public final void invalidate() {
		// Makes the next qualifying onChange skip its reset once.
		ignoreNextChange = true;
		sessionStore.markStale();
	}
	
	private void saveEntries() {
		SafeFileWriter fileWriter = null;
		try {
			DataOutputStream output = (fileWriter = new SafeFileWriter(getFilePath())).openDataOutputStream(256);
			// Writes the count and then each entry, in the order loadEntries reads them; the file
			// is replaced only on commit, and any error abandons the write.
			output.writeInt(entries.size());
			for (int i = 0; i < entries.size(); ++i) {
				final Account entry = entryAt(i);
				entry.writeTo(output);
			}
			fileWriter.commit();
		} catch (final Exception e) {
			return;
		} finally {
			SafeFileWriter.closeQuietly(fileWriter);
		}
	}
	
	private void loadEntries() {
		DataInputStream input = null;
		FileConnection file = null;
		try {
			// The list is emptied first, and a missing file leaves it empty.
			entries.removeAllElements();
			
			file = FileUtil.openReadWrite(getFilePath());
			if (file.exists()) {
				int count = (input = new DataInputStream(new PrefetchInputStream(file.openInputStream(), 256)))
						.readInt();
				while (count-- > 0) {
					final Account entry = new Account(input);
					entries.addElement(entry);
				}
			}
		} catch (final Exception e) {
			// unreadable file: close it and delete it
			FileUtil.closeQuietly((InputStream) input);
			FileUtil.closeQuietly(file);
			input = null;
			file = null;
			// An unreadable file is closed and deleted; the streams are set to null so the finally
			// block skips them.
			FileUtil.deleteFile(getFilePath());
			return;
		} finally {
			FileUtil.closeQuietly((InputStream) input);
			FileUtil.closeQuietly(file);
		}
	}
	
	private void notifyListeners(final int event, final Account oldEntry, final Account newEntry) {
		final NodeIterator nodeIterator = listeners.iterator();
		AccountListener listener;
		// Each listener runs in its own try, so a failing listener does not stop the rest.
		while ((listener = (AccountListener) nodeIterator.next()) != null) try {
			switch (event) {
				case 0:
					listener.onAccountChanged(oldEntry, newEntry);
					break;
				case 1:
					listener.onAccountAdded(oldEntry);
					break;
				case 2:
					listener.onAccountRemoved(oldEntry);
					break;
			}
		} catch (final Exception e) {
			// a failing listener does not stop the others
		}
	}
	
	private static String getFilePath() {
		return FileUtil.basePath + "accounts.dat";
	}

	public final void onNidChanged(String pushContentId) {
		final OmbServer server = OmbServer.getInstance();
		final OmbPushManager pushManager;
		// With a push manager present, an account active and a zero count, identity changes are
		// ignored; otherwise the session switches to the account for the new identity.
		if (server != null
				&& (pushManager = server.getManager()) != null
				&& getActiveEntry() != null
				&& pushManager.countByStatus()[0] == 0) {
			return;
		} else {
			switchSession(pushContentId);
		}
	}

	public final void onChange(final int old, final int changed) {
		// Only a change away from state 1 to anything other than 7 resets the session store, and
		// the first such change after invalidate is skipped.
		if (old != 1 || changed == 7) return;
		if (ignoreNextChange) {
			ignoreNextChange = false;
			return;
		}
		sessionStore.reset();
	}
	
}
