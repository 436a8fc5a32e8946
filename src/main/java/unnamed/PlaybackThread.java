package unnamed;

/**
 * Moves the progress bar of the playback dialog (66) once a second while it is up, over the
 * voice message's length (at most 30 seconds, also when it is not known); at its end the dialog
 * is over.
 */
public class PlaybackThread extends Thread {

	private static final long LENGTH = 30000;

	private final FileTransferScreen owner;

	public PlaybackThread(FileTransferScreen owner) {
		this.owner = owner;
	}

	public void run() {
		AppController app = MediaPlayer.getContext();
		Object alert = app.getActiveAlert();
		// Without a dialog up there is nothing to move.
		if (!(alert instanceof DialogScreen)) {
			return;
		}
		DialogScreen dialog = (DialogScreen) alert;
		// Length in ms: a 12 s message gives 12000, an unknown or 0 length gives 30000, and 45 s
		// is capped at 30000.
		long length = owner.getDurationSeconds() > 0 ? Math.min(LENGTH, owner.getDurationSeconds() * 1000L) : LENGTH;
		long start = System.currentTimeMillis();
		// Stops as soon as another alert replaces the dialog.
		while (app.getActiveAlert() == dialog) {
			long elapsed = System.currentTimeMillis() - start;
			// Percent done, e.g. 6000 ms of 12000 gives 50.
			dialog.setProgress((int) Math.min(100, elapsed * 100 / length));
			app.refresh();
			if (elapsed >= length) {
				app.timeUp(dialog);
				return;
			}
			try {
				// Never sleeps past the end, so the last step lands on the length.
				Thread.sleep(Math.min(1000, length - elapsed));
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
