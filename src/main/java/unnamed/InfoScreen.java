/*
 * Shows a localized help text in a scrolling StreamTextItem and returns to the previous screen on
 * Back, then releases the command and listener. The constructor sizes the item to the screen minus
 * padding on each side. On non-touch devices it makes the item focused and interactive for key
 * scrolling; on touch devices it calls initLayout instead.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class InfoScreen
	extends BaseScreen implements CommandListener {
	private Command backCommand;
	private Displayable previous;
	private MIDlet midlet;
	private boolean nonTouch = false;

	public InfoScreen(MIDlet midlet, Displayable previous) {
		super(false);
		this.setTitle(Strings.get(13));

		this.midlet = midlet;
		this.previous = previous;
		// Only the exact value "true" enables non-touch mode.
		this.nonTouch = "true".equals(midlet.getAppProperty("non-touch"));
		Display display = Display.getDisplay(midlet);

		int textColor = display.getColor(Display.COLOR_FOREGROUND);
		Font font = Font.getDefaultFont();

		UiMetrics metrics = UiMetrics.getInstance();
		int width = getWidth() - metrics.getHorizontalPadding() * 2;
		int height = getHeight() - 2 * metrics.getVerticalPadding();

		int anchor = MidletInfo.isRtl() ?
			Graphics.RIGHT: Graphics.LEFT;
		anchor |= Graphics.TOP;
		final String rawText = Strings.get(12);

		StreamTextItem text;
		text = new StreamTextItem(textColor, font, rawText, width, height, this, anchor);
		text.setFixedStep(true, 1);
		text.setVisible(true);
		// Placing the item at the padding offsets centers the reduced width and height on the
		// screen.
		text.setSize(metrics.getHorizontalPadding(), metrics.getVerticalPadding());
		// Cache line count is the lines that fit, e.g. 300 / 20 = 15, with no extra lines added.
		text.setItemCache(height / font.getHeight(), false, true);
		if (nonTouch) {
			text.markInteractive(true);
			text.disableWrapAround(false);
			text.markAutoSelect(true);
			text.setFocused(true);
			text.setFixedStep(true, 1);
		} else {
			initLayout();
		}

		getContainer().addItem(text);

		backCommand =
			new Command(
				Strings.get(34),
				Command.BACK,
				0);
		addCommand(backCommand);

		setCommandListener(this);
	}

	public final void commandAction(
		Command command,
		Displayable displayable) {
		if (command == backCommand) {
			// The previous screen is shown first; dispose then drops the command, listener and
			// previous reference.
			Display.getDisplay(midlet).setCurrent(previous);
			dispose();
		}
	}

	public final void dispose() {
		if (backCommand != null) {
			removeCommand(backCommand);
		}
		backCommand = null;
		setCommandListener(null);
		previous = null;
	}
}
