import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Each level's zones (tools/PakGen.java LEVELS) run their scripts; levels opened by the code.
public class ScriptTest {
	@BeforeClass
	public static void start() throws Exception {
		Handset.toMenu();
		Handset.keys("19371");
	}

	// The dialog a start zone opens at once, skipped once its first line shows.
	static void skipDialog() throws Exception {
		Handset.waitState(17);
		Handset.waitFrames(12);
		Handset.key(Handset.SOFT_LEFT);
		Handset.waitState(12);
	}

	// In a zone: a zone on another screen runs a frame after the camera flips to it.
	static void enter(int x, int y) throws Exception {
		Handset.place(x, y);
		Handset.waitFrames(1);
	}

	@After
	public void leave() throws Exception {
		Handset.leave();
	}

	static Sprite effect() {
		for (int i = 0; i < 64; i++) {
			Sprite s = GameCanvas.spriteSlots[2][i];
			if (s != null && s.type == 42) {
				return s;
			}
		}
		return null;
	}

	// Top-layer cell (col, row).
	static int cell(int col, int row) {
		Layer l = GameCanvas.level.layers[GameCanvas.level.layers.length - 1];
		return l.cells[row * l.columns + col];
	}

	@Test
	public void level0OverlayMusicAndDialogAdvancedByFire() throws Exception {
		Handset.play(0);
		assertEquals(24, GameCanvas.playingClip);
		// The entries after the music event, which read sounds.pak, are there too.
		assertNotNull(GameCanvas.findSpriteById(52));
		// The start zone's overlay counts down its 75 frames.
		assertNotNull(GameCanvas.backBuffer);
		int frames = GameCanvas.effectFrames;
		assertTrue(frames > 60);
		Handset.waitFrames(2);
		assertTrue(GameCanvas.effectFrames < frames);
		// The screen-edge zone: lines 0-1 at once; fire ends line 0 (60 frames) early.
		enter(160, 156);
		Handset.waitState(17);
		Handset.waitFrames(12);
		assertEquals(1, GameCanvas.dialogIndex);
		Handset.key(Handset.FIRE);
		Handset.waitFrames(1);
		assertEquals(2, GameCanvas.dialogIndex);
		Handset.waitState(12);
	}

	@Test
	public void level1SoundAndCallPromptAnsweredThenSkipped() throws Exception {
		Handset.play(1);
		enter(100, 156);
		assertEquals(4, GameCanvas.playingClip);
		// The call zone flashes the icon; the left soft key answers; pressed again it skips to the end.
		enter(184, 156);
		int t = GameCanvas.flashTimer;
		assertTrue(t > 90);
		Handset.waitFrames(2);
		assertTrue(GameCanvas.flashTimer < t);
		assertEquals(1, Handset.canvas.hudCache[6]);
		assertEquals(12, GameCanvas.gameState);
		Handset.key(Handset.SOFT_LEFT);
		Handset.waitState(17);
		Handset.waitFrames(12);
		assertEquals(1, GameCanvas.dialogIndex);
		Handset.key(Handset.SOFT_LEFT);
		assertEquals(3, GameCanvas.dialogIndex);
		Handset.waitState(12);
	}

	@Test
	public void level2CameraTileCopyDoorAndSound() throws Exception {
		Handset.play(2);
		assertEquals(0, GameCanvas.cameraY);
		enter(105, 156);
		assertEquals(84 << 8, GameCanvas.cameraY);
		// The lever: wall cells (5, 26) and (5, 27) emptied, door 60 raised, sound 3.
		assertTrue(GameCanvas.level.isSolid(66, 318));
		enter(96, 336);
		assertFalse(GameCanvas.level.isSolid(66, 318));
		assertFalse(GameCanvas.level.isSolid(66, 330));
		assertEquals(1, GameCanvas.findSpriteById(60).actionIndex);
		assertEquals(3, GameCanvas.playingClip);
	}

	@Test
	public void level3BridgeGateAndNewGuard() throws Exception {
		Handset.play(3);
		// Bricks 2..11 cells right of the player's cell (8, 10) span the chasm, cols 11-16.
		assertEquals(0, cell(13, 10));
		enter(100, 120);
		for (int c = 11; c <= 16; c++) {
			assertEquals(1, cell(c, 10));
		}
		// The gate: 4 cells tall, 3 left of zone 61's cell (19, 6); guard 8 comes.
		assertNull(GameCanvas.findSpriteById(8));
		enter(232, 120);
		for (int r = 6; r <= 9; r++) {
			assertEquals(1, cell(16, r));
		}
		assertEquals(2, GameCanvas.findSpriteById(8).type);
	}

	@Test
	public void level4EffectAndAlarmFromAnAlertedGuard() throws Exception {
		Handset.play(4);
		assertNull(effect());
		enter(112, 120);
		assertNotNull(effect());
		assertEquals(5, GameCanvas.playingClip);
		Handset.waitFrames(22);
		assertNull(effect());
		// Guard 18 sees the player, then the alarm box zone raises the alarm.
		enter(240, 120);
		Sprite g = GameCanvas.findSpriteById(18);
		for (int i = 0; i < 20 && (g.flags & 0x1000) == 0; i++) {
			Handset.waitFrames(1);
		}
		assertFalse(GameCanvas.alarmOn);
		// The alarm adds a quarter meter a frame until overdrive takes over.
		enter(258, 120);
		assertTrue(GameCanvas.alarmOn || GameCanvas.overdrive);
	}

	@Test
	public void level5HudFlagsAndRearmedZone() throws Exception {
		Handset.play(5);
		skipDialog();
		enter(64, 156);
		assertFalse(GameCanvas.hudVisible);
		// On the platform: HUD on, zone 68 re-armed, so it hides the HUD again.
		enter(160, 132);
		assertTrue(GameCanvas.hudVisible);
		assertEquals(0, GameCanvas.findSpriteById(68).flags & 1);
		enter(64, 156);
		assertFalse(GameCanvas.hudVisible);
		enter(222, 156);
		assertEquals(1, GameCanvas.findSpriteById(19).flags & 1);
	}

	@Test
	public void level6CheckpointAndFullAlarm() throws Exception {
		Handset.play(6);
		skipDialog();
		enter(150, 156);
		assertEquals(150, GameCanvas.checkpoint[1]);
		assertFalse(GameCanvas.overdrive);
		enter(270, 156);
		assertTrue(GameCanvas.overdrive);
		assertEquals(1, GameCanvas.stats[4]);
	}
}
