/*
 * Splits a chat message into plain-text runs and emoticon codes, then lays those runs out into
 * display lines no wider than a given pixel width. parse finds every standalone emoticon code and
 * sorts the matches by position. It then interleaves them with the text between them, giving a
 * kind 2 body whose parts are MessageParts; with no smiley image, or on any slicing error, it
 * gives a kind 1 body holding the raw text. wrapLines consumes that parts list into one kind 2
 * body per line, and getPartImage maps each emoticon part's code index to an image through
 * loadImage's shared cache. The code list, the image cache and the measured smiley size are static
 * and loaded lazily on first use.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class MessageBody
{
	/**
	 * 1 marks a text-only body and 2 a body holding parts; -1 is only seen before a constructor
	 * sets it.
	 */
	public int kind = -1;
	public String text;
	/**
	 * MessageParts in display order; null for a text-only body, and emptied by wrapLines.
	 */
	public Vector parts;
	/**
	 * Full 32-code list, whose positions become each emoticon part's smileyIndex; filled by the
	 * first loadSmileyCodes(true) call.
	 */
	private static Vector smileyCodes;
	private static Hashtable imageCache;
	/**
	 * Set once the size lookup has run, even if the image failed to load, so a missing image is
	 * never retried and the size stays 0.
	 */
	private static boolean widthLoaded = false;
	private static boolean heightLoaded = false;
	/**
	 * Maximum number of entries imageCache holds before loadImage evicts one.
	 */
	private static int cacheSize = 10;
	private static int smileyHeight = 0;
	private static int smileyWidth = 0;
	
	private MessageBody(Vector parts)
	{
		kind = 2;
		this.parts = parts;
	}
	
	public MessageBody(String text)
	{
		kind = 1;
		this.text = text;
	}
	
	/**
	 * Collects one kind 2 MessagePart for each hit of each code, grouped by code rather than by
	 * position, which is why parse sorts them afterwards. Hits of one code never overlap, because
	 * the search resumes just past each hit.
	 */
	private static Vector findSmileys(String text)
	{
		Vector indexList;
		
		indexList = new Vector();
		
		if (smileyCodes == null)
		{
			smileyCodes = loadSmileyCodes(true);
		}
		
		String smiley = "";
		int start = -1;
		
		// find every occurrence of each smiley code
		int interiorStart = 0;
		for (int i = 0; i < smileyCodes.size(); i++)
		{
			int interiorIndex = -1;
			smiley = (String)smileyCodes.elementAt(i);
			interiorIndex = interiorStart;
			while ((interiorIndex = text.indexOf(smiley, interiorIndex)) != -1)
			{
				// Skips a hit that is only the inside of a longer code, so ":)" within ">:)" is
				// left to the ">:)" pass instead of being emitted twice.
				if (!isSmileyAt(text, smiley, interiorIndex))
				{
					indexList.addElement( new MessagePart(2, text.substring(interiorIndex, interiorIndex + smiley.length()), i, interiorIndex));
				}
				interiorIndex += smiley.length();
			}
		}
		
		smiley = null;
		return indexList;
	}
	
	/**
	 * Reports whether the key, extended by one neighbouring character on the left or else on the
	 * right, forms another listed code. For example, in "a>:)" with key ":)" at 2 the left
	 * extension ">:)" is listed, so this returns true.
	 */
	private static boolean isSmileyAt(String text, String key, int position)
	{
		boolean isSmiley = false;
		
		// check for smiley character before current position
		if (position > 0)
		{
			String smiley = text.substring(position-1, position) + key;
			isSmiley = isSmileyCode(smiley);
			smiley = null;
		}
		
		// check for smiley character after current position
		int keyEnd = position + key.length();
		if (!isSmiley && keyEnd < text.length())
		{
			String smiley = key + "" + text.substring(keyEnd, keyEnd+1);
			isSmiley = isSmileyCode(smiley);
			smiley = null;
		}
		
		return isSmiley;
	}

	private static boolean isSmileyCode(String smiley)
	{
		if (smiley == null)
		{
			return false;
		}
		// An extension with a leading or trailing blank, such as ":) " for a key followed by a
		// space, is rejected before the list search.
		if (smiley.trim().length() != smiley.length())
		{
			return false;
		}
		final String codesWithNoExtraWhitespace =
			":) ;) :D :( :P :@ :s :'( >:) :o :| :-) ;-) :d :-( :-P :p :-p :-@ >( :-s :S :-S ;( ;-( >:D :-o :O :-O :-| >) >D";
		// Plain substring search over the space-separated list, so a string matches wherever it
		// occurs in it, not only as a whole entry.
		if (codesWithNoExtraWhitespace.indexOf(smiley) != -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Splits the space-separated list into a Vector: 11 codes when get16 is false, 32 when it is
	 * true. Only the 32-code result is stored in smileyCodes, and its order must stay in step with
	 * the case labels of getPartImage.
	 */
	public static Vector loadSmileyCodes(boolean get16)
	{
		Vector smileys = new Vector();
		int start = 0;
		int current = -1;
		final String codes12 = ":) ;) :D :( :P :@ :s :'( >:) :o :|";
		final String codes16 = codes12 + " :-) ;-) :d :-( :-P :p :-p :-@ >( :-s :S :-S ;( ;-( >:D :-o :O :-O :-| >) >D";
		String codes = codes12;
		if (get16)
		{
			codes = codes16;
		}
		while ((current = codes.indexOf(" ", start)) != -1)
		{
			String smiley = codes.substring(start, current);
			smileys.addElement(smiley);
			smiley = null;
			start = current + 1;
		}
		// The last code has no trailing space, so the loop above leaves it for this step.
		String lastSmiley = codes.substring(start, codes.length());
		if (lastSmiley != null && !lastSmiley.trim().equals(""))
		{
			smileys.addElement(lastSmiley);
		}
		lastSmiley = null;
		if (get16)
		{
			smileyCodes = smileys;
		}
		return smileys;
	}

	/**
	 * With no smiley image (height 0) no splitting is done and the whole text becomes a kind 1
	 * body; the same happens when no code is found.
	 */
	public static MessageBody parse(String text)
	{
		if (getSmileyHeight() != 0)
		{
		
			Vector messageParts = new Vector();
			Vector smileyParts = findSmileys(text);
			int smileyCount = smileyParts.size();
			try
			{
				if (smileyParts == null || smileyCount <= 0)
				{
					return new MessageBody(text);
				}
				
				// Parts must ascend by start so that each gap text can be cut between one match's
				// end and the next match's start.
				smileyParts = sortParts(smileyParts);
	
				int index = 0;
				String part = "";
				while (index < smileyCount)
				{
					MessagePart smiley = (MessagePart)smileyParts.elementAt(index);
					int start = smiley.start;
	
					// Text before the first emoticon is emitted once; each later gap is emitted as
					// the text after the previous match. For example, "hi :) yo" gives "hi ", the
					// ":)" part, then " yo".
					if (index == 0)
					{
						part = text.substring(0, start);
	
						addText(messageParts, part);
					}
					// now get the string part in between
	
					messageParts.addElement(smiley);
					if (index != smileyCount - 1)
					{
						part = text.substring(start + smiley.text.length(), ((MessagePart)smileyParts.elementAt(index + 1)).start);
					}
					else
					{
						part = text.substring(start + smiley.text.length());
					}
	
					addText(messageParts, part);
	
					start = start + smiley.text.length();
					index++;
				}
			}
			catch(Exception ex)
			{
				smileyParts = null;
				return new MessageBody(text);
			}
		
			smileyParts = null;
			text = null;
	
			MessageBody body = new MessageBody(messageParts);
			messageParts = null;
			return body;
		}
		else
		{
			return new MessageBody(text);
		}
	}
	
	// returns body subparts array
	public MessageBody[] wrapLines(Font f, int maxW)
	{
		// Packs parts into lines no wider than maxW, each starting at x 2. The parts list is
		// consumed element by element, so a body can be wrapped only once and holds no parts
		// afterwards. A text-only body gives null.
		int lineWidth =0;
		
		Vector subparts = new Vector();
		// put the text parts in lines
		if (parts != null)
		{
			Vector lineBuffer = new Vector();
			lineWidth += 2;
			while (!parts.isEmpty())
			{
				MessagePart part = (MessagePart)parts.elementAt(0);
				
				if (part.kind == 2)
				{
					// Uses >= so a smiley that would end exactly at maxW moves to a new line. With
					// maxW 100 and smiley width 16, lineWidth 84 wraps, while lineWidth 83 keeps
					// the smiley at x 83.
					if (lineWidth + getSmileyWidth() >= maxW)
					{
						MessageBody line = new MessageBody(lineBuffer);
						subparts.addElement(line);

						line = null;
						lineBuffer = new Vector();
						lineBuffer.addElement(part);
						lineWidth = 2 + getSmileyWidth();
					}
					else
					{
						// x records the smiley's horizontal offset within its line.
						part.x = lineWidth;
						lineBuffer.addElement(part);
						lineWidth += getSmileyWidth();
					}
				}
				else
				{
					String partText = part.text;
					// Strict < here, unlike the smiley check, so text reaching exactly maxW goes
					// to the wrap path.
					if (lineWidth + f.stringWidth(partText) < maxW)
					{
						// add part to buffer and push the width
						lineBuffer.addElement(part);
						lineWidth += f.stringWidth(partText);
					}
					else
					{
						// we're gonna have to wrap
						String[] wrapped = Localizer.wrapText(partText, f, maxW - lineWidth, maxW, true);
						// The first piece gets the room left on the current line (maxW -
						// lineWidth) and later pieces a full maxW. Each piece except the last
						// closes a line, so three pieces emit two finished lines and leave the
						// third open.
						if (wrapped.length > 0)
						{
							for (int i = 0; i < wrapped.length; i++)
							{
								if (i != wrapped.length-1)
								{
									// all wrapped-only parts are raw text
									lineBuffer.addElement(new MessagePart(1, wrapped[i], -1, -1));
									
									// all non-last wrapped parts get their own line
									MessageBody line = new MessageBody(lineBuffer);
									subparts.addElement(line);
									line = null;
									lineBuffer = new Vector();
								}
								else
								{
									// last part gets added to current buffer
									lineBuffer.addElement(new MessagePart(1, wrapped[i], -1, -1));
									// adjust line width: after a wrap the piece opens a new line
									lineWidth = (i > 0 ? 2 : lineWidth) + f.stringWidth(wrapped[i]);
								}
							}
						}
					}
				}

				// The part is removed only after it is handled, so elementAt(0) always reads the
				// next unhandled part.
				parts.removeElementAt(0);
			}
	
			// all parts wrapped
			// check if there are any parts left in the line buffer and create a subpart from them
			if (lineBuffer != null && lineBuffer.size() > 0)
			{
				// The last, partly filled line is emitted here.
				MessageBody line = new MessageBody(lineBuffer);
				subparts.addElement(line);
				line = null;
			}
			lineBuffer = null;
		
			MessageBody[] bodies = new MessageBody[subparts.size()];
			subparts.copyInto(bodies);
			subparts = null;

			return bodies;
		}
		else
		{
			return null;
		}
		
		
	}

	/**
	 * Empty gaps, such as the one between two adjacent emoticons, produce no text part.
	 */
	private static void addText(Vector messageParts, String part)
	{
		if (!part.equals(""))
		{
			messageParts.addElement(new MessagePart(1, part, -1, -1));
		}
	}
	
	/**
	 * Measures the "senyum" image once and caches its width, or 0 if the image could not be
	 * loaded.
	 */
	public static int getSmileyWidth()
	{
		if (!widthLoaded)
		{
			Image smiley = loadImage("senyum");
			widthLoaded = true;
			if (smiley != null)
			{
				smileyWidth = smiley.getWidth();
			}
			else
			{
				smileyWidth = 0;
			}

		}
		return smileyWidth;
	}
	
	/**
	 * parse and hasSmileyImages take a zero height to mean that no emoticon images are available.
	 */
	public static int getSmileyHeight()
	{
		if (!heightLoaded)
		{
			Image smiley = loadImage("senyum");
			heightLoaded = true;
			if (smiley != null)
			{
				smileyHeight = smiley.getHeight();
			}
			else
			{
				smileyHeight = 0;
			}

		}
		return smileyHeight;
	}

	/**
	 * Returns the cached image for path, or else asks ImageLoader. A failed load returns null and
	 * is not cached, so it is tried again on the next call.
	 */
	public static Image loadImage(String path)
	{
		if (imageCache == null)
		{
			imageCache = new Hashtable(cacheSize);
		}
		Image image = (Image)imageCache.get(path);
		if (image == null)
		{
			ImageLoader il = new ImageLoader();
			image = il.getImage(path);
			if (image == null)
			{
				return null;
			}

			// When the cache holds cacheSize entries, drops whichever key the Hashtable enumerates
			// first, which follows neither insertion order nor use.
			if (imageCache.size() == cacheSize)
			{
				// we need to remove something from the cache
				Enumeration e = imageCache.keys();
				String key = (String)e.nextElement();
				imageCache.remove(key);
			}
			imageCache.put(path, image);
		}
		
		return image;
	}
	
	/**
	 * Selection sort of the parts by position; it rewrites the given Vector in place and returns
	 * that same Vector.
	 */
	private static Vector sortParts(Vector parts)
	{
		MessagePart[] partArray = new MessagePart[parts.size()];
		parts.copyInto(partArray);
		
		for (int i = 0; i < parts.size() - 1; i++)
		{
			int index = indexOfSmallest(partArray, i); // the array, and starting index
			MessagePart temp = partArray[i]; partArray[i] = partArray[index]; partArray[index] = temp;
		}

		parts.removeAllElements();
		for (int i = 0; i < partArray.length; i++)
		{
			parts.addElement(partArray[i]);
		}
		
		partArray = null;
		
		return parts;
	}

	/**
	 * Returns the index of the part that belongs at startIndex,
	 * searching from startIndex to the end of the array.
	 */
	
	private static int indexOfSmallest(MessagePart[] array, int startIndex)
	{
		int index = startIndex;
		MessagePart smallest = array[startIndex];
		for (int i = startIndex+1; i < array.length; i++)
		{
			// Takes array[i] when it starts before the current pick, so order follows isAfter as
			// defined by MessagePart.
			if (smallest.isAfter(array[i]))
			{
				smallest = array[i];
				index = i;
			}
		}
		
		smallest = null;
		
		return index;
	}

	/**
	 * Requires a kind 2 body and a valid index into parts.
	 */
	public boolean isSmileyPart(int index)
	{
		MessagePart part = (MessagePart)parts.elementAt(index);
		if (part.kind == 2)
		{
			return true;
		}
		return false;
	}

	/**
	 * smileyIndex is a position in the 32-code list, so each case pairs a short code with its
	 * variants; for example, 0 ":)" and 11 ":-)" share one image. Any other value, including -1 on
	 * text parts, gives null.
	 */
	public Image getPartImage(int index)
	{
		MessagePart part = (MessagePart)parts.elementAt(index);
		switch (part.smileyIndex)
		{
			case 0 : case 11:
				return loadImage("senyum"); 
			case 1 : case 12:
				return loadImage("berkedip"); 
			case 2 : case 13: 
				return loadImage("tertawa"); 
			case 3 : case 14: 
				return loadImage("sedih"); 
			case 4 : case 15: case 16: case 17: 
				return loadImage("meledek"); 
			case 5 : case 18: case 19: 
				return loadImage("marah"); 
			case 6 : case 20: case 21: case 22: 
				return loadImage("bingung"); 
			case 7 : case 23: case 24: 
				return loadImage("menangis"); 
			case 8 : case 25: case 30: case 31:
				return loadImage("setan"); 
			case 9 : case 26: case 27: case 28:
				return loadImage("terkejut"); 
			case 10 : case 29:
				return loadImage("terpana");
		}
		return null;
	}
	
	/**
	 * For indexes 0 to 10, which are the first 11 codes, returns a display label and the image
	 * name that loadImage takes; any other index gives null.
	 */
	public static String[] getSmileyInfo(int smileyIndex)
	{
		switch (smileyIndex)
		{
			case 0 : return new String[] {"Senyum", "senyum"};
			case 1: return new String[] {"Kedipkan mata", "berkedip"};
			case 2: return new String[] {"Tertawa", "tertawa"};
			case 3: return new String[] {"Sedih", "sedih"};
			case 4: return new String[] {"Meledek", "meledek"};
			case 5: return new String[] {"Marah", "marah"};
			case 6: return new String[] {"Binguing", "bingung"};
			case 7: return new String[] {"Menangis", "menangis"};
			case 8: return new String[] {"Setan", "setan"};
			case 9: return new String[] {"Terkejut", "terkejut"};
			case 10: return new String[] {"Terpana", "terpana"};
		}
		return null;
	}

	public String getPartText(int index)
	{
		MessagePart part = (MessagePart)parts.elementAt(index);
		return part.text;
	}

	/**
	 * True only when the smiley image could be measured with a nonzero height.
	 */
	public static boolean hasSmileyImages()
	{
		if (getSmileyHeight() == 0)
		{
			return false;
		}
		return true;
	}
}
