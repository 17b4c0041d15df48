/*
 * Runs the whole game as one canvas driven by a frame loop. run() turns the keys changed since the
 * last tick into one-frame pressedKeys and releasedKeys masks, then repaints, and paces each tick
 * to about 66 ms. paint() hands the Graphics to runFrame, which dispatches on gameState: splash
 * screens, the title menu, level loading, play, pause, dialogs, scores, credits and help. Pak
 * files are read through one shared resourceStream: loadResource reads a pak's offset table,
 * seekResource opens a stream at one entry, and each loader reads that entry and closes the
 * stream. Level scripts spawn sprites and store event scripts that runEvent later runs. Scores,
 * progress and the sound and vibration options are kept in a record store.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	public static Random random;
	public static Graphics gfx;
	public static InputStream resourceStream;
	/**
	 * Incremented once at the top of runFrame, and states set it to 0 when they begin, so the
	 * timings below count frames of about 66 ms each: 50 frames is roughly 3.3 seconds.
	 */
	public static int frameCounter = 0;
	/**
	 * Camera position in 1/256-pixel units, like sprite positions; renderWorld shifts it right by
	 * 8 to get pixels. animateIntro uses both fields to hold the logo size.
	 */
	public static int cameraX;
	public static int cameraY;
	public static Sprite player;
	/**
	 * Eleven steps from black at index 0 to the base color at index 10, built in loadGameData;
	 * colors[5] is the half-and-half blend.
	 */
	public static int[] colors;
	public static Level level;
	/**
	 * Zero-based level, 0 to 6. It picks the per-level column of the alert tables and the level's
	 * entry in the texts, dialogs and scripts paks.
	 */
	public static int levelIndex;
	/**
	 * Sub-step of the current state. In play, runEvent sets it to 1000 when the level is finished
	 * and to 1001 when the player dies, and the play loop acts on those values after drawing.
	 */
	public static int stateStep;
	// Menu path: each entry is the chosen row + 1, with the parent's code in the upper nibbles.
	public static int[] menuPath;
	/**
	 * Index into menuPath of the list on screen; 0 is the main list.
	 */
	public static int menuDepth;
	public static int menuCursor;
	public static boolean vibrationOn = true;
	/**
	 * Settings for the two-choice prompt of state 23: [0] the first of two text ids, [1] and [2]
	 * the action codes for soft key 0x400000 and soft key 0x200000, [3] the tint color, [4] a
	 * state number written by callers.
	 */
	public static int[] promptArgs;
	/**
	 * Words of the last checkpoint script (script op 2), used as the player's spawn arguments by
	 * loadScripts; null until a checkpoint is reached and again after a full reset.
	 */
	public static int[] checkpoint;
	/**
	 * Snapshot of stats taken at the last checkpoint; a retry copies it back.
	 */
	public static int[] statsBackup;
	/**
	 * Best score per level for slots 0 to 6, where 65535 means not played, and in slot 7 the sum
	 * of the played levels, recomputed on every save.
	 */
	public static int[] levelScores;
	/**
	 * Results counters: [0] the play timer, [4] entries into overdrive, [5] retries, [6] the final
	 * alert floor, [7] the final energy.
	 */
	public static int[] stats;
	/**
	 * [0] number of unlocked levels, [1] set once the unlock code is entered, [2] the level that
	 * Continue starts, [3] 1 when a single level was picked from the level picker, [4] a counter
	 * raised on each startup load.
	 */
	public static int[] progress;
	/**
	 * Digits of the unlock code entered so far; its length, 5, is the number of presses needed.
	 */
	public static byte[] unlockCode = new byte["19371".length()];
	public static byte codeIndex;
	/**
	 * Alert bar value from 0 to 1000; reaching past 1000 in raiseAlert starts overdrive.
	 */
	public static int alertMeter;
	/**
	 * Together with bodyFloor, the level that alertMeter decays to outside overdrive. The play
	 * loop keeps the sum at or below 1000, and drawHud clamps negative values to 0.
	 */
	public static int sightFloor;
	/**
	 * Rebuilt from zero every frame by collectVisibleSprites from the type-2 sprites that have
	 * flag 1.
	 */
	public static int bodyFloor;
	/**
	 * True while the meter is full and guards pursue. It is cleared when the draining meter
	 * reaches 0.
	 */
	public static boolean overdrive = false;
	/**
	 * Set by the type 3 check in raiseAlert. While it is set, the play loop repeats that check
	 * every frame.
	 */
	public static boolean alarmOn = false;
	/**
	 * Sheets 0 to 23 come from sprites.pak and 24 to 26 are the glyph sheets of fonts 0 to 2.
	 * Sheets 19 and 23 are set to null once their screens end.
	 */
	public static Font[] sprites;
	/**
	 * Four layers of 64 registered sprites. It is null between levels and registerSprite creates
	 * it again on demand.
	 */
	public static Sprite[][] spriteSlots;
	/**
	 * Per-frame list filled by collectVisibleSprites. The menu, help, pause and dialog screens put
	 * their own temporary sprites in its first slots.
	 */
	public static Sprite[] activeSprites;
	public static Font[] tilesets;
	public static int activeCount;
	/**
	 * Per font, maps a character code to a glyph frame number of the font's sheet.
	 */
	public static short[][] glyphIndex;
	/**
	 * Per font: [0] gap after each glyph, [1] line height, [2] width of a space.
	 */
	public static short[][] glyphMetrics;
	/**
	 * Color last written into palette entry 1 of a glyph sheet. drawTextLines rewrites the palette
	 * only when asked for a different color, so setting this to -1 forces a rewrite, and passing
	 * textColor itself keeps whatever palette the sheet has.
	 */
	public static int textColor;
	/**
	 * Strings of the texts.pak entry loaded last. Ids mean different strings in different entries,
	 * which is why each screen calls loadTexts before it draws.
	 */
	public static byte[][] texts;
	/**
	 * One image slot shared by the menu list, the pause panel, dialog lines, help pages and
	 * floating text. The last screen to create it owns it, and setting it to null makes the owner
	 * rebuild it.
	 */
	public static Image backBuffer = null;
	/**
	 * Holds the play overlay image while the pause menu uses backBuffer.
	 */
	public static Image savedBuffer = null;
	/**
	 * Frames left before renderWorld removes the floating text.
	 */
	public static int effectFrames;
	/**
	 * Layout bits (1 centre, 8 right, 2 middle, 0x20 bottom) and position used when backBuffer is
	 * drawn.
	 */
	public static int anchor;
	public static int drawX;
	public static int drawY;
	/**
	 * Dialog rows of three bytes: speaker, text id, frames to show the line.
	 */
	public static byte[][] dialogs;
	/**
	 * dialogStart and dialogCount select a run of dialog rows, set by script op 21; dialogIndex is
	 * the next row to show.
	 */
	public static int dialogStart;
	public static int dialogCount;
	public static int dialogIndex;
	/**
	 * Countdown before a dialog, set by script op 21 and read by the play loop and the HUD.
	 */
	public static int flashTimer;
	/**
	 * [0] dialog phase (0 setup, 1 opening, 2 lines, 3 closing), [1] the counter of that phase.
	 */
	public static int[] dialogState;
	/**
	 * Event scripts by id, stored by script op 100. scriptCount is one past the highest id stored,
	 * and runEvent treats ids at or above it as built-in events.
	 */
	public static short[][] scripts;
	public static int scriptCount;
	// Key masks combine the direction key with the matching number key.
	public static int KEY_UP = 513;
	public static int KEY_DOWN = 32770;
	public static int KEY_LEFT = 2052;
	public static int KEY_RIGHT = 8200;
	public static int KEY_FIRE = 4112;
	/**
	 * Single-key masks; KEY_1, KEY_3, KEY_7 and KEY_9 are the digits of the unlock code.
	 */
	public static int KEY_0 = 131072;
	public static int KEY_1 = 256;
	public static int KEY_3 = 1024;
	public static int KEY_7 = 16384;
	public static int KEY_9 = 65536;
	/**
	 * Tilesets.pak entry for each of the two tileset slots; -1 leaves the slot empty.
	 */
	public static byte tilesetId0;
	public static byte tilesetId1;
	/**
	 * Palette chosen for each tileset slot after loading.
	 */
	public static byte tilesetPalette0;
	public static byte tilesetPalette1;
	/**
	 * Guard timer values by alert kind (rows) and level (columns); rows 2, 3 and 4 are used by
	 * raiseAlert and triggerOverdrive.
	 */
	public static short[][] alertTimers = {{87, 87, 87, 87, 87, 87, 86}, {89, 91, 90, 89, 90, 92, 89},
			{96, 99, 102, 97, 94, 99, 93}, {98, 102, 107, 98, 95, 103, 94}, {101, 108, 116, 99, 98, 106, 96}};
	public static short[] guardDamage = {13, 13, 13, 13, 13, 13, 13};
	public static short[] guardHitDelay = {8, 8, 8, 8, 8, 8, 8};
	public static short[] guardKnockback = {5, 5, 5, 5, 5, 5, 5};
	public static short[] reloadStep = {4, 4, 4, 4, 4, 4, 4};
	public static short[] levelTable5Alt = {5, 5, 5, 5, 5, 5, 5};
	/**
	 * Three bytes per level: the number in the levels pak file name, the entry within it, and a
	 * value passed to Level.load.
	 */
	public static byte[] levelPakTable = {1, 0, 2, 1, 2, 2, 2, 0, 2, 2, 2, 1, 2, 2, 1, 3, 0, 2, 3, 2, 2};
	public static boolean[] levelFlags = {false, false, true, false, false, false, false, true};
	public static byte[] moveTable = {0, 1, 0, 0, 0, 1, 1, 1, 0, 1, 2, 2, 2, -1, 1, 1, 2, -1, 0, 0, 3, 4, 0, 0, 3, 4, 0, 0};
	public static byte[] sightShift = {1, 2, 2, 1, 1, 2, 2, 2};
	public static byte[] sightShiftAlt = {5, 5, 5, 5, 5, 5, 5, 5};
	public static byte[] bodyShift = {2, 3, 3, 2, 2, 3, 3, 3};
	public static byte[] hiddenBodyShift = {5, 5, 5, 5, 5, 5, 5, 5};
	/**
	 * Per-level base for alert increases and for bodyFloor.
	 */
	public static short[] alertValues = {250, 250, 250, 300, 400, 300, 300, 250};
	/**
	 * Per-level change of alertMeter per frame while it drains.
	 */
	public static byte[] alertDecay = {-10, -10, -10, -7, -7, -10, -10, -10};
	public static boolean[] stateFlags = {false, false, false, false, false, false, true, true, true, false, false, false,
			false, true};
	/**
	 * Text ids of the list now on screen; row r of the list has code r + 1 in menuPath.
	 */
	public static byte[] menuItems = null;
	public static byte[] mainItemsWithoutContinue = {6, 7, 8, 9, 11, 12};
	public static byte[] mainMenuItems = {6, 7, 8, 9, 11, 12, 5};
	public static byte[] newGameItems = {14, 15, 13};
	public static byte[] levelPickerItems = {16, 13};
	public static byte[] optionsItems = {26, 27, 28, 13};
	public static byte[] statLabelIds = {1, 2, 3, 4, 5, 6, 7, 8};
	/**
	 * Screen y of each results row.
	 */
	public static short[] statRowY = {62, 74, 86, 98, 110, 122, 134, 146};
	/**
	 * Multipliers of the results rows 1 to 5, and for row 6 the maximum bonus; rows 0 and 7 are
	 * scored differently.
	 */
	public static short[] statWeights = {0, -3, -5, -10, -15, -100, 100, 50};
	// Pairs of (first text id, line count) for each credits page.
	public static byte[] creditsTable = {0, 10, 10, 10, 20, 9, 29, 9, 38, 5};
	/**
	 * Credits text ids drawn in colors[10] instead of colors[6].
	 */
	public static byte[] creditsHighlight = {0, 1, 4, 8, 10, 13, 18, 20, 24, 27, 29, 32, 36, 39};
	/**
	 * Action of the demonstration runners on each of the eight help pages.
	 */
	public static byte[] helpRunnerActions = {9, 10, 12, 14, 15, 17, 18, 20};
	public static byte[] dashWidths = {6, 12};
	/**
	 * Set by showNotify; the play loop turns resumeToMenu into the pause menu, and the dialog
	 * turns resumeDialog into resumeToMenu.
	 */
	public boolean resumeToMenu = false;
	public boolean resumeDialog = false;
	public static String resourceName;
	/**
	 * Header of the pak named by resourceName: entry count, offsets measured from
	 * resourceDataStart, and sizes.
	 */
	public static int resourceCount;
	public static int[] resourceOffsets;
	public static int resourceDataStart;
	public static int[] resourceSizes;
	public int tickCount = 0;
	/**
	 * When false, drawHud blacks out both HUD strips; script op 4 sets it.
	 */
	public static boolean hudVisible = true;
	/**
	 * HUD strips of 168x12 pixels, redrawn only when the values in hudCache change.
	 */
	public Image hudTop;
	public Image hudBottom;
	public Sprite hudSprite;
	public int[] hudCache = {-1, -1, -1, -1, -1, -1, -1, -1};
	public boolean hudTopDirty;
	public boolean hudBottomDirty;
	/**
	 * Results screen state: scoreStarted after the first key, scoreRow the row being counted,
	 * scoreValue its running number, finishedRow the row whose tick plays next frame.
	 */
	public boolean scoreStarted;
	public int finishedRow;
	public int scoreRow;
	public int scoreValue;
	public int totalScore;
	/**
	 * Points per results row; totalScore is their sum, never below 0.
	 */
	public int[] scores;
	/**
	 * One line image per credits line, reused for every page.
	 */
	public Image[] creditsImages;
	public int creditsPageStart;
	public int creditsIndex;
	/**
	 * Running-track marks of the help screen, 16 slots of (active, x, y, life).
	 */
	public int[][] trailMarks;
	/**
	 * Scratch bounds shared by the HUD overlay and the help trail.
	 */
	public int[] bounds;
	public static Player[] players;
	/**
	 * One clip per sounds.pak entry, loaded when first played.
	 */
	public static AudioClip[] clips;
	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;
	public static int playingClip = -1;
	private static int currentTrack = -1;
	private static int lastPlayerIndex = -1;
	public static short[] adpcmIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
	public static short[] adpcmStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55,
			60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
			544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
			3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
			16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
	public static final byte[] WAV_RIFF = {82, 73, 70, 70};
	public static final byte[] WAV_WAVE = {87, 65, 86, 69};
	public static final byte[] WAV_FMT = {102, 109, 116, 32};
	public static final byte[] WAV_DATA = {100, 97, 116, 97};
	public static final byte[] WAV_FMT_SIZE = {16, 0, 0, 0};
	public static final byte[] WAV_FORMAT_PCM = {1, 0};
	public static final byte[] WAV_CHANNELS = {1, 0};
	public static final byte[] WAV_SAMPLE_RATE = {64, 31, 0, 0};
	public static final byte[] WAV_BYTE_RATE = {64, 31, 0, 0};
	public static final byte[] WAV_BLOCK_ALIGN = {1, 0};
	public static final byte[] WAV_BITS = {8, 0};
	public static byte[] soundOnLabel = null;
	public static byte[] soundOffLabel = null;
	/**
	 * Key state as bit masks: prevKeys as of the last tick, pressedKeys and releasedKeys the
	 * changes in that tick, heldKeys written by the key callbacks, queuedKeys releases that the
	 * next tick should apply.
	 */
	public static int prevKeys;
	public static int pressedKeys;
	public static int releasedKeys;
	private static int heldKeys;
	private static int queuedKeys;
	/**
	 * Current screen; the states are listed in runFrame, and -1 ends run().
	 */
	public static int gameState;
	public static long frameStart;
	/**
	 * Set while the canvas is hidden; run() skips frames while it is true.
	 */
	public static boolean paused = false;

	/**
	 * Called when the canvas is hidden; run() stops advancing frames until showNotify.
	 */
	public void hideNotify() {
		paused = true;
		unusedHook();
	}

	/**
	 * Called when the canvas returns. It marks the level dirty so the whole view is redrawn. In
	 * play it queues the pause menu, and in a dialog it queues the same through resumeDialog. Keys
	 * are cleared so a key held across the interruption is not read as a new press.
	 */
	public void showNotify() {
		unusedHook();
		if (level != null) {
			level.dirty = true;
		}
		paused = false;
		if (gameState == 12) {
			resumeToMenu = true;
		}
		if (gameState == 17) {
			resumeDialog = true;
		}
		resetKeys();
	}

	// Pak header: 16-bit entry count followed by 32-bit entry offsets.
	public static boolean loadResource(String filename) {
		// Compares references, not contents. Every caller passes a string literal, and equal
		// literals are the same interned object, so asking again for the pak already open skips
		// re-reading its header.
		if (filename == resourceName) {
			return true;
		}
		resourceName = filename;
		int i = 0;
		try {
			// resourceName is a String, so getClass() is String.class and the absolute path is
			// looked up from the root of the application's resources.
			resourceStream = resourceName.getClass().getResourceAsStream(filename);
			resourceCount = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8);
			// Offsets count from the end of the header: with 3 entries the data starts at 2 + 3 *
			// 4 = 14 bytes.
			resourceDataStart = (resourceCount << 2) + 2;
			resourceOffsets = new int[resourceCount];
			resourceSizes = new int[resourceCount];
			i = 0;
			while (i < resourceCount) {
				resourceOffsets[i] = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8) | ((resourceStream.read() & 0xFF) << 16) | ((resourceStream.read() & 0xFF) << 24);
				// Sizes are differences of consecutive offsets, so the last entry's size stays 0.
				if (i != 0) {
					resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
				}
				i++;
			}
			// The header stream is closed; seekResource opens a fresh stream for every entry read.
			resourceStream.close();
			resourceStream = null;
			System.gc();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Reads entry i of the current pak with one read call into buf, allocating a buffer of the
	 * recorded size when buf is null. An index out of range gives null. Read errors are ignored,
	 * and the stream is closed before returning.
	 */
	public static byte[] readResourceEntry(int i, byte[] buf) {
		if (i < 0 || i >= resourceCount) {
			return null;
		}
		seekResource(i);
		try {
			if (buf == null) {
				buf = new byte[resourceSizes[i]];
			}
			resourceStream.read(buf);
		} catch (Exception e) {
		}
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		System.gc();
		return buf;
	}

	/**
	 * Opens a new stream on the current pak and skips to the start of entry i, leaving it in
	 * resourceStream for the caller to read and close. For an index out of range it does nothing.
	 */
	public static void seekResource(int i) {
		if (i < 0 || i >= resourceCount) {
			return;
		}
		try {
			resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
			resourceStream.skip(resourceOffsets[i] + resourceDataStart);
		} catch (Exception e) {
		}
	}

	/**
	 * Startup loading run from state 5: colors, work arrays, shared actions, fonts and saved data.
	 * levelScores and progress are kept when state 0 has already created them, and
	 * loadRecordStore(false) then reads the record again.
	 */
	public void loadGameData(Graphics g) {
		int i;
		colors = new int[11];
		for (i = 0; i <= 10; i++) {
			// The third argument is the share of black, so colors[3] is 70 percent black and
			// colors[10] the base color itself.
			colors[i] = blendColor(-8063348, -16777216, 100 * (10 - i) / 10);
		}
		promptArgs = new int[5];
		random = new Random();
		menuPath = new int[10];
		stats = new int[9];
		statsBackup = new int[9];
		if (levelScores == null) {
			levelScores = new int[8];
			for (i = 0; i < 8; i++) {
				// 65535 marks a level with no score yet.
				levelScores[i] = 65535;
			}
		}
		if (progress == null) {
			progress = new int[5];
		}
		levelIndex = 0;
		menuItems = mainMenuItems;
		// Makes the first level playable before the saved record overwrites the count.
		progress[0] = 1;
		Font.setGraphics(g);
		Sprite.actionData = new byte[43][][];
		loadResource("/actions.pak");
		seekResource(0);
		// Entry 0 of actions.pak holds the action data all levels share; runLevelPhase loads the
		// per-level entries.
		Sprite.loadActions(resourceStream, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		noopInit();
		loadFonts();
		loadFontData();
		loadRecordStore(false);
		// Raised each time this method runs and saved with the rest of progress.
		progress[4]++;
	}

	public void runFrame(Graphics g) {
		// Every draw helper draws through gfx and through Font's graphics, so both get this
		// frame's Graphics first.
		gfx = g;
		frameCounter++;
		Font.setGraphics(g);
		// States: 0 and 1 splash, 2 and 5 startup loads, 3 shows sprites[23], 24 sound prompt, 10
		// intro, 11 main menu, 12 play, 13 results, 14 game-over fade, 15 level load, 16 pause
		// menu, 17 dialog, 18 high scores, 19 ending text, 20 credits, 21 help pages,
		// 22 restart after failing, 23 two-choice prompt. -1 ends run(). A state entered with
		// frameCounter at 0 sees its first frame as 1, because the counter is incremented above.
		switch (gameState) {
			// First frame: loads the saved data, fonts and boot texts and draws texts[0]. Later
			// frames wait until frame 50, about 3.3 seconds.
			case 0:
				if (frameCounter == 1) {
					levelScores = new int[8];
					for (int i = 0; i < 8; i++) {
						levelScores[i] = 65535;
					}
					progress = new int[5];
					progress[0] = 1;
					loadRecordStore(false);
					progress[4]++;
					Font.setGraphics(gfx);
					loadFonts();
					loadFontData();
					loadTexts(8);
					gfx.setColor(-16777216);
					gfx.setClip(0, 0, 176, 220);
					gfx.fillRect(0, 0, 176, 220);
					drawTextLines(texts[0], 0, 88, 100, -8063348, 3);
					break;
				}
				if (frameCounter >= 50) {
					frameCounter = 0;
					gameState = 1;
				}
				break;

			case 1:
				// Draws texts[1] on frame 1 and loads sprites.pak on frame 2, so the message is on
				// screen during the slow load.
				if (frameCounter == 1) {
					Font.setGraphics(gfx);
					gfx.setColor(-16777216);
					gfx.setClip(0, 0, 176, 220);
					gfx.fillRect(0, 0, 176, 220);
					drawTextLines(texts[1], 0, 88, 110, -8063348, 3);
					break;
				}
				loadSpriteData();
				frameCounter = 0;
				gameState = 2;
				break;

			case 2:
				menuCursor = 0;
				frameCounter = 0;
				gameState = 5;
				break;

			case 3:
				// Shows sheet 23 centred, with texts[3] below it, for 16 frames, then frees the
				// sheet and opens the sound prompt.
				if (frameCounter == 1) {
					Font.setGraphics(gfx);
					gfx.setColor(-16777216);
					gfx.setClip(0, 0, 176, 220);
					gfx.fillRect(0, 0, 176, 220);
					drawTextLines(texts[3], 0, 88, 165, -1, 3);
					sprites[23].selectFrame(0);
					// frameWidth and frameHeight were set by selectFrame just above.
					sprites[23].drawFrame(0, 176 - Font.frameWidth >> 1, 220 - Font.frameHeight >> 1, 0);
					break;
				}
				if (frameCounter >= 16) {
					sprites[23] = null;
					frameCounter = 0;
					gameState = 24;
				}
				break;

			case 5:
				loadGameData(g);
				frameCounter = 0;
				stateStep = 0;
				gameState = 3;
				break;

			case 10:
				if (animateIntro(frameCounter)) {
					gameState = 11;
					frameCounter = 0;
					stateStep = 0;
				}
				break;

			case 11: {
				// stateStep -1 is set when the prompt goes back to the menu. It redraws the
				// loading screen for one frame and then runs the normal steps.
				if (stateStep == -1) {
					stateStep = 0;
					drawMenuStep(-1);
					break;
				}
				// Step 0 resets the menu and returns true, and from then on step 2 animates the
				// background every frame; step 10 then draws the option list over it.
				if (drawMenuStep(stateStep)) {
					stateStep = 2;
				}
				drawMenuStep(10);
				// Entering 1-9-3-7-1 on the menu unlocks every level.
				if (pressedKeys != 0 && progress[1] == 0) {
					int key;
					if ((pressedKeys & KEY_1) != 0) {
						key = 49;
					} else if ((pressedKeys & KEY_3) != 0) {
						key = 51;
					} else if ((pressedKeys & KEY_7) != 0) {
						key = 55;
					} else if ((pressedKeys & KEY_9) != 0) {
						key = 57;
					} else {
						key = 0;
					}
					// A wrong key restarts the sequence: after 1, 9, 3, pressing 3 instead of 7
					// sets codeIndex back to 0. Keys other than the four digits give 0, which
					// never matches.
					if ("19371".charAt(codeIndex) == key) {
						unlockCode[codeIndex++] = (byte) key;
						if (codeIndex >= unlockCode.length) {
							// Sets the unlock flag and unlocks all seven levels. loadRecordStore
							// clears the flag on every load, while the raised level count is
							// saved.
							playSound(11, 1, 100, 0);
							progress[1] = 1;
							progress[0] = 7;
						}
					} else {
						codeIndex = 0;
					}
				}
				if ((pressedKeys & KEY_DOWN) != 0) {
					playSound(10, 1, 100, 0);
					backBuffer = null;
					// Each cursor move drops the cached list image so step 10 draws it again.
					if (++menuCursor >= menuItems.length) {
						menuCursor = 0;
					}
				}
				if ((pressedKeys & KEY_UP) != 0) {
					playSound(10, 1, 100, 0);
					backBuffer = null;
					if (--menuCursor < 0) {
						menuCursor = menuItems.length - 1;
					}
				}
				if ((pressedKeys & KEY_LEFT) != 0) {
					playSound(10, 1, 100, 0);
					if (menuDepth > 0) {
						backBuffer = null;
						// Code of the highlighted row under its parent, computed like a menuPath
						// entry: the options rows give 49 to 51 (3 * 16 + 1 to 3), and 289 is row
						// 1 under code 18, the level picker.
						switch (menuCursor + 1 + menuPath[menuDepth - 1] * 16) {
							case 49:
								musicEnabled = !musicEnabled;
								break;

							case 50:
								sfxEnabled = !sfxEnabled;
								break;

							case 51:
								vibrationOn = !vibrationOn;
								break;

							case 113:
							case 289:
								// The picker wraps through unlocked levels only: with progress[0]
								// = 3, going left from level 0 gives level 2.
								if (--levelIndex < 0) {
									levelIndex = progress[0] - 1;
								}
								break;

							default:
								break;
						}
					}
				}
				if ((pressedKeys & KEY_RIGHT) != 0) {
					playSound(10, 1, 100, 0);
					if (menuDepth > 0) {
						backBuffer = null;
						switch (menuCursor + 1 + menuPath[menuDepth - 1] * 16) {
							case 49:
								musicEnabled = !musicEnabled;
								break;

							case 50:
								sfxEnabled = !sfxEnabled;
								break;

							case 51:
								vibrationOn = !vibrationOn;
								break;

							case 113:
							case 289:
								if (++levelIndex >= progress[0]) {
									levelIndex = 0;
								}
								break;

							default:
								break;
						}
					}
				}
				if ((pressedKeys & (KEY_FIRE | 0x200000)) != 0) {
					backBuffer = null;
					// The code is the row plus 1, with the parent's code times 16 added below the
					// top: row 1 under New Game (code 1) gives 1 * 16 + 2 = 18.
					menuPath[menuDepth] = menuCursor + 1;
					if (menuDepth > 0) {
						menuPath[menuDepth] += menuPath[menuDepth - 1] * 16;
					}
					// Clears the entry of the next depth so a submenu opened now starts at its
					// first row.
					menuPath[menuDepth + 1] = 0;
					promptArgs[4] = 11;
					// Codes 1 to 7 follow the order of mainMenuItems; 17 and 18 are the rows of
					// New Game.
					switch (menuPath[menuDepth]) {
						case 1:
							menuItems = newGameItems;
							resetLevelState(true);
							break;

						case 2:
							// Saving first recomputes the total kept in the last score slot.
							loadRecordStore(true);
							gameState = 18;
							frameCounter = 0;
							break;

						case 3:
							menuItems = optionsItems;
							break;

						case 4:
							gameState = 21;
							frameCounter = 0;
							stateStep = 0;
							break;

						case 5:
							gameState = 20;
							frameCounter = 0;
							stateStep = 0;
							break;

						case 6:
							// Quit prompt showing texts 0 and 1: soft key 0x400000 runs action 1,
							// save and quit, and 0x200000 runs action 2, back to the main menu.
							loadRecordStore(true);
							gameState = 23;
							frameCounter = 0;
							promptArgs[0] = 0;
							promptArgs[1] = 1;
							promptArgs[2] = 2;
							promptArgs[3] = colors[10];
							break;

						case 7:
							// Continue starts the level saved in progress[2] as part of the
							// campaign.
							stateStep = 0;
							resetLevelState(true);
							progress[3] = 0;
							levelIndex = progress[2];
							runEvent(1003, null);
							gameState = 15;
							frameCounter = 0;
							break;

						case 17:
							runEvent(1003, null);
							progress[3] = 0;
							gameState = 15;
							frameCounter = 0;
							levelIndex = 0;
							stateStep = 0;
							break;

						case 18:
							// Single-level mode: progress[3] = 1 keeps the results screen from
							// moving levelIndex or the Continue point.
							progress[3] = 1;
							menuItems = levelPickerItems;
							break;

						case 49:
							// The toggles lower the depth so the increment below keeps the options
							// list open, with the cursor restored from the low nibble of the code.
							menuDepth--;
							musicEnabled = !musicEnabled;
							unusedHook();
							break;

						case 50:
							menuDepth--;
							sfxEnabled = !sfxEnabled;
							break;

						case 51:
							menuDepth--;
							vibrationOn = !vibrationOn;
							break;

						case 113:
						case 289:
							runEvent(1003, null);
							gameState = 15;
							frameCounter = 0;
							break;

						default:
							// Any other code, such as the Back item, goes back one list.
							playSound(12, 1, 100, 1);
							menuDepth--;
							// Leaving a first-level submenu: -1 becomes 0 after the increment
							// below, and the cursor returns to the row of the submenu just left.
							if (menuDepth <= 0) {
								menuDepth = -1;
								menuItems = mainMenuItems;
								break;
							}
							loadRecordStore(true);
							// From deeper lists the depth drops twice here and rises once below,
							// one level in all. Back from the picker at depth 2 reads menuPath[0]
							// = 1, shows the New Game items, and code 18 puts the cursor back on
							// row 1.
							switch (menuPath[--menuDepth]) {
								case 1:
									menuItems = newGameItems;
									break;

								case 3:
									menuItems = optionsItems;
									break;

								default:
									menuItems = mainMenuItems;
									break;
							}
							break;
					}
					playSound(11, 1, 100, 0);
					menuDepth++;
					// A stored code puts the cursor back on its row; otherwise the new list starts
					// at row 0, except after the quit prompt, code 6.
					if (menuPath[menuDepth] != 0) {
						menuCursor = (menuPath[menuDepth] & 0xf) - 1;
					} else if (menuPath[menuDepth - 1] != 6) {
						menuCursor = 0;
					}
				}
				break;
			}

			case 12:
				// The timer gains one unit every 16 frames, about one second at 66 ms a frame.
				if ((frameCounter & 0xf) == 0) {
					stats[0]++;
				}
				// While alarmOn is set, each frame repeats the check and adds another quarter of
				// the level's base to the meter.
				if (alarmOn) {
					raiseAlert(player, 3);
				}
				// alertMeter runs from 0 to 1000. In overdrive it drains by alertDecay each
				// frame; on level 0 that is -10, emptying 1000 in 100 frames. Otherwise it decays
				// toward sightFloor + bodyFloor and is then held there. A step can undershoot the
				// floor, and the next frame restores it.
				if (overdrive) {
					if (alertMeter <= 0) {
						overdrive = false;
						calmGuards();
					} else {
						alertMeter += alertDecay[levelIndex];
					}
				} else if (alertMeter > sightFloor + bodyFloor) {
					alertMeter += alertDecay[levelIndex];
				} else {
					alertMeter = sightFloor + bodyFloor;
				}
				// A floor above 1000 forces overdrive and trims sightFloor so the sum is exactly
				// 1000.
				if (sightFloor + bodyFloor > 1000) {
					alertMeter = 1000;
					sightFloor = 1000 - bodyFloor;
					overdrive = true;
				}
				// From 100 it beeps whenever its low four bits are 0, and it opens the dialog only
				// if soft key 0x200000 is pressed before it reaches 0. From -1 it opens the dialog
				// on the next frame, because the decrement gives -2.
				if (flashTimer != 0) {
					if ((flashTimer & 0xf) == 0) {
						playSound(10, 1, 100, 0);
						skipSound(500, 500);
					}
					flashTimer--;
					if (flashTimer < 0 || (pressedKeys & 0x200000) != 0) {
						loadDialogs(levelIndex);
						flashTimer = 0;
						if (dialogState == null) {
							dialogState = new int[2];
						}
						dialogState[0] = 0;
						gameState = 17;
						runEvent(1003, null);
					}
				}
				// The camera moves by a whole view when the player leaves it: 43008 is 168 << 8
				// and 46080 is 180 << 8.
				if (player.posX - cameraX < 0) {
					cameraX -= 43008;
				}
				if (player.posX - cameraX > 43008) {
					cameraX += 43008;
				}
				if (player.posY - cameraY < 0) {
					cameraY -= 46080;
				}
				if (player.posY - cameraY > 46080) {
					cameraY += 46080;
				}
				gfx = g;
				Font.setGraphics(g);
				// activeSprites and bodyFloor are rebuilt here, after the meter step above, which
				// therefore used the previous frame's floor.
				collectVisibleSprites();
				// While the view scrolls, overdrive sends the guards in view after the player;
				// otherwise alerted guards are calmed.
				if (level.scrollDx != 0 || level.scrollDy != 0) {
					if (overdrive) {
						triggerOverdrive(player);
					} else {
						calmGuards();
					}
				}
				for (int i = 0; i < activeCount; i++) {
					if (activeSprites[i] != null) {
						activeSprites[i].update();
					}
				}
				if (player.type == 1 && (player.flags & 0x200) != 0) {
					player.react();
				}
				renderWorld();
				// After drawing, each sprite in the list without flag 0x20 that is on screen (flag
				// 4) or of type 1 marks its bounds dirty for the next redraw, and each one not of
				// type 9 gets finishFrame.
				for (int i = 0; i < activeCount; i++) {
					if (activeSprites[i] != null && (activeSprites[i].flags & 0x20) == 0) {
						if ((activeSprites[i].flags & 4) != 0 || activeSprites[i].type == 1) {
							level.markDirty(activeSprites[i].getBounds());
						}
						if (activeSprites[i].type != 9) {
							activeSprites[i].finishFrame();
						}
					}
				}
				// Request left by showNotify: open the pause menu instead of playing on.
				if (resumeToMenu) {
					stateStep = 0;
					gameState = 16;
					resumeToMenu = false;
					break;
				}
				// Event 1000 ends the level at once; event 1001 waits 10 frames before the
				// game-over fade.
				if (stateStep == 1000) {
					runEvent(1003, null);
					gameState = 13;
					frameCounter = 0;
					hudVisible = false;
					break;
				}
				if (stateStep == 1001) {
					if (frameCounter == 8) {
						runEvent(1003, null);
					}
					if (frameCounter >= 10) {
						runEvent(1003, null);
						gameState = 14;
						frameCounter = 0;
						hudVisible = false;
					}
					break;
				}
				// Soft key 0x400000 pauses.
				if ((pressedKeys & 0x400000) != 0) {
					runEvent(1003, null);
					stateStep = 0;
					gameState = 16;
				}
				break;

			case 13:
				// After the results, a campaign moves to the next level; levelIndex 7 means all
				// seven levels are done and the ending follows.
				if (drawLevelResults(frameCounter)) {
					resetLevelState(true);
					if (progress[3] == 0) {
						levelIndex++;
					}
					if (levelIndex >= 7) {
						gameState = 19;
					} else {
						gameState = 15;
					}
					frameCounter = 0;
					stateStep = 0;
				}
				break;

			case 14:
				// Red prompt with texts 2 and 3: soft key 0x400000 runs action 3, retry, and
				// 0x200000 runs action 2, main menu.
				if (drawGameOver(frameCounter)) {
					gameState = 23;
					frameCounter = 0;
					promptArgs[0] = 2;
					promptArgs[1] = 3;
					promptArgs[2] = 2;
					promptArgs[3] = -65536;
					promptArgs[4] = 14;
				}
				break;

			case 15:
				// Frame 1 draws the title. From frame 2 the bar text texts[31] is revealed left to
				// right while runLevelPhase does one loading step per frame; frames 3 to 8 run
				// phases 0 to 5.
				if (frameCounter == 1) {
					drawLevelTitle();
					loadRecordStore(true);
					break;
				}
				gfx.setClip(0, 0, 176, 220);
				// The reveal width grows each frame by an eighth of the string length times the
				// line height.
				gfx.clipRect(0, 0, (frameCounter - 1) * texts[31].length * glyphMetrics[0][1] / 8, 220);
				drawTextLines(texts[31], 0, 0, 1, colors[10], 20);
				if (runLevelPhase(frameCounter - 3)) {
					// Keys pressed during loading are dropped so they do not act on the first play
					// frame.
					queuedKeys = 0;
					heldKeys = 0;
					releasedKeys = 0;
					pressedKeys = 0;
					prevKeys = 0;
					System.gc();
					stateStep = 0;
					gameState = 12;
					gfx.setColor(-16777216);
					gfx.setClip(0, 0, 176, 220);
					gfx.fillRect(0, 0, 176, 220);
				}
				break;

			case 16:
				// drawPauseMenu steps 0 and 1 return true to advance. Step 2 keeps returning
				// false and waits here. Fire on row 0 jumps to step 4, which restores the overlay
				// and resumes play.
				if (drawPauseMenu(stateStep)) {
					// Step 4 goes back to play: the pause menu had loaded texts entry 10, so the
					// level texts are loaded again and the whole view is redrawn.
					if (stateStep == 4) {
						stateStep = 0;
						loadTexts(levelIndex);
						level.dirty = true;
						gameState = 12;
					} else {
						stateStep++;
					}
				}
				// The seven rows wrap at both ends.
				if ((pressedKeys & KEY_UP) != 0) {
					playSound(10, 1, 100, 0);
					if (--menuCursor < 0) {
						menuCursor = 6;
					}
				}
				if ((pressedKeys & KEY_DOWN) != 0) {
					playSound(10, 1, 100, 0);
					if (++menuCursor >= 7) {
						menuCursor = 0;
					}
				}
				if ((pressedKeys & (KEY_LEFT | KEY_RIGHT)) != 0) {
					playSound(10, 1, 100, 0);
					switch (menuCursor) {
						case 2:
							musicEnabled = !musicEnabled;
							break;

						case 3:
							sfxEnabled = !sfxEnabled;
							if (!sfxEnabled) {
								unusedHook();
							}
							break;

						case 4:
							vibrationOn = !vibrationOn;
							break;

						default:
							break;
					}
				}
				if ((pressedKeys & (KEY_FIRE | 0x200000)) != 0) {
					// -1 forces the glyph palette to be rewritten by the next text drawn.
					textColor = -1;
					promptArgs[0] = 0;
					promptArgs[2] = 4;
					promptArgs[3] = colors[10];
					promptArgs[4] = 16;
					// Rows 1, 5 and 6 open the state 23 prompt with actions 0, 2 and 1 in
					// promptArgs[1].
					switch (menuCursor) {
						case 0:
							playSound(12, 1, 100, 0);
							loadTexts(levelIndex);
							stateStep = 4;
							break;

						case 1:
							playSound(11, 1, 100, 0);
							gameState = 23;
							frameCounter = 0;
							promptArgs[1] = 0;
							break;

						case 2:
							playSound(10, 1, 100, 0);
							musicEnabled = !musicEnabled;
							break;

						case 3:
							playSound(10, 1, 100, 0);
							sfxEnabled = !sfxEnabled;
							if (!sfxEnabled) {
								unusedHook();
							}
							break;

						case 4:
							playSound(10, 1, 100, 0);
							vibrationOn = !vibrationOn;
							break;

						case 5:
							playSound(11, 1, 100, 0);
							gameState = 23;
							frameCounter = 0;
							promptArgs[1] = 2;
							break;

						case 6:
							playSound(11, 1, 100, 0);
							gameState = 23;
							frameCounter = 0;
							promptArgs[1] = 1;
							break;

						default:
							break;
					}
					// Clears keys so the confirming press is not read by the next state, then
					// saves the options.
					queuedKeys = 0;
					heldKeys = 0;
					releasedKeys = 0;
					pressedKeys = 0;
					prevKeys = 0;
					loadRecordStore(true);
				}
				break;

			case 17:
				// Soft key 0x200000, or returning from a hidden canvas, skips the rest of the
				// conversation; any other key during the lines cuts the current line short.
				// Returning from a hidden canvas also queues the pause menu.
				if ((pressedKeys & 0x200000) == 0 && !resumeDialog) {
					if (pressedKeys != 0 && dialogState[0] == 2) {
						dialogState[1] = 0;
					}
				} else {
					if (resumeDialog) {
						resumeDialog = false;
						resumeToMenu = true;
					}
					if (dialogState[0] == 2) {
						dialogIndex = dialogStart + dialogCount;
						dialogState[1] = 0;
						backBuffer = null;
					}
				}
				if (dialogState[0] == 0) {
					// First frame: slots 0 to 3 of activeSprites get four sprites built with
					// init(90, ...) in the panel colors, and slots 4 and 5 get two sprites of
					// sheet 22; these are drawn each frame below.
					for (int i = 0; i < 4; i++) {
						activeSprites[i] = new Sprite(null, -1, null, -1);
						if ((i & 2) == 0) {
							activeSprites[i].init(90, new int[]{0, 7, 37, 98, 122, colors[3], colors[2]});
						} else {
							activeSprites[i].init(90, new int[]{0, 47, 107, 168, 122, colors[3], colors[2]});
						}
					}
					activeSprites[4] = new Sprite(sprites[22], -1, null, -1);
					activeSprites[5] = new Sprite(sprites[22], -1, null, -1);
					// Positions are in 1/256 pixels: 1792 is 7 << 8 and 42752 is 167 << 8.
					activeSprites[4].setPosition(1792, 42752);
					activeSprites[5].setPosition(35584, 18688);
					activeSprites[4].setAction(3);
					activeSprites[5].setAction(2);
					dialogState[0] = 1;
					dialogState[1] = 0;
				}
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				gfx.setColor(colors[5]);
				gfx.drawLine(0, 30, 176, 30);
				gfx.drawLine(0, 174, 176, 174);
				gfx.drawRect(138, 36, 32, 38);
				gfx.drawRect(6, 130, 32, 38);
				// Phase 1 grows both panels from nothing to 124x62 over 10 frames, with a sound at
				// step 2.
				if (dialogState[0] == 1) {
					gfx.setColor(colors[5]);
					gfx.drawRect(6, 36, 124 * dialogState[1] / 10, 62 * dialogState[1] / 10);
					gfx.drawRect(46, 106, 124 * dialogState[1] / 10, 62 * dialogState[1] / 10);
					gfx.setColor(colors[1]);
					gfx.fillRect(7, 37, 124 * dialogState[1] / 10 - 1, 62 * dialogState[1] / 10 - 1);
					gfx.fillRect(47, 107, 124 * dialogState[1] / 10 - 1, 62 * dialogState[1] / 10 - 1);
					if (dialogState[1] < 10) {
						if (dialogState[1] == 2) {
							playSound(11, 1, 100, 0);
						}
						dialogState[1]++;
						if (dialogState[1] == 10) {
							dialogState[0] = 2;
							dialogState[1] = 0;
						}
					}
				} else if (dialogState[0] == 3) {
					gfx.setColor(colors[5]);
					gfx.drawRect(6, 36, 124 * dialogState[1] / 10, 62 * dialogState[1] / 10);
					gfx.drawRect(46, 106, 124 * dialogState[1] / 10, 62 * dialogState[1] / 10);
					gfx.setColor(colors[1]);
					gfx.fillRect(7, 37, 124 * dialogState[1] / 10 - 1, 62 * dialogState[1] / 10 - 1);
					gfx.fillRect(47, 107, 124 * dialogState[1] / 10 - 1, 62 * dialogState[1] / 10 - 1);
					if (dialogState[1] > 0) {
						dialogState[1]--;
						if (dialogState[1] == 0) {
							loadTexts(levelIndex);
							gameState = 12;
							level.dirty = true;
							resetKeys();
						}
					}
				} else if (dialogState[0] == 2) {
					gfx.setColor(colors[5]);
					gfx.drawRect(6, 36, 124, 62);
					gfx.drawRect(46, 106, 124, 62);
					gfx.setColor(colors[1]);
					gfx.fillRect(7, 37, 123, 61);
					gfx.fillRect(47, 107, 123, 61);
					for (int i = 0; i < 4; i++) {
						activeSprites[i].render(0, 0);
					}
					// Next line: dialogs[i][2] gives its frames, [0] picks the panel (0 the lower
					// one, otherwise the upper one) and which sheet-22 sprite animates, and [1] is
					// the text id, wrapped to 120x62.
					if (dialogState[1] == 0 && dialogIndex < dialogStart + dialogCount) {
						dialogState[1] = dialogs[dialogIndex][2];
						if (dialogs[dialogIndex][0] == 0) {
							activeSprites[4].setAction(1);
							activeSprites[5].setAction(2);
							drawX = 49;
							drawY = 109;
						} else {
							activeSprites[4].setAction(3);
							activeSprites[5].setAction(0);
							drawX = 9;
							drawY = 39;
						}
						anchor = 0;
						renderTextImage(wrapText(texts[dialogs[dialogIndex][1]], 0, 120, 62), 0, colors[10], 0, 0);
						dialogIndex++;
					} else if (dialogState[1] == 0 && dialogIndex == dialogStart + dialogCount) {
						backBuffer = null;
						activeSprites[4].setAction(3);
						activeSprites[5].setAction(2);
						dialogState[0] = 3;
						dialogState[1] = 11;
						playSound(12, 1, 100, 0);
					}
					dialogState[1]--;
					// backBuffer holds the current line's image; skipping sets it to null.
					if (backBuffer != null) {
						gfx.drawImage(backBuffer, drawX, drawY, anchor);
					}
				}
				for (int i = 4; i <= 5; i++) {
					activeSprites[i].render(0, 0);
					activeSprites[i].finishFrame();
				}
				drawHud();
				break;

			case 18:
				if (drawHighScores(frameCounter)) {
					gameState = 11;
					stateStep = 0;
					levelIndex = 0;
					frameCounter = 0;
				}
				break;

			case 19:
				if (drawEnding(frameCounter)) {
					gameState = 20;
					menuCursor = 0;
					stateStep = 0;
					levelIndex = 0;
					frameCounter = 0;
				}
				break;

			case 20:
				if (drawCredits(frameCounter)) {
					gameState = 11;
					menuCursor = 0;
					stateStep = 0;
					levelIndex = 0;
					frameCounter = 0;
				}
				break;

			case 21:
				if (drawHelp(frameCounter)) {
					gameState = 11;
					menuCursor = 0;
					stateStep = 0;
					levelIndex = 0;
					frameCounter = 0;
				}
				break;

			case 22:
				// Retry: frame 1 draws the title and frame 2 loads the whole level at once through
				// startLevelNow, keeping the tilesets still loaded.
				if (frameCounter == 1) {
					drawLevelTitle();
					break;
				}
				gfx.setClip(0, 0, 176, 220);
				gfx.clipRect(0, 0, (frameCounter - 1) * texts[31].length * glyphMetrics[0][1] / 8, 220);
				drawTextLines(texts[31], 0, 0, 1, colors[10], 20);
				startLevelNow();
				queuedKeys = 0;
				heldKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				prevKeys = 0;
				System.gc();
				stateStep = 0;
				gameState = 12;
				gfx.setColor(-16777216);
				gfx.setClip(0, 0, 176, 220);
				gfx.fillRect(0, 0, 176, 220);
				break;

			case 23: {
				// First frame only: draws the tinted bar at the bottom and the two captions with
				// an outline.
				if (frameCounter == 1) {
					gfx.setClip(0, 0, 176, 220);
					gfx.setColor(blendColor(promptArgs[3], -16777216, 80));
					gfx.fillRect(0, 220 - glyphMetrics[0][1] - 5, 176, glyphMetrics[0][1] + 5);
					gfx.setColor(blendColor(promptArgs[3], -16777216, 40));
					gfx.drawLine(0, 220 - glyphMetrics[0][1] - 5, 176, 220 - glyphMetrics[0][1] - 5);
					Font.setGraphics(gfx);
					// texts[promptArgs[0] + 1] goes bottom-left (anchor 36) and
					// texts[promptArgs[0]] bottom-right (anchor 40).
					drawTextShadowed(texts[promptArgs[0] + 1], 0, 1, 219, blendColor(promptArgs[3], -16777216, 80), promptArgs[3], 36);
					drawTextShadowed(texts[promptArgs[0]], 0, 175, 219, blendColor(promptArgs[3], -16777216, 80), promptArgs[3], 40);
				}
				// Either soft key answers the prompt.
				if ((pressedKeys & 0x600000) != 0) {
					playSound(11, 1, 100, 1);
					backBuffer = null;
					frameCounter = 0;
					stateStep = 0;
					promptArgs[4] = 0;
					int choice;
					// choice is 0 when 0x400000 is among the pressed keys, and 1 for 0x200000; it
					// picks promptArgs[1] or [2]. Actions: 0 reset and replay (advancing only
					// after the unlock code), 1 save and quit, 2 main menu, 3 retry after failing,
					// 4 back to the pause menu.
					if ((pressedKeys & 0x480000) == 0) {
						choice = 1;
					} else {
						choice = 0;
					}
					gfx.setColor(0);
					gfx.fillRect(0, 220 - glyphMetrics[0][1] - 6, 176, glyphMetrics[0][1] + 6);
					switch (promptArgs[1 + choice]) {
						case 0:
							resetLevelState(true);
							if (progress[1] != 0 && ++levelIndex >= progress[0]) {
								levelIndex = 0;
							}
							gameState = 15;
							break;

						case 1:
							loadRecordStore(true);
							gameState = -1;
							break;

						case 2:
							resetLevelState(true);
							gameState = 11;
							stateStep = -1;
							levelIndex = 0;
							break;

						case 3:
							resetAfterFail();
							stats[5]++;
							gameState = 22;
							break;

						case 4:
							level.dirty = true;
							gameState = 16;
							break;

						default:
							break;
					}
				}
				break;
			}

			case 24:
				if (runSoundMenu()) {
					frameCounter = 0;
					gameState = 10;
					break;
				}
				// Holds the counter at 10 while the sound prompt waits.
				frameCounter = 10;
				break;

			default:
				break;
		}
		// Row 0 is blacked out after every state.
		g.setColor(0);
		g.fillRect(0, 0, 176, 1);
	}

	public void renderWorld() {
		// The level receives the camera in pixels and the camera is read back from viewX and
		// viewY, so it follows any change the level makes to the view.
		level.scrollTo(cameraX >> 8, cameraY >> 8);
		try {
			level.render(gfx);
		} catch (Exception e) {
		}
		cameraX = level.viewX << 8;
		cameraY = level.viewY << 8;
		Font.setGraphics(gfx);
		// Clips drawing to the play area, 168x180 pixels at (4, 20).
		gfx.setClip(4, 20, 168, 180);
		for (int i = 0; i < activeCount; i++) {
			if (activeSprites[i] != null) {
				level.markDirty(activeSprites[i].getBounds());
				// Shifting by (viewX - 4, viewY - 20) in 1/256 pixels turns world positions into
				// screen positions.
				activeSprites[i].render(level.viewX - 4 << 8, level.viewY - 20 << 8);
			}
		}
		level.renderLayer(1, 52224);
		level.flush();
		drawHud();
		gfx.setColor(0);
		gfx.setClip(0, 0, 176, 220);
		gfx.fillRect(0, 0, 4, 220);
		gfx.fillRect(172, 0, 4, 220);
		// Floating text stays for effectFrames frames. When they run out, its screen rectangle is
		// turned back into world coordinates using the anchor bits and marked dirty, so the level
		// is repainted under it.
		if (backBuffer != null) {
			gfx.setClip(4, 20, 168, 180);
			gfx.drawImage(backBuffer, drawX, drawY, anchor);
			effectFrames--;
			if (effectFrames <= 0) {
				drawX += level.viewX - 4;
				drawY += level.viewY - 20;
				if ((anchor & 1) != 0) {
					drawX -= backBuffer.getWidth() >> 1;
				} else if ((anchor & 8) != 0) {
					drawX -= backBuffer.getWidth();
				}
				if ((anchor & 2) != 0) {
					drawY -= backBuffer.getHeight() >> 1;
				} else if ((anchor & 0x20) != 0) {
					drawY -= backBuffer.getHeight();
				}
				int[] arr = new int[]{drawX, drawY, drawX + backBuffer.getWidth(), drawY + backBuffer.getHeight()};
				level.markDirty(arr);
				backBuffer = null;
			}
		}
	}

	public void drawHud() {
		// With the HUD hidden both strips are simply blacked out.
		if (!hudVisible) {
			gfx.setColor(0);
			gfx.setClip(0, 0, 176, 220);
			gfx.fillRect(0, 0, 176, 20);
			gfx.fillRect(0, 200, 176, 20);
			return;
		}
		// hudCache holds the last drawn values: 0 energy, 1 player flag 8, 2 attributes[5], 3
		// sightFloor, 4 bodyFloor, 5 overdrive, 6 bottom mode, 7 stats[0]. A strip image is
		// redrawn only when one of its values changes, and -1 entries force a redraw.
		if (hudTop == null || hudBottom == null) {
			hudTop = Image.createImage(168, 12);
			hudBottom = Image.createImage(168, 12);
		}
		hudTopDirty = false;
		hudBottomDirty = false;
		if (player.energy != hudCache[0]) {
			hudCache[0] = player.energy;
			hudTopDirty = true;
		}
		// hudCache[1] holds 0 or 1, so it is compared times 8 against the masked flag; the
		// starting -1 gives -8, which never matches.
		if ((player.flags & 8) != hudCache[1] * 8) {
			hudCache[1] = (player.flags & 8) != 0 ? 1 : 0;
			hudTopDirty = true;
		}
		if (sightFloor != hudCache[3]) {
			if (sightFloor < 0) {
				sightFloor = 0;
			}
			hudCache[3] = sightFloor;
			hudTopDirty = true;
		}
		if (bodyFloor != hudCache[4]) {
			if (bodyFloor < 0) {
				bodyFloor = 0;
			}
			hudCache[4] = bodyFloor;
			hudTopDirty = true;
		}
		if (overdrive && hudCache[5] == 0 || !overdrive && hudCache[5] != 0) {
			hudCache[5] = overdrive ? 1 : 0;
			hudTopDirty = true;
		}
		if (player.attributes[5] != hudCache[2]) {
			hudCache[2] = player.attributes[5];
			hudBottomDirty = true;
		}
		// Mode 1 while flashTimer runs and mode 2 during a dialog; the bottom strip shows the
		// counters only in mode 0.
		if (hudCache[6] == 0 && flashTimer != 0 || hudCache[6] != 0 && flashTimer == 0) {
			hudCache[6] = flashTimer == 0 ? 0 : 1;
			hudBottomDirty = true;
		}
		if (hudCache[6] == 0 && gameState == 17 || hudCache[6] == 2 && gameState != 17) {
			hudCache[6] = gameState == 17 ? 2 : 0;
			hudBottomDirty = true;
		}
		if (stats[0] != hudCache[7]) {
			hudCache[7] = stats[0];
			hudBottomDirty = true;
		}
		if (hudTopDirty) {
			hudSprite.setPosition(0, 0);
			hudSprite.sheet.setPalette(0);
			Graphics hudG = hudTop.getGraphics();
			hudG.setColor(-16777216);
			hudG.fillRect(0, 0, 168, 12);
			Font.setGraphics(hudG);
			hudSprite.setAction(0);
			hudG.setColor(hudSprite.sheet.currentPalette[2]);
			int[] r = hudSprite.getBounds();
			// The energy bar fills in proportion to energy out of 60: energy 30 fills half of it.
			hudG.fillRect(r[0], r[1], (r[2] - r[0]) * hudCache[0] / 60, r[3] - r[1]);
			hudSprite.drawOffset(0, 0);
			hudSprite.setAction((player.flags & 8) == 0 ? 2 : 3);
			hudSprite.drawOffset(-43008, 0);
			if (hudCache[5] == 0) {
				hudSprite.setAction(4);
				hudSprite.setPosition(21504, 0);
				r = hudSprite.getBounds();
				// The floor bar fills by total / 1000 and is tinted toward -33024 by the same
				// share: a total of 500 fills half and mixes half.
				int total = hudCache[3] + hudCache[4];
				hudG.setColor(blendColor(colors[10], -33024, 100 * total / 1000));
				hudG.fillRect(r[0], r[1], (r[2] - r[0]) * total / 1000, r[3] - r[1]);
				hudSprite.drawOffset(0, 0);
				hudSprite.setPosition(0, 0);
			}
		}
		if (hudBottomDirty) {
			hudSprite.setPosition(0, 0);
			hudSprite.sheet.setPalette(0);
			Graphics hudG = hudBottom.getGraphics();
			hudG.setColor(0);
			hudG.fillRect(0, 0, 168, 12);
			Font.setGraphics(hudG);
			if (hudCache[6] == 0) {
				hudSprite.setAction(5);
				hudSprite.drawOffset(0, -3072);
				String s = "" + player.attributes[6];
				drawString(s, 2, Font.frameWidth, Font.frameHeight + 1, colors[10], 36);
				hudSprite.setAction(6);
				// Seven marks 3 pixels apart: the first attributes[5] drawn with action 6, the
				// rest with action 7.
				for (int i = 0; i < hudCache[2]; i++) {
					hudSprite.drawOffset(-(i * 3) << 8, -hudBottom.getHeight() << 8);
				}
				hudSprite.setAction(7);
				for (int i = hudCache[2]; i < 7; i++) {
					hudSprite.drawOffset(-(i * 3) << 8, -hudBottom.getHeight() << 8);
				}
			}
			textColor = 0;
			// The timer is split into units / 60 and units % 60: 125 gives "02:" right-aligned at
			// x 85 and ":05" left-aligned at x 84, so the two colons overlap.
			String s = "" + (hudCache[7] / 60 < 10 ? "0" + (hudCache[7] / 60) : "" + (hudCache[7] / 60)) + ":";
			drawString(s, 0, 85, 1, colors[10], 24);
			s = ":" + (hudCache[7] % 60 < 10 ? "0" + (hudCache[7] % 60) : "" + (hudCache[7] % 60));
			drawString(s, 0, 84, 1, colors[10], 20);
			hudSprite.setAction(8);
			hudSprite.drawOffset(-43008, -3072);
		}
		gfx.setClip(0, 0, 176, 220);
		// The strips go at y 0 and 208; rows 12 to 19 and 200 to 207 are filled black.
		gfx.drawImage(hudTop, 4, 0, 20);
		gfx.drawImage(hudBottom, 4, 208, 20);
		gfx.setColor(-16777216);
		gfx.fillRect(0, 12, 176, 8);
		gfx.fillRect(0, 200, 176, 8);
		drawHudOverlay(gfx);
	}

	/**
	 * Draws the overdrive bar, the meter above its floor, the partial reload bar and
	 * the blinking timer icons over the HUD strips.
	 */
	private void drawHudOverlay(Graphics g) {
		if (overdrive) {
			hudSprite.sheet.setPalette(0);
			// Palettes 1 and 2 alternate each frame, so the overdrive bar flashes.
			hudSprite.sheet.setPalette(1 + (frameCounter & 1));
			Font.setGraphics(g);
			hudSprite.setAction(4);
			hudSprite.setPosition(22528, 0);
			bounds = hudSprite.getBounds();
			g.setColor(-65536);
			// In overdrive the bar shows the draining meter: 500 fills half.
			g.fillRect(bounds[0], bounds[1], (bounds[2] - bounds[0]) * alertMeter / 1000, bounds[3] - bounds[1]);
			hudSprite.drawOffset(0, 0);
		} else if (alertMeter > sightFloor + bodyFloor) {
			Font.setGraphics(g);
			hudSprite.sheet.setPalette(0);
			hudSprite.setAction(4);
			hudSprite.setPosition(22528, 0);
			bounds = hudSprite.getBounds();
			g.setColor(-65536);
			// Outside overdrive, alertMeter above the floor is drawn in red, continuing from the
			// floor's length.
			g.fillRect(bounds[0] + (bounds[2] - bounds[0]) * (sightFloor + bodyFloor) / 1000, bounds[1],
					(bounds[2] - bounds[0]) * (alertMeter - sightFloor - bodyFloor) / 1000, bounds[3] - bounds[1]);
			hudSprite.drawOffset(0, 0);
		}
		// Values of attributes[7] below 120 draw a partial icon whose width is (value + 1) / 120
		// of the full one: 59 shows half.
		if (player.attributes[7] < 120) {
			Font.setGraphics(g);
			hudSprite.sheet.setPalette(3);
			hudSprite.setAction(1);
			hudSprite.setPosition(1024, 0);
			bounds = hudSprite.getBounds();
			if (player.attributes[7] > 0) {
				int w = (bounds[2] - bounds[0]) * (player.attributes[7] + 1) / 120;
				g.setClip(bounds[0], bounds[1], w, bounds[3] - bounds[1]);
				hudSprite.drawOffset(0, 0);
				g.setClip(0, 0, 176, 220);
			}
		}
		// The icon is hidden whenever the low three bits of flashTimer are 0, and switches between
		// actions 9 and 10 every 8 frames.
		if (flashTimer != 0 && (flashTimer & 7) != 0) {
			Font.setGraphics(g);
			hudSprite.sheet.setPalette(0);
			hudSprite.setAction((flashTimer >> 3 & 1) == 0 ? 9 : 10);
			hudSprite.setPosition(1024, 56320);
			hudSprite.drawOffset(0, 0);
		}
		if (hudCache[6] == 2) {
			Font.setGraphics(g);
			hudSprite.sheet.setPalette(0);
			hudSprite.setAction(11);
			hudSprite.setPosition(1024, 56320);
			hudSprite.drawOffset(0, 0);
		}
	}

	/**
	 * Intro animation: green scan lines sweep over the logo sprite. Returns true
	 * once the sequence finished or was skipped.
	 */
	public boolean animateIntro(int frame) {
		Font logo = sprites[19];
		if (frame == 1) {
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 220);
			logo.selectFrame(0);
			// cameraX and cameraY hold the logo size here; loading a level sets the camera again.
			cameraX = Font.frameWidth;
			cameraY = Font.frameHeight;
			Font.setGraphics(gfx);
			playSoundIfEnabled(27, 1, 100);
		}
		// Frames 1 to 59: a 15-line green gradient rises one pixel per frame from the bottom of
		// the logo, with a black line behind it, clipped to the logo's rectangle.
		if (frame < 60) {
			gfx.setClip(0, 0, 176, 220);
			gfx.clipRect(176 - cameraX >> 1, 220 - cameraY >> 1, cameraX, cameraY - 1);
			int i;
			for (i = 0; i < 15; i++) {
				gfx.setColor(blendColor(-16711936, -16777216, 100 * i / 15));
				int y = (220 - cameraY >> 1) + cameraY - frame + i - 1;
				gfx.drawLine(0, y, 176, y);
			}
			gfx.setColor(-16777216);
			int y = (220 - cameraY >> 1) + cameraY - frame + i;
			gfx.drawLine(0, y, 176, y);
		}
		// Frames 60 to 104: the gradient moves down from the top of the logo.
		if (frame >= 60 && frame < 105) {
			gfx.setClip(0, 0, 176, 220);
			gfx.clipRect(176 - cameraX >> 1, 220 - cameraY >> 1, cameraX, cameraY - 1);
			int i;
			for (i = 0; i < 15; i++) {
				gfx.setColor(blendColor(-16711936, -16777216, 100 * i / 15));
				int y = (220 - cameraY >> 1) + (frame - 60) - i - 1;
				if (i == 0) {
					y--;
				}
				gfx.drawLine(0, y, 176, y);
			}
			gfx.setColor(-16777216);
			int y = (220 - cameraY >> 1) + (frame - 60) - i;
			gfx.drawLine(0, y, 176, y);
		}
		if (frame >= 60 && frame < 75) {
			logo.currentPalette = null;
			// Frame 70 gives 60 * 10 / 15 = 40, then 40 * 3 / 4 = 30 percent; frame 71 gives 44 *
			// 4 / 4 = 44 percent. Odd frames are brighter, which makes the logo flicker as it
			// fades in.
			logo.palettes[0][1] = blendColor(-16777216, -16711936, 60 * (frame - 60) / 15 * (3 + (frame & 1)) / 4);
			logo.setPalette(0);
		}
		if (frame >= 75 && frame < 95) {
			logo.currentPalette = null;
			logo.palettes[0][1] = blendColor(-16777216, -16711936, 50 + 10 * (frame & 1));
			logo.setPalette(0);
		}
		if (frame >= 95 && frame < 105) {
			logo.currentPalette = null;
			logo.palettes[0][1] = blendColor(-16777216, -16711936, 60 * (105 - frame) / 10 * (3 + (frame & 1)) / 4);
			logo.setPalette(0);
		}
		logo.drawFrame(0, 176 - cameraX >> 1, 220 - cameraY >> 1, 0);
		// Any key skips after frame 30, and the intro ends by itself after frame 105; sheet 19 is
		// then freed.
		if (frame > 30 && pressedKeys != 0 || frame > 105) {
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 220);
			sprites[19] = null;
			return true;
		}
		gfx.setColor(0);
		gfx.fillRect(0, 125, 176, 4);
		return false;
	}

	/**
	 * Title menu steps: -1 redraws the loading screen, 0 resets the menu, 2 animates
	 * the background and 10 draws the option list.
	 */
	public boolean drawMenuStep(int step) {
		switch (step) {
			case -1:
				// Loads the menu texts, draws the loading screen and resets frameCounter so the
				// background animation starts again.
				loadTexts(9);
				gfx.setColor(0);
				gfx.setClip(0, 0, 176, 220);
				gfx.clipRect(0, 0, 176, 220);
				gfx.fillRect(0, 0, 176, 220);
				sprites[25].setPalette(0);
				drawTextLines(texts[31], 0, 0, 0, colors[5], 20);
				drawString(new String(texts[3]), 1, 88, 110, textColor, 33);
				drawString(new String(texts[4]), 0, 88, 110, -24064, 17);
				frameCounter = 0;
				System.gc();
				break;

			case 0:
				loadRecordStore(true);
				menuItems = mainMenuItems;
				backBuffer = null;
				menuCursor = 0;
				menuDepth = 0;
				gfx.setClip(0, 0, 176, 220);
				loadTexts(9);
				// Drops the three runner sprites; step 2 creates them again.
				for (int k = 2; k >= 0; k--) {
					activeSprites[k] = null;
				}
				sprites[20].selectFrame(0);
				System.gc();
				return true;

			case 2: {
				gfx.setClip(0, 0, 176, 220);
				gfx.clipRect(0, 0, 176, 220);
				gfx.setColor(colors[2]);
				gfx.fillRect(0, 0, 176, 220);
				gfx.setColor(0);
				sprites[20].selectFrame(0);
				int logoHeight = Font.frameHeight;
				gfx.fillRect(0, logoHeight - 8, 176, 8);
				// The band moves up 3 pixels per frame and wraps every 80 frames, since 3 * 80 =
				// 240.
				int barY = 220 - frameCounter * 3 % 240 - 20;
				for (int j = 0; j < 20; j++) {
					// The band uses -65536 instead of -24064 once the unlock code has been
					// entered.
					gfx.setColor(blendColor(progress[1] == 0 ? -24064 : -65536, colors[2], j * 100 / 20));
					gfx.fillRect(0, barY + j * 3, 176, 3);
				}
				sprites[20].setPalette(0);
				sprites[20].drawFrame(0, 0, 0, 0);
				sprites[20].drawFrame(1, 88, 0, 0);
				int rowY = Font.frameHeight;
				for (int k = 0; k < 4; k++) {
					sprites[21].drawFrame(k, 44 * k, rowY, 0);
				}
				gfx.setColor(0);
				gfx.fillRect(0, rowY + Font.frameHeight, 176, 220);
				// Frames 2, 4 and 6 create the runners in slots 0, 1 and 2.
				if (frameCounter <= 6 && frameCounter % 2 == 0) {
					activeSprites[frameCounter / 2 - 1] = new Sprite(sprites[0], 7,
							new int[]{frameCounter / 2 - 1, 176, 220 - 5 * glyphMetrics[0][1] - 4, 0, 5, frameCounter / 2}, -1);
				}
				for (int k = 2; k >= 0; k--) {
					if (activeSprites[k] != null) {
						activeSprites[k].update();
						activeSprites[k].render(0, 0);
						activeSprites[k].children[0].render(0, 0);
						activeSprites[k].finishFrame();
					}
				}
				// Returns true every 240 frames; state 11 then sets stateStep to 2, which it
				// already is.
				if (frameCounter % 240 == 0) {
					return true;
				}
				break;
			}

			case 10:
				gfx.setClip(0, 0, 176, 220);
				gfx.clipRect(0, 0, 176, 220);
				if (backBuffer == null) {
					// The list image is built only when backBuffer is null, that is after a cursor
					// move or a state change.
					backBuffer = Image.createImage(98, 5 * glyphMetrics[0][1]);
					Graphics g = backBuffer.getGraphics();
					Font.setGraphics(g);
					g.setColor(0);
					g.fillRect(0, 0, 176, 220);
					for (int row = 0; row < 3; row++) {
						// Three rows: the previous item, the current one in colors[10], and the
						// next, wrapping around. With 7 items and cursor 0 they are items 6, 0 and
						// 1.
						byte idx = menuItems[(menuCursor + row + menuItems.length - 1) % menuItems.length];
						// Text 16 is the level picker row with the level as two digits; texts 26
						// to 28 get the on or off text, 29 or 30, appended.
						if (idx == 16) {
							drawString("< " + new String(texts[idx])
									+ (levelIndex + 1 < 10 ? "0" + (levelIndex + 1) : "" + (levelIndex + 1)) + " >",
									0, 49, backBuffer.getHeight() - (5 - row) * glyphMetrics[0][1],
									row == 1 ? colors[10] : colors[6], 1);
						} else if (idx == 26) {
							drawString(new String(texts[idx]) + new String(musicEnabled ? texts[29] : texts[30]),
									0, 49, backBuffer.getHeight() - (5 - row) * glyphMetrics[0][1],
									row == 1 ? colors[10] : colors[6], 1);
						} else if (idx == 27) {
							drawString(new String(texts[idx]) + new String(sfxEnabled ? texts[29] : texts[30]),
									0, 49, backBuffer.getHeight() - (5 - row) * glyphMetrics[0][1],
									row == 1 ? colors[10] : colors[6], 1);
						} else if (idx == 28) {
							drawString(new String(texts[idx]) + new String(vibrationOn ? texts[29] : texts[30]),
									0, 49, backBuffer.getHeight() - (5 - row) * glyphMetrics[0][1],
									row == 1 ? colors[10] : colors[6], 1);
						} else {
							drawTextLines(texts[idx], 0, 49, backBuffer.getHeight() - (5 - row) * glyphMetrics[0][1],
									row == 1 ? colors[10] : colors[6], 1);
						}
					}
					drawTextLines(texts[2], 0, 49, backBuffer.getHeight() - glyphMetrics[0][1] - 4, colors[6], 1);
				}
				gfx.drawImage(backBuffer, 88, 220 - backBuffer.getHeight() + 4, 17);
				break;

			default:
				break;
		}
		return false;
	}

	/**
	 * Pause menu steps: 0 opens the panel, 1 grows it, 2 draws the options, 4 closes it.
	 */
	public boolean drawPauseMenu(int step) {
		// Half the panel height is five and a half lines.
		int halfHeight = 11 * glyphMetrics[0][1] / 2;
		switch (step) {
			case 0:
				renderWorld();
				playSound(10, 1, 100, 0);
				loadTexts(10);
				// Keeps the play overlay; renderTextImage below replaces backBuffer with the menu
				// text.
				savedBuffer = backBuffer;
				for (int i = 0; i < 2; i++) {
					activeSprites[i] = new Sprite(null, 90, new int[]{0, 0, 90 - halfHeight + 1, 90 + halfHeight - 1, 168, colors[3], colors[2]}, -1);
				}
				renderTextImage(texts[progress[1] == 0 ? 6 : 7], 0, colors[5], 0, 0);
				runEvent(1003, null);
				menuCursor = 0;
				frameCounter = 0;
				return true;

			case 1:
				if (frameCounter > 5) {
					return true;
				}
				gfx.setClip(0, 0, 176, 220);
				gfx.clipRect(5, 110 - halfHeight, 168, (halfHeight << 1) + 1);
				gfx.setColor(blendColor(colors[5], colors[1], 100 * frameCounter / 5));
				// The panel grows over 5 frames around y 110 while its color blends from colors[5]
				// to colors[1].
				gfx.fillRect(5, 110 - halfHeight * frameCounter / 5, 168, halfHeight * frameCounter / 5 << 1);
				gfx.setColor(colors[10]);
				gfx.drawRect(5, 110 - halfHeight * frameCounter / 5, 168, halfHeight * frameCounter / 5 << 1);
				break;

			case 2:
				gfx.setClip(0, 0, 176, 220);
				gfx.clipRect(5, 110 - halfHeight, 168, (halfHeight << 1) + 1);
				gfx.setColor(colors[1]);
				gfx.fillRect(5, 110 - halfHeight, 168, halfHeight << 1);
				gfx.setColor(colors[10]);
				gfx.drawRect(5, 110 - halfHeight, 168, halfHeight << 1);
				for (int i = 0; i < 2; i++) {
					activeSprites[i].render(-1024, -5120);
				}
				// The menu image goes first, then the row under the cursor is drawn again over it
				// in colors[10]; rows 2 to 4 get their on or off text appended.
				gfx.drawImage(backBuffer, 88, 110, 3);
				switch (menuCursor) {
					case 2:
						drawString(new String(texts[8 + menuCursor]) + new String(musicEnabled ? texts[16] : texts[17]), 0,
								88 - (backBuffer.getWidth() >> 1),
								110 - (backBuffer.getHeight() >> 1) + menuCursor * glyphMetrics[0][1], colors[10], 0);
						return false;

					case 3:
						drawString(new String(texts[8 + menuCursor]) + new String(sfxEnabled ? texts[16] : texts[17]), 0,
								88 - (backBuffer.getWidth() >> 1),
								110 - (backBuffer.getHeight() >> 1) + menuCursor * glyphMetrics[0][1], colors[10], 0);
						return false;

					case 4:
						drawString(new String(texts[8 + menuCursor]) + new String(vibrationOn ? texts[16] : texts[17]), 0,
								88 - (backBuffer.getWidth() >> 1),
								110 - (backBuffer.getHeight() >> 1) + menuCursor * glyphMetrics[0][1], colors[10], 0);
						return false;

					default: {
						int textIdx = menuCursor;
						// With the unlock flag set, row 1 shows texts[15] instead of texts[9].
						if (menuCursor == 1 && progress[1] != 0) {
							textIdx = 7;
						}
						drawTextLines(texts[8 + textIdx], 0, 88 - (backBuffer.getWidth() >> 1),
								110 - (backBuffer.getHeight() >> 1) + menuCursor * glyphMetrics[0][1], colors[10], 0);
						return false;
					}
				}

			// Gives the play overlay back to backBuffer.
			case 4:
				backBuffer = savedBuffer;
				runEvent(1003, null);
				return true;

			default:
				return true;
		}
		return false;
	}

	/**
	 * Game-over fade: closing red bars, a collapsing line and a fading dot before the message.
	 */
	public boolean drawGameOver(int frame) {
		if (frame < 5) {
			gfx.setClip(0, 0, 176, 220);
			gfx.clipRect(0, 0, 176, 220);
			gfx.setColor(0);
			int h = 110 * frame / 5;
			gfx.fillRect(0, 0, 176, h);
			gfx.fillRect(0, 220 - h, 176, 220);
			gfx.setColor(-65536);
			gfx.drawLine(0, h, 176, h);
			gfx.drawLine(0, 220 - h, 176, 220 - h);
		}
		if (frame >= 5 && frame < 15) {
			gfx.setClip(0, 0, 176, 220);
			gfx.clipRect(0, 0, 176, 220);
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 220);
			// -65536 plus 257 * v adds v to the green and blue of red; v goes from 0 to 229, so
			// the line fades from red toward white as it shrinks to the centre.
			gfx.setColor(-65536 + 257 * (255 * (frame - 5) / 10));
			int w = 88 * (frame - 5) / 10;
			gfx.drawLine(w, 110, 176 - w, 110);
		}
		if (frame >= 15 && frame < 25) {
			gfx.setClip(0, 0, 176, 220);
			gfx.clipRect(0, 0, 176, 220);
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 220);
			// -1 minus 65793 * v takes v from each of red, green and blue, so the dot fades from
			// white toward black.
			gfx.setColor(-1 - 65793 * (255 * (frame - 15) / 10));
			gfx.fillRect(87, 109, 3, 3);
		}
		if (frame == 25) {
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 220);
			loadTexts(10);
		}
		// Picks palette 1 of font sheet 25; the text below passes textColor itself, so
		// drawTextLines keeps that palette.
		sprites[25].setPalette(1);
		if (frame == 25) {
			gfx.setColor(-12648448);
			gfx.fillRect(0, 0, 176, 55);
			gfx.fillRect(0, 165, 176, 55);
			gfx.setColor(-65536);
			gfx.drawLine(0, 55, 176, 55);
			gfx.drawLine(0, 165, 176, 165);
		}
		if (frame >= 25 && frame < 30) {
			drawTextLines(texts[4], 1, 88, 108, textColor, 33);
		}
		if (frame >= 35 && frame < 55) {
			drawTextLines(texts[5], 1, 88, 112, textColor, 17);
		}
		if (frame > 55) {
			return true;
		}
		return false;
	}

	/**
	 * Shows the post-level scorecard, counting each row up in turn. Returns true when
	 * the player confirms after the total is shown.
	 */
	public boolean drawLevelResults(int frame) {
		if (frame == 1) {
			playSoundIfEnabled(28, 1, 100);
			loadTexts(11);
			scoreStarted = false;
			finishedRow = 0;
			scores = new int[9];
			// Captures the alert floor and energy at the end of the level for rows 6 and 7.
			stats[6] = sightFloor + bodyFloor;
			stats[7] = player.energy;
		}
		// From frame 30 on, the first key computes every row at once and shows the total; a key
		// after that, or after counting has finished, saves and leaves.
		if (pressedKeys != 0 && frame >= 30) {
			if (scoreStarted || scoreRow >= 8) {
				// The best score is kept only while the unlock flag is clear; 65535 marks an
				// unplayed level.
				if (progress[1] == 0 && (levelScores[levelIndex] < totalScore || levelScores[levelIndex] == 65535)) {
					levelScores[levelIndex] = totalScore;
				}
				int nextLevel = levelIndex;
				// The next level stops at 6, so Continue after the last level starts level 6
				// again.
				if (nextLevel < 6) {
					nextLevel++;
				}
				if (progress[3] == 0) {
					progress[2] = nextLevel;
				}
				if (progress[0] < nextLevel) {
					progress[0] = nextLevel;
				}
				// Finishing level 6 unlocks all seven levels.
				if (levelIndex == 6) {
					progress[0] = 7;
				}
				loadRecordStore(true);
				return true;
			}
			scoreStarted = true;
			scoreRow = 8;
			totalScore = 0;
			for (int i = 0; i < 8; i++) {
				if (i == 6) {
					// Row 0 is 1000 minus the timer; rows 1 to 5 are the count times a negative
					// weight (2 under weight -10 gives -20); row 6 is 100 * (1000 - floor) / 1000
					// (floor 400 gives 60); row 7 is energy * 100 / 60 * 50 / 100 (60 gives 50),
					// doubled to 100 with no retries and full energy.
					scores[i] = statWeights[i] * (1000 - stats[i]) / 1000;
				} else if (i == 0) {
					scores[i] = 1000 - stats[i];
				} else if (i == 7) {
					scores[i] = stats[i] * 100 / 60 * 50 / 100;
					if (stats[5] == 0 && stats[7] == 60) {
						scores[i] *= 2;
					}
				} else {
					scores[i] = stats[i] * statWeights[i];
				}
				totalScore += scores[i];
			}
			if (totalScore < 0) {
				totalScore = 0;
			}
		}
		gfx.setClip(0, 0, 176, 220);
		gfx.clipRect(0, 0, 176, 220);
		// Frames 0 to 4: black bars close from top and bottom.
		if (frame < 5) {
			gfx.setColor(0);
			int h = 110 * frame / 5;
			gfx.fillRect(0, 0, 176, h);
			gfx.fillRect(0, 220 - h, 176, 220);
			gfx.setColor(colors[10]);
			gfx.drawLine(0, h, 176, h);
			gfx.drawLine(0, 220 - h, 176, 220 - h);
		} else {
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 220);
		}
		if (frame >= 5 && frame < 15) {
			gfx.setColor(colors[10]);
			// Frames 5 to 14: a diagonal line sweeps across while the row count is reset.
			int x1 = -88 + 176 * (frame - 5) / 10;
			int y1 = 110 - 220 * (frame - 5) / 10;
			int x2 = 264 - 176 * (frame - 5) / 10;
			int y2 = 110 + 220 * (frame - 5) / 10;
			gfx.drawLine(x1, y1, x2, y2);
			scoreRow = 0;
			scoreValue = 0;
		}
		if (frame >= 15) {
			gfx.setColor(colors[2]);
			gfx.fillRect(0, 41, 176, 220);
		}
		if (frame >= 15) {
			gfx.setColor(colors[5]);
			gfx.drawRect(48, 12, frame < 20 ? 80 * (frame - 15) / 5 : 80, frame < 20 ? 16 * (frame - 15) / 5 : 16);
		}
		if (frame >= 20) {
			gfx.setColor(0);
			gfx.fillRect(5, 50, frame < 25 ? 166 * (frame - 20) / 5 : 166, frame < 25 ? 140 * (frame - 20) / 5 : 140);
			gfx.setColor(colors[5]);
			gfx.drawRect(5, 50, frame < 25 ? 166 * (frame - 20) / 5 : 166, frame < 25 ? 140 * (frame - 20) / 5 : 140);
			gfx.drawLine(0, 40, 176, 40);
		}
		if (frame >= 25) {
			gfx.setColor(0);
			gfx.fillRect(133, 198, frame < 30 ? 38 * (frame - 25) / 5 : 38, frame < 30 ? 16 * (frame - 25) / 5 : 16);
			gfx.setColor(colors[5]);
			gfx.drawRect(133, 198, frame < 30 ? 38 * (frame - 25) / 5 : 38, frame < 30 ? 16 * (frame - 25) / 5 : 16);
			gfx.drawLine(85, 50, 85, 190);
			gfx.drawLine(133, 50, 133, 190);
		}
		if (frame >= 30) {
			gfx.setColor(colors[5]);
			drawTextLines(texts[0], 0, 89, 21, colors[8], 3);
			drawTextLines(texts[11], 0, 38, 207, colors[10 - ((frameCounter & 1) << 1)], 3);
			// finishedRow carries the row just finished into this frame, so each row plays one tick.
			if (finishedRow != 0) {
				playSound(2, 1, 50, finishedRow);
				finishedRow = 0;
			}
			for (int i = 0; i < 8; i++) {
				drawTextLines(texts[statLabelIds[i]], 0, 9, statRowY[i], colors[8], 0);
				if (i >= 1 && i < 6) {
					drawString("" + statWeights[i], 0, 129, statRowY[i], colors[8], 8);
					drawTextLines(texts[10], 0, 105, statRowY[i], colors[8], 0);
				}
				if (i == 0) {
					drawString(stats[i] % 60 > 9
							? "" + stats[i] / 60 + ":" + stats[i] % 60
							: "" + stats[i] / 60 + ":0" + stats[i] % 60, 0, 129, statRowY[i], colors[8], 8);
				} else if (i == 6 && i <= scoreRow) {
					drawString("" + (1000 - stats[6]) * 100 / 1000 + "%", 0, 129, statRowY[i], colors[8], 8);
				} else if (i == 7 && i <= scoreRow) {
					drawString("" + stats[i] * 100 / 60 + "%", 0, 129, statRowY[i], colors[8], 8);
				} else if (i == scoreRow) {
					drawString("" + scoreValue, 0, 101, statRowY[i],
							stats[i] > 0 ? blendColor(colors[8], -65536, 100 * scoreValue / stats[i]) : colors[8], 8);
				} else if (i < scoreRow) {
					drawString("" + stats[i], 0, 101, statRowY[i], stats[i] > 0 ? -65536 : colors[8], 8);
				}
				if (i < scoreRow) {
					drawString("" + scores[i], 0, 167, statRowY[i], scores[i] < 0 ? -65536 : colors[8], 8);
				}
			}
			// Rows 1 to 5 count up by one per frame to their stat. Row 6 starts at its full value,
			// and rows 0 and 7 score at once.
			if (scoreRow < 8) {
				if (scoreRow != 0 && scoreRow < 7 && scoreValue < stats[scoreRow]) {
					scoreValue++;
				} else {
					if (scoreRow == 6) {
						scores[scoreRow] = statWeights[scoreRow] * (1000 - stats[scoreRow]) / 1000;
					} else if (scoreRow == 0) {
						scores[scoreRow] = 1000 - stats[scoreRow];
					} else if (scoreRow == 7) {
						scores[scoreRow] = stats[scoreRow] * 100 / 60 * 50 / 100;
						if (stats[5] == 0 && stats[7] == 60) {
							scores[scoreRow] *= 2;
						}
					} else {
						scores[scoreRow] = stats[scoreRow] * statWeights[scoreRow];
					}
					scoreRow++;
					finishedRow = scoreRow;
					scoreValue = scoreRow == 6 ? stats[scoreRow] : 0;
					if (scoreRow == 8) {
						totalScore = 0;
						for (int i = 0; i < 8; i++) {
							totalScore += scores[i];
						}
						if (totalScore < 0) {
							totalScore = 0;
						}
					}
				}
			} else if (scoreRow == 8) {
				drawTextLines(texts[9], 0, 129, 207, colors[8], 10);
				drawString("" + totalScore, 0, 167, 208, colors[10 - ((frameCounter & 1) << 1)], 10);
			}
		}
		// Frames 15 to 29: the black curtains open from the centre.
		if (frame >= 15 && frame < 30) {
			gfx.setColor(0);
			int x = 88 * (frame - 15) / 15;
			gfx.fillRect(0, 0, 88 - x, 220);
			gfx.fillRect(88 + x, 0, 176, 220);
			gfx.setColor(colors[10]);
			gfx.drawLine(88 - x, 0, 88 - x, 220);
			gfx.drawLine(88 + x, 0, 88 + x, 220);
		}
		return false;
	}

	public boolean drawHighScores(int frame) {
		if (frame == 1) {
			Font.setGraphics(gfx);
			gfx.setColor(-16777216);
			gfx.fillRect(0, 0, 176, 220);
		}
		if (pressedKeys != 0) {
			return true;
		}
		// frame - 1 makes frame 1 row 0; one row is drawn every 8 frames.
		frame--;
		if ((frame & 7) == 0 && frame >> 3 < levelScores.length) {
			int row = frame >> 3;
			// Slot 7 holds the total, and the first unplayed level ends the list early.
			if (row < levelScores.length - 1 && levelScores[row] != 65535) {
				playSound(2, 1, 50, 1);
				drawString("" + new String(texts[16])
						+ (row + 1 < 10 ? "0" + (row + 1) : "" + (row + 1)), 0, 44,
						110 + (row - levelScores.length / 2 - 1) * glyphMetrics[0][1], colors[6], 32);
				drawString("" + levelScores[row], 0, 132,
						110 + (row - levelScores.length / 2 - 1) * glyphMetrics[0][1], colors[10], 40);
			} else if (levelScores[levelScores.length - 1] == 0) {
				sprites[25].setPalette(1);
				drawTextLines(texts[32], 1, 88, 110, textColor, 3);
				// Jumping frameCounter to 8 << 4 = 128 skips ahead, so the prompt texts[33] is
				// drawn from the next frame.
				frameCounter = levelScores.length << 4;
			} else {
				playSound(0, 1, 100, 1);
				sprites[25].setPalette(0);
				drawString(new String(texts[25]) + levelScores[levelScores.length - 1], 1, 88,
						110 + (row - levelScores.length / 2 + 1) * glyphMetrics[0][1], textColor, 17);
				frameCounter = levelScores.length << 4;
			}
			return false;
		}
		if (frame >> 4 >= levelScores.length) {
			drawTextLines(texts[33], 0, 88, 220, colors[5], 33);
		}
		return false;
	}

	/**
	 * Credits pages: each line slides in, holds and slides out. Returns true after
	 * the last page or when a key is pressed.
	 */
	public boolean drawCredits(int frame) {
		int step = frame;
		// Keys are ignored for the first 15 frames.
		if (step > 15 && pressedKeys != 0) {
			return true;
		}
		if (step == 1) {
			// Images are allocated once for the longest page (10 lines), counted in creditsPageStart
			// before it holds the frame on which the current page started.
			creditsPageStart = 0;
			for (int j = 0; j < creditsTable.length >> 1; j++) {
				if (creditsTable[(j << 1) + 1] > creditsPageStart) {
					creditsPageStart = creditsTable[(j << 1) + 1];
				}
			}
			creditsImages = new Image[creditsPageStart];
			for (int j = 0; j < creditsPageStart; j++) {
				creditsImages[j] = Image.createImage(176, glyphMetrics[0][1]);
			}
			creditsPageStart = 1;
			creditsIndex = 0;
			loadTexts(12);
			Font.setGraphics(gfx);
			gfx.setColor(-16777216);
			gfx.setClip(0, 0, 176, 220);
			gfx.clipRect(0, 0, 176, 220);
			gfx.fillRect(0, 0, 176, 220);
		}
		int count = creditsImages.length;
		// On a page's first frame its lines are drawn into the line images.
		if (step == creditsPageStart) {
			byte lines = creditsTable[(creditsIndex << 1) + 1];
			for (int j = 0; j < lines; j++) {
				Font.setGraphics(creditsImages[j].getGraphics());
				Font.graphics.setColor(-16777216);
				Font.graphics.fillRect(0, 0, 176, 220);
				int color = colors[6];
				for (int k = 0; k < creditsHighlight.length; k++) {
					if (creditsTable[creditsIndex << 1] + j == creditsHighlight[k]) {
						color = colors[10];
						break;
					}
				}
				// Text id 2 gets the application's MIDlet-Version property appended.
				if (creditsTable[creditsIndex << 1] + j == 2) {
					drawString(new String(texts[creditsTable[creditsIndex << 1] + j])
							+ cMIDlet.instance.getAppProperty("MIDlet-Version"), 0, 88, 0, color, 1);
				} else {
					drawTextLines(texts[creditsTable[creditsIndex << 1] + j], 0, 88, 0, color, 1);
				}
			}
		}
		gfx.setColor(-16777216);
		gfx.fillRect(0, 0, 176, 220);
		byte lines = creditsTable[(creditsIndex << 1) + 1];
		for (int j = 0; j < lines; j++) {
			// With 10 images the span is 25: each line slides in for 25 frames, holds for 25 and
			// slides out for 25, starting 5 frames after the line before it. The offset is d * d /
			// 625 with d = frames left * 13, since isqrt(176) = 13: with 25 frames left it is 325
			// * 325 / 625 = 169 pixels. Even lines come from the left, odd lines from the right.
			if (step >= creditsPageStart && step < creditsPageStart + 5 * count / 2) {
				int d = (creditsPageStart + 5 * count / 2 - step) * isqrt(176L);
				int span = 5 * count / 2;
				gfx.drawImage(creditsImages[j], 88 + d * d / (span * span) * ((j & 1) == 0 ? -1 : 1),
						110 + (j - (lines >> 1)) * glyphMetrics[0][1], 17);
			} else if (step >= creditsPageStart + 5 * count / 2 && step < creditsPageStart + 5 * count / 2 + 5 * count / 2) {
				gfx.drawImage(creditsImages[j], 88, 110 + (j - (lines >> 1)) * glyphMetrics[0][1], 17);
			} else if (step >= creditsPageStart + 5 * count / 2 + 5 * count / 2
					&& step < creditsPageStart + 5 * count / 2 + 5 * count / 2 + 5 * count / 2) {
				int d = (step - (creditsPageStart + 5 * count / 2 + 5 * count / 2)) * isqrt(176L);
				int span = 5 * count / 2;
				gfx.drawImage(creditsImages[j], 88 - d * d / (span * span) * ((j & 1) == 0 ? -1 : 1),
						110 + (j - (lines >> 1)) * glyphMetrics[0][1], 17);
			} else if (j == lines - 1 && step >= creditsPageStart + 5 * count / 2 + 5 * count / 2 + 5 * count / 2) {
				if (++creditsIndex >= creditsTable.length >> 1) {
					return true;
				}
				creditsPageStart = frame + 1;
				return false;
			}
			step -= 5;
		}
		Font.setGraphics(gfx);
		drawTextLines(texts[43], 0, 176, 220, -16773120, 40);
		hudSprite.sheet.setPalette(0);
		hudSprite.setAction(11);
		hudSprite.setPosition(1024, 56320);
		hudSprite.drawOffset(0, 0);
		gfx.setColor(0);
		gfx.fillRect(0, 208, 20, 8);
		return false;
	}

	/**
	 * Fades the three lines of the ending text in one by one, then out again.
	 */
	public boolean drawEnding(int frame) {
		if (frame == 1) {
			loadTexts(13);
			Font.setGraphics(gfx);
			gfx.setColor(-16777216);
			gfx.fillRect(0, 0, 176, 220);
		}
		// A key before frame 128 jumps to 127, so all three lines show in full next frame; a key
		// from 128 on ends the ending.
		if (pressedKeys != 0) {
			if (frame >= 128) {
				return true;
			}
			frameCounter = 127;
		}
		// Frames 1 to 47 fade in one line per 16 frames: at 16 and 32 the finished lines are drawn
		// in full and stateStep moves on.
		if (frame < 48) {
			if (frame % 16 == 0) {
				stateStep++;
				for (int i = 0; i < stateStep; i++) {
					drawTextLines(texts[i], 0, 88, 110 - glyphMetrics[0][1] * (1 - i), colors[10], 1);
				}
			} else {
				drawTextLines(texts[stateStep], 0, 88, 110 - glyphMetrics[0][1] * (1 - stateStep),
						blendColor(-16777216, colors[10], 100 * (frame % 16) / 16), 1);
			}
		}
		if (frame == 128) {
			stateStep = 0;
			for (int i = 0; i < 3; i++) {
				drawTextLines(texts[i], 0, 88, 110 - glyphMetrics[0][1] * (1 - i), colors[10], 1);
			}
		}
		// Frames 129 to 175 fade the lines out in the same order, clearing the screen at 144 and
		// 160 and redrawing the lines still left.
		if (frame > 128 && frame < 176) {
			if (frame % 16 == 0) {
				gfx.setColor(-16777216);
				gfx.fillRect(0, 0, 176, 220);
				stateStep++;
				for (int i = stateStep; i < 3; i++) {
					drawTextLines(texts[i], 0, 88, 110 - glyphMetrics[0][1] * (1 - i), colors[10], 1);
				}
			} else {
				drawTextLines(texts[stateStep], 0, 88, 110 - glyphMetrics[0][1] * (1 - stateStep),
						blendColor(colors[10], -16777216, 100 * (frame % 16) / 16), 1);
			}
		}
		if (frame > 176) {
			return true;
		}
		return false;
	}

	public boolean drawHelp(int frame) {
		if (frame == 1 || pressedKeys != 0) {
			if (frame == 1) {
				for (int k = 2; k >= 0; k--) {
					activeSprites[k] = null;
				}
				trailMarks = null;
				trailMarks = new int[16][];
				for (int k = 0; k < 16; k++) {
					trailMarks[k] = null;
					trailMarks[k] = new int[4];
					trailMarks[k][0] = 0;
				}
			}
			// Right or soft key 0x400000 moves forward and left or 0x200000 moves back, within
			// pages 0 to 7. A real page change resets frameCounter, so the runners are created
			// again with the page's action.
			if ((pressedKeys & KEY_RIGHT) != 0 || (pressedKeys & 0x400000) != 0) {
				if (++menuCursor >= 8) {
					menuCursor = 7;
				} else {
					frameCounter = 0;
				}
			}
			if ((pressedKeys & KEY_LEFT) != 0 || (pressedKeys & 0x200000) != 0) {
				if (--menuCursor < 0) {
					menuCursor = 0;
				} else {
					frameCounter = 0;
				}
			}
			if ((pressedKeys & KEY_FIRE) != 0) {
				return true;
			}
			// The page text is wrapped to 126x90, rendered centred into backBuffer, and drawn each
			// frame below.
			renderTextImage(wrapText(texts[37 + menuCursor], 0, 126, 90), 0, colors[10], 0, 1);
			gfx.setColor(-16777216);
			gfx.setClip(0, 0, 176, 220);
			gfx.clipRect(0, 0, 176, 220);
			gfx.fillRect(0, 0, 176, 220);
			if (menuCursor != 0) {
				drawTextLines(texts[34], 0, 0, 220, colors[6], 32);
			}
			drawTextLines(texts[36], 0, 88, 220, colors[6], 33);
			if (menuCursor != 7) {
				drawTextLines(texts[35], 0, 176, 220, colors[6], 40);
			}
		}
		gfx.setColor(-16777216);
		gfx.setClip(0, 0, 176, 220);
		gfx.clipRect(0, 0, 176, 200);
		gfx.fillRect(0, 0, 176, 200);
		gfx.drawImage(backBuffer, 88, 20, 17);
		// Frames 2, 4 and 6 create the runners, with the action of this page.
		if (frame <= 6 && frame % 2 == 0) {
			activeSprites[frame / 2 - 1] = new Sprite(sprites[0], 7, new int[]{frame / 2 - 1, 158, 182, 0, helpRunnerActions[menuCursor], frame / 2}, -1);
		}
		// trailMarks holds 16 marks as (active, x, y, life). Lives 12 and 11 draw white dashes
		// 6 and 12 pixels wide from dashWidths; lives 10 to 1 draw colors[life], fading to
		// black. Looping life upward means a mark decremented in this pass cannot match again in
		// the same frame.
		for (int j = 0; j < 13; j++) {
			for (int k = 0; k < 16; k++) {
				if (trailMarks[k][3] == j && trailMarks[k][0] == 1) {
					if (trailMarks[k][3] > 10) {
						gfx.setColor(-1);
						gfx.fillRect(trailMarks[k][1] - dashWidths[12 - trailMarks[k][3]] / 2, trailMarks[k][2],
								dashWidths[12 - trailMarks[k][3]], 1);
					} else {
						gfx.setColor(colors[trailMarks[k][3]]);
						gfx.fillRect(trailMarks[k][1] - Sprite.tileWidth / 2, trailMarks[k][2], Sprite.tileWidth, 1);
					}
					trailMarks[k][3]--;
					if (trailMarks[k][3] == 0) {
						trailMarks[k][0] = 0;
					}
				}
			}
		}
		for (int j = 2; j >= 0; j--) {
			if (activeSprites[j] != null) {
				activeSprites[j].update();
				// While the lead runner has moveState 0 and flag 0x200 clear, each frame it leaves
				// a mark in the first free slot under its feet.
				if (j == 0 && activeSprites[j].moveState == 0 && (activeSprites[j].flags & 0x200) == 0) {
					for (int k = 0; k < 16; k++) {
						if (trailMarks[k][0] == 0) {
							bounds = activeSprites[j].getBounds();
							int sy = (activeSprites[j].posY >> 8) + 1;
							int sx = bounds[0] + (bounds[2] - bounds[0]) / 2;
							// Snaps x to the tile grid: 37 with 8-pixel tiles gives 32.
							sx = sx / Sprite.tileWidth * Sprite.tileWidth;
							trailMarks[k][0] = 1;
							trailMarks[k][3] = 12;
							trailMarks[k][1] = sx;
							trailMarks[k][2] = sy;
							break;
						}
					}
				}
				activeSprites[j].render(0, 0);
				activeSprites[j].children[0].render(0, 0);
				activeSprites[j].finishFrame();
			}
		}
		return false;
	}

	public void drawLevelTitle() {
		// Levels 3 and 4 play clip 23, levels 5 and 6 clip 25, the others clip 22.
		if (levelIndex >= 3 && levelIndex < 5) {
			playSoundIfEnabled(23, 1, 100);
		} else if (levelIndex >= 5 && levelIndex < 7) {
			playSoundIfEnabled(25, 1, 100);
		} else {
			playSoundIfEnabled(22, 1, 100);
		}
		loadTexts(9);
		gfx.setColor(0);
		gfx.setClip(0, 0, 176, 220);
		gfx.fillRect(0, 0, 176, 220);
		gfx.setColor(colors[1]);
		gfx.fillRect(0, 0, 176, 55);
		gfx.fillRect(0, 165, 176, 55);
		gfx.setColor(colors[10]);
		gfx.drawLine(0, 55, 176, 55);
		gfx.drawLine(0, 165, 176, 165);
		sprites[25].setPalette(0);
		drawTextLines(texts[31], 0, 0, 0, colors[5], 20);
		drawString(new String(texts[16]) + (levelIndex + 1 < 10 ? "0" + (levelIndex + 1) : "" + (levelIndex + 1)),
				1, 88, 108, textColor, 33);
		// The level's name is texts[17 + levelIndex] of the menu texts.
		drawTextLines(texts[17 + levelIndex], 0, 90, 110, colors[10], 17);
	}

	public void loadSpriteData() {
		if (sprites == null) {
			sprites = new Font[27];
		}
		if (activeSprites == null) {
			activeSprites = new Sprite[64];
		}
		loadResource("/sprites.pak");
		seekResource(0);
		// The 24 sheets are read one after another from a single stream opened at entry 0, so the
		// pak's entries must be in sheet order.
		for (int i = 0; i < 24; i++) {
			sprites[i] = new Font();
			sprites[i].load(resourceStream);
		}
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		System.gc();
		// The HUD draws with sheet 16.
		hudSprite = new Sprite(sprites[16], -1, null, -1);
	}

	public void loadFontData() {
		if (sprites == null) {
			sprites = new Font[27];
		}
		if (activeSprites == null) {
			activeSprites = new Sprite[64];
		}
		loadResource("/sprites_fonts.pak");
		seekResource(0);
		// The three glyph sheets go to slots 24 to 26, where drawTextLines looks for them.
		for (int i = 0; i < 3; i++) {
			sprites[24 + i] = new Font();
			sprites[24 + i].load(resourceStream);
		}
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Loads one of the two tileset slots needed for the active level.
	 */
	public void loadTileset(int slot) {
		try {
			byte tilesetId;
			if (slot == 0) {
				tilesetId = tilesetId0;
			} else {
				tilesetId = tilesetId1;
			}
			if (tilesets == null) {
				tilesets = new Font[2];
			}
			// A slot is skipped when its id is -1 or the level has fewer layers than the slot
			// number.
			if (tilesetId == -1 || slot >= level.layers.length) {
				return;
			}
			System.out.println("--------111");
			loadResource("/tilesets.pak");
			System.out.println("--------222");
			seekResource(tilesetId);
			tilesets[slot] = new Font();
			tilesets[slot].load(resourceStream);
			byte palette;
			if (slot == 0) {
				palette = tilesetPalette0;
			} else {
				palette = tilesetPalette1;
			}
			tilesets[slot].setPalette(palette);
			try {
				resourceStream.close();
				resourceStream = null;
			} catch (Exception e) {
			}
			resourceStream = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the current level's script entries: each entry spawns an object,
	 * runs an event or stores an event script.
	 */
	public void loadScripts() {
		int bytesConsumed = 0;
		int[] args = new int[16];
		// Sprites read the tile size from static fields, so they are set from the level before any
		// sprite is created.
		Sprite.tileWidth = level.tileWidth;
		Sprite.tileHeight = level.tileHeight;
		scriptCount = 0;
		if (scripts == null) {
			scripts = new short[200][];
		} else {
			scriptCount = 0;
			for (int i = 0; i < 200; i++) {
				scripts[i] = null;
			}
			System.gc();
		}
		if (spriteSlots != null) {
			for (int layer = 0; layer < 4; layer++) {
				for (int i = 0; i < 64; i++) {
					spriteSlots[layer][i] = null;
				}
			}
			System.gc();
		}
		loadResource("/scripts.pak");
		seekResource(levelIndex);
		try {
			// Each record is a length byte L counting 16-bit words, then L big-endian words, the
			// first being the opcode: L = 3 takes 7 bytes and gives two arguments.
			while (bytesConsumed < resourceSizes[levelIndex]) {
				fillArray(args, 0, null);
				int len = resourceStream.read() & 0xff;
				bytesConsumed += (len << 1) + 1;
				int opcode = ((resourceStream.read() & 0xff) << 8) + (resourceStream.read() & 0xff);
				len--;
				for (int i = 0; i < len; i++) {
					args[i] = ((resourceStream.read() & 0xff) << 8) + (resourceStream.read() & 0xff);
					if ((args[i] & 0x8000) != 0) {
						// Equals v - 65536, so 0xFFFF becomes -1.
						args[i] = -(65535 - (args[i] - 1));
					}
				}
				switch (opcode) {
					case 1: {
						Sprite spr = new Sprite(sprites[0], -1, null, -1);
						// After a checkpoint the player spawns from the checkpoint script's words,
						// with word 0 replaced by this record's first argument.
						if (checkpoint == null) {
							spr.init(opcode, args);
						} else {
							checkpoint[0] = args[0];
							spr.init(opcode, checkpoint);
						}
						// The player goes to layer 1, its first child to layer 1 and its second
						// child to layer 3.
						registerSprite(spr, 1);
						registerSprite(spr.children[0], 1);
						registerSprite(spr.children[1], 3);
						player = spr;
						break;
					}

					case 2:
						new Sprite(sprites[2], opcode, args, 2);
						break;

					case 5:
						new Sprite(sprites[5], opcode, args, 2);
						break;

					case 6:
						// Ops 6 and 55 take the sheet number from args[4]; op 6 also takes the
						// last constructor argument from args[3].
						new Sprite(sprites[args[4]], opcode, args, args[3]);
						break;

					case 10:
						new Sprite(null, opcode, args, 0);
						break;

					case 11:
						new Sprite(null, opcode, args, 1);
						break;

					case 12:
						new Sprite(null, opcode, args, 1);
						break;

					case 50:
						new Sprite(null, opcode, args, 2);
						break;

					case 51:
						new Sprite(sprites[5], opcode, args, 2);
						break;

					case 52:
					case 53:
					case 54:
						new Sprite(sprites[5], opcode, args, 0);
						break;

					case 55:
						new Sprite(sprites[args[4]], opcode, args, 0);
						break;

					case 56:
						new Sprite(sprites[18], opcode, args, 2);
						break;

					case 99: {
						// An event that loads a sound reads sounds.pak over this pak: the header is
						// read again and this stream, just after the entry, goes on.
						InputStream in = resourceStream;
						runEvent(args[0], null);
						if (resourceStream != in) {
							loadResource("/scripts.pak");
							resourceStream = in;
						}
						break;
					}

					case 100: {
						// Op 100 stores an event script: args[0] is its id and the remaining words
						// are the script. scriptCount rises so runEvent treats the id as a script.
						len--;
						scripts[args[0]] = new short[len];
						if (scriptCount < args[0] + 1) {
							scriptCount = args[0] + 1;
						}
						for (int i = 0; i < len; i++) {
							scripts[args[0]][i] = (short) args[i + 1];
						}
						break;
					}

					default:
						break;
				}
			}
		} catch (Exception e) {
		}
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		System.gc();
	}

	public void loadLevel() {
		level = new Level();
		// Level 2 reads bytes 6 to 8 of levelPakTable, 2, 0 and 2: entry 0 of "/levels_02.pak",
		// passing 2 to Level.load.
		loadResource("/levels_0" + levelPakTable[levelIndex * 3] + ".pak");
		seekResource(levelPakTable[levelIndex * 3 + 1]);
		level.load(resourceStream, levelPakTable[levelIndex * 3 + 2], 1L);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		// The view is drawn at screen offset (4, 20), inside the HUD strips and side borders.
		level.offsetX = 4;
		level.offsetY = 20;
	}

	/**
	 * Clears everything a level run leaves behind. With resetScores the floors, checkpoint, stats
	 * and backup are zeroed as well.
	 */
	public void resetLevelState(boolean resetScores) {
		cameraY = 0;
		cameraX = 0;
		alertMeter = 0;
		flashTimer = 0;
		overdrive = false;
		alarmOn = false;
		level = null;
		tilesets = null;
		backBuffer = null;
		hudVisible = true;
		spriteSlots = null;
		scripts = null;
		for (int i = 0; i < 64; i++) {
			activeSprites[i] = null;
		}
		runEvent(1003, null);
		for (int i = 0; i < hudCache.length; i++) {
			hudCache[i] = -1;
		}
		if (resetScores) {
			sightFloor = 0;
			bodyFloor = 0;
			checkpoint = null;
			for (int i = 0; i < 9; i++) {
				statsBackup[i] = stats[i] = 0;
			}
		} else {
			// Without a full reset, sightFloor loses an eighth (800 becomes 700) and stats come
			// back from the checkpoint backup.
			sightFloor -= sightFloor >> 3;
			for (int i = 0; i < 9; i++) {
				stats[i] = statsBackup[i];
			}
		}
		// Drops this level's action sets so phase 0 of the next load reads them again.
		Sprite.actionData[1 + levelIndex] = null;
		Sprite.actionData[8 + levelIndex] = null;
		Sprite.actionData[15 + levelIndex] = null;
		Sprite.actionData[36 + levelIndex] = null;
		Sprite.actionData[22 + levelIndex] = null;
		System.gc();
	}

	public boolean runLevelPhase(int phase) {
		System.out.println("-------------current level: " + levelIndex);
		switch (phase) {
			// Entry 0 of actions.pak is shared; then come six groups of seven entries, one per
			// level, starting at 1, 8, 15, 22, 29 and 36, which fills the 43 slots of actionData.
			// Entries of size 1 or less are empty and skipped.
			case 0: {
				loadResource("/actions.pak");
				seekResource(1 + levelIndex);
				Sprite.loadActions(resourceStream, 1 + levelIndex);
				try {
					resourceStream.close();
					resourceStream = null;
				} catch (Exception e) {
				}
				if (resourceSizes[8 + levelIndex] > 1) {
					seekResource(8 + levelIndex);
					Sprite.loadActions(resourceStream, 8 + levelIndex);
					try {
						resourceStream.close();
						resourceStream = null;
					} catch (Exception e) {
					}
				}
				if (resourceSizes[15 + levelIndex] > 1) {
					seekResource(15 + levelIndex);
					Sprite.loadActions(resourceStream, 15 + levelIndex);
					try {
						resourceStream.close();
						resourceStream = null;
					} catch (Exception e) {
					}
				}
				if (resourceSizes[22 + levelIndex] > 1) {
					seekResource(22 + levelIndex);
					Sprite.loadActions(resourceStream, 22 + levelIndex);
					try {
						resourceStream.close();
						resourceStream = null;
					} catch (Exception e) {
					}
				}
				if (resourceSizes[29 + levelIndex] > 1) {
					seekResource(29 + levelIndex);
					Sprite.loadActions(resourceStream, 29 + levelIndex);
					try {
						resourceStream.close();
						resourceStream = null;
					} catch (Exception e) {
					}
				}
				if (resourceSizes[36 + levelIndex] > 1) {
					seekResource(36 + levelIndex);
					Sprite.loadActions(resourceStream, 36 + levelIndex);
					try {
						resourceStream.close();
						resourceStream = null;
					} catch (Exception e) {
					}
				}
				break;
			}

			case 1:
				// Tileset ids and palettes are reset before loadLevel, so a slot not set again
				// stays empty.
				tilesetId0 = -1;
				tilesetId1 = -1;
				tilesetPalette0 = -1;
				tilesetPalette1 = -1;
				loadLevel();
				break;

			case 2:
				// Levels 3 and 4 take their first tileset palette from moveTable.
				if (levelIndex == 3 || levelIndex == 4) {
					tilesetPalette0 = moveTable[(levelIndex << 2) + 2];
				}
				loadTileset(0);
				break;

			case 3:
				loadTileset(1);
				break;

			case 4:
				try {
					level.init(168, 180, tilesets);
				} catch (Exception e) {
				}
				break;

			case 5:
				loadScripts();
				loadTexts(levelIndex);
				// Moves the camera onto the player before the first play frame.
				clampCamera();
				return true;

			default:
				break;
		}
		return false;
	}

	/**
	 * Prepares a retry. Unlike resetLevelState it keeps the loaded tilesets, so startLevelNow can
	 * reuse them.
	 */
	public void resetAfterFail() {
		cameraY = 0;
		cameraX = 0;
		alertMeter = 0;
		flashTimer = 0;
		overdrive = false;
		alarmOn = false;
		level = null;
		backBuffer = null;
		hudVisible = true;
		spriteSlots = null;
		scripts = null;
		// A retry halves sightFloor and bodyFloor and keeps the loaded tilesets. Stats are
		// restored except stats[5], which the caller increments.
		sightFloor >>= 1;
		bodyFloor >>= 1;
		runEvent(1003, null);
		for (int i = 0; i < hudCache.length; i++) {
			hudCache[i] = -1;
		}
		for (int i = 0; i < 9; i++) {
			if (i != 5) {
				stats[i] = statsBackup[i];
			}
		}
	}

	/**
	 * Loads the whole level in one frame, reusing the tilesets kept by resetAfterFail.
	 */
	public void startLevelNow() {
		loadLevel();
		level.init(168, 180, tilesets);
		loadScripts();
		loadTexts(levelIndex);
		clampCamera();
		System.gc();
	}

	public void loadFonts() {
		glyphIndex = new short[3][];
		glyphMetrics = new short[3][3];
		loadResource("/fonts.pak");
		seekResource(0);
		int font = 0;
		try {
			// Per font: glyph count, size of the code table (highest code plus one), three
			// metrics, then the character code of each glyph in glyph order. Codes that are not
			// listed map to glyph 0.
			for (; font < 3; font++) {
				short glyphCount = (short) ((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8));
				glyphIndex[font] = new short[((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8)) + 1];
				for (short m = 0; m < 3; m++) {
					glyphMetrics[font][m] = (short) ((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8));
				}
				for (short g = 0; g < glyphCount; g++) {
					glyphIndex[font][(resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8)] = g;
				}
			}
		} catch (Exception e) {
		}
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		System.gc();
	}

	public void loadTexts(int scriptId) {
		loadResource("/texts.pak");
		seekResource(scriptId);
		// An entry holds a 16-bit count, a 16-bit length per string, then the string bytes one
		// after another.
		try {
			short entryCount = (short) ((resourceStream.read() & 0xff) | ((resourceStream
					.read() & 0xff) << 8));
			texts = new byte[entryCount][];
			short[] lengths = new short[entryCount];
			for (int m = 0; m < entryCount; m++) {
				lengths[m] = (short) ((resourceStream.read() & 0xff)
						| ((resourceStream.read() & 0xff) << 8));
			}
			for (int m = 0; m < entryCount; m++) {
				byte[] s = new byte[lengths[m]];
				resourceStream.read(s);
				texts[m] = s;
			}
		} catch (Exception e) {
		}
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		System.gc();
	}

	public void loadDialogs(int scriptId) {
		loadResource("/dialogs.pak");
		seekResource(scriptId);
		try {
			short entryCount = (short) ((resourceStream.read() & 0xff) | ((resourceStream
					.read() & 0xff) << 8));
			// An entry holds a 16-bit count followed by three bytes per dialog row.
			dialogs = new byte[entryCount][3];
			for (int m = 0; m < entryCount; m++) {
				dialogs[m][0] = (byte) resourceStream.read();
				dialogs[m][1] = (byte) resourceStream.read();
				dialogs[m][2] = (byte) resourceStream.read();
			}
		} catch (Exception e) {
		}
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Puts a sprite into the first free slot of the given layer.
	 */
	public static void registerSprite(Sprite o, int layer) {
		int i;
		if (layer > 4) {
			return;
		}
		if (spriteSlots == null) {
			spriteSlots = new Sprite[4][];
			i = 0;
			while (i < 4) {
				spriteSlots[i] = new Sprite[64];
				i++;
			}
		}
		i = 0;
		// A layer with all 64 slots taken drops the sprite without notice.
		while (i < 64) {
			if (spriteSlots[layer][i] == null) {
				spriteSlots[layer][i] = o;
				break;
			}
			i++;
		}
	}

	/**
	 * Linear scan for a registered sprite with the given id across all layers.
	 */
	public static Sprite findSpriteById(int id) {
		// Returns the first match, searching layer by layer from slot 0.
		for (int layer = 0; layer < 4; layer++) {
			Sprite[] arr = spriteSlots[layer];
			for (int i = 0; i < 64; i++) {
				if ((arr[i] != null) && (arr[i].id == id)) {
					return arr[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first other active sprite with one of the given flags whose bounds overlap the sprite's.
	 */
	public static Sprite findOverlap(Sprite sprite, int typeMask) {
		int i;
		int[] b;
		b = sprite.getBounds();
		for (i = 0; i < activeCount; i++) {
			if (activeSprites[i] != null && (activeSprites[i].flags & typeMask) != 0 && activeSprites[i] != sprite
					&& activeSprites[i].intersects(b)) {
				return activeSprites[i];
			}
		}
		return null;
	}

	public static void unregisterSprite(Sprite o) {
		int i;
		int j;
		j = 0;
		// Clears the first occurrence of the sprite in each layer.
		while (j < 4) {
			i = 0;
			while (i < 64) {
				if (spriteSlots[j][i] == o) {
					spriteSlots[j][i] = null;
					break;
				}
				i++;
			}
			j++;
		}
	}

	public void collectVisibleSprites() {
		// Visible rectangle in pixels, as the sprite bounds tests use it.
		int[] aabb = new int[]{level.viewX, level.viewY, level.viewX + 168, level.viewY + 180};
		int i;
		// Clears the previous frame's list before rebuilding it.
		for (i = 0; i < activeCount; i++) {
			activeSprites[i] = null;
		}
		activeCount = 0;
		bodyFloor = 0;
		for (int layer = 0; layer < 4; layer++) {
			Sprite[] spritesOfLayer = spriteSlots[layer];
			for (i = 0; i < 64; i++) {
				if (spritesOfLayer[i] != null) {
					if ((spritesOfLayer[i]).intersects(aabb)) {
						spritesOfLayer[i].flags |= 4;
					} else {
						spritesOfLayer[i].flags &= ~4;
					}
					// Type 9 sprites count as visible only when wholly inside the view.
					if (spritesOfLayer[i].type == 9 && !spritesOfLayer[i].isInside(aabb)) {
						spritesOfLayer[i].flags &= ~4;
					}
					if ((spritesOfLayer[i].type == 2) && ((spritesOfLayer[i].flags & 1) != 0)) {
						// bodyFloor is rebuilt from scratch: each type-2 sprite with flag 1 adds
						// alertValues >> shift. On level 0 that is 250 >> 2 = 62, or 250 >> 5 = 7
						// with flag 8.
						bodyFloor += alertValues[levelIndex]
								>> ((spritesOfLayer[i].flags & 8) == 0
								? bodyShift[levelIndex]
								: hiddenBodyShift[levelIndex]);
					}
					// Sprites on screen (flag 4) or with flag 0x100 join the list, so flag 0x100
					// keeps a sprite updated while off screen.
					if ((spritesOfLayer[i].flags & 0x104) != 0) {
						activeSprites[(activeCount++)] = spritesOfLayer[i];
					}
				}
			}
		}
	}

	/**
	 * Runs an event: ids at or above scriptCount are built-in events, lower ids
	 * run the level's scripts.
	 */
	public static void runEvent(int n, Sprite self) {
		// Built-in events: 1000 level finished, 1001 player dead, 1002 alarm check, 1003 stop
		// audio, 1004 full meter, 1005 player effect.
		if (n >= scriptCount) {
			switch (n) {
				case 1000:
					// A repeat call is ignored so the exit timer in frameCounter is not restarted.
					if (stateStep == 1000) {
						return;
					}
					stateStep = 1000;
					frameCounter = 0;
					break;

				case 1001:
					if (stateStep == 1001) {
						return;
					}
					stateStep = 1001;
					// Energy is set to 0 so the HUD and the results screen show an empty bar.
					player.energy = 0;
					frameCounter = 0;
					break;

				case 1004:
					// Adds a full meter before the alarm check. raiseAlert caps alertMeter at 1000 and
					// enters overdrive when it exceeds that.
					alertMeter += 1000;
					// falls through
				case 1002:
					raiseAlert(player, 3);
					break;

				case 1003:
					Font.setGraphics(gfx);
					stopPlayers();
					break;

				case 1005:
					player.applyEffect(60, 0, 0);
					break;

				default:
					break;
			}
			return;
		}
		short[] scr = scripts[n];
		int i;
		if (scr == null) {
			return;
		}
		// Word 0 of a script is its operation; the words after it are its arguments.
		switch (scr[0]) {
			case 0:
				// Op 0 runs the listed event ids in order, and they may be scripts themselves.
				for (i = 0; i < scr[1]; i++) {
					runEvent(scr[2 + i], self);
				}
				break;

			case 3: {
				Sprite w = findSpriteById(scr[1]);
				if (w != null) {
					player = w;
				}
			}
				// falls through
			case 1:
				level.layers[level.layers.length - 1].setup(scr[1], scr[2], scr[3], scr[4], scr[5], scr[6]);
				level.dirty = true;
				break;

			case 2:
				// Op 2 is a checkpoint: the whole script is copied for the next spawn and the
				// stats are backed up.
				if (checkpoint == null) {
					checkpoint = new int[16];
				}
				for (i = 0; i < scr.length; i++) {
					checkpoint[i] = scr[i];
				}
				for (i = 0; i < statsBackup.length; i++) {
					statsBackup[i] = stats[i];
				}
				break;

			case 4:
				// Op 4 with target 0 controls the HUD (0 show, 1 hide, 2 toggle). Otherwise it
				// sets, clears or toggles bit 0 of every registered sprite with that id, and an
				// extra word is ORed into the flags.
				if (scr[1] == 0) {
					switch (scr[2]) {
						case 0:
							hudVisible = true;
							return;

						case 1:
							hudVisible = false;
							return;

						case 2:
							hudVisible = !hudVisible;
							return;

						default:
							return;
					}
				}
				for (int layer = 0; layer < 4; layer++) {
					Sprite[] spritesOfLayer = spriteSlots[layer];
					for (i = 0; i < 64; i++) {
						Sprite s = spritesOfLayer[i];
						if ((s != null) && (s.id == scr[1])) {
							if (scr[2] == 0) {
								s.flags &= ~1;
							}
							if (scr[2] == 1) {
								s.flags |= 1;
							}
							if (scr[2] == 2) {
								s.flags = (s.flags & ~1) | ((s.flags ^ 1) & 1);
							}
							if (scr.length > 3) {
								s.flags |= scr[3];
							}
						}
					}
				}
				break;

			case 5: {
				Sprite w = findSpriteById(scr[1]);
				if (w != null) {
					w.actionIndex = -1;
					w.setAction(scr[2]);
				}
				break;
			}

			case 6:
				for (i = 0; i < 2; i++) {
					// Op 6 rounds both points down to the tile grid before copying a block; the
					// rounded values are written back into the script.
					scr[1 + (i << 1)] = (short) (scr[1 + (i << 1)] / level.tileWidth * level.tileWidth);
					scr[2 + (i << 1)] = (short) (scr[2 + (i << 1)] / level.tileHeight * level.tileHeight);
				}
				level.copyBlock(scr[1], scr[2], scr[3], scr[4]);
				break;

			case 7:
				scr[1] = (short) (scr[1] / level.tileWidth * level.tileWidth);
				scr[2] = (short) (scr[2] / level.tileHeight * level.tileHeight);
				// Op 7 places the camera at a tile-aligned point.
				cameraX = scr[1] << 8;
				cameraY = scr[2] << 8;
				break;

			case 8: {
				// Op 8 creates a type-2 sprite from the script's words.
				int[] dat = new int[scr.length];
				for (i = 0; i < scr.length; i++) {
					dat[i] = scr[i];
				}
				new Sprite(sprites[2], 2, dat, 2);
				break;
			}

			case 10:
				runEvent(1003, null);
				// Op 10 stops audio, plays a clip and clears all keys.
				playSoundIfEnabled(scr[1], scr[2], scr[3]);
				queuedKeys = 0;
				heldKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				prevKeys = 0;
				break;

			case 11:
				playSound(scr[1], scr[2], scr[3], 4);
				break;

			case 20: {
				if (!vibrationOn) {
					break;
				}
				// A previous floating text has its area marked dirty before it is replaced, in the
				// same way renderWorld removes it when it expires.
				if (backBuffer != null) {
					drawX += level.viewX - 4;
					drawY += level.viewY - 20;
					if ((anchor & 1) != 0) {
						drawX -= backBuffer.getWidth() >> 1;
					} else if ((anchor & 8) != 0) {
						drawX -= backBuffer.getWidth();
					}
					if ((anchor & 2) != 0) {
						drawY -= backBuffer.getHeight() >> 1;
					} else if ((anchor & 0x20) != 0) {
						drawY -= backBuffer.getHeight();
					}
					int[] arr = new int[]{drawX, drawY, drawX + backBuffer.getWidth(), drawY + backBuffer.getHeight()};
					level.markDirty(arr);
					backBuffer = null;
				}
				drawX = scr[1];
				drawY = scr[2];
				anchor = scr[6];
				effectFrames = scr[7];
				// Expands a 4-bit-per-channel ARGB value to 8 bits per channel.
				int clr = ((scr[4] & 0xF000) >>> 12) * 0x11000000 | ((scr[4] & 0xF00) >>> 8) * 0x110000
						| ((scr[4] & 0xF0) >>> 4) * 0x1100 | (scr[4] & 0xF) * 0x11;
				// Text scr[3] is wrapped to 166x110 and rendered with layout scr[5]; it stays for
				// scr[7] frames, anchored by scr[6].
				renderTextImage(wrapText(texts[scr[3]], 0, 166, 110), 0, clr, 0, scr[5]);
				drawX = 88;
				break;
			}

			case 21:
				dialogStart = scr[1];
				dialogCount = scr[2];
				dialogIndex = dialogStart;
				// Op 21 sets the dialog range; a nonzero fourth word opens it at once, and
				// otherwise the player has 100 frames to answer.
				if ((scr.length > 3) && (scr[3] != 0)) {
					flashTimer = -1;
					break;
				}
				flashTimer = 100;
				break;

			case 42: {
				// Op 42 creates a sprite from sheet scr[4] at pixel (scr[1], scr[2]), with action
				// scr[5] and energy scr[6].
				Sprite s = new Sprite(sprites[scr[4]], 42, null, scr[3]);
				s.setPosition(scr[1] << 8, scr[2] << 8);
				s.setAction(scr[5]);
				s.energy = scr[6];
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Moves the camera in whole screens until the player is on screen.
	 */
	public void clampCamera() {
		if (player == null) {
			return;
		}
		// Unlike the single step in the play loop, this loops until the player is on screen, which
		// covers spawns far from the camera.
		while (player.posX - cameraX < 0) {
			cameraX -= 43008;
		}
		while (player.posX - cameraX > 43008) {
			cameraX += 43008;
		}
		while (player.posY - cameraY < 0) {
			cameraY -= 46080;
		}
		while (player.posY - cameraY > 46080) {
			cameraY += 46080;
		}
	}

	/**
	 * Raises the alert level from a noise source and sends nearby guards to investigate.
	 */
	public static void raiseAlert(Sprite w, int type) {
		int x = w.posX;
		int y = w.posY;
		boolean flag = false;
		// A guard here is a type-2 sprite with flags 0x10001 clear. Kind 1 adds half the level's
		// base (125 on level 0) when the source has flag 0x1000 or any guard is in the list, and
		// it resets guards within 6 tiles across and 2 tiles up or down whose attribute 5 is below
		// 2.
		switch (type) {
			case 1:
				if (overdrive) {
					break;
				}
				if ((w.flags & 0x1000) != 0) {
					flag = true;
				}
				for (int j = 0; j < activeCount; j++) {
					if (activeSprites[j] != null && activeSprites[j].type == 2 && (activeSprites[j].flags & 0x10001) == 0) {
						flag = true;
						if (activeSprites[j].getAttribute(5) < 2) {
							// Distances are in pixels, since positions are shifted down by 8.
							int dx = x - activeSprites[j].posX >> 8;
							int dy = y - activeSprites[j].posY >> 8;
							if (Math.abs(dx) <= level.tileWidth * 6 && Math.abs(dy) <= level.tileHeight * 2) {
								activeSprites[j].target = null;
								activeSprites[j].state = activeSprites[j].defaultState;
								activeSprites[j].setAttribute(1, alertTimers[2][levelIndex]);
							}
						}
					}
				}
				if (flag) {
					alertMeter += alertValues[levelIndex] >> 1;
				}
				break;

			// Kind 2 adds the full base and resets every guard whose attribute 5 is below 2,
			// wherever it is.
			case 2:
				if (overdrive) {
					break;
				}
				if ((w.flags & 0x2000) != 0) {
					flag = true;
				}
				for (int j = 0; j < activeCount; j++) {
					if (activeSprites[j] != null && activeSprites[j].type == 2 && (activeSprites[j].flags & 0x10001) == 0) {
						flag = true;
						if (activeSprites[j].attributes[5] < 2) {
							activeSprites[j].target = null;
							activeSprites[j].state = activeSprites[j].defaultState;
							activeSprites[j].setAttribute(1, alertTimers[2][levelIndex]);
						}
					}
				}
				if (flag) {
					alertMeter += alertValues[levelIndex];
				}
				break;

			case 3:
				// Kind 3 adds a quarter of the base (62 on level 0) and sets alarmOn when the
				// source has flag 0x2000 or any active sprite has flag 0x1000; otherwise it clears
				// alarmOn.
				if ((w.flags & 0x2000) != 0) {
					flag = true;
				}
				for (int j = 0; j < activeCount; j++) {
					if ((activeSprites[j] != null) && ((activeSprites[j].flags & 0x1000) != 0) && ((activeSprites[j].flags & 0x10001) == 0)) {
						flag = true;
						break;
					}
				}
				if (flag) {
					alarmOn = true;
					alertMeter += alertValues[levelIndex] >> 2;
					break;
				}
				alarmOn = false;
				break;

			default:
				break;
		}
		// Going past 1000 caps the meter, starts overdrive and stops the alarm; stats[4] counts
		// only the move into overdrive.
		if (alertMeter > 1000) {
			if (!overdrive) {
				stats[4]++;
			}
			triggerOverdrive(w);
			alertMeter = 1000;
			overdrive = true;
			alarmOn = false;
		}
	}

	/**
	 * Switches all eligible guards into pursuit once the alert bar is full.
	 */
	public static void triggerOverdrive(Sprite w) {
		// The source itself, if it is a guard, gets the row-4 timer; then every eligible guard not
		// in states 3, 4 or -1 gets attribute 12 set to 503 and the row-3 timer.
		if (overdrive && (w != null) && (w.type == 2) && ((w.flags & 0x10001) == 0) && (w.attributes[5] != 4)
				&& (w.attributes[5] != -1)) {
			w.target = null;
			w.state = w.defaultState;
			w.setAttribute(1, alertTimers[4][levelIndex]);
		}
		for (int j = 0; j < activeCount; j++) {
			if (activeSprites[j] != null && activeSprites[j].type == 2 && (activeSprites[j].flags & 0x10001) == 0
					&& activeSprites[j].attributes[5] != 3 && activeSprites[j].attributes[5] != 4
					&& activeSprites[j].attributes[5] != -1) {
				activeSprites[j].target = null;
				activeSprites[j].state = activeSprites[j].defaultState;
				activeSprites[j].setAttribute(12, 503);
				activeSprites[j].setAttribute(1, alertTimers[3][levelIndex]);
			}
		}
	}

	/**
	 * Calms guards that are still in the alerted states 3 or 4.
	 */
	public static void calmGuards() {
		int i;
		i = 0;
		while (i < activeCount) {
			// Only guards in attribute-5 state 3 or 4 are reset, with a timer of 8.
			if (activeSprites[i] != null && activeSprites[i].type == 2 && activeSprites[i].attributes[5] != -1
					&& (activeSprites[i].flags & 0x10001) == 0
					&& (activeSprites[i].attributes[5] == 3 || activeSprites[i].attributes[5] == 4)) {
				activeSprites[i].target = null;
				activeSprites[i].state = activeSprites[i].defaultState;
				activeSprites[i].setAttribute(1, 8);
			}
			i++;
		}
	}

	public static void loadSound(int n) {
		byte[] data = null;
		if ((n < 0) || (n > 29)) {
			return;
		}
		if (clips == null) {
			clips = new AudioClip[29];
		}
		// Opening sounds.pak replaces the current pak, which is why loadScripts restores
		// scripts.pak after an event.
		loadResource("/sounds.pak");
		data = readResourceEntry(n, null);
		try {
			// Builds the clip from the entry's bytes.
			clips[n] = new AudioClip(1, data, 0, data.length);
		} catch (Exception e) {
			System.out.println("ERROR!!! in load music Samsung version");
		}
		data = null;
		System.gc();
	}

	public void noopInit() {
	}

	public static void playSoundIfEnabled(int n, int m, int chorus) {
		if (!sfxEnabled) {
			return;
		}
		// Plays only when sfxEnabled is set, and playSound also needs musicEnabled.
		playSound(n, m, chorus, 1);
	}

	/**
	 * Stops every loaded clip and plays the selected one.
	 */
	public static void playSound(int n, int m, int chorus, int voice) {
		// Needs musicEnabled; ids outside 0 to 28 are ignored.
		if (!musicEnabled || (n < 0) || (n >= 29)) {
			return;
		}
		if ((clips == null) || (clips[n] == null)) {
			loadSound(n);
			if (clips[n] == null) {
				// The clip could not be made: nothing plays.
				return;
			}
		}
		playingClip = n;
		// Stops every loaded clip first, so only one plays at a time.
		for (int j = 0; j < 29; j++) {
			if (clips[j] != null) {
				clips[j].stop();
			}
		}
		clips[n].play(1, 5);
	}

	public static void unusedHook() {
	}

	public static void stopPlayers() {
		try {
			if (players == null) {
				return;
			}
			for (int playerIdx = 0; playerIdx < 0; playerIdx++) {
				if ((players[playerIdx] != null) && (players[playerIdx].getState() != 400)) {
					players[playerIdx].close();
					players[playerIdx] = null;
				}
			}
			lastPlayerIndex = -1;
		} catch (Exception e) {
		}
	}

	public boolean runSoundMenu() {
		// The two labels are built once, from texts[10] followed by texts[16] or texts[17].
		if (soundOnLabel == null) {
			musicEnabled = true;
			sfxEnabled = true;
			loadTexts(10);
			soundOnLabel = new byte[texts[10].length + texts[16].length];
			System.arraycopy(texts[10], 0, soundOnLabel, 0, texts[10].length);
			int i = 0;
			while (i < texts[16].length) {
				soundOnLabel[texts[10].length + i] = texts[16][i];
				i++;
			}
			soundOffLabel = new byte[texts[10].length + texts[17].length];
			System.arraycopy(texts[10], 0, soundOffLabel, 0, texts[10].length);
			i = 0;
			while (i < texts[17].length) {
				soundOffLabel[texts[10].length + i] = texts[17][i];
				i++;
			}
		}
		gfx.setColor(0);
		gfx.setClip(0, 0, 176, 220);
		gfx.fillRect(0, 0, 176, 220);
		drawTextLines(texts[19], 0, 88, 110 - glyphMetrics[0][1] - 5, colors[10], 1);
		drawTextLines(sfxEnabled ? soundOnLabel : soundOffLabel, 0, 88, 110, colors[10], 1);
		// Left or right flips both sound flags together.
		if ((pressedKeys & (KEY_LEFT | KEY_RIGHT)) != 0) {
			sfxEnabled = !sfxEnabled;
			musicEnabled = !musicEnabled;
		}
		// Fire or soft key 0x200000 confirms and frees the labels.
		if ((pressedKeys & (KEY_FIRE | 0x200000)) != 0) {
			soundOnLabel = null;
			soundOffLabel = null;
			System.gc();
			return true;
		}
		return false;
	}

	public static void skipSound(int cycles, int n) {
	}

	/**
	 * Saves (true) or loads (false) scores, progress and the sound/vibration options.
	 */
	public void loadRecordStore(boolean isSave) {
		RecordStore rs = null;
		try {
			// Opens the store, creating it if needed; the first record found is overwritten, or
			// one is added when there is none.
			rs = RecordStore.openRecordStore("SC-PT", true);
			RecordEnumeration recordEnum = rs.enumerateRecords(null, null, false);
			if (isSave) {
				int i = 0;
				// The last slot is recomputed as the sum of the played levels.
				levelScores[levelScores.length - 1] = 0;
				while (i < (levelScores.length - 1)) {
					if (levelScores[i] != 0xffff) {
						levelScores[levelScores.length - 1] += levelScores[i];
					}
					i++;
				}
				// 24 bytes: 8 scores as little-endian 16-bit values, 5 progress bytes, then the
				// music, sound and vibration flags.
				byte[] dv = new byte[levelScores.length * 2 + progress.length + 3];
				i = 0;
				while (i < levelScores.length) {
					dv[i * 2 + 0] = (byte) (levelScores[i] & 0xff);
					dv[i * 2 + 1] = (byte) (levelScores[i] >> 8);
					i++;
				}
				i = 0;
				while (i < progress.length) {
					dv[levelScores.length * 2 + i] = (byte) progress[i];
					i++;
				}
				dv[levelScores.length * 2 + progress.length + 0] = (byte) (musicEnabled ? 1 : 0);
				dv[levelScores.length * 2 + progress.length + 1] = (byte) (sfxEnabled ? 1 : 0);
				dv[levelScores.length * 2 + progress.length + 2] = (byte) (vibrationOn ? 1 : 0);
				if (recordEnum.hasNextElement()) {
					rs.setRecord(recordEnum.nextRecordId(), dv, 0, dv.length);
				} else {
					rs.addRecord(dv, 0, dv.length);
				}
			} else {
				int i;
				try {
					byte[] t = rs.getRecord(recordEnum.nextRecordId());
					i = 0;
					while (i < levelScores.length) {
						levelScores[i] = (t[i * 2 + 0] & 0xff)
								| ((t[i * 2 + 1] & 0xff) << 8);
						i++;
					}
					i = 0;
					while (i < progress.length) {
						progress[i] = t[levelScores.length * 2 + i];
						i++;
					}
					musicEnabled = t[levelScores.length * 2 + progress.length + 0] != 0;
					sfxEnabled = t[levelScores.length * 2 + progress.length + 1] != 0;
					vibrationOn = t[levelScores.length * 2 + progress.length + 2] != 0;
					// The unlock flag is cleared after each load.
					progress[1] = 0;
				} catch (InvalidRecordIDException e1) {
					recordEnum.reset();
				}
			}
		} catch (Exception e2) {
		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
				rs = null;
			}
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Integer square root computed bit by bit.
	 */
	public static final int isqrt(long n) {
		// Digit-by-digit square root starting from bit 2^15, so results go up to 65535; isqrt(176)
		// gives 13.
		long root = 0L;
		long bit = 32768L;
		long shift = 15L;
		do {
			long trial = (root << 1) + bit << (int) shift--;
			if (n >= trial) {
				root += bit;
				n -= trial;
			}
		} while ((bit >>= 1) > 0L);
		return (int) root;
	}

	/**
	 * Breaks text into lines no wider than the given width, stopping after as many
	 * lines as fit into the given height.
	 */
	public static byte[] wrapText(byte[] data, int font, int width, int height) {
		if (font >= 3) {
			font = 2;
		}
		Font sheet = sprites[24 + font];
		short[] glyphs = glyphIndex[font];
		short[] metrics = glyphMetrics[font];
		int lineWidth = 0;
		int lineCount = 0;
		// Lines allowed by the height: a height of 62 with a line height of 12 gives 5.
		int maxLines = height / metrics[1];
		byte[] line = new byte[256];
		// Leaves room for the newlines inserted between lines.
		byte[] result = new byte[data.length + data.length / (width / (metrics[1] - 1))];
		int outLen = 0;
		int wordWidth = 0;
		int spaceWidth = 0;
		int wordStart = 0;
		int lineLen = 0;
		for (int i = 0; i < data.length; i++) {
			int pos = i;
			// Measures a run of spaces, then the word after it.
			if (pos < data.length && data[pos] == 32) {
				spaceWidth = 0;
				for (; pos < data.length && data[pos] == 32; pos++) {
					spaceWidth += metrics[2];
				}
			}
			if (pos < data.length && data[pos] != 32 && data[pos] != 10) {
				wordWidth = 0;
				wordStart = pos;
				for (; pos < data.length && data[pos] != 32 && data[pos] != 10; pos++) {
					if ((data[pos] & 0xff) < glyphs.length) {
						sheet.selectFrame(glyphs[data[pos] & 0xff]);
						wordWidth += Font.frameWidth + metrics[0];
					}
				}
			}
			// If the spaces and word fit, they are copied into the current line and i moves past
			// them.
			if (wordWidth + spaceWidth + lineWidth <= width) {
				lineWidth += wordWidth + spaceWidth;
				wordWidth = 0;
				spaceWidth = 0;
				for (int k = i; k < pos; k++) {
					line[lineLen++] = data[k];
				}
				if (pos < data.length) {
					i = pos - 1;
				}
			}
			// A line is ended when the next word does not fit, at the end of the data, or at a
			// newline.
			if (wordWidth + spaceWidth + lineWidth > width || pos == data.length || data[pos] == 10) {
				if (lineLen != 0) {
					for (int k = 0; line[k] != 0; k++) {
						result[outLen++] = line[k];
					}
					for (int k = 0; k < 256; k++) {
						line[k] = 0;
					}
					// On overflow i goes back to the word's start, so the word opens the next line
					// and the spaces before it are dropped.
					i = wordWidth + spaceWidth + lineWidth > width ? wordStart - 1 : pos;
					wordWidth = 0;
					spaceWidth = 0;
					lineLen = 0;
				} else {
					i = pos;
				}
				// A newline is written after every line except when the data is used up.
				if (i != data.length) {
					result[outLen++] = 10;
				}
				lineWidth = 0;
				// Stops once the line limit is reached, dropping the rest of the text.
				if (++lineCount == maxLines) {
					break;
				}
			}
		}
		byte[] tmp = new byte[outLen];
		System.arraycopy(result, 0, tmp, 0, outLen);
		return tmp;
	}

	/**
	 * Renders text into backBuffer as an image with a transparent background.
	 */
	public static void renderTextImage(byte[] data, int font, int textColor, int shadowColor, int align) {
		if (font >= 3) {
			font = 2;
		}
		Font sheet = sprites[24 + font];
		short[] glyphs = glyphIndex[font];
		short[] metrics = glyphMetrics[font];
		int imgHeight = metrics[1];
		int totalW = 0;
		int maxW = 0;
		// Measures the widest line and the total height as drawTextLines does.
		for (int i = 0; i < data.length; i++) {
			int ch = data[i] & 0xff;
			if (ch < glyphs.length) {
				if (ch == 10) {
					imgHeight += metrics[1];
					if (totalW > maxW) {
						maxW = totalW;
					}
					totalW = 0;
				} else if (ch == 32) {
					totalW += metrics[2];
				} else {
					sheet.selectFrame(glyphs[ch]);
					totalW += Font.frameWidth + metrics[0];
				}
			}
		}
		if (totalW > maxW) {
			maxW = totalW;
		}
		int imgWidth = maxW;
		int smx = 0;
		int smy = 0;
		// The origin is shifted like drawTextLines' alignment, so anchored text lands inside the
		// image.
		if ((align & 8) != 0) {
			smx = imgWidth;
		} else if ((align & 1) != 0) {
			smx = imgWidth >> 1;
		}
		if ((align & 0x20) != 0) {
			smy = imgHeight;
		} else if ((align & 2) != 0) {
			smy = imgHeight >> 1;
		}
		// An outline needs one more pixel on each side.
		if (shadowColor != 0) {
			smx++;
			smy++;
			imgWidth += 2;
			imgHeight += 2;
		}
		Graphics savedGraphics = gfx;
		backBuffer = Image.createImage(imgWidth, imgHeight);
		int[] rgbArray = new int[imgWidth * imgHeight];
		Graphics g = backBuffer.getGraphics();
		// Magenta fill marks the background to be made transparent.
		g.setColor(-65281);
		g.fillRect(0, 0, imgWidth, imgHeight);
		Font.setGraphics(g);
		if (shadowColor != 0) {
			drawTextShadowed(data, font, smx, smy, textColor, shadowColor, align);
		} else {
			drawTextLines(data, font, smx, smy, textColor, align);
		}
		backBuffer.getRGB(rgbArray, 0, imgWidth, 0, 0, imgWidth, imgHeight);
		// The magenta background reads back as -524040 on a 16-bit handset and unchanged on a
		// 24-bit one; either becomes transparent.
		for (int i = 0; i < imgWidth * imgHeight; i++) {
			if (rgbArray[i] == -524040 || rgbArray[i] == -65281) {
				// 16777215 has alpha 0, so these pixels become transparent in the RGB image made
				// below.
				rgbArray[i] = 16777215;
			}
		}
		backBuffer = null;
		System.gc();
		// Gives Font back the Graphics it had before.
		Font.setGraphics(savedGraphics);
		backBuffer = Image.createRGBImage(rgbArray, imgWidth, imgHeight, true);
	}

	public static void drawString(String str, int font, int x, int y, int color, int layout) {
		byte[] data = new byte[str.length()];
		// Each char is cut to its low byte, so only codes 0 to 255 draw as expected.
		for (int i = 0; i < str.length(); i++) {
			data[i] = (byte) str.charAt(i);
		}
		drawTextLines(data, font, x, y, color, layout);
	}

	/**
	 * Draws text with the glyph sheet of the given font; the anchor is measured
	 * from the first line.
	 */
	public static void drawTextLines(byte[] data, int font, int x, int y, int color, int layout) {
		if (font >= 3) {
			font = 2;
		}
		Font sheet = sprites[24 + font];
		short[] glyphs = glyphIndex[font];
		short[] metrics = glyphMetrics[font];
		int textH = metrics[1];
		int firstLineW = 0;
		int tx = x;
		int ty = y;
		// Palette entry 1 is rewritten only when the color differs from the one last written.
		if (textColor != color) {
			textColor = color;
			sheet.currentPalette = null;
			sheet.palettes[0][1] = color;
			sheet.setPalette(0);
		}
		// First pass: width of the first line and total height; codes outside the glyph table are
		// skipped.
		for (int i = 0; i < data.length; i++) {
			int ch = data[i] & 0xff;
			if (ch < glyphs.length) {
				if (ch == 10) {
					textH += metrics[1];
				} else if (textH == metrics[1]) {
					if (ch == 32) {
						firstLineW += metrics[2];
					} else {
						sheet.selectFrame(glyphs[ch]);
						firstLineW += Font.frameWidth + metrics[0];
					}
				}
			}
		}
		// Bit 8 right-aligns, bit 1 centres, bit 0x20 puts the bottom of the whole block at y, and
		// bit 2 centres it vertically.
		if ((layout & 8) != 0) {
			tx -= firstLineW - 1;
		} else if ((layout & 1) != 0) {
			tx -= firstLineW >> 1;
		}
		if ((layout & 0x20) != 0) {
			ty -= textH;
		} else if ((layout & 2) != 0) {
			ty -= textH >> 1;
		}
		for (int i = 0; i < data.length; i++) {
			int ch = data[i] & 0xff;
			if (ch < glyphs.length) {
				if (ch == 32) {
					tx += metrics[2];
				} else if (ch == 10) {
					tx = x;
					int lineW = 0;
					for (int k = i + 1; k < data.length; k++) {
						int next = data[k] & 0xff;
						if (next == 10) {
							break;
						}
						if (next == 32) {
							lineW += metrics[2];
						} else {
							sheet.selectFrame(glyphs[next]);
							lineW += Font.frameWidth + metrics[0];
						}
					}
					if ((layout & 8) != 0) {
						tx -= lineW - 1;
					} else if ((layout & 1) != 0) {
						tx -= lineW >> 1;
					}
					ty += metrics[1];
				} else {
					sheet.drawFrame(glyphs[ch], tx, ty, 0);
					tx += Font.frameWidth + metrics[0];
				}
			}
		}
	}

	/**
	 * Draws the shadow color at the eight neighbouring offsets, then the text on top, giving a
	 * 1-pixel outline.
	 */
	public static void drawTextShadowed(byte[] data, int font, int x, int y, int color, int shadowColor, int align) {
		drawTextLines(data, font, x - 1, y - 1, shadowColor, align);
		drawTextLines(data, font, x - 1, y, shadowColor, align);
		drawTextLines(data, font, x - 1, y + 1, shadowColor, align);
		drawTextLines(data, font, x + 1, y - 1, shadowColor, align);
		drawTextLines(data, font, x + 1, y, shadowColor, align);
		drawTextLines(data, font, x + 1, y + 1, shadowColor, align);
		drawTextLines(data, font, x, y - 1, shadowColor, align);
		drawTextLines(data, font, x, y + 1, shadowColor, align);
		drawTextLines(data, font, x, y, color, align);
	}

	/**
	 * Mixes two ARGB colors; k is the percentage of b.
	 */
	public static int blendColor(int a, int b, int k) {
		// Each channel, alpha included, is a weighted mean: 200 against 0 with k = 40 gives (0 *
		// 40 + 200 * 60) / 100 = 120.
		int r = (((b >> 24) & 0xFF) * k + ((a >> 24) & 0xFF) * (100 - k)) / 100 << 24;
		r |= (((b >> 16) & 0xFF) * k + ((a >> 16) & 0xFF) * (100 - k)) / 100 << 16;
		r |= (((b >> 8) & 0xFF) * k + ((a >> 8) & 0xFF) * (100 - k)) / 100 << 8;
		r |= ((b & 0xFF) * k + (a & 0xFF) * (100 - k)) / 100;
		return r;
	}

	/**
	 * With a null source every element is set to value; otherwise elements are copied from src,
	 * which must be at least as long as dest.
	 */
	public static void fillArray(int[] dest, int value, int[] src) {
		for (int i = 0; i < dest.length; i++) {
			if (src == null) {
				dest[i] = value;
			} else {
				dest[i] = src[i];
			}
		}
	}

	public void saveProgress() {
		loadRecordStore(true);
	}

	public GameCanvas() {
		// Full screen gives the 176x220 area that every screen is drawn for.
		setFullScreenMode(true);
	}

	public synchronized void keyPressed(int keyCode) {
		// Key callbacks only set bits; run() turns them into pressed and released edges once per
		// tick.
		heldKeys |= keyToMask(keyCode);
	}

	public synchronized void keyRepeated(int keyCode) {
		heldKeys |= keyToMask(keyCode);
	}

	public synchronized void keyReleased(int keyCode) {
		// A key released before any tick has seen it is queued, so its press still counts for one
		// frame and the bit is cleared after that frame.
		if ((prevKeys & keyToMask(keyCode)) != 0) {
			heldKeys &= ~keyToMask(keyCode);
		} else {
			queuedKeys |= keyToMask(keyCode);
		}
	}

	public static void clearFireKeys() {
		// Soft-key bits are dropped after every frame, so each press or repeat event of a soft key
		// gives one pressedKeys edge.
		heldKeys &= ~0x600000;
	}

	private int keyToMask(int keyCode) {
		// Codes -1 to -5 give the direction and fire bits, -6 and -7 the soft-key bits 0x200000
		// and 0x400000, which '*' and '#' share; digits get one bit each from 256 up.
		if (keyCode == -1) return 1;
		if (keyCode == -2) return 2;
		if (keyCode == -3) return 4;
		if (keyCode == -4) return 8;
		if (keyCode == -5) return 16;
		if (keyCode == -6) return 2097152;
		if (keyCode == -7) return 4194304;
		if (keyCode == -10) return 64;
		if (keyCode == -11) return 128;
		if (keyCode == '1') return 256;
		if (keyCode == '2') return 512;
		if (keyCode == '3') return 1024;
		if (keyCode == '4') return 2048;
		if (keyCode == '5') return 4096;
		if (keyCode == '6') return 8192;
		if (keyCode == '7') return 16384;
		if (keyCode == '8') return 32768;
		if (keyCode == '9') return 65536;
		if (keyCode == '0') return 131072;
		if (keyCode == '*') return 2097152;
		if (keyCode == '#') return 4194304;
		return 0;
	}

	public void onResume() {
	}

	public void run() {
		while (gameState != -1) {
			// While paused the loop spins without drawing.
			if (paused) {
				continue;
			}
			frameStart = System.currentTimeMillis();
			Thread.yield();
			synchronized (this) {
				// pressedKeys holds keys down now but not last tick, releasedKeys the reverse;
				// both last one frame.
				pressedKeys = (~prevKeys) & heldKeys;
				releasedKeys = prevKeys & ~heldKeys;
				prevKeys = heldKeys;
			}
			// serviceRepaints waits until paint, and with it runFrame, has finished.
			repaint();
			serviceRepaints();
			Thread.yield();
			synchronized (this) {
				// Releases queued by keyReleased take effect after the frame has seen the press.
				heldKeys &= ~queuedKeys;
				queuedKeys = 0;
			}
			try {
				// Waits until 66 ms have passed since the frame began, about 15 frames per second.
				while (System.currentTimeMillis() - frameStart < 66) {
					Thread.sleep(0);
				}
			} catch (Exception e) {
			}
		}
		// State -1 saves the progress and closes the application.
		if (gameState == -1) {
			saveProgress();
			cMIDlet.instance.destroyApp(true);
		}
	}

	public void paint(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, 176, 1);
		runFrame(g);
		// Clears the soft-key bits after each frame, as described in clearFireKeys.
		clearFireKeys();
	}

	public void resetKeys() {
		queuedKeys = 0;
		heldKeys = 0;
		releasedKeys = 0;
		pressedKeys = 0;
		prevKeys = 0;
	}
}
