package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The picture at the head of a file transfer screen.
 */
public class HeaderItem extends IconItem {

	public HeaderItem(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			Image image) {
		// This is an IconItem with no label, so nothing ever scrolls.
		super(x, anchor, padTop, padBottom, padLeft, padRight, owner, image);
	}
}
