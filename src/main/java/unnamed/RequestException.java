package unnamed;

import java.io.IOException;

/**
 * A reply or event of a codec service that could not be decoded.
 */
public final class RequestException extends IOException
{
}
