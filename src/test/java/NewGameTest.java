/*
 * Each test goes from the main menu through Phone.newGame to hero select (39); fire there starts a
 * game, and the test waits for the town map (8). The save test has Phone.saveAndContinue blank the
 * fields a fresh start would lack before continuing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// New game, hero select, continue and save.
public class NewGameTest {
    /**
     * Hero ids in the order hero select shows them: the cursor starts on the first, and each RIGHT
     * moves one on.
     */
    private static final int[] HEROES = {1, 4, 2, 3};

    @Test
    public void heroSelectBrowsesFourHeroesAndTheRightSoftKeyGoesBack() throws Exception {
        Phone.newGame();
        for (int k = 0; k < 4; k++) {
            assertEquals(HEROES[k], ((byte[]) Phone.get("listItems"))[GameCanvas.menuCursors[GameCanvas.stateDepth]]);
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(5000, 1);
    }

    @Test
    public void aNewGameReachesTheTownWithEachHero() throws Exception {
        for (int k = 0; k < 4; k++) {
            Phone.newGame();
            // k RIGHT presses from the first hero select HEROES[k], so the four rounds start a
            // game with each hero.
            for (int i = 0; i < k; i++) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
            Phone.waitFor(20000, 8);
            assertEquals(HEROES[k], GameCanvas.currentHero);
        }
    }

    @Test
    public void aSavedGameContinuesWithTheSameHeroTimeMoneyAndStats() throws Exception {
        Phone.newGame();
        // The hero is whichever one LEFT reaches from the first; the test records it rather than
        // assuming which.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(20000, 8);
        int hero = GameCanvas.currentHero;
        int time = (Integer) Phone.get("clockMinutes");
        short cash = (Short) Phone.get("playerCash");
        short[] stats = ((short[]) Phone.get("playerStats")).clone();
        // pause menu, back to the main menu: the game is saved; a program started again holds
        // none of it
        Phone.saveAndContinue("currentHero", 0, "clockMinutes", 0, "playerCash", (short) 0, "playerStats", new short[4]);
        // Every compared field was zeroed before Continue, so a match means it came from the save.
        assertTrue((Boolean) Phone.call("hasSavedGame"));
        assertEquals(hero, GameCanvas.currentHero);
        assertEquals(time, Phone.get("clockMinutes"));
        assertEquals(cash, Phone.get("playerCash"));
        assertArrayEquals(stats, (short[]) Phone.get("playerStats"));
    }
}
