package unnamed;

/**
 * The account settings the server keeps for the user: the registered phone number and whether
 * buzzes are received.
 */
public class PhoneSettings {

	public boolean hasNumber;
	public String number;
	public boolean receiveBuzz = true;
}
