package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text helpers: word wrapping, sizes in kilobytes and the type-to-find match on numbered
 * list labels; the form helpers it shares come from FormFactory.
 */
public final class Localizer extends FormFactory {

	private Localizer() {
	}

	/**
	 * Splits text into lines: the first fits firstWidth, the others width. Lines break at
	 * spaces; with breakWords a word wider than a line is cut at the character that overflows.
	 */
	public static String[] wrapText(String text, Font font, int firstWidth, int width, boolean breakWords) {
		// Lines collect here; the line being filled is kept apart in a buffer until it can take no
		// more.
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		// The first line is measured against firstWidth. Every branch that ends a line switches to
		// width, so only the first line uses firstWidth.
		int max = firstWidth;
		int pos = 0;
		while (pos < text.length()) {
			int end = text.indexOf(' ', pos);
			if (end == -1) {
				end = text.length();
			}
			String word = text.substring(pos, end);
			String candidate = line.length() == 0 ? word : line.toString() + " " + word;
			// When the word fits, pos moves past it and the blank after it. On the last word end +
			// 1 passes the text's length, which ends the loop.
			if (font.stringWidth(candidate) <= max) {
				line.setLength(0);
				line.append(candidate);
				pos = end + 1;
			} else if (line.length() > 0) {
				// When the line is full, it is closed and the same word is tried again on an empty
				// line at the full width.
				lines.addElement(line.toString());
				line.setLength(0);
				max = width;
			} else {
				// a word wider than the line: cut it, or give it a line of its own
				int n = 0;
				if (breakWords) {
					n = word.length();
					// Shrinks to the longest prefix that fits. It reaches 0 when not even one
					// character fits.
					while (n > 0 && font.substringWidth(word, 0, n) > max) {
						n--;
					}
					// On a full-width line at least one character is taken, so pos always moves
					// on. On a narrower first line n may stay 0.
					if (n == 0 && max >= width) {
						n = 1;
					}
				}
				// Without breakWords a word too wide for a full line gets a line of its own and
				// overflows. On a narrower first line, n 0 adds an empty first line and the word
				// is retried at width.
				if (n == 0 && max >= width) {
					lines.addElement(word);
					pos = end + 1;
				} else {
					lines.addElement(word.substring(0, n));
					pos += n;
				}
				max = width;
			}
		}
		// Empty text still gives one empty line, so callers always get at least one.
		if (line.length() > 0 || lines.isEmpty()) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Bytes rounded up to whole kilobytes. */
	public static int toKilobytes(int bytes) {
		// Rounds up: 1 byte gives 1, 1024 gives 1, 1025 gives 2.
		return (bytes + 1023) / 1024;
	}

	/** "512 kB", or megabytes with one decimal from 1024 kB on: "1.5 MB". */
	public static String formatSize(int kb) {
		if (kb < 1024) {
			return kb + " kB";
		}
		// The decimal is cut, not rounded: 1536 kB gives "1.5 MB" and 2047 kB gives "1.9 MB".
		return (kb / 1024) + "." + (kb % 1024 * 10 / 1024) + " MB";
	}

	/**
	 * Type-to-find on labels of the form "<row> <name>": the row number of the first label whose
	 * name starts with typed (ignoring case), or -1.
	 */
	public static int findMatch(String[] labels, String typed) {
		// An empty typed text matches the first numbered label.
		String prefix = typed.toLowerCase();
		for (int i = 0; i < labels.length; i++) {
			// The blank must have a row part before it, and only the text after the first blank is
			// compared. A label whose row part is not a number is skipped, and the search goes on.
			int space = labels[i].indexOf(' ');
			if (space > 0 && labels[i].substring(space + 1).toLowerCase().startsWith(prefix)) {
				try {
					return Integer.parseInt(labels[i].substring(0, space));
				} catch (NumberFormatException e) {
					// not a numbered label
				}
			}
		}
		return -1;
	}
}
