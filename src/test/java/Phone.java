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
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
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
        for (int i = 0; i < 40 && !(top() == 1 && GameCanvas.stateDepth == 1 && GameCanvas.turnCount == 0); i++) {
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

    /** From the town map into the chosen area, its opening dialogue read. */
    static void intoArea() throws Exception {
        press(FIRE);
        waitFor(10000, 51, 9);
        settle();
    }

    /** Answers what comes up over the area (dialogues, reports; a message box takes the right soft key). */
    static void settle() throws Exception {
        Thread.sleep(1000);
        for (int i = 0; i < 40 && top() != 9; i++) {
            press(top() == 50 ? RIGHT_SOFT : FIRE);
        }
        waitFor(3000, 9);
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
        for (int i = 0; i < 20 && GameCanvas.attempts[GameCanvas.stateDepth] != row; i++) {
            press(DOWN);
        }
        if (GameCanvas.attempts[GameCanvas.stateDepth] != row) {
            fail("the cursor does not reach row " + row);
        }
    }

    /** From the main menu: unlocks the mini-game list with the cheat, chooses a game and a difficulty. */
    static void startMiniGame(int row, int difficulty) throws Exception {
        toMainMenu();
        for (int key : new int[] {'*', '2', '4', '6', '8', '#'}) {
            press(key);
        }
        choose(2);
        press('#');
        toRow(row);
        press(FIRE);
        waitFor(3000, 64);
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
        }
        press(FIRE);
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
