package unnamed;

/**
 * A titled popup menu for one selected thing, shown with BaseScreen.showPopup; the chosen
 * entry goes to the listener screen's onCommand.
 */
public class ContextMenu extends PopupMenu {

	private ContextMenu(Command[] commands, BaseScreen listener, BaseScreen owner, String title) {
		super(commands, 0, listener, owner, true, 0, 0);
		this.title = title;
	}

	/**
	 * Each call builds a new menu; the title is set after the PopupMenu constructor.
	 */
	public static ContextMenu create(Command[] commands, BaseScreen listener, BaseScreen owner, String title) {
		return new ContextMenu(commands, listener, owner, title);
	}
}
