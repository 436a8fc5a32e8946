/*
 * Runs the main contact-list screen: it shows the contact groups in a ContactListView, builds the
 * root menu and the popup menus for contacts, groups, rooms, messages, account and notifications,
 * and sends each chosen command id through onCommand to another app screen, a dialog or a
 * connection request. The fields selected, selectedContact, selectedGroup and the inherited
 * alertAction carry the context of a menu choice forward to the later callbacks onPrimary,
 * onSecondary and onTextEntered. New-item counts from AppSettings and ContactRepository drive the
 * icon drawn in the bottom-right corner, the right soft key and openNotification. openNotification
 * opens a single item, the list for one kind, or a mixed menu. Connection events and sync results
 * come back through onConnectionEvent and onResult. selectByName jumps the list to a contact whose
 * name matches typed text, searching group by group.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen passes itself as listener to dialogs, text input, context menus and the connection,
 * so the outcome of its own menus returns here through onCommand, onPrimary, onSecondary,
 * onDismissed, onTextEntered and onResult.
 */
public class MainScreen extends BaseScreen
								implements CommandListener, DialogListener, CommandListener2, KeyEventListener, ScreenEvents,
										   Callback
{
	
	// the list of contact groups
	private Vector groups;

	/**
	 * Null until buildScreen runs; only getScrollOffset and getScrollRange check for that, while
	 * onShow, refreshList, refreshView and the search methods assume the view exists.
	 */
	private ContactListView listView;

	/**
	 * The notification icons are static, so they are shared by every instance; each is loaded on
	 * its first draw, and clearNotificationIcons resets only the message, call, buzz, auth and
	 * chat caches.
	 */
	private static Image messageIcon;
	private static Image callIcon;
	private static Image buzzIcon;
	private static Image authIcon;
	private static Image chatIcon;
	private static Image fileIcon;
	private static Image voicemailIcon;

	// the currently selected contact
	private Contact selectedContact;
	
	// the selected contact group
	private ContactGroup selectedGroup;
	
	// the currently selected object
	private Object selected;

	
	/**
	 * Registers for connection events, starts the animation timer and marks the screen
	 * initialized; the list view itself is created later in buildScreen.
	 */
	public MainScreen()
	{
		app.getConnection().addConnectionListener(this);

		// The timer is built from the current font and itemHeight, and refreshView resets it with
		// the same two values after they change.
		animationTimer = new AnimationTimer(1,font,itemHeight,this);
		animationTimer.setEnabled(true);
		
		setup();
	}
	
	private void setup()
	{
		initialized = true;
	}
	
	/**
	 * Registers as connection listener again on each show and rebuilds the menu so its unread
	 * count is current; notification refresh runs only while the screen is active.
	 */
	public void onShow()
	{
		app.getConnection().addConnectionListener(this);

		if (isActive())
		{	
			refreshNotifications();
		}		
		updateMenu();
		listView.onShow();
	}

	/**
	 * Clears notification state when AppSettings reports no new items, otherwise vibrates for 500
	 * ms and marks a notification as pending.
	 */
	public void refreshNotifications()
	{
		app.stopNotification();
		app.refresh();
		// Setting notificationType to -1 also turns off the corner icon in paintNotification and
		// the right-soft-key shortcut in handleKey.
		if (AppSettings.getNewItemCount() == 0)
		{
			clearNotificationIcons();
			AppSettings.notificationType = -1;
			hideIndicator();
		}
		else
		{
			app.vibrate(500L);
			app.setNotificationPending(true);
		}
		// The root menu shows the unread count in its label, so it is rebuilt only when this
		// screen is the one on top.
		if (app.getCurrentScreen() instanceof MainScreen)
			updateMenu();
	}
	
	/**
	 * Creates the list view, installs it as content and only then hands it the group vector;
	 * updateMenu runs last so the menu matches the loaded data.
	 */
	public void buildScreen()
	{
		setTitle(app.getProfile().displayName);
		updateStatusIcon();
		
		// create a list view
		listView = new ContactListView(width,viewHeight,1,1,font,this);
		setContent(listView);
		
		// The screen keeps this vector; onTextEntered inserts newly created groups into it before
		// rebuilding the list.
		groups = app.getGroups();
		listView.setData(groups);
		updateMenu();
	}
	

	/**
	 * Builds the main menu.
	 */
	public void updateMenu()
	{
		// While the screen is busy nothing is rebuilt now; deferredRebuild is set instead.
		if (!busy)
		{
			// initialize the commands
			int i = 0;
			
			
			ChatSession session = app.getChatSession();
			Command[] commands;
			// The array size must equal the number of assignments below: 8 fixed entries, plus the
			// chat-screen entry and its separator when any chat is open, giving 10.
			if (session != null && session.getChats() != null && session.getChats().size() > 0)
			{
				commands = new Command[10];
				commands[i++] = new Command(5,"Chat screen");
				commands[i++] = new Command();
			}
			else
				commands = new Command[8];
			
			String txt = "";
			// For example, 3 unread messages give the label suffix " (3)"; with none the label is
			// left unchanged.
			if (AppSettings.getUnreadMessageCount() > 0)
				txt += " ("+AppSettings.getUnreadMessageCount() + ")";
			// The fifth argument is true on the entries whose ids open a submenu in onCommand
			// (100, 6, 8, 1 and 3) and false on the sign-out entry.
			commands[i++] = new Command(100, "Pesan"+txt,null,true,true);
			commands[i++] = new Command(6, "Conference",null,true,true);
			commands[i++] = new Command(8, "Status",null,true,true);
			commands[i++] = new Command();
			commands[i++] = new Command(1, "Contacts",null,true,true);
			commands[i++] = new Command(3, "Pengaturan",null,true,true);
			commands[i++] = new Command();
			commands[i++] = new Command(4, "Keluar dari Nimbuzz",null,true,false);
			
			setCommands(commands);
		}
		else
			deferredRebuild = true;
	}
	
	public void paint(Graphics g)
	{	
		paintNotification(g);
	}
	
	public boolean handleKey(int key, int gameAction)
	{
		// the right soft key, under the notification icon, opens the newest items
		if (key == KEY_SOFT_RIGHT && AppSettings.notificationType != -1)
		{
			showPendingNotification();
			return true;
		}
		return false;
	}
	
	/**
	 * Handles every command id that the menus built in this class can produce; several cases only
	 * build a further submenu whose ids loop back into this same switch.
	 */
	public void onCommand(Command c)
	{
		switch (c.id)			
		{
			case 1:
			{
				Command[] commands = new Command[4];
				int i = 0;
				commands[i++] = new Command(53,"Cari kontak",null,true,false);
				commands[i++] = new Command(52, "tambah kontak baru",null,true,false);
				commands[i++] = new Command(54, "Tambah",null,true,false);
				commands[i++] = new Command(9, "Undang teman",null,true,false);
				
				openSubMenu(commands,c,"Contact management");
				commands	= null;
			}
			break;
			
			case 3:
			{
				Command[] cmds = new Command[3]; 
				
				cmds[0] = new Command(33, "pengaturan aplikasi",null,true,true);
				cmds[1] = new Command(34, "Communities",null,true,false);
				cmds[2] = new Command(35, "Pengaturan data pengguna",null,true,true);
				
				openSubMenu(cmds,c,"Pengaturan");
				cmds = null;
			}
			break;
										
			case 4:
				// The dialog of type 16 is shown before sign-out starts; when it is dismissed,
				// onDismissed sees type 16 and quits the application.
				app.showDialog(16,null,null,"Disconnecting from the Nimbuzz server...",this,null);
				Nimbuzz.signOut();
				break;		
				
			case 5:
				app.showChatScreen();
				break;
				
			case 6:
				showGroupChatMenu(c);
				break;
				
			case 8:
			{
				// Presence values stored by case 84 are 0, 2 and 4, and the current value disables
				// the matching entry below.
				int presence 	= app.getProfile().presence; // 0 online, 2 away, 4 busy
				Image icon		= app.getResources().getImage("nimbuzzonline");
				Image away 		= app.getResources().getImage("away");
				Image busy 		= app.getResources().getImage("dnd");
				// Offsets that place the smaller away and busy badges at the bottom-right of the
				// online icon; for example, a 16-pixel icon and an 8-pixel badge give an offset of
				// 8.
				int xOff	= icon.getWidth() - away.getWidth();
				int yOff	= icon.getHeight() - away.getHeight();
				
				Command[] cmds = new Command[3];
				
				// All three entries share id 84, and case 84 tells them apart by c.index, which
				// follows this array order: 0 online, 1 away, 2 busy.
				cmds[0] = new Command(84,"Online",icon,(presence != 0),false);			
				cmds[1] = new Command(84,"Away",icon,away,xOff,yOff,(presence != 2),false);
				cmds[2] = new Command(84,"Busy",icon,busy,xOff,yOff,(presence != 4),false);
				
				openSubMenu(cmds,c,null);
				cmds = null;
			}
			break;
				
			case 9:
				// With direct invite the contact screen takes the input; otherwise the phone
				// address book is read, and an empty or missing book only shows a message.
				if (app.getAccount().directInvite)
					app.showContactScreen(12,(Contact)null);
				else
				{
					Contact[] contacts = app.getAddressBook();
					if (contacts == null || contacts.length == 0)
						app.showMessage("tidak ada kontak",false,false);
					else
					{
						app.showAddressBookScreen(PhoneBookScreen.INVITE,contacts);		
						contacts = null;
					}
				}
				break;
				
			// notifications shown from main screen
			case 11:
				// Cases 11, 12 and 14 differ only in the pending kind handed to Notifier before
				// the info bar is shown.
				Notifier.setPending(3);
				app.getInfoBar().show();
				break;
			case 12:
				Notifier.setPending(1);
				app.getInfoBar().show();
				break;
			case 14:
				Notifier.setPending(4);
				app.getInfoBar().show();
				break;	
				
			case 15:
				// Assumes the current selection is a Contact; the cast fails for any other
				// selected object.
				app.showProfile(((Contact)selected).id,1);
				break;
				
			case 16:
			{
				// Stores the contact so that ids 18, 19 and 20 still act on it after the list
				// selection moves.
				selectedContact = (Contact)selected;
				Command[] cmds = new Command[3];
				int i = 0;
				cmds[i++] = new Command(18,"Contact info",null,true,false);
				// Delete is switched off for fixed contacts, and sending the contact is switched
				// off for hidden ones.
				cmds[i++] = new Command(19, "Delete contact",null,!selectedContact.isFixed(),false);
				cmds[i++] = new Command(20, "Kirim kontak",null,!selectedContact.isHidden(),false);
				openSubMenu(cmds,c,null);
				cmds = null;
				break;
			}
				
			case 17:
			{
				// Stores the group for the edit, rename and delete commands 21 to 23; the
				// send-group entry is always passed false.
				selectedGroup = (ContactGroup)selected;
				Command[] cmds = new Command[4];
				int i = 0;
				cmds[i++] = new Command(21,"Edit group",null,true,false);
				cmds[i++] = new Command(22, "Ganti nama",null,true,false);
				cmds[i++] = new Command(23, "Delete group",null,true,false);
				cmds[i++] = new Command(24, "kirim grup",null,false,false);
				openSubMenu(cmds,c,null);
				cmds = null;
				break;
			}
				
			case 18:
				app.showContactScreen(4,selectedContact);
				break;
				
			case 19:
				// alertAction 2 tells onPrimary to remove selectedContact when the user confirms
				// this dialog.
				alertAction = 2;
				app.showDialog(7,null,"Do you want to delete \u2018"+selectedContact.name+"' dari kontak kamu?",this);
				break;
				
			case 20:
				app.showContactScreen(5,selectedContact);
				break;
				
			case 21:
				app.showGroupScreen(1,selectedGroup);
				break;			
			case 22:
				// alertAction 5 sends the entered text to the rename branch of onTextEntered; the
				// current name is given as the starting text.
				alertAction = 5;
				app.showTextInput(null,this,"Ganti nama",selectedGroup.name,25,0,false,null,null,false);
				break;	
			case 23:
				// alertAction 4 tells onPrimary to delete selectedGroup on confirmation.
				alertAction = 4;
				app.showDialog(7,null,
					"Do you want to delete the group '"+selectedGroup.name+"'?",this);
				break;	
				
			case 28:
				app.showRoomScreen(1);
				break;
			case 29:
				app.showRoomScreen(5);
				break;
			case 30:
				app.showRoomScreen(2);
				break;
			case 31:
				app.showRoomScreen(3);
				break;
				
			case 32:
				// Clears both the stored rooms and the in-memory room list, collapses it, and then
				// repaints and rebuilds the list.
				ContactRepository.clearRooms();
				app.getChatRooms().clear();
				app.getChatRooms().expanded = false;
				app.refresh();
				refreshList();
				break;
			
			case 33:
			{
				// Seven fixed entries plus the phone-book entry make 8, and a camera adds a ninth;
				// the camera entry is inserted after "Display".
				int len = 7;
				len++; // the phone book
				 
				if (app.hasCamera)
					len++;
				
				Command[] cmds = new Command[len];				
				len = 0;
				cmds[len++] = new Command(36, "Contact list",null,true,false);
				cmds[len++] = new Command(37, "Display",null,true,false);
				if (app.hasCamera)
					cmds[len++] = new Command(95, "Camera",null,true,false);
				cmds[len++] = new Command(38, "Connection",null,true,true);
				cmds[len++] = new Command(39, "Template",null,true,false);
				cmds[len++] = new Command(97, "Buku telpon",null,true,false);
				cmds[len++] = new Command(40, "Pemberitahuan",null,true,true);
				cmds[len++] = new Command(41, "Check for update",null,true,false);
				cmds[len++] = new Command(42, "Tentang NFI",null,true,false);
				
				openSubMenu(cmds,c,"pengaturan aplikasi");
				cmds = null;
			}
			break;
			
			case 34:
				app.showAccountScreen(19);
				break;
				
			case 35:
				showAccountMenu(true,c);
				break;
				
			case 36:
				app.showSettings(1);
				break;
				
			case 37:
				app.showSettings(8);
				break;
			
			case 38:
			{
				Command[] cmds = new Command[2]; 
				
				cmds[0] = new Command(43, "Connection type",null,true,false);
				cmds[1] = new Command(44, "Data counter",null,true,false);
				
				openSubMenu(cmds,c,"Connection");
				cmds = null;
			}				
				break;
				
			case 39:
				app.showTemplateScreen(1, (SelectionListener)null);
				break;
				
			case 97:
				app.showAddressBookScreen(PhoneBookScreen.PHONE_BOOK, app.getAddressBook());
				break;
				
			case 40:
			{
				Command[] cmds = new Command[3]; 
				int i = 0;
				cmds[i++] = new Command(49, "Panggilan masuk",null,true,false);
				cmds[i++] = new Command(50, "Pesan baru",null,true,false);
				cmds[i++] = new Command(51, "Pesan baru",null,true,false);
				
				openSubMenu(cmds,c,"pengaturan pemberitahuan");
				cmds = null;
			}
			break;
								
			case 41:
				// The listener is set before the request goes out so that the update-check result
				// reaches onResult.
				app.getConnection().setListener(this);
				app.showDialog(1,null,"Checking if an update is available...",this);
				app.getConnection().checkForUpdate();
				break;
				
			case 42:
				app.showSettings(6);
				break;
				
			case 43:
				app.showSettings(7);
				break;
				
			case 44:
				app.showSettings(5);
				break;
			
			case 45:
				app.openLink(8);
				break;
				
			case 46:
				// Cases 46, 47 and 96 share one pattern: show a waiting dialog, make this screen
				// the result listener, then send the request; the answer is handled in onResult.
				app.showDialog(1,null,null,"Retrieving phone number settings from Nimbuzz...",this,null);
				app.getConnection().setListener(this);
				app.getConnection().requestPhoneSettings("get",null,null,null);
				break;
				
			case 47:
				app.showDialog(1,null,null,"Retrieving Buzz settings from Nimbuzz...",this,null);
				app.getConnection().setListener(this);
				app.getConnection().requestBuzzSettings();
				break;
				
			case 48:
				app.showProfile((String)null,6);
				break;
			
			case 49:
				app.showSettings(2);
				break;
			case 50:
				app.showSettings(3);
				break;
			case 51:
				app.showSettings(4);
				break;
				
			case 52:
				app.showContactScreen(2,(Contact)null);
				break;
				
			case 53:
				app.showSearch(3,null,false,false);
				break;
				
			case 54:
			{
				// alertAction 1 routes the entered name to the group-creation branch of
				// onTextEntered; with no contacts no input opens, but alertAction still stays 1.
				alertAction = 1;
				Contact[] contacts = app.getAllContacts();
				if (contacts != null && contacts.length > 0)
					app.showTextInput(null,app.getMainScreen(),"Nama grup baru",null,25,0,false,null,null,false);
				break;
			}
				
			case 58:
				app.showInbox(8);
				break;
			case 59:
				app.showInbox(2);
				break;
				
			case 60:
				app.showChatScreen();
				break;
				
			case 61:
			{
				// The inbox entry label carries the unread count of kind 1, for example "(2)" for
				// two unread messages.
				int numUnread = ContactRepository.countUnread(1);
				String unread = "Kotak masukl";
				if (numUnread > 0)
					unread += " ("+numUnread+")";
				Command[] cmds = new Command[2]; 
				
				cmds[0] = new Command(58, unread,null,true,false);
				cmds[1] = new Command(59, "Terkirim",null,true,false);
				
				
				openSubMenu(cmds,c,null);
				cmds = null;
			}				
				break;
				
			case 62:
				app.showInbox(4);
				break;
			case 63:
				app.showInbox(3);
				break;
			case 64:
				app.showInbox(5);
				break;
			case 65:
				app.showInbox(1);
				break;
				
			case 78:
				// With more than one unread received file the file list opens; otherwise the
				// single pending file is opened directly.
				if (ContactRepository.countUnread(6) > 1)
					app.showInboxScreen(6,true);
				else
					openReceivedFile();
				break;
				
			case 82:
				app.showInboxScreen(6,true);
				break;
				
			case 83:
			{
				Object item = listView.getSelectedItem();
				// Only ContactGroupState rows toggle; for any other selected row this command does
				// nothing.
				if (item instanceof ContactGroupState)
				{
					ContactGroupState groupState = (ContactGroupState)item;
					groupState.expanded = !groupState.expanded;
					refreshList();
				}
				break;
			}
			
			case 84:
				// setPresence is sent first, then the local profile presence is updated to the
				// value that updateStatusIcon reads.
				switch (c.index)
				{
					case 0:
						app.getConnection().setPresence(2,null,"10",0);
						app.getProfile().presence = 0;
						break;
					case 1:
						app.getConnection().setPresence(2,null,"7",2);
						app.getProfile().presence = 2;
						break;
					case 2:
						app.getConnection().setPresence(2,null,"1",4);
						app.getProfile().presence = 4;
						break;
				}
				updateStatusIcon();
				break;
			
			case 87:
				// When the all-contacts group is selected, a contact-picking screen opens;
				// otherwise the photo screen gets the selected group's visible contacts or the one
				// selected contact.
				if (isAllGroupSelected())
					app.showContactScreen(18,(Contact)null);
				else
				{	
					Contact[] contacts = getSelectedContacts();
					app.showMediaScreen(30,null,false,contacts,null,0L);
					contacts = null;
				}
				break;
				
			case 89:
				app.showInbox(7);
				break;
				
			case 91:
				alertAction = 3;
				Notifier.setPending(2);
				app.getInfoBar().show();
				break;
				
			case 92:
				if (isAllGroupSelected())
				{
					if (app.canRecord(true))
						app.showContactScreen(19,(Contact)null);
				}
				else
				{	
					Contact[] contacts = getSelectedContacts();
					// The recipients are stored before the recording check, so they are set even
					// when canRecord refuses.
					app.setRecipients(contacts);
					if (app.canRecord(false))
						app.startVoiceMessage(contacts);
					contacts = null;
				}
				break;
				
			case 93:
				// The info-bar variant of the notification items is shown as a submenu of this
				// command.
				openSubMenu(buildNotificationItems(true),c,null);
				break;
				
			case 94:
				alertAction = 3;
				Notifier.setPending(2);
				app.getInfoBar().show();
				break;
				
			case 95:
				app.showSettings(10);
				break;
			
			case 96:
				app.showDialog(1,null,null,"Retrieving email settings from Nimbuzz...",this,null);
				app.getConnection().setListener(this);
				app.getConnection().requestEmailSettings();
				break;
				
			case 100:
				openSubMenu(buildMessagesItems(),c,"Pesan");
				break;
				
			case 101:
				app.showInbox(8);
				break;
				
			case 102:
				app.showInboxScreen(2,true);
				break;
				
			case 105:
				app.showContactScreen(18,(Contact)null);
				break;
				
			case 106:
			{
				// Makes the group named "Semua" the target; clearSelection resets the stored
				// contact and group but leaves selected on this group, so getSelectedContacts
				// later returns its visible contacts.
				ContactGroup all = app.findGroup("Semua");
				if (all != null)
				{
					setSelected(all);
					clearSelection();
					alertAction = 3;
					Notifier.setPending(2);
					app.getInfoBar().show();
				}
				break;
			}
			
			case 107:
				if (app.canRecord(true))
					app.showContactScreen(19,(Contact)null);
				break;

			case 108:
				app.showMediaScreen(51,null,false,null,null,0L);
				break;
		}
	}
	
	
	/**
	 * Builds the contact popup: the base length 6 covers chat, call, text, buzz, separator and
	 * "more", and profile, voice-message support and a camera each add one; for example, all three
	 * give 9.
	 */
	public void showContactMenu(Contact contact)
	{
		boolean call = contact.canCall();
		boolean chat = false, buzz;
		String txt = "Mulai chat";
		// determine if there's already a chat
		ChatSession session = app.getChatSession();
		// An existing chat changes the label and is passed into canChat, which decides whether the
		// chat entry is enabled.
		if (session != null)
		{
			chat = session.hasChatWith(contact);
			if (chat)
				txt = "Continue chat";
		}
		chat = contact.canChat(chat);
		boolean text = contact.canSendText();
		buzz = contact.canBuzz();
		boolean profile = contact.hasProfile();
		boolean send = contact.canSendFile();
		// create menu
		int len 	= 6;
		if (profile)
			len++;
		boolean voiceMessage = false;
		if (app.supportsVoiceMessages())
		{
			voiceMessage = true;
			len++;
		}
		boolean file = false;
		
		if (app.hasCamera)
			len++;
		
		Command cmds[] = new Command[len];
		int i = 0;
		cmds[i++] = new Command(12, txt,null,chat,false);
		cmds[i++] = new Command(11, "Panggil",null,call,false);
		cmds[i++] = new Command(91, "kirim teks pesan",null,text,false);
		// The voice-message entry is enabled by the same flag as the text entry.
		if (voiceMessage)
			cmds[i++] = new Command(92, "kirim Pesan suara",null,text,false);
		if (file)
			cmds[i++] = new Command(76, "Kirim file",null,send,false);
		if (app.hasCamera)
			cmds[i++] = new Command(87, "kirim photo",null,send,false);
		
		cmds[i++] = new Command(14, "Buzz",null,buzz,false);
		if (profile)
			cmds[i++] = new Command(15, "Lihat Profil",null,true,false);
		cmds[i++] = new Command();
		cmds[i++] = new Command(16, "Lainnya",null,true,true);
		// The popup is titled with the contact's name, and its commands return to onCommand with
		// this screen as listener.
		showPopup(ContextMenu.create(cmds,this,this,contact.name));	
		cmds		= null;
	}
	
	
	/**
	 * Builds the chat-room popup; a non-empty room list adds an expand or collapse entry and a
	 * separator ahead of the 7 fixed entries.
	 */
	public void showRoomMenu()
	{
		int i = 0;
		// label to expand or collapse the room list
		String label = getToggleLabel(app.getChatRooms());
		Command[] cmds;
		if (label != null)
		{
			cmds = new Command[9];
			cmds[i++] = new Command(83,label,null,true,false);
			cmds[i++] = new Command();
		}
		else
			cmds = new Command[7];
		
		cmds[i++] = new Command(28,"daftar semua rum",null,true,false);
		cmds[i++] = new Command(29,"Cari rum chat",null,true,false);
		cmds[i++] = new Command();
		cmds[i++] = new Command(30,"Buat rum umum",null,true,false);
		cmds[i++] = new Command(31,"Buat rum pribadi",null,true,false);
		cmds[i++] = new Command();
		// Clearing visited rooms is enabled only while the room list has items.
		cmds[i++] = new Command(32,"Clear visited chat rooms",null,app.getChatRooms().getItemCount() != 0,false);
		
		showPopup(ContextMenu.create(cmds,this,this,"Rum chat"));		
		cmds		= null;		
	}
	
	public void showMessagesMenu()
	{
		showPopup(ContextMenu.create(buildMessagesItems(),this,this,"Pesan"));
	}
	
	/**
	 * Builds the messages menu; the six fixed entries are inbox, separator, sent, online gallery,
	 * separator and send text.
	 */
	private Command[] buildMessagesItems()
	{
		int i = 0;
		int len = 5;
		len++; // the online gallery
		boolean file = false;
		boolean voiceMessage = false;
		boolean photo = false;
		if (app.hasCamera)
		{
			photo = true;
			len++;
		}
		if (app.supportsVoiceMessages())
		{
			voiceMessage = true;
			len++;
		}
		
		boolean text = false;
		
		// Send permissions come from the group named "Semua"; if it is missing, text and files
		// stay false, but the entries are still created and given false.
		ContactGroup all = app.findGroup("Semua");
		if (all != null)
			text = all.canSendMessage();
		
		boolean files = false;
		
		if (all != null)
			files = all.canSendMedia();
		
		int numUnread = AppSettings.getUnreadMessageCount();
		String unread = "";
		if (numUnread > 0)
			unread += " ("+numUnread+")";
		// len starts at 5 for the fixed entries. Camera and voice-message support each add one.
		// file is always false, so the file entry is never added.
		Command cmds[] = new Command[len];
		cmds[i++] = new Command(101, "Kotak masukl"+unread,null,true,false);
		cmds[i++] = new Command();
		cmds[i++] = new Command(102, "Terkirim",null,true,false);
		cmds[i++] = new Command(108, "Galeri online",null,true,false);
		cmds[i++] = new Command();
		cmds[i++] = new Command(106, "kirim teks pesan",null,text,false);
		if (voiceMessage)
			cmds[i++] = new Command(107, "kirim Pesan suara",null,files,false);
		if (file)
			cmds[i++] = new Command(104, "Kirim file",null,files,false);
		if (photo)
			cmds[i++] = new Command(105, "kirim photo",null,files,false);
		
		return cmds;
	}
	
	/**
	 * Builds the group popup: len 2 makes room for the trailing separator and "more" entry, the
	 * six action entries follow, and a non-empty group adds a toggle and separator, giving 10
	 * instead of 8.
	 */
	public void showGroupMenu(ContactGroup group,boolean allGroup)
	{
		int len = 0;
		
		len++;
		len++;			
		boolean call = group.hasCallableContact();				
		
		ChatSession session = app.getChatSession();
		String txt = "Muali grup chat";
		
		if (session != null && session.findGroupChat(group.name) != null)
			txt = "Continue group chat";
		
		boolean chat 	= group.hasVisibleContact();
		boolean text	= group.canSendMessage();
		
		boolean photo	= group.canSendMedia();
			
		// Voice messages to a group follow the same permission as photos.
		boolean voice 		= photo;
			
		int i = 0;
		String title = getToggleLabel(group);
		
		Command cmds[];
			
		if (title != null)
		{
			cmds = new Command[8+len];
			cmds[i++] = new Command(83,title,null,true,false);
			cmds[i++] = new Command();
		}
		else
			cmds = new Command[6+len];
			
			
		cmds[i++] = new Command(12, txt,null,chat,false);
		cmds[i++] = new Command(11, "Mulai panggilan grup",null,call,false);
		cmds[i++] = new Command(94, "kirim pesan",null,text,false);
		cmds[i++] = new Command(87, "kirim photo",null,photo,false);	
		cmds[i++] = new Command(92, "kirim Pesan suara",null,voice,false);
		cmds[i++] = new Command(14, "Group Buzz",null,false,false);	
		cmds[i++] = new Command();
		// "More" is passed false in both flags for the all-contacts group.
		cmds[i++] = new Command(17, "Lainnya",null,!allGroup,!allGroup);
		showPopup(ContextMenu.create(cmds,this,this,group.name));				
	}
	
	/**
	 * Shows the group-chat actions for the group named "Semua" inline under the given command and
	 * selects that group first; if the group is missing, nothing is shown.
	 */
	private void showGroupChatMenu(Command command)
	{
		// create a group chat
		ContactGroup all = app.findGroup("Semua");
		if (all != null)
		{
			setSelected(all);
			clearSelection();
			boolean call = all.hasCallableContact();
			ChatSession session = app.getChatSession();
			String txt = "Muali grup chat";
			
			if (session != null && session.findGroupChat(all.name) != null)
				txt = "Continue group chat";
			
			boolean chat 	= all.hasVisibleContact();
			boolean text	= all.canSendMessage();
			
			Command cmds[] = new Command[4];
			int i = 0;
				
			cmds[i++] = new Command(12, txt,null,chat,false);
			cmds[i++] = new Command(11, "Mulai panggilan grup",null,call,false);
			cmds[i++] = new Command(94, "kirim pesan",null,text,false);
			cmds[i++] = new Command(14, "Group Buzz",null,false,false);	
			expandSubMenu(cmds,command);	
			cmds = null;
		}
	}
	
	/**
	 * Builds the same five account entries either inline under command c or as a standalone popup,
	 * depending on isSubMenu.
	 */
	public void showAccountMenu(boolean isSubMenu,Command c)
	{
		int len = 5;
		
		Command cmds[] = new Command[len];
		int i = 0;
		
		cmds[i++] = new Command(45, "Pendaftaran",null,true,false);
		cmds[i++] = new Command(46, "Nomor telpon",null,true,false);
		cmds[i++] = new Command(96, "Email",null,true,false);
		cmds[i++] = new Command(47, "Buzz",null,true,false);
		cmds[i++] = new Command(48, "Profilku",null,true,false);
		
		if (isSubMenu)
			expandSubMenu(cmds,c);
		else
		{
			showPopup(ContextMenu.create(cmds,this,this,"Nimbuzz"));	
		}
		cmds = null;
	}
	
	
	
	/**
	 * Type 16 is the sign-out dialog from case 4, so its dismissal ends the application; every
	 * other dialog simply closes.
	 */
	public void onDismissed(int type)
	{
		if (type == 16)
			Nimbuzz.quit();
		else
			app.dismiss();
	}
	
	/**
	 * Cancelling resets alertAction so that a later confirmation cannot act on the stale context.
	 */
	public void onSecondary(int type)
	{
		alertAction = -1;
		app.dismiss();
	}
	
	/**
	 * Type 3 dialogs are notices, and other types are confirmations; a type 7 dialog with
	 * alertAction 8 only resets alertAction, while any other case reaches the delete checks.
	 */
	public void onPrimary(int type)
	{		
		if (type == 3)
		{
			// ask for the group name again
			if (alertAction == 1)
			{
				// alertAction 1 here means onTextEntered rejected a group name, so the name input
				// is opened again before the notice closes.
				app.showTextInput(null,this,"Nama grup baru",null,25,0,false,null,null,false);
				app.dismiss();
			}			
			else if (alertAction == 3)
				app.refresh();
			else 
				app.dismiss();
		}
		else if (type != 7 || alertAction != 8)
		{
			// delete contact
			if (alertAction == 2)
			{
				// The contact is removed locally first, then the roster update is sent with its
				// id, and only then are the list and screen redrawn.
				app.removeContact(selectedContact);
				app.getConnection().sendRosterUpdate(selectedContact.id,null,4,null);
				refreshList();
				app.refresh();
				app.dismiss();
			}
			// delete group
			else if (alertAction == 4)
			{
				// Builds parallel arrays for updateGroups: for each member, its id, display name
				// and the group names it keeps. For example, groups {"A","B"} with "A" deleted
				// give {"B"}.
				Vector contacts = selectedGroup.getContacts();
				int len	= contacts.size();
				String[] ids 			= new String[len];
				String[] displaynames 	= new String[len];
				String[][] groups = new String[len][];
				Contact contact;
				
				for (int i = 0; i < len; i++)
				{
					contact = (Contact)contacts.elementAt(i);
					ids[i] 		= contact.id;
					displaynames[i] = contact.getDisplayName();
					// A contact in fewer than two groups loses its group list, and its groups
					// entry stays null.
					if (contact.groups.length < 2)
						contact.groups = null;
					else
					{
						// The array is one shorter than the contact's list, which requires the
						// deleted group's name to appear there exactly once.
						groups[i] = new String[contact.groups.length-1];
						int p = 0;
						for (int j = 0; j < contact.groups.length; j++)
						{
							if (!contact.groups[j].equals(selectedGroup.name))
							{
								groups[i][p] = contact.groups[j];
								p++;
							}
						}
							
					}
				}
				// The server is told the new memberships before the group is removed from the
				// app's group list and the view is rebuilt.
				app.getConnection().updateGroups(ids,displaynames,groups);
				app.getGroups().removeElement(selectedGroup);
				refreshList();
				app.refresh();
				app.dismiss();
			}
			else
				app.dismiss();
		}
		// Runs after every primary choice, so each alertAction applies to one dialog only.
		alertAction = -1;
	}
	
	
	/**
	 * Events 1, 2, 3 and 6 refresh notifications when this screen is on top and idle; events 1 and
	 * 6 also reset the session, even when another screen is showing.
	 */
	public void onConnectionEvent(int type)
	{
		if (type == 1 || type == 2 || type == 3 || type == 6)
		{
			if (app.getCurrentScreen() == this)
			{
				if (!busy)
					refreshNotifications();
			}
			
			if (type == 6 || type == 1)
			{	
				app.resetSession(true);
			}			
		}
	}
		
	/**
	 * Dispatches on the kind of sync result; status 4 is handled as a failure, and any other
	 * status is treated as success.
	 */
	public void onResult(InputItem result,int status)
	{
		if (result instanceof InputItem)
		{	
			
			if (status == 4)
			{
				String error = null;
				error = SyncResults.getErrorMessage(result);
				// A failed update check still shows the up-to-date dialog, followed by an error
				// message if one was extracted.
				if (SyncResults.isUpdateCheckResult(result))
					app.showDialog(3,null,null,"Great, your version of Nimbuzz is up-to-date!",this,null);
				else if (error == null && SyncResults.isMediaListResult(result))
					error = "Oops, an unknown error occurred.";	
				if (error != null)
					app.showMessage(error,true,false);
			}
			else
			{
				if (SyncResults.isPhoneNumberResult(result))
				{
					String number = SyncResults.getPhoneNumber(result);
					// hasNumber is true only for a non-null, non-empty number; a missing number
					// opens a dialog asking the user to enter one.
					app.getPhoneSettings().hasNumber = (number != null && number.length() > 0);
					app.getPhoneSettings().number = number;
					
					if (app.getPhoneSettings().hasNumber)
					{
						app.dismiss();
						app.showAccountScreen(2);
					}
					else
					{
						// The app, not this screen, is the listener for this dialog.
						app.showDialog(43,null,null,"In order to use the Call or Buzz feature, please enter your phone number now.",app,null);
					}
				}
				
				else if (SyncResults.isUpdateCheckResult(result))
				{
					String url = SyncResults.getUpdateUrl(result);
					if (url != null)
						app.showUpdate(result,url);
					else
						app.showDialog(3,null,null,"Great, your version of Nimbuzz is up-to-date!",this,null);
					return;
				}
				else if (SyncResults.isBuzzSettingsResult(result))
				{
					app.getPhoneSettings().receiveBuzz = SyncResults.getBoolean(result,"terima buzz");
					app.showAccountScreen(1);
					app.dismiss();
				}
				else if (SyncResults.isEmailSettingsResult(result))
				{
					app.getPhoneSettings().email = SyncResults.getEmail(result);
					app.showAccountScreen(3);
					app.dismiss();
				}
				else if (SyncResults.isMediaListResult(result))
				{
					// An empty or missing media list only shows a message, and the waiting dialog
					// stays until that message replaces it.
					Vector media = SyncResults.getMediaList(result);	
					if (media != null && media.size() > 0)
					{
						// The gallery filter picks the screen type: 21 for voice messages, 20 for
						// everything else.
						if (app.galleryFilter.equals("voicemessage"))
							app.showMediaScreen(21,media,false,null,null,0L);
						else
							app.showMediaScreen(20,media,false,null,null,0L);
						app.dismiss();
					}
					else
					{
						app.showMessage("Tidak"+MediaItem.describeType(app.galleryFilter)+" in your online gallery.",false,false);
					}					
				}
				else if (SyncResults.isVoicemailResult(result))
				{
					String number = SyncResults.getVoicemailNumber(result);
					// A missing voicemail number is passed to the number screen as an empty
					// string.
					if (number == null)
						number = "";
					app.showNumberScreen(21,number);
					app.dismiss();
				}
			}		
		}
	}
	
	public void onShown()
	{
	}
	
	/**
	 * Does nothing while notificationType is -1, which refreshNotifications sets when there are no
	 * new items.
	 */
	public void showPendingNotification()
	{
		if (AppSettings.notificationType != -1)
		{
			openNotification(false);
		}
	}
	
	/**
	 * Open notification
	 * @param fromInfoBar
	 */
	public void openNotification(boolean fromInfoBar)
	{
		// count the new items and the kinds that have any
		int numNew = 0;
		// numTypes counts the kinds with at least one new item, and type keeps the last of them in
		// index order.
		int numTypes = 0;
		int type = -1;
		// newItemCounts is indexed by the same kind numbers that openNewItem and openNewItemList
		// switch on, from 0 to 6. type ends up as the highest index with a nonzero count.
		for (int i = 0; i < AppSettings.newItemCounts.length; i++)
		{
			numNew += AppSettings.newItemCounts[i];
			if (AppSettings.newItemCounts[i] > 0)
			{
				numTypes++;
				type = i;
			}
		}
				
		// With counts {2,0,0,0,0,0,0}: numNew 2, one kind, so the message list opens. With
		// {1,0,0,1,0,0,0}: two kinds, so the mixed menu or inbox 8 opens. A single item goes to
		// openNewItem, and with no items type stays -1 and matches no case there.
		if (numNew > 1)
		{
			if (numTypes == 1)
				openNewItemList(type);
			else
			{
				if (fromInfoBar)
					app.showInbox(8);
				else
					showNotificationList();
			}
		}
		else
			openNewItem(type);
	}
	
	/**
	 * Builds the notification popup straight into optionsMenu and sets menuOpen, which also hides
	 * the corner icon in paintNotification.
	 */
	private void showNotificationList()
	{	
		// Listener registration is repeated here, as in the constructor and onShow().
		app.getConnection().addConnectionListener(this);
		// create popup menu
		if (optionsMenu != null)
		{
			optionsMenu = null;
		}
		Command[] cmds = buildNotificationItems(false);
		optionsMenu = new PopupMenu(cmds,-1,this,this,false,-1,3);
		cmds = null;
		menuOpen = true;
	}

	
	/**
	 * Counts the entries first and then fills an array of exactly that length; the conditions in
	 * both passes must match entry for entry.
	 */
	private Command[] buildNotificationItems(boolean fromInfoBar)
	{	
		int len = 0;
		int inboxEntry = 0;
	
		int messageIn = 0;
		// Messages are counted only outside the info bar, so the info-bar variant never has the
		// inbox entry.
		if (!fromInfoBar)
			messageIn = ContactRepository.countUnread(1);
		
		// count the new items of each kind
		int missCalls = ContactRepository.countUnread(4);		
		int buzzIn 		= ContactRepository.countUnread(3);
		int receivedFiles	= ContactRepository.countUnread(6);
		int voiceIn		= ContactRepository.countUnread(7);
		int requests = AppSettings.getRequestCount();
		// make items
		int i = 0;
		// The info-bar variant uses id 61, which opens the inbox/sent submenu, and id 82, which
		// always opens the file list; the other variant uses 65 for the inbox and 78 for files.
		int inboxCmd = 61;
		if (!fromInfoBar)
			inboxCmd = 65;
		String inboxLabel = "Pesan";
		if (messageIn > 0)
		{
			len++;
			inboxEntry = 1;
			inboxLabel += " ("+messageIn+")";
		}
		String voiceLabel = "Pesan suara";
		if (voiceIn > 0)
		{
			len++;
			voiceLabel = "Pesan suara (" +voiceIn+")";
		}
		else if (fromInfoBar)
			len++;
		String buzzLabel = "pesan buzz";
		boolean buzz = false;
		if (buzzIn > 0)
		{
			len++;
			buzz = true;
			buzzLabel = "pesan buzz ("+buzzIn+")";
		}
		else if (fromInfoBar)
		{
			len++;
			buzz = true;
		}
		String missedLabel = "Panggilan tidak dijawab";
		boolean miss = false;
		if (missCalls > 0)
		{
			len++;
			miss = true;
			missedLabel = "Panggilan tidak dijawab ("+missCalls+")";
		}
		else if (fromInfoBar)
		{
			len++;
			miss = true;
		}
		
		String requestLabel = "Permintaan";
		boolean auth = false;
		if (requests > 0)
		{
			len++;
			auth = true;
			requestLabel = "Permintaan ("+requests+")";
		}					
		
		String fileLabel = "File diterima";
		boolean files = false;
		
		int fileCmd = 82;
		if (!fromInfoBar)
			fileCmd = 78;
		
		if (fromInfoBar || (!fromInfoBar && (receivedFiles > 0)))
		{
			files = true;
			len++;
		}
		
		if (receivedFiles > 0)
			fileLabel = "File diterima"+" ("+receivedFiles+")";
		
		boolean chat = false;
		if (app.hasNewChats())
		{
			chat = true;
			len++;
		}
		// For example, outside the info bar, with 2 unread messages, 1 missed call and nothing
		// else: len is 2, giving "Pesan (2)" with id 65 and the missed-call entry with id 62.
		Command[] commands = new Command[len];
		if (chat)
			commands[i++] = new Command(60, "Chat baru",null,true,false);
		// inboxEntry is set to 1 only when messageIn > 0, which keeps this entry in step with the len++
		// above.
		if (inboxEntry > 0)
			commands[i++] = new Command(inboxCmd, inboxLabel, null, true, fromInfoBar);
		if (voiceIn > 0 || fromInfoBar)			
			commands[i++] = new Command(89, voiceLabel, null, true, false);
		if (miss)
			commands[i++] = new Command(62, missedLabel,null,true,false);
		if (files)
			commands[i++] = new Command(fileCmd, fileLabel, null, true, false);
		if (buzz)
			commands[i++] = new Command(63, buzzLabel,null,true,false);
		if (auth)
			commands[i++] = new Command(64, requestLabel,null,true,false);
		return commands;
	}
		
	
	

	/**
	 * Opens the single new item of kind type; the kinds 0 to 6 are the same ones openNewItemList
	 * handles.
	 */
	private void openNewItem(int type)
	{
		switch (type)
		{
			case 0: // new message
			{
				MessageItem item = findPendingItem(1);
				
				if (item != null)
					handleMenuItem(1,item);
				
				break;
			}
			case 1: // new buzz message
			{
				MessageItem item = findPendingItem(3);
			
				if (item != null)
				{
					Contact contact = app.findContact(item.sender);					
					// A sender not in the contact list gets a temporary Contact built from the
					// item's sender and name.
					if (contact == null) contact = new Contact(item.sender, item.name, null, "none", 0, null);
					// The buzz text is read before the item is marked read, and the item is marked
					// read before the dialog opens.
					String buzzText = ContactRepository.getData(3,item.id);
					ContactRepository.setRead(3,item.id,true);
					// onShow() runs before the buzz is shown, so the listener, menu and
					// notifications are refreshed after the item is marked read.
					onShow();					
					
					app.showDialog(item.kind,contact,buzzText,app);
					// The server is told the buzz was read after the dialog is shown.
					app.getConnection().markRead(item.messageId);
					item = null;
				}
				break;
			}
			case 2: // new missed call
			{
				MessageItem item = findPendingItem(4);
				
				if (item != null)
					handleMenuItem(4,item);
				
				break;
			}
			case 3: // new authorization request
			{
				// The first request opens, and all pending request ids are handed to the app.
				Vector requests = AppSettings.getRequests();
				if (requests != null && requests.size() > 0)
				{
					Contact contact = (Contact)requests.elementAt(0);
					app.setPendingRequests(AppSettings.getRequestIds());
					app.showAuthorization(1,contact,true);
				}
				break;
			}
			case 4:
				app.showChatScreen();
				break;
			case 5:
				openReceivedFile();
			break;
			case 6:
				openVoiceMessage();
				break;
		}
	}
	
	/**
	 * Builds a MediaItem from a received-file message, using the file name stored under kind 6 and
	 * copying the sender and id.
	 */
	private MediaItem toDisplayItem(MessageItem item)
	{
		String fileName = "";
		
		fileName = ContactRepository.getData(6,item.id);
		MediaItem mediaItem =  new MediaItem(	item.content,
									   false,
									   null,
									   item.time,
									   fileName);
									   		
		mediaItem.senderId	= item.sender;
												
		mediaItem.id	= item.id;
		fileName = null;
		return mediaItem;
	}
	
	/**
	 * Maps each kind to its list: 0 messages, 1 buzzes, 2 missed calls, 3 requests, 5 files and 6
	 * voicemail, while 4 opens the chat screen.
	 */
	private void openNewItemList(int type)
	{
		// all new items are of one kind: open its list
		switch (type)
		{
			case 0: // new message
				app.showInboxScreen(1,true);												
				break;
			case 1: // new buzz message
				app.showInboxScreen(3,true);
				
				break;
			case 2: // new missed call
				app.showInboxScreen(4,true);
				
				break;
			case 3: // new authorization request
				app.showInboxScreen(5,true);
				break;
			case 4: // new chat
				app.showChatScreen();
				break;
			case 5: // new file received
				app.showInboxScreen(6,true);
				break;
			case 6: // voicemail
				app.showInboxScreen(7,true);
	
				break;
		}
	}
	
	
	/**
	 * Finds the first unread item of the given type, or the last one if all are read.
	 * @param messageType
	 * @return the item, or null if there are none
	 */
	private MessageItem findPendingItem(int messageType)
	{
		// Returns the first unread item in repository order, or the last item if all are read. For
		// example, read, unread, unread returns the second, and three read items return the third.
		Vector matchingItems = ContactRepository.getItems(messageType,false);
		MessageItem item = null;
		if (matchingItems != null && matchingItems.size() > 0)
		{
			for (int i = 0; i < matchingItems.size(); i++)
			{
				item = (MessageItem)matchingItems.elementAt(i);
				if (item.read == false)
					break;
			}
			return item;
		}
		return null;
	}
	
	
	private void openReceivedFile()
	{
		MessageItem item = findPendingItem(6);
		
		if (item != null)
		{
			// The file is marked read before it is shown.
			ContactRepository.setRead(6,item.id,true);
			app.showMediaItem(12,toDisplayItem(item));
		}		
	}
	
	private void openVoiceMessage()
	{
		MessageItem item = findPendingItem(7);
		
		if (item != null)
		{
			ContactRepository.setRead(7,item.id,true);
			app.showMediaItem(15,MediaItem.fromMessage(item));
		}		
	}
	
	
	public void onRefresh()
	{
	}
	
	/**
	 * alertAction 5 renames selectedGroup; any other value creates a new group from the name, and
	 * an empty or null name only closes the input.
	 */
	public void onTextEntered(String name)
	{
		// rename group
		if (alertAction == 5)
		{
			if (name != null && name.length() > 0)
			{
				// The local name changes and the list is redrawn before the server receives the
				// new memberships.
				String oldName 		= selectedGroup.name;
				selectedGroup.name 	= name;
				app.getMainScreen().refreshList();
				
				app.refresh();

				Vector contacts = selectedGroup.getContacts();
				int len	= contacts.size();
				String[] ids 			= new String[len];
				String[] displaynames 	= new String[len];
				String[][] groups 		= new String[len][];
				Contact contact;
				for (int i = 0; i < len; i++)
				{	
					contact 		= (Contact)contacts.elementAt(i);
					ids[i] 		= contact.id;
					displaynames[i] = contact.getDisplayName();
					// Only the first entry matching the old name is replaced, and groups[i] refers
					// to the contact's own array.
					for (int g = 0; g < contact.groups.length; g++)
					{
						if (contact.groups[g].equals(oldName))
						{
							contact.groups[g] = name;
							break;
						}
					}
					groups[i]		= contact.groups;
				}
				
				app.getConnection().updateGroups(ids,displaynames,groups);
			}
		}
		else
		{	
			if (name != null && name.length() > 0)
			{
				// Rejected names set alertAction 1 and return without closing the input, so
				// onPrimary can open the name input again.
				if (name.equals("Semua"))
				{
					alertAction = 1;
					app.showDialog(3,null,"This group name has already been reserved. Please choose another name.",this);
					return;
				}
				else if (app.findGroup(name) != null)
				{
					alertAction = 1;
					app.showDialog(3,null,"A group with this name already exists. Please choose another name.",this);
					return;
				}
				else
				{
					ContactGroup group = new ContactGroup(name);
					group.setAccount(app.getAccount().username,app.getAccount().host);
					// Inserts before the last entry so that the final group stays last; this needs
					// a non-empty groups vector, because size()-1 would be -1.
					groups.insertElementAt(group,groups.size()-1);
					listView.rebuild();
					app.showGroupScreen(1,group);
				}
			}
		}
		app.closeInput();
	}
	
	public void refreshList()
	{
		listView.rebuild();
	}	
	
	public void setItems(Vector groups)
	{
		listView.setData(groups);
	}
	
	/**
	 * Inserts the contact into the view and rebuilds it at once.
	 */
	public void addContact(Contact contact)
	{
		listView.insertContact(contact);
		listView.rebuild();
	}
	
	/**
	 * Reports 0 before buildScreen has created the list view.
	 */
	protected int getScrollOffset()
	{
		if (listView == null)
			return 0;
		
		return listView.getScrollOffset();
	}
	
	protected int getScrollRange()
	{
		if (listView == null)
			return 0;
		
		return listView.getContentHeight();
	}
	

	/**
	 * Measures and lays out again before redrawing, and resets the timer because itemHeight or the
	 * font may have changed.
	 */
	public void refreshView()
	{
		listView.measure();
		listView.layout();
		if (animationTimer != null)
			animationTimer.reset(itemHeight,font);
		listView.redraw(true);
	}
	
	
	private void paintNotification(Graphics g)
	{
		// The icon is drawn only with a pending notification, no open menu, an idle screen, no
		// overlay, no active alert and no running animation.
		if (AppSettings.notificationType != -1 && !menuOpen && !busy && (overlays == null || overlays.empty()) && app.getActiveAlert() == null && 
				(animationTimer == null || !animationTimer.isRunning()))
		{
			paintNotificationIcon(g);
		}
	}
	
	private void paintNotificationIcon(Graphics g)
	{
		int h = getNotificationIconHeight();
		// Right-aligns the icon and centres it in the bottom row. For example, width 240, height
		// 320, itemHeight 30 and h 16 give x = 217 and y = 297.
		int offX = width - 5 - 1;
		
		int offY = height - itemHeight + (itemHeight - h) / 2;
		drawNotificationIcon(g,offX-h-1,offY);
	}
	
	private void drawNotificationIcon(Graphics g,int x, int y)
	{
		// Kinds 1 to 7 each draw their own cached icon; a missing image or any other kind draws
		// nothing.
		switch (AppSettings.notificationType)
		{
			case 1:
				if (messageIcon == null)
					messageIcon = app.getResources().getImage("notificationmessage");
				if (messageIcon != null)
					g.drawImage(messageIcon,x,y,Graphics.TOP | Graphics.LEFT);
			break;		
			case 2:
				if (buzzIcon == null)
					buzzIcon = app.getResources().getImage("notificationbuzz");
				if (buzzIcon != null)
					g.drawImage(buzzIcon,x,y,Graphics.TOP | Graphics.LEFT);	
			break;
			case 3:
				if (callIcon == null)
					callIcon = app.getResources().getImage("notificationcall");
				
				if (callIcon != null)
					g.drawImage(callIcon,x,y,Graphics.TOP | Graphics.LEFT);	
				break;
			case 4:
				if (authIcon == null)
					authIcon = app.getResources().getImage("notificationauth");
				
				if (authIcon != null)
					g.drawImage(authIcon,x,y,Graphics.TOP | Graphics.LEFT);	
				break;
			
			case 5:
				if (chatIcon == null)
					chatIcon = app.getResources().getImage("notificationchat");
				
				if (chatIcon != null)
					g.drawImage(chatIcon,x,y,Graphics.TOP | Graphics.LEFT);	
				break;
			case 6:
				if (fileIcon == null)
					fileIcon = app.getResources().getImage("notificationfile");
				if (fileIcon != null)
					g.drawImage(fileIcon,x,y,Graphics.TOP | Graphics.LEFT);	
				break;
			case 7:
				if (voicemailIcon == null)
					voicemailIcon = app.getResources().getImage("notificationvoicemail");
				if (voicemailIcon != null)
					g.drawImage(voicemailIcon,x,y,Graphics.TOP | Graphics.LEFT);	
				break;
		}
	}
	
	/**
	 * The message icon's height is used for every kind; a missing image gives 0.
	 */
	private int getNotificationIconHeight()
	{		
		if (messageIcon == null)
			messageIcon = app.getResources().getImage("notificationmessage");
		
		if (messageIcon != null)
			return messageIcon.getHeight();
		
		return 0;
	}
	
	
	public static void clearNotificationIcons()
	{
	
		buzzIcon 		= null;
		messageIcon 	= null;
		callIcon 		= null;
		authIcon		= null;
		chatIcon		= null;
	}
	
	/**
	 * Opens the item, then marks unread messages (kind 1) and missed calls (kind 4) read locally,
	 * and unread buzzes (kind 3) read on the server.
	 */
	private void handleMenuItem(int messageType,MessageItem item)
	{
		app.openMessage(messageType,item,true);
		if ((messageType == 1 || messageType == 4) && item.read == false)
			ContactRepository.setRead(messageType,item.id,true);
		else if (messageType == 3 && item.read == false)
		{
			app.getConnection().markRead(item.messageId);			
		}				
	}
	
	public void onError(Exception e)
	{
		// A SecurityException means contact access was refused and gets a fixed text; any other
		// error shows its own message.
		if (e instanceof SecurityException)
		{
			app.showMessage("Nimbuzz didn't get permission to read/write your phone contacts.",false,false);
		}
		else
			app.showMessage(e.getMessage(),true,false);
	}

	public void onHidden(){}
	
	/**
	 * Mirrors the selection into the info bar; selectedContact and selectedGroup are set
	 * separately by commands 16 and 17.
	 */
	public void setSelected(Object selected)
	{
		this.selected = selected;
		app.getInfoBar().setSelection(selected);
	}
	
	public void clearSelection()
	{
		selectedGroup = null;
		selectedContact = null;
		app.getInfoBar().resetSelection();
	}
	
	public Object getSelected()
	{
		return selected;
	}
	
	// label of the command that expands or collapses a group, or null for an empty group
	private String getToggleLabel(ContactGroupState groupState)
	{
		String label = null;
		if (groupState.getItemCount() > 0)
		{
			if (groupState.expanded)
				label = "Close '"+groupState.name+"'";
			else
				label = "Buka '"+groupState.name+"'";
		}
		return label;
	}
	
	private void updateStatusIcon()
	{
		Image icon = null;
		switch (app.getProfile().presence)
		{
			case 2:
				icon = app.getResources().getImage("away");
				break;
			case 4:
				icon = app.getResources().getImage("dnd");
				break;
			default:
				break;
		}
		setStatusIcon(icon);
		icon = null;
		app.refresh();
	}
	
	public void onData(byte[] data){}
	public void onProgress(byte[] data,long progress){}
	public void onWarning(Exception e,boolean showText){}
	
	/**
	 * A selected group gives its visible contacts; anything else goes into a one-element array,
	 * which holds null when nothing is selected.
	 */
	public Contact[] getSelectedContacts()
	{
		Object selected = getSelected();
		Contact[] contacts;
		if (selected instanceof ContactGroup)
			contacts = ((ContactGroup)selected).getVisibleArray();
		else
		{
			contacts = new Contact[1];
			contacts[0] = (Contact)selected;
		}
		return contacts;
	}
	
	/**
	 * False unless the selection is a ContactGroup that reports itself as the all-contacts group.
	 */
	public boolean isAllGroupSelected()
	{
		boolean allGroup = false;
		Object selected = getSelected();
		if (selected instanceof ContactGroup)
			allGroup = ((ContactGroup)selected).isAllGroup();
		return allGroup;
	}
	
	/**
	 * The view height moves by one animation step per call. Calls must pair with scrollUp so
	 * the view height returns to where it started. Both methods are synchronized so the
	 * read-modify-write on viewHeight cannot interleave.
	 */
	public synchronized void scrollDown()
	{
		viewHeight += animationTimer.getStep();
		listView.setViewHeight(viewHeight);
	}
	
	public synchronized void scrollUp()
	{					
		viewHeight -= animationTimer.getStep();
		listView.setViewHeight(viewHeight);
	}
	
	
	public synchronized void selectByName(String txt)
	{	
		// Blank or null text does nothing; otherwise the search starts from the group of the
		// current row.
		if (txt != null && !txt.trim().equals(""))
		{
			Object selected = listView.getSelectedItem();
			int selIndex = listView.getSelectedIndex();
			
			ContactGroup group = null;
			if (selected != null && selected instanceof Contact)
			{
				// Walks back from the selected contact to its group row. For example, selIndex 7
				// with the group row at 5 gives stepsBack 2 and groupIndex 5.
				int groupIndex = -1;
				int stepsBack = 0;
				Object row;
				// walk back to the group the contact belongs to
				for (int i = selIndex; i >= 0; i--)
				{
					row = listView.getItem(i);
					if (row != null && row instanceof ContactGroup)
					{
						group = (ContactGroup)row;
						groupIndex = selIndex-stepsBack;
						break;
					}
					stepsBack++;
				}
								
				selectMatch(txt,-1,group,groupIndex);
 			}
			else if (selected != null && selected instanceof ContactGroup)
			{						
				group 				= (ContactGroup)selected;
				if (group != null)
				{
					// For a collapsed group the search begins at the next group; for an expanded
					// one the group's own row index is recorded first.
					if (!group.expanded)
						group = listView.nextGroup(selIndex,false);
					else
						group.listIndex = selIndex;
					
					if (group != null)
						selectMatch(txt,-1,group,group.listIndex);
				}
			}
			else if (selected != null && selected instanceof ContactGroupState)
			{
				ContactGroupState groupState 	= (ContactGroupState)selected;
				group 				= listView.nextGroup(selIndex,groupState.expanded);			
				if (group != null)
					selectMatch(txt,-1,group,group.listIndex);
			}
			else if (selected != null)
			{
				group 				= listView.nextGroup(selIndex,false);			
				if (group != null)
					selectMatch(txt,-1,group,group.listIndex);
			}
		}
	}
			
	/**
	 * Searches the given group, then each following group in list order, until a match is found or
	 * the walk returns to the group it began at. firstIndex holds that first group's list index, so the
	 * loop ends after one full cycle even when nextGroup keeps returning groups.
	 */
	private void selectMatch(String txt,int offSet,ContactGroup group,int groupIndex)
	{
		// Every call in this class passes -1 for offSet, so each group is searched from its first
		// visible contact.
		if (group != null)
		{
			int index = findInGroup(txt,group,groupIndex,offSet);
			boolean noResult = false;
			
			int firstIndex = groupIndex;				
			while (index == -1 && !noResult)
			{
				// no results for what was being searched, look at next group
				ContactGroup next = listView.nextGroup(groupIndex,true);
				if (next != null)
				{
					groupIndex = next.listIndex;
										
					if (next.listIndex != firstIndex)
					{
						// search in the next group
						index = findInGroup(txt,next,groupIndex,-1);
					}
					else 
						noResult = true; // back at the first group	
				}
				else
					noResult = true; // no more groups to search in
			}
			
			// Moves the selection to the matched row, scrolls it into view and repaints; without a
			// match nothing changes.
			if (index != -1)
			{
				listView.select(index);
				listView.showSelection();
				app.refresh();
			}
		}
	}
	
	private int findInGroup(String txt,ContactGroup group,int groupIndex,int offSet)
	{
		// list the group's contacts as "<position> <name>", starting at the offset
		Vector contacts = group.getVisibleContacts();
		// Lists the visible contacts as "<row> <name>", rotated to start at sIndex. For example,
		// groupIndex 4 with Ann and Bob gives "5 Ann" and "6 Bob".
		int groupSize = contacts.size();
		String[] strings = new String[groupSize];
		Contact contact;
		int sIndex = 0;
		if (offSet != -1)
			sIndex = offSet-groupIndex;
		int p = 0;
		
		for (int j = sIndex; j < groupSize; j++)
		{
			contact = (Contact)contacts.elementAt(j);
			strings[p] = (groupIndex+j+1)+" "+contact.name;
			p++;
		}
		for (int i = 0; i < sIndex; i++)
		{
			contact = (Contact)contacts.elementAt(i);
			strings[p] = (groupIndex+i+1)+" "+contact.name;
			p++;
		}
		
		// selectMatch uses the returned value as the list row to select and treats -1 as no match.
		return Localizer.findMatch(strings,txt);
	}
}
