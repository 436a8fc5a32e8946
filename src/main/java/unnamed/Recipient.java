package unnamed;

/**
 * Who a history event belongs to: kind (the stored item's kind: for a buzz its dialog type 4, 5
 * or 6, else 0), jid (several recipients under the pseudo id "group"), name, attached data and
 * whether the event counts as read.
 */
public class Recipient {

	public int kind;
	public String id;
	public String name;
	public Object data;
	public boolean read;

	/**
	 * Every value is stored as given, nulls included.
	 */
	public Recipient(int kind, String id, String name, Object data, boolean read) {
		this.kind = kind;
		this.id = id;
		this.name = name;
		this.data = data;
		this.read = read;
	}
}
