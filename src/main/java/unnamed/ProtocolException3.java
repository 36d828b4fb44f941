package unnamed;

/**
 * Thrown when the Conv-BEB stream holds an unexpected or malformed element.
 */
public final class ProtocolException3 extends Exception {
    public ProtocolException3() {
    }

    public ProtocolException3(String s) {
        super(s);
    }
}
