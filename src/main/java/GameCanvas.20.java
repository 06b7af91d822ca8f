import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// This class handles the view - what the user sees and interacts with
public final class GameCanvas extends Canvas implements Runnable
{
    public static int keyCode;
    public static int keyState;
    private static boolean soundOn;
    private static boolean vibrationOn;
    public static int frameCounter;
    private Graphics graphics;
    public static boolean paused;
    /**
     * A stack of screen ids at most 8 deep; screenIndex points at the current screen.
     */
    public static int[] screenStack = new int[8];
    public static int screenIndex = 0;
    public String title;
    public String message;
    public Sprite backgroundSprite;
    private static byte[] statPairs;
    public static byte[][] initialStats;
    public static byte[] tileData;
    public static String[] texts;
    public static byte[] mapData;
    public static int[] colors;
    public static byte[][] eventData;
    public static short[] timeTable;
    public static short[][][] animationFrames;
    public static int[] positions;
    public static byte[][] chapterData;
    private static Sprite statIcons;
    private static Sprite skillIcons;
    public static boolean hintsDisabled;
    private static Sprite[] characterSprites;
    public static byte[] activityLevels;
    public static short[] activityDurations;
    public static byte[][] activityStatGains;
    public Graphics offscreenGraphics;
    public Sprite cursor;
    public static boolean gameStarted;
    public static int screenHeight = 320;
    public static boolean introShown;
    public static boolean hintModal;
    public static boolean hintVisible;
    public static boolean hintForced;
    public static boolean saveRequested;
    public static int fadeTimer;
    public static byte[] counters = new byte[6];
    public static int offsetX;
    public static int offsetY;
    public static int scrollPosition;
    private static byte[][] initialSkills;
    private static int selectedTarget;
    /**
     * Nine skills, each with six history bytes; stored and restored in full by saveGame and
     * loadGame.
     */
    private static byte[][] skillHistory = new byte[9][6];
    public static int eventCounter;
    public static int pendingEvent;
    public static boolean statsChanged;
    public static int nextEventTime;
    public static boolean eventTriggered;
    public static int eventId;
    public static int shownActivity;
    public static int eventStep;
    public static boolean questActive;
    public static boolean questDone;
    public static int dayCount;
    public static int menuIndex;
    public static int selectedRow = -1;
    public static int selectedColumn = -1;
    public static int selectedItem = -1;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static int animationTimer;
    public static int menuScroll;
    public static int menuCount;
    public static int volume;
    public static int replayIndex;
    public static boolean capWarningsEnabled;
    public static Sprite[] placeSprites;
    public static int characterIndex;
    public static boolean firstTurn;
    public static byte[][] menuEntries;
    public static int currentTime;
    public static int savedTime;
    public static int completedMask;
    public static byte jobId;
    public static byte jobIndex;
    public static byte courseIndex;
    public static byte status;
    public static int income;
    public static int expenses;
    public static int savings;
    private static Sprite fontShadow;
    private static Sprite fontWhite;
    private static Sprite fontAlt;
    private static Sprite fontNegative;
    private static Sprite fontPositive;
    private static Sprite fontLarge;
    private static short[] stats;
    private static short cash;
    private static byte[] visitedAreas;
    private static byte[] hintsShown;
    private static byte[] skills;
    private static int[] skillTimes;
    private static byte[] skillLosses;
    public static int score;
    public static int bonusCount;
    public static int cappedSkill;
    public static int[][] eventQueue;
    public static int eventQueueSize;
    public static int chapter;
    public static byte roomCount;
    public static byte startRoom;
    public static int[][] roomTriggers;
    public static byte[][][] roomActions;
    public static byte[][] roomLinks;
    public static int[] roomFlags;
    public static byte[] roomX;
    public static byte[] roomY;
    public static byte[][] roomItems;
    public static byte currentRoom;
    public static boolean[] goals;
    public static boolean roomEventDone;
    public static int roomEvent;
    public static boolean roomVisited;
    public static byte[][] inventory;
    public static int playTime;
    public static int[] pointX;
    public static int[] pointY;
    public static int turnCount;

    // Draws the info panel of a menu entry: its name, duration and the stat/skill changes it gives
    private void drawActivityInfo(int entry)
    {
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 62, 1, 51);
        this.graphics.fillRect(239, 62, 1, 51);
        this.graphics.fillRect(0, 62, 240, 1);
        this.graphics.fillRect(0, 112, 240, 1);
        this.graphics.setColor(2065407);
        this.graphics.fillRect(1, 63, 238, 20);
        this.graphics.setColor(545965);
        this.graphics.fillRect(1, 82, 238, 30);
        byte activity = menuEntries[entry][0];
        byte skill = menuEntries[entry][2];
        fontWhite.drawString(this.graphics, getEntryName(entry), 4, 70, 0, 0);
        // The duration is hidden only for activity 0 combined with skill 7.
        if (activity != 0 || skill != 7)
        {
            // Duration is in minutes; 135 shows as 2 hours and 15, 65 as 1 and 05, with the
            // separator string between.
            int hours = activityDurations[activity] / 60;
            int minutes = activityDurations[activity] % 60;
            if (hours > 0 || minutes > 0)
            {
                fontWhite.drawString(this.graphics,
                        new StringBuffer().append(hours).append(getString(0, 20)).append(minutes < 10 ? "0" : "").append(minutes).toString(),
                        236, 70, 0, 8);
            }
        }
        // This count must use the same conditions as the drawing code below, or the row is
        // centered for a different number of icons.
        int iconCount = 0;
        int extraStat = getExtraStat(activity);
        for (int stat = 0; stat < 4; stat++)
        {
            byte gain;
            if ((gain = getStatGain(stat, activityStatGains[activity][stat], activityLevels[activity], activity)) != 0)
            {
                iconCount++;
            }
        }
        if (extraStat != 0)
        {
            iconCount++;
        }
        if (activity == 12)
        {
            iconCount++;
        }
        // Center the row of icons horizontally
        int x = 122 - (37 * iconCount >> 1);
        for (int stat = 0; stat < 4; stat++)
        {
            byte gain;
            byte adjustedGain = adjustStatGain(gain = getStatGain(stat, activityStatGains[activity][stat], activityLevels[activity], activity), stat);
            if (gain != 0)
            {
                statIcons.setFrame(5 + stat);
                statIcons.setPosition(x, 97);
                statIcons.paint(this.graphics);
                x += statIcons.getFrameWidth(5 + stat) / 2 + 5;
                Sprite font = fontPositive;
                if (adjustedGain < 0)
                {
                    font = fontNegative;
                }
                String text = new StringBuffer().append(adjustedGain > 0 ? "+" : "").append(adjustedGain).toString();
                font.drawString(this.graphics, text, x, 100, 0, 2);
                x += 32;
            }
        }
        if (extraStat != 0)
        {
            short extraGain = getExtraGain(extraStat);
            statIcons.setFrame(9);
            statIcons.setPosition(x, 97);
            statIcons.paint(this.graphics);
            x += statIcons.getFrameWidth(9) / 2 + 5;
            Sprite font = fontPositive;
            if (extraGain < 0)
            {
                font = fontNegative;
            }
            String text = new StringBuffer().append(extraGain > 0 ? "+" : "").append(extraGain).toString();
            font.drawString(this.graphics, text, x, 100, 0, 2);
            x += 32;
        }
        if (activity == 12)
        {
            byte skillGain = getSkillGain(5, activityLevels[activity]);
            byte[] statGains = new byte[4];
            for (int stat = 0; stat < 4; stat++)
            {
                statGains[stat] = getStatGain(stat, activityStatGains[12][stat], activityLevels[12], 12);
            }
            byte firstStat = statPairs[(skill << 1) + 0];
            byte secondStat = statPairs[(skill << 1) + 1];
            byte weakerStat;
            if (stats[firstStat] + statGains[firstStat] < stats[secondStat] + statGains[secondStat])
            {
                weakerStat = firstStat;
            }
            else
            {
                weakerStat = secondStat;
            }
            // A skill cannot grow beyond the weaker of its two stats
            byte excess;
            // A skill at 0 or below is never reduced here, matching getSkillCap, which never caps
            // below the current value.
            if ((excess = (byte) (skills[skill] - stats[weakerStat] - statGains[weakerStat] + skillGain)) > 0 && skills[skill] > 0)
            {
                skillGain -= excess;
            }
            byte adjustedGain = adjustSkillGain(skillGain, skill);
            // Skill icon frames start at skill 1, so skill here must be at least 1.
            skillIcons.setFrame(skill - 1);
            skillIcons.setPosition(x, 97);
            skillIcons.paint(this.graphics);
            int textX = x + (statIcons.getFrameWidth(9) / 2 + 5);
            Sprite font = fontPositive;
            if (adjustedGain < 0)
            {
                font = fontNegative;
            }
            String text = new StringBuffer().append(adjustedGain > 0 ? "+" : "").append(adjustedGain).toString();
            font.drawString(this.graphics, text, textX, 100, 0, 2);
        }
        // Records which activity the panel last showed.
        shownActivity = activity;
    }

    // Draws the cursor over the place or point that a menu entry refers to
    private void drawCursor(int entry)
    {
        if (entry >= 0)
        {
            byte targetType = menuEntries[entry][1];
            byte target = menuEntries[entry][2];
            if (targetType == 1)
            {
                Sprite place = placeSprites[target];
                cursor.setPosition(place.x + place.offsetX, place.y + place.offsetY);
            }
            else if (targetType == 0)
            {
                // Point targets get the cursor 25 px above the point; place targets use the
                // sprite's own offset.
                cursor.setPosition(pointX[target] + 0, pointY[target] - 25);
            }
            // Type -1 means the entry has nothing to point at and no cursor is drawn.
            if (targetType != -1)
            {
                cursor.update();
                cursor.paint(graphics);
            }
        }
    }

    private static void loadFonts()
    {
        Sprite.sharedData = loadResource(1);
        fontWhite = createFont(2, 1, 7, 1, 5, null, true);
        // fontShadow and fontAlt reuse fontWhite's sheet and differ only by style.
        fontShadow = createFont(2, 0, 7, 1, 5, fontWhite.sheet, true);
        fontAlt = createFont(2, 2, 7, 1, 5, fontWhite.sheet, false);
        fontNegative = createFont(3, 1, 7, 1, 5, null, true);
        fontPositive = createFont(3, 0, 7, 1, 5, fontNegative.sheet, true);
        // Prepared only after both fontNegative and fontPositive have built their palettes on this
        // sheet.
        fontNegative.sheet.prepare();
        fontLarge = createFont(4, 0, 8, 0, 5, null, true);
        fontLarge.sheet.prepare();
    }

    private void drawShadowText(String text, int x, int y, int anchor)
    {
        // The shadow is drawn first, 1 px down and right, so the white text covers it.
        fontShadow.drawString(graphics, text, x + 1, y + 1, 0, anchor);
        fontWhite.drawString(graphics, text, x, y, 0, anchor);
    }

    // Creates a font sprite, loading its sheet unless a shared one is given
    private static Sprite createFont(int resourceId, int style, int lineHeight, int letterSpacing, int spaceWidth, SpriteSheet sharedSheet, boolean buildPalette)
    {
        Sprite sprite;
        (sprite = new Sprite()).sheet = new SpriteSheet();
        if (sharedSheet == null)
        {
            sprite.sheet.load(resourceId, (short[][]) null);
        }
        else
        {
            // The sheet allocated above is discarded when a shared one is passed.
            sprite.sheet = sharedSheet;
        }
        sprite.style = style;
        if (buildPalette)
        {
            // The palette is built for this font's style on the sheet, so fonts sharing a sheet
            // each add their own.
            sprite.sheet.createPalette(style, 0, -1, -1);
        }
        // On a shared sheet these values apply to every font using that sheet, so the last font
        // created sets them for all.
        sprite.sheet.lineHeight = lineHeight;
        sprite.sheet.letterSpacing = letterSpacing;
        sprite.sheet.spaceWidth = spaceWidth;
        return sprite;
    }

    private static void newGame()
    {
        gameStarted = true;
        // Stats are set before skills because each skill's cap is taken from its weaker stat.
        for (int stat = 0; stat < 4; stat++)
        {
            setStat(stat, initialStats[chapter - 1][stat]);
        }
        setSkill(0, 15);
        // Clearing the skill first matters because getSkillCap keeps the current value as a floor;
        // a leftover value from a previous game would raise the cap.
        for (int skill = 1; skill < 9; skill++)
        {
            skills[skill] = 0;
            setSkill(skill, initialSkills[chapter - 1][skill - 1]);
            skillTimes[skill] = currentTime;
        }
        dayCount = 0;
        setCash(15);
        // The first event time falls between 1 and 720.
        nextEventTime = randomBetween(1, 720);
        eventTriggered = false;
        eventCounter = 0;
        score = 0;
        eventId = -1;
        questActive = false;
        questDone = false;
        eventStep = 0;
        bonusCount = 0;
        for (int index = 0; index < counters.length; index++)
        {
            counters[index] = 0;
        }
        firstTurn = true;
        turnCount = 0;
        resetPlayer();
        resetJobs();
        resetEvents();
        // Cleared after setSkill calls above, which may have set it while capWarningsEnabled was
        // on.
        cappedSkill = -1;
        pendingEvent = -1;
    }

    private static void setStat(int stat, int value)
    {
        // Stats are kept in 0..99.
        stats[stat] = (short) Math.min(Math.max(value, 0), 99);
    }

    // Returns the lower of the two stats that a skill depends on
    private static int getWeakerStat(int skill)
    {
        byte firstStat = statPairs[(skill << 1) + 0];
        byte secondStat = statPairs[(skill << 1) + 1];
        byte weakerStat;
        if (stats[firstStat] < stats[secondStat])
        {
            weakerStat = firstStat;
        }
        else
        {
            weakerStat = secondStat;
        }
        return weakerStat;
    }

    /**
     * The cap is the weaker stat, or the skill itself if already higher, so a skill above its
     * stats is kept but cannot rise. Example: stat 8, skill 10 gives cap 10; asking for 12 leaves
     * 10, asking for 7 gives 7.
     */
    private static int getSkillCap(int skill)
    {
        // Ties between the two stats resolve to the second stat through getWeakerStat.
        return Math.max(stats[getWeakerStat(skill)], skills[skill]);
    }

    // Sets a skill within its cap, remembering losses and which skill hit its cap
    private static void setSkill(int skill, int value)
    {
        byte oldValue = skills[skill];
        int wanted = value - oldValue;
        skills[skill] = (byte) Math.min(Math.max(value, -99), getSkillCap(skill));
        int change;
        if ((change = skills[skill] - oldValue) < 0)
        {
            skillLosses[skill] = (byte) change;
        }
        // Flags a skill whose requested gain was partly or fully blocked by the cap, e.g. wanted
        // +5 but got +2, unless it is already at 99.
        if (capWarningsEnabled && Math.abs(change) < Math.abs(wanted) && wanted > 0 && skills[skill] < 99)
        {
            cappedSkill = skill;
        }
    }

    private static void setCash(int value)
    {
        // Cash is kept in 0..9999.
        cash = (short) Math.min(Math.max(value, 0), 9999);
    }

    private static boolean isTargetBusy(int target)
    {
        // On screen 26 only the selected target counts as busy; screens 51 and 52 make every
        // target busy.
        if (screenStack[screenIndex] == 26 && selectedTarget == target || screenStack[screenIndex] == 51 || screenStack[screenIndex] == 52)
        {
            return true;
        }
        return false;
    }

    private static boolean allAreasVisited()
    {
        for (int area = 0; area < 7; area++)
        {
            if (visitedAreas[area] == 0)
            {
                return false;
            }
        }
        return true;
    }

    private static int countVisitedAreas()
    {
        int count = 0;
        for (int area = 0; area < 7; area++)
        {
            // Only the value 1 is counted, while allAreasVisited treats any nonzero value as
            // visited.
            if (visitedAreas[area] == 1)
            {
                count++;
            }
        }
        return count;
    }

    private static void showHint(int hint, boolean modal)
    {
        hintModal = modal;
        hintVisible = true;
        // A forced hint is shown without being marked, so it can appear again later.
        if (!hintForced)
        {
            hintsShown[hint] = 1;
        }
    }

    private static void queueEvent(int type, int target, int action)
    {
        int[] event;
        (event = new int[3])[0] = type;
        event[1] = target;
        event[2] = action;
        // No bounds check: callers must keep eventQueueSize below eventQueue.length.
        eventQueue[eventQueueSize] = event;
        eventQueueSize++;
    }

    // Takes the first queued event and applies its effect
    private static int[] pollEvent()
    {
        // Returns null when the queue is empty, otherwise the removed [type, target, action]
        // entry.
        int[] event = null;
        if (eventQueueSize > 0)
        {
            event = eventQueue[0];
            // Entries shift down one slot so index 0 stays the oldest; the last old slot keeps its
            // reference but lies beyond eventQueueSize.
            for (int index = 0; index < eventQueueSize - 1; index++)
            {
                eventQueue[index] = eventQueue[index + 1];
            }
            eventQueueSize--;
            switch (event[2])
            {
                case 1:
                    {
                        int skill = event[1];
                        if (skills[skill] > 0)
                        {
                            // A loss of 3, limited to the current level so the skill does not go
                            // below 0; a skill at 2 loses 2.
                            int loss = -3;
                            if (skills[skill] < 3)
                            {
                                loss = -skills[skill];
                            }
                            byte[] skillChanges;
                            (skillChanges = new byte[9])[skill] = (byte) loss;
                            applyChanges(null, skillChanges, 0);
                            statsChanged = true;
                        }
                        break;
                    }
                case 2:
                    applyChanges(null, null, 40);
                    statsChanged = true;
                    break;
                default:
                    break;
            }
        }
        return event;
    }

    private static boolean hasSavedGame()
    {
        try
        {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore("TheOC", false)).getRecord(1);
            DataInputStream stream;
            (stream = new DataInputStream(new ByteArrayInputStream(record))).readByte();
            store.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Read order must mirror saveGame field for field; the chapter byte comes first because
     * loadChapter and newGame need it before any other field is applied.
     */
    private static void loadGame()
    {
        try
        {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore("TheOC", false)).getRecord(1);
            store.closeRecordStore();
            DataInputStream stream;
            chapter = (stream = new DataInputStream(new ByteArrayInputStream(record))).readByte();
            loadChapter();
            // newGame resets every field to chapter defaults, so anything not stored in the record
            // keeps its new-game value and the reads below overwrite the rest.
            newGame();
            setTime(stream.readInt());
            characterIndex = stream.readByte();
            readShorts(stream, stats);
            cash = stream.readShort();
            stream.read(skills);
            stream.read(activityLevels);
            readInts(stream, skillTimes);
            for (int skill = 0; skill < 9; skill++)
            {
                for (int index = 0; index < 6; index++)
                {
                    skillHistory[skill][index] = stream.readByte();
                }
            }
            stream.read(skillLosses);
            score = stream.readInt();
            completedMask = stream.readInt();
            jobId = stream.readByte();
            jobIndex = stream.readByte();
            courseIndex = stream.readByte();
            status = stream.readByte();
            income = stream.readInt();
            expenses = stream.readInt();
            savings = stream.readInt();
            currentRoom = stream.readByte();
            // Must follow the currentRoom read; loadChapter already entered room 0, and this moves
            // to the saved room.
            enterRoom(currentRoom);
            readBooleans(stream, goals);
            roomEventDone = stream.readBoolean();
            roomVisited = stream.readBoolean();
            nextEventTime = stream.readInt();
            introShown = stream.readBoolean();
            stream.read(visitedAreas);
            eventTriggered = stream.readBoolean();
            eventId = stream.readInt();
            eventStep = stream.readInt();
            questActive = stream.readBoolean();
            questDone = stream.readBoolean();
            bonusCount = stream.readInt();
            stream.read(counters);
            for (int slot = 0; slot < 4; slot++)
            {
                stream.read(inventory[slot]);
            }
            playTime = stream.readInt();
            return;
        }
        catch (Exception e)
        {
            // Any error ends the load quietly; fields read before the error keep their loaded
            // values and the rest keep newGame's.
            return;
        }
    }

    private static void saveGame()
    {
        saveRequested = false;
        // Nothing is saved while replayIndex is set, but saveRequested is cleared first either
        // way, so a pending request is dropped rather than retried.
        if (replayIndex != -1)
        {
            return;
        }
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(4096);
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream(stream)).writeByte(chapter);
            // When the current job's bit is set in completedMask with status 7, savedTime is
            // stored in place of currentTime.
            if (jobIndex != -1 && status == 7 && (completedMask & 1 << jobIndex) != 0)
            {
                dataStream.writeInt(savedTime);
            }
            else
            {
                dataStream.writeInt(currentTime);
            }
            dataStream.writeByte(characterIndex);
            writeShorts(dataStream, stats);
            dataStream.writeShort(cash);
            dataStream.write(skills);
            dataStream.write(activityLevels);
            writeInts(dataStream, skillTimes);
            for (int skill = 0; skill < 9; skill++)
            {
                for (int index = 0; index < 6; index++)
                {
                    dataStream.write(skillHistory[skill][index]);
                }
            }
            dataStream.write(skillLosses);
            dataStream.writeInt(score);
            dataStream.writeInt(completedMask);
            dataStream.writeByte(jobId);
            dataStream.writeByte(jobIndex);
            byte savedStatus;
            // A completed course with status 7 is stored as status 2; the in-memory status is left
            // unchanged.
            if (courseIndex >= 0 && status == 7 && (completedMask & 1 << courseIndex) != 0)
            {
                savedStatus = 2;
            }
            else
            {
                savedStatus = status;
            }
            dataStream.writeByte(courseIndex);
            dataStream.writeByte(savedStatus);
            dataStream.writeInt(income);
            dataStream.writeInt(expenses);
            dataStream.writeInt(savings);
            dataStream.writeByte(currentRoom);
            writeBooleans(dataStream, goals);
            dataStream.writeBoolean(roomEventDone);
            dataStream.writeBoolean(roomVisited);
            dataStream.writeInt(nextEventTime);
            dataStream.writeBoolean(introShown);
            dataStream.write(visitedAreas);
            dataStream.writeBoolean(eventTriggered);
            dataStream.writeInt(eventId);
            dataStream.writeInt(eventStep);
            dataStream.writeBoolean(questActive);
            dataStream.writeBoolean(questDone);
            dataStream.writeInt(bonusCount);
            dataStream.write(counters);
            for (int slot = 0; slot < 4; slot++)
            {
                dataStream.write(inventory[slot]);
            }
            dataStream.writeInt(playTime);
            byte[] data = stream.toByteArray();
            RecordStore store;
            // Only record 1 is ever used; the first addRecord on an empty store gets id 1, which
            // loadGame and hasSavedGame then read.
            if ((store = RecordStore.openRecordStore("TheOC", true)).getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static void resetOptions()
    {
        volume = 0;
        soundOn = true;
        vibrationOn = true;
        hintsDisabled = false;
        for (int hint = 0; hint < 6; hint++)
        {
            hintsShown[hint] = 0;
        }
    }

    private static void loadOptions()
    {
        try
        {
            RecordStore store;
            // If no options record exists the current values stay, as set by resetOptions.
            byte[] record = (store = RecordStore.openRecordStore("TheOCOptions", false)).getRecord(1);
            store.closeRecordStore();
            DataInputStream stream;
            // Read order must match saveOptions exactly.
            soundOn = (stream = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
            vibrationOn = stream.readBoolean();
            volume = stream.readInt();
            stream.read(hintsShown);
            hintsDisabled = stream.readBoolean();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static void saveOptions()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(32);
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream(stream)).writeBoolean(soundOn);
            dataStream.writeBoolean(vibrationOn);
            dataStream.writeInt(volume);
            dataStream.write(hintsShown);
            dataStream.writeBoolean(hintsDisabled);
            byte[] data = stream.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("TheOCOptions", true)).getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * No length is written, so the array sizes at load time must equal those at save time or every
     * later field shifts.
     */
    private static void writeShorts(DataOutputStream stream, short[] values) throws Exception
    {
        for (int index = 0; index < values.length; index++)
        {
            stream.writeShort(values[index]);
        }
    }

    private static void readShorts(DataInputStream stream, short[] values) throws Exception
    {
        for (int index = 0; index < values.length; index++)
        {
            values[index] = stream.readShort();
        }
    }

    private static void writeInts(DataOutputStream stream, int[] values) throws Exception
    {
        for (int index = 0; index < values.length; index++)
        {
            stream.writeInt(values[index]);
        }
    }

    private static void readInts(DataInputStream stream, int[] values) throws Exception
    {
        for (int index = 0; index < values.length; index++)
        {
            values[index] = stream.readInt();
        }
    }

    private static void writeBooleans(DataOutputStream stream, boolean[] values) throws Exception
    {
        for (int index = 0; index < values.length; index++)
        {
            stream.writeBoolean(values[index]);
        }
    }

    private static void readBooleans(DataInputStream stream, boolean[] values) throws Exception
    {
        for (int index = 0; index < values.length; index++)
        {
            values[index] = stream.readBoolean();
        }
    }

    // Parses the room data of the current chapter
    private static void loadChapter()
    {
        // Layout: room count, start room, then per room the triggers, a link count followed by two
        // bytes per link, a 4-byte flag word, x, y, an item count and the item bytes.
        byte[] data = chapterData[chapter - 1];
        int offset = 0;
        // Advanced by hand to match the two fixed reads at offsets 0 and 1.
        offset++;
        roomCount = (byte) readByteAt(data, 0);
        offset++;
        startRoom = (byte) readByteAt(data, 1);
        roomTriggers = new int[roomCount][];
        roomActions = new byte[roomCount][][];
        roomLinks = new byte[roomCount][];
        roomFlags = new int[roomCount];
        roomX = new byte[roomCount];
        roomY = new byte[roomCount];
        roomItems = new byte[roomCount][];
        for (int room = 0; room < roomCount; room++)
        {
            int triggerCount = readByteAt(data, offset++);
            roomTriggers[room] = new int[triggerCount];
            roomActions[room] = new byte[triggerCount][];
            for (int trigger = 0; trigger < triggerCount; trigger++)
            {
                roomTriggers[room][trigger] = readIntAt(data, offset);
                offset += 4;
                // Each trigger is a 4-byte int, an action type byte, then a type-dependent number
                // of argument bytes.
                byte actionType = (byte) readByteAt(data, offset++);
                // Number of argument bytes that follow the action type
                int argumentCount = 0;
                switch (actionType)
                {
                    case 0:
                    case 1:
                        argumentCount = 1;
                        break;
                    case 2:
                    case 3:
                        argumentCount = 2;
                        break;
                    case 4:
                        argumentCount = 0;
                        break;
                    // Types 4 and unknown take no argument bytes, so the next byte is read as the
                    // following field.
                    default:
                        break;
                }
                roomActions[room][trigger] = new byte[argumentCount + 1];
                roomActions[room][trigger][0] = actionType;
                for (int argument = 0; argument < argumentCount; argument++)
                {
                    roomActions[room][trigger][argument + 1] = (byte) readByteAt(data, offset++);
                }
            }
            int linkCount = readByteAt(data, offset++);
            roomLinks[room] = new byte[linkCount * 2];
            for (int index = 0; index < roomLinks[room].length; index++)
            {
                roomLinks[room][index] = (byte) readByteAt(data, offset++);
            }
            roomFlags[room] = readIntAt(data, offset);
            offset += 4;
            roomX[room] = (byte) readByteAt(data, offset++);
            roomY[room] = (byte) readByteAt(data, offset++);
            int itemCount = readByteAt(data, offset++);
            roomItems[room] = new byte[itemCount];
            for (int index = 0; index < roomItems[room].length; index++)
            {
                roomItems[room][index] = (byte) readByteAt(data, offset++);
            }
        }
        enterRoom(0);
        roomEventDone = false;
        roomEvent = -1;
        roomVisited = false;
        // Only the start room's area is marked visited; areas are assumed to number 7.
        for (int area = 0; area < 7; area++)
        {
            if (area == startRoom)
            {
                visitedAreas[area] = 1;
            }
            else
            {
                visitedAreas[area] = 0;
            }
        }
    }

    private static boolean allGoalsDone()
    {
        // An empty goals array counts as all done.
        for (int goal = 0; goal < goals.length; goal++)
        {
            if (!goals[goal])
            {
                return false;
            }
        }
        return true;
    }
}
