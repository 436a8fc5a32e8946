/*
 * Offers two snapshot encodings to the emulated camera and saves the first one through the camera
 * settings. It then ticks the second without saving and presses the test link. The test photo must
 * use the ticked resolution, not the stored one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CameraTestTest {

	@Test
	public void theCameraSettingsTestPhotoIsTakenAtTheResolutionTickedOnThePage() throws Exception {
		AppController app = Phone.start();
		app.showHome();
		// The emulator reads its supported snapshot encodings from this property, so the page
		// lists these two.
		System.setProperty("video.snapshot.encodings", "encoding=png&width=160&height=120 encoding=png&width=320&height=240");

		// Pengaturan > Camera: 160 x 120 picked and kept; again, 320 x 240 ticked and the test link
		// at the bottom pressed before OK
		app.getMainScreen().onCommand(new Command(95, null));
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		assertEquals("encoding=png&width=160&height=120", app.getSettings().cameraResolution);
		app.getMainScreen().onCommand(new Command(95, null));
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		// Moves from the ticked row down to the test link at the bottom of the page.
		for (int i = 0; i < 4; i++) {
			Phone.press(app, 0, Canvas.DOWN);
		}
		Phone.press(app, 0, Canvas.FIRE);
		// Dialog 3 carries the success text with the picture's width, height and size.
		Phone.waitForDialog(app, 3);
		String shown = ((DialogScreen) app.getCurrentScreen()).message;
		assertTrue(shown, shown.startsWith("Foto percobaan: 320x240"));
	}
}
