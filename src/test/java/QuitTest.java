import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Exit from the main menu: Yes in the quit confirmation (58) ends the game loop, which saves the
// options and calls GloftOC.destroyApp.
public class QuitTest {

    @Test
    public void yesEndsTheProgramAfterSavingTheOptions() throws Exception {
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.choose(8);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        GameCanvas.instance.thread.join(5000);
        assertFalse(GameCanvas.instance.running);
        // the options record keeps the music switched off
        Phone.set("musicOn", true);
        Phone.call("loadOptions");
        assertFalse((Boolean) Phone.get("musicOn"));
        assertTrue(GameCanvas.instance.thread.getState() == Thread.State.TERMINATED);
    }
}
