package unnamed;

/**
 * Border or highlight style of a list; no list sets one.
 */
public final class ItemStyle {
}
