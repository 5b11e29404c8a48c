/*
 * Holds a menu entry's two icons, layout box and optional labels, plus a frame counter that tick()
 * advances until done is set.
 */
import javax.microedition.lcdui.Image;

public class MenuItem
{
	public String label;
	public String subLabel;
	public int count;
	public int maxCount;
	public boolean done;
	
	public Image icon;
	public Image selectedIcon;
	
	public int x;
	public int y;
	public int width;
	public int height;
	public int spacing;
	public int padding;
	
	public MenuItem(Image theIcon, Image theSelectedIcon, int theX, int theY, int theWidth, int theHeight, int theSpacing, int thePadding)
	{
		icon = theIcon;
		selectedIcon = theSelectedIcon;
		x = theX;
		y = theY;
		width = theWidth;
		height = theHeight;
		spacing = theSpacing;
		padding = thePadding;
		label = null;
		subLabel = null;
		maxCount = 48;
		count = 0;
		done = false;
	}		
	
	public boolean tick()
	{
		count++;
		
		// With the default maxCount of 48, done first becomes true on the 49th tick, and count
		// keeps growing after that.
		if (count > maxCount)
		{
			done = true;
		}
		
		return true;
	}
}
