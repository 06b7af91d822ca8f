import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	// single instance referenced statically
	public static GameCanvas instance;
	/**
	 * Holds -1 until a key has been recorded.
	 */
	public static int lastKey = -1;
	/**
	 * -1 cannot equal any index of 0 or above, so the first load never matches this value.
	 */
	public static int loadedArchive = -1;
	public static int frameCount;
	public static int stage;
	public static int[] entryOffsets;
	public static byte[][] animData;
	public static InputStream dataStream;
	/**
	 * Both banks and tileData have eight fixed slots, indexed 0..7. Each slot is null until it is
	 * loaded.
	 */
	public static byte[][] banks = new byte[8][];
	public static short[][] tileData = new short[8][];
	/**
	 * The cast keeps only the low 32 bits of the clock, so this value can be negative. Differences
	 * taken in int arithmetic still give the right elapsed time for spans under about 24.8 days.
	 */
	public static int startTime = (int) System.currentTimeMillis();
	private static boolean musicOn;
	private static boolean vibrateOn;
	public static byte[][] resourceData;
	/**
	 * Twenty entries, so valid indexes are 0..19. The counts add up to 40.
	 */
	public static int[] resourceCounts = {1, 1, 4, 3, 3, 3, 3, 3, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 1, 4};
	private static Player musicPlayer = null;
	private static int currentSoundId = -1;
	public static int keysPressed;
	public static int keyState;
	public static int cursor;
	public static int cursorX3;
	public static int cursorY3;
	public static int scrollOffset;
	/**
	 * These three flags are volatile because the game thread and the UI event thread both read
	 * them. A write on one thread is then seen by the other without a lock.
	 */
	public volatile boolean running;
	private volatile boolean painting;
	private volatile boolean hidden;
	public static int animTick;
	public static boolean soundOn = false;
	public static boolean debugMode = false;
	private static boolean busy2 = false;
	private Graphics graphics;
	public Thread gameThread = null;
	public static boolean needsRedraw2;
	public static int subState;
	/**
	 * slotCount says how many of the eight entries are in use, so it has to stay between 0 and 8.
	 */
	public static int[] slotValues = new int[8];
	public static int slotCount = 0;
	private boolean started = false;
	public static boolean pauseRequested;
	public static boolean resumeRequested;
	public String firstText;
	public String cachedText;
	public boolean paused = false;
	public Sprite currentUnit;
	public boolean needsRedraw3 = false;
	/**
	 * Six entries, the same length as inventory, itemCounts and comboMasks.
	 */
	public static short[] itemSlots = {10, 8, 6, 11, 9, 7};
	public static String[] labelStrings;
	public static String[] helpLabels;
	/**
	 * All nine names start as null until they are assigned.
	 */
	public static String[] playerNames = new String[9];
	public static byte[] packedData2;
	public static String[] dayLabels;
	public static String[] menuLabels;
	private static byte[] bgmTrackData;
	private static byte[] rawData;
	private static byte[] pairTable;
	private static String[] hintTexts3;
	public static byte[][] baseStats;
	public static byte[] levelData;
	public static byte[] stageIndex;
	public static String[] itemNames;
	public static byte[] cellData;
	public static short[] cellOffsets;
	public static byte[] attackPower;
	public static byte[] defensePower;
	public static String[] hintTexts;
	public static String[] hintTexts2;
	public static String[] altItemNames;
	public static String[] difficultyNames;
	public static String[] menuTexts;
	public static String[] unitNames;
	public static int[] slotTypes;
	public static byte[] extraData;
	public static byte[] unitLevel;
	public static int[] costTable;
	public static byte[] unitSide;
	public static short[] cellTable;
	public static byte[] unitFlags;
	public static byte[][] formations;
	public static short[] priceTable;
	public static byte[] paletteData;
	public static short[][][] frameRanges;
	public static byte[] unitLayer;
	public static byte[] nextNode;
	public static byte[] forcedMove;
	public static int[] counters;
	public static int[] gridCounts;
	public static short[][] frameTable;
	public static int[] lapTimes;
	public static byte[][] bitmapTable;
	public static boolean font;
	private static int screenState;
	private static Sprite activeDialog;
	private static String pendingTitle;
	private static String[] labels;
	private static boolean needsRedraw;
	private static Sprite headerSprite;
	private static Sprite bigSprite;
	public static Sprite backgroundSprite;
	public static Sprite hoverUnit;
	public static Sprite arrowSprite;
	private static Sprite arrowSprite2;
	public static int heroIndex;
	public static int phase2;
	public static int phaseTick;
	public static int loadIndex;
	public static int turnCount;
	public static boolean helpShown;
	public static boolean gameOver2;
	public static boolean showPreview = true;
	public static boolean soundOn2 = false;
	public static int comboIndex;
	/**
	 * Each mask is a single distinct bit. Any of them can be OR-ed into one key bitmask and still
	 * be tested on its own.
	 */
	public static int[] comboMasks = {0x800, 0x4, 0x10, 0x40, 0x100, 0x400};
	public static boolean skipIntro = false;
	private static Sprite backdrop;
	private static Sprite[] backdropLayers;
	private static int buyStage;
	public static byte[] baseValues;
	public static short[] baseX3;
	public static short[] baseCosts;
	public static byte[][] bonusTable;
	public static short[][] animFrames;
	public int selectedOption;
	private static short selectedSlot;
	public static boolean confirmPending;
	/**
	 * final fixes only the array reference. The elements can still be changed, and the same holds
	 * for every final array in this class.
	 */
	public static final int[] rowWidths = {20, 20, 20, 20};
	public static final int[] rowHeights = {210, 210, 210, 210};
	public static int selected3;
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
	public static int clipX = 0;
	public static int clipY = 0;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public int cursorPos;
	public static boolean actionPending;
	public static boolean answerCorrect;
	public static boolean cancelRequested;
	public static boolean autoPlay;
	public static boolean winFlag;
	public static boolean loseFlag;
	public static boolean completed;
	public static boolean dialogActive;
	public static int difficulty;
	public static int dialogState;
	public static int battleTurn;
	/**
	 * Six slots, one for each entry of itemSlots.
	 */
	public static byte[] inventory = new byte[6];
	public static int bonusCount;
	public static int lastInput;
	public static int animFrame;
	public static int bonusPoints;
	public static int initStage;
	public static int bombs;
	public static int cursorX;
	public static int cursorY;
	public static int currentStage;
	public static int currentWave;
	public static int loadState;
	public static int loadIndex2;
	private static boolean showMessage;
	private static boolean allowed;
	private static boolean finished;
	private static boolean checked;
	private static boolean waiting;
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
	private static byte[][] levelSpeeds;
	private static byte[] spriteSizes;
	private static boolean savedFlag;
	public static byte[] currentEvent;
	public static boolean alarmFlag;
	public static int alarmCode;
	private static boolean gameWon = false;
	private static int currentPlayer;
	private static int frameTimer;
	private static byte[][] grid = new byte[9][6];
	private static int dx2;
	private static int dy2;
	private static short historyCount;
	public static byte[] unitTypes;
	public static Sprite[] actorList;
	public static int leftSlot;
	public static int rightSlot;
	public static int dialogState2;
	public static int selectorX;
	public static int cursorX2;
	public static int cursorY2;
	private static byte[] listItems;
	private static int menuState;
	private static String[] menuLabels2;
	private static boolean isPauseMenu;
	private static int confirmStep;
	private static int confirmTarget;
	private static boolean flagMirror;
	public static int chainIndex;
	public static int frameSkip = 0;
	public static byte[] recentItems = new byte[9];
	public static boolean flushFlag;
	public static int abilityLevel;
	public static boolean dialogOpen;
	public static boolean flagF;
	public static boolean gameOverFlag;
	public static boolean forceAllow;
	public static int[] levelCounts = new int[7];
	public static boolean cursorLocked;
	public static boolean flagJ = false;
	public static boolean hintShown;
	public static boolean flagL;
	public static boolean showMap;
	public static boolean forcedMove2;
	public static int cursorRow;
	public static boolean gameOver;
	public static int cooldownUntil;
	public static boolean redrawFull;
	public static int itemCooldown;
	public static int clockTicks;
	public static boolean inBattle;
	public static boolean bonusShown;
	public static boolean forceExit;
	public static int difficulty2;
	public static int actionCode;
	private static Sprite cursorSprite;
	private static Sprite[] panelList;
	private static int panelIndex;
	private static int panelCount;
	private static Sprite noteSprite;
	private static Sprite barSprite;
	private static Sprite meterSprite;
	private static Sprite frameSprite;
	private static Sprite iconSprite;
	private static int barWidth;
	private static int dangerWidth;
	private static int aimWidth;
	private static boolean aiming;
	private static int[] markerX;
	private static int[] markerY;
	private static int markerCount;
	private static boolean charging;
	private static boolean released;
	public static int power;
	private static int targetX;
	private static int targetY;
	private static int targetWidth;
	private static int energyLevel;
	private static int energyMax;
	private static boolean hitTarget;
	public static int shotCount;
	public static boolean shotFired;
	public static int roundCount;
	public static byte[][] levelGrid;
	public static byte[][] overlayGrid;
	public static int gridWidth;
	public static int gridHeight;
	public static boolean[] cellFlags;
	public static boolean gridReady;
	/**
	 * Twelve entries: five at 3, four at 6 and three at 9. The delay never falls as the index
	 * rises.
	 */
	public static final byte[] gearShiftDelays = {3, 3, 3, 3, 3, 6, 6, 6, 6, 9, 9, 9};
	/**
	 * Four entries, matched by index with spriteHeights.
	 */
	public static short[] spriteWidths = {23, 20, 45, 23};
	public static short[] spriteHeights = {55, 52, 178, 62};
	public static short[] startOffsets = {70, 0};
	/**
	 * Both limits fit in a short, whose maximum is 32767.
	 */
	public static short[] fuelLimits = {8000, 7500};
	private static final short[] gearSpeeds = {60, 118, 175};
	private static final int[] panelSizes = {1, 7, 0, 8};
	/**
	 * -1 means no index has been set yet, and the same goes for the two fields below.
	 */
	public static int hitIndex = -1;
	public static int missIndex = -1;
	public static int bonusIndex = -1;
	/**
	 * Seven {x, y} pairs, matched by index with endPositions. Both tables have to stay the same
	 * length.
	 */
	public static final int[][] spawnPoints = {{63, 108}, {150, 115}, {36, 104}, {92, 93}, {34, 108}, {63, 108}, {63, 108}};
	public static final int[][] endPositions = {{90, 108}, {170, 125}, {57, 112}, {120, 93}, {62, 108}, {90, 108}, {90, 108}};
	private static final byte[] scoreDeltas = {1, 1, -1, -1};
	private static final byte[] timeSeconds = {23, 45};
	private static final int[] targetScores = {25, 50};
	private static final int[] rowTotals = {40, 90};
	private static Sprite[] laneSprites;
	private static Sprite carSprite;
	private static int currentLane;
	private static byte[][] laneLayout;
	private static int laneTimer;
	private static int carSpeed;
	private static int distance;
	private static boolean crashed;
	private static boolean raceOver;
	private static int crashTimer;
	private static int rivalCount;
	public static int raceTime;
	public static int raceScore;
	public static int raceBest;
	public static int fuel;
	public static int fuelMax;
	public static int roadOffset;
	public static int roadSpeed;
	public static int rivalX;
	public static int rivalY;
	/**
	 * Three lanes spaced 44 apart. Each index lines up with laneSpeeds, laneTimers, laneCountdown,
	 * laneNote and the first dimension of the trail arrays.
	 */
	private static final int[] laneX = {22, 66, 110};
	private static final byte[] laneSpeeds = {10, 15, 20};
	/**
	 * Each of these five tables has two entries, and they are read as matched pairs. For both
	 * indexes, minDelay stays below maxDelay (0 < 6, 3 < 12) and heatMin stays below heatMax (3 <
	 * 15, 0 < 9).
	 */
	private static final byte[] startCount = {4, 5};
	private static final byte[] minDelay = {0, 3};
	private static final byte[] maxDelay = {6, 12};
	private static final byte[] heatMin = {3, 0};
	private static final byte[] heatMax = {15, 9};
	private static Sprite playerSprite;
	private static Sprite lifeSprite;
	private static Sprite beatSprite;
	private static int beatCount;
	private static int tickDivider;
	private static int laneIndex;
	private static boolean missed;
	private static boolean winning;
	private static byte spawnHeat;
	private static byte[] laneTimers = new byte[3];
	private static byte[] laneCountdown = new byte[3];
	/**
	 * The first dimension is one of the three lanes. The second holds up to four trail points for
	 * that lane, with matching entries in trailY and trailNote.
	 */
	private static int[][] trailX = new int[3][4];
	private static int[][] trailY = new int[3][4];
	private static byte[][] trailNote = new byte[3][4];
	private static byte[] laneNote = new byte[3];
	private static byte[] noteQueue;
	private static int livesLeft;
	private static boolean clearBackground;
	private static boolean dirty;
	private static int noteCount;
	private static int spawnCooldown;
	private static int noteSpacing;
	private static int fallingFrom;
	private static int[] noteY;
	private static int[] noteSpeed;
	/**
	 * Three entries, matched by index with stageBonuses.
	 */
	private static int[] scoreThresholds = {7200, 10000, 0};
	private static int[] stageBonuses = {400, 300, 200};
	public static Sprite cursorPanel;
	public static int animTimer;
	public static int currentScore;
	public static int bestScore;
	public static int blinkTimer;
	public static boolean levelStarted;
	public static boolean newHighScore;
	public static boolean cursorShown;
	public static boolean dirtyHud;
	public static boolean bonusVisible;
	private static int[] asteroidX;
	private static int[] asteroidY;
	private static int[] asteroidRadius;
	private static int[] asteroidAngle;
	private static int[] asteroidVelX;
	private static int[] asteroidVelY;
	private static int[] explodeFrame;
	private static int asteroidCount;
	private static int spawnTimer;
	private static byte[] asteroidTier;
	private static int[][] asteroidShape;
	private static int[] bulletX;
	private static final int[] tierScale = {50, 80, 80};
	private static int[] bulletY;
	private static int[] bulletTimer;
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
	private static boolean downHeld = false;
	private static boolean leftHeld = false;
	private static final int[] sideCounts = {3, 4};
	private static final int[] laneCounts;
	private static Sprite listPanel;
	private static byte[] trackNotes;
	private static byte[] trackLevels;
	private static boolean[] noteHit;
	private static int hitTally;
	private static int attemptCount;
	private static boolean stageCleared;
	private static boolean listShown;
	public static int questStage;
	public static int queueCount;
	public static int trackLength;
	public static int timerCount;
	public static int stepCount;
	private static final int[] sizeTable;
	private static final int[] heightTable;
	private static byte[] trackOffsets;
	private static boolean minigameCleared;
	private static boolean endShown;
	private static int highlightIndex;
	private static int trackEnd;
	public static int scrollIndex;
	public static int chestState;
	public static int lastHitCount;
	public static int lastScore;
	public static int scrollThresholdA;
	public static int scrollThresholdB;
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
	public static int activeTarget;
	private static int targetTimer;
	public static int stateTimer;
	public static int stateLimit;
	public static byte lastAction;
	public static byte[] playerCounts;
	public static byte[] enemyCounts;
	public static short extraCount;
	public static int optionCount;
	public static byte[] optionOrder;
	public static boolean[] optionEnabled;
	public static boolean autoAdvance;
	public static String statusText;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static String messageText;
	public static int queuedACount;
	public static byte[] queuedA;
	public static int queuedBCount;
	public static byte[] queuedB;
	private static Sprite currentSprite;
	private static Sprite[] cardSprites;
	private static String[] lines;
	private static int messageIndex;
	private static int offsetY;
	private static int sizeY;
	private static int padding;
	private static int maxLineWidth;
	private static short[] historyStack;
	private static boolean hasLabels;
	private static int pendingSound;
	public static boolean animating;
	public static boolean endSignal;
	public static short delayShort;
	public static boolean lockFlag;
	public static boolean choiceMade;
	public static boolean messagesReady;
	public static boolean doneFlag;
	public static boolean hasKeys;
	public static int lastUnitType;
	public static String[] infoLines;
	public static int menuPhase;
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
	public static int phaseTimer;
	public static int phase;
	public static int blinkCounter;
	public static int blinkFrame;
	public static int lastMenuItem;
	public static int menuIndex;
	private static Sprite optionsPanel;
	public static boolean linkOpened;
	private static final int[] menuSpriteIds;
	public static boolean[] linkEnabled;
	public static String[] linkUrls;
	public static boolean menuActive;
	public static Sprite creditsSprite;
	public static String creditsText;
	public static int creditsLineCount;
	public static int creditsScrollIndex;
	public static int creditsY;
	public static int creditsEndY;
	public static int creditsPhase;
	private static Sprite splashSprite;
	public static int splashX;
	public static int splashY;
	public static int splashTimer;
	public static int splashFrame;
	public static int[] selectionOrder;
	public static int pendingSpriteCount;
	public static byte[][][] occupancy;
	public static byte[][] pathLengths;
	public static byte[][] animData2;
	public static Sprite[] eventSprites;
	public static int mapWidth;
	public static int mapHeight;
	public static int baseX;
	public static int baseY;
	public static int currentCell;
	public static byte[] levelBytes;
	public static int readPos;
	public static boolean mapLoaded;
	public static int scrollX;
	public static int scrollY;
	private static boolean scrolling;
	private static int scrollTimer;
	public static boolean moveMode;
	public static boolean attackMode;
	public static int selectedUnit;
	public static int[] teamScores;
	public static byte[] teamFlags;
	public static byte[] teamColors;
	public static byte[] teamStates;
	public static int teamCount;
	public static int[] teamGold;
	public static byte[] teamUnits;
	public static byte[] teamBases;
	public static byte[] teamLevels;
	public static int currentTeam;
	public static boolean teamChanged;
	// 8 (dx, dy) pairs for the surrounding cells
	public static byte[] neighborOffsets;
	public static byte[][] teamFormations;
	public static int paletteIndex;
	private static int[] backgroundColors;
	private static Image[] cachedImages;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static short eventId;
	public static byte[][] eventData;
	public static int[][] eventParams;
	public static int eventCount;
	public static byte mapTheme;
	public static byte mapLayer;
	public static byte mapVariant;
	public static byte mapFlags;
	public static int turnLimit;
	public static int turnIndex;
	public static int turnPhase;
	// cosine of 0..90 degrees, scaled by 4096
	public static final int[] cosTable;
	public static Sprite effectSprite;
	public static boolean effectActive;
	public static boolean effectLoop;
	public static boolean effectDone;
	public static int effectCount;
	public static int[] effectX;
	public static int[] effectY;
	public static int[] effectFrame;
	public static int[] effectType;
	public static int[] effectTimer;
	public static int effectIndex;
	public static int[] popupX;
	public static int[] popupY;
	public static int popupCount;
	public static boolean soundEnabled;
	public static String statusLine;
	public static String[] optionLabels;
	public String[] pageLines;
	public static boolean keyUp;
	public static boolean keyDown;
	public static boolean keyLeft;
	public static boolean keyRight;
	public static boolean keyFire;
	public static int touchX;
	public static int touchY;
	public static short lastEvent;
	private static Sprite statusPanel;
	private static Sprite infoPanel;
	private static Sprite unitPanel;
	private static Sprite menuPanel;
	private static Sprite confirmPanel;
	private static Sprite portraitPanel;
	private static short[] panelValues;
	private static short panelState;
	private static byte[] unitStats;
	private static byte[] itemCounts;
	private static byte[] unitOrder;
	private static int[] unitScores;
	private static byte[] unitRanks;
	public static int rankX;
	public static int rankY;
	public static int rankCount;
	private static boolean rankingShown;
	public static int[][] eventQueue;
	public static int confirmFlag;
	public static int queueLength;
	public static byte fogLevel;
	public static byte fogMode;
	public static int[][] fogGrid;
	public static byte[][][] pathCache;
	public static byte[][] pathSteps;
	public static int[] pendingFrames;
	public static byte[] targetKinds;
	public static byte[] pendingSpriteSlots;
	public static byte[][] pendingSpriteData;
	public static byte pendingFlag;
	public static boolean[] visited;
	public static boolean fogEnabled;
	public static int fogRadius;
	public static boolean pathFound;
	public static byte[][] pathMap;
	public static int pathLength;
	public static Image[] portraits;
	private static int aimX;
	private static int aimY;
	private static int aimTimer;
	private static boolean aimLocked;
	private static boolean aimDone;
	public static int[] moveDeltas;
	public static byte[] dirDeltas;
	public static Sprite[] sprites;
	public static int[] partnerIndex;
	public static int[] unitStates;
	public static int[] posX;
	public static int[] posY;
	public static int[] lastScrollX;
	public static int[] lastScrollY;
	public static int[] speed;
	public static int[] attackTimer;
	public static int[] moveTimer;
	public static int[] animIndex;
	public static int[] assignedTimes;
	public static byte[] assignedSlot;
	public static byte[][] slotParams;
	public static boolean[] activeFlags;
	public static int[] lastActionTick;
	private static int[] lastPathIndex;
	private static int[] pathIndex;
	private static int[] pathTimer;
	private static int[] goalDeltaX;
	private static int[] goalDeltaY;
	private static int[] assignedSlot2;
	public static int[] retreatTick;
	private static int[] savedX;
	private static int[] savedY;
	private static int[] savedIndex;
	private static int[] lastKind;
	private static boolean[] saved;
	public static int frame;
	public static boolean helpVisible;
	public static int actionBudget;
	public static int idleTimer;
	public static int[] slotStates;

	static {
		int[] values = {5, 6};
		laneCounts = new int[]{3, 3};
		sizeTable = new int[]{8, 10};
		heightTable = new int[]{45, 40};
		tileXs = new short[]{111, 92, 116, 11, 199, 89, 193};
		tileYs = new short[]{142, 84, 172, 107, 206, 128, 124};
		shuffleOrder = new byte[]{3, 1, 5, 0, 2, 6, 4};
		autoAdvance = true;
		queuedA = new byte[4];
		queuedB = new byte[4];
		cardSprites = new Sprite[9];
		lines = null;
		messageIndex = 0;
		offsetY = 0;
		sizeY = 240;
		padding = 8;
		maxLineWidth = 236;
		animating = false;
		endSignal = true;
		delayShort = -1;
		linkOpened = false;
		menuSpriteIds = new int[]{0, 1, 2};
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Font.getFont(0, 0, Font.SIZE_SMALL);
		teamScores = new int[4];
		teamFlags = new byte[4];
		teamColors = new byte[4];
		teamStates = new byte[4];
		teamGold = new int[4];
		teamUnits = new byte[4];
		teamBases = new byte[4];
		teamLevels = new byte[4];
		// Pair k sits at indexes 2k and 2k+1, with dx first. Read with y growing downward, the
		// pairs go clockwise from straight up. Even k gives a side cell and odd k gives a diagonal
		// cell.
		neighborOffsets = new byte[]{0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
		teamFormations = new byte[5][3];
		// Five entries. The last two are identical, so indexes 3 and 4 give the same value.
		backgroundColors = new int[]{12697256, 14740188, 13938572, 13749922, 13749922};
		cachedImages = new Image[3];
		eventId = 0;
		// Entries run one per degree, so the index is the angle: 91 values for 0..90, and entry 60
		// is 2048, which is 4096 * cos 60. Any index above 90 is out of bounds.
		cosTable = new int[]{4096, 4095, 4094, 4090, 4086, 4080, 4074, 4065, 4056, 4046, 4034, 4021, 4006, 3991, 3974, 3956,
				3937, 3917, 3896, 3873, 3849, 3824, 3798, 3770, 3742, 3712, 3681, 3650, 3617, 3582, 3547, 3511, 3474,
				3435, 3396, 3355, 3314, 3271, 3228, 3183, 3138, 3091, 3044, 2996, 2946, 2896, 2845, 2793, 2741, 2687,
				2633, 2578, 2522, 2465, 2408, 2349, 2290, 2231, 2171, 2110, 2048, 1986, 1923, 1860, 1796, 1731, 1666,
				1600, 1534, 1468, 1401, 1334, 1266, 1198, 1129, 1060, 991, 921, 852, 782, 711, 641, 570, 499, 428, 357,
				286, 214, 143, 71, 0};
		effectActive = false;
		effectLoop = false;
		effectDone = false;
		effectX = new int[8];
		effectY = new int[8];
		effectFrame = new int[8];
		effectType = new int[8];
		effectTimer = new int[8];
		effectIndex = 0;
		popupX = new int[8];
		popupY = new int[8];
		popupCount = 0;
		soundEnabled = true;
		panelValues = new short[4];
		unitStats = new byte[7];
		itemCounts = new byte[6];
		unitOrder = new byte[9];
		unitScores = new int[9];
		unitRanks = new byte[9];
		rankingShown = false;
		// Only the outer array is created here. All ten rows start as null, so a row must be
		// assigned before anything indexes into it. slotParams below works the same way.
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
		// recentItems and unitScores as well.
		sprites = new Sprite[9];
		partnerIndex = new int[9];
		unitStates = new int[9];
		posX = new int[9];
		posY = new int[9];
		lastScrollX = new int[9];
		lastScrollY = new int[9];
		speed = new int[9];
		attackTimer = new int[9];
		moveTimer = new int[9];
		animIndex = new int[9];
		assignedTimes = new int[9];
		assignedSlot = new byte[9];
		slotParams = new byte[9][];
		activeFlags = new boolean[9];
		lastActionTick = new int[9];
		lastPathIndex = new int[9];
		pathIndex = new int[9];
		pathTimer = new int[9];
		goalDeltaX = new int[9];
		goalDeltaY = new int[9];
		assignedSlot2 = new int[9];
		retreatTick = new int[9];
		savedX = new int[9];
		savedY = new int[9];
		savedIndex = new int[9];
		lastKind = new int[9];
		saved = new boolean[9];
		slotStates = new int[9];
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
		for (int i1 = 1; i1 < 7; i1++) {
			levelCounts[i1] = 0;
		}
		setFullScreenMode(true);
		setStage(0);
	}
}
