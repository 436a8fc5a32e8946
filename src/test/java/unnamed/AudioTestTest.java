package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first voice message runs the audio test: record 5 s, then the listen screen. */
public class AudioTestTest {

	@Test
	public void audioTestRecordsFiveSecondsThenShowsTheListenScreen() throws Exception {
		AppController app = Phone.start();
		assertFalse(app.canRecord(false));
		assertTrue(app.getActiveAlert() instanceof DialogScreen);
		app.onPrimary(62);
		Thread.sleep(6000);
		assertTrue(app.getCurrentScreen() instanceof FileTransferScreen);
		// Listen: the recording plays for its length, then "Could you hear ...?" is asked.
		Phone.press(app, 0, javax.microedition.lcdui.Canvas.FIRE);
		Thread.sleep(6000);
		assertTrue(app.getActiveAlert() instanceof DialogScreen);
	}
}
