import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static int selectedOption = -1;
    public static int menuIndex;
    public static int menuScroll;
    public static int[] colorTable;
    public static byte[][] mapData;
    public static short[][] frameData = new short[8][];
    private static boolean vibrationOff;
    // Key bit masks: keys held down, keys newly pressed and keys released this frame.
    public static int heldKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int frameCounter;
    public static boolean loadingScreen = false;
    private Graphics graphics;
    public static int[] stateStack = new int[8];
    public static int stateDepth = 0;
    public static boolean soundEnabled;
    public static byte[] levelSpeakers;
    public static byte[] eventFlags;
    public static short[] timeTable;
    public static byte[] areaMusic;
    public static byte[] levelDestinations;
    public static int[] levelRewards;
    public static int[] callMessages;
    private static String[] textLines;
    public static Animation cursorSprite;
    public static int scrollOffset;
    public static boolean debugMode = false;
    private static Animation[] iconSprites;
    public int frameDelay;
    public static int messageValue;
    public static String messageText;
    public static int cursorX;
    public Image bufferImage;
    public Graphics bufferGraphics;
    public Animation playerSprite;
    private static boolean dialogOpen;
    public static int viewportX = 0;
    public static int viewportY = 0;
    public static int viewportWidth = 240;
    public static int viewportHeight = 320;
    public int selectedItem;
    public static boolean eventActive;
    public static boolean travelPending;
    public static boolean areaChanged;
    public static boolean menuFromHud;
    public static int raceLevel;
    public static int winReward;
    public static int loseReward;
    public static int menuCursor;
    public static int bonusPoints;
    public static int currentArea;
    public static int pendingReward;
    public static boolean sessionActive;
    public static int menuTarget;
    public static boolean areaLoaded;
    public static boolean gameOverPending;
    public static boolean menuRequested;
    public static int[] areaEvents = new int[7];
    public static boolean dayEnded;
    public static boolean areaEventChecked = false;
    public static boolean rewardScreenPending;
    public static boolean reportPending;
    public static boolean summaryPending;
    public static boolean titlePending;
    public static int nextChatTime;
    public static boolean lowStatAlert;
    public static int eventDeadline;
    public static boolean popupShown;
    public static int returnState;
    public static int dayStart;
    public static boolean latePenaltyPending;
    public static boolean warningShown;
    public static boolean forceUpdate;
    public static int lastCallTime;
    public static int saveNoticeTimer;
    private static Animation carSprite;
    private static Animation[] obstacleSprites;
    private static int currentPattern;
    private static int nextPattern;
    private static Animation roadLeftSprite;
    private static Animation roadRightSprite;
    private static Animation dashboardSprite;
    private static Animation markerSprite;
    private static Animation indicatorSprite;
    private static int carX;
    private static int crashTimer;
    private static int[] obstacleOffsets;
    private static int[] nextObstacleOffsets;
    private static int raceFrames;
    private static boolean raceOver;
    private static boolean raceWon;
    public static int lives;
    private static int targetLane;
    private static int targetX;
    private static int speed;
    private static int roadScroll;
    private static int distance;
    private static boolean raceLoaded;
    public static int accelTimer;
    public static int fuel;
    public static byte[][] patterns;
    public static byte[][] patternData;
    public static int previousLane;
    public static boolean[] laneWarnings;
    public static boolean showWarnings;
    public static final byte[] accelDelays = {3, 3, 3, 3, 3, 6, 6, 6, 6, 9, 9, 9};
    public static short[] trackLengths = {8000, 7500};
    private static final short[] laneX = {60, 118, 175};
    public static int hudMode;
    private static boolean fullSideBar;
    public static int menuShortcut;
    public static byte dialogStep;
    public static String statusText;
    private static int eventId;
    public static int eventParam;
    public static int currentLocation;
    private static boolean musicPending;
    public static boolean autoMove;
    public static int popupCount;
    public static int clock;
    public static int hour;
    public static int reputation;
    public static int[][] quests;
    public static byte questActive;
    public static byte completedQuest;
    public static byte currentQuest;
    public static byte questStage;
    public static int questDeadline;
    public static boolean fullRedraw;
    public static boolean clockChanged;
    public static boolean reputationChanged;
    public static boolean moneyChanged;
    public static int drawnClock;
    public static int drawnReputation;
    public static short drawnMoney;
    private static Animation smallFont;
    private static Animation largeFont;
    private static short[] skills;
    private static short money;
    private static byte[] stats;
    private static int[] lastCallTimes;
    private static boolean fromShortcut;
    public static int pendingMessages;
    public static int level;
    public static byte[][][] objectives;
    public static int[] timedEventIds;
    public static byte[] timedEventTypes;
    public static byte[] timedEventDelays;
    public static byte chapter;
    public static boolean[] objectivesDone;
    public static boolean timedEventFired;
    public static int timedEventTime;
    public static boolean timedEventDisabled;
    public static Animation[] characterSprites;
    public static boolean popupHidden;

    // event: 0 update, 1 paint, 2 enter, 3 exit, 4 resume
    private void playState(int event, int depth) {
        if (event == 0) {
            runState(depth - 1, 0);
            if (areaLoaded) {
                // The stored area event is cleared before it is pushed, so it fires only once per
                // area load. Zero, negative ids and 206 are never pushed.
                if (!areaEventChecked) {
                    areaEventChecked = true;
                    int pendingEvent = areaEvents[currentArea];
                    areaEvents[currentArea] = 0;
                    if (pendingEvent != 0 && pendingEvent >= 0 && pendingEvent != 206) {
                        eventId = pendingEvent;
                        pushState(51);
                    }
                }
                checkAreaEvent();
            }
            Animation.updateAll();
            // Input and simulation run only when this state is on top; otherwise the pass ends
            // after the states beneath have updated.
            if (depth == stateDepth) {
                if (!areaLoaded) {
                    pushState(10);
                    return;
                }
                if (musicPending) {
                    if (areaMusic[currentLocation] != -1) {
                        playSound(areaMusic[currentLocation], true);
                    }
                    musicPending = false;
                }
                // A non-negative menuShortcut reopens its menu on every pass for as long as it
                // stays set. openMenu records this in fromShortcut.
                if (menuShortcut >= 0) {
                    menuRequested = true;
                    menuTarget = menuShortcut;
                }
                if (menuRequested) {
                    openMenu();
                    return;
                }
                if (debugMode) {
                    if ((heldKeys & 0x400) != 0) {
                        setClock(clock + 60);
                    } else if ((heldKeys & 0x800) != 0) {
                        setMoney(money + 25);
                    }
                }
                if (gameOverPending && !dayEnded) {
                    switchState(37);
                    return;
                }
                // Ending the day requires level to be at least 1. Level 4 shows result 15 with no
                // reward; other levels get text 14 with their reward.
                if (dayEnded && areaLoaded && currentLocation == levelDestinations[level - 1]) {
                    finishDay();
                    if (level == 4) {
                        showDayResult(15, -1, 0);
                    } else {
                        showDayResult(14, 1, rewardAmount(levelRewards[level - 1]));
                    }
                    startTransition(0, 3);
                    return;
                }
                updateClock();
                updateStats();
                // Only one pending screen is pushed per pass, in this order. Each flag is cleared
                // after its push, so the rest wait for later passes.
                if (rewardScreenPending) {
                    pushState(49);
                    rewardScreenPending = false;
                    return;
                }
                if (reportPending) {
                    pushState(32);
                    reportPending = false;
                    return;
                }
                if (summaryPending) {
                    pushState(31);
                    summaryPending = false;
                    return;
                }
                if (titlePending) {
                    sessionActive = false;
                    pushState(12);
                    titlePending = false;
                    return;
                }
                // The update pass runs unless key 0x4000 was pressed this frame or a pending event
                // deadline has passed. An eventDeadline of zero or below means there is no
                // deadline. A set forceUpdate overrides both checks. When the pass is skipped,
                // control falls through to the pending-event handling below.
                if ((pressedKeys & 0x4000) == 0 && (clock < eventDeadline || eventDeadline <= 0) || forceUpdate) {
                    if (pendingReward >= 0) {
                        eventParam = pendingReward;
                        eventId = 209;
                        pushState(51);
                        pendingReward = -1;
                        return;
                    }
                    // At most one call is queued per pass. Calls need 180 clock units since the
                    // last call overall and 2880 since that caller's last call. The current
                    // level's index is never called. lastCallTimes is indexed 1..6 and
                    // callMessages 0..5.
                    if (callAvailable() && clock - lastCallTime > 180) {
                        for (int i = 1; i <= 6; i++) {
                            if (i != level && clock - lastCallTimes[i] > 2880) {
                                lastCallTimes[i] = clock;
                                lastCallTime = clock;
                                queueMessage(callMessages[i - 1], i, 1);
                                break;
                            }
                        }
                    }
                    if (questActive == 1 && questStage <= 1 && questDeadline <= clock) {
                        questActive = 0;
                        eventActive = false;
                        eventDeadline = -1;
                    }
                    if (questActive == 1 && (questStage == 1 || questStage == 5 || questStage == 3)) {
                        triggerEvent();
                    }
                    // This is a hysteresis. The alert is raised with message 35 only when some
                    // stat drops below -10. It is cleared with message 36 only when every stat is
                    // back at 0 or above. A stat of -5 keeps whichever state is current.
                    if (lowStatAlert) {
                        lowStatAlert = false;
                        for (int i = 0; i < 9; i++) {
                            if (stats[i] < 0) {
                                lowStatAlert = true;
                                break;
                            }
                        }
                        if (!lowStatAlert) {
                            queueMessage(36, levelSpeakers[level - 1], 0);
                        }
                    } else {
                        lowStatAlert = false;
                        for (int i = 0; i < 9; i++) {
                            if (stats[i] < -10) {
                                lowStatAlert = true;
                                break;
                            }
                        }
                        if (lowStatAlert) {
                            queueMessage(35, levelSpeakers[level - 1], 0);
                        }
                    }
                    if (clock >= nextChatTime && !lowStatAlert) {
                        queueMessage(34, levelSpeakers[level - 1], 2);
                        nextChatTime = scheduleTime(3, 720);
                    }
                    // A negative timedEventTime means the event is not scheduled yet. It is
                    // scheduled once per chapter, and timedEventFired blocks any repeat.
                    if (timedEventReady() && !timedEventFired && !timedEventDisabled && timedEventTime < 0) {
                        timedEventTime = clock + timedEventDelays[chapter];
                    }
                    if (timedEventTime > 0 && clock >= timedEventTime) {
                        timedEventFired = true;
                        timedEventTime = -1;
                        // Type 0 pushes its event at once and ends the pass. Type 1 only raises
                        // the alert, and its event is pushed later from the eventActive branch.
                        switch (timedEventTypes[chapter]) {
                            case 0:
                                if (timedEventIds[chapter] >= 0 && timedEventIds[chapter] != 206) {
                                    eventId = timedEventIds[chapter];
                                    pushState(51);
                                }
                                return;
                            case 1:
                                triggerEvent();
                                break;
                            default:
                                break;
                        }
                    }
                    int currentHour;
                    if ((currentHour = hour) >= 22 && currentHour < 23 && !warningShown) {
                        eventId = 200;
                        pushState(51);
                        warningShown = true;
                        return;
                    }
                    if (currentHour < 23 && currentHour >= 8) {
                        // The late penalty is applied once, on the first pass back inside hours 8
                        // to 22, and it also queues the reward screen.
                        if (currentHour >= 8 && currentHour < 23 && latePenaltyPending) {
                            int startTime = scheduleTime(-1, 1380);
                            // The penalty grows by one for each started hour. For example, a
                            // difference of 90 gives 90 / 60 + 1 = 2, which subtracts 2 from stat
                            // 1.
                            int hoursLate = (dayStart - startTime) / 60 + 1;
                            byte[] statDelta;
                            (statDelta = new byte[4])[1] = (byte) (hoursLate * -1);
                            applyStatChange(statDelta, null, -5, getText(0, 64));
                            rewardScreenPending = true;
                            latePenaltyPending = false;
                        }
                    } else {
                        // From hour 23 up to hour 8, every state above state 9 is popped. This
                        // needs a state 9 somewhere on the stack.
                        while (stateStack[stateDepth] != 9) {
                            popState();
                        }
                        if (!dayEnded) {
                            // Locations 0 and 5 count as the same place when either is the
                            // destination. Arriving elsewhere raises event 205; arriving there
                            // raises event 204 and schedules the late penalty.
                            if (currentLocation != levelDestinations[level - 1] && (currentLocation != 5 || levelDestinations[level - 1] != 0) && (currentLocation != 0 || levelDestinations[level - 1] != 5)) {
                                eventId = 205;
                                pushState(51);
                            } else {
                                latePenaltyPending = true;
                                eventId = 204;
                                pushState(51);
                            }
                            dayEnded = true;
                            return;
                        }
                        // After the day has ended, a pending travel request sends the player to
                        // the level destination by reloading the area.
                        if (travelPending) {
                            if (currentLocation != levelDestinations[level - 1]) {
                                currentArea = levelDestinations[level - 1];
                                areaLoaded = false;
                                areaEventChecked = false;
                            }
                            return;
                        }
                    }
                    if (pendingMessages > 0) {
                        triggerEvent();
                    }
                    // objectivesDone is indexed like the objectives of the current chapter. Type 2
                    // compares a stat and type 3 a skill against the threshold in the third byte.
                    if (objectives != null) {
                        for (int i = 0; i < objectives[chapter].length; i++) {
                            if (!objectivesDone[i]) {
                                switch (objectives[chapter][i][0]) {
                                    case 2:
                                        {
                                            byte statIndex = objectives[chapter][i][1];
                                            byte threshold = objectives[chapter][i][2];
                                            if (stats[statIndex] >= threshold) {
                                                completeObjective(i);
                                            }
                                            break;
                                        }
                                    case 3:
                                        {
                                            byte skillIndex = objectives[chapter][i][1];
                                            byte threshold = objectives[chapter][i][2];
                                            if (skills[skillIndex] >= threshold) {
                                                completeObjective(i);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // These flags are cleared only after a full pass; every early return above
                    // leaves them set for the next pass.
                    travelPending = false;
                    areaChanged = false;
                    forceUpdate = false;
                    return;
                }
                // A raised alert is answered by one action, in this priority: the timed type 1
                // event, quest stage 5 to 6, stage 1 to 2, stage 3 to 4 with state 31, then the
                // next queued message. The alert and deadline are cleared in every case.
                int notHandled = 1;
                if (eventActive) {
                    if (timedEventFired && timedEventTypes[chapter] == 1) {
                        if (timedEventIds[chapter] >= 0 && timedEventIds[chapter] != 206) {
                            eventId = timedEventIds[chapter];
                            pushState(51);
                        }
                        notHandled = 0;
                    }
                    if (notHandled != 0 && questActive == 1) {
                        if (questStage == 5) {
                            if (quests[currentQuest][3] >= 0 && quests[currentQuest][3] != 206) {
                                eventId = quests[currentQuest][3];
                                pushState(51);
                            }
                            questStage = 6;
                            completedQuest = currentQuest;
                            notHandled = 0;
                        } else if (questStage == 1) {
                            if (quests[currentQuest][1] >= 0 && quests[currentQuest][1] != 206) {
                                eventId = quests[currentQuest][1];
                                pushState(51);
                            }
                            questStage = 2;
                            notHandled = 0;
                            characterSprites[0].setAnimation(23);
                        }
                    }
                    if (notHandled != 0) {
                        int questAdvanced = 0;
                        if (questActive == 1 && questStage == 3) {
                            questStage = 4;
                            questAdvanced = 1;
                        }
                        if (questAdvanced != 0) {
                            pushState(31);
                            notHandled = 0;
                        }
                    }
                    if (notHandled != 0 && pendingMessages > 0) {
                        int[] message = nextMessage();
                        messageText = getText(0, message[0]);
                        messageValue = message[1];
                        pushState(34);
                        notHandled = 0;
                    }
                    eventActive = false;
                    eventDeadline = -1;
                }
                // Key 0x4000 opens state 27 only when no alert action was taken this pass.
                if (notHandled != 0 && (pressedKeys & 0x4000) != 0) {
                    pushState(27);
                }
                return;
            }
        } else if (event == 1) {
            // Under an overlay state (20, 21 or 22), only the region that state does not cover is
            // repainted. Under any other state the whole screen is repainted.
            if (depth != stateDepth) {
                if (stateStack[stateDepth] == 21) {
                    if (fullSideBar) {
                        graphics.setClip(177, 0, 63, 320);
                    } else {
                        graphics.setClip(177, 0, 63, 301);
                    }
                } else if (stateStack[stateDepth] == 20) {
                    if (fullRedraw) {
                        graphics.setClip(0, 0, 240, 167);
                    } else {
                        graphics.setClip(0, 14, 240, 153);
                    }
                } else if (stateStack[stateDepth] == 22) {
                    graphics.setClip(0, 0, 240, 213);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                    fullRedraw = true;
                }
            } else if (popupCount > 0 && depth == stateDepth) {
                graphics.setClip(0, 51, 240, 269);
            } else {
                if (popupShown) {
                    fullRedraw = true;
                    popupShown = false;
                }
                // The status bar is redrawn only when a shown value differs from what was last
                // drawn or a full redraw is due. Otherwise the clip skips the top 63 pixels.
                clockChanged = clock != drawnClock;
                reputationChanged = reputation != drawnReputation;
                moneyChanged = money != drawnMoney;
                fullRedraw = fullRedraw || clockChanged || reputationChanged || moneyChanged;
                if (fullRedraw) {
                    graphics.setClip(0, 0, 240, 320);
                } else {
                    graphics.setClip(0, 63, 240, 257);
                }
            }
            runState(depth - 1, 1);
            // Animations are drawn 63 pixels lower, below the status bar; the offset is undone
            // right after.
            graphics.translate(0, 63);
            Animation.paintAll(graphics);
            graphics.translate(0, -63);
            if (popupCount > 0 && !popupHidden && depth == stateDepth) {
                drawPopupFrame(currentPopup());
            }
            graphics.setClip(0, 0, 240, 320);
            drawStatusBar(false);
            if (depth == stateDepth) {
                // The save notice stays while the timer is at 0 or above, counting down once per
                // paint. A value of -1 hides it.
                if (saveNoticeTimer >= 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 305, 75, 16);
                    smallFont.drawText(graphics, getText(0, 17), 37, 313, 0, 3);
                    saveNoticeTimer--;
                }
                if (popupCount > 0) {
                    int popup = currentPopup();
                    int unused = 0;
                    drawPopup(popup);
                    popupShown = true;
                    return;
                }
            }
        } else {
            if (event == 2) {
                int unused = 0;
                areaLoaded = false;
                gameOverPending = false;
                menuRequested = false;
                if (playerSprite != null) {
                    playerSprite.setAnimation(0);
                }
                setSoundPaused(false);
                popupHidden = false;
                dialogOpen = false;
                areaEventChecked = false;
                dialogStep = 0;
                titlePending = false;
                forceUpdate = false;
                fullRedraw = true;
                popupShown = false;
                saveNoticeTimer = -1;
                autoMove = false;
                return;
            }
            if (event == 3) {
                unloadArea();
                gameOverPending = false;
                menuRequested = false;
                return;
            }
            // Resuming forces a full repaint and one update pass even if the event deadline has
            // passed.
            if (event == 4) {
                fullRedraw = true;
                popupShown = false;
                forceUpdate = true;
            }
        }
    }

    /**
     * The deadline is set only when none is pending, so repeated triggers do not extend it. Sound
     * and vibration fire only when the alert goes from inactive to active.
     */
    private static void triggerEvent() {
        if (eventDeadline == -1) {
            eventDeadline = clock + 5;
        }
        if (!eventActive) {
            playSound(1, true);
            if (!vibrationOff) {
                vibrate();
            }
        }
        eventActive = true;
    }

    private void openMenu() {
        menuRequested = false;
        fromShortcut = menuShortcut >= 0;
        menuFromHud = false;
        // Target 0 replaces the current state; the others push over it. Unknown targets do
        // nothing.
        switch (menuTarget) {
            case 0:
                switchState(19);
                return;
            case 1:
                pushState(20);
                return;
            case 2:
                pushState(21);
                return;
            case 3:
                pushState(23);
                return;
            case 4:
                pushState(22);
                return;
            case 5:
                pushState(24);
                break;
            default:
                break;
        }
    }

    // event: 0 update, 1 paint, 2 enter, 3 exit, 4 resume
    private void raceState(int event, int depth) {
        if (event == 0) {
            if (updateLoading()) {
                return;
            }
            runState(depth - 1, 0);
            if (depth == stateDepth) {
                if (!raceLoaded) {
                    pushState(13);
                    return;
                }
                if (!raceOver) {
                    // The car can only move right when no rightward move is still in progress, but
                    // it may reverse mid-move. targetLane stays within 0..2, the indices of laneX.
                    if ((pressedKeys & 0x100248) != 0 && targetLane < 2 && targetX <= carX) {
                        carSprite.setAnimation(2);
                        previousLane = targetLane;
                        targetX = laneX[++targetLane];
                    }
                    if ((pressedKeys & 0x80092) != 0 && targetLane > 0 && targetX >= carX) {
                        carSprite.setAnimation(3);
                        previousLane = targetLane;
                        targetX = laneX[--targetLane];
                    }
                    if ((releasedKeys & 0x200100) != 0) {
                        carSprite.setAnimation(0);
                    } else if (speed >= 14) {
                        if (carSprite.animation == 0) {
                            carSprite.setAnimation(4);
                        } else if (carSprite.animation == 4 && carSprite.isFinished()) {
                            carSprite.setAnimation(5);
                        }
                    } else if (carSprite.animation == 5) {
                        carSprite.setAnimation(6);
                    } else if (carSprite.animation == 6 && carSprite.isFinished()) {
                        carSprite.setAnimation(0);
                    }
                    // With no lives left, the race ends only after the crash timer has run out.
                    if (lives == 0 && crashTimer == 0) {
                        finishRace();
                        return;
                    }
                    // Ease the car towards the target lane, faster at higher speed.
                    if (carX != targetX) {
                        // The divisor is 4 for speeds 1 to 10 and 3 for speeds 11 to 18. For
                        // example, with carX 60, targetX 118 and speed 5, the car moves 58 / 4 =
                        // 14 pixels to 74. Integer division gives a step of 0 once the gap is
                        // smaller than the divisor, so the snap within 8 pixels below is what lets
                        // the car reach the target.
                        int divisor = 4 - (speed - 1) / 10;
                        carX += (targetX - carX) / divisor;
                        if (Math.abs(targetX - carX) <= 8) {
                            carX = targetX;
                            carSprite.setAnimation(0);
                        }
                    }
                    raceFrames++;
                    distance += speed;
                    roadScroll += speed;
                    // Road tiles are 34 pixels tall. Painting starts one tile above the top, so
                    // ten tiles (340 pixels) cover the 320-pixel screen at any scroll value.
                    if (roadScroll >= 34) {
                        roadScroll -= 34;
                    }
                    updateObstacles();
                    if ((heldKeys & 0x200100) != 0) {
                        speed = Math.min(Math.max(speed - 2, 1), 18);
                        accelTimer = 0;
                        if (carSprite.animation == 5) {
                            carSprite.setAnimation(6);
                        } else {
                            carSprite.setAnimation(1);
                        }
                    } else {
                        // Speed is clamped to 1..18, so this maps it to 0..11, one index per entry
                        // of accelDelays. Speed 1 gives 0, speed 10 gives 9 * 12 / 18 = 6 (delay
                        // 6), and speed 18 gives 11 (delay 9).
                        int speedStep = (speed - 1) * 12 / 18;
                        int previousSpeed = speed;
                        if (accelTimer >= accelDelays[speedStep]) {
                            speed = Math.min(Math.max(speed + 1, 1), 18);
                            // While the crash timer runs, acceleration cannot take the speed above
                            // 5; the increase is undone instead.
                            if (speed > 5 && crashTimer > 0) {
                                speed = previousSpeed;
                            }
                            accelTimer = 0;
                        } else {
                            accelTimer++;
                        }
                    }
                    // Fuel drops by 71 per frame and is shown in thousands.
                    if (fuel <= 0 || distance >= trackLengths[raceLevel]) {
                        finishRace();
                        return;
                    }
                    carSprite.update();
                    fuel -= 71;
                    if (debugMode && (heldKeys & 0x400) != 0) {
                        raceWon = true;
                        endRaceEarly();
                    }
                    if ((pressedKeys & 0x4000) != 0) {
                        pauseRace();
                        pushState(27);
                        return;
                    }
                } else {
                    updateRaceResult();
                    if ((pressedKeys & 0x408020) != 0) {
                        // If eventId is still 205, the player is moved to the level destination,
                        // and a lost race schedules the late penalty.
                        if (eventId == 205) {
                            if (currentLocation != levelDestinations[level - 1]) {
                                currentArea = levelDestinations[level - 1];
                                areaLoaded = false;
                                areaEventChecked = false;
                            }
                            latePenaltyPending = !raceWon;
                        }
                        // Races opened from a shortcut do not advance the clock or leave an area
                        // event, but their result is still recorded.
                        if (!fromShortcut) {
                            setClock(clock + 20);
                            if (raceWon) {
                                areaEvents[currentArea] = winReward;
                            } else {
                                areaEvents[currentArea] = loseReward;
                            }
                        }
                        recordRaceResult(0, raceWon);
                        if (fromShortcut) {
                            pushState(75);
                            return;
                        }
                        switchState(9);
                        return;
                    }
                }
            }
        } else if (event == 1) {
            if (raceLoaded) {
                for (int i = 0; i < 10; i++) {
                    roadLeftSprite.setPosition(120, roadScroll + (i - 1) * 34);
                    roadRightSprite.setPosition(120, roadScroll + (i - 1) * 34);
                    roadLeftSprite.paint(graphics);
                    roadRightSprite.paint(graphics);
                }
                carSprite.setPosition(carX, 240);
                // The car blinks while the crash timer is high.
                if (crashTimer > 6) {
                    // The car is drawn only on even timer values, which makes it blink.
                    if ((crashTimer & 1) == 0) {
                        carSprite.paint(graphics);
                    }
                } else {
                    carSprite.paint(graphics);
                }
                if (currentPattern >= 0) {
                    for (int i = 0; i < obstacleOffsets.length; i++) {
                        byte obstacle;
                        if ((obstacle = patterns[currentPattern][i]) != -1) {
                            // Obstacle entries are laid out in lane triples, with the lane taken
                            // from i % 3. An obstacle scrolls down as distance grows past its
                            // offset.
                            int y = distance - obstacleOffsets[i];
                            int lane = i % 3;
                            obstacleSprites[obstacle].setPosition(laneX[lane], y);
                            int[] bounds;
                            // Only obstacles whose bounds reach the screen are painted.
                            if ((bounds = obstacleSprites[obstacle].getBounds())[3] > 0 && bounds[2] < 320) {
                                obstacleSprites[obstacle].paint(graphics);
                            }
                        }
                    }
                }
                for (int i = 1; i < 22; i++) {
                    int markerY;
                    // There are 21 markers spaced a 22nd of the track apart, for example 8000 / 22
                    // = 363 pixels.
                    if ((markerY = distance - i * (trackLengths[raceLevel] / 22)) > 0 && markerY < 358) {
                        markerSprite.setPosition(220, markerY);
                        markerSprite.paint(graphics);
                    }
                }
                dashboardSprite.paint(graphics);
                // Speedometer needle, sine values are fixed point with 12 fraction bits.
                int needleX = 219 + (sinFixed(140 + speed * 175 / 18) * 13 >> 12);
                int needleY = 306 + (sinFixed(90 - (140 + speed * 175 / 18)) * 13 >> 12);
                graphics.setColor(16773604);
                graphics.drawLine(219, 306, needleX, needleY);
                graphics.setColor(545965);
                graphics.fillRect(207, 262, 28, 15);
                graphics.setColor(16777215);
                graphics.drawRect(206, 261, 29, 16);
                int fuelLeft = fuel / 1000;
                largeFont.drawText(graphics, new StringBuffer().append(fuelLeft).append("").toString(), 221, 271, 0, 3);
                graphics.setColor(545965);
                graphics.fillRect(207, 242, 28, 15);
                graphics.setColor(16777215);
                graphics.drawRect(206, 241, 29, 16);
                largeFont.drawText(graphics, new StringBuffer().append("x ").append(lives).toString(), 221, 249, 0, 3);
                // The bar fills 231 pixels upward from y 245. For example, 4000 of 8000 gives 115.
                int progress = distance * 231 / trackLengths[raceLevel];
                graphics.setColor(2466047);
                graphics.fillRect(6, 245 - progress, 13, progress);
                graphics.setColor(545965);
                graphics.fillRect(6, 15, 13, 230 - progress);
                graphics.setColor(16777215);
                graphics.drawRect(5, 14, 14, 231);
                indicatorSprite.setAnimation(1);
                indicatorSprite.setPosition(12, 245 - progress);
                indicatorSprite.paint(graphics);
                // Blinking warnings over the two lanes whose next obstacle is nearest.
                if (!raceOver && (frameCounter & 3) < 2 && showWarnings) {
                    boolean[] warnLane = new boolean[3];
                    int[] nearest = new int[3];
                    for (int i = 0; i < 3; i++) {
                        nearest[i] = trackLengths[raceLevel];
                        warnLane[i] = false;
                    }
                    for (int i = 0; i < 6; i++) {
                        if (patterns[nextPattern][i] != -1 && nextObstacleOffsets[i] < nearest[i % 3]) {
                            nearest[i % 3] = nextObstacleOffsets[i];
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        int min = trackLengths[raceLevel];
                        int minLane = -1;
                        for (int lane = 0; lane < 3; lane++) {
                            if (nearest[lane] < min) {
                                minLane = lane;
                                min = nearest[lane];
                            }
                        }
                        // A lane whose nearest offset still equals the track length has no
                        // obstacle and is never picked.
                        if (minLane != -1) {
                            warnLane[minLane] = true;
                            nearest[minLane] = trackLengths[raceLevel];
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        if (laneWarnings[i] && warnLane[i]) {
                            indicatorSprite.setAnimation(0);
                            indicatorSprite.setPosition(laneX[i], 5);
                            indicatorSprite.paint(graphics);
                        }
                    }
                }
            }
            if (depth == stateDepth) {
                if (raceOver) {
                    drawPanel(80, 137, 80, 46);
                    String resultText = raceWon ? getText(0, 62) : getText(0, 63);
                    largeFont.drawWrappedText(graphics, resultText, 120, 160, 72, 0, 0, 3);
                    drawSoftKeys(-1, 2);
                    return;
                }
                drawSoftKeys(3, -1);
                return;
            }
        } else {
            if (event == 2) {
                loadRace();
                // raceLoaded is cleared after loadRace, so the next update pushes state 13 before
                // any race logic runs.
                raceLoaded = false;
                resetTiming();
                resetKeys();
                return;
            }
            if (event == 3) {
                if (carSprite != null) {
                    carSprite.release();
                    carSprite = null;
                }
                for (int i = 0; i < 4; i++) {
                    if (obstacleSprites[i] != null) {
                        obstacleSprites[i].release();
                        obstacleSprites[i] = null;
                    }
                }
                if (roadLeftSprite != null) {
                    roadLeftSprite.release();
                    roadLeftSprite = null;
                }
                if (roadRightSprite != null) {
                    roadRightSprite.release();
                    roadRightSprite = null;
                }
                if (dashboardSprite != null) {
                    dashboardSprite.release();
                    dashboardSprite = null;
                }
                if (indicatorSprite != null) {
                    indicatorSprite.release();
                    indicatorSprite = null;
                }
                freeRaceResources();
                patterns = (byte[][]) null;
                patternData = (byte[][]) null;
                laneWarnings = null;
                return;
            }
            if (event == 4) {
                resetTiming();
            }
        }
    }
}
