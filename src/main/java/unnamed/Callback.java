package unnamed;

/** Called back by the step timer and by type-to-find. */
public interface Callback {

	/**
	 * Each call to scrollDown or scrollUp moves one step.
	 */
	void scrollDown();

	void scrollUp();

	void selectByName(String text);
}
