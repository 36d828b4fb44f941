package unnamed;

/**
 * Decelerates towards the end; with an overshoot it runs past the end by overshoot pixels of a
 * distance and springs back.
 */
public final class EaseCurve implements Easing {
	/** Part of the time spent reaching the peak. */
	private static final float PEAK = 0.7F;

	private final float overshoot;

	/**
	 * Springs back without overshooting.
	 */
	public EaseCurve() {
		this.overshoot = 0;
	}

	public EaseCurve(int distancePx, int overshootPx) {
		this.overshoot = distancePx > 0 ? (float) overshootPx / distancePx : 0;
	}

	public final float apply(float t) {
		if (overshoot == 0 || t >= 1) {
			return t >= 1 ? 1 : 1 - (1 - t) * (1 - t);
		}
		if (t < PEAK) {
			float u = 1 - t / PEAK;
			return (1 + overshoot) * (1 - u * u);
		}
		float v = (t - PEAK) / (1 - PEAK);
		return 1 + overshoot - overshoot * v * v;
	}
}
