package unnamed;

/**
 * This class contains error types and error conditions
 * from XMPP protocol specification.
 */
public final class StanzaErrors {
    
    // Error types.
    private static final String[] authTypes = {
        "auth", "cancel", "continue", "modify", "wait"
    };
    
    // Error conditions.
    private static final String[] errorConditions = {
        "bad-request", "conflict", "feature-not-implemented",
        "forbidden", "gone", "internal-server-error",
        "item-not-found", "jid-malformed", "not-acceptable",
        "not-allowed", "payment-required", "recipient-unavailable",
        "redirect", "registration-required", "remote-server-not-found",
        "remote-server-timeout", "resource-constraint", "service-unavailable",
        "subscription-required", "undefined-condition", "unexpected-request",
        "not-authorized", "result-too-large"
    };
    
    /**
     * Returns error type by id.
     * @param id error type, starting from 1.
     * @return error type name.
     */
    public static String getAuthTypeName(int id) {
        return lookupName(id, StanzaErrors.authTypes);
    }
    
    /**
     * Returns error condition name by id.
     * @param id error condition, starting from 1.
     * @return error condition name.
     */
    public static String getErrorConditionName(int id) {
        // For example, id 1 gives "bad-request", and indexOfErrorCondition("bad-request") gives 1.
        return lookupName(id, StanzaErrors.errorConditions);
    }
    
    /**
     * Returns associated error condition constant for a xml error name.
     */
    public static int indexOfErrorCondition(String errName) {
        // Matching is case-sensitive, and a null name matches nothing and gives 0.
        for (int i = 0; i < errorConditions.length; i++) {
            if (errorConditions[i].equals(errName)) {
                // Ids are one-based array positions so that 0 can mean not found; reordering or
                // inserting entries changes every later id.
                return i + 1;
            }
        }
        return 0;
    }
    
    /**
     * Returns associated error type constant for a xml error name.
     */
    public static int indexOfAuthType(String authName) {
        for (int i = 0; i < authTypes.length; i++) {
            if (authTypes[i].equals(authName)) {
                return i + 1;
            }
        }
        return 0;
    }
    
    /**
     * Helper function to lookup item names from given array.
     * @param idx if idx < 1 or idx > list.length, null is returned.
     * Otherwise list[idx - 1] is returned.
     * @return item name, or null if item name is not available.
     */
    private static String lookupName(int idx, String[] list) {
        // Converts the one-based id to an array index; 0 and negative ids return null, just as ids
        // past the end do.
        --idx;
        if (idx >= 0 && idx < list.length) {
            return list[idx];
        }
        return null;
    }
}
