package unnamed;

/**
 * Watches an incoming in-band stream: every data packet notifies this thread; when none comes
 * for 30 seconds while the download dialog (67) is still up, the transfer is cancelled.
 */
public class DataReceiver extends Thread {

	private static final long TIMEOUT = 30000;

	private final FileTransferScreen owner;

	public DataReceiver(FileTransferScreen owner) {
		this.owner = owner;
	}

	public void run() {
		AppController app = MediaPlayer.getContext();
		synchronized (this) {
			while (true) {
				long start = System.currentTimeMillis();
				try {
					// A notify from a data packet wakes this early and the loop starts a new 30 s
					// wait.
					wait(TIMEOUT);
				} catch (InterruptedException e) {
					return;
				}
				Object alert = app.getActiveAlert();
				// If the download dialog is gone, the transfer ended some other way, so the watch
				// stops without cancelling.
				if (!(alert instanceof DialogScreen) || DialogScreen.getDialogType((DialogScreen) alert) != 67) {
					return;
				}
				// Only a full wait with no notify counts as a timeout.
				if (System.currentTimeMillis() - start >= TIMEOUT) {
					break;
				}
			}
		}
		owner.onSecondary(67);
		app.dismiss();
		app.showMessage("Pengambilan file terhenti: waktu habis.", true, false);
	}
}
