import static org.junit.Assert.assertFalse;

import org.junit.Test;

// The falling-notes game (state 21), started from the main menu's mini-game list.
public class NotesTest {

    @Test
    public void theNotesGameIsLostWhenTheLivesAreGone() throws Exception {
        Phone.startMiniGame(2, 0);
        Phone.waitFor(20000, 21);
        Thread.sleep(2000);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("notesPhase", 4, 30000);
        assertFalse((Boolean) Phone.get("winning"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, 75);
    }
}
