package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BuzzTest {

	@Test
	public void aBuzzGoesOutAsAttentionAndOneReceivedShowsItsDialogAndLandsInTheBuzzFolder() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("zbob" + n);
		Phone.signIn(app, "zann" + n, true);
		Contact c = new Contact(bob.user + "@localhost", null, null, "both", 0, null);
		// Presence is set before the buzz so the contact already has a presence when bob's buzz
		// arrives.
		c.updatePresence(new PresenceInfo("peer", 2, 0));
		app.updateContact(c);

		// bob's menu, "Buzz": an attention message, and the notice that it went
		app.getMainScreen().setSelected(c);
		app.getMainScreen().onCommand(new Command(14, null));
		// The check is indexOf > 0, not >= 0, because the attention element sits inside the
		// message, after its opening tag.
		assertTrue(bob.await("</message>").indexOf("<attention xmlns='urn:xmpp:attention:0'/>") > 0);
		// The sent notice is closed first. If it stayed up, it would satisfy the wait for the buzz
		// dialog below at once.
		app.dismiss();

		// bob buzzes back: his dialog (4, a contact online), stored in the buzz folder as seen
		bob.send("<message to='zann" + n + "@localhost' type='headline'><body>bangun!</body>"
				+ "<attention xmlns='urn:xmpp:attention:0'/></message>");
		Phone.waitFor(app, "the buzz dialog", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getActiveAlert() != null;
			}
		});
		Vector buzzes = ContactRepository.getItems(3, false);
		// Exactly one item means the folder holds bob's buzz and nothing from the buzz sent
		// earlier.
		assertEquals(1, buzzes.size());
		MessageItem item = (MessageItem) buzzes.elementAt(0);
		assertEquals(4, item.kind);
		assertEquals("bangun!", item.content);
		assertTrue(item.read);

		// "Terima" opens the chat with bob
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertSame(app.getChatScreen(), app.getCurrentScreen());
		assertSame(c, app.getChatScreen().getSelected());
		bob.close();
	}
}
