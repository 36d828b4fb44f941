package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main screen with pushes: once the example client has registered and gone, each push to it
 * shows on its row with the count of new messages; the commands work from that screen, Back hides
 * it, and a tap on the row opens the app.
 */
public class PushRowsTest {

	@BeforeClass
	public static void registerTheExampleClientAndStopIt() {
		App.start();
		App.connect();
		Launcher.getLauncher().launchMIDlet(MIDletRegistry.getMIDletRegistry().findMIDletSuite("standin", "ExampleClient").getMIDletId(),
				1, null, null);
		for (int i = 0; i < 100 && !NidStore.getInstance().hasNid("example.app"); i++)
			App.sleep(100);
		assertTrue(Launcher.getLauncher().stop("standin", "ExampleClient"));
	}

	private static Object field(Object owner, Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The subtitles of the main screen's rows. */
	private static String[] rows(Displayable screen) throws Exception {
		ItemList2 rows = (ItemList2) field(screen, EntryListScreen.class, "itemStore");
		String[] subtitles = new String[rows.size()];
		for (int i = 0; i < subtitles.length; i++)
			subtitles[i] = (String) field(rows.getItem(i), ImageTextItem.class, "subtitle");
		return subtitles;
	}

	/** Waits for the main screen to show rows with these subtitles. */
	private static Displayable awaitRows(String subtitle) throws Exception {
		for (int i = 0; i < 100; i++) {
			Displayable d = App.current();
			if (d instanceof EntryListScreen && rows(d).length == 1 && subtitle.equals(rows(d)[0]))
				return d;
			App.sleep(100);
		}
		throw new AssertionError("no row " + subtitle + " on " + App.current());
	}

	@Test
	public void pushesShowOnTheRowWithTheirCountAndATapOpensTheApp() throws Exception {
		App.xmpp.push("example.app", "Hello", "world");
		Displayable main = awaitRows("(1) Hello");
		App.xmpp.push("example.app", "Again", "world");
		assertSame(main, awaitRows("(2) Again"));

		// the commands work from here too
		String[] labels = { "About", "Help", "Settings" };
		for (int i = 0; i < labels.length; i++) {
			App.choose(labels[i]);
			App.choose("Back");
			assertSame(main, App.current());
		}

		// Back hides the app (MicroEmulator keeps the released screen); the display coming on shows
		// the rows again
		App.choose("Back");
		assertEquals(null, App.command("Settings"));
		App.display(false);
		App.display(true);
		main = awaitRows("(2) Again");

		App.tap(60, ThemeResources.getInstance().getInt(0x01000000) / 2);
		for (int i = 0; i < 100 && Launcher.getLauncher().getRunning("standin", "ExampleClient").length == 0; i++)
			App.sleep(100);
		assertEquals(1, Launcher.getLauncher().getRunning("standin", "ExampleClient").length);
	}
}
