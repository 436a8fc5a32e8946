/*
 * Device stand-in: the common part of the stand-in players (camera, audio capture, AMR playback)
 * that the stand-in Manager hands out in place of the devices MicroEmulator lacks. Keeps the
 * JSR-135 life cycle (unrealized, realized, prefetched, started, closed), the media time and the
 * listeners; events go to the listeners on the thread that causes them.
 */
package javax.microedition.media;

import java.util.Vector;

abstract class StandInPlayer implements Player {

	private final String contentType;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	/** Media time gathered before the current run, and when the current run began. */
	private long timeBefore;
	private long startedAt;

	StandInPlayer(String contentType) {
		this.contentType = contentType;
	}

	/** The control of the given name (short or with its package), or null. */
	abstract Control findControl(String name);

	/** Called once the player has entered or left the started state. */
	void started() {
	}

	void stopped() {
	}

	public void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		synchronized (this) {
			if (state == STARTED) {
				return;
			}
			startedAt = System.currentTimeMillis();
			state = STARTED;
		}
		started();
		send(PlayerListener.STARTED, new Long(getMediaTime()));
	}

	public void stop() throws MediaException {
		checkOpen();
		if (halt()) {
			send(PlayerListener.STOPPED, new Long(getMediaTime()));
		}
	}

	/** Leaves the started state; true if the player was started. */
	boolean halt() {
		synchronized (this) {
			if (state != STARTED) {
				return false;
			}
			timeBefore += System.currentTimeMillis() - startedAt;
			state = PREFETCHED;
		}
		stopped();
		return true;
	}

	public void deallocate() {
		checkOpen();
		halt();
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		if (state == CLOSED) {
			return;
		}
		halt();
		state = CLOSED;
		send(PlayerListener.CLOSED, null);
		listeners.removeAllElements();
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		checkRealized();
		timeBefore = Math.max(0, now);
		startedAt = System.currentTimeMillis();
		return timeBefore;
	}

	public synchronized long getMediaTime() {
		return timeBefore + (state == STARTED ? System.currentTimeMillis() - startedAt : 0);
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		checkOpen();
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		checkRealized();
		return contentType;
	}

	/**
	 * The count is not kept, so a clip plays once whatever is asked; JSR-135 players loop, and
	 * refuse this call while started.
	 */
	public void setLoopCount(int count) {
		checkOpen();
		if (count == 0) {
			throw new IllegalArgumentException("loop count 0");
		}
	}

	public void addPlayerListener(PlayerListener listener) {
		checkOpen();
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		checkOpen();
		listeners.removeElement(listener);
	}

	public Control getControl(String name) {
		checkRealized();
		if (name == null) {
			throw new IllegalArgumentException("no control name");
		}
		return findControl(name.substring(name.lastIndexOf('.') + 1));
	}

	public Control[] getControls() {
		checkRealized();
		Control c = findControl("VideoControl");
		if (c == null) {
			c = findControl("RecordControl");
		}
		return c == null ? new Control[0] : new Control[] { c };
	}

	void send(String event, Object data) {
		PlayerListener[] all = new PlayerListener[listeners.size()];
		listeners.copyInto(all);
		for (int i = 0; i < all.length; i++) {
			all[i].playerUpdate(this, event, data);
		}
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player closed");
		}
	}

	private void checkRealized() {
		checkOpen();
		if (state == UNREALIZED) {
			throw new IllegalStateException("player not realized");
		}
	}
}
