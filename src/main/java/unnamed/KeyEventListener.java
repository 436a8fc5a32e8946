package unnamed;

/** Receives the server's results; status 3 is done, 4 failed. */
public interface KeyEventListener {

	/**
	 * The result may be an error stanza. InputHelper.checkResult tells which it is.
	 */
	void onResult(InputItem result, int status);
}
