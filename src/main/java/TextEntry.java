/**
 * Builds text by multi-tap keypad entry into shared static state: a digit key's first press
 * appends its group's first character, and repeat presses replace the character at the cursor with
 * the group's next one, wrapping around. cursor indexes the last character written and is -1 when
 * empty.
 */
public class TextEntry
{
	public static StringBuffer text;
	
	private static int cursor;
	private static long lastKeyTime;
	private static int lastKey;
	private static int keyGroup;
	private static int pressIndex;
	private static char[][] keyGroups = new char[][] {{'.', '@', '_', '?', '!', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}, {' ', '.', '@', '_', '0'}};
	
	public TextEntry()
	{
		init();
	}
	
	public static final void init()
	{
		text = new StringBuffer();
		lastKeyTime = System.currentTimeMillis();
		lastKey = -1;
		cursor = -1;
	}
	
	public static final void deleteChar()
	{
		if (cursor > -1 && cursor < text.length())
		{
			text.deleteCharAt(cursor);
			cursor--;
			// The next press then appends rather than cycling.
			lastKey = -999;
		}
	}
	
	public static final void moveCursor()
	{
		if (cursor < text.length() - 1)
		{
			cursor++;
		}
	}
	
	public static final void pressKey(int theKey)
	{
		// Presses under 200 ms after the last accepted one are dropped, and a gap over a second
		// starts a new character: pressing '2' three times 500 ms apart gives 'c', and a fourth
		// press 1.5 s later appends 'a'.
		if (System.currentTimeMillis() - lastKeyTime < 200)
		{
			return;
		}
		else if (System.currentTimeMillis() - lastKeyTime > 1000)
		{
			lastKey = -999;
		}
		
		lastKeyTime = System.currentTimeMillis();
		
		// Repeated presses of the same key cycle through its characters
		if (theKey == lastKey)
		{
			pressIndex++;
			pressIndex %= keyGroups[keyGroup].length;
			text.setCharAt(cursor, keyGroups[keyGroup][pressIndex]);
		}
		else
		{
			switch (theKey)
			{
				case -32:
					deleteChar();
					return;
					
				case '1':
					keyGroup = 0;
					break;
					
				case '2':
					keyGroup = 1;
					break;
					
				case '3':
					keyGroup = 2;
					break;
					
				case '4':
					keyGroup = 3;
					break;

				case '5':
					keyGroup = 4;
					break;
					
				case '6':
					keyGroup = 5;
					break;
					
				case '7':
					keyGroup = 6;
					break;
					
				case '8':
					keyGroup = 7;
					break;
					
				case '9':
					keyGroup = 8;
					break;
					
				case '0':
					keyGroup = 9;
					break;
					
				default:
					return;
			}
				
			lastKey = theKey;
			pressIndex = 0;
			text.append(keyGroups[keyGroup][pressIndex]);
			cursor++;
		}
	}
}
