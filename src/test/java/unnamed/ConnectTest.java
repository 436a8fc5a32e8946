/*
 * Runs two sign-in tests against a JVM-wide security manager that is installed once for the class.
 * Its connect check reads two static flags, so each test sets them before it connects. The test
 * that needs an open network clears the refusal flag itself, since JUnit does not fix the order of
 * the tests.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Permission;

import org.junit.BeforeClass;
import org.junit.Test;

/** The connecting dialog: cancelled while the network is slow, and the network permission refused. */
public class ConnectTest {

	/**
	 * These are volatile because the connect check runs on whichever thread opens the socket, not
	 * the test thread.
	 */
	static volatile boolean refused;
	static volatile long delay;

	/** The phone's network, as a security manager: every connection may be refused or delayed. */
	@BeforeClass
	public static void guardTheNetwork() {
		System.setSecurityManager(new SecurityManager() {
			// Leaving this empty grants every other permission, so only connection attempts are
			// affected.
			public void checkPermission(Permission p) {
			}

			public void checkConnect(String host, int port) {
				// A port of -1 is the host-name lookup check, so lookups are never refused or
				// delayed; only real connections are.
				if (port > 0 && refused) {
					throw new SecurityException("no permission");
				}
				try {
					Thread.sleep(port > 0 ? delay : 0);
				} catch (InterruptedException e) {
				}
			}
		});
	}

	@Test
	public void cancelWhileConnectingLeavesTheAccountSignedOutOnTheForm() throws Exception {
		String user = "slow" + System.currentTimeMillis() % 100000;
		refused = false;
		new Peer(user).close();
		AppController app = Phone.start();
		delay = 1500;
		app.setAccount(new Account(user, "secret", user, "", false), false);
		app.showScreen(app.getCurrentScreen(), true);
		Phone.waitForDialog(app, 1);

		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0); // Cancel
		Phone.waitFor(app, "the sign-in form", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen() instanceof LoginForm;
			}
		});
		// 2500 ms is longer than the 1500 ms delay, so the delayed connection has completed before
		// the assertions run.
		Thread.sleep(2500); // the late connection is dropped
		assertFalse(app.isLoggedIn());
		assertTrue(app.getCurrentScreen() instanceof LoginForm);
	}

	@Test
	public void aRefusedNetworkPermissionShowsThePermissionDialog() throws Exception {
		AppController app = Phone.start();
		refused = true;
		app.setAccount(new Account("perm", "secret", "perm", "", false), false);
		app.showScreen(app.getCurrentScreen(), true);
		Phone.waitForDialog(app, 33);
		assertFalse(app.isLoggedIn());
	}
}
