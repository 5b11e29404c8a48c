/*
 * Places all four cars by hand in an arcade race whose game thread is stopped, then steps one
 * frame so that the ranks are worked out again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RankingTest
{
	@Test
	public void moreLapsThenLaterCheckpointThenNearerToItRanksFirst()
	{
		GameScreen screen = Phone.start(false);
		Phone.race(0);
		screen.stopGame();
		Phone.sleep(200);
		GameView.setFrame(96);
		screen.drawRaceFrame();

		// x, y from the circuit's corner, lap, next checkpoint
		int[][] cars = {{300, 256, 0, 1}, {300, 56, 1, 0}, {64, 250, 0, 2}, {384, 250, 0, 1}};
		for (int i = 0; i < 4; i++)
		{
			screen.cars[i].setPose(new Vec2(cars[i][0] + 288 << 12, cars[i][1] + 352 << 12), 0);
			screen.cars[i].velocity = new Vec2();
			screen.cars[i].lap = cars[i][2];
			screen.cars[i].checkpoint = cars[i][3];
		}
		screen.drawRaceFrame();
		// Car 1 leads on its extra lap and car 2 follows with checkpoint 2. Cars 0 and 3 share lap
		// 0 and checkpoint 1, so where they stand settles their order.
		assertEquals(2, screen.cars[0].rank);
		assertEquals(0, screen.cars[1].rank);
		assertEquals(1, screen.cars[2].rank);
		assertEquals(3, screen.cars[3].rank);
	}
}
