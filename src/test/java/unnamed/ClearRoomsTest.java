package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ClearRoomsTest {

	@Test
	public void clearingVisitedRoomsEmptiesAndClosesTheRoomsNode() throws Exception {
		AppController app = Phone.start();
		app.setAccount(new Account("alice", "secret", "alice", "", false), false);
		app.showHome();
		ChatRoom lounge = new ChatRoom("lounge");
		app.addOpenRoom(lounge);
		// addOpenRoom also records the room's name in the repository, and the clear must empty
		// that record too.
		assertEquals("lounge", ContactRepository.getRooms().elementAt(0));
		ContactListView list = (ContactListView) app.getCurrentScreen().getFocusedItem();

		// rows: "Semua", the rooms node; right opens the node and shows the room under it
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.RIGHT);
		// The room is row 2, after "Semua" at row 0 and the node at row 1.
		assertSame(lounge, list.getItem(2));

		// the node's menu: toggle, list, search, create public, create private, clear
		Phone.press(app, 0, Canvas.FIRE);
		// Five DOWNs move from "toggle", the first entry, to "clear", the sixth.
		for (int i = 0; i < 5; i++) {
			Phone.press(app, 0, Canvas.DOWN);
		}
		Phone.press(app, 0, Canvas.FIRE);
		assertEquals(0, app.getChatRooms().getItemCount());
		assertFalse(app.getChatRooms().expanded);
		// The node is folded, so no row follows it.
		assertNull(list.getItem(2));
		assertEquals(0, ContactRepository.getRooms().size());
	}
}
