/*
 * Draws one page of a StringBuffer per drawText call, starting from the cursor inside the area
 * given by setArea. drawText stores where the page stopped in nextOffset. push moves the cursor to
 * that offset and saves it on the stack, and pop returns to the previously saved page start. All
 * state is static and shared, and the constructor must run once to allocate the stack.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// TextRenderer — Word-wrapping text renderer.
//
// Wraps text temp-by-temp within a rectangular area. New-line character is ';'.
// Page-break character is '%'. Words starting with '#' are not drawn.
// Supports push/pop offset stack (max 100 entries) for multi-page scrolling.
//
public class TextRenderer {

    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int lastMark;
    private static int cursor;
    private static int nextOffset;
    private static int[] offsetStack;
    private static int stackDepth;

    public TextRenderer() {
        lastMark = -1;
        nextOffset = -1;
        offsetStack = new int[100];
        // Slot 0 keeps offset 0, the first page, which pop finally falls back to.
        offsetStack[0] = 0;
        stackDepth = 0;
    }

    /**
     * Restarts at offset 0 with an empty page stack. nextOffset keeps its old value until drawText
     * runs again.
     */
    public static final void setArea(int x, int y, int width, int height) {
        cursor = 0;
        stackDepth = 0;
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
    }

    private static final int getNextOffset() {
        return nextOffset;
    }

    private static final void setOffset(int offset) {
        cursor = offset;
    }

    public static final boolean canRestore() {
        if (stackDepth > 0) {
            return true;
        }

        return false;
    }

    public static final boolean hasNext() {
        if (getNextOffset() >= 0) {
            return true;
        }

        return false;
    }

    public static final void pop() {
        if (stackDepth > 0) {
            stackDepth--;
            setOffset(offsetStack[stackDepth]);
        }
    }

    public static final void push() {
        // Acts only when drawText left a next page; the new page start is saved and becomes the
        // cursor.
        if (getNextOffset() >= 0) {
            stackDepth++;
            offsetStack[stackDepth] = getNextOffset();
            setOffset(offsetStack[stackDepth]);
        }
    }

    public static final void drawText(StringBuffer text, Graphics g) {
        int y = areaY;
        int x = areaX;
        int startX = areaX;
        int tempMark = 0;
        boolean exit = false;
        Font font = Font.getDefaultFont();
        g.getClipWidth();
        g.getClipHeight();
        int end = (text.length() - 1);
        char[] temp = new char[text.length() + 1];
        int mark = cursor;
        tempMark = mark;

        while (!exit) {
            // Scans to the next space, ';' or '%' without passing end. A following space is then
            // taken into the word so its width counts, while ';' and '%' are left for the checks
            // below.
            for (; (mark < end) && (text.charAt(mark) != ' ') && (text.charAt(mark) != ';') && (text.charAt(mark) != '%'); mark++) {
            }

            if ((mark <= end) && (text.charAt(mark) != ';') && (text.charAt(mark) != '%')) {
                mark++;
            }

            text.getChars(tempMark, mark, temp, 0);
            // Words starting with '#' still consume their characters but take no room on the page.
            if (temp[0] != '#') {
                if ((x + font.charsWidth(temp, 0, (mark - tempMark))) > (areaX + areaWidth)) {
                    y += font.getHeight();
                    x = startX;
                }

                if ((y + font.getHeight()) <= (areaY + areaHeight)) {
                    g.drawChars(temp, 0, (mark - tempMark), x, y, (Graphics.TOP | Graphics.LEFT));
                    x += font.charsWidth(temp, 0, (mark - tempMark));
                } else {
                    // When no line is left, mark moves to one character before this word, so the
                    // next page begins with the word.
                    mark = (tempMark - 1);
                    exit = true;
                }
            }

            // A ';' starts a new line and is consumed. The mark < end guard means a ';' in the
            // final position is never acted on.
            if ((mark < end) && (text.charAt(mark) == ';')) {
                x = startX;
                y += font.getHeight();
                if (mark < end) {
                    mark++;
                }
            }

            // A '%' ends the page, and stepping past it makes the next page start after the break.
            if ((mark < end) && (text.charAt(mark) == '%')) {
                if (mark < end) {
                    mark++;
                }

                exit = true;
            }

            if (((y + font.getHeight()) > (areaY + areaHeight)) || (mark >= end)) {
                exit = true;
            }

            tempMark = mark;
        }

        // Reaching end marks the last page: -1 makes hasNext false and turns push into a no-op.
        if (mark >= end) {
            nextOffset = -1;
        } else {
            nextOffset = mark;
        }
    }
}
