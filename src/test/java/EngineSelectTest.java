/*
 * Opens the engine select from each of the first three main-menu rows in turn, checks that the
 * chosen mode is kept and that RIGHT moves to the second engine, then backs out to the menu with
 * soft key 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EngineSelectTest
{
	@Test
	public void engineSelectOpensFromArcadeCupAndTimeTrial()
	{
		Phone.start(false);
		for (int mode = 0; mode < 3; mode++)
		{
			Phone.choose(mode);
			Phone.waitFor(() -> GameView.state == 53, 3000);
			assertEquals(mode, GameScreen.gameMode);
			Phone.press(Phone.RIGHT);
			assertEquals(1, GameScreen.selectedEngine);
			Phone.press(Phone.LEFT);
			Phone.press(Phone.SOFT2);
			Phone.waitFor(() -> GameView.state == 1, 3000);
		}
	}
}
