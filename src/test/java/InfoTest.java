/*
 * Walks the info menu's four rows. Each of the three instruction topics must read as its own text
 * followed by the shared /ins text, the fourth row shows the credits, and the first topic must
 * scroll. TextRenderer is then driven directly with empty and oversized input.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InfoTest
{
	@Test
	public void instructionsAndCreditsScrollAndGoBack()
	{
		GameScreen screen = Phone.start(false);
		Phone.choose(5);
		assertEquals(5, screen.screenMode);
		String[] topics = {"/insarcade", "/inscup", "/instime"};
		for (int row = 0; row < 4; row++)
		{
			Phone.choose(row);
			Phone.waitFor(() -> GameView.state == 4 && GameScreen.creditsText != null, 5000);
			Phone.sleep(200);
			String text = GameScreen.creditsText.toString();
			if (row < 3)
			{
				// The expected text is built with the same loadLine calls: the topic's text, then
				// the shared /ins text.
				assertEquals(screen.loadLine(topics[row], 1) + screen.loadLine("/ins", 1), text);
			}
			else
			{
				assertTrue(text, text.startsWith("Dirt Racers") && text.endsWith("Version 1.0.0"));
			}
			if (row == 0)
			{
				// longer than the frame: it scrolls down and back up
				assertTrue(TextRenderer.hasNext());
				// DOWN moves the text on, which makes a return possible; UP goes back, leaving
				// nothing to restore.
				Phone.press(Phone.DOWN);
				assertTrue(TextRenderer.canRestore());
				Phone.press(Phone.UP);
				assertFalse(TextRenderer.canRestore());
			}
			Phone.press(Phone.FIRE);
			Phone.waitFor(() -> GameView.state == 1, 3000);
		}
		Phone.choose(4);
		assertEquals(0, screen.screenMode);

		// a missing text reads as empty; an empty text and a word of over 32 letters are drawn
		assertEquals("", screen.loadLine("/nothing", 1));
		// drawText lays text out in the area set here; both draws must finish without throwing.
		TextRenderer.setArea(0, 0, 176, 208);
		TextRenderer.drawText(new StringBuffer(), Image.createImage(176, 208).getGraphics());
		TextRenderer.drawText(new StringBuffer("A ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJ B"), Image.createImage(176, 208).getGraphics());
		assertFalse(TextRenderer.hasNext());
	}
}
