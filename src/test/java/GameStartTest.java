import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// Starts the MIDlet in MicroEmulator, as the README's start command does, and checks that
// GameCanvas.initialize() ran: the canvas exists and the boot loader (state 0) is on the stack.
public class GameStartTest {

    @Test
    public void startingTheMidletRunsInitialize() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftOC"});
        for (int i = 0; i < 100 && GameCanvas.instance == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(GameCanvas.instance);
        assertEquals(1, GameCanvas.stateDepth);
        assertEquals(0, GameCanvas.stateStack[1]);
    }
}
