package unnamed;

import java.util.Vector;

/**
 * The XMPP session: server address from the app properties, the listener that gets request
 * results, the listeners of connection events and the requests the screens make. Each request is
 * written as the XMPP stanza it stands for and queued in the outbox; the socket that sends the
 * outbox (Connector "socket://host:port", answers read with kXML2) is opened by openSession.
 */
public class MediaPlayer {

	/** Service-discovery features of a client that takes voice calls. */
	public static final String CALL_CAPABILITY = "http://www.google.com/xmpp/protocol/voice/v1";
	public static final String VOICE_CAPABILITY = "urn:xmpp:jingle:apps:rtp:audio";
	/** Profile fields a contact may carry, as filter keys. */
	public static final String FIELD_NAME = "FN";
	public static final String FIELD_NICK = "NICKNAME";
	public static final String FIELD_PHONE = "TEL";

	private static boolean busy;
	/** The controller, set when it starts. */
	static AppController context;

	final String host;
	final int port;
	final String domain;
	/** Register the account in-band before signing in. */
	boolean register;
	/** 1 socket, 2 HTTP polling. */
	int connectionType = 1;
	Vector connectionListeners = new Vector();
	/** The stanzas waiting to be sent, oldest first. */
	final Vector outbox = new Vector();

	private KeyEventListener listener;
	private ScreenCallback recoveryCallback;
	private Connection connection;
	private int state;
	private boolean connecting;
	private int nextId;

	public MediaPlayer(String host, String port, String domain) {
		this.host = host != null ? host : "127.0.0.1";
		int p = 5222;
		try {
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
	public static Connection createConnection(MediaPlayer session) {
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

	/** Opens the stream to the server (registering first for a new account). */
	public void openSession() {
		state = 1;
		connecting = true;
		send("<?xml version='1.0'?><stream:stream to='" + domain
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		Account account = MediaPlayer.getContext().getAccount();
		if (register && account != null) {
			iq("set", null, "<query xmlns='jabber:iq:register'><username>" + esc(account.username)
					+ "</username><password>" + esc(account.password) + "</password></query>");
		}
	}

	public void closeSession() {
		boolean wasOpen = state != 0;
		if (wasOpen) {
			send("</stream:stream>");
		}
		state = 0;
		connecting = false;
		busy = false;
		if (wasOpen) {
			for (int i = 0; i < connectionListeners.size(); i++) {
				((CommandListener2) connectionListeners.elementAt(i)).onConnectionEvent(6);
			}
		}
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
			String s = show == 2 ? "<show>away</show>" : show == 4 ? "<show>dnd</show>" : "";
			send("<presence>" + s + (priority != null ? "<priority>" + esc(priority) + "</priority>" : "")
					+ "</presence>");
		} else {
			String kind = type == 5 ? "subscribe" : type == 6 ? "unsubscribe" : type == 7 ? "subscribed" : "unsubscribed";
			send("<presence to='" + esc(jid) + "' type='" + kind + "'/>");
		}
	}

	/** Sets a roster item (alias, groups) or removes it (action 4). */
	public void sendRosterUpdate(String jid, String alias, int action, String[] groups) {
		iq("set", null, "<query xmlns='jabber:iq:roster'>" + item(jid, alias, groups, action == 4) + "</query>");
	}

	public void updateGroups(String[] ids, String[] aliases, String[][] groups) {
		StringBuffer sb = new StringBuffer("<query xmlns='jabber:iq:roster'>");
		for (int i = 0; i < ids.length; i++) {
			sb.append(item(ids[i], aliases[i], groups[i], false));
		}
		iq("set", null, sb.append("</query>").toString());
	}

	/** Asks for the roster (contact-list sync). */
	public void synchronizeContacts() {
		iq("get", null, "<query xmlns='jabber:iq:roster'/>");
	}

	/** Sends contacts to someone (roster item exchange). */
	public void sendContacts(Contact[] items, Contact to) {
		StringBuffer sb = new StringBuffer("<x xmlns='http://jabber.org/protocol/rosterx'>");
		for (int i = 0; i < items.length; i++) {
			sb.append("<item action='add' jid='").append(esc(items[i].id)).append("' name='")
					.append(esc(items[i].name)).append("'/>");
		}
		send("<message to='" + esc(to.id) + "'>" + sb.append("</x></message>").toString());
	}

	// ---- chat -------------------------------------------------------------------------------

	/** 11 message, 12 typing, 13 buzz, 14 paused, 15 gone. */
	public void sendChatEvent(Contact to, String text, int type, boolean b) {
		String child = type == 13 ? "<attention xmlns='urn:xmpp:attention:0'/>"
				: "<" + (type == 12 ? "composing" : type == 14 ? "paused" : type == 15 ? "gone" : "active")
						+ " xmlns='http://jabber.org/protocol/chatstates'/>";
		String body = (type == 11 || type == 13) && text != null ? "<body>" + esc(text) + "</body>" : "";
		send("<message to='" + esc(to.id) + "' type='" + (type == 13 ? "headline" : "chat") + "'>" + body + child
				+ "</message>");
	}

	/** A message to a group chat or room, both rooms of the conference service. */
	public void sendGroupMessage(String group, String text) {
		if (text != null) {
			send("<message to='" + room(group) + "' type='groupchat'><body>" + esc(text) + "</body></message>");
		}
	}

	/** Invites contacts to the selected group chat; those already in it are skipped. */
	public void sendGroupInvite(Vector members, String[] jids) {
		Object chat = MediaPlayer.getContext().getSelection().getSelected();
		String group = chat instanceof ContactGroup ? ((ContactGroup) chat).groupId
				: chat instanceof ChatRoom ? ((ChatRoom) chat).name : null;
		StringBuffer sb = new StringBuffer("<x xmlns='http://jabber.org/protocol/muc#user'>");
		for (int i = 0; i < jids.length; i++) {
			boolean member = false;
			for (int m = 0; members != null && m < members.size(); m++) {
				member |= ((Contact) members.elementAt(m)).matches(jids[i]);
			}
			if (!member) {
				sb.append("<invite to='").append(esc(jids[i])).append("'/>");
			}
		}
		send("<message to='" + room(group) + "'>" + sb.append("</x></message>").toString());
	}

	public void leaveGroup(String group) {
		send("<presence to='" + room(group) + "/" + esc(nick()) + "' type='unavailable'/>");
	}

	public void markRead(String messageId) {
		iq("set", service(), "<read xmlns='urn:talkbridge:messages' id='" + esc(messageId) + "'/>");
	}

	// ---- rooms ------------------------------------------------------------------------------

	public void searchRooms(String name, int max, int start, boolean hidePrivate) {
		iq("get", conference(), "<query xmlns='http://jabber.org/protocol/disco#items'><set xmlns='http://jabber.org/protocol/rsm'><max>"
				+ max + "</max><index>" + start + "</index></set>" + (name != null ? "<name>" + esc(name) + "</name>" : "")
				+ (hidePrivate ? "<public/>" : "") + "</query>");
	}

	/** Joins a room (creating it when it does not exist), with the join password if one is set. */
	public void enterRoom(String name) {
		String password = MediaPlayer.getContext().joinPassword;
		send("<presence to='" + room(name) + "/" + esc(nick()) + "'><x xmlns='http://jabber.org/protocol/muc'>"
				+ (password != null ? "<password>" + esc(password) + "</password>" : "") + "</x></presence>");
	}

	/** Room configuration: public, or members with a password. */
	public void setPassword(String name, String password) {
		iq("set", room(name), "<query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>"
				+ field("muc#roomconfig_passwordprotectedroom", password != null ? "1" : "0")
				+ (password != null ? field("muc#roomconfig_roomsecret", password) : "") + "</x></query>");
	}

	public void requestRoomMembers(String name) {
		iq("get", room(name), "<query xmlns='http://jabber.org/protocol/disco#items'/>");
	}

	public void requestKickCandidates(String name) {
		admin(name, "get", "role", "participant", null, null);
	}

	public void requestBanCandidates(String name) {
		admin(name, "get", "affiliation", "member", null, null);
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

	public void search(String query, int page, String after) {
		iq("set", "search." + domain, "<query xmlns='jabber:iq:search'><nick>" + esc(query) + "</nick>"
				+ (page > 0 && after != null ? "<set xmlns='http://jabber.org/protocol/rsm'><after>" + esc(after)
						+ "</after></set>" : "") + "</query>");
	}

	/** Asks for a user's vCard. */
	public void requestProfile(String jid) {
		iq("get", jid, "<vCard xmlns='vcard-temp'/>");
	}

	/** Publishes the own vCard. */
	public void sendProfile(ProfileData p) {
		iq("set", null, "<vCard xmlns='vcard-temp'><BDAY>" + esc(p.year) + "-" + esc(p.month) + "-" + esc(p.day)
				+ "</BDAY><GENDER>" + esc(p.gender) + "</GENDER><ADR><CTRY>" + esc(p.country) + "</CTRY><REGION>"
				+ esc(p.region) + "</REGION><LOCALITY>" + esc(p.city) + "</LOCALITY></ADR></vCard>");
	}

	// ---- account settings kept on the server ------------------------------------------------

	public void requestPhoneSettings(String action, String number, String code, String pin) {
		iq("get".equals(action) ? "get" : "set", null, "<query xmlns='jabber:iq:private'><phone xmlns='talkbridge:phone'>"
				+ (number != null ? "<number>" + esc(number) + "</number>" : "") + "</phone></query>");
	}

	public void requestBuzzSettings() {
		iq("get", null, "<query xmlns='jabber:iq:private'><buzz xmlns='talkbridge:buzz'/></query>");
	}

	public void requestEmailSettings() {
		iq("get", null, "<query xmlns='jabber:iq:private'><email xmlns='talkbridge:email'/></query>");
	}

	public void checkForUpdate() {
		iq("get", service(), "<update xmlns='urn:talkbridge:update'/>");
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
	public void setContacts(Contact[] entries) {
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
				+ esc(name) + "' size='" + esc(size) + "' voice='" + voice + "' duration='" + durationMs + "'>");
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

	/** Asks the server to text the credentials of the account with that phone number. */
	public void requestRecovery(String phone, ScreenCallback callback) {
		recoveryCallback = callback;
		iq("set", service(), "<recover xmlns='urn:talkbridge:account'><number>" + esc(phone) + "</number></recover>");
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

	private void send(String xml) {
		outbox.addElement(xml);
	}

	private String nick() {
		Account account = MediaPlayer.getContext().getAccount();
		return account != null ? account.username : "guest";
	}

	private String room(String name) {
		return (name != null ? name.toLowerCase() : "") + "@" + conference();
	}

	private String conference() {
		return "conference." + domain;
	}

	/** The stand-in component that answers what no served server does. */
	private String service() {
		return "services." + domain;
	}

	private static String base64(byte[] data) {
		String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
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
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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
