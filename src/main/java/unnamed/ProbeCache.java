/*
 * Keeps ProbeInfo entries in one shared Vector and mirrors them to probe_cache.dat under
 * FileUtil.basePath. The file holds an int count followed by that many ProbeInfo records, and load
 * appends them to the entries already in memory. findEntry drops expired entries and stamps the
 * match with the current time. addEntry removes the least recently used entry once there are more
 * than 20, and every change is written back through save.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

final class ProbeCache {
	
	private  final static String cacheFilePath() { return FileUtil.basePath+"probe_cache.dat"; }

	private ProbeCache() {
		entries = null;
		entries = new Vector();
	}

	/**
	 * The instance starts empty, and entries on disk appear only after load() is called.
	 */
	public static ProbeCache getInstance() {
		if(instance == null)
			instance = new ProbeCache();
		return instance;
	}

	public final ProbeInfo findEntry(String s, String s1) {
		ProbeInfo probeinfo = null;
		// Returns null without taking the lock when there is nothing to search.
		if(entries == null || entries.isEmpty())
			return null;
		Vector vector = null;
		synchronized(entries) {
			for(int i = 0; i < entries.size(); i++) {
				ProbeInfo probeinfo1;
				// Every matching entry gets a fresh last-used time, but the last match in vector
				// order is the one returned.
				if((probeinfo1 = (ProbeInfo)entries.elementAt(i)).isExpired()) {
					if(vector == null)
						vector = new Vector();
					vector.addElement(probeinfo1);
				} else
				if(probeinfo1.matches(s, s1)) {
					probeinfo1.setLastUsed(System.currentTimeMillis());
					probeinfo = probeinfo1;
				}
			}

			// Expired entries are removed after the scan, because removing them during the indexed
			// loop would shift later elements past the index.
			if(vector != null && !vector.isEmpty()) {
				for(int j = 0; j < vector.size(); j++)
					entries.removeElement(vector.elementAt(j));

			}
			// The file is rewritten only when something matched or was removed.
			if(probeinfo != null || vector != null && !vector.isEmpty())
				save();
		}
		return probeinfo;
	}

	final void load(){
		FileConnection fileconnection = null;
		DataInputStream datainputstream = null;
		try {
			fileconnection = FileUtil.openReadWrite(cacheFilePath());
			if(fileconnection.exists()) {
				datainputstream = new DataInputStream(new PrefetchInputStream(fileconnection.openInputStream(), 256));
				for(int i = datainputstream.readInt(); i-- > 0;) {
					ProbeInfo probeinfo;
					(probeinfo = new ProbeInfo()).readFrom(datainputstream);
					entries.addElement(probeinfo);
				}

			}
		} catch(Exception _ex) {
			FileUtil.closeQuietly((InputStream) datainputstream);
			FileUtil.closeQuietly(fileconnection);
			FileUtil.deleteFile(cacheFilePath());
			return;
		} catch(Throwable t) {
			FileUtil.closeQuietly((InputStream) datainputstream);
			FileUtil.closeQuietly(fileconnection);
			throw t;
		}
		FileUtil.closeQuietly((InputStream) datainputstream);
		FileUtil.closeQuietly(fileconnection);
	}

	private void save() {
		SafeFileWriter safefilewriter = null;
		DataOutputStream dataoutputstream = null;

		try {
			safefilewriter = new SafeFileWriter(cacheFilePath());
			dataoutputstream = safefilewriter.openDataOutputStream(256);
			dataoutputstream.writeInt(entries.size());
			for(int i = 0; i < entries.size(); i++) {
				ProbeInfo probeinfo;
				(probeinfo = (ProbeInfo)entries.elementAt(i)).writeTo(dataoutputstream);
			}

			// The file is committed only after all entries are written. An IOException drops the
			// write without reporting it.
			safefilewriter.commit();
		} catch(IOException _ex) {
			return;
		} finally {
			FileUtil.closeQuietly(dataoutputstream);
			SafeFileWriter.closeQuietly(safefilewriter);
		}
	}

	final void addEntry(ProbeInfo probeinfo) {
		// Eviction runs only above 20 entries. With 21 entries, one is removed and the new one is
		// added, so the count stays 21. The strict comparison keeps the first of equal times: for
		// last-used values 5, 3, 3, index 1 is removed.
		if(entries.size() > 20) {
			long l = 0x7fffffffffffffffL;
			int j = -1;
			for(int i = 0; i < entries.size(); i++) {
				ProbeInfo probeinfo1;
				long l1;
				if((l1 = (probeinfo1 = (ProbeInfo)entries.elementAt(i)).getLastUsed()) < l) {
					j = i;
					l = probeinfo1.getLastUsed();
				}
			}

			if(j != -1)
				entries.removeElementAt(j);
		}
		// The new entry is stamped with the current time, so it is the newest and the last
		// candidate for eviction.
		probeinfo.setLastUsed(System.currentTimeMillis());
		entries.addElement(probeinfo);
		save();
	}

	private static ProbeCache instance = null;
	private Vector entries = null;

}
