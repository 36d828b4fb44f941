/*
 * Builds one StreamError from the children of a stream error element, dispatches it, and returns
 * true whatever the children were. Each known condition tag sets the matching code, and a later
 * condition tag replaces a code set by an earlier one. Unknown tags only affect the text.
 */
package unnamed;

public final class StreamErrorHandler extends PacketHandler {
    public final boolean handle(XmlElement element) {
        StreamError streamError = new StreamError();
        // With no children, the StreamError is dispatched without any setText or setCode call.
        for (int i = 0; i < element.getChildCount(); ++i) {
            XmlElement child = element.getChild(i);
            // Text is set before the tag is checked, so every child overwrites it and the last
            // child supplies it. For example, children conflict then text with content x give code
            // CONFLICT and text x. In the reverse order the text comes from the conflict element
            // instead.
            streamError.setText(child.getText());
            String tag = child.getTag();
            // A text child changes only the text, never the code.
            if ("text".equals(tag)) {
                child.getAttribute("xml:lang");
                continue;
            }
            // Each branch compares the tag exactly, case included, and continues once matched, so
            // one child sets at most one code.
            if ("bad-format".equals(tag)) {
                streamError.setCode(StreamError.BAD_FORMAT);
                continue;
            }
            if ("bad-namespace-prefix".equals(tag)) {
                streamError.setCode(StreamError.BAD_NAMESPACE_PREFIX);
                continue;
            }
            if ("conflict".equals(tag)) {
                streamError.setCode(StreamError.CONFLICT);
                continue;
            }
            if ("connection-timeout".equals(tag)) {
                streamError.setCode(StreamError.CONNECTION_TIMEOUT);
                continue;
            }
            if ("host-gone".equals(tag)) {
                streamError.setCode(StreamError.HOST_GONE);
                continue;
            }
            if ("host-unknown".equals(tag)) {
                streamError.setCode(StreamError.HOST_UNKNOWN);
                continue;
            }
            if ("improper-addressing".equals(tag)) {
                streamError.setCode(StreamError.IMPROPER_ADDRESSING);
                continue;
            }
            if ("internal-server-error".equals(tag)) {
                streamError.setCode(StreamError.INTERNAL_SERVER_ERROR);
                continue;
            }
            if ("invalid-from".equals(tag)) {
                streamError.setCode(StreamError.INVALID_FROM);
                continue;
            }
            if ("invalid-id".equals(tag)) {
                streamError.setCode(StreamError.INVALID_ID);
                continue;
            }
            if ("invalid-namespace".equals(tag)) {
                streamError.setCode(StreamError.INVALID_NAMESPACE);
                continue;
            }
            if ("invalid-xml".equals(tag)) {
                streamError.setCode(StreamError.INVALID_XML);
                continue;
            }
            if ("not-authorized".equals(tag)) {
                streamError.setCode(StreamError.NOT_AUTHORIZED);
                continue;
            }
            if ("policy-violation".equals(tag)) {
                streamError.setCode(StreamError.POLICY_VIOLATION);
                continue;
            }
            if ("remote-connection-failed".equals(tag)) {
                streamError.setCode(StreamError.REMOTE_CONNECTION_FAILED);
                continue;
            }
            if ("resource-constraint".equals(tag)) {
                streamError.setCode(StreamError.RESOURCE_CONSTRAINT);
                continue;
            }
            if ("restricted-xml".equals(tag)) {
                streamError.setCode(StreamError.RESTRICTED_XML);
                continue;
            }
            if ("see-other-host".equals(tag)) {
                streamError.setCode(StreamError.SEE_OTHER_HOST);
                continue;
            }
            if ("system-shutdown".equals(tag)) {
                streamError.setCode(StreamError.SYSTEM_SHUTDOWN);
                continue;
            }
            if ("undefined-condition".equals(tag)) {
                streamError.setCode(StreamError.UNDEFINED_CONDITION);
                continue;
            }
            if ("unsupported-encoding".equals(tag)) {
                streamError.setCode(StreamError.UNSUPPORTED_ENCODING);
                continue;
            }
            if ("unsupported-stanza-type".equals(tag)) {
                streamError.setCode(StreamError.UNSUPPORTED_STANZA_TYPE);
                continue;
            }
            if ("unsupported-version".equals(tag)) {
                streamError.setCode(StreamError.UNSUPPORTED_VERSION);
                continue;
            }
            // The last condition is tested the other way round: a tag matching none of the names
            // above skips the code update.
            if (!"xml-not-well-formed".equals(tag)) continue;
            streamError.setCode(StreamError.XML_NOT_WELL_FORMED);
        }
        // Dispatch happens once per call, after all children have been read.
        PacketHandler.register(streamError);
        return true;
    }
}
