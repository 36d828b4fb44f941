package unnamed;

/**
 * A panel of a canvas, known by its id.
 */
public final class CanvasPanel {
	private final int id;

	public CanvasPanel(int id) {
		this.id = id;
	}
}
