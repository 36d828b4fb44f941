/*
 * Stanza event with id 6; non-final, so subclasses may override getEventId.
 */
package unnamed;

public class StanzaType6 extends Stanza2 {

    public int getEventId() {
        return 6;
    }
}
