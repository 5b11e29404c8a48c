/*
 * Pauses a running arcade race with soft key 2 and checks that the lap clock stands still, then
 * resumes with FIRE. The pause menu's second row then leads to the main menu, and its third ends
 * the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
	@Test
	public void pauseContinuesGoesToTheMenuAndQuits()
	{
		GameScreen screen = Phone.start(false);
		Phone.race(0);
		Phone.waitFor(() -> !screen.introPhase, 10000);

		Phone.press(Phone.SOFT2);
		assertTrue(GameScreen.paused);
		int time = screen.lapTimes[0][0];
		Phone.sleep(500);
		assertEquals(time, screen.lapTimes[0][0]);
		Phone.press(Phone.FIRE);
		assertFalse(GameScreen.paused);
		Phone.sleep(300);
		assertTrue(screen.lapTimes[0][0] > time);

		Phone.press(Phone.SOFT2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.state == 1, 3000);
		assertEquals(0, screen.screenMode);

		Phone.race(0);
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
	}
}
