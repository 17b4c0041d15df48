import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 13 on level 1 (the yard: floor at y 156, a block at x 96 to 108).
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Handset.toMenu();
		Handset.play(-1);
	}

	@Test
	public void walksStopsAtWallsAndJumps() throws Exception {
		Handset.place(40, 156);
		Handset.hold(Handset.RIGHT, 40);
		assertEquals(92, GameCanvas.player.posX >> 8);
		assertEquals(156, GameCanvas.player.posY >> 8);
		Handset.key(Handset.UP);
		Handset.waitFrames(2);
		assertTrue(GameCanvas.player.posY >> 8 < 150);
		assertEquals(2, GameCanvas.player.moveState);
		Handset.waitFrames(20);
		assertEquals(156, GameCanvas.player.posY >> 8);
		assertEquals(0, GameCanvas.player.moveState);
		// Over the block: jump while walking.
		Handset.canvas.keyPressed(Handset.RIGHT);
		Handset.key(Handset.UP);
		Handset.waitFrames(20);
		Handset.canvas.keyReleased(Handset.RIGHT);
		assertTrue(GameCanvas.player.posX >> 8 > 110);
		Handset.hold(Handset.LEFT, 10);
		assertTrue(GameCanvas.player.posX >> 8 > 110);
	}

	@Test
	public void cameraFlipsScreenByScreen() throws Exception {
		Handset.place(150, 156);
		assertEquals(0, GameCanvas.level.viewX);
		Handset.place(200, 156);
		assertEquals(43008, GameCanvas.cameraX);
		assertEquals(168, GameCanvas.level.viewX);
		Handset.place(150, 156);
		assertEquals(0, GameCanvas.cameraX);
	}

	@Test
	public void hudShowsEnergyRoundsAndClock() throws Exception {
		int seconds = GameCanvas.stats[0];
		Handset.waitFrames(40);
		assertTrue(GameCanvas.stats[0] > seconds);
		assertEquals(GameCanvas.stats[0], Handset.canvas.hudCache[7]);
		assertEquals(60, Handset.canvas.hudCache[0]);
		assertEquals(GameCanvas.player.attributes[5], Handset.canvas.hudCache[2]);
		GameCanvas.player.applyEffect(20, 0, 0);
		Handset.waitFrames(2);
		assertEquals(40, Handset.canvas.hudCache[0]);
	}
}
