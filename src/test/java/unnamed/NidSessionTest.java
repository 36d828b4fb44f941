package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.AccountStandin;

/**
 * The Nokia-account NID session: its states follow the power_saving platform setting and the
 * XMPP connection, and the account id is read again when it becomes active.
 */
public class NidSessionTest {

	@BeforeClass
	public static void startApp() throws Exception {
		App.start();
		App.connect();
	}

	private static Class stateOf(NidSession session) throws Exception {
		Field field = NidSession.class.getDeclaredField("state");
		field.setAccessible(true);
		Object state = field.get(session);
		return state == null ? null : state.getClass();
	}

	/** Waits up to 15 s for the session to reach the state. */
	private static Class await(NidSession session, Class state) throws Exception {
		for (int i = 0; i < 150 && stateOf(session) != state; i++) {
			Thread.sleep(100);
		}
		return stateOf(session);
	}

	@Test
	public void idleEnabledActiveOnPowerSavingAndConnection() throws Exception {
		final Vector nids = new Vector();
		SettingsStore2.set("power_saving", new String[] { "Enabled" });
		AccountStandin.setAccount("user.a");
		NidSession session = new NidSession(new SessionEventSource() {
			public void onNidChanged(String nid) {
				nids.addElement(nid);
			}
		});
		try {
			assertEquals("user.a", nids.lastElement());
			// Idle hands over to Enabled while power saving is on
			session.activate();
			assertEquals(EnabledState.class, stateOf(session));

			// the connection comes (back) up: Active reads the account id again
			AccountStandin.setAccount("user.b");
			App.xmpp.dropConnections();
			assertEquals(ActiveState.class, await(session, ActiveState.class));
			// the state is set before its start reads the NID, both under the session's lock
			synchronized (session) {
				assertEquals("user.b", nids.lastElement());
			}

			// a drop sends it back to Idle, which waits in Watch with no active registration
			SettingsStore2.set("power_saving", new String[] { "Disabled" });
			App.xmpp.dropConnections();
			assertEquals(WatchState.class, await(session, WatchState.class));
		} finally {
			session.close();
			SettingsStore2.set("power_saving", new String[] { "Disabled" });
			AccountStandin.setAccount("standin.user");
		}
	}
}
