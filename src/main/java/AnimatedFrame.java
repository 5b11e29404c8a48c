/*
 * Holds one frame in static state shared by every instance: rect[0..3] is the target x, y, width
 * and height, and rect[4..7] is the rectangle currently drawn. The constructor allocates rect, so
 * it must run before reset or draw. reset either copies the target into both halves or starts the
 * drawn rectangle at zero width on the target's horizontal centre. Each draw call then advances it
 * one step until finished is set, fills the interior and lays 8-pixel cells from one image strip
 * along the edges and corners.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a tiled border frame. When reset with animation the frame springs open
 * horizontally from its centre until it reaches its target size.
 */
public class AnimatedFrame {

    public static int[] rect;
    public static boolean finished;

    private static int velocityX;
    private static int velocityY;

    private static int color;
    private static int borderColor;


    public AnimatedFrame() {
        rect = new int[8];
    }

    public final static void reset(int x, int y, int width, int height, boolean animate) {
        if (!animate) {
            rect[0] = x;
            rect[1] = y;
            rect[2] = width;
            rect[3] = height;
            rect[4] = x;
            rect[5] = y;
            rect[6] = width;
            rect[7] = height;
            finished = true;
        } else {
            finished = false;
            rect[0] = x;
            rect[1] = y;
            rect[2] = width;
            rect[3] = height;

            rect[4] = x + (width >> 1);
            rect[5] = rect[1];
            rect[6] = 0;
            rect[7] = rect[3];

            velocityX = -12;
        }
    }

    public final static void draw(Graphics g, Image img) {
        if (!finished) {
            // The left edge moves by velocityX and the width by twice the opposite amount, so the
            // right edge mirrors it around the centre. With x 0 and width 100 the left edge runs
            // 50, 38, 26, 14, 2, -10, then bounces and settles on 0 at width 100 once velocityX
            // reaches 0. An odd width ends one pixel narrower.
            rect[4] += velocityX;
            rect[6] -= velocityX << 1;
            if (rect[4] > rect[0] && velocityX > 0) {
                velocityX = -velocityX;
                if (velocityX < -1)
                    velocityX >>= 1;
            } else if (rect[4] < rect[0] && velocityX < 0) {
                // Adding 2 before the flip and the halving turns -12 into 7 rather than 6.
                velocityX = -(velocityX - 2);
                if (velocityX > 1)
                    velocityX >>= 1;
            } else if (rect[4] == rect[0] && velocityX < 2 && velocityX > -2) {
                velocityX = 0;
            }

            // reset never sets velocityY. From its zero default none of these branches change it,
            // so rect[5] and rect[7] keep the target values.
            rect[5] += velocityY;
            rect[7] -= velocityY << 1;

            if (rect[5] > rect[1] && velocityY > 0) {
                velocityY = -(velocityY >> 1);
                if (velocityY < -1)
                    velocityY >>= 1;
            } else if (rect[5] < rect[1] && velocityY < 0) {
                velocityY = -(velocityY >> 1);
                if (velocityY > 1)
                    velocityY >>= 1;
            } else if (rect[5] == rect[1] && velocityY < 2 && velocityY > -2) {
                velocityY = 0;
            }

            if (velocityX == 0 && velocityY == 0)
                finished = true;
        }

        g.setClip(rect[4], rect[5], rect[6], rect[7]);
        g.setColor(color);
        g.fillRect(rect[4] + 2, rect[5] + 2, rect[6] - 4, rect[7] - 4);

        int y2 = rect[5] + rect[7] - 8;
        int x2 = rect[4] + 8;

        int i = 8;
        // Top and bottom get (width / 8) - 1 cells starting at x + 8, and the last one is narrowed
        // to end at the right corner: width 100 gives 11 cells, and the one at x + 88 is clipped
        // to 4 pixels.
        int j = (rect[6] >> 3) - 1;
        int k;

        while (--j >= 0) {
            k = 8;
            if (x2 + k > rect[4] + rect[6] - 8)
                k = rect[4] + rect[6] - (x2 + 8);
            g.setClip(x2, rect[5], k, i);
            // Shifting the image left picks an 8-pixel column of the strip under the clip: 0 for
            // the top, 48 for the bottom, 8 for the left, 56 for the right, and 16 to 40 for the
            // corners. Anchor 20 is TOP | LEFT.
            g.drawImage(img, x2, rect[5], 20);
            g.setClip(x2, y2, k, i);
            g.drawImage(img, x2 - 48, y2, 20);
            x2 += 8;
        }

        int x1 = rect[4];
        int x3 = rect[4] + rect[6] - 8;
        int y1 = rect[5] + 8;
        i = 8;
        j = (rect[7] >> 3) - 1;

        while (--j >= 0) {
            k = i;
            // Side cells are cut to end 6 pixels above the bottom edge.
            if (y1 + k > rect[5] + rect[7] - 6)
                k = rect[5] + rect[7] - (y1 + 6);
            g.setClip(x1, y1, 8, k);
            g.drawImage(img, x1 - 8, y1, 20);
            g.setClip(x3, y1, 8, k);
            g.drawImage(img, x3 - 56, y1, 20);
            y1 += i;

        }

        g.setClip(rect[4], rect[5], 8, 8);
        g.drawImage(img, rect[4] - 16, rect[5], 20);

        g.setClip(rect[4] + rect[6] - 8, rect[5], 8, 8);
        g.drawImage(img, rect[4] + rect[6] - 32, rect[5], 20);

        g.setClip(rect[4], rect[5] + rect[7] - 8, 8, 8);
        g.drawImage(img, rect[4] - 32, rect[5] + rect[7] - 8, 20);

        g.setClip(rect[4] + rect[6] - 8, rect[5] + rect[7] - 8, 8, 8);
        g.drawImage(img, rect[4] + rect[6] - 48, rect[5] + rect[7] - 8, 20);


        g.setColor(borderColor);
    }
}
