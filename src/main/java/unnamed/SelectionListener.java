package unnamed;

/** Receives the template picked, or null. */
public interface SelectionListener {

	void onSelected(Template template);
}
