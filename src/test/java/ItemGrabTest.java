import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The item-grab game (state 24), started from the main menu's mini-game list.
public class ItemGrabTest {

    @Test
    public void fireOnTheGoodItemsUnderTheMarkerReachesTheTarget() throws Exception {
        Phone.openMiniGame(5, 1, 24, "grabLoaded");
        Phone.fireUntilStarted("grabPhase");
        int pressed = -1;
        for (int tick = 0; tick < 1500 && GameCanvas.grabPhase == 1; tick++) {
            byte[] items = (byte[]) Phone.get("trackNotes");
            int offset = (Integer) Phone.call("getScrollOffset");
            for (int i = GameCanvas.scrollIndex; i < GameCanvas.scrollIndex + 5 && i < items.length; i++) {
                // a press takes the item whose centre is under the marker (x 90 to 124)
                int x = i * 48 - offset;
                if (x > 96 && x < 118 && items[i] >= 1 && items[i] <= 3 && i != pressed) {
                    pressed = i;
                    GameCanvas.instance.keyPressed(Phone.FIRE);
                    GameCanvas.instance.keyReleased(Phone.FIRE);
                }
            }
            Thread.sleep(30);
        }
        assertTrue((Boolean) Phone.get("minigameCleared"));
        assertTrue((Integer) Phone.get("hitCount") >= 10);
    }
}
