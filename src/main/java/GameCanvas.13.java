import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game canvas that runs a stack of screens. Each screen handler takes a phase: 0 updates, 1 draws,
 * 2 resets the handler's state, 3 releases what it holds, and 4 where present handles a pause or
 * redraw.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int lastKey = -1;
    public static int frameCount;
    public static int cursor;
    public static int[] entryOffsets;
    /**
     * The cast keeps only the low 32 bits of the clock, so the value wraps; differences taken in
     * int arithmetic still come out right for spans under about 24 days.
     */
    public static int startTime = (int) System.currentTimeMillis();
    private static Player musicPlayer = null;
    public static int keysPressed;
    public static int scrollOffset;
    public static int turnCount;
    public static int coinCount;
    public static int energy;
    public static boolean exitPending = false;
    private Graphics graphics;
    /**
     * Stack of screen state ids, with stackTop as the index of the top entry; handlers get their
     * own stack position as index and act on input only when it equals stackTop.
     */
    public static int[] screenStack = new int[8];
    public static int stackTop = 0;
    public static boolean debugMode;
    public boolean loadComplete = false;
    public boolean paused = false;
    private static byte[] pairTable;
    private static String[] hintTexts;
    public static byte[] levelData;
    public static String[] messageTexts;
    public static String[] difficultyNames;
    public static byte[] extraData;
    public static byte[] colorTable;
    public static short[][] tileTable;
    private static String[] labels;
    private static boolean needsRedraw;
    private static Sprite bigSprite;
    private static Sprite arrowSprite;
    public static int selectorX;
    public static int selectorY;
    public int level;
    public static int currentWave;
    public static int bonusPoints;
    public static int cursorX;
    public Image backgroundImage;
    public Graphics backBuffer;
    private static boolean needsRedraw3;
    public static int clipY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public int abilityLevel;
    public static boolean actionPending;
    public static boolean cancelRequested;
    public static boolean completed;
    public static boolean dialogActive;
    public static int difficulty;
    public static int cursorY;
    public static int animFrame;
    public static int bonusStep;
    public static int stage;
    private static Sprite activeSprite;
    private static byte[][] grid = new byte[9][6];
    public static Sprite[] actorList;
    public static int timeLeft;
    public static int elapsedTime;
    public static boolean dialogOpen;
    public static boolean gameOverFlag;
    public static boolean cursorLocked;
    public static boolean dialogShown = false;
    public static int eventCount;
    public static boolean bonusShown;
    private static Sprite cursorSprite;
    private static Sprite[] panelList;
    private static Sprite leftWheel;
    private static Sprite panelC;
    private static Sprite hudSprite;
    private static Sprite panelE;
    private static Sprite gaugeSprite;
    private static int cursorTileX;
    private static int cursorBaseY;
    private static int[] laneOffsets;
    private static int[] laneDistances;
    private static boolean buildDone;
    public static int menuIndex;
    /**
     * Sprite ids for the four panels runMenuStep builds into panelList, in order.
     */
    private static final int[] panelSizes = new int[] { 1, 7, 0, 8 };
    public static int selectedItem = -1;
    public static int selectedSlot = -1;
    private static Sprite[] sprites2;
    private static Sprite playerSprite2;
    private static boolean active;
    public static int rewardCount;
    public static int rewardType;
    private static Sprite noteSprite;
    private static Sprite playerSprite;
    private static Sprite lifeSprite;
    private static boolean trainingReady;
    public static Sprite cursorPanel;
    public static boolean cursorShown;
    private static Sprite listPanel;
    private static boolean listShown;
    private static boolean endShown;
    public static int stateA;
    public static int stateB;
    public static int stateC;
    public static int stateD;
    public static int stateE;
    public static int stateF;
    public static byte[] indexMap;
    public static Sprite[] tilePanels;
    public static boolean selectionMade;
    public static Sprite headerPanel;
    public static short[] tileXs;
    public static short[] tileYs;
    public static byte[] shuffleOrder;
    public static int stateG;
    private static int dispatchStep;
    public static int activeTarget;
    private static int pendingSound;
    public boolean exitFlag = false;
    public static Sprite[] eventSprites;
    public static int currentCell;
    public static int loadStage;
    public static boolean firstRun;
    public static int baseX2;
    public static int bonusMark;
    public static int[] attempts;
    public static int[] cursorIndexB;
    public static String titleText;
    public static String[] menuItems;
    public static boolean blockRendered;
    private static Sprite font;
    private static byte[] cellVisited;
    private static boolean attackDone;
    public static int currentLevel;
    public static byte startFlag;
    public static int[][] sectionOffsets;
    public static byte slotIndex;
    public static Sprite[] sprites;
    public static int bonusTile;

    /**
     * Loader for the menu screen, which builds one sprite or panel per update call and pops itself
     * once all are built.
     */
    private void runMenuStep(int phase) {
        if (phase == 0) {
            if (stateA == -1) {
                stopTrack();
            } else if (stateA == 0) {
                loadArchive(9, true);
                cursorSprite = new Sprite(6, true);
                cursorSprite.setPosition(cursorTileX, cursorBaseY);
                cursorSprite.setAnimation(0);
                cursorSprite.update();
            } else if (stateA == 1) {
                gaugeSprite = new Sprite(9, true);
            } else if (stateA == 2) {
                leftWheel = new Sprite(3, true);
                leftWheel.setPosition(120, 0);
                leftWheel.setAnimation(0);
                leftWheel.update();
            } else if (stateA == 3) {
                panelE = new Sprite(4, true);
                panelE.setPosition(0, 0);
                panelE.setAnimation(0);
                panelE.update();
            } else if (stateA == 4) {
                panelC = new Sprite(2, true);
                panelC.setPosition(120, 0);
                panelC.setAnimation(0);
                panelC.update();
            } else if (stateA == 5) {
                hudSprite = new Sprite(5, true);
                // Placed at (240, 320), the bottom-right corner of the 240 x 320 screen.
                hudSprite.setPosition(240, 320);
                hudSprite.setAnimation(0);
                hudSprite.update();
            } else if (stateA < 6 || stateA >= 10) {
                buildDone = true;
                resetInputState();
                popState();
            } else {
                // stateA 6 to 9 build the four panels in turn; stateB has to start at 0 so it
                // indexes panelSizes and panelList, both four long, in step with stateA.
                panelList[stateB] = new Sprite(panelSizes[stateB], true);
                panelList[stateB].setPosition(0, 0);
                panelList[stateB].setAnimation(0);
                panelList[stateB].update();
                stateB++;
            }
            // Every branch above falls through to this increment, so one piece is built per update
            // call; stateA -1 only stops the track, which gives the loading screen one frame
            // before the first load.
            stateA++;
        } else if (phase == 1) {
            // stateA runs from -1 to 11, so this draws steps 0 to 11 of 11.
            drawLoading(stateA + 1, 11);
        } else if (phase == 2) {
            stateA = -1;
            stateB = 0;
            laneOffsets = new int[6];
            laneDistances = new int[6];
            panelList = new Sprite[4];
            refreshHint();
        } else if (phase == 3) {
            playSoundWithLoop(13, true, true);
            clearHint();
            resetInputState();
            closeArchive();
        }
    }

    private void runSetupStep(int phase) {
        if (phase == 0) {
            if (stateC != -1) {
                if (stateC == 0) {
                    loadArchive(9, true);
                    playerSprite2 = new Sprite(15, true);
                    playerSprite2.setAnimation(currentLevel - 1);
                } else if (stateC >= 1 && stateC <= 4) {
                    // stateC 1 to 4 fill sprites2[0] to sprites2[3] with sprite ids 11 to 14, so
                    // sprites2 needs at least four slots.
                    sprites2[stateC - 1] = new Sprite(11 + stateC - 1, true);
                } else {
                    active = true;
                    resetInputState();
                    popState();
                }
            }
            stateC++;
        } else if (phase == 1) {
            int cost = 6;
            // When this loader is the active target, both counts are shifted by stage: for stage
            // 2, step 0 of 6 becomes step 2 of 8.
            int step = stateC + 1;
            if (activeTarget == 1) {
                cost = 6 + stage;
                step = step + stage;
            }
            drawLoading(step, cost);
        } else if (phase == 2) {
            stateC = -1;
            // The hint is left alone when this loader is the active target.
            if (activeTarget != 1) {
                refreshHint();
            }
        } else if (phase == 3) {
            playSoundWithLoop(13, true, true);
            clearHint();
            resetInputState();
            closeArchive();
        }
    }

    private void runTrainingStep(int phase) {
        if (phase == 0) {
            if (stateD != -1) {
                if (stateD == 0) {
                    loadArchive(9, true);
                } else if (stateD == 1) {
                    playerSprite = new Sprite(19, true);
                } else if (stateD == 2) {
                    noteSprite = new Sprite(18, true);
                    noteSprite.setPosition(20, 150);
                    noteSprite.setAnimation(0);
                    noteSprite.update();
                } else if (stateD == 3) {
                    lifeSprite = new Sprite(20, true);
                } else if (stateD == 4) {
                    trainingReady = true;
                    popState();
                }
            }
            stateD++;
        } else if (phase == 1) {
            int cost = 5;
            int step = stateD + 1;
            if (activeTarget == 2) {
                cost = 5 + stage;
                step = step + stage;
            }
            drawLoading(step, cost);
        } else if (phase == 2) {
            stateD = -1;
            if (activeTarget != 2) {
                refreshHint();
            }
        } else if (phase == 3) {
            playSoundWithLoop(13, true, true);
            clearHint();
            resetInputState();
            closeArchive();
        }
    }

    private void runBonusStep(int phase) {
        if (phase == 0) {
            // Steps 0 and 2 only advance the counter, so the bar moves through 0 to 3 of 3.
            if (bonusStep == 1) {
                cursorPanel = new Sprite(10, true);
                cursorPanel.setPosition(0, 0);
            } else if (bonusStep == 3) {
                cursorShown = true;
                popState();
            }
            bonusStep++;
        } else if (phase == 1) {
            drawLoading(bonusStep, 3);
        } else if (phase == 2) {
            bonusStep = 0;
            refreshHint();
            // The archive is opened on reset here rather than in an update step.
            loadArchive(9, true);
        } else if (phase == 3) {
            clearHint();
            resetInputState();
            closeArchive();
        }
    }

    private void runDrawStep(int phase) {
        if (phase == 0) {
            if (stateE != -1) {
                if (stateE == 0) {
                    loadArchive(9, true);
                } else if (stateE == 1) {
                    listPanel = new Sprite(16, true, true);
                    int index = 0;
                    while (index < eventSprites.length) {
                        int i = index;
                        Sprite s = eventSprites[index];
                        if (s.id == 13) {
                            activeSprite = s;
                            activeSprite.setAnimation(1);
                            // This increment plus the return skips the one at the end, so stateE
                            // still advances by exactly one whether or not a sprite with id 13 is
                            // found; if none is, activeSprite keeps its earlier value.
                            stateE++;
                            return;
                        }
                        index = i + 1;
                    }
                } else if (stateE == 2) {
                    // The archive is closed here, at the end of loading, which is why phase 3 does
                    // not close it.
                    closeArchive();
                    listShown = true;
                    resetInputState();
                    popState();
                }
            }
            stateE++;
        } else if (phase == 1) {
            int cost = 3;
            int step = stateE + 1;
            if (activeTarget == 4) {
                cost = 3 + stage;
                step = step + stage;
            }
            drawLoading(step, cost);
        } else if (phase == 2) {
            stateE = -1;
            if (activeTarget != 4) {
                refreshHint();
            }
        } else if (phase == 3) {
            playSoundWithLoop(13, true, true);
            clearHint();
            resetInputState();
        }
    }

    private void runResultStep(int phase) {
        if (phase == 0) {
            if (stateF != -1) {
                if (stateF == 0) {
                    loadArchive(9, true);
                } else if (stateF == 1) {
                    listPanel = new Sprite(17, true, true);
                } else if (stateF == 2) {
                    closeArchive();
                } else if (stateF == 3) {
                    // firstRun is set when the confirm screen picks the last target, so the actor
                    // is built only once per such choice.
                    if (firstRun) {
                        sprites[0] = buildActor(currentLevel, true, false);
                        firstRun = false;
                    }
                } else {
                    endShown = true;
                    resetInputState();
                    popState();
                }
            }
            stateF++;
        } else if (phase == 1) {
            drawLoading(stateF + 1, 5);
        } else if (phase == 2) {
            stateF = -1;
            refreshHint();
        } else if (phase == 3) {
            playSoundWithLoop(13, true, true);
            clearHint();
            resetInputState();
        }
    }

    private void handleSelection(int phase, int index) {
        int choice;
        if (phase == 0) {
            dispatchCommand(index - 1, 0);
            // Choice 0 resets the game mode named by activeTarget and pops this menu; choice 1
            // goes back and sets exitFlag.
            if (index == stackTop) {
                if ((choice = handleMenuNav(menuItems.length, index, 262148, 2097408, -1)) == 0) {
                    switch (activeTarget) {
                        case 0:
                            resetLevel();
                            break;
                        case 1:
                            startRound();
                            break;
                        case 2:
                            resetGame();
                            break;
                        case 3:
                            resetGame2();
                            break;
                        case 4:
                            resetLevel2();
                            break;
                        case 5:
                            resetMinigame();
                            break;
                    }
                    popState();
                    // The track is not restarted when the screen uncovered by the pop is state 23.
                    if (screenStack[stackTop] != 23) {
                        playSoundWithLoop(13, true, true);
                    }
                } else if (choice == 1) {
                    goBack();
                    exitFlag = true;
                }
            }
        } else if (phase == 1) {
            debugMode = true;
            dispatchCommand(index - 1, 1);
            drawMenu();
            drawButtons(-1, 2, 0);
        } else if (phase == 2) {
            // attempts is indexed by stack position, so this resets the cursor of this screen
            // only.
            attempts[index] = 0;
            titleText = readString(0, 101);
            menuItems = labels;
            resetInputState();
        } else if (phase == 3) {
            titleText = null;
            menuItems = null;
        }
    }

    private void handleConfirm(int phase, int index) {
        int choice;
        if (phase == 0) {
            dispatchCommand(index - 1, 0);
            if (index == stackTop) {
                // Choice -1 is cancel: pop and flush. Any choice of 0 or more sets difficulty and
                // pushes the screen for activeTarget.
                if ((choice = handleMenuNav(menuItems.length, index, 262148, 2097408, -1)) == -1) {
                    popState();
                    flushBuffer();
                } else if (choice >= 0) {
                    difficulty = choice;
                    attackDone = true;
                    completed = false;
                    switch (activeTarget) {
                        case 0:
                            pushState(19);
                            break;
                        case 1:
                        case 2:
                        case 4:
                            // -1 is the value runLoadStep reads as starting a new game.
                            loadStage = -1;
                            pushState(41);
                            break;
                        case 3:
                            pushState(23);
                            break;
                        case 5:
                            pushState(24);
                            firstRun = true;
                            currentLevel = nextRandom(1, 4);
                            break;
                    }
                }
            }
        } else if (phase == 1) {
            dispatchCommand(index - 1, 1);
            drawMenu();
            drawSoftKeys(0, 2);
        } else if (phase == 2) {
            attempts[index] = 0;
            titleText = readString(0, 79);
            // Target 3 offers three difficulty names, all other targets two.
            if (activeTarget == 3) {
                menuItems = new String[]{difficultyNames[0], difficultyNames[1], difficultyNames[2]};
            } else {
                menuItems = new String[]{difficultyNames[0], difficultyNames[1]};
            }
            resetInputState();
        } else if (phase == 3) {
            titleText = null;
            menuItems = null;
        } else if (phase == 4) {
            // stackTop is lowered for the call so the state below sees itself as the top and draws
            // in that form (for example its soft keys); it must be restored straight after.
            stackTop--;
            needsRedraw = true;
            dispatchCommand(index - 1, 1);
            stackTop++;
        }
    }

    private void handleBoardInput(int phase, int index) {
        if (phase == 0) {
            if (checkPendingBack()) {
                return;
            }
            // The state below is updated first, but only the state on top of screenStack takes
            // input.
            dispatchCommand(index - 1, 0);
            if (index == stackTop) {
                headerPanel.update();
                if (!selectionMade) {
                    int linkIndex;
                    if ((linkIndex = navigate(indexMap.length, index)) == -1) {
                        pushState(27);
                    } else if (linkIndex >= 0) {
                        // Animation 14 + unit marks the chosen panel; the next branch waits for it
                        // to finish before leaving this screen.
                        byte unit = indexMap[linkIndex];
                        selectionMade = true;
                        tilePanels[unit].setAnimation(14 + unit);
                        animFrame = unit;
                    } else if (attempts[index] != cursorIndexB[index]) {
                        byte unit = indexMap[attempts[index]];
                        tilePanels[unit].setAnimation(7 + unit);
                        unit = indexMap[cursorIndexB[index]];
                        tilePanels[unit].setAnimation(unit);
                    }
                } else {
                    byte unit = indexMap[attempts[index]];
                    if (tilePanels[unit].isAnimationDone()) {
                        currentCell = animFrame;
                        // Unit 6 leads to state 62 and sets a minute value from baseX2 + 30; every
                        // other unit leads to state 9.
                        if (animFrame == 6) {
                            setMinuteOfWeek(baseX2 + 30);
                            replaceTop(62);
                            return;
                        }
                        replaceTop(9);
                        return;
                    }
                }
                if (gameOverFlag) {
                    processChoice();
                    return;
                }
                int bonus;
                // Both checks run once each: bonusShown and cursorLocked stay set, so the state 51
                // push is not repeated on later frames.
                if ((bonus = bonusMark) >= 22 && bonus < 23 && !bonusShown) {
                    pendingSound = 200;
                    pushState(51);
                    bonusShown = true;
                } else if (bonus >= 23 || bonus < 8) {
                    if (!cursorLocked) {
                        pendingSound = 205;
                        pushState(51);
                        cursorLocked = true;
                    } else if (cancelRequested) {
                        replaceTop(9);
                        // colorTable and levelData are read with currentLevel - 1, so currentLevel
                        // is 1-based.
                        if (currentCell != colorTable[currentLevel - 1]) {
                            animFrame = colorTable[currentLevel - 1];
                            dialogOpen = false;
                            dialogShown = false;
                        }
                    }
                }
            }
        } else if (phase == 4) {
            pauseGame();
        } else if (phase == 1) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
            graphics.drawImage(backgroundImage, 0, 0, 20);
            byte unit = indexMap[attempts[index]];
            // Visited panels other than the cursor panel are drawn first so the cursor panel,
            // drawn after the loop, ends up on top.
            for (int slot = 0; slot < 7; slot++) {
                if (cellVisited[slot] == 1 && unit != slot) {
                    tilePanels[slot].update();
                    tilePanels[slot].draw(graphics);
                }
            }
            tilePanels[unit].update();
            tilePanels[unit].draw(graphics);
            font.drawString(graphics, playerName(unit), 120, 268, 0, 3);
            // The header is drawn twice, mirrored, at x 16 and 224, which is symmetric about x
            // 120, the centre of a 240-wide screen.
            headerPanel.setPosition(16, 266);
            headerPanel.setMirror(1, false);
            headerPanel.draw(graphics);
            headerPanel.setPosition(224, 266);
            headerPanel.setMirror(1, true);
            headerPanel.draw(graphics);
            blockRendered = true;
            drawHud(true);
            // Soft keys are drawn only while this screen is on top and no unit is chosen yet.
            if (index == stackTop && !selectionMade) {
                drawSoftKeys(3, 2);
            }
        } else if (phase == 2) {
            // countUnlocked() has to equal the number of cellVisited entries equal to 1 among the
            // seven in shuffleOrder, or the fill below runs past the end or leaves trailing zeros.
            indexMap = new byte[countUnlocked()];
            int slot = 0;
            for (int j = 0; j < 7; j++) {
                if (cellVisited[shuffleOrder[j]] == 1) {
                    indexMap[slot++] = shuffleOrder[j];
                }
            }
            // The cursor starts on currentCell; if currentCell is not in indexMap, attempts[index]
            // keeps its old value, and an empty indexMap makes the read below throw.
            for (int j = 0; j < indexMap.length; j++) {
                if (indexMap[j] == currentCell) {
                    attempts[index] = j;
                    break;
                }
            }
            byte unit = indexMap[attempts[index]];
            for (int j = 0; j < 7; j++) {
                if (j == unit) {
                    tilePanels[j].setAnimation(7 + j);
                } else {
                    tilePanels[j].setAnimation(j);
                }
            }
            selectionMade = false;
            pauseGame();
            resetInputState();
        } else if (phase == 3) {
            for (int slot = 0; slot < 7; slot++) {
                if (tilePanels[slot] != null) {
                    tilePanels[slot].release();
                    tilePanels[slot] = null;
                }
            }
            if (headerPanel != null) {
                headerPanel.release();
                headerPanel = null;
            }
            indexMap = null;
            resumeGame();
        }
    }

    private void runMainLoop(int phase) {
        if (phase == 0) {
            if (stateG != -1) {
                if (stateG == 0) {
                    loadArchive(11, true);
                    drawTopHalfImage();
                    drawBottomHalfImage();
                    int dayPeriod;
                    int panel;
                    // Day period 3 uses overlay animation 0, periods 0 and 2 use animation 1, and
                    // any other period draws no overlay.
                    if ((dayPeriod = getDayPeriod()) == 3) {
                        panel = 0;
                    } else if (dayPeriod != 0 && dayPeriod != 2) {
                        panel = -1;
                    } else {
                        panel = 1;
                    }
                    if (panel != -1) {
                        Sprite sprite;
                        (sprite = new Sprite(0)).setPosition(0, 0);
                        sprite.setAnimation(panel);
                        sprite.update();
                        // The overlay is drawn into the back buffer once and then released, so it
                        // stays in the background without a live sprite.
                        sprite.draw(backBuffer);
                        sprite.release();
                    }
                } else if (stateG == 1) {
                    headerPanel = new Sprite(1, true);
                    headerPanel.setAnimation(21);
                    tilePanels = new Sprite[7];
                    for (int index = 0; index < 7; index++) {
                        tilePanels[index] = new Sprite(1, true);
                        // tileXs and tileYs must each hold at least seven positions, one per tile
                        // panel.
                        tilePanels[index].setPosition(tileXs[index], tileYs[index]);
                    }
                } else {
                    replaceTop(8);
                }
            }
            stateG++;
        } else if (phase == 1) {
            drawLoading(stateG + 1, 3);
        } else if (phase == 2) {
            clearUnits();
            refreshHint();
            stateG = -1;
            needsRedraw3 = true;
        } else if (phase == 3) {
            clearHint();
            resetInputState();
        }
    }

    private void runLoadStep(int phase) {
        if (phase == 0) {
            // One case runs per update call, so the load is spread over frames; case 5 ends the
            // state by replacing it rather than advancing.
            switch (dispatchStep) {
                case 0:
                    stopTrack();
                    releaseSprites(true);
                    dispatchStep++;
                    break;
                case 1:
                    // The save happens before grid is replaced by a new empty 9 x 6 array.
                    if (dialogActive) {
                        saveGame();
                    }
                    grid = new byte[9][6];
                    dispatchStep++;
                    break;
                case 2:
                    setMinuteOfWeek(1920);
                    allocateUnitFlags();
                    dispatchStep++;
                    break;
                case 3:
                    dispatchStep++;
                    break;
                case 4:
                    if (activeTarget >= 0) {
                        currentLevel = nextRandom(1, 4);
                    }
                    // loadStage -1 means start a new game; any other value loads a saved one.
                    if (loadStage != -1) {
                        loadGame();
                    } else {
                        actionPending = false;
                        startNewGame();
                        decodeStageData();
                        currentCell = startFlag;
                    }
                    // Once allVisited() is true, the offsets for the current slot are emptied.
                    if (allVisited() && sectionOffsets[slotIndex].length > 0) {
                        sectionOffsets[slotIndex] = new int[0];
                    }
                    bonusTile = 0;
                    // These overrides come after loadGame and startNewGame, so they replace the
                    // starting cell either of those set.
                    switch (activeTarget) {
                        case 1:
                            bonusTile = levelData[currentLevel - 1];
                            break;
                        case 2:
                            currentCell = 5;
                            break;
                        case 4:
                            currentCell = 0;
                            break;
                        case 5:
                            currentCell = 4;
                            break;
                    }
                    dispatchStep++;
                    break;
                case 5:
                    replaceTop(6);
                    break;
            }
        } else if (phase == 1) {
            drawLoading(dispatchStep, 48);
        } else if (phase == 2) {
            // This starts at 0, not -1, so the first update call already does work, unlike the
            // other loaders.
            dispatchStep = 0;
            needsRedraw = true;
            refreshHint();
            loadComplete = true;
        } else if (phase == 3) {
            resetInputState();
        }
    }
}
