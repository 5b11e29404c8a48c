/*
 * Keeps one static list of up to 16 labels with per-item flags and draws a scrolling window of it.
 * Callers set the area with setBounds(), rebuild the list with reset() and addItem(), move with
 * moveUp() and moveDown(), then paint. Items flagged 1 are skipped when moving, and items flagged
 * 2 get a separate colour in paintWithIcons(). Both paint methods and computeItemY() derive the
 * same scroll from the font height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollList
{
	public static final StringBuffer[] items = new StringBuffer[16];
	public static final int[] itemFlags = new int[16];
	
	/**
	 * count is the index of the last item and is -1 when the list is empty.
	 */
	private static int selected, count, scroll, visibleCount, originX, originY, width, height;
	
	public static final void setBounds(int theX, int theY, int theWidth, int theHeight)
	{
		originX = theX;
		originY = theY;
		width = theWidth;
		height = theHeight;
	}
	
	public static final void reset()
	{
		count = -1;
	}
	
	public static final void addItem(StringBuffer theLabel, int theFlags)
	{
		count++;
		// A seventeenth item overruns the arrays; each add resets the selection to the first item.
		items[count] = theLabel;
		itemFlags[count] = theFlags;
		selected = 0;
		scroll = 0;
	}
	
	public static final int getSelected()
	{
		return selected;
	}
	
	public static final void setSelected(int theSelected)
	{
		selected = theSelected;
	}
	
	public static final boolean moveUp()
	{
		selected--;
		
		if (selected < 0)
		{
			selected = 0;
		}
		
		// Items flagged 1 cannot be selected and are skipped
		if (itemFlags[selected] == 1)
		{
			// With flags {0, 1, 0} and selection 2, the skip lands on 0 and false is returned; a
			// flagged item 0 pushes the selection forward instead.
			if (selected == 0)
			{
				moveDown();
			}
			else
			{
				moveUp();
			}
		}
		
		if (selected > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static final boolean moveDown()
	{
		selected++;
		
		// Clamps to the last index; a flagged last item bounces the selection back up.
		if (selected >= count)
		{
			selected = count;
		}
		
		if (itemFlags[selected] == 1)
		{
			if (selected == count)
			{
				moveUp();
			}
			else
			{
				moveDown();
			}
		}
		
		if (selected < count)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static final int computeItemY()
	{
		// With height 100 and charHeight 12, visibleCount is 88 / 16 = 5, and selection 7 gives
		// scroll 2 and y originY + 80.
		visibleCount = (height - DigitFont.getInstance().charHeight) / (DigitFont.getInstance().charHeight + 4);
		scroll = selected - visibleCount;
					
		if (scroll < 0)
		{
			scroll = 0;
		}
		
		return originY + (selected - scroll) * (DigitFont.getInstance().charHeight + 4);
	}
	
	public static final void paint(Graphics theGraphics)
	{
		visibleCount = (height - DigitFont.getInstance().charHeight) / (DigitFont.getInstance().charHeight + 4);
		int y = originY;
		int i = 0;
		
		scroll = selected - visibleCount;
					
		if (scroll < 0)
		{
			scroll = 0;
		}
		
		theGraphics.setClip(originX, originY, width + 2, height + 2);
		
		// Rows stop once a line no longer fits or items run out; in that example this draws 6
		// rows, one more than visibleCount, so the selection can sit on the last row.
		for (; (y <= originY + height - DigitFont.getInstance().charHeight) && (scroll + i <= count); y += DigitFont.getInstance().charHeight + 4, i++)
		{
			DigitFont.getInstance().textWidth(items[scroll + i].toString(), 0);
			drawItemText(theGraphics, items[scroll + i].toString(), -1, y);
		}
		
		if (scroll > 0)
		{
			// Arrows are 21 wide for fonts 16 or more pixels tall, otherwise 11.
			paintArrow(theGraphics, true, DigitFont.getInstance().charHeight >= 16 ? 21 : 11);
		}
		
		// scroll + i is now the first undrawn item, so this checks for items below the window.
		if (scroll + i <= count)
		{
			paintArrow(theGraphics, false, DigitFont.getInstance().charHeight >= 16 ? 21 : 11);
		}
	}
		
	public static final void paintWithIcons(Graphics theGraphics, int theTextColor, int theSelectedFillColor, int theOutlineColor, int theUncheckedColor, int theTextOffsetX, int theTextOffsetY, Image[] theIcons)
	{
		visibleCount = (height - DigitFont.getInstance().charHeight) / (DigitFont.getInstance().charHeight + 4);
		int y = originY;
		int i = 0;
		
		scroll = selected - visibleCount;
					
		if (scroll < 0)
		{
			scroll = 0;
		}
		
		theGraphics.setClip(originX, originY, width + 2, height + 2);
		
		int sX, sY;
		
		sX = 0;
		sY = 0;
		
		for (; (y <= originY + height - DigitFont.getInstance().charHeight) && (scroll + i <= count); y += DigitFont.getInstance().charHeight + 4, i++)
		{
			DigitFont.getInstance().textWidth(items[scroll + i].toString(), 0);
			
			if (scroll + i == selected)
			{
				theGraphics.setColor(theSelectedFillColor);
				theGraphics.fillRect(originX, y, width, DigitFont.getInstance().charHeight + 2);
			}
			
			theGraphics.setColor(theOutlineColor);
			theGraphics.drawRect(originX, y, width, DigitFont.getInstance().charHeight + 2);
			
			if (itemFlags[scroll + i] == 2)
			{
				theGraphics.setColor(theUncheckedColor);
			}
			else
			{
				theGraphics.setColor(theTextColor);
			}
			
			drawItemText(theGraphics, items[scroll + i].toString(), theTextOffsetX, y + theTextOffsetY);
			
			if (theIcons != null && theIcons[scroll + i] != null)
			{
				// Icons are indexed by item rather than row, centred on the text line and
				// right-aligned 2 pixels from the edge.
				sY = (DigitFont.getInstance().charHeight - theIcons[scroll + i].getHeight()) >> 1;
				theGraphics.drawImage(theIcons[scroll + i], originX + width - (2 + theIcons[scroll + i].getWidth()), y + sY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		if (scroll > 0)
		{
			paintArrow(theGraphics, true, DigitFont.getInstance().charHeight >= 16 ? 21 : 11);
		}
		
		if (scroll + i <= count)
		{
			paintArrow(theGraphics, false, DigitFont.getInstance().charHeight >= 16 ? 21 : 11);
		}
	}
	
	public static void paintArrow(Graphics theGraphics, boolean top, int sizeX)
	{
		// Each line is 2 shorter and 1 further from the list; size 11 gives 6 lines, black-edged
		// with white between while wider than 2.
		int dir = top ? -1 : 1;
		int sizeY = sizeX;
		int xPos, yPos;
				
		// The top arrow starts half its height above the list, and the bottom one starts right
		// below it.
		yPos = top ? originY - (sizeY >> 1) : originY + height;
		xPos = originX + (width >> 1) - (sizeX >> 1);
		
		int centerX = sizeX >> 1;
		
		// The widened clip stays set after the method returns.
		theGraphics.setClip(originX, originY - sizeY, width, height + sizeY + sizeY);
		theGraphics.setColor(0x00000000);
		theGraphics.drawLine(xPos, yPos, xPos + sizeX, yPos);
		
		for (int i = 0; i < centerX; i++)
		{
			sizeX -= 2;
			yPos += dir;
			xPos++;
			
			theGraphics.setColor(0x00000000);
			theGraphics.drawLine(xPos, yPos, xPos + sizeX, yPos);
			
			if (sizeX > 2)
			{
				theGraphics.setColor(0x00FFFFFF);
				theGraphics.drawLine(xPos + 1, yPos, xPos + sizeX - 1, yPos);
			}
		}
	}
	
	private static final void drawItemText(Graphics theGraphics, String theText, int theX, int theY)
	{
		int sizeX = DigitFont.getInstance().textWidth(theText, 0);
		
		// An x of -1 centres the label in the list width.
		if (theX == -1)
		{
			theX = originX + (width >> 1) - (sizeX >> 1);
		}
		
		DigitFont.getInstance().drawText(theGraphics, theText, theX, theY, Graphics.TOP | Graphics.LEFT, 0);
	}	
}
