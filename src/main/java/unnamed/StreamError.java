package unnamed;

import java.util.Hashtable;

/**
 * Error event contains error from the server.
 *
 */
public final class StreamError implements Event {
    /**
     * Event id 5. ErrorStanza uses id 3.
     */
    public final int getEventId() {
        return 5;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Codes 1 to 24 match the constants below. The default 0 means no code has been set.
     */
    public final void setCode(final int code) {
        this.code = code;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Optional text sent with the error; null when absent.
     */
    public final void setText(final String text) {
        this.text = text;
    }

    /**
     * Support for the <e>bad-format</e> error stanza.
     */
    public final static Integer BAD_FORMAT = new Integer(1);

    /**
     * Support for the <e>bad-namespace-prefix</e> error stanza.
     */
    public final static Integer BAD_NAMESPACE_PREFIX = new Integer(2);

    /**
     * Support for the <e>conflict</e> error stanza.
     */
    public final static Integer CONFLICT = new Integer(3);

    /**
     * Support for the <e>connection-timeout</e> error stanza.
     */
    public final static Integer CONNECTION_TIMEOUT = new Integer(4);

    /**
     * Support for the <e>host-gone</e> error stanza.
     */
    public final static Integer HOST_GONE = new Integer(5);

    /**
     * Support for the <e>host-unknown</e> error stanza.
     */
    public final static Integer HOST_UNKNOWN = new Integer(6);

    /**
     * Support for the <e>improper-addressing</e> error stanza.
     */
    public final static Integer IMPROPER_ADDRESSING = new Integer(7);

    /**
     * Support for the <e>internal-server-error</e> error stanza.
     */
    public final static Integer INTERNAL_SERVER_ERROR = new Integer(8);

    /**
     * Support for the <e>invalid-from</e> error stanza.
     */
    public final static Integer INVALID_FROM = new Integer(9);

    /**
     * Support for the <e>invalid-id</e> error stanza.
     */
    public final static Integer INVALID_ID = new Integer(10);

    /**
     * Support for the <e>invalid-namespace</e> error stanza.
     */
    public final static Integer INVALID_NAMESPACE = new Integer(11);

    /**
     * Support for the <e>invalid-xml</e> error stanza.
     */
    public final static Integer INVALID_XML = new Integer(12);

    /**
     * Support for the <e>not-authorized</e> error stanza.
     */
    public final static Integer NOT_AUTHORIZED = new Integer(13);

    /**
     * Support for the <e>policy-violation</e> error stanza.
     */
    public final static Integer POLICY_VIOLATION = new Integer(14);

    /**
     * Support for the <e>remote-connection-failed</e> error stanza.
     */
    public final static Integer REMOTE_CONNECTION_FAILED =
            new Integer(15);

    /**
     * Support for the <e>resource-constraint</e> error stanza.
     */
    public final static Integer RESOURCE_CONSTRAINT = new Integer(16);

    /**
     * Support for the <e>restricted-xml</e> error stanza.
     */
    public final static Integer RESTRICTED_XML = new Integer(17);

    /**
     * Support for the <e>see-other-host</e> error stanza.
     */
    public final static Integer SEE_OTHER_HOST = new Integer(18);

    /**
     * Support for the <e>system-shutdown</e> error stanza.
     */
    public final static Integer SYSTEM_SHUTDOWN = new Integer(19);

    /**
     * Support for the <e>undefined-condition</e> error stanza.
     */
    public final static Integer UNDEFINED_CONDITION = new Integer(20);

    /**
     * Support for the <e>unsupported-encoding</e> error stanza.
     */
    public final static Integer UNSUPPORTED_ENCODING = new Integer(21);

    /**
     * Support for the <e>unsupported-stanza-type</e> error stanza.
     */
    public final static Integer UNSUPPORTED_STANZA_TYPE = new Integer(22);

    /**
     * Support for the <e>unsupported-version</e> error stanza.
     */
    public final static Integer UNSUPPORTED_VERSION = new Integer(23);

    /**
     * Support for the <e>xml-not-well-formed</e> error stanza.
     */
    public final static Integer XML_NOT_WELL_FORMED = new Integer(24);

    /**
     * A mapping of error names to error codes.
     */
    private final static Hashtable codesByName = new Hashtable();
    static {
        // Name-to-code lookup. Every entry here needs its reverse in namesByCode. A new condition
        // needs a new constant and one entry in each table; otherwise a lookup in one direction
        // succeeds and the other returns null. Names are lower case with hyphens, and Hashtable
        // matches them exactly, so case matters.
        codesByName.put("bad-format", BAD_FORMAT);
        codesByName.put("bad-namespace-prefix", BAD_NAMESPACE_PREFIX);
        codesByName.put("conflict", CONFLICT);
        codesByName.put("connection-timeout", CONNECTION_TIMEOUT);
        codesByName.put("host-gone", HOST_GONE);
        codesByName.put("host-unknown", HOST_UNKNOWN);
        codesByName.put("improper-addressing", IMPROPER_ADDRESSING);
        codesByName.put("internal-server-error", INTERNAL_SERVER_ERROR);
        codesByName.put("invalid-from", INVALID_FROM);
        codesByName.put("invalid-id", INVALID_ID);
        codesByName.put("invalid-namespace", INVALID_NAMESPACE);
        codesByName.put("invalid-xml", INVALID_XML);
        codesByName.put("not-authorized", NOT_AUTHORIZED);
        codesByName.put("policy-violation", POLICY_VIOLATION);
        codesByName.put("remote-connection-failed", REMOTE_CONNECTION_FAILED);
        codesByName.put("resource-constraint", RESOURCE_CONSTRAINT);
        codesByName.put("restricted-xml", RESTRICTED_XML);
        codesByName.put("see-other-host", SEE_OTHER_HOST);
        codesByName.put("system-shutdown", SYSTEM_SHUTDOWN);
        codesByName.put("undefined-condition", UNDEFINED_CONDITION);
        codesByName.put("unsupported-encoding", UNSUPPORTED_ENCODING);
        codesByName.put("unsupported-stanza-type", UNSUPPORTED_STANZA_TYPE);
        codesByName.put("unsupported-version", UNSUPPORTED_VERSION);
        // 24 is the highest code in use, so a new condition would take 25.
        codesByName.put("xml-not-well-formed", XML_NOT_WELL_FORMED);
    }

    /**
     * A mapping of error codes to error names.
     */
    private final static Hashtable namesByCode = new Hashtable();
    static {
        // Reverse of codesByName. Keys are Integer, which Hashtable compares by value, so any
        // Integer with the same number finds the name, not only these instances. A code of 0, or
        // one above 24, finds nothing and gets null.
        namesByCode.put(BAD_FORMAT, "bad-format");
        namesByCode.put(BAD_NAMESPACE_PREFIX, "bad-namespace-prefix");
        namesByCode.put(CONFLICT, "conflict");
        namesByCode.put(CONNECTION_TIMEOUT, "connection-timeout");
        namesByCode.put(HOST_GONE, "host-gone");
        namesByCode.put(HOST_UNKNOWN, "host-unknown");
        namesByCode.put(IMPROPER_ADDRESSING, "improper-addressing");
        namesByCode.put(INTERNAL_SERVER_ERROR, "internal-server-error");
        namesByCode.put(INVALID_FROM, "invalid-from");
        namesByCode.put(INVALID_ID, "invalid-id");
        namesByCode.put(INVALID_NAMESPACE, "invalid-namespace");
        namesByCode.put(INVALID_XML, "invalid-xml");
        namesByCode.put(NOT_AUTHORIZED, "not-authorized");
        namesByCode.put(POLICY_VIOLATION, "policy-violation");
        namesByCode.put(REMOTE_CONNECTION_FAILED, "remote-connection-failed");
        namesByCode.put(RESOURCE_CONSTRAINT, "resource-constraint");
        namesByCode.put(RESTRICTED_XML, "restricted-xml");
        namesByCode.put(SEE_OTHER_HOST, "see-other-host");
        namesByCode.put(SYSTEM_SHUTDOWN, "system-shutdown");
        namesByCode.put(UNDEFINED_CONDITION, "undefined-condition");
        namesByCode.put(UNSUPPORTED_ENCODING, "unsupported-encoding");
        namesByCode.put(UNSUPPORTED_STANZA_TYPE, "unsupported-stanza-type");
        namesByCode.put(UNSUPPORTED_VERSION, "unsupported-version");
        namesByCode.put(XML_NOT_WELL_FORMED, "xml-not-well-formed");
    }

    /**
     * Code error value.
     */
    private int code = 0;

    /**
     * Text message, if provided.
     */
    private String text = null;
}
