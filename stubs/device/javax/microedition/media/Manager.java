/*
 * Device stand-in: the media Manager (JSR-135), shadowing MicroEmulator's, which has no camera,
 * audio capture or AMR playback. capture://image and capture://video give the camera stand-in,
 * capture://audio the recorder stand-in, "audio/amr" streams the AMR stand-in; WAV, AU, MP3 and
 * MIDI streams and tones go to MicroEmulator's own players as its Manager does. Other locators and
 * types throw MediaException (MicroEmulator's Manager returned null).
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static PCTone tone;

	public static String[] getSupportedContentTypes(String protocol) {
		if ("capture".equals(protocol)) {
			return new String[] { "image/png", "audio/amr" };
		}
		return new String[] { "audio/amr", "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi" };
	}

	public static String[] getSupportedProtocols(String contentType) {
		if (contentType == null || "image/png".equals(contentType) || "audio/amr".equals(contentType)) {
			return new String[] { "capture" };
		}
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("no locator");
		}
		if (locator.startsWith("capture://image") || locator.startsWith("capture://video")) {
			return new CameraPlayer();
		}
		if (locator.startsWith("capture://audio")) {
			return new RecorderPlayer();
		}
		throw new MediaException("no player for " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("no stream");
		}
		if ("audio/amr".equals(type)) {
			ByteArrayOutputStream clip = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) != -1;) {
				clip.write(buffer, 0, n);
			}
			return new AmrPlayer(clip.toByteArray());
		}
		if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if ("audio/midi".equals(type)) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		// A null type ends here too; JSR-135's Manager tries to tell the type from the stream
		// instead.
		throw new MediaException("no player for " + type);
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		if (tone == null) {
			tone = new PCTone();
		}
		tone.play(note, duration, volume);
	}
}
