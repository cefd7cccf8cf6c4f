/*
 * Runs a single race: the host calls loadStage over a sequence of stages to build world resources,
 * the track, the cars, configuration, HUD images, the minimap and the world setup, then calls
 * paint once per frame. paint paces the frame, re-ranks the cars, updates every registered slot,
 * separates overlapping cars, keeps lap, finish and result bookkeeping, and then draws the world
 * and the HUD. The cars are also Slots held in the slots array, which is bounded by firstSlot and
 * lastSlot. Each row of level.results pairs a car id with a time or distance. release undoes the
 * registration and drops every reference.
 */
package race;

import app.canvas.GameScreen;
import app.car.Car;
import app.car.Viewport;
import app.media.ConfigReader;
import app.media.InputHandler;
import app.media.Sprite;
import race.track.Track;
import race.track.TrackMinimap;
import game.world.entity.Slot;
import lib.game.geom.Vec3;
import game.world.geom.PlacementHelper;
import engine.math.TrigTable;
import game.io.ResourceLoader;
import game.map.Frame;
import game.map.GameData;
import game.map.TileMap;
import game.resource.ResourceManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame {
	public ResourceManager sprites;
   private Track track;
	private LevelData level;
	public Car player = null;//用户的交通工具
	public Car[] cars = null;//用户交通工具加上其他对手汽车

	private Viewport	viewport	= new Viewport();
	private int elapsed;//游戏持续的时间（毫秒）
	private boolean sorted;//对手的车是否已经排好序
	public boolean gameOver;//玩家交通工具是否到达

   /**
    * activeCount counts occupied slots. firstSlot..lastSlot is the index range that paint scans,
    * and lastSlot starting at -1 makes that range empty. nextFreeSlot is where the search for a
    * free entry begins.
    */
   private int activeCount = 0;
   private Slot[] slots;
   private int firstSlot = 0;
   private int lastSlot = firstSlot - 1;
   private int nextFreeSlot = 0;
   public static RaceGame instance;
	private Sprite startBanner;
	private Sprite overBanner;
	private byte state;
	private TrackMinimap trackView;
	private String[] carConfigs = null;
	private app.canvas.RaceGame host;
	private Image nitroEmpty = null;
	private Image nitroFill = null;
	private Image meter = null;
	private Image[] digits = null;
	private Image[] rankImages = null;
	private int[] opponentPercents;//对手车辆的速度与转向参数
	public int playerIndex;//0
	private static int screenWidth;
	private static int screenHeight;
	private boolean paused;
	private long lastFrameTime = 0L;
	private int frameBudget = 3;
	/**
	 * Counts frames during which the finished player's speed is exactly zero; paint sets gameOver
	 * once it passes 35.
	 */
	private int finishTimer = 0;
	public int carCount;
	public int lapCount;
	private int timeLimit;//时间到了就结束，显示当时的结果
	/**
	 * Holds track.startOffset after stage 3 and serves as the start/finish line in every
	 * isWithinWindow lap test.
	 */
	public long raceTime = 0L;
	/**
	 * Stays positive until the start banner finishes, and paint skips all lap and time bookkeeping
	 * while it is above zero.
	 */
	private long countdown = 4194304L;
	private int blinkStep;
	/**
	 * The HUD coordinates are written for a 240x320 layout and scaled by screenWidth against these
	 * two values.
	 */
	private static int referenceHeight = 320;
	private static int referenceWidth = 240;
	/**
	 * Read in stage 5; computeFrameDelta divides 1000 by it, so stage 5 must run before the first
	 * paint.
	 */
	private long targetFps;

   public RaceGame(app.canvas.RaceGame canvas) {
      // screenHeight is static and is only set by loadStage, so this uses the height from an
      // earlier load, or 0 if there was none; paint recomputes it while nitro is off.
      blinkStep = 2 * screenHeight / referenceHeight;
      targetFps = 0L;
      state = 0;
      instance = this;
      host = canvas;
      startBanner = new Sprite("start");
      overBanner = new Sprite("over"); 
   }

   /**
    * Called once per loading step; stage / 10 selects the work, so stages 20 to 29 all hit case 2.
    * Step 3 must run before 4, 7 and 9, because they read track, and 2 before 4, because
    * createCars files cars into slots. Every call ends with a 100 ms sleep and a gc.
    */
   public final void loadStage(LevelData levelData, int stage, int width, int height, int bottomOffset) {
        // The playable height excludes bottomOffset, and all HUD placement in paint uses this
        // reduced height.
        screenWidth = width;
        screenHeight = height - bottomOffset;
		switch (stage / 10) {
		case 2:// WORLD RESOURCES
			{
				// Starts with 16 entries; createCars doubles the array when every entry is
				// occupied.
				slots = new Slot[16];
				sprites = new ResourceManager();
				GameData.current = ResourceManager.world;
				GameData.tileMaps = new TileMap[255];
				TileMap.collectGarbage();
				
				 Frame.resetFrames();
		            GameData.inputHandler = new InputHandler();

		            System.gc();
		            break;
		        }
			
		case 3:// TRACK DATA
			{
				
				 level = levelData;
		            // Once the track has been given the bytes, levelData no longer references
		            // them.
		            byte trackBytes[] = levelData.trackBytes;
		            levelData.trackBytes = null;
		            track = new Track();
		            track.load(trackBytes, sprites, levelData.trackConfig, false);
					// createCars reads raceTime as the base of the starting grid, so stage 3 must
					// come before stage 4.
					raceTime = this.track.startOffset;
		            break;
		        }
			
		case 4:// CAR OBJECT INITIALIZE
			{
				carConfigs = levelData.carConfigs;
				// createCars writes into the level field set in stage 3, not into its levelData
				// argument.
				createCars(levelData);
		            break;
		        }
			case 5:
	            targetFps = new ConfigReader(ResourceLoader.readBytes("/driver.cfg")).getValue("basic.fps");
	            break;

			case 6:
				nitroEmpty = ResourceLoader.load("nitro_empty.png", -1);
				nitroFill = ResourceLoader.load("nitro_fill.png", -1);
				meter = ResourceLoader.load("meter.png", -1);
				digits = new Image[10];
				for (int i = 0; i < 10; i++)
					digits[i] = ResourceLoader.load("n" + i + ".png", -1);
				rankImages = new Image[16];
				for (int i = 0; i < 16; i++)
					rankImages[i] = ResourceLoader.load("r" + i + ".png", -1);
				break;
			case 7:
				// Position and size values are scaled from the 240x320 reference using the full
				// width and height, not the reduced screenHeight.
				trackView = new TrackMinimap(
						track.minimapData,
						this,
						48,
						53,
						3 * width / referenceWidth,
						25 * height / referenceHeight,
						48,
						53, 0, true, width,
						referenceWidth);
				trackView.setImage(levelData.trackConfig
						.getImage("trackViewImage"));
				break;
			case 9: {//CAR WORLD SETUP
				// Needs track from stage 3 and cars from stage 4.
				ResourceManager.world.setup(track, cars, levelData.trackConfig,this);
				finishTimer = 0;
				break;
		        }
			
		case 10:
	            host.loadImages();
	            break;
		default:
			break;
		}
		try {
			Thread.sleep(100L);
		} catch (Exception exception) {
		}
		System.gc();
	}

	private void createCars(LevelData levelData) {
		// layout holds lapCount, then timeLimit, then one triple per opponent (id, speed percent,
		// steer percent); a length of 11 gives (11-2)/3 = 3 opponents.
		int layout[] = levelData.layout;
		carCount = (layout.length - 2) / 3;
		opponentPercents = new int[carCount * 2];
		for (int i = 0; i < carCount; i++) {
			// opponentPercents stores two values per opponent: even index is speed percent, odd index
			// is steer percent.
			opponentPercents[i << 1] = layout[2 + (i * 3 + 1)];
			opponentPercents[(i << 1) + 1] = layout[2 + (i * 3 + 2)];
		}

		// Adds the player, so 3 opponents give carCount 4.
		carCount++;
		playerIndex = 0;
		if (playerIndex >= carCount)
			playerIndex = carCount - 1;
		// Row i holds {car id, result}; the player's id is 0 and each opponent takes the first
		// value of its triple in order.
		level.results = new int[carCount][2];
		int opponent = 0;
		for (int i = 0; i < carCount; i++) {
			level.results[i] = new int[2];
			level.results[i][1] = 0;
			if (i == playerIndex)
				level.results[i][0] = 0;
			else {
				level.results[i][0] = layout[2 + (opponent++ * 3)];
			}
		}

		// A lapCount of 0 makes paint run a timed race that ends when elapsed passes timeLimit.
		lapCount = layout[0];
		timeLimit = layout[1];
		level.lapCount = lapCount;
		long startPos = raceTime;
		// A lone car has its start moved back by a fixed amount; adding track.length before the
		// modulo keeps the result non-negative when that amount is smaller than startPos + length.
		if (carCount == 1)
			startPos = (startPos - 10066329600L + track.length) % track.length;
		GameData.time = startPos;
		cars = new Car[carCount];
		int opponentIndex = 0;
		for (int i = 0; i < cars.length; i++) {
			if (i == playerIndex) {
				// The player takes carConfigs[0] with type 0; opponent k takes carConfigs[k + 1]
				// with type 1.
				player = new Car(track, level, carConfigs[0], viewport,
						level.trackConfig, 0);
				cars[i] = player;
			} else {
				Car car = new Car(track, level, carConfigs[opponentIndex + 1], viewport,
						level.trackConfig, 1);
				cars[i] = car;
				cars[i].setSpeedPercent(opponentPercents[opponentIndex << 1]);
				cars[i].setSteerPercent(opponentPercents[(opponentIndex << 1) + 1]);
				++opponentIndex;
			}

			new PlacementHelper();
			// The offset accumulates, so car i sits step*(0+1+…+i) past the base: 0, 1, 3 and 6
			// steps for cars 0 to 3. The sum is not wrapped here.
			startPos += 2516582400L * i;
			// 偶数号车在左侧，奇数号车在右侧
			Vec3 gridPoint;
			if (i % 2 == 0)
				gridPoint = this.track.sidePoint(startPos, this.track.width / 4L * 20L, 0);
			else
				gridPoint = this.track.sidePoint(startPos, -(this.track.width / 4L) * 20L, 0);

			cars[i].curPos.set(gridPoint);// 赋值位置
			
			// A located distance greater than track.window is made negative by subtracting
			// track.length.
			long d = track.locate(cars[i].curPos.x, cars[i].curPos.z, 0);//当前的进度
			cars[i].distance = d;
			if(cars[i].distance>track.window)cars[i].distance-=track.length;
			
			cars[i].position = d; // 位置就是距离

			cars[i].lastPosition = d;
			int segment = track.segmentAt(d, 0);

			// lateral is interpolated between the two sample points that bound the car's segment.
			cars[i].lateral = Track.interpolate(cars[i].curPos.x,cars[i].curPos.z,track.sampleX(segment),
					track.sampleZ(segment),track.sampleX(segment+1),track.sampleZ(segment+1));

			Vec3 laneShift = track.offsetAt(segment);
			cars[i].place(cars[i].curPos.x + laneShift.x, cars[i].curPos.y,	cars[i].curPos.z + laneShift.z);
			
			cars[i].shiftHistory();

			// Ranks count down from carCount, so with 4 cars the player (index 0) starts at rank 4
			// and car 3 at rank 1.
			cars[i].rank = carCount - i;
			cars[i].lap = 1;
			// Records whether the car starts within the window ahead of the line; paint only
			// counts a forward crossing as a lap when this flag is already set.
			cars[i].lapDone = isWithinWindow(cars[i].position, raceTime);// 出圈标志位
			// Cars are chained in index order through prevCar/nextCar, and resortCars later
			// rearranges this chain.
			if (i > 0) {
				cars[i].prevCar = cars[i - 1];
				cars[i - 1].nextCar = cars[i];
			}

			// 将车辆登记到更新槽中
			Slot slot = cars[i];
			// A car that is already registered keeps its slot.
			if (slot.slotIndex < 0) {
				if (this.activeCount == this.slots.length) {
					Slot grown[] = new Slot[this.slots.length << 1];
					System.arraycopy(this.slots, 0, grown, 0, this.slots.length);
					this.slots = grown;
				}
				// The first null entry at or after nextFreeSlot is used, and lastSlot or firstSlot
				// is widened so that paint's scan reaches it.
				for (int j = this.nextFreeSlot; j < this.slots.length; j++)
					if (this.slots[j] == null) {
						slot.slotIndex = j;
						this.slots[j] = slot;
						this.activeCount++;
						this.nextFreeSlot = j + 1;
						if (j > lastSlot) {
							lastSlot = j;
							break;
						}
						if (j < firstSlot)
							firstSlot = j;
						break;
					}

			}
		}

		// Cars stay stopped until the start banner ends; the world origin and camera direction
		// come from the player's placement.
		Car.running = false;
		Car.worldOrigin.set(player.curPos);
		Car.camDirection.set(player.heading.x, player.heading.z);
	}

	/**
	 * Tells whether from is less than track.window ahead of to around the loop. With length 1000
	 * and window 100, from 20 and to 980 give 40, so true; swapped they give 960, so false. Both
	 * values are assumed to lie in [0, length).
	 */
	private boolean isWithinWindow(long from, long to) {
		long delta = (from - to + track.length) % track.length;
		if (delta < track.window)
			return true;
		return false;
	}

   /**
    * Expects a completed load: trackView, player, digits and rankImages are dereferenced without
    * null checks.
    */
   public final void release() {
      ResourceManager.world.release();
      startBanner = null;
      overBanner = null;
      trackView.release();
      trackView = null;
      track = null;
      level = null;
      track = null;
      player.release();
      nitroEmpty = null;
      nitroFill = null;
      meter = null;
		for (int i = 0; i < 10; i++)
			digits[i] = null;

		digits = null;
		for (int i = 0; i < 16; i++)
			rankImages[i] = null;

		rankImages = null;
		if (cars != null) {
			for (int i = 0; i < cars.length; i++) {
				Slot slot = cars[i];
				// Each car leaves its slot the same way as in registration but in reverse: the
				// range bounds shrink and nextFreeSlot moves back so the entry can be reused.
				if (slot.slotIndex >= 0) {
					slots[slot.slotIndex] = null;
					if (slot.slotIndex == lastSlot)
						lastSlot--;
					else if (slot.slotIndex == firstSlot)
						firstSlot++;
					if (slot.slotIndex < nextFreeSlot)
						nextFreeSlot = slot.slotIndex;
					activeCount--;
					slot.slotIndex = -1;
				}
				cars[i] = null;
			}

		}
		player = null;
		cars = null;
		if (slots != null) {
			for (int i = 0; i < slots.length; i++)
				slots[i] = null;

		}
		slots = null;
		sprites = null;
		instance = null;
		level = null;
		System.gc();
	}

	/**
	 * While paused, player.paused holds the nitro state, so nitro that was active resumes on
	 * unpause.
	 */
	public final void setPaused(boolean flag) {
		paused = flag;
		if (paused) {
			player.paused = player.nitro;
			player.nitro = false;
		} else {
			player.nitro = player.paused;
		}
	}

	/**
	 * Returns a frame delta clamped to [targetDt/2, targetDt], sleeping when the frame was short.
	 * With fps 20, targetDt is 44 and midDt is 22. A 10 ms frame sleeps 12 ms and returns 22, and
	 * a 70 ms frame returns 44. frameBudget rises below 33 ms and falls above 55 ms, within 1..6.
	 */
	private long computeFrameDelta() {
		long now = System.currentTimeMillis();
		// On the first call dt is 0, which leads to a midDt sleep and return.
		if (lastFrameTime == 0L)
			lastFrameTime = now;
		long dt = now - lastFrameTime;
		lastFrameTime = now;
		long targetDt = 1000L / targetFps - 6L;
		long midDt = targetDt / 2L;
		if (dt < targetDt) {
			if (dt < targetDt * 3L / 4L) {
				if (frameBudget < 6)
					frameBudget++;
			}
			if (dt < midDt) {
				try {
					Thread.sleep(midDt - dt);
				} catch (Exception e) {
				}
				dt = midDt;
			}
		}
		if (dt > targetDt) {
			if (dt > targetDt * 5L / 4L) {
				if (frameBudget > 1)
					frameBudget--;
			}
			dt = targetDt;
		}
		return dt;
	}

	private long averageFrameTime;
	private long frameCount;
	private long frameTimeSum;
	private long phase;

	public final void paint(Graphics g, int flags) {
		long frameTime;
		// A paused frame draws nothing and leaves lastFrameTime stale, so the first delta after
		// resuming is clamped to targetDt.
		if (paused)
			return;
		long dt = computeFrameDelta();
		// Physics runs on the running average of all accepted deltas, not on this frame's delta.
		if (dt > 0L && dt < 1000L) {
			frameTimeSum += dt;
			frameCount++;
			frameTime = averageFrameTime = frameTimeSum / frameCount;
		} else {
			frameTime = averageFrameTime;
		}
		// tick is frameTime in 20-bit fixed-point seconds: 44 ms gives (44<<20)/1000 = 46137.
		long tick = (frameTime << 20) / 1000L;
		// phase advances by tick and wraps back within one second (1<<20).
		phase += tick;
		if (phase > (1 << 20))
			phase -= (1 << 20);
		resortCars();
		viewport.keyState = flags;
		int hit = 0;
      // Only the occupied index range is visited, and null entries inside it are skipped.
      for(int k = firstSlot; k <= lastSlot; k++) {
         Slot slot;
         if ((slot = slots[k]) != null)
            slot.update(tick);
      }

      // Each unordered pair is tested once, and only when both cars have nearFinish set.
      for(int a = 0; a < cars.length; a++) {
         for(int b = a + 1; b < cars.length; b++) {
            Car carA;
            Car carB;
            if ((carB = cars[b]) == null || (carA = cars[a]) == null)
               continue;
            if (carB.nearFinish && carA.nearFinish) {
					long bHalfH = (carB.edge + carB.height) / 2L;
					long bHalfW = carB.width / 2L;
					long aHalfH = (carA.edge + carA.height) / 2L;
					long aHalfW = carA.width / 2L;
					long aTilt = 0L;
					if (carA == player) {
						// For the player, the half width is scaled by a 20-bit factor chosen by
						// |turnLevel|. The box widens by that tilt and its centre shifts half of
						// it in the turn's direction.
						aTilt = (aHalfW * carA.sideFactors[Math
								.abs(carA.turnLevel)]) >> 20;
						if (carA.turnLevel < 0)
							aTilt = -aTilt;
					}
					long aCenter = carA.lateral + (aTilt / 2L);
					long aEdge = aHalfW + Math.abs(aTilt);
               long bTilt = 0L;
					if (carB == player) {
						bTilt = (bHalfW * carB.sideFactors[Math
								.abs(carB.turnLevel)]) >> 20;
						if (carB.turnLevel < 0)
							bTilt = -bTilt;
					}
					long bCenter = carB.lateral + (bTilt / 2L);
					long bEdge = bHalfW + Math.abs(bTilt);
					// Gap along the track, measured the short way round: with length 1000,
					// positions 10 and 990 give 20, not 980.
					long dfz = Math.abs(carA.position - carB.position);
					if (dfz > track.length / 2L)
						dfz = track.length - dfz;
					long dx = Math.abs(aCenter - bCenter);
					// Both overlaps negative means the boxes intersect along and across the track.
					long overlapZ = dfz - (aHalfH + bHalfH);
					long overlapX = dx - (aEdge + bEdge);
					if (overlapZ < 0L && overlapX < 0L) {
               	if (carA.speedLevel == 0 || carB.speedLevel == 0)
							hit = 1;
						// Cars are pushed apart along the track only when the longitudinal gap
						// exceeds the lateral one. The car that is ahead within the window moves
						// further ahead by half the (negative) overlap and gains speed, while the
						// other moves back and loses the same amount.
						if (dfz > dx)
							if (isWithinWindow(carA.position, carB.position)) {
								carA.position = (carA.position - (overlapZ / 2L) + track.length)
										% track.length;
								carB.position = (carB.position + (overlapZ / 2L) + track.length)
										% track.length;
								carA.speed += 37748736L * tick >> 20;
								carB.speed -= 37748736L * tick >> 20;
							} else {
								carA.position = (carA.position + (overlapZ / 2L) + track.length)
										% track.length;
								carB.position = (carB.position - (overlapZ / 2L) + track.length)
										% track.length;
								carA.speed -= 37748736L * tick >> 20;
								carB.speed += 37748736L * tick >> 20;
							}
						// This lateral push applies to every overlapping pair. overlapX is
						// negative, so each car moves 4/3 of the overlap away from the other:
						// overlapX -6 moves lateral 0 to -8 and 2 to 10.
						long push = (overlapX << 2) / 3L;
						if (carA.lateral < carB.lateral) {
							carA.lateral += push;
							carB.lateral -= push;
						} else {
							carA.lateral -= push;
							carB.lateral += push;
						}
						// Positions are rebuilt from the adjusted track distance and the negated
						// lateral offset.
						carA.curPos.set(track.sidePoint(carA.position, -carA.lateral,carA.segment));// 赋值位置
						carB.curPos.set(track.sidePoint(carB.position, -carB.lateral,carB.segment));// 赋值位置
					}
				}
			}
		}// end for

		if (hit != 0)
			GameScreen.vibrate(100);
		player.updateEffects();
		player.updateCamera();
		// This input bit clears the keys, and it starts nitro only if heat is full, the player has
		// not finished and the race has started.
		if ((flags & 0x10000) != 0) {
			GameScreen.resetKeys();
			if (player.heat >= Car.maxHeat && !player.finished && Car.running)
				player.nitro = true;
		}
		app.canvas.RaceGame.shaking = player.nitro;
		if (countdown <= 0L) {
			if (!player.finished)
				elapsed += frameTime;
         // Finished cars still gain a lap on each forward crossing, without any further
         // bookkeeping.
         for(int i = 0; i < carCount; i++)
            if (cars[i].finished) {
               boolean sinceLast = isWithinWindow(cars[i].position, cars[i].lastPosition);
             boolean pastStart = isWithinWindow(cars[i].position, raceTime);
             boolean wasPastStart = isWithinWindow(cars[i].lastPosition, raceTime);
             if (!wasPastStart && pastStart && sinceLast) {
                cars[i].lap++;
               }
            } else {
				// A forward crossing means lastPosition was not just past the line, position is,
				// and the car moved forward. A backward crossing clears lapDone, so the next
				// forward crossing only re-arms it and does not count a lap.
				cars[i].timer += frameTime;
				boolean sinceLast = isWithinWindow(cars[i].position,
						cars[i].lastPosition);
				boolean pastStart = isWithinWindow(cars[i].position, raceTime);
				boolean wasPastStart = isWithinWindow(cars[i].lastPosition, raceTime);
					if (wasPastStart && !pastStart && !sinceLast)
						cars[i].lapDone = false;
					boolean lapDone = false;
					if (!wasPastStart && pastStart && sinceLast) {
						lapDone = cars[i].lapDone;
						cars[i].lapDone = true;
					}
					if (lapDone) {
						if (i == playerIndex)
                   level.lapTimes[cars[i].lap - 1] = elapsed;
						cars[i].lap++;
						// The first lap stores timer; later laps keep the smaller of the stored
						// value and timer.
						if (cars[i].bestLapTime == 0)
							cars[i].bestLapTime = cars[i].timer;
						else if (cars[i].bestLapTime < cars[i].timer)
							cars[i].bestLapTime = cars[i].bestLapTime;
						else
							cars[i].bestLapTime = cars[i].timer;
					}
					// lap starts at 1, so a 3-lap race finishes when lap reaches 4, and the result
					// is elapsed ms. In a timed race, every unfinished car finishes once elapsed
					// passes timeLimit, scored by progress >> 20.
					if (lapCount > 0) {
						if (cars[i].lap >= lapCount + 1) {
							resortCars();
							cars[i].finished = true;
							level.results[i][1] = elapsed;
						}
					} else if (elapsed > timeLimit) {
						resortCars();
						cars[i].finished = true;
						long progress = getCarProgress(i);
						if (progress < 0L)
							progress = 0L;
						level.results[i][1] = (int) (progress >> 20);
					}
               }
         // Runs once after the player finishes: each unfinished opponent gets a projected result
         // at half its maxSpeed. For example, 5000 units left at rate 100 adds 50000 ms.
         if (player.finished) {
                if (!sorted) {
                    // 玩家到达后，估算其余对手的成绩
                    for (int i = 0; i < carCount; i++) {
                        if (i == playerIndex
								|| cars[i].finished)
							continue;
						if (lapCount > 0) {
							long progress = getCarProgress(i);
							if (progress < 0L)
								progress = 0L;
							long total = lapCount * track.length / 20L;
							long remaining = total - progress;
							long rate = ((cars[i].maxSpeed / 2L) * cars[i].scale) >> 20;
							long eta = (remaining * 1000L) / rate;
							level.results[i][1] = elapsed + (int) eta;
						} else {
							long progress = getCarProgress(i);
							if (progress < 0L)
								progress = 0L;
							long remainingTime = timeLimit - elapsed;
							long rate = ((cars[i].maxSpeed / 2L) * cars[i].scale) >> 20;
							long extra = rate * remainingTime;
							extra /= 1000L;
							level.results[i][1] = (int) (progress + extra >> 20);
						}
						cars[i].finished = true;
					}
					// An exchange sort over the result rows: ascending times for lap races,
					// descending distances for timed races. playerPlace follows the row that
					// started at playerIndex.
					int playerPlace = playerIndex;
					for (int first = 0; first < carCount - 1; first++) {
						for (int second = first + 1; second < carCount; second++) {
							boolean swap = false;
							if (lapCount > 0) {
								if (level.results[first][1] > level.results[second][1])
									swap = true;
							} else if (level.results[first][1] < level.results[second][1])
								swap = true;
							if (!swap)
								continue;
							int savedId = level.results[first][0];
							int savedTime = level.results[first][1];
							level.results[first][0] = level.results[second][0];
							level.results[first][1] = level.results[second][1];
							level.results[second][0] = savedId;
							level.results[second][1] = savedTime;
							if (first == playerPlace)
								playerPlace = second;
							else if (second == playerPlace)
								playerPlace = first;
						}

					}
					sorted = true;
				}
				player.nitro = false;
			}
		}
		if (player.finished) {
			if (player.speed == 0L)
				finishTimer++;
			if (finishTimer > 35)
				gameOver = true;
		}
        // The world is drawn first so that the banners and the HUD appear over it.
        ResourceManager.world.draw(g);

        int gw = g.getClipWidth();
		int gh = g.getClipHeight();
		if (startBanner != null) {
			startBanner.nextFrameAndDraw(g, gw / 2, gh / 2);
			// When the banner ends, the race starts. DEVICE_FEATURES[0] makes the brake hint
			// appear once only.
			if (startBanner.finished) {
				startBanner = null;
				countdown = 0L;
				Car.running = true;
				if (!app.canvas.RaceGame.DEVICE_FEATURES[0]
						&& !app.canvas.RaceGame.isShowMessage) {
					app.canvas.RaceGame.showMessage("按数字键8|刹车");
					app.canvas.RaceGame.DEVICE_FEATURES[0] = true;
				}
			}
		}
		if (player.nitro) {
			// Undoes the shake offset and zeroes it before the HUD is drawn.
			g.translate(-app.canvas.RaceGame.shakeX,
					-app.canvas.RaceGame.shakeY);
			app.canvas.RaceGame.shakeX = 0;
			app.canvas.RaceGame.shakeY = 0;
		}
		g.setColor(0xffff00);
		int barHeight = nitroFill.getHeight();
		int barWidth = nitroFill.getWidth();
		// While nitro is on, the sign flips every frame.
		if (player.nitro)
			blinkStep = -blinkStep;
		else
			blinkStep = 2 * screenHeight / referenceHeight;
		// HUD sizes scale by screenWidth/240 and screenWidth/320. The nitro bar is clipped to the
		// heat / maxHeat share of its width.
		g.drawImage(nitroEmpty, 10 * screenWidth / referenceWidth,screenHeight - (barHeight << 1), 0x14);
		// With barWidth 60 and heat at half of maxHeat, only the left 30 pixels of the fill image
		// show.
		g.setClip(10 * screenWidth / referenceWidth, screenHeight - (barHeight << 1), (barWidth * player.heat) / Car.maxHeat, barHeight);
		g.drawImage(nitroFill, 10 * screenWidth/referenceWidth,screenHeight - (barHeight << 1), 0x14);
		g.setClip(0, 0, screenWidth, screenHeight);
		trackView.draw(g);
		long needleRange = 0L;
		// Only playerCar values 0 to 2 set a needle range; any other value keeps the needle at
		// angle 0.
		switch (app.canvas.RaceGame.playerCar) {
		case 0:
			needleRange = 2013110L;
			break;

		case 1:
			needleRange = 2379130L;
			break;

		case 2:
			needleRange = 2745150L;
			break;

		default:
			break;
		}
		int meterX = screenWidth - meter.getWidth();
		int meterY = screenHeight - meter.getHeight();
		// Converts 20-bit speeds to km/h with a factor of 3.6. The needle angle is the needle
		// range scaled by kmh/maxKmh, so 120 of 240 gives half the range.
		int maxKmh = (int) (((player.maxSpeed * 36L) / 10L) >> 20);
		int kmh = (int) (((player.speed * 36L) / 10L) >> 20);
		long angle = (kmh * needleRange) / maxKmh;
		int needleLength = 20 * screenWidth/ referenceWidth;
		g.drawImage(meter, meterX, meterY, 20);
		int centerX = meterX + (meter.getWidth() >> 1) + 5;
		int centerY = meterY + (meter.getHeight() >> 1) + 3;
		// The needle end is taken from fixed-point cos and sin and drawn from the dial centre.
		int needleX = (int) ((needleLength * TrigTable.cos(angle)) >> 20);
		int needleY = (int) ((needleLength * TrigTable.sin(angle)) >> 20);
		g.drawLine(centerX, centerY, centerX - needleX, centerY - needleY);
		// There are only ten digit images, so kmh must stay below 1000.
		int speedHundreds = kmh / 100;
		int speedTens = (kmh % 100) / 10;
		int speedOnes = (kmh % 100) % 10;
		int digitX = meterX + 4;
		int digitY = screenHeight - digits[speedHundreds].getHeight() - 2;
		int digitWidth = digits[0].getWidth();
		g.drawImage(digits[speedHundreds], digitX, digitY, 20);
		g.drawImage(digits[speedTens], digitX + digitWidth, digitY, 20);
		g.drawImage(digits[speedOnes], digitX + (digitWidth << 1), digitY, 20);
		// The rankImages slots are used as follows: 0-9 digits, 10-15 HUD glyphs. player.rank and
		// carCount must therefore stay within 0..15.
		for (int i = 0; i < 3; i++)
			g.drawImage(rankImages[12], screenWidth, 19 * screenWidth
					/ referenceHeight + i
					* (rankImages[12].getHeight() + 2), 24);

		g.drawImage(rankImages[10], screenWidth - 85 * screenWidth
				/ referenceWidth, 22 * screenWidth / referenceHeight, 20);
		g.drawImage(rankImages[player.rank], screenWidth - 45 * screenWidth
				/ referenceWidth, 27 * screenWidth / referenceHeight, 20);
		g
				.drawImage(
						rankImages[14],
						screenWidth - 45 * screenWidth / referenceWidth + 5,
						25 * screenWidth / referenceHeight + 2, 20);
		g.drawImage(rankImages[carCount], screenWidth - 45 * screenWidth
				/ referenceWidth + 10, 27 * screenWidth / referenceHeight, 20);
		g.drawImage(rankImages[11], screenWidth - 85 * screenWidth
				/ referenceWidth, 51 * screenWidth / referenceHeight, 20);
		// Splits the player's millisecond timer: 75430 gives 1 minute, 15 seconds and 43
		// centiseconds.
		int centis = (player.timer % 1000) / 10;
		int seconds = (player.timer / 1000) % 60;
		int minutes = (player.timer / 1000) / 60;
		if (minutes > 9) {
			int minuteTens = minutes / 10;
			int minuteOnes = minutes % 10;
			g
					.drawImage(
							rankImages[minuteTens],
							screenWidth - 55 * screenWidth / referenceWidth - 5,
							54 * screenWidth / referenceHeight + 2, 20);
			g.drawImage(rankImages[minuteOnes], screenWidth - 55 * screenWidth
					/ referenceWidth, 54 * screenWidth / referenceHeight + 2, 20);
		} else {
			g.drawImage(rankImages[minutes], screenWidth - 55 * screenWidth
					/ referenceWidth, 54 * screenWidth / referenceHeight + 2, 20);
		}
		g
				.drawImage(
						rankImages[13],
						screenWidth - 55 * screenWidth / referenceWidth + 5,
						54 * screenWidth / referenceHeight + 2, 20);
		g.drawImage(rankImages[seconds / 10], screenWidth - 55 * screenWidth
				/ referenceWidth + 8, 54 * screenWidth / referenceHeight + 2, 20);
		g.drawImage(rankImages[seconds % 10], screenWidth - 55 * screenWidth
				/ referenceWidth + 13, 54 * screenWidth / referenceHeight + 2, 20);
		g.drawImage(rankImages[13], screenWidth - 55 * screenWidth
				/ referenceWidth + 18, 54 * screenWidth / referenceHeight + 2, 20);
		g.drawImage(rankImages[13], screenWidth - 55 * screenWidth
				/ referenceWidth + 20, 54 * screenWidth / referenceHeight + 2, 20);
		g
				.drawImage(
						rankImages[centis / 10],
						screenWidth - 55 * screenWidth / referenceWidth + 23,
						54 * screenWidth / referenceHeight + 2, 20);
		g
				.drawImage(
						rankImages[centis % 10],
						screenWidth - 55 * screenWidth / referenceWidth + 28,
						54 * screenWidth / referenceHeight + 2, 20);
		g.drawImage(rankImages[15], screenWidth - 85 * screenWidth
				/ referenceWidth, 92 * screenWidth / referenceHeight, 6);
		// The lap is capped at lapCount, so a finished player reads lapCount/lapCount.
		g.drawImage(rankImages[player.lap > lapCount ? lapCount : player.lap],
				screenWidth - 45 * screenWidth / referenceWidth, 87 * screenWidth
						/ referenceHeight, 20);
		g
				.drawImage(
						rankImages[14],
						screenWidth - 45 * screenWidth / referenceWidth + 5,
						85 * screenWidth / referenceHeight + 2, 20);
		g.drawImage(rankImages[lapCount], screenWidth - 45 * screenWidth
				/ referenceWidth + 10, 87 * screenWidth / referenceHeight, 20);
		// The end banner plays only once the finished player has come to a full stop, and it is
		// dropped when done.
		if (player.finished && player.speed == 0L && overBanner != null) {
			overBanner.nextFrameAndDraw(g, screenWidth / 2, screenHeight / 2);
			if (overBanner.finished)
				overBanner = null;
		}
	}

	private long getCarProgress(int idx) {
		return cars[idx].getProgress();
	}

	/**
	 * Swaps the ranks of cars whose progress order disagrees with their rank, and relinks the
	 * prevCar/nextCar chain. Adjacent pairs need their own branches so that a car never ends up
	 * linked to itself. Finished cars keep their rank.
	 */
	private void resortCars() {
		for (int i = 0; i < carCount; i++)
			for (int j = i + 1; j < carCount; j++) {
				if (cars[i].finished || cars[j].finished)
					continue;
				boolean swap = false;
				long tA = getCarProgress(i);
				long tB = getCarProgress(j);
				// A smaller rank number means further ahead. The cars swap when the one with less
				// progress ranks ahead, and equal progress never swaps.
				if (tA < tB)
					swap = cars[i].rank < cars[j].rank;
				else if (tA > tB)
					swap = cars[i].rank > cars[j].rank;
				if (!swap)
					continue;
				int savedRank = cars[i].rank;
				cars[i].rank = cars[j].rank;
				cars[j].rank = savedRank;
				Car pi = cars[i].prevCar;
				Car ni = cars[i].nextCar;
				Car pj = cars[j].prevCar;
				Car nj = cars[j].nextCar;
				// Adjacent case: pj, cars[j], cars[i], ni becomes pj, cars[i], cars[j], ni.
				if (pi == cars[j]) {
					cars[i].prevCar = pj;
					if (pj != null)
						pj.nextCar = cars[i];
					cars[i].nextCar = cars[j];
					cars[j].prevCar = cars[i];
					cars[j].nextCar = ni;
					if (ni != null)
						ni.prevCar = cars[j];
				} else if (ni == cars[j]) {
					cars[i].prevCar = cars[j];
					cars[i].nextCar = nj;
					if (nj != null)
						nj.prevCar = cars[i];
					cars[j].prevCar = pi;
					if (pi != null)
						pi.nextCar = cars[j];
					cars[j].nextCar = cars[i];
				} else {
					// Non-adjacent case: each car takes over the other's neighbours in both
					// directions.
					cars[i].prevCar = pj;
					if (pj != null)
						pj.nextCar = cars[i];
					cars[i].nextCar = nj;
					if (nj != null)
						nj.prevCar = cars[i];
					cars[j].prevCar = pi;
					if (pi != null)
						pi.nextCar = cars[j];
					cars[j].nextCar = ni;
					if (ni != null)
						ni.prevCar = cars[j];
				}
			}

	}
}
