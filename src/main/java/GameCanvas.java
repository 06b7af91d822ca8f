import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	// single instance referenced statically
	public static GameCanvas instance;
	/**
	 * Holds -1 until a key has been recorded.
	 */
	public static int currentPack = -1;
	/**
	 * -1 cannot equal any index of 0 or above, so the first load never matches this value.
	 */
	public static int lastPack = -1;
	public static int packEntryCount;
	public static int nextStreamEntry;
	public static int[] packOffsets;
	public static byte[][] archiveData;
	public static InputStream packStream;
	/**
	 * Both banks and textOffsets have eight fixed slots, indexed 0..7. Each slot is null until it is
	 * loaded.
	 */
	public static byte[][] textData = new byte[8][];
	public static short[][] textOffsets = new short[8][];
	/**
	 * The cast keeps only the low 32 bits of the clock, so this value can be negative. Differences
	 * taken in int arithmetic still give the right elapsed time for spans under about 24.8 days.
	 */
	public static int randomSeed = (int) System.currentTimeMillis();
	private static boolean musicOn;
	private static boolean vibrationEnabled;
	public static byte[][] soundCache;
	/**
	 * Twenty entries, so valid indexes are 0..19. The counts add up to 40.
	 */
	public static int[] soundPriorities = {1, 1, 4, 3, 3, 3, 3, 3, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 1, 4};
	private static Player player = null;
	private static int currentSound = -1;
	public static int keysHeld;
	public static int keysPressed;
	public static int keysReleased;
	public static int keyState;
	public static int pendingReleases;
	public static int inputLockFrames;
	/**
	 * These three flags are volatile because the game thread and the UI event thread both read
	 * them. A write on one thread is then seen by the other without a lock.
	 */
	public volatile boolean running;
	private volatile boolean painting;
	private volatile boolean paused;
	public static int animTick;
	public static boolean interrupted = false;
	public static boolean exitPending = false;
	private static boolean resumePending = false;
	private Graphics graphics;
	public Thread thread = null;
	public static boolean needsBottomLineClear;
	public static int loadStatus;
	/**
	 * stateDepth is the index of the top entry. Entry 0 is never used, so at most 7 states fit.
	 */
	public static int[] stateStack = new int[8];
	public static int stateDepth = 0;
	private boolean stateChanged = false;
	public static boolean redrawHeader;
	public static boolean redrawBackground;
	public String hintText;
	public String pendingHint;
	public boolean keepHint = false;
	public Sprite titleSprite;
	public boolean hintToggle = false;
	/**
	 * Six entries, the same length as inventory, achievements and comboMasks.
	 */
	public static short[] areaResourceIds = {10, 8, 6, 11, 9, 7};
	public static String[] actionLabels;
	public static String[] areaNames;
	/**
	 * All nine names start as null until they are assigned.
	 */
	public static String[] playerNames = new String[9];
	public static byte[] actionParamCounts;
	public static String[] dayLabels;
	public static String[] interactionNames;
	private static byte[] interactionPrices;
	private static byte[] interactionGains;
	private static byte[] pairTable;
	private static String[] statLabels;
	public static byte[][] statMatrix;
	public static byte[] levelSpeakers;
	public static byte[] baseDefense;
	public static String[] itemNames;
	public static byte[] baseSpeed;
	public static short[] shopItemPrices;
	public static byte[] playerInteractionAnims;
	public static byte[] partnerInteractionAnims;
	public static String[] mainMenuLabels;
	public static String[] submenuLabels;
	public static String[] scenarioNames;
	public static String[] difficultyNames;
	public static String[] outfitNames;
	public static String[] missionTitles;
	public static int[] missionIndices;
	public static short[][] missionData;
	public static int[] unitResourceIds;
	public static byte[] extraData;
	public static byte[] levelDestinations;
	public static int[] costTable;
	public static byte[] outfitPacks;
	public static short[] outfitIconFrames;
	public static byte[] outfitSlots;
	public static byte[][] defaultEquipTable;
	public static short[] priceTable;
	public static byte[] paletteData;
	public static short[][][] frameRanges;
	public static byte[] unitLayer;
	public static byte[] shopLevels;
	public static byte[] startItems;
	public static int[] targetObjectAnims;
	public static int[] exitObjectAnims;
	public static short[][] frameTable;
	public static int[] absenceEventTypes;
	public static byte[][] chapterData;
	public static boolean confirmPending;
	private static int bootStep;
	private static Sprite loadingSprite;
	private static String confirmTitle;
	private static String[] yesNoLabels;
	private static boolean needsRedraw;
	private static Sprite statIcons;
	private static Sprite characterIcons;
	public static Sprite backgroundSprite;
	public static Sprite sideSprite;
	public static Sprite arrowSprite;
	private static Sprite iconSprite;
	public static int heroIndex;
	public static int cardPhase;
	public static int phaseTick;
	public static int slideOffset;
	public static int mainMenuKind;
	public static boolean linksVisited;
	public static boolean menuLoaded;
	public static boolean showPreview = true;
	public static boolean cheatEnabled = false;
	public static int comboIndex;
	/**
	 * Each mask is a single distinct bit. Any of them can be OR-ed into one key bitmask and still
	 * be tested on its own.
	 */
	public static int[] comboMasks = {0x800, 0x4, 0x10, 0x40, 0x100, 0x400};
	public static boolean keepArrowSprite = false;
	private static Sprite backdrop;
	private static Sprite[] actorCache;
	private static int heroSelectStage;
	public static byte[] actionUseCounts;
	public static short[] activityDurations;
	public static short[] baseCosts;
	public static byte[][] bonusTable;
	public static short[][] animFrames;
	public int infoPage;
	private static short selectedSlot;
	public static boolean objectiveMarked;
	/**
	 * final fixes only the array reference. The elements can still be changed, and the same holds
	 * for every final array in this class.
	 */
	public static final int[] rowWidths = {20, 20, 20, 20};
	public static final int[] rowHeights = {210, 210, 210, 210};
	public static int callerCard;
	public static String caption;
	public static Sprite listSprite;
	public static int coinCount;
	public static int energy;
	public static boolean exitRequested;
	public Image backgroundImage;
	public Graphics backBuffer;
	public Sprite activeWidget;
	private static boolean busy3;
	private static Sprite bodySprite;
	public static boolean initialized;
	public static boolean hideHud;
	public static boolean clockAdjust;
	public static int screenX = 0;
	public static int clipY = 0;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public int cursorPos;
	public static boolean eventActive;
	public static boolean minigamePassed;
	public static boolean dialogEnded;
	public static boolean minigameEnded;
	public static boolean winFlag;
	public static boolean loseFlag;
	public static boolean quitBeforeStart;
	public static boolean saveEnabled;
	public static int minigameDifficulty;
	public static int winDialogId;
	public static int loseDialogId;
	/**
	 * Six slots, one for each entry of areaResourceIds.
	 */
	public static byte[] minigamesPlayed = new byte[6];
	public static int branchWinDialogId;
	public static int branchLoseDialogId;
	public static int nextCell;
	public static int bonusStep;
	public static int initStage;
	public static int startY;
	// the door where characters come into the area and leave it (level header bytes 4 and 5)
	public static int doorX;
	public static int doorY;
	public static int cursorX;
	public static int loadStep;
	public static int loadCounter;
	public static int currentWave;
	public static int loadState;
	public static int loadIndex2;
	private static boolean showMessage;
	private static boolean allowed;
	private static boolean finished;
	private static boolean checked;
	private static boolean clearMessage;
	private static byte currentAction;
	private static short actionTimer;
	private static int savedPlayerX;
	private static int savedPlayerY;
	private static Sprite activeSprite;
	private static int actionEnd;
	private static String refusalText;
	public static boolean busy;
	public static byte[] playerActionAnims;
	public static byte[] objectStartAnims;
	public static byte[] objectEndAnims;
	private static int wakeUpTime;
	private static boolean endGame;
	private static byte[] statChanges;
	private static byte[] relationChanges;
	private static short pendingCost;
	private static byte[][] partySkills;
	private static byte[] cardSpriteIds;
	private static boolean savedFlag;
	public static byte[] actionEntry;
	public static boolean alarmFlag;
	public static int alarmCode;
	private static boolean nextLineRequested = false;
	private static int targetCharacter;
	private static int frameTimer;
	private static byte[][] interactionCounts = new byte[9][6];
	private static int previousLineRows;
	private static int currentLineRows;
	private static short historyCount;
	public static byte[] interactionTypes;
	public static Sprite[] interactionIcons;
	public static int leftSlot;
	public static int rightSlot;
	public static int animStep;
	public static int interactionType;
	public static int interactionEndTime;
	public static int milestoneCharacter;
	private static byte[] listItems;
	private static int submenu;
	private static String[] menuTexts;
	private static boolean compactMenu;
	private static int cardLoadStep;
	private static int portraitId;
	private static boolean flagMirror;
	public static int queueStep;
	public static int queuedCount = 0;
	public static byte[] queuedFactions = new byte[9];
	public static boolean spawnHidden;
	public static int abilityLevel;
	public static boolean areaLoaded;
	public static boolean mapRequested;
	public static boolean minigamePending;
	public static boolean forceAllow;
	public static int[] areaEvents = new int[7];
	public static boolean dayEnded;
	public static boolean areaEventChecked = false;
	public static boolean rewardScreenPending;
	public static boolean objectivesScreenPending;
	public static boolean statsScreenPending;
	public static boolean titlePending;
	public static int recurringEventTime;
	public static boolean lowStatAlert;
	public static int eventDeadline;
	public static boolean popupShown;
	public static int dayCount;
	public static int actionStartTime;
	public static boolean latePenaltyPending;
	public static boolean lateWarningShown;
	public static boolean forceUpdate;
	public static int lastCallTime;
	public static int saveNoticeTimer;
	private static Sprite carSprite;
	private static Sprite[] obstacleSprites;
	private static int currentRow;
	private static int nextRow;
	private static Sprite roadLeftSprite;
	private static Sprite roadRightSprite;
	private static Sprite dashboardSprite;
	private static Sprite distanceMarkerSprite;
	private static Sprite indicatorSprite;
	private static int carX;
	private static int carY;
	private static int hitTimer;
	private static boolean rowCleared;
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
	private static int distanceDriven;
	private static boolean raceLoaded;
	public static int accelTimer;
	public static boolean rowVisible;
	public static int fuel;
	public static byte[][] obstacleTypes;
	public static byte[][] obstacleSpeeds;
	public static int rowCount;
	public static int previousLane;
	public static boolean[] nextRowLanes;
	public static boolean rowPassed;
	/**
	 * Twelve entries: five at 3, four at 6 and three at 9. The delay never falls as the index
	 * rises.
	 */
	public static final byte[] accelDelays = {3, 3, 3, 3, 3, 6, 6, 6, 6, 9, 9, 9};
	/**
	 * Four entries, matched by index with obstacleHeights.
	 */
	public static short[] obstacleWidths = {23, 20, 45, 23};
	public static short[] obstacleHeights = {55, 52, 178, 62};
	public static short[] rowStartOffsets = {70, 0};
	/**
	 * Both limits fit in a short, whose maximum is 32767.
	 */
	public static short[] trackLengths = {8000, 7500};
	private static final short[] laneX = {60, 118, 175};
	private static final int[] obstacleSpriteIds = {1, 7, 0, 8};
	/**
	 * -1 means no index has been set yet, and the same goes for the two fields below.
	 */
	public static int blockedObstacle = -1;
	public static int blockedLaneX = -1;
	public static int blockedTimer = -1;
	/**
	 * Seven {x, y} pairs, matched by index with partnerPositions. Both tables have to stay the same
	 * length.
	 */
	public static final int[][] playerPositions = {{63, 108}, {150, 115}, {36, 104}, {92, 93}, {34, 108}, {63, 108}, {63, 108}};
	public static final int[][] partnerPositions = {{90, 108}, {170, 125}, {57, 112}, {120, 93}, {62, 108}, {90, 108}, {90, 108}};
	private static final byte[] itemScores = {1, 1, -1, -1};
	private static final byte[] roundSeconds = {23, 45};
	private static final int[] targetScores = {25, 50};
	private static final int[] columnCounts = {40, 90};
	private static Sprite[] itemSprites;
	private static Sprite catcherSprite;
	private static int scrollX;
	private static byte[][] itemLayout;
	private static int hitCount;
	private static int catcherY;
	private static int score;
	private static boolean catchWon;
	private static boolean catchReady;
	private static int collectAnim;
	private static int collectedRow;
	public static int timeLeft;
	public static int volume;
	public static int moveStartY;
	public static int moveStep;
	public static int catchState;
	public static int scrollSpeed;
	public static int partnerIndex;
	public static int drawnScore;
	public static int drawnSeconds;
	/**
	 * Three lanes spaced 44 apart. Each index lines up with laneIntervals, previewTimers, laneCountdown,
	 * laneNote and the first dimension of the trail arrays.
	 */
	private static final int[] noteLaneX = {22, 66, 110};
	private static final byte[] laneIntervals = {10, 15, 20};
	/**
	 * Each of these five tables has two entries, and they are read as matched pairs. For both
	 * indexes, minDecoys stays below maxDecoys (0 < 6, 3 < 12) and minPreviewDelay stays below maxPreviewDelay (3 <
	 * 15, 0 < 9).
	 */
	private static final byte[] startCount = {4, 5};
	private static final byte[] minDecoys = {0, 3};
	private static final byte[] maxDecoys = {6, 12};
	private static final byte[] minPreviewDelay = {3, 0};
	private static final byte[] maxPreviewDelay = {15, 9};
	private static Sprite noteSprite;
	private static Sprite playerSprite;
	private static Sprite lifeSprite;
	private static int tickDivider;
	private static int laneIndex;
	private static int playerX;
	private static boolean winning;
	private static boolean notesLoaded;
	private static byte previewDelay;
	private static byte[] previewTimers = new byte[3];
	private static byte[] laneCountdown = new byte[3];
	/**
	 * The first dimension is one of the three lanes. The second holds up to four trail points for
	 * that lane, with matching entries in trailY and trailNote.
	 */
	private static int[][] trailSpeed = new int[3][4];
	private static int[][] trailY = new int[3][4];
	private static byte[][] trailNote = new byte[3][4];
	private static byte[] laneNote = new byte[3];
	private static byte[] noteQueue;
	private static int livesLeft;
	private static boolean clearBackground;
	private static boolean dirty;
	private static int noteCount;
	private static int decoyCount;
	private static int notesPhase;
	private static int fallingFrom;
	private static int[] noteY;
	private static int[] noteSpeed;
	/**
	 * Three entries, matched by index with tierScores.
	 */
	private static int[] scoreThresholds = {7200, 10000, 0};
	private static int[] tierScores = {400, 300, 200};
	public static Sprite asteroidsPanel;
	public static int asteroidsPhase;
	public static int currentScore;
	public static int bestScore;
	public static int blinkTimer;
	public static boolean showTargetScore;
	public static boolean newHighScore;
	public static boolean asteroidsLoaded;
	public static boolean dirtyHud;
	public static boolean bonusMenuShown;
	private static int[] asteroidX;
	private static int[] asteroidY;
	private static int[] asteroidRadius;
	private static int[] asteroidAngle;
	private static int[] asteroidVelX;
	private static int[] asteroidVelY;
	private static int[] explodeFrame;
	private static int asteroidCount;
	private static int waveSize;
	private static byte[] asteroidTier;
	private static int[][] asteroidShape;
	private static int[] asteroidVertexCount;
	private static final int[] tierScale = {50, 80, 80};
	private static int[] bulletX;
	private static int[] bulletY;
	private static int[] bulletAngle;
	private static boolean[] bulletActive;
	private static int fireCooldown;
	private static boolean fireRequested;
	/**
	 * 491520 is 120 * 4096 and 655360 (the next line) is 160 * 4096. In the 4096 scale used by
	 * cosTable, that is the middle of the default 240x320 screen.
	 */
	private static int shipX = 491520;
	private static int shipY = 655360;
	private static int shipAngle = 0;
	private static int shipVelX = 0;
	private static int shipVelY = 0;
	private static int hitFlash = 0;
	private static boolean turningLeft = false;
	private static boolean turningRight = false;
	private static boolean thrusting = false;
	private static final int[] trackLengthTable = {3, 4};
	private static final int[] roundLimits;
	private static Sprite minigameIconSprite;
	private static byte[] trackNotes;
	private static byte[] enteredNotes;
	private static boolean[] noteHit;
	private static int hitTally;
	private static int attemptCount;
	private static boolean stageCleared;
	private static boolean memoryLoaded;
	public static int memoryPhase;
	public static int stepIndex;
	public static int trackLength;
	public static int shownHits;
	public static int shownAttempts;
	private static final int[] grabTargets;
	private static final int[] grabItemCounts;
	private static byte[] trackOffsets;
	private static boolean minigameCleared;
	private static boolean grabLoaded;
	private static int hitItemIndex;
	private static int trackEnd;
	public static int scrollIndex;
	public static int grabPhase;
	public static int lastHitCount;
	public static int lastScore;
	public static int firstSpeedUpTick;
	public static int secondSpeedUpTick;
	public static int raceLoadStep;
	public static int racePanelIndex;
	public static int catchLoadStep;
	public static int notesLoadStep;
	public static int memoryLoadStep;
	public static int grabLoadStep;
	public static byte[] visitedCells;
	public static Sprite[] tilePanels;
	public static boolean selectionMade;
	public static Sprite headerPanel;
	public static short[] tileXs;
	public static short[] tileYs;
	public static byte[] cellOrder;
	public static int activeTarget;
	private static int gameLoadStep;
	public static int stateTimer;
	public static int stateLimit;
	public static byte statReportPhase;
	public static byte[] statDeltas;
	public static byte[] skillDeltas;
	public static short cashDelta;
	public static int reportRowCount;
	public static byte[] reportRows;
	public static boolean[] rowIsGain;
	public static boolean warnCappedSkills;
	public static String reportTitle;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static String messageText;
	public static int queuedPortraitCount;
	public static byte[] queuedPortraits;
	public static int queuedActorCount;
	public static byte[] queuedActors;
	private static Sprite portraitSprite;
	private static Sprite[] cardSprites;
	private static String[] lines;
	private static int messageIndex;
	private static int dialogBoxX;
	private static int dialogBoxWidth;
	private static int dialogTextX;
	private static int maxLineWidth;
	private static short[] historyStack;
	private static boolean choiceMenuShown;
	private static int dialogId;
	public static boolean animating;
	public static boolean endSignal;
	public static short lineDelay;
	public static boolean skipRequested;
	public static boolean choiceMade;
	public static boolean messagesReady;
	public static boolean firstLinePending;
	public static boolean hasKeys;
	public static int dialogUnit;
	public static String[] dialogArgs;
	public static int scriptPrepPhase;
	public static Sprite itemIconSprite;
	public static int menuKind;
	public static int menuCount;
	public static String message;
	public static int chosenItem;
	public static boolean inMenu;
	public int travelCell;
	private static String menuTitle;
	public boolean confirmLeaveGame = false;
	public boolean confirmNewGame = false;
	public boolean confirmQuit = false;
	public boolean restartMenuMusic = false;
	public static Sprite itemSprite;
	public static boolean missionsDisabled;
	public static int chosenSlot;
	public static boolean unitsReady;
	public static boolean shopReady;
	public static int shopStage;
	public static int chosenOutfit;
	public static int phaseTimer;
	public static int phase;
	public static int blinkCounter;
	public static int blinkFrame;
	public static int lastMenuItem;
	public static int menuIndex;
	private static Sprite promoPanel;
	public static boolean linkOpened;
	private static final int[] menuSpriteIds;
	public static boolean[] linkEnabled;
	public static String[] linkUrls;
	public static boolean linksLoaded;
	public static Sprite creditsSprite;
	public static String creditsText;
	public static int creditsLineCount;
	public static int creditsScrollIndex;
	public static int creditsY;
	public static int creditsEndY;
	public static int creditsPhase;
	private static Sprite splashSprite;
	public static int savedClipX;
	public static int savedClipY;
	public static int savedClipWidth;
	public static int savedClipHeight;
	public static int[] drawOrder;
	public static int drawOrderCount;
	public static byte[][][] tileObjects;
	public static byte[][] pathStarts;
	public static byte[][] pathPoints;
	public static Sprite[] sceneObjects;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapOriginX;
	public static int mapOriginY;
	public static int currentCell;
	public static byte[] levelData;
	public static int levelDataPos;
	public static boolean firstRun;
	public static int clockMinutes;
	public static int hourOfDay;
	private static boolean needsRepaint;
	private static int mapBorder;
	public static boolean sceneDirty;
	public static boolean attackMode;
	public static int animatedCount;
	public static int[] animatedSheetIds;
	public static byte[] animatedSavedAnims;
	public static byte[] animatedObjects;
	public static byte[] animatedPalettes;
	public static int sequenceCount;
	public static int[] sequencedSheetIds;
	public static byte[] sequencedSavedPalettes;
	public static byte[] sequencedObjects;
	public static byte[] sequencedPalettes;
	public static int loadedDayPeriod;
	public static boolean teamChanged;
	// 8 (dx, dy) pairs for the surrounding cells
	public static byte[] neighbourOffsets;
	public static byte[][] actions;
	public static int actionCount;
	private static int[] frameColors;
	private static Image[] layerImages;
	public static int savedTime;
	public static int viewY;
	public static int dayOfWeek;
	public static int viewHeight;
	public static short recordCount;
	public static byte[][] appointmentRecords;
	public static int[][] appointmentParams;
	public static int openAppointmentMask;
	public static byte appointmentState;
	public static byte activeSlot;
	public static byte activeIndex;
	public static byte appointmentPhase;
	public static int deadlineTime;
	public static int reminderTime;
	public static int lastEventTime;
	// cosine of 0..90 degrees, scaled by 4096
	public static final int[] cosTable;
	public static Sprite softKeySprite;
	public static boolean cursorMovedUp;
	public static boolean cursorMovedDown;
	public static boolean busyFlag;
	public static int firstVisibleRow;
	public static int[] menuCursors;
	public static int[] previousCursors;
	public static int[] savedMenuKinds;
	public static int[] savedRowIds;
	public static int[] savedSelections;
	public static int[] savedSubmenus;
	public static int menuStackTop;
	public static int[] savedFirstRows;
	public static int[] effectTimer;
	public static int submenuDepth;
	public static int[] popupX;
	public static int[] popupY;
	public static int popupCount;
	public static boolean stackEnabled;
	public static String titleText;
	public static String[] menuItems;
	public String[] loadingLabels;
	public static boolean fullRedraw;
	public static boolean clockChanged;
	public static boolean dayChanged;
	public static boolean moneyChanged;
	public static boolean clipToSidebar;
	public static int drawnClock;
	public static int drawnDay;
	public static short drawnMoney;
	private static Sprite mainFont;
	private static Sprite fontSprite;
	private static Sprite fontNegative;
	private static Sprite fontPositive;
	private static Sprite titleFont;
	private static Sprite portraitPanel;
	private static short[] playerStats;
	private static short playerCash;
	private static byte[] cellVisited;
	private static byte[] achievements;
	private static byte[] relationships;
	private static int[] lastContactTimes;
	private static byte[] relationLosses;
	public static int nightsSlept;
	public static int ownedMask;
	public static int cappedRelation;
	private static boolean startedFromMenu;
	public static int[][] eventQueue;
	public static int eventQueueSize;
	public static int currentHero;
	public static byte sectionCount;
	public static byte startArea;
	public static int[][] sectionTriggers;
	public static byte[][][] commandData;
	public static byte[][] mapLinks;
	public static int[] timedEventIds;
	public static byte[] timedEventTypes;
	public static byte[] sectionEventDelays;
	public static byte[][] sectionUnlocks;
	public static byte sectionIndex;
	public static boolean[] eventDone;
	public static boolean timedEventFired;
	public static int timedEventTime;
	public static boolean chapterDone;
	public static byte[][] equipTable;
	public static int ownedOutfitMask;
	public static Image[] frameImages;
	private static int fadeHeight;
	private static int fadeProgress;
	private static int fadeDelay;
	private static boolean fadingOut;
	private static boolean fadeActive;
	public static int[] moveDeltas;
	public static byte[] dirDeltas;
	public static Sprite[] sprites;
	public static int[] characterLinks;
	public static int[] unitStates;
	public static int[] actorX;
	public static int[] actorY;
	public static int[] moveTargetX;
	public static int[] moveTargetY;
	public static int[] moveSpeed;
	public static int[] velocityX;
	public static int[] velocityY;
	public static int[] arrivalAnimations;
	public static int[] inviteDialogues;
	public static byte[] assignedSlot;
	public static byte[][] unitSchedules;
	public static boolean[] activeFlags;
	public static int[] assignedAreas;
	private static int[] lastPathIndex;
	private static int[] pathIndex;
	private static int[] pathTimer;
	private static int[] goalDeltaX;
	private static int[] goalDeltaY;
	private static int[] assignedPaths;
	public static int[] retreatTick;
	private static int[] savedX;
	private static int[] savedY;
	private static int[] savedDepths;
	private static int[] savedAnimations;
	private static boolean[] saved;
	public static int partnerUnit;
	public static boolean helpVisible;
	public static int actionScanTimer;
	public static int idleTimer;
	public static int[] unitModes;
	private static boolean worldPaused;

	static {
		int[] values = {5, 6};
		roundLimits = new int[]{3, 3};
		grabTargets = new int[]{8, 10};
		grabItemCounts = new int[]{45, 40};
		tileXs = new short[]{111, 92, 116, 11, 199, 89, 193};
		tileYs = new short[]{142, 84, 172, 107, 206, 128, 124};
		cellOrder = new byte[]{3, 1, 5, 0, 2, 6, 4};
		warnCappedSkills = true;
		queuedPortraits = new byte[4];
		queuedActors = new byte[4];
		cardSprites = new Sprite[9];
		lines = null;
		messageIndex = 0;
		dialogBoxX = 0;
		dialogBoxWidth = 240;
		dialogTextX = 8;
		maxLineWidth = 236;
		animating = false;
		endSignal = true;
		lineDelay = -1;
		linkOpened = false;
		menuSpriteIds = new int[]{0, 1, 2};
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Font.getFont(0, 0, Font.SIZE_SMALL);
		animatedSheetIds = new int[4];
		animatedSavedAnims = new byte[4];
		animatedObjects = new byte[4];
		animatedPalettes = new byte[4];
		sequencedSheetIds = new int[4];
		sequencedSavedPalettes = new byte[4];
		sequencedObjects = new byte[4];
		sequencedPalettes = new byte[4];
		// Pair k sits at indexes 2k and 2k+1, with dx first. Read with y growing downward, the
		// pairs go clockwise from straight up. Even k gives a side cell and odd k gives a diagonal
		// cell.
		neighbourOffsets = new byte[]{0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
		actions = new byte[5][3];
		// Five entries. The last two are identical, so indexes 3 and 4 give the same value.
		frameColors = new int[]{12697256, 14740188, 13938572, 13749922, 13749922};
		layerImages = new Image[3];
		recordCount = 0;
		// Entries run one per degree, so the index is the angle: 91 values for 0..90, and entry 60
		// is 2048, which is 4096 * cos 60. Any index above 90 is out of bounds.
		cosTable = new int[]{4096, 4095, 4094, 4090, 4086, 4080, 4074, 4065, 4056, 4046, 4034, 4021, 4006, 3991, 3974, 3956,
				3937, 3917, 3896, 3873, 3849, 3824, 3798, 3770, 3742, 3712, 3681, 3650, 3617, 3582, 3547, 3511, 3474,
				3435, 3396, 3355, 3314, 3271, 3228, 3183, 3138, 3091, 3044, 2996, 2946, 2896, 2845, 2793, 2741, 2687,
				2633, 2578, 2522, 2465, 2408, 2349, 2290, 2231, 2171, 2110, 2048, 1986, 1923, 1860, 1796, 1731, 1666,
				1600, 1534, 1468, 1401, 1334, 1266, 1198, 1129, 1060, 991, 921, 852, 782, 711, 641, 570, 499, 428, 357,
				286, 214, 143, 71, 0};
		cursorMovedUp = false;
		cursorMovedDown = false;
		busyFlag = false;
		menuCursors = new int[8];
		previousCursors = new int[8];
		savedMenuKinds = new int[8];
		savedRowIds = new int[8];
		savedSelections = new int[8];
		savedSubmenus = new int[8];
		savedFirstRows = new int[8];
		effectTimer = new int[8];
		submenuDepth = 0;
		popupX = new int[8];
		popupY = new int[8];
		popupCount = 0;
		stackEnabled = true;
		playerStats = new short[4];
		cellVisited = new byte[7];
		achievements = new byte[6];
		relationships = new byte[9];
		lastContactTimes = new int[9];
		relationLosses = new byte[9];
		startedFromMenu = false;
		// Only the outer array is created here. All ten rows start as null, so a row must be
		// assigned before anything indexes into it. unitSchedules below works the same way.
		eventQueue = new int[10][];
		// Four (dx, dy) pairs covering right, up, left and down, with no diagonals. Pair k sits at
		// indexes 2k and 2k+1.
		moveDeltas = new int[]{1, 0, 0, -1, -1, 0, 0, 1};
		// Three blocks of four (dx, dy) pairs. The first is all zero. The second is moveDeltas
		// times 80, in the same order. The third holds the four diagonals. Each entry is a byte,
		// so any step has to stay within -128..127.
		dirDeltas = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, -80, -80, 0, 0, 80, 80, 80, 80, -80, -80, -80, -80, 80};
		// Every per-unit array from here down has nine entries, and they share one index. Any
		// change to that count has to be made to all of them together, and to playerNames,
		// queuedFactions and unitScores as well.
		sprites = new Sprite[9];
		characterLinks = new int[9];
		unitStates = new int[9];
		actorX = new int[9];
		actorY = new int[9];
		moveTargetX = new int[9];
		moveTargetY = new int[9];
		moveSpeed = new int[9];
		velocityX = new int[9];
		velocityY = new int[9];
		arrivalAnimations = new int[9];
		inviteDialogues = new int[9];
		assignedSlot = new byte[9];
		unitSchedules = new byte[9][];
		activeFlags = new boolean[9];
		assignedAreas = new int[9];
		lastPathIndex = new int[9];
		pathIndex = new int[9];
		pathTimer = new int[9];
		goalDeltaX = new int[9];
		goalDeltaY = new int[9];
		assignedPaths = new int[9];
		retreatTick = new int[9];
		savedX = new int[9];
		savedY = new int[9];
		savedDepths = new int[9];
		savedAnimations = new int[9];
		saved = new boolean[9];
		unitModes = new int[9];
	}

	/**
	 * Each construction replaces the static instance, so the most recently created canvas is the
	 * one referenced.
	 */
	public GameCanvas() {
		instance = this;
	}

	// clears the level counters, switches to full screen and enters stage 0
	public final void initialize() {
		for (int i = 1; i < 7; i++) {
			areaEvents[i] = 0;
		}
		setFullScreenMode(true);
		resetStack(0);
	}

	public static int currentMission = -1;
	private static boolean fullSideBar;
	public static int firstColumn;
	private static final int SCREENWIDTH = 240;
	private static final int STATE_GAMESTART = 0;
	public static int loadStepOffset;
	public static int mapLoadStep;
	private static final int KEY_BACK			=  0x00004000;
	private static final int FRAME_MS = 71;
	private static final int LIST_SPACING = 24 + 4;
	private static final int HISTORY_SIZE = 10;
	public static int slotBits;
	public static int levelTimer;
	public static int nextEventTime;
	public static int eventId;

  /**
   * Opens the resource pack "/a", "/b", ... : a 16-bit entry count followed by
   * 32-bit little-endian offsets, then the entry data.
   */
  private static void openPack(int pack, boolean preload) {
    if (currentPack == pack) {
      return;
    }
    // Pack 0 opens "/a", pack 1 "/b" and so on, so pack 19 opens "/t".
    String path = "/" + String.valueOf((char) (97 + pack));
    closePack();
    currentPack = pack;
    lastPack = pack;
    try {
      // The packs lie beside the game's classes; String's class would look among the host's
      // own classes, where the system class loader of MicroEmulator finds no pack.
      packStream = GameCanvas.class.getResourceAsStream(path);
      packEntryCount = packStream.read() & 0xFF;
      packEntryCount += ((packStream.read() & 0xFF) << 8);
      packOffsets = new int[packEntryCount];
      // Each offset marks where an entry starts in the data that follows the header; the last one
      // marks the end of the data.
      for (int i = 0; i < packEntryCount; ++i) {
        packOffsets[i] = packStream.read() & 0xFF;
        packOffsets[i] += ((packStream.read() & 0xFF) << 8);
        packOffsets[i] += ((packStream.read() & 0xFF) << 16);
        packOffsets[i] += ((packStream.read() & 0xFF) << 24);
      }
      if (preload) {
        archiveData = new byte[packEntryCount][];
        // The last offset is only an end marker, so there are count - 1 entries. For example,
        // offsets {0, 10, 10, 25} give entries of 10, 0 and 15 bytes, and the empty one stays
        // null.
        for (int i = 0; i < packEntryCount - 1; ++i) {
          int j;
          if ((j = packOffsets[i + 1] - packOffsets[i]) <= 0) {
            continue;
          }
          archiveData[i] = new byte[j];

          // Entries are read back to back, so each entry's data must directly follow the previous
          // one.
          for (int k = 0; k < j; ++k) {
            archiveData[i][k] = (byte) packStream.read();
          }
        }
        packStream.close();
        packStream = null;
        System.gc();
      } else {
        // Streamed mode keeps the stream open, and getEntry reads from it on demand.
        nextStreamEntry = 0;
      }
    } catch (Exception e) {
    }
    System.gc();
  }

  private static void closePack() {
    if (packStream != null) {
      try {
        packStream.close();
        packStream = null;
      } catch (Exception e) {
      }
    }
    // Clearing currentPack makes the next openPack of the same pack reopen it from the start.
    // lastPack keeps its value.
    currentPack = -1;
    packOffsets = null;
    archiveData = null;
    packEntryCount = 0;
    System.gc();
  }

  /**
   * Returns an entry of the open pack. When the pack is streamed, entries can
   * only be read in ascending order.
   */
  public static byte[] getEntry(int index) {
    byte[] entry = null;
    // The last offset is the end marker, not an entry.
    if ((index < 0) || (index >= packEntryCount - 1)) {
      return null;
    }
    int i;
    if ((i = packOffsets[index + 1] - packOffsets[index]) == 0) {
      return null;
    }
    if (archiveData == null) {
      try {
        // A streamed pack cannot rewind, so an entry before the next unread one gives null.
        if (index < nextStreamEntry) {
          return null;
        }
        int j;
        // This skips the entries in between. For example, after reading entry 2, nextStreamEntry
        // is 3, and asking for entry 5 skips offsets[5] - offsets[3] bytes.
        if ((j = packOffsets[index] - packOffsets[nextStreamEntry]) > 0) {
          packStream.skip(j);
        }
        entry = new byte[i];
        for (int k = 0; k < i; ++k) {
          entry[k] = (byte) packStream.read();
        }
        nextStreamEntry = index + 1;
      } catch (Exception e) {
      }
      System.gc();
    } else {
      entry = archiveData[index];
    }
    return entry;
  }

  private static void setText(int bank, byte[] data, byte[] offsets) {
    textData[bank] = data;
    if (offsets == null) {
      indexText(bank);
    } else {
      // The offset table is a 16-bit little-endian count followed by that many 16-bit
      // little-endian end offsets.
      int i = (offsets[0] & 0xFF) | (offsets[1] & 0xFF) << 8;
      textOffsets[bank] = new short[i];
      for (int j = 0; j < i; ++j)
        textOffsets[bank][j] = ((short) ((offsets[(j * 2 + 2)] & 0xFF) + ((offsets[(j * 2 + 3)] & 0xFF) << 8)));
    }
  }

  private static void freeText(int bank) {
    textOffsets[bank] = null;
    textData[bank] = null;
    System.gc();
  }

  // Builds the string end offsets from the zero terminators in the bank.
  private static void indexText(int bank) {
    int i = textData[bank].length;
    int j = 0;
    for (int k = 0; k < i; ++k)
      if (textData[bank][k] == 0)
        ++j;
    textOffsets[bank] = new short[j];
    j = 0;
    for (int k = 0; k < i; ++k)
      if (textData[bank][k] == 0)
        textOffsets[bank][(j++)] = (short) (k + 1);
  }

  private static String getText(int bank, int index) {
    if ((bank < 0) || (bank >= 8) || (textData[bank] == null))
      return "";
    if ((index < 0) || (index >= textOffsets[bank].length))
      return "";
    // A string starts where the previous one ends. The length leaves out the terminator, so with
    // {3, 5} string 1 starts at 3 and is 1 byte long.
    int i = index == 0 ? 0 : textOffsets[bank][(index - 1)] & 0xFFFF;
    int j;
    if ((j = (textOffsets[bank][index] & 0xFFFF) - i - 1) == 0)
      return "";
    try {
      // '^' in the text data stands for a double quote.
      return new String(textData[bank], i, j, "ISO-8859-1").replace('^', '"');
    } catch (Exception e) {
    }
    // This is reached only if ISO-8859-1 is unsupported, and it then uses the platform default
    // encoding.
    return new String(textData[bank], i, j).replace('^', '"');
  }

  // Sounds not in the cache are streamed from pack 19.
  private static byte[] getSoundData(int sound) {
    if ((soundCache != null) && (soundCache[sound] != null)) {
      return soundCache[sound];
    }

    openPack(19, false);
    return getEntry(sound);
  }

  private static Player createPlayer(int sound) {
    Player newPlayer = null;
    byte[] data = getSoundData(sound);
    ByteArrayInputStream stream = new ByteArrayInputStream(data);
    // Closing pack 19 after each read resets it, so the next sound can be at a lower index than
    // this one.
    if (currentPack == 19) {
      closePack();
    }
    try {
      // Bytes 8-10 of a RIFF header read "WAV".
      if ((data[8] == 87) && (data[9] == 65) && (data[10] == 86)) {
        newPlayer = Manager.createPlayer(stream, "audio/x-wav");
      } else {
        newPlayer = Manager.createPlayer(stream, "audio/midi");
      }
      stream.close();
    } catch (Exception e) {
    }
    return newPlayer;
  }

  private static void loadSound(int sound) {
    if (!musicOn) {
      return;
    }
    if (sound != -1) {
      // When the same sound is already loaded, its prefetched player is stopped and kept instead
      // of being created again.
      if (currentSound == sound && player != null) {
        try {
          player.stop();
        } catch (Exception e) {
        }
        return;
      }
      try {
        stopSound();
        if (player == null) {
          player = createPlayer(sound);
          player.realize();
          player.prefetch();
          currentSound = sound;
        }
      } catch (Exception e) {
      }
    } else {
      stopSound();
    }
  }

  private static void playSound(int sound, boolean force) {
    playSoundWithLoop(sound, force, false);
  }

  private static void playSoundWithLoop(int sound, boolean force, boolean loop) {
    if (!musicOn) {
      return;
    }
    if (sound != -1) {
      int i = 0;
      int j = soundPriorities[sound];
      // 100 stands for nothing playing, so any sound priority passes the check below.
      int k = 100;
      // 400 is Player.STARTED
      if ((player != null) && (player.getState() == 400))
        i = 1;
      // A player that has not started, or has stopped, no longer counts as the current sound.
      if (i == 0) {
        currentSound = -1;
      }
      if (currentSound >= 0) {
        k = soundPriorities[currentSound];
      }
      // Lower values win, and an equal priority does not interrupt. force skips this check, and
      // sound 13 is always allowed through.
      if (!force && j >= k && sound != 13) {
        return;
      }
      // A sound that is already playing is not restarted.
      if (currentSound == sound) {
        return;
      }
      try {
        loadSound(sound);
        if (player != null) {
          if (sound == 1) {
            // Sound 1 always plays three times, whatever loop is. In the other branch, -1 loops
            // without end.
            player.setLoopCount(3);
          } else {
            player.setLoopCount(loop ? -1 : 1);
          }
          player.start();
        }
      } catch (Exception e) {
      }
    }
  }

  private static void stopSound() {
    try {
      if (player != null) {
        player.stop();
        player.close();
      }
      player = null;
    } catch (Exception e) {
    }
  }

  private static void resetKeys() {
    keysHeld = 0;
    keysPressed = 0;
    keyState = 0;
  }

  public final void keyPressed(int keyCode) {
    // Presses are dropped while inputLockFrames is above zero. hideNotify sets it, and run counts
    // it down.
    if (inputLockFrames > 0) {
      return;
    }
    keyState = mapKey(keyCode);
  }

  public final void keyRepeated(int keyCode) {
    if (inputLockFrames > 0) {
      return;
    }
    keyState = mapKey(keyCode);
  }

  public final void keyReleased(int keyCode) {
    int key = mapKey(keyCode);
    // A key already seen by a frame is released at once, otherwise after the next frame.
    if ((keysHeld & key) != 0) {
      keyState &= ~key;
      return;
    }
    pendingReleases |= key;
  }

  // Maps a device key code to the game's key bit.
  private static int mapKey(int keyCode) {
    // Each key gets its own bit so keys can be OR'ed together. The digits 0 to 9 take bits 1 to
    // 512.
    switch (keyCode) {
      case -7:
        return 16384;
      case -6:
        return 32768;
      case -5:
        return 4194304;
      case -4:
        return 1048576;
      case -3:
        return 524288;
      case -2:
        return 2097152;
      case -1:
        return 262144;
      case 23:
        return 65536;
      case 35:
        return 1024;
      case 42:
        return 2048;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }

  private static int readUnsignedByte(byte[] data, int offset) {
    return data[offset] & 0xFF;
  }

  private static int readUnsignedShort(byte[] data, int offset) {
    // This is big-endian, unlike the little-endian pack and text headers.
    return ((data[offset] & 0xFF) << 8) + (data[(offset + 1)] & 0xFF);
  }

  private static int readInt(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 24) + ((data[(offset + 1)] & 0xFF) << 16) +
      ((data[(offset + 2)] & 0xFF) << 8) +
      (data[(offset + 3)] & 0xFF);
  }

  private static byte[] readByteArray(byte[] data, int[] position) {
    // A one-byte length prefix limits the array to 255 entries. position is a one-element array so
    // the caller sees the cursor move forward.
    byte[] array = new byte[readUnsignedByte(data, position[0]++)];
    for (int i = 0; i < array.length; ++i)
      array[i] = ((byte) readUnsignedByte(data, position[0]++));
    return array;
  }

  private static int[] readIntArray(byte[] data, int[] position) {
    int[] array = new int[readUnsignedByte(data, position[0]++)];

    for (int i = 0; i < array.length; ++i) {
      array[i] = readInt(data, position[0]);
      position[0] += 4;
    }
    return array;
  }

  private static String[] readTextArray(int bank, int[] position, int count) {
    String[] array = new String[count];
    for (int i = 0; i < array.length; ++i)
      array[i] = getText(bank, position[0] + i);
    position[0] += count;
    return array;
  }

  /**
   * Draws the paletted image of pack entry 2 row by row from the top of the screen.
   */
  private void drawMapImageTop() {
    byte[] image = getEntry(2);
    // The header holds width - 1, height - 1, bits per pixel, an unread byte, then colors - 1. For
    // example, a width byte of 239 gives 240 pixels.
    int width = (image[0] & 0xFF) + 1;
    int height = (image[1] & 0xFF) + 1;
    byte bitsPerPixel = image[2];
    int colorCount = (image[4] & 0xFF) + 1;
    byte[] paletteBytes = new byte[colorCount * 3];
    System.arraycopy(image, 5, paletteBytes, 0, paletteBytes.length);
    int offset = 5 + paletteBytes.length;
    int[] palette = new int[colorCount];
    int p = 0;
    for (int c = 0; c < colorCount; ++c) {
      palette[c] = (0xFF000000 | (paletteBytes[(p + 0)] & 0xFF) << 16 | (paletteBytes[(p + 1)] & 0xFF) << 8 |
        (paletteBytes[(p + 2)] & 0xFF) << 0);
      p += 3; }

    Graphics g = this.backBuffer;
    // At 4 bits per pixel, 240 pixels take 120 bytes. The width needs to be even there.
    byte[] rowBytes = new byte[width * bitsPerPixel / 8];
    int[] rowPixels = new int[width];
    // No more than 320 rows are drawn.
    int rows = Math.min(320, height);
    for (int y = 0; y < rows; ++y) {
      System.arraycopy(image, offset, rowBytes, 0, rowBytes.length);
      offset += rowBytes.length;
      int b = 0;
      for (int x = 0; x < width; ++x) {
        if (bitsPerPixel == 8) {
          rowPixels[x] = palette[(rowBytes[(b++)] & 0xFF)];
        } else {
          int pair = rowBytes[(b++)] & 0xFF;
          // Two pixels are packed per byte, high nibble first, so x moves forward twice in this
          // branch.
          rowPixels[(x++)] = palette[(pair >> 4 & 0xF)];
          rowPixels[x] = palette[(pair & 0xF)];
        }
      }
      g.drawRGB(rowPixels, 0, width, 0, y, width, 1, false);
    }
  }

  /**
   * Draws the paletted image of pack entry 3 row by row from y = 160.
   */
  private void drawMapImageBottom() {
    byte[] image = getEntry(3);
    int width = (image[0] & 0xFF) + 1;
    int height = (image[1] & 0xFF) + 1;
    byte bitsPerPixel = image[2];
    int colorCount = (image[4] & 0xFF) + 1;
    byte[] paletteBytes = new byte[colorCount * 3];
    System.arraycopy(image, 5, paletteBytes, 0, paletteBytes.length);
    int offset = 5 + paletteBytes.length;
    int[] palette = new int[colorCount];
    int p = 0;
    for (int c = 0; c < colorCount; ++c) {
      palette[c] = (0xFF000000 | (paletteBytes[(p + 0)] & 0xFF) << 16 | (paletteBytes[(p + 1)] & 0xFF) << 8 |
        (paletteBytes[(p + 2)] & 0xFF) << 0);
      p += 3; }

    Graphics g = this.backBuffer;
    byte[] rowBytes = new byte[width * bitsPerPixel / 8];
    int[] rowPixels = new int[width];
    int rows = Math.min(320, height);
    for (int y = 0; y < rows; ++y) {
      System.arraycopy(image, offset, rowBytes, 0, rowBytes.length);
      offset += rowBytes.length;
      int b = 0;
      for (int x = 0; x < width; ++x) {
        if (bitsPerPixel == 8) {
          rowPixels[x] = palette[(rowBytes[(b++)] & 0xFF)];
        } else {
          int pair = rowBytes[(b++)] & 0xFF;
          rowPixels[(x++)] = palette[(pair >> 4 & 0xF)];
          rowPixels[x] = palette[(pair & 0xF)];
        }
      }
      // This is the same format as drawMapImageTop, drawn from y = 160.
      g.drawRGB(rowPixels, 0, width, 0, y + 160, width, 1, false);
    }
  }

  public final void showNotify() {
    // The game thread is started only once, and later calls just resume it.
    if (this.thread == null) {
      this.thread = new Thread(this);
      this.thread.start();
    }
    this.paused = false;
    // The next paint sends event 4 to the current state before drawing.
    resumePending = true;
    if ((stateStack[stateDepth] == 1) || (stateStack[stateDepth] == 74))
      playSound(0, true);
    needsBottomLineClear = true;
    stackEnabled = true;
  }

  public final void hideNotify() {
    this.paused = true;

    if ((stateStack[stateDepth] == 9) || (stateStack[stateDepth] == 25) ||

      ((stateStack[stateDepth] == 26) && (animStep != 0)) ||

      ((stateStack[stateDepth] == 23) && (asteroidsPhase != 4) && (asteroidsPhase != 3)) ||

      ((stateStack[stateDepth] == 19) && (!raceOver)) ||

      ((stateStack[stateDepth] == 20) && (catchState != 2)) ||

      ((stateStack[stateDepth] == 21) && (notesPhase != 3) && (notesPhase != 4)) ||

      ((stateStack[stateDepth] == 22) && (memoryPhase != 5)) ||

      ((stateStack[stateDepth] == 24) && (grabPhase != 2)) ||

      (stateStack[stateDepth] == 8)) {
      // These states, in the listed phases, are marked as interrupted for the state code to handle
      // after resume.
      if ((stateStack[stateDepth] == 20) || (stateStack[stateDepth] == 21) || (stateStack[stateDepth] == 22))
        exitPending = true;
      interrupted = true;
    }

    if (stateStack[stateDepth] == 66) {
      interrupted = false;
    }
    if ((stateStack[stateDepth] == 23) && (asteroidsPhase == 4)) {
      menuCursors[stateDepth] = 1;
    }
    if ((stateStack[stateDepth] == 53) && (menuKind == 1)) {
      menuCursors[stateDepth] = 1;
    }
    if ((stateStack[stateDepth] == 62) && (shopStage == 1)) {
      menuCursors[stateDepth] = 1;
    }
    if (stateStack[stateDepth] == 58) {
      menuCursors[stateDepth] = 1;
    } else if (stateStack[stateDepth] == 42) {
      menuCursors[stateDepth] = 1;
    }

    resetKeys();
    stopSound();
    // This ignores key presses until the game loop has counted down one frame.
    inputLockFrames = 1;
    keysHeld = 0;
    keysPressed = 0;
    keyState = 0;
  }

  public final void paint(Graphics graphics) {
    // This guards against paint running again while a frame is still being drawn.
    if (!this.painting) {
      this.painting = true;
      if (this.paused) {
        this.painting = false;
        return;
      }
      this.graphics = graphics;
      this.graphics.setClip(0, 0, 240, 320);
      // This is handled inside paint so the resume runs on the drawing path before the next frame.
      if (resumePending) {
        dispatchCommand(stateDepth, 4);

        resumePending = false;
        redrawHeader = true;
      }
      animTick += 1;
      // Pressed and released are edges against the last frame. For example, held 0b01 and state
      // 0b11 give pressed 0b10.
      keysPressed = ~keysHeld & keyState;
      keysReleased = keysHeld & ~keyState;
      keysHeld = keyState;
      // Clear the frame unless state 27 or 75 is shown over one of the states 19 to 24.
      if ((stateDepth <= 1) || ((stateStack[stateDepth] != 27) && (stateStack[stateDepth] != 75))
        || ((stateStack[(stateDepth - 1)] != 20) && (stateStack[(stateDepth - 1)] != 22)
        && (stateStack[(stateDepth - 1)] != 19) && (stateStack[(stateDepth - 1)] != 21)
        && (stateStack[(stateDepth - 1)] != 24) && (stateStack[(stateDepth - 1)] != 23)))
      {
        FrameRenderer.beginFrame();
      }

      dispatchCommand(stateDepth, 0);
      if (this.stateChanged)
        this.stateChanged = false;
      else {
        dispatchCommand(stateDepth, 1);
      }
      // Releases held back by keyReleased are applied only after this frame has seen the key, so a
      // tap shorter than a frame still registers once.
      if (pendingReleases != 0) {
        keyState &= ~pendingReleases;
      }
      pendingReleases = 0;
      // Row 320 lies just below the 240x320 game area.
      if (needsBottomLineClear) {
        this.graphics.setColor(0);
        this.graphics.setClip(0, 320, 240, 1);
        this.graphics.fillRect(0, 320, 240, 1);
        needsBottomLineClear = false;
      }
      this.painting = false;
    }
  }

  // Repaints the given number of frames, waiting frameDelay ms after each one.
  private void waitFrames(int frames, int frameDelay) {
    long frameStart = System.currentTimeMillis();
    // Starting at -1 gives frames + 1 repaints. waitFrames(21, 150) takes about 22 × 150 ms = 3.3
    // s.
    long framesShown = -1L;
    while (framesShown < frames) {
      Thread.yield();
      // While paused, the loop spins without counting frames.
      if (this.paused)
        continue;
      repaint();
      serviceRepaints();
      framesShown += 1L;

      long elapsed;
      do {
        Thread.yield();
      } while (((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) && (elapsed >= 0L));
      frameStart = System.currentTimeMillis();
    }
  }

  public final void run() {
    long frameStart = 0L;

    this.running = true;
    needsBottomLineClear = true;
    repaint();
    serviceRepaints();
    // The three waits step loadStatus from 0 to 3 before the main loop starts.
    waitFrames(21, 150);
    loadStatus += 1;

    repaint();
    serviceRepaints();
    waitFrames(13, 150);
    loadStatus += 1;

    repaint();
    serviceRepaints();
    waitFrames(13, 150);
    loadStatus += 1;

    repaint();
    serviceRepaints();

    while (this.running) {
      if (this.paused)
        continue;
      if (inputLockFrames > 0) {
        inputLockFrames -= 1;
      }
      frameStart = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      while (true) {
        long elapsed = System.currentTimeMillis() - frameStart;
        Thread.yield();
        // Each frame lasts at least 71 ms, about 14 frames per second. A negative elapsed time
        // ends the wait.
        if ((elapsed >= 0L) && (elapsed < FRAME_MS))
          continue;
        break;
      }

    }

    saveOptions();
    releaseResources();
    try {
      GloftOC.instance.destroyApp(true);
    } catch (Exception e) {
    }
  }

  // Linear congruential generator; returns a value in [min, max].
  private static int random(int min, int max) {
    // The seed wraps around on overflow, as the generator expects.
    randomSeed = (randomSeed * 1664525 + 1013904223);
    // >>> 16 keeps the value in 0 to 65535, so the result is never below min. max must not be
    // below min, because max = min - 1 divides by zero.
    return (randomSeed >>> 16) % (max - min + 1) + min;
  }

  private static void vibrate() {
    if (!vibrationEnabled) {
      return;
    }

    // Vibrates for 200 ms.
    Display.getDisplay(GloftOC.instance).vibrate(200);
  }

    // Routes an event to the handler of the state at the given stack level.
    // Events: 0 update, 1 paint, 2 enter, 3 leave, 4 resume.
    private void dispatchCommand(int level, int event) {
        // Level 0 is never dispatched: stateDepth starts at 0 and pushState pre-increments, so the
        // bottom state lives at index 1. Levels outside 1..stateDepth and state ids with no case are
        // ignored silently.
        if (level > 0 && level <= stateDepth) {
            // Handlers for states 13–18, 37, 40 and 41 receive only the event, so they cannot tell
            // which stack level they are running at.
            switch (stateStack[level]) {
                case 0:
                    handleBootEvent(event, level);
                    return;
                case 1:
                    handleMainEvent(event, level);
                    return;
                case 4:
                    handleHelpAboutEvent(event, level);
                    return;
                case 5:
                    handleHelpAboutEvent(event, level);
                    return;
                case 6:
                    handleGameReadyEvent(event, level);
                    return;
                case 8:
                    handleTownMapEvent(event, level);
                    return;
                case 9:
                    handlePlayEvent(event, level);
                    return;
                case 10:
                    handleAreaLoadEvent(event, level);
                    return;
                case 11:
                    handleCardLoadEvent(event, level);
                    return;
                case 12:
                    handleActorSpawnEvent(event, level);
                    return;
                case 13:
                    runRaceLoadStep(event);
                    return;
                case 14:
                    runCatchLoadStep(event);
                    return;
                case 15:
                    runNotesLoadStep(event);
                    return;
                case 16:
                    runAsteroidsLoadStep(event);
                    return;
                case 17:
                    runMemoryLoadStep(event);
                    return;
                case 18:
                    runItemGrabLoadStep(event);
                    return;
                case 19:
                    handleRaceEvent(event, level);
                    return;
                case 20:
                    handleCatchEvent(event, level);
                    return;
                case 21:
                    handleNotesEvent(event, level);
                    return;
                case 22:
                    handleMemoryEvent(event, level);
                    return;
                case 23:
                    handleAsteroidsEvent(event, level);
                    return;
                case 24:
                    handleItemGrabEvent(event, level);
                    return;
                case 25:
                    handleActionEvent(event, level);
                    return;
                case 26:
                    handleInteractionEvent(event, level);
                    return;
                case 27:
                    handlePauseMenuEvent(event, level);
                    return;
                case 31:
                    handleInfoScreenEvent(event, level);
                    return;
                case 32:
                    handleInfoScreenEvent(event, level);
                    return;
                case 33:
                    handleInfoScreenEvent(event, level);
                    return;
                case 34:
                    handleCallerCardEvent(event, level);
                    return;
                case 37:
                    runTownMapLoadStep(event);
                    return;
                case 39:
                    handleHeroSelectEvent(event, level);
                    return;
                case 40:
                    handleNewGameLoadEvent(event);
                    return;
                case 41:
                    runGameLoadStep(event);
                    return;
                case 42:
                    handleSoundPromptEvent(event, level);
                    return;
                case 49:
                    handleStatReportEvent(event, level);
                    return;
                case 50:
                    handleMessageBoxEvent(event, level);
                    return;
                case 51:
                    handleDialogEvent(event, level);
                    return;
                case 52:
                    handleDialogPrepEvent(event, level);
                    return;
                case 53:
                    handleItemShopEvent(event, level);
                    return;
                case 54:
                    handleItemShopLoadEvent(event, level);
                    return;
                case 56:
                    handleTravelMenuEvent(event, level);
                    return;
                case 58:
                    handleConfirmEvent(event, level);
                    return;
                case 59:
                    handleWardrobeEvent(event, level);
                    return;
                case 60:
                    handleOutfitListEvent(event, level);
                    return;
                case 61:
                    handleWardrobeLoadEvent(event, level);
                    return;
                case 62:
                    handleOutfitShopEvent(event, level);
                    return;
                case 63:
                    handleOutfitShopLoadEvent(event, level);
                    return;
                case 64:
                    handleDifficultyEvent(event, level);
                    return;
                case 65:
                    handleMainMenuLoadEvent(event, level);
                    return;
                case 66:
                    handleLinksMenuEvent(event, level);
                    return;
                case 68:
                    handleSleepEvent(event, level);
                    return;
                case 71:
                    handleCreditsEvent(event, level);
                    return;
                case 73:
                    handleContinuePromptEvent(event, level);
                    return;
                case 74:
                    handleSplashEvent(event, level);
                    return;
                case 75:
                    handleReplayPromptEvent(event, level);
                    break;
                case 76:
                    handleLinksLoadEvent(event, level);
                    return;
                default:
                    break;
            }
            return;
        }
    }

    private void pushState(int state) {
        // Slot 0 is never used, so the 8-slot stack holds at most 7 states, and an eighth push
        // throws ArrayIndexOutOfBoundsException. The id is stored before the enter event (2) so
        // that the handler finds itself at stateDepth.
        stateStack[++stateDepth] = state;
        dispatchCommand(stateDepth, 2);
        stateChanged = true;
    }

    private void popState() {
        // Leave (3) goes to the old top before the decrement, then resume (4) goes to the state it
        // uncovers. Popping level 1 leaves stateDepth at 0, and the resume is then dropped by the
        // level > 0 test.
        dispatchCommand(stateDepth, 3);
        stateDepth--;
        dispatchCommand(stateDepth, 4);
        stateChanged = true;
    }

    private void resetStack(int state) {
        // States leave from the top down, so inner states leave before the ones beneath them. No
        // resume events are sent before the new state is entered at level 1.
        for (int level = stateDepth; level >= 1; level--) {
            dispatchCommand(level, 3);
        }
        stateDepth = 0;
        pushState(state);
    }

    private void replaceTop(int state) {
        // The state below is never resumed and the depth is unchanged. The leave handler still
        // sees its own id at stateDepth, because the id is overwritten only after that call.
        dispatchCommand(stateDepth, 3);
        stateStack[stateDepth] = state;
        dispatchCommand(stateDepth, 2);
        stateChanged = true;
    }

    private void drawLoading(int progress, int total) {
        // Because the flag is forced on here, the whole frame is repainted on every call, not just
        // the bar.
        needsRedraw = true;
        if (needsRedraw) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(545965);
            graphics.fillRect(48, 45, 198, 247);
            graphics.setColor(545965);
            graphics.fillRect(0, 311, 240, 6);
            drawPortrait(0, 0);
            titleSprite.setPosition(95, 0);
            titleSprite.paint(graphics);
            graphics.setClip(0, 45, 45, 247);
            sideSprite.setPosition(0, 45);
            sideSprite.paint(graphics);
            graphics.setClip(0, 0, 240, 320);
            drawLoadingLabel(mainFont, 3, 234, 299, 0, 8);
            if (hintText != null) {
                fontSprite.drawWrappedText(graphics, hintText, 147, 168, 178, 0, 0, 3);
            }
        }
        // Multiplying before dividing keeps small ratios from truncating to zero. For example,
        // progress 3 of total 12 gives 3 * 240 / 12 = 60 pixels. total must be non-zero.
        int barWidth = progress * 240 / total;
        graphics.setColor(15818778);
        graphics.fillRect(0, 311, barWidth, 6);
        if (pendingHint == null) {
            nextHint();
        }
        needsRedraw = false;
    }

    private void refreshHint() {
        // State 40 always shows fixed string 102 from table 0. Other states take the queued hint
        // unless keepHint is set. Clearing pendingHint lets the next drawLoading queue a fresh
        // one.
        if (stateStack[stateDepth] == 40) {
            hintText = getText(0, 102);
        } else if (!keepHint) {
            hintText = pendingHint;
        }
        if (!keepHint) {
            pendingHint = null;
        }
        needsRedraw = true;
    }

    private void clearHint() {
        hintText = null;
    }

    private void nextHint() {
        if (hintToggle) {
            // Hints alternate between two pools in table 6. The second pool starts at index 15,
            // just past the first pool's upper bound of 14.
            pendingHint = getText(6, 0 + random(0, 14));
        } else {
            pendingHint = getText(6, 15 + random(0, 51));
        }
        hintToggle = !hintToggle;
    }

    private static void loadGameData() {
        // Entry 4 is parsed in a fixed order, and its layout must match field for field. position
        // is a one-element array so that readByteArray can advance a shared cursor.
        byte[] data = getEntry(4);
        int[] position = new int[1];
        actionParamCounts = readByteArray(data, position);
        for (byte block = 0; block < 3; block++) {
            // These three int arrays are read only to move the cursor past them. Their values are
            // discarded.
            readIntArray(data, position);
        }
        interactionPrices = readByteArray(data, position);
        interactionGains = readByteArray(data, position);
        pairTable = readByteArray(data, position);
        playerActionAnims = readByteArray(data, position);
        objectStartAnims = readByteArray(data, position);
        objectEndAnims = readByteArray(data, position);
        // From here on, fixed-size fields are read through a local offset. position is not updated
        // until the paletteData read, so no readByteArray call may be inserted before that point.
        int offset = position[0];
        statMatrix = new byte[4][];
        for (int row = 0; row < 4; row++) {
            statMatrix[row] = new byte[4];
            for (int col = 0; col < 4; col++) {
                statMatrix[row][col] = data[offset++];
            }
        }
        levelSpeakers = new byte[4];
        for (int index = 0; index < 4; index++) {
            levelSpeakers[index] = data[offset++];
        }
        baseDefense = new byte[4];
        for (int index = 0; index < 4; index++) {
            baseDefense[index] = data[offset++];
        }
        baseSpeed = new byte[4];
        for (int index = 0; index < 4; index++) {
            baseSpeed[index] = data[offset++];
        }
        shopItemPrices = new short[4];
        for (int index = 0; index < 4; index++) {
            // The cast to short turns values above 32767 into negatives, for example 40000 becomes
            // -25536. The same applies to every unsigned short read below.
            shopItemPrices[index] = (short) readUnsignedShort(data, offset);
            offset += 2;
        }
        playerInteractionAnims = new byte[6];
        for (int index = 0; index < 6; index++) {
            playerInteractionAnims[index] = data[offset++];
        }
        partnerInteractionAnims = new byte[6];
        for (int index = 0; index < 6; index++) {
            partnerInteractionAnims[index] = data[offset++];
        }
        unitResourceIds = new int[9];
        for (int index = 0; index < 9; index++) {
            unitResourceIds[index] = readInt(data, offset);
            offset += 4;
        }
        levelDestinations = new byte[9];
        for (int index = 0; index < 9; index++) {
            // The cast back to byte turns 128..255 into negatives, for example 200 becomes -56.
            // Readers that need 0..255 must mask with 0xFF.
            levelDestinations[index] = (byte) readUnsignedByte(data, offset++);
        }
        extraData = new byte[7];
        for (int index = 0; index < 7; index++) {
            extraData[index] = (byte) readUnsignedByte(data, offset++);
        }
        costTable = new int[32];
        for (int index = 0; index < 32; index++) {
            costTable[index] = readInt(data, offset);
            offset += 4;
        }
        outfitPacks = new byte[32];
        for (int index = 0; index < 32; index++) {
            outfitPacks[index] = (byte) readUnsignedByte(data, offset++);
        }
        outfitIconFrames = new short[32];
        for (int index = 0; index < 32; index++) {
            outfitIconFrames[index] = (short) readUnsignedShort(data, offset);
            offset += 2;
        }
        outfitSlots = new byte[32];
        for (int index = 0; index < 32; index++) {
            outfitSlots[index] = (byte) readUnsignedByte(data, offset++);
        }
        frameRanges = new short[2][3][2];
        for (int group = 0; group < 2; group++) {
            for (int point = 0; point < 3; point++) {
                for (int axis = 0; axis < 2; axis++) {
                    frameRanges[group][point][axis] = (short) readUnsignedShort(data, offset);
                    offset += 2;
                }
            }
        }
        frameTable = new short[2][2];
        for (int boss = 0; boss < 2; boss++) {
            for (int axis = 0; axis < 2; axis++) {
                frameTable[boss][axis] = (short) readUnsignedShort(data, offset);
                offset += 2;
            }
        }
        unitLayer = new byte[32];
        for (int index = 0; index < 32; index++) {
            unitLayer[index] = (byte) readUnsignedByte(data, offset++);
        }
        defaultEquipTable = new byte[4][3];
        for (int member = 0; member < 4; member++) {
            for (int stat = 0; stat < 3; stat++) {
                defaultEquipTable[member][stat] = (byte) readUnsignedByte(data, offset++);
            }
        }
        priceTable = new short[32];
        for (int index = 0; index < 32; index++) {
            priceTable[index] = (short) readUnsignedShort(data, offset);
            offset += 2;
        }
        // The cursor is written back so readByteArray starts right after priceTable. A second
        // local cursor then continues after paletteData.
        position[0] = offset;
        paletteData = readByteArray(data, position);
        int next = position[0];
        shopLevels = new byte[7];
        for (int index = 0; index < 7; index++) {
            shopLevels[index] = (byte) readUnsignedByte(data, next++);
        }
        startItems = new byte[4];
        for (int index = 0; index < 4; index++) {
            startItems[index] = (byte) readUnsignedByte(data, next++);
        }
        targetObjectAnims = new int[4];
        for (int index = 0; index < 4; index++) {
            targetObjectAnims[index] = readInt(data, next);
            next += 4;
        }
        exitObjectAnims = new int[4];
        for (int index = 0; index < 4; index++) {
            exitObjectAnims[index] = readInt(data, next);
            next += 4;
        }
        absenceEventTypes = new int[6];
        for (int index = 0; index < 6; index++) {
            absenceEventTypes[index] = readInt(data, next);
            next += 4;
        }
        partySkills = new byte[4][8];
        for (int member = 0; member < 4; member++) {
            for (int skill = 0; skill < 8; skill++) {
                partySkills[member][skill] = (byte) readUnsignedByte(data, next++);
            }
        }
        // Slot 0 is left unused.
        cardSpriteIds = new byte[9];
        // The loop starts at 1 to match the unused slot 0, so eight bytes are consumed, not nine.
        for (int index = 1; index < 9; index++) {
            cardSpriteIds[index] = (byte) readUnsignedByte(data, next++);
        }
        // the mission that each character 1..8 offers (-1: none), and the text of each of the
        // 7 missions (bank, string)
        missionIndices = new int[9];
        for (int index = 1; index < 9; index++) {
            missionIndices[index] = (byte) readUnsignedByte(data, next++);
        }
        missionData = new short[7][2];
        for (int mission = 0; mission < 7; mission++) {
            for (int k = 0; k < 2; k++) {
                missionData[mission][k] = (short) readUnsignedShort(data, next);
                next += 2;
            }
        }
        areaNames = new String[7];
        for (int index = 0; index < 7; index++) {
            areaNames[index] = getText(2, index);
        }
        // The name tables use their own cursor, which starts at 0 in table 5. The order and the
        // counts (23, 6, 7, ...) must match that table exactly.
        position[0] = 0;
        actionLabels = readTextArray(5, position, 23);
        interactionNames = readTextArray(5, position, 6);
        dayLabels = readTextArray(5, position, 7);
        mainMenuLabels = readTextArray(5, position, 10);
        submenuLabels = readTextArray(5, position, 21);
        statLabels = readTextArray(5, position, 4);
        itemNames = readTextArray(5, position, 4);
        scenarioNames = readTextArray(5, position, 6);
        difficultyNames = readTextArray(5, position, 3);
        outfitNames = readTextArray(5, position, 32);
        missionTitles = readTextArray(5, position, 7);
        archiveData[4] = null;
        freeText(2);
        freeText(5);
        chapterData = new byte[4][];
        // Portrait i is copied from entries 14, 13, 16 and 15 in that order, not from consecutive
        // entries. The copies are taken before the archive slots are nulled, so the portraits
        // outlive those entries.
        chapterData[0] = new byte[archiveData[14].length];
        chapterData[1] = new byte[archiveData[13].length];
        chapterData[2] = new byte[archiveData[16].length];
        chapterData[3] = new byte[archiveData[15].length];
        System.arraycopy(archiveData[14], 0, chapterData[0], 0, archiveData[14].length);
        System.arraycopy(archiveData[13], 0, chapterData[1], 0, archiveData[13].length);
        System.arraycopy(archiveData[16], 0, chapterData[2], 0, archiveData[16].length);
        System.arraycopy(archiveData[15], 0, chapterData[3], 0, archiveData[15].length);
        archiveData[14] = null;
        archiveData[13] = null;
        archiveData[16] = null;
        archiveData[15] = null;
    }

    // Loading state: each update performs one loading step.
    private void handleBootEvent(int event, int level) {
        if (event == 0) {
            switch (bootStep) {
                case 1:
                    openPack(1, true);
                    loadingSprite = new Sprite(0);
                    loadingSprite.x = 120;
                    loadingSprite.y = 160;
                    loadingSprite.setAnimation(0);
                    loadingSprite.update();
                    // The back buffer is created only once and is kept if the loading state is
                    // entered again.
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage(240, 320);
                        backBuffer = backgroundImage.getGraphics();
                    }
                    break;
                case 2:
                    openPack(1, true);
                    loadFonts();
                    setText(0, getEntry(5), getEntry(6));
                    break;
                case 3:
                    openPack(21, true);
                    // Each setText slot pairs entry n with entry n + 7. The slot numbers do
                    // not follow the entry order.
                    setText(1, getEntry(0), getEntry(7));
                    setText(3, getEntry(1), getEntry(8));
                    setText(4, getEntry(2), getEntry(9));
                    setText(6, getEntry(3), getEntry(10));
                    setText(2, getEntry(4), getEntry(11));
                    setText(5, getEntry(5), getEntry(12));
                    setText(7, getEntry(6), getEntry(13));
                    closePack();
                    break;
                case 4:
                    resetOptions();
                    loadOptions();
                    break;
                case 5:
                    openPack(22, true);
                    break;
                case 6:
                    initData();
                    break;
                case 7:
                    loadGameData();
                    break;
                case 8:
                    initUnitData();
                    break;
                case 9:
                    equipTable = new byte[4][3];
                    resetEquipTable();
                    break;
                case 10:
                    nextHint();
                    break;
                case 11:
                    for (int index = 0; index < 9; index++) {
                        // All nine labels must be read before entry 1 is released on the next
                        // line.
                        playerNames[index] = getText(1, index);
                    }
                    freeText(1);
                    initMenus();
                    break;
                case 12:
                    openPack(21, true);
                    sideSprite = new Sprite(14);
                    break;
                case 13:
                    iconSprite = new Sprite(15);
                    break;
                case 14:
                    itemIconSprite = new Sprite(16, true);
                    closePack();
                    break;
                case 15:
                    openPack(10, true);
                    statIcons = new Sprite(1, true);
                    break;
                case 16:
                    characterIcons = new Sprite(6);
                    break;
                case 17:
                    titleSprite = new Sprite(5);
                    break;
                case 18:
                    yesNoLabels = new String[]{getText(0, 0), getText(0, 1)};
                    itemSprite = new Sprite(10, true);
                    break;
                case 19:
                    {
                        playSoundWithLoop(3, false, false);
                        break;
                    }
                case 20:
                    splashSprite = new Sprite(4);
                    closePack();
                    break;
                case 21:
                    // The chunk table has 20 slots, so every index read below must be under 20.
                    soundCache = new byte[20][];
                    openPack(19, true);
                    break;
                case 22:
                    soundCache[2] = getEntry(2);
                    break;
                case 23:
                    soundCache[16] = getEntry(16);
                    break;
                case 24:
                    soundCache[19] = getEntry(19);
                    break;
                case 25:
                    soundCache[1] = getEntry(1);
                    break;
                case 26:
                    soundCache[9] = getEntry(9);
                    break;
                case 27:
                    soundCache[10] = getEntry(10);
                    break;
                case 28:
                    soundCache[11] = getEntry(11);
                    break;
                case 29:
                    soundCache[12] = getEntry(12);
                    break;
                case 30:
                    soundCache[14] = getEntry(14);
                    break;
                case 31:
                    soundCache[15] = getEntry(15);
                    break;
                case 32:
                    soundCache[16] = getEntry(16);
                    break;
                case 33:
                    soundCache[17] = getEntry(17);
                    break;
                case 34:
                    soundCache[18] = getEntry(18);
                    break;
                case 35:
                    closePack();
                    break;
                case 36:
                    // The loading state is swapped out with replaceTop, not pushed over, so
                    // nothing ever resumes it. Step 36 repeats on every update until loadStatus
                    // reaches 3.
                    if (loadStatus == 3) {
                        if (loadingSprite != null) {
                            loadingSprite.release();
                            loadingSprite = null;
                        }
                        replaceTop(42);
                    }
                    break;
                default:
                    break;
            }
            // The counter stops at 36 so that step 36 keeps polling loadStatus instead of running
            // past the last case.
            if (bootStep != 36) {
                bootStep++;
            }
            // Collecting after every step spreads the loading memory spikes across frames.
            System.gc();
            return;
        }
        if (event == 1) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 240, 320);
            // Once past step 3, a loadStatus of 1 or 2 replaces the progress display with string
            // 11 or 12 from table 3. Status 3 leaves only the black fill.
            if (bootStep > 3 && loadStatus != 0) {
                if (loadStatus == 1) {
                    fontSprite.drawWrappedText(graphics, getText(3, 11), 120, 160, 220, 300, 12, 3);
                    return;
                }
                if (loadStatus == 2) {
                    fontSprite.drawWrappedText(graphics, getText(3, 12), 120, 160, 220, 300, 12, 3);
                    return;
                }
            } else {
                if (loadingSprite != null) {
                    loadingSprite.paint(graphics);
                }
                // fontSprite is null until loadFonts runs at step 2. The current step number
                // serves as the frame index.
                if (fontSprite != null) {
                    drawLoadingLabel(fontSprite, bootStep, 120, 305, 0, 1);
                    return;
                }
            }
        } else {
            if (event == 2) {
                // Step 0 has no case, so the first update after entering only advances the counter
                // to 1.
                bootStep = 0;
                return;
            }
            if (event == 3) {
                return;
            }
            // Resume repaints immediately only when interrupted is set. Otherwise the next paint
            // event redraws the screen.
            if (event == 4 && interrupted) {
                dispatchCommand(level, 1);
            }
        }
    }

    // Two-option dialog; the first option (yes) turns the sound on: musicOn.
    private void handleSoundPromptEvent(int event, int level) {
        if (event == 0) {
            // Only the topmost level polls input, so a dialog covered by another state ignores
            // updates.
            if (level == stateDepth) {
                // Confirming takes two updates. One update records the choice, and paint then
                // shows the wait frame. The next update swaps in state 74.
                if (confirmPending) {
                    replaceTop(74);
                    return;
                }
                int choice;
                // A negative result from handleMenuNav means nothing is chosen yet. Choice 0, the
                // first option, counts as confirming.
                if ((choice = handleMenuNav(menuItems.length, level, 262148, 2097408, -1)) >= 0) {
                    musicOn = choice == 0;
                    confirmPending = true;
                    return;
                }
            }
        } else {
            if (event == 4) {
                needsRedraw = true;
                return;
            }
            if (event == 1) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (confirmPending) {
                    drawLoadingLabel(fontSprite, animTick, 120, 160, 0, 1);
                    return;
                }
                drawMenu();
                drawSoftKeys(-1, 2);
                return;
            }
            if (event == 2) {
                confirmTitle = getText(0, 2);
                // The value written here is whatever musicOn holds on entry, which is the
                // choice from an earlier confirmation, or 1 if none was made. musicOn is
                // cleared only after this write, so the two lines must stay in this order.
                menuCursors[level] = musicOn ? 0 : 1;
                confirmPending = false;
                needsRedraw = true;
                titleText = confirmTitle;
                // menuItems refers to the shared yesNoLabels array itself. The update step
                // reads its length, so the dialog must be entered before it is updated.
                menuItems = yesNoLabels;
                musicOn = false;
                return;
            }
            if (event == 3) {
                // Leaving clears the shared dialog fields. A later update of this state would then
                // fail on menuItems.length until it is entered again.
                titleText = null;
                menuItems = null;
                confirmTitle = null;
            }
        }
    }

   private void handleMainEvent(int event, int level) {
      if (event == 0) {
         if (level == stateDepth) {
            if (!menuLoaded) {
               pushState(65);
            } else {
               if (restartMenuMusic) {
                  playSound(0, true);
                  restartMenuMusic = false;
               }

               keepArrowSprite = false;
               switch(cardPhase) {
               case 0:
                  cardPhase = 1;
                  phaseTick = -1;

                  // heroIndex wraps within 1..6. Event 2 sets it to 0, so the first pass here
                  // shows hero 1.
                  if (++heroIndex > 6) {
                     heroIndex = 1;
                  }

                  pickSlideDirection();
                  if (slideOffset < 0) {
                     // The card starts off the side it will slide in from: x 240 when moving left,
                     // x 48 when moving right.
                     cardSprites[heroIndex].setPosition(240, 110);
                  } else {
                     cardSprites[heroIndex].setPosition(48, 110);
                  }
                  break;
               case 1: {
                  Sprite card = cardSprites[heroIndex];
                  card.setPosition(card.x + slideOffset, card.y);
                  if (phaseTick >= 5) {
                     cardPhase = 2;
                     phaseTick = -1;
                     card.setPosition(144, 110);
                  }
                  break;
               }
               case 2:
                  showPreview = false;
                  // pickSlideDirection picks a fresh random direction, so the slide-out in phase 3 may go
                  // either way.
                  if (phaseTick >= 30) {
                     cardPhase = 3;
                     showPreview = true;
                     phaseTick = -1;
                     pickSlideDirection();
                  }
                  break;
               case 3: {
                  Sprite card = cardSprites[heroIndex];
                  card.setPosition(card.x + slideOffset, card.y);
                  if (phaseTick >= 5) {
                     cardPhase = 0;
                  }
                  break;
               }
               default:
                  break;
               }

               // Each phase sets phaseTick to -1 so this increment starts it at 0. In phase 1 the
               // card moves five times before the snap, for example 48 + 5*19 = 143, then it is
               // set to 144. Phase 2 holds for 31 frames.
               phaseTick++;

               // && binds tighter than ||. busyFlag is raised for item 3 in the main menu, or for
               // a locked row in the unlock list, and only around the handleMenuNav call below.
               if (listItems[menuCursors[level]] == 3 && mainMenuKind == 0 || mainMenuKind == 1 && achievements[menuCursors[level]] != 1) {
                  busyFlag = true;
               }

               // A result of -1 means back and 0 or more is the chosen row. Other negative values,
               // such as -2 in filterSelection, mean nothing was chosen.
               int selected = handleMenuNav(listItems.length, level, 262148, 2097408, 9);
               if (mainMenuKind == 1) {
                  selected = filterSelection(true, selected, level);
               }

               if (cursorMovedUp || cursorMovedDown) {
                  // A redraw snaps the card back to the hold phase. If a card was already sliding
                  // out, the next hero is taken first, as phase 0 would have done, so the
                  // departing hero is not shown again.
                  if (cardPhase == 3 && ++heroIndex > 6) {
                     heroIndex = 1;
                  }

                  cardPhase = 2;
                  phaseTick = -1;
                  cardSprites[heroIndex].setPosition(144, 110);
               }

               busyFlag = false;
               // In the unlock list, back pops the saved menu state and marks restartMenuMusic so the
               // music restarts on return.
               if (selected == -1) {
                  if (mainMenuKind == 1) {
                     popMenu();
                     restartMenuMusic = true;
                  }
               } else if (selected >= 0) {
                  switch(mainMenuKind) {
                  case 0:
                     switch(listItems[selected]) {
                     case 0:
                        activeTarget = -1;
                        dayEnded = false;
                        levelDataPos = 0;
                        resetStack(41);
                        break;
                     case 1:
                        activeTarget = -1;
                        dayEnded = false;

                        for (int k = 0; k < relationLosses.length; k++) {
                           relationLosses[k] = 0;
                        }

                        if (hasSavedGame()) {
                           confirmNewGame = true;
                           pushState(58);
                        } else {
                           resetStack(40);
                        }
                        break;
                     case 2:
                        // Saves the current row and menu kind, then opens the unlock list with the
                        // cursor moved onto an unlocked entry.
                        pushMenu(1);
                        filterSelection(false, 0, level);
                        break;
                     case 3:
                        musicOn = !musicOn;
                        if (musicOn) {
                           playSound(0, true);
                        } else {
                           stopSound();
                        }

                        needsRedraw = true;
                        break;
                     case 4:
                        vibrationEnabled = !vibrationEnabled;
                        needsRedraw = true;
                        break;
                     case 5:
                        linksVisited = true;
                        keepArrowSprite = true;
                        pushState(66);
                        break;
                     case 6:
                        pushState(4);
                        break;
                     case 7:
                        pushState(5);
                        break;
                     case 8:
                        confirmQuit = true;
                        pushState(58);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 1: {
                     byte chosen = listItems[selected];
                     // Locked entries cannot be chosen. pushMenu(-1) saves the position without
                     // changing the menu, so popMenu can return here later.
                     if (achievements[chosen] == 1) {
                        activeTarget = chosen;
                        pushMenu(-1);
                        pushState(64);
                     }
                     break;
                  }
                  default:
                     break;
                  }
               }
            }

            // Entering the key sequence in comboMasks enables the unlock-all option
            if (!cheatEnabled) {
               if ((keysPressed & comboMasks[comboIndex]) != 0) {
                  comboIndex++;
                  if (comboIndex >= comboMasks.length) {
                     cheatEnabled = true;
                     needsRedraw = true;
                     playSound(9, true);
                     // Rebuilds the current menu, which also resets the cursor to row 0 and forces
                     // a redraw.
                     loadMenu(mainMenuKind);
                  }
               } else if (keysPressed != 0) {
                  comboIndex = 0;
               }
            }

            // The last entry of comboMasks is also 1024. So completing the sequence while the
            // unlock list is open unlocks all six entries in that same frame, before returning.
            if (cheatEnabled && mainMenuKind == 1 && (keysPressed & 1024) != 0) {
               for (int k = 0; k < 6; ++k) {
                  achievements[k] = 1;
               }

               popMenu();
               pushMenu(1);
               filterSelection(false, 0, level);
               return;
            }
         }
      } else if (event == 4) {
         needsRedraw = true;
         // restartMenuMusic restarts track 0 once after returning from another screen, then is cleared.
         if (restartMenuMusic) {
            playSound(0, true);
            restartMenuMusic = false;
            return;
         }
      } else if (event == 1) {
         if (level == stateDepth) {
            boolean anyUnlocked = false;
            if (mainMenuKind == 1) {
               for (int k = 0; k < 6; ++k) {
                  if (achievements[k] == 1) {
                     anyUnlocked = true;
                     break;
                  }
               }
            }

            int rowY = 120;
            // At most nine rows of 20 px from y 120 fit on screen, so the last visible row starts
            // at y 280.
            int endRow = Math.min(firstVisibleRow + 9, listItems.length);
            // The static layers are redrawn into backBuffer only when a flag is set. The hint
            // arrow and cursor below go straight to graphics on top of backgroundImage every frame.
            if (needsRedraw || cursorMovedUp || cursorMovedDown) {
               backBuffer.setClip(0, 0, 240, 320);
               if (needsRedraw) {
                  backBuffer.setColor(16777215);
                  backBuffer.fillRect(0, 0, 240, 320);
                  backBuffer.setColor(0);
                  backBuffer.fillRect(0, 0, 144, 110);
                  backgroundSprite.setPosition(72 - (backgroundSprite.sheet.width() >> 1), 55 - (backgroundSprite.sheet.height() >> 1));
                  backgroundSprite.paint(backBuffer);
                  // The hover image is clipped to the 45 px column on the left, the same column
                  // the cursor highlight fills.
                  backBuffer.setClip(0, 113, 45, 207);
                  sideSprite.setPosition(0, 113);
                  sideSprite.paint(backBuffer);
                  backBuffer.setClip(0, 0, 240, 320);
               }

               backBuffer.setColor(545965);
               backBuffer.fillRect(48, 113, 198, 207);
               if (mainMenuKind != 1 || anyUnlocked) {
                  for (int row = firstVisibleRow; row < endRow; ++row) {
                     String label = menuTexts[row];
                     byte item = listItems[row];
                     String[] args;
                     // Music and vibration labels get string 77 filled in when the option is on
                     // and 78 when it is off.
                     if (mainMenuKind == 0 && item == 3) {
                        (args = new String[1])[0] = getText(0, !musicOn ? 78 : 77);
                        label = formatText(label, args);
                     }

                     if (mainMenuKind == 0 && item == 4) {
                        (args = new String[1])[0] = getText(0, !vibrationEnabled ? 78 : 77);
                        label = formatText(label, args);
                     }

                     if (menuCursors[level] == row) {
                        if (mainMenuKind == 0 && item == 5) {
                           backBuffer.setColor(14548992);
                        } else {
                           backBuffer.setColor(15818778);
                        }

                        backBuffer.fillRect(48, rowY, 198, 17);
                     }

                     Sprite rowFont = fontSprite;
                     if (mainMenuKind == 1 && achievements[item] == 0) {
                        rowFont = mainFont;
                     }

                     // Item 5 uses its own highlight colour, and uses the outline font whenever it
                     // is not selected.
                     if (mainMenuKind == 0 && item == 5) {
                        if (menuCursors[level] == row) {
                           rowFont = fontSprite;
                        } else {
                           rowFont = fontNegative;
                        }
                     }

                     rowFont.drawString(backBuffer, label, 64, rowY + 6, 0, 20);
                     rowY += 20;
                  }

                  if (firstVisibleRow > 0) {
                     iconSprite.setAnimation(5);
                     iconSprite.setPosition(147, 115);
                     iconSprite.setFlag(4, true);
                     iconSprite.paint(backBuffer);
                     iconSprite.setFlag(4, false);
                  }

                  if (endRow < listItems.length) {
                     iconSprite.setAnimation(5);
                     iconSprite.setPosition(147, 321);
                     iconSprite.setFlag(7, true);
                     iconSprite.paint(backBuffer);
                     iconSprite.setFlag(7, false);
                  }
               } else {
                  fontSprite.drawWrappedText(backBuffer, getText(0, 113), 147, 216, 178, 113, 20, 3);
               }

               if (cheatEnabled) {
                  fontSprite.drawString(backBuffer, getText(0, 91), 72, 2, 0, 1);
               }
            }

            if (showPreview || needsRedraw) {
               backdrop.setPosition(144, 0);
               backdrop.paint(backBuffer);
               backBuffer.setClip(144, 0, 96, 110);
               cardSprites[heroIndex].paint(backBuffer);
               backBuffer.setClip(0, 0, 240, 320);
               needsRedraw = false;
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            int hintY = 120;
            if (mainMenuKind == 0) {
               for (int row = firstVisibleRow; row < endRow; ++row) {
                  String label = menuTexts[row];
                  byte item = listItems[row];
                  // The hint arrow beside item 5 blinks on a 4-on/4-off cycle until that item has
                  // been opened once.
                  if (mainMenuKind == 0 && item == 5 && !linksVisited && (animTick & 7) < 4) {
                     int width = fontSprite.stringWidth(label);
                     arrowSprite.setAnimation(0);
                     arrowSprite.setPosition(64 + width + 2, hintY + 8);
                     arrowSprite.paint(graphics);
                     break;
                  }

                  hintY += 20;
               }
            }

            if (mainMenuKind == 1 && !anyUnlocked) {
               if ((animTick & 3) < 2) {
                  fontSprite.drawString(graphics, getText(0, 71), 147, 300, 0, 33);
               }
            } else {
               int cursorY = 120 + (menuCursors[level] - firstVisibleRow) * 20;
               graphics.setColor(16777215);
               graphics.fillRect(0, cursorY, 45, 17);
               int cursorX;
               // The cursor bobs over 8 ticks, with offsets 0,1,2,3 then 4,3,2,1 added to x 20.
               if ((animTick & 7) < 4) {
                  cursorX = 20 + (animTick & 3);
               } else {
                  cursorX = 20 + (4 - (animTick & 3));
               }

               iconSprite.setAnimation(0);
               iconSprite.setPosition(cursorX, cursorY + 8);
               iconSprite.paint(graphics);
            }

            if (level == stateDepth) {
               switch(mainMenuKind) {
               case 0:
                  drawSoftKeys(-1, 2);
                  break;
               case 1:
                  if (anyUnlocked) {
                     drawSoftKeys(0, 2);
                  }
                  break;
               default:
                  break;
               }
               return;
            }
         }
      } else if (event == 2) {
         phaseTick = 0;
         cardPhase = 0;
         heroIndex = 0;
         // When stackEnabled is off, returnToMainMenu is re-entering this screen, so the saved menu and row
         // are restored instead of returning to the main menu.
         if (stackEnabled) {
            menuStackTop = 0;
            loadMenu(0);
            menuCursors[level] = 0;
            firstVisibleRow = 0;
         } else {
            popMenu();
         }

         needsRedraw = true;
         menuLoaded = false;
         comboIndex = 0;
         resetKeys();
      } else if (event == 3) {
         if (backgroundSprite != null) {
            backgroundSprite.release();
            backgroundSprite = null;
         }

         if (backdrop != null) {
            backdrop.release();
            backdrop = null;
         }

         // arrowSprite is kept when keepArrowSprite is set by opening item 5.
         if (!keepArrowSprite && arrowSprite != null) {
            arrowSprite.release();
            arrowSprite = null;
         }
      }

   }

   // Picks a random slide direction for the hero card
   private static void pickSlideDirection() {
      if (random(0, 1) == 0) {
         slideOffset = -19;
      } else {
         slideOffset = 19;
      }

   }

   /**
    * Slot 0 of the saved-state arrays is never written, because menuStackTop is raised before use.
    * Every call must be matched by one popMenu.
    */
   private static void pushMenu(int kind) {
      ++menuStackTop;
      savedRowIds[menuStackTop] = menuCursors[stateDepth];
      savedMenuKinds[menuStackTop] = mainMenuKind;
      savedFirstRows[menuStackTop] = firstVisibleRow;
      // A kind of -1 saves the position but keeps the current menu.
      if (kind != -1) {
         loadMenu(kind);
      }

   }

   /**
    * Restores the menu kind before the row, because loadMenu resets the cursor row and first
    * visible row to 0.
    */
   private static void popMenu() {
      loadMenu(savedMenuKinds[menuStackTop]);
      menuCursors[stateDepth] = savedRowIds[menuStackTop];
      firstVisibleRow = savedFirstRows[menuStackTop];
      --menuStackTop;
   }

   private static void loadMenu(int kind) {
      mainMenuKind = kind;
      if (mainMenuKind == 0) {
         boolean hasSave = hasSavedGame();
         // Ten candidate entries. Entry 9 is always dropped and entry 0 is dropped when no save
         // exists, leaving 9 or 8 rows.
         int count = 10;
         if (!hasSave) {
            --count;
         }

         --count;
         listItems = new byte[count];
         menuTexts = new String[count];
         int slot = 0;

         // Entry 0 is listed only when a save exists; entry 9 is never listed
         for (int item = 0; item < 10; ++item) {
            if (item != 0 && item != 9 || item == 0 && hasSave) {
               listItems[slot] = (byte) item;
               menuTexts[slot] = mainMenuLabels[item];
               slot++;
            }
         }
      } else {
         listItems = new byte[6];
         menuTexts = new String[6];

         for (int item = 0; item < 6; ++item) {
            listItems[item] = (byte) item;
            if (achievements[item] == 1) {
               menuTexts[item] = scenarioNames[item];
            } else {
               // Locked entries all share string 112 as their label.
               menuTexts[item] = getText(0, 112);
            }
         }
      }

      menuCursors[stateDepth] = 0;
      firstVisibleRow = 0;
      needsRedraw = true;
   }

   private void returnToMainMenu() {
      // Pops screens, sending each one command 3, until a screen with id 1 is found.
      while (stateDepth > 0 && stateStack[stateDepth] != 1) {
         dispatchCommand(stateDepth, 3);
         --stateDepth;
      }

      // If no such screen exists, the screen stack is reset and screen 1 starts fresh. Otherwise
      // it is re-entered with stackEnabled off, so its event 2 restores the saved menu.
      if (stateStack[stateDepth] != 1) {
         stateDepth = 0;
         pushState(1);
      } else {
         dispatchCommand(stateDepth, 3);
         --stateDepth;
         stackEnabled = false;
         pushState(1);
         stackEnabled = true;
      }

      restartMenuMusic = true;
   }

   /**
    * Returns the selection, which may be changed to -1 when nothing is unlocked. Any key pressed
    * while navigating with no unlocked entries counts as back.
    */
   private int filterSelection(boolean navigating, int selected, int screen) {
      int anyUnlocked = 0;

      for (int k = 0; k < 6; ++k) {
         if (achievements[k] == 1) {
            anyUnlocked = 1;
            break;
         }
      }

      if (navigating) {
         if (anyUnlocked == 0) {
            // With nothing unlocked, any key leaves the list by returning -1. Bit 1024 is the
            // exception once the combo is active, so the unlock-all key still works.
            if (keysPressed != 0 && (!cheatEnabled || (keysPressed & 1024) == 0)) {
               selected = -1;
            }
         } else if (selected == -2) {
            int savedKeys = keysPressed;
            if ((keysPressed & 3932500) == 0) {
               keysPressed |= 3146048;
            }

            // Skip over locked entries
            while (achievements[menuCursors[screen]] != 1) {
               handleMenuNav(listItems.length, screen, 262148, 2097408, 9);
            }

            keysPressed = savedKeys;
         }
      } else if (anyUnlocked != 0) {
         int savedKeys = keysPressed;
         keysPressed = 3146048;

         // Same walk as above, but the direction is always forced, so opening the list lands the
         // cursor on the first unlocked row it reaches.
         while (achievements[menuCursors[screen]] != 1) {
            handleMenuNav(listItems.length, screen, 262148, 2097408, 9);
         }

         keysPressed = savedKeys;
      }

      return selected;
   }

   private void handleHeroSelectEvent(int event, int level) {
      if (event == 0) {
         if (level == stateDepth) {
            // actorCache is indexed by cursor row, in the same order as listItems.
            actorCache[menuCursors[level]].update();
            switch(heroSelectStage) {
            case 0: {
               int selected;
               if ((selected = handleMenuNav(listItems.length, level, 524304, 1048640, -1)) == -1) {
                  returnToMainMenu();
               } else if (selected >= 0) {
                  currentHero = listItems[selected];
                  heroSelectStage = 1;
                  actorCache[menuCursors[level]].setAnimation(27);
                  actorCache[menuCursors[level]].setFlag(1, true);
               }
               break;
            }
            case 1:
               // Waits for animation 27, started when the choice was made, to finish before
               // leaving the screen.
               if (actorCache[menuCursors[level]].isAnimationDone()) {
                  minigamePending = false;
                  levelDataPos = -1;
                  keepHint = true;
                  // The message text depends only on whether the chosen value is 1.
                  this.pendingHint = getText(0, 103) + (currentHero == 1 ? getText(0, 105) : getText(0, 104)) + getText(0, 106);
                  this.hintText = this.pendingHint;
                  resetStack(41);
               }
               break;
            default:
               break;
            }
            return;
         }
      } else if (event == 1) {
         byte hero = listItems[menuCursors[level]];
         if (needsRedraw || cursorMovedUp || cursorMovedDown) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            drawPortrait(0, 0);
            titleFont.drawWrappedText(graphics, getText(0, 55), 238, 42, 143, 42, 14, 40);
            graphics.setColor(545965);
            graphics.fillRect(0, 65, 143, 235);

            int iconY = 117;
            for (int row = 0; row < 4; ++row) {
               statIcons.setAnimation(row);
               statIcons.setPosition(26, iconY);
               statIcons.paint(graphics);
               iconY += 42;
            }

            // Mark the two stats this hero is strong in
            int labelY = 111;
            for (int stat = 0; stat < 4; ++stat) {
               fontSprite.drawString(graphics, statLabels[stat], 50, labelY, 0, 0);
               // pairTable holds two stat indexes per hero, at hero*2 and hero*2+1. For hero 3
               // these are entries 6 and 7.
               if (pairTable[(hero << 1) + 0] == stat || pairTable[(hero << 1) + 1] == stat) {
                  int width = fontSprite.stringWidth(statLabels[stat]);
                  iconSprite.setAnimation(4);
                  iconSprite.setFlag(1, false);
                  iconSprite.setPosition(50 + width + 6, labelY + 0);
                  iconSprite.paint(graphics);
               }

               labelY += 42;
            }

            int valueY = 126;
            for (int stat = 0; stat < 4; ++stat) {
               // statMatrix starts at hero 1, hence hero - 1.
               fontSprite.drawString(graphics, "" + statMatrix[hero - 1][stat], 55, valueY, 0, 0);
               valueY += 42;
            }

            graphics.setColor(2065407);
            graphics.fillRect(0, 45, 240, 17);
            fontSprite.drawString(graphics, playerNames[hero], 120, 54, 0, 3);
            iconSprite.setAnimation(5);
            iconSprite.setFlag(1, false);
            iconSprite.setPosition(20, 48);
            iconSprite.paint(graphics);
            iconSprite.setFlag(1, true);
            iconSprite.setPosition(220, 48);
            iconSprite.paint(graphics);
            backdrop.setPosition(144, 65);
            backdrop.paint(graphics);
            Sprite card = cardSprites[hero];
            card.setPosition(144, 174);
            card.paint(graphics);
            drawButtons(0, 2, 0);
            iconSprite.setAnimation(4);
            iconSprite.setFlag(1, false);
            iconSprite.setPosition(75, 301);
            iconSprite.paint(graphics);
            fontSprite.drawString(graphics, getText(0, 54), 95, 308, 0, 0);
            needsRedraw = false;
         }

         if (heroSelectStage == 1) {
            drawButtons(-1, -1, 0);
         }

         // The actor animates, so its panel is cleared and repainted every frame, even when
         // nothing else is redrawn.
         graphics.setColor(2065407);
         graphics.fillRect(144, 178, 96, 122);
         actorCache[menuCursors[level]].setPosition(192, 265);
         actorCache[menuCursors[level]].paint(graphics);
      } else if (event == 2) {
         needsRedraw = true;
         menuCursors[level] = 0;
         heroSelectStage = 0;

         for (int k = 0; k < actorCache.length; ++k) {
            actorCache[k].setAnimation(3);
         }
      } else if (event == 3) {
         if (backdrop != null) {
            backdrop.release();
            backdrop = null;
         }

         for (int k = 0; k < actorCache.length; ++k) {
            if (actorCache[k] != null) {
               actorCache[k].release();
               actorCache[k] = null;
            }
         }

         // listItems is dropped here, so the next screen must build its own list before reading
         // it.
         listItems = null;
      }

   }

   private void handleNewGameLoadEvent(int event) {
      if (event == 0) {
         // One loading step runs per update, followed by gc, so the progress bar can be drawn
         // between steps. Step 0 does no loading.
         if (initStage >= 1 && initStage <= 4) {
            actorCache[initStage - 1] = loadUnitSprite(listItems[initStage - 1], true, true);
         } else if (initStage >= 5 && initStage <= 8) {
            // Archive 8 stays open from step 5 through step 8 and is closed after the last sprite
            // is created.
            if (initStage == 5) {
               openPack(8, true);
            }

            loadCardSprite(listItems[initStage - 5], false);
            if (initStage == 8) {
               closePack();
            }
         } else if (initStage == 9) {
            openPack(10, false);
            backdrop = new Sprite(9, false);
            closePack();
         } else if (initStage == 10) {
            resetStack(39);
         }

         System.gc();
         ++initStage;
      } else if (event == 1) {
         drawLoading(initStage, 10);
      } else if (event == 2) {
         initStage = 0;
         // Fixed list of four heroes. actorCache and steps 1 to 4 and 5 to 8 are sized and indexed
         // by this list.
         listItems = new byte[]{1, 4, 2, 3};
         actorCache = new Sprite[listItems.length];
         resetEquipTable();
         refreshHint();
      } else if (event == 3) {
         clearHint();
         resetKeys();
      }

   }

   private static void resetActionUseCounts() {
      actionUseCounts = new byte[23];
   }

   /**
    * Each unit record is 12 bytes: two shorts, four bytes, two shorts. After the leading byte, 23
    * records take bytes 1 to 276.
    */
   private static void loadActionTable() {
      actionUseCounts = new byte[23];
      byte[] data = getEntry(0);
      int offset = 0;
      // Skip the leading byte
      offset++;
      activityDurations = new short[23];
      baseCosts = new short[23];
      bonusTable = new byte[23][4];
      animFrames = new short[23][2];

      for (int unit = 0; unit < 23; ++unit) {
         activityDurations[unit] = (short) readUnsignedShort(data, offset);
         offset += 2;
         baseCosts[unit] = (short) readUnsignedShort(data, offset);
         offset += 2;

         for (int k = 0; k < 4; ++k) {
            bonusTable[unit][k] = (byte) readUnsignedByte(data, offset++);
         }

         animFrames[unit][0] = (short) readUnsignedShort(data, offset);
         offset += 2;
         animFrames[unit][1] = (short) readUnsignedShort(data, offset);
         offset += 2;
      }

      archiveData[0] = null;
   }

   // States 5 (About: bank 3, MIDlet-Version on page 0) and 4 (Help: the pages of bank 4).
   private void handleHelpAboutEvent(int event, int level) {
      boolean help = stateStack[level] == 4;
      int lastPage = help ? textOffsets[4].length - 1 : 8;
      if (event == 0) {
         // The underlying screen is updated first, so it keeps running while this page is shown.
         dispatchCommand(level - 1, 0);
         if (level == stateDepth) {
            if ((keysPressed & 262148) != 0) {
               if (infoPage > 0) {
                  --infoPage;
                  needsRedraw = true;
                  return;
               }
            } else if ((keysPressed & 2097408) != 0) {
               if (infoPage < lastPage) {
                  ++infoPage;
                  needsRedraw = true;
                  return;
               }
            } else if ((keysPressed & KEY_BACK) != 0) {
               restartMenuMusic = true;
               popState();
               return;
            }
         }
      } else if (event == 1) {
         // Over the pause menu (27) the page is drawn straight to the screen, so backBuffer, which
         // then holds the area's map buffer, keeps the room. Elsewhere it is drawn into backBuffer.
         Graphics target = stateStack[level - 1] == 27 ? graphics : backBuffer;
         if (needsRedraw) {
            // drawScreen draws to graphics, so graphics is pointed at the target for the call and
            // then restored.
            Graphics saved = graphics;
            graphics = target;
            graphics.setClip(0, 0, 240, 320);
            drawScreen(help ? mainMenuLabels[6] : getText(0, 27), true);
            graphics = saved;
            // About pages 0 to 8 come from string bank 3, Help pages from bank 4. About page 0 gets
            // the MIDlet-Version property filled into its text.
            String text = getText(help ? 4 : 3, infoPage);
            if (infoPage == 0 && !help) {
               String[] args;
               (args = new String[1])[0] = ((MIDlet) GloftOC.instance).getAppProperty("MIDlet-Version");
               text = formatText(text, args);
            }

            fontSprite.drawWrappedText(target, text, 144, 171, 186, 0, 0, 3);
            // Scroll arrows appear only when an earlier or later page exists.
            if (infoPage > 0) {
               iconSprite.setAnimation(5);
               iconSprite.setPosition(138, 55);
               iconSprite.setFlag(4, true);
               iconSprite.paint(target);
               iconSprite.setFlag(4, false);
            }

            if (infoPage < lastPage) {
               iconSprite.setAnimation(5);
               iconSprite.setPosition(144, 292);
               iconSprite.setFlag(7, true);
               iconSprite.paint(target);
               iconSprite.setFlag(7, false);
            }

            needsRedraw = false;
         }

         if (target == backBuffer) {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(backgroundImage, 0, 0, 20);
         }
         drawButtons(0, -1, 0);
      } else if (event == 2) {
         infoPage = 0;
         needsRedraw = true;
      }

   }

    // event: 0 = update, 1 = paint, 2 = enter, 3 = leave
    private void handleActionEvent(int event, int level) {
        if (event == 0) {
            dispatchCommand(level - 1, 0);
            setGroupSelected(true);
            // Only the screen at the top of the stack handles input and advances the action; lower
            // screens only dispatch their commands.
            if (level == stateDepth) {
                // Key bit 0x4000 aborts at once, before any event or alarm handling.
                if ((keysPressed & KEY_BACK) != 0) {
                    stopSound();
                    pushState(27);
                    return;
                }

                if (actionEntry == null) {
                    int eventId = pickDefaultAction();
                    selectAction(eventId);
                }

                if (alarmFlag) {
                    if (dialogEnded) {
                        dialogEnded = false;
                        alarmFlag = false;
                        if (choiceMade == false) {
                            popState();
                            return;
                        }
                    } else {
                        // Code 206 and negative codes close the alarm without a sound. The same
                        // rule applies to inviteDialogues below.
                        if (alarmCode >= 0 && alarmCode != 206) {
                            dialogId = alarmCode;
                            pushState(51);
                        }
                        return;
                    }
                }

                // While an action runs, setTime is asked for clockMinutes plus 2 each frame
                // until actionEnd.
                if (!busy && allowed && !finished && clockMinutes < actionEnd) {
                    setTime(clockMinutes + 2);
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
                            int player = targetCharacter;
                            // A negative inviteDialogues means the player has no assignment. Player
                            // 7 then opens screen 53 and any other player opens screen 26.
                            if (inviteDialogues[player] >= 0) {
                                if (assignedSlot[player] >= 0) {
                                    activeSlot = assignedSlot[player];
                                }

                                if (inviteDialogues[player] >= 0) {
                                    if (inviteDialogues[player] != 206) {
                                        dialogId = inviteDialogues[player];
                                        pushState(51);
                                    }
                                }
                            } else {
                                if (targetCharacter == 7) {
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
                                        // plays once. Later frames wait for clockMinutes to reach
                                        // actionEnd.
                                        if (tryStartCurrentAction()) {
                                            if (currentAction == 7) {
                                                playSound(18, true);
                                            } else if (currentAction == 4 || currentAction == 5 || currentAction == 6 || currentAction == 8) {
                                                playSound(15, true);
                                            } else {
                                                playSound(17, true);
                                            }
                                        } else {
                                            if (clockMinutes >= actionEnd) {
                                                finishAction();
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
                                    // A hourOfDay from 8 to 20 ends the game instead of running
                                    // the action.
                                    if ((mark = hourOfDay) < 21 && mark >= 8) {
                                        endGame = true;
                                        busy = true;
                                        showMessage = true;
                                    } else {
                                        for (int i = 0; i < drawOrderCount; i++) {
                                            int unit = drawOrder[i];
                                            if (unitModes[unit] == 1) {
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
                            } else if (!tryStartCurrentAction()) {
                                if (minigameEnded) {
                                    finishAction();
                                    if (!quitBeforeStart) {
                                        setTime(clockMinutes + activityDurations[currentAction]);
                                    } else {
                                        // An action whose mini-game was quit before it started undoes the use count that finishAction
                                        // just added, so it does not halve later gains.
                                        actionUseCounts[currentAction]--;
                                    }

                                    if (currentAction == 12) {
                                        // This is recorded after finishAction, so lastContactTimes holds the
                                        // value at finishing.
                                        lastContactTimes[actionEntry[2]] = clockMinutes;
                                    }
                                }
                            } else {
                                winDialogId = -1;
                                loseDialogId = -1;
                                minigameDifficulty = 0;
                                startedFromMenu = false;
                                quitBeforeStart = false;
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
                            // combinations; otherwise mapRequested is raised.
                            if (currentCell == 0 && cellVisited[5] == 1
                                    || currentCell == 5 && cellVisited[0] == 1
                                    || currentCell == 5 && currentHero == 4) {
                                replaceTop(56);
                                busy = true;
                            } else {
                                mapRequested = true;
                                busy = true;
                            }
                        }
                    }
                } else if (clearMessage) {
                    refusalText = "";
                    clearMessage = false;
                } else if (!showMessage) {
                    popState();
                }

                if (showMessage) {
                    if (endGame) {
                        dialogId = 208;
                        pushState(51);
                        showMessage = false;
                        return;
                    } else if (allowed != true) {
                        boxWidth = 100;
                        boxHeight = 50;
                        // Centres the 100x50 box on (120,160), giving boxX 70 and boxY 135.
                        boxX = 120 - (boxWidth >> 1);
                        boxY = 160 - (boxHeight >> 1);
                        messageText = refusalText;
                        pushState(50);
                        showMessage = false;
                        return;
                    } else {
                        if (currentAction != 14) {
                            if (currentAction != 15 && currentAction != 22) {
                                // Dialog actions show their result only when minigamePassed is set.
                                if (currentAction != 17 && currentAction != 11 && currentAction != 12 && currentAction != 9 && currentAction != 13 && currentAction != 21 || minigamePassed != false) {
                                    if (statReportPhase == 0) {
                                        setStatReport(statChanges, relationChanges, pendingCost);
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
        } else if (event == 1) {
            dispatchCommand(level - 1, 1);
            if (level == stateDepth) {
                drawSoftKeys(3, -1);
                return;
            }
        } else if (event == 2) {
            busy = false;
            checked = false;
            finished = false;
            clearMessage = false;
            // Re-arms the starting branch of tryStartAction.
            actionTimer = 90;
            actionEnd = 0;
            refusalText = "";
            hideHud = true;
            endGame = false;
            alarmFlag = false;
        } else if (event == 3) {
            unitModes[0] = 0;
            busy3 = false;
            sprites[0].setFlag(65536, false);
            setGroupSelected(false);
            activeSprite = null;
            hideHud = false;
            actionEnd = clockMinutes;
            clockAdjust = true;
            statChanges = null;
            relationChanges = null;
            // Clearing actionEntry makes the next entry pick a new event through
            // pickDefaultAction.
            actionEntry = null;
        }
    }

    /** Check if player can afford the action. Sets message if too expensive. */
    private static boolean hasEnoughFunds()
    {
        if (forceAllow)
            return true;
        // A negative price is a cost. With playerCash at 30 and a price of -50 the sum is -20, so the
        // action is refused.
        if (playerCash+baseCosts[currentAction] >= 0)
            return true;
        if (playerCash+baseCosts[currentAction] < 0)
        {
            refusalText = getText(0, 50);
            busy= true;
        }
        showMessage = true;
        return false;
    }

    /**
     * Starts the current action's animation on the first call (actionTimer == 90)
     * and returns true then; later calls only count the timer down and return false.
     */
    private boolean tryStartCurrentAction()
    {
        return tryStartAction(objectStartAnims[currentAction], playerActionAnims[currentAction]);
    }

    private boolean tryStartAction(int typeAnim, int durAnim)
    {
        // 90 is the value set when the screen is entered, so this branch runs once per entry and
        // the first decrement blocks it afterwards.
        if (actionTimer == 90)
        {
            if (typeAnim != -1)
            {
                activeSprite.setAnimation(typeAnim);
                // The previous flag state is kept so restoreAfterAction can restore it after the flag is
                // forced on.
                savedFlag = activeSprite.hasFlag(524288);
                activeSprite.setFlag(524288, true);
                firstRun = true;
            }

            // Remember where the player stood so restoreAfterAction can put it back
            savedPlayerX = actorX[0];
            savedPlayerY = actorY[0];
            // An offset of (0,0) in animFrames means the action plays where the player stands.
            if (animFrames[currentAction][0] == 0 && animFrames[currentAction][1] == 0)
            {
                sprites[0].setPosition(actorX[0], actorY[0]);
            }
            else
            {
                actorX[0] = animFrames[currentAction][0];
                actorY[0] = animFrames[currentAction][1];
                sprites[0].setPosition(actorX[0], actorY[0]);
                sprites[0].depth = depthAt(actorX[0], 2 + actorY[0]) - 1;
                Sprite.updateAll();
                prepareRedraw();
            }
            if (durAnim >= 0)
                sprites[0].setAnimation(durAnim);

            // The update branch calls finishAction once clockMinutes reaches this value.
            actionEnd = clockMinutes + activityDurations[currentAction];
            actionTimer--;

            if (durAnim == 0)
                sprites[0].setFlag(65536, true);
            else
                sprites[0].setFlag(65536, false);

            if ((currentAction == 14) || (currentAction == 15))
            {
                if (hourOfDay > 8)
                    wakeUpTime = absoluteMinute(1, 480);
                else
                    wakeUpTime = absoluteMinute(0, 480);
                // actionStartTime records clockMinutes at the start of the action.
                actionStartTime = clockMinutes;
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
    private void finishAction()
    {
        busy = true;
        restoreAfterAction();

        showMessage = true;
        dayEnded = false;
        firstRun = false;
        refusalText = " ";
        // Holds four stat changes, one for each stat kind 0..3.
        statChanges = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            statChanges[i] = computeStatGain(i, bonusTable[currentAction][i], actionUseCounts[currentAction], currentAction);
        }
        pendingCost = (short)getActionCashDelta(currentAction);
        if (currentAction == 12)
        {
            // Only the target entry is set, so actionEntry[2] must be below 9.
            relationChanges = new byte[9];
            byte target = actionEntry[2];
            relationChanges[target] = halveByUseCount(5, actionUseCounts[currentAction]);
        }
        else
        {
            relationChanges = null;
        }
        // This is counted after blending, so the halving for this use depends only on earlier
        // uses.
        actionUseCounts[currentAction]++;

        if (commandData != null)
        {
            // eventDone needs at least as many entries as commandData[sectionIndex].
            for (int i = 0; i < commandData[sectionIndex].length; i++)
            {
                if (eventDone[i] == false && commandData[sectionIndex][i][0] == 1 && matchesKind(commandData[sectionIndex][i][1], currentAction))
                {
                    // Actions 9 and 0 count toward events only with a correct answer; all other
                    // actions always count.
                    if (((currentAction == 9) && (minigamePassed == true)) || ((currentAction == 0) && (minigamePassed == true)) || (currentAction != 9) && (currentAction != 0))
                        markEvent(i);
                }
            }
        }
    }

    // Kinds 18 and 19 count as the same kind
    private static boolean matchesKind(int required, int actual)
    {
        return (required == actual) || (((required == 18) || (required == 19)) && ((actual == 18) || (actual == 19)));
    }

    private static void restoreAfterAction()
    {
        // While screen 27 is at stateDepth, the active sprite's animation and flag are left
        // unchanged.
        if (stateStack[stateDepth] != 27)
        {
            byte soundAnim = objectEndAnims[currentAction];
            if (soundAnim != -1)
            {
                // Restore original animation
                activeSprite.setAnimation(soundAnim);
                activeSprite.setFlag(524288, savedFlag);
            }
        }

        sprites[0].setFlag(65536, false);
        sprites[0].setFlag(1, false);
        actorX[0] = savedPlayerX;
        actorY[0] = savedPlayerY;
        sprites[0].setAnimation(3);
        resetUnitVelocity(0);
    }

    /**
     * Adds the level and owned bonuses to a stat change, then halves it once per
     * earlier use. A non-zero change never drops below 1 in magnitude.
     */
    private static byte computeStatGain(int statKind, int bonus, int shiftBase, int action)
    {
        int value = bonus;
        if (action == 20 && statKind == 1)
        {
            // This addition applies even when bonus is 0, unlike the level and owned bonuses
            // below.
            value += playerStats[2] / 20;
        }
        // pairTable holds two stat kinds per level, at 2*currentHero and 2*currentHero+1.
        if ((bonus != 0) && ((pairTable[(currentHero << 1) + 0] == statKind) || (pairTable[(currentHero << 1) + 1] == statKind)))
        {
            value++;
        }
        if (bonus != 0)
        {
            for (int bit = 0; bit < 4; bit++)
            {
                // Each of the four low bits of ownedMask enables levelSpeakers[bit] as one more bonus
                // point.
                if ((ownedMask & (1 << bit)) != 0 && levelSpeakers[bit] == statKind)
                    value++;
            }
        }
        // shiftBase is the action's use count, which finishAction increments only after blending.
        // Counts of 0 and 1 keep the full value and each higher count halves it once more. A bonus
        // of 6 plus the level bonus gives 7; at a count of 3 it shifts twice, to 1.
        for (int i = 0; i < shiftBase - 1; i++)
        {
            value = value >> 1;
        }
        if (value == 0)
        {
            if (bonus < 0)
                value = -1;
            else if (bonus > 0)
                value = 1;
        }
		return(byte)value;
    }

    private static int getActionCashDelta(int action)
    {
        int blend = baseCosts[action];
        if (action == 20)
            blend += (playerStats[2] / 10);
        if (action == 13)
            blend += ((playerStats[0] * 40) / 60);
        return blend;
    }

    private static byte clampStat(int delta, int statKind)
    {
        int raw = playerStats[statKind] + delta;
        int clamped = Math.min(Math.max(raw, 0), 99);
        // Returns only the part of delta that still fits, so playerStats[statKind] plus the result
        // stays within 0..99. With a stat of 95 and a delta of 10, the raw 105 clamps to 99 and 4
        // is returned. With a stat of 3 and a delta of -5, -3 is returned.
        return (byte)(delta - (raw - clamped));
    }

    /**
     * Sign-preserving shift: result = val >> (level-1), preserving sign.
     * If result is 0, returns -1 for negative val, 1 for positive val.
     */
    private static byte halveByUseCount(int val, int level)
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

    private static byte computeRelationGain(int idx, int statIndex)
    {
        int value = interactionGains[statIndex];
        if (statIndex == 5)
        {
            // This is half the bias with the opposite sign. A bias of 4 gives -2, while a bias of
            // 1 or 0 rounds to 0 and becomes 1.
            int speedBonus = -(relationLosses[idx] >> 1);
            if (speedBonus == 0)
                speedBonus = 1;
            value = value + speedBonus;
        }
        if (statIndex == 3)
        {
            // Stat 3 ignores interactionGains: it is 12 or -1 while interactionCounts[idx][3] is 0 and the action is
            // not quit before its mini-game started, and 0 otherwise.
            if ((interactionCounts[idx][statIndex] == 0) && !quitBeforeStart)
            {
                if (catchWon)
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
            // interactionCounts[idx][statIndex] acts as a use count, as in computeStatGain. idx must be below 9 and
            // statIndex below 6 to fit interactionCounts.
            for (int count = 0; count < interactionCounts[idx][statIndex] - 1; count++)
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

    private static byte clampRelationDelta(int delta, int idx)
    {
        int raw = relationships[idx] + delta;
        int clamped = Math.min(Math.max(raw, -99), getSkillCap(idx));
        // Trims the delta the same way, against the range -99 to getSkillCap(idx). With
        // attributes[idx] at 90, a delta of 20 and a limit of 100, 10 is returned.
        return (byte)(delta - (raw - clamped));
    }

    private static short clampCashDelta(int delta)
    {
        int raw = playerCash + delta;
        int clamped = Math.min(raw, 9999);
        // Only the upper bound is applied here. With playerCash at 9990 and a delta of 20, 9 is
        // returned.
        return (short)(delta - (raw - clamped));
    }

    private void handleInteractionEvent(int event, int level) {
        if (event == 0) {
            // The screen below is updated first. This screen acts on input only when it is the top
            // of the stack.
            dispatchCommand(level - 1, 0);
            if (level == stateDepth) {
                // This flag is set by the type 3 branch when no matching event is found. The push
                // therefore happens on the following update.
                if (minigamePending) {
                    minigamePending = false;
                    quitBeforeStart = false;
                    pushState(20);
                    return;
                }
                // While the two sprites are animating, key bit 0x4000 or a resume request leaves
                // through state 27.
                if (animStep != 0 && ((keysPressed & KEY_BACK) != 0 || interrupted)) {
                    interrupted = false;
                    pushState(27);
                    return;
                }
                switch (animStep) {
                    case 0:
                        {
                            // Here -1 closes the screen, -2 means the highlight moved, and a value
                            // of 0 or more is the chosen row, taken only if it is not locked.
                            int result = handleMenuNav(interactionTypes.length, level, 262148, 2097408, -1);
                            if (result == -1) {
                                popState();
                            } else if (result == -2) {
                                interactionType = interactionTypes[menuCursors[level]];
                                // The caller's keys are saved and restored after the loop. If no
                                // direction bit in 0x3c0154 is held, 0x300140 is faked so that
                                // each extra handleMenuNav call moves the highlight on.
                                int keys = keysPressed;
                                if ((keysPressed & 0x3c0154) == 0) {
                                    keysPressed = keysPressed | 0x300140;
                                }
                                // move the cursor past entries that cannot be chosen
                                while (isInteractionLocked(interactionType)) {
                                    handleMenuNav(interactionTypes.length, level, 262148, 2097408, -1);
                                    interactionType = interactionTypes[menuCursors[level]];
                                }
                                keysPressed = keys;
                            } else if (result >= 0 && !isInteractionLocked(interactionTypes[result])) {
                                interactionType = interactionTypes[result];
                                interactionEndTime = clockMinutes + activityDurations[0];
                                lastContactTimes[targetCharacter] = interactionEndTime;
                                if (interactionType == 3) {
                                    boolean processed = true;
                                    // A type 3 choice with a nonzero count for this player is
                                    // played as an ordinary action and sets catchWon. Otherwise
                                    // the first pending type 0 event for this player is consumed
                                    // and the screen exits without animating.
                                    if (interactionCounts[targetCharacter][3] != 0) {
                                        processed = false;
                                    } else if (commandData != null) {
                                        for (int i = 0; i < commandData[sectionIndex].length; i++) {
                                            if (!eventDone[i]
                                                    && commandData[sectionIndex][i][0] == 0
                                                    && commandData[sectionIndex][i][1] == targetCharacter) {
                                                interactionCounts[targetCharacter][3] = (byte) (interactionCounts[targetCharacter][3] + 1);
                                                objectiveMarked = true;
                                                eventDone[i] = true;
                                                byte[] levelEntry = new byte[9];
                                                levelEntry[targetCharacter] = computeRelationGain(targetCharacter, 3);
                                                setTime(interactionEndTime);
                                                if (levelEntry[targetCharacter] != 0) {
                                                    warnCappedSkills = false;
                                                    // The negated interactionPrices value is the same one
                                                    // listed as the row's "$" price.
                                                    setStatReport(null, levelEntry, -interactionPrices[interactionType]);
                                                    replaceTop(49);
                                                    return;
                                                }
                                                popState();
                                                return;
                                            }
                                        }
                                    }
                                    // No event matched, which includes a null commandData. The
                                    // state is reset, and the next update pushes state 20 through
                                    // minigamePending.
                                    if (processed) {
                                        winDialogId = -1;
                                        loseDialogId = -1;
                                        minigameDifficulty = 0;
                                        minigamePending = true;
                                        startedFromMenu = false;
                                        abilityLevel = 1;
                                        return;
                                    }
                                    catchWon = true;
                                }
                                // Both sprites are centred on leftSlot's original x,
                                // actionDistance apart, and put on its original row.
                                int originX = actorX[leftSlot];
                                int originY = actorY[leftSlot];
                                sprites[leftSlot].setAnimation(playerInteractionAnims[interactionType]);
                                sprites[rightSlot].setAnimation(partnerInteractionAnims[interactionType]);
                                actorY[leftSlot] = originY;
                                actorY[rightSlot] = originY;
                                int source;
                                int dest;
                                // source is whichever sprite is further left and is turned to face
                                // dest.
                                if (actorX[leftSlot] - actorX[rightSlot] > 0) {
                                    source = rightSlot;
                                    dest = leftSlot;
                                } else {
                                    source = leftSlot;
                                    dest = rightSlot;
                                }
                                int actionDistance = 30;
                                if (interactionType == 2) {
                                    actionDistance = 23;
                                    actorY[rightSlot] += 3;
                                }
                                if (interactionType == 1) {
                                    if (hasUnitFlag(rightSlot, 16)) {
                                        actionDistance = 14;
                                    } else {
                                        actionDistance = 19;
                                    }
                                    actorY[rightSlot] += 3;
                                    characterLinks[rightSlot] = leftSlot;
                                    characterLinks[leftSlot] = rightSlot;
                                }
                                sprites[source].setFlag(1, false);
                                sprites[dest].setFlag(1, true);
                                // For example, originX 100 with distance 30 gives source 85 and dest
                                // 115.
                                actorX[dest] = originX + (actionDistance >> 1);
                                actorX[source] = originX - (actionDistance >> 1);
                                // Clamping to 15..225 keeps the full spacing at either edge.
                                if (actorX[source] < 15) {
                                    actorX[source] = 15;
                                    actorX[dest] = 15 + actionDistance;
                                }
                                if (actorX[dest] > 225) {
                                    actorX[dest] = 225;
                                    actorX[source] = 225 - actionDistance;
                                }
                                int j = 1;
                                int src = actorX[source];
                                int ys = actorY[source];
                                int sdest = actorX[dest];
                                int yd = actorY[dest];
                                boolean blocked = true;
                                // screenToTile packs the row above bit 8 and the column in the low 8
                                // bits. Cells outside the map read as -1, so they count as free.
                                int tileYX;
                                int y;
                                int x;
                                // shift both sprites sideways off blocked tiles; if that fails, retry one row below, then one row above
                                while (blocked) {
                                    blocked = false;
                                    tileYX = screenToTile(src, ys);
                                    y = tileYX >> 8;
                                    x = tileYX & 0xFF;
                                    while ((y >= 0 && y < mapHeight && x >= 0 && x < mapWidth
                                            ? tileObjects[y][x][0] : -1) > 0) {
                                        // The pair moves 16 px right while source sits on an
                                        // occupied cell. It gives up once dest passes 225.
                                        src += 16;
                                        sdest += 16;
                                        if (sdest > 225) {
                                            blocked = true;
                                            break;
                                        }
                                        tileYX = screenToTile(src, ys);
                                        y = tileYX >> 8;
                                        x = tileYX & 0xFF;
                                    }
                                    if (!blocked) {
                                        tileYX = screenToTile(sdest, yd);
                                        y = tileYX >> 8;
                                        x = tileYX & 0xFF;
                                        while ((y >= 0 && y < mapHeight && x >= 0 && x < mapWidth
                                                ? tileObjects[y][x][0] : -1) > 0) {
                                            // The pair moves 16 px left while dest sits on an
                                            // occupied cell. It gives up once source drops below
                                            // 15.
                                            src -= 16;
                                            sdest -= 16;
                                            if (src < 15) {
                                                blocked = true;
                                                break;
                                            }
                                            tileYX = screenToTile(sdest, yd);
                                            y = tileYX >> 8;
                                            x = tileYX & 0xFF;
                                        }
                                    }
                                    if (blocked) {
                                        // Each retry starts again from the clamped positions. With
                                        // j at 1 and then 0, the rows are offset by +8 and then
                                        // -8. A third failure keeps the clamped positions
                                        // unchanged.
                                        src = actorX[source];
                                        sdest = actorX[dest];
                                        ys = actorY[source];
                                        yd = actorY[dest];
                                        if (j < 0) {
                                            break;
                                        }
                                        ys += (2 * j - 1) * 8;
                                        yd += (2 * j - 1) * 8;
                                        j--;
                                    }
                                }
                                actorX[source] = src;
                                actorY[source] = ys;
                                actorX[dest] = sdest;
                                actorY[dest] = yd;
                                animStep = 1;
                            }
                            // With cheatEnabled and key bit 10 held, the menu is skipped and 25 is
                            // recorded for this player.
                            if (cheatEnabled && (keysPressed & (1 << 10)) != 0) {
                                byte[] t = new byte[9];
                                t[targetCharacter] = 25;
                                setStatReport(null, t, 0);
                                replaceTop(49);
                            }
                            break;
                        }
                    case 1:
                        // The action plays on leftSlot first. Once it ends, the partner links are
                        // cleared and the sign of computeRelationGain picks the reaction frame and sound for
                        // rightSlot.
                        if (sprites[leftSlot].isAnimationDone()) {
                            characterLinks[rightSlot] = -1;
                            characterLinks[leftSlot] = -1;
                            sprites[leftSlot].setAnimation(12);
                            if (computeRelationGain(targetCharacter, interactionType) >= 0) {
                                playSound(11, true);
                                sprites[rightSlot].setAnimation(27);
                            } else {
                                playSound(12, true);
                                sprites[rightSlot].setAnimation(28);
                            }
                            animStep = 2;
                            faceEachOther();
                        }
                        break;
                    case 2:
                        if (sprites[rightSlot].isAnimationDone()) {
                            byte[] levelEntry = new byte[9];
                            levelEntry[targetCharacter] = computeRelationGain(targetCharacter, interactionType);
                            // Five or more total actions across the six types mark this player as
                            // milestoneCharacter.
                            int sum = 0;
                            for (int i = 0; i < 6; i++) {
                                sum += interactionCounts[targetCharacter][i];
                            }
                            if (sum >= 5) {
                                milestoneCharacter = targetCharacter;
                            }
                            if (interactionType == 5) {
                                // Choosing type 5 sets relationLosses to 0, which isInteractionLocked treats as
                                // unavailable again.
                                relationLosses[targetCharacter] = 0;
                            }
                            // A type 3 action is counted only when it went through the catchWon
                            // path.
                            if (interactionType != 3 || catchWon) {
                                interactionCounts[targetCharacter][interactionType] = (byte) (interactionCounts[targetCharacter][interactionType] + 1);
                            }
                            setTime(interactionEndTime);
                            // A type 3 result of zero exits without setStatReport. If the count is
                            // nonzero, the screen below is also popped and state 51 is pushed.
                            if (interactionType == 3 && levelEntry[targetCharacter] == 0) {
                                popState();
                                if (interactionCounts[targetCharacter][3] != 0) {
                                    popState();
                                    dialogId = 211;
                                    pushState(51);
                                }
                                break;
                            }
                            setStatReport(null, levelEntry, -interactionPrices[interactionType]);
                            replaceTop(49);
                        }
                        break;
                    default:
                        break;
                }
                // clockMinutes is advanced by one per update until it catches up with interactionEndTime.
                if (clockMinutes < interactionEndTime) {
                    setTime(clockMinutes + 1);
                }
            }
        } else if (event == 1) {
            dispatchCommand(level - 1, 1);
            if (level != stateDepth) {
                // When this screen is not on top, drawing is clipped: to 240x167 when the top
                // screen is state 20, otherwise to the full 240x320.
                if (stateStack[stateDepth] == 20) {
                    graphics.setClip(0, 0, 240, 167);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                }
                fullRedraw = true;
            }
            if (animStep == 0) {
                // The height is 25 per row plus 2 for the border and 21 for the title. For
                // example, 4 rows gives 123, and y = 160 - 61 = 99, centred on 160.
                int h = interactionTypes.length * 25 + 2 + 21;
                int y = 160 - (h >> 1);
                drawTitledPanel(40, y, 160, h, playerNames[targetCharacter] + " (" + getText(0, 29) + " " + relationships[targetCharacter] + ")");
                int dy = y + 1 + 21;
                for (int i = 0; i < interactionTypes.length; i++) {
                    byte id = interactionTypes[i];
                    if (i == menuCursors[level]) {
                        graphics.setColor(15818778);
                        graphics.fillRect(41, dy, 158, 25);
                        interactionIcons[i].update();
                    } else {
                        interactionIcons[i].frame = 0;
                    }
                    interactionIcons[i].setPosition(48 + (interactionIcons[i].getWidth() >> 1), dy + 12);
                    interactionIcons[i].paint(graphics);
                    int dx = 48 + (interactionIcons[i].getWidth() + 4);
                    String text = interactionNames[id];
                    if (interactionPrices[id] > 0) {
                        text = text + " ($" + interactionPrices[id] + ")";
                    }
                    Sprite sp = fontSprite;
                    // Rows that cannot be chosen are drawn with mainFont instead of font.
                    if (isInteractionLocked(id)) {
                        sp = mainFont;
                    }
                    sp.drawString(graphics, text, dx, dy + 12, 0, 2);
                    dy += 25;
                }
                drawSoftKeys(0, 2);
            } else if (level == stateDepth) {
                drawSoftKeys(3, -1);
            }
        } else if (event == 2) {
            // The list holds only the types 0..5 that isInteractionOffered accepts, in ascending order,
            // with parallel Sprite entries.
            int count = 0;
            for (int i = 0; i < 6; i++) {
                if (isInteractionOffered(i)) {
                    count++;
                }
            }
            interactionTypes = new byte[count];
            interactionIcons = new Sprite[count];
            lastPack = 10;
            int j = 0;
            for (int i = 0; i < 6; i++) {
                if (isInteractionOffered(i)) {
                    interactionTypes[j] = (byte) i;
                    interactionIcons[j] = new Sprite(3);
                    interactionIcons[j].setAnimation(i);
                    j++;
                }
            }
            // Type 3 is highlighted first if it is listed, otherwise row 0.
            menuCursors[level] = 0;
            for (int i = 0; i < interactionTypes.length; i++) {
                if (interactionTypes[i] == 3) {
                    menuCursors[level] = i;
                    break;
                }
            }
            animStep = 0;
            leftSlot = 0;
            rightSlot = targetCharacter;
            // Unit 0 and the current player's unit are saved here and restored and reset in phase
            // 3, after which both slots become -1.
            saveUnitState(leftSlot);
            saveUnitState(rightSlot);
            pauseGame();
            resetKeys();
        } else if (event == 3) {
            interactionTypes = null;
            interactionIcons = null;
            restoreUnitState(leftSlot);
            resetUnitVelocity(leftSlot);
            restoreUnitState(rightSlot);
            resetUnitVelocity(rightSlot);
            leftSlot = -1;
            rightSlot = -1;
            resumeGame();
        } else if (event == 4) {
            pauseGame();
        }
    }

    /**
     * Types 1 and 2 are mutually exclusive. Type 1 is offered only when targetCharacter differs from
     * levelData[currentHero - 1], and type 2 only when it matches. currentHero must be at least
     * 1.
     */
    private static boolean isInteractionOffered(int slot) {
        switch (slot) {
            case 1:
                if (targetCharacter == levelSpeakers[currentHero - 1]) {
                    return false;
                }
                break;
            case 2:
                if (targetCharacter != levelSpeakers[currentHero - 1]) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A type is locked when playerCash is below its interactionPrices price. Types 1 and 2 also need
     * attributes of at least 45, and type 5 needs a negative relationLosses entry.
     */
    private static boolean isInteractionLocked(int unit) {
        if (playerCash < interactionPrices[unit]) {
            return true;
        }
        switch (unit) {
            case 1:
            case 2:
                if (relationships[targetCharacter] < 45) {
                    return true;
                }
                break;
            case 5:
                if (relationLosses[targetCharacter] >= 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The sprites face each other again after positions change, using the same leftmost-is-source
     * rule as the setup code.
     */
    private static void faceEachOther() {
        int source;
        int dest;
        if (actorX[leftSlot] - actorX[rightSlot] > 0) {
            source = rightSlot;
            dest = leftSlot;
        } else {
            source = leftSlot;
            dest = rightSlot;
        }
        sprites[source].setFlag(1, false);
        sprites[dest].setFlag(1, true);
    }

    // event: 0 update, 1 paint, 2 enter, 3 exit, 4 resume
    private void handlePauseMenuEvent(int event, int level) {
        if (event == 0) {
            // Only the top state handles input. The state underneath is updated first, so the game
            // keeps running behind the menu.
            if (level == stateDepth) {
                dispatchCommand(level - 1, 0);
                if (submenu == 0 && listItems[menuCursors[level]] == 5) {
                    busyFlag = true;
                }
                // handleMenuNav returns -1 or another negative value when nothing is confirmed.
                // Only -1, or a pick in an empty list, takes the back path below; other negative
                // values do nothing this frame.
                int choice = handleMenuNav(listItems.length, level, 262148, 2097408, -1);
                busyFlag = false;
                // An empty list arises only in submenu 2 when no faction offers a mission. There,
                // confirming behaves like going back instead of reading menuItems[choice] out of
                // range.
                if (choice != -1 && (choice < 0 || listItems.length != 0)) {
                    if (choice >= 0) {
                        switch (submenu) {
                            case 0:
                            case 3:
                                switch (listItems[choice]) {
                                    case 0:
                                        submenuDepth = 0;
                                        popState();
                                        // On resume, the theme restarts only if the gameplay state
                                        // underneath has not reached its final step. Each state
                                        // has its own final step value.
                                        if (stateStack[stateDepth] == 21 && notesPhase != 4 || stateStack[stateDepth] == 19 && !raceOver || stateStack[stateDepth] == 24 && grabPhase != 2
                                                || stateStack[stateDepth] == 22 && memoryPhase != 5 || stateStack[stateDepth] == 20 && catchState != 2) {
                                            playSoundWithLoop(13, true, true);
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
                                        musicOn = !musicOn;
                                        if (musicOn) {
                                            playSound(2, false);
                                        } else {
                                            stopSound();
                                        }
                                        needsRedraw = true;
                                        // A full redraw is needed only when the menu sits over one
                                        // of the states 20, 21, 22 or 24. For the others, the menu
                                        // repaint alone is enough.
                                        if (stateStack[stateDepth - 1] != 20 && stateStack[stateDepth - 1] != 22 && stateStack[stateDepth - 1] != 21 && stateStack[stateDepth - 1] != 24) {
                                            break;
                                        }
                                        redrawHeader = true;
                                        break;
                                    case 6:
                                        vibrationEnabled = !vibrationEnabled;
                                        needsRedraw = true;
                                        if (stateStack[stateDepth - 1] != 20 && stateStack[stateDepth - 1] != 22 && stateStack[stateDepth - 1] != 21 && stateStack[stateDepth - 1] != 24) {
                                            break;
                                        }
                                        redrawHeader = true;
                                        break;
                                    case 7:
                                        pushState(4);
                                        break;
                                    case 8:
                                        confirmLeaveGame = true;
                                        pushState(58);
                                        restartMenuMusic = true;
                                        break;
                                    case 9:
                                        confirmLeaveGame = true;
                                        confirmQuit = true;
                                        pushState(58);
                                        break;
                                    case 10:
                                        submenuDepth = 0;
                                        stopSound();
                                        popState();
                                        // The menu is popped first so stateStack[stateDepth] names
                                        // the state underneath, which is then finished directly.
                                        if (stateStack[stateDepth] == 22) {
                                            finishMemory();
                                            break;
                                        }
                                        if (stateStack[stateDepth] == 24) {
                                            finishItemGrab();
                                            break;
                                        }
                                        if (stateStack[stateDepth] == 21) {
                                            endNotesRound();
                                            break;
                                        }
                                        if (stateStack[stateDepth] == 19) {
                                            endRace();
                                            break;
                                        }
                                        if (stateStack[stateDepth] == 20) {
                                            endCatchRound();
                                            break;
                                        }
                                        if (stateStack[stateDepth] == 23) {
                                            finishAsteroidsRound();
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
                                            cellVisited[i] = 1;
                                        }
                                        break;
                                    case 17:
                                        setTime(clockMinutes + 60);
                                        needsRedraw = true;
                                        break;
                                    case 18:
                                        updateSchedule();
                                        if (sectionIndex - 1 >= 0) {
                                            selectSection(sectionIndex - 1);
                                            if (sectionIndex == 2) {
                                                eventDone[0] = true;
                                            }
                                        }
                                        break;
                                    case 19:
                                        // Returns skip the value-adjust switch below, because
                                        // menuItems now belongs to whatever state is on top after
                                        // the pop. Factions other than 1 to 4 just close the menu.
                                        popState();
                                        if (currentHero == 1) {
                                            dialogId = 58;
                                            pushState(51);
                                            return;
                                        }
                                        if (currentHero == 4) {
                                            dialogId = 70;
                                            pushState(51);
                                            return;
                                        }
                                        if (currentHero == 2) {
                                            dialogId = 81;
                                            pushState(51);
                                            return;
                                        }
                                        if (currentHero == 3) {
                                            dialogId = 91;
                                            pushState(51);
                                        }
                                        return;
                                    case 20:
                                        if (commandData != null) {
                                            for (int i = 0; i < commandData[sectionIndex].length; i++) {
                                                if (!eventDone[i]) {
                                                    markEvent(i);
                                                }
                                            }
                                        }
                                        if (appointmentState == 1) {
                                            // The timer window is moved, not resized, so
                                            // deadlineTime lands on clockMinutes + 60. For example,
                                            // elapsed 100, start 50, end 130 gives shift 110,
                                            // start 160, end 240, and the length stays 80.
                                            int shift = clockMinutes + 60 - deadlineTime;
                                            deadlineTime += shift;
                                            reminderTime += shift;
                                        }
                                        updateSchedule();
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                {
                                    byte faction = listItems[choice];
                                    int missionIndex = getMissionIndex(faction);
                                    dialogUnit = faction;
                                    dialogArgs = new String[4];
                                    dialogArgs[0] = String.valueOf(faction);
                                    dialogArgs[1] = missionTitles[missionIndex];
                                    dialogArgs[2] = getMissionText(missionIndex);
                                    dialogArgs[3] = String.valueOf(faction);
                                    // Mission 1 gets a different text. Players of faction 2 or 3
                                    // always get text 99. Others get text 98 only when the
                                    // offering faction is 2.
                                    if (missionIndex == 1) {
                                        if (currentHero != 3 && currentHero != 2) {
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
                                abilityLevel = listItems[choice] / 3;
                                minigameDifficulty = listItems[choice] % 3;
                                areaLoaded = true;
                                winDialogId = -1;
                                loseDialogId = -1;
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
                            if (stateStack[stateDepth] == 21 && notesPhase != 4 || stateStack[stateDepth] == 19 && !raceOver || stateStack[stateDepth] == 24 && grabPhase != 2
                                    || stateStack[stateDepth] == 22 && memoryPhase != 5 || stateStack[stateDepth] == 20 && catchState != 2) {
                                playSoundWithLoop(13, true, true);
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
                            setSkill(listItems[menuCursors[level]], relationships[listItems[menuCursors[level]]] - 1);
                            needsRedraw = true;
                        }
                        if ((keysPressed & 0x100040) != 0) {
                            setSkill(listItems[menuCursors[level]], relationships[listItems[menuCursors[level]]] + 1);
                            needsRedraw = true;
                        }
                        break;
                    case 3:
                        switch (listItems[menuCursors[level]]) {
                            case 15:
                                if ((keysPressed & 0x80010) != 0) {
                                    // Money is adjusted only while item 15 is highlighted, in
                                    // steps of 10.
                                    setCash(playerCash - 10);
                                    needsRedraw = true;
                                }
                                if ((keysPressed & 0x100040) != 0) {
                                    setCash(playerCash + 10);
                                    needsRedraw = true;
                                }
                                return;
                            default:
                                return;
                        }
                    case 5:
                        if ((keysPressed & 0x80010) != 0) {
                            // Submenu 5 lists resources 0 to 3 in order, so the cursor position is
                            // the resource index.
                            setStat(menuCursors[level], playerStats[menuCursors[level]] - 1);
                            needsRedraw = true;
                        }
                        if ((keysPressed & 0x100040) != 0) {
                            setStat(menuCursors[level], playerStats[menuCursors[level]] + 1);
                            needsRedraw = true;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (event == 1) {
            int offsetY = 0;
            // The whole panel is lifted 20 pixels when shown over state 8.
            if (stateStack[stateDepth - 1] == 8) {
                offsetY = -20;
            }
            // A full repaint happens only when needsRedraw is set: the state underneath, the frame,
            // both side columns and the title. Otherwise only the list area below is repainted
            // each frame.
            if (needsRedraw) {
                dispatchCommand(level - 1, 1);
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
                        statIcons.setAnimation(i);
                        statIcons.setPosition(186, y + offsetY);
                        statIcons.paint(graphics);
                        fontSprite.drawString(graphics, "" + playerStats[i], 186, y + 20 + offsetY, 0, 1);
                        y += 47;
                    }
                    statIcons.setAnimation(4);
                    statIcons.setPosition(186, y + offsetY);
                    statIcons.paint(graphics);
                    fontSprite.drawString(graphics, "" + playerCash, 186, y + 20 + offsetY, 0, 1);
                }
                graphics.setColor(1338067);
                graphics.fillRect(36, 63 + offsetY, 36, 236);
                if (!compactMenu) {
                    int y = 77;
                    for (int i = 0; i < 6; i++) {
                        // Icon frame i is faction i + 1. The player's own faction is skipped, so
                        // five rows are drawn.
                        if (1 + i != currentHero) {
                            characterIcons.setAnimation(i);
                            characterIcons.setPosition(54, y + offsetY);
                            characterIcons.paint(graphics);
                            fontSprite.drawString(graphics, "" + relationships[1 + i], 54, y + 20 + offsetY,
                                    0, 1);
                            y += 47;
                        }
                    }
                }
                graphics.setColor(2065407);
                graphics.fillRect(73, 63 + offsetY, 94, 18);
                fontSprite.drawString(graphics, getText(0, 56), 120, 74 + offsetY, 0, 3);
                graphics.setColor(0);
                graphics.fillRect(39, 300 + offsetY, 166, 4);
                graphics.fillRect(205, 66 + offsetY, 4, 238);
                drawButtons(0, 2, 0);
                needsRedraw = false;
            }
            graphics.setColor(545965);
            graphics.fillRect(73, 83 + offsetY, 94, 216);
            int y = 87;
            for (int i = 0; i < listItems.length; i++) {
                if (menuCursors[level] == i) {
                    graphics.setColor(15818778);
                    graphics.fillRect(78, y + offsetY, 84, 17);
                }
                String label = menuTexts[i];
                // Items 5 and 6 are toggles. Their label gets the on or off text (77 or 78) filled
                // in from the current setting.
                if (listItems[i] == 5) {
                    String[] args = new String[1];
                    args[0] = getText(0, musicOn ? 77 : 78);
                    label = formatText(label, args);
                }
                if (listItems[i] == 6) {
                    String[] args = new String[1];
                    args[0] = getText(0, vibrationEnabled ? 77 : 78);
                    label = formatText(label, args);
                }
                if (missionsDisabled && listItems[i] == 3) {
                    mainFont.drawString(graphics, label, 83, y + 8 + 1 + offsetY, 0, 2);
                } else {
                    fontSprite.drawString(graphics, label, 83, y + 8 + 1 + offsetY, 0, 2);
                }
                y += 20;
            }
            // Submenu 2 with no missions shows an explanatory text instead of an empty list.
            if (listItems.length == 0 && submenu == 2) {
                fontSprite.drawWrappedText(graphics, getText(0, 100), 120, 87 + offsetY, 84, 0, 0, 1);
                return;
            }
        } else {
            if (event == 2) {
                pauseGame();
                stopSound();
                redrawHeader = true;
                needsRedraw = true;
                // This must run before setSubmenu(0), which reads compactMenu to pick the item
                // set. The menu is compact, with no side columns, unless the state underneath is
                // 8, 9, 25 or 26.
                compactMenu = stateStack[stateDepth - 1] != 9 && stateStack[stateDepth - 1] != 8 && stateStack[stateDepth - 1] != 25 && stateStack[stateDepth - 1] != 26;
                setSubmenu(0);
                resetKeys();
                return;
            }
            if (event == 3) {
                // Menu lists are dropped on exit, so they are rebuilt from setSubmenu when the
                // menu is entered again.
                listItems = null;
                menuTexts = null;
                compactMenu = false;
                missionsDisabled = false;
                resumeGame();
                return;
            }
            // Resuming from a state pushed above the menu needs a full repaint of the menu and the
            // screen under it.
            if (event == 4) {
                needsRedraw = true;
                redrawBackground = true;
                pauseGame();
                redrawHeader = true;
            }
        }
    }

    private static void openSubmenu(int newSubmenu) {
        // Saves the parent submenu and its cursor so closeSubmenu can return to them. Each open
        // must be matched by one close, or submenuDepth must be reset to 0 when leaving the menu,
        // as items 0, 10 and the mission pick do.
        savedSelections[submenuDepth] = menuCursors[stateDepth];
        savedSubmenus[submenuDepth] = submenu;
        submenuDepth++;
        setSubmenu(newSubmenu);
    }

    private static void closeSubmenu() {
        submenuDepth--;
        setSubmenu(savedSubmenus[submenuDepth]);
        // The selection is restored after setSubmenu, because setSubmenu resets it to 0. In the
        // other order the saved position would be lost.
        menuCursors[stateDepth] = savedSelections[submenuDepth];
    }

    private static void setSubmenu(int newSubmenu) {
        submenu = newSubmenu;
        // Every submenu switch puts the cursor on the first item and re-enables missions unless
        // case 0 disables them.
        menuCursors[stateDepth] = 0;
        boolean useLabels = false;
        missionsDisabled = false;
        switch (submenu) {
            case 0:
                if (compactMenu) {
                    if (currentMission == -1) {
                        // Item 10 is offered only when currentMission is -1. The debug set adds
                        // item 11, which opens the cheat submenu.
                        listItems = new byte[]{0, 10, 5, 6, 7, 8, 9};
                    } else {
                        listItems = new byte[]{0, 5, 6, 7, 8, 9};
                    }
                } else if (cheatEnabled) {
                    listItems = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 11, 8, 9};
                } else {
                    listItems = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
                }
                // Missions are grayed out over states 25 and 26, or over dialog 200. Item 3 then
                // does nothing when chosen.
                missionsDisabled = stateStack[stateDepth - 1] == 25 || stateStack[stateDepth - 1] == 26 || stateStack[stateDepth - 1] == 51 && dialogId == 200;
                useLabels = true;
                break;
            case 1:
                {
                    // Five slots hold the six factions minus the player. They fit only when
                    // currentHero is between 1 and 6.
                    listItems = new byte[5];
                    menuTexts = new String[5];
                    int count = 0;
                    for (int faction = 1; faction <= 6; faction++) {
                        if (faction != currentHero) {
                            listItems[count] = (byte) faction;
                            menuTexts[count] = playerNames[faction];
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
                        if (faction != currentHero && faction != 8 && getMissionIndex(faction) != -1) {
                            count++;
                        }
                    }
                    listItems = new byte[count];
                    menuTexts = new String[count];
                    int index = 0;
                    for (int faction = 1; faction < 9; faction++) {
                        if (faction != currentHero && faction != 8 && getMissionIndex(faction) != -1) {
                            listItems[index] = (byte) faction;
                            menuTexts[index] = playerNames[faction];
                            index++;
                        }
                    }
                    break;
                }
            case 3:
                listItems = new byte[]{13, 14, 15, 17, 16, 18, 19, 20};
                useLabels = true;
                break;
            case 4:
                {
                    listItems = new byte[18];
                    menuTexts = new String[18];
                    for (int i = 0; i < 18; i++) {
                        listItems[i] = (byte) i;
                        int scenario = i / 3;
                        int difficulty = i % 3;
                        menuTexts[i] = scenarioNames[scenario] + " (" + difficultyNames[difficulty] + ")";
                    }
                    break;
                }
            case 5:
                listItems = new byte[4];
                menuTexts = new String[4];
                for (int i = 0; i < 4; i++) {
                    listItems[i] = (byte) i;
                    menuTexts[i] = statLabels[i];
                }
                break;
            default:
                break;
        }
        // For these submenus, labels come from interactionNames indexed by item id, not by position.
        if (useLabels) {
            menuTexts = new String[listItems.length];
            for (int i = 0; i < listItems.length; i++) {
                menuTexts[i] = submenuLabels[listItems[i]];
            }
        }
    }

    private boolean checkPause() {
        if (interrupted) {
            // Pause state 27 is not stacked on itself. The request is consumed either way, and
            // true tells the caller a pause was handled.
            if (stateStack[stateDepth] != 27) {
                stopSound();
                pushState(27);
            }
            interrupted = false;
            return true;
        }
        return false;
    }

    private static void playPendingSounds() {
        // At most one sound starts per call. Sound 9 wins, and sound 14 stays pending until a
        // later call.
        if (winFlag) {
            playSound(9, true);
            winFlag = false;
            return;
        }
        if (loseFlag) {
            playSound(14, true);
            loseFlag = false;
        }
    }

    private void handleCardLoadEvent(int event, int level) {
        if (event == 0) {
            // Unlike the menu, the state underneath updates every frame, whether or not this state
            // is on top.
            dispatchCommand(level - 1, 0);
            if (level == stateDepth) {
                cardLoadStep++;
                // Step 1 does nothing, so the loading screen paints before the slow work. Each
                // later step does one heavy job per frame, and step 4 hands over to the level and
                // leaves.
                if (cardLoadStep == 2) {
                    openPack(8, false);
                    return;
                }
                if (cardLoadStep == 3) {
                    loadCardSprite(portraitId, false);
                    return;
                }
                if (cardLoadStep == 4) {
                    closePack();
                    startLevel();
                    popState();
                    return;
                }
            }
        } else if (event == 1) {
            dispatchCommand(level - 1, 1);
            if (level == stateDepth) {
                drawLoadingFooter();
                return;
            }
        } else {
            if (event == 2) {
                cardLoadStep = 0;
                endSignal = false;
                exitRequested = true;
                setWorldPaused(true);
                return;
            }
            if (event == 3) {
                // endSignal becomes true only when the state exits, not when step 4 runs. The
                // pop on step 4 triggers this exit.
                endSignal = true;
                exitRequested = false;
                setWorldPaused(false);
                resetKeys();
            }
        }
    }

    private static void queueActorSpawn(int faction) {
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

    private void handleActorSpawnEvent(int event, int level) {
        if (event == 0) {
            dispatchCommand(level - 1, 0);
            if (level == stateDepth) {
                queueStep++;
                if (queueStep >= 2) {
                    // Step 1 places nothing, so one frame of the loading screen is drawn first. A
                    // faction with no spawn point is skipped but still uses its step.
                    byte faction = queuedFactions[queueStep - 2];
                    int spawnPoint;
                    if ((spawnPoint = allocSlot()) >= 0) {
                        transitionUnit(faction, 1);
                        assignPath(faction, spawnPoint);
                        if (animating) {
                            // Current and target positions are both set to the start, so the
                            // faction appears there without moving.
                            moveTargetX[faction] = actorX[faction] = initStage;
                            moveTargetY[faction] = actorY[faction] = startY;
                        }
                        sprites[faction].setFlag(65536, spawnHidden);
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
        } else if (event == 1) {
            dispatchCommand(level - 1, 1);
            if (level == stateDepth) {
                drawLoadingFooter();
                return;
            }
        } else {
            if (event == 2) {
                queueStep = 0;
                needsRedraw = true;
                pauseGame();
                return;
            }
            if (event == 3) {
                resumeGame();
                nextLineRequested = true;
                resetKeys();
            }
        }
    }

    // event: 0 update, 1 paint, 2 enter, 3 exit, 4 resume
    private void handlePlayEvent(int event, int level) {
        if (event == 0) {
            dispatchCommand(level - 1, 0);
            // Under an overlay that paused the game, no area event starts and no section ends.
            if (areaLoaded && !worldPaused) {
                // The stored area event is cleared before it is pushed, so it fires only once per
                // area load. Zero, negative ids and 206 are never pushed.
                if (!areaEventChecked) {
                    areaEventChecked = true;
                    int pendingEvent = areaEvents[nextCell];
                    areaEvents[nextCell] = 0;
                    if (pendingEvent != 0 && pendingEvent >= 0 && pendingEvent != 206) {
                        dialogId = pendingEvent;
                        pushState(51);
                    }
                }
                checkSectionComplete();
            }
            Sprite.updateAll();
            // Input and simulation run only when this state is on top; otherwise the pass ends
            // after the states beneath have updated.
            if (level == stateDepth) {
                if (!areaLoaded) {
                    pushState(10);
                    return;
                }
                if (checkPause()) {
                    return;
                }
                if (inMenu) {
                    if (extraData[currentCell] != -1) {
                        playSound(extraData[currentCell], true);
                    }
                    inMenu = false;
                }
                // A non-negative activeTarget reopens its menu on every pass for as long as it
                // stays set. startMinigame records this in startedFromMenu.
                if (activeTarget >= 0) {
                    minigamePending = true;
                    abilityLevel = activeTarget;
                }
                if (minigamePending) {
                    startMinigame();
                    return;
                }
                if (cheatEnabled) {
                    if ((keysHeld & 0x400) != 0) {
                        setTime(clockMinutes + 60);
                    } else if ((keysHeld & 0x800) != 0) {
                        setCash(playerCash + 25);
                    }
                }
                if (mapRequested && !dayEnded) {
                    replaceTop(37);
                    return;
                }
                // Ending the day requires level to be at least 1. Level 4 shows result 15 with no
                // reward; other levels get text 14 with their reward.
                if (dayEnded && areaLoaded && currentCell == levelDestinations[currentHero - 1]) {
                    clearActions();
                    if (currentHero == 4) {
                        addAction(15, -1, 0);
                    } else {
                        addAction(14, 1, findObjectByAnimation(costTable[currentHero - 1]));
                    }
                    startUnitState(0, 3);
                    return;
                }
                updateSchedule();
                prepareRedraw();
                // Only one pending screen is pushed per pass, in this order. Each flag is cleared
                // after its push, so the rest wait for later passes.
                if (rewardScreenPending) {
                    pushState(49);
                    rewardScreenPending = false;
                    return;
                }
                if (objectivesScreenPending) {
                    pushState(32);
                    objectivesScreenPending = false;
                    return;
                }
                if (statsScreenPending) {
                    pushState(31);
                    statsScreenPending = false;
                    return;
                }
                if (titlePending) {
                    spawnHidden = false;
                    pushState(12);
                    titlePending = false;
                    return;
                }
                // The update pass runs unless key 0x4000 was pressed this frame or a pending event
                // deadline has passed. An eventDeadline of zero or below means there is no
                // deadline. A set forceUpdate overrides both checks. When the pass is skipped,
                // control falls through to the pending-event handling below.
                if ((keysPressed & KEY_BACK) == 0 && (clockMinutes < eventDeadline || eventDeadline <= 0) || forceUpdate) {
                    if (milestoneCharacter >= 0) {
                        dialogUnit = milestoneCharacter;
                        dialogId = 209;
                        pushState(51);
                        milestoneCharacter = -1;
                        return;
                    }
                    // At most one call is queued per pass. Calls need 180 clock units since the
                    // last call overall and 2880 since that caller's last call. The current
                    // level's index is never called. lastContactTimes is indexed 1..6 and
                    // absenceEventTypes 0..5.
                    if (allAreasVisited() && clockMinutes - lastCallTime > 180) {
                        for (int i = 1; i <= 6; i++) {
                            if (i != currentHero && clockMinutes - lastContactTimes[i] > 2880) {
                                lastContactTimes[i] = clockMinutes;
                                lastCallTime = clockMinutes;
                                queueEvent(absenceEventTypes[i - 1], i, 1);
                                break;
                            }
                        }
                    }
                    if (appointmentState == 1 && appointmentPhase <= 1 && deadlineTime <= clockMinutes) {
                        appointmentState = 0;
                        eventActive = false;
                        eventDeadline = -1;
                    }
                    if (appointmentState == 1 && (appointmentPhase == 1 || appointmentPhase == 5 || appointmentPhase == 3)) {
                        raiseEventAlert();
                    }
                    // This is a hysteresis. The alert is raised with message 35 only when some
                    // stat drops below -10. It is cleared with message 36 only when every stat is
                    // back at 0 or above. A stat of -5 keeps whichever state is current.
                    if (lowStatAlert) {
                        lowStatAlert = false;
                        for (int i = 0; i < 9; i++) {
                            if (relationships[i] < 0) {
                                lowStatAlert = true;
                                break;
                            }
                        }
                        if (!lowStatAlert) {
                            queueEvent(36, levelSpeakers[currentHero - 1], 0);
                        }
                    } else {
                        lowStatAlert = false;
                        for (int i = 0; i < 9; i++) {
                            if (relationships[i] < -10) {
                                lowStatAlert = true;
                                break;
                            }
                        }
                        if (lowStatAlert) {
                            queueEvent(35, levelSpeakers[currentHero - 1], 0);
                        }
                    }
                    if (clockMinutes >= recurringEventTime && !lowStatAlert) {
                        queueEvent(34, levelSpeakers[currentHero - 1], 2);
                        recurringEventTime = absoluteMinute(3, 720);
                    }
                    // A negative timedEventTime means the event is not scheduled yet. It is
                    // scheduled once per chapter, and timedEventFired blocks any repeat.
                    if (allGoalsDone() && !timedEventFired && !chapterDone && timedEventTime < 0) {
                        timedEventTime = clockMinutes + sectionEventDelays[sectionIndex];
                    }
                    if (timedEventTime > 0 && clockMinutes >= timedEventTime) {
                        timedEventFired = true;
                        timedEventTime = -1;
                        // Type 0 pushes its event at once and ends the pass. Type 1 only raises
                        // the alert, and its event is pushed later from the eventActive branch.
                        switch (timedEventTypes[sectionIndex]) {
                            case 0:
                                if (timedEventIds[sectionIndex] >= 0 && timedEventIds[sectionIndex] != 206) {
                                    dialogId = timedEventIds[sectionIndex];
                                    pushState(51);
                                }
                                return;
                            case 1:
                                raiseEventAlert();
                                break;
                            default:
                                break;
                        }
                    }
                    int currentHour;
                    if ((currentHour = hourOfDay) >= 22 && currentHour < 23 && !lateWarningShown) {
                        dialogId = 200;
                        pushState(51);
                        lateWarningShown = true;
                        return;
                    }
                    if (currentHour < 23 && currentHour >= 8) {
                        // The late penalty is applied once, on the first pass back inside hours 8
                        // to 22, and it also queues the reward screen.
                        if (currentHour >= 8 && currentHour < 23 && latePenaltyPending) {
                            int startTime = absoluteMinute(-1, 1380);
                            // The penalty grows by one for each started hour. For example, a
                            // difference of 90 gives 90 / 60 + 1 = 2, which subtracts 2 from stat
                            // 1.
                            int hoursLate = (actionStartTime - startTime) / 60 + 1;
                            byte[] statDelta;
                            (statDelta = new byte[4])[1] = (byte) (hoursLate * -1);
                            setStatReportWithTitle(statDelta, null, -5, getText(0, 64));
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
                            if (currentCell != levelDestinations[currentHero - 1] && (currentCell != 5 || levelDestinations[currentHero - 1] != 0) && (currentCell != 0 || levelDestinations[currentHero - 1] != 5)) {
                                dialogId = 205;
                                pushState(51);
                            } else {
                                latePenaltyPending = true;
                                dialogId = 204;
                                pushState(51);
                            }
                            dayEnded = true;
                            return;
                        }
                        // After the day has ended, a pending travel request sends the player to
                        // the level destination by reloading the area.
                        if (dialogEnded) {
                            if (currentCell != levelDestinations[currentHero - 1]) {
                                nextCell = levelDestinations[currentHero - 1];
                                areaLoaded = false;
                                areaEventChecked = false;
                            }
                            return;
                        }
                    }
                    if (eventQueueSize > 0) {
                        raiseEventAlert();
                    }
                    // eventDone is indexed like the objectives of the current chapter. Type 2
                    // compares a stat and type 3 a skill against the threshold in the third byte.
                    if (commandData != null) {
                        for (int i = 0; i < commandData[sectionIndex].length; i++) {
                            if (!eventDone[i]) {
                                switch (commandData[sectionIndex][i][0]) {
                                    case 2:
                                        {
                                            byte statIndex = commandData[sectionIndex][i][1];
                                            byte threshold = commandData[sectionIndex][i][2];
                                            if (relationships[statIndex] >= threshold) {
                                                markEvent(i);
                                            }
                                            break;
                                        }
                                    case 3:
                                        {
                                            byte skillIndex = commandData[sectionIndex][i][1];
                                            byte threshold = commandData[sectionIndex][i][2];
                                            if (playerStats[skillIndex] >= threshold) {
                                                markEvent(i);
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
                    dialogEnded = false;
                    minigameEnded = false;
                    forceUpdate = false;
                    return;
                }
                // A raised alert is answered by one action, in this priority: the timed type 1
                // event, quest stage 5 to 6, stage 1 to 2, stage 3 to 4 with state 31, then the
                // next queued message. The alert and deadline are cleared in every case.
                int notHandled = 1;
                if (eventActive) {
                    if (timedEventFired && timedEventTypes[sectionIndex] == 1) {
                        if (timedEventIds[sectionIndex] >= 0 && timedEventIds[sectionIndex] != 206) {
                            dialogId = timedEventIds[sectionIndex];
                            pushState(51);
                        }
                        notHandled = 0;
                    }
                    if (notHandled != 0 && appointmentState == 1) {
                        if (appointmentPhase == 5) {
                            if (appointmentParams[activeIndex][3] >= 0 && appointmentParams[activeIndex][3] != 206) {
                                dialogId = appointmentParams[activeIndex][3];
                                pushState(51);
                            }
                            appointmentPhase = 6;
                            activeSlot = activeIndex;
                            notHandled = 0;
                        } else if (appointmentPhase == 1) {
                            if (appointmentParams[activeIndex][1] >= 0 && appointmentParams[activeIndex][1] != 206) {
                                dialogId = appointmentParams[activeIndex][1];
                                pushState(51);
                            }
                            appointmentPhase = 2;
                            notHandled = 0;
                            sprites[0].setAnimation(23);
                        }
                    }
                    if (notHandled != 0) {
                        int questAdvanced = 0;
                        if (appointmentState == 1 && appointmentPhase == 3) {
                            appointmentPhase = 4;
                            questAdvanced = 1;
                        }
                        if (questAdvanced != 0) {
                            pushState(31);
                            notHandled = 0;
                        }
                    }
                    if (notHandled != 0 && eventQueueSize > 0) {
                        int[] message = pollEvent();
                        caption = getText(0, message[0]);
                        callerCard = message[1];
                        pushState(34);
                        notHandled = 0;
                    }
                    eventActive = false;
                    eventDeadline = -1;
                }
                // Key 0x4000 opens state 27 only when no alert action was taken this pass.
                if (notHandled != 0 && (keysPressed & KEY_BACK) != 0) {
                    pushState(27);
                }
                return;
            }
        } else if (event == 1) {
            // Under an overlay state (20, 21 or 22), only the region that state does not cover is
            // repainted. Under any other state the whole screen is repainted.
            if (level != stateDepth) {
                if (stateStack[stateDepth] == 21) {
                    if (clearBackground) {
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
            } else if (actionCount > 0 && level == stateDepth) {
                graphics.setClip(0, 51, 240, 269);
            } else {
                if (popupShown) {
                    fullRedraw = true;
                    popupShown = false;
                }
                // The status bar is redrawn only when a shown value differs from what was last
                // drawn or a full redraw is due. Otherwise the clip skips the top 63 pixels.
                clockChanged = clockMinutes != drawnClock;
                dayChanged = dayOfWeek != drawnDay;
                moneyChanged = playerCash != drawnMoney;
                fullRedraw = fullRedraw || clockChanged || dayChanged || moneyChanged;
                if (fullRedraw) {
                    graphics.setClip(0, 0, 240, 320);
                } else {
                    graphics.setClip(0, 63, 240, 257);
                }
            }
            dispatchCommand(level - 1, 1);
            // Animations are drawn 63 pixels lower, below the status bar, over the map buffer; the
            // offset is undone right after.
            graphics.translate(0, 63);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            Sprite.paintAll(graphics);
            graphics.translate(0, -63);
            if (actionCount > 0 && !helpVisible && level == stateDepth) {
                drawCursor(pickDefaultAction());
            }
            graphics.setClip(0, 0, 240, 320);
            drawHud(false);
            if (level == stateDepth) {
                // The save notice stays while the timer is at 0 or above, counting down once per
                // paint. A value of -1 hides it.
                if (saveNoticeTimer >= 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 305, 75, 16);
                    softKeySprite.drawString(graphics, getText(0, 17), 37, 313, 0, 3);
                    saveNoticeTimer--;
                }
                if (actionCount > 0) {
                    int popup = pickDefaultAction();
                    int unused = 0;
                    drawActivityInfo(popup);
                    popupShown = true;
                    return;
                }
            }
        } else {
            if (event == 2) {
                int unused = 0;
                areaLoaded = false;
                mapRequested = false;
                minigamePending = false;
                if (activeWidget != null) {
                    activeWidget.setAnimation(0);
                }
                setGroupSelected(false);
                helpVisible = false;
                busy3 = false;
                areaEventChecked = false;
                statReportPhase = 0;
                titlePending = false;
                forceUpdate = false;
                fullRedraw = true;
                popupShown = false;
                saveNoticeTimer = -1;
                missionsDisabled = false;
                return;
            }
            if (event == 3) {
                unloadLevel();
                mapRequested = false;
                minigamePending = false;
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
    private static void raiseEventAlert() {
        if (eventDeadline == -1) {
            eventDeadline = clockMinutes + 5;
        }
        if (!eventActive) {
            playSound(1, true);
            if (vibrationEnabled) {
                vibrate();
            }
        }
        eventActive = true;
    }

    private void startMinigame() {
        minigamePending = false;
        startedFromMenu = activeTarget >= 0;
        winFlag = false;
        // Target 0 replaces the current state; the others push over it. Unknown targets do
        // nothing.
        switch (abilityLevel) {
            case 0:
                replaceTop(19);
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
    private void handleRaceEvent(int event, int level) {
        if (event == 0) {
            if (checkPause()) {
                return;
            }
            dispatchCommand(level - 1, 0);
            if (level == stateDepth) {
                if (!raceLoaded) {
                    pushState(13);
                    return;
                }
                if (!raceOver) {
                    // The car can only move right when no rightward move is still in progress, but
                    // it may reverse mid-move. targetLane stays within 0..2, the indices of laneX.
                    if ((keysPressed & 0x100248) != 0 && targetLane < 2 && targetX <= carX) {
                        carSprite.setAnimation(2);
                        previousLane = targetLane;
                        targetX = laneX[++targetLane];
                    }
                    if ((keysPressed & 0x80092) != 0 && targetLane > 0 && targetX >= carX) {
                        carSprite.setAnimation(3);
                        previousLane = targetLane;
                        targetX = laneX[--targetLane];
                    }
                    if ((keysReleased & 0x200100) != 0) {
                        carSprite.setAnimation(0);
                    } else if (speed >= 14) {
                        if (carSprite.animation == 0) {
                            carSprite.setAnimation(4);
                        } else if (carSprite.animation == 4 && carSprite.isAnimationDone()) {
                            carSprite.setAnimation(5);
                        }
                    } else if (carSprite.animation == 5) {
                        carSprite.setAnimation(6);
                    } else if (carSprite.animation == 6 && carSprite.isAnimationDone()) {
                        carSprite.setAnimation(0);
                    }
                    // With no lives left, the race ends only after the crash timer has run out.
                    if (lives == 0 && hitTimer == 0) {
                        endRace();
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
                    distanceDriven += speed;
                    roadScroll += speed;
                    // Road tiles are 34 pixels tall. Painting starts one tile above the top, so
                    // ten tiles (340 pixels) cover the 320-pixel screen at any scroll value.
                    if (roadScroll >= 34) {
                        roadScroll -= 34;
                    }
                    updateRows();
                    if ((keysHeld & 0x200100) != 0) {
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
                            if (speed > 5 && hitTimer > 0) {
                                speed = previousSpeed;
                            }
                            accelTimer = 0;
                        } else {
                            accelTimer++;
                        }
                    }
                    // Fuel drops by 71 per frame and is shown in thousands.
                    if (fuel <= 0 || distanceDriven >= trackLengths[minigameDifficulty]) {
                        endRace();
                        return;
                    }
                    carSprite.update();
                    fuel -= 71;
                    if (cheatEnabled && (keysHeld & 0x400) != 0) {
                        raceWon = true;
                        stopRun();
                    }
                    if ((keysPressed & KEY_BACK) != 0) {
                        stopSound();
                        pushState(27);
                        return;
                    }
                } else {
                    playPendingSounds();
                    if ((keysPressed & 0x408020) != 0) {
                        // If eventId is still 205, the player is moved to the level destination,
                        // and a lost race schedules the late penalty.
                        if (dialogId == 205) {
                            if (currentCell != levelDestinations[currentHero - 1]) {
                                nextCell = levelDestinations[currentHero - 1];
                                areaLoaded = false;
                                areaEventChecked = false;
                            }
                            latePenaltyPending = !raceWon;
                        }
                        // Races opened from a shortcut do not advance the clock or leave an area
                        // event, but their result is still recorded.
                        if (!startedFromMenu) {
                            setTime(clockMinutes + 20);
                            if (raceWon) {
                                areaEvents[nextCell] = winDialogId;
                            } else {
                                areaEvents[nextCell] = loseDialogId;
                            }
                        }
                        recordMinigameResult(0, raceWon);
                        if (startedFromMenu) {
                            pushState(75);
                            return;
                        }
                        replaceTop(9);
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
                if (hitTimer > 6) {
                    // The car is drawn only on even timer values, which makes it blink.
                    if ((hitTimer & 1) == 0) {
                        carSprite.paint(graphics);
                    }
                } else {
                    carSprite.paint(graphics);
                }
                if (currentRow >= 0) {
                    for (int i = 0; i < obstacleOffsets.length; i++) {
                        byte obstacle;
                        if ((obstacle = obstacleTypes[currentRow][i]) != -1) {
                            // Obstacle entries are laid out in lane triples, with the lane taken
                            // from i % 3. An obstacle scrolls down as distance grows past its
                            // offset.
                            int y = distanceDriven - obstacleOffsets[i];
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
                    if ((markerY = distanceDriven - i * (trackLengths[minigameDifficulty] / 22)) > 0 && markerY < 358) {
                        distanceMarkerSprite.setPosition(220, markerY);
                        distanceMarkerSprite.paint(graphics);
                    }
                }
                dashboardSprite.paint(graphics);
                // Speedometer needle, sine values are fixed point with 12 fraction bits.
                int needleX = 219 + (cosDegrees(140 + speed * 175 / 18) * 13 >> 12);
                int needleY = 306 + (cosDegrees(90 - (140 + speed * 175 / 18)) * 13 >> 12);
                graphics.setColor(16773604);
                graphics.drawLine(219, 306, needleX, needleY);
                graphics.setColor(545965);
                graphics.fillRect(207, 262, 28, 15);
                graphics.setColor(16777215);
                graphics.drawRect(206, 261, 29, 16);
                int fuelLeft = fuel / 1000;
                fontSprite.drawString(graphics, fuelLeft + "", 221, 271, 0, 3);
                graphics.setColor(545965);
                graphics.fillRect(207, 242, 28, 15);
                graphics.setColor(16777215);
                graphics.drawRect(206, 241, 29, 16);
                fontSprite.drawString(graphics, "x " + lives, 221, 249, 0, 3);
                // The bar fills 231 pixels upward from y 245. For example, 4000 of 8000 gives 115.
                int progress = distanceDriven * 231 / trackLengths[minigameDifficulty];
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
                if (!raceOver && (animTick & 3) < 2 && rowPassed) {
                    boolean[] warnLane = new boolean[3];
                    int[] nearest = new int[3];
                    for (int i = 0; i < 3; i++) {
                        nearest[i] = trackLengths[minigameDifficulty];
                        warnLane[i] = false;
                    }
                    for (int i = 0; i < 6; i++) {
                        if (obstacleTypes[nextRow][i] != -1 && nextObstacleOffsets[i] < nearest[i % 3]) {
                            nearest[i % 3] = nextObstacleOffsets[i];
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        int min = trackLengths[minigameDifficulty];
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
                            nearest[minLane] = trackLengths[minigameDifficulty];
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        if (nextRowLanes[i] && warnLane[i]) {
                            indicatorSprite.setAnimation(0);
                            indicatorSprite.setPosition(laneX[i], 5);
                            indicatorSprite.paint(graphics);
                        }
                    }
                }
            }
            if (level == stateDepth) {
                if (raceOver) {
                    drawPanel(80, 137, 80, 46);
                    String resultText = raceWon ? getText(0, 62) : getText(0, 63);
                    fontSprite.drawWrappedText(graphics, resultText, 120, 160, 72, 0, 0, 3);
                    drawSoftKeys(-1, 2);
                    return;
                }
                drawSoftKeys(3, -1);
                return;
            }
        } else {
            if (event == 2) {
                resetRace();
                // raceLoaded is cleared after resetRace, so the next update pushes state 13 before
                // any race logic runs.
                raceLoaded = false;
                pauseGame();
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
                resumeGame();
                obstacleTypes = (byte[][]) null;
                obstacleSpeeds = (byte[][]) null;
                nextRowLanes = null;
                return;
            }
            if (event == 4) {
                pauseGame();
            }
        }
    }

    private static void resetRace() {
        winFlag = false;
        loseFlag = false;
        roadScroll = 0;
        targetLane = 1;
        targetX = laneX[targetLane];
        carX = targetX;
        distanceDriven = 320;
        raceFrames = 0;
        raceOver = false;
        hitTimer = 0;
        // currentRow -1 together with rowCleared true makes the first updateRows pick a random
        // starting row before obstacleTypes[currentRow] is read.
        currentRow = -1;
        raceWon = false;
        rowCleared = true;
        carY = 240;
        accelTimer = 0;
        rowVisible = false;
        fuel = 60000;
        nextRowLanes = new boolean[3];
        lives = 2;
        // Math.min(Math.max(4, 1), 18) is 4, the starting speed.
        speed = Math.min(Math.max(4, 1), 18);
        loadRaceRows();
        if (carSprite != null) {
            carSprite.setAnimation(0);
        }
    }

    private static void stopRun() {
        speed = 0;
        raceOver = true;
    }

    private static void updateRows() {
        if (currentRow >= 0) {
            // rowVisible turns on once any obstacle's lower edge, centre y plus half its height,
            // passes y 0. Obstacles only advance by their own speed while it is set.
            if (!rowVisible) {
                for (int i = 0; i < obstacleOffsets.length; i++) {
                    byte type = obstacleTypes[currentRow][i];
                    if (type != -1 && distanceDriven - obstacleOffsets[i] + (obstacleHeights[type] >> 1) > 0) {
                        rowVisible = true;
                        break;
                    }
                }
            } else if (!rowPassed) {
                // rowPassed stays true only when every obstacle of the row is at y 280 or more.
                rowPassed = true;
                for (int i = 0; i < obstacleOffsets.length; i++) {
                    byte type = obstacleTypes[currentRow][i];
                    if (type != -1 && distanceDriven - obstacleOffsets[i] < 280) {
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
            for (int i = 0; i < obstacleOffsets.length; i++) {
                byte type = obstacleTypes[currentRow][i];
                int y = distanceDriven - obstacleOffsets[i];
                if (type != -1 && y - (obstacleHeights[type] >> 1) < 320) {
                    rowCleared = false;
                    break;
                }
            }
        } else {
            if (currentRow < 0) {
                currentRow = random(0, rowCount - 1);
            } else {
                currentRow = nextRow;
            }
            nextRow = random(0, rowCount - 1);
            rowPassed = false;
            for (int i = 0; i < 3; i++) {
                nextRowLanes[i] = false;
            }
            // nextRowLanes marks which of the three lanes hold an obstacle in the upcoming row;
            // slots i and i + 3 share lane i % 3.
            for (int i = 0; i < 6; i++) {
                if (obstacleTypes[nextRow][i] != -1) {
                    int lane = i % 3;
                    nextRowLanes[lane] = true;
                }
            }
            for (int i = 0; i < obstacleOffsets.length; i++) {
                // Slots 0 to 2 start 100 pixels beyond the row start offset and slots 3 to 5 start
                // 50 beyond it, so the row begins above the screen. With difficulty 0 and
                // distanceDriven 320, y = distanceDriven - obstacleOffsets is -170 and -120.
                obstacleOffsets[i] = distanceDriven + rowStartOffsets[minigameDifficulty] + (3 - i / 3 - 1) * 50;
                nextObstacleOffsets[i] = rowStartOffsets[minigameDifficulty] + (3 - i / 3 - 1) * 50;
                if (obstacleTypes[nextRow][i] != -1) {
                    nextObstacleOffsets[i] += obstacleHeights[obstacleTypes[nextRow][i]];
                }
            }
            rowCleared = false;
            rowVisible = false;
        }
        // the player occupies 30 pixels around playerX and the band from y 209 to 271
        int left = carX - 15;
        int right = left + 30;
        for (int i = 0; i < obstacleOffsets.length; i++) {
            byte type = obstacleTypes[currentRow][i];
            if (type != -1) {
                int y = distanceDriven - obstacleOffsets[i];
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
                    if (carX != targetX && laneX[lane] == targetX) {
                        carX = laneX[previousLane];
                        targetLane = previousLane;
                        targetX = laneX[previousLane];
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
                        speed = Math.min(Math.max(0, 1), 18);
                        hitTimer = 1;
                        accelTimer = -10;
                    }
                    carSprite.setAnimation(0);
                    break;
                }
            }
        }
        if (rowVisible) {
            if (blockedTimer > 0) {
                blockedTimer--;
            }
            for (int i = 0; i < obstacleOffsets.length; i++) {
                // An obstacle moves by its own per-slot speed from obstacleSpeeds unless three things
                // hold: a block is active (timer not 0), it sits in the blocked lane, and its y is
                // at least 209. With blockedTimer and blockedLaneX at -1 nothing is held.
                if (blockedTimer == 0 || obstacleTypes[currentRow][i] == -1 || laneX[i % 3] != blockedLaneX
                        || distanceDriven - obstacleOffsets[i] < 209) {
                    obstacleOffsets[i] += obstacleSpeeds[currentRow][i];
                    nextObstacleOffsets[i] += obstacleSpeeds[nextRow][i];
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

    private static void loadRaceRows() {
        openPack(22, false);
        byte[] data = getEntry(3);
        closePack();
        int pos = 0;
        // Page layout: the easy row count, the hard row count, then rows of 12 values each. Each
        // row holds six obstacle types, with -1 for an empty slot, followed by six per-slot
        // speeds.
        byte easyRows = (byte) readUnsignedByte(data, pos++);
        byte hardRows = (byte) readUnsignedByte(data, pos++);
        if (minigameDifficulty == 0) {
            rowCount = easyRows;
        } else {
            rowCount = hardRows;
            pos = 2 + 12 * easyRows;
        }
        obstacleTypes = new byte[rowCount][];
        obstacleSpeeds = new byte[rowCount][];
        for (int row = 0; row < rowCount; row++) {
            obstacleTypes[row] = new byte[6];
            obstacleSpeeds[row] = new byte[6];
            for (int i = 0; i < 6; i++) {
                obstacleTypes[row][i] = (byte) readUnsignedByte(data, pos++);
            }
            for (int i = 0; i < 6; i++) {
                obstacleSpeeds[row][i] = (byte) readUnsignedByte(data, pos++);
            }
        }
    }

    private static void endRace() {
        stopRun();
        if (!raceWon) {
            // raceWon is sticky, so once set it is not recomputed. A win needs
            // trackLengths[difficulty] and at least one life; otherwise the run is lost.
            raceWon = distanceDriven >= trackLengths[minigameDifficulty] && lives != 0;
        }
        if (raceWon) {
            winFlag = true;
            return;
        }
        loseFlag = true;
    }

    private void handleCatchEvent(int event, int level) {
        if (event == 0) {
            if (checkPause()) {
                return;
            }
            if (level != stateDepth && exitPending && catchReady) {
                dispatchCommand(level - 1, 0);
                exitPending = false;
            }
            if (level == stateDepth) {
                if (redrawBackground) {
                    dispatchCommand(level - 1, 0);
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
                        if ((keysPressed & 0x400020) != 0) {
                            catchState = 1;
                            fullRedraw = true;
                        }
                        break;
                    case 1:
                        // The round continues only while more than 71 ms remain and the score is
                        // below target. Reaching the target ends it at once through endCatchRound.
                        if (timeLeft > FRAME_MS && score < targetScores[minigameDifficulty]) {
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
                                int last = Math.min(firstColumn + 3, columnCounts[minigameDifficulty]);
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
                                            endCatchRound();
                                        } else {
                                            collectAnim = 1;
                                            collectedRow = row;
                                        }
                                        break;
                                    }
                                }
                            }
                            timeLeft -= FRAME_MS;
                            // The first mask is checked first, so it wins when both are held;
                            // hitCount stays within 0 to 2.
                            if ((keysPressed & 0x40004) != 0) {
                                if (hitCount > 0) {
                                    hitCount--;
                                    moveStartY = catcherY;
                                    moveStep = 0;
                                }
                            } else if ((keysPressed & 0x200100) != 0 && hitCount < 2) {
                                hitCount++;
                                moveStartY = catcherY;
                                moveStep = 0;
                            }
                            // With cheatEnabled set, this key ends the round as won regardless of
                            // score.
                            if (cheatEnabled && (keysPressed & 0x400) != 0) {
                                catchWon = true;
                                endCatchRound();
                            }
                            // The catcher glides in two updates. Moving from row 1 (y 240) to row
                            // 0 (y 204) gives distance -36, then y 222 and 204. A new move starts
                            // from the current y.
                            if (catcherY != (204 + hitCount * 36) * 1) {
                                int distance = (204 + hitCount * 36) * 1 - moveStartY;
                                moveStep++;
                                catcherY = moveStartY + distance * moveStep / 2;
                            }
                            break;
                        }
                        endCatchRound();
                        break;
                    case 2:
                        playPendingSounds();
                        if ((keysPressed & 0x408020) != 0) {
                            recordMinigameResult(1, catchWon);
                            if (startedFromMenu) {
                                pushState(75);
                                break;
                            }
                            // When the screen beneath is 26, the clock advances by activityDurations[0]
                            // and the actors show the outcome. Otherwise the matching dialog is
                            // queued, skipping negative ids and 206.
                            popState();
                            if (stateStack[stateDepth] == 26) {
                                setTime(clockMinutes + activityDurations[0]);
                                sprites[leftSlot].setAnimation(12);
                                if (catchWon) {
                                    playSound(11, true);
                                    sprites[rightSlot].setAnimation(27);
                                } else if (!quitBeforeStart) {
                                    playSound(12, true);
                                    sprites[rightSlot].setAnimation(28);
                                }
                                animStep = 2;
                                faceEachOther();
                                break;
                            }
                            if (catchWon) {
                                if (winDialogId >= 0 && winDialogId != 206) {
                                    dialogId = winDialogId;
                                    pushState(51);
                                }
                                break;
                            }
                            if (loseDialogId >= 0 && loseDialogId != 206) {
                                dialogId = loseDialogId;
                                pushState(51);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Outside the result state this key opens state 27 and ends the update.
                if (catchState != 2 && (keysPressed & KEY_BACK) != 0) {
                    pushState(27);
                    return;
                }
            }
        } else if (event == 1) {
            if (catchReady) {
                // The screen below is painted first; when that screen is 26, the one beneath it is
                // painted instead.
                if (stateStack[level - 1] != 26) {
                    dispatchCommand(level - 1, 1);
                } else {
                    dispatchCommand(level - 2, 1);
                }
                if (stateDepth == level) {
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
                    mainFont.drawString(graphics, getText(0, 65), 6, 174, 0, 0);
                    String target = getText(0, 66) + " " + targetScores[minigameDifficulty];
                    mainFont.drawString(graphics, target, 120, 174, 0, 1);
                    mainFont.drawString(graphics, getText(0, 67), 185, 174, 0, 0);
                }
                // Score and seconds cells are repainted only on a change or a header redraw;
                // startCatchRound sets the drawn values to -1 to force the first paint.
                if (redrawHeader || score != drawnScore) {
                    graphics.setColor(0x1f83ff);
                    graphics.fillRect(46, 168, 16, 18);
                    mainFont.drawString(graphics, "" + score, 46, 174, 0, 0);
                    drawnScore = score;
                }
                // Truncates, so 22999 ms shows 22.
                int seconds = timeLeft / 1000;
                if (redrawHeader || seconds != drawnSeconds) {
                    graphics.setColor(0x1f83ff);
                    graphics.fillRect(220, 168, 16, 18);
                    mainFont.drawString(graphics, "" + seconds, 220, 174, 0, 0);
                    drawnSeconds = seconds;
                }
                redrawHeader = false;
                switch (catchState) {
                    case 0:
                        mainFont.drawWrappedText(graphics, getText(0, 58), 120, 208, 220, 0, 0, 1);
                        // The prompt blinks, shown in two of every four frames and only on the top
                        // screen.
                        if ((animTick & 3) < 2 && level == stateDepth) {
                            mainFont.drawWrappedText(graphics, getText(0, 70), 120, 273, 226, 0, 0, 33);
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
                        int last = Math.min(firstColumn + 5, columnCounts[minigameDifficulty]);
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
                        mainFont.drawString(graphics, text, 120, 243, 0, 3);
                        break;
                    }
                    default:
                        break;
                }
            }
            fillStatusBar(0);
            if (level == stateDepth) {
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
                startCatchRound();
                itemSprites = new Sprite[4];
                pauseGame();
                resetKeys();
                fullRedraw = true;
                return;
            }
            if (event == 3) {
                // Leaving restores the player, and the partner if any, to the state saved in
                // startCatchRound.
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
                resumeGame();
                itemLayout = null;
                restoreUnitState(0);
                resetUnitVelocity(0);
                if (partnerIndex != -1) {
                    restoreUnitState(partnerIndex);
                    resetUnitVelocity(partnerIndex);
                }
                partnerIndex = -1;
                return;
            }
            if (event == 4) {
                // Resuming reloads resources and forces the header and background to be redrawn.
                pauseGame();
                redrawHeader = true;
                redrawBackground = true;
                fullRedraw = true;
            }
        }
    }

    private static void startCatchRound() {
        winFlag = false;
        loseFlag = false;
        collectAnim = 0;
        collectedRow = -1;
        score = 0;
        catchWon = false;
        scrollX = 182;
        hitCount = 1;
        // Row y values are 204, 240 and 276, and the catcher starts in the middle row.
        catcherY = (204 + hitCount * 36) * 1;
        timeLeft = roundSeconds[minigameDifficulty] * 1000;
        firstColumn = 0;
        int trackLength = 182 + columnCounts[minigameDifficulty] * 60;
        // The pixels per second that carry the whole track past in the round time, plus one. For
        // difficulty 0, 2582 / 23 + 1 = 113; for difficulty 1, 5582 / 45 + 1 = 125.
        scrollSpeed = trackLength / roundSeconds[minigameDifficulty] + 1;
        generateCatchLayout();
        catchState = 0;
        drawnScore = -1;
        drawnSeconds = -1;
        redrawHeader = true;
        redrawBackground = true;
        // The partner is the first unit from 1 to 8 carrying flag 2 whose sprite is loaded (a
        // game opened from the menu starts before the actor placer has loaded the newcomers). If
        // none has it, partnerIndex keeps its earlier value.
        for (int i = 0; i < 9; i++) {
            if (i != 0 && hasUnitFlag(i, 2) && sprites[i] != null) {
                partnerIndex = i;
                break;
            }
        }
        // Unit 0 is saved before it is repositioned so that leaving can restore it.
        saveUnitState(0);
        actorX[0] = playerPositions[currentCell][0];
        actorY[0] = playerPositions[currentCell][1];
        sprites[0].setAnimation(25);
        sprites[0].setFlag(1048576, true);
        if (partnerIndex != -1) {
            saveUnitState(partnerIndex);
            actorX[partnerIndex] = partnerPositions[currentCell][0];
            actorY[partnerIndex] = partnerPositions[currentCell][1];
            if (actorX[partnerIndex] > actorX[0]) {
                sprites[partnerIndex].setFlag(1, true);
            }
            sprites[partnerIndex].setAnimation(25);
            sprites[partnerIndex].setFlag(1048576, true);
        }
    }

    private static void endCatchRound() {
        // catchWon is sticky, so a skip keeps the win even with a low score.
        if (!catchWon) {
            catchWon = score >= targetScores[minigameDifficulty];
        }
        // Set only when the round ends from state 0; it picks the player's frame and suppresses
        // the lose sound.
        if (catchState == 0) {
            quitBeforeStart = true;
        }
        catchState = 2;
        sprites[0].setFlag(1048576, false);
        if (catchWon) {
            winFlag = true;
            sprites[0].setAnimation(12);
            if (partnerIndex != -1) {
                sprites[partnerIndex].setAnimation(12);
            }
            return;
        }
        loseFlag = true;
        if (quitBeforeStart) {
            sprites[0].setAnimation(12);
        } else {
            sprites[0].setAnimation(26);
        }
        if (partnerIndex != -1) {
            sprites[partnerIndex].setAnimation(12);
        }
    }

    // first third: one item per column; second third: a good and a bad item; rest: one good item and two bad ones
    private static void generateCatchLayout() {
        int columns = columnCounts[minigameDifficulty];
        itemLayout = new byte[columns][3];
        // 40 columns split as 13 single, 13 double and 14 triple; 90 split into 30 each.
        int singleEnd = columns / 3;
        int doubleEnd = singleEnd * 2;
        int lastRow = 0;
        for (int column = 0; column < columns; column++) {
            int row = random(0, 2);
            // The good row never jumps between rows 0 and 2 in neighbouring columns; such a pick
            // becomes row 1.
            if (row == 0 && lastRow == 2 || row == 2 && lastRow == 0) {
                row = 1;
            }
            if (column < singleEnd) {
                // In the first third the single item may be any of the four types, good or bad.
                itemLayout[column][row] = (byte) random(0, 3);
                for (int i = 0; i < 3; i++) {
                    if (i != row) {
                        itemLayout[column][i] = -1;
                    }
                }
                lastRow = row;
            } else if (column < doubleEnd) {
                itemLayout[column][row] = (byte) random(0, 1);
                int badRow = random(0, 2);
                if (badRow == row) {
                    // A bad row equal to the good row moves to the next row, wrapping to 0.
                    badRow++;
                    badRow %= 3;
                }
                itemLayout[column][badRow] = (byte) random(2, 3);
                // The three row indices sum to 3, so this yields the remaining row; row 0 and bad
                // row 1 leave row 2.
                itemLayout[column][(6 - row - badRow) % 3] = -1;
                lastRow = row;
            } else {
                itemLayout[column][row] = (byte) random(0, 1);
                for (int i = 0; i < 3; i++) {
                    if (i != row) {
                        itemLayout[column][i] = (byte) random(2, 3);
                    }
                }
                lastRow = row;
            }
        }
    }

   private void handleNotesEvent(final int event, final int level) {
      switch (event) {
         case 0:
            if (this.checkPause()) {
               return;
            }

            if (level != stateDepth && exitPending && notesLoaded) {
               this.dispatchCommand(level - 1, 0);
               exitPending = false;
            }

            // Only the top state runs the round; while covered, it just marks the queue panel for
            // repaint.
            if (level != stateDepth) {
               dirty = true;
               return;
            }

            this.dispatchCommand(level - 1, 0);
            // Until notesLoaded is set, each update pushes state 15 instead of running the round.
            if (!notesLoaded) {
               this.pushState(15);
               return;
            }

            playerSprite.update();

            // notesPhase: 0 notes drop into the queue panel, 1 waits for confirm, 2 play, 3 waits for
            // the player animation to end, 4 result screen.
            switch (notesPhase) {
               case 0: {
                  // the queued notes drop into their slots one after another
                  for (int i = fallingFrom; i < noteCount; i++) {
                     noteSpeed[i] += 3;
                     noteY[i] += noteSpeed[i];
                     // Slot i rests at y 22 + 37i: 22, 59, 96, 133, 170. Speed grows by 3 per
                     // tick, so a note starting at -37 passes slot 0 on its sixth tick (y 26).
                     int k = 22 + 37 * i;
                     if (noteY[i] >= k) {
                        noteY[i] = k;
                        // Note 0 starts last, so its landing ends the drop. Other landings only
                        // ask for a panel repaint.
                        if (i == 0) {
                           notesPhase = 1;
                        } else {
                           dirty = true;
                        }
                     }
                  }

                  // One more note starts falling every second tick, counting down from the highest
                  // index.
                  if (fallingFrom > 0) {
                     tickDivider++;
                     if (tickDivider >= 2) {
                        fallingFrom--;
                        tickDivider = 0;
                     }
                  }

                  // Confirm skips the drop: all notes snap into their slots and play begins.
                  if ((keysPressed & 4194336) != 0) {
                     int k = 22;

                     for (int j = 0; j < noteCount; k += 37) {
                        noteY[j] = k;
                        j++;
                     }

                     notesPhase = 2;
                     dirty = true;
                  }
                  break;
               }
               case 1:
                  if ((keysPressed & 4194336) != 0) {
                     notesPhase = 2;
                     dirty = true;
                  }
                  break;
               case 2: {
                  int i = 1;
                  int k;

                  for (k = 0; k < 3; k++) {
                     // 100 parks laneCountdown or previewTimers, both bytes. A lane runs either its
                     // countdown or its preview timer while the other waits at 100. The nudge
                     // below applies only when no lane is parked.
                     if (laneCountdown[k] >= 100) {
                        i = 0;
                        break;
                     }
                  }

                  // keep all three lanes from spawning at the same moment
                  if (i != 0) {
                     k = laneCountdown[0] - laneCountdown[1];
                     i = laneCountdown[0] - laneCountdown[2];
                     // Example: countdowns 6, 8, 4 differ from lane 0 by 2 and 2, so lane 0 moves
                     // to 11.
                     if (Math.abs(k) < 4 && Math.abs(i) < 4) {
                        laneCountdown[0] += 5;
                     }
                  }

                  int j;
                  int k2;
                  for (k = 0; k < 3; k++) {
                     if (laneCountdown[k] < 100) {
                        laneCountdown[k]--;
                        j = 0;

                        // Spawning waits while all three lanes are within 0..4 of firing; the lane
                        // being checked is included in the count.
                        for (k2 = 0; k2 < 3; k2++) {
                           if (laneCountdown[k2] < 5 && laneCountdown[k2] >= 0) {
                              j++;
                           }
                        }

                        if (laneCountdown[k] < 0 && j < 3) {
                           // decoyCount counts decoys. While it is above zero, each spawn is a
                           // note absent from the queue. At zero a queue note is drawn and the
                           // count is rerolled between minDecoys and maxDecoys.
                           if (decoyCount <= 0) {
                              k2 = random(0, noteCount - 1);
                              laneNote[k] = noteQueue[k2];
                              decoyCount = random(
                                 minDecoys[minigameDifficulty], maxDecoys[minigameDifficulty]
                              );
                           } else {
                              // Walks from a random value, wrapping at 12, to the first value not
                              // in the queue. The queue array holds at most 5 entries, so some
                              // value is always free.
                              for (k2 = random(0, 11); containsNote(k2); k2 = (k2 + 1) % 12) {
                              }

                              laneNote[k] = (byte)k2;
                              decoyCount--;
                           }

                           // The chosen note is previewed for previewDelay ticks. Parking the
                           // countdown at 100 keeps this lane from choosing again meanwhile.
                           previewTimers[k] = previewDelay;
                           laneCountdown[k] = 100;
                        }
                     }

                     if (previewTimers[k] < 100) {
                        previewTimers[k]--;
                        if (previewTimers[k] < 0) {
                           // Preview over: the note launches into trail slot 0 at y 15 with zero
                           // speed, and the lane countdown reloads to 10, 15 or 20.
                           laneCountdown[k] = laneIntervals[k];
                           previewTimers[k] = 100;

                           // Trail slots run newest first; shifting drops the oldest of the four.
                           for (k2 = 3; k2 > 0; k2--) {
                              trailSpeed[k][k2] = trailSpeed[k][k2 - 1];
                              trailY[k][k2] = trailY[k][k2 - 1];
                              trailNote[k][k2] = trailNote[k][k2 - 1];
                           }

                           trailNote[k][0] = laneNote[k];
                           trailSpeed[k][0] = 0;
                           trailY[k][0] = 15;
                        }
                     }
                  }

                  int ai;
                  for (k = 0; k < 3; k++) {
                     for (k2 = 0; k2 < 4; k2++) {
                        trailSpeed[k][k2] += 2;
                        // trailSpeed holds the fall speed. It grows by 2 each tick,
                        // so n ticks after launch at y 15 a note sits at 15 + n(n+1). Only n = 16
                        // (y 287) falls inside the 276..300 catch window; n = 15 gives 255 and n =
                        // 17 gives 321. A steadily falling note is therefore tested against the
                        // player on a single tick.
                        trailY[k][k2] += trailSpeed[k][k2];
                        // The player counts as in a lane only within 5 px of its x. playerX moves
                        // 22 px per tick while lanes are 44 px apart, so at the midpoints (44, 88)
                        // nothing can be caught.
                        if (Math.abs(playerX - noteLaneX[k]) < 5 && trailY[k][k2] >= 276 && trailY[k][k2] <= 300) {
                           byte note = trailNote[k][k2];
                           byte found = 0;
                           ai = 0;

                           // remove the caught note from the queue, shifting the rest up
                           while (ai < noteQueue.length) {
                              if (found != 0) {
                                 noteQueue[ai - 1] = noteQueue[ai];
                              }

                              if (noteQueue[ai] == -1) {
                                 break;
                              }

                              if (found == 0 && noteQueue[ai] == note) {
                                 found = 1;
                                 // A correct catch shortens the preview delay by 3 ticks, clamped
                                 // to minPreviewDelay..maxPreviewDelay for the difficulty.
                                 previewDelay = (byte)Math.max(
                                    Math.min(previewDelay - 3, maxPreviewDelay[minigameDifficulty]), minPreviewDelay[minigameDifficulty]
                                 );
                                 noteCount--;
                                 dirty = true;
                                 playerSprite.setAnimation(1);
                              }

                              ai++;
                           }

                           if (found != 0) {
                              noteQueue[noteCount] = -1;
                           }

                           // A note that is not in the queue lengthens the preview delay by 3. An
                           // empty trail slot (-1) reaching the player also takes this path but
                           // costs no life.
                           if (found == 0) {
                              previewDelay = (byte)Math.max(
                                 Math.min(previewDelay + 3, maxPreviewDelay[minigameDifficulty]), minPreviewDelay[minigameDifficulty]
                              );
                              if (note >= 0) {
                                 livesLeft--;
                                 // While lives remain, a wrong catch replaces the whole queue with
                                 // startCount fresh notes. resetNotes sized the array to
                                 // startCount, so the refill fits.
                                 if (livesLeft > 0) {
                                    noteCount = startCount[minigameDifficulty];

                                    for (ai = 0; ai < noteCount; ai++) {
                                       noteQueue[ai] = (byte)random(0, 11);
                                    }
                                 }

                                 clearBackground = true;
                                 dirty = true;
                                 playerSprite.setAnimation(2);
                                 vibrate();
                              }
                           }
                        }

                        if (trailY[k][k2] > 215) {
                           break;
                        }
                     }
                  }

                  if ((keysPressed & 524304) != 0) {
                     if (laneIndex > 0) {
                        laneIndex--;
                     }
                  } else if ((keysPressed & 1048640) != 0 && laneIndex < 2) {
                     laneIndex++;
                  }

                  // With cheatEnabled set, key bit 1024 ends the round as a win at once, going
                  // straight to mode 4 without endNotesRound.
                  if (cheatEnabled && (keysHeld & 1024) != 0) {
                     winning = true;
                     notesPhase = 4;
                  }

                  if (playerX < noteLaneX[laneIndex]) {
                     playerX += 22;
                  } else if (playerX > noteLaneX[laneIndex]) {
                     playerX -= 22;
                  }

                  // The round is won when the queue empties and lost when lives run out. Mode 3
                  // lets the catch or hit animation finish before endNotesRound runs.
                  if (noteCount <= 0) {
                     winning = true;
                     notesPhase = 3;
                  } else if (livesLeft <= 0) {
                     winning = false;
                     notesPhase = 3;
                  }

                  if (playerSprite.isAnimationDone()) {
                     playerSprite.setAnimation(0);
                  }
                  break;
               }
               case 3:
                  if (playerSprite.isAnimationDone()) {
                     endNotesRound();
                  }
                  break;
               case 4:
                  this.playPendingSounds();
                  if ((keysPressed & 4227104) != 0) {
                     this.recordMinigameResult(2, winning);
                     if (startedFromMenu) {
                        dirty = true;
                        this.pushState(75);
                        break;
                     }

                     if (winning) {
                        this.popState();
                        if (winDialogId >= 0 && winDialogId != 206) {
                           dialogId = winDialogId;
                           this.pushState(51);
                           break;
                        }
                        break;
                     }

                     this.popState();
                     if (loseDialogId >= 0 && loseDialogId != 206) {
                        dialogId = loseDialogId;
                        this.pushState(51);
                        break;
                     }
                  }
                  break;
            }

            // The back key is ignored on the result screen. Elsewhere it stops the track and
            // pushes state 27.
            if (notesPhase != 4 && (keysPressed & KEY_BACK) != 0) {
               stopSound();
               this.pushState(27);
            }
            break;
         case 1:
            clipToSidebar = true;
            this.dispatchCommand(level - 1, 1);
            if (notesLoaded) {
               graphics.setClip(0, 0, 178, 302);
               graphics.setColor(2065407);
               graphics.fillRect(1, 1, 131, 37);
               graphics.setColor(545965);
               graphics.fillRect(1, 40, 132, 259);
               graphics.setColor(545965);
               // The queue panel is cleared and its notes repainted only when dirty. Between
               // repaints it keeps the last notes drawn.
               if (dirty) {
                  graphics.fillRect(133, 1, 44, 301);
               }

               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 177, 1);
               graphics.fillRect(1, 299, 179, 1);
               graphics.fillRect(1, 38, 131, 3);
               graphics.fillRect(0, 0, 1, 300);
               graphics.fillRect(177, 0, 1, 302);
               graphics.fillRect(132, 0, 3, 302);
               graphics.fillRect(130, 302, 48, 1);
               graphics.setClip(0, 0, 240, 320);
               int k = 185;

               // Lives are drawn right of the field from x 185 in 18 px steps.
               for (int j = 0; j < livesLeft; k += 18) {
                  lifeSprite.setPosition(k, 276);
                  lifeSprite.paint(graphics);
                  j++;
               }

               clearBackground = false;
               if (dirty) {
                  for (k = 0; k < noteCount; k++) {
                     noteSprite.setAnimation(noteQueue[k]);
                     noteSprite.setPosition(155, noteY[k]);
                     noteSprite.paint(graphics);
                  }

                  dirty = false;
               }

               String cs;
               switch (notesPhase) {
                  case 0:
                  case 1:
                     cs = this.getText(0, 57);
                     mainFont.drawWrappedText(graphics, cs, 67, 169, 124, 0, 0, 3);
                     // The prompt blinks, drawn on 2 of every 4 ticks, and only for the top state.
                     if ((animTick & 3) < 2 && level == stateDepth) {
                        cs = this.getText(0, 70);
                        mainFont.drawWrappedText(graphics, cs, 67, 295, 124, 0, 0, 33);
                     }
                     break;
                  case 2:
                     // Lane dividers use the white set above.
                     graphics.fillRect(45, 40, 1, 259);
                     graphics.fillRect(90, 40, 1, 259);

                     for (k = 0; k < 3; k++) {
                        // A lane's next note shows at the top only while its countdown is parked
                        // at 100, which is during the preview delay.
                        if (laneNote[k] >= 0 && laneNote[k] > -1 && laneCountdown[k] >= 100) {
                           noteSprite.setAnimation(laneNote[k]);
                           noteSprite.setPosition(noteLaneX[k], 19);
                           noteSprite.paint(graphics);
                        }
                     }

                     for (k = 0; k < 3; k++) {
                        for (int j = 0; j < 4; j++) {
                           // Drawing of a lane stops at the first trail entry past y 283; j = 4
                           // ends the loop.
                           if (trailY[k][j] <= 283) {
                              if (trailNote[k][j] > -1) {
                                 noteSprite.setAnimation(trailNote[k][j]);
                                 noteSprite.setPosition(noteLaneX[k], trailY[k][j]);
                                 noteSprite.paint(graphics);
                              }
                           } else {
                              j = 4;
                           }
                        }
                     }

                     playerSprite.setPosition(playerX, 288);
                     playerSprite.paint(graphics);
                     break;
                  case 3:
                     playerSprite.setPosition(playerX, 288);
                     playerSprite.paint(graphics);
                     break;
                  case 4:
                     String result = winning ? this.getText(0, 62) : this.getText(0, 63);
                     mainFont.drawString(graphics, result, 67, 169, 0, 3);
               }
            }

            if (level == stateDepth) {
               switch (notesPhase) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                     this.drawButtons(3, -1, 0);
                     break;
                  case 4:
                     dirty = true;
                     this.drawButtons(-1, 2, 0);
               }
            }
            break;
         case 2:
            // Init rebuilds the round, then clears notesLoaded, so updates push state 15 first.
            resetNotes();
            notesLoaded = false;
            pauseGame();
            fullRedraw = true;
            break;
         case 3:
            if (noteSprite != null) {
               noteSprite.release();
               noteSprite = null;
            }

            if (playerSprite != null) {
               playerSprite.release();
               playerSprite = null;
            }

            if (lifeSprite != null) {
               lifeSprite.release();
               lifeSprite = null;
            }

            resumeGame();
            noteQueue = null;
            noteY = null;
            noteSpeed = null;
            restoreUnitState(0);
            resetUnitVelocity(0);

            // Undoes the setFlag(65536, true) that resetNotes applied to sprites 1 to 8.
            for (int i = 0; i < 9; i++) {
               if (i != 0 && sprites[i] != null) {
                  sprites[i].setFlag(65536, false);
               }
            }
            break;
         case 4:
            pauseGame();
            // Forces a full repaint of the field and the queue panel.
            clearBackground = true;
            dirty = true;
      }
   }

   private static void resetNotes() {
      winFlag = false;
      loseFlag = false;
      // min of maxPreviewDelay with itself is maxPreviewDelay, so play starts at the longest preview: 15 ticks on
      // difficulty 0, 9 on 1.
      previewDelay = (byte)Math.max(Math.min(maxPreviewDelay[minigameDifficulty], maxPreviewDelay[minigameDifficulty]), minPreviewDelay[minigameDifficulty]);
      // These tables have two entries, so difficulty must be 0 or 1 here.
      noteCount = startCount[minigameDifficulty];
      // The queue arrays are sized once to startCount; removals and refills stay within that
      // length.
      noteQueue = new byte[noteCount];
      noteY = new int[noteCount];
      noteSpeed = new int[noteCount];
      // The highest-index note falls first. Every note starts 37 px, one slot height, above slot
      // 0.
      fallingFrom = noteCount - 1;

      int i;
      for (i = 0; i < noteCount; i++) {
         noteQueue[i] = (byte)random(0, 11);
         noteY[i] = -37;
      }

      for (i = 0; i < 3; i++) {
         previewTimers[i] = previewDelay;
         laneCountdown[i] = laneIntervals[i];
         laneNote[i] = -1;

         for (int j = 0; j < 4; j++) {
            trailNote[i][j] = -1;
         }
      }

      for (i = 0; i < 3; i++) {
         for (int j = 0; j < 4; j++) {
            trailSpeed[i][j] = trailY[i][j] = 0;
         }
      }

      winning = false;
      laneIndex = 1;
      playerX = noteLaneX[laneIndex];
      livesLeft = 2;
      clearBackground = true;
      dirty = true;
      decoyCount = random(minDecoys[minigameDifficulty], maxDecoys[minigameDifficulty]);

      for (i = 0; i < 9; i++) {
         if (i != 0 && sprites[i] != null) {
            sprites[i].setFlag(65536, true);
         }
      }

      saveUnitState(0);
      actorX[0] = 135;
      actorY[0] = 134;
      sprites[0].setAnimation(19);
      notesPhase = 0;
      tickDivider = 0;
   }

   private static boolean containsNote(final int note) {
      for (int i = 0; i < noteQueue.length; i++) {
         if (noteQueue[i] == note) {
            return true;
         }
      }

      return false;
   }

   private static void endNotesRound() {
      if (notesPhase == 0) {
         quitBeforeStart = true;
      }

      notesPhase = 4;
      if (winning) {
         winFlag = true;
         sprites[0].setAnimation(0);
      } else {
         loseFlag = true;
         sprites[0].setAnimation(26);
      }
   }

   private void handleAsteroidsEvent(final int event, final int level) {
      switch (event) {
         case 0:
            if (this.checkPause()) {
               return;
            }

            if (level == stateDepth) {
               if (!asteroidsLoaded) {
                  this.pushState(16);
                  return;
               }

               // asteroidsPhase: 0 intro, 1 play, 2 waits for hitFlash to reach 20 before
               // finishAsteroidsRound, 3 result, 4 bonus menu.
               if (asteroidsPhase == 0) {
                  if ((keysPressed & 4194336) != 0) {
                     this.setAsteroidsPhase(1);
                  }

                  if ((keysPressed & KEY_BACK) != 0) {
                     stopSound();
                     this.pushState(27);
                  }
               } else if (asteroidsPhase == 1) {
                  thrusting = (keysHeld & 262148) != 0;
                  turningLeft = (keysHeld & 524304) != 0;
                  turningRight = (keysHeld & 1048640) != 0;
                  fireRequested = (keysHeld & 4194336) != 0;
                  if ((keysPressed & KEY_BACK) != 0) {
                     stopSound();
                     this.pushState(27);
                  }

                  if (cheatEnabled && (keysPressed & 1024) != 0) {
                     minigamePassed = true;
                     showAsteroidsResult();
                  }

                  // Reaching the target opens the bonus menu once per game; difficulty 2 is
                  // excluded.
                  if (currentScore >= scoreThresholds[minigameDifficulty] && minigameDifficulty != 2 && !bonusMenuShown) {
                     menuCursors[stateDepth] = 0;
                     titleText = this.getText(0, 90);
                     menuItems = yesNoLabels;
                     this.setAsteroidsPhase(4);
                     bonusMenuShown = true;
                  }
               } else if (asteroidsPhase == 2) {
                  if (hitFlash >= 20) {
                     finishAsteroidsRound();
                  }
               } else if (asteroidsPhase == 3) {
                  if ((keysPressed & 4227104) != 0) {
                     this.recordMinigameResult(3, minigamePassed);
                     if (startedFromMenu) {
                        needsRedraw = true;
                        this.pushState(75);
                        return;
                     }

                     this.popState();
                     if (minigamePassed) {
                        if (winDialogId >= 0 && winDialogId != 206) {
                           dialogId = winDialogId;
                           this.pushState(51);
                           return;
                        }
                     } else if (loseDialogId >= 0 && loseDialogId != 206) {
                        dialogId = loseDialogId;
                        this.pushState(51);
                     }

                     return;
                  }
               } else if (asteroidsPhase == 4) {
                  int choice;
                  // Option 0 resumes play; option 1 restarts the stage with minigamePassed set.
                  if ((choice = handleMenuNav(menuItems.length, level, 262148, 2097408, -1)) == 0) {
                     this.setAsteroidsPhase(1);
                  } else if (choice == 1) {
                     minigamePassed = true;
                     showAsteroidsResult();
                  }
               }

               // Ship and bullets update in phases 1 and 2, asteroids in every phase except 0 and
               // 4. Collisions are tested only in phase 1.
               if (asteroidsPhase == 1 || asteroidsPhase == 2) {
                  updateShip();
                  updateBullets();
               }

               if (asteroidsPhase != 0 && asteroidsPhase != 4) {
                  moveAsteroids();
               }

               if (asteroidsPhase == 1) {
                  checkBulletHits();
                  checkShipCollision();
               }

               // alternate the HUD between target score and best score
               if (minigameDifficulty != 2) {
                  // The HUD toggles every 51 ticks as blinkTimer runs from 50 down to -1.
                  blinkTimer--;
                  if (blinkTimer < 0) {
                     showTargetScore = !showTargetScore;
                     dirtyHud = true;
                     blinkTimer = 50;
                  }
               }
            }
            break;
         case 1:
            if (!asteroidsLoaded) {
               return;
            }

            // The static panel and title are painted only on a full redraw. The score box below is
            // cleared and repainted every frame.
            if (needsRedraw) {
               asteroidsPanel.setAnimation(1);
               asteroidsPanel.setPosition(0, 122);
               asteroidsPanel.paint(graphics);
               asteroidsPanel.setAnimation(0);
               asteroidsPanel.setPosition(0, 0);
               asteroidsPanel.paint(graphics);
               graphics.setColor(0);
               graphics.fillRect(14, 16, 212, 16);
               mainFont.drawString(graphics, this.getText(0, 80), 17, 22, 0, 0);
            }

            graphics.setColor(0);
            graphics.fillRect(57, 19, 68, 20);
            String scoreText = "" + currentScore;
            mainFont.drawString(graphics, scoreText, 57, 22, 0, 0);
            // The target/best box is repainted only after a toggle or on a full redraw.
            if (needsRedraw || dirtyHud) {
               graphics.setColor(0);
               graphics.fillRect(125, 18, 101, 22);
               if (showTargetScore) {
                  String targetText = this.getText(0, 86) + scoreThresholds[minigameDifficulty];
                  mainFont.drawString(graphics, targetText, 125, 22, 0, 0);
               } else {
                  String bestText = this.getText(0, 81) + bestScore;
                  mainFont.drawString(graphics, bestText, 125, 22, 0, 0);
               }
            }

            dirtyHud = false;
            needsRedraw = false;
            graphics.setClip(14, 32, 212, 270);
            graphics.setColor(0);
            graphics.fillRect(14, 32, 212, 270);
            // Asteroids, bullets and the ship draw relative to the field origin (14, 32). The
            // translate is undone before the clip is reset.
            graphics.translate(14, 32);
            if (asteroidsPhase != 0) {
               drawAsteroids(graphics);
               drawBullets(graphics);
            }

            if (asteroidsPhase == 1 || asteroidsPhase == 2) {
               drawShip(graphics);
            }

            graphics.translate(-14, -32);
            graphics.setClip(0, 0, 240, 320);
            if (asteroidsPhase == 0) {
               mainFont.drawWrappedText(graphics, this.getText(0, 84), 120, 142, 208, 0, 0, 33);
               if (minigameDifficulty != 2) {
                  String label = this.getText(0, 85);
                  String target = "" + scoreThresholds[minigameDifficulty];
                  int labelWidth = mainFont.stringWidth(label);
                  // + binds tighter than >>, so label and number are centred together on x 120.
                  // Widths 80 and 40 give left 60.
                  int left = 120 - (labelWidth + fontSprite.stringWidth(target) >> 1);
                  mainFont.drawString(graphics, label, left, 160, 0, 0);
                  fontSprite.drawString(graphics, target, left + labelWidth, 160, 0, 0);
               }

               mainFont.drawString(graphics, this.getText(0, 70), 120, 178, 0, 1);
            } else if (asteroidsPhase == 3) {
               mainFont.drawString(graphics, this.getText(0, 82), 120, 173, 0, 1);
               if (minigameDifficulty != 2) {
                  String result = this.getText(0, minigamePassed ? 62 : 63);
                  mainFont.drawString(graphics, result, 120, 135, 0, 1);
               }

               if (newHighScore) {
                  mainFont.drawString(graphics, this.getText(0, 83), 120, 154, 0, 1);
               }
            } else if (asteroidsPhase == 4) {
               drawMenu();
               drawButtons(-1, 2, 0);
            }

            if (level == stateDepth) {
               switch (asteroidsPhase) {
                  case 0:
                  case 1:
                     drawSoftKeys(3, -1);
                     break;
                  case 3:
                     drawSoftKeys(-1, 2);
               }
            }
            break;
         case 2:
            asteroidsLoaded = false;
            resetAsteroids();
            stopSound();
            break;
         case 3:
            if (asteroidsPanel != null) {
               asteroidsPanel.release();
               asteroidsPanel = null;
            }

            asteroidX = null;
            asteroidY = null;
            asteroidRadius = null;
            asteroidAngle = null;
            asteroidVelX = null;
            asteroidVelY = null;
            explodeFrame = null;
            asteroidTier = null;
            asteroidShape = (int[][])null;
            asteroidVertexCount = null;
            bulletX = null;
            bulletY = null;
            bulletAngle = null;
            bulletActive = null;
            break;
         case 4:
            // Marks the static panel and title for a full repaint.
            needsRedraw = true;
      }
   }

	/* reset to start a new game */
	private static void resetAsteroids() {
		winFlag = false;
		loseFlag = false;
		shipX = 491520;
		shipY = 655360;
		shipAngle = 0;
		shipVelX = 0;
		shipVelY = 0;
		hitFlash = 0;
		turningLeft = false;
		turningRight = false;
		thrusting = false;
		bonusMenuShown = false;
		minigamePassed = false;
		asteroidCount = 0;
		waveSize = 3;
		// The arrays must exist, and asteroidCount must be 0, before spawnInitialAsteroids runs,
		// because spawnAsteroid writes into them and increments the count.
		asteroidX = new int[20];
		asteroidY = new int[20];
		asteroidRadius = new int[20];
		asteroidAngle = new int[20];
		asteroidVelX = new int[20];
		asteroidVelY = new int[20];
		explodeFrame = new int[20];
		asteroidTier = new byte[20];
		asteroidShape = new int[20][];
		asteroidVertexCount = new int[20];
		bulletX = new int[15];
		bulletY = new int[15];
		bulletAngle = new int[15];
		bulletActive = new boolean[15];
		spawnInitialAsteroids(waveSize);
		for (int n = 0; n < bulletActive.length; n++) {
			bulletActive[n] = false;
		}
		fireCooldown = 4;
		currentScore = 0;
		newHighScore = false;
		blinkTimer = 50;
		showTargetScore = false;
		needsRedraw = true;
		dirtyHud = true;
		setAsteroidsPhase(STATE_GAMESTART);
	}

	/* spawn one asteroid into a free slot */
	private static void spawnAsteroid(int x, int y, int radius, int vx, int vy,
			int tier) {

		// A zero radius marks a free slot. When all 20 slots are taken, the asteroid is silently
		// not spawned and the count is left unchanged.
		for (int n = 0; n < 20; n++) {
			if (asteroidRadius[n] == 0) {
				asteroidCount++;
				asteroidX[n] = x;
				asteroidY[n] = y;
				asteroidRadius[n] = radius;

				// keep a minimum speed along the weaker axis
				if (vx * vx + vy * vy < 1024 * 1024) {
					if (Math.abs(vx) < Math.abs(vy)) {
						vx = (vx == 0 ? 1024 : 1024 * (vx / Math.abs(vx)));
					} else {
						vy = (vy == 0 ? 1024 : 1024 * (vy / Math.abs(vy)));
					}
				}

				// tierScale damps speed by tier: tier 0 moves at 50% and tiers 1 and 2 at 80%.
				vx = vx * tierScale[tier] / 100;
				vy = vy * tierScale[tier] / 100;
				asteroidVelX[n] = vx;
				asteroidVelY[n] = vy;
				explodeFrame[n] = 0;
				asteroidTier[n] = (byte) tier;

				asteroidShape[n] = new int[8];
				asteroidVertexCount[n] = 0;

				// random outline: vertex angles grow until the circle is closed
				for (int i = 1; i < 8; i++) {
					int deltaAngle = random(30, 90);
					asteroidShape[n][i] = asteroidShape[n][i - 1] + deltaAngle;
					if (asteroidShape[n][i] > 330) {
						if (asteroidShape[n][i] < 360) {
							asteroidVertexCount[n] = i + 1;
						} else {
							asteroidVertexCount[n] = i;
						}
						break;
					}
				}

				if (asteroidVertexCount[n] == 0) {
					asteroidVertexCount[n] = 8;
				}

				return;
			}
		}
	}

	/* draw all active asteroids */
	private static void drawAsteroids(Graphics g) {
		for (int n = 0; n < 20; n++) {
			if (asteroidRadius[n] <= 0) {
				continue;
			}

			if (explodeFrame[n] == 0) {
				g.setColor(0xFFFFFF);
				int scaledRadius = asteroidRadius[n] >> 12;
				int vertexCount = asteroidVertexCount[n];

				for (int i = 0; i < vertexCount; i++) {
					g.drawLine(
							(asteroidX[n]
									+ scaledRadius * cosDegrees(asteroidShape[n][i])) >> 12,
							(asteroidY[n]
									+ scaledRadius * cosDegrees(90 - asteroidShape[n][i])) >> 12,
							(asteroidX[n]
									+ scaledRadius * cosDegrees(asteroidShape[n][(i + 1)
											% vertexCount])) >> 12,
							(asteroidY[n]
									+ scaledRadius * cosDegrees(90 - asteroidShape[n][(i + 1)
											% vertexCount])) >> 12);

				}

				continue;
			}

			// 522240 is 255 * 2048, so the fade reaches about zero when explodeFrame is twice the
			// pixel radius, the frame on which moveAsteroids frees the slot. For a 15 px asteroid,
			// frame 29 gives 255 - 29 * 8 = 23. The radius is always positive here, so the
			// division is safe.
			int fade = 255 - explodeFrame[n] * (522240 / asteroidRadius[n]);
			g.setColor(fade, fade, fade);

			int currentAngle = asteroidAngle[n];
			int radius = (asteroidRadius[n] >> 12) + explodeFrame[n];
			int splinterAngle = explodeFrame[n] * 360 / 15;

			// four spinning triangular splinters flying outwards
			for (int s = 0; s < 4; s++) {
				int cx = (asteroidX[n]
						+ radius * cosDegrees(currentAngle)) >> 12;
				int cy = (asteroidY[n]
						+ radius * cosDegrees(90 - currentAngle)) >> 12;

				int ax1 = (4 * cosDegrees(splinterAngle)) >> 12;
				int ay1 = (4 * cosDegrees(90 - splinterAngle)) >> 12;
				int ax2 = (4 * cosDegrees(120 + splinterAngle)) >> 12;
				int ay2 = (4 * cosDegrees(210 - splinterAngle)) >> 12;
				int ax3 = (4 * cosDegrees(240 + splinterAngle)) >> 12;
				int ay3 = (4 * cosDegrees(330 - splinterAngle)) >> 12;

				g.drawLine(cx + ax1, cy + ay1, cx + ax2, cy + ay2);
				g.drawLine(cx + ax2, cy + ay2, cx + ax3, cy + ay3);
				g.drawLine(cx + ax3, cy + ay3, cx + ax1, cy + ay1);

				currentAngle += 90;
				splinterAngle += 90;
			}
		}
	}

	/* advance asteroid physics each frame */
	private static void moveAsteroids() {
		for (int n = 0; n < 20; n++) {
			if (asteroidRadius[n] <= 0) {
				continue;
			}

			asteroidX[n] += asteroidVelX[n];
			asteroidY[n] += asteroidVelY[n];
			// wrap around the playfield (fixed point, 12 fraction bits)
			asteroidX[n] = (asteroidX[n] + 868352) % 868352;
			asteroidY[n] = (asteroidY[n] + 1105920) % 1105920;

			if (explodeFrame[n] > 0) {
				// The explosion starts at 1 and steps by 2, so it lasts about radius-in-pixels
				// frames. asteroidCount drops only here, so the next wave waits until every
				// explosion has finished.
				if (explodeFrame[n] >= (asteroidRadius[n] >> 12) << 1) {
					asteroidRadius[n] = 0;
					asteroidCount--;
				} else {
					explodeFrame[n] += 2;
				}
			}
		}
	}

	/* check bullet vs asteroid hits */
	private static void checkBulletHits() {
		for (int ai = 0; ai < 20; ai++) {
			if (asteroidRadius[ai] <= 0 || explodeFrame[ai] != 0) {
				continue;
			}

			for (int bi = 0; bi < 15; bi++) {
				long dx = asteroidX[ai] - bulletX[bi];
				long dy = asteroidY[ai] - bulletY[bi];
				long radius = asteroidRadius[ai];

				// Squared fixed-point distances do not fit in an int; a 15 px radius is 61440, and
				// its square is about 3.7e9. The comparison is therefore done in long.
				if (bulletActive[bi] && radius * radius > dx * dx + dy * dy) {
					explodeFrame[ai] = 1;

					// split into two smaller asteroids
					if (asteroidTier[ai] > 0) {
						long childRadius = radius >> 1;
						int cx = asteroidX[ai];
						int cy = asteroidY[ai];
						// This speed is 1.5 times the child's pixel radius, and it divides the
						// random velocity, so smaller children fly faster. Tier 2 halves to 7 px,
						// giving speed 10; tier 1 halves to 3 px, giving speed 4. Tier 0 never
						// splits, so the divisor is never zero.
						int speed = (int) (3L * (childRadius >> 12) / 2);
						int mass = 15;
						int range = 7;
						spawnAsteroid(cx, cy, (int) childRadius,
								((random(0, mass) - range) << 12) / speed
										* 2,
								((random(0, mass) - range) << 12) / speed
										* 2,
								asteroidTier[ai] - 1);
						spawnAsteroid(cx, cy, (int) childRadius,
								((random(0, mass) - range) << 12) / speed
										* 2,
								((random(0, mass) - range) << 12) / speed
										* 2,
								asteroidTier[ai] - 1);
					}

					bulletActive[bi] = false;
					byte tierByte = asteroidTier[ai];
					// tierScores is indexed by tier, so tiers must stay in 0..2. Tier 2 scores
					// 200 and tier 0 scores 400.
					updateScore(currentScore
							+ tierScores[tierByte]);

					playSound(19, false);
					break;
				}
			}
		}

		if (asteroidCount == 0) {
			waveSize++;
			// The cap matches the 20 asteroid slots. At high counts, split children are dropped
			// once the slots run out.
			if (waveSize > 20) {
				waveSize = 20;
			}
			spawnInitialAsteroids(waveSize);
		}
	}

	/* fire bullets and move active ones */
	private static void updateBullets() {
		fireCooldown--;
		// The cooldown counts down every frame, so a shot fires at most every 5 frames. If no
		// bullet slot is free, the cooldown still resets and fireRequested stays set.
		if (fireRequested && fireCooldown < 0) {
			for (int n = 0; n < 15; n++) {
				if (!bulletActive[n]) {
					bulletX[n] = shipX + cosDegrees(shipAngle) * 14;
					bulletY[n] = shipY + cosDegrees(90 - shipAngle) * 14;
					bulletAngle[n] = shipAngle;
					bulletActive[n] = true;
					fireRequested = false;
					break;
				}
			}
			fireCooldown = 4;
		}

		for (int n = 0; n < 15; n++) {
			if (!bulletActive[n]) {
				continue;
			}

			bulletX[n] += cosDegrees(bulletAngle[n]) * 4;
			bulletY[n] += cosDegrees(90 - bulletAngle[n]) * 4;

			int x = bulletX[n] >> 12;
			int y = bulletY[n] >> 12;

			// Unlike asteroids, bullets do not wrap; they are removed once they leave the screen.
			if (x < 0 || x > SCREENWIDTH || y < 0 || y > 320) {
				bulletActive[n] = false;
			}
		}
	}

	/* draw active bullets */
	private static void drawBullets(Graphics g) {
		for (int n = 0; n < 15; n++) {
			if (!bulletActive[n]) {
				continue;
			}

			int x = bulletX[n] >> 12;
			int y = bulletY[n] >> 12;

			g.setColor(0xFF << 8);
			g.drawLine(x - 1, y, x + 1, y);
			g.drawLine(x, y - 1, x, y + 1);
		}
	}

	/* update ship movement and input response */
	private static void updateShip() {
		if (turningRight) {
			shipAngle = (shipAngle + 12) % 360;
		}
		if (turningLeft) {
			// Adding 360 before % keeps the heading in 0..359 when it turns past zero.
			shipAngle = (shipAngle + 360 - 12) % 360;
		}

		if (thrusting) {
			shipVelX += 30 * cosDegrees(shipAngle) / 100;
			shipVelY += 30 * cosDegrees(90 - shipAngle) / 100;

			// A clamp of 32768 is 8 px per frame on each axis.
			if (shipVelX > 32768) {
				shipVelX = 32768;
			} else if (shipVelX < -32768) {
				shipVelX = -32768;
			}
			if (shipVelY > 32768) {
				shipVelY = 32768;
			} else if (shipVelY < -32768) {
				shipVelY = -32768;
			}
		} else {
			// friction slows the ship down when not thrusting
			if (shipVelX > 0) {
				// 655 is about 0.16 px per frame. The velocity is clamped at zero so it cannot
				// oscillate around zero.
				shipVelX -= 655;
				if (shipVelX < 0) {
					shipVelX = 0;
				}
			} else if (shipVelX < 0) {
				shipVelX += 655;
				if (shipVelX > 0) {
					shipVelX = 0;
				}
			}

			if (shipVelY > 0) {
				shipVelY -= 655;
				if (shipVelY < 0) {
					shipVelY = 0;
				}
			} else if (shipVelY < 0) {
				shipVelY += 655;
				if (shipVelY > 0) {
					shipVelY = 0;
				}
			}
		}

		shipX = (shipX + shipVelX + 868352) % 868352;
		shipY = (shipY + shipVelY + 1105920) % 1105920;
	}

	/* draw ship and collision flash */
	private static void drawShip(Graphics g) {
		int frontX = (shipX + cosDegrees(shipAngle) * 14) >> 12;
		int frontY = (shipY + cosDegrees(90 - shipAngle) * 14) >> 12;
		int leftX = (shipX + cosDegrees(shipAngle + 180 - 30) * 14) >> 12;
		int leftY = (shipY + cosDegrees(90 - (shipAngle + 180 - 30)) * 14) >> 12;
		int rightX = (shipX + cosDegrees(shipAngle + 180 + 30) * 14) >> 12;
		int rightY = (shipY + cosDegrees(90 - (shipAngle + 180 + 30)) * 14) >> 12;

		if (hitFlash == 0) {
			g.setColor(0x00FF00);
			g.drawLine(frontX, frontY, leftX, leftY);
			g.drawLine(leftX, leftY, rightX, rightY);
			g.drawLine(rightX, rightY, frontX, frontY);
		} else if (hitFlash < 20) {
			int intensity = 255 * (20 - hitFlash) / 20;
			g.setColor(intensity << 8);

			g.drawLine(frontX + random(0, hitFlash) - hitFlash / 2, frontY
					+ random(0, hitFlash) - hitFlash / 2, leftX
					+ random(0, hitFlash) - hitFlash / 2, leftY
					+ random(0, hitFlash) - hitFlash / 2);
			g.drawLine(leftX + random(0, hitFlash) - hitFlash / 2, leftY
					+ random(0, hitFlash) - hitFlash / 2, rightX
					+ random(0, hitFlash) - hitFlash / 2, rightY
					+ random(0, hitFlash) - hitFlash / 2);
			g.drawLine(rightX + random(0, hitFlash) - hitFlash / 2, rightY
					+ random(0, hitFlash) - hitFlash / 2, frontX
					+ random(0, hitFlash) - hitFlash / 2, frontY
					+ random(0, hitFlash) - hitFlash / 2);

			hitFlash++;
		}

		if (hitFlash == 0 && thrusting) {
			g.setColor(0x00FF00);

			// Two exhaust lines are drawn at 10 degrees either side of the tail, from 14 px to
			// 17.5 px behind the centre.
			g.drawLine(
					((shipX + cosDegrees(shipAngle + 180 - 10) * 14) >> 12),
					((shipY + cosDegrees(90 - (shipAngle + 180 - 10)) * 14) >> 12),
					((shipX + cosDegrees(shipAngle + 180 - 10) * 14 * 5 / 4) >> 12),
					((shipY + cosDegrees(90 - (shipAngle + 180 - 10)) * 14 * 5 / 4) >> 12));

			g.drawLine(
					((shipX + cosDegrees(shipAngle + 180 + 10) * 14) >> 12),
					((shipY + cosDegrees(90 - (shipAngle + 180 + 10)) * 14) >> 12),
					((shipX + cosDegrees(shipAngle + 180 + 10) * 14 * 5 / 4) >> 12),
					((shipY + cosDegrees(90 - (shipAngle + 180 + 10)) * 14 * 5 / 4) >> 12));
		}
	}

	/* check ship collision with asteroids */
	private static void checkShipCollision() {
		for (int n = 0; n < 20; n++) {
			if (asteroidRadius[n] <= 0 || explodeFrame[n] != 0) {
				continue;
			}

			// distances from the asteroid to the nose, the two rear corners and the centre of the ship
			long frontDx = asteroidX[n] - (shipX + cosDegrees(shipAngle) * 14);
			long frontDy = asteroidY[n] - (shipY + cosDegrees(90 - shipAngle) * 14);
			long leftDx = asteroidX[n] - (shipX + cosDegrees(shipAngle + 180 - 30) * 14);
			long leftDy = asteroidY[n] - (shipY + cosDegrees(90 - (shipAngle + 180 - 30)) * 14);
			long rightDx = asteroidX[n] - (shipX + cosDegrees(shipAngle + 180 + 30) * 14);
			long rightDy = asteroidY[n] - (shipY + cosDegrees(90 - (shipAngle + 180 + 30)) * 14);
			long centreDx = asteroidX[n] - shipX;
			long centreDy = asteroidY[n] - shipY;
			long radius = asteroidRadius[n];
			// The centre test adds 6 * 4 * 1024 = 24576, which is 6 px of ship body on top of the
			// asteroid radius.
			long centreRadius = asteroidRadius[n] + 6 * 4 * 1024;

			// Collisions only count while hitFlash is 0, so one hit starts the flash and later
			// asteroids pass through the wreck.
			boolean hitCombat = hitFlash == 0
					&& (centreRadius * centreRadius > centreDx * centreDx + centreDy * centreDy
							|| radius * radius > frontDx * frontDx + frontDy * frontDy
							|| radius * radius > leftDx * leftDx + leftDy * leftDy
							|| radius * radius > rightDx * rightDx + rightDy * rightDy);

			if (!hitCombat) {
				continue;
			}

			explodeFrame[n] = 1;
			asteroidAngle[n] = random(0, 360);

			long hitRadius = asteroidRadius[n];

			if (hitFlash == 0 && asteroidTier[n] > 0) {
				long childRadius = hitRadius >> 1;
				int cx = asteroidX[n];
				int cy = asteroidY[n];
				int speed = (int) (3L * (childRadius >> 12) / 2);
				int mass = 15;
				int range = 7;
				// Asteroids hit by the ship spawn children that move at 3 times the step used for
				// bullet splits, where the factor is 2.
				spawnAsteroid(cx, cy, (int) childRadius,
						((random(0, mass) - range) << 12) / speed * 3,
						((random(0, mass) - range) << 12) / speed * 3,
						asteroidTier[n] - 1);
				spawnAsteroid(cx, cy, (int) childRadius,
						((random(0, mass) - range) << 12) / speed * 3,
						((random(0, mass) - range) << 12) / speed * 3,
						asteroidTier[n] - 1);
			}

			hitFlash++;
			setAsteroidsPhase(2);
		}
	}

	/* update score and best score */
	private static void updateScore(int score) {
		// Scores only change while asteroidsPhase is 1.
		if (asteroidsPhase == 1) {
			currentScore = score;

			if (currentScore > bestScore) {
				bestScore = currentScore;
				newHighScore = true;
				dirtyHud = true;
			}
		}
	}

	private static void setAsteroidsPhase(int newState) {
		asteroidsPhase = newState;
		needsRedraw = true;
	}

	/* end the round and play the result sound */
	private static void showAsteroidsResult() {
		setAsteroidsPhase(3);

		// On difficulty 2 the result sound depends on a new high score; otherwise it depends on
		// minigamePassed.
		if (minigameDifficulty != 2) {
			if (minigamePassed) {
				playSound(9, true);
			} else {
				playSound(14, true);
			}
		} else {
			if (newHighScore) {
				playSound(9, true);
			} else {
				playSound(14, true);
			}
		}

		for (int n = 0; n < 15; n++) {
			bulletActive[n] = false;
		}
	}

	/* spawn initial asteroids at random edge positions */
	private static void spawnInitialAsteroids(int count) {
		for (int n = 0; n < count; n++) {
			// Spawns happen within 35 px of the left edge, mirrored to the right half the time.
			// Swapping x and y then moves half of them to the top or bottom.
			int x = random(0, 35);
			int y = random(0, 212);
			if (random(0, 100) < 50) {
				x = 212 - x;
			}

			int axis = random(0, 100);
			int nx, ny;
			if (axis < 50) {
				nx = x;
				ny = y;
			} else {
				nx = y;
				ny = x;
			}

			// aim towards the middle of the playfield
			spawnAsteroid(nx << 12, ny << 12, 60 * 1024,
					((106 - nx) << 12) / 212 * 3,
					((106 - ny) << 12) / 212 * 3, 2);
		}
	}

	/* finish the round and decide whether the target score was reached */
	private static void finishAsteroidsRound() {
		if (asteroidsPhase == 0) {
			quitBeforeStart = true;
		}

		// Difficulty 2 always counts as passed. A round already marked passed stays
		// passed.
		if (!minigamePassed && minigameDifficulty != 2
				&& currentScore < scoreThresholds[minigameDifficulty]) {
			minigamePassed = false;
		} else {
			minigamePassed = true;
		}

		showAsteroidsResult();
	}

    /**
     * State 0 advances one tick, 1 paints, 2 sets up on entry, 3 releases on exit, and 4 pauses
     * and forces a header repaint. mode is compared with stateDepth to tell whether this screen is
     * on top.
     */
    private void handleMemoryEvent(int event, int level) {
        if (event == 0) {
            if (checkPause()) return;
            if (level != stateDepth && exitPending && memoryLoaded) { dispatchCommand(level - 1, 0); exitPending = false; }
            if (level == stateDepth) {
                if (redrawBackground) dispatchCommand(level - 1, 0);
                // Until memoryLoaded is set, each tick only pushes state 17 and returns.
                if (!memoryLoaded) { pushState(17); return; }
                if (memoryPhase != 3) redrawBackground = true;
                // Stage 0 waits for the start key, 1 plays back, 3 takes input, 4 pauses on the
                // result and 5 shows the outcome.
                switch (memoryPhase) {
                    case 0:
                        if ((keysPressed & 0x400020) != 0) memoryPhase = 1;
                        break;
                    case 1:
                        animStep++;
                        // With cheatEnabled set, key bit 0x400 ends the stage as cleared.
                        if (cheatEnabled && (keysPressed & 0x400) != 0) { stageCleared = true; finishMemory(); }
                        // Playback gives each note 12 ticks, so a 4-note track plays for 48 ticks
                        // before input opens.
                        if (animStep == trackLength * 12) { memoryPhase = 3; animStep = stepIndex = 0; }
                        break;
                    case 3:
                        animStep++;
                        if (stepIndex < trackLength) {
                            int note = trackNotes[stepIndex];
                            if ((keysPressed & (1 << note)) != 0) { hitTally++; noteHit[stepIndex] = true; }
                            // Keys are bits 0 to 9, one per note. Any of them ends this step, and
                            // the lowest pressed bit is what gets shown for it.
                            if ((keysPressed & 1023) != 0) {
                                // index of the lowest key bit pressed
                                int j = 0, k = keysPressed;
                                while ((k & 1) == 0) { j++; k >>= 1; }
                                enteredNotes[stepIndex] = (byte) (0 + j);
                                stepIndex++;
                            }
                        }
                        // A round ends when all notes are entered, or as soon as one entry misses,
                        // since hitTally then lags stepIndex. Only a fully correct round adds to
                        // hitCount.
                        if (stepIndex >= trackLength || hitTally < stepIndex) {
                            if (hitTally == trackLength) ++hitCount; else vibrate();
                            ++memoryPhase;
                            activeSprite.restart();
                            sprites[0].restart();
                            hitTally = animStep = 0;
                            if (stepIndex > trackLength) stepIndex = trackLength;
                        }
                        if (cheatEnabled && (keysPressed & 0x400) != 0) { stageCleared = true; finishMemory(); }
                        break;
                    case 4:
                        animStep++;
                        // After a 20-tick pause the next round replays the same stored notes with
                        // one more.
                        if (animStep == 20) {
                            memoryPhase = 1;
                            animStep = 0;
                            attemptCount++;
                            int i = 0;
                            while (i < trackLength) { noteHit[i] = false; i++; }
                            stepIndex = 0;
                            // trackLength starts at 3 or 4 and grows each round. It must stay
                            // within the six slots allocated in initMemoryNotes.
                            trackLength++;
                            // At the round limit both counters are wound back one, so the header
                            // shows 3/3 rather than 4/3.
                            if (attemptCount >= roundLimits[minigameDifficulty]) {
                                attemptCount = roundLimits[minigameDifficulty] - 1;
                                trackLength--;
                                finishMemory();
                                break;
                            }
                            // A failed round leaves hitCount below attemptCount and ends the
                            // stage. attemptCount is wound back for the same display reason.
                            if (hitCount < attemptCount) { finishMemory(); --attemptCount; }
                        }
                        break;
                    case 5:
                        playPendingSounds();
                        if ((keysPressed & 0x408020) != 0) leaveMemoryGame();
                        break;
                    default:
                        break;
                }
                // Key bit 0x4000 stops the track and opens state 27 in every stage except the
                // outcome stage.
                if (memoryPhase != 5 && (keysPressed & KEY_BACK) != 0) { stopSound(); pushState(27); return; }
            }
        } else if (event == 1) {
            int savedIdx;
            if (memoryLoaded) {
                dispatchCommand(level - 1, 1);
                if (stateDepth == level) graphics.setClip(0, 167, 240, 153);
                graphics.setColor(545965); graphics.fillRect(0, 234, 240, 65);
                graphics.setColor(16777215);
                graphics.fillRect(0, 213, 240, 1);
                graphics.fillRect(0, 232, 240, 2);
                graphics.fillRect(0, 299, 240, 1);

                // redrawHeader here forces the header strip to repaint. It is cleared after every
                // paint, so the strip is redrawn only when a shown count changes or a handler
                // forces it.
                if (hitCount != shownHits) redrawHeader = true;
                if (attemptCount != shownAttempts) redrawHeader = true;
                if (redrawHeader) {
                    graphics.setColor(2065407); graphics.fillRect(0, 214, 240, 18);
                    mainFont.drawString(graphics, getText(0, 65) + hitCount, 10, 221, 0, 0);
                    String hitStr = getText(0, 66) + roundLimits[minigameDifficulty];
                    mainFont.drawString(graphics, hitStr, 120, 221, 0, 1);
                    String attStr = getText(0, 68) + (attemptCount + 1) + "/" + roundLimits[minigameDifficulty];
                    mainFont.drawString(graphics, attStr, 230, 221, 0, 8);
                    shownHits = hitCount;
                    shownAttempts = attemptCount;
                }
                redrawHeader = false;

                int fi;
                switch (memoryPhase) {
                    case 0: {
                        String str = getText(0, 59);
                        mainFont.drawWrappedText(graphics, str, 120, 259, 224, 35, 14, 3);
                        int px = 120, py = 291;
                        if ((animTick & 3) < 2 && level == stateDepth) {
                            mainFont.drawWrappedText(graphics, getText(0, 70), px, py, 224, 0, 0, 33);
                        }
                        break;
                    }
                    case 1:
                    case 3:
                    case 4: {
                        if (memoryPhase == 1) mainFont.drawWrappedText(graphics, getText(0, 59), 120, 242, 224, 35, 14, 17);
                        else if (memoryPhase == 3) mainFont.drawWrappedText(graphics, getText(0, 60), 120, 242, 224, 35, 14, 17);
                        // Centres the notes 25 px apart on x 120. For trackLength 4 this gives 120
                        // - 75 / 2 = 83, so the notes sit at 83, 108, 133 and 158.
                        int startX = 120 - (25 * (trackLength - 1) >> 1);
                        fi = 0;
                        int enteredCount = 0;
                        savedIdx = 0;
                        if (memoryPhase == 1) {
                            // Playback shows only the current note, in its own slot. It blanks for
                            // the last 2 of its 12 ticks so repeated notes read as separate.
                            int sj = animStep / 12 + 1;
                            if (sj > trackLength) sj = trackLength;
                            fi = sj;
                            savedIdx = sj - 1;
                            startX += 25 * savedIdx;
                        } else if (memoryPhase == 3) {
                            enteredCount = stepIndex;
                            if (enteredCount >= trackLength) enteredCount = trackLength;
                            fi = trackLength;
                        } else {
                            fi = stepIndex;
                        }
                        // Each note sets its own clip, so the caller's clip is saved here and
                        // restored after.
                        int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
                        boolean draw = memoryPhase == 3 || (memoryPhase == 4 && (animTick & 3) < 2) || (memoryPhase == 1 && (animStep % 12) < 10);
                        if (draw) {
                            for (int nPos = savedIdx; nPos < fi; nPos++, startX += 25) {
                                graphics.setClip(0, 232, 240, 68);
                                byte noteIdx = trackNotes[nPos];
                                // Slots not yet entered show animation 10, one past the note range
                                // 0 to 9. Entered slots show what was pressed.
                                if (memoryPhase == 3 && nPos >= enteredCount) noteIdx = 10;
                                else if (memoryPhase == 3 || memoryPhase == 4) noteIdx = enteredNotes[nPos];
                                minigameIconSprite.setAnimation(noteIdx);
                                // Palette 1 marks entered notes that missed. Playback, hits and
                                // empty slots use palette 0.
                                if (memoryPhase == 1 || noteHit[nPos] || (memoryPhase == 3 && nPos >= enteredCount)) minigameIconSprite.sheet.palette = 0;
                                else minigameIconSprite.sheet.palette = 1;
                                minigameIconSprite.setPosition(startX, 266);
                                minigameIconSprite.paint(graphics);
                            }
                        }
                        int px = memoryPhase == 3 ? enteredCount : fi;
                        if (memoryPhase != 1 && px > 0) {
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
                        String str = stageCleared ? getText(0, 62) : getText(0, 63);
                        mainFont.drawString(graphics, str, 120, 266, 0, 3);
                        break;
                    }
                    default:
                        break;
                }
            }
            fillStatusBar(0);
            if (level == stateDepth) {
                graphics.setClip(0, 0, 240, 320);
                if (memoryPhase == 5) drawSoftKeys(-1, 2);
                else drawSoftKeys(3, -1);
            }
        } else if (event == 2) {
            memoryLoaded = false;
            resetMemory();
            pauseGame();
            resetKeys();
        } else if (event == 3) {
            // The arrays are rebuilt on the next entry through resetMemory.
            if (minigameIconSprite != null) { minigameIconSprite.release(); minigameIconSprite = null; }
            resumeGame();
            trackNotes = null; enteredNotes = null; noteHit = null;
            restoreUnitState(0); resetUnitVelocity(0);
        } else if (event == 4) {
            pauseGame();
            redrawHeader = redrawBackground = true;
        }
    }

    private static void resetMemory() {
        winFlag = loseFlag = false;
        hitCount = hitTally = attemptCount = 0;
        stageCleared = false;
        animStep = 0;
        scrollX = 1;
        stepIndex = 0;
        initMemoryNotes();
        memoryPhase = 0;
        // -1 never equals the zeroed hitCount, so the first paint always draws the header.
        shownHits = -1;
        redrawHeader = redrawBackground = true;
        saveUnitState(0);
        actorX[0] = animFrames[9][0]; actorY[0] = animFrames[9][1];
        sprites[0].setAnimation(2);
        sprites[0].setFlag(1048576, true);
    }

    private static void finishMemory() {
        // A stage already cleared through the 0x400 shortcut stays cleared. Otherwise hitCount
        // must reach roundLimits[difficulty].
        if (!stageCleared) stageCleared = hitCount >= roundLimits[minigameDifficulty];
        if (memoryPhase == 0) quitBeforeStart = true;
        memoryPhase = 5;
        sprites[0].setFlag(1048576, false);
        if (stageCleared) { winFlag = true; sprites[0].setAnimation(2); return; }
        loseFlag = true;
        sprites[0].setAnimation(26);
    }

    private static void initMemoryNotes() {
        trackNotes = new byte[6];
        enteredNotes = new byte[6];
        noteHit = new boolean[6];
        // trackLengthTable has two entries, so difficulty must be 0 or 1 here.
        trackLength = trackLengthTable[minigameDifficulty];
        int i = 0;
        // All six notes are picked up front, so each longer round repeats the earlier ones and
        // adds one.
        while (i < 6) { trackNotes[i] = (byte) random(0, 9); noteHit[i] = false; i++; }
    }

    private void leaveMemoryGame() {
        recordMinigameResult(4, stageCleared);
        if (startedFromMenu) { pushState(75); return; }
        popState();
        if (stageCleared) {
            // A negative value or 206 pushes no follow-up state. Any other value is kept in
            // dialogId before state 51 is pushed.
            if (winDialogId >= 0 && winDialogId != 206) { dialogId = winDialogId; pushState(51); return; }
        } else if (loseDialogId >= 0 && loseDialogId != 206) { dialogId = loseDialogId; pushState(51); }
    }

    /**
     * Takes the same event and level values as handleMemoryEvent.
     */
    private void handleItemGrabEvent(int event, int level) {
        if (event == 0) {
            if (checkPause()) return;
            if (level == stateDepth) {
                if (!grabLoaded) { pushState(18); return; }
                // Stage 0 waits for the start key, 1 runs the scrolling track and 2 shows the
                // outcome.
                switch (grabPhase) {
                    case 0:
                        if ((keysPressed & 0x400020) != 0) grabPhase = 1;
                        break;
                    case 1:
                        // Reaching the target ends the run at once. The rest of this tick still
                        // runs with grabPhase already 2.
                        if (hitCount >= grabTargets[minigameDifficulty]) finishItemGrab();
                        animStep++;
                        if (catcherY >= 0) catcherY--;
                        // After a hit, phaseTimer counts down from 15. Once it falls below 11 the
                        // hit item becomes a gap and is no longer drawn.
                        if (catcherY < 11 && catcherY >= 0 && hitItemIndex != -1) { trackNotes[hitItemIndex] = -1; hitItemIndex = -1; }
                        // The scroll is at most 9 px per tick, less than the 48 px spacing. One
                        // step per tick therefore keeps scrollIndex on the first item not yet
                        // scrolled off the left edge.
                        if (scrollIndex * 48 < getScrollOffset()) scrollIndex++;
                        // At most five items are checked, 5 * 48 = 240 px, one screen width. The
                        // last track index is never checked or drawn.
                        int endIdx = Math.min(scrollIndex + 5, trackNotes.length - 1);
                        if ((keysPressed & 0x400020) != 0) {
                            for (int i = scrollIndex; i < endIdx; i++) {
                                int x = i * 48 - getScrollOffset();
                                if (i == hitItemIndex) continue;
                                int l = x + 11, r = x - 11;
                                int picType = trackNotes[i];
                                if (picType == -1) { l = x; r = x; }
                                // only items inside the hit window count
                                if (l <= 100 || r >= 114) continue;
                                if (picType >= 1 && picType <= 3) hitCount++;
                                else if (picType >= 4 && picType <= 6) { hitCount--; vibrate(); }
                                if (picType != 0) { catcherY = 15; hitItemIndex = i; }
                                // Only the first item in the window takes a press. A neutral item
                                // 0 takes it without scoring.
                                break;
                            }
                        }
                        if (scrollIndex + 1 >= trackEnd) finishItemGrab();
                        if (cheatEnabled && (keysPressed & 0x400) != 0) { minigameCleared = true; finishItemGrab(); }
                        break;
                    case 2:
                        playPendingSounds();
                        if ((keysPressed & 0x408020) != 0) {
                            recordMinigameResult(5, minigameCleared);
                            if (startedFromMenu) { pushState(75); break; }
                            popState();
                            if (minigameCleared) {
                                if (winDialogId >= 0 && winDialogId != 206) { dialogId = winDialogId; pushState(51); }
                                break;
                            }
                            if (loseDialogId >= 0 && loseDialogId != 206) { dialogId = loseDialogId; pushState(51); }
                        }
                        break;
                    default:
                        break;
                }
                if (grabPhase != 2 && (keysPressed & KEY_BACK) != 0) { stopSound(); pushState(27); return; }
            }
        } else if (event == 1) {
            if (grabLoaded) {
                if (stateDepth == level) graphics.setClip(0, 0, 240, 320);
                graphics.setColor(3165812); graphics.fillRect(0, 123, 240, 320);
                graphics.setColor(545965); graphics.fillRect(0, 22, 240, 100);
                graphics.setColor(16777215);
                graphics.fillRect(0, -1, 240, 1);
                graphics.fillRect(0, 20, 240, 2);
                graphics.fillRect(0, 122, 240, 1);
                if (hitCount != lastHitCount) redrawHeader = true;
                int curScore = computeScore();
                if (curScore != lastScore) redrawHeader = true;
                if (redrawHeader) {
                    graphics.setColor(2065407); graphics.fillRect(0, 0, 240, 20);
                    mainFont.drawString(graphics, getText(0, 65) + " " + hitCount, 10, 8, 0, 0);
                    String targetStr = getText(0, 66) + " " + grabTargets[minigameDifficulty];
                    mainFont.drawString(graphics, targetStr, 120, 8, 0, 1);
                    String scoreStr = getText(0, 67) + " " + curScore;
                    mainFont.drawString(graphics, scoreStr, 230, 8, 0, 8);
                    lastHitCount = hitCount; lastScore = curScore;
                }
                redrawHeader = false;
                switch (grabPhase) {
                    case 0:
                        String str = getText(0, 61);
                        mainFont.drawWrappedText(graphics, str, 120, 37, 224, 0, 0, 1);
                        if ((animTick & 3) < 2 && level == stateDepth) {
                            mainFont.drawWrappedText(graphics, getText(0, 70), 120, 107, 224, 0, 0, 33);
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
                            if (i == hitItemIndex && catcherY > 0) trackOffsets[i] -= 5;
                            int x = i * 48 - getScrollOffset();
                            int y = 70 + trackOffsets[i] + chestCode;
                            int picType = trackNotes[i];
                            if (picType != -1 && x > -11 && x < 251) {
                                if (picType >= 1 && picType <= 3) minigameIconSprite.sheet.palette = 0;
                                else if (picType == 0) minigameIconSprite.sheet.palette = 2;
                                else { picType -= 3; minigameIconSprite.sheet.palette = 1; }
                                minigameIconSprite.setAnimation(picType);
                                minigameIconSprite.setPosition(x, y);
                                minigameIconSprite.paint(graphics);
                            }
                        }
                        graphics.setClip(0, 22, 240, 80);
                        // The marker is always drawn below 7, including -1 when idle. From 7 up it
                        // shows only on even values, so it flickers after a hit.
                        if ((catcherY & 1) == 0 && catcherY >= 7 || catcherY < 7) {
                            // After a hit the marker dips and returns: 32, 36, 40, 44 for
                            // phaseTimer 15 to 12, then 48 at 11, then 44, 40, 36, 32 for 10 down
                            // to 7.
                            int blinkY = 32;
                            if (catcherY > 11) blinkY += (15 - catcherY) * 4;
                            else if (catcherY > 7) blinkY += (catcherY - 7) * 4;
                            graphics.setColor(16711680);
                            graphics.fillRect(104, blinkY, 7, 15);
                            int j = 7;
                            // Draws a downward triangle under the bar, 15 px wide at blinkY + 15,
                            // narrowing to a point at blinkY + 22.
                            while (j >= 0) { graphics.drawLine(107 - j, blinkY - 32 + 54 - j, 107 + j, blinkY - 32 + 54 - j); j--; }
                        }
                        break;
                    case 2:
                        String resultStr = minigameCleared ? getText(0, 62) : getText(0, 63);
                        mainFont.drawString(graphics, resultStr, 120, 72, 0, 3);
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 22, 240, 320);
                sprites[0].setPosition(120, 260);
                if (grabPhase != 2) {
                    sprites[0].setFlag(1, false);
                    sprites[0].setFlag(1048576, true);
                    // Animation 35 holds while phaseTimer is 15 down to 10 after a hit. Otherwise
                    // animation 34 alternates its two frames every 5 ticks.
                    if (grabPhase == 1 && catcherY >= 10) sprites[0].setAnimation(35);
                    else { sprites[0].setAnimation(34); sprites[0].frame = animTick / 5 & 1; }
                    sprites[0].paint(graphics);
                }
                graphics.setClip(0, 0, 240, 320);
            }
            fillStatusBar(0);
            if (level == stateDepth) {
                graphics.setClip(0, 0, 240, 320);
                if (grabPhase == 2) drawSoftKeys(-1, 2);
                else drawSoftKeys(3, -1);
            }
        } else if (event == 2) {
            grabLoaded = false;
            resetItemGrab();
            pauseGame();
            resetKeys();
        } else if (event == 3) {
            if (minigameIconSprite != null) { minigameIconSprite.release(); minigameIconSprite = null; }
            resumeGame();
            trackNotes = null;
            restoreUnitState(0); resetUnitVelocity(0);
        } else if (event == 4) {
            pauseGame();
            redrawHeader = true;
        }
    }

    private static void resetItemGrab() {
        winFlag = loseFlag = false;
        catcherY = -1;
        hitCount = 0;
        minigameCleared = false;
        animStep = 0;
        scrollX = 1;
        scrollIndex = 0;
        hitItemIndex = -1;
        firstSpeedUpTick = 0;
        firstSpeedUpTick = 0;
        generateTrack();
        grabPhase = 0;
        // -1 never equals the zeroed hitCount, so the first paint always draws the header.
        lastHitCount = -1;
        redrawHeader = true;
    }

    private static void finishItemGrab() {
        if (!minigameCleared) minigameCleared = hitCount >= grabTargets[minigameDifficulty];
        if (grabPhase == 0) quitBeforeStart = true;
        grabPhase = 2;
        sprites[0].setFlag(1048576, false);
        if (minigameCleared) { winFlag = true; sprites[0].setAnimation(3); return; }
        loseFlag = true;
        sprites[0].setAnimation(26);
    }

    /**
     * Item codes are -1 gap, 0 neutral, 1 to 3 good (+1) and 4 to 6 bad (-1).
     */
    private static void generateTrack() {
        trackNotes = new byte[grabItemCounts[minigameDifficulty]];
        trackOffsets = new byte[trackNotes.length];
        // The track aims about 20% above the target, plus one. A target of 10 gives 10 * 6 / 5 + 1
        // = 13 good items.
        int avgScore = grabTargets[minigameDifficulty] * 6 / 5 + 1;
        int i = 0;
        int groupSize = random(3, 5);
        int groupPos = 0;
        int goodInGroup = 0;
        int goodTotal = 0;
        // lead-in: two gaps, one neutral item, then three more gaps
        trackNotes[i++] = -1;
        trackNotes[i++] = -1;
        trackNotes[i++] = 0;
        int j = 0;
        while (j < 3) { trackNotes[i++] = -1; j++; }
        while (i < trackNotes.length) {
            trackNotes[i] = (byte) random(1, 6);
            trackOffsets[i] = (byte) (random(0, 10) - 5);
            if (groupPos == groupSize - 1) {
                if (goodInGroup < groupSize - 2) trackNotes[i] = (byte) random(1, 3);
                else if (goodInGroup > groupSize - 2) trackNotes[i] = (byte) random(4, 6);
                trackOffsets[i] = (byte) (random(0, 10) - 5);
            }
            // steer the running count of good items towards the target
            if (i > 6 && goodTotal * (trackNotes.length - 5 - 1) / (i - 5 - 1) + 1 < avgScore) trackNotes[i] = (byte) random(1, 3);
            if (i > 6 && goodTotal * (trackNotes.length - 5 - 1) / (i - 5 - 1) + 1 > avgScore + 1) trackNotes[i] = (byte) random(4, 6);
            if (trackNotes[i] >= 1 && trackNotes[i] <= 3) { goodInGroup++; goodTotal++; }
            i++;
            groupPos++;
            if (i >= trackNotes.length) trackEnd = i - 1; else trackEnd = i;
            // each group is closed by a gap
            if (groupPos >= groupSize && i < trackNotes.length) {
                trackNotes[i] = -1;
                i++;
                groupSize = random(3, 5);
                groupPos = 0;
                goodInGroup = 0;
            }
        }
        // A and B are tick counts used by getScrollOffset. With trackEnd 30 the track is 1440 px.
        // A = 1440 / 18 = 80 ticks covers the first third at 6 px per tick. B = (960 + 80) / 7 =
        // 148 ticks, where the offset is 888 + 68 = 956, about two thirds.
        firstSpeedUpTick = trackEnd * 48 / 18;
        secondSpeedUpTick = trackEnd * 2 * 48 / 3 + firstSpeedUpTick;
        secondSpeedUpTick /= 7;
    }

    private static int getScrollOffset() {
        // Scrolls 6 px per tick, 7 past firstSpeedUpTick and 9 once also past secondSpeedUpTick, so
        // the track speeds up twice.
        int s = animStep * 6;
        if (firstSpeedUpTick < animStep) s += animStep - firstSpeedUpTick;
        if (secondSpeedUpTick < animStep) s += (animStep - secondSpeedUpTick) * 2;
        return s;
    }

    private int computeScore() {
        int off = getScrollOffset();
        int total = trackEnd * 48 - off;
        int weight = 0;
        if (off <= secondSpeedUpTick) {
            if (off <= firstSpeedUpTick) {
                int tailPart = (trackEnd * 48 - secondSpeedUpTick) * 100 / 8;
                int midPart = (secondSpeedUpTick - firstSpeedUpTick) * 100 / 7;
                int headPart = (firstSpeedUpTick - off) * 100 / 6;
                weight = tailPart + midPart + headPart;
            } else {
                weight = (trackEnd * 48 - secondSpeedUpTick) * 100 / 8 + (secondSpeedUpTick - off) * 100 / 7;
            }
        } else {
            weight = total * 100 / 8;
        }
        // Sums the distance left in each speed stretch divided by 6, 7 or 8, times 100, then
        // divides by 1400. With the offset past secondSpeedUpTick and 560 px left, 560 * 100 / 8 =
        // 7000 gives 5.
        return weight / 1400;
    }

    /**
     * Loader of the race (state 13), which builds one sprite or panel per update call and pops itself
     * once all are built.
     */
    private void runRaceLoadStep(int phase) {
        if (phase == 0) {
            if (raceLoadStep == -1) {
                stopSound();
            } else if (raceLoadStep == 0) {
                openPack(9, true);
                carSprite = new Sprite(6, true);
                carSprite.setPosition(carX, carY);
                carSprite.setAnimation(0);
                carSprite.update();
            } else if (raceLoadStep == 1) {
                indicatorSprite = new Sprite(9, true);
            } else if (raceLoadStep == 2) {
                roadLeftSprite = new Sprite(3, true);
                roadLeftSprite.setPosition(120, 0);
                roadLeftSprite.setAnimation(0);
                roadLeftSprite.update();
            } else if (raceLoadStep == 3) {
                distanceMarkerSprite = new Sprite(4, true);
                distanceMarkerSprite.setPosition(0, 0);
                distanceMarkerSprite.setAnimation(0);
                distanceMarkerSprite.update();
            } else if (raceLoadStep == 4) {
                roadRightSprite = new Sprite(2, true);
                roadRightSprite.setPosition(120, 0);
                roadRightSprite.setAnimation(0);
                roadRightSprite.update();
            } else if (raceLoadStep == 5) {
                dashboardSprite = new Sprite(5, true);
                // Placed at (240, 320), the bottom-right corner of the 240 x 320 screen.
                dashboardSprite.setPosition(240, 320);
                dashboardSprite.setAnimation(0);
                dashboardSprite.update();
            } else if (raceLoadStep < 6 || raceLoadStep >= 10) {
                raceLoaded = true;
                resetKeys();
                popState();
            } else {
                // raceLoadStep 6 to 9 build the four panels in turn; racePanelIndex has to start at 0 so it
                // indexes obstacleSpriteIds and obstacleSprites, both four long, in step with raceLoadStep.
                obstacleSprites[racePanelIndex] = new Sprite(obstacleSpriteIds[racePanelIndex], true);
                obstacleSprites[racePanelIndex].setPosition(0, 0);
                obstacleSprites[racePanelIndex].setAnimation(0);
                obstacleSprites[racePanelIndex].update();
                racePanelIndex++;
            }
            // Every branch above falls through to this increment, so one piece is built per update
            // call; raceLoadStep -1 only stops the track, which gives the loading screen one frame
            // before the first load.
            raceLoadStep++;
        } else if (phase == 1) {
            // raceLoadStep runs from -1 to 11, so this draws steps 0 to 11 of 11.
            drawLoading(raceLoadStep + 1, 11);
        } else if (phase == 2) {
            raceLoadStep = -1;
            racePanelIndex = 0;
            obstacleOffsets = new int[6];
            nextObstacleOffsets = new int[6];
            obstacleSprites = new Sprite[4];
            refreshHint();
        } else if (phase == 3) {
            playSoundWithLoop(13, true, true);
            clearHint();
            resetKeys();
            closePack();
        }
    }

    private void runCatchLoadStep(int phase) {
        if (phase == 0) {
            if (catchLoadStep != -1) {
                if (catchLoadStep == 0) {
                    openPack(9, true);
                    catcherSprite = new Sprite(15, true);
                    catcherSprite.setAnimation(currentHero - 1);
                } else if (catchLoadStep >= 1 && catchLoadStep <= 4) {
                    // catchLoadStep 1 to 4 fill itemSprites[0] to itemSprites[3] with sprite ids 11 to
                    // 14, in the four slots that the catch allocates as it opens (event 2).
                    itemSprites[catchLoadStep - 1] = new Sprite(11 + catchLoadStep - 1, true);
                } else {
                    catchReady = true;
                    resetKeys();
                    popState();
                }
            }
            catchLoadStep++;
        } else if (phase == 1) {
            int cost = 6;
            // When this loader is the active target, both counts are shifted by stage: for stage
            // 2, step 0 of 6 becomes step 2 of 8.
            int step = catchLoadStep + 1;
            if (activeTarget == 1) {
                cost = 6 + loadStepOffset;
                step = step + loadStepOffset;
            }
            drawLoading(step, cost);
        } else if (phase == 2) {
            catchLoadStep = -1;
            // The hint is left alone when this loader is the active target.
            if (activeTarget != 1) {
                refreshHint();
            }
        } else if (phase == 3) {
            playSoundWithLoop(13, true, true);
            clearHint();
            resetKeys();
            closePack();
        }
    }

    private void runNotesLoadStep(int phase) {
        if (phase == 0) {
            if (notesLoadStep != -1) {
                if (notesLoadStep == 0) {
                    openPack(9, true);
                } else if (notesLoadStep == 1) {
                    playerSprite = new Sprite(19, true);
                } else if (notesLoadStep == 2) {
                    noteSprite = new Sprite(18, true);
                    noteSprite.setPosition(20, 150);
                    noteSprite.setAnimation(0);
                    noteSprite.update();
                } else if (notesLoadStep == 3) {
                    lifeSprite = new Sprite(20, true);
                } else if (notesLoadStep == 4) {
                    notesLoaded = true;
                    popState();
                }
            }
            notesLoadStep++;
        } else if (phase == 1) {
            int cost = 5;
            int step = notesLoadStep + 1;
            if (activeTarget == 2) {
                cost = 5 + loadStepOffset;
                step = step + loadStepOffset;
            }
            drawLoading(step, cost);
        } else if (phase == 2) {
            notesLoadStep = -1;
            if (activeTarget != 2) {
                refreshHint();
            }
        } else if (phase == 3) {
            playSoundWithLoop(13, true, true);
            clearHint();
            resetKeys();
            closePack();
        }
    }

    private void runAsteroidsLoadStep(int phase) {
        if (phase == 0) {
            // Steps 0 and 2 only advance the counter, so the bar moves through 0 to 3 of 3.
            if (bonusStep == 1) {
                asteroidsPanel = new Sprite(10, true);
                asteroidsPanel.setPosition(0, 0);
            } else if (bonusStep == 3) {
                asteroidsLoaded = true;
                popState();
            }
            bonusStep++;
        } else if (phase == 1) {
            drawLoading(bonusStep, 3);
        } else if (phase == 2) {
            bonusStep = 0;
            refreshHint();
            // The archive is opened on reset here rather than in an update step.
            openPack(9, true);
        } else if (phase == 3) {
            clearHint();
            resetKeys();
            closePack();
        }
    }

    private void runMemoryLoadStep(int phase) {
        if (phase == 0) {
            if (memoryLoadStep != -1) {
                if (memoryLoadStep == 0) {
                    openPack(9, true);
                } else if (memoryLoadStep == 1) {
                    minigameIconSprite = new Sprite(16, true, true);
                    int index = 0;
                    while (index < sceneObjects.length) {
                        int i = index;
                        Sprite s = sceneObjects[index];
                        if (s.sheet.id == 13) {
                            activeSprite = s;
                            activeSprite.setAnimation(1);
                            // This increment plus the return skips the one at the end, so memoryLoadStep
                            // still advances by exactly one whether or not a sprite with id 13 is
                            // found; if none is, activeSprite keeps its earlier value.
                            memoryLoadStep++;
                            return;
                        }
                        index = i + 1;
                    }
                } else if (memoryLoadStep == 2) {
                    // The archive is closed here, at the end of loading, which is why phase 3 does
                    // not close it.
                    closePack();
                    memoryLoaded = true;
                    resetKeys();
                    popState();
                }
            }
            memoryLoadStep++;
        } else if (phase == 1) {
            int cost = 3;
            int step = memoryLoadStep + 1;
            if (activeTarget == 4) {
                cost = 3 + loadStepOffset;
                step = step + loadStepOffset;
            }
            drawLoading(step, cost);
        } else if (phase == 2) {
            memoryLoadStep = -1;
            if (activeTarget != 4) {
                refreshHint();
            }
        } else if (phase == 3) {
            playSoundWithLoop(13, true, true);
            clearHint();
            resetKeys();
        }
    }

    private void runItemGrabLoadStep(int phase) {
        if (phase == 0) {
            if (grabLoadStep != -1) {
                if (grabLoadStep == 0) {
                    openPack(9, true);
                } else if (grabLoadStep == 1) {
                    minigameIconSprite = new Sprite(17, true, true);
                } else if (grabLoadStep == 2) {
                    closePack();
                } else if (grabLoadStep == 3) {
                    // firstRun is set when the confirm screen picks the last target, so the actor
                    // is built only once per such choice.
                    if (firstRun) {
                        sprites[0] = loadUnitSprite(currentHero, true, false);
                        firstRun = false;
                    }
                } else {
                    grabLoaded = true;
                    resetKeys();
                    popState();
                }
            }
            grabLoadStep++;
        } else if (phase == 1) {
            drawLoading(grabLoadStep + 1, 5);
        } else if (phase == 2) {
            grabLoadStep = -1;
            refreshHint();
        } else if (phase == 3) {
            playSoundWithLoop(13, true, true);
            clearHint();
            resetKeys();
        }
    }

    private void handleReplayPromptEvent(int event, int level) {
        int choice;
        if (event == 0) {
            dispatchCommand(level - 1, 0);
            // Choice 0 resets the game mode named by activeTarget and pops this menu; choice 1
            // goes back and sets restartMenuMusic.
            if (level == stateDepth) {
                if ((choice = handleMenuNav(menuItems.length, level, 262148, 2097408, -1)) == 0) {
                    switch (activeTarget) {
                        case 0:
                            resetRace();
                            break;
                        case 1:
                            startCatchRound();
                            break;
                        case 2:
                            resetNotes();
                            break;
                        case 3:
                            resetAsteroids();
                            break;
                        case 4:
                            resetMemory();
                            break;
                        case 5:
                            resetItemGrab();
                            break;
                    }
                    popState();
                    // The track is not restarted when the screen uncovered by the pop is state 23.
                    if (stateStack[stateDepth] != 23) {
                        playSoundWithLoop(13, true, true);
                    }
                } else if (choice == 1) {
                    returnToMainMenu();
                    restartMenuMusic = true;
                }
            }
        } else if (event == 1) {
            redrawHeader = true;
            dispatchCommand(level - 1, 1);
            drawMenu();
            drawButtons(-1, 2, 0);
        } else if (event == 2) {
            // menuCursors is indexed by stack position, so this resets the cursor of this screen
            // only.
            menuCursors[level] = 0;
            titleText = getText(0, 101);
            menuItems = yesNoLabels;
            resetKeys();
        } else if (event == 3) {
            titleText = null;
            menuItems = null;
        }
    }

    private void handleDifficultyEvent(int event, int level) {
        int choice;
        if (event == 0) {
            dispatchCommand(level - 1, 0);
            if (level == stateDepth) {
                // Choice -1 is cancel: pop and flush. Any choice of 0 or more sets difficulty and
                // pushes the screen for activeTarget.
                if ((choice = handleMenuNav(menuItems.length, level, 262148, 2097408, -1)) == -1) {
                    popState();
                    popMenu();
                } else if (choice >= 0) {
                    minigameDifficulty = choice;
                    startedFromMenu = true;
                    quitBeforeStart = false;
                    switch (activeTarget) {
                        case 0:
                            pushState(19);
                            break;
                        case 1:
                        case 2:
                        case 4:
                            // -1 is the value runGameLoadStep reads as starting a new game.
                            levelDataPos = -1;
                            pushState(41);
                            break;
                        case 3:
                            pushState(23);
                            break;
                        case 5:
                            pushState(24);
                            firstRun = true;
                            currentHero = random(1, 4);
                            break;
                    }
                }
            }
        } else if (event == 1) {
            dispatchCommand(level - 1, 1);
            drawMenu();
            drawSoftKeys(0, 2);
        } else if (event == 2) {
            menuCursors[level] = 0;
            titleText = getText(0, 79);
            // Target 3 offers three difficulty names, all other targets two.
            if (activeTarget == 3) {
                menuItems = new String[]{difficultyNames[0], difficultyNames[1], difficultyNames[2]};
            } else {
                menuItems = new String[]{difficultyNames[0], difficultyNames[1]};
            }
            resetKeys();
        } else if (event == 3) {
            titleText = null;
            menuItems = null;
        } else if (event == 4) {
            // menuStackTop is lowered for the call so the state below sees itself as the top and draws
            // in that form (for example its soft keys); it must be restored straight after.
            stateDepth--;
            needsRedraw = true;
            dispatchCommand(level - 1, 1);
            stateDepth++;
        }
    }

    private void handleTownMapEvent(int event, int level) {
        if (event == 0) {
            if (checkPause()) {
                return;
            }
            // The state below is updated first, but only the state on top of stateStack takes
            // input.
            dispatchCommand(level - 1, 0);
            if (level == stateDepth) {
                headerPanel.update();
                if (!selectionMade) {
                    int linkIndex;
                    if ((linkIndex = navigate(visitedCells.length, level)) == -1) {
                        pushState(27);
                    } else if (linkIndex >= 0) {
                        // Animation 14 + unit marks the chosen panel; the next branch waits for it
                        // to finish before leaving this screen.
                        byte unit = visitedCells[linkIndex];
                        selectionMade = true;
                        tilePanels[unit].setAnimation(14 + unit);
                        nextCell = unit;
                    } else if (menuCursors[level] != previousCursors[level]) {
                        byte unit = visitedCells[menuCursors[level]];
                        tilePanels[unit].setAnimation(7 + unit);
                        unit = visitedCells[previousCursors[level]];
                        tilePanels[unit].setAnimation(unit);
                    }
                } else {
                    byte unit = visitedCells[menuCursors[level]];
                    if (tilePanels[unit].isAnimationDone()) {
                        currentCell = nextCell;
                        // Unit 6 leads to state 62 and sets a minute value from clockMinutes + 30; every
                        // other unit leads to state 9.
                        if (nextCell == 6) {
                            setTime(clockMinutes + 30);
                            replaceTop(62);
                            return;
                        }
                        replaceTop(9);
                        return;
                    }
                }
                if (minigamePending) {
                    startMinigame();
                    return;
                }
                int bonus;
                // Both checks run once each: lateWarningShown and dayEnded stay set, so the state 51
                // push is not repeated on later frames.
                if ((bonus = hourOfDay) >= 22 && bonus < 23 && !lateWarningShown) {
                    dialogId = 200;
                    pushState(51);
                    lateWarningShown = true;
                } else if (bonus >= 23 || bonus < 8) {
                    if (!dayEnded) {
                        dialogId = 205;
                        pushState(51);
                        dayEnded = true;
                    } else if (dialogEnded) {
                        replaceTop(9);
                        // levelDestinations and levelData are read with currentHero - 1, so currentHero
                        // is 1-based.
                        if (currentCell != levelDestinations[currentHero - 1]) {
                            nextCell = levelDestinations[currentHero - 1];
                            areaLoaded = false;
                            areaEventChecked = false;
                        }
                    }
                }
            }
        } else if (event == 4) {
            pauseGame();
        } else if (event == 1) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
            graphics.drawImage(backgroundImage, 0, 0, 20);
            byte unit = visitedCells[menuCursors[level]];
            // Visited panels other than the cursor panel are drawn first so the cursor panel,
            // drawn after the loop, ends up on top.
            for (int slot = 0; slot < 7; slot++) {
                if (cellVisited[slot] == 1 && unit != slot) {
                    tilePanels[slot].update();
                    tilePanels[slot].paint(graphics);
                }
            }
            tilePanels[unit].update();
            tilePanels[unit].paint(graphics);
            mainFont.drawString(graphics, getAreaName(unit), 120, 268, 0, 3);
            // The header is drawn twice, mirrored, at x 16 and 224, which is symmetric about x
            // 120, the centre of a 240-wide screen.
            headerPanel.setPosition(16, 266);
            headerPanel.setFlag(1, false);
            headerPanel.paint(graphics);
            headerPanel.setPosition(224, 266);
            headerPanel.setFlag(1, true);
            headerPanel.paint(graphics);
            fullRedraw = true;
            drawHud(true);
            // Soft keys are drawn only while this screen is on top and no unit is chosen yet.
            if (level == stateDepth && !selectionMade) {
                drawSoftKeys(3, 2);
            }
        } else if (event == 2) {
            // countVisitedAreas() has to equal the number of cellVisited entries equal to 1 among the
            // seven in cellOrder, or the fill below runs past the end or leaves trailing zeros.
            visitedCells = new byte[countVisitedAreas()];
            int slot = 0;
            for (int j = 0; j < 7; j++) {
                if (cellVisited[cellOrder[j]] == 1) {
                    visitedCells[slot++] = cellOrder[j];
                }
            }
            // The cursor starts on currentCell; if currentCell is not in visitedCells, menuCursors[index]
            // keeps its old value, and an empty visitedCells makes the read below throw.
            for (int j = 0; j < visitedCells.length; j++) {
                if (visitedCells[j] == currentCell) {
                    menuCursors[level] = j;
                    break;
                }
            }
            byte unit = visitedCells[menuCursors[level]];
            for (int j = 0; j < 7; j++) {
                if (j == unit) {
                    tilePanels[j].setAnimation(7 + j);
                } else {
                    tilePanels[j].setAnimation(j);
                }
            }
            selectionMade = false;
            pauseGame();
            resetKeys();
        } else if (event == 3) {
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
            visitedCells = null;
            resumeGame();
        }
    }

    private void runTownMapLoadStep(int phase) {
        if (phase == 0) {
            if (mapLoadStep != -1) {
                if (mapLoadStep == 0) {
                    openPack(11, true);
                    drawMapImageTop();
                    drawMapImageBottom();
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
                        sprite.paint(backBuffer);
                        sprite.release();
                    }
                } else if (mapLoadStep == 1) {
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
            mapLoadStep++;
        } else if (phase == 1) {
            drawLoading(mapLoadStep + 1, 3);
        } else if (phase == 2) {
            unloadLevel();
            refreshHint();
            mapLoadStep = -1;
            busy3 = true;
        } else if (phase == 3) {
            clearHint();
            resetKeys();
        }
    }

    private void runGameLoadStep(int phase) {
        if (phase == 0) {
            // One case runs per update call, so the load is spread over frames; case 5 ends the
            // state by replacing it rather than advancing.
            switch (gameLoadStep) {
                case 0:
                    stopSound();
                    releaseCardSprites(true);
                    gameLoadStep++;
                    break;
                case 1:
                    // The save happens before interactionCounts is replaced by a new empty 9 x 6 array.
                    if (saveEnabled) {
                        saveGame();
                    }
                    interactionCounts = new byte[9][6];
                    gameLoadStep++;
                    break;
                case 2:
                    setTime(1920);
                    resetActionUseCounts();
                    gameLoadStep++;
                    break;
                case 3:
                    gameLoadStep++;
                    break;
                case 4:
                    if (activeTarget >= 0) {
                        currentHero = random(1, 4);
                    }
                    // levelDataPos -1 means start a new game; any other value loads a saved one.
                    if (levelDataPos != -1) {
                        loadGame();
                    } else {
                        eventActive = false;
                        newGame();
                        loadChapter();
                        currentCell = startArea;
                    }
                    // Once allAreasVisited() is true, the offsets for the current slot are emptied.
                    if (allAreasVisited() && sectionTriggers[sectionIndex].length > 0) {
                        sectionTriggers[sectionIndex] = new int[0];
                    }
                    partnerUnit = 0;
                    // These overrides come after loadGame and newGame, so they replace the
                    // starting cell either of those set.
                    switch (activeTarget) {
                        case 1:
                            partnerUnit = levelSpeakers[currentHero - 1];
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
                    gameLoadStep++;
                    break;
                case 5:
                    replaceTop(6);
                    break;
            }
        } else if (phase == 1) {
            drawLoading(gameLoadStep, 48);
        } else if (phase == 2) {
            // This starts at 0, not -1, so the first update call already does work, unlike the
            // other loaders.
            gameLoadStep = 0;
            needsRedraw = true;
            refreshHint();
            endSignal = true;
        } else if (phase == 3) {
            resetKeys();
        }
    }

	private void handleStatReportEvent( int event, int level )
	{
		if ( event == 0 )
		{
			dispatchCommand(level - 1, 0);

			if ( level == stateDepth )
			{
				switch( statReportPhase )
				{
					case 0x01:
						if ( stateTimer < 0 )
						{
							statReportPhase = 0x02;
							stateTimer = 0x03;
						}
						break;

					case 0x02:

						if ( stateTimer < 0 )
						{
							boolean doNextAction = true;

							// apply the next pending change, one per step
							for ( int i = 0; i < reportRows.length; i++ )
							{
								// In reportRows, -1 stands for cashDelta, 0 to 3 index
								// statDeltas, and 4 or more index skillDeltas at value - 4.
								if ( reportRows[i] == -1 )
								{
									if ( cashDelta == 0 )
										continue;

									if ( cashDelta > 0 )
									{
										playSound(15, true);
									}

									setCash(playerCash + cashDelta);
									cashDelta = 0;
									doNextAction = false;
									break;
								}
								else if ( reportRows[i] < 4 )
								{
									byte stat = reportRows[i];

									if ( statDeltas[stat] == 0 )
										continue;

									setStat(stat, playerStats[stat] + statDeltas[stat]);
									statDeltas[stat] = 0;
									doNextAction = false;
									break;
								}
								else
								{
									int character = reportRows[i] - 4;

									if ( skillDeltas[character] == 0 )
										continue;

									setSkill(character, relationships[character] + skillDeltas[character]);
									skillDeltas[character] = 0;
									doNextAction = false;
									break;
								}
							}

							if ( doNextAction )
							{
								statReportPhase = 0x03;
								stateTimer = 0x1e;
							}
							else
							{
								stateTimer = 0x03;
							}
						}

						break;

					case 0x03:

						if ( ( ( keysPressed & KEY_BACK ) != 0 ) || stateTimer < 0 )
						{
							// Only one follow-up is pushed per close. A capped stat from
							// setStatReportWithTitle comes first, and milestoneCharacter is then left as it
							// is.
							popState();

							if ( cappedRelation >= 0 )
							{
								int stat = getWeakerStat(cappedRelation);
								// These two lines are read by formatText when scripted message
								// text is built, and cleared when that screen leaves.
								dialogArgs = new String[2];
								dialogArgs[0] = statLabels[stat];
								dialogArgs[1] = playerNames[cappedRelation];
								dialogUnit = cappedRelation;
								dialogId = 202;
								pushState(51);
								cappedRelation = -1;
							}
							else if ( milestoneCharacter >= 0 )
							{
								dialogUnit = milestoneCharacter;
								dialogId = 209;
								pushState(51);
								milestoneCharacter = -1;
							}
						}

						break;
				}

				// This runs after the switch, so a timer of 0x03 set in a case first drops to 2,
				// and the next step runs four updates later. A timer of 0x1e closes the screen 31
				// updates later unless confirm is pressed.
				stateTimer--;

				// confirm key skips the animation and applies everything at once
				if ( ( statReportPhase == 0x01 || statReportPhase == 0x02 ) && ( ( keysPressed & KEY_BACK ) != 0 ) )
				{
					// This follows the switch, so the screen closes no earlier than the next
					// update. The loops assume statDeltas has at least 4 entries and skillDeltas
					// at least 9.
					statReportPhase = 0x03;
					stateTimer = 0x1e;

					if ( statDeltas != null )
					{
						for ( int i = 0; i < 4; i++ )
						{
							setStat(i, playerStats[i] + statDeltas[i]);
							statDeltas[i] = 0;
						}
					}

					if ( skillDeltas != null )
					{
						for ( int i = 0; i < 9; i++ )
						{
							setSkill(i, relationships[i] + skillDeltas[i]);
							skillDeltas[i] = 0;
						}
					}

					setCash(playerCash + cashDelta);
					cashDelta = 0;
				}

				return;
			}
		}
		else if ( event == 1 )
		{
			dispatchCommand(level - 1, 1);

			// The panel height is 28 per row plus 26, centred on a 320-pixel screen. For example,
			// 3 rows give 110, so y = 105 and the first row sits at 142.
			int w = reportRowCount * LIST_SPACING + 21 + 5;
			int listY = 0;
			int y = ( 320 - w ) >> 1;

			drawTitledPanel(10, y, 220, w, reportTitle);

			y += 37;

			for ( int i = 0; i < reportRows.length; i++ )
			{
				int index = 26 + ( statIcons.getWidth() >> 1 );

				if ( reportRows[i] == -1 )
				{
					short caution = clampCashDelta(cashDelta);
					drawStatRow(index, y, statIcons, 4, getText(0, 33), cashDelta, rowIsGain[i], playerCash, caution );
				}
				else if ( reportRows[i] < 4 )
				{
					byte stat = reportRows[i];
					byte caution = clampStat( statDeltas[stat], stat );
					drawStatRow(index, y, statIcons, stat, statLabels[stat], statDeltas[stat], rowIsGain[i], playerStats[stat], caution );
				}
				else
				{
					int character = reportRows[i] - 4;

					byte caution = clampRelationDelta(skillDeltas[character], character);
					drawStatRow(index, y, characterIcons, character - 1, playerNames[character] + " " + getText(0, 29), skillDeltas[character], rowIsGain[i], relationships[character], caution );
				}

				y += 28;
			}

			drawSoftKeys(0, -1);

			return;
		}
		else if ( event == 2 )
		{
			// statReportPhase 0x01 waits out stateTimer before the first change is applied.
			statReportPhase = 0x01;
			stateTimer = 0x03;

			pauseGame();

			// count the options to show
			reportRowCount = 0;

			if ( statDeltas != null )
			{
				for ( int i = 0; i < statDeltas.length; i++ )
				{
					if ( statDeltas[i] != 0 )
					{
						reportRowCount++;
					}
				}
			}

			if ( skillDeltas != null )
			{
				for ( int i = 0; i < skillDeltas.length; i++ )
				{
					if ( skillDeltas[i] != 0 )
					{
						reportRowCount++;
					}
				}
			}

			if ( cashDelta != 0 )
				reportRowCount++;

			// Both arrays are sized by the nonzero count. The second pass fills positive entries
			// before negative ones, so every slot is filled exactly once. A negative extra entry
			// is always the final slot, which is why it does not advance index.
			reportRows = new byte[reportRowCount];
			rowIsGain = new boolean[reportRowCount];

			int index = 0;

			// gains first, then losses
			if ( statDeltas != null )
			{
				for ( int i = 0; i < statDeltas.length; i++ )
				{
					if ( statDeltas[i] > 0 )
					{
						reportRows[index] = (byte) i;
						rowIsGain[index] = true;
						index++;
					}
				}
			}

			if ( skillDeltas != null )
			{
				for ( int i = 0; i < skillDeltas.length; i++ )
				{
					if ( skillDeltas[i] > 0 )
					{
						reportRows[index] = (byte) ( 4 + i );
						rowIsGain[index] = true;
						index++;
					}
				}
			}

			if ( cashDelta > 0 )
			{
				reportRows[index] = -1;
				rowIsGain[index] = true;
				index++;
			}

			if ( statDeltas != null )
			{
				for ( int i = 0; i < statDeltas.length; i++ )
				{
					if ( statDeltas[i] < 0 )
					{
						reportRows[index] = (byte) i;
						rowIsGain[index] = false;
						index++;
					}
				}
			}

			if ( skillDeltas != null )
			{
				for ( int i = 0; i < skillDeltas.length; i++ )
				{
					if ( skillDeltas[i] < 0 )
					{
						reportRows[index] = (byte) ( 4 + i );
						rowIsGain[index] = false;
						index++;
					}
				}
			}

			if ( cashDelta < 0 )
			{
				reportRows[index] = -1;
				rowIsGain[index] = false;
			}

			resetKeys();
			return;
		}
		else if ( event == 3 )
		{
			statReportPhase = 0x00;

			statDeltas = null;
			skillDeltas = null;
			reportRows = null;
			rowIsGain = null;

			warnCappedSkills = true;

			resumeGame();

			return;
		}
		else if ( event == 4 )
		{
			pauseGame();
			return;
		}
	}

	private static void setStatReport(byte[] counts, byte[] enemies, int extra) {
		setStatReportWithTitle(counts, enemies, extra, getText(0, 23));
	}

	/**
	 * Stores the given arrays themselves, so zeroing entries while the screen runs also changes
	 * the caller's arrays. For units 1 to 6 other than currentHero, a stat is capped at the lower
	 * of its two skills after the pending skill changes, and a tie picks the second skill.
	 * Example: attribute 7, skills 5+1 and 4+0, pending stat change +1 gives an excess of 7-4+1 =
	 * 4. The stat change becomes -3, so the stat ends at 4. cappedRelation keeps the last unit capped.
	 */
	private static void setStatReportWithTitle(byte[] counts, byte[] enemies, int extra, String title) {
		statDeltas = counts;
		skillDeltas = enemies;
		cashDelta = (short) extra;
		reportTitle = title;

		if (statDeltas != null) {
			// a stat may not exceed the lower of its two skills
			for (int unit = 1; unit < 7; unit++) {
				if (unit != currentHero)
				{
					byte first = pairTable[(unit << 1) + 0];
					byte second = pairTable[(unit << 1) + 1];
					byte cheaper = (byte) (playerStats[first] + statDeltas[first] < playerStats[second] + statDeltas[second] ? first : second);
					byte excess = (byte) (relationships[unit] - playerStats[cheaper] - statDeltas[cheaper]);

					if (skillDeltas != null) {
						excess += skillDeltas[unit];
					}

					if (excess > 0 && relationships[unit] > 0) {
						if (skillDeltas == null) {
							// Nine entries, the length the confirm-key skip in handleStatReportEvent
							// walks.
							skillDeltas = new byte[9];
						}

						skillDeltas[unit] -= excess;

						cappedRelation = unit;
					}
				}
			}
		}
	}

	private void drawStatRow(int ax, int ay, Sprite icon, int frame, String text, int alt, boolean selected, int normValue, int modValue) {
		icon.setAnimation(frame);
		icon.setPosition(ax, ay + 1);
		icon.paint(graphics);

		ax += 7 + (icon.getWidth() >> 1);

		String itemName = text + ": ";
		int textPixelWidth = fontSprite.stringWidth(itemName);

		// The plain font is drawn one pixel higher than fontPositive and fontNegative throughout the
		// row.
		fontSprite.drawString(graphics, itemName, ax, ay + 1, 0, 2);
		ax += textPixelWidth;

		String itemText = "" + normValue;
		int itemWidth;

		// A count already applied and zeroed shows only the value, in fontPositive for a gain row and
		// fontNegative for a loss row. A pending count adds its delta after the value, with "+"
		// for gains, while negatives carry their own minus sign.
		if ( alt == 0 )
		{
			if ( selected )
			{
				itemWidth = fontPositive.stringWidth(itemText);
				fontPositive.drawString(graphics, itemText, ax, ay + 2, 0, 2);
			}
			else
			{
				itemWidth = fontNegative.stringWidth(itemText);
				fontNegative.drawString(graphics, itemText, ax, ay + 2, 0, 2);
			}
		}
		else
		{
			itemWidth = fontSprite.stringWidth(itemText);
			fontSprite.drawString(graphics, itemText, ax, ay + 1, 0, 2);
		}

		ax += itemWidth + 2;

		if ( alt > 0 )
		{
			itemText = "+" + modValue;
			fontPositive.drawString(graphics, itemText, ax, ay + 2, 0, 2);
		}
		else if ( alt < 0 )
		{
			itemText = "" + modValue;
			fontNegative.drawString(graphics, itemText, ax, ay + 2, 0, 2);
		}
	}

	/**
	 * message box screen
	 *
	 * @param id
	 * @param state
	 */
	private void handleMessageBoxEvent( int event, int level )
	{
		if ( event == 0 )
		{
			dispatchCommand(level - 1, 0);
			if ( level == stateDepth && ( ( keysPressed & KEY_BACK ) != 0 ) )
			{
				popState();
			}
		}
		else if ( event == 1 )
		{
			dispatchCommand(level - 1, 1);
			drawPanel(boxX, boxY, boxWidth, boxHeight);

			fontSprite.drawWrappedText( graphics, messageText, boxX + ( boxWidth >> 1 ), boxY + ( boxHeight >> 1 ), boxWidth - 6, boxHeight, 0, 3 );

			drawButtons(0, -1, 0);
			return;
		}
		else if ( event == 2 )
		{
			pauseGame();
			resetKeys();
			return;
		}
		else if ( event == 3 )
		{
			resumeGame();
			messageText = null;
			return;
		}
		else if ( event == 4 )
		{
			pauseGame();
			return;
		}
	}

	/**
	 * scripted message screen
	 *
	 * @param id
	 * @param state
	 */
	private void handleDialogEvent( int event, int level )
	{
		if ( event == 0 )
		{
			dispatchCommand(level - 1, 0);
			if ( level == stateDepth )
			{
				if ( !animating )
				{
					popState();
					return;
				}

				// expand all remaining lines at once
				if ( skipRequested )
				{
					for ( int i = messageIndex + 1; i < lines.length; i++ )
					{
						lines[i] = expandTags(lines[i]);

						// expandTags may change the state stack, so this stops once this screen is
						// no longer on top.
						if ( level != stateDepth )
							return;
					}

					return;
				}
				else if ( !messagesReady )
				{
					pushState(52);
					return;
				}

				if ( firstLinePending )
				{
					lines[0] = expandTags(lines[0]);
					firstLinePending = false;
				}

				// move sprites towards their targets
				for ( int i = 0; i < 9; i++ )
				{
					if ( sprites[i] != null && ( actorX[i] != moveTargetX[i] || actorY[i] != moveTargetY[i] ) )
					{
						// Snapping when closer than speed keeps a step from overshooting the
						// target.
						if ( Math.abs( actorX[i] - moveTargetX[i] ) < moveSpeed[i] )
							actorX[i] = moveTargetX[i];

						if ( Math.abs( actorY[i] - moveTargetY[i] ) < moveSpeed[i] )
							actorY[i] = moveTargetY[i];

						int x;
						int y;

						if ( actorX[i] > moveTargetX[i] )
						{
							x = -moveSpeed[i];
						}
						else if (  actorX[i] < moveTargetX[i] )
						{
							x = moveSpeed[i];
						}
						else
						{
							x = 0;
						}

						if ( actorY[i] > moveTargetY[i] )
						{
							y = -moveSpeed[i];
						}
						else if ( actorY[i] < moveTargetY[i] )
						{
							y = moveSpeed[i];
						}
						else
						{
							y = 0;
						}

						actorX[i] += x;
						actorY[i] += y;
						sprites[i].setPosition( actorX[i], actorY[i] );

						if ( actorX[i] == moveTargetX[i] && actorY[i] == moveTargetY[i] )
						{
							// arrived, restore the stored frame
							if ( arrivalAnimations[i] >= 0 )
							{
								sprites[i].setAnimation(arrivalAnimations[i]);
							}

							arrivalAnimations[i] = -1;
						}
						else
						{
							// walking frame for the movement direction
							int angleOld = -1;

							if ( x > 0 )
							{
								if ( y < 0 )
									angleOld = 9;
								else if ( y > 0 )
									angleOld = 8;
								else
									angleOld = 4;
							}
							else if ( x < 0 )
							{
								if ( y < 0 )
									angleOld = 10;
								else if ( y > 0 )
									angleOld = 11;
								else
									angleOld = 6;
							}
							else if ( y > 0 )
							{
								angleOld = 7;
							}
							else if ( y < 0 )
							{
								angleOld = 5;
							}

							// Setting the frame only on a change keeps the walk animation from
							// restarting every update.
							if ( sprites[i].animation != angleOld )
							{
								sprites[i].setAnimation(angleOld);
								sprites[i].setFlag(1, false);
							}
						}
					}
				}

				if ( choiceMenuShown )
				{
					int result;

					// A result of -1 or 1 cancels the menu, 0 means a choice was made, and any
					// other value keeps waiting.
					if ( ( result = handleMenuNav(menuItems.length, level, 262148, 2097408, -1 ) ) == -1 || result == 1 )
					{
						choiceMade = false;
						busy = true;
						popState();
						return;
					}

					if ( result != 0 )
						return;

					choiceMade = true;
					choiceMenuShown = false;
					nextLineRequested = true;

					// Only the branch whose text id matches dialogId sets appointmentPhase 7 and moves
					// the clock forward by column 4. savedTime keeps the time before the jump.
					if ( dialogId == appointmentParams[activeIndex][2] )
					{
						appointmentPhase = 7;
						int waitTime = appointmentParams[activeIndex][4];

						hourOfDay = clockMinutes;
						setTime( clockMinutes + waitTime );
					}
				}

				// frameTimer is reset to FRAME_MS after each line, so it reaches 0 on every
				// update, and the wait per line comes from lineDelay. After a line advances,
				// lineDelay is -1, so only the key mask or a menu choice moves on until
				// lineDelay is set positive again.
				frameTimer -= FRAME_MS;

				if ( frameTimer <= 0 )
				{
					if (lineDelay > 0)
						lineDelay--;

					if ( lineDelay == 0 || nextLineRequested || ( ( keysPressed & 0x408020 ) != 0  ) )
					{
						if ( ( keysPressed & 0x408020 ) != 0 )
						{
							playSound(16, true);
						}

						lineDelay = -1;
						nextLineRequested = false;

						if ( messageIndex == lines.length - 1 )
						{
							busy = true;
							popState();
							stateChanged = false;
						}
						else
						{
							// advance to the next line
							historyStack[historyCount++] = (short) previousLineRows;

							if ( historyCount == HISTORY_SIZE )
							{
								historyCount--;
							}

							// currentLineRows is written by drawWrappedText while the current line is
							// painted.
							previousLineRows = currentLineRows;

							messageIndex++;

							lines[messageIndex] = expandTags(lines[messageIndex]);
							frameTimer = FRAME_MS;

							endSignal = true;
							clipY = 0;
							screenHeight = 320;
						}

						needsRedraw = true;
					}
				}

				if ( ( keysPressed & KEY_BACK ) != 0 )
					skipRequested = true;

				tickFade();

				return;
			}
		}
		else if ( event == 1 )
		{
			dispatchCommand(level - 1, 1);
			if ( level == stateDepth )
			{
				if ( !messagesReady )
					return;

				endSignal = true;
				if ( fadeActive || endSignal )
				{
					String textBoxName = lines[messageIndex];

					graphics.setClip(0, 0, 240, 320 );

					// An empty line draws no box and leaves endSignal set.
					if ( textBoxName.length() > 0 )
					{
						endSignal = false;

						// text box background and border
						graphics.setColor( 0xffffff );
						graphics.fillRect( dialogBoxX, 226, dialogBoxWidth,  70 );
						graphics.setColor( 0x000000);
						graphics.drawRect(dialogBoxX, 226, dialogBoxWidth - 1, 70 );

						currentLineRows = softKeySprite.drawWrappedText(graphics, textBoxName, dialogTextX, 234, maxLineWidth, 0, 16, 0 );

						if ( portraitSprite != null )
							portraitSprite.paint(graphics);
					}

					if ( choiceMenuShown )
						drawSoftKeys(0, 2 );
					else
						drawSoftKeys(1, 2 );
				}

				if ( choiceMenuShown )
					drawMenu();
			}

			drawFade(graphics);

			return;
		}
		else if ( event == 2 )
		{
			skipRequested = false;
			choiceMenuShown = false;
			historyCount = 0;
			previousLineRows = 0x00;
			frameTimer = FRAME_MS;
			messageIndex = 0;

			animating = true;

			nextLineRequested = false;

			historyStack = new short[ HISTORY_SIZE ];

			pauseGame();

			for ( int i = 0; i < 9; i++ )
			{
				activeFlags[i] = true;
				// Targets start at the current positions with speed 1, so nothing moves until a
				// target is changed.
				moveTargetX[i] = actorX[i];
				moveTargetY[i] = actorY[i];
				moveSpeed[i] = 1;
			}

			portraitSprite = null;

			// face the sprites towards each other
			for (int unit = 0; unit < 9; unit++) {
				if (unit != 0 && sprites[unit] != null) {
					faceUnit(unit, 0);
					faceUnit(0, unit);
				}

				if ( sprites[unit] != null )
				{
					saveUnitState(unit);
				}
			}

			String text;

			// "[L" prefix links the text of another entry
			if ( ( text = getText(7, dialogId) ).indexOf("[L") > -1 )
			{
				int string = Integer.parseInt(text.substring(2, 5));
				text = text.substring(6) + getText(7, string);
			}

			if ( appointmentState == 1 )
			{
				// replace time placeholders
				int index = text.indexOf("%t");

				while ( index > -1 )
				{
					text = text.substring(0, index) + formatTime(deadlineTime) + text.substring(index + "%t".length());
					index = text.indexOf("%t");
				}
			}

			if ( dialogArgs != null )
				text = formatText(text, dialogArgs);

			queuedPortraitCount = 0;
			queuedActorCount = 0;
			// hasKeys is read on leaving, to decide whether queued units out of reach lose flag 2.
			hasKeys = false;

			scanMarkup( text);
			messagesReady = false;
			wrapText(text);

			resetKeys();
			return;
		}
		else if ( event == 3 )
		{
			titleText = null;
			menuItems = null;
			lines = null;
			portraitSprite = null;
			historyStack = null;
			dialogArgs = null;

			resumeGame();

			for ( int i = 0; i < 9; i++ )
			{
				activeFlags[i] = false;

				restoreUnitState(i);
				resetUnitVelocity(i);

				if ( i != 0 && hasKeys && isQueued(i) && !canReach(i, currentCell) )
					setUnitFlag(i, 2, false);
			}

			releaseCardSprites(false);

			dialogEnded = true;

			if ( areaEvents[nextCell] == 0)
				animating = false;
			fadeActive = false;

			return;
		}
		else if ( event == 4 )
		{
			pauseGame();
			return;
		}
	}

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
                            lineSpace += wordCount + 5 + mainFont.sheet.letterSpacing;
                        } else {
                            lineSpace = wordCount + 5 + mainFont.sheet.letterSpacing;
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
                    wordCount += mainFont.charWidth(ch) + mainFont.sheet.letterSpacing;
                    continue;
                case ':':
                    if (tagStart >= 0) {
                        if (wordCount + lineSpace >= maxLineWidth) {
                            lineSpace = wordCount + 5 + mainFont.sheet.letterSpacing;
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
                    // placePortrait always sets maxLineWidth to 136 whatever the target, so text
                    // after a portrait tag wraps at the narrower width. [PC goes back to the full
                    // width.
                    if (text.charAt(index + 1) == 'P') {
                        if (text.charAt(index + 2) == 'C') {
                            resetLayout();
                            continue;
                        }
                        placePortrait();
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

                wordCount += mainFont.charWidth(ch) + mainFont.sheet.letterSpacing;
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
                        queuedActors[queuedActorCount++] = (byte) level;
                    }
                    break;
                }
                case 'P': {
                    char kind;
                    // [PC carries no portrait. 'V' stands for dialogUnit and digit 0 for
                    // currentHero, the same mapping expandTags uses for portraitId.
                    if ((kind = text.charAt(i + 2)) != 'C') {
                        int level;
                        if (kind == 'V') {
                            level = dialogUnit;
                        } else if ((level = kind - 48) == 0) {
                            level = currentHero;
                        }
                        if (cardSprites[level] == null) {
                            boolean lev = true;

                            // A portrait is queued only once even if several tags name it.
                            for (int k = 0; k < queuedPortraitCount; ++k) {
                                if (queuedPortraits[k] == level) {
                                    lev = false;
                                    break;
                                }
                            }

                            if (lev) {
                                queuedPortraits[queuedPortraitCount++] = (byte) level;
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
                    actorX[frame] = moveTargetX[frame];
                    actorY[frame] = moveTargetY[frame];
                    if (sprites[frame] != null) {
                        sprites[frame].setFlag(1, flipped);
                        sprites[frame].setAnimation(x);
                    }
                    break;
                case 'D':
                    lineDelay = Short.parseShort(tag.substring(2, tag.length() - 1));
                    break;
                case 'E':
                    transitionUnit(tag.charAt(2) - 48, 2);
                    break;
                case 'F':
                    fadingOut = false;
                    fadeActive = true;
                    startFade();
                    break;
                // Format is [G<n>?<xxx><yyy>...]. The fourth character is not read, and x and y
                // are fixed three-digit fields.
                case 'G':
                    frame = tag.charAt(2) - 48;
                    winDialogId = Integer.parseInt(tag.substring(4, 7));
                    loseDialogId = Integer.parseInt(tag.substring(7, 10));
                    // The spawn point follows the target only when appointmentState is 1 and
                    // dialogId matches the third column of the active branch row.
                    if (appointmentState == 1 && dialogId == appointmentParams[activeIndex][2]) {
                        branchWinDialogId = winDialogId;
                        branchLoseDialogId = loseDialogId;
                    }

                    popState();
                    minigamePending = true;
                    abilityLevel = frame;
                    // For abilities 2, 3 and 4, minigameDifficulty takes the slot's previous inventory
                    // value before the slot is marked 1.
                    if (abilityLevel == 4 || abilityLevel == 2 || abilityLevel == 3) {
                        minigameDifficulty = minigamesPlayed[abilityLevel];
                        minigamesPlayed[abilityLevel] = 1;
                    } else if (abilityLevel == 1 || dialogId == 205) {
                        minigameDifficulty = 0;
                    } else {
                        minigameDifficulty = 1;
                    }
                    break;
                case 'H':
                    frame = tag.charAt(2) - 48;
                    sprites[frame].setFlag(65536, true);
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
                    actorX[frame] = moveTargetX[frame];
                    actorY[frame] = moveTargetY[frame];
                    moveTargetX[frame] = x;
                    moveTargetY[frame] = y;
                    // Type 0 places the sprite at once. Any other type starts a move at speed 2
                    // and stores the frame in arrivalAnimations.
                    switch (moveType) {
                    case 0:
                        actorX[frame] = moveTargetX[frame];
                        actorY[frame] = moveTargetY[frame];
                        sprites[frame].setPosition(actorX[frame], actorY[frame]);
                        sprites[frame].setAnimation(frameIndex);
                        break;
                    default:
                        sprites[frame].setFlag(1, false);
                        moveSpeed[frame] = 2;
                        arrivalAnimations[frame] = frameIndex;
                    }
                    break;
                case 'N':
                    // While skipRequested is set, [N and [P tags are ignored.
                    if (skipRequested) {
                        break;
                    }
                    nextLineRequested = true;
                    break;
                case 'P': {
                    if (skipRequested) {
                        break;
                    }
                    char kind;
                    if ((kind = tag.charAt(2)) == 'C') {
                        resetLayout();
                        break;
                    }
                    if (kind == 'V') {
                        portraitId = dialogUnit;
                    } else {
                        portraitId = kind - 48;
                        if (portraitId == 0) {
                            portraitId = currentHero;
                        }
                    }

                    flagMirror = tag.charAt(3) == '>';
                    placePortrait();
                    break;
                }
                // Format is [Q<prompt>:<first>:<second>]. The text before the tag and the prompt
                // are returned and any text after the tag is dropped. The cursor for this state
                // starts on the first option.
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
                    choiceMenuShown = true;
                    menuCursors[stateDepth] = 0;
                    titleText = null;
                    return result + normal;
                case 'e':
                    animating = false;
                    dialogEnded = true;
                    break;
                case 'f':
                    fadingOut = true;
                    fadeActive = true;
                    startFade();
                    break;
                case 'h':
                    frame = tag.charAt(2) - 48;
                    sprites[frame].setFlag(65536, false);
                    break;
                // A [l naming another cell records dialogId for that cell, pops this state and
                // returns empty. All text is discarded and no later tag in the string runs.
                case 'l':
                    frame = tag.charAt(2) - 48;
                    if (frame != currentCell) {
                        if (currentCell != frame) {
                            nextCell = frame;
                            areaLoaded = false;
                            areaEventChecked = false;
                        }

                        areaEvents[frame] = dialogId;
                        busy = true;
                        popState();
                        return "";
                    }
                    break;
                case 'm':
                    switch (x = Integer.parseInt(tag.substring(2, tag.length() - 1))) {
                    case 0:
                        objectivesScreenPending = true;
                        break;
                    case 1:
                        statsScreenPending = true;
                        break;
                    case 2:
                        resetStack(71);
                        break;
                    default:
                        break;
                    }
                    break;
                // Format is [z<digit><caption>]. The digit goes to callerCard before state 34 is
                // pushed.
                case 'z':
                    callerCard = tag.charAt(2) - 48;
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

    private static void loadCardSprite(int index, boolean flag) {
        if (cardSprites[index] != null) {
            return;
        }
        // Only slots 1 to 8 are ever created. An existing sprite is kept as is, and flag has no
        // effect on it.
        if (index > 0 && index < 9) {
            cardSprites[index] = new Sprite(cardSpriteIds[index], flag);
        }
    }

    // Places the speaker portrait on the chosen side and narrows the text area beside it.
    private static void placePortrait() {
        portraitSprite = cardSprites[portraitId];
        dialogBoxWidth = 210;
        maxLineWidth = 136;
        // Mirrored, text starts at padding 4 and, with width 136, ends at 140, left of the
        // portraits at x 144. Otherwise text starts at 100 and ends at 236, and portraits sit at x
        // 96 or 0.
        if (flagMirror) {
            dialogBoxX = 0;
            dialogTextX = 4;
            if (portraitSprite != null) {
                // Targets 4 and 7 use the other x and the opposite flip from the rest. A null
                // sprite or any other target leaves the portrait where it was, but the narrower
                // layout still applies.
                if (portraitId == 1) {
                    portraitSprite.setPosition(144, 320);
                    portraitSprite.setFlag(1, false);
                    return;
                } else if (portraitId == 4) {
                    portraitSprite.setPosition(240, 320);
                    portraitSprite.setFlag(1, true);
                    return;
                } else if (portraitId == 6) {
                    portraitSprite.setPosition(144, 320);
                    portraitSprite.setFlag(1, false);
                    return;
                } else if (portraitId == 3) {
                    portraitSprite.setPosition(144, 320);
                    portraitSprite.setFlag(1, false);
                    return;
                } else if (portraitId == 2) {
                    portraitSprite.setPosition(144, 320);
                    portraitSprite.setFlag(1, false);
                    return;
                } else if (portraitId == 8) {
                    portraitSprite.setPosition(144, 320);
                    portraitSprite.setFlag(1, false);
                    return;
                } else if (portraitId == 7) {
                    portraitSprite.setPosition(240, 320);
                    portraitSprite.setFlag(1, true);
                    return;
                } else if (portraitId == 5) {
                    portraitSprite.setPosition(144, 320);
                    portraitSprite.setFlag(1, false);
                    return;
                }
            }
        } else {
            dialogBoxX = 30;
            dialogTextX = 100;
            if (portraitSprite != null) {
                if (portraitId == 1) {
                    portraitSprite.setPosition(96, 320);
                    portraitSprite.setFlag(1, true);
                    return;
                } else if (portraitId == 4) {
                    portraitSprite.setPosition(0, 320);
                    portraitSprite.setFlag(1, false);
                    return;
                } else if (portraitId == 6) {
                    portraitSprite.setPosition(96, 320);
                    portraitSprite.setFlag(1, true);
                    return;
                } else if (portraitId == 3) {
                    portraitSprite.setPosition(96, 320);
                    portraitSprite.setFlag(1, true);
                    return;
                } else if (portraitId == 2) {
                    portraitSprite.setPosition(96, 320);
                    portraitSprite.setFlag(1, true);
                    return;
                } else if (portraitId == 8) {
                    portraitSprite.setPosition(96, 320);
                    portraitSprite.setFlag(1, true);
                    return;
                } else if (portraitId == 7) {
                    portraitSprite.setPosition(0, 320);
                    portraitSprite.setFlag(1, false);
                    return;
                } else if (portraitId == 5) {
                    portraitSprite.setPosition(96, 320);
                    portraitSprite.setFlag(1, true);
                    return;
                }
            }
        }

    }

    /**
     * Full-width layout without a portrait: 232 is 240 minus 4 of padding on each side.
     */
    private static void resetLayout() {
        dialogBoxX = 0;
        dialogBoxWidth = 240;
        dialogTextX = 4;
        maxLineWidth = 232;
        portraitSprite = null;
    }

    /**
     * With nonActive false, the portrait for currentHero is kept. With true, every slot is
     * released.
     */
    private static void releaseCardSprites(boolean nonActive) {
        for (int i = 0; i < cardSprites.length; ++i) {
            if (cardSprites[i] != null && (nonActive || i != currentHero) && cardSprites[i] != null) {
                cardSprites[i].release();
                cardSprites[i] = null;
            }
        }

    }

    /**
     * Type 0 updates and 1 draws. Type 2 restarts the phases, 3 resets input and 4 pauses.
     */
    private void handleDialogPrepEvent(int event, int level) {
        if (event == 0) {
            // States below this one run first. Only the topmost state (index == stateDepth)
            // advances the phases.
            dispatchCommand(level - 1, 0);
            if (level == stateDepth) {
                switch (scriptPrepPhase) {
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
                    ++scriptPrepPhase;
                    break;
                case 1:
                    // One portrait per update: the last queued target goes into portraitId and
                    // state 11 is pushed. The phase stays at 1 until the queue is empty.
                    if (queuedPortraitCount > 0) {
                        portraitId = queuedPortraits[queuedPortraitCount - 1];
                        --queuedPortraitCount;
                        pushState(11);
                    } else {
                        ++scriptPrepPhase;
                    }
                    break;
                case 2:
                    // All item entries are handed over in one pass, then state 12 is pushed once.
                    if (queuedActorCount > 0) {
                        for (int j = 0; j < queuedActorCount; ++j) {
                            queueActorSpawn(queuedActors[j]);
                        }

                        queuedActorCount = 0;
                        spawnHidden = true;
                        pushState(12);
                    }

                    ++scriptPrepPhase;
                    break;
                // Reached only after phases 0 to 2, so every queued asset has been handled before
                // the script is marked finished and this state pops.
                case 3:
                    resetLayout();
                    messagesReady = true;
                    firstLinePending = true;
                    popState();
                    break;
                default:
                    break;
                }
            }
        } else if (event == 1) {
            // Lower states draw first, so the top state's footer is painted over them.
            dispatchCommand(level - 1, 1);
            if (level == stateDepth) {
                drawLoadingFooter();
            }
        } else if (event == 2) {
            scriptPrepPhase = 0;
        } else if (event == 3) {
            resetKeys();
        } else if (event == 4) {
            pauseGame();
        }

    }

    /**
     * True if the level is waiting in either queue.
     */
    private static boolean isQueued(int level) {
        for (int i = 0; i < queuedPortraitCount; ++i) {
            if (queuedPortraits[i] == level) {
                return true;
            }
        }

        for (int i = 0; i < queuedActorCount; ++i) {
            if (queuedActors[i] == level) {
                return true;
            }
        }

        return false;
    }

    private void handleItemShopEvent(int event, int level) {
        int selected;
        if (event == 0) {
            dispatchCommand(level - 1, 0);
            if (level == stateDepth) {
                if (!inMenu) {
                    pushState(54);
                } else {
                    boolean savedBusy = busyFlag;
                    // busyFlag is forced on only for the navigation call and restored right after.
                    busyFlag = true;
                    // -1 means back. Other negative values change nothing.
                    selected = handleMenuNav(menuCount, level, 262148, 2097408, -1);
                    busyFlag = savedBusy;
                    if (selected == -1) {
                        // Back from the list (kind 0) leaves the state. Back from the confirm
                        // prompt (kind 1) returns to the list.
                        switch (menuKind) {
                        case 0:
                            popState();
                            break;
                        case 1:
                            setShopMenuKind(0);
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
                                message = getText(0, 39);
                            } else if (playerCash < shopItemPrices[chosenItem]) {
                                message = getText(0, 41);
                            } else {
                                playSound(2, false);
                                setShopMenuKind(1);
                            }
                            break;
                        // On the confirm prompt, option 0 buys and option 1 cancels. Gold was
                        // checked when the item was picked from the list.
                        case 1:
                            playSound(2, false);
                            switch (selected) {
                            case 0:
                                ownedMask |= 1 << chosenItem;
                                setCash(playerCash + -shopItemPrices[chosenItem]);
                                setShopMenuKind(0);
                                message = getText(0, 42);
                                break;
                            case 1:
                                setShopMenuKind(0);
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
        } else if (event == 4) {
            // Forces a full repaint when drawing resumes after the pause.
            needsRedraw = true;
            pauseGame();
        } else if (event == 1) {
            if (level == stateDepth) {
                // The static panel is repainted only when needsRedraw is set. The rows below are
                // redrawn every frame.
                if (needsRedraw) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    backdrop.setPosition(0, 0);
                    backdrop.paint(graphics);
                    cardSprites[7].setPosition(0, 110);
                    cardSprites[7].paint(graphics);
                    graphics.setColor(545965);
                    graphics.fillRect(0, 112, 240, 188);
                    graphics.setColor(0);
                    graphics.fillRect(96, 0, 143, 1);
                    graphics.fillRect(96, 92, 143, 1);
                    graphics.fillRect(96, 0, 1, 92);
                    graphics.fillRect(239, 0, 1, 93);
                    softKeySprite.drawWrappedText(graphics, message, 104, 8, 127, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.fillRect(96, 93, 144, 18);
                    String goldText = getText(0, 43) + " $" + playerCash;
                    fontSprite.drawString(graphics, goldText, 234, 99, 0, 8);
                    drawButtons(0, 2, 0);
                    needsRedraw = false;
                }

                // Rows start at y 118 and step by 36, each with a 30-pixel bar. Row 4 spans 262 to
                // 292, inside the panel that ends at 300.
                selected = 118;

                for (int k = 0; k < menuCount; ++k) {
                    // menuCursors[index] holds the highlighted row for this state.
                    if (k == menuCursors[level]) {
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
                            softKeySprite.drawString(graphics, itemNames[k], 46, selected + 6, 0, 0);
                            softKeySprite.drawString(graphics, getText(0, 44), 46, selected + 18, 0, 0);
                        } else {
                            fontSprite.drawString(graphics, itemNames[k], 46, selected + 6, 0, 0);
                            fontSprite.drawString(graphics, "$" + shopItemPrices[k], 46, selected + 18, 0, 0);
                        }
                        break;
                    case 1:
                        String label = yesNoLabels[k];
                        fontSprite.drawString(graphics, label, 16, selected + 15, 0, 2);
                        break;
                    default:
                        break;
                    }

                    selected += 36;
                }
            }
        } else if (event == 2) {
            setShopMenuKind(0);
            inMenu = false;
            needsRedraw = true;
            pauseGame();
            resetKeys();
        } else if (event == 3) {
            // Only the portrait for currentHero is kept when leaving.
            releaseCardSprites(false);
            if (backdrop != null) {
                backdrop.release();
                backdrop = null;
            }

            if (itemIconSprite != null) {
                itemIconSprite.release();
                itemIconSprite = null;
            }

            resumeGame();
        }

    }

    /**
     * Sets up text for menu kind 0 or 1. Any other kind only stores menuKind.
     */
    private static void setShopMenuKind(int kind) {
        menuKind = kind;
        switch (menuKind) {
            case 0:
                menuCount = 4;
                // The default row is set for the current top of the stack (stateDepth), not for a
                // passed level.
                menuCursors[stateDepth] = 0;
                message = getText(0, 38);
                return;

            case 1:
                menuCount = 2;
                menuCursors[stateDepth] = 1;
                String args[] = new String[2];
                args[0] = itemNames[chosenItem];
                // Appending to "" turns the short into decimal text.
                args[1] = "" + shopItemPrices[chosenItem];
                message = formatText(getText(0, 40), args);
                break;
        }
    }

    private void handleItemShopLoadEvent(int event, int level) {
        switch (event) {
            case 0:
                // The level below is run first with the same function code. Only the top level,
                // where level == stateDepth, goes on to act.
                dispatchCommand(level - 1, 0);
                if (level != stateDepth) {
                    break;
                }
                // Stage 0 only advances. Stage 1 loads the archives, builds the sprites and
                // leaves.
                if (initStage == 1) {
                    openPack(8, false);
                    loadCardSprite(7, false);
                    openPack(10, false);
                    itemIconSprite = new Sprite(7);
                    backdrop = new Sprite(9);
                    closePack();
                    popState();
                }
                initStage++;
                return;

            case 2:
                initStage = 0;
                return;

            case 3:
                inMenu = true;
                resetKeys();
                return;

            case 1:
                dispatchCommand(level - 1, 1);
                if (level == stateDepth) {
                    drawLoadingFooter();
                }
                return;
        }
    }

    private void handleTravelMenuEvent(int event, int level) {
        switch (event) {
            case 0:
                dispatchCommand(level - 1, 0);
                if (level != stateDepth) {
                    break;
                }
                int selected;
                // A result of -1 closes the menu and a value of 0 or more is a chosen row. Any
                // other value means no choice was made this frame.
                if ((selected = handleMenuNav(menuItems.length, level, 262148, 2097408, -1)) == -1) {
                    popState();
                    return;
                }
                if (selected >= 0) {
                    popState();
                    // With cell 5, level 4 and cellVisited[0] not 1, case 2 built only two rows,
                    // and the second is the actionLabels[14] entry. Row 1 there must run branch 2,
                    // not the player-name branch.
                    if (selected == 1 && currentCell == 5 && currentHero == 4 && cellVisited[0] != 1) {
                        selected = 2;
                    }
                    switch (selected) {
                        case 0:
                            mapRequested = true;
                            break;

                        case 1:
                            if (currentCell != travelCell) {
                                nextCell = travelCell;
                                areaLoaded = false;
                                areaEventChecked = false;
                            }
                            break;

                        case 2:
                            clearActions();
                            addAction(15, -1, 0);
                            startUnitState(0, 3);
                            break;
                    }
                    return;
                }
                break;

            case 1:
                dispatchCommand(level - 1, 1);
                drawMenu();
                drawSoftKeys(0, 2);
                return;

            case 2:
                menuCursors[level] = 0;
                // travelCell is 5 on cell 0 and 0 elsewhere. Choice 1 only acts when the current
                // cell differs from it.
                travelCell = currentCell == 0 ? 5 : 0;
                titleText = getText(0, 47);
                String text = getText(0, 48);
                if (currentCell == 5 && currentHero == 4) {
                    if (cellVisited[0] == 1) {
                        menuItems = (new String[] {
                            text + " " + getText(0, 49),
                            text + " " + getAreaName(travelCell),
                            text + " " + actionLabels[14]
                        });
                    } else {
                        menuItems = (new String[] {
                            text + " " + getText(0, 49),
                            text + " " + actionLabels[14]
                        });
                    }
                } else {
                    menuItems = (new String[] {
                        text + " " + getText(0, 49),
                        text + " " + getAreaName(travelCell)
                    });
                }
                pauseGame();
                resetKeys();
                return;

            case 3:
                titleText = null;
                menuItems = null;
                busy = true;
                resumeGame();
                return;

            case 4:
                pauseGame();
                return;
        }
    }

    private void handleConfirmEvent(int event, int level) {
        switch (event) {
            case 0:
                if (level != stateDepth) {
                    break;
                }
                int selected;
                if ((selected = handleMenuNav(menuItems.length, level, 262148, 2097408, -1)) == -1) {
                    popState();
                    return;
                }
                if (selected == 0) {
                    if (confirmLeaveGame) {
                        saveEnabled = true;
                        if (!confirmQuit) {
                            returnToMainMenu();
                        }
                    }
                    // confirmQuit is checked before confirmNewGame. If both are set, the loop
                    // stops and resetStack(40) is never reached.
                    if (confirmQuit) {
                        stateChanged = true;
                        // Clearing running ends the loop. stateChanged skips the rest of this
                        // frame's pass.
                        running = false;
                        return;
                    }
                    if (confirmNewGame) {
                        resetStack(40);
                        return;
                    }
                } else if (selected == 1) {
                    popState();
                    // After the pop, the screen now on top is checked; if it is screen 1, sound 0
                    // is played.
                    if (stateStack[stateDepth] == 1) {
                        playSound(0, true);
                        return;
                    }
                }
                break;

            case 4:
                needsRedraw = true;
                return;

            case 1:
                // Clears the whole 240x320 screen before drawing, because this paint does not call
                // the lower level first.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawMenu();
                drawSoftKeys(0, 2);
                return;

            case 2:
                if (confirmNewGame) {
                    menuTitle = getText(0, 14);
                } else if (confirmQuit) {
                    menuTitle = getText(0, 45);
                } else {
                    menuTitle = getText(0, 46);
                }
                menuCursors[level] = 1;
                needsRedraw = true;
                titleText = menuTitle;
                // menuItems shares the yesNoLabels array itself, not a copy. Exit only drops the
                // reference.
                menuItems = yesNoLabels;
                return;

            case 3:
                titleText = null;
                menuItems = null;
                menuTitle = null;
                // All three request flags are cleared on exit, so the next opening of the confirm
                // screen starts with none set. On entry its title is picked in the order music,
                // back, default.
                confirmLeaveGame = confirmNewGame = confirmQuit = false;
                return;
        }
    }

    private void handleWardrobeEvent(int event, int level) {
        switch (event) {
            case 0:
                dispatchCommand(level - 1, 0);
                if (level != stateDepth) {
                    break;
                }
                // missionsDisabled is cleared on entry, so the first update pushes state 61.
                // handleWardrobeLoadEvent sets it true again once its last stage runs.
                if (!missionsDisabled) {
                    pushState(61);
                    return;
                }
                int selected;
                if ((selected = handleMenuNav(listItems.length, level, 262148, 2097408, -1)) == -1) {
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
                    chosenSlot = listItems[selected];
                    replaceTop(60);
                    return;
                }
                if (cursorMovedUp || cursorMovedDown) {
                    needsRedraw = true;
                }
                // itemSprite must be non-null here. It is built in stage 1 of the load sequence
                // and only released when this screen is left.
                itemSprite.update();
                return;

            case 2:
                pauseGame();
                needsRedraw = true;
                menuCursors[level] = 0;
                listItems = (new byte[] {
                    1, 2
                });
                missionsDisabled = false;
                return;

            case 3:
                resumeGame();
                listItems = null;
                return;

            case 4:
                pauseGame();
                needsRedraw = true;
                return;

            case 1:
                if (needsRedraw) {
                    drawHeaderScreen(getText(0, 25), false);
                    graphics.setColor(0x854ad);
                    graphics.fillRect(48, 45, 192, 180);
                    int rowY = 60;
                    for (int j = 0; j < listItems.length; j++) {
                        byte id = listItems[j];
                        if (j == menuCursors[level]) {
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, rowY, 45, 27);
                            graphics.setColor(0xf1601a);
                            graphics.fillRect(48, rowY, 198, 27);
                        }
                        String text;
                        if (id == 1) {
                            text = getText(0, 72);
                        } else {
                            text = getText(0, 73);
                        }
                        fontSprite.drawString(graphics, text, 60, rowY + 4, 0, 0);
                        // currentHero is 1-based: level 1 reads row 0 of equipTable. The ids 1
                        // and 2 in listItems pick columns of that row.
                        String name = outfitNames[equipTable[currentHero - 1][id]];
                        fontSprite.drawString(graphics, name, 60, rowY + 16, 0, 0);
                        drawSlot(9, rowY, equipTable[currentHero - 1][id]);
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
                drawSideStrip(180);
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

    private void handleOutfitListEvent(int event, int level) {
        switch (event) {
            case 0:
                dispatchCommand(level - 1, 0);
                if (level != stateDepth) {
                    break;
                }
                int selected;
                // The 6 passed here matches the six rows that case 1 draws. Keep the two the same.
                if ((selected = handleMenuNav(listItems.length, level, 262148, 2097408, 6)) == -1) {
                    replaceTop(59);
                    return;
                }
                if (selected >= 0) {
                    equipTable[currentHero - 1][chosenSlot] = listItems[selected];
                    replaceTop(59);
                    return;
                }
                break;

            case 2:
                pauseGame();
                int count = 0;
                // Two passes because the array is fixed-size. The first pass counts the matching
                // ids and the second fills them in the same order.
                for (int j = 0; j < 32; j++) {
                    // Bit j of ownedOutfitMask marks id j as owned. With j = 31, 1 << j is negative, so
                    // the test has to stay != 0 rather than > 0.
                    if (outfitSlots[j] == chosenSlot && (ownedOutfitMask & 1 << j) != 0) {
                        count++;
                    }
                }

                listItems = new byte[count];
                int k = 0;
                for (int i = 0; i < 32; i++) {
                    if (outfitSlots[i] == chosenSlot && (ownedOutfitMask & 1 << i) != 0) {
                        listItems[k++] = (byte) i;
                    }
                }

                // Puts the cursor on the item already equipped in this slot. If none matches,
                // menuCursors[level] keeps its old value.
                for (int i = 0; i < listItems.length; i++) {
                    if (listItems[i] == equipTable[currentHero - 1][chosenSlot]) {
                        menuCursors[level] = i;
                        break;
                    }
                }

                firstVisibleRow = 0;
                return;

            case 3:
                resumeGame();
                listItems = null;
                return;

            case 4:
                pauseGame();
                return;

            case 1:
                drawHeaderScreen(getText(0, 25), true);
                int rowY = 60;
                // Draws at most six rows from firstVisibleRow, 35 px apart: rows at y = 60, 95,
                // and so on up to 235.
                int end = Math.min(firstVisibleRow + 6, listItems.length);
                for (int row = firstVisibleRow; row < end; row++) {
                    if (row == menuCursors[level]) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, rowY, 45, 27);
                        graphics.setColor(0xf1601a);
                        graphics.fillRect(48, rowY, 198, 27);
                    }
                    String name = outfitNames[listItems[row]];
                    fontSprite.drawString(graphics, name, 60, rowY + 12, 0, 2);
                    drawSlot(9, rowY, listItems[row]);
                    rowY += 35;
                }

                drawButtons(0, 2, 0);
                if (firstVisibleRow > 0) {
                    iconSprite.setAnimation(5);
                    iconSprite.setPosition(144, 47);
                    iconSprite.setFlag(4, true);
                    iconSprite.paint(graphics);
                    iconSprite.setFlag(4, false);
                }
                if (end < listItems.length) {
                    iconSprite.setAnimation(5);
                    iconSprite.setPosition(144, 298);
                    iconSprite.setFlag(7, true);
                    iconSprite.paint(graphics);
                    iconSprite.setFlag(7, false);
                }
                drawSideStrip(252);
                return;
        }
    }

    private void handleWardrobeLoadEvent(int event, int level) {
        switch (event) {
            case 0:
                dispatchCommand(level - 1, 0);
                if (initStage == 0) {
                    if (itemSprite != null) {
                        itemSprite.release();
                        itemSprite = null;
                    }
                    releaseSprite(0);
                    firstRun = true;
                    System.gc();
                } else
                if (initStage == 1) {
                    itemSprite = loadUnitSprite(currentHero, true, true);
                } else
                if (initStage == 2) {
                    if (frameImages == null) {
                        resetFrameImages();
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
                        loadOutfitIcon(initStage - 3);
                    }
                } else
                if (initStage - 3 == 32) {
                    closePack();
                    missionsDisabled = true;
                    popState();
                }
                initStage++;
                return;

            case 1:
                drawLoading(initStage, 35);
                return;

            case 2:
                pauseGame();
                refreshHint();
                initStage = 0;
                return;

            case 3:
                resumeGame();
                clearHint();
                resetKeys();
                return;
        }
    }

    private void handleOutfitShopEvent(int event, int level) {
        switch (event) {
            case 0:
                dispatchCommand(level - 1, 0);
                if (level != stateDepth) {
                    break;
                }
                if (!shopReady) {
                    pushState(63);
                    return;
                }
                switch (shopStage) {
                    case 0:
                        // affordable stays 1 only when every listed item's bit is already set in
                        // ownedOutfitMask. completeOutfitGoals then runs on every update of this stage.
                        int affordable = 1;
                        for (int j = 0; j < listItems.length; j++) {
                            if ((ownedOutfitMask & 1 << listItems[j]) != 0) {
                                continue;
                            }
                            affordable = 0;
                            break;
                        }

                        if (affordable != 0) {
                            completeOutfitGoals();
                        }
                        // busyFlag is forced true only for this one navigation call and then
                        // restored, so callers outside see no change.
                        boolean savedBusyFlag = busyFlag;
                        busyFlag = true;
                        int result = handleMenuNav(listItems.length, level, 262148, 2097408, 5);
                        busyFlag = savedBusyFlag;
                        if (result == -1) {
                            replaceTop(37);
                            return;
                        }
                        if (result >= 0) {
                            chosenOutfit = listItems[result];
                            // Only items whose bit is clear react to a choice. Picking an owned
                            // item does nothing.
                            if ((ownedOutfitMask & 1 << chosenOutfit) == 0) {
                                playSound(2, false);
                                // With enough playerCash the shop moves to confirm stage 1, with the
                                // cursor on row 1 of the two-row question. Otherwise a 100x50 box
                                // opens centred on the 240x320 screen: x = 120 - 50 = 70, y = 160
                                // - 25 = 135.
                                if (playerCash >= priceTable[chosenOutfit]) {
                                    shopStage = 1;
                                    menuCursors[level] = 1;
                                    String args[] = new String[1];
                                    args[0] = outfitNames[chosenOutfit];
                                    titleText = formatText(getText(0, 74), args);
                                    menuItems = new String[2];
                                    args[0] = "" + priceTable[chosenOutfit];
                                    menuItems[0] = formatText(getText(0, 75), args);
                                    menuItems[1] = getText(0, 76);
                                } else {
                                    boxWidth = 100;
                                    boxHeight = 50;
                                    boxX = 120 - (boxWidth >> 1);
                                    boxY = 160 - (boxHeight >> 1);
                                    messageText = getText(0, 50);
                                    pushState(50);
                                }
                            }
                        }
                        break;

                    case 1:
                        int choice = handleMenuNav(menuItems.length, level, 262148, 2097408, -1);
                        boolean done = false;
                        switch (choice) {
                            default:
                                break;

                            // A purchase sets the item's bit in ownedOutfitMask, takes its price off
                            // playerCash and equips it in slot outfitSlots[item] of the current level. It
                            // then falls through on purpose so that it also ends the confirm
                            // stage.
                            case 0:
                                ownedOutfitMask |= 1 << chosenOutfit;
                                setCash(playerCash + -priceTable[chosenOutfit]);
                                playSound(15, true);
                                equipTable[currentHero - 1][outfitSlots[chosenOutfit]] = (byte) chosenOutfit;
                                completeOutfitGoals();
                            // fall through

                            case -1:
                            case 1:
                                done = true;
                                break;
                        }
                        // Back in the list, the cursor lands on the row of the item that was
                        // offered, whether it was bought or declined.
                        if (done) {
                            shopStage = 0;
                            for (int k = 0; k < listItems.length; k++) {
                                if (listItems[k] == chosenOutfit) {
                                    menuCursors[level] = k;
                                    break;
                                }
                            }
                        }
                        break;
                }
                if (objectivesScreenPending) {
                    pushState(32);
                    objectivesScreenPending = false;
                    return;
                }
                break;

            case 2:
                pauseGame();
                menuCursors[level] = 0;
                firstVisibleRow = 0;
                int count = 0;
                int unitIdx;
                for (unitIdx = 0; unitIdx < 32; unitIdx++) {
                    // Splits the 32 ids by a level flag. Without flag 16 only ids 0 to 12 are
                    // listed; with it only ids 13 to 31. In both cases outfitSlots[id] must be
                    // non-zero.
                    if ((hasUnitFlag(currentHero, 16) ? 0 : 1) == (unitIdx >= 0 && unitIdx <= 12 ? 1 : 0) && outfitSlots[unitIdx] != 0) {
                        count++;
                    }
                }

                listItems = new byte[count];
                int k = 0;
                for (unitIdx = 0; unitIdx < 32; unitIdx++) {
                    if ((hasUnitFlag(currentHero, 16) ? 0 : 1) == (unitIdx >= 0 && unitIdx <= 12 ? 1 : 0) && outfitSlots[unitIdx] != 0) {
                        listItems[k++] = (byte) unitIdx;
                    }
                }

                shopReady = false;
                shopStage = 0;
                return;

            case 3:
                resumeGame();
                listItems = null;
                titleText = null;
                menuItems = null;
                frameImages = null;
                // ready goes false as soon as an undone type-4 command is found, because it takes
                // eventDone[i], which the test just saw as false. releaseSprite(0) then runs only
                // if no such command remains, or if commandData is null.
                boolean ready = true;
                if (commandData != null) {
                    for (int i = 0; i < commandData[sectionIndex].length; i++) {
                        if (!eventDone[i] && commandData[sectionIndex][i][0] == 4) {
                            ready = eventDone[i];
                            break;
                        }
                    }

                }
                if (ready) {
                    releaseSprite(0);
                }
                firstRun = true;
                return;

            case 4:
                pauseGame();
                // Repaints the list behind the confirm dialog. The stage drops to 0 and the cursor
                // moves to the item being bought for one paint call, then both are put back.
                if (shopStage == 1) {
                    shopStage = 0;
                    int savedRow = menuCursors[level];
                    for (int j = 0; j < listItems.length; j++) {
                        if (listItems[j] == chosenOutfit) {
                            menuCursors[level] = j;
                            break;
                        }
                    }

                    dispatchCommand(level, 1);
                    menuCursors[level] = savedRow;
                    shopStage = 1;
                    return;
                }
                break;

            case 1:
                if (shopStage == 0) {
                    drawHeaderScreen(getText(0, 26), false);
                    graphics.setColor(0x1f83ff);
                    graphics.fillRect(48, 45, 192, 18);
                    String text = getText(0, 43) + " $" + playerCash;
                    fontSprite.drawString(graphics, text, 144, 51, 0, 1);
                    graphics.setColor(0x854ad);
                    graphics.fillRect(48, 64, 147, 235);
                    // The 5 rows drawn here must match the 5 passed to handleMenuNav in the
                    // update.
                    int end = Math.min(firstVisibleRow + 5, listItems.length);
                    int rowY = 85;
                    for (int i = firstVisibleRow; i < end; i++) {
                        if (i == menuCursors[level]) {
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, rowY, 45, 31);
                            graphics.setColor(0xf1601a);
                            graphics.fillRect(48, rowY, 192, 31);
                        }
                        byte id = listItems[i];
                        Sprite label;
                        // Owned items are drawn with mainFont, and their price is replaced by
                        // the text at index 44.
                        if ((ownedOutfitMask & 1 << id) != 0) {
                            label = mainFont;
                        } else {
                            label = fontSprite;
                        }
                        String name = outfitNames[id];
                        label.drawString(graphics, name, 60, rowY + 5, 0, 0);
                        String priceText;
                        if ((ownedOutfitMask & 1 << id) != 0) {
                            priceText = getText(0, 44);
                        } else {
                            priceText = "$" + priceTable[id];
                        }
                        label.drawString(graphics, priceText, 60, rowY + 20, 0, 0);
                        drawSlot(9, rowY + 2, id);
                        rowY += 36;
                    }

                    drawSideStrip(252);
                    // Assumes at least one listed item, because menuCursors[level] indexes listItems
                    // directly. The second soft button is offered only while the highlighted item
                    // is not yet owned.
                    if ((ownedOutfitMask & 1 << listItems[menuCursors[level]]) == 0) {
                        drawButtons(0, 2, 0);
                    } else {
                        drawButtons(0, -1, 0);
                    }
                    if (firstVisibleRow > 0) {
                        iconSprite.setAnimation(5);
                        iconSprite.setPosition(114, 74);
                        iconSprite.setFlag(4, true);
                        iconSprite.paint(graphics);
                        iconSprite.setFlag(4, false);
                    }
                    if (end < listItems.length) {
                        iconSprite.setAnimation(5);
                        iconSprite.setPosition(120, 276);
                        iconSprite.setFlag(7, true);
                        iconSprite.paint(graphics);
                        iconSprite.setFlag(7, false);
                    }
                } else
                if (shopStage == 1) {
                    drawMenu();
                    drawButtons(0, 2, 0);
                }
                return;
        }
    }

    private static void completeOutfitGoals() {
        if (commandData != null) {
            for (int i = 0; i < commandData[sectionIndex].length; i++) {
                if (!eventDone[i] && commandData[sectionIndex][i][0] == 4) {
                    markEvent(i);
                }
            }

        }
    }

    private void handleOutfitShopLoadEvent(int event, int level) {
        switch (event) {
            case 0:
                dispatchCommand(level - 1, 0);
                if (initStage == 2) {
                    if (frameImages == null) {
                        resetFrameImages();
                    }
                } else
                if (initStage >= 3 && initStage - 3 < 32) {
                    loadOutfitIcon(initStage - 3);
                } else
                if (initStage - 3 == 32) {
                    closePack();
                    shopReady = true;
                    popState();
                }
                initStage++;
                return;

            case 1:
                // The +6 offset ends the bar on 41 when the final stage 35 runs (35 + 6 = 41).
                drawLoading(initStage + 6, 41);
                return;

            case 2:
                pauseGame();
                refreshHint();
                initStage = 0;
                return;

            case 3:
                resumeGame();
                clearHint();
                resetKeys();
                keepHint = false;
                nextHint();
                return;
        }
    }

    private void handleMainMenuLoadEvent(int event, int level) {
        switch (event) {
            case 0:
                dispatchCommand(level - 1, 0);
                if (initStage == 1) {
                    openPack(8, true);
                } else
                if (initStage >= 2 && initStage <= 10) {
                    loadCardSprite(initStage - 2, true);
                } else
                if (initStage == 11) {
                    // Options are saved when minigameEnded or saveEnabled is set. The game itself is
                    // saved only when saveEnabled is set.
                    if (minigameEnded || saveEnabled) {
                        saveOptions();
                    }
                    if (saveEnabled) {
                        saveGame();
                    }
                    if (mainMenuKind == 0) {
                        pushMenu(-1);
                        popMenu();
                    }
                    openPack(10, false);
                    backgroundSprite = new Sprite(8, true);
                } else
                if (initStage == 12) {
                    backdrop = new Sprite(9, true);
                } else
                if (initStage == 13) {
                    arrowSprite = new Sprite(11, true);
                    closePack();
                } else
                if (initStage == 14) {
                    popState();
                }
                initStage++;
                return;

            case 1:
                drawLoading(initStage, 14);
                return;

            case 2:
                refreshHint();
                initStage = 0;
                return;

            case 3:
                clearHint();
                resetKeys();
                // Leaving this screen sets both menuLoaded and restartMenuMusic.
                menuLoaded = true;
                restartMenuMusic = true;
                return;
        }
    }

    private void handleSleepEvent(final int event, final int level) {
        if (event == 0) {
            // In phase 2 the states below are neither ticked nor drawn, so only this state's
            // loading and message run.
            if (phase != 2) {
                // The state below is ticked first, and only the top state (index == stateDepth)
                // runs the phase logic.
                this.dispatchCommand(level - 1, 0);
            }
            if (level == stateDepth) {
                switch (phase) {
                    case 0: {
                        if (phaseTimer >= 3) {
                            setPhase(1);
                        }
                        break;
                    }
                    case 1: {
                        if (phaseTimer >= 10) {
                            setPhase(2);
                        }
                        break;
                    }
                    case 2: {
                        if (phaseTimer == 1) {
                            // Tick 1 of phase 2 starts the turn, and tick 2 decides whether
                            // sprites are reloaded.
                            setTime(wakeUpTime);
                            finishAction();
                            break;
                        }
                        if (phaseTimer == 2) {
                            // A loadedDayPeriod of 0 or 1 takes the skip path. Any other value reloads
                            // the event sprites. The flag is cleared either way so the next event
                            // starts fresh.
                            final int choice = (loadedDayPeriod == 0 || loadedDayPeriod == 1) ? 1 : 0;
                            loadedDayPeriod = 0;
                            if (choice != 0) {
                                // Jumping to 10 makes the increment at the end of this tick give
                                // 11, so the next tick closes the archive and enters phase 3,
                                // skipping all sprite loading.
                                phaseTimer = 10;
                                break;
                            }
                            for (int k = 0; k < animatedCount; ++k) {
                                sceneObjects[animatedObjects[k]].release();
                            }
                            for (int k = 0; k < sequenceCount; ++k) {
                                sceneObjects[sequencedObjects[k]].release();
                            }
                            openPack(extraData[nextCell], true);
                            break;
                        }
                        else if (phaseTimer >= 3 && phaseTimer < 3 + animatedCount) {
                            final int choice = phaseTimer - 3;
                            final byte spriteId = animatedObjects[choice];
                            final Sprite sprite;
                            (sprite = sceneObjects[spriteId]).sheet = new SpriteSheet();
                            sprite.sheet.load(animatedSheetIds[choice], (short[][])null);
                            sprite.sheet.palette = animatedPalettes[choice];
                            sprite.setAnimation(0);
                            // The animation is started unless flag 131072 is set without 524288.
                            if (!sprite.hasFlag(131072) || sprite.hasFlag(524288)) {
                                sprite.sheet.buildFrames(sprite.sheet.palette, 0, -1, -1);
                            }
                            if (!sprite.hasFlag(524288)) {
                                sprite.paint(this.backBuffer);
                            }
                            // With 131072 set, the sprite is disposed in the same tick it was
                            // drawn into the back buffer, so it isn't kept for later frames.
                            if (sprite.hasFlag(131072)) {
                                sprite.release();
                                break;
                            }
                            break;
                        }
                        else if (phaseTimer >= 7 && phaseTimer < 7 + sequenceCount) {
                            // Pending sprites always start at tick 7, whatever animatedCount is. For
                            // example, sequenceCount 2 uses ticks 7 and 8. The guard branch
                            // above is tested first.
                            final int choice = phaseTimer - 3 - 4;
                            final byte spriteId = sequencedObjects[choice];
                            final Sprite sprite;
                            (sprite = sceneObjects[spriteId]).sheet = new SpriteSheet();
                            sprite.sheet.load(sequencedSheetIds[choice], (short[][])null);
                            sprite.sheet.palette = sequencedPalettes[choice];
                            if (!sprite.hasFlag(131072) || sprite.hasFlag(524288)) {
                                sprite.sheet.buildFrames(sprite.sheet.palette, 0, -1, -1);
                            }
                            if (!sprite.hasFlag(524288)) {
                                sprite.paint(this.backBuffer);
                            }
                            if (sprite.hasFlag(131072)) {
                                sprite.release();
                                break;
                            }
                            break;
                        }
                        else if (phaseTimer == 11) {
                            closePack();
                            setPhase(3);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // The state is popped only after fadeActive has been cleared, so the fade
                        // finishes before the pop.
                        if (!fadeActive) {
                            this.popState();
                            break;
                        }
                        break;
                    }
                }
                // The fade step and timer increment run only for the top state. setPhase zeroes
                // the timer, so a new phase starts counting from 0.
                tickFade();
                ++phaseTimer;
                return;
            }
        }
        else if (event == 1) {
            if (phase != 2) {
                this.dispatchCommand(level - 1, 1);
            }
            if (level == stateDepth) {
                drawFade(this.graphics);
                if (phase == 2) {
                    drawLoadingLabel(mainFont, phaseTimer, 120, 160, 0, 1);
                }
            }
        }
        else {
            if (event == 2) {
                pauseGame();
                resetKeys();
                setPhase(0);
                int choice = -1;
                // The choice stays -1 unless action 14 is active. Action 14 gives 2 on level 3 and
                // 1 otherwise.
                if (currentAction == 14) {
                    if (currentHero == 3) {
                        choice = 2;
                    }
                    else {
                        choice = 1;
                    }
                }
                // playerActionAnims is indexed by currentAction, so it needs an entry for every action
                // code.
                this.tryStartAction(choice, playerActionAnims[currentAction]);
                stopSound();
                playSound(10, true);
                return;
            }
            if (event == 3) {
                resumeGame();
                fadeActive = false;
                refusalText = "";
                helpVisible = false;
                lateWarningShown = false;
                ++nightsSlept;
                resetActionUseCounts();
                interactionCounts = new byte[9][6];
                saveGame();
                // saveGame runs before abilityLevel is reset to 40, so the saved data does not
                // include this new value.
                abilityLevel = 40;
                return;
            }
            if (event == 4) {
                pauseGame();
            }
        }
    }

    /**
     * Only phases 1 and 3 start a fade. Phase 1 sets fadingOut and phase 3 clears it. Phases 0 and
     * 2 only reset the timer.
     */
    private static void setPhase(final int newPhase) {
        phase = newPhase;
        phaseTimer = 0;
        switch (phase) {
            case 1: {
                fadingOut = true;
                fadeActive = true;
                startFade();
                return;
            }
            case 3: {
                fadingOut = false;
                fadeActive = true;
                startFade();
                break;
            }
        }
    }

    private void handleCallerCardEvent(final int event, final int level) {
        if (event == 0) {
            this.dispatchCommand(level - 1, 0);
            // Entry resets initStage to 0, so the loading runs on the second tick of this state,
            // not the first.
            if (initStage == 1) {
                stopSound();
                openPack(8, false);
                loadCardSprite(callerCard, false);
                closePack();
            }
            else if (initStage > 1 && (keysPressed & KEY_BACK) != 0) {
                this.popState();
            }
            ++initStage;
        }
        else if (event == 1) {
            if (initStage <= 1) {
                this.drawLoadingFooter();
                return;
            }
            // The card of the caller or speaker stands at the left, its caption in a panel beside
            // it, until confirm closes the screen.
            this.dispatchCommand(level - 1, 1);
            Sprite card = cardSprites[callerCard];
            if (card != null) {
                card.setPosition(0, 110);
                card.paint(graphics);
            }
            this.drawPanel(96, 18, 140, 92);
            fontSprite.drawWrappedText(graphics, caption, 166, 64, 134, 92, 0, 3);
            this.drawButtons(0, -1, 0);
        }
        else {
            if (event == 2) {
                initStage = 0;
                return;
            }
            if (event == 3) {
                exitRequested = true;
                resetKeys();
            }
        }
    }

   private void handleLinksMenuEvent(final int event, final int level) {
      if (event == 0) {
         if (linksLoaded) {
            // Each mask combines several key bits, and any one of them triggers the action.
            // Earlier tests win when several keys are held.
            if ((keysPressed & 0x100040) != 0) {
               ++menuIndex;
            }
            else if ((keysPressed & 0x80010) != 0) {
               --menuIndex;
            }
            else if ((keysPressed & 0x408020) != 0) {
               if (linkEnabled[menuIndex]) {
                  linkOpened = true;
                  if (linkOpened) {
                     // A failed platform request is ignored and the menu stays as it is.
                     try {
                        ((MIDlet) GloftOC.instance).platformRequest(linkUrls[menuIndex]);
                     }
                     catch (Exception ex) {}
                  }
               }
            }
            else if ((keysPressed & KEY_BACK) != 0) {
               this.restartMenuMusic = true;
               this.popState();
               return;
            }
            // The selection wraps around the four items, so -1 becomes 3 and 4 becomes 0.
            if (menuIndex < 0) {
               menuIndex = 3;
            }
            else if (menuIndex > 3) {
               menuIndex = 0;
            }
            if (lastMenuItem != menuIndex) {
               // Item 3 draws loadingSprite instead of a panel, so no panel is built for it.
               if (menuIndex != 3) {
                  if (promoPanel != null) {
                     promoPanel.release();
                     promoPanel = null;
                  }
                  promoPanel = new Sprite(menuSpriteIds[menuIndex], true);
               }
               lastMenuItem = menuIndex;
            }
            ++blinkCounter;
            // This gives a triangle wave over 8 ticks. Counter values 0..7 give blinkFrame
            // 0,1,2,3,4,3,2,1.
            if ((blinkCounter & 0x7) < 4) {
               blinkFrame = (blinkCounter & 0x3);
               return;
            }
            blinkFrame = 4 - (blinkCounter & 0x3);
            return;
         }
         // This runs only while the menu is inactive. The load state's exit sets linksLoaded, so
         // the push happens once.
         if (level == stateDepth) {
            this.pushState(76);
            return;
         }
      }
      else {
         if (event == 1) {
            this.drawGradientBackground();
            // The panel from the previous item stays allocated while item 3 is shown, so this
            // non-null test also gates the item-3 text.
            if (promoPanel != null) {
               if (menuIndex == 3) {
                  loadingSprite.setPosition(120, 40);
                  mainFont.drawString(this.graphics, getText(0, 3), 120, 133, 0, 1);
                  mainFont.drawString(this.graphics, getText(0, 4), 120, 149, 0, 1);
                  mainFont.drawString(this.graphics, getText(0, 5), 120, 165, 0, 1);
                  mainFont.drawString(this.graphics, getText(0, 6), 120, 181, 0, 1);
                  loadingSprite.paint(this.graphics);
               }
               else {
                  promoPanel.setPosition(120, 150);
                  promoPanel.paint(this.graphics);
                  mainFont.drawWrappedText(this.graphics, getText(0, 11 + menuIndex), 120, 299, 200, 28, 14, 3);
               }
            }
            if (linkEnabled[menuIndex]) {
               // The highlight box shows during the first half of each 8-tick blink cycle.
               if ((blinkCounter & 0x7) < 4) {
                  this.graphics.setColor(16715792);
                  if (menuIndex < 3) {
                     this.graphics.fillRect(85, 142, 68, 36);
                     mainFont.drawWrappedText(this.graphics, getText(0, 7), 120, 161, 68, 36, 12, 3);
                  }
                  else {
                     this.graphics.fillRect(85, 200, 68, 36);
                     mainFont.drawWrappedText(this.graphics, getText(0, 8), 120, 219, 68, 36, 12, 3);
                  }
               }
               this.drawSoftKeys(0, 2);
            }
            else {
               this.drawSoftKeys(0, -1);
            }
            arrowSprite.setAnimation(1);
            // The arrows move outward as blinkFrame grows, by up to 4 pixels each.
            arrowSprite.setPosition(7 - blinkFrame, 133);
            arrowSprite.paint(this.graphics);
            arrowSprite.setAnimation(2);
            arrowSprite.setPosition(210 + blinkFrame, 133);
            arrowSprite.paint(this.graphics);
            return;
         }
         if (event == 2) {
            menuIndex = 0;
            lastMenuItem = 0;
            linksLoaded = false;
            stopSound();
            resetKeys();
            return;
         }
         if (event == 3) {
            if (promoPanel != null) {
               promoPanel.release();
               promoPanel = null;
            }
            if (loadingSprite != null) {
               loadingSprite.release();
               loadingSprite = null;
            }
            closePack();
         }
      }
   }

   // Vertical blue gradient: dark at the top and bottom, brightest in the middle
   private void drawGradientBackground() {
      for (int i = 0; i < 320; ++i) {
         int n;
         if (i <= 160) {
            // Only the blue channel is set, rising to 255 at row 160. For example, row 80 gives
            // 127 and row 240 gives 127.
            n = i * 255 / 160;
         }
         else {
            n = (320 - i) * 255 / 160;
         }
         this.graphics.setColor(n);
         this.graphics.drawLine(0, i, 240, i);
      }
   }

   private void handleLinksLoadEvent(final int event, final int level) {
      if (event == 0) {
         this.dispatchCommand(level - 1, 0);
         if (initStage == 1) {
            startFade();
         }
         else if (initStage == 2) {
            openPack(1, false);
         }
         else if (initStage == 3) {
            loadingSprite = new Sprite(0, true);
         }
         else if (initStage == 4) {
            openPack(20, true);
         }
         else if (initStage == 5) {
            promoPanel = new Sprite(menuSpriteIds[menuIndex], true);
         }
         else if (initStage == 6) {
            linkUrls = new String[4];
            linkEnabled = new boolean[4];
            for (int i = 0; i < 4; ++i) {
               try {
                  linkUrls[i] = ((MIDlet) GloftOC.instance).getAppProperty(getText(0, 114 + i));
               }
               catch (Exception ex) {}
               // Missing properties give null. Values shorter than 7 characters also leave the
               // link disabled, and so does an exception while reading, since the slot stays null.
               if (linkUrls[i] != null && linkUrls[i].length() >= 7) {
                  linkEnabled[i] = true;
               }
               else {
                  linkEnabled[i] = false;
               }
            }
         }
         else if (initStage == 7) {
            this.popState();
            stopSound();
         }
         ++initStage;
         return;
      }
      if (event == 1) {
         // One init step runs per tick, so progress is shown as initStage out of 7.
         this.drawLoading(initStage, 7);
         return;
      }
      if (event == 2) {
         this.refreshHint();
         initStage = 0;
         return;
      }
      if (event == 3) {
         this.clearHint();
         resetKeys();
         linksLoaded = true;
      }
   }

   private void handleHelpEvent(final int event, final int level) {
      if (event == 0) {
         this.dispatchCommand(level - 1, 0);
         if (level == stateDepth) {
            creditsSprite.update();
            if ((keysPressed & 0x408020) != 0) {
               this.popState();
               // Confirming removes this state and the one beneath it.
               this.popState();
               return;
            }
         }
      }
      else {
         if (event == 1) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(10, 108, 220, 20);
            this.graphics.setColor(545965);
            this.graphics.fillRect(10, 128, 220, 85);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(10, 107, 220, 1);
            this.graphics.fillRect(10, 213, 220, 1);
            this.graphics.fillRect(9, 107, 1, 107);
            this.graphics.fillRect(230, 107, 1, 107);
            this.graphics.setColor(0);
            this.graphics.fillRect(231, 110, 2, 106);
            this.graphics.fillRect(12, 214, 220, 2);
            titleFont.drawString(this.graphics, getText(0, 88), 120, 120, 0, 3);
            creditsSprite.paint(this.graphics);
            this.drawButtons(-1, 2, 0);
            return;
         }
         if (event == 2) {
            pauseGame();
            creditsSprite = new Sprite();
            // The sprite shares sprites[0]'s core, and exit only drops the reference rather than
            // calling dispose.
            creditsSprite.sheet = sprites[0].sheet;
            creditsSprite.setAnimation(27);
            creditsSprite.setPosition(120, 203);
            resetKeys();
            return;
         }
         if (event == 3) {
            creditsSprite = null;
            resumeGame();
            return;
         }
         if (event == 4) {
            pauseGame();
            needsRedraw = true;
            // Lowering stateDepth for one call makes index - 1 equal stateDepth, so the state
            // below runs its top-only drawing code. The count is restored right after.
            --stateDepth;
            this.dispatchCommand(level - 1, 1);
            ++stateDepth;
         }
      }
   }

   private void handleCreditsEvent(final int event, final int level) {
      if (event == 0) {
         if (level == stateDepth) {
            creditsY -= 2;
            creditsPhase += 2;
            // The scroll moves 2 pixels per tick, so one 18-pixel line is rendered every 9 ticks,
            // just before it scrolls into view.
            if (creditsPhase >= 18) {
               this.drawScrollLine();
               creditsPhase %= 18;
            }
            // The credits end once the last line has scrolled above the top, or on any key in
            // 0x4000. For example, 40 lines end below creditsY -720.
            if (creditsY < creditsEndY || (keysPressed & KEY_BACK) != 0) {
               this.replaceTop(73);
               return;
            }
         }
      }
      else if (event == 1) {
         if (level == stateDepth) {
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 320);
            this.graphics.setClip(0, 16, 240, 288);
            // The off-screen text buffer wraps around; draw it in two pieces once scrolled past the top
            if (creditsY < 0) {
               // Buffer rows wrap every 306 pixels. For example, creditsY -50 gives firstRow 50. Rows
               // 50..305 are drawn at y 16 and rows 0..49 at y 16 + 256 = 272. Anchor 20 is TOP |
               // LEFT.
               final int firstRow = -creditsY % 306;
               final int rowsToEnd = 306 - firstRow;
               this.graphics.drawRegion(this.backgroundImage, 0, firstRow, 240, rowsToEnd, 0, 0, 16, 20);
               this.graphics.drawRegion(this.backgroundImage, 0, 0, 240, firstRow, 0, 0, 16 + rowsToEnd, 20);
            }
            else {
               this.graphics.drawImage(this.backgroundImage, 0, 16 + creditsY, 20);
            }
            this.graphics.setClip(0, 0, 240, 320);
            this.drawButtons(1, -1, 0);
            return;
         }
      }
      else {
         if (event == 2) {
            creditsText = getText(3, 9);
            for (int i = 1; i <= 8; ++i) {
               creditsText = creditsText + getText(3, i) + "||";
            }
            creditsText += getText(3, 10);
            // The return value is kept as the line count. Scrolling and the end position are both
            // derived from it at 18 pixels per line.
            creditsLineCount = mainFont.drawWrappedText(this.graphics, creditsText, 120, 0, 240, 0, 18, 65536);
            this.backBuffer.setColor(0);
            this.backBuffer.fillRect(0, 0, 240, 320);
            // The scroll starts one full buffer height below, so the text enters from the bottom
            // edge.
            creditsY = 306;
            creditsEndY = -(creditsLineCount * 18);
            creditsPhase = 0;
            creditsScrollIndex = 0;
            playSound(0, true);
            pauseGame();
            return;
         }
         if (event == 3) {
            creditsText = null;
            resumeGame();
            return;
         }
         if (event == 4) {
            pauseGame();
         }
      }
   }

   // Renders the next credits line into the wrapping off-screen buffer
   private void drawScrollLine() {
      // This is the row of this line inside the 306-row buffer, and wrapShift shifts the text back by
      // whole wraps. For example, index 20 gives row 360 % 306 = 54 and wrapShift -306.
      final int row = creditsScrollIndex * 18 % 306;
      final int wrapShift = -(creditsScrollIndex * 18 / 306 * 306);
      this.backBuffer.setColor(0);
      // The row is blanked before drawing. Once the index passes the last line, the row is only
      // blanked, so the tail scrolls out as black.
      this.backBuffer.fillRect(0, row, 240, 18);
      if (creditsScrollIndex < creditsLineCount) {
         mainFont.drawScrolled(this.backBuffer, creditsText, wrapShift + 5, 18, creditsScrollIndex);
      }
      ++creditsScrollIndex;
   }

   private void handleContinuePromptEvent(final int event, final int level) {
      if (event == 0) {
         if (level == stateDepth) {
            int choice;
            // A result of 0 restarts the stack at state 41, and 1 goes back. Other results leave
            // the menu open.
            if ((choice = this.handleMenuNav(menuItems.length, level, 262148, 2097408, -1)) == 0) {
               levelDataPos = 0;
               saveEnabled = true;
               this.resetStack(41);
               return;
            }
            if (choice == 1) {
               saveEnabled = true;
               this.returnToMainMenu();
               return;
            }
         }
      }
      else if (event == 1) {
         if (level == stateDepth) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 320);
            this.drawMenu();
            this.drawSoftKeys(-1, 2);
            return;
         }
      }
      else {
         if (event == 2) {
            menuCursors[level] = 0;
            titleText = getText(0, 90);
            menuItems = yesNoLabels;
            pauseGame();
            resetKeys();
            return;
         }
         if (event == 3) {
            titleText = null;
            menuItems = null;
            resumeGame();
            return;
         }
         if (event == 4) {
            pauseGame();
         }
      }
   }

   private void handleSplashEvent(final int event, final int level) {
      if (event == 0) {
         this.dispatchCommand(level - 1, 0);
         if (level == stateDepth && (keysPressed & 0x400020) != 0) {
            playSound(2, false);
            // State 65 is pushed above the replacement state 1, so 65 runs first.
            this.replaceTop(1);
            this.pushState(65);
            return;
         }
      }
      else if (event == 1) {
         if (level == stateDepth) {
            this.graphics.setColor(2097921);
            this.graphics.fillRect(0, 0, 240, 113);
            this.graphics.setColor(16672009);
            this.graphics.fillRect(0, 207, 240, 113);
            splashSprite.setPosition(120, 160);
            splashSprite.paint(this.graphics);
            // The prompt is visible for 8 ticks out of every 16.
            if ((animTick & 0xF) < 8) {
               mainFont.drawString(this.graphics, getText(0, 15), 120, 240, 0, 1);
               return;
            }
         }
      }
      else {
         if (event == 2) {
            playSound(0, true);
            return;
         }
         if (event == 3 && splashSprite != null) {
            splashSprite.release();
            splashSprite = null;
         }
      }
   }

   /**
    * There is only one saved clip, so a nested save overwrites the outer one.
    */
   private static void saveClip(final Graphics g) {
      savedClipX = g.getClipX();
      savedClipY = g.getClipY();
      savedClipWidth = g.getClipWidth();
      savedClipHeight = g.getClipHeight();
   }

   private static void restoreClip(final Graphics g) {
      g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
   }

   // Claims the first free of three slots in the bit mask; -1 when all are taken
   private static int allocSlot() {
      for (int i = 0; i < 3; ++i) {
         final boolean b = (slotBits & 1 << i) != 0;
         if (!b) {
            slotBits |= 1 << i;
            return i;
         }
      }
      return -1;
   }

   /**
    * Clearing a bit that is already free leaves the mask unchanged.
    */
   private static void freeSlot(final int n) {
      slotBits &= ~(1 << n);
   }

    // Loads the current level one step per call; returns true once loading is finished.
    private boolean loadLevelStep() {
        // Each call performs one step. Step 3 handles one object and step 5 one character slot per
        // call. loadStep is not reset after step 6, so further calls keep returning true.
        switch (loadStep) {
            case 0:
                {
                    currentCell = nextCell;
                    levelTimer = 0;
                    short resourceId = areaResourceIds[nextCell];
                    // Chapter 3 replaces the level 1 data with resource 12, and getAreaName
                    // overrides that level's name the same way.
                    if (currentHero == 3 && nextCell == 1) {
                        resourceId = 12;
                    }
                    openPack(22, false);
                    levelData = getEntry(resourceId);
                    closePack();
                    levelDataPos = 0;
                    // Header bytes are read unsigned (0..255) in a fixed order that the level data
                    // must follow.
                    mapWidth = levelData[levelDataPos++] & 0xff;
                    mapHeight = levelData[levelDataPos++] & 0xff;
                    mapOriginX = levelData[levelDataPos++] & 0xff;
                    mapOriginY = levelData[levelDataPos++] & 0xff;
                    mapOriginY += 0;
                    doorX = levelData[levelDataPos++] & 0xff;
                    doorY = levelData[levelDataPos++] & 0xff;
                    initStage = levelData[levelDataPos++] & 0xff;
                    startY = levelData[levelDataPos++] & 0xff;
                    doorY += 0;
                    startY += 0;
                    actorX[0] = initStage;
                    actorY[0] = startY;
                    if (dayEnded || busy3) {
                        busy3 = false;
                    }
                    mapBorder = levelData[levelDataPos++] & 0xff;
                    animatedCount = 0;
                    sequenceCount = 0;
                    loadedDayPeriod = getDayPeriod();
                    loadStep++;
                    loadCounter = 0;
                    break;
                }
            case 1:
                openPack(0, true);
                // Each layer is either a plain color or an image resource.
                for (int layer = 0; layer < 3; layer++) {
                    byte layerType;
                    if ((layerType = (byte) readUnsignedByte(levelData, levelDataPos++)) == 0) {
                        frameColors[layer] = readInt(levelData, levelDataPos);
                        layerImages[layer] = null;
                    } else {
                        byte[] imageData = getEntry(readInt(levelData, levelDataPos) & 0xff);
                        layerImages[layer] = Image.createImage(imageData, 0, imageData.length);
                    }
                    // Each layer record is a type byte and a 4-byte value, so the position
                    // advances by 4 for colors and images alike. Image resource ids use only the
                    // low byte.
                    levelDataPos += 4;
                }
                closePack();
                // Ten object slots per tile, all set to -1 to mark them empty before step 3
                // registers objects.
                tileObjects = new byte[mapHeight][mapWidth][10];
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        for (int slot = 0; slot < 10; slot++) {
                            tileObjects[row][col][slot] = -1;
                        }
                    }
                }
                loadStep++;
                loadCounter = 0;
                break;
            case 2:
                {
                    drawFrame(backBuffer, mapOriginX, mapOriginY - mapBorder - 2 - 6, mapHeight, mapWidth);
                    int objectCount = readUnsignedByte(levelData, levelDataPos++);
                    sceneObjects = new Sprite[objectCount];
                    // Swaps 20 units of the progress total for one unit per object, since step 3
                    // runs once per object.
                    cursorX -= 20;
                    cursorX += objectCount;
                    // This archive stays open across every call of step 3 and is closed at the
                    // start of step 4.
                    openPack(extraData[nextCell], true);
                    loadStep++;
                    loadCounter = 0;
                    break;
                }
            case 3:
                {
                    int index = loadCounter;
                    // Record layout: name length and name (skipped), 4-byte sprite id, x, y, two
                    // flag bytes, sequence, hidden byte plus one extra byte when hidden, one
                    // skipped byte, offsets, optional action, blocking flag, tile area, flag
                    // 524288, saved animation, saved sequence.
                    short nameLength = (short) (readUnsignedByte(levelData, levelDataPos++) & 0xff);
                    levelDataPos += nameLength;
                    int spriteId = readInt(levelData, levelDataPos);
                    levelDataPos += 4;
                    Sprite object = new Sprite(spriteId, false);
                    sceneObjects[index] = object;
                    int posX = readUnsignedByte(levelData, levelDataPos++);
                    int posY = readUnsignedByte(levelData, levelDataPos++);
                    boolean mirrored = readUnsignedByte(levelData, levelDataPos++) != 0;
                    boolean flipped = readUnsignedByte(levelData, levelDataPos++) != 0;
                    object.setPosition(posX, posY);
                    object.setFlag(1, mirrored);
                    object.setFlag(2, flipped);
                    int sequence = readUnsignedByte(levelData, levelDataPos++);
                    object.loadAnimation(0);
                    object.sheet.palette = sequence;
                    // Depth grows by 16 per object in file order: index 0 gets 16, index 2 gets
                    // 48. depthAt relies on the same formula.
                    object.depth = (index << 4) + 16;
                    byte hidden = levelData[levelDataPos++];
                    object.setFlag(131072, hidden != 0);
                    if (hidden != 0) {
                        levelDataPos++;
                    }
                    levelDataPos++;
                    object.offsetX = levelData[levelDataPos++];
                    object.offsetY = levelData[levelDataPos++];
                    byte hasAction = levelData[levelDataPos++];
                    if (hasAction != 0) {
                        byte actionType = levelData[levelDataPos++];
                        // The record length depends on actionParamCounts, so that table must match
                        // the level data or every following field is read from the wrong offset.
                        byte[] action = new byte[1 + actionParamCounts[actionType]];
                        action[0] = actionType;
                        for (int k = 1; k < action.length; k++) {
                            action[k] = levelData[levelDataPos++];
                        }
                        object.action = action;
                    }
                    object.setFlag(262144, readUnsignedByte(levelData, levelDataPos++) != 0);
                    object.tileArea = new byte[4];
                    object.tileArea[0] = levelData[levelDataPos++];
                    object.tileArea[1] = levelData[levelDataPos++];
                    object.tileArea[2] = levelData[levelDataPos++];
                    object.tileArea[3] = levelData[levelDataPos++];
                    int left = object.tileArea[0] & 0xff;
                    int top = object.tileArea[1] & 0xff;
                    int width = object.tileArea[2] & 0xff;
                    int height = object.tileArea[3] & 0xff;
                    // Register the object in the first free slot of every tile it covers.
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            // Slots fill from the front, so the count of used slots is the first
                            // free one. An eleventh object on one tile throws
                            // ArrayIndexOutOfBoundsException.
                            int used = 0;
                            for (int slot = 0; slot < 10; slot++) {
                                if (tileObjects[top + row][left + col][slot] != -1) {
                                    used++;
                                }
                            }
                            // Indices are stored as bytes with -1 meaning empty, so only object
                            // indices 0..127 can be registered.
                            tileObjects[top + row][left + col][used] = (byte) index;
                        }
                    }
                    object.setFlag(524288, readUnsignedByte(levelData, levelDataPos++) != 0);
                    int savedAnimation = readUnsignedByte(levelData, levelDataPos++);
                    int savedSequence = readUnsignedByte(levelData, levelDataPos++);
                    // Saved animation and sequence are applied only when the level state is
                    // neither 0 nor 1. They are still recorded below in every state, together with
                    // the default sequence from the file.
                    if (loadedDayPeriod != 0 && loadedDayPeriod != 1) {
                        if (savedAnimation != 0) {
                            object.loadAnimation(savedAnimation);
                        }
                        if (savedSequence != 0 && object.sheet != null) {
                            object.sheet.palette = savedSequence;
                        }
                    }
                    if (savedAnimation != 0) {
                        animatedSheetIds[animatedCount] = object.sheet.id;
                        animatedSavedAnims[animatedCount] = (byte) savedAnimation;
                        animatedObjects[animatedCount] = (byte) index;
                        animatedPalettes[animatedCount] = (byte) sequence;
                        animatedCount++;
                    }
                    if (savedSequence != 0) {
                        sequencedSheetIds[sequenceCount] = object.sheet.id;
                        sequencedSavedPalettes[sequenceCount] = (byte) savedSequence;
                        sequencedObjects[sequenceCount] = (byte) index;
                        sequencedPalettes[sequenceCount] = (byte) sequence;
                        sequenceCount++;
                    }
                    if ((!object.hasFlag(131072) || object.hasFlag(524288)) && object.sheet != null) {
                        object.sheet.buildFrames(object.sheet.palette, 0, -1, -1);
                        object.sheet.releaseData();
                    }
                    // Objects flagged 524288 are left out of the map buffer, and all others are
                    // baked into it here.
                    if (!object.hasFlag(524288)) {
                        object.paint(backBuffer);
                    }
                    loadCounter++;
                    if (loadCounter == sceneObjects.length) {
                        loadStep++;
                        loadCounter = 0;
                    }
                    break;
                }
            case 4:
                {
                    closePack();
                    for (int k = 0; k < sceneObjects.length; k++) {
                        Sprite object = sceneObjects[k];
                        // Hidden objects get flag 65536 so prepareRedraw skips them, then their
                        // resources are released.
                        if (object.hasFlag(131072)) {
                            object.setFlag(65536, true);
                            object.release();
                        }
                    }
                    byte zoneCount = (byte) readUnsignedByte(levelData, levelDataPos++);
                    pathPoints = new byte[zoneCount][];
                    pathStarts = new byte[zoneCount][1];
                    for (int zone = 0; zone < zoneCount; zone++) {
                        short pointCount = (short) (byte) readUnsignedByte(levelData, levelDataPos++);
                        for (int k = 0; k < 1; k++) {
                            pathStarts[zone][k] = (byte) readUnsignedByte(levelData, levelDataPos++);
                        }
                        // Three bytes per point, so a zone with 4 points stores 12 bytes after its
                        // type byte.
                        pathPoints[zone] = new byte[3 * pointCount];
                        for (int k = 0; k < pathPoints[zone].length; k++) {
                            pathPoints[zone][k] = (byte) readUnsignedByte(levelData, levelDataPos++);
                        }
                        pathPoints[zone][1] += 0;
                    }
                    drawOrder = new int[9];
                    sceneDirty = true;
                    // Level data and layer images are dropped after parsing. The map is already
                    // drawn into the buffer.
                    levelData = null;
                    for (int layer = 0; layer < layerImages.length; layer++) {
                        layerImages[layer] = null;
                    }
                    idleTimer = 15000;
                    openPack(8, false);
                    loadCardSprite(currentHero, false);
                    closePack();
                    loadStep++;
                    loadCounter = 0;
                    break;
                }
            case 5:
                // Slot 0 is rebuilt only when firstRun is set. Other slots in this level
                // are placed at the next spawn point, and one with no spawn point left keeps its
                // previous state.
                if (loadCounter == 0) {
                    if (firstRun) {
                        releaseSprite(0);
                        sprites[loadCounter] = loadUnitSprite(currentHero, true, false);
                        firstRun = false;
                    }
                } else if (canReach(loadCounter, currentCell)) {
                    int spawn;
                    if ((spawn = allocSlot()) >= 0) {
                        transitionUnit(loadCounter, 1);
                        assignPath(loadCounter, spawn);
                    }
                } else {
                    transitionUnit(loadCounter, 2);
                }
                loadCounter++;
                if (loadCounter == 9) {
                    loadStep++;
                    loadCounter = 0;
                    winDialogId = cursorX;
                }
                break;
            case 6:
                // The intro appears only on the first visit to a level, and not in game state 14
                // or 15, with a pending dialog, or during transition 204 or 205.
                if (currentAction != 14 && currentAction != 15 && lastCallTime == -1 && dialogId != 205 && dialogId != 204
                        && areaEvents[nextCell] == 0) {
                    needsRepaint = true;
                }
                // Transitions 204 and 205 are consumed here once loading finishes.
                if (dialogId == 205 || dialogId == 204) {
                    dialogId = -1;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    private static void unloadLevel() {
        if (sceneObjects != null) {
            for (int k = 0; k < sceneObjects.length; k++) {
                if (sceneObjects[k] != null) {
                    sceneObjects[k].release();
                }
                sceneObjects[k] = null;
            }
        }
        sceneObjects = null;
        pathStarts = null;
        pathPoints = null;
        for (int slot = 0; slot < 9; slot++) {
            // Slot 0 is never removed, so it survives level changes.
            if (slot != 0) {
                releaseSprite(slot);
            }
        }
        clearActions();
    }

    // Marks the objects that must be redrawn and assigns character depths.
    private static void prepareRedraw() {
        sortCharacters();
        for (int k = 0; k < sceneObjects.length; k++) {
            Sprite object;
            if ((object = sceneObjects[k]) != null) {
                // Objects flagged 524288 were never drawn into the map buffer during loading, so
                // they are refreshed on every redraw.
                if (object.hasFlag(524288)) {
                    object.resetClip();
                    object.dirty = true;
                    object.refresh();
                } else if (!object.hasFlag(131072)) {
                    object.dirty = false;
                    Object cached = null;
                    int[] bounds = object.getBounds();
                    boolean refreshed = false;
                    object.resetClip();
                    if (fullRedraw) {
                        // Flag 65536 marks the hidden objects released during loading, which are
                        // never redrawn.
                        if (!object.hasFlag(65536)) {
                            object.resetClip();
                            object.dirty = true;
                            object.refresh();
                        }
                    } else {
                        for (int slot = 0; slot < 9; slot++) {
                            if (sprites[slot] != null) {
                                Sprite character = sprites[slot];
                                int[] characterBounds = character.getBounds();
                                // Overlap test on x (bounds 0 and 1) and y (bounds 2 and 3) for
                                // objects at or in front of the character's depth. Each
                                // overlapping character adds a clip region, but the object is
                                // refreshed only once.
                                if (object.depth >= character.depth
                                        && (bounds[0] >= characterBounds[0] || bounds[1] >= characterBounds[0])
                                        && (bounds[0] <= characterBounds[1] || bounds[1] <= characterBounds[1])
                                        && (bounds[2] >= characterBounds[2] || bounds[3] >= characterBounds[2])
                                        && (bounds[2] <= characterBounds[3] || bounds[3] <= characterBounds[3])
                                        && !object.hasFlag(65536)) {
                                    object.addClip(characterBounds[0], characterBounds[2], characterBounds[1], characterBounds[3]);
                                    if (!refreshed) {
                                        object.dirty = true;
                                        object.refresh();
                                        refreshed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        int drawn = 0;
        for (int order = 0; order < drawOrderCount; order++) {
            int slot = drawOrder[order];
            if (characterLinks[slot] != -1) {
                slot = characterLinks[slot];
            }
            // Probes 2 pixels below the character. One less than the front object's depth puts the
            // character just behind it, and since object depths are multiples of 16 it never
            // equals one.
            int depth = depthAt(actorX[slot], 2 + actorY[slot]) - 1;
            sprites[slot].dirty = true;
            sprites[slot].depth = depth;
            // Adjacent characters in draw order keep the one with the greater y at the greater
            // depth, even when the objects around them would order them otherwise.
            if (order > 0) {
                int previousSlot = drawOrder[order - 1];
                if (actorY[previousSlot] < actorY[slot] && sprites[previousSlot].depth >= sprites[slot].depth) {
                    sprites[slot].depth = sprites[previousSlot].depth + 1;
                } else if (actorY[previousSlot] > actorY[slot] && sprites[previousSlot].depth <= sprites[slot].depth) {
                    sprites[slot].depth = sprites[previousSlot].depth - 1;
                }
            }
            sprites[slot].refresh();
        }
        sceneDirty = false;
    }

    // Collects the drawable characters and sorts them by descending y.
    private static void sortCharacters() {
        drawOrderCount = 0;
        for (int slot = 0; slot < 9; slot++) {
            runUnitState(slot, 0);
        }
        // Selection sort over at most 9 entries, greatest y first.
        for (int k = 0; k < drawOrderCount; k++) {
            int max = k;
            for (int m = k + 1; m < drawOrderCount; m++) {
                if (actorY[drawOrder[m]] > actorY[drawOrder[max]]) {
                    max = m;
                }
            }
            int swap = drawOrder[k];
            drawOrder[k] = drawOrder[max];
            drawOrder[max] = swap;
        }
    }

    // Converts screen coordinates to an isometric tile, packed as (row << 8) | column.
    private static int screenToTile(int x, int y) {
        // Converts to 8.8 fixed point before dividing. u is dx/8 and v is dy/4, the row is (v -
        // u)/2 and the column is (u + v)/2, both floored by the arithmetic shift. Example: a point
        // 16 right of and 8 below the origin gives u = v = 512, so row 0 and column 2. Points left
        // of or above the map give negative indices.
        int dx = x - mapOriginX << 8;
        int dy = y - mapOriginY << 8;
        int u = dx >> 3;
        int v = dy >> 2;
        // Callers unpack with >> 8 and & 0xff, which only round-trips for columns 0..255. A
        // negative column's sign bits fill the row part.
        return v - u >> 1 >> 8 << 8 | u + v >> 1 >> 8;
    }

    private static boolean isTileWalkable(int row, int col) {
        // Tiles outside the map count as blocked, as does any tile holding an object flagged
        // 262144.
        if (row >= 0 && row < mapHeight && col >= 0 && col < mapWidth) {
            for (int slot = 0; slot < tileObjects[row][col].length; slot++) {
                if (tileObjects[row][col][slot] != -1 && sceneObjects[tileObjects[row][col][slot]].hasFlag(262144)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean isPointWalkable(int x, int y) {
        // Only points inside the 240 by 320 screen are tested.
        if (x < 240 && y < 320 && x >= 0 && y >= 0) {
            int tile = screenToTile(x, y);
            return isTileWalkable(tile >> 8, tile & 0xff);
        }
        return false;
    }

    // Returns the depth of the nearest object in front of the point, or 1024 if there is none.
    private static int depthAt(int x, int y) {
        int tile = screenToTile(x, y);
        int row = tile >> 8;
        int col = tile & 0xff;
        int best = -1;
        // Walks four steps diagonally towards row+1, column+1. At each step it checks that tile
        // and its neighbours at row-1 and column-1, and only slot 0 of each tile is consulted.
        for (int step = 0; step < 4; step++) {
            row++;
            col++;
            int checkRow = row;
            int checkCol = col;
            for (int k = 0; k < 3; k++) {
                byte objectIndex = checkRow >= 0 && checkRow < mapHeight && checkCol >= 0 && checkCol < mapWidth
                        ? tileObjects[checkRow][checkCol][0] : -1;
                if (objectIndex != -1) {
                    // Same formula as the object depth set during loading, so index 0 gives 16 and
                    // index 3 gives 64. The smallest qualifying depth wins, and that object is
                    // marked dirty as a side effect.
                    int depth = (objectIndex << 4) + 16;
                    if ((best == -1 || best > depth)
                            && (!sceneObjects[objectIndex].hasFlag(131072) || sceneObjects[objectIndex].hasFlag(262144))) {
                        best = depth;
                        sceneObjects[objectIndex].dirty = true;
                    }
                }
                checkRow = row - (k + 1) % 2;
                checkCol = col - k % 2;
            }
        }
        if (best == -1) {
            // 1024 equals the depth of index 63, so it lies above every object with a lower index.
            return 1024;
        }
        return best;
    }

    // Builds the list of actions available around the given screen point.
    private static void collectActions(int x, int y) {
        int tile = screenToTile(x, y);
        int row = tile >> 8;
        int col = tile & 0xff;
        clearActions();
        for (int slot = 0; slot < 9; slot++) {
            if (slot != 0 && hasUnitFlag(slot, 2)) {
                int otherTile = screenToTile(actorX[slot], actorY[slot]);
                int otherRow = otherTile >> 8;
                // Characters within 2 tiles on both axes are offered action 0 with their slot as
                // target unless flagged 1024. Farther ones lose flag 4.
                if (Math.abs(col - (otherTile & 0xff)) <= 2 && Math.abs(row - otherRow) <= 2) {
                    if (!hasUnitFlag(slot, 1024)) {
                        setUnitFlag(slot, 4, true);
                        addAction(0, 0, slot);
                    }
                } else {
                    setUnitFlag(slot, 4, false);
                }
            }
        }
        // neighbourOffsets holds (column, row) pairs.
        for (int k = 0; k < neighbourOffsets.length; k += 2) {
            int neighbourCol = col + neighbourOffsets[k];
            int neighbourRow = row + neighbourOffsets[k + 1];
            if (neighbourRow >= 0 && neighbourRow < mapHeight && neighbourCol >= 0 && neighbourCol < mapWidth) {
                for (int slot = 0; slot < tileObjects[neighbourRow][neighbourCol].length; slot++) {
                    byte objectIndex;
                    byte[] action;
                    // Type 3 needs at least two items. Types 14 and 15 apply only to the chapter's
                    // target object on its target level, and type 22 only to the chapter's exit
                    // object. The chapter - 1 lookups are evaluated only for those types.
                    if ((objectIndex = tileObjects[neighbourRow][neighbourCol][slot]) != -1
                            && (action = sceneObjects[objectIndex].action) != null
                            && (action[0] != 3 || countVisitedAreas() >= 2)
                            && (action[0] != 14 && action[0] != 15
                                    || objectIndex == findObjectByAnimation(targetObjectAnims[currentHero - 1])
                                            && currentCell == unitLayer[currentHero - 1])
                            && (action[0] != 22 || objectIndex == findObjectByAnimation(exitObjectAnims[currentHero - 1]))) {
                        int target;
                        // Type 11 becomes action 12 aimed at the first active character, if that
                        // is in slots 1..6. Otherwise the object's own action is offered.
                        if (action[0] == 11 && (target = firstActiveCharacter()) >= 1 && target <= 6) {
                            setUnitFlag(target, 4, true);
                            addAction(12, 0, target);
                        } else {
                            // One object may cover several neighbour tiles, and addAction drops
                            // the repeats.
                            addAction(action[0], 1, objectIndex);
                        }
                    }
                }
            }
        }
    }

    private static void setGroupSelected(boolean selected) {
        for (int slot = 0; slot < 9; slot++) {
            if (hasUnitFlag(slot, 2)) {
                // Slot 0 is not stopped; only its selection changes.
                if (slot != 0) {
                    stopWalkAnimation(slot);
                }
                setUnitFlag(slot, 32, selected);
                activeFlags[slot] = selected;
            }
        }
    }

    private static int countActiveCharacters() {
        int count = 0;
        for (int slot = 0; slot < 9; slot++) {
            if (hasUnitFlag(slot, 2)) {
                count++;
            }
        }
        return count;
    }

    private static int findObjectByAnimation(int animationId) {
        for (int k = 0; k < sceneObjects.length; k++) {
            if (sceneObjects[k].sheet != null && sceneObjects[k].sheet.id == animationId) {
                return k;
            }
        }
        return -1;
    }

    // Adds an action unless the same one is already listed.
    private static void addAction(int type, int kind, int target) {
        // Entries are [type, kind, target]. Kind 0 targets a character slot, kind 1 a scene object
        // index.
        boolean found = false;
        for (int k = 0; k < actionCount; k++) {
            if (actions[k][0] == type && actions[k][1] == kind && actions[k][2] == target) {
                found = true;
                break;
            }
        }
        if (!found) {
            actions[actionCount][0] = (byte) type;
            actions[actionCount][1] = (byte) kind;
            actions[actionCount][2] = (byte) target;
            actionCount++;
        }
    }

    private static void clearActions() {
        actionCount = 0;
    }

    private static String getActionLabel(int index) {
        byte type = actions[index][0];
        String label = actionLabels[type];
        // Types 0 and 12 target character slots, so the character's name is appended.
        if (type == 0) {
            byte target = actions[index][2];
            label = label + " " + playerNames[target];
        } else if (type == 12) {
            byte target = actions[index][2];
            label = label + " " + playerNames[target];
        }
        return label;
    }

    // Picks the preferred action when more than one is available.
    private static int pickDefaultAction() {
        // Priority is type 3, then 11 or 12, then 0, else the first entry. Returns 0 even for an
        // empty list, so callers must check actionCount.
        if (actionCount > 1) {
            for (int k = 0; k < actionCount; k++) {
                if (actions[k][0] == 3) {
                    return k;
                }
            }
            for (int k = 0; k < actionCount; k++) {
                if (actions[k][0] == 11 || actions[k][0] == 12) {
                    return k;
                }
            }
            for (int k = 0; k < actionCount; k++) {
                if (actions[k][0] == 0) {
                    return k;
                }
            }
        }
        return 0;
    }

    private static int firstActiveCharacter() {
        // Starts at 1, so slot 0 is never returned.
        for (int slot = 1; slot < 9; slot++) {
            if (hasUnitFlag(slot, 2)) {
                return slot;
            }
        }
        return -1;
    }

    private static String getAreaName(int level) {
        String name = areaNames[level];
        if (currentHero == 3 && level == 1) {
            name = getText(0, 87);
        }
        return name;
    }

    private static void drawDiagonalBar(Graphics graphics, int color, int thickness, int x, int y, int length, boolean forward, boolean flipped) {
        int step = flipped ? -1 : 1;
        int fromX = forward ? x : x - length + 2;
        int toX = forward ? x + length : x + 2;
        // Each 2-pixel column moves y by one, a 2:1 slope. Backward bars start length - 2 pixels
        // to the left, shifted down so they end on the anchor: length 8 draws from x-6, y+3 up to
        // x, y.
        if (!forward) {
            y += (length >> 1) - 1;
            step = -step;
        }
        graphics.setColor(color);
        for (int px = fromX; px < toX; px += 2) {
            graphics.fillRect(px, y, 2, thickness);
            y += step;
        }
    }

    private static void drawDiagonalImage(Graphics graphics, Image image, int height, int x, int y, int length, boolean forward, boolean flipped) {
        int fromX = forward ? x : x - length + 2;
        int toX = forward ? x + length : x + 2;
        int width = image.getWidth();
        // Example: a 16 by 12 image repeats every 5 pixels down a column and shifts 8 pixels per
        // column, matching the 2:1 slope.
        int rowStep = image.getHeight() - width / 2 + 1;
        int slope = (flipped ? -width : width) / 2;
        if (!forward) {
            y += (length >> 1) - (width >> 1);
            slope = -slope;
        }
        saveClip(graphics);
        // Clips to the bar's horizontal span at full screen height, and the previous clip is
        // restored afterwards.
        graphics.setClip(fromX, 0, length, 320);
        for (int px = fromX; px < toX; px += width) {
            int bottom = y + height;
            for (int py = y; py < bottom; py += rowStep) {
                graphics.drawImage(image, px, py, 0);
            }
            y += slope;
        }
        restoreClip(graphics);
    }

    private static void tileImage(Graphics graphics, Image image, int x, int y, int width, int height) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // Tiles from the top left corner. The last row and column may extend past the rectangle,
        // since no clip is set.
        for (int py = y; py < y + height; py += imageHeight) {
            for (int px = x; px < x + width; px += imageWidth) {
                graphics.drawImage(image, px, py, 0);
            }
        }
    }

    private static void drawFrame(Graphics g, int x, int y, int h, int w) {
        // Half-widths in pixels at 8 per unit: h = 3 gives 24.
        int halfH = h * 16 / 2;
        int halfW = w * 16 / 2;
        g.setColor(0);
        // Clears the whole 240x320 screen before drawing; everything after this paints over
        // earlier layers.
        g.fillRect(0, 0, 240, 320);
        if (layerImages[0] != null) {
            tileImage(g, layerImages[0], x - halfH, y + 6 + mapBorder + 2, halfH + halfW,
                    (halfH + halfW) / 2);
        } else {
            fillBar(g, frameColors[0], x, y, halfH, halfW);
        }
        drawDiagonalBar(g, 0, halfW, x - halfH - 6, y + 6 + mapBorder + halfH / 2,
                6 + halfW, true, false);
        drawDiagonalBar(g, 0, halfH, x + halfW + 6 - 2, y + 6 + mapBorder + halfW / 2,
                6 + halfH, false, false);
        drawDiagonalBar(g, frameColors[4], 6, x - 2, y, halfW + 6, true, false);
        drawDiagonalBar(g, frameColors[4], 6, x - 2, y, halfH + 6, false, false);
        if (layerImages[2] != null) {
            drawDiagonalImage(g, layerImages[2], mapBorder, x, y + 6, halfW, true, false);
        } else {
            drawBevel(g, frameColors[2], x, y, halfW, true);
        }
        if (layerImages[1] != null) {
            drawDiagonalImage(g, layerImages[1], mapBorder, x - 2, y + 6, halfH, false,
                    false);
        } else {
            drawBevel(g, frameColors[1], x, y, halfH, false);
        }
        // Grey edge lines go on after the side faces so they sit on top of them.
        drawDiagonalBar(g, 8421504, 2, x, y + 6 + mapBorder, halfW, true, false);
        drawDiagonalBar(g, 4210752, 2, x - 2, y + 6 + mapBorder, halfH, false, false);
        drawDiagonalBar(g, 8421504, 6, x - halfH - 6, y + 6 + mapBorder + halfH / 2,
                6 + halfW, true, false);
        drawDiagonalBar(g, 4210752, 6, x + halfW + 6 - 2, y + 6 + mapBorder + halfW
                / 2, 6 + halfH, false, false);
        drawDiagonalBar(g, frameColors[4], mapBorder + 2, x - halfH - 6, y + 4 + halfH / 2, 6,
                true, false);
        drawDiagonalBar(g, frameColors[4], mapBorder + 2, x + halfW, y + 6 + halfW / 2, 6, true,
                true);
    }

    // Fill the base block below the frame when no image is loaded
    private static void fillBar(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x - w, 6 + mapBorder + 2 + y, w + h, (w + h) / 2);
    }

    // Plain-colour side bar used when no tile image is loaded
    private static void drawBevel(Graphics g, int color, int x, int y, int length, boolean leftSide) {
        drawDiagonalBar(g, color, mapBorder, x - 2, y + 6, length, leftSide, false);
    }

    // Minutes since start: derive day of week and hour of day
    private static void setTime(int minute) {
        clockMinutes = minute;
        // 10080 minutes per week and 1440 per day. For minute 10000 the day is 6 and the hour is
        // 1360 / 60 = 22.
        dayOfWeek = minute % 10080 / 1440;
        hourOfDay = minute % 1440 / 60;
    }

    private static int absoluteMinute(int day, int minute) {
        // Day offset from the start of the current day. For clockMinutes 3000, day 1 and minute 720, the
        // result is (2 + 1) * 1440 + 720 = 5040.
        return (clockMinutes / 1440 + day) * 1440 + minute;
    }

    private static int getDisplayHour(int minute, int mode) {
        int hour;
        // A minute of 0 or the current minute uses the cached hour in hourOfDay.
        if (minute != 0 && minute != clockMinutes) {
            hour = minute % 1440 / 60;
        } else {
            hour = hourOfDay;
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
        return (suffixMode = getDisplayHour(minute, 1)) == 0 ? getText(0, 18) : getText(0, 19);
    }

    private static int getDayPeriod() {
        int hour;
        // Hours 6 to 8 give 0, 9 to 18 give 1, 19 and 20 give 2, and every other hour gives 3.
        return (hour = hourOfDay) >= 6 && hour < 21 ? (hour < 9 ? 0 : (hour >= 19 ? 2 : 1)) : 3;
    }

    private static void loadSchedule() {
        byte[] tBytes = getEntry(2);
        int ptr = 0;
        // Big-endian record count, then per record 23 raw bytes and six big-endian ints, 47 bytes
        // each; 3 records need 2 + 3 * 47 = 143 bytes.
        recordCount = (short)(((tBytes[0] & 255) << 8) + (tBytes[1] & 255));
        ptr += 2;
        appointmentRecords = new byte[recordCount][23];
        appointmentParams = new int[recordCount][6];

        for(int i = 0; i < recordCount; ++i) {
            System.arraycopy(tBytes, ptr, appointmentRecords[i], 0, 23);
            ptr += 23;
            int col = 0;

            for(int s = 0; s < 6; ++s) {
                appointmentParams[i][col++] = ((tBytes[ptr + 0] & 255) << 24) + ((tBytes[ptr + 1] & 255) << 16) + ((tBytes[ptr + 2] & 255) << 8) + (tBytes[ptr + 3] & 255);
                ptr += 4;
            }
        }

        archiveData[2] = null;
    }

    private static void resetSchedule() {
            // All bits set marks every record as still open; finishEvent clears one bit per
            // finished record.
            openAppointmentMask = -1;
            lastEventTime = 0;
            appointmentState = 0;
            activeSlot = -1;
            appointmentPhase = 0;
    }

    // Picks the next scheduled event and advances the active one
    private static void updateSchedule() {
        if (appointmentState == 0 && allAreasVisited() && nightsSlept > 0
                && (allGoalsDone() || mapLinks[sectionIndex].length == 0)) {
            int tries = 0;
            byte index = (byte)random(0, recordCount - 1);
            // Look for an event that is still open, not on the current level and not in conflict
            while ((openAppointmentMask & 1 << index) == 0 || appointmentRecords[index][0] == currentHero
                    || checkMapLink(appointmentRecords[index][0], appointmentRecords[index][1]) != 0) {
                index = (byte)((index + 1) % recordCount);
                tries++;
                if (tries >= recordCount) {
                    index = -1;
                    break;
                }
            }

            if (index >= 0) {
                byte period;
                if ((period = appointmentRecords[index][2]) == 2) {
                    period = (byte)random(0, 1);
                }

                int hour;
                if (period == 0) {
                    hour = random(12, 17);
                } else {
                    hour = random(18, 20);
                }

                int leadTime = appointmentParams[index][5];
                int eventTime;
                int untilEvent;
                // absoluteMinute(0, ...) is at most the start of today plus 1439, so the event
                // moves to the next day whenever it falls under the lead time away or less than a
                // full day ahead.
                if ((untilEvent = (eventTime = absoluteMinute(0, hour * 60)) - clockMinutes) < leadTime || eventTime < clockMinutes + 1440) {
                    eventTime = absoluteMinute(1, hour * 60);
                }

                activeIndex = index;
                appointmentPhase = 0;
                deadlineTime = eventTime;
                // reminderTime is the deadline minus the record's lead time (column 5); reaching it
                // moves phase 0 to 1.
                reminderTime = eventTime - appointmentParams[index][5];
                appointmentState = 1;
            }
        }

        if (appointmentState == 1) {
            // The deadline window runs from deadlineTime - 30 to deadlineTime + 59; for deadline
            // 5040 that is minutes 5010 to 5099. Past it, phase 5 is forced unless the phase is
            // already 5 or higher.
            if (clockMinutes >= deadlineTime + 60 && appointmentPhase < 5) {
                appointmentPhase = 5;
            } else if (clockMinutes >= deadlineTime - 30 && clockMinutes < deadlineTime + 60 && appointmentPhase < 7) {
                if (appointmentRecords[activeIndex][1] == currentCell) {
                    byte eventId = appointmentRecords[activeIndex][0];
                    inviteDialogues[eventId] = appointmentParams[activeIndex][2];
                    assignedSlot[eventId] = activeIndex;
                }
            } else if (appointmentPhase == 2 && clockMinutes >= deadlineTime - 60) {
                appointmentPhase = 3;
            } else if (appointmentPhase == 0 && clockMinutes >= reminderTime) {
                appointmentPhase = 1;
            }
        }

        if ((dialogEnded || minigameEnded) && appointmentState == 1) {
            if (dialogId == appointmentParams[activeIndex][3]
                    || dialogId == appointmentParams[activeIndex][2]
                    || dialogId == branchWinDialogId
                    || dialogId == branchLoseDialogId) {
                if (minigameEnded && appointmentPhase == 7) {
                    finishEvent(minigamePassed ? 0 : 1);
                    return;
                }

                if (appointmentPhase == 6) {
                    finishEvent(2);
                }
            }
        }
    }

    private static void finishEvent(int outcome) {
        short eventId = (short)appointmentRecords[activeIndex][0];
        if (outcome == 0) {
            byte[] values = new byte[4];
            byte[] levelData = new byte[9];

            for(int i = 0; i < 4; ++i) {
                // The four values come from the even bytes 15, 17, 19 and 21 of the record.
                values[i] = computeStatGain(i, appointmentRecords[activeIndex][15 + (i << 1)], 0, -1);
            }

            for(int i = 1; i <= 6; ++i) {
                // Bytes 3, 5, ..., 13 of the record fill levelData[1..6]; levelData[0], [7] and
                // [8] stay 0.
                levelData[i] = appointmentRecords[activeIndex][3 + (i - 1 << 1)];
            }

            setStatReport(values, levelData, 0);
            rewardScreenPending = true;
        }

        // Outcomes 0 and 1 record the finish time; outcome 2 only releases the slot.
        if (outcome == 0 || outcome == 1) {
            lastContactTimes[eventId] = clockMinutes;
        }

        inviteDialogues[eventId] = -1;
        assignedSlot[eventId] = -1;
        lastEventTime = deadlineTime;
        openAppointmentMask &= ~(1 << activeIndex);
        appointmentState = 0;
        activeSlot = -1;
    }

    private static int getConflictState(int id, int cell) {
        // Outside the deadline window there is never a conflict. Inside it, 1 means this id at the
        // event's cell, and 2 means this id elsewhere or another id at the event's cell.
        if (appointmentState == 1 && clockMinutes >= deadlineTime - 30 && clockMinutes < deadlineTime + 60) {
            return id == appointmentRecords[activeIndex][0]
                    ? (appointmentRecords[activeIndex][1] == cell ? 1 : 2)
                    : (appointmentRecords[activeIndex][1] == cell ? 2 : 0);
        } else {
            return 0;
        }
    }

    private static int getConflictingId(int id, int cell) {
        return appointmentState == 1 && clockMinutes >= deadlineTime - 30 && clockMinutes < deadlineTime + 60 && id != appointmentRecords[activeIndex][0] && appointmentRecords[activeIndex][1] == cell
               ? appointmentRecords[activeIndex][0]
               : -1;
    }

    private static int cosDegrees(int degrees) {
        // Java % keeps the sign, so negative angles are shifted into 0..359; -30 becomes 330 and
        // reads cosTable[30].
        int x = degrees % 360;
        int y;
        if (x < 0) {
            x += 360;
        }

        // Quarter-wave lookup: cosTable must hold entries for 0 to 90 degrees.
        if (x <= 90) {
            y = cosTable[x];
        } else if (x <= 180) {
            y = -cosTable[180 - x];
        } else if (x <= 270) {
            y = -cosTable[x - 180];
        } else {
            y = cosTable[360 - x];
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
        softKeySprite.setAnimation(frame);
        softKeySprite.setPosition(x, y);
        // Right-align icons placed at the right edge
        if (x == 237) {
            int frameWidth = softKeySprite.getFrameWidth(frame);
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
        cursorMovedUp = false;
        cursorMovedDown = false;
        // Stores the pre-move position in previousCursors so the caller can compare old and new rows.
        previousCursors[slot] = menuCursors[slot];
        // A visibleRows of -1 turns off scrolling; otherwise firstVisibleRow is kept so the cursor
        // stays inside the visible window.
        if (visibleRows != -1) {
            if (menuCursors[slot] < firstVisibleRow) {
                firstVisibleRow = menuCursors[slot];
            } else if (menuCursors[slot] >= firstVisibleRow + visibleRows) {
                firstVisibleRow = menuCursors[slot] - visibleRows + 1;
            }
        }

        if ((keysPressed & upMask) != 0) {
            cursorMovedUp = true;
            --menuCursors[slot];
            if (visibleRows != -1 && menuCursors[slot] < firstVisibleRow) {
                firstVisibleRow = menuCursors[slot];
            }

            // Moving up from row 0 wraps to the last row, and the window scrolls to show it.
            if (menuCursors[slot] < 0) {
                menuCursors[slot] = count - 1;
                if (visibleRows != -1) {
                    firstVisibleRow = Math.max(menuCursors[slot] - visibleRows + 1, 0);
                }
            }
        } else if ((keysPressed & downMask) != 0) {
            cursorMovedDown = true;
            ++menuCursors[slot];
            if (visibleRows != -1 && menuCursors[slot] >= firstVisibleRow + visibleRows) {
                firstVisibleRow = Math.max(menuCursors[slot] - visibleRows + 1, 0);
            }

            // Moving down past the last row wraps to row 0 and resets the window to the top.
            if (menuCursors[slot] >= count) {
                menuCursors[slot] = 0;
                if (visibleRows != -1) {
                    firstVisibleRow = 0;
                }
            }
        } else {
            // On screen 23 with asteroidsPhase 4 only one confirm bit is accepted; everywhere else a
            // wider mask is used.
            if (stateStack[stateDepth] == 23 && asteroidsPhase == 4 && (keysPressed & 32768) != 0
                    || (stateStack[stateDepth] != 23 || asteroidsPhase != 4) && (keysPressed & 4227104) != 0) {
                if (!busyFlag) {
                    if (stateStack[stateDepth] == 39 && heroSelectStage == 0) {
                        stopSound();
                    }

                    playSound(2, false);
                }

                return menuCursors[slot];
            }

            if ((keysPressed & KEY_BACK) != 0) {
                // Reads the screen below the top of the stack, so stateDepth must be at least 1
                // when back is pressed.
                if (stateStack[stateDepth - 1] == 1 && mainMenuKind == 0) {
                    this.restartMenuMusic = true;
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
        fontSprite.drawString(this.graphics, title, x + 6, y + 1 + 9 + 1, 0, 2);
        this.drawPanel(x, y + 21, w, h - 21);
        this.graphics.setColor(11862);
        this.graphics.fillRect(x + 3, y + h, w, 3);
        this.graphics.fillRect(x + w, y + 3, 3, h);
    }

    private void drawPortrait(int x, int y) {
        this.graphics.setColor(0);
        this.graphics.fillRect(x, y, 95, 42);
        iconSprite.setAnimation(2);
        iconSprite.setPosition(x + 47, y + 21);
        iconSprite.paint(this.graphics);
    }

    private void drawMenu() {
            int titleHeight = 0;
            if (titleText != null) {
                    int lineCount;
                    // The first drawWrappedText call is used only for its line count; each wrapped
                    // line takes 14 pixels, plus 2.
                    titleHeight = (lineCount = fontSprite.drawWrappedText(this.graphics, titleText, 0, 0, 140, 0, 0, 65536)) * 14 + 2;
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
                    fontSprite.drawWrappedText(this.graphics, titleText, 120, rowY + (titleHeight >> 1) + 1,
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
                    if (i == menuCursors[stateDepth]) {
                            this.graphics.setColor(15818778);
                            this.graphics.fillRect(46, rowY - 8, 148, 17);
                            iconSprite.setAnimation(5);
                            iconSprite.setPosition(55, rowY - 8 + 3);
                            iconSprite.setFlag(1, true);
                            iconSprite.paint(this.graphics);
                            iconSprite.setFlag(1, false);
                    }

                    fontSprite.drawString(this.graphics, menuItems[i], 120, rowY + 2, 0, 3);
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
            itemIconSprite.setAnimation(frame);
            itemIconSprite.setPosition(x + 13 - 1, y + 13 - 1);
            itemIconSprite.paint(this.graphics);
    }

    private void drawScreen(String title, boolean fillBody) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, 240, 320);
            this.drawPortrait(0, 0);
            titleFont.drawWrappedText(this.graphics, title, 238, 42, 140, 0, 0, 40);
            // The clip keeps sideSprite inside the 45-pixel side strip; the full screen clip is
            // restored right after.
            this.graphics.setClip(0, 45, 45, 252);
            sideSprite.setPosition(0, 45);
            sideSprite.paint(this.graphics);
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
            titleFont.drawWrappedText(this.graphics, title, 238, 42, 140, 0, 0, 40);
            this.graphics.setColor(15818778);
            this.graphics.fillRect(0, 45, 45, 252);
            if (fillBody) {
                    this.graphics.setColor(545965);
                    this.graphics.fillRect(48, 45, 192, 252);
            }
    }

    private void drawSideStrip(int height) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(195, 45, 3, height);
            this.graphics.setClip(198, 45, 45, height);
            sideSprite.setPosition(198, 45);
            sideSprite.paint(this.graphics);
            this.graphics.setClip(0, 0, 240, 320);
    }

    // Footer with the blinking label
    private void drawLoadingFooter() {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 305, 75, 16);
            this.drawLoadingLabel(mainFont, animTick, 37, 313, 0, 3);
    }

    // Draws the label followed by 0-3 animated dots
    private void drawLoadingLabel(Sprite label, int tick, int x, int y, int style, int anchor) {
            // Built lazily on first use; entries 1 to 4 hold zero to three dots.
            if (this.loadingLabels == null) {
                    this.loadingLabels = new String[5];
                    this.loadingLabels[0] = getText(0, 16);
                    this.loadingLabels[1] = "";
                    this.loadingLabels[2] = ".";
                    this.loadingLabels[3] = "..";
                    this.loadingLabels[4] = "...";
            }

            // Centred mode measures only the base text, so the dots grow to the right without
            // moving it. The anchor is changed so the already adjusted x is used as the left edge.
            if ((anchor & 1) != 0) {
                    label.measure(this.loadingLabels[0]);
                    label.drawString(this.graphics, this.loadingLabels[0] +
                                    this.loadingLabels[1 + (tick & 3)],
                                    x - (label.measuredWidth >> 1), y, style, (anchor | 4) & -2);
                    return;
            }

            // Right-aligned mode measures the text with all three dots, so the base text stays in
            // place while the dots change.
            label.measure(this.loadingLabels[0] + this.loadingLabels[4]);
            label.drawString(this.graphics, this.loadingLabels[0] +
                            this.loadingLabels[1 + (tick & 3)],
                            x - label.measuredWidth, y, style, (anchor | 4) & -9);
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

        if ((fullRedraw || clockChanged) && !danger) {
            this.drawPortrait(-12, -2);
            iconSprite.setAnimation(6);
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
        this.drawShadowText(formatTime(clockMinutes), 6, 49 - offsetY, 0);
        // Stores what was just drawn and clears the dirty flags, so later changes to time, day or
        // money can be detected.
        drawnClock = clockMinutes;
        clockChanged = false;
        this.drawShadowText(dayLabels[dayOfWeek], 60, 49 - offsetY, 0);
        drawnDay = dayOfWeek;
        dayChanged = false;
        this.drawShadowText("$" + playerCash, 234, 49 - offsetY, 8);
        drawnMoney = playerCash;
        moneyChanged = false;
        // Soft keys and the body sprite are drawn only on screen 9 while the HUD is not hidden.
        if (!hideHud && stateStack[stateDepth] == 9) {
            if (eventActive) {
                bodySprite.setAnimation(1);
                bodySprite.paint(this.graphics);
                bodySprite.update();
                if (actionCount > 0) {
                    this.drawSoftKeys(-1, 2);
                }
            } else if (actionCount > 0) {
                this.drawSoftKeys(3, 2);
            } else {
                this.drawSoftKeys(3, -1);
            }
        }

        fullRedraw = false;
        if (clipToSidebar) {
            this.graphics.setClip(oldCLipX, oldCLipY, oldCLipWidth, oldCLipHeight);
            clipToSidebar = false;
        }
    }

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
        byte activity = actions[entry][0];
        byte skill = actions[entry][2];
        mainFont.drawString(this.graphics, getActionLabel(entry), 4, 70, 0, 0);
        // The duration is hidden only for activity 0 combined with skill 7.
        if (activity != 0 || skill != 7)
        {
            // Duration is in minutes; 135 shows as 2 hours and 15, 65 as 1 and 05, with the
            // separator string between.
            int hours = activityDurations[activity] / 60;
            int minutes = activityDurations[activity] % 60;
            if (hours > 0 || minutes > 0)
            {
                mainFont.drawString(this.graphics,
                        hours + getText(0, 20) + (minutes < 10 ? "0" : "") + minutes,
                        236, 70, 0, 8);
            }
        }
        // This count must use the same conditions as the drawing code below, or the row is
        // centered for a different number of icons.
        int iconCount = 0;
        int extraStat = getActionCashDelta(activity);
        for (int stat = 0; stat < 4; stat++)
        {
            byte gain;
            if ((gain = computeStatGain(stat, bonusTable[activity][stat], actionUseCounts[activity], activity)) != 0)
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
            byte adjustedGain = clampStat(gain = computeStatGain(stat, bonusTable[activity][stat], actionUseCounts[activity], activity), stat);
            if (gain != 0)
            {
                statIcons.setAnimation(5 + stat);
                statIcons.setPosition(x, 97);
                statIcons.paint(this.graphics);
                x += statIcons.getFrameWidth(5 + stat) / 2 + 5;
                Sprite font = fontPositive;
                if (adjustedGain < 0)
                {
                    font = fontNegative;
                }
                String text = (adjustedGain > 0 ? "+" : "") + adjustedGain;
                font.drawString(this.graphics, text, x, 100, 0, 2);
                x += 32;
            }
        }
        if (extraStat != 0)
        {
            short extraGain = clampCashDelta(extraStat);
            statIcons.setAnimation(9);
            statIcons.setPosition(x, 97);
            statIcons.paint(this.graphics);
            x += statIcons.getFrameWidth(9) / 2 + 5;
            Sprite font = fontPositive;
            if (extraGain < 0)
            {
                font = fontNegative;
            }
            String text = (extraGain > 0 ? "+" : "") + extraGain;
            font.drawString(this.graphics, text, x, 100, 0, 2);
            x += 32;
        }
        if (activity == 12)
        {
            byte skillGain = halveByUseCount(5, actionUseCounts[activity]);
            byte[] statGains = new byte[4];
            for (int stat = 0; stat < 4; stat++)
            {
                statGains[stat] = computeStatGain(stat, bonusTable[12][stat], actionUseCounts[12], 12);
            }
            byte firstStat = pairTable[(skill << 1) + 0];
            byte secondStat = pairTable[(skill << 1) + 1];
            byte weakerStat;
            if (playerStats[firstStat] + statGains[firstStat] < playerStats[secondStat] + statGains[secondStat])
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
            if ((excess = (byte) (relationships[skill] - playerStats[weakerStat] - statGains[weakerStat] + skillGain)) > 0 && relationships[skill] > 0)
            {
                skillGain -= excess;
            }
            byte adjustedGain = clampRelationDelta(skillGain, skill);
            // Skill icon frames start at skill 1, so skill here must be at least 1.
            characterIcons.setAnimation(skill - 1);
            characterIcons.setPosition(x, 97);
            characterIcons.paint(this.graphics);
            int textX = x + (statIcons.getFrameWidth(9) / 2 + 5);
            Sprite font = fontPositive;
            if (adjustedGain < 0)
            {
                font = fontNegative;
            }
            String text = (adjustedGain > 0 ? "+" : "") + adjustedGain;
            font.drawString(this.graphics, text, textX, 100, 0, 2);
        }
        // Records which activity the panel last showed.
        abilityLevel = activity;
    }

    // Draws the cursor over the place or point that a menu entry refers to
    private void drawCursor(int entry)
    {
        if (entry >= 0)
        {
            byte targetType = actions[entry][1];
            byte target = actions[entry][2];
            if (targetType == 1)
            {
                Sprite place = sceneObjects[target];
                activeWidget.setPosition(place.x + place.offsetX, place.y + place.offsetY);
            }
            else if (targetType == 0)
            {
                // Point targets get the cursor 25 px above the point; place targets use the
                // sprite's own offset.
                activeWidget.setPosition(actorX[target] + 0, actorY[target] - 25);
            }
            // Type -1 means the entry has nothing to point at and no cursor is drawn.
            if (targetType != -1)
            {
                activeWidget.update();
                activeWidget.paint(graphics);
            }
        }
    }

    private static void loadFonts()
    {
        Sprite.sharedData = getEntry(1);
        mainFont = createFont(2, 1, 7, 1, 5, null, true);
        // softKeySprite and fontSprite reuse mainFont's sheet and differ only by style.
        softKeySprite = createFont(2, 0, 7, 1, 5, mainFont.sheet, true);
        fontSprite = createFont(2, 2, 7, 1, 5, mainFont.sheet, false);
        fontNegative = createFont(3, 1, 7, 1, 5, null, true);
        fontPositive = createFont(3, 0, 7, 1, 5, fontNegative.sheet, true);
        // Prepared only after both fontNegative and fontPositive have built their palettes on this
        // sheet.
        fontNegative.sheet.releaseData();
        titleFont = createFont(4, 0, 8, 0, 5, null, true);
        titleFont.sheet.releaseData();
    }

    private void drawShadowText(String text, int x, int y, int anchor)
    {
        // The shadow is drawn first, 1 px down and right, so the white text covers it.
        softKeySprite.drawString(graphics, text, x + 1, y + 1, 0, anchor);
        mainFont.drawString(graphics, text, x, y, 0, anchor);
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
            sprite.sheet.buildFrames(style, 0, -1, -1);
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
        busy3 = true;
        // Stats are set before skills because each skill's cap is taken from its weaker stat.
        for (int stat = 0; stat < 4; stat++)
        {
            setStat(stat, statMatrix[currentHero - 1][stat]);
        }
        setSkill(0, 15);
        // Clearing the skill first matters because getSkillCap keeps the current value as a floor;
        // a leftover value from a previous game would raise the cap.
        for (int skill = 1; skill < 9; skill++)
        {
            relationships[skill] = 0;
            setSkill(skill, partySkills[currentHero - 1][skill - 1]);
            lastContactTimes[skill] = clockMinutes;
        }
        dayCount = 0;
        setCash(15);
        // The first event time falls between 1 and 720.
        nextEventTime = random(1, 720);
        flagMirror = false;
        previousLineRows = 0;
        nightsSlept = 0;
        eventId = -1;
        lowStatAlert = false;
        popupShown = false;
        recurringEventTime = 0;
        ownedMask = 0;
        for (int index = 0; index < minigamesPlayed.length; index++)
        {
            minigamesPlayed[index] = 0;
        }
        firstRun = true;
        partnerUnit = 0;
        initOwnedOutfits();
        resetSchedule();
        resetEvents();
        // Cleared after setSkill calls above, which may have set it while warnCappedSkills was
        // on.
        cappedRelation = -1;
        currentLineRows = -1;
    }

    private static void setStat(int stat, int value)
    {
        // Stats are kept in 0..99.
        playerStats[stat] = (short) Math.min(Math.max(value, 0), 99);
    }

    // Returns the lower of the two stats that a skill depends on
    private static int getWeakerStat(int skill)
    {
        byte firstStat = pairTable[(skill << 1) + 0];
        byte secondStat = pairTable[(skill << 1) + 1];
        byte weakerStat;
        if (playerStats[firstStat] < playerStats[secondStat])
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
        return Math.max(playerStats[getWeakerStat(skill)], relationships[skill]);
    }

    // Sets a skill within its cap, remembering losses and which skill hit its cap
    private static void setSkill(int skill, int value)
    {
        byte oldValue = relationships[skill];
        int wanted = value - oldValue;
        relationships[skill] = (byte) Math.min(Math.max(value, -99), getSkillCap(skill));
        int change;
        if ((change = relationships[skill] - oldValue) < 0)
        {
            relationLosses[skill] = (byte) change;
        }
        // Flags a skill whose requested gain was partly or fully blocked by the cap, e.g. wanted
        // +5 but got +2, unless it is already at 99.
        if (warnCappedSkills && Math.abs(change) < Math.abs(wanted) && wanted > 0 && relationships[skill] < 99)
        {
            cappedRelation = skill;
        }
    }

    private static void setCash(int value)
    {
        // Cash is kept in 0..9999.
        playerCash = (short) Math.min(Math.max(value, 0), 9999);
    }

    private static boolean isTargetBusy(int target)
    {
        // On screen 26 only the selected target counts as busy; screens 51 and 52 make every
        // target busy.
        if (stateStack[stateDepth] == 26 && targetCharacter == target || stateStack[stateDepth] == 51 || stateStack[stateDepth] == 52)
        {
            return true;
        }
        return false;
    }

    private static boolean allAreasVisited()
    {
        for (int area = 0; area < 7; area++)
        {
            if (cellVisited[area] == 0)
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
            if (cellVisited[area] == 1)
            {
                count++;
            }
        }
        return count;
    }

    private static void recordMinigameResult(int hint, boolean modal)
    {
        minigamePassed = modal;
        minigameEnded = true;
        // A game opened from the main menu's list unlocks nothing; one played in the story does.
        if (!startedFromMenu)
        {
            achievements[hint] = 1;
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
                        if (relationships[skill] > 0)
                        {
                            // A loss of 3, limited to the current level so the skill does not go
                            // below 0; a skill at 2 loses 2.
                            int loss = -3;
                            if (relationships[skill] < 3)
                            {
                                loss = -relationships[skill];
                            }
                            byte[] skillChanges;
                            (skillChanges = new byte[9])[skill] = (byte) loss;
                            setStatReport(null, skillChanges, 0);
                            rewardScreenPending = true;
                        }
                        break;
                    }
                case 2:
                    setStatReport(null, null, 40);
                    rewardScreenPending = true;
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
            currentHero = (stream = new DataInputStream(new ByteArrayInputStream(record))).readByte();
            loadChapter();
            // newGame resets every field to chapter defaults, so anything not stored in the record
            // keeps its new-game value and the reads below overwrite the rest.
            newGame();
            setTime(stream.readInt());
            currentCell = stream.readByte();
            readShorts(stream, playerStats);
            playerCash = stream.readShort();
            stream.read(relationships);
            stream.read(actionUseCounts);
            readInts(stream, lastContactTimes);
            for (int skill = 0; skill < 9; skill++)
            {
                for (int index = 0; index < 6; index++)
                {
                    interactionCounts[skill][index] = stream.readByte();
                }
            }
            stream.read(relationLosses);
            nightsSlept = stream.readInt();
            openAppointmentMask = stream.readInt();
            appointmentState = stream.readByte();
            activeSlot = stream.readByte();
            activeIndex = stream.readByte();
            appointmentPhase = stream.readByte();
            deadlineTime = stream.readInt();
            reminderTime = stream.readInt();
            lastEventTime = stream.readInt();
            sectionIndex = stream.readByte();
            // Must follow the sectionIndex read; loadChapter already entered room 0, and this moves
            // to the saved room.
            selectSection(sectionIndex);
            readBooleans(stream, eventDone);
            timedEventFired = stream.readBoolean();
            chapterDone = stream.readBoolean();
            nextEventTime = stream.readInt();
            eventActive = stream.readBoolean();
            stream.read(cellVisited);
            flagMirror = stream.readBoolean();
            eventId = stream.readInt();
            recurringEventTime = stream.readInt();
            lowStatAlert = stream.readBoolean();
            popupShown = stream.readBoolean();
            ownedMask = stream.readInt();
            stream.read(minigamesPlayed);
            for (int slot = 0; slot < 4; slot++)
            {
                stream.read(equipTable[slot]);
            }
            ownedOutfitMask = stream.readInt();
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
        winFlag = false;
        // Nothing is saved while activeTarget is set, but winFlag is cleared first either
        // way, so a pending request is dropped rather than retried.
        if (activeTarget != -1)
        {
            return;
        }
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(4096);
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream(stream)).writeByte(currentHero);
            // When the current job's bit is set in openAppointmentMask with status 7, savedTime is
            // stored in place of clockMinutes.
            if (activeSlot != -1 && appointmentPhase == 7 && (openAppointmentMask & 1 << activeSlot) != 0)
            {
                dataStream.writeInt(savedTime);
            }
            else
            {
                dataStream.writeInt(clockMinutes);
            }
            dataStream.writeByte(currentCell);
            writeShorts(dataStream, playerStats);
            dataStream.writeShort(playerCash);
            dataStream.write(relationships);
            dataStream.write(actionUseCounts);
            writeInts(dataStream, lastContactTimes);
            for (int skill = 0; skill < 9; skill++)
            {
                for (int index = 0; index < 6; index++)
                {
                    dataStream.write(interactionCounts[skill][index]);
                }
            }
            dataStream.write(relationLosses);
            dataStream.writeInt(nightsSlept);
            dataStream.writeInt(openAppointmentMask);
            dataStream.writeByte(appointmentState);
            dataStream.writeByte(activeSlot);
            byte savedStatus;
            // A completed course with status 7 is stored as status 2; the in-memory status is left
            // unchanged.
            if (activeIndex >= 0 && appointmentPhase == 7 && (openAppointmentMask & 1 << activeIndex) != 0)
            {
                savedStatus = 2;
            }
            else
            {
                savedStatus = appointmentPhase;
            }
            dataStream.writeByte(activeIndex);
            dataStream.writeByte(savedStatus);
            dataStream.writeInt(deadlineTime);
            dataStream.writeInt(reminderTime);
            dataStream.writeInt(lastEventTime);
            dataStream.writeByte(sectionIndex);
            writeBooleans(dataStream, eventDone);
            dataStream.writeBoolean(timedEventFired);
            dataStream.writeBoolean(chapterDone);
            dataStream.writeInt(nextEventTime);
            dataStream.writeBoolean(eventActive);
            dataStream.write(cellVisited);
            dataStream.writeBoolean(flagMirror);
            dataStream.writeInt(eventId);
            dataStream.writeInt(recurringEventTime);
            dataStream.writeBoolean(lowStatAlert);
            dataStream.writeBoolean(popupShown);
            dataStream.writeInt(ownedMask);
            dataStream.write(minigamesPlayed);
            for (int slot = 0; slot < 4; slot++)
            {
                dataStream.write(equipTable[slot]);
            }
            dataStream.writeInt(ownedOutfitMask);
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
        musicOn = true;
        vibrationEnabled = true;
        linksVisited = false;
        for (int hint = 0; hint < 6; hint++)
        {
            achievements[hint] = 0;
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
            musicOn = (stream = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
            vibrationEnabled = stream.readBoolean();
            volume = stream.readInt();
            stream.read(achievements);
            linksVisited = stream.readBoolean();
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
            (dataStream = new DataOutputStream(stream)).writeBoolean(musicOn);
            dataStream.writeBoolean(vibrationEnabled);
            dataStream.writeInt(volume);
            dataStream.write(achievements);
            dataStream.writeBoolean(linksVisited);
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
        byte[] data = chapterData[currentHero - 1];
        int offset = 0;
        // Advanced by hand to match the two fixed reads at offsets 0 and 1.
        offset++;
        sectionCount = (byte) readUnsignedByte(data, 0);
        offset++;
        startArea = (byte) readUnsignedByte(data, 1);
        sectionTriggers = new int[sectionCount][];
        commandData = new byte[sectionCount][][];
        mapLinks = new byte[sectionCount][];
        timedEventIds = new int[sectionCount];
        timedEventTypes = new byte[sectionCount];
        sectionEventDelays = new byte[sectionCount];
        sectionUnlocks = new byte[sectionCount][];
        for (int room = 0; room < sectionCount; room++)
        {
            int triggerCount = readUnsignedByte(data, offset++);
            sectionTriggers[room] = new int[triggerCount];
            commandData[room] = new byte[triggerCount][];
            for (int trigger = 0; trigger < triggerCount; trigger++)
            {
                sectionTriggers[room][trigger] = readInt(data, offset);
                offset += 4;
                // Each trigger is a 4-byte int, an action type byte, then a type-dependent number
                // of argument bytes.
                byte actionType = (byte) readUnsignedByte(data, offset++);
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
                commandData[room][trigger] = new byte[argumentCount + 1];
                commandData[room][trigger][0] = actionType;
                for (int argument = 0; argument < argumentCount; argument++)
                {
                    commandData[room][trigger][argument + 1] = (byte) readUnsignedByte(data, offset++);
                }
            }
            int linkCount = readUnsignedByte(data, offset++);
            mapLinks[room] = new byte[linkCount * 2];
            for (int index = 0; index < mapLinks[room].length; index++)
            {
                mapLinks[room][index] = (byte) readUnsignedByte(data, offset++);
            }
            timedEventIds[room] = readInt(data, offset);
            offset += 4;
            timedEventTypes[room] = (byte) readUnsignedByte(data, offset++);
            sectionEventDelays[room] = (byte) readUnsignedByte(data, offset++);
            int itemCount = readUnsignedByte(data, offset++);
            sectionUnlocks[room] = new byte[itemCount];
            for (int index = 0; index < sectionUnlocks[room].length; index++)
            {
                sectionUnlocks[room][index] = (byte) readUnsignedByte(data, offset++);
            }
        }
        selectSection(0);
        timedEventFired = false;
        timedEventTime = -1;
        chapterDone = false;
        // Only the start room's area is marked visited; areas are assumed to number 7.
        for (int area = 0; area < 7; area++)
        {
            if (area == startArea)
            {
                cellVisited[area] = 1;
            }
            else
            {
                cellVisited[area] = 0;
            }
        }
    }

    private static boolean allGoalsDone()
    {
        // An empty goals array counts as all done.
        for (int goal = 0; goal < eventDone.length; goal++)
        {
            if (!eventDone[goal])
            {
                return false;
            }
        }
        return true;
    }

    // Returns 1 if the link from -> to exists, 2 if only one end is linked, 0 otherwise.
    private static int checkMapLink(int from, int to) {
        int linkCount = mapLinks[sectionIndex].length / 2;
        int targetFound = 0;
        for (int k = 0; k < linkCount; k++) {
            // Links are flat source and target pairs. Only the first pair with source from is
            // checked, and its target alone decides between 1 and 2.
            if (mapLinks[sectionIndex][k * 2 + 0] == from) {
                if (mapLinks[sectionIndex][k * 2 + 1] == to) {
                    return 1;
                }
                return 2;
            }
            if (mapLinks[sectionIndex][k * 2 + 1] == to) {
                targetFound = 1;
            }
        }
        if (targetFound != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Looks only at pairs before the first one whose source is from, and returns the source of one
     * that targets to, or -1.
     */
    private static int findLinkSource(int from, int to) {
        int linkCount = mapLinks[sectionIndex].length / 2;
        for (int k = 0; k < linkCount && mapLinks[sectionIndex][k * 2 + 0] != from; k++) {
            if (mapLinks[sectionIndex][k * 2 + 1] == to) {
                return mapLinks[sectionIndex][k * 2 + 0];
            }
        }
        return -1;
    }

    /**
     * Only the first mark of an event raises objectivesScreenPending and confirmPending; later marks do nothing.
     */
    private static void markEvent(int index) {
        if (!eventDone[index]) {
            objectivesScreenPending = true;
            objectiveMarked = true;
            eventDone[index] = true;
        }
    }

    /**
     * Clearing timedEventFired at the end makes this run once per trigger. Kind 2 sections complete
     * without the cancel and section id test.
     */
    private static void checkSectionComplete() {
        if ((dialogEnded && dialogId == timedEventIds[sectionIndex] || timedEventTypes[sectionIndex] == 2) && timedEventFired) {
            // Read before the cells are marked, so lastContactTimes resets only on the call where
            // allAreasVisited() turns from false to true.
            boolean wasAllUnlocked = allAreasVisited();
            for (int k = 0; k < sectionUnlocks[sectionIndex].length; k++) {
                cellVisited[sectionUnlocks[sectionIndex][k]] = 1;
            }
            if (!wasAllUnlocked && allAreasVisited()) {
                for (int k = 0; k < 9; k++) {
                    lastContactTimes[k] = clockMinutes;
                }
            }
            if (timedEventTypes[sectionIndex] == 2) {
                objectivesScreenPending = true;
            }
            if (sectionIndex + 1 < sectionCount) {
                selectSection(sectionIndex + 1);
                // On entering section 2, event 0 of its fresh flags is marked done.
                if (sectionIndex == 2) {
                    eventDone[0] = true;
                }
            } else {
                chapterDone = true;
            }
            timedEventFired = false;
        }
    }

    private static void selectSection(int index) {
        sectionIndex = (byte) index;
        // All flags start false, one per command of the section.
        eventDone = new boolean[commandData[sectionIndex].length];
    }

    /**
     * Sets one bit per formation entry of the 1-based currentHero. Entries 0, 2 and 5 give 1 | 4
     * | 32 = 37, and a repeated entry sets only one bit.
     */
    private static void initOwnedOutfits() {
        ownedOutfitMask = 0;
        for (int k = 0; k < 3; k++) {
            ownedOutfitMask |= 1 << defaultEquipTable[currentHero - 1][k];
        }
    }

    private static void resetEquipTable() {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                equipTable[row][col] = defaultEquipTable[row][col];
            }
        }
    }

    /**
     * Units 1 to 4 build one sheet from their resource plus every equipTable member, whose row is
     * unit - 1. Other units load their whole sheet with palette 0.
     */
    private static Sprite loadUnitSprite(int unit, boolean applyPalette, boolean usePalette) {
        SpriteSheet sheet = new SpriteSheet();
        Sprite sprite;
        (sprite = new Sprite()).sheet = sheet;
        if (unit > 0 && unit - 1 < 4) {
            int resourceId = unitResourceIds[unit];
            byte bank = levelDestinations[unit];
            // Count one base range from frameTable plus one per member sharing this resource and
            // bank. The fill loop below must use the same test so every slot is set.
            int rangeCount = 1;
            for (int k = 0; k < 3; k++) {
                byte member = equipTable[unit - 1][k];
                if (costTable[member] == resourceId && outfitPacks[member] == bank) {
                    rangeCount++;
                }
            }
            int side = hasUnitFlag(unit, 16) ? 0 : 1;
            short[][] ranges;
            (ranges = new short[rangeCount][2])[0][0] = frameTable[side][0];
            ranges[0][1] = frameTable[side][1];
            int next = 1;
            for (int k = 0; k < 3; k++) {
                byte member;
                // Members 0 to 12 take their ranges from group 1, others from group 0.
                int group = (member = equipTable[unit - 1][k]) >= 0 && member <= 12 ? 1 : 0;
                if (costTable[member] == resourceId && outfitPacks[member] == bank) {
                    ranges[next][0] = frameRanges[group][k][0];
                    ranges[next][1] = frameRanges[group][k][1];
                    next++;
                }
            }
            openPack(bank, false);
            sheet.load(resourceId, ranges);
            closePack();
            if (sheet.frames == null) {
                sheet.frames = new Image[sheet.paletteCount][];
            }
            if (sheet.frames[0] == null) {
                sheet.frames[0] = new Image[sheet.frameCount];
            }
            // Members sharing this sheet get their frames built with their own palette
            for (int k = 0; k < 3; k++) {
                byte member;
                int group = (member = equipTable[unit - 1][k]) >= 0 && member <= 12 ? 1 : 0;
                if (costTable[member] == resourceId && outfitPacks[member] == bank) {
                    sheet.palette = unitLayer[member];
                    for (int frame = frameRanges[group][k][0]; frame <= frameRanges[group][k][1]; frame++) {
                        sheet.frames[0][frame] = sheet.buildFrame(frame);
                    }
                }
            }
            // Shared members are built first, so this palette 0 pass fills only frames still
            // empty.
            sheet.palette = 0;
            for (int frame = 0; frame < sheet.frameCount; frame++) {
                if (sheet.frames[0][frame] == null) {
                    sheet.frames[0][frame] = sheet.buildFrame(frame);
                }
            }
            sheet.palette = 0;
            // Raw data is released only after every buildFrame call on this sheet.
            sheet.releaseData();
            System.gc();
            // Members from other sheets are loaded separately and their frames copied in
            for (int k = 0; k < 3; k++) {
                byte member;
                int group = (member = equipTable[unit - 1][k]) >= 0 && member <= 12 ? 1 : 0;
                if (costTable[member] != resourceId || outfitPacks[member] != bank) {
                    SpriteSheet other = new SpriteSheet();
                    openPack(outfitPacks[member], true);
                    other.load(costTable[member], (short[][]) null);
                    other.palette = unitLayer[member];
                    other.buildFrames(unitLayer[member], 0, -1, -1);
                    short first = frameRanges[group][k][0];
                    short last = frameRanges[group][k][1];
                    for (int frame = first; frame <= last; frame++) {
                        // Frames and their offset pairs are copied shifted by first. With first
                        // 20, frame 22 takes the other sheet's frame 2, and its offsets 4 and 5 go
                        // to slots 44 and 45.
                        sheet.frames[0][frame] = other.frames[unitLayer[member]][frame - first];
                        sheet.offsets[(frame << 1) + 0] = other.offsets[(frame - first << 1) + 0];
                        sheet.offsets[(frame << 1) + 1] = other.offsets[(frame - first << 1) + 1];
                    }
                }
            }
            if (applyPalette) {
                if (usePalette) {
                    sheet.applyPalette(paletteData);
                } else {
                    sheet.applyPalette(null);
                }
            }
            System.gc();
        } else {
            openPack(levelDestinations[unit], true);
            sheet.load(unitResourceIds[unit], (short[][]) null);
            sheet.buildFrames(0, 0, -1, -1);
            sheet.releaseData();
        }
        // Closes the resource opened last by either branch.
        closePack();
        System.gc();
        return sprite;
    }

    private static void resetFrameImages() {
        frameImages = new Image[32];
    }

    /**
     * Only a unit whose group (1 for 0 to 12) matches the side from flag 16 of
     * unitStates[currentHero], and whose outfitSlots entry is nonzero, gets its single frame.
     * frameImages holds 32 entries.
     */
    private static void loadOutfitIcon(int unit) {
        if ((hasUnitFlag(currentHero, 16) ? 0 : 1) == (unit >= 0 && unit <= 12 ? 1 : 0) && outfitSlots[unit] != 0) {
            short frame = outfitIconFrames[unit];
            short[][] ranges;
            (ranges = new short[1][2])[0][0] = frame;
            ranges[0][1] = frame;
            SpriteSheet sheet = new SpriteSheet();
            openPack(outfitPacks[unit], true);
            sheet.load(costTable[unit], ranges);
            sheet.palette = unitLayer[unit];
            sheet.buildFrames(unitLayer[unit], frame, frame, -1);
            frameImages[unit] = sheet.frames[unitLayer[unit]][frame];
        }
    }

    // Replaces each '%' in the text with the next argument.
    private static String formatText(String text, String[] args) {
        int argIndex = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '%') {
                text = text.substring(0, pos) + args[argIndex] + text.substring(pos + 1);
                // Skip the inserted text so a '%' inside an argument is not replaced. With "% of
                // %" and arguments 3 and 10 the result is "3 of 10". More '%' than arguments
                // throws ArrayIndexOutOfBoundsException.
                pos += args[argIndex++].length() - 1;
            }
        }
        return text;
    }

    private static void tickFade() {
        if (fadeActive) {
            fadeDelay++;
        }
    }

    // Draws the interlaced screen fade, closing from both edges when fading out.
    private static void drawFade(Graphics graphics) {
        if (!fadeActive) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (fadingOut) {
            if (fadeProgress >= fadeHeight) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            }
            // Each draw covers fadeHeight / 5 more lines, 64 with 320, so five draws reach full
            // black.
            fadeProgress += fadeHeight / 5;
            if (fadeProgress > fadeHeight) {
                fadeProgress = fadeHeight;
            }
            // Even lines grow from the top and odd lines from the bottom at fadeHeight - line. At
            // full progress rows 0, 2 … 318 and 319, 317 … 1 cover the screen, which is why
            // fadeHeight is kept even.
            for (int line = 0; line < fadeProgress; line++) {
                if (line % 2 == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, line * 1, 240, 1);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, (fadeHeight - line) * 1, 240, 1);
                }
            }
        } else {
            // Fade-in holds black until tickFade has counted 5 ticks.
            if (fadeDelay < 5) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            }
            int offset = 0;
            if (fadeProgress > 0) {
                fadeProgress -= fadeHeight / 5;
                if (fadeProgress < 0) {
                    fadeProgress = 0;
                }
                for (int line = 0; line < fadeProgress; line++) {
                    if (line % 2 == 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, line * 1, 240, 1);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, (fadeHeight - line) * 1, 240, 1);
                    }
                }
            } else {
                // Cleared one draw after progress reaches 0.
                fadeActive = false;
            }
        }
    }

    /**
     * fadingOut must be set before this call, and fadeActive is not set here.
     */
    private static void startFade() {
        fadeHeight = 320;
        fadeDelay = 0;
        if (fadeHeight % 2 != 0) {
            fadeHeight++;
        }
        if (fadingOut) {
            fadeProgress = 0;
            return;
        }
        fadeProgress = fadeHeight;
    }

    private static void assignPath(int unit, int path) {
        // Path numbers past the table wrap: with 7 paths, path 9 becomes 2.
        if (path >= pathPoints.length) {
            path %= pathPoints.length;
        }
        assignedPaths[unit] = path;
        pathIndex[unit] = 0;
        lastPathIndex[unit] = 0;
        if (firstRun) {
            // Waypoints are unsigned x, y and wait byte triples. The wait is scaled by 1000, so a
            // byte of 3 gives 3000.
            pathIndex[unit] = pathStarts[assignedPaths[unit]][0];
            actorX[unit] = pathPoints[assignedPaths[unit]][pathIndex[unit] * 3 + 0] & 0xff;
            actorY[unit] = pathPoints[assignedPaths[unit]][pathIndex[unit] * 3 + 1] & 0xff;
            pathTimer[unit] = (pathPoints[assignedPaths[unit]][pathIndex[unit] * 3 + 2] & 0xff) * 1000;
            setUnitFlag(unit, 1024, false);
            return;
        }
        // The unit appears at the area's door. pathIndex -1 and flag 512 make updateUnit send it
        // to point 0 first.
        actorX[unit] = doorX;
        actorY[unit] = doorY;
        pathTimer[unit] = 0;
        pathIndex[unit] = -1;
        setUnitFlag(unit, 512, true);
        setUnitFlag(unit, 1024, true);
    }

    private static void setUnitFlag(int unit, int flag, boolean set) {
        if (set) {
            unitStates[unit] |= flag;
            return;
        }
        unitStates[unit] &= ~flag;
    }

    /**
     * With a mask of several bits, all of them must be set.
     */
    private static boolean hasUnitFlag(int unit, int flag) {
        if ((unitStates[unit] & flag) == flag) {
            return true;
        }
        return false;
    }

    private static void syncSpritePosition(int unit) {
        setUnitAnimation(unit, 0);
        if (sprites[unit] != null) {
            sprites[unit].setPosition(actorX[unit], actorY[unit]);
        }
    }

    /**
     * Action 0 when the target lies to the right, 2 when it lies left or in the same column.
     */
    private static void faceUnit(int unit, int target) {
        int dx = actorX[unit] - actorX[target];
        sprites[unit].setFlag(1, false);
        if (dx < 0) {
            sprites[unit].setAnimation(0);
            return;
        }
        sprites[unit].setAnimation(2);
    }

    private static void updateUnit(int unit) {
        int dx = 0;
        int dy = 0;
        // Flag 32 pins the unit; moveUnit with no motion only settles its facing.
        if (hasUnitFlag(unit, 32)) {
            moveUnit(unit, 0, 0);
            return;
        }
        if (unit == 0) {
            // Left is tested before right and up before down, so opposite keys held together move
            // left or up.
            if ((keysHeld & 0x80092) != 0) {
                dx--;
            } else if ((keysHeld & 0x100248) != 0) {
                dx++;
            }
            if ((keysHeld & 0x4000e) != 0) {
                dy--;
            } else if ((keysHeld & 0x200380) != 0) {
                dy++;
            }
            moveUnit(unit, dx, dy);
            return;
        }
        // Flag 4 keeps the unit facing the player and holds its wait at 3000, so it does not set
        // off straight after.
        if (hasUnitFlag(unit, 4)) {
            faceUnit(unit, 0);
            pathTimer[unit] = 3000;
            return;
        }
        if (assignedPaths[unit] != -1) {
            // The wait drops 71 per update, so a 5000 wait lasts 71 updates. Flag 8 skips the
            // wait.
            pathTimer[unit] -= FRAME_MS;
            if (pathTimer[unit] > 0 && !hasUnitFlag(unit, 8)) {
                stopWalkAnimation(unit);
            } else {
                if (hasUnitFlag(unit, 64)) {
                    // Flag 64 heads for the door. Within 4 pixels flag 2 is cleared, but the walk
                    // goes on.
                    int targetX = doorX;
                    int targetY = doorY;
                    goalDeltaX[unit] = targetX - actorX[unit];
                    goalDeltaY[unit] = targetY - actorY[unit];
                    if (goalDeltaX[unit] > 0) {
                        dx = 0 + moveDeltas[0];
                    } else if (goalDeltaX[unit] < 0) {
                        dx = 0 + moveDeltas[4];
                    }
                    if (goalDeltaY[unit] > 0) {
                        dy = 0 + moveDeltas[7];
                    } else if (goalDeltaY[unit] < 0) {
                        dy = 0 + moveDeltas[3];
                    }
                    if (Math.abs(actorX[unit] - targetX) <= 4 && Math.abs(actorY[unit] - targetY) <= 4) {
                        setUnitFlag(unit, 2, false);
                    }
                    moveUnit(unit, dx, dy);
                    return;
                }
                // Head for the current waypoint while it differs from the last one reached, or
                // while flag 512 forces it after assignPath put the unit at the cursor.
                if (lastPathIndex[unit] != pathIndex[unit] || hasUnitFlag(unit, 512)) {
                    if (pathIndex[unit] < 0) {
                        pathIndex[unit] = 0;
                    }
                    goalDeltaX[unit] = (pathPoints[assignedPaths[unit]][pathIndex[unit] * 3 + 0] & 0xff) - actorX[unit];
                    goalDeltaY[unit] = (pathPoints[assignedPaths[unit]][pathIndex[unit] * 3 + 1] & 0xff) - actorY[unit];
                    if (goalDeltaX[unit] > 0) {
                        dx = 0 + moveDeltas[0];
                    } else if (goalDeltaX[unit] < 0) {
                        dx = 0 + moveDeltas[4];
                    }
                    if (goalDeltaY[unit] > 0) {
                        dy = 0 + moveDeltas[7];
                    } else if (goalDeltaY[unit] < 0) {
                        dy = 0 + moveDeltas[3];
                    }
                    // Arriving within 2 pixels starts a 5000 wait and records the waypoint as
                    // reached.
                    if (Math.abs(actorX[unit] - (pathPoints[assignedPaths[unit]][pathIndex[unit] * 3 + 0] & 0xff)) <= 2
                            && Math.abs(actorY[unit] - (pathPoints[assignedPaths[unit]][pathIndex[unit] * 3 + 1] & 0xff)) <= 2) {
                        pathTimer[unit] = 5000;
                        lastPathIndex[unit] = pathIndex[unit];
                        setUnitFlag(unit, 512, false);
                    }
                    moveUnit(unit, dx, dy);
                    return;
                }
                int pointCount = pathPoints[assignedPaths[unit]].length / 3;
                int nextIndex;
                // From the last point the unit steps back one, so after reaching the end it
                // alternates between the last two points.
                if (pathIndex[unit] == pointCount - 1) {
                    nextIndex = pathIndex[unit] - 1;
                } else {
                    nextIndex = pathIndex[unit] + 1;
                }
                // With flag 8 the unit walks back to point 0, then heads for the door through flag
                // 64.
                if (!hasUnitFlag(unit, 8)) {
                    pathIndex[unit] = nextIndex;
                    return;
                }
                if (!hasUnitFlag(unit, 64)) {
                    if (pathIndex[unit] == 0) {
                        setUnitFlag(unit, 64, true);
                        return;
                    }
                    pathIndex[unit]--;
                    return;
                }
            }
        }
    }

    private static void moveUnit(int unit, int dx, int dy) {
        if (activeFlags[unit]) {
            return;
        }
        // A still unit in action 32 or 33 is left in that action.
        if (dx == 0 && dy == 0 && (sprites[unit].animation == 32 || sprites[unit].animation == 33)) {
            return;
        }
        int moved = 0;
        int direction;
        if (dx == 0) {
            if (dy == 0) {
                // With no motion the unit keeps the facing of its current action. Codes 4 to 7 are
                // right, up, left and down, and 8 to 11 are the diagonals.
                direction = sprites[unit].animation % 4;
            } else {
                direction = dy < 0 ? 5 : 7;
            }
        } else if (dy == 0) {
            direction = dx < 0 ? 6 : 4;
        } else if (dx < 0) {
            if (dy < 0) {
                direction = 10;
            } else {
                direction = 11;
            }
        } else if (dy < 0) {
            direction = 9;
        } else {
            direction = 8;
        }
        if (direction != sprites[unit].animation) {
            // Speeds come from dirDeltas pairs (x, then y) for each direction, shifted so the >>
            // 16 below keeps a sixteenth of the table value. A value of 32 gives 131072 and a 2
            // pixel step, and -24 floors to -2. They are reloaded only when the direction changes.
            velocityX[unit] = dirDeltas[(direction << 1) + 0] << 12;
            velocityY[unit] = dirDeltas[(direction << 1) + 1] << 12;
            sprites[unit].setAnimation(direction);
            sprites[unit].setFlag(1, false);
        }
        int stepX = velocityX[unit] >> 16;
        int stepY = velocityY[unit] >> 16;
        if (unit != 0) {
            // Other units move at three quarters speed, rounded down by the shift, so a step of 2
            // becomes 1.
            stepX = 3 * stepX >> 2;
            stepY = 3 * stepY >> 2;
        }
        if (unit != 0) {
            // Clamp the step to the remaining distance so the unit stops on its goal instead of
            // passing it.
            if (goalDeltaX[unit] < 0) {
                stepX = stepX < goalDeltaX[unit] ? goalDeltaX[unit] : stepX;
            } else {
                stepX = stepX > goalDeltaX[unit] ? goalDeltaX[unit] : stepX;
            }
            if (goalDeltaY[unit] < 0) {
                stepY = stepY < goalDeltaY[unit] ? goalDeltaY[unit] : stepY;
            } else {
                stepY = stepY > goalDeltaY[unit] ? goalDeltaY[unit] : stepY;
            }
        }
        // Remember the position before moving to detect a stalled unit
        if (unit != 0) {
            goalDeltaX[unit] = actorX[unit];
            goalDeltaY[unit] = actorY[unit];
        }
        if (stepX != 0 && Math.abs(stepY) == Math.abs(stepX)) {
            moveDiagonal(unit, stepX, stepY);
        } else {
            moveHorizontal(unit, stepX, 0);
            moveVertical(unit, stepY, 0);
        }
        // A non-player unit that did not move falls back to its standing facing. If it is still
        // heading for a waypoint, it waits 2000 before trying again.
        if (unit != 0 && goalDeltaX[unit] == actorX[unit] && goalDeltaY[unit] == actorY[unit]) {
            sprites[unit].setAnimation(sprites[unit].animation % 4);
            if (lastPathIndex[unit] != pathIndex[unit]) {
                pathTimer[unit] = 2000;
            }
        }
    }

    private static void moveDiagonal(int unit, int dx, int dy) {
        if (dx != 0 && dy != 0) {
            int x = actorX[unit];
            int y = actorY[unit];
            int stepX = dx > 0 ? 2 : -2;
            int stepY = dy > 0 ? 1 : -1;
            // Each step moves 2 pixels across and 1 vertically, so dy is halved and the loop runs
            // once per remaining unit of it. With dx 3 and dy 4 the unit moves by 4 and 2. Only
            // the sign of dx is used.
            if (Math.abs(dy) > 1) {
                dy >>= 1;
            }
            while (dy != 0 && isPointWalkable(dy < 0 ? -1 + x + stepX : x + stepX, dy < 0 ? -3 + (y + stepY) : 2 + (y + stepY))
                    && isPointWalkable(dx > 0 ? 5 + (x + stepX) : -6 + (x + stepX), dx > 0 ? y + stepY : y + stepY)
                    && findBlockingUnit(unit, stepX, stepY) == -1) {
                x += stepX;
                y += stepY;
                dy -= stepY;
            }
            actorX[unit] = x;
            // A y of 257 or more is never stored.
            if (y < 257) {
                actorY[unit] = y;
            }
            return;
        }
    }

    private static void moveHorizontal(int unit, int dx, int retries) {
        if (dx == 0) {
            return;
        }
        int sideFree = 1;
        int upperFree = 1;
        int blocker = -1;
        int step = dx > 0 ? 1 : -1;
        int x = actorX[unit];
        for (; dx != 0; dx -= step) {
            sideFree = 1;
            // Probes the upper and lower corners ahead and the side edge at x-6 or x+5. The walk
            // stops at the first pixel that fails or meets another unit.
            if ((upperFree = isPointWalkable(-1 + x + step, -3 + actorY[unit]) ? 1 : 0) == 0 || (isPointWalkable(x + step, 2 + actorY[unit]) ? 1 : 0) == 0
                    || (sideFree = isPointWalkable((dx < 0 ? -6 + x : 5 + x) + step, dx < 0 ? actorY[unit] : actorY[unit]) ? 1 : 0) == 0
                    || (blocker = findBlockingUnit(unit, step, 0)) != -1) {
                break;
            }
            x += step;
        }
        // retries counts calls in a row that gained nothing. The nudges below pass 4, so a nudge
        // that cannot move ends the recursion between the two move methods at once.
        if (x == actorX[unit]) {
            if (++retries >= 4) {
                return;
            }
        } else {
            retries = 0;
        }
        actorX[unit] = x;
        // The player slides around obstacles instead of stopping
        if (unit == 0 && dx != 0) {
            if (blocker != -1) {
                // Step one pixel vertically away from the blocking unit, then retry the horizontal
                // move with what is left of dx.
                moveVertical(unit, actorY[unit] - actorY[blocker] < 0 ? -1 : 1, 4);
                moveHorizontal(unit, dx, retries);
                return;
            }
            int slide;
            if (sideFree == 0) {
                // When the side edge is blocked, the upper bits of screenToTile for the blocked cell and
                // the current one pick the slide: equal gives -dx, different gives dx.
                slide = screenToTile((dx < 0 ? -6 + x : 5 + x) + step, dx < 0 ? actorY[unit] : actorY[unit]) >> 8
                        == screenToTile(dx < 0 ? -6 + x : 5 + x, dx < 0 ? actorY[unit] : actorY[unit]) >> 8 ? dx > 0 ? -dx : -dx
                        : dx > 0 ? dx : dx;
            } else if (upperFree == 0) {
                // Only the upper corner was blocked, so slide downward; otherwise slide upward.
                slide = Math.abs(dx);
            } else {
                slide = -Math.abs(dx);
            }
            moveDiagonal(unit, step, slide);
        }
    }

    private static void moveVertical(int unit, int dy, int retries) {
        if (dy == 0) {
            return;
        }
        boolean edgeFree = true;
        boolean leftFree = true;
        int moved = 0;
        int blocker = -1;
        int step = dy > 0 ? 1 : -1;
        int y = actorY[unit];
        for (; dy != 0; dy -= step) {
            leftFree = isPointWalkable(-6 + actorX[unit], y + step);
            boolean rightFree = isPointWalkable(5 + actorX[unit], y + step);
            edgeFree = isPointWalkable(dy < 0 ? -1 + actorX[unit] : actorX[unit], (dy < 0 ? -3 + y : 2 + y) + step);
            blocker = findBlockingUnit(unit, 0, step);
            if (!leftFree || !rightFree || !edgeFree || blocker != -1) {
                break;
            }
            y += step;
        }
        // Same retry rule as moveHorizontal.
        if (y == actorY[unit]) {
            if (++retries >= 4) {
                return;
            }
        } else {
            retries = 0;
        }
        if (y < 257) {
            actorY[unit] = y;
        }
        // The player slides around obstacles instead of stopping
        if (unit == 0 && dy != 0) {
            if (blocker != -1) {
                moveHorizontal(unit, actorX[unit] - actorX[blocker] < 0 ? -1 : 1, 4);
                moveVertical(unit, dy, retries);
                return;
            }
            int slide;
            // The leading edge was blocked, so compare the upper bits of screenToTile for the next and
            // current cells to pick the slide direction.
            if (!edgeFree) {
                slide = screenToTile(dy < 0 ? -1 + actorX[unit] : actorX[unit], (dy < 0 ? -3 + y : 2 + y) + step) >> 8
                        == screenToTile(dy < 0 ? -1 + actorX[unit] : actorX[unit], dy < 0 ? -3 + y : 2 + y) >> 8 ? dy > 0 ? -1 : 1
                        : dy > 0 ? 1 : -1;
            } else if (!leftFree) {
                // Left side blocked: slide right. Otherwise slide left.
                slide = 1;
            } else {
                slide = -1;
            }
            moveDiagonal(unit, slide, dy);
        }
    }

	private static void stopWalkAnimation(int unit) {
		if (sprites[unit] != null) { /** some units don't have a sprite */
			switch (sprites[unit].animation) {
				case 4:
				case 5:
				case 8:
				case 9:
					sprites[unit].setAnimation(0);
					break;
				case 6:
				case 7:
				case 10:
				case 11:
					sprites[unit].setAnimation(2);
					break;
			}
		}

	}

	/**
	 * Only the first save is kept; later calls are ignored until restoreUnitState clears the flag.
	 */
	private static void saveUnitState(int m) {
		if (!saved[m]) {
			savedX[m] = actorX[m];
			savedY[m] = actorY[m];
			if (sprites[m] != null) {
				savedDepths[m] = sprites[m].depth;
			}
			saved[m] = true;
		}
	}

	private static void restoreUnitState(int m) {
		if (saved[m]) {
			actorX[m] = savedX[m];
			actorY[m] = savedY[m];
			if (sprites[m] != null) {
				sprites[m].depth = savedDepths[m];
			}
			saved[m] = false;
		}
	}

	private static void resetUnitVelocity(int m) {
		velocityX[m] = 0;
		velocityY[m] = 0;
	}

	private static void initUnits() {
		int i, j;
		byte[] arr = getEntry(1);
		j = 0;
		for (i = 0; i < 9; i++) {
			moveSpeed[i] = 1;
			assignedPaths[i] = -1;
			characterLinks[i] = -1;
			activeFlags[i] = false;
			arrivalAnimations[i] = -1;
			inviteDialogues[i] = -1;
			assignedSlot[i] = -1;
			retreatTick[i] = -1;
			saved[i] = false;
			// Page 1 holds 5 bytes per unit: a byte that sets flag 16 when zero, then the four
			// unitSchedules bytes, 45 bytes in all.
			setUnitFlag(i, 16, (arr[j] == 0));
			j++;
			unitSchedules[i] = new byte[4];
			System.arraycopy(arr, j, unitSchedules[i], 0, 4);
			j += unitSchedules[i].length;
			startUnitState(i, 2);
		}
		archiveData[1] = null;
	}

	/**
	 * For unit 0, returns the first unit with flag 2 that it is not clear of; any other unit is
	 * tested only against unit 0. Returns -1 when none qualifies.
	 */
	private static int findBlockingUnit(int unit, int dx, int dy) {
		int blocker;
		if (unit == 0) {
			for (blocker = 0; blocker < 9; blocker++) {
				if (hasUnitFlag(blocker, 2) && !isClearOf(unit, blocker, dx, dy)) {
					return blocker;
				}
			}
		} else if (!isClearOf(unit, 0, dx, dy)) {
			return 0;
		}
		return -1;
	}

	private static boolean isClearOf(int u, int obs, int adx, int ady) {

		// A unit is always clear of itself, and flag 1024 (set while moving with flag 512, 64 or 8)
		// makes it clear of every unit.
		if (u == obs || hasUnitFlag(u, 1024)) {
			return true;
		}
		// Offset after the step, e.g. posX[u]=100, adx=2, posX[obs]=95 gives dx=7; adx>0 so
		// counX=1 and the result is true.
		int dx = actorX[u] + adx - actorX[obs],
				dy = actorY[u] + ady - actorY[obs];

		int counX = dx < 0 ? adx < 0 ? 1 : 0
				: adx > 0 ? 1 : 0, // 1 when the offset and the step have the same sign.
				counY = dy < 0 ? ady < 0
						? 1 : 0 : ady > 0 ? 1 : 0;

		if (Math.abs(dx) <= 12 && Math.abs(dy) <= 6
				&& counX == 0 && counY == 0) // Close to the other unit and not stepping away from it.
		{
			return false;
		}
		return true;
	}

	/**
	 * The order of checks matters: unit 0 always passes, currentHero and unit 8 never do, and
	 * partnerUnit passes even while animating.
	 */
	private static boolean canReach(int unit, int cell) {
		if (unit == 0) {
			return true;
		}

		if (unit == currentHero || unit == 8) {
			return false;
		}

		if (partnerUnit == unit) {
			return true;
		}

		if (animating) {
			return false;
		}

		int i;
		// checkMapLink and getConflictState answer 1 for yes and 2 for no; anything else falls
		// through to the direction test.
		if( ( i = checkMapLink( unit, cell ) ) == 1 )
		{
			return true;
		} else if( i == 2 ) return false;


		if ( (i = getConflictState( unit, cell ) ) == 1 )
		{
			return true;
		} else if( i == 2 ) return false;

		if ((i = getScheduledArea( unit, clockMinutes ) ) == -3) { /** Undefined: use the current level's direction,
			 and refuse when all four mask bits are set. */
			i = getScheduledArea( currentHero, clockMinutes );
			int exit = 1;
			// exit stays 1 only when all four low bits of ownedMask are set.
			for (int j = 0; j < 4; j++) {
				if ((ownedMask & (1 << j)) == 0) {
					exit = 0;
				}
			}
			if (exit != 0) {
				return false;
			}
		}
		int link = findLinkSource( unit, i ),
				conflict = getConflictingId( unit, i );

		if (link != -1) {
			i = getScheduledArea( link, clockMinutes );
		} else if (conflict != -1) {
			// Con el que genera conflicto
			i = getScheduledArea( conflict, clockMinutes );
		}

		// -2 matches any cell.
		if (i != cell && i != -2) {
			return false;
		}

		return true;
	}

	private static int getScheduledArea(int cell, int base) {
		// Picks one of the four unitSchedules bytes from base; e.g. base 800 gives 800 % 1440 / 360 =
		// 2.
		return unitSchedules[cell][base % 1440 / 360];
	}

	private static int findReachableArea(int unit) {
		if (hasUnitFlag(unit, 2)) // Already assigned: return the stored cell.
		{
			return assignedAreas[unit];
		}

		// Scans cells 0 to 6, one per spawn point.
		for (int m = 0; m < 7; m++) // First reachable cell.
		{
			if (canReach(unit, m)) {
				return m;
			}
		}

		return -1;
	}

	private static void releaseSprite(int unit) {
		if (sprites[unit] != null) {
			sprites[unit].release();
			sprites[unit] = null;
		}
	}

	/**
	 * Leaves the old state before entering the new one; startUnitState skips the leave phase.
	 */
	private static void transitionUnit(int unit, int action) {
		runUnitState(unit, 3);
		unitModes[unit] = action;
		runUnitState(unit, 2);
	}

	private static void startUnitState(int unit, int action) {
		unitModes[unit] = action;
		runUnitState(unit, 2);
	}

	// Phase p: 0 updates the state, 2 enters it, 3 leaves it.
	private static void runUnitState(int u, int p) {
		switch (unitModes[u]) {
			case 0:
				updateControlled(u, p);
				break;
			case 1:
				updateMoving(u, p);
				break;
			case 2:
				updateAbsent(u, p);
				break;
			case 3:
				updateActing(u, p);
				break;
		}
	}

	private static void updateControlled(int u, int p) {
		if (p == 0) {
			updateUnit(u);
			// With the budget at 200, the third update reaches -13, which triggers collectActions
			// and a reset.
			actionScanTimer -= FRAME_MS;
			if (actionScanTimer < 0) {
				collectActions( actorX[u], actorY[u] );	
				actionScanTimer = 200;
			}
			drawOrder[drawOrderCount++] = u;
			if( !helpVisible && !forceUpdate && ( keysPressed & 0x408020 ) != 0 && actionCount > 0 ) startUnitState( u, 3 );

			if (!activeFlags[u]) {
				if (keysHeld != 0) {
					idleTimer = 15000;
					return;
				}
				// Kinds 32 and 33 are the idle animations; while one plays, wait for it to finish
				// and restore savedAnimations.
				if ( sprites[u].animation != 33 && sprites[u].animation != 32 )
				{
				// From 15000, about 212 updates without input pass before the idle animation.
				// Kinds other than 0 to 3 keep counting down without a reset.
				idleTimer -= FRAME_MS; /** the timer counts down.... */
				if (idleTimer <= 0) { /**The idle timer is over, now run the animation. */
					savedAnimations[u] = sprites[u].animation;
					if (sprites[u].animation == 0 || sprites[u].animation == 1) {
						sprites[u].setAnimation( 32 );
						return;
					}
					if (sprites[u].animation == 2 || sprites[u].animation == 3) {

						sprites[u].setAnimation( 33 );
						return;
					}
				}
				}
				else 
				{
					if( sprites[u].isAnimationDone() ) 
					{
						sprites[u].setAnimation( savedAnimations[u] );			/*** restore the previous animation */
						idleTimer = 15000;
						return;
					}
				}
			}
		} else if (p == 2) {
			setUnitFlag( u, 2, true );				
		} else if (p == 3) {			
			setUnitFlag( u, 2, false );
		}
	}

	private static void updateMoving(int u, int p) {

		if (p == 0) {
			updateUnit(u);
			if (hasUnitFlag(u, 512) || hasUnitFlag(u, 64) || hasUnitFlag(u, 8)) {
				setUnitFlag(u, 1024, true);
			} else {
				setUnitFlag(u, 1024, false);
			}
			// When the retreat expires on screen 9, clearing flag 2 sends the unit back to state 2
			// below.
			if (hasUnitFlag(u, 8) && clockMinutes >= retreatTick[u] && stateStack[stateDepth] == 9) 
			{
				retreatTick[u] = -1;
				setUnitFlag(u, 2, false);
			}
			if (!hasUnitFlag(u, 2)) {
				transitionUnit(u, 2);
				return;
			}

			if (/** Cannot reach the current cell: retreat for a few ticks */ !hasUnitFlag(u, 8) && !canReach(u, currentCell) && !isTargetBusy(u) && !animating) {
				setUnitFlag(u, 8, true);
				drawOrder[drawOrderCount++] = u;
				setUnitFlag(u, 1024, true);
				// E.g. clockMinutes at 100 ends the retreat at 105.
				retreatTick[u] = clockMinutes + 5;
				return;
			}
			drawOrder[drawOrderCount++] = u;
		} else if (p == 2) {				
			if (sprites[u] == null) {
				sprites[u] = loadUnitSprite(u, true, true);
			}
			setUnitFlag(u, 2, true);
			setUnitFlag(u, 8, false);
			setUnitFlag(u, 64, false);
			// findReachableArea returns this stored cell while flag 2 is set.
			assignedAreas[u] = currentCell;
		} else if (p == 3) {
			freeSlot( assignedPaths[u] );	
			releaseSprite( u );
			setUnitFlag(u, 512, false);
		}
	}

	private static void updateAbsent(int u, int p) {
		
		if (p == 0) {
		
			if (!canReach( u, currentCell ) )	/*** can't reach? */
			{
				// Clearing 2048 lets the unit be queued again once it can reach the cell.
				setUnitFlag( u, 2048, false );
				return;
			}

			if( u == 0 )				/*** if it is you, we will move directly */
			{
				transitionUnit( u, 0 );
				return;
			}

			if( animating )					/*** if you are animating, do not do anything else.*/
			{
				return;
			}

			if( countActiveCharacters() >= 2 ) return;	 // 2 of the same group is enough.

			if( firstRun )		// recruiting?
			{
				int i;
				// A negative result means no free slot; the unit retries on a later update.
				if( ( i = allocSlot() ) >= 0 )
				{
					transitionUnit( u, 1 );
					assignPath(u, i);
					return;
				}
			}
			else if( !hasUnitFlag( u, 2048 ) && stateStack[stateDepth] == 9 )
			{
				spawnHidden = true;
				queueActorSpawn(u);  // we add this one to the list of those who need attention.
				setUnitFlag(u, 2048, true);
				return;
			}
			
		} else if (p == 2) {
			setUnitFlag(u, 2, false);
			retreatTick[u] = -1;
			setUnitFlag(u, 2048, false);
			setUnitFlag(u, 512, false);
		} else if (p == 3) {
			setUnitFlag(u, 2048, false);
			setUnitFlag(u, 512, false);
		}
	}

	private static void updateActing(int u, int p) {
		if (p == 0) {
			drawOrder[drawOrderCount++] = u;
		} else if (p == 2) {
			updateUnit(u);
			instance.pushState(25);
		}
	}

    // state 6: the first state after the game loader (41). A mini-game chosen in the main menu
    // opens from its area (9); the story goes on from the town map loader (37).
    private void handleGameReadyEvent(int event, int level) {
        if (event == 0) {
            // a mini-game's world takes the place of the menus that started the load
            if (activeTarget >= 0) {
                resetStack(9);
            } else {
                replaceTop(37);
            }
        }
    }

    // state 10: the area loader pushed by play (9) while the area is not loaded
    private void handleAreaLoadEvent(int event, int level) {
        if (event == 0) {
            if (loadLevelStep()) {
                areaLoaded = true;
                popState();
            }
        } else if (event == 1) {
            drawLoading(loadStep, 6);
        } else if (event == 2) {
            loadStep = 0;
            // the ringing phone of the status bar and the cursor over an action's target
            if (bodySprite == null) {
                openPack(10, true);
                bodySprite = new Sprite(12);
                activeWidget = new Sprite(2);
                closePack();
            }
        }
    }

    // States 31, 32 and 33, the information screens of the pause menu and of the story: 31 the
    // hero's stats, money and day, 32 the objectives of the current section, 33 the relations
    // with the other characters. The screen below stays drawn; fire or the right soft key closes it.
    private void handleInfoScreenEvent(int event, int level) {
        if (event == 0) {
            dispatchCommand(level - 1, 0);
            if (level == stateDepth && (keysPressed & 0x40C020) != 0) {
                popState();
            }
        } else if (event == 1) {
            dispatchCommand(level - 1, 1);
            String[] lines = infoLines(stateStack[level]);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(16, 70, 208, 24 + 18 * lines.length);
            graphics.setColor(545965);
            graphics.fillRect(18, 72, 204, 20 + 18 * lines.length);
            for (int i = 0; i < lines.length; i++) {
                drawShadowText(lines[i], 28, 82 + 18 * i, 0);
            }
            drawSoftKeys(0, 2);
        } else if (event == 2) {
            pauseGame();
        } else if (event == 3) {
            resumeGame();
        }
    }

    private static String[] infoLines(int state) {
        String[] lines;
        if (state == 31) {
            lines = new String[6];
            for (int k = 0; k < 4; k++) {
                lines[k] = statLabels[k] + " " + playerStats[k];
            }
            lines[4] = "$" + playerCash;
            lines[5] = dayLabels[dayOfWeek] + " " + formatTime(clockMinutes);
        } else if (state == 33) {
            lines = new String[7];
            for (int c = 1, i = 0; c < 9; c++) {
                if (c != currentHero) {
                    lines[i++] = playerNames[c] + " " + relationships[c];
                }
            }
        } else {
            // objective kinds: 0 talk to a character, 1 do an action, 2 relation, 3 stat, 4 buy
            byte[][] objectives = commandData[sectionIndex];
            lines = new String[objectives.length];
            for (int i = 0; i < objectives.length; i++) {
                byte[] o = objectives[i];
                String what = o[0] == 0 ? playerNames[o[1]] : o[0] == 1 ? actionLabels[o[1]]
                        : o[0] == 2 ? playerNames[o[1]] + " " + o[2] : o[0] == 3 ? statLabels[o[1]] + " " + o[2]
                        : playerNames[7];
                lines[i] = (eventDone[i] ? "+ " : "- ") + what;
            }
        }
        return lines;
    }

    // Overlays pause the game on entering and resuming and release it on leaving: while
    // worldPaused is set, the play state under them starts no area event and ends no section.
    private static void pauseGame() {
        worldPaused = true;
    }

    private static void resumeGame() {
        worldPaused = false;
    }

    private static void setWorldPaused(boolean on) {
        worldPaused = on;
    }

    // at exit: save the game when asked (as loader 65 does), stop the sound, close the pack and
    // drop the buffers
    private static void releaseResources() {
        if (saveEnabled) {
            saveGame();
        }
        stopSound();
        closePack();
        soundCache = null;
    }

    // boot step 6 and 8: the one-shot parsers of pack 22 entries 0, 1 and 2
    private static void initData() {
        loadActionTable();
    }

    private static void initUnitData() {
        initUnits();
        loadSchedule();
    }

    private static void initMenus() {
    }

    private static void startLevel() {
    }

    private static void resetEvents() {
        eventQueueSize = 0;
    }

    private static void setUnitAnimation(int unit, int action) {
        if (sprites[unit] != null) {
            sprites[unit].setAnimation(action);
        }
    }

    private static int getMissionIndex(int faction) {
        return missionIndices[faction];
    }

    private static String getMissionText(int mission) {
        return getText(missionData[mission][0], missionData[mission][1]);
    }

    // the action chosen at a spot: its type, and the character (kind 0) or object (kind 1) it is
    // done with
    private static void selectAction(int index) {
        actionEntry = actions[index];
        currentAction = actionEntry[0];
        if (actionEntry[1] == 0) {
            targetCharacter = actionEntry[2];
        } else if (actionEntry[1] == 1) {
            activeSprite = sceneObjects[actionEntry[2]];
        }
    }
}
