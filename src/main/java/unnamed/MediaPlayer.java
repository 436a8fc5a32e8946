package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import com.nimbuzz.Nimbuzz;

/**
 * The XMPP session: server address from the app properties, the listener that gets request
 * results, the listeners of connection events and the requests the screens make. Each request is
 * written as the XMPP stanza it stands for; until the session is signed in it waits in the
 * outbox. openSession connects (a Transport: "socket://host:port", or for connection type 2 BOSH
 * at the app property Server-Bosh), registers a new account in-band, signs in with SASL PLAIN,
 * binds a resource, asks for the roster and reads the stanzas that arrive (kXML2), which it hands
 * to the controller and the screens on the display's thread.
 */
public class MediaPlayer {

	/** Service-discovery features of a client that takes voice calls. */
	public static final String CALL_CAPABILITY = "http://www.google.com/xmpp/protocol/voice/v1";
	public static final String VOICE_CAPABILITY = "urn:xmpp:jingle:apps:rtp:audio";
	/** The entity-capabilities extension that announces CALL_CAPABILITY in a presence. */
	static final String VOICE_EXT = "voice-v1";
	/** A profile field a contact may carry, as a filter key. */
	public static final String FIELD_PHONE = "TEL";

	/**
	 * Static: the connect task sets it, and closeSession clears it.
	 */
	private static boolean busy;
	/** The controller, set when it starts. */
	static AppController context;

	final String host;
	final int port;
	final String domain;
	/** Register the account in-band before signing in. */
	boolean register;
	/** A guest session (anonymous sign-in on the guest host) that only carries a password recovery. */
	boolean guest;
	/** 1 socket, 2 HTTP (BOSH). */
	int connectionType = 1;
	Vector connectionListeners = new Vector();
	/** The stanzas waiting to be sent, oldest first. */
	final Vector outbox = new Vector();

	private KeyEventListener listener;
	/** The room search waiting for its answers, null when none. */
	private RoomSearch roomSearch;
	/** The answer of the last user search, given a page at a time. */
	private InputItem searchAnswer;
	private static final int SEARCH_PAGE = 10;
	private ScreenCallback recoveryCallback;
	private String recoveryNumber;
	private Timer recoveryTimer;
	private Connection connection;
	private int state;
	private boolean connecting;
	/**
	 * One counter for every request id of the session. The prefixes before it ("roster", "store",
	 * "vcard", "search", "owner", "rooms", "q") are how receive routes the answers.
	 */
	private int nextId;
	/** Why the last sign-in failed, for the user; null when it did not. */
	String error;
	/** The full address the server bound. */
	String jid;
	private StreamConnection socket;
	private OutputStream out;
	private KXmlParser parser;
	/** Counts the attempts, so a reader of an old one stops quietly. */
	private int attempt;

	public MediaPlayer(String host, String port, String domain) {
		this.host = host != null ? host : "127.0.0.1";
		int p = 5222;
		try {
			// A null or non-numeric port keeps 5222.
			p = Integer.parseInt(port);
		} catch (RuntimeException e) {
		}
		this.port = p;
		this.domain = domain != null ? domain : "localhost";
	}

	// ---- statics used by the connect task ---------------------------------------------------

	/** The controller. */
	public static AppController getContext() {
		return context;
	}

	/** The session's current connection listener, saved by the connect task. */
	public static Connection getAttachedConnection(MediaPlayer session) {
		return session.connection;
	}

	/** Installs the connect task as the listener of a new attempt. */
	public static void attachTask(MediaPlayer session, Connection task) {
		session.connection = task;
		session.connecting = true;
	}

	/** Puts a saved connection listener back. */
	public static void attachConnection(MediaPlayer session, Connection saved) {
		session.connection = saved;
	}

	public static void setState(MediaPlayer session, int state) {
		session.state = state;
	}

	public static void setBusy(boolean on) {
		busy = on;
	}

	public static void setConnecting(MediaPlayer session, boolean on) {
		session.connecting = on;
	}

	// ---- session ----------------------------------------------------------------------------

	/**
	 * Connects, then signs in in the background (registering first for a new account). The
	 * socket opens in the caller's thread (never the display's), so a refused permission reaches
	 * the caller as a SecurityException; the HTTP requests run on the transport's own threads.
	 */
	public void openSession() {
		final int mine;
		// attempt is raised under the lock, so a reader of an earlier attempt finds it changed and
		// stops.
		synchronized (this) {
			state = 1;
			connecting = true;
			error = null;
			mine = ++attempt;
		}
		StreamConnection s = null;
		try {
			// When the transport cannot be made, s stays null. signIn then fails the attempt,
			// which leads to a retry or, for a guest, a failed recovery.
			s = new Transport(connectionType == 2 ? Nimbuzz.getInstance().getAppProperty("Server-Bosh")
					: "socket://" + host + ":" + port, context.getDataCounter());
		} catch (IOException e) {
			// no socket: the sign-in below reports the failure
		}
		final StreamConnection opened = s;
		// Sign-in blocks on reads, so it runs on a thread of its own.
		new Thread(new Runnable() {
			public void run() {
				signIn(mine, opened);
			}
		}).start();
	}

	public void closeSession() {
		boolean wasOpen;
		synchronized (this) {
			// Only a signed-in session saves the settings and fires event 6 on closing.
			wasOpen = state == 3;
			// Raising attempt makes the reader's loop end and its error handling return quietly.
			attempt++;
			if (out != null) {
				try {
					// The stream is ended before disconnect drops out.
					write("</stream:stream>");
				} catch (IOException e) {
					// closing anyway
				}
			}
			disconnect();
			state = 0;
			connecting = false;
			busy = false;
		}
		if (wasOpen) {
			// the data counter is kept with the settings when a session ends
			SettingsStore.save(context.getSettings());
			fireEvent(6);
		}
	}

	/** The connection: sign-in, then the stanzas until the stream ends. */
	private void signIn(int mine, StreamConnection s) {
		try {
			if (s == null) {
				throw new IOException("no connection");
			}
			synchronized (this) {
				// A newer attempt or a close came while connecting, so this socket is dropped.
				if (mine != attempt) {
					s.close();
					return;
				}
				socket = s;
				out = s.openOutputStream();
			}
			InputStream in = s.openInputStream();
			Account account = MediaPlayer.getContext().getAccount();
			// openStream sends the stream header and reads up to the features.
			openStream(in);
			if (guest) {
				write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='ANONYMOUS'/>");
			} else if (register) {
				// Registration runs before authentication on the same stream. Anything that
				// arrives before the answer is dropped.
				write("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + esc(account.username)
						+ "</username><password>" + esc(account.password) + "</password></query></iq>");
				InputItem reply = readUntil("iq");
				if ("error".equals(reply.getAttribute("type"))) {
					// Error 409 is a conflict: the name is taken.
					fail(mine, InputHelper.getErrorCode(reply) == 409 ? "Nama pengguna sudah dipakai, pilih nama lain."
							: "Pendaftaran gagal.");
					return;
				}
				// Cleared so a retry after a later failure only signs in.
				register = false;
				// a new account's settings on the server: a profile to be found by, buzzes received,
				// the e-mail it was made with
				sendProfile(new ProfileData("", "", "", "", "", "", ""));
				sendBuzzSettings(true);
				if (account.email != null) {
					sendEmailSettings(account.email);
				}
			}
			if (!guest) {
				// A SASL PLAIN message: an empty authorization id, NUL, the username, NUL, the
				// password.
				byte[] plain = ("\0" + account.username + "\0" + account.password).getBytes("UTF-8");
				write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + base64(plain) + "</auth>");
			}
			// Anything but success fails the attempt; for a guest this is the answer to ANONYMOUS.
			if (!"success".equals(readElement().name)) {
				fail(mine, "Nama pengguna atau password salah.");
				return;
			}
			// After SASL success the stream restarts: a new header and a new parser on the same
			// input.
			openStream(in);
			write("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>"
					+ Features.MOBILE + "</resource></bind></iq>");
			InputItem bound = readUntil("iq");
			jid = InputHelper.find(InputHelper.child(bound, "bind"), "jid", null).text;
			// The answer ("sess") is dropped in receive.
			write("<iq type='set' id='sess'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
			if (!guest) {
				// with the contact list stored on the phone, only what changed since its version
				Settings settings = MediaPlayer.getContext().getSettings();
				// Without a version the server sends the whole list. With one that is current, the
				// answer is empty, and receive drops it as an unawaited roster id.
				String ver = settings.storeContacts && settings.contactListVersion != null ? settings.contactListVersion : null;
				write("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'" + (ver != null ? " ver='" + esc(ver) + "'" : "")
						+ "/></iq>");
			}
			synchronized (this) {
				// A close during sign-in wins; its socket is already closed.
				if (mine != attempt) {
					return;
				}
				// state turns 3 under the same lock send uses. Nothing sent now can overtake the
				// queued stanzas, which go out oldest first.
				state = 3;
				connecting = false;
				while (!outbox.isEmpty()) {
					write((String) outbox.firstElement());
					outbox.removeElementAt(0);
				}
				// available with the own status, which also brings the contacts' presences
				int show = context.getProfile().presence;
				if (!guest) {
					// Priority is lower while away (7) or busy (1) than when available (10).
					setPresence(2, null, show == 2 ? "7" : show == 4 ? "1" : "10", show);
				}
			}
			// callSerially runs in order, so the ready event comes before any stanza read after
			// it.
			later(new Runnable() {
				public void run() {
					if (connection != null) {
						connection.onConnectionReady(true);
					}
					fireEvent(1);
				}
			});
			// Each stanza is parsed here and handled on the display's thread in order of arrival.
			// The loop ends after the next element, or on a read error, once attempt changes.
			while (mine == attempt) {
				final InputItem stanza = readElement();
				later(new Runnable() {
					public void run() {
						receive(stanza);
					}
				});
			}
		} catch (Exception e) {
			boolean signedIn;
			synchronized (this) {
				// The session was closed or replaced, so this attempt ends quietly.
				if (mine != attempt) {
					return;
				}
				signedIn = state == 3;
				// Raising attempt stops anything else of this attempt from acting.
				attempt++;
				disconnect();
				state = 0;
				connecting = false;
			}
			if (guest) {
				// A failed guest session answers its recovery as failed.
				answerRecovery(null);
			} else if (!signedIn) {
				// here, not on the display's thread: a retry opens its socket in this thread
				if (connection != null) {
					connection.onRetry();
				}
			} else {
				// Losing a signed-in session is told as event 6.
				later(new Runnable() {
					public void run() {
						fireEvent(6);
					}
				});
			}
		}
	}

	/** Sign-in refused: the reason is kept for the user and the attempt is cancelled. */
	private void fail(int mine, String reason) {
		synchronized (this) {
			// Only the current attempt sets the reason.
			if (mine != attempt) {
				return;
			}
			error = reason;
		}
		if (guest) {
			answerRecovery(null);
			return;
		}
		later(new Runnable() {
			public void run() {
				if (connection != null) {
					connection.onCancel();
				}
			}
		});
	}

	private void openStream(InputStream in) throws Exception {
		// A guest session addresses the guest host.
		write("<?xml version='1.0'?><stream:stream to='" + (guest ? "guest." : "") + domain
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		parser = new KXmlParser();
		// With namespaces on, getNamespace gives each element's namespace, which read keeps as its
		// xmlns.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new InputStreamReader(in, "UTF-8"));
		// Moves to the stream:stream start tag; the stanzas are its children.
		parser.nextTag();
		// The features' content is not read.
		readUntil("features");
	}

	/** The next element of the stream, whole. */
	private InputItem readElement() throws Exception {
		// Skips the whitespace between stanzas. An end tag here can only close the stream, so the
		// server ending the stream ends the session.
		while (parser.next() != XmlPullParser.START_TAG) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT || parser.getEventType() == XmlPullParser.END_TAG) {
				throw new IOException("stream closed");
			}
		}
		return read();
	}

	private InputItem read() throws Exception {
		InputItem item = new InputItem(parser.getName());
		// The namespace is kept as an "xmlns" attribute, so it reads like one.
		if (parser.getNamespace().length() > 0) {
			item.attributes.put("xmlns", parser.getNamespace());
		}
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			item.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		StringBuffer text = new StringBuffer();
		// Reads children recursively. The text parts of the element itself are joined; a child's
		// text stays with the child.
		for (int ev = parser.next(); ev != XmlPullParser.END_TAG; ev = parser.next()) {
			if (ev == XmlPullParser.START_TAG) {
				item.children.addElement(read());
			} else if (ev == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (ev == XmlPullParser.END_DOCUMENT) {
				throw new IOException("stream closed");
			}
		}
		item.text = text.toString();
		return item;
	}

	/** Reads until an element of that name, dropping what comes before it. */
	private InputItem readUntil(String name) throws Exception {
		InputItem item = readElement();
		while (!name.equals(item.name)) {
			item = readElement();
		}
		return item;
	}

	/**
	 * Synchronized like send, so stanzas from different threads never interleave.
	 */
	private synchronized void write(String xml) throws IOException {
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}

	private void disconnect() {
		try {
			if (out != null) {
				out.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		out = null;
		socket = null;
	}

	/** Runs on the display's thread, after the events before it. */
	private static void later(Runnable r) {
		// callSerially runs each task after those queued before it.
		Display.getDisplay(Nimbuzz.getInstance()).callSerially(r);
	}

	private void fireEvent(int type) {
		for (int i = 0; i < connectionListeners.size(); i++) {
			((CommandListener2) connectionListeners.elementAt(i)).onConnectionEvent(type);
		}
	}

	/**
	 * A stanza that arrived: the roster and presences go to the controller's contacts, a
	 * subscription request to the requests (approved at once from a contact the user added),
	 * answers and offers to the listener of results.
	 */
	void receive(InputItem stanza) {
		AppController app = MediaPlayer.getContext();
		String type = stanza.getAttribute("type");
		String from = stanza.getAttribute("from");
		InputItem roster = InputHelper.find(InputHelper.child(stanza, "query"), "query", "jabber:iq:roster");
		// The recovery answer (result or error) is matched by its id before any other iq handling.
		if ("iq".equals(stanza.name) && "recover".equals(stanza.getAttribute("id")) && !"set".equals(type)) {
			answerRecovery(stanza);
		} else if ("iq".equals(stanza.name)) {
			if (roster != null) {
				// "roster" is the sign-in request. An answer with items is the whole list, so
				// known contacts missing from it are removed.
				if ("roster".equals(stanza.getAttribute("id"))) {
					// the whole list (the one kept on the phone was not its version): who is not in it is gone
					Contact[] known = app.getAllContacts();
					for (int i = 0; i < known.length; i++) {
						boolean listed = false;
						for (int j = 0; j < roster.children.size() && !listed; j++) {
							listed = known[i].id.equals(((InputItem) roster.children.elementAt(j)).getAttribute("jid"));
						}
						if (!listed) {
							app.removeContact(known[i]);
						}
					}
				}
				for (int i = 0; i < roster.children.size(); i++) {
					receiveItem((InputItem) roster.children.elementAt(i));
				}
				// the contact list kept on the phone follows the roster, at the version it stands at
				Settings settings = app.getSettings();
				// The version is kept only when the contacts were written, so a failed write keeps
				// the old version.
				if (settings.storeContacts && roster.getAttribute("ver") != null
						&& SettingsStore.writeContacts(app.getAllContacts())) {
					settings.contactListVersion = roster.getAttribute("ver");
					SettingsStore.save(settings);
				}
				if ("set".equals(type)) {
					// A roster push is acknowledged with its own id.
					send("<iq type='result' id='" + esc(stanza.getAttribute("id")) + "'/>");
				} else if (!"roster".equals(stanza.getAttribute("id"))) {
					// a contact-list sync asked for it
					(listener != null ? listener : app).onResult(stanza, 3);
				}
			} else if ("result".equals(type) && String.valueOf(stanza.getAttribute("id")).startsWith("search")) {
				// The whole answer is kept for paging; its first page goes out now.
				searchAnswer = stanza;
				(listener != null ? listener : app).onResult(searchPage(null), 3);
			} else if (roomSearch != null && String.valueOf(stanza.getAttribute("id")).startsWith(roomSearch.id)) {
				// A room search's list answer and its per-room descriptions both have ids that
				// start with the search id.
				receiveRooms(stanza);
			} else if ("result".equals(type) || "error".equals(type) || "set".equals(type)) {
				String id = stanza.getAttribute("id");
				// the answers to the session, to roster sets (the roster push tells) and to stored data wait
				// for no one, nor does a profile without a vCard
				boolean unawaited = "sess".equals(id)
						|| !"set".equals(type) && id != null && (id.startsWith("roster") || id.startsWith("store"))
						|| "error".equals(type) && id != null && id.startsWith("vcard");
				// a byte stream's offer, opening, data and close come as messages (2) to answer
				boolean stream = "set".equals(type) && (InputHelper.find(stanza, "si", InputHelper.SI) != null
						|| InputHelper.find(stanza, null, InputHelper.IBB) != null);
				// a vCard goes to the controller, which fills the profile it is for
				boolean profile = InputHelper.find(stanza, "vCard", "vcard-temp") != null;
				if (!unawaited) {
					(listener != null && !profile ? listener : app).onResult(stanza, "error".equals(type) ? 4 : stream ? 2 : 3);
				}
			} else if ("get".equals(type)) {
				// A ping is answered with a result; any other get is refused with an error.
				send("<iq type='" + (InputHelper.child(stanza, "ping") != null ? "result" : "error") + "' to='"
						+ esc(from) + "' id='" + esc(stanza.getAttribute("id")) + "'/>");
			}
		} else if ("presence".equals(stanza.name) && from != null) {
			// From the conference service: a contact group's chat first (by the part before the
			// @), then a room.
			if (from.indexOf("@" + conference()) != -1) {
				Object chat = app.getChatScreen().findById(from.substring(0, from.indexOf('@')));
				if (chat instanceof ContactGroup) {
					receiveGroupPresence((ContactGroup) chat, stanza);
					return;
				}
				ChatRoom room = findRoom(from.substring(0, from.indexOf('@')));
				if (room != null && from.indexOf('/') != -1 && !"error".equals(type)) {
					// the own presence that answers a join goes on to the listener too, the user's place taken
					boolean answer = !room.joined && type == null && InputHelper.hasStatus(stanza, "110");
					receiveRoomPresence(room, stanza);
					if (!answer) {
						return;
					}
				}
				(listener != null ? listener : app).onResult(stanza, "error".equals(type) ? 4 : 3);
				return;
			}
			String bare = from.indexOf('/') != -1 ? from.substring(0, from.indexOf('/')) : from;
			Contact c = app.findContact(bare);
			// A gateway address has no @ and ends in the domain; its request is approved.
			if ("subscribe".equals(type) && bare.indexOf('@') == -1 && bare.endsWith("." + domain)) {
				// a community gateway the user registered to asks to see the user's presence
				setPresence(7, bare, null, 0);
			} else if ("subscribe".equals(type) && c != null && c.subscription == 1) {
				// a contact the user added asks back: approved, as adding them meant
				setPresence(7, bare, null, 0);
			} else if ("subscribe".equals(type)) {
				if (c == null) {
					c = new Contact(bare, null, null, "none", 0, null);
				}
				Vector requests = AppSettings.getRequests();
				// A repeat request is not queued or counted again.
				if (app.findRequest(bare) == null) {
					requests.addElement(c);
					AppSettings.countNewItems(3, 1);
				}
				fireEvent(3);
				app.updateStatus(true);
			} else if (c != null && (type == null || "unavailable".equals(type))) {
				String show = InputHelper.childText(stanza, "show");
				// The resource after "bare/", or empty when from has none.
				String resource = from.substring(Math.min(from.length(), bare.length() + 1));
				boolean wasOnline = c.isOnline();
				// 2 available, 3 unavailable. Show codes: 2 away, 3 xa, 4 dnd, 0 otherwise.
				c.updatePresence(new PresenceInfo(resource, type == null ? 2 : 3,
						"away".equals(show) ? 2 : "xa".equals(show) ? 3 : "dnd".equals(show) ? 4 : 0));
				InputItem caps = InputHelper.find(stanza, "c", "http://jabber.org/protocol/caps");
				// ext is a blank-separated list. Padding both sides matches VOICE_EXT only as a
				// whole token.
				if (caps != null && (" " + caps.getAttribute("ext") + " ").indexOf(" " + VOICE_EXT + " ") != -1
						&& !c.hasCapability(CALL_CAPABILITY)) {
					// a client that takes calls: an account that can be called
					c.features.addElement(CALL_CAPABILITY);
					c.accountType = 2;
				}
				app.updateContact(c);
				// an open chat tab tells when the contact came or went, and its menu follows
				if (wasOnline != c.isOnline() && app.getChatScreen().contains(c)) {
					app.getChatScreen().showContactStatus(c);
					if (!c.isOnline()) {
						app.getChatScreen().showContactLeft(c);
					}
				}
			}
		} else if ("message".equals(stanza.name) && service().equals(from)
				&& InputHelper.find(stanza, "file", InputHelper.GALLERY) != null) {
			receiveFile(InputHelper.find(stanza, "file", InputHelper.GALLERY));
		} else if ("message".equals(stanza.name) && from != null
				&& InputHelper.find(stanza, "x", "http://jabber.org/protocol/rosterx") != null) {
			receiveContacts(from, InputHelper.find(stanza, "x", "http://jabber.org/protocol/rosterx"));
		} else if ("message".equals(stanza.name) && from != null && from.indexOf('@') != -1
				&& from.indexOf("@" + conference()) == -1 && !"groupchat".equals(type) && !"error".equals(type)) {
			receiveMessage(stanza, from);
		} else if ("message".equals(stanza.name) && "groupchat".equals(type) && from != null
				&& from.indexOf("@" + conference()) != -1) {
			receiveGroupMessage(stanza, from);
		}
	}

	/**
	 * A one-to-one message from a user: a buzz (attention) goes to the buzz folder and shows its
	 * dialog (4 chat with a contact online, 5 a contact offline, 6 someone not in the contacts),
	 * or waits unread for the notification while a dialog or a chat input is up; a text goes to the sender's chat tab (starred when not
	 * the current one), counted new unless the chat screen is on show; a chat state shows in the
	 * tab (typing, or the chat left).
	 */
	private void receiveMessage(InputItem stanza, String from) {
		AppController app = MediaPlayer.getContext();
		RoomChatScreen chats = app.getChatScreen();
		String bare = from.indexOf('/') != -1 ? from.substring(0, from.indexOf('/')) : from;
		Contact c = app.findContact(bare);
		boolean known = c != null;
		if (c == null) {
			// Someone not in the contacts but with an open chat.
			c = app.getChatSession().findChat(bare);
		}
		if (c == null) {
			// someone not in the contacts, whose presence the user does not see: online while writing
			c = new Contact(bare, null, null, "none", 0, null);
			c.updatePresence(new PresenceInfo(from.substring(Math.min(from.length(), bare.length() + 1)), 2, 0));
		}
		String body = InputHelper.childText(stanza, "body");
		InputItem state = InputHelper.find(stanza, null, "http://jabber.org/protocol/chatstates");
		if (InputHelper.find(stanza, "attention", "urn:xmpp:attention:0") != null) {
			// With an alert or a chat input up, the buzz is kept unread and no dialog shows.
			boolean show = app.getActiveAlert() == null && !app.inputOpen;
			Recipient r = new Recipient(!known ? 6 : c.isOnline() ? 4 : 5, bare, c.name, null, show);
			ContactRepository.addEvent(3, r, body != null ? body : "Buzz!");
			if (show) {
				app.showDialog(r.kind, c, body != null ? body : "Buzz!", app);
				app.vibrate(1000);
			}
			app.updateStatus(true);
			return;
		}
		String type = stanza.getAttribute("type");
		// A type of null or normal goes to the inbox; a chat with text goes to the chat tab.
		if ((type == null || "normal".equals(type)) && body != null && body.length() > 0) {
			// a text message of its own: to the inbox, counted new
			ContactRepository.addEvent(1, new Recipient(0, bare, c.name, null, false), body);
			app.updateStatus(true);
		} else if (body != null && body.length() > 0) {
			// 11 marks a message, which replaces a typing notice.
			chats.showChatState(c, 11);
			chats.showContactStatus(c);
			chats.addChatLine(c, c.name, body, null);
			if (app.getCurrentScreen() != chats) {
				AppSettings.countNewItems(4, 1);
				app.updateStatus(true);
			}
		} else if (state != null && chats.contains(c)) {
			chats.showChatState(c, "composing".equals(state.name) ? 12 : 14);
			if ("gone".equals(state.name)) {
				chats.showContactStatus(c);
				chats.showContactLeft(c);
			}
		}
		app.refresh();
	}

	/** A file someone put in the user's gallery: a new received file (6) or voice message (7). */
	private void receiveFile(InputItem file) {
		AppController app = MediaPlayer.getContext();
		String sender = file.getAttribute("from");
		Contact c = app.findContact(sender);
		// a voice message keeps its name and length (s), another file its description and name
		boolean voice = "voicemessage".equals(file.getAttribute("type"));
		String desc = InputHelper.childText(file, "desc");
		// The fourth field is the voice message's duration, or another file's name.
		ContactRepository.addEvent(voice ? 7 : 6, new Recipient(0, sender, c != null ? c.name : sender,
				voice ? file.getAttribute("duration") : file.getAttribute("name"), false),
				voice ? file.getAttribute("name") : desc != null ? desc : "");
		app.updateStatus(true);
	}

	/**
	 * Contacts someone sent (roster item exchange): those not yet in the roster are offered to
	 * the user, who picks the ones to add.
	 */
	private void receiveContacts(String from, InputItem x) {
		AppController app = MediaPlayer.getContext();
		Vector offered = new Vector();
		for (int i = 0; i < x.children.size(); i++) {
			InputItem item = (InputItem) x.children.elementAt(i);
			String id = item.getAttribute("jid");
			if ("item".equals(item.name) && id != null && !"delete".equals(item.getAttribute("action"))
					&& app.findContact(id) == null && (jid == null || !jid.startsWith(id + "/"))) {
				Contact c = new Contact(id, item.getAttribute("name"), null, "none", 0, null);
				c.groups = groupsOf(item);
				offered.addElement(c);
			}
		}
		if (!offered.isEmpty()) {
			String bare = from.indexOf('/') != -1 ? from.substring(0, from.indexOf('/')) : from;
			Contact sender = app.findContact(bare);
			Contact[] members = new Contact[offered.size()];
			offered.copyInto(members);
			app.showContactScreen(6, sender != null ? sender : new Contact(bare, null, null, "none", 0, null), members);
		}
	}

	/**
	 * A presence in a contact group's chat (a room keyed by its group id): someone else who joins
	 * becomes a member and is shown joining, one who leaves is shown leaving.
	 */
	private void receiveGroupPresence(ContactGroup group, InputItem stanza) {
		String from = stanza.getAttribute("from");
		String type = stanza.getAttribute("type");
		// With no slash, nick is the whole address; the check below then returns.
		String nick = from.substring(from.indexOf('/') + 1);
		if (from.indexOf('/') == -1 || nick.equals(nick()) || "error".equals(type)) {
			return;
		}
		AppController app = MediaPlayer.getContext();
		InputItem item = InputHelper.child(InputHelper.find(stanza, "x", "http://jabber.org/protocol/muc#user"), "item");
		// The member's real address when the room shows it, else nick@domain, with the resource
		// cut.
		String id = item != null && item.getAttribute("jid") != null ? item.getAttribute("jid") : nick + "@" + domain;
		id = id.indexOf('/') != -1 ? id.substring(0, id.indexOf('/')) : id;
		Contact member = null;
		// When several members match, the last one wins.
		for (int i = 0; i < group.getContacts().size(); i++) {
			if (((Contact) group.getContacts().elementAt(i)).matches(id)) {
				member = (Contact) group.getContacts().elementAt(i);
			}
		}
		if ("unavailable".equals(type) && member != null) {
			app.getChatScreen().showMemberLeft(group, member);
		} else if (type == null && member == null) {
			member = app.findContact(id);
			app.getChatScreen().showMemberJoined(group, member != null ? member : new Contact(id, nick, null, "none", 0, null));
		}
	}

	/**
	 * A presence from a room the user is in or joining: the occupants are kept by nick with their
	 * roles, the user's own presence (status 110) gives the user's role and affiliation. With the
	 * room's tab open, others are shown coming, going, kicked (307), banned (301) and made
	 * moderator, and so is the user kicked or banned; the user out of the room has not joined it.
	 */
	private void receiveRoomPresence(ChatRoom room, InputItem stanza) {
		AppController app = MediaPlayer.getContext();
		RoomChatScreen chats = app.getChatScreen();
		String from = stanza.getAttribute("from");
		String nick = from.substring(from.indexOf('/') + 1);
		InputItem item = InputHelper.child(InputHelper.find(stanza, "x", "http://jabber.org/protocol/muc#user"), "item");
		String role = item != null && item.getAttribute("role") != null ? item.getAttribute("role") : "none";
		boolean own = InputHelper.hasStatus(stanza, "110");
		boolean open = chats.contains(room);
		// Read before the update, so a join can be told from a role change.
		String was = (String) room.occupants.get(nick);
		if ("unavailable".equals(stanza.getAttribute("type"))) {
			room.occupants.remove(nick);
			if (own) {
				room.joined = false;
				room.role = "none";
				// The user out of the room: its occupants are no longer known.
				room.occupants.clear();
			}
			// the notices put a blank before the nick, which their texts lack
			if (open && InputHelper.hasStatus(stanza, "307")) {
				chats.showMemberKicked(room, " " + nick);
			} else if (open && InputHelper.hasStatus(stanza, "301")) {
				chats.showMemberBanned(room, " " + nick);
			} else if (open && !own) {
				chats.showRoomMemberLeft(room, nick);
			}
		} else if (own) {
			// Shown only once joined, so the join answer itself is not told as a grant.
			if (open && room.joined && "moderator".equals(role) && !"moderator".equals(room.role)) {
				chats.showModeratorGranted(room, " " + nick);
			}
			room.role = role;
			room.affiliation = item != null && item.getAttribute("affiliation") != null ? item.getAttribute("affiliation") : "none";
		} else {
			room.occupants.put(nick, role);
			if (open && room.joined && was == null) {
				chats.showRoomMemberJoined(room, nick);
			} else if (open && "moderator".equals(role) && was != null && !"moderator".equals(was)) {
				chats.showModeratorGranted(room, " " + nick);
			}
		}
		if (open) {
			chats.updateMenu();
		}
		app.refresh();
	}

	/**
	 * A line said in a room or a contact group's chat goes to its tab under the speaker's nick (a
	 * contact's name in a group chat); the user's own lines, shown when sent, and the room's own
	 * messages (subject, status) are left out. Counted new unless that tab is on show.
	 */
	private void receiveGroupMessage(InputItem stanza, String from) {
		AppController app = MediaPlayer.getContext();
		RoomChatScreen chats = app.getChatScreen();
		Object chat = chats.findById(from.substring(0, from.indexOf('@')));
		String nick = from.indexOf('/') != -1 ? from.substring(from.indexOf('/') + 1) : null;
		String body = InputHelper.childText(stanza, "body");
		// A line without a nick is the room's own; the user's lines were shown when sent.
		if (chat == null || nick == null || nick.equals(nick()) || body == null || body.length() == 0) {
			return;
		}
		// Group chat nicks are usernames, so the contact is found as nick@domain.
		Contact speaker = chat instanceof ContactGroup ? app.findContact(nick + "@" + domain) : null;
		chats.addChatLine(chat, speaker != null ? speaker.name : nick, body, null);
		if (app.getCurrentScreen() != chats || chats.getSelected() != chat) {
			AppSettings.countNewItems(4, 1);
			app.updateStatus(true);
		}
		app.refresh();
	}

	/** The room of that name the user is in or joining: an open tab, a visited room or the one pending. */
	private ChatRoom findRoom(String name) {
		AppController app = MediaPlayer.getContext();
		Object room = app.getChatScreen().findById(name);
		if (!(room instanceof ChatRoom)) {
			room = app.getChatRooms().findRoom(name);
		}
		// The pending room is matched without case.
		if (room == null && app.getCurrentRoom() != null && app.getCurrentRoom().name.equalsIgnoreCase(name)) {
			room = app.getCurrentRoom();
		}
		return (ChatRoom) room;
	}

	/**
	 * An answer to the room search running: the service's list, then each room's description;
	 * the page goes to the listener when the last room has answered.
	 */
	private void receiveRooms(InputItem stanza) {
		RoomSearch search = roomSearch;
		// The list answer has exactly the search id; each description has the id with "-" and its
		// index.
		boolean list = search.id.equals(stanza.getAttribute("id"));
		if (list && "error".equals(stanza.getAttribute("type"))) {
			roomSearch = null;
			(listener != null ? listener : MediaPlayer.getContext()).onResult(stanza, 4);
			return;
		}
		boolean done;
		if (list) {
			String[] rooms = search.listed(stanza);
			for (int i = 0; i < rooms.length; i++) {
				send("<iq type='get' id='" + search.id + "-" + i + "' to='" + esc(rooms[i])
						+ "'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
			}
			// With no rooms listed, the empty page goes out at once.
			done = rooms.length == 0;
		} else {
			done = search.described(stanza);
		}
		if (done) {
			roomSearch = null;
			(listener != null ? listener : MediaPlayer.getContext()).onResult(search.page(conference()), 3);
		}
	}

	/** One roster item: added or changed, or removed. */
	private void receiveItem(InputItem item) {
		AppController app = MediaPlayer.getContext();
		String id = item.getAttribute("jid");
		String subscription = item.getAttribute("subscription");
		Contact c = app.findContact(id);
		if (id != null && id.indexOf('@') == -1) {
			// a community gateway the user is registered to, not a contact
			String network = id.indexOf('.') != -1 ? id.substring(0, id.indexOf('.')) : id;
			String service = "msn".equals(network) ? "live" : network;
			// Removed first, so a re-added gateway is listed once.
			app.getServices().removeElement(service);
			if (!"remove".equals(subscription)) {
				app.getServices().addElement(service);
			}
			return;
		}
		if ("remove".equals(subscription)) {
			if (c != null) {
				app.removeContact(c);
			}
			return;
		}
		if (c == null) {
			c = new Contact(id, null, null, subscription, 0, null);
		} else {
			// The subscription goes through Contact's constructor, so it maps as for a new
			// contact.
			c.subscription = new Contact(id, null, null, subscription, 0, null).subscription;
		}
		c.setAlias(item.getAttribute("name"));
		c.groups = groupsOf(item);
		app.updateContact(c);
	}

	/** The group names of a roster item; null when it is in none. */
	private static String[] groupsOf(InputItem item) {
		Vector groups = new Vector();
		for (int g = 0; g < item.children.size(); g++) {
			InputItem group = (InputItem) item.children.elementAt(g);
			if ("group".equals(group.name)) {
				groups.addElement(group.text);
			}
		}
		if (groups.isEmpty()) {
			return null;
		}
		String[] names = new String[groups.size()];
		groups.copyInto(names);
		return names;
	}

	public int getConnectionType() {
		return connectionType;
	}

	public void addConnectionListener(CommandListener2 l) {
		if (!connectionListeners.contains(l)) {
			connectionListeners.addElement(l);
		}
	}

	public void setListener(KeyEventListener l) {
		listener = l;
	}

	// ---- presence and roster ----------------------------------------------------------------

	/** Presence: 2 own presence (priority, show 0 online/2 away/4 busy); 5-8 subscriptions. */
	public void setPresence(int type, String jid, String priority, int show) {
		if (type == 2) {
			// Show codes other than 2 and 4 send a plain available presence. The caps ext
			// announces calls.
			String s = show == 2 ? "<show>away</show>" : show == 4 ? "<show>dnd</show>" : "";
			send("<presence>" + s + (priority != null ? "<priority>" + esc(priority) + "</priority>" : "")
					+ "<c xmlns='http://jabber.org/protocol/caps' node='http://" + domain + "/client' ver='1.0' ext='"
					+ VOICE_EXT + "'/></presence>");
		} else {
			// 5 subscribe, 6 unsubscribe, 7 subscribed, any other unsubscribed.
			String kind = type == 5 ? "subscribe" : type == 6 ? "unsubscribe" : type == 7 ? "subscribed" : "unsubscribed";
			send("<presence to='" + esc(jid) + "' type='" + kind + "'/>");
		}
	}

	/** Sets a roster item (alias, groups) or removes it (action 4). */
	public void sendRosterUpdate(String jid, String alias, int action, String[] groups) {
		// The id starts with "roster", so receive drops the answer; the roster push tells of the
		// change.
		send("<iq type='set' id='roster" + (++nextId) + "'><query xmlns='jabber:iq:roster'>"
				+ item(jid, alias, groups, action == 4) + "</query></iq>");
	}

	/** Sets the aliases and groups of several roster items, a roster set each (a set holds one item). */
	public void updateGroups(String[] ids, String[] aliases, String[][] groups) {
		// The arrays run in parallel; aliases and groups need at least as many entries as ids.
		for (int i = 0; i < ids.length; i++) {
			sendRosterUpdate(ids[i], aliases[i], 0, groups[i]);
		}
	}

	/** Asks for the roster (contact-list sync). */
	public void synchronizeContacts() {
		// The id is not "roster", so receive passes the answer to the listener instead of treating
		// it as the sign-in list.
		iq("get", null, "<query xmlns='jabber:iq:roster'/>");
	}

	/** Sends contacts to someone (roster item exchange). */
	public void sendContacts(Contact[] items, Contact to) {
		StringBuffer sb = new StringBuffer("<x xmlns='http://jabber.org/protocol/rosterx'>");
		for (int i = 0; i < items.length; i++) {
			sb.append(item(items[i].id, items[i].name, items[i].groups, false));
		}
		send("<message to='" + esc(to.id) + "'>" + sb.append("</x></message>").toString());
	}

	// ---- chat -------------------------------------------------------------------------------

	/** 11 message, 12 typing, 13 buzz, 14 paused, 15 gone; a text message of its own (not in a chat) when single. */
	public void sendChatEvent(Contact to, String text, int type, boolean single) {
		// A single message carries no chat state. A buzz goes as a headline.
		String child = single ? "" : type == 13 ? "<attention xmlns='urn:xmpp:attention:0'/>"
				: "<" + (type == 12 ? "composing" : type == 14 ? "paused" : type == 15 ? "gone" : "active")
						+ " xmlns='http://jabber.org/protocol/chatstates'/>";
		// Only a message (11) or a buzz (13) carries text.
		String body = (type == 11 || type == 13) && text != null ? "<body>" + esc(text) + "</body>" : "";
		send("<message to='" + esc(to.id) + "' type='" + (single ? "normal" : type == 13 ? "headline" : "chat") + "'>"
				+ body + child + "</message>");
	}

	/** A message to a group chat or room, both rooms of the conference service. */
	public void sendGroupMessage(String group, String text) {
		if (text != null) {
			// A null text sends nothing.
			send("<message to='" + room(group) + "' type='groupchat'><body>" + esc(text) + "</body></message>");
		}
	}

	/** Invites contacts to the selected group chat; those already in it are skipped. */
	public void sendGroupInvite(Vector members, String[] jids) {
		Object chat = MediaPlayer.getContext().getChatScreen().getSelected();
		String group = chat instanceof ContactGroup ? ((ContactGroup) chat).groupId
				: chat instanceof ChatRoom ? ((ChatRoom) chat).name : null;
		for (int i = 0; i < jids.length; i++) {
			boolean member = false;
			// With no members, every address is invited.
			for (int m = 0; members != null && m < members.size(); m++) {
				member |= ((Contact) members.elementAt(m)).matches(jids[i]);
			}
			// one invitation a message: the room reads only the first of a message
			if (!member) {
				send("<message to='" + room(group) + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='"
						+ esc(jids[i]) + "'/></x></message>");
			}
		}
	}

	public void leaveGroup(String group) {
		send("<presence to='" + room(group) + "/" + esc(nick()) + "' type='unavailable'/>");
	}

	/** Marks an item the server keeps as read; one that came as a live message (no id) has nothing to mark. */
	public void markRead(String messageId) {
		if (messageId == null || messageId.length() == 0) {
			return;
		}
		iq("set", service(), "<read xmlns='urn:talkbridge:messages' id='" + esc(messageId) + "'/>");
	}

	// ---- rooms ------------------------------------------------------------------------------

	/** A page of the rooms whose name holds the part (see RoomSearch); a new search drops the one running. */
	public void searchRooms(String name, int max, int start, boolean hidePrivate) {
		// A new search replaces the pending one.
		roomSearch = new RoomSearch("rooms" + (++nextId), name, max, start, hidePrivate);
		send("<iq type='get' id='" + roomSearch.id + "' to='" + conference()
				+ "'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");
	}

	/** Joins a room (creating it when it does not exist), with the join password if one is set. */
	public void enterRoom(String name) {
		String password = MediaPlayer.getContext().joinPassword;
		send("<presence to='" + room(name) + "/" + esc(nick()) + "'><x xmlns='http://jabber.org/protocol/muc'>"
				+ (password != null ? "<password>" + esc(password) + "</password>" : "") + "</x></presence>");
	}

	/**
	 * The owner's configuration of a new room (its answer's id starts with "owner"), entered by
	 * anyone, or with a password by who gives it. A chat room is listed by the rooms service and
	 * kept when empty; a contact group's chat (a tab of that name) is neither.
	 */
	public void setPassword(String name, String password) {
		// "0" makes a contact group's chat unlisted and not kept when empty.
		String listed = MediaPlayer.getContext().getChatScreen().findById(name) instanceof ContactGroup ? "0" : "1";
		send("<iq type='set' id='owner" + (++nextId) + "' to='" + room(name) + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
				+ "<x xmlns='jabber:x:data' type='submit'>" + field("FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig")
				+ field("muc#roomconfig_roomname", name) + field("muc#roomconfig_publicroom", listed)
				+ field("muc#roomconfig_persistentroom", listed)
				+ field("muc#roomconfig_passwordprotectedroom", password != null ? "1" : "0")
				+ field("muc#roomconfig_roomsecret", password != null ? password : "") + "</x></query></iq>");
	}

	/**
	 * The room's occupants, to the listener: the server keeps them out of the room's disco#items,
	 * so the answer is made of the nicks the room's presences brought (the user's own left out).
	 */
	public void requestRoomMembers(String name) {
		final InputItem answer = new InputItem("iq");
		answer.attributes.put("type", "result");
		answer.attributes.put("from", room(name));
		InputItem query = new InputItem("query");
		query.attributes.put("xmlns", "http://jabber.org/protocol/disco#items");
		answer.children.addElement(query);
		ChatRoom chat = findRoom(name);
		// An unknown room gives an empty list.
		for (Enumeration e = chat != null ? chat.occupants.keys() : new Vector().elements(); e.hasMoreElements();) {
			InputItem item = new InputItem("item");
			item.attributes.put("name", e.nextElement());
			query.children.addElement(item);
		}
		// Built here but delivered later on the display's thread, like a server answer.
		later(new Runnable() {
			public void run() {
				(listener != null ? listener : MediaPlayer.getContext()).onResult(answer, 3);
			}
		});
	}

	public void requestKickCandidates(String name) {
		admin(name, "get", "role", "participant", null, null);
	}

	/** The occupants that can be banned (the members of an open room are none). */
	public void requestBanCandidates(String name) {
		admin(name, "get", "role", "participant", null, null);
	}

	public void requestAllowCandidates(String name) {
		admin(name, "get", "affiliation", "outcast", null, null);
	}

	public void requestGrantCandidates(String name) {
		admin(name, "get", "role", "participant", null, null);
	}

	public void kickUser(String name, String nick) {
		admin(name, "set", "role", "none", "nick", nick);
	}

	public void banUser(String name, String jid) {
		admin(name, "set", "affiliation", "outcast", "jid", jid);
	}

	public void allowUser(String name, String jid) {
		admin(name, "set", "affiliation", "none", "jid", jid);
	}

	public void grantModerator(String name, String nick) {
		admin(name, "set", "role", "moderator", "nick", nick);
	}

	// ---- profiles and search ----------------------------------------------------------------

	/**
	 * Finds users by name. The search service answers all at once; the session keeps the answer
	 * and gives it a page of SEARCH_PAGE at a time, the next one after the result named after.
	 */
	public void search(String query, int page, String after) {
		// A later page comes from the kept answer; page 0, or no kept answer, asks again.
		if (page > 0 && searchAnswer != null) {
			final InputItem next = searchPage(after);
			later(new Runnable() {
				public void run() {
					(listener != null ? listener : MediaPlayer.getContext()).onResult(next, 3);
				}
			});
			return;
		}
		searchAnswer = null;
		// the words go in as nick and as e-mail (the service fails a search without an e-mail)
		send("<iq type='set' id='search" + (++nextId) + "' to='search." + domain + "'><query xmlns='jabber:iq:search'><nick>"
				+ esc(query) + "</nick><email>" + esc(query) + "</email></query></iq>");
	}

	/** The page of the kept search answer after the result named after (from the first without). */
	private InputItem searchPage(String after) {
		InputItem found = InputHelper.find(searchAnswer, "query", "jabber:iq:search");
		Vector results = InputHelper.getResults(searchAnswer);
		int start = 0;
		// Starts after the last result named after, or at 0 when none is. With 23 results and
		// after being the 10th, the page holds results 11 to 20 and count is 23.
		for (int i = 0; after != null && i < results.size(); i++) {
			start = after.equals(((SearchItem) results.elementAt(i)).name) ? i + 1 : start;
		}
		InputItem page = new InputItem("iq");
		page.attributes.put("type", "result");
		InputItem query = new InputItem("query");
		query.attributes.put("xmlns", "jabber:iq:search");
		page.children.addElement(query);
		for (int i = start, n = 0; i < found.children.size() && n < SEARCH_PAGE; i++, n++) {
			query.children.addElement(found.children.elementAt(i));
		}
		InputItem set = new InputItem("set");
		set.attributes.put("xmlns", "http://jabber.org/protocol/rsm");
		InputItem first = new InputItem("first");
		first.attributes.put("index", String.valueOf(start));
		InputItem count = new InputItem("count");
		count.text = String.valueOf(results.size());
		set.children.addElement(first);
		set.children.addElement(count);
		query.children.addElement(set);
		return page;
	}

	/** Asks for a user's vCard. */
	public void requestProfile(String jid) {
		// The id starts with "vcard", so an error answer (no vCard) is dropped.
		send("<iq type='get' id='vcard" + (++nextId) + "'" + (jid != null ? " to='" + esc(jid) + "'" : "")
				+ "><vCard xmlns='vcard-temp'/></iq>");
	}

	/** Publishes the own vCard. */
	public void sendProfile(ProfileData p) {
		// Empty fields give a BDAY of "--".
		store("<vCard xmlns='vcard-temp'><NICKNAME>" + esc(nick()) + "</NICKNAME><BDAY>" + esc(p.year) + "-" + esc(p.month) + "-" + esc(p.day)
				+ "</BDAY><GENDER>" + esc(p.gender) + "</GENDER><ADR><CTRY>" + esc(p.country) + "</CTRY><REGION>"
				+ esc(p.region) + "</REGION><LOCALITY>" + esc(p.city) + "</LOCALITY></ADR></vCard>");
	}

	// ---- account settings kept on the server ------------------------------------------------

	public void requestPhoneSettings(String action, String number, String code, String pin) {
		String query = "<query xmlns='jabber:iq:private'><phone xmlns='talkbridge:phone'>"
				+ (number != null ? "<number>" + esc(number) + "</number>" : "") + "</phone></query>";
		if ("get".equals(action)) {
			iq("get", null, query);
		} else {
			store(query);
		}
	}

	public void requestBuzzSettings() {
		iq("get", null, "<query xmlns='jabber:iq:private'><buzz xmlns='talkbridge:buzz'/></query>");
	}

	public void requestEmailSettings() {
		iq("get", null, "<query xmlns='jabber:iq:private'><email xmlns='talkbridge:email'/></query>");
	}

	public void sendBuzzSettings(boolean receive) {
		store("<query xmlns='jabber:iq:private'><buzz xmlns='talkbridge:buzz'><x xmlns='jabber:x:data' type='submit'>"
				+ field("terima buzz", receive ? "1" : "0") + "</x></buzz></query>");
	}

	public void sendEmailSettings(String address) {
		store("<query xmlns='jabber:iq:private'><email xmlns='talkbridge:email'><address>" + esc(address)
				+ "</address></email></query>");
	}

	/** Asks a community gateway for its registration form (an error: no gateway runs there). */
	public void requestRegistration(String gateway) {
		iq("get", gateway, "<query xmlns='jabber:iq:register'/>");
	}

	/** Registers the user's id and password on another community with its gateway. */
	public void registerGateway(String gateway, String id, String password) {
		iq("set", gateway, "<query xmlns='jabber:iq:register'><username>" + esc(id) + "</username><password>"
				+ esc(password) + "</password></query>");
	}

	/** Asks whether a version newer than this one (the MIDlet-Version) can be had. */
	public void checkForUpdate() {
		iq("get", service(), "<update xmlns='urn:talkbridge:update' version='"
				+ esc(Nimbuzz.getInstance().getAppProperty("MIDlet-Version")) + "'/>");
	}

	// ---- invitations ------------------------------------------------------------------------

	public void inviteContacts(String[] numbers, String name, String language) {
		StringBuffer sb = new StringBuffer("<invite xmlns='urn:talkbridge:sms' lang='" + esc(language) + "' from='"
				+ esc(name) + "'>");
		for (int i = 0; i < numbers.length; i++) {
			sb.append("<number>").append(esc(numbers[i])).append("</number>");
		}
		iq("set", service(), sb.append("</invite>").toString());
	}

	public void requestLanguages(int mode) {
		iq("get", service(), "<languages xmlns='urn:talkbridge:sms'/>");
	}

	// ---- phone book backup ------------------------------------------------------------------

	public void backup() {
		iq("set", service(), "<backup xmlns='urn:talkbridge:phonebook'/>");
	}

	public void restore() {
		iq("get", service(), "<backup xmlns='urn:talkbridge:phonebook'/>");
	}

	/** The phone book entries of a running backup. */
	public void sendBackupEntries(Contact[] entries) {
		StringBuffer sb = new StringBuffer("<backup xmlns='urn:talkbridge:phonebook'>");
		for (int i = 0; i < entries.length; i++) {
			String[] numbers = entries[i].getPhoneNumbers();
			sb.append("<entry name='").append(esc(entries[i].getName())).append("'>");
			for (int n = 0; numbers != null && n < numbers.length; n++) {
				sb.append("<number>").append(esc(numbers[n])).append("</number>");
			}
			sb.append("</entry>");
		}
		iq("set", service(), sb.append("</backup>").toString());
	}

	public void removeNumber(String number) {
		iq("set", service(), "<remove xmlns='urn:talkbridge:phonebook'><number>" + esc(number) + "</number></remove>");
	}

	// ---- gallery and file transfer ----------------------------------------------------------

	/** The online gallery list of one media type ("all" for every file). */
	public void requestGallery(String type) {
		iq("get", service(), "<gallery xmlns='urn:talkbridge:gallery' type='" + esc(type) + "'/>");
	}

	public void downloadFile(String name) {
		iq("get", service(), "<file xmlns='urn:talkbridge:gallery' name='" + esc(name) + "'/>");
	}

	public void deleteFile(String name) {
		iq("set", service(), "<delete xmlns='urn:talkbridge:gallery' name='" + esc(name) + "'/>");
	}

	public void forward(Contact[] to, String name) {
		StringBuffer sb = new StringBuffer("<forward xmlns='urn:talkbridge:gallery' name='" + esc(name) + "'>");
		for (int i = 0; i < to.length; i++) {
			sb.append("<to>").append(esc(to[i].id)).append("</to>");
		}
		iq("set", service(), sb.append("</forward>").toString());
	}

	public void uploadFile(Contact[] to, String name, String size, String description, String requestId,
			boolean voice, long durationMs) {
		StringBuffer sb = new StringBuffer("<upload xmlns='urn:talkbridge:gallery' id='" + esc(requestId) + "' name='"
				+ esc(name) + "' size='" + esc(size) + "' voice='" + voice + "' duration='" + (durationMs + 500) / 1000 + "'>");
		if (description != null) {
			sb.append("<desc>").append(esc(description)).append("</desc>");
		}
		for (int i = 0; to != null && i < to.length; i++) {
			sb.append("<to>").append(esc(to[i].id)).append("</to>");
		}
		iq("set", service(), sb.append("</upload>").toString());
	}

	public void startUpload(String requestId) {
		iq("set", service(), "<start xmlns='urn:talkbridge:gallery' id='" + esc(requestId) + "'/>");
	}

	public void requestVoiceMessage(String name) {
		iq("get", service(), "<voice xmlns='urn:talkbridge:gallery' name='" + esc(name) + "'/>");
	}

	/** Accepts an in-band byte stream offer. */
	public void requestStream(String sid) {
		iq("result", service(), "<si xmlns='http://jabber.org/protocol/si' id='" + esc(sid) + "'/>");
	}

	public void replyOpen(String sid, boolean error) {
		ibbReply(sid, error);
	}

	public void replyData(String sid, boolean error) {
		ibbReply(sid, error);
	}

	public void replyClose(String sid, boolean error) {
		ibbReply(sid, error);
	}

	/** One chunk of an upload's bytes as an in-band stream packet. */
	public void sendBytes(String requestId, byte[] chunk, int seq) {
		send("<iq type='set' to='" + service() + "' id='d" + (++nextId) + "'><data xmlns='http://jabber.org/protocol/ibb' sid='"
				+ esc(requestId) + "' seq='" + (seq & 0xFFFF) + "'>" + base64(chunk) + "</data></iq>");
	}

	// ---- password recovery ------------------------------------------------------------------

	/**
	 * Asks the service to text the credentials of the account with that phone number: through
	 * this session when signed in, else through a guest session that ends with the answer. No
	 * answer within 30 s counts as a failed connection.
	 */
	public void requestRecovery(String phone, ScreenCallback callback) {
		// When signed in, this session carries the request; else a new guest session on the same
		// server.
		final MediaPlayer via = state == 3 ? this : new MediaPlayer(host, String.valueOf(port), domain);
		via.guest = via != this;
		// These are set under via's lock, where answerRecovery reads them.
		synchronized (via) {
			via.recoveryCallback = callback;
			via.recoveryNumber = phone;
			via.recoveryTimer = new Timer();
		}
		via.recoveryTimer.schedule(new TimerTask() {
			public void run() {
				via.answerRecovery(null);
			}
		}, 30000);
		// For a guest this waits in the outbox and goes out once the guest session is signed in.
		via.send("<iq type='set' id='recover' to='" + service() + "'><recover xmlns='urn:talkbridge:account'><number>"
				+ esc(phone) + "</number></recover></iq>");
		if (via.guest) {
			// openSession opens its socket in the calling thread, hence this thread. A refused
			// permission answers the recovery as failed.
			new Thread(new Runnable() {
				public void run() {
					try {
						via.openSession();
					} catch (SecurityException e) {
						via.answerRecovery(null);
					}
				}
			}).start();
		}
	}

	/**
	 * The answer to the recovery request goes to its form once, on the display's thread: sent,
	 * no account with that number (item-not-found), or (an error, or none: null) failed.
	 */
	void answerRecovery(final InputItem answer) {
		final ScreenCallback callback;
		final String number = recoveryNumber;
		synchronized (this) {
			callback = recoveryCallback;
			// Taken and cleared under the lock, so only the first of the answer, the timer and a
			// failure reaches the form.
			recoveryCallback = null;
			if (recoveryTimer != null) {
				recoveryTimer.cancel();
			}
		}
		if (callback == null) {
			return;
		}
		if (guest) {
			// A guest session ends with any answer.
			closeSession();
		}
		later(new Runnable() {
			public void run() {
				if (answer != null && !"error".equals(answer.getAttribute("type"))) {
					callback.onVerifyStarted(number);
				} else if (answer != null && InputHelper.getErrorCode(answer) == 404) {
					callback.onAccountMissing(number);
				} else {
					callback.onConnectFailed(number);
				}
			}
		});
	}

	// ---- stanzas ----------------------------------------------------------------------------

	private void ibbReply(String sid, boolean error) {
		send("<iq type='" + (error ? "error" : "result") + "' to='" + service() + "' id='" + esc(sid) + "'>"
				+ (error ? "<error type='cancel'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>" : "")
				+ "</iq>");
	}

	private void admin(String name, String type, String attr, String value, String key, String who) {
		iq(type, room(name), "<query xmlns='http://jabber.org/protocol/muc#admin'><item " + attr + "='" + value + "'"
				+ (key != null ? " " + key + "='" + esc(who) + "'" : "") + "/></query>");
	}

	private static String item(String jid, String alias, String[] groups, boolean remove) {
		StringBuffer sb = new StringBuffer("<item jid='").append(esc(jid)).append("'");
		if (remove) {
			return sb.append(" subscription='remove'/>").toString();
		}
		if (alias != null) {
			sb.append(" name='").append(esc(alias)).append("'");
		}
		sb.append(">");
		for (int i = 0; groups != null && i < groups.length; i++) {
			sb.append("<group>").append(esc(groups[i])).append("</group>");
		}
		return sb.append("</item>").toString();
	}

	private static String field(String var, String value) {
		return "<field var='" + var + "'><value>" + esc(value) + "</value></field>";
	}

	private void iq(String type, String to, String child) {
		send("<iq type='" + type + "' id='q" + (++nextId) + "'" + (to != null ? " to='" + esc(to) + "'" : "") + ">"
				+ child + "</iq>");
	}

	/** Stores data of the user's own on the server; no one waits for the answer. */
	private void store(String child) {
		// The id starts with "store", so receive drops the answer.
		send("<iq type='set' id='store" + (++nextId) + "'>" + child + "</iq>");
	}

	/** Sends a stanza now when signed in, else keeps it for then. */
	private synchronized void send(String xml) {
		// Not signed in, or a write failed: the stanza waits in the outbox. The outbox outlives a
		// session, so it goes out on the next sign-in.
		if (state == 3 && out != null) {
			try {
				write(xml);
				return;
			} catch (IOException e) {
				// the reader sees the broken stream and reports it
			}
		}
		outbox.addElement(xml);
	}

	private String nick() {
		Account account = MediaPlayer.getContext().getAccount();
		// Without an account the nick is "guest".
		return account != null ? account.username : "guest";
	}

	private String room(String name) {
		// Room names go lowercase.
		return (name != null ? name.toLowerCase() : "") + "@" + conference();
	}

	private String conference() {
		return "conference." + domain;
	}

	/** The services component, which answers what a plain XMPP server does not. */
	private String service() {
		return "services." + domain;
	}

	private static String base64(byte[] data) {
		String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
			// Three bytes form 24 bits, written as four 6-bit characters. A short last group is
			// padded with '=': 2 bytes give 3 characters and one '='.
			int n = (data[i] & 0xFF) << 16 | (i + 1 < data.length ? (data[i + 1] & 0xFF) << 8 : 0)
					| (i + 2 < data.length ? data[i + 2] & 0xFF : 0);
			sb.append(table.charAt(n >> 18 & 63)).append(table.charAt(n >> 12 & 63));
			sb.append(i + 1 < data.length ? table.charAt(n >> 6 & 63) : '=');
			sb.append(i + 2 < data.length ? table.charAt(n & 63) : '=');
		}
		return sb.toString();
	}

	private static String esc(String s) {
		if (s == null) {
			// A null value becomes empty text.
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// All five predefined XML entities are escaped, so the result fits text and attributes
			// in either quote.
			if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '&') {
				sb.append("&amp;");
			} else if (c == '\'') {
				sb.append("&apos;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
