import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// From the splash texts to the main menu, and the sound prompt.
public class StartTest {
	@Test
	public void splashSoundPromptIntroMenu() throws Exception {
		Handset.start();
		Handset.waitState(1);
		// The splash group of texts.pak is loaded and the fonts with it.
		assertTrue(GameCanvas.texts[0].length > 0 && GameCanvas.texts[1].length > 0);
		assertEquals(3, GameCanvas.glyphMetrics.length);
		Handset.waitState(3);
		assertTrue(GameCanvas.sprites[23] != null);
		Handset.waitState(24);
		// Left and right switch music and effects together; fire goes on.
		Handset.key(Handset.RIGHT);
		assertFalse(GameCanvas.sfxEnabled || GameCanvas.musicEnabled);
		Handset.key(Handset.LEFT);
		assertTrue(GameCanvas.sfxEnabled && GameCanvas.musicEnabled);
		Handset.key(Handset.RIGHT);
		Handset.key(Handset.FIRE);
		Handset.waitState(10);
		assertFalse(GameCanvas.sfxEnabled);
		// The intro ends by itself.
		Handset.waitState(11);
		assertTrue(GameCanvas.sprites[19] == null);
	}
}
