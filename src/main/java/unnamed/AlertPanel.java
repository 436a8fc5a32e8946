package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The body of a dialog: a caption (with a spinner while waiting), then an icon, a text that
 * scrolls with up and down, and a progress bar; or a caption with a menu of options. While the
 * dialog is shown a timer repaints it so the spinner and bars move; a time-limited run
 * (recording, playback) fills the bar by the clock and shows the time under it.
 */
public class AlertPanel extends Item {

	/**
	 * Milliseconds between repaints. It is also how often the clock under the bar moves.
	 */
	private static final int TICK = 150;

	private final boolean framed;
	private final int panelWidth;
	private final int panelHeight;
	private final Font font;
	private final Font captionFont;
	private final boolean centred;
	private final IconItem icon;
	private final boolean spinner;
	private final String title;
	private String text;
	private String[] lines = new String[0];
	private int scroll;
	private int viewHeight;
	private ProgressBar bar;
	private ContextMenu menu;
	private boolean active;
	private boolean live;
	private boolean autoStart;
	private boolean visibleBar;
	private boolean animating;
	private long timeLimit;
	private long startTime;
	private long elapsed;
	private Timer ticker;

	/** An option list under a caption. */
	public AlertPanel(boolean framed, int x, int y, BaseScreen owner, int width, int height, Font font,
			String[] options, Object unused1, Object unused2, boolean unused3, String title) {
		// Each option becomes a Command whose id is its index, so the chosen id is the option's
		// position in options.
		this(framed, x, y, owner, width, height, font, null, null, false, false, null, false, title);
		Command[] commands = new Command[options.length];
		for (int i = 0; i < options.length; i++) {
			commands[i] = new Command(i, options[i]);
		}
		menu = ContextMenu.create(commands, owner, owner, title);
	}

	/** A text under a caption, centred for a wait message, with an optional icon and spinner. */
	public AlertPanel(boolean framed, int x, int y, BaseScreen owner, int width, int height, Font font, String text,
			Object unused1, boolean centred, boolean unused2, IconItem icon, boolean spinner, String title) {
		super(x, Graphics.TOP | Graphics.LEFT, y, 0, 0, 0, owner);
		this.framed = framed;
		this.panelWidth = width;
		this.panelHeight = height;
		this.font = font;
		// The caption is the body font's face and size in bold.
		this.captionFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
		this.text = text;
		this.centred = centred;
		this.icon = icon;
		this.spinner = spinner;
		this.title = title;
	}

	/** A progress bar under a caption and a text. */
	public AlertPanel(BaseScreen owner, int width, int height, Font font, ProgressBar bar, boolean unused,
			String title, String text) {
		this(true, 2, 2, owner, width, height, font, text, null, false, false, null, false, title);
		this.bar = bar;
	}

	// ---- shown or hidden ------------------------------------------------------------------

	/** Starts or stops the repaint timer; starting also opens the option menu and an auto-start run. */
	public void setActive(boolean active) {
		this.active = active;
		if (!active) {
			if (ticker != null) {
				ticker.cancel();
				ticker = null;
			}
			return;
		}
		// At most one timer runs; calling setActive(true) again keeps the running one.
		if (ticker == null) {
			ticker = new Timer();
			ticker.schedule(new TimerTask() {
				public void run() {
					tick();
				}
			}, TICK, TICK);
		}
		// startTime stays 0 until a run has started. Showing the dialog again therefore never
		// restarts a run that has already begun.
		if (autoStart && startTime == 0) {
			setAnimating(true);
		}
		// The contains check keeps a second setActive(true) from opening the menu twice.
		if (menu != null && !owner.overlays.contains(menu)) {
			owner.showPopup(menu);
		}
	}

	/** The dialog is hidden: closes an open option menu and stops the timer. */
	public void deactivate() {
		// The menu is closed only while it is still among the owner's overlays; a menu already
		// closed by a choice is left alone.
		if (menu != null && owner.overlays.contains(menu)) {
			menu.close();
		}
		setActive(false);
	}

	public boolean isHidden() {
		return !active;
	}

	public ContextMenu getMenu() {
		return menu;
	}

	public IconItem getIcon() {
		return icon;
	}

	// ---- text -----------------------------------------------------------------------------

	public void setText(String text) {
		this.text = text;
		// New text starts at the top; updateLayout rewraps it through measure.
		scroll = 0;
		owner.updateLayout();
	}

	/** Replaces the text by the given lines. */
	public void setLines(String[] lines) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			b.append(i > 0 ? "\n" : "").append(lines[i]);
		}
		setText(b.toString());
	}

	public int getContentHeight() {
		// lines is filled by measure, so the height is 0 before the first layout.
		return lines.length * font.getHeight();
	}

	/** The height the text is shown in; never 0. */
	public int getViewHeight() {
		// viewHeight is 0 until measure has run.
		return Math.max(1, viewHeight);
	}

	// ---- progress and timed runs ----------------------------------------------------------

	public void setProgress(int value) {
		if (bar != null) {
			// Setting a value turns a sweeping bar into a filled one.
			bar.setIndeterminate(false);
			bar.setValue(value);
		}
	}

	public void setColor(int color) {
		if (bar != null) {
			bar.color = color;
		}
	}

	/** Whether the time under the bar counts up (a recording) rather than down (a playback). */
	public void setLive(boolean live) {
		this.live = live;
	}

	/** Whether the timed run starts as soon as the dialog is shown. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/** Whether the bar shows the timed run, with its time under it. */
	public void setVisibleBar(boolean visibleBar) {
		this.visibleBar = visibleBar;
		owner.updateLayout();
	}

	/** The length of a timed run in milliseconds. */
	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
		owner.updateLayout();
	}

	/** Starts the timed run from zero, or pauses it. */
	public void setAnimating(boolean animating) {
		// Only a start from the stopped state resets the clock. Pausing keeps elapsed, and the
		// next start counts from zero again.
		if (animating && !this.animating) {
			startTime = System.currentTimeMillis();
			elapsed = 0;
		}
		this.animating = animating;
		owner.repaint();
	}

	/** Ends the run: the clock stops and the bar stops sweeping. */
	public void stopAnimation() {
		animating = false;
		if (bar != null) {
			bar.setIndeterminate(false);
		}
		owner.repaint();
	}

	/**
	 * Runs on the Timer thread. timeUp hands the end of the run to the display thread.
	 */
	private void tick() {
		if (animating) {
			elapsed = System.currentTimeMillis() - startTime;
			// The clock is clamped to the limit and the run stops, so the bar ends at 100 and
			// timeUp is called only once per run.
			if (timeLimit > 0 && elapsed >= timeLimit) {
				elapsed = timeLimit;
				animating = false;
				owner.app.timeUp(owner);
			}
			if (visibleBar && bar != null && timeLimit > 0) {
				bar.setIndeterminate(false);
				// The product is taken in long before dividing. For example, 7500 ms of 30000
				// gives 25.
				bar.setValue((int) (elapsed * 100 / timeLimit));
			}
		}
		// A panel with only text does not repaint on every tick.
		if (spinner || icon != null || bar != null) {
			owner.repaint();
		}
	}

	// ---- layout, painting and keys --------------------------------------------------------

	private boolean showsTime() {
		return visibleBar && bar != null && timeLimit > 0;
	}

	/**
	 * The panel keeps its given height. The text gets whatever the caption, icon and bar leave,
	 * but never less than one line.
	 */
	protected int measure(int contentWidth) {
		int inner = panelWidth - 8;
		// Caption line plus 3 pixels above and 3 below, matching paint.
		int fixed = captionFont.getHeight() + 6;
		if (icon != null) {
			icon.layout(inner);
			fixed += icon.getHeight();
		}
		if (bar != null) {
			// The bar's height plus 2 pixels above and 2 below, and one more font line when the
			// time is shown under it.
			fixed += bar.layout(inner) + 4 + (showsTime() ? font.getHeight() : 0);
		}
		// inner already drops 4 pixels of margin on each side. Another 4 pixels leave room for the
		// scroll bar near the right edge.
		lines = TextItem.wrap(text == null ? "" : text, font, inner - 4);
		viewHeight = Math.max(font.getHeight(), panelHeight - fixed);
		// After a rewrap, scroll is pulled back so the last line still ends at the bottom; it is 0
		// when the text fits. For example, content 150 in view 90 allows scroll up to 60.
		scroll = Math.max(0, Math.min(scroll, getContentHeight() - viewHeight));
		return panelHeight;
	}

	public void paint(Graphics g, int y) {
		int px = x;
		int py = y + padTop;
		int cx = px + 4;
		g.setColor(0xFFFFFF);
		g.fillRect(px, py, panelWidth, panelHeight);
		if (framed) {
			g.setColor(0x2050A0);
			g.drawRect(px, py, panelWidth - 1, panelHeight - 1);
		}
		int cy = py + 3;
		g.setFont(captionFont);
		g.setColor(0x2050A0);
		if (title != null) {
			g.drawString(title, cx, cy, Graphics.TOP | Graphics.LEFT);
		}
		if (spinner) {
			int d = captionFont.getHeight() - 2;
			int sx = px + panelWidth - d - 5;
			g.setColor(0xC0C0C0);
			g.drawArc(sx, cy, d, d, 0, 360);
			g.setColor(0x2050A0);
			// The start angle turns one degree every 4 ms, a full turn in 1.44 s; the 90-degree
			// sweep is the quarter that moves.
			g.fillArc(sx, cy, d, d, -(int) (System.currentTimeMillis() / 4 % 360), 90);
		}
		cy += captionFont.getHeight() + 3;
		if (icon != null) {
			// The icon and bar paint at x 0 of their own, so translate moves them to the inner
			// margin; y is passed directly.
			g.translate(cx, 0);
			icon.paint(g, cy);
			g.translate(-cx, 0);
			cy += icon.getHeight();
		}

		// The clip is saved so it can be restored after the text band. clipRect only narrows it,
		// so lines cannot spill over the caption or the bar.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(px, cy, panelWidth, viewHeight);
		g.setFont(font);
		g.setColor(0x000000);
		int fh = font.getHeight();
		for (int i = 0; i < lines.length; i++) {
			int ly = cy - scroll + i * fh;
			// Only lines that overlap the visible band are drawn.
			if (ly + fh > cy && ly < cy + viewHeight) {
				if (centred) {
					g.drawString(lines[i], px + panelWidth / 2, ly, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString(lines[i], cx, ly, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
		int content = getContentHeight();
		if (content > viewHeight) {
			int sx = px + panelWidth - 3;
			// The thumb is the view's share of the track. For example, view 60 and content 150
			// give 24, never less than 4.
			int thumb = Math.max(4, viewHeight * viewHeight / content);
			g.setColor(0xC0C0C0);
			g.drawLine(sx, cy, sx, cy + viewHeight - 1);
			g.setColor(0x2050A0);
			// Here content > viewHeight, so the divisor is positive. For example, scroll 45 of 90
			// puts the thumb 45 * (60 - 24) / 90 = 18 down.
			g.fillRect(sx - 1, cy + scroll * (viewHeight - thumb) / (content - viewHeight), 3, thumb);
		}
		cy += viewHeight;

		if (bar != null) {
			cy += 2;
			g.translate(cx, 0);
			bar.paint(g, cy);
			g.translate(-cx, 0);
			cy += bar.getHeight() + 2;
			if (showsTime()) {
				g.setFont(font);
				g.setColor(0x000000);
				// A recording shows the time passed; a playback shows the time left, both over the
				// full limit.
				g.drawString(FormFactory.formatTime(live ? elapsed : timeLimit - elapsed) + " / "
						+ FormFactory.formatTime(timeLimit), px + panelWidth / 2, cy, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	public boolean isFocusable() {
		return true;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		// Other keys return false so the screen can handle them.
		if (gameAction != Canvas.UP && gameAction != Canvas.DOWN) {
			return false;
		}
		int max = Math.max(0, getContentHeight() - viewHeight);
		// One line per press, kept between 0 and the last full view.
		int next = Math.max(0, Math.min(max, scroll + (gameAction == Canvas.DOWN ? 1 : -1) * font.getHeight()));
		// At either end the key is not consumed.
		if (next == scroll) {
			return false;
		}
		scroll = next;
		return true;
	}
}
