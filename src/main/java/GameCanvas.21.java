import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCount;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int gameState;
    public static int subState;
    public static byte[] cellData;
    public static short[] cellOffsets;
    public static String[] itemNames;
    public static String[] altItemNames;
    public static int[] slotTypes;
    public static byte[] unitLevel;
    public static int[] costTable;
    public static byte[] unitSide;
    public static short[] cellTable;
    public static byte[] unitFlags;
    public static byte[][] formations;
    public static byte[] paletteData;
    public static short[][][] frameRanges;
    public static byte[] unitLayer;
    public static short[][] frameTable;
    private static Sprite[] actorCache;
    public static short[] baseX3;
    public static boolean confirmPending;
    public static boolean cancelRequested;
    public static int resetGame;
    public static int bonusPoints;
    public static int initStage;
    public static int cursorX;
    public static int cursorY;
    public static int bombs;
    public static Sprite[] actorList;
    public static boolean flagL;
    public static int clockTicks;
    public static int difficulty2;
    public static int gold;
    public static boolean[] keyLatched;
    public static int nextEventTick;
    public static int maxMp;
    public static int gold2;
    public static int panelHeight;
    public static int animTimer;
    public static int currentScore;
    private static int currentSectionId;
    public static byte[][] pathLengths;
    public static byte[][] animData2;
    public static boolean canRecruit;
    public static int baseX2;
    private static byte[] cellVisited;
    private static int[] bestTimes;
    public static int currentLevel;
    public static byte sectionCount;
    public static byte[][][] commandData;
    public static byte[][] mapLinks;
    public static int[] sectionIds;
    public static byte[] eventKinds;
    public static byte[][] npcData;
    public static byte slotIndex;
    public static boolean[] eventDone;
    public static boolean eventTriggered;
    public static boolean eventSkipped;
    public static byte[][] equipTable;
    public static int checksum;
    public static Image[] frameImages;
    private static int fadeHeight;
    private static int fadeProgress;
    private static int fadeDelay;
    private static boolean fadingOut;
    private static boolean fadeActive;
    public static int[] moveDeltas;
    public static byte[] dirDeltas;
    public static Sprite[] sprites;
    public static int[] unitStates;
    public static int[] posX;
    public static int[] posY;
    public static int[] attackTimer;
    public static int[] moveTimer;
    public static boolean[] activeFlags;
    private static int[] lastPathIndex;
    private static int[] pathIndex;
    private static int[] pathTimer;
    private static int[] goalDeltaX;
    private static int[] goalDeltaY;
    private static int[] assignedSlot2;

    // Returns 1 if the link from -> to exists, 2 if only one end is linked, 0 otherwise.
    private static int checkMapLink(int from, int to) {
        int linkCount = mapLinks[slotIndex].length / 2;
        int targetFound = 0;
        for (int k = 0; k < linkCount; k++) {
            // Links are flat source and target pairs. Only the first pair with source from is
            // checked, and its target alone decides between 1 and 2.
            if (mapLinks[slotIndex][k * 2 + 0] == from) {
                if (mapLinks[slotIndex][k * 2 + 1] == to) {
                    return 1;
                }
                return 2;
            }
            if (mapLinks[slotIndex][k * 2 + 1] == to) {
                targetFound = 1;
            }
        }
        if (targetFound != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Looks only at pairs before the first one whose source is from, and returns the source of one
     * that targets to, or -1.
     */
    private static int findLinkSource(int from, int to) {
        int linkCount = mapLinks[slotIndex].length / 2;
        for (int k = 0; k < linkCount && mapLinks[slotIndex][k * 2 + 0] != from; k++) {
            if (mapLinks[slotIndex][k * 2 + 1] == to) {
                return mapLinks[slotIndex][k * 2 + 0];
            }
        }
        return -1;
    }

    /**
     * Only the first mark of an event raises flagL and confirmPending; later marks do nothing.
     */
    private static void markEvent(int index) {
        if (!eventDone[index]) {
            flagL = true;
            confirmPending = true;
            eventDone[index] = true;
        }
    }

    /**
     * Clearing eventTriggered at the end makes this run once per trigger. Kind 2 sections complete
     * without the cancel and section id test.
     */
    private static void checkSectionComplete() {
        if ((cancelRequested && currentSectionId == sectionIds[slotIndex] || eventKinds[slotIndex] == 2) && eventTriggered) {
            // Read before the cells are marked, so bestTimes resets only on the call where
            // allUnlocked() turns from false to true.
            boolean wasAllUnlocked = allUnlocked();
            for (int k = 0; k < npcData[slotIndex].length; k++) {
                cellVisited[npcData[slotIndex][k]] = 1;
            }
            if (!wasAllUnlocked && allUnlocked()) {
                for (int k = 0; k < 9; k++) {
                    bestTimes[k] = baseX2;
                }
            }
            if (eventKinds[slotIndex] == 2) {
                flagL = true;
            }
            if (slotIndex + 1 < sectionCount) {
                selectSection(slotIndex + 1);
                // On entering section 2, event 0 of its fresh flags is marked done.
                if (slotIndex == 2) {
                    eventDone[0] = true;
                }
            } else {
                eventSkipped = true;
            }
            eventTriggered = false;
        }
    }

    private static void selectSection(int index) {
        slotIndex = (byte) index;
        // All flags start false, one per command of the section.
        eventDone = new boolean[commandData[slotIndex].length];
    }

    /**
     * Sets one bit per formation entry of the 1-based currentLevel. Entries 0, 2 and 5 give 1 | 4
     * | 32 = 37, and a repeated entry sets only one bit.
     */
    private static void buildLevelMask() {
        checksum = 0;
        for (int k = 0; k < 3; k++) {
            checksum |= 1 << formations[currentLevel - 1][k];
        }
    }

    private static void copyFormations() {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                equipTable[row][col] = formations[row][col];
            }
        }
    }

    /**
     * Units 1 to 4 build one sheet from their resource plus every equipTable member, whose row is
     * unit - 1. Other units load their whole sheet with palette 0.
     */
    private static Sprite loadUnitSprite(int unit, boolean applyPalette, boolean usePalette) {
        SpriteSheet sheet = new SpriteSheet();
        Sprite sprite;
        (sprite = new Sprite()).sheet = sheet;
        if (unit - 1 < 4) {
            int resourceId = slotTypes[unit];
            byte bank = unitLevel[unit];
            // Count one base range from frameTable plus one per member sharing this resource and
            // bank. The fill loop below must use the same test so every slot is set.
            int rangeCount = 1;
            for (int k = 0; k < 3; k++) {
                byte member = equipTable[unit - 1][k];
                if (costTable[member] == resourceId && unitSide[member] == bank) {
                    rangeCount++;
                }
            }
            int side = hasUnitFlag(unit, 16) ? 0 : 1;
            short[][] ranges;
            (ranges = new short[rangeCount][2])[0][0] = frameTable[side][0];
            ranges[0][1] = frameTable[side][1];
            int next = 1;
            for (int k = 0; k < 3; k++) {
                byte member;
                // Members 0 to 12 take their ranges from group 1, others from group 0.
                int group = (member = equipTable[unit - 1][k]) >= 0 && member <= 12 ? 1 : 0;
                if (costTable[member] == resourceId && unitSide[member] == bank) {
                    ranges[next][0] = frameRanges[group][k][0];
                    ranges[next][1] = frameRanges[group][k][1];
                    next++;
                }
            }
            openResource(bank, false);
            sheet.load(resourceId, ranges);
            closeResource();
            if (sheet.frames == null) {
                sheet.frames = new Image[sheet.paletteCount][];
            }
            if (sheet.frames[0] == null) {
                sheet.frames[0] = new Image[sheet.frameCount];
            }
            // Members sharing this sheet get their frames built with their own palette
            for (int k = 0; k < 3; k++) {
                byte member;
                int group = (member = equipTable[unit - 1][k]) >= 0 && member <= 12 ? 1 : 0;
                if (costTable[member] == resourceId && unitSide[member] == bank) {
                    sheet.palette = unitLayer[member];
                    for (int frame = frameRanges[group][k][0]; frame <= frameRanges[group][k][1]; frame++) {
                        sheet.frames[0][frame] = sheet.buildFrame(frame);
                    }
                }
            }
            // Shared members are built first, so this palette 0 pass fills only frames still
            // empty.
            sheet.palette = 0;
            for (int frame = 0; frame < sheet.frameCount; frame++) {
                if (sheet.frames[0][frame] == null) {
                    sheet.frames[0][frame] = sheet.buildFrame(frame);
                }
            }
            sheet.palette = 0;
            // Raw data is released only after every buildFrame call on this sheet.
            sheet.releaseData();
            System.gc();
            // Members from other sheets are loaded separately and their frames copied in
            for (int k = 0; k < 3; k++) {
                byte member;
                int group = (member = equipTable[unit - 1][k]) >= 0 && member <= 12 ? 1 : 0;
                if (costTable[member] != resourceId || unitSide[member] != bank) {
                    SpriteSheet other = new SpriteSheet();
                    openResource(unitSide[member], true);
                    other.load(costTable[member], (short[][]) null);
                    other.palette = unitLayer[member];
                    other.buildFrames(unitLayer[member], 0, -1, -1);
                    short first = frameRanges[group][k][0];
                    short last = frameRanges[group][k][1];
                    for (int frame = first; frame <= last; frame++) {
                        // Frames and their offset pairs are copied shifted by first. With first
                        // 20, frame 22 takes the other sheet's frame 2, and its offsets 4 and 5 go
                        // to slots 44 and 45.
                        sheet.frames[0][frame] = other.frames[unitLayer[member]][frame - first];
                        sheet.offsets[(frame << 1) + 0] = other.offsets[(frame - first << 1) + 0];
                        sheet.offsets[(frame << 1) + 1] = other.offsets[(frame - first << 1) + 1];
                    }
                }
            }
            if (applyPalette) {
                if (usePalette) {
                    sheet.applyPalette(paletteData);
                } else {
                    sheet.applyPalette(null);
                }
            }
            System.gc();
        } else {
            openResource(unitLevel[unit], true);
            sheet.load(slotTypes[unit], (short[][]) null);
            sheet.buildFrames(0, 0, -1, -1);
            sheet.releaseData();
        }
        // Closes the resource opened last by either branch.
        closeResource();
        System.gc();
        return sprite;
    }

    private static void resetFrameImages() {
        frameImages = new Image[32];
    }

    /**
     * Only a unit whose group (1 for 0 to 12) matches the side from flag 16 of
     * unitStates[currentLevel], and whose unitFlags entry is nonzero, gets its single frame.
     * frameImages holds 32 entries.
     */
    private static void loadUnitIcon(int unit) {
        if ((hasUnitFlag(currentLevel, 16) ? 0 : 1) == (unit >= 0 && unit <= 12 ? 1 : 0) && unitFlags[unit] != 0) {
            short frame = cellTable[unit];
            short[][] ranges;
            (ranges = new short[1][2])[0][0] = frame;
            ranges[0][1] = frame;
            SpriteSheet sheet = new SpriteSheet();
            openResource(unitSide[unit], true);
            sheet.load(costTable[unit], ranges);
            sheet.palette = unitLayer[unit];
            sheet.buildFrames(unitLayer[unit], frame, frame, -1);
            frameImages[unit] = sheet.frames[unitLayer[unit]][frame];
        }
    }

    // Replaces each '%' in the text with the next argument.
    private static String formatText(String text, String[] args) {
        int argIndex = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '%') {
                text = new StringBuffer().append(text.substring(0, pos)).append(args[argIndex]).append(text.substring(pos + 1))
                        .toString();
                // Skip the inserted text so a '%' inside an argument is not replaced. With "% of
                // %" and arguments 3 and 10 the result is "3 of 10". More '%' than arguments
                // throws ArrayIndexOutOfBoundsException.
                pos += args[argIndex++].length() - 1;
            }
        }
        return text;
    }

    private static void tickFade() {
        if (fadeActive) {
            fadeDelay++;
        }
    }

    // Draws the interlaced screen fade, closing from both edges when fading out.
    private static void drawFade(Graphics graphics) {
        if (!fadeActive) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (fadingOut) {
            if (fadeProgress >= fadeHeight) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            }
            // Each draw covers fadeHeight / 5 more lines, 64 with 320, so five draws reach full
            // black.
            fadeProgress += fadeHeight / 5;
            if (fadeProgress > fadeHeight) {
                fadeProgress = fadeHeight;
            }
            // Even lines grow from the top and odd lines from the bottom at fadeHeight - line. At
            // full progress rows 0, 2 … 318 and 319, 317 … 1 cover the screen, which is why
            // fadeHeight is kept even.
            for (int line = 0; line < fadeProgress; line++) {
                if (line % 2 == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, line * 1, 240, 1);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, (fadeHeight - line) * 1, 240, 1);
                }
            }
        } else {
            // Fade-in holds black until tickFade has counted 5 ticks.
            if (fadeDelay < 5) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            }
            int offset = 0;
            if (fadeProgress > 0) {
                fadeProgress -= fadeHeight / 5;
                if (fadeProgress < 0) {
                    fadeProgress = 0;
                }
                for (int line = 0; line < fadeProgress; line++) {
                    if (line % 2 == 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, line * 1, 240, 1);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, (fadeHeight - line) * 1, 240, 1);
                    }
                }
            } else {
                // Cleared one draw after progress reaches 0.
                fadeActive = false;
            }
        }
    }

    /**
     * fadingOut must be set before this call, and fadeActive is not set here.
     */
    private static void startFade() {
        fadeHeight = 320;
        fadeDelay = 0;
        if (fadeHeight % 2 != 0) {
            fadeHeight++;
        }
        if (fadingOut) {
            fadeProgress = 0;
            return;
        }
        fadeProgress = fadeHeight;
    }

    private static void assignPath(int unit, int path) {
        // Path numbers past the table wrap: with 7 paths, path 9 becomes 2.
        if (path >= animData2.length) {
            path %= animData2.length;
        }
        assignedSlot2[unit] = path;
        pathIndex[unit] = 0;
        lastPathIndex[unit] = 0;
        if (canRecruit) {
            // Waypoints are unsigned x, y and wait byte triples. The wait is scaled by 1000, so a
            // byte of 3 gives 3000.
            pathIndex[unit] = pathLengths[assignedSlot2[unit]][0];
            posX[unit] = animData2[assignedSlot2[unit]][pathIndex[unit] * 3 + 0] & 0xff;
            posY[unit] = animData2[assignedSlot2[unit]][pathIndex[unit] * 3 + 1] & 0xff;
            pathTimer[unit] = (animData2[assignedSlot2[unit]][pathIndex[unit] * 3 + 2] & 0xff) * 1000;
            setUnitFlag(unit, 1024, false);
            return;
        }
        // The unit appears at the cursor. pathIndex -1 and flag 512 make updateUnit send it to
        // point 0 first.
        posX[unit] = cursorX;
        posY[unit] = cursorY;
        pathTimer[unit] = 0;
        pathIndex[unit] = -1;
        setUnitFlag(unit, 512, true);
        setUnitFlag(unit, 1024, true);
    }

    private static void setUnitFlag(int unit, int flag, boolean set) {
        if (set) {
            unitStates[unit] |= flag;
            return;
        }
        unitStates[unit] &= ~flag;
    }

    /**
     * With a mask of several bits, all of them must be set.
     */
    private static boolean hasUnitFlag(int unit, int flag) {
        if ((unitStates[unit] & flag) == flag) {
            return true;
        }
        return false;
    }

    private static void syncSpritePosition(int unit) {
        setUnitAction(unit, 0);
        if (sprites[unit] != null) {
            sprites[unit].setPosition(posX[unit], posY[unit]);
        }
    }

    /**
     * Action 0 when the target lies to the right, 2 when it lies left or in the same column.
     */
    private static void faceUnit(int unit, int target) {
        int dx = posX[unit] - posX[target];
        sprites[unit].setAnimation(1, false);
        if (dx < 0) {
            sprites[unit].setAction(0);
            return;
        }
        sprites[unit].setAction(2);
    }

    private static void updateUnit(int unit) {
        int dx = 0;
        int dy = 0;
        // Flag 32 pins the unit; moveUnit with no motion only settles its facing.
        if (hasUnitFlag(unit, 32)) {
            moveUnit(unit, 0, 0);
            return;
        }
        if (unit == 0) {
            // Left is tested before right and up before down, so opposite keys held together move
            // left or up.
            if ((keysHeld & 0x80092) != 0) {
                dx--;
            } else if ((keysHeld & 0x100248) != 0) {
                dx++;
            }
            if ((keysHeld & 0x4000e) != 0) {
                dy--;
            } else if ((keysHeld & 0x200380) != 0) {
                dy++;
            }
            moveUnit(unit, dx, dy);
            return;
        }
        // Flag 4 keeps the unit facing the player and holds its wait at 3000, so it does not set
        // off straight after.
        if (hasUnitFlag(unit, 4)) {
            faceUnit(unit, 0);
            pathTimer[unit] = 3000;
            return;
        }
        if (assignedSlot2[unit] != -1) {
            // The wait drops 71 per update, so a 5000 wait lasts 71 updates. Flag 8 skips the
            // wait.
            pathTimer[unit] -= 71;
            if (pathTimer[unit] > 0 && !hasUnitFlag(unit, 8)) {
                idleUnit(unit);
            } else {
                if (hasUnitFlag(unit, 64)) {
                    // Flag 64 chases the cursor. Within 4 pixels flag 2 is cleared, but the chase
                    // goes on.
                    int targetX = cursorX;
                    int targetY = cursorY;
                    goalDeltaX[unit] = targetX - posX[unit];
                    goalDeltaY[unit] = targetY - posY[unit];
                    if (goalDeltaX[unit] > 0) {
                        dx = 0 + moveDeltas[0];
                    } else if (goalDeltaX[unit] < 0) {
                        dx = 0 + moveDeltas[4];
                    }
                    if (goalDeltaY[unit] > 0) {
                        dy = 0 + moveDeltas[7];
                    } else if (goalDeltaY[unit] < 0) {
                        dy = 0 + moveDeltas[3];
                    }
                    if (Math.abs(posX[unit] - targetX) <= 4 && Math.abs(posY[unit] - targetY) <= 4) {
                        setUnitFlag(unit, 2, false);
                    }
                    moveUnit(unit, dx, dy);
                    return;
                }
                // Head for the current waypoint while it differs from the last one reached, or
                // while flag 512 forces it after assignPath put the unit at the cursor.
                if (lastPathIndex[unit] != pathIndex[unit] || hasUnitFlag(unit, 512)) {
                    if (pathIndex[unit] < 0) {
                        pathIndex[unit] = 0;
                    }
                    goalDeltaX[unit] = (animData2[assignedSlot2[unit]][pathIndex[unit] * 3 + 0] & 0xff) - posX[unit];
                    goalDeltaY[unit] = (animData2[assignedSlot2[unit]][pathIndex[unit] * 3 + 1] & 0xff) - posY[unit];
                    if (goalDeltaX[unit] > 0) {
                        dx = 0 + moveDeltas[0];
                    } else if (goalDeltaX[unit] < 0) {
                        dx = 0 + moveDeltas[4];
                    }
                    if (goalDeltaY[unit] > 0) {
                        dy = 0 + moveDeltas[7];
                    } else if (goalDeltaY[unit] < 0) {
                        dy = 0 + moveDeltas[3];
                    }
                    // Arriving within 2 pixels starts a 5000 wait and records the waypoint as
                    // reached.
                    if (Math.abs(posX[unit] - (animData2[assignedSlot2[unit]][pathIndex[unit] * 3 + 0] & 0xff)) <= 2
                            && Math.abs(posY[unit] - (animData2[assignedSlot2[unit]][pathIndex[unit] * 3 + 1] & 0xff)) <= 2) {
                        pathTimer[unit] = 5000;
                        lastPathIndex[unit] = pathIndex[unit];
                        setUnitFlag(unit, 512, false);
                    }
                    moveUnit(unit, dx, dy);
                    return;
                }
                int pointCount = animData2[assignedSlot2[unit]].length / 3;
                int nextIndex;
                // From the last point the unit steps back one, so after reaching the end it
                // alternates between the last two points.
                if (pathIndex[unit] == pointCount - 1) {
                    nextIndex = pathIndex[unit] - 1;
                } else {
                    nextIndex = pathIndex[unit] + 1;
                }
                // With flag 8 the unit walks back to point 0, then switches to chasing the cursor
                // through flag 64.
                if (!hasUnitFlag(unit, 8)) {
                    pathIndex[unit] = nextIndex;
                    return;
                }
                if (!hasUnitFlag(unit, 64)) {
                    if (pathIndex[unit] == 0) {
                        setUnitFlag(unit, 64, true);
                        return;
                    }
                    pathIndex[unit]--;
                    return;
                }
            }
        }
    }

    private static void moveUnit(int unit, int dx, int dy) {
        if (activeFlags[unit]) {
            return;
        }
        // A still unit in action 32 or 33 is left in that action.
        if (dx == 0 && dy == 0 && (sprites[unit].action == 32 || sprites[unit].action == 33)) {
            return;
        }
        int moved = 0;
        int direction;
        if (dx == 0) {
            if (dy == 0) {
                // With no motion the unit keeps the facing of its current action. Codes 4 to 7 are
                // right, up, left and down, and 8 to 11 are the diagonals.
                direction = sprites[unit].action % 4;
            } else {
                direction = dy < 0 ? 5 : 7;
            }
        } else if (dy == 0) {
            direction = dx < 0 ? 6 : 4;
        } else if (dx < 0) {
            if (dy < 0) {
                direction = 10;
            } else {
                direction = 11;
            }
        } else if (dy < 0) {
            direction = 9;
        } else {
            direction = 8;
        }
        if (direction != sprites[unit].action) {
            // Speeds come from dirDeltas pairs (x, then y) for each direction, shifted so the >>
            // 16 below keeps a sixteenth of the table value. A value of 32 gives 131072 and a 2
            // pixel step, and -24 floors to -2. They are reloaded only when the direction changes.
            attackTimer[unit] = dirDeltas[(direction << 1) + 0] << 12;
            moveTimer[unit] = dirDeltas[(direction << 1) + 1] << 12;
            sprites[unit].setAction(direction);
            sprites[unit].setAnimation(1, false);
        }
        int stepX = attackTimer[unit] >> 16;
        int stepY = moveTimer[unit] >> 16;
        if (unit != 0) {
            // Other units move at three quarters speed, rounded down by the shift, so a step of 2
            // becomes 1.
            stepX = 3 * stepX >> 2;
            stepY = 3 * stepY >> 2;
        }
        if (unit != 0) {
            // Clamp the step to the remaining distance so the unit stops on its goal instead of
            // passing it.
            if (goalDeltaX[unit] < 0) {
                stepX = stepX < goalDeltaX[unit] ? goalDeltaX[unit] : stepX;
            } else {
                stepX = stepX > goalDeltaX[unit] ? goalDeltaX[unit] : stepX;
            }
            if (goalDeltaY[unit] < 0) {
                stepY = stepY < goalDeltaY[unit] ? goalDeltaY[unit] : stepY;
            } else {
                stepY = stepY > goalDeltaY[unit] ? goalDeltaY[unit] : stepY;
            }
        }
        // Remember the position before moving to detect a stalled unit
        if (unit != 0) {
            goalDeltaX[unit] = posX[unit];
            goalDeltaY[unit] = posY[unit];
        }
        if (stepX != 0 && Math.abs(stepY) == Math.abs(stepX)) {
            moveDiagonal(unit, stepX, stepY);
        } else {
            moveHorizontal(unit, stepX, 0);
            moveVertical(unit, stepY, 0);
        }
        // A non-player unit that did not move falls back to its standing facing. If it is still
        // heading for a waypoint, it waits 2000 before trying again.
        if (unit != 0 && goalDeltaX[unit] == posX[unit] && goalDeltaY[unit] == posY[unit]) {
            sprites[unit].setAction(sprites[unit].action % 4);
            if (lastPathIndex[unit] != pathIndex[unit]) {
                pathTimer[unit] = 2000;
            }
        }
    }

    private static void moveDiagonal(int unit, int dx, int dy) {
        if (dx != 0 && dy != 0) {
            int x = posX[unit];
            int y = posY[unit];
            int stepX = dx > 0 ? 2 : -2;
            int stepY = dy > 0 ? 1 : -1;
            // Each step moves 2 pixels across and 1 vertically, so dy is halved and the loop runs
            // once per remaining unit of it. With dx 3 and dy 4 the unit moves by 4 and 2. Only
            // the sign of dx is used.
            if (Math.abs(dy) > 1) {
                dy >>= 1;
            }
            while (dy != 0 && isPassable(dy < 0 ? -1 + x + stepX : x + stepX, dy < 0 ? -3 + (y + stepY) : 2 + (y + stepY))
                    && isPassable(dx > 0 ? 5 + (x + stepX) : -6 + (x + stepX), dx > 0 ? y + stepY : y + stepY)
                    && findBlockingUnit(unit, stepX, stepY) == -1) {
                x += stepX;
                y += stepY;
                dy -= stepY;
            }
            posX[unit] = x;
            // A y of 257 or more is never stored.
            if (y < 257) {
                posY[unit] = y;
            }
            return;
        }
    }

    private static void moveHorizontal(int unit, int dx, int retries) {
        if (dx == 0) {
            return;
        }
        int sideFree = 1;
        int upperFree = 1;
        int blocker = -1;
        int step = dx > 0 ? 1 : -1;
        int x = posX[unit];
        for (; dx != 0; dx -= step) {
            sideFree = 1;
            // Probes the upper and lower corners ahead and the side edge at x-6 or x+5. The walk
            // stops at the first pixel that fails or meets another unit.
            if ((upperFree = isPassable(-1 + x + step, -3 + posY[unit]) ? 1 : 0) == 0 || (isPassable(x + step, 2 + posY[unit]) ? 1 : 0) == 0
                    || (sideFree = isPassable((dx < 0 ? -6 + x : 5 + x) + step, dx < 0 ? posY[unit] : posY[unit]) ? 1 : 0) == 0
                    || (blocker = findBlockingUnit(unit, step, 0)) != -1) {
                break;
            }
            x += step;
        }
        // retries counts calls in a row that gained nothing. The nudges below pass 4, so a nudge
        // that cannot move ends the recursion between the two move methods at once.
        if (x == posX[unit]) {
            if (++retries >= 4) {
                return;
            }
        } else {
            retries = 0;
        }
        posX[unit] = x;
        // The player slides around obstacles instead of stopping
        if (unit == 0 && dx != 0) {
            if (blocker != -1) {
                // Step one pixel vertically away from the blocking unit, then retry the horizontal
                // move with what is left of dx.
                moveVertical(unit, posY[unit] - posY[blocker] < 0 ? -1 : 1, 4);
                moveHorizontal(unit, dx, retries);
                return;
            }
            int slide;
            if (sideFree == 0) {
                // When the side edge is blocked, the upper bits of tileAt for the blocked cell and
                // the current one pick the slide: equal gives -dx, different gives dx.
                slide = tileAt((dx < 0 ? -6 + x : 5 + x) + step, dx < 0 ? posY[unit] : posY[unit]) >> 8
                        == tileAt(dx < 0 ? -6 + x : 5 + x, dx < 0 ? posY[unit] : posY[unit]) >> 8 ? dx > 0 ? -dx : -dx
                        : dx > 0 ? dx : dx;
            } else if (upperFree == 0) {
                // Only the upper corner was blocked, so slide downward; otherwise slide upward.
                slide = Math.abs(dx);
            } else {
                slide = -Math.abs(dx);
            }
            moveDiagonal(unit, step, slide);
        }
    }

    private static void moveVertical(int unit, int dy, int retries) {
        if (dy == 0) {
            return;
        }
        boolean edgeFree = true;
        boolean leftFree = true;
        int moved = 0;
        int blocker = -1;
        int step = dy > 0 ? 1 : -1;
        int y = posY[unit];
        for (; dy != 0; dy -= step) {
            leftFree = isPassable(-6 + posX[unit], y + step);
            boolean rightFree = isPassable(5 + posX[unit], y + step);
            edgeFree = isPassable(dy < 0 ? -1 + posX[unit] : posX[unit], (dy < 0 ? -3 + y : 2 + y) + step);
            blocker = findBlockingUnit(unit, 0, step);
            if (!leftFree || !rightFree || !edgeFree || blocker != -1) {
                break;
            }
            y += step;
        }
        // Same retry rule as moveHorizontal.
        if (y == posY[unit]) {
            if (++retries >= 4) {
                return;
            }
        } else {
            retries = 0;
        }
        if (y < 257) {
            posY[unit] = y;
        }
        // The player slides around obstacles instead of stopping
        if (unit == 0 && dy != 0) {
            if (blocker != -1) {
                moveHorizontal(unit, posX[unit] - posX[blocker] < 0 ? -1 : 1, 4);
                moveVertical(unit, dy, retries);
                return;
            }
            int slide;
            // The leading edge was blocked, so compare the upper bits of tileAt for the next and
            // current cells to pick the slide direction.
            if (!edgeFree) {
                slide = tileAt(dy < 0 ? -1 + posX[unit] : posX[unit], (dy < 0 ? -3 + y : 2 + y) + step) >> 8
                        == tileAt(dy < 0 ? -1 + posX[unit] : posX[unit], dy < 0 ? -3 + y : 2 + y) >> 8 ? dy > 0 ? -1 : 1
                        : dy > 0 ? 1 : -1;
            } else if (!leftFree) {
                // Left side blocked: slide right. Otherwise slide left.
                slide = 1;
            } else {
                slide = -1;
            }
            moveDiagonal(unit, slide, dy);
        }
    }
}
