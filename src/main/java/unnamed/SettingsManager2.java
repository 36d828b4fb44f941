/*
 * Owns the saved pair of boolean settings and tells listeners when they change. createInstance
 * must run first, because getInstance returns null until then. Construction loads both flags from
 * settings.dat and falls back to true for each when the file is missing. Readers get a copy
 * through getSettings. setSettings writes the file and, only after a successful commit, swaps in
 * the new object and notifies listeners. Reads and writes of the settings are synchronized on the
 * manager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

public final class SettingsManager2 {
        private static SettingsManager2 instance = null;
        private NodeList listeners = new NodeList();
        private OmbSettings settings = new OmbSettings();

        /**
         * Each call replaces the singleton with a freshly loaded one; listeners registered on the
         * old instance are not carried over.
         */
        public static void createInstance() {
                instance = new SettingsManager2();
        }

        public static SettingsManager2 getInstance() {
                return instance;
        }

        private SettingsManager2() {
                this.load();
        }

        public final void addListener(SettingsListener listener) {
                synchronized(this.listeners) {
                        if(!this.listeners.contains(listener)) {
                                this.listeners.add(listener);
                        }
                }
        }

        public final void removeListener(SettingsListener listener) {
                this.listeners.remove(listener);
        }


        public final synchronized boolean isEnabled() {

                return this.settings.enabled;

        }

        /**
         * Returns a copy so callers can edit it and pass it to setSettings, which finds changes by
         * comparing it with the stored object.
         */
        public final synchronized OmbSettings getSettings() {
                return new OmbSettings(this.settings);
        }

        private synchronized void load() {
                FileConnection connection = null;
                DataInputStream input = null;

                try {
                        connection = FileUtil.openReadWrite(getFilePath());
                        // The file holds two booleans, enabled then enabledWhenRoaming, matching
                        // the write order in setSettings.
                        if(connection.exists()) {
                                input = new DataInputStream(new PrefetchInputStream(connection.openInputStream(), 256));
                                // If the file ends after the first boolean, enabled keeps the
                                // value read, enabledWhenRoaming stays at the constructor's true,
                                // and the file is then deleted below.
                                this.settings.enabled = input.readBoolean();
                                this.settings.enabledWhenRoaming = input.readBoolean();
                        } else {
                                this.settings.reset();
                        }
                } catch (Exception e) {
                        // unreadable settings file: close and delete it
                        FileUtil.closeQuietly((InputStream)input);
                        FileUtil.closeQuietly(connection);
                        FileUtil.deleteFile(getFilePath());
                        return;
                } catch (Error e) {
                        FileUtil.closeQuietly((InputStream)input);
                        FileUtil.closeQuietly(connection);
                        throw e;
                }
                FileUtil.closeQuietly((InputStream)input);
                FileUtil.closeQuietly(connection);

        }

        /**
         * Saves and adopts newSettings only if at least one flag differs. Example: flipping
         * enabled alone gives mask 1, and flipping both gives 3. The passed object itself is kept,
         * not a copy, and listeners run while this manager's lock is held.
         */
        public final synchronized void setSettings(OmbSettings newSettings) {
                OmbSettings current = this.settings;
                boolean enabledChanged = newSettings.enabled != current.enabled;
                boolean roamingChanged = newSettings.enabledWhenRoaming != current.enabledWhenRoaming;
                int changes;
                // bit 1: enabled changed, bit 2: enabledWhenRoaming changed
                if((changes = (enabledChanged?1:0) | (roamingChanged?2:0)) != 0) {
                        SafeFileWriter writer = null;

                        try {
                                writer = new SafeFileWriter(getFilePath());
                                DataOutputStream output = writer.openDataOutputStream(256);
                                output.writeBoolean(newSettings.enabled);
                                output.writeBoolean(newSettings.enabledWhenRoaming);
                                writer.commit();
                                // Swapping only after the commit keeps memory in step with what
                                // was committed.
                                this.settings = newSettings;
                                this.notifyListeners(changes);
                        } catch (Exception e) {
                                // settings stay unchanged when saving fails
                        } finally {
                                SafeFileWriter.closeQuietly(writer);
                        }
                }

        }

        private void notifyListeners(int changes) {
                NodeIterator iterator = this.listeners.iterator();

                SettingsListener listener;
                while((listener = (SettingsListener)iterator.next()) != null) {
                        try {
                                listener.onSettingsChanged(changes);
                        } catch (Exception e) {
                                // a failing listener must not stop the others
                        }
                }
        }

        private static String getFilePath() {
                return FileUtil.basePath + "settings.dat";
        }

}
