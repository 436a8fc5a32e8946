package unnamed;

/**
 * Who a history event belongs to: kind (0 a contact, or several under the pseudo id "group"),
 * jid, name, attached data and whether the event counts as read.
 */
public class Recipient {

	public int kind;
	public String id;
	public String name;
	public Object data;
	public boolean read;

	public Recipient(int kind, String id, String name, Object data, boolean read) {
		this.kind = kind;
		this.id = id;
		this.name = name;
		this.data = data;
		this.read = read;
	}
}
