import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int currentKey = -1;
    public static int keyStates;
    public static int pressedKeys;
    public static byte[][] archiveData;
    public static InputStream archiveStream;
    /**
     * The eight slots match the loadResource slots 0..7 filled during loading step 3.
     */
    public static byte[][] resourceData = new byte[8][];
    public static short[][] resourceOffsets = new short[8][];
    /**
     * The millisecond clock is truncated to its low 32 bits.
     */
    public static int randomSeed = (int) System.currentTimeMillis();
    private static boolean confirmChoice;
    public static byte[][] chunkData;
    private static Player player = null;
    public static int frameTimer;
    public static int stepCounter;
    public static int cursorX;
    public static int cursorY;
    public static int scrollOffset;
    public static int blinkTimer;
    public static int waitFrame;
    private static boolean resumeRedraw = false;
    private Graphics graphics;
    public static int loadStatus;
    /**
     * Index 0 is left empty, and valid levels run from 1 to stackTop.
     */
    public static int[] stateStack = new int[8];
    public static int stackTop = 0;
    private boolean stateChanged = false;
    public String hintText;
    public String pendingHint;
    public boolean keepHint = false;
    public Sprite titleSprite;
    public boolean hintToggle = false;
    public static String[] itemNames;
    public static String[] categoryNames;
    public static String[] menuLabels = new String[9];
    public static byte[] headerBytes;
    public static String[] skillNames;
    public static String[] jobNames;
    private static byte[] floorData;
    private static byte[] wallData;
    private static byte[] objectData;
    private static String[] rankNames;
    public static byte[][] statMatrix;
    public static byte[] baseAttack;
    public static byte[] baseDefense;
    public static String[] statusNames;
    public static byte[] baseSpeed;
    public static short[] baseHealth;
    public static byte[] growthMin;
    public static byte[] growthMax;
    public static String[] placeNames;
    public static String[] eventNames;
    public static String[] weaponNames;
    public static String[] difficultyNames;
    public static String[] enemyNames;
    public static String[] shopNames;
    public static int[] levelThresholds;
    public static byte[] shopStock;
    public static byte[] levelBonuses;
    public static int[] enemyRewards;
    public static byte[] enemyLevels;
    public static short[] enemyHealth;
    public static byte[] enemyAttack;
    public static byte[][] partyGrowth;
    public static short[] enemySpeeds;
    public static byte[] dropTable;
    public static short[][][] spawnPoints;
    public static byte[] enemyTypes;
    public static byte[] shopLevels;
    public static byte[] startItems;
    public static int[] partyExp;
    public static int[] partyGold;
    public static short[][] bossPositions;
    public static int[] upgradeCosts;
    public static byte[][] portraitData;
    public static boolean confirmPending;
    private static int loadStep;
    private static Sprite loadingSprite;
    private static String confirmTitle;
    private static String[] yesNoLabels;
    private static boolean fullRedraw;
    private static Sprite cursorSprite;
    private static Sprite frameSprite;
    public static Sprite sideSprite;
    private static Sprite iconSprite;
    public static int viewX;
    public static int viewY;
    public int selection;
    public static int menuIndex;
    public static Sprite windowSprite;
    public static int offsetX;
    public static int offsetY;
    public Image backBufferImage;
    public Graphics backBuffer;
    public static int screenX = 0;
    public static int screenY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public int inputTimer;
    public static int worldX;
    public static int worldY;
    public static int mapWidth;
    public static int mapHeight;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    public static int moveStep;
    public static int turnCount;
    public static int battleState;
    public static int enemyIndex;
    public static int targetIndex;
    public static int actionIndex;
    public static byte[] doorData;
    public static byte[] trapData;
    public static byte[] chestData;
    private static byte[] treasureTable;
    private static byte[] encounterTable;
    private static byte[][] partySkills;
    private static byte[] floorLevels;
    public static int battleTimer;
    public static int battleTurn;
    public static int damageValue;
    public static int healValue;
    public static int expGained;
    public static int goldGained;
    public static int effectTimer;
    public static int effectFrame;
    public static int lastCommand = -1;
    public static int messageTimer;
    public static int messageIndex;
    public static int shakeTimer;
    public static int flashTimer;
    private static Sprite overlaySprite;
    public static Sprite dialogSprite;
    public static int[] choiceResults;
    public static String dialogTitle;
    public static String[] dialogOptions;
    private static Sprite progressSprite;
    private static Sprite fontSprite;
    public static byte[][] saveSlots;

    // Routes an event to the handler of the state at the given stack level.
    // Events: 0 update, 1 paint, 2 enter, 3 leave, 4 resume.
    private void dispatchCommand(int level, int event) {
        // Level 0 is never dispatched: stackTop starts at 0 and pushState pre-increments, so the
        // bottom state lives at index 1. Levels outside 1..stackTop and state ids with no case are
        // ignored silently.
        if (level > 0 && level <= stackTop) {
            // Handlers for states 13–18, 37, 40 and 41 receive only the event, so they cannot tell
            // which stack level they are running at.
            switch (stateStack[level]) {
                case 0:
                    handleEvent(event, level);
                    return;
                case 1:
                    handleState1(event, level);
                    return;
                case 4:
                    handleState4(event, level);
                    return;
                case 5:
                    handleState5(event, level);
                    return;
                case 6:
                    handleState6(event, level);
                    return;
                case 8:
                    handleState8(event, level);
                    return;
                case 9:
                    handleState9(event, level);
                    return;
                case 10:
                    handleState10(event, level);
                    return;
                case 11:
                    handleState11(event, level);
                    return;
                case 12:
                    handleState12(event, level);
                    return;
                case 13:
                    handleState13(event);
                    return;
                case 14:
                    handleState14(event);
                    return;
                case 15:
                    handleState15(event);
                    return;
                case 16:
                    handleState16(event);
                    return;
                case 17:
                    handleState17(event);
                    return;
                case 18:
                    handleState18(event);
                    return;
                case 19:
                    handleState19(event, level);
                    return;
                case 20:
                    handleState20(event, level);
                    return;
                case 21:
                    handleState21(event, level);
                    return;
                case 22:
                    handleState22(event, level);
                    return;
                case 23:
                    handleState23(event, level);
                    return;
                case 24:
                    handleState24(event, level);
                    return;
                case 25:
                    handleState25(event, level);
                    return;
                case 26:
                    handleState26(event, level);
                    return;
                case 27:
                    handleState27(event, level);
                    return;
                case 31:
                    handleState31(event, level);
                    return;
                case 32:
                    handleState32(event, level);
                    return;
                case 33:
                    handleState33(event, level);
                    return;
                case 34:
                    handleState34(event, level);
                    return;
                case 37:
                    handleState37(event);
                    return;
                case 39:
                    handleState39(event, level);
                    return;
                case 40:
                    handleState40(event);
                    return;
                case 41:
                    handleState41(event);
                    return;
                case 42:
                    handleMenuEvent2(event, level);
                    return;
                case 49:
                    handleState49(event, level);
                    return;
                case 50:
                    handleState50(event, level);
                    return;
                case 51:
                    handleState51(event, level);
                    return;
                case 52:
                    handleState52(event, level);
                    return;
                case 53:
                    handleState53(event, level);
                    return;
                case 54:
                    handleState54(event, level);
                    return;
                case 56:
                    handleState56(event, level);
                    return;
                case 58:
                    handleState58(event, level);
                    return;
                case 59:
                    handleState59(event, level);
                    return;
                case 60:
                    handleState60(event, level);
                    return;
                case 61:
                    handleState61(event, level);
                    return;
                case 62:
                    handleState62(event, level);
                    return;
                case 63:
                    handleState63(event, level);
                    return;
                case 64:
                    handleState64(event, level);
                    return;
                case 65:
                    handleState65(event, level);
                    return;
                case 66:
                    handleState66(event, level);
                    return;
                case 68:
                    handleState68(event, level);
                    return;
                case 69:
                    handleState69(event, level);
                    return;
                case 70:
                    handleState70(event, level);
                    return;
                case 71:
                    handleState71(event, level);
                    return;
                case 73:
                    handleState73(event, level);
                    return;
                case 74:
                    handleState74(event, level);
                    return;
                case 75:
                    handleState75(event, level);
                    break;
                case 76:
                    handleState76(event, level);
                    return;
                default:
                    break;
            }
            return;
        }
    }

    private void pushState(int state) {
        // Slot 0 is never used, so the 8-slot stack holds at most 7 states, and an eighth push
        // throws ArrayIndexOutOfBoundsException. The id is stored before the enter event (2) so
        // that the handler finds itself at stackTop.
        stateStack[++stackTop] = state;
        dispatchCommand(stackTop, 2);
        stateChanged = true;
    }

    private void popState() {
        // Leave (3) goes to the old top before the decrement, then resume (4) goes to the state it
        // uncovers. Popping level 1 leaves stackTop at 0, and the resume is then dropped by the
        // level > 0 test.
        dispatchCommand(stackTop, 3);
        stackTop--;
        dispatchCommand(stackTop, 4);
        stateChanged = true;
    }

    private void resetStack(int state) {
        // States leave from the top down, so inner states leave before the ones beneath them. No
        // resume events are sent before the new state is entered at level 1.
        for (int level = stackTop; level >= 1; level--) {
            dispatchCommand(level, 3);
        }
        stackTop = 0;
        pushState(state);
    }

    private void replaceTop(int state) {
        // The state below is never resumed and the depth is unchanged. The leave handler still
        // sees its own id at stackTop, because the id is overwritten only after that call.
        dispatchCommand(stackTop, 3);
        stateStack[stackTop] = state;
        dispatchCommand(stackTop, 2);
        stateChanged = true;
    }

    private void drawLoading(int progress, int total) {
        // Because the flag is forced on here, the whole frame is repainted on every call, not just
        // the bar.
        fullRedraw = true;
        if (fullRedraw) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(545965);
            graphics.fillRect(48, 45, 198, 247);
            graphics.setColor(545965);
            graphics.fillRect(0, 311, 240, 6);
            drawPortrait(0, 0);
            titleSprite.setPosition(95, 0);
            titleSprite.draw(graphics);
            graphics.setClip(0, 45, 45, 247);
            sideSprite.setPosition(0, 45);
            sideSprite.draw(graphics);
            graphics.setClip(0, 0, 240, 320);
            drawSprite(progressSprite, 3, 234, 299, 0, 8);
            if (hintText != null) {
                fontSprite.drawText(graphics, hintText, 147, 168, 178, 0, 0, 3);
            }
        }
        // Multiplying before dividing keeps small ratios from truncating to zero. For example,
        // progress 3 of total 12 gives 3 * 240 / 12 = 60 pixels. total must be non-zero.
        int barWidth = progress * 240 / total;
        graphics.setColor(15818778);
        graphics.fillRect(0, 311, barWidth, 6);
        if (pendingHint == null) {
            nextHint();
        }
        fullRedraw = false;
    }

    private void refreshHint() {
        // State 40 always shows fixed string 102 from table 0. Other states take the queued hint
        // unless keepHint is set. Clearing pendingHint lets the next drawLoading queue a fresh
        // one.
        if (stateStack[stackTop] == 40) {
            hintText = readString(0, 102);
        } else if (!keepHint) {
            hintText = pendingHint;
        }
        if (!keepHint) {
            pendingHint = null;
        }
        fullRedraw = true;
    }

    private void clearHint() {
        hintText = null;
    }

    private void nextHint() {
        if (hintToggle) {
            // Hints alternate between two pools in table 6. The second pool starts at index 15,
            // just past the first pool's upper bound of 14.
            pendingHint = readString(6, 0 + randomInt(0, 14));
        } else {
            pendingHint = readString(6, 15 + randomInt(0, 51));
        }
        hintToggle = !hintToggle;
    }

    private static void loadGameData() {
        // Entry 4 is parsed in a fixed order, and its layout must match field for field. position
        // is a one-element array so that readByteArray can advance a shared cursor.
        byte[] data = readEntry(4);
        int[] position = new int[1];
        headerBytes = readByteArray(data, position);
        for (byte block = 0; block < 3; block++) {
            // These three int arrays are read only to move the cursor past them. Their values are
            // discarded.
            readIntArray(data, position);
        }
        floorData = readByteArray(data, position);
        wallData = readByteArray(data, position);
        objectData = readByteArray(data, position);
        doorData = readByteArray(data, position);
        trapData = readByteArray(data, position);
        chestData = readByteArray(data, position);
        // From here on, fixed-size fields are read through a local offset. position is not updated
        // until the dropTable read, so no readByteArray call may be inserted before that point.
        int offset = position[0];
        statMatrix = new byte[4][];
        for (int row = 0; row < 4; row++) {
            statMatrix[row] = new byte[4];
            for (int col = 0; col < 4; col++) {
                statMatrix[row][col] = data[offset++];
            }
        }
        baseAttack = new byte[4];
        for (int index = 0; index < 4; index++) {
            baseAttack[index] = data[offset++];
        }
        baseDefense = new byte[4];
        for (int index = 0; index < 4; index++) {
            baseDefense[index] = data[offset++];
        }
        baseSpeed = new byte[4];
        for (int index = 0; index < 4; index++) {
            baseSpeed[index] = data[offset++];
        }
        baseHealth = new short[4];
        for (int index = 0; index < 4; index++) {
            // The cast to short turns values above 32767 into negatives, for example 40000 becomes
            // -25536. The same applies to every unsigned short read below.
            baseHealth[index] = (short) readUnsignedShort(data, offset);
            offset += 2;
        }
        growthMin = new byte[6];
        for (int index = 0; index < 6; index++) {
            growthMin[index] = data[offset++];
        }
        growthMax = new byte[6];
        for (int index = 0; index < 6; index++) {
            growthMax[index] = data[offset++];
        }
        levelThresholds = new int[9];
        for (int index = 0; index < 9; index++) {
            levelThresholds[index] = readInt(data, offset);
            offset += 4;
        }
        levelBonuses = new byte[9];
        for (int index = 0; index < 9; index++) {
            // The cast back to byte turns 128..255 into negatives, for example 200 becomes -56.
            // Readers that need 0..255 must mask with 0xFF.
            levelBonuses[index] = (byte) readUnsignedByte(data, offset++);
        }
        shopStock = new byte[7];
        for (int index = 0; index < 7; index++) {
            shopStock[index] = (byte) readUnsignedByte(data, offset++);
        }
        enemyRewards = new int[32];
        for (int index = 0; index < 32; index++) {
            enemyRewards[index] = readInt(data, offset);
            offset += 4;
        }
        enemyLevels = new byte[32];
        for (int index = 0; index < 32; index++) {
            enemyLevels[index] = (byte) readUnsignedByte(data, offset++);
        }
        enemyHealth = new short[32];
        for (int index = 0; index < 32; index++) {
            enemyHealth[index] = (short) readUnsignedShort(data, offset);
            offset += 2;
        }
        enemyAttack = new byte[32];
        for (int index = 0; index < 32; index++) {
            enemyAttack[index] = (byte) readUnsignedByte(data, offset++);
        }
        spawnPoints = new short[2][3][2];
        for (int group = 0; group < 2; group++) {
            for (int point = 0; point < 3; point++) {
                for (int axis = 0; axis < 2; axis++) {
                    spawnPoints[group][point][axis] = (short) readUnsignedShort(data, offset);
                    offset += 2;
                }
            }
        }
        bossPositions = new short[2][2];
        for (int boss = 0; boss < 2; boss++) {
            for (int axis = 0; axis < 2; axis++) {
                bossPositions[boss][axis] = (short) readUnsignedShort(data, offset);
                offset += 2;
            }
        }
        enemyTypes = new byte[32];
        for (int index = 0; index < 32; index++) {
            enemyTypes[index] = (byte) readUnsignedByte(data, offset++);
        }
        partyGrowth = new byte[4][3];
        for (int member = 0; member < 4; member++) {
            for (int stat = 0; stat < 3; stat++) {
                partyGrowth[member][stat] = (byte) readUnsignedByte(data, offset++);
            }
        }
        enemySpeeds = new short[32];
        for (int index = 0; index < 32; index++) {
            enemySpeeds[index] = (short) readUnsignedShort(data, offset);
            offset += 2;
        }
        // The cursor is written back so readByteArray starts right after enemySpeeds. A second
        // local cursor then continues after dropTable.
        position[0] = offset;
        dropTable = readByteArray(data, position);
        int next = position[0];
        shopLevels = new byte[7];
        for (int index = 0; index < 7; index++) {
            shopLevels[index] = (byte) readUnsignedByte(data, next++);
        }
        startItems = new byte[4];
        for (int index = 0; index < 4; index++) {
            startItems[index] = (byte) readUnsignedByte(data, next++);
        }
        partyExp = new int[4];
        for (int index = 0; index < 4; index++) {
            partyExp[index] = readInt(data, next);
            next += 4;
        }
        partyGold = new int[4];
        for (int index = 0; index < 4; index++) {
            partyGold[index] = readInt(data, next);
            next += 4;
        }
        upgradeCosts = new int[6];
        for (int index = 0; index < 6; index++) {
            upgradeCosts[index] = readInt(data, next);
            next += 4;
        }
        partySkills = new byte[4][8];
        for (int member = 0; member < 4; member++) {
            for (int skill = 0; skill < 8; skill++) {
                partySkills[member][skill] = (byte) readUnsignedByte(data, next++);
            }
        }
        // Slot 0 is left unused.
        floorLevels = new byte[9];
        // The loop starts at 1 to match the unused slot 0, so eight bytes are consumed, not nine.
        for (int index = 1; index < 9; index++) {
            floorLevels[index] = (byte) readUnsignedByte(data, next++);
        }
        categoryNames = new String[7];
        for (int index = 0; index < 7; index++) {
            categoryNames[index] = readString(2, index);
        }
        // The name tables use their own cursor, which starts at 0 in table 5. The order and the
        // counts (23, 6, 7, ...) must match that table exactly.
        position[0] = 0;
        itemNames = readStringArray(5, position, 23);
        jobNames = readStringArray(5, position, 6);
        skillNames = readStringArray(5, position, 7);
        placeNames = readStringArray(5, position, 10);
        eventNames = readStringArray(5, position, 21);
        rankNames = readStringArray(5, position, 4);
        statusNames = readStringArray(5, position, 4);
        weaponNames = readStringArray(5, position, 6);
        difficultyNames = readStringArray(5, position, 3);
        enemyNames = readStringArray(5, position, 32);
        shopNames = readStringArray(5, position, 7);
        archiveData[4] = null;
        releaseEntry(2);
        releaseEntry(5);
        portraitData = new byte[4][];
        // Portrait i is copied from entries 14, 13, 16 and 15 in that order, not from consecutive
        // entries. The copies are taken before the archive slots are nulled, so the portraits
        // outlive those entries.
        portraitData[0] = new byte[archiveData[14].length];
        portraitData[1] = new byte[archiveData[13].length];
        portraitData[2] = new byte[archiveData[16].length];
        portraitData[3] = new byte[archiveData[15].length];
        System.arraycopy(archiveData[14], 0, portraitData[0], 0, archiveData[14].length);
        System.arraycopy(archiveData[13], 0, portraitData[1], 0, archiveData[13].length);
        System.arraycopy(archiveData[16], 0, portraitData[2], 0, archiveData[16].length);
        System.arraycopy(archiveData[15], 0, portraitData[3], 0, archiveData[15].length);
        archiveData[14] = null;
        archiveData[13] = null;
        archiveData[16] = null;
        archiveData[15] = null;
    }

    // Loading state: each update performs one loading step.
    private void handleEvent(int event, int level) {
        if (event == 0) {
            switch (loadStep) {
                case 1:
                    openArchive(1, true);
                    loadingSprite = new Sprite(0);
                    loadingSprite.x = 120;
                    loadingSprite.y = 160;
                    loadingSprite.setFrame(0);
                    loadingSprite.updateCommon();
                    // The back buffer is created only once and is kept if the loading state is
                    // entered again.
                    if (backBufferImage == null) {
                        backBufferImage = Image.createImage(240, 320);
                        backBuffer = backBufferImage.getGraphics();
                    }
                    break;
                case 2:
                    openArchive(1, true);
                    initFonts();
                    loadResource(0, readEntry(5), readEntry(6));
                    break;
                case 3:
                    openArchive(21, true);
                    // Each loadResource slot pairs entry n with entry n + 7. The slot numbers do
                    // not follow the entry order.
                    loadResource(1, readEntry(0), readEntry(7));
                    loadResource(3, readEntry(1), readEntry(8));
                    loadResource(4, readEntry(2), readEntry(9));
                    loadResource(6, readEntry(3), readEntry(10));
                    loadResource(2, readEntry(4), readEntry(11));
                    loadResource(5, readEntry(5), readEntry(12));
                    loadResource(7, readEntry(6), readEntry(13));
                    closeArchive();
                    break;
                case 4:
                    loadSounds();
                    loadSettings();
                    break;
                case 5:
                    openArchive(22, true);
                    break;
                case 6:
                    initData();
                    break;
                case 7:
                    loadGameData();
                    break;
                case 8:
                    initMap();
                    break;
                case 9:
                    saveSlots = new byte[4][3];
                    loadSaveSlots();
                    break;
                case 10:
                    nextHint();
                    break;
                case 11:
                    for (int index = 0; index < 9; index++) {
                        // All nine labels must be read before entry 1 is released on the next
                        // line.
                        menuLabels[index] = readString(1, index);
                    }
                    releaseEntry(1);
                    initMenus();
                    break;
                case 12:
                    openArchive(21, true);
                    sideSprite = new Sprite(14);
                    break;
                case 13:
                    iconSprite = new Sprite(15);
                    break;
                case 14:
                    overlaySprite = new Sprite(16, true);
                    closeArchive();
                    break;
                case 15:
                    openArchive(10, true);
                    cursorSprite = new Sprite(1, true);
                    break;
                case 16:
                    frameSprite = new Sprite(6);
                    break;
                case 17:
                    titleSprite = new Sprite(5);
                    break;
                case 18:
                    yesNoLabels = new String[]{readString(0, 0), readString(0, 1)};
                    dialogSprite = new Sprite(10, true);
                    break;
                case 19:
                    {
                        Core.playBgmWithCallback(3, false, false);
                        break;
                    }
                case 20:
                    windowSprite = new Sprite(4);
                    closeArchive();
                    break;
                case 21:
                    // The chunk table has 20 slots, so every index read below must be under 20.
                    chunkData = new byte[20][];
                    openArchive(19, true);
                    break;
                case 22:
                    chunkData[2] = readChunk(2);
                    break;
                case 23:
                    chunkData[16] = readChunk(16);
                    break;
                case 24:
                    chunkData[19] = readChunk(19);
                    break;
                case 25:
                    chunkData[1] = readChunk(1);
                    break;
                case 26:
                    chunkData[9] = readChunk(9);
                    break;
                case 27:
                    chunkData[10] = readChunk(10);
                    break;
                case 28:
                    chunkData[11] = readChunk(11);
                    break;
                case 29:
                    chunkData[12] = readChunk(12);
                    break;
                case 30:
                    chunkData[14] = readChunk(14);
                    break;
                case 31:
                    chunkData[15] = readChunk(15);
                    break;
                case 32:
                    chunkData[16] = readChunk(16);
                    break;
                case 33:
                    chunkData[17] = readChunk(17);
                    break;
                case 34:
                    chunkData[18] = readChunk(18);
                    break;
                case 35:
                    closeArchive();
                    break;
                case 36:
                    // The loading state is swapped out with replaceTop, not pushed over, so
                    // nothing ever resumes it. Step 36 repeats on every update until loadStatus
                    // reaches 3.
                    if (loadStatus == 3) {
                        if (loadingSprite != null) {
                            loadingSprite.release();
                            loadingSprite = null;
                        }
                        replaceTop(42);
                    }
                    break;
                default:
                    break;
            }
            // The counter stops at 36 so that step 36 keeps polling loadStatus instead of running
            // past the last case.
            if (loadStep != 36) {
                loadStep++;
            }
            // Collecting after every step spreads the loading memory spikes across frames.
            System.gc();
            return;
        }
        if (event == 1) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 240, 320);
            // Once past step 3, a loadStatus of 1 or 2 replaces the progress display with string
            // 11 or 12 from table 3. Status 3 leaves only the black fill.
            if (loadStep > 3 && loadStatus != 0) {
                if (loadStatus == 1) {
                    fontSprite.drawText(graphics, readString(3, 11), 120, 160, 220, 300, 12, 3);
                    return;
                }
                if (loadStatus == 2) {
                    fontSprite.drawText(graphics, readString(3, 12), 120, 160, 220, 300, 12, 3);
                    return;
                }
            } else {
                if (loadingSprite != null) {
                    loadingSprite.draw(graphics);
                }
                // fontSprite is null until initFonts runs at step 2. The current step number
                // serves as the frame index.
                if (fontSprite != null) {
                    drawSprite(fontSprite, loadStep, 120, 305, 0, 1);
                    return;
                }
            }
        } else {
            if (event == 2) {
                // Step 0 has no case, so the first update after entering only advances the counter
                // to 1.
                loadStep = 0;
                return;
            }
            if (event == 3) {
                return;
            }
            // Resume repaints immediately only when resumeRedraw is set. Otherwise the next paint
            // event redraws the screen.
            if (event == 4 && resumeRedraw) {
                dispatchCommand(level, 1);
            }
        }
    }

    // Two-option dialog; the chosen option is stored in choiceResults for this level.
    private void handleMenuEvent2(int event, int level) {
        if (event == 0) {
            // Only the topmost level polls input, so a dialog covered by another state ignores
            // updates.
            if (level == stackTop) {
                // Confirming takes two updates. One update records the choice, and paint then
                // shows the wait frame. The next update swaps in state 74.
                if (confirmPending) {
                    replaceTop(74);
                    return;
                }
                int choice;
                // A negative result from pollChoice means nothing is chosen yet. Choice 0, the
                // first option, counts as confirming.
                if ((choice = pollChoice(dialogOptions.length, level, 262148, 2097408, -1)) >= 0) {
                    confirmChoice = choice == 0;
                    confirmPending = true;
                    return;
                }
            }
        } else {
            if (event == 4) {
                fullRedraw = true;
                return;
            }
            if (event == 1) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (confirmPending) {
                    drawSprite(fontSprite, waitFrame, 120, 160, 0, 1);
                    return;
                }
                drawMenu();
                drawSoftKeys(-1, 2);
                return;
            }
            if (event == 2) {
                confirmTitle = readString(0, 2);
                // The value written here is whatever confirmChoice holds on entry, which is the
                // choice from an earlier confirmation, or 1 if none was made. confirmChoice is
                // cleared only after this write, so the two lines must stay in this order.
                choiceResults[level] = confirmChoice ? 0 : 1;
                confirmPending = false;
                fullRedraw = true;
                dialogTitle = confirmTitle;
                // dialogOptions refers to the shared yesNoLabels array itself. The update step
                // reads its length, so the dialog must be entered before it is updated.
                dialogOptions = yesNoLabels;
                confirmChoice = false;
                return;
            }
            if (event == 3) {
                // Leaving clears the shared dialog fields. A later update of this state would then
                // fail on dialogOptions.length until it is entered again.
                dialogTitle = null;
                dialogOptions = null;
                confirmTitle = null;
            }
        }
    }
}
