package unnamed;

/** One user found by a directory search: jid and name. */
public class SearchItem {

	public String id;
	public String name;

	public SearchItem(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
