/*
 * Checks how MessageBody.parse splits chat text into plain and emoticon parts, how wrapLines
 * breaks such a body to a width, and that text with no emoticon stays one plain body; every test
 * shares one app started before them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageBodyTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		// Phone.start launches the emulated app only when none is running yet, so one start before
		// all tests is enough.
		Phone.start();
	}

	@Test
	public void emoticonsAreCutOutOfTheTextInOrder() {
		MessageBody body = MessageBody.parse("hai :D apa kabar ;) ok");
		assertEquals(2, body.kind);
		assertEquals(5, body.parts.size());
		assertEquals("hai ", body.getPartText(0));
		assertTrue(body.isSmileyPart(1));
		assertEquals(":D", body.getPartText(1));
		assertEquals(" apa kabar ", body.getPartText(2));
		assertEquals(";)", body.getPartText(3));
		assertEquals(" ok", body.getPartText(4));
	}

	@Test
	public void aLongerCodeIsNotAlsoReadAsTheShortOneInside() {
		// The expected parts are "wah ", ":-)", " " and ">:)", so each code is taken whole and
		// nothing inside it is cut out again.
		MessageBody body = MessageBody.parse("wah :-) >:)");
		assertEquals(4, body.parts.size());
		assertEquals(":-)", body.getPartText(1));
		assertFalse(body.isSmileyPart(2));
		assertEquals(">:)", body.getPartText(3));
	}

	@Test
	public void theLineAWrappedTextEndsOnKeepsRoomForTheNextEmoticon() {
		// room for the emoticon and " aaaa": the second "aaaa" opens the second line, the emoticon follows it there
		Font f = Font.getDefaultFont();
		MessageBody body = MessageBody.parse(":D aaaa aaaa :D");
		assertEquals(2, body.wrapLines(f, 2 + MessageBody.getSmileyWidth() + f.stringWidth(" aaaa") + 1).length);
	}

	@Test
	public void textWithoutEmoticonsStaysOnePlainBody() {
		MessageBody body = MessageBody.parse("tanpa senyum");
		assertEquals(1, body.kind);
		assertEquals("tanpa senyum", body.text);
	}
}
