import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int soundState = -1;
    public static int cursorX;
    public static int cursorY;
    public static short[][] scrollY = new short[8][];
    private static boolean musicEnabled;
    private static boolean vibrationEnabled;
    public static int keysPressed;
    public static int keysDown;
    public static int keysReleased;
    public static int lastKey;
    public static boolean pauseRequested = false;
    public static boolean resumeRequested = false;
    private Graphics graphics;
    public static int frameCount;
    /**
     * Holds up to 8 states, and stateDepth indexes the top one. State methods take a phase and
     * their own depth on this stack.
     */
    public static int[] stateStack = new int[8];
    public static int stateDepth = 0;
    public static boolean redrawAll;
    public static boolean redrawBackground;
    public static String[] factionNames = new String[9];
    private static byte[] levelData;
    private static String[] resourceNames;
    public static String[] menuLabels;
    public static String[] scenarioNames;
    public static String[] difficultyNames;
    public static String[] missionTitles;
    public static int[] missionIndices;
    public static short[][] missionData;
    private static String[] helpTexts;
    private static boolean menuDirty;
    private static Sprite resourceIcons;
    private static Sprite factionIcons;
    public static int stateTimer;
    public static boolean debugMode = false;
    public static int turnCount;
    public static int mapWidth;
    public static int mapHeight;
    private static boolean loading;
    public static int screenHeight = 320;
    public static boolean soundNinePending;
    public static boolean soundFourteenPending;
    public static int selectedDifficulty;
    public static int markerX;
    public static int markerY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int startX;
    public static int startY;
    private static byte[] mapTiles;
    private static boolean queueFinished = false;
    public static int tileCount;
    private static byte[] menuItems;
    private static int submenu;
    private static String[] menuTexts;
    private static boolean compactMenu;
    private static int loadStep;
    private static int levelToLoad;
    public static int queueStep;
    public static int queuedCount = 0;
    public static byte[] queuedFactions = new byte[9];
    public static boolean spriteFlag;
    public static int selectedScenario;
    public static boolean scenarioChosen;
    public static int statusValue;
    public static int progressValue;
    public static int rankValue;
    public static int bonusValue;
    private static boolean state19Done;
    public static int scoreValue;
    public static int levelValue;
    public static int state20Step;
    private static int state21Step;
    public static int state22Step;
    public static int state24Step;
    public static int currentMission;
    private static int dialogId;
    public static boolean resetStartPositions;
    public static boolean loadComplete;
    public static int selectedFaction;
    public static String[] dialogArgs;
    public boolean confirmPending = false;
    public boolean confirmExit = false;
    public boolean confirmMainMenu = false;
    public static boolean missionsDisabled;
    public static int elapsedTime;
    public static byte timerMode;
    public static int timerStart;
    public static int timerEnd;
    public static boolean toggleSelected;
    public static int[] menuSelection;
    public static int[] savedSelections;
    public static int[] savedSubmenus;
    public static int submenuDepth;
    private static Sprite grayFont;
    private static Sprite font;
    private static short[] resources;
    private static short money;
    private static byte[] unlocked;
    private static byte[] relations;
    public static int playerFaction;
    public static byte[][][] objectives;
    public static byte chapter;
    public static boolean[] objectiveDone;
    public static Sprite[] factionSprites;
    public static int[] factionX;
    public static int[] factionY;
    public static int[] factionTargetX;
    public static int[] factionTargetY;

    // phase: 0 update, 1 paint, 2 enter, 3 exit, 4 resume
    private void menuState(int phase, int depth) {
        if (phase == 0) {
            // Only the top state handles input. The state underneath is updated first, so the game
            // keeps running behind the menu.
            if (depth == stateDepth) {
                runState(depth - 1, 0);
                if (submenu == 0 && menuItems[menuSelection[depth]] == 5) {
                    toggleSelected = true;
                }
                // handleMenuInput returns -1 or another negative value when nothing is confirmed.
                // Only -1, or a pick in an empty list, takes the back path below; other negative
                // values do nothing this frame.
                int choice = handleMenuInput(menuItems.length, depth, 262148, 2097408, -1);
                toggleSelected = false;
                // An empty list arises only in submenu 2 when no faction offers a mission. There,
                // confirming behaves like going back instead of reading menuItems[choice] out of
                // range.
                if (choice != -1 && (choice < 0 || menuItems.length != 0)) {
                    if (choice >= 0) {
                        switch (submenu) {
                            case 0:
                            case 3:
                                switch (menuItems[choice]) {
                                    case 0:
                                        submenuDepth = 0;
                                        popState();
                                        // On resume, the theme restarts only if the gameplay state
                                        // underneath has not reached its final step. Each state
                                        // has its own final step value.
                                        if (stateStack[stateDepth] == 21 && state21Step != 4 || stateStack[stateDepth] == 19 && !state19Done || stateStack[stateDepth] == 24 && state24Step != 2
                                                || stateStack[stateDepth] == 22 && state22Step != 5 || stateStack[stateDepth] == 20 && state20Step != 2) {
                                            playMusic(13, true, true);
                                        }
                                        break;
                                    case 1:
                                        pushState(32);
                                        break;
                                    case 2:
                                        pushState(31);
                                        break;
                                    case 3:
                                        if (!missionsDisabled) {
                                            openSubmenu(2);
                                        }
                                        break;
                                    case 4:
                                        pushState(33);
                                        break;
                                    case 5:
                                        musicEnabled = !musicEnabled;
                                        if (musicEnabled) {
                                            playSound(2, false);
                                        } else {
                                            stopSound();
                                        }
                                        menuDirty = true;
                                        // A full redraw is needed only when the menu sits over one
                                        // of the states 20, 21, 22 or 24. For the others, the menu
                                        // repaint alone is enough.
                                        if (stateStack[stateDepth - 1] != 20 && stateStack[stateDepth - 1] != 22 && stateStack[stateDepth - 1] != 21 && stateStack[stateDepth - 1] != 24) {
                                            break;
                                        }
                                        redrawAll = true;
                                        break;
                                    case 6:
                                        vibrationEnabled = !vibrationEnabled;
                                        menuDirty = true;
                                        if (stateStack[stateDepth - 1] != 20 && stateStack[stateDepth - 1] != 22 && stateStack[stateDepth - 1] != 21 && stateStack[stateDepth - 1] != 24) {
                                            break;
                                        }
                                        redrawAll = true;
                                        break;
                                    case 7:
                                        pushState(4);
                                        break;
                                    case 8:
                                        confirmPending = true;
                                        pushState(58);
                                        confirmMainMenu = true;
                                        break;
                                    case 9:
                                        confirmPending = true;
                                        confirmExit = true;
                                        pushState(58);
                                        break;
                                    case 10:
                                        submenuDepth = 0;
                                        stopSound();
                                        popState();
                                        // The menu is popped first so stateStack[stateDepth] names
                                        // the state underneath, which is then finished directly.
                                        if (stateStack[stateDepth] == 22) {
                                            finishState22();
                                            break;
                                        }
                                        if (stateStack[stateDepth] == 24) {
                                            finishState24();
                                            break;
                                        }
                                        if (stateStack[stateDepth] == 21) {
                                            finishState21();
                                            break;
                                        }
                                        if (stateStack[stateDepth] == 19) {
                                            finishState19();
                                            break;
                                        }
                                        if (stateStack[stateDepth] == 20) {
                                            finishState20();
                                            break;
                                        }
                                        if (stateStack[stateDepth] == 23) {
                                            finishState23();
                                        }
                                        break;
                                    case 11:
                                        openSubmenu(3);
                                        break;
                                    case 12:
                                        openSubmenu(4);
                                        break;
                                    case 13:
                                        openSubmenu(5);
                                        break;
                                    case 14:
                                        openSubmenu(1);
                                        break;
                                    case 16:
                                        for (int i = 0; i < 7; i++) {
                                            unlocked[i] = 1;
                                        }
                                        break;
                                    case 17:
                                        setElapsed(elapsedTime + 60);
                                        menuDirty = true;
                                        break;
                                    case 18:
                                        updateObjectives();
                                        if (chapter - 1 >= 0) {
                                            completeChapter(chapter - 1);
                                            if (chapter == 2) {
                                                objectiveDone[0] = true;
                                            }
                                        }
                                        break;
                                    case 19:
                                        // Returns skip the value-adjust switch below, because
                                        // menuItems now belongs to whatever state is on top after
                                        // the pop. Factions other than 1 to 4 just close the menu.
                                        popState();
                                        if (playerFaction == 1) {
                                            dialogId = 58;
                                            pushState(51);
                                            return;
                                        }
                                        if (playerFaction == 4) {
                                            dialogId = 70;
                                            pushState(51);
                                            return;
                                        }
                                        if (playerFaction == 2) {
                                            dialogId = 81;
                                            pushState(51);
                                            return;
                                        }
                                        if (playerFaction == 3) {
                                            dialogId = 91;
                                            pushState(51);
                                        }
                                        return;
                                    case 20:
                                        if (objectives != null) {
                                            for (int i = 0; i < objectives[chapter].length; i++) {
                                                if (!objectiveDone[i]) {
                                                    completeObjective(i);
                                                }
                                            }
                                        }
                                        if (timerMode == 1) {
                                            // The timer window is moved, not resized, so
                                            // timerStart lands on elapsedTime + 60. For example,
                                            // elapsed 100, start 50, end 130 gives shift 110,
                                            // start 160, end 240, and the length stays 80.
                                            int shift = elapsedTime + 60 - timerStart;
                                            timerStart += shift;
                                            timerEnd += shift;
                                        }
                                        updateObjectives();
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                {
                                    byte faction = menuItems[choice];
                                    int missionIndex = getMissionIndex(faction);
                                    selectedFaction = faction;
                                    dialogArgs = new String[4];
                                    dialogArgs[0] = String.valueOf(faction);
                                    dialogArgs[1] = missionTitles[missionIndex];
                                    dialogArgs[2] = getMissionText(missionIndex);
                                    dialogArgs[3] = String.valueOf(faction);
                                    // Mission 1 gets a different text. Players of faction 2 or 3
                                    // always get text 99. Others get text 98 only when the
                                    // offering faction is 2.
                                    if (missionIndex == 1) {
                                        if (playerFaction != 3 && playerFaction != 2) {
                                            if (faction == 2) {
                                                dialogArgs[2] = getText(0, 98);
                                            }
                                        } else {
                                            dialogArgs[2] = getText(0, 99);
                                        }
                                    }
                                    submenuDepth = 0;
                                    popState();
                                    dialogId = 207;
                                    pushState(51);
                                    break;
                                }
                            case 4:
                                // Items encode scenario * 3 + difficulty. Item 7 gives scenario 2,
                                // difficulty 1, and the 18 items cover 6 scenarios by 3
                                // difficulties.
                                selectedScenario = menuItems[choice] / 3;
                                selectedDifficulty = menuItems[choice] % 3;
                                scenarioChosen = true;
                                markerX = -1;
                                markerY = -1;
                                submenuDepth = 0;
                                popState();
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    switch (submenu) {
                        case 0:
                            submenuDepth = 0;
                            popState();
                            if (stateStack[stateDepth] == 21 && state21Step != 4 || stateStack[stateDepth] == 19 && !state19Done || stateStack[stateDepth] == 24 && state24Step != 2
                                    || stateStack[stateDepth] == 22 && state22Step != 5 || stateStack[stateDepth] == 20 && state20Step != 2) {
                                playMusic(13, true, true);
                            }
                            break;
                        case 1:
                        case 4:
                        case 5:
                            closeSubmenu();
                            break;
                        case 2:
                        case 3:
                            closeSubmenu();
                            break;
                        default:
                            break;
                    }
                }
                // Left and right keys adjust the highlighted value every frame, apart from any
                // confirm. The first mask lowers the value and the second raises it.
                switch (submenu) {
                    case 1:
                        if ((keysPressed & 0x80010) != 0) {
                            // Items in submenu 1 are faction ids, so relations is indexed by the
                            // item, not by the cursor.
                            setRelation(menuItems[menuSelection[depth]], relations[menuItems[menuSelection[depth]]] - 1);
                            menuDirty = true;
                        }
                        if ((keysPressed & 0x100040) != 0) {
                            setRelation(menuItems[menuSelection[depth]], relations[menuItems[menuSelection[depth]]] + 1);
                            menuDirty = true;
                        }
                        break;
                    case 3:
                        switch (menuItems[menuSelection[depth]]) {
                            case 15:
                                if ((keysPressed & 0x80010) != 0) {
                                    // Money is adjusted only while item 15 is highlighted, in
                                    // steps of 10.
                                    setMoney(money - 10);
                                    menuDirty = true;
                                }
                                if ((keysPressed & 0x100040) != 0) {
                                    setMoney(money + 10);
                                    menuDirty = true;
                                }
                                return;
                            default:
                                return;
                        }
                    case 5:
                        if ((keysPressed & 0x80010) != 0) {
                            // Submenu 5 lists resources 0 to 3 in order, so the cursor position is
                            // the resource index.
                            setResource(menuSelection[depth], resources[menuSelection[depth]] - 1);
                            menuDirty = true;
                        }
                        if ((keysPressed & 0x100040) != 0) {
                            setResource(menuSelection[depth], resources[menuSelection[depth]] + 1);
                            menuDirty = true;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (phase == 1) {
            int offsetY = 0;
            // The whole panel is lifted 20 pixels when shown over state 8.
            if (stateStack[stateDepth - 1] == 8) {
                offsetY = -20;
            }
            // A full repaint happens only when menuDirty is set: the state underneath, the frame,
            // both side columns and the title. Otherwise only the list area below is repainted
            // each frame.
            if (menuDirty) {
                runState(depth - 1, 1);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.fillRect(35, 62 + offsetY, 170, 238);
                graphics.setColor(1338067);
                graphics.fillRect(168, 63 + offsetY, 36, 236);
                if (!compactMenu) {
                    // Rows are 47 pixels apart, giving rows at 77, 124, 171 and 218 for resources
                    // 0 to 3, with money below them at 265.
                    int y = 77;
                    for (int i = 0; i < 4; i++) {
                        resourceIcons.setFrame(i);
                        resourceIcons.setPosition(186, y + offsetY);
                        resourceIcons.paint(graphics);
                        font.drawString(graphics, "" + resources[i], 186, y + 20 + offsetY, 0, 1);
                        y += 47;
                    }
                    resourceIcons.setFrame(4);
                    resourceIcons.setPosition(186, y + offsetY);
                    resourceIcons.paint(graphics);
                    font.drawString(graphics, "" + money, 186, y + 20 + offsetY, 0, 1);
                }
                graphics.setColor(1338067);
                graphics.fillRect(36, 63 + offsetY, 36, 236);
                if (!compactMenu) {
                    int y = 77;
                    for (int i = 0; i < 6; i++) {
                        // Icon frame i is faction i + 1. The player's own faction is skipped, so
                        // five rows are drawn.
                        if (1 + i != playerFaction) {
                            factionIcons.setFrame(i);
                            factionIcons.setPosition(54, y + offsetY);
                            factionIcons.paint(graphics);
                            font.drawString(graphics, "" + relations[1 + i], 54, y + 20 + offsetY,
                                    0, 1);
                            y += 47;
                        }
                    }
                }
                graphics.setColor(2065407);
                graphics.fillRect(73, 63 + offsetY, 94, 18);
                font.drawString(graphics, getText(0, 56), 120, 74 + offsetY, 0, 3);
                graphics.setColor(0);
                graphics.fillRect(39, 300 + offsetY, 166, 4);
                graphics.fillRect(205, 66 + offsetY, 4, 238);
                drawSoftkeys(0, 2, 0);
                menuDirty = false;
            }
            graphics.setColor(545965);
            graphics.fillRect(73, 83 + offsetY, 94, 216);
            int y = 87;
            for (int i = 0; i < menuItems.length; i++) {
                if (menuSelection[depth] == i) {
                    graphics.setColor(15818778);
                    graphics.fillRect(78, y + offsetY, 84, 17);
                }
                String label = menuTexts[i];
                // Items 5 and 6 are toggles. Their label gets the on or off text (77 or 78) filled
                // in from the current setting.
                if (menuItems[i] == 5) {
                    String[] args = new String[1];
                    args[0] = getText(0, musicEnabled ? 77 : 78);
                    label = formatText(label, args);
                }
                if (menuItems[i] == 6) {
                    String[] args = new String[1];
                    args[0] = getText(0, vibrationEnabled ? 77 : 78);
                    label = formatText(label, args);
                }
                if (missionsDisabled && menuItems[i] == 3) {
                    grayFont.drawString(graphics, label, 83, y + 8 + 1 + offsetY, 0, 2);
                } else {
                    font.drawString(graphics, label, 83, y + 8 + 1 + offsetY, 0, 2);
                }
                y += 20;
            }
            // Submenu 2 with no missions shows an explanatory text instead of an empty list.
            if (menuItems.length == 0 && submenu == 2) {
                font.drawWrapped(graphics, getText(0, 100), 120, 87 + offsetY, 84, 0, 0, 1);
                return;
            }
        } else {
            if (phase == 2) {
                pauseGame();
                stopSound();
                redrawAll = true;
                menuDirty = true;
                // This must run before setSubmenu(0), which reads compactMenu to pick the item
                // set. The menu is compact, with no side columns, unless the state underneath is
                // 8, 9, 25 or 26.
                compactMenu = stateStack[stateDepth - 1] != 9 && stateStack[stateDepth - 1] != 8 && stateStack[stateDepth - 1] != 25 && stateStack[stateDepth - 1] != 26;
                setSubmenu(0);
                clearInput();
                return;
            }
            if (phase == 3) {
                // Menu lists are dropped on exit, so they are rebuilt from setSubmenu when the
                // menu is entered again.
                menuItems = null;
                menuTexts = null;
                compactMenu = false;
                missionsDisabled = false;
                resumeGame();
                return;
            }
            // Resuming from a state pushed above the menu needs a full repaint of the menu and the
            // screen under it.
            if (phase == 4) {
                menuDirty = true;
                redrawBackground = true;
                pauseGame();
                redrawAll = true;
            }
        }
    }

    private static void openSubmenu(int newSubmenu) {
        // Saves the parent submenu and its cursor so closeSubmenu can return to them. Each open
        // must be matched by one close, or submenuDepth must be reset to 0 when leaving the menu,
        // as items 0, 10 and the mission pick do.
        savedSelections[submenuDepth] = menuSelection[stateDepth];
        savedSubmenus[submenuDepth] = submenu;
        submenuDepth++;
        setSubmenu(newSubmenu);
    }

    private static void closeSubmenu() {
        submenuDepth--;
        setSubmenu(savedSubmenus[submenuDepth]);
        // The selection is restored after setSubmenu, because setSubmenu resets it to 0. In the
        // other order the saved position would be lost.
        menuSelection[stateDepth] = savedSelections[submenuDepth];
    }

    private static void setSubmenu(int newSubmenu) {
        submenu = newSubmenu;
        // Every submenu switch puts the cursor on the first item and re-enables missions unless
        // case 0 disables them.
        menuSelection[stateDepth] = 0;
        boolean useLabels = false;
        missionsDisabled = false;
        switch (submenu) {
            case 0:
                if (compactMenu) {
                    if (currentMission == -1) {
                        // Item 10 is offered only when currentMission is -1. The debug set adds
                        // item 11, which opens the cheat submenu.
                        menuItems = new byte[]{0, 10, 5, 6, 7, 8, 9};
                    } else {
                        menuItems = new byte[]{0, 5, 6, 7, 8, 9};
                    }
                } else if (debugMode) {
                    menuItems = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 11, 8, 9};
                } else {
                    menuItems = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
                }
                // Missions are grayed out over states 25 and 26, or over dialog 200. Item 3 then
                // does nothing when chosen.
                missionsDisabled = stateStack[stateDepth - 1] == 25 || stateStack[stateDepth - 1] == 26 || stateStack[stateDepth - 1] == 51 && dialogId == 200;
                useLabels = true;
                break;
            case 1:
                {
                    // Five slots hold the six factions minus the player. They fit only when
                    // playerFaction is between 1 and 6.
                    menuItems = new byte[5];
                    menuTexts = new String[5];
                    int count = 0;
                    for (int faction = 1; faction <= 6; faction++) {
                        if (faction != playerFaction) {
                            menuItems[count] = (byte) faction;
                            menuTexts[count] = factionNames[faction];
                            count++;
                        }
                    }
                    break;
                }
            case 2:
                {
                    // The factions are counted first so the arrays have the exact size, then
                    // filled in a second pass with the same filter. Faction 8 is never listed.
                    int count = 0;
                    for (int faction = 1; faction < 9; faction++) {
                        if (faction != playerFaction && faction != 8 && getMissionIndex(faction) != -1) {
                            count++;
                        }
                    }
                    menuItems = new byte[count];
                    menuTexts = new String[count];
                    int index = 0;
                    for (int faction = 1; faction < 9; faction++) {
                        if (faction != playerFaction && faction != 8 && getMissionIndex(faction) != -1) {
                            menuItems[index] = (byte) faction;
                            menuTexts[index] = factionNames[faction];
                            index++;
                        }
                    }
                    break;
                }
            case 3:
                menuItems = new byte[]{13, 14, 15, 17, 16, 18, 19, 20};
                useLabels = true;
                break;
            case 4:
                {
                    menuItems = new byte[18];
                    menuTexts = new String[18];
                    for (int i = 0; i < 18; i++) {
                        menuItems[i] = (byte) i;
                        int scenario = i / 3;
                        int difficulty = i % 3;
                        menuTexts[i] = scenarioNames[scenario] + " (" + difficultyNames[difficulty] + ")";
                    }
                    break;
                }
            case 5:
                menuItems = new byte[4];
                menuTexts = new String[4];
                for (int i = 0; i < 4; i++) {
                    menuItems[i] = (byte) i;
                    menuTexts[i] = resourceNames[i];
                }
                break;
            default:
                break;
        }
        // For these submenus, labels come from menuLabels indexed by item id, not by position.
        if (useLabels) {
            menuTexts = new String[menuItems.length];
            for (int i = 0; i < menuItems.length; i++) {
                menuTexts[i] = menuLabels[menuItems[i]];
            }
        }
    }

    private boolean checkPause() {
        if (pauseRequested) {
            // Pause state 27 is not stacked on itself. The request is consumed either way, and
            // true tells the caller a pause was handled.
            if (stateStack[stateDepth] != 27) {
                stopSound();
                pushState(27);
            }
            pauseRequested = false;
            return true;
        }
        return false;
    }

    private static void playPendingSounds() {
        // At most one sound starts per call. Sound 9 wins, and sound 14 stays pending until a
        // later call.
        if (soundNinePending) {
            playSound(9, true);
            soundNinePending = false;
            return;
        }
        if (soundFourteenPending) {
            playSound(14, true);
            soundFourteenPending = false;
        }
    }

    private void loadingState(int phase, int depth) {
        if (phase == 0) {
            // Unlike the menu, the state underneath updates every frame, whether or not this state
            // is on top.
            runState(depth - 1, 0);
            if (depth == stateDepth) {
                loadStep++;
                // Step 1 does nothing, so the loading screen paints before the slow work. Each
                // later step does one heavy job per frame, and step 4 hands over to the level and
                // leaves.
                if (loadStep == 2) {
                    loadImages(8, false);
                    return;
                }
                if (loadStep == 3) {
                    loadLevel(levelToLoad, false);
                    return;
                }
                if (loadStep == 4) {
                    releaseMenu();
                    startLevel();
                    popState();
                    return;
                }
            }
        } else if (phase == 1) {
            runState(depth - 1, 1);
            if (depth == stateDepth) {
                drawLoading();
                return;
            }
        } else {
            if (phase == 2) {
                loadStep = 0;
                loadComplete = false;
                loading = true;
                setLoading(true);
                return;
            }
            if (phase == 3) {
                // loadComplete becomes true only when the state exits, not when step 4 runs. The
                // pop on step 4 triggers this exit.
                loadComplete = true;
                loading = false;
                setLoading(false);
                clearInput();
            }
        }
    }

    private static void queueFaction(int faction) {
        boolean found = false;
        for (int i = 0; i < queuedFactions.length; i++) {
            // The queue starts zero-filled and unused slots stay 0, so faction 0 always counts as
            // found and is never queued. At most 9 distinct factions fit.
            if (queuedFactions[i] == faction) {
                found = true;
                break;
            }
        }
        if (!found) {
            queuedFactions[queuedCount++] = (byte) faction;
        }
    }

    private void factionQueueState(int phase, int depth) {
        if (phase == 0) {
            runState(depth - 1, 0);
            if (depth == stateDepth) {
                queueStep++;
                if (queueStep >= 2) {
                    // Step 1 places nothing, so one frame of the loading screen is drawn first. A
                    // faction with no spawn point is skipped but still uses its step.
                    byte faction = queuedFactions[queueStep - 2];
                    int spawnPoint;
                    if ((spawnPoint = findSpawnPoint()) >= 0) {
                        setFactionState(faction, 1);
                        placeFaction(faction, spawnPoint);
                        if (resetStartPositions) {
                            // Current and target positions are both set to the start, so the
                            // faction appears there without moving.
                            factionTargetX[faction] = factionX[faction] = startX;
                            factionTargetY[faction] = factionY[faction] = startY;
                        }
                        factionSprites[faction].setScale(65536, spriteFlag);
                    }
                }
                // Placement runs on steps 2 to queuedCount + 1, and the state pops on the last
                // one. With 3 queued, steps 2, 3 and 4 place indexes 0, 1 and 2, then it pops.
                // With 0 queued, it pops on step 1 without placing anything.
                if (queueStep == queuedCount + 2 - 1) {
                    queuedCount = 0;
                    // The queue is replaced with a fresh zero-filled array so the next round's
                    // duplicate check starts clean.
                    queuedFactions = new byte[9];
                    popState();
                    return;
                }
            }
        } else if (phase == 1) {
            runState(depth - 1, 1);
            if (depth == stateDepth) {
                drawLoading();
                return;
            }
        } else {
            if (phase == 2) {
                queueStep = 0;
                menuDirty = true;
                pauseGame();
                return;
            }
            if (phase == 3) {
                resumeGame();
                queueFinished = true;
                clearInput();
            }
        }
    }
}
