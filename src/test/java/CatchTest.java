import static org.junit.Assert.assertFalse;

import org.junit.Test;

// The catch game (state 20), started from the main menu's mini-game list.
public class CatchTest {

    /** Plays the catch without catching anything, to its end and the retry menu (75). */
    private static void playWithoutCatching(int difficulty) throws Exception {
        Phone.startMiniGame(1, difficulty);
        Phone.catchNothing();
        assertFalse((Boolean) Phone.get("catchWon"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 75);
    }

    @Test
    public void theCatchIsLostBelowTargetAndStartsAgainFromTheMenu() throws Exception {
        playWithoutCatching(1);
        // the second game's world has characters that came in but are not loaded yet
        playWithoutCatching(0);
    }
}
