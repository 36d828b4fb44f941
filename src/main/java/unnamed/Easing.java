package unnamed;

/**
 * Maps the linear progress of an animation, 0..1, onto the eased progress.
 */
public interface Easing {

	float apply(float t);

}
