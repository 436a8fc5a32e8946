/*
 * Shows one message folder as a list and lets the user filter by folder, delete messages and start
 * a chat with a message's sender. folderType chooses both the title and the source buildScreen
 * loads items from, and the filter commands change folderType and rebuild the screen. Delete
 * commands only record whether one item or all are meant, then open a confirmation dialog with
 * this screen as its listener. onPrimary then deletes from the message store, the friend-request
 * list and items. items and listView share indexes, so the current list index selects the item
 * acted on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MessageListScreen extends BaseScreen implements CommandListener, CommandListener2
{
	/**
	 * 1, 3, 4, 5, 6 and 7 are single inbox folders, 2 is the sent folder and 8 the combined view;
	 * folder 5 holds friend requests rather than stored messages.
	 */
	private int folderType;
	private Vector items;
	/**
	 * deleting is true for delete-all and false for a single delete; onPrimary reads it once the
	 * dialog is answered.
	 */
	private boolean deleting, readOnly;
	private ListView listView;
	private Contact selectedContact;
	
	public MessageListScreen(int folderType, boolean readOnly)
	{
		super();
		
		this.folderType = folderType;
		this.readOnly = readOnly;
		// Registers this screen for connection events, which arrive in onConnectionEvent.
		app.getConnection().addConnectionListener(this);
	}

	/**
	 * With items, folders other than 2 also get the filter submenu (id 4) and view-all (id 11).
	 * With no items, only filter and view-all are offered, and folders 2 and 8 get no new
	 * commands.
	 */
	public void updateMenu()
	{
		if (items != null && items.size() > 0)
		{
			Command commands[] = null;
			int index = 0;
			int size = 2;
			// the sent folder only offers the delete commands
			if (folderType != 2)
			{
				size = 5;
			}
			commands = new Command[size];
			if (folderType != 2)
			{
				commands[index++] = new Command(4, "sorot sesuai", null, true, true);
				commands[index++] = new Command(11, "Lihat semua", null, true, false);
				commands[index++] = new Command();
			}
			commands[index++] = new Command(1, "Hapus");
			commands[index++] = new Command(2, "hapus semua");
			setCommands(commands);
		}
		else if (folderType != 8  && folderType != 2)
		{
			Command commands[] = new Command[2];
			commands[0] = new Command(4, "sorot sesuai", null, true, true);
			commands[1] = new Command(11, "Lihat semua", null, true, false);
			setCommands(commands);
		}
	}

	/**
	 * Folder 8 takes all messages from the app, folder 5 turns stored friend requests into items,
	 * and every other folder loads its own stored records.
	 */
	public void buildScreen()
	{
		String label = "";
		switch(folderType)
		{
			case 1:
				label = "Kotak masuk pesan"; break;
			case 3:
				label = "Kotak masuk buzz"; break;
			case 4:
				label = "Kotak masuk panggilan"; break;
			case 5:
				label = "Kotak masuk permintaan"; break;
			case 6:
				label = "Kotak masuk file"; break;
			case 7:
				label = "Kotak masuk pesan suara"; break;
			case 2:
				label = "Pesan terkirim"; break;
			case 8:
				label = "Kotak masuk semua"; break;
			default:
				label = "";
				break;
		}
		setTitle(FormFactory.createTitle(titleFont, width, label));
		if (folderType == 8)
		{
			items = app.getAllMessages();
			refreshList();
		}
		else if (folderType != 5)
		{
			items = MessageItem.fromRecords(SettingsStore.loadMessages(folderType, false));
			refreshList();
		}
		else
		{
			Vector requests = AppSettings.getRequests();
			if (requests != null)
				items = MessageItem.fromFriendRequests(requests);
			else
				items = null;
			refreshList();
		}
	}

	private void refreshList()
	{
		// listView is rebuilt only when items exist, but the menu and the right label are
		// refreshed either way.
		if (items != null)
		{
			// set items
			listView = new ListView(width, viewHeight, this, folderType);
			listView.setItems(items);
			setContent(listView);
		}
		updateMenu();
		setRightLabel("Kembali");
	}

	public void paint(Graphics g)
	{
	}

	public boolean handleKey(int key, int game_action)
	{
		return false;
	}
	
	/**
	 * Ids 1 and 2 open the confirmation dialog, and id 4 opens the filter submenu. Ids 5 to 10 and
	 * 11 each set folderType and rebuild the screen, with 11 choosing the combined folder 8. Ids
	 * 13 to 16 open a chat with the selected item's sender.
	 */
	public void onCommand(Command c)
	{
		int index = 0;
		switch (c.id)
		{
			case 1 :
				deleting = false;
				index = listView.getCurrentIndex();
				MessageItem mitem = (MessageItem)items.elementAt(index);
				String message = "kamu yakin akan menghapus?";
				if (mitem.type == 4)
				{
					message = "kamu yakin akan menghapus?";
				}
				else if (mitem.type == 5)
				{
					message = "kamu yakin akan menghapus?";
				}
				else if (mitem.type == 7)
				{
					message = "kamu yakin akan menghapus?";
				}
				else if (mitem.type == 6)
				{
					message = "kamu yakin akan menghapus?";
				}
				app.showDialog(7, null, message, this);
				break;
			case 2 :
				// Which folders are cleared is decided in onPrimary once the user confirms.
				deleting = true;
				message = "kamu yakin akan menghapus?";
				if (folderType == 4)
				{
					message = "kamu yakin akan menghapus?";
				}
				else if (folderType == 5)
				{
					message = "kamu yakin akan menghapus?";
				}
				else if (folderType == 7)
				{
					message = "kamu yakin akan menghapus?";
				}
				else if (folderType == 6)
				{
					message = "kamu yakin akan menghapus?";
				}
				else if (folderType == 8)
				{
					message = "kamu yakin akan menghapus?";
				}
				app.showDialog(7, null, message, this);
				break;
			case 4 :
				Command[] commands = new Command[6];
				index = 0;
				commands[index++] = new Command(9, "Pesan suara");
				commands[index++] = new Command(5, "Pesan teks");
				commands[index++] = new Command(8, "pgl tak dijawab");
				commands[index++] = new Command(6, "Pesan buzz");
				commands[index++] = new Command(10, "file diterima");
				commands[index++] = new Command(7, "Permintaan jadi teman");
				openSubMenu(commands, c, "sorot sesuai");
				commands = null;
				break;
			case 5 :
				folderType = 1;
				rebuildScreen();
				break;
			case 6 :
				folderType = 3;
				rebuildScreen();
				break;
			case 9 :
				folderType = 7;
				rebuildScreen();
				break;
			case 11 :
				folderType = 8;
				rebuildScreen();
				break;
			case 8 :
				folderType = 4;
				rebuildScreen();
				break;
			case 10 :
				folderType = 6;
				rebuildScreen();
				break;
			case 7 :
				folderType = 5;
				rebuildScreen();
				break;
			case 13 :
			case 14 :
			case 15 :
			case 16 :
				index = listView.getCurrentIndex();
				MessageItem item = (MessageItem)items.elementAt(index);
				Contact contact = app.findContact(item.sender);
				if (contact == null)
				{
					// A sender missing from the contacts gets a temporary Contact built from the
					// item's sender and name.
					contact = new Contact(item.sender, item.name, null, null, 0, null);
					// Such a sender shows no presence: taken as online, as when they write in a
					// chat, so the chat takes input.
					contact.updatePresence(new PresenceInfo(null, 2, 0));
				}
				selectedContact = contact;
				// The contact is set and the session prepared before handleChatCommand opens the
				// chat in a mode.
				app.getChatSession().setContact(selectedContact);
				app.getChatSession().prepare();
				handleChatCommand(c);
				break;
		}

	}

	/**
	 * Maps the chat commands to chat modes: 13 to 3, 14 to 1, 15 to 2 and 16 to 4; command 15 also
	 * sets alertAction to 3 first.
	 */
	protected void handleChatCommand(Command c)
	{
		switch(c.id)
		{
			case 13 :
				ChatMode.select(3);
				app.getChatSession().open();
				break;
			case 14 :
				ChatMode.select(1);
				app.getChatSession().open();
				break;
			case 15 :
				alertAction = 3;
				ChatMode.select(2);
				app.getChatSession().open();
				break;
			case 16 :
				ChatMode.select(4);
				app.getChatSession().open();
				break;
		}

	}
	
	public void onConnectionEvent(int type)
	{
		// Only event type 1 is handled, and the menu is redrawn only while this screen is active.
		if (type == 1)
		{
			if(isActive())
			{
				updateMenu();
			}
			
			app.updateStatus(true);
		}
	}
	
	public void onDismissed(int type)
	{
		// Cancelling the confirmation just closes it and leaves items untouched.
		app.dismiss();
	}
	
	public void onSecondary(int id)
	{
		app.dismiss();
	}

	public void onPrimary(int id)
	{
		// delete item
		if (deleting)
		{
			// The combined view clears stored folders 3, 1, 6, 7 and 4, then clearAll handles any
			// friend requests among the items and empties the list.
			if (folderType == 8)
			{
				SettingsStore.clearMessages(3);
				SettingsStore.clearMessages(1);
				SettingsStore.clearMessages(6);
				SettingsStore.clearMessages(7);
				SettingsStore.clearMessages(4);
				clearAll();
			}
			else if (folderType != 5)
			{
				SettingsStore.clearMessages(folderType);
				if (items != null)
					items.removeAllElements();
			}
			else
			{
				clearAll();
			}
		}
		else
		{
			int index;
			MessageItem mitem;
			if (listView != null && items != null)
			{
				index = listView.getCurrentIndex();
				mitem = (MessageItem)items.elementAt(index);
				// Stored messages are deleted by type and id. A friend request instead gets two
				// presence updates and is removed from the request list at the same index, which
				// relies on items having been built from that list in the same order.
				if (mitem.type != 5)
				{
					SettingsStore.deleteMessage(mitem.type, mitem.id);
				}
				else
				{
					app.getConnection().setPresence(8, mitem.sender, "0", 0);
					app.getConnection().setPresence(6, mitem.sender, "0", 0);
					Vector requests = AppSettings.getRequests();
					if (requests != null)
						requests.removeElementAt(index);
					// Lowers the new-item count in slot 3 by one for the removed request.
					AppSettings.countNewItems(3, -1);
				}
				items.removeElementAt(index);
			}
		}

		// close the confirmation box and refresh the screen
		listView.setItems(items);
		app.dismiss();
		updateMenu();
		rebuildScreen();
		
	}

	private void clearAll()
	{
		int index = 0;
		// drop the stored records of friend requests, then empty the lists
		MessageItem mitem;
		if (items != null)
		{
			// Sends the same two presence updates as a single delete for each friend-request item,
			// before both items and the stored request list are emptied.
			for (index = 0; index < items.size(); index++)
			{
				mitem = (MessageItem)items.elementAt(index);
				if (mitem.type == 5)
				{
					app.getConnection().setPresence(8, mitem.sender, "0", 0);
					app.getConnection().setPresence(6, mitem.sender, "0", 0);
				}
			}
			items.removeAllElements();
			Vector requests = AppSettings.getRequests();
			if (requests != null)
				requests.removeAllElements();
			// Passes the negated current count, as the single delete passes -1, so slot 3 drops by
			// its full value.
			AppSettings.countNewItems(3, -AppSettings.newItemCounts[3]);
		}
	}

	public void onPointerPressed(){}
	public void onBack()
	{
		app.goBack();
	}
	public void onOpen(){}

	protected int getSelectedIndex()
	{
		// Returns 0 while no list has been built yet, as getScrollOffset does.
		if (listView == null)
			return 0;
		
		return listView.getCurrentIndex();
	}

	protected int getScrollOffset()
	{
		if (listView == null)
			return 0;
		
		return listView.getScrollOffset();
	}

	public void onStart()
	{
		// Resets the list view and lays it out again each time the screen starts.
		if (listView != null)
		{
			listView.reset();
			listView.layout();
		}
	}

}
