/*
 * Device stand-in: audio capture (capture://audio), which MicroEmulator lacks. Its RecordControl
 * records silence as AMR (the "#!AMR\n" header, then one 12.2 kbit/s frame of 32 bytes per 20 ms)
 * for the time the player runs while recording is on, so the bytes match the time recorded.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

class RecorderPlayer extends StandInPlayer implements RecordControl {

	static final byte[] HEADER = { '#', '!', 'A', 'M', 'R', '\n' };
	private static final byte[] FRAME = new byte[32];
	static {
		FRAME[0] = 0x3C; // frame type 7 (12.2 kbit/s), quality bit set; the rest is silence
	}

	private OutputStream stream;
	private boolean recording;
	private boolean headerWritten;
	private long recordedMs;
	private long activeSince = -1;
	private long frames;
	private IOException failure;

	RecorderPlayer() {
		super("audio/amr");
	}

	Control findControl(String name) {
		return "RecordControl".equals(name) ? this : null;
	}

	void started() {
		account();
		new Thread() {
			public void run() {
				while (RecorderPlayer.this.getState() == STARTED) {
					account();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
	}

	void stopped() {
		account();
	}

	public synchronized void setRecordStream(OutputStream stream) {
		if (stream == null) {
			throw new IllegalArgumentException("no record stream");
		}
		// Refuses a second stream until commit even when recording never started; JSR-135 refuses
		// it only between startRecord and commit.
		if (this.stream != null) {
			throw new IllegalStateException("record stream already set");
		}
		this.stream = stream;
		headerWritten = false;
		recordedMs = 0;
		frames = 0;
		failure = null;
	}

	public void startRecord() {
		synchronized (this) {
			if (stream == null) {
				throw new IllegalStateException("no record stream");
			}
			if (recording) {
				return;
			}
			recording = true;
		}
		account();
		send("recordStarted", new Long(getMediaTime()));
	}

	public void stopRecord() {
		synchronized (this) {
			if (!recording) {
				return;
			}
			account();
			recording = false;
			account();
		}
		send("recordStopped", new Long(getMediaTime()));
	}

	public void commit() throws IOException {
		stopRecord();
		IOException error;
		synchronized (this) {
			if (stream != null && failure == null) {
				stream.flush();
			}
			stream = null;
			error = failure;
			failure = null;
		}
		if (error != null) {
			throw error;
		}
	}

	/** Adds the time recorded since the last call and writes the frames it is due. */
	private synchronized void account() {
		long now = System.currentTimeMillis();
		if (activeSince >= 0) {
			recordedMs += now - activeSince;
		}
		activeSince = recording && getState() == STARTED ? now : -1;
		if (stream == null || failure != null) {
			return;
		}
		try {
			if (!headerWritten) {
				stream.write(HEADER);
				headerWritten = true;
			}
			for (; frames < recordedMs / 20; frames++) {
				stream.write(FRAME);
			}
		} catch (IOException e) {
			failure = e;
		}
	}
}
