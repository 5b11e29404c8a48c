/*
 * Drives TextEntry's multi-tap input directly with timed presses. Repeating a key within the pause
 * cycles its letter, while another key or a longer pause appends a new letter.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextEntryTest
{
	@Test
	public void multiTapCyclesAKeysLettersAndAPauseStartsANewOne() throws Exception
	{
		TextEntry.init();
		Thread.sleep(300);
		TextEntry.pressKey('2');
		Thread.sleep(300);
		TextEntry.pressKey('2');
		assertEquals("b", TextEntry.text.toString());
		Thread.sleep(300);
		TextEntry.pressKey('3');
		assertEquals("bd", TextEntry.text.toString());
		// 1100 ms is past the pause, so the same key starts a new letter.
		Thread.sleep(1100);
		TextEntry.pressKey('3');
		assertEquals("bdd", TextEntry.text.toString());
		// a press sooner than 200 ms after the last one is ignored
		TextEntry.pressKey('3');
		assertEquals("bdd", TextEntry.text.toString());
		TextEntry.deleteChar();
		assertEquals("bd", TextEntry.text.toString());
	}
}
