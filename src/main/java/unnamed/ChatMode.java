package unnamed;

/**
 * The mode the next chat opens in (1..4), chosen from a message's menu before
 * ChatSession.open() reads it.
 */
public final class ChatMode {

	/** The selected mode, read by the chat session when it opens. */
	static int current = 1;

	private ChatMode() {
	}

	/**
	 * The value stays until the next select, so later chats open in the same mode too.
	 */
	public static void select(int mode) {
		current = mode;
	}
}
