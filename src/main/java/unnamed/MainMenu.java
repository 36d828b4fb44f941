/*
 * Builds the main screen: an intro text block at the top, a two-row list beneath it (id 0 opens
 * help, id 1 opens settings) and, in touch mode, three separator bars. It also adds Back, About,
 * Settings and Help commands. Rows reach openHelp or openSettings either through handle, for list
 * events, or through the Select command, which reads the selected row's id. Child screens receive
 * this screen as their previous displayable, so their Back returns here. Back here closes the
 * MIDlet if setFromLauncher(true) was called, otherwise it restores the displayable that was
 * current at construction. dispose removes the commands and the list's selection listener.
 */
package unnamed;

import com.nokia.mid.ui.theme.Theme;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainMenu
extends BaseScreen implements ActionHandler, CommandListener {

	private Command selectCommand;
	private Command backCommand;
	private Command aboutCommand;
	private Command helpCommand;
	private Command settingsCommand;
	private Command extraCommand;
	private MIDlet midlet;
	private Display display;
	private Displayable previous;
	private boolean fromLauncher;
	private ItemList list = null;
	private ItemList2 model;

	private boolean nonTouch = false;
	private int margin;
	private int itemWidth;
	private int topOffset;
	
	public MainMenu(MIDlet midlet) {
		super(false);
		this.setTitle(Strings.get(15));
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		// Captured before this screen is shown, so Back can return to whatever was on display when
		// the menu was created.
		this.previous = display.getCurrent();
		this.nonTouch = "true".equals(midlet.getAppProperty("non-touch"));

		int textColor = display.getColor(Display.COLOR_FOREGROUND);
		Font font = Font.getDefaultFont();

		UiMetrics metrics = UiMetrics.getInstance();
		margin = metrics.getHorizontalPadding();
		int y = metrics.getVerticalPadding();
		itemWidth = getWidth() - margin * 2;
		MidletInfo.isRtl();
		boolean rtl = MidletInfo.isRtl();

		int align = rtl ? Graphics.RIGHT: Graphics.LEFT;
		align |= Graphics.TOP;
		Item2 inroItem = new TextBlock(textColor, font, Strings.get(9), itemWidth, align, true);
		inroItem.setVisible(true);
		inroItem.setSize(margin, y);
		getContainer().addItem(inroItem);
		ResourceTable res = ThemeResources.getInstance();
		// The list starts below the intro block plus a theme gap, e.g. intro 60 + gap 10 gives
		// topOffset 70.
		topOffset = inroItem.bounds.height + res.getInt(0x0100000A);
		res = ThemeResources.getInstance();

		int listMargin = res.getInt(0x0100000D);
		int itemHeight = res.getInt(0x01000000);
		int itemSpace = res.getInt(0x01000001);
		this.model = new ItemList2(itemHeight, itemSpace);
		this.list = new ItemList(2, model, this);
		list.disableClipping(false);
		// Cache size is the rows that fit below topOffset plus two, e.g. (320 - 70) / (40 + 4) + 2
		// = 5 + 2 = 7.
		list.setItemCache(
			(this.getHeight() - topOffset)
			/ (itemHeight + itemSpace) + 2, false, true);
		list.setSize(0, this.topOffset);
		list.resize(this.getWidth(), this.getHeight() - this.topOffset);
		list.requestRefresh(true);
		list.setVisible(true);
		// Non-touch devices get a focused list driven by keys plus a Select command; touch devices
		// instead register this as the list's selection listener so handle receives events.
		if (nonTouch) {
			list.disableWrapAround(false);
			list.markInteractive(true);
			list.setFocused(true);

			if (selectCommand == null) {
				selectCommand = new Command(Strings.get(31), Command.SCREEN, 1);
				this.addCommand(selectCommand);
			}
		} else {
			setFlags(785);
			list.setSelectionListenerWithMask(this, 769);
		}
		this.getContainer().addItem(list);

		// Insertion order fixes the model indexes: the help row (id 0) is index 0, the settings
		// row (id 1) is index 1.
		addItem(new TextItem(Strings.get(11), 0, this.getWidth(), display.getColor(Display.COLOR_FOREGROUND)));
		addItem(new TextItem(Strings.get(10), 1, this.getWidth(), display.getColor(Display.COLOR_FOREGROUND)));

		if (!nonTouch) {
			// Separators are placed above the first row, between the rows and after the second
			// row, e.g. topOffset 70, margin 4, line height 40 give 74, 74 + 8 + 40 = 122 and 122
			// + 4 + 40 = 166.
			int top = this.topOffset + listMargin;

			addSeparator(top);
			top += listMargin * 2
				+ UiMetrics.getInstance().getLineHeight();
			addSeparator(top);
			top += listMargin + UiMetrics.getInstance().getLineHeight();
			addSeparator(top);
		} else {
			// Preselecting the first row lets Select act at once without a key press first.
			list.selectItem(0);
		}
		list.notifyOwner();
		backCommand = new Command(Strings.get(34), Command.BACK, 0);
		addCommand(backCommand);

		// Priority 1 is listed before 2 and 3, so touch devices without a keypad see About first;
		// other devices see Settings first.
		if (!nonTouch && !DeviceInfo.isKeypadDevice()) {
			aboutCommand = new Command(Strings.get(25), Command.SCREEN, 1);
			settingsCommand = new Command(Strings.get(28), Command.SCREEN, 2);
			helpCommand = new Command(Strings.get(14), Command.SCREEN, 3);
		} else {
			settingsCommand = new Command(Strings.get(28), Command.SCREEN, 1);
			helpCommand = new Command(Strings.get(14), Command.SCREEN, 2);
			aboutCommand = new Command(Strings.get(25), Command.SCREEN, 3);
		}
		addCommand(aboutCommand);
		addCommand(settingsCommand);
		addCommand(helpCommand);

		setCommandListener(this);
	}

	/**
	 * The Select branch acts only while list is non-null and a row is selected (index -1 means
	 * none), and dispatches by the row's id.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			if (fromLauncher) {
				MidletCloser.close(midlet);
			} else {
				Display disp = Display.getDisplay(midlet);
				disp.setCurrent(previous);
			}
		} else if (command == settingsCommand) {
			openSettings();
		} else if (command == helpCommand) {
			openHelp();
		} else if (command == aboutCommand) {
			AboutScreen about =
				new AboutScreen(midlet, this);
			Display disp = Display.getDisplay(midlet);
			disp.setCurrent(about);
		} else if (command == selectCommand && list != null) {
			if (list.getSelectedIndex() != -1) {
				TextItem item =
					(TextItem)model.getItem(list.getSelectedIndex());
				if (item.getId() == 0) {
					openHelp();
				} else if (item.getId() == 1) {
					openSettings();
				}
			}
		}
	}

	private void openSettings() {
		ProbeListScreen probesList = new ProbeListScreen(midlet, this);
		Display disp = Display.getDisplay(midlet);
		disp.setCurrent(probesList);
	}

	/**
	 * After dispose the list reference is null, so a later Select does nothing; the other commands
	 * stay functional only if the screen is shown again.
	 */
	public final void dispose() {
		super.dispose();
		if (backCommand != null) {
			removeCommand(backCommand);
		}
		if (settingsCommand != null) {
			removeCommand(settingsCommand);
		}
		if (aboutCommand != null) {
			removeCommand(aboutCommand);
		}
		if (selectCommand != null) {
			removeCommand(selectCommand);
		}
		if (helpCommand != null) {
			removeCommand(helpCommand);
		}
		backCommand = null;
		extraCommand = null;
		settingsCommand = null;
		aboutCommand = null;
		selectCommand = null;
		helpCommand = null;
		setCommandListener(null);
		if (list != null) {
			list.clearSelectionListener(null);
			list = null;
		}
		this.previous = null;
	}

	public final void setFromLauncher(boolean fromLauncher) {
		this.fromLauncher = fromLauncher;
	}

	/**
	 * The parent is set before the row is added so the row's updateSelection can call notifyOwner
	 * on this list.
	 */
	private void addItem(TextItem item) {
		item.setParent(list);
		model.addItem(item);
	}
	/**
	 * Event type 1 activates the row by id. Types 256 and 512 set and clear the row's selection
	 * and drop the list's cached item at pos. Each of these returns true; non-TextItem rows and
	 * other types return false.
	 */
	public final boolean handle(int pos, ListItem item, KeyEvent event) {
		if (item instanceof TextItem) {
			TextItem textItem = (TextItem)item;
			int id = textItem.getId();
			int action = event.getType();
			if (action == 1) {
				if (id == 0) {
					openHelp();
				} else if (id == 1) {
					openSettings();
				}
				return true;
			} else if (action == 256) {
				textItem.updateSelection(true);
				list.releaseCachedItem(pos);

				return true;
			} else if (action == 512) {
				textItem.updateSelection(false);
				list.releaseCachedItem(pos);

				return true;
			}
		}
		return false;
	}
	private void openHelp() {
		InfoScreen help =
			new InfoScreen(midlet, this);
		Display disp = Display.getDisplay(midlet);
		disp.setCurrent(help);
	}
	/**
	 * Each separator is itemWidth wide and as tall as the theme list margin; its color is the
	 * active theme's list highlight or, without a theme, the display's highlighted background.
	 */
	private void addSeparator(int top) {
		ThemeResources res = ThemeResources.getInstance();
		int space = res.getInt(0x0100000D);
		Item2 separator = new Item2(itemWidth, space);
		int color;
		Theme theme = GraphicsUtils.getActiveTheme2();
		if (theme != null) {
			color = GraphicsUtils.getThemeColor(theme, "list", "itemHighLight");
		} else {
			color = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
		}
		// Subtracting 0x01000000 lowers the top byte by one, e.g. 0xFF3366CC becomes 0xFE3366CC.
		separator.setBackgroundColor(color - 0x01000000);
		separator.setVisible(true);
		separator.setSize(margin, top);
		getContainer().addItem(separator);
	}
}
