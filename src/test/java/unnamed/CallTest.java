/*
 * Signs in, lets dan's presence advertise `voice-v1` among its caps extensions, and waits for
 * `canCall()` to turn true. It then calls dan from the main screen, confirms the gateway warning,
 * and checks the text the emulator reports for the phone request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class CallTest {

	@Test
	public void aContactWhoseClientTakesCallsIsCalledOnThePhoneThroughTheVoiceGateway() throws Exception {
		AppController app = Phone.start();
		final StringBuffer device = new StringBuffer();
		// Collects the text of every emulator message; the phone dial request shows up here.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				device.append(text);
			}
		});
		long n = System.currentTimeMillis() % 100000;
		Peer dan = new Peer("cdan" + n);
		Phone.signIn(app, "cann" + n, true);
		final Contact c = new Contact(dan.user + "@localhost", null, null, "both", 0, null);
		app.updateContact(c);

		// dan's client announces that it takes calls: "Panggil" is enabled for him
		dan.send("<presence to='cann" + n + "@localhost'><c xmlns='http://jabber.org/protocol/caps' node='x' ver='1'"
				+ " ext='pmuc-v1 voice-v1'/></presence>");
		Phone.waitFor(app, "dan can take calls", new Phone.Check() {
			public boolean ok(AppController a) {
				return c.canCall();
			}
		});

		// "Panggil": the warning of a call through the gateway, then "Call" dials on the phone
		app.getMainScreen().setSelected(c);
		app.getMainScreen().onCommand(new Command(11, null));
		// Dialog type 36 is the warning shown before a call through the gateway.
		assertEquals(36, DialogScreen.getDialogType((DialogScreen) app.getCurrentScreen()));
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// Polls up to 40 × 50 ms = 2 s for the emulator's message.
		for (int i = 0; i < 40 && device.length() == 0; i++) {
			Thread.sleep(50);
		}
		// The dialled address is a `tel:` URL, and afterwards the main screen is current again.
		assertTrue(device.toString(), device.toString().endsWith("URL: tel:+15550100"));
		assertTrue(app.getCurrentScreen() instanceof MainScreen);
		dan.close();
	}
}
