/*
 * Immutable event whose only content is an integer id, returned unchanged by getEventId.
 */
package unnamed;

/**
 * Parse event impl.
 */
final class ParseEvent implements Event {
    private final int code;

    public ParseEvent(int aCode) {
        code = aCode;
    }

    public final int getEventId() {
        return code;
    }
}
