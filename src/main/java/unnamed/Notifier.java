package unnamed;

/**
 * Queues the action the info bar carries out on its selection: 1 chat, 2 message, 3 call,
 * 4 buzz. InfoBar.show() takes the queued action and clears it.
 */
public final class Notifier {

	/** The queued action, 0 when none. */
	static int pending;

	private Notifier() {
	}

	public static void setPending(int action) {
		// Overwrites any action still queued; 0 clears it.
		pending = action;
	}
}
