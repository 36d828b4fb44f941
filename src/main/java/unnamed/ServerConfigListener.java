/*
 * Called after the active server configuration changes; either argument may be null.
 */
package unnamed;

public interface ServerConfigListener {
        void onActiveConfigChanged(ServerConfig newConfig, ServerConfig oldConfig);
}
