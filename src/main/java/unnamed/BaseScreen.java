package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen. The controller's canvas shows one screen at a time: the title bar, the
 * items (or one content item) between top and bottom, the scroll bar, the soft keys and any
 * open menu. Key presses go to an open menu first, then (all but the soft keys) to the focused
 * item, then to the screen's handleKey hook, and then to the soft-key, fire and focusedIndex
 * handling here.
 */
public abstract class BaseScreen {

	/**
	 * Key codes the canvas reports for the soft keys, not game actions; keyPressed tests them
	 * before asking the focused item.
	 */
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	private static final int SCROLLBAR_WIDTH = 4;

	/**
	 * Shared by all screens. Once bodyFont is null, the next loadFonts makes all four again.
	 */
	private static Font bodyFont;
	private static Font boldFont;
	private static Font popupFont;
	private static Font fixedFont;

	protected AppController app;
	protected Font font;
	protected Font titleFont;
	/** The font of dialog popups: small, so a popup holds more text. */
	protected Font dialogFont;
	/** The font of the settings pages: medium whatever size is chosen, so they stay readable. */
	protected Font textFont;
	protected int width;
	protected int height;
	protected int top;
	protected int bottom;
	protected int footerHeight;
	protected int thumbHeight;
	protected int viewHeight;
	protected int itemHeight;
	protected AnimationTimer animationTimer;
	protected boolean initialized;
	protected boolean commandsEnabled = true;
	protected boolean busy;
	protected boolean deferredRebuild;
	protected boolean menuOpen;
	protected int alertAction;
	protected PopupMenu optionsMenu;
	protected Stack overlays = new Stack();
	/** Whether the content scrolls; false keeps it still. */
	protected boolean scrollable = true;
	/** Whether a dialog takes the whole width. */
	protected boolean wideLayout;
	/** Whether left and right move the focus too; false hands them to handleKey. */
	protected boolean horizontalNavigation;

	private String title;
	private Image statusIcon;
	protected String leftLabel;
	private String rightLabel;
	private Command[] commands;
	private final Vector items = new Vector();
	protected int focusedIndex = -1;
	private int offset;
	private int contentHeight;
	private boolean built;
	private boolean active;
	private String hint;

	public BaseScreen() {
		// The context must already hold the controller, since loadFonts reads its canvas.
		app = MediaPlayer.getContext();
		loadFonts();
		thumbHeight = 10;
	}

	/**
	 * Takes the fonts (made again at the chosen size after setFontsLoaded(false)) and the sizes
	 * that follow from them.
	 */
	private void loadFonts() {
		if (bodyFont == null) {
			// Font size setting 1 is small, 3 is large, anything else medium.
			int size = ImageLoader.getFontSize() == 1 ? Font.SIZE_SMALL
					: ImageLoader.getFontSize() == 3 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
			bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
			popupFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			fixedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}
		font = bodyFont;
		titleFont = boldFont;
		dialogFont = popupFont;
		textFont = fixedFont;
		Canvas screen = app.getCanvas();
		// Both bars are their font's height plus 4; a 320-pixel canvas with 16-pixel fonts gives
		// top 20, bottom 300 and an item area of 280.
		footerHeight = font.getHeight() + 4;
		top = titleFont.getHeight() + 4;
		bottom = screen.getHeight() - footerHeight;
		width = screen.getWidth();
		height = bottom - top;
		viewHeight = height;
		itemHeight = font.getHeight() + 2;
	}

	/** Drops the cached fonts so the next screen picks up a changed font size. */
	public static void setFontsLoaded(boolean loaded) {
		// setFontsLoaded(true) changes nothing; loading happens in the next loadFonts.
		if (!loaded) {
			bodyFont = null;
			boldFont = null;
		}
	}

	// ---- hooks ----------------------------------------------------------------------------

	/** Adds the screen's items and sets the soft keys (calling updateMenu where it needs it). */
	public void buildScreen() {
	}

	/** Sets the soft keys and the options menu. */
	public void updateMenu() {
	}

	/** Paints over the items, after them. */
	public void paint(Graphics g) {
	}

	/** A key the screen takes itself; true stops the default handling. */
	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}

	/** A command chosen from a menu of this screen. */
	public void onCommand(Command c) {
	}

	/** The left soft key. */
	public void onAction() {
	}

	/** The right soft key. */
	public void onBack() {
	}

	/** The fire key. */
	public void onSelect() {
	}

	public void onShow() {
	}

	public void onHide() {
	}

	/** The width items get: the screen less the scroll bar. */
	public int getAvailableWidth() {
		return width - SCROLLBAR_WIDTH;
	}

	public boolean allowsBack() {
		return true;
	}

	public void sizeChanged(int w, int h) {
		updateLayout();
	}

	protected int getSelectedIndex() {
		return focusedIndex;
	}

	protected int getItemCount() {
		return items.size();
	}

	protected int getScrollOffset() {
		return offset;
	}

	protected int getScrollRange() {
		return contentHeight;
	}

	// ---- items ----------------------------------------------------------------------------

	public void setTitle(String title) {
		this.title = title;
		repaint();
	}

	public void setStatusIcon(Image icon) {
		this.statusIcon = icon;
	}

	public void addItem(Item item) {
		items.addElement(item);
		// The first focusable item added takes the focus; later ones only join the list.
		if (focusedIndex < 0 && item.isFocusable()) {
			focusedIndex = items.size() - 1;
			item.setFocused(true);
		}
		updateLayout();
	}

	/**
	 * Makes one item the whole body of the screen (null: none). It and rebuildScreen remove the
	 * items themselves, not through clearItems, which a screen may override to clear its content.
	 */
	public void setContent(Item item) {
		items.removeAllElements();
		focusedIndex = -1;
		offset = 0;
		if (item != null) {
			addItem(item);
		}
	}

	public void focusItem(Item item) {
		int index = items.indexOf(item);
		if (index >= 0) {
			setFocus(index);
		}
	}

	public Item getFocusedItem() {
		return focusedIndex >= 0 && focusedIndex < items.size() ? (Item) items.elementAt(focusedIndex) : null;
	}

	private void setFocus(int index) {
		Item old = getFocusedItem();
		if (old != null) {
			old.setFocused(false);
		}
		focusedIndex = index;
		Item item = getFocusedItem();
		if (item != null) {
			item.setFocused(true);
			int y = 0;
			for (int i = 0; i < index; i++) {
				y += ((Item) items.elementAt(i)).getHeight();
			}
			// A focused item above the view scrolls up to its top.
			if (y < offset) {
				offset = y;
			} else if (y + item.getHeight() > offset + height) {
				// Below the view, its bottom is brought to the view's bottom, but never past its
				// top: y 300, item 40, view 280 gives offset 60; an item of 400 at y 100 gives
				// 100.
				offset = Math.min(y, y + item.getHeight() - height);
			}
		}
		repaint();
	}

	/** A hint shown while the screen has no items. */
	public void showMessage(String text) {
		hint = text;
		repaint();
	}

	/** Removes every item. */
	public void clearItems() {
		setContent(null);
	}

	public void resetScroll() {
		offset = 0;
	}

	/** Lays the screen out again after its data changed. */
	public void refreshView() {
		updateLayout();
	}

	/** Marks the screen to be built again: now when it is shown, else the next time it is shown. */
	public void invalidate() {
		// The screen is rebuilt at once only while it is the current one; otherwise shown()
		// rebuilds it.
		built = false;
		if (isActive()) {
			rebuildScreen();
		}
	}

	public void updateLayout() {
		int total = 0;
		for (int i = 0; i < items.size(); i++) {
			total += ((Item) items.elementAt(i)).layout(getAvailableWidth());
		}
		contentHeight = total;
		// Keeps the last item at the bottom edge after the content shrank; content shorter than
		// the view forces offset 0.
		if (offset > Math.max(0, total - height)) {
			offset = Math.max(0, total - height);
		}
		repaint();
	}

	/** Clears the items and builds the screen again; buildScreen sets the soft keys itself. */
	public void rebuildScreen() {
		// The soft keys and commands are dropped too, so buildScreen has to set them again.
		setContent(null);
		hint = null;
		leftLabel = null;
		rightLabel = null;
		commands = null;
		buildScreen();
		// built is set before updateLayout, so a repaint from the layout does not trigger another
		// build.
		built = true;
		updateLayout();
	}

	// ---- soft keys and menus --------------------------------------------------------------

	public void setLeftLabel(String label) {
		leftLabel = label;
		repaint();
	}

	public void setRightLabel(String label) {
		rightLabel = label;
		repaint();
	}

	public void setCommands(Command[] commands) {
		this.commands = commands;
		repaint();
	}

	/** Opens a menu of items, as a sub-menu of parent when there is one. */
	public void openSubMenu(Command[] items, Command parent, String title) {
		overlays.push(new PopupMenu(items, 0, this, this, true, 0, 0));
		menuOpen = true;
		repaint();
	}

	/** Opens the items in place of the menu entry parent. */
	public void expandSubMenu(Command[] items, Command parent) {
		openSubMenu(items, parent, parent != null ? parent.label : null);
	}

	public void showPopup(ContextMenu menu) {
		overlays.push(menu);
		menuOpen = true;
		repaint();
	}

	/** A menu a screen opened by setting optionsMenu and menuOpen goes on the overlays. */
	private void adoptOptionsMenu() {
		// Adopted only while no other menu is open, so a menu already shown is not pushed twice.
		if (menuOpen && overlays.empty() && optionsMenu != null) {
			overlays.push(optionsMenu);
		}
	}

	/** Closes the top menu. */
	public void closeMenu() {
		if (!overlays.empty()) {
			overlays.pop();
		}
		menuOpen = !overlays.empty();
		repaint();
	}

	/** Called by a menu when one of its entries is chosen. */
	public void commandChosen(Command c) {
		// Every menu is closed before onCommand runs, so a menu that onCommand opens stays open.
		overlays.removeAllElements();
		menuOpen = false;
		onCommand(c);
		repaint();
	}

	// ---- state ----------------------------------------------------------------------------

	public boolean isActive() {
		// A screen still flagged active is not treated as active once the controller shows
		// another.
		return active && app.getCurrentScreen() == this;
	}

	/** Hides the pending-notification indicator (the title's status icon stays). */
	public void hideIndicator() {
		app.setNotificationPending(false);
	}

	/** Called by the controller when the screen becomes the current one. */
	public void shown() {
		// After setFontsLoaded(false) or a size change made by another screen, the fonts held here
		// are stale.
		if (font != bodyFont) {
			// the font size was changed: built again in the new fonts
			loadFonts();
			built = false;
		}
		if (!built) {
			rebuildScreen();
		}
		active = true;
		onShow();
		repaint();
	}

	/** Called by the controller when another screen replaces this one. */
	public void hidden() {
		active = false;
		onHide();
	}

	public void repaint() {
		// Only the current screen asks the canvas to repaint; changes to hidden screens are drawn
		// when they are shown.
		if (app != null && app.getCurrentScreen() == this) {
			app.getCanvas().repaint();
		}
	}

	// ---- painting -------------------------------------------------------------------------

	/** Paints the whole screen; called by the controller's canvas. */
	public void paintScreen(Graphics g) {
		adoptOptionsMenu();
		Canvas screen = app.getCanvas();
		int cw = screen.getWidth();
		int ch = screen.getHeight();
		g.setClip(0, 0, cw, ch);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, cw, ch);

		// The items are clipped to the area between the bars. The title and soft-key bars are
		// drawn later over anything that spills.
		g.setClip(0, top, cw, bottom - top);
		int y = top - offset;
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			// Items outside the view are skipped, but their height still moves y on.
			if (y + item.getHeight() > top && y < bottom) {
				item.paint(g, y);
			}
			y += item.getHeight();
		}
		if (hint != null && items.size() == 0) {
			g.setColor(0x808080);
			g.setFont(font);
			g.drawString(hint, cw / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, cw, ch);
		if (scrollable && getScrollRange() > height) {
			drawScrollBar(g, cw - SCROLLBAR_WIDTH + 1);
		}
		paint(g);

		g.setClip(0, 0, cw, ch);
		g.setColor(0x2050A0);
		g.fillRect(0, 0, cw, top);
		g.setColor(0xFFFFFF);
		g.setFont(titleFont);
		int tx = 2;
		if (statusIcon != null) {
			g.drawImage(statusIcon, 2, top / 2, Graphics.LEFT | Graphics.VCENTER);
			tx += statusIcon.getWidth() + 2;
		}
		if (title != null) {
			g.drawString(title, tx, 2, Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(0x2050A0);
		g.fillRect(0, bottom, cw, ch - bottom);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		// While a menu is open, the soft keys select and close it in place of the screen's own
		// labels.
		String left = menuOpen ? "Pilih" : commands != null && commandsEnabled ? "Menu" : leftLabel;
		String right = menuOpen ? "Tutup" : rightLabel;
		if (left != null) {
			g.drawString(left, 2, ch - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			g.drawString(right, cw - 2, ch - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}

		// Menus are painted oldest first, so the newest covers the rest; each sits on the soft-key
		// bar.
		for (int i = 0; i < overlays.size(); i++) {
			Item menu = (Item) overlays.elementAt(i);
			menu.layout(cw);
			menu.paint(g, bottom - menu.getHeight());
		}
	}

	/** The scroll bar track and thumb at x. */
	protected void drawScrollBar(Graphics g, int x) {
		g.setColor(0xC0C0C0);
		g.drawLine(x, top, x, bottom - 1);
		g.setColor(0x2050A0);
		g.fillRect(x - 1, getScrollY(), 3, getScrollBarHeight());
	}

	public int getScrollBarHeight() {
		return thumbHeight;
	}

	/** The y of the scroll bar thumb. */
	protected int getScrollY() {
		// A worked example: 560 of content in a 280 view gives range 280. With top 20, bottom 300,
		// thumb 10 and offset 140, the thumb sits at 20 + 140 * 270 / 280 = 155.
		int range = getScrollRange() - height;
		if (range <= 0) {
			return top;
		}
		int y = top + getScrollOffset() * (bottom - top - thumbHeight) / range;
		return Math.min(y, bottom - thumbHeight);
	}

	// ---- keys -----------------------------------------------------------------------------

	/** Routes a key press; called by the controller's canvas. */
	public void keyPressed(int keyCode, int gameAction) {
		adoptOptionsMenu();
		if (!overlays.empty()) {
			Item menu = (Item) overlays.peek();
			// With a menu open, the right soft key always closes the top menu, and the left soft
			// key reaches the menu as FIRE.
			if (keyCode == KEY_SOFT_RIGHT) {
				closeMenu();
			} else if (!menu.handleKey(keyCode, keyCode == KEY_SOFT_LEFT ? Canvas.FIRE : gameAction)) {
				// LEFT that the menu did not take backs out of it.
				if (gameAction == Canvas.LEFT) {
					closeMenu();
				}
			}
			repaint();
			return;
		}
		// Keys other than the soft keys go to the focused item first (it may switch a tab or move
		// a slider); the screen's handleKey sees every key after it.
		boolean soft = keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT;
		Item item = soft ? null : getFocusedItem();
		boolean taken = item != null && item.handleKey(keyCode, gameAction);
		if (handleKey(keyCode, gameAction) || taken) {
			repaint();
			return;
		}
		if (keyCode == KEY_SOFT_LEFT) {
			// The command menu takes the left soft key first; onAction runs only when a left label
			// is set.
			if (commands != null && commandsEnabled) {
				optionsMenu = new PopupMenu(commands, 0, this, this, true, 0, 0);
				overlays.push(optionsMenu);
				menuOpen = true;
			} else if (leftLabel != null) {
				onAction();
			}
		} else if (keyCode == KEY_SOFT_RIGHT) {
			// Without a right label, the right soft key does nothing.
			if (rightLabel != null) {
				onBack();
			}
		} else {
			if (gameAction == Canvas.FIRE) {
				onSelect();
			} else if (gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
				moveFocus(gameAction == Canvas.DOWN ? 1 : -1);
			} else if (horizontalNavigation && (gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT)) {
				moveFocus(gameAction == Canvas.RIGHT ? 1 : -1);
			}
		}
		repaint();
	}

	private void moveFocus(int dir) {
		// Unfocusable items are skipped. With nothing focusable that way, a scrollable screen
		// moves one itemHeight instead, kept between 0 and the content's end.
		for (int i = focusedIndex + dir; i >= 0 && i < items.size(); i += dir) {
			if (((Item) items.elementAt(i)).isFocusable()) {
				setFocus(i);
				return;
			}
		}
		if (!scrollable) {
			return;
		}
		int max = Math.max(0, contentHeight - height);
		offset = Math.max(0, Math.min(max, offset + dir * itemHeight));
	}
}
