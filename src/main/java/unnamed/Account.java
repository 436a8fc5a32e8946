package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The user's account: user name and password on the home server (host), display name, e-mail,
 * whether the password is asked for at start (hidePassword) and whether friends are invited by
 * phone number (directInvite). toRecord/fromRecord are its stored form.
 */
public class Account {

	public String username;
	public String password;
	public String name;
	public String email;
	public boolean hidePassword;
	public boolean directInvite;
	public String host;

	public Account(String username, String password, String name, String email, boolean hidePassword) {
		this.username = username;
		this.password = password;
		this.name = name;
		this.email = email;
		this.hidePassword = hidePassword;
		this.host = AppSettings.getDomain();
	}

	/**
	 * The field order here is the stored format, and fromRecord reads it back in the same order,
	 * so a new field goes at the end of both. writeUTF cannot write null: name, email and host are
	 * written as "" when missing, while username and password must be set.
	 */
	public byte[] toRecord() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(username);
		out.writeUTF(password);
		out.writeUTF(name != null ? name : "");
		out.writeUTF(email != null ? email : "");
		out.writeBoolean(hidePassword);
		out.writeBoolean(directInvite);
		out.writeUTF(host != null ? host : "");
		return bytes.toByteArray();
	}

	public static Account fromRecord(byte[] record) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		// The arguments are read in the order toRecord wrote them. Only email is turned back into
		// null when empty; an empty name stays "".
		Account account = new Account(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean());
		if (account.email.length() == 0) {
			account.email = null;
		}
		account.directInvite = in.readBoolean();
		// The constructor filled host from AppSettings.getDomain(); the stored host replaces it,
		// and that is "" if none was saved.
		account.host = in.readUTF();
		return account;
	}
}
