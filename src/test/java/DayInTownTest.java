import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// The day in town with hero 1, whose home is area 1: the town map, walking, actions, the clock,
// sleeping and the first story section.
public class DayInTownTest {

    /** A new game with hero 1, from the town map into the home area, its opening dialogue read. */
    @Before
    public void inTheHomeArea() throws Exception {
        Phone.toTownMap();
        assertArrayEquals(new byte[] {1}, (byte[]) Phone.get("visitedCells"));
        Phone.intoArea();
    }

    private static short stat(int k) throws Exception {
        return ((short[]) Phone.get("playerStats"))[k];
    }

    @Test
    public void theMapLeadsIntoTheChosenArea() throws Exception {
        assertEquals(1, Phone.get("currentCell"));
        assertTrue((Boolean) Phone.get("areaLoaded"));
    }

    @Test
    public void theArrowsWalkTheHero() throws Exception {
        int x = ((int[]) Phone.get("actorX"))[0];
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        Thread.sleep(1500);
        GameCanvas.instance.keyReleased(Phone.RIGHT);
        assertTrue(((int[]) Phone.get("actorX"))[0] > x);
    }

    @Test
    public void anActionTakesTimeAndMoneyAndChangesStatsOrIsRefusedForWantOfMoney() throws Exception {
        // shopping (action 5, $30) with $15: refused, nothing spent
        Phone.set("playerCash", (short) 15);
        Phone.stand(2, 9);
        Phone.act();
        Phone.waitFor(5000, 50);
        assertEquals((short) 15, Phone.get("playerCash"));
        Phone.settle();
        Phone.set("playerCash", (short) 100);
        int time = (Integer) Phone.get("clockMinutes");
        short stat1 = stat(1);
        Phone.act();
        Phone.waitFor(5000, 25);
        Phone.settle();
        assertEquals(time + 60, Phone.get("clockMinutes"));
        assertEquals((short) 70, Phone.get("playerCash"));
        assertTrue(stat(1) > stat1);
    }

    @Test
    public void sleepingLateGoesToEightInTheMorningAndSavesTheGame() throws Exception {
        int day = (Integer) Phone.get("clockMinutes") / 1440;
        Phone.call("setTime", day * 1440 + 21 * 60 + 30);
        Phone.settle();
        Phone.stand(3, 2);
        Phone.act();
        Phone.waitFor(5000, 68);
        Phone.settle();
        assertEquals((day + 1) * 1440 + 8 * 60, Phone.get("clockMinutes"));
        assertTrue((Boolean) Phone.call("hasSavedGame"));
    }

    @Test
    public void theHomeActionCompletesTheFirstStorySectionAndOpensTheOtherAreas() throws Exception {
        assertEquals((byte) 0, Phone.get("sectionIndex"));
        Phone.finishFirstSection();
        assertEquals((byte) 1, Phone.get("sectionIndex"));
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1}, (byte[]) Phone.get("cellVisited"));
    }

    /** Waits, bounded, until the screen at (45, 184) shows the colour (or another one); returns what it shows. */
    private static int screenOnceItShows(int colour, boolean shows) throws Exception {
        for (int i = 0; i < 30 && (Phone.pixel(Phone.screen(), 45, 184) == colour) != shows; i++) {
            Thread.sleep(100);
        }
        return Phone.pixel(Phone.screen(), 45, 184);
    }

    @Test
    public void anOverlayPausesTheWorldUntilItClosesAndTheRoomShowsAgainHelpIncluded() throws Exception {
        Phone.pause();
        assertTrue((Boolean) Phone.get("worldPaused"));
        // a point of the left wall, beside every tile, that the pause menu's side column covers;
        // the room is drawn into the map buffer, which play shows 63 pixels down
        int room = Phone.pixel((Image) Phone.get("backgroundImage"), 45, 184 - 63);
        assertNotEquals(room, screenOnceItShows(room, false));
        Phone.choose(0);
        Phone.waitFor(3000, 9);
        assertFalse((Boolean) Phone.get("worldPaused"));
        assertEquals(room, screenOnceItShows(room, true));
        // Help (4) from the pause menu shows its pages on the screen and leaves the map buffer's room
        Phone.pause();
        Phone.choose(7);
        Phone.waitFor(3000, 4);
        assertNotEquals(room, screenOnceItShows(room, false));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3000, 27);
        Phone.choose(0);
        Phone.waitFor(3000, 9);
        assertEquals(room, Phone.pixel((Image) Phone.get("backgroundImage"), 45, 184 - 63));
        assertEquals(room, screenOnceItShows(room, true));
    }
}
