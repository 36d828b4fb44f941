/*
 * Runs the application's lifecycle: it loads configuration, starts background services, decides
 * whether a launch is a foreground or background one, and may relaunch another application on its
 * own thread. It listens for the display turning on and off. On activation it may launch a single
 * pending push entry, request or prompt for an update, or show the main screen; on deactivation it
 * releases the screen and dialog. The `updatePending` flag, the lazily built screen and dialog,
 * and a queue of session tasks are shared between these callbacks. Queued tasks are resumed or
 * paused to follow the display state.
 */
package com.nokia.mid.appl.loco;

import com.nokia.mid.ui.lcdui.DisplayStateListener;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AppLauncher;
import unnamed.Callback;
import unnamed.ConnectionManager;
import unnamed.EntryListScreen;
import unnamed.LaunchController;
import unnamed.LaunchTask;
import unnamed.Listener;
import unnamed.MiscUtils;
import unnamed.NodeIterator;
import unnamed.NodeList;
import unnamed.OmbPushManager;
import unnamed.OmbServer;
import unnamed.PushRegistration;
import unnamed.RestartRequest;
import unnamed.SessionCallback;
import unnamed.StorageSetup;
import unnamed.ThemeResources;
import unnamed.UpdateDialog;

// $codepro.audit.disable

/**
 * Main application MIDlet.
 */
public final class LoCoMidlet extends MIDlet implements DisplayStateListener, Listener {
    private EntryListScreen mainScreen = null;
    private long startTime = System.currentTimeMillis();
    private boolean inBackground = false;
    /**
     * Zero means the display has not been activated since launch; `displayActive` sets it, and
     * `getForegroundTime` relies on that zero.
     */
    private long activeSince = 0;
    private NodeList taskQueue;
    private UpdateDialog session = null;
    /**
     * Static and public, so it can be set from outside this class; `displayActive` reads and
     * clears it.
     */
    public static boolean updatePending = false;

    public LoCoMidlet() {
        taskQueue = new NodeList();
        try {
            // A failed load is ignored, so construction still succeeds without the configuration.
            ThemeResources.loadClass("/config.dat");
        } catch (final IOException e) {
        }
    }

    /**
     * Returns the time since the MIDlet was started if it was launched in the background and its display has not been
     * activated since, OR -1 otherwise.
     */
    public final long getForegroundTime() {
        // Example: a background launch at 1000 ms, asked at 4000 ms before any activation, returns
        // 3000.
        if (inBackground && activeSince == 0) {
            return System.currentTimeMillis() - startTime;
        }
        return -1;
    }

    protected final void destroyApp(final boolean unconditional) {
        taskQueue.clear();
        AppLauncher.shutdown();
    }

    protected final void pauseApp() {
    }

    protected final void startApp() {
        final Display display = Display.getDisplay(this);
        // This registration is what causes `displayActive` and `displayInactive` to be called.
        LCDUIUtils.setDisplayStateListener(display, this); // listen for display turning on/off

        StorageSetup.ensureStorage();

        AppLauncher.start2(this);

        RestartRequest restart = RestartRequest.load();

        // determine if this launch is a background launch
        final String launchMode;
        // `&&` binds tighter than `||`, so this is a background launch if the launch-mode property
        // equals "bg" in any case, or if a saved restart request exists.
        final boolean autoLaunch = (launchMode = System.getProperty("com.nokia.notifications.LaunchMode")) != null && launchMode.equalsIgnoreCase("bg") || restart != null;
        // A foreground screen is shown only when the display is on and neither background
        // condition holds.
        if (LCDUIUtils.isDisplayActive(display) && !autoLaunch) {
            display.setCurrent(getMainScreen());
        } else {
            inBackground = true;
            LaunchController.launch(display);
        }

        final String restartVendor = System.getProperty("com.nokia.notifications.restart_vendor");
        final String restartName = System.getProperty("com.nokia.notifications.restart_name");
        int midletNumber = 0;
        String tempString = System.getProperty("com.nokia.notifications.restart_midletNumber");
        // A non-numeric property throws `NumberFormatException`, which ends `startApp` before any
        // restart is launched.
        if (tempString != null)
            midletNumber = Integer.parseInt(tempString);
        tempString = System.getProperty("com.nokia.notifications.restart_is_bg_app");
        boolean restartIsBgApp = false;
        if (tempString != null && tempString.equalsIgnoreCase("true")) {
            restartIsBgApp = true;
        }
        // Restart details from system properties take precedence over a saved restart request.
        if (restartVendor != null && restartName != null) {
            launchRestart(restartVendor, restartName, restartIsBgApp, midletNumber);
        } else if (restart != null) {
            launchRestart(restart.getHost(), restart.getToken(), restart.isEnabled(), restart.getCount());
        }
    }

    private void launchRestart(final String vendor, final String name, final boolean isBgApp, final int midletNumber) {
        // The task runs on its own thread, so `startApp` returns without waiting for it.
        final Thread restartTask = new Thread(new LaunchTask(this, isBgApp, name, vendor, midletNumber));
        restartTask.start();
    }

    public final EntryListScreen getMainScreen() {
        // `displayInactive` releases and clears the screen, so the next call builds a fresh one.
        if (mainScreen == null) {
            mainScreen = new EntryListScreen(this);
        }
        return mainScreen;
    }

    public final void displayActive(final Display display) {
        int attempts = 0;
        OmbServer server = OmbServer.getInstance();
        // Polls every 2 seconds; after 100 failed attempts (about 200 s) it returns without
        // recording activation or resuming tasks.
        while (server == null) {
            try {
                Thread.sleep(2000);
            } catch (final Exception e) {
            }
            server = OmbServer.getInstance();
            attempts++;
            if (attempts == 100 && server == null)
                return;
        }
        final OmbPushManager pm = OmbServer.getInstance().getManager();

        final Vector activeEntries = pm.getActiveEntries();
        final String prop = System.getProperty("com.nokia.mid.impl.isa.launch_state");
        if (prop!=null && 
            ("idle_prompt".equals(prop))){
            // With exactly one active entry whose badge update is allowed, that entry is launched
            // and the method returns early. In that case the other entries are not touched,
            // `activeSince` is not set and tasks stay paused.
            if(activeEntries != null && activeEntries.size() == 1){
                final PushRegistration pr = (PushRegistration) activeEntries.firstElement();
                if (pr.isBadgeUpdateAllowed()) {
                    pr.setBadgeUpdateAllowed(false);
                    pm.launchEntry(pr, false);
                    return;
                }
            }
            else{
                // The flag is cleared before the request, so the dialog branch below does not also
                // fire for this activation unless the request fails.
                if (updatePending) {
                    updatePending = false;
                    try {
                        platformRequest(MiscUtils.buildRequestUrl("http://update.push.example/dist/jad",
                            AppLauncher.getInstance().getConfigEntry(), ConnectionManager.getInstance().getAccessMode(), null,
                            -1));
                    }
                    catch(ConnectionNotFoundException nwException) {
                        // The flag is restored so the update dialog below is shown instead.
                        updatePending = true;
                    }
                }

            }
        }
        // Badge updates are turned off for every active entry once the display is active.
        if (activeEntries != null) {
            for (int i = 0; i < activeEntries.size(); i++) {
                PushRegistration pr = (PushRegistration) activeEntries.elementAt(i);
                pr.setBadgeUpdateAllowed(false);
            }
        }
        activeSince = System.currentTimeMillis(); // record time that display was activated
        // Still set only if the property was not "idle_prompt" or the request failed. The dialog
        // is then shown instead of the main screen and the flag is cleared.
        if (updatePending) {
            if (session == null) {
                session = new UpdateDialog(this);
            }
            session.showAlert();
            updatePending = false;
        }
        else {
            display.setCurrent(getMainScreen());
        }
        notifyTasks(true);
    }

    public final void displayInactive(final Display display) {
        // The dialog and screen are dropped on deactivation, and both are rebuilt lazily on the
        // next activation or update.
        if (session != null) {
            session.disposeCommands();
            session = null;
        }
        if (mainScreen != null) {
            mainScreen.release();
            mainScreen = null;
        }
        final Displayable currentDisplay = display.getCurrent();
        if (currentDisplay != null && currentDisplay instanceof Callback) {
            ((Callback) currentDisplay).onEvent();
        }

        notifyTasks(false);
    }

    public final void addTask(final SessionCallback task) {
        taskQueue.add(task);
        // Every queued task, not only the new one, is resumed or paused again to match the current
        // display state.
        notifyTasks(LCDUIUtils.isDisplayActive(Display.getDisplay(this)));
    }

    public final void removeTask(final SessionCallback task) {
        taskQueue.remove(task);
    }

    private void notifyTasks(final boolean active) {
        SessionCallback task = null;
        final NodeIterator iter = taskQueue.iterator();
        // The iterator signals the end by returning null, so a null task cannot be stored in the
        // queue usefully.
        while ((task = (SessionCallback) iter.next()) != null) {
            if (active) {
                task.resume();
            } else {
                task.pause();
            }
        }
    }

    public final void onUpdateAvailable() {
        // The dialog is reused if it already exists; `displayInactive` clears it.
        if (session == null)
            session = new UpdateDialog(this);
        session.show();
    }

}
