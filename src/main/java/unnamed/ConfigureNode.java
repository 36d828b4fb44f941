/*
 * Node name and options that PubSubOwnerIq writes as a configure element.
 */
package unnamed;

public final class ConfigureNode {
	public String node = null;
	public ExtensionHolder options = null;
}
