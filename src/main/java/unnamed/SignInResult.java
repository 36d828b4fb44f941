package unnamed;

/**
 * Result of AccountService.signIn. The reply strings are not kept.
 */
public final class SignInResult
{
}
