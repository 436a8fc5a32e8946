package unnamed;

/** Receives the text the user typed; null when cancelled. */
public interface ScreenEvents {

	/**
	 * Cancel gives null, which is distinct from an empty entry.
	 */
	void onTextEntered(String text);
}
