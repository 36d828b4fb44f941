/*
 * Offers the user a newer version of the application. show marks an update as pending and, when
 * the display is not active, raises the main screen through LaunchController; showAlert presents
 * an alert whose download and later commands come back to commandAction, which either makes a
 * platform request for the download descriptor or does nothing, and both return to the midlet's
 * main screen.
 */
package unnamed;

import com.nokia.mid.appl.loco.LoCoMidlet;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * UpdateDialog
 */
public final class UpdateDialog extends BaseScreen implements CommandListener {

  /**
   * Created by showAlert and matched by identity in commandAction, so they stay null until an
   * alert is shown.
   */
  private Command laterCommand;
  private Command downloadCommand;
  private LoCoMidlet midlet;

  /**
   * Creates a new instance of UpdateDialog
   *
   * @param midlet midlet
   */
  public UpdateDialog(final LoCoMidlet midlet) {
    super(false);

    this.laterCommand = null;
    this.downloadCommand = null;
    this.midlet = midlet;
  }

  /**
   * Shows the dialog
   */
  public final void show() {
    if (!LCDUIUtils.isDisplayActive(Display.getDisplay(midlet))) {
      LaunchController.show(Display.getDisplay(midlet), new MainScreen(), Strings.get(1), OmbPushManager.defaultIcon());
    }
    LoCoMidlet.updatePending = true;
  }

  /**
   * Shows the alert
   */
  public final void showAlert() {
    final Alert message;
    message = new Alert(null, Strings.get(1), null, AlertType.INFO);
    laterCommand = new Command(Strings.get(33), Command.CANCEL, 1);
    downloadCommand = new Command(Strings.get(0), Command.OK, 0);
    message.addCommand(downloadCommand);
    message.addCommand(laterCommand);
    message.setImage(OmbPushManager.defaultIcon());
    message.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(message);
  }

  /**
   * Called to launch the command
   */
  public final void commandAction(final Command cmd, final Displayable _dis) {
    if ((cmd == downloadCommand)) {
      try {
        // The URL carries the locale and access mode with no message and a retry time of -1; if
        // the platform cannot open it, the update is marked pending again.
        midlet.platformRequest(MiscUtils.buildRequestUrl("http://update.example/dist/jad", AppLauncher.getInstance().getConfigEntry(), ConnectionManager.getInstance().getAccessMode(), null, -1L));
      } catch (ConnectionNotFoundException _ex) {
        LoCoMidlet.updatePending = true;
      }
    }
    else if ((cmd == laterCommand)) {
      {
      }
    }
    Display.getDisplay(midlet).setCurrent(midlet.getMainScreen());
  }

  /**
   * Disposes commands
   */
  public final void disposeCommands() {
    // Removes the commands from this screen and drops the listener; nulling both fields means a
    // second call does nothing more.
    if ((downloadCommand != null)) {
      this.removeCommand(downloadCommand);
    }
    if ((laterCommand != null)) {
      this.removeCommand(laterCommand);
    }
    downloadCommand = null;
    laterCommand = null;
    this.setCommandListener(null);
  }
}
