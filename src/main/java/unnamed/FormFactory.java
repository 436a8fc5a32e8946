package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Form helpers: titles fitted to the screen width, input checks, date/time/size formatting,
 * type-to-find on list rows, and the contact filter by capability.
 */
public class FormFactory {

	private static final String ELLIPSIS = "...";
	private static final String BAD_NAME_CHARS = "'\"&/:<>@";
	private static final long DAY = 24L * 60 * 60 * 1000;

	protected FormFactory() {
	}

	/** The text as it fits in width with the font; cut with "..." when it is too wide. */
	public static String createTitle(Font font, int width, String text) {
		if (text == null || font.stringWidth(text) <= width) {
			return text;
		}
		// On a very narrow width room can be negative. n then reaches 0 and the result is "..."
		// alone.
		int room = width - font.stringWidth(ELLIPSIS);
		int n = text.length();
		while (n > 0 && font.substringWidth(text, 0, n) > room) {
			n--;
		}
		return text.substring(0, n) + ELLIPSIS;
	}

	/** Null, empty or only blanks. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** A user, room or file name: not empty, no whitespace and none of ' " & / : < > @. */
	public static boolean isValidName(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// c <= ' ' rejects the space and every control character.
			if (c <= ' ' || BAD_NAME_CHARS.indexOf(c) != -1) {
				return false;
			}
		}
		return true;
	}

	/** A contact id: a valid name that may hold one '@' between its user and domain parts. */
	public static boolean isValidId(String s) {
		if (s == null) {
			return false;
		}
		int at = s.indexOf('@');
		if (at == -1) {
			return isValidName(s);
		}
		// '@' is itself a bad name character, so a second '@' fails. For example, "a@b@c" is
		// rejected.
		return at > 0 && isValidName(s.substring(0, at)) && isValidName(s.substring(at + 1));
	}

	/** user@domain.tld, without blanks. */
	public static boolean isValidEmail(String s) {
		if (s == null || s.indexOf(' ') != -1) {
			return false;
		}
		int at = s.indexOf('@');
		int dot = s.lastIndexOf('.');
		return at > 0 && at == s.lastIndexOf('@') && dot > at + 1 && dot < s.length() - 1;
	}

	/** A phone number in international form: '+', a country code not starting with 0, digits. */
	public static boolean hasCountryCode(String phone) {
		// The length check of 8 makes charAt(1) safe and counts the '+'.
		if (phone == null || phone.length() < 8 || phone.charAt(0) != '+' || phone.charAt(1) == '0') {
			return false;
		}
		// Checking starts at 1 to skip the '+'.
		for (int i = 1; i < phone.length(); i++) {
			if (!Character.isDigit(phone.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** A real calendar day, with a year from 1900 to this year. */
	public static boolean isValidDate(String d, String m, String y) {
		try {
			int day = Integer.parseInt(d.trim());
			int month = Integer.parseInt(m.trim());
			int year = Integer.parseInt(y.trim());
			int thisYear = Calendar.getInstance().get(Calendar.YEAR);
			if (year < 1900 || year > thisYear || month < 1 || month > 12 || day < 1) {
				return false;
			}
			int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
			// This is the Gregorian leap rule: 2000 has 29 February, 1900 does not.
			boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
			return day <= (month == 2 && leap ? 29 : days[month - 1]);
		} catch (RuntimeException e) {
			// Both a number that does not parse and a null part give false.
			return false;
		}
	}

	/** The TextField constraints of a phone-number field. */
	public static int getInputMode() {
		return TextField.PHONENUMBER;
	}

	/** The index of the first item that starts with prefix (ignoring case), or -1. */
	public static int indexOf(String[] items, String prefix) {
		String p = prefix.toLowerCase();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].toLowerCase().startsWith(p)) {
				return i;
			}
		}
		return -1;
	}

	/** The date of a timestamp in local time, "dd-mm-yyyy". */
	public static String formatDate(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "-" + twoDigits(c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.YEAR);
	}

	/**
	 * A duration in milliseconds as "m:ss" ("h:mm:ss" from an hour on). A value of a day or
	 * more is a timestamp and gives its local time of day, "hh:mm:ss".
	 */
	public static String formatTime(long ms) {
		long t = ms;
		// Below a day the value is a duration: 90,000 ms gives "1:30" and 3,725,000 ms gives
		// "1:02:05".
		boolean clock = ms >= DAY;
		if (clock) {
			// Only the raw offset is added, so daylight saving time is not applied.
			t += TimeZone.getDefault().getRawOffset();
		}
		// Taking the remainder by the seconds in a day drops the date and keeps the time of day.
		long seconds = (t / 1000) % (DAY / 1000);
		int h = (int) (seconds / 3600);
		int m = (int) (seconds / 60 % 60);
		int s = (int) (seconds % 60);
		if (clock) {
			return twoDigits(h) + ":" + twoDigits(m) + ":" + twoDigits(s);
		}
		return (h > 0 ? h + ":" + twoDigits(m) : String.valueOf(m)) + ":" + twoDigits(s);
	}

	/** Bytes as kilobytes with one decimal, "12.5"; the caller adds the unit. */
	public static String formatKilobytes(long bytes) {
		// The decimal is truncated, not rounded. For example, 12,800 bytes gives 12 + 512*10/1024
		// = "12.5".
		return (bytes / 1024) + "." + (bytes % 1024 * 10 / 1024);
	}

	/** A grey copy of an image, keeping its transparency. */
	public static Image grayscale(Image image) {
		if (image == null) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			int p = rgb[i];
			// The weights are 30, 59 and 11 percent: pure red (255) gives 76.
			int grey = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
			// The alpha byte is kept, so transparent pixels stay transparent.
			rgb[i] = (p & 0xff000000) | (grey << 16) | (grey << 8) | grey;
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	/**
	 * A new vector of the contacts that have the features in keys: any one of them (matchAny) or
	 * all of them; null keys keep every contact. Features.ONLINE_ONLY stands for "is online".
	 * skipPending leaves out contacts whose subscription is still pending.
	 */
	public static Vector filterContacts(Vector contacts, boolean matchAny, String[] keys, boolean skipPending) {
		Vector result = new Vector();
		if (contacts == null) {
			return result;
		}
		for (int i = 0; i < contacts.size(); i++) {
			Contact c = (Contact) contacts.elementAt(i);
			if (skipPending && c.isPending()) {
				continue;
			}
			// With no keys every contact is kept. For "all", a contact is kept until a key is
			// missing; for "any", it is dropped until a key is found.
			boolean keep = keys == null || !matchAny;
			for (int k = 0; keys != null && k < keys.length; k++) {
				// Only onlineState 2 counts as online.
				boolean has = Features.ONLINE_ONLY.equals(keys[k]) ? c.onlineState == 2 : c.hasCapability(keys[k]);
				if (matchAny ? has : !has) {
					keep = matchAny;
					break;
				}
			}
			if (keep) {
				result.addElement(c);
			}
		}
		return result;
	}

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}
}
