/*
 * Checks the notification-server environment choice end to end through the running app's local
 * message service. Each request opens a fresh ServiceConnection and sends one ConvBEB event struct
 * holding a name, a transaction id from the connection and an optional field. It then returns the
 * reply reader. current and list wrap the Get and List requests and assert a zero status. The
 * single test needs the app to start on the environment named local. It switches to local-rnd,
 * checks that servers.cfg records it, and ends by setting local back so later tests see the
 * default.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The choice of the notification server from /servers.cfg, asked and set by a client MIDlet over
 * localmsg://nokia.ombserver (GetOmbEnvironment, ListOmbEnvironments, SetOmbEnvironment).
 */
public class ServerConfigManagerTest {

	@BeforeClass
	public static void startApp() throws Exception {
		App.start();
	}

	/** Sends one request to the running app and returns the reply after name and trans_id. */
	private static ConvBEBReader request(String name, String field, Object value) throws Exception {
		// The connection is closed in finally, so a failed open or send still releases it.
		ServiceConnection client = new ServiceConnection("localmsg://nokia.ombserver", "2.3", null);
		try {
			client.open();
			ConvBEBWriter out = new ConvBEBWriter();
			out.startStruct("event");
			out.writeAsciiString("name", name);
			// The same id is written as trans_id and passed to sendRequest along with the encoded
			// bytes.
			long id = client.nextId();
			out.writeULong("trans_id", id);
			// A null value, or one that is neither String nor Boolean, adds no field; that is how
			// GetOmbEnvironment goes out with only name and trans_id.
			if (value instanceof String) out.writeString(field, (String) value);
			if (value instanceof Boolean) out.writeBoolean(field, ((Boolean) value).booleanValue());
			out.endStruct();
			return client.sendRequest(out.toByteArray(), id);
		} finally {
			client.close();
		}
	}

	private static String current() throws Exception {
		ConvBEBReader in = request("GetOmbEnvironment", null, null);
		assertEquals(0, in.expectName("status").asInt());
		return in.expectName("omb_env_name").getString();
	}

	private static Vector list(boolean rnd) throws Exception {
		ConvBEBReader in = request("ListOmbEnvironments", "show_rnd_envs", Boolean.valueOf(rnd));
		assertEquals(0, in.expectName("status").asInt());
		in.expectName("omb_env_list");
		Vector names = new Vector();
		while (!in.isEndOfGroup()) names.addElement(in.expectName("omb_env_name").getString());
		return names;
	}

	@Test
	public void envSelectedOverridesTheDefaultAndIsKept() throws Exception {
		assertEquals("local", current());
		// Without random environments exactly one is listed; with show_rnd_envs true, local-rnd
		// must be among them.
		assertEquals(1, list(false).size());
		assertTrue(list(true).contains("local-rnd"));

		assertEquals(0, request("SetOmbEnvironment", "omb_env_name", "local-rnd").expectName("status").asInt());
		assertEquals("local-rnd", current());
		String cache = new String(FileUtil.readFileBytes(FileUtil.basePath + "servers.cfg"), "UTF-8");
		assertTrue(cache, cache.indexOf("envSelected: local-rnd") >= 0);

		// an unknown name is refused and changes nothing
		assertEquals(7, request("SetOmbEnvironment", "omb_env_name", "nowhere").expectName("status").asInt());
		assertEquals("local-rnd", ServerConfigManager.getInstance().getActiveConfig().getName());

		request("SetOmbEnvironment", "omb_env_name", "local");
		assertEquals("local", ServerConfigManager.getInstance().getActiveConfig().getName());
	}
}
