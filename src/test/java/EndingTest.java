import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The ending: the dialogue that closes the last story section holds [m2], the credits (71) scroll,
// and the question after them (73) goes on playing (Yes) or returns to the main menu (No), saving
// the game either way.
public class EndingTest {

    /** Hero 1 in the last section with its objective done; the section's dialogue then starts. */
    private static void finishTheStory() throws Exception {
        Phone.toTownMap();
        Phone.intoArea();
        Phone.call("selectSection", 2);
        Phone.call("markEvent", 0);
        // the section's dialogue is set for half an hour after its objectives are done
        Phone.answerUntil(() -> (Integer) Phone.get("timedEventTime") > 0, 20000);
        Phone.call("setTime", (Integer) Phone.get("clockMinutes") + 40);
        Phone.answerUntil(() -> Phone.top() == 71, 60000);
        assertEquals(1, GameCanvas.stateDepth);
        Phone.waitFor(1000, 71);
        // the right soft key skips the credits
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(2000, 73);
    }

    @Test
    public void yesSavesAndGoesOnPlaying() throws Exception {
        finishTheStory();
        Phone.press(Phone.FIRE);
        Phone.waitFor(20000, 8);
        assertTrue((Boolean) Phone.call("hasSavedGame"));
        assertEquals(1, GameCanvas.currentHero);
    }

    @Test
    public void noSavesAndReturnsToTheMainMenu() throws Exception {
        finishTheStory();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(20000, 1);
        assertTrue((Boolean) Phone.call("hasSavedGame"));
    }
}
