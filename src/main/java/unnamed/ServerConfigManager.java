/*
 * Keeps the list of server configurations and decides which one is active. The lazily created
 * singleton reads default names from a cache file, and reads the configurations plus fallback
 * names from a bundled resource. It then registers for account changes and resolves the active
 * configuration. Resolution and explicit selection both update activeConfig under the configs
 * lock. They call listeners afterwards, outside the lock, and only when the chosen object differs
 * by identity. An explicit selection is saved by rewriting the cache file with the default names.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public class ServerConfigManager implements AccountListener {
        private static ServerConfigManager instance = null;
        private Vector configs;
        private NodeList listeners;
        /**
         * Null until resolved, and stays null if no configuration matches.
         */
        private ServerConfig activeConfig = null;
        /**
         * Holds the default and environment-selected names; when envSelectedName names an existing
         * configuration, it overrides every other choice.
         */
        private ServerDefaults defaults = null;

        public static synchronized ServerConfigManager getInstance() {
                if(instance == null) {
                        instance = new ServerConfigManager();
                }

                return instance;
        }

        private ServerConfigManager() {
                Object[] loaded;
                // this.configs is still null here, so readConfigs builds a throwaway Vector; only
                // the cached defaults at index 0 are used.
                if((loaded = this.loadCachedConfigs()) != null) {
                        this.defaults = (ServerDefaults)loaded[0];
                } else {
                        this.defaults = new ServerDefaults();
                }

                // Configurations come only from the bundled resource; a missing or unreadable
                // resource leaves an empty list.
                loaded = this.loadBundledConfigs();
                ServerDefaults bundledDefaults = loaded != null ? (ServerDefaults)loaded[0] : new ServerDefaults();
                this.configs = loaded != null ? (Vector)loaded[1] : new Vector();
                // For each name, a value from the cache file takes precedence and the bundled
                // value only fills a gap. For example, a cached envSelected plus a bundled default
                // yields both.
                if(this.defaults.defaultName == null) {
                        this.defaults.defaultName = bundledDefaults.defaultName;
                }

                if(this.defaults.envSelectedName == null) {
                        this.defaults.envSelectedName = bundledDefaults.envSelectedName;
                }

                // listeners must exist before registering with SessionManager and resolving, since
                // both paths can end in notifyListeners.
                this.listeners = new NodeList();
                SessionManager.getInstance().addListener(this);
                this.resolveActiveConfig();
        }

        /**
         * A listener that is already registered is ignored, so each one is notified once per
         * change.
         */
        public final void addListener(ServerConfigListener listener) {
                if(!this.listeners.contains(listener)) {
                        this.listeners.add(listener);
                }

        }

        public final void removeListener(ServerConfigListener listener) {
                this.listeners.remove(listener);
        }

        /**
         * Returns a new Vector taken under the configs lock, leaving out configurations whose
         * isRndEnv is true unless includeRndEnv is set.
         */
        public final Vector getConfigs(boolean includeRndEnv) {
                Vector result = new Vector();
                synchronized(this.configs) {
                        int index = 0;

                        while(index < this.configs.size()) {
                                ServerConfig config;
                                if(!(config = (ServerConfig)this.configs.elementAt(index)).isRndEnv() || includeRndEnv) {
                                    result.addElement(config);
                                }

                                ++index;
                        }
                }

                return result;
        }

        /**
         * Looks up the name, makes it the environment selection and saves the defaults; an unknown
         * or null name throws IllegalArgumentException before anything changes.
         */
        public final void setActiveConfig(String configName) {
                ServerConfig selected;
                ServerConfig previous;
                boolean changed;
                synchronized(this.configs) {
                        if((selected = this.findConfig(configName)) == null) {
                                throw new IllegalArgumentException("No such configuration: " + configName);
                        }

                        // Because envSelectedName is set first, it also outranks account and MCC
                        // choices in later resolveActiveConfig and chooseConfig calls.
                        this.defaults.envSelectedName = selected.getName();
                        SafeFileWriter writer = null;

                        try {
                                writer = new SafeFileWriter(getCacheFilePath());
                                OutputStream output = writer.openOutputStream(256);
                                // Only the defaults are written, replacing the whole cache file,
                                // which loadCachedConfigs reads back at the next start.
                                ServerConfig.writeDefaults(output, this.defaults, null);
                                writer.commit();
                        } catch (Exception e) {
                                // the selection still applies when saving fails
                        } finally {
                                SafeFileWriter.closeQuietly(writer);
                        }

                        previous = this.activeConfig;
                        // This is an identity comparison, so selecting the configuration that is
                        // already active notifies nobody.
                        changed = selected != this.activeConfig;
                        this.activeConfig = selected;
                }

                if(changed) {
                        this.notifyListeners(selected, previous);
                }

        }

        /**
         * Returns the first configuration with an equal name, or null for a null or unknown name.
         */
        private ServerConfig findConfig(String configName) {
                synchronized(this.configs) {
                        if(configName != null) {
                                for(int index = 0; index < this.configs.size(); ++index) {
                                        ServerConfig config = (ServerConfig)this.configs.elementAt(index);
                                        if(configName.equals(config.getName())) {
                                            return config;
                                        }
                                }
                        }

                        return null;
                }
        }


        /**
         * Picks a configuration without changing any state: the environment selection, else the
         * account's stored configuration name, else the default name. account must be non-null
         * when no environment selection resolves, because its getConfig is called.
         */
        public final ServerConfig chooseConfig(Account account) {
                ServerConfig config = null;
                String configName;
                synchronized(this.configs) {
                        if((config = this.findConfig(this.defaults.envSelectedName)) == null) {
                                if((configName = account.getConfig()) == null) {
                                        config = this.findConfig(this.defaults.defaultName);
                                } else {
                                        config = this.findConfig(configName);
                                }
                        }

                        return config;
                }

        }

        /**
         * Chooses and installs the active configuration in this order. First the environment
         * selection; with no active account, the default. An account storing both a configuration
         * name and an MCC gets that name; otherwise the first configuration whose activeMCC equals
         * the current MCC is used. Any miss falls back to the default. Example: no environment
         * selection, an account with neither value stored, and a current MCC equal to
         * configuration B's activeMCC, so B becomes active.
         */
        private ServerConfig resolveActiveConfig() {
                SessionManager accountManager = SessionManager.getInstance();
                Account account = accountManager.getActiveEntry();
                ServerConfig config = null;
                ServerConfig previous;
                boolean changed;
                synchronized(this.configs) {
                        if((config = this.findConfig(this.defaults.envSelectedName)) == null) {
                                if(account == null) {
                                        config = this.findConfig(this.defaults.defaultName);
                                } else {
                                        // The MCC is derived from the connection's access mode;
                                        // when it is null, no MCC match is tried.
                                        String mcc = MiscUtils.getMcc(ConnectionManager.getInstance().getAccessMode());
                                        String configName;
                                        // A stored name whose configuration no longer exists
                                        // yields null here and is replaced by the default below.
                                        if((configName = account.getConfig()) != null && account.getConfigMcc() != null) {
                                                config = this.findConfig(configName);
                                        } else {
                                                // otherwise pick the configuration bound to the current MCC
                                                ServerConfig match = null;
                                                if(mcc != null) {
                                                        for(int index = 0; index < this.configs.size(); ++index) {
                                                                ServerConfig candidate = (ServerConfig)this.configs.elementAt(index);
                                                                if(mcc.equals(candidate.getActiveMCC())) {
                                                                        match = candidate;
                                                                        break;
                                                                }
                                                        }
                                                }

                                                config = match;
                                        }

                                        if(config == null) {
                                                config = this.findConfig(this.defaults.defaultName);
                                        }

                                        // Writes the chosen name and the current MCC back through
                                        // SessionManager only when either differs from what the
                                        // account holds, so no update happens when nothing
                                        // changed.
                                        if(config != null && (!RecordReader.objectsEqual(account.getConfig(), config.getName()) || !RecordReader.objectsEqual(account.getConfigMcc(), mcc))) {
                                                accountManager.updateEntry(account.getAccountId(), config.getName(), mcc);
                                        }
                                }
                        }

                        previous = this.activeConfig;
                        changed = config != this.activeConfig;
                        this.activeConfig = config;
                }

                if(changed) {
                        this.notifyListeners(config, previous);
                }

                return config;
        }

        public final ServerConfig getActiveConfig() {
            return this.activeConfig;
        }

        /**
         * Returns the array from readConfigs for the cache file, or null when the file is absent.
         * When reading throws an Exception it also returns null and deletes the file, so the next
         * start reads no cache.
         */
        private Object[] loadCachedConfigs() {
                FileConnection connection = null;
                InputStream input = null;
                Object[] result = null;

                try {
                        connection = FileUtil.openReadWrite(getCacheFilePath());
                        if(connection.exists()) {
                                input = connection.openInputStream();
                        }

                        if(input != null) {
                                result = ServerConfig.readConfigs(input, this.configs);
                        }
                } catch (Exception e) {
                        // unreadable cache file: close and delete it
                        FileUtil.closeQuietly(input);
                        FileUtil.closeQuietly(connection);
                        FileUtil.deleteFile(getCacheFilePath());
                        return result;
                } catch (Error e) {
                        FileUtil.closeQuietly(input);
                        FileUtil.closeQuietly(connection);
                        throw e;
                }
                FileUtil.closeQuietly(input);
                FileUtil.closeQuietly(connection);

                return result;
        }

        private Object[] loadBundledConfigs() {
                InputStream input = null;
                Object[] result = null;

                try {
                        // The resource is read from the classpath root; a null stream means no
                        // bundled file and a null result.
                        if((input = ServerConfigManager.class.getResourceAsStream("/servers.cfg")) != null) {
                                result = ServerConfig.readConfigs(input, this.configs);
                        }
                } catch (Exception e) {
                        // no bundled configuration available
                } finally {
                        FileUtil.closeQuietly(input);
                }

                return result;
        }

        public final void onAccountAdded(Account account) {
        }

        public final void onAccountRemoved(Account account) {
        }

        /**
         * Any account change re-runs resolution, which may switch the active configuration and
         * notify listeners.
         */
        public final void onAccountChanged(Account oldAccount, Account newAccount) {
                this.resolveActiveConfig();
        }

        /**
         * Listeners run on the caller's thread after the configs lock is released; the loop ends
         * when the iterator returns null.
         */
        private void notifyListeners(ServerConfig newConfig, ServerConfig oldConfig) {
                NodeIterator iterator = this.listeners.iterator();

                ServerConfigListener listener;
                while((listener = (ServerConfigListener)iterator.next()) != null) {
                        try {
                                listener.onActiveConfigChanged(newConfig, oldConfig);
                        } catch (Exception e) {
                                // a failing listener must not stop the others
                        }
                }

        }

        /**
         * Same file name as the bundled resource, but under FileUtil.basePath.
         */
        private static String getCacheFilePath() {
                return FileUtil.basePath + "servers.cfg";
        }
}
