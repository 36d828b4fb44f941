package unnamed;

/**
 * The easing curves of list scrolling.
 */
public final class CurveFactory {

	private CurveFactory() {
	}

	/**
	 * Starts and ends slowly: scrolling to a selected item.
	 */
	public static Easing smooth() {
		return new Easing() {
			public float apply(float t) {
				return t * t * (3 - 2 * t);
			}
		};
	}

	/**
	 * Starts fast and slows down: a fling.
	 */
	public static Easing decelerate() {
		return new Easing() {
			public float apply(float t) {
				float u = 1 - t;
				return 1 - u * u * u;
			}
		};
	}
}
