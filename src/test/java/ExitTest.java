import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The exit prompt goes back on the left soft key and quits on the right one.
public class ExitTest {
	@Test
	public void exitPromptBothWays() throws Exception {
		Handset.toMenu();
		Handset.open(5);
		Handset.waitState(23);
		Handset.key(Handset.SOFT_LEFT);
		Handset.waitState(11);
		Handset.waitFrames(2);
		Handset.open(5);
		Handset.waitState(23);
		Handset.quit();
		// The frame loop ends and the MIDlet is destroyed.
		Thread.sleep(300);
		int f = GameCanvas.frameCounter;
		Thread.sleep(300);
		assertEquals(f, GameCanvas.frameCounter);
	}
}
