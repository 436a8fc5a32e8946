package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The alert sounds ("call", "chat", "message") and the app's picture keys. A sound is played from
 * the resource "/<event>.wav"; where that is missing a tone of the event's pitch stands in.
 */
public class MediaManager {

	/** Resource keys of the app's pictures; index 6 is the logo. */
	private static final String[] IMAGES = {"online", "away", "dnd", "offline", "chat", "buzz", "logo"};

	private Player player;
	private String event;
	private int volume = 100;

	public Object getImageSource() {
		// Returns the array itself, not a copy.
		return IMAGES;
	}

	/** The loaded sound (a player, or the event name of a tone), null when none is loaded. */
	public Object getSound() {
		return player != null ? (Object) player : event;
	}

	public void loadSound(String name) {
		// The old player is stopped and closed before the new sound loads, so two players never
		// hold a sound at once.
		stop();
		if (player != null) {
			player.close();
			player = null;
		}
		event = name;
		InputStream in = getClass().getResourceAsStream("/" + name + ".wav");
		if (in != null) {
			try {
				player = Manager.createPlayer(in, "audio/x-wav");
				player.realize();
			} catch (Exception e) {
				// A sound that cannot be realized leaves no player, and play falls back to the
				// event's tone.
				player = null;
			}
		}
		// The kept level is applied to the new player, so a volume set before loading still holds.
		setVolume(volume);
	}

	public void setVolume(int level) {
		volume = level;
		if (player != null) {
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(level);
			}
		}
	}

	public void play() {
		try {
			if (player != null) {
				// Stopping and rewinding first makes a replay start from the beginning, even while
				// the sound still plays.
				player.stop();
				player.setMediaTime(0);
				player.start();
			} else if (event != null && volume > 0) {
				// These are MIDI note numbers, each played for 300 ms. "message" and any other
				// event get 79, and volume 0 plays no tone.
				Manager.playTone("call".equals(event) ? 72 : "chat".equals(event) ? 76 : 79, 300, volume);
			}
		} catch (MediaException e) {
		}
	}

	public void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
		}
	}
}
