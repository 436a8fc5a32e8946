package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A plain text item of the file transfer screens.
 */
public class AlertScreen extends TextItem {

	/**
	 * Lays out and paints exactly as TextItem; every argument is passed through.
	 */
	public AlertScreen(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			String text, Font font) {
		super(x, anchor, padTop, padBottom, padLeft, padRight, owner, text, font);
	}
}
