package unnamed;

/**
 * Decodes the base64 payload of one in-band stream packet. Characters outside the base64
 * alphabet (line breaks, spaces) are skipped; '=' ends the data.
 */
public final class ChunkDecoder {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private ChunkDecoder() {
	}

	public static byte[] decode(String data) {
		if (data == null) {
			return new byte[0];
		}
		// Upper bound: every 4 characters give at most 3 bytes, plus 3 bytes to spare.
		byte[] out = new byte[data.length() * 3 / 4 + 3];
		int len = 0;
		int bits = 0;
		int count = 0;
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (c == '=') {
				break;
			}
			int v = ALPHABET.indexOf(c);
			if (v < 0) {
				continue;
			}
			// Collects 6 bits per character and writes a byte each time 8 are held, so four
			// characters give 24 bits and three bytes.
			bits = (bits << 6) | v;
			count += 6;
			if (count >= 8) {
				count -= 8;
				out[len++] = (byte) (bits >> count);
				// Keeps only the bits not yet written; fewer than 8 left at the end are dropped.
				bits &= (1 << count) - 1;
			}
		}
		byte[] result = new byte[len];
		System.arraycopy(out, 0, result, 0, len);
		return result;
	}
}
