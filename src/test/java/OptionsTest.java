import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The options switch and come back from the record store.
public class OptionsTest {
	@Test
	public void optionsSwitchAndAreSaved() throws Exception {
		Handset.toMenu();
		Handset.open(2);
		assertSame(GameCanvas.optionsItems, GameCanvas.menuItems);
		Handset.key(Handset.LEFT);
		assertFalse(GameCanvas.musicEnabled);
		Handset.key(Handset.DOWN);
		Handset.key(Handset.FIRE);
		assertFalse(GameCanvas.sfxEnabled);
		assertSame(GameCanvas.optionsItems, GameCanvas.menuItems);
		Handset.key(Handset.DOWN);
		Handset.key(Handset.RIGHT);
		assertFalse(GameCanvas.vibrationOn);
		Handset.key(Handset.DOWN);
		Handset.key(Handset.FIRE);
		assertSame(GameCanvas.mainMenuItems, GameCanvas.menuItems);
		// Opening the exit prompt saves them; the next start reads them back; its sound prompt then switches sound on again.
		Handset.open(5);
		Handset.waitState(23);
		Handset.key(Handset.SOFT_LEFT);
		Handset.waitState(11);
		GameCanvas.frameCounter = 0;
		GameCanvas.gameState = 0;
		Handset.waitState(3);
		assertFalse(GameCanvas.musicEnabled || GameCanvas.sfxEnabled || GameCanvas.vibrationOn);
		Handset.waitState(24);
		Handset.waitFrames(1);
		assertTrue(GameCanvas.musicEnabled && GameCanvas.sfxEnabled);
		assertFalse(GameCanvas.vibrationOn);
	}
}
