package unnamed;

import java.util.Vector;

/**
 * Carries out the action queued with Notifier (1 chat, 2 message, 3 call, 4 buzz) on the main
 * screen's selection: a contact, or a group for its members (its chat is a group chat). With
 * nothing selected (the "Conference" menu) the action goes to all contacts.
 */
public class InfoBar implements ScreenEvents {

	private Object selection;
	private Object target;

	public void setSelection(Object selected) {
		selection = selected;
	}

	public void resetSelection() {
		selection = null;
	}

	/** Takes the queued action and clears it. */
	public void show() {
		// With nothing selected, the group "Semua" is used. If it is not found, show(Object)
		// returns without acting.
		show(selection != null ? selection : MediaPlayer.getContext().findGroup("Semua"));
	}

	/** Carries out the queued action on a contact or group and clears it. */
	public void show(Object on) {
		AppController app = MediaPlayer.getContext();
		// The action is read and cleared before the null check, so a queued action is dropped even
		// when there is no target.
		int action = Notifier.pending;
		Notifier.pending = 0;
		target = on;
		if (target == null) {
			return;
		}
		if (action == 1) {
			if (target instanceof Contact) {
				app.getChatManager().openChat((Contact) target, false);
			} else if (target instanceof ContactGroup) {
				app.getChatManager().openGroupChat((ContactGroup) target);
			} else {
				app.show(target);
			}
		} else if (action == 2) {
			// Nothing is sent here. onTextEntered sends to target later, so target must still hold
			// this contact or group then.
			app.showTextInput(null, this, "Pesan", null, 250, 0, false, null, null, false);
		} else if (action == 3) {
			if (target instanceof Contact) {
				app.getCallManager().callContact((Contact) target, false);
			} else {
				// Any target that is not a Contact is cast to ContactGroup.
				app.getCallManager().callGroup((ContactGroup) target, null, false);
			}
		} else if (action == 4) {
			Contact[] to = recipients();
			for (int i = 0; i < to.length; i++) {
				app.getConnection().sendChatEvent(to[i], null, 13, false);
			}
			app.showMessage("Buzz terkirim.", false, false);
		}
	}

	/** The message text typed for action 2; null when cancelled. */
	public void onTextEntered(String text) {
		AppController app = MediaPlayer.getContext();
		app.closeInput();
		if (text == null || text.length() == 0) {
			return;
		}
		Contact[] to = recipients();
		for (int i = 0; i < to.length; i++) {
			app.getConnection().sendChatEvent(to[i], text, 11, true);
		}
		app.showMessage("Pesan terkirim.", false, false);
	}

	private Contact[] recipients() {
		if (target instanceof Contact) {
			return new Contact[] {(Contact) target};
		}
		// A target that is not a Contact must be a ContactGroup here.
		Vector members = ((ContactGroup) target).getContacts();
		Contact[] to = new Contact[members.size()];
		members.copyInto(to);
		return to;
	}
}
