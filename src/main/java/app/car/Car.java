/*
 * Simulates and draws one race car in 20-bit fixed point, where 1048576 is 1.0. Each update()
 * shifts the heading history, then either turns the key bitmask into two steering integrators that
 * index traction and displacement tables (mode 0) or follows a sine-blended lane offset and
 * sidesteps cars it is closing on (mode 1). Both paths take speed from applyBoost and
 * distanceStep, wrap position modulo track.length and rebuild curPos and heading through
 * track.sidePoint. updateEffects picks animations and effect overlays from lateralVel, and draw
 * paints them around the body sprite. The static running flag gates all movement, and the static
 * camera fields are shared by every car.
 */
package app.car;

import race.LevelData;
import race.RaceGame;
import race.track.Track;
import game.world.entity.Slot;
import lib.game.data.tables.TrackData;
import lib.game.geom.Vec2;
import lib.game.geom.Vec3;
import game.map.GameData;
import lib.game.map.MapObject;
import lib.game.map.ModelConfig;
import game.map.TileMap;
import engine.math.TrigTable;
import engine.media.CarSprite;
import app.media.ConfigReader;
import app.media.Sprite;
import game.resource.ResourceManager;
import app.canvas.GameScreen;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Car extends Slot {
    /**
     * Set to true by mode-1 cars once the player's remaining race distance falls under
     * track.finishMargin; it starts true.
     */
    public boolean nearFinish = true;
    /**
     * Shared by every car: each constructor resets it to false, and while it is false update() and
     * applyBoost() leave speed, position and steering untouched.
     */
    public static boolean running = false;
    private Track track;
    /**
     * Supplies keyState, the bitmask read in mode 0: 0x2000 brakes, 0x4000 steers with turnDir -1
     * and 0x8000 steers with turnDir 1.
     */
    private Viewport keys = null;
    private RaceGame race = RaceGame.instance;

    public int rank;
    public int speedLevel;
    public int bestLapTime;
    public int lap;                 // 当前圈数
    public boolean lapDone;
    public int mode = 0;            // 0: 按键操控, 1: 自动驾驶

    private int spareInt = 0;
    /**
     * Number of gears; the config key "gearLevel" overrides it, and a value of -911 falls back to
     * 6.
     */
    private int gearCount = 6;
    /**
     * Derived in update() as gearCount × speed / maxSpeed + 1 and clamped to 1..gearCount; with 6
     * gears at half of maxSpeed this is 3 + 1 = 4.
     */
    private int gear = 1;
    public Car prevCar;
    public Car nextCar;

    /**
     * Speed above which a strong lateral velocity counts as a drift in updateEffects, switching to
     * the drift animation and filling the nitro heat.
     */
    private long driftSpeed;
    /**
     * Track segment index passed as a search hint to track calls and refreshed from position by
     * track.segmentAt.
     */
    public int segment = 0;
    /**
     * Distance along the track in the same scaled units as track.length, kept in [0, track.length)
     * by adding the length before each modulo.
     */
    public long position = 0L;
    public long lastPosition = 0L;
    public long lateral = 0L;       // 横向偏移量
    public long lastLateralUnused = 0L;
    /**
     * Mode-1 lateral value from the previous update, used to cap how far lateral may move in one
     * update.
     */
    private long prevLateral = 0L;
    /**
     * Fixed-point speed; applyBoost keeps it between 0 and currentMaxSpeed(), while braking and
     * edge drag only lower it.
     */
    public long speed = 0L;
    private int spin = 0;
    /**
     * Track point 200.0 ahead of the car; its x and z become pathPoint, the direction the camera
     * turns toward.
     */
    private Vec3 bodyPos = new Vec3(0L, 0L, -1048576L);

    /**
     * Rate at which steerVel decays toward zero while no key is held or the key opposes its sign.
     */
    private long tractionK;
    /**
     * Rate at which steerVelB decays toward zero while no steering key is held.
     */
    private long dispK;
    private boolean braking = false;
    public long maxSpeed;
    private long accel;
    public long width;
    public long height;
    public long edge;
    /**
     * Tables indexed by steering level; the left* tables serve straights (sideSign 0) and the
     * curve* tables serve corners. curveTraction also supplies the thresholds in updateEffects,
     * which reads index 6, so it needs at least seven entries.
     */
    private long[] leftTraction = null;
    private long[] curveTraction = null;
    private long[] leftDisplace = null;
    private long[] curveDisplace = null;
    /**
     * Running average of |cos| of the turn between the last two headings; distanceStep scales
     * speed by it, but never by less than 0.9.
     */
    private long avgForce;
    public long distance;           // 已走过的距离

    // 氮气系统
    public static int maxHeat = 1000;
    private static int heatDrop = 20;
    /**
     * Nitro gauge between 0 and maxHeat: a boosted update drains heatDrop, an unboosted one adds
     * 10 when RaceGame.isPaied is set, and each over-speed drift in updateEffects adds 30 + 35 ×
     * playerCar.
     */
    public int heat = maxHeat;
    /**
     * While true in mode 0, applyBoost raises acceleration by half and currentMaxSpeed adds a
     * bonus; applyBoost clears it when heat runs out.
     */
    public boolean nitro = false;
    public boolean paused = false;
    /**
     * Mode-1 multiplier of maxSpeed, set by setSpeedPercent; 1.0 is full speed.
     */
    public long scale = 1048576L;

    /**
     * Multiplier applied to every laneOffset result, set by setSteerPercent.
     */
    private long steerAdjust = 1048576L;
    /**
     * Percent values for setSpeedPercent, which can reach only indices 0 to 10 and 14.
     */
    private static final int[] speedPercents = new int[]{50, 55, 60, 65, 72, 76, 80, 84, 88, 92, 96, 97, 98, 99, 100};
    /**
     * Effect animation ids painted before the car body, so they appear behind it; the config key
     * "Effect_display_back_side" replaces this default.
     */
    private int[] backEffects = new int[]{1, 2, 8, 9};
    /**
     * One flag per effect animation id, allocated with 60 entries only in mode 0; addEffect will
     * not start an id whose flag is set, and draw clears the flag when that effect ends.
     */
    private boolean[] effectActive;
    private Vec3 screenPos = new Vec3();
    private CarSprite carSprite;
    private CarSprite chipSprite;  // 火花碎片
    private Sprite effectFactory;
    /**
     * Live effect sprites; draw advances each one and removes it once finished.
     */
    private Vector effects = new Vector();
    public MapObject carObject;

    private int collideLeftEffect = 0;
    private int collideRightEffect = 0;
    private int displaceLeftEffect = 7;
    private int displaceRightEffect = 8;
    private int nitroRunEffect = 0;
    private int nitroRight1Effect = 0;
    private int nitroRight2Effect = 0;
    private int nitroRight3Effect = 0;
    private int nitroRight4Effect = 0;
    private int nitroDriftLeftEffect = 0;
    private int nitroDriftRightEffect = 0;
    private int nitroOffsetEffect = 0;
    private TileMap carModel;
    public int turnLevel = 0;
    private int spareLevel = 0;
    private long[] stepTable = new long[]{0L, 1L, 1L, 1L, 1L, 1L, 1L};
    private int[] stepScale = new int[]{1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576};
    private boolean sparkShown = false;
    private Random random = new Random();
    /**
     * Cycles through 1..40, one step per frame in which skid marks are drawn, and shifts their
     * slant so the marks appear to move.
     */
    private int flashFrame = 1;
    private static int[] flashOffsets = new int[]{-10, 10, -5, 10};
    /**
     * Each row holds four x, y pairs, one per skid mark, added to the car's screen point in draw;
     * the row is chosen by RaceGame.playerCar.
     */
    private byte[][] skidOffsetsB = new byte[][]{{-28, 9, 28, 9, -27, 20, 27, 20}, {-28, 7, 25, 7, -26, 21, 27, 20},
            {-35, -21, 14, -21, -28, -3, 29, -3}, {-40, -22, 8, -23, -18, -3, 36, -3},
            {-49, -20, -16, -26, -11, -3, 37, -3}, {-44, 2, -15, -9, -4, 21, 33, 10}};
    private byte[][] skidOffsetsC = new byte[][]{{-29, 0, 29, 0, -31, -4, 30, -4}, {-30, -32, 19, -41, -25, -2, 30, -4},
            {-30, -21, 19, -19, -22, 0, 32, -5}, {-31, -16, 21, -18, -16, 3, 36, -4},
            {-42, -10, -15, 1, 10, 24, 28, 16}, {-34, -10, -8, -17, 21, 0, -44, -10}};
    private byte[][] skidOffsetsA = new byte[][]{{-26, 11, 24, 11, -26, 21, 25, 21}, {-29, 11, 21, 11, -22, 21, 25, 21},
            {-28, 3, 20, 3, -20, 22, 31, 21}, {-31, 4, 25, 4, -20, 23, 32, 20}, {-38, 4, 20, 4, -16, 24, 34, 15},
            {-42, 6, -10, 0, 4, 25, 37, 14}};
    /**
     * Replaced by curveTraction on every updateEffects call and used there as the lateral-velocity
     * thresholds.
     */
    private long[] overSpeedLimits = new long[6];
    /**
     * Displacement effect id matching the sign of lateralVel; draw ends any displacement effect
     * that does not match the drift animation being shown.
     */
    private byte sideEffect;
    private byte nitroSideEffect;
    private boolean overSpeed = false;
    /**
     * Lateral drift rate, eased toward the displacement-table target and turned into the sideways
     * step in update().
     */
    private long yawSpeed = 0L;
    /**
     * Signed traction-table value for the current steering level; updateEffects maps its magnitude
     * and sign to animations and turnLevel.
     */
    private long lateralVel = 0L;
    /**
     * Normalized x, z direction of bodyPos, which updateCamera eases camDirection toward.
     */
    private Vec2 pathPoint = new Vec2(0L, -1048576L);
    private Vec2 frontProbe = new Vec2(0L, -1048576L);
    private Vec2 rearProbe = new Vec2(0L, -1048576L);
    /**
     * Index into TrackData.corners of the corner the player car last matched.
     */
    private int cornerIndex = 0;
    /**
     * Mode-1 sidestep added to the lane offset; it is set from the most urgent car ahead and
     * decays when no car is being closed on.
     */
    private long avoidOffset = 0L;
    /**
     * Heading history: lastPos is the heading at the start of the current update, prevPos the one
     * from the update before, and prevPos2 one step further back.
     */
    private Vec3 prevPos = new Vec3(0L, 0L, -1048576L);
    private Vec3 prevPos2 = new Vec3(0L, 0L, -1048576L);
    private Vec3 lastPos = new Vec3(0L, 0L, -1048576L);
    private Vec3 lastSample = new Vec3();
    /**
     * Steering direction from the keys: -1 for 0x4000, 1 for 0x8000, 0 for neither; holding both
     * keeps the previous value.
     */
    private int turnDir = 0;
    public long[] sideFactors = new long[]{0L, 157286L, 555745L, 524288L, 576716L, 629145L, 964689L};
    private boolean hitFlag = false;
    private boolean landFlag = false;
    private boolean showFlag = true;
    /**
     * Signed steering integrators: holding a key adds dir × dt, and level = |value| × 10 >> 20
     * picks the table entry, so each 0.1 of steering moves up one level.
     */
    private long steerVel = 0L;
    private long steerVelB = 0L;
    /**
     * Counts down toward 0 on each update; yawSpeed moves (20 − gearHold)/20 of the way to its
     * target, so at 0 it takes the target at once.
     */
    private int gearHold = 0;
    /**
     * 0 outside a corner; inside one, -1 when the corner's entry in TrackData.corners is positive
     * and 1 when it is negative.
     */
    private int sideSign = 0;
    private int sideCount = 0;
    /**
     * Scale of the sideways step, read from "disK".
     */
    private long diskScale = 52428L;
    /**
     * Largest outward pull applied in one update when no key is held: 15.0.
     */
    private long driftCap = 15728640L;
    private long driftSpeedLimit = 41943040L;
    /**
     * Track position found nearest the camera origin, with camSeg as its segment hint.
     */
    public long camOffset;
    public int camSeg;
    public long scaleCur = 1048576L;
    /**
     * Camera state shared by all cars: camDirection is the eased viewing direction on the x, z
     * plane, and worldOrigin is the camera position built from it.
     */
    public static Vec2 camDirection;
    public static Vec3 worldOrigin;
    private Vec2 scratch = new Vec2();
    /**
     * The starting value only marks that no curvature sample has been taken yet; after that it
     * holds the largest-magnitude curvature seen, shrinking to 60% on each update that brings a
     * smaller sample.
     */
    private long yawScale = 1099511627776L;

    static {
        new Vec3(0L, 1048576L, 0L);
        new Vec2();
        // Both start pointing along -z.
        camDirection = new Vec2(0L, -1048576L);
        worldOrigin = new Vec3(0L, 0L, -1048576L);
    }

    /**
     * Loads tuning from a ConfigReader opened by name. maxSpeed is "mv" × 10 / 36, so an mv of
     * 36.0 gives 10.0. Mode 0 builds the body, spark and effect sprites and effectActive, which
     * draw, updateEffects and addEffect rely on; mode 1 builds only the 3D model object.
     * Constructing any car resets the shared running flag to false.
     */
    public Car(Track track, LevelData context, String name, Viewport keys, ConfigReader config, int mode) {
        new Vec3(0L, 1048576L, 0L);
        new Vec3(0L, 0L, -1048576L);
        new Vec3();
        new Vec3();
        new Vec3();
        running = false;
        this.mode = mode;
        this.track = track;
        this.keys = keys;
        ConfigReader reader = new ConfigReader(name);
        maxSpeed = reader.getLong("mv") * 10L / 36L;
        if (this.mode == 0) {
            reader.getInt("mv");
        }
        accel = reader.getLong("acc");
        tractionK = reader.getLong("tretk");
        dispK = reader.getLong("disptk");
        leftTraction = reader.getLongArray("tdl");
        curveTraction = reader.getLongArray("tdc");
        leftDisplace = reader.getLongArray("dsl");
        curveDisplace = reader.getLongArray("dsc");
        driftSpeedLimit = reader.getLong("drift_speed");
        // A value of -911 falls back to 40.0.
        if (driftSpeedLimit == -911L) {
            driftSpeedLimit = 41943040L;
        }
        diskScale = reader.getLong("disK");
        reader.getLong("rtnDgK");
        gearCount = reader.getInt("gearLevel");
        if (gearCount == -911) {
            gearCount = 6;
        }
        driftSpeed = reader.getLong("driftSpeed");

        // 特效配置
        reader.getInt("CColor");
        int effectNum = reader.getInt("effectNum");
        reader.getInt("Effect_side");
        reader.getInt("Effect_landing");
        collideLeftEffect = reader.getInt("Effect_collide_left");
        collideRightEffect = reader.getInt("Effect_collide_right");
        reader.getInt("Effect_break");
        displaceLeftEffect = reader.getInt("effect_displace_left");
        displaceRightEffect = reader.getInt("effect_displace_right");
        nitroRunEffect = reader.getInt("effect_nitro_run");
        nitroRight1Effect = reader.getInt("effect_nitro_right1");
        nitroRight2Effect = reader.getInt("effect_nitro_right2");
        nitroRight3Effect = reader.getInt("effect_nitro_right3");
        nitroRight4Effect = reader.getInt("effect_nitro_right4");
        nitroDriftLeftEffect = reader.getInt("effect_nitro_drift_left");
        nitroDriftRightEffect = reader.getInt("effect_nitro_drift_right");
        nitroOffsetEffect = reader.getInt("effect_nitro_offset");
        backEffects = reader.getIntArray("Effect_display_back_side");

        // 车辆名称和图片
        int carName = reader.getInt("CarName");
        String spriteName = reader.getString("CarSprite");
        String imageName = reader.getString("CarImage");
        if (this.mode == 0) {
            reader.getInt("playspeed");
            Sprite.flagOverride = carName;
            carSprite = new CarSprite(new StringBuffer().append("/").append(spriteName).toString(),
                    new StringBuffer().append("/").append(imageName).toString());
            chipSprite = new CarSprite("/Chip.sprite", "/Chip.png");
            effectFactory = new Sprite(new StringBuffer().append("effect").append(effectNum).toString());
            effectActive = new boolean[60];
        } else {
            if (carModel == null) {
                // The variant is set only for the duration of this one TileMap construction.
                ModelConfig.variant = carName;
                carModel = new TileMap("car");
                ModelConfig.variant = -1;
            }
            carObject = new MapObject(carModel, position, ResourceManager.world, curPos, this.track);
        }

        width = reader.getLong("bw");
        height = reader.getLong("bh");
        edge = reader.getLong("be");
        // A car starts with a full nitro gauge when RaceGame.fullFlag is set and with an empty one
        // otherwise.
        if (app.canvas.RaceGame.fullFlag) {
            heat = maxHeat;
        } else {
            heat = 0;
        }
    }

    /**
     * 根据时间增量计算前进距离；按键操控时按方向变化对速度做平滑衰减。
     */
    private long distanceStep(long dt) {
        // Mode 0 only: dot is the fixed-point dot product of the latest heading and the one before
        // it, which is the cosine of the last turn. Half of the gap to |dot| is added to avgForce,
        // and speed is scaled by that average, though by no less than 0.9. For example, avgForce
        // 0.8 and dot 1.0 give 0.9, costing 10%, while a steady straight keeps the factor near
        // 1.0. The first update after a start, with avgForce at 0, also costs 10%.
        if (mode == 0) {
            Vec3 dir = heading;
            Vec3 prev = prevPos;
            long dot;
            if (Math.abs(dir.x) + Math.abs(dir.y) + Math.abs(dir.z) + Math.abs(prev.x) + Math.abs(prev.y)
                    + Math.abs(prev.z) > -2147483648L) {
                dot = TrigTable.mul(dir.x, prev.x) + TrigTable.mul(dir.y, prev.y) + TrigTable.mul(dir.z, prev.z);
            } else {
                dot = dir.x * prev.x + dir.y * prev.y + dir.z * prev.z >> 20;
            }
            long smoothed = avgForce + (Math.abs(dot) - avgForce) / 2L;
            avgForce = smoothed;
            long factor = Math.max(smoothed, 943718L);
            speed = speed * factor >> 20;
        }
        // The step is speed × dt, scaled by 20 into position units; mode 1 skips the smoothing and
        // uses speed exactly as applyBoost set it.
        return (speed * dt >> 20) * 20L;
    }

    /**
     * Mode 0 caps at maxSpeed, raised during nitro by 3.0, 4.0 or 5.0 for playerCar 0, 1 or 2,
     * while other ids get no bonus. Mode 1 caps at scale × maxSpeed, so scale 0.72 with maxSpeed
     * 50.0 gives 36.0.
     */
    private long currentMaxSpeed() {
        if (mode == 0) {
            long cap = maxSpeed;
            if (nitro) {
                switch (app.canvas.RaceGame.playerCar) {
                    case 0:
                        cap = maxSpeed + 3145728L;
                        break;
                    case 1:
                        cap = maxSpeed + 4194304L;
                        break;
                    case 2:
                        cap = maxSpeed + 5242880L;
                        break;
                    default:
                        break;
                }
            }
            return cap;
        }
        return scale * maxSpeed >> 20;
    }

    /**
     * The heading history is shifted before anything reads it, so distanceStep compares the two
     * most recent headings.
     */
    public final void update(long dt) {
        lastPosition = position;
        lastSample.set(curPos);
        prevPos2.set(prevPos);
        prevPos.set(lastPos);
        lastPos.set(heading);
        switch (mode) {
            case 0: {
                int keyState = keys.keyState;
                if (running) {
                    // A finished car brakes on every update, and steering input is ignored, so
                    // steerVel and yawSpeed keep their last values.
                    if (finished) {
                        braking = true;
                        gear = (int) (gearCount * speed / maxSpeed) + 1;
                        gear = Math.max(gear, 1);
                        gear = Math.min(gear, gearCount);
                    } else {
                        if ((keyState & 0x2000) != 0) {
                            braking = true;
                        } else {
                            braking = false;
                        }
                        gear = (int) (gearCount * speed / maxSpeed) + 1;
                        gear = Math.max(gear, 1);
                        gear = Math.min(gear, gearCount);

                        // 查找前方弯道, 高 16 位为 4095 表示不在弯道内
                        sideSign = 0;
                        // corners holds signed track positions in whole units, compared with
                        // position >> 20, and the sign gives the turn direction. The result packs
                        // a flag in the high 16 bits and an index in the low 16: before the entry
                        // at cornerIndex means no corner; before the next entry means inside the
                        // corner at cornerIndex; before the one after means no corner and the
                        // index moves on by two; past all three means no corner and index 0. With
                        // corners {100, -200, 300}, cornerIndex 0 and position 150.0, the flag is
                        // 1 and sideSign becomes -1.
                        int[] corners = TrackData.corners;
                        int corner;
                        if (corners == null) {
                            // 268435455 >> 16 is 4095, so without a corner table no corner is ever
                            // marked.
                            corner = 268435455;
                        } else {
                            int found = 4095;
                            int at = 0;
                            int next = (cornerIndex + 1) % corners.length;
                            int afterNext = (cornerIndex + 2) % corners.length;
                            if (position >> 20 <= Math.abs(corners[cornerIndex])) {
                                found = 4095;
                                at = cornerIndex;
                            } else if (position >> 20 <= Math.abs(corners[next])) {
                                found = 1;
                                at = cornerIndex;
                            } else if (position >> 20 <= Math.abs(corners[afterNext])) {
                                found = 4095;
                                at = afterNext;
                            }
                            corner = found << 16 | at;
                        }
                        cornerIndex = corner & 0xffff;
                        if (corner >> 16 != 4095) {
                            sideSign = corners[cornerIndex] > 0 ? -1 : 1;
                            // Without fullFlag, a one-time hint is shown on the first left and the
                            // first right corner; DEVICE_FEATURES[1] and [2] record that each was
                            // shown, and nothing is shown while another message is up.
                            if (!app.canvas.RaceGame.fullFlag) {
                                if (sideSign == -1) {
                                    if (!app.canvas.RaceGame.DEVICE_FEATURES[1] && !app.canvas.RaceGame.isShowMessage) {
                                        app.canvas.RaceGame.showMessage("\u6309\u6570\u5b57\u952e4|\u5de6\u8f6c|\u89d2\u5ea6\u8d85\u8fc745\u5ea6\u8fdb\u5165\u6f02\u79fb");
                                        app.canvas.RaceGame.DEVICE_FEATURES[1] = true;
                                    }
                                } else if (sideSign == 1 && !app.canvas.RaceGame.DEVICE_FEATURES[2] && !app.canvas.RaceGame.isShowMessage) {
                                    app.canvas.RaceGame.showMessage("\u6309\u6570\u5b57\u952e6|\u53f3\u8f6c|\u89d2\u5ea6\u8d85\u8fc745\u5ea6\u8fdb\u5165\u6f02\u79fb");
                                    app.canvas.RaceGame.DEVICE_FEATURES[2] = true;
                                }
                            }
                        }

                        if ((keyState & 0x2000) != 0) {
                            GameScreen.releaseKeys(4096);
                            braking = true;
                        } else {
                            GameScreen.releaseKeys(8192);
                            braking = false;
                        }

                        // 左右键同时按下时保持原方向
                        if ((keyState & 0x4000) == 0 || (keyState & 0x8000) == 0) {
                            if ((keyState & 0x4000) != 0) {
                                turnDir = -1;
                                GameScreen.releaseKeys(32768);
                            } else if ((keyState & 0x8000) != 0) {
                                turnDir = 1;
                                GameScreen.releaseKeys(16384);
                            } else {
                                turnDir = 0;
                                GameScreen.releaseKeys(16384);
                                GameScreen.releaseKeys(32768);
                            }
                        }

                        int dir = turnDir;
                        // Straights use leftTraction, and corners use curveTraction.
                        long[] traction = sideSign == 0 ? leftTraction : curveTraction;
                        // With no key held, or with a key against the current sign, steerVel moves
                        // toward zero by dt × tractionK and stops at zero rather than crossing it;
                        // for example, steerVel 0.3 with dt 0.05 and tractionK 2.0 becomes 0.2.
                        if (steerVel * dir < 0L || dir == 0) {
                            if (steerVel > 0L) {
                                steerVel -= dt * tractionK >> 20;
                                steerVel = Math.max(steerVel, 0L);
                            }
                            if (steerVel < 0L) {
                                steerVel += dt * tractionK >> 20;
                                steerVel = Math.min(steerVel, 0L);
                            }
                        }
                        if (dir != 0) {
                            steerVel += dir * dt;
                            // This caps steerVel so that level = |steerVel| × 10 >> 20 is never
                            // more than traction.length - 1. With 7 entries, the limit is 629146
                            // (0.6 rounded up, so that it reaches level 6), the largest level is
                            // 6, and the index stays in bounds.
                            long limit = ((traction.length - 1) * 1048576L + 9L) / 10L;
                            steerVel = Math.max(steerVel, -limit);
                            steerVel = Math.min(steerVel, limit);
                        }
                        // For example, steerVel -0.35 gives level 3, and lateralVel becomes
                        // -traction[3]. At exactly zero the negative branch is taken, giving
                        // -traction[0].
                        int level = (int) (Math.abs(steerVel) * 10L >> 20);
                        lateralVel = steerVel > 0L ? traction[level] : -traction[level];

                        long[] displace = sideSign == 0 ? leftDisplace : curveDisplace;
                        if (0 < 0) {
                            gearHold = 20;
                        }
                        gearHold = Math.max(0, gearHold - 1);
                        // Unlike steerVel, steerVelB decays only when no key is held, so reversing
                        // the key simply integrates through zero.
                        if (dir == 0) {
                            if (steerVelB > 0L) {
                                steerVelB -= dt * dispK >> 20;
                                steerVelB = Math.max(steerVelB, 0L);
                            }
                            if (steerVelB < 0L) {
                                steerVelB += dt * dispK >> 20;
                                steerVelB = Math.min(steerVelB, 0L);
                            }
                        }
                        if (dir != 0) {
                            steerVelB += dir * dt;
                            // The same bound as for steerVel, here derived from the displacement
                            // table's length.
                            long cap = ((displace.length - 1) * 1048576L + 9L) / 10L;
                            steerVelB = Math.max(steerVelB, -cap);
                            steerVelB = Math.min(steerVelB, cap);
                        }
                        int levelB = (int) (Math.abs(steerVelB) * 10L >> 20);
                        long target = steerVelB > 0L ? displace[levelB] : -displace[levelB];
                        int weight = 20 - gearHold;
                        // With gearHold at 0, yawSpeed becomes the target in one step; a gearHold
                        // of 10 would move it only half way.
                        yawSpeed += (target - yawSpeed) * weight / 20L;
                    }
                }
                if (running) {
                    applyBoost(dt);
                    long step = distanceStep(dt);
                    // Sideways step: 23 × yawSpeed × sqrt(step) × diskScale, so it grows with the
                    // square root of the forward step rather than linearly. The step is taken
                    // after applyBoost has updated speed.
                    long delta = 23L * (yawSpeed * TrigTable.sqrt(step << 20) >> 20) * diskScale >> 20;
                    // Half the road width, scaled by 20 into lateral units.
                    long halfRoad = track.width / 2L * 20L;
                    // When the car is past the half width and steering against the side it is on,
                    // the sideways step is multiplied by 6 in a corner and by 2 on a straight.
                    if (Math.abs(lateral) > halfRoad && lateral * turnDir < 0L) {
                        if (sideSign != 0) {
                            delta *= 6L;
                        } else {
                            delta <<= 1;
                        }
                    }
                    // Steering the same way as sideSign applies only a quarter of the sideways
                    // step.
                    if (sideSign * turnDir > 0) {
                        lateral += delta / 4L;
                        // Adding track.length before the modulo keeps position non-negative for
                        // any step larger than -track.length.
                        position = (position + step + track.length) % track.length;
                        distance += step;
                    } else if (turnDir == 0) {
                        // 无转向时按赛道弯曲程度向外甩
                        Vec3 front = track.pointAt(position + 104857600L, segment);
                        // Track points 100.0 ahead and 100.0 behind are flattened to x, z and
                        // normalized, and twice their cross product measures how sharply the road
                        // bends here. The resulting pull is capped at driftCap only when it is
                        // positive.
                        frontProbe.x = front.x;
                        frontProbe.y = front.z;
                        frontProbe.normalize();
                        Vec3 rear = track.pointAt(position - 104857600L, segment);
                        rearProbe.x = rear.x;
                        rearProbe.y = rear.z;
                        rearProbe.normalize();
                        long crossZ = rearProbe.cross(frontProbe) << 1;
                        // For example, a yawScale of 0.5 with a new sample of 0.2 becomes 0.3,
                        // while a sample of 0.7 replaces it.
                        if (yawScale == 1099511627776L) {
                            yawScale = crossZ;
                        } else if (Math.abs(crossZ) > Math.abs(yawScale)) {
                            yawScale = crossZ;
                        } else {
                            yawScale = yawScale * 6L / 10L;
                        }
                        long pull = step * yawScale >> 20;
                        long lim = pull > driftCap ? driftCap : pull;
                        lateral += lim + delta;
                        position = (position + step + track.length) % track.length;
                        distance += step;
                    } else {
                        lateral += delta;
                        position = (position + step + track.length) % track.length;
                        distance += step;
                    }

                    // Hard edge: the road half width plus the margin, in lateral units. Crossing
                    // it clamps lateral, starts the collision effect for that side, halves each
                    // steering integrator whose sign matches lateral (or is zero), and vibrates
                    // for 100.
                    long edgeLimit = halfRoad + track.margin * 20L;
                    if (Math.abs(lateral) > edgeLimit) {
                        if (lateral > 0L) {
                            addEffect(collideRightEffect);
                            lateral = edgeLimit;
                        } else {
                            addEffect(collideLeftEffect);
                            lateral = -edgeLimit;
                        }
                        if (steerVel * lateral >= 0L) {
                            steerVel -= steerVel / 2L;
                        }
                        if (steerVelB * lateral >= 0L) {
                            steerVelB -= steerVelB / 2L;
                        }
                        GameScreen.vibrate(100);
                    }

                    // sidePoint takes the negated lateral. heading is recomputed only when x or z
                    // has moved, so a stopped car keeps its last heading instead of normalizing a
                    // zero vector.
                    curPos.set(track.sidePoint(position, -lateral, segment));
                    if (curPos.x != lastSample.x || curPos.z != lastSample.z) {
                        heading.set(curPos);
                        heading.sub(lastSample);
                        heading.normalize();
                    }
                    // Edge drag runs once lateral is final; then segment, bodyPos and pathPoint
                    // follow the new position for the camera.
                    applyEdgeDrag(dt);
                    segment = track.segmentAt(position, segment);
                    bodyPos.set(track.pointAhead(position, segment, 209715200L));
                    pathPoint.set(bodyPos.x, bodyPos.z);
                    pathPoint.normalize();
                }
                return;
            }
            case 1: {
                // Mode 1 takes the forward step first, then sets lateral from laneOffset plus
                // avoidance, then updates curPos and heading the same way as mode 0.
                if (running) {
                    if (finished) {
                        braking = true;
                    }
                    applyBoost(dt);
                    long step = distanceStep(dt);
                    position = (position + step + track.length) % track.length;
                    distance += step;
                    prevLateral = lateral;
                    lateral = laneOffset(position);
                    long target = lateral;

                    // 避让前方即将追上的车辆
                    long closest = -1L;
                    // Each other car is tested in turn. gap is its distance ahead along the lap,
                    // closing is the speed difference scaled by 20 into position units, and time =
                    // gap / closing. At equal speeds time keeps a very large value and the car is
                    // skipped; when the other car is faster, time is negative and fails the range
                    // test.
                    Car[] cars = race.cars;
                    for (int i = 0; i < cars.length; i++) {
                        Car other;
                        if ((other = cars[i]) != this) {
                            long gap = (other.position - position + track.length) % track.length;
                            long closing = (speed - other.speed) * 20L;
                            long time = 2251799812636672L;
                            if (closing != 0L) {
                                time = (gap << 20) / closing;
                            }
                            long urgency;
                            // Only cars reached within 3.0 time units are considered. Urgency is 1
                            // − time/3, so a car 1.5 away in time gives 0.5. The largest urgency
                            // is tracked, since the test only lets through values at or above the
                            // running value.
                            if (time >= 0L && time <= 3145728L
                                    && (urgency = 1048576L - (time << 20) / 3145728L) >= closest) {
                                // ease turns urgency into a sine-shaped weight, and clearance is
                                // the two car widths scaled by that weight.
                                long ease = TrigTable.sin((urgency * 3294198L >> 20) - 1647099L) + 1048576L >> 1;
                                long clearance = (width + other.width) * ease >> 20;
                                long shift = 0L;
                                long side = target - other.lateral;
                                // A car beyond a third of the half width on the positive side is
                                // passed on its negative side, and one beyond that on the negative
                                // side is passed on its positive side. A car nearer the middle is
                                // passed on the side opposite to where it sits relative to its own
                                // lane line. shift is only what is still missing to reach the
                                // clearance, and stays zero if the gap is already wide enough.
                                if (other.lateral > track.width / 2L * 20L / 3L) {
                                    if (side > -clearance) {
                                        shift = -clearance - side;
                                    }
                                } else if (other.lateral < -track.width / 2L * 20L / 3L) {
                                    if (side < clearance) {
                                        shift = clearance - side;
                                    }
                                } else {
                                    long lane = laneOffset(other.position);
                                    if (other.lateral > lane) {
                                        if (side > -clearance) {
                                            shift = -clearance - side;
                                        }
                                    } else if (side < clearance) {
                                        shift = clearance - side;
                                    }
                                }
                                closest = urgency;
                                avoidOffset = shift * urgency >> 20;
                            }
                        }
                    }
                    // When no car is a threat, avoidOffset decays by 1 − 4 × dt per update, so a
                    // dt of 0.1 keeps 60%, and a dt of 0.25 or more clears it at once.
                    if (closest < 0L) {
                        avoidOffset = avoidOffset * Math.max(0L, 1048576L - (dt << 2)) >> 20;
                    }
                    lateral = target + avoidOffset;
                    // lateral may move at most 5.0 per update; for example, prevLateral 2.0 with a
                    // new value of 10.0 gives 7.0.
                    if (Math.abs(lateral - prevLateral) > 5242880L) {
                        lateral = lateral > prevLateral ? prevLateral + 5242880L : prevLateral - 5242880L;
                    }
                    segment = track.segmentAt(position, segment);
                    curPos.set(track.sidePoint(position, -lateral, segment));
                    if (curPos.x != lastSample.x || curPos.z != lastSample.z) {
                        heading.set(curPos);
                        heading.sub(lastSample);
                        heading.normalize();
                    }
                    applyEdgeDrag(dt);
                }
                // This check runs even while running is false.
                if (race.lapCount * track.length - race.player.distance < track.finishMargin) {
                    this.nearFinish = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Codes below 0 use 50%, codes 0 to 10 index the table directly, and codes above 10 jump to
     * 100%. Code 4 gives 72%, so scale = 1048576 × 72 / 100 = 754974.
     */
    public final void setSpeedPercent(int code) {
        int level = code;
        if (code < 0) {
            level = 0;
        }
        if (level > 10) {
            level = 14;
        }
        scale = 1048576L * speedPercents[level] / 100L;
    }

    /**
     * 设置转向力度。
     *
     * @param code 转向等级（0-5）
     */
    public final void setSteerPercent(int code) {
        int level = code;
        if (code < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        // Level 3 gives 0, which flattens every lane offset to 0; level 0 gives -1.0, which
        // mirrors them; level 5 gives 699050, two thirds of 1.0.
        steerAdjust = 1048576L * (level - 3) / 3L;
    }

    /**
     * Paints one mode-0 car at curPos projected through view.camera: first the effects listed in
     * backEffects, then skid marks while a drift animation (5 or 10) plays, then the body sprite,
     * then the remaining effects and occasional sparks. Finished effects are removed inside the
     * loops, and idx is stepped back so the element that slides into the gap is not skipped.
     */
    public final void draw(Graphics g, GameData view) {
        screenPos.set(curPos);
        view.camera.transform(screenPos);
        int sx = GameData.toScreenX(screenPos);
        int sy = GameData.toScreenY(screenPos);
        Math.abs(turnLevel);

        // 车身后方的特效
        for (int idx = 0; idx < effects.size(); idx++) {
            // Here found becomes false for the ids listed in backEffects; when backEffects is
            // null, nothing is painted in this pass.
            Sprite effect = (Sprite) effects.elementAt(idx);
            boolean found = true;
            if (backEffects != null) {
                for (int k = 0; k < backEffects.length; k++) {
                    if (backEffects[k] == effect.animation) {
                        found = false;
                        break;
                    }
                }
                if (!found) {
                    effect.nextFrameAndDraw(g, sx, sy);
                    if (effect.finished) {
                        effectActive[effect.animation] = false;
                        effects.removeElement(effect);
                        idx--;
                    }
                }
            }
        }

        if (carSprite.getAnimation() == 5 || carSprite.getAnimation() == 10) {
            int anim = carSprite.getAnimation();
            int phase = anim % 12;
            byte[] offsets = null;
            // Animation 5 draws with side 1 and animation 10 with side -1, which mirrors each x
            // offset. playerCar 0 and 1 each use one fixed row, while playerCar 2 uses row anim %
            // 6, which gives 5 or 4.
            int side = phase < 6 ? 1 : -1;
            switch (app.canvas.RaceGame.playerCar) {
                case 0:
                    offsets = skidOffsetsB[5];
                    break;
                case 1:
                    offsets = skidOffsetsC[4];
                    break;
                case 2:
                    offsets = skidOffsetsA[anim % 6];
                    break;
                default:
                    break;
            }
            // The slant pairs each mark with one entry of flashOffsets, rotated by one when side
            // is negative, minus side × flashFrame.
            for (int idx = 0; idx < 4; idx++) {
                if (side < 0) {
                    drawSkidMarks(sx + offsets[idx * 2] * side, sy + offsets[1 + idx * 2], 4475727, 3422524, 5, 100,
                            flashOffsets[(idx + 1) % 4] - side * flashFrame, g);
                } else {
                    drawSkidMarks(sx + offsets[idx * 2] * side, sy + offsets[1 + idx * 2], 4475727, 3422524, 5, 100,
                            flashOffsets[idx] - side * flashFrame, g);
                }
            }
            if (flashFrame < 40) {
                flashFrame++;
            } else {
                flashFrame = 1;
            }
        }

        carSprite.paint(g, sx, sy);

        // 车身前方的特效
        for (int idx = 0; idx < effects.size(); idx++) {
            // When backEffects is null, every effect is painted in this front pass.
            Sprite effect = (Sprite) effects.elementAt(idx);
            boolean found = false;
            if (backEffects != null) {
                for (int k = 0; k < backEffects.length; k++) {
                    if (backEffects[k] == effect.animation) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                // A displacement effect is forced to end when no drift animation is playing, or
                // when it does not match sideEffect for the drift direction being shown.
                if (effect.animation == displaceLeftEffect || effect.animation == displaceRightEffect) {
                    int anim;
                    if ((anim = carSprite.getAnimation()) != 10 && anim != 5) {
                        effect.forceFinished = true;
                    } else if (anim == 10 && sideEffect != displaceLeftEffect) {
                        effect.forceFinished = true;
                    } else if (anim == 5 && sideEffect != displaceRightEffect) {
                        effect.forceFinished = true;
                    }
                }
                effect.nextFrameAndDraw(g, sx, sy);
                if (effect.finished) {
                    effectActive[effect.animation] = false;
                    effects.removeElement(effect);
                    idx--;
                }
            }
        }

        if (carSprite.getAnimation() == 0) {
            // Sparks start only while the straight animation 0 plays, with a 1 in 10 chance per
            // frame. The animation is one of three per playerCar, starting at playerCar × 3, and
            // it stops looping once its last frame is reached.
            if (!sparkShown && random.nextInt(10) == 4) {
                chipSprite.setAnimation((random.nextInt(10) + 1) % 3 + app.canvas.RaceGame.playerCar * 3);
                sparkShown = true;
                chipSprite.setLooping(true);
            }
            if (sparkShown) {
                chipSprite.paint(g, sx, sy);
            }
        }
        if (chipSprite.isLastFrame()) {
            chipSprite.setLooping(false);
            sparkShown = false;
        }
    }

    /**
     * Draws a 100-pixel mark slanted by slant: five coreColor lines from x-2 to x+2, then two
     * edgeColor bands of three lines at x-5..x-3 and x+2..x+4. The second band overdraws the
     * core's rightmost line at x+2.
     */
    private static void drawSkidMarks(int x, int y, int edgeColor, int coreColor, int markWidth, int markLength,
            int slant, Graphics g) {
        g.setColor(coreColor);
        for (int i = 0; i < 5; i++) {
            g.drawLine(x - 2 + i, y, x - 2 + i + slant, y + 100);
        }
        g.setColor(edgeColor);
        for (int i = 0; i <= 2; i++) {
            g.drawLine(x - 5 + i, y, x - 5 + i + slant, y + 100);
        }
        for (int i = 0; i <= 2; i++) {
            g.drawLine(x + 2 + i, y, x + 2 + i + slant, y + 100);
        }
    }

    /**
     * Starts an effect unless one with the same animation is already active, in which case it
     * returns null. Ids from nitroRunEffect to nitroDriftRightEffect form the nitro group, and
     * starting one of them removes the unfinished nitro effects already in the list.
     */
    private Sprite addEffect(int animId) {
        if (!effectActive[animId]) {
            Sprite effect = new Sprite(effectFactory);
            // 氮气特效同时只保留一个
            if (animId >= nitroRunEffect && animId <= nitroDriftRightEffect) {
                for (int i = 0; i < effects.size(); i++) {
                    Sprite other;
                    if ((other = (Sprite) effects.elementAt(i)).animation >= nitroRunEffect
                            && other.animation <= nitroDriftRightEffect && !other.finished) {
                        effectActive[other.animation] = false;
                        effects.removeElement(other);
                    }
                }
            }
            effect.setAnimation(animId);
            effects.addElement(effect);
            effectActive[effect.animation] = true;
            return effect;
        }
        return null;
    }

    /**
     * Picks the body animation by comparing |lateralVel| against the curveTraction thresholds at
     * indices 1, 2, 3, 4 and 6, checked as straight first, then drift, then levels 4 down to 1.
     * Animations 6..9 are offset by 11 while braking and by -5 for negative lateralVel, so a
     * braking level-2 turn with negative lateralVel uses 7 + 11 − 5 = 13. While a drift animation
     * (5 or 10) is still playing, the choice is left alone so it can finish. At the end, turnLevel
     * takes the sign of lateralVel.
     */
    public final void updateEffects() {
        long absLat = Math.abs(lateralVel);
        int backShift = lateralVel >= 0L ? 0 : 5;
        int driftAnim = lateralVel >= 0L ? 10 : 5;
        sideEffect = (byte) (lateralVel >= 0L ? displaceLeftEffect : displaceRightEffect);
        nitroSideEffect = (byte) (lateralVel >= 0L ? nitroDriftRightEffect : nitroDriftLeftEffect);
        byte nitroShift = (byte) (lateralVel >= 0L ? 0 : nitroOffsetEffect);
        int turning = 0;
        int anim;
        if (((anim = carSprite.getAnimation()) == 5 || anim == 10) && !carSprite.isLastFrame()) {
            turning = 1;
        }
        overSpeedLimits = curveTraction;
        // Over-speed means drifting hard above driftSpeed. It fills heat by 30 + 35 × playerCar,
        // up to maxHeat, which is 100 per update for playerCar 2.
        overSpeed = absLat > overSpeedLimits[6] && speed > driftSpeed;
        if (overSpeed) {
            heat += 30 + app.canvas.RaceGame.playerCar * 35;
            heat = Math.min(maxHeat, heat);
        }
        // Without fullFlag, a one-time hint is shown the first time the gauge is full, and
        // DEVICE_FEATURES[4] records that it was shown.
        if (!app.canvas.RaceGame.fullFlag && heat >= maxHeat && !app.canvas.RaceGame.DEVICE_FEATURES[4] && !app.canvas.RaceGame.isShowMessage) {
            app.canvas.RaceGame.showMessage("\u5f53\u6c2e\u6c14\u52a0\u6ee1\u65f6|\u6309\u6570\u5b57\u952e5|\u52a0\u901f");
            app.canvas.RaceGame.DEVICE_FEATURES[4] = true;
        }
        int brakeRow = braking ? 1 : 0;
        if (turning == 0) {
            if (Math.abs(absLat) < overSpeedLimits[1]) {
                // On a straight, braking switches the body to animation 11.
                carSprite.setAnimation(0 + brakeRow * 11);
                if (nitro && !braking) {
                    addEffect(nitroRunEffect);
                }
                turnLevel = 0;
            } else if (absLat > overSpeedLimits[6] && speed > driftSpeed) {
                carSprite.setAnimation(driftAnim);
                addEffect(sideEffect);
                if (nitro && !braking) {
                    addEffect(nitroSideEffect);
                }
                turnLevel = 6;
            } else if (absLat > overSpeedLimits[4]) {
                carSprite.setAnimation(9 + brakeRow * 11 - backShift);
                turnLevel = 4;
                if (nitro && !braking) {
                    addEffect(nitroRight4Effect - nitroShift);
                }
            } else if (absLat > overSpeedLimits[3]) {
                carSprite.setAnimation(8 + brakeRow * 11 - backShift);
                if (nitro && !braking) {
                    addEffect(nitroRight3Effect - nitroShift);
                }
                turnLevel = 3;
            } else if (absLat > overSpeedLimits[2]) {
                carSprite.setAnimation(7 + brakeRow * 11 - backShift);
                if (nitro && !braking) {
                    addEffect(nitroRight2Effect - nitroShift);
                }
                turnLevel = 2;
            } else if (absLat >= overSpeedLimits[1]) {
                carSprite.setAnimation(6 + brakeRow * 11 - backShift);
                if (nitro && !braking) {
                    addEffect(nitroRight1Effect - nitroShift);
                }
                turnLevel = 1;
            }
        }
        turnLevel = lateralVel > 0L ? turnLevel : -turnLevel;
    }

    /**
     * Start position and lane offset of one track segment, read by laneOffset.
     */
    private long segmentStart(int segId) {
        return track.segmentStarts[segId];
    }

    private long segmentOffset(int segId) {
        return track.segmentOffsets[segId];
    }

    private void applyBoost(long dt) {
        if (running) {
            if (braking) {
                long rate = finished ? 2L : 1L;
                // Braking removes a fixed 1.0 per update, or 2.0 once the car has finished, regardless of dt,
                // and never goes below zero.
                speed = Math.max(0L, speed - (rate << 20));
                return;
            }
            // A negative speed is clamped to 0 before accelerating.
            long v = Math.max(speed, 0L);
            // The step is a constant divided by the "acc" value, so a larger acc accelerates more
            // slowly. Nitro multiplies the step by 1.5 and drains heatDrop per update, switching
            // nitro off when heat reaches 0.
            long accelStep = 30541989543936L / accel;
            if (mode == 0) {
                if (nitro) {
                    accelStep = accelStep * 3L >> 1;
                    heat -= heatDrop;
                    if (heat <= 0) {
                        heat = 0;
                        nitro = false;
                    }
                } else if (app.canvas.RaceGame.isPaied && heat < maxHeat) {
                    heat += 10;
                    if (heat > maxHeat) {
                        heat = maxHeat;
                    }
                }
            }
            // next never exceeds currentMaxSpeed(), so a speed already above the cap, for example
            // once nitro ends, drops to the cap in one update.
            long next = v + (accelStep * dt >> 20);
            long cap = currentMaxSpeed();
            if (next > cap) {
                next = cap;
            }
            speed = next;
        }
    }

    /**
     * 在相邻两段的偏移之间做正弦过渡，得到自动驾驶的横向位置。
     */
    private long laneOffset(long pos) {
        // Finds the first segment whose start lies at or beyond pos, wrapping to segment 0 when
        // pos is past the last start, and blends from the previous segment's offset toward that
        // segment's offset. frac is how far pos has gone from the previous start across the span;
        // both distances are taken modulo track.length, so the blend also works across the lap
        // seam.
        int i = 0;
        long start = track.segmentStarts[i];
        if (pos < start) {
            i = 0;
            start = track.segmentStarts[0];
        }
        int count = track.segmentStarts.length;
        int seg;
        while (true) {
            if (pos <= start) {
                seg = i;
                break;
            }
            if (++i >= count) {
                seg = 0;
                break;
            }
            start = track.segmentStarts[i];
        }
        long startCur = segmentStart(seg);
        long offsetCur = segmentOffset(seg);
        int prev;
        if ((prev = seg - 1) < 0) {
            prev = track.segments.length - 1;
        }
        long startPrev = segmentStart(prev);
        long offsetPrev = segmentOffset(prev);
        long along = (pos - startPrev + track.length) % track.length;
        long span = (startCur - startPrev + track.length) % track.length;
        long frac = (along << 20) / span;
        long offset;
        // For a span over 1600.0 between two offsets on the same side, the blend is built from
        // -offsetPrev at half weight and twice the phase, instead of from the difference of the
        // two offsets.
        if (offsetPrev * offsetCur > 0L && span > 1677721600L) {
            offset = ((0L - offsetPrev) * (TrigTable.sin((frac * 3294198L >> 20 << 1) + -1647099L) + 1048576L >> 1)
                    / 2L >> 20) + offsetPrev;
        } else {
            offset = ((offsetCur - offsetPrev) * (TrigTable.sin((frac * 3294198L >> 20) + -1647099L) + 1048576L >> 1)
                    >> 20) + offsetPrev;
        }
        // Scaled by steerAdjust, so setSteerPercent can flatten or mirror the whole path.
        return offset * steerAdjust >> 20;
    }

    /**
     * Repeats the heading-history shift from the start of update(), so calling both in one tick
     * shifts the history twice.
     */
    public final void shiftHistory() {
        prevPos2.set(prevPos);
        prevPos.set(lastPos);
        lastPos.set(heading);
    }

    /**
     * Mode 0 only. camDirection moves a quarter of the way toward pathPoint on each call and is
     * renormalized. The camera sits 185.0 behind curPos along that direction, stretched by a zoom
     * that runs from 1.0 at rest to 1.25 at currentMaxSpeed, and 40.0 up; at half speed the zoom
     * is 1.125 and the distance 208.125. Because the camera fields are static, the last mode-0 car
     * to call this sets them.
     */
    public final void updateCamera() {
        if (mode != 0) {
            return;
        }
        // 镜头方向缓慢跟随赛道方向
        scratch.set(pathPoint);
        scratch.sub(camDirection);
        scratch.scale(262144L);
        camDirection.add(scratch);
        camDirection.normalize();
        worldOrigin.set(camDirection.x, 0L, camDirection.y);
        long baseDistance = 193986560L;
        long zoom = 1048576L + 262144L * Math.abs(speed) / currentMaxSpeed();
        scaleCur = zoom;
        worldOrigin.scale(-baseDistance * zoom >> 20);
        worldOrigin.add(curPos);
        new Vec3();
        worldOrigin.y += 41943040L;
        // The camera's track position is located from its x and z, with camSeg as the hint.
        camOffset = track.locate(worldOrigin.x, worldOrigin.z, camSeg);
        camSeg = track.segmentAt(camOffset, camSeg);
    }

    /**
     * lateral / 20 turns lateral back into track units. Beyond half the width and above
     * track.minSpeed, speed drops by track.friction × 24 × dt, which can take it below minSpeed in
     * a single step.
     */
    private void applyEdgeDrag(long dt) {
        long offset = lateral / 20L;
        if (Math.abs(offset) > track.width / 2L && speed > track.minSpeed) {
            speed -= track.friction * 24L * dt >> 20;
        }
    }

    /**
     * Counts lap − 1 whole laps once lapDone is set and lap − 2 otherwise, adds position measured
     * from race.raceTime and wrapped into one lap, and divides by 20 to return to track units.
     */
    public final long getProgress() {
        int done = lapDone ? lap - 1 : lap - 2;
        return (done * track.length + (position - race.raceTime + track.length) % track.length) / 20L;
    }

    /**
     * Drops the sprite and model references; only carSprite gets an explicit release call.
     */
    public final void release() {
        if (carSprite != null) {
            carSprite.release();
        }
        carSprite = null;
        effectFactory = null;
        carObject = null;
        carModel = null;
    }
}
