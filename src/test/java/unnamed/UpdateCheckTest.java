package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.appl.loco.LoCoMidlet;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The update check: the app asks the update server for the newest version; a newer one brings up
 * the update prompt when the display comes on, and its Download makes the platform request.
 */
public class UpdateCheckTest {

	/** What the phone was asked to open (MicroEmulator reports platform requests as messages). */
	private static final Vector requests = new Vector();

	@BeforeClass
	public static void startApp() {
		App.start();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.addElement(text);
			}
		});
		UpdateChecker.retryDelay = 0;
	}

	/** Runs one check, as the checker's timer does. */
	private static void check() throws Exception {
		Field core = AppLauncher.class.getDeclaredField("core");
		core.setAccessible(true);
		new UpdateCheckTask((UpdateChecker) core.get(AppLauncher.getInstance())).run();
	}

	@Test
	public void newerVersionBringsUpThePromptWhoseDownloadMakesThePlatformRequest() throws Exception {
		// nothing newer than the version the app runs
		check();
		String asked = (String) App.update.getRequests().lastElement();
		assertTrue(asked, asked.startsWith("GET http://update.example/version?") && asked.indexOf("applicationVersion=1.0.0") > 0);
		assertFalse(LoCoMidlet.updatePending);

		App.update.publish("Notifications", "1.1.0");
		check();
		assertTrue(LoCoMidlet.updatePending);

		App.display(false);
		App.display(true);
		App.waitFor(Alert.class);
		assertEquals("A new version of Notifications is available.", ((Alert) App.current()).getString());
		assertFalse(LoCoMidlet.updatePending);
		App.choose("Download");
		for (int i = 0; i < 50 && requests.isEmpty(); i++)
			App.sleep(100);
		String request = (String) requests.lastElement();
		assertTrue(request, request.indexOf("http://update.example/dist/jad?") > 0);
		// then the main screen: the menu, since no app has notifications
		App.waitFor(MainMenu.class);
	}
}
