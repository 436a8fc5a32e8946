package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The first voice message runs the audio test (5 s recorded, played back, heard), then records and sends. */
public class VoiceMessageTest {

	@Test
	public void afterTheAudioTestAVoiceMessageIsRecordedAndSent() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		final String user = "vm" + n;
		Phone.signIn(app, user, true);
		Peer bob = new Peer("vmbob" + n);
		String id = Phone.addContact(app, user, bob);

		// bob's menu, "kirim Pesan suara": the audio test first; "Record", then "Listen"
		MainScreen main = app.getMainScreen();
		main.setSelected(app.findContact(id));
		main.onCommand(new Command(92, null));
		Phone.waitForDialog(app, 62);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// Waits out the 5 s test recording, with half a second to spare, before the next screen is
		// looked for.
		Thread.sleep(5500);
		GalleryTest.waitForScreen(app, 41);
		Phone.press(app, 0, Canvas.FIRE);
		// Waits out the 5 s playback of the test recording.
		Thread.sleep(5500);
		Phone.waitForDialog(app, 7);
		// not heard: the help for bob's message, "Cancel" closes it; "Listen" again
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.waitForDialog(app, 61);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		GalleryTest.waitForScreen(app, 41);
		Phone.press(app, 0, Canvas.FIRE);
		Thread.sleep(5500);
		Phone.waitForDialog(app, 7);

		// heard, which the phone keeps: the voice message to bob; "Record", "Stop"; "Listen" plays it and closes at its end
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		Phone.waitForDialog(app, 58);
		assertTrue(SettingsStore.loadSettings().audioTested);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		Thread.sleep(1000);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		GalleryTest.waitForScreen(app, 40);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.waitForDialog(app, 60);
		GalleryTest.waitForScreen(app, 40);

		// "Send": the notice, then the screen before it
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		// The peer must receive the voice message before the sent notice is awaited.
		bob.await("type='voicemessage'");
		Phone.waitForDialog(app, 2);
		Phone.waitForHome(app);
		bob.close();
	}
}
