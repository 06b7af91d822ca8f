import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftOC extends MIDlet{
	
	public static GloftOC instance;
	
	public final void startApp() {
		instance = this;
		
		// startApp runs again after each resume from pause, so the check keeps the existing c
		// instance instead of building a second one.
		if(c.a_12 == null){
			// the constructor stores the new instance in c.a_12
			new c();
			c.a_12.a();
		}
		
		Display.getDisplay(this).setCurrent(c.a_12);
	}

	public final void destroyApp(boolean unconditional) {
		// Clearing the current displayable before notifyDestroyed releases the screen held by
		// c.a_12.
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public final void pauseApp() {
	}
}
