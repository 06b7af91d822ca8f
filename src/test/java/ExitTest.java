import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Exit from the pause menu in a game: Yes in the confirmation (58) ends the program and saves the
// game as it was at the exit.
public class ExitTest {

    @Test
    public void exitWithYesSavesTheGameThatContinueBringsBack() throws Exception {
        Phone.toTownMap();
        Phone.intoArea();
        // an action at home: reading
        Phone.stand(8, 2);
        Phone.act();
        Phone.settle();
        int time = (Integer) Phone.get("clockMinutes");
        short[] stats = ((short[]) Phone.get("playerStats")).clone();
        Phone.pause();
        Phone.choose(9);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        GameCanvas.instance.thread.join(5000);
        // a program started again holds none of it; Continue loads the saved game
        Phone.set("clockMinutes", 0);
        Phone.set("playerStats", new short[4]);
        Phone.call("loadGame");
        assertEquals(time, Phone.get("clockMinutes"));
        assertArrayEquals(stats, (short[]) Phone.get("playerStats"));
    }
}
