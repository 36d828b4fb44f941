package unnamed;

/**
 * Listens for account changes.
 */
public interface AccountListener {

	/**
	 * Account is added.
	 */
	public void onAccountAdded(Account account);

	/**
	 * Account is removed.
	 */
	public void onAccountRemoved(Account account);

	/**
	 * Account is changed.
	 */
	public void onAccountChanged(Account oldAccount, Account newAccount);

}
