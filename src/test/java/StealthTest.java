import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Stealth on level 1: guard 10 stands at x 198 facing right, guard 11 patrols x 246 to 290 behind a
// wall at x 228 to 240, both on the second screen. Level 2: guard 12 stands at x 66 facing right, guard 13 patrols x 230 to 290
// through the shadow at x 240 to 276.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StealthTest {
	@BeforeClass
	public static void start() throws Exception {
		Handset.toMenu();
	}

	@After
	public void leave() throws Exception {
		if (GameCanvas.gameState == 12) {
			Handset.leave();
		}
	}

	@Test
	public void a_spottedChasedAndHitToGameOver() throws Exception {
		Handset.play(-1);
		Sprite guard = GameCanvas.findSpriteById(10);
		Handset.place(220, 156);
		Handset.waitFrames(2);
		// Seen: the meter rises over its floor, which rises too.
		assertEquals(3, guard.attributes[5] == 4 ? 3 : guard.attributes[5]);
		assertTrue((guard.flags & 0x1000) != 0);
		assertTrue(GameCanvas.stats[1] >= 1);
		assertTrue(GameCanvas.sightFloor >= 62);
		assertTrue(GameCanvas.alertMeter > GameCanvas.sightFloor + GameCanvas.bodyFloor);
		int x = guard.posX;
		while (Handset.waiting(GameCanvas.player.energy == 60, 60)) {
		}
		assertTrue(guard.posX > x);
		assertEquals(4, guard.attributes[5]);
		Handset.waitState(14);
		Handset.waitState(23);
		Handset.key(Handset.SOFT_LEFT);
		Handset.waitState(11);
		Handset.waitFrames(3);
	}

	@Test
	public void b_leavingTheScreenLetsTheMeterFallAndCalmsTheGuard() throws Exception {
		Handset.play(-1);
		Sprite guard = GameCanvas.findSpriteById(10);
		Handset.place(240, 156);
		Handset.waitFrames(2);
		assertTrue(guard.attributes[5] >= 3);
		Handset.place(100, 156);
		while (Handset.waiting(GameCanvas.alertMeter != GameCanvas.sightFloor + GameCanvas.bodyFloor, 150)) {
		}
		// Back on his screen he is called off, in the frame after the flip.
		Handset.place(180, 156);
		Handset.waitFrames(2);
		assertNull(guard.target);
		assertTrue(guard.attributes[1] <= 8);
	}

	@Test
	public void c_shotAndKnockOutCountAndTheBodiesRaiseTheFloor() throws Exception {
		Handset.play(-1);
		Sprite standing = GameCanvas.findSpriteById(10);
		Sprite patrol = GameCanvas.findSpriteById(11);
		// Past the zone that opens a dialog, skipped; then a shot in the back: a round less, a
		// loud noise, a kill.
		Handset.place(172, 156);
		Handset.waitState(17);
		Handset.key(Handset.SOFT_LEFT);
		Handset.waitState(12);
		int rounds = GameCanvas.player.attributes[5];
		int before = GameCanvas.alertMeter;
		Handset.key(Handset.FIRE);
		assertEquals(rounds - 1, GameCanvas.player.attributes[5]);
		assertTrue(GameCanvas.alertMeter >= before + 250 - 10);
		while (Handset.waiting((standing.flags & 0x10000) == 0, 10)) {
		}
		assertEquals(-1, standing.attributes[5]);
		assertEquals(1, GameCanvas.stats[3]);
		while (Handset.waiting(GameCanvas.bodyFloor != 62, 5)) {
		}
		// From behind, while the patrol walks away: a knock-out.
		while (Handset.waiting(patrol.dir < 0 || patrol.posX >> 8 < 262, 150)) {
		}
		Handset.place((patrol.posX >> 8) - 4, 156);
		Handset.key(Handset.FIRE);
		assertEquals(-1, patrol.attributes[5]);
		assertEquals(1, GameCanvas.stats[2]);
		while (Handset.waiting(GameCanvas.bodyFloor != 124, 5)) {
		}
	}

	@Test
	public void d_overdrivePastTheTopEndsWhenTheMeterDrains() throws Exception {
		Handset.play(-1);
		GameCanvas.alertMeter = 900;
		Handset.place(220, 156);
		Handset.waitFrames(2);
		assertTrue(GameCanvas.overdrive);
		assertEquals(1, GameCanvas.stats[4]);
		// Every guard hunts the player.
		Sprite patrol = GameCanvas.findSpriteById(11);
		assertTrue(patrol.attributes[12] == 503 || patrol.target == GameCanvas.player);
		Handset.place(100, 156);
		while (Handset.waiting(GameCanvas.overdrive, 150)) {
		}
		while (Handset.waiting(GameCanvas.alertMeter != GameCanvas.sightFloor + GameCanvas.bodyFloor, 5)) {
		}
	}

	@Test
	public void e_hiddenPlayerIsNotSeenAndHiddenBodiesCountLess() throws Exception {
		GameCanvas.progress[2] = 1;
		Handset.open(6);
		Handset.waitState(12);
		Sprite patrol = GameCanvas.findSpriteById(13);
		Handset.place(256, 156);
		assertTrue((GameCanvas.player.flags & 8) != 0);
		Handset.waitFrames(1);
		assertEquals(1, Handset.canvas.hudCache[1]);
		// The patrol passes through the shadow without seeing him; there he is knocked out.
		while (Handset.waiting(!patrol.intersects(GameCanvas.player.getBounds()), 150)) {
		}
		assertEquals(0, GameCanvas.stats[1]);
		Handset.key(Handset.FIRE);
		while (Handset.waiting(GameCanvas.bodyFloor != 7, 5)) {
		}
		assertTrue((patrol.flags & 8) != 0);
		// In the open, in front of the standing guard, he is seen.
		Handset.place(100, 156);
		Handset.waitFrames(2);
		assertEquals(1, GameCanvas.stats[1]);
		assertFalse((GameCanvas.player.flags & 8) != 0);
	}
}
