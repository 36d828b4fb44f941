/*
 * Default and environment-selected configuration names; null means not set.
 */
package unnamed;

final class ServerDefaults {
        String defaultName = null;
        String envSelectedName = null;

        ServerDefaults() {
        }
}
