import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The race rules, with the frames stepped by the test: the game thread is stopped. */
public class RaceRulesTest
{
	static GameScreen screen;

	@BeforeClass
	public static void timeTrialRace()
	{
		screen = Phone.start(false);
		Phone.race(2);
		// With the game thread stopped, frame() is the only thing that moves the cars.
		screen.stopGame();
		Phone.sleep(200);
		// The counter runs 0 to 100 and wraps, so starting at 96 the first frame draws 97.
		GameView.setFrame(96);
		frame();
	}

	static void frame()
	{
		GameView.setFrame(GameView.getFrame() >= 100 ? 0 : GameView.getFrame() + 1);
		screen.drawRaceFrame();
	}

	/** Puts the player's car at (x, y) pixels from the circuit's corner, heading right, and runs a frame. */
	static Radar at(int x, int y)
	{
		Radar car = screen.cars[0];
		// Since + binds tighter than <<, x + 288 << 12 is (x + 288) << 12, with 4096 units to a
		// pixel: x = 200 gives 488 << 12 = 1998848.
		car.setPose(new Vec2(x + 288 << 12, y + 352 << 12), 24 * (TrigTable.twoPiScaled >> 4));
		car.frameIndex = 8;
		// Zero velocity starts the frame at rest where the car was placed.
		car.velocity = new Vec2();
		frame();
		return car;
	}

	@Test
	public void checkpointsInOrderCountALapAndABackwardsCrossingUndoesOne()
	{
		Radar car = at(200, 56);
		car.lap = 0;
		assertEquals(3, car.checkpoint);
		// Cleared here so the assert below shows that backing over the line does not set it again.
		screen.lapFlags[0] = false;

		at(240, 56);
		assertEquals(0, car.checkpoint);
		assertEquals(0, car.lap);
		at(384, 180);
		assertEquals(1, car.checkpoint);
		at(384, 150);
		assertEquals(0, car.checkpoint);
		at(384, 180);
		at(200, 256);
		at(64, 150);
		assertEquals(3, car.checkpoint);
		at(240, 56);
		assertEquals(1, car.lap);
		assertEquals(0, car.checkpoint);

		// back over the line and forward again counts no lap
		at(200, 56);
		assertEquals(3, car.checkpoint);
		assertFalse(screen.lapFlags[0]);
		at(240, 56);
		assertEquals(1, car.lap);
	}

	@Test
	public void aCarDrivenIntoAWallStopsAtIt()
	{
		Radar car = at(330, 56);
		for (int i = 0; i < 300; i++)
		{
			frame();
		}
		// the right wall is at x = 432 and a car is 10 px round
		assertEquals(288 + 422.0, car.position.coordX / 4096.0, 0.1);
		// The velocity is under 1 px per frame, so the wall has taken the speed.
		assertTrue(car.velocity.length() < (1 << 12));

		// pressed half a pixel past the wall's line, it is held at the line
		car.position.coordX = (288 + 422 << 12) + 2048;
		for (int i = 0; i < 100; i++)
		{
			frame();
		}
		assertEquals(288 + 422.0, car.position.coordX / 4096.0, 0.1);
	}

	@Test
	public void theCarPhysicsTurnsGlancesOffAWallsEndAndNormalizesLongVectors()
	{
		// a body whose origin lies on an axis still resists and takes torque
		Body body = new Body();
		body.configure(new Vec2(0, 4 << 12), 1 << 12);
		body.torque = 1 << 12;
		body.update(1 << 12, false);
		assertTrue(body.heading > 0);

		// moving down past the end of a wall at (100, 0), it touches the end and slides
		// along the tangent at that touching point
		Vec2 contact = Collision.findContact(new Vec2(0, 0), new Vec2(100 << 12, 0), new Vec2(0, -4096),
				new Vec2(106 << 12, -12 << 12), new Vec2(0, 12 << 12), 10 << 12);
		// The centre is 10 px from the end at (100, 0) when 6² + 8² = 10², so it stops at y = -8,
		// after 4 of the 12 px.
		assertEquals(-8.0, contact.coordY / 4096.0, 0.05);
		// The 8 px left, projected on the tangent (0.8, 0.6), give 4.8 px: (106 + 3.84, -8 +
		// 2.88).
		assertEquals(109.84, Collision.hitPoint.coordX / 4096.0, 0.05);
		assertEquals(-5.12, Collision.hitPoint.coordY / 4096.0, 0.05);

		// Its squared length, about 1.05e12, is beyond int range.
		Vec2 far = new Vec2(200 << 12, 150 << 12);
		far.normalize();
		// A length of 250 px scales to 4096, so (0.8, 0.6) becomes 3276.8 and 2457.6.
		assertEquals(3277, far.coordX, 2);
		assertEquals(2458, far.coordY, 2);
	}
}
