/*
 * Holds the account identifier that AccountService.getAccount reads from a service response.
 */
package unnamed;

public final class Account2
{

    public Account2()
    {
    }

    public String accountId;
}
