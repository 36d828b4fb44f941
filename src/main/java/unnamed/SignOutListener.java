package unnamed;

/**
 * Told by AccountService when the account is signed out. The reason is 0 for a deleted token, 1
 * for an expired token and 2 for a removed account.
 */
public interface SignOutListener
{

    public abstract void onEvent(int reason);
}
