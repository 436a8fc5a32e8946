package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ConnectionTypeTest {

	@Test
	public void theConnectionTypeChosenIsStoredShownAgainAndUsedToConnect() throws Exception {
		AppController app = Phone.start();
		app.showHome();

		// the choice dialog: ticking "Always use this connection" chooses nothing yet
		app.performAction(8, null, null, null);
		for (int i = 0; i < 3; i++) {
			Phone.press(app, 0, Canvas.DOWN);
		}
		Phone.press(app, 0, Canvas.FIRE);
		// The tick alone leaves the choice at 0. A choice is stored only when a connection is
		// picked.
		assertEquals(0, app.getSettings().connectionChoice);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		assertSame(app.getMainScreen(), app.getCurrentScreen());

		// Pengaturan > pengaturan aplikasi > Connection > Connection type: HTTP (fired twice), OK
		app.getMainScreen().onCommand(new Command(43, null));
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		assertSame(app.getMainScreen(), app.getCurrentScreen());
		// Read back from the store, not from the in-memory settings, so it shows OK saved the
		// choice.
		assertEquals(2, SettingsStore.loadSettings().connectionChoice);

		// the page shows the stored choice, and the next sign-in uses it
		app.getMainScreen().onCommand(new Command(43, null));
		Phone.press(app, 0, Canvas.DOWN);
		// The second row is the stored HTTP choice, shown ticked.
		assertTrue(((CheckBoxItem) app.getCurrentScreen().getFocusedItem()).isChecked());
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("hbob" + n);
		Phone.signIn(app, "hann" + n, true);
		assertEquals(2, app.getConnection().getConnectionType());

		// the server signed the user in on a BOSH session, not the socket
		String dir = System.getenv("SERVER_DATA") != null ? System.getenv("SERVER_DATA") : "/tmp/talkbridge-server";
		String log = new String(Files.readAllBytes(Paths.get(dir, "prosody.log")), "UTF-8");
		// Matches a log line whose source begins with "bosh", followed by a tab, "info", another
		// tab, and the authentication text.
		assertTrue(Pattern.compile(" bosh\\S*\\tinfo\\tAuthenticated as hann" + n + "@localhost").matcher(log).find());

		// a message goes both ways over it, counted in the data counter
		long received = app.getDataCounter().bytesReceived;
		// Sent through the connection directly, so the send travels over the HTTP session just
		// checked.
		app.getConnection().sendChatEvent(new Contact(bob.user + "@localhost", null, null, "both", 0, null), "lewat http", 11, false);
		bob.await("<body>lewat http</body>");
		// A final copy for the inner class. The wait looks for any rise in the count, not a set
		// value.
		final int before = AppSettings.newItemCounts[4];
		bob.send("<message to='hann" + n + "@localhost' type='chat'><body>balik</body></message>");
		Phone.waitFor(app, "bob's message", new Phone.Check() {
			public boolean ok(AppController a) {
				return AppSettings.newItemCounts[4] > before;
			}
		});
		// The data counter also counts bytes received over the HTTP connection.
		assertTrue(app.getDataCounter().bytesReceived > received);
		bob.close();
	}
}
