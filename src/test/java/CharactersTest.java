import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Characters in hero 1's home area: character 2 walks in through the door, beside the hero.
public class CharactersTest {

    /** A new game with hero 1 in its home area, until character 2 has come in and can be talked to. */
    @Before
    public void inTheHomeArea() throws Exception {
        Phone.toTownMap();
        Phone.intoArea();
        Phone.nearCharacter(2);
    }

    private static byte relation(int character) throws Exception {
        return ((byte[]) Phone.get("relationships"))[character];
    }

    @Test
    public void talkingTakesTimeRaisesTheRelationAndReportsIt() throws Exception {
        byte before = relation(2);
        int time = Phone.interact(4);
        Phone.waitFor(8000, 49);
        Phone.waitFor(8000, 9);
        // at least the half hour of the talk (a clock target left from an earlier game in this
        // run is also caught up with)
        assertTrue((Integer) Phone.get("clockMinutes") >= time + 30);
        assertTrue(relation(2) > before);
    }

    @Test
    public void aTypeTooDearForTheMoneyCannotBeChosenEvenBeforeTheHighlightMovesOff() throws Exception {
        Phone.set("playerCash", (short) 0);
        // the talk opens the screen with the date ($10) highlighted; fire comes before its first
        // frame has passed
        GameCanvas.instance.keyPressed(Phone.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while ((Phone.top() != 26 || (Boolean) Phone.get("painting")) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertEquals(3, ((byte[]) Phone.get("interactionTypes"))[GameCanvas.menuCursors[GameCanvas.stateDepth]]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(5000, 9);
        assertEquals((short) 0, Phone.get("playerCash"));
    }

    @Test
    public void aCatchLostWithACharacterCostsARelationPointAndUnlocksTheGameInTheMenu() throws Exception {
        byte before = relation(2);
        Phone.interact(3);
        Phone.catchNothing();
        Phone.press(Phone.FIRE);
        Phone.waitFor(8000, 49);
        Phone.waitFor(8000, 9);
        assertEquals(before - 1, relation(2));
        assertEquals(1, ((byte[]) Phone.get("achievements"))[1]);
    }

    @Test
    public void aRelationStopsAtTheWeakerOfItsTwoStatsAndADialogueSaysSo() throws Exception {
        byte cap = (byte) ((short[]) Phone.get("playerStats"))[(Integer) Phone.call("getWeakerStat", 2)];
        ((byte[]) Phone.get("relationships"))[2] = cap;
        Phone.interact(4);
        Phone.waitFor(8000, 49);
        Phone.waitFor(8000, 51);
        assertEquals(202, Phone.get("dialogId"));
        assertEquals(cap, relation(2));
    }

    @Test
    public void anInvitationIsDeclinedWithNoAndAcceptedWithYes() throws Exception {
        // the schedule's event 5 is on, and character 2 holds its invitation (script 110)
        int time = (Integer) Phone.get("clockMinutes");
        GameCanvas.activeIndex = 5;
        GameCanvas.deadlineTime = time + 30;
        GameCanvas.appointmentPhase = 2;
        GameCanvas.appointmentState = 1;
        GameCanvas.inviteDialogues[2] = 110;
        GameCanvas.assignedSlot[2] = 5;
        for (int answer = 1; answer >= 0; answer--) {
            Phone.press(Phone.FIRE);
            for (int i = 0; i < 6 && !(Boolean) Phone.get("choiceMenuShown"); i++) {
                Phone.press(Phone.FIRE);
            }
            Phone.waitFor(3000, 51);
            if (answer == 1) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            if (answer == 1) {
                Phone.waitFor(3000, 9);
                Thread.sleep(500);
                assertEquals(9, Phone.top());
                assertEquals((byte) 2, GameCanvas.appointmentPhase);
                assertEquals(time, Phone.get("clockMinutes"));
            }
        }
        // yes: the evening takes the event's 60 minutes and its memory game starts
        Phone.waitFor(8000, 22);
        assertEquals((byte) 7, GameCanvas.appointmentPhase);
        assertEquals(time + 60, Phone.get("clockMinutes"));
        // a new game in this run keeps what the test set by hand
        GameCanvas.inviteDialogues[2] = -1;
    }

    @Test
    public void aPhoneReminderShowsTheCallersCardAndCaption() throws Exception {
        int time = (Integer) Phone.get("clockMinutes");
        GameCanvas.activeIndex = 1;
        GameCanvas.deadlineTime = time + 240;
        GameCanvas.reminderTime = time;
        GameCanvas.appointmentPhase = 0;
        GameCanvas.appointmentState = 1;
        Phone.waitUntil("eventActive", true, 3000);
        // the right soft key answers; script 93 opens with the card [z6 7-93]
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3000, 34);
        Thread.sleep(500);
        assertEquals(6, Phone.get("callerCard"));
        assertEquals("7-93", Phone.get("caption"));
        assertNotNull(((Object[]) Phone.get("cardSprites"))[6]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3000, 51);
    }
}
