import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static int previousState;
    private static Player musicPlayer = null;
    public static int keyState;
    public static int keyHeld;
    public static int frameCount;
    public static boolean redrawUnder = false;
    private Graphics graphics;
    public static int[] screenStack = new int[8];
    public static int screenTop = 0;
    public static boolean redrawHeader;
    public static boolean redrawBackground;
    private static byte[] resourceData;
    private static String[] texts;
    public static int textCount;
    public static boolean skipAllowed = false;
    public static short[] minuteSteps;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public int cursorPos;
    public static boolean winFlag;
    public static boolean loseFlag;
    public static boolean abortedEarly;
    public static int difficulty;
    public static int winDialog;
    public static int loseDialog;
    public static int introDialog;
    public static int outroDialog;
    public static int eventDialog;
    public static int nextDialog;
    public static int leftSlot;
    public static int rightSlot;
    public static int sideState;
    public static int sceneFlags;
    private static Sprite runnerSprite;
    private static int currentRow;
    private static int nextRow;
    private static int playerX;
    private static int runViewWidth;
    private static int hitTimer;
    private static boolean rowCleared;
    private static int[] laneOffset;
    private static int[] laneDist;
    private static int scrollOffset;
    private static boolean runStopped;
    private static boolean reachedGoal;
    public static int lives;
    private static int laneIndex;
    private static int targetLaneX;
    private static int runSpeed;
    private static int runCounter;
    private static int distanceDriven;
    public static int runSpeedDelta;
    public static boolean rowVisible;
    public static int runTimeLimit;
    public static byte[][] laneMap;
    public static byte[][] obstacleMap;
    public static int rowCount;
    public static int previousLane;
    public static boolean[] nextRowLanes;
    public static boolean rowPassed;
    /**
     * Indexed by obstacle type from laneMap; pixel sizes centred on the obstacle position.
     */
    public static short[] obstacleWidths = {23, 20, 45, 23};
    public static short[] obstacleHeights = {55, 52, 178, 62};
    /**
     * This and the other two-entry tables are indexed by difficulty, 0 or 1.
     */
    public static short[] rowStartOffsets = {70, 0};
    public static short[] goalDistances = {8000, 7500};
    /**
     * Centre x of the three lanes; slot i of a row uses lane i % 3.
     */
    private static final short[] laneX = {60, 118, 175};
    public static int blockedObstacle = -1;
    public static int blockedLaneX = -1;
    public static int blockedTimer = -1;
    /**
     * Indexed by sceneIndex, giving x and y during the catch round.
     */
    public static final int[][] playerPositions = {{63, 108}, {150, 115}, {36, 104}, {92, 93}, {34, 108}, {63, 108}, {63, 108}};
    public static final int[][] partnerPositions = {{90, 108}, {170, 125}, {57, 112}, {120, 93}, {62, 108}, {90, 108}, {90, 108}};
    // item types 0 and 1 add to the score, 2 and 3 take from it
    private static final byte[] itemScores = {1, 1, -1, -1};
    private static final byte[] roundSeconds = {23, 45};
    private static final int[] targetScores = {25, 50};
    private static final int[] columnCounts = {40, 90};
    private static Sprite[] itemSprites;
    private static Sprite catcherSprite;
    private static int scrollX;
    private static byte[][] itemLayout;
    private static int catcherRow;
    private static int catcherY;
    private static int score;
    private static boolean catchWon;
    private static boolean catchReady;
    private static int collectAnim;
    private static int collectedRow;
    public static int timeLeft;
    public static int firstColumn;
    public static int moveStartY;
    public static int moveStep;
    public static int catchState;
    public static int scrollSpeed;
    public static int partnerIndex;
    public static int drawnScore;
    public static int drawnSeconds;
    private static int pendingDialog;
    public static int sceneIndex;
    public static int currentMinute;
    public static boolean needsRepaint;
    private static Sprite font;
    private static boolean resultPending;
    public static Sprite[] actorSprites;
    public static int[] actorX;
    public static int[] actorY;

    private static void resetLevel() {
        winFlag = false;
        loseFlag = false;
        runCounter = 0;
        laneIndex = 1;
        targetLaneX = laneX[laneIndex];
        playerX = targetLaneX;
        distanceDriven = 320;
        scrollOffset = 0;
        runStopped = false;
        hitTimer = 0;
        // currentRow -1 together with rowCleared true makes the first updateRows pick a random
        // starting row before laneMap[currentRow] is read.
        currentRow = -1;
        reachedGoal = false;
        rowCleared = true;
        runViewWidth = 240;
        runSpeedDelta = 0;
        rowVisible = false;
        runTimeLimit = 60000;
        nextRowLanes = new boolean[3];
        lives = 2;
        // Math.min(Math.max(4, 1), 18) is 4, the starting speed.
        runSpeed = Math.min(Math.max(4, 1), 18);
        loadLevelData();
        if (runnerSprite != null) {
            runnerSprite.setFrame(0);
        }
    }

    private static void stopRun() {
        runSpeed = 0;
        runStopped = true;
    }

    private static void updateRows() {
        if (currentRow >= 0) {
            // rowVisible turns on once any obstacle's lower edge, centre y plus half its height,
            // passes y 0. Obstacles only advance by their own speed while it is set.
            if (!rowVisible) {
                for (int i = 0; i < laneOffset.length; i++) {
                    byte type = laneMap[currentRow][i];
                    if (type != -1 && distanceDriven - laneOffset[i] + (obstacleHeights[type] >> 1) > 0) {
                        rowVisible = true;
                        break;
                    }
                }
            } else if (!rowPassed) {
                // rowPassed stays true only when every obstacle of the row is at y 280 or more.
                rowPassed = true;
                for (int i = 0; i < laneOffset.length; i++) {
                    byte type = laneMap[currentRow][i];
                    if (type != -1 && distanceDriven - laneOffset[i] < 280) {
                        rowPassed = false;
                        break;
                    }
                }
            }
        }
        // rowCleared becomes true only once every obstacle of the current row has its top at y 320
        // or lower, off the bottom of the screen.
        if (!rowCleared) {
            rowCleared = true;
            for (int i = 0; i < laneOffset.length; i++) {
                byte type = laneMap[currentRow][i];
                int y = distanceDriven - laneOffset[i];
                if (type != -1 && y - (obstacleHeights[type] >> 1) < 320) {
                    rowCleared = false;
                    break;
                }
            }
        } else {
            if (currentRow < 0) {
                currentRow = nextRandom(0, rowCount - 1);
            } else {
                currentRow = nextRow;
            }
            nextRow = nextRandom(0, rowCount - 1);
            rowPassed = false;
            for (int i = 0; i < 3; i++) {
                nextRowLanes[i] = false;
            }
            // nextRowLanes marks which of the three lanes hold an obstacle in the upcoming row;
            // slots i and i + 3 share lane i % 3.
            for (int i = 0; i < 6; i++) {
                if (laneMap[nextRow][i] != -1) {
                    int lane = i % 3;
                    nextRowLanes[lane] = true;
                }
            }
            for (int i = 0; i < laneOffset.length; i++) {
                // Slots 0 to 2 start 100 pixels beyond the row start offset and slots 3 to 5 start
                // 50 beyond it, so the row begins above the screen. With difficulty 0 and
                // distanceDriven 320, y = distanceDriven - laneOffset is -170 and -120.
                laneOffset[i] = distanceDriven + rowStartOffsets[difficulty] + (3 - i / 3 - 1) * 50;
                laneDist[i] = rowStartOffsets[difficulty] + (3 - i / 3 - 1) * 50;
                if (laneMap[nextRow][i] != -1) {
                    laneDist[i] += obstacleHeights[laneMap[nextRow][i]];
                }
            }
            rowCleared = false;
            rowVisible = false;
        }
        // the player occupies 30 pixels around playerX and the band from y 209 to 271
        int left = playerX - 15;
        int right = left + 30;
        for (int i = 0; i < laneOffset.length; i++) {
            byte type = laneMap[currentRow][i];
            if (type != -1) {
                int y = distanceDriven - laneOffset[i];
                int lane = i % 3;
                int obstacleLeft = laneX[lane] - (obstacleWidths[type] >> 1);
                int obstacleRight = obstacleLeft + obstacleWidths[type];
                int obstacleTop = y - (obstacleHeights[type] >> 1);
                int obstacleBottom = obstacleTop + obstacleHeights[type];
                // Since right is always left + 30, this reduces to an inclusive overlap test
                // between the player box and the obstacle box. The break means only the first
                // overlapping obstacle is handled.
                if ((left >= obstacleLeft || right >= obstacleLeft) && (left <= obstacleRight || right <= obstacleRight)
                        && (209 >= obstacleTop || 271 >= obstacleTop)
                        && (209 <= obstacleBottom || 271 <= obstacleBottom)) {
                    blockedTimer = -1;
                    blockedObstacle = -1;
                    blockedLaneX = -1;
                    // A hit while still moving into the lane that holds the obstacle sends the
                    // player back to previousLane. Otherwise, an obstacle whose top lies below y
                    // 209 is held in place for up to 15 updates and costs no life.
                    if (playerX != targetLaneX && laneX[lane] == targetLaneX) {
                        playerX = laneX[previousLane];
                        laneIndex = previousLane;
                        targetLaneX = laneX[previousLane];
                    } else if (209 < obstacleTop) {
                        blockedObstacle = i;
                        blockedLaneX = laneX[lane];
                        blockedTimer = 15;
                    }
                    // Reached by the lane snap-back and by any overlap where the obstacle top is
                    // at or above y 209; both count as a hit.
                    if (blockedObstacle < 0) {
                        vibrate();
                        // hitTimer counts from 1 to 30 before returning to 0. Further hits in that
                        // window slow the run again but take no life, and lives never go below 0.
                        if (lives > 0 && hitTimer == 0) {
                            lives--;
                        }
                        // Math.min(Math.max(0, 1), 18) is 1, the crawl speed after a hit.
                        runSpeed = Math.min(Math.max(0, 1), 18);
                        hitTimer = 1;
                        runSpeedDelta = -10;
                    }
                    runnerSprite.setFrame(0);
                    break;
                }
            }
        }
        if (rowVisible) {
            if (blockedTimer > 0) {
                blockedTimer--;
            }
            for (int i = 0; i < laneOffset.length; i++) {
                // An obstacle moves by its own per-slot speed from obstacleMap unless three things
                // hold: a block is active (timer not 0), it sits in the blocked lane, and its y is
                // at least 209. With blockedTimer and blockedLaneX at -1 nothing is held.
                if (blockedTimer == 0 || laneMap[currentRow][i] == -1 || laneX[i % 3] != blockedLaneX
                        || distanceDriven - laneOffset[i] < 209) {
                    laneOffset[i] += obstacleMap[currentRow][i];
                    laneDist[i] += obstacleMap[nextRow][i];
                }
            }
        }
        if (hitTimer > 0) {
            hitTimer++;
            if (hitTimer > 30) {
                hitTimer = 0;
            }
        }
    }

    private static void loadLevelData() {
        loadArchive(22, false);
        byte[] data = loadPage(3);
        closeArchive();
        int pos = 0;
        // Page layout: the easy row count, the hard row count, then rows of 12 values each. Each
        // row holds six obstacle types, with -1 for an empty slot, followed by six per-slot
        // speeds.
        byte easyRows = (byte) readValue(data, pos++);
        byte hardRows = (byte) readValue(data, pos++);
        if (difficulty == 0) {
            rowCount = easyRows;
        } else {
            rowCount = hardRows;
            pos = 2 + 12 * rowCount;
        }
        laneMap = new byte[rowCount][];
        obstacleMap = new byte[rowCount][];
        for (int row = 0; row < rowCount; row++) {
            laneMap[row] = new byte[6];
            obstacleMap[row] = new byte[6];
            for (int i = 0; i < 6; i++) {
                laneMap[row][i] = (byte) readValue(data, pos++);
            }
            for (int i = 0; i < 6; i++) {
                obstacleMap[row][i] = (byte) readValue(data, pos++);
            }
        }
    }

    private static void evaluateEnd() {
        stopRun();
        if (!reachedGoal) {
            // reachedGoal is sticky, so once set it is not recomputed. A win needs
            // goalDistances[difficulty] and at least one life; otherwise the run is lost.
            reachedGoal = distanceDriven >= goalDistances[difficulty] && lives != 0;
        }
        if (reachedGoal) {
            winFlag = true;
            return;
        }
        loseFlag = true;
    }

    private void handleEvent2(int event, int screen) {
        if (event == 0) {
            if (checkPendingBack()) {
                return;
            }
            if (screen != screenTop && redrawUnder && catchReady) {
                dispatchCommand(screen - 1, 0);
                redrawUnder = false;
            }
            if (screen == screenTop) {
                if (redrawBackground) {
                    dispatchCommand(screen - 1, 0);
                }
                // Until catchReady is set, each update pushes state 14 instead of running the
                // round.
                if (!catchReady) {
                    pushState(14);
                    return;
                }
                if (catchState != 1) {
                    redrawBackground = true;
                }
                switch (catchState) {
                    case 0:
                        if ((keyState & 0x400020) != 0) {
                            catchState = 1;
                            needsRepaint = true;
                        }
                        break;
                    case 1:
                        // The round continues only while more than 71 ms remain and the score is
                        // below target. Reaching the target ends it at once through endRound.
                        if (timeLeft > 71 && score < targetScores[difficulty]) {
                            // Each update scrolls by 70 ms worth of scrollSpeed, truncated: 113
                            // gives 7 pixels and 125 gives 8.
                            scrollX -= scrollSpeed * 70 / 1000;
                            if (collectAnim > 0) {
                                collectAnim++;
                                if (collectAnim > 15) {
                                    collectAnim = 0;
                                    collectedRow = -1;
                                }
                            }
                            // A column is dropped once its items' right edge (x + 7) reaches x 0,
                            // and collection state resets with it.
                            if (scrollX + 60 * firstColumn + 7 <= 0) {
                                firstColumn++;
                                collectAnim = 0;
                                collectedRow = -1;
                            }
                            // No further item is collected while collectedRow is set. It clears
                            // after 15 updates of animation or when the column scrolls off. Only
                            // the first three columns are tested.
                            if (collectedRow == -1) {
                                int last = Math.min(firstColumn + 3, columnCounts[difficulty]);
                                for (int column = firstColumn; column < last; column++) {
                                    for (int row = 0; row < 3; row++) {
                                        byte item = itemLayout[column][row];
                                        int itemX = scrollX + 60 * column;
                                        int itemY = (204 + row * 36) * 1;
                                        // Items span 14 pixels around their centre, and the
                                        // catcher's hit box is x 7 to 21 and catcherY ± 9. An item
                                        // wholly outside either range is skipped.
                                        if (item == -1 || itemX - 7 < 7 && itemX + 7 < 7
                                                || itemX - 7 > 21 && itemX + 7 > 21
                                                || itemY - 7 < catcherY - 9 && itemY + 7 < catcherY - 9
                                                || itemY - 7 > catcherY + 9 && itemY + 7 > catcherY + 9) {
                                            continue;
                                        }
                                        score += itemScores[item];
                                        // A bad item ends the round at once, which is a loss
                                        // unless catchWon was already set.
                                        if (itemScores[item] < 0) {
                                            vibrate();
                                            endRound();
                                        } else {
                                            collectAnim = 1;
                                            collectedRow = row;
                                        }
                                        break;
                                    }
                                }
                            }
                            timeLeft -= 71;
                            // The first mask is checked first, so it wins when both are held;
                            // catcherRow stays within 0 to 2.
                            if ((keyState & 0x40004) != 0) {
                                if (catcherRow > 0) {
                                    catcherRow--;
                                    moveStartY = catcherY;
                                    moveStep = 0;
                                }
                            } else if ((keyState & 0x200100) != 0 && catcherRow < 2) {
                                catcherRow++;
                                moveStartY = catcherY;
                                moveStep = 0;
                            }
                            // With skipAllowed set, this key ends the round as won regardless of
                            // score.
                            if (skipAllowed && (keyState & 0x400) != 0) {
                                catchWon = true;
                                endRound();
                            }
                            // The catcher glides in two updates. Moving from row 1 (y 240) to row
                            // 0 (y 204) gives distance -36, then y 222 and 204. A new move starts
                            // from the current y.
                            if (catcherY != (204 + catcherRow * 36) * 1) {
                                int distance = (204 + catcherRow * 36) * 1 - moveStartY;
                                moveStep++;
                                catcherY = moveStartY + distance * moveStep / 2;
                            }
                            break;
                        }
                        endRound();
                        break;
                    case 2:
                        handleQueuedKeys();
                        if ((keyState & 0x408020) != 0) {
                            markAchievement(1, catchWon);
                            if (resultPending) {
                                pushState(75);
                                break;
                            }
                            // When the screen beneath is 26, the clock advances by minuteSteps[0]
                            // and the actors show the outcome. Otherwise the matching dialog is
                            // queued, skipping negative ids and 206.
                            popState();
                            if (screenStack[screenTop] == 26) {
                                setMinuteOfWeek(currentMinute + minuteSteps[0]);
                                actorSprites[leftSlot].setFrame(12);
                                if (catchWon) {
                                    playSound(11, true);
                                    actorSprites[rightSlot].setFrame(27);
                                } else if (!abortedEarly) {
                                    playSound(12, true);
                                    actorSprites[rightSlot].setFrame(28);
                                }
                                sideState = 2;
                                updateSides();
                                break;
                            }
                            if (catchWon) {
                                if (winDialog >= 0 && winDialog != 206) {
                                    pendingDialog = winDialog;
                                    pushState(51);
                                }
                                break;
                            }
                            if (loseDialog >= 0 && loseDialog != 206) {
                                pendingDialog = loseDialog;
                                pushState(51);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Outside the result state this key opens state 27 and ends the update.
                if (catchState != 2 && (keyState & 0x4000) != 0) {
                    pushState(27);
                    return;
                }
            }
        } else if (event == 1) {
            if (catchReady) {
                // The screen below is painted first; when that screen is 26, the one beneath it is
                // painted instead.
                if (screenStack[screen - 1] != 26) {
                    dispatchCommand(screen - 1, 1);
                } else {
                    dispatchCommand(screen - 2, 1);
                }
                if (screenTop == screen) {
                    // When this screen is on top, only the lower 153 rows are repainted.
                    graphics.setClip(0, 167, 240, 153);
                }
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 167, 240, 1);
                graphics.fillRect(0, 186, 240, 2);
                graphics.fillRect(0, 299, 240, 1);
                graphics.setColor(0x0854ad);
                graphics.fillRect(0, 188, 240, 111);
                if (redrawHeader) {
                    graphics.setColor(0x1f83ff);
                    graphics.fillRect(0, 168, 240, 18);
                    font.drawText(graphics, getText(0, 65), 6, 174, 0, 0);
                    String target = getText(0, 66) + " " + targetScores[difficulty];
                    font.drawText(graphics, target, 120, 174, 0, 1);
                    font.drawText(graphics, getText(0, 67), 185, 174, 0, 0);
                }
                // Score and seconds cells are repainted only on a change or a header redraw;
                // startRound sets the drawn values to -1 to force the first paint.
                if (redrawHeader || score != drawnScore) {
                    graphics.setColor(0x1f83ff);
                    graphics.fillRect(46, 168, 16, 18);
                    font.drawText(graphics, "" + score, 46, 174, 0, 0);
                    drawnScore = score;
                }
                // Truncates, so 22999 ms shows 22.
                int seconds = timeLeft / 1000;
                if (redrawHeader || seconds != drawnSeconds) {
                    graphics.setColor(0x1f83ff);
                    graphics.fillRect(220, 168, 16, 18);
                    font.drawText(graphics, "" + seconds, 220, 174, 0, 0);
                    drawnSeconds = seconds;
                }
                redrawHeader = false;
                switch (catchState) {
                    case 0:
                        font.drawTextBox(graphics, getText(0, 58), 120, 208, 220, 0, 0, 1);
                        // The prompt blinks, shown in two of every four frames and only on the top
                        // screen.
                        if ((frameCount & 3) < 2 && screen == screenTop) {
                            font.drawTextBox(graphics, getText(0, 70), 120, 273, 226, 0, 0, 33);
                        }
                        break;
                    case 1: {
                        graphics.setColor(0x80a4c4);
                        int lineY = 224;
                        for (int i = 0; i < 2; i++) {
                            graphics.fillRect(0, lineY, 240, 1);
                            lineY += 37;
                        }
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        graphics.setClip(0, 188, 240, 111);
                        // Five columns 60 pixels apart cover the 240-pixel width.
                        int last = Math.min(firstColumn + 5, columnCounts[difficulty]);
                        for (int column = firstColumn; column < last; column++) {
                            int itemX = scrollX + 60 * column;
                            for (int row = 0; row < 3; row++) {
                                byte item = itemLayout[column][row];
                                int itemY = (204 + row * 36) * 1;
                                if (item != -1) {
                                    if (column == firstColumn && row == collectedRow) {
                                        // a collected item flies towards the catcher, good ones up, bad ones down
                                        itemSprites[item].setPosition(itemX, itemY);
                                        int dy = -(collectAnim * 5);
                                        int dx = 14 - itemX;
                                        // The flying item is pulled to x 14 only when it is
                                        // already left of it; otherwise it moves vertically in
                                        // place.
                                        if (14 < itemX) {
                                            dx = 0;
                                        }
                                        if (item >= 2) {
                                            dy = -dy;
                                        }
                                        itemSprites[item].translate(dx, dy);
                                        itemSprites[item].paint(graphics);
                                    } else if (itemX > -7 && itemX < 247) {
                                        itemSprites[item].setPosition(itemX, itemY);
                                        itemSprites[item].paint(graphics);
                                    }
                                }
                            }
                        }
                        catcherSprite.setPosition(14, catcherY);
                        catcherSprite.paint(graphics);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        break;
                    }
                    case 2: {
                        String text = catchWon ? getText(0, 62) : getText(0, 63);
                        font.drawText(graphics, text, 120, 243, 0, 3);
                        break;
                    }
                    default:
                        break;
                }
            }
            drawOverlay(0);
            if (screen == screenTop) {
                graphics.setClip(0, 0, 240, 320);
                switch (catchState) {
                    case 0:
                    case 1:
                        drawSoftKeys(3, -1);
                        break;
                    case 2:
                        drawSoftKeys(-1, 2);
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            if (event == 2) {
                catchReady = false;
                startRound();
                itemSprites = new Sprite[4];
                loadResources();
                resetInput();
                needsRepaint = true;
                return;
            }
            if (event == 3) {
                // Leaving restores the player, and the partner if any, to the state saved in
                // startRound.
                for (int i = 0; i < 4; i++) {
                    if (itemSprites[i] != null) {
                        itemSprites[i].release();
                        itemSprites[i] = null;
                    }
                }
                if (catcherSprite != null) {
                    catcherSprite.release();
                    catcherSprite = null;
                }
                releaseResources();
                itemLayout = null;
                restoreUnitState(0);
                resetUnitCounters(0);
                if (partnerIndex != -1) {
                    restoreUnitState(partnerIndex);
                    resetUnitCounters(partnerIndex);
                }
                partnerIndex = -1;
                return;
            }
            if (event == 4) {
                // Resuming reloads resources and forces the header and background to be redrawn.
                loadResources();
                redrawHeader = true;
                redrawBackground = true;
                needsRepaint = true;
            }
        }
    }

    private static void startRound() {
        winFlag = false;
        loseFlag = false;
        collectAnim = 0;
        collectedRow = -1;
        score = 0;
        catchWon = false;
        scrollX = 182;
        catcherRow = 1;
        // Row y values are 204, 240 and 276, and the catcher starts in the middle row.
        catcherY = (204 + catcherRow * 36) * 1;
        timeLeft = roundSeconds[difficulty] * 1000;
        firstColumn = 0;
        int trackLength = 182 + columnCounts[difficulty] * 60;
        // The pixels per second that carry the whole track past in the round time, plus one. For
        // difficulty 0, 2582 / 23 + 1 = 113; for difficulty 1, 5582 / 45 + 1 = 125.
        scrollSpeed = trackLength / roundSeconds[difficulty] + 1;
        generateLayout();
        catchState = 0;
        drawnScore = -1;
        drawnSeconds = -1;
        redrawHeader = true;
        redrawBackground = true;
        // The partner is the first unit from 1 to 8 carrying flag 2. If none has it, partnerIndex
        // keeps its earlier value.
        for (int i = 0; i < 9; i++) {
            if (i != 0 && hasUnitFlag(i, 2)) {
                partnerIndex = i;
                break;
            }
        }
        // Unit 0 is saved before it is repositioned so that leaving can restore it.
        saveUnitState(0);
        actorX[0] = playerPositions[sceneIndex][0];
        actorY[0] = playerPositions[sceneIndex][1];
        actorSprites[0].setFrame(25);
        actorSprites[0].setFlag(1048576, true);
        if (partnerIndex != -1) {
            saveUnitState(partnerIndex);
            actorX[partnerIndex] = partnerPositions[sceneIndex][0];
            actorY[partnerIndex] = partnerPositions[sceneIndex][1];
            if (actorX[partnerIndex] > actorX[0]) {
                actorSprites[partnerIndex].setFlag(1, true);
            }
            actorSprites[partnerIndex].setFrame(25);
            actorSprites[partnerIndex].setFlag(1048576, true);
        }
    }

    private static void endRound() {
        // catchWon is sticky, so a skip keeps the win even with a low score.
        if (!catchWon) {
            catchWon = score >= targetScores[difficulty];
        }
        // Set only when the round ends from state 0; it picks the player's frame and suppresses
        // the lose sound.
        if (catchState == 0) {
            abortedEarly = true;
        }
        catchState = 2;
        actorSprites[0].setFlag(1048576, false);
        if (catchWon) {
            winFlag = true;
            actorSprites[0].setFrame(12);
            actorSprites[partnerIndex].setFrame(12);
            return;
        }
        loseFlag = true;
        if (abortedEarly) {
            actorSprites[0].setFrame(12);
        } else {
            actorSprites[0].setFrame(26);
        }
        actorSprites[partnerIndex].setFrame(12);
    }

    // first third: one item per column; second third: a good and a bad item; rest: one good item and two bad ones
    private static void generateLayout() {
        int columns = columnCounts[difficulty];
        itemLayout = new byte[columns][3];
        // 40 columns split as 13 single, 13 double and 14 triple; 90 split into 30 each.
        int singleEnd = columns / 3;
        int doubleEnd = singleEnd * 2;
        int lastRow = 0;
        for (int column = 0; column < columns; column++) {
            int row = nextRandom(0, 2);
            // The good row never jumps between rows 0 and 2 in neighbouring columns; such a pick
            // becomes row 1.
            if (row == 0 && lastRow == 2 || row == 2 && lastRow == 0) {
                row = 1;
            }
            if (column < singleEnd) {
                // In the first third the single item may be any of the four types, good or bad.
                itemLayout[column][row] = (byte) nextRandom(0, 3);
                for (int i = 0; i < 3; i++) {
                    if (i != row) {
                        itemLayout[column][i] = -1;
                    }
                }
                lastRow = row;
            } else if (column < doubleEnd) {
                itemLayout[column][row] = (byte) nextRandom(0, 1);
                int badRow = nextRandom(0, 2);
                if (badRow == row) {
                    // A bad row equal to the good row moves to the next row, wrapping to 0.
                    badRow++;
                    badRow %= 3;
                }
                itemLayout[column][badRow] = (byte) nextRandom(2, 3);
                // The three row indices sum to 3, so this yields the remaining row; row 0 and bad
                // row 1 leave row 2.
                itemLayout[column][(6 - row - badRow) % 3] = -1;
                lastRow = row;
            } else {
                itemLayout[column][row] = (byte) nextRandom(0, 1);
                for (int i = 0; i < 3; i++) {
                    if (i != row) {
                        itemLayout[column][i] = (byte) nextRandom(2, 3);
                    }
                }
                lastRow = row;
            }
        }
    }
}
