import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftOC extends MIDlet{
	
	public static GloftOC instance;
	
	public final void startApp() {
		instance = this;
		
		// startApp runs again after each resume from pause, so the check keeps the existing GameCanvas
		// instance instead of building a second one.
		if(GameCanvas.instance == null){
			// the constructor stores the new instance in GameCanvas.instance
			new GameCanvas();
			GameCanvas.instance.initialize();
		}
		
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	public final void destroyApp(boolean unconditional) {
		// Clearing the current displayable before notifyDestroyed releases the screen held by
		// GameCanvas.instance.
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public final void pauseApp() {
	}
}
