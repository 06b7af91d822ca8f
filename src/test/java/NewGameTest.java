import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// New game, hero select, continue and save.
public class NewGameTest {
    private static final int[] HEROES = {1, 4, 2, 3};

    @Test
    public void heroSelectBrowsesFourHeroesAndTheRightSoftKeyGoesBack() throws Exception {
        Phone.newGame();
        for (int k = 0; k < 4; k++) {
            assertEquals(HEROES[k], ((byte[]) Phone.get("listItems"))[GameCanvas.attempts[GameCanvas.stateDepth]]);
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(5000, 1);
    }

    @Test
    public void aNewGameReachesTheTownWithEachHero() throws Exception {
        for (int k = 0; k < 4; k++) {
            Phone.newGame();
            for (int i = 0; i < k; i++) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
            Phone.waitFor(20000, 8);
            assertEquals(HEROES[k], GameCanvas.currentLevel);
        }
    }

    @Test
    public void aSavedGameContinuesWithTheSameHeroTimeMoneyAndStats() throws Exception {
        Phone.newGame();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(20000, 8);
        int hero = GameCanvas.currentLevel;
        int time = (Integer) Phone.get("baseX2");
        short cash = (Short) Phone.get("gold3");
        short[] stats = ((short[]) Phone.get("baseValues2")).clone();
        // pause menu, back to the main menu: the game is saved; a program started again holds
        // none of it
        Phone.saveAndContinue("currentLevel", 0, "baseX2", 0, "gold3", (short) 0, "baseValues2", new short[4]);
        assertTrue((Boolean) Phone.call("hasSavedGame"));
        assertEquals(hero, GameCanvas.currentLevel);
        assertEquals(time, Phone.get("baseX2"));
        assertEquals(cash, Phone.get("gold3"));
        assertArrayEquals(stats, (short[]) Phone.get("baseValues2"));
    }
}
