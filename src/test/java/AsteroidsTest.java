import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The asteroids game (state 23), started from the main menu's mini-game list.
public class AsteroidsTest {

    @Test
    public void aShotSplitsABigAsteroidTheTargetOffersToGoOnAndRammingEndsTheGame() throws Exception {
        Phone.openMiniGame(3, 0, 23, "asteroidsLoaded");
        // before the start: the big asteroids stand still, the others in the far corner (one may
        // spawn close enough to ram the ship at once), slot 0 30 px ahead of the ship (heading 0
        // is right)
        int[] x = (int[]) Phone.get("asteroidX"), y = (int[]) Phone.get("asteroidY");
        park(0);
        x[0] = (Integer) Phone.get("shipX") + (30 << 12);
        y[0] = (Integer) Phone.get("shipY");
        Phone.fireUntilStarted("asteroidsPhase");
        // a press is shorter than the time between two shots, so each fires at most one
        for (int i = 0; i < 6 && GameCanvas.currentScore == 0; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(200, GameCanvas.currentScore);
        byte[] tiers = (byte[]) Phone.get("asteroidTier");
        int[] radius = (int[]) Phone.get("asteroidRadius");
        int children = 0;
        for (int n = 1; n < 20; n++) {
            children += radius[n] > 0 && tiers[n] == 1 ? 1 : 0;
        }
        assertEquals(2, children);
        // at the target the bonus menu offers to go on (its first row, with the left soft key)
        GameCanvas.currentScore = 7200;
        Phone.waitUntil("asteroidsPhase", 4, 2000);
        // the asteroids are parked in the far corner again, so none rams the ship before the test does
        park(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("asteroidsPhase", 1, 2000);
        // a child on the ship ends the game, won since the score is past the target
        for (int n = 1; n < 20; n++) {
            if (radius[n] > 0 && tiers[n] == 1) {
                x[n] = (Integer) Phone.get("shipX");
                y[n] = (Integer) Phone.get("shipY");
            }
        }
        Phone.waitUntil("asteroidsPhase", 3, 5000);
        assertTrue((Boolean) Phone.get("minigamePassed"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 75);
    }

    /** Stops the asteroids from slot first on and puts them in the far corner. */
    private static void park(int first) throws Exception {
        int[] x = (int[]) Phone.get("asteroidX"), y = (int[]) Phone.get("asteroidY");
        for (int n = first; n < 20; n++) {
            ((int[]) Phone.get("asteroidVelX"))[n] = 0;
            ((int[]) Phone.get("asteroidVelY"))[n] = 0;
            x[n] = 10 << 12;
            y[n] = 10 << 12;
        }
    }
}
