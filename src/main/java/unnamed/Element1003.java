/*
 * Event numbered 1003 carrying an Items value plus NamespaceMap's prefix lookup.
 */
package unnamed;

public final class Element1003 extends NamespaceMap implements Event {

	public final int getEventId() {
		return 1003;
	}

	public Items item;
	
}
