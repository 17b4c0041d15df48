/*
 * Drives one level-1 session, started once in @BeforeClass, through tests that run in name order
 * and so carry the player's rounds, position and energy from one to the next. Each test puts the
 * player at a pixel with Handset.place and reads back GameCanvas state. Sprite positions and the
 * camera are 8.8 fixed point, so posX >> 8 is the pixel column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Play on level 1 (the yard: floor at y 156, a block at x 96 to 108, an ammo box at x 126), with
// the shots, reload and pickups.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Handset.toMenu();
		Handset.play(-1);
	}

	@Test
	public void a_shotsEmptyTheMagazineThatReloadsAndTheBoxGivesRounds() throws Exception {
		Sprite p = GameCanvas.player;
		// Starts left of the block at x 96 so the shots have open floor.
		Handset.place(40, 156);
		int spare = p.attributes[6];
		// Fires once per round in the magazine, attributes[5]; attributes[6] holds the spare
		// rounds.
		for (int i = p.attributes[5]; i > 0; i--) {
			Handset.key(Handset.FIRE);
		}
		assertEquals(0, p.attributes[5]);
		// The reload bar fills, then the magazine takes up to 7 of the spare rounds.
		while (Handset.waiting(p.attributes[5] == 0, 60)) {
		}
		assertEquals(Math.min(7, spare), p.attributes[5]);
		assertEquals(spare - p.attributes[5], p.attributes[6]);
		assertEquals(120, p.attributes[7]);
		// For example, the level's player starts with 7 and 5: seven shots empty the magazine, the
		// reload moves min(7, 5) = 5 in and leaves 0 spare, and the ammo box at x 126 adds its 7
		// rounds and removes sprite 30.
		Handset.place(126, 156);
		assertEquals(spare - p.attributes[5] + 7, p.attributes[6]);
		assertEquals(null, GameCanvas.findSpriteById(30));
	}

	@Test
	public void b_walksStopsAtWallsAndJumps() throws Exception {
		Handset.place(40, 156);
		Handset.hold(Handset.RIGHT, 40);
		// The block's left side at x 96 stops the walk at 92.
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
	public void c_cameraFlipsScreenByScreen() throws Exception {
		Handset.place(150, 156);
		assertEquals(0, GameCanvas.level.viewX);
		Handset.place(176, 156);
		// 43008 is 168 << 8: a screen is 168 pixels wide, so x 176 lies on the second screen and
		// the camera jumps a whole screen.
		assertEquals(43008, GameCanvas.cameraX);
		assertEquals(168, GameCanvas.level.viewX);
		Handset.place(150, 156);
		assertEquals(0, GameCanvas.cameraX);
	}

	@Test
	public void d_hudShowsEnergyRoundsAndClock() throws Exception {
		// stats[0] counts seconds of play; hudCache[7] is the value the HUD last drew.
		int seconds = GameCanvas.stats[0];
		Handset.waitFrames(40);
		assertTrue(GameCanvas.stats[0] > seconds);
		// The clock shows the seconds.
		while (Handset.waiting(GameCanvas.stats[0] != Handset.canvas.hudCache[7], 3)) {
		}
		int energy = GameCanvas.player.energy;
		assertEquals(energy, Handset.canvas.hudCache[0]);
		assertEquals(GameCanvas.player.attributes[5], Handset.canvas.hudCache[2]);
		// An effect of 20 takes 20 energy; the HUD's cached bar value follows within two frames.
		GameCanvas.player.applyEffect(20, 0, 0);
		Handset.waitFrames(2);
		assertEquals(energy - 20, Handset.canvas.hudCache[0]);
	}
}
