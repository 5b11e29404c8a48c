/*
 * Runs the game's screen and main loop on a full-screen canvas: one thread, started by resume,
 * repeatedly requests a repaint, waits for it to finish, updates the frame and fps counters, and
 * then waits so that each pass takes about 46 ms. paint dispatches on the static state field;
 * state 0 is a load step that detects soft keys and calls onLoad once the loop has run for more
 * than 2 seconds. Key presses set static held and pressed flags for other code to read, and key
 * releases clear those flags along with the lock flags. Most fields are static, so every instance
 * shares them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen class for drawing the game scene on screen.
 * Knows the main game state.
 */

public class GameView extends FullCanvas implements Runnable 
{
    /**
     * Loaded from the "/pal" resource each time a GameView is constructed.
     */
    public static PngLoader palette;

    public static Font font;

    private static Display display;

    /**
     * Holds the Graphics from the latest paint call and is null until the first paint.
     */
    public static Graphics gfx = null;

    // Flags to indicate important game milestones
    public static boolean ready = false;

    /**
     * Set by showNotify and cleared by resume.
     */
    public static boolean visible = false;

    /**
     * Selects what paint does: 0 runs the load step, 2 calls drawRaceFrame, and any other value
     * calls drawScreens.
     */
    public static int state = 0;

    public static Random random;

    /**
     * Screen size, captured on each paint while state is 0.
     */
    public static int width;

    public static int height;

    /**
     * Set true each time run refreshes the fps figure; run clears it only when the loop starts.
     */
    public static boolean idle = false;

    /** Master clock, goes from 0-100 repeatedly */
    private static int frame = 0;

    /** Set when the game thread starts. */
    public static boolean active = false;

    // Keys pressed flags
    public static boolean leftHeld = false;

    public static boolean rightHeld = false;

    public static boolean upHeld = false;

    public static boolean downHeld = false;

    public static boolean fireHeld = false;

    public static boolean softKey1Held = false;

    public static boolean softKey2Held = false;

    // Key block flags, cleared on key release
    public static boolean softKey1Blocked = false;

    public static boolean softKey2Blocked = false;

    /**
     * Direction locks. While a lock is set, keyPressed will not raise the matching held flag and
     * run clears that flag on every pass. keyReleased clears a lock when the matching key is
     * released.
     */
    public static boolean upLocked = false;

    public static boolean downLocked = false;

    public static boolean leftLocked = false;

    public static boolean rightLocked = false;

    // Handle soft keypress differences among devices
    public static int softKey1Code;

    /**
     * Zero means no code was detected, and keyPressed ignores a soft key whose code is zero.
     * detectSoftKeys sets both codes.
     */
    public static int softKey2Code;

    /** keys [0..9] */
    public static boolean[] keyPressed;

    /** keys [0..9] */
    public static boolean[] keyLocked;

    /**
     * Lock for fire, handled the same way as the direction locks in keyPressed, keyReleased and
     * run.
     */
    public static boolean fireLocked = false;

    // Threading for main game loop
    private static Thread thread;

    private static boolean running = false;

    private static long frameStart;

    /**
     * Wall-clock times at the start and end of the latest loop pass. paint compares frameEnd
     * against startTime, so the load step has to wait for the loop to run.
     */
    private static long frameEnd;

    /**
     * Time the view was constructed; it is also the seed for random.
     */
    private static long startTime;

    private static long lastFpsTime;

    /**
     * Loop passes counted since the last fps refresh, copied into fps about once a second.
     */
    private static int frameCount;

    private static int fps;

    private static int track;

    private static int tempo;

    public final static void setTrack(int newTrack)
    {
        track = newTrack;
    }

    public final static int getTrack()
    {
        return track;
    }

    public final static void setTempo(int newTempo)
    {
        tempo = newTempo;
    }

    public final static void setDisplay(Display disp)
    {
        display = disp;
    }

    public final static int getFrame()
    {
        return frame;
    }

    /**
     * Overrides the master clock. run still wraps any value above 100 back to 0 on its next pass,
     * so 500 becomes 501 and then 0.
     */
    public final static void setFrame(int newFrame)
    {
        frame = newFrame;
    }

    public final static int getFps()
    {
        return fps;
    }

    /**
     * Constructor for new game screen.
     */
    public GameView()
    {
        // Every instance writes the same static fields, so constructing a view resets the shared
        // game state. The loop thread is started later by resume, not here.
        ready = false;
        state = 0;
        active = true;

        startTime = System.currentTimeMillis();
        random = new Random(startTime);
        keyPressed = new boolean[10];
        keyLocked = new boolean[10];

        // Index n belongs to number key n in both keyPressed and keyReleased.
        for (int i = 9; i >= 0; i--)
        {
            keyPressed[i] = false;
            keyLocked[i] = false;
        }

        font = Font.getDefaultFont();
        palette = new PngLoader("/pal");

        gfx = null;
        // Clearing the field lets startThread create a fresh loop thread for this view.
        thread = null;

        return;
    }

    public void paint(Graphics g)
    {
        // Stored in the shared static field before dispatching, so it always refers to the
        // Graphics of the most recent paint.
        gfx = g;

        switch (state)
        {
        case 0:

            width = getWidth();
            height = getHeight();

            updateLogic();

            // Only the loop thread writes frameEnd, so this test fails until run has finished a
            // pass. After more than 2000 ms since construction, every paint in state 0 detects
            // soft keys again and calls onLoad again until state changes.
            if ((frameEnd - startTime) > 2000)
            {
                detectSoftKeys();
                onLoad();
            }

            break;

        case 2:
            drawRaceFrame();
            break;

        default:
            drawScreens();
            break;
        }

        return;
    }

    public void drawRaceFrame()
    {
        return;
    }

    public void drawScreens()
    {
        return;
    }

    /**
     * Starts the loop thread if none exists and marks the view as not visible; showNotify sets
     * visible again.
     */
    public synchronized void resume()
    {
        startThread();
        visible = false;
        return;
    }

    public void hideNotify()
    {
        return;
    }

    public void showNotify()
    {
        visible = true;
        return;
    }

    /**
     * Only asks the loop to stop: run exits after it finishes its current pass. thread stays
     * non-null, so resume will not start another loop until a new GameView sets the field back to
     * null.
     */
    public void stopGame()
    {
        System.gc();
        running = false;
    }

    /**
     * Empty hook that paint calls on every paint while state is 0.
     */
    public void updateLogic()
    {
        return;
    }

    /**
     * Empty hook that paint calls after the load delay; as written it leaves state at 0.
     */
    public void onLoad()
    {
        return;
    }

    private void startThread()
    {
        // A thread is created only while the field is null, so a second resume while one exists
        // does nothing.
        if (thread == null)
        {
            thread = new Thread(this);
            running = true;
            active = true;

            thread.start();
        }
    }

    public void run()
    {
        lastFpsTime = System.currentTimeMillis();
        fps = 0;
        idle = false;

        while (running)
        {

            frameStart = System.currentTimeMillis();
            // frame is incremented first and reset to 0 once it reaches 101, so other code sees
            // values 0 through 100.
            frame++;

            if (frame > 100)
            {
                frame = 0;
            }

            // repaint only queues a paint, while serviceRepaints blocks until it has run, so the
            // measured pass time includes the drawing work.
            this.repaint();
            serviceRepaints();

            frameEnd = System.currentTimeMillis();

            // Once more than a second has passed, fps takes the count of passes so far. The pass
            // that triggers the refresh is not counted: 21 counted passes over 1.02 s gives fps
            // 21.
            if ((frameEnd - lastFpsTime) > 1000)
            {
                lastFpsTime = System.currentTimeMillis();
                fps = frameCount;
                frameCount = 0;
                idle = true;
            }
            else
            {
                frameCount++;
            }

            // Locked directions are released for the next
            // circuit around the game loop
            if (leftLocked)
            {
                leftHeld = false;
            }
            if (rightLocked)
            {
                rightHeld = false;
            }
            if (upLocked)
            {
                upHeld = false;
            }
            if (downLocked)
            {
                downHeld = false;
            }
            if (fireLocked)
            {
                fireHeld = false;
            }

            // Wait for just the right amount of time to hit
            // a solid adjusted framerate (or go as fast as possible)
            int sleepTimer;

            // Pads each pass to about 46 ms, so a pass whose work took 10 ms waits 36 ms. At 44 ms
            // or more the wait is a fixed 2 ms, so the thread still yields briefly.
            if ((frameEnd - frameStart) < 44)
            {
                sleepTimer = 46 - ((int) (frameEnd - frameStart));
            }
            else
            {
                sleepTimer = 2;
            }

            try
            {
                synchronized (this)
                {
                    // Waits on this object's monitor rather than sleeping, so a notify on this
                    // object would end the wait early.
                    wait(sleepTimer);
                }
            }
            catch (InterruptedException ie)
            {
            }
        }

        return;
    }

    // Number keys also drive the direction and fire flags when set
    private boolean useKeyActions = true;

    // Soft keys, number keys and MIDP game actions
    public void keyPressed(int keyCode)
    {
        // Stores the raw code; keyDown stays true until any key is released.
        lastKey = keyCode;
        keyDown = true;
        // Every press first clears both soft key flags, so pressing any other key drops a held
        // soft key.
        softKey1Held = false;
        softKey2Held = false;

        // Matches the detected code, key code 42, or the negated magnitude of the pressed code, so
        // a positive report of a negative code also matches: with softKey1Code at -6, both -6 and
        // 6 count. A blocked soft key, or one whose code is zero, is ignored.
        if ((softKey1Code != 0) && (!softKey1Blocked)
                && ((keyCode == softKey1Code) || (keyCode == 42) || (-Math.abs(keyCode) == softKey1Code)))
        {
            softKey1Held = true;
        }

        // Same test for the second soft key, with 35 as the extra code.
        if ((softKey2Code != 0) && (!softKey2Blocked)
                && ((keyCode == softKey2Code) || (keyCode == 35) || (-Math.abs(keyCode) == softKey2Code)))
        {
            softKey2Held = true;
        }

        // Number keys
        if ((keyCode == Canvas.KEY_NUM0) && (!keyLocked[0]))
        {
            keyPressed[0] = true;
        }

        if ((keyCode == Canvas.KEY_NUM1) && (!keyLocked[1]))
        {
            // When useKeyActions is set, keys 1, 3, 7 and 9 raise two direction flags at once, and
            // only if neither of the two locks is set. keyPressed[n] is set whenever keyLocked[n]
            // is clear, whatever useKeyActions is.
            if (useKeyActions && (!leftLocked) && (!upLocked))
            {
                leftHeld = true;
                upHeld = true;
            }
            keyPressed[1] = true;
        }

        if ((keyCode == Canvas.KEY_NUM2) && (!keyLocked[2]))
        {
            if (useKeyActions && (!upLocked))
            {
                upHeld = true;
            }
            keyPressed[2] = true;
        }

        if ((keyCode == Canvas.KEY_NUM3) && (!keyLocked[3]))
        {
            if (useKeyActions && (!rightLocked) && (!upLocked))
            {
                rightHeld = true;
                upHeld = true;
            }
            keyPressed[3] = true;
        }

        if ((keyCode == Canvas.KEY_NUM4) && (!keyLocked[4]))
        {
            if (useKeyActions && (!leftLocked))
            {
                leftHeld = true;
            }
            keyPressed[4] = true;
        }

        if ((keyCode == Canvas.KEY_NUM5) && (!keyLocked[5]))
        {
            if (useKeyActions && (!fireLocked))
            {
                fireHeld = true;
            }
            keyPressed[5] = true;
        }

        if ((keyCode == Canvas.KEY_NUM6) && (!keyLocked[6]))
        {
            if (useKeyActions && (!rightLocked))
            {
                rightHeld = true;
            }
            keyPressed[6] = true;
        }

        if ((keyCode == Canvas.KEY_NUM7) && (!keyLocked[7]))
        {
            if (useKeyActions && (!leftLocked) && (!downLocked))
            {
                leftHeld = true;
                downHeld = true;
            }
            keyPressed[7] = true;
        }

        if ((keyCode == Canvas.KEY_NUM8) && (!keyLocked[8]))
        {
            if (useKeyActions && (!downLocked))
            {
                downHeld = true;
            }
            keyPressed[8] = true;
        }

        if ((keyCode == Canvas.KEY_NUM9) && (!keyLocked[9]))
        {
            if (useKeyActions && (!rightLocked) && (!downLocked))
            {
                rightHeld = true;
                downHeld = true;
            }
            keyPressed[9] = true;
        }

        // MIDP style support for LEFT, UP, etc.
        int gameAction = getGameAction(keyCode);

        // Game actions are mapped after the number keys and do not depend on useKeyActions; only
        // the matching lock stops them.
        switch (gameAction)
        {
        case Canvas.FIRE:
            if (!fireLocked)
            {
                fireHeld = true;
            }
            break;

        case Canvas.UP:
            if (!upLocked)
            {
                upHeld = true;
            }
            break;

        case Canvas.DOWN:
            if (!downLocked)
            {
                downHeld = true;
            }
            break;

        case Canvas.LEFT:
            if (!leftLocked)
            {
                leftHeld = true;
            }
            break;

        case Canvas.RIGHT:
            if (!rightLocked)
            {
                rightHeld = true;
            }
            break;
        }
    }

    public boolean keyDown = false;

    public int lastKey;

    public void keyReleased(int keyCode)
    {
        // Releasing any key clears both soft key flags and their blocks, not only releasing a soft
        // key.
        keyDown = false;
        softKey1Held = false;
        softKey2Held = false;
        softKey1Blocked = false;
        softKey2Blocked = false;

        if (keyCode == Canvas.KEY_NUM0)
        {
            keyPressed[0] = false;
            keyLocked[0] = false;
        }
        if (keyCode == Canvas.KEY_NUM1)
        {
            // Releasing a diagonal key clears both of its directions and both locks, even if
            // another key that maps to one of those directions is still down.
            if (useKeyActions)
            {
                leftHeld = false;
                upHeld = false;
                leftLocked = false;
                upLocked = false;
            }
            // keyLocked and keyPressed for this key are cleared whatever useKeyActions is.
            keyLocked[1] = false;
            keyPressed[1] = false;
        }
        if (keyCode == Canvas.KEY_NUM2)
        {
            if (useKeyActions)
            {
                upHeld = false;
                upLocked = false;
            }
            keyLocked[2] = false;
            keyPressed[2] = false;
        }
        if (keyCode == Canvas.KEY_NUM3)
        {
            if (useKeyActions)
            {
                rightHeld = false;
                upHeld = false;
                rightLocked = false;
                upLocked = false;
            }
            keyLocked[3] = false;
            keyPressed[3] = false;
        }
        if (keyCode == Canvas.KEY_NUM4)
        {
            if (useKeyActions)
            {
                leftHeld = false;
                leftLocked = false;
            }
            keyLocked[4] = false;
            keyPressed[4] = false;
        }
        if (keyCode == Canvas.KEY_NUM5)
        {
            if (useKeyActions)
            {
                fireHeld = false;
                fireLocked = false;
            }
            keyLocked[5] = false;
            keyPressed[5] = false;
        }
        if (keyCode == Canvas.KEY_NUM6)
        {
            if (useKeyActions)
            {
                rightHeld = false;
                rightLocked = false;
            }
            keyLocked[6] = false;
            keyPressed[6] = false;
        }
        if (keyCode == Canvas.KEY_NUM7)
        {
            if (useKeyActions)
            {
                leftHeld = false;
                downHeld = false;
                leftLocked = false;
                downLocked = false;
            }
            keyLocked[7] = false;
            keyPressed[7] = false;
        }
        if (keyCode == Canvas.KEY_NUM8)
        {
            if (useKeyActions)
            {
                downHeld = false;
                downLocked = false;
            }
            keyLocked[8] = false;
            keyPressed[8] = false;
        }
        if (keyCode == Canvas.KEY_NUM9)
        {
            if (useKeyActions)
            {
                rightHeld = false;
                downHeld = false;
                rightLocked = false;
                downLocked = false;
            }
            keyLocked[9] = false;
            keyPressed[9] = false;
        }

        int gameAction = getGameAction(keyCode);

        // Releasing a game action clears its held flag and its lock whatever useKeyActions is.
        switch (gameAction)
        {
        case Canvas.FIRE:
            fireHeld = false;
            fireLocked = false;
            break;

        case Canvas.UP:
            upHeld = false;
            upLocked = false;
            break;

        case Canvas.DOWN:
            downHeld = false;
            downLocked = false;
            break;

        case Canvas.LEFT:
            leftHeld = false;
            leftLocked = false;
            break;

        case Canvas.RIGHT:
            rightHeld = false;
            rightLocked = false;
            break;
        }
    }

    /**
     * Detects the soft key codes of the device, first by vendor classes,
     * then by the key names.
     */
    public final void detectSoftKeys()
    {
        // Always reset, since paint() may call this more than once
        softKey1Code = 0;
        // The class probes below run in order, and the first that finds its class returns at once,
        // so none of the later checks can change its codes.
        softKey2Code = 0;

        // --------------------------------------------------------------------------
        // Siemens
        // --------------------------------------------------------------------------

        try
        {
            // Class.forName is used only to test whether the class is present; a
            // ClassNotFoundException moves on to the next probe.
            Class.forName("com.siemens.mp.game.Light");
            softKey1Code = -1;
            softKey2Code = -4;
            return;
        }
        catch (ClassNotFoundException cnfe)
        {
        }

        // --------------------------------------------------------------------------
        // Motorola
        // --------------------------------------------------------------------------

        try
        {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            softKey1Code = -21;
            softKey2Code = -22;
            return;
        }
        catch (ClassNotFoundException cnfe)
        {
        }

        // --------------------------------------------------------------------------
        // Nokia
        // -------------------------------------------------------------------------

        try
        {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            softKey1Code = -6;
            softKey2Code = -7;
            return;
        }
        catch (ClassNotFoundException cnfe)
        {
        }

        // --------------------------------------------------------------------------
        // Otherwise check for "soft" in the name of the key
        // -------------------------------------------------------------------------

        boolean softKeyFound = false;

        // getKeyName can throw for a code the device does not use. One exception here skips both
        // checks in this block.
        try
        {
            // Try common soft key values
            if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)
            {
                softKey1Code = 21;
                softKey2Code = 22;

                softKeyFound = true;
            }

            if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0)
            {
                softKey1Code = -6;
                softKey2Code = -7;

                softKeyFound = true;
            }
        }
        catch (Exception e)
        {
            ;
        }

        // Scan the key codes from -127 to 126
        for (int i = -127; i < 127; i++)
        {
            // Each code from -127 to 126 is tried separately. A name that contains SOFT sets key 1
            // if it also contains '1' and key 2 if it contains '2'. Later matches replace earlier
            // ones, so the scan can override the two checks above.
            try
            {
                if ((getKeyName(i).toUpperCase().indexOf("SOFT")) >= 0)
                {
                    if ((getKeyName(i)).indexOf("1") >= 0)
                    {
                        softKey1Code = i;
                    }

                    if ((getKeyName(i)).indexOf("2") >= 0)
                    {
                        softKey2Code = i;
                    }
                }
            }
            catch (Exception e)
            {
                // Fall back to default system
                softKey1Code = -6;
                // Any exception for a single code, including a null key name, sets both codes to
                // -6 and -7, and then the scan moves on.
                softKey2Code = -7;
            }
        }
    }

    /**
     * Reads one line of a resource file; lines end with '\n' or '|'.
     */
    public final String loadLine(String fileName, int lineNumber)
    {
        // lineNumber counts from 1. The result is empty when the resource is missing or when
        // lineNumber is below 1.
        StringBuffer sb = new StringBuffer();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        boolean gotLine = false;
        boolean endOfLine = false;

        int currentLineNumber = 1;

        try
        {
            inputStream = this.getClass().getResourceAsStream(fileName);
            // getResourceAsStream returns null for a missing resource. The exception thrown here
            // goes to the catch below, which prints it and returns the empty buffer.
            if (inputStream == null)
            {
                throw (new Exception("File Does Not Exist"));
            }
            else
            {
                // Try each spelling of the UTF-8 encoding name,
                // then fall back to the default encoding.

                try
                {
                    // InputStreamReader throws UnsupportedEncodingException for a name the
                    // platform does not know, so each spelling is tried in turn before falling
                    // back to the platform default.
                    inputStreamReader = new InputStreamReader(inputStream, "UTF8");
                }
                catch (Exception e)
                {
                    try
                    {
                        inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    }
                    catch (Exception f)
                    {
                        try
                        {
                            inputStreamReader = new InputStreamReader(inputStream, "utf-8");
                        }
                        catch (Exception g)
                        {
                            try
                            {
                                inputStreamReader = new InputStreamReader(inputStream, "utf8");
                            }
                            catch (Exception h)
                            {
                                inputStreamReader = new InputStreamReader(inputStream);
                            }
                        }
                    }
                }
                sb = new StringBuffer();
                int oneCharacter;
                // Turns lineNumber into the number of separators to skip. Example: 3 becomes 2.
                // The first separator moves currentLineNumber from 1 to 2, the second matches 2
                // and starts capture, and the third ends it, which returns the third line.
                lineNumber--;
                if (lineNumber == 0)
                {
                    gotLine = true;
                }

                // read runs before endOfLine is tested, so one character after the closing
                // separator is read and thrown away. If input ends before a closing separator, the
                // text gathered so far is returned.
                while (((oneCharacter = inputStreamReader.read()) > -1) && (!endOfLine))
                {
                    if (((char) oneCharacter == '\n') || (oneCharacter == '|'))
                    {
                        if (gotLine)
                            endOfLine = true;
                        else
                        {
                            if (currentLineNumber == lineNumber)
                            {
                                gotLine = true;
                            }
                        }

                        currentLineNumber++;
                    }
                    else
                    {
                        if (gotLine)
                        {
                            // Carriage returns and NUL characters are left out of the captured
                            // text.
                            if ((char) oneCharacter != '\n' && oneCharacter != '|' && oneCharacter != '\r'
                                    && oneCharacter != 0 && oneCharacter != '\r')
                            {
                                sb.append((char) oneCharacter);
                            }
                        }
                    }
                }

                // If reading throws, the catch below still returns whatever text was captured up
                // to that point.
                if (inputStreamReader != null)
                {
                    inputStreamReader.close();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }

        return sb.toString();
    }
}
