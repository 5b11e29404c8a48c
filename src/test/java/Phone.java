import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator without a window and drives it with keys. */
public class Phone
{
	/**
	 * The number keys 2, 8, 4, 6 and 5 as MIDP key codes, plus the two soft keys.
	 */
	public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT1 = -6, SOFT2 = -7;

	public static GameMIDlet midlet;

	/** The game states seen while starting. */
	public static List<Integer> states = new ArrayList<Integer>();

	/** Starts (or restarts) a MIDlet of the suite; GameMIDlet is waited for up to its music question. */
	public static void launch(String midletClass)
	{
		if (MIDletBridge.getMicroEmulator() == null)
		{
			Headless.main(new String[] {"--propertiesjad", "target/DirtRacers.jad", "--usesystemclassloader", midletClass});
		}
		else
		{
			// A restart: the classes stay loaded, so the record cache is read anew from the store
			RecordCache.records = null;
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		if (midletClass.equals("GameMIDlet"))
		{
			states.clear();
			waitFor(() -> {
				// Each state is recorded once per run of equal states.
				if (states.isEmpty() || states.get(states.size() - 1) != GameView.state)
				{
					states.add(GameView.state);
				}
				// the music question settles on its first answer
				return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && GameView.state == 1 && ScrollList.getSelected() == 1;
			}, 20000);
			midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		}
	}

	/** Starts GameMIDlet, answers the music question and waits for the main menu. */
	public static GameScreen start(boolean music)
	{
		launch("GameMIDlet");
		// Row 1 turns music on and row 2 leaves it off.
		choose(music ? 1 : 2);
		waitFor(() -> screen().screenMode == 0, 5000);
		return screen();
	}

	public static GameScreen screen()
	{
		return midlet.gameView;
	}

	/** Presses and releases a key, a few frames apart. */
	public static void press(int key)
	{
		// Held 150 ms, so the game sees the key over several frames.
		screen().keyPressed(key);
		sleep(150);
		screen().keyReleased(key);
		sleep(150);
	}

	/** Sends the name entered with soft key 1, let go once the sending screen shows. */
	public static void send()
	{
		screen().keyPressed(SOFT1);
		waitFor(() -> GameView.state == 97, 3000);
		screen().keyReleased(SOFT1);
	}

	/** Moves the menu to the row and confirms it. */
	public static void choose(int row)
	{
		while (ScrollList.getSelected() > row)
		{
			press(UP);
		}
		while (ScrollList.getSelected() < row)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	/** Quits from the main menu and waits until the MIDlet has ended. */
	public static void quit()
	{
		choose(6);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
		sleep(300);
	}

	/** From the main menu: a mode's engine select, then its first track (a cup also asks for the helmet). */
	public static void toTrack(int mode)
	{
		choose(mode);
		waitFor(() -> GameView.state == 53, 3000);
		press(FIRE);
		waitFor(() -> GameView.state == (mode == 1 ? 56 : 51), 3000);
	}

	/** From the main menu to the start of an arcade (0) or time trial (2) race on the first track. */
	public static void race(int mode)
	{
		toTrack(mode);
		press(FIRE);
		waitFor(() -> GameView.state == 2, 3000);
	}

	/** Steers the player's car with 4 and 6 along the track's directions, as the AI steers its own. */
	public static void drive(BooleanSupplier until, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		int held = 0;
		while (!until.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out in state " + GameView.state);
			}
			Radar car = screen().cars[0];
			int key = 0;
			// coordX >> 16 is the tile column: 12 fraction bits plus 4 for the 16-pixel tile.
			int direction = Camera.directionAt(car.position.coordX >> 16, car.position.coordY >> 16);
			if (GameView.state == 2 && direction >= 0 && (direction << 2) != car.frameIndex)
			{
				int diff = (direction << 2) - car.frameIndex;
				// The car has 32 frames, 4 per direction, and it turns the shorter way. For
				// direction 7 (frame 28) from frame 2, diff is 26, so it turns LEFT, 6 frames
				// across 0.
				key = (diff > 0 && diff < 16) || diff < -16 ? RIGHT : LEFT;
			}
			// Keys are sent only on change, so a steering key stays held between polls.
			if (key != held)
			{
				if (held != 0)
				{
					screen().keyReleased(held);
				}
				if (key != 0)
				{
					screen().keyPressed(key);
				}
				held = key;
			}
			sleep(20);
		}
		// Releases a key still held so the next step starts with no key down.
		if (held != 0)
		{
			screen().keyReleased(held);
		}
	}

	public static boolean musicPlaying() throws Exception
	{
		java.lang.reflect.Field field = SoundPlayer.class.getDeclaredField("player");
		field.setAccessible(true);
		Player player = (Player) field.get(GameScreen.soundPlayer);
		return player != null && player.getState() == Player.STARTED;
	}

	/** A record as the store holds it, beside the game's cache. */
	public static int stored(int record) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("DIRTRACERS", false);
		byte[] b = store.getRecord(record);
		store.closeRecordStore();
		// One or two bytes, low byte first: {0x2C, 0x01} reads as 300.
		return (b[0] & 0xff) | (b.length > 1 ? (b[1] & 0xff) << 8 : 0);
	}

	public static void waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				// The message carries the game state to show where the wait stalled.
				throw new AssertionError("timed out in state " + GameView.state);
			}
			sleep(20);
		}
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}
}
