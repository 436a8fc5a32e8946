package unnamed;

import javax.microedition.media.control.VideoControl;

/**
 * Takes the camera snapshot and sends photo or voice bytes of an accepted upload, in the
 * background. The listener gets the snapshot (onData) or the error (onError), and the progress of
 * a send (onProgress) chunk by chunk. Stopped (setRunning(false)), nothing more is delivered
 * until the screen is shown again.
 */
public class PhotoPreview {

	private static final int CHUNK = 4096;

	private final DialogListener listener;
	private AppController app;
	private boolean running;

	public PhotoPreview(DialogListener listener) {
		this.listener = listener;
	}

	public void setApp(AppController app) {
		this.app = app;
	}

	public void takeSnapshot(final VideoControl video) {
		// Set before the thread starts, so the snapshot is delivered unless setRunning(false)
		// comes first.
		running = true;
		new Thread() {
			public void run() {
				try {
					String resolution = app.getSettings().cameraResolution;
					// An empty resolution setting passes null, which asks the device for its
					// default snapshot.
					byte[] shot = video.getSnapshot(resolution == null || resolution.length() == 0 ? null : resolution);
					if (running) {
						listener.onData(shot);
					}
				} catch (Exception e) {
					if (running) {
						listener.onError(e);
					}
				} catch (OutOfMemoryError e) {
					AppController.reportOutOfMemory();
				}
			}
		}.start();
	}

	/** Sends the bytes of the upload the server has made ready. */
	public void sendData(final byte[] data) {
		running = true;
		new Thread() {
			public void run() {
				MediaPlayer session = app.getConnection();
				int seq = 0;
				// Checked between chunks: once running is cleared, no further chunk is sent. seq
				// numbers the chunks from 0.
				for (int pos = 0; running && pos < data.length; pos += CHUNK, seq++) {
					byte[] chunk = new byte[Math.min(CHUNK, data.length - pos)];
					System.arraycopy(data, pos, chunk, 0, chunk.length);
					session.sendBytes(app.uploadId, chunk, seq);
					// The second argument is the bytes sent so far, e.g. 10000 bytes give 4096,
					// 8192, 10000.
					listener.onProgress(chunk, pos + chunk.length);
				}
			}
		}.start();
	}

	public void setRunning(boolean on) {
		running = on;
	}

	/** The screen is shown again: deliveries resume. */
	public void onShown() {
		running = true;
	}
}
