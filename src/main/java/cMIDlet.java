/*
 * Wires the MIDlet lifecycle to MainCanvas: construction creates the engine, then start, pause and
 * destroy each forward to it.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	static MainCanvas	engine;
	static cMIDlet		instance;

	public cMIDlet() {
		// Set before MainCanvas is constructed, so instance is already available during that
		// construction.
		instance = this;
		engine = new MainCanvas();
	}

	public final void startApp() {
		engine.refresh();
	}

	public final void pauseApp() {
		MainCanvas.markDisplayStale();
	}

	public final void destroyApp(boolean aUnconditional) {
		MainCanvas.hideDisplay();
		notifyDestroyed();
	}
}
