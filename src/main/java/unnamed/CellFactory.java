/*
 * Creates the view for the cell at an index within given bounds.
 */
package unnamed;

public interface CellFactory
{

    ItemView createCell(final int index, final int x, final int y, final int width, final int height, final int flags);
}
