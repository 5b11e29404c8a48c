/*
 * Toggles music and graphics from the settings menu and checks each switch in record 2 of the
 * store, bit 1 for music and bit 2 for graphics. After a restart, both the setting and a saved
 * race time must come back from the store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest
{
	@Test
	public void musicAndGraphicsAreSwitchedAndSavedAndSurviveARestart() throws Exception
	{
		Phone.start(true);
		Phone.choose(4);
		assertEquals(2, Phone.screen().screenMode);
		// The starting graphics bit is kept, so the checks hold whichever way it starts.
		int graphics = Phone.stored(2) & 2;

		Phone.choose(0);
		assertEquals("MUSIC OFF", ScrollList.items[0].toString());
		assertEquals(0, Phone.stored(2) & 1);
		assertFalse(Phone.musicPlaying());
		Phone.choose(0);
		assertEquals(1, Phone.stored(2) & 1);
		Phone.waitFor(() -> { try { return Phone.musicPlaying(); } catch (Exception e) { return false; } }, 5000);

		Phone.choose(1);
		assertEquals(graphics ^ 2, Phone.stored(2) & 2);
		String label = ScrollList.items[1].toString();
		Phone.choose(2);
		assertEquals(0, Phone.screen().screenMode);

		// a best time saved by the game survives too
		RecordCache.saveRaceTime(1, 2, 5000);
		Phone.quit();
		Phone.launch("GameMIDlet");
		assertEquals(graphics ^ 2, RecordCache.loadInt(2) & 2);
		assertEquals(5000, RecordCache.loadRaceTime((byte) 1, 2));
		Phone.choose(1);
		Phone.choose(4);
		assertEquals(label, ScrollList.items[1].toString());
	}
}
