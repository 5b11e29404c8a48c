/*
 * Draws text from one sprite sheet of 8 by 8 cells, eight per row, which getInstance loads lazily.
 * A failed load is swallowed, leaves the instance null, and is retried on the next call. drawText
 * shifts the start for the anchor, returns early when the line lies wholly outside the clip
 * vertically, clips each glyph to its cell, and restores the caller's clip at the end. textWidth
 * applies the same advances, 7 per glyph and 5 per space, so centred and right-aligned text
 * matches what is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer based on the char.png sprite sheet. The class loads the
 * sheet once and draws digits, upper-case letters and spaces.
 */

public class DigitFont {

    public Image sheet;
    public int charHeight;

    private static DigitFont instance = null;

    private DigitFont(Image image, int charHeight) {
        this.sheet = image;
        this.charHeight = charHeight;
    }

    public static DigitFont getInstance() {
        if (instance == null) {
            try {
                Image image = Image.createImage("/char.png");
                instance = new DigitFont(image, 8);
            } catch (Exception e) {
            }
        }
        return instance;
    }

    public void drawString(Graphics graphics, StringBuffer text, int x, int y, int aligned, int padding) {
        drawText(graphics, text.toString(), x, y, aligned, padding);
    }

    public void drawText(Graphics graphics, String text, int x, int y, int anchor, int spacing) {
        int clipX = graphics.getClipX();
        int clipWidth = graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= charHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= charHeight;
        }

        if (y + charHeight <= clipY || y >= clipY + clipHeight) {
            return;
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(text, spacing);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(text, spacing) >> 1;
        }

        int cursorX = x;
        // drawY and drawHeight are the part of the line inside the clip: a clip from 0 to 100 and
        // y 96 give drawY 96 and a height of 4.
        int drawY = y >= clipY ? y : clipY;
        int drawHeight = (y + charHeight <= clipY + clipHeight ? y + charHeight : clipY + clipHeight) - drawY;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Characters from '0' map to cells by code minus 48, with 7 more taken off above 9, so
            // 'A' lands on cell 10, in row 1 and column 2. Other characters below '0' except space
            // draw nothing.
            int glyph = ch - 48;
            if (glyph >= 0) {
                if (glyph > 9) {
                    glyph -= 7;
                }

                graphics.setClip(cursorX, drawY, 8, drawHeight);
                graphics.drawImage(sheet, cursorX - ((glyph & 7) << 3), y - ((glyph >> 3) << 3), 20);
                cursorX += 7;
            } else if (ch == ' ') {
                cursorX += 5;
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public int textWidth(String text, int spacing) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= 48) {
                width += 7;
            } else if (ch == ' ') {
                width += 5;
            }
        }
        return width;
    }
}
