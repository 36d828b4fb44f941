package unnamed;

/**
 * One identity written by DiscoInfoQuery; null by default.
 */
public final class DiscoIdentity {
	public String category = null;
	public String name = null;
	public String type = null;
}
