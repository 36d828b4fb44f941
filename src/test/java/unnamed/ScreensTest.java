package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens as a person meets them when no app has notifications: the main menu, its commands and
 * rows, Back, dragging text, and the keys of a keypad phone.
 */
public class ScreensTest {

	@BeforeClass
	public static void startApp() {
		App.start();
	}

	/** The y of the middle of menu row n: the rows start below the one-line intro. */
	private static int menuRow(int n) {
		ResourceTable res = ThemeResources.getInstance();
		return Font.getDefaultFont().getHeight() + res.getInt(0x0100000A) + n * (res.getInt(0x01000000) + res.getInt(0x01000001))
				+ res.getInt(0x01000000) / 2;
	}

	@Test
	public void eachCommandOpensItsScreenAndBackReturns() {
		Displayable menu = App.waitFor(MainMenu.class);
		String[] labels = { "About", "Help", "Settings" };
		Class[] screens = { AboutScreen.class, InfoScreen.class, ProbeListScreen.class };
		for (int i = 0; i < labels.length; i++) {
			App.choose(labels[i]);
			assertTrue(labels[i], screens[i].isInstance(App.current()));
			App.choose("Back");
			assertSame(menu, App.current());
		}
	}

	@Test
	public void tappingAMenuRowOpensIt() {
		Displayable menu = App.waitFor(MainMenu.class);
		App.tap(60, menuRow(0));
		assertTrue(App.current() instanceof InfoScreen);
		App.choose("Back");
		App.tap(60, menuRow(1));
		assertTrue(App.current() instanceof ProbeListScreen);
		App.choose("Back");
		assertSame(menu, App.current());
	}

	/** The last screen line with text on it, as the screen is painted now. */
	private static int lastInk() {
		final Displayable d = App.current();
		final javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(d.getWidth(), d.getHeight());
		App.display().callSerially(new Runnable() {
			public void run() {
				App.access().paint(image.getGraphics());
			}
		});
		App.idle();
		int[] line = new int[d.getWidth()];
		for (int y = d.getHeight() - 1; y >= 0; y--) {
			image.getRGB(line, 0, d.getWidth(), 0, y, d.getWidth(), 1);
			for (int x = 0; x < line.length; x++)
				if ((line[x] & 0xFF) < 0x80)
					return y;
		}
		return -1;
	}

	@Test
	public void draggedTextFollowsThePointerAndSpringsBack() {
		App.waitFor(MainMenu.class);
		App.choose("Help");
		try {
			int end = lastInk();
			// drag up 40 px and hold: the text moves with the pointer, past its end
			App.access().pointerPressed(60, 120);
			for (int y = 110; y >= 80; y -= 10) {
				App.sleep(20);
				App.access().pointerDragged(60, y);
			}
			App.idle();
			assertTrue(lastInk() < end - 20);
			// let go: it springs back
			App.sleep(300);
			App.access().pointerReleased(60, 80);
			App.sleep(600);
			assertEquals(end, lastInk());
		} finally {
			App.choose("Back");
		}
	}

	@Test(timeout = 5000)
	public void textWiderThanTheLineBreaksAfterEachCharacter() {
		assertEquals(3, GraphicsUtils.wrapText("WWW", Font.getDefaultFont(), 1, 0).length);
	}

	@Test
	public void keypadPhoneSelectsMenuRowsAndScrollsHelpWithKeys() {
		App.keypad(true);
		try {
			App.display(false);
			App.display(true);
			App.waitFor(MainMenu.class);
			// the first row is selected; DOWN moves to Settings, Select opens it
			App.key(Canvas.DOWN);
			App.choose("Open");
			assertTrue(App.current() instanceof ProbeListScreen);
			App.choose("Back");
			App.key(Canvas.UP);
			App.choose("Open");
			// DOWN steps the help text to its last line and stops (on this thread, so a fault fails here)
			InfoScreen help = (InfoScreen) App.current();
			int down = help.getKeyCode(Canvas.DOWN), end = lastInk(), shown;
			do {
				shown = end;
				help.keyPressed(down);
				help.keyReleased(down);
				end = lastInk();
			} while (end != shown);
			assertTrue(end > 0);
			App.choose("Back");
		} finally {
			App.keypad(false);
			App.display(false);
			App.display(true);
			App.waitFor(MainMenu.class);
		}
	}
}
