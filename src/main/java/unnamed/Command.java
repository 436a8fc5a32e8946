package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A menu entry: an id the screen's onCommand switches on, a label, an optional icon with a
 * badge drawn over it, and whether it is enabled or opens a sub-menu. Command() is a separator.
 */
public class Command {

	public int id;
	public String label;
	public Image icon;
	public Image badge;
	public int badgeX;
	public int badgeY;
	public boolean enabled = true;
	public boolean hasSubmenu;
	/** The entry's position in the menu it was chosen from. */
	public int index;

	public Command() {
		// id -1 and disabled. isSeparator looks only at the null label.
		this.id = -1;
		this.enabled = false;
	}

	public Command(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public Command(int id, String label, Image icon, boolean enabled, boolean hasSubmenu) {
		this(id, label);
		this.icon = icon;
		this.enabled = enabled;
		this.hasSubmenu = hasSubmenu;
	}

	public Command(int id, String label, Image icon, Image badge, int badgeX, int badgeY, boolean enabled,
			boolean hasSubmenu) {
		this(id, label, icon, enabled, hasSubmenu);
		this.badge = badge;
		this.badgeX = badgeX;
		this.badgeY = badgeY;
	}

	public boolean isSeparator() {
		// Any command with a null label counts as a separator, not only one made by Command().
		return label == null;
	}
}
