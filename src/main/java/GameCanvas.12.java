import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Both minigame handlers share trackNotes, listPanel, hitCount and the redraw flags. These belong
 * to whichever handler is running.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int lastKey = -1;
    public static int currentWave;
    public static int currentStage;
    public static byte[][] animData;
    public static short[][] tileData = new short[8][];
    private static Player player = null;
    public static int keyState;
    public static int frameCount;
    public static int abilityLevel;
    public static int animTick;
    public static boolean exitPending = false;
    private Graphics graphics;
    public static int topScreen = 0;
    public static boolean debugMode;
    public static boolean needsRedraw2;
    public static String[] texts;
    private static byte[] pairTable;
    private static byte[] dataBlockB;
    public static byte[] levelData;
    private static String[] textCache;
    public static int selectorX;
    public static boolean soundOn2 = false;
    public static short[][] animFrames;
    public static int cursorX2;
    public static int stage = 0;
    public static int screenWidth = 240;
    public static boolean winFlag;
    public static boolean loseFlag;
    public static boolean completed;
    public static int difficulty;
    public static int dialogState;
    public static int battleTurn;
    public static int selectorY;
    public static int cursorY2;
    private static Sprite activeSprite;
    private static byte[] dataBlockC;
    private static byte[] dataBlockD;
    private static byte[] dataBlockE;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private static int animStep;
    private static int currentLane;
    private static int hitCount;
    private static int phaseTimer;
    private static final int[] trackLengthTable = {3, 4};
    private static final int[] waveLimits;
    private static Sprite listPanel;
    private static byte[] trackNotes;
    private static byte[] trackLevels;
    private static boolean[] noteHit;
    private static int hitTally;
    private static int attemptCount;
    private static boolean stageCleared;
    private static boolean listShown;
    public static int questStage;
    public static int stepIndex;
    public static int trackLength;
    public static int shownHits;
    public static int shownAttempts;
    private static final int[] targetScores;
    private static final int[] trackSizes;
    private static byte[] trackOffsets;
    private static boolean minigameCleared;
    private static boolean endShown;
    private static int hitItemIndex;
    private static int trackEnd;
    public static int scrollIndex;
    public static int chestState;
    public static int lastHitCount;
    public static int lastScore;
    public static int scrollThresholdA;
    public static int scrollThresholdB;
    private static int pendingSound;
    private static Sprite font;
    private static boolean attackDone;
    public static Sprite[] sprites;
    public static int[] posX;
    public static int[] posY;

    /**
     * State 0 advances one tick, 1 paints, 2 sets up on entry, 3 releases on exit, and 4 pauses
     * and forces a header repaint. mode is compared with topScreen to tell whether this screen is
     * on top.
     */
    private void handleState(int state, int mode) {
        if (state == 0) {
            if (checkPendingBack()) return;
            if (mode != topScreen && exitPending && listShown) { dispatchCommand(mode - 1, 0); exitPending = false; }
            if (mode == topScreen) {
                if (needsRedraw2) dispatchCommand(mode - 1, 0);
                // Until listShown is set, each tick only pushes state 17 and returns.
                if (!listShown) { pushState(17); return; }
                if (questStage != 3) needsRedraw2 = true;
                // Stage 0 waits for the start key, 1 plays back, 3 takes input, 4 pauses on the
                // result and 5 shows the outcome.
                switch (questStage) {
                    case 0:
                        if ((keyState & 0x400020) != 0) questStage = 1;
                        break;
                    case 1:
                        animStep++;
                        // With soundOn2 set, key bit 0x400 ends the stage as cleared.
                        if (soundOn2 && (keyState & 0x400) != 0) { stageCleared = true; finishStage(); }
                        // Playback gives each note 12 ticks, so a 4-note track plays for 48 ticks
                        // before input opens.
                        if (animStep == trackLength * 12) { questStage = 3; animStep = stepIndex = 0; }
                        break;
                    case 3:
                        animStep++;
                        if (stepIndex < trackLength) {
                            int note = trackNotes[stepIndex];
                            if ((keyState & (1 << note)) != 0) { hitTally++; noteHit[stepIndex] = true; }
                            // Keys are bits 0 to 9, one per note. Any of them ends this step, and
                            // the lowest pressed bit is what gets shown for it.
                            if ((keyState & 1023) != 0) {
                                // index of the lowest key bit pressed
                                int j = 0, k = keyState;
                                while ((k & 1) == 0) { j++; k >>= 1; }
                                trackLevels[stepIndex] = (byte) (0 + j);
                                stepIndex++;
                            }
                        }
                        // A round ends when all notes are entered, or as soon as one entry misses,
                        // since hitTally then lags stepIndex. Only a fully correct round adds to
                        // hitCount.
                        if (stepIndex >= trackLength || hitTally < stepIndex) {
                            if (hitTally == trackLength) ++hitCount; else vibrate2();
                            ++questStage;
                            activeSprite.restart();
                            sprites[0].restart();
                            hitTally = animStep = 0;
                            if (stepIndex > trackLength) stepIndex = trackLength;
                        }
                        if (soundOn2 && (keyState & 0x400) != 0) { stageCleared = true; finishStage(); }
                        break;
                    case 4:
                        animStep++;
                        // After a 20-tick pause the next round replays the same stored notes with
                        // one more.
                        if (animStep == 20) {
                            questStage = 1;
                            animStep = 0;
                            attemptCount++;
                            int i = 0;
                            while (i < trackLength) { noteHit[i] = false; i++; }
                            stepIndex = 0;
                            // trackLength starts at 3 or 4 and grows each round. It must stay
                            // within the six slots allocated in initStageData.
                            trackLength++;
                            // At the round limit both counters are wound back one, so the header
                            // shows 3/3 rather than 4/3.
                            if (attemptCount >= waveLimits[difficulty]) {
                                attemptCount = waveLimits[difficulty] - 1;
                                trackLength--;
                                finishStage();
                                break;
                            }
                            // A failed round leaves hitCount below attemptCount and ends the
                            // stage. attemptCount is wound back for the same display reason.
                            if (hitCount < attemptCount) { finishStage(); --attemptCount; }
                        }
                        break;
                    case 5:
                        handleQueuedKeys();
                        if ((keyState & 0x408020) != 0) handleInput();
                        break;
                    default:
                        break;
                }
                // Key bit 0x4000 stops the track and opens state 27 in every stage except the
                // outcome stage.
                if (questStage != 5 && (keyState & 0x4000) != 0) { stopTrack(); pushState(27); return; }
            }
        } else if (state == 1) {
            int savedIdx;
            if (listShown) {
                dispatchCommand(mode - 1, 1);
                if (topScreen == mode) graphics.setClip(0, 167, 240, 153);
                graphics.setColor(545965); graphics.fillRect(0, 234, 240, 65);
                graphics.setColor(16777215);
                graphics.fillRect(0, 213, 240, 1);
                graphics.fillRect(0, 232, 240, 2);
                graphics.fillRect(0, 299, 240, 1);

                // debugMode here forces the header strip to repaint. It is cleared after every
                // paint, so the strip is redrawn only when a shown count changes or a handler
                // forces it.
                if (hitCount != shownHits) debugMode = true;
                if (attemptCount != shownAttempts) debugMode = true;
                if (debugMode) {
                    graphics.setColor(2065407); graphics.fillRect(0, 214, 240, 18);
                    font.drawString(graphics, new StringBuffer().append(readString(0, 65)).append(hitCount).toString(), 10, 221, 0, 0);
                    String hitStr = new StringBuffer().append(readString(0, 66)).append(waveLimits[difficulty]).toString();
                    font.drawString(graphics, hitStr, 120, 221, 0, 1);
                    String attStr = new StringBuffer().append(readString(0, 68)).append(attemptCount + 1).append("/").append(waveLimits[difficulty]).toString();
                    font.drawString(graphics, attStr, 230, 221, 0, 8);
                    shownHits = hitCount;
                    shownAttempts = attemptCount;
                }
                debugMode = false;

                int fi;
                switch (questStage) {
                    case 0: {
                        String str = readString(0, 59);
                        font.drawTextBox(graphics, str, 120, 259, 224, 35, 14, 3);
                        int px = 120, py = 291;
                        if ((animTick & 3) < 2 && mode == topScreen) {
                            font.drawTextBox(graphics, readString(0, 70), px, py, 224, 0, 0, 33);
                        }
                        break;
                    }
                    case 1:
                    case 3:
                    case 4: {
                        if (questStage == 1) font.drawTextBox(graphics, readString(0, 59), 120, 242, 224, 35, 14, 17);
                        else if (questStage == 3) font.drawTextBox(graphics, readString(0, 60), 120, 242, 224, 35, 14, 17);
                        // Centres the notes 25 px apart on x 120. For trackLength 4 this gives 120
                        // - 75 / 2 = 83, so the notes sit at 83, 108, 133 and 158.
                        int startX = 120 - (25 * (trackLength - 1) >> 1);
                        fi = 0;
                        int i2 = 0;
                        savedIdx = 0;
                        if (questStage == 1) {
                            // Playback shows only the current note, in its own slot. It blanks for
                            // the last 2 of its 12 ticks so repeated notes read as separate.
                            int sj = animStep / 12 + 1;
                            if (sj > trackLength) sj = trackLength;
                            fi = sj;
                            savedIdx = sj - 1;
                            startX += 25 * savedIdx;
                        } else if (questStage == 3) {
                            i2 = stepIndex;
                            if (i2 >= trackLength) i2 = trackLength;
                            fi = trackLength;
                        } else {
                            fi = stepIndex;
                        }
                        // Each note sets its own clip, so the caller's clip is saved here and
                        // restored after.
                        int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
                        boolean draw = questStage == 3 || (questStage == 4 && (animTick & 3) < 2) || (questStage == 1 && (animStep % 12) < 10);
                        if (draw) {
                            for (int nPos = savedIdx; nPos < fi; nPos++, startX += 25) {
                                graphics.setClip(0, 232, 240, 68);
                                byte noteIdx = trackNotes[nPos];
                                // Slots not yet entered show animation 10, one past the note range
                                // 0 to 9. Entered slots show what was pressed.
                                if (questStage == 3 && nPos >= i2) noteIdx = 10;
                                else if (questStage == 3 || questStage == 4) noteIdx = trackLevels[nPos];
                                listPanel.setAnimation(noteIdx);
                                // Palette 1 marks entered notes that missed. Playback, hits and
                                // empty slots use palette 0.
                                if (questStage == 1 || noteHit[nPos] || (questStage == 3 && nPos >= i2)) listPanel.image.palette = 0;
                                else listPanel.image.palette = 1;
                                listPanel.setPosition(startX, 266);
                                listPanel.draw(graphics);
                            }
                        }
                        int px = questStage == 3 ? i2 : fi;
                        if (questStage != 1 && px > 0) {
                            // The player animation is restarted only when it changes, since this
                            // runs on every paint.
                            if (noteHit[px - 1]) { if (sprites[0].animation != 16) { sprites[0].setAnimation(16); sprites[0].restart(); activeSprite.restart(); } }
                            else if (sprites[0].animation != 36) { sprites[0].setAnimation(36); sprites[0].restart(); activeSprite.restart(); }
                        } else if (sprites[0].animation != 2) { sprites[0].setAnimation(2); sprites[0].restart(); activeSprite.restart(); }
                        sprites[0].setFlag(1, false);
                        sprites[0].setFlag(1048576, true);
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        break;
                    }
                    case 5: {
                        String str = stageCleared ? readString(0, 62) : readString(0, 63);
                        font.drawString(graphics, str, 120, 266, 0, 3);
                        break;
                    }
                    default:
                        break;
                }
            }
            fillStatusBar(0);
            if (mode == topScreen) {
                graphics.setClip(0, 0, 240, 320);
                if (questStage == 5) drawSoftKeys(-1, 2);
                else drawSoftKeys(3, -1);
            }
        } else if (state == 2) {
            listShown = false;
            resetLevel2();
            pauseGame();
            resetInputState();
        } else if (state == 3) {
            // The arrays are rebuilt on the next entry through resetLevel2.
            if (listPanel != null) { listPanel.release(); listPanel = null; }
            resumeGame();
            trackNotes = null; trackLevels = null; noteHit = null;
            restoreUnitState(0); resetUnitCounters(0);
        } else if (state == 4) {
            pauseGame();
            debugMode = needsRedraw2 = true;
        }
    }

    private static void resetLevel2() {
        winFlag = loseFlag = false;
        hitCount = hitTally = attemptCount = 0;
        stageCleared = false;
        animStep = 0;
        currentLane = 1;
        stepIndex = 0;
        initStageData();
        questStage = 0;
        // -1 never equals the zeroed hitCount, so the first paint always draws the header.
        shownHits = -1;
        debugMode = needsRedraw2 = true;
        saveUnitState(0);
        posX[0] = animFrames[9][0]; posY[0] = animFrames[9][1];
        sprites[0].setAnimation(2);
        sprites[0].setFlag(1048576, true);
    }

    private static void finishStage() {
        // A stage already cleared through the 0x400 shortcut stays cleared. Otherwise hitCount
        // must reach waveLimits[difficulty].
        if (!stageCleared) stageCleared = hitCount >= waveLimits[difficulty];
        if (questStage == 0) completed = true;
        questStage = 5;
        sprites[0].setFlag(1048576, false);
        if (stageCleared) { winFlag = true; sprites[0].setAnimation(2); return; }
        loseFlag = true;
        sprites[0].setAnimation(26);
    }

    private static void initStageData() {
        trackNotes = new byte[6];
        trackLevels = new byte[6];
        noteHit = new boolean[6];
        // trackLengthTable has two entries, so difficulty must be 0 or 1 here.
        trackLength = trackLengthTable[difficulty];
        int i = 0;
        // All six notes are picked up front, so each longer round repeats the earlier ones and
        // adds one.
        while (i < 6) { trackNotes[i] = (byte) nextRandom(0, 9); noteHit[i] = false; i++; }
    }

    private void handleInput() {
        markAchievement(4, stageCleared);
        if (attackDone) { pushState(75); return; }
        popState();
        if (stageCleared) {
            // A negative value or 206 pushes no follow-up state. Any other value is kept in
            // pendingSound before state 51 is pushed.
            if (dialogState >= 0 && dialogState != 206) { pendingSound = dialogState; pushState(51); return; }
        } else if (battleTurn >= 0 && battleTurn != 206) { pendingSound = battleTurn; pushState(51); }
    }

    /**
     * Takes the same state and mode values as handleState.
     */
    private void handleMinigame(int state, int mode) {
        if (state == 0) {
            if (checkPendingBack()) return;
            if (mode == topScreen) {
                if (!endShown) { pushState(18); return; }
                // Stage 0 waits for the start key, 1 runs the scrolling track and 2 shows the
                // outcome.
                switch (chestState) {
                    case 0:
                        if ((keyState & 0x400020) != 0) chestState = 1;
                        break;
                    case 1:
                        // Reaching the target ends the run at once. The rest of this tick still
                        // runs with chestState already 2.
                        if (hitCount >= targetScores[difficulty]) finishMinigame();
                        animStep++;
                        if (phaseTimer >= 0) phaseTimer--;
                        // After a hit, phaseTimer counts down from 15. Once it falls below 11 the
                        // hit item becomes a gap and is no longer drawn.
                        if (phaseTimer < 11 && phaseTimer >= 0 && hitItemIndex != -1) { trackNotes[hitItemIndex] = -1; hitItemIndex = -1; }
                        // The scroll is at most 9 px per tick, less than the 48 px spacing. One
                        // step per tick therefore keeps scrollIndex on the first item not yet
                        // scrolled off the left edge.
                        if (scrollIndex * 48 < getScrollOffset()) scrollIndex++;
                        // At most five items are checked, 5 * 48 = 240 px, one screen width. The
                        // last track index is never checked or drawn.
                        int endIdx = Math.min(scrollIndex + 5, trackNotes.length - 1);
                        if ((keyState & 0x400020) != 0) {
                            for (int i = scrollIndex; i < endIdx; i++) {
                                int x = i * 48 - getScrollOffset();
                                if (i == hitItemIndex) continue;
                                int l = x + 11, r = x - 11;
                                int picType = trackNotes[i];
                                if (picType == -1) { l = x; r = x; }
                                // only items inside the hit window count
                                if (l <= 100 || r >= 114) continue;
                                if (picType >= 1 && picType <= 3) hitCount++;
                                else if (picType >= 4 && picType <= 6) { hitCount--; vibrate2(); }
                                if (picType != 0) { phaseTimer = 15; hitItemIndex = i; }
                                // Only the first item in the window takes a press. A neutral item
                                // 0 takes it without scoring.
                                break;
                            }
                        }
                        if (scrollIndex + 1 >= trackEnd) finishMinigame();
                        if (soundOn2 && (keyState & 0x400) != 0) { minigameCleared = true; finishMinigame(); }
                        break;
                    case 2:
                        handleQueuedKeys();
                        if ((keyState & 0x408020) != 0) {
                            markAchievement(5, minigameCleared);
                            if (attackDone) { pushState(75); break; }
                            popState();
                            if (minigameCleared) {
                                if (dialogState >= 0 && dialogState != 206) { pendingSound = dialogState; pushState(51); }
                                break;
                            }
                            if (battleTurn >= 0 && battleTurn != 206) { pendingSound = battleTurn; pushState(51); }
                        }
                        break;
                    default:
                        break;
                }
                if (chestState != 2 && (keyState & 0x4000) != 0) { stopTrack(); pushState(27); return; }
            }
        } else if (state == 1) {
            if (endShown) {
                if (topScreen == mode) graphics.setClip(0, 0, 240, 320);
                graphics.setColor(3165812); graphics.fillRect(0, 123, 240, 320);
                graphics.setColor(545965); graphics.fillRect(0, 22, 240, 100);
                graphics.setColor(16777215);
                graphics.fillRect(0, -1, 240, 1);
                graphics.fillRect(0, 20, 240, 2);
                graphics.fillRect(0, 122, 240, 1);
                if (hitCount != lastHitCount) debugMode = true;
                int curScore = computeScore();
                if (curScore != lastScore) debugMode = true;
                if (debugMode) {
                    graphics.setColor(2065407); graphics.fillRect(0, 0, 240, 20);
                    font.drawString(graphics, new StringBuffer().append(readString(0, 65)).append(" ").append(hitCount).toString(), 10, 8, 0, 0);
                    String targetStr = new StringBuffer().append(readString(0, 66)).append(" ").append(targetScores[difficulty]).toString();
                    font.drawString(graphics, targetStr, 120, 8, 0, 1);
                    String scoreStr = new StringBuffer().append(readString(0, 67)).append(" ").append(curScore).toString();
                    font.drawString(graphics, scoreStr, 230, 8, 0, 8);
                    lastHitCount = hitCount; lastScore = curScore;
                }
                debugMode = false;
                switch (chestState) {
                    case 0:
                        String str = readString(0, 61);
                        font.drawTextBox(graphics, str, 120, 37, 224, 0, 0, 1);
                        if ((animTick & 3) < 2 && mode == topScreen) {
                            font.drawTextBox(graphics, readString(0, 70), 120, 107, 224, 0, 0, 33);
                        }
                        break;
                    case 1:
                        int minigameEndIdx = Math.min(scrollIndex + 5, trackNotes.length - 1);
                        // small vertical bob of the items
                        int chestCode;
                        // Over animTick / 2 = 0, 1, 2, 3 the offset runs 0, -1, -2, -1.
                        if ((animTick / 2 & 1) == 1) chestCode = -1;
                        else if ((animTick / 2 & 3) == 2) chestCode = -2;
                        else chestCode = 0;
                        for (int i = scrollIndex; i < minigameEndIdx; i++) {
                            graphics.setClip(0, 22, 240, 80);
                            // While phaseTimer is positive the hit item's stored offset rises 5 px
                            // on every paint.
                            if (i == hitItemIndex && phaseTimer > 0) trackOffsets[i] -= 5;
                            int x = i * 48 - getScrollOffset();
                            int y = 70 + trackOffsets[i] + chestCode;
                            int picType = trackNotes[i];
                            if (picType != -1 && x > -11 && x < 251) {
                                if (picType >= 1 && picType <= 3) listPanel.image.palette = 0;
                                else if (picType == 0) listPanel.image.palette = 2;
                                else { picType -= 3; listPanel.image.palette = 1; }
                                listPanel.setAnimation(picType);
                                listPanel.setPosition(x, y);
                                listPanel.draw(graphics);
                            }
                        }
                        graphics.setClip(0, 22, 240, 80);
                        // The marker is always drawn below 7, including -1 when idle. From 7 up it
                        // shows only on even values, so it flickers after a hit.
                        if ((phaseTimer & 1) == 0 && phaseTimer >= 7 || phaseTimer < 7) {
                            // After a hit the marker dips and returns: 32, 36, 40, 44 for
                            // phaseTimer 15 to 12, then 48 at 11, then 44, 40, 36, 32 for 10 down
                            // to 7.
                            int blinkY = 32;
                            if (phaseTimer > 11) blinkY += (15 - phaseTimer) * 4;
                            else if (phaseTimer > 7) blinkY += (phaseTimer - 7) * 4;
                            graphics.setColor(16711680);
                            graphics.fillRect(104, blinkY, 7, 15);
                            int j = 7;
                            // Draws a downward triangle under the bar, 15 px wide at blinkY + 15,
                            // narrowing to a point at blinkY + 22.
                            while (j >= 0) { graphics.drawLine(107 - j, blinkY - 32 + 54 - j, 107 + j, blinkY - 32 + 54 - j); j--; }
                        }
                        break;
                    case 2:
                        String resultStr = minigameCleared ? readString(0, 62) : readString(0, 63);
                        font.drawString(graphics, resultStr, 120, 72, 0, 3);
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 22, 240, 320);
                sprites[0].setPosition(120, 260);
                if (chestState != 2) {
                    sprites[0].setFlag(1, false);
                    sprites[0].setFlag(1048576, true);
                    // Animation 35 holds while phaseTimer is 15 down to 10 after a hit. Otherwise
                    // animation 34 alternates its two frames every 5 ticks.
                    if (chestState == 1 && phaseTimer >= 10) sprites[0].setAnimation(35);
                    else { sprites[0].setAnimation(34); sprites[0].frame = animTick / 5 & 1; }
                    sprites[0].draw(graphics);
                }
                graphics.setClip(0, 0, 240, 320);
            }
            fillStatusBar(0);
            if (mode == topScreen) {
                graphics.setClip(0, 0, 240, 320);
                if (chestState == 2) drawSoftKeys(-1, 2);
                else drawSoftKeys(3, -1);
            }
        } else if (state == 2) {
            endShown = false;
            resetMinigame();
            pauseGame();
            resetInputState();
        } else if (state == 3) {
            if (listPanel != null) { listPanel.release(); listPanel = null; }
            resumeGame();
            trackNotes = null;
            restoreUnitState(0); resetUnitCounters(0);
        } else if (state == 4) {
            pauseGame();
            debugMode = true;
        }
    }

    private static void resetMinigame() {
        winFlag = loseFlag = false;
        phaseTimer = -1;
        hitCount = 0;
        minigameCleared = false;
        animStep = 0;
        currentLane = 1;
        scrollIndex = 0;
        hitItemIndex = -1;
        scrollThresholdA = 0;
        scrollThresholdA = 0;
        generateTrack();
        chestState = 0;
        // -1 never equals the zeroed hitCount, so the first paint always draws the header.
        lastHitCount = -1;
        debugMode = true;
    }

    private static void finishMinigame() {
        if (!minigameCleared) minigameCleared = hitCount >= targetScores[difficulty];
        if (chestState == 0) completed = true;
        chestState = 2;
        sprites[0].setFlag(1048576, false);
        if (minigameCleared) { winFlag = true; sprites[0].setAnimation(3); return; }
        loseFlag = true;
        sprites[0].setAnimation(26);
    }

    /**
     * Item codes are -1 gap, 0 neutral, 1 to 3 good (+1) and 4 to 6 bad (-1).
     */
    private static void generateTrack() {
        trackNotes = new byte[trackSizes[difficulty]];
        trackOffsets = new byte[trackNotes.length];
        // The track aims about 20% above the target, plus one. A target of 10 gives 10 * 6 / 5 + 1
        // = 13 good items.
        int avgScore = targetScores[difficulty] * 6 / 5 + 1;
        int i = 0;
        int groupSize = nextRandom(3, 5);
        int groupPos = 0;
        int count1 = 0;
        int tot1 = 0;
        // lead-in: two gaps, one neutral item, then three more gaps
        trackNotes[i++] = -1;
        trackNotes[i++] = -1;
        trackNotes[i++] = 0;
        int j = 0;
        while (j < 3) { trackNotes[i++] = -1; j++; }
        while (i < trackNotes.length) {
            trackNotes[i] = (byte) nextRandom(1, 6);
            trackOffsets[i] = (byte) (nextRandom(0, 10) - 5);
            if (groupPos == groupSize - 1) {
                if (count1 < groupSize - 2) trackNotes[i] = (byte) nextRandom(1, 3);
                else if (count1 > groupSize - 2) trackNotes[i] = (byte) nextRandom(4, 6);
                trackOffsets[i] = (byte) (nextRandom(0, 10) - 5);
            }
            // steer the running count of good items towards the target
            if (i > 6 && tot1 * (trackNotes.length - 5 - 1) / (i - 5 - 1) + 1 < avgScore) trackNotes[i] = (byte) nextRandom(1, 3);
            if (i > 6 && tot1 * (trackNotes.length - 5 - 1) / (i - 5 - 1) + 1 > avgScore + 1) trackNotes[i] = (byte) nextRandom(4, 6);
            if (trackNotes[i] >= 1 && trackNotes[i] <= 3) { count1++; tot1++; }
            i++;
            groupPos++;
            if (i >= trackNotes.length) trackEnd = i - 1; else trackEnd = i;
            // each group is closed by a gap
            if (groupPos >= groupSize && i < trackNotes.length) {
                trackNotes[i] = -1;
                i++;
                groupSize = nextRandom(3, 5);
                groupPos = 0;
                count1 = 0;
            }
        }
        // A and B are tick counts used by getScrollOffset. With trackEnd 30 the track is 1440 px.
        // A = 1440 / 18 = 80 ticks covers the first third at 6 px per tick. B = (960 + 80) / 7 =
        // 148 ticks, where the offset is 888 + 68 = 956, about two thirds.
        scrollThresholdA = trackEnd * 48 / 18;
        scrollThresholdB = trackEnd * 2 * 48 / 3 + scrollThresholdA;
        scrollThresholdB /= 7;
    }

    private static int getScrollOffset() {
        // Scrolls 6 px per tick, 7 past scrollThresholdA and 9 once also past scrollThresholdB, so
        // the track speeds up twice.
        int s = animStep * 6;
        if (scrollThresholdA < animStep) s += animStep - scrollThresholdA;
        if (scrollThresholdB < animStep) s += (animStep - scrollThresholdB) * 2;
        return s;
    }

    private int computeScore() {
        int off = getScrollOffset();
        int total = trackEnd * 48 - off;
        int weight = 0;
        if (off <= scrollThresholdB) {
            if (off <= scrollThresholdA) {
                int tailPart = (trackEnd * 48 - scrollThresholdB) * 100 / 8;
                int midPart = (scrollThresholdB - scrollThresholdA) * 100 / 7;
                int headPart = (scrollThresholdA - off) * 100 / 6;
                weight = tailPart + midPart + headPart;
            } else {
                weight = (trackEnd * 48 - scrollThresholdB) * 100 / 8 + (scrollThresholdB - off) * 100 / 7;
            }
        } else {
            weight = total * 100 / 8;
        }
        // Sums the distance left in each speed stretch divided by 6, 7 or 8, times 100, then
        // divides by 1400. With the offset past scrollThresholdB and 560 px left, 560 * 100 / 8 =
        // 7000 gives 5.
        return weight / 1400;
    }
}
