package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Caches messages per id in memory and flushes them after a delay to one file 
 * store per id under a base folder. A marker file in that folder records the 
 * account the stored data belongs to.
 */
public final class SettingsStore implements Runnable {
    /** Record size passed to each file store. */
    private final static int BLOCK_SIZE = 0x4400; // 17KB

    private static final String USER_SESSION = "settings.dat";
	/**
	 * Delay in milliseconds from the last append to the timed flush: 5*1000 is five seconds.
	 */
	private static final long FLUSH_DELAY = 5*1000;

    private ResponseCache buffer;
    private Hashtable stores;
    /** Root folder of the marker file and the per-id stores. */
    private String basePath;
    private DelayedTaskRunner flushHandler;
    private EntryFilter keyIndex;
	private boolean enabled = true;
	private Vector pending;
	
    /**
     * Creates the store rooted at the given folder: <br> 
     * - creates the folder if it does not exist. <br> 
     * - if {@link #USER_SESSION} does not match the active account, clears all 
     * stored data and writes the active account's id to it. 
     * @param basePath  Root folder for the message cache.
     */
    public SettingsStore(String basePath) throws IOException {
        this.basePath = basePath;
        flushHandler = new DelayedTaskRunner(1, "FlushHandler");
        stores = new Hashtable();
        buffer = new ResponseCache(15360);
    	pending = new Vector();
    	keyIndex = new EntryFilter();
        
        FileConnection file = FileUtil.openReadWrite(basePath);
        
        // The folder must exist before the marker is read and before any per-id store is opened
        // under it.
        try {
            if (!file.exists()) {
                file.mkdir();
            }
        } finally {
            file.close();
        }

        SessionManager manager = SessionManager.getInstance();
        
        Account session = manager.getActiveEntry();
        
        // Stale means the data belongs to another account or to none, so everything is cleared and
        // the marker is rewritten for the active account.
        if (isStale(session)) {
            reset();
            persist(session);
        }
    }

    /**
     * Tells whether the stored data does not belong to the given account: true on a read error,
     * unknown marker content, a marker with no active account, or differing ids.
     */
    private boolean isStale(Account activeEntry) {
        byte[] buffer;
        try {
            buffer = FileUtil.readFileBytes(settingsPath());
            if ((buffer == null) && (activeEntry != null)) {
            	// No marker yet, but an account is active.
                return true;
            }
            if (buffer == null) {
            	// No marker and no active account.
                return false;
            }

            String useraccount = null;
            int storedHash = 0;
            int compatibility = 0;
            
            // Text markers start with two non-zero bytes, while those written by persist start
            // with two zero bytes, so the text branch never takes a binary marker.
            if (buffer.length > 1 && buffer[0] != 0 && buffer[1] != 0) {
            	// Marker stored as text.
                useraccount = new String(buffer, "UTF-8");
                storedHash = SessionManager.hashOf(useraccount);
            } else if (buffer.length == 7) { 
            	// Three header bytes followed by the big-endian account id.
                storedHash = ((buffer[3] & 0xff) << 24) + ((buffer[4] & 0xff) << 16)
                        + ((buffer[5] & 0xff) << 8) + (buffer[6] & 0xff);
            } else {
            	// Unrecognized content.
                compatibility = 1;
            }
        
            Integer uacHash = null;
            if (activeEntry!=null) {
                uacHash = new Integer(activeEntry.getAccountId());
            }

            // A marker with no active account also counts as stale; the constructor then clears
            // the data and persist deletes the marker.
            if (compatibility != 0 || uacHash == null || storedHash != uacHash.intValue()) {
                return true;
            }
            return false;
        } catch (IOException ex) {
            // An unreadable marker is treated as stale, which clears all stored data.
            return true;
        }
        
    }

    /**
     * Writes {@link #USER_SESSION} with the id of the given account, or deletes 
     * it if there is no account. Errors are ignored.
     * @param account  The account that owns the stored data.
     */
    private void persist(Account account) {
        try {
            if (account == null) {
                // No active account.
                FileUtil.deleteFile(settingsPath());
                return;
            }            
            int hash = account.getAccountId();
        	// Id 0x01020304 is written as 0, 0, 1, 1, 2, 3, 4; isStale reads bytes 3 to 6 back in
        	// the same order.
        	byte hc3 = (byte)(hash >>> 24);
        	byte hc2 = (byte)(hash >>> 16);
        	byte hc1 = (byte)(hash >>> 8);
        	byte hc0 = (byte)hash;
        	// The leading zero bytes tell this format apart from the text one.
        	byte[] buffer = new byte[] {
        			0, 0, 1, hc3, hc2, hc1, hc0 
        	};
            FileUtil.writeFileBytes(settingsPath(), buffer);
        } catch (Exception ex) {

        } 
    }

    /**
     * basePath is joined without a separator, so it must end with one, e.g. "root/" gives
     * "root/settings.dat".
     */
    private String settingsPath() {
        return basePath + USER_SESSION;
    }

    //
    // Public methods
    //

    /**
     * Stops accepting new entries, cancels the pending flush and writes the 
     * cached entries to their per-id stores.
     */
    public final synchronized void close2() {
    	// Set first so append3 drops later entries instead of caching them after the final flush.
    	enabled = false;
        flushHandler.clearTasks();
        flushPending();
    }
    
    /**
     * Moves every cached entry to its id's store. The grouping and each store write hold the lock;
     * from run the push notification happens outside it, while close2 holds it throughout.
     */
    private void flushPending() {
    	Vector flushed = new Vector();
    	// Group by id
    	Hashtable msgMap = new Hashtable();
    	synchronized (this) {
    		buffer.evict(null, flushed);
        	for (int i=0; i < flushed.size(); i++) {
        		StoredEntry record = (StoredEntry)flushed.elementAt(i);
        		Integer deviceId = new Integer(record.deviceId);
        		Vector slot = (Vector)msgMap.get(deviceId);
        		if (slot == null) {
        			msgMap.put(deviceId, slot = new Vector());
        		}
        		slot.addElement(record);
        	}
		}
    	
    	Enumeration ir = msgMap.keys();
    	// An encoding failure ends the loop; groups not yet written are not put back into the
    	// cache.
    	try {
    		while (ir.hasMoreElements()) {
    			Integer deviceId = (Integer)ir.nextElement();
    			Vector records = (Vector)msgMap.get(deviceId);
    			StoredEntry lastRecord = (StoredEntry)records.elementAt(records.size()-1);
    			byte[] meta;
				// Each batch's header is the title of its last record, encoded with the same 144
				// passed to every FileStore.
				meta = MiscUtils.encodeLengthPrefixed(lastRecord.label, "UTF-8", 144);
    	    	// Hashtable keys come in no fixed order, so ids are written in no set order.
    	    	synchronized (this) {
    	    		FileStore store = storeFor(deviceId.intValue());
    	    		store.append2(records, meta);
    	    	}
    	    	
    	    	// After each id is written, the push manager, if present, gets onWakeupFired with
    	    	// that id.
    	    	OmbServer server = OmbServer.getInstance();
    	    	if (server != null) {
    	        	OmbPushManager manager = server.getManager();
    	        	if (manager != null)
    	    			manager.onWakeupFired(deviceId.intValue());
    	    	}
    		}
		} catch (UnsupportedEncodingException e) {
		}
	}

    /**
     * Clears the in-memory cache, the files under {@link #basePath} and the 
     * open file stores.
     */
    public final synchronized void reset() {
        buffer.clear();
        // The marker file also lives under basePath, so it is removed here too.
        FileUtil.clearDirectory(basePath);
        stores.clear();
    }

    /**
     * storeFor creates a store on first use, so this call registers one for any id.
     */
    public final synchronized boolean hasRecord(int deviceId) {
        FileStore store = storeFor(deviceId);
        if (store == null)
        	return false;
		return store.isTrimmed();
	}

	public final synchronized void setRecordFlag(int deviceId, boolean b) {
		FileStore store = storeFor(deviceId);
    	if (store != null) {
		    store.setTrimmed(b);
    	}
	}
    
    /**
     * Returns the count of cached entries for the given id plus the count 
     * reported by its file store.
     */
    public final synchronized int sizeOf(int deviceId) {
        // Asking the size of an unknown id registers a store for it via storeFor.
        int total = 0;
        // keyIndex is one shared filter whose kind is set before each use; this is why its users
        // hold the lock.
        keyIndex.setKind(deviceId);
        total += buffer.count(keyIndex);
        FileStore store = storeFor(deviceId);
        total += store.getCount();
        return total;
    }

    /**
     * Returns the decoded last header of the file store for the given id, or 
     * null if there is none or it cannot be decoded.
     */
	public final synchronized String readText(int deviceId) {
		FileStore store = storeFor(deviceId);
		// This is the header passed as meta to the latest append2 on this store.
		byte[] data = store.getLastHeader();
		String label = null;
		if (data != null) {
			label = MiscUtils.decodeLengthPrefixed(data, "UTF-8");
		}
		return label;
	}

	public final synchronized void append3(int deviceId, ChannelMessage m)
    throws IOException {
        if (!enabled)
            return;
        // With a non-empty cache, eviction is limited to the id of its first entry, so every entry
        // pushed into pending shares that id.
        StoredEntry firstInCache = (StoredEntry)buffer.first();
        EntryFilter p = null;
        if (firstInCache != null) {
	        p = keyIndex;
	        keyIndex.setKind(firstInCache.deviceId);
        }
        try {
            buffer.add(new StoredEntry(deviceId, m), p, pending);

        	// Restart the delayed flush.
        	flushHandler.clearTasks();
        	// Each append postpones the flush, so it runs only after FLUSH_DELAY with no appends.
        	flushHandler.schedule(this, FLUSH_DELAY);
        	
        	// Entries pushed out of the cache go to the store of the first cached id.
        	if (pending.size() > 0) {
        		StoredEntry lastPending = (StoredEntry)pending.elementAt(pending.size()-1);
        		byte[] meta = MiscUtils.encodeLengthPrefixed(lastPending.label, "UTF-8", 144);
        		FileStore store = storeFor(firstInCache.deviceId);
        		store.append2(pending, meta);        		
        	}
            
        } finally {
        	// Cleared even when the write fails, so the next caller starts with an empty pending;
        	// those entries are not retried.
        	pending.removeAllElements();        	
        }
    }
	
    
    /**
     * Removes the cached entries for the given id, resets its file store and 
     * drops the store.
     * @param deviceId  The record key.
     */
    public final synchronized void remove(int deviceId) {
        // storeFor creates and resets a store even for an unknown id; it is dropped from the map
        // afterwards.
        keyIndex.setKind(deviceId);
        buffer.evict(keyIndex, null);
        
        FileStore store = storeFor(deviceId);        
        store.reset();
        stores.remove(new Integer(deviceId));
    }
    
	/**
	 * Delivers the id's stored messages, then its cached ones. The store is reset in the finally,
	 * so records read from file are gone even if a dispatch throws.
	 */
	public final synchronized void dispatchRecords(int deviceId, ProtocolHandler callback) throws IOException {
		FileStore store = null;
		RecordReader reader = null;
		try {
			store = storeFor(deviceId);
		    reader = store.openReader();
			while (true) {
		        ChannelMessage message = new ChannelMessage();
		        boolean next = reader.readRecord(message);
		        if (!next)
		        	break;
		        dispatch(message, callback);
			}
		} finally {
			RecordReader.closeQuietly(reader);
		    if (store != null) {
		        store.reset();
		    }
		}
		
        try {
	        keyIndex.setKind(deviceId);
	        // Cached entries leave the cache before dispatch, so each is delivered once.
	        buffer.evict(keyIndex, pending);
	        Vector vector = pending;

	        ChannelMessage rec;
	        ByteArrayInputStream stream;
	        DataInputStream dataStream;
	        for (int i = 0; i < vector.size(); i++) {
	            StoredEntry storedEntry = (StoredEntry)vector.elementAt(i);
	            StoredEntry entry2 = storedEntry;
	            StoredEntry entry = storedEntry;
	            byte[] content = entry.data;
	            stream = new ByteArrayInputStream(content);
	            dataStream = new DataInputStream(stream);

	            rec = new ChannelMessage();
	            rec.readFields(dataStream);
	            // Releases the serialized bytes once they are decoded.
	            entry2.data = null;
	            dispatch(rec, callback);
	        }        
        } finally {
        	pending.removeAllElements();        	
        }
	}

	/**
	 * Pub-sub channels go to sendPubSub, all others to sendPointToPoint.
	 */
	private static void dispatch(ChannelMessage message, ProtocolHandler callback) throws IOException {
        switch (!message.channelPath.isSingleSegment() 
        	? 2 
        	: 1) 
        {
        case 2:
            callback.sendPubSub(message);
            break;

        case 1:
            callback.sendPointToPoint(message);
            break;
        }
    }

    private FileStore storeFor(int deviceId) {
    	Integer deviceIdKey = new Integer(deviceId);
    	FileStore store = (FileStore)stores.get(deviceIdKey);
    	if (store == null) {
    		// Each id has its own file at basePath plus the decimal id, e.g. "root/" and 7 give
    		// "root/7".
    		store = new FileStore(42, 
    				basePath + Integer.toString(deviceId), 
    				BLOCK_SIZE,
    				144);
    		stores.put(deviceIdKey, store);
    	}
    	return store;
    }

    /**
     * The account argument is not used; all data is cleared, the marker file included.
     */
    public final void onConfigChanged(Account session) {
        reset();
    }

    // Implements Runnable
    public final void run() {
        // Runs on the flush runner after FLUSH_DELAY; any exception is swallowed so none escapes
        // to the runner.
        try {
            flushPending();
        } catch (Exception ex) {

        } 
    }

	static byte[] serialize(ChannelMessage message) throws IOException {
	    // 256 is only the initial capacity; the stream grows for larger messages.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
	    DataOutputStream dos = new DataOutputStream(baos);
	    message.writeFields(dos);
	    dos.flush();
	    dos.close();
	    baos.close();
	    return baos.toByteArray();
	}

}
