package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * An item of a message folder. type is the folder: 1 messages, 2 sent, 3 buzz, 4 missed calls,
 * 5 friend requests, 6 received files, 7 voice messages. id is its record id in the folder's
 * store; sender the jid and name the name of the other side; content the text (for a file the
 * text sent with it, for a voice message its name on the server); messageId the server's id;
 * kind the buzz dialog type (4, 5 or 6); time when it came (ms). toRecord is its stored form.
 */
public class MessageItem {

	public int type;
	public int id;
	public boolean read;
	public String sender = "";
	public String name = "";
	public String content = "";
	public String messageId = "";
	public int kind;
	public long time;

	/**
	 * Writes the fields in the exact order fromRecords reads them, so any change must be made in
	 * both. id is not written, because it is the record id the store assigns.
	 */
	public byte[] toRecord() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(type);
		out.writeBoolean(read);
		// writeUTF throws UTFDataFormatException, an IOException, when a string's encoded form
		// exceeds 65535 bytes.
		out.writeUTF(sender);
		out.writeUTF(name);
		out.writeUTF(content);
		out.writeUTF(messageId);
		out.writeInt(kind);
		out.writeLong(time);
		return bytes.toByteArray();
	}

	/** Reads every item of a folder's store, newest first, then closes the store. */
	public static Vector fromRecords(RecordStore store) {
		Vector items = new Vector();
		if (store == null) {
			return items;
		}
		try {
			// With no comparator the enumeration order is undefined, hence the sort below.
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				int recordId = records.nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
				MessageItem item = new MessageItem();
				item.id = recordId;
				item.type = in.readInt();
				item.read = in.readBoolean();
				item.sender = in.readUTF();
				item.name = in.readUTF();
				item.content = in.readUTF();
				item.messageId = in.readUTF();
				item.kind = in.readInt();
				item.time = in.readLong();
				// Insertion sort by time, newest first. Because the test is >=, items with equal
				// times keep the order they were read in.
				int i = 0;
				while (i < items.size() && ((MessageItem) items.elementAt(i)).time >= item.time) {
					i++;
				}
				items.insertElementAt(item, i);
			}
			records.destroy();
		} catch (RecordStoreException e) {
			// the items read so far are returned
		} catch (IOException e) {
			// a damaged record ends the list
		}
		// Runs on every path after the null check, so the caller's store is always closed.
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			// already closed
		}
		return items;
	}

	/** Friend-request items (folder 5) for the Contacts that asked to subscribe. */
	public static Vector fromFriendRequests(Vector requests) {
		Vector items = new Vector();
		for (int i = 0; requests != null && i < requests.size(); i++) {
			Contact c = (Contact) requests.elementAt(i);
			MessageItem item = new MessageItem();
			item.type = 5;
			// Here id is the index in requests, not a record id.
			item.id = i;
			item.sender = c.id;
			item.name = c.name;
			item.content = "Permintaan jadi teman";
			items.addElement(item);
		}
		return items;
	}
}
