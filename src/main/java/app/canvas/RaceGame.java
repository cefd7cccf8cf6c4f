/*
 * Runs a MIDP racing game's front end as a frame-driven state machine: render is called once per
 * frame, clears or shakes the screen, then dispatches on state, and inside STATE_MENU it
 * dispatches again on nextState. Most screen methods draw themselves, poll getKeyStates and move
 * on through setState, which keeps the previous screen in lastState and clears selection and keys.
 * On most screens a key press first sets okBtnOver or backBtnOver; the bottom-bar drawing turns
 * that into okBlur or backBlur, and the screen acts on the blur flag, so the pressed button shows
 * for a frame before the action. Images load lazily behind null checks and are dropped before a
 * race; startRace builds the race, a background thread loads it, and loadResult reads the outcome
 * back. Unlocks are written through unlockCar, unlockTrack and unlockFull to SaveStore and
 * restored from the GAMESTATUS record store at start-up.
 */
package app.canvas;

import app.text.TextConstants;
import app.text.TextRenderer;
import game.io.ResourceLoader;
import engine.math.TrigTable;
import engine.media.CarSprite;
import app.media.ConfigReader;
import app.media.MusicPlayer;
import race.LevelData;
import race.save.SaveStore;
import sms.SmsPayment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//游戏主逻辑类，负责菜单响应、绘制、关卡加载和比赛流程。
public final class RaceGame extends GameScreen {
    // state 的取值
    private static final byte STATE_INIT = 0;        //初始化资源
    /**
     * A value of state; the screen actually drawn is then picked by nextState, whose own set of
     * codes below reuses some of these numbers, so a code only means something together with the
     * field that holds it.
     */
    private static final byte STATE_MENU = 1;        //菜单状态，具体画面由 nextState 决定
    /**
     * Entered by assigning state directly rather than through setState, because setState always
     * leaves state at STATE_MENU.
     */
    private static final byte STATE_RACING = 2;      //比赛中
    /**
     * Set by hideNotify when the application is hidden; render waits here for any key and then
     * restores pre_state.
     */
    private static final byte STATE_PAUSED = 96;     //切回前台后的"按任意键继续"
    /**
     * Set by hideNotify while SmsPayment.sending is true; render returns to pre_state as soon as
     * that flag clears.
     */
    private static final byte STATE_SENDING = 99;    //短信发送中
    // nextState 的取值
    private static final byte STATE_SOUND_ASK = 1;   //是否开启声音
    private static final byte STATE_SPLASH = 2;      //游戏启动闪屏
    private static final byte STATE_START_MENU = 3;  //开始菜单
    private static final byte STATE_RESULT = 4;      //比赛结果
    private static final byte STATE_GAME_OVER = 5;   //比赛结果
    private static final byte STATE_VOLUME_MENU = 6; //音量控制
    private static final byte STATE_LOGO = 8;        //公司标志
    private static final byte STATE_HELP = 9;        //游戏说明
    private static final byte STATE_CREDITS = 10;    //鸣谢
    private static final byte STATE_CONFIRM_EXIT = 11; //确认退出
    private static final byte STATE_TRACK_SELECT = 12; //道路选择
    private static final byte STATE_PAUSE_MENU = 13; //比赛暂停菜单
    private static final byte STATE_PROGRESS = 14;   //loading
    private static final byte STATE_MINI_START = 16;
    private static final byte STATE_CAR_SELECT_MENU = 19; //car choice
    /**
     * The four payment screens run inside STATE_MENU like the other screens; each draws its price
     * text, waits for OK or Back, and then returns to a fixed screen whether or not a payment was
     * started.
     */
    private static final byte STATE_PAY_UNLOCK_CAR = 101;   //支付解锁车
    private static final byte STATE_PAY_UNLOCK_TRACK = 102; //支付解锁赛道
    private static final byte STATE_PAY_ENCHANTMENT = 103;  //支付增益
    private static final byte STATE_PAY_UPGRADE = 104;      //支付解锁全部游戏

    // getKeyStates() 的按键位
    private static final int KEY_UP = 0x1000;
    private static final int KEY_DOWN = 0x2000;
    private static final int KEY_LEFT = 0x4000;
    private static final int KEY_RIGHT = 0x8000;
    /**
     * Two bits, 0x400000 and 0x10000, so a test with & succeeds when either of the two keys is
     * down.
     */
    private static final int KEY_OK = 0x410000;
    /**
     * Covers 0x800000 and 0x200000; the 0x800000 bit is also KEY_RIGHT_SOFT, so a right soft key
     * press passes both the KEY_BACK and the KEY_RIGHT_SOFT test.
     */
    private static final int KEY_BACK = 0xa00000;
    private static final int KEY_RIGHT_SOFT = 0x800000;

    /**
     * Set in the constructor from the canvas size and read by nearly every layout formula, most of
     * which scale a 240 by 320 layout; for example 150 * h / 320 gives 150 on a 320-pixel-high
     * screen and 225 on a 480-pixel one.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    private int hudY;//车辆选择界面左右箭头y坐标
    private int trackY;//车辆参数条y坐标
    private Font menuFont;//菜单字体
    private Font smallFont;//小字体
    private Font largeFont;//大字体
    public byte state;//当前状态
    /**
     * Help and volume screens return here on Back, which lets the same screen serve both the start
     * menu and the race pause menu.
     */
    private byte lastState;//跳转之前的状态
    public int selected;//当前选项
    /**
     * Drives the race phase in render: 0 means the race must be built and the loader thread
     * started, 110 or more means loading has ended and the race is painted; drawProgress scales it
     * by /100 for the dial.
     */
    public int progress = 0;//进度百分比
    public boolean goReady = true;
    public static int shakeX;//画面抖动偏移
    public static int shakeY;
    /**
     * Only the pause key in render clears it, so the pause menu is drawn without the random
     * offset.
     */
    public static boolean shaking = false;//是否抖动画面
    Image imgLoadDial = null;
    Image imgLoadLabel = null;
    Image imgLoadDot = null;
    /**
     * Offset subtracted from the needle angle in both loading dials; it switches between two
     * values as degree cycles, which makes the needle jump briefly.
     */
    private long angle = 549030L;
    /**
     * Frame counter for both loading dials, running up to 25 and then back to 0; degree / 8 gives
     * the number of dots after the label, 1 from 9 to 15, 2 from 16 to 23 and 3 at 24 and 25.
     */
    private byte degree = 0;
    /**
     * Loader started once per race while progress is 0; render polls isAlive each frame and only
     * moves on once the thread has ended and the field is cleared.
     */
    private Thread loadresourcesthread = null;
    private byte nextState;//下一个状态
    /**
     * Static so hideNotify and render share it; holds the state to restore after the paused or
     * SMS-sending screen.
     */
    private static byte pre_state;
    private TextRenderer small;
    private TextRenderer big;
    /**
     * Set in STATE_INIT to one eighth of the screen height, so the press-any-key prompt at
     * lineHeight * 7 sits seven eighths of the way down.
     */
    private static int lineHeight;
    /**
     * clipX is 10 pixels on a 240-wide screen, scaled by width, and clipWidth is what remains
     * after that margin on both sides, e.g. 240 - 20 = 220.
     */
    private static int clipX = 0;
    private static int clipWidth = 0;
    /**
     * Height of background tile 0 plus 3, set in STATE_INIT; the scrolling strip sits on the line
     * at tileHeight + 2 and menus and text blocks start at tileHeight * 3.
     */
    private static int tileHeight = 0;
    private static int vertSpace = 0;
    private Image imgBtnYesSelect;//菜单皮肤
    private Image imgBtnYes;
    private Image imgBtnNoSelect;
    private Image imgBtnNo;
    private Image imgToolbar;
    private Image imgSoundAsk;
    private Image imgSplash;
    private Image imgSMask;
    private Image imgGuang;
    private Image imgBackground;
    private Image[] imgBackGroundTile;
    private Image imgMenuLine2;
    private Image imgMenuLine2Select;
    private Image imgSplashLogo;
    /** 数字、箭头、参数条等图片*/
    private Image[] imgNumber;
    /**
     * One preview sprite slot per car, filled only for the car being shown and released when the
     * car screen is confirmed or left.
     */
    private CarSprite[] imgCarSprite = null;
    /** 道路显示*/
    private Image[] imgTrackPicture = null;
    private Image[] imgTrackInfo = null;
    private Image[] imgTrackThumb = null;
    private Image[] imgTrackName = null;
    private Image[] imgSignSelect = null;
    private Image imgTrackPictureBG = null;
    private Image imgTrackInfoBG = null;
    private Image imgSegment2 = null;
    /** 杯子*/
    private Image[] imgCups = null;
    /** 锁显示*/
    private Image imgLock = null;
    /** 加载进度值*/
    private short loadX;
    /**
     * Set to 20 by resetLoading; advanceLoading ends the menu-loading screen once loadX reaches
     * SCREEN_WIDTH - loadStep * 4 - 15.
     */
    private short loadStep;
    /**
     * Loaded the first time OK is pressed during a race and never released by releaseMenuImages,
     * so later pauses reuse the same eight images.
     */
    private Image[] imgPauseItems = null;
    /**
     * Positions for two alternating tile rows and two sliding blocks in drawScrollBK; as instance
     * initializers they read SCREEN_WIDTH as it stands before the constructor body assigns it.
     */
    private int rowAX = SCREEN_WIDTH;
    private int rowBX = SCREEN_WIDTH;
    private int blockAX = SCREEN_WIDTH;
    private int blockBX = SCREEN_WIDTH;
    /**
     * Row A starts visible and row B hidden; drawScrollBK hands over between them so one row
     * enters while the other leaves.
     */
    private boolean rowAShown = true;
    private boolean rowBShown = false;
    private boolean blockAShown = true;
    private boolean blockBShown = false;
    private Random rnd = new Random();
    /**
     * Starting tile offsets for each row; drawScrollBK takes them modulo 4, so only tiles 0 to 3
     * appear in the rows.
     */
    private int rowAFirstTile = 1;
    private int rowBFirstTile = 3;
    /**
     * Logo frame counter; the logo stays until count exceeds fpsCount * 6, which with the default
     * 15 happens on frame 91.
     */
    private int count = 0;
    private int fpsCount = 15;
    /**
     * Filled by loadResult: bestTime is split by drawResult as milliseconds, and rank is the
     * 1-based place that drawResult uses directly as a digit image index.
     */
    private int bestTime = 0;
    private int rank = 0;
    private int[] raceTimes = null;
    private Image[] imgDialog = null;
    private Image[] imgNumberLaps = null;//结果显示
    private Image[] imgResultWords = null;
    private Image imgBack = null;
    private Image imgContinue = null;
    private static int NES_COLOR = 0x340f1e;
    private static int NES_WHITE = 0xffffff;
    /**
     * Index into mapName and the per-track tables for the race being started; set on the track
     * screen, or from unlockIndex when Start is chosen on the start menu.
     */
    private int selection;//比赛关号
    private Image[] imgMenuWords = null;
    private Image[] imgMenuWordsSelected = null;
    private Image imgGirl = null;
    private Image imgBall2 = null;
    private Image imgCarLight = null;
    /**
     * The start menu slides its items in one at a time: slideX is the moving x, slidingItem the
     * item in motion, and itemSliding[i] stays true until item i has arrived; the screens that
     * return to the start menu reset all three so the items slide in again.
     */
    private int slideX = -90;   // 灯效动画坐标
    private int slidingItem = 0;      // 灯效动画当前菜单项
    private boolean[] itemSliding = { true, true, true, true, true };// 灯效状态
    /**
     * Car shown on the car screen, wrapping over cars.length; playerCar takes this value when an
     * unlocked car is confirmed.
     */
    private int carIndex = 0;//当前车选择
    /**
     * Frame counter used by both selection screens; the side arrows are drawn 2 pixels further out
     * whenever it is a multiple of 4, giving a small pulse.
     */
    private byte blinkTick = 0;
    /**
     * isDirection and endX drive the slide-in of the info panel and car preview: endX starts at
     * 120 and is cut to two thirds each frame, 120, 80, 53, 35, 23, 15, 10, 6, 4, 2, 1, 0, so a
     * slide lasts about a dozen frames; isPre and isNext record whether the last change came from
     * Left or Right.
     */
    private boolean isDirection = true;
    private int endX = 120;
    private boolean isPre = false;
    private boolean isNext = false;
    private boolean isFinished = false;
    /**
     * Car that was shown before the last Left or Right press; its sprite is painted sliding away
     * while the new car comes in.
     */
    private int prevCarIndex = 0;
    /**
     * Visible widths of the stat bars on the car screen, grown by 5 each frame and reset to 0 when
     * the car changes, which animates the bars filling; partialBarWidth serves values ending in a
     * half pip, fullBarWidth whole values.
     */
    private int partialBarWidth = 0;
    private int fullBarWidth = 0;
    /**
     * Level from 1 to 5, where 1 means sound off and the others map to player volume (volume - 1)
     * * 25, so 2 gives 25 and 5 gives 100; static so it outlives screen changes.
     */
    private static int volume = 3;
    /**
     * The splash prompt flips between shown and hidden every blinkPeriod frames of ticker.
     */
    private int blinkPeriod = 15;
    private boolean showPrompt = true;
    private int textX = 0;
    /**
     * okBlur and backBlur are raised when drawBottomBar or drawSoftKey draws the pressed image;
     * the screen then acts on them and clears them together with okBtnOver and backBtnOver.
     */
    private boolean okBlur = false;
    private boolean backBlur = false;
    private int ticker = 0;
    private boolean okBtnOver = false;
    private boolean backBtnOver = false;
    private int count2 = 0;
    private int count3 = 0;
    public race.RaceGame race = null;
    public LevelData raceSetup = null;
    /**
     * Static car index chosen on the car screen; startRace uses it for the player's config and to
     * pick a different opponent car.
     */
    public static int playerCar = 0;
    private int opponentCar = 0;
    private String[] cars = { "c1", "c2", "c3"};              // 车名
    private String[] mapName = { "s1", "s2", "s3", "s4", "s5", "s6"};// 道路名
    /**
     * Per-track tables indexed by selection, six entries each to match mapName: opponent count
     * here, then laps and each opponent's speed level.
     */
    private int[] opponentCounts = { 3, 3, 3, 3, 3, 3 };
    private int[] lapCounts = { 2, 2, 3, 3, 4, 4 };
    private int[][] opponentSpeeds = { { 4, 4, 4, 4 }, { 5, 5, 5, 5 }, { 7, 7, 7, 7 }, { 8, 8, 8, 8 }, { 6, 6, 6, 6 }, { 7, 7, 7, 7 } };
    /**
     * Unlock state per track and per car; loadSaveData forces index 0 true in both, so one track
     * and one car are always playable, and the unlock methods below write changes through to
     * SaveStore.
     */
    private boolean[] trackUnlocked = { true, false, false, false, false, false }; //是否解锁了赛道
    private boolean[] carUnlocked = { true, false, false };//是否解锁了车
    private boolean[] trackWon = { false, false, false, false, false, false }; // 是否赢得该赛道
    /**
     * Three stat values per car, drawn as pips on the car screen: value / 10 whole pips plus half
     * a pip when value % 10 is not 0, so 35 shows three and a half.
     */
    private int[][] configs = { { 35, 30, 30 }, { 40, 40, 40 }, { 45, 50, 50 } };      // 车的三项参数条
    /**
     * unlockIndex moves to the track after trackIndex when the player wins, capped at the last
     * index; the start menu copies it into trackIndex and selection when Start is chosen.
     */
    private int unlockIndex = 0;
    private int trackIndex = 0;
    /**
     * Parsed in the constructor from /id.txt, which must hold the game id, '|', the server number,
     * '$', then the SMS channel.
     */
    public static String SERVER_TEL = null;
    public static String GAME_ID = null;
    private static String resources = null;
    /**
     * pay latches OK and pay1 latches Back on the payment screens, so the action runs after the
     * keys were reset in the same frame.
     */
    private static boolean pay = false;
    private static boolean pay1 = false;
    private static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Track offered for payment, saved before the payment screen opens so unlockTrack and the
     * return to the track list still know it after setState zeroes selected.
     */
    public int selection2 = 0;//待支付的赛道
    public static boolean isPaied = false;
    /**
     * Screen the upgrade payment screen opens afterwards, whether the player accepted or declined;
     * drawResult sets it before going there.
     */
    public static byte pay_upgrade;//支付完成后进入的状态
    public static boolean fullFlag = false;//true完全版本, false体验版本
    private static byte[] buffer1;
    private static String messageStr = "";
    public static boolean[] DEVICE_FEATURES = { false, false, false, false, false};
    /**
     * Frames the trial message overlay has been shown; the overlay is hidden once this passes 50.
     */
    private static int messageCount = 0;
    public static boolean isShowMessage = false;

    /**
     * Captures the screen size, derives the car-screen rows, starts menu music and parses /id.txt
     * into the SMS identifiers; image loading waits for the first render in STATE_INIT.
     */
    public RaceGame(MIDlet dlet) {
        super(dlet);
        SCREEN_WIDTH = getWidth();
        SCREEN_HEIGHT = getHeight();
        // Both rows scale from a 320-pixel-high layout: on a 320 screen hudY is 150 and trackY
        // 238, on a 400 screen 187 and 298.
        hudY = (150 * SCREEN_HEIGHT) / 320;
        trackY = (240 * SCREEN_HEIGHT) / 320 - 2;
        state = STATE_INIT;
        MusicPlayer.startMenuMusic();
        resources = readResource("/id.txt", resources);
        // For example a file reading A|B$C gives GAME_ID A, SERVER_TEL B and channel C; the parse
        // needs '|' to come before '$'.
        int k = resources.indexOf("|");
        int l = resources.indexOf("$");
        GAME_ID = resources.substring(0, k);
        SERVER_TEL = resources.substring(k + 1, l);
        SmsPayment.channel = resources.substring(l + 1, resources.length());
    }

    /**
     * Sets the current state. Note that states do not take effect until
     * render is called again.
     */
    public final void setState(final byte state) {
        // Menu screen changes go through here: the old nextState becomes lastState for Back,
        // selected restarts at 0, and pending keys are cleared so the press that caused the change
        // does not also act on the new screen. The requested screen goes into nextState and state
        // itself becomes STATE_MENU.
        lastState = nextState;
        this.state = STATE_MENU;
        selected = 0;
        nextState = state;
        resetKeys();
    }

    /**
     * This function is called on each game loop. It is up to you to do all your
     * processing and rendering in this function.
     */
    protected final void render(final Graphics g) {
        // While shaking, the frame is offset by a random translation and the clear is skipped;
        // otherwise the clip is reset and the whole screen filled with NES_COLOR before the state
        // switch draws over it.
        if (shaking) {
            shakeX = TrigTable.random((SCREEN_HEIGHT >> 6) - 2);
            shakeY = TrigTable.random((SCREEN_HEIGHT >> 6) - 2);
            g.translate(shakeX, shakeY);
        } else {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(NES_COLOR);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        switch (state) {
        // Runs on the first frame only: creates fonts and text renderers, loads the shared skin
        // images, computes layout values from the screen size, reads saved progress and moves on
        // to the logo, returning so nothing else is drawn that frame.
        case STATE_INIT: {
            menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            new TextRenderer(NES_WHITE, menuFont);
            new TextRenderer(NES_COLOR, menuFont);
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            small = new TextRenderer(NES_WHITE, smallFont);
            new TextRenderer(NES_COLOR, smallFont);
            big = new TextRenderer(NES_WHITE, largeFont);
            new TextRenderer(NES_COLOR, largeFont);
            if (imgBtnYesSelect == null) {
                imgBtnYesSelect = loadImage("/ok_Selected.png");
            }
            if (imgBtnYes == null) {
                imgBtnYes = loadImage("/ok_unSelected.png");
            }
            if (imgBtnNoSelect == null) {
                imgBtnNoSelect = loadImage("/exit_Selected.png");
            }
            if (imgBtnNo == null) {
                imgBtnNo = loadImage("/exit_unSelected.png");
            }
            if (imgToolbar == null) {
                imgToolbar = loadImage("/menuBottomItem.png");
            }
            if (imgSoundAsk == null) {
                imgSoundAsk = loadImage("/soundAsk.png");
            }
            if (imgBackground == null) {
                imgBackground = loadImage("/bacground.png");
            }
            if (imgBackGroundTile == null) {
                imgBackGroundTile = new Image[6];
            }
            if (imgMenuWords == null) {
                imgMenuWords = new Image[5];
            }
            if (imgMenuWordsSelected == null) {
                imgMenuWordsSelected = new Image[5];
            }
            for (int i = 0; i < 6; i++) {
                imgBackGroundTile[i] = loadImage("/tile_img" + i + ".png");
            }
            if (imgBackGroundTile[0] != null) {
                tileHeight = imgBackGroundTile[0].getHeight() + 3;
            }
            if (imgMenuLine2 == null) {
                imgMenuLine2 = loadImage("/item_unSelected.png");
            }
            if (imgMenuLine2Select == null) {
                imgMenuLine2Select = loadImage("/item_Selected.png");
            }
            loadCoreImages();
            loadGameImages();
            // Layout values read by later screens; on a 240 by 320 screen lineHeight is 40,
            // vertSpace 2 and clipX 10.
            lineHeight = SCREEN_HEIGHT >> 3;
            vertSpace = 2 * SCREEN_HEIGHT / 320;
            clipX = 10 * SCREEN_WIDTH / 240;
            clipWidth = SCREEN_WIDTH - (clipX << 1);
            resetLoading();
            // Has to run before any screen reads the unlock tables or fullFlag.
            loadSaveData();
            setState(STATE_LOGO);
            return;
        }
        case STATE_MENU:
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            switch (nextState) {
            // Sound question: OK turns music on at the current volume and Right soft turns it off
            // and sets volume to 1; either way the pressed button shows for one frame, then the
            // splash follows and the question image is dropped.
            case STATE_SOUND_ASK:
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(imgSoundAsk, (SCREEN_WIDTH - imgSoundAsk.getWidth()) >> 1,
                        SCREEN_HEIGHT - imgSoundAsk.getHeight(), Graphics.TOP | Graphics.LEFT);
                if (okBtnOver) {
                    g.drawImage(imgBtnYesSelect, 3, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
                    okBlur = true;
                } else {
                    g.drawImage(imgBtnYes, 3, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (backBtnOver) {
                    g.drawImage(imgBtnNoSelect, SCREEN_WIDTH - 3, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT);
                    backBlur = true;
                } else {
                    g.drawImage(imgBtnNo, SCREEN_WIDTH - 3, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
                if (okBlur) {
                    okBtnOver = false;
                    okBlur = false;
                    setState(STATE_SPLASH);
                    if (imgSoundAsk != null) {
                        imgSoundAsk = null;
                        System.gc();
                    }
                }
                if (backBlur) {
                    backBtnOver = false;
                    backBlur = false;
                    setState(STATE_SPLASH);
                    if (imgSoundAsk != null) {
                        imgSoundAsk = null;
                        System.gc();
                    }
                }
                if ((getKeyStates() & KEY_OK) != 0) {
                    resetKeys();
                    MusicPlayer.stopMusic();
                    MusicPlayer.enabled = true;
                    // With the default volume 3 this gives the player a volume of 50.
                    MusicPlayer.setVolume((volume - 1) * 25);
                    MusicPlayer.playMusic();
                    okBtnOver = true;
                }
                if ((getKeyStates() & KEY_RIGHT_SOFT) != 0) {
                    resetKeys();
                    MusicPlayer.enabled = false;
                    volume = 1;
                    backBtnOver = true;
                }
                break;
            case STATE_SPLASH:
                // Splash images load only while this screen is up and are dropped on the key press
                // that leaves it.
                if (imgSplash == null) {
                    imgSplash = loadImage("/splash.png");
                }
                g.drawImage(imgSplash, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (imgSMask == null) {
                    imgSMask = loadImage("/smask.png");
                }
                if (imgGuang == null) {
                    imgGuang = loadImage("/guang.png");
                }
                textX += 15;
                if (textX > SCREEN_WIDTH) {
                    textX = 0;
                }
                ticker++;
                // ticker counts frames; with blinkPeriod 15 the prompt shows and hides in turns of
                // about 15 frames, and at 1000 the count restarts with the prompt forced back on.
                if (ticker % blinkPeriod == 0) {
                    showPrompt = !showPrompt;
                }
                if (showPrompt) {
                    g.setClip(clipX, 0, clipWidth, SCREEN_HEIGHT);
                    big.drawText(g, SCREEN_WIDTH >> 1, lineHeight * 7, "按任意键继续",
                            TextConstants.ANCHOR_HCENTER | TextConstants.ANCHOR_VCENTER);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
                if (ticker >= 1000) {
                    ticker = 0;
                    showPrompt = true;
                }
                // The label drawn on the splash reflects fullFlag, trial or full version.
                if (!fullFlag) {
                    g.setColor(0xffffff);
                    g.setFont(menuFont);
                    g.drawString("体验版", 180, 125, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0xffffff);
                    g.setFont(menuFont);
                    g.drawString("正式版", 180, 125, Graphics.TOP | Graphics.LEFT);
                }
                // Any key at all, not only OK, leaves the splash for the start menu.
                if (getKeyStates() != 0) {
                    resetKeys();
                    imgSplash = null;
                    imgSMask = null;
                    imgGuang = null;
                    setState(STATE_START_MENU);
                    ticker = 0;
                }
                break;
            case STATE_START_MENU:
                drawStartMenu(g);
                break;
            case STATE_RESULT:
                // loadImages checks for null, so calling it each frame loads the result digits and
                // words only once.
                loadImages();
                drawResult(g);
                break;
            case STATE_GAME_OVER:
                loadImages();
                drawResult(g);
                break;
            case STATE_VOLUME_MENU:
                drawVolumeMenu(g);
                break;
            case STATE_LOGO:
                if (imgSplashLogo == null) {
                    imgSplashLogo = loadImage("/wxtj_logo.png");
                }
                count++;
                g.setColor(0xffffff);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(imgSplashLogo, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
                // With fpsCount 15 the logo stays up for 91 frames before the sound question
                // opens.
                if (count > fpsCount * 6) {
                    setState(STATE_SOUND_ASK);
                    if (imgSplashLogo != null) {
                        imgSplashLogo = null;
                        System.gc();
                    }
                }
                break;
            case STATE_HELP:
                drawHelp(g);
                break;
            case STATE_CREDITS:
                drawCredits(g);
                break;
            case STATE_CONFIRM_EXIT:
                drawConfirm(g);
                break;
            case STATE_TRACK_SELECT:
                drawTrackSelect(g);
                break;
            case STATE_PAUSE_MENU:
                drawMainMenu(g);
                break;
            case STATE_PROGRESS:
                // The dial is drawn from the current loadX and advanceLoading then moves loadX on,
                // so the dial shows the previous frame's value.
                drawLoadProgress(g);
                advanceLoading();
                break;
            case STATE_CAR_SELECT_MENU:
                drawCarSelect(g);
                // The track-select images are reloaded each frame behind null checks, so they are
                // ready when a car is confirmed.
                loadGameImages();
                break;
            case STATE_PAY_UNLOCK_CAR: {
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0xffffff);
                int fontHeight = textFont.getHeight();
                // Text starts two font lines above the vertical centre, and '|' forces the support
                // line onto its own row.
                drawWrapped(g, "开启车辆一次性收费1元，需发送1条短信，1元/条，共1条，不含通信费，付费后终身免费。" + '|' + "客服电话 010-55501234",
                        0, (SCREEN_HEIGHT - fontHeight) / 2 - (fontHeight << 1), SCREEN_WIDTH, fontHeight, 1, true);
                drawYesNo(g);
                // OK is tested first, so a frame with both keys down counts as accepting.
                if ((getKeyStates() & KEY_OK) != 0) {
                    pay = true;
                    resetKeys();
                } else if ((getKeyStates() & KEY_BACK) != 0) {
                    pay1 = true;
                    resetKeys();
                }
                if (pay) {
                    pay = false;
                    // unlockCar reads carIndex, so carIndex must still be the car that was shown
                    // when this screen opened.
                    SmsPayment payment = new SmsPayment(this);
                    payment.payCar();
                    setState(STATE_CAR_SELECT_MENU);
                }
                if (pay1) {
                    pay1 = false;
                    setState(STATE_CAR_SELECT_MENU);
                }
                break;
            }
            case STATE_PAY_UNLOCK_TRACK: {
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0xffffff);
                int fontHeight = textFont.getHeight();
                drawWrapped(g, "开启赛道一次性收费1元，需发送1条短信，1元/条，共1条，不含通信费，付费后终身免费。" + '|' + "客服电话 010-55501234",
                        0, (SCREEN_HEIGHT - fontHeight) / 2 - (fontHeight << 1), SCREEN_WIDTH, fontHeight, 1, true);
                drawYesNo(g);
                if ((getKeyStates() & KEY_OK) != 0) {
                    pay = true;
                    resetKeys();
                } else if ((getKeyStates() & KEY_BACK) != 0) {
                    pay1 = true;
                    resetKeys();
                }
                if (pay) {
                    pay = false;
                    SmsPayment payment = new SmsPayment(this);
                    payment.payTrack();
                    this.setState(STATE_TRACK_SELECT);
                    // Set after setState, which zeroes selected, so the track list reopens on the
                    // track offered for payment.
                    this.selected = this.selection2;
                }
                if (pay1) {
                    pay1 = false;
                    this.setState(STATE_TRACK_SELECT);
                    this.selected = this.selection2;
                }
                break;
            }
            case STATE_PAY_ENCHANTMENT: {
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0xffffff);
                int fontHeight = textFont.getHeight();
                drawWrapped(g, "开启高能燃料。开启后，比赛中每次氮气用尽，自动增加到补满为止，收费1元，需发送1条短信，1元/条，共1条，不含通信费，付费后可使用 1 次。" + '|' + "客服电话 010-55501234",
                        0, (SCREEN_HEIGHT - fontHeight) / 2 - (fontHeight << 1), SCREEN_WIDTH, fontHeight, 1, true);
                drawYesNo(g);
                if ((getKeyStates() & KEY_OK) != 0) {
                    pay = true;
                    resetKeys();
                } else if ((getKeyStates() & KEY_BACK) != 0) {
                    pay1 = true;
                    resetKeys();
                }
                if (pay) {
                    pay = false;
                    SmsPayment payment = new SmsPayment(this);
                    payment.payFuel();
                    // Returns by assigning state directly; the track screen already set progress
                    // to 0, so the next frame builds and loads the race.
                    this.state = STATE_RACING;
                }
                if (pay1) {
                    pay1 = false;
                    this.state = STATE_RACING;
                }
                break;
            }
            case STATE_PAY_UPGRADE: {
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0xffffff);
                int fontHeight = textFont.getHeight();
                drawWrapped(g, "当前是体验版本一次性收费1元激活游戏，需发送1条短信，1元/条，共1条，不含通信费，付费后终身免费。"
                        + '|' + "客服电话 010-55501234",
                        0, (SCREEN_HEIGHT - fontHeight) / 2 - (fontHeight << 1), SCREEN_WIDTH, fontHeight, 1, true);
                drawYesNo(g);
                if ((getKeyStates() & KEY_OK) != 0) {
                    pay = true;
                    resetKeys();
                } else if ((getKeyStates() & KEY_BACK) != 0) {
                    pay1 = true;
                    resetKeys();
                }
                if (pay) {
                    pay = false;
                    SmsPayment payment = new SmsPayment(this);
                    payment.payFull();
                    this.setState(pay_upgrade);
                }
                if (pay1) {
                    pay1 = false;
                    this.setState(pay_upgrade);
                }
                break;
            }
            default:
                break;
            }
            return;
        case STATE_RACING:
            // Race phase keyed on progress: 0 builds the race and starts the loader, values below
            // 110 show the loading dial until the thread ends, and 110 or more paints and steps
            // the race.
            if (progress >= 110) {
                if (!race.gameOver) {
                    // race.paint receives this frame's keys; OK afterwards opens the pause menu
                    // and freezes the race with setPaused(true).
                    race.paint(g, getKeyStates());
                    if ((getKeyStates() & KEY_OK) != 0) {
                        shaking = false;
                        if (imgPauseItems == null) {
                            imgPauseItems = new Image[8];
                            imgPauseItems[0] = loadImage("/p0.png");
                            imgPauseItems[1] = loadImage("/p1.png");
                            imgPauseItems[2] = loadImage("/menuword_se1.png");
                            imgPauseItems[3] = loadImage("/menuword_unse2.png");
                            imgPauseItems[4] = loadImage("/menuword_se2.png");
                            imgPauseItems[5] = loadImage("/menuword_unse3.png");
                            imgPauseItems[6] = loadImage("/p2.png");
                            imgPauseItems[7] = loadImage("/p3.png");
                        }
                        setState(STATE_PAUSE_MENU);
                        race.setPaused(true);
                    }
                    // In the trial version a message queued through showMessage is drawn over the
                    // race until messageCount passes 50, then the flag is cleared.
                    if (!fullFlag && isShowMessage) {
                        if (++messageCount > 50) {
                            messageCount = 0;
                            isShowMessage = false;
                        }
                        drawMessage(g);
                        return;
                    }
                    break;
                }
                // On game over the outcome is copied before stopRace nulls raceSetup, since
                // loadResult reads raceSetup.results and lapTimes.
                progress = 0;
                loadResult();
                stopRace();
                isPaied = false;
                setState(STATE_RESULT);
                return;
            }
            if (progress == 0) {
                // startRace builds raceSetup and race before the loader thread starts; menu,
                // track, car and splash images are dropped first to free memory, and the dialog
                // images are loaded because drawMessage and drawResult need them.
                startRace();
                goReady = true;
                releaseMenuImages();
                releaseTrackImages();
                releaseGameImages();
                releaseSplashImages();
                loadresourcesthread = new Thread(new LoadingTask(this));
                loadresourcesthread.start();
                loadDialogImages();
            }
            if (loadresourcesthread != null) {
                if (loadresourcesthread.isAlive()) {
                    drawProgress(g);
                    return;
                }
                // After the thread ends render yields and sleeps 100 ms once, then clears the
                // thread and sets progress to 110, so painting starts on the next frame.
                try {
                    Thread.yield();
                    Thread.sleep(100L);
                } catch (InterruptedException ie) {
                }
                loadresourcesthread = null;
                progress = 110;
            }
            break;
        // Any key restores the saved state and calls MusicPlayer.toggleMusic; the frame returns
        // without drawing the resumed screen.
        case STATE_PAUSED:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            big.drawText(g, SCREEN_WIDTH >> 1, lineHeight * 7, "按任意键继续",
                    TextConstants.ANCHOR_HCENTER | TextConstants.ANCHOR_VCENTER);
            if (getKeyStates() != 0) {
                state = pre_state;
                MusicPlayer.toggleMusic();
                resetKeys();
                return;
            }
            break;
        // Shown until SmsPayment.sending turns false, then the state from before hideNotify
        // returns.
        case STATE_SENDING:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(0xffffff);
            g.drawString("短信发送中", SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.TOP | Graphics.HCENTER);
            if (!SmsPayment.sending) {
                state = pre_state;
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * 绘制比赛资源的加载进度
     *
     * @param g 图形设备接口
     */
    private void drawProgress(final Graphics g) {
        // The needle angle grows with progress on a 0 to 100 scale minus the jitter offset in
        // angle, and its tip is 35 pixels from the centre, the table's fixed-point cosine and sine
        // being brought back to pixels by the >> 20 shift.
        if (imgLoadDial == null) {
            imgLoadDial = loadImage("/load1.png");
        }
        if (imgLoadLabel == null) {
            imgLoadLabel = loadImage("/load2.png");
        }
        if (imgLoadDot == null) {
            imgLoadDot = loadImage("/load3.png");
        }
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        long angle1 = progress * 4117725L / 100L - angle;
        int x = SCREEN_WIDTH / 2;
        int y = SCREEN_HEIGHT / 2;
        int x1 = x - (int) (35 * TrigTable.cos(angle1) >> 20);
        int y1 = y - (int) (35 * TrigTable.sin(angle1) >> 20);
        g.drawImage(imgLoadDial, x, y, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xff0000);
        g.drawLine(x, y, x1, y1);
        // The label sits 100 pixels below the centre on a 320-high screen, 20 pixels left, and the
        // dots follow it 10 pixels apart.
        g.drawImage(imgLoadLabel, x - 20, y + 100 * SCREEN_HEIGHT / 320, Graphics.HCENTER | Graphics.VCENTER);
        degree++;
        if (degree > 8) {
            for (int l = 0; l < degree / 8; l++) {
                g.drawImage(imgLoadDot, x - 20 + imgLoadLabel.getWidth() / 2 + (l + 1) * 10,
                        y + 100 * SCREEN_HEIGHT / 320, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (degree > 24) {
            degree = 0;
        }
        // Whenever degree is a multiple of 7 the offset switches for one frame, which gives the
        // needle its jump.
        if (degree % 7 == 0) {
            angle = 823545L;
            return;
        }
        angle = 549030L;
    }

    /**
     * Drops the logo and sound-question images; it runs before each race and on every frame of the
     * menu-loading screen, and does nothing more once they are null.
     */
    private void releaseSplashImages() {
        if (imgSplashLogo != null) {
            imgSplashLogo = null;
        }
        if (imgSoundAsk != null) {
            imgSoundAsk = null;
        }
    }

    /**
     * Drops the start-menu and skin images before a race; array elements are nulled but the arrays
     * kept, so the menu screens' per-frame null checks can reload tiles and words later.
     */
    private void releaseMenuImages() {
        if (imgBackground != null) {
            imgBackground = null;
        }
        for (int i = 0; i < 6; i++) {
            if (imgBackGroundTile[i] != null) {
                imgBackGroundTile[i] = null;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (imgMenuWords[i] != null) {
                imgMenuWords[i] = null;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (imgMenuWordsSelected[i] != null) {
                imgMenuWordsSelected[i] = null;
            }
        }
        if (imgGirl != null) {
            imgGirl = null;
        }
        if (imgBall2 != null) {
            imgBall2 = null;
        }
        if (imgCarLight != null) {
            imgCarLight = null;
        }
        if (imgMenuLine2 != null) {
            imgMenuLine2 = null;
        }
        if (imgMenuLine2Select != null) {
            imgMenuLine2Select = null;
        }
        if (imgBtnYesSelect != null) {
            imgBtnYesSelect = null;
        }
        if (imgBtnYes != null) {
            imgBtnYes = null;
        }
        if (imgBtnNoSelect != null) {
            imgBtnNoSelect = null;
        }
        if (imgBtnNo != null) {
            imgBtnNo = null;
        }
        if (imgToolbar != null) {
            imgToolbar = null;
        }
        if (imgBackground != null) {
            imgBackground = null;
        }
        for (int i = 0; i < 6; i++) {
            if (imgBackGroundTile[i] != null) {
                imgBackGroundTile[i] = null;
            }
        }
    }

    /**
     * Loads the track-select images and the arrow and bar images used on the car screen, each
     * group only when missing, so repeated calls cost only the checks. imgSegment2 is imgNumber[4]
     * mirrored and rotated 180 degrees, which flips it top to bottom, so imgNumber must already
     * hold that image.
     */
    private void loadGameImages() {
        try {
            if (imgTrackPicture == null) {
                imgTrackPicture = new Image[6];
                for (int n = 0; n < 6; n++) {
                    imgTrackPicture[n] = loadImage("/s" + (n + 1) + ".png");
                }
            }
            if (imgTrackInfo == null) {
                imgTrackInfo = new Image[6];
                for (int n = 0; n < 6; n++) {
                    imgTrackInfo[n] = loadImage("/tbi" + n + ".png");
                }
            }
            if (imgTrackName == null) {
                imgTrackName = new Image[6];
                for (int n = 0; n < 6; n++) {
                    imgTrackName[n] = loadImage("/tni" + n + ".png");
                }
            }
            if (imgTrackThumb == null) {
                imgTrackThumb = new Image[6];
                for (int n = 0; n < 6; n++) {
                    imgTrackThumb[n] = loadImage("/tidi" + n + ".png");
                }
            }
            if (imgSignSelect == null) {
                imgSignSelect = new Image[2];
                for (int n = 0; n < 2; n++) {
                    imgSignSelect[n] = loadImage("/sq" + n + ".png");
                }
            }
            if (imgCups == null) {
                imgCups = new Image[2];
                for (int n = 0; n < 2; n++) {
                    imgCups[n] = loadImage("/cup" + n + ".png");
                }
            }
            if (imgTrackPictureBG == null) {
                imgTrackPictureBG = loadImage("/pst.png");
            }
            if (imgNumber[1] == null) {
                imgNumber[1] = loadImage("/sci1.png");
            }
            if (imgNumber[2] == null) {
                imgNumber[2] = loadImage("/sci2.png");
            }
            if (imgTrackInfoBG == null) {
                imgTrackInfoBG = loadImage("/bgBottom.png");
            }
            if (imgNumber[4] == null) {
                imgNumber[4] = loadImage("/sci4.png");
            }
            if (imgSegment2 == null) {
                imgSegment2 = Image.createImage(imgNumber[4], 0, 0, imgNumber[4].getWidth(), imgNumber[4].getHeight(), Sprite.TRANS_MIRROR_ROT180);
            }
            if (imgLock == null) {
                imgLock = loadImage("/Lock.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops everything loadGameImages created; it indexes the arrays without null checks, so
     * loadGameImages must have run since the last release, which holds when render calls it at
     * race start.
     */
    private void releaseGameImages() {
        for (int n = 0; n < 6; n++) {
            imgTrackPicture[n] = null;
            imgTrackInfo[n] = null;
            imgTrackName[n] = null;
            imgTrackThumb[n] = null;
        }
        for (int n = 0; n < 2; n++) {
            imgSignSelect[n] = null;
        }
        for (int n = 0; n < 2; n++) {
            imgCups[n] = null;
        }
        imgTrackPicture = null;
        imgTrackInfo = null;
        imgTrackName = null;
        imgTrackThumb = null;
        imgSignSelect = null;
        imgCups = null;
        imgTrackPictureBG = null;
        imgTrackInfoBG = null;
        imgSegment2 = null;
        imgLock = null;
    }

    /**
     * Creates the empty car-sprite array and loads the ten sci digits and the lock when missing;
     * releaseTrackImages nulls imgNumber's elements but keeps the array, so a later call here does
     * not reload them and the car screen refills the slots itself.
     */
    private void loadCoreImages() {
        try {
            if (imgCarSprite == null) {
                imgCarSprite = new CarSprite[3];
            }
            // 加载数字、字符、图标
            if (imgNumber == null) {
                imgNumber = new Image[10];
                for (int n = 0; n < 10; n++) {
                    imgNumber[n] = loadImage("/sci" + n + ".png");
                }
            }
            if (imgLock == null) {
                imgLock = loadImage("/Lock.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the shared digit images, releases each car sprite before dropping it, and drops the
     * lock; called when a race starts.
     */
    public final void releaseTrackImages() {
        for (int i = 0; i < 10; i++) {
            if (imgNumber[i] != null) {
                imgNumber[i] = null;
            }
        }
        // 车
        if (imgCarSprite != null) {
            for (int n = 0; n < imgCarSprite.length; n++) {
                if (imgCarSprite[n] != null) {
                    imgCarSprite[n].release();
                }
                imgCarSprite[n] = null;
            }
            imgCarSprite = null;
        }
        imgLock = null;
    }

    /**
     * 推进菜单资源的加载进度
     */
    private void advanceLoading() {
        // Runs each frame of the menu-loading screen: after loadX passes 20 it reloads core and
        // track images, and loadX grows 5 per frame until it reaches SCREEN_WIDTH - 95 with
        // loadStep 20, e.g. 145 on a 240-wide screen after 29 frames, when the start menu opens.
        if (loadX > 20) {
            loadCoreImages();
            loadGameImages();
        }
        try {
            releaseSplashImages();
            loadX += 5;
            if (loadX >= SCREEN_WIDTH - (loadStep << 2) - 15) {
                setState(STATE_START_MENU);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制菜单资源的加载进度
     *
     * @param g 图形设备接口
     */
    private void drawLoadProgress(final Graphics g) {
        // Same dial as drawProgress, but driven by loadX with its own scale, since loadX ends near
        // SCREEN_WIDTH - 95 rather than at 100.
        if (imgLoadDial == null) {
            imgLoadDial = loadImage("/load1.png");
        }
        if (imgLoadLabel == null) {
            imgLoadLabel = loadImage("/load2.png");
        }
        if (imgLoadDot == null) {
            imgLoadDot = loadImage("/load3.png");
        }
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        long angle1 = loadX * 2745150L / 100L - angle;
        int x = SCREEN_WIDTH / 2;
        int y = SCREEN_HEIGHT / 2;
        int x1 = x - (int) (35 * TrigTable.cos(angle1) >> 20);
        int y1 = y - (int) (35 * TrigTable.sin(angle1) >> 20);
        g.drawImage(imgLoadDial, x, y, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xff0000);
        g.drawLine(x, y, x1, y1);
        g.drawImage(imgLoadLabel, x - 20, y + 100 * SCREEN_HEIGHT / 320, Graphics.HCENTER | Graphics.VCENTER);
        degree++;
        if (degree > 8) {
            for (int l = 0; l < degree / 8; l++) {
                g.drawImage(imgLoadDot, x - 20 + imgLoadLabel.getWidth() / 2 + (l + 1) * 10,
                        y + 100 * SCREEN_HEIGHT / 320, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (degree > 24) {
            degree = 0;
        }
        if (degree % 7 == 0) {
            angle = 823545L;
        } else {
            angle = 549030L;
        }
        g.setColor(0xffffff);
    }

    /**
     * 重置加载进度并加载进度条图片
     */
    private void resetLoading() {
        // Called at start-up and before each menu-loading screen: rewinds loadX and sets the
        // finish point advanceLoading uses.
        loadX = 0;
        loadStep = 20;
        if (imgLoadDial == null) {
            imgLoadDial = loadImage("/load1.png");
        }
        if (imgLoadLabel == null) {
            imgLoadLabel = loadImage("/load2.png");
        }
        if (imgLoadDot == null) {
            imgLoadDot = loadImage("/load3.png");
        }
    }

    /**
     * 比赛暂停菜单
     *
     * @param g 图形设备接口
     */
    private void drawMainMenu(final Graphics g) {
        // Pause menu drawn while the race is frozen; it reloads any skin image a race start
        // released, then draws four rows, one per image pair in imgPauseItems.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (imgBackground == null) {
            imgBackground = loadImage("/bacground.png");
        }
        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 6; i++) {
            if (imgBackGroundTile[i] == null) {
                imgBackGroundTile[i] = loadImage("/tile_img" + i + ".png");
            }
        }
        drawScrollBK(g);
        if (imgToolbar == null) {
            imgToolbar = loadImage("/menuBottomItem.png");
        }
        if (imgMenuLine2 == null) {
            imgMenuLine2 = loadImage("/item_unSelected.png");
        }
        if (imgMenuLine2Select == null) {
            imgMenuLine2Select = loadImage("/item_Selected.png");
        }
        if (imgBtnYesSelect == null) {
            imgBtnYesSelect = loadImage("/ok_Selected.png");
        }
        if (imgBtnYes == null) {
            imgBtnYes = loadImage("/ok_unSelected.png");
        }
        if (imgBtnNoSelect == null) {
            imgBtnNoSelect = loadImage("/exit_Selected.png");
        }
        if (imgBtnNo == null) {
            imgBtnNo = loadImage("/exit_unSelected.png");
        }
        int x = SCREEN_WIDTH / 2;
        // Four rows spaced 1.5 item heights apart span 5.5 heights, so this centres the block;
        // 30-pixel rows on a 320 screen start at (320 - 165) / 2 = 77.
        int y = (SCREEN_HEIGHT - imgMenuLine2.getHeight() * 11 / 2) / 2;
        // imgPauseItems holds two images per item, so the item count is half its length.
        for (int i = 0; i < imgPauseItems.length / 2; i++) {
            if (i == selected) {
                g.drawImage(imgMenuLine2Select, x, y + i * imgMenuLine2.getHeight() * 3 / 2, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(imgPauseItems[i << 1], x, y + i * imgMenuLine2.getHeight() * 3 / 2 + 2, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(imgMenuLine2, x, y + i * imgMenuLine2.getHeight() * 3 / 2, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(imgPauseItems[(i << 1) + 1], x, y + i * imgMenuLine2.getHeight() * 3 / 2 + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawBottomBar(g, imgBtnYes, imgBtnNo, imgBtnYesSelect, imgBtnNoSelect, false);
        // okBlur comes from drawBottomBar just above, after the pressed OK was shown for a frame;
        // row 0 resumes, 1 opens volume, 2 help, 3 ends the race and goes through the loading
        // screen to the start menu.
        if (okBlur) {
            okBtnOver = false;
            okBlur = false;
            switch (selected) {
            case 0:
                // The menu images are not needed while racing, so resuming drops them again.
                releaseMenuImages();
                state = STATE_RACING;
                race.setPaused(false);
                break;
            case 1:
                setState(STATE_VOLUME_MENU);
                break;
            case 2:
                setState(STATE_HELP);
                break;
            case 3:
                progress = 0;
                goReady = true;
                slideX = 0;
                slidingItem = 0;
                isPaied = false;
                for (int i = 0; i < 5; i++) {
                    itemSliding[i] = true;
                }
                // Quitting resets the start-menu slide, rewinds the loading screen and releases
                // the race; stopRace leaves progress at 0 for the next race.
                resetLoading();
                setState(STATE_PROGRESS);
                stopRace();
                break;
            default:
                break;
            }
        } else if (backBlur) {
            backBtnOver = false;
            backBlur = false;
        }
        if ((getKeyStates() & KEY_UP) != 0) {
            // Adding the row count before % keeps the result non-negative: from row 0, Up gives (0
            // - 1 + 4) % 4 = 3.
            selected = (selected - 1 + imgPauseItems.length / 2) % (imgPauseItems.length / 2);
            resetKeys();
            return;
        }
        if ((getKeyStates() & KEY_DOWN) != 0) {
            selected = (selected + 1) % (imgPauseItems.length / 2);
            resetKeys();
            return;
        }
        if ((getKeyStates() & KEY_OK) != 0) {
            okBtnOver = true;
            resetKeys();
            return;
        }
        // Back resumes the race at once, without the one-frame highlight delay, so no press is
        // left pending for the next menu.
        if ((getKeyStates() & KEY_BACK) != 0) {
            state = STATE_RACING;
            race.setPaused(false);
            backBtnOver = false;
            resetKeys();
        }
    }

    /**
     * 道路选择
     *
     * @param g 图形设备接口
     */
    private void drawTrackSelect(final Graphics g) {
        // Track list: draws the selected track's picture, a sliding info panel, a lock on locked
        // tracks, three page markers with thumbnails, the name strip and a cup. Left and Right
        // wrap over the six tracks, OK on an unlocked track starts the race, and OK on a locked
        // one opens payment in the full version.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (imgBackground == null) {
            imgBackground = loadImage("/bacground.png");
        }
        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (imgToolbar == null) {
            imgToolbar = loadImage("/menuBottomItem.png");
        }
        if (imgMenuLine2 == null) {
            imgMenuLine2 = loadImage("/item_unSelected.png");
        }
        if (imgMenuLine2Select == null) {
            imgMenuLine2Select = loadImage("/item_Selected.png");
        }
        if (imgBtnYesSelect == null) {
            imgBtnYesSelect = loadImage("/ok_Selected.png");
        }
        if (imgBtnYes == null) {
            imgBtnYes = loadImage("/ok_unSelected.png");
        }
        if (imgBtnNoSelect == null) {
            imgBtnNoSelect = loadImage("/exit_Selected.png");
        }
        if (imgBtnNo == null) {
            imgBtnNo = loadImage("/exit_unSelected.png");
        }
        // The track arrays must already be loaded by loadGameImages; this method does not reload
        // them.
        g.drawImage(imgTrackPictureBG, (SCREEN_WIDTH - imgTrackPictureBG.getWidth()) / 2, (35 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.LEFT);
        g.drawImage(imgTrackPicture[selected], (SCREEN_WIDTH - imgTrackPicture[selected].getWidth()) / 2, (75 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.LEFT);
        // With isDirection the panel slides in from the right by endX; after a Left or Right press
        // isPre or isNext picks the side it moves on, while isFinished keeps a copy drawn near the
        // centre as endX shrinks.
        if (isDirection) {
            g.drawImage(imgTrackInfoBG, SCREEN_WIDTH / 2 + endX, (177 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(imgTrackInfo[selected], SCREEN_WIDTH / 2 + endX, (148 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.HCENTER);
            endX = (endX << 1) / 3;
        } else {
            if (isPre) {
                g.drawImage(imgTrackInfoBG, endX - 80, (177 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(imgTrackInfo[selected], endX - 80, (148 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.HCENTER);
                endX = (endX << 1) / 3;
                if (endX == 0) {
                    isFinished = true;
                    isPre = false;
                }
            } else if (isNext) {
                g.drawImage(imgTrackInfoBG, SCREEN_WIDTH - endX + 80, (177 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(imgTrackInfo[selected], SCREEN_WIDTH - endX + 80, (148 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.HCENTER);
                endX = (endX << 1) / 3;
                if (endX == 0) {
                    isFinished = true;
                    isNext = false;
                }
            }
            if (isFinished) {
                if (isPre) {
                    g.drawImage(imgTrackInfoBG, SCREEN_WIDTH / 2 + endX, (177 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(imgTrackInfo[selected], SCREEN_WIDTH / 2 + endX, (148 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.HCENTER);
                    endX = (endX << 1) / 3;
                } else {
                    g.drawImage(imgTrackInfoBG, SCREEN_WIDTH / 2 - endX, (177 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(imgTrackInfo[selected], SCREEN_WIDTH / 2 - endX, (148 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.HCENTER);
                    endX = (endX << 1) / 3;
                }
            }
        }
        if (!trackUnlocked[selected]) {
            g.drawImage(imgLock, SCREEN_WIDTH / 2, (175 * SCREEN_HEIGHT) / 320, Graphics.HCENTER | Graphics.VCENTER);
        }
        blinkTick++;
        if (blinkTick >= 255) {
            blinkTick = 0;
        }
        int nx = SCREEN_WIDTH - 15 - imgNumber[2].getWidth();
        if (blinkTick % 4 == 0) {
            g.drawImage(imgNumber[1], 15, (225 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgNumber[2], nx, (225 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(imgNumber[1], 13, (225 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgNumber[2], nx + 2, (225 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.LEFT);
        }
        // Tracks are grouped in pages of three: selected % 3 picks the highlighted marker, drawn
        // with imgSignSelect[0], and the others use imgSignSelect[1]; track 4, for example,
        // highlights the second marker of the second page.
        for (int j = 0; j < selected % 3; j++) {
            g.drawImage(imgSignSelect[1], (SCREEN_WIDTH - imgSignSelect[1].getWidth() * 3 - 20) / 2 + j * (imgSignSelect[1].getWidth() + 10),
                    (225 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(imgSignSelect[0], (SCREEN_WIDTH - imgSignSelect[0].getWidth() * 3 - 20) / 2 + selected % 3 * (imgSignSelect[1].getWidth() + 10),
                (225 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.LEFT);
        for (int k = selected % 3 + 1; k < 3; k++) {
            g.drawImage(imgSignSelect[1], (SCREEN_WIDTH - imgSignSelect[1].getWidth() * 3 - 20) / 2 + k * (imgSignSelect[1].getWidth() + 10),
                    (225 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.LEFT);
        }
        // Thumbnails follow the page, tracks 0 to 2 while selected is below 3 and 3 to 5
        // otherwise, each inset 5 pixels into its marker.
        if (selected < 3) {
            for (int j = 0; j < 3; j++) {
                g.drawImage(imgTrackThumb[j], (SCREEN_WIDTH - imgSignSelect[1].getWidth() * 3 - 20) / 2 + j * (imgSignSelect[1].getWidth() + 10) + 5,
                        225 * SCREEN_HEIGHT / 320 + 5, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            for (int j = 3; j < 6; j++) {
                g.drawImage(imgTrackThumb[j], (SCREEN_WIDTH - imgSignSelect[1].getWidth() * 3 - 20) / 2 + (j - 3) * (imgSignSelect[1].getWidth() + 10) + 5,
                        225 * SCREEN_HEIGHT / 320 + 5, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Nine copies of the flipped bar image form the strip under the track name, centred
        // horizontally.
        for (int k = 0; k < 9; k++) {
            g.drawImage(imgSegment2, (SCREEN_WIDTH - imgSegment2.getWidth() * 9) / 2 + k * imgSegment2.getWidth(), (262 * SCREEN_HEIGHT) / 320, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(imgTrackName[selected], SCREEN_WIDTH / 2, (264 * SCREEN_HEIGHT) / 320 - 1, Graphics.TOP | Graphics.HCENTER);
        // The second cup image marks a track won, from trackWon set in drawResult.
        if (trackWon[selected]) {
            g.drawImage(imgCups[1], (200 * SCREEN_WIDTH) / 240, (264 * SCREEN_HEIGHT) / 320 - 1, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawImage(imgCups[0], (200 * SCREEN_WIDTH) / 240, (264 * SCREEN_HEIGHT) / 320 - 1, Graphics.TOP | Graphics.HCENTER);
        }
        if ((getKeyStates() & KEY_LEFT) != 0) {
            selected = (selected - 1 + mapName.length) % mapName.length;
            isPre = true;
            isFinished = true;
            endX = 120;
            isDirection = false;
            resetKeys();
        } else if ((getKeyStates() & KEY_RIGHT) != 0) {
            selected = (selected + 1) % mapName.length;
            isNext = true;
            isFinished = true;
            endX = 120;
            isDirection = false;
            resetKeys();
        } else if ((getKeyStates() & KEY_OK) != 0) {
            // OK only raises okBtnOver here; the start runs in the okBtnOver block below on the
            // same frame, because this screen tests okBtnOver directly instead of waiting for
            // okBlur.
            if (trackUnlocked[selected]) {
                isFinished = false;
                isDirection = true;
                endX = 120;
                okBtnOver = true;
                resetKeys();
            } else if (fullFlag) {
                selection2 = selected;
                setState(STATE_PAY_UNLOCK_TRACK);
            }
        } else if ((getKeyStates() & KEY_BACK) != 0) {
            isFinished = false;
            isDirection = true;
            endX = 120;
            backBtnOver = true;
            resetKeys();
        }
        drawBottomBar(g, imgBtnYes, imgBtnNo, imgBtnYesSelect, imgBtnNoSelect, false);
        if (okBtnOver) {
            resetKeys();
            if (trackUnlocked[selected]) {
                okBtnOver = false;
                okBlur = false;
                // progress 0 makes render build the race; in the full version the fuel offer comes
                // first and returns to racing either way.
                trackIndex = unlockIndex;
                selection = selected;
                progress = 0;
                goReady = true;
                if (fullFlag) {
                    setState(STATE_PAY_ENCHANTMENT);
                    return;
                }
                state = STATE_RACING;
                return;
            }
        } else if (backBtnOver) {
            resetKeys();
            backBtnOver = false;
            backBlur = false;
            loadCoreImages();
            setState(STATE_CAR_SELECT_MENU);
        }
    }

    /**
     * Exit confirmation: OK stops the music and calls GameScreen.stop, Back returns to the start
     * menu and restarts its slide-in; both act on the blur flag raised by drawBottomBar a frame
     * after the press.
     */
    private void drawConfirm(final Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (imgToolbar == null) {
            imgToolbar = loadImage("/menuBottomItem.png");
        }
        if (imgMenuLine2 == null) {
            imgMenuLine2 = loadImage("/item_unSelected.png");
        }
        if (imgMenuLine2Select == null) {
            imgMenuLine2Select = loadImage("/item_Selected.png");
        }
        if (imgBtnYesSelect == null) {
            imgBtnYesSelect = loadImage("/ok_Selected.png");
        }
        if (imgBtnYes == null) {
            imgBtnYes = loadImage("/ok_unSelected.png");
        }
        if (imgBtnNoSelect == null) {
            imgBtnNoSelect = loadImage("/exit_Selected.png");
        }
        if (imgBtnNo == null) {
            imgBtnNo = loadImage("/exit_unSelected.png");
        }
        for (int i = 0; i < 6; i++) {
            if (imgBackGroundTile[i] == null) {
                imgBackGroundTile[i] = loadImage("/tile_img" + i + ".png");
            }
        }
        drawScrollBK(g);
        drawBottomBar(g, imgBtnYes, imgBtnNo, imgBtnYesSelect, imgBtnNoSelect, false);
        big.drawText(g, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, "你确定吗", TextConstants.ANCHOR_HCENTER | TextConstants.ANCHOR_VCENTER);
        if (okBlur) {
            okBtnOver = false;
            okBlur = false;
            MusicPlayer.stopMusic();
            GameScreen.stop();
        }
        if (backBlur) {
            backBtnOver = false;
            backBlur = false;
            setState(STATE_START_MENU);
            slideX = 0;
            slidingItem = 0;
            for (int i = 0; i < 5; i++) {
                itemSliding[i] = true;
            }
        }
        if ((getKeyStates() & KEY_OK) != 0) {
            okBtnOver = true;
            resetKeys();
            return;
        }
        if ((getKeyStates() & KEY_BACK) != 0) {
            backBtnOver = true;
            resetKeys();
        }
    }

    /**
     * Animated strip along the top used by the menus: two tile rows take turns moving left 1 pixel
     * per frame and two blocks 5 pixels per frame, each pair handing over so the strip does not
     * empty. All six imgBackGroundTile entries must be loaded, which its callers see to first.
     */
    private void drawScrollBK(final Graphics g) {
        // 滚动线
        g.setColor(0xffffff);
        g.fillRect(0, tileHeight + 2, SCREEN_WIDTH, 2);
        // When row A is 150 pixels past the left edge, row B enters at the right; at 300 past, row
        // A is hidden and given a new random first tile, and row B does the same in turn.
        if (rowAX < -150 && !rowBShown) {
            rowBShown = true;
            rowBX = SCREEN_WIDTH;
        }
        if (rowAX < -300 && rowAShown) {
            rowAShown = false;
            rowAFirstTile = rnd.nextInt(6) + 1;
        }
        if (rowBX < -150 && !rowAShown) {
            rowAShown = true;
            rowAX = SCREEN_WIDTH;
        }
        if (rowBX < -300 && rowBShown) {
            rowBShown = false;
            rowBFirstTile = rnd.nextInt(10) + 2;
        }
        int p = 0;
        // Each tile is placed at the running sum of tile widths plus 13 pixels per step for row A,
        // 10 for row B, anchored by its bottom-right corner on the line at tileHeight + 2.
        if (rowAShown) {
            rowAX--;
            for (int a = 0; a < 10; a++) {
                p += imgBackGroundTile[(rowAFirstTile + a) % 4].getWidth();
                g.drawImage(imgBackGroundTile[(rowAFirstTile + a) % 4], rowAX + p + a * 13, tileHeight + 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        if (rowBShown) {
            rowBX--;
            int q = 0;
            for (int b = 0; b < 10; b++) {
                q += imgBackGroundTile[(rowBFirstTile + b) % 4].getWidth();
                g.drawImage(imgBackGroundTile[(rowBFirstTile + b) % 4], rowBX + q + b * 10, tileHeight + 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // Tile 5 stays fixed at x 60 over the moving rows.
        g.drawImage(imgBackGroundTile[5], 60, tileHeight + 2, Graphics.BOTTOM | Graphics.RIGHT);
        // 滚动方块
        if (blockAX < SCREEN_WIDTH / 2 && !blockBShown) {
            blockBX = SCREEN_WIDTH;
            blockBShown = true;
        }
        if (blockAX < -5 && blockAShown) {
            blockAShown = false;
        }
        if (blockBX < SCREEN_WIDTH / 2 && !blockAShown) {
            blockAShown = true;
            blockAX = SCREEN_WIDTH;
        }
        if (blockBX < -5 && blockBShown) {
            blockBShown = false;
        }
        if (blockAShown) {
            blockAX -= 5;
            g.drawImage(imgBackGroundTile[4], blockAX, tileHeight + 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (blockBShown) {
            blockBX -= 5;
            g.drawImage(imgBackGroundTile[4], blockBX, tileHeight + 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * 鸣谢菜单
     *
     * @param g 图形设备接口
     */
    private void drawCredits(final Graphics g) {
        // Credits screen with only a back soft key; Back returns to the start menu after the
        // pressed image drawn by drawSoftKey and resets its slide-in.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (imgToolbar == null) {
            imgToolbar = loadImage("/menuBottomItem.png");
        }
        if (imgMenuLine2 == null) {
            imgMenuLine2 = loadImage("/item_unSelected.png");
        }
        if (imgMenuLine2Select == null) {
            imgMenuLine2Select = loadImage("/item_Selected.png");
        }
        if (imgBtnYesSelect == null) {
            imgBtnYesSelect = loadImage("/ok_Selected.png");
        }
        if (imgBtnYes == null) {
            imgBtnYes = loadImage("/ok_unSelected.png");
        }
        if (imgBtnNoSelect == null) {
            imgBtnNoSelect = loadImage("/exit_Selected.png");
        }
        if (imgBtnNo == null) {
            imgBtnNo = loadImage("/exit_unSelected.png");
        }
        for (int i = 0; i < 6; i++) {
            if (imgBackGroundTile[i] == null) {
                imgBackGroundTile[i] = loadImage("/tile_img" + i + ".png");
            }
        }
        drawScrollBK(g);
        drawSoftKey(g, imgBtnNo, imgBtnNoSelect);
        final String[] STR_CREDITS = { "星海互动", "北京星海互动", "科技发展有限公司", "客服电话", "010-55501234", "客服信箱",
                "service@studio.example" };
        // Text starts three tile heights down, below the strip.
        drawTextLines(g, STR_CREDITS, tileHeight * 3);
        if (backBlur) {
            backBtnOver = false;
            backBlur = false;
            setState(STATE_START_MENU);
            slideX = 0;
            slidingItem = 0;
            for (int i = 0; i < 5; i++) {
                itemSliding[i] = true;
            }
        }
        if ((getKeyStates() & KEY_BACK) != 0) {
            backBtnOver = true;
            resetKeys();
        }
    }

    /**
     * 游戏说明
     *
     * @param g 图形设备接口
     */
    private void drawHelp(final Graphics g) {
        // Help text reached from both the start menu and the pause menu; Back returns to lastState
        // and restarts the slide-in when that is the start menu.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (imgBackground != null && imgBackGroundTile != null) {
            g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgToolbar, 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (imgBtnYesSelect == null) {
            imgBtnYesSelect = loadImage("/ok_Selected.png");
        }
        if (imgBtnYes == null) {
            imgBtnYes = loadImage("/ok_unSelected.png");
        }
        for (int i = 0; i < 6; i++) {
            if (imgBackGroundTile[i] == null) {
                imgBackGroundTile[i] = loadImage("/tile_img" + i + ".png");
            }
        }
        drawScrollBK(g);
        drawSoftKey(g, imgBtnNo, imgBtnNoSelect);
        final String[] STR_HELP = {
                "游戏介绍:", "这是款赛车竞速3d游戏", "让您在城市,山间,海边", "体验速度的激情.",
                "操作说明:", "方向键左/4    - 左转", "方向键右/6    - 右转", "方向键下/8    - 刹车", "确认键/5      - 氮气"
        };
        drawTextLines(g, STR_HELP, tileHeight * 3);
        if (backBlur) {
            backBtnOver = false;
            backBlur = false;
            if (lastState == STATE_START_MENU) {
                slideX = 0;
                slidingItem = 0;
                for (int i = 0; i < 5; i++) {
                    itemSliding[i] = true;
                }
            }
            setState(lastState);
        }
        if ((getKeyStates() & KEY_BACK) != 0) {
            backBtnOver = true;
            resetKeys();
        }
    }

    /**
     * 加载比赛结果
     */
    private void loadResult() {
        // The results row whose first value is 0, entry 0 being the player's car in startRace,
        // gives the player's time and place n + 1, so a match at index 2 means third; with no
        // match bestTime and rank keep their old values. Lap times are copied for
        // raceSetup.lapCount laps.
        if (raceSetup != null) {
            raceTimes = null;
            for (int n = 0; n < raceSetup.results.length; n++) {
                if (raceSetup.results[n][0] == 0) {
                    bestTime = raceSetup.results[n][1];
                    rank = n + 1;
                }
            }
            raceTimes = new int[raceSetup.lapCount];
            for (int n = 0; n < raceSetup.lapCount; n++) {
                raceTimes[n] = raceSetup.lapTimes[n];
            }
        }
    }

    /** 加载成绩显示图片 */
    public final void loadImages() {
        // 加载成绩显示数字 0-9
        if (imgNumberLaps == null) {
            // Result digits and seven word images, each set loaded once; drawResult indexes the
            // digits directly by rank and time values.
            imgNumberLaps = new Image[10];
            for (int n = 0; n < 10; n++) {
                imgNumberLaps[n] = loadImage("/n" + n + ".png");
            }
        }
        // 加载成绩显示字符
        if (imgResultWords == null) {
            imgResultWords = new Image[7];
            for (int n = 0; n < 7; n++) {
                imgResultWords[n] = loadImage("/iw" + n + ".png");
            }
        }
    }

    /**
     * Release result images.
     */
    private void releaseResultImages() {
        // Drops the result images when the results screen is left by either key.
        if (imgNumberLaps != null) {
            for (int n = 0; n < 10; n++) {
                imgNumberLaps[n] = null;
            }
            imgNumberLaps = null;
        }
        if (imgResultWords != null) {
            for (int n = 0; n < 7; n++) {
                imgResultWords[n] = null;
            }
            imgResultWords = null;
        }
    }

    /**
     * 比赛结果菜单
     *
     * @param g 图形设备接口
     */
    private void drawResult(final Graphics g) {
        // Results screen: draws the strip, a dialog of three body tiles under a header, the win or
        // lose title, the place and best time. Back goes to car selection and OK to track
        // selection in the full version; in the trial version both go to the upgrade offer, which
        // then returns to the splash.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (imgBackground == null) {
            imgBackground = loadImage("/bacground.png");
        }
        if (imgToolbar == null) {
            imgToolbar = loadImage("/menuBottomItem.png");
        }
        if (imgMenuLine2 == null) {
            imgMenuLine2 = loadImage("/item_unSelected.png");
        }
        if (imgMenuLine2Select == null) {
            imgMenuLine2Select = loadImage("/item_Selected.png");
        }
        if (imgBtnYesSelect == null) {
            imgBtnYesSelect = loadImage("/ok_Selected.png");
        }
        if (imgBtnYes == null) {
            imgBtnYes = loadImage("/ok_unSelected.png");
        }
        if (imgBtnNoSelect == null) {
            imgBtnNoSelect = loadImage("/exit_Selected.png");
        }
        if (imgBtnNo == null) {
            imgBtnNo = loadImage("/exit_unSelected.png");
        }
        for (int i = 0; i < 6; i++) {
            if (imgBackGroundTile[i] == null) {
                imgBackGroundTile[i] = loadImage("/tile_img" + i + ".png");
            }
        }
        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawScrollBK(g);
        g.drawImage(imgToolbar, 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        if (imgBack == null) {
            imgBack = loadImage("/back.png");
        }
        if (imgContinue == null) {
            imgContinue = loadImage("/continue.png");
        }
        g.drawImage(imgContinue, 2, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(imgBack, SCREEN_WIDTH - 2, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT);
        if (imgDialog == null) {
            imgDialog = new Image[2];
            for (int n = 0; n < 2; n++) {
                imgDialog[n] = loadImage("/dcc" + n + ".png");
            }
        }
        int x = (SCREEN_WIDTH - imgDialog[0].getWidth()) / 2;
        int y = (SCREEN_HEIGHT - imgDialog[0].getHeight()) / 2;
        for (int j = 0; j < 3; j++) {
            g.drawImage(imgDialog[1], x, y + j * imgDialog[1].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(imgDialog[0], x, y, Graphics.TOP | Graphics.LEFT);
        // Place 1 picks the first title image, any other place the second.
        if (rank == 1) {
            g.drawImage(imgResultWords[0], SCREEN_WIDTH / 2, y + imgDialog[0].getHeight() / 6, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(imgResultWords[1], SCREEN_WIDTH / 2, y + imgDialog[0].getHeight() / 6, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.drawImage(imgResultWords[2], SCREEN_WIDTH / 2 - 3, y + imgDialog[0].getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
        g.drawImage(imgResultWords[4], SCREEN_WIDTH / 2, y + imgDialog[0].getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(imgNumberLaps[rank], SCREEN_WIDTH / 2 + 3, y + imgDialog[0].getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
        g.drawImage(imgResultWords[3], SCREEN_WIDTH / 2 - 70, y + imgDialog[0].getHeight() * 5 / 6, Graphics.LEFT | Graphics.VCENTER);
        g.drawImage(imgResultWords[4], SCREEN_WIDTH / 2 - 35, y + imgDialog[0].getHeight() * 5 / 6, Graphics.LEFT | Graphics.VCENTER);
        // 成绩的百分秒、秒、分
        int centis = bestTime % 1000 / 10;
        // For bestTime 83456, centis is 456 / 10 = 45, seconds 83 % 60 = 23 and minutes 1, drawn
        // as 1, a separator, 23, a second separator and 45.
        int seconds = bestTime / 1000 % 60;
        int minutes = bestTime / 1000 / 60;
        // Minutes take two digits only from 10 up; below that a single digit goes in the units
        // position.
        if (minutes > 9) {
            g.drawImage(imgNumberLaps[minutes / 10], SCREEN_WIDTH / 2 - 33, y + imgDialog[0].getHeight() * 5 / 6, Graphics.LEFT | Graphics.VCENTER);
            g.drawImage(imgNumberLaps[minutes % 10], SCREEN_WIDTH / 2 - 25, y + imgDialog[0].getHeight() * 5 / 6, Graphics.LEFT | Graphics.VCENTER);
        } else {
            g.drawImage(imgNumberLaps[minutes], SCREEN_WIDTH / 2 - 25, y + imgDialog[0].getHeight() * 5 / 6, Graphics.LEFT | Graphics.VCENTER);
        }
        g.drawImage(imgResultWords[5], SCREEN_WIDTH / 2 - 12, y + imgDialog[0].getHeight() * 5 / 6, Graphics.LEFT | Graphics.VCENTER);
        g.drawImage(imgNumberLaps[seconds / 10], SCREEN_WIDTH / 2 + 5, y + imgDialog[0].getHeight() * 5 / 6, Graphics.LEFT | Graphics.VCENTER);
        g.drawImage(imgNumberLaps[seconds % 10], SCREEN_WIDTH / 2 + 13, y + imgDialog[0].getHeight() * 5 / 6, Graphics.LEFT | Graphics.VCENTER);
        g.drawImage(imgResultWords[6], SCREEN_WIDTH / 2 + 25, y + imgDialog[0].getHeight() * 5 / 6, Graphics.LEFT | Graphics.VCENTER);
        //100分位
        g.drawImage(imgNumberLaps[centis / 10], SCREEN_WIDTH / 2 + 40, y + imgDialog[0].getHeight() * 5 / 6, Graphics.LEFT | Graphics.VCENTER);
        g.drawImage(imgNumberLaps[centis % 10], SCREEN_WIDTH / 2 + 48, y + imgDialog[0].getHeight() * 5 / 6, Graphics.LEFT | Graphics.VCENTER);
        // Runs each frame the screen shows and gives the same result each time; unlockIndex moves
        // to the track after trackIndex, capped at index 5.
        if (rank == 1) {
            trackWon[selection] = true;
            unlockIndex = trackIndex + 1;
            unlockIndex = Math.min(unlockIndex, trackUnlocked.length - 1);
        }
        if ((getKeyStates() & KEY_BACK) != 0) {
            imgBack = null;
            imgContinue = null;
            slideX = 0;
            slidingItem = 0;
            for (int i = 0; i < 5; i++) {
                itemSliding[i] = true;
            }
            resetLoading();
            releaseResultImages();
            if (fullFlag) {
                setState(STATE_CAR_SELECT_MENU);
                return;
            }
            // The upgrade screen opens the splash afterwards, whether or not the player pays.
            pay_upgrade = STATE_SPLASH;
            setState(STATE_PAY_UPGRADE);
            return;
        }
        if ((getKeyStates() & KEY_OK) != 0) {
            imgBack = null;
            imgContinue = null;
            loadGameImages();
            releaseResultImages();
            if (fullFlag) {
                setState(STATE_TRACK_SELECT);
                return;
            }
            pay_upgrade = STATE_SPLASH;
            setState(STATE_PAY_UPGRADE);
        }
    }

    /**
     * Draw the start menu.
     *
     * @param g graphics to draw to
     */
    private void drawStartMenu(final Graphics g) {
        // Start menu: loads its images on demand, draws the background, the girl image and the
        // strip, slides five items in one after another, then draws arrived items with the
        // selected one highlighted and marked by a ball. Up and Down wrap over five rows and OK
        // opens the chosen screen after the highlight frame.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (imgBackground == null) {
            imgBackground = loadImage("/bacground.png");
        }
        if (imgToolbar == null) {
            imgToolbar = loadImage("/menuBottomItem.png");
        }
        if (imgMenuLine2 == null) {
            imgMenuLine2 = loadImage("/item_unSelected.png");
        }
        if (imgMenuLine2Select == null) {
            imgMenuLine2Select = loadImage("/item_Selected.png");
        }
        if (imgBtnYesSelect == null) {
            imgBtnYesSelect = loadImage("/ok_Selected.png");
        }
        if (imgBtnYes == null) {
            imgBtnYes = loadImage("/ok_unSelected.png");
        }
        if (imgBtnNoSelect == null) {
            imgBtnNoSelect = loadImage("/exit_Selected.png");
        }
        if (imgBtnNo == null) {
            imgBtnNo = loadImage("/exit_unSelected.png");
        }
        if (imgGirl == null) {
            imgGirl = loadImage("/girl.png");
        }
        if (imgBall2 == null) {
            imgBall2 = loadImage("/ball.png");
        }
        if (imgCarLight == null) {
            imgCarLight = loadImage("/itemEffect.png");
        }
        for (int i = 0; i < 6; i++) {
            if (imgBackGroundTile[i] == null) {
                imgBackGroundTile[i] = loadImage("/tile_img" + i + ".png");
            }
        }
        // Unselected word images are numbered 0, 2, 3, 4, 5 while selected ones are 0 to 4, so
        // item 1 uses menuword_unse2 and menuword_se1.
        for (int i = 0; i < 5; i++) {
            if (imgMenuWords[i] == null) {
                if (i > 0) {
                    imgMenuWords[i] = loadImage("/menuword_unse" + (i + 1) + ".png");
                } else {
                    imgMenuWords[i] = loadImage("/menuword_unse" + i + ".png");
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            if (imgMenuWordsSelected[i] == null) {
                imgMenuWordsSelected[i] = loadImage("/menuword_se" + i + ".png");
            }
        }
        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(imgGirl, SCREEN_WIDTH - 3, SCREEN_HEIGHT - 20, Graphics.BOTTOM | Graphics.RIGHT);
        drawScrollBK(g);
        // Final x of each item, stepping right row by row.
        int x[] = { 26, 36, 48, 66, 94 };
        slideX += 50;
        // 菜单项依次从左侧滑入
        if (slideX < x[slidingItem] && itemSliding[slidingItem]) {
            g.drawImage(imgMenuLine2, slideX, tileHeight * 3 + (slidingItem * imgMenuLine2Select.getHeight() << 1), Graphics.LEFT | Graphics.VCENTER);
            g.drawImage(imgMenuWords[slidingItem], slideX, tileHeight * 3 + (slidingItem * imgMenuLine2Select.getHeight() << 1), Graphics.LEFT | Graphics.VCENTER);
            g.drawImage(imgCarLight, slideX, tileHeight * 3 + (slidingItem * imgMenuLine2Select.getHeight() << 1), Graphics.RIGHT | Graphics.VCENTER);
        } else {
            // Once slideX reaches the target the item is marked arrived and the next one restarts
            // from minus its width; a 150-wide item passes -100, -50 and 0, then arrives at 50,
            // past a target of 36.
            g.drawImage(imgCarLight, slideX, tileHeight * 3 + (slidingItem * imgMenuLine2Select.getHeight() << 1), Graphics.RIGHT | Graphics.VCENTER);
            itemSliding[slidingItem] = false;
            // The next item starts sliding once the current one arrives; after the last,
            // slidingItem stays at 4.
            slidingItem++;
            if (slidingItem > 4) {
                slidingItem = 4;
                itemSliding[slidingItem] = false;
            }
            slideX = 0 - imgMenuLine2.getWidth();
        }
        // Only arrived items are drawn here; the item still moving is drawn by the slide code
        // above.
        for (int i = 0; i < 5; i++) {
            if (!itemSliding[i]) {
                Image item;
                if (i == selected) {
                    item = imgMenuLine2Select;
                    g.drawImage(imgBall2, x[i] - imgBall2.getWidth() - 2, tileHeight * 3 + (i * imgMenuLine2Select.getHeight() << 1), Graphics.LEFT | Graphics.VCENTER);
                } else {
                    item = imgMenuLine2;
                }
                g.drawImage(item, x[i], tileHeight * 3 + (i * imgMenuLine2Select.getHeight() << 1), Graphics.LEFT | Graphics.VCENTER);
                if (i == selected) {
                    g.drawImage(imgMenuWordsSelected[i], x[i] + 6, tileHeight * 3 + (i * imgMenuLine2Select.getHeight() << 1), Graphics.LEFT | Graphics.VCENTER);
                } else {
                    g.drawImage(imgMenuWords[i], x[i] + 6, tileHeight * 3 + (i * imgMenuLine2Select.getHeight() << 1), Graphics.LEFT | Graphics.VCENTER);
                }
            }
        }
        drawBottomBar(g, imgBtnYes, imgBtnNo, imgBtnYesSelect, imgBtnNoSelect, true);
        if (okBlur) {
            okBtnOver = false;
            okBlur = false;
            // Maps the five rows to action codes by skipping 1, so row 1 opens volume, row 2 help,
            // row 3 credits and row 4 the exit question.
            int item = selected == 0 ? selected : selected + 1;
            switch (item) {
            case 0://开始游戏
                // Start goes through car selection towards the track reached by wins so far.
                trackIndex = unlockIndex;
                selection = trackIndex;
                progress = 0;
                goReady = true;
                setState(STATE_CAR_SELECT_MENU);
                break;
            case 1:
                setState(STATE_MINI_START);
                break;
            case 2:
                setState(STATE_VOLUME_MENU);
                break;
            case 3:
                setState(STATE_HELP);
                break;
            case 4:
                setState(STATE_CREDITS);
                break;
            case 5:
                setState(STATE_CONFIRM_EXIT);
                break;
            default:
                break;
            }
        }
        if ((getKeyStates() & KEY_UP) != 0) {
            // imgMenuWordsSelected has five entries, so Up from the top row wraps to row 4.
            selected = (selected - 1 + imgMenuWordsSelected.length) % imgMenuWordsSelected.length;
            resetKeys();
            return;
        }
        if ((getKeyStates() & KEY_DOWN) != 0) {
            selected = (selected + 1) % imgMenuWordsSelected.length;
            resetKeys();
            return;
        }
        if ((getKeyStates() & KEY_OK) != 0) {
            okBtnOver = true;
            resetKeys();
        }
    }

    /**
     * 车辆选择
     *
     * @param g 图形设备接口
     */
    private void drawCarSelect(final Graphics g) {
        // Car screen: reloads skins, digits and the shown car's sprite as needed, slides the car
        // and the imgNumber[3] image under it in like the track panel, animates the three stat
        // bars and marks locked cars. Left and Right change car only once the current sprite is on
        // its last frame; OK on an unlocked car releases the sprites and opens the track list, and
        // on a locked car opens payment in the full version.
        if (imgBackground == null) {
            imgBackground = loadImage("/bacground.png");
        }
        if (imgToolbar == null) {
            imgToolbar = loadImage("/menuBottomItem.png");
        }
        if (imgMenuLine2 == null) {
            imgMenuLine2 = loadImage("/item_unSelected.png");
        }
        if (imgMenuLine2Select == null) {
            imgMenuLine2Select = loadImage("/item_Selected.png");
        }
        if (imgBtnYesSelect == null) {
            imgBtnYesSelect = loadImage("/ok_Selected.png");
        }
        if (imgBtnYes == null) {
            imgBtnYes = loadImage("/ok_unSelected.png");
        }
        if (imgBtnNoSelect == null) {
            imgBtnNoSelect = loadImage("/exit_Selected.png");
        }
        if (imgBtnNo == null) {
            imgBtnNo = loadImage("/exit_unSelected.png");
        }
        for (int i = 0; i < 6; i++) {
            if (imgBackGroundTile[i] == null) {
                imgBackGroundTile[i] = loadImage("/tile_img" + i + ".png");
            }
        }
        blinkTick++;
        if (blinkTick >= 255) {
            blinkTick = 0;
        }
        if (imgCarSprite == null) {
            imgCarSprite = new CarSprite[3];
        }
        // Only the car being shown gets a sprite created here; the previous car's sprite, already
        // loaded, is painted sliding out through prevCarIndex.
        if (imgCarSprite[carIndex] == null) {
            imgCarSprite[carIndex] = new CarSprite("/carspel" + carIndex + ".sprite", "/carspel" + carIndex + ".png");
        }
        for (int i = 0; i < 10; i++) {
            if (imgNumber[i] == null) {
                imgNumber[i] = loadImage("/sci" + i + ".png");
            }
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(imgNumber[9], SCREEN_WIDTH / 2, (tileHeight / 5 + 45) * SCREEN_HEIGHT / 320, Graphics.TOP | Graphics.HCENTER);
        drawBottomBar(g, imgBtnYes, imgBtnNo, imgBtnYesSelect, imgBtnNoSelect, false);
        int nx = SCREEN_WIDTH - 15 - imgNumber[2].getWidth();
        if (blinkTick % 4 == 0) {
            g.drawImage(imgNumber[1], 15, hudY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgNumber[2], nx, hudY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(imgNumber[1], 13, hudY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgNumber[2], nx + 2, hudY, Graphics.TOP | Graphics.LEFT);
        }
        if (isDirection) {
            g.drawImage(imgNumber[3], SCREEN_WIDTH / 2 + endX, 195 * SCREEN_HEIGHT / 320, Graphics.HCENTER | Graphics.VCENTER);
            imgCarSprite[carIndex].setLooping(true);
            imgCarSprite[carIndex].setAnimation(0);
            imgCarSprite[carIndex].paint(g, 120 + endX, 170);
            endX = (endX << 1) / 3;
        } else {
            if (isPre) {
                g.drawImage(imgNumber[3], endX - 80, 195 * SCREEN_HEIGHT / 320, Graphics.HCENTER | Graphics.VCENTER);
                imgCarSprite[prevCarIndex].paint(g, endX - 80, 170);
                endX = (endX << 1) / 3;
                if (endX == 0) {
                    isFinished = true;
                    isPre = false;
                }
            } else if (isNext) {
                g.drawImage(imgNumber[3], SCREEN_WIDTH - endX + 80, 195 * SCREEN_HEIGHT / 320, Graphics.HCENTER | Graphics.VCENTER);
                imgCarSprite[prevCarIndex].paint(g, 240 - endX + 80, 170);
                endX = (endX << 1) / 3;
                if (endX == 0) {
                    isFinished = true;
                    isNext = false;
                }
            }
            if (isFinished) {
                if (isPre) {
                    g.drawImage(imgNumber[3], SCREEN_WIDTH / 2 + endX, 195 * SCREEN_HEIGHT / 320, Graphics.HCENTER | Graphics.VCENTER);
                    imgCarSprite[carIndex].setLooping(true);
                    imgCarSprite[carIndex].setAnimation(0);
                    imgCarSprite[carIndex].paint(g, 120 + endX, 170);
                    endX = (endX << 1) / 3;
                } else {
                    g.drawImage(imgNumber[3], SCREEN_WIDTH / 2 - endX, 195 * SCREEN_HEIGHT / 320, Graphics.HCENTER | Graphics.VCENTER);
                    imgCarSprite[carIndex].setLooping(true);
                    imgCarSprite[carIndex].setAnimation(0);
                    imgCarSprite[carIndex].paint(g, 120 - endX, 170);
                    endX = (endX << 1) / 3;
                }
            }
        }
        // Playback stops on the last frame; the Left and Right handlers wait for isLastFrame, so a
        // car change cannot start while the sprite is still playing.
        if (imgCarSprite[carIndex].isLastFrame() && imgCarSprite[carIndex].isPlaying()) {
            imgCarSprite[carIndex].setPlaying(false);
        }
        // 车辆参数条
        int bx = (SCREEN_WIDTH - imgNumber[4].getWidth() * 10) / 2;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 10; col++) {
                g.drawImage(imgNumber[4], bx + col * imgNumber[4].getWidth(), trackY + row * (imgNumber[4].getHeight() + 3), Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                g.drawImage(imgNumber[8], bx + imgNumber[5].getWidth() + 5 + col * (imgNumber[8].getWidth() + 2),
                        trackY + row * (imgNumber[4].getHeight() + 3) + (imgNumber[4].getHeight() - imgNumber[8].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            // Filled pips are clipped to the growing width: value 35 with 8-pixel pips draws four
            // pips but caps the clip at 3 * 10 + 4 = 34 pixels, showing three and a half. Both
            // widths are shared by all rows, so one row's cap also shortens them for the rows
            // after it.
            if (configs[carIndex][row] % 10 != 0) {
                if (partialBarWidth > configs[carIndex][row] / 10 * (imgNumber[8].getWidth() + 2) + imgNumber[8].getWidth() / 2) {
                    partialBarWidth = configs[carIndex][row] / 10 * (imgNumber[8].getWidth() + 2) + imgNumber[8].getWidth() / 2;
                }
                g.setClip(bx + imgNumber[5].getWidth() + 5,
                        trackY + row * (imgNumber[4].getHeight() + 3) + (imgNumber[4].getHeight() - imgNumber[8].getHeight()) / 2, partialBarWidth, 5);
            } else {
                if (fullBarWidth > configs[carIndex][row] / 10 * (imgNumber[8].getWidth() + 2)) {
                    fullBarWidth = configs[carIndex][row] / 10 * (imgNumber[8].getWidth() + 2);
                }
                g.setClip(bx + imgNumber[5].getWidth() + 5,
                        trackY + row * (imgNumber[4].getHeight() + 3) + (imgNumber[4].getHeight() - imgNumber[8].getHeight()) / 2, fullBarWidth, 5);
            }
            // Draws value / 10 pips plus one more for a remainder; the clip hides whatever lies
            // beyond the current width.
            for (int col = 0; col < configs[carIndex][row] / 10 + (configs[carIndex][row] % 10 == 0 ? 0 : 1); col++) {
                g.drawImage(imgNumber[0], bx + imgNumber[5].getWidth() + 5 + col * (imgNumber[8].getWidth() + 2),
                        trackY + row * (imgNumber[4].getHeight() + 3) + (imgNumber[4].getHeight() - imgNumber[8].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            // Restores the full clip so later drawing is not cut to the bar.
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        partialBarWidth += 5;
        fullBarWidth += 5;
        // Labels imgNumber[5] to [7] sit at the left of the three bars, centred on the frame
        // cells.
        g.drawImage(imgNumber[5], bx + 2, trackY + (imgNumber[4].getHeight() - imgNumber[5].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(imgNumber[6], bx + 2, trackY + (imgNumber[4].getHeight() - imgNumber[5].getHeight()) / 2 + imgNumber[4].getHeight() + 3, Graphics.TOP | Graphics.LEFT);
        g.drawImage(imgNumber[7], bx + 2,
                trackY + (imgNumber[4].getHeight() - imgNumber[5].getHeight()) / 2 + (imgNumber[4].getHeight() + 3 << 1), Graphics.TOP | Graphics.LEFT);
        if (imgLock == null) {
            imgLock = loadImage("/Lock.png");
        }
        if (!carUnlocked[carIndex]) {
            g.drawImage(imgLock, SCREEN_WIDTH / 2, (175 * SCREEN_HEIGHT) / 320, Graphics.HCENTER | Graphics.VCENTER);
        }
        if ((getKeyStates() & KEY_LEFT) != 0) {
            // The new car's sprite restarts at frame 0 when it is already loaded, and both bar
            // widths go back to 0 so the bars fill again.
            if (imgCarSprite[carIndex].isLastFrame()) {
                prevCarIndex = carIndex;
                carIndex = (carIndex - 1 + cars.length) % cars.length;
                isPre = true;
                isFinished = true;
                endX = 120;
                isDirection = false;
                if (imgCarSprite[carIndex] != null) {
                    imgCarSprite[carIndex].setFrame(0);
                    imgCarSprite[carIndex].setPlaying(true);
                }
                partialBarWidth = 0;
                fullBarWidth = 0;
            }
            resetKeys();
        } else if ((getKeyStates() & KEY_RIGHT) != 0) {
            if (imgCarSprite[carIndex].isLastFrame()) {
                prevCarIndex = carIndex;
                carIndex = (carIndex + 1) % cars.length;
                isNext = true;
                isFinished = true;
                endX = 120;
                isDirection = false;
                if (imgCarSprite[carIndex] != null) {
                    imgCarSprite[carIndex].setFrame(0);
                    imgCarSprite[carIndex].setPlaying(true);
                }
                partialBarWidth = 0;
                fullBarWidth = 0;
            }
            resetKeys();
        } else if ((getKeyStates() & KEY_OK) != 0) {
            resetKeys();
            // Confirming frees all three sprites before the track list; they are rebuilt on demand
            // when this screen shows again.
            if (carUnlocked[carIndex]) {
                isFinished = false;
                isDirection = true;
                endX = 120;
                for (int i = 0; i < 3; i++) {
                    if (imgCarSprite[i] != null) {
                        imgCarSprite[i].release();
                    }
                    imgCarSprite[i] = null;
                }
                playerCar = carIndex;
                loadGameImages();
                setState(STATE_TRACK_SELECT);
            } else if (fullFlag) {
                setState(STATE_PAY_UNLOCK_CAR);
            }
        } else if ((getKeyStates() & KEY_BACK) != 0) {
            // Back frees the sprites too; backBtnOver makes drawBottomBar show the pressed button
            // next frame and raise backBlur, which returns to the start menu.
            resetKeys();
            backBtnOver = true;
            isFinished = false;
            isDirection = true;
            endX = 120;
            for (int i = 0; i < 3; i++) {
                if (imgCarSprite[i] != null) {
                    imgCarSprite[i].release();
                }
                imgCarSprite[i] = null;
            }
        }
        if (okBlur) {
            resetKeys();
            okBtnOver = false;
            okBlur = false;
            setState(STATE_TRACK_SELECT);
        }
        if (backBlur) {
            backBtnOver = false;
            backBlur = false;
            slideX = 0;
            slidingItem = 0;
            for (int i = 0; i < 5; i++) {
                itemSliding[i] = true;
            }
            setState(STATE_START_MENU);
        }
    }

    /**
     * 音量控制
     *
     * @param g 图形设备接口
     */
    private void drawVolumeMenu(final Graphics g) {
        // Volume screen: five bars of growing height, the first a flat line, filled green up to
        // the level; Left and Right step the level between 1 and 5 and set the player volume at
        // once, level 1 pausing and disabling music and any higher level enabling it again.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (imgBackground != null) {
            g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (imgToolbar == null) {
            imgToolbar = loadImage("/menuBottomItem.png");
        }
        if (imgMenuLine2 == null) {
            imgMenuLine2 = loadImage("/item_unSelected.png");
        }
        if (imgMenuLine2Select == null) {
            imgMenuLine2Select = loadImage("/item_Selected.png");
        }
        if (imgBtnYesSelect == null) {
            imgBtnYesSelect = loadImage("/ok_Selected.png");
        }
        if (imgBtnYes == null) {
            imgBtnYes = loadImage("/ok_unSelected.png");
        }
        if (imgBtnNoSelect == null) {
            imgBtnNoSelect = loadImage("/exit_Selected.png");
        }
        if (imgBtnNo == null) {
            imgBtnNo = loadImage("/exit_unSelected.png");
        }
        drawSoftKey(g, imgBtnNo, imgBtnNoSelect);
        for (int i = 0; i < 6; i++) {
            if (imgBackGroundTile[i] == null) {
                imgBackGroundTile[i] = loadImage("/tile_img" + i + ".png");
            }
        }
        drawScrollBK(g);
        // Bars are 15 wide on a 25-pixel pitch, 4 * 25 + 15 = 115 pixels in all, so x centres that
        // block.
        int x = (SCREEN_WIDTH - 75 - 40) / 2;
        int y = SCREEN_HEIGHT / 2 + 40;
        g.setColor(0xffffff);
        big.drawText(g, SCREEN_WIDTH / 2, y - 120, "音量控制", TextConstants.ANCHOR_HCENTER | TextConstants.ANCHOR_VCENTER);
        // 绘制格子
        g.setColor(0xff0000);
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                g.drawRect(x + i * 25, y - 1, 15, 1);
            } else {
                g.drawRect(x + i * 25, y - 10 * (i + 1), 15, 10 * (i + 1));
            }
        }
        // 设置音量值
        g.setColor(0x00ff00);
        // Bar 0 is never filled, so level 3 fills bars 1 and 2 and level 1 fills none.
        for (int i = 0; i < volume; i++) {
            if (i != 0) {
                g.fillRect(x + i * 25 + 1, y - 10 * (i + 1) + 1, 13, 10 * (i + 1) - 2);
            }
        }
        // Music follows the level every frame: leaving level 1 turns it on once, and reaching
        // level 1 pauses it.
        if (volume != 1) {
            if (!MusicPlayer.enabled) {
                MusicPlayer.enabled = true;
                MusicPlayer.setVolume((volume - 1) * 25);
                MusicPlayer.toggleMusic();
            }
        } else if (MusicPlayer.enabled) {
            MusicPlayer.pauseMusic();
            MusicPlayer.enabled = false;
        }
        if (backBlur) {
            backBtnOver = false;
            backBlur = false;
            if (lastState == STATE_START_MENU) {
                slideX = 0;
                slidingItem = 0;
                for (int i = 0; i < 5; i++) {
                    itemSliding[i] = true;
                }
            }
            setState(lastState);
        }
        if ((getKeyStates() & KEY_LEFT) != 0) {
            // Left floors at 1: from 1 it drops to 0 and is put back to 1, giving player volume 0.
            if (--volume == 0) {
                volume = 1;
            }
            if (volume >= 1) {
                MusicPlayer.setVolume((volume - 1) * 25);
            }
            resetKeys();
            return;
        }
        if ((getKeyStates() & KEY_RIGHT) != 0) {
            if (++volume > 5) {
                volume = 5;
            }
            if (volume >= 1) {
                MusicPlayer.setVolume((volume - 1) * 25);
            }
            resetKeys();
            return;
        }
        if ((getKeyStates() & KEY_BACK) != 0) {
            resetKeys();
            backBtnOver = true;
        }
    }

    /**
     * 绘制文本行
     *
     * @param g 图形设备接口
     * @param lineMessages 文本行内容，每个元素一行
     * @param beginY 首行坐标
     */
    private void drawTextLines(final Graphics g, final String[] lineMessages,
            final int beginY) {
        // Lines are centred horizontally in the small font. spaceY divides the height between
        // beginY and an equal bottom margin by the line count, the first line sits half a spacing
        // below beginY and each further one 1.5 spacings lower; beginY 60 on a 320 screen with 7
        // lines gives spaceY 28, the first line at 74 and the second at 116.
        int startY = 0;
        int endY = 0;
        startY = beginY;
        endY = SCREEN_HEIGHT - startY;
        int spaceY = (endY - startY) / lineMessages.length;
        int x = 0;
        int y = 0;
        for (int i = 0; i < lineMessages.length; i++) {
            x = SCREEN_WIDTH / 2;
            y = startY + spaceY / 2 + i * spaceY * 3 / 2;
            small.drawText(g, x, y, lineMessages[i], TextConstants.ANCHOR_HCENTER | TextConstants.ANCHOR_VCENTER);
        }
    }

    /**
     * 绘制右软键
     *
     * @param g 图形设备接口
     * @param returnImage 右软键的图片
     * @param returnActiveImage 右软键按下的图片
     */
    private void drawSoftKey(final Graphics g, final Image returnImage,
                             final Image returnActiveImage) {
        // Back-only counterpart of drawBottomBar: with backBtnOver set it draws the pressed image
        // and raises backBlur for the calling screen to act on.
        if (backBtnOver) {
            g.drawImage(returnActiveImage, SCREEN_WIDTH - returnActiveImage.getWidth() - 3,
                    SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
            backBlur = true;
            return;
        }
        g.drawImage(returnImage, SCREEN_WIDTH - returnImage.getWidth() - 3,
                SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * 绘制底栏
     *
     * @param g 图形设备接口
     * @param okImage 确定的图片
     * @param returnImage 返回的图片
     * @param okImageSelect 确定的选中的图片
     * @param returnImageSelect 返回的选中的图片
     * @param returnBtnOver 为 true 时不绘制返回键
     */
    private void drawBottomBar(final Graphics g, final Image okImage,
                               final Image returnImage,
                               final Image okImageSelect,
                               final Image returnImageSelect,
                               final boolean returnBtnOver) {
        // The pressed OK or Back image is drawn when okBtnOver or backBtnOver is set, and okBlur
        // or backBlur is raised at the same time, which is how a press becomes an action one frame
        // later; passing true as the last argument leaves Back out, as the start menu does.
        g.drawImage(imgToolbar, 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        if (okBtnOver) {
            g.drawImage(okImageSelect, 3, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
            okBlur = true;
        } else {
            g.drawImage(okImage, 3, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (returnBtnOver) {
            return;
        }
        if (backBtnOver) {
            g.drawImage(returnImageSelect, SCREEN_WIDTH - 3, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT);
            backBlur = true;
            return;
        }
        g.drawImage(returnImage, SCREEN_WIDTH - 3, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void showNotify() {
    }

    /**
     * Called when the application is hidden: shows the sending screen while a
     * message is being sent, otherwise stops the music and pauses.
     */
    public final void hideNotify() {
        if (SmsPayment.sending) {
            // The state check keeps a repeated hide from storing the sending or paused state in
            // pre_state, so the screen resumed later is the one the player was on.
            if (state != STATE_SENDING) {
                pre_state = state;
                state = STATE_SENDING;
                return;
            }
        } else if (state != STATE_PAUSED) {
            pre_state = state;
            if (MusicPlayer.enabled) {
                MusicPlayer.stopMusic();
            }
            state = STATE_PAUSED;
        }
    }

    /**
     * Releases the race and its setup, drops the dialog images and requests garbage collection;
     * progress goes back to 0 even with no race, so the next entry to STATE_RACING builds a new
     * one.
     */
    private void stopRace() {
        if (race != null) {
            race.release();
            race = null;
            raceSetup = null;
            if (imgDialog != null) {
                for (int i = 0; i < 2; i++) {
                    imgDialog[i] = null;
                }
                imgDialog = null;
            }
            System.gc();
        }
        progress = 0;
    }

    /**
     * Builds the race for selection: reads the level and config bytes named by mapName, e.g.
     * /s1.level and /s1.cfg for track 0, picks an opponent car other than playerCar, fills the car
     * config list and setup array for LevelData, and creates the race object from this screen.
     */
    private void startRace() {
        stopRace();
        byte[] levelData = ResourceLoader.readBytes("/" + mapName[selection] + ".level");
        ConfigReader config = new ConfigReader(ResourceLoader.readBytes("/" + mapName[selection] + ".cfg"));
        System.gc();
        // 对手车与玩家车不同
        do {
            opponentCar = TrigTable.random(2);
        } while (opponentCar == playerCar);
        // opponentSpeeds rows hold four values, so the opponent count must not exceed 4.
        int carCount = opponentCounts[selection];
        // Entry 0 receives the player's config below; entries 1 to carCount all use the same
        // opponent car's config.
        String[] carConfigs = new String[carCount + 1];
        for (int i = 0; i < carCount; i++) {
            carConfigs[i + 1] = "/" + cars[opponentCar] + ".cfg";
        }
        int[] speeds = new int[carCount + 1];
        for (int i = 0; i < carCount; i++) {
            speeds[i + 1] = opponentSpeeds[selection][i];
        }
        // Layout: setup[0] is the lap count, setup[1] the time limit, left at 0, then three ints
        // per opponent: entry index, speed level, random steer level.
        int[] setup = new int[2 + carCount * 3];
        // For track 0, carCount 3 gives 11 ints: 2 laps, 0, then (1, 4, r), (2, 4, r) and (3, 4,
        // r) with r random, after which one opponent's 4 becomes 5.
        setup[0] = lapCounts[selection];
        for (int i = 0; i < carCount; i++) {
            setup[2 + 3 * i] = i + 1;
            setup[2 + 3 * i + 1] = speeds[i + 1];
            setup[2 + 3 * i + 2] = TrigTable.random(5);
        }
        if (carCount > 0) {
            // One random opponent's speed level is raised by 1.
            setup[2 + 3 * TrigTable.random(carCount - 1) + 1]++;
        }
        for (int i = 0; i < carCount; i++) {
            setup[2 + 3 * i] = i + 1;
            setup[2 + 3 * i + 1] = speeds[i + 1];
            setup[2 + 3 * i + 2] = TrigTable.random(5);
        }
        if (carCount > 0) {
            setup[2 + 3 * TrigTable.random(carCount - 1) + 1]++;
        }
        carConfigs[0] = "/" + cars[playerCar] + ".cfg";
        // raceSetup stays set during the race and is read by loadResult when it ends.
        raceSetup = new LevelData(levelData, config, carConfigs, setup);
        this.race = new race.RaceGame(this);
        System.gc();
    }

    /**
     * Returns null when the resource fails to load, after printing the trace; since callers load
     * behind null checks, a failed image is retried on a later frame.
     */
    private static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Reads record 1 of the GAMESTATUS store, created when absent: one boolean per car, one per
     * track, then the full-version flag, in SaveStore's array order. A failure leaves SaveStore's
     * values as they were, and the copy below still runs, forcing car 0 and track 0 unlocked and
     * taking fullFlag from SaveStore.
     */
    private void loadSaveData() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAMESTATUS", true);
            if (store.getNumRecords() != 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                for (int i = 0; i < SaveStore.carUnlocked.length; i++) {
                    SaveStore.carUnlocked[i] = in.readBoolean();
                }
                for (int i = 0; i < SaveStore.trackUnlocked.length; i++) {
                    SaveStore.trackUnlocked[i] = in.readBoolean();
                }
                SaveStore.fullVersion = in.readBoolean();
                in.close();
                stream.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < SaveStore.carUnlocked.length; i++) {
            carUnlocked[i] = SaveStore.carUnlocked[i];
        }
        carUnlocked[0] = true;
        for (int i = 0; i < SaveStore.trackUnlocked.length; i++) {
            trackUnlocked[i] = SaveStore.trackUnlocked[i];
        }
        trackUnlocked[0] = true;
        fullFlag = SaveStore.fullVersion;
    }

    /**
     * Unlocks the car at carIndex and writes it through SaveStore so it survives a restart.
     */
    public final void unlockCar() {
        carUnlocked[carIndex] = true;
        SaveStore.carUnlocked[carIndex] = carUnlocked[carIndex];
        SaveStore.save();
    }

    /**
     * Same for the track saved in selection2 before its payment screen opened.
     */
    public final void unlockTrack() {
        trackUnlocked[selection2] = true;
        SaveStore.trackUnlocked[selection2] = trackUnlocked[selection2];
        SaveStore.save();
    }

    /**
     * Sets the full flag and also unlocks tracks 1 and 2, saving all of it in one SaveStore.save
     * call.
     */
    public final void unlockFull() {
        fullFlag = true;
        SaveStore.fullVersion = true;
        trackUnlocked[1] = true;
        SaveStore.trackUnlocked[1] = trackUnlocked[1];
        trackUnlocked[2] = true;
        SaveStore.trackUnlocked[2] = trackUnlocked[2];
        SaveStore.save();
    }

    /**
     * 自动换行绘制文本，'|' 强制换行，单词被截断时补 '-'
     *
     * @return 最后一行之后的 y 坐标
     */
    private static int drawWrapped(Graphics g, String text, int x, int y, int width, int lineHeight, int mode, boolean flag) {
        // end grows one character per pass, and a line breaks when the text from start to end is
        // wider than width, with end stepping back one, at the end of the text, or at '|'. Each
        // line is centred at width / 2 and y then moves down lineHeight + 4; spaces and '|' at the
        // next line's start are skipped.
        int length = text.length();
        int start = 0;
        int centerX = 0 + width / 2;
        g.setFont(textFont);
        int end = 0;
        while (true) {
            int breakType = 0;
            // With width 100 and ten 12-pixel characters this fires at end 9, 108 pixels, so end
            // drops to 8 and eight characters, 96 pixels, are drawn; the last two follow on the
            // next line.
            if (textFont.substringWidth(text, start, end - start) > width) {
                breakType = 2;
                end--;
            } else if (end >= length) {
                breakType = 1;
            } else if (text.charAt(end) == '|') {
                breakType = 3;
            }
            if (breakType != 0) {
                // end > 0 avoids drawing an empty first line and reading before the text's start
                // in the hyphen check.
                if (end > 0) {
                    g.drawSubstring(text, start, end - start, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    char prev;
                    char next;
                    // The hyphen appears only when both characters beside the cut are ASCII
                    // letters, so Chinese text and cuts at spaces get none.
                    if (((prev = text.charAt(end - 1)) >= 'a' && prev <= 'z' || prev >= 'A' && prev <= 'Z')
                            && end < text.length()
                            && ((next = text.charAt(end)) >= 'a' && next <= 'z' || next >= 'A' && next <= 'Z')) {
                        g.drawString("-", centerX + textFont.stringWidth(text.substring(start, end)) / 2, y, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                y += 4 + lineHeight;
                start = end;
                if (breakType == 1) {
                    return y;
                }
                // Skipping moves both start and end, so the next line begins at its first visible
                // character.
                while (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '|')) {
                    start++;
                    end++;
                }
            }
            end++;
        }
    }

    /**
     * Labels the two soft keys in white in the bottom corners for the payment screens.
     */
    private void drawYesNo(Graphics g) {
        g.setColor(0xffffff);
        g.drawString("是", 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("否", SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Reads the whole resource into buffer1, sized by available() and filled with one read call,
     * and turns the bytes into a String in the platform default encoding; any exception gives
     * null.
     */
    private String readResource(String name, String defaultValue) {
        InputStream stream = null;
        String result;
        try {
            buffer1 = new byte[(stream = getClass().getResourceAsStream(name)).available()];
            DataInputStream in = new DataInputStream(stream);
            in.read(buffer1);
            in.close();
            stream = null;
            result = new String(buffer1, 0, buffer1.length);
        } catch (Exception e) {
            result = null;
            try {
                stream.close();
            } catch (Exception e1) {
            }
        }
        return result;
    }

    /**
     * Loads the two dialog frame images used by drawMessage and drawResult once; stopRace drops
     * them.
     */
    private void loadDialogImages() {
        if (imgDialog == null) {
            imgDialog = new Image[2];
            for (int i = 0; i < 2; i++) {
                imgDialog[i] = loadImage("/dcc" + i + ".png");
            }
        }
    }

    /**
     * Queues an overlay message; the race loop draws it only in the trial version and clears it
     * after about 50 frames.
     */
    public static void showMessage(String messageStr) {
        isShowMessage = true;
        RaceGame.messageStr = messageStr;
    }

    /**
     * Draws the dialog frame as drawResult does, three body tiles under the header, then wraps the
     * message from two font lines above centre; imgDialog must be loaded, which loadDialogImages
     * does at race start.
     */
    private void drawMessage(Graphics g) {
        int x = (SCREEN_WIDTH - imgDialog[0].getWidth()) / 2;
        int y = (SCREEN_HEIGHT - imgDialog[0].getHeight()) / 2;
        for (int j = 0; j < 3; j++) {
            g.drawImage(imgDialog[1], x, y + j * imgDialog[1].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(imgDialog[0], x, y, Graphics.TOP | Graphics.LEFT);
        int fontHeight = textFont.getHeight();
        int textY = (SCREEN_HEIGHT - fontHeight) / 2 - (fontHeight << 1);
        drawWrapped(g, messageStr, 0, textY, SCREEN_WIDTH, fontHeight, 1, true);
    }
}
