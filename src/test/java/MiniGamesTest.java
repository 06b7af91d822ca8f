import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The race, catch and falling-notes games, started from the main menu's mini-game list.
public class MiniGamesTest {

    /** Unlocks the list with the cheat, chooses the game in the given row and a difficulty. */
    private static void start(int row, int difficulty) throws Exception {
        Phone.toMainMenu();
        for (int key : new int[] {'*', '2', '4', '6', '8', '#'}) {
            Phone.press(key);
        }
        Phone.choose(2);
        Phone.press('#');
        while (GameCanvas.attempts[GameCanvas.stateDepth] != row) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(3000, 64);
        for (int i = 0; i < difficulty; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    private static void waitUntil(String field, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!value.equals(Phone.get(field)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(value, Phone.get(field));
    }

    @Test
    public void theRaceIsWonAtTheGoalAndOffersToPlayAgain() throws Exception {
        start(0, 0);
        Phone.waitFor(10000, 19);
        waitUntil("raceLoaded", true, 5000);
        Phone.press('#');
        waitUntil("state19Done", true, 3000);
        assertTrue((Boolean) Phone.get("raceWon"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 75);
    }

    @Test
    public void theCatchIsLostWhenTheTargetIsNotReached() throws Exception {
        start(1, 1);
        Phone.waitFor(20000, 20);
        waitUntil("catchReady", true, 10000);
        for (int i = 0; i < 10 && (Integer) Phone.get("catchState") == 0; i++) {
            Phone.press(Phone.FIRE);
        }
        waitUntil("catchState", 2, 60000);
        assertFalse((Boolean) Phone.get("catchWon"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 75);
    }

    @Test
    public void theNotesGameIsLostWhenTheLivesAreGone() throws Exception {
        start(2, 0);
        Phone.waitFor(20000, 21);
        Thread.sleep(2000);
        Phone.press(Phone.FIRE);
        waitUntil("mapMode", 4, 30000);
        assertFalse((Boolean) Phone.get("winning"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 75);
    }
}
