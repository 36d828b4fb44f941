/*
 * Keeps the device's push registrations, one entry per native app or web app, and carries each
 * incoming push message from arrival to badge, status indicator, tone, alert and app launch. The
 * entries vector is the shared state: it is loaded from two registration files when the singleton
 * is built, rewritten by saveRegistrations after changes, and guarded by synchronizing on the
 * vector itself. Messages are stored per app uid in the wakeup queue, whose sizes drive the badge
 * counts and the indicator. start must run before anything that schedules work or touches the
 * queue, because it creates the task runner and the wakeup queue. Deferred work is posted by
 * schedule as numbered OmbTask jobs, which reach private state through the static helpers that
 * take a manager. The manager also listens to sync, account, settings, server config, call and
 * suite events, and reacts by re-registering, removing or re-alerting entries.
 */
package unnamed;

import com.nokia.mid.appl.loco.LoCoMidlet;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.nokia.mid.ui.lcdui.Indicator;
import com.nokia.mid.ui.lcdui.IndicatorManager;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.content.ContentHandler;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Each SyncListener callback is handled here first and then forwarded to the listener passed to
 * start; startAuthenticator hands this object to the OmbAuthenticator it creates.
 */
public final class OmbPushManager implements SyncListener, Callback2, AccountListener, SettingsListener, ServerConfigListener, CallHandlingListener, StatusListener {
   private static final DebugLog DEBUG_LOG = null;
   private static OmbPushManager instance;
   public static int[] counters = new int[]{0, 0, 0};
   /**
    * Counts authentication-failure retries since the last sync start; onSyncStart sets it back to
    * 0, and onAuthFailure stops retrying once it reaches 3.
    */
   private int retryCount = 0;
   /**
    * Live registrations, native and web mixed, with natives first after loading. Most readers and
    * writers lock on this vector, and a failed load replaces it with an empty one.
    */
   private Vector entries;
   /**
    * Entries taken out of the live list when their suite was reported uninstalled or unavailable.
    * An Installed event for the same name and vendor moves them back, and removeEntry drops them
    * from here too.
    */
   private Vector pendingEntries;
   /**
    * Opened lazily by openSession and subscribed with this object; only touched while holding
    * registryLock.
    */
   private CameraService sessionHandle;
   /**
    * Connection opened by openNapiClient, with notifications sent to this object; guarded by
    * napiLock.
    */
   private CallHandlingConnection napiClient;
   /**
    * Current OmbAuthenticator, or null when none runs; replaced by startAuthenticator and stopped
    * by closeAlertSession.
    */
   private OmbAuthenticator ioTask;
   private SyncListener listener;
   private OmbServer queueManager;
   /**
    * True only after showIndicator appended the status indicator; hideIndicator clears it.
    */
   private boolean indicatorShown;
   private DelayedTaskRunner taskHandler;
   /**
    * Name and vendor of the suite most recently launched from an entry; when that suite exits,
    * onSuiteEvent clears them and may return to the main screen.
    */
   private String lastVendor = null;
   private String lastName = null;
   /**
    * Whether the main screen is shown again when the launched suite exits; set by launchEntry and
    * set back to true once that exit is handled.
    */
   private boolean displayPending = true;
   /**
    * When non-null, new messages are handed to this listener instead of an alert, and isForeground
    * reports false.
    */
   private ItemSelectListener displayListener = null;
   private ItemOpenListener launchListener = null;
   private LoCoMidlet midlet;
   /**
    * Per-app store of received messages, keyed by app uid. It is created in start, so it is null
    * before start or when its directory could not be opened.
    */
   private SettingsStore wakeupQueue;
   /**
    * True between call status 4 or 5 and status 6; while set, showAlert only remembers the entry
    * in pendingLaunch.
    */
   private boolean suspended = false;
   /**
    * The latest alert held back during a call; a newer one replaces it, and closeNapiClient drops
    * it.
    */
   private PushRegistration pendingLaunch = null;
   /**
    * An alert held back because its target app was in the foreground; it is shown when that app
    * exits or goes to the background.
    */
   private PushRegistration lastActive = null;
   /**
    * Name and vendor of the suite last reported launched or in the foreground; empty strings once
    * it exits or goes to the background.
    */
   private String activeId = "";
   private String activeVendor = "";
   private NodeList listenerList;
   private boolean started = false;
   private final Object registryLock = new Object();
   private final Object napiLock = new Object();
   /**
    * Time in milliseconds of the last alert tone, or -1 when none has played yet.
    */
   private long lastAlertTime = -1L;
   /**
    * App uids whose alerts were deferred because this MIDlet's display was active; created on
    * first use and drained by flushPendingLaunches.
    */
   private Vector pendingLaunchIds = null;
   /**
    * Started in start, then cancelled and cleared in shutdown.
    */
   private RegisteredAppsInstallationChecker heartbeat = null;

   /**
    * Creating the instance runs the constructor, which deletes the temporary directory and reads
    * both registration files from disk.
    */
   public static OmbPushManager getInstance() {
      if(instance == null) {
         instance = new OmbPushManager();
      }

      return instance;
   }

   private OmbPushManager() {
      this.entries = new Vector();
      this.listenerList = new NodeList();
      this.pendingEntries = new Vector();
      // The mb_tmp directory under the base path is deleted each time the singleton is built,
      // before the registrations are loaded.
      FileUtil.deleteDirectory(FileUtil.basePath + "mb_tmp/");
      this.loadRegistrations();
   }

   /**
    * All three arguments are required; any null throws NullPointerException before any state
    * changes.
    */
   final void start(SyncListener listener, OmbServer queueManager, LoCoMidlet midlet) {
      if(midlet != null && queueManager != null && listener != null) {
         this.taskHandler = new DelayedTaskRunner(5, "OmbPushRegistryTaskHandler");
         this.listener = listener;
         this.queueManager = queueManager;
         this.midlet = midlet;

         try {
            // An IOException here is swallowed and leaves wakeupQueue null.
            this.wakeupQueue = new SettingsStore(FileUtil.basePath + "wakeup_queue/");
         } catch (IOException e) {
         }

         this.heartbeat = new RegisteredAppsInstallationChecker(this);
         this.heartbeat.start();
         // Reloads counts, hidden flags and last titles from the queue into every entry;
         // updateIndicators then pushes the badge for each entry.
         this.refreshIndicator(true);
         this.updateIndicators(false);
         // These four registrations are undone in the same order by shutdown.
         SessionManager.getInstance().addListener(this);
         ServerConfigManager.getInstance().addListener(this);
         ConnectionController.getInstance().addListener(this);
         SettingsManager2.getInstance().addListener(this);
      } else {
         throw new NullPointerException();
      }
   }

   /**
    * Does nothing unless the global setting is on and at least one entry is enabled and
    * initialized. It then makes sure both platform connections are open and queues a registration
    * request on the controller for each such entry.
    */
   final void notifyReadyEntries() {
      if(this.countEnabled(false) > 0) {
         this.openSession();
         this.openNapiClient();
         ConnectionController controller;
         if((controller = ConnectionController.getInstance()) != null) {
            synchronized(this.entries) {
               for(int i = 0; i < this.entries.size(); ++i) {
                  PushRegistration entry;
                  if((entry = (PushRegistration)this.entries.elementAt(i)).isEnabled() && entry.isInitialized()) {
                     controller.addRequest(entry.toRegistrationInfo());
                  }
               }
            }
         }
      }

   }

   final OmbAuthenticator getIoTask() {
      return this.ioTask;
   }

   public final LoCoMidlet getMidlet() {
      return this.midlet;
   }

   /**
    * Reports the controller's connection state; assumes the controller singleton exists.
    */
   protected static boolean hasActiveNetwork() {
      return ConnectionController.getInstance().isConnected();
   }

   /**
    * Idempotent: a handle that is already open is kept. If create or subscribe throws,
    * closeSession releases whatever was created, so the handle ends up null and a later call tries
    * again.
    */
   private void openSession() {
      synchronized(this.registryLock) {
         if(this.sessionHandle == null) {
            try {
               this.sessionHandle = CameraService.create();
               this.sessionHandle.subscribe(this);
            } catch (Exception e) {
               this.closeSession();
            }
         }

      }
   }

   /**
    * Same pattern as openSession: an open client is reused, and it is closed and cleared again if
    * opening or subscribing fails.
    */
   private void openNapiClient() {
      synchronized(this.napiLock) {
         if(this.napiClient == null) {
            try {
               this.napiClient = CallHandlingConnection.openConnection("NAPI_CLIENT");
               this.napiClient.subscribeNotifications(this);
            } catch (Exception e) {
               this.closeNapiClient();
            }
         }

      }
   }

   /**
    * Also forgets any alert deferred by a call. close runs in the finally block, so the connection
    * is closed and cleared even when unsubscribing throws.
    */
   private void closeNapiClient() {
      synchronized(this.napiLock) {
         if(this.napiClient != null) {
            try {
               this.pendingLaunch = null;
               this.napiClient.unsubscribeNotifications();
            } catch (Exception e) {
            } finally {
               this.napiClient.close();
               this.napiClient = null;
            }
         }

      }
   }

   /**
    * Returns the connection config of the controller's current request sender, or null when there
    * is no sender.
    */
   private static ConnectionConfig findActiveEntry() {
      RequestSender sender = ConnectionController.getInstance().getController();
      ConnectionConfig config = null;
      if(sender != null) {
         config = sender.getConnectionConfig();
      }

      return config;
   }

   private void closeSession() {
      synchronized(this.registryLock) {
         if(this.sessionHandle != null) {
            this.sessionHandle.close();
            this.sessionHandle = null;
         }

      }
   }

   /**
    * Clears the listener list, detaches from all listener sources and closes the wakeup queue.
    * resetIndicators with force set then clears badges, resets requests, stops the authenticator
    * and closes both platform connections. Tone playback is stopped and the heartbeat cancelled
    * last.
    */
   public final void shutdown() {
      this.listenerList.clear();
      SessionManager.getInstance().removeListener(this);
      ServerConfigManager.getInstance().removeListener(this);
      ConnectionController.getInstance().removeListener(this);
      SettingsManager2.getInstance().removeListener(this);
      if(this.wakeupQueue != null) {
         this.wakeupQueue.close2();
      }

      this.resetIndicators(0, true);
      this.hideIndicator();
      TonePlayer.stopPlayback();
      this.heartbeat.cancel();
      this.heartbeat = null;
   }

   /**
    * Messages for unknown app ids, or for entries without a visible icon, are dropped. For a known
    * entry the title becomes its user key, the message is appended to that app's queue, and the
    * entry's count and hidden flag are reread from the queue before the badge is updated.
    */
   public final void handleMessage(ChannelMessage message) {
      PushRegistration entry;
      if((entry = this.findEntry(message.toApp)) != null && entry.isIconVisible()) {
         entry.setUserKey(message.title);

         try {
            int appUid = entry.getAppUid();
            entry.setRegistrationHandler(message);
            // An IOException from the queue ends handling here: no tone, alert or deferred launch
            // follows.
            this.wakeupQueue.append3(appUid, message);
            // The count is the queue size after the append, so a third stored message yields 3.
            entry.setRegistrationType(this.wakeupQueue.sizeOf(appUid));
            entry.setHidden(this.wakeupQueue.hasRecord(appUid));
            notifyIndicator(entry, false, (NotificationService)null);
            // Alert tone at most once every ten seconds
            if(entry.isAudioAlertEnabled() && message.isAlert && (this.lastAlertTime == -1L || System.currentTimeMillis() >= this.lastAlertTime + 10000L)) {
               // Example: with the last tone at 1000 ms, a message at 8000 ms stays silent because
               // 8000 is below 11000, while one at 11000 plays and moves the mark.
               TonePlayer.getInstance().playTone();
               this.lastAlertTime = System.currentTimeMillis();
            }

            // When this MIDlet's own display is showing, the alert is deferred for a later flush
            // instead of being shown over it.
            if(this.isForeground()) {
               this.queueLaunch(entry);
               return;
            }

            this.dispatchEntry(entry);
         } catch (IOException e) {
         }
      }
   }

   /**
    * Adds the entry's uid once and ignores duplicates. Only the addition that finds the list empty
    * schedules task 17 four seconds later. For example, a burst of messages for uids 5, 5 and 7
    * leaves the list as 5 and 7 with a single flush scheduled.
    */
   private void queueLaunch(PushRegistration entry) {
      if(this.pendingLaunchIds == null) {
         this.pendingLaunchIds = new Vector();
      }

      synchronized(this.pendingLaunchIds) {
         boolean wasEmpty = false;
         if(this.pendingLaunchIds.size() == 0) {
            wasEmpty = true;
         }

         Integer appUid = new Integer(entry.getAppUid());
         if(this.pendingLaunchIds.indexOf(appUid) == -1) {
            this.pendingLaunchIds.addElement(appUid);
         }

         if(wasEmpty) {
            this.schedule(17, (Object)null, 4000L);
         }

      }
   }

   /**
    * True only when no display listener is set and this MIDlet's display is active.
    */
   private boolean isForeground() {
      return this.displayListener == null && LCDUIUtils.isDisplayActive(Display.getDisplay(this.midlet));
   }

   /**
    * A display listener, when set, takes the entry instead of the built-in alert.
    */
   private void dispatchEntry(PushRegistration entry) {
      if(this.displayListener != null) {
         this.displayListener.onItemSelected(entry);
      } else {
         this.showAlert(entry);
      }

   }

   /**
    * Changes the menu badge only where the platform supports badges and the entry allows updates.
    * Native entries (kind 1) are badged by their own name, vendor and number. Other entries are
    * treated as web entries and badged on their launcher at MIDlet number 1, or not at all when
    * the launcher path is "N/A". The badge is removed when the entry is disabled, the count is 0
    * or clear is set; otherwise it is set.
    */
   private static void notifyIndicator(PushRegistration entry, boolean clear, NotificationService service) {
      if(MiscUtils.isBadgeSupported() && entry.isCanUpdateBadge()) {
         int count = entry.getRegistrationType();
         boolean hidden = entry.isHidden();
         ApplicationInfo info = null;
         if(entry.getRegistrationKind() == 1) {
            info = new ApplicationInfo(entry.getMidletName(), entry.getMidletVendor(), Integer.toString(entry.getMidletNo()));
         } else {
            WebAppRegistration webEntry;
            if(!(webEntry = (WebAppRegistration)entry).getLauncherPath().equals("N/A")) {
               info = new ApplicationInfo(webEntry.getLauncherMidletName(), webEntry.getLauncherMidletVendor(), Integer.toString(1));
            }
         }

         if(info != null) {
            if(!entry.isEnabled() || count == 0 || clear) {
               sendNotification(info, true, service, count, hidden);
               return;
            }

            if(entry.isEnabled() && count > 0) {
               // Example: an enabled entry with count 3 gets "3", or "*" when its hidden flag is
               // set.
               sendNotification(info, false, service, count, hidden);
            }
         }
      }

   }

   /**
    * Opens, and later closes, its own NotificationService only when none is passed in; a
    * caller-supplied service is left open so one service can serve a whole loop. Any exception is
    * swallowed and leaves the badge unchanged.
    */
   private static void sendNotification(ApplicationInfo info, boolean remove, NotificationService service, int count, boolean hidden) {
      boolean ownService = service == null;

      try {
         if(service == null) {
            service = NotificationService.getInstance();
         }

         if(remove) {
            service.removeMenuBadge(info);
         } else if(hidden) {
            service.setMenuBadge(info, "*");
         } else {
            service.setMenuBadge(info, String.valueOf(count));
         }
      } catch (Exception e) {
      } finally {
         if(ownService && service != null) {
            service.close();
         }

      }

   }

   /**
    * During a call the entry only replaces pendingLaunch. Otherwise, if the foreground suite is
    * the entry's app, or the base of a web entry, the entry is kept in lastActive until that suite
    * leaves the foreground. Entries with no stored messages show nothing.
    */
   private void showAlert(PushRegistration entry) {
      if(!this.suspended) {
         boolean belongsToActive = false;
         if(!MiscUtils.isBlank(this.activeId) || !MiscUtils.isBlank(this.activeVendor)) {
            if(entry.matchesMidlet(this.activeId, this.activeVendor)) {
               belongsToActive = true;
            } else if(entry instanceof WebAppRegistration && ((WebAppRegistration)entry).matchesBase(this.activeId, this.activeVendor)) {
               belongsToActive = true;
            }
         }

         if(belongsToActive) {
            this.lastActive = entry;
            return;
         }

         int count = entry.getRegistrationType();
         boolean hidden = entry.isHidden();
         if(count == 0) {
            return;
         }

         String name;
         String countText;
         // With no localized name, the text comes from string resource 4 with %U replaced by
         // "(...)" or by the count, or from resource 5 for a single message. With a name, it is
         // the name plus the count in parentheses, for example "Chat(2)", or "Chat(...)" when
         // hidden.
         if(MiscUtils.isBlank(name = entry.getLocalizedMidletName())) {
            String text = null;
            if(hidden) {
               text = TextUtils2.replaceAll(Strings.getString(4), "%U", "(...)");
            } else if(count > 1) {
               text = TextUtils2.replaceAll(Strings.getString(4), "%U", Integer.toString(count));
            } else if(count == 1) {
               text = Strings.getString(5);
            }

            countText = text;
         } else if(hidden) {
            countText = name + "(...)";
         } else {
            countText = name + "(" + count + ")";
         }

         // The alert shows the last message title on the first line and the count text below it.
         String alertText = entry.getUserKey() + "\n" + countText;
         Image icon = this.loadIcon(false, entry);
         // If the display became active meanwhile, the alert goes to the deferred queue instead.
         // Only an alert actually shown allows the idle-prompt launch of its entry (LoCoMidlet).
         if(LCDUIUtils.isDisplayActive(Display.getDisplay(this.midlet))) {
            this.queueLaunch(entry);
            return;
         }

         // Set just before the alert is shown, and never for alerts that were deferred.
         entry.setBadgeUpdateAllowed(true);
         LaunchController.show(Display.getDisplay(this.midlet), new MainScreen(), alertText, icon);
      } else {
         this.pendingLaunch = entry;
      }

   }

   /**
    * Native entries go through a persisted icon state. State 2 on entry is turned into 0, and
    * state 0 skips the lookup. State 1 becomes 2 and is saved before looking, and the outcome is
    * stored as 3 when an icon is found or 0 when not. So a lookup saved as 2 that never finished
    * is not tried again, while an Installed event, which sets state 1, makes the next call look
    * again. Web entries read their icon file. The default icon is used whenever no icon was
    * obtained.
    */
   public final Image loadIcon(boolean scale, PushRegistration entry) {
      Image icon = null;
      if(entry.getRegistrationKind() == 1) {
         if(entry.iconState == 2) {
            entry.iconState = 0;
         }

         if(entry.iconState != 0) {
            if(entry.iconState == 1) {
               entry.iconState = 2;
               this.saveQuietly();
            }

            boolean changed = false;
            // Sources are tried in this order: the icon file in the private directory next to the
            // stored JAD path, the same after taking a newer JAD path from the installed suite,
            // the icon of the entry's MIDlet number, and finally the suite icon.
            if(!MiscUtils.isBlank(entry.jadPath)) {
               icon = scaleImage(scale, readIconBytes(entry.jadPath));
            }

            try {
               MIDletSuite suite;
               if(icon == null && (suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite(entry.midletVendor, entry.midletName)) != null) {
                  String jadFilePath;
                  // A JAD path that differs only in letter case is not treated as a change.
                  if(!MiscUtils.isBlank(jadFilePath = suite.getJADFilePath()) && !jadFilePath.equalsIgnoreCase(entry.jadPath)) {
                     entry.jadPath = jadFilePath;
                     changed = true;
                     icon = scaleImage(scale, readIconBytes(entry.jadPath));
                  }

                  if(icon == null) {
                     icon = scaleImage(scale, suite.getIcon(entry.midletNo));
                  }

                  if(icon == null) {
                     icon = scaleImage(scale, suite.getIcon());
                  }
               }
            } catch (Throwable e) {
               // Any failure during the suite lookup, including errors, counts as no icon and ends
               // in state 0.
               icon = null;
            }

            if(icon != null) {
               if(entry.iconState != 3) {
                  entry.iconState = 3;
                  changed = true;
               }
            } else {
               entry.iconState = 0;
               changed = true;
            }

            if(changed) {
               this.saveQuietly();
            }
         }
      } else if(entry.getRegistrationKind() == 2 && entry instanceof WebAppRegistration) {
         try {
            WebAppRegistration webEntry;
            String iconPath;
            if((iconPath = (webEntry = (WebAppRegistration)entry).getApplicationIconPath()) != null) {
               icon = scaleImage(scale, FileUtil.readFileBytes(iconPath));
            }
         } catch (Throwable e) {
         }
      }

      if(icon == null) {
         icon = defaultIcon();
      }

      return icon;
   }

   /**
    * Decodes the bytes, returning null for null input or when decoding throws. With fitToTheme set
    * and the image wider or taller than the theme's maximum, it is resampled to exactly the
    * theme's width and height without keeping the aspect ratio. Smaller images are returned
    * unchanged.
    */
   private static Image scaleImage(boolean fitToTheme, byte[] data) {
      Image result = null;
      if(data != null) {
         try {
            Image image = Image.createImage(data, 0, data.length);
            if(fitToTheme) {
               ResourceTable theme;
               int maxWidth = (theme = ThemeResources.getInstance()).getInt(16777218);
               int maxHeight = theme.getInt(16777219);
               if(maxWidth < image.getWidth() || maxHeight < image.getHeight()) {
                  // Bilinear downscale; positions are 16.16 fixed point, weights are 0..16
                  int outHeight = maxHeight;
                  int outWidth = maxWidth;
                  int boxHeight = maxHeight;
                  int boxWidth = maxWidth;
                  Image source = image;
                  // The step spans the source width minus 2 over the output width minus 1, so the
                  // last sample and its right neighbour stay inside the row. Example: 40 source
                  // columns into 20 gives (38 << 16) / 19 = 131072, a step of 2.0 pixels.
                  int stepX = (image.getWidth() - 2 << 16) / (boxWidth < 2 ? 1 : boxWidth - 1);
                  int stepY = (source.getHeight() - 2 << 16) / (boxHeight < 2 ? 1 : boxHeight - 1);
                  int width = source.getWidth();
                  int pixelCount = outWidth * outHeight;
                  // Both offsets are 0 here because the box and output sizes are equal.
                  int offsetX = (boxWidth - outWidth) / 2;
                  int offsetY = (boxHeight - outHeight) / 2;
                  // Holds two adjacent source rows; the second row starts at index width.
                  int[] rows = new int[width * 2];
                  int[] pixels = new int[pixelCount];
                  int[] columnX = new int[outWidth];
                  int[] columnWeight = new int[outWidth];
                  int[] rowY = new int[outHeight];
                  int[] rowWeight = new int[outHeight];
                  // Sampling starts at 32768, half a pixel. Columns are filled from the last index
                  // down, so index outWidth - 1 gets the leftmost source position. The output loop
                  // also runs downward, which places that column first in the pixel array.
                  int position = 32768 + offsetX * stepX;

                  for(int x = outWidth - 1; x > 0; --x) {
                     columnX[x] = position >>> 16;
                     // The weight is the top four bits of the fraction; position 163840 (2.5)
                     // gives source column 2 and weight 8.
                     columnWeight[x] = position >> 12 & 0xf;
                     position += stepX;
                  }

                  // The slots the loop does not reach are patched here. The first output column
                  // takes its source column exactly, with weight 0. The last output column takes
                  // the right neighbour of the second-to-last sample fully, with weight 16.
                  columnX[0] = columnX[1];
                  columnWeight[outWidth - 1] = 0;
                  columnWeight[0] = 16;
                  position = 32768 + offsetY * stepY;

                  for(int y = outHeight - 1; y > 0; --y) {
                     rowY[y] = position >>> 16;
                     rowWeight[y] = position >> 12 & 0xf;
                     position += stepY;
                  }

                  // The last output row reads source rows height - 2 and height - 1 and takes the
                  // bottom one fully through weight 16; the first output row is forced to weight
                  // 0.
                  rowY[0] = source.getHeight() - 2;
                  rowWeight[outHeight - 1] = 0;
                  rowWeight[0] = 16;
                  int out = 0;

                  for(int y = outHeight - 1; y >= 0; --y) {
                     // Copies the two source rows starting at the sampled row into the buffer for
                     // this output row.
                     source.getRGB(rows, 0, width, 0, rowY[y], width, 2);
                     int weightY = rowWeight[y];
                     int inverseY = 16 - weightY;

                     for(int x = outWidth - 1; x >= 0; --x) {
                        int left = columnX[x];
                        int weightX = columnWeight[x];
                        int inverseX = 16 - weightX;
                        int below = left + width;
                        // Each channel is cut to its top four bits so that products with weights
                        // up to 16 stay inside their own byte. The horizontal blend is scaled back
                        // by 4 bits, the vertical blend restores 8-bit channels, and 0x07070707
                        // fills the low bits.
                        int blended = ((rows[left] >> 4 & 0xf0f0f0f) * inverseX + (rows[left + 1] >> 4 & 0xf0f0f0f) * weightX >> 4 & 0xf0f0f0f) * inverseY
                              + ((rows[below] >> 4 & 0xf0f0f0f) * inverseX + (rows[below + 1] >> 4 & 0xf0f0f0f) * weightX >> 4 & 0xf0f0f0f) * weightY | 0x7070707;
                        // Colour comes from the low 24 bits and alpha from the top byte of the
                        // blend; createRGBImage below keeps that alpha.
                        pixels[out] = blended & 0xffffff | (blended >>> 24) * 255 / 255 << 24;
                        ++out;
                     }
                  }

                  image = Image.createRGBImage(pixels, outWidth, outHeight, true);
               }
            }

            result = image;
         } catch (Throwable e) {
         }
      }

      return result;
   }

   /**
    * Looks only at JAD paths that contain a backslash. The private directory is the JAD path with
    * ".jad" replaced by "_private", and the first "*.icn" file listed there, hidden files
    * included, is read in full. Any failure, a missing directory or a missing icon file returns
    * null, and both stream and connection are closed on every path.
    */
   private static byte[] readIconBytes(String jadPath) {
      FileConnection connection = null;
      InputStream stream = null;
      byte[] data = null;

      try {
         if(jadPath.lastIndexOf(92) != -1) {
            String iconName = null;
            String privateDir;
            Enumeration icons;
            if((connection = (FileConnection)Connector.open(privateDir = FileUtil.toFileUrl(TextUtils2.replaceAll(jadPath, ".jad", "_private")), 1)).exists()
                  && (icons = connection.list("*.icn", true)).hasMoreElements()) {
               iconName = icons.nextElement().toString();
            }

            // The directory connection is closed before the icon file is opened on the same
            // variable.
            connection.close();
            if(iconName != null && (connection = (FileConnection)Connector.open(privateDir + "/" + iconName, 1)).exists()) {
               // The buffer is sized from available() and filled by a single read.
               data = new byte[(stream = connection.openInputStream()).available()];
               stream.read(data);
            }
         }
      } catch (Exception e) {
      } finally {
         FileUtil.closeQuietly(stream);
         FileUtil.closeQuietly(connection);
      }

      return data;
   }

   public static final Image defaultIcon() {
      return ResourceReader.loadImage("/default_list_icon.png");
   }

   /**
    * When the entry holds its last message and a push handler id, the content handler registry is
    * searched for that id under the web or native push type and invoked with the message id. If
    * there is no message or id, no handler matches, or any step throws, the app is started by a
    * platform launch request instead: through the browser for web entries, or by name, vendor and
    * number for native ones.
    */
   public final void launchEntry(PushRegistration entry, boolean displayPending) {
      // Read when the launched suite exits, to decide whether the main screen is shown again.
      this.displayPending = displayPending;
      Message lastMessage = entry.getRegistrationHandler();
      String handlerId = entry.lookupPushHandlerId();
      if(lastMessage != null && handlerId != null) {
         try {
            Registry registry = Registry.getRegistry("com.nokia.mid.appl.loco.LoCoMidlet");
            if(entry.getRegistrationKind() == 2) {
               ContentHandler[] handlers;
               if((handlers = registry.forType("webapp/vnd.nokia.push.notification")) != null) {
                  for(int i = 0; i < handlers.length; ++i) {
                     if(handlers[i].getID().equals(handlerId)) {
                        WebAppRegistration webEntry = (WebAppRegistration)entry;
                        ChannelMessage message = (ChannelMessage)lastMessage;
                        this.launchWebApp(registry, handlerId, message.msgId, webEntry.getAppId(), webEntry.getLaunchParameter());
                        // Set only after the invocation returned, so a failed invoke keeps the
                        // previous values and falls through to the platform request below.
                        this.lastName = entry.getMidletName();
                        this.lastVendor = entry.getMidletVendor();
                        return;
                     }
                  }
               }
            } else {
               ContentHandler[] handlers;
               if((handlers = registry.forType("application/vnd.nokia.push.notification")) != null) {
                  for(int i = 0; i < handlers.length; ++i) {
                     if(handlers[i].getID().equals(handlerId)) {
                        ChannelMessage message = (ChannelMessage)lastMessage;
                        this.launchSession(registry, handlerId, message.msgId);
                        this.lastName = entry.getMidletName();
                        this.lastVendor = entry.getMidletVendor();
                        return;
                     }
                  }
               }
            }
         } catch (Exception e) {
         }
      }

      if(entry.getRegistrationKind() == 2) {
         WebAppRegistration webEntry = (WebAppRegistration)entry;
         this.launchOperaMenu(webEntry.getMidletName(), webEntry.getMidletVendor(), webEntry.getLaunchParameter());
      } else {
         this.launchPreInstalledApp(entry.getMidletName(), entry.getMidletVendor(), entry.getMidletNo());
      }
   }

   /**
    * The handler receives the message id as a single argument prefixed with NNAId, and the launch
    * controller is released only once invoke has returned.
    */
   private void launchSession(Registry registry, String handlerId, String messageId) throws IOException {
      Invocation invocation = new Invocation();
      invocation.setType("application/vnd.nokia.push.notification");
      invocation.setID(handlerId);
      invocation.setArgs(new String[]{"id=NNAId:" + messageId});
      registry.invoke(invocation);
      LaunchController.release(this.midlet);
   }

   /**
    * Unlike launchSession, no type is set. The handler gets the message id and app id as arguments
    * and the launch parameter as the URL.
    */
   private void launchWebApp(Registry registry, String handlerId, String messageId, String appId, String url) throws IOException {
      Invocation invocation = new Invocation();
      invocation.setID(handlerId);
      invocation.setArgs(new String[]{"id=NNAId:" + messageId, "appId=" + appId});
      invocation.setURL(url);
      registry.invoke(invocation);
      LaunchController.release(this.midlet);
   }

   /**
    * Builds a localapp jam launch request for a fixed browser suite, whose launch URI is the
    * entry's launch parameter. The entry's own name and vendor, not the browser's, are recorded as
    * the last launch, and the launch controller is released whether or not the request succeeded.
    */
   private void launchOperaMenu(String name, String vendor, String url) {
      String browserName = "OviBrowser";
      String browserVendor = "Nokia";
      StringBuffer request;
      (request = new StringBuffer()).append("localapp://jam/launch?midlet-name=");
      request.append(browserName);
      request.append(";midlet-vendor=");
      request.append(browserVendor);
      request.append(";com.nokia.mid.impl.isa.launch_URI=");
      request.append(url);

      try {
         ((MIDlet)this.midlet).platformRequest(request.toString());
         this.lastName = name;
         this.lastVendor = vendor;
      } catch (Exception e) {
      } finally {
         LaunchController.release(this.midlet);
      }

   }

   /**
    * Builds a localapp jam launch request for the named suite and MIDlet number, marked as
    * launched by this code. lastName and lastVendor change only when the request did not throw,
    * while the release runs in every case.
    */
   private void launchPreInstalledApp(String name, String vendor, int midletNo) {
      StringBuffer request;
      (request = new StringBuffer()).append("localapp://jam/launch?midlet-name=");
      request.append(name);
      request.append(";midlet-vendor=");
      request.append(vendor);
      request.append(";midlet-n=");
      request.append(midletNo);
      request.append(";com.nokia.mid.mbe.launched=true");

      try {
         ((MIDlet)this.midlet).platformRequest(request.toString());
         this.lastName = name;
         this.lastVendor = vendor;
      } catch (Exception e) {
      } finally {
         LaunchController.release(this.midlet);
      }

   }

   /**
    * Returns a snapshot taken under the lock; later additions or removals do not change the
    * returned array.
    */
   public final PushRegistration[] getEntries() {
      PushRegistration[] result;
      synchronized(this.entries) {
         result = new PushRegistration[this.entries.size()];

         for(int i = 0; i < this.entries.size(); ++i) {
            result[i] = (PushRegistration)this.entries.elementAt(i);
         }

      }

      return result;
   }

   /**
    * Returns enabled entries that have at least one stored message, or null rather than an empty
    * vector when there are none.
    */
   public final Vector getActiveEntries() {
      Vector result = null;
      synchronized(this.entries) {
         for(int i = 0; i < this.entries.size(); ++i) {
            PushRegistration entry;
            if((entry = (PushRegistration)this.entries.elementAt(i)).isEnabled() && entry.getRegistrationType() > 0) {
               if(result == null) {
                  result = new Vector();
               }

               result.addElement(entry);
            }
         }
      }

      return result;
   }

   /**
    * Returns the first entry whose fingerprint equals the given one under
    * RecordReader.objectsEqual, or null.
    */
   public final PushRegistration findEntryById(String fingerprint) {
      synchronized(this.entries) {
         for(int i = 0; i < this.entries.size(); ++i) {
            PushRegistration entry;
            if(RecordReader.objectsEqual((Object)(entry = (PushRegistration)this.entries.elementAt(i)).getFingerprint(), (Object)fingerprint)) {
               return entry;
            }
         }

         return null;
      }
   }

   /**
    * Posts task 14 with no argument and no delay.
    */
   public final void scheduleRefresh() {
      this.schedule(14, (Object)null, 0L);
   }

   /**
    * Marks the entry initialized and tells listeners with event 3. For an enabled entry, it adds
    * the app id to the device info and, when that id was new and a connection exists, sends the
    * updated info; a protocol failure has already forced a logout inside checkResponse. It then
    * queues the registration request, recounts the entry from the queue, shows or hides the
    * indicator, and updates the badge.
    */
   private void onEntryActivated(PushRegistration entry) {
      entry.setInitialized(true);
      this.notifyListeners(entry, 3);
      if(entry.isEnabled() && entry.isInitialized()) {
         if(entry.isRequireUserAuth()) {
            this.isSessionActive();
         }

         if(DeviceInfoFeature.getInstance().add(entry.getAppId()) && ConnectionController.getInstance().isConnected()) {
            try {
               checkResponse();
            } catch (ProtocolException e) {
            }
         }

         ConnectionController.getInstance().addRequest(entry.toRegistrationInfo());
         if(this.countEnabled(false) == 0 && this.indicatorShown) {
            this.hideIndicator();
         } else {
            int appUid = entry.getAppUid();
            int count = this.wakeupQueue.sizeOf(appUid);
            entry.setRegistrationType(count);
            if(!this.indicatorShown && count > 0 && entry.isEnabled()) {
               this.showIndicator();
            }
         }

         notifyIndicator(entry, false, (NotificationService)null);
      }

   }

   /**
    * True when the active connection config uses account type 1; false when there is no config.
    */
   private boolean isSessionActive() {
      ConnectionConfig config;
      return (config = findActiveEntry()) != null && config.getAccountType() == 1;
   }

   /**
    * Sends the device info built for the current sender and expects event 6 back; any other event
    * raises a ProtocolException. A ProtocolException from the request or from this check forces a
    * logout before it is rethrown. Without a sender nothing is sent.
    */
   public static void checkResponse() throws ProtocolException {
      try {
         RequestSender sender;
         Event response;
         if((sender = ConnectionController.getInstance().getController()) != null
               && (response = sender.request(DeviceInfoFeature.getInstance().buildInfo(sender))).getEventId() != 6) {
            throw new ProtocolException("Unexpected response received");
         }
      } catch (ProtocolException e) {
         ConnectionController.getInstance().forceLogout();
         throw e;
      }
   }

   /**
    * Callers must hold the entries lock; nothing is saved here.
    */
   private void addEntryUnchecked(PushRegistration entry) {
      this.entries.addElement(entry);
   }

   private void removeEntryUnchecked(PushRegistration entry) {
      this.entries.removeElement(entry);
   }

   /**
    * The entry is written to disk right away. If saving fails, it is taken out again so memory and
    * file agree, and the exception propagates. Listeners hear event 1 only after a successful
    * save, outside the lock.
    */
   private void addEntry(PushRegistration entry) throws ReasonException {
      synchronized(this.entries) {
         this.addEntryUnchecked(entry);

         try {
            this.saveRegistrations();
         } catch (ReasonException e) {
            this.removeEntryUnchecked(entry);
            throw e;
         }
      }

      this.notifyListeners(entry, 1);
   }

   /**
    * Read without taking the entries lock.
    */
   public final int getEntryCount() {
      return this.entries.size();
   }

   public final int countActive() {
      return this.countEnabled(false);
   }

   /**
    * With ignoreSettings false, the result is 0 whenever the global setting is off, whatever the
    * entries say. Otherwise it counts entries that are both initialized and enabled.
    */
   private int countEnabled(boolean ignoreSettings) {
      if(!ignoreSettings && !SettingsManager2.getInstance().isEnabled()) {
         return 0;
      } else {
         int count = 0;
         synchronized(this.entries) {
            for(int i = 0; i < this.entries.size(); ++i) {
               PushRegistration entry;
               if((entry = (PushRegistration)this.entries.elementAt(i)).isInitialized() && entry.isEnabled()) {
                  ++count;
               }
            }
         }

         return count;
      }
   }

   /**
    * Adding a listener that is already present has no effect.
    */
   public final void addListener(PushRegistrationListener listener) {
      synchronized(this.listenerList) {
         if(!this.listenerList.contains(listener)) {
            this.listenerList.add(listener);
         }

      }
   }

   public final void removeListener(PushRegistrationListener listener) {
      this.listenerList.remove(listener);
   }

   /**
    * Event 1 calls onRefresh, 2 calls onRegistered, 3 calls onUnregistered and 4 calls onUpdated;
    * other codes call nothing. An exception from one listener is swallowed so the rest are still
    * notified.
    */
   private void notifyListeners(PushRegistration entry, int event) {
      NodeIterator iterator = this.listenerList.iterator();
      PushRegistrationListener listener;

      while((listener = (PushRegistrationListener)iterator.next()) != null) {
         try {
            switch(event) {
            case 1:
               listener.onRefresh();
               break;
            case 2:
               listener.onRegistered(entry);
               break;
            case 3:
               listener.onUnregistered(entry);
               break;
            case 4:
               listener.onUpdated(entry);
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Registration is refused with reason 19 when the controller is not in cell mode, and again
    * when the existing entry is disabled. An existing appId must belong to the same midlet name,
    * vendor and number, and a web registration must match a web entry, else reason 13. For non-web
    * apps, a service id already held by another midlet gives reason 14.
    */
   public final void registerEntry(String serviceId, String appId, String midletName, String midletVendor, int midletNo, String displayName, String description, boolean requireUserAuth, String webAppName, String applicationIconPath, String launchParameter, String launcherName, String launcherVendor, boolean isWebApp) throws ReasonException, IOException {
         ConnectionController controller;
         // Refused only when a controller exists and reports that it is not in cell mode.
         if((controller = ConnectionController.getInstance()) != null && !controller.isCellMode()) {
            throw new ReasonException(19);
         }

         PushRegistration entry = null;
         // A pending entry with the same app id, left by an uninstall, is removed completely, from
         // disk and queue as well, before the new registration is processed.
         synchronized(this.pendingEntries) {
            PushRegistration pending;
            if((pending = findEntryInVector(appId, this.pendingEntries)) != null) {
               this.removeEntry(pending);
            }
         }

         synchronized(this.entries) {
            PushRegistration existing;
            // An existing entry is reused only when it belongs to the same MIDlet. A web
            // re-registration also requires the stored entry to be a web entry, and a differing
            // launch parameter replaces the stored one.
            if((existing = this.findEntry(appId)) != null) {
               boolean mismatch = false;
               if(existing.matchesRegistration(midletVendor, midletName, midletNo)) {
                  if(isWebApp) {
                     if(existing instanceof WebAppRegistration) {
                        WebAppRegistration webEntry;
                        if((webEntry = (WebAppRegistration)existing).getLaunchParameter() != null && !webEntry.getLaunchParameter().equalsIgnoreCase(launchParameter)) {
                           webEntry.setLaunchParameter(launchParameter);
                        }
                     } else {
                        mismatch = true;
                     }
                  }
               } else {
                  mismatch = true;
               }

               if(mismatch) {
                  throw new ReasonException(13);
               }

               entry = existing;
            }

            PushRegistration sameService;
            // For native registrations, an entry already holding the same service id is reused
            // when it belongs to the same MIDlet, even if the app id lookup found a different one.
            if(!isWebApp && (sameService = this.findEntryByUrl(serviceId)) != null) {
               if(sameService.matchesRegistration(midletVendor, midletName, midletNo)) {
                  entry = sameService;
               } else if(sameService != null) {
                  throw new ReasonException(14);
               }
            }

            // Badges stay allowed unless the installed suite's JAD sets the badge-update attribute
            // to "false", ignoring case. The JAD path is kept whenever the suite was found, even
            // without that attribute, and any failure keeps the defaults.
            boolean canUpdateBadge = true;
            String jadPath = "";

            try {
               MIDletSuite suite;
               String badgeUpdate;
               if((suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite(midletVendor, midletName)) != null
                     && !MiscUtils.isBlank(badgeUpdate = FileUtil.readPropertyFromFile(jadPath = suite.getJADFilePath(), "Nokia-MIDlet-nna-badge-update"))
                     && badgeUpdate.equalsIgnoreCase("false")) {
                  canUpdateBadge = false;
               }
            } catch (Throwable e) {
            }

            if(entry == null) {
               // Registering a new entry switches the global setting on if it was off.
               OmbSettings settings = SettingsManager2.getInstance().getSettings();
               if(!settings.enabled) {
                  settings.enabled = true;
                  SettingsManager2.getInstance().setSettings(settings);
               }

               if(isWebApp) {
                  String launcherPath = "N/A";
                  String launcherMidletName = "";
                  String launcherMidletVendor = "";
                  // A launcher is resolved only when both its name and vendor are given. The name
                  // is URL-decoded as UTF-8, and the stored path is the launcher's JAD path
                  // without its four-character extension. Otherwise the launcher path stays "N/A",
                  // which later means no badge for this web entry.
                  if(!MiscUtils.isBlank(launcherName) && !MiscUtils.isBlank(launcherVendor)) {
                     try {
                        String decodedName = MiscUtils.urlDecode(launcherName, "UTF-8");
                        MIDletSuite launcherSuite;
                        if((launcherSuite = MIDletRegistry.getMIDletRegistry().findMIDletSuite(launcherVendor, decodedName)) != null) {
                           launcherPath = launcherSuite.getJADFilePath();
                           // strip the ".jad" extension
                           launcherPath = launcherPath.substring(0, launcherPath.length() - 4);
                           launcherMidletName = decodedName;
                           launcherMidletVendor = launcherVendor;
                        }
                     } catch (Throwable e) {
                     }
                  }

                  long registrationTime = (new Date()).getTime();
                  entry = new WebAppRegistration(serviceId, appId, midletName, midletVendor, midletNo, displayName, description, canUpdateBadge, webAppName, applicationIconPath, launchParameter, launcherPath, launcherMidletName, launcherMidletVendor, registrationTime, jadPath);
               } else {
                  entry = new PushRegistration(serviceId, appId, midletName, midletVendor, midletNo, displayName, description, canUpdateBadge, jadPath);
               }

               entry.setRequireUserAuth(requireUserAuth);
               this.addEntry(entry);
            } else {
               // Re-registering a disabled entry is refused with reason 19.
               if(!entry.isEnabled()) {
                  throw new ReasonException(19);
               }

               boolean changed = false;
               if(entry.requireUserAuth != requireUserAuth) {
                  entry.setRequireUserAuth(requireUserAuth);
                  changed = true;
               }

               if(isWebApp && entry instanceof WebAppRegistration) {
                  WebAppRegistration webEntry = (WebAppRegistration)entry;
                  // Every web re-registration refreshes the last-used date, which
                  // removeStaleEntries checks, and therefore always triggers a save.
                  long now = System.currentTimeMillis();
                  changed = true;
                  webEntry.setLastUsedDate(now);
               }

               if(entry.canUpdateBadge != canUpdateBadge) {
                  entry.setCanUpdateBadge(canUpdateBadge);
                  changed = true;
               }

               // A JAD path is filled in only when the entry had none.
               if(MiscUtils.isBlank(entry.jadPath) && !MiscUtils.isBlank(jadPath)) {
                  entry.jadPath = jadPath;
                  changed = true;
               }

               if(changed) {
                  synchronized(this.entries) {
                     this.saveRegistrations();
                  }
               }
            }
         }

         // Runs for new and reused entries alike, after the lock is released: both platform
         // connections are opened, the entry is flagged badgeUpdated, and its registration request
         // is queued.
         this.openSession();
         this.openNapiClient();
         entry.badgeUpdated = true;
         controller.addRequest(entry.toRegistrationInfo());
         // An entry that requires user authentication, on a live connection whose account type is
         // not 1, triggers a full sync and nothing else.
         if(requireUserAuth) {
            ConnectionConfig config = controller.getConnection();
            if(controller.isConnected() && config != null && config.getAccountType() != 1) {
               controller.requestSync();
               return;
            }
         }

         int state;
         // Controller state 2 posts task 8 and state 3 posts task 7 for this entry. State 1 starts
         // a connection, and any other state does nothing more.
         if((state = controller.getState()) == 2) {
            this.schedule(8, entry, 0L);
            return;
         }

         if(state == 3) {
            this.schedule(7, entry, 0L);
            return;
         }

         if(state == 1) {
            controller.connect();
         }
   }

   /**
    * Entries with a fingerprint and no pending refresh are handed to the authenticator's sync
    * queue, which requires an authenticator to exist. Other entries are activated when the global
    * setting is on. A badgeUpdated entry still in the live list then has the flag cleared, its
    * protocol session told it is connected, and stops being the held-back alert.
    */
   private void onEntryRequested(PushRegistration entry) {
      if(entry.hasFingerprint() && !entry.isPendingRefresh()) {
         this.ioTask.queueSync(entry);
         return;
      }

      if(SettingsManager2.getInstance().isEnabled()) {
         this.onEntryActivated(entry);
         if(entry.isBadgeUpdated() && this.findEntryByHandle(entry.getAppUid()) != null) {
            entry.badgeUpdated = false;
            ProtocolHandler handler;
            if((handler = this.queueManager.findSession(entry.getAppId())) != null) {
               handler.onConnected();
            }

            if(entry.equals(this.lastActive)) {
               this.lastActive = null;
            }
         }
      }
   }

   /**
    * Returns the first live entry with the given app uid, or null; used to check that the entry
    * was not removed in the meantime.
    */
   private PushRegistration findEntryByHandle(int appUid) {
      synchronized(this.entries) {
         for(int i = 0; i < this.entries.size(); ++i) {
            PushRegistration entry;
            if((entry = (PushRegistration)this.entries.elementAt(i)).getAppUid() == appUid) {
               return entry;
            }
         }

         return null;
      }
   }

   /**
    * Looks the app id up with matchesAppId and posts task 12 for it. The return value only says
    * whether an entry was found, not whether the task ran.
    */
   public final boolean launchByName(String appId) {
      PushRegistration entry;
      if((entry = this.findEntry(appId)) != null) {
         this.schedule(12, entry, 0L);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Posts task 9 with the entry and reason 0; updateBadges uses the same task with reason 4.
    */
   public final void queueRemoval(PushRegistration entry) {
      this.schedule(9, new Object[]{entry, new Integer(0)}, 0L);
   }

   /**
    * Under the lock, the app's queued messages are deleted, the entry is dropped from the pending
    * and live lists, the files are rewritten, and its key store is deleted when it has a
    * fingerprint. If saving fails, the entry goes back into the live list and the exception
    * propagates. Afterwards the indicator is recounted, the badge removed, the server side told
    * with reason 0, listeners sent event 2, and the app's protocol session told it is
    * disconnected.
    */
   private void removeEntry(PushRegistration entry) throws ReasonException {
      synchronized(this.entries) {
         try {
            this.wakeupQueue.remove(entry.getAppUid());
            this.pendingEntries.removeElement(entry);
            this.removeEntryUnchecked(entry);
            this.saveRegistrations();
            if(entry.hasFingerprint()) {
               (new EpkStore(entry.getAppUid())).delete();
            }
         } catch (ReasonException e) {
            this.addEntryUnchecked(entry);
            throw e;
         }
      }

      this.refreshIndicator(false);
      notifyIndicator(entry, true, (NotificationService)null);
      this.notifyEntryState(entry, 0);
      this.notifyListeners(entry, 2);
      ProtocolHandler handler = this.queueManager.findSession(entry.getAppId());

      // Any exception from the session is ignored, including the case where no session exists for
      // the app id.
      try {
         handler.onDisconnected();
      } catch (Exception e) {
      }

   }

   /**
    * The app id leaves the device info first, and the info is resent when the id was present and a
    * connection exists. If no enabled entries remain, everything is reset with the given reason
    * and the method returns without the terminate request or removeRequest. Otherwise, a connected
    * entry that has a fingerprint and is not flagged badgeUpdated gets a TerminateIq with a fresh
    * request id. Finally its request is removed from the controller with the reason.
    */
   private void notifyEntryState(PushRegistration entry, int reason) {
      try {
         if(DeviceInfoFeature.getInstance().remove(entry.getAppId()) && ConnectionController.getInstance().isConnected()) {
            checkResponse();
         }
      } catch (ProtocolException e) {
      }

      if(this.countEnabled(false) == 0) {
         this.resetIndicators(reason, false);
         return;
      }

      if(ConnectionController.getInstance().isConnected() && entry.hasFingerprint() && !entry.badgeUpdated) {
         entry.setPendingRefresh(false);
         ConnectionController controller;
         if((controller = ConnectionController.getInstance()).isConnected()) {
            RequestSender sender = controller.getController();
            TerminateIq request = new TerminateIq(entry.appId);
            request.id = RequestCache.nextId();
            // The access data is written into the request before sending; send errors are ignored.
            NodeConfigs.writeAccess(sender, request);

            try {
               sender.send(request);
            } catch (ProtocolException e) {
            }
         }
      }

      ConnectionController.getInstance().removeRequest(entry.toRegistrationInfo(), reason);
   }

   /**
    * Both lists are optional. Only entries whose flag differs are switched, and switching also
    * sets or clears the initialized flag. After saving, the global setting is turned on when any
    * entry is enabled and off when none is; the count ignores the setting itself. Every entry in
    * the enabled list then gets task 10, and every entry in the disabled list gets task 9 with
    * reason 4, whether or not its flag changed.
    */
   public final void updateBadges(Vector enabledEntries, Vector disabledEntries) {
      if(enabledEntries != null && enabledEntries.size() > 0) {
         for(int i = 0; i < enabledEntries.size(); ++i) {
            PushRegistration entry;
            if(!(entry = (PushRegistration)enabledEntries.elementAt(i)).isEnabled()) {
               entry.setEnabled(true);
               entry.setInitialized(true);
            }
         }
      }

      if(disabledEntries != null && disabledEntries.size() > 0) {
         for(int i = 0; i < disabledEntries.size(); ++i) {
            PushRegistration entry;
            if((entry = (PushRegistration)disabledEntries.elementAt(i)).isEnabled()) {
               entry.setEnabled(false);
               entry.setInitialized(false);
            }
         }
      }

      this.saveQuietly();
      OmbSettings settings = SettingsManager2.getInstance().getSettings();
      if(OmbServer.getInstance().getManager().countEnabled(true) > 0) {
         if(!settings.enabled) {
            settings.enabled = true;
            SettingsManager2.getInstance().setSettings(settings);
         }
      } else if(settings.enabled) {
         settings.enabled = false;
         SettingsManager2.getInstance().setSettings(settings);
      }

      if(enabledEntries != null) {
         for(int i = 0; i < enabledEntries.size(); ++i) {
            this.schedule(10, (PushRegistration)enabledEntries.elementAt(i), 0L);
         }
      }

      if(disabledEntries != null) {
         for(int i = 0; i < disabledEntries.size(); ++i) {
            PushRegistration entry = (PushRegistration)disabledEntries.elementAt(i);
            this.schedule(9, new Object[]{entry, new Integer(4)}, 0L);
         }
      }

   }

   /**
    * Hides the indicator, clears every badge, resets the controller's requests with the reason and
    * stops the authenticator. The platform connections are closed only when forced or when no
    * entries remain.
    */
   private void resetIndicators(int reason, boolean force) {
      if(this.indicatorShown) {
         this.hideIndicator();
      }

      this.updateIndicators(true);
      ConnectionController controller;
      if((controller = ConnectionController.getInstance()) != null) {
         controller.resetRequests(reason);
      }

      this.closeAlertSession();
      if(force || this.entries.size() == 0) {
         this.closeSession();
         this.closeNapiClient();
      }

   }

   /**
    * One NotificationService serves the whole loop and is closed at the end. An exception stops
    * the loop and leaves the remaining badges unchanged.
    */
   private void updateIndicators(boolean clear) {
      if(MiscUtils.isBadgeSupported()) {
         NotificationService service = null;

         try {
            service = NotificationService.getInstance();
            synchronized(this.entries) {
               for(int i = 0; i < this.entries.size(); ++i) {
                  notifyIndicator((PushRegistration)this.entries.elementAt(i), clear, service);
               }
            }
         } catch (Exception e) {
         } finally {
            if(service != null) {
               service.close();
            }

         }

      }
   }

   /**
    * Delivers the app's stored messages to the handler. It then clears the record flag and hidden
    * state even when delivery failed, recounts the indicator and refreshes the badge. Handlers for
    * unknown app ids are ignored.
    */
   public final void onTaskChanged(ProtocolHandler handler) {
      PushRegistration entry;
      if((entry = this.findEntry(handler.getAppId())) != null) {
         try {
            this.wakeupQueue.dispatchRecords(entry.getAppUid(), handler);
         } catch (Exception e) {
         }

         this.wakeupQueue.setRecordFlag(entry.getAppUid(), false);
         entry.setHidden(false);
         this.refreshIndicator(false);
         notifyIndicator(entry, false, (NotificationService)null);
      }

   }

   private PushRegistration findEntryByIndex(int appUid) {
      synchronized(this.entries) {
         for(int i = 0; i < this.entries.size(); ++i) {
            PushRegistration entry;
            if((entry = (PushRegistration)this.entries.elementAt(i)).getAppUid() == appUid) {
               return entry;
            }
         }

         return null;
      }
   }

   /**
    * Matches with matchesAppId under the entries lock; returns null when nothing matches.
    */
   public final PushRegistration findEntry(String appId) {
      PushRegistration entry;
      synchronized(this.entries) {
         entry = findEntryInVector(appId, this.entries);
      }

      return entry;
   }

   /**
    * Takes no lock of its own; callers decide which lock covers the vector they pass.
    */
   private static PushRegistration findEntryInVector(String appId, Vector list) {
      for(int i = 0; i < list.size(); ++i) {
         PushRegistration entry;
         if((entry = (PushRegistration)list.elementAt(i)).matchesAppId(appId)) {
            return entry;
         }
      }

      return null;
   }

   /**
    * Returns the first entry whose service id equals the given one under
    * RecordReader.objectsEqual, or null.
    */
   private PushRegistration findEntryByUrl(String serviceId) {
      synchronized(this.entries) {
         for(int i = 0; i < this.entries.size(); ++i) {
            PushRegistration entry;
            if(RecordReader.objectsEqual((Object)(entry = (PushRegistration)this.entries.elementAt(i)).getServiceId(), (Object)serviceId)) {
               return entry;
            }
         }

         return null;
      }
   }

   private Vector findEntriesByIds(String name, String vendor) {
      Vector result;
      synchronized(this.entries) {
         result = findEntriesInVector(name, vendor, this.entries);
      }

      return result;
   }

   /**
    * Collects the entries that matchesMidlet accepts for this name and vendor; returns null rather
    * than an empty vector when none match.
    */
   private static Vector findEntriesInVector(String name, String vendor, Vector list) {
      Vector result = null;

      for(int i = 0; i < list.size(); ++i) {
         PushRegistration entry;
         if((entry = (PushRegistration)list.elementAt(i)).matchesMidlet(name, vendor)) {
            if(result == null) {
               result = new Vector();
            }

            result.addElement(entry);
         }
      }

      return result;
   }

   /**
    * Reads native registrations first and web ones second, from two files sharing the same header
    * constant, so natives come first in the list. Each item passes through reviveEntry, and the
    * files are rewritten once if any item changed. Any exception, even after some items were
    * added, leaves an empty list.
    */
   private void loadRegistrations() {
      try {
         ResourceReader reader = new ResourceReader(this);
         Vector registrations = FileUtil.readObjectsWithHeader(getRegistrationsPath(), PushRegistration.class, true, -889197890, reader, 512);
         Vector webRegistrations = FileUtil.readObjectsWithHeader(getWebRegistrationsPath(), WebAppRegistration.class, true, -889197890, reader, 512);
         boolean revived = false;
         Enumeration items = registrations.elements();

         while(items.hasMoreElements()) {
            Object item;
            if(reviveEntry(item = items.nextElement())) {
               revived = true;
            }

            this.entries.addElement(item);
         }

         Enumeration webItems = webRegistrations.elements();

         while(webItems.hasMoreElements()) {
            Object item;
            if(reviveEntry(item = webItems.nextElement())) {
               revived = true;
            }

            this.entries.addElement(item);
         }

         if(revived) {
            synchronized(this.entries) {
               this.saveRegistrations();
            }
         }
      } catch (Exception e) {
         this.entries = new Vector();
      }

   }

   /**
    * Entries not yet marked as checked get badge updates switched on and the mark set, so this
    * happens once per entry. Items that are not PushRegistration objects are left alone and
    * reported as unchanged.
    */
   private static boolean reviveEntry(Object item) {
      PushRegistration entry = null;
      if(item instanceof PushRegistration) {
         entry = (PushRegistration)item;
      }

      boolean changed = false;
      if(entry != null && !entry.isCanUpdateBadgeChecked()) {
         entry.setCanUpdateBadge(true);
         entry.markCanUpdateBadgeChecked(true);
         changed = true;
      }

      return changed;
   }

   /**
    * Opens and closes its own service on each call; any exception counts as not registered.
    */
   public static boolean isRegistered(PushRegistration entry) {
      CameraService service = null;

      try {
         service = CameraService.create();
         return service.hasApplication(AppKey.create(entry.getMidletName(), entry.getMidletVendor()));
      } catch (Exception e) {
         return false;
      } finally {
         if(service != null) {
            service.close();
         }

      }
   }

   private static String getRegistrationsPath() {
      return FileUtil.basePath + "omb_registrations.dat";
   }

   private static String getWebRegistrationsPath() {
      return FileUtil.basePath + "omb_web_registrations.dat";
   }

   /**
    * Save failures are ignored, and the in-memory state is kept as it is.
    */
   private void saveQuietly() {
      try {
         this.saveRegistrations();
      } catch (Exception e) {
      }

   }

   /**
    * Takes no lock; saveRegistrations calls it while holding the entries lock.
    */
   private Vector filterByType(int kind) {
      Vector result = new Vector();

      for(int i = 0; i < this.entries.size(); ++i) {
         PushRegistration entry;
         if((entry = (PushRegistration)this.entries.elementAt(i)).getRegistrationKind() == kind) {
            result.addElement(entry);
         }
      }

      return result;
   }

   /**
    * The header is three bytes taken from the launcher's config keys, each written with writeByte
    * so only its low 8 bits are kept. Native and web entries go to their own files with that
    * header, and an IOException from either write becomes reason 15.
    */
   public final void saveRegistrations() throws ReasonException {
      synchronized(this.entries) {
         try {
            int[] configKeys = AppLauncher.getInstance().getConfigKeys();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(3);
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeByte(configKeys[0]);
            output.writeByte(configKeys[1]);
            output.writeByte(configKeys[2]);
            output.flush();
            byte[] header = bytes.toByteArray();
            FileUtil.writeObjectsWithHeader(this.filterByType(1), getRegistrationsPath(), -889197890, header, 512);
            FileUtil.writeObjectsWithHeader(this.filterByType(2), getWebRegistrationsPath(), -889197890, header, 512);
         } catch (IOException e) {
            throw new ReasonException(15);
         }
      }
   }

   /**
    * Launched or SwitchedToForeground records the foreground suite. Exited or SwitchedToBackground
    * clears it and completes a launch or a held-back alert for that suite. Uninstalled or
    * Unavailable moves matching entries to the pending list and posts task 5 for each after 60000
    * ms. Installed brings pending entries back and sets icon state 1 on every match so loadIcon
    * looks again. Other events and a null app are ignored.
    */
   public final void onSuiteEvent(String event, ApplicationData app) {
      if(app != null) {
         if("Launched".equalsIgnoreCase(event) || "SwitchedToForeground".equalsIgnoreCase(event)) {
            this.activeId = app.name;
            this.activeVendor = app.vendor;
            return;
         }

         if(!"Exited".equalsIgnoreCase(event) && !"SwitchedToBackground".equalsIgnoreCase(event)) {
            if("Uninstalled".equalsIgnoreCase(event) || "Unavailable".equalsIgnoreCase(event)) {
               try {
                  synchronized(this.entries) {
                     Vector matches;
                     if((matches = this.findEntriesByIds(app.name, app.vendor)) != null) {
                        for(int i = 0; i < matches.size(); ++i) {
                           PushRegistration entry = (PushRegistration)matches.elementAt(i);
                           this.removeEntryUnchecked(entry);
                           // Entries moved here stay in the files, since nothing is saved in this
                           // branch.
                           this.pendingEntries.addElement(entry);
                           this.schedule(5, entry, 60000L);
                        }
                     }
                  }
               } catch (Exception e) {
               }

               return;
            }

            if("Installed".equalsIgnoreCase(event)) {
               try {
                  String name = app.name;
                  String vendor = app.vendor;
                  Vector restored;
                  if((restored = findEntriesInVector(name, vendor, this.pendingEntries)) != null) {
                     synchronized(this.entries) {
                        for(int i = 0; i < restored.size(); ++i) {
                           PushRegistration entry = (PushRegistration)restored.elementAt(i);
                           this.pendingEntries.removeElement(entry);
                           this.addEntryUnchecked(entry);
                           // Only enabled and initialized entries get their registration request
                           // queued again.
                           if(entry.isEnabled() && entry.isInitialized()) {
                              ConnectionController.getInstance().addRequest(entry.toRegistrationInfo());
                           }
                        }
                     }
                  }

                  Vector matches;
                  if((matches = this.findEntriesByIds(name, vendor)) != null) {
                     boolean changed = false;

                     for(int i = 0; i < matches.size(); ++i) {
                        PushRegistration entry;
                        if((entry = (PushRegistration)matches.elementAt(i)).getIconState() != 1) {
                           entry.setIconStateValue(1);
                           changed = true;
                        }
                     }

                     if(changed) {
                        this.saveRegistrations();
                     }
                  }
               } catch (Exception e) {
               }
            }
         } else {
            this.activeId = "";
            this.activeVendor = "";
            String name = app.name;
            String vendor = app.vendor;
            // The main screen is shown only when the exiting suite is the one launched from an
            // entry, and only if launchEntry asked for it.
            if(RecordReader.objectsEqual((Object)this.lastName, (Object)name) && RecordReader.objectsEqual((Object)this.lastVendor, (Object)vendor)) {
               this.lastName = null;
               this.lastVendor = null;
               if(this.displayPending) {
                  LaunchController.show(Display.getDisplay(this.midlet), new MainScreen());
               }

               this.displayPending = true;
            }

            // An alert held back for this suite is shown now; a direct match is checked first,
            // then the base of a web entry.
            if(this.lastActive != null && this.lastActive.matchesMidlet(name, vendor)) {
               this.showAlert(this.lastActive);
               this.lastActive = null;
            } else if(this.lastActive != null && this.lastActive instanceof WebAppRegistration && ((WebAppRegistration)this.lastActive).matchesBase(name, vendor)) {
               this.showAlert(this.lastActive);
               this.lastActive = null;
            }
         }
      }
   }

   /**
    * Recounts the indicator, then passes the entry with the given uid, which may be null, to the
    * launch listener if one is set.
    */
   final void onWakeupFired(int appUid) {
      this.refreshIndicator(false);
      if(this.launchListener != null) {
         this.launchListener.onItemOpened(this.findEntryByIndex(appUid));
      }

   }

   /**
    * Reloads every entry's count from the wakeup queue, and the hidden flag and last title too when
    * readFlags is set. The indicator stays visible only while some enabled entry has messages. Example: 2
    * enabled and 3 disabled messages give total 5 and disabled 3, so it is shown; with only the 3
    * disabled ones it is hidden.
    */
   private void refreshIndicator(boolean readFlags) {
      boolean hasMessages = false;
      // With no enabled entries, the indicator is hidden at once without reloading counts from the
      // queue.
      if(this.countEnabled(false) == 0 && this.indicatorShown) {
         this.hideIndicator();
         return;
      }

      int disabledCount = 0;
      int totalCount = 0;
      synchronized(this.entries) {
         for(int i = 0; i < this.entries.size(); ++i) {
            PushRegistration entry;
            int appUid = (entry = (PushRegistration)this.entries.elementAt(i)).getAppUid();
            int count = this.wakeupQueue.sizeOf(appUid);
            entry.setRegistrationType(count);
            if(readFlags) {
               entry.setHidden(this.wakeupQueue.hasRecord(appUid));
               entry.setUserKey(this.wakeupQueue.readText(appUid));
            }

            if(count > 0) {
               hasMessages = true;
               totalCount += count;
               if(!entry.isEnabled()) {
                  disabledCount += count;
               }
            }
         }
      }

      // With no stored messages at all, both totals are 0 and the indicator is hidden even if it
      // was shown.
      if(disabledCount != totalCount && (!this.indicatorShown || hasMessages)) {
         if(!this.indicatorShown && hasMessages) {
            this.showIndicator();
         }

         return;
      }

      this.hideIndicator();
   }

   /**
    * If the icon image cannot be loaded, indicatorShown stays false so a later refresh tries
    * again.
    */
   private void showIndicator() {
      try {
         Image image = Image.createImage("/status_icon.png");
         Indicator indicator = new Indicator(1, image);
         IndicatorManager.getIndicatorManager().appendIndicator(indicator, true);
         this.indicatorShown = true;
      } catch (IOException e) {
      }

   }

   /**
    * Shuts down the whole indicator manager rather than removing a single indicator, and clears
    * the flag unconditionally.
    */
   private void hideIndicator() {
      IndicatorManager.getIndicatorManager().shutdownIndicatorManager();
      this.indicatorShown = false;
   }

   /**
    * Index 0 counts entries that require user authentication; index 1 counts the rest.
    */
   public final int[] countByStatus() {
      int[] counts = new int[]{0, 0};
      synchronized(this.entries) {
         for(int i = 0; i < this.entries.size(); ++i) {
            PushRegistration entry;
            if((entry = (PushRegistration)this.entries.elementAt(i)).isRequireUserAuth()) {
               ++counts[0];
            } else {
               ++counts[1];
            }
         }
      }

      return counts;
   }

   public final long getEarliestTime() {
      long earliest = 0L;
      synchronized(this.entries) {
         for(int i = 0; i < this.entries.size(); ++i) {
            PushRegistration entry;
            long time;
            // The first entry seeds the minimum; with no entries the result is 0.
            if((time = (entry = (PushRegistration)this.entries.elementAt(i)).getReceiveAtLatest()) < earliest || i == 0) {
               // Example: entries with times 500, 300 and 800 give 300.
               earliest = time;
            }
         }
      }

      return earliest;
   }

   public final void setDisplayListener(ItemSelectListener listener) {
      this.displayListener = listener;
   }

   public final void setLaunchListener(ItemOpenListener listener) {
      this.launchListener = listener;
   }

   /**
    * True when an active connection exists, its client info matches the active server config, and
    * its account is the session manager's active account.
    */
   final boolean shouldSuppress() {
      ServerConfig activeConfig = ServerConfigManager.getInstance().getActiveConfig();
      ConnectionConfig config;
      return (config = findActiveEntry()) != null && activeConfig.matchesName(config.getClientInfo()) && isCurrentEntry();
   }

   /**
    * False when the controller has no account id or the session manager has no active entry.
    */
   private static boolean isCurrentEntry() {
      Integer accountId;
      if((accountId = ConnectionController.getInstance().getAccountId()) != null) {
         Account active;
         return (active = SessionManager.getInstance().getActiveEntry()) != null && active.getAccountId() == accountId.intValue();
      } else {
         return false;
      }
   }

   /**
    * Any added account posts task 13 with argument 1.
    */
   public final void onAccountAdded(Account account) {
      this.schedule(13, new Integer(1), 0L);
   }

   public final void onAccountRemoved(Account account) {
   }

   /**
    * Acts only when the controller's account is no longer the active one. A live connection posts
    * task 13 with reason 6, or 7 when moving from an account of type 2 to one of type 1. Task 2
    * with the controller's account id and task 1 are then posted.
    */
   public final void onAccountChanged(Account previous, Account current) {
      if(!isCurrentEntry()) {
         if(ConnectionController.getInstance().isConnected()) {
            int reason = 6;
            if(previous != null && current != null && previous.getAccountType() == 2 && current.getAccountType() == 1) {
               reason = 7;
            }

            this.schedule(13, new Integer(reason), 0L);
         }

         this.schedule(2, ConnectionController.getInstance().getAccountId(), 0L);
         this.schedule(1, (Object)null, 0L);
      }

   }

   public final void onActiveConfigChanged(ServerConfig oldConfig, ServerConfig newConfig) {
      // A null new config counts as a different domain.
      boolean sameDomain = newConfig != null && RecordReader.objectsEqual((Object)oldConfig.getDomain(), (Object)newConfig.getDomain());
      if(!sameDomain) {
         this.schedule(2, (Object)null, 0L);
      }

      // The wakeup queue is reset on every config change, including changes within the same
      // domain.
      this.wakeupQueue.reset();
   }

   /**
    * Requires start to have created the task runner; the delay is in milliseconds.
    */
   final void schedule(int task, Object argument, long delay) {
      this.taskHandler.schedule(new OmbTask(this, task, argument), delay);
   }

   /**
    * Totals stored messages over enabled entries only.
    */
   public final int sumPending() {
      int total = 0;
      synchronized(this.entries) {
         for(int i = 0; i < this.entries.size(); ++i) {
            PushRegistration entry;
            if((entry = (PushRegistration)this.entries.elementAt(i)).isEnabled()) {
               total += entry.getRegistrationType();
            }
         }
      }

      return total;
   }

   /**
    * Statuses 4 and 5 suspend the sender and defer alerts. Status 6 resumes, shows the alert
    * deferred during the call and, on a GPRS bearer, asks the controller to check connectivity.
    * Other statuses change nothing.
    */
   public final void onCallStatus(int status) {
      if(status != 4 && status != 5) {
         if(status == 6) {
            this.suspended = false;
            if(this.pendingLaunch != null) {
               this.showAlert(this.pendingLaunch);
               this.pendingLaunch = null;
            }

            if(MiscUtils.isGprsBearer()) {
               ConnectionController.getInstance().checkConnectivity(true);
            }
         }
      } else {
         this.suspended = true;
         RequestSender sender;
         if((sender = ConnectionController.getInstance().getController()) != null) {
            sender.suspend();
         }
      }

   }

   public final void onVmbxInfo() {
   }

   /**
    * State 3 posts task 6, and state 1 stops the authenticator and unregisters the server
    * listeners; other states are ignored.
    */
   public final void onChange(int state, int detail) {
      if(state == 3) {
         this.schedule(6, (Object)null, 0L);
      } else if(state == 1) {
         this.closeAlertSession();
         this.queueManager.unregisterListeners();
      }

   }

   /**
    * A new sync restarts the retry budget that onAuthFailure uses.
    */
   public final void onSyncStart() {
      this.retryCount = 0;
      if(this.listener != null) {
         this.listener.onSyncStart();
      }

   }

   /**
    * The post-sync work runs only for the first end after startAuthenticator set started. It
    * rebuilds the device info from the active stack name and the app ids of enabled entries that
    * are initialized or badgeUpdated, leaving out entries that require user authentication unless
    * the session is active. The change is logged and the info sent. Task 7 is then posted for each
    * badgeUpdated entry, followed by task 3. The outer listener is told in every case.
    */
   public final void onSyncEnd() {
      if(this.started) {
         this.started = false;
         this.queueManager.registerListeners();

         try {
            PushRegistration[] all = this.getEntries();
            DeviceInfoFeature feature = DeviceInfoFeature.getInstance();
            boolean sessionActive = this.isSessionActive();
            String previousInfo = feature.getDeviceInfo();
            feature.clear();
            ConnectionConfig config;
            if((config = findActiveEntry()) != null) {
               feature.add(config.getClientInfo().getStackName());
            }

            for(int i = 0; i < all.length; ++i) {
               PushRegistration entry;
               if((entry = all[i]).isEnabled() && (entry.isInitialized() || entry.isBadgeUpdated()) && (!entry.isRequireUserAuth() || sessionActive)) {
                  feature.add(entry.getAppId());
               }
            }

            FeatureLog.logChange(previousInfo, feature.getDeviceInfo());
            checkResponse();
         } catch (ProtocolException e) {
         }

         synchronized(this.entries) {
            for(int i = 0; i < this.entries.size(); ++i) {
               PushRegistration entry;
               if((entry = (PushRegistration)this.entries.elementAt(i)).badgeUpdated) {
                  this.schedule(7, entry, 0L);
               }
            }
         }

         this.schedule(3, (Object)null, 0L);
      }

      if(this.listener != null) {
         this.listener.onSyncEnd();
      }

   }

   /**
    * The entry is processed before the outer listener hears of it.
    */
   public final void onRecordSynced(PushRegistration entry) {
      this.onEntryRequested(entry);
      if(this.listener != null) {
         this.listener.onRecordSynced(entry);
      }

   }

   /**
    * A save failure leaves the entry in the list; the outer listener is told either way.
    */
   public final void onRecordFailed(PushRegistration entry) {
      try {
         this.removeEntry(entry);
      } catch (ReasonException e) {
      }

      if(this.listener != null) {
         this.listener.onRecordFailed(entry);
      }

   }

   /**
    * Failures 1, 2 and 3 wait 600000, 1200000 and 1800000 ms before retrying. The fourth posts
    * task 15 with argument 5, and later failures keep doing so until onSyncStart resets the count.
    */
   public final void onAuthFailure() {
      if(this.listener != null) {
         this.listener.onAuthFailure();
      }

      // Retry up to three times with a growing delay of ten minutes per attempt
      if(this.retryCount < 3) {
         ++this.retryCount;
         long delay = 600000L * (long)this.retryCount;
         ConnectionController.getInstance().scheduleRetry(delay);
      } else {
         this.schedule(15, new Integer(5), 0L);
      }

   }

   /**
    * Stops and drops the authenticator; does nothing when none runs.
    */
   private void closeAlertSession() {
      if(this.ioTask != null) {
         this.ioTask.stop();
         this.ioTask = null;
      }

   }

   /**
    * Delegates to verifyCertificate on the current authenticator; false when there is none.
    */
   public final boolean isTaskRunning() {
      return this.ioTask == null ? false : this.ioTask.verifyCertificate();
   }

   /**
    * Reports whether the authenticator is running; false when there is none.
    */
   public final boolean isBusy() {
      return this.ioTask == null ? false : this.ioTask.isRunning();
   }

   /**
    * Only bit 1 of the change mask matters, and only while the setting is on; it posts task 16.
    */
   public final void onSettingsChanged(int changes) {
      if((changes & 1) > 0 && SettingsManager2.getInstance().isEnabled()) {
         this.schedule(16, (Object)null, 0L);
      }

   }

   /**
    * Reopens both platform connections if they are closed.
    */
   public final void restoreState() {
      this.openSession();
      this.openNapiClient();
   }

   /**
    * Native entries whose suite the service no longer knows are removed, and so are web entries
    * unused for longer than 2592000000 ms. The index steps back after each removal because
    * removeEntry shifts the vector. Any exception, such as a failed save, ends the pass, and the
    * service is closed in every case.
    */
   static void removeStaleEntries(OmbPushManager manager) {
      CameraService service = null;

      try {
         service = CameraService.create();

         for(int i = 0; i < manager.entries.size(); ++i) {
            PushRegistration entry;
            if((entry = (PushRegistration)manager.entries.elementAt(i)).getRegistrationKind() == 1) {
               if(!service.hasApplication(AppKey.create(entry.getMidletName(), entry.getMidletVendor()))) {
                  manager.removeEntry(entry);
                  --i;
               }
            } else if(entry.getRegistrationKind() == 2 && System.currentTimeMillis() - ((WebAppRegistration)entry).getLastUsedDate() > 2592000000L) {
               // web registrations expire 30 days after their last registration
               manager.removeEntry(entry);
               --i;
            }
         }
      } catch (Exception e) {
      } finally {
         if(service != null) {
            service.close();
         }

      }

   }

   static DebugLog getDebugLog() {
      return DEBUG_LOG;
   }

   /**
    * Flags every entry whose app id has an NID in the store and is not already flagged, recording
    * the account id. The files are saved once if anything changed, and save errors are ignored.
    */
   static void markResumePending(OmbPushManager manager, Integer accountId) {
      NidStore registry = NidStore.getInstance();
      boolean changed = false;
      synchronized(manager.entries) {
         for(int i = 0; i < manager.entries.size(); ++i) {
            PushRegistration entry;
            if(registry.hasNid((entry = (PushRegistration)manager.entries.elementAt(i)).getAppId()) && !entry.isNotifyNidInvalidated()) {
               entry.setNotifyNid(true, accountId);
               changed = true;
            }
         }

         if(changed) {
            try {
               manager.saveRegistrations();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * While holding the lock, collects flagged entries whose protocol session exists and is open,
    * then does the sending outside the lock. When differsFromNid reports no difference for the
    * current account id, the session is sent the invalidation and the flag is cleared only if
    * sending succeeded; otherwise the flag is simply cleared. The files are saved once if any flag
    * changed.
    */
   static void resumePendingEntries(OmbPushManager manager) {
      Vector pairs = null;
      Integer accountId = ConnectionController.getInstance().getAccountId();
      synchronized(manager.entries) {
         for(int i = 0; i < manager.entries.size(); ++i) {
            PushRegistration entry;
            String appId = (entry = (PushRegistration)manager.entries.elementAt(i)).getAppId();
            ProtocolHandler handler;
            if(entry.isNotifyNidInvalidated() && (handler = manager.queueManager.findSession(appId)) != null && handler.isOpen()) {
               if(pairs == null) {
                  pairs = new Vector();
               }

               // handler and entry are stored as consecutive pairs
               pairs.addElement(handler);
               pairs.addElement(entry);
            }
         }
      }

      if(pairs != null) {
         boolean changed = false;

         for(int i = 0; i < pairs.size(); i += 2) {
            ProtocolHandler handler = (ProtocolHandler)pairs.elementAt(i);
            PushRegistration entry;
            if(!(entry = (PushRegistration)pairs.elementAt(i + 1)).differsFromNid(accountId)) {
               try {
                  handler.sendNidInvalidated();
                  entry.setNotifyNid(false, (Integer)null);
                  changed = true;
               } catch (Exception e) {
               }
            } else {
               entry.setNotifyNid(false, (Integer)null);
               changed = true;
            }
         }

         if(changed) {
            try {
               manager.saveRegistrations();
            } catch (ReasonException e) {
            }
         }
      }
   }

   static OmbServer getQueueManager(OmbPushManager manager) {
      return manager.queueManager;
   }

   static Vector getPendingEntries(OmbPushManager manager) {
      return manager.pendingEntries;
   }

   static void removeRegistration(OmbPushManager manager, PushRegistration entry) throws ReasonException {
      manager.removeEntry(entry);
   }

   /**
    * Sets started so the next onSyncEnd runs its post-sync work, even when no sender exists and no
    * authenticator is created. The previous authenticator is stopped first.
    */
   static void startAuthenticator(OmbPushManager manager) {
      manager.started = true;
      manager.closeAlertSession();
      RequestSender sender;
      if((sender = ConnectionController.getInstance().getController()) != null) {
         manager.ioTask = new OmbAuthenticator(sender, manager, manager);
         manager.ioTask.start();
      }

   }

   static void requestEntry(OmbPushManager manager, PushRegistration entry) {
      manager.onEntryRequested(entry);
   }

   /**
    * Marks the entry uninitialized and informs the server side with the reason and listeners with
    * event 4. It recounts the indicator only when the indicator is shown, then removes the badge.
    */
   static void deactivateEntry(OmbPushManager manager, PushRegistration entry, int reason) {
      entry.setInitialized(false);
      manager.notifyEntryState(entry, reason);
      manager.notifyListeners(entry, 4);
      if(manager.indicatorShown) {
         manager.refreshIndicator(false);
      }

      notifyIndicator(entry, true, (NotificationService)null);
   }

   static void activateEntry(OmbPushManager manager, PushRegistration entry) {
      manager.onEntryActivated(entry);
   }

   static SettingsStore getWakeupQueue(OmbPushManager manager) {
      return manager.wakeupQueue;
   }

   static void reset(OmbPushManager manager, int reason, boolean force) {
      manager.resetIndicators(reason, force);
   }

   /**
    * If this MIDlet's display is still active, the flush is retried in four seconds with the list
    * untouched. Otherwise every uid that still has an entry is dispatched, uids without one are
    * skipped, and the list is emptied.
    */
   static void flushPendingLaunches(OmbPushManager manager) {
      synchronized(manager.pendingLaunchIds) {
         if(manager.pendingLaunchIds.size() == 0) {
            return;
         }

         if(manager.isForeground()) {
            manager.schedule(17, (Object)null, 4000L);
         } else {
            for(int i = 0; i < manager.pendingLaunchIds.size(); ++i) {
               PushRegistration entry = manager.findEntryByIndex(((Integer)manager.pendingLaunchIds.elementAt(i)).intValue());
               if(entry != null) {
                  manager.dispatchEntry(entry);
               }
            }

            manager.pendingLaunchIds.removeAllElements();
         }
      }
   }
}
