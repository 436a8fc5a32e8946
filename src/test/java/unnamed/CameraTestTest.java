package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CameraTestTest {

	@Test
	public void theCameraSettingsTestPhotoIsTakenAtTheChosenResolution() throws Exception {
		AppController app = Phone.start();
		app.showHome();
		System.setProperty("video.snapshot.encodings", "encoding=png&width=160&height=120");

		// Pengaturan > Camera: the resolution picked and kept; again, the test link at the bottom
		app.getMainScreen().onCommand(new Command(95, null));
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		app.getMainScreen().onCommand(new Command(95, null));
		for (int i = 0; i < 5; i++) {
			Phone.press(app, 0, Canvas.DOWN);
		}
		Phone.press(app, 0, Canvas.FIRE);
		Phone.waitForDialog(app, 3);
		String shown = ((DialogScreen) app.getCurrentScreen()).message;
		assertTrue(shown, shown.startsWith("Foto percobaan: 160x120"));
	}
}
