/*
 * Exercises the message templates kept in SettingsStore. They are added and edited through
 * TemplatePickerScreen's text entry and deleted one by one or all at once after a confirmation.
 * One picked in a chat goes out as a message body. stored() joins the stored texts with commas, so
 * each check compares the whole list in its order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.nimbuzz.Nimbuzz;

public class TemplateTest {

	private static String stored() {
		Vector templates = SettingsStore.getTemplates();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < templates.size(); i++) {
			// There is no comma before the first text, so an empty store gives "", as the last
			// assertion expects.
			sb.append(i > 0 ? "," : "").append(((Template) templates.elementAt(i)).text);
		}
		return sb.toString();
	}

	@Test
	public void templatesAreAddedEditedDeletedAndOnePickedIsSentInTheChat() throws Exception {
		AppController app = Phone.start();
		app.setAccount(new Account("alice", "secret", "alice", "", false), false);
		app.showHome();

		// Pengaturan > pengaturan aplikasi > Template: empty, its left key adds the first one
		app.getMainScreen().onCommand(new Command(39, null));
		TemplatePickerScreen templates = (TemplatePickerScreen) app.getCurrentScreen();
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Display display = Display.getDisplay(Nimbuzz.getInstance());
		// The TextBox reaches the Display asynchronously, so this polls up to 20 times 50 ms, 1 s
		// in all, before the assertion below.
		for (int i = 0; i < 20 && !(display.getCurrent() instanceof TextBox); i++) {
			Thread.sleep(50);
		}
		assertTrue(display.getCurrent() instanceof TextBox);
		// onTextEntered is called directly in place of typing into that TextBox; the text becomes
		// the first template.
		templates.onTextEntered("Halo");
		templates.onCommand(new Command(1, null));
		templates.onTextEntered("Sampai nanti");
		assertEquals("Halo,Sampai nanti", stored());

		// fire on the second row edits it; "Hapus" and "Ya" delete the first
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		// The text replaces the second template, which DOWN and FIRE chose.
		templates.onTextEntered("Sampai besok");
		templates.onCommand(new Command(2, null));
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertSame(templates, app.getCurrentScreen());
		assertEquals("Sampai besok", stored());

		// in a chat, "Kirim templet" opens the picker; the template picked is sent and shown
		Contact bob = new Contact("bob@localhost", null, null, "both", 0, null);
		bob.updatePresence(new PresenceInfo("phone", 0, 2));
		app.updateContact(bob);
		app.show(bob);
		RoomChatScreen chat = (RoomChatScreen) app.getCurrentScreen();
		chat.onCommand(new Command(1, null));
		assertTrue(app.getCurrentScreen() instanceof TemplatePickerScreen);
		// With one template left, FIRE picks it without the focus being moved.
		Phone.press(app, 0, Canvas.FIRE);
		assertSame(chat, app.getCurrentScreen());
		// The last element of outbox is the stanza just sent, which must carry the picked text as
		// its body.
		Vector sent = app.getConnection().outbox;
		assertTrue(((String) sent.lastElement()).indexOf("<body>Sampai besok</body>") != -1);

		// "Hapus semua" and "Ya" empty the store
		app.getMainScreen().onCommand(new Command(39, null));
		((TemplatePickerScreen) app.getCurrentScreen()).onCommand(new Command(3, null));
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertEquals("", stored());
	}
}
