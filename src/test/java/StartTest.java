/*
 * Launches the game fresh and checks the states it passes through before the music question.
 * Answering yes must then store the music bit and start playback, with the main menu showing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void logoLoadingMusicQuestionThenMainMenu() throws Exception
	{
		Phone.launch("GameMIDlet");
		// studio logo (0), the loading bar (3), then the menu (1) asking about music
		assertEquals("[0, 3, 1]", Phone.states.toString());
		assertEquals(3, Phone.screen().screenMode);
		assertEquals("MUSIC YES NO", ScrollList.items[0] + " " + ScrollList.items[1] + " " + ScrollList.items[2]);

		Phone.choose(1);
		Phone.waitFor(() -> Phone.screen().screenMode == 0, 3000);
		assertEquals(1, Phone.stored(2) & 1);
		Phone.waitFor(() -> { try { return Phone.musicPlaying(); } catch (Exception e) { return false; } }, 5000);
		assertEquals("ARCADE", ScrollList.items[0].toString());
		assertEquals("QUIT", ScrollList.items[6].toString());
	}
}
