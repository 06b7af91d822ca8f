import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int originalX;
    public static int originalY;
    public static byte[][] bankOverrides;
    public static int[] soundPriorities = {1,1,4,3,3,3,3,3,3,1,2,1,1,2,1,1,1,1,1,4};
    public static int keysPressed;
    public static int keyState;
    public static int keysReleased;
    public static int direction;
    public volatile boolean running;
    public static boolean paused = false;
    private Graphics graphics;
    public Thread gameThread = null;
    public static boolean soundOn;
    public static int[] screenStack = new int[8];
    public static int screenDepth = 0;
    public static boolean debugMode;
    public String firstText;
    public String cachedText;
    public Sprite currentUnit;
    private static byte[] packedData;
    private static byte[] baseTable;
    private static byte[] pairTable;
    public static byte[] ownedStat;
    public static byte[] cellDebuff;
    public static short[] zoneLimits;
    public static short[] minuteTable;
    private static Sprite arrowSprite;
    public static int animFrame;
    public static byte[] baseValues;
    public static short[] baseX3;
    public static short[] priceTable;
    public static byte[][] bonusTable;
    public static short[][] animFrames;
    public int selectedUnit;
    private static boolean busy3;
    public static boolean hideHud;
    public static boolean clockAdjust;
    public static int screenHeight = 320;
    public static boolean answerCorrect;
    public static boolean cancelRequested;
    public static boolean attackDone;
    public static boolean completed;
    public static int difficulty;
    public static int dialogState;
    public static int battleTurn;
    public static int clockTicks;
    private static boolean showMessage;
    private static boolean allowed;
    private static boolean finished;
    private static boolean checked;
    private static boolean clearMessage;
    private static byte currentAction;
    private static short actionTimer;
    private static int savedX2;
    private static int savedY2;
    private static Sprite activeSprite;
    private static int actionEnd;
    private static String message2;
    public static boolean busy;
    public static byte[] durationTable;
    public static byte[] typeTable;
    public static byte[] soundTable;
    private static int actionParam;
    private static boolean endGame;
    private static byte[] cachedBytes;
    private static byte[] dataBlockB;
    private static short pendingCost;
    private static boolean savedFlag;
    public static byte[] currentEvent;
    public static boolean alarmFlag;
    public static int alarmCode;
    private static int currentPlayer;
    private static byte[][] grid = new byte[9][6];
    public static int abilityLevel;
    public static boolean flagF;
    public static boolean forceAllow;
    public static boolean actionShown;
    public static int actionCode;
    public static int turnCounter;
    private static boolean attackLock;
    public static byte lastAction;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static String messageText;
    private static int pendingSound;
    public static boolean choiceMade;
    public static int[] selectionOrder;
    public static int queueSize;
    public static int currentCell;
    public static boolean fogEnabled;
    public static int baseX2;
    public static int bonusMark;
    public static byte activeSlot;
    private static short[] baseValues2;
    private static short gold3;
    private static byte[] cellVisited;
    private static byte[] attributes;
    private static int[] bestTimes;
    private static byte[] biasTable;
    public static int ownedMask;
    private static boolean attackStarted;
    public static int currentLevel;
    public static byte[][][] commandData;
    public static byte slotIndex;
    public static boolean[] eventDone;
    public static Sprite[] sprites;
    public static int[] posX;
    public static int[] posY;
    public static int[] assignedTimes;
    public static byte[] assignedSlot;
    public static int[] retreatTick;
    public static int[] slotStates;


    // branchStart: 0 = update, 1 = leave, 2 = enter, 3 = cleanup
    private void updateState(int branchStart, int branchCount) {
        if (branchStart == 0) {
            dispatchCommand(branchCount - 1, 0);
            setBusy(true);
            // Only the screen at the top of the stack handles input and advances the action; lower
            // screens only dispatch their commands.
            if (branchCount == screenDepth) {
                // Key bit 0x4000 aborts at once, before any event or alarm handling.
                if ((keyState & 0x4000) != 0) {
                    stopTrack();
                    pushState(27);
                    return;
                }

                if (currentEvent == null) {
                    int eventId = pickPriorityMove();
                    loadEvent(eventId);
                }

                if (alarmFlag) {
                    if (cancelRequested) {
                        cancelRequested = false;
                        alarmFlag = false;
                        if (choiceMade == false) {
                            popState();
                            return;
                        }
                    } else {
                        // Code 206 and negative codes close the alarm without a sound. The same
                        // rule applies to assignedTimes below.
                        if (alarmCode >= 0 && alarmCode != 206) {
                            pendingSound = alarmCode;
                            pushState(51);
                        }
                        return;
                    }
                }

                // While an action runs, setMinuteOfWeek is asked for baseX2 plus 2 each frame
                // until actionEnd.
                if (!busy && allowed && !finished && baseX2 < actionEnd) {
                    setMinuteOfWeek(baseX2 + 2);
                }

                if (!busy) {
                    busy3 = true;
                    // checked makes the funds check run only once per entry; the enter branch
                    // clears it.
                    if (!checked) {
                        allowed = hasEnoughFunds();
                        checked = true;
                        if (allowed == false) {
                            cellVisited[2] = 1;
                        }
                    }

                    if (allowed && !finished) {
                        if (currentAction == 0) {
                            int player = currentPlayer;
                            // A negative assignedTimes means the player has no assignment. Player
                            // 7 then opens screen 53 and any other player opens screen 26.
                            if (assignedTimes[player] >= 0) {
                                if (assignedSlot[player] >= 0) {
                                    activeSlot = assignedSlot[player];
                                }

                                if (assignedTimes[player] >= 0) {
                                    if (assignedTimes[player] != 206) {
                                        pendingSound = assignedTimes[player];
                                        pushState(51);
                                    }
                                }
                            } else {
                                if (currentPlayer == 7) {
                                    pushState(53);
                                } else {
                                    pushState(26);
                                }
                            }

                            busy = true;
                        } else if (currentAction != 3) {
                            if (currentAction != 9 && currentAction != 11 && currentAction != 12 && currentAction != 13 && currentAction != 17 && currentAction != 21) {
                                if (currentAction != 14 && currentAction != 15) {
                                    if (currentAction != 22) {
                                        // This is true only on the starting frame, so the sound
                                        // plays once. Later frames wait for baseX2 to reach
                                        // actionEnd.
                                        if (tryPendingAction()) {
                                            if (currentAction == 7) {
                                                playSound(18, true);
                                            } else if (currentAction == 4 || currentAction == 5 || currentAction == 6 || currentAction == 8) {
                                                playSound(15, true);
                                            } else {
                                                playSound(17, true);
                                            }
                                        } else {
                                            if (baseX2 >= actionEnd) {
                                                beginTurn();
                                            }
                                        }
                                    } else {
                                        // The pop comes first, so replaceTop(59) acts on the stack
                                        // without this screen.
                                        popState();
                                        replaceTop(59);
                                    }
                                } else {
                                    int mark;
                                    // A bonusMark from 8 to 20 ends the game instead of running
                                    // the action.
                                    if ((mark = bonusMark) < 21 && mark >= 8) {
                                        endGame = true;
                                        busy = true;
                                        showMessage = true;
                                    } else {
                                        for (int i = 0; i < queueSize; i++) {
                                            int unit = selectionOrder[i];
                                            if (slotStates[unit] == 1) {
                                                // Units in slot state 1 lose their retreat tick and
                                                // move to state 2 before screen 68 opens.
                                                retreatTick[unit] = -1;
                                                setUnitFlag(unit, 2, false);
                                                transitionUnit(unit, 2);
                                            }
                                        }

                                        pushState(68);
                                    }
                                }
                            } else if (!tryPendingAction()) {
                                if (attackDone) {
                                    beginTurn();
                                    if (!completed) {
                                        setMinuteOfWeek(baseX2 + baseX3[currentAction]);
                                    } else {
                                        // A completed action undoes the use count that beginTurn
                                        // just added, so it does not halve later gains.
                                        baseValues[currentAction]--;
                                    }

                                    if (currentAction == 12) {
                                        // This is recorded after beginTurn, so bestTimes holds the
                                        // value at finishing.
                                        bestTimes[currentEvent[2]] = baseX2;
                                    }
                                }
                            } else {
                                dialogState = -1;
                                battleTurn = -1;
                                difficulty = 0;
                                attackStarted = false;
                                completed = false;
                                if (currentAction == 17 || currentAction == 13) {
                                    pushState(21);
                                }

                                if (currentAction == 9) {
                                    pushState(22);
                                }

                                if (currentAction == 21) {
                                    pushState(24);
                                }

                                if (currentAction == 12 || currentAction == 11) {
                                    pushState(23);
                                }
                            }
                        } else {
                            // Action 3 goes to screen 56 only for these cell and level
                            // combinations; otherwise flagF is raised.
                            if (currentCell == 0 && cellVisited[5] == 1
                                    || currentCell == 5 && cellVisited[0] == 1
                                    || currentCell == 5 && currentLevel == 4) {
                                replaceTop(56);
                                busy = true;
                            } else {
                                flagF = true;
                                busy = true;
                            }
                        }
                    }
                } else if (clearMessage) {
                    message2 = "";
                    clearMessage = false;
                } else if (!showMessage) {
                    popState();
                }

                if (showMessage) {
                    if (endGame) {
                        pendingSound = 208;
                        pushState(51);
                        showMessage = false;
                        return;
                    } else if (allowed != true) {
                        boxWidth = 100;
                        boxHeight = 50;
                        // Centres the 100x50 box on (120,160), giving boxX 70 and boxY 135.
                        boxX = 120 - (boxWidth >> 1);
                        boxY = 160 - (boxHeight >> 1);
                        messageText = message2;
                        pushState(50);
                        showMessage = false;
                        return;
                    } else {
                        if (currentAction != 14) {
                            if (currentAction != 15 && currentAction != 22) {
                                // Dialog actions show their result only when answerCorrect is set.
                                if (currentAction != 17 && currentAction != 11 && currentAction != 12 && currentAction != 9 && currentAction != 13 && currentAction != 21 || answerCorrect != false) {
                                    if (lastAction == 0) {
                                        setBank(cachedBytes, dataBlockB, pendingCost);
                                        pushState(49);
                                        showMessage = false;
                                        return;
                                    }
                                } else {
                                    showMessage = false;
                                    return;
                                }
                            } else {
                                showMessage = false;
                                return;
                            }
                        } else {
                            showMessage = false;
                            return;
                        }
                    }
                }
            }
        } else if (branchStart == 1) {
            dispatchCommand(branchCount - 1, 1);
            if (branchCount == screenDepth) {
                drawSoftKeys(3, -1);
                return;
            }
        } else if (branchStart == 2) {
            busy = false;
            checked = false;
            finished = false;
            clearMessage = false;
            // Re-arms the starting branch of tryStartAction.
            actionTimer = 90;
            actionEnd = 0;
            message2 = "";
            hideHud = true;
            endGame = false;
            alarmFlag = false;
        } else if (branchStart == 3) {
            slotStates[0] = 0;
            busy3 = false;
            sprites[0].setFlag(65536, false);
            setBusy(false);
            activeSprite = null;
            hideHud = false;
            actionEnd = baseX2;
            clockAdjust = true;
            cachedBytes = null;
            dataBlockB = null;
            // Clearing currentEvent makes the next entry pick a new event through
            // pickPriorityMove.
            currentEvent = null;
        }
    }


    /** Check if player can afford the action. Sets message if too expensive. */
    private static boolean hasEnoughFunds()
    {
        if (forceAllow)
            return true;
        // A negative price is a cost. With gold3 at 30 and a price of -50 the sum is -20, so the
        // action is refused.
        if (gold3+priceTable[currentAction] >= 0)
            return true;
        if (gold3+priceTable[currentAction] < 0)
        {
            message2 = readString(0, 50);
            busy= true;
        }
        showMessage = true;
        return false;
    }


    /**
     * Starts the current action's animation on the first call (actionTimer == 90)
     * and returns true then; later calls only count the timer down and return false.
     */
    private boolean tryPendingAction()
    {
        return tryStartAction(typeTable[currentAction], durationTable[currentAction]);
    }

    private boolean tryStartAction(int typeAnim, int durAnim)
    {
        // 90 is the value set when the screen is entered, so this branch runs once per entry and
        // the first decrement blocks it afterwards.
        if (actionTimer == 90)
        {
            if (typeAnim != -1)
            {
                activeSprite.setSequence(typeAnim);
                // The previous flag state is kept so resetBoard can restore it after the flag is
                // forced on.
                savedFlag = activeSprite.getFlag(524288);
                activeSprite.setFlag(524288, true);
                fogEnabled = true;
            }

            // Remember where the player stood so resetBoard can put it back
            savedX2 = posX[0];
            savedY2 = posY[0];
            // An offset of (0,0) in animFrames means the action plays where the player stands.
            if (animFrames[currentAction][0] == 0 && animFrames[currentAction][1] == 0)
            {
                sprites[0].setPosition(posX[0], posY[0]);
            }
            else
            {
                posX[0] = animFrames[currentAction][0];
                posY[0] = animFrames[currentAction][1];
                sprites[0].setPosition(posX[0], posY[0]);
                sprites[0].frameIndex = nearestZoneLimit(posX[0], 2 + posY[0]) - 1;
                Sprite.updateAll();
                updateUnits();
            }
            if (durAnim >= 0)
                sprites[0].setSequence(durAnim);

            // The update branch calls beginTurn once baseX2 reaches this value.
            actionEnd = baseX2 + baseX3[currentAction];
            actionTimer--;

            if (durAnim == 0)
                sprites[0].setFlag(65536, true);
            else
                sprites[0].setFlag(65536, false);

            if ((currentAction == 14) || (currentAction == 15))
            {
                if (bonusMark > 8)
                    actionParam = absoluteMinute(1, 480);
                else
                    actionParam = absoluteMinute(0, 480);
                // actionCode records baseX2 at the start of the action.
                actionCode = baseX2;
            }
            return true;
        }

        actionTimer--;
        return false;
    }

    /**
     * Finishes the current action: restores the sprites, computes the stat changes
     * and cost, counts the action and marks the events it completes.
     */
    private void beginTurn()
    {
        busy = true;
        resetBoard();

        showMessage = true;
        actionShown = false;
        fogEnabled = false;
        message2 = " ";
        // Holds four stat changes, one for each stat kind 0..3.
        cachedBytes = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            cachedBytes[i] = blendValue(i, bonusTable[currentAction][i], baseValues[currentAction], currentAction);
        }
        pendingCost = (short)getSpeed(currentAction);
        if (currentAction == 12)
        {
            // Only the target entry is set, so currentEvent[2] must be below 9.
            dataBlockB = new byte[9];
            byte target = currentEvent[2];
            dataBlockB[target] = shiftByLevel(5, baseValues[currentAction]);
        }
        else
        {
            dataBlockB = null;
        }
        // This is counted after blending, so the halving for this use depends only on earlier
        // uses.
        baseValues[currentAction]++;

        if (commandData != null)
        {
            // eventDone needs at least as many entries as commandData[slotIndex].
            for (int i = 0; i < commandData[slotIndex].length; i++)
            {
                if (eventDone[i] == false && commandData[slotIndex][i][0] == 1 && matchesKind(commandData[slotIndex][i][1], currentAction))
                {
                    // Actions 9 and 0 count toward events only with a correct answer; all other
                    // actions always count.
                    if (((currentAction == 9) && (answerCorrect == true)) || ((currentAction == 0) && (answerCorrect == true)) || (currentAction != 9) && (currentAction != 0))
                        markVisited(i);
                }
            }
        }
    }

    // Kinds 18 and 19 count as the same kind
    private static boolean matchesKind(int required, int actual)
    {
        return (required == actual) || (((required == 18) || (required == 19)) && ((actual == 18) || (actual == 19)));
    }

    private static void resetBoard()
    {
        // While screen 27 is at screenDepth, the active sprite's animation and flag are left
        // unchanged.
        if (screenStack[screenDepth] != 27)
        {
            byte soundAnim = soundTable[currentAction];
            if (soundAnim != -1)
            {
                // Restore original animation
                activeSprite.setSequence(soundAnim);
                activeSprite.setFlag(524288, savedFlag);
            }
        }

        sprites[0].setFlag(65536, false);
        sprites[0].setFlag(1, false);
        posX[0] = savedX2;
        posY[0] = savedY2;
        sprites[0].setSequence(3);
        resetUnitCounters(0);
    }

    /**
     * Adds the level and owned bonuses to a stat change, then halves it once per
     * earlier use. A non-zero change never drops below 1 in magnitude.
     */
    private static byte blendValue(int statKind, int bonus, int shiftBase, int action)
    {
        int v19 = bonus;
        if (action == 20 && statKind == 1)
        {
            // This addition applies even when bonus is 0, unlike the level and owned bonuses
            // below.
            v19 += baseValues2[2] / 20;
        }
        // pairTable holds two stat kinds per level, at 2*currentLevel and 2*currentLevel+1.
        if ((bonus != 0) && ((pairTable[(currentLevel << 1) + 0] == statKind) || (pairTable[(currentLevel << 1) + 1] == statKind)))
        {
            v19++;
        }
        if (bonus != 0)
        {
            for (int bit = 0; bit < 4; bit++)
            {
                // Each of the four low bits of ownedMask enables ownedStat[bit] as one more bonus
                // point.
                if ((ownedMask & (1 << bit)) != 0 && ownedStat[bit] == statKind)
                    v19++;
            }
        }
        // shiftBase is the action's use count, which beginTurn increments only after blending.
        // Counts of 0 and 1 keep the full value and each higher count halves it once more. A bonus
        // of 6 plus the level bonus gives 7; at a count of 3 it shifts twice, to 1.
        for (int i = 0; i < shiftBase - 1; i++)
        {
            v19 = v19 >> 1;
        }
        if (v19 == 0)
        {
            if (bonus < 0)
                v19 = -1;
            else if (bonus > 0)
                v19 = 1;
        }
		return(byte)v19;
    }

    private static int getSpeed(int action)
    {
        int blend = priceTable[action];
        if (action == 20)
            blend += (baseValues2[2] / 10);
        if (action == 13)
            blend += ((baseValues2[0] * 40) / 60);
        return blend;
    }

    private static byte clampStat(int delta, int statKind)
    {
        int raw = baseValues2[statKind] + delta;
        int clamped = Math.min(Math.max(raw, 0), 99);
        // Returns only the part of delta that still fits, so baseValues2[statKind] plus the result
        // stays within 0..99. With a stat of 95 and a delta of 10, the raw 105 clamps to 99 and 4
        // is returned. With a stat of 3 and a delta of -5, -3 is returned.
        return (byte)(delta - (raw - clamped));
    }

    /**
     * Sign-preserving shift: result = val >> (level-1), preserving sign.
     * If result is 0, returns -1 for negative val, 1 for positive val.
     */
    private static byte shiftByLevel(int val, int level)
    {
        int result = val;
        int i;
        for (i = 0; i < level - 1; i++)
        {
            result = result >> 1;
        }
        if (result == 0)
        {
            if (val < 0)
                result = -1;
            else if (val > 0)
                result = 1;
        }
        return (byte)result;
    }

    private static byte readStat(int idx, int statIndex)
    {
        int value = baseTable[statIndex];
        if (statIndex == 5)
        {
            // This is half the bias with the opposite sign. A bias of 4 gives -2, while a bias of
            // 1 or 0 rounds to 0 and becomes 1.
            int speedBonus = -(biasTable[idx] >> 1);
            if (speedBonus == 0)
                speedBonus = 1;
            value = value + speedBonus;
        }
        if (statIndex == 3)
        {
            // Stat 3 ignores baseTable: it is 12 or -1 while grid[idx][3] is 0 and the action is
            // not completed, and 0 otherwise.
            if ((grid[idx][statIndex] == 0) && !completed)
            {
                if (attackLock)
                {
                    value = 12;
                }
                else
                {
                    value = -1;
                }
            }
            else
            {
                value = 0;
            }
        }
        else
        {
            int vraw = value;
            // grid[idx][statIndex] acts as a use count, as in blendValue. idx must be below 9 and
            // statIndex below 6 to fit grid.
            for (int count = 0; count < grid[idx][statIndex] - 1; count++)
            {
                value = value >> 1;
            }
            if (value == 0)
            {
                if (vraw < 0)
                    value = -1;
                else if (vraw > 0)
                    value = 1;
            }
        }
		return (byte)value;
    }

    private static byte clampOffset(int delta, int idx)
    {
        int raw = attributes[idx] + delta;
        int clamped = Math.min(Math.max(raw, -99), getEffectiveValue(idx));
        // Trims the delta the same way, against the range -99 to getEffectiveValue(idx). With
        // attributes[idx] at 90, a delta of 20 and a limit of 100, 10 is returned.
        return (byte)(delta - (raw - clamped));
    }

    private static short clampTime(int delta)
    {
        int raw = gold3 + delta;
        int clamped = Math.min(raw, 9999);
        // Only the upper bound is applied here. With gold3 at 9990 and a delta of 20, 9 is
        // returned.
        return (short)(delta - (raw - clamped));
    }


}
