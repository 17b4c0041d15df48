import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Starting levels, their results and what opens next.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
	@BeforeClass
	public static void start() throws Exception {
		Handset.toMenu();
	}

	@Test
	public void a_newGameLoadsLevelOneAndItsResultsOpenTheNext() throws Exception {
		Handset.open(0);
		assertSame(GameCanvas.newGameItems, GameCanvas.menuItems);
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
		// Read back as a new start reads it: the levels opened stay as they were.
		int opened = GameCanvas.progress[0];
		Handset.canvas.loadRecordStore(false);
		assertEquals(opened, GameCanvas.progress[0]);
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

	@Test
	public void e_resultsRowsCountUpToTheirRules() throws Exception {
		Handset.leave();
		Handset.play(0);
		GameCanvas.stats[2] = 1;
		Handset.place(310, 156);
		Handset.waitState(13);
		while (Handset.waiting(GameCanvas.frameCounter < 15 || Handset.canvas.scoreRow < 8, 120)) {
		}
		int[] s = GameCanvas.stats;
		int[] rows = Handset.canvas.scores;
		assertEquals(1000 - s[0], rows[0]);
		// Counts times their weights.
		assertEquals(-3 * s[1], rows[1]);
		assertEquals(-5, rows[2]);
		// The unused share of the meter, and full energy without a retry counting double.
		assertEquals(100 * (1000 - s[6]) / 1000, rows[6]);
		assertEquals(60, s[7]);
		assertEquals(100, rows[7]);
		int total = 0;
		for (int i = 0; i < 8; i++) {
			total += rows[i];
		}
		assertEquals(total, Handset.canvas.totalScore);
	}
}
