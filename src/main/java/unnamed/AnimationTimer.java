package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;

/**
 * Slides the bottom band of a list screen (one line of the font, at least bandHeight) in and
 * out in steps. While the band moves, a java.util.Timer calls the callback once per tick:
 * scrollUp when the list gives up a step to the band, scrollDown when it takes the step back.
 * Enabled, the band slides in; disabled, it slides out again.
 */
public class AnimationTimer {

	private static final int TICK = 40;

	private final int steps;
	private final Callback callback;
	private int step;
	private int shown;
	private int target;
	private Timer timer;

	public AnimationTimer(int steps, Font font, int bandHeight, Callback callback) {
		// At least one step, so stepFor never divides by zero.
		this.steps = Math.max(1, steps);
		this.callback = callback;
		this.step = stepFor(bandHeight, font);
	}

	private int stepFor(int bandHeight, Font font) {
		// Rounded up so that steps moves cover the band. For example, band 10, font 14 and 4 steps
		// give max(10, 16) = 16 and (16 + 3) / 4 = 4.
		return (Math.max(bandHeight, font.getHeight() + 2) + steps - 1) / steps;
	}

	/** The pixels one call of scrollUp or scrollDown moves. */
	public int getStep() {
		return step;
	}

	public synchronized void setEnabled(boolean enabled) {
		// target and shown count steps, not pixels.
		target = enabled ? steps : 0;
		// A timer that is already running just follows the new target.
		if (shown != target && timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					tick();
				}
			}, TICK, TICK);
		}
	}

	/** Whether the band is moving. */
	public synchronized boolean isRunning() {
		return timer != null;
	}

	/** Takes a new band size; a band already in is given back and taken again at the new size. */
	public void reset(int bandHeight, Font font) {
		// shown is read under the lock, but the callbacks run outside it.
		int n;
		synchronized (this) {
			n = shown;
		}
		for (int i = 0; i < n; i++) {
			callback.scrollDown();
		}
		step = stepFor(bandHeight, font);
		// The same number of steps is taken again at the new step size.
		for (int i = 0; i < n; i++) {
			callback.scrollUp();
		}
	}

	private void tick() {
		boolean in;
		synchronized (this) {
			// The timer stops on the tick after the target is reached, not on the tick that
			// reaches it.
			if (shown == target) {
				timer.cancel();
				timer = null;
				return;
			}
			in = shown < target;
			// The count moves before the callback, so a callback that throws still leaves shown
			// matching the steps asked for.
			shown += in ? 1 : -1;
		}
		try {
			if (in) {
				callback.scrollUp();
			} else {
				callback.scrollDown();
			}
		} catch (RuntimeException e) {
			// the screen's list is not built yet: it takes the changed height when it is
		}
		MediaPlayer.getContext().getCanvas().repaint();
	}
}
