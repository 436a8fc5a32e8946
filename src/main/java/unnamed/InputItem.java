package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A server result: one XML element of a stanza the session received, with its name, attributes,
 * text and child elements (InputItems too). The session builds it while parsing; InputHelper
 * reads it.
 */
public class InputItem {

	public String name;
	/**
	 * Text starts as "" and the table and list start empty, so readers can trim and count without
	 * null checks.
	 */
	public String text = "";
	public Hashtable attributes = new Hashtable();
	public Vector children = new Vector();

	public InputItem(String name) {
		this.name = name;
	}

	/** The attribute's value, or null. */
	public String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	/** The inner reply element: the first child, or null. */
	public InputItem getItem() {
		// This is the first child whatever its name.
		return children.size() > 0 ? (InputItem) children.elementAt(0) : null;
	}
}
