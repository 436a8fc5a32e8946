/*
 * Runs when a dialog's timer expires. It cancels the dialog's timer, then for type 1 closes any
 * open popup menu, shows a timeout message, waits three seconds and notifies the listener. Type 18
 * opens the web client and returns without notifying. Any other type goes straight to the
 * listener.
 */
package unnamed;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {

	public void run() {
		this.owner.timeoutTimer.cancel();

		if (DialogScreen.getDialogType(this.owner) == 1) {
			if (DialogScreen.getPopup(this.owner) != null
					&& DialogScreen.getPopup(this.owner).getMenu() != null) {
				DialogScreen.getPopup(this.owner).getMenu().close();
			}

			if (DialogScreen.getPopup(this.owner) != null) {
				DialogScreen.getPopup(this.owner).setLines(new String[]{"Waktu penyambungan telah habis, silakan ulangi lagi."});
				DialogScreen.getOwner(this.owner).refresh();
			}

			try {
				Thread.sleep(3000);
			} catch (InterruptedException intex) {
			}
		} else {
			if (DialogScreen.getDialogType(this.owner) == 18) {
				DialogScreen.getOwner(this.owner).showWebClient();
				return;
			}
		}

		if (DialogScreen.getListener(this.owner) != null) {
			DialogScreen.getListener(this.owner).onDismissed(DialogScreen.getDialogType(this.owner));
		}
	}

	TimeoutTask(DialogScreen dialogScreen) {
		this.owner = dialogScreen;
	}
	private final DialogScreen owner;
}
