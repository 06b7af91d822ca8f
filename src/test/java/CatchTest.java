import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
}
