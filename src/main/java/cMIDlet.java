import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the handset starts: shows the game canvas and runs its frame loop.
 */
public class cMIDlet extends MIDlet {
	public static cMIDlet instance;
	public GameCanvas canvas;

	public cMIDlet() {
		instance = this;
	}

	public void startApp() {
		// Later calls come after a pause; the canvas's showNotify resumes the game.
		if (canvas != null) {
			return;
		}
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
