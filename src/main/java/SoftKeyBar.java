/*
 * Draws the bottom soft-key bar: an optional highlight strip, a left and a right label, and 12x12
 * icons cut from one shared menuIcon strip. Both draw methods cache the default font on first use
 * and lay everything out from the current clip size. The second method draws its labels with
 * DigitFont and can add scroll arrows cut from the same strip. A call that draws a key or an arrow
 * leaves the clip narrowed to that last item, so later drawing must set its own clip.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoftKeyBar
{

    private static Font font;

    public static final void drawSoftKeys(Graphics g, Image menuIcon, int leftSoftkey, int rightSoftkey,
    StringBuffer leftText, StringBuffer rightText,
    int highlightColor, int textColor)
    {
        // The bar is 12 pixels tall, or as tall as the font if that is taller, and its strip
        // starts one font height above the bottom.
        int nBarHeight = 12;

        if (font == null) {
            font = Font.getDefaultFont();
        }

        // Layout uses only the clip's size, and the code later resets the clip to start at (0,0),
        // so the caller's clip should cover the screen from the origin.
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();

        if (font.getHeight() > 12) {
            nBarHeight = font.getHeight();
        }

        if (highlightColor != -1) {
            g.setColor(highlightColor);
            g.fillRect(0, (clipHeight - font.getHeight()), clipWidth, nBarHeight);
        }

        g.setColor(textColor);

        if (leftSoftkey != -1) {
            int lx = 0;
            int ly = clipHeight - 13;

            g.setClip(0, 0, clipWidth, clipHeight);

            // With an icon, the label moves 14 pixels right to clear the 12-pixel icon slot at the
            // left edge.
            if (menuIcon == null) {
                g.drawString(leftText.toString(), 0, clipHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(leftText.toString(), 14, clipHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(lx, ly, 12, 12);

            if (menuIcon != null) {
                // Only one 12x12 cell of the strip falls inside the clip. getIconOffset shifts the
                // strip 12 pixels left per index, and ly - 16 shows strip row 16 at the slot's
                // top. For example, index 2 draws the strip at x = -24, exposing columns 24-35.
                g.drawImage(menuIcon, lx + getIconOffset(leftSoftkey), ly - 16, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (rightSoftkey != -1) {
            // With an icon, the right label ends 12 pixels from the edge; without one, it ends 1
            // pixel in.
            int rx = menuIcon != null ? clipWidth - 12 : clipWidth - 1;
            int ry = clipHeight - 13;

            g.setClip(0, 0, clipWidth, clipHeight);

            g.drawString(
                rightText.toString(),
                rx - font.stringWidth(rightText.toString()),
                clipHeight - font.getHeight(),
                Graphics.TOP | Graphics.LEFT
            );

            g.setClip(rx, ry, 12, 12);

            if (menuIcon != null) {
                g.drawImage(menuIcon, rx + getIconOffset(rightSoftkey), ry - 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static final void drawSoftKeysWithArrows(Graphics g, Image menuIcon, int leftSoftkey, int rightSoftkey,
            StringBuffer leftText, StringBuffer rightText,
            int highlightColor, int textColor, boolean scrollUp, boolean scrollDown)
    {
        int nBarHeight = 12;

        if (font == null) {
            font = Font.getDefaultFont();
        }

        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();

        if (font.getHeight() > 12) {
            nBarHeight = font.getHeight();
        }

        if (highlightColor != -1) {
            g.setColor(highlightColor);
            g.fillRect(0, (clipHeight - font.getHeight()), clipWidth, nBarHeight);
        }

        g.setColor(textColor);

        if (leftSoftkey != -1) {
            int lx = 0;
            int ly = clipHeight - 13;

            g.setClip(0, 0, clipWidth, clipHeight);
            DigitFont.getInstance().drawText(g, leftText.toString(), menuIcon != null ? 14 : 0, clipHeight, Graphics.LEFT | Graphics.BOTTOM, 0);
            g.setClip(lx, ly, 12, 12);

            if (menuIcon != null) {
                g.drawImage(menuIcon, lx + getIconOffset(leftSoftkey), ly - 16, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (rightSoftkey != -1) {
            int rx = clipWidth - 12;
            int ry = clipHeight - 13;

            g.setClip(0, 0, clipWidth, clipHeight);
            DigitFont.getInstance().drawText(g, rightText.toString(), menuIcon != null ? clipWidth - 12 : clipWidth, clipHeight, Graphics.RIGHT | Graphics.BOTTOM, 0);
            g.setClip(rx, ry, 12, 12);

            if (menuIcon != null) {
                g.drawImage(menuIcon, rx + getIconOffset(rightSoftkey), ry - 16, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Arrows are 8x4 cells centred across the bar, both taken from strip column 72. The up
        // arrow sits about half a font height above the bottom and uses strip row 16. The down
        // arrow sits 6 pixels above the bottom and uses strip row 21.
        int nLineWidth = 8;
        int x = ((clipWidth >> 1) - (nLineWidth >> 1));
        int y = (clipHeight - (font.getHeight() >> 1) - 1);

        if (scrollUp && menuIcon != null) {
            g.setClip(x, y, nLineWidth, 4);
            g.drawImage(menuIcon, x - 72, y - 16, Graphics.TOP | Graphics.LEFT);
        }

        if (scrollDown && menuIcon != null) {
            y = (clipHeight - 6);
            g.setClip(x, y, nLineWidth, 4);
            g.drawImage(menuIcon, x - 72, y - 21, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Maps icon index 0-5 to a shift of 12 pixels per cell; index 3, for example, gives -36. Any
     * other index gives -800, which moves the strip far left of the clipped slot.
     */
    public static final int getIconOffset(int iconIndex) {
        int nOffset = -800;
        switch (iconIndex) {
            case 0:
                nOffset = 0;
                break;

            case 1:
                nOffset = -12;
                break;

            case 2:
                nOffset = -24;
                break;

            case 3:
                nOffset = -36;
                break;

            case 4:
                nOffset = -48;
                break;

            case 5:
                nOffset = -60;
                break;

        }
        return nOffset;
    }
}
