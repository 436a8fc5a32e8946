package unnamed;

import org.junit.Test;

public class PhotoTest {

	@Test
	public void aPhotoTakenWithTheCameraGoesToTheContact() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		final String user = "cam" + n;
		Phone.signIn(app, user, true);
		Peer bob = new Peer("cambob" + n);
		bob.send("<presence to='" + user + "@localhost' type='subscribed'/>");
		app.getConnection().setPresence(5, bob.user + "@localhost", null, 0);
		final String id = bob.user + "@localhost";
		Phone.waitFor(app, "bob in the contacts", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.findContact(id) != null;
			}
		});

		// bob's menu, "kirim photo": the camera; "Capture", then "Send" from the preview
		MainScreen main = app.getMainScreen();
		main.setSelected(app.findContact(id));
		main.onCommand(new Command(87, null));
		GalleryTest.waitForScreen(app, 30);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		GalleryTest.waitForScreen(app, 31);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		bob.await("type='image'");
		GalleryTest.waitForDialog(app, 2);
		bob.close();
	}
}
