package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * The session's line to the server, its bytes both ways added to the data counter: a socket
 * ("socket://host:port"), or for the HTTP connection type XMPP over BOSH (XEP-0124, XEP-0206) at
 * an http:// address. Over BOSH what the session writes goes out in the bodies of HTTP POSTs and
 * the stanzas of the answers come back as one stream, so the session reads and writes the same
 * stanzas either way: a stream header it writes opens the BOSH session (or restarts the stream
 * after SASL) and is answered with a header of its own, "</stream:stream>" ends the session. Two
 * threads send the requests: one is held by the server until it has stanzas, the other carries
 * what the session wrote. Over BOSH the counter counts the HTTP bodies.
 */
final class Transport extends InputStream implements StreamConnection, Runnable {

	private static final String HEADER = "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";
	private static final String XBOSH = " xmpp:version='1.0' xmlns:xmpp='urn:xmpp:xbosh'";

	private final DataCounter counter;
	private StreamConnection socket;
	private InputStream socketIn;
	private OutputStream socketOut;
	/** The BOSH address; null over a socket. */
	private String url;
	/** The host the stream header names, and the session id the server gave. */
	private String to;
	private String sid;
	/**
	 * The first request id is the clock modulo 10^9, so it starts below 1,000,000,000 and grows by
	 * one for each body.
	 */
	private long rid = System.currentTimeMillis() % 1000000000L;
	/** Stanzas written and not sent yet. */
	private final StringBuffer pending = new StringBuffer();
	/** The stanzas received and not read yet, from pos on. */
	private byte[] input = new byte[0];
	private int pos;
	private boolean restart;
	private boolean closed;
	/** Requests waiting for their answers. */
	private int open;
	private IOException failure;

	/** Opens the socket at once (a refused permission reaches the caller); a BOSH session starts with the first header. */
	Transport(String address, DataCounter counter) throws IOException {
		this.counter = counter;
		if (address != null && address.startsWith("socket:")) {
			socket = (StreamConnection) Connector.open(address);
			socketIn = socket.openInputStream();
			socketOut = socket.openOutputStream();
		} else {
			url = address;
			// There are two request threads: one can be held by the server while the other carries
			// what the session wrote.
			new Thread(this).start();
			new Thread(this).start();
		}
	}

	private synchronized void count(int sent, int received) {
		counter.bytesSent += sent;
		counter.bytesReceived += received;
	}

	// ---- the stream of the stanzas ----------------------------------------------------------

	public int read() throws IOException {
		byte[] b = new byte[1];
		// The & 0xff makes byte 0xFF read as 255, since -1 means the end of the stream.
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (socket != null) {
			int n = socketIn.read(b, off, len);
			// The -1 for end of stream is not subtracted from the counter.
			count(0, Math.max(n, 0));
			return n;
		}
		synchronized (this) {
			try {
				// Bytes already received are handed out even after a close or failure; the failure
				// is thrown only once they are read.
				while (pos == input.length && failure == null && !closed) {
					wait();
				}
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
			if (pos == input.length) {
				if (failure != null) {
					throw failure;
				}
				return -1;
			}
			int n = Math.min(len, input.length - pos);
			System.arraycopy(input, pos, b, off, n);
			pos += n;
			return n;
		}
	}

	/** What the session wrote, sent when it flushes. */
	public OutputStream openOutputStream() {
		return new ByteArrayOutputStream() {
			public void flush() throws IOException {
				send(toByteArray());
				// The buffer is emptied after sending, so nothing goes out twice.
				reset();
			}
		};
	}

	private void send(byte[] data) throws IOException {
		if (socket != null) {
			socketOut.write(data);
			socketOut.flush();
			count(data.length, 0);
			return;
		}
		String xml = new String(data, "UTF-8");
		String last = null;
		synchronized (this) {
			int i = xml.indexOf("<stream:stream");
			// The header is never sent. It is answered at once from HEADER, and when a session id
			// already exists it starts a restart request instead.
			if (i >= 0) {
				int end = xml.indexOf('>', i);
				to = attribute(xml.substring(i, end), "to");
				restart = sid != null;
				received(HEADER);
				xml = xml.substring(end + 1);
			}
			i = xml.indexOf("</stream:stream>");
			pending.append(qualified(i >= 0 ? xml.substring(0, i) : xml));
			// A terminate goes out only for a session that has an id; closed then stops next from
			// building more bodies.
			if (i >= 0 && sid != null) {
				last = body(" type='terminate'", pending.toString());
				closed = true;
			}
			// This wakes the request threads waiting in next.
			notifyAll();
		}
		// the end is sent at once, before the phone may leave the application
		if (last != null) {
			post(last);
		}
	}

	/**
	 * The stanzas, each in the client namespace, as the stream header gives it over the socket:
	 * in a body they would take the body's. The session escapes '<' and '>' in texts and values.
	 */
	private static String qualified(String xml) {
		StringBuffer sb = new StringBuffer(xml);
		int depth = 0;
		for (int i = xml.indexOf('<'); i >= 0; i = xml.indexOf('<', i + 1)) {
			int end = xml.indexOf('>', i);
			// A closing tag steps out one level.
			if (xml.charAt(i + 1) == '/') {
				depth--;
			} else if (depth++ == 0 && xml.substring(i, end).indexOf(" xmlns=") < 0) {
				int name = i + 1;
				while (" />".indexOf(xml.charAt(name)) < 0) {
					name++;
				}
				// Every insert of 22 characters moves later positions in sb, so the offset is
				// added. For example, a second element at index 20 is inserted at 42.
				sb.insert(name + sb.length() - xml.length(), " xmlns='jabber:client'");
			}
			// A self-closing tag undoes the depth it added.
			if (xml.charAt(end - 1) == '/') {
				depth--;
			}
		}
		return sb.toString();
	}

	private void received(String xml) throws IOException {
		byte[] add = xml.getBytes("UTF-8");
		// Bytes already read are dropped and the new ones appended, so input holds only unread
		// data from pos 0. This is called only while holding the lock.
		byte[] joined = new byte[input.length - pos + add.length];
		System.arraycopy(input, pos, joined, 0, input.length - pos);
		System.arraycopy(add, 0, joined, input.length - pos, add.length);
		input = joined;
		pos = 0;
		notifyAll();
	}

	public DataInputStream openDataInputStream() {
		return new DataInputStream(this);
	}

	public InputStream openInputStream() {
		return this;
	}

	public DataOutputStream openDataOutputStream() {
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException {
		synchronized (this) {
			// Waiting readers and request threads wake and end. No terminate is sent here; only
			// writing "</stream:stream>" sends one.
			closed = true;
			notifyAll();
		}
		if (socket != null) {
			socketOut.close();
			socket.close();
		}
	}

	// ---- BOSH -------------------------------------------------------------------------------

	/** One of the two request threads, until the session ends or a request fails. */
	public void run() {
		try {
			for (String body = next(); body != null; body = next()) {
				answered(post(body));
			}
		} catch (Exception e) {
			synchronized (this) {
				// A failure of either thread closes the transport, and read throws it once the
				// buffer is empty.
				failure = e instanceof IOException ? (IOException) e : new IOException(e.toString());
				closed = true;
				notifyAll();
			}
		}
	}

	/**
	 * The next request's body, null when the session is closed: the session request once the
	 * header names the host; then a restart, what was written, or an empty one that waits for
	 * stanzas when no other request does. At most two requests wait at a time (hold 1).
	 */
	private synchronized String next() throws InterruptedException {
		// Wait until the header has named the host and fewer than two requests are open. Before
		// the session id, a request goes only when none is open. After it, a request goes for a
		// restart, written stanzas, or to keep one request always waiting.
		while (!closed && !(to != null && open < 2 && (sid == null ? open == 0 : restart || pending.length() > 0 || open == 0))) {
			wait();
		}
		if (closed) {
			return null;
		}
		open++;
		if (restart) {
			restart = false;
			return body(" to='" + to + "' xmpp:restart='true'" + XBOSH, "");
		}
		String body = body(sid == null ? " to='" + to + "' wait='30' hold='1' ver='1.6'" + XBOSH : "", pending.toString());
		pending.setLength(0);
		return body;
	}

	private String body(String attributes, String payload) {
		// The id is used and then incremented; the callers hold the lock, so no two bodies share
		// an id.
		return "<body xmlns='http://jabber.org/protocol/httpbind' rid='" + (rid++) + "'"
				+ (sid != null ? " sid='" + sid + "'" : "") + attributes + ">" + payload + "</body>";
	}

	private String post(String body) throws IOException {
		HttpConnection http = (HttpConnection) Connector.open(url);
		try {
			byte[] data = body.getBytes("UTF-8");
			http.setRequestMethod(HttpConnection.POST);
			http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			OutputStream o = http.openOutputStream();
			o.write(data);
			o.close();
			// Any answer but 200 fails the thread and so the whole transport.
			if (http.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + http.getResponseCode());
			}
			InputStream in = http.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				answer.write(buf, 0, n);
			}
			in.close();
			// Only the HTTP bodies are counted, not the headers.
			count(data.length, answer.size());
			return new String(answer.toByteArray(), "UTF-8");
		} finally {
			http.close();
		}
	}

	/** An answer's stanzas join the stream; the first answer gives the session id, a terminate ends it. */
	private synchronized void answered(String body) throws IOException {
		// The open count drops before parsing, so the other thread may send while this answer is
		// handled.
		open--;
		notifyAll();
		int start = body.indexOf("<body");
		int end = body.indexOf('>', start);
		if (start < 0 || end < 0) {
			throw new IOException("not a BOSH answer");
		}
		String tag = body.substring(start, end);
		if (sid == null) {
			sid = attribute(tag, "sid");
		}
		// A first answer without a sid also ends the session.
		if ("terminate".equals(attribute(tag, "type")) || sid == null) {
			throw new IOException("BOSH session ended");
		}
		// A self-closing body carries no stanzas; otherwise the stanzas run from the start tag to
		// the last '<', which opens "</body>".
		if (body.charAt(end - 1) != '/') {
			received(body.substring(end + 1, body.lastIndexOf('<')));
		}
	}

	/** An attribute's value in a start tag, null when it has none. */
	private static String attribute(String tag, String name) {
		int i = tag.indexOf(" " + name + "=");
		if (i < 0) {
			return null;
		}
		i += name.length() + 2;
		// The value runs to the next quote of the kind that opened it. For example, in "<body
		// sid='ab'" the value of sid is "ab".
		return tag.substring(i + 1, tag.indexOf(tag.charAt(i), i + 1));
	}
}
