/*
 * Defines a fixed table of error codes, each with a numeric value, an error type, a general
 * condition string and an optional detailed string. The static block builds every entry and then
 * the VALUES array, and the three lookups scan that array from the start and return the first
 * match, so the array's order decides which entry wins when values or strings repeat. Unknown
 * strings map to UNKNOWN, while an unknown number throws.
 */
package unnamed;

public final class ErrorCode {
    private String name;
    private int value;
    private String errorType;
    private String general;
    private String detailed;
    public static final ErrorCode UNKNOWN;
    private static ErrorCode FEATURE_NOT_SUPPORTED;
    private static ErrorCode ITEM_NOT_FOUND;
    private static ErrorCode CONFLICT;
    private static ErrorCode OPERATION_NOT_ALLOWED;
    private static ErrorCode BAD_REQUEST;
    private static ErrorCode INTERNAL_SERVER_ERROR;
    private static ErrorCode NOT_SUBSCRIBED;
    private static ErrorCode FORBIDDEN;
    private static ErrorCode RESULT_LIST_TOO_LARGE;
    public static final ErrorCode NOT_AUTHORIZED_APPLICATION;
    public static final ErrorCode NOT_AUTHORIZED_CLIENT;
    private static final ErrorCode[] VALUES;

    /**
     * Two entries share value 22; NOT_AUTHORIZED_APPLICATION comes first in VALUES, so
     * fromValue(22) always returns it and never NOT_AUTHORIZED_CLIENT. A value absent from the
     * table, such as 1, throws IllegalArgumentException.
     */
    public static ErrorCode fromValue(int n) {
        for (int n2 = 0; n2 < VALUES.length; n2++) {
            if (VALUES[n2].value == n) {
                return VALUES[n2];
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Matches ignoring case, so "Conflict" finds CONFLICT; "not-authorized" returns the
     * application entry for the same ordering reason as fromValue. A null s matches nothing and
     * yields UNKNOWN.
     */
    public static ErrorCode fromGeneral(String s) {
        int n = 0;
        while (n < VALUES.length) {
            if (VALUES[n].general != null && VALUES[n].general.equalsIgnoreCase(s)) {
                return VALUES[n];
            }
            ++n;
        }
        return UNKNOWN;
    }

    /**
     * Entries built without a detailed string are skipped; this is the only lookup that tells the
     * two value-22 entries apart, e.g. "client-authentication-required" gives
     * NOT_AUTHORIZED_CLIENT.
     */
    public static ErrorCode fromDetailed(String s) {
        int n = 0;
        while (n < VALUES.length) {
            if (VALUES[n].detailed != null && VALUES[n].detailed.equalsIgnoreCase(s)) {
                return VALUES[n];
            }
            ++n;
        }
        return UNKNOWN;
    }

    private ErrorCode(String name, int value, String errorType, String general, String detailed) {
        this.name = name;
        this.value = value;
        this.errorType = errorType;
        this.general = general;
        this.detailed = detailed;
    }

    /**
     * Leaves detailed null, which toString prints as null and fromDetailed skips.
     */
    private ErrorCode(String name, int value, String errorType, String general) {
        this.name = name;
        this.value = value;
        this.errorType = errorType;
        this.general = general;
    }

    public final int getValue() {
        return this.value;
    }

    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("ErrorCode[");
        sb.append("name=").append(this.name).append(",");
        sb.append("value=").append(this.value).append(",");
        sb.append("errorType=").append(this.errorType).append(",");
        sb.append("general=").append(this.general).append(",");
        sb.append("detailed=").append(this.detailed);
        sb.append("]");
        return sb.toString();
    }

    static {
        UNKNOWN = new ErrorCode("UNKNOWN", 0, "", "");
        ErrorCode.FEATURE_NOT_SUPPORTED = new ErrorCode("FEATURE_NOT_SUPPORTED", 3, "cancel", "feature-not-implemented", "unsupported");
        ErrorCode.ITEM_NOT_FOUND = new ErrorCode("ITEM_NOT_FOUND", 7, "cancel", "item-not-found");
        ErrorCode.CONFLICT = new ErrorCode("CONFLICT", 2, "cancel", "conflict");
        ErrorCode.OPERATION_NOT_ALLOWED = new ErrorCode("OPERATION_NOT_ALLOWED", 10, "cancel", "not-allowed");
        ErrorCode.BAD_REQUEST = new ErrorCode("BAD_REQUEST", 5, "modify", "bad-request");
        ErrorCode.INTERNAL_SERVER_ERROR = new ErrorCode("INTERNAL_SERVER_ERROR", 6, "wait", "internal-server-error");
        ErrorCode.NOT_SUBSCRIBED = new ErrorCode("NOT_SUBSCRIBED", 21, "modify", "unexpected-request", "not-subscribed");
        ErrorCode.FORBIDDEN = new ErrorCode("FORBIDDEN", 4, "cancel", "forbidden");
        ErrorCode.RESULT_LIST_TOO_LARGE = new ErrorCode("RESULT_LIST_TOO_LARGE", 23, "cancel", "result-too-large");
        NOT_AUTHORIZED_APPLICATION = new ErrorCode("NOT_AUTHORIZED", 22, "auth", "not-authorized", "application-authentication-required");
        NOT_AUTHORIZED_CLIENT = new ErrorCode("NOT_AUTHORIZED", 22, "auth", "not-authorized", "client-authentication-required");
        // Assigned last, after every entry exists; its order sets lookup precedence, so reordering
        // it changes what fromValue and fromGeneral return.
        VALUES = new ErrorCode[] { ErrorCode.UNKNOWN, ErrorCode.FEATURE_NOT_SUPPORTED, ErrorCode.ITEM_NOT_FOUND, ErrorCode.CONFLICT, ErrorCode.OPERATION_NOT_ALLOWED, ErrorCode.BAD_REQUEST, ErrorCode.INTERNAL_SERVER_ERROR, ErrorCode.NOT_SUBSCRIBED, ErrorCode.FORBIDDEN, ErrorCode.RESULT_LIST_TOO_LARGE, ErrorCode.NOT_AUTHORIZED_APPLICATION, ErrorCode.NOT_AUTHORIZED_CLIENT };
    }
}
