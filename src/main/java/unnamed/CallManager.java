package unnamed;

/**
 * Starts voice calls. The phone dials the service's call-back number with the contact's id, or
 * the ids of a group for a conference; the call warning (36 call-back, 37 direct) comes first
 * unless the user turned it off.
 */
public class CallManager implements CommandListener {

	private String number;

	/** Calls one contact; direct when the contact takes calls on the phone itself. */
	public void callContact(Contact contact, boolean direct) {
		call("tel:" + (direct ? contact.id : "+" + contact.id), direct ? 37 : 36, contact);
	}

	/** Calls a group: a conference of its members. */
	public void callGroup(ContactGroup group, Object options, boolean direct) {
		StringBuffer ids = new StringBuffer();
		java.util.Vector members = group.getContacts();
		for (int i = 0; i < members.size(); i++) {
			ids.append(i == 0 ? "" : ",").append(((Contact) members.elementAt(i)).id);
		}
		call("tel:" + ids.toString(), direct ? 37 : 36, null);
	}

	private void call(String url, int warning, Contact contact) {
		number = url;
		AppController app = MediaPlayer.getContext();
		if (app.getSettings().hideCallWarning) {
			onPrimary(warning);
		} else {
			app.showDialog(warning, contact, null, this);
		}
	}

	public void onPrimary(int type) {
		AppController app = MediaPlayer.getContext();
		app.dismiss();
		try {
			com.nimbuzz.Nimbuzz.getInstance().platformRequest(number);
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
