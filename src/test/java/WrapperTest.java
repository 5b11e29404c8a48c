/*
 * Launches the shipped entry MIDlet, which shows the purchase screen. A FIRE press there must
 * leave checkDone false, keep the purchase screen showing and leave GameView.state at 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class WrapperTest
{
	@Test
	public void shippedEntryShowsPurchaseScreenAndNeverTheGame()
	{
		Phone.launch("WrapperMidlet");
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof WrapperMidlet, 10000);
		WrapperMidlet midlet = (WrapperMidlet) MIDletBridge.getCurrentMIDlet();
		Phone.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof BuyUICanvas, 5000);

		// a try to buy stays unpaid
		midlet.sucanvas.keyPressed(Phone.FIRE);
		Phone.sleep(3000);
		assertFalse(midlet.checkDone);
		assertTrue(Display.getDisplay(midlet).getCurrent() instanceof BuyUICanvas);
		assertEquals(0, GameView.state);
	}
}
