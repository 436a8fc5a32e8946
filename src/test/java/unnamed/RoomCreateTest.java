package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoomCreateTest {

	@Test
	public void aPrivateRoomTakesOnlyWhoGivesItsPasswordAndJoiningOneAsksForIt() throws Exception {
		final AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("pbob" + n);
		Phone.signIn(app, "pann" + n, true);

		// "Buat rum pribadi", a name, then the password twice: the room's tab opens
		app.getMainScreen().onCommand(new Command(31, null));
		final BaseScreen form = app.getCurrentScreen();
		final Item name = form.getFocusedItem();
		((TextFieldItem) name).setText("rp" + n);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		// The form object stays the same; focus leaving the name field shows the password step has
		// come.
		Phone.waitFor(app, "the password form", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen() == form && form.getFocusedItem() != name;
			}
		});
		((TextFieldItem) form.getFocusedItem()).setText("rahasia");
		Phone.press(app, 0, Canvas.DOWN);
		// two that differ: "maaf password salah", which OK closes, back on the form
		((TextFieldItem) form.getFocusedItem()).setText("lain");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.waitForDialog(app, 3);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertSame(form, app.getCurrentScreen());
		// DOWN reaches the repeat field again, which now gets the matching password.
		Phone.press(app, 0, Canvas.DOWN);
		((TextFieldItem) form.getFocusedItem()).setText("rahasia");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		room(app, "rp" + n);

		// bob cannot come in without it, and can with it: ann sees him come
		String jid = "rp" + n + "@conference.localhost/bob";
		bob.send("<presence to='" + jid + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
		// Without the password the server refuses bob with not-authorized.
		bob.await("<not-authorized");
		// Read before the second join so that bob's arrival shows as growth of the chat.
		final int shown = app.getChatScreen().getScrollRange();
		bob.send("<presence to='" + jid + "'><x xmlns='http://jabber.org/protocol/muc'><password>rahasia</password></x></presence>");
		Phone.waitFor(app, "bob coming in", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getChatScreen().getScrollRange() > shown;
			}
		});

		// ann leaves it; choosing it in a search asks for the password, which lets her in again
		app.getChatScreen().onCommand(new Command(2, null));
		// Bob sees ann leave as an unavailable presence before she searches for the room.
		bob.await("type='unavailable'");
		app.getMainScreen().onCommand(new Command(29, null));
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("rp" + n);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.waitFor(app, "the room found", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen().getFocusedItem() instanceof ChatRoomList;
			}
		});
		Phone.press(app, 0, Canvas.FIRE);
		Phone.waitFor(app, "the password prompt", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen().getFocusedItem() instanceof TextFieldItem;
			}
		});
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("rahasia");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		room(app, "rp" + n);
		// Joining again must not add a second entry for the same room.
		assertEquals(1, app.getChatRooms().getItemCount());
		bob.close();
	}

	/** Waits for the chat screen on the tab of that room, joined. */
	static void room(AppController app, final String name) throws InterruptedException {
		Phone.waitFor(app, "in room " + name, new Phone.Check() {
			public boolean ok(AppController a) {
				Object chat = a.getChatScreen().getSelected();
				return a.getCurrentScreen() == a.getChatScreen() && chat instanceof ChatRoom
						&& ((ChatRoom) chat).name.equals(name) && ((ChatRoom) chat).joined;
			}
		});
		// Besides the joined tab, the room list must find the room by its name.
		assertTrue(app.getChatRooms().findRoom(name) != null);
	}
}
