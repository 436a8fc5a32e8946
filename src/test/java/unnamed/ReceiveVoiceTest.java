package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ReceiveVoiceTest {

	@Test
	public void aVoiceMessageReceivedIsStreamedDownAndPlayed() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		final String user = "hear" + n;
		Phone.signIn(app, user, true);

		// carla sends 3 s of AMR: a new voice message
		byte[] voice = new byte[6 + 150 * 32];
		System.arraycopy("#!AMR\n".getBytes("UTF-8"), 0, voice, 0, 6);
		for (int f = 0; f < 150; f++) {
			voice[6 + f * 32] = 0x3C;
			// The second byte wraps past 0xFF but stays distinct for all 150 frames, so a dropped
			// or reordered frame fails the array comparison.
			voice[7 + f * 32] = (byte) (0x80 + f);
		}
		Peer carla = new Peer("carla" + n);
		carla.upload(user, "salam.amr", voice, true);
		Phone.waitFor(app, "the new voice message", new Phone.Check() {
			public boolean ok(AppController a) {
				return ContactRepository.countUnread(7) == 1;
			}
		});

		// the right soft key opens it; "Download and play": the stream comes in, it plays
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		GalleryTest.waitForScreen(app, 15);
		final BaseScreen item = app.getCurrentScreen();
		Field file = FileTransferScreen.class.getDeclaredField("fileInfo");
		file.setAccessible(true);
		assertEquals(3, ((FileItem) file.get(item)).duration);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.waitForDialog(app, 66);
		Field bytes = FileTransferScreen.class.getDeclaredField("mediaBytes");
		bytes.setAccessible(true);
		assertArrayEquals(voice, (byte[]) bytes.get(item));

		// the clip's end (3 s) closes the playback and gives the screen back its mode, now with "Play"
		GalleryTest.waitForScreen(app, 15);
		// Playback must hand back the same screen object, not a new one.
		assertSame(item, app.getCurrentScreen());
		carla.close();
	}
}
