/*
 * Exercises the app's on-disk stores directly through their singletons. It covers cookie records
 * in ConfigStore, push flags in SettingsManager2, and NIDs in NidStore. It also covers FileUtil's
 * folder delete and failed-read behaviour, and the per-uid wake-up queue. The stores are the
 * running app's own shared instances, so tests that change them restore them in finally blocks:
 * the roaming flag is set back on, the registration is queued for removal, and the queue entry is
 * removed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stores the running app keeps under mb_data: server cookies (configuration.dat), push
 * settings (settings.dat), NIDs per app (nids.dat) and the wake-up message queue (wakeup_queue/).
 */
public class SessionStoresTest {

	@BeforeClass
	public static void startApp() throws Exception {
		App.start();
	}

	@Test
	public void cookieStoreRoundTrip() throws Exception {
		// The account id is the hash of the user address, and getRecord looks the cookie up by
		// that id; the assert relies on the record's equals.
		ServerCookie cookie = new ServerCookie(SessionManager.hashOf("user@push.example"), "xmpp.push.example", "COOKIE-1");
		ConfigStore.getInstance().putRecord(cookie);
		assertEquals(cookie, ConfigStore.getInstance().getRecord(cookie.getAccountId()));

		String path = FileUtil.basePath + "configuration.dat";
		Vector stored = FileUtil.readObjects(path, ConfigStore.loadClass("unnamed.ServerCookie"), true);
		assertTrue(stored.contains(cookie));
		// the cookie is kept noise-encoded, not as text
		assertFalse(new String(FileUtil.readFileBytes(path), "ISO-8859-1").indexOf("COOKIE-1") >= 0);
	}

	@Test
	public void settingsFlagsArePersistedAndAnnounced() throws Exception {
		SettingsManager2 manager = SettingsManager2.getInstance();
		// A one-slot array lets the anonymous listener hand back the last change code it received.
		final int[] changes = new int[1];
		SettingsListener listener = new SettingsListener() {
			public void onSettingsChanged(int c) {
				changes[0] = c;
			}
		};
		manager.addListener(listener);
		try {
			OmbSettings settings = manager.getSettings();
			settings.enabledWhenRoaming = false;
			manager.setSettings(settings);
			assertEquals(2, changes[0]);
			assertArrayEquals(new byte[] { 1, 0 }, FileUtil.readFileBytes(FileUtil.basePath + "settings.dat"));
			assertFalse(manager.getSettings().enabledWhenRoaming);

			// the same flags again: nothing is written or announced
			changes[0] = 0;
			// Saving settings equal to the current ones must leave changes[0] at the 0 set just
			// above.
			manager.setSettings(manager.getSettings());
			assertEquals(0, changes[0]);
		} finally {
			// Puts roaming back on so later tests start from the same flags; this save announces a
			// change too, before the listener is removed.
			OmbSettings settings = manager.getSettings();
			settings.enabledWhenRoaming = true;
			manager.setSettings(settings);
			manager.removeListener(listener);
		}
	}

	@Test
	public void nidStorePutGetAndPrune() throws Exception {
		App.connect();
		OmbPushManager pushManager = OmbPushManager.getInstance();
		// Registers a push entry for app.nid so the prune step below has a registered app's NID
		// that it is allowed to drop.
		pushManager.registerEntry("nid.service", "app.nid", "NidApp", "standin", 1, "Nid app", null, false,
				null, null, null, null, null, false);
		PushRegistration registered = pushManager.findEntry("app.nid");
		try {
			NidStore store = NidStore.getInstance();
			store.putNid("app.nid", "NID-1");
			// A second put for the same app replaces the first value rather than adding another
			// record.
			store.putNid("app.nid", "NID-2");
			assertEquals("NID-2", store.getNid("app.nid"));
			assertNull(store.getNid("app.other"));

			// over 100 records one goes: never an unregistered app's, so the registered one's
			for (int i = 0; i < 100; i++) {
				store.putNid("app.plain" + i, "N" + i);
			}
			assertNull(store.getNid("app.nid"));
			assertEquals("N0", store.getNid("app.plain0"));
			assertEquals("N99", store.getNid("app.plain99"));
			assertNotNull(FileUtil.readFileBytes(FileUtil.basePath + "nids.dat"));
		} finally {
			// The entry was looked up before the try, so it is queued for removal even when an
			// assert fails.
			pushManager.queueRemoval(registered);
		}
	}

	@Test
	public void deletingAFolderTakesItsSubfolders() throws Exception {
		String dir = FileUtil.basePath + "mb_tmp/";
		// The parent folder is made before its subfolder, which needs it to exist.
		FileUtil.openReadWrite(dir).mkdir();
		FileUtil.openReadWrite(dir + "sub/").mkdir();
		FileUtil.writeFileBytes(dir + "sub/f.bin", new byte[] {1});
		// deleteDirectory must return true and remove a folder whose subfolder still holds a file,
		// not only the folder's direct files.
		assertTrue(FileUtil.deleteDirectory(dir));
		assertFalse(FileUtil.openReadWrite(dir).exists());
	}

	@Test
	public void aFailedReadDeletesTheFileOnlyWhenAsked() throws Exception {
		String path = FileUtil.basePath + "mb_tmp.bin";
		FileUtil.writeFileBytes(path, new byte[] {1});
		// Pass 0 reads with the delete flag false and pass 1 with it true. The one-byte file
		// cannot be read as a ServerCookie, so both passes must throw IOException. Pass 1 reads
		// the file that pass 0 left, and only after pass 0 may the file still exist.
		for (int i = 0; i < 2; i++) {
			try {
				FileUtil.readObject(path, new ServerCookie(), i == 1);
				fail();
			} catch (IOException e) {
			}
			assertEquals(i == 0, FileUtil.openReadWrite(path).exists());
		}
	}

	@Test
	public void wakeupQueueKeepsEveryMessageOverSeveralFlushes() throws Exception {
		// Uid 4242 is removed first so entries left by an earlier run cannot change the counts
		// below.
		SettingsStore queue = OmbPushManager.getWakeupQueue(OmbPushManager.getInstance());
		int uid = 4242;
		queue.remove(uid);
		for (int i = 0; i < 3; i++) {
			ChannelMessage message = new ChannelMessage(null, "src.app", null, null, "app.wake", null, "m" + i,
					new ResourcePath("/app.wake"), null, 0L, null, null, true, -1L, null);
			message.title = "title " + i;
			// Each round appends one message and then flushes, so the second and third flushes
			// must add to the stored file rather than replace it.
			queue.append3(uid, message);
			// what the flush task runs 5 s after the last append
			queue.run();
		}
		// sizeOf counts all three messages, and readText gives the newest one's title.
		assertEquals(3, queue.sizeOf(uid));
		assertEquals("title 2", queue.readText(uid));

		// Reads the flushed file for uid 4242 directly and expects the three messages in append
		// order, then no more records.
		FileStore store = new FileStore(42, FileUtil.basePath + "wakeup_queue/" + uid, 0x4400, 144);
		RecordReader reader = store.openReader();
		try {
			for (int i = 0; i < 3; i++) {
				ChannelMessage stored = new ChannelMessage();
				assertTrue(reader.readRecord(stored));
				assertEquals("title " + i, stored.title);
			}
			assertFalse(reader.readRecord(new ChannelMessage()));
		} finally {
			// The reader is closed and the queue entry removed even when an assert fails.
			RecordReader.closeQuietly(reader);
			queue.remove(uid);
		}
	}
}
