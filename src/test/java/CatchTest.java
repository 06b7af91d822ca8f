import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The catch game (state 20), started from the main menu's mini-game list.
public class CatchTest {

    @Test
    public void theCatchIsLostBelowTargetAndWonAtOnceOnReachingIt() throws Exception {
        Phone.startMiniGame(1, 1);
        Phone.catchNothing();
        assertFalse((Boolean) Phone.get("catchWon"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 75);
        // the second game's world has characters that came in but are not loaded yet
        Phone.openMiniGame(1, 0, 20, "catchReady");
        Phone.fireUntilStarted("catchState");
        Phone.set("score", 25);
        Phone.waitUntil("catchState", 2, 3000);
        assertTrue((Boolean) Phone.get("catchWon"));
        assertTrue((Integer) Phone.get("timeLeft") > 15000);
    }

    @Test
    public void afterAPauseTheScreenAboveTheCatchIsDrawnWhole() throws Exception {
        Phone.openMiniGame(1, 0, 20, "catchReady");
        Phone.fireUntilStarted("catchState");
        Phone.pause();
        // what the pause menu would leave above the catch: a green strip over the status bar's top
        Image screen = Phone.screen();
        Graphics g = screen.getGraphics();
        g.setColor(0x00ff00);
        g.fillRect(0, 0, 240, 14);
        Phone.choose(0);
        Phone.waitFor(3000, 20);
        Thread.sleep(500);
        // the panel that the status bar draws at (74, 0) on a full redraw
        assertEquals(1835521, Phone.pixel(screen, 100, 5));
    }
}
