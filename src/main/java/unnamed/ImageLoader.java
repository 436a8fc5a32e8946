package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The image store: getImage(key) loads "/" + key + ".png" from the resources once and caches
 * it; a missing resource gives a blank (transparent) icon-sized image. Also holds the fonts
 * of the font-size settings and small lookups of device and calendar texts.
 */
public class ImageLoader {

	private static final int ICON_SIZE = 16;
	private static final String[] MONTHS = { "Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli",
			"Agustus", "September", "Oktober", "November", "Desember" };
	/**
	 * The cache is static, so every ImageLoader shares it, including the throwaway ones made in
	 * getImage(Object, int). Entries are never removed.
	 */
	private static final Hashtable cache = new Hashtable();

	public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/** The bold font of fixed-size titles. */
	public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public ImageLoader() {
	}

	/** The image of a resource key, or a blank icon when the resource is missing. */
	public Image getImage(String key) {
		// Hashtable rejects a null key with a NullPointerException, so key must not be null.
		Image image = (Image) cache.get(key);
		if (image == null) {
			try {
				image = Image.createImage("/" + key + ".png");
			} catch (IOException e) {
				// A new int array is all zeros, so with alpha processing on, every pixel is fully
				// transparent.
				image = Image.createRGBImage(new int[ICON_SIZE * ICON_SIZE], ICON_SIZE, ICON_SIZE, true);
			}
			// A failed load is cached as well, so a missing resource is looked up only once.
			cache.put(key, image);
		}
		return image;
	}

	/**
	 * Entry index of an image source: an Image[] or Vector of images, or a String[] of resource
	 * keys. Null when the source has no such entry.
	 */
	public static Image getImage(Object source, int index) {
		if (source instanceof Image[]) {
			Image[] images = (Image[]) source;
			return index >= 0 && index < images.length ? images[index] : null;
		}
		if (source instanceof Vector) {
			Vector images = (Vector) source;
			return index >= 0 && index < images.size() ? (Image) images.elementAt(index) : null;
		}
		if (source instanceof String[]) {
			String[] keys = (String[]) source;
			// A new instance per call costs nothing extra, because the cache it reads is static.
			return index >= 0 && index < keys.length ? new ImageLoader().getImage(keys[index]) : null;
		}
		return null;
	}

	/** The body font size setting: 1 small, 2 medium, 3 large. */
	public static int getFontSize() {
		return MediaPlayer.getContext().getSettings().fontSize;
	}

	/** The menu font size setting: 1 small, 2 medium, 3 large. */
	public static int getMenuFontSize() {
		return MediaPlayer.getContext().getSettings().menuFontSize;
	}

	/**
	 * The camera's snapshot encodings that name a size ("encoding=jpeg&width=640&height=480"),
	 * after a null first entry that stands for the default; null when the device has no camera or
	 * lists none.
	 */
	public static String[] getCameraResolutions(AppController app) {
		String encodings = System.getProperty("video.snapshot.encodings");
		if (!app.hasCamera || encodings == null || encodings.trim().length() == 0) {
			return null;
		}
		Vector list = new Vector();
		// The leading null keeps index 0 for the default. For "encoding=jpeg&width=640&height=480
		// encoding=png" the result is {null, "encoding=jpeg&width=640&height=480"}.
		list.addElement(null);
		int pos = 0;
		while (pos < encodings.length()) {
			// Entries are split at single blanks. Two blanks in a row give an empty entry, which
			// the size check below drops.
			int end = encodings.indexOf(' ', pos);
			if (end == -1) {
				end = encodings.length();
			}
			String entry = encodings.substring(pos, end);
			// the settings page offers a resolution only, so entries without one are left out
			if (entry.indexOf("width=") != -1 && entry.indexOf("height=") != -1) {
				list.addElement(entry);
			}
			// A pos past the last character ends the loop, including after the final entry.
			pos = end + 1;
		}
		String[] result = new String[list.size()];
		list.copyInto(result);
		return result;
	}

	/** The value in s from index from up to the next '&' (or the end). */
	public static String readValue(String s, int from) {
		// For "encoding=jpeg&width=640" and from 20 (just after "width="), the value is "640".
		int end = s.indexOf('&', from);
		return s.substring(from, end == -1 ? s.length() : end);
	}

	/** The month name of 0 (January) to 11, "-" outside that. */
	public static String getMonthName(int month) {
		return month >= 0 && month < MONTHS.length ? MONTHS[month] : "-";
	}
}
