package unnamed;

/**
 * Numbered text templates. {0}, {1}, ... in a template are replaced by the arguments; a
 * placeholder without an argument is left as it is.
 */
public final class Messages {

	private static final String[] TEMPLATES = {
		/* 0 */ "Rum {0} - {1} dari {2}",
		/* 1 */ "Voice message to {0}\nDurasi: {1}\nUkuran: {2}",
		/* 2 */ null,
		/* 3 */ "Hapus pesan suara dari {0} ({1})?",
		/* 4 */ "Hasil {0} dari {1}",
		/* 5 */ "Tekan \"{0}\" untuk merekam pesan suara untuk {1}. Maksimal {2}.",
		/* 6 */ "Hasil {0} - {1} dari {2}",
		/* 7 */ "Rum {0} dari {1}",
	};

	private Messages() {
	}

	public static String format(int id, String[] args) {
		// Unknown ids and empty slots such as 2 give "" rather than throwing.
		String template = id >= 0 && id < TEMPLATES.length ? TEMPLATES[id] : null;
		if (template == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < template.length()) {
			char c = template.charAt(i);
			// Only a '{' with a later '}' and at least one character between can be a placeholder;
			// "{}" is copied as text.
			int close = c == '{' ? template.indexOf('}', i) : -1;
			if (close > i + 1) {
				try {
					int n = Integer.parseInt(template.substring(i + 1, close));
					// With no arguments, or a number past them, the placeholder stays as text,
					// e.g. "{2}" with two arguments.
					if (args != null && n < args.length) {
						sb.append(args[n]);
						i = close + 1;
						continue;
					}
				} catch (NumberFormatException e) {
					// not a placeholder: copied as text
				}
			}
			// On a '{' that is not replaced, only that character is copied, so a '{' inside it can
			// still start a placeholder.
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
