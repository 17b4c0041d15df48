import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The main menu, high scores, help, credits, the unlock code and sounds; each test starts and
// ends on its top level.
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Handset.toMenu();
	}

	@Before
	public void onTopMenu() throws Exception {
		Handset.waitState(11);
		Handset.waitFrames(2);
		assertSame(GameCanvas.mainMenuItems, GameCanvas.menuItems);
		assertEquals(0, GameCanvas.menuCursor);
	}

	@Test
	public void cursorWrapsAndSubmenusOpenAndClose() throws Exception {
		Handset.key(Handset.UP);
		assertEquals(6, GameCanvas.menuCursor);
		Handset.key(Handset.DOWN);
		assertEquals(0, GameCanvas.menuCursor);
		Handset.open(0);
		assertSame(GameCanvas.newGameItems, GameCanvas.menuItems);
		// Back, the last row, returns to the top level on the row it came from.
		Handset.key(Handset.UP);
		Handset.key(Handset.FIRE);
		assertSame(GameCanvas.mainMenuItems, GameCanvas.menuItems);
		assertEquals(0, GameCanvas.menuCursor);
		Handset.open(2);
		assertSame(GameCanvas.optionsItems, GameCanvas.menuItems);
		Handset.key(Handset.UP);
		Handset.key(Handset.FIRE);
		assertSame(GameCanvas.mainMenuItems, GameCanvas.menuItems);
		assertEquals(2, GameCanvas.menuCursor);
		Handset.key(Handset.UP);
		Handset.key(Handset.UP);
	}

	@Test
	public void highScoresWithoutAndWithAScore() throws Exception {
		Handset.open(1);
		Handset.waitState(18);
		// No level played: the no-scores text ends the rows at once.
		Handset.waitFrames(3);
		assertTrue(GameCanvas.frameCounter >= 128);
		assertEquals(0, GameCanvas.levelScores[7]);
		Handset.key(Handset.FIRE);
		Handset.waitState(11);
		GameCanvas.levelScores[2] = 480;
		Handset.waitFrames(2);
		Handset.open(1);
		Handset.waitState(18);
		while (Handset.waiting(GameCanvas.frameCounter < 128, 150)) {
		}
		// The total is the sum of the played levels, shown with its own sound.
		assertEquals(480, GameCanvas.levelScores[7]);
		assertEquals(0, GameCanvas.playingClip);
		Handset.key(Handset.FIRE);
		GameCanvas.levelScores[2] = 65535;
	}

	@Test
	public void helpPagesStopAtTheEnds() throws Exception {
		Handset.open(3);
		Handset.waitState(21);
		Handset.key(Handset.LEFT);
		assertEquals(0, GameCanvas.menuCursor);
		for (int i = 0; i < 9; i++) {
			Handset.key(Handset.RIGHT);
		}
		assertEquals(7, GameCanvas.menuCursor);
		while (Handset.waiting(GameCanvas.activeSprites[0] == null || GameCanvas.activeSprites[0].moveState != 0, 40)) {
		}
		// The runners show the page's move.
		assertEquals(7, GameCanvas.activeSprites[0].type);
		assertEquals(20, GameCanvas.activeSprites[0].actionIndex);
		Handset.key(Handset.FIRE);
	}

	@Test
	public void creditsShowTheVersionAndLeaveOnAKey() throws Exception {
		Handset.open(4);
		Handset.waitState(20);
		assertEquals("1.0.0", cMIDlet.instance.getAppProperty("MIDlet-Version"));
		// A key in the first frames is ignored.
		Handset.key(Handset.FIRE);
		assertEquals(20, GameCanvas.gameState);
		// The pages slide by; a key after the first frames goes back.
		while (Handset.waiting(Handset.canvas.creditsIndex < 1, 150)) {
		}
		Handset.key(Handset.FIRE);
	}

	@Test
	public void unlockCodeRestartsOnAWrongDigit() throws Exception {
		Handset.keys("13");
		assertEquals(0, GameCanvas.codeIndex);
		assertEquals(0, GameCanvas.progress[1]);
		Handset.keys("19371");
		assertEquals(1, GameCanvas.progress[1]);
		assertEquals(7, GameCanvas.progress[0]);
		assertEquals(11, GameCanvas.playingClip);
	}

	@Test
	public void soundsLoadTheirClipsAndPlayOneAtATime() throws Exception {
		Handset.key(Handset.DOWN);
		assertEquals(10, GameCanvas.playingClip);
		byte[] wav = GameCanvas.clips[10].data;
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals("WAVE", new String(wav, 8, 4));
		assertTrue(GameCanvas.clips[10].playing);
		Handset.key(Handset.UP);
		// With music off nothing plays.
		GameCanvas.musicEnabled = false;
		GameCanvas.clips[10].stop();
		Handset.key(Handset.DOWN);
		assertFalse(GameCanvas.clips[10].playing);
		Handset.key(Handset.UP);
		GameCanvas.musicEnabled = true;
	}
}
