package unnamed;

/**
 * Builds the photo preview away from the key thread: the preview screen is rebuilt with the new
 * picture, then the "preparing" dialog (38) closes.
 */
public class ImageDecoder extends Thread {

	private final FileTransferScreen owner;

	public ImageDecoder(FileTransferScreen owner) {
		this.owner = owner;
	}

	public void run() {
		AppController app = MediaPlayer.getContext();
		try {
			owner.rebuildScreen();
		} catch (OutOfMemoryError e) {
			AppController.reportOutOfMemory();
			return;
		}
		// The dialog closes only after the rebuild, so it covers the whole rebuild.
		app.dismiss();
		app.refresh();
	}
}
