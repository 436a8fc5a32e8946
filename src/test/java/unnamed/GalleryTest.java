package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GalleryTest {

	/** Waits for the file screen in that mode (its field, as the screen shows no mode). */
	static void waitForScreen(AppController app, final int mode) throws Exception {
		// setAccessible lets the check read the field whatever its access.
		final Field field = FileTransferScreen.class.getDeclaredField("mode");
		field.setAccessible(true);
		Phone.waitFor(app, "mode " + mode, new Phone.Check() {
			public boolean ok(AppController a) {
				try {
					return a.getCurrentScreen() instanceof FileTransferScreen && field.getInt(a.getCurrentScreen()) == mode;
				} catch (IllegalAccessException e) {
					return false;
				}
			}
		});
	}

	@Test
	public void aPhotoInTheGalleryIsLinkedForwardedAndDeleted() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		final String user = "gal" + n;
		Phone.signIn(app, user, true);
		Peer bob = new Peer("galbob" + n);
		Phone.addContact(app, user, bob);
		// Any bytes will do, because the photo is only compared byte for byte and never decoded.
		byte[] photo = "not really a png".getBytes("UTF-8");
		bob.upload(user, "pantai.png", photo, false);

		// its notice: the right soft key opens it, with its description; Back
		Phone.waitFor(app, "the photo received", new Phone.Check() {
			public boolean ok(AppController a) {
				// bob's upload is the single unread item in folder 6.
				return ContactRepository.countUnread(6) == 1;
			}
		});
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// Waits for mode 12 before reading fileInfo, so the field is read from that screen.
		waitForScreen(app, 12);
		Field file = FileTransferScreen.class.getDeclaredField("fileInfo");
		file.setAccessible(true);
		assertEquals("kiriman pantai.png", ((FileItem) file.get(app.getCurrentScreen())).description);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);

		// Pesan > Galeri online > Images: bob's photo; fire opens it
		app.getMainScreen().onCommand(new Command(108, null));
		// Four DOWNs reach Images on the gallery page.
		for (int i = 0; i < 4; i++) {
			Phone.press(app, 0, Canvas.DOWN);
		}
		Phone.press(app, 0, Canvas.FIRE);
		waitForScreen(app, 20);
		Phone.press(app, 0, Canvas.FIRE);
		waitForScreen(app, 10);

		// "Download file to your phone": the link the browser is offered gives the photo
		Phone.press(app, 0, Canvas.FIRE);
		Phone.waitForDialog(app, 53);
		// The URL is opened outside the app, as a browser would open it, to show the link serves
		// the same bytes.
		InputStream in = new URL(app.pendingUrl).openStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Reads one byte at a time until -1 marks the end of the stream.
		for (int b = in.read(); b != -1; b = in.read()) {
			got.write(b);
		}
		assertArrayEquals(photo, got.toByteArray());
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);

		// again: "Forward file" to bob, who is told of it
		waitForScreen(app, 20);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		waitForScreen(app, 50);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		bob.await("name='pantai.png'");
		// Waits for dialog 2, which follows the forward, before going back to the gallery page.
		Phone.waitForDialog(app, 2);

		// Back: the gallery page, where the list is chosen again
		waitForScreen(app, 20);
		// Back leaves the file list, then FIRE picks the list again on the gallery page.
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		Phone.press(app, 0, Canvas.FIRE);
		waitForScreen(app, 20);

		// "Delete", "No": the question closes on the list; "Delete", "Ya": the server deletes it
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		// The second left soft key answers "No".
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		waitForScreen(app, 20);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		// The right soft key answers "Ya".
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		Phone.waitForDialog(app, 2);

		// Back twice: home
		waitForScreen(app, 20);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertSame(app.getMainScreen(), app.getCurrentScreen());
		bob.close();
	}
}
