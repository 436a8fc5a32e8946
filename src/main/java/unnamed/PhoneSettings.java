package unnamed;

/**
 * The account settings the server keeps for the user: the registered phone number, whether
 * buzzes are received and the e-mail address.
 */
public class PhoneSettings {

	public boolean hasNumber;
	public String number;
	/**
	 * Buzzes are received until the setting is turned off.
	 */
	public boolean receiveBuzz = true;
	public String email;
}
