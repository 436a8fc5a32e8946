package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;

/**
 * The other side in tests: a second user on the local chat server, speaking raw XMPP. It
 * registers, signs in, sends stanzas and waits for one that contains a given text.
 */
final class Peer {

	final String user;
	private final Socket socket;
	private final OutputStream out;
	private final InputStream in;
	private final StringBuilder received = new StringBuilder();

	/** A new account user@localhost, signed in and available. */
	Peer(String user) throws Exception {
		this.user = user;
		socket = new Socket("127.0.0.1", 5222);
		// Reads time out after 200 ms, so await can check its 5 s deadline between reads instead
		// of blocking.
		socket.setSoTimeout(200);
		out = socket.getOutputStream();
		in = socket.getInputStream();
		open();
		send("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + user
				+ "</username><password>secret</password></query></iq>");
		await("id='reg'");
		// SASL PLAIN: an empty authorization id, the user and the password, separated by NUL
		// bytes, then base64.
		send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
				+ Base64.getEncoder().encodeToString(("\0" + user + "\0secret").getBytes("UTF-8")) + "</auth>");
		await("<success");
		// A new stream after success; open also clears what arrived on the old one.
		open();
		send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>");
		await("id='bind'");
		// Roster request and initial presence go in one write; the presence makes the peer
		// available.
		send("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq><presence/>");
		await("id='roster'");
	}

	private void open() throws Exception {
		received.setLength(0);
		send("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		await("</stream:features>");
	}

	void send(String xml) throws Exception {
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}

	/** Waits up to 5 s for text in what arrived; returns all that arrived up to it and forgets it. */
	String await(String text) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		byte[] buf = new byte[4096];
		while (received.indexOf(text) < 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no '" + text + "' from the server, got: " + received);
			}
			try {
				int n = in.read(buf);
				if (n < 0) {
					throw new AssertionError("stream closed, got: " + received);
				}
				received.append(new String(buf, 0, n, "UTF-8"));
			} catch (java.net.SocketTimeoutException e) {
				// keep waiting
			}
		}
		// Everything up to and including the first match is returned and dropped. Data after it
		// stays for the next await.
		int cut = received.indexOf(text) + text.length();
		String upTo = received.substring(0, cut);
		received.delete(0, cut);
		return upTo;
	}

	/** Sends a file to the gallery of user@localhost through the services, as the app uploads one. */
	void upload(String to, String name, byte[] data, boolean voice) throws Exception {
		// The nanoTime id keeps uploads apart, but the iq ids u1 to u3 are fixed, so a peer runs
		// one upload at a time.
		String id = "up" + System.nanoTime();
		send("<iq type='set' id='u1' to='services.localhost'><upload xmlns='urn:talkbridge:gallery' id='" + id + "' name='"
				+ name + "' size='" + data.length + "' voice='" + voice + "' duration='3'><desc>kiriman " + name + "</desc><to>" + to
				+ "@localhost</to></upload></iq>");
		await("id='u1'");
		send("<iq type='set' id='u2' to='services.localhost'><start xmlns='urn:talkbridge:gallery' id='" + id + "'/></iq>");
		await("id='u2'");
		// The whole file goes in one in-band chunk with seq 0.
		send("<iq type='set' id='u3' to='services.localhost'><data xmlns='http://jabber.org/protocol/ibb' sid='" + id
				+ "' seq='0'>" + Base64.getEncoder().encodeToString(data) + "</data></iq>");
		await("<complete");
	}

	void close() throws Exception {
		socket.close();
	}
}
