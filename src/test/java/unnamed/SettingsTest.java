package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings: a row per registered app, which a tap toggles; Save changes the app's badge setting,
 * Back with unsaved changes asks first; on a keypad phone Open shows the toggle form.
 */
public class SettingsTest {

	private static PushRegistration entry;

	@BeforeClass
	public static void startAppAndClient() {
		App.start();
		App.launch("standin.ExampleClient");
		OmbPushManager manager = OmbServer.getInstance().getManager();
		for (int i = 0; i < 100 && manager.getEntryCount() == 0; i++)
			App.sleep(100);
		entry = manager.getEntries()[0];
	}

	/** The y of the middle of the first row: below the description and the separator. */
	private static int firstRow(Displayable settings) {
		ResourceTable res = ThemeResources.getInstance();
		UiMetrics metrics = UiMetrics.getInstance();
		Font font = metrics.getFont();
		int description = GraphicsUtils.wrapText(Strings.get(16), font, settings.getWidth() - 2 * metrics.getHorizontalPadding(), 0).length
				* font.getHeight();
		return description + res.getInt(0x0100000B) + res.getInt(0x0100000D) + res.getInt(0x0100000C) + res.getInt(0x01000001)
				+ res.getInt(0x01000000) / 2;
	}

	private static Displayable openSettings() {
		// a registration switched on again brings the menu forward from the manager's task thread
		App.waitFor(MainMenu.class);
		App.sleep(500);
		Displayable menu = App.waitFor(MainMenu.class);
		App.choose("Settings");
		Displayable settings = App.current();
		assertTrue(settings instanceof ProbeListScreen);
		return menu;
	}

	@Test
	public void tapTogglesTheAppAndSaveTurnsItsBadgeOff() {
		assertTrue(entry.isEnabled());
		Displayable menu = openSettings();
		assertEquals(null, App.command("Save"));
		App.tap(60, firstRow(App.current()));
		App.choose("Save");
		assertSame(menu, App.current());
		assertFalse(entry.isEnabled());

		// and back on
		openSettings();
		App.tap(60, firstRow(App.current()));
		App.choose("Save");
		assertTrue(entry.isEnabled());
	}

	@Test
	public void backWithUnsavedChangesAsksAndDiscardKeepsTheSetting() {
		Displayable menu = openSettings();
		App.tap(60, firstRow(App.current()));
		App.choose("Back");
		Displayable question = App.current();
		assertTrue(question instanceof Alert);
		assertEquals("Save changes?", ((Alert) question).getString());
		assertNotNull(App.command("Save"));
		App.choose("Discard");
		assertSame(menu, App.current());
		assertTrue(entry.isEnabled());
	}

	@Test
	public void keypadPhoneTogglesInTheForm() {
		App.keypad(true);
		try {
			App.display(false);
			App.display(true);
			Displayable settings = openSettings();
			App.choose("Open");
			assertTrue(App.current() instanceof ToggleForm);
			// the form's one choice is on; FIRE turns it off and the form goes back
			App.key(Canvas.FIRE);
			assertTrue(App.current() instanceof ProbeListScreen);
			App.choose("Save");
			assertFalse(entry.isEnabled());
			openSettings();
			App.key(Canvas.RIGHT);
			App.choose("Save");
			assertTrue(entry.isEnabled());
		} finally {
			App.keypad(false);
			App.display(false);
			App.display(true);
		}
	}
}
