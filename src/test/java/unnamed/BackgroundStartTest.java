package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nokia.mid.impl.jms.core.Launcher;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A start in the background, as the phone does it to restart the push service: the MIDlet stays
 * hidden, starts the services, restarts the app it was asked to, and shows its main screen when the
 * display comes on. destroyApp then ends the services.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackgroundStartTest {

	@BeforeClass
	public static void startInTheBackground() {
		System.setProperty("com.nokia.notifications.LaunchMode", "bg");
		System.setProperty("com.nokia.notifications.restart_vendor", "standin");
		System.setProperty("com.nokia.notifications.restart_name", "ExampleClient");
		System.setProperty("com.nokia.notifications.restart_midletNumber", "1");
		App.start();
	}

	@Test
	public void backgroundStartStaysHiddenAndRestartsTheRequestedApp() {
		assertNull(App.current());
		assertTrue(App.midlet.getForegroundTime() >= 0);
		for (int i = 0; i < 100 && Launcher.getLauncher().getRunning("standin", "ExampleClient").length == 0; i++)
			App.sleep(100);
		assertEquals(1, Launcher.getLauncher().getRunning("standin", "ExampleClient").length);

		App.display(false);
		App.display(true);
		App.waitFor(MainMenu.class);
		assertEquals(-1, App.midlet.getForegroundTime());
	}

	@Test
	public void destroyAppEndsTheServices() throws Exception {
		Connector.open("localmsg://nokia.ombserver").close();
		MIDletBridge.getMIDletAccess(App.midlet).destroyApp(true);
		try {
			Connector.open("localmsg://nokia.ombserver").close();
			fail("the push service still answers");
		} catch (ConnectionNotFoundException e) {
		}
	}
}
