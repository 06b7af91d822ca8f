import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test helper: starts the game once in MicroEmulator, as the README's start command does, and
 * drives it with the phone's key codes. Private members of GameCanvas are reached by reflection.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    private Phone() {
    }

    static synchronized GameCanvas start() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system",
                "GloftOC", "--propertiesjad", "GloftOC.jad"});
        }
        for (int i = 0; i < 200 && GameCanvas.instance == null; i++) {
            Thread.sleep(50);
        }
        return GameCanvas.instance;
    }

    /**
     * Boots the game if needed and answers the screens on the way until the main menu (1) is on
     * top: the start-up screens, and in a game the pause menu's "main menu" with its Yes.
     */
    static void toMainMenu() throws Exception {
        start();
        for (int i = 0; i < 40 && !(top() == 1 && GameCanvas.stateDepth == 1 && GameCanvas.mainMenuKind == 0); i++) {
            int t = top();
            if (t == 0 || t == 65) {
                Thread.sleep(300);
            } else if (t == 42 || t == 74) {
                press(FIRE);
            } else if (t == 27) {
                choose(8);
            } else if (t == 58) {
                press(UP);
                press(FIRE);
            } else if (t == 9 || t == 34) {
                press(RIGHT_SOFT);
            } else if (t == 73 || t == 75) {
                press(DOWN);
                press(FIRE);
            } else {
                press(i % 2 == 0 ? FIRE : RIGHT_SOFT);
            }
        }
        waitFor(5000, 1);
    }

    /** From the main menu: New game (through the overwrite question when a save exists) to hero select. */
    static void newGame() throws Exception {
        toMainMenu();
        choose(1);
        if (top() == 58) {
            press(UP);
            press(FIRE);
        }
        waitFor(15000, 39);
    }

    /** A new game with hero 1, up to the town map (8). */
    static void toTownMap() throws Exception {
        newGame();
        press(FIRE);
        waitFor(20000, 8);
    }

    /** From the town map into the chosen area, its opening dialogue read and a ringing phone answered. */
    static void intoArea() throws Exception {
        press(FIRE);
        waitFor(10000, 51, 9);
        settle();
        if ((Boolean) get("eventActive")) {
            press(RIGHT_SOFT);
            settle();
        }
    }

    /**
     * Puts the hero on tile (row, col) of the area and lets the game see what is near. The
     * characters are sent out first: one near the hero would be talked to instead.
     */
    static void stand(int row, int col) throws Exception {
        for (int slot = 1; slot < 9; slot++) {
            call("setUnitFlag", slot, 2, false);
        }
        ((int[]) get("actorX"))[0] = 120 + 8 * (col - row);
        ((int[]) get("actorY"))[0] = 104 + 4 * (col + row);
        Thread.sleep(800);
    }

    /** Fire in the area: the action offered starts (a press in the frame an overlay closes is not seen, so it is repeated). */
    static void act() throws Exception {
        for (int i = 0; i < 3 && top() == 9; i++) {
            press(FIRE);
        }
    }

    /**
     * Hero 1 reads at home until the town opens: the first story section's dialogue comes 30
     * minutes after its goal, so a second reading brings it, or the clock does first.
     */
    static void finishFirstSection() throws Exception {
        stand(8, 2);
        for (int i = 0; i < 3 && (Byte) get("sectionIndex") == 0; i++) {
            act();
            settle();
            Thread.sleep(1500);
            settle();
        }
    }

    /** A new game with hero 1 whose first section is done; the travel object leads to the town map (8). */
    static void openTown() throws Exception {
        toTownMap();
        intoArea();
        finishFirstSection();
        stand(9, 9);
        act();
        waitFor(8000, 8);
    }

    /** On the town map: moves the cursor to the area. */
    static void toArea(int area) throws Exception {
        byte[] map = (byte[]) get("visitedCells");
        for (int i = 0; i < 10 && map[GameCanvas.menuCursors[GameCanvas.stateDepth]] != area; i++) {
            press(DOWN);
        }
    }

    /** Waits in the area, answering what comes up, until the character has come near enough to be talked to. */
    static void nearCharacter(int slot) throws Exception {
        for (int i = 0; i < 80; i++) {
            if (top() != 9) {
                press(FIRE);
            } else if (GameCanvas.actionCount > 0 && GameCanvas.actions[0][0] == 0 && GameCanvas.actions[0][2] == slot) {
                return;
            }
            Thread.sleep(250);
        }
        fail("character " + slot + " does not come near");
    }

    /** Talks to character 2 and chooses the interaction of the given type; returns the time the talk began. */
    static int interact(int type) throws Exception {
        press(FIRE);
        waitFor(5000, 26);
        int time = (Integer) get("clockMinutes");
        org.junit.Assert.assertEquals(2, get("targetCharacter"));
        byte[] types = (byte[]) get("interactionTypes");
        for (int i = 0; i < 10 && types[GameCanvas.menuCursors[GameCanvas.stateDepth]] != type; i++) {
            press(DOWN);
        }
        press(FIRE);
        return time;
    }

    /**
     * From a game in town: the pause menu's main menu saves it; the program forgets the given
     * fields (name, blank value pairs), as one started again would, and continues the saved game.
     */
    static void saveAndContinue(Object... fieldsAndBlanks) throws Exception {
        pause();
        choose(8);
        press(UP);
        press(FIRE);
        waitFor(10000, 1);
        set("saveEnabled", false);
        for (int i = 0; i < fieldsAndBlanks.length; i += 2) {
            set((String) fieldsAndBlanks[i], fieldsAndBlanks[i + 1]);
        }
        choose(0);
        waitFor(20000, 8);
    }

    /** With the catch (20) opened: starts it and catches nothing until it ends. */
    static void catchNothing() throws Exception {
        waitFor(20000, 20);
        waitUntil("catchReady", true, 10000);
        fireUntilStarted("catchState");
        waitUntil("catchState", 2, 60000);
    }

    /** On a mini-game's start screen: fire until its stage field leaves 0 (a press as the screen opens is not seen). */
    static void fireUntilStarted(String stage) throws Exception {
        for (int i = 0; i < 10 && (Integer) get(stage) == 0; i++) {
            press(FIRE);
        }
    }

    /**
     * Answers what comes up over the area until play is on top and has run a whole pass, so that
     * what the pass brings (a dialogue, a report, a ringing phone) is there. A resume sets
     * forceUpdate again, so the pass is seen twice.
     */
    static void settle() throws Exception {
        Thread.sleep(1000);
        answerUntil(Phone::played, 30000);
        Thread.sleep(200);
        answerUntil(Phone::played, 30000);
        waitFor(3000, 9);
    }

    /** Play (9) is on top, its area loaded, and has cleared forceUpdate at the end of a whole pass. */
    private static boolean played() throws Exception {
        return top() == 9 && (Boolean) get("areaLoaded") && !(Boolean) get("forceUpdate");
    }

    /**
     * Answers what comes up over the area (dialogues, reports; a message box and a caller's card
     * take the right soft key) until the condition holds, for at most the given time.
     */
    static void answerUntil(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            if (top() == 9 || top() == 10) {
                Thread.sleep(100);
            } else {
                press(top() == 50 || top() == 34 ? RIGHT_SOFT : FIRE);
            }
        }
    }

    /** The right soft key opens the pause menu (27); a ringing phone takes it first, and the caller's card another. */
    static void pause() throws Exception {
        for (int i = 0; i < 8 && top() != 27; i++) {
            press(RIGHT_SOFT);
            Thread.sleep(500);
        }
        waitFor(3000, 27);
    }

    /** Moves the cursor of the menu on top to the row that holds item and confirms it. */
    static void choose(int item) throws Exception {
        byte[] items = (byte[]) get("listItems");
        int row = 0;
        while (items[row] != item) {
            row++;
        }
        toRow(row);
        press(FIRE);
    }

    private static void toRow(int row) throws Exception {
        for (int i = 0; i < 20 && GameCanvas.menuCursors[GameCanvas.stateDepth] != row; i++) {
            press(DOWN);
        }
        if (GameCanvas.menuCursors[GameCanvas.stateDepth] != row) {
            fail("the cursor does not reach row " + row);
        }
    }

    /** From the main menu: unlocks the mini-game list with the cheat and opens a game's difficulty menu (64). */
    static void toDifficultyMenu(int row) throws Exception {
        toMainMenu();
        for (int key : new int[] {'*', '2', '4', '6', '8', '#'}) {
            press(key);
        }
        choose(2);
        press('#');
        toRow(row);
        press(FIRE);
        waitFor(3000, 64);
    }

    /** From the main menu: unlocks the mini-game list with the cheat, chooses a game and a difficulty. */
    static void startMiniGame(int row, int difficulty) throws Exception {
        toDifficultyMenu(row);
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: opens a mini-game and waits until its screen (state id) has loaded (its ready flag). */
    static void openMiniGame(int row, int difficulty, int state, String ready) throws Exception {
        startMiniGame(row, difficulty);
        waitFor(30000, state);
        waitUntil(ready, true, 10000);
    }

    /** Waits until a field of the game holds the value. */
    static void waitUntil(String field, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!value.equals(get(field)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        org.junit.Assert.assertEquals(value, get(field));
    }

    /** The state id on top of the state stack. */
    static int top() {
        return GameCanvas.stateStack[GameCanvas.stateDepth];
    }

    /** Waits until the state on top is one of the given ids. */
    static void waitFor(long millis, int... states) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (int s : states) {
                if (top() == s) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("state " + top() + " on top, waited for " + java.util.Arrays.toString(states));
    }

    /** The phone's screen as the game last drew it. */
    static javax.microedition.lcdui.Image screen() {
        return org.microemu.device.impl.DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
    }

    /** The colour (0xRRGGBB) of the image's pixel at (x, y). */
    static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Presses and releases a key, a few frames apart, as a player does. */
    static void press(int keyCode) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(250);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(250);
    }

    static Object get(String field) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(GameCanvas.instance);
    }

    static void set(String field, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(GameCanvas.instance, value);
    }

    static Object call(String method, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(GameCanvas.instance, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
