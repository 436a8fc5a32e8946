package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateCheckTest {

	@Test
	public void aNewerVersionOnTheServerIsOfferedForDownload() throws Exception {
		AppController app = Phone.start();
		Phone.signIn(app, "upd" + System.currentTimeMillis() % 100000, true);

		// Pengaturan > pengaturan aplikasi > Check for update: the test server knows a newer one
		app.getMainScreen().onCommand(new Command(41, null));
		Phone.waitForDialog(app, 14);
		// The offered download address is kept on the app and must be a plain HTTP one.
		assertTrue(app.pendingUrl.startsWith("http://"));
	}
}
