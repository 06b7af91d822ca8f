import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The shops, once the first story section has opened the town: character 7's item shop (53) in
// area 5, the clothes shop (62), area 6 of the town map, and the wardrobe (59) behind the door
// of area 0, with the travel menu (56) there. What is bought is kept in the save.
public class ShopsTest {

    @Test
    public void theItemShopRefusesWithTooLittleMoneyAndSellsWithEnough() throws Exception {
        Phone.openTown();
        Phone.toArea(5);
        Phone.intoArea();
        Phone.nearCharacter(7);
        Phone.act();
        Phone.waitFor(5000, 53);
        // item 0 costs $150
        Phone.set("playerCash", (short) 100);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameCanvas.menuKind);
        assertEquals(Phone.call("getText", 0, 41), GameCanvas.message);
        Phone.set("playerCash", (short) 200);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.menuKind);
        // the question starts on "no"
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.ownedMask);
        assertEquals((short) 50, Phone.get("playerCash"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3000, 9);
        Phone.saveAndContinue("ownedMask", 0);
        assertEquals(1, GameCanvas.ownedMask);
    }

    @Test
    public void theClothesShopSellsAPieceThatIsWornAndKeptAndTheWardrobeChangesIt() throws Exception {
        Phone.openTown();
        Phone.toArea(6);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("shopReady", true, 10000);
        Phone.waitFor(3000, 62);
        // row 1: item 5, $190, for the second slot
        Phone.set("playerCash", (short) 100);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(3000, 50);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3000, 62);
        Phone.set("playerCash", (short) 500);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals((short) 310, Phone.get("playerCash"));
        assertEquals(1 << 5, GameCanvas.ownedOutfitMask & 1 << 5);
        assertEquals(5, GameCanvas.equipTable[0][1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(8000, 8);
        Phone.saveAndContinue("ownedOutfitMask", 0);
        assertEquals(1 << 5, GameCanvas.ownedOutfitMask & 1 << 5);
        assertEquals(5, GameCanvas.equipTable[0][1]);
        // the wardrobe: the second slot offers both pieces owned; item 4 goes back on
        Phone.toArea(0);
        Phone.intoArea();
        Phone.stand(1, 5);
        Phone.act();
        Phone.waitUntil("missionsDisabled", true, 10000);
        Phone.waitFor(3000, 59);
        Phone.press(Phone.FIRE);
        Phone.waitFor(3000, 60);
        assertEquals("[4, 5]", java.util.Arrays.toString((byte[]) Phone.get("listItems")));
        // the list opens on the piece worn
        assertEquals(1, GameCanvas.menuCursors[GameCanvas.stateDepth]);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(3000, 59);
        assertEquals(4, GameCanvas.equipTable[0][1]);
    }

    @Test
    public void theTravelMenuOfArea0LeadsToArea5() throws Exception {
        Phone.openTown();
        Phone.toArea(0);
        Phone.intoArea();
        Phone.stand(3, 9);
        Phone.act();
        Phone.waitFor(5000, 56);
        // row 0: the town map; row 1: area 5
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("currentCell", 5, 10000);
    }
}
