package unnamed;

/** Answers of a password recovery request. */
public interface ScreenCallback {

	/**
	 * The number as trimmed, also when it does not start with '+'.
	 */
	void onAccountMissing(String msisdn);

	void onConnectFailed(String msisdn);

	void onVerifyStarted(String msisdn);
}
