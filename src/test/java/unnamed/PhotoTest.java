package unnamed;

import org.junit.Test;

public class PhotoTest {

	@Test
	public void aPhotoTakenWithTheCameraGoesToTheContact() throws Exception {
		AppController app = Phone.start();
		// A suffix from the clock, 0 to 99999, keeps the names of this run apart from accounts
		// left on the server by earlier runs.
		long n = System.currentTimeMillis() % 100000;
		final String user = "cam" + n;
		Phone.signIn(app, user, true);

		// "kirim photo" to contacts picked, with none yet: "Selanjutnya" says none is selected
		app.showContactScreen(18, null);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		Phone.waitForDialog(app, 2);
		app.showHome();
		Peer bob = new Peer("cambob" + n);
		String id = Phone.addContact(app, user, bob);

		// bob's menu, "kirim photo": the camera; "Capture", then "Send" from the preview
		MainScreen main = app.getMainScreen();
		main.setSelected(app.findContact(id));
		main.onCommand(new Command(87, null));
		GalleryTest.waitForScreen(app, 30);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		GalleryTest.waitForScreen(app, 31);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		// Bob must receive the image stanza before the app's closing dialog and the home screen
		// are awaited.
		bob.await("type='image'");
		Phone.waitForDialog(app, 2);
		Phone.waitForHome(app);
		bob.close();
	}
}
