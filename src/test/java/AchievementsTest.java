import static org.junit.Assert.*;

import org.junit.Test;

public class AchievementsTest
{
	@Test
	public void listShowsUnlockedPlainAndLockedGrey()
	{
		Phone.start(false);
		// first place (bit 1) and a lap record (bit 10), as the race unlocks them
		RecordCache.setPendingAchievements(RecordCache.loadPendingAchievements() | 2);
		RecordCache.setPendingAchievements(RecordCache.loadPendingAchievements() | 0x400);
		while (ScrollList.getSelected() < 3)
		{
			Phone.press(Phone.DOWN);
		}
		// soft key 1 confirms: held over a few frames, it opens the list and not the name entry
		Phone.press(Phone.SOFT1);
		// After the list opens, the rows unlocked above show flag 0 and the others show 2.
		assertEquals(63, GameView.state);
		assertEquals("FIRST PLACE", ScrollList.items[0].toString());
		assertEquals("LAP RECORD", ScrollList.items[9].toString());
		assertEquals(0, ScrollList.itemFlags[0]);
		assertEquals(0, ScrollList.itemFlags[9]);
		for (int row = 1; row < 9; row++)
		{
			assertEquals(2, ScrollList.itemFlags[row]);
		}
		// Soft key 2 leaves the list for the main menu.
		Phone.press(Phone.SOFT2);
		Phone.waitFor(() -> GameView.state == 1, 3000);
		assertEquals(0, Phone.screen().screenMode);
	}
}
