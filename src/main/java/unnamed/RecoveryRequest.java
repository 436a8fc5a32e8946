package unnamed;

/**
 * Asks the server to text the account's name and password to a phone number. The answer comes
 * back through the callback: onVerifyStarted when the text is on its way, onAccountMissing when no
 * account has that number, onConnectFailed when the server could not be reached.
 */
public class RecoveryRequest {

	private final ScreenCallback callback;

	public RecoveryRequest(ScreenCallback callback) {
		this.callback = callback;
	}

	public void send(String phone) {
		String number = phone.trim();
		// Only a number of "+" and at least one more character goes to the server; any other is
		// answered as missing at once.
		if (number.length() < 2 || number.charAt(0) != '+') {
			callback.onAccountMissing(number);
			return;
		}
		MediaPlayer.getContext().getConnection().requestRecovery(number, callback);
	}
}
