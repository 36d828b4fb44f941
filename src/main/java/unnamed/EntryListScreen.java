/*
 * Lists push registration entries as ImageTextItem rows and keeps them in step with the push
 * manager's callbacks. On first show, showNotify opens a RecordStore, adds a record and starts a
 * worker thread. That thread waits on lock until onRecordSaved reports that record or the launcher
 * stops running. It then either leaves through exitToLauncher, or builds rows from the active
 * entries (showing MainMenu when there are none) and subscribes to the manager. Later callbacks
 * add, refresh or remove rows, and the menu replaces the list whenever no rows remain. release
 * undoes the listeners, store, menu and commands.
 */
package unnamed;

import com.nokia.mid.ui.VirtualKeyboard;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class EntryListScreen extends BaseScreen
        implements ActionHandler, ActionItem, PushRegistrationListener, Runnable, CommandListener,
        ItemOpenListener, ItemSelectListener, ResumableScreen {

    /**
     * The commands are created in createList; release removes them and sets them to null.
     */
    private Command optionsCommand;
    private Command backCommand;
    private Command helpCommand;
    private Command selectCommand;
    private Command infoCommand;
    private Command sortCommand;

    private ItemList itemList = null;
    /**
     * Holds the rows by index while itemList displays them. createList makes both together, so
     * indexOfItem checks only itemList.
     */
    private ItemList2 itemStore;
    private MIDlet midlet;
    /**
     * Set once under the screen's monitor, so the store setup and the worker thread happen only on
     * the first showNotify.
     */
    private boolean started = false;
    private RecordStore recordStore = null;
    /**
     * Id of the record added in showNotify; onRecordSaved matches saved records against it.
     */
    private long recordId = 0L;
    private boolean exitRequested = false;
    /**
     * True only when the non-touch application property is exactly "true". It turns on key focus,
     * the Select command and automatic selection of row 0.
     */
    private final boolean nonTouch;
    private MainMenu menuScreen;
    /**
     * Monitor that run waits on; onRecordSaved and activate notify it.
     */
    private final Object lock = new Object();

    public EntryListScreen(MIDlet midlet) {
        super(false);
        setTitle(Strings.getString(15));
        this.midlet = midlet;
        String p = midlet.getAppProperty("non-touch");
        this.nonTouch = "true".equals(p);
    }

    /**
     * Tears down what showNotify, run and createList set up: the launcher task, the selection
     * listener, shared metrics, the menu, the manager listeners, the record store and the
     * commands. Each part is null-checked, so this can run before the list exists.
     */
    public final void release() {
        AppLauncher.getInstance().removeTask(this);
        super.release();
        if (this.itemList != null) {
            this.itemList.clearSelectionListener((ActionHandler) null);
            this.itemList = null;
        }
        UiMetrics.reset();
        if (this.menuScreen != null) {
            this.menuScreen.dispose();
            this.menuScreen = null;
        }
        OmbServer server;
        OmbPushManager manager;
        if ((server = OmbServer.getInstance()) != null && (manager = server.getManager()) != null) {
            manager.setDisplayListener((ItemSelectListener) null);
            manager.setLaunchListener((ItemOpenListener) null);
            manager.removeListener(this);
        }

        if (this.recordStore != null) {
            this.recordStore.removeListener(this);
            this.recordStore.close();
            this.recordStore = null;
        }

        if (this.backCommand != null) {
            this.removeCommand(this.backCommand);
        }

        if (this.optionsCommand != null) {
            this.removeCommand(this.optionsCommand);
        }

        if (this.infoCommand != null) {
            this.removeCommand(this.infoCommand);
        }

        if (this.sortCommand != null) {
            this.removeCommand(this.sortCommand);
        }

        this.backCommand = null;
        this.helpCommand = null;
        this.optionsCommand = null;
        this.infoCommand = null;
        this.sortCommand = null;
        this.setCommandListener((CommandListener) null);
    }

    /**
     * Each row gets the screen width and has itemList as its parent before it is stored, so call
     * this only after createList.
     */
    private void appendItem(PushRegistration entry) {
        ImageTextItem item = new ImageTextItem(entry, this.getWidth());
        item.setParent(this.itemList);
        this.itemStore.addItem(item);
    }

    /**
     * Select acts only while a row is chosen. Options, sort and info each create a new screen with
     * this screen as an argument and make it current.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            this.exitToLauncher();
        } else {
            if (command == this.selectCommand) {
                if (this.itemList != null && this.itemList.getSelectedIndex() != -1) {
                    this.openItem((ImageTextItem) this.itemStore.getItem(this.itemList.getSelectedIndex()));
                    return;
                }
            } else if (command == this.optionsCommand) {
                ProbeListScreen probeScreen = new ProbeListScreen(this.midlet, this);
                Display.getDisplay(this.midlet).setCurrent(probeScreen);
            } else if (command == this.infoCommand) {
                AboutScreen aboutScreen = new AboutScreen(this.midlet, this);
                Display.getDisplay(this.midlet).setCurrent(aboutScreen);
            } else if (command == this.sortCommand) {
                InfoScreen infoScreen = new InfoScreen(this.midlet, this);
                Display.getDisplay(this.midlet).setCurrent(infoScreen);
            }
        }
    }

    /**
     * release runs first, so listeners and the record store are gone before LaunchController
     * releases the midlet.
     */
    private void exitToLauncher() {
        this.release();
        LaunchController.release(this.midlet);
    }

    /**
     * Type 1 opens the row. Types 256 and 512 turn its selection on or off and release that index
     * in the list. Returning true marks the event handled; other items and types return false.
     */
    public final boolean handle(int index, ListItem item, KeyEvent event) {
        if (item instanceof ImageTextItem) {
            ImageTextItem row = (ImageTextItem) item;
            int action;
            if ((action = event.getType()) == 1) {
                this.openItem(row);
                return true;
            }

            if (action == 256) {
                row.updateSelection(true);
                this.itemList.releaseCachedItem(index);
                return true;
            }

            if (action == 512) {
                row.updateSelection(false);
                this.itemList.releaseCachedItem(index);
                return true;
            }
        }

        return false;
    }

    /**
     * A registered entry is launched after this screen is released. Otherwise a message is sent
     * through a temporary RecordStore, which is closed in finally even when send throws; any
     * exception is dropped.
     */
    private void openItem(ImageTextItem item) {
        PushRegistration entry = item.getSource();
        OmbServer.getInstance().getManager();
        if (OmbPushManager.isRegistered(entry)) {
            this.release();
            OmbServer.getInstance().getManager().launchEntry(entry, true);
        } else {
            RecordStore store = null;

            try {
                (store = RecordStore.open()).send(2, Strings.getString(20), (String) null);
            }
            catch (Exception exc) {
            } finally {
                if (store != null) {
                    store.close();
                }

            }

        }
    }

    /**
     * Creates the MainMenu once and reuses it, marking it as opened from the launcher each time.
     */
    private void showMenu(boolean flag) {
        if (this.menuScreen == null) {
            this.menuScreen = new MainMenu(this.midlet);
        }

        this.menuScreen.setFromLauncher(true);
        Display.getDisplay(this.midlet).setCurrent(this.menuScreen);
    }

    /**
     * The setup runs only on the first show. A failure while opening the store or adding the
     * record is swallowed and the thread still starts; run ignores exceptions from waitFor.
     */
    protected final void showNotify() {
        EntryListScreen screen;
        synchronized (screen = this) {
            if (screen.started) {
                return;
            }

            screen.started = true;
        }

        try {
            screen.recordStore = RecordStore.open();
            screen.recordStore.addListener(screen);
            screen.recordId = screen.recordStore.addRecord(Strings.getString(23), null, Strings.getString(34));
        }
        catch (Exception ignored) {
        }

        (new Thread(screen)).start();
    }

    /**
     * Registers with AppLauncher, then blocks until an exit is requested or the launcher stops
     * running, and initialises UiMetrics either way. On an exit request it clears the flag and
     * leaves. Otherwise it waits for the saved record, then builds rows when SettingsManager2 is
     * enabled and entries exist, or shows the menu, and finally subscribes this screen to the
     * manager. Any exception ends the thread silently, possibly before that subscription.
     */
    public final void run() {
        try {
            AppLauncher launcher;
            (launcher = AppLauncher.getInstance()).addTask(this);
            synchronized (this.lock) {
                // The condition is rechecked after every wake, so interrupts and extra notifyAll
                // calls from activate just loop back.
                while (!this.exitRequested && launcher.isRunning()) {
                    try {
                        this.lock.wait();
                    }
                    catch (InterruptedException ignored) {
                    }
                }
            }

            UiMetrics.init(Display.getDisplay(this.midlet));
            if (this.exitRequested) {
                this.exitRequested = false;
                this.exitToLauncher();
            } else {
                try {
                    this.recordStore.waitFor(this.recordId);
                }
                catch (Exception ignored) {
                }

                OmbPushManager manager = OmbServer.getInstance().getManager();
                EntryListScreen screen = this;
                if (MiscUtils.isVirtualKeyboard()) {
                    VirtualKeyboard.hideOpenKeypadCommand(true);
                }

                OmbPushManager activeManager;
                Vector entries;
                if (SettingsManager2.getInstance().isEnabled() && (entries = (activeManager = OmbServer.getInstance().getManager()).getActiveEntries()) != null && entries.size() > 0) {
                    if (screen.itemList == null) {
                        screen.createList();
                    }

                    for (int i = 0; i < entries.size(); ++i) {
                        PushRegistration entry = (PushRegistration) entries.elementAt(i);
                        int index;
                        if ((index = screen.indexOfItem(entry)) == -1) {
                            screen.appendItem(entry);
                        }

                        // In non-touch mode, row 0 is selected while nothing is selected.
                        if (screen.nonTouch && screen.itemList.getSelectedIndex() == -1) {
                            screen.itemList.selectItem(0);
                        }
                    }

                    Display display = Display.getDisplay(screen.midlet);
                    // If the menu is the current screen, this screen replaces it now that rows
                    // exist.
                    if (screen.menuScreen != null && display.getCurrent().equals(screen.menuScreen)) {
                        display.setCurrent(screen);
                    }

                    screen.itemList.notifyOwner();
                } else {
                    screen.showMenu(true);
                }

                manager.setDisplayListener((ItemSelectListener) this);
                manager.setLaunchListener((ItemOpenListener) this);
                manager.addListener(this);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Row height and padding come from theme integers. The cache holds the rows that fit plus two;
     * for example, height 320 with rows of 50 + 10 gives 320 / 60 + 2 = 7.
     */
    private void createList() {
        ResourceTable resources = ThemeResources.getInstance();
        int itemHeight = resources.getInt(16777216);
        int itemPadding = resources.getInt(16777217);
        this.itemStore = new ItemList2(itemHeight, itemPadding);
        this.itemList = new ItemList(2, this.itemStore, this);
        this.itemList.disableClipping(false);
        this.itemList.setItemCache(this.getHeight() / (itemHeight + itemPadding) + 2, false, true);
        this.itemList.setSize(0, 0);
        this.itemList.resize(this.getWidth(), this.getHeight());
        this.itemList.requestRefresh(true);
        this.itemList.setVisible(true);
        // Non-touch devices get key focus on the list and a Select command, which commandAction
        // routes to openItem.
        if (this.nonTouch) {
            this.itemList.disableWrapAround(false);
            this.itemList.markAutoSelect(true);
            this.itemList.markInteractive(true);
            this.itemList.setFocused(true);
            this.selectCommand = new Command(Strings.getString(30), 1, 1);
            this.addCommand(this.selectCommand);
        }

        this.setFlags(797);
        this.itemList.setSelectionListenerWithMask(this, 769);
        // Command type 2 is BACK and type 1 is SCREEN; the last argument orders the commands.
        this.backCommand = new Command(Strings.getString(34), 2, 0);
        this.addCommand(this.backCommand);
        this.optionsCommand = new Command(Strings.getString(28), 1, 1);
        this.addCommand(this.optionsCommand);
        this.sortCommand = new Command(Strings.getString(14), 1, 2);
        this.addCommand(this.sortCommand);
        this.infoCommand = new Command(Strings.getString(25), 1, 3);
        this.addCommand(this.infoCommand);
        this.setCommandListener(this);
        this.getContainer().addItem(this.itemList);
    }

    /**
     * Both the selection and the open callbacks from the manager go through upsertItem.
     */
    public final void onItemSelected(PushRegistration entry) {
        this.upsertItem(entry);
    }

    /**
     * Ignores null and registration type 0. It creates the list on first use and brings this
     * screen forward. A known appId has its row text refreshed and its index released; a new appId
     * is appended.
     */
    private void upsertItem(PushRegistration source) {
        if (source == null) {
            return;
        }

        if (source.getRegistrationType() == 0) {
            return;
        }

        Display display = Display.getDisplay(this.midlet);
        if (this.itemList == null) {
            display.setCurrent(this);
            this.createList();
        } else if (this.menuScreen != null && display.getCurrent().equals(this.menuScreen)) {
            display.setCurrent(this);
        }

        int index;
        if ((index = this.indexOfItem(source)) == -1) {
            this.appendItem(source);
            if (this.nonTouch && this.itemList.getSelectedIndex() == -1) {
                this.itemList.selectItem(0);
            }
        } else {
            ImageTextItem item = (ImageTextItem) this.itemStore.getItem(index);
            item.updateText(source);
            this.itemList.releaseCachedItem(index);
        }

        this.itemList.notifyOwner();
    }

    /**
     * Linear search that compares appId with RecordReader.objectsEqual. It returns -1 when the
     * entry is absent or before createList has run.
     */
    private int indexOfItem(PushRegistration source) {
        if (this.itemList != null) {
            for (int i = 0; i < this.itemStore.size(); ++i) {
                ImageTextItem item = (ImageTextItem) this.itemStore.getItem(i);
                String appId = source.getAppId();
                if (RecordReader.objectsEqual(appId, item.getSource().getAppId())) {
                    return i;
                }
            }
        }

        return -1;
    }

    public final void onSessionStart() {
    }

    public final void onSessionPause() {
    }

    public final void onSessionStop() {
    }

    /**
     * Only the record added in showNotify counts. The flag is set before notifyAll, so the woken
     * thread reads it on its recheck.
     */
    public final void onRecordSaved(long id) {
        if (this.recordId == id) {
            this.exitRequested = true;
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }
    }

    public final void activate() {
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    public final void onRefresh() {
    }

    /**
     * Removes the entry's row and releases list items from that index onward, because later rows
     * shift up; once no rows remain, the menu is shown.
     */
    public final void onRegistered(PushRegistration entry) {
        int index;
        if ((index = this.indexOfItem(entry)) != -1) {
            this.itemStore.removeItem(index);
            this.itemList.releaseItemsFrom(index);
            this.itemList.notifyOwner();
            if (this.itemStore.size() == 0) {
                this.showMenu(true);
            }
        }

    }

    /**
     * For a type above 0, a new appId is appended, its index is looked up again, that index is
     * released and, in non-touch mode, the row is selected. A known entry only brings the screen
     * forward. For other types, the menu is shown when the manager reports zero pending.
     */
    public final void onUnregistered(PushRegistration entry) {
        int type;
        if ((type = entry.getRegistrationType()) > 0) {
            if (this.itemList == null) {
                this.createList();
            }

            Display.getDisplay(this.midlet).setCurrent(this);
            int index;
            if ((index = this.indexOfItem(entry)) == -1) {
                this.appendItem(entry);
                index = this.indexOfItem(entry);
                this.itemList.releaseCachedItem(index);
                if (this.nonTouch) {
                    this.itemList.selectItem(index);
                }

                this.itemList.notifyOwner();
            }
        } else {
            int pending;
            if ((pending = OmbServer.getInstance().getManager().sumPending()) == 0) {
                this.showMenu(true);
            }
        }

    }

    /**
     * With no active entries, the list is emptied and the menu shown. Otherwise a listed entry is
     * removed, falling back to the menu if the store empties and reselecting row 0 on non-touch
     * devices. An unlisted entry brings the list forward when it has rows, or else shows an
     * existing menu that is not already current.
     */
    public final void onUpdated(PushRegistration entry) {
        OmbServer server;
        OmbPushManager manager = (server = OmbServer.getInstance()).getManager();
        int count;
        if (manager.countActive() == 0) {
            if (this.itemList != null) {
                // Clearing the selection before the store leaves no selected index pointing into
                // removed rows.
                this.itemList.selectItem(-1);
                this.itemList.onEvent();
                this.itemStore.clear();
            }
            this.showMenu(true);
        } else {
            int index;
            if ((index = this.indexOfItem(entry)) != -1) {
                Display.getDisplay(this.midlet).setCurrent(this);
                this.itemList.selectItem(-1);
                this.itemStore.removeItem(index);
                this.itemList.releaseItemsFrom(index);
                if ((count = this.itemStore.size()) == 0) {
                    this.showMenu(true);
                    return;
                }

                if (this.nonTouch) {
                    index = this.itemList.getSelectedIndex();
                    if (index == -1) {
                        this.itemList.selectItem(0);
                    }
                }

                this.notifyOwner();
            } else if (this.itemStore != null && (count = this.itemStore.size()) != 0) {
                Display.getDisplay(this.midlet).setCurrent(this);
            } else if (this.menuScreen != null) {
                if (!Display.getDisplay(this.midlet).getCurrent().equals(this.menuScreen)) {
                    this.showMenu(true);
                    return;
                }
            }
        }

    }

    public final void onItemOpened(PushRegistration entry) {
        this.upsertItem(entry);
    }
}
