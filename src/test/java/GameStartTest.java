import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// Starts the MIDlet in MicroEmulator, as the README's start command does: initialize() puts the
// boot loader (state 0) on the stack, its 36 steps load the packs, and the sound prompt (42) comes.
public class GameStartTest {

    @Test
    public void bootLoadsThePacksAndReachesTheSoundPrompt() throws Exception {
        assertNotNull(Phone.start());
        Phone.waitFor(20000, 42);
        // a text of bank 0, the hero stats and shop prices of pack 22's main data, a cached sound
        assertEquals("0-2", Phone.call("getText", 0, 2));
        assertEquals(40, GameCanvas.statMatrix[0][0]);
        assertEquals(1200, GameCanvas.shopItemPrices[3]);
        byte[] sound = GameCanvas.soundCache[2];
        assertEquals("WAVE", new String(sound, 8, 4, "ISO-8859-1"));
    }
}
