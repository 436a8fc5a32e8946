package unnamed;

/**
 * A node of the contact tree that can be expanded to show its items: a contact group, or the
 * node of visited chat rooms.
 */
public abstract class ContactGroupState {

	public String name;
	/**
	 * Left and right in ContactListView set this, and the rows are rebuilt from it.
	 */
	public boolean expanded;

	protected ContactGroupState(String name) {
		this.name = name;
	}

	/** The number of rows the node shows when expanded. */
	public abstract int getItemCount();
}
