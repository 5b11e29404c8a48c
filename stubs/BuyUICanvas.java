import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the store's try-and-buy screen (billing cannot be had here).
 * It shows the purchase screen and always answers unpaid: it never sets
 * WrapperMidlet.checkDone and never loads the game.
 */
public class BuyUICanvas extends Canvas
{
	private String status = "Press 5 to buy";

	public BuyUICanvas(WrapperMidlet midlet)
	{
		Display.getDisplay(midlet).setCurrent(this);
	}

	protected void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.drawString("DIRT RACERS", getWidth() >> 1, 20, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Buy the full game", getWidth() >> 1, 50, Graphics.TOP | Graphics.HCENTER);
		g.drawString(status, getWidth() >> 1, 80, Graphics.TOP | Graphics.HCENTER);
	}

	protected void keyPressed(int keyCode)
	{
		// The store is not reachable: every purchase stays unpaid
		status = "Not paid";
		repaint();
	}
}
