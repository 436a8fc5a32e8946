package unnamed;

/**
 * A piece of a chat message: kind 1 text or 2 smiley, its text, the smiley's index in the smiley
 * codes (-1 for text), where it starts in the message (-1 when not known) and, once laid out,
 * its x position.
 */
public class MessagePart {

	public int kind;
	public String text;
	public int smileyIndex;
	public int start;
	public int x;

	public MessagePart(int kind, String text, int smileyIndex, int start) {
		this.kind = kind;
		this.text = text;
		this.smileyIndex = smileyIndex;
		this.start = start;
	}

	/** True when the other part comes before this one in the text: the sort then takes the other. */
	public boolean isAfter(MessagePart other) {
		// Strict comparison: two parts with the same start are never after each other, and a part
		// with start -1 is before every placed part.
		return other.start < start;
	}
}
