import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The race (state 19), started from the main menu's mini-game list.
public class RaceTest {

    @Test
    public void theRaceIsWonAtTheGoalAndOffersToPlayAgain() throws Exception {
        Phone.startMiniGame(0, 0);
        Phone.waitFor(10000, 19);
        Phone.waitUntil("raceLoaded", true, 5000);
        Phone.press('#');
        Phone.waitUntil("state19Done", true, 3000);
        assertTrue((Boolean) Phone.get("raceWon"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 75);
    }
}
