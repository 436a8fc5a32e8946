package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

import com.nimbuzz.Nimbuzz;

/**
 * The one controller: owns the canvas that shows the current screen (or a dialog over it), the
 * back stack, the text input box, the session and the data the screens share (account, settings,
 * roster groups, chats, rooms), and the navigation that creates each screen in its mode. It is
 * also the listener of the dialogs, results and forms it opens itself.
 */
public class AppController implements CommandListener, CommandListener2, KeyEventListener, ScreenListener,
		ItemListener {

	/**
	 * Static, and cleared only by a full resetSession.
	 */
	private static boolean composing;

	/** Device has a camera. */
	public boolean hasCamera;
	/** Photos can be sent (camera present). */
	public boolean photoSupported;
	/** A chat text entry is open. */
	public boolean inputOpen;
	/** Gallery filter: "all", "voicemessage", "audio", "video" or "image". */
	public String galleryFilter = "all";
	/** URL opened after the browser dialogs (53, 54, update). */
	public String pendingUrl;
	/** Size of the running upload. */
	public long uploadSize;

	private final Nimbuzz midlet;
	private final Display display;
	private final AppCanvas canvas;
	private BaseScreen screen;
	private DialogScreen dialog;
	private final Vector history = new Vector();
	private BaseScreen returnTarget;
	private TextBox textBox;
	private ScreenEvents textListener;

	private MediaPlayer session;
	private Settings settings;
	private Account account;
	private final UserInfo profile = new UserInfo();
	private ProfileData ownProfile;
	private PhoneSettings phoneSettings;
	private ImageLoader images;
	private final ServiceType serviceType = new ServiceType();
	private final CallManager callManager = new CallManager();
	private final ChatManager chatManager = new ChatManager();
	private final MediaManager mediaManager = new MediaManager();
	private final PlayerItem playerItem = new PlayerItem();
	private ChatSession chatSession;
	private InfoBar infoBar;
	private ContactStore contactStore;
	private ChatRoomGroup chatRooms;
	private MainScreen mainScreen;
	private RoomChatScreen chatScreen;

	private final Vector contacts = new Vector();
	private Vector groups;
	private final Vector services = new Vector();
	private Vector pendingRequests;
	private Contact authContact;
	private Contact profileContact;
	/** The profile on show, which the vCard that comes fills. */
	private ProfileData shownProfile;

	private ChatRoom currentRoom;
	private String roomName;
	/** Password of the room being joined, read by the session's enterRoom. */
	String joinPassword;
	private Object currentChat;

	private boolean loggedIn;
	private boolean reconnect;
	private boolean autoConnect;
	private boolean retry;
	private boolean silentConnect;
	private boolean homeOnConnect = true;
	private boolean notificationPending;
	private boolean screenActive;

	private Contact[] recipients;
	private boolean pickAfterTest;
	private long countdown;
	/** Id of the upload whose bytes are being sent. */
	String uploadId;
	private Player recorder;
	private RecordControl recordControl;
	private ByteArrayOutputStream recordBuffer;
	private long recordStart;

	/** Services the server offers gateways for. */
	private static final String[] OFFERED = {"xmpp", "gtalk", "live", "yahoo", "aim", "icq", "skype"};

	public AppController(Nimbuzz midlet) {
		// Set first: Nimbuzz.signOut, reportOutOfMemory and the timers reach this controller
		// through MediaPlayer.getContext().
		MediaPlayer.context = this;
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		canvas = new AppCanvas();
		String video = System.getProperty("supports.video.capture");
		// A missing property counts as a camera; any value other than "true" counts as none.
		hasCamera = video == null || "true".equals(video);
		photoSupported = hasCamera;
		session = new MediaPlayer(midlet.getAppProperty("Server-Host"), midlet.getAppProperty("Server-Port"),
				midlet.getAppProperty("Server-Domain"));
		session.addConnectionListener(this);
	}

	/** Shows the sign-in chooser, or with a saved account the password lock (password not kept) or home, connecting. */
	public void start() {
		// The canvas is shown before any screen, because screens and dialogs are painted only on
		// it.
		display.setCurrent(canvas);
		Account saved = SettingsStore.load();
		if (saved == null) {
			showScreen(new LoginForm(1));
			return;
		}
		account = saved;
		profile.displayName = saved.username;
		// With hidePassword the password is asked for first. Otherwise the stored one signs in at
		// once.
		if (saved.hidePassword) {
			showScreen(new LoginForm(3));
		} else {
			showHome();
			connect(this, false);
		}
	}

	// ---- screens ---------------------------------------------------------------------------

	public Canvas getCanvas() {
		return canvas;
	}

	public BaseScreen getCurrentScreen() {
		// A dialog covers the screen: it is painted and gets the keys in its place.
		return dialog != null ? dialog : screen;
	}

	public MainScreen getMainScreen() {
		if (mainScreen == null) {
			mainScreen = new MainScreen();
		}
		return mainScreen;
	}

	/** The chat screen, whose current tab is the selected chat. */
	public RoomChatScreen getChatScreen() {
		if (chatScreen == null) {
			chatScreen = new RoomChatScreen();
			// rebuildScreen runs only when the chat screen is first made.
			chatScreen.rebuildScreen();
		}
		return chatScreen;
	}

	/** Shows a screen; the one shown before goes on the back stack. */
	public void showScreen(BaseScreen next) {
		// Closing the text box first puts the canvas back on the display.
		closeInput();
		if (dialog != null) {
			dialog.cancelTimeout();
			dialog.hidden();
			dialog = null;
		}
		// Showing the current screen again adds no stack entry, so Back never returns to the same
		// screen.
		if (next == screen) {
			next.shown();
			refresh();
			return;
		}
		if (screen != null) {
			// A screen appears at most once in the stack: one shown again is taken out, and Back
			// from it returns to the screen it replaced.
			history.removeElement(next);
			history.addElement(screen);
		}
		switchTo(next);
	}

	/** Login form done: shows the main screen and connects unless already connected. */
	public void showScreen(BaseScreen form, boolean connect) {
		// The form itself is not used. Clearing the stack keeps Back on the main screen from
		// returning to the sign-in form.
		history.removeAllElements();
		showHome();
		if (connect && !loggedIn) {
			connect(this, false);
		}
	}

	/** A screen by id: 20 is the sign-in to other communities; other ids are dialog types. */
	public void showScreen(int id) {
		if (id == 20) {
			// The casts pick the overloaded constructors.
			showScreen(new AddContactForm(2, null, (ScreenListener) null));
		} else {
			openDialog(new DialogScreen(id, (Contact) null, null, new Answer(this)));
		}
	}

	/** Opens a dialog that has no text of its own. */
	public void showScreen(int type, CommandListener listener) {
		openDialog(new DialogScreen(type, (Contact) null, null, new Answer(listener)));
	}

	private void switchTo(BaseScreen next) {
		BaseScreen old = screen;
		screen = next;
		// A new screen allows vibration until it calls setScreenActive.
		screenActive = false;
		// The old screen is hidden before the new one is shown, so their timers do not overlap.
		if (old != null && old != next) {
			old.hidden();
		}
		next.shown();
		canvas.repaint();
	}

	/** Replaces the current screen without putting it on the back stack. */
	private void replaceScreen(BaseScreen next) {
		closeInput();
		if (dialog != null) {
			dialog.cancelTimeout();
			dialog.hidden();
			dialog = null;
		}
		switchTo(next);
	}

	/**
	 * Goes back. A dialog on top closes; under a wait (1, 38) or a transfer (51, 52, 67) going
	 * back ends the wait of the screen that asked, and that screen is left too.
	 */
	public void goBack() {
		if (dialog != null) {
			int type = DialogScreen.getDialogType(dialog);
			dismiss();
			// For other dialogs closing is the whole of Back; under a wait or transfer the screen
			// below is left too.
			if (type != 1 && type != 38 && type != 51 && type != 52 && type != 67) {
				return;
			}
		}
		closeInput();
		// With an empty stack Back lands on the main screen and never leaves the app.
		if (history.isEmpty()) {
			showHome();
			return;
		}
		BaseScreen previous = (BaseScreen) history.lastElement();
		history.removeElementAt(history.size() - 1);
		switchTo(previous);
	}

	/** Returns to the screen set by setReturnTarget, dropping what was opened above it. */
	public void goBackToTarget() {
		if (returnTarget == null) {
			goBack();
			return;
		}
		int index = history.indexOf(returnTarget);
		if (index >= 0) {
			// setSize drops the target and everything above it. The target is then shown without
			// being pushed again; when it is not in the stack, the stack stays as it is.
			history.setSize(index);
		}
		BaseScreen target = returnTarget;
		returnTarget = null;
		replaceScreen(target);
	}

	public void setReturnTarget(BaseScreen target) {
		returnTarget = target;
	}

	public void showHome() {
		history.removeAllElements();
		replaceScreen(getMainScreen());
	}

	/** Shows the main screen and opens the menu of the given command id on it. */
	public void showMenu(int id) {
		showHome();
		// showHome has made mainScreen, so it is not null here.
		mainScreen.onCommand(new Command(id, null));
	}

	/** The open chats; new chats count as seen. */
	public void showChatScreen() {
		// Adding the negative of the count brings the chat counter to 0.
		AppSettings.countNewItems(4, -AppSettings.newItemCounts[4]);
		showScreen(getChatScreen());
	}

	/** Opens the chat tab of a contact, group or room, or goes to it when it is open already. */
	public void show(Object chat) {
		RoomChatScreen chats = getChatScreen();
		chats.addItem(chat);
		setCurrentChat(chat);
		showScreen(chats);
	}

	public void setCurrentChat(Object chat) {
		currentChat = chat;
	}

	/** A media screen is in use (no vibration meanwhile). */
	public void setScreenActive(boolean active) {
		screenActive = active;
	}

	public void refresh() {
		canvas.repaint();
	}

	/** Vibrates, unless a media screen (camera, recording, playback) is in use. */
	public void vibrate(long ms) {
		if (!screenActive) {
			// display.vibrate takes an int of milliseconds.
			display.vibrate((int) ms);
		}
	}

	public void stopNotification() {
		notificationPending = false;
		// A vibration of 0 stops one that is running.
		display.vibrate(0);
		mediaManager.stop();
	}

	public void setNotificationPending(boolean pending) {
		notificationPending = pending;
		refresh();
	}

	/** Counters changed: the main screen refreshes its notification, else the canvas repaints. */
	public void updateStatus(boolean changed) {
		// The notification is refreshed only while the main screen shows without a dialog over it.
		if (changed && mainScreen != null && screen == mainScreen && dialog == null) {
			mainScreen.refreshNotifications();
		}
		refresh();
	}

	// ---- dialogs and text input ------------------------------------------------------------

	public void showDialog(int type, Contact contact, String title, String msg, CommandListener listener,
			Object options) {
		// A String[] of options makes a menu dialog; anything else makes a text dialog.
		if (options instanceof String[]) {
			openDialog(new DialogScreen(type, title, (String[]) options, new Answer(listener)));
		} else {
			openDialog(new DialogScreen(type, contact, title, msg, new Answer(listener)));
		}
	}

	public void showDialog(int type, Contact contact, String msg, CommandListener listener) {
		openDialog(new DialogScreen(type, contact, msg, new Answer(listener)));
	}

	/** A notice: info (closes by itself) or error (closed with OK). */
	public void showMessage(String text, boolean isError, boolean unused) {
		// Type 40 waits for OK; type 2 closes by itself.
		openDialog(new DialogScreen(isError ? 40 : 2, null, text, new Answer(this)));
	}

	/** Opens one of the dialogs 8-13 (connection choices and their help). */
	public void performAction(int type, Object unused1, Object unused2, Object unused3) {
		openDialog(new DialogScreen(type, (Contact) null, null, new Answer(this)));
	}

	/** Shows a dialog over the screen and starts its time-out (and a countdown set before). */
	private void openDialog(DialogScreen next) {
		closeInput();
		// A new dialog replaces the old one instead of stacking. The old time-out is cancelled so
		// it cannot fire against the new dialog.
		DialogScreen old = dialog;
		dialog = next;
		if (old != null) {
			old.cancelTimeout();
			old.hidden();
		}
		next.shown();
		next.restartTimeout();
		// A countdown is used by one dialog only.
		if (countdown > 0) {
			next.setTimeLimit(countdown);
			next.setAnimating(true);
			countdown = 0;
		}
		canvas.repaint();
	}

	public void dismiss() {
		if (dialog == null) {
			return;
		}
		DialogScreen old = dialog;
		// dialog is cleared before the old one is told, so a listener called meanwhile sees no
		// dialog, and a second dismiss does nothing.
		dialog = null;
		old.cancelTimeout();
		old.hidden();
		if (screen != null) {
			// The screen underneath gets shown() again, as after switchTo.
			screen.shown();
		}
		canvas.repaint();
	}

	/** A dialog's timed run (a recording or a playback) is over: its listener is told, as at a time-out. */
	void timeUp(final BaseScreen ended) {
		// Called from the panel's timer thread. The work runs on the display thread and is dropped
		// if another dialog has taken the place of the one that ran out.
		display.callSerially(new Runnable() {
			public void run() {
				if (ended == dialog) {
					// The dialog's own Answer is told, as at a time-out, and it then closes the
					// dialog.
					DialogScreen.getListener(dialog).onDismissed(DialogScreen.getDialogType(dialog));
				}
			}
		});
	}

	public Object getActiveAlert() {
		return dialog;
	}

	/** Time limit of the next playback dialog. */
	public void setCountdown(long ms) {
		countdown = ms;
	}

	public Item getPlayerItem() {
		return playerItem;
	}

	public void showTextInput(String label, ScreenEvents listener, String title, String initial, int maxLen,
			int constraints, boolean chatInput, Object unused1, Object unused2, boolean smileys) {
		// maxLen 0 or less means 250 characters.
		int size = maxLen > 0 ? maxLen : 250;
		// A TextBox refuses initial text longer than its size, so such text is dropped.
		String text = initial != null && initial.length() <= size ? initial : null;
		TextBox box;
		// When the constraints or the text are refused, a plain box with no text is used.
		try {
			box = new TextBox(title != null ? title : label, text, size, constraints);
		} catch (IllegalArgumentException e) {
			box = new TextBox(title != null ? title : label, null, size, TextField.ANY);
		}
		final javax.microedition.lcdui.Command ok = new javax.microedition.lcdui.Command("OK",
				javax.microedition.lcdui.Command.OK, 1);
		box.addCommand(ok);
		box.addCommand(new javax.microedition.lcdui.Command("Batalkan", javax.microedition.lcdui.Command.CANCEL, 2));
		box.setCommandListener(new javax.microedition.lcdui.CommandListener() {
			public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
				// The listener is read before closeInput clears it.
				ScreenEvents l = textListener;
				// Cancel delivers null.
				String entered = c == ok ? ((TextBox) d).getString() : null;
				// The box is closed before the callback, so a listener that opens the next box
				// (id, then password) keeps it.
				closeInput();
				if (l != null) {
					l.onTextEntered(entered);
				}
			}
		});
		textBox = box;
		textListener = listener;
		display.setCurrent(box);
	}

	public void closeInput() {
		// With no box open this does nothing, so the display is not pulled away from another
		// Displayable.
		if (textBox != null) {
			textBox = null;
			textListener = null;
			inputOpen = false;
			display.setCurrent(canvas);
		}
	}

	// ---- dialog, result and form listener ---------------------------------------------------

	public void onPrimary(int type) {
		switch (type) {
		case 58:
		case 61:
		case 62:
			// The voice message prompt (58) records under 59; the help and the test (61, 62)
			// record under 63.
			startRecording(type == 58 ? 59 : 63);
			break;
		case 14:
		case 53:
		case 54:
			dismiss();
			openUrl(pendingUrl);
			break;
		case 17:
			reconnect();
			break;
		case 43:
			dismiss();
			showAccountScreen(2);
			break;
		default:
			dismiss();
		}
	}

	public void onSecondary(int type) {
		switch (type) {
		case 33:
			Nimbuzz.quit();
			break;
		case 1:
			// Cancelling the connect wait closes the session.
			session.closeSession();
			dismiss();
			break;
		case 59:
			finishRecording(true);
			break;
		case 63:
			finishRecording(false);
			break;
		default:
			dismiss();
		}
	}

	public void onDismissed(int type) {
		if (type == 59 || type == 63) {
			finishRecording(type == 59);
		} else {
			dismiss();
		}
	}

	/** Session state events: 1 signed in, 6 signed out. */
	public void onConnectionEvent(int type) {
		if (type == 1) {
			loggedIn = true;
			// the account is kept on the phone once the server has taken it
			SettingsStore.save(account);
			// An empty own profile; the vCard asked for next is read into it by onResult.
			ownProfile = new ProfileData("", "", "", null, "", "", "");
			session.requestProfile(null);
			// A silent connect, or one with homeOnConnect off, leaves the user where they are.
			if (homeOnConnect && !silentConnect && screen instanceof LoginForm) {
				// signed in from the sign-in form with a changed account: its main screen
				showHome();
			} else if (homeOnConnect && !silentConnect && dialog != null) {
				dismiss();
			}
		} else if (type == 6) {
			loggedIn = false;
		}
	}

	/**
	 * Results routed to the controller go to the screen that asked (under the wait dialog) when it
	 * reads results itself; language lists fill the invite form; anything else closes the wait
	 * dialog with a notice.
	 */
	public void onResult(InputItem result, int status) {
		if (InputHelper.isProfile(result)) {
			// the own vCard (asked at sign-in) or the one of the profile on show
			String from = result.getAttribute("from");
			// Own when there is no from or it is exactly username@domain. A from with anything
			// after the domain counts as another user's.
			boolean own = from == null || account != null && from.equals(account.username + "@" + AppSettings.getDomain());
			ProfileData data = own ? ownProfile : shownProfile;
			if (data != null) {
				InputHelper.readProfile(result, data);
			}
			if (!own && screen instanceof ProfileScreen) {
				screen.rebuildScreen();
			}
			return;
		}
		// the main screen asks as the listener itself: what comes here was asked from a form it replaced
		if (screen instanceof KeyEventListener && screen != mainScreen) {
			// Error 401 on a room join means a password is needed, so the room screen asks for it.
			if (currentRoom != null && status == 4 && InputHelper.getErrorCode(result) == 401
					&& screen instanceof ChatRoomScreen) {
				dismiss();
				((ChatRoomScreen) screen).promptPassword(currentRoom.name);
				return;
			}
			((KeyEventListener) screen).onResult(result, status);
			return;
		}
		// Errors get the server's text, or a fixed one when there is none.
		if (status == 4) {
			String error = InputHelper.getErrorMessage(result);
			showMessage(error != null ? error : "Oops, an unknown error occurred.", true, false);
			return;
		}
		if (screen instanceof AddContactForm) {
			AddContactForm form = (AddContactForm) screen;
			// Modes 12 and 14 wait for the language list: field 1 holds codes, field 2 names, and
			// the next mode shows them.
			if (form.getMode() == 12 || form.getMode() == 14) {
				String[] codes = InputHelper.getField(result, 1);
				String[] names = InputHelper.getField(result, 2);
				if (codes != null && names != null && codes.length > 0) {
					Vector languages = new Vector();
					// Pairs are formed up to the shorter of the two arrays.
					for (int i = 0; i < codes.length && i < names.length; i++) {
						languages.addElement(new String[] {codes[i], names[i]});
					}
					form.setMode(form.getMode() + 1);
					form.setData(languages);
					dismiss();
					form.rebuildScreen();
					return;
				}
			}
		}
		dismiss();
		showMessage("Permintaan kamu sudah diproses.", false, false);
	}

	/** A subscription request was answered: the next one is shown, else the main screen. */
	public void onResult(int code, int target) {
		if (authContact != null) {
			// The counter drops only when the request was still listed, so an answer seen twice
			// counts once.
			if (AppSettings.getRequests().removeElement(authContact)) {
				AppSettings.countNewItems(3, -1);
			}
			if (pendingRequests != null) {
				pendingRequests.removeElement(authContact.id);
			}
			authContact = null;
		}
		if (pendingRequests != null && !pendingRequests.isEmpty()) {
			// When the next id has no request any more, this falls through to the target.
			Contact next = findRequest((String) pendingRequests.firstElement());
			if (next != null) {
				showAuthorization(1, next, true);
				return;
			}
		}
		// The target is -1 (home) or 5 (requests folder), as set by showAuthorization.
		if (target > 0) {
			showInbox(target);
		} else {
			showHome();
		}
	}

	/** The waiting subscription request of that id, or null. */
	public Contact findRequest(String id) {
		Vector requests = AppSettings.getRequests();
		for (int i = 0; i < requests.size(); i++) {
			Contact c = (Contact) requests.elementAt(i);
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	/** A settings page changed something: the settings are stored and the contact list redrawn. */
	public void onSettingsChanged() {
		saveSettings();
		if (mainScreen != null) {
			mainScreen.refreshList();
		}
		refresh();
	}

	// ---- account and connection -------------------------------------------------------------

	public MediaPlayer getConnection() {
		return session;
	}

	public Account getAccount() {
		return account;
	}

	/** Sets the account, stored once the server takes it; a new user is registered on the next connect. */
	public void setAccount(Account newAccount, boolean isNewUser) {
		account = newAccount;
		profile.displayName = newAccount.username;
		// The session reads register on the next connect.
		session.register = isNewUser;
		loggedIn = false;
		clearGroups();
	}

	/** The groups are built again from the contacts; the main screen takes them when it is shown. */
	private void clearGroups() {
		// null makes getGroups build the groups from the contacts again.
		groups = null;
		if (mainScreen != null) {
			mainScreen.invalidate();
		}
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setReconnect(boolean on) {
		reconnect = on;
	}

	public void setAutoConnect(boolean on) {
		autoConnect = on;
	}

	public void setRetry(boolean on) {
		retry = on;
	}

	public void setConnectFlags(boolean silent, boolean home) {
		silentConnect = silent;
		homeOnConnect = home;
	}

	/** Starts over with a fresh session for the current account. */
	public void startConnect() {
		MediaPlayer old = session;
		// The old session is closed before it is replaced.
		old.closeSession();
		session = new MediaPlayer(midlet.getAppProperty("Server-Host"), midlet.getAppProperty("Server-Port"),
				midlet.getAppProperty("Server-Domain"));
		// The listeners are carried over so the controller and screens keep getting events.
		session.register = old.register;
		session.connectionListeners = old.connectionListeners;
		loggedIn = false;
		// Contacts stored on the phone are loaded again by connect.
		contacts.removeAllElements();
		clearGroups();
	}

	/** Connects with the flags set before. */
	public void openConnection() {
		connect(this, retry);
	}

	/** Connects in the background; the task shows the progress dialog and retries once. */
	public void connect(CommandListener2 listener, boolean restart) {
		if (restart) {
			session.closeSession();
		}
		// A listener is added only once, however often connect runs.
		if (!session.connectionListeners.contains(listener)) {
			session.addConnectionListener(listener);
		}
		// A connection type chosen to be always used (settings page or choice dialogs) is used;
		// the web client is not a session: the redirect dialog sends the user there, shown after
		// the key or start that asked, so it stays over what that opens.
		int choice = settings().connectionChoice;
		// Choice 3 is the web client: a dialog is shown, not a connection.
		if (choice == 3) {
			display.callSerially(new Runnable() {
				public void run() {
					showDialog(18, null, null, AppController.this);
				}
			});
			return;
		}
		// Choice 0 keeps the mode last set through the choice dialogs.
		if (choice > 0) {
			serviceType.mode = choice;
		}
		session.connectionType = serviceType.mode;
		// the contact list stored on the phone: the server sends only what changed since
		if (settings().storeContacts) {
			Contact[] stored = SettingsStore.readContacts();
			for (int i = 0; i < stored.length; i++) {
				// Only ids not already in the roster are added, so connecting again adds no
				// duplicates.
				if (findContact(stored[i].id) == null) {
					updateContact(stored[i]);
				}
			}
		}
		// started after what the caller shows, so the task's progress dialog is the one on top
		final MediaPlayer connecting = session;
		display.callSerially(new Runnable() {
			public void run() {
				new Thread(new ConnectTask(connecting)).start();
			}
		});
	}

	public void reconnect() {
		dismiss();
		connect(this, true);
	}

	/**
	 * A connection attempt ended: step 0 retrying, 1 cancelled, 2 gave up; status 1 with step 0
	 * is the first attempt cancelled, by the user or by the server refusing the sign-in. Not signed
	 * in, the user gets the sign-in form (filled from the saved account) to try again. Runs on the
	 * display's thread, whichever thread the attempt ended on.
	 */
	public void updateStatus(final int status, final int step) {
		// May be called off the display thread; the screen changes run on it.
		display.callSerially(new Runnable() {
			public void run() {
				if (step == 1 || status == 1) {
					dismiss();
					// With a server error the form is shown and the error opens over it.
					if (session.error != null) {
						showScreen(new LoginForm(2));
						showMessage(session.error, true, false);
					} else if (!loggedIn && !(screen instanceof LoginForm)) {
						showScreen(new LoginForm(account != null ? 2 : 1));
					}
				} else if (step == 2) {
					if (reconnect || autoConnect) {
						// With no fixed choice dialog 8 is shown, otherwise 10 for mode 2 and 9
						// for the rest.
						showDialog(settings().connectionChoice == 0 ? 8 : serviceType.mode == 2 ? 10 : 9, null, null,
								AppController.this);
					} else {
						dismiss();
						// Avoids a second sign-in form on top of one already shown.
						if (!(screen instanceof LoginForm)) {
							showScreen(new LoginForm(account != null ? 2 : 1));
						}
						showMessage("Tidak bisa menyambung ke server, silakan coba lagi.", true, false);
					}
				}
			}
		});
	}

	/** Drops what belongs to the old session: joined rooms, the pending room and the open chat. */
	public void resetSession(boolean full) {
		if (chatRooms != null) {
			chatRooms.leaveAll();
		}
		currentRoom = null;
		currentChat = null;
		if (full) {
			// Only a full reset clears composing.
			composing = false;
		}
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	/** Closes the dialog (connection choice or redirect) and opens the web client. */
	public void showWebClient() {
		dismiss();
		openUrl("http://" + AppSettings.getDomain() + "/web");
	}

	/** Web pages by id: 8 registration. */
	public void openLink(int id) {
		openUrl("http://" + AppSettings.getDomain() + (id == 8 ? "/register" : "/"));
	}

	private void openUrl(String url) {
		if (url == null) {
			return;
		}
		try {
			// platformRequest returns true when the MIDlet has to exit before the request is
			// served, so the app quits.
			if (midlet.platformRequest(url)) {
				Nimbuzz.quit();
			}
		} catch (Exception e) {
			showMessage("Browser tidak bisa dibuka.", true, false);
		}
	}

	public static void reportOutOfMemory() {
		// Before a controller exists there is nowhere to show the notice.
		if (MediaPlayer.getContext() != null) {
			MediaPlayer.getContext().showMessage("Memori tidak cukup.", true, false);
		}
	}

	public static void setComposing(boolean on) {
		composing = on;
	}

	// ---- settings and shared objects -------------------------------------------------------

	public Settings getSettings() {
		return settings();
	}

	/** The settings: the stored ones, read the first time, or the defaults. */
	private Settings settings() {
		if (settings == null) {
			// Read only once. Changes stay in memory until saveSettings writes them.
			settings = SettingsStore.loadSettings();
			if (settings == null) {
				settings = new Settings();
			}
		}
		return settings;
	}

	public void saveSettings() {
		SettingsStore.save(settings());
	}

	public UserInfo getProfile() {
		return profile;
	}

	public PhoneSettings getPhoneSettings() {
		if (phoneSettings == null) {
			phoneSettings = new PhoneSettings();
		}
		return phoneSettings;
	}

	public ImageLoader getResources() {
		if (images == null) {
			images = new ImageLoader();
		}
		return images;
	}

	public CallManager getCallManager() {
		return callManager;
	}

	public ChatManager getChatManager() {
		return chatManager;
	}

	public ChatSession getChatSession() {
		if (chatSession == null) {
			chatSession = new ChatSession();
		}
		return chatSession;
	}

	public InfoBar getInfoBar() {
		if (infoBar == null) {
			infoBar = new InfoBar();
		}
		return infoBar;
	}

	/** The traffic counter, kept with the settings. */
	public DataCounter getDataCounter() {
		return settings().dataCounter;
	}

	public MediaManager getMediaManager() {
		return mediaManager;
	}

	public ContactStore getContactStore() {
		if (contactStore == null) {
			contactStore = new ContactStore();
		}
		return contactStore;
	}

	/** The phone book entries stored on the phone. */
	public Contact[] getAddressBook() {
		return getContactStore().getEntries();
	}

	// ---- roster ----------------------------------------------------------------------------

	/** The roster groups; the all-contacts group "Semua" is last. */
	public Vector getGroups() {
		if (groups == null) {
			// groups is assigned before filling, so findGroup called from addToGroups sees the
			// partial list instead of building it again.
			groups = new Vector();
			// Without an account the list stays empty, with no "Semua" group.
			if (account != null) {
				ContactGroup all = new ContactGroup("Semua");
				for (int i = 0; i < contacts.size(); i++) {
					addToGroups((Contact) contacts.elementAt(i));
					all.addContact(contacts.elementAt(i));
				}
				// "Semua" is added after the loop, so it starts out last.
				groups.addElement(all);
			}
		}
		return groups;
	}

	private void addToGroups(Contact c) {
		if (c.groups == null) {
			return;
		}
		for (int g = 0; g < c.groups.length; g++) {
			ContactGroup group = findGroup(c.groups[g]);
			if (group == null) {
				group = new ContactGroup(c.groups[g]);
				// This inserts before the last element, which is "Semua" once the list is built.
				groups.insertElementAt(group, Math.max(0, groups.size() - 1));
			}
			// A contact joins a group only once.
			if (group.getContacts().indexOf(c) < 0) {
				group.addContact(c);
			}
		}
	}

	public ContactGroup findGroup(String name) {
		Vector all = getGroups();
		for (int i = 0; i < all.size(); i++) {
			ContactGroup g = (ContactGroup) all.elementAt(i);
			if (g.name.equals(name)) {
				return g;
			}
		}
		return null;
	}

	/** A copy of the roster: with all, pending contacts too. */
	public Vector getContacts(boolean all) {
		Vector result = new Vector();
		for (int i = 0; i < contacts.size(); i++) {
			Contact c = (Contact) contacts.elementAt(i);
			if (all || !c.isPending()) {
				result.addElement(c);
			}
		}
		return result;
	}

	public Contact[] getAllContacts() {
		Contact[] result = new Contact[contacts.size()];
		contacts.copyInto(result);
		return result;
	}

	public Contact findContact(String id) {
		if (id == null) {
			return null;
		}
		for (int i = 0; i < contacts.size(); i++) {
			Contact c = (Contact) contacts.elementAt(i);
			// matches, not equals, decides the contact for an id.
			if (c.matches(id)) {
				return c;
			}
		}
		return null;
	}

	/** Puts a new or changed contact into the roster and its groups. */
	public void updateContact(Contact c) {
		// The same object is added only once.
		if (contacts.indexOf(c) < 0) {
			contacts.addElement(c);
		}
		// When the groups are not built yet, getGroups builds them later from the contacts.
		if (groups != null) {
			addToGroups(c);
			ContactGroup all = findGroup("Semua");
			for (int i = 0; i < groups.size(); i++) {
				ContactGroup g = (ContactGroup) groups.elementAt(i);
				if (g != all && g.getContacts().indexOf(c) >= 0 && !inGroup(c, g.name)) {
					// The roster moved the contact out of this group; a group left empty goes.
					g.removeContact(c);
					if (g.getContactCount() == 0) {
						// i-- makes the element moved into slot i get checked too.
						groups.removeElementAt(i--);
					}
				} else if (g.getContacts().indexOf(c) >= 0) {
					g.refreshContact(c);
				} else if (g == all) {
					g.addContact(c);
				}
			}
		}
		if (mainScreen != null) {
			mainScreen.refreshList();
		}
		refresh();
	}

	private static boolean inGroup(Contact c, String group) {
		for (int i = 0; c.groups != null && i < c.groups.length; i++) {
			if (c.groups[i].equals(group)) {
				return true;
			}
		}
		return false;
	}

	/** Takes a contact out of the roster and its groups (a group it leaves empty goes) and the list. */
	public void removeContact(Contact c) {
		contacts.removeElement(c);
		for (int i = 0; groups != null && i < groups.size(); i++) {
			ContactGroup g = (ContactGroup) groups.elementAt(i);
			if (g.getContacts().indexOf(c) >= 0) {
				g.removeContact(c);
				// "Semua" stays even when empty.
				if (g.getContactCount() == 0 && !g.isAllGroup()) {
					groups.removeElementAt(i--);
				}
			}
		}
		if (mainScreen != null) {
			mainScreen.refreshList();
		}
		refresh();
	}

	/** Adds the user to the contacts: roster item and subscription request. */
	public void addContact(String id) {
		session.sendRosterUpdate(id, null, 0, null);
		session.setPresence(5, id, null, 0);
		showMessage("Permintaan sudah dikirim.", false, false);
	}

	/** The contacts picked in a form become the main screen's selection. */
	public void selectGroup(ContactGroup g) {
		showHome();
		mainScreen.setSelected(g);
	}

	/** The contacts picked in a form start a group chat. */
	public void startGroupChat(ContactGroup g) {
		show(g);
	}

	/** Gateway services the user is registered to. */
	public Vector getServices() {
		return services;
	}

	public boolean isServiceEnabled(String service) {
		for (int i = 0; i < OFFERED.length; i++) {
			if (OFFERED[i].equals(service)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Registration with a community gateway: its form is asked for, then the user's id and password
	 * on that community are sent. Where no gateway answers, the service is not running yet.
	 */
	public void openService(int type, final String service) {
		// The "live" service uses the "msn" gateway host, for example msn. followed by the domain.
		final String gateway = ("live".equals(service) ? "msn" : service) + "." + AppSettings.getDomain();
		final String name = Contact.serviceName("live".equals(service) ? "msn" : service);
		showDialog(1, null, null, "Menghubungi " + name + "...", this, null);
		// The listener removes itself on the first result, so later results go back to the usual
		// routing.
		session.setListener(new KeyEventListener() {
			public void onResult(InputItem result, int status) {
				session.setListener((KeyEventListener) null);
				dismiss();
				if (status == 4) {
					showServiceDown(service);
					return;
				}
				showTextInput(null, new ScreenEvents() {
					public void onTextEntered(final String id) {
						// Cancel or an empty id stops here without asking for a password.
						if (id == null || id.trim().length() == 0) {
							return;
						}
						showTextInput(null, new ScreenEvents() {
							public void onTextEntered(String password) {
								// Only Cancel (null) stops; an empty password is sent.
								if (password != null) {
									registerGateway(gateway, service, id.trim(), password);
								}
							}
						}, "Password " + name, null, 32, TextField.PASSWORD, false, null, null, false);
					}
				}, "Id " + name, null, 60, TextField.EMAILADDR, false, null, null, false);
			}
		});
		session.requestRegistration(gateway);
	}

	private void registerGateway(final String gateway, final String service, String id, String password) {
		final String name = Contact.serviceName("live".equals(service) ? "msn" : service);
		showDialog(1, null, null, "Masuk ke " + name + "...", this, null);
		session.setListener(new KeyEventListener() {
			public void onResult(InputItem result, int status) {
				session.setListener((KeyEventListener) null);
				dismiss();
				if (status == 4) {
					String error = InputHelper.getErrorMessage(result);
					showMessage(error != null ? error : "Oops, an unknown error occurred.", true, false);
					return;
				}
				// the gateway in the roster marks the community as registered from now on
				session.setPresence(5, gateway, null, 0);
				if (!services.contains(service)) {
					services.addElement(service);
				}
				if (screen instanceof AddContactForm) {
					screen.rebuildScreen();
				}
				showMessage("Kamu sudah masuk ke " + name + ".", false, false);
			}
		});
		session.registerGateway(gateway, id, password);
	}

	/** Tells that the service has no gateway running (yet). */
	private void showServiceDown(String service) {
		// 26 is the dialog for any service without a case of its own.
		int dialogType = 26;
		if ("aim".equals(service)) {
			dialogType = 20;
		} else if ("icq".equals(service)) {
			dialogType = 21;
		} else if ("yahoo".equals(service)) {
			dialogType = 22;
		} else if ("skype".equals(service)) {
			dialogType = 23;
		} else if ("gtalk".equals(service)) {
			dialogType = 24;
		} else if ("hyves".equals(service)) {
			dialogType = 25;
		} else if ("live".equals(service) || "msn".equals(service)) {
			dialogType = 34;
		} else if ("gadugadu".equals(service)) {
			dialogType = 65;
		}
		showDialog(dialogType, null, null, this);
	}

	// ---- contacts, groups, profiles --------------------------------------------------------

	public void showContactScreen(int mode, Contact c) {
		AddContactForm form = new AddContactForm(mode, c, (ScreenListener) null);
		if (mode == 12) {
			form.setDefaultLanguage();
		}
		showScreen(form);
	}

	public void showContactScreen(int mode, Contact c, Contact[] members) {
		showScreen(new AddContactForm(mode, c, members, (ScreenListener) null));
	}

	/** A subscription request; once answered, closeOnBack goes home, else back to the requests folder. */
	public void showAuthorization(int mode, Contact c, boolean closeOnBack) {
		authContact = c;
		// The target is -1 (home, when closeOnBack) or 5 (the requests folder), read by
		// onResult(int, int).
		showScreen(new AddContactForm(mode, c, this, closeOnBack ? -1 : 5));
	}

	public void setPendingRequests(Vector ids) {
		pendingRequests = ids;
	}

	/** Invitation by text message to the given numbers. */
	public void showList(int mode, String[] numbers) {
		AddContactForm form = new AddContactForm(mode, numbers);
		form.setDefaultLanguage();
		showScreen(form);
	}

	public void showAddressBookScreen(int mode, Contact[] entries) {
		showScreen(new PhoneBookScreen(mode, entries));
	}

	/** The phone book changed: it is shown again, rebuilt, with a notice. */
	public void showSaved() {
		replaceScreen(new PhoneBookScreen(PhoneBookScreen.PHONE_BOOK, getAddressBook()));
		showMessage("Buku telpon sudah disimpan.", false, false);
	}

	public void showGroupScreen(int mode, ContactGroup g) {
		showScreen(new ContactGroupEditScreen(mode, g));
	}

	public void showSearch(int mode, Object data, boolean hasMore, boolean unused) {
		showScreen(new ProfileScreen(mode, data, hasMore));
	}

	/** A results page takes the place of the search form or page it was asked from. */
	public void showResults(int mode, Vector results, boolean hasMore, boolean last, int first, int lastShown,
			int total) {
		// Replaces instead of pushing, so Back skips the search pages.
		replaceScreen(new ProfileScreen(mode, results, hasMore || !last, first, lastShown, total));
	}

	/** The contact whose profile is opened next; from a dialog (a buzz) it opens at once. */
	public void openContact(Contact c) {
		profileContact = c;
		// Opened from a dialog, the profile opens at once; otherwise the contact is only kept for
		// the next showProfile.
		if (dialog != null) {
			dismiss();
			showProfile(c.id, 1);
		}
	}

	/** The own profile editor. */
	public void showProfile() {
		showProfile(null, 6);
	}

	/**
	 * Opens a profile: the own one (id null; source 7 is the first-time setup) or another user's,
	 * with "add" offered when the user is not a contact yet. Sources: 1 contact menu, 2 search
	 * result, 3 subscription request, 4 room member.
	 */
	public void showProfile(String id, int source) {
		if (id == null) {
			if (ownProfile == null) {
				ownProfile = new ProfileData("", "", "", null, "", "", "");
			}
			// The contact is rebuilt each time from the current account and display name.
			ownProfile.contact = new Contact(account != null ? account.username : "", profile.displayName, null,
					"none", 0, null);
			shownProfile = ownProfile;
			showScreen(new ProfileScreen(source == 7 ? 9 : 10, ownProfile, false));
			return;
		}
		Contact c = findContact(id);
		boolean known = c != null;
		if (c == null) {
			// profileContact is used only for the same id, otherwise a placeholder contact is
			// made.
			c = profileContact != null && profileContact.matches(id) ? profileContact
					: new Contact(id, null, null, "none", 8, null);
		}
		// profileContact serves one showProfile only.
		profileContact = null;
		ProfileData data = new ProfileData("", "", "", null, "", "", "");
		data.contact = c;
		shownProfile = data;
		session.requestProfile(id);
		// A search result gives 7 when known and 8 when not. From the contact menu, or for a known
		// contact, the mode is 5; otherwise 6, which offers "add".
		int mode = source == 2 ? (known ? 7 : 8) : source == 1 || known ? 5 : 6;
		showScreen(new ProfileScreen(mode, data, false));
	}

	/** Saves and sends the own profile; 7 (setup) goes home, others go back. */
	public void submitProfile(ProfileData data, int target) {
		ownProfile = data;
		session.sendProfile(data);
		if (target == 7) {
			showHome();
		} else {
			goBack();
		}
		showMessage("Profil sudah disimpan.", false, false);
	}

	/** Account pages: 1 Buzz setting, 2 phone number, 3 e-mail, 19 communities. */
	public void showAccountScreen(int id) {
		if (id == 19) {
			showContactScreen(2, null);
		} else {
			showScreen(new AccountScreen(id));
		}
	}

	/** A number the server keeps for the user (21 voicemail). */
	public void showNumberScreen(int id, String number) {
		showDialog(45, null, number, this);
	}

	public void showUpdate(InputItem result, String url) {
		pendingUrl = url;
		showDialog(14, null, "Update", "Versi baru tersedia. Unduh sekarang?", this, null);
	}

	// ---- settings screens ------------------------------------------------------------------

	/** Opens a settings page; an alert page (2-4) gets its own sound for the preview. */
	public void showSettings(int mode) {
		if (mode >= 2 && mode <= 4) {
			// Page 2 loads the call sound; pages 3 and 4 load the chat sound.
			mediaManager.loadSound(mode == 2 ? "call" : "chat");
		}
		showScreen(new SettingsScreen(mode, this));
	}

	/** Leaves the camera settings back to the camera. */
	public void returnToCamera() {
		goBack();
	}

	public void showTemplateScreen(int mode, SelectionListener listener) {
		showScreen(new TemplatePickerScreen(mode, listener));
	}

	// ---- messages --------------------------------------------------------------------------

	/** A message folder (8 all); a fresh list takes the place of one left behind, which going back returns to. */
	public void showInbox(int folder) {
		// Searching from the top, the newest message list and everything above it are dropped and
		// the new list takes their place.
		for (int i = history.size() - 1; i >= 0; i--) {
			if (history.elementAt(i) instanceof MessageListScreen) {
				history.setSize(i);
				replaceScreen(new MessageListScreen(folder, false));
				return;
			}
		}
		showScreen(new MessageListScreen(folder, false));
	}

	public void showInboxScreen(int folder, boolean readOnly) {
		showScreen(new MessageListScreen(folder, readOnly));
	}

	/** Messages of every folder, the waiting requests first (at their own index). */
	public Vector getAllMessages() {
		// Requests come first, so they keep the first indices.
		Vector all = MessageItem.fromFriendRequests(AppSettings.getRequests());
		// Folders 1 to 7; 8 is the all-folders view this builds.
		for (int folder = 1; folder <= 7; folder++) {
			Vector items = ContactRepository.getItems(folder, false);
			for (int i = 0; items != null && i < items.size(); i++) {
				all.addElement(items.elementAt(i));
			}
		}
		return all;
	}

	/** Shows one message (1) or missed call (4); markRead marks it read in its folder. */
	public void openMessage(int type, MessageItem item, boolean markRead) {
		Contact c = findContact(item.sender);
		String from = c != null ? c.name : item.name != null ? item.name : item.sender;
		String text = type == 4 ? "Panggilan tak terjawab dari " + from : from + ":\n" + item.content;
		if (markRead) {
			ContactRepository.setRead(type, item.id, true);
		}
		showDialog(3, c, text, this);
	}

	public boolean hasNewChats() {
		return AppSettings.newItemCounts[4] > 0;
	}

	// ---- rooms -----------------------------------------------------------------------------

	public void showRoomScreen(int mode) {
		showScreen(new ChatRoomScreen(mode));
	}

	/** The visited rooms node of the contact list. */
	public ChatRoomGroup getChatRooms() {
		if (chatRooms == null) {
			chatRooms = new ChatRoomGroup("Rum chat");
			Vector visited = ContactRepository.getRooms();
			for (int i = 0; i < visited.size(); i++) {
				chatRooms.addRoom(new ChatRoom((String) visited.elementAt(i)));
			}
		}
		return chatRooms;
	}

	public ChatRoom getCurrentRoom() {
		return currentRoom;
	}

	/** The room being joined or created; a visited room of that name stays the one object. */
	public void setPendingRoom(ChatRoom room) {
		Object known = getChatRooms().findRoom(room.name);
		// A room already visited stays the same object, so its state and list entry are shared.
		currentRoom = known != null ? (ChatRoom) known : room;
	}

	public void setRoomName(String name) {
		roomName = name;
	}

	/** The next reply is to a room creation: the room is new, so no password is sent to join. */
	public void prepareRoom() {
		if (currentRoom == null && roomName != null) {
			currentRoom = new ChatRoom(roomName);
		}
		joinPassword = null;
	}

	public void setJoinPassword(String password) {
		joinPassword = password;
	}

	public void addOpenRoom(ChatRoom room) {
		// A room name is stored only once.
		if (getChatRooms().findRoom(room.name) == null) {
			ContactRepository.addRoom(room.name);
		}
		getChatRooms().addRoom(room);
		joinPassword = null;
		if (mainScreen != null) {
			mainScreen.refreshList();
		}
	}

	// ---- media -----------------------------------------------------------------------------

	public void showMediaScreen(int mode, Vector items, boolean hasRecipients, Contact[] to, Object media,
			long durationMs) {
		FileTransferScreen fts = new FileTransferScreen(mode, items, hasRecipients, to);
		// Only raw bytes set the media and duration.
		if (media instanceof byte[]) {
			fts.setMediaBytes((byte[]) media);
			fts.setDurationMs(durationMs);
		}
		if ((mode == 20 || mode == 21) && screen instanceof FileTransferScreen) {
			// a gallery list takes the place of the gallery page it was chosen on: its Back turns it
			// into that page
			replaceScreen(fts);
		} else {
			showScreen(fts);
		}
	}

	public void showMediaItem(int mode, FileItem file) {
		showScreen(new FileTransferScreen(mode, file));
	}

	/**
	 * Asks the server for the gallery list of the current media type for the screen that asks;
	 * the main screen reads the list and opens it.
	 */
	public void loadGallery(KeyEventListener listener) {
		// The listener argument is not used; the main screen takes the result.
		session.setListener(getMainScreen());
		session.requestGallery(galleryFilter);
	}

	/** The upload whose bytes are sent next (to the given recipients). */
	public void registerUpload(String requestId, Contact[] to) {
		uploadId = requestId;
	}

	/** The server reported upload progress: the progress dialog is kept alive. */
	public void confirmUpload() {
		if (dialog != null) {
			dialog.restartTimeout();
		}
	}

	public boolean supportsVoiceMessages() {
		String audio = System.getProperty("supports.audio.capture");
		// A missing property counts as support, as for the camera.
		return audio == null || "true".equals(audio);
	}

	public void setRecipients(Contact[] to) {
		recipients = to;
	}

	/**
	 * Whether a voice message can be recorded now. The first time an audio test runs instead;
	 * afterwards the recipients are picked (pick) or the recording starts.
	 */
	public boolean canRecord(boolean pick) {
		if (!supportsVoiceMessages()) {
			showDialog(40, null, "Telpon ini tidak bisa merekam suara.", this);
			return false;
		}
		// The test runs until it has once been heard.
		if (settings().audioTested) {
			return true;
		}
		pickAfterTest = pick;
		showDialog(62, null, null, this);
		return false;
	}

	public void startVoiceMessage(Contact[] to) {
		recipients = to;
		showDialog(58, Contact.combine(to), null, this);
	}

	public void restartRecording() {
		startVoiceMessage(recipients);
	}

	/** The audio test ended; when heard the voice message goes on. */
	public void finishAudioTest(boolean heard, boolean proceed) {
		// audioTested is set only when the test was heard, so a failed test runs again next time.
		settings().audioTested = heard;
		saveSettings();
		dismiss();
		if (!proceed) {
			goBack();
		} else if (pickAfterTest || recipients == null) {
			// Without recipients the pick form (19) comes first.
			replaceScreen(new AddContactForm(19, null, (ScreenListener) null));
		} else {
			startVoiceMessage(recipients);
		}
	}

	public void showAudioHelp() {
		showDialog(61, Contact.combine(recipients != null ? recipients : new Contact[0]), null, this);
	}

	/** Records from the microphone under dialog 59 (voice message) or 63 (audio test). */
	private void startRecording(final int dialogType) {
		try {
			// setRecordStream must come before startRecord. The player is realized first so its
			// RecordControl exists.
			recordBuffer = new ByteArrayOutputStream();
			recorder = Manager.createPlayer("capture://audio");
			recorder.realize();
			recordControl = (RecordControl) recorder.getControl("RecordControl");
			recordControl.setRecordStream(recordBuffer);
			recordControl.startRecord();
			recorder.start();
			recordStart = System.currentTimeMillis();
			showDialog(dialogType, recipients != null ? Contact.combine(recipients) : null, null, this);
			// The timer checks that the same recording is still running, because stopRecorder sets
			// recorder to null. The limit is 30 s for a voice message and 5 s for the test.
			final Player running = recorder;
			new Timer().schedule(new TimerTask() {
				public void run() {
					if (recorder == running) {
						// Runs on the Timer thread.
						onDismissed(dialogType);
					}
				}
			}, dialogType == 59 ? 30000 : 5000);
		} catch (Exception e) {
			// A failed start releases what was opened and shows the audio help.
			stopRecorder();
			showAudioHelp();
		}
	}

	private void stopRecorder() {
		try {
			if (recordControl != null) {
				recordControl.stopRecord();
				// commit writes the recorded data to the stream. Errors are ignored so the player
				// is still closed.
				recordControl.commit();
			}
		} catch (Exception e) {
		}
		if (recorder != null) {
			recorder.close();
		}
		recorder = null;
		recordControl = null;
	}

	/** Ends the recording and shows the voice message (send) or the audio test (listen) screen. */
	private void finishRecording(boolean voiceMessage) {
		// The duration is taken before stopping, so it does not include the time spent closing.
		long duration = System.currentTimeMillis() - recordStart;
		stopRecorder();
		// With no buffer the message is empty bytes.
		byte[] bytes = recordBuffer != null ? recordBuffer.toByteArray() : new byte[0];
		recordBuffer = null;
		FileTransferScreen fts = new FileTransferScreen(voiceMessage ? 40 : 41, null, voiceMessage,
				voiceMessage ? recipients : null);
		fts.setMediaBytes(bytes);
		fts.setDurationMs(duration);
		// A transfer screen already showing is replaced instead of stacked.
		if (screen instanceof FileTransferScreen) {
			replaceScreen(fts);
		} else {
			showScreen(fts);
		}
	}

	/**
	 * A dialog's listener as the controller hands it on: once the listener has taken the dialog's
	 * answer or its time-out, the dialog closes, unless the listener opened another in its place.
	 */
	private class Answer implements CommandListener {

		private final CommandListener listener;

		Answer(CommandListener listener) {
			this.listener = listener;
		}

		public void onPrimary(int type) {
			if (listener != null) {
				listener.onPrimary(type);
			}
			close();
		}

		public void onSecondary(int type) {
			if (listener != null) {
				listener.onSecondary(type);
			}
			close();
		}

		public void onDismissed(int type) {
			if (listener != null) {
				listener.onDismissed(type);
			}
			close();
		}

		private void close() {
			// Only the dialog still tied to this Answer is closed. One opened by the listener in
			// its place stays.
			if (dialog != null && DialogScreen.getListener(dialog) == this) {
				dismiss();
			}
		}
	}

	/** The canvas every screen and dialog is painted on. */
	private class AppCanvas extends Canvas {

		AppCanvas() {
			setFullScreenMode(true);
		}

		protected void paint(Graphics g) {
			BaseScreen current = getCurrentScreen();
			if (current != null) {
				current.paintScreen(g);
			}
		}

		protected void keyPressed(int keyCode) {
			BaseScreen current = getCurrentScreen();
			if (current != null) {
				int action = 0;
				try {
					// getGameAction throws for codes it does not know; 0 is passed then.
					action = getGameAction(keyCode);
				} catch (IllegalArgumentException e) {
				}
				current.keyPressed(keyCode, action);
			}
		}

		protected void keyRepeated(int keyCode) {
			// Repeats are handled as presses.
			keyPressed(keyCode);
		}

		protected void sizeChanged(int w, int h) {
			BaseScreen current = getCurrentScreen();
			if (current != null) {
				current.sizeChanged(w, h);
			}
		}
	}
}
