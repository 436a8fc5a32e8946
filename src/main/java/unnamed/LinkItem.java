package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A button of the file transfer screens: a check box item that setSelectable shows as a link.
 */
public class LinkItem extends CheckBoxItem {

	public LinkItem(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			Font font, Image icon, Object unused1, Object unused2, String label) {
		// No methods are overridden, so all drawing and keys come from CheckBoxItem.
		super(x, anchor, padTop, padBottom, padLeft, padRight, owner, font, icon, unused1, unused2, label);
	}
}
