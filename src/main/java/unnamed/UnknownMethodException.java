package unnamed;

/**
 * Thrown by LocalMessageHandler.onRequest for a request it does not know. RequestProcessor
 * answers it with a "MethodNotRecognized" error and closes the handler.
 */
public final class UnknownMethodException extends Exception
{
}
