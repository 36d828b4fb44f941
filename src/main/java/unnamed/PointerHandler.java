package unnamed;

/**
 * Компонент, обрабатывающий события указателя.
 */
public interface PointerHandler {
    /**
     * @return true, если событие обработано.
     */
    boolean handlePointer(int x, int y, int event);

    /**
     * ItemContainer ignores this and reports itself never focusable.
     */
    void setFocused(boolean isFocused);

    boolean isFocusable();

}
