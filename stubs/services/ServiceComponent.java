/*
 * STAND-IN: the app's own services, which no served chat server offers. A small XMPP component
 * (XEP-0114) joined to the local prosody through its component port; its data lives in memory.
 * It answers on services.<domain>: the online gallery (uploads, lists, download links, deletes,
 * forwards, voice messages streamed back in-band), phone-book backups, SMS invitations and
 * their languages, password recovery by SMS and the update check. It joins as the other
 * communities' gateways too (<network>.<domain>): accounts registered there meet each other by
 * their network ids. An SMS is not sent out of the machine: it is recorded in sms.log in the
 * data folder.
 *
 * Run: java ServiceComponent host port domain secret dataFolder httpPort [version url]
 * (server/run.sh starts it). version and url name the newest app version and its download.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ServiceComponent {

	static final String GALLERY = "urn:talkbridge:gallery";
	static final String IBB = "http://jabber.org/protocol/ibb";
	static final String SI = "http://jabber.org/protocol/si";
	/** The networks that have a gateway here. */
	static final String[] GATEWAYS = { "msn", "yahoo", "xmpp", "gtalk" };
	/** The invitation text in each language it can be sent in: {code, name, text}. */
	static final String[][] INVITATIONS = {
			{ "eng", "English", "%s invites you to chat on Talkbridge. Get the app on your phone: http://%s/" },
			{ "ind", "Bahasa Indonesia", "%s mengajak kamu chatting di Talkbridge. Ambil aplikasinya: http://%s/" },
			{ "deu", "Deutsch", "%s lädt dich zum Chat auf Talkbridge ein. Die App für dein Telefon: http://%s/" },
			{ "nld", "Nederlands", "%s nodigt je uit om te chatten op Talkbridge. Haal de app: http://%s/" } };

	static String host, domain, secret, dataFolder, latestVersion, latestUrl;
	static int port, httpPort;

	/** Per user (bare jid): Vector of StoredFile. */
	static final Hashtable galleries = new Hashtable();
	/** Uploads under way, by request id. */
	static final Hashtable uploads = new Hashtable();
	/** Streams sent back, by the id of the stanza that waits for its answer. */
	static final Hashtable streams = new Hashtable();
	/** Per user: the phone-book backup (an element holding the entries). */
	static final Hashtable backups = new Hashtable();

	public static void main(String[] args) throws Exception {
		host = args[0];
		port = Integer.parseInt(args[1]);
		domain = args[2];
		secret = args[3];
		dataFolder = args[4];
		httpPort = Integer.parseInt(args[5]);
		latestVersion = args.length > 6 ? args[6] : "";
		latestUrl = args.length > 7 ? args[7] : "";
		startDownloads();
		new Link("services." + domain, null).start();
		for (int i = 0; i < GATEWAYS.length; i++) {
			new Link(GATEWAYS[i] + "." + domain, new Gateway(GATEWAYS[i] + "." + domain)).start();
		}
	}

	// ---- services.<domain> ------------------------------------------------------------------

	static void serve(Link link, El iq) throws Exception {
		String type = iq.attr("type");
		String from = iq.attr("from");
		String user = bare(from);
		El p = iq.first();
		if (p == null) {
			if ("result".equals(type) || "error".equals(type)) {
				answered(link, iq);
			}
			return;
		}
		if ("result".equals(type) || "error".equals(type)) {
			answered(link, iq);
		} else if (!"iq".equals(iq.name)) {
			return;
		} else if ("recover".equals(p.name)) {
			recover(link, iq, p.childText("number"));
		} else if ("languages".equals(p.name)) {
			El list = new El("languages", p.ns);
			for (int i = 0; i < INVITATIONS.length; i++) {
				list.add(new El("language", null).set("code", INVITATIONS[i][0]).set("name", INVITATIONS[i][1]));
			}
			link.result(iq, list);
		} else if ("invite".equals(p.name)) {
			invite(link, iq, p);
		} else if ("update".equals(p.name)) {
			El answer = new El("update", p.ns);
			if (latestVersion.length() > 0 && compareVersions(latestVersion, p.attr("version")) > 0) {
				answer.set("version", latestVersion).set("url", latestUrl);
			}
			link.result(iq, answer);
		} else if ("backup".equals(p.name) || "remove".equals(p.name)) {
			phoneBook(link, iq, p, user);
		} else if ("read".equals(p.name)) {
			link.result(iq, null);
		} else if (GALLERY.equals(p.ns)) {
			gallery(link, iq, p, user);
		} else if ("data".equals(p.name) && IBB.equals(p.ns)) {
			receiveData(link, iq, p);
		} else {
			link.error(iq, "cancel", "feature-not-implemented", null);
		}
	}

	// ---- password recovery and invitations ---------------------------------------------------

	/** Texts the name and password of the account whose stored phone number is the one given. */
	static void recover(Link link, El iq, String number) throws IOException {
		String user = number != null ? findUserByPhone(number) : null;
		String password = user != null ? readStored("accounts", user, "password") : null;
		if (password == null) {
			link.error(iq, "cancel", "item-not-found", "Tidak ada akun dengan nomor ini.");
			return;
		}
		recordSms(number, "Talkbridge: nama " + user + ", password " + password);
		link.result(iq, null);
	}

	static void invite(Link link, El iq, El p) throws IOException {
		String[] invitation = null;
		for (int i = 0; i < INVITATIONS.length; i++) {
			if (INVITATIONS[i][0].equals(p.attr("lang"))) {
				invitation = INVITATIONS[i];
			}
		}
		Vector numbers = p.children("number");
		if (invitation == null || numbers.isEmpty()) {
			link.error(iq, "modify", "bad-request", invitation == null ? "Bahasa tidak dikenal." : "Tidak ada nomor.");
			return;
		}
		String sender = p.attr("from") != null && p.attr("from").length() > 0 ? p.attr("from") : node(iq.attr("from"));
		for (int i = 0; i < numbers.size(); i++) {
			recordSms(((El) numbers.elementAt(i)).text.trim(), String.format(invitation[2], sender, domain));
		}
		link.result(iq, null);
	}

	/** The user whose private storage holds this phone number, read from prosody's data folder. */
	static String findUserByPhone(String number) throws IOException {
		File[] files = new File(dataFolder, "data/" + encode(domain) + "/private").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String data = readFile(files[i]);
			int phone = data.indexOf("talkbridge:phone");
			if (phone != -1 && data.indexOf("\"" + number + "\"", phone) != -1 && files[i].getName().endsWith(".dat")) {
				return decode(files[i].getName().substring(0, files[i].getName().length() - 4));
			}
		}
		return null;
	}

	/** A string field of a user's record in one of prosody's stores. */
	static String readStored(String store, String user, String field) throws IOException {
		File file = new File(dataFolder, "data/" + encode(domain) + "/" + store + "/" + encode(user) + ".dat");
		if (!file.exists()) {
			return null;
		}
		String data = readFile(file);
		int key = data.indexOf("[\"" + field + "\"] = \"");
		if (key == -1) {
			return null;
		}
		int start = key + field.length() + 8;
		return data.substring(start, data.indexOf('"', start));
	}

	static synchronized void recordSms(String number, String text) throws IOException {
		OutputStream out = new FileOutputStream(new File(dataFolder, "sms.log"), true);
		out.write((number + "\t" + text + "\n").getBytes("UTF-8"));
		out.close();
	}

	/** Compares dotted version numbers; a missing one is the oldest. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b != null && b.length() > 0 ? b.split("\\.") : new String[0];
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? toInt(x[i]) : 0) - (i < y.length ? toInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	// ---- phone book --------------------------------------------------------------------------

	/**
	 * A backup request without entries is told to send them (status ready); one with entries
	 * replaces the stored backup; a get gives the backup back; remove drops the entries of a number.
	 */
	static void phoneBook(Link link, El iq, El p, String user) throws IOException {
		if ("remove".equals(p.name)) {
			El stored = (El) backups.get(user);
			for (int i = 0; stored != null && i < stored.kids.size(); i++) {
				El entry = (El) stored.kids.elementAt(i);
				for (int n = entry.kids.size() - 1; n >= 0; n--) {
					if (((El) entry.kids.elementAt(n)).text.trim().equals(p.childText("number"))) {
						entry.kids.removeElementAt(n);
					}
				}
				if (entry.kids.isEmpty()) {
					stored.kids.removeElementAt(i--);
				}
			}
			link.result(iq, null);
		} else if ("get".equals(iq.attr("type"))) {
			El answer = new El("backup", p.ns).set("action", "restore");
			El stored = (El) backups.get(user);
			if (stored == null) {
				link.error(iq, "cancel", "item-not-found", "Belum ada cadangan buku telpon.");
				return;
			}
			answer.kids = stored.kids;
			link.result(iq, answer);
		} else if (p.kids.isEmpty()) {
			link.result(iq, new El("backup", p.ns).set("action", "backup").set("status", "ready"));
		} else {
			backups.put(user, p);
			link.result(iq, new El("backup", p.ns).set("action", "backup"));
		}
	}

	// ---- gallery -----------------------------------------------------------------------------

	static class StoredFile {
		String name, type, from, date, desc, id;
		int duration;
		byte[] data;

		StoredFile copy() {
			StoredFile f = new StoredFile();
			f.name = name;
			f.type = type;
			f.from = from;
			f.date = date;
			f.desc = desc;
			f.duration = duration;
			f.data = data;
			f.id = Long.toString(System.nanoTime(), 36);
			return f;
		}

		El toElement(String ns) {
			El e = new El("file", ns).set("name", name).set("size", String.valueOf(data.length)).set("type", type)
					.set("from", from).set("date", date).set("duration", String.valueOf(duration));
			if (desc != null) {
				e.add(new El("desc", null).text(desc));
			}
			return e;
		}
	}

	static class Upload {
		StoredFile file = new StoredFile();
		String owner;
		int size;
		boolean ready;
		Vector to = new Vector();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
	}

	static Vector galleryOf(String user) {
		Vector files = (Vector) galleries.get(user);
		if (files == null) {
			galleries.put(user, files = new Vector());
		}
		return files;
	}

	static StoredFile findFile(String user, String name) {
		Vector files = galleryOf(user);
		for (int i = files.size() - 1; i >= 0; i--) {
			if (((StoredFile) files.elementAt(i)).name.equals(name)) {
				return (StoredFile) files.elementAt(i);
			}
		}
		return null;
	}

	static void gallery(Link link, El iq, El p, String user) throws IOException {
		String name = p.attr("name");
		if ("gallery".equals(p.name)) {
			String type = p.attr("type");
			El list = new El("gallery", GALLERY).set("type", type);
			Vector files = galleryOf(user);
			for (int i = 0; i < files.size(); i++) {
				StoredFile f = (StoredFile) files.elementAt(i);
				if (type == null || "all".equals(type) || type.equals(f.type)) {
					list.add(f.toElement(null));
				}
			}
			link.result(iq, list);
		} else if ("upload".equals(p.name)) {
			Upload u = new Upload();
			u.owner = user;
			u.size = toInt(p.attr("size"));
			u.file.name = name;
			u.file.desc = p.childText("desc");
			u.file.from = user;
			u.file.duration = toInt(p.attr("duration"));
			u.file.type = "true".equals(p.attr("voice")) ? "voicemessage" : typeOf(name);
			u.to = p.children("to");
			if (name == null || name.length() == 0 || u.size <= 0) {
				link.error(iq, "modify", "bad-request", "Berkas tidak sah.");
				return;
			}
			uploads.put(p.attr("id"), u);
			link.result(iq, new El("upload", GALLERY).set("id", p.attr("id")));
		} else if ("start".equals(p.name)) {
			Upload u = (Upload) uploads.get(p.attr("id"));
			if (u == null || !u.owner.equals(user)) {
				link.error(iq, "cancel", "item-not-found", "Unggahan tidak dikenal.");
				return;
			}
			u.ready = true;
			link.result(iq, new El("start", GALLERY).set("id", p.attr("id")));
		} else if ("file".equals(p.name) || "voice".equals(p.name) || "delete".equals(p.name)
				|| "forward".equals(p.name)) {
			StoredFile f = name != null ? findFile(user, name) : null;
			if (f == null) {
				link.error(iq, "cancel", "item-not-found", "Berkas tidak ada di galeri.");
			} else if ("file".equals(p.name)) {
				link.result(iq, new El("file", GALLERY).set("name", name).set("url",
						"http://" + host + ":" + httpPort + "/gallery/" + f.id + "/" + encode(name)));
			} else if ("voice".equals(p.name)) {
				offerStream(link, iq.attr("from"), f);
				link.result(iq, null);
			} else if ("delete".equals(p.name)) {
				galleryOf(user).removeElement(f);
				link.result(iq, new El("delete", GALLERY).set("name", name));
			} else {
				deliver(f, user, p.children("to"));
				link.result(iq, new El("forward", GALLERY).set("name", name));
			}
		} else {
			link.error(iq, "cancel", "feature-not-implemented", null);
		}
	}

	/** One packet of an upload's bytes: acknowledged, and the upload is stored once all came. */
	static void receiveData(Link link, El iq, El data) throws IOException {
		Upload u = (Upload) uploads.get(data.attr("sid"));
		if (u == null || !u.ready || !u.owner.equals(bare(iq.attr("from")))) {
			link.error(iq, "cancel", "item-not-found", null);
			return;
		}
		byte[] chunk = Base64.getDecoder().decode(data.text.trim());
		u.bytes.write(chunk);
		link.result(iq, null);
		String to = iq.attr("from");
		String push = u.bytes.size() < u.size ? "progress" : "complete";
		link.send(new El("iq", null).set("type", "set").set("to", to).set("id", "g" + System.nanoTime())
				.add(new El(push, GALLERY).set("id", data.attr("sid")).set("received", String.valueOf(u.bytes.size()))));
		if (u.bytes.size() >= u.size) {
			uploads.remove(data.attr("sid"));
			u.file.data = u.bytes.toByteArray();
			u.file.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			u.file.id = Long.toString(System.nanoTime(), 36);
			galleryOf(u.owner).addElement(u.file);
			deliver(u.file, u.owner, u.to);
		}
	}

	/** Puts a copy of the file in each recipient's gallery and tells them. */
	static void deliver(StoredFile f, String sender, Vector to) throws IOException {
		for (int i = 0; i < to.size(); i++) {
			String recipient = bare(((El) to.elementAt(i)).text.trim());
			StoredFile copy = f.copy();
			copy.from = sender;
			galleryOf(recipient).addElement(copy);
			services.send(new El("message", null).set("to", recipient).add(copy.toElement(GALLERY)));
		}
	}

	static String typeOf(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif")) {
			return "image";
		}
		if (n.endsWith(".amr") || n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".mid")) {
			return "audio";
		}
		if (n.endsWith(".3gp") || n.endsWith(".mp4")) {
			return "video";
		}
		return "other";
	}

	// ---- streams sent back -------------------------------------------------------------------

	/** A stream under way: the file, the block size and the next packet. */
	static class Stream {
		String to, sid;
		byte[] data;
		int next;
		boolean opened;
	}

	static void offerStream(Link link, String to, StoredFile f) throws IOException {
		Stream s = new Stream();
		s.to = to;
		s.data = f.data;
		s.sid = "s" + System.nanoTime();
		streams.put(s.sid, s);
		link.send(new El("iq", null).set("type", "set").set("to", to).set("id", s.sid)
				.add(new El("si", SI).set("id", s.sid).add(new El("file", null).set("name", f.name)
						.set("size", String.valueOf(f.data.length)))));
	}

	/** Block size of the packets sent back. */
	static final int BLOCK = 2048;

	/** An answer from a user: the next step of the stream it answers, or its end on an error. */
	static void answered(Link link, El iq) throws IOException {
		El si = iq.find("si", SI);
		String id = si != null ? si.attr("id") : iq.attr("id");
		Stream s = (Stream) streams.remove(id);
		if (s == null || "error".equals(iq.attr("type"))) {
			return;
		}
		El step;
		String next = s.sid + "-" + s.next + (s.opened ? "" : "o");
		if (!s.opened) {
			s.opened = true;
			step = new El("open", IBB).set("sid", s.sid).set("block-size", String.valueOf(BLOCK)).set("stanza", "iq");
		} else if (s.next * BLOCK < s.data.length) {
			int from = s.next * BLOCK;
			byte[] block = new byte[Math.min(BLOCK, s.data.length - from)];
			System.arraycopy(s.data, from, block, 0, block.length);
			step = new El("data", IBB).set("sid", s.sid).set("seq", String.valueOf(s.next & 0xFFFF))
					.text(Base64.getEncoder().encodeToString(block));
			s.next++;
		} else {
			link.send(new El("iq", null).set("type", "set").set("to", s.to).set("id", next)
					.add(new El("close", IBB).set("sid", s.sid)));
			return;
		}
		streams.put(next, s);
		link.send(new El("iq", null).set("type", "set").set("to", s.to).set("id", next).add(step));
	}

	// ---- download links ----------------------------------------------------------------------

	static void startDownloads() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		server.createContext("/gallery/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String[] parts = exchange.getRequestURI().getPath().split("/");
				StoredFile found = null;
				synchronized (ServiceComponent.class) {
					for (Enumeration e = galleries.elements(); found == null && e.hasMoreElements();) {
						Vector files = (Vector) e.nextElement();
						for (int i = 0; i < files.size(); i++) {
							StoredFile f = (StoredFile) files.elementAt(i);
							found = parts.length > 2 && f.id.equals(parts[2]) ? f : found;
						}
					}
				}
				byte[] body = found != null ? found.data : "not found".getBytes("UTF-8");
				exchange.sendResponseHeaders(found != null ? 200 : 404, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	// ---- gateways ----------------------------------------------------------------------------

	/**
	 * A gateway to another network. An account registers its id on that network (jabber:iq:register)
	 * and is then known here by it; a contact on the network is <id with @ as %>@<gateway>. A
	 * contact is approved when some account registered that id; its presence is that account's
	 * presence to the gateway, and messages to it go to that account.
	 */
	static class Gateway {
		final String jid;
		/** user (bare jid) -> network id, and back. */
		final Hashtable ids = new Hashtable();
		final Hashtable users = new Hashtable();
		/** user -> the last presence it sent the gateway (null: offline). */
		final Hashtable presences = new Hashtable();
		/** network id -> Vector of users subscribed to it. */
		final Hashtable watchers = new Hashtable();
		Link link;

		Gateway(String jid) {
			this.jid = jid;
		}

		String contactJid(String networkId) {
			return networkId.replace('@', '%') + "@" + jid;
		}

		void handle(El stanza) throws IOException {
			String from = stanza.attr("from");
			String user = bare(from);
			String to = stanza.attr("to");
			String type = stanza.attr("type");
			String target = to != null && to.indexOf('@') != -1 ? node(to).replace('%', '@') : null;
			if ("iq".equals(stanza.name)) {
				El q = stanza.find("query", "jabber:iq:register");
				if (q == null || target != null) {
					if ("get".equals(type) || "set".equals(type)) {
						link.error(stanza, "cancel", "service-unavailable", null);
					}
				} else if ("get".equals(type)) {
					El form = new El("query", q.ns).add(new El("instructions", null).text("Id dan password jaringan."))
							.add(new El("username", null)).add(new El("password", null));
					if (ids.get(user) != null) {
						form.add(new El("registered", null));
					}
					link.result(stanza, form);
				} else if ("set".equals(type)) {
					register(stanza, q, user);
				}
			} else if ("presence".equals(stanza.name)) {
				presence(stanza, from, user, type, target);
			} else if ("message".equals(stanza.name) && target != null && users.get(target) != null
					&& ids.get(user) != null) {
				El relay = new El("message", null).set("type", stanza.attr("type"))
						.set("from", contactJid((String) ids.get(user))).set("to", (String) users.get(target));
				relay.kids = stanza.kids;
				link.send(relay);
			} else if ("message".equals(stanza.name) && !"error".equals(type)) {
				El error = new El("message", null).set("type", "error").set("to", from).set("from", to);
				error.add(errorElement("cancel", "item-not-found", "Kontak tidak ada di jaringan ini."));
				link.send(error);
			}
		}

		void register(El iq, El q, String user) throws IOException {
			String id = q.childText("username");
			if (q.child("remove") != null) {
				users.remove(ids.remove(user));
				link.result(iq, null);
				return;
			}
			// The password is only checked for being present and is then dropped, so nothing signs
			// in to the other network with it. An XEP-0100 gateway, by contrast, uses the
			// registered id and password to log in to the legacy service.
			if (id == null || id.length() == 0 || q.childText("password") == null || q.childText("password").length() == 0) {
				link.error(iq, "modify", "not-acceptable", "Id dan password harus diisi.");
				return;
			}
			String holder = (String) users.get(id);
			if (holder != null && !holder.equals(user)) {
				link.error(iq, "cancel", "conflict", "Id ini sudah dipakai.");
				return;
			}
			if (ids.get(user) != null) {
				users.remove(ids.get(user));
			}
			ids.put(user, id);
			users.put(id, user);
			link.result(iq, null);
			// the gateway asks to see the account's presence, which tells when the id is online
			link.send(new El("presence", null).set("type", "subscribe").set("to", user).set("from", jid));
			link.send(new El("presence", null).set("to", user).set("from", jid));
		}

		void presence(El p, String from, String user, String type, String target) throws IOException {
			if (target == null) {
				// the account's own presence to the gateway
				if ("subscribe".equals(type)) {
					link.send(new El("presence", null).set("type", "subscribed").set("to", user).set("from", jid));
				} else if ("probe".equals(type)) {
					link.send(new El("presence", null).set("to", user).set("from", jid));
				} else if (type == null || "unavailable".equals(type)) {
					if (type == null) {
						presences.put(user, p);
					} else {
						presences.remove(user);
					}
					String id = (String) ids.get(user);
					Vector w = id != null ? (Vector) watchers.get(id) : null;
					for (int i = 0; w != null && i < w.size(); i++) {
						sendPresence(id, (String) w.elementAt(i));
					}
				}
				return;
			}
			// A subscription to a registered id is approved at once, without asking the account
			// that holds it. Through an XEP-0100 gateway, the request goes to the contact on the
			// legacy network, and that contact's answer decides it.
			if ("subscribe".equals(type) && users.get(target) != null) {
				Vector w = (Vector) watchers.get(target);
				if (w == null) {
					watchers.put(target, w = new Vector());
				}
				if (!w.contains(user)) {
					w.addElement(user);
				}
				link.send(new El("presence", null).set("type", "subscribed").set("to", user).set("from", contactJid(target)));
				sendPresence(target, user);
			} else if ("probe".equals(type) && users.get(target) != null) {
				sendPresence(target, user);
			} else if ("unsubscribe".equals(type) && watchers.get(target) != null) {
				((Vector) watchers.get(target)).removeElement(user);
			}
		}

		/** The presence of the account registered as id, sent to a watcher. */
		void sendPresence(String id, String watcher) throws IOException {
			El last = (El) presences.get(users.get(id));
			El p = new El("presence", null).set("to", watcher).set("from", contactJid(id) + "/gateway");
			if (last == null) {
				p.set("type", "unavailable");
			} else {
				for (int i = 0; i < last.kids.size(); i++) {
					El k = (El) last.kids.elementAt(i);
					if ("show".equals(k.name) || "status".equals(k.name)) {
						p.add(k);
					}
				}
			}
			link.send(p);
		}
	}

	// ---- the component connection ------------------------------------------------------------

	static Link services;

	/** One component connection to prosody, for one address. */
	static class Link extends Thread {
		final String jid;
		final Gateway gateway;
		OutputStream out;

		Link(String jid, Gateway gateway) {
			this.jid = jid;
			this.gateway = gateway;
			if (gateway != null) {
				gateway.link = this;
			} else {
				services = this;
			}
		}

		public void run() {
			try {
				Socket socket = new Socket(host, port);
				out = socket.getOutputStream();
				write("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
						+ jid + "'>");
				XMLInputFactory factory = XMLInputFactory.newInstance();
				XMLStreamReader reader = factory.createXMLStreamReader(socket.getInputStream(), "UTF-8");
				reader.nextTag();
				String streamId = reader.getAttributeValue(null, "id");
				write("<handshake>" + sha1(streamId + secret) + "</handshake>");
				while (reader.hasNext()) {
					if (reader.next() == XMLStreamConstants.START_ELEMENT) {
						El stanza = El.read(reader);
						try {
							synchronized (ServiceComponent.class) {
								if (gateway != null) {
									gateway.handle(stanza);
								} else if (!"handshake".equals(stanza.name)) {
									serve(this, stanza);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				System.err.println(jid + ": " + e);
				System.exit(1);
			}
		}

		synchronized void write(String xml) throws IOException {
			out.write(xml.getBytes("UTF-8"));
			out.flush();
		}

		void send(El stanza) throws IOException {
			if (stanza.attr("from") == null) {
				stanza.set("from", jid);
			}
			write(stanza.toString());
		}

		void result(El iq, El payload) throws IOException {
			El answer = new El("iq", null).set("type", "result").set("to", iq.attr("from")).set("id", iq.attr("id"))
					.set("from", iq.attr("to"));
			send(payload != null ? answer.add(payload) : answer);
		}

		void error(El iq, String type, String condition, String text) throws IOException {
			El answer = new El("iq", null).set("type", "error").set("to", iq.attr("from")).set("id", iq.attr("id"))
					.set("from", iq.attr("to"));
			if (iq.first() != null) {
				answer.add(iq.first());
			}
			send(answer.add(errorElement(type, condition, text)));
		}
	}

	static El errorElement(String type, String condition, String text) {
		String ns = "urn:ietf:params:xml:ns:xmpp-stanzas";
		El error = new El("error", null).set("type", type).add(new El(condition, ns));
		return text != null ? error.add(new El("text", ns).text(text)) : error;
	}

	// ---- elements ----------------------------------------------------------------------------

	/** An XML element: name, namespace, attributes, child elements and text. */
	static class El {
		String name, ns, text = "";
		Hashtable attrs = new Hashtable();
		Vector attrOrder = new Vector();
		Vector kids = new Vector();

		El(String name, String ns) {
			this.name = name;
			this.ns = ns;
		}

		static El read(XMLStreamReader r) throws Exception {
			String ns = r.getNamespaceURI();
			El e = new El(r.getLocalName(), "jabber:component:accept".equals(ns) ? null : ns);
			for (int i = 0; i < r.getAttributeCount(); i++) {
				e.set(r.getAttributeLocalName(i), r.getAttributeValue(i));
			}
			StringBuffer text = new StringBuffer();
			for (int ev = r.next(); ev != XMLStreamConstants.END_ELEMENT; ev = r.next()) {
				if (ev == XMLStreamConstants.START_ELEMENT) {
					e.kids.addElement(read(r));
				} else if (ev == XMLStreamConstants.CHARACTERS) {
					text.append(r.getText());
				}
			}
			e.text = text.toString();
			return e;
		}

		String attr(String key) {
			return (String) attrs.get(key);
		}

		El set(String key, String value) {
			if (value != null) {
				if (!attrs.containsKey(key)) {
					attrOrder.addElement(key);
				}
				attrs.put(key, value);
			}
			return this;
		}

		El add(El kid) {
			kids.addElement(kid);
			return this;
		}

		El text(String t) {
			text = t;
			return this;
		}

		El first() {
			return kids.isEmpty() ? null : (El) kids.elementAt(0);
		}

		El child(String n) {
			for (int i = 0; i < kids.size(); i++) {
				if (((El) kids.elementAt(i)).name.equals(n)) {
					return (El) kids.elementAt(i);
				}
			}
			return null;
		}

		Vector children(String n) {
			Vector v = new Vector();
			for (int i = 0; i < kids.size(); i++) {
				if (((El) kids.elementAt(i)).name.equals(n)) {
					v.addElement(kids.elementAt(i));
				}
			}
			return v;
		}

		String childText(String n) {
			El c = child(n);
			return c != null ? c.text.trim() : null;
		}

		El find(String n, String namespace) {
			for (int i = 0; i < kids.size(); i++) {
				El k = (El) kids.elementAt(i);
				if (k.name.equals(n) && namespace.equals(k.ns)) {
					return k;
				}
			}
			return null;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer("<").append(name);
			if (ns != null && ns.length() > 0) {
				sb.append(" xmlns='").append(esc(ns)).append("'");
			}
			for (int i = 0; i < attrOrder.size(); i++) {
				String key = (String) attrOrder.elementAt(i);
				sb.append(' ').append(key).append("='").append(esc(attr(key))).append("'");
			}
			if (kids.isEmpty() && text.length() == 0) {
				return sb.append("/>").toString();
			}
			sb.append('>').append(esc(text));
			for (int i = 0; i < kids.size(); i++) {
				sb.append(kids.elementAt(i));
			}
			return sb.append("</").append(name).append('>').toString();
		}
	}

	// ---- helpers -----------------------------------------------------------------------------

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	static String bare(String jid) {
		return jid != null && jid.indexOf('/') != -1 ? jid.substring(0, jid.indexOf('/')) : jid;
	}

	static String node(String jid) {
		return jid != null && jid.indexOf('@') != -1 ? jid.substring(0, jid.indexOf('@')) : jid;
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Names in prosody's data folder: characters other than letters and digits as %xx. */
	static String encode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) && c < 128) {
				sb.append(c);
			} else {
				sb.append('%').append(Integer.toHexString(0x100 | c).substring(1));
			}
		}
		return sb.toString();
	}

	static String decode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '%' && i + 2 < s.length()) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	static String readFile(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		byte[] data = new byte[(int) f.length()];
		int n = 0;
		while (n < data.length) {
			int r = in.read(data, n, data.length - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		in.close();
		return new String(data, 0, n, "UTF-8");
	}

	static String sha1(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < d.length; i++) {
			sb.append(Integer.toHexString(0x100 | (d[i] & 0xFF)).substring(1));
		}
		return sb.toString();
	}
}
