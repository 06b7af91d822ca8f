import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds nearly all game state in static fields. Character arrays are indexed by slot 0..8, and
 * loadLevelStep builds the level across many calls.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int selectedItem = -1;
    public static int gameMode;
    public static int gameSubMode;
    public static byte[][] resourceData;
    public static byte[][] resourceCache = new byte[8][];
    public static int randomSeed = (int) System.currentTimeMillis();
    public static int tickCount;
    public static int keyState;
    public static boolean paused;
    public static boolean soundEnabled;
    public boolean running = false;
    /**
     * Indexed by levelIndex; chapter 3 level 1 uses resource 12 instead.
     */
    public static short[] levelResourceIds = {10, 8, 6, 11, 9, 7};
    public static String[] actionNames;
    public static String[] levelNames;
    public static String[] characterNames = new String[9];
    public static byte[] actionParamCounts;
    private static byte[] tempBytes;
    public static byte[][] tileData;
    public static byte[] mapFlags;
    public static byte[] mapHeights;
    public static short[] soundIds;
    public static String[] messages;
    public static int[] scores;
    public static byte[] levelPackIds;
    public static short[] frameIds;
    public static short[][][] animationTable;
    public static byte[] chapterTargetLevels;
    public static int[] chapterTargetAnims;
    public static int[] chapterExitAnims;
    public static short[][] pathTable;
    public static byte[][] characterData;
    public static SceneObject focusObject;
    public static short[] effectIds;
    public Graphics bufferGraphics;
    public static boolean reloadPending;
    public static int levelIndex;
    public static int loadedProgress;
    public static int cameraX;
    public static int cameraY;
    public static int startX;
    public static int startY;
    public static int loadProgress;
    public static int loadStep;
    public static int loadCounter;
    private static byte gameState;
    public static SceneObject[] effectObjects;
    public static int menuCursor = 0;
    public static int[] levelVisits = new int[7];
    public static boolean restarting;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int pendingDialog;
    private static int transitionCode;
    public static int[] drawOrder;
    public static int drawOrderCount;
    /**
     * [row][column][slot]: up to 10 scene object indices per tile, -1 for an empty slot.
     */
    public static byte[][][] tileObjects;
    public static byte[][] zoneTypes;
    public static byte[][] zoneData;
    public static SceneObject[] sceneObjects;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int currentLevel;
    public static byte[] levelData;
    public static int levelDataPos;
    public static boolean sceneDirty;
    public static int levelTimer;
    private static boolean showLevelIntro;
    private static int mapTopMargin;
    public static boolean playerNeedsCreate;
    public static int animatedCount;
    public static int[] animatedIds;
    public static byte[] animatedAnims;
    public static byte[] animatedObjects;
    public static byte[] animatedDefaults;
    public static int sequenceCount;
    public static int[] sequenceIds;
    public static byte[] sequenceValues;
    public static byte[] sequenceObjects;
    public static byte[] sequenceDefaults;
    public static int levelState;
    public static boolean fullRedraw;
    public static byte[] neighbourOffsets;
    public static byte[][] actions;
    public static int actionCount;
    private static int[] layerColors;
    private static Image[] layerImages;
    public static int chapter;
    public static SceneObject[] characters;
    public static int[] characterLinks;
    public static int[] characterX;
    public static int[] characterY;
    public static boolean[] characterSelected;
    public static int idleTimeout;

    // Loads the current level one step per call; returns true once loading is finished.
    private boolean loadLevelStep() {
        // Each call performs one step. Step 3 handles one object and step 5 one character slot per
        // call. loadStep is not reset after step 6, so further calls keep returning true.
        switch (loadStep) {
            case 0:
                {
                    currentLevel = levelIndex;
                    levelTimer = 0;
                    short resourceId = levelResourceIds[levelIndex];
                    // Chapter 3 replaces the level 1 data with resource 12, and getLevelName
                    // overrides that level's name the same way.
                    if (chapter == 3 && levelIndex == 1) {
                        resourceId = 12;
                    }
                    openArchive(22, false);
                    levelData = readResource(resourceId);
                    closeArchive();
                    levelDataPos = 0;
                    // Header bytes are read unsigned (0..255) in a fixed order that the level data
                    // must follow.
                    mapWidth = levelData[levelDataPos++] & 0xff;
                    mapHeight = levelData[levelDataPos++] & 0xff;
                    mapOriginX = levelData[levelDataPos++] & 0xff;
                    mapOriginY = levelData[levelDataPos++] & 0xff;
                    mapOriginY += 0;
                    cameraX = levelData[levelDataPos++] & 0xff;
                    cameraY = levelData[levelDataPos++] & 0xff;
                    startX = levelData[levelDataPos++] & 0xff;
                    startY = levelData[levelDataPos++] & 0xff;
                    cameraY += 0;
                    startY += 0;
                    characterX[0] = startX;
                    characterY[0] = startY;
                    if (restarting || reloadPending) {
                        reloadPending = false;
                    }
                    mapTopMargin = levelData[levelDataPos++] & 0xff;
                    animatedCount = 0;
                    sequenceCount = 0;
                    levelState = getLevelState();
                    loadStep++;
                    loadCounter = 0;
                    break;
                }
            case 1:
                openArchive(0, true);
                // Each layer is either a plain color or an image resource.
                for (int layer = 0; layer < 3; layer++) {
                    byte layerType;
                    if ((layerType = (byte) readByte(levelData, levelDataPos++)) == 0) {
                        layerColors[layer] = readInt(levelData, levelDataPos);
                        layerImages[layer] = null;
                    } else {
                        byte[] imageData = readResource(readInt(levelData, levelDataPos) & 0xff);
                        layerImages[layer] = Image.createImage(imageData, 0, imageData.length);
                    }
                    // Each layer record is a type byte and a 4-byte value, so the position
                    // advances by 4 for colors and images alike. Image resource ids use only the
                    // low byte.
                    levelDataPos += 4;
                }
                closeArchive();
                // Ten object slots per tile, all set to -1 to mark them empty before step 3
                // registers objects.
                tileObjects = new byte[mapHeight][mapWidth][10];
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        for (int slot = 0; slot < 10; slot++) {
                            tileObjects[row][col][slot] = -1;
                        }
                    }
                }
                loadStep++;
                loadCounter = 0;
                break;
            case 2:
                {
                    drawMap(bufferGraphics, mapOriginX, mapOriginY - mapTopMargin - 2 - 6, mapHeight, mapWidth);
                    int objectCount = readByte(levelData, levelDataPos++);
                    sceneObjects = new SceneObject[objectCount];
                    // Swaps 20 units of the progress total for one unit per object, since step 3
                    // runs once per object.
                    loadProgress -= 20;
                    loadProgress += objectCount;
                    // This archive stays open across every call of step 3 and is closed at the
                    // start of step 4.
                    openArchive(levelPackIds[levelIndex], true);
                    loadStep++;
                    loadCounter = 0;
                    break;
                }
            case 3:
                {
                    int index = loadCounter;
                    // Record layout: name length and name (skipped), 4-byte sprite id, x, y, two
                    // flag bytes, sequence, hidden byte plus one extra byte when hidden, one
                    // skipped byte, offsets, optional action, blocking flag, tile area, flag
                    // 524288, saved animation, saved sequence.
                    short nameLength = (short) (readByte(levelData, levelDataPos++) & 0xff);
                    levelDataPos += nameLength;
                    int spriteId = readInt(levelData, levelDataPos);
                    levelDataPos += 4;
                    SceneObject object = new SceneObject(spriteId, false);
                    sceneObjects[index] = object;
                    int posX = readByte(levelData, levelDataPos++);
                    int posY = readByte(levelData, levelDataPos++);
                    boolean flag1 = readByte(levelData, levelDataPos++) != 0;
                    boolean flag2 = readByte(levelData, levelDataPos++) != 0;
                    object.setPosition(posX, posY);
                    object.setFlag(1, flag1);
                    object.setFlag(2, flag2);
                    int sequence = readByte(levelData, levelDataPos++);
                    object.loadAnimation(0);
                    object.animation.sequence = sequence;
                    // Depth grows by 16 per object in file order: index 0 gets 16, index 2 gets
                    // 48. depthAt relies on the same formula.
                    object.depth = (index << 4) + 16;
                    byte hidden = levelData[levelDataPos++];
                    object.setFlag(131072, hidden != 0);
                    if (hidden != 0) {
                        levelDataPos++;
                    }
                    levelDataPos++;
                    object.offsetX = levelData[levelDataPos++];
                    object.offsetY = levelData[levelDataPos++];
                    byte hasAction = levelData[levelDataPos++];
                    if (hasAction != 0) {
                        byte actionType = levelData[levelDataPos++];
                        // The record length depends on actionParamCounts, so that table must match
                        // the level data or every following field is read from the wrong offset.
                        byte[] action = new byte[1 + actionParamCounts[actionType]];
                        action[0] = actionType;
                        for (int k = 1; k < action.length; k++) {
                            action[k] = levelData[levelDataPos++];
                        }
                        object.action = action;
                    }
                    object.setFlag(262144, readByte(levelData, levelDataPos++) != 0);
                    object.tileArea = new byte[4];
                    object.tileArea[0] = levelData[levelDataPos++];
                    object.tileArea[1] = levelData[levelDataPos++];
                    object.tileArea[2] = levelData[levelDataPos++];
                    object.tileArea[3] = levelData[levelDataPos++];
                    int left = object.tileArea[0] & 0xff;
                    int top = object.tileArea[1] & 0xff;
                    int width = object.tileArea[2] & 0xff;
                    int height = object.tileArea[3] & 0xff;
                    // Register the object in the first free slot of every tile it covers.
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            // Slots fill from the front, so the count of used slots is the first
                            // free one. An eleventh object on one tile throws
                            // ArrayIndexOutOfBoundsException.
                            int used = 0;
                            for (int slot = 0; slot < 10; slot++) {
                                if (tileObjects[top + row][left + col][slot] != -1) {
                                    used++;
                                }
                            }
                            // Indices are stored as bytes with -1 meaning empty, so only object
                            // indices 0..127 can be registered.
                            tileObjects[top + row][left + col][used] = (byte) index;
                        }
                    }
                    object.setFlag(524288, readByte(levelData, levelDataPos++) != 0);
                    int savedAnimation = readByte(levelData, levelDataPos++);
                    int savedSequence = readByte(levelData, levelDataPos++);
                    // Saved animation and sequence are applied only when the level state is
                    // neither 0 nor 1. They are still recorded below in every state, together with
                    // the default sequence from the file.
                    if (levelState != 0 && levelState != 1) {
                        if (savedAnimation != 0) {
                            object.loadAnimation(savedAnimation);
                        }
                        if (savedSequence != 0 && object.animation != null) {
                            object.animation.sequence = savedSequence;
                        }
                    }
                    if (savedAnimation != 0) {
                        animatedIds[animatedCount] = object.animation.id;
                        animatedAnims[animatedCount] = (byte) savedAnimation;
                        animatedObjects[animatedCount] = (byte) index;
                        animatedDefaults[animatedCount] = (byte) sequence;
                        animatedCount++;
                    }
                    if (savedSequence != 0) {
                        sequenceIds[sequenceCount] = object.animation.id;
                        sequenceValues[sequenceCount] = (byte) savedSequence;
                        sequenceObjects[sequenceCount] = (byte) index;
                        sequenceDefaults[sequenceCount] = (byte) sequence;
                        sequenceCount++;
                    }
                    if ((!object.hasFlag(131072) || object.hasFlag(524288)) && object.animation != null) {
                        object.animation.play(object.animation.sequence, 0, -1, -1);
                        object.animation.update();
                    }
                    // Objects flagged 524288 are left out of the map buffer, and all others are
                    // baked into it here.
                    if (!object.hasFlag(524288)) {
                        object.draw(bufferGraphics);
                    }
                    loadCounter++;
                    if (loadCounter == sceneObjects.length) {
                        loadStep++;
                        loadCounter = 0;
                    }
                    break;
                }
            case 4:
                {
                    closeArchive();
                    for (int k = 0; k < sceneObjects.length; k++) {
                        SceneObject object = sceneObjects[k];
                        // Hidden objects get flag 65536 so prepareRedraw skips them, then their
                        // resources are released.
                        if (object.hasFlag(131072)) {
                            object.setFlag(65536, true);
                            object.release();
                        }
                    }
                    byte zoneCount = (byte) readByte(levelData, levelDataPos++);
                    zoneData = new byte[zoneCount][];
                    zoneTypes = new byte[zoneCount][1];
                    for (int zone = 0; zone < zoneCount; zone++) {
                        short pointCount = (short) (byte) readByte(levelData, levelDataPos++);
                        for (int k = 0; k < 1; k++) {
                            zoneTypes[zone][k] = (byte) readByte(levelData, levelDataPos++);
                        }
                        // Three bytes per point, so a zone with 4 points stores 12 bytes after its
                        // type byte.
                        zoneData[zone] = new byte[3 * pointCount];
                        for (int k = 0; k < zoneData[zone].length; k++) {
                            zoneData[zone][k] = (byte) readByte(levelData, levelDataPos++);
                        }
                        zoneData[zone][1] += 0;
                    }
                    drawOrder = new int[9];
                    sceneDirty = true;
                    // Level data and layer images are dropped after parsing. The map is already
                    // drawn into the buffer.
                    levelData = null;
                    for (int layer = 0; layer < layerImages.length; layer++) {
                        layerImages[layer] = null;
                    }
                    idleTimeout = 15000;
                    openArchive(8, false);
                    startChapter(chapter, false);
                    closeArchive();
                    loadStep++;
                    loadCounter = 0;
                    break;
                }
            case 5:
                // Slot 0 is rebuilt only when playerNeedsCreate is set. Other slots in this level
                // are placed at the next spawn point, and one with no spawn point left keeps its
                // previous state.
                if (loadCounter == 0) {
                    if (playerNeedsCreate) {
                        removeCharacter(0);
                        characters[loadCounter] = createCharacter(chapter, true, false);
                        playerNeedsCreate = false;
                    }
                } else if (isCharacterInLevel(loadCounter, currentLevel)) {
                    int spawn;
                    if ((spawn = nextSpawnPoint()) >= 0) {
                        setCharacterState(loadCounter, 1);
                        placeCharacter(loadCounter, spawn);
                    }
                } else {
                    setCharacterState(loadCounter, 2);
                }
                loadCounter++;
                if (loadCounter == 9) {
                    loadStep++;
                    loadCounter = 0;
                    loadedProgress = loadProgress;
                }
                break;
            case 6:
                // The intro appears only on the first visit to a level, and not in game state 14
                // or 15, with a pending dialog, or during transition 204 or 205.
                if (gameState != 14 && gameState != 15 && pendingDialog == -1 && transitionCode != 205 && transitionCode != 204
                        && levelVisits[levelIndex] == 0) {
                    showLevelIntro = true;
                }
                // Transitions 204 and 205 are consumed here once loading finishes.
                if (transitionCode == 205 || transitionCode == 204) {
                    transitionCode = -1;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    private static void unloadLevel() {
        if (sceneObjects != null) {
            for (int k = 0; k < sceneObjects.length; k++) {
                if (sceneObjects[k] != null) {
                    sceneObjects[k].release();
                }
                sceneObjects[k] = null;
            }
        }
        sceneObjects = null;
        zoneTypes = null;
        zoneData = null;
        for (int slot = 0; slot < 9; slot++) {
            // Slot 0 is never removed, so it survives level changes.
            if (slot != 0) {
                removeCharacter(slot);
            }
        }
        clearActions();
    }

    // Marks the objects that must be redrawn and assigns character depths.
    private static void prepareRedraw() {
        sortCharacters();
        for (int k = 0; k < sceneObjects.length; k++) {
            SceneObject object;
            if ((object = sceneObjects[k]) != null) {
                // Objects flagged 524288 were never drawn into the map buffer during loading, so
                // they are refreshed on every redraw.
                if (object.hasFlag(524288)) {
                    object.resetClip();
                    object.dirty = true;
                    object.refresh();
                } else if (!object.hasFlag(131072)) {
                    object.dirty = false;
                    Object cached = null;
                    int[] bounds = object.getBounds();
                    boolean refreshed = false;
                    object.resetClip();
                    if (fullRedraw) {
                        // Flag 65536 marks the hidden objects released during loading, which are
                        // never redrawn.
                        if (!object.hasFlag(65536)) {
                            object.resetClip();
                            object.dirty = true;
                            object.refresh();
                        }
                    } else {
                        for (int slot = 0; slot < 9; slot++) {
                            if (characters[slot] != null) {
                                SceneObject character = characters[slot];
                                int[] characterBounds = character.getBounds();
                                // Overlap test on x (bounds 0 and 1) and y (bounds 2 and 3) for
                                // objects at or in front of the character's depth. Each
                                // overlapping character adds a clip region, but the object is
                                // refreshed only once.
                                if (object.depth >= character.depth
                                        && (bounds[0] >= characterBounds[0] || bounds[1] >= characterBounds[0])
                                        && (bounds[0] <= characterBounds[1] || bounds[1] <= characterBounds[1])
                                        && (bounds[2] >= characterBounds[2] || bounds[3] >= characterBounds[2])
                                        && (bounds[2] <= characterBounds[3] || bounds[3] <= characterBounds[3])
                                        && !object.hasFlag(65536)) {
                                    object.addClip(characterBounds[0], characterBounds[2], characterBounds[1], characterBounds[3]);
                                    if (!refreshed) {
                                        object.dirty = true;
                                        object.refresh();
                                        refreshed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        int drawn = 0;
        for (int order = 0; order < drawOrderCount; order++) {
            int slot = drawOrder[order];
            if (characterLinks[slot] != -1) {
                slot = characterLinks[slot];
            }
            // Probes 2 pixels below the character. One less than the front object's depth puts the
            // character just behind it, and since object depths are multiples of 16 it never
            // equals one.
            int depth = depthAt(characterX[slot], 2 + characterY[slot]) - 1;
            characters[slot].dirty = true;
            characters[slot].depth = depth;
            // Adjacent characters in draw order keep the one with the greater y at the greater
            // depth, even when the objects around them would order them otherwise.
            if (order > 0) {
                int previousSlot = drawOrder[order - 1];
                if (characterY[previousSlot] < characterY[slot] && characters[previousSlot].depth >= characters[slot].depth) {
                    characters[slot].depth = characters[previousSlot].depth + 1;
                } else if (characterY[previousSlot] > characterY[slot] && characters[previousSlot].depth <= characters[slot].depth) {
                    characters[slot].depth = characters[previousSlot].depth - 1;
                }
            }
            characters[slot].refresh();
        }
        sceneDirty = false;
    }

    // Collects the drawable characters and sorts them by descending y.
    private static void sortCharacters() {
        drawOrderCount = 0;
        for (int slot = 0; slot < 9; slot++) {
            collectDrawable(slot);
        }
        // Selection sort over at most 9 entries, greatest y first.
        for (int k = 0; k < drawOrderCount; k++) {
            int max = k;
            for (int m = k + 1; m < drawOrderCount; m++) {
                if (characterY[drawOrder[m]] > characterY[drawOrder[max]]) {
                    max = m;
                }
            }
            int swap = drawOrder[k];
            drawOrder[k] = drawOrder[max];
            drawOrder[max] = swap;
        }
    }

    // Converts screen coordinates to an isometric tile, packed as (row << 8) | column.
    private static int screenToTile(int x, int y) {
        // Converts to 8.8 fixed point before dividing. u is dx/8 and v is dy/4, the row is (v -
        // u)/2 and the column is (u + v)/2, both floored by the arithmetic shift. Example: a point
        // 16 right of and 8 below the origin gives u = v = 512, so row 0 and column 2. Points left
        // of or above the map give negative indices.
        int dx = x - mapOriginX << 8;
        int dy = y - mapOriginY << 8;
        int u = dx >> 3;
        int v = dy >> 2;
        // Callers unpack with >> 8 and & 0xff, which only round-trips for columns 0..255. A
        // negative column's sign bits fill the row part.
        return v - u >> 1 >> 8 << 8 | u + v >> 1 >> 8;
    }

    private static boolean isTileWalkable(int row, int col) {
        // Tiles outside the map count as blocked, as does any tile holding an object flagged
        // 262144.
        if (row >= 0 && row < mapHeight && col >= 0 && col < mapWidth) {
            for (int slot = 0; slot < tileObjects[row][col].length; slot++) {
                if (tileObjects[row][col][slot] != -1 && sceneObjects[tileObjects[row][col][slot]].hasFlag(262144)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean isPointWalkable(int x, int y) {
        // Only points inside the 240 by 320 screen are tested.
        if (x < 240 && y < 320 && x >= 0 && y >= 0) {
            int tile = screenToTile(x, y);
            return isTileWalkable(tile >> 8, tile & 0xff);
        }
        return false;
    }

    // Returns the depth of the nearest object in front of the point, or 1024 if there is none.
    private static int depthAt(int x, int y) {
        int tile = screenToTile(x, y);
        int row = tile >> 8;
        int col = tile & 0xff;
        int best = -1;
        // Walks four steps diagonally towards row+1, column+1. At each step it checks that tile
        // and its neighbours at row-1 and column-1, and only slot 0 of each tile is consulted.
        for (int step = 0; step < 4; step++) {
            row++;
            col++;
            int checkRow = row;
            int checkCol = col;
            for (int k = 0; k < 3; k++) {
                byte objectIndex = checkRow >= 0 && checkRow < mapHeight && checkCol >= 0 && checkCol < mapWidth
                        ? tileObjects[checkRow][checkCol][0] : (byte) -1;
                if (objectIndex != -1) {
                    // Same formula as the object depth set during loading, so index 0 gives 16 and
                    // index 3 gives 64. The smallest qualifying depth wins, and that object is
                    // marked dirty as a side effect.
                    int depth = (objectIndex << 4) + 16;
                    if ((best == -1 || best > depth)
                            && (!sceneObjects[objectIndex].hasFlag(131072) || sceneObjects[objectIndex].hasFlag(262144))) {
                        best = depth;
                        sceneObjects[objectIndex].dirty = true;
                    }
                }
                checkRow = row - (k + 1) % 2;
                checkCol = col - k % 2;
            }
        }
        if (best == -1) {
            // 1024 equals the depth of index 63, so it lies above every object with a lower index.
            return 1024;
        }
        return best;
    }

    // Builds the list of actions available around the given screen point.
    private static void collectActions(int x, int y) {
        int tile = screenToTile(x, y);
        int row = tile >> 8;
        int col = tile & 0xff;
        clearActions();
        for (int slot = 0; slot < 9; slot++) {
            if (slot != 0 && hasCharacterFlag(slot, 2)) {
                int otherTile = screenToTile(characterX[slot], characterY[slot]);
                int otherRow = otherTile >> 8;
                // Characters within 2 tiles on both axes are offered action 0 with their slot as
                // target unless flagged 1024. Farther ones lose flag 4.
                if (Math.abs(col - (otherTile & 0xff)) <= 2 && Math.abs(row - otherRow) <= 2) {
                    if (!hasCharacterFlag(slot, 1024)) {
                        setCharacterFlag(slot, 4, true);
                        addAction(0, 0, slot);
                    }
                } else {
                    setCharacterFlag(slot, 4, false);
                }
            }
        }
        // neighbourOffsets holds (column, row) pairs.
        for (int k = 0; k < neighbourOffsets.length; k += 2) {
            int neighbourCol = col + neighbourOffsets[k];
            int neighbourRow = row + neighbourOffsets[k + 1];
            if (neighbourRow >= 0 && neighbourRow < mapHeight && neighbourCol >= 0 && neighbourCol < mapWidth) {
                for (int slot = 0; slot < tileObjects[neighbourRow][neighbourCol].length; slot++) {
                    byte objectIndex;
                    byte[] action;
                    // Type 3 needs at least two items. Types 14 and 15 apply only to the chapter's
                    // target object on its target level, and type 22 only to the chapter's exit
                    // object. The chapter - 1 lookups are evaluated only for those types.
                    if ((objectIndex = tileObjects[neighbourRow][neighbourCol][slot]) != -1
                            && (action = sceneObjects[objectIndex].action) != null
                            && (action[0] != 3 || itemCount() >= 2)
                            && (action[0] != 14 && action[0] != 15
                                    || objectIndex == findObjectByAnimation(chapterTargetAnims[chapter - 1])
                                            && currentLevel == chapterTargetLevels[chapter - 1])
                            && (action[0] != 22 || objectIndex == findObjectByAnimation(chapterExitAnims[chapter - 1]))) {
                        int target;
                        // Type 11 becomes action 12 aimed at the first active character, if that
                        // is in slots 1..6. Otherwise the object's own action is offered.
                        if (action[0] == 11 && (target = firstActiveCharacter()) >= 1 && target <= 6) {
                            setCharacterFlag(target, 4, true);
                            addAction(12, 0, target);
                        } else {
                            // One object may cover several neighbour tiles, and addAction drops
                            // the repeats.
                            addAction(action[0], 1, objectIndex);
                        }
                    }
                }
            }
        }
    }

    private static void setGroupSelected(boolean selected) {
        for (int slot = 0; slot < 9; slot++) {
            if (hasCharacterFlag(slot, 2)) {
                // Slot 0 is not stopped; only its selection changes.
                if (slot != 0) {
                    stopCharacter(slot);
                }
                setCharacterFlag(slot, 32, selected);
                characterSelected[slot] = selected;
            }
        }
    }

    private static int countActiveCharacters() {
        int count = 0;
        for (int slot = 0; slot < 9; slot++) {
            if (hasCharacterFlag(slot, 2)) {
                count++;
            }
        }
        return count;
    }

    private static int findObjectByAnimation(int animationId) {
        for (int k = 0; k < sceneObjects.length; k++) {
            if (sceneObjects[k].animation != null && sceneObjects[k].animation.id == animationId) {
                return k;
            }
        }
        return -1;
    }

    // Adds an action unless the same one is already listed.
    private static void addAction(int type, int kind, int target) {
        // Entries are [type, kind, target]. Kind 0 targets a character slot, kind 1 a scene object
        // index.
        boolean found = false;
        for (int k = 0; k < actionCount; k++) {
            if (actions[k][0] == type && actions[k][1] == kind && actions[k][2] == target) {
                found = true;
                break;
            }
        }
        if (!found) {
            actions[actionCount][0] = (byte) type;
            actions[actionCount][1] = (byte) kind;
            actions[actionCount][2] = (byte) target;
            actionCount++;
        }
    }

    private static void clearActions() {
        actionCount = 0;
    }

    private static String getActionLabel(int index) {
        byte type = actions[index][0];
        String label = actionNames[type];
        // Types 0 and 12 target character slots, so the character's name is appended.
        if (type == 0) {
            byte target = actions[index][2];
            label = label + " " + characterNames[target];
        } else if (type == 12) {
            byte target = actions[index][2];
            label = label + " " + characterNames[target];
        }
        return label;
    }

    // Picks the preferred action when more than one is available.
    private static int pickDefaultAction() {
        // Priority is type 3, then 11 or 12, then 0, else the first entry. Returns 0 even for an
        // empty list, so callers must check actionCount.
        if (actionCount > 1) {
            for (int k = 0; k < actionCount; k++) {
                if (actions[k][0] == 3) {
                    return k;
                }
            }
            for (int k = 0; k < actionCount; k++) {
                if (actions[k][0] == 11 || actions[k][0] == 12) {
                    return k;
                }
            }
            for (int k = 0; k < actionCount; k++) {
                if (actions[k][0] == 0) {
                    return k;
                }
            }
        }
        return 0;
    }

    private static int firstActiveCharacter() {
        // Starts at 1, so slot 0 is never returned.
        for (int slot = 1; slot < 9; slot++) {
            if (hasCharacterFlag(slot, 2)) {
                return slot;
            }
        }
        return -1;
    }

    private static String getLevelName(int level) {
        String name = levelNames[level];
        if (chapter == 3 && level == 1) {
            name = getText(0, 87);
        }
        return name;
    }

    private static void drawDiagonalBar(Graphics graphics, int color, int thickness, int x, int y, int length, boolean forward, boolean flipped) {
        int step = flipped ? -1 : 1;
        int fromX = forward ? x : x - length + 2;
        int toX = forward ? x + length : x + 2;
        // Each 2-pixel column moves y by one, a 2:1 slope. Backward bars start length - 2 pixels
        // to the left, shifted down so they end on the anchor: length 8 draws from x-6, y+3 up to
        // x, y.
        if (!forward) {
            y += (length >> 1) - 1;
            step = -step;
        }
        graphics.setColor(color);
        for (int px = fromX; px < toX; px += 2) {
            graphics.fillRect(px, y, 2, thickness);
            y += step;
        }
    }

    private static void drawDiagonalImage(Graphics graphics, Image image, int height, int x, int y, int length, boolean forward, boolean flipped) {
        int fromX = forward ? x : x - length + 2;
        int toX = forward ? x + length : x + 2;
        int width = image.getWidth();
        // Example: a 16 by 12 image repeats every 5 pixels down a column and shifts 8 pixels per
        // column, matching the 2:1 slope.
        int rowStep = image.getHeight() - width / 2 + 1;
        int slope = (flipped ? -width : width) / 2;
        if (!forward) {
            y += (length >> 1) - (width >> 1);
            slope = -slope;
        }
        saveClip(graphics);
        // Clips to the bar's horizontal span at full screen height, and the previous clip is
        // restored afterwards.
        graphics.setClip(fromX, 0, length, 320);
        for (int px = fromX; px < toX; px += width) {
            int bottom = y + height;
            for (int py = y; py < bottom; py += rowStep) {
                graphics.drawImage(image, px, py, 0);
            }
            y += slope;
        }
        restoreClip(graphics);
    }

    private static void tileImage(Graphics graphics, Image image, int x, int y, int width, int height) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // Tiles from the top left corner. The last row and column may extend past the rectangle,
        // since no clip is set.
        for (int py = y; py < y + height; py += imageHeight) {
            for (int px = x; px < x + width; px += imageWidth) {
                graphics.drawImage(image, px, py, 0);
            }
        }
    }
}
