import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game in the emulator in this JVM, as cMIDlet starts it, and presses its keys.
 */
public class Handset {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static GameCanvas canvas;

	public static void start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
				"--appclassloader", "system", "cMIDlet"});
		long end = System.currentTimeMillis() + 20000;
		while (canvas == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			if (cMIDlet.instance != null) {
				canvas = (GameCanvas) Display.getDisplay(cMIDlet.instance).getCurrent();
			}
		}
		assertTrue("the game started", canvas != null);
	}

	// Starts the game and goes through the sound prompt and the intro to the main menu.
	public static void toMenu() throws Exception {
		start();
		waitState(24);
		key(FIRE);
		waitState(10);
		waitFrames(35);
		key(FIRE);
		waitState(11);
		waitFrames(3);
	}

	public static void waitState(int state) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (GameCanvas.gameState != state) {
			assertTrue("state " + state + " reached, still " + GameCanvas.gameState, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	// The bit keyToMask gives the key code.
	static int mask(int code) {
		if (code < 0) {
			return code == SOFT_LEFT ? 0x200000 : code == SOFT_RIGHT ? 0x400000 : 1 << -code - 1;
		}
		return code == '0' ? 131072 : 128 << code - '0';
	}

	// Waits until the frame loop has begun a frame with the key held, or with it up.
	static void waitKey(int code, boolean down) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (((GameCanvas.prevKeys & mask(code)) != 0) != down) {
			assertTrue("a frame ran", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	// Waits until n more frames have begun.
	static void waitStarts(int n) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		for (long t = GameCanvas.frameStart; n > 0; n--) {
			while (GameCanvas.frameStart == t) {
				assertTrue("a frame ran", System.currentTimeMillis() < end);
				Thread.sleep(2);
			}
			t = GameCanvas.frameStart;
		}
	}

	// A press held until a frame has seen it, then released; returns when that frame has run. A
	// frame that acts on a key may clear the key state, so a whole frame begun with the key held
	// also counts. The soft keys are dropped after every frame, so one that came in during a frame
	// is pressed again.
	public static void key(int code) throws Exception {
		boolean soft = code == SOFT_LEFT || code == SOFT_RIGHT;
		long end = System.currentTimeMillis() + 10000;
		while ((GameCanvas.prevKeys & mask(code)) == 0) {
			assertTrue("a frame saw the key", System.currentTimeMillis() < end);
			canvas.keyPressed(code);
			long t = GameCanvas.frameStart;
			int starts = 0;
			while ((GameCanvas.prevKeys & mask(code)) == 0 && starts < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(1);
				if (GameCanvas.frameStart != t) {
					t = GameCanvas.frameStart;
					starts++;
				}
			}
			if (!soft && starts == 2) {
				break;
			}
		}
		canvas.keyReleased(code);
		waitKey(code, false);
	}

	public static void keys(String digits) throws Exception {
		for (int i = 0; i < digits.length(); i++) {
			key(digits.charAt(i));
		}
	}

	// Holds the key for the given number of frames.
	public static void hold(int code, int frames) throws Exception {
		canvas.keyPressed(code);
		waitFrames(frames);
		canvas.keyReleased(code);
		waitKey(code, false);
	}

	static int framesWaited;

	// While the condition holds, waits one frame and says so; fails after max frames. Used as
	// while (Handset.waiting(condition, max)) {}.
	public static boolean waiting(boolean holds, int max) throws Exception {
		if (!holds) {
			framesWaited = 0;
			return false;
		}
		assertTrue("done within " + max + " frames", ++framesWaited <= max);
		waitFrames(1);
		return true;
	}

	// Waits until n whole frames have run.
	public static void waitFrames(int n) throws Exception {
		waitStarts(n + 1);
	}

	// The last press: the soft key that quits, pressed until the frame loop ends.
	public static void quit() throws Exception {
		for (int i = 0; i < 50 && GameCanvas.gameState != -1; i++) {
			canvas.keyPressed(SOFT_RIGHT);
			Thread.sleep(150);
		}
		waitState(-1);
	}

	// Moves the main menu's cursor to the row and opens it.
	public static void open(int row) throws Exception {
		while (waiting(GameCanvas.menuCursor != row, 10)) {
			key(DOWN);
		}
		key(FIRE);
	}

	// From the main menu: New game, then Start or, with the levels opened, the given level.
	public static void play(int level) throws Exception {
		open(0);
		if (level >= 0) {
			key(DOWN);
			key(FIRE);
			while (waiting(GameCanvas.levelIndex != level, 10)) {
				key(RIGHT);
			}
		}
		key(FIRE);
		waitState(12);
		waitFrames(2);
	}

	// Puts the player's feet at level pixel (x, y), a set-up between two frames.
	public static void place(int x, int y) throws Exception {
		GameCanvas.player.setPosition(x << 8, y << 8);
		waitFrames(1);
		while (waiting(Math.abs((GameCanvas.player.posX >> 8) - x) > 4 || Math.abs((GameCanvas.player.posY >> 8) - y) > 4, 10)) {
			GameCanvas.player.setPosition(x << 8, y << 8);
		}
	}

	// From play: the pause menu's Main menu row, confirmed on the right soft key.
	public static void leave() throws Exception {
		key(SOFT_RIGHT);
		waitState(16);
		while (waiting(GameCanvas.menuCursor != 5, 10)) {
			key(DOWN);
		}
		key(FIRE);
		waitState(23);
		key(SOFT_RIGHT);
		waitState(11);
		waitFrames(3);
	}

	// From play: the player in the exit zone, then the results counted, skipped and left.
	public static void finish(int x, int y) throws Exception {
		place(x, y);
		waitState(13);
		while (waiting(GameCanvas.frameCounter < 31, 40)) {
		}
		key(FIRE);
		key(FIRE);
	}
}
