package unnamed;

/** A stored text template: its record id ("" until stored) and its text. */
public class Template {

	public String id;
	public String text;

	/**
	 * Neither value is checked or changed; null is kept as given.
	 */
	public Template(String id, String text) {
		this.id = id;
		this.text = text;
	}
}
