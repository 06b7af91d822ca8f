import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The memory game (state 22), started from the main menu's mini-game list.
public class MemoryTest {

    /** On the player's turn: repeats the tune with the digit keys, each note shifted by the given amount. */
    private static void answer(int shift) throws Exception {
        byte[] notes = (byte[]) Phone.get("trackNotes");
        for (int i = 0; i < GameCanvas.trackLength && GameCanvas.memoryPhase == 3; i++) {
            Phone.press('0' + (notes[i] + shift) % 10);
        }
    }

    @Test
    public void theTuneGrowsEachRoundAndIsWonRepeatedAndLostAtTheFirstMiss() throws Exception {
        Phone.openMiniGame(4, 0, 22, "memoryLoaded");
        Phone.fireUntilStarted("memoryPhase");
        for (int round = 0; round < 3; round++) {
            Phone.waitUntil("memoryPhase", 3, 10000);
            assertEquals(3 + round, GameCanvas.trackLength);
            answer(0);
        }
        Phone.waitUntil("memoryPhase", 5, 5000);
        assertTrue((Boolean) Phone.get("stageCleared"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 75);
        // play again: a wrong first note ends the game
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 22);
        Phone.fireUntilStarted("memoryPhase");
        Phone.waitUntil("memoryPhase", 3, 10000);
        answer(1);
        Phone.waitUntil("memoryPhase", 5, 5000);
        assertFalse((Boolean) Phone.get("stageCleared"));
        assertEquals(0, Phone.get("hitCount"));
    }
}
