import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Game over on level 2 (the pit: checkpoint zone at x 96, a deadly pit at x 132 to 168).
public class FailTest {
	static void fall() throws Exception {
		Handset.place(150, 150);
		Handset.waitState(14);
		assertEquals(0, GameCanvas.player.energy);
		Handset.waitState(23);
		assertEquals(2, GameCanvas.promptArgs[0]);
	}

	@Test
	public void gameOverRetriesFromTheCheckpointOrLeaves() throws Exception {
		Handset.toMenu();
		GameCanvas.progress[2] = 1;
		Handset.open(6);
		Handset.waitState(12);
		Handset.place(100, 156);
		assertEquals(100, GameCanvas.checkpoint[1]);
		fall();
		GameCanvas.sightFloor = 400;
		// Retry: from the checkpoint, counted, the alert floor halved.
		Handset.key(Handset.SOFT_RIGHT);
		Handset.waitState(22);
		assertEquals(1, GameCanvas.stats[5]);
		assertEquals(200, GameCanvas.sightFloor);
		Handset.waitState(12);
		Handset.waitFrames(2);
		assertEquals(100, GameCanvas.player.posX >> 8);
		assertEquals(60, GameCanvas.player.energy);
		fall();
		Handset.key(Handset.SOFT_LEFT);
		Handset.waitState(11);
	}
}
