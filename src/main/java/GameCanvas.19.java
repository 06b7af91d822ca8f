import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int lastKey = -1;
    public static int frameCount;
    public static int stage;
    public static byte[][] animData;
    public static int startTime = (int) System.currentTimeMillis();
    private static Player musicPlayer = null;
    public static int keyState;
    public static int animTick;
    private Graphics graphics;
    public static int[] screenStack = new int[8];
    public static int stackDepth = 0;
    public boolean paused = false;
    public boolean needsRedraw3 = false;
    public static String[] dayLabels;
    public static String[] menuLabels;
    public static String[] itemNames;
    public static byte[] extraData;
    public static String[] hintTexts;
    public static String[] altItemNames;
    public static byte[] attackPower;
    public static short[] priceTable;
    public static Sprite hoverUnit;
    public static Sprite arrowSprite;
    private static Sprite iconSprite;
    public static int turnCount;
    private static Sprite[] actorCache;
    private static int buyStage;
    public static short[][] animFrames;
    public Image backgroundImage;
    private static Sprite bodySprite;
    public static boolean hideHud;
    public static int screenHeight = 320;
    public int cursorPos;
    public static boolean actionPending;
    public static boolean answerCorrect;
    public static boolean cancelRequested;
    public static boolean autoPlay;
    public static int lives;
    public static int gold;
    public static int bonusCount;
    public static int lastInput;
    public static int fuelLeft;
    public static boolean hintShown;
    public static int gearChangeCount;
    public static int keyScratch;
    public static int dialogState;
    public static int animateFrame;
    public static int alLevel;
    public static int cursorRow;
    public static int animTimer;
    public static String statusText;
    private static int pendingSound;
    public static Sprite itemIconSprite;
    public boolean exitFlag = false;
    public static int currentCell;
    private static int mapBorder;
    public static int hintTimer;
    private static int[] frameColors;
    private static Image[] frameImages;
    public static int baseX2;
    public static int bonusMark;
    public static int dayOfWeek;
    public static short recordCount;
    public static byte[][] itemTable;
    public static int[][] branchTable;
    public static int doneMask;
    public static byte branchState;
    public static byte activeSlot;
    public static byte activeIndex;
    public static byte dayPhase;
    public static int deadlineTime;
    public static int timerLimit;
    public static int lastEventTime;
    public static final int[] sinTable;
    public static Sprite softKeySprite;
    public static boolean dirtyA;
    public static boolean dirtyB;
    public static boolean busyFlag;
    public static int firstVisibleRow;
    public static int[] attempts;
    public static int[] cursorIndexB;
    public static String titleText;
    public static String[] menuItems;
    public String[] timeSuffixes;
    public static boolean allowRender;
    public static boolean posB;
    public static boolean dayDirty;
    public static boolean moneyDirty;
    public static boolean clipToSidebar;
    public static int lastMinute;
    public static int lastDay;
    public static short lastMoney;
    private static Sprite activeLabel;
    private static Sprite menuFont;
    private static Sprite headerFont;
    private static short gold3;
    private static int[] bestTimes;
    public static int availableCount;
    public static int currentLevel;
    public static byte[][] mapLinks;
    public static byte slotIndex;
    public static int[] assignedTimes;
    public static byte[] assignedSlot;

    private static void drawFrame(Graphics g, int x, int y, int h, int z) {
        // Half-widths in pixels at 8 per unit: h = 3 gives 24.
        int zz = h * 16 / 2;
        int aa = z * 16 / 2;
        g.setColor(0);
        // Clears the whole 240x320 screen before drawing; everything after this paints over
        // earlier layers.
        g.fillRect(0, 0, 240, 320);
        if (frameImages[0] != null) {
            drawTiledImage(g, frameImages[0], x - zz, y + 6 + mapBorder + 2, zz + aa,
                    (zz + aa) / 2);
        } else {
            fillBar(g, frameColors[0], x, y, zz, aa);
        }
        drawColorBars(g, 0, aa, x - zz - 6, y + 6 + mapBorder + zz / 2,
                6 + aa, true, false);
        drawColorBars(g, 0, zz, x + aa + 6 - 2, y + 6 + mapBorder + aa / 2,
                6 + zz, false, false);
        drawColorBars(g, frameColors[4], 6, x - 2, y, aa + 6, true, false);
        drawColorBars(g, frameColors[4], 6, x - 2, y, zz + 6, false, false);
        if (frameImages[2] != null) {
            drawTiledImageClip(g, frameImages[2], mapBorder, x, y + 6, aa, true, false);
        } else {
            drawBevel(g, frameColors[2], x, y, aa, true);
        }
        if (frameImages[1] != null) {
            drawTiledImageClip(g, frameImages[1], mapBorder, x - 2, y + 6, zz, false,
                    false);
        } else {
            drawBevel(g, frameColors[1], x, y, zz, false);
        }
        // Grey edge lines go on after the side faces so they sit on top of them.
        drawColorBars(g, 8421504, 2, x, y + 6 + mapBorder, aa, true, false);
        drawColorBars(g, 4210752, 2, x - 2, y + 6 + mapBorder, zz, false, false);
        drawColorBars(g, 8421504, 6, x - zz - 6, y + 6 + mapBorder + zz / 2,
                6 + aa, true, false);
        drawColorBars(g, 4210752, 6, x + aa + 6 - 2, y + 6 + mapBorder + aa
                / 2, 6 + zz, false, false);
        drawColorBars(g, frameColors[4], mapBorder + 2, x - zz - 6, y + 4 + zz / 2, 6,
                true, false);
        drawColorBars(g, frameColors[4], mapBorder + 2, x + aa, y + 6 + aa / 2, 6, true,
                true);
    }

    // Fill the base block below the frame when no image is loaded
    private static void fillBar(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x - w, 6 + mapBorder + 2 + y, w + h, (w + h) / 2);
    }

    // Plain-colour side bar used when no tile image is loaded
    private static void drawBevel(Graphics g, int color, int x, int y, int length, boolean leftSide) {
        drawColorBars(g, color, mapBorder, x - 2, y + 6, length, leftSide, false);
    }

    // Minutes since start: derive day of week and hour of day
    private static void setTime(int minute) {
        baseX2 = minute;
        // 10080 minutes per week and 1440 per day. For minute 10000 the day is 6 and the hour is
        // 1360 / 60 = 22.
        dayOfWeek = minute % 10080 / 1440;
        bonusMark = minute % 1440 / 60;
    }

    private static int absoluteMinute(int day, int minute) {
        // Day offset from the start of the current day. For baseX2 3000, day 1 and minute 720, the
        // result is (2 + 1) * 1440 + 720 = 5040.
        return (baseX2 / 1440 + day) * 1440 + minute;
    }

    private static int getDisplayHour(int minute, int mode) {
        int hour;
        // A minute of 0 or the current minute uses the cached hour in bonusMark.
        if (minute != 0 && minute != baseX2) {
            hour = minute % 1440 / 60;
        } else {
            hour = bonusMark;
        }

        if (mode == 0) {
            // Mode 0 gives a 12-hour clock, so hour 0 shows 12 and hour 13 shows 1. Mode 1 gives 1
            // for hours 12 and later.
            return hour % 12 == 0 ? 12 : hour % 12;
        } else {
            return hour >= 12 ? 1 : 0;
        }
    }

    private static String formatTime(int minute) {
        return twoDigits(getDisplayHour(minute, 0)) + ":" + twoDigits(minute % 60) + ampmSuffix(minute);
    }

    private static String twoDigits(int value) {
        // Builds digits from char code 48 ('0'), so the value must be 0 to 99; 7 gives "07".
        return value < 10 ? "" + "0" + (char) (48 + value) : "" + (char) (48 + value / 10) + (char) (48 + value % 10);
    }

    private static String ampmSuffix(int minute) {
        int suffixMode;
        return (suffixMode = getDisplayHour(minute, 1)) == 0 ? readString(0, 18) : readString(0, 19);
    }

    private static int getDayPeriod() {
        int hour;
        // Hours 6 to 8 give 0, 9 to 18 give 1, 19 and 20 give 2, and every other hour gives 3.
        return (hour = bonusMark) >= 6 && hour < 21 ? (hour < 9 ? 0 : (hour >= 19 ? 2 : 1)) : 3;
    }

    private static void loadSchedule() {
        byte[] tBytes = loadPage(2);
        int ptr = 0;
        // Big-endian record count, then per record 23 raw bytes and six big-endian ints, 47 bytes
        // each; 3 records need 2 + 3 * 47 = 143 bytes.
        recordCount = (short)(((tBytes[0] & 255) << 8) + (tBytes[1] & 255));
        ptr += 2;
        itemTable = new byte[recordCount][23];
        branchTable = new int[recordCount][6];

        for(int i = 0; i < recordCount; ++i) {
            System.arraycopy(tBytes, ptr, itemTable[i], 0, 23);
            ptr += 23;
            int col = 0;

            for(int s = 0; s < 6; ++s) {
                branchTable[i][col++] = ((tBytes[ptr + 0] & 255) << 24) + ((tBytes[ptr + 1] & 255) << 16) + ((tBytes[ptr + 2] & 255) << 8) + (tBytes[ptr + 3] & 255);
                ptr += 4;
            }
        }

        animData[2] = null;
    }

    private static void resetSchedule() {
            // All bits set marks every record as still open; finishEvent clears one bit per
            // finished record.
            doneMask = -1;
            lastEventTime = 0;
            branchState = 0;
            activeSlot = -1;
            dayPhase = 0;
    }

    // Picks the next scheduled event and advances the active one
    private static void updateSchedule() {
        if (branchState == 0 && allUnlocked() && availableCount > 0
                && (allVisited() || mapLinks[slotIndex].length == 0)) {
            int tries = 0;
            byte index = (byte)nextRandom(0, recordCount - 1);
            // Look for an event that is still open, not on the current level and not in conflict
            while ((doneMask & 1 << index) == 0 || itemTable[index][0] == currentLevel
                    || classifyLink(itemTable[index][0], itemTable[index][1]) != 0) {
                index = (byte)((index + 1) % recordCount);
                tries++;
                if (tries >= recordCount) {
                    index = -1;
                    break;
                }
            }

            if (index >= 0) {
                byte period;
                if ((period = itemTable[index][2]) == 2) {
                    period = (byte)nextRandom(0, 1);
                }

                int hour;
                if (period == 0) {
                    hour = nextRandom(12, 17);
                } else {
                    hour = nextRandom(18, 20);
                }

                int leadTime = branchTable[index][5];
                int eventTime;
                int untilEvent;
                // absoluteMinute(0, ...) is at most the start of today plus 1439, so the event
                // moves to the next day whenever it falls under the lead time away or less than a
                // full day ahead.
                if ((untilEvent = (eventTime = absoluteMinute(0, hour * 60)) - baseX2) < leadTime || eventTime < baseX2 + 1440) {
                    eventTime = absoluteMinute(1, hour * 60);
                }

                activeIndex = index;
                dayPhase = 0;
                deadlineTime = eventTime;
                // timerLimit is the deadline minus the record's lead time (column 5); reaching it
                // moves phase 0 to 1.
                timerLimit = eventTime - branchTable[index][5];
                branchState = 1;
            }
        }

        if (branchState == 1) {
            // The deadline window runs from deadlineTime - 30 to deadlineTime + 59; for deadline
            // 5040 that is minutes 5010 to 5099. Past it, phase 5 is forced unless the phase is
            // already 5 or higher.
            if (baseX2 >= deadlineTime + 60 && dayPhase < 5) {
                dayPhase = 5;
            } else if (baseX2 >= deadlineTime - 30 && baseX2 < deadlineTime + 60 && dayPhase < 7) {
                if (itemTable[activeIndex][1] == currentCell) {
                    byte eventId = itemTable[activeIndex][0];
                    assignedTimes[eventId] = branchTable[activeIndex][2];
                    assignedSlot[eventId] = activeIndex;
                }
            } else if (dayPhase == 2 && baseX2 >= deadlineTime - 60) {
                dayPhase = 3;
            } else if (dayPhase == 0 && baseX2 >= timerLimit) {
                dayPhase = 1;
            }
        }

        if ((cancelRequested || autoPlay) && branchState == 1) {
            if (pendingSound == branchTable[activeIndex][3]
                    || pendingSound == branchTable[activeIndex][2]
                    || pendingSound == bonusCount
                    || pendingSound == lastInput) {
                if (autoPlay && dayPhase == 7) {
                    finishEvent(answerCorrect ? 0 : 1);
                    return;
                }

                if (dayPhase == 6) {
                    finishEvent(2);
                }
            }
        }
    }

    private static void finishEvent(int outcome) {
        short eventId = (short)itemTable[activeIndex][0];
        if (outcome == 0) {
            byte[] values = new byte[4];
            byte[] levelData = new byte[9];

            for(int i = 0; i < 4; ++i) {
                // The four values come from the even bytes 15, 17, 19 and 21 of the record.
                values[i] = blendValue(i, itemTable[activeIndex][15 + (i << 1)], 0, -1);
            }

            for(int i = 1; i <= 6; ++i) {
                // Bytes 3, 5, ..., 13 of the record fill levelData[1..6]; levelData[0], [7] and
                // [8] stay 0.
                levelData[i] = itemTable[activeIndex][3 + (i - 1 << 1)];
            }

            setLevelData(values, levelData, 0);
            hintShown = true;
        }

        // Outcomes 0 and 1 record the finish time; outcome 2 only releases the slot.
        if (outcome == 0 || outcome == 1) {
            bestTimes[eventId] = baseX2;
        }

        assignedTimes[eventId] = -1;
        assignedSlot[eventId] = -1;
        lastEventTime = deadlineTime;
        doneMask &= ~(1 << activeIndex);
        branchState = 0;
        activeSlot = -1;
    }

    private static int getConflictState(int id, int cell) {
        // Outside the deadline window there is never a conflict. Inside it, 1 means this id at the
        // event's cell, and 2 means this id elsewhere or another id at the event's cell.
        if (branchState == 1 && baseX2 >= deadlineTime - 30 && baseX2 < deadlineTime + 60) {
            return id == itemTable[activeIndex][0]
                    ? (itemTable[activeIndex][1] == cell ? 1 : 2)
                    : (itemTable[activeIndex][1] == cell ? 2 : 0);
        } else {
            return 0;
        }
    }

    private static int getConflictingId(int id, int cell) {
        return branchState == 1 && baseX2 >= deadlineTime - 30 && baseX2 < deadlineTime + 60 && id != itemTable[activeIndex][0] && itemTable[activeIndex][1] == cell
               ? itemTable[activeIndex][0]
               : -1;
    }

    private static int sinDegrees(int degrees) {
        // Java % keeps the sign, so negative angles are shifted into 0..359; -30 becomes 330 and
        // reads sinTable[30].
        int x = degrees % 360;
        int y;
        if (x < 0) {
            x += 360;
        }

        // Quarter-wave lookup: sinTable must hold entries for 0 to 90 degrees.
        if (x <= 90) {
            y = sinTable[x];
        } else if (x <= 180) {
            y = -sinTable[180 - x];
        } else if (x <= 270) {
            y = -sinTable[x - 180];
        } else {
            y = sinTable[360 - x];
        }

        return y;
    }

    private void drawButtons(int leftIndex, int rightIndex, int statusColor) {
        if (statusColor >= 0) {
            fillStatusBar(statusColor);
        }

        // The first index is drawn at the right edge (x 237), the second at the left edge (x 3).
        if (leftIndex != -1) {
            drawIcon(leftIndex, 237, 316);
        }

        if (rightIndex != -1) {
            drawIcon(rightIndex, 3, 316);
        }
    }

    private void drawSoftKeys(int leftIcon, int rightIcon) {
            this.drawButtons(leftIcon, rightIcon, -1);
    }

    private void drawIcon(int frame, int x, int y) {
        softKeySprite.setFrame(frame);
        softKeySprite.setPosition(x, y);
        // Right-align icons placed at the right edge
        if (x == 237) {
            int frameWidth = softKeySprite.metrics.frameWidth(frame, 0);
            softKeySprite.setPosition(x - frameWidth, y);
        }

        softKeySprite.paint(this.graphics);
    }

    private void fillStatusBar(int col) {
        this.graphics.setColor(col);
        // Covers rows 300 to 320 of the screen.
        this.graphics.fillRect(0, 300, 240, 21);
    }

    private int navigate(int count, int slot) {
        return this.handleMenuNav(count, slot, 786452, 3146048, -1);
    }

    // Returns the chosen index, -1 on back, -2 while still navigating
    private int handleMenuNav(int count, int slot, int upMask, int downMask, int visibleRows) {
        dirtyA = false;
        dirtyB = false;
        // Stores the pre-move position in cursorIndexB so the caller can compare old and new rows.
        cursorIndexB[slot] = attempts[slot];
        // A visibleRows of -1 turns off scrolling; otherwise firstVisibleRow is kept so the cursor
        // stays inside the visible window.
        if (visibleRows != -1) {
            if (attempts[slot] < firstVisibleRow) {
                firstVisibleRow = attempts[slot];
            } else if (attempts[slot] >= firstVisibleRow + visibleRows) {
                firstVisibleRow = attempts[slot] - visibleRows + 1;
            }
        }

        if ((keyState & upMask) != 0) {
            dirtyA = true;
            --attempts[slot];
            if (visibleRows != -1 && attempts[slot] < firstVisibleRow) {
                firstVisibleRow = attempts[slot];
            }

            // Moving up from row 0 wraps to the last row, and the window scrolls to show it.
            if (attempts[slot] < 0) {
                attempts[slot] = count - 1;
                if (visibleRows != -1) {
                    firstVisibleRow = Math.max(attempts[slot] - visibleRows + 1, 0);
                }
            }
        } else if ((keyState & downMask) != 0) {
            dirtyB = true;
            ++attempts[slot];
            if (visibleRows != -1 && attempts[slot] >= firstVisibleRow + visibleRows) {
                firstVisibleRow = Math.max(attempts[slot] - visibleRows + 1, 0);
            }

            // Moving down past the last row wraps to row 0 and resets the window to the top.
            if (attempts[slot] >= count) {
                attempts[slot] = 0;
                if (visibleRows != -1) {
                    firstVisibleRow = 0;
                }
            }
        } else {
            // On screen 23 with animTimer 4 only one confirm bit is accepted; everywhere else a
            // wider mask is used.
            if (screenStack[stackDepth] == 23 && animTimer == 4 && (keyState & 32768) != 0
                    || (screenStack[stackDepth] != 23 || animTimer != 4) && (keyState & 4227104) != 0) {
                if (!busyFlag) {
                    if (screenStack[stackDepth] == 39 && buyStage == 0) {
                        stopTrack();
                    }

                    playSound(2, false);
                }

                return attempts[slot];
            }

            if ((keyState & 16384) != 0) {
                // Reads the screen below the top of the stack, so stackDepth must be at least 1
                // when back is pressed.
                if (screenStack[stackDepth - 1] == 1 && turnCount == 0) {
                    this.exitFlag = true;
                }

                return -1;
            }
        }

        return -2;
    }

    private void drawPanel(int x, int y, int w, int h) {
        this.graphics.setColor(16056319);
        this.graphics.fillRect(x, y, w, h);
        this.graphics.setColor(18568);
        this.graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        this.graphics.setColor(11862);
        // A 3-pixel shadow is offset to the bottom and right of the panel.
        this.graphics.fillRect(x + 3, y + h, w, 3);
        this.graphics.fillRect(x + w, y + 3, 3, h);
    }

    private void drawTitledPanel(int x, int y, int w, int h, String title) {
        this.graphics.setColor(16056319);
        // The 21-pixel title bar sits above the panel, which fills the remaining h - 21.
        this.graphics.fillRect(x, y, w, 21);
        this.graphics.setColor(2065407);
        this.graphics.fillRect(x + 1, y + 1, w - 2, 18);
        menuFont.drawString(this.graphics, title, x + 6, y + 1 + 9 + 1, 0, 2);
        this.drawPanel(x, y + 21, w, h - 21);
        this.graphics.setColor(11862);
        this.graphics.fillRect(x + 3, y + h, w, 3);
        this.graphics.fillRect(x + w, y + 3, 3, h);
    }

    private void drawPortrait(int x, int y) {
        this.graphics.setColor(0);
        this.graphics.fillRect(x, y, 95, 42);
        iconSprite.setFrame(2);
        iconSprite.setPosition(x + 47, y + 21);
        iconSprite.paint(this.graphics);
    }

    private void drawMenu() {
            int titleHeight = 0;
            if (titleText != null) {
                    int lineCount;
                    // The first drawWrapped call is used only for its line count; each wrapped
                    // line takes 14 pixels, plus 2.
                    titleHeight = (lineCount = menuFont.drawWrapped(this.graphics, titleText, 0, 0, 140, 0, 0, 65536)) * 14 + 2;
            }

            // Rows are 17 pixels apart and the box is centred on y 160. Three items with no title
            // give height 54 and top 133.
            int height = 20 + (menuItems.length - 1) * 17;
            if (titleText != null) {
                    height += titleHeight + 2;
            }

            int top;
            int rowY = top = 160 - (height >> 1);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(45, rowY - 1, 150, height);
            if (titleText != null) {
                    this.graphics.setColor(2065407);
                    this.graphics.fillRect(46, ++rowY - 1, 148, titleHeight + 2);
                    menuFont.drawWrapped(this.graphics, titleText, 120, rowY + (titleHeight >> 1) + 1,
                                    140, 0, 14, 3);
                    rowY += titleHeight + 2;
            } else {
                    ++rowY;
            }

            this.graphics.setColor(545965);
            this.graphics.fillRect(46, rowY, 148, (menuItems.length - 1) * 17 + 16 + 1);
            rowY += 8;

            for (int i = 0; i < menuItems.length; ++i) {
                    // Highlights the row whose index equals the cursor stored at the current stack
                    // depth.
                    if (i == attempts[stackDepth]) {
                            this.graphics.setColor(15818778);
                            this.graphics.fillRect(46, rowY - 8, 148, 17);
                            iconSprite.setFrame(5);
                            iconSprite.setPosition(55, rowY - 8 + 3);
                            iconSprite.setFlag(1, true);
                            iconSprite.paint(this.graphics);
                            iconSprite.setFlag(1, false);
                    }

                    menuFont.drawString(this.graphics, menuItems[i], 120, rowY + 2, 0, 3);
                    rowY += 17;
            }

            this.graphics.setColor(12636);
            this.graphics.fillRect(47, top + height - 1, 150, 2);
            this.graphics.fillRect(195, top + 2, 2, height - 2);
    }

    private void drawItemIcon(int frame, int x, int y) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(x, y, 26, 26);
            this.graphics.setColor(2065407);
            this.graphics.fillRect(x + 1, y + 1, 24, 24);
            itemIconSprite.setFrame(frame);
            itemIconSprite.setPosition(x + 13 - 1, y + 13 - 1);
            itemIconSprite.paint(this.graphics);
    }

    private void drawScreen(String title, boolean fillBody) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, 240, 320);
            this.drawPortrait(0, 0);
            headerFont.drawWrapped(this.graphics, title, 238, 42, 140, 0, 0, 40);
            // The clip keeps hoverUnit inside the 45-pixel side strip; the full screen clip is
            // restored right after.
            this.graphics.setClip(0, 45, 45, 252);
            hoverUnit.setPosition(0, 45);
            hoverUnit.paint(this.graphics);
            this.graphics.setClip(0, 0, 240, 320);
            if (fillBody) {
                    this.graphics.setColor(545965);
                    this.graphics.fillRect(48, 45, 192, 252);
            }
    }

    // Same layout as drawScreen, with a plain-coloured side strip
    private void drawHeaderScreen(String title, boolean fillBody) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, 240, 320);
            this.drawPortrait(0, 0);
            headerFont.drawWrapped(this.graphics, title, 238, 42, 140, 0, 0, 40);
            this.graphics.setColor(15818778);
            this.graphics.fillRect(0, 45, 45, 252);
            if (fillBody) {
                    this.graphics.setColor(545965);
                    this.graphics.fillRect(48, 45, 192, 252);
            }
    }

    private void drawSideList(int height) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(195, 45, 3, height);
            this.graphics.setClip(198, 45, 45, height);
            hoverUnit.setPosition(198, 45);
            hoverUnit.paint(this.graphics);
            this.graphics.setClip(0, 0, 240, 320);
    }

    // Footer with the blinking label
    private void drawLevelFooter() {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 305, 75, 16);
            this.drawBlinkingLabel(activeLabel, animTick, 37, 313, 0, 3);
    }

    // Draws the label followed by 0-3 animated dots
    private void drawBlinkingLabel(Sprite label, int tick, int x, int y, int style, int anchor) {
            // Built lazily on first use; entries 1 to 4 hold zero to three dots.
            if (this.timeSuffixes == null) {
                    this.timeSuffixes = new String[5];
                    this.timeSuffixes[0] = readString(0, 16);
                    this.timeSuffixes[1] = "";
                    this.timeSuffixes[2] = ".";
                    this.timeSuffixes[3] = "..";
                    this.timeSuffixes[4] = "...";
            }

            // Centred mode measures only the base text, so the dots grow to the right without
            // moving it. The anchor is changed so the already adjusted x is used as the left edge.
            if ((anchor & 1) != 0) {
                    label.measure(this.timeSuffixes[0]);
                    label.drawString(this.graphics, this.timeSuffixes[0] +
                                    this.timeSuffixes[1 + (tick & 3)],
                                    x - (label.metrics.width >> 1), y, style, (anchor | 4) & -2);
                    return;
            }

            // Right-aligned mode measures the text with all three dots, so the base text stays in
            // place while the dots change.
            label.measure(this.timeSuffixes[0] + this.timeSuffixes[4]);
            label.drawString(this.graphics, this.timeSuffixes[0] +
                            this.timeSuffixes[1 + (tick & 3)],
                            x - label.metrics.width, y, style, (anchor | 4) & -9);
    }

    private void drawHud(boolean danger) {
        // The clip is saved here but only restored when clipToSidebar was set.
        int oldCLipX = this.graphics.getClipX();
        int oldCLipY = this.graphics.getClipY();
        int oldCLipWidth = this.graphics.getClipWidth();
        int oldCLipHeight = this.graphics.getClipHeight();
        if (clipToSidebar) {
            this.graphics.setClip(177, 0, 63, 320);
        }

        int offsetY = 0;
        // In danger mode the bar moves up 40 pixels to the top of the screen and the portrait
        // block is skipped.
        if (danger) {
            offsetY = 40;
        }

        if ((allowRender || posB) && !danger) {
            this.drawPortrait(-12, -2);
            iconSprite.setFrame(6);
            iconSprite.setPosition(74, 0);
            iconSprite.paint(this.graphics);
            this.graphics.setColor(1835521);
            this.graphics.fillRect(74, 0, 96, 22);
            this.graphics.setColor(15864646);
            this.graphics.fillRect(74, 22, 96, 9);
            this.graphics.setColor(16672009);
            this.graphics.fillRect(74, 31, 96, 9);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(72, 0, 2, 63);
        }

        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 40 - offsetY, 240, 23);
        this.graphics.setColor(545965);
        this.graphics.fillRect(2, 42 - offsetY, 236, 19);
        this.drawShadowedText(formatTime(baseX2), 6, 49 - offsetY, 0);
        // Stores what was just drawn and clears the dirty flags, so later changes to time, day or
        // money can be detected.
        lastMinute = baseX2;
        posB = false;
        this.drawShadowedText(dayLabels[dayOfWeek], 60, 49 - offsetY, 0);
        lastDay = dayOfWeek;
        dayDirty = false;
        this.drawShadowedText("$" + gold3, 234, 49 - offsetY, 8);
        lastMoney = gold3;
        moneyDirty = false;
        // Soft keys and the body sprite are drawn only on screen 9 while the HUD is not hidden.
        if (!hideHud && screenStack[stackDepth] == 9) {
            if (actionPending) {
                bodySprite.setFrame(1);
                bodySprite.paint(this.graphics);
                bodySprite.update();
                if (hintTimer > 0) {
                    this.drawSoftKeys(-1, 2);
                }
            } else if (hintTimer > 0) {
                this.drawSoftKeys(3, 2);
            } else {
                this.drawSoftKeys(3, -1);
            }
        }

        allowRender = false;
        if (clipToSidebar) {
            this.graphics.setClip(oldCLipX, oldCLipY, oldCLipWidth, oldCLipHeight);
            clipToSidebar = false;
        }
    }
}
