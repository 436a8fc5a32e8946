package unnamed;

/** Listens to a dialog: its right key, its left key and its time-out, each with the dialog type. */
public interface CommandListener {

	void onPrimary(int type);

	void onSecondary(int type);

	/**
	 * Called when the dialog closes by timing out, with neither key pressed.
	 */
	void onDismissed(int type);
}
