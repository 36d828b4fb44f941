package unnamed;

/**
 * A task the launcher holds until startup is complete, then runs once by activate().
 */
public interface ActionItem {
	void activate();
}
