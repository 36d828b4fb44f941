/*
 * A form that edits one on/off setting of a CheckRow through a single-entry multiple-choice group.
 * Either an item change or Back shows the previous screen and then tears the form down through
 * onEvent. Both the label and the starting check are picked from the row's initial state: 0 shows
 * string 18 checked, any other value shows string 19 unchecked.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

public final class ToggleForm
	extends Form
		implements Callback, CommandListener, ItemStateListener {
	private MIDlet midlet;
	private Command backCommand;

	private Displayable previous;
	private CheckRow settings;
	private ChoiceGroup choice;
	private short initialState;

	public ToggleForm(CheckRow settings, MIDlet midlet, Displayable previous) {
		super(settings.getTitle());

		this.settings = settings;

		this.previous = previous;
		this.midlet = midlet;
		this.initialState = settings.getCheckState();

		backCommand = new Command(Strings.get(34), Command.BACK, 0);
		addCommand(backCommand);
		this.setCommandListener(this);
		this.setItemStateListener(this);
		this.choice = new ChoiceGroup(null, Choice.MULTIPLE);

		if (this.initialState == 0) {
			this.choice.insert(0, Strings.get(18), null);
			this.choice.setSelectedIndex(0, true);
		} else {
			this.choice.insert(0, Strings.get(19), null);
			this.choice.setSelectedIndex(0, false);
		}

		this.append(this.choice);
	}

	/**
	 * Removes the Back command, both listeners, all items and every reference; goBack calls it
	 * only after the display has already switched away.
	 */
	public final void onEvent() {
		if (backCommand != null) {
			removeCommand(backCommand);
		}
		backCommand = null;
		this.previous = null;
		this.choice = null;
		this.deleteAll();
		this.setCommandListener(null);
		this.setItemStateListener(null);
		this.settings = null;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			goBack();
		}
	}
	private void goBack() {
		Display disp = Display.getDisplay(midlet);
		disp.setCurrent(previous);
		onEvent();
	}

	public final void itemStateChanged(Item item) {
		// setChecked is called only when the box differs from how it started: state 0 now
		// unchecked writes false, state 1 now checked writes true. Any other initial state never
		// writes.
		if (item.equals(this.choice)) {
			if ((0 == this.initialState && !this.choice.isSelected(0))
				|| (1 == this.initialState && this.choice.isSelected(0))) {
				if (!this.choice.isSelected(0)) {
					this.settings.setChecked(false);
				} else {
					this.settings.setChecked(true);
				}
			}
		}
		// Runs after every item change, so a single toggle both commits and closes the form.
		goBack();
	}
}
