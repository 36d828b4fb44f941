package unnamed;

/**
 * A service reply whose status was not OK. The message is the status, or its detail when the
 * reply carries one ("NotFound" for an application that is not installed).
 */
public final class ServiceException extends Exception
{

    ServiceException(String msg)
    {
        super(msg);
    }
}
