/*
 * Device stand-in: AMR playback (audio/amr), which MicroEmulator lacks. Plays nothing: it runs for
 * the clip's length (20 ms per AMR frame after the "#!AMR\n" header) and then stops and sends
 * END_OF_MEDIA to its listeners.
 */
package javax.microedition.media;

class AmrPlayer extends StandInPlayer {

	/** Bytes of an AMR-NB frame, header byte included, by frame type. */
	private static final int[] FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

	private final long duration;
	/** Counts runs, so a timer of an earlier run that was stopped does nothing. */
	private int run;

	AmrPlayer(byte[] clip) throws MediaException {
		super("audio/amr");
		int pos = RecorderPlayer.HEADER.length;
		for (int i = 0; i < pos; i++) {
			if (clip.length < pos || clip[i] != RecorderPlayer.HEADER[i]) {
				throw new MediaException("not AMR audio");
			}
		}
		long ms = 0;
		while (pos < clip.length) {
			pos += FRAME_SIZES[(clip[pos] >> 3) & 15];
			ms += 20;
		}
		duration = ms;
	}

	Control findControl(String name) {
		return null;
	}

	public long getDuration() {
		super.getDuration();
		return duration;
	}

	public long setMediaTime(long now) throws MediaException {
		return super.setMediaTime(Math.min(now, duration));
	}

	void started() {
		final int mine;
		synchronized (this) {
			mine = ++run;
			if (getMediaTime() >= duration) {
				try {
					super.setMediaTime(0); // a clip played to its end starts again from the beginning
				} catch (MediaException e) {
				}
			}
		}
		new Thread() {
			public void run() {
				while (true) {
					synchronized (AmrPlayer.this) {
						if (mine != run || AmrPlayer.this.getState() != STARTED) {
							return;
						}
						if (getMediaTime() >= duration) {
							halt();
							break;
						}
					}
					try {
						Thread.sleep(Math.min(100, Math.max(1, duration - getMediaTime())));
					} catch (InterruptedException e) {
						return;
					}
				}
				send(PlayerListener.END_OF_MEDIA, new Long(duration));
			}
		}.start();
	}

	void stopped() {
		synchronized (this) {
			run++;
		}
	}
}
