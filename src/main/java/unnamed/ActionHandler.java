/*
 * Callback given a list item, its index and a key event.
 */
package unnamed;

public interface ActionHandler
{

    boolean handle(final int index, final ListItem listItem, final KeyEvent keyEvent);
}
