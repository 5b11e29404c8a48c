/*
 * Runs an arcade race to the end, raising the bonus count before the last lap finishes. It then
 * sends the lap record from the submit prompt under a name typed on the keypad, and checks that
 * the server got the negated best lap and both achievements.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SubmitTest
{
	@Test
	public void aLapRecordIsSentUnderTheNameEnteredThenTheAchievements() throws Exception
	{
		ScoreServer.start(18095);
		RemoteApiTest.sendThroughProxy(18095);
		GameScreen screen = Phone.start(false);
		Phone.race(0);
		// four clean laps at the finish add their achievement to those of the laps
		Phone.drive(() -> screen.cars[0].lap == 4, 150000);
		GameScreen.bonusCount = 4;
		Phone.drive(() -> GameView.state == 54, 10000);
		int best = RecordCache.bestLap(0);

		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 1 && screen.screenMode == 4, 3000);
		Phone.choose(2);
		Phone.waitFor(() -> GameView.state == 64, 3000);
		assertEquals("SampleStudio", TextEntry.text.toString());
		// Twelve presses of soft key 2 delete the default name, which has twelve letters.
		for (int i = 0; i < 12; i++)
		{
			Phone.press(Phone.SOFT2);
		}
		Phone.press('2');
		Phone.press('3');
		Phone.press('4');
		assertEquals("adg", TextEntry.text.toString());
		Phone.send();

		Phone.waitFor(() -> GameView.state == 1 && screen.screenMode == 0, 10000);
		assertEquals("adg", RecordCache.loadString(1, ""));
		assertEquals(Integer.valueOf(-best), ScoreServer.scores.get("80/1/adg"));
		assertTrue(ScoreServer.achievements.get("adg").containsAll(java.util.Arrays.asList("10", "5")));
		assertEquals(0, RecordCache.loadPendingRecords());
	}
}
