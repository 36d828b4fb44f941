package unnamed;

/**
 * Owner of a list or an animation: asked to repaint while it runs and told when it ends.
 */
public interface AnimationListener {

	/**
	 * Something changed and wants to be painted.
	 */
	void notifyOwner();

	void onTransitionEnd(Animation animation);

}
