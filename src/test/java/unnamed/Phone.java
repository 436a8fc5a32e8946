package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the app once on MicroEmulator's headless device, the way the phone starts it, and
 * presses keys on the controller's canvas.
 */
final class Phone {

	private Phone() {
	}

	static synchronized AppController start() throws InterruptedException {
		if (MediaPlayer.getContext() == null) {
			Headless.main(new String[] {"--propertiesjad", "src/main/resources/app.jad",
					"--usesystemclassloader", "com.nimbuzz.Nimbuzz"});
		}
		for (int i = 0; i < 100 && (MediaPlayer.getContext() == null
				|| MediaPlayer.getContext().getCurrentScreen() == null); i++) {
			Thread.sleep(100);
		}
		return MediaPlayer.getContext();
	}

	/** Presses a key on the screen shown now. */
	static void press(AppController app, int keyCode, int gameAction) {
		app.getCurrentScreen().keyPressed(keyCode, gameAction);
	}
}
