/*
 * Tests open the pause menu with Phone.pause, which presses the right soft key until it shows,
 * pick items by id and check the state each one leads to. An interruption is played as hideNotify,
 * a short wait and showNotify. On the town map, in an area and during a talk, the game comes back
 * in the pause menu, and resuming (0) returns to play (9).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The pause menu (27), in town and in a mini-game, and the return after a phone interruption.
public class PauseMenuTest {

    @Test
    public void inTownItShowsTheInformationScreensHelpAndOptionsAndResumes() throws Exception {
        Phone.toTownMap();
        Phone.intoArea();
        Phone.pause();
        // Pairs of pause item and the state it opens; Help (7, state 4) has no info lines, so it
        // skips the text checks.
        int[][] screens = {{1, 32}, {2, 31}, {4, 33}, {7, 4}};
        for (int[] item : screens) {
            Phone.choose(item[0]);
            Phone.waitFor(3000, item[1]);
            if (item[1] != 4) {
                String[] lines = (String[]) Phone.call("infoLines", item[1]);
                String text = java.util.Arrays.toString(lines);
                // 32: the objectives, none done yet; 31: the stats, money and day; 33: the others
                assertEquals(item[1] == 32, text.startsWith("[- "));
                // Only the stats screen (31) shows the money, written as "$" followed by
                // playerCash.
                assertEquals(item[1] == 31, text.contains("$" + Phone.get("playerCash")));
                for (String line : lines) {
                    // The others screen (33) must hold no line that starts with the current hero's
                    // name and a space.
                    assertFalse(item[1] == 33 && line.startsWith(GameCanvas.playerNames[GameCanvas.currentHero] + " "));
                }
            }
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(3000, 27);
        }
        boolean music = (Boolean) Phone.get("musicOn");
        // Item 5 switches music in place, so the menu is still on top for the resume.
        Phone.choose(5);
        assertEquals(!music, Phone.get("musicOn"));
        Phone.choose(0);
        Phone.waitFor(3000, 9);
    }

    @Test
    public void theMissionsListShowsTheOtherCharactersWithAMissionAndAPickOffersIt() throws Exception {
        Phone.toTownMap();
        Phone.intoArea();
        // hero 1: characters 2, 4 and 6 offer missions 1, 2 and 3; the hero's own (0) is not listed
        int[][] picks = {{4, 2}, {2, 1}};
        for (int[] pick : picks) {
            Phone.pause();
            Phone.choose(3);
            assertEquals("[2, 4, 6]", java.util.Arrays.toString((byte[]) Phone.get("listItems")));
            Phone.choose(pick[0]);
            Phone.waitFor(3000, 51);
            assertEquals(207, Phone.get("dialogId"));
            // mission 1's text is 0-98 for hero 1 when character 2 offers it
            String text = pick[1] == 1 ? "0-98" : "0-" + (118 + pick[1]);
            // For the pick {4, 2} the expected arguments are [4, 5-118, 0-120, 4]; mission 1 uses
            // 0-98 instead of 0-119.
            assertEquals("[" + pick[0] + ", 5-" + (116 + pick[1]) + ", " + text + ", " + pick[0] + "]",
                    java.util.Arrays.toString((String[]) Phone.get("dialogArgs")));
            // the offer's text shows in the white box
            Thread.sleep(500);
            int[] box = new int[160 * 50];
            // Copies a 160 by 50 block at (40, 234) and looks for a black pixel, which is the text
            // drawn in the white box.
            Phone.screen().getRGB(box, 0, 160, 40, 234, 160, 50);
            assertTrue(java.util.Arrays.stream(box).anyMatch(pixel -> (pixel & 0xffffff) == 0));
            // Answers the offer back to play, so the next pick opens the pause menu from play.
            Phone.settle();
        }
    }

    @Test
    public void inAMiniGameItQuitsTheGameAsLost() throws Exception {
        Phone.openMiniGame(0, 0, 19, "raceLoaded");
        Phone.pause();
        Phone.choose(10);
        // Quitting (10) leaves the race state on top but ends the race as lost.
        Phone.waitFor(5000, 19);
        assertTrue((Boolean) Phone.get("raceOver"));
        assertEquals(false, Phone.get("raceWon"));
    }

    @Test
    public void aPhoneCallOnTheTownMapBringsTheGameBackInThePauseMenu() throws Exception {
        Phone.toTownMap();
        Thread.sleep(500);
        phoneCall();
        Phone.waitFor(5000, 27);
    }

    private static void phoneCall() throws Exception {
        GameCanvas.instance.hideNotify();
        Thread.sleep(300);
        GameCanvas.instance.showNotify();
    }

    @Test
    public void aPhoneCallInAnAreaAndDuringATalkBringsThePauseMenuOnceAndPlayGoesOn() throws Exception {
        Phone.toTownMap();
        Phone.intoArea();
        phoneCall();
        Phone.waitFor(5000, 27);
        Phone.choose(0);
        Phone.waitFor(3000, 9);
        // After half a second play is still on top, so the call brought the pause menu once and
        // not again.
        Thread.sleep(500);
        assertEquals(9, Phone.top());
        Phone.nearCharacter(2);
        Phone.interact(4);
        // the call comes while the two sprites act out the talk
        phoneCall();
        Phone.waitFor(3000, 27);
        Phone.choose(0);
        Phone.waitFor(8000, 49);
    }
}
