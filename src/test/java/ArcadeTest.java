import static org.junit.Assert.*;

import org.junit.Test;

public class ArcadeTest
{
	@Test
	public void raceFourLapsToTheResultsAndKeepTheBestTimes()
	{
		GameScreen screen = Phone.start(false);
		Phone.toTrack(0);
		assertNotNull(GameScreen.trackImage);

		// tracks past the unlocked four show no preview and do not start
		for (int i = 0; i < 4; i++)
		{
			Phone.press(Phone.RIGHT);
		}
		assertEquals(5, GameView.getTrack());
		Phone.press(Phone.FIRE);
		assertNull(GameScreen.trackImage);
		assertEquals(51, GameView.state);
		for (int i = 0; i < 4; i++)
		{
			Phone.press(Phone.LEFT);
		}
		assertNotNull(GameScreen.trackImage);

		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 2, 3000);
		assertTrue(screen.introPhase);
		// These sizes pin the graphics set loaded for this screen.
		assertEquals(16, Camera.tileSize);
		assertEquals(28, Radar.spriteSize);
		assertEquals(224, GameScreen.carImage.getWidth());
		Phone.waitFor(() -> !screen.introPhase, 10000);

		// the AI cars drive off along the track, dust and skid marks behind them
		Phone.drive(() -> screen.cars[3].position.coordX > (288 + 330 << 12), 10000);
		assertTrue(GameScreen.effects.size() > 0);

		Phone.drive(() -> GameView.state == 54, 150000);
		for (int i = 1; i < 4; i++)
		{
			assertTrue(screen.cars[i].lap >= 3);
		}
		int total = 0;
		int best = Integer.MAX_VALUE;
		for (int lap = 0; lap < 4; lap++)
		{
			assertTrue(screen.lapTimes[0][lap] > 0);
			total += screen.lapTimes[0][lap];
			best = Math.min(best, screen.lapTimes[0][lap]);
		}
		// The stored race time must equal the sum of the four laps, and the stored lap time the
		// fastest of them.
		assertEquals(total, RecordCache.loadRaceTime((byte) 0, 0));
		assertEquals(best, RecordCache.loadLapTime((byte) 0, 0));

		// a lap record waits to be sent: the submit prompt follows the results
		assertEquals(2, RecordCache.loadPendingRecords());
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 1, 3000);
		assertEquals(4, screen.screenMode);
		// Row 3 of the prompt keeps the record without sending it.
		Phone.choose(3);
		assertEquals(0, screen.screenMode);
		assertEquals(2, RecordCache.loadPendingRecords());

		// kept for later, it is still pending after a restart
		Phone.quit();
		Phone.start(false);
		assertEquals(2, RecordCache.loadPendingRecords());
	}
}
