package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Matches the stack of open element names against a fixed path, then checks the required attribute
 * values and the accepts filter.
 */
public class StanzaPattern {

    String[] path = null;
    private Hashtable attributes = null;

    public StanzaPattern(String tags[]) {
        this(tags, null);
    }

    public StanzaPattern(String tags[], Hashtable attributes) {
        this.path = tags;
        this.attributes = attributes;
    }

    /**
     * Filter hook, run only after the path and the attributes fully match. It receives the
     * buffered element stack, and the default accepts everything.
     */
    protected boolean accepts(Stack s) {
        return true;
    }

    /**
     * Score example: for the path stream/iq/pubsub/affiliations, the names stream/iq/pubsub give 3
     * and stream/message gives 1. A wrong attribute gives 0.
     */
    public final int match(Stack names, AttributeSource attrs, Stack elements) {
        // A null name stack, or one deeper than the pattern, never matches.
        boolean matched = false;
        int nameScore = 0;
        if (names != null && names.size() <= path.length) {
            // Loop over the name elements of the stack.
            boolean nameOk = true;
            int idx = 0;
            for (Enumeration e = names.elements();
            e.hasMoreElements();) {

                // The index stays in range because the stack is never longer than the path.
                String name = (String) e.nextElement();

                // On a mismatch, the score drops to zero.
                if (!name.equals(path[idx++])) {
                    nameOk = false;
                    nameScore = 0;
                    break;
                }
                nameScore++;
            }
            // Attributes and the filter only count once the whole path matched.
            if (nameOk && names.size() == this.path.length) {
                if (attributes != null) {
                    String key;
                    // Check for a required attribute match.
                    Enumeration enumeration = attributes.keys();
                    while (enumeration.hasMoreElements()) {
                        key = (String) enumeration.nextElement();
                        if (!attrs.hasAttribute(key)) {
                            nameOk = false;
                            nameScore = 0;
                            break;
                        }
                        String expectedVal = (String) attributes.get(key);
                        // Each expected value must equal the actual value exactly. A missing
                        // attribute fails the match, just like a different value.
                        if (!expectedVal.equals(attrs.getAttribute(key))) {
                            nameOk = false;
                            nameScore = 0;
                            break;
                        }
                    }
                }
                // Check the filter method.
                if (nameOk && elements != null) {
                    nameOk = accepts(elements);
                }
                matched = nameOk;
            }
        }
        // A full match is reported as -1, otherwise the number of leading names that matched.
        if (matched) {
            return -1;
        }
        return nameScore;
    }
}
