package in.quasafen.toastcrouton;

/**
 * The callbacks for {@link Crouton} display and removal.
 * 
 */
public interface LifecycleCallback {

	/**
	 * Called when the {@link Crouton} is
	 * displayed on the screen.
	 */
	void onDisplayed();

	/**
	 * Called when the {@link Crouton} is removed.
	 */
	void onRemoved();
}
