/*
 * Each test reaches the main menu through Phone.toMainMenu, then drives it only with key presses
 * on the shared GameCanvas and reads its private fields by reflection. Rows are picked by item id
 * through Phone.choose, which searches listItems for the id, so a test does not depend on row
 * positions. The game is started once for every test class, so the options test toggles its
 * settings back. The next test's toMainMenu unwinds whatever screen the last one left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The main menu (state 1) and its screens, tried with the phone's keys.
public class MainMenuTest {

    /**
     * Runs before each test; the emulator is not restarted, so this walks back from wherever the
     * previous test stopped.
     */
    @Before
    public void atMainMenu() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void soundPromptAnswerSetsTheSoundAndTheTitleLeadsToTheMenu() throws Exception {
        // toMainMenu answered Yes at the prompt (42) and pressed fire on the title (74)
        assertTrue((Boolean) Phone.get("musicOn"));
        // toMainMenu leaves stateDepth at 1, so index 1 is the top of the stack and this is the
        // same check as Phone.top().
        assertEquals(1, GameCanvas.stateStack[1]);
        assertTrue((Boolean) Phone.get("menuLoaded"));
    }

    @Test
    public void musicAndVibrationToggleAndAreKeptByTheOptionsRecord() throws Exception {
        boolean music = (Boolean) Phone.get("musicOn");
        boolean vibration = (Boolean) Phone.get("vibrationEnabled");
        // Items 3 and 4 toggle music and vibration in place, so the menu is still on top for the
        // second choose.
        Phone.choose(3);
        Phone.choose(4);
        assertEquals(!music, Phone.get("musicOn"));
        assertEquals(!vibration, Phone.get("vibrationEnabled"));
        // what the program does at exit and at the next start
        Phone.call("saveOptions");
        // Both fields go back to their old values first, so the asserts below pass only if
        // loadOptions reads the toggled values back from the record.
        Phone.set("musicOn", music);
        Phone.set("vibrationEnabled", vibration);
        Phone.call("loadOptions");
        assertEquals(!music, Phone.get("musicOn"));
        assertEquals(!vibration, Phone.get("vibrationEnabled"));
        // Toggling once more restores both settings for the tests that run after this one on the
        // same game.
        Phone.choose(3);
        Phone.choose(4);
    }

    @Test
    public void helpAndAboutTurnTheirPagesAndGoBack() throws Exception {
        // Help (item 6) opens state 4; each DOWN turns one page, and the right soft key returns to
        // the menu (1).
        Phone.choose(6);
        assertEquals(4, Phone.top());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("infoPage"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.top());
        Phone.choose(7);
        assertEquals(5, Phone.top());
        // The version comes from GloftOC.jad, which Phone.start hands to the emulator as the
        // MIDlet's properties.
        assertEquals("1.0.0", GloftOC.instance.getAppProperty("MIDlet-Version"));
        // Ten presses end on page 8, so About's pages stop at 8 instead of running on or wrapping.
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(8, Phone.get("infoPage"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.top());
    }

    @Test
    public void moreGamesListsTheLinksOfTheMidletPropertiesAndOpensOne() throws Exception {
        Phone.choose(5);
        Phone.waitFor(5000, 66);
        Phone.waitFor(5000, 66);
        assertEquals("http://localhost/link1", GameCanvas.linkUrls[0]);
        // Fire opens the entry under the cursor, here the first link of linkUrls.
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("linkOpened"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3000, 1);
    }

    @Test
    public void quitConfirmationNoReturnsToTheMenu() throws Exception {
        Phone.choose(8);
        assertEquals(58, Phone.top());
        // The confirmation opens on No: Phone presses UP before FIRE to answer Yes, so FIRE alone
        // answers No and the menu comes back.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.top());
    }

    @Test
    public void cheatSequenceUnlocksAllMiniGamesInTheList() throws Exception {
        // The cheat is typed as character codes, which keyPressed takes as the phone's number,
        // star and pound key codes.
        for (int key : new int[] {'*', '2', '4', '6', '8', '#'}) {
            Phone.press(key);
        }
        assertTrue((Boolean) Phone.get("cheatEnabled"));
        Phone.choose(2);
        // Item 2 opens the mini-game list as a second menu kind (1) on the same state; the right
        // soft key turns it back to kind 0.
        assertEquals(1, GameCanvas.mainMenuKind);
        // '#' in the list unlocks every game, one achievements flag per game, six in all.
        Phone.press('#');
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1}, (byte[]) Phone.get("achievements"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.mainMenuKind);
    }

    @Test
    public void interruptionPausesTheGameAndTheMenuComesBack() throws Exception {
        // hideNotify is what the platform calls when an interruption hides the canvas; while
        // paused, animTick must not move in 300 ms, and after showNotify it must move again.
        GameCanvas.instance.hideNotify();
        assertTrue((Boolean) Phone.get("paused"));
        int frame = GameCanvas.animTick;
        Thread.sleep(300);
        assertEquals(frame, GameCanvas.animTick);
        GameCanvas.instance.showNotify();
        Thread.sleep(300);
        assertFalse((Boolean) Phone.get("paused"));
        assertNotEquals(frame, GameCanvas.animTick);
        assertEquals(1, Phone.top());
    }

    @Test
    public void backReturnsToTheRowAndMenuThatWereLeftAlsoAfterAPauseInAMiniGame() throws Exception {
        // The right soft key backs out one level at a time. The difficulty menu returns to the
        // list with the cursor on the game's row (1). The list returns to the main menu with the
        // cursor on the row of item 2, the entry that opened the list.
        Phone.toDifficultyMenu(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3000, 1);
        assertEquals(1, GameCanvas.mainMenuKind);
        assertEquals(1, GameCanvas.menuCursors[GameCanvas.stateDepth]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.mainMenuKind);
        assertEquals(2, ((byte[]) Phone.get("listItems"))[GameCanvas.menuCursors[GameCanvas.stateDepth]]);
        // the race, paused and resumed, then lost: "back" in the retry menu leads to the list
        Phone.openMiniGame(0, 0, 19, "raceLoaded");
        Phone.pause();
        Phone.choose(0);
        // With no lives left the race ends as lost; fire leads to the retry menu (75), whose
        // second row goes back to the list on the race's row 0.
        Phone.set("lives", 0);
        Phone.waitUntil("raceOver", true, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 75);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 1);
        assertEquals(1, GameCanvas.mainMenuKind);
        assertEquals(0, GameCanvas.menuCursors[GameCanvas.stateDepth]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.mainMenuKind);
    }
}
