package unnamed;

import java.io.InputStream;
import java.io.Reader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AboutScreen
	extends BaseScreen
		implements CommandListener {
	private Command backCommand;
	private Displayable previous;
	private MIDlet midlet;
	/**
	 * Only the exact app property value "true" selects non-touch mode; a missing property or any
	 * other value keeps touch layout.
	 */
	private final boolean nonTouch;
	public AboutScreen(MIDlet midlet, Displayable previous) {
		super(false);
		this.previous = previous;
		this.midlet = midlet;

		nonTouch = "true".equals(midlet.getAppProperty("non-touch"));
		this.setTitle(Strings.get(24));

		backCommand =
			new Command(
				Strings.get(34),
				Command.BACK,
				0);
		addCommand(backCommand);
		setCommandListener(this);
		
		// Touch mode gets initLayout; non-touch mode instead gets the focus settings applied to
		// the item further down.
		if (!nonTouch) {
			initLayout();
		}

		Display display = Display.getDisplay(midlet);

		int textColor = display.getColor(Display.COLOR_FOREGROUND);
		Font font = Font.getDefaultFont();
		
		// Inner text area is the screen minus padding on both sides, e.g. 240 wide with padding 8
		// gives 224.
		int width = getWidth() - UiMetrics.getInstance().getHorizontalPadding() * 2;
		int height = getHeight() - UiMetrics.getInstance().getVerticalPadding() * 2;
		
		int align = MidletInfo.isRtl() ? Graphics.RIGHT: Graphics.LEFT;
		align |= Graphics.TOP;
		Reader reader = this.openCopyright();
		String text = null;

		// The version line is built only when the config has exactly two entries; otherwise text
		// stays null.
		String[] info = AppLauncher.getInstance().getConfig();
		if (info != null && info.length == 2) {
			StringBuffer sb = new StringBuffer();
			sb.append(info[0]);
			sb.append(" version ");
			sb.append(info[1]);
			text = sb.toString();
		}
		StreamTextItem item = new StreamTextItem(reader, text,
			textColor, font, width, height, this, align);
		item.setVisible(true);
		// Offsets the item by half the removed space, e.g. (240 - 224) / 2 = 8, which equals the
		// padding.
		item.setSize((getWidth() - width) / 2,
			(this.getHeight() - height) / 2);
		// Caches as many lines as fit in the inner height, plus two.
		item.setItemCache(height / font.getHeight() + 2, false, true);
		if (nonTouch) {
			item.markInteractive(true);
			item.disableWrapAround(false);
			item.markAutoSelect(true);
			item.setFocused(true);
		}

		getContainer().addItem(item);
	}

	/**
	 * Returns null when the resource is absent or the LineReader cannot be built; in that failure
	 * the stream is closed here because no reader owns it.
	 */
	private static Reader openCopyright() {
		InputStream in = null;
		LineReader reader = null;

		in = AboutScreen.class.getResourceAsStream("copyright.txt"); //$NON-NLS-1$
		if (in != null) {
			try {
				reader = new LineReader(in, "UTF-8", 1024); //$NON-NLS-1$
			} catch (Exception ioe) {
				FileUtil.closeQuietly(in);
			}
		}
		return reader;
	}

	public final void dispose() {
		if (backCommand != null) {
			removeCommand(backCommand);
		}
		setCommandListener(null);
		backCommand = null;
		previous = null;
	}

	/**
	 * Only Back is handled: the previous screen is shown, then this screen releases its command
	 * and listener.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			Display disp = Display.getDisplay(midlet);
			disp.setCurrent(previous);
			dispose();
		}
	}
}
