package unnamed;

/**
 * Moves the progress bar of the playback dialog (66) once a second while it is up; a voice
 * message lasts at most 30 seconds.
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
		if (!(alert instanceof DialogScreen)) {
			return;
		}
		DialogScreen dialog = (DialogScreen) alert;
		long start = System.currentTimeMillis();
		while (app.getActiveAlert() == dialog) {
			long elapsed = System.currentTimeMillis() - start;
			dialog.setProgress((int) Math.min(100, elapsed * 100 / LENGTH));
			app.refresh();
			if (elapsed >= LENGTH) {
				app.timeUp(dialog);
				return;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
