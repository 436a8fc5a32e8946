package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

import com.nimbuzz.Nimbuzz;

/**
 * Starts the app once on MicroEmulator's headless device, the way the phone starts it, and
 * presses keys on the controller's canvas.
 */
final class Phone {

	private Phone() {
	}

	static synchronized AppController start() throws InterruptedException {
		// The context is null only before the first start, so the emulator is launched once per
		// JVM and later tests reuse the running app.
		if (MediaPlayer.getContext() == null) {
			Headless.main(new String[] {"--propertiesjad", "src/main/resources/app.jad",
					"--usesystemclassloader", "com.nimbuzz.Nimbuzz"});
		}
		// Polls up to 100 × 100 ms = 10 s for the app and its first screen; returns null if the
		// app never comes.
		for (int i = 0; i < 100 && (MediaPlayer.getContext() == null
				|| MediaPlayer.getContext().getCurrentScreen() == null); i++) {
			Thread.sleep(100);
		}
		return MediaPlayer.getContext();
	}

	/** Signs the app up (new) or in as user with password "secret" and waits for the main screen. */
	static void signIn(AppController app, String user, boolean isNew) throws InterruptedException {
		app.setAccount(new Account(user, "secret", user, "", false), isNew);
		app.showScreen(app.getCurrentScreen(), true);
		waitFor(app, "signed in", new Check() {
			public boolean ok(AppController a) {
				return a.isLoggedIn();
			}
		});
	}

	interface Check {
		boolean ok(AppController app);
	}

	/** Waits up to 5 s for a check to hold, letting the display's thread run what arrived. */
	static void waitFor(AppController app, String what, Check check) throws InterruptedException {
		// 100 × 50 ms = 5 s. The check runs once more after the loop, so a success on the last
		// sleep still passes.
		for (int i = 0; i < 100 && !check.ok(app); i++) {
			Thread.sleep(50);
		}
		if (!check.ok(app)) {
			throw new AssertionError("not " + what);
		}
	}

	/** Waits for the dialog of that type on top. */
	static void waitForDialog(AppController app, final int type) throws InterruptedException {
		waitFor(app, "dialog " + type, new Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen() instanceof DialogScreen
						&& DialogScreen.getDialogType((DialogScreen) a.getCurrentScreen()) == type;
			}
		});
	}

	/** Waits for the main screen, with no dialog over it. */
	static void waitForHome(AppController app) throws InterruptedException {
		waitFor(app, "the main screen", new Check() {
			public boolean ok(AppController a) {
				// Compares the screen itself, so a dialog shown over the main screen does not
				// count.
				return a.getCurrentScreen() == a.getMainScreen();
			}
		});
	}

	/** The peer agrees and the app subscribes: the peer is a contact whose presence the app sees; its id. */
	static String addContact(AppController app, String user, Peer peer) throws Exception {
		peer.send("<presence to='" + user + "@localhost' type='subscribed'/>");
		app.getConnection().setPresence(5, peer.user + "@localhost", null, 0);
		final String id = peer.user + "@localhost";
		waitFor(app, "the new contact", new Check() {
			public boolean ok(AppController a) {
				// A pending contact does not count; the subscription must be complete.
				return a.findContact(id) != null && !a.findContact(id).isPending();
			}
		});
		return id;
	}

	/** Types the text into the text box on show and chooses its first command (OK). */
	static void type(String text) throws Exception {
		Display display = Display.getDisplay(Nimbuzz.getInstance());
		// Waits up to 5 s for a TextBox; if none appears, the cast below throws
		// ClassCastException.
		for (int i = 0; i < 100 && !(display.getCurrent() instanceof TextBox); i++) {
			Thread.sleep(50);
		}
		TextBox box = (TextBox) display.getCurrent();
		box.setString(text);
		// The emulator's Displayable keeps its commands and listener in private methods, reached
		// here by reflection; the first command is taken as OK.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		((CommandListener) listener.invoke(box)).commandAction(
				(javax.microedition.lcdui.Command) ((Vector) commands.invoke(box)).elementAt(0), box);
	}

	/** Presses a key on the screen shown now, on the display's thread after what came before, as the phone does. */
	static void press(final AppController app, final int keyCode, final int gameAction) throws Exception {
		final Throwable[] thrown = new Throwable[1];
		final Object done = new Object();
		// done is locked before the runnable is queued and released only by wait, so the display
		// thread's notify cannot come before the wait.
		synchronized (done) {
			Display.getDisplay(Nimbuzz.getInstance()).callSerially(new Runnable() {
				public void run() {
					try {
						app.getCurrentScreen().keyPressed(keyCode, gameAction);
					} catch (Throwable t) {
						thrown[0] = t;
					}
					synchronized (done) {
						done.notify();
					}
				}
			});
			// Returns after 5 s even if the key was not handled yet.
			done.wait(5000);
		}
		// What the key handler threw on the display thread is rethrown here, so the test fails
		// instead of losing it.
		if (thrown[0] instanceof Exception) {
			throw (Exception) thrown[0];
		} else if (thrown[0] != null) {
			throw (Error) thrown[0];
		}
	}
}
