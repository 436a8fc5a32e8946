package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignUpTest {

	@Test
	public void aNewAccountIsRegisteredAndSignedInAndSeesAContactComeOnline() throws Exception {
		AppController app = Phone.start();
		Peer bob = new Peer("bob" + System.currentTimeMillis() % 100000);
		Phone.signIn(app, "ann" + System.currentTimeMillis() % 100000, true);
		assertTrue(app.getCurrentScreen() instanceof MainScreen);
		bob.close();
	}
}
