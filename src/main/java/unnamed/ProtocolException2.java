/*
 * Checked exception that always carries a null message.
 */
package unnamed;

public final class ProtocolException2 extends Exception {

    public ProtocolException2() {
        this(null);
    }

    private ProtocolException2(String msg) {
        super((String) null);
    }
}
