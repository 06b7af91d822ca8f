import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The race (state 19), started from the main menu's mini-game list.
public class RaceTest {

    @Test
    public void theHardRaceIsWonAtTheGoalAndLostWithoutLives() throws Exception {
        Phone.openMiniGame(0, 1, 19, "raceLoaded");
        // the two lines of a row overlap on screen, so a lane must be free in both
        for (byte[] row : (byte[][]) Phone.get("obstacleTypes")) {
            assertTrue(row[0] == -1 && row[3] == -1 || row[1] == -1 && row[4] == -1 || row[2] == -1 && row[5] == -1);
        }
        Phone.set("distanceDriven", ((short[]) Phone.get("trackLengths"))[1] - 40);
        Phone.waitUntil("raceOver", true, 3000);
        assertTrue((Boolean) Phone.get("raceWon"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 75);
        // play again: the race starts over with two lives
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 19);
        Phone.set("lives", 0);
        Phone.waitUntil("raceOver", true, 5000);
        assertFalse((Boolean) Phone.get("raceWon"));
    }
}
