/*
 * Runs a four-lane rhythm game as a state machine: onStateEnter prepares each numbered state,
 * onStateUpdate advances it once per frame, renderScreen draws it, and onCommand and onBackPressed
 * route soft keys and the back key. Start-up runs through states 0 to 6 (fonts, logo, saved
 * settings, audio, sprites, current chart), menus use states 8 to 14 and 33, and a play runs 15
 * (loading), 18 to 20 (intro), 21 (play), 22 to 26 (ending and high-score save) and 27 to 28
 * (results and credits). During play, processNotes moves chart records into the 200-slot
 * noteBuffer ring, judgeNotes and hitNote judge them against key presses, and drawDanceField draws
 * them. The 54-byte saveData array holds settings and high scores and is written back whenever a
 * menu value changes or a score is beaten. Every play's judgements are also recorded in
 * inputHistory so the in-play menu can replay them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Each overridden hook (onStateEnter, onStateUpdate, onStateExit, renderScreen, onCommand) runs
 * its own switch only when the GameBase version returns false, so the base class can take over any
 * state first.
 */
public final class DanceGameScreen extends GameBase {
    // menu list layout
    /**
     * Set when the current list has more items than fit and needs scrolling
     */
    private boolean listScrollable;
    /**
     * Positioning information for the current list
     */
    private int listX;
    /**
     * listX, listY, listWidth and listHeight form the clip rectangle that drawOptionList draws
     * into; only setListLayout assigns them.
     */
    private int listY;
    private int listWidth;
    private int listHeight;
    /**
     * Row pitch in pixels; the framed-button lists pass lineHeight + 3, which leaves a 3 px gap
     * between buttons.
     */
    private int listItemHeight;
    /**
     * Starts as the list height and loses 16 px, the room for the scroll arrows, once
     * setListLayout finds that the items overflow.
     */
    private int listAvailHeight;
    /**
     * Item height times item count, less the trailing gap (3 px for style 0, one font height for
     * style 1); compared with listAvailHeight to decide scrolling, and used to centre a list that
     * fits.
     */
    private int listContentHeight;
    /**
     * 0 framed buttons, 1 label with value line, 2 centred text; picks the branch in
     * drawOptionList and the trim in setListLayout.
     */
    private int listStyle;
    /**
     * Index of the first item drawn; scrollListToCursor keeps the cursor inside the visible span
     * starting here.
     */
    private int listTopIndex;
    /**
     * An index span rather than a count: drawOptionList draws items listTopIndex through
     * listTopIndex + listVisibleCount inclusive, so a value of 1 shows two rows.
     */
    private int listVisibleCount;

    // save data (2: volume, 4: key layout, 7: song, 9: background theme, 10..53: high scores)
    private byte[] saveData = new byte[54];
    /**
     * Theme labels shown in the song-select list, indexed by saveData[9] in the same order as
     * bannerImageNames.
     */
    private String[] themeNames = new String[3];

    // fonts
    private CachedTextRenderer fontSmall = new CachedTextRenderer();
    /**
     * fontInfo (bold medium) and fontTitle (large) wrap system fonts loaded in state 0; fontSmall
     * (small plain) only draws strings[9] into the cache before play.
     */
    private CachedTextRenderer fontInfo = new CachedTextRenderer();
    private CachedTextRenderer fontTitle = new CachedTextRenderer();
    /**
     * Bitmap font loaded from font_extended.png and font_extended.dat in state 0, with lowerCase
     * set first; it draws almost every menu, result and credits text.
     */
    private CachedTextRenderer fontMain = new CachedTextRenderer();

    /**
     * Set once the credits background has been loaded
     */
    private boolean creditsInitialized;
    /**
     * State start time for fading or chaining states (see now())
     */
    private long stateStartTime;

    // song
    /**
     * Current song data for note data
     */
    private byte[] songData = new byte[1024];
    /**
     * Next position in song data to read from
     */
    private int songOffset;
    /**
     * Active notes on the screen
     */
    private int[][] noteBuffer = new int[200][10];
    /**
     * Arrow speed in 16.16 fixed point, in pixels per millisecond, since drawDanceField divides by
     * 65536. initSong sets it to 8978432 (137 × 65536) over the adjusted tempo, so an arrow covers
     * 137 px in that many milliseconds.
     */
    private int pixelsPerTick;
    /**
     * Song time unit in ms, read from chart bytes 31 and 32 and multiplied by 10; every note is
     * judged one songTempo after its chart time.
     */
    private int songTempo;
    /**
     * Time after a note's judge time (or hold tail time) before processNotes frees its slot; it is
     * 33/137 of the adjusted tempo.
     */
    private int noteLeadTime;
    /**
     * Each unit takes a fifth of songTempo off the adjusted tempo and adds the same amount to a
     * note's display time; at 0 the chart timing is used as read.
     */
    private int speedIndex;
    /**
     * Time that song started in ms (see now())
     */
    private long songStartTime;
    /**
     * Current song time in ms
     */
    private int songTime;
    /**
     * Time at which the end of the song data was reached
     */
    private long lastBeatTime;
    /**
     * Number of notes in the chart for the current difficulty
     */
    private int chartNoteCount;
    /**
     * Current index to place new notes in noteBuffer
     */
    private int noteWriteIndex;
    /**
     * Index of current difficulty
     */
    private int difficulty;
    /**
     * Sets whether there are still notes to be read from the song data
     */
    private boolean songPlaying;

    // pattern replay
    private int[] inputHistory = new int[400];
    /**
     * True while recorded judgements replace key input in judgeNotes; hitNote and the hold checks
     * end it once every recorded step has matched.
     */
    private boolean patternReplay;
    /**
     * Number of recorded steps minus one, so -1 means nothing is recorded; recordPatternStep
     * raises it for every record.
     */
    private int patternLastIndex;
    /**
     * Counts successful matchPatternStep comparisons during a replay; the remaining count drawn by
     * drawReplayPanel is patternTotal minus this.
     */
    private int patternMatchCount;
    /**
     * Reset to false at the start of each slot in the hold loop, then set when that slot is the
     * tracked hold, which picks the non-counting comparison of the recorded hold result.
     */
    private boolean holdActive;
    /**
     * Number of steps to replay, fixed to patternLastIndex + 1 when playback begins.
     */
    private int patternTotal;

    /**
     * Theme background, 176 × 137, drawn behind the dance field and the credits; the theme option
     * sets it to null so that loadBackground reloads the new theme.
     */
    private Image backgroundImage;
    /**
     * Splash logo, held only between states 1 and 2.
     */
    private Image logoImage;
    /**
     * High score for the current song
     */
    private int highScore;
    /**
     * Scrolling position of the song title in the song select menu
     */
    private int marqueeOffset;
    /**
     * Top of the bottom line in state 9 where the song title scrolls.
     */
    private int infoBarY;
    /**
     * Becomes 1 on the fourth of the four poses, which swaps sprites[7] for sprites[8] at (7, 31)
     * on the field.
     */
    private int playerPose;

    // judging
    private int noteOffset;
    /**
     * Signed milliseconds from now to the chosen note's judge time: positive means the key came
     * early, negative means late.
     */
    private int closestOffset;
    /**
     * -1 when no note in the lane lies within 300 ms of now.
     */
    private int closestNoteIndex;
    /**
     * Absolute value of the best offset so far, starting at 65535 so the first note in the window
     * always wins.
     */
    private int closestDistance;
    /**
     * Judge feedback - [0] = judgement, [1] = remaining frames
     */
    private int[] judgeFlash = new int[2];
    /**
     * noteBuffer slot of the hold being tracked in judgeNotes, or -1 after it ends; its recorded
     * hold result sits at inputHistory[this + 200].
     */
    private int holdNoteIndex;
    /**
     * Feedback per lane - [0] = judgement, [1] = remaining frames, [2] = hold state
     */
    private int[][] laneFeedback = new int[4][3];
    /**
     * Counters for the number of times each judgement was acquired
     */
    private int[] judgeCounts = new int[7];
    /**
     * Current run of judgement 0 and 1 hits; any judgement 2, 3 or 4 resets it to 0.
     */
    private int combo;
    /**
     * Longest combo of the play, shown as three digits on the results page.
     */
    private int maxCombo;
    /**
     * Capped at 999,999,999 in addScore so its nine result digits always suffice.
     */
    private int score;
    /**
     * Grade 0 (best) to 6 set by computeRank; picks sprites[22 + rank] on the results page and 0
     * to 2 can unlock the credits.
     */
    private int rankIndex;
    /**
     * Starts at 1 in resetGame and rises by 15 each time addScore runs.
     */
    private int scoreSteps;
    /**
     * Multiplier used by the next addScore; taken from comboWeights after each 0 or 1 hit and
     * reset to 1 by judgements 2 to 4.
     */
    private int comboWeight;
    /**
     * 1 while nothing but judgements 0 and 1 occurred; a 2 raises it to 2, a 3 to at least 3, a 4
     * sets 4.
     */
    private int fullComboState;
    /**
     * Energy gauge - [0] = bar width, [1] = level, [2] = partial steps
     */
    private int[] gaugeState = new int[3];
    /**
     * Indexed like allImageNames: for example sprites[9] is game_powerbar.png, sprites[15]
     * game_trans.png and sprites[22] to sprites[28] the seven grade images.
     */
    private Image[] sprites = new Image[33];
    /**
     * -1 while playing, 0 failed (gauge emptied), 1 cleared, 3 cleared with grade 0 to 2 without
     * auto play, which leads from the results to the credits.
     */
    private int gameResult;
    /**
     * On the results screen, whether retry is selected instead of returning to the menu
     */
    private boolean retrySelected;
    /**
     * Frames drawn so far; wraps to 0 past 1,000,000 and is set to 0 before the results so their
     * timings (a row every 4 frames, a page flip every 42) count from there.
     */
    private int frameCounter;
    /**
     * Every entry is filled with -100 in state 17 before each play.
     */
    private int[][] hitEffects = new int[30][4];
    /**
     * y range used for clipping arrows to the dance field
     */
    private int clipTop;
    /**
     * clipTop and clipBottom come from arrowClipRanges by the arrow option when play starts.
     */
    private int clipBottom;
    /**
     * Results screen page (0: statistics, 1: grade and score)
     */
    private int resultsPage;
    /**
     * Left edge of the stat label boxes: half the box width and 12 px more left of centre, leaving
     * room for the three count digits on the right.
     */
    private int resultsX;
    /**
     * gradeX centres the max-combo label and its digits; gradeY places the grade frame below that
     * line.
     */
    private int gradeX;
    private int gradeY;
    /**
     * y of the first credits line; drops by 1 on every frame the credits are drawn.
     */
    private int creditsScroll;
    /**
     * Set when the last credits line has scrolled out or the skip soft key is used; state 28 then
     * returns to state 4.
     */
    private boolean creditsDone;
    /**
     * Widest label of the current list plus 8 px, from measureOptionWidth; gives the framed-button
     * width and the cursor arrow positions.
     */
    private int maxLabelWidth;
    /**
     * Menu line height: bitmap font height plus 8, set in state 0.
     */
    private int lineHeight;
    /**
     * Widest stat label plus 4; only ever grows, so it keeps the widest width seen since start-up.
     */
    private int maxStatWidth;
    /**
     * Height of each stat label box: font height plus 6, with a 1 px gap between boxes.
     */
    private int statRowHeight;
    /**
     * Subtracted from elapsed play time to get chart time; set to -250 in state 0.
     */
    private int timingOffset;
    /**
     * True from start-up until the title screen first appears; drawProgressBar then shows the
     * start-up text and state 4 keeps the start-up progress total.
     */
    private boolean introShowing;
    /**
     * Filled by getCachedSize with {width, height}; textWidth and textHeight copy it before
     * centring.
     */
    private int[] textSize = new int[2];
    private int textWidth;
    private int textHeight;
    /**
     * The 11 song files followed by two effect files at indices 11 and 12, handed with musicFlags
     * to loadAudio; playSong(11) plays when a difficulty is picked and playSong(12) on the results
     * screen.
     */
    private String[] musicList = new String[13];
    private byte[] musicFlags = new byte[13];
    /**
     * Chart resource names for the 11 songs, read by loadSong with currentSong as index.
     */
    private String[] chartList = new String[11];
    /**
     * Copy of saveData[7] made by loadSong; selects the chart and the high-score bytes.
     */
    private int currentSong;
    /**
     * Lowercased song title from the chart; shown in the song-select list and scrolled by
     * drawMarquee in state 9.
     */
    private StringBuffer songTitleBuffer = new StringBuffer();

    // progress
    private int progressTotal;
    /**
     * drawProgressBar fills progressDone / progressTotal of the bar.
     */
    private int progressDone;
    /**
     * Position in the image list being loaded one entry per frame in states 4, 16 and 26.
     */
    private int loadIndex;

    // dance field placement
    private int offsetX;
    /**
     * offsetX, offsetY, gameWidth and gameHeight place the dance field, at most 176 × 180 and
     * centred; setupCanvas translates by the offsets.
     */
    private int offsetY;
    private int gameWidth;
    private int gameHeight;
    /**
     * Uppercase copy of strings[27], made in state 0 and drawn before the score digits on the
     * results page.
     */
    private String scoreLabel;

    /**
     * Key masks - 0: select, 1: up, 2: down, 3: left, 4: right
     */
    public static final int[] keyMasks = {65568, 4100, 33024, 8208, 16448};
    /**
     * Key flag to name table ([1] < 0: digit -([1] + 1), else string index)
     */
    public static final int[][] flagTable = {{1, -1}, {2, -2}, {4, -3}, {8, -4}, {16, -5}, {32, -6}, {64, -7},
            {128, -8}, {256, -9}, {512, -10}, {4096, 81}, {8192, 83}, {16384, 84}, {32768, 82}, {65536, 85}};
    /**
     * Identity map from judgement index to the code stored in inputHistory.
     */
    public static final int[] judgementCodes = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Points awarded for each judgement
     */
    public static final int[] judgeScores = {20000, 15000, 10000, 0, 0, 0};
    /**
     * Weight for combo counts 0 to 12, looked up after the combo is incremented; combos of 13 or
     * more use 17 instead of indexing past the end.
     */
    public static final int[] comboWeights = {1, 5, 5, 5, 6, 7, 8, 9, 10, 13, 13, 13, 17};
    /**
     * Key bits per lane, readable through flagTable: lane 0 is key 4, lane 1 key 8, lane 2 key 2
     * and lane 3 key 6.
     */
    public static final int[] laneKeyMasks = {16, 256, 4, 64};
    /**
     * Chart resource per song, indexed by saveData[7]; same order as musicFileNames.
     */
    public static final String[] chartFileNames = {"ddr.asi", "break.asi", "candy.asi", "a.asi", "graduation.asi",
            "max300.asi", "loveloveshine.asi", "dynamiterave.asi", "silenthill.asi", "makeajam.asi",
            "thinkyabetterd.asi"};
    /**
     * MIDI file per song, copied into musicList by the constructor so the song index doubles as
     * the playSong index.
     */
    public static final String[] musicFileNames = {"ddr.mid", "break.mid", "candy.mid", "a.mid", "graduation.mid",
            "max300.mid", "loveloveshine.mid", "dynamiterave.mid", "silenthill.mid", "makeajam.mid",
            "thinkyabetterd.mid"};
    /**
     * Theme backgrounds, indexed by saveData[9] in the same order as themeNames.
     */
    public static final String[] bannerImageNames = {"breakdown.png", "candy.png", "ddr.png"};
    /**
     * Two menu images loaded in state 4, which ends once loadIndex reaches 2.
     */
    public static final String[] loadingImageNames = {"common.png", "title.png"};
    /**
     * 21 names loaded one per frame in state 16, ending at loadIndex 21; arrows0_deco.png appears
     * twice, and loadSprite skips the second because the slot is already filled.
     */
    public static final String[] gameImageNames = {"title.png", "common.png", "arrows0_0.png", "arrows0_1.png",
            "arrows0_deco.png", "arrows1_0.png", "arrows1_1.png", "arrows1_miss.png", "game_empty0.png",
            "game_empty1.png", "game_powerbar.png", "game_topborder_powerbar.png", "game_topborder_powerbar_left.png",
            "game_topborder_powerbar_right.png", "game_topborder_right.png", "game_topborder_top.png",
            "game_trans.png", "arrows0_deco.png", "arrows0_naga.png", "arrows1_naga.png", "game_bottomborder.png"};
    /**
     * 11 names loaded in state 26, the last one triggering the results screen.
     */
    public static final String[] resultImageNames = {"grade_aaa.png", "grade_aa.png", "grade_a.png", "grade_b.png",
            "grade_c.png", "grade_d.png", "grade_e.png", "results_combo.png", "results_grade.png",
            "results_results.png", "results_score.png"};
    /**
     * Master list of 33 names: a name's index here is its slot in sprites, and loadSprite finds
     * that slot by searching this array.
     */
    public static final String[] allImageNames = {"title.png", "common.png", "arrows0_0.png", "arrows0_1.png",
            "arrows1_0.png", "arrows1_1.png", "arrows1_miss.png", "game_empty0.png", "game_empty1.png",
            "game_powerbar.png", "game_topborder_powerbar.png", "game_topborder_powerbar_left.png",
            "game_topborder_powerbar_right.png", "game_topborder_right.png", "game_topborder_top.png",
            "game_trans.png", "arrows0_deco.png", "arrows0_naga.png", "arrows1_naga.png", "game_bottomborder.png",
            "game_score.png", "game_combo.png", "grade_aaa.png", "grade_aa.png", "grade_a.png", "grade_b.png",
            "grade_c.png", "grade_d.png", "grade_e.png", "results_combo.png", "results_grade.png",
            "results_results.png", "results_score.png"};
    /**
     * {clipTop, clipBottom} for each arrow option value saveData[4]; the last pair has zero
     * height, so no arrow rows fall inside it.
     */
    private static final int[][] arrowClipRanges = {{29, 166}, {97, 166}, {29, 97}, {29, 29}};
    /**
     * Arrow sprite frames per lane: x, y offset, source x, source y, width, height, sprite index
     */
    private static final int[][][] spriteFrames = {
            {{8, 0, 0, 30, 28, 28, 3}, {8, 0, 0, 0, 28, 28, 2}, {6, -1, 0, 1, 30, 30, 4},
                    {7, 0, 0, 31, 30, 30, 5}, {7, 0, 0, 30, 28, 28, 6}, {19, 11, 74, 1, 6, 5, 16},
                    {12, 11, 74, 8, 6, 5, 16}, {3, 3, 0, 0, 15, 21, 16}},
            {{38, 0, 29, 29, 28, 28, 3}, {38, 0, 29, 0, 28, 28, 2}, {37, -1, 31, 0, 30, 30, 4},
                    {38, 0, 31, 0, 30, 30, 5}, {38, 0, 29, 29, 28, 28, 6}, {11, 3, 81, 29, 5, 6, 16},
                    {11, 10, 81, 8, 5, 6, 16}, {3, 11, 15, 0, 21, 14, 16}},
            {{68, 0, 0, 0, 28, 28, 3}, {68, 0, 57, 0, 28, 28, 2}, {67, -1, 61, 0, 30, 30, 4},
                    {68, 0, 61, 0, 30, 30, 5}, {68, 0, 0, 0, 28, 28, 6}, {11, 19, 87, 1, 5, 6, 16},
                    {11, 12, 87, 8, 5, 6, 16}, {3, 3, 37, 0, 21, 14, 16}},
            {{98, 0, 28, 0, 28, 28, 3}, {98, 0, 85, 0, 28, 28, 2}, {97, -1, 91, 1, 30, 30, 4},
                    {98, 1, 91, 1, 30, 30, 5}, {98, 0, 28, 1, 28, 28, 6}, {3, 12, 93, 1, 6, 5, 16},
                    {10, 12, 93, 8, 6, 5, 16}, {11, 4, 59, 0, 14, 21, 16}}};
    /**
     * Hold note body sprites per lane and hold state: x offset, unused, source x, sprite index
     */
    private static final int[][][] holdBodySprites = {{{1, -1, 0, 17}, {1, -1, 0, 18}, {0, -1, 114, 17}},
            {{0, -1, 28, 17}, {0, -1, 28, 18}, {0, -1, 142, 17}},
            {{0, -1, 56, 17}, {0, -1, 56, 18}, {0, -1, 113, 18}},
            {{0, -1, 85, 17}, {0, -1, 85, 18}, {0, -1, 142, 18}}};
    /**
     * x of each lane's hold result text drawn by drawDanceField.
     */
    private static final int[] laneX = {9, 41, 72, 104};
    /**
     * Judgement text: x, y, text color, outline color
     */
    private static final int[][] judgeTextStyles = {{36, 92, 16776960, 6697779}, {46, 92, 6736998, 26112},
            {53, 92, 65535, 3381708}, {58, 92, 16737996, 13382502}, {52, 92, 16750899, 13382451},
            {0, 88, 16764057, 13382451}, {0, 88, 16724787, 6697830}};
    /**
     * Three glyph sets (result counts, max combo, score) of 11 entries each, read as {-, -, source
     * x, source y, width, height}; entry 10 is drawn wherever the remaining value is zero, so
     * leading zeros use their own glyph.
     */
    private static final int[][][] digitSprites;
    /**
     * x added to the grade image position per grade, on top of screenWidth / 2 - 32.
     */
    private static final int[] rankSpriteOffsets;
    /**
     * Source region {-, -, x, y, width, height} per grade, cut from sprites[22 + grade].
     */
    private static final int[][] rankSprites;

    static {
        int[][] altDigitSprites = {{-1, -1, 0, 0, 6, 10}, {-1, -1, 7, 0, 4, 10}, {-1, -1, 12, 0, 6, 10},
                {-1, -1, 19, 0, 7, 10}, {-1, -1, 27, 0, 6, 10}, {-1, -1, 34, 0, 6, 10}, {-1, -1, 41, 0, 6, 10},
                {-1, -1, 48, 0, 5, 10}, {-1, -1, 54, 0, 6, 10}, {-1, -1, 61, 0, 7, 10}};
        digitSprites = new int[][][]{{{-1, -1, 66, 0, 6, 10}, {-1, -1, 7, 0, 4, 10}, {-1, -1, 12, 0, 6, 10},
                {-1, -1, 19, 0, 5, 10}, {-1, -1, 25, 0, 6, 10}, {-1, -1, 32, 0, 5, 10}, {-1, -1, 38, 0, 6, 10},
                {-1, -1, 45, 0, 6, 10}, {-1, -1, 52, 0, 6, 10}, {-1, -1, 59, 0, 6, 10}, {-1, -1, 0, 0, 6, 10}},
                {{-1, -1, 0, 0, 11, 24}, {-1, -1, 12, 0, 7, 24}, {-1, -1, 20, 0, 11, 24}, {-1, -1, 32, 0, 12, 24},
                {-1, -1, 45, 0, 12, 24}, {-1, -1, 57, 0, 12, 24}, {-1, -1, 69, 0, 11, 24}, {-1, -1, 80, 0, 12, 24},
                {-1, -1, 92, 0, 11, 24}, {-1, -1, 103, 0, 12, 24}, {-1, -1, 115, 0, 11, 24}},
                {{-1, -1, 92, 0, 9, 13}, {-1, -1, 9, 0, 5, 13}, {-1, -1, 15, 0, 8, 13}, {-1, -1, 24, 0, 9, 13},
                {-1, -1, 34, 0, 10, 13}, {-1, -1, 45, 0, 8, 13}, {-1, -1, 54, 0, 8, 13}, {-1, -1, 63, 0, 8, 13},
                {-1, -1, 72, 0, 9, 13}, {-1, -1, 82, 0, 9, 13}, {-1, -1, 0, 0, 8, 13}}};
        rankSpriteOffsets = new int[]{5, 5, 11, 11, 11, 11, 11};
        rankSprites = new int[][]{{-1, -1, 0, 0, 52, 31}, {-1, -1, 0, 0, 50, 31}, {-1, -1, 0, 0, 42, 31},
                {-1, -1, 0, 0, 42, 31}, {-1, -1, 0, 0, 42, 31}, {-1, -1, 0, 0, 42, 31}, {-1, -1, 0, 0, 42, 31}};
    }

    /**
     * Recomputes screen and dance field dimensions
     */
    public final void updateLayout() {
        // The soft-key bar, when present, is taken off the usable height. The field is capped at
        // 176 × 180 and centred: with no bar on a 240 × 320 screen, offsetX is 32 and offsetY is
        // 70.
        screenWidth = getWidth();
        if (softKeyBar != null) {
            screenHeight = getHeight() - softKeyBar.getHeight();
        } else {
            screenHeight = getHeight();
        }
        viewX = 0;
        viewY = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        gameWidth = Math.min(screenWidth, 176);
        gameHeight = Math.min(screenHeight, 180);
        offsetX = (screenWidth - gameWidth) / 2;
        offsetY = (screenHeight - gameHeight) / 2;
        redrawRequested = true;
    }

    public DanceGameScreen(DDRMIDlet m) {
        super(m);
        // Capacity is reserved up front for the help and about texts and for the title, which is
        // built from 30 chart bytes.
        textBuffer.ensureCapacity(2048);
        songTitleBuffer.ensureCapacity(40);
        themeNames[0] = "breakdown";
        themeNames[1] = "candy";
        themeNames[2] = "ddr";
        int index;
        for (index = 0; index < 11; index++) {
            chartList[index] = chartFileNames[index];
            musicList[index] = musicFileNames[index];
            musicFlags[index] = 0;
        }
        // The two effect files follow the 11 songs at musicList indices 11 and 12. chartList holds
        // only the songs.
        musicFlags[index] = 0;
        musicList[index++] = "se_1.mid";
        musicFlags[index] = 0;
        musicList[index] = "se_2.mid";
    }

    /**
     * Wall-clock milliseconds; every stored start time and the play clock use this source.
     */
    public static final long now() {
        return System.currentTimeMillis();
    }

    /**
     * Returns whether more than the given duration has passed since the given time (see now())
     */
    private boolean hasElapsed(long lastTime, int duration) {
        // Strictly greater, so exactly duration ms after lastTime still returns false.
        if (now() - lastTime > duration) {
            return true;
        }
        return false;
    }

    /**
     * Executed when a new state is entered
     */
    public final boolean onStateEnter() {
        // Each case prepares the state just entered; changeState(..., true) in case 0 chains
        // straight into the logo state once the fonts exist.
        if (!super.onStateEnter()) {
            switch (state) {
                case 0:
                    timingOffset = -250;
                    introShowing = true;
                    scoreLabel = strings[27].toUpperCase();
                    fontSmall.loadFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    fontTitle.loadFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    fontInfo.loadFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    fontMain.lowerCase = true;
                    fontMain.loadImage("font_extended.png");
                    fontMain.loadFromPath("font_extended.dat");
                    // Menu rows take the font height plus 8 px; the button lists add 3 more as the
                    // item pitch in setListLayout.
                    lineHeight = fontMain.getHeight() + 6 + 2;
                    changeState(1, true);
                    break;
                case 1:
                    // Logo shows for 1.5 s, timed from here by onStateUpdate.
                    stateStartTime = now();
                    logoImage = loadImage("k_logo.png");
                    break;
                case 2:
                    // The logo is dropped and collection requested before saved data and audio are
                    // loaded.
                    logoImage = null;
                    System.gc();
                    break;
                case 4:
                    setMenu(13, 13);
                    if (!introShowing) {
                        // At start-up the total of 5 set after the logo still holds: one step each
                        // in states 2, 3 and 5 plus the two images here. Later visits count 3: two
                        // images and the chart.
                        setProgressTotal(3);
                    }
                    // Releasing every sprite drops game and results images, so only the two menu
                    // images are loaded again.
                    releaseAllSprites();
                    loadIndex = 0;
                    break;
                case 6:
                    // Title screen; it stops any music and ends start-up mode, which changes later
                    // loading text and totals.
                    stopSound();
                    setMenu(2, 13);
                    introShowing = false;
                    break;
                case 7:
                    // Entered from onBackPressed; stopAll halts everything and frameCounter does
                    // not advance while here.
                    setMenu(1, 13);
                    stopAll();
                    break;
                case 8:
                case 14: {
                    // State 8 is the main menu and state 14 the menu opened during play; they
                    // share items 40 and 41, and each item id indexes strings.
                    setMenu(0, 13);
                    cursorIndex = 0;
                    itemCount = 0;
                    if (state == 14) {
                        stopSound();
                        menuItems[itemCount++] = 44;
                    } else {
                        menuItems[itemCount++] = 38;
                        menuItems[itemCount++] = 39;
                    }
                    menuItems[itemCount++] = 40;
                    menuItems[itemCount++] = 41;
                    if (state == 14) {
                        menuItems[itemCount++] = 45;
                    } else {
                        menuItems[itemCount++] = 42;
                        menuItems[itemCount++] = 43;
                    }
                    // Measured before the layout because the button box width depends on
                    // maxLabelWidth.
                    measureOptionWidth();
                    int width;
                    int height;
                    int top;
                    // During play the box is 90 px tall and centred in the field, drawn in field
                    // coordinates after setupCanvas; otherwise it fills the screen under the two
                    // title lines.
                    if (state == 14) {
                        width = gameWidth;
                        height = 90;
                        top = gameHeight / 2 - 45;
                    } else {
                        width = screenWidth;
                        height = screenHeight - (12 + fontMain.getHeight() * 2) - 1;
                        top = 12 + fontMain.getHeight() * 2 + 1;
                    }
                    // Button width plus room for a 13 px cursor arrow and its gap on each side.
                    int boxWidth = maxLabelWidth + 26 + 4;
                    setListLayout(width / 2 - boxWidth / 2, top, boxWidth, height, lineHeight + 3, 0);
                    break;
                }
                case 9:
                    setMenu(0, 13);
                    cursorIndex = 0;
                    itemCount = 0;
                    // Items 68 to 70 must stay first, because activateMenuItem uses cursorIndex
                    // directly as the difficulty.
                    menuItems[itemCount++] = 68;
                    menuItems[itemCount++] = 69;
                    menuItems[itemCount++] = 70;
                    menuItems[itemCount++] = 46;
                    // The list starts below the banner and heading at y 99 and leaves one font
                    // line at the bottom for the title marquee; style 2 draws plain centred text.
                    setListLayout(0, 99 + fontMain.getHeight() + 2, screenWidth,
                            screenHeight - (99 + fontMain.getHeight() + 2 + fontMain.getHeight()), fontMain.getHeight(), 2);
                    // The marquee line sits on the last font height of the screen.
                    infoBarY = screenHeight - fontMain.getHeight();
                    // The title starts centered; drawMarquee then moves it 2 px left per frame.
                    marqueeOffset = screenWidth / 2 - fontMain.getStringWidth(songTitleBuffer.toString()) / 2;
                    break;
                case 10:
                    setMenu(0, 13);
                    cursorIndex = 0;
                    itemCount = 0;
                    // Song select: 65 cycles the song, 66 the theme, 46 goes back.
                    menuItems[itemCount++] = 65;
                    menuItems[itemCount++] = 66;
                    menuItems[itemCount++] = 46;
                    // Starts under the header, whose height is the rendered font height plus 22;
                    // the height leaves the 21 px footer and the info line above it, and each item
                    // takes 2.5 font heights for a label line and a value line.
                    setListLayout(1, fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4, screenWidth - 2,
                            screenHeight - (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 21
                                    - (fontMain.getHeight() + 1),
                            fontMain.getHeight() * 2 + fontMain.getHeight() / 2, 1);
                    break;
                case 11:
                    setMenu(0, 13);
                    cursorIndex = 0;
                    itemCount = 0;
                    // Options: 48 cycles the arrow option, 50 the volume, 46 goes back.
                    menuItems[itemCount++] = 48;
                    menuItems[itemCount++] = 50;
                    menuItems[itemCount++] = 46;
                    setListLayout(1, fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4, screenWidth - 2,
                            screenHeight - (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 21
                                    - (fontMain.getHeight() + 1),
                            fontMain.getHeight() * 2 + fontMain.getHeight() / 2, 1);
                    break;
                case 12:
                    setMenu(1, 13);
                    // Help text: fixed strings with each lane's key names appended by
                    // appendFlagNames, in lane order 2, 0, 3, 1.
                    textBuffer.setLength(0);
                    textBuffer.append(strings[75]);
                    textBuffer.append(strings[76]);
                    textBuffer.append(strings[77]);
                    appendFlagNames(textBuffer, laneKeyMasks[2]);
                    textBuffer.append(strings[78]);
                    appendFlagNames(textBuffer, laneKeyMasks[0]);
                    textBuffer.append(strings[79]);
                    appendFlagNames(textBuffer, laneKeyMasks[3]);
                    textBuffer.append(strings[80]);
                    appendFlagNames(textBuffer, laneKeyMasks[1]);
                    // Wrapped to the area between header and info line with 2 px margins on each
                    // side.
                    showText(textBuffer.toString(), fontMain, screenWidth - 4,
                            screenHeight - (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4
                                    + (fontMain.getHeight() + 1) + 21) - 4);
                    textScroll = -1;
                    break;
                case 13:
                    setMenu(1, 13);
                    textBuffer.setLength(0);
                    // About text built from fixed pieces, a version number and two strings
                    // entries.
                    textBuffer.append("dance dance").append(" ").append("revolution").append(strings[72]).append(1)
                            .append(".").append(5).append(".").append(3).append("\n\n").append("\u00a9 1998 2006")
                            .append(" ").append("acme").append(strings[73]);
                    showText(textBuffer.toString(), fontMain, screenWidth - 4,
                            screenHeight - (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4
                                    + (fontMain.getHeight() + 1) + 21) - 4);
                    textScroll = -1;
                    break;
                case 15:
                    // Game loading counts 23 steps: background (1) in state 15, 21 images in state
                    // 16 and the reset (1) in state 17.
                    setMenu(13, 13);
                    setProgressTotal(23);
                    loadIndex = 0;
                    break;
                case 18:
                case 19:
                case 20:
                    // States 18 to 20 are timed intro steps, each measured from this start time.
                    stateStartTime = now();
                    break;
                case 21:
                    // The arrow clip range follows the arrow option; initSong then reads the chart
                    // and starts the music.
                    clipTop = arrowClipRanges[saveData[4]][0];
                    clipBottom = arrowClipRanges[saveData[4]][1];
                    setMenu(5, 13);
                    initSong();
                    break;
                case 22:
                    // computeRank runs here so the grade is ready before the results load.
                    stopSound();
                    setMenu(13, 13);
                    stateStartTime = now();
                    computeRank();
                    break;
                case 23:
                case 24:
                    stateStartTime = now();
                    break;
                case 27:
                    // The stat label boxes are as wide as the widest of strings[20] to strings[26]
                    // plus 4.
                    statRowHeight = fontMain.getHeight() + 6;
                    for (int i = 0; i < 7; i++) {
                        if (maxStatWidth < fontMain.getStringWidth(strings[20 + i]) + 4) {
                            maxStatWidth = fontMain.getStringWidth(strings[20 + i]) + 4;
                        }
                    }
                    resultsX = screenWidth / 2 - maxStatWidth / 2 - 12;
                    gradeX = screenWidth / 2 - fontMain.getCasedWidth(strings[28]) / 2 - 19 - 2;
                    // Below the header and the max-combo line, whose height is the larger of the
                    // rendered font height + 2 and 24, the height of the combo digits.
                    gradeY = fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4 + 4
                            + (fontMain.getRenderedHeight() + 2 > 24 ? fontMain.getRenderedHeight() + 2 : 24) + 1;
                    break;
                case 28:
                    // The background is loaded once per credits visit; the results screen clears
                    // creditsInitialized before coming here. Scrolling starts with the first line
                    // at the bottom of the 137 px tall centred box.
                    if (!creditsInitialized) {
                        creditsInitialized = true;
                        releaseAllSprites();
                        loadBackground();
                        creditsScroll = (screenHeight - 137) / 2 + 137;
                    }
                    creditsDone = false;
                    // Credits text gets a 1 px black shadow; onStateExit sets the shadow offset
                    // back to 0.
                    fontMain.setShadowColor(0);
                    fontMain.moveShadow(1, 1);
                    fontMain.setColor(-6503911);
                    // The selected song plays during the credits.
                    playSong(saveData[7], true);
                    setMenu(1, 13);
                    break;
                case 33:
                    setMenu(0, 13);
                    cursorIndex = 0;
                    itemCount = 0;
                    // Exit prompt: 137 and 138 both leave through state -9, with strings[139]
                    // wrapped above the list.
                    menuItems[itemCount++] = 137;
                    menuItems[itemCount++] = 138;
                    showText(strings[139], fontMain, screenWidth, screenHeight / 2 - fontMain.getHeight());
                    setListLayout(0, screenHeight / 2, screenWidth, screenHeight / 2, lineHeight + 3, 0);
                    measureOptionWidth();
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Executed when the current state is to be updated
     */
    public final boolean onStateUpdate() {
        // frameCounter advances in every state but 7, so animations and results timing hold still
        // there.
        if (!super.onStateUpdate()) {
            if (state != 7) {
                frameCounter++;
            }
            // follow the music's own start time while it is audible
            if (state == 21 && saveData[2] > 0) {
                // Only a positive music start time replaces the start recorded by initSong; at
                // volume 0 the wall-clock start is kept.
                long startTime = musicStartTime;
                if (startTime > 0L) {
                    songStartTime = startTime;
                }
            }
            switch (state) {
                case 1:
                    // After the logo the start-up bar is set to 5 steps.
                    if (hasElapsed(stateStartTime, 1500)) {
                        setProgressTotal(5);
                        changeState(2, true);
                    }
                    break;
                case 2:
                    // defaults, overwritten by the stored data
                    saveData[3] = 0;
                    saveData[6] = 0;
                    saveData[8] = 0;
                    // Volume 7 is the top of the 0 to 7 scale, which setVolume turns into 100
                    // percent.
                    saveData[2] = 7;
                    saveData[4] = 0;
                    saveData[7] = 0;
                    saveData[9] = 0;
                    for (int i = 10; i < 54; i++) {
                        saveData[i] = 0;
                    }
                    // Read into the defaults just set, then the bar advances one step.
                    loadData(saveData, 54);
                    advanceStep();
                    changeState(3, true);
                    break;
                case 3:
                    loadAudio(musicList, musicFlags);
                    // Levels map to percent by × 100 / 7 with truncation: level 3 gives 42.
                    setVolume(saveData[2] * 100 / 7);
                    advanceStep();
                    changeState(4, true);
                    break;
                case 4:
                    // One image per frame, so the bar advances between loads.
                    loadSprite(loadingImageNames[loadIndex]);
                    advanceStep();
                    loadIndex++;
                    if (loadIndex == 2) {
                        changeState(5, true);
                    }
                    break;
                case 5:
                    // Loads the selected chart so its title and high score are ready for the
                    // menus.
                    loadSong();
                    advanceStep();
                    changeState(6, true);
                    break;
                case 6:
                    // Key bit 32 is key 5 in flagTable (also part of the select mask); it opens
                    // the main menu.
                    if (wasPressed(32)) {
                        pushState(8);
                    }
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 14:
                    // Up and down move the cursor through pollScroll and then re-scroll the list;
                    // select, left and right all go to activateMenuItem, where left and right only
                    // cycle value items.
                    pollScroll(keyMasks[1], keyMasks[2]);
                    if (wasPressed(keyMasks[1]) || wasPressed(keyMasks[2])) {
                        scrollListToCursor();
                    } else if (wasPressed(keyMasks[0]) || wasPressed(keyMasks[3]) || wasPressed(keyMasks[4])) {
                        activateMenuItem();
                    }
                    break;
                case 12:
                case 13:
                    if (isDown(keyMasks[1])) {
                        // Held up or down keeps scrolling the text every frame.
                        scrollTextUp();
                    } else if (isDown(keyMasks[2])) {
                        scrollTextDown();
                    }
                    break;
                case 15:
                    // The background is read first; all sprites are then released so state 16
                    // loads the 21 game images fresh.
                    loadBackground();
                    advanceStep();
                    releaseAllSprites();
                    changeState(16, true);
                    break;
                case 16:
                    loadSprite(gameImageNames[loadIndex]);
                    advanceStep();
                    loadIndex++;
                    if (loadIndex == 21) {
                        changeState(17, true);
                    }
                    break;
                case 17:
                    stopSound();
                    // Resets statistics and replay state before the intro.
                    resetGame();
                    for (int i = 0; i < 30; i++) {
                        for (int j = 0; j < 4; j++) {
                            hitEffects[i][j] = -100;
                        }
                    }
                    resetPatternState();
                    advanceStep();
                    changeState(18, true);
                    break;
                case 18:
                    // Intro timing: 2.5 s of sliding curtain, then 2 s each for the two title
                    // texts.
                    if (hasElapsed(stateStartTime, 2500)) {
                        changeState(19, true);
                    }
                    break;
                case 19:
                    if (hasElapsed(stateStartTime, 2000)) {
                        changeState(20, true);
                    }
                    break;
                case 20:
                    if (hasElapsed(stateStartTime, 2000)) {
                        changeState(21, true);
                    }
                    break;
                case 21:
                    // Chart time is elapsed time minus timingOffset. With timingOffset -250, chart
                    // time runs 250 ms ahead of the clock.
                    songTime = (int) (now() - songStartTime);
                    songTime -= timingOffset;
                    // processNotes adds at most one due note and expires old ones before this
                    // frame's keys are judged.
                    processNotes();
                    judgeNotes();
                    // A clear is marked one songTempo after the end marker was read, since every
                    // note is judged songTempo after its chart time.
                    if (!songPlaying && lastBeatTime + songTempo < now()) {
                        gameResult = 1;
                    }
                    // An empty gauge ends the play at once as a failure, even when the song is
                    // already over.
                    if (gaugeState[1] == 0) {
                        stopSound();
                        gameResult = 0;
                        changeState(22, true);
                    }
                    // Three seconds after a clear the ending transition starts.
                    if (!songPlaying && lastBeatTime + songTempo + 3000L < now()) {
                        changeState(22, true);
                        stopSound();
                    }
                    break;
                case 22:
                    // After 2 s of the ending slide, state 24 shows the result text; a failure
                    // then shows state 23 and returns through state 4, a clear goes on to 25.
                    if (hasElapsed(stateStartTime, 2000)) {
                        changeState(24, true);
                    }
                    break;
                case 23:
                case 24:
                    if (hasElapsed(stateStartTime, 2000)) {
                        if (state == 23) {
                            changeState(4, true);
                            break;
                        }
                        if (gameResult == 0) {
                            changeState(23, true);
                            break;
                        }
                        changeState(25, true);
                    }
                    break;
                case 25:
                    releaseAllSprites();
                    // Auto play never sets a high score. The score is stored big-endian in four
                    // bytes at 10 + song × 4: song 2 uses bytes 18 to 21 and song 10, the last,
                    // ends at byte 53.
                    if (score > highScore && !autoPlay) {
                        highScore = score;
                        saveData[10 + saveData[7] * 4] = (byte) (0xff & highScore >> 24);
                        saveData[10 + saveData[7] * 4 + 1] = (byte) (0xff & highScore >> 16);
                        saveData[10 + saveData[7] * 4 + 2] = (byte) (0xff & highScore >> 8);
                        saveData[10 + saveData[7] * 4 + 3] = (byte) (0xff & highScore);
                        saveData(saveData, 54);
                    }
                    setProgressTotal(11);
                    loadIndex = 0;
                    changeState(26, true);
                    break;
                case 26:
                    loadSprite(resultImageNames[loadIndex]);
                    advanceStep();
                    loadIndex++;
                    // resultImageNames has 11 entries, matching setProgressTotal(11).
                    if (loadIndex == 11) {
                        stateStartTime = now();
                        retrySelected = true;
                        frameCounter = 0;
                        resultsPage = 0;
                        // frameCounter restarts here, so all result timings count from the first
                        // results frame.
                        playSong(12, false);
                        changeState(27, true);
                    }
                    break;
                case 27:
                    // Input opens after frame 84, when the retry prompt is first drawn, and stays
                    // closed in a credits run (gameResult 3); left and right toggle retry against
                    // menu.
                    if (frameCounter > 84 && gameResult != 3) {
                        if (!wasPressed(keyMasks[3]) && !wasPressed(keyMasks[4])) {
                            if (wasPressed(keyMasks[0])) {
                                if (retrySelected) {
                                    changeState(15, true);
                                } else {
                                    changeState(4, true);
                                }
                            }
                        } else {
                            retrySelected = !retrySelected;
                            stateDirty = true;
                        }
                    }
                    // Pages flip at frames 42, 84 and 126, so at frame 130 page 1 is showing and a
                    // credits run moves on.
                    if (frameCounter >= 130 && resultsPage > 0 && gameResult == 3) {
                        creditsInitialized = false;
                        changeState(28, true);
                    }
                    // Toggles between the statistics page and the grade page every 42 frames.
                    if (frameCounter % 42 == 0) {
                        resultsPage = resultsPage == 0 ? resultsPage + 1 : 0;
                        redrawRequested = true;
                    }
                    break;
                case 28:
                    // Set by the last credits line scrolling out or by the skip soft key.
                    if (creditsDone) {
                        stopSound();
                        changeState(4, true);
                    }
                    break;
                case 33:
                    pollScroll(keyMasks[1], keyMasks[2]);
                    if (wasPressed(keyMasks[1]) || wasPressed(keyMasks[2])) {
                        scrollListToCursor();
                    } else if (wasPressed(keyMasks[0])) {
                        activateMenuItem();
                    }
                    break;
                default:
                    break;
            }
            // Keeps the counter from growing without bound; the results timings are unaffected
            // because they reset it first.
            if (frameCounter > 1000000) {
                frameCounter = 0;
            }
        }
        return true;
    }

    /**
     * Executed when the current state is about to exit
     */
    public final boolean onStateExit() {
        // Leaving help or about frees the wrapped text; leaving the credits sets the shadow offset
        // back to 0 while keeping the colours.
        if (!super.onStateExit()) {
            switch (state) {
                case 12:
                case 13:
                    clearText();
                    break;
                case 28:
                    fontMain.setShadowColor(0);
                    fontMain.moveShadow(0, 0);
                    fontMain.setColor(-6503911);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Draws the output to the given painters
     */
    public final boolean renderScreen(ClipPainter c, ClipPainter p) {
        // Margins around the view are painted black on c before the base class and the state draw
        // onto p.
        if (fullRedraw) {
            // pillarbox
            c.setColor(0);
            c.fillRect(-viewX, -viewY, getWidth(), viewY);
            c.fillRect(-viewX, viewHeight, getWidth(), screenHeight - (viewY + viewHeight));
            c.fillRect(-viewX, 0, viewX, viewHeight);
            c.fillRect(viewWidth, 0, viewX + 1, viewHeight);
        }
        if (!super.renderScreen(c, p)) {
            if (fullRedraw) {
                p.setColor(-16777216);
                // A full redraw starts from black; partial redraws only repaint what changed.
                p.fillRect(0, 0, screenWidth, screenHeight);
            }
            switch (state) {
                case 1:
                    if (fullRedraw) {
                        p.setColor(-1);
                        p.fillRect(0, 0, screenWidth, screenHeight);
                        // Anchor 20 is TOP | LEFT, so the logo's top-left corner is placed to
                        // centre it.
                        p.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2,
                                screenHeight / 2 - logoImage.getHeight() / 2, 20);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 25:
                case 26:
                    // Loading states only show the progress bar and its text.
                    drawProgressBar(p);
                    break;
                case 6:
                    if (fullRedraw) {
                        drawTopBanner(p);
                        fontMain.color = -1;
                        fontMain.drawString(p, strings[37], screenWidth / 2, 109, 17);
                        int textTop = 109 + fontMain.getHeight();
                        // The two fixed lines are centred in the space below the prompt line.
                        int offset = textTop + ((screenHeight - textTop) / 2 - fontMain.getHeight());
                        fontMain.drawString(p, "\u00a9 1998 2006", screenWidth / 2, offset, 17);
                        fontMain.drawString(p, "acme", screenWidth / 2, offset + fontMain.getHeight(), 17);
                    }
                    break;
                case 7:
                    if (fullRedraw) {
                        fontTitle.color = -6503911;
                        fontTitle.drawString(p, strings[34], screenWidth / 2,
                                screenHeight / 2 - fontTitle.getHeight() / 2, 17);
                    }
                    break;
                case 8:
                case 14:
                    if (state == 14) {
                        // The in-play menu is drawn in field coordinates over the frozen field.
                        if (fullRedraw || partialRedraw) {
                            setupCanvas(p);
                        }
                        if (fullRedraw) {
                            drawDanceField(p);
                            p.setColor(-16777216);
                            // Black box with a 1 px border behind the list, centred in the field.
                            p.fillRect(gameWidth / 2 - listWidth / 2, gameHeight / 2 - listHeight / 2 - 1, listWidth,
                                    listHeight + 1);
                            p.setColor(-6503911);
                            p.drawRect(gameWidth / 2 - listWidth / 2, gameHeight / 2 - listHeight / 2 - 1, listWidth,
                                    listHeight + 1);
                        }
                    } else if (fullRedraw) {
                        fontMain.color = -6503911;
                        fontMain.drawString(p, "dance dance", screenWidth / 2, 12, 17);
                        fontMain.drawString(p, "revolution", screenWidth / 2, 12 + fontMain.getHeight(), 17);
                    }
                    // Only the list changes on partial redraws, so nothing more is drawn without
                    // one.
                    if (!fullRedraw && !partialRedraw) {
                        break;
                    }
                    drawOptionList(p);
                    if (state == 14) {
                        restoreCanvas(p);
                    }
                    break;
                case 9:
                    if (fullRedraw) {
                        drawTopBanner(p);
                        fontMain.drawString(p, strings[67], screenWidth / 2, 99, 17);
                    }
                    if (fullRedraw || partialRedraw) {
                        drawOptionList(p);
                    }
                    // The marquee strip is cleared and redrawn every frame, outside the redraw
                    // checks, so the title keeps moving.
                    fontMain.color = -6503911;
                    p.setColor(-16777216);
                    p.fillRect(0, infoBarY, screenWidth, fontMain.getHeight());
                    drawMarquee(p, songTitleBuffer.toString(), screenWidth, 0, infoBarY);
                    break;
                case 10:
                case 11: {
                    if (!fullRedraw && !partialRedraw) {
                        break;
                    }
                    if (fullRedraw) {
                        drawListBackground(p, 0, 0, screenWidth, screenHeight);
                        if (state == 11) {
                            fontMain.drawCachedString(p, strings[47], 34,
                                    (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 2 - 2 - 2
                                            - (fontMain.getRenderedHeight() + 2) / 2
                                            - fontMain.getRenderedHeight() / 2 - 1,
                                    6394390, 6394390, 13355565, 1, 20);
                        } else {
                            fontMain.drawCachedString(p, strings[64], 34,
                                    (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 2 - 2 - 2
                                            - (fontMain.getRenderedHeight() + 2) / 2
                                            - fontMain.getRenderedHeight() / 2 - 1,
                                    6394390, 6394390, 13355565, 1, 20);
                        }
                    }
                    drawOptionList(p);
                    // The info line describes the item under the cursor and is drawn only when
                    // there is text for it.
                    textBuffer.setLength(0);
                    int item = menuItems[cursorIndex];
                    if (item == 48) {
                        textBuffer.append(strings[57 + saveData[4]]);
                    } else if (item == 50) {
                        textBuffer.append(strings[62]);
                    } else if (item == 65) {
                        textBuffer.append(strings[27].toLowerCase()).append(" ");
                        // High score as nine zero-padded digits.
                        appendPadded(textBuffer, highScore, 9);
                    } else if (item == 46) {
                        textBuffer.append(strings[63]);
                    }
                    if (textBuffer.length() > 0) {
                        p.setColor(-14337279);
                        p.fillRect(0, screenHeight - 21 - (fontMain.getHeight() + 1), screenWidth,
                                fontMain.getHeight() + 1);
                        fontMain.color = -6503911;
                        fontMain.drawString(p, textBuffer.toString(), screenWidth / 2,
                                screenHeight - 21 - fontMain.getHeight(), 17);
                    }
                    break;
                }
                case 12:
                case 13:
                    if (fullRedraw) {
                        drawListBackground(p, 0, 0, screenWidth, screenHeight);
                        if (state == 13) {
                            fontMain.drawCachedString(p, strings[71], 34,
                                    (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 2 - 2 - 2
                                            - (fontMain.getRenderedHeight() + 2) / 2
                                            - fontMain.getRenderedHeight() / 2 - 1,
                                    823597, 823597, 13355565, 1, 20);
                        } else {
                            fontMain.drawCachedString(p, strings[74], 34,
                                    (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 2 - 2 - 2
                                            - (fontMain.getRenderedHeight() + 2) / 2
                                            - fontMain.getRenderedHeight() / 2 - 1,
                                    823597, 823597, 13355565, 1, 20);
                        }
                    }
                    if (!fullRedraw && !textChanged) {
                        break;
                    }
                    // On a scroll-only change just the text area is repainted with the background
                    // before the text.
                    if (!fullRedraw) {
                        drawListBackground(p, 2, fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4 + 2,
                                screenWidth - 4,
                                screenHeight - (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4
                                        + (fontMain.getHeight() + 1) + 21) - 4);
                    }
                    drawText(p, 2, fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4 + 2);
                    break;
                case 15:
                case 16:
                case 17:
                    if (state == 17) {
                        // The last loading frame draws all in-game texts once, before the intro.
                        cacheGameTexts(p);
                    }
                    if (fullRedraw) {
                        drawTopBanner(p);
                    }
                    drawProgressBar(p);
                    break;
                case 18: {
                    setupCanvas(p);
                    // Every slide frame forces a full field draw. The 12 px rows alternate: an
                    // even row's edge moves right across the field over 2000 ms, an odd row's edge
                    // moves left, each staggered by slideOffset mode 0.
                    fullRedraw = true;
                    drawDanceField(p);
                    int rows = gameHeight / 12 + 1;
                    int startX = gameWidth / 2 + gameWidth;
                    for (int i = 0; i < rows; i++) {
                        if (i % 2 == 0) {
                            // At elapsed 0 an even row's edge is at x -51 with black filling the
                            // row; at 2000 ms it reaches 1.5 × gameWidth (264 for a 176 px field),
                            // past the field.
                            drawSlideSprite(p, (int) ((startX + 51) * (frameTime - stateStartTime) / 2000L)
                                    - slideOffset(i * 12, i, 0), i * 12, 0, 0);
                        } else {
                            drawSlideSprite(p, startX - (int) (startX * (frameTime - stateStartTime) / 2000L)
                                    + slideOffset(i * 12, i, 0) - gameWidth / 2, i * 12, 1, 0);
                        }
                    }
                    restoreCanvas(p);
                    break;
                }
                case 19:
                    setupCanvas(p);
                    drawDanceField(p);
                    // Title text centred in the field, drawn over the live field each frame.
                    fontTitle.drawCachedString(p, strings[1], gameWidth / 2 - fontTitle.getStringWidth(strings[1]) / 2,
                            gameHeight / 2, -3539792, -14091046, 6770841, 2, 20);
                    restoreCanvas(p);
                    break;
                case 20:
                    setupCanvas(p);
                    drawDanceField(p);
                    fontTitle.drawCachedString(p, strings[2], gameWidth / 2 - fontTitle.getStringWidth(strings[2]) / 2,
                            gameHeight / 2, -246355, -363639, 4465297, 2, 20);
                    restoreCanvas(p);
                    break;
                case 21:
                    // Play draws only the field; all motion comes from noteBuffer and the gauge.
                    setupCanvas(p);
                    drawDanceField(p);
                    restoreCanvas(p);
                    break;
                case 22: {
                    setupCanvas(p);
                    if (fullRedraw) {
                        drawDanceField(p);
                    }
                    p.setColor(-16777216);
                    int mode;
                    int frame;
                    // A failure uses mode 2 (straight edges) and band 1 of the transition sprite;
                    // a clear uses mode 1 (a V shape) and band 0.
                    if (gameResult == 0) {
                        mode = 2;
                        frame = 1;
                    } else {
                        mode = 1;
                        frame = 0;
                    }
                    int rows = gameHeight / 12 + 1;
                    for (int i = 0; i < rows; i++) {
                        if (i % 2 == 0) {
                            drawSlideSprite(p, (int) ((gameWidth + 51) * (frameTime - stateStartTime) / 2000L)
                                    - slideOffset(i * 12, i, mode), i * 12, 1, frame);
                        } else {
                            // Odd rows move the other way: the edge starts at gameWidth + 51 and
                            // drops by the same distance over 2000 ms.
                            int travel = gameWidth + 51;
                            int elapsed = (int) (frameTime - stateStartTime);
                            int shift = slideOffset(i * 12, i, mode) - gameWidth / 2;
                            drawSlideSprite(p, travel - travel * elapsed / 2000 + shift, i * 12, 0, frame);
                        }
                    }
                    restoreCanvas(p);
                    break;
                }
                case 23:
                    if (fullRedraw) {
                        p.setClipRect(0, 0, screenWidth, screenHeight);
                        // Clipped to the full screen while the centred text is drawn.
                        fontTitle.drawCachedString(p, strings[5], screenWidth / 2,
                                screenHeight / 2 - fontTitle.getHeight() / 2, -1593867, -12509338, 3355494, 1, 17);
                        p.popClip();
                    }
                    break;
                case 24:
                    if (fullRedraw) {
                        p.setClipRect(0, 0, screenWidth, screenHeight);
                        if (gameResult == 0) {
                            fontTitle.drawCachedString(p, strings[3], screenWidth / 2,
                                    screenHeight / 2 - fontTitle.getHeight() / 2, -4261426, -14060571, 6697881, 1, 17);
                        } else {
                            fontTitle.drawCachedString(p, strings[4], screenWidth / 2,
                                    screenHeight / 2 - fontTitle.getHeight() / 2, -4261426, -14060571, 6697779, 1, 17);
                        }
                        p.popClip();
                    }
                    break;
                case 27: {
                    if (fullRedraw) {
                        drawListBackground(p, 0, 0, screenWidth, screenHeight);
                        fontMain.drawCachedString(p, strings[29], 34,
                                (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 2 - 2 - 2
                                        - (fontMain.getRenderedHeight() + 2) / 2 - fontMain.getRenderedHeight() / 2 - 1,
                                362092, 362092, 9815855, 1, 20);
                    }
                    if (resultsPage == 0) {
                        if (fullRedraw) {
                            // Seven white label boxes, one per judgement, spaced statRowHeight + 1
                            // apart under the header.
                            for (int i = 0; i < 7; i++) {
                                int rowY = 1 + (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4)
                                        + i * (statRowHeight + 1);
                                p.setColor(16777215);
                                p.fillRect(resultsX, rowY, maxStatWidth, statRowHeight);
                                fontMain.color = -6503911;
                                fontMain.drawString(p, strings[20 + i], resultsX + maxStatWidth / 2,
                                        1 + (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) + 3 + 1
                                                + i * (statRowHeight + 1), 17);
                            }
                        }
                        if (frameCounter >= 0) {
                            int frame;
                            // one row of counts appears every 4 frames
                            for (int i = 0; i < 7 && (frame = 4 * i) <= frameCounter; i++) {
                                int val = judgeCounts[i];
                                // A row is drawn on the exact frame it appears; afterwards it is
                                // only repainted on full redraws, so each partial frame draws at
                                // most one new row.
                                if (frame == frameCounter || fullRedraw && frameCounter > frame) {
                                    // Three digits right to left; once the remaining value is
                                    // zero, glyph 10 replaces the digit: 7 draws as glyphs 10, 10,
                                    // 7 and a count of 0 as three glyph 10s.
                                    for (int j = 2; j >= 0; j--) {
                                        int digit = val % 10;
                                        if (val == 0) {
                                            digit = 10;
                                        }
                                        drawImageRegion(p, sprites[31], resultsX + maxStatWidth + 2 + j * 8,
                                                1 + (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4)
                                                        + i * (statRowHeight + 1),
                                                digitSprites[0][digit][2], digitSprites[0][digit][3],
                                                digitSprites[0][digit][4], digitSprites[0][digit][5]);
                                        val /= 10;
                                    }
                                }
                            }
                        }
                    } else {
                        if (fullRedraw) {
                            fontMain.drawCachedString(p, strings[28], gradeX,
                                    fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4 + 4, 0, 0, 7843338, 1, 20);
                            // Grade frame 64 × 45 centred under the max-combo line, with the score
                            // label below it.
                            drawImageRegion(p, sprites[30], screenWidth / 2 - 32, gradeY, 0, 0, 64, 45);
                            fontInfo.drawCachedString(p, scoreLabel,
                                    screenWidth / 2 - fontInfo.getStringWidth(strings[27]) / 2 - 49 - 2,
                                    gradeY + 45 + 4, 0, 0, 7843338, 2, 20);
                        }
                        // Max combo appears at frame 50, the grade at 60 and the score at 70, each
                        // repainted later only on full redraws.
                        if (frameCounter == 50 || fullRedraw && frameCounter > 50) {
                            int val = maxCombo;
                            for (int j = 2; j >= 0; j--) {
                                int digit = val % 10;
                                if (val == 0) {
                                    digit = 10;
                                }
                                drawImageRegion(p, sprites[29],
                                        gradeX + fontMain.getCasedWidth(strings[28]) + 2 + 2 + 13 * j,
                                        fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4 + 4,
                                        digitSprites[1][digit][2], digitSprites[1][digit][3],
                                        digitSprites[1][digit][4], digitSprites[1][digit][5]);
                                val /= 10;
                            }
                        }
                        if (frameCounter == 60 || fullRedraw && frameCounter > 60) {
                            int rank = rankIndex;
                            drawImageRegion(p, sprites[22 + rank], screenWidth / 2 - 32 + rankSpriteOffsets[rank],
                                    gradeY + 4, rankSprites[rank][2], rankSprites[rank][3], rankSprites[rank][4],
                                    rankSprites[rank][5]);
                        }
                        if (frameCounter > 70 && fullRedraw || frameCounter == 70) {
                            int val = score;
                            // Nine score digits 11 px apart after the score label; the cap in
                            // addScore keeps the score within nine digits.
                            for (int j = 8; j >= 0; j--) {
                                int digit = val % 10;
                                if (val == 0) {
                                    digit = 10;
                                }
                                drawImageRegion(p, sprites[32],
                                        screenWidth / 2 - fontInfo.getStringWidth(strings[27]) / 2 - 49 - 2
                                                + fontInfo.getStringWidth(scoreLabel) + 2 + 2 + j * 11,
                                        gradeY + 45 + 4, digitSprites[2][digit][2], digitSprites[2][digit][3],
                                        digitSprites[2][digit][4], digitSprites[2][digit][5]);
                                val /= 10;
                            }
                        }
                    }
                    // The retry prompt is drawn on frame 84, or on a later redraw, and never in a
                    // credits run.
                    if (frameCounter != 84 && (!fullRedraw && !partialRedraw || frameCounter <= 84)
                            || gameResult == 3) {
                        break;
                    }
                    setMenu(0, 13);
                    textBuffer.setLength(0);
                    textBuffer.append(strings[30]).append(" ");
                    int labelWidth = fontMain.getCasedWidth(textBuffer.toString());
                    int optionWidth = fontMain.getCasedWidth(strings[31]);
                    // The label and strings[31] are centred together; the selected choice is then
                    // overdrawn in white.
                    int x = screenWidth / 2 - (labelWidth + optionWidth) / 2;
                    fontMain.drawCachedString(p, strings[30], x, screenHeight - 21 + 2, 16777215, 16777215, 5933312,
                            1, 20);
                    fontMain.drawCachedString(p, strings[31], x + labelWidth, screenHeight - 21 + 2, 0, 0, 5933312, 1,
                            20);
                    // Retry highlights strings[32] at the start of strings[31]; otherwise
                    // strings[33] is highlighted after the width of strings[32] plus a slash.
                    if (retrySelected) {
                        fontMain.drawCachedString(p, strings[32], x + labelWidth, screenHeight - 21 + 2, 16777215,
                                16777215, 5933312, 1, 20);
                        break;
                    }
                    textBuffer.setLength(0);
                    textBuffer.append(strings[32]).append("/");
                    fontMain.drawCachedString(p, strings[33],
                            x + labelWidth + fontMain.getCasedWidth(textBuffer.toString()), screenHeight - 21 + 2,
                            16777215, 16777215, 5933312, 1, 20);
                    break;
                }
                case 28: {
                    // Credits are clipped to a centred 176 × 137 box that matches the background
                    // image.
                    p.setClipRect((screenWidth - 176) / 2, (screenHeight - 137) / 2, 176, 137);
                    if (fullRedraw) {
                        drawImageRegion(p, backgroundImage, (screenWidth - 176) / 2, (screenHeight - 137) / 2, 0, 0,
                                176, 137);
                    }
                    // One pixel of scroll per drawn frame.
                    creditsScroll--;
                    int creditsX = (screenWidth - 176) / 2 + 1;
                    if (creditsX < 0) {
                        creditsX = 0;
                    }
                    for (int i = 0; i < 27; i++) {
                        // 27 lines from strings[90] on, 20 px apart; only those overlapping the
                        // box are drawn.
                        int y = creditsScroll + i * 20;
                        if (y > (screenHeight - 137) / 2 - fontMain.getRenderedHeight() - 1 - 1
                                && y < (screenHeight - 137) / 2 + 137) {
                            if (!fullRedraw) {
                                // restore the background behind the line before redrawing it
                                drawImageRegion(p, backgroundImage, creditsX, y + 1,
                                        creditsX - (screenWidth - 176) / 2, y - (screenHeight - 137) / 2 + 1,
                                        fontMain.getCasedWidth(strings[90 + i]) + 2, fontMain.getRenderedHeight() + 2);
                            }
                            fontMain.drawCasedString(p, strings[90 + i], creditsX, y, 20);
                        }
                        // Done once the last line's bottom has passed above the top of the box.
                        if (i == 26 && y + fontMain.getHeight() < (screenHeight - 137) / 2) {
                            creditsDone = true;
                        }
                    }
                    p.popClip();
                    break;
                }
                case 33:
                    if (fullRedraw) {
                        // The prompt text is centred vertically in the top half, above the list.
                        drawText(p, 0, (screenHeight - wrappedTextHeight) / 2 - fontMain.getHeight());
                    }
                    if (!fullRedraw && !partialRedraw) {
                        break;
                    }
                    drawOptionList(p);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Translates and clips the painter to the dance field
     */
    private void setupCanvas(ClipPainter p) {
        // Pairs with restoreCanvas: the clip pushed here is popped there, so every setupCanvas
        // needs a matching restoreCanvas.
        p.translate(offsetX, offsetY);
        p.setClipRect(0, 0, gameWidth, gameHeight);
    }

    /**
     * Removes the dance field clip and translation (see setupCanvas)
     */
    private void restoreCanvas(ClipPainter p) {
        // Undoes the painter's whole current translation, not only the one set in setupCanvas.
        p.popClip();
        p.translate(-p.offsetX, -p.offsetY);
    }

    /**
     * Called when the current menu receives a command
     */
    public final boolean onCommand() {
        // Soft-key labels are matched by reference against the current menu's menuLabels row; each
        // state checks the column for the keys its setMenu call offers.
        if (!super.onCommand()) {
            switch (state) {
                case 6:
                    if (pendingCommand.getLabel() == menuLabels[menuIndex][2]) {
                        pushState(33);
                    }
                    break;
                case 7:
                    if (pendingCommand.getLabel() == menuLabels[menuIndex][1]) {
                        setMenu(13, 13);
                        popState();
                    }
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 14:
                case 33:
                    if (pendingCommand.getLabel() == menuLabels[menuIndex][0]) {
                        activateMenuItem();
                    }
                    break;
                case 12:
                case 13:
                    if (pendingCommand.getLabel() == menuLabels[menuIndex][1]) {
                        popState();
                    }
                    break;
                case 21:
                    if (pendingCommand.getLabel() == menuLabels[menuIndex][5]) {
                        changeState(14, true);
                    }
                    break;
                case 27:
                    if (pendingCommand.getLabel() == menuLabels[menuIndex][0]) {
                        // Same choice as the select key in onStateUpdate: retry reloads the game,
                        // otherwise back to the main menu.
                        if (retrySelected) {
                            changeState(15, true);
                            break;
                        }
                        changeState(4, true);
                    }
                    break;
                case 28:
                    if (pendingCommand.getLabel() == menuLabels[menuIndex][1]) {
                        // Skips the rest of the credits; state 28 reacts on its next update.
                        creditsDone = true;
                    }
                    break;
                default:
                    break;
            }
            // Cleared so the same command is handled only once.
            pendingCommand = null;
            pendingItem = null;
        }
        return true;
    }

    public final void onBackPressed() {
        // Ignored in state -2, state 7, the in-play menu (14) and the exit prompt (33). During
        // play it stops everything and opens the in-play menu; elsewhere it pushes state 7, whose
        // back soft key pops it.
        if (state != -2 && state != 14 && state != 7 && state != 33) {
            stopAll();
            if (state == 21) {
                changeState(14, true);
                return;
            }
            pushState(7);
        }
    }

    /**
     * Prepares the progress bar to count from 0 to total
     */
    private void setProgressTotal(int total) {
        // Must run before drawProgressBar, which divides by progressTotal.
        progressTotal = total;
        progressDone = 0;
        stateDirty = true;
    }

    /**
     * Advances the progress bar
     */
    private void advanceStep() {
        // Steps past progressTotal would draw the fill beyond the outline; each loading sequence
        // calls this exactly as many times as its total.
        progressDone++;
        stateDirty = true;
    }

    /**
     * Draws the progress bar and associated text
     */
    private void drawProgressBar(ClipPainter p) {
        if (fullRedraw || partialRedraw) {
            if (fullRedraw) {
                // Start-up mode shows the fixed title lines and strings[35]; later loads show the
                // banner and strings[36].
                if (introShowing) {
                    fontMain.color = -1;
                    fontMain.drawString(p, "dance dance", screenWidth / 2, 12, 17);
                    fontMain.drawString(p, "revolution", screenWidth / 2, 12 + fontMain.getHeight(), 17);
                    fontMain.drawString(p, "\u00a9 1998 2006", screenWidth / 2, 12 + fontMain.getHeight() * 3, 17);
                    fontMain.drawString(p, "acme", screenWidth / 2, 12 + fontMain.getHeight() * 4, 17);
                    fontMain.color = -1;
                    fontMain.drawString(p, strings[35], screenWidth / 2, screenHeight - 20 - fontMain.getHeight() * 2,
                            17);
                } else {
                    drawTopBanner(p);
                    fontMain.color = -1;
                    fontMain.drawString(p, strings[36], screenWidth / 2, screenHeight - 20 - fontMain.getHeight() * 2,
                            17);
                }
            }
            // progressTotal must already be set by setProgressTotal. Example: 3 of 5 steps on a
            // 176-pixel screen gives 60% of 156 = 93, minus 1 = 92 px of fill.
            int percent = progressDone * 100 / progressTotal;
            p.setColor(-1);
            // The outline runs from x 9 and spans screenWidth - 20; the fill is inset by 1 px.
            p.drawRect(9, screenHeight - 20, screenWidth - 20, 10);
            p.setColor(-6502888);
            p.fillRect(10, screenHeight - 20 + 1, (screenWidth - 20) * percent / 100 - 1, 9);
        }
    }

    /**
     * Executed when the selected menu item is activated or changed
     */
    public final void activateMenuItem() {
        // Called for select, left, right and the select soft key. Action items act only when
        // neither left nor right was pressed, so those keys only cycle value items.
        int item = menuItems[cursorIndex];
        if (item == 38) {
            if (!wasPressed(keyMasks[3]) && !wasPressed(keyMasks[4])) {
                pushState(9);
            }
        } else if (item == 39) {
            if (!wasPressed(keyMasks[3]) && !wasPressed(keyMasks[4])) {
                pushState(10);
            }
        } else if (item != 68 && item != 69 && item != 70) {
            if (item == 40) {
                if (!wasPressed(keyMasks[3]) && !wasPressed(keyMasks[4])) {
                    pushState(11);
                }
            } else if (item == 41) {
                if (!wasPressed(keyMasks[3]) && !wasPressed(keyMasks[4])) {
                    pushState(12);
                }
            } else if (item == 42) {
                if (!wasPressed(keyMasks[3]) && !wasPressed(keyMasks[4])) {
                    pushState(13);
                }
            } else if (item == 44) {
                if (!wasPressed(keyMasks[3]) && !wasPressed(keyMasks[4])) {
                    // With a recording, statistics are reset and replay mode starts; either way
                    // state 21 re-runs initSong, restarting the chart and music.
                    beginPatternPlayback();
                    changeState(21, true);
                }
            } else if (item == 45) {
                if (!wasPressed(keyMasks[3]) && !wasPressed(keyMasks[4])) {
                    changeState(4, true);
                }
            } else if (item == 43) {
                if (!wasPressed(keyMasks[3]) && !wasPressed(keyMasks[4])) {
                    pushState(33);
                }
            } else if (item == 48) {
                if (wasPressed(keyMasks[3])) {
                    // The arrow option cycles 0 to 3 both ways: left from 0 gives (4 + 0 - 1) % 4
                    // = 3.
                    saveData[4] = (byte) ((4 + saveData[4] - 1) % 4);
                } else {
                    saveData[4] = (byte) ((saveData[4] + 1) % 4);
                }
                stateDirty = true;
            } else if (item == 65) {
                if (wasPressed(keyMasks[3])) {
                    // Songs cycle 0 to 10, after which loadSong refreshes the title and high
                    // score.
                    saveData[7] = (byte) ((11 + saveData[7] - 1) % 11);
                } else {
                    saveData[7] = (byte) ((saveData[7] + 1) % 11);
                }
                loadSong();
                stateDirty = true;
            } else if (item == 66) {
                if (wasPressed(keyMasks[3])) {
                    saveData[9] = (byte) ((3 + saveData[9] - 1) % 3);
                } else {
                    saveData[9] = (byte) ((saveData[9] + 1) % 3);
                }
                // Themes cycle 0 to 2; dropping the image makes the next game load read the new
                // theme.
                backgroundImage = null;
                stateDirty = true;
            } else if (item == 50) {
                if (wasPressed(keyMasks[3])) {
                    // Volume cycles 0 to 7 and is applied at once.
                    saveData[2] = (byte) ((8 + saveData[2] - 1) % 8);
                } else {
                    saveData[2] = (byte) ((saveData[2] + 1) % 8);
                }
                setVolume(saveData[2] * 100 / 7);
                stateDirty = true;
            } else if (item == 137) {
                // Leaves through state -9 after asking the platform to open a link; any error from
                // that request is ignored.
                changeState(-9, true);
                try {
                    midlet.platformRequest("http://wap.operator.example/fuel/enduser/endUserWMLDir?categoryID=2206");
                } catch (Throwable ignored) {
                }
            } else if (item == 138) {
                changeState(-9, true);
            } else if (item == 46 && !wasPressed(keyMasks[3]) && !wasPressed(keyMasks[4])) {
                popState();
            }
        } else if (!wasPressed(keyMasks[3]) && !wasPressed(keyMasks[4])) {
            // difficulty chosen
            playSong(11, false);
            // cursorIndex 0 to 2 becomes the difficulty; the chart readers keep notes whose level
            // is at most this value.
            difficulty = cursorIndex;
            pushState(15);
        }
        // Settings are saved whenever stateDirty is set on the way out, which every value branch
        // does.
        if (stateDirty) {
            saveData(saveData, 54);
        }
    }

    /**
     * Loads an image resource, returning null on failure
     */
    private Image loadImage(String fileName) {
        Image image = null;
        try {
            // Resource paths are rooted with "/"; any exception leaves the result null, which
            // drawTopBanner checks for.
            image = Image.createImage("/" + fileName);
        } catch (Exception ignored) {
        }
        return image;
    }

    /**
     * Loads the background image into memory
     */
    private void loadBackground() {
        // Reads the theme image only when none is held, so repeated loads reuse it.
        if (null == backgroundImage) {
            try {
                backgroundImage = loadImage(bannerImageNames[saveData[9]]);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Loads the sprite with the given file name into the sprites array if not loaded yet
     */
    private void loadSprite(String name) {
        int index;
        // Names are matched by reference, which works because every name passed is a string
        // literal from these arrays and equal literals are interned; an unknown name is ignored.
        for (index = 0; index < 33 && name != allImageNames[index]; index++) {
        }
        if (index == 33) {
            return;
        }
        if (null == sprites[index]) {
            sprites[index] = loadImage(name);
        }
    }

    /**
     * Releases all sprites
     */
    private void releaseAllSprites() {
        for (int i = 0; i < 33; i++) {
            releaseSprite(i);
        }
    }

    /**
     * Releases the sprite with the given index
     */
    private void releaseSprite(int index) {
        // Collection is requested once per slot, so releaseAllSprites asks 33 times.
        sprites[index] = null;
        System.gc();
    }

    /**
     * Appends the value as a zero padded number with the given number of digits
     */
    private void appendPadded(StringBuffer output, int value, int len) {
        // Every digit is inserted at the same position, pushing earlier ones right: 42 with len 5
        // becomes "2", "42", then "00042". Only the low len digits are kept.
        int index = output.length();
        for (int i = len - 1; i >= 0; i--) {
            output.insert(index, value % 10);
            value /= 10;
        }
    }

    /**
     * Appends the names of the keys in the given flags, separated by commas
     */
    public final void appendFlagNames(StringBuffer output, int flags) {
        // Names follow flagTable order with ", " between them: 4100 (bits 4 and 4096) gives "2, "
        // followed by strings[81].
        boolean first = true;
        for (int i = 0; i < 15; i++) {
            if ((flags & flagTable[i][0]) != 0) {
                if (!first) {
                    output.append(", ");
                }
                if (flagTable[i][1] < 0) {
                    output.append(-(flagTable[i][1] + 1));
                } else {
                    output.append(strings[flagTable[i][1]]);
                }
                first = false;
            }
        }
    }

    /**
     * Clears the recorded pattern
     */
    private void resetPatternState() {
        // Clears replay mode and marks nothing as recorded, so beginPatternPlayback will not start
        // a replay.
        patternReplay = false;
        for (int i = 0; i < 7; i++) {
            inputHistory[i] = -1;
        }
        patternLastIndex = -1;
    }

    /**
     * Records the judgement for the given entry
     */
    private void recordPatternStep(int slot, int judgement) {
        // patternLastIndex counts every record, so after n records it is n - 1 and a replay
        // expects n matches.
        inputHistory[slot] = judgementCodes[judgement];
        patternLastIndex++;
    }

    /**
     * Returns whether the recorded judgement for the given entry matches, counting matches
     */
    private boolean matchPatternStep(int slot, int judgement) {
        // judgeNotes tries judgements in order and a slot holds one code, so at most one
        // comparison per note succeeds.
        if (inputHistory[slot] == judgementCodes[judgement]) {
            patternMatchCount++;
            return true;
        }
        return false;
    }

    /**
     * Starts replaying the recorded pattern if one exists
     */
    private void beginPatternPlayback() {
        // A replay resets the statistics so the replayed play starts from zero.
        if (patternLastIndex >= 0) {
            patternReplay = true;
            patternMatchCount = 0;
            patternTotal = patternLastIndex + 1;
            resetGame();
            return;
        }
        patternReplay = false;
    }

    /**
     * Loads the data, title and high score of the selected song
     */
    private void loadSong() {
        // A missing resource returns early, keeping the previous song's data, title and high
        // score; a read error is ignored and the title is still taken from whatever songData
        // holds.
        currentSong = saveData[7];
        try {
            InputStream songStream = getClass().getResourceAsStream("/" + chartList[currentSong]);
            if (songStream == null) {
                return;
            }
            songData = readAll(songStream);
            songStream.close();
        } catch (Throwable ignored) {
        }
        songTitleBuffer.setLength(0);
        // Title is chart bytes 1 to 30 read as characters, then trimmed and lowercased.
        for (int offset = 1; offset < 31; offset++) {
            songTitleBuffer.append((char) songData[offset]);
        }
        String title = songTitleBuffer.toString().trim().toLowerCase();
        songTitleBuffer.setLength(0);
        songTitleBuffer.append(title);
        // Big-endian from the four save bytes of this song; the & 0xff masks stop signed bytes
        // from spreading ones into the higher bits.
        highScore = (saveData[10 + currentSong * 4] & 0xff) << 24
                | (saveData[10 + currentSong * 4 + 1] & 0xff) << 16
                | (saveData[10 + currentSong * 4 + 2] & 0xff) << 8
                | saveData[10 + currentSong * 4 + 3] & 0xff;
    }

    /**
     * Resets the game statistics and clears all notes
     */
    private void resetGame() {
        // The gauge starts at level 13 minus 2 per difficulty: 13, 11 or 9 of 24. Empty slots get
        // lane 8, which findClosestNote never matches since it looks for lanes 0 to 3.
        for (int i = 0; i < 7; i++) {
            judgeCounts[i] = 0;
        }
        combo = 0;
        maxCombo = 0;
        score = 0;
        scoreSteps = 1;
        comboWeight = 1;
        fullComboState = 1;
        gaugeState[2] = 0;
        gaugeState[1] = 13 - difficulty * 2;
        gameResult = -1;
        judgeFlash[1] = -1;
        for (int i = 0; i < 4; i++) {
            laneFeedback[i][1] = -1;
            laneFeedback[i][2] = 1;
        }
        for (int i = 0; i < 200; i++) {
            noteBuffer[i][0] = -1;
            noteBuffer[i][1] = -1;
            noteBuffer[i][2] = 8;
        }
    }

    /**
     * Returns the current animation pose (0-3)
     */
    private int currentPose() {
        // Changes every 3 frames: frames 0 to 2 give 0, frames 9 to 11 give 3, and the cycle
        // repeats every 12 frames.
        return frameCounter / 3 % 4;
    }

    /**
     * Sets up the song after selecting and starts playback
     */
    private void initSong() {
        songPlaying = true;
        // Tempo comes from bytes 31 and 32, records start at 99 plus byte 98. For tempo bytes 0
        // and 50, songTempo is 500; at speed 0 noteLeadTime is 33 × 500 / 137 = 120 and
        // pixelsPerTick 8978432 / 500 = 17956.
        songTempo = songData[31] * 256 + (songData[32] & 0xff);
        songTempo *= 10;
        noteLeadTime = 33 * (songTempo - songTempo / 5 * speedIndex) / 137;
        pixelsPerTick = 8978432 / (songTempo - songTempo / 5 * speedIndex);
        songOffset = songData[98] & 0xff;
        songOffset += 99;
        int offset = songOffset;
        chartNoteCount = 0;
        // count the notes of the chart up to the end marker
        while (true) {
            // Each counted record is a 2-byte time, a type byte where 1 ends the chart, and a
            // flags byte counted when its low nibble is 1 to 4 and its level bits are within the
            // difficulty.
            offset += 2;
            if ((songData[offset++] & 0xff) == 1) {
                for (int i = 0; i < 200; i++) {
                    noteBuffer[i][0] = -1;
                    noteBuffer[i][1] = -1;
                    noteBuffer[i][2] = 8;
                }
                // After counting, the ring is cleared, notes due at time 0 are read, and music and
                // clock start together.
                noteWriteIndex = 0;
                songTime = 0;
                processNotes();
                playSong(saveData[7], false);
                songStartTime = now();
                return;
            }
            int flags = songData[offset++] & 0xff;
            int lane = flags & 0xf;
            int lv = flags >> 4 & 3;
            if (lane > 0 && lane <= 4 && lv <= difficulty) {
                chartNoteCount++;
            }
        }
    }

    /**
     * Reads the next due note from the song data and marks notes that passed the judgement window as missed
     */
    private void processNotes() {
        // At most one due note is stored per call: records of other non-end types are skipped and
        // the loop goes on, while a stored type 0 record ends it. Times in the chart are in units
        // of 10 ms.
        while (songPlaying) {
            // Big-endian 2-byte time × 10; a record still in the future stops reading until a
            // later frame.
            int recordTime = ((songData[songOffset] & 0xff) * 256 + (songData[songOffset + 1] & 0xff)) * 10;
            if (recordTime > songTime) {
                break;
            }
            songOffset += 2;
            int type = songData[songOffset++] & 0xff;
            if (type == 1) {
                // end of song
                songPlaying = false;
                lastBeatTime = now();
                break;
            }
            if (type != 0) {
                continue;
            }
            int flags = songData[songOffset++] & 0xff;
            int lv = flags >> 4 & 0xf;
            if (lv <= difficulty) {
                // Slots are used in ring order and wrap at 200, overwriting the oldest slot.
                int index = noteWriteIndex;
                noteWriteIndex++;
                if (noteWriteIndex == 200) {
                    noteWriteIndex = 0;
                }
                if (index != 200) {
                    int lane = flags & 3;
                    int kind = (flags & 0xf) >> 2;
                    // Kind 2 records are hold tails, read only through the scan below.
                    if (kind != 2 && (lane >= 0 && lane < 4)) {
                        if (kind == 1) {
                            // hold note, find the matching tail
                            int tailTime = -1;
                            // Scans forward in 4-byte records for the first tail in the same lane
                            // at a visible level; without one the head is not stored.
                            for (int i = songOffset; i < 1024; i += 4) {
                                int flags2 = songData[i + 3] & 0xff;
                                int lv2 = flags2 >> 4 & 0xf;
                                int lane2 = flags2 & 3;
                                int kind2 = (flags2 & 0xf) >> 2;
                                if (lv2 <= difficulty && lane2 == lane && kind2 == 2 && songData[i + 2] == 0) {
                                    tailTime = ((songData[i] & 0xff) * 256 + (songData[i + 1] & 0xff)) * 10;
                                    break;
                                }
                            }
                            if (tailTime == -1) {
                                break;
                            }
                            // A hold stores its tail's display and judge times like a tap's, in
                            // columns 6 and 7, and starts in hold state 0.
                            noteBuffer[index][5] = 1;
                            noteBuffer[index][9] = 0;
                            noteBuffer[index][6] = tailTime + songTempo / 5 * speedIndex;
                            noteBuffer[index][7] = tailTime + songTempo;
                        } else {
                            noteBuffer[index][5] = 0;
                        }
                        // Display time is chart time plus the speed delay; judge time is chart
                        // time plus one songTempo. For chart time 2000 with songTempo 500 and
                        // speed 0, the arrow appears at 2000 and is judged at 2500.
                        noteBuffer[index][0] = recordTime + songTempo / 5 * speedIndex;
                        noteBuffer[index][1] = recordTime + songTempo;
                        noteBuffer[index][2] = lane;
                        noteBuffer[index][3] = -1;
                    }
                }
            }
            break;
        }
        // Unjudged notes 300 ms past their judge time are flagged and scored as misses (judgement
        // 4).
        for (int i = 0; i < 200; i++) {
            if (noteBuffer[i][0] != -1 && (noteBuffer[i][2] & 0xf0) == 0 && noteBuffer[i][1] <= songTime - 300) {
                noteBuffer[i][2] |= 0x10;
                hitNote(i, 4);
            }
        }
        // A tap's slot is freed noteLeadTime after its judge time, a hold's after its tail judge
        // time; a note still unjudged then is missed first.
        for (int i = 0; i < 200; i++) {
            if (noteBuffer[i][0] != -1 && (noteBuffer[i][1] + noteLeadTime <= songTime && noteBuffer[i][5] == 0
                    || noteBuffer[i][7] + noteLeadTime <= songTime && noteBuffer[i][5] == 1)) {
                if ((noteBuffer[i][2] & 0xf0) == 0) {
                    noteBuffer[i][2] |= 0x10;
                    hitNote(i, 4);
                }
                noteBuffer[i][0] = -1;
            }
        }
    }

    /**
     * Finds the closest note in the given lane within the judgement window
     */
    private void findClosestNote(int lane) {
        // Only slots whose lane field equals the lane match, so judged notes (0x10 set) and empty
        // slots (lane 8) are skipped. The window is open at ±300 ms, and on equal distance the
        // later slot wins because of >=.
        closestOffset = 65535;
        closestDistance = 65535;
        closestNoteIndex = -1;
        for (int i = 0; i < 200; i++) {
            if (noteBuffer[i][2] == lane) {
                noteOffset = noteBuffer[i][1] - songTime;
                if (closestDistance >= Math.abs(noteOffset) && noteOffset > -300 && noteOffset < 300) {
                    closestOffset = noteOffset;
                    closestDistance = Math.abs(noteOffset);
                    closestNoteIndex = i;
                }
            }
        }
    }

    /**
     * Judges pressed keys (or the replayed pattern) against the notes and updates hold notes
     */
    private void judgeNotes() {
        if (!patternReplay && !autoPlay) {
            for (int lane = 0; lane < 4; lane++) {
                if (wasPressed(laneKeyMasks[lane])) {
                    findClosestNote(lane);
                    if (closestNoteIndex != -1) {
                        noteBuffer[closestNoteIndex][2] |= 0x10;
                        // Offset bands, with positive meaning early: -150 to 100 gives 0, -200 to
                        // 150 gives 1, between -250 and 200 gives 2, then 3 up to ±300. A press
                        // 120 ms early gets 1, 120 ms late gets 0.
                        if (closestOffset >= -150 && closestOffset <= 100) {
                            hitNote(closestNoteIndex, 0);
                        } else if (closestOffset >= -200 && closestOffset <= 150) {
                            hitNote(closestNoteIndex, 1);
                        } else if (closestOffset > -250 && closestOffset < 200) {
                            hitNote(closestNoteIndex, 2);
                        } else if (closestOffset >= -300 && closestOffset < 300) {
                            hitNote(closestNoteIndex, 3);
                        } else {
                            hitNote(closestNoteIndex, 4);
                        }
                    }
                }
            }
        } else {
            // Without key input, each lane's closest note is judged as soon as it is within 300
            // ms. Auto play without a replay always scores 0; a replay scores the first recorded
            // judgement that matches.
            for (int lane = 0; lane < 4; lane++) {
                findClosestNote(lane);
                if (closestNoteIndex != -1) {
                    noteBuffer[closestNoteIndex][2] |= 0x10;
                    if (!matchPatternStep(closestNoteIndex, 0) && (!autoPlay || patternReplay)) {
                        if (matchPatternStep(closestNoteIndex, 1)) {
                            hitNote(closestNoteIndex, 1);
                        } else if (matchPatternStep(closestNoteIndex, 2)) {
                            hitNote(closestNoteIndex, 2);
                        } else if (matchPatternStep(closestNoteIndex, 3)) {
                            hitNote(closestNoteIndex, 3);
                        } else if (matchPatternStep(closestNoteIndex, 4)) {
                            hitNote(closestNoteIndex, 4);
                        }
                    } else {
                        hitNote(closestNoteIndex, 0);
                    }
                }
            }
        }
        for (int i = 0; i < 200; i++) {
            holdActive = false;
            if (noteBuffer[i][0] != -1 && noteBuffer[i][5] == 1 && (noteBuffer[i][2] & 0xf0) != 0
                    && noteBuffer[i][9] == 1) {
                int lane = noteBuffer[i][2] & 0xf;
                // Counts frames in which the lane key is not down; holding the key, auto play or a
                // recorded completion resets it, and 5 counted frames fail the hold.
                noteBuffer[i][8]++;
                if (holdNoteIndex == i) {
                    holdActive = true;
                } else if (!holdActive) {
                    holdNoteIndex = i;
                }
                if (patternReplay && (holdActive ? inputHistory[holdNoteIndex + 200] == judgementCodes[5]
                        : matchPatternStep(holdNoteIndex + 200, 5)) || autoPlay
                        || isDown(laneKeyMasks[noteBuffer[i][2] & 0xf])) {
                    noteBuffer[i][8] = 0;
                }
                if (noteBuffer[i][8] >= 5) {
                    // hold released too long
                    noteBuffer[i][9] = 2;
                    // The lane shows the result for 5 frames and leaves the held state, which
                    // stops the score doubling.
                    laneFeedback[lane][1] = 5;
                    laneFeedback[lane][0] = 6;
                    laneFeedback[lane][2] = 1;
                    judgeCounts[6]++;
                    if (!patternReplay) {
                        // Hold results are recorded at holdNoteIndex + 200, apart from every
                        // note's own judgement at its slot.
                        recordPatternStep(holdNoteIndex + 200, 6);
                    } else {
                        matchPatternStep(holdNoteIndex + 200, 6);
                    }
                    // A replay ends once every recorded step has matched.
                    if (patternMatchCount == patternLastIndex + 1) {
                        patternReplay = false;
                        redrawRequested = true;
                    }
                    holdNoteIndex = -1;
                } else if (noteBuffer[i][7] <= songTime) {
                    // hold completed
                    noteBuffer[i][9] = 3;
                    laneFeedback[lane][1] = 5;
                    laneFeedback[lane][0] = 5;
                    laneFeedback[lane][2] = 1;
                    judgeCounts[5]++;
                    if (!patternReplay) {
                        recordPatternStep(holdNoteIndex + 200, 5);
                    }
                    if (patternMatchCount == patternLastIndex + 1) {
                        patternReplay = false;
                        redrawRequested = true;
                    }
                    holdNoteIndex = -1;
                }
            }
        }
    }

    /**
     * Updates game statistics for the given judgement of the given note
     */
    private void hitNote(int note, int feedback) {
        // Records the judgement at the note's own slot unless replaying.
        if (!patternReplay) {
            recordPatternStep(note, feedback);
        }
        if (patternMatchCount == patternLastIndex + 1) {
            patternReplay = false;
            redrawRequested = true;
        }
        judgeCounts[feedback]++;
        noteBuffer[note][4] = songTime;
        judgeFlash[0] = feedback;
        judgeFlash[1] = 5;
        int lane = noteBuffer[note][2] & 0xf;
        // A hold head judged 3 or 4 fails the whole hold: 2 gauge levels here plus 1 in the
        // switch, and judgement 6 counted as well. Judgements 0 to 2 start the hold and mark the
        // lane as held, which doubles scores in addScore.
        if (noteBuffer[note][5] == 1) {
            if (feedback != 0 && feedback != 1 && feedback != 2) {
                laneFeedback[lane][1] = -1;
                reduceGauge(2);
                noteBuffer[note][9] = 2;
                laneFeedback[lane][0] = 6;
                judgeCounts[6]++;
            } else {
                noteBuffer[note][8] = 0;
                noteBuffer[note][9] = 1;
                laneFeedback[lane][2] = 0;
            }
        }
        switch (feedback) {
            case 0:
                // A judgement 0 is timed at the exact judge time rather than the press time.
                noteBuffer[note][4] = noteBuffer[note][1];
                break;
            case 1:
                break;
            // Judgement 2 scores with the current weight but breaks the combo, shows no hit flash,
            // leaves the gauge alone and raises the full-combo state to at least 2.
            case 2:
                noteBuffer[note][3] = -1;
                addScore(feedback, comboWeight);
                if (fullComboState == 1) {
                    fullComboState = 2;
                }
                comboWeight = 1;
                combo = 0;
                return;
            case 3:
            // 3 and 4 cost one gauge level and score nothing; 4 always sets full-combo state 4,
            // while 3 raises it to 3.
            case 4:
                noteBuffer[note][3] = -1;
                reduceGauge(1);
                if (feedback == 3) {
                    if (fullComboState <= 2) {
                        fullComboState = 3;
                    }
                } else {
                    fullComboState = 4;
                }
                comboWeight = 1;
                combo = 0;
            default:
                return;
        }
        // Only judgements 0 and 1 reach here: a 5-frame hit flash, 2 gauge steps, combo up, then
        // score with the new weight. The third hit in a row has combo 3 and weight 5, so a
        // judgement 0 adds 20000 × 5 = 100,000.
        noteBuffer[note][3] = 5;
        advanceGauge(2);
        combo++;
        if (combo > maxCombo) {
            maxCombo = combo;
        }
        if (combo >= 13) {
            comboWeight = 17;
        } else {
            comboWeight = comboWeights[combo];
        }
        addScore(feedback, comboWeight);
    }

    /**
     * Adds the score for the given judgement times the given weight
     */
    private void addScore(int feedback, int weight) {
        // flags stays 1 only if every lane's held marker is 1; any lane at 0, a hold being held,
        // doubles the weight. The largest single addition, 20000 × 17 × 2 = 680,000, keeps the cap
        // check below int overflow.
        int flags = 1;
        for (int i = 0; i < 4; i++) {
            flags &= laneFeedback[i][2];
        }
        // double score while a hold note is being held
        if (flags == 0) {
            weight *= 2;
        }
        score += judgeScores[feedback] * weight;
        if (score > 999999999) {
            score = 999999999;
        }
        scoreSteps += 15;
    }

    /**
     * Increments the energy gauge by the given number of steps
     */
    private void advanceGauge(int steps) {
        // Four steps make a level, and each judgement 0 or 1 gives 2, so two such hits add a
        // level. The level stops at 24, where the width is 48.
        gaugeState[2] += steps;
        if (gaugeState[2] >= 4) {
            gaugeState[2] -= 4;
            gaugeState[1]++;
            if (gaugeState[1] > 24) {
                gaugeState[1] = 24;
                return;
            }
            gaugeState[0] = 48 * gaugeState[1] / 24;
        }
    }

    /**
     * Decrements the energy gauge by the given number of levels
     */
    private void reduceGauge(int levelDiff) {
        // Also drops partial progress: level 13 with 3 steps, reduced by 1, becomes level 12 with
        // 0 steps.
        gaugeState[2] = 0;
        gaugeState[1] -= levelDiff;
        if (gaugeState[1] < 0) {
            gaugeState[1] = 0;
        }
        gaugeState[0] = 48 * gaugeState[1] / 24;
    }

    /**
     * Computes the grade from the judgement counts
     */
    private void computeRank() {
        // Skipped for failures. Percentages use only judgements 0 to 4, leaving hold results out,
        // with integer division: 92 of 100 judged 0 gives grade 1; 70 judged 0 plus 12 judged 1
        // gives 82 percent, grade 3.
        if (gameResult == 0) {
            return;
        }
        int count = 0;
        for (int i = 0; i < 5; i++) {
            count += judgeCounts[i];
        }
        if (judgeCounts[0] * 100 / count >= 95) {
            rankIndex = 0;
        } else if (judgeCounts[0] * 100 / count >= 90) {
            rankIndex = 1;
        } else if ((judgeCounts[0] + judgeCounts[1]) * 100 / count >= 85) {
            rankIndex = 2;
        } else if ((judgeCounts[0] + judgeCounts[1]) * 100 / count >= 80) {
            rankIndex = 3;
        } else if ((judgeCounts[0] + judgeCounts[1]) * 100 / count >= 65) {
            rankIndex = 4;
        } else if ((judgeCounts[0] + judgeCounts[1]) * 100 / count >= 50) {
            rankIndex = 5;
        } else {
            rankIndex = 6;
        }
        // an A or better without auto play unlocks the credits
        if (gameResult == 1 && !autoPlay && (rankIndex == 0 || rankIndex == 1 || rankIndex == 2)) {
            gameResult = 3;
        }
    }

    /**
     * Draws the given region of an image at the given position
     */
    private void drawImageRegion(ClipPainter p, Image sprite, int x, int y, int cutX, int cutY, int cutWidth,
            int cutHeight) {
        // Clips to the destination box and draws the whole image shifted so (cutX, cutY) lands at
        // (x, y); anchor 20 is TOP | LEFT, and the clip pushed here is popped right after.
        p.intersectClip(x, y, cutWidth, cutHeight);
        p.drawImage(sprite, x - cutX, y - cutY, 20);
        p.popClip();
    }

    /**
     * Draws the title banner
     */
    private void drawTopBanner(ClipPainter p) {
        if (null != sprites[0]) {
            // The banner's top 176 × 95 region, centred; nothing is drawn until sprites[0] is
            // loaded.
            drawImageRegion(p, sprites[0], screenWidth / 2 - 88, 0, 0, 0, 176, 95);
        }
    }

    /**
     * Draws the standard menu background within the given clip region
     */
    private void drawListBackground(ClipPainter p, int x, int y, int width, int height) {
        p.setClipRect(x, y, width, height);
        // Header height is the rendered font height plus 22, footer 21 px, with the info line
        // (font height + 1) above the footer. Between them are 12 px stripes of 9 px tiles every
        // 11 px, the last tile narrowed to end at the screen edge.
        for (int i = 0; i < screenHeight - (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 21
                - (fontMain.getHeight() + 1); i += 12) {
            p.setColor(-12753407);
            p.fillRect(0, fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4 + i, screenWidth, 12);
            p.setColor(-12160760);
            int tileWidth = 9;
            for (int space = 0; space < screenWidth; space += 11) {
                if (space + tileWidth > screenWidth) {
                    tileWidth = screenWidth - space;
                }
                p.fillRect(space, fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4 + i + 2, tileWidth, 10);
            }
        }
        p.setColor(-14337279);
        p.fillRect(0, screenHeight - 21 - (fontMain.getHeight() + 1), screenWidth, fontMain.getHeight() + 1);
        p.setColor(-722029);
        p.fillRect(0, 0, screenWidth, fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4);
        p.fillRect(0, screenHeight - 21, screenWidth, 21);
        p.setColor(-6961361);
        for (int i = 0; i < screenWidth; i += 22) {
            p.fillRect(i, 2, 20, 6);
            p.fillRect(i, screenHeight - 21 + 21 - 2 - 6, 20, 6);
        }
        p.fillRect(0, 10, screenWidth, 2);
        p.fillRect(0, (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 2 - 2, screenWidth, 2);
        p.fillRect(0, screenHeight - 21 + 1, screenWidth, 7);
        p.fillRect(0, screenHeight - 21 + 7 + 2, screenWidth, 2);
        p.setColor(-6961361);
        for (int i = 0; i < 4; i++) {
            // Two hatched marks of four diagonal lines each, in the header to the left of the 34
            // px title position.
            p.drawLine(10 + i, (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 2 - 2 - 2, 10 + i + 4,
                    (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 2 - 2 - 2
                            - (fontMain.getRenderedHeight() + 2));
            p.drawLine(18 + i, (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 2 - 2 - 2, 18 + i + 4,
                    (fontMain.getRenderedHeight() + 2 + 6 + 6 + 2 + 2 + 4) - 2 - 2 - 2
                            - (fontMain.getRenderedHeight() + 2));
        }
        p.popClip();
    }

    /**
     * Draws the given option text, highlighted when selected
     */
    private void drawOptionText(ClipPainter p, String str, int x, int y, int anchor, boolean selected) {
        // Selected text and plain text differ only in colour.
        fontMain.color = selected ? -6503911 : -14337279;
        fontMain.drawString(p, str, x, y, anchor);
    }

    /**
     * Draws the given string scrolling from right to left within the given width
     */
    private void drawMarquee(ClipPainter p, String str, int width, int x, int y) {
        // Once the text's right end passes x it restarts at width; every call moves it 2 px left.
        if (marqueeOffset + fontMain.getStringWidth(str) < x) {
            marqueeOffset = width + 2;
        }
        marqueeOffset -= 2;
        p.setClipRect(x, y, width, fontMain.getHeight());
        fontMain.drawString(p, str, x + marqueeOffset, y, 20);
        p.popClip();
    }

    /**
     * Draws one row of the sliding transition (dir 0: edge on the left, 1: edge on the right)
     */
    private void drawSlideSprite(ClipPainter p, int x, int y, int dir, int frame) {
        // Rows are 12 px, except that a row past the field bottom is cut: with gameHeight 180, row
        // 15 starts at 180 and gets height 0.
        int h = 12;
        if (y + 12 > gameHeight) {
            h = gameHeight - y;
        }
        switch (dir) {
            case 0:
                p.setColor(-16777216);
                if (x < gameWidth) {
                    // Black from the sprite's left edge to the field's right side, with the 51 px
                    // edge sprite on top; the sprite band is chosen by frame in 13 px steps.
                    p.fillRect(x - 51, y, gameWidth - (x - 51), h);
                }
                drawImageRegion(p, sprites[15], x - 51, y, 0, 13 * frame, 51, h);
                return;
            case 1:
                p.setColor(-16777216);
                // Edge sprite at x with black filling everything to its left.
                drawImageRegion(p, sprites[15], x, y, 0, 13 * frame, 51, h);
                if (x > 0) {
                    p.fillRect(0, y, x, h);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the horizontal offset of a transition row for the given mode
     */
    private int slideOffset(int y, int row, int mode) {
        // Mode 0 staggers rows diagonally, mode 1 forms a V from the field middle with odd rows 51
        // px further back, mode 2 uses two fixed offsets. With gameHeight 180, mode 1 row 3 (y 36)
        // gives 90 - 36 + 51 = 105.
        switch (mode) {
            case 0:
                if (row % 2 == 0) {
                    return y / 2 + 51;
                }
                return (gameHeight - y) / 2;
            case 1: {
                int extra = 0;
                if (row % 2 == 1) {
                    extra = 51;
                }
                if (y < gameHeight / 2) {
                    return gameHeight / 2 - y + extra;
                }
                return y - gameHeight / 2 + extra;
            }
            case 2:
                if (row % 2 == 0) {
                    return 51;
                }
                return gameWidth / 2;
            default:
                return 0;
        }
    }

    /**
     * Draws the dance field with the gauge, notes and judgement feedback
     */
    private void drawDanceField(ClipPainter p) {
        // The gauge width scales level 0 to 24 onto 0 to 97 px: level 13 gives 52.
        int filledWidth = gaugeState[1] * 97 / 24;
        // Borders only change on full redraws; the field background is repainted every frame to
        // erase moving arrows.
        if (fullRedraw) {
            for (int x = 0; x < gameWidth; x += 18) {
                drawImageRegion(p, sprites[14], x, 0, 0, 0, 18, 10);
            }
            drawImageRegion(p, sprites[13], 133, 10, 0, 0, 47, 19);
            for (int x = 0; x < gameWidth; x += 18) {
                drawImageRegion(p, sprites[19], x, 166, 0, 0, 18, 14);
            }
            drawBackgroundRegion(p, 0, 29, 0, 0, 176, 137);
        } else {
            drawBackgroundRegion(p, 0, 29, 0, 0, 176, 137);
        }
        drawGauge(p, filledWidth);
        playerPose = 0;
        if (currentPose() == 3) {
            playerPose = 1;
        }
        drawImageRegion(p, playerPose == 1 ? sprites[8] : sprites[7], 7, 31, 0, 0, 119, 28);
        for (int note = 0; note < 200; note++) {
            if (noteBuffer[note][0] != -1) {
                // The arrow sits at y 162 at its display time and rises 137 px per adjusted tempo
                // as song time passes.
                int posY = 162 - (songTime - noteBuffer[note][0]) * pixelsPerTick / 65536;
                if (noteBuffer[note][5] == 0) {
                    // Unjudged taps move; judged taps show a flash at y 31 while their counter
                    // runs (frame 2, then frame 3 for the last three frames) and then vanish.
                    if (noteBuffer[note][3] == -1) {
                        drawArrowSprite(p, noteBuffer[note][2] & 0xf, posY, 0);
                    } else if (noteBuffer[note][3] > 0) {
                        // hit flash on the judge line
                        int frame = 2;
                        if (noteBuffer[note][3] <= 3) {
                            frame = 3;
                        }
                        noteBuffer[note][3]--;
                        drawArrowSprite(p, noteBuffer[note][2] & 0xf, 31, frame);
                    }
                } else if (noteBuffer[note][9] != 3) {
                    int headY = posY;
                    if (noteBuffer[note][9] == 1) {
                        headY = 31;
                    }
                    drawHoldNote(p, noteBuffer[note][2] & 0xf, headY,
                            192 - (songTime - noteBuffer[note][6]) * pixelsPerTick / 65536, noteBuffer[note][9]);
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            // Each lane's hold text stays for as many frames as its counter holds.
            if (laneFeedback[i][1] > 0) {
                laneFeedback[i][1]--;
                int id = laneFeedback[i][0];
                fontMain.getCachedSize(strings[13 + id], textSize);
                fontMain.drawCachedString(p, strings[13 + id], laneX[i], judgeTextStyles[id][1],
                        judgeTextStyles[id][2], judgeTextStyles[id][2], judgeTextStyles[id][3], 1, 20);
            }
        }
        if (judgeFlash[1] >= 0) {
            judgeFlash[1]--;
            int id = judgeFlash[0];
            int offX = 0;
            int offY = 0;
            // Judgement 3 jitters x through 1, 0, -1; judgement 4 sinks y by 1 px per frame, from
            // 1 to 6.
            if (judgeFlash[0] == 3) {
                offX = (judgeFlash[1] + 1) % 3 - 1;
            } else if (judgeFlash[0] == 4) {
                offY = 5 - judgeFlash[1];
            }
            fontMain.getCachedSize(strings[13 + id], textSize);
            fontMain.drawCachedString(p, strings[13 + id], offX + judgeTextStyles[id][0],
                    offY + judgeTextStyles[id][1], judgeTextStyles[id][2], judgeTextStyles[id][2],
                    judgeTextStyles[id][3], 1, 20);
        }
        if (patternReplay) {
            drawReplayPanel(p);
        }
    }

    /**
     * Draws the energy gauge with the given filled width
     */
    private void drawGauge(ClipPainter p, int filledWidth) {
        // The bar area is blacked out, then the left cap, five middle pieces and right cap of the
        // frame are laid over it.
        p.setColor(0);
        p.fillRect(22, 15, 97, 9);
        drawImageRegion(p, sprites[11], 0, 10, 0, 0, 25, 19);
        for (int i = 0; i < 5; i++) {
            drawImageRegion(p, sprites[10], 25 + 18 * i, 10, 0, 0, 18, 19);
        }
        drawImageRegion(p, sprites[12], 115, 10, 0, 0, 18, 19);
        int srcY = 0;
        // A full gauge takes its texture from source row 0 instead of row 9.
        if (gaugeState[1] >= 24) {
            srcY = -9;
        }
        // the bar texture scrolls by 6 pixels per frame
        int step = frameCounter % 4;
        int shift = 6 * step;
        int barCount;
        // Whole 24 px segments, each split in two so the texture wraps at shift: with step 2,
        // source columns 12 to 23 and then 0 to 11.
        for (barCount = 0; barCount < filledWidth / 24; barCount++) {
            if (step == 0) {
                drawImageRegion(p, sprites[9], 22 + barCount * 24, 15, 0, 9 + srcY, 24, 9);
            } else {
                int w = 24 - shift;
                drawImageRegion(p, sprites[9], 22 + barCount * 24, 15, shift, 9 + srcY, w, 9);
                drawImageRegion(p, sprites[9], 22 + barCount * 24 + w, 15, 0, 9 + srcY, shift, 9);
            }
        }
        // The rest of a width such as 52 (two segments plus 4 px) is drawn from the same shifted
        // texture, split again only when it crosses the wrap point.
        int segmentsWidth = 24 * barCount;
        if (segmentsWidth == filledWidth) {
            return;
        }
        int restWidth = filledWidth - segmentsWidth;
        if (step == 0) {
            drawImageRegion(p, sprites[9], 22 + segmentsWidth, 15, 0, 9 + srcY, restWidth, 9);
            return;
        }
        if (segmentsWidth + (24 - shift) >= filledWidth) {
            drawImageRegion(p, sprites[9], 22 + segmentsWidth, 15, shift, 9 + srcY, restWidth, 9);
            return;
        }
        int pieceWidth = 24 - shift;
        drawImageRegion(p, sprites[9], 22 + segmentsWidth, 15, shift, 9 + srcY, pieceWidth, 9);
        if (filledWidth - (segmentsWidth + pieceWidth) > 0) {
            drawImageRegion(p, sprites[9], 22 + segmentsWidth + pieceWidth, 15, 0, 9 + srcY,
                    filledWidth - (segmentsWidth + pieceWidth), 9);
        }
    }

    /**
     * Draws the given region of the background image
     */
    private void drawBackgroundRegion(ClipPainter p, int x, int y, int srcX, int srcY, int width, int height) {
        drawImageRegion(p, backgroundImage, x, y, srcX, srcY, width, height);
    }

    /**
     * Draws the remaining step count while the pattern is replayed
     */
    private void drawReplayPanel(ClipPainter p) {
        // Shows the steps left (patternTotal minus matches) next to strings[10]; with 1 left
        // strings[12] is added below, with 2 to 5 left strings[11].
        fontInfo.getCachedSize(strings[10], textSize);
        textWidth = textSize[0];
        textHeight = textSize[1];
        int start = gameWidth / 2 - (textWidth + fontInfo.getStringWidth("000")) / 2;
        fontInfo.drawCachedString(p, strings[10], start, gameHeight / 2 - textHeight, -16777216, -12303292, 11141120,
                1, 20);
        int countX = start + (textWidth + fontInfo.getStringWidth("000") / 2);
        fontInfo.color = 11141120;
        textBuffer.setLength(0);
        textBuffer.append(patternTotal - patternMatchCount);
        fontInfo.drawString(p, textBuffer.toString(), countX, gameHeight / 2 - textHeight, 17);
        if (patternTotal - patternMatchCount == 1) {
            fontTitle.getCachedSize(strings[12], textSize);
            textWidth = textSize[0];
            textHeight = textSize[1];
            fontTitle.drawCachedString(p, strings[12], gameWidth / 2 - textWidth / 2, gameHeight / 2 + 2, -246355,
                    -699754, 11141120, 1, 20);
            return;
        }
        if (patternTotal - patternMatchCount < 6) {
            fontInfo.getCachedSize(strings[11], textSize);
            textWidth = textSize[0];
            textHeight = textSize[1];
            fontInfo.drawCachedString(p, strings[11], gameWidth / 2 - textWidth / 2, gameHeight / 2 + 2, -3539792,
                    -14091046, 11141120, 1, 20);
        }
    }

    /**
     * Draws the in-game texts off screen so they are cached before play starts
     */
    private void cacheGameTexts(ClipPainter p) {
        // Same strings, fonts and colours as the in-play calls, drawn at y -100 above the visible
        // area.
        fontSmall.drawCachedString(p, strings[9], 0, -100, 6750054, 6750054, 39168, 1, 20);
        for (int i = 0; i < 7; i++) {
            fontMain.drawCachedString(p, strings[13 + i], 0, -100, judgeTextStyles[i][2], judgeTextStyles[i][2],
                    judgeTextStyles[i][3], 1, 20);
        }
        fontInfo.drawCachedString(p, strings[10], 0, -100, -16777216, -12303292, 11141120, 1, 20);
        fontTitle.drawCachedString(p, strings[12], 0, -100, -246355, -699754, 11141120, 1, 20);
        fontInfo.drawCachedString(p, strings[11], 0, -100, -3539792, -14091046, 11141120, 1, 20);
    }

    /**
     * Draws an arrow of the given lane and frame clipped to the field, with its decorations for the current pose
     */
    private void drawArrowSprite(ClipPainter p, int lane, int noteY, int frame) {
        // frame indexes spriteFrames: 0 tap arrow, 1 to 4 hold heads and hit frames, 5 to 7
        // decorations.
        int y = noteY + spriteFrames[lane][frame][1];
        int arrowX = spriteFrames[lane][frame][0];
        int drawY = y;
        int sourceY = spriteFrames[lane][frame][3];
        int height = spriteFrames[lane][frame][5];
        int cutRows = 0;
        int visibleHeight = spriteFrames[lane][frame][5];
        // Rows above clipTop are cut by moving the source y down, and an arrow fully above draws
        // nothing. cutRows keeps the rows cut and visibleHeight the visible height, so the
        // decorations are trimmed to the same box.
        if (y < clipTop) {
            if (clipTop - y > spriteFrames[lane][frame][5]) {
                return;
            }
            sourceY += clipTop - y;
            height -= clipTop - y;
            drawY = clipTop;
            cutRows = clipTop - y;
        } else if (clipBottom - y < spriteFrames[lane][frame][5]) {
            if (clipBottom - y < 0) {
                return;
            }
            visibleHeight = height = clipBottom - y;
        }
        drawImageRegion(p, sprites[spriteFrames[lane][frame][6]], arrowX, drawY, spriteFrames[lane][frame][2],
                sourceY, spriteFrames[lane][frame][4], height);
        // Decorations appear only on frames 0 and 1; currentPose() of 0 to 3 sets how many of the
        // three pieces (frames 5 to 7) show.
        if (frame == 0 || frame == 1) {
            int end = currentPose();
            for (int i = 0; i < end; i++) {
                int decoY = spriteFrames[lane][5 + i][1];
                int decoHeight = spriteFrames[lane][5 + i][5];
                int decoSourceY = spriteFrames[lane][5 + i][3];
                // A decoration lying wholly in the cut rows ends the loop; one lying wholly below
                // the visible part is skipped.
                if (cutRows > decoY) {
                    if (cutRows - decoY > spriteFrames[lane][5 + i][5]) {
                        return;
                    }
                    decoSourceY += cutRows - decoY;
                    decoHeight -= cutRows - decoY;
                    decoY = cutRows;
                } else if (visibleHeight - decoY < spriteFrames[lane][5 + i][5]) {
                    if (visibleHeight - decoY < 0) {
                        continue;
                    }
                    decoHeight = visibleHeight - decoY;
                }
                drawImageRegion(p, sprites[spriteFrames[lane][5 + i][6]], arrowX + spriteFrames[lane][5 + i][0],
                        y + decoY, spriteFrames[lane][5 + i][2], decoSourceY, spriteFrames[lane][5 + i][4], decoHeight);
            }
        }
    }

    /**
     * Draws a hold note from its head to its tail in the given hold state
     */
    private void drawHoldNote(ClipPainter p, int lane, int headY, int tailY, int holdState) {
        // The body starts halfway down the 30 px head frame and runs to tailY; a tail at or above
        // the head draws nothing.
        int bodyTop = headY + spriteFrames[lane][2][5] / 2;
        int bodyBottom = tailY;
        if (headY >= tailY) {
            return;
        }
        if (bodyTop < clipBottom && bodyBottom > clipTop) {
            if (bodyTop < clipTop) {
                bodyTop = clipTop;
            }
            int srcBottom = 165;
            if (tailY > clipBottom) {
                bodyBottom = clipBottom;
                // The body texture ends at source row 165. A tail up to 13 px below clipBottom
                // shifts the source up by the overshoot; beyond that, tailY % 8 keeps the 8-pixel
                // repeat aligned.
                if (tailY - clipBottom <= 13) {
                    srcBottom = 165 - (tailY - clipBottom);
                } else {
                    srcBottom = 152 - tailY % 8;
                }
            }
            // Source rows are taken upward from srcBottom, so the bottom of the texture stays at
            // the tail.
            int sourceY = srcBottom - (bodyBottom - bodyTop);
            if (bodyBottom - bodyTop > 0) {
                drawImageRegion(p, sprites[holdBodySprites[lane][holdState][3]],
                        spriteFrames[lane][2][0] + holdBodySprites[lane][holdState][0], bodyTop,
                        holdBodySprites[lane][holdState][2], sourceY, 28, bodyBottom - bodyTop);
            }
        }
        // Head frame by hold state: 0 waiting uses frame 1, 1 held frame 2, 2 failed frame 4;
        // state 3 draws no head.
        switch (holdState) {
            case 0:
                drawArrowSprite(p, lane, headY, 1);
                return;
            case 1:
                drawArrowSprite(p, lane, headY, 2);
                return;
            case 2:
                drawArrowSprite(p, lane, headY, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the layout of the current list (listStyle 0: framed buttons, 1: label with value, 2: centered text)
     */
    private void setListLayout(int x, int y, int width, int height, int itemHeight, int listStyle) {
        // For a 20 px pitch and 70 px height that overflows, 54 px remain after the arrows; two
        // items take 40 and three 60, so listVisibleCount becomes 1 and two rows show.
        this.listX = x;
        this.listY = y;
        this.listWidth = width;
        this.listHeight = height;
        this.listItemHeight = itemHeight;
        this.listStyle = listStyle;
        listAvailHeight = height;
        listContentHeight = this.listItemHeight * itemCount;
        if (this.listStyle == 0) {
            // Style 0 drops the 3 px gap after the last button; style 1 drops one font line.
            listContentHeight -= 3;
        } else if (this.listStyle == 1) {
            listContentHeight -= fontMain.getHeight();
        }
        // A list that fits shows every item, so the inclusive span is itemCount - 1.
        if (listContentHeight <= listAvailHeight) {
            listScrollable = false;
            listTopIndex = 0;
            listVisibleCount = itemCount - 1;
            return;
        }
        listScrollable = true;
        // Counts rows until one no longer fits; the span stored is one less than the rows that
        // fit.
        int contentSize = this.listItemHeight;
        // reserve space for the scroll arrows
        listAvailHeight -= 16;
        for (int i = 1; i < itemCount; i++) {
            if ((contentSize += this.listItemHeight) > listAvailHeight) {
                listVisibleCount = i - 1;
                listTopIndex = 0;
                break;
            }
        }
        scrollListToCursor();
    }

    /**
     * Scrolls the list so the cursor is visible
     */
    private void scrollListToCursor() {
        // With a span of 0, one visible row, the top simply follows the cursor. Every branch that
        // scrolls requests a redraw and clears stateDirty.
        if (listVisibleCount == 0) {
            listTopIndex = cursorIndex;
            redrawRequested = true;
            stateDirty = false;
            return;
        }
        // Moving up keeps one item above the cursor when possible.
        if (cursorIndex <= listTopIndex) {
            listTopIndex = cursorIndex - 1;
            if (listTopIndex < 0) {
                listTopIndex = 0;
            }
            redrawRequested = true;
            stateDirty = false;
            return;
        }
        // Moving down keeps the cursor on the last visible row without passing the last item: 6
        // items, span 2, cursor 3 from top 0 gives top 2, showing items 2 to 4.
        if (cursorIndex >= listTopIndex + listVisibleCount) {
            listTopIndex = cursorIndex - listVisibleCount + 1;
            if (listTopIndex + listVisibleCount > itemCount - 1) {
                listTopIndex = itemCount - 1 - listVisibleCount;
            }
            redrawRequested = true;
            stateDirty = false;
        }
    }

    /**
     * Draws the visible items of the current list
     */
    private void drawOptionList(ClipPainter p) {
        // A scrolling list is centred on its rows; a list that fits is centred on its content
        // height.
        p.setClipRect(listX, listY, listWidth, listHeight);
        int y;
        if (listScrollable) {
            y = listY + listHeight / 2 - (listVisibleCount + 1) * listItemHeight / 2;
        } else {
            y = listY + (listAvailHeight - listContentHeight) / 2;
        }
        for (int i = 0; i <= listVisibleCount; i++) {
            int id = i + listTopIndex;
            // Partial redraws repaint only the cursor row and the previously focused row.
            if (fullRedraw || partialRedraw && (id == cursorIndex || id == focusIndex)) {
                if (listStyle == 0) {
                    if (partialRedraw && id == focusIndex) {
                        p.setColor(-16777216);
                        // The old cursor arrows beside the previously focused button are blacked
                        // out.
                        p.fillRect(listX + listWidth / 2 - maxLabelWidth / 2 - 13 - 1, y + lineHeight / 2 - 6, 13, 13);
                        p.fillRect(listX + listWidth / 2 + maxLabelWidth / 2 + 1, y + lineHeight / 2 - 6, 14, 13);
                    }
                    if (id == cursorIndex) {
                        drawImageRegion(p, sprites[1], listX + listWidth / 2 - maxLabelWidth / 2 - 13 - 1,
                                y + lineHeight / 2 - 6, 0, 0, 13, 13);
                        drawImageRegion(p, sprites[1], listX + listWidth / 2 + maxLabelWidth / 2 + 2,
                                y + lineHeight / 2 - 6, 14, 0, 13, 13);
                    }
                    // White button face with a light inner edge and a dark outline cut diagonally
                    // at two corners.
                    int buttonX = listX + listWidth / 2 - maxLabelWidth / 2;
                    p.setColor(16777215);
                    p.fillRect(buttonX + 2, y + 1, maxLabelWidth - 3, lineHeight - 1);
                    p.setColor(10079334);
                    p.drawLine(buttonX + 1, y + 1, buttonX + 1, y + lineHeight - 4);
                    p.drawLine(buttonX + 1, y + lineHeight - 3, buttonX + 3, y + lineHeight - 1);
                    p.drawLine(buttonX + maxLabelWidth - 3, y + 1, buttonX + maxLabelWidth - 1, y + 3);
                    p.drawLine(buttonX + maxLabelWidth - 1, y + 3, buttonX + maxLabelWidth - 1,
                            y + lineHeight - 1);
                    p.setColor(3368448);
                    p.drawLine(buttonX, y, buttonX + maxLabelWidth - 3, y);
                    p.drawLine(buttonX, y, buttonX, y + lineHeight - 3);
                    p.drawLine(buttonX, y + lineHeight - 3, buttonX + 3, y + lineHeight);
                    p.drawLine(buttonX + 3, y + lineHeight, buttonX + maxLabelWidth, y + lineHeight);
                    p.drawLine(buttonX + maxLabelWidth - 3, y, buttonX + maxLabelWidth, y + 3);
                    p.drawLine(buttonX + maxLabelWidth, y + lineHeight, buttonX + maxLabelWidth, y + 3);
                    fontMain.color = -6503911;
                    fontMain.drawString(p, strings[menuItems[id]], listX + listWidth / 2,
                            y + lineHeight / 2 - fontMain.getHeight() / 2, 17);
                } else if (listStyle == 2) {
                    if (partialRedraw) {
                        p.setColor(-16777216);
                        p.fillRect(0, y - 1, screenWidth, fontMain.getHeight() + 1);
                    }
                    drawOptionText(p, strings[menuItems[id]],
                            listX + listWidth / 2 - fontMain.getStringWidth(strings[menuItems[id]]) / 2, y, 20,
                            cursorIndex == id);
                } else {
                    // Partial redraws restore the row's background before redrawing label and
                    // value.
                    if (partialRedraw) {
                        drawListBackground(p, listX, y - 1, listWidth, listItemHeight);
                    }
                    textBuffer.setLength(0);
                    int item = menuItems[id];
                    drawOptionText(p, strings[item], listX, y, 20, cursorIndex == id);
                    if (item == 48) {
                        textBuffer.append(strings[51 + saveData[4]]);
                    } else if (item == 50) {
                        textBuffer.append(saveData[2] * 100 / 7);
                        textBuffer.append("%");
                    } else if (item == 65) {
                        textBuffer.append(songTitleBuffer.toString());
                    } else if (item == 66) {
                        textBuffer.append(themeNames[saveData[9]]);
                    }
                    if (textBuffer.length() > 0) {
                        // The value sits right-aligned 7 px from the list edge on the line under
                        // its label, flanked by arrows when selected.
                        int valueX = listX + listWidth - fontMain.getStringWidth(textBuffer.toString()) - 7;
                        if (cursorIndex == id) {
                            drawArrow(p, valueX, y + fontMain.getHeight() + fontMain.getHeight() / 3, 1, 7, -1);
                        }
                        drawOptionText(p, textBuffer.toString(), valueX, y + fontMain.getHeight(), 20,
                                cursorIndex == id);
                        int arrowX = valueX + (fontMain.getStringWidth(textBuffer.toString()) - 2);
                        if (cursorIndex == id) {
                            drawArrow(p, arrowX, y + fontMain.getHeight() + fontMain.getHeight() / 3, 3, 7, -1);
                        }
                    }
                }
            }
            y += listItemHeight;
        }
        if (listScrollable) {
            // Up and down arrows show only when items lie beyond the visible span.
            if (listTopIndex > 0) {
                drawArrow(p, listX + listWidth / 2, listY, 2, 7, 16777215);
            }
            if (listTopIndex + listVisibleCount < itemCount - 1) {
                drawArrow(p, listX + listWidth / 2, listY + listHeight - 7, 0, 7, 16777215);
            }
        }
        p.popClip();
    }

    /**
     * Measures the widest label of the current list
     */
    private void measureOptionWidth() {
        // Button width is the widest label of the current items plus 8 px, so it must run after
        // the menuItems list is filled.
        maxLabelWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            if (fontMain.getStringWidth(strings[menuItems[i]]) > maxLabelWidth) {
                maxLabelWidth = fontMain.getStringWidth(strings[menuItems[i]]);
            }
        }
        maxLabelWidth += 8;
    }
}
