/*
 * Runs the whole game on one full-screen MIDP canvas: logo, main menu, name entry, chapter title,
 * loading bar, side-scrolling fight levels with dialogs, level results, ending pages, game over
 * and a ten-entry ranking. A thread started by start() asks for a repaint about every FRAME_TIME
 * ms, and paint dispatches on screenState; in the play screen paintGame both advances the
 * simulation and draws it, switching among sub-states kept in gameState. keyPressed turns each key
 * into a bit in keyState and keyLatch, which isKeyPressed reads, and then routes the press to a
 * handler for the current screen. Level layout comes from the static segments table, enemy waves
 * from SPAWN_TABLE and text from STORY_DIALOGS and TIP_DIALOGS. startGame or startChapter must run
 * before the play screen is shown, because they build the actors, beams, pickups and tile map that
 * paintGame reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable for the frame loop in run() and CommandListener so the help and about forms
 * can hand the display back to this canvas.
 */
final class MainGameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Cap on enemies spawned per segment; it is also the length of every SPAWN_TABLE row, so
     * spawnCount can index a row directly.
     */
    public static final int MAX_SPAWNS = 8;
    public static final int ROW_HEIGHT = 30;
    public static final int PORTRAIT_X = 70;
    /**
     * Indexes into timers; paintLogo uses TIMER_LOGO through resetTimer and timerElapsed.
     */
    private static final byte TIMER_INPUT = 1;
    private static final byte TIMER_ANIMATION = 2;
    private static final byte TIMER_LOGO = 0;
    public static final byte SPEAKER_HERO = 1;
    public static final byte SPEAKER_HERO_ALT = 2;
    /**
     * 208 pixels is 13 rows of 16-pixel tiles; loadMap sizes the map and drawBackground limits the
     * rows by dividing this by tileHeight.
     */
    public static final int MAP_HEIGHT = 208;
    /**
     * The KEY_ and GAME_ values are bit positions in keyState and keyLatch, not device key codes:
     * KEY_UP 11 tests bit 0x800, which keyPressed sets for the UP game action. Pairs such as
     * KEY_UP and GAME_UP share the same position.
     */
    public static final byte KEY_UP = 11;
    public static final byte KEY_DOWN = 13;
    public static final byte KEY_STAR = 15;
    public static final byte KEY_FIRE = 14;
    public static final byte KEY_RIGHT = 12;
    public static final byte KEY_LEFT = 10;
    public static final byte KEY_POUND = 16;
    public static final int BOX_TOP = 48;
    public static final byte KEY_CLEAR = 19;
    public static final byte GAME_DOWN = 13;
    public static final byte GAME_FIRE = 14;
    public static final byte GAME_LEFT = 10;
    /**
     * Digit keys use their own digit as bit position, so KEY_NUM5 tests 0x20 and KEY_NUM8 tests
     * 0x100, matching the masks set in keyPressed.
     */
    public static final byte KEY_NUM0 = 0;
    public static final byte KEY_NUM2 = 2;
    public static final byte KEY_NUM3 = 3;
    public static final byte KEY_NUM4 = 4;
    public static final byte KEY_NUM5 = 5;
    public static final byte KEY_NUM6 = 6;
    public static final byte KEY_NUM8 = 8;
    public static final byte GAME_POUND = 16;
    public static final byte GAME_RIGHT = 12;
    public static final byte KEY_SOFT_LEFT = 17;
    public static final byte KEY_SOFT_RIGHT = 18;
    public static final byte GAME_STAR = 15;
    public static final byte GAME_UP = 11;
    /**
     * startGame resets lives to this value; drawLives draws icons for the values 3 and 2.
     */
    public static final int MAX_LIVES = 3;
    /**
     * Every level from 2 to 6 in segments has four segments; paintGame compares segment + 1 with
     * this to tell whether a next segment exists.
     */
    public static final int SEGMENT_COUNT = 4;
    /**
     * Target milliseconds between repaint requests in run, about eight frames a second; per-frame
     * counters such as guardTimer and fireHoldCount count in these frames.
     */
    private static final int FRAME_TIME = 120;
    /**
     * Values of screenState; paint and keyPressed switch on them to choose the painter and the key
     * handler.
     */
    public static final byte STATE_INIT = 1;
    public static final byte STATE_IDLE = 6;
    public static final byte STATE_GAME = 5;
    public static final byte STATE_RANKING = 9;
    public static final byte STATE_LOADING = 2;
    public static final byte STATE_MENU = 4;
    public static final byte STATE_NONE = 0;
    public static final byte STATE_LOGO = 3;
    public static final byte STATE_NAME_INPUT = 7;
    public static final byte STATE_CHAPTER = 8;
    int rankScrollStep;
    /**
     * paintGame spawns a new wave enemy only while fewer than this many of actors 1 to 4 are
     * active.
     */
    public static final byte MAX_ALIVE_ENEMIES = 3;
    public static final byte TIMER_COUNT = 3;
    public static final byte FIRST_LEVEL = 2;
    public static final byte SPLIT_LEVEL = 4;
    public static final byte DEFEND_TIME = 2;
    /**
     * Owner midlet, used by selectMenuItem to exit the application.
     */
    public GameMidlet midlet = null;
    public GameActor player;
    /**
     * True while paintGame walks the player and camera right by themselves toward a boss segment;
     * cleared when the camera reaches the end of the current segment.
     */
    public boolean autoScrolling;
    public static boolean soundEnabled;
    private final String audioStoreName;
    public static Image tileImage;
    public Pickup[] pickups;
    int rankPage;
    int rankListY;
    // x, y and enemy type of the boss of each boss slot
    public static final int[][] BOSS_SPAWNS;
    public boolean gameLoaded;
    public static Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
    public static Command noCommand;
    public static Command okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
    public static Command yesCommand = new Command("\u662f", Command.OK, 0);
    /**
     * Set when play or the chapter screen is left for the menu; menu item 1 then resumes instead
     * of loading the save.
     */
    public boolean returnToGame;
    /**
     * Start time in milliseconds for each TIMER_ index; timerElapsed compares now with start plus
     * a delay.
     */
    private long[] timers;
    /**
     * Frames the fire key has been held in the current press while guardTimer is not positive; the
     * tenth frame turns the charge into a burst, and keyReleased resets it.
     */
    public int fireHoldCount;
    public static final String[][][] STORY_DIALOGS;
    public static final String[][][] TIP_DIALOGS;
    /**
     * 0 shows a story dialog chosen by the segment's columns 5 or 7, 1 shows a tip from
     * TIP_DIALOGS chosen by tipIndex.
     */
    public byte dialogType;
    int rankScrollDir;
    public GameActor[] actors;
    public GameActor focusActor;
    // enemy types spawned one after another in each wave
    public static final byte[][] SPAWN_TABLE;
    /**
     * Index of the next entry in the current segment's SPAWN_TABLE row; it is reset to 0 whenever
     * the segment changes.
     */
    public static int spawnCount;
    /**
     * One pair per tutorial step: element 0 is set once the step's dialog has been read, element 1
     * once the step's task is done.
     */
    public static int[][] tutorialSteps;
    /**
     * Points earned in the current level only; the results screen counts shownScore up to it and
     * startChapter resets it.
     */
    public int levelScore;
    public int score;
    /**
     * Frames left after a guard in which the fire key makes a jump slash instead of a charge; it
     * drops by one each play frame and a held guard key sets it back to 8.
     */
    public int guardTimer;
    /**
     * Twenty [x, y, phase] entries for the level 6 sparks, reallocated by startGame and
     * startChapter.
     */
    private static int[][] lavaSparks;
    /**
     * Pixel height of the small system font, measured once in the constructor.
     */
    public static int fontHeight;
    private Form aboutForm;
    private Form helpForm;
    private Form scoreForm;
    private Form optionsForm;
    private Form inputForm;
    /**
     * Graphics of the paint in progress; drawStars, drawRankRow and drawCursor draw to it rather
     * than to a parameter, so they are valid only inside paint.
     */
    private Graphics screen;
    /**
     * Page of the ending text, 0 to 3; gameKeyPressed advances it and page 3 shows the score.
     */
    private int endingPage;
    public static final String STORE_NAME = "myRMS";
    /**
     * Sub-state of the play screen: 10 running, 11 dialog, 12 level results, 14 ending pages, 15
     * game-over fade and 16 pause menu.
     */
    public byte gameState;
    /**
     * Frame number in the play screen, wrapping to 0 at 1024; its parity makes the go arrow blink.
     */
    public int frameCount;
    /**
     * Frames left to chain the next attack into a combo; each fire press sets it to 3.
     */
    public int comboTimer;
    public int attackDelay;
    public int defendTimer;
    public int jumpTimer;
    public int walkTimer;
    /**
     * Horizontal shift of the dialog portrait from x 70; drawDialog negates it whenever the
     * speaker changes, so speakers alternate between x 120 and x 20.
     */
    private int portraitOffset;
    static String[] rankLabels;
    /**
     * Set when the chapter screen is left for the menu, so Continue returns to the chapter screen
     * instead of straight into play.
     */
    private boolean fromChapterScreen;
    public boolean mentalTipShown;
    public boolean jumpSlashTipShown;
    public boolean powerUpShown;
    /**
     * Hero frames, built once on the first loadResources call and kept for the rest of the run.
     */
    public static ActorSprite[][] heroSprites;
    public static Image flashSheet;
    public static Image boxImage;
    public static Image jImage;
    public static Image pImage;
    public static Image sparkSheet;
    public static Image barImage;
    /**
     * Enemy frames, discarded and rebuilt for each level by loadResources, with sets chosen by
     * level.
     */
    public static ActorSprite[][][] enemySprites;
    public static Image goImage;
    public static Image portraitImage;
    public static Image hpImage;
    public static Image hpBarImage;
    public static Image hpLabelImage;
    public static Image lifeImage;
    public static Image menuEyeImage;
    public static Image menuEye2Image;
    public static Image menuMainImage;
    public static Image menuBottomImage;
    public static Image menuArrowImage;
    public static Image menuTitleImage;
    public static Image mpBarImage;
    public static Image mpLabelImage;
    public static Image fImage;
    public static Image spareImage;
    public static Image xImage;
    /**
     * True when the chapter screen continues a run in progress, so confirming calls startChapter
     * and keeps score and lives; false makes it call startGame for a fresh run.
     */
    public boolean chapterPending;
    /**
     * Copy of the first-tip flag that saveGameState writes; paintGame sets it as soon as the tip
     * starts.
     */
    public boolean mentalTipSaved;
    /**
     * While true, paintGame clears keyState and sets inputLocked on every frame, and the dialog
     * state ignores the star key.
     */
    public boolean holding;
    public boolean comboReady;
    public boolean jumpSlashTipSaved;
    /**
     * True while the camera scrolls 8 pixels a frame after a segment is cleared; beams, player and
     * enemies are not updated and input stays locked.
     */
    public static boolean cameraCatchUp;
    /**
     * keyPressed ignores every press while this is set; paintGame recomputes it at the start of
     * each play frame.
     */
    public static boolean inputLocked;
    /**
     * True from a key press until its release; paintGame only reads movement keys while this or
     * keyLatch is set.
     */
    public boolean keyDown;
    public boolean invincible;
    public boolean vibrationOn;
    public int bonus;
    /**
     * Bits of the most recently pressed key, cleared by keyReleased, so a held key reads as
     * pressed on every frame.
     */
    int keyState;
    /**
     * Copy of keyState taken at the press; the first isKeyPressed that finds its bit clears the
     * whole latch, so a tap released before the next frame is still seen once.
     */
    int keyLatch;
    /**
     * Loaded from column 3 of the segment whenever the segment changes; while it is positive the
     * segment keeps spawning enemies and the segment cannot be cleared.
     */
    public byte enemiesLeft;
    /**
     * Level read from the save when the canvas is built; the chapter screen takes level from it
     * when a saved game is continued.
     */
    public static int savedLevel;
    /**
     * Progress of the loading bar from 0 to 100, raised stage by stage in loadResources.
     */
    private int loadingPercent;
    /**
     * Selected main menu entry, wrapped at both ends by menuKeyPressed.
     */
    public byte menuIndex;
    /**
     * Keeps the level 4 boss wave, a boss plus three enemies, from being spawned more than once.
     */
    public boolean bossWaveSpawned;
    /**
     * Tile indices by [column][row] as loaded by loadMap; a negative entry means an empty cell
     * that drawBackground skips.
     */
    public static byte[][] tileMap;
    int mapHeight;
    /**
     * 1 is the tutorial and 2 to 6 use the segments table; raising it past 6 after the results
     * screen leads to the ending.
     */
    public static int level;
    // per level and segment: start x, end x, cleared, enemy count, boss slot,
    // opening dialog, opening done, closing dialog, closing done, spawn table row
    public static int[][][] segments;
    int mapWidth;
    /**
     * Fifty [x, y, phase] entries for the twinkling stars on the menu and ranking screens.
     */
    private static int[][] stars;
    /**
     * Counts 0 to 4 and repeats; paintMenu picks the eye images from it.
     */
    private int blinkCounter;
    /**
     * Ranking names, index 0 lowest after loadRanking sorts, shown in reverse by drawRankRow.
     */
    public static String[] rankNames;
    /**
     * Set by the New Game menu entry and cleared by Continue; startGame and paintChapterTitle
     * choose a fresh start or the save from it.
     */
    private boolean newGame;
    /**
     * Line of the current dialog that is shown; the star key moves it on.
     */
    public int dialogLine;
    public int tutorialStep;
    public int segment;
    /**
     * Count of active actors 1 to 4, recomputed just before a spawn is considered.
     */
    public static int aliveEnemies;
    /**
     * Speaker of the previous dialog line, compared by drawDialog to decide whether to flip the
     * portrait side.
     */
    private byte lastSpeaker;
    /**
     * Score at the last power-up milestone; paintGame grants the next one once score is 2000 above
     * it.
     */
    public int lastBonusScore;
    public byte mode;
    /**
     * Dialog line remembered when the player leaves a story dialog for the menu, so the dialog
     * resumes at the same line.
     */
    public int savedDialogLine;
    /**
     * Camera position at the last background star shift, so drawBackground knows which way the
     * camera moved.
     */
    private int lastCameraX;
    public int tipIndex;
    /**
     * Height of the black area drawn so far in the game-over fade, growing 30 pixels a frame.
     */
    public int fadeHeight;
    /**
     * Score shown on the results screen, counted up toward levelScore.
     */
    public int shownScore;
    /**
     * Remaining lives, reset to MAX_LIVES by startGame.
     */
    public static int lives;
    public static int[] rankScores;
    public static StringBuffer textBuffer;
    public static Image frameImage;
    /**
     * The loop in run keeps going only while this field holds the running thread; stop() clears it
     * to end the loop.
     */
    private volatile Thread gameThread;
    /**
     * Logo images shown in turn by paintLogo and dropped once the menu appears.
     */
    private Image[] logoImages;
    private byte logoIndex;
    /**
     * [x, y, phase] entries for the background stars of levels 2, 3 and 6, reallocated per level.
     */
    private static int[][] backgroundStars;
    private long lastTick;
    /**
     * Current screen, one of the STATE_ values.
     */
    public byte screenState = 0;
    /**
     * Selected pause menu item, 0 to 2, clamped by gameKeyPressed without wrapping.
     */
    public byte pauseIndex;
    /**
     * Laser beams, seven slots created by startGame; paintGame draws and updates slots from 1.
     */
    public LaserBeam[] beams;
    int tileHeight;
    int tileWidth;
    long elapsed;
    /**
     * Shared buffer filled by wrapText; the caller must empty it after drawing, as drawDialog
     * does, because wrapText only appends.
     */
    public static Vector lines;
    int viewHeight;
    int viewWidth;
    /**
     * World x of the left edge of the view; tiles and actors are drawn relative to it.
     */
    int cameraX;
    int cameraY;

    static {
        // The static block builds the level data; its tables are mutated during play and reset by
        // startGame.
        noCommand = new Command("\u5426", Command.OK, 0);
        soundEnabled = true;
        level = 1;
        lines = new Vector();
        lives = MAX_LIVES;
        aliveEnemies = 0;
        // Pairs of {dialog read, task done} for tutorial steps 0 to 4; step 4 starts with its task
        // done, so reading its dialog ends the tutorial.
        tutorialSteps = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 1}};
        // Levels 0 and 1 have no segments; each level from 2 to 6 has four segments 240 pixels
        // wide spanning x 0 to 960. Entries in columns 5 and 7 index STORY_DIALOGS, and 0 there
        // means no dialog, which works because entries 0 to 4 belong to the tutorial steps.
        segments = new int[][][]{new int[0][], new int[0][],
                {{0, 240, 0, 6, 0, 5, 0, 0, 1, 0}, {240, 480, 0, 8, 0, 0, 0, 0, 1, 1},
                {480, 720, 0, 7, 0, 0, 0, 0, 1, 2}, {720, 960, 0, 1, 1, 6, 0, 7, 0, 0}},
                {{0, 240, 0, 6, 0, 8, 0, 9, 0, 3}, {240, 480, 0, 7, 0, 0, 0, 0, 1, 4},
                {480, 720, 0, 7, 0, 0, 0, 0, 1, 5}, {720, 960, 0, 8, 1, 0, 1, 10, 0, 6}},
                {{0, 240, 0, 6, 0, 11, 0, 0, 1, 13}, {240, 480, 0, 6, 0, 0, 0, 0, 1, 13},
                {480, 720, 0, 6, 0, 0, 0, 0, 1, 13}, {720, 960, 0, 4, 1, 12, 0, 13, 0, 0}},
                {{0, 240, 0, 7, 0, 14, 0, 0, 1, 7}, {240, 480, 0, 6, 0, 0, 0, 0, 1, 8},
                {480, 720, 0, 6, 0, 0, 0, 0, 1, 9}, {720, 960, 0, 1, 2, 15, 0, 0, 1, 0}},
                {{0, 240, 0, 6, 0, 16, 0, 0, 1, 10}, {240, 480, 0, 7, 0, 0, 0, 0, 1, 11},
                {480, 720, 0, 8, 0, 17, 0, 0, 1, 12}, {720, 960, 0, 1, 3, 18, 0, 19, 0, 0}}};
        // Each row lists the enemy types of one wave in spawn order; a 0 ends the wave because
        // spawnEnemy ignores type 0 without advancing spawnCount. Row 0 yields six type-3 enemies,
        // which matches the count of 6 in the first segment of level 2.
        SPAWN_TABLE = new byte[][]{{3, 3, 3, 3, 3, 3, 0, 0}, {3, 3, 3, 3, 3, 3, 3, 3}, {3, 3, 3, 3, 3, 3, 3, 0},
                {3, 3, 3, 3, 3, 4, 0, 0}, {3, 3, 4, 3, 3, 4, 3, 0}, {3, 4, 4, 3, 3, 4, 4, 0}, {4, 4, 4, 3, 4, 4, 4, 3},
                {4, 4, 4, 3, 3, 4, 4, 0}, {4, 3, 4, 3, 4, 4, 0, 0}, {4, 3, 4, 4, 4, 4, 0, 0}, {4, 3, 4, 4, 4, 3, 0, 0},
                {3, 4, 3, 3, 3, 4, 3, 0}, {7, 4, 3, 4, 4, 4, 4, 3}, {4, 4, 4, 4, 4, 4, 0, 0}};
        // Slot 0 goes with segments whose boss column is 0; slots 1 to 3 place a boss at x 840,
        // inside the last segment.
        BOSS_SPAWNS = new int[][]{{0, 0, 0}, {840, 160, 5}, {840, 160, 6}, {840, 160, 7}, new int[0]};
        // Indexed by tipIndex: 0 and 1 are the two-line tips for new moves, 2 is the power-up
        // line. paintGame picks the speaker by tipIndex and level rather than from each line's
        // second element.
        TIP_DIALOGS = new String[][][]{{{"\u4f60\u73b0\u5728\u5df2\u7ecf\u53ef\u4ee5\u4f7f\u7528\u7cbe\u795e\u529b\u653b\u51fb\u4e86\uff0c\u6309\u4f4f\u6570\u5b57\u952e\uff15\u4e00\u4f1a\u513f\u5c31\u53ef\u4ee5\u53d1\u52a8\u7cbe\u795e\u653b\u51fb\u3002",
                "4"},
                {"\u4e0d\u8fc7\uff0c\u7cbe\u795e\u529b\u4e0d\u8db3\u65f6\u662f\u65e0\u6cd5\u53d1\u52a8\u7cbe\u795e\u653b\u51fb\u7684\u3002",
                "4"}},
                {{"\u4f60\u73b0\u5728\u5df2\u7ecf\u53ef\u4ee5\u4f7f\u7528\u8df3\u65a9\u4e86\uff0c\u5177\u4f53\u64cd\u4f5c\u4e3a\u5148\u6309\u6570\u5b57\u952e\uff13\uff0c\u7136\u540e\u5728\u683c\u6863\u52a8\u4f5c\u6ca1\u6709\u5b8c\u5168",
                "4"}, {"\u7ed3\u675f\u7684\u65f6\u5019\uff0c\u6309\u6570\u5b57\u952e\uff15\u3002", "4"}},
                {{"\u547c\uff0c\u6211\u611f\u89c9\u81ea\u5df1\u53d8\u5f3a\u4e86\u3002", "2"}}};
        // Each dialog is an array of {text, speaker} lines, with the speaker stored as decimal
        // text that parseSpeaker converts. Entries 0 to 4 are read by tutorial step; the rest are
        // reached through columns 5 and 7 of segments.
        STORY_DIALOGS = new String[][][]{{{"\u5e74\u8f7b\u4eba\uff0c\u7ec8\u4e8e\u5728\u8fd9\u91cc\u89c1\u5230\u4f60\u4e86\uff01\uff08\u5bf9\u8bdd\u4e2d\u6309*\u952e\u7ee7\u7eed\uff09",
                "4"},
                {"\u7ecf\u8fc7\u540e\u9762\u7684\u6d4b\u9a8c\u4f60\u5c31\u53ef\u4ee5\u6210\u4e3a\u4e00\u540d\u771f\u6b63\u7684\u5723\u5802\u6b66\u58eb\u4e86\u3002",
                "4"},
                {"\u662f\u7684\uff0c\u5927\u5e08\uff0c\u6211\u5df2\u7ecf\u505a\u597d\u51c6\u5907\u4e86\u3002", "1"},
                {"\u6309\uff12\u3001\uff14\u3001\uff16\u548c\uff18\u952e\u6765\u79fb\u52a8\u4f60\u7684\u4f4d\u7f6e\uff0c\u7136\u540e\u8d70\u5230\u91d1\u5c5e\u58eb\u5175\u7684\u9762\u524d\u3002",
                "4"}},
                {{"\u505a\u7684\u4e0d\u9519\u5e74\u8f7b\u4eba\uff0c\u63a5\u4e0b\u6765\u6309\u52a8\u6570\u5b57\u952e\uff15\u653b\u51fb\u4f60\u9762\u524d\u7684\u91d1\u5c5e\u58eb\u5175\u3002",
                "4"}},
                {{"\u55ef\uff0c\u770b\u6765\u4f60\u7684\u57fa\u7840\u8bad\u7ec3\u505a\u7684\u4e0d\u9519\u3002\u63a5\u4e0b\u6765\u7684\u8bad\u7ec3\u53ef\u5c31\u4e0d\u662f\u90a3\u4e48\u5bb9\u6613\u4e86\uff0c\u542c\u4ed4\u7ec6\u4e86\uff01",
                "4"}, {"\u6309\u4f4f\u6570\u5b57\u952e\uff13\u9632\u5fa1\u654c\u4eba\u7684\u653b\u51fb\u3002", "4"}},
                {{"\u505a\u7684\u4e0d\u9519\uff0c\u4e0d\u8fc7\u4f60\u8981\u6ce8\u610f\u8fde\u7eed\u7684\u9632\u5fa1\u4f1a\u6d88\u8017\u4f60\u5927\u91cf\u7684\u7cbe\u795e\u529b\uff0c\u5f53\u4f60\u7684\u7cbe\u795e\u529b\u4e3a0\u7684",
                "4"}, {"\u65f6\u5019\u4f60\u5c31\u65e0\u6cd5\u8fdb\u884c\u9632\u5fa1\u4e86\u3002", "4"},
                {"\u53e6\u5916\uff0c\u73b0\u5728\u8bd5\u7740\u5728\u91d1\u5c5e\u58eb\u5175\u5411\u4f60\u53d1\u5c04\u5149\u675f\u7684\u65f6\u5019\uff0c\u8fde\u7eed\u6309\u52a8\u6570\u5b57\u952e\uff15\u3002",
                "4"}},
                {{"\u55ef\uff0c\u606d\u559c\u4f60\uff0c\u770b\u6765\u4f60\u901a\u8fc7\u4e86\u5168\u90e8\u7684\u6d4b\u8bd5\uff01\u4ece\u4eca\u5929\u8d77\u4f60\u6b63\u5f0f\u664b\u5347\u4e3a\u5723\u5802\u6b66\u58eb\uff01",
                "4"},
                {"\u53e6\u5916\uff0c\u5728\u4f60\u4e0b\u6b21\u664b\u5347\u7684\u65f6\u5019\u5c06\u4f1a\u5b66\u5230\u4f7f\u7528\u7cbe\u795e\u529b\u653b\u51fb\u548c\u5176\u5b83\u4e00\u4e9b\u5389\u5bb3\u7684\u62db\u5f0f\u3002",
                "4"}, {"\u8c22\u8c22\u5927\u5e08\uff0c\u6211\u4f1a\u52aa\u529b\u7684\u3002", "1"}},
                {{"\u8bae\u5458\u62c9\u8fbe\u65af\u88ab\u4eba\u7ed1\u67b6\u4e86\uff0c\u67e5\u660e\u5728\u5206\u79bb\u6d3e\u7cfb\u6bcd\u8230\u4e0a\uff0c\u4f60\u548c\u5965\u5c3c\u5c14\u5fc5\u987b\u9a6c\u4e0a\u89e3\u6551\u4eba\u8d28\u3002",
                "4"}},
                {{"\u54fc\uff0c\u5c31\u8fd9\u4e48\u4e2a\u6bdb\u5934\u5c0f\u5b50\u4e5f\u60f3\u6765\u6551\u4eba\uff0c\u770b\u6765\u5723\u5802\u4e5f\u4e0d\u8fc7\u5982\u6b64\uff01",
                "9"}},
                {{"\u8be5\u6b7b\uff0c\u7adf\u7136\u662f\u8fd9\u4e2a\u7ed3\u679c\uff0c\u4f60\u7ed9\u6211\u8bb0\u4f4f\uff0c\u4e0b\u6b21\u6211\u4e00\u5b9a\u8981\u6740\u4e86\u4f60\uff01",
                "9"},
                {"\u8c22\u8c22\u4f60\uff0c\u6211\u7684\u670b\u53cb\uff0c\u4f60\u6551\u4e86\u6211\u7684\u6027\u547d\u3002",
                "7"},
                {"\u4f46\u73b0\u5728\u8fd8\u6709\u4e9b\u4e8b\u60c5\u9700\u8981\u4f60\u505a\uff0c\u8bf7\u6740\u4e86\u8fd9\u53db\u519b\u7684\u8d70\u72d7\uff01",
                "7"},
                {"\u54fc\uff0c\u8981\u6740\u5c31\u6740\u5427\uff01\u522b\u90a3\u4e48\u591a\u5e9f\u8bdd\u3002\u4ec0\u4e48\u5723\u5802\u6b66\u58eb\uff0c\u4e0d\u8fc7\u662f\u56fd\u5bb6\u7684\u523d\u5b50\u624b\u7f62\u4e86\u3002",
                "8"}, {"\u6211\u771f\u662f\u523d\u5b50\u624b\u2026\uff1f", "1"}},
                {{"\u6839\u636e\u62c9\u83f2\u5c14\u7684\u6d88\u606f\uff0c\u62c9\u8fbe\u65af\u624d\u662f\u6211\u4eec\u4e4b\u4e2d\u7684\u5185\u5978\uff0c\u4f60\u5fc5\u987b\u9a6c\u4e0a\u8d76\u5230\u62c9\u8fbe\u65af\u7684\u529e\u516c\u5ba4",
                "4"}, {"\u534f\u52a9\u94f2\u9664\u8fd9\u4e2a\u53db\u5f92\uff01", "4"}},
                {{"\u770b\u6765\u767d\u8863\u9a91\u58eb\u5df2\u7ecf\u88ab\u62c9\u8fbe\u65af\u63a7\u5236\u4e86\uff0c\u6211\u5fc5\u9700\u5feb\u4e9b\u884c\u52a8\u3002",
                "1"}},
                {{"\u5e74\u8f7b\u4eba\uff0c\u770b\u6765\u4f60\u8fd8\u5728\u88ab\u4ed6\u4eec\u5229\u7528\uff0c\u96be\u9053\u8fd9\u4e48\u591a\u5e74\u6765\u4f60\u5c31\u6ca1\u6709\u611f\u89c9\u5230\u5723\u5802\u8bae\u4f1a\u53ea\u662f\u628a",
                "7"}, {"\u4f60\u5f53\u505a\u5de5\u5177\uff1f", "7"},
                {"\u4f60\u7684\u611f\u89c9\u88ab\u5ffd\u89c6\uff0c\u60f3\u6cd5\u88ab\u62b9\u6740\uff0c\u96be\u9053\u8fd9\u5c31\u662f\u4f60\u4f5c\u4e3a\u5723\u5802\u6b66\u58eb\u6240\u8ffd\u6c42\u7684\u5417\uff1f",
                "7"},
                {"\u5723\u5802\u5df2\u8150\u8d25\u65e0\u6551\uff0c\u5723\u5802\u8bae\u4f1a\u624d\u662f\u4f60\u7684\u7eca\u811a\u77f3\uff01",
                "7"},
                {"\u6765\u5427\u51ef\u4f0a\uff0c\u548c\u6211\u4e00\u8d77\u63a8\u7ffb\u4ed6\u4eec\uff0c\u5efa\u7acb\u6211\u4eec\u81ea\u5df1\u7684\u5e1d\u56fd\uff01\u6740\u4e86\u62c9\u83f2\u5c14\uff01",
                "7"}, {"\u51ef\u4f0a\uff0c\u4e0d\u8981\u76f8\u4fe1\u4ed6\uff01", "5"}, {"\u2026\u2026", "1"},
                {"\u5e74\u8f7b\u7684\u51ef\u4f0a\u6700\u7ec8\u6ca1\u6709\u62b5\u6321\u4f4f\u9ed1\u6697\u7684\u8bf1\u60d1\uff0c\u4e00\u9635\u5251\u5149\u540e\uff0c\u62c9\u83f2\u5c14\u5012\u5728\u51ef\u4f0a\u7684\u811a\u4e0b\u2026\u2026",
                "0"}},
                {{"\u4e3a\u4e86\u94f2\u9664\u53db\u515a\uff0c\u5965\u5c3c\u5c14\u5f00\u59cb\u5bfb\u627e\u62c9\u8fbe\u65af\u3002",
                "0"},
                {"\u540c\u65f6\uff0c\u51ef\u4f0a\u7684\u5973\u53cb\u6d77\u4f26\u56e0\u4e3a\u62c5\u5fc3\u51ef\u4f0a\u7684\u5b89\u5371\u4e5f\u5728\u56db\u5904\u5bfb\u627e\u7740\u51ef\u4f0a\u3002",
                "0"},
                {"\u62c9\u8fbe\u65af\u8fd9\u4e2a\u53db\u5f92\uff0c\u770b\u6765\u8981\u627e\u5230\u4ed6\u7684\u8001\u7a9d\u5c31\u5148\u8981\u627e\u5230\u91d1\u5c5e\u5c06\u519b\u3002",
                "3"}},
                {{"\u54c8\u54c8\uff0c\u62c9\u8fbe\u65af\u90a3\u8001\u5bb6\u4f19\u7ec8\u4e8e\u5982\u613f\u4ee5\u507f\u4e86\uff0c\u542c\u8bf4\u8fd8\u627e\u5230\u4e86\u4e00\u4e2a\u65b0\u7684\u5408\u4f19\u4eba\u3002",
                "9"},
                {"\u4f60\u60f3\u77e5\u9053\u4ed6\u4eec\u5728\u54ea\uff0c\u90a3\u5c31\u8981\u770b\u4f60\u6709\u6ca1\u6709\u8fd9\u4e2a\u672c\u4e8b\u4e86\uff01",
                "9"}},
                {{"\u54fc\uff0c\u73b0\u5728\u4f60\u5df2\u7ecf\u4e0d\u662f\u6211\u4eec\u7684\u5bf9\u624b\u4e86\uff0c\u62c9\u8fbe\u65af\u5df2\u7ecf\u63a7\u5236\u4e86\u767d\u8863\u9a91\u58eb\uff0c\u4f60\u4eec\u5c31\u7b49\u6b7b\u5427\uff01",
                "9"}}, {{"\u770b\u6765\u4e0d\u5f97\u4e0d\u548c\u767d\u8863\u9a91\u58eb\u4e3a\u654c\u4e86\uff01", "3"}},
                {{"\u8001\u670b\u53cb\uff0c\u8bf7\u4e0d\u8981\u4e3a\u96be\u6211\uff0c\u4f60\u77e5\u9053\u6211\u4e0d\u60f3\u6740\u4f60\u3002",
                "3"}, {"\u2026\u2026\u6740\uff01", "10"}},
                {{"\u539f\u6765\u62c9\u8fbe\u65af\u85cf\u5728\u7194\u5ca9\u661f\u7403\uff0c\u51ef\u4f0a\uff0c\u4f60\u8981\u5feb\u70b9\u6e05\u9192\u8fc7\u6765\u5440\uff01",
                "3"}},
                {{"\u6d77\u4f26\uff0c\u4f60\u600e\u4e48\u5728\u8fd9\uff1f\u5feb\u79bb\u5f00\u8fd9\u91cc\uff0c\u51ef\u4f0a\u5df2\u7ecf\u8ff7\u5931\u4e86\u81ea\u6211\uff01",
                "3"},
                {"\u51ef\u4f0a\uff0c\u4e3a\u4ec0\u4e48\u6211\u5728\u4f60\u7684\u773c\u91cc\u770b\u89c1\u7684\u53ea\u6709\u65e0\u5c3d\u7684\u6012\u706b\uff1f\u5feb\u4ece\u9ed1\u6697\u4e2d\u8d70\u51fa\u6765\u5427\uff01",
                "6"}, {"\u51ef\u4f0a\uff0c\u56de\u5230\u6211\u7684\u8eab\u8fb9\uff01", "6"},
                {"\u4f60\u7adf\u7136\u80cc\u53db\u6211\uff0c\u6d77\u4f26\u4e0d\u53ef\u539f\u8c05\uff0c\u7cbe\u795e\u529b\u9501\u5589\uff01\u7cbe\u795e\u529b\u629b\u63b7\uff01",
                "2"}, {"\u554a\uff01\u2026\u2026", "6"}},
                {{"\u522b\u4ee5\u4e3a\u8fd9\u4e48\u8f7b\u6613\u5c31\u53ef\u4ee5\u6253\u8d25\u6211\uff01", "2"}},
                {{"\u54c7\uff01\u4f60\u8bb0\u4f4f\uff0c\u6211\u4e0d\u4f1a\u8fd9\u4e48\u8f7b\u6613\u653e\u5f03\u6218\u4e89\uff0c\u603b\u6709\u4e00\u5929\u6211\u4f1a\u5377\u571f\u91cd\u6765\u7684\uff01",
                "2"}}};
        // Blank names and zero scores make up the empty ranking used until loadRanking reads a
        // stored record.
        rankNames = new String[]{" ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
        rankScores = new int[10];
        rankLabels = new String[]{"1.", "2.", "3.", "4.", "5.", "6.", "7.", "8.", "9.", "10."};
    }

    /**
     * loadGameState fills level from the save. Its value is kept in savedLevel and level reset to
     * 1, so the continue path can restore it later.
     */
    public MainGameCanvas(GameMidlet midlet) {
        // The constructor puts the canvas in the logo screen and loads the images of the logo and
        // menu screens; game resources wait for loadResources.
        audioStoreName = "audioRMS";
        keyState = 0;
        keyLatch = 0;
        timers = new long[TIMER_COUNT];
        logoIndex = -1;
        helpForm = null;
        aboutForm = null;
        inputForm = null;
        scoreForm = null;
        optionsForm = null;
        menuIndex = 0;
        walkTimer = 2;
        comboTimer = 3;
        defendTimer = 2;
        jumpTimer = 4;
        attackDelay = 3;
        guardTimer = 8;
        fireHoldCount = 0;
        segment = 0;
        portraitOffset = 50;
        dialogType = 0;
        mapWidth = 0;
        mapHeight = MAP_HEIGHT;
        tileWidth = 16;
        tileHeight = 16;
        cameraX = 0;
        cameraY = 0;
        viewWidth = 0;
        viewHeight = 0;
        lastCameraX = 0;
        dialogLine = 0;
        savedDialogLine = 0;
        rankListY = 38;
        rankPage = 0;
        this.midlet = midlet;
        // Full-screen mode lets the game draw its own soft-key bar with drawSoftKeys.
        setFullScreenMode(true);
        GameResources.loadGameState(this);
        mentalTipShown = false;
        jumpSlashTipShown = false;
        jumpSlashTipSaved = false;
        mentalTipSaved = false;
        savedLevel = level;
        level = 1;
        // Starts at the logo; paintLogo moves on to the menu after the logos or on a key.
        setScreenState(STATE_LOGO);
        logoImages = new Image[3];
        logoImages[0] = GameResources.createImage("/logo_0.png");
        logoImages[1] = GameResources.createImage("/logo_1.png");
        logoImages[2] = GameResources.createImage("/logo_2.png");
        fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        menuMainImage = GameResources.createImage("/menu_main.png");
        menuEyeImage = GameResources.createImage("/menu_e.png");
        menuEye2Image = GameResources.createImage("/menu_e2.png");
        menuArrowImage = GameResources.createImage("/menu_tou.png");
        menuTitleImage = GameResources.createImage("/menu_zi.png");
        menuBottomImage = GameResources.createImage("/n.png");
        // frameImage is static and loaded only when absent, so a second canvas reuses it.
        if (frameImage == null) {
            frameImage = GameResources.createImage("/s.png");
        }
        // All stars start with phase 0, which makes the first paint give each one a random
        // position.
        stars = new int[50][3];
    }

    /**
     * Moves the ranking list 11 pixels a frame for two frames, one 22-pixel row, in the direction
     * set by rankingKeyPressed, then updates rankPage. From rankListY 38, two down steps give 27
     * and 16 and page 1; four pages reach -50, the lower clamp.
     */
    private void updateRankScroll() {
        if (rankScrollDir == 1) {
            rankListY += 11;
            if (rankListY >= 38) {
                rankListY = 38;
            }
            rankScrollStep++;
            if (rankScrollStep == 2) {
                rankScrollStep = 0;
                rankScrollDir = 0;
                rankPage--;
                if (rankPage <= 0) {
                    rankPage = 0;
                }
            }
        }
        if (rankScrollDir == 2) {
            rankListY -= 11;
            if (rankListY <= -50) {
                rankListY = -50;
            }
            rankScrollStep++;
            if (rankScrollStep == 2) {
                rankScrollStep = 0;
                rankScrollDir = 0;
                rankPage++;
                if (rankPage >= 4) {
                    rankPage = 4;
                }
            }
        }
    }

    /**
     * Adds up the planned enemy counts (column 3) of a level's segments rather than counting
     * defeats; for level 2 this is 6 + 8 + 7 + 1 = 22.
     */
    private int countKills(int chapter) {
        int total = 0;
        for (int i = 0; i < segments[chapter].length; i++) {
            total += segments[chapter][i][3];
        }
        return total;
    }

    /**
     * Starts the frame loop in run; stop() ends it by clearing gameThread.
     */
    public synchronized void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Records the current time as the start of the given timer for timerElapsed.
     */
    private final void resetTimer(byte timer) {
        timers[timer] = System.currentTimeMillis();
    }

    /**
     * Turns the speaker text of a dialog line into the number drawDialog and speakerName expect;
     * text that is not a number throws NumberFormatException.
     */
    private byte parseSpeaker(String text) {
        return Byte.parseByte(text);
    }

    /**
     * Handles commands of the help and about forms: Back returns the display to this canvas and
     * any other command is ignored.
     */
    public void commandAction(Command command, Displayable displayable) {
        switch (getScreenState()) {
            case STATE_MENU:
                if (displayable == aboutForm) {
                    if (command.getCommandType() == Command.BACK) {
                        GameMidlet.display.setCurrent(this);
                    }
                    break;
                }
                if (displayable == helpForm && command.getCommandType() == Command.BACK) {
                    GameMidlet.display.setCurrent(this);
                }
                break;
            case STATE_GAME:
                if (displayable == helpForm && command.getCommandType() == Command.BACK) {
                    GameMidlet.display.setCurrent(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the still boss standing at world x 840 and y 160 before the final segment's opening
     * dialog has been read; level 3 has none, levels 2 and 4 use sprite set 3, level 5 set 2 and
     * level 6 set 4. The x subtracts cameraX and the width beyond the sprite's anchor, placing its
     * right side at 840.
     */
    public void drawBoss(Graphics graphics) {
        if (level == 3) {
            return;
        }
        if (level != 2 && level != 4) {
            if (level == 5) {
                graphics.drawImage(enemySprites[2][0][0].scaledImage,
                        840 - cameraX - (enemySprites[2][0][0].image.getWidth() - enemySprites[2][0][0].offsetX),
                        160 - enemySprites[2][0][0].offsetY, 0);
            } else if (level == 6) {
                graphics.drawImage(enemySprites[4][0][0].scaledImage,
                        840 - cameraX - (enemySprites[4][0][0].image.getWidth() - enemySprites[4][0][0].offsetX),
                        160 - enemySprites[4][0][0].offsetY, 0);
            }
        } else {
            graphics.drawImage(enemySprites[3][0][0].scaledImage,
                    840 - cameraX - (enemySprites[3][0][0].image.getWidth() - enemySprites[3][0][0].offsetX),
                    160 - enemySprites[3][0][0].offsetY, 0);
        }
    }

    /**
     * Draws the bottom soft-key bar from y 198 down with the left label left-aligned at x 2 and
     * the right label right-aligned at x 174.
     */
    public final void drawSoftKeys(Graphics graphics, String left, String right) {
        graphics.setColor(8618883);
        graphics.fillRect(0, 198, GameMidlet.screenWidth, GameMidlet.screenHeight);
        graphics.setColor(9868950);
        graphics.drawLine(0, 198, GameMidlet.screenWidth, 198);
        graphics.setColor(14869218);
        graphics.drawLine(0, 199, GameMidlet.screenWidth, 199);
        graphics.setColor(9868950);
        graphics.drawLine(0, 200, GameMidlet.screenWidth, 200);
        graphics.setColor(0);
        graphics.drawString(left, 2, 201, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(right, 174, 201, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Advances and draws one frame of the play screen, branching on gameState; it runs once per
     * paint, so simulation speed follows the repaint rate set in run.
     */
    private final void paintGame(Graphics graphics) {
        frameCount++;
        if (frameCount >= 1024) {
            frameCount = 0;
        }
        // Holding and camera catch-up both drop the current key and lock input for this frame.
        if (!cameraCatchUp && !holding) {
            inputLocked = false;
        } else {
            keyState = 0;
            inputLocked = true;
        }
        // Running play: this branch clamps positions, spawns enemies, moves the camera, moves
        // segments on and then draws and updates the scene.
        if (gameState == 10) {
            // Counts down the jump-slash window opened by a guard; see the fire handling below.
            guardTimer--;
            if (guardTimer == 0) {
                guardTimer = 0;
            }
            // only one milestone fires per frame because of the else-if chain. They come in fixed
            // order: 500, 1000, 1100, then every 2000 points past lastBonusScore. For example,
            // score 2500 with lastBonusScore 0 and all three tips seen refills health and raises
            // maxPower by 10, capped at 100.
            if (level != 1) {
                // the Saved flags are the copies written by saveGameState. The Shown flags are set
                // only when the tip dialog ends, which is what stops the tip repeating.
                if (score >= 500 && !mentalTipShown) {
                    mentalTipSaved = true;
                    lastBonusScore = 0;
                    dialogType = 1;
                    dialogLine = 0;
                    tipIndex = 0;
                    gameState = 11;
                } else if (score >= 1000 && !powerUpShown) {
                    player.health = player.maxHealth;
                    player.stamina = player.maxPower;
                    lastBonusScore = 0;
                    dialogType = 1;
                    dialogLine = 0;
                    tipIndex = 2;
                    gameState = 11;
                } else if (score >= 1100 && !jumpSlashTipShown) {
                    jumpSlashTipSaved = true;
                    dialogType = 1;
                    dialogLine = 0;
                    tipIndex = 1;
                    gameState = 11;
                } else if (score - lastBonusScore >= 2000) {
                    player.health = player.maxHealth;
                    player.maxPower += 10;
                    if (player.maxPower > 100) {
                        player.maxPower = 100;
                    }
                    player.stamina = player.maxPower;
                    lastBonusScore = score;
                    dialogType = 1;
                    dialogLine = 0;
                    tipIndex = 2;
                    gameState = 11;
                }
                // The player cannot go left of the segment start, and cannot pass its end until
                // the segment is cleared, while column 2 is still 0.
                if (player.x <= segments[level][segment][0]) {
                    player.x = segments[level][segment][0];
                } else if (segments[level][segment][2] == 0 && player.x >= segments[level][segment][1]) {
                    player.x = segments[level][segment][1];
                }
                // Active enemies are kept inside the current segment at both ends.
                for (int i = 1; i < actors.length; i++) {
                    if (!actors[i].inactive) {
                        if (actors[i].x <= segments[level][segment][0]) {
                            actors[i].x = segments[level][segment][0];
                        } else if (actors[i].x >= segments[level][segment][1]) {
                            actors[i].x = segments[level][segment][1];
                        }
                    }
                }
                // Segment not yet cleared: the opening dialog comes first, then spawning while
                // enemiesLeft is positive, then the closing dialog and finally the clear.
                if (segments[level][segment][2] == 0) {
                    // An opening dialog that has not been read stops play and resumes at
                    // savedDialogLine, which is 0 unless the dialog was left for the menu.
                    if (segments[level][segment][5] != 0 && segments[level][segment][6] == 0 && !cameraCatchUp) {
                        dialogType = 0;
                        dialogLine = savedDialogLine;
                        savedDialogLine = 0;
                        gameState = 11;
                    }
                    if (!cameraCatchUp) {
                        if (enemiesLeft > 0) {
                            // Segments without a boss slot take their waves from SPAWN_TABLE by
                            // column 9, one enemy per frame while fewer than MAX_ALIVE_ENEMIES are
                            // active.
                            if (segments[level][segment][4] == 0) {
                                aliveEnemies = 0;
                                for (int i = 1; i < actors.length; i++) {
                                    if (!actors[i].inactive) {
                                        aliveEnemies++;
                                    }
                                }
                                if (aliveEnemies < MAX_ALIVE_ENEMIES) {
                                    // No enemy appears until player.action is non-zero, so waves
                                    // start only once the player acts.
                                    if (player.action != 0 && spawnCount < MAX_SPAWNS) {
                                        spawnEnemy(SPAWN_TABLE[segments[level][segment][9]][spawnCount]);
                                    }
                                }
                            } else if (level == 3) {
                                aliveEnemies = 0;
                                for (int i = 1; i < actors.length; i++) {
                                    if (!actors[i].inactive) {
                                        aliveEnemies++;
                                    }
                                }
                                if (aliveEnemies < MAX_ALIVE_ENEMIES) {
                                    if (player.action != 0 && spawnCount < MAX_SPAWNS) {
                                        spawnEnemy(SPAWN_TABLE[segments[level][segment][9]][spawnCount]);
                                    }
                                }
                            } else if (level == 4) {
                                if (!bossWaveSpawned) {
                                    spawnBoss();
                                    for (int i = 0; i < 3; i++) {
                                        spawnEnemy((byte) 2);
                                    }
                                    bossWaveSpawned = true;
                                }
                            } else {
                                // Other boss segments call spawnBoss every frame while enemiesLeft
                                // is positive, and spawnBoss places the boss again whenever actor
                                // slot 1 is inactive.
                                spawnBoss();
                            }
                            // The camera follows the player when it gets within 30 pixels of the
                            // left edge or reaches x 106 on screen, and stays inside the segment.
                            if (player.toScreenX(player.x) <= 30) {
                                cameraX -= player.moveSpeed;
                                if (cameraX <= segments[level][segment][0]) {
                                    cameraX = segments[level][segment][0];
                                }
                            } else if (player.toScreenX(player.x) >= 106) {
                                cameraX += player.moveSpeed;
                                if (cameraX + GameMidlet.screenWidth >= segments[level][segment][1]) {
                                    cameraX = segments[level][segment][1] - GameMidlet.screenWidth;
                                }
                            }
                        } else if (segments[level][segment][7] != 0 && segments[level][segment][8] == 0) {
                            dialogType = 0;
                            dialogLine = savedDialogLine;
                            savedDialogLine = 0;
                            gameState = 11;
                        } else if (segments[level][segment][8] == 1) {
                            segments[level][segment][2] = 1;
                            if (segments[level][segment][4] == 0) {
                                // After a normal segment, the camera catches up with the player if
                                // the player is more than 30 pixels from the left edge; input is
                                // locked until it arrives.
                                if (player.toScreenX(player.x) > 30) {
                                    cameraCatchUp = true;
                                    keyState = 0;
                                    inputLocked = true;
                                } else {
                                    cameraCatchUp = false;
                                }
                            }
                        }
                    }
                } else if (cameraCatchUp) {
                    // Catch-up scrolls 8 pixels a frame until the player is back within 30 pixels
                    // of the left edge.
                    if (segments[level][segment][4] == 0) {
                        cameraX += 8;
                        if (player.toScreenX(player.x) <= 30) {
                            cameraCatchUp = false;
                        }
                    }
                } else if (segment + 1 < SEGMENT_COUNT) {
                    // A boss segment next: the player is walked right at moveSpeed with the camera
                    // until cameraX reaches the end of the current segment, then the next segment
                    // starts with its enemy count. In level 2 this walk runs from segment 2 until
                    // cameraX reaches 720.
                    if (segments[level][segment + 1][4] != 0) {
                        autoScrolling = true;
                        inputLocked = true;
                        player.facing = 0;
                        walkTimer = 2;
                        player.action = GameActor.STATE_MOVE;
                        player.x += player.moveSpeed;
                        cameraX += player.moveSpeed;
                        if (cameraX >= segments[level][segment][1]) {
                            autoScrolling = false;
                            segment++;
                            spawnCount = 0;
                            enemiesLeft = (byte) segments[level][segment][3];
                            inputLocked = false;
                        }
                    } else if (player.toScreenX(player.x) <= 30) {
                        cameraX -= player.moveSpeed;
                        if (cameraX <= segments[level][segment][0]) {
                            cameraX = segments[level][segment][0];
                        }
                    } else if (player.toScreenX(player.x) >= 106) {
                        cameraX += player.moveSpeed;
                        if (segments[level][segment][2] == 1) {
                            if (cameraX >= segments[level][segment][1]) {
                                segment++;
                                spawnCount = 0;
                                enemiesLeft = (byte) segments[level][segment][3];
                            }
                        } else if (cameraX + GameMidlet.screenWidth >= segments[level][segment][1]) {
                            cameraX = segments[level][segment][1] - GameMidlet.screenWidth;
                        }
                    }
                } else if (segments[level][segment][8] == 1) {
                    bonus = player.health / 2;
                    score += bonus;
                    levelScore += bonus;
                    if (score - lastBonusScore >= 2000) {
                        player.health = player.maxHealth;
                        player.maxPower += 10;
                        if (player.maxPower > 100) {
                            player.maxPower = 100;
                        }
                        player.stamina = player.maxPower;
                        lastBonusScore = score;
                    } else if (score - lastBonusScore >= 1000 && !powerUpShown) {
                        powerUpShown = true;
                        lastBonusScore = 0;
                    }
                    player.health = player.maxHealth;
                    player.stamina = player.maxPower;
                    shownScore = 0;
                    gameState = 12;
                }
            } else {
                // The tutorial keeps the player on screen and runs its steps by the flags in
                // tutorialSteps.
                if (player.x < 0) {
                    player.x = 0;
                } else if (player.x > GameMidlet.screenWidth) {
                    player.x = GameMidlet.screenWidth;
                }
                // A step whose dialog has not been read hides the dummy enemy and opens the
                // dialog.
                if (tutorialSteps[tutorialStep][0] == 0) {
                    dialogType = 0;
                    dialogLine = savedDialogLine;
                    savedDialogLine = 0;
                    actors[1].inactive = true;
                    gameState = 11;
                } else if (tutorialSteps[tutorialStep][1] == 1) {
                    tutorialStep++;
                    if (tutorialStep > 4) {
                        level = 2;
                        GameResources.saveGameState(this);
                        chapterPending = true;
                        setScreenState(STATE_CHAPTER);
                        return;
                    }
                }
            }
            // Drawing order: background and tiles, the waiting boss, the go arrow, pickups, beams,
            // then actors and the status bar on top.
            drawBackground(graphics);
            if (level != 1 && (segments[level][3][5] != 0 && segments[level][3][6] == 0)) {
                drawBoss(graphics);
            }
            // The go arrow blinks on every other frame once a normal segment is cleared.
            if (level != 1 && segments[level][segment][2] == 1 && segments[level][segment][4] == 0
                    && frameCount % 2 == 0) {
                graphics.drawImage(goImage, 121, 100, Graphics.TOP | Graphics.LEFT);
            }
            // slot 0 of pickups and beams is neither drawn nor updated here.
            for (int i = 1; i < pickups.length; i++) {
                pickups[i].draw(graphics);
            }
            for (int i = 1; i < beams.length; i++) {
                beams[i].draw(graphics);
            }
            // Movement and attacks are read only while a key is down or latched, and not while the
            // player is falling, respawning or grabbed.
            if ((keyDown || keyLatch != 0) && (player.action != GameActor.STATE_FALL
                    && player.action != GameActor.STATE_RESPAWN && player.action != GameActor.STATE_GRAB)) {
                // Keys are tested in a fixed order: right, left, up, down, fire, then 3. Digits 6,
                // 4, 2, 8 and 5 act like the matching directions and fire; right and left also set
                // facing.
                if (!isKeyPressed(KEY_RIGHT) && !isKeyPressed(KEY_NUM6)) {
                    if (!isKeyPressed(KEY_LEFT) && !isKeyPressed(KEY_NUM4)) {
                        if (!isKeyPressed(KEY_UP) && !isKeyPressed(KEY_NUM2)) {
                            if (!isKeyPressed(KEY_DOWN) && !isKeyPressed(KEY_NUM8)) {
                                if (!isKeyPressed(KEY_FIRE) && !isKeyPressed(KEY_NUM5)) {
                                    // Key 3 guards and sets guardTimer to 8 on each frame it is
                                    // held, so the jump-slash window opens when the guard ends.
                                    if (isKeyPressed(KEY_NUM3)) {
                                        comboReady = false;
                                        player.action = GameActor.STATE_GUARD_HOLD;
                                        defendTimer = 2;
                                        guardTimer = 8;
                                    }
                                } else if (guardTimer <= 0) {
                                    player.action = GameActor.STATE_CHARGE;
                                    fireHoldCount++;
                                    // For the first nine held frames the attack is a normal hit: a
                                    // ready combo with comboTimer positive turns kind 1 into kind
                                    // 2 or keeps kind 2; otherwise it restarts at kind 1.
                                    if (fireHoldCount <= 9) {
                                        if (comboReady && player.attackKind == 1 && comboTimer > 0
                                                && player.attackStep >= 0) {
                                            player.attackKind = 2;
                                            comboTimer = 3;
                                            comboReady = false;
                                        } else if (comboReady && player.attackKind == 2 && comboTimer > 0) {
                                            comboTimer = 3;
                                            comboReady = false;
                                        } else {
                                            player.attackKind = 1;
                                            comboTimer = 3;
                                            comboReady = false;
                                        }
                                    } else {
                                        // On the tenth held frame, about 1.2 seconds at
                                        // FRAME_TIME, the charge becomes a burst.
                                        player.action = GameActor.STATE_BURST;
                                        comboReady = false;
                                    }
                                } else {
                                    // Fire while guardTimer is still positive, for example
                                    // pressing 5 within about 8 frames of releasing 3, starts a
                                    // jump slash and closes the window.
                                    jumpTimer = 4;
                                    guardTimer = 0;
                                    comboReady = false;
                                    player.action = GameActor.STATE_JUMP_SLASH;
                                    player.jumpSlashStep = 0;
                                }
                            } else {
                                player.action = GameActor.STATE_MOVE;
                                player.y += player.moveSpeed;
                                walkTimer = 2;
                            }
                        } else {
                            player.action = GameActor.STATE_MOVE;
                            player.y -= player.moveSpeed;
                            walkTimer = 2;
                        }
                    } else {
                        player.facing = 1;
                        player.action = GameActor.STATE_MOVE;
                        player.x -= player.moveSpeed;
                        walkTimer = 2;
                    }
                } else {
                    player.facing = 0;
                    player.action = GameActor.STATE_MOVE;
                    player.x += player.moveSpeed;
                    walkTimer = 2;
                }
            }
            // beams, hero and enemies all freeze during camera catch-up.
            if (!cameraCatchUp) {
                for (int i = 1; i < beams.length; i++) {
                    beams[i].update();
                }
            }
            if (!cameraCatchUp) {
                player.updateAi();
            }
            // Enemies in levels from 2 upward update themselves; the tutorial drives its single
            // dummy enemy in the branches below instead.
            if (level != 1) {
                if (!cameraCatchUp) {
                    for (int i = 1; i < actors.length; i++) {
                        actors[i].updateAi();
                    }
                }
            } else if (tutorialSteps[tutorialStep][1] == 0) {
                if (tutorialStep == 0) {
                    // Step 0 is done when the player walks into the box x 72 to 168, y 142 to 158;
                    // the dummy is restored if it is beaten meanwhile.
                    if (player.x >= 72 && player.x <= 168 && player.y >= 142 && player.y <= 158) {
                        tutorialSteps[0][1] = 1;
                    }
                    if (actors[1].health <= 0) {
                        actors[1].health = actors[1].maxHealth;
                        actors[1].facing = 1;
                        actors[1].x = 120;
                        actors[1].y = 150;
                        actors[1].strong = false;
                        actors[1].facing = 1;
                    }
                } else if (tutorialStep == 1) {
                    // Step 1 is done when the dummy is beaten and its fall animation reaches frame
                    // 6; the dummy is then hidden and restored.
                    if (actors[1].health <= 0) {
                        actors[1].action = GameActor.STATE_FALL;
                        if (actors[1].frameCounter >= 6) {
                            actors[1].action = GameActor.STATE_FALL;
                            actors[1].health = actors[1].maxHealth;
                            actors[1].inactive = true;
                            actors[1].facing = 1;
                            actors[1].y = 150;
                            tutorialSteps[1][1] = 1;
                        }
                    }
                } else if (tutorialStep == 2) {
                    // Steps 2 and 3 force the dummy to shoot and restore it at x 120, y 150
                    // whenever it is beaten.
                    actors[1].action = GameActor.STATE_SHOOT;
                    if (actors[1].health <= 0) {
                        actors[1].health = actors[1].maxHealth;
                        actors[1].facing = 1;
                        actors[1].x = 120;
                        actors[1].y = 150;
                        actors[1].strong = false;
                        actors[1].facing = 1;
                    }
                } else if (tutorialStep == 3) {
                    actors[1].action = GameActor.STATE_SHOOT;
                    if (actors[1].health <= 0) {
                        actors[1].health = actors[1].maxHealth;
                        actors[1].facing = 1;
                        actors[1].x = 120;
                        actors[1].y = 150;
                        actors[1].strong = false;
                        actors[1].facing = 1;
                    }
                }
            }
            // draw actors from back to front by their y position
            int[][] order = new int[actors.length][2];
            for (int i = 0; i < order.length; i++) {
                order[i][0] = actors[i].y;
                order[i][1] = i;
            }
            for (int i = 0; i < order.length - 1; i++) {
                for (int j = 0; j < order.length - 1 - i; j++) {
                    if (order[j][0] > order[j + 1][0]) {
                        int y = order[j][0];
                        order[j][0] = order[j + 1][0];
                        order[j + 1][0] = y;
                        int index = order[j][1];
                        order[j][1] = order[j + 1][1];
                        order[j + 1][1] = index;
                    }
                }
            }
            for (int i = 0; i < order.length; i++) {
                actors[order[i][1]].render(graphics);
            }
            drawStatus(graphics);
            drawLives(graphics);
        }
        // Dialog state: the star key moves to the next line and the line in force is drawn every
        // frame.
        if (gameState == 11) {
            inputLocked = false;
            if ((keyDown || keyLatch != 0) && isKeyPressed(KEY_STAR)) {
                // While holding is set, the frame ends here without drawing the dialog.
                if (holding) {
                    return;
                }
                // In the tutorial, reading past the last line marks the step's dialog read, brings
                // the dummy back and puts both actors at their start positions.
                if (level == 1) {
                    if (tutorialSteps[tutorialStep][0] == 0) {
                        dialogLine++;
                        if (dialogLine > STORY_DIALOGS[tutorialStep].length - 1) {
                            gameState = 10;
                            tutorialSteps[tutorialStep][0] = 1;
                            dialogLine = 0;
                            actors[1].inactive = false;
                            player.x = 40;
                            player.y = 180;
                            actors[1].x = 120;
                            actors[1].y = 150;
                            actors[1].strong = false;
                            actors[1].facing = 1;
                            player.facing = 0;
                            return;
                        }
                    }
                } else if (dialogType == 0) {
                    // Story dialog: column 6 marks the opening dialog read and column 8 the
                    // closing one, each set when dialogLine passes the last line.
                    if (segments[level][segment][6] == 0) {
                        dialogLine++;
                        if (dialogLine > STORY_DIALOGS[segments[level][segment][5]].length - 1) {
                            segments[level][segment][6] = 1;
                            dialogLine = 0;
                            gameState = 10;
                            return;
                        }
                    } else if (segments[level][segment][8] == 0) {
                        dialogLine++;
                        if (dialogLine > STORY_DIALOGS[segments[level][segment][7]].length - 1) {
                            segments[level][segment][8] = 1;
                            dialogLine = 0;
                            gameState = 10;
                            return;
                        }
                    }
                } else if (dialogType == 1) {
                    // Tip dialog: finishing marks the matching Shown flag, which stops the
                    // milestone in state 10 from opening it again.
                    dialogLine++;
                    if (dialogLine > TIP_DIALOGS[tipIndex].length - 1) {
                        gameState = 10;
                        if (tipIndex == 0) {
                            mentalTipShown = true;
                        } else if (tipIndex == 1) {
                            jumpSlashTipShown = true;
                        } else if (tipIndex == 2) {
                            powerUpShown = true;
                        }
                        dialogLine = 0;
                        return;
                    }
                }
                // The latch was used by isKeyPressed, and clearing keyState and keyDown here keeps
                // a held star key from skipping more lines on later frames.
                keyState = 0;
                keyDown = false;
            }
            if (level == 1) {
                drawDialog(STORY_DIALOGS[tutorialStep][dialogLine][0],
                        parseSpeaker(STORY_DIALOGS[tutorialStep][dialogLine][1]), graphics);
            } else if (dialogType == 0) {
                if (segments[level][segment][6] == 0) {
                    drawDialog(STORY_DIALOGS[segments[level][segment][5]][dialogLine][0],
                            parseSpeaker(STORY_DIALOGS[segments[level][segment][5]][dialogLine][1]), graphics);
                } else if (segments[level][segment][8] == 0) {
                    drawDialog(STORY_DIALOGS[segments[level][segment][7]][dialogLine][0],
                            parseSpeaker(STORY_DIALOGS[segments[level][segment][7]][dialogLine][1]), graphics);
                }
            } else if (dialogType == 1) {
                // Tips 0 and 1 use speaker 4; tip 2 uses speaker 1 below level 4 and speaker 3
                // from level 4 on.
                if (tipIndex != 0 && tipIndex != 1) {
                    if (level < 4) {
                        drawDialog(TIP_DIALOGS[tipIndex][dialogLine][0], (byte) 1, graphics);
                    } else {
                        drawDialog(TIP_DIALOGS[tipIndex][dialogLine][0], (byte) 3, graphics);
                    }
                } else {
                    drawDialog(TIP_DIALOGS[tipIndex][dialogLine][0], (byte) 4, graphics);
                }
            }
        } else if (gameState == 15) {
            if (fadeHeight >= GameMidlet.screenHeight) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("\u6e38\u620f\u7ed3\u675f", 88, 90, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("\u4f60\u7684\u5f97\u5206\uff1a" + score,
                        88, 110, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(graphics, "\u6392\u884c\u699c", "\u8fd4\u56de");
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameMidlet.screenWidth, fadeHeight);
                fadeHeight += 30;
            }
        } else if (gameState == 14) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            graphics.setColor(16777215);
            if (endingPage == 0) {
                graphics.drawString("\u5965\u5c3c\u5c14\u79bb\u5f00\u540e\uff0c\u4e00", 42, 38, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u961f\u767d\u8863\u9a91\u58eb\u62b5\u8fbe\uff0c\u5c06\u6fd2", 10, 56, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u4e34\u6b7b\u4ea1\u7684\u51ef\u4f0a\u6551\u8d70\u3002\u5854", 10, 74, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u739b\u4e58\u5750\u98de\u8239\u8d76\u5230\u7194\u5ca9\u661f", 10, 92, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u7403\uff0c\u8f7d\u8d70\u4e86\u5965\u5c3c\u5c14\u548c\u6d77", 10, 110, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u4f26\uff0c\u533b\u7597\u673a\u68b0\u4eba\u7d27\u6025\u6551", 10, 128, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u751f\uff0c\u4f46\u6d77\u4f26\u60b2\u54c0\u5730\u6b7b\u53bb", 10, 146, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u4e86\u3002", 10, 164, Graphics.TOP | Graphics.LEFT);
                drawSoftKeys(graphics, "\u7ee7\u7eed", "");
            } else if (endingPage == 1) {
                graphics.drawString("\u51ef\u4f0a\u88ab\u91cd\u7ec4\u4e3a\u534a\u4eba", 42, 38, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u534a\u673a\u68b0\u5f62\u4f53\uff0c\u62c9\u8fbe\u65af\u544a", 10, 56, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u77e5\u6d77\u4f26\u7684\u6b7b\u8baf\uff0c\u51ef\u4f0a\u72c2", 10, 74, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u66b4\uff0c\u7528\u7cbe\u795e\u529b\u6467\u6bc1\u4e86\u6574", 10, 92, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u4e2a\u5c4b\u5b50\uff0c\u51ef\u4f0a\u5f7b\u5e95\u5815\u5165", 10, 110, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u4e86\u9ed1\u6697\u9762\uff0c\u6210\u4e3a\u6234\u65af\u5e03", 10, 128, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u62c9\u5fb7\u3002", 10, 146, Graphics.TOP | Graphics.LEFT);
                drawSoftKeys(graphics, "\u7ee7\u7eed", "");
            } else if (endingPage == 2) {
                graphics.drawString("\u62c9\u8fbe\u65af\u7ad9\u5728\u8230\u6865\u4e0a", 42, 74, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u89c2\u770b\u7740\u7a97\u5916\uff0c\u6218\u706b\u5df2\u7ecf", 10, 92, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u71c3\u904d\u6574\u4e2a\u661f\u7403\u3002\uff08\u7ec8\uff09", 10, 110, Graphics.TOP | Graphics.LEFT);
                drawSoftKeys(graphics, "\u7ee7\u7eed", "");
            } else if (endingPage == 3) {
                graphics.drawString("\u4f60\u7684\u5f97\u5206\uff1a" + score,
                        88, 110, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(graphics, "\u6392\u884c\u699c", "\u8fd4\u56de");
            }
        } else if (gameState == 12) {
            drawBackground(graphics);
            if (level != 1 && (segments[level][3][5] != 0 && segments[level][3][6] == 0)) {
                drawBoss(graphics);
            }
            drawStatus(graphics);
            drawLives(graphics);
            drawDialogBox(graphics);
            graphics.setColor(16777215);
            graphics.drawString("\u6740\u654c\u6570\uff1a" + countKills(level),
                    88, 60, Graphics.TOP | Graphics.HCENTER);
            if (level == 2) {
                graphics.drawString("\u5934\u76ee\u6218\uff1a350", 88, 80, Graphics.TOP | Graphics.HCENTER);
            } else if (level == 3) {
                graphics.drawString("\u5934\u76ee\u6218\uff1a0", 88, 80, Graphics.TOP | Graphics.HCENTER);
            } else if (level == 4) {
                graphics.drawString("\u5934\u76ee\u6218\uff1a350", 88, 80, Graphics.TOP | Graphics.HCENTER);
            } else if (level == 5) {
                graphics.drawString("\u5934\u76ee\u6218\uff1a500", 88, 80, Graphics.TOP | Graphics.HCENTER);
            } else if (level == 6) {
                graphics.drawString("\u5934\u76ee\u6218\uff1a1000", 88, 80, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.drawString("\u5956\u52b1\u5206\uff1a" + bonus, 88,
                    100, Graphics.TOP | Graphics.HCENTER);
            // shownScore rises 20 per frame and is set to levelScore once it is no longer below
            // it; a key press in gameKeyPressed jumps straight to the total.
            if (shownScore < levelScore) {
                shownScore += 20;
            } else {
                shownScore = levelScore;
            }
            graphics.drawString("\u603b\u5206\uff1a" + shownScore, 88, 120,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 150, Graphics.TOP | Graphics.HCENTER);
        } else if (gameState == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            if (pauseIndex == 0) {
                graphics.setColor(16777215);
                graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 88, 70, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(9671571);
                graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 88, 90, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(9671571);
                graphics.drawString("\u8fd4\u56de\u83dc\u5355", 88, 110, Graphics.TOP | Graphics.HCENTER);
            } else if (pauseIndex == 1) {
                graphics.setColor(9671571);
                graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 88, 70, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16777215);
                graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 88, 90, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(9671571);
                graphics.drawString("\u8fd4\u56de\u83dc\u5355", 88, 110, Graphics.TOP | Graphics.HCENTER);
            } else if (pauseIndex == 2) {
                graphics.setColor(9671571);
                graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 88, 70, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(9671571);
                graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 88, 90, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16777215);
                graphics.drawString("\u8fd4\u56de\u83dc\u5355", 88, 110, Graphics.TOP | Graphics.HCENTER);
            }
            drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        }
    }

    /**
     * Fills the screen black and draws the 50 stars on the Graphics held in screen; stars with
     * phase 0 get a random position and a start phase of 0 or 10.
     */
    private void drawStars() {
        screen.setColor(0);
        screen.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        for (int i = 0; i < 50; i++) {
            if (stars[i][2] == 0) {
                stars[i][0] = GameResources.randomInt() % GameMidlet.screenWidth;
                stars[i][1] = GameResources.randomInt() % GameMidlet.screenHeight;
                stars[i][2] = GameResources.randomInt() % 2 == 0 ? 10 : 0;
            }
            // Phases 1 to 9 draw a dim cross and 10 to 19 a bright one; the phase then wraps to 1,
            // not 0, so a star keeps its position after its first frame.
            if (stars[i][2] < 10) {
                screen.setColor(6842472);
                screen.drawLine(stars[i][0], stars[i][1], stars[i][0], stars[i][1]);
                screen.setColor(14488);
                screen.drawLine(stars[i][0], stars[i][1] - 1, stars[i][0], stars[i][1] - 1);
                screen.drawLine(stars[i][0] - 1, stars[i][1], stars[i][0] - 1, stars[i][1]);
                screen.drawLine(stars[i][0], stars[i][1] + 1, stars[i][0], stars[i][1] + 1);
                screen.drawLine(stars[i][0] + 1, stars[i][1], stars[i][0] + 1, stars[i][1]);
            } else if (stars[i][2] >= 10) {
                screen.setColor(13619151);
                screen.drawLine(stars[i][0], stars[i][1], stars[i][0], stars[i][1]);
                screen.setColor(4751067);
                screen.drawLine(stars[i][0], stars[i][1] - 1, stars[i][0], stars[i][1] - 1);
                screen.drawLine(stars[i][0] - 1, stars[i][1], stars[i][0] - 1, stars[i][1]);
                screen.drawLine(stars[i][0], stars[i][1] + 1, stars[i][0], stars[i][1] + 1);
                screen.drawLine(stars[i][0] + 1, stars[i][1], stars[i][0] + 1, stars[i][1]);
            }
            stars[i][2]++;
            if (stars[i][2] >= 20) {
                stars[i][2] = 1;
            }
        }
    }

    /**
     * Draws the ten ranking rows, scroll bar and cursor, then repaints stars over the top 38
     * pixels and below y 169 so rows scrolled into those bands are hidden under the header and
     * soft-key bar.
     */
    void paintRanking(Graphics graphics) {
        drawStars();
        for (int i = 0; i < 10; i++) {
            // Rows are 22 pixels apart starting at rankListY; row 0 is drawn with the highest
            // score.
            drawRankRow(18, rankListY + i * 22, 140, 19, rankLabels[i], i);
        }
        graphics.setColor(16777215);
        graphics.drawLine(164, 43, 164, 165);
        // The cursor moves 30 pixels per page along the bar from y 43, reaching y 163 on page 4.
        drawCursor(164, 43 + rankPage * 30);
        // Each drawStars call also advances every star's phase, so stars twinkle faster on this
        // screen than on the menu.
        graphics.setClip(0, 0, GameMidlet.screenWidth, 38);
        drawStars();
        graphics.drawImage(frameImage, 88, 12, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(58, 19, 60, 12);
        graphics.drawImage(frameImage, 88, 16, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        graphics.setColor(16776960);
        graphics.drawString("\u6392\u884c\u699c", 88, 12, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 169, GameMidlet.screenWidth, 51);
        drawStars();
        graphics.setColor(16777215);
        drawSoftKeys(graphics, "", "\u8fd4\u56de");
        // The scroll position changes after drawing, so a scroll step shows on the following
        // frame.
        updateRankScroll();
    }

    /**
     * Tiles a 160 by 128 pixel box from 16-pixel cells of barImage at x 8 and y 48: four corners,
     * edges along x 24 to 136 and y 64 to 144, and an 8 by 6 fill.
     */
    void drawDialogBox(Graphics graphics) {
        GameResources.drawImageClipped(0, 0, 16, 16, 8, 48, graphics, barImage);
        GameResources.drawImageClipped(32, 0, 16, 16, 152, 48, graphics, barImage);
        for (int i = 0; i < 6; i++) {
            GameResources.drawImageClipped(96, 0, 16, 16, 8, 46 + i * 16 + 18, graphics, barImage);
            GameResources.drawImageClipped(112, 0, 16, 16, 152, 46 + i * 16 + 18, graphics, barImage);
        }
        for (int i = 0; i < 8; i++) {
            GameResources.drawImageClipped(16, 0, 16, 16, 24 + i * 16, 48, graphics, barImage);
            GameResources.drawImageClipped(64, 0, 16, 16, 24 + i * 16, 160, graphics, barImage);
        }
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 8; j++) {
                GameResources.drawImageClipped(128, 0, 16, 16, 24 + j * 16, 46 + i * 16 + 18, graphics, barImage);
            }
        }
        GameResources.drawImageClipped(48, 0, 16, 16, 8, 160, graphics, barImage);
        GameResources.drawImageClipped(80, 0, 16, 16, 152, 160, graphics, barImage);
    }

    /**
     * Draws two icons for 3 lives and one for 2; other values draw nothing.
     */
    private final void drawLives(Graphics graphics) {
        if (lives == 3) {
            graphics.drawImage(lifeImage, 2, 53, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(lifeImage, 17, 53, Graphics.TOP | Graphics.LEFT);
        } else if (lives == 2) {
            graphics.drawImage(lifeImage, 2, 53, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The bar fills loadingPercent of 156 pixels, so 70 percent draws 109 pixels; from 100 on it
     * is full.
     */
    private final void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("\u8bf7\u7a0d\u5019...", 88, 90, Graphics.TOP | Graphics.HCENTER);
        graphics.drawRect(10, 164, 156, 10);
        if (loadingPercent < 100) {
            graphics.fillRect(10, 164, loadingPercent * 156 / 100, 10);
        } else {
            graphics.fillRect(10, 164, 156, 10);
        }
    }

    /**
     * Draws the menu: stars, title, blinking eye images, main art, the current entry and the next
     * entry below it, each in its own clip window.
     */
    private final void paintMenu(Graphics graphics) {
        for (int i = 0; i < 50; i++) {
            if (stars[i][2] == 0) {
                stars[i][0] = GameResources.randomInt() % GameMidlet.screenWidth;
                stars[i][1] = GameResources.randomInt() % GameMidlet.screenHeight;
                stars[i][2] = GameResources.randomInt() % 2 == 0 ? 10 : 0;
            }
            if (stars[i][2] < 10) {
                graphics.setColor(6842472);
                graphics.drawLine(stars[i][0], stars[i][1], stars[i][0], stars[i][1]);
                graphics.setColor(14488);
                graphics.drawLine(stars[i][0], stars[i][1] - 1, stars[i][0], stars[i][1] - 1);
                graphics.drawLine(stars[i][0] - 1, stars[i][1], stars[i][0] - 1, stars[i][1]);
                graphics.drawLine(stars[i][0], stars[i][1] + 1, stars[i][0], stars[i][1] + 1);
                graphics.drawLine(stars[i][0] + 1, stars[i][1], stars[i][0] + 1, stars[i][1]);
            } else if (stars[i][2] >= 10) {
                graphics.setColor(13619151);
                graphics.drawLine(stars[i][0], stars[i][1], stars[i][0], stars[i][1]);
                graphics.setColor(4751067);
                graphics.drawLine(stars[i][0], stars[i][1] - 1, stars[i][0], stars[i][1] - 1);
                graphics.drawLine(stars[i][0] - 1, stars[i][1], stars[i][0] - 1, stars[i][1]);
                graphics.drawLine(stars[i][0], stars[i][1] + 1, stars[i][0], stars[i][1] + 1);
                graphics.drawLine(stars[i][0] + 1, stars[i][1], stars[i][0] + 1, stars[i][1]);
            }
            stars[i][2]++;
            if (stars[i][2] >= 20) {
                stars[i][2] = 1;
            }
        }
        graphics.drawImage(menuTitleImage, 88, 8, Graphics.TOP | Graphics.HCENTER);
        // blinkCounter 0 draws the closed-eye images, 1 and 2 the open one, and 3 and 4 nothing.
        if (blinkCounter < 1) {
            graphics.drawImage(menuEye2Image, 31, 77, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(menuEye2Image, 129, 77, Graphics.TOP | Graphics.LEFT);
        } else if (blinkCounter < 3) {
            graphics.drawImage(menuEyeImage, 31, 61, Graphics.TOP | Graphics.LEFT);
        } else if (blinkCounter < 5) {}
        blinkCounter++;
        if (blinkCounter >= 5) {
            blinkCounter = 0;
        }
        graphics.drawImage(menuMainImage, 88, 82, Graphics.TOP | Graphics.HCENTER);
        int offset;
        // While up or down is held the matching arrow is drawn and both labels shift 8 pixels in
        // that direction.
        if (isKeyPressed(KEY_UP)) {
            GameResources.drawImageClipped(0, 0, 12, 10, 82, 100, graphics, menuArrowImage);
            offset = -8;
        } else if (isKeyPressed(KEY_DOWN)) {
            GameResources.drawImageClipped(12, 0, 12, 10, 82, 162, graphics, menuArrowImage);
            offset = 8;
        } else {
            offset = 0;
        }
        graphics.drawImage(menuBottomImage, 88, 196, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(54, 111, 70, 20);
        graphics.setColor(16777215);
        graphics.drawString(GameResources.menuLabels[menuIndex], 88, 111 + offset, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(9671571);
        graphics.setClip(54, 139, 70, 21);
        // the wrap to item 0 here and quit as case 5 in selectMenuItem both assume
        // GameResources.menuLabels has six entries, while menuKeyPressed wraps by the array length.
        if (menuIndex == 5) {
            graphics.drawString(GameResources.menuLabels[0], 88, 139 + offset, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(GameResources.menuLabels[menuIndex + 1], 88, 139 + offset, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    }

    /**
     * Clears the screen, draws the background stars for levels 2, 3 and 6, then the visible tiles
     * and, in level 6, the sparks on top.
     */
    final void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        if (level == 2 || level == 3) {
            // Background stars move 4 pixels against any camera motion, whatever its size, giving
            // a slow parallax; they are in screen coordinates and are placed in x 0 to 899, y 48
            // to 97.
            if (cameraX != lastCameraX) {
                for (int i = 0; i < backgroundStars.length; i++) {
                    if (cameraX < lastCameraX) {
                        backgroundStars[i][0] += 4;
                    } else {
                        backgroundStars[i][0] -= 4;
                    }
                }
                lastCameraX = cameraX;
            }
            for (int i = 0; i < backgroundStars.length; i++) {
                if (backgroundStars[i][2] == 0) {
                    backgroundStars[i][0] = GameResources.randomInt() % 900;
                    backgroundStars[i][1] = 48 + GameResources.randomInt() % 50;
                    backgroundStars[i][2] = GameResources.randomInt() % 2 == 0 ? 10 : 0;
                }
                if (backgroundStars[i][2] < 10) {
                    graphics.setColor(6842472);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1], backgroundStars[i][0], backgroundStars[i][1]);
                    graphics.setColor(14488);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1] - 1, backgroundStars[i][0], backgroundStars[i][1] - 1);
                    graphics.drawLine(backgroundStars[i][0] - 1, backgroundStars[i][1], backgroundStars[i][0] - 1, backgroundStars[i][1]);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1] + 1, backgroundStars[i][0], backgroundStars[i][1] + 1);
                    graphics.drawLine(backgroundStars[i][0] + 1, backgroundStars[i][1], backgroundStars[i][0] + 1, backgroundStars[i][1]);
                } else if (backgroundStars[i][2] >= 10) {
                    graphics.setColor(13619151);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1], backgroundStars[i][0], backgroundStars[i][1]);
                    graphics.setColor(4751067);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1] - 1, backgroundStars[i][0], backgroundStars[i][1] - 1);
                    graphics.drawLine(backgroundStars[i][0] - 1, backgroundStars[i][1], backgroundStars[i][0] - 1, backgroundStars[i][1]);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1] + 1, backgroundStars[i][0], backgroundStars[i][1] + 1);
                    graphics.drawLine(backgroundStars[i][0] + 1, backgroundStars[i][1], backgroundStars[i][0] + 1, backgroundStars[i][1]);
                }
                backgroundStars[i][2]++;
                if (backgroundStars[i][2] >= 20) {
                    backgroundStars[i][2] = 1;
                }
            }
        } else if (level == 6) {
            if (cameraX != lastCameraX) {
                for (int i = 0; i < 10; i++) {
                    if (cameraX < lastCameraX) {
                        backgroundStars[i][0] += 4;
                    } else {
                        backgroundStars[i][0] -= 4;
                    }
                }
                lastCameraX = cameraX;
            }
            for (int i = 0; i < 10; i++) {
                if (backgroundStars[i][2] == 0) {
                    backgroundStars[i][0] = GameResources.randomInt() % 900;
                    backgroundStars[i][1] = 48 + GameResources.randomInt() % 26;
                    backgroundStars[i][2] = GameResources.randomInt() % 2 == 0 ? 10 : 0;
                }
                if (backgroundStars[i][2] < 10) {
                    graphics.setColor(6842472);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1], backgroundStars[i][0], backgroundStars[i][1]);
                    graphics.setColor(14488);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1] - 1, backgroundStars[i][0], backgroundStars[i][1] - 1);
                    graphics.drawLine(backgroundStars[i][0] - 1, backgroundStars[i][1], backgroundStars[i][0] - 1, backgroundStars[i][1]);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1] + 1, backgroundStars[i][0], backgroundStars[i][1] + 1);
                    graphics.drawLine(backgroundStars[i][0] + 1, backgroundStars[i][1], backgroundStars[i][0] + 1, backgroundStars[i][1]);
                } else if (backgroundStars[i][2] >= 10) {
                    graphics.setColor(10526880);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1], backgroundStars[i][0], backgroundStars[i][1]);
                    graphics.setColor(2710966);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1] - 1, backgroundStars[i][0], backgroundStars[i][1] - 1);
                    graphics.drawLine(backgroundStars[i][0] - 1, backgroundStars[i][1], backgroundStars[i][0] - 1, backgroundStars[i][1]);
                    graphics.drawLine(backgroundStars[i][0], backgroundStars[i][1] + 1, backgroundStars[i][0], backgroundStars[i][1] + 1);
                    graphics.drawLine(backgroundStars[i][0] + 1, backgroundStars[i][1], backgroundStars[i][0] + 1, backgroundStars[i][1]);
                }
                backgroundStars[i][2]++;
                if (backgroundStars[i][2] >= 20) {
                    backgroundStars[i][2] = 1;
                }
            }
        }
        // Visible columns run from cameraX / tileWidth to one past the right edge, clamped to the
        // map; rows run from cameraY / tileHeight to one past viewHeight, clamped to the 13 map
        // rows.
        int lastColumn = (cameraX + viewWidth) / tileWidth + 1;
        if (lastColumn > mapWidth / tileWidth) {
            lastColumn = mapWidth / tileWidth;
        }
        int lastRow = viewHeight / tileHeight + 1;
        if (lastRow > mapHeight / tileHeight) {
            lastRow = mapHeight / tileHeight;
        }
        for (int column = cameraX / tileWidth; column < lastColumn; column++) {
            for (int row = cameraY / tileHeight; row < lastRow; row++) {
                byte tile = tileMap[column][row];
                if (tile >= 0) {
                    // A tile's screen x is its column offset from the first visible column, less
                    // cameraX % tileWidth; with cameraX 250 the first column is 15 and it is drawn
                    // at x -10. Rows are shifted down 12 pixels.
                    GameResources.drawImageFrame(tileImage, graphics, (column - cameraX / tileWidth) * tileWidth - cameraX % tileWidth,
                            (row - cameraY / tileHeight) * tileHeight - cameraY % tileHeight + 12, tileWidth, tileHeight, tile);
                }
            }
        }
        // Level 6 sparks are single pixels in two colours placed in x 0 to 999 and y 85 to 109,
        // twinkling with the same phase cycle as the stars.
        if (level == 6) {
            for (int i = 0; i < lavaSparks.length; i++) {
                if (lavaSparks[i][2] == 0) {
                    lavaSparks[i][0] = GameResources.randomInt() % 1000;
                    lavaSparks[i][1] = 85 + GameResources.randomInt() % 25;
                    lavaSparks[i][2] = GameResources.randomInt() % 2 == 0 ? 10 : 0;
                }
                if (lavaSparks[i][2] < 10) {
                    graphics.setColor(16736256);
                    graphics.drawLine(lavaSparks[i][0], lavaSparks[i][1], lavaSparks[i][0], lavaSparks[i][1]);
                } else if (lavaSparks[i][2] >= 10) {
                    graphics.setColor(16773120);
                    graphics.drawLine(lavaSparks[i][0], lavaSparks[i][1], lavaSparks[i][0], lavaSparks[i][1]);
                }
                lavaSparks[i][2]++;
                if (lavaSparks[i][2] >= 20) {
                    lavaSparks[i][2] = 1;
                }
            }
            return;
        }
    }

    /**
     * Builds a row frame from clipped pieces of frameImage: left part, right end, both bottom
     * corners and a middle piece, then restores the full clip and draws the label, name and score.
     */
    private void drawRankRow(int x, int y, int width, int height, String label, int row) {
        screen.drawImage(frameImage, x, y, Graphics.TOP | Graphics.LEFT);
        screen.setClip(x + width - 40, y, 40, 15);
        screen.drawImage(frameImage, x + width, y, Graphics.TOP | Graphics.RIGHT);
        screen.setClip(x, y + height - 10, 60, 10);
        screen.drawImage(frameImage, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        screen.setClip(x + width - 50, y + height - 10, 50, 10);
        screen.drawImage(frameImage, x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM);
        screen.setClip(x + 50, y, 50, 15);
        screen.drawImage(frameImage, x + 50 - 5, y, Graphics.TOP | Graphics.LEFT);
        screen.setClip(x + 50, y + height - 10, 50, 10);
        screen.drawImage(frameImage, x + 50 - 5, y + height - 15, Graphics.TOP | Graphics.LEFT);
        screen.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        screen.setColor(16776960);
        screen.drawString(label, x + 5, y, Graphics.TOP | Graphics.LEFT);
        // Row 0 shows entry 9, the highest after loadRanking's ascending sort, so the list reads
        // from best down.
        screen.drawString(rankNames[9 - row], x + 26, y, Graphics.TOP | Graphics.LEFT);
        // A zero score prints as blank, so the empty entries from the static block show only their
        // rank label.
        String scoreText = rankScores[9 - row] == 0 ? "" : Integer.toString(rankScores[9 - row]);
        screen.drawString(scoreText, 150, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws a small diamond, five lines of widths 3, 5, 7, 5 and 3, centred on the given point.
     */
    private void drawCursor(int x, int y) {
        screen.setColor(16776960);
        screen.drawLine(x - 1, y - 2, x + 1, y - 2);
        screen.drawLine(x - 2, y - 1, x + 2, y - 1);
        screen.drawLine(x - 3, y, x + 3, y);
        screen.drawLine(x - 2, y + 1, x + 2, y + 1);
        screen.drawLine(x - 1, y + 2, x + 1, y + 2);
    }

    /**
     * Shows logo 0 for 1000 ms and logo 1 for 3000 ms, then goes to the menu. timers starts at 0,
     * so the first paint finds the delay passed and moves logoIndex from -1 to 0.
     */
    private final void paintLogo(Graphics graphics) {
        // A key held during a paint skips straight to the menu, since keyState is non-zero and the
        // else branch runs.
        if (timerElapsed(logoIndex == 0 ? 1000 : 3000, TIMER_LOGO) || keyState != 0) {
            if (logoIndex < 1 && keyState == 0) {
                resetTimer(TIMER_LOGO);
                logoIndex++;
            } else {
                // The logo images are dropped and collected before the menu loads nothing further,
                // keeping only the menu images in memory.
                logoImages = null;
                System.gc();
                logoIndex = -1;
                setScreenState(STATE_MENU);
            }
        }
        if (logoImages != null && logoIndex >= 0) {
            graphics.drawImage(logoImages[logoIndex], 88, 110, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws the top status panel: a 3-row frame of barImage cells, portrait and name, HP and MP
     * bars and the score right-aligned at x 170.
     */
    private final void drawStatus(Graphics graphics) {
        GameResources.drawImageClipped(0, 0, 16, 16, 0, 0, graphics, barImage);
        GameResources.drawImageClipped(32, 0, 16, 16, 160, 0, graphics, barImage);
        GameResources.drawImageClipped(48, 0, 16, 16, 0, 32, graphics, barImage);
        GameResources.drawImageClipped(80, 0, 16, 16, 160, 32, graphics, barImage);
        GameResources.drawImageClipped(96, 0, 16, 16, 0, 16, graphics, barImage);
        GameResources.drawImageClipped(112, 0, 16, 16, 160, 16, graphics, barImage);
        for (int i = 0; i < 9; i++) {
            GameResources.drawImageClipped(16, 0, 16, 16, i * 16 + 16, 0, graphics, barImage);
            GameResources.drawImageClipped(128, 0, 16, 16, i * 16 + 16, 16, graphics, barImage);
            GameResources.drawImageClipped(64, 0, 16, 16, i * 16 + 16, 32, graphics, barImage);
        }
        graphics.setColor(16777215);
        // Levels 4 to 6 use the second 30-pixel portrait cell and its name; levels 1 to 3 use the
        // first.
        if (level != 1 && level != 2 && level != 3) {
            GameResources.drawImageClipped(60, 0, 30, 38, 5, 5, graphics, portraitImage);
            graphics.drawString("\u5965\u5c3c\u5c14", 37, 5, Graphics.TOP | Graphics.LEFT);
        } else {
            GameResources.drawImageClipped(0, 0, 30, 38, 5, 5, graphics, portraitImage);
            graphics.drawString("\u51ef\u4f0a", 37, 5, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(hpLabelImage, 41, 23, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(mpLabelImage, 41, 35, Graphics.TOP | Graphics.LEFT);
        // Each bar has a 4-pixel cap and one 14-pixel segment per full 10 points, stepped 9 pixels
        // apart; health 35 draws segments at x 75, 84 and 93.
        if (player.health > 0) {
            GameResources.drawImageClipped(0, 0, 4, 10, 71, 23, graphics, hpBarImage);
            for (int i = 0; i < player.health / 10; i++) {
                GameResources.drawImageClipped(4, 0, 14, 10, 75 + i * 9, 23, graphics, hpBarImage);
            }
        }
        if (player.stamina > 0) {
            GameResources.drawImageClipped(0, 0, 4, 10, 71, 35, graphics, mpBarImage);
            for (int i = 0; i < player.stamina / 10; i++) {
                GameResources.drawImageClipped(0, 0, 14, 10, 75 + i * 9, 35, graphics, mpBarImage);
            }
        }
        graphics.drawString(String.valueOf(score), 170, 5, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Called from paint in the name-input state; it builds a form with a four-character text field
     * and makes it current, which hides the canvas so run stops repainting it.
     */
    private final void showNameInput(Graphics graphics) {
        final Form form = new Form("");
        form.append(new TextField("\u8bf7\u8f93\u5165\u59d3\u540d", "", 4, 0));
        form.addCommand(new Command("\u786e\u8ba4", Command.OK, 1));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        // Back returns to the menu; OK with a non-empty name stores it, cut to four characters,
        // and shows the chapter screen for a fresh run.
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                if (command.getCommandType() == Command.BACK) {
                    MainGameCanvas.this.setScreenState(STATE_MENU);
                    GameMidlet.display.setCurrent(MainGameCanvas.this);
                } else {
                    String name = ((TextField) form.get(0)).getString();
                    if (name != null && name.length() != 0) {
                        GameMidlet.playerName = name;
                        if (GameMidlet.playerName.length() > 4) {
                            GameMidlet.playerName = GameMidlet.playerName.substring(0, 4);
                        }
                        MainGameCanvas.this.chapterPending = false;
                        MainGameCanvas.this.setScreenState(STATE_CHAPTER);
                        GameMidlet.display.setCurrent(MainGameCanvas.this);
                    }
                }
            }
        });
        GameMidlet.display.setCurrent(form);
    }

    /**
     * Shows the chapter title; without a pending chapter it first sets level to 1 for a new game
     * or to savedLevel when continuing.
     */
    private final void paintChapterTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        graphics.setColor(16777215);
        if (!chapterPending) {
            if (newGame) {
                level = 1;
            } else {
                level = savedLevel;
            }
        }
        // Levels 4 and 5 are drawn as two halves of one chapter and level 6 as the next chapter;
        // other levels put the level number in the title.
        if (level == 4) {
            graphics.drawString("\u7b2c 4 \u7ae0 \uff08\u4e0a\uff09", 88, 90, Graphics.TOP | Graphics.HCENTER);
        } else if (level == 5) {
            graphics.drawString("\u7b2c 4 \u7ae0 \uff08\u4e0b\uff09", 88, 90, Graphics.TOP | Graphics.HCENTER);
        } else if (level == 6) {
            graphics.drawString("\u7b2c 5 \u7ae0", 88, 90, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString("\u7b2c " + level + " \u7ae0", 88, 90, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeys(graphics, "\u7ee7\u7eed", "\u8fd4\u56de");
    }

    public final byte getScreenState() {
        return screenState;
    }

    /**
     * Cuts text into pieces of at most width characters and appends them to the shared lines
     * vector; 20 characters with width 9 give pieces of 9, 9 and 2. Empty text adds nothing, and
     * earlier contents stay unless the caller clears them.
     */
    public static Vector wrapText(String text, int width) {
        while (!text.equals("")) {
            if (text.length() > width) {
                lines.addElement(text.substring(0, width));
                text = text.substring(width);
                continue;
            }
            lines.addElement(text);
            text = "";
        }
        return lines;
    }

    /**
     * Sets up a whole run: shows the loading screen, resets or loads progress, loads resources,
     * creates the actors, beams and pickups, loads the tile map and resets the per-run fields and
     * segment flags. It leaves screenState at loading, so callers switch to the play screen
     * afterwards.
     */
    public void startGame() {
        loadingPercent = 0;
        // serviceRepaints waits for the pending paint, so the loading screen is on screen before
        // the slow work begins.
        setScreenState(STATE_LOADING);
        repaint();
        serviceRepaints();
        try {
            gameLoaded = false;
            savedDialogLine = 0;
            // A new game starts at the tutorial, clears the tip flags and tutorial progress, and
            // takes enemiesLeft from the first segment of level 2.
            if (newGame) {
                level = 1;
                mentalTipSaved = false;
                jumpSlashTipSaved = false;
                mentalTipShown = false;
                jumpSlashTipShown = false;
                powerUpShown = false;
                enemiesLeft = (byte) segments[2][0][3];
                for (int i = 0; i < tutorialSteps.length; i++) {
                    for (int j = 0; j < tutorialSteps[i].length; j++) {
                        tutorialSteps[i][j] = 0;
                    }
                }
                // Step 4 is restored as already done, matching the static table, so the tutorial
                // ends after its last dialog.
                tutorialSteps[4][1] = 1;
                tutorialStep = 0;
            } else {
                // A continued game takes level and tip flags from the save; from level 3 on both
                // move tips count as seen.
                GameResources.loadGameState(this);
                mentalTipShown = mentalTipSaved;
                jumpSlashTipShown = jumpSlashTipSaved;
                if (level > 1) {
                    enemiesLeft = (byte) segments[level][0][3];
                }
                if (level > 2) {
                    mentalTipSaved = true;
                    jumpSlashTipSaved = true;
                    mentalTipShown = true;
                    jumpSlashTipShown = true;
                }
            }
            loadResources();
            player = new GameActor(this);
            player.reset((byte) 1, 40, 180);
            // Slot 0 is the player and slots 1 to 4 are enemy slots reused by spawnEnemy and
            // spawnBoss; the tutorial places its dummy, type 3, in slot 1.
            actors = new GameActor[5];
            actors[0] = player;
            actors[1] = new GameActor(this);
            actors[2] = new GameActor(this);
            actors[3] = new GameActor(this);
            actors[4] = new GameActor(this);
            if (level == 1) {
                actors[1].reset((byte) 3, 120, 160);
                actors[1].strong = false;
                actors[1].facing = 1;
            }
            beams = new LaserBeam[7];
            for (int i = 0; i < beams.length; i++) {
                beams[i] = new LaserBeam(this);
            }
            pickups = new Pickup[4];
            for (int i = 0; i < pickups.length; i++) {
                pickups[i] = new Pickup(this);
            }
            Pickup.initLanes(pickups, level);
            viewWidth = GameMidlet.screenWidth;
            viewHeight = 208;
            // The tutorial map is one screen wide; every other level is 960 pixels, four 240-pixel
            // segments.
            if (level == 1) {
                mapWidth = GameMidlet.screenWidth;
            } else {
                mapWidth = 960;
            }
            cameraX = 0;
            // Levels 4 and 5 share map file 4.dat and level 6 reads 5.dat; the others use their
            // level number.
            if (level != 4 && level != 5) {
                if (level == 6) {
                    tileMap = loadMap("5.dat");
                } else {
                    tileMap = loadMap(level + ".dat");
                }
            } else {
                tileMap = loadMap("4.dat");
            }
            backgroundStars = new int[35][3];
            lavaSparks = new int[20][3];
            segment = 0;
            gameState = 10;
            autoScrolling = false;
            cameraCatchUp = false;
            aliveEnemies = 0;
            inputLocked = false;
            bonus = 0;
            lives = MAX_LIVES;
            spawnCount = 0;
            score = 0;
            levelScore = 0;
            lastBonusScore = 0;
            chapterPending = false;
            powerUpShown = false;
            bossWaveSpawned = false;
            shownScore = 0;
            // Every segment of levels 2 to 6 is marked not cleared, opening dialog unread and
            // closing dialog done; the lines below then mark unread the closing dialogs of the
            // segments that have one.
            for (int i = 2; i < segments.length; i++) {
                for (int j = 0; j < segments[i].length; j++) {
                    segments[i][j][2] = 0;
                    segments[i][j][6] = 0;
                    segments[i][j][8] = 1;
                }
            }
            // Segment 3 of level 3 keeps its opening flag at 1 as in the static table.
            segments[3][3][6] = 1;
            segments[2][3][8] = 0;
            segments[3][0][8] = 0;
            segments[3][3][8] = 0;
            segments[4][3][8] = 0;
            segments[6][3][8] = 0;
            return;
        } catch (Exception e1) {}
    }

    /**
     * Puts the ranking back at page 0 with the list at its top position of y 38.
     */
    private void resetRankScroll() {
        rankPage = 0;
        rankScrollDir = 0;
        rankScrollStep = 0;
        rankListY = 38;
    }

    /**
     * Starts the next level of a run in progress: shows loading, reloads resources, resets the
     * camera, segment and per-level counters and moves the player to x 60, y 180, keeping score,
     * lives, health and the actor objects.
     */
    public void startChapter() {
        loadingPercent = 0;
        setScreenState(STATE_LOADING);
        repaint();
        serviceRepaints();
        loadResources();
        cameraX = 0;
        segment = 0;
        gameState = 10;
        autoScrolling = false;
        cameraCatchUp = false;
        aliveEnemies = 0;
        inputLocked = false;
        // The enemy count of the level's first segment starts the first wave.
        enemiesLeft = (byte) segments[level][0][3];
        spawnCount = 0;
        bossWaveSpawned = false;
        levelScore = 0;
        if (player != null) {
            player.x = 60;
            player.y = 180;
            player.facing = 0;
        }
        player.freeMental = false;
        player.attackUp = false;
        player.powerUpTimer = 0;
        shownScore = 0;
        bonus = 0;
        // New star arrays give the level fresh random positions, because a star is placed only
        // while its phase is 0.
        backgroundStars = null;
        backgroundStars = new int[35][3];
        lavaSparks = null;
        lavaSparks = new int[20][3];
        frameCount = 0;
        // Pickups and beams are switched off and enemy slots made inactive so nothing carries over
        // from the last level.
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                pickups[i].active = false;
            }
        }
        Pickup.initLanes(pickups, level);
        if (beams != null) {
            for (int i = 0; i < beams.length; i++) {
                beams[i].alive = false;
            }
        }
        if (actors != null) {
            for (int i = 1; i < actors.length; i++) {
                actors[i].inactive = true;
            }
        }
        if (level == 1) {
            mapWidth = GameMidlet.screenWidth;
        } else {
            mapWidth = 960;
        }
        cameraX = 0;
        tileMap = null;
        if (level != 4 && level != 5) {
            if (level == 6) {
                tileMap = loadMap("5.dat");
            } else {
                tileMap = loadMap(level + ".dat");
            }
        } else {
            tileMap = loadMap("4.dat");
        }
        loadingPercent = 100;
        repaint();
        serviceRepaints();
    }

    /**
     * True once the current time reaches the timer's start plus delay milliseconds.
     */
    private final boolean timerElapsed(int delay, byte timer) {
        if (timers[timer] + delay > System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    /**
     * Tests a bit position from the KEY_ constants. A hit in keyLatch clears the whole latch, so
     * later tests in the same handling fall back to keyState, which still holds a key that has not
     * been released.
     */
    public boolean isKeyPressed(byte key) {
        if ((keyLatch >>> key & 1) == 1) {
            keyLatch = 0;
            return true;
        }
        if ((keyState >>> key & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Handles a key in the play screen by gameState: results, ending, game-over and pause keys
     * here, soft keys during play and dialogs at the end.
     */
    private void gameKeyPressed() {
        if (screenState == STATE_LOADING) {
            return;
        }
        if (gameState != 10 && gameState != 11) {
            // Once the fade is complete, progress is saved and soft left opens the ranking while
            // soft right or clear returns to the menu.
            if (gameState == 15) {
                if (fadeHeight < GameMidlet.screenHeight) {
                    return;
                }
                GameResources.saveGameState(this);
                if (isKeyPressed(KEY_SOFT_LEFT)) {
                    setScreenState(STATE_RANKING);
                } else if (isKeyPressed(KEY_SOFT_RIGHT) || isKeyPressed(KEY_CLEAR)) {
                    menuIndex = 0;
                    setScreenState(STATE_MENU);
                }
            } else if (gameState == 14) {
                // Soft left or fire turns the ending pages; on the last page level is set to 6 and
                // saved before leaving for the ranking or menu.
                if (endingPage < 3) {
                    if (isKeyPressed(KEY_SOFT_LEFT) || isKeyPressed(KEY_FIRE)) {
                        endingPage++;
                    }
                } else {
                    level = 6;
                    GameResources.saveGameState(this);
                    if (isKeyPressed(KEY_SOFT_LEFT)) {
                        setScreenState(STATE_RANKING);
                    } else if (isKeyPressed(KEY_SOFT_RIGHT) || isKeyPressed(KEY_CLEAR)) {
                        menuIndex = 0;
                        setScreenState(STATE_MENU);
                    }
                }
            } else if (gameState == 12) {
                // The first key finishes the count; the next moves to the next level, or after
                // level 6 to the ending, which saves and enters the score in the ranking.
                if (shownScore < levelScore) {
                    shownScore = levelScore;
                } else {
                    level++;
                    if (level >= 7) {
                        endingPage = 0;
                        gameState = 14;
                        level = 6;
                        GameResources.saveGameState(this);
                        saveRanking(score, GameMidlet.playerName);
                    } else {
                        chapterPending = true;
                        GameResources.saveGameState(this);
                        setScreenState(STATE_CHAPTER);
                    }
                }
            } else if (gameState == 16) {
                // Up and down move the pause selection between 0 and 2; fire or soft left runs it;
                // soft right or clear resumes play.
                if (!isKeyPressed(KEY_FIRE) && !isKeyPressed(KEY_SOFT_LEFT)) {
                    if (!isKeyPressed(KEY_UP) && !isKeyPressed(KEY_NUM2)) {
                        if (!isKeyPressed(KEY_DOWN) && !isKeyPressed(KEY_NUM8)) {
                            if (isKeyPressed(KEY_SOFT_RIGHT) || isKeyPressed(KEY_CLEAR)) {
                                keyState = 0;
                                gameState = 10;
                            }
                        } else {
                            pauseIndex++;
                            if (pauseIndex > 2) {
                                pauseIndex = 2;
                            }
                        }
                    } else {
                        pauseIndex--;
                        if (pauseIndex < 0) {
                            pauseIndex = 0;
                        }
                    }
                } else if (pauseIndex == 0) {
                    keyState = 0;
                    gameState = 10;
                } else if (pauseIndex == 1) {
                    helpForm = null;
                    helpForm = new Form("\u5e2e\u52a9");
                    helpForm.append(GameResources.introTitles[0] + "\uff1a\n" +
                            GameResources.storyTexts[0] + "\n\n" + GameResources.introTitles[1] +
                            "\uff1a\n" + GameResources.storyTexts[1] + "\n\n" +
                            GameResources.introTitles[2] + "\uff1a\n" + GameResources.storyTexts[2]);
                    helpForm.addCommand(new Command(" ", Command.OK, 1));
                    helpForm.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
                    helpForm.setCommandListener(this);
                    GameMidlet.display.setCurrent(helpForm);
                } else if (pauseIndex == 2) {
                    keyState = 0;
                    returnToGame = true;
                    menuIndex = 1;
                    setScreenState(STATE_MENU);
                }
            }
        } else if (!isKeyPressed(KEY_SOFT_RIGHT) && !isKeyPressed(KEY_CLEAR)) {
            if (isKeyPressed(KEY_SOFT_LEFT) && gameState == 10) {
                pauseIndex = 0;
                gameState = 16;
            }
        } else {
            GameResources.saveGameState(this);
            returnToGame = true;
            menuIndex = 1;
            // Remembering the story line lets paintGame reopen the dialog at the same line after
            // Continue.
            if (gameState == 11 && dialogType == 0) {
                savedDialogLine = dialogLine;
            }
            setScreenState(STATE_MENU);
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Soft right or clear returns to the menu with the ranking entry selected; up and down start a
     * one-row scroll for updateRankScroll.
     */
    private final void rankingKeyPressed() {
        if (isKeyPressed(KEY_SOFT_RIGHT) || isKeyPressed(KEY_CLEAR)) {
            menuIndex = 3;
            setScreenState(STATE_MENU);
        }
        if (isKeyPressed(KEY_UP) || isKeyPressed(KEY_NUM2)) {
            rankScrollDir = 1;
        }
        if (isKeyPressed(KEY_DOWN) || isKeyPressed(KEY_NUM8)) {
            rankScrollDir = 2;
        }
    }

    /**
     * Up and down wrap menuIndex through the menu labels; 5, fire or soft left runs the selected
     * entry.
     */
    private final void menuKeyPressed() {
        if (!isKeyPressed(KEY_NUM5) && !isKeyPressed(KEY_FIRE) && !isKeyPressed(KEY_SOFT_LEFT)) {
            if (!isKeyPressed(KEY_UP) && !isKeyPressed(KEY_NUM2)) {
                if (isKeyPressed(KEY_DOWN) || isKeyPressed(KEY_NUM8)) {
                    menuIndex++;
                    if (menuIndex == GameResources.menuLabels.length) {
                        menuIndex = 0;
                    }
                }
            } else {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = (byte) (GameResources.menuLabels.length - 1);
                }
            }
        } else {
            selectMenuItem();
        }
    }

    /**
     * Confirming starts the level: startGame for a fresh run or a continued save, startChapter
     * when a run is in progress. Soft right or clear saves and goes to the menu, marking the
     * chapter screen as the place Continue returns to.
     */
    private final void chapterKeyPressed() {
        if (!isKeyPressed(KEY_FIRE) && !isKeyPressed(KEY_NUM5) && !isKeyPressed(KEY_SOFT_LEFT)) {
            if (isKeyPressed(KEY_SOFT_RIGHT) || isKeyPressed(KEY_CLEAR)) {
                GameResources.saveGameState(this);
                fromChapterScreen = true;
                returnToGame = true;
                menuIndex = 1;
                setScreenState(STATE_MENU);
            }
        } else if (!chapterPending) {
            keyDown = false;
            releaseForms();
            startGame();
            keyState = 0;
            setScreenState(STATE_GAME);
        } else {
            startChapter();
            keyState = 0;
            chapterPending = false;
            setScreenState(STATE_GAME);
        }
    }

    /**
     * Turns the device key code into one bit of keyState, adds a game-action bit for keys other
     * than the soft keys, copies the result into keyLatch and calls the handler of the current
     * screen.
     */
    public void keyPressed(int keyCode) {
        // Presses during loading or while input is locked are dropped entirely, including keyDown.
        if (screenState != STATE_LOADING && !inputLocked) {
            keyDown = true;
            // keyState is rebuilt from zero, so it holds only the latest key; a digit mapped to a
            // direction can carry both bits, such as 0x40 and 0x1000 for a 6 that maps to RIGHT.
            keyState = 0;
            switch (keyCode) {
                // The codes -6, -7 and -11 are read as soft left, soft right and clear, bits 17,
                // 18 and 19.
                case -11:
                    keyState |= 0x80000;
                    break;
                case -7:
                    keyState |= 0x40000;
                    break;
                case -6:
                    keyState |= 0x20000;
                    break;
                case Canvas.KEY_POUND:
                    keyState |= 0x10000;
                    break;
                case Canvas.KEY_STAR:
                    keyState |= 0x8000;
                    break;
                case Canvas.KEY_NUM0:
                    keyState |= 1;
                    break;
                case Canvas.KEY_NUM2:
                    keyState |= 4;
                    break;
                case Canvas.KEY_NUM3:
                    keyState |= 8;
                    break;
                case Canvas.KEY_NUM4:
                    keyState |= 0x10;
                    break;
                case Canvas.KEY_NUM5:
                    keyState |= 0x20;
                    break;
                case Canvas.KEY_NUM6:
                    keyState |= 0x40;
                    break;
                case Canvas.KEY_NUM8:
                    keyState |= 0x100;
                    break;
                default:
                    break;
            }
            if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
                switch (getGameAction(keyCode)) {
                    case UP:
                        keyState |= 0x800;
                        break;
                    case LEFT:
                        keyState |= 0x400;
                        break;
                    case RIGHT:
                        keyState |= 0x1000;
                        break;
                    case DOWN:
                        keyState |= 0x2000;
                        break;
                    case FIRE:
                        keyState |= 0x4000;
                        break;
                    default:
                        break;
                }
            }
            // The latch keeps this press visible to the next paint even if the key is released
            // first.
            keyLatch = keyState;
            switch (getScreenState()) {
                case STATE_MENU:
                    menuKeyPressed();
                    break;
                case STATE_GAME:
                    gameKeyPressed();
                    break;
                case STATE_CHAPTER:
                    chapterKeyPressed();
                    break;
                case STATE_RANKING:
                    rankingKeyPressed();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Clears the held key in every screen; in running play it also ends a charge or burst and a
     * held guard.
     */
    public void keyReleased(int keyCode) {
        keyState = 0;
        keyDown = false;
        if (screenState != STATE_LOADING && !inputLocked) {
            if (screenState == STATE_GAME && gameState == 10) {
                if (player.action == GameActor.STATE_BURST) {
                    fireHoldCount = 0;
                    player.mentalStep = 0;
                    holding = false;
                    player.action = 0;
                } else {
                    fireHoldCount = 0;
                    player.mentalStep = 0;
                    holding = false;
                }
                if (player.action == GameActor.STATE_GUARD_HOLD) {
                    defendTimer = 0;
                    player.action = 0;
                } else if (player.action == GameActor.STATE_CHARGE) {
                    fireHoldCount = 0;
                    player.mentalStep = 0;
                    holding = false;
                }
            }
            return;
        }
    }

    /**
     * Loads sprites and images for the current level in stages, repainting the loading bar between
     * stages. Each package is loaded before the images read from it and cleared afterwards to free
     * memory.
     */
    public final void loadResources() {
        loadingPercent = 0;
        repaint();
        serviceRepaints();
        enemySprites = null;
        System.gc();
        // playerData is cleared at the end of this stage, so p.pkg is read again on every call,
        // even though hero sprites are built only the first time.
        if (GameResources.playerData == null) {
            GameResources.playerData = GameResources.loadPackage("/p.pkg", (byte) 0);
        }
        loadingPercent = 10;
        repaint();
        serviceRepaints();
        // Enemy sets are chosen by level: set 0 only for level 4, set 1 for every level but 4, set
        // 2 from level 3 on, set 3 for levels 2 and 4 and set 4 for level 6.
        enemySprites = new ActorSprite[5][5][3];
        if (level == 4) {
            enemySprites[0][0][0] = new ActorSprite("e1w0.png", 16, 51, 0);
            enemySprites[0][1][0] = new ActorSprite("e1w0.png", 16, 51, 0);
            enemySprites[0][1][1] = new ActorSprite("e1w1.png", 13, 51, 0);
            enemySprites[0][1][2] = new ActorSprite("e1w2.png", 14, 52, 0);
            enemySprites[0][2][0] = new ActorSprite("e1w0.png", 16, 51, 0);
            enemySprites[0][3][0] = new ActorSprite("e1h.png", 15, 51, 0);
            enemySprites[0][4][0] = new ActorSprite("e1d.png", 53, 20, 0);
        }
        if (level != 4) {
            enemySprites[1][0][0] = new ActorSprite("e2w2.png", 14, 52, 0);
            enemySprites[1][1][0] = new ActorSprite("e2w0.png", 14, 51, 0);
            enemySprites[1][1][1] = new ActorSprite("e2w1.png", 11, 52, 0);
            enemySprites[1][1][2] = new ActorSprite("e2w2.png", 14, 52, 0);
            enemySprites[1][2][0] = new ActorSprite("e2w2.png", 14, 52, 0);
            enemySprites[1][3][0] = new ActorSprite("e2h.png", 16, 50, 0);
            enemySprites[1][4][0] = new ActorSprite("e2d.png", 57, 17, 0);
        }
        loadingPercent = 20;
        repaint();
        serviceRepaints();
        if (level != 1 && level != 2) {
            enemySprites[2][0][0] = new ActorSprite("e3w0.png", 15, 46, 545);
            enemySprites[2][1][0] = new ActorSprite("e3w0.png", 15, 46, 545);
            enemySprites[2][1][1] = new ActorSprite("e3w1.png", 14, 48, 498);
            enemySprites[2][1][2] = new ActorSprite("e3w2.png", 13, 48, 523);
            enemySprites[2][2][0] = new ActorSprite("e3w0.png", 15, 46, 528);
            enemySprites[2][2][1] = new ActorSprite("e3t.png", 20, 48, 561);
            enemySprites[2][2][2] = new ActorSprite("e3t0.png", 16, 48, 561);
            enemySprites[2][3][0] = new ActorSprite("e3h.png", 13, 46, 534);
            enemySprites[2][4][0] = new ActorSprite("e3d.png", 49, 13, 453);
        }
        if (level == 2 || level == 4) {
            enemySprites[3][0][0] = new ActorSprite("bw0.png", 18, 50, 0);
            enemySprites[3][1][0] = new ActorSprite("bw0.png", 18, 50, 0);
            enemySprites[3][1][1] = new ActorSprite("bw1.png", 17, 48, 0);
            enemySprites[3][1][2] = new ActorSprite("bw2.png", 22, 49, 0);
            enemySprites[3][2][0] = new ActorSprite("bk1.png", 23, 50, 0);
            enemySprites[3][2][1] = new ActorSprite("bk3.png", 28, 55, 0);
            enemySprites[3][2][2] = new ActorSprite("bk0.png", 20, 50, 0);
            enemySprites[3][3][0] = new ActorSprite("bh.png", 22, 52, 0);
            enemySprites[3][4][0] = new ActorSprite("bd.png", 68, 19, 0);
        }
        loadingPercent = 40;
        repaint();
        serviceRepaints();
        if (level == 6) {
            enemySprites[4][0][0] = new ActorSprite("1z.png", 14, 60, 0);
            enemySprites[4][1][0] = new ActorSprite("1w1.png", 20, 50, 0);
            enemySprites[4][1][1] = new ActorSprite("1w2.png", 20, 50, 0);
            enemySprites[4][1][2] = new ActorSprite("1w3.png", 20, 50, 0);
            enemySprites[4][2][0] = new ActorSprite("1k1.png", 19, 66, 0);
            enemySprites[4][2][1] = new ActorSprite("1k2.png", 22, 47, 0);
            enemySprites[4][3][0] = new ActorSprite("1h.png", 30, 47, 0);
            enemySprites[4][4][0] = new ActorSprite("1d.png", 50, 13, 0);
        }
        loadingPercent = 50;
        repaint();
        serviceRepaints();
        // Hero sprites are built only once, so the 60 percent step appears on the first load
        // alone.
        if (heroSprites == null) {
            heroSprites = new ActorSprite[8][4];
            heroSprites[0][0] = new ActorSprite("az.png", 14, 60, 630);
            heroSprites[1][0] = new ActorSprite("aw0.png", 20, 50, 646);
            heroSprites[1][1] = new ActorSprite("aw1.png", 20, 50, 640);
            heroSprites[1][2] = new ActorSprite("aw2.png", 20, 50, 603);
            heroSprites[1][3] = new ActorSprite("aw3.png", 20, 50, 618);
            heroSprites[2][0] = new ActorSprite("ak0.png", 22, 61, 771);
            heroSprites[2][1] = new ActorSprite("ak1.png", 19, 66, 819);
            heroSprites[2][2] = new ActorSprite("ak2.png", 22, 47, 751);
            heroSprites[3][0] = new ActorSprite("ah.png", 30, 47, 647);
            heroSprites[4][0] = new ActorSprite("ad.png", 50, 13, 647);
            heroSprites[5][0] = new ActorSprite("af.png", 14, 51, 613);
            heroSprites[6][0] = new ActorSprite("aj0.png", 23, 44, 668);
            heroSprites[6][1] = new ActorSprite("aj1.png", 17, 94, 648);
            heroSprites[6][2] = new ActorSprite("aj2.png", 13, 57, 729);
            heroSprites[7][0] = new ActorSprite("adz.png", 14, 60, 700);
            loadingPercent = 60;
            repaint();
            serviceRepaints();
        }
        GameResources.playerData = null;
        System.gc();
        loadingPercent = 70;
        repaint();
        serviceRepaints();
        tileImage = null;
        System.gc();
        if (GameResources.monsterData == null) {
            GameResources.monsterData = GameResources.loadPackage("/m.pkg", (byte) 1);
        }
        // Level 5 reuses the level 4 tile image and level 6 uses image 5, matching the map files
        // chosen in startGame and startChapter.
        if (level == 5) {
            tileImage = GameResources.loadImage("/m/4.png");
        } else if (level == 6) {
            tileImage = GameResources.loadImage("/m/5.png");
        } else {
            tileImage = GameResources.loadImage("/m/" + level + ".png");
        }
        GameResources.monsterData = null;
        System.gc();
        // objectData is loaded only when boxImage is null and is cleared again below. Every /o
        // image must therefore be loaded in that same first pass; one first requested on a later
        // call would be read while objectData is null.
        if (boxImage == null) {
            GameResources.objectData = GameResources.loadPackage("/o.pkg", (byte) 2);
        }
        if (boxImage == null) {
            boxImage = GameResources.loadImage("/o/box.png");
        }
        if (sparkSheet == null) {
            sparkSheet = GameResources.loadImage("/o/bao0.png");
        }
        if (flashSheet == null) {
            flashSheet = GameResources.loadImage("/o/bao1.png");
        }
        if (pImage == null) {
            pImage = GameResources.loadImage("/o/p.png");
        }
        if (jImage == null) {
            jImage = GameResources.loadImage("/o/j.png");
        }
        if (fImage == null) {
            fImage = GameResources.loadImage("/o/f.png");
        }
        if (xImage == null) {
            xImage = GameResources.loadImage("/o/x.png");
        }
        if (portraitImage == null) {
            portraitImage = GameResources.loadImage("/o/hd.png");
        }
        loadingPercent = 90;
        repaint();
        serviceRepaints();
        if (hpImage == null) {
            hpImage = GameResources.loadImage("/o/hp.png");
        }
        if (goImage == null) {
            goImage = GameResources.loadImage("/o/g.png");
        }
        if (barImage == null) {
            barImage = GameResources.loadImage("/o/bar.png");
        }
        if (lifeImage == null) {
            lifeImage = GameResources.loadImage("/o/lf.png");
        }
        if (hpLabelImage == null) {
            hpLabelImage = GameResources.loadImage("/o/hh.png");
        }
        if (mpLabelImage == null) {
            mpLabelImage = GameResources.loadImage("/o/mh.png");
        }
        if (hpBarImage == null) {
            hpBarImage = GameResources.loadImage("/o/hb.png");
        }
        if (mpBarImage == null) {
            mpBarImage = GameResources.loadImage("/o/mb.png");
        }
        GameResources.objectData = null;
        System.gc();
        loadingPercent = 100;
        repaint();
        serviceRepaints();
    }

    /**
     * Runs the selected menu entry: 0 new game through name input, 1 continue, 2 help, 3 ranking,
     * 4 about, 5 exit.
     */
    private void selectMenuItem() {
        switch (menuIndex) {
            case 0:
                newGame = true;
                returnToGame = false;
                fromChapterScreen = false;
                setScreenState(STATE_NAME_INPUT);
                break;
            case 1:
                // With a run in progress, Continue returns to play, or to the chapter screen when
                // the menu was opened from there; otherwise it loads the save and shows the
                // chapter screen.
                if (returnToGame) {
                    if (!fromChapterScreen) {
                        releaseForms();
                        gameState = 10;
                        returnToGame = false;
                        keyState = 0;
                        keyDown = false;
                        setScreenState(STATE_GAME);
                        break;
                    }
                    releaseForms();
                    returnToGame = false;
                    keyState = 0;
                    keyDown = false;
                    fromChapterScreen = false;
                    setScreenState(STATE_CHAPTER);
                    break;
                }
                if (GameMidlet.playerName == "") {
                    return;
                }
                newGame = false;
                GameResources.loadGameState(this);
                setScreenState(STATE_CHAPTER);
                break;
            case 2:
                {
                    helpForm = null;
                    helpForm = new Form("\u5e2e\u52a9");
                    helpForm.append(GameResources.introTitles[0] + "\uff1a\n" +
                            GameResources.storyTexts[0] + "\n\n" + GameResources.introTitles[1] +
                            "\uff1a\n" + GameResources.storyTexts[1] + "\n\n" +
                            GameResources.introTitles[2] + "\uff1a\n" + GameResources.storyTexts[2]);
                    helpForm.addCommand(new Command(" ", Command.OK, 1));
                    helpForm.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
                    helpForm.setCommandListener(this);
                    GameMidlet.display.setCurrent(helpForm);
                    break;
                }
            case 3:
                setScreenState(STATE_RANKING);
                repaint();
                serviceRepaints();
                break;
            case 4:
                {
                    aboutForm = null;
                    aboutForm = new Form("\u5173\u4e8e");
                    aboutForm.append("\u661f\u6218\u6b66\u58eb\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709\uff0c\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u662f\u793a\u4f8b\u7f51\u65d7\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c\n\u793a\u4f8b\u7f51 \u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237\u548c\u4e2d\u56fd\u9886\u5148\u76842.5G \u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546\nwww.studio.example \n\u5ba2\u670d\u7535\u8bdd\uff1a\n010-00000000\nservice@studio.\nexample");
                    aboutForm.addCommand(new Command(" ", Command.OK, 1));
                    aboutForm.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
                    aboutForm.setCommandListener(this);
                    GameMidlet.display.setCurrent(aboutForm);
                    break;
                }
            case 5:
                // The frame loop is stopped before the midlet exits.
                stop();
                midlet.exitGame();
                break;
            default:
                break;
        }
    }

    /**
     * Paints the current screen; all screens but play are first cleared, and the Graphics is kept
     * in screen for helpers that draw without a parameter.
     */
    public void paint(Graphics graphics) {
        if (this.screen != graphics) {
            this.screen = graphics;
        }
        if (getScreenState() != STATE_GAME) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            graphics.setColor(16777215);
        }
        switch (getScreenState()) {
            case STATE_LOADING:
                paintLoading(graphics);
                break;
            case STATE_LOGO:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                paintLogo(graphics);
                break;
            case STATE_MENU:
                paintMenu(graphics);
                break;
            case STATE_GAME:
                paintGame(graphics);
                break;
            case STATE_IDLE:
                break;
            case STATE_NAME_INPUT:
                showNameInput(graphics);
                break;
            case STATE_CHAPTER:
                paintChapterTitle(graphics);
                break;
            case STATE_RANKING:
                paintRanking(graphics);
                break;
            default:
                graphics.drawString("\u8bf7\u7a0d\u5019...", 88, 110, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    /**
     * Places the boss of the segment's boss slot from BOSS_SPAWNS into actor slot 1, only when
     * that slot is inactive; otherwise nothing happens.
     */
    public void spawnBoss() {
        int slot = segments[level][segment][4];
        int x = BOSS_SPAWNS[slot][0];
        int y = BOSS_SPAWNS[slot][1];
        byte type = (byte) BOSS_SPAWNS[slot][2];
        int index = 1;
        if (index < actors.length && actors[index].inactive) {
            actors[index].reset(type, x, y);
        }
    }

    /**
     * Places one enemy of the given type in the first inactive slot from 1, 20 pixels outside the
     * left or right edge of the view at y 120 plus randomInt() % 40, and advances spawnCount. Type
     * 0, a full count or no free slot spawns nothing.
     */
    public void spawnEnemy(byte type) {
        int margin = 20;
        if (type != 0 && spawnCount != MAX_SPAWNS) {
            int i = 1;
            while (i < actors.length) {
                if (!actors[i].inactive) {
                    i++;
                    continue;
                }
                // enemies enter from either side of the screen
                if (GameResources.randomInt() % 10 > 3) {
                    actors[i].reset(type, cameraX + GameMidlet.screenWidth + margin, GameResources.randomInt() % 40 + 120);
                } else {
                    actors[i].reset(type, cameraX - margin, GameResources.randomInt() % 40 + 120);
                }
                spawnCount++;
                break;
            }
            return;
        }
    }

    /**
     * Reads a level map stored row by row, one byte per cell, into [column][row]. Each byte is
     * reduced by one so a stored 0 becomes -1, an empty cell. On any exception the array is
     * returned as filled so far.
     */
    private final byte[][] loadMap(String fileName) {
        byte[][] map = new byte[mapWidth / tileWidth][mapHeight / tileHeight];
        InputStream resourceAsStream = "".getClass()
                .getResourceAsStream("/" + fileName);
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            int size;
            // The tutorial file holds 143 bytes, 11 columns of 13 rows; other levels hold 780, 60
            // columns of 13 rows for a 960-pixel map.
            if (level == 1) {
                size = 143;
            } else {
                size = 780;
            }
            byte[] data = new byte[size];
            stream.readFully(data, 0, size);
            stream.close();
            int columns = mapWidth / tileWidth;
            for (int i = 0; i < data.length; i++) {
                map[i % columns][i / columns] = (byte) (data[i] - 1);
            }
            // Row 2 is overwritten with row 3, and row 3 with row 4 except in levels 1 and 6 and
            // from column 46 of level 3.
            for (int i = 0; i < map.length; i++) {
                map[i][2] = map[i][3];
                if ((level != 3 || i < 46) && level != 6 && level != 1) {
                    map[i][3] = map[i][4];
                }
            }
            return map;
        } catch (Exception e1) {}
        return map;
    }

    /**
     * Reads the ten name and score pairs in order from the stored record, then sorts them by
     * ascending score, moving each name with its score.
     */
    public static synchronized void loadRanking() {
        byte[] data = GameResources.accessRecord(true, new byte[]{1}, "record");
        if (data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            try {
                // Fields are read in the exact order saveRanking writes them: a UTF name then an
                // int score, entries 0 to 9.
                rankNames[0] = input.readUTF();
                rankScores[0] = input.readInt();
                rankNames[1] = input.readUTF();
                rankScores[1] = input.readInt();
                rankNames[2] = input.readUTF();
                rankScores[2] = input.readInt();
                rankNames[3] = input.readUTF();
                rankScores[3] = input.readInt();
                rankNames[4] = input.readUTF();
                rankScores[4] = input.readInt();
                rankNames[5] = input.readUTF();
                rankScores[5] = input.readInt();
                rankNames[6] = input.readUTF();
                rankScores[6] = input.readInt();
                rankNames[7] = input.readUTF();
                rankScores[7] = input.readInt();
                rankNames[8] = input.readUTF();
                rankScores[8] = input.readInt();
                rankNames[9] = input.readUTF();
                rankScores[9] = input.readInt();
                stream.close();
                input.close();
            } catch (IOException e1) {}
            // sort ascending; the ranking screen shows the list from the end
            for (int i = 9; i >= 0; i--) {
                for (int j = 0; j < i; j++) {
                    if (rankScores[j] > rankScores[j + 1]) {
                        int scoreValue = rankScores[j + 1];
                        rankScores[j + 1] = rankScores[j];
                        rankScores[j] = scoreValue;
                        String name = rankNames[j + 1];
                        rankNames[j + 1] = rankNames[j];
                        rankNames[j] = name;
                    }
                }
            }
            return;
        }
    }

    /**
     * Drops the forms so the garbage collector can reclaim them before a level loads.
     */
    private void releaseForms() {
        helpForm = null;
        aboutForm = null;
        scoreForm = null;
        optionsForm = null;
        System.gc();
    }

    /**
     * Requests a repaint roughly every FRAME_TIME ms while this thread is still the one in
     * gameThread; repaint only queues a paint, so the wait covers most of each frame.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        while (thread == gameThread) {
            long start = System.currentTimeMillis();
            if (isShown()) {
                repaint();
            }
            try {
                elapsed = System.currentTimeMillis() - start;
                // wait is used instead of sleep so it can run inside the monitor of this canvas;
                // when a frame overruns, the loop only yields.
                if (elapsed < FRAME_TIME) {
                    synchronized (this) {
                        wait(FRAME_TIME - elapsed);
                        continue;
                    }
                }
                Thread.yield();
            } catch (InterruptedException e1) {}
        }
    }

    /**
     * Entering the ranking also resets its scroll and reloads the stored list, so it always shows
     * the latest record.
     */
    public final void setScreenState(byte state) {
        this.screenState = state;
        if (this.screenState == STATE_RANKING) {
            resetRankScroll();
            loadRanking();
        }
    }

    public final void drawDialog(String text, byte speaker, Graphics graphics) {
        drawDialogBox(graphics);
        // The first line with lastSpeaker 0 and speaker 4 flips the offset from 50 to -50, putting
        // the portrait at x 20; the next different speaker moves it to x 120.
        if (this.lastSpeaker != speaker) {
            portraitOffset = 0 - portraitOffset;
            this.lastSpeaker = speaker;
        } else {
            portraitOffset = portraitOffset;
        }
        GameResources.drawImageClipped((speaker - 1) * 30, 0, 30, 38, 70 + portraitOffset, 133, graphics, portraitImage);
        graphics.setColor(16777215);
        graphics.drawString(speakerName(speaker), 88, 147, Graphics.TOP | Graphics.HCENTER);
        wrapText(text, 9);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString((String) lines.elementAt(i), 15, 53 + i * 18, Graphics.TOP | Graphics.LEFT);
        }
        lines.removeAllElements();
    }

    /**
     * Clearing gameThread lets the loop in run stop after its current frame.
     */
    public synchronized void stop() {
        gameThread = null;
    }

    /**
     * Maps dialog speaker numbers to display names; 1 and 2 share a name and 0 or unknown numbers
     * give an empty name.
     */
    private String speakerName(byte speaker) {
        switch (speaker) {
            case 0:
                return "";
            case 1:
            case 2:
                return "\u51ef\u4f0a";
            case 3:
                return "\u5965\u5c3c\u5c14";
            case 4:
                return "\u5854\u739b";
            case 5:
                return "\u62c9\u83f2\u5c14";
            case 6:
                return "\u6d77\u4f26";
            case 7:
                return "\u62c9\u8fbe\u65af";
            case 8:
                return "\u9a6c\u675c\u514b";
            case 9:
                return "\u91d1\u5c5e\u5c06\u519b";
            case 10:
                return "\u767d\u8863\u9a91\u58eb";
            default:
                return "";
        }
    }

    /**
     * Loads the sorted list and puts the new score in place of the first entry below it, which
     * with ascending order is the lowest. With scores 10 to 100, a score of 55 replaces the 10; a
     * score no higher than every entry changes nothing.
     */
    public static synchronized void saveRanking(int newScore, String name) {
        loadRanking();
        for (int i = 0; i < 10; i++) {
            if (rankScores[i] < newScore) {
                rankScores[i] = newScore;
                rankNames[i] = name;
                break;
            }
        }
        // The list is written back in the same order loadRanking reads it; the next load sorts it
        // again.
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeUTF(rankNames[0]);
            output.writeInt(rankScores[0]);
            output.writeUTF(rankNames[1]);
            output.writeInt(rankScores[1]);
            output.writeUTF(rankNames[2]);
            output.writeInt(rankScores[2]);
            output.writeUTF(rankNames[3]);
            output.writeInt(rankScores[3]);
            output.writeUTF(rankNames[4]);
            output.writeInt(rankScores[4]);
            output.writeUTF(rankNames[5]);
            output.writeInt(rankScores[5]);
            output.writeUTF(rankNames[6]);
            output.writeInt(rankScores[6]);
            output.writeUTF(rankNames[7]);
            output.writeInt(rankScores[7]);
            output.writeUTF(rankNames[8]);
            output.writeInt(rankScores[8]);
            output.writeUTF(rankNames[9]);
            output.writeInt(rankScores[9]);
            GameResources.accessRecord(false, stream.toByteArray(), "record");
            output.close();
            stream.close();
        } catch (IOException e1) {}
    }
}
