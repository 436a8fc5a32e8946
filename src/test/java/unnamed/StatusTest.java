package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StatusTest {

	@Test
	public void theStatusChosenInTheMenuIsWhatTheContactSees() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("bob" + n);
		Phone.signIn(app, "ann" + n, true);
		// ann adds bob, who agreed beforehand; bob's request back is approved at once
		bob.send("<presence to='ann" + n + "@localhost' type='subscribed'/>");
		app.getConnection().setPresence(5, bob.user + "@localhost", null, 0);
		bob.await("subscription='from'");
		bob.send("<presence to='ann" + n + "@localhost' type='subscribe'/>");
		bob.await("<priority>10</priority>");

		// Menu, "Status", "Away" (the current "Online" is greyed)
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, 0, Canvas.FIRE);
		// Away goes out with priority 7, where the earlier presence had 10.
		bob.await("<show>away</show><priority>7</priority>");
		assertEquals(2, app.getProfile().presence);
		bob.close();
	}
}
