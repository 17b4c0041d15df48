import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 10, 11, 12 and 16: starting levels, their results and what opens next.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
	@BeforeClass
	public static void start() throws Exception {
		Handset.toMenu();
	}

	@Test
	public void a_newGameLoadsLevelOneAndItsResultsOpenTheNext() throws Exception {
		Handset.open(0);
		assertSame(GameCanvas.menuItemsC, GameCanvas.menuItems);
		Handset.key(Handset.FIRE);
		Handset.waitState(15);
		assertEquals(0, GameCanvas.levelIndex);
		Handset.waitState(12);
		assertEquals(503, GameCanvas.player.id);
		assertEquals(30, GameCanvas.player.posX >> 8);
		Handset.finish(310, 156);
		// The best score is kept, the next level saved to continue from, and it loads.
		assertEquals(Handset.canvas.totalScore, GameCanvas.levelScores[0]);
		assertTrue(GameCanvas.levelScores[0] > 0);
		assertEquals(1, GameCanvas.progress[2]);
		Handset.waitState(12);
		assertEquals(1, GameCanvas.levelIndex);
		Handset.leave();
	}

	@Test
	public void b_continueStartsAtTheSavedLevel() throws Exception {
		Handset.open(6);
		Handset.waitState(12);
		assertEquals(1, GameCanvas.levelIndex);
		Handset.leave();
	}

	@Test
	public void c_afterTheLastLevelTheEndingAndTheCredits() throws Exception {
		GameCanvas.progress[2] = 6;
		Handset.open(6);
		Handset.waitState(12);
		assertEquals(6, GameCanvas.levelIndex);
		Handset.finish(310, 156);
		Handset.waitState(19);
		assertEquals(7, GameCanvas.progress[0]);
		Handset.key(Handset.FIRE);
		Handset.waitFrames(2);
		Handset.key(Handset.FIRE);
		Handset.waitState(20);
		Handset.waitFrames(20);
		Handset.key(Handset.FIRE);
		Handset.waitState(11);
		Handset.waitFrames(3);
	}

	@Test
	public void d_selectedLevelReplaysAfterItsResults() throws Exception {
		Handset.keys("19371");
		Handset.play(2);
		assertEquals(1, GameCanvas.progress[3]);
		Handset.finish(20, 336);
		// No best score after the unlock code; the same level again.
		assertEquals(65535, GameCanvas.levelScores[2]);
		Handset.waitState(15);
		Handset.waitState(12);
		assertEquals(2, GameCanvas.levelIndex);
	}
}
