/*
 * Drives the pause menu through the Handset harness on a level started from the menu: it pauses,
 * switches the music, effects and vibration rows, resumes, pauses again by hiding and showing the
 * canvas, goes through the restart prompt both ways, then saves and quits. The two helpers share
 * GameCanvas's static state; pause() must run before any key meant for the menu, and row() then
 * moves the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The pause menu's rows and its prompts.
public class PauseTest {
	static void pause() throws Exception {
		// Waits for state 16, then until stateStep is 2, so keys reach the menu rather than its
		// opening steps.
		Handset.waitState(16);
		while (Handset.waiting(GameCanvas.stateStep != 2, 20)) {
		}
	}

	static void row(int n) throws Exception {
		// Presses DOWN until the cursor is on row n; the rows wrap (UP from row 0 gives 6), so any
		// of the 7 rows is reached within the 10 tries.
		while (Handset.waiting(GameCanvas.menuCursor != n, 10)) {
			Handset.key(Handset.DOWN);
		}
	}

	@Test
	public void rowsSwitchResumeRestartAndQuit() throws Exception {
		Handset.toMenu();
		Handset.play(-1);
		Handset.key(Handset.SOFT_RIGHT);
		pause();
		Handset.key(Handset.UP);
		assertEquals(6, GameCanvas.menuCursor);
		row(2);
		Handset.key(Handset.LEFT);
		assertFalse(GameCanvas.musicEnabled);
		row(3);
		Handset.key(Handset.FIRE);
		assertFalse(GameCanvas.sfxEnabled);
		row(4);
		Handset.key(Handset.RIGHT);
		assertFalse(GameCanvas.vibrationOn);
		row(0);
		Handset.key(Handset.FIRE);
		Handset.waitState(12);
		// Hidden and shown again, the game pauses.
		Handset.canvas.hideNotify();
		Handset.canvas.showNotify();
		pause();
		// Restart: the prompt's left soft key goes back, the right one restarts the level.
		row(1);
		Handset.key(Handset.FIRE);
		Handset.waitState(23);
		Handset.key(Handset.SOFT_LEFT);
		pause();
		row(1);
		Handset.key(Handset.FIRE);
		Handset.waitState(23);
		Handset.key(Handset.SOFT_RIGHT);
		Handset.waitState(15);
		Handset.waitState(12);
		assertEquals(0, GameCanvas.levelIndex);
		// Save and quit.
		Handset.key(Handset.SOFT_RIGHT);
		pause();
		row(6);
		Handset.key(Handset.FIRE);
		Handset.waitState(23);
		Handset.quit();
		// After save and quit, progress[4] holds a nonzero value.
		assertTrue(GameCanvas.progress[4] > 0);
	}
}
