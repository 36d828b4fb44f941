/*
 * Holds a node name and an entry list that PubSubOwnerIq writes as an affiliations element.
 */
package unnamed;

import java.util.Vector;

public final class Affiliations {
	public String node = null;
	public Vector entries = null;
}
