package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PhoneStatusStandin;
import standin.XmppServer;

/**
 * The connection to the notification server, run against the stand-in XMPP server: the app is
 * started as LoCoMidlet starts it, and a push registration's request makes ConnectionController
 * sign in through RequestSender with the server named by /servers.cfg.
 */
public class XmppConnectionTest {

	private static XmppServer server;
	private static ConnectionController controller;
	/** Every state change the controller reports, as {state, code}. */
	private static final Vector changes = new Vector();

	@BeforeClass
	public static void startApp() throws Exception {
		App.start();
		server = App.xmpp;
		controller = ConnectionController.getInstance();
		controller.addListener(new Callback2() {
			public void onChange(int state, int code) {
				changes.addElement(new int[] { state, code });
			}
		});
		// the request OmbPushManager hands over for a push registration
		App.connect();
		assertTrue(controller.isConnected());
	}

	@After
	public void offerAllMechanisms() {
		server.setMechanisms(new String[] { "PLAIN", "DIGEST-MD5" });
	}

	/**
	 * Waits up to 15 s until the controller has reported the state the given number of times.
	 */
	private static boolean waitFor(int state, int times) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			if (count(state, -1) >= times && controller.getState() == state) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static int count(int state, int code) {
		int n = 0;
		for (int i = 0; i < changes.size(); i++) {
			int[] change = (int[]) changes.elementAt(i);
			if (change[0] == state && (code == -1 || change[1] == code)) {
				n++;
			}
		}
		return n;
	}

	/** Drops the link on the server side and waits for the controller to sign in again. */
	private static boolean signInAgain() throws InterruptedException {
		changes.removeAllElements();
		server.dropConnections();
		controller.connect();
		return waitFor(3, 1) && server.countOnline() == 1;
	}

	@Test
	public void signsInWithPlain() throws Exception {
		server.setMechanisms(new String[] { "PLAIN" });
		assertTrue(signInAgain());
	}

	@Test
	public void signsInWithDigestMd5() throws Exception {
		server.setMechanisms(new String[] { "DIGEST-MD5" });
		assertTrue(signInAgain());
	}

	@Test
	public void reconnectsAfterTheServerClosesTheSocket() throws Exception {
		changes.removeAllElements();
		server.dropConnections();
		assertTrue(waitFor(3, 1));
		assertEquals(1, count(1, -1));
		assertEquals(1, server.countOnline());
	}

	@Test
	public void refusedSignInBacksOff() throws Exception {
		String user = controller.getConnection().getUsername();
		server.revoke(user, true);
		try {
			changes.removeAllElements();
			server.dropConnections();
			Thread.sleep(5000);
			// each refusal ends in state 1 with code 2; the backoff then waits 12 s and longer
			assertTrue(count(1, 2) >= 1);
			assertTrue(count(2, -1) <= 2);
			assertFalse(controller.isConnected());
		} finally {
			server.revoke(user, false);
		}
		assertTrue(signInAgain());
	}

	@Test
	public void regainedNetworkSignsInAgain() throws Exception {
		assertTrue(ConnectionManager.enabled);
		PhoneStatusStandin.setNetworkStatus("NoNetwork", "");
		Thread.sleep(500);
		assertFalse(ConnectionManager.getInstance().isUsable());
		changes.removeAllElements();
		// back on the network, a link that lived through the loss is signed in anew
		PhoneStatusStandin.setNetworkStatus("Registered", "Home");
		assertTrue(waitFor(3, 1));
		assertEquals(1, count(2, -1));
	}
}
