import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int currentMode;
    public static int previousMode;
    public static short[][] shortTables = new short[8][];
    public static int randomSeed = (int) System.currentTimeMillis();
    public static int tickCount;
    private Graphics graphics;
    public static int keyFlags;
    public static int stateDepth = 0;
    public static byte[] dataBytes;
    public static String[] stringTable;
    public static String[] itemNames;
    public static short[] cellOffsets;
    private static String[] labels;
    private static boolean needsRedraw;
    public static int scrollValue;
    private static Sprite backdrop;
    public static short[] unitStates;
    public static int bonusPoints2;
    public static String caption;
    public static int selectedIndex = 0;
    public static boolean cancelRequested;
    public static int visitState;
    public static int targetX;
    public static int targetY;
    public static byte[] inventory = new byte[6];
    public static int spawnX;
    public static int spawnY;
    public static int nextCell;
    public static boolean busy;
    private static byte[] spriteSizes;
    private static boolean gameWon = false;
    private static int confirmTarget;
    private static boolean flagMirror;
    public static int stageNumber;
    public static int comboCount = 0;
    public static boolean flushFlag;
    public static int abilityLevel;
    public static boolean flagJ;
    public static boolean moveRequested;
    public static int[] levelCounts = new int[7];
    public static boolean dialogOpen = false;
    public static boolean flagL;
    public static boolean showMap;
    public static int lastKey;
    public static int heldKeys;
    public static int pressedKeys;
    public static int queuedACount;
    public static byte[] queuedA;
    public static int queuedBCount;
    public static byte[] queuedB;
    private static Sprite currentSprite;
    private static Sprite[] cardSprites;
    private static String[] lines;
    private static int offsetY;
    private static int sizeY;
    private static int padding;
    private static int maxLineWidth;
    private static boolean hasLabels;
    private static int pendingSound;
    public static boolean animating;
    public static short delayShort;
    public static boolean lockFlag;
    public static boolean messagesReady;
    public static boolean scriptFinished;
    public static boolean hasKeys;
    public static int lastUnitType;
    public static int menuPhase;
    public static Sprite iconLayer;
    public static int menuKind;
    public static int menuCount;
    public static String message;
    public static int chosenItem;
    public static boolean inMenu;
    public static int currentCell;
    public static int[][] branchTable;
    public static byte branchState;
    public static byte activeIndex;
    public static boolean busyFlag;
    public static int[] attempts;
    public static String titleText;
    public static String[] menuItems;
    private static Sprite activeLabel;
    private static Sprite font;
    private static short gold3;
    public static int ownedMask;
    public static int currentLevel;
    private static boolean boldFlag;
    private static boolean fadeActive;
    public static Sprite[] sprites;
    public static int[] posX;
    public static int[] posY;
    public static int[] lastScrollX;
    public static int[] lastScrollY;
    public static int[] speed;
    public static int[] animIndex;

    // Splits text into lines separated by '_', inserting breaks so that a line fits
    // maxLineWidth and a box holds at most four lines; "[Q" tags are rewritten in place.
    private void wrapText(String text) {
        text.length();
        int line = 1;
        int lineSpace = 0;
        int wordLen = 1;
        int lastBreak = 0;
        int wordCount = 0;
        boolean bracket = false;
        int tagStart = -1;
        resetLayout();

        for (int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            // Tag contents up to ']' are skipped, so markup takes no width.
            if (bracket) {
                bracket = ch != ']';
            } else {
                switch (ch) {
                case ' ':
                    // A space before '?', '!' or '.', or a space as the last character, is
                    // measured as an ordinary glyph and never becomes a break point. The
                    // punctuation therefore stays with the preceding word.
                    if (index < text.length() - 1 && text.charAt(index + 1) != '?' && text.charAt(index + 1) != '!' && text.charAt(index + 1) != '.') {
                        if (wordCount + lineSpace < maxLineWidth) {
                            // Each finished word adds its width, plus 5 for the space, plus the
                            // font spacing.
                            lineSpace += wordCount + 5 + activeLabel.glyphs.spacing;
                        } else {
                            lineSpace = wordCount + 5 + activeLabel.glyphs.spacing;
                            // wordLen counts lines in the current box. A '_' is inserted before
                            // the overflowing word only when it would become the fifth line.
                            if (++wordLen > 4 && lastBreak < text.length()) {
                                text = text.substring(0, lastBreak) + "_" + text.substring(lastBreak);
                                wordLen = 1;
                                ++line;
                                // The '_' went in at lastBreak, at or before index, so the current
                                // character moved one place right. This keeps index on it.
                                ++index;
                            }
                        }

                        wordCount = 0;
                        lastBreak = index + 1;
                        continue;
                    }
                    wordCount += activeLabel.charWidth(ch) + activeLabel.glyphs.spacing;
                    continue;
                case ':':
                    if (tagStart >= 0) {
                        if (wordCount + lineSpace >= maxLineWidth) {
                            lineSpace = wordCount + 5 + activeLabel.glyphs.spacing;
                            if (++wordLen > 4 && lastBreak < text.length()) {
                                text = text.substring(0, lastBreak) + "_" + text.substring(lastBreak);
                                wordLen = 1;
                                ++line;
                            }

                            wordCount = 0;
                        }

                        int o = text.lastIndexOf('_', index);
                        if (o > tagStart) {
                            String prefix = "";
                            if (tagStart > 0) {
                                prefix = prefix + text.substring(0, tagStart);
                            }

                            // Prompt lines before the tag's last '_' are moved in front of the
                            // tag, so only the final prompt line stays inside [Q. With tagStart 0,
                            // "[QAb_Cd:yes:no]" becomes "Ab_[QCd:yes:no]". The length is
                            // unchanged, so index still points at the ':'.
                            text = prefix + text.substring(tagStart + 2, o + 1) + '[' + 'Q' + text.substring(o + 1, index) + text.substring(index, text.length());
                            tagStart = -1;
                        }

                        // Jumps to the closing ']' so the option texts add no width. The loop's
                        // ++index then resumes after the tag.
                        index = text.indexOf(']', index);
                        continue;
                    }

                    break;
                case '[':
                    if (text.charAt(index + 1) == 'Q') {
                        // Records where the [Q tag starts and skips the 'Q'. The prompt is then
                        // measured like plain text instead of being hidden as tag contents.
                        tagStart = index++;
                        continue;
                    }
                    bracket = true;
                    // placeSprite always sets maxLineWidth to 136 whatever the target, so text
                    // after a portrait tag wraps at the narrower width. [PC goes back to the full
                    // width.
                    if (text.charAt(index + 1) == 'P') {
                        if (text.charAt(index + 2) == 'C') {
                            resetLayout();
                            continue;
                        }
                        placeSprite();
                    }
                    continue;
                case '_':
                    if (wordCount + lineSpace >= maxLineWidth && ++wordLen > 4 && lastBreak < text.length()) {
                        text = text.substring(0, lastBreak) + "_" + text.substring(lastBreak);
                        ++line;
                        ++index;
                    }

                    wordCount = 0;
                    lastBreak = index + 1;
                    // Every '_' in the final text, whether present or inserted, adds to line. line
                    // therefore ends as one more than the number of '_', and the split below
                    // relies on that count.
                    ++line;
                    lineSpace = 0;
                    wordLen = 1;
                    continue;
                default:
                    break;
                }

                wordCount += activeLabel.charWidth(ch) + activeLabel.glyphs.spacing;
            }
        }

        if (wordCount + lineSpace >= maxLineWidth && ++wordLen > 4 && lastBreak < text.length()) {
            text = text.substring(0, lastBreak) + "_" + text.substring(lastBreak);
            ++line;
        }

        lines = new String[line];
        line = 0;

        int br;
        // The pieces between '_' fill lines in order, and the part after the last '_' becomes the
        // final line.
        for (lastBreak = 0; (br = text.indexOf('_', lastBreak)) != -1; lastBreak = br + 1) {
            lines[line++] = text.substring(lastBreak, br);
        }

        lines[line] = text.substring(lastBreak);
    }

    // Collects the portraits and items that the markup in the text will need.
    private static void scanMarkup(String text) {
        int length = text.length();

        // Each '[' is read together with the next two characters, so a tag cut short at the end of
        // the text throws.
        for (int i = 0; i < length; ++i) {
            char cur;
            if ((cur = text.charAt(i)) == '[') {
                switch (text.charAt(i + 1)) {
                case 'K':
                    hasKeys = true;
                    break;
                case 'N': {
                    // The digit after [N selects the slot. Only slots without a sprite are queued,
                    // and repeats are not filtered here.
                    int level = text.charAt(i + 2) - 48;
                    if (sprites[level] == null) {
                        queuedB[queuedBCount++] = (byte) level;
                    }
                    break;
                }
                case 'P': {
                    char kind;
                    // [PC carries no portrait. 'V' stands for lastUnitType and digit 0 for
                    // currentLevel, the same mapping expandTags uses for confirmTarget.
                    if ((kind = text.charAt(i + 2)) != 'C') {
                        int level;
                        if (kind == 'V') {
                            level = lastUnitType;
                        } else if ((level = kind - 48) == 0) {
                            level = currentLevel;
                        }
                        if (cardSprites[level] == null) {
                            boolean lev = true;

                            // A portrait is queued only once even if several tags name it.
                            for (int k = 0; k < queuedACount; ++k) {
                                if (queuedA[k] == level) {
                                    lev = false;
                                    break;
                                }
                            }

                            if (lev) {
                                queuedA[queuedACount++] = (byte) level;
                            }
                        }
                    }
                    break;
                }
                case 'l': {
                    int level;
                    // Scanning stops at the first [l naming another cell, so portraits and items
                    // after it are not queued. This matches expandTags, which drops everything
                    // once it reaches such a tag.
                    if ((level = text.charAt(i + 2) - 48) != currentCell) {
                        return;
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    // Runs the commands in the bracketed tags and returns the remaining plain text.
    private String expandTags(String text) {
        String result = "";
        int length = text.length();

        for (int index = 0; index < length; ++index) {
            char cur;
            if ((cur = text.charAt(index)) == '[') {
                // Every '[' needs a matching ']'. Otherwise indexOf returns -1 and substring
                // throws.
                int end = text.indexOf(']', index);
                String tag = text.substring(index, end + 1);
                // Scanning continues after the tag. Characters outside tags are copied to the
                // result one at a time.
                index = end;
                int frame;
                int x;
                int y;
                switch (cur = tag.charAt(1)) {
                // Format is [A<slot><'y' or other><frame>], where 'y' flips the sprite. Snapping
                // the position to the last target ends any move in progress.
                case 'A':
                    frame = tag.charAt(2) - 48;
                    boolean flipped = tag.charAt(3) == 'y';
                    x = Integer.parseInt(tag.substring(4, tag.length() - 1));
                    posX[frame] = lastScrollX[frame];
                    posY[frame] = lastScrollY[frame];
                    if (sprites[frame] != null) {
                        sprites[frame].setMode(1, flipped);
                        sprites[frame].setFrame(x);
                    }
                    break;
                case 'D':
                    delayShort = Short.parseShort(tag.substring(2, tag.length() - 1));
                    break;
                case 'E':
                    transitionUnit(tag.charAt(2) - 48, 2);
                    break;
                case 'F':
                    boldFlag = false;
                    fadeActive = true;
                    resetFade();
                    break;
                // Format is [G<n>?<xxx><yyy>...]. The fourth character is not read, and x and y
                // are fixed three-digit fields.
                case 'G':
                    frame = tag.charAt(2) - 48;
                    targetX = Integer.parseInt(tag.substring(4, 7));
                    targetY = Integer.parseInt(tag.substring(7, 10));
                    // The spawn point follows the target only when branchState is 1 and
                    // pendingSound matches the third column of the active branch row.
                    if (branchState == 1 && pendingSound == branchTable[activeIndex][2]) {
                        spawnX = targetX;
                        spawnY = targetY;
                    }

                    popState();
                    moveRequested = true;
                    abilityLevel = frame;
                    // For abilities 2, 3 and 4, visitState takes the slot's previous inventory
                    // value before the slot is marked 1.
                    if (abilityLevel == 4 || abilityLevel == 2 || abilityLevel == 3) {
                        visitState = inventory[abilityLevel];
                        inventory[abilityLevel] = 1;
                    } else if (abilityLevel == 1 || pendingSound == 205) {
                        visitState = 0;
                    } else {
                        visitState = 1;
                    }
                    break;
                case 'H':
                    frame = tag.charAt(2) - 48;
                    sprites[frame].setMode(65536, true);
                    break;
                // Format is [M<slot><xxx><yyy><type><frame>]. The old target becomes the start
                // position and the new x and y become the target.
                case 'M':
                    frame = tag.charAt(2) - 48;
                    String xText = tag.substring(3, 6);
                    String yText = tag.substring(6, 9);
                    x = Integer.parseInt(xText);
                    y = Integer.parseInt(yText);
                    int moveType = tag.charAt(9) - 48;
                    int frameIndex = Integer.parseInt(tag.substring(10, tag.length() - 1));
                    posX[frame] = lastScrollX[frame];
                    posY[frame] = lastScrollY[frame];
                    lastScrollX[frame] = x;
                    lastScrollY[frame] = y;
                    // Type 0 places the sprite at once. Any other type starts a move at speed 2
                    // and stores the frame in animIndex.
                    switch (moveType) {
                    case 0:
                        posX[frame] = lastScrollX[frame];
                        posY[frame] = lastScrollY[frame];
                        sprites[frame].setPosition(posX[frame], posY[frame]);
                        sprites[frame].setFrame(frameIndex);
                        break;
                    default:
                        sprites[frame].setMode(1, false);
                        speed[frame] = 2;
                        animIndex[frame] = frameIndex;
                    }
                    break;
                case 'N':
                    // While lockFlag is set, [N and [P tags are ignored.
                    if (lockFlag) {
                        break;
                    }
                    gameWon = true;
                    break;
                case 'P': {
                    if (lockFlag) {
                        break;
                    }
                    char kind;
                    if ((kind = tag.charAt(2)) == 'C') {
                        resetLayout();
                        break;
                    }
                    if (kind == 'V') {
                        confirmTarget = lastUnitType;
                    } else {
                        confirmTarget = kind - 48;
                        if (confirmTarget == 0) {
                            confirmTarget = currentLevel;
                        }
                    }

                    flagMirror = tag.charAt(3) == '>';
                    placeSprite();
                    break;
                }
                // Format is [Q<prompt>:<first>:<second>]. Only the prompt is returned and any text
                // after the tag is dropped. The cursor for this state starts on the first option.
                case 'Q':
                    int start = tag.indexOf(":");
                    String normal = tag.substring(2, start);
                    end = start + 1;
                    start = tag.indexOf(":", end);
                    String firstOption = tag.substring(end, start);
                    String secondOption = tag.substring(start + 1, tag.length() - 1);
                    menuItems = new String[2];
                    menuItems[0] = firstOption;
                    menuItems[1] = secondOption;
                    hasLabels = true;
                    attempts[stateDepth] = 0;
                    titleText = null;
                    return normal;
                case 'e':
                    animating = false;
                    cancelRequested = true;
                    break;
                case 'f':
                    boldFlag = true;
                    fadeActive = true;
                    resetFade();
                    break;
                case 'h':
                    frame = tag.charAt(2) - 48;
                    sprites[frame].setMode(65536, false);
                    break;
                // A [l naming another cell records pendingSound for that cell, pops this state and
                // returns empty. All text is discarded and no later tag in the string runs.
                case 'l':
                    frame = tag.charAt(2) - 48;
                    if (frame != currentCell) {
                        if (currentCell != frame) {
                            nextCell = frame;
                            flagJ = false;
                            dialogOpen = false;
                        }

                        levelCounts[frame] = pendingSound;
                        busy = true;
                        popState();
                        return "";
                    }
                    break;
                case 'm':
                    switch (x = Integer.parseInt(tag.substring(2, tag.length() - 1))) {
                    case 0:
                        flagL = true;
                        break;
                    case 1:
                        showMap = true;
                        break;
                    case 2:
                        resetStack(71);
                        break;
                    default:
                        break;
                    }
                    break;
                // Format is [z<digit><caption>]. The digit goes to bonusPoints2 before state 34 is
                // pushed.
                case 'z':
                    bonusPoints2 = tag.charAt(2) - 48;
                    caption = tag.substring(3, tag.length() - 1);
                    pushState(34);
                    break;
                default:
                    break;
                }
            } else {
                result = result + cur;
            }
        }

        return result;
    }

    private static void createSprite(int index, boolean flag) {
        if (cardSprites[index] != null) {
            return;
        }
        // Only slots 1 to 8 are ever created. An existing sprite is kept as is, and flag has no
        // effect on it.
        if (index > 0 && index < 9) {
            cardSprites[index] = new Sprite(spriteSizes[index], flag);
        }
    }

    // Places the speaker portrait on the chosen side and narrows the text area beside it.
    private static void placeSprite() {
        currentSprite = cardSprites[confirmTarget];
        sizeY = 210;
        maxLineWidth = 136;
        // Mirrored, text starts at padding 4 and, with width 136, ends at 140, left of the
        // portraits at x 144. Otherwise text starts at 100 and ends at 236, and portraits sit at x
        // 96 or 0.
        if (flagMirror) {
            offsetY = 0;
            padding = 4;
            if (currentSprite != null) {
                // Targets 4 and 7 use the other x and the opposite flip from the rest. A null
                // sprite or any other target leaves the portrait where it was, but the narrower
                // layout still applies.
                if (confirmTarget == 1) {
                    currentSprite.setPosition(144, 320);
                    currentSprite.setMode(1, false);
                    return;
                } else if (confirmTarget == 4) {
                    currentSprite.setPosition(240, 320);
                    currentSprite.setMode(1, true);
                    return;
                } else if (confirmTarget == 6) {
                    currentSprite.setPosition(144, 320);
                    currentSprite.setMode(1, false);
                    return;
                } else if (confirmTarget == 3) {
                    currentSprite.setPosition(144, 320);
                    currentSprite.setMode(1, false);
                    return;
                } else if (confirmTarget == 2) {
                    currentSprite.setPosition(144, 320);
                    currentSprite.setMode(1, false);
                    return;
                } else if (confirmTarget == 8) {
                    currentSprite.setPosition(144, 320);
                    currentSprite.setMode(1, false);
                    return;
                } else if (confirmTarget == 7) {
                    currentSprite.setPosition(240, 320);
                    currentSprite.setMode(1, true);
                    return;
                } else if (confirmTarget == 5) {
                    currentSprite.setPosition(144, 320);
                    currentSprite.setMode(1, false);
                    return;
                }
            }
        } else {
            offsetY = 30;
            padding = 100;
            if (currentSprite != null) {
                if (confirmTarget == 1) {
                    currentSprite.setPosition(96, 320);
                    currentSprite.setMode(1, true);
                    return;
                } else if (confirmTarget == 4) {
                    currentSprite.setPosition(0, 320);
                    currentSprite.setMode(1, false);
                    return;
                } else if (confirmTarget == 6) {
                    currentSprite.setPosition(96, 320);
                    currentSprite.setMode(1, true);
                    return;
                } else if (confirmTarget == 3) {
                    currentSprite.setPosition(96, 320);
                    currentSprite.setMode(1, true);
                    return;
                } else if (confirmTarget == 2) {
                    currentSprite.setPosition(96, 320);
                    currentSprite.setMode(1, true);
                    return;
                } else if (confirmTarget == 8) {
                    currentSprite.setPosition(96, 320);
                    currentSprite.setMode(1, true);
                    return;
                } else if (confirmTarget == 7) {
                    currentSprite.setPosition(0, 320);
                    currentSprite.setMode(1, false);
                    return;
                } else if (confirmTarget == 5) {
                    currentSprite.setPosition(96, 320);
                    currentSprite.setMode(1, true);
                    return;
                }
            }
        }

    }

    /**
     * Full-width layout without a portrait: 232 is 240 minus 4 of padding on each side.
     */
    private static void resetLayout() {
        offsetY = 0;
        sizeY = 240;
        padding = 4;
        maxLineWidth = 232;
        currentSprite = null;
    }

    /**
     * With nonActive false, the portrait for currentLevel is kept. With true, every slot is
     * released.
     */
    private static void releaseSprites(boolean nonActive) {
        for (int i = 0; i < cardSprites.length; ++i) {
            if (cardSprites[i] != null && (nonActive || i != currentLevel) && cardSprites[i] != null) {
                cardSprites[i].release();
                cardSprites[i] = null;
            }
        }

    }

    /**
     * Type 0 updates and 1 draws. Type 2 restarts the phases, 3 resets input and 4 pauses.
     */
    private void onAction(int type, int index) {
        if (type == 0) {
            // States below this one run first. Only the topmost state (index == stateDepth)
            // advances the phases.
            dispatchCommand(index - 1, 0);
            if (index == stateDepth) {
                switch (menuPhase) {
                case 0:
                    if (hasKeys) {
                        for (int i = 0; i < 9; ++i) {
                            // Slot 0 and units whose assets are still queued are skipped.
                            if (hasUnitFlag(i, 2) && i != 0 && !isQueued(i)) {
                                transitionUnit(i, 2);
                            }
                        }
                    }

                    System.gc();
                    ++menuPhase;
                    break;
                case 1:
                    // One portrait per update: the last queued target goes into confirmTarget and
                    // state 11 is pushed. The phase stays at 1 until the queue is empty.
                    if (queuedACount > 0) {
                        confirmTarget = queuedA[queuedACount - 1];
                        --queuedACount;
                        pushState(11);
                    } else {
                        ++menuPhase;
                    }
                    break;
                case 2:
                    // All item entries are handed over in one pass, then state 12 is pushed once.
                    if (queuedBCount > 0) {
                        for (int j = 0; j < queuedBCount; ++j) {
                            addUniqueItem(queuedB[j]);
                        }

                        queuedBCount = 0;
                        flushFlag = true;
                        pushState(12);
                    }

                    ++menuPhase;
                    break;
                // Reached only after phases 0 to 2, so every queued asset has been handled before
                // the script is marked finished and this state pops.
                case 3:
                    resetLayout();
                    messagesReady = true;
                    scriptFinished = true;
                    popState();
                    break;
                default:
                    break;
                }
            }
        } else if (type == 1) {
            // Lower states draw first, so the top state's footer is painted over them.
            dispatchCommand(index - 1, 1);
            if (index == stateDepth) {
                drawLevelFooter();
            }
        } else if (type == 2) {
            menuPhase = 0;
        } else if (type == 3) {
            resetInputState();
        } else if (type == 4) {
            pauseGame();
        }

    }

    /**
     * True if the level is waiting in either queue.
     */
    private static boolean isQueued(int level) {
        for (int i = 0; i < queuedACount; ++i) {
            if (queuedA[i] == level) {
                return true;
            }
        }

        for (int i = 0; i < queuedBCount; ++i) {
            if (queuedB[i] == level) {
                return true;
            }
        }

        return false;
    }

    private void onEvent(int type, int index) {
        int selected;
        if (type == 0) {
            dispatchCommand(index - 1, 0);
            if (index == stateDepth) {
                if (!inMenu) {
                    pushState(54);
                } else {
                    boolean savedBusy = busyFlag;
                    // busyFlag is forced on only for the navigation call and restored right after.
                    busyFlag = true;
                    // -1 means back. Other negative values change nothing.
                    selected = handleMenuNav(menuCount, index, 262148, 2097408, -1);
                    busyFlag = savedBusy;
                    if (selected == -1) {
                        // Back from the list (kind 0) leaves the state. Back from the confirm
                        // prompt (kind 1) returns to the list.
                        switch (menuKind) {
                        case 0:
                            popState();
                            break;
                        case 1:
                            setStatusText(0);
                            break;
                        default:
                            break;
                        }

                        needsRedraw = true;
                    } else if (selected >= 0) {
                        switch (menuKind) {
                        case 0:
                            chosenItem = selected;
                            // ownedMask holds one bit per item, so item indices must stay below 32
                            // because Java takes the shift count mod 32. Ownership is checked
                            // before price.
                            if ((ownedMask & 1 << chosenItem) != 0) {
                                message = readString(0, 39);
                            } else if (gold3 < cellOffsets[chosenItem]) {
                                message = readString(0, 41);
                            } else {
                                playSound(2, false);
                                setStatusText(1);
                            }
                            break;
                        // On the confirm prompt, option 0 buys and option 1 cancels. Gold was
                        // checked when the item was picked from the list.
                        case 1:
                            playSound(2, false);
                            switch (selected) {
                            case 0:
                                ownedMask |= 1 << chosenItem;
                                setEnergy(gold3 + -cellOffsets[chosenItem]);
                                setStatusText(0);
                                message = readString(0, 42);
                                break;
                            case 1:
                                setStatusText(0);
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }

                        needsRedraw = true;
                    }
                }
            }
        } else if (type == 4) {
            // Forces a full repaint when drawing resumes after the pause.
            needsRedraw = true;
            pauseGame();
        } else if (type == 1) {
            if (index == stateDepth) {
                // The static panel is repainted only when needsRedraw is set. The rows below are
                // redrawn every frame.
                if (needsRedraw) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    backdrop.setPosition(0, 0);
                    backdrop.draw(graphics);
                    cardSprites[7].setPosition(0, 110);
                    cardSprites[7].draw(graphics);
                    graphics.setColor(545965);
                    graphics.fillRect(0, 112, 240, 188);
                    graphics.setColor(0);
                    graphics.fillRect(96, 0, 143, 1);
                    graphics.fillRect(96, 92, 143, 1);
                    graphics.fillRect(96, 0, 1, 92);
                    graphics.fillRect(239, 0, 1, 93);
                    activeLabel.drawTextAligned(graphics, message, 104, 8, 127, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.fillRect(96, 93, 144, 18);
                    String goldText = readString(0, 43) + " $" + gold3;
                    font.drawString(graphics, goldText, 234, 99, 0, 8);
                    drawCommandBar(0, 2, 0);
                    needsRedraw = false;
                }

                // Rows start at y 118 and step by 36, each with a 30-pixel bar. Row 4 spans 262 to
                // 292, inside the panel that ends at 300.
                selected = 118;

                for (int k = 0; k < menuCount; ++k) {
                    // attempts[index] holds the highlighted row for this state.
                    if (k == attempts[index]) {
                        graphics.setColor(15818778);
                    } else {
                        graphics.setColor(3765949);
                    }

                    graphics.fillRect(0, selected, 240, 30);
                    switch (menuKind) {
                    case 0:
                        drawItemIcon(k, 10, selected + 2);
                        // Owned items use the other font and a fixed label in place of the price.
                        if ((ownedMask & 1 << k) != 0) {
                            activeLabel.drawString(graphics, itemNames[k], 46, selected + 6, 0, 0);
                            activeLabel.drawString(graphics, readString(0, 44), 46, selected + 18, 0, 0);
                        } else {
                            font.drawString(graphics, itemNames[k], 46, selected + 6, 0, 0);
                            font.drawString(graphics, "$" + cellOffsets[k], 46, selected + 18, 0, 0);
                        }
                        break;
                    case 1:
                        String label = labels[k];
                        font.drawString(graphics, label, 16, selected + 15, 0, 2);
                        break;
                    default:
                        break;
                    }

                    selected += 36;
                }
            }
        } else if (type == 2) {
            setStatusText(0);
            inMenu = false;
            needsRedraw = true;
            pauseGame();
            resetInputState();
        } else if (type == 3) {
            // Only the portrait for currentLevel is kept when leaving.
            releaseSprites(false);
            if (backdrop != null) {
                backdrop.release();
                backdrop = null;
            }

            if (iconLayer != null) {
                iconLayer.release();
                iconLayer = null;
            }

            resumeGame();
        }

    }
}
