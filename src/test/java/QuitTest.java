/*
 * Quitting from the menu must write the cached achievement bits to the record store, so record 103
 * goes from 0 to 2. Soft key 2 on the menu also ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest
{
	@Test
	public void quitFromTheMenuAndWithSoftKey2SavesAndEnds() throws Exception
	{
		Phone.start(false);
		RecordCache.setPendingAchievements(RecordCache.loadPendingAchievements() | 2);
		assertEquals(0, Phone.stored(103));
		Phone.quit();
		assertEquals(2, Phone.stored(103));

		Phone.start(false);
		Phone.press(Phone.SOFT2);
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
	}
}
