import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Switches to small graphics, then races a time trial. Tile, sprite and car-sheet sizes must be
 * half those of the large graphics, and the other three cars stay disabled, never move and count
 * no lap.
 */
public class TimeTrialTest
{
	@Test
	public void thePlayersCarAloneWithSmallGraphics()
	{
		GameScreen screen = Phone.start(false);
		Phone.choose(4);
		Phone.choose(1);
		assertEquals("SMALL GRAPHICS", ScrollList.items[1].toString());
		Phone.choose(2);

		Phone.race(2);
		assertEquals(8, Camera.tileSize);
		assertEquals(14, Radar.spriteSize);
		assertEquals(112, GameScreen.carImage.getWidth());
		int[] start = {screen.cars[1].position.coordX, screen.cars[2].position.coordX, screen.cars[3].position.coordX};

		Phone.drive(() -> GameView.state == 54, 150000);
		for (int i = 1; i < 4; i++)
		{
			assertEquals(0, screen.cars[i].enabled);
			assertEquals(start[i - 1], screen.cars[i].position.coordX);
			assertEquals(0, screen.cars[i].lap);
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 1, 3000);
	}
}
