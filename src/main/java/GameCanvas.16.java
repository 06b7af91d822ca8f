import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screens are kept as ids on screenStack. Each update method takes a function code: 0 steps logic,
 * 1 draws, 2 sets up on entry, 3 tears down on exit, 4 pauses or marks for redraw.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int lastKey = -1;
    public static int frameCount;
    public static int stage;
    /**
     * The long is cut to its low 32 bits. Differences between two such values stay correct until
     * they wrap.
     */
    public static int startTime = (int) System.currentTimeMillis();
    public static int keysPressed;
    public static int keyState;
    public static int cursor;
    public static int cursorRow;
    public static int cursorColumn;
    public static int keyRepeat;
    /**
     * volatile so that a write to running from one thread is seen by the thread running the loop.
     */
    public volatile boolean running;
    private Graphics graphics;
    /**
     * Eight levels at most. stackDepth indexes the top, and attempts[] holds the cursor row for
     * each level.
     */
    public static int screenStack[] = new int[8];
    public static int stackDepth = 0;
    private boolean pendingExit = false;
    public boolean paused = false;
    public static String labelStrings[];
    private static byte packedData[];
    private static byte extraBytes[];
    public static String itemNames[];
    public static short cellOffsets[];
    public static String menuTexts[];
    public static byte unitFlags[];
    public static short priceTable[];
    public static short frameTable[][];
    private static String labels[];
    private static boolean needsRedraw;
    private static Sprite bigSprite;
    public static Sprite backgroundSprite;
    public static Sprite arrowSprite;
    private static Sprite arrowSprite2;
    public static int turnCount;
    public static boolean gameOver2;
    private static Sprite backdrop;
    public static short[] baseX3;
    public static int gear = 0;
    public static boolean autoPlay;
    public static boolean dialogActive;
    public static int dialogState;
    public static int lastInput;
    public static int animFrame;
    public static int bonusPoints;
    public static int initStage;
    public static int bombs;
    public static int cursorX;
    public static int cursorY;
    public static int currentStage;
    public static int currentWave;
    public static boolean busy;
    public static Sprite actorList[];
    private static byte listItems[];
    public static int abilityLevel;
    public static boolean dialogOpen;
    public static boolean flagF;
    public static boolean flagJ = false;
    public static boolean flagL;
    public static int selectedIndex;
    public static int actionCode;
    public static int statusLevel;
    public static int gearChangeCount;
    public static int progressLevel;
    public static int colCount;
    public static int panelHeight;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static String messageText;
    public static Sprite iconLayer;
    public static int menuKind;
    public static int menuCount;
    public static String message;
    public static int chosenItem;
    public static boolean inMenu;
    public int optionIndex;
    private static String menuTitle;
    public boolean loadFlag = false;
    public boolean musicRequested = false;
    public boolean backRequested = false;
    public boolean exitFlag = false;
    public static Sprite itemSprite;
    public static boolean listReady;
    public static int pendingItem;
    public static boolean unitsReady;
    public static boolean shopReady;
    public static int shopStage;
    public static int chosenItem2;
    public static int currentCell;
    public static boolean firstRun;
    public static boolean dirtyA;
    public static boolean dirtyB;
    public static boolean busyFlag;
    public static int firstVisibleRow;
    public static int attempts[];
    public static String titleText;
    public static String menuItems[];
    private static Sprite activeLabel;
    private static Sprite font;
    private static short gold3;
    private static byte cellVisited[];
    public static int currentLevel;
    public static byte commandData[][][];
    public static byte slotIndex;
    public static boolean eventDone[];
    public static byte[][] equipTable;
    public static int checksum;
    public static Image frameImages[];

    /**
     * Sets up text for menu kind 0 or 1. Any other kind only stores menuKind.
     */
    private static void setStatusText(int kind) {
        menuKind = kind;
        switch (menuKind) {
            case 0: // '\0'
                menuCount = 4;
                // The default row is set for the current top of the stack (stackDepth), not for a
                // passed level.
                attempts[stackDepth] = 0;
                message = readString(0, 38);
                return;

            case 1: // '\001'
                menuCount = 2;
                attempts[stackDepth] = 1;
                String args[] = new String[2];
                args[0] = itemNames[chosenItem];
                // Appending to "" turns the short into decimal text.
                args[1] = (new StringBuffer()).append("").append(cellOffsets[chosenItem]).toString();
                message = formatMessage(readString(0, 40), args);
                break;
        }
    }

    private void updateMainMenu(int fn, int st) {
        switch (fn) {
            case 0: // '\0'
                // The level below is run first with the same function code. Only the top level,
                // where st == stackDepth, goes on to act.
                dispatchCommand(st - 1, 0);
                if (st != stackDepth) {
                    break;
                }
                // Stage 0 only advances. Stage 1 loads the archives, builds the sprites and
                // leaves.
                if (initStage == 1) {
                    loadArchive(8, false);
                    createSprite(7, false);
                    loadArchive(10, false);
                    iconLayer = new Sprite(7);
                    backdrop = new Sprite(9);
                    closeArchive();
                    popState();
                }
                initStage++;
                return;

            case 2: // '\002'
                initStage = 0;
                return;

            case 3: // '\003'
                inMenu = true;
                resetInputState();
                return;

            case 1: // '\001'
                dispatchCommand(st - 1, 1);
                if (st == stackDepth) {
                    drawLevelFooter();
                }
                return;
        }
    }

    private void updateOptionsMenu(int fn, int st) {
        switch (fn) {
            case 0: // '\0'
                dispatchCommand(st - 1, 0);
                if (st != stackDepth) {
                    break;
                }
                int selected;
                // A result of -1 closes the menu and a value of 0 or more is a chosen row. Any
                // other value means no choice was made this frame.
                if ((selected = handleMenuNav(menuItems.length, st, 262148, 2097408, -1)) == -1) {
                    popState();
                    return;
                }
                if (selected >= 0) {
                    popState();
                    // With cell 5, level 4 and cellVisited[0] not 1, case 2 built only two rows,
                    // and the second is the labelStrings[14] entry. Row 1 there must run branch 2,
                    // not the player-name branch.
                    if (selected == 1 && currentCell == 5 && currentLevel == 4 && cellVisited[0] != 1) {
                        selected = 2;
                    }
                    switch (selected) {
                        case 0: // '\0'
                            flagF = true;
                            break;

                        case 1: // '\001'
                            if (currentCell != optionIndex) {
                                animFrame = optionIndex;
                                dialogOpen = false;
                                flagJ = false;
                            }
                            break;

                        case 2: // '\002'
                            clearMoves();
                            addMove(15, -1, 0);
                            startUnitState(0, 3);
                            break;
                    }
                    return;
                }
                break;

            case 1: // '\001'
                dispatchCommand(st - 1, 1);
                drawMenu();
                drawSoftKeys(0, 2);
                return;

            case 2: // '\002'
                attempts[st] = 0;
                // optionIndex is 5 on cell 0 and 0 elsewhere. Choice 1 only acts when the current
                // cell differs from it.
                optionIndex = currentCell == 0 ? 5 : 0;
                titleText = readString(0, 47);
                String text = readString(0, 48);
                if (currentCell == 5 && currentLevel == 4) {
                    if (cellVisited[0] == 1) {
                        menuItems = (new String[] {
                            (new StringBuffer()).append(text).append(" ").append(readString(0, 49)).toString(),
                            (new StringBuffer()).append(text).append(" ").append(playerName(optionIndex)).toString(),
                            (new StringBuffer()).append(text).append(" ").append(labelStrings[14]).toString()
                        });
                    } else {
                        menuItems = (new String[] {
                            (new StringBuffer()).append(text).append(" ").append(readString(0, 49)).toString(),
                            (new StringBuffer()).append(text).append(" ").append(labelStrings[14]).toString()
                        });
                    }
                } else {
                    menuItems = (new String[] {
                        (new StringBuffer()).append(text).append(" ").append(readString(0, 49)).toString(),
                        (new StringBuffer()).append(text).append(" ").append(playerName(optionIndex)).toString()
                    });
                }
                pauseGame();
                resetInputState();
                return;

            case 3: // '\003'
                titleText = null;
                menuItems = null;
                busy = true;
                resumeGame();
                return;

            case 4: // '\004'
                pauseGame();
                return;
        }
    }

    private void updateConfirmMenu(int fn, int st) {
        switch (fn) {
            case 0: // '\0'
                if (st != stackDepth) {
                    break;
                }
                int selected;
                if ((selected = handleMenuNav(menuItems.length, st, 262148, 2097408, -1)) == -1) {
                    popState();
                    return;
                }
                if (selected == 0) {
                    if (loadFlag) {
                        dialogActive = true;
                        if (!backRequested) {
                            goBack();
                        }
                    }
                    // backRequested is checked before musicRequested. If both are set, the loop
                    // stops and resetStack(40) is never reached.
                    if (backRequested) {
                        pendingExit = true;
                        // Clearing running ends the loop. pendingExit records that the stop came
                        // from this menu.
                        running = false;
                        return;
                    }
                    if (musicRequested) {
                        resetStack(40);
                        return;
                    }
                } else if (selected == 1) {
                    popState();
                    // After the pop, the screen now on top is checked; if it is screen 1, sound 0
                    // is played.
                    if (screenStack[stackDepth] == 1) {
                        playSound(0, true);
                        return;
                    }
                }
                break;

            case 4: // '\004'
                needsRedraw = true;
                return;

            case 1: // '\001'
                // Clears the whole 240x320 screen before drawing, because this paint does not call
                // the lower level first.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawMenu();
                drawSoftKeys(0, 2);
                return;

            case 2: // '\002'
                if (musicRequested) {
                    menuTitle = readString(0, 14);
                } else if (backRequested) {
                    menuTitle = readString(0, 45);
                } else {
                    menuTitle = readString(0, 46);
                }
                attempts[st] = 1;
                needsRedraw = true;
                titleText = menuTitle;
                // menuItems shares the labels array itself, not a copy. Exit only drops the
                // reference.
                menuItems = labels;
                return;

            case 3: // '\003'
                titleText = null;
                menuItems = null;
                menuTitle = null;
                // All three request flags are cleared on exit, so the next opening of the confirm
                // screen starts with none set. On entry its title is picked in the order music,
                // back, default.
                loadFlag = musicRequested = backRequested = false;
                return;
        }
    }

    private void updateSelectMenu(int fn, int st) {
        switch (fn) {
            case 0: // '\0'
                dispatchCommand(st - 1, 0);
                if (st != stackDepth) {
                    break;
                }
                // listReady is cleared on entry, so the first update pushes state 61.
                // updateLoadMenu sets it true again once its last stage runs.
                if (!listReady) {
                    pushState(61);
                    return;
                }
                int selected;
                if ((selected = handleMenuNav(listItems.length, st, 262148, 2097408, -1)) == -1) {
                    if (itemSprite != null) {
                        itemSprite.release();
                        itemSprite = null;
                    }
                    // Dropping frameImages forces the next load screen to rebuild the array and
                    // reload all 32 images.
                    frameImages = null;
                    System.gc();
                    replaceTop(9);
                    return;
                }
                if (selected >= 0) {
                    pendingItem = listItems[selected];
                    replaceTop(60);
                    return;
                }
                if (dirtyA || dirtyB) {
                    needsRedraw = true;
                }
                // itemSprite must be non-null here. It is built in stage 1 of the load sequence
                // and only released when this screen is left.
                itemSprite.update();
                return;

            case 2: // '\002'
                pauseGame();
                needsRedraw = true;
                attempts[st] = 0;
                listItems = (new byte[] {
                    1, 2
                });
                listReady = false;
                return;

            case 3: // '\003'
                resumeGame();
                listItems = null;
                return;

            case 4: // '\004'
                pauseGame();
                needsRedraw = true;
                return;

            case 1: // '\001'
                if (needsRedraw) {
                    drawHeaderScreen(readString(0, 25), false);
                    graphics.setColor(0x854ad);
                    graphics.fillRect(48, 45, 192, 180);
                    int rowY = 60;
                    for (int j = 0; j < listItems.length; j++) {
                        byte id = listItems[j];
                        if (j == attempts[st]) {
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, rowY, 45, 27);
                            graphics.setColor(0xf1601a);
                            graphics.fillRect(48, rowY, 198, 27);
                        }
                        String text;
                        if (id == 1) {
                            text = readString(0, 72);
                        } else {
                            text = readString(0, 73);
                        }
                        font.drawString(graphics, text, 60, rowY + 4, 0, 0);
                        // currentLevel is 1-based: level 1 reads row 0 of equipTable. The ids 1
                        // and 2 in listItems pick columns of that row.
                        String name = menuTexts[equipTable[currentLevel - 1][id]];
                        font.drawString(graphics, name, 60, rowY + 16, 0, 0);
                        drawSlot(9, rowY, equipTable[currentLevel - 1][id]);
                        rowY += 42;
                    }

                    drawButtons(0, 2, 0);
                    needsRedraw = false;
                }
                graphics.setColor(0x1f83ff);
                graphics.fillRect(48, 226, 192, 71);
                itemSprite.frame = 7;
                itemSprite.setPosition(102, 284);
                itemSprite.paint(graphics);
                itemSprite.frame = 5;
                itemSprite.setPosition(186, 284);
                itemSprite.paint(graphics);
                drawSideList(180);
                return;
        }
    }

    private void drawSlot(int x, int y, int item) {
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, 26, 26);
        graphics.setColor(0x1f83ff);
        graphics.fillRect(x + 1, y + 1, 25, 25);
        // Anchor 3 is HCENTER | VCENTER, so x + 13, y + 13 centres the image in the 26x26 frame.
        graphics.drawImage(frameImages[item], x + 13, y + 13, 3);
    }

    private void updateListMenu(int fn, int st) {
        switch (fn) {
            case 0: // '\0'
                dispatchCommand(st - 1, 0);
                if (st != stackDepth) {
                    break;
                }
                int selected;
                // The 6 passed here matches the six rows that case 1 draws. Keep the two the same.
                if ((selected = handleMenuNav(listItems.length, st, 262148, 2097408, 6)) == -1) {
                    replaceTop(59);
                    return;
                }
                if (selected >= 0) {
                    equipTable[currentLevel - 1][pendingItem] = listItems[selected];
                    replaceTop(59);
                    return;
                }
                break;

            case 2: // '\002'
                pauseGame();
                int count = 0;
                // Two passes because the array is fixed-size. The first pass counts the matching
                // ids and the second fills them in the same order.
                for (int j = 0; j < 32; j++) {
                    // Bit j of checksum marks id j as owned. With j = 31, 1 << j is negative, so
                    // the test has to stay != 0 rather than > 0.
                    if (unitFlags[j] == pendingItem && (checksum & 1 << j) != 0) {
                        count++;
                    }
                }

                listItems = new byte[count];
                int k = 0;
                for (int i = 0; i < 32; i++) {
                    if (unitFlags[i] == pendingItem && (checksum & 1 << i) != 0) {
                        listItems[k++] = (byte) i;
                    }
                }

                // Puts the cursor on the item already equipped in this slot. If none matches,
                // attempts[st] keeps its old value.
                for (int i = 0; i < listItems.length; i++) {
                    if (listItems[i] == equipTable[currentLevel - 1][pendingItem]) {
                        attempts[st] = i;
                        break;
                    }
                }

                firstVisibleRow = 0;
                return;

            case 3: // '\003'
                resumeGame();
                listItems = null;
                return;

            case 4: // '\004'
                pauseGame();
                return;

            case 1: // '\001'
                drawHeaderScreen(readString(0, 25), true);
                int rowY = 60;
                // Draws at most six rows from firstVisibleRow, 35 px apart: rows at y = 60, 95,
                // and so on up to 235.
                int end = Math.min(firstVisibleRow + 6, listItems.length);
                for (int row = firstVisibleRow; row < end; row++) {
                    if (row == attempts[st]) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, rowY, 45, 27);
                        graphics.setColor(0xf1601a);
                        graphics.fillRect(48, rowY, 198, 27);
                    }
                    String name = menuTexts[listItems[row]];
                    font.drawString(graphics, name, 60, rowY + 12, 0, 2);
                    drawSlot(9, rowY, listItems[row]);
                    rowY += 35;
                }

                drawButtons(0, 2, 0);
                if (firstVisibleRow > 0) {
                    arrowSprite2.setAnimation(5);
                    arrowSprite2.setPosition(144, 47);
                    arrowSprite2.setFlag(4, true);
                    arrowSprite2.paint(graphics);
                    arrowSprite2.setFlag(4, false);
                }
                if (end < listItems.length) {
                    arrowSprite2.setAnimation(5);
                    arrowSprite2.setPosition(144, 298);
                    arrowSprite2.setFlag(7, true);
                    arrowSprite2.paint(graphics);
                    arrowSprite2.setFlag(7, false);
                }
                drawSideList(252);
                return;
        }
    }

    private void updateLoadMenu(int fn, int st) {
        switch (fn) {
            case 0: // '\0'
                dispatchCommand(st - 1, 0);
                if (initStage == 0) {
                    if (itemSprite != null) {
                        itemSprite.release();
                        itemSprite = null;
                    }
                    startNewStage(0);
                    firstRun = true;
                    System.gc();
                } else
                if (initStage == 1) {
                    itemSprite = buildActor(currentLevel, true, true);
                } else
                if (initStage == 2) {
                    if (frameImages == null) {
                        initFrameImages();
                        // unitsReady is true only when the image array was just created. The 32
                        // image stages then load only in that case, and otherwise they just count
                        // up.
                        unitsReady = true;
                    } else {
                        unitsReady = false;
                    }
                } else
                if (initStage >= 3 && initStage - 3 < 32) {
                    if (unitsReady) {
                        loadFrameImage(initStage - 3);
                    }
                } else
                if (initStage - 3 == 32) {
                    closeArchive();
                    listReady = true;
                    popState();
                }
                initStage++;
                return;

            case 1: // '\001'
                drawLoading(initStage, 35);
                return;

            case 2: // '\002'
                pauseGame();
                refreshHint();
                initStage = 0;
                return;

            case 3: // '\003'
                resumeGame();
                clearHint();
                resetInputState();
                return;
        }
    }

    private void updatePurchaseMenu(int fn, int st) {
        switch (fn) {
            case 0: // '\0'
                dispatchCommand(st - 1, 0);
                if (st != stackDepth) {
                    break;
                }
                if (!shopReady) {
                    pushState(63);
                    return;
                }
                switch (shopStage) {
                    case 0: // '\0'
                        // affordable stays 1 only when every listed item's bit is already set in
                        // checksum. refreshItemStates then runs on every update of this stage.
                        int affordable = 1;
                        for (int j = 0; j < listItems.length; j++) {
                            if ((checksum & 1 << listItems[j]) != 0) {
                                continue;
                            }
                            affordable = 0;
                            break;
                        }

                        if (affordable != 0) {
                            refreshItemStates();
                        }
                        // busyFlag is forced true only for this one navigation call and then
                        // restored, so callers outside see no change.
                        boolean savedBusyFlag = busyFlag;
                        busyFlag = true;
                        int result = handleMenuNav(listItems.length, st, 262148, 2097408, 5);
                        busyFlag = savedBusyFlag;
                        if (result == -1) {
                            replaceTop(37);
                            return;
                        }
                        if (result >= 0) {
                            chosenItem2 = listItems[result];
                            // Only items whose bit is clear react to a choice. Picking an owned
                            // item does nothing.
                            if ((checksum & 1 << chosenItem2) == 0) {
                                playSound(2, false);
                                // With enough gold3 the shop moves to confirm stage 1, with the
                                // cursor on row 1 of the two-row question. Otherwise a 100x50 box
                                // opens centred on the 240x320 screen: x = 120 - 50 = 70, y = 160
                                // - 25 = 135.
                                if (gold3 >= priceTable[chosenItem2]) {
                                    shopStage = 1;
                                    attempts[st] = 1;
                                    String args[] = new String[1];
                                    args[0] = menuTexts[chosenItem2];
                                    titleText = formatMessage(readString(0, 74), args);
                                    menuItems = new String[2];
                                    args[0] = (new StringBuffer()).append("").append(priceTable[chosenItem2]).toString();
                                    menuItems[0] = formatMessage(readString(0, 75), args);
                                    menuItems[1] = readString(0, 76);
                                } else {
                                    boxWidth = 100;
                                    boxHeight = 50;
                                    boxX = 120 - (boxWidth >> 1);
                                    boxY = 160 - (boxHeight >> 1);
                                    messageText = readString(0, 50);
                                    pushState(50);
                                }
                            }
                        }
                        break;

                    case 1: // '\001'
                        int result2 = handleMenuNav(menuItems.length, st, 262148, 2097408, -1);
                        boolean done = false;
                        switch (result2) {
                            default:
                                break;

                            // A purchase sets the item's bit in checksum, takes its price off
                            // gold3 and equips it in slot unitFlags[item] of the current level. It
                            // then falls through on purpose so that it also ends the confirm
                            // stage.
                            case 0: // '\0'
                                checksum |= 1 << chosenItem2;
                                setEnergy(gold3 + -priceTable[chosenItem2]);
                                playSound(15, true);
                                equipTable[currentLevel - 1][unitFlags[chosenItem2]] = (byte) chosenItem2;
                                refreshItemStates();
                            // fall through

                            case -1:
                            case 1: // '\001'
                                done = true;
                                break;
                        }
                        // Back in the list, the cursor lands on the row of the item that was
                        // offered, whether it was bought or declined.
                        if (done) {
                            shopStage = 0;
                            for (int k = 0; k < listItems.length; k++) {
                                if (listItems[k] == chosenItem2) {
                                    attempts[st] = k;
                                    break;
                                }
                            }
                        }
                        break;
                }
                if (flagL) {
                    pushState(32);
                    flagL = false;
                    return;
                }
                break;

            case 2: // '\002'
                pauseGame();
                attempts[st] = 0;
                firstVisibleRow = 0;
                int count = 0;
                int unitIdx;
                for (unitIdx = 0; unitIdx < 32; unitIdx++) {
                    // Splits the 32 ids by a level flag. Without flag 16 only ids 0 to 12 are
                    // listed; with it only ids 13 to 31. In both cases unitFlags[id] must be
                    // non-zero.
                    if ((hasUnitFlag(currentLevel, 16) ? 0 : 1) == (unitIdx >= 0 && unitIdx <= 12 ? 1 : 0) && unitFlags[unitIdx] != 0) {
                        count++;
                    }
                }

                listItems = new byte[count];
                int k = 0;
                for (unitIdx = 0; unitIdx < 32; unitIdx++) {
                    if ((hasUnitFlag(currentLevel, 16) ? 0 : 1) == (unitIdx >= 0 && unitIdx <= 12 ? 1 : 0) && unitFlags[unitIdx] != 0) {
                        listItems[k++] = (byte) unitIdx;
                    }
                }

                shopReady = false;
                shopStage = 0;
                return;

            case 3: // '\003'
                resumeGame();
                listItems = null;
                titleText = null;
                menuItems = null;
                frameImages = null;
                // ready goes false as soon as an undone type-4 command is found, because it takes
                // eventDone[i], which the test just saw as false. startNewStage(0) then runs only
                // if no such command remains, or if commandData is null.
                boolean ready = true;
                if (commandData != null) {
                    for (int i = 0; i < commandData[slotIndex].length; i++) {
                        if (!eventDone[i] && commandData[slotIndex][i][0] == 4) {
                            ready = eventDone[i];
                            break;
                        }
                    }

                }
                if (ready) {
                    startNewStage(0);
                }
                firstRun = true;
                return;

            case 4: // '\004'
                pauseGame();
                // Repaints the list behind the confirm dialog. The stage drops to 0 and the cursor
                // moves to the item being bought for one paint call, then both are put back.
                if (shopStage == 1) {
                    shopStage = 0;
                    int savedRow = attempts[st];
                    for (int j = 0; j < listItems.length; j++) {
                        if (listItems[j] == chosenItem2) {
                            attempts[st] = j;
                            break;
                        }
                    }

                    dispatchCommand(st, 1);
                    attempts[st] = savedRow;
                    shopStage = 1;
                    return;
                }
                break;

            case 1: // '\001'
                if (shopStage == 0) {
                    drawHeaderScreen(readString(0, 26), false);
                    graphics.setColor(0x1f83ff);
                    graphics.fillRect(48, 45, 192, 18);
                    String text = (new StringBuffer()).append(readString(0, 43)).append(" $").append(gold3).toString();
                    font.drawString(graphics, text, 144, 51, 0, 1);
                    graphics.setColor(0x854ad);
                    graphics.fillRect(48, 64, 147, 235);
                    // The 5 rows drawn here must match the 5 passed to handleMenuNav in the
                    // update.
                    int end = Math.min(firstVisibleRow + 5, listItems.length);
                    int rowY = 85;
                    for (int i = firstVisibleRow; i < end; i++) {
                        if (i == attempts[st]) {
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, rowY, 45, 31);
                            graphics.setColor(0xf1601a);
                            graphics.fillRect(48, rowY, 192, 31);
                        }
                        byte id = listItems[i];
                        Sprite label;
                        // Owned items are drawn with activeLabel, and their price is replaced by
                        // the text at index 44.
                        if ((checksum & 1 << id) != 0) {
                            label = activeLabel;
                        } else {
                            label = font;
                        }
                        String name = menuTexts[id];
                        label.drawString(graphics, name, 60, rowY + 5, 0, 0);
                        String priceText;
                        if ((checksum & 1 << id) != 0) {
                            priceText = readString(0, 44);
                        } else {
                            priceText = (new StringBuffer()).append("$").append(priceTable[id]).toString();
                        }
                        label.drawString(graphics, priceText, 60, rowY + 20, 0, 0);
                        drawSlot(9, rowY + 2, id);
                        rowY += 36;
                    }

                    drawSideList(252);
                    // Assumes at least one listed item, because attempts[st] indexes listItems
                    // directly. The second soft button is offered only while the highlighted item
                    // is not yet owned.
                    if ((checksum & 1 << listItems[attempts[st]]) == 0) {
                        drawButtons(0, 2, 0);
                    } else {
                        drawButtons(0, -1, 0);
                    }
                    if (firstVisibleRow > 0) {
                        arrowSprite2.setAnimation(5);
                        arrowSprite2.setPosition(114, 74);
                        arrowSprite2.setFlag(4, true);
                        arrowSprite2.paint(graphics);
                        arrowSprite2.setFlag(4, false);
                    }
                    if (end < listItems.length) {
                        arrowSprite2.setAnimation(5);
                        arrowSprite2.setPosition(120, 276);
                        arrowSprite2.setFlag(7, true);
                        arrowSprite2.paint(graphics);
                        arrowSprite2.setFlag(7, false);
                    }
                } else
                if (shopStage == 1) {
                    drawMenu();
                    drawButtons(0, 2, 0);
                }
                return;
        }
    }

    private static void refreshItemStates() {
        if (commandData != null) {
            for (int i = 0; i < commandData[slotIndex].length; i++) {
                if (!eventDone[i] && commandData[slotIndex][i][0] == 4) {
                    markVisited(i);
                }
            }

        }
    }

    private void updateSaveMenu(int fn, int st) {
        switch (fn) {
            case 0: // '\0'
                dispatchCommand(st - 1, 0);
                if (initStage == 2) {
                    if (frameImages == null) {
                        initFrameImages();
                    }
                } else
                if (initStage >= 3 && initStage - 3 < 32) {
                    loadFrameImage(initStage - 3);
                } else
                if (initStage - 3 == 32) {
                    closeArchive();
                    shopReady = true;
                    popState();
                }
                initStage++;
                return;

            case 1: // '\001'
                // The +6 offset ends the bar on 41 when the final stage 35 runs (35 + 6 = 41).
                drawLoading(initStage + 6, 41);
                return;

            case 2: // '\002'
                pauseGame();
                refreshHint();
                initStage = 0;
                return;

            case 3: // '\003'
                resumeGame();
                clearHint();
                resetInputState();
                paused = false;
                nextHint();
                return;
        }
    }

    private void updateCreditsMenu(int i, int st) {
        switch (i) {
            case 0: // '\0'
                dispatchCommand(st - 1, 0);
                if (initStage == 1) {
                    loadArchive(8, true);
                } else
                if (initStage >= 2 && initStage <= 10) {
                    createSprite(initStage - 2, true);
                } else
                if (initStage == 11) {
                    // Options are saved when autoPlay or dialogActive is set. The game itself is
                    // saved only when dialogActive is set.
                    if (autoPlay || dialogActive) {
                        saveOptions();
                    }
                    if (dialogActive) {
                        saveGame();
                    }
                    if (turnCount == 0) {
                        pushState2(-1);
                        flushBuffer();
                    }
                    loadArchive(10, false);
                    backgroundSprite = new Sprite(8, true);
                } else
                if (initStage == 12) {
                    backdrop = new Sprite(9, true);
                } else
                if (initStage == 13) {
                    arrowSprite = new Sprite(11, true);
                    closeArchive();
                } else
                if (initStage == 14) {
                    popState();
                }
                initStage++;
                return;

            case 1: // '\001'
                drawLoading(initStage, 14);
                return;

            case 2: // '\002'
                refreshHint();
                initStage = 0;
                return;

            case 3: // '\003'
                clearHint();
                resetInputState();
                // Leaving this screen sets both gameOver2 and exitFlag.
                gameOver2 = true;
                exitFlag = true;
                return;
        }
    }

}
