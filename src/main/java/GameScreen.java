/*
 * Runs the whole game as one state machine keyed on the inherited `state` field. drawScreens
 * dispatches the menu, loading, info, selection, result, name-entry and upload screens, and
 * drawRaceFrame runs one race frame: input, then update, then render. The selection screens chain
 * engine → track (→ helmet and next-track preview in cup mode) → startRace, and a finished race
 * flows through results and cup standings back to the menu. Most screens redraw only while
 * `active` is set, and many clear it after drawing; navigation sets it again to ask for a repaint.
 * Screens share static state: images, the ScrollList `menu`, the `labels` texts, and RecordCache
 * settings bits (bit 0 music, bit 1 large graphics). updateRace advances cars and checkpoints,
 * then moveCars resolves collisions and commits the new positions.
 */
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: menus, loading, race loop and result screens.
 */
public class GameScreen extends GameView implements Runnable {

	// =========================================================================
	// Fields
	// =========================================================================

	// -- Application & core objects --
	public GameMIDlet midlet;  // reference to the application

	// -- Game state --
	private static int engineCount = 3;  // number of selectable engines
	/**
	 * Helmet choices run from 0 to helmetCount - 1; updateHelmetSelect clamps selectedHelmet to
	 * that range.
	 */
	private static int helmetCount = 4;  // number of selectable helmets
	/**
	 * Upper bound for getTrack() on the track-select screens; tracks are numbered from 1 and
	 * grouped four per cup.
	 */
	public static int maxTracks = 16;    // number of tracks

	// -- Layout --
	public static int itemSize;  // size of the track preview box

	// -- Track rendering --
	public static Camera trackMap;        // scrolling track viewport

	// -- Loading progress --
	public static Counter progress;  // progress counter of the loading screen

	// -- Images --
	public static Image uiSprites;              // general UI sprite sheet (digits, arrows, cursor)
	public static Image logoImage;              // game logo
	public static Image helmetImage;            // helmet icons (select screens and standings)
	public static Image wordsImage;             // word sprites ("/wrds")
	public static Image wordsImage2;            // word sprites ("/wrds2")
	public static Image enginesImage;           // engine icons
	public static Image padlockImage;           // lock icon for locked achievements
	public static Image titleImage;             // title screen background
	public static Image borderImage;            // border of the info screen
	public static Image splashImage;            // splash screen background
	public static Image arrowImage;             // arrow shown above the player car during the intro
	public static Image carImage;               // car sprite sheet
	public static Image trackImage;             // preview of the selected track
	public static Image[] helmetSprites;        // per-racer helmet sprites
	public static Image effectsImage;           // sprite sheet for race effects

	// -- Timers --
	public static long splashStart = 0;    // time the splash screen was shown

	// -- Race entities --
	public Radar[] cars;                       // one car per racer (1 player + 3 AI)
	public int[] carSteer;                     // per-car steering command
	public int[] carTurn;                      // per-car toggle flipped while not steering
	public int playerIndex = 0;                // car controlled by the player
	public static int gameMode = 0;            // selected game type
	public static ScrollList menu;             // generic scrollable option list
	/**
	 * Values match the buildMenu cases: 0 main, 2 settings, 3 music question, 4 score prompt, 5
	 * info. Starting at 3 makes the first layoutMenu after loading show the music question.
	 */
	public int screenMode = 3;               // current menu page
	/**
	 * onLoad fills indices 1..43 from "/loc"; index 0 is left for submitPending, which rebuilds it
	 * as the achievement list it uploads.
	 */
	public static final StringBuffer[] labels = new StringBuffer[44];

	/**
	 * Holds the state that started name entry. 63 returns to the achievements screen after upload;
	 * any other value returns to the main menu.
	 */
	public static int returnState;      // where to go after the score submission completes

	// -- Transition / timing --
	public static int transition;       // blocks confirmation while non-zero

	// -- Race info --
	public int lapCount;                          // number of laps to complete
	/**
	 * Time units are 200 per second (see formatTime). updateRace adds 10 per frame, so each frame
	 * counts as 1/20 s of race time.
	 */
	public int[][] lapTimes;                     // [racer][lap] lap times
	/**
	 * The first start-line crossing only sets the flag; later crossings count laps. Reversing back
	 * over the line clears it again.
	 */
	public boolean[] lapFlags;                 // per-racer crossed-start-line flag
	public boolean introPhase;           // true while pre-race countdown is playing

	// -- Race objects --
	public static ObjectList effects;      // active skid marks and dust
	public static ObjectList messages;     // pending on-screen messages queue
	public static ObjectList bonuses;      // collectible objects
	/**
	 * Cleared by moveCars on any contact involving the player; onCarCheckpoint awards the
	 * clean-lap bonus when it is still set, then sets it again.
	 */
	public static boolean playerLeading;  // cleared when the player collides during a lap
	public static int bonusCount;         // bonuses earned this race

	// -- Pause menu --
	public static boolean paused = false;            // pause overlay active
	public static int menuCursor = 0;             // pause menu: 0=continue, 1=menu, 2=quit

	// -- Layout anchors --
	public static int menuTop;            // top of the menu list
	public static int menuHeight;         // height of the menu list
	public static int topMargin;          // vertical offset of the title banner

	/**
	 * Read by updateResults, which clears it after drawing the notice once.
	 */
	public static boolean showNewRecord = false; // true while new-record banner is shown

	// -- Loading & assets --
	public static PngLoader loader;           // image loader
	public static SoundPlayer soundPlayer;    // music player instance

	// -- Current selections --
	public static int raceMusic;                        // music track played during the race
	public static boolean musicStarted;                 // true after the race music has been started
	public static int selectedEngine;                     // racer's engine choice
	public static int selectedHelmet;                     // racer's helmet choice
	public static AnimatedFrame infoFrame;
	public static TextRenderer creditsScroll;
	public static StringBuffer creditsText;
	private RemoteApi remoteApi = new RemoteApi();
	private ScoreReporter scoreReporter = new ScoreReporter(remoteApi);
	private AchievementReporter achievementReporter = new AchievementReporter(remoteApi);
	/**
	 * Filled from a mode-2 server reply: up to five scores and names, with names upper-cased and
	 * cut to 6 characters.
	 */
	private int[] scoreValues = new int[5];
	private String[] scoreNames = new String[5];
	/**
	 * A one-bit mask (1 << track) for the track whose time is being uploaded; it is XORed out of
	 * the pending-records mask once the upload succeeds.
	 */
	public int pendingTrack;
	public int unlockShown;
	public static TextEntry inputText = new TextEntry();  // name text input widget
	/**
	 * Turned off during the countdown when the measured frame rate is low; while false, drawRace
	 * neither spawns nor draws effects.
	 */
	private boolean showEffects = true;
	private Image studioLogoImage = null;
	/**
	 * Toggled on every frame a steering key is held and cleared when steering stops.
	 */
	private boolean flip = false;
	/**
	 * Recomputed each countdown frame as a triangle wave from 0 to 16; drawCell uses it as the
	 * cell size.
	 */
	public int pulseSize = 8;  // cell size of the countdown digits
	public static int[] palette = {-16574674, -16691801, -16105838, -15910005, -15975284, -15908979, -16238958, -16642750};
	/**
	 * Id of the last loaded tune. Starting at -1 means the first playMusic call always loads its
	 * file.
	 */
	public static byte currentMusic = -1;

	// =========================================================================
	// Constructor
	// =========================================================================
	public GameScreen(GameMIDlet midlet)  {
		this.midlet = midlet;
	}

	/**
	 * Only stops the music; stopMusic ignores the call if the player was never created.
	 */
	public void shutdown() {
		stopMusic();
	}

	// =========================================================================
	// drawScreens() — main state machine for menus and screens
	// =========================================================================
	public final void drawScreens() {

		// Dispatches on `state`: 1 menu, 3 loading, 4 info text, 51–58 selection and result
		// screens, 63 achievements, 64 name entry, 97 upload wait. State 2 (racing) is not handled
		// here.
		switch (state) {
		case 1:  // Menu
		{
			final int halfWidth = width >> 1;

			// restore full clip after any prior drawing
			gfx.setClip(0, 0, width, height);

			// The menu is repainted only while `active` is set; the navigation code below sets it
			// again after a move.
			if (active)
			{
				// Draw title / menu background
				drawTitle(0);

				// In the music question, row 0 is a header added with flag 2, so the cursor is
				// pushed to row 1.
				if (screenMode == 3)
				{
					// row 0 is a title, start at row 1
					if (menu.getSelected() == 0)  menu.setSelected(1);
				}
				else if (screenMode == 4 && menu.getSelected() <= 0)
				{
					// The score prompt has two header rows (0 and 1), so the cursor is clamped to
					// the first choice, row 2.
					menu.setSelected(2);
				}

				// Width of the currently highlighted label (used to place the cursor icon)
				int labelW = DigitFont.getInstance().textWidth(menu.items[menu.getSelected()].toString(), 0);

				// Y position of the focused item
				int itemY  = menu.computeItemY();

				// Animate the cursor: bounces back and forth every 8 frames
				int cycle   = getFrame() & 7;
				// The offset bounces over an 8-frame cycle: 12,13,14,15 for cycles 0–3, then
				// 16,15,14,13 for 4–7. The sum is halved when placed. Example: a 40-px label at
				// cycle 4 gives arrowX 56, so the clip starts at halfWidth + 30.
				int arrowX  = labelW + (cycle >= 4 ? 8 - cycle + 12 : cycle + 12);

				// Clip to a 12×12 region at the cursor's right side
				gfx.setClip(
						halfWidth + ((arrowX >> 1) + 2),
						itemY + ((DigitFont.getInstance().charHeight - 12) >> 1),
						12, 12);
				// Anchor 20 is TOP|LEFT. The sheet is drawn 16 px higher so the 12×12 clip shows
				// the cursor sprite from sheet row 16.
				gfx.drawImage(uiSprites, halfWidth + ((arrowX >> 1) + 2), itemY - 16 + ((DigitFont.getInstance().charHeight - 12) >> 1), 20);

				// Draw the menu list
				gfx.setColor(255, 255, 255);
				menu.paint(gfx);

				gfx.setClip(0, 0, width, height);
				// Softkey legend at bottom of screen
				SoftKeyBar.drawSoftKeys(gfx,
						uiSprites, 4, 5, labels[3], labels[3], -1, 0xFFFFFF);
			}

			// layoutMenu ends with setFrame(0), so a transition value of 1 is cleared on the first
			// menu frame.
			if (getFrame() < 260 && transition == 1)
			{
				transition = 0;
			}

			// -- Navigate UP
			if (upHeld && !upLocked)
			{
				// Edge-triggered: upLocked stays set until the key is released, so one press moves
				// the selection by exactly one row.
				upLocked = true;
				menu.moveUp();
				active = true;
			}
			else if (!upHeld)
			{
				upLocked = false;
			}

			// -- Navigate DOWN
			if (downHeld && !downLocked)
			{
				downLocked = true;
				menu.moveDown();
				active = true;
			}
			else if (!downHeld)
			{
				downLocked = false;
			}

			// -- Confirm selection
			if (!fireHeld && !softKey1Held || fireLocked || transition != 0)
			{
				// Confirmation is re-armed only after both fire and soft key 1 are released, so a
				// held key cannot confirm twice.
				if (!fireHeld && !softKey1Held)
				{
					fireLocked = false;
				}
			}
			else
			{
				fireLocked = true;
				switch (screenMode)
				{
				// ----- Main menu -----
				case 0:
					// Map menu row to action accounting for optional "Continue" row
					int action = (RecordCache.loadInt(RecordI.SavedCup) != 0) ? menu.getSelected() - 1 : menu.getSelected();
					switch (action)
					{
					case -1:  // Continue saved cup
						gameMode = 1;
						// startNewGame resets the track to 1 first; the saved track, engine and
						// helmet are then restored and play resumes on the standings screen.
						startNewGame(false);
						setTrack(RecordCache.loadInt(RecordI.SavedTrack));
						selectedEngine = RecordCache.loadInt(RecordI.SavedEngine);
						selectedHelmet = RecordCache.loadInt(RecordI.SavedHelmet);
						state = 55;
						active = true;
						break;
					case 0:
						gameMode = 0;
						startNewGame(false);
						state = 53;
						break;
					case 1:  // Cup, resets the points
						gameMode = 1;
						startNewGame(true);
						state = 53;
						break;
					case 2:
						gameMode = 2;
						startNewGame(false);
						state = 53;
						break;
					case 3:  // Achievements screen
					{
						menu.reset();
						boolean anyUnlocked = false;
						for (int bit = 0; bit < 10; bit++)  {
							// Tests Achievements bits 1..10 (bit + 1). Unlocked entries are added
							// with flag 0 and locked ones with flag 2; updateAchievements adds the
							// padlock icons.
							if ((RecordCache.loadInt(RecordI.Achievements) & (1 << bit + 1)) != 0)
							{
								menu.addItem(new StringBuffer(loadLine("/achievement", bit + 1)), 0);
								anyUnlocked = true;
							}
							else
							{
								menu.addItem(new StringBuffer(loadLine("/achievement", bit + 1)), 2);
								anyUnlocked = true;
							}
						}
						if (!anyUnlocked) {
							menu.reset();
							menu.addItem(new StringBuffer(loadLine("/loc", 1)), 0);
						}
						// Layout the scroll list for this screen
						int listY = 38;
						// On screens taller than 195 px the list starts at 60, so it clears the
						// title banner.
						if (height > 195 && listY < 60) {
							listY = 60;
						}
						// The list height leaves font height + 2 px at the bottom for the soft-key
						// bar.
						menu.setBounds(2, listY, width - 4, height - (font.getHeight() + listY + 2));
						state = 63;
						// Dropping the background makes drawTitle reload it with the palette for
						// the new state (/pal3 off the menu, /pal2 on it).
						titleImage = null;
						active = true;
						break;
					}
					case 4:  // Settings sub-menu
						screenMode = 2;
						buildMenu();
						break;
					case 5:  // Info sub-menu
						screenMode = 5;
						buildMenu();
						break;
					case 6:  // Quit
						quitGame();
						break;
					default:
						break;
					}
					break;

					// ----- Settings sub-menu -----
				case 2:
					switch (menu.getSelected())
					{
					case 0:  // Toggle music
						// XOR bit 0 → toggle music on/off
						RecordCache.saveInt(RecordI.Settings, RecordCache.loadInt(RecordI.Settings) ^ 0x01, true);
						menu.items[0] = null;
						menu.items[0] = new StringBuffer(
								loadLine("/mnutxt", (RecordCache.loadInt(RecordI.Settings) & 0x01) != 0 ? 7 : 8));
						// Start or stop music based on new setting
						if ((RecordCache.loadInt(RecordI.Settings) & 0x01) != 0) {
							// The break skips stopMusic below, so music is either started or
							// stopped, never both.
							playMusic((byte) 0, (byte) -1);
							break;
						}
						stopMusic();
						break;
					case 1:  // Toggle large graphics
						// XOR bit 1 → toggle graphics size flag
						RecordCache.saveInt(RecordI.Settings, RecordCache.loadInt(RecordI.Settings) ^ 0x02, true);
						menu.items[1] = null;
						menu.items[1] = new StringBuffer(
								loadLine("/mnutxt", (RecordCache.loadInt(RecordI.Settings) & 0x02) != 0 ? 9 : 10));
						break;
					case 2:  // Back to main menu
						screenMode = 0;
						layoutMenu();
						break;
					default:
						break;
					}
					break;

					// ----- Music question -----
				case 3:
					// row 1 switches music on, any other row switches it off
					RecordCache.saveInt(RecordI.Settings, menu.getSelected() == 1
							? (byte) (RecordCache.loadInt(RecordI.Settings) | 1)
							: (byte) (RecordCache.loadInt(RecordI.Settings) & ~1), true);
					// The music bit is already written (row 1 sets it, any other row clears it),
					// so the playMusic call below only plays if music was enabled.
					screenMode = 0;
					layoutMenu();
					raceMusic = 0;
					playMusic((byte) 0, (byte) -1);
					break;

					// ----- Score submission prompt -----
				case 4:
					// Row 2 starts name entry before uploading; row 3 skips the upload and returns
					// to the main menu. Rows 0 and 1 are headers kept out of reach by the clamp
					// above.
					if (menu.getSelected() == 2)
					{
						// Start the name entry before submitting
						fireLocked = true;
						// Saved so that submitPending and state 97 know to return to the main menu
						// rather than to the achievements screen.
						returnState = state;
						state = 64;
						titleImage = null;
						inputText.init();
						// Prefills the field with the last saved name; the cursor loop that
						// follows runs length + 1 times, so a 3-letter name makes 4 moveCursor
						// calls.
						inputText.text.append(RecordCache.loadString(RecordCache.NameIndex, new String()));
						int len = inputText.text.length();
						while (len-- >= 0) {
							inputText.moveCursor();
						}
						active = true;
						break;
					}
					screenMode = 0;
					layoutMenu();
					break;

					// ----- Info sub-menu -----
				case 5:
					switch (menu.getSelected())
					{
					case 0:
					case 1:
					case 2:
					case 3:
						// Show the info text for this row
						state = 4;
						active = true;
						break;
					case 4:  // Return to main menu
						screenMode = 0;
						layoutMenu();
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}

			// -- Soft-key 2 = Quit game
			if (softKey2Held && !softKey2Blocked)
			{
				// The break leaves the menu case at once, so nothing else is processed after
				// quitGame.
				softKey2Blocked = true;
				quitGame();
				break;
			}
			if (!softKey2Held)
			{
				softKey2Blocked = false;
			}
			break;
		}

		// -- State: Loading assets and splash screen
		case 3:
		{
			gfx.setClip(0, 0, width, height);
			gfx.setColor(0, 0, 0);
			gfx.fillRect(0, 0, width, height);
			// The splash image is loaded on the first loading frame only; a load failure leaves it
			// null and no background is drawn.
			if (splashImage == null) {
				try {
					splashImage = Image.createImage("/pcg_b.png");
				} catch (Exception e) {
				}
			}
			if (splashImage != null) {
				gfx.drawImage(splashImage, getWidth() >> 1,
						getHeight() >> 1, 3);
			}
			// Draw game logo at top of canvas
			gfx.setClip(0, 0, width, 49);
			// Anchor 17 is HCENTER|TOP; the 49-px clip limits the logo to the top strip.
			gfx.drawImage(logoImage, width >> 1, 2, 17);
			gfx.setClip(0, 0, width, height);
			// Progress bar geometry
			int progressX = (width >> 1) - 32;   // bar left edge
			// The bar is 64 px wide with its top 18 px above the bottom edge; the fill width comes
			// from progress.getResult().
			final int progressY = height - 18;   // bar top edge

			// Load one step per frame while the counter runs
			if (progress.tick())
			{
				gfx.setClip(0, 0, width, height);

				// Bar fill segments
				gfx.setColor(0xFF, 0x80, 0x00);
				gfx.fillRect(progressX, progressY + 1, progress.getResult(), 3);
				gfx.setColor(0xD7, 0x4E, 0x00);
				gfx.fillRect(progressX, progressY + 3, progress.getResult(), 3);

				// Bar outline
				gfx.setColor(0xFF, 0x7D, 0x6E);
				gfx.drawRect(progressX, progressY, 64, 6);

				// ---- Load assets step by step ----
				try {
					// One asset step runs per frame while the counter ticks; the break after the
					// switch ends the frame, so the code below runs only when the counter stops.
					switch (progress.getCount())
					{
					case 1:
						// The sound player is created here, so music cannot play before loading
						// step 1.
						soundPlayer = new SoundPlayer();
						wordsImage = loader.loadImage("/wrds");
						break;
					case 2:
						wordsImage2 = loader.loadImage("/wrds2");
						break;
					case 3:
						uiSprites = loader.loadImage("/ui");
						RecordCache.loadInt(0);
						break;
					case 4:
						padlockImage = loader.loadImage("/padlock");
						break;
					case 5:
						effects = new ObjectList();
						messages = new ObjectList();
						bonuses = new ObjectList();
						loadWorld();
						setFrame(0);
						break;
					case 6:
						// Four entries, one per racer (index 0 is the player). They must exist
						// before startRace and placeCar fill them.
						cars = new Radar[4];
						carSteer = new int[4];
						carTurn = new int[4];
						lapFlags = new boolean[4];
						helmetSprites = new Image[4];
						break;
					default:
						break;
					}
				} catch (Exception except) {
				}
				break;
			}

			// Loading finished
			active = true;

			// Avoid a held fire key confirming the first menu entry
			if (fireHeld)  fireLocked = true;
			else  			  fireLocked = false;

			// Keeps the splash up for at least 2000 ms after onLoad set splashStart. Example: if
			// loading took 700 ms, this frame waits about 1300 ms more in 2-ms waits.
			final int MIN_DISPLAY_TIME = 2000;  // ms
			while (System.currentTimeMillis() - splashStart < MIN_DISPLAY_TIME)
			{
				try {
					synchronized (this) { wait(2L); }
				} catch (InterruptedException ex) {
				}
			}

			// Free splash background image
			splashImage = null;
			// layoutMenu switches to state 1; since screenMode starts at 3, the first menu is the
			// music question.
			layoutMenu();
			break;
		}

		// -- State: info / instructions screen
		case 4:
			// The frame and border are built once per visit; updateInfoScreen sets infoFrame back
			// to null when leaving.
			if (infoFrame == null)
			{
				try {
					if (borderImage == null) {
						borderImage = Image.createImage("/brdr.png");
					}
				} catch (Exception ex) {
				}
				infoFrame = new AnimatedFrame();
				// Short screens use a fixed box; taller ones use the anchors that layoutMenu
				// computed, with the list 3 px inside the frame.
				if (height < 200) {
					infoFrame.reset(0, 38, width, height - 72, true);
					menu.setBounds(0, 41, width, height - 73);
				} else {
					infoFrame.reset(0, menuTop, width, menuHeight + 16, true);
					menu.setBounds(0, menuTop + 3, width, menuHeight + 15);
				}
			}

			updateInfoScreen();
			break;

		case 51:
			updateTrackSelect(true);
			break;
		case 52:
			updateHelmetSelect();
			break;
		case 53:
			updateEngineSelect();
			break;
		case 54:
			updateResults();
			break;
		case 55:
			updateStandings();
			break;
		case 56:
			updateTrackSelect(false);
			break;
		case 57:
			updateTrackResult();
			break;
		case 58:
			updateWinner();
			break;
		case 63:
			updateAchievements();
			break;
		case 64:
			if (active)
			{
				// ---- Title screen for input name ----
				gfx.setClip(0, 0, width, height);
				drawTitle(42);
				SoftKeyBar.drawSoftKeysWithArrows(gfx,
						null, 4, 5, labels[6], labels[8], -1, 0xFFFFFF, false, false);

				// ---- Text input field ----
				gfx.setClip(0, 0, width, height);
				gfx.setColor(0xFFFFFF);

				// Blinking cursor animation (toggle every 8 frames)
				if (getFrame() >= 16)  setFrame(0);

				int cursorX = (width + font.stringWidth(inputText.text.toString())) >> 1;
				// The frame counter is wrapped at 16, so bit 8 blinks the cursor block: 8 frames
				// shown, then 8 hidden. cursorX is the right edge of the centred text, (width +
				// textWidth) / 2.
				if ((getFrame() & 8) == 0) {
					gfx.fillRect(cursorX, height >> 1, 4, font.getHeight());
				}
				gfx.drawString(inputText.text.toString(), width >> 1, height >> 1,
						17);
			}

			// Each key press is handled once, because keyDown is cleared after use. fireLocked,
			// set when entry began, blocks input until every key has been released.
			if (keyDown && !fireLocked)
			{
				// Soft-key 1 = submit the name
				if (softKey1Held && !softKey1Blocked)
				{
					// The state is set to 97 before submitPending runs, because submitPending may
					// move on to 63 or the menu at once when nothing is pending.
					state = 97;
					submitPending();
					softKey1Blocked = true;
				}
				else
				{
					softKey1Blocked = false;
				}
				// Soft-key 2 = delete character
				if (softKey2Held && !softKey2Blocked)
				{
					inputText.deleteChar();
					softKey2Blocked = true;
				}
				else
				{
					softKey2Blocked = false;
				}
				// Every key press, soft keys included, is also passed to the text field.
				inputText.pressKey(lastKey);
				keyDown = false;
			}
			else if (!keyDown)
			{
				fireLocked = false;
			}
			active = true;
			break;

			/** send score **/
		case 97:
			// Replies are handled once the API reports state 1. A mode-1 reply is taken only with
			// result code 0; otherwise the waiting screen stays until the back key cancels it.
			if (remoteApi.state == 1 && (remoteApi.mode != 1 || remoteApi.resultCode == 0))
			{
				// -- Response received: parse outcome --
				switch (remoteApi.mode)
				{
				case 1:
					if (remoteApi.resultCode == 0) {
						remoteApi.reset();
						// Removes this track's bit from the pending mask, then submitPending
						// uploads the next pending track or, when none is left, the achievements.
						RecordCache.savePendingRecords(RecordCache.loadPendingRecords() ^ pendingTrack);
						submitPending();
					}
					break;
				case 2:
					if (remoteApi.resultCode == 0)
					{
						try
						{
							for (int i = 0; i < 5; i++)
							{
								// Each row is a score and a name; a parse error ends the loop and
								// leaves the remaining entries unchanged.
								scoreValues[i] = Integer.parseInt(scoreReporter.getTokenBefore(i));
								scoreNames[i] = scoreReporter.getToken(i).toUpperCase();
								if (scoreNames[i].length() > 6) {
									scoreNames[i] = scoreNames[i].substring(0, 6);
								}
							}
						} catch (Exception ex) {
						}
					}
					active = true;
					state = 62;
					remoteApi.reset();
					remoteApi.stop();
					break;
				case 7:
					// Achievement submission response
					if (remoteApi.resultCode != 0) {
						RecordCache.setPendingAchievements(0);
					}
					remoteApi.reset();
					remoteApi.stop();
					active = true;
					titleImage = null;
					// Returns to the achievements screen when the upload started there; otherwise
					// rebuilds the main menu.
					if (returnState == 63) {
						state = 63;
						break;
					}
					screenMode = 0;
					layoutMenu();
					break;
				default:
					break;
				}
				break;
			}

			// -- Still in transit: show waiting animation --
			drawTitle(43);
			final int centerX = width >> 1;
			// The waiting icon is shown for 4 of every 8 frames.
			if ((getFrame() % 8) < 4)
			{
				int iconX = (width >> 1) - 8;
				int iconY = height >> 1;
				gfx.setClip(iconX, iconY, 15, 15);
				gfx.drawImage(uiSprites, iconX, iconY - 46, 20);
			}
			gfx.setColor(255, 255, 255);
			// An x of -1 makes drawText centre the line horizontally.
			drawText("HISCORES.EXAMPLE", -1, height - 56);

			gfx.setClip(0, 0, width, height);
			// Back key to cancel request
			SoftKeyBar.drawSoftKeys(gfx,
					uiSprites, -1, 5, labels[18], labels[3], -1, 0xFFFFFF);

			// The back key cancels the request: it rebuilds the main menu and resets and stops the
			// API.
			if (softKey2Held)
			{
				softKey2Blocked = true;
				titleImage = null;
				screenMode = 0;
				layoutMenu();
				remoteApi.reset();
				remoteApi.stop();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the screen white and centres a studio logo, which is loaded once on first use; a load
	 * failure leaves only the white fill.
	 */
	public final void updateLogic() {
		gfx.setClip(0, 0, width, height);
		gfx.setColor(0xFFFFFF);
		gfx.fillRect(0, 0, width, height);
		if (studioLogoImage == null) {
			try {
				studioLogoImage = Image.createImage("/orangepixel.png");
			} catch (Exception e) {
			}
		}
		if (studioLogoImage != null) {
			gfx.drawImage(studioLogoImage, getWidth() >> 1,
					getHeight() >> 1, 3);
		}
	}

	// =========================================================================
	// drawRaceFrame() — one race frame: input, update, render
	// =========================================================================
	public final void drawRaceFrame() {
		// Input is read first, so a pause toggle or steering change takes effect in this same
		// frame's update.
		handleInput();

		// Update game state if not paused
		if (!paused) {
			updateRace();
		} else {
			// While paused the frame counter is stepped back by one each frame, wrapping from
			// below 0 to 100.
			int f = getFrame();
			if (--f < 0) f = 100;
			setFrame(f);
		}

		// Render Scene
		drawRace();
	}

	private void updateRace() {
		// Pre-race countdown: camera follows the player
		if (introPhase)
		{
			// The countdown lasts 96 frames, three digits of 32 frames each. Its end clears lap 0
			// so race timing starts from zero, and frees the arrow image.
			if (getFrame() >= 96)
			{
				introPhase = false;
				for (int i = 0; i < 4; i++) lapTimes[i][0] = 0;
				arrowImage = null;  // free arrow image
			}
			// Positions are fixed-point: >> TrigTable.shift gives pixels, and >> Radar.zoomShift
			// halves them again in small graphics (zoomShift 1) before the camera uses them.
			Vec2 camTarget = new Vec2(cars[playerIndex].position.coordX >> TrigTable.shift, cars[playerIndex].position.coordY >> TrigTable.shift);
			trackMap.setCamera(camTarget.coordX >> Radar.zoomShift, camTarget.coordY >> Radar.zoomShift);
		}
		else
		{
			// Start the race music on the first game-frame
			if (!musicStarted)
			{
				musicStarted = true;
				playMusic((byte) raceMusic, (byte) -1);
			}

			// Advance all AI and player cars
			for (int i = 0; i < cars.length; i++)
			{
				if (cars[i].enabled == 0) continue;  // car not in play

				// Accumulate lap time for this racer
				if (cars[i].lap < lapCount)
				{
					// 10 units per frame; each lap is capped at 36000, which formatTime shows as
					// 3.00.00.
					lapTimes[i][cars[i].lap] += 10;
					if (lapTimes[i][cars[i].lap] > 36000)
						lapTimes[i][cars[i].lap] = 36000;
				}

				// Snapshot car world position before moving
				Vec2 camTarget = new Vec2(cars[i].position.coordX >> TrigTable.shift, cars[i].position.coordY >> TrigTable.shift);

				// camTarget was taken before this update, so the camera and the checkpoint tests
				// below use the car's position from the start of the frame.
				cars[i].update();

				// If this is the player car, update the camera
				if (i == playerIndex)
				{
					trackMap.setCamera(camTarget.coordX >> Radar.zoomShift, camTarget.coordY >> Radar.zoomShift);
				}

				// ---- Check for passing backward through a checkpoint ----
				int prevWp = cars[i].checkpoint - 1;
				// Wraps to the last checkpoint, so a car on checkpoint 0 is tested against the
				// final one.
				if (prevWp < 0)  prevWp = Camera.checkpoints.length - 1;
				// A checkpoint is a line on one axis. A non-zero coordX is a vertical line at
				// |coordX|; a positive value is passed when x >= value, a negative one when x <=
				// -value (coordY works the same). Example: a previous checkpoint at coordX 120
				// sends a car back when its x falls below 120.
				if (Camera.checkpoints[prevWp].coordX != 0 &&
						(((Camera.checkpoints[prevWp].coordX > 0 && camTarget.coordX < Camera.checkpoints[prevWp].coordX)
								|| (Camera.checkpoints[prevWp].coordX < 0 && camTarget.coordX > -Camera.checkpoints[prevWp].coordX))) ||
								Camera.checkpoints[prevWp].coordY != 0 &&
								(((Camera.checkpoints[prevWp].coordY > 0 && camTarget.coordY < Camera.checkpoints[prevWp].coordY)
										|| (Camera.checkpoints[prevWp].coordY < 0 && camTarget.coordY > -Camera.checkpoints[prevWp].coordY))))
				{
					cars[i].checkpoint--;
					// Reversing past checkpoint 0 wraps to the last one and clears the lap flag,
					// so the next forward crossing of the start line re-arms it instead of
					// counting a lap.
					if (cars[i].checkpoint < 0)
					{
						cars[i].checkpoint = Camera.checkpoints.length - 1;
						lapFlags[cars[i].index] = false;
					}
				}

				// ---- Check for passing forward the current checkpoint ----
				if (Camera.checkpoints[cars[i].checkpoint].coordX != 0 &&
						(((Camera.checkpoints[cars[i].checkpoint].coordX > 0 && camTarget.coordX >= Camera.checkpoints[cars[i].checkpoint].coordX)
								|| (Camera.checkpoints[cars[i].checkpoint].coordX < 0 && camTarget.coordX <= -Camera.checkpoints[cars[i].checkpoint].coordX))) ||
								Camera.checkpoints[cars[i].checkpoint].coordY != 0 &&
								(((Camera.checkpoints[cars[i].checkpoint].coordY > 0 && camTarget.coordY >= Camera.checkpoints[cars[i].checkpoint].coordY)
										|| (Camera.checkpoints[cars[i].checkpoint].coordY < 0 && camTarget.coordY <= -Camera.checkpoints[cars[i].checkpoint].coordY)))
										)
				{
					cars[i].checkpoint++;
					// Crossed the last checkpoint: start/finish line
					if (cars[i].checkpoint >= Camera.checkpoints.length)
					{
						// onCarCheckpoint also sets the checkpoint to 0 when it counts a lap; here
						// it is set first so that an early return there still leaves a valid
						// index.
						cars[i].checkpoint = 0;
						onCarCheckpoint(cars[i]);
					}
				}

				// ---- Distance to next checkpoint (used for ranking) ----
				if (Camera.checkpoints[cars[i].checkpoint].coordX != 0)
				{
					// Distance is measured along the checkpoint's axis only, to the line at
					// |coord|. Example: line coordY -300 and car y 260 gives distance 40.
					// updateRanking uses it to order cars on the same checkpoint.
					cars[i].distance =
							Camera.checkpoints[cars[i].checkpoint].coordX > 0
							? Camera.checkpoints[cars[i].checkpoint].coordX
									: -Camera.checkpoints[cars[i].checkpoint].coordX;
					cars[i].distance -= camTarget.coordX;
				}
				else
				{
					cars[i].distance =
							Camera.checkpoints[cars[i].checkpoint].coordY > 0
							? Camera.checkpoints[cars[i].checkpoint].coordY
									: -Camera.checkpoints[cars[i].checkpoint].coordY;
					cars[i].distance -= camTarget.coordY;
				}
				if (cars[i].distance < 0)  cars[i].distance = -cars[i].distance;

				// ---- Steering control for AI (and the player after finishing) ----
				if (i != playerIndex || cars[playerIndex].lap >= lapCount)
				{
					// Look up track direction at car centre
					int direction = trackMap.directionAt(cars[i].position.coordX >> TrigTable.shift + 4, cars[i].position.coordY >> TrigTable.shift + 4);
					int desiredAngle;
					// directionAt was given cell coordinates: the shift binds as >>
					// (TrigTable.shift + 4), so fixed-point positions become 16-pixel cells. A
					// result of -1 keeps the car's last target angle.
					if (direction != -1)
					{
						// Track directions are scaled by 4 into the same units as frameIndex,
						// which counts 32 steps per turn.
						desiredAngle = direction << 2;
						cars[i].targetAngle = desiredAngle;
					}
					else
					{
						desiredAngle = cars[i].targetAngle;
					}

					// Steers the shorter way round. Example: desired 4, frame 28 gives diff -24 <
					// -16, so steer -scale; desired 20, frame 4 gives diff 16, so steer +scale.
					int angleDiff = desiredAngle - cars[i].frameIndex;
					if (angleDiff == 0)
						carSteer[i] = 0;
					else if ((angleDiff > 0 && angleDiff < 16)
							|| (angleDiff < -16))
						carSteer[i] = -TrigTable.scale;
					else
						carSteer[i] = TrigTable.scale;
				}

				cars[i].steer(carSteer[i]);
				// While boostTimer runs, the speed cap is raised by scale << 2 and thrust is 1.5 ×
				// scale; the timer drops by 1 per frame.
				if (cars[i].boostTimer > 0)
				{
					// Boost: higher speed limit and acceleration for a few frames
					cars[i].accelerate(
							cars[i].velocity.length() < cars[i].maxSpeed + (TrigTable.scale << 2)
							? TrigTable.scale + (TrigTable.scale >> 1)
									: 0, true);
					cars[i].boostTimer--;
				}
				else
				{
					cars[i].accelerate(
							cars[i].velocity.length() < cars[i].maxSpeed
							? TrigTable.scale
									: 0, true);
				}
				// Braking is always 0 here; speed is limited only by the accelerate condition
				// above.
				cars[i].brake(0);

				// ---- Physics update ----
				cars[i].moveTo(TrigTable.scale);

				// ---- Collision detection with pickups ----
				cars[i].checkCollisions(bonuses);
			}  // for each car

			// Ranking is skipped in mode 2, where placeCar enables only the player's car.
			if (gameMode != 2) updateRanking();

			// -- Player finished the race --
			if (cars[playerIndex].lap >= lapCount && getFrame() > 95)
			{
				// Sum all lap times
				int totalTime = 0;
				// Sums four laps; startRace always sets lapCount to 4.
				for (int x = 0; x < 4; x++) totalTime += lapTimes[playerIndex][x];
				// Persist record race time (best = shortest)
				if (RecordCache.loadRaceTime((byte) selectedEngine, getTrack() - 1) > totalTime)
					RecordCache.saveRaceTime(selectedEngine, getTrack() - 1, totalTime);

				// ---- Trigger achievements ----
				if (bonusCount == 4 && gameMode != 2)
				{
					// bonusCount reaches 4 only when all four laps earned the clean-lap bonus.
					RecordCache.setPendingAchievements(RecordCache.loadPendingAchievements() | 32);
				}

				// Rank 0 is first place. In cup mode the streak counter sets bit 4 at 3 wins and
				// bit 8 at 10, and resets to 0 at 10, so the next win counts as 1.
				if (cars[playerIndex].rank == 0 && gameMode != 2)
				{
					if (gameMode == 1)
					{
						// Increment win streak counter
						RecordCache.saveInt(RecordI.WinStreak, RecordCache.loadInt(RecordI.WinStreak) + 1, true);
						if (RecordCache.loadInt(RecordI.WinStreak) == 10)
						{
							RecordCache.saveInt(RecordI.WinStreak, 0, true);  // reset streak
							RecordCache.setPendingAchievements(RecordCache.loadPendingAchievements() | 8);
						}
						else if (RecordCache.loadInt(RecordI.WinStreak) == 3)
						{
							RecordCache.setPendingAchievements(RecordCache.loadPendingAchievements() | 4);
						}
					}
					// First-place achievement
					RecordCache.setPendingAchievements(RecordCache.loadPendingAchievements() | 2);
				}
				else if (gameMode == 1)
				{
					// Lost — reset streak
					RecordCache.saveInt(RecordI.WinStreak, 0, true);
				}

				// The race counts as finished 96 frames after the player's last crossing, because
				// onCarCheckpoint resets the frame counter to 0 there.
				RecordCache.persistLap(selectedEngine, getTrack() - 1);
				// Switch back to the menu music
				if ((RecordCache.loadInt(RecordI.Settings) & 0x01) != 0)
				{
					stopMusic();
					playMusic((byte) 0, (byte) -1);
				}

				// Show race results screen
				state = 54;
				active = true;
			}

			// Resolve collisions and move the cars
			moveCars();
		}
	}

	// =========================================================================
	// moveCars() — physics / collision resolution for all 4 cars
	// =========================================================================
	public void moveCars() {
		// Resolves up to five contacts per frame, each time taking the earliest car-edge or
		// car-car contact over all cars; positions are committed only at the end. This value is
		// the time of the last car-car contact resolved. It starts at -10 × scale so any first
		// contact qualifies, and later car contacts may not come earlier.
		int collisionFraction = -TrigTable.scale * 10;  // time of the last resolved car-car contact
		int bounceForce = 0;
		Vec2 impactPoint = null;
		Vec2 obstacleEdge = null;

		Vec2 edgeStart = new Vec2();
		Vec2 edgeEnd = new Vec2();
		Vec2 edgeNormal = new Vec2();

		// Reset per-frame state on every car
		for (int i = 0; i < 4; i++) cars[i].reset();

		// Resolve up to 5 contacts per frame
		int maxIterations = 5;
		int secondCar  = -1;
		int firstCar   = -1;
		int prevSecond = -1;
		int prevFirst  = -1;
		int collisionType = 0;  // 0 = car-car,  1 = car-edge

		while (maxIterations-- > 0)
		{
			// Both bests start at 2 × scale, so only contacts earlier than that are accepted.
			int bestCollTime = TrigTable.scale * 2;   // car-to-car time of impact
			int bestEdgeTime = TrigTable.scale * 2;   // car-to-edge time of impact
			boolean carMoved = false;

			for (int i = 0; i < 4; i++)
			{
				if (cars[i].enabled == 0) continue;  // car not in play

				// ---- Track-edge collision ----
				int offX = cars[i].velocity.coordX < 0 ? (-33 << TrigTable.shift) : (-15 << TrigTable.shift);
				int offY = cars[i].velocity.coordY < 0 ? (-33 << TrigTable.shift) : (-15 << TrigTable.shift);
				if (cars[i].velocity.coordX == 0) offX = -24 << TrigTable.shift;
				if (cars[i].velocity.coordY == 0) offY = -24 << TrigTable.shift;

				int scanX = offX + cars[i].startPosition.coordX;
				int scanY = offY + cars[i].startPosition.coordY;
				for (int dir = 0; dir < 4; dir++)
				{
					// Edges of the surrounding tiles facing this direction
					int[] edges = trackMap.scanEdges(
							scanX >> TrigTable.shift,
							scanY >> TrigTable.shift,
							4, 1 << dir);

					// Normals by direction bit: 0 points up (-y), 1 right (+x), 2 down (+y), 3
					// left (-x).
					if (edges.length > 0)
					{
						// Set the edge normal for this direction
						if (dir == 0) { edgeNormal.coordX = 0; edgeNormal.coordY = -TrigTable.scale; }
						else if (dir == 1) { edgeNormal.coordX = TrigTable.scale; edgeNormal.coordY = 0; }
						else if (dir == 2) { edgeNormal.coordX = 0; edgeNormal.coordY = TrigTable.scale; }
						else { edgeNormal.coordX = -TrigTable.scale; edgeNormal.coordY = 0; }
					}
					// Test each edge segment
					for (int seg = 1; seg < (edges[0] << 2); seg += 4)
					{
						// The edge array holds a count at [0], then four ints per segment (x1, y1,
						// x2, y2) in pixels. Example: a count of 2 gives seg = 1 and 5, covering
						// indices 1..8.
						edgeStart.coordX = edges[seg] << TrigTable.shift;
						edgeStart.coordY = edges[seg + 1] << TrigTable.shift;
						edgeEnd.coordX = edges[seg + 2] << TrigTable.shift;
						edgeEnd.coordY = edges[seg + 3] << TrigTable.shift;

						// Sweep test against this segment
						Vec2 contactPoint = Collision.findContact(edgeStart, edgeEnd, edgeNormal,
								cars[i].startPosition, cars[i].velocity,
								Radar.scale);
						// Slightly negative fractions, down to -11 × scale, are accepted, so a car
						// already overlapping an edge still counts as a contact.
						if (Collision.fraction > -TrigTable.scale * 11
								&& Collision.fraction < bestEdgeTime)
						{
							// Keep the earliest edge contact
							if (Collision.hitPoint != null)
								obstacleEdge = new Vec2(Collision.hitPoint);
							else
								obstacleEdge = null;
							// Copies are kept because Collision reuses its results on the next
							// test.
							impactPoint = new Vec2(contactPoint);
							firstCar = cars[i].index;
							secondCar = -1;  // mark as edge collision
							bestEdgeTime = Collision.fraction;
							bounceForce = (int) Collision.remainder;
							carMoved = true;
							collisionType = 1;
						}
					}
				}

				// ---- Car-car collisions ----
				for (int j = i + 1; j < 4; j++)
				{
					// Needs at least one of the two cars moving and a time no earlier than the
					// last resolved contact. On an equal time, only pairs that sort after the last
					// resolved pair (first index, then second) are taken, so the same contact is
					// not resolved twice.
					if (cars[j].enabled != 0
							&& (cars[i].velocity.coordX != 0 || cars[i].velocity.coordY != 0
									|| cars[j].velocity.coordX != 0 || cars[j].velocity.coordY != 0)
							&& Collision.checkCollision(cars[i], cars[j], Radar.scale)
							&& Collision.fraction >= collisionFraction
							&& Collision.fraction < bestCollTime
							// On equal time, skip pairs that were already resolved
							&& (Collision.fraction != collisionFraction
									|| cars[i].index >= prevFirst
									&& (cars[i].index != prevFirst || cars[j].index > prevSecond)))
					{
						firstCar = cars[i].index;
						secondCar = cars[j].index;
						bestCollTime = Collision.fraction;
						bounceForce = (int) Collision.remainder;
						carMoved = true;
						collisionType = 0;
					}
				}
			}

			// Exits as soon as a pass finds no contact, even if iterations remain.
			if (!carMoved) break;  // no contact left

			// The player touched something
			if (cars[firstCar].index == playerIndex
					|| (secondCar != -1 && cars[secondCar].index == playerIndex))
			{
				// Any contact involving the player loses this lap's clean-lap bonus.
				playerLeading = false;
			}

			// Apply edge collision
			if (collisionType != 0)
			{
				Collision.fraction = bestEdgeTime;
				// Without a slide target the car stops dead at the contact point. Otherwise it is
				// placed that fraction of the way back from the impact point toward the slide
				// target, and its remaining motion is redirected to end on the target.
				if (obstacleEdge == null)
				{
					// No sliding direction: stop at the contact point
					cars[firstCar].startPosition.coordX = impactPoint.coordX;
					cars[firstCar].startPosition.coordY = impactPoint.coordY;
					cars[firstCar].velocity.coordX = 0;
					cars[firstCar].velocity.coordY = 0;
				}
				else
				{
					// Place the car at the impact fraction along the reflected path
					cars[firstCar].startPosition.coordX =
							impactPoint.coordX
							- (((impactPoint.coordX - obstacleEdge.coordX) * Collision.fraction) >> TrigTable.shift);
					cars[firstCar].startPosition.coordY =
							impactPoint.coordY
							- (((impactPoint.coordY - obstacleEdge.coordY) * Collision.fraction) >> TrigTable.shift);
					// Remaining travel, redirected along the edge
					cars[firstCar].velocity.coordX = obstacleEdge.coordX - cars[firstCar].startPosition.coordX;
					cars[firstCar].velocity.coordY = obstacleEdge.coordY - cars[firstCar].startPosition.coordY;
				}
			}
			else
			{
				// Car-car: time of impact is not negative
				Collision.fraction = bestCollTime < 0 ? 0 : bestCollTime;
				Collision.resolveCollision(cars[firstCar], cars[secondCar], bounceForce, Radar.scale);
				// The raw time, which may be negative, becomes the floor for later car-car
				// contacts in this frame; only the value passed to resolveCollision was clamped to
				// 0.
				collisionFraction = bestCollTime;
			}

			// Remember which pair just resolved to avoid double-resolving the same contact
			prevFirst  = firstCar;
			prevSecond = secondCar;
		}

		// Apply the resulting movement to the car positions
		for (int i = 0; i < 4; i++)
		{
			// The final position is the start position plus velocity, so velocity acts as this
			// frame's displacement after all resolutions.
			if (cars[i].enabled == 0) continue;
			cars[i].position.coordX = cars[i].startPosition.coordX
					+ cars[i].velocity.coordX;
			cars[i].position.coordY = cars[i].startPosition.coordY
					+ cars[i].velocity.coordY;
		}
	}

	// =========================================================================
	// handleInput() — steering for the player car and the pause menu
	// =========================================================================
	private void handleInput() {
		if (!paused) {
			if (leftHeld)
			{
				// Left steers +scale and right -scale; left wins if both are held.
				flip = !flip;
				carSteer[playerIndex] = TrigTable.scale;
			}
			else if (rightHeld)
			{
				flip = !flip;
				carSteer[playerIndex] = -TrigTable.scale;
			} else {
				carSteer[playerIndex] = 0;  // no steering
				// With no steering key held, carTurn alternates 0 and 1 every frame.
				carTurn[playerIndex] = (carTurn[playerIndex] == 1) ? 0 : 1;
				flip = false;
			}
		} else {
			// pause menu
			if (upHeld && !upLocked)
			{
				// Because the else branch clears upLocked while the key is held, holding up moves
				// the cursor every other frame; it is clamped to rows 0..2.
				menuCursor--;
				if (menuCursor < 0) menuCursor = 0;
				upLocked = true;
			}
			else
			{
				upLocked = false;
			}
			if (downHeld && !downLocked) {
				menuCursor++;
				if (menuCursor > 2) menuCursor = 2;
				downLocked = true;
			} else {
				downLocked = false;
			}

			// Row 0 resumes the race, row 1 returns to the main menu via resumeGame, row 2 quits.
			if ((fireHeld && !fireLocked) || (softKey1Held && !softKey1Blocked)) {
				if (menuCursor == 0) {
					paused = false;
				} else if (menuCursor == 1) {
					resumeGame();
				} else {
					quitGame();
				}
				softKey1Blocked = true;
				fireLocked = true;
			} else {
				softKey1Blocked = false;
				fireLocked = false;
			}
		}

		// ----- Toggle pause menu -----
		if (softKey2Held) {
			// Edge-triggered toggle; opening or closing the pause menu always puts the cursor back
			// on row 0.
			if (!softKey2Blocked) {
				paused = !paused;
				menuCursor = 0;
				softKey2Blocked = true;
			}
		} else {
			softKey2Blocked = false;
		}
	}

	// =========================================================================
	// drawRace() — full renderer: tiles, effects, cars, UI overlay
	// =========================================================================
	private void drawRace()
	{
		// ---- Draw tile map ----
		trackMap.draw(gfx);

		// Draws the tile map, then effects, racers, the countdown, the HUD, messages, soft keys
		// and the pause overlay, in that order, so later items draw on top. No new effects are
		// spawned while paused.
		if (showEffects)
		{
			if (!paused)
			{
				for (int i = 0; i < cars.length; i++)
				{
					if (cars[i].enabled == 0) continue;
					// Spawn a dust puff every 4 frames
					if ((getFrame() & 3) == 1)
					{
						// A dust puff is spawned every 4th frame (frame & 3 == 1), centred on the
						// car's offset point.
						Vec2 carOff = cars[i].getOffset();
						effects.add(new Mover(carOff.coordX - (Radar.cellSize >> 1),
								carOff.coordY - (Radar.cellSize >> 1), 0));
					}
					// Fast cars leave skid marks
					if (cars[i].speed > (6 << TrigTable.shift))
					{
						// Two skid marks per frame, one per rear offset, while speed exceeds 6 px
						// in fixed point.
						int[] rearLeft = cars[i].rotateOffsets(Radar.iconOffsetX);
						effects.add(new Mover(rearLeft[0], rearLeft[1], 1));
						int[] rearRight = cars[i].rotateOffsets(Radar.iconOffsetY);
						effects.add(new Mover(rearRight[0], rearRight[1], 1));
					}
				}
			}

			// Draw all active effects (skid marks, dust, etc.)
			drawEffects();
		}

		// ---- Draw racer sprites ----
		for (int i = 0; i < cars.length; i++)
		{
			if (cars[i].enabled == 0) continue;

			// The player wears the chosen helmet; its owner gets the player's one
			int helmetIndex;
			// Swaps helmets so no two racers share one. Example: selectedHelmet 2 gives car 0
			// helmet 2, car 2 helmet 0, and cars 1 and 3 their own.
			if (i == playerIndex)
				helmetIndex = selectedHelmet;
			else if (i == selectedHelmet)
				helmetIndex = playerIndex;
			else
				helmetIndex = i;

			cars[i].paintTile(gfx, carImage, helmetSprites[helmetIndex]);
		}

		// ---- Draw pre-race countdown ----
		if (introPhase)
		{
			// Cell size pulses between 0 and 16
			int sineCycle = getFrame() & 0x1F;
			// Triangle wave over 32 frames: 0..15 rising, then 16 down to 1. Example: frame 40
			// gives cycle 8, size 8, digit 3 - 1 = 2.
			pulseSize = sineCycle < 16 ? sineCycle : 16 - (sineCycle - 16);

			// Countdown digit: 3, 2, 1
			drawCountdownDigit(3 - (getFrame() >> 5));

			// Low-FPS detection: hide effects if the device is too slow
			if (sineCycle == 16 && getFps() < 19 && ((getFrame() >> 5) == 2))
			{
				// Checked once, at the peak of the last digit (frame 80): below 19 fps, effects
				// are turned off.
				showEffects = false;
			}

			// Small arrow that bounces above the player car
			if (arrowImage != null)
			{
				// frame & 15 is mirrored above 8, giving a bounce 0..8..1. cars[0] is used because
				// startRace always makes car 0 the player.
				int arrowFrame = getFrame() & 15;
				if (arrowFrame > 8) arrowFrame = 16 - arrowFrame;  // mirror for bounce
				cars[0].paintIcon(gfx, arrowImage, arrowFrame);
			}
		}

		// ---- Draw HUD elements ----
		gfx.setColor(0xFFFFFF);

		int hudX = width - 24;
		int hudY = 2;

		// Lap counter (top-right)
		if (cars[playerIndex].lap < lapCount)
		{
			// Lap label
			hudX -= 34;
			// The lap word comes from wordsImage at x 29, drawn through a 29×16 clip.
			gfx.setClip(hudX, hudY, 29, 16);
			gfx.drawImage(wordsImage, hudX - 29, hudY, 20);
			hudX += 34;
			// Current lap digit
			gfx.setClip(hudX, hudY, 8, 16);
			// Digit sprites are 8 px apart, so sheet column lap + 1 shows the one-based lap
			// number; column 10 (x 80) is the separator, and lapCount picks its own column.
			gfx.drawImage(uiSprites, hudX - (8 + (cars[playerIndex].lap << 3)), hudY, 20);
			hudX += 8;
			// Separator
			gfx.setClip(hudX, hudY, 8, 16);
			gfx.drawImage(uiSprites, hudX - 80, hudY, 20);
			hudX += 8;
			// Lap count digit
			gfx.setClip(hudX, hudY, 8, 16);
			gfx.drawImage(uiSprites, hudX - (lapCount << 3), hudY, 20);
		}

		// Player rank / position (bottom-left)
		if (gameMode != 2)
		{
			int posX = 1;
			int posY = height - 16;
			gfx.setClip(posX, posY, 29, 16);
			gfx.drawImage(wordsImage, posX, posY, 20);
			posX += 34;
			gfx.setClip(posX, posY, 8, 16);
			// Rank is zero-based, so column rank + 1 shows positions 1..4.
			gfx.drawImage(uiSprites, posX - (8 + (cars[playerIndex].rank << 3)), posY, 20);
		}

		// Lap timer (top-left)
		int scoreX = 1;
		int scoreY = 1;
		int displayTime;
		// Early in a new lap, keep showing the previous lap time
		if (cars[playerIndex].lap > 0 && cars[playerIndex].lap < lapCount
				&& lapTimes[playerIndex][cars[playerIndex].lap] < 1000)
		{
			// For the first 1000 units (5 s) of a new lap the previous lap's time stays on screen;
			// after the finish the last lap's time is shown.
			displayTime = lapTimes[playerIndex][cars[playerIndex].lap - 1];
		}
		else displayTime = (cars[playerIndex].lap < lapCount ? lapTimes[playerIndex][cars[playerIndex].lap] : lapTimes[playerIndex][lapCount - 1]);
		// Screens under 160 px tall use the 8-px-high digit row.
		drawScore(displayTime, scoreX, scoreY, 20, height < 160);

		// Flashing position label when player has crossed the finish line
		if (cars[playerIndex].lap >= lapCount && gameMode != 2 && (getFrame() & 8) == 0)
		{
			// After the finish the position text flashes, 8 frames on and 8 off; labels 10..13 are
			// indexed by rank.
			gfx.setClip(0, 0, width, height);
			DigitFont.getInstance().drawText(gfx,
					labels[10 + cars[playerIndex].rank].toString(),
					(width >> 1), (height >> 1),
					17, 0);
		}

		// Transient on-screen messages
		drawMessages();

		// ---- Draw bottom softkey legend ----
		gfx.setClip(0, 0, width, height);
		SoftKeyBar.drawSoftKeys(gfx,
				uiSprites, -1, 0, labels[3], labels[3], -1, 0xFFFFFF);

		// ---- Pause overlay ----
		if (paused)
		{
			drawPauseMenu();
		}
	}

	/**
	 * Renders pause menu
	 */
	private void drawPauseMenu()
	{
		gfx.setClip(0, 0, width, height);

		// The panel is three text rows tall plus 12 px, for the borders and padding.
		final int OVERLAY_HEIGHT = DigitFont.getInstance().charHeight * 3 + 12;

		// Vertically center the menu panel
		int overlayY = (height >> 1) - (OVERLAY_HEIGHT >> 1);

		// The clip is one pixel taller than the panel so the bottom border line, drawn at overlayY
		// + height, is included.
		gfx.setClip(0, overlayY, width, OVERLAY_HEIGHT + 1);

		// Panel border lines, then white background
		gfx.setColor(0x000000);
		gfx.drawLine(0, overlayY, width, overlayY);
		gfx.drawLine(0, overlayY + OVERLAY_HEIGHT, width, overlayY + OVERLAY_HEIGHT);
		gfx.setColor(0x6E7A82);
		gfx.drawLine(0, overlayY + 1, width, overlayY + 1);
		gfx.drawLine(0, overlayY + (OVERLAY_HEIGHT - 1), width, overlayY + (OVERLAY_HEIGHT - 1));
		gfx.setColor(0xAFBBC3);
		gfx.drawLine(0, overlayY + 2, width, overlayY + 2);
		gfx.drawLine(0, overlayY + (OVERLAY_HEIGHT - 2), width, overlayY + (OVERLAY_HEIGHT - 2));
		gfx.setColor(0xFFFFFF);
		gfx.fillRect(0, overlayY + 3, width, OVERLAY_HEIGHT - 5);

		// Three menu rows
		final int TEXT_LINE_SPACING = 1;  // pixels between menu rows
		// The three rows are centred as a block on the screen's middle, with 1 px between rows.
		int firstLineY =
				(height >> 1)
				- ((DigitFont.getInstance().charHeight * 3) >> 1);

		DigitFont.getInstance().drawString(gfx, labels[6],
				(width >> 1), firstLineY, 17, 0);
		int secondLineY = firstLineY + (DigitFont.getInstance().charHeight + TEXT_LINE_SPACING);

		DigitFont.getInstance().drawString(gfx, labels[24],
				(width >> 1), secondLineY, 17, 0);
		int thirdLineY = secondLineY + (DigitFont.getInstance().charHeight + TEXT_LINE_SPACING);

		DigitFont.getInstance().drawString(gfx, labels[5],
				(width >> 1), thirdLineY, 17, 0);

		// Cursor arrow next to the selected row
		int cursorY =
				(height >> 1)
				- ((DigitFont.getInstance().charHeight * 3) >> 1)
				+ menuCursor * (DigitFont.getInstance().charHeight + TEXT_LINE_SPACING)
				+ ((DigitFont.getInstance().charHeight - 12) >> 1);

		// Uses the same row maths as the text, plus half of (charHeight - 12), to centre the 12×12
		// cursor beside row menuCursor.
		gfx.setClip((width >> 1) + 40, cursorY,
				12, 12);
		gfx.drawImage(uiSprites, (width >> 1) + 40,
				cursorY - 16,
				20);
	}

	/**
	 * Draws a time with the digit sprites
	 */
	private void drawScore(int ticks, int x, int y,
			int anchor, boolean isSmall) {
		// Each digit is drawn through an 8-px-wide clip by offsetting the sheet by digit × 8.
		// Small digits come from sheet row 46 at 8 px high; large ones from row 0 at 16 px.
		StringBuffer str = formatTime(ticks);
		final int digitTilePaintY = isSmall ? 46 : 0;
		final int digitHeight = isSmall ? 8 : 16;

		// Centered: shift left by half the text width
		if (anchor == 17)
			x -= (str.length() << 2);

		// For anchor 17 the text is shifted left by length × 4 px, half of 8 px per character;
		// dots are narrower, so centring is approximate.
		for (int idx = 0; idx < str.length(); idx++)
		{
			if (str.charAt(idx) != '.')
			{
				// Digit cell: clip to one 8-px cell and blit the correct sprite
				gfx.setClip(x, y, 8, digitHeight);
				// Dots come from sheet column 84: a 3×3 cell advancing 4 px when small, 4×4
				// advancing 6 px when large.
				gfx.drawImage(uiSprites,
						x - ((str.charAt(idx) - '0') << 3),
						y - digitTilePaintY, 20);
				x += 8;
			}
			else if (isSmall)
			{
				// Small dot
				gfx.setClip(x, y + 5, 3, 3);
				gfx.drawImage(uiSprites, x - 84, y + 5 - 20, 20);
				x += 4;
			}
			else
			{
				// Large dot
				gfx.setClip(x, y + 12, 4, 4);
				gfx.drawImage(uiSprites, x - 84, y + 12 - 16, 20);
				x += 6;
			}
		}
	}

	/** Formats the race time */
	private StringBuffer formatTime(int time)
	{
		final int centisecondsPerSecond = 200;
		final int centisecondsPerMinute = 12000;

		// 200 units per second. Example: 12345 gives minutes 1, seconds 61 % 60 = 1, hundredths
		// (145 >> 1) = 72, so "1.01.72".
		int hundredths = (time % centisecondsPerSecond) >> 1;
		int seconds    = (time / centisecondsPerSecond) % 60;
		int minutes    = time / centisecondsPerMinute;

		StringBuffer timeStr = new StringBuffer();
		timeStr.append(minutes);
		timeStr.append('.');
		if (seconds < 10) timeStr.append('0');
		timeStr.append(seconds);
		timeStr.append('.');
		if (hundredths < 10) timeStr.append('0');
		timeStr.append(hundredths);
		return timeStr;
	}

	/**
	 * Draws a number with the digit sprites
	 */
	private void drawNumber(int value, int x, int y, int labelH) {
		StringBuffer digitStr = new StringBuffer();
		digitStr.append(value);

		// Same digit strip as drawScore, with no dot handling. A label height of 8 selects the
		// small digit row at 46; any other height uses row 0.
		final int iconRowOffset = (labelH == 8) ? 46 : 0;

		for (int idx = 0; idx < digitStr.length(); idx++)
		{
			gfx.setClip(x, y, 8, labelH);
			gfx.drawImage(uiSprites,
					x - ((digitStr.charAt(idx) - '0') << 3),
					y - iconRowOffset, 20);
			x += 8;
		}
	}

	/**
	 * Draws one cell of the countdown grid
	 */
	public void drawCell(int ax, int ay) {
		final int cellP = pulseSize;

		// The digit grid is 4 cells wide and 5 tall; its top-left corner is 2 cells left of and
		// above the screen centre. Example: size 16 on 176×208 gives base (56, 72).
		int baseX = (width >> 1) - cellP * 2;
		int baseY = (height >> 1) - cellP * 2;

		// Position = base + anchor × size
		int px = baseX + ax * cellP;
		int py = baseY + ay * cellP;

		// White fill, then black outline
		gfx.setColor(0xFFFFFF);
		gfx.setClip(px, py, cellP, cellP);
		gfx.fillRect(px, py, cellP, cellP);
		gfx.setColor(0);
		gfx.drawRect(px, py, cellP, cellP);
	}

	/** Draws a countdown digit (1, 2 or 3) as a grid of cells */
	public void drawCountdownDigit(int digit) {
		gfx.setColor(255, 255, 255);
		// Each case lists the filled cells of a 4×5 pattern; any other digit draws nothing.
		switch (digit)
		{
		case 1:
			drawCell(1, 0);
			drawCell(2, 0);
			drawCell(2, 1);
			drawCell(2, 2);
			drawCell(2, 3);
			drawCell(2, 4);
			break;
		case 2:
			drawCell(0, 0);
			drawCell(1, 0);
			drawCell(2, 0);
			drawCell(3, 0);
			drawCell(3, 1);
			drawCell(0, 2);
			drawCell(1, 2);
			drawCell(2, 2);
			drawCell(3, 2);
			drawCell(0, 3);
			drawCell(0, 4);
			drawCell(1, 4);
			drawCell(2, 4);
			drawCell(3, 4);
			break;
		case 3:
			drawCell(0, 0);
			drawCell(1, 0);
			drawCell(2, 0);
			drawCell(3, 0);
			drawCell(3, 1);
			drawCell(1, 2);
			drawCell(2, 2);
			drawCell(3, 2);
			drawCell(3, 3);
			drawCell(0, 4);
			drawCell(1, 4);
			drawCell(2, 4);
			drawCell(3, 4);
			break;
		default:
			break;
		}
	}

	// =========================================================================
	// drawEffects() — active effects: skid marks and dust puffs
	// =========================================================================
	public static void drawEffects()
	{
		// Iterate backwards so removal indices remain valid
		for (int i = effects.size(); --i >= 0;)
		{
			// The loop runs backwards so removeAt leaves the remaining lower indices valid; null
			// entries are skipped.
			Mover mover = (Mover) effects.get(i);
			if (mover == null) continue;

			// While paused, effects are drawn but not advanced, so they stay frozen on screen.
			if (!paused) mover.update();

			// Effect finished — remove from list
			if (mover.finished)
			{
				effects.removeAt(i);
				continue;
			}

			// Screen-space position relative to the camera
			int tileScreenX = mover.x - Camera.viewX;
			int tileScreenY = mover.y - Camera.viewY;

			// Skip effects outside the screen
			int cullMargin = 24;
			// The margin of 24 keeps effects that start just off the top or left edge, since part
			// of them is still visible.
			if (tileScreenY < -cullMargin || tileScreenY >= height
					|| tileScreenX <= -cullMargin || tileScreenX >= width)
				continue;

			// anchorX/anchorY set the clip size, and accumulator/phase offset the sheet to pick
			// the sprite frame.
			gfx.setClip(tileScreenX, tileScreenY, mover.anchorX, mover.anchorY);
			gfx.drawImage(effectsImage,
					tileScreenX - mover.accumulator, tileScreenY - mover.phase, 20);
		}
	}

	// =========================================================================
	// drawMessages() — on-screen race messages
	// =========================================================================
	private void drawMessages()
	{
		int i = 0;
		while (i < messages.size())
		{
			// Only the first non-null message is ticked and drawn each frame (see the break at the
			// end), so queued messages play one after another.
			MenuItem msg = (MenuItem) messages.get(i);
			if (msg == null)
			{
				i++;
				continue;
			}

			if (!paused) msg.tick();

			if (msg.done)
			{
				// Remove expired message
				messages.removeAt(i);
			}
			else if (msg.label == null)
			{
				// Image message: horizontally centred, optionally with a second image
				int clipX = (width - msg.width) >> 1;
				// Image messages sit 32 px above the bottom, or 48 px when a second image is
				// present.
				int clipY = (msg.selectedIcon == null) ? (height - 32) : (height - 48);
				int slideOffset = 0;  // horizontal slide-in animation in pixels

				if (msg.y == 32)
				{
					// Fly-in / fly-out animation
					clipY = (height >> 1) + 16;
					// Messages with y 32 slide in from the left over counts 0–7 and out to the
					// right after count 40. Example: width 176, count 2 gives offset -(6 × 88 >>
					// 3) = -66.
					if (msg.count < 8)
						slideOffset = -((8 - msg.count) * (width >> 1) >> 3);
					else if (msg.count > 40)
						slideOffset = ((msg.count - 40) * (width >> 1)) >> 3;
				}

				// Draw main image
				gfx.setClip(clipX + slideOffset, clipY, msg.width, 16);
				gfx.drawImage(msg.icon,
						clipX + slideOffset - msg.x, clipY - msg.y, 20);

				// Draw optional second image below
				if (msg.selectedIcon != null)
				{
					// The second image is centred on its own width (padding) one 16-px row lower
					// and slides with the first.
					int subX = (width - msg.padding) >> 1;
					clipY += 16;
					gfx.setClip(subX + slideOffset, clipY, msg.padding, 16);
					gfx.drawImage(msg.selectedIcon,
							subX + slideOffset - msg.spacing, clipY - msg.height, 20);
				}
			}
			else
			{
				// Text message: centred at bottom of screen
				gfx.setClip(0, 0, width, height);
				int clipX = (width >> 1);

				// Text sits two character heights above the bottom, or three with a second line,
				// so both lines end at the same bottom margin.
				int clipY = (msg.subLabel != null)
						? (height - DigitFont.getInstance().charHeight - (DigitFont.getInstance().charHeight << 1))
								: (height - DigitFont.getInstance().charHeight - DigitFont.getInstance().charHeight);

				gfx.drawString(msg.label, clipX, clipY, 17);

				// Optional second line
				if (msg.subLabel != null)
				{
					clipY += DigitFont.getInstance().charHeight;
					gfx.drawString(msg.subLabel, clipX, clipY, 17);
				}
			}
			// Ends after one message even when it was just removed, so the next message starts on
			// the following frame.
			break;  // only one message per frame
		}
	}

	// ========================================
	// Application Lifecycle
	// ========================================

	public final void onLoad() {
		// API identity is set before any upload can be queued; submitPending and the state-97
		// handler rely on it.
		remoteApi.setClientId(2);
		remoteApi.setPassword("GAME_KEY");
		remoteApi.setGameId(80);
		// Images load with the /pal palette by default; drawTitle swaps the loader only while it
		// loads the title background.
		loader = new PngLoader("/pal");
		gfx.setClip(0, 0, width, height);
		gfx.setColor(0);
		gfx.fillRect(0, 0, width, height);
		// Starts at 1; slot 0 is filled by submitPending.
		for (int i = 1; i < labels.length; i++) {
			labels[i] = new StringBuffer(loadLine("/loc", i));
		}
		try {
			logoImage = loader.loadImage("/logo");
		} catch (Exception e) {
		}
		setFrame(0);
		setTempo(1);
		state = 3;
		splashStart = System.currentTimeMillis();
		// Six loading steps, matching cases 1–6 in the loading state; the bar outline drawn there
		// is 64 px wide.
		progress = new Counter(6, 64);
		menu = new ScrollList();
		raceMusic = 0;
	}

	public void loadWorld() {
	}

	/**
	 * Builds a fresh 64×64-tile camera map. Large graphics (Settings bit 1) use 16-px tiles (shift
	 * 4) and small ones 8-px tiles (shift 3). The bounds and look-ahead statics are set before the
	 * map is built, and track 1's preview is loaded at the end.
	 */
	public void initTrackRender() {
		trackMap = null;
		Camera.minCol = 1;
		Camera.minRow = 5;
		Camera.maxX = 999;
		Camera.maxY = 999;
		Camera.minX = 999;
		Camera.minY = 999;
		Camera.lookAhead = 6;
		if ((RecordCache.loadInt(RecordI.Settings) & 0x02) != 0) {
			Camera.tileShift = 4;
			Camera.tileSize = 16;
		}
		else {
			Camera.tileShift = 3;
			Camera.tileSize = 8;
		}
		trackMap = new Camera(64/* level w */, 64/* level h */, width, height);
		trackMap.directions = null;
		// One direction entry per tile, 64 × 64 = 4096.
		trackMap.directions = new int[64 * 64];
		trackImage = trackMap.loadTrack(midlet, "/track1", 1);
	}

	/**
	 * Loads the assets of the current track's cup and graphics size, and sets the matching Radar
	 * sprite constants. Example: track 7 in small graphics gives tile set "ts2", files /ts21,
	 * /ts22, /ts23, effects /fxs, car /car01s and helmets /h1s../h4s. An exception stops loading
	 * at that point; no error is reported.
	 */
	public final static void loadRaceAssets() {
		Camera.tileImages = null;
		effectsImage = null;
		try {
			Camera.tileImages = new Image[3];
			String tileSet = (RecordCache.loadInt(RecordI.Settings) & 0x02) != 0
					? "tb" + Integer.toString((getTrack() - 1 >> 2) + 1)
					: "ts" + Integer.toString((getTrack() - 1 >> 2) + 1);
			Camera.loadTileImage(0, "/" + tileSet + "1");
			Camera.loadTileImage(1, "/" + tileSet + "2");
			Camera.loadTileImage(2, "/" + tileSet + "3");
			// Effects sheet
			String theme = (RecordCache.loadInt(RecordI.Settings) & 0x02) != 0 ? "fxb" : "fxs";
			effectsImage = loader.loadImage("/" + theme);
			// car
			String carSize = (RecordCache.loadInt(RecordI.Settings) & 0x02) != 0 ? "b" : "s";
			carImage = null;
			carImage = loader.loadImage("/car01" + carSize);
			// helmets
			for (int helmet = 0; helmet < 4; helmet++)
			{
				helmetSprites[helmet] = null;
				helmetSprites[helmet] = loader.loadImage(
						"/h" + (helmet + 1) + carSize);
			}
			// sprite sizes for the chosen graphics size
			if ((RecordCache.loadInt(RecordI.Settings) & 0x02) != 0) {
				Radar.cellSize = 16;
				Radar.cellShift = 8;
				Radar.spriteSize = 28;
				Radar.zoomShift = 0;
				Radar.iconSize = 8;
			}
			else {
				Radar.cellSize = 8;
				Radar.cellShift = 4;
				Radar.spriteSize = 14;
				Radar.zoomShift = 1;
				Radar.iconSize = 4;
			}
			// Half sizes come out as 14 px (large) or 7 px (small).
			Radar.HALF_CELL_SIZE_X = Radar.spriteSize / 2;
			Radar.HALF_CELL_SIZE_Y = Radar.spriteSize / 2;
		} catch (Exception ex) {
		}
	}

	public static final void drawText(String line, int x, int y) {
		int textWidth = font.stringWidth(line);
		// With x = -1 the line is centred on the screen.
		if (x == -1) x = (width >> 1) - (textWidth >> 1);
		gfx.setClip(0, 0, width, height);
		gfx.drawString(line, x, y, 20);
	}

	public final void layoutMenu() {
		// Ends with setFrame(0) and state 1, so the menu case clears transition on its first
		// frame.
		setFrame(300);
		transition = 0;
		buildMenu();
		active = true;
		menuTop = 69;
		menuHeight = 40;
		topMargin = 8;
		itemSize = 64;
		// Screens under 180 px tall get fixed anchors. Taller ones centre the list 48 px above the
		// middle, 94 px high with the Continue row or 80 without; screens 176 px or wider get
		// 128-px preview boxes. Example: height 320 gives menuTop 112.
		if (height < 180) {
			menuTop = 55;
			menuHeight = 50;
			topMargin = 8;
			itemSize = 64;
		} else {
			menuTop = (height >> 1) - 48;
			menuHeight = RecordCache.loadInt(RecordI.SavedCup) != 0 ? 94 : 80;
			topMargin = 10;
			itemSize = width >= 176 ? 128 : 64;
		}
		menu.setBounds(0, menuTop, width, menuHeight);
		setFrame(0);
		state = 1;
	}

	public final void buildMenu() {
		// Rebuilds the list for the current screenMode. The second argument of addItem is 0 for
		// plain rows and 2 for header and locked rows.
		menu.reset();
		switch (screenMode) {
		case 0:
			// A Continue row is added first only when a saved cup exists; the action mapping in
			// the menu case relies on this.
			if (RecordCache.loadInt(RecordI.SavedCup) != 0) {
				menu.addItem(new StringBuffer(loadLine("/loc", 1)), 0);
			}
			for (int i = 1; i < 6; i++) {
				menu.addItem(new StringBuffer(loadLine("/mnutxt", i)), 0);
			}
			menu.addItem(new StringBuffer(loadLine("/mnutxt", 13)), 0);
			menu.addItem(new StringBuffer(loadLine("/mnutxt", 6)), 0);
			break;
		case 2: // settings
			menu.addItem(new StringBuffer(loadLine("/mnutxt", ((RecordCache.loadInt(RecordI.Settings) & 0x01) != 0) ? 7 : 8)), 0); /* music */
			menu.addItem(new StringBuffer(loadLine("/mnutxt", ((RecordCache.loadInt(RecordI.Settings) & 0x02) != 0) ? 9 : 10)), 0); /* graphics size */
			menu.addItem(new StringBuffer(loadLine("/mnutxt", 11)), 0);
			break;
		case 3: // music question
			// Rows 0–2 of the music question; the menu case treats row 1 as "music on".
			menu.addItem(labels[21], 2);
			menu.addItem(labels[22], 0);
			menu.addItem(labels[23], 0);
			break;
		case 4: // score submission prompt
			// Two header rows, then rows 2 and 3 as the choices the score-prompt case checks.
			menu.addItem(labels[34], 2);
			menu.addItem(new StringBuffer(loadLine("/mnutxt", 12)), 2);
			menu.addItem(labels[22], 0);
			menu.addItem(labels[23], 0);
			break;
		case 5:
			menu.addItem(new StringBuffer(loadLine("/mnutxt", 1)), 0);
			menu.addItem(new StringBuffer(loadLine("/mnutxt", 2)), 0);
			menu.addItem(new StringBuffer(loadLine("/mnutxt", 3)), 0);
			menu.addItem(new StringBuffer(loadLine("/mnutxt", 14)), 0);
			menu.addItem(new StringBuffer(loadLine("/mnutxt", 11)), 0);
			break;
		default:
			break;
		}
	}

	public static void drawTitle(int labelIndex) {
		try {
			// Off the menu and info screens the background loads with /pal3 and the logo is freed;
			// on them it loads with /pal2 and the logo is reloaded. The loader is always restored
			// to /pal afterwards, so later loads use the default palette. Clearing titleImage
			// before a state change selects the variant.
			if (state != 1 && state != 4 || gameMode == 64 || gameMode == 97) {
				if (titleImage == null) {
					loader = null;
					loader = new PngLoader("/pal3");
					titleImage = loader.loadImage("/title");
					loader = null;
					loader = new PngLoader("/pal");
				}
				logoImage = null;
			} else {
				if (logoImage == null) logoImage = loader.loadImage("/logo");
				if (titleImage == null) {
					loader = null;
					loader = new PngLoader("/pal2");
					titleImage = loader.loadImage("/title");
					loader = null;
					loader = new PngLoader("/pal");
				}
			}
		} catch (Exception ex) {
		}
		gfx.setClip(0, 0, width, height);
		gfx.drawImage(titleImage, 0, 0, 20);
		if (state != 1 && state != 4) {
			// Screens up to 160 px tall put the banner at the top; taller ones offset it by
			// topMargin. The label is centred vertically in the 16-px text band 5 px below the
			// banner top.
			int bannerY = (height <= 160) ? 0 : topMargin;
			drawBanner(bannerY, 26);
			int textY = bannerY + (5 + ((16 - DigitFont.getInstance().charHeight) >> 1));
			gfx.setClip(0, 0, width, height);
			gfx.setColor(-1);
			drawCenteredText(textY, labelIndex);
		} else {
			gfx.setClip(0, 2, width, 49);
			gfx.drawImage(logoImage, (width >> 1), 2, 17);
		}
	}

	public void updateAchievements() {
		// Repaints only when asked and then clears `active`. The scroll keys below set it again.
		if (active)
		{
			gfx.setClip(0, 0, width, height);
			drawTitle(9);
			int listTop = (height >> 1) - 64;
			if (height > 195) {
				if (listTop < 60) {
					listTop = 60;
				}
				gfx.setClip(0, 0, width, height);
			}
			gfx.setClip(0, 0, width, height);
			// Locked achievements get a padlock icon
			Image[] icons = new Image[10];
			// Locked achievements (bits 1..10 clear) get a padlock in slot bit - 1; unlocked slots
			// stay null.
			for (int bit = 1; bit <= 10; bit++) {
				if ((RecordCache.loadInt(RecordI.Achievements) & 1 << bit) == 0) {
					icons[bit - 1] = padlockImage;
				}
			}
			menu.paintWithIcons(gfx, 0xFFFFFF, 0x404040, 0xC0C0C0, 0x808080, width < 176 ? 8 : -1, 2, icons);
			gfx.setClip(0, 0, width, height);
			SoftKeyBar.drawSoftKeys(gfx, null, 4, 0, labels[34], labels[35], -1, 0xFFFFFF);
			active = false;
		}
		// Not edge-locked: holding up or down moves the list on every frame.
		if (upHeld) {
			upLocked = true;
			menu.moveUp();
			active = true;
		}
		if (downHeld) {
			downLocked = true;
			menu.moveDown();
			active = true;
		}
		// Confirm starts name entry so the achievements can be uploaded; returnState 63 brings the
		// upload flow back to this screen.
		if (!softKey1Held && !fireHeld || fireLocked) {
			if (!softKey1Held && !fireHeld) {
				fireLocked = false;
			}
		} else {
			// Start the name entry to submit achievements
			fireLocked = true;
			returnState = state;
			state = 64;
			inputText.init();
			inputText.text.append(RecordCache.loadString(RecordCache.NameIndex, new String()));
			int len = inputText.text.length();
			while (len-- >= 0) {
				inputText.moveCursor();
			}
			active = true;
		}
		// Back returns to the main menu on every frame the key is held.
		if (softKey2Held) {
			softKey2Blocked = true;
			active = true;
			titleImage = null;
			layoutMenu();
		}
	}

	public final void updateTrackSelect(boolean singleTrack) {
		boolean changed = false;
		// singleTrack is true for single-track modes (state 51), stepping one track at a time, and
		// false in cup mode (state 56), stepping one cup of four tracks. The preview is drawn only
		// while `active`, which is cleared afterwards.
		if (active) {
			drawTitle(singleTrack ? 36 : 38);
			int top = height <= 160 ? 5 : topMargin + 5;
			int boxY;
			if (singleTrack) {
				boxY = top + (height <= 230 ? 20 : 35);
			} else {
				// Cup name above the preview
				top += 25;
				// The cup name comes from labels 16..19, chosen by (track - 1) / 4.
				DigitFont.getInstance().drawText(gfx, labels[16 + (getTrack() - 1 >> 2)].toString(), width >> 1, top, 17, 0);
				boxY = top + DigitFont.getInstance().charHeight;
			}
			// Locked tracks show no preview
			if (getTrack() > RecordCache.loadInt(RecordI.UnlockedTracks)) {
				// Tracks above the unlocked count show a white "locked" box instead of a preview.
				// With no preview image, confirmation is refused below.
				trackImage = null;
			}
			if (trackImage != null) {
				gfx.drawImage(trackImage, width >> 1, boxY, 17);
			} else {
				gfx.setColor(0xFFFFFF);
				gfx.setClip(0, 0, width, height);
				gfx.fillRect((width - itemSize) >> 1, boxY, itemSize, itemSize);
				gfx.setColor(0);
				gfx.drawRect((width - itemSize) >> 1, boxY, itemSize, itemSize);
				gfx.setColor(-16736096);
				DigitFont.getInstance().drawText(gfx, labels[20].toString(), width >> 1, boxY + (itemSize - 12 >> 1), 17, 0);
			}
			int arrowY;
			if (singleTrack) {
				arrowY = boxY + (itemSize - 12 >> 1);
			} else {
				arrowY = boxY - ((DigitFont.getInstance().charHeight >> 1) + 6);
			}
			if (getTrack() > 1) {
				int arrowX = (width >> 1) - (itemSize / 2 + 20);
				gfx.setClip(arrowX, arrowY, 12, 12);
				gfx.drawImage(uiSprites, arrowX, arrowY - 16, 20);
			}
			// In cup mode the right arrow shows only when four more tracks fit. Example: track 13
			// gives 17, not below 16, so no arrow.
			if (getTrack() < maxTracks && (singleTrack || getTrack() + 4 < maxTracks)) {
				int arrowX = (width >> 1) + (itemSize / 2 + 8);
				gfx.setClip(arrowX, arrowY, 12, 12);
				gfx.drawImage(uiSprites, arrowX - 12, arrowY - 16, 20);
			}
			if (singleTrack) {
				drawTrackRecords(arrowY - (itemSize - 12 >> 1) + itemSize);
			}
			gfx.setClip(0, 0, width, height);
			SoftKeyBar.drawSoftKeys(gfx, uiSprites, 4, 5, labels[3], labels[3], -1, 0xFFFFFF);
			active = false;
		}
		if (leftHeld && !leftLocked) {
			leftLocked = true;
			if (getTrack() > 1) {
				changed = true;
				if (singleTrack) {
					setTrack(getTrack() - 1);
				} else {
					setTrack(getTrack() - 4);
				}
				trackImage = null;
				active = true;
			}
		} else if (!leftHeld) {
			leftLocked = false;
		}
		if (rightHeld && !rightLocked) {
			rightLocked = true;
			if (getTrack() < maxTracks) {
				changed = true;
				if (singleTrack) {
					setTrack(getTrack() + 1);
				} else if (getTrack() + 4 < maxTracks) {
					// In cup mode, when four more tracks do not fit, the track stays the same but
					// the preview is still cleared and reloaded.
					setTrack(getTrack() + 4);
				}
				trackImage = null;
				active = true;
			}
		} else if (!rightHeld) {
			rightLocked = false;
		}
		if (changed) {
			loadTrackPreview();
		}
		// Needs a loaded preview, so locked tracks (preview set to null) cannot be confirmed. Cup
		// mode goes on to helmet select; other modes start the race at once.
		if (!fireHeld && !softKey1Held || fireLocked || transition != 0 || trackImage == null) {
			if (!fireHeld && !softKey1Held) {
				fireLocked = false;
			}
		} else {
			fireLocked = true;
			active = true;
			setFrame(0);
			if (gameMode == 1) {
				state = 52;
			} else {
				startRace();
				state = 2;
			}
		}
		if (softKey2Held && !softKey2Blocked) {
			softKey2Blocked = true;
			active = true;
			trackImage = null;
			state = 53;
			titleImage = null;
		} else if (!softKey2Held) {
			softKey2Blocked = false;
		}
	}

	public void loadTrackPreview() {
		StringBuffer path = new StringBuffer("");
		path.append("/");
		path.append("track");
		path.append(getTrack());
		// The path is "/track" plus the current track number. Example: track 6 loads "/track6".
		trackImage = trackMap.loadTrack(midlet, path.toString(), getTrack());
	}

	public final void updateEngineSelect() {
		if (active) {
			drawTitle(37);
			int top = height <= 160 ? 0 : topMargin;
			top += 5;
			gfx.setClip(0, 0, width, height);
			int boxY;
			if (gameMode == 1) {
				boxY = top + (25 + DigitFont.getInstance().charHeight);
			} else {
				boxY = top + (height < 160 ? 20 : 35);
			}
			// Engines run from 0 to engineCount - 1 (0..2). On 128-px layouts the box is drawn at
			// 96 px and moved 16 px down.
			drawSelectBox(selectedEngine > 0, selectedEngine < engineCount - 1, itemSize == 128 ? boxY + 16 : boxY, itemSize == 128 ? 96 : itemSize);
			int iconY = boxY + (itemSize - 12 >> 1);
			try {
				if (enginesImage == null) {
					enginesImage = loader.loadImage("/engines");
				}
			} catch (Exception e) {
			}
			int iconX = (width - 24) >> 1;
			if (enginesImage != null) {
				iconY -= 15;
				gfx.setClip(iconX, iconY, 24, 24);
				// Engine icons are 24 px apart in the sheet, indexed by selectedEngine.
				gfx.drawImage(enginesImage, iconX - 24 * selectedEngine, iconY, 20);
				iconY += 30;
			}
			// Engine power label
			int power = 50 + selectedEngine * 50;
			// Power shown is 50 + 50 × engine: 50, 100 or 150.
			StringBuffer text = new StringBuffer();
			text.append(power);
			text.append(" ");
			text.append((Object) labels[7]);
			gfx.setClip(0, 0, width, height);
			DigitFont.getInstance().drawString(gfx, text, width >> 1, iconY, 17, 0);
			gfx.setClip(0, 0, width, height);
			SoftKeyBar.drawSoftKeys(gfx, uiSprites, 4, 0, labels[3], labels[3], -1, 0xFFFFFF);
			active = false;
		}
		if (leftHeld && !leftLocked) {
			leftLocked = true;
			if (selectedEngine > 0) {
				selectedEngine--;
				setFrame(0);
				active = true;
			}
		} else if (!leftHeld) {
			leftLocked = false;
		}
		if (rightHeld && !rightLocked) {
			rightLocked = true;
			if (selectedEngine < engineCount - 1) {
				selectedEngine++;
				setFrame(0);
				active = true;
			}
		} else if (!rightHeld) {
			rightLocked = false;
		}
		if (!fireHeld && !softKey1Held || fireLocked || transition != 0) {
			if (!fireHeld && !softKey1Held) {
				fireLocked = false;
			}
		} else {
			fireLocked = true;
			active = true;
			setFrame(0);
			// Cup mode goes to the cup track select (56); other modes go to single track select
			// (51). Both get a fresh preview.
			if (gameMode == 1) {
				state = 56;
			} else {
				state = 51;
			}
			loadTrackPreview();
		}
		if (softKey2Held && !softKey2Blocked) {
			softKey2Blocked = true;
			active = true;
			trackImage = null;
			// Back returns to state 1 with the current screenMode and frees the engine icons.
			state = 1;
			enginesImage = null;
			titleImage = null;
		} else if (!softKey2Held) {
			softKey2Blocked = false;
		}
		// `active` is set at the end of every call, so this screen repaints on every frame.
		active = true;
	}

	public final void updateHelmetSelect() {
		if (active) {
			drawTitle(39);
			int top = height <= 160 ? 0 : topMargin;
			top += 5;
			gfx.setClip(0, 0, width, height);
			int boxY;
			if (gameMode == 1) {
				boxY = top + (25 + DigitFont.getInstance().charHeight);
			} else {
				boxY = top + (height < 160 ? 20 : 35);
			}
			// Same box layout as engine select, here with helmetCount choices.
			drawSelectBox(selectedHelmet > 0, selectedHelmet < helmetCount - 1, itemSize == 128 ? boxY + 16 : boxY, itemSize == 128 ? 96 : itemSize);
			int iconY = boxY + (itemSize - 12 >> 1);
			if (helmetImage == null) {
				try {
					helmetImage = loader.loadImage("/helmet");
				} catch (Exception e) {
				}
			}
			int iconX = (width - 16) >> 1;
			gfx.setClip(iconX, iconY, 16, 16);
			// Helmet icons are 16 px apart in the sheet, indexed by selectedHelmet.
			gfx.drawImage(helmetImage, iconX - selectedHelmet * 16, iconY, 20);
			gfx.setClip(0, 0, width, height);
			SoftKeyBar.drawSoftKeys(gfx, uiSprites, 4, 0, labels[3], labels[3], -1, 0xFFFFFF);
			active = false;
		}
		if (leftHeld && !leftLocked) {
			leftLocked = true;
			if (selectedHelmet > 0) {
				selectedHelmet--;
				setFrame(0);
				active = true;
			}
		} else if (!leftHeld) {
			leftLocked = false;
		}
		if (rightHeld && !rightLocked) {
			rightLocked = true;
			if (selectedHelmet < helmetCount - 1) {
				selectedHelmet++;
				setFrame(0);
				active = true;
			}
		} else if (!rightHeld) {
			rightLocked = false;
		}
		if (!fireHeld && !softKey1Held || fireLocked || transition != 0) {
			if (!fireHeld && !softKey1Held) {
				fireLocked = false;
			}
		} else {
			fireLocked = true;
			helmetImage = null;
			// Cup mode (gameMode 1) goes on to the next-track preview (57); other modes start the
			// race at once.
			if (gameMode != 0 && gameMode != 2) {
				state = 57;
			} else {
				startRace();
				state = 2;
			}
		}
		if (softKey2Held && !softKey2Blocked) {
			softKey2Blocked = true;
			active = true;
			// Back returns to the track select that matches the mode.
			if (gameMode == 1) {
				state = 56;
			} else {
				state = 51;
			}
		} else if (!softKey2Held) {
			softKey2Blocked = false;
		}
		active = true;
	}

	/** Draws the selection box with optional left/right arrows */
	public void drawSelectBox(boolean hasPrevious, boolean hasNext, int y, int size) {
		gfx.setColor(0xC08080);
		gfx.setClip(0, 0, width, height);
		gfx.fillRect((width - size) >> 1, y, size, size);
		gfx.setColor(0);
		gfx.drawRect((width - size) >> 1, y, size, size);
		// Arrows are centred vertically on the box. Sheet row 16 holds them, with left at column 0
		// and right at column 12.
		int arrowY = y + (size - 12 >> 1);
		if (hasPrevious) {
			int arrowX = (width >> 1) - (size / 2 + 20);
			gfx.setClip(arrowX, arrowY, 12, 12);
			gfx.drawImage(uiSprites, arrowX, arrowY - 16, 20);
		}
		if (hasNext) {
			int arrowX = (width >> 1) + (size / 2 + 8);
			gfx.setClip(arrowX, arrowY, 12, 12);
			gfx.drawImage(uiSprites, arrowX - 12, arrowY - 16, 20);
		}
	}

	public void updateResults() {
		if (active) {
			drawTitle(40);
			int top = height <= 160 ? 0 : topMargin;
			top += 5;
			gfx.setClip(0, 0, width, height);
			int centerX = width >> 1;
			int y;
			if (height >= 320) {
				y = top + (30 + DigitFont.getInstance().charHeight);
			} else {
				// On screens under 320 px the first line moves up when the new-record notice is
				// due, which makes room for it.
				y = top + (showNewRecord ? 23 : 19 + DigitFont.getInstance().charHeight);
			}
			DigitFont.getInstance().drawText(gfx,
					labels[15].toString() + "  " + Integer.toString(bonusCount),
					centerX, y, 17, 0);
			if (gameMode != 2) {
				y += height < 160 ? DigitFont.getInstance().charHeight : 16;
				gfx.setClip(0, 0, width, height);
				DigitFont.getInstance().drawText(gfx, labels[10 + cars[playerIndex].rank].toString(), width >> 1, y, 17, 0);
			}
			int rowY = y + DigitFont.getInstance().charHeight;
			if (height >= 200) {
				rowY += DigitFont.getInstance().charHeight + 4;
			}
			int total = 0;
			// The table's half-width fits the lap label plus four spaces and 8 px, and is at least
			// 60. Times are right-aligned 60 px from the right edge.
			int halfW = DigitFont.getInstance().textWidth(labels[31].toString() + "    ", 0) + 8;
			if (halfW < 60) {
				halfW = 60;
			}
			int left = centerX - halfW;
			int rowH = height < 200 ? 10 : 16;
			// Stripes cover lapCount + 2 rows: the laps, a gap row and the total.
			drawStripes(halfW << 1, lapCount + 2, rowY, rowH, 0);
			// One row per lap
			for (int lap = 0; lap < lapCount; lap++) {
				gfx.setClip(0, 0, width, height);
				DigitFont.getInstance().drawText(gfx, labels[31].toString() + Integer.toString(lap + 1),
						left + 4, height < 200 ? rowY : rowY + (rowH - DigitFont.getInstance().charHeight >> 1), 20, 0);
				drawScore(lapTimes[playerIndex][lap], left + (halfW + halfW - 4 - 60), rowY, 20, height < 200);
				rowY += rowH;
				total += lapTimes[playerIndex][lap];
			}
			// Total time
			int totalY = rowY + rowH;
			gfx.setClip(0, 0, width, height);
			DigitFont.getInstance().drawText(gfx, labels[32].toString(), left + 4, totalY + (rowH - DigitFont.getInstance().charHeight >> 1), 20, 0);
			drawScore(total, left + (halfW + halfW - 4 - 60), totalY, 20, height < 200);
			if (showNewRecord) {
				gfx.setClip(0, 0, width, height);
				int noticeY = totalY + (height < 200 ? 16 : 24);
				DigitFont.getInstance().drawText(gfx, labels[9].toString(), width >> 1, noticeY, 17, 0);
				noticeY += DigitFont.getInstance().charHeight;
				DigitFont.getInstance().drawText(gfx, labels[2].toString(), width >> 1, noticeY, 17, 0);
				showNewRecord = false;
			}
			gfx.setClip(0, 0, width, height);
			SoftKeyBar.drawSoftKeys(gfx, uiSprites, 4, -1, labels[3], labels[3], -1, 0xFFFFFF);
			active = false;
		}
		if (!fireHeld && !softKey1Held || fireLocked || transition != 0) {
			if (!fireHeld && !softKey1Held) {
				fireLocked = false;
			}
		} else {
			fireLocked = true;
			active = true;
			if (gameMode == 1) {
				// Cup points by finishing position
				for (int i = 0; i < 4; i++) {
					// Cup points go 5, 3 and 1 for ranks 0, 1 and 2; last place scores nothing.
					if (cars[i].rank == 0) {
						RecordCache.saveInt(RecordI.CupPoints + i, RecordCache.loadInt(RecordI.CupPoints + i) + 5, true);
					} else if (cars[i].rank == 1) {
						RecordCache.saveInt(RecordI.CupPoints + i, RecordCache.loadInt(RecordI.CupPoints + i) + 3, true);
					} else if (cars[i].rank == 2) {
						RecordCache.saveInt(RecordI.CupPoints + i, RecordCache.loadInt(RecordI.CupPoints + i) + 1, true);
					}
				}
				// Clearing cars 0 and 1 makes drawDemoCars on the standings screen place fresh
				// demo cars.
				cars[0] = null;
				cars[1] = null;
				state = 55;
				// Save the cup so it can be continued
				RecordCache.saveInt(RecordI.SavedEngine, selectedEngine, true);
				// Engine, helmet and track are saved with the cup flag, so the Continue row can
				// resume from the standings.
				RecordCache.saveInt(RecordI.SavedHelmet, selectedHelmet, true);
				RecordCache.saveInt(RecordI.SavedTrack, (byte) getTrack(), true);
				RecordCache.saveInt(RecordI.SavedCup, 1, true);
			} else {
				titleImage = null;
				state = 1;
				// Pending record uploads open the score prompt (screenMode 4); otherwise the main
				// menu opens with its music.
				if (RecordCache.loadPendingRecords() != 0) {
					screenMode = 4;
				} else {
					screenMode = 0;
					playMusic((byte) 0, (byte) -1);
				}
				layoutMenu();
			}
		}
	}

	private void updateStandings() {
		if (active) {
			drawTitle(33);
			int top = height <= 160 ? 0 : topMargin;
			top += 5;
			gfx.setClip(0, 0, width, height);
			// Demo cars are drawn only on screens taller than 200 px; this screen never clears
			// `active`, so they animate on every frame.
			if (height > 200) {
				drawDemoCars();
			}
			if (helmetImage == null) {
				try {
					helmetImage = loader.loadImage("/helmet");
				} catch (Exception e) {
				}
			}
			long[] points = new long[4];
			for (int i = 0; i < 4; i++) {
				points[i] = RecordCache.loadInt(RecordI.CupPoints + i);
			}
			int x = (width >> 1) - 20;
			int y;
			if (height >= 320) {
				y = 40 + (DigitFont.getInstance().charHeight << 1);
			} else {
				y = height < 160 ? topMargin + 32 : topMargin + 24 + (DigitFont.getInstance().charHeight << 1);
			}
			// sortByKey sorts ascending, so the loop below runs from index 3 to 0 to list the
			// highest points first.
			byte[] order = sortByKey(points);
			int frame = getFrame();
			// The frame is wrapped at 8, giving a cursor bounce of 0,1,2,3,4,3,2,1,0.
			if (frame > 8) {
				frame = 0;
				setFrame(0);
			}
			int bounce = frame >= 4 ? 8 - frame : frame;
			drawStripes(120, 4, y - 2, height >= 320 ? 22 : 18, 0);
			// Highest points first
			for (int i = 3; i >= 0; i--) {
				if (helmetImage != null) {
					int hood = order[i];
					// Same helmet swap as drawRace, so each racer keeps the helmet it wore in the
					// race.
					if (hood == playerIndex) {
						hood = selectedHelmet;
						// Bouncing cursor next to the player
						gfx.setClip(x - 20 + bounce, y + 2, 12, 12);
						gfx.drawImage(uiSprites, x - 20 - 12 + bounce, y + 2 - 16, 20);
					} else if (hood == selectedHelmet) {
						hood = playerIndex;
					}
					gfx.setClip(x, y, 16, 16);
					gfx.drawImage(helmetImage, x - hood * 16, y, 20);
					drawNumber(RecordCache.loadInt(RecordI.CupPoints + order[i]), x + 35, y + 4, 8);
					gfx.setClip(0, 0, width, height);
				}
				y += height >= 320 ? 22 : 18;
			}
			gfx.setClip(0, 0, width, height);
			SoftKeyBar.drawSoftKeys(gfx, uiSprites, 4, -1, labels[3], labels[3], -1, 0xFFFFFF);
		}
		if (!fireHeld && !softKey1Held || fireLocked || transition != 0) {
			if (!fireHeld && !softKey1Held) {
				fireLocked = false;
			}
		} else {
			fireLocked = true;
			helmetImage = null;
			// Tracks 1–3 of each cup (track & 3 != 0) move to the next track's preview. Example:
			// track 8 gives 0, so the cup ends and the winner screen follows.
			if ((getTrack() & 3) != 0) {
				// Next track of the cup
				setTrack(getTrack() + 1);
				StringBuffer path = new StringBuffer("");
				path.append("/");
				path.append("track");
				path.append(getTrack());
				trackImage = trackMap.loadTrack(midlet, path.toString(), getTrack());
				// The saved-cup flag is cleared only when the cup ends, so Continue is offered up
				// to then.
				state = 57;
			} else {
				// Cup finished
				setFrame(0);
				state = 58;
				RecordCache.saveInt(RecordI.SavedCup, 0, true);
			}
			active = true;
		}
	}

	/** Drives the demo cars shown behind the standings */
	public void drawDemoCars() {
		if (carImage != null && helmetSprites[selectedHelmet] != null) {
			boolean bigGraphics = (RecordCache.loadInt(RecordI.Settings) & 2) != 0;
			// Demo cars are placed only when cars[0] is null, which updateResults arranges. Large
			// graphics use one car at -64 px; small graphics use two at ±24 px.
			if (cars[0] == null) {
				effects.clear();
				if (!bigGraphics) {
					placeCar(0, 0, -(24 << TrigTable.shift), 0);
					placeCar(1, 0, 24 << TrigTable.shift, 0);
				} else {
					placeCar(0, 0, -(64 << TrigTable.shift), 0);
				}
				// Puts world (0, 0) at the screen's horizontal middle, three quarters of the way
				// down.
				Camera.viewX = -(width >> 1);
				Camera.viewY = -(height >> 2) * 3;
			}
			// The cars steer fully in opposite directions at full throttle, so they circle.
			cars[0].steer(-TrigTable.scale);
			cars[0].accelerate(cars[0].velocity.length() < cars[0].maxSpeed ? TrigTable.scale : 0, true);
			cars[0].brake(0);
			cars[0].moveTo(TrigTable.scale);
			if (!bigGraphics) {
				cars[1].steer(TrigTable.scale);
				cars[1].accelerate(cars[1].velocity.length() < cars[1].maxSpeed ? TrigTable.scale : 0, true);
				cars[1].brake(0);
				cars[1].moveTo(TrigTable.scale);
			}
			if ((getFrame() & 3) == 1) {
				Vec2 carOff = cars[0].getOffset();
				effects.add(new Mover(carOff.coordX - (Radar.cellSize >> 1), carOff.coordY - (Radar.cellSize >> 1), 0));
				if (!bigGraphics) {
					Vec2 secondOff = cars[1].getOffset();
					effects.add(new Mover(secondOff.coordX - (Radar.cellSize >> 1), secondOff.coordY - (Radar.cellSize >> 1), 0));
				}
			}
			drawEffects();
			cars[0].paintTile(gfx, carImage, helmetSprites[selectedHelmet]);
			if (!bigGraphics) {
				cars[1].paintTile(gfx, carImage, helmetSprites[selectedHelmet]);
			}
		}
	}

	public void updateWinner() {
		if (active)
		{
			long[] sortedScores = new long[4];
			for (int i = 0; i < 4; i++) {
				sortedScores[i] = RecordCache.loadInt(RecordI.CupPoints + i);
			}
			// The last index of the ascending sort is the cup winner; the title label depends on
			// whether that is the player.
			byte[] sortOrder = sortByKey(sortedScores);
			drawTitle(sortOrder[3] == playerIndex ? 27 : 29);

			gfx.setClip(0, 0, width, height);
			if (helmetImage == null) {
				try {
					helmetImage = loader.loadImage("/helmet");
				} catch (Exception ex) {
				}
			}
			boolean showUnlock = false;
			// A player win marks achievement bit 5 + track / 4. Example: a cup ending on track 8
			// sets bit 7.
			if (sortOrder[3] == playerIndex) {
				// Record the cup win
				RecordCache.setPendingAchievements(RecordCache.loadPendingAchievements() | 1 << 5 + (getTrack() >> 2));
				// Unlock the next cup
				if (RecordCache.loadInt(RecordI.UnlockedTracks) <= getTrack() && getTrack() < 14) {
					// The guard makes the unlock run once even though this code runs on every
					// redraw. Example: track 4 with 4 unlocked raises it to 8; on the next frame 8
					// <= 4 fails.
					RecordCache.saveInt(RecordI.UnlockedTracks, RecordCache.loadInt(RecordI.UnlockedTracks) + 4, true);
				}
				// Only cups ending below track 14 (the first three) show the unlock notice; while
				// it shows, `active` stays set so the screen keeps repainting.
				if (getTrack() < 14)  showUnlock = true;
			}
			int x = (width >> 1) - 15;
			int level = 24 + (DigitFont.getInstance().charHeight << 1);
			// Each row draws the helmet (with the same player swap) and the points, 16 px apart.
			for (int i = 3; i >= 0; i--) {
				if (helmetImage != null) {
					int helmetIndex = sortOrder[i];
					if (helmetIndex == playerIndex) {
						helmetIndex = selectedHelmet;
					} else if (helmetIndex == selectedHelmet) {
						helmetIndex = playerIndex;
					}
					gfx.setClip(x, level, 16, 16);
					gfx.drawImage(helmetImage, x - helmetIndex * 16, level, 20);
					drawNumber(RecordCache.loadInt(RecordI.CupPoints + sortOrder[i]), x + 20, level + 4, 8);
					gfx.setClip(0, 0, width, height);
				}
				level += 16;
			}
			active = false;
			if (showUnlock) {
				// Flashing unlock notice
				active = true;
				if (getFrame() >= 48)
					setFrame(48);
				if ((getFrame() & 8) == 0) {
					DigitFont.getInstance().drawString(gfx, labels[28], (width >> 1), level, 17, 0);
					level += DigitFont.getInstance().charHeight;
					DigitFont.getInstance().drawString(gfx, labels[2], (width >> 1), level, 17, 0);
				}
			}
			gfx.setClip(0, 0, width, height);
			SoftKeyBar.drawSoftKeys(gfx,
					uiSprites, 4, -1, labels[3], labels[3], -1, 0xFFFFFF);
		}

		if (!fireHeld && !softKey1Held || fireLocked || transition != 0)
		{
			if (!fireHeld && !softKey1Held) {
				fireLocked = false;
			}
		}
		else
		{
			fireLocked = true;
			helmetImage = null;
			state = 1;
			titleImage = null;
			if (RecordCache.loadPendingRecords() != 0)
				screenMode = 4;
			else {
				screenMode = 0;
				playMusic((byte) 0, (byte) -1);
			}
			layoutMenu();
			active = true;
		}
	}

	public final void updateTrackResult() {
		if (active) {
			drawTitle(41);
			// Shows the upcoming cup track before the race; locked tracks are drawn as a filled
			// box with a label.
			int boxY = (height <= 160 ? 5 : topMargin + 5) + (height <= 230 ? 20 : 35);
			gfx.setClip(0, 0, width, height);
			if (getTrack() > RecordCache.loadInt(RecordI.UnlockedTracks)) {
				trackImage = null;
			}
			if (trackImage != null) {
				gfx.drawImage(trackImage, width >> 1, boxY, 17);
			} else {
				gfx.setColor(-16736096);
				gfx.setClip(0, 0, width, height);
				gfx.fillRect((width - itemSize) >> 1, boxY, itemSize, itemSize);
				gfx.setColor(-1);
				DigitFont.getInstance().drawText(gfx, labels[20].toString(), width >> 1, boxY + (itemSize - 12 >> 1), 17, 0);
			}
			drawTrackRecords(boxY + itemSize);
			gfx.setClip(0, 0, width, height);
			SoftKeyBar.drawSoftKeys(gfx, uiSprites, 4, -1, labels[3], labels[3], -1, 0xFFFFFF);
			active = false;
		}
		if (!fireHeld && !softKey1Held || fireLocked || transition != 0 || trackImage == null) {
			if (!fireHeld && !softKey1Held) {
				fireLocked = false;
			}
		} else {
			fireLocked = true;
			// Confirmation needs a preview image, as on track select.
			RaceState.lastEvent = -1;
			startRace();
			state = 2;
		}
	}

	/** Draws the best race time and best lap time of the selected track */
	private void drawTrackRecords(int y) {
		gfx.setClip(0, 0, width, height);
		gfx.setColor(-1);
		DigitFont.getInstance().drawText(gfx, labels[25].toString(), width >> 1, y, 17, 0);
		int row = y + DigitFont.getInstance().charHeight;
		// Screens under 320 px tall use small digits and the smaller row step below.
		drawScore(RecordCache.loadRaceTime((byte) selectedEngine, getTrack() - 1), width >> 1, row, 17, height < 320);
		if (height < 320) {
			row += DigitFont.getInstance().charHeight;
			if (height >= 160) {
				row += 2;
			}
		} else {
			row += 18;
		}
		gfx.setClip(0, 0, width, height);
		DigitFont.getInstance().drawText(gfx, labels[26].toString(), width >> 1, row, 17, 0);
		int lapRow = row + DigitFont.getInstance().charHeight;
		drawScore(RecordCache.loadLapTime((byte) selectedEngine, getTrack() - 1), width >> 1, lapRow, 17, height < 320);
	}

	/** Info screen: scrolling instructions or credits */
	public void updateInfoScreen() {
		if (active) {
			drawTitle(3);
			gfx.setColor(0);
			infoFrame.draw(gfx, borderImage);
			gfx.setColor(0xFFFFFF);
			// Text appears only after the frame animation has finished. The scroller and text are
			// built once per visit and freed on exit.
			if (infoFrame.finished) {
				if (creditsScroll == null) {
					creditsScroll = new TextRenderer();
					if (height < 200) {
						creditsScroll.setArea(8, 40, width - 16, height - 72);
					} else {
						creditsScroll.setArea(8, menuTop + 2, width - 16, menuHeight + 8);
					}
					// Row 3 shows the credits with the app version appended; rows 0–2 pick a mode
					// topic, followed by the shared "/ins" text.
					if (menu.getSelected() == 3) {
						creditsText = new StringBuffer(loadLine("/credits", 1));
						creditsText.append(midlet.appVersion);
					} else {
						String topic;
						if (menu.getSelected() == 0) {
							topic = "insarcade";
						} else if (menu.getSelected() == 1) {
							topic = "inscup";
						} else {
							topic = "instime";
						}
						creditsText = new StringBuffer(loadLine("/" + topic, 1) + loadLine("/ins", 1));
					}
				}
				gfx.setClip(8, 0, width - 16, height);
				creditsScroll.drawText(creditsText, gfx);
				// Up and down arrows appear only when scrolling that way is possible; pop and push
				// move one step per key press.
				if (creditsScroll.canRestore()) {
					menu.paintArrow(gfx, true, 12);
					if (upHeld && !upLocked) {
						upLocked = true;
						active = true;
						creditsScroll.pop();
					} else if (!upHeld) {
						upLocked = false;
					}
				}
				if (creditsScroll.hasNext()) {
					menu.paintArrow(gfx, false, 12);
					if (downHeld && !downLocked) {
						downLocked = true;
						active = true;
						creditsScroll.push();
					} else if (!downHeld) {
						downLocked = false;
					}
				}
			}
		}
		// Confirm leaves to the menu, frees the info resources and restores the menu bounds that
		// the info screen had changed.
		if (!fireHeld && !softKey1Held || fireLocked) {
			if (!fireHeld && !softKey1Held) {
				fireLocked = false;
			}
		} else {
			fireLocked = true;
			active = true;
			state = 1;
			infoFrame = null;
			creditsText = null;
			creditsScroll = null;
			borderImage = null;
			menu.setBounds(0, menuTop, width, menuHeight);
		}
	}

	/** Draws the title banner background */
	public static void drawBanner(int y, int bannerHeight) {
		// The bands add up to exactly bannerHeight: 1 + 2 + 1 + (h - 8) + 1 + 2 + 1. Example: 26
		// gives an 18-px middle band.
		gfx.setColor(0);
		gfx.drawLine(0, y, width, y);
		y++;
		gfx.setColor(0xFFFFFF);
		gfx.fillRect(0, y, width, 2);
		y += 2;
		gfx.setColor(0x0A3A6C);
		gfx.drawLine(0, y, width, y);
		y++;
		gfx.setColor(0x0C0B33);
		gfx.fillRect(0, y, width, bannerHeight - 8);
		int bottom = y + (bannerHeight - 8);
		gfx.setColor(0x0A3A6C);
		gfx.drawLine(0, bottom, width, bottom);
		bottom++;
		gfx.setColor(0xFFFFFF);
		gfx.fillRect(0, bottom, width, 2);
		bottom += 2;
		gfx.setColor(0);
		gfx.drawLine(0, bottom, width, bottom);
		bottom++;
	}

	/**
	 * Draws labels[labelIndex] centred horizontally at y.
	 */
	public static void drawCenteredText(int y, int labelIndex) {
		gfx.setClip(0, 0, width, height);
		DigitFont.getInstance().drawString(gfx, labels[labelIndex], width >> 1, y, 17, 0);
	}

	/** Draws alternating dark row backgrounds */
	public void drawStripes(int stripeWidth, int rows, int y, int rowHeight, int gap) {
		int x = (width - stripeWidth) >> 1;
		gfx.setClip(0, 0, width, height);
		for (int row = 0; row < rows; row++) {
			// Rows alternate black and dark grey, starting with black; the block is centred
			// horizontally.
			gfx.setColor((row & 1) == 0 ? 0 : 0x404040);
			gfx.fillRect(x, y, stripeWidth, rowHeight);
			y += rowHeight + gap;
		}
	}

	public void startNewGame(boolean resetPoints) {
		titleImage = null;
		paused = false;
		// Each new game starts on track 1 and builds the map for the current graphics setting. Cup
		// points are cleared only when asked.
		setTrack(1);
		initTrackRender();
		active = true;
		if (resetPoints) {
			for (int i = 0; i < 4; i++) {
				RecordCache.saveInt(RecordI.CupPoints + i, 0, true);
			}
		}
	}

	public void startRace() {
		// Assets load before the cars are placed, so the sprite sizes set in Radar are in place
		// for the race.
		loadRaceAssets();
		stopMusic();
		titleImage = null;
		trackImage = null;
		// Four laps; lapTimes is reallocated, so every racer's times start at 0.
		lapCount = 4;
		lapTimes = null;
		lapTimes = new int[4][lapCount];
		playerLeading = true;
		bonusCount = 0;
		effects.clear();
		messages.clear();
		playerIndex = 0;
		// The start direction is read from the 16-px tile above the grid slot, or the tile to its
		// left when the one above has none.
		for (int i = 0; i < cars.length; i++) {
			// Start direction from the track tile above or left of the grid slot
			int direction = trackMap.directionAt(Camera.startX[i] >> 4, (Camera.startY[i] >> 4) - 1);
			if (direction == -1) {
				direction = trackMap.directionAt((Camera.startX[i] >> 4) - 1, Camera.startY[i] >> 4);
			}
			placeCar(i, direction << 2, Camera.startX[i] << TrigTable.shift, Camera.startY[i] << TrigTable.shift);
			lapFlags[i] = false;
		}
		introPhase = true;
		setFrame(0);
		int track = getTrack();
		// Tile 11 gets flags 15 only on tracks 9–12; tiles 12–17 get 15 up to track 12 and 0 after
		// it; tile 16 is always 15.
		Camera.tileFlags[11] = track >= 9 && track <= 12 ? (byte) 15 : (byte) 0;
		for (int i = 12; i <= 17; i++) {
			Camera.tileFlags[i] = track > 12 ? (byte) 0 : (byte) 15;
		}
		Camera.tileFlags[16] = 15;
		// Race music cycles 1, 2, 3, 1... Tune 0 is kept for the menu.
		raceMusic++;
		if (raceMusic >= 4) {
			raceMusic = 1;
		}
		// Cleared so updateRace starts the tune on the first frame after the countdown.
		musicStarted = false;
		try {
			arrowImage = Image.createImage("/arrow.png");
		} catch (Exception e) {
		}
	}

	/** Creates a car at the given start position and direction */
	public void placeCar(int index, int angle, int x, int y) {
		cars[index] = null;
		cars[index] = new Radar(index);
		// In mode 2 only the player's car is enabled.
		cars[index].enabled = gameMode == 2 && index != playerIndex ? 0 : 1;
		cars[index].configure(Vec2.divide(new Vec2(3 * TrigTable.scale, 8 * TrigTable.scale), 2 * TrigTable.scale), 512 * TrigTable.scale);
		cars[index].frameIndex = angle;
		cars[index].targetAngle = angle;
		// Adds 16 of the 32 angle steps (half a turn) before converting to the pose angle;
		// frameIndex and targetAngle keep the unshifted value.
		angle += 16;
		cars[index].setPose(new Vec2(x, y), (angle & 0x1f) * (TrigTable.twoPiScaled >> 4));
		// Shifts bind after addition: (6 + engine) << shift. The next line adds ((index × engine)
		// >> 1) << shift. Example: engine 2, index 3 gives 8 + 3 = 11 px. With engine 0 all cars
		// get 6.
		cars[index].maxSpeed = 6 + selectedEngine << TrigTable.shift;
		cars[index].maxSpeed += index * selectedEngine >> 1 << TrigTable.shift;
		cars[index].lap = 0;
		// Initial ranks run in reverse index order, so car 3 starts ranked first.
		cars[index].rank = cars.length - 1 - index;
	}

	/** Called when a car crosses the start/finish line */
	public void onCarCheckpoint(Radar car) {
		if (car.lap >= lapCount) {
			return;
		}
		// Pixel positions before and after this frame's move, used to place the line crossing
		// within the frame.
		Vec2 previous = new Vec2(car.lastPosition.coordX >> TrigTable.shift, car.lastPosition.coordY >> TrigTable.shift);
		Vec2 current = new Vec2(car.position.coordX >> TrigTable.shift, car.position.coordY >> TrigTable.shift);
		// A lap counts only when the flag is already set; the first crossing just sets it (else
		// branch).
		if (lapFlags[car.index]) {
			if (car.index == playerIndex) {
				// Last lap notice
				if (car.lap == lapCount - 2) {
					// Checked before lap++, so the notice appears as the player starts the final
					// lap.
					messages.add(new MenuItem(wordsImage2, wordsImage, 0, 32, 39, 29, 0, 29));
				}
				// Lap without collisions
				if (playerLeading && gameMode != 2) {
					// Each clean lap adds a bonus, queues a message and sets pending achievement
					// bit 4 (0x10).
					messages.add(new MenuItem(wordsImage2, wordsImage, 0, 0, 43, 29, 0, 29));
					bonusCount++;
					RecordCache.setPendingAchievements(RecordCache.loadPendingAchievements() | 0x10);
				}
				// Add the part of this frame spent before the line
				if (Camera.checkpoints[Camera.checkpoints.length - 1].coordX != 0) {
					// Adds a share of 20 units for the part of the frame spent before the line.
					// Example: previous x 90, current x 110, line x 100 gives travelled 20, past
					// 10, extra 10. A zero move adds nothing.
					int extra;
					if (Camera.checkpoints[Camera.checkpoints.length - 1].coordX > 0) {
						int travelled = current.coordX - previous.coordX;
						int past = Camera.checkpoints[Camera.checkpoints.length - 1].coordX - previous.coordX;
						extra = travelled == 0 ? 0 : past * 20 / travelled;
					} else {
						int travelled = previous.coordX - current.coordX;
						int past = -Camera.checkpoints[Camera.checkpoints.length - 1].coordX - current.coordX;
						extra = travelled == 0 ? 0 : past * 20 / travelled;
					}
					lapTimes[car.index][car.lap] += extra;
				} else {
					int extra;
					if (Camera.checkpoints[Camera.checkpoints.length - 1].coordY > 0) {
						int travelled = current.coordY - previous.coordY;
						int past = Camera.checkpoints[Camera.checkpoints.length - 1].coordY - previous.coordY;
						extra = travelled == 0 ? 0 : past * 20 / travelled;
					} else {
						int travelled = previous.coordY - current.coordY;
						int past = -Camera.checkpoints[Camera.checkpoints.length - 1].coordY - current.coordY;
						extra = travelled == 0 ? 0 : past * 20 / travelled;
					}
					lapTimes[car.index][car.lap] += extra;
				}
				// New lap record
				if (lapTimes[car.index][car.lap] < RecordCache.loadLapTime((byte) selectedEngine, getTrack() - 1)) {
					// A lap that also beats the overall best for the track flags that track for
					// upload (bit 1 << track).
					if (lapTimes[car.index][car.lap] < RecordCache.bestLap(getTrack() - 1)) {
						RecordCache.savePendingRecords(RecordCache.loadPendingRecords() | 1 << getTrack());
					}
					// The per-engine record is saved, a message queued and achievement bit 10
					// (0x400) set.
					RecordCache.saveLapTime(selectedEngine, getTrack() - 1, lapTimes[car.index][car.lap]);
					messages.add(new MenuItem(wordsImage, wordsImage2, 29, 0, 29, 0, 16, 58));
					RecordCache.setPendingAchievements(RecordCache.loadPendingAchievements() | 0x400);
				}
				// Set again after every player lap, so each lap is judged clean on its own.
				playerLeading = true;
			}
			// Only the player's lap gets the crossing adjustment; AI laps count without it.
			car.lap++;
			car.checkpoint = 0;
		} else {
			lapFlags[car.index] = true;
		}
		// The frame counter restarts at the player's finish; updateRace waits for it to pass 95
		// before showing results.
		if (car.index == playerIndex && car.lap >= lapCount) {
			setFrame(0);
		}
	}

	private void updateRanking() {
		// Ranks freeze once the player has finished.
		if (cars[playerIndex].lap < lapCount) {
			// Sort key: more laps, later checkpoint and shorter distance rank first
			long[] keys = new long[cars.length];
			for (int i = 0; i < cars.length; i++) {
				if (cars[i].enabled == 0) {
					keys[i] = 1048576L;
				} else {
					// Lower key ranks first: more laps, then a later checkpoint, then less
					// distance. Example: lap 1, checkpoint 3, distance 50 gives -1048576 - 12288 +
					// 50. The order holds while distance < 4096 and checkpoint < 256. Disabled
					// cars get 1048576 and sort last.
					keys[i] = -(cars[i].lap << 20) + -(cars[i].checkpoint << 12) + cars[i].distance;
				}
			}
			// order[i] is the car index in place i, so rank i is 0 for the leader.
			byte[] order = sortByKey(keys);
			for (int i = 0; i < order.length; i++) {
				cars[order[i]].rank = i;
			}
		}
	}

	/** Sorts the keys ascending and returns the original indices in that order */
	private byte[] sortByKey(long[] keys) {
		// Returns the original indices in ascending key order and sorts the caller's keys array in
		// place. Ties keep their original order, since only a strictly greater key is swapped.
		byte[] order = new byte[keys.length];
		for (int i = 0; i < keys.length; i++) {
			order[i] = (byte) i;
		}
		boolean sorted = false;
		while (!sorted) {
			sorted = true;
			for (int i = 0; i < order.length - 1; i++) {
				if (keys[i] > keys[i + 1]) {
					long key = keys[i];
					keys[i] = keys[i + 1];
					keys[i + 1] = key;
					byte index = order[i];
					order[i] = order[i + 1];
					order[i + 1] = index;
					sorted = false;
					// After each swap the scan restarts from the beginning; the loop ends when a
					// full pass makes no swap.
					break;
				}
			}
		}
		return order;
	}

	/**
	 * Saves achievements and pending records before stopping and exiting.
	 */
	private void quitGame() {
		RecordCache.saveAchievements();
		RecordCache.flushPendingRecords();
		stopGame();
		midlet.exitApp();
	}

	/**
	 * Returns from a race to the menu using the current screenMode, and restarts the menu tune.
	 */
	public void resumeGame() {
		layoutMenu();
		state = 1;
		titleImage = null;
		active = true;
		stopMusic();
		playMusic((byte) 0, (byte) -1);
	}

	/** Submits the next pending track time, then the pending achievements */
	public void submitPending() {
		// Saves the entered name, then uploads one pending track at a time. The state-97 handler
		// clears that track's bit and calls back here until none remain, then uploads
		// achievements.
		int pending = RecordCache.loadPendingRecords();
		RecordCache.saveString(RecordCache.NameIndex, inputText.text.toString());
		boolean found = false;
		// Tracks are scanned from 1 upward, so the lowest pending track number is uploaded first.
		for (int track = 1; track <= maxTracks; track++) {
			if ((pending & 1 << track) == 0) {
				continue;
			}
			found = true;
			pendingTrack = 1 << track;
			remoteApi.setSgd(track);
			// The best lap is sent negated, so a shorter time gives a larger value, along with its
			// formatted text.
			scoreReporter.submitScore(RecordCache.loadString(RecordCache.NameIndex, new String()), -RecordCache.bestLap(track - 1), formatTime(RecordCache.bestLap(track - 1)).toString());
			unlockShown = 1;
			break;
		}
		if (!found) {
			remoteApi.reset();
			labels[0] = new StringBuffer();
			int flags = RecordCache.loadPendingAchievements();
			int bit = 11;
			// Builds "bit;" for each set bit of the pending achievements from 10 down to 0.
			// Example: 0x412 gives "10;4;1;".
			while (--bit >= 0) {
				if ((flags & 1 << bit) != 0) {
					labels[0].append(bit);
					labels[0].append(";");
				}
			}
			// With nothing left to send, the flow returns to the achievements screen or the main
			// menu and stops the API.
			if (labels[0].length() <= 0) {
				if (returnState == 63) {
					state = 63;
				} else {
					screenMode = 0;
					layoutMenu();
				}
				remoteApi.stop();
			} else {
				achievementReporter.submitAchievement(RecordCache.loadString(RecordCache.NameIndex, new String()), labels[0].toString());
			}
		}
	}

	/**
	 * Plays a music track if music is enabled
	 */
	public static final void playMusic(byte source, byte loops)
	{
		// Does nothing unless Settings bit 0 (music) is set. A tune is reloaded only when it
		// differs from the last one; the call then waits in a loop until the player reports ready.
		if ((RecordCache.loadInt(RecordI.Settings) & 0x01) != 0)
		{
			soundPlayer.setVolume(60);
			if (source != currentMusic)
			{
				soundPlayer.load(new StringBuffer().append("/").append(
						source).append(
						".mid").toString(), (byte) 0);
			}
			// wait until the sound data is ready
			while (!soundPlayer.isReady()) {
			}
			// Recorded after loading, so replaying the same tune skips the file load.
			currentMusic = source;
			soundPlayer.play(loops);
		}
	}

	/**
	 * Stops the music
	 */
	public static void stopMusic()
	{
		// soundPlayer is created in loading step 1, so it can be null before then.
		if (soundPlayer != null) soundPlayer.stop();
	}
}
