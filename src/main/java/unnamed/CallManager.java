package unnamed;

/**
 * Starts voice calls on the phone: every call, to a contact or a group (a conference of its
 * members), is a local call to the voice gateway's number (the app property Voice-Number), which
 * connects it. The call warning comes first (36 through the gateway, 37 direct) unless the user
 * turned it off; then the phone dials.
 */
public class CallManager implements CommandListener {

	private String number;

	/** Calls one contact; direct when the contact takes calls on the phone itself. */
	public void callContact(Contact contact, boolean direct) {
		call(direct ? 37 : 36, contact);
	}

	/** Calls a group: a conference of its members. */
	public void callGroup(ContactGroup group, Object options, boolean direct) {
		call(direct ? 37 : 36, null);
	}

	private void call(int warning, Contact contact) {
		// Read at every call. When the property is unset, trim throws inside the try below and the
		// user gets the failure message.
		number = com.nimbuzz.Nimbuzz.getInstance().getAppProperty("Voice-Number");
		AppController app = MediaPlayer.getContext();
		// With the warning turned off, the phone dials at once.
		if (app.getSettings().hideCallWarning) {
			onPrimary(warning);
		} else {
			app.showDialog(warning, contact, null, this);
		}
	}

	public void onPrimary(int type) {
		AppController app = MediaPlayer.getContext();
		// The dialog is closed before dialling, whether or not the request works.
		app.dismiss();
		try {
			com.nimbuzz.Nimbuzz.getInstance().platformRequest("tel:" + number.trim());
		} catch (Exception e) {
			app.showMessage("Panggilan tidak bisa dimulai.", true, false);
		}
	}

	public void onSecondary(int type) {
		MediaPlayer.getContext().dismiss();
	}

	public void onDismissed(int type) {
		MediaPlayer.getContext().dismiss();
	}
}
