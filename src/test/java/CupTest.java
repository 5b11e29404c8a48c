import static org.junit.Assert.*;

import org.junit.Test;

public class CupTest
{
	@Test
	public void cupRaceStandingsContinueAfterARestartAndWinner()
	{
		GameScreen screen = Phone.start(false);
		Phone.toTrack(1);
		// the next cup is locked
		Phone.press(Phone.RIGHT);
		assertEquals(5, GameView.getTrack());
		Phone.press(Phone.FIRE);
		assertEquals(56, GameView.state);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 52, 3000);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameScreen.selectedHelmet);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 57, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 2, 3000);

		Phone.drive(() -> GameView.state == 54, 150000);
		int[] ranks = new int[4];
		for (int i = 0; i < 4; i++)
		{
			ranks[i] = screen.cars[i].rank;
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 55, 3000);
		// Points by rank, so rank 0 scores 5. Record 110 + i holds car i's cup points.
		int[] points = {5, 3, 1, 0};
		for (int i = 0; i < 4; i++)
		{
			assertEquals(points[ranks[i]], RecordCache.loadInt(110 + i));
		}

		// the cup's next track; a quit from its race keeps the cup for Continue
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 57, 3000);
		assertEquals(2, GameView.getTrack());
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 2, 3000);
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
		// Gives the ended MIDlet time to finish before the relaunch.
		Phone.sleep(300);

		Phone.start(false);
		assertEquals("CONTINUE", ScrollList.items[0].toString());
		Phone.choose(0);
		Phone.waitFor(() -> GameView.state == 55, 3000);
		assertEquals(1, GameScreen.selectedHelmet);

		// the cup's last standings with the player ahead: the winner unlocks the next cup
		GameView.setTrack(4);
		// Gives the player 20 points so the player leads the final standings.
		RecordCache.saveInt(110, 20, true);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 58, 3000);
		Phone.sleep(500);
		assertEquals(8, RecordCache.loadInt(102));
		assertTrue((RecordCache.loadInt(103) & 1 << 6) != 0);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 1, 3000);
		// the first race's lap record, kept over the restart, waits to be sent
		assertEquals(2, RecordCache.loadPendingRecords());
		assertEquals(4, Phone.screen().screenMode);
	}
}
