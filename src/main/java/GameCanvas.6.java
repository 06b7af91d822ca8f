import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen logic is split into phases: 0 updates, 1 draws, 2 enters, 3 leaves and 4 pauses. The
 * index argument is this screen's position in screenStack.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int loadedArchive = -1;
	public static int frameCount;
	public static int stage;
	public static byte[][] statTable;
	public static int dialogState;
	public static int keyState;
	public static int currentStage;
	public static boolean backOnResume = false;
	private Graphics graphics;
	public static int[] screenStack = new int[8];
	public static int stackTop = 0;
	public static short[] itemSlots = { 10, 8, 6, 11, 9, 7 };
	public static String[] helpLabels;
	public static String[] playerNames = new String[9];
	public static String[] menuLabels;
	private static byte[] packedData;
	private static String[] hintTexts;
	public static byte[] levelData;
	public static short[] cellOffsets;
	public static byte[] attackPower;
	public static byte[] defensePower;
	private static String[] hintTexts2;
	public static int currentWave;
	public static boolean soundOn2 = false;
	public static short[] baseX3;
	public static boolean confirmPending;
	public static int cursor;
	public static int screenHeight = 320;
	public static boolean completed;
	public static int battleTurn;
	public static int cursorY2;
	public static int selectionIndex;
	public static int bonusPoints;
	public static int turnCount;
	private static int currentPlayer;
	private static byte[][] grid = new byte[9][6];
	public static byte[] unitTypes;
	public static Sprite[] actorList;
	public static int leftSlot;
	public static int rightSlot;
	public static int dialogState2;
	public static int selectorX;
	public static int cursorX2;
	public static int completedPlayer;
	public static int abilityLevel;
	public static boolean gameOverFlag;
	private static boolean attackLock;
	public static boolean autoAdvance;
	private static int pendingSound;
	public static byte[][][] occupancy;
	public static int mapWidth;
	public static int mapHeight;
	public static int baseX2;
	public static int[] attempts;
	public static boolean blockRendered;
	private static Sprite activeLabel;
	private static Sprite font;
	private static short gold3;
	private static byte[] attributes;
	private static int[] bestTimes;
	private static byte[] biasTable;
	private static boolean attackDone;
	public static int currentLevel;
	public static byte[][][] commandData;
	public static byte slotIndex;
	public static boolean[] eventDone;
	public static Sprite[] sprites;
	public static int[] partnerIndex;
	public static int[] posX;
	public static int[] posY;

    private void processPhase(int phase, int index) {
        if (phase == 0) {
            // The screen below is updated first. This screen acts on input only when it is the top
            // of the stack.
            dispatchCommand(index - 1, 0);
            if (index == stackTop) {
                // This flag is set by the type 3 branch when no matching event is found. The push
                // therefore happens on the following update.
                if (gameOverFlag) {
                    gameOverFlag = false;
                    completed = false;
                    pushState(20);
                    return;
                }
                // While the two sprites are animating, key bit 0x4000 or a resume request leaves
                // through state 27.
                if (dialogState2 != 0 && ((keyState & 0x4000) != 0 || backOnResume)) {
                    pushState(27);
                    return;
                }
                switch (dialogState2) {
                    case 0:
                        {
                            // Here -1 closes the screen, -2 means the highlight moved, and a value
                            // of 0 or more is the chosen row.
                            int result = handleMenuNav(unitTypes.length, index, 262148, 2097408, -1);
                            if (result == -1) {
                                popState();
                            } else if (result == -2) {
                                selectorX = unitTypes[attempts[index]];
                                // The caller's keys are saved and restored after the loop. If no
                                // direction bit in 0x3c0154 is held, 0x300140 is faked so that
                                // each extra handleMenuNav call moves the highlight on.
                                int keys = keyState;
                                if ((keyState & 0x3c0154) == 0) {
                                    keyState = keyState | 0x300140;
                                }
                                // move the cursor past entries that cannot be chosen
                                while (isLocked(selectorX)) {
                                    handleMenuNav(unitTypes.length, index, 262148, 2097408, -1);
                                    selectorX = unitTypes[attempts[index]];
                                }
                                keyState = keys;
                            } else if (result >= 0) {
                                selectorX = unitTypes[result];
                                cursorX2 = baseX2 + baseX3[0];
                                bestTimes[currentPlayer] = cursorX2;
                                if (selectorX == 3) {
                                    boolean processed = true;
                                    // A type 3 choice with a nonzero count for this player is
                                    // played as an ordinary action and sets attackLock. Otherwise
                                    // the first pending type 0 event for this player is consumed
                                    // and the screen exits without animating.
                                    if (grid[currentPlayer][3] != 0) {
                                        processed = false;
                                    } else if (commandData != null) {
                                        for (int i = 0; i < commandData[slotIndex].length; i++) {
                                            if (!eventDone[i]
                                                    && commandData[slotIndex][i][0] == 0
                                                    && commandData[slotIndex][i][1] == currentPlayer) {
                                                grid[currentPlayer][3] = (byte) (grid[currentPlayer][3] + 1);
                                                confirmPending = true;
                                                eventDone[i] = true;
                                                byte[] levelEntry = new byte[9];
                                                levelEntry[currentPlayer] = readStat(currentPlayer, 3);
                                                setMinuteOfWeek(cursorX2);
                                                if (levelEntry[currentPlayer] != 0) {
                                                    autoAdvance = false;
                                                    // The negated packedData value is the same one
                                                    // listed as the row's "$" price.
                                                    setLevelData(null, levelEntry, -packedData[selectorX]);
                                                    replaceTop(49);
                                                    return;
                                                }
                                                popState();
                                                return;
                                            }
                                        }
                                    }
                                    // No event matched, which includes a null commandData. The
                                    // state is reset, and the next update pushes state 20 through
                                    // gameOverFlag.
                                    if (processed) {
                                        cursorY2 = -1;
                                        selectionIndex = -1;
                                        battleTurn = 0;
                                        gameOverFlag = true;
                                        attackDone = false;
                                        abilityLevel = 1;
                                        return;
                                    }
                                    attackLock = true;
                                }
                                // Both sprites are centred on leftSlot's original x,
                                // actionDistance apart, and put on its original row.
                                int tempx = posX[leftSlot];
                                int tempy = posY[leftSlot];
                                sprites[leftSlot].setFrame(attackPower[selectorX]);
                                sprites[rightSlot].setFrame(defensePower[selectorX]);
                                posY[leftSlot] = tempy;
                                posY[rightSlot] = tempy;
                                int source;
                                int dest;
                                // source is whichever sprite is further left and is turned to face
                                // dest.
                                if (posX[leftSlot] - posX[rightSlot] > 0) {
                                    source = rightSlot;
                                    dest = leftSlot;
                                } else {
                                    source = leftSlot;
                                    dest = rightSlot;
                                }
                                int actionDistance = 30;
                                if (selectorX == 2) {
                                    actionDistance = 23;
                                    posY[rightSlot] += 3;
                                }
                                if (selectorX == 1) {
                                    if (hasUnitFlag(rightSlot, 16)) {
                                        actionDistance = 14;
                                    } else {
                                        actionDistance = 19;
                                    }
                                    posY[rightSlot] += 3;
                                    partnerIndex[rightSlot] = leftSlot;
                                    partnerIndex[leftSlot] = rightSlot;
                                }
                                sprites[source].setDirection(1, false);
                                sprites[dest].setDirection(1, true);
                                // For example, tempx 100 with distance 30 gives source 85 and dest
                                // 115.
                                posX[dest] = tempx + (actionDistance >> 1);
                                posX[source] = tempx - (actionDistance >> 1);
                                // Clamping to 15..225 keeps the full spacing at either edge.
                                if (posX[source] < 15) {
                                    posX[source] = 15;
                                    posX[dest] = 15 + actionDistance;
                                }
                                if (posX[dest] > 225) {
                                    posX[dest] = 225;
                                    posX[source] = 225 - actionDistance;
                                }
                                int j = 1;
                                int src = posX[source];
                                int ys = posY[source];
                                int sdest = posX[dest];
                                int yd = posY[dest];
                                boolean blocked = true;
                                // tileIndex packs the row above bit 8 and the column in the low 8
                                // bits. Cells outside the map read as -1, so they count as free.
                                int tileYX;
                                int y;
                                int x;
                                // shift both sprites sideways off blocked tiles; if that fails, retry one row below, then one row above
                                while (blocked) {
                                    blocked = false;
                                    tileYX = tileIndex(src, ys);
                                    y = tileYX >> 8;
                                    x = tileYX & 0xFF;
                                    while ((y >= 0 && y < mapHeight && x >= 0 && x < mapWidth
                                            ? occupancy[y][x][0] : (byte) -1) > 0) {
                                        // The pair moves 16 px right while source sits on an
                                        // occupied cell. It gives up once dest passes 225.
                                        src += 16;
                                        sdest += 16;
                                        if (sdest > 225) {
                                            blocked = true;
                                            break;
                                        }
                                        tileYX = tileIndex(src, ys);
                                        y = tileYX >> 8;
                                        x = tileYX & 0xFF;
                                    }
                                    if (!blocked) {
                                        tileYX = tileIndex(sdest, yd);
                                        y = tileYX >> 8;
                                        x = tileYX & 0xFF;
                                        while ((y >= 0 && y < mapHeight && x >= 0 && x < mapWidth
                                                ? occupancy[y][x][0] : (byte) -1) > 0) {
                                            // The pair moves 16 px left while dest sits on an
                                            // occupied cell. It gives up once source drops below
                                            // 15.
                                            src -= 16;
                                            sdest -= 16;
                                            if (src < 15) {
                                                blocked = true;
                                                break;
                                            }
                                            tileYX = tileIndex(sdest, yd);
                                            y = tileYX >> 8;
                                            x = tileYX & 0xFF;
                                        }
                                    }
                                    if (blocked) {
                                        // Each retry starts again from the clamped positions. With
                                        // j at 1 and then 0, the rows are offset by +8 and then
                                        // -8. A third failure keeps the clamped positions
                                        // unchanged.
                                        src = posX[source];
                                        sdest = posX[dest];
                                        ys = posY[source];
                                        yd = posY[dest];
                                        if (j < 0) {
                                            break;
                                        }
                                        ys += (2 * j - 1) * 8;
                                        yd += (2 * j - 1) * 8;
                                        j--;
                                    }
                                }
                                posX[source] = src;
                                posY[source] = ys;
                                posX[dest] = sdest;
                                posY[dest] = yd;
                                dialogState2 = 1;
                            }
                            // With soundOn2 and key bit 10 held, the menu is skipped and 25 is
                            // recorded for this player.
                            if (soundOn2 && (keyState & (1 << 10)) != 0) {
                                byte[] t = new byte[9];
                                t[currentPlayer] = 25;
                                setLevelData(null, t, 0);
                                replaceTop(49);
                            }
                            break;
                        }
                    case 1:
                        // The action plays on leftSlot first. Once it ends, the partner links are
                        // cleared and the sign of readStat picks the reaction frame and sound for
                        // rightSlot.
                        if (sprites[leftSlot].isDone()) {
                            partnerIndex[rightSlot] = -1;
                            partnerIndex[leftSlot] = -1;
                            sprites[leftSlot].setFrame(12);
                            if (readStat(currentPlayer, selectorX) >= 0) {
                                playSound(11, true);
                                sprites[rightSlot].setFrame(27);
                            } else {
                                playSound(12, true);
                                sprites[rightSlot].setFrame(28);
                            }
                            dialogState2 = 2;
                            updateSides();
                        }
                        break;
                    case 2:
                        if (sprites[rightSlot].isDone()) {
                            byte[] levelEntry = new byte[9];
                            levelEntry[currentPlayer] = readStat(currentPlayer, selectorX);
                            // Five or more total actions across the six types mark this player as
                            // completedPlayer.
                            int sum = 0;
                            for (int i = 0; i < 6; i++) {
                                sum += grid[currentPlayer][i];
                            }
                            if (sum >= 5) {
                                completedPlayer = currentPlayer;
                            }
                            if (selectorX == 5) {
                                // Choosing type 5 sets biasTable to 0, which isLocked treats as
                                // unavailable again.
                                biasTable[currentPlayer] = 0;
                            }
                            // A type 3 action is counted only when it went through the attackLock
                            // path.
                            if (selectorX != 3 || attackLock) {
                                grid[currentPlayer][selectorX] = (byte) (grid[currentPlayer][selectorX] + 1);
                            }
                            setMinuteOfWeek(cursorX2);
                            // A type 3 result of zero exits without setLevelData. If the count is
                            // nonzero, the screen below is also popped and state 51 is pushed.
                            if (selectorX == 3 && levelEntry[currentPlayer] == 0) {
                                popState();
                                if (grid[currentPlayer][3] != 0) {
                                    popState();
                                    pendingSound = 211;
                                    pushState(51);
                                }
                                break;
                            }
                            setLevelData(null, levelEntry, -packedData[selectorX]);
                            replaceTop(49);
                        }
                        break;
                    default:
                        break;
                }
                // baseX2 is advanced by one per update until it catches up with cursorX2.
                if (baseX2 < cursorX2) {
                    setMinuteOfWeek(baseX2 + 1);
                }
            }
        } else if (phase == 1) {
            dispatchCommand(index - 1, 1);
            if (index != stackTop) {
                // When this screen is not on top, drawing is clipped: to 240x167 when the top
                // screen is state 20, otherwise to the full 240x320.
                if (screenStack[stackTop] == 20) {
                    graphics.setClip(0, 0, 240, 167);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                }
                blockRendered = true;
            }
            if (dialogState2 == 0) {
                // The height is 25 per row plus 2 for the border and 21 for the title. For
                // example, 4 rows gives 123, and y = 160 - 61 = 99, centred on 160.
                int h = unitTypes.length * 25 + 2 + 21;
                int y = 160 - (h >> 1);
                drawTitledPanel(40, y, 160, h, new StringBuffer().append(playerNames[currentPlayer]).append(" (").append(readString(0, 29)).append(" ").append(attributes[currentPlayer]).append(")").toString());
                int dy = y + 1 + 21;
                for (int i = 0; i < unitTypes.length; i++) {
                    byte id = unitTypes[i];
                    if (i == attempts[index]) {
                        graphics.setColor(15818778);
                        graphics.fillRect(41, dy, 158, 25);
                        actorList[i].select();
                    } else {
                        actorList[i].visible = 0;
                    }
                    actorList[i].setPosition(48 + (actorList[i].animData.getWidth() >> 1), dy + 12);
                    actorList[i].draw(graphics);
                    int dx = 48 + (actorList[i].animData.getWidth() + 4);
                    String text = menuLabels[id];
                    if (packedData[id] > 0) {
                        text = new StringBuffer().append(text).append(" ($").append(packedData[id]).append(")").toString();
                    }
                    Sprite sp = font;
                    // Rows that cannot be chosen are drawn with activeLabel instead of font.
                    if (isLocked(id)) {
                        sp = activeLabel;
                    }
                    sp.drawText(graphics, text, dx, dy + 12, 0, 2);
                    dy += 25;
                }
                drawSoftKeys(0, 2);
            } else if (index == stackTop) {
                drawSoftKeys(3, -1);
            }
        } else if (phase == 2) {
            // The list holds only the types 0..5 that isAvailable accepts, in ascending order,
            // with parallel Sprite entries.
            int count = 0;
            for (int i = 0; i < 6; i++) {
                if (isAvailable(i)) {
                    count++;
                }
            }
            unitTypes = new byte[count];
            actorList = new Sprite[count];
            loadedArchive = 10;
            int j = 0;
            for (int i = 0; i < 6; i++) {
                if (isAvailable(i)) {
                    unitTypes[j] = (byte) i;
                    actorList[j] = new Sprite(3);
                    actorList[j].setFrame(i);
                    j++;
                }
            }
            // Type 3 is highlighted first if it is listed, otherwise row 0.
            attempts[index] = 0;
            for (int i = 0; i < unitTypes.length; i++) {
                if (unitTypes[i] == 3) {
                    attempts[index] = i;
                    break;
                }
            }
            dialogState2 = 0;
            leftSlot = 0;
            rightSlot = currentPlayer;
            // Unit 0 and the current player's unit are saved here and restored and reset in phase
            // 3, after which both slots become -1.
            saveUnitState(leftSlot);
            saveUnitState(rightSlot);
            pauseGame();
            resetInputState();
        } else if (phase == 3) {
            unitTypes = null;
            actorList = null;
            restoreUnitState(leftSlot);
            resetUnitCounters(leftSlot);
            restoreUnitState(rightSlot);
            resetUnitCounters(rightSlot);
            leftSlot = -1;
            rightSlot = -1;
            resumeGame();
        } else if (phase == 4) {
            pauseGame();
        }
    }

    /**
     * Types 1 and 2 are mutually exclusive. Type 1 is offered only when currentPlayer differs from
     * levelData[currentLevel - 1], and type 2 only when it matches. currentLevel must be at least
     * 1.
     */
    private static boolean isAvailable(int slot) {
        switch (slot) {
            case 1:
                if (currentPlayer == levelData[currentLevel - 1]) {
                    return false;
                }
                break;
            case 2:
                if (currentPlayer != levelData[currentLevel - 1]) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A type is locked when gold3 is below its packedData price. Types 1 and 2 also need
     * attributes of at least 45, and type 5 needs a negative biasTable entry.
     */
    private static boolean isLocked(int unit) {
        if (gold3 < packedData[unit]) {
            return true;
        }
        switch (unit) {
            case 1:
            case 2:
                if (attributes[currentPlayer] < 45) {
                    return true;
                }
                break;
            case 5:
                if (biasTable[currentPlayer] >= 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The sprites face each other again after positions change, using the same leftmost-is-source
     * rule as the setup code.
     */
    private static void updateSides() {
        int source;
        int dest;
        if (posX[leftSlot] - posX[rightSlot] > 0) {
            source = rightSlot;
            dest = leftSlot;
        } else {
            source = leftSlot;
            dest = rightSlot;
        }
        sprites[source].setDirection(1, false);
        sprites[dest].setDirection(1, true);
    }
}
