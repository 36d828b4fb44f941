package unnamed;

/**
 * Result of AccountService.signIn: the two strings of the reply.
 */
public final class SignInResult
{
    public String accountId;
    public String token;
}
