/*
 * Runs one race: it loads a track's road segments, cars, roadside objects and road textures; it
 * advances the race one frame at a time; and it draws the road and the HUD. The static setup
 * fields (track, raceMode, bgIndex, time limit, targets) are read by loadRoad and reset. Each
 * update ticks every actor, checks collisions, recomputes the race order, scores combos and checks
 * end-of-race rules; finishRace then copies the results into the static result fields. renderRoad
 * draws nine segments from far to near, then places the actors that were binned per segment. The
 * constructor builds the sine and angle tables and publishes the instance through
 * RaceLevel.current and Actor.game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RaceLevel {
	/**
	 * Race setup shared with other classes: track picks the "L" resource, raceMode is passed to
	 * loadRoad as the stage index and chooses the branches in reset, updateRaceState and the HUD
	 * tables, and bgIndex picks the background, colours and texture files.
	 */
	public static int track;
	public static int bgIndex;
	public static int raceMode;
	public static int difficulty;
	/**
	 * Converted to frames at 15 per second in loadRoad; for example 90000 ms becomes 90000 * 15 /
	 * 1000 = 1350 frames.
	 */
	public static int timeLimitMs;
	public static int targetScore;
	/**
	 * Target position: shown as positionText, and in mode 0 awardFinishKudos pays kind 6 when the
	 * player finishes with a racePosition below this number.
	 */
	public static int startPosition;
	public static int opponentCount;
	/**
	 * In mode 8 the previous best lap time; reset turns it into bestFrames and the HUD text, and a
	 * value of zero or less shows the placeholder "-:--.-".
	 */
	public static int raceTimeMs;
	public static int playerCar;

	/** Result values produced by the finished race. */
	public static int finalPosition;
	/**
	 * Filled only by finishRace; finalTimeMs comes from elapsedFrames * 1000 / 15, so 450 frames
	 * give 30000 ms.
	 */
	public static int finalTimeMs;
	public static int finalOvertakes;
	public static int finalScore;
	/** Best lap time in milliseconds, -1 until a lap is recorded. */
	public static int recordTimeMs;
	/** Peak speed, average speed, total distance and longest slide during the race. */
	public static int topSpeed;
	public static int averageSpeed;
	public static int totalMiles;
	public static int longestSlide;
	/** True when the race ended without a crash. */
	public static boolean cleanRun;

	/** Score per kudos kind and count per kind during the race. */
	public static int[] kudosByType;
	/**
	 * Both arrays have eight entries, one per kudos kind, and are reallocated in reset. finishRace
	 * shifts each kudosByType entry right by 10 bits to turn fixed-point points into whole points.
	 */
	public static int[] kudosCounts;
	/** HUD label kinds per mode. */
	public static final byte[][] hudLabelKinds = { { 0, 1 }, { 10, 3 }, { 11, 12 }, { 3, 10 }, { 0, 1 }, { 11 }, { 4, 5 }, { 8, 9, 10 }, { 4, 13 } };
	/** Label image index per label kind. */
	public static final byte[] labelIndices = { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 2, 3, 1 };
	/**
	 * One image per entry of hudLabelKinds for the loaded stage, in the same order; renderHud
	 * indexes it with the same loop counter, so the stage passed to loadRoad must equal the
	 * raceMode used when drawing.
	 */
	public PixelImage[] labelImages;
	/** Lap limits per mode (-1 means no limit). */
	public static final byte[] lapLimits = { 3, 1, 1, -1, 3, 1, 1, -1, -1 };
	/** Elapsed frames (15 fps). */
	public int elapsedFrames;
	/** Current speed shown on the HUD. */
	public int currentSpeed;
	/** Time limit in frames (15 fps). */
	public int timeLimitFrames;
	/**
	 * The time limit formatted once in loadRoad with minutes shown; drawn for HUD label kind 5.
	 */
	public String timeText;
	/** Target position text shown on the HUD. */
	public String positionText;
	/** Overtakes made. */
	public int overtakes;
	/** Laps the player must finish (-1 means no limit). */
	public int lapLimit = -1;
	/**
	 * Set by finishRace; renderGo picks texts[255] when true and texts[256] otherwise.
	 */
	public static boolean raceFailed;
	/**
	 * Sum and count of currentSpeed over racing frames; finishRace divides them for averageSpeed
	 * and uses 0 when no frame was sampled.
	 */
	public int speedSum;
	public int speedSamples;
	/**
	 * Player segment and distanceLeft of the previous racing frame. Both are -1 after reset, so
	 * the first frame measures no distance.
	 */
	public int lastDistanceLeft;
	public int lastSegment;
	/**
	 * Player's steering flag of the previous frame; the first frame it turns false ends the slide
	 * in progress.
	 */
	public boolean slipping;
	/** Distance driven, longest slide and the slide in progress. */
	public int totalDistance;
	public int bestSlideDist;
	public int slideDist;
	/**
	 * Mode 2 only: slipCharge stores combo gains, and each frame it stays positive it loses 1706
	 * and adds one to slipCount instead of advancing elapsedFrames.
	 */
	public int slipCount;
	public int slipCharge;
	/**
	 * Combo value sum of the previous frame in mode 2, so only the growth is added to slipCharge.
	 */
	public int prevSum;
	/**
	 * Best lap in frames for mode 8; zero or less means no lap has been recorded yet.
	 */
	public int bestFrames;
	/** Best lap time text. */
	public String bestTimeText;
	/** Last player lap number seen. */
	public int lastPlayerLap;
	/** Replay of the best lap: car kind, sample interval, then x/y pairs. */
	public static byte[] replayData;
	/**
	 * Frames between recorded positions in the ghost being played back, read from the second byte
	 * of the replay data.
	 */
	public int replayInterval;
	/**
	 * Bytes of the lap in progress: car kind, the interval 5, then big-endian x/y int pairs
	 * written every fifth frame.
	 */
	public ByteArrayOutputStream recordBuffer;
	/**
	 * Reads the saved best lap; replayCar is cleared once it runs out of data.
	 */
	public DataInputStream replayStream;
	/**
	 * Frames since the last pair was read; it gives the interpolation weight between the previous
	 * and next replay point.
	 */
	public int replayStep;
	public Car replayCar;
	/**
	 * The two replay points the ghost car is moved between.
	 */
	public int prevReplayX;
	public int prevReplayY;
	public int nextReplayX;
	public int nextReplayY;
	// =====================================================================
	// Layout constants
	// =====================================================================
	public static final int raceAreaHeight = Screen.screenHeight - 0 - 16;
	public static final int roadCenterX = Screen.screenWidth >> 1;
	/**
	 * Screens whose race area is 65 pixels or less use a fixed road top of 16 instead of the area
	 * height minus 42.
	 */
	public static final int roadTopY = 0 + (raceAreaHeight > 65 ? raceAreaHeight - 42 : 16);
	public static final int horizonY = roadTopY + 42;
	private static final int maxDrawY = roadTopY + 42;
	public static final int skyTop = roadTopY + 5;
	/**
	 * Camera position set by updateCamera, with 10 fractional bits; renderRoad subtracts it from
	 * segment positions before rotating by heading.
	 */
	public int camX;
	public int camY;
	public int camZ;
	public int camBaseY;
	/**
	 * Player heading in degrees, copied in updateCamera; it rotates the road and scrolls the
	 * background layers.
	 */
	public int heading;
	/**
	 * Segment just behind the player, wrapped onto the segment list; it is the nearest segment
	 * renderRoad draws and slot 0 for binned actors.
	 */
	public int prevSegment;
	/**
	 * Frames of screen shake left; renderRoad restarts it at 3 on collision flag 2 and flips
	 * shakeX between 2 and -2 each drawn frame.
	 */
	public int shakeTimer;
	public int shakeX;
	public int shakeY;
	/**
	 * Race phase: 1 while the start countdown runs, 2 for rolling starts (modes 6 and 8) until the
	 * player's lap becomes positive, 0 while racing, 3 after finishRace until its countdown
	 * reaches zero.
	 */
	public int phase;
	/**
	 * Kind byte and raw data bytes of each object type read by loadObjects; data[0] and data[1]
	 * are offsets and style used by the sprite drawing methods.
	 */
	public byte[] objectKinds;
	public byte[][] objectData;
	public Animation bonfireAnim;
	public Animation smokeAnim;
	public Animation sparksAnim;
	public Animation bannerAnim;
	/**
	 * Animation per object type, or null when none loaded and no fallback was found; entries with
	 * null are never placed on segments.
	 */
	public Animation[] objectAnims;
	/**
	 * Indexed by car id; marks opponents already chosen by pickOpponentCar so the same car is not
	 * picked twice until every slot of the set is used.
	 */
	public boolean[] slotUsed;
	public Animation gearAnim;
	public Animation revAnim;
	public PixelImage lapImage;
	public PixelImage comboImage;
	public PixelImage shadowImage;
	public PixelImage arrowImage;
	public PixelImage bgFar;
	public PixelImage bgMid;
	public PixelImage bgNear;
	/**
	 * Each colour table below has five entries and is indexed by bgIndex, so bgIndex must stay in
	 * 0..4.
	 */
	public static final int[] bgSkyColors = { 6908266, 16703660, 6510626, 6452088, 3689027 };
	public static final int[] horizonColors;
	public static final int[][][] signColors;
	public static final int[] panelColors;
	public static final int[][] ringColors;
	/**
	 * Per-segment world x and y, read as two ints; segment heights are shifted left 10 bits in
	 * renderRoad to match the camera's fixed-point scale.
	 */
	public int[][] segmentPositions;
	/**
	 * Heights and widths are read as unsigned bytes, so each lies in 0..255.
	 */
	public short[] segmentHeights;
	public short[] segmentWidths;
	/**
	 * Only the low four bits are used, picking one of the four road textures.
	 */
	public byte[] segmentTextures;
	/**
	 * Read only when the level format byte is 1.
	 */
	public byte[] segmentFlags;
	/**
	 * Decoration kind for each segment side, set by loadObjects and read by renderRoad to choose
	 * poles, rails, ramps and overhead structures.
	 */
	public byte[][] segmentSlots;
	/**
	 * Per segment and side, the object type indexes drawn with drawFrameObject.
	 */
	public byte[][][] segmentObjects;
	/**
	 * Per segment and side, one object type drawn with drawObjectSprite, or -1 for none.
	 */
	public byte[][] sideSprites;
	/**
	 * Actors binned by segment distance from prevSegment: eight slots of at most seven actors
	 * each, emptied at the start of every update.
	 */
	private byte[] actorSlotCounts;
	/**
	 * Each slot is kept sorted farthest first by addActorToSlot so renderRoad draws nearer actors
	 * over farther ones.
	 */
	public Actor[][] actorSlots;
	public Car player;
	public boolean introActive;
	/**
	 * cars[0] is always the player, because loadRoad adds it first; reset relies on opponents
	 * starting at index 1.
	 */
	public Car[] cars = new Car[0];
	/**
	 * Pairs of gate actors (left then right), sorted by segment; only filled in mode 1.
	 */
	public Actor[] poleTriggers = new Actor[0];
	/**
	 * Every car and gate actor; fixed capacity of 200 entries.
	 */
	public Actor[] actors = new Actor[200];
	public int actorCount;
	/**
	 * Short-lived effect animations, at most 30; updateAnimations removes those that are finished
	 * and paused.
	 */
	public Animation[] effects;
	public int effectCount;
	/**
	 * Four road textures as palette indices, palettes, sizes and log2 of sizes; a texture that
	 * failed to load stays null and renderRoad uses texture 0.
	 */
	public byte[][] texturePixelsList;
	public int[] textureShiftX;
	public int[] textureShiftY;
	public int[] textureWidths;
	public int[] textureHeights;
	public short[][] texturePalettes;
	/**
	 * Row-packed pixels of one road strip, sized screen width times a quarter of screen height.
	 */
	public short[] scanBuffer;
	/**
	 * Optional strip animation behind the countdown and result text; stripHeight falls back to a
	 * font height when it cannot load.
	 */
	public Animation countdownStrip;
	public int stripHeight;
	/**
	 * Frame counter for the start sequence and, after finishRace, the 75 frames before leaving the
	 * race.
	 */
	public int countdown;
	public boolean countdownActive;
	public boolean intro;
	/**
	 * Text id per kudos kind for the action label; -1 means the kind shows no label.
	 */
	public static int[] actionKeys;
	/**
	 * Kind, score and combo row of the action currently shown; lastAction is -1 when nothing is
	 * shown.
	 */
	public byte lastAction = -1;
	public int actionScore;
	public int actionIndex;
	public PixelImage wastedImage;
	public PixelImage[] kudosImages;
	/**
	 * Banked combo points; each finished combo adds its multiplied score here.
	 */
	public int comboTotal;
	/**
	 * Frames the current action label stays up; set to 10 whenever the action gains score.
	 */
	public int actionTimer;
	/**
	 * Frames of blocking after a crash: scoring, events and slip charge stop while it is positive.
	 * It starts at 30.
	 */
	public int blockTimer;
	/**
	 * Parallel arrays for the open combo; values carry 10 fractional bits, so 5120 shows as 5
	 * points.
	 */
	public byte[] comboKinds = new byte[0];
	public int[] comboValues = new int[0];
	public int comboDisplayTimer;
	public int comboScroll;
	public int comboCount;
	/**
	 * One flag per car so each opponent counts as an overtake at most once per race.
	 */
	public boolean[] passedFlags;
	/**
	 * Set on any crash; finishRace turns it into cleanRun.
	 */
	public boolean penaltyFlag;
	/**
	 * Checkpoint segment indexes in ascending order, kept sorted by addCheckpoint.
	 */
	public short[] checkpoints = new short[0];
	public int checkpointIndex;
	public boolean penaltyArmed;
	public boolean checkpointArmed;
	public int poleIndex;
	/**
	 * Rev meter value that eases towards targetSpeed each updateSpeed call.
	 */
	public int displayedSpeed;
	/**
	 * Player speed scale times the top entry of its speed table; used for gear changes and as the
	 * full rev meter value.
	 */
	public int maxSpeedRef;
	public int targetSpeed;
	/**
	 * Current gear, shown on the HUD as gearIndex + 1.
	 */
	public int gearIndex;
	/**
	 * True from reset until the rev target reaches 80 percent of maxSpeedRef while moving.
	 */
	public boolean launchAssist;
	/**
	 * Track and stage of the loaded level; -1 means nothing is loaded.
	 */
	public int loadedTrack = -1;
	public int loadedStage = -1;
	/**
	 * When true, loadRoad skips its command 4 calls; releaseLevel with keepEvents clears it.
	 */
	public boolean eventsLocked;
	public int comboNow;
	public int lastCombo;
	/**
	 * Sound id to play at the end of the next update; -1 for none.
	 */
	public int pendingEvent = -1;
	public static CarManager carManager;
	/**
	 * Set by the constructor so static code can reach the live race.
	 */
	public static RaceLevel current;
	/**
	 * Camera height offset in 10-bit units; outside phase 1 it stays within -2048..2048.
	 */
	public int cameraOffset;
	/**
	 * Result of findBlocker for this frame, or -1; scales the gain of kudos kind 3.
	 */
	public int blockerDistance;
	/**
	 * Y below the last HUD label row; drawMeter keeps its messages from rising above it.
	 */
	public int hudBottomY;
	/**
	 * Outputs of loadTextureSet, consumed and cleared by loadTextures.
	 */
	public static int textureWidth;
	public static int textureHeight;
	public static byte[] pixelIndices;
	public static short[] paletteValues;
	/**
	 * laneColors is indexed by segment % 4; kerbHeights has ten steps, so kind 19 expands to 38
	 * segments in loadObjects; guardHeights holds heights for roadside kinds 0..4.
	 */
	private static final int[] laneColors;
	private static final int[] kerbHeights;
	private static final int[] guardHeights;
	// Fixed-point math state
	public static int fixedShift;
	private static int fixedMask;
	private static int fixedDegPerRad;
	private static int fixedScale;
	public static int fixedOne;
	public static int fixedPi;
	private static int atanC1;
	private static int atanC2;
	private static int atanC3;
	private static int atanC4;
	/**
	 * Constants held in 16 fractional bits and shifted down to the current format by
	 * setFixedShift.
	 */
	private static final int[] reciprocals;
	private static int[] scaledReciprocals;
	private static final int[] atanCoefs;
	private static int[] scaledAtanCoefs;
	/**
	 * 20 by 20 table of angles in degrees filled by initTrig and read by angleBetween.
	 */
	private static byte[] angleTable;
	/**
	 * Sine of each whole degree, 0..359, scaled by 1024.
	 */
	private static short[] sinValues;

	static {
		final int[][] groundShades = { { 5065546, 5065546, 8605504 }, { 11314568, 11314568, 16703660 }, { 10582353, 10582353, 8412471 }, { 7174778, 7174778, 7174778 }, { 6187353, 6187353, 6187353 } };
		horizonColors = new int[] { 8227720, 10212585, 13614066, 9428222, 14940159 };
		signColors = new int[][][] { { { 9720130, 2822668 }, { 7956306, 2498330 } }, { { 11565662, 15974800 } }, { { 11971720, 4467236 }, { 8027525, 4473421 } }, { { 8436986, 4218493 }, { 8811861, 4405802 } }, { { 10789794, 5722978 }, { 7428964, 6044233 } } };
		panelColors = new int[] { 4933960, 12301207, 9794121, 7376012, 5726546 };
		ringColors = new int[][] { { 11646383, 9673883, 3623503 }, { 11646383, 9673883, 3623503 }, { 11636584, 6509116, 2106136 }, { 9214620, 6583683, 2110542 }, { 8028018, 5002067, 2699827 } };
		actionKeys = new int[] { 257, 258, 259, 260, 261, 262, -1, -1 };
		laneColors = new int[] { 4553832, 14079931, 14337116, 4086904 };
		kerbHeights = new int[] { 0, 10, 25, 45, 70, 100, 135, 175, 220, 270 };
		guardHeights = new int[] { 10, 20, 40, 80, 120 };
		RaceLevel.fixedShift = 0;
		RaceLevel.fixedMask = 0;
		reciprocals = new int[] { 43690, 26214, 18724, 14563, 11916, 10036, 9698 };
		RaceLevel.scaledReciprocals = new int[RaceLevel.reciprocals.length];
		atanCoefs = new int[] { 10922, -182, 4 };
		RaceLevel.scaledAtanCoefs = new int[RaceLevel.atanCoefs.length];
		// Leaves fixedScale at 10 to the fourth power.
		RaceLevel.fixedScale = 1;
		for (int i = 0; i < 4; ++i) {
			RaceLevel.fixedScale *= 10;
		}
		// Starts in the 13-bit format; the constructor's initTrig switches to 10 bits before any
		// table is built.
		setFixedShift(13);
	}

	public RaceLevel() throws Exception {
		final byte[][] vertices = { { -32, 0, 0 }, { 32, 0, 0 }, { -32, 64, 0 }, { 32, 64, 0 }, { -16, 0, 0 }, { 16, 0, 0 }, { 16, 0, 32 }, { -16, 0, 32 }, { -16, 32, 0 }, { 16, 32, 0 }, { 16, 32, 32 }, { -16, 32, 32 } };
		final int[] colors = { 16711680, 43520, 102 };
		final byte[][] faces = { { 2, 0, 4, 0 }, { 4, 8, 2, 0 }, { 9, 10, 6, 0 }, { 6, 5, 9, 0 }, { 10, 9, 8, 0 }, { 8, 11, 10, 0 }, { 4, 7, 11, 0 }, { 11, 8, 4, 0 }, { 5, 1, 3, 0 }, { 3, 9, 5, 0 }, { 3, 2, 8, 0 }, { 8, 9, 3, 0 } };
		// Both tables must exist before any update or draw: sinDegrees and cosDegrees read
		// sinValues, and angleBetween reads angleTable.
		initSinTable();
		initTrig();
		// Published before CarManager is created so that cars and actors built later can reach
		// this instance.
		RaceLevel.current = this;
		Actor.game = this;
		// Glyphs for the two result texts, the ready text and the digits drawn by renderGo and
		// renderReady with font 3.
		MainGame.preloadGlyphs(3, MainGame.texts[255]);
		MainGame.preloadGlyphs(3, MainGame.texts[256]);
		MainGame.preloadGlyphs(3, MainGame.texts[254]);
		MainGame.preloadGlyphs(3, "123");
		carManager = new CarManager();
	}

	/**
	 * Passes raceMode as the stage index, so the mode also decides which opponents loadRoad
	 * creates.
	 */
	public final void loadCurrent() throws Exception {
		loadRoad(RaceLevel.track, RaceLevel.raceMode);
	}

	/**
	 * Read and written by outside code so a best-lap ghost can outlive this race.
	 */
	public static byte[] getReplayData() {
		return RaceLevel.replayData;
	}

	public static void setReplayData(byte[] data) {
		RaceLevel.replayData = data;
	}

	/**
	 * Builds a whole level from the "L" resource of the track and the stage's rules, then calls
	 * reset. Objects and textures are loaded separately by loadObjects and loadTextures.
	 */
	private void loadRoad(final int trackIndex, final int stageIndex) throws Exception {
		// Same track and stage already loaded: only restart the race and keep every loaded asset.
		if (this.loadedTrack == trackIndex && this.loadedStage == stageIndex) {
			this.reset();
			return;
		}
		// Another level is loaded: free it first, without the keepEvents path, so its commands are
		// not reissued.
		if (this.loadedTrack != -1 || this.loadedStage != -1) {
			this.releaseLevel(false);
		}
		MainGame.loadResourceFile("/res_1.pak");
		final DataInputStream stream = new DataInputStream(MainGame.openResourceStream(new StringBuffer().append("L").append(trackIndex).toString()));
		// Format 1 adds a flag byte to every segment record; any other value has none.
		final byte formatVersion = stream.readByte();
		final short segCount = stream.readShort();
		this.segmentPositions = new int[segCount][2];
		this.segmentHeights = new short[segCount];
		this.segmentWidths = new short[segCount];
		this.segmentTextures = new byte[segCount];
		this.sideSprites = new byte[segCount][2];
		this.poleTriggers = new Actor[0];
		this.checkpoints = new short[0];
		if (formatVersion == 1) {
			this.segmentFlags = new byte[segCount];
		}
		// Each segment record is two ints for x and y, then width, height and texture bytes read
		// unsigned, then the optional flag. Both side sprites start empty.
		for (int i = 0; i < segCount; ++i) {
			this.segmentPositions[i][0] = stream.readInt();
			this.segmentPositions[i][1] = stream.readInt();
			this.segmentWidths[i] = (short)stream.read();
			this.segmentHeights[i] = (short)stream.read();
			this.segmentTextures[i] = (byte)stream.read();
			if (formatVersion == 1) {
				this.segmentFlags[i] = (byte)stream.read();
			}
			this.sideSprites[i][0] = -1;
			this.sideSprites[i][1] = -1;
		}
		// The car data follows the segments in the same stream and must be read before closing it.
		CarManager.loadState(stream);
		stream.close();
		carManager.initCars(RaceLevel.track, stageIndex);
		this.timeLimitFrames = RaceLevel.timeLimitMs * 15 / 1000;
		this.timeText = formatTime(RaceLevel.timeLimitMs, true, false);
		// Scaled text shows the target as an ordinal; otherwise as a plain number.
		if (Screen.scaledText) {
			this.positionText = Menu.ordinal(RaceLevel.startPosition);
		}
		else {
			this.positionText = new StringBuffer().append("").append(RaceLevel.startPosition).toString();
		}
		this.lapLimit = RaceLevel.lapLimits[stageIndex];
		this.slotUsed = new boolean[GameData.carIds.length];
		for (int i = 0; i < this.slotUsed.length; ++i) {
			this.slotUsed[i] = false;
		}
		// The player is created and added first, so cars[0] is the player.
		this.player = carManager.createCar(RaceLevel.playerCar, true);
		this.addCar(this.player);
		// Stage 0 adds five opponents, stage 7 adds opponentCount, stage 4 adds one rival taken
		// from the last entry of the selected set, and stage 8 adds none but loads the models of
		// the ghost car and the player.
		if (stageIndex == 0) {
			for (int i = 0; i < 5; ++i) {
				final int slot = this.pickOpponentCar();
				this.addCar(carManager.createCar(slot, false));
			}
		}
		else if (stageIndex == 7) {
			for (int i = 0; i < RaceLevel.opponentCount; ++i) {
				final int slot = this.pickOpponentCar();
				this.addCar(carManager.createCar(slot, false));
			}
		}
		else if (stageIndex == 4) {
			final int gameSet = GameData.selectedSlot;
			final int lastSlot = GameData.stageSlots[gameSet][GameData.stageSlots[gameSet].length - 1];
			this.addCar(carManager.createCar(lastSlot, false));
		}
		else if (stageIndex == 8) {
			if (RaceLevel.replayData != null) {
				carManager.loadCarModel(RaceLevel.replayData[0], false);
			}
			carManager.loadCarModel(RaceLevel.playerCar, false);
		}
		// Opponent engine force depends on difficulty: 0 gives 17/22, 3 gives 20/22, and 4 or more
		// gives 23/24. Every opponent also takes the player's radius.
		for (int i = 0; i < this.cars.length; ++i) {
			final Car other;
			if ((other = this.cars[i]) != this.player) {
				if (RaceLevel.difficulty >= 4) {
					other.engineForce = other.engineForce * 23 / 24;
				}
				else {
					other.engineForce = other.engineForce * (RaceLevel.difficulty + 17) / 22;
				}
				other.radius = this.player.radius;
			}
		}
		// Two collections before the large image loads, to free memory left by the previous level.
		System.gc();
		System.gc();
		this.bonfireAnim = loadAnimation("bonfire_smoke", 0);
		this.smokeAnim = loadAnimation("smoke", 0);
		this.sparksAnim = loadAnimation("slidingsparks", 0);
		this.revAnim = new Animation("revmeter");
		this.gearAnim = MainGame.loadDataFile("gear_patch");
		this.lapImage = MainGame.loadImage("lap.png");
		this.arrowImage = new PixelImage("arrow.png");
		this.labelImages = new PixelImage[RaceLevel.hudLabelKinds[stageIndex].length];
		for (int i = 0; i < RaceLevel.hudLabelKinds[stageIndex].length; ++i) {
			final byte labelKind = RaceLevel.hudLabelKinds[stageIndex][i];
			this.labelImages[i] = MainGame.loadImage(new StringBuffer().append("label").append(RaceLevel.labelIndices[labelKind]).append(".png").toString());
		}
		this.kudosImages = MainGame.loadDataFile("kudos").frames;
		this.wastedImage = MainGame.loadImage("wasted.png");
		this.comboImage = MainGame.loadImage("combo.png");
		System.gc();
		// The far layer is required; the middle layer and, for backgrounds 1 and 2, the near layer
		// are optional. If the middle layer fails, the near one is not tried.
		this.bgFar = new PixelImage(new StringBuffer().append("bg").append(RaceLevel.bgIndex).append("_0.png").toString());
		try {
			this.bgMid = new PixelImage(new StringBuffer().append("bg").append(RaceLevel.bgIndex).append("_1.png").toString());
			if (RaceLevel.bgIndex == 1 || RaceLevel.bgIndex == 2) {
				this.bgNear = new PixelImage(new StringBuffer().append("bg").append(RaceLevel.bgIndex).append("_2.png").toString());
			}
		}
		catch (Exception ignored) {}
		// Eight bins of seven actors, matching the eight nearest segments renderRoad draws actors
		// for.
		this.actorSlotCounts = new byte[8];
		this.actorSlots = new Actor[8][7];
		// Speed at which the top gear reaches the full rev value; updateSpeed and the rev meter
		// compare against it.
		this.maxSpeedRef = this.player.speedScale() * this.player.speedTable[this.player.speedTable.length - 1];
		this.loadedTrack = trackIndex;
		this.loadedStage = stageIndex;
		// Command 4 for the background id 1 + bgIndex and ids 6, 7 and 10 to 13; releaseLevel
		// sends command 5 for the same ids, and update plays them with command 3.
		if (!this.eventsLocked) {
			Screen.soundCommand(4, 1 + RaceLevel.bgIndex);
			Screen.soundCommand(4, 6);
			Screen.soundCommand(4, 7);
			Screen.soundCommand(4, 10);
			Screen.soundCommand(4, 11);
			Screen.soundCommand(4, 12);
			Screen.soundCommand(4, 13);
		}
		this.reset();
	}

	/**
	 * Reads the object types and their per-segment placement. The stream position must follow the
	 * object section, and segmentPositions must already exist.
	 */
	public final void loadObjects(final DataInputStream stream) throws Exception {
		final int segCount = this.segmentPositions.length;
		// Every segment starts with an empty object list on both sides and slot kind 0.
		this.segmentObjects = new byte[segCount][2][0];
		this.segmentSlots = new byte[segCount][2];
		final Vector poleList = new Vector();
		final int objectCount = stream.read();
		final String[] names = new String[objectCount];
		this.objectAnims = new Animation[objectCount];
		this.objectKinds = new byte[objectCount];
		this.objectData = new byte[objectCount][];
		// Each type record is a kind byte; kinds up to 3 carry a UTF name and load that animation
		// with scale buffers, kinds 10 and 40 share the banner animation, and others have none. A
		// length byte and that many data bytes follow.
		for (int i = 0; i < objectCount; ++i) {
			final byte kind = (byte)stream.read();
			this.objectKinds[i] = kind;
			if (kind <= 3) {
				names[i] = stream.readUTF();
				this.objectAnims[i] = loadAnimation(names[i], 1);
			}
			else if (kind != 40 && kind != 10) {
				this.objectAnims[i] = null;
			}
			else {
				this.objectAnims[i] = loadAnimation("banner", 1);
				this.bannerAnim = this.objectAnims[i];
			}
			final int dataLen = stream.read();
			this.objectData[i] = new byte[dataLen];
			stream.readFully(this.objectData[i]);
		}
		// Objects whose animation failed to load borrow a similar one.
		outer: for (int i = 0; i < objectCount; ++i) {
			if (this.objectAnims[i] == null) {
				if (this.objectKinds[i] == 1) {
					// Fallbacks cover two kind-1 names that copy the animation of their base
					// sprite, and kind 2, which copies the first other kind-2 type; on background
					// 3 it also copies that type's data.
					if (names[i].equals("shanghai_electricitypole_right")) {
						for (int j = 0; j < objectCount; ++j) {
							if (names[j] != null && names[j].equals("shanghai_electricitypole")) {
								this.objectAnims[i] = this.objectAnims[j];
								continue outer;
							}
						}
					}
					else if (names[i].equals("sanfran_tree2")) {
						for (int j = 0; j < objectCount; ++j) {
							if (names[j] != null && names[j].equals("sanfran_tree")) {
								this.objectAnims[i] = this.objectAnims[j];
								break;
							}
						}
					}
				}
				else if (this.objectKinds[i] == 2) {
					for (int j = 0; j < objectCount; ++j) {
						if (this.objectKinds[j] == 2 && i != j) {
							this.objectAnims[i] = this.objectAnims[j];
							if (RaceLevel.bgIndex == 3) {
								this.objectData[i] = this.objectData[j];
							}
							break;
						}
					}
				}
			}
		}
		// Each segment gives an entry count, then per entry an object index byte and a side byte;
		// kind 3 entries add one lane byte.
		for (int seg = 0; seg < segCount; ++seg) {
			final int segIndex = seg;
			final int entryCount = stream.read();
			for (int entry = 0; entry < entryCount; ++entry) {
				final byte objIndex = (byte)stream.read();
				final int side = stream.read();
				final byte objKind;
				// Kind 1 grows the side's list by one entry; kind 2 replaces the side sprite, so
				// the last kind-2 entry for a side wins.
				if ((objKind = this.objectKinds[objIndex]) == 1) {
					if (this.objectAnims[objIndex] != null) {
						final byte[] grown = new byte[this.segmentObjects[segIndex][side].length + 1];
						System.arraycopy(this.segmentObjects[segIndex][side], 0, grown, 0, this.segmentObjects[segIndex][side].length);
						grown[this.segmentObjects[segIndex][side].length] = objIndex;
						this.segmentObjects[segIndex][side] = grown;
					}
				}
				else if (objKind == 2) {
					if (this.objectAnims[objIndex] != null) {
						this.sideSprites[segIndex][side] = objIndex;
					}
				}
				else if (objKind == 3) {
					// The lane byte is read in every mode to keep the stream aligned. Mode 1 turns
					// it into two gate actors 17 units either side of the lane.
					final int readLane = stream.read();
					if (RaceLevel.raceMode == 1) {
						final Actor leftActor = new Actor(this.objectAnims[objIndex]);
						leftActor.setPath(segIndex, readLane - 17);
						this.addActor(leftActor);
						final Actor rightActor = new Actor(this.objectAnims[objIndex]);
						rightActor.setPath(segIndex, readLane + 17);
						this.addActor(rightActor);
						int k;
						// Gate pairs stay sorted by segment: a new pair goes before the first pair
						// with a larger segment. With pairs at segments 10 and 30, a pair at 20 is
						// placed between them; an equal segment goes after.
						for (k = 0; k < poleList.size(); k += 2) {
							if (segIndex < ((Actor)poleList.elementAt(k)).pathIndex) {
								poleList.insertElementAt(rightActor, k);
								poleList.insertElementAt(leftActor, k);
								break;
							}
						}
						if (k >= poleList.size()) {
							poleList.addElement(leftActor);
							poleList.addElement(rightActor);
						}
					}
				}
				else if (objKind == 4) {
					this.addCheckpoint(segIndex);
				}
				else {
					// All other kinds mark the given side. Kinds 10, 40, 8, 9 and 18 are also
					// written to side 0, which renderRoad reads for them.
					this.setSegmentSlot(segIndex, objKind, side);
					if (objKind != 10 && objKind != 40 && objKind != 8 && objKind != 9 && objKind != 18) {
						// Kind 11 spans 15 segments on side 0: kinds 11 to 16 on the first six, 17
						// on the next eight and 16 on the last. The next 14 segments must exist,
						// since the index does not wrap.
						if (objKind == 11) {
							for (int k = 0; k < 15; ++k) {
								if (k < 6) {
									this.setSegmentSlot(segIndex + k, (byte)(11 + k), 0);
								}
								else if (k < 14) {
									this.setSegmentSlot(segIndex + k, (byte)17, 0);
								}
								else {
									this.setSegmentSlot(segIndex + k, (byte)16, 0);
								}
							}
						}
						else if (objKind == 19) {
							// Kind 19 spans 38 segments on side 0: kinds 19 to 37, then the same
							// run again, since 19 + k - 19 equals k. drawTrees maps 19 to 37 to
							// ramp steps up and down. Segment index + 37 must be valid.
							for (int k = 0; k < RaceLevel.kerbHeights.length * 4 - 2; ++k) {
								if (k < RaceLevel.kerbHeights.length * 2 - 1) {
									this.setSegmentSlot(segIndex + k, (byte)(19 + k), 0);
								}
								else {
									this.setSegmentSlot(segIndex + k, (byte)(19 + k - (RaceLevel.kerbHeights.length * 2 - 1)), 0);
								}
							}
						}
					}
					else {
						this.setSegmentSlot(segIndex, objKind, 0);
					}
				}
			}
		}
		this.poleTriggers = new Actor[poleList.size()];
		poleList.copyInto(this.poleTriggers);
	}

	/**
	 * Reads up to four road textures "road<bg>_<i>.png". A failure is logged and leaves that entry
	 * null, which renderRoad replaces with texture 0, so texture 0 must load.
	 */
	public final void loadTextures() throws Exception {
		this.texturePixelsList = new byte[4][];
		this.texturePalettes = new short[4][];
		this.textureWidths = new int[4];
		this.textureHeights = new int[4];
		this.textureShiftX = new int[4];
		this.textureShiftY = new int[4];
		for (int i = 0; i < 4; ++i) {
			try {
				loadTextureSet(MainGame.readResource(new StringBuffer().append("road").append(RaceLevel.bgIndex).append("_").append(i).append(".png").toString()));
				this.texturePixelsList[i] = RaceLevel.pixelIndices;
				RaceLevel.pixelIndices = null;
				this.texturePalettes[i] = RaceLevel.paletteValues;
				RaceLevel.paletteValues = null;
				this.textureWidths[i] = RaceLevel.textureWidth;
				this.textureHeights[i] = RaceLevel.textureHeight;
				// Shift values are floor log2 of the size; the mapper turns a texture row into a
				// start offset by shifting, which matches the row width only for power-of-two
				// widths.
				this.textureShiftX[i] = log2Int(this.textureWidths[i]);
				this.textureShiftY[i] = log2Int(this.textureHeights[i]);
			}
			catch (Exception ignored) {
				System.out.println(new StringBuffer().append("Error loading texture ").append(i).toString());
			}
		}
		this.scanBuffer = new short[Screen.screenWidth * (Screen.screenHeight / 4)];
		this.shadowImage = new PixelImage("car_shadow.png");
	}

	/** Inserts a checkpoint segment keeping the list sorted. */
	private void addCheckpoint(final int segment) {
		// Finds the first entry not below the new segment and inserts there. With {10, 40}, adding
		// 25 gives {10, 25, 40}, adding 50 appends, and a duplicate goes before its equal.
		int i = 0;
		while (i < this.checkpoints.length) {
			if (segment > this.checkpoints[i]) {
				++i;
			}
			else {
				final short[] grown = new short[this.checkpoints.length + 1];
				System.arraycopy(this.checkpoints, 0, grown, 0, i);
				System.arraycopy(this.checkpoints, i, grown, i + 1, this.checkpoints.length - i);
				grown[i] = (short)segment;
				this.checkpoints = grown;
				break;
			}
		}
		if (i >= this.checkpoints.length) {
			final short[] grown = new short[this.checkpoints.length + 1];
			System.arraycopy(this.checkpoints, 0, grown, 0, this.checkpoints.length);
			grown[this.checkpoints.length] = (short)segment;
			this.checkpoints = grown;
		}
	}

	/**
	 * Chooses a random unused car from the selected set: it counts free slots, resets all marks
	 * when none are left, then walks the set counting down the random pick across free slots. With
	 * set {3, 5, 8}, 5 used and pick 1, it skips 3 and returns 8.
	 */
	private int pickOpponentCar() {
		final int gameSet = GameData.selectedSlot;
		int freeCount = 0;
		for (int i = 0; i < GameData.stageSlots[gameSet].length; ++i) {
			final int slot = GameData.stageSlots[gameSet][i];
			if (!this.slotUsed[slot]) {
				++freeCount;
			}
		}
		if (freeCount == 0) {
			for (int i = 0; i < this.slotUsed.length; ++i) {
				this.slotUsed[i] = false;
			}
			freeCount = GameData.stageSlots[gameSet].length;
		}
		int pick = MainGame.randomPositive(freeCount);
		for (int i = 0; i < GameData.stageSlots[gameSet].length; ++i) {
			final int slot = GameData.stageSlots[gameSet][i];
			if (!this.slotUsed[slot]) {
				if (pick == 0) {
					this.slotUsed[slot] = true;
					return slot;
				}
				--pick;
			}
		}
		// Reached only if the pick is not below the number of free slots.
		return -1;
	}

	private void setSegmentSlot(final int segment, final byte kind, final int side) {
		this.segmentSlots[segment][side] = kind;
	}

	private int getSegmentSlot(final int segment, final int side) {
		return this.segmentSlots[segment][side];
	}

	/**
	 * Restarts the loaded race without reloading assets: it clears timers and statistics, places
	 * the cars on the grid for the mode and runs one update.
	 */
	public final void reset() {
		this.pendingEvent = -1;
		this.shakeTimer = 0;
		this.checkpointIndex = 0;
		this.penaltyArmed = false;
		this.checkpointArmed = false;
		this.poleIndex = 0;
		this.launchAssist = true;
		this.targetSpeed = 0;
		this.gearIndex = 0;
		this.effectCount = 0;
		this.effects = new Animation[30];
		for (int i = 0; i < this.actorCount; ++i) {
			this.actors[i].reset();
		}
		// Modes 6 and 8 start rolling in phase 2 with no countdown; all others begin the 67-frame
		// countdown in phase 1 with the camera raised.
		if (RaceLevel.raceMode != 6 && RaceLevel.raceMode != 8) {
			this.countdown = 67;
			this.countdownActive = true;
			this.intro = true;
			this.introActive = false;
			this.phase = 1;
		}
		else {
			this.cameraOffset = 0;
			this.countdownActive = false;
			this.intro = false;
			this.introActive = true;
			this.phase = 2;
		}
		RaceLevel.topSpeed = 0;
		RaceLevel.kudosByType = new int[8];
		RaceLevel.kudosCounts = new int[8];
		this.speedSum = 0;
		this.speedSamples = 0;
		this.lastDistanceLeft = -1;
		this.lastSegment = -1;
		this.totalDistance = 0;
		this.slideDist = 0;
		this.bestSlideDist = 0;
		this.elapsedFrames = 0;
		this.currentSpeed = 0;
		this.overtakes = 0;
		this.slipCount = 0;
		this.slipCharge = 0;
		// Lap timing setup for mode 8: bestFrames converts the stored best time, for example 45000
		// ms to 675 frames, and the record buffer is created once and then reused.
		if (RaceLevel.raceMode == 8) {
			this.lastPlayerLap = 0;
			RaceLevel.recordTimeMs = -1;
			this.bestFrames = RaceLevel.raceTimeMs * 15 / 1000;
			if (this.bestFrames <= 0) {
				this.bestTimeText = "-:--.-";
			}
			else {
				this.bestTimeText = formatTime(RaceLevel.raceTimeMs, true, false);
			}
			if (this.recordBuffer == null) {
				this.recordBuffer = new ByteArrayOutputStream();
			}
			else {
				this.recordBuffer.reset();
			}
		}
		// Mode 0 grid: opponent i sits on segment length - 2 - i, alternating lanes -15 and 15,
		// and the player is behind them. With 100 segments the opponents fill 98 to 94 and the
		// player starts on 93.
		if (RaceLevel.raceMode == 0) {
			for (int i = 0; i < 5; ++i) {
				final CarPhysics other = this.cars[i + 1];
				if ((i & 0x1) == 0x0) {
					other.setPath(this.segmentPositions.length - 2 - i, -15);
				}
				else {
					other.setPath(this.segmentPositions.length - 2 - i, 15);
				}
			}
			this.player.setPath(this.segmentPositions.length - 2 - 5, 15);
		}
		else if (RaceLevel.raceMode == 7) {
			for (int i = 0; i < RaceLevel.opponentCount; ++i) {
				final CarPhysics other = this.cars[i + 1];
				other.setPath((i + 1) * 4, 0);
				other.lap = 1;
			}
			this.player.setPath(this.segmentPositions.length - 2, 0);
		}
		else if (RaceLevel.raceMode == 4) {
			this.cars[1].setPath(this.segmentPositions.length - 2, -15);
			this.player.setPath(this.segmentPositions.length - 3, 15);
		}
		else if (this.phase == 2) {
			this.player.setPath(this.segmentPositions.length - 15, 0);
			this.player.initLapState();
		}
		else {
			this.player.setPath(this.segmentPositions.length - 2, 0);
		}
		// The combo reset needs the final car count for passedFlags. The update positions all
		// actors and the camera before the first draw. pendingEvent is set after that update,
		// which ends by clearing it, so the background sound plays on the next frame.
		this.loadCountdown();
		this.resetCombo();
		MainGame.clearKeys();
		this.update();
		this.pendingEvent = 1 + RaceLevel.bgIndex;
	}

	/**
	 * Drops all level data and assets so loadRoad can build another level. With keepEvents it
	 * clears eventsLocked and sends command 5 for the ids loadRoad passed with command 4.
	 */
	public final void releaseLevel(final boolean keepEvents) {
		this.loadedTrack = -1;
		this.loadedStage = -1;
		this.segmentPositions = null;
		this.segmentHeights = null;
		this.segmentWidths = null;
		this.segmentTextures = null;
		this.segmentObjects = null;
		this.sideSprites = null;
		this.segmentSlots = null;
		this.poleTriggers = null;
		this.checkpoints = null;
		this.bonfireAnim = null;
		this.smokeAnim = null;
		this.sparksAnim = null;
		this.bannerAnim = null;
		this.objectAnims = null;
		this.objectKinds = null;
		this.objectData = null;
		this.timeText = null;
		this.positionText = null;
		this.replayCar = null;
		if (this.replayStream != null) {
			try {
				this.replayStream.close();
			}
			catch (Exception ignored) {}
			this.replayStream = null;
		}
		if (this.recordBuffer != null) {
			this.recordBuffer.reset();
		}
		this.player = null;
		this.cars = new Car[0];
		this.poleTriggers = new Actor[0];
		for (int i = 0; i < this.actorCount; ++i) {
			this.actors[i] = null;
		}
		this.actorCount = 0;
		this.effects = null;
		this.effectCount = 0;
		this.texturePixelsList = null;
		this.textureWidths = null;
		this.textureHeights = null;
		this.textureShiftX = null;
		this.textureShiftY = null;
		this.scanBuffer = null;
		this.shadowImage = null;
		this.revAnim = null;
		this.gearAnim = null;
		this.lapImage = null;
		this.arrowImage = null;
		this.labelImages = null;
		this.kudosImages = null;
		this.wastedImage = null;
		this.comboImage = null;
		this.bgFar = null;
		this.bgMid = null;
		this.bgNear = null;
		this.countdownStrip = null;
		this.actorSlotCounts = null;
		this.actorSlots = null;
		this.effects = null;
		if (keepEvents) {
			this.eventsLocked = false;
			Screen.soundCommand(5, 1 + RaceLevel.bgIndex);
			Screen.soundCommand(5, 6);
			Screen.soundCommand(5, 7);
			Screen.soundCommand(5, 10);
			Screen.soundCommand(5, 11);
			Screen.soundCommand(5, 12);
			Screen.soundCommand(5, 13);
		}
		RaceLevel.carManager.unload();
		System.gc();
		System.out.println(new StringBuffer().append("free mem after releaseLevel()=").append(Runtime.getRuntime().freeMemory()).toString());
	}

	/**
	 * Floor of log2: 256 gives 8, 100 gives 6, and 1 or less gives 0.
	 */
	private static int log2Int(int value) {
		int result = 0;
		while ((value >>= 1) > 0) {
			++result;
		}
		return result;
	}

	/**
	 * Returns null instead of throwing, which loadObjects uses to trigger its fallbacks. A
	 * non-zero flag gives every frame a scale buffer for drawScaled.
	 */
	public static Animation loadAnimation(final String name, final int flag) {
		try {
			final Animation anim = new Animation(name, flag);
			if (flag != 0) {
				for (int i = 0; i < anim.frames.length; ++i) {
					anim.frames[i].allocateScaleBuffer();
				}
			}
			return anim;
		}
		catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Grows the car array by one and also registers the car as an actor, so it is ticked,
	 * projected and checked for collisions.
	 */
	private void addCar(final Car car) {
		final Car[] grown = new Car[this.cars.length + 1];
		System.arraycopy(this.cars, 0, grown, 0, this.cars.length);
		grown[this.cars.length] = car;
		this.cars = grown;
		this.addActor(car);
	}

	private void addActor(final Actor actor) {
		this.actors[this.actorCount++] = actor;
	}

	/**
	 * Effects beyond 30 are dropped silently.
	 */
	public final void addEffect(final Animation effect) {
		if (this.effectCount < 30) {
			this.effects[this.effectCount++] = effect;
		}
	}

	/**
	 * Shifts later effects one place left; the last array index has no successor and is cleared
	 * instead.
	 */
	private void removeEffectAt(final int index) {
		this.effects[index] = null;
		for (int i = index; i < this.effectCount; ++i) {
			if (i == 29) {
				this.effects[i] = null;
			}
			else {
				this.effects[i] = this.effects[i + 1];
			}
		}
		--this.effectCount;
	}

	public final void removeEffect(final Animation effect) {
		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i] == effect) {
				this.removeEffectAt(i);
				return;
			}
		}
	}

	/**
	 * One race frame: input and forced results, then the world step (actors, speed, order,
	 * collisions, camera, projection), then phase changes, scoring, race state and sounds.
	 */
	public final void update() {
		if (MainGame.consumeKeyPress(64)) {
			MainGame.openScreen(18);
			return;
		}
		// A matchedCheat of 0 forces a passing result: first place, target score, no time used and
		// all overtakes. In mode 8 it is only cleared.
		if (MainGame.matchedCheat == 0) {
			MainGame.matchedCheat = -1;
			if (RaceLevel.raceMode == 8) {
				return;
			}
			this.player.racePosition = 1;
			this.comboTotal = RaceLevel.targetScore;
			this.elapsedFrames = 0;
			this.overtakes = RaceLevel.opponentCount;
			this.finishRace(false);
			MainGame.performAction(-4);
			return;
		}
		// A matchedCheat of 1 forces a failing result: one place behind the target, one point
		// short and one frame over the limit.
		if (MainGame.matchedCheat == 1) {
			MainGame.matchedCheat = -1;
			this.player.racePosition = RaceLevel.startPosition + 1;
			this.comboTotal = RaceLevel.targetScore - 1;
			this.elapsedFrames = this.timeLimitFrames + 1;
			this.overtakes = RaceLevel.opponentCount - 1;
			this.finishRace(true);
			MainGame.performAction(-4);
			return;
		}
		// Saved so the crash sound plays only on the frame collision flags change from zero to
		// non-zero.
		final int prevFlags = this.player.collisionFlags;
		// Bins are emptied before actors are projected, so addActorToSlot starts from empty slots
		// each frame.
		for (int i = 0; i < 8; ++i) {
			this.actorSlotCounts[i] = 0;
		}
		CarManager.advanceFrame();
		for (int i = 0; i < this.actorCount; ++i) {
			this.actors[i].tick();
		}
		CarManager.updateSpeed();
		this.updateRanking();
		this.blockerDistance = this.findBlocker();
		// Bit 0x200 is what hasBoostFlag reads for kudos kind 3.
		if (this.blockerDistance != -1) {
			this.player.events |= 0x200;
		}
		// Each active car pair is tested once (j above i), then every active non-car actor against
		// each active car.
		for (int i = 0; i < this.cars.length; ++i) {
			final Actor subject;
			if ((subject = this.cars[i]).active) {
				for (int j = i + 1; j < this.cars.length; ++j) {
					final Car other;
					if ((other = this.cars[j]).active) {
						subject.collideWith(other);
					}
				}
				for (int j = 0; j < this.actorCount; ++j) {
					final Actor candidate;
					if (!((candidate = this.actors[j]) instanceof Car) && candidate.active) {
						candidate.collideWith(subject);
					}
				}
			}
		}
		CarManager.updateCamera();
		for (int i = 0; i < this.actorCount; ++i) {
			this.actors[i].projectToScreen();
		}
		// During the start sequence, every countdown value divisible by 15 plays sound 13.
		if (this.intro) {
			if (this.countdown % 15 == 0) {
				Screen.soundCommand(3, 13);
			}
			CarManager.releaseAi();
		}
		// Phase 1 ends at countdown 14 or on key 16; phase 2 ends when the player's lap becomes
		// positive; phase 3 leaves the race after its countdown reaches zero, skipping the rest of
		// the frame.
		if (this.phase == 1) {
			if (this.countdown == 14 || MainGame.consumeKeyPress(16)) {
				this.countdownActive = false;
				this.cameraOffset = 0;
				this.countdown = 14;
				this.phase = 0;
			}
		}
		else if (this.phase == 2) {
			if (this.player.lap > 0) {
				this.introActive = false;
				this.phase = 0;
			}
		}
		else if (this.phase == 3 && --this.countdown == 0) {
			MainGame.performAction(-4);
			return;
		}
		if (RaceLevel.raceMode != 8) {
			this.updateCombo();
		}
		// Speed shown on the HUD: for example a raw speed of 6144 shows 6144 * 200 / 12288 = 100.
		this.currentSpeed = Math.abs(this.player.speed * 200 / 12288);
		this.updateRaceState();
		if (prevFlags == 0 && this.player.collisionFlags != 0) {
			Screen.soundCommand(3, 10);
		}
		// The combo sound plays each time the open combo's score rises by 5 or more since it last
		// played; an empty combo resets the reference.
		this.comboNow = this.getComboScore();
		if (this.comboNow == 0) {
			this.lastCombo = 0;
		}
		else if (this.comboNow - this.lastCombo >= 5) {
			Screen.soundCommand(3, 12);
			this.lastCombo = this.comboNow;
		}
		if (this.pendingEvent != -1) {
			Screen.soundCommand(3, this.pendingEvent);
			this.pendingEvent = -1;
		}
	}

	/**
	 * Walks backwards so removing an effect does not skip the next one.
	 */
	public final void updateAnimations() {
		for (int i = this.effectCount - 1; i >= 0; --i) {
			final Animation effect = this.effects[i];
			effect.nextFrame();
			if (effect.finished && effect.paused) {
				this.removeEffectAt(i);
			}
		}
	}

	/** Distance to the car just ahead when it is close in front of the player, else -1. */
	private int findBlocker() {
		// Looks for the car one place ahead, on the player's segment or the next, whose lateral
		// offset is within the player's radius and whose distance is at most 49152, which is 48
		// units in the 10-bit format.
		for (int i = 0; i < this.cars.length; ++i) {
			final Car other;
			final int distance;
			if ((other = this.cars[i]) != this.player && other.racePosition == this.player.racePosition - 1 && (other.pathIndex == this.player.pathIndex || other.pathIndex == Actor.nextIndex(this.player.pathIndex)) && Math.abs(other.lateralOffset - this.player.lateralOffset) <= this.player.radius && (distance = carDistance(this.player, other)) <= 49152) {
				return distance;
			}
		}
		return -1;
	}

	/**
	 * First notes the car directly ahead that has not been passed yet. Then each car's position is
	 * 1 plus the number of cars ahead by lap, by segment, or by smaller distanceLeft on the same
	 * segment. If the noted car has dropped behind, it counts as one overtake and pays kind 5.
	 */
	private void updateRanking() {
		int candidate = -1;
		for (int i = 0; i < this.cars.length; ++i) {
			if (!this.passedFlags[i] && this.cars[i].racePosition == this.player.racePosition - 1) {
				candidate = i;
				break;
			}
		}
		for (int i = 0; i < this.cars.length; ++i) {
			final Car car = this.cars[i];
			car.racePosition = 1;
			for (int j = 0; j < this.cars.length; ++j) {
				final Car other;
				if (i != j && ((other = this.cars[j]).lap > car.lap || (other.lap == car.lap && (other.pathIndex > car.pathIndex || (other.pathIndex == car.pathIndex && other.distanceLeft < car.distanceLeft))))) {
					++car.racePosition;
				}
			}
		}
		if (candidate != -1 && this.cars[candidate].racePosition > this.player.racePosition) {
			++this.overtakes;
			this.passedFlags[candidate] = true;
			this.triggerEvent((byte)5);
		}
	}

	/**
	 * Gear target is speed times the current gear's ratio: it shifts up when above 105 percent of
	 * maxSpeedRef and down when the lower gear stays under maxSpeedRef.
	 */
	public final void updateSpeed() {
		this.targetSpeed = this.player.speed * this.player.speedTable[this.gearIndex];
		if (this.targetSpeed > this.maxSpeedRef + this.maxSpeedRef / 20) {
			if (this.gearIndex < this.player.speedTable.length - 1) {
				++this.gearIndex;
				this.targetSpeed = this.player.speed * this.player.speedTable[this.gearIndex];
			}
		}
		else {
			int lower;
			if (this.gearIndex >= 1 && (lower = this.player.speed * this.player.speedTable[this.gearIndex - 1]) < this.maxSpeedRef) {
				this.targetSpeed = lower;
				--this.gearIndex;
			}
		}
		// Before the start and until launch assist ends, the rev target jumps between maxSpeedRef
		// and 90 plus randomPositive(5) percent of it, and a moving player gets event bit 0x1000.
		if (this.countdownActive || this.launchAssist) {
			if (this.player.speed > 0) {
				this.player.events |= 0x1000;
				if (this.targetSpeed >= this.maxSpeedRef * 80 / 100) {
					this.launchAssist = false;
				}
			}
			if (this.targetSpeed == this.maxSpeedRef) {
				this.targetSpeed = this.maxSpeedRef * (MainGame.randomPositive(5) + 90) / 100;
			}
			else {
				this.targetSpeed = this.maxSpeedRef;
			}
		}
		// The rev value moves half the gap per frame and at least one step: with target 1000 from
		// 0 it reads 500, then 750, then 875.
		int diff;
		if ((diff = this.targetSpeed - this.displayedSpeed >> 1) == 0) {
			if (this.targetSpeed > this.displayedSpeed) {
				diff = 1;
			}
			else {
				diff = -1;
			}
		}
		this.displayedSpeed += diff;
	}

	/**
	 * Places the camera 36 units behind the player along the heading and 15 units (15360) above
	 * its reference height. It also records the segment just behind the player as the nearest
	 * drawn segment.
	 */
	public final void updateCamera() {
		this.prevSegment = this.player.pathIndex - 1;
		// Wraps to the segment list; with pathIndex 0 the previous segment is length - 2.
		if (this.prevSegment < 0) {
			this.prevSegment += this.segmentPositions.length - 1;
		}
		this.heading = this.player.heading;
		final int eyeX = this.player.worldX - 36 * sinDegrees(this.heading);
		final int baseY = this.player.refY + 15360;
		final int eyeZ = this.player.worldY + 36 * cosDegrees(this.heading);
		// During the countdown the camera starts high and drops: countdown 67 gives (67 - 15) <<
		// 10 = 53248, reaching 0 at countdown 15.
		if (this.phase == 1) {
			this.cameraOffset = this.countdown - 15 << 10;
			if (this.cameraOffset < 0) {
				this.cameraOffset = 0;
			}
		}
		else if (this.camBaseY < baseY) {
			this.cameraOffset -= 256;
			if (this.cameraOffset < -2048) {
				this.cameraOffset = -2048;
			}
		}
		else if (this.camBaseY > baseY) {
			this.cameraOffset += 256;
			if (this.cameraOffset > 2048) {
				this.cameraOffset = 2048;
			}
		}
		else if (this.cameraOffset > 0) {
			this.cameraOffset -= 256;
		}
		else if (this.cameraOffset < 0) {
			this.cameraOffset += 256;
		}
		this.camBaseY = baseY;
		this.camX = eyeX;
		this.camZ = eyeZ;
		this.camY = baseY + this.cameraOffset;
	}

	/**
	 * Racing-phase bookkeeping: the clock for each mode, the mode 8 lap recorder and ghost, the
	 * speed and distance statistics, then the finish and fail rules.
	 */
	private void updateRaceState() {
		if (this.phase != 0) {
			return;
		}
		// Mode 2 pauses the clock while slipCharge is positive. A combo gain of 5120 pauses it for
		// four frames: 5120, 3414, 1708 and 2 are each reduced by 1706.
		if (RaceLevel.raceMode == 2) {
			int sum = 0;
			if (this.blockTimer > 0) {
				this.slipCharge = 0;
			}
			else {
				for (int i = 0; i < this.comboValues.length; ++i) {
					sum += this.comboValues[i];
				}
				int delta;
				if ((delta = sum - this.prevSum) > 0) {
					this.slipCharge += delta;
				}
			}
			this.prevSum = sum;
			if (this.slipCharge > 0) {
				this.slipCharge -= 1706;
				++this.slipCount;
			}
			else {
				++this.elapsedFrames;
			}
		}
		else if (RaceLevel.raceMode == 8) {
			// Mode 8 times only from lap 1. On a lap change after a full timed lap, a faster time
			// becomes the best and the recording becomes replayData; the ghost then restarts from
			// that data and a new recording begins.
			if (this.player.lap >= 1) {
				++this.elapsedFrames;
				if (this.lastPlayerLap != this.player.lap) {
					if (this.lastPlayerLap >= 1 && (this.bestFrames <= 0 || this.elapsedFrames < this.bestFrames)) {
						this.bestFrames = this.elapsedFrames;
						this.bestTimeText = formatFrames(this.bestFrames, true);
						RaceLevel.recordTimeMs = this.elapsedFrames * 1000 / 15;
						RaceLevel.replayData = this.recordBuffer.toByteArray();
					}
					if (RaceLevel.replayData != null) {
						if (this.replayStream != null) {
							try {
								this.replayStream.close();
							}
							catch (Exception ignored) {}
						}
						try {
							// The ghost stream starts with the car kind and interval bytes and the
							// first position; setPath gives the new car a path before setPosition
							// moves it.
							this.replayStream = new DataInputStream(new ByteArrayInputStream(RaceLevel.replayData));
							final int readKind = this.replayStream.read();
							this.replayInterval = this.replayStream.read();
							this.replayCar = RaceLevel.carManager.createCar(readKind, false);
							this.nextReplayX = this.replayStream.readInt();
							this.nextReplayY = this.replayStream.readInt();
							this.replayCar.setPath(0, 0);
						}
						catch (Exception ignored) {
							this.replayCar = null;
						}
					}
					this.recordBuffer.reset();
					this.recordBuffer.write(RaceLevel.playerCar);
					this.recordBuffer.write(5);
					this.elapsedFrames = 0;
					this.lastPlayerLap = this.player.lap;
				}
				// Writes a position every fifth frame, including frame 0 just after the header,
				// matching the interval byte 5.
				if (this.elapsedFrames % 5 == 0) {
					writeInt(this.recordBuffer, this.player.worldX);
					writeInt(this.recordBuffer, this.player.worldY);
				}
				if (this.replayCar != null) {
					if (this.elapsedFrames % this.replayInterval == 0) {
						try {
							if (this.replayCar != null) {
								if (this.replayStream.available() <= 0) {
									this.replayCar = null;
								}
								else {
									this.prevReplayX = this.nextReplayX;
									this.prevReplayY = this.nextReplayY;
									this.nextReplayX = this.replayStream.readInt();
									this.nextReplayY = this.replayStream.readInt();
									this.replayStep = 0;
								}
							}
						}
						catch (Exception ignored) {}
					}
					if (this.replayCar != null) {
						// Linear interpolation between samples: with interval 5, x moving from
						// 1000 to 2000 and step 2, the ghost is at 1400.
						final int rx = (this.nextReplayX - this.prevReplayX) * this.replayStep / this.replayInterval + this.prevReplayX;
						final int ry = (this.nextReplayY - this.prevReplayY) * this.replayStep / this.replayInterval + this.prevReplayY;
						this.replayCar.setPosition(rx, ry);
						this.replayCar.projectToScreen();
						++this.replayStep;
					}
				}
			}
		}
		else {
			++this.elapsedFrames;
		}
		if (this.currentSpeed > RaceLevel.topSpeed) {
			RaceLevel.topSpeed = this.currentSpeed;
		}
		this.speedSum += this.currentSpeed;
		++this.speedSamples;
		// On the same segment the distance driven is the drop in distanceLeft. After crossing into
		// the next segment it is the old remainder plus 32768 minus the new distanceLeft, so 2000
		// left and then 31000 left gives 3768.
		if (this.lastSegment != -1) {
			int driven;
			if (this.player.pathIndex == this.lastSegment) {
				driven = this.lastDistanceLeft - this.player.distanceLeft;
			}
			else {
				driven = this.lastDistanceLeft + (32768 - this.player.distanceLeft);
			}
			this.totalDistance += driven;
			// The slide distance grows while steering; on the first frame without it, the slide is
			// compared with the best and cleared.
			if (this.player.steering) {
				this.slideDist += driven;
			}
			else if (this.slipping) {
				if (this.slideDist > this.bestSlideDist) {
					this.bestSlideDist = this.slideDist;
				}
				this.slideDist = 0;
			}
		}
		this.lastDistanceLeft = this.player.distanceLeft;
		this.lastSegment = this.player.pathIndex;
		this.slipping = this.player.steering;
		// The race ends when the player reaches lap lapLimit + 1. In mode 6 it fails if the time
		// limit has also run out.
		if (this.lapLimit > 0 && this.player.lap >= this.lapLimit + 1) {
			if (RaceLevel.raceMode == 6 && this.timeLimitFrames - this.elapsedFrames <= 0) {
				this.finishRace(true);
				return;
			}
			this.finishRace(false);
			return;
		}
		// Modes 1, 2, 5 and 7 fail when time runs out, and mode 7 wins once all opponents are
		// overtaken. Mode 3 ends at the time limit and passes when banked plus open combo score
		// reaches targetScore.
		if (RaceLevel.raceMode != 1 && RaceLevel.raceMode != 2 && RaceLevel.raceMode != 5 && RaceLevel.raceMode != 7) {
			if (RaceLevel.raceMode == 3 && this.timeLimitFrames - this.elapsedFrames <= 0) {
				if (this.comboTotal + this.getComboScore() >= RaceLevel.targetScore) {
					this.finishRace(false);
				}
				else {
					this.finishRace(true);
				}
			}
		}
		else if (this.timeLimitFrames - this.elapsedFrames <= 0) {
			this.finishRace(true);
		}
		else if (RaceLevel.raceMode == 7 && this.overtakes >= RaceLevel.opponentCount) {
			this.finishRace(false);
		}
	}

	/** Writes a big-endian int. */
	private static void writeInt(final ByteArrayOutputStream stream, final int value) {
		stream.write(value >> 24);
		stream.write(value >> 16 & 0xFF);
		stream.write(value >> 8 & 0xFF);
		stream.write(value & 0xFF);
	}

	/**
	 * Enters phase 3 for 75 frames, pays the finish kudos, and copies the results into the static
	 * fields. The open combo is included in finalScore without being banked.
	 */
	private void finishRace(final boolean failed) {
		this.phase = 3;
		this.introActive = true;
		RaceLevel.raceFailed = failed;
		this.countdown = 75;
		this.loadCountdown();
		this.awardFinishKudos();
		RaceLevel.finalScore = this.comboTotal + this.getComboScore();
		RaceLevel.finalPosition = this.player.racePosition;
		RaceLevel.finalTimeMs = this.elapsedFrames * 1000 / 15;
		RaceLevel.finalOvertakes = this.overtakes;
		RaceLevel.averageSpeed = this.speedSamples > 0 ? this.speedSum / this.speedSamples : 0;
		RaceLevel.cleanRun = !this.penaltyFlag;
		// formatDistance reads both results as values with 10 fractional bits; the log lines label
		// them miles and meters.
		RaceLevel.totalMiles = this.totalDistance * 25 / 32 / 1609;
		System.out.println(new StringBuffer().append("total dist=").append(formatDistance(RaceLevel.totalMiles)).append(" miles").toString());
		RaceLevel.longestSlide = this.bestSlideDist * 25 / 32;
		System.out.println(new StringBuffer().append("longest sliding dist=").append(formatDistance(RaceLevel.longestSlide)).append(" meters").toString());
		for (int i = 0; i < RaceLevel.kudosByType.length; ++i) {
			RaceLevel.kudosByType[i] >>= 10;
		}
		if (failed) {
			Screen.soundCommand(3, 7);
			return;
		}
		Screen.soundCommand(3, 6);
	}

	/**
	 * Loads the strip once per instance; if it fails, stripHeight becomes the font 3 height plus 4
	 * and renderCountdownStrip draws a plain bar.
	 */
	private void loadCountdown() {
		if (this.countdownStrip == null) {
			try {
				this.countdownStrip = new Animation("countdown_strip");
			}
			catch (Exception ignored) {}
			if (this.countdownStrip == null) {
				this.stripHeight = MainGame.fontHeights[3] + 4;
				return;
			}
			this.stripHeight = this.countdownStrip.getHeight();
		}
	}

	/** Formats a 10-bit fixed-point value with two decimals. */
	public static String formatDistance(final int value) {
		// The integer part is value >> 10 and the fraction is scaled to hundredths: 2560 gives
		// "2.50".
		final int whole = value >> 10;
		return new StringBuffer().append(whole).append(".").append((value - (whole << 10)) * 100 >> 10).toString();
	}

	private void resetCombo() {
		this.passedFlags = new boolean[this.cars.length];
		this.penaltyFlag = false;
		this.comboTotal = 0;
		this.lastAction = -1;
		this.actionIndex = -1;
		this.actionScore = 0;
		this.actionTimer = 0;
		this.blockTimer = 0;
		this.comboKinds = new byte[0];
		this.comboValues = new int[0];
		this.comboDisplayTimer = 0;
		this.comboScroll = 0;
		this.comboCount = 0;
	}

	/**
	 * Mode 0 pays kind 6 for finishing above the target position and kind 7 for finishing in a
	 * slide. The action label is then cleared for the result screen.
	 */
	private void awardFinishKudos() {
		if (RaceLevel.raceMode == 0) {
			if (this.player.racePosition < RaceLevel.startPosition) {
				this.triggerEvent((byte)6);
			}
			if (isPlayerSlipping(this.player)) {
				this.triggerEvent((byte)7);
			}
		}
		this.lastAction = -1;
		this.actionIndex = -1;
		this.actionScore = 0;
		this.actionTimer = 0;
		this.blockTimer = 0;
	}

	private void updateCombo() {
		// The action label expires after actionTimer runs out; the combo itself stays open.
		if (this.lastAction != -1 && --this.actionTimer < 0) {
			this.lastAction = -1;
			this.actionIndex = -1;
			this.actionScore = 0;
		}
		if (this.phase == 0) {
			// Gates are checked in pair order: once the player's segment lies between the current
			// gate and the next, passing between two active posts pays kind 2, and the index moves
			// on either way. With one gate the range is that segment alone.
			if (this.poleTriggers.length > 0) {
				int nextPole;
				if ((nextPole = this.poleIndex + 1) >= this.poleTriggers.length >> 1) {
					nextPole = 0;
				}
				final int leftIndex = this.poleIndex << 1;
				if (isBetween(this.player.pathIndex, this.poleTriggers[leftIndex].pathIndex, this.poleTriggers[nextPole << 1].pathIndex)) {
					final Actor leftTrigger = this.poleTriggers[leftIndex];
					final Actor rightTrigger = this.poleTriggers[leftIndex + 1];
					if (leftTrigger.active && rightTrigger.active && this.player.lateralOffset < rightTrigger.lateralOffset && this.player.lateralOffset > leftTrigger.lateralOffset) {
						this.triggerEvent((byte)2);
					}
					this.poleIndex = nextPole;
				}
			}
			// Needs at least two checkpoints. Reaching a checkpoint alternately arms and pays: the
			// second of each pair pays kind 1 unless a crash happened since arming.
			if (this.checkpoints.length > 1) {
				int nextCheck;
				if ((nextCheck = this.checkpointIndex + 1) >= this.checkpoints.length) {
					nextCheck = 0;
				}
				if (isBetween(this.player.pathIndex, this.checkpoints[this.checkpointIndex], this.checkpoints[nextCheck])) {
					if (this.checkpointArmed) {
						if (!this.penaltyArmed) {
							this.triggerEvent((byte)1);
						}
						this.checkpointArmed = false;
					}
					else {
						this.checkpointArmed = true;
						this.penaltyArmed = false;
					}
					this.checkpointIndex = nextCheck;
				}
			}
			// At most one trick per frame, in priority order: airborne (0), sliding (4), close
			// behind a car (3).
			int kind = -1;
			if (this.blockTimer <= 0) {
				if (isAirborne(this.player)) {
					kind = 0;
				}
				else if (isPlayerSlipping(this.player)) {
					kind = 4;
				}
				else if (hasBoostFlag(this.player)) {
					kind = 3;
				}
				if (kind != -1) {
					// An idle combo (display timer run out, list scrolling away) is banked before
					// the trick, so the trick starts a new combo.
					if (this.comboValues.length > 0 && this.comboDisplayTimer <= 0) {
						this.endCombo();
						this.comboScroll = 0;
					}
					int gotNew = 1;
					int k = 0;
					while (k < this.comboValues.length) {
						if (kind != this.comboKinds[k]) {
							++k;
							continue;
						}
						int gain = 0;
						// Gains have 10 fractional bits: airborne gives 5 points a frame; the
						// close-behind gain falls from 2048 at the player's radius to 0 at 49152;
						// sliding with steerTarget 30 gives 2048.
						switch (this.comboKinds[k]) {
							case 0:
								gain = 5120;
								break;
							case 3:
								gain = 2048 * (49152 - this.blockerDistance) / (49152 - this.player.radius);
								break;
							case 4:
								gain = Math.abs((this.player.steerTarget << 10) * 4 / 60);
								break;
							default:
								break;
						}
						this.comboValues[k] += gain;
						RaceLevel.kudosByType[this.comboKinds[k]] += gain;
						gotNew = 0;
						this.comboDisplayTimer = 20;
						// The label follows the row already shown; it moves to this row only when
						// the shown action is itself a trick kind or nothing.
						if (this.actionIndex == k) {
							this.actionScore = this.comboValues[k];
							this.actionTimer = 10;
						}
						else if (this.lastAction == 4 || this.lastAction == 0 || this.lastAction == 3 || this.lastAction == -1) {
							this.lastAction = (byte)kind;
							this.actionIndex = k;
							this.actionScore = this.comboValues[k];
							this.actionTimer = 10;
						}
						break;
					}
					// A trick kind missing from the combo opens a new row at value 0; it earns
					// points from the next frame.
					if (gotNew != 0) {
						this.addKudos((byte)kind, 0);
					}
				}
			}
			else {
				--this.blockTimer;
			}
			// A crash outside the block banks an idle combo or discards an active one, then blocks
			// scoring for 30 frames and marks the penalty.
			if (this.blockTimer <= 0 && (this.player.collisionFlags & 0x2) != 0x0) {
				this.actionScore = 0;
				this.lastAction = -1;
				this.actionIndex = -1;
				if (this.comboValues.length > 0 && this.comboDisplayTimer <= 0) {
					this.endCombo();
					this.comboScroll = 0;
				}
				else {
					this.comboValues = new int[0];
					this.comboKinds = new byte[0];
				}
				this.blockTimer = 30;
				this.penaltyFlag = true;
				this.penaltyArmed = true;
			}
		}
		// After the 20-frame hold, rows scroll up half a font height per frame, and the combo is
		// banked once all rows are gone. With height 10 and three rows the limit is -33, reached
		// after 7 frames.
		if (this.comboValues.length > 0) {
			if (this.comboDisplayTimer > 0) {
				--this.comboDisplayTimer;
				return;
			}
			this.comboScroll -= MainGame.fontHeights[2] >> 1;
			if (this.comboScroll <= -(MainGame.fontHeights[2] + 1) * this.comboValues.length) {
				this.endCombo();
				return;
			}
		}
		else if (this.comboScroll < 0 && this.comboDisplayTimer-- <= -10) {
			this.comboScroll = 0;
			this.comboCount = 0;
		}
	}

	/**
	 * Banks the open combo at its multiplied score and clears the current action.
	 */
	private void endCombo() {
		this.comboTotal += this.getComboScore();
		this.comboValues = new int[0];
		this.comboKinds = new byte[0];
		this.lastAction = -1;
		this.actionIndex = -1;
		this.actionScore = 0;
		Screen.soundCommand(3, 11);
	}

	/**
	 * Every row's whole points are multiplied by the number of rows: values 5120 and 2048 give (5
	 * + 2) * 2 = 14.
	 */
	private int getComboScore() {
		int total = 0;
		final int count = this.comboValues.length;
		for (int i = 0; i < count; ++i) {
			total += (this.comboValues[i] >> 10) * count;
		}
		return total;
	}

	/**
	 * A combo that is scrolling away is banked first, so the new row starts a fresh combo; the new
	 * row is shown as the current action for 10 frames.
	 */
	private void addKudos(final byte kind, final int value) {
		if (this.comboScroll < 0) {
			this.endCombo();
		}
		final int[] grownValues = new int[this.comboValues.length + 1];
		System.arraycopy(this.comboValues, 0, grownValues, 0, this.comboValues.length);
		grownValues[this.comboValues.length] = value;
		this.comboValues = grownValues;
		final byte[] grownKinds = new byte[this.comboKinds.length + 1];
		System.arraycopy(this.comboKinds, 0, grownKinds, 0, this.comboKinds.length);
		grownKinds[this.comboKinds.length] = kind;
		this.comboKinds = grownKinds;
		this.comboDisplayTimer = 20;
		this.comboScroll = 0;
		this.comboCount = this.comboKinds.length;
		this.lastAction = kind;
		this.actionIndex = this.comboKinds.length - 1;
		this.actionScore = value;
		this.actionTimer = 10;
		RaceLevel.kudosByType[kind] += value;
		++RaceLevel.kudosCounts[kind];
	}

	private static boolean isAirborne(final Car car) {
		return car.airborne;
	}

	private static boolean isPlayerSlipping(final Car car) {
		return car.steering;
	}

	private static boolean hasBoostFlag(final Car car) {
		// Bit 0x200 is set by update when findBlocker finds a car close ahead.
		if ((car.events & 0x200) != 0x0) {
			return true;
		}
		return false;
	}

	/**
	 * One factor of each square drops its 10 fractional bits, so the sum keeps 10 bits and fits an
	 * int. dx 3072 and dy 4096 (3 and 4) sum to 25600, and sqrt gives about 5120, or 5 units.
	 */
	private static int carDistance(final Car a, final Car b) {
		final int dx = a.worldX - b.worldX;
		final int dy = a.worldY - b.worldY;
		return sqrt(dx * (dx >> 10) + dy * (dy >> 10));
	}

	/**
	 * Pays event kudos as fixed-point values: kind 2 gives 15 points, kind 5 gives 40, kind 1
	 * gives 85, kind 6 gives 425, kind 7 gives 100. Nothing is paid during a crash block, and any
	 * other kind is ignored.
	 */
	private void triggerEvent(final byte kind) {
		if (this.blockTimer > 0) {
			return;
		}
		if (kind == 2) {
			this.addKudos(kind, 15360);
			return;
		}
		if (kind == 5) {
			this.addKudos(kind, 40960);
			return;
		}
		if (kind == 1) {
			this.addKudos(kind, 87040);
			return;
		}
		if (kind == 6) {
			this.addKudos(kind, 435200);
			return;
		}
		if (kind == 7) {
			this.addKudos(kind, 102400);
		}
	}

	/**
	 * 83456 ms gives 8345 hundredths, 83 s, 45 hundredths and 1 minute, so the text is "1:23.45"
	 * with minutes shown. Hours appear only when requested and at least one is due; minutes are
	 * never padded.
	 */
	public static String formatTime(final int timeMs, final boolean showMinutes, final boolean showHours) {
		final int hundredthsTotal = timeMs / 10;
		final int seconds = hundredthsTotal / 100;
		final int hundredths = hundredthsTotal - seconds * 100;
		int minutes = seconds / 60;
		final int secondsInMinute = seconds - minutes * 60;
		final StringBuffer buffer = new StringBuffer();
		int hours;
		if (showHours && (hours = minutes / 60) > 0) {
			minutes -= hours * 60;
			buffer.append(hours);
			buffer.append(':');
		}
		if (showMinutes) {
			buffer.append(minutes);
			buffer.append(':');
		}
		if (secondsInMinute < 10) {
			buffer.append(0);
		}
		buffer.append(secondsInMinute);
		buffer.append('.');
		if (hundredths < 10) {
			buffer.append(0);
		}
		buffer.append(hundredths);
		return buffer.toString();
	}

	/**
	 * Frames are 1/15 s: 450 frames become 30000 ms, shown as "0:30.00".
	 */
	private static String formatFrames(final int frames, final boolean showMinutes) {
		return formatTime(frames * 1000 / 15, showMinutes, false);
	}

	/**
	 * Limits drawing to the race area above the HUD band before the car manager draws.
	 */
	public static void render(final Graphics graphics) {
		graphics.setClip(0, 0, Screen.screenWidth, RaceLevel.raceAreaHeight);
		CarManager.render(graphics);
	}

	private void renderAnimations(final Graphics graphics) {
		for (int i = this.effectCount - 1; i >= 0; --i) {
			this.effects[i].drawAt(graphics);
		}
	}

	/** Draws the road from the farthest visible segment towards the camera. */
	public final void renderRoad(final Graphics graphics) {
		// A crash restarts a three-frame shake in which shakeX alternates between 2 and -2; shakeY
		// is only ever reset to 0.
		if ((this.player.collisionFlags & 2) != 0x0) {
			this.shakeTimer = 3;
		}
		if (this.shakeTimer-- > 0) {
			if (this.shakeX < 0) {
				this.shakeX = 2;
			}
			else {
				this.shakeX = -2;
			}
		}
		else {
			this.shakeX = 0;
			this.shakeY = 0;
		}
		int prevLeft = 0;
		int prevRight = 0;
		int prevY = 0;
		int prevDepth = 0;
		int prevKindA = 0;
		int prevKindB = 0;
		// Nine segments are projected from prevSegment + 8 down to prevSegment. The farthest is
		// only projected, to seed the previous edges, so each drawn segment fills the strip
		// between itself and the one behind it.
		final int farSegment = this.prevSegment + 8;
		final int cosHeading = cosDegrees(this.heading);
		final int sinHeading = sinDegrees(this.heading);
		for (int seg = farSegment; seg >= this.prevSegment; --seg) {
			int index = seg;
			// The segment list wraps back to 0 at its last entry.
			if (seg >= this.segmentPositions.length - 1) {
				index -= this.segmentPositions.length - 1;
			}
			final int rx = this.segmentPositions[index][0] - this.camX;
			final int rz = this.camZ - this.segmentPositions[index][1];
			final int ry = this.camY - (this.segmentHeights[index] << 10);
			// Rotates the camera-relative point by the heading in 10-bit sine units. Depth is kept
			// at 1024 or more, so the divisions below stay positive.
			final int viewX = rx * cosHeading - rz * sinHeading >> 10;
			int viewZ;
			if ((viewZ = rx * sinHeading + rz * cosHeading >> 10) < 1024) {
				viewZ = 1024;
			}
			final int halfLeft = viewX - (this.segmentWidths[index] << 10 >> 1);
			final int halfRight = viewX + (this.segmentWidths[index] << 10 >> 1);
			// Perspective divide with focal factor 85: a half width of -8192 at depth 4096 lands
			// 170 pixels left of the road centre.
			final int screenLeft = halfLeft * 85 / viewZ + RaceLevel.roadCenterX + this.shakeX;
			final int screenRight = halfRight * 85 / viewZ + RaceLevel.roadCenterX + this.shakeX;
			final int screenY = ry * 85 / viewZ + RaceLevel.roadTopY + this.shakeY;
			final int slotKindA = this.getSegmentSlot(index, 0);
			final int slotKindB = this.getSegmentSlot(index, 1);
			// Slot kind 8 draws the underside ring with drawPole instead of the ground band; edge
			// is 1 on the first segment of a run.
			final boolean underside = slotKindA == 8;
			if (seg != farSegment) {
				if (screenLeft < Screen.screenWidth && screenRight >= 0) {
					if (underside) {
						int before = index - 1;
						if (before < 0) {
							before = this.segmentPositions.length - 2;
						}
						this.drawPole(graphics, (this.getSegmentSlot(before, 0) != 8) ? (byte)1 : (byte)0, index, screenLeft, screenRight, screenY, prevLeft, prevRight, prevY, viewZ >> 10, prevDepth >> 10);
					}
					else if (screenLeft < Screen.screenWidth && screenRight >= 0) {
						// Fills the band between the previous and current screen rows with the
						// ground colour for this slot. Ramp and roadside kinds add a base strip
						// 1740800 / depth pixels wider than the road on each side.
						int fillColor;
						if (slotKindA >= 11 && slotKindA <= 17) {
							fillColor = 4355721;
						}
						else if (slotKindA >= 19 && slotKindA <= 37) {
							fillColor = 6472696;
						}
						else {
							fillColor = RaceLevel.bgSkyColors[RaceLevel.bgIndex];
						}
						graphics.setColor(fillColor);
						graphics.fillRect(0, prevY, Screen.screenWidth, screenY - prevY);
						if (slotKindA >= 11 && slotKindA <= 17) {
							final int spanA = 1740800 / viewZ;
							final int spanB = 1740800 / prevDepth;
							graphics.setColor(4999753);
							Screen.fillTrapezoid(graphics, prevLeft - spanB, prevRight + spanB, prevY, screenLeft - spanA, screenRight + spanA, screenY);
						}
						else if (slotKindA >= 19 && slotKindA <= 37) {
							final int spanC = 1740800 / viewZ;
							graphics.setColor(4999753);
							graphics.fillRect(screenLeft - spanC, prevY, screenRight - screenLeft + spanC + spanC, screenY - prevY);
						}
					}
				}
				// Maps the road texture onto the strip above horizonY. Edges move in 16.16 fixed
				// point from the far edges to the near ones, the full texture height spans one
				// strip, and each row is clipped to the screen, padded with zeros to the strip
				// width, and packed into scanBuffer, which is drawn in one call. span times rows
				// must fit scanBuffer.
				if (prevY < RaceLevel.horizonY) {
					// Texture-map the road strip between the previous and current segment into the scan buffer.
					final int strip = screenY - prevY;
					int tex = this.segmentTextures[index] & 0xF;
					if (this.texturePixelsList[tex] == null) {
						tex = 0;
					}
					final int texW = this.textureWidths[tex];
					final int texH = this.textureHeights[tex];
					final int texShift = this.textureShiftX[tex];
					final byte[] pixels = this.texturePixelsList[tex];
					final short[] palette = this.texturePalettes[tex];
					final int lineLeft = screenLeft;
					final int lineRight = screenRight;
					final int lineStart = prevLeft;
					final int lineEnd = prevRight;
					int bufIndex = 0;
					final int clipLeft = Math.max(0, Math.min(lineLeft, lineStart));
					final int clipRight = Math.min(Screen.screenWidth, Math.max(lineRight, lineEnd));
					final int span = clipRight - clipLeft;
					if (strip > 0 && span > 0) {
						final int stepA = (lineLeft - lineStart << 16) * 1 / strip;
						final int stepB = (lineRight - lineEnd << 16) * 1 / strip;
						int posA = lineStart << 16;
						int posB = lineEnd << 16;
						final int stepTex = (texH << 16) / strip * 1;
						int texPos = 0;
						for (int row = 0; row < strip; ++row) {
							if (row + prevY >= RaceLevel.horizonY) {
								break;
							}
							final int xa = posA >> 16;
							final int xb = posB >> 16;
							if (xa < Screen.screenWidth && xb >= 0) {
								// texPos >> 16 is the texture row; shifting by texShift turns it
								// into the row's start index, then back into 16.16.
								int texCur = texPos >> 16 << texShift << 16;
								final int from = (xa > 0) ? xa : 0;
								final int to = (xb < Screen.screenWidth) ? xb : Screen.screenWidth;
								final int texStep = (texW << 16) / (xb - xa);
								if (from > xa) {
									texCur += (from - xa) * texStep;
								}
								final int runStart = from - clipLeft;
								final int runEnd = to - clipLeft;
								final int runFrom = runStart + bufIndex;
								final int runTo = runEnd + bufIndex;
								for (int p = bufIndex; p < runFrom; ++p) {
									this.scanBuffer[p] = 0;
								}
								final int rowEnd = span + bufIndex;
								for (int p = runTo; p < rowEnd; ++p) {
									this.scanBuffer[p] = 0;
								}
								for (int p = runFrom; p < runTo; ++p) {
									this.scanBuffer[p] = palette[pixels[texCur >> 16] & 0xFF];
									texCur += texStep;
								}
							}
							bufIndex += span;
							posA += stepA;
							posB += stepB;
							texPos += stepTex;
						}
						int drawBottom;
						if ((drawBottom = prevY + strip) >= RaceLevel.horizonY) {
							drawBottom = RaceLevel.horizonY;
						}
						Screen.drawScanline(graphics, this.scanBuffer, 0, span, clipLeft, prevY, span, drawBottom - prevY, true);
					}
				}
				// Segment 0 carries the sign pole; other segments draw side sprites, slot
				// decorations and per-segment objects.
				if (index == 0) {
					drawSignPole(graphics, screenLeft, screenRight, screenY, viewZ >> 10);
				}
				else {
					if (this.sideSprites[index][0] != -1) {
						this.drawObjectSprite(graphics, index, this.sideSprites[index][0], 0, screenLeft, screenY, prevLeft, prevY, viewZ, prevDepth);
					}
					if (this.sideSprites[index][1] != -1) {
						this.drawObjectSprite(graphics, index, this.sideSprites[index][1], 1, screenRight, screenY, prevRight, prevY, viewZ, prevDepth);
					}
					// postSides is -1 for none, 0 for left only, 1 for right only and 2 for both,
					// built from both slots before drawGuardPost runs.
					int postSides = -1;
					if (slotKindA == 6) {
						postSides = 0;
					}
					else if (slotKindA == 7) {
						drawGuardRail(graphics, (prevKindA == 7) ? 0 : 1, 0, screenLeft, screenY, prevLeft, prevY, viewZ >> 10, prevDepth >> 10, index);
					}
					else if (slotKindA == 10) {
						this.drawBridge(graphics, screenLeft, screenRight, screenY, viewZ >> 10);
					}
					else if (slotKindA == 40) {
						this.drawBannerBar(graphics, screenLeft, screenRight, screenY, viewZ >> 10, index);
					}
					else if (slotKindA >= 11 && slotKindA <= 17) {
						this.drawRoadside(graphics, slotKindA - 11, screenLeft, screenRight, screenY, prevLeft, prevRight, prevY, viewZ >> 10, prevDepth >> 10);
					}
					else if (slotKindA >= 19 && slotKindA <= 37) {
						drawTrees(graphics, slotKindA - 19, screenLeft, screenRight, screenY, prevLeft, prevRight, prevY, viewZ >> 10, prevDepth >> 10);
					}
					else if (slotKindA == 18) {
						drawGantry(graphics, screenLeft, screenRight, screenY, prevLeft, prevRight, prevY, viewZ >> 10, prevDepth >> 10);
					}
					if (slotKindB == 6) {
						if (postSides == 0) {
							postSides = 2;
						}
						else {
							postSides = 1;
						}
					}
					else if (slotKindB == 7) {
						drawGuardRail(graphics, (prevKindB == 7) ? 0 : 1, 1, screenRight, screenY, prevRight, prevY, viewZ >> 10, prevDepth >> 10, index);
					}
					if (postSides != -1) {
						drawGuardPost(graphics, (prevKindA == 6) ? 0 : 1, (prevKindB == 6) ? 0 : 1, postSides, screenLeft, screenRight, screenY, prevLeft, prevRight, prevY, viewZ >> 10, prevDepth >> 10);
					}
					// Per-segment objects are skipped once the segment's road line is on or below
					// horizonY.
					if (screenY < RaceLevel.horizonY) {
						for (int k = 0; k < this.segmentObjects[index][0].length; ++k) {
							this.drawFrameObject(graphics, 0, this.segmentObjects[index][0][k], screenLeft, screenY, viewZ);
						}
						for (int k = 0; k < this.segmentObjects[index][1].length; ++k) {
							this.drawFrameObject(graphics, 1, this.segmentObjects[index][1][k], screenRight, screenY, viewZ);
						}
					}
				}
				// Actors binned for this segment are drawn after its strip, so nearer road covers
				// farther actors. Only slots 0 to 7 exist. Other actors are scaled by the player's
				// depth over theirs.
				final int actorSlot;
				if ((actorSlot = seg - this.prevSegment) < this.actorSlotCounts.length) {
					for (int k = 0; k < this.actorSlotCounts[actorSlot]; ++k) {
						final Actor occupant;
						if ((occupant = this.actorSlots[actorSlot][k]) == this.player) {
							occupant.draw(graphics, this.shakeX, this.shakeY);
						}
						else {
							final int scale = (this.player.depth << 10) / occupant.depth;
							occupant.drawActorScaled(graphics, this.shakeX, this.shakeY, scale);
						}
					}
				}
			}
			// This segment's edges become the far edges of the next, nearer strip.
			prevLeft = screenLeft;
			prevRight = screenRight;
			prevY = screenY;
			prevDepth = viewZ;
			prevKindA = slotKindA;
			prevKindB = slotKindB;
		}
		this.renderAnimations(graphics);
	}

	/**
	 * Draws the panel band, per-mode labels, lap counter, gear dial, rev meter, combo meter and
	 * the phase overlays, in that order.
	 */
	public final void renderHud(final Graphics graphics) {
		graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		graphics.setColor(RaceLevel.panelColors[RaceLevel.bgIndex]);
		graphics.fillRect(0, RaceLevel.horizonY, Screen.screenWidth, 16);
		int labelGap;
		int rowGap = labelGap = Menu.percentHeight(1);
		// With two labels or fewer, rows are spread by 2 percent of the height instead of 1.
		if (RaceLevel.hudLabelKinds[RaceLevel.raceMode].length <= 2) {
			rowGap = Menu.percentHeight(2);
		}
		int rowY = 2;
		for (int i = 0; i < RaceLevel.hudLabelKinds[RaceLevel.raceMode].length; ++i) {
			this.labelImages[i].draw(graphics, 2, rowY);
			final int textY = rowY + (this.labelImages[i].height + labelGap);
			// Label kinds: 0 live position, 1 target position, 2 banked score, 3 target score, 4
			// elapsed time, 5 time limit, 8 overtakes, 9 opponent count, 10 and 11 time left
			// (never below zero), 12 slip time, 13 best lap.
			switch (RaceLevel.hudLabelKinds[RaceLevel.raceMode][i]) {
				case 0:
					if (Screen.scaledText) {
						MainGame.drawText(2, graphics, Menu.ordinal(this.player.racePosition), 2, textY, 20);
						break;
					}
					MainGame.drawText(2, graphics, new StringBuffer().append("").append(this.player.racePosition).toString(), 2, textY, 20);
					break;
				case 1:
					MainGame.drawText(2, graphics, this.positionText, 2, textY, 20);
					break;
				case 2:
					MainGame.drawText(2, graphics, new StringBuffer().append("").append(this.comboTotal).toString(), 2, textY, 20);
					break;
				case 3:
					MainGame.drawText(2, graphics, new StringBuffer().append("").append(RaceLevel.targetScore).toString(), 2, textY, 20);
					break;
				case 4:
					MainGame.drawText(2, graphics, new StringBuffer().append("").append(formatFrames(this.elapsedFrames, true)).toString(), 2, textY, 20);
					break;
				case 5:
					MainGame.drawText(2, graphics, this.timeText, 2, textY, 20);
					break;
				case 8:
					MainGame.drawText(2, graphics, new StringBuffer().append("").append(this.overtakes).toString(), 2, textY, 20);
					break;
				case 9:
					MainGame.drawText(2, graphics, new StringBuffer().append("").append(RaceLevel.opponentCount).toString(), 2, textY, 20);
					break;
				case 10:
				case 11: {
					final int remaining = Math.max(0, this.timeLimitFrames - this.elapsedFrames);
					MainGame.drawText(2, graphics, new StringBuffer().append("").append(formatFrames(remaining, true)).toString(), 2, textY, 20);
					break;
				}
				case 12:
					MainGame.drawText(2, graphics, new StringBuffer().append("").append(formatFrames(this.slipCount, true)).toString(), 2, textY, 20);
					break;
				case 13:
					MainGame.drawText(2, graphics, this.bestTimeText, 2, textY, 20);
					break;
				default:
					break;
			}
			rowY = textY + (MainGame.fontMaxHeights[2] + rowGap);
		}
		this.hudBottomY = rowY;
		// Lap text is capped at lapLimit, since the player's lap reaches lapLimit + 1 at the
		// finish.
		if (this.lapLimit > 0) {
			int shownLap;
			if ((shownLap = this.player.lap) > this.lapLimit) {
				shownLap = this.lapLimit;
			}
			this.lapImage.drawAnchored(graphics, 2, RaceLevel.horizonY - 1, 36);
			MainGame.drawText(2, graphics, new StringBuffer().append(shownLap).append("/").append(this.lapLimit).toString(), 2, RaceLevel.horizonY + 1, 20);
		}
		// The dial sits at the bottom right, raised by the arrow height in mirrored layout. Bytes
		// 0 and 1 of its frame data place the gear digit, and bytes 2 and 3 place the speed.
		final int gearX = Screen.screenWidth - 2 - this.gearAnim.getWidth();
		int gearY = Screen.screenHeight - 1 - this.gearAnim.getHeight();
		if (MainGame.mirrorLayout) {
			gearY -= this.arrowImage.height;
		}
		this.gearAnim.draw(graphics, gearX, gearY);
		final byte[] gearBox = this.gearAnim.getFrameData(0);
		final byte gearLeft = gearBox[0];
		final byte gearTop = gearBox[1];
		MainGame.drawText(2, graphics, new StringBuffer().append(this.gearIndex + 1).append("").toString(), gearX + gearLeft, gearY + gearTop, 3);
		final byte speedLeft = gearBox[2];
		final byte speedTop = gearBox[3];
		MainGame.drawText(2, graphics, new StringBuffer().append(this.currentSpeed).append("").toString(), gearX + speedLeft, gearY + speedTop, 40);
		if (MainGame.mirrorLayout) {
			this.arrowImage.drawAnchored(graphics, Screen.screenWidth - 1, Screen.screenHeight, 40);
		}
		else {
			this.arrowImage.drawAnchored(graphics, 1, Screen.screenHeight, 36);
		}
		final int revX = gearX - Menu.percentWidth(1) - this.revAnim.getWidth();
		final int revY = Screen.screenHeight - 1 - this.revAnim.getHeight();
		this.revAnim.draw(graphics, revX, revY);
		final byte[] revBox = this.revAnim.getFrameData(0);
		graphics.setColor(16711680);
		if (revBox != null) {
			// Bar width is the frame's box width scaled by displayedSpeed over maxSpeedRef and
			// capped at the box: a 40-pixel box at half the reference fills 20.
			final int fillW = Math.min(revBox[2], revBox[2] * this.displayedSpeed / this.maxSpeedRef);
			graphics.fillRect(revX + revBox[0], revY + revBox[1], fillW, revBox[3]);
		}
		if (RaceLevel.raceMode != 8) {
			this.drawMeter(graphics, gearY);
		}
		// The ready overlay replaces every other overlay; otherwise phase 2 shows the
		// rolling-start message and phase 3 the result.
		if (this.intro) {
			this.renderReady(graphics);
			return;
		}
		if (this.phase == 2) {
			this.renderCountdownStrip(graphics);
			final String[] lines = MainGame.wrapText(MainGame.texts[253], Screen.screenWidth, 3);
			int lineY = Screen.messageY - (lines.length * MainGame.fontMaxHeights[3] >> 1);
			for (int i = 0; i < lines.length; ++i) {
				if (!Screen.scaledText) {
					MainGame.drawSystemText(3, graphics, lines[i], Screen.centerX, lineY, 17);
				}
				else {
					MainGame.drawText(3, graphics, lines[i], Screen.centerX, lineY, 17);
				}
				lineY += MainGame.fontMaxHeights[3];
			}
		}
		else if (this.phase == 3) {
			this.renderGo(graphics);
		}
	}

	/**
	 * Paints the sky and the layered backdrop. The ground line moves with camera height: (camY >>
	 * 10) of 163 puts it 5 pixels below skyTop.
	 */
	public final void renderBackground(final Graphics graphics) {
		graphics.setColor(RaceLevel.bgSkyColors[RaceLevel.bgIndex]);
		graphics.fillRect(0, 0, Screen.screenWidth, RaceLevel.horizonY - 0);
		int skyBottom = 0;
		if (this.bgFar.height < RaceLevel.skyTop) {
			skyBottom = 0 + (RaceLevel.skyTop - this.bgFar.height);
			graphics.setColor(RaceLevel.horizonColors[RaceLevel.bgIndex]);
			graphics.fillRect(0, 0, Screen.screenWidth, skyBottom - 0);
		}
		this.drawRepeatingStrip(graphics, this.bgFar, skyBottom, Screen.screenWidth);
		final int groundY = 0 + RaceLevel.skyTop + ((this.camY >> 10) - 15 - 128 >> 2);
		graphics.setColor(RaceLevel.bgSkyColors[RaceLevel.bgIndex]);
		graphics.fillRect(0, groundY, Screen.screenWidth, RaceLevel.horizonY - groundY);
		if (RaceLevel.bgIndex == 1) {
			this.drawHorizonArc(graphics, this.bgMid, 45, 315, groundY);
			this.drawHorizonArc(graphics, this.bgNear, 270, 90, groundY);
		}
		else if (RaceLevel.bgIndex == 2) {
			this.drawHorizonArc(graphics, this.bgMid, 45, 315, groundY);
			if (this.bgNear != null) {
				this.drawRepeatingStrip(graphics, this.bgNear, groundY - this.bgNear.height, Screen.screenWidth * 2);
			}
		}
		else if (this.bgMid != null) {
			this.drawRepeatingStrip(graphics, this.bgMid, groundY - this.bgMid.height, Screen.screenWidth * 2);
		}
	}

	/** Tiles an image across the screen, scrolled by the camera heading. */
	private void drawRepeatingStrip(final Graphics graphics, final PixelImage image, final int top, final int width) {
		// Tiles are rounded up to cover the width, so a full turn of 360 degrees scrolls through a
		// whole number of images. Width 240 and image 100 give 300 pixels and factor 853, so
		// heading 90 starts the first tile at x -74.
		int tiles = width / image.width;
		if (width % image.width != 0) {
			++tiles;
		}
		final int tileWidth = tiles * image.width;
		final int factor = (tileWidth << 10) / 360;
		for (int x = -(factor * this.heading >> 10) % image.width; x < Screen.screenWidth; x += image.width) {
			image.draw(graphics, x, top);
		}
	}

	/** Draws an image that is visible only while the heading lies between the two angles. */
	private void drawHorizonArc(final Graphics graphics, final PixelImage image, final int fromAngle, int toAngle, final int top) {
		// Arcs that wrap past 0 are unrolled: from 270 to 90 becomes 270 to 450, and heading 10 is
		// read as 370. The image crosses the screen plus its own width as the heading moves
		// through the arc.
		if (image == null) {
			return;
		}
		int ang = this.heading;
		if (toAngle < fromAngle) {
			if (ang < toAngle) {
				ang += 360;
			}
			toAngle += 360;
		}
		if (ang >= fromAngle && ang < toAngle) {
			final int travel = Screen.screenWidth + image.width;
			final int x = (ang - fromAngle) * ((travel << 10) / (toAngle - fromAngle)) >> 10;
			image.draw(graphics, travel - x - image.width, top - image.height);
		}
	}

	/** True when value lies in the range from..to, which may wrap around. */
	private static boolean isBetween(final int value, final int from, final int to) {
		// A range with from above to wraps around: from 98 to 2 includes 99 and 1 but not 50.
		if (from > to) {
			if (value < from && value > to) {
				return false;
			}
			return true;
		}
		if (value >= from && value <= to) {
			return true;
		}
		return false;
	}

	/**
	 * Draws both end frames with a filled bar between them, or one plain bar when the strip did
	 * not load.
	 */
	private void renderCountdownStrip(final Graphics graphics) {
		if (this.countdownStrip == null) {
			final int y = Screen.messageY - (this.stripHeight >> 1);
			graphics.setColor(16090654);
			graphics.fillRect(0, y, Screen.screenWidth, this.stripHeight);
			return;
		}
		final int y = Screen.messageY - (this.countdownStrip.getHeight() >> 1);
		this.countdownStrip.drawFrame(graphics, 0, 0, y, 20);
		int fillW;
		if ((fillW = Screen.screenWidth - (this.countdownStrip.getWidth() << 1)) > 0) {
			graphics.setColor(16090654);
			graphics.fillRect(this.countdownStrip.getWidth(), y, fillW, this.countdownStrip.getHeight());
		}
		this.countdownStrip.drawFrame(graphics, 1, Screen.screenWidth, y, 24);
	}

	/**
	 * Shows the result while countdown is at 15 or more. In the last ten of those frames the strip
	 * shrinks around the screen middle, and the value passed to drawScaledText rises from 1024
	 * towards 1536.
	 */
	private void renderGo(final Graphics graphics) {
		if (this.countdown >= 15) {
			final int step = this.countdown - 15;
			int alpha = 1024;
			if (step < 10) {
				alpha = 1024 + (10 - step) * 512 / 10;
				final int clipH = this.stripHeight * step / 10;
				graphics.setClip(0, (Screen.screenHeight - clipH) / 2, Screen.screenWidth, clipH);
			}
			this.renderCountdownStrip(graphics);
			graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			String goText;
			if (RaceLevel.raceFailed) {
				goText = MainGame.texts[255];
			}
			else {
				goText = MainGame.texts[256];
			}
			if (!Screen.scaledText) {
				MainGame.drawSystemText(3, graphics, goText, Screen.centerX, Screen.messageY, 3);
				return;
			}
			MainGame.drawScaledText(3, graphics, goText, Screen.centerX, Screen.messageY, 3, alpha);
		}
	}

	/**
	 * Countdown / 15 picks what is shown: 0 shows texts[254], 1 to 3 show the digit, and above 3
	 * nothing. Countdown 44 shows "2" at full height, since 44 % 15 is 14.
	 */
	private void renderReady(final Graphics graphics) {
		final int phaseStep;
		if ((phaseStep = this.countdown / 15) <= 3) {
			final int step = this.countdown % 15;
			int alpha = 1024;
			if (step < 10) {
				alpha = 1024 + (10 - step) * 512 / 10;
				final int clipH = this.stripHeight * step / 10;
				graphics.setClip(0, (Screen.screenHeight - clipH) / 2, Screen.screenWidth, clipH);
			}
			this.renderCountdownStrip(graphics);
			graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			String readyText;
			if (phaseStep == 0) {
				readyText = MainGame.texts[254];
				if (!Screen.scaledText) {
					MainGame.drawSystemText(3, graphics, readyText, Screen.centerX, Screen.messageY, 3);
					return;
				}
			}
			else {
				readyText = new StringBuffer().append("").append(phaseStep).toString();
			}
			MainGame.drawScaledText(3, graphics, readyText, Screen.centerX, Screen.messageY, 3, alpha);
		}
	}

	/**
	 * Draws the score badge and banked total, then either the crash block message with time left
	 * or the current action label with a one-pixel shadow, then the combo badge and its rows. Rows
	 * scroll by comboScroll, the current row is highlighted, and drawing stops before the gear
	 * dial's y.
	 */
	private void drawMeter(final Graphics graphics, final int y) {
		int idx = 0;
		if (this.comboScroll != 0) {
			idx = 1;
		}
		this.kudosImages[idx].drawAnchored(graphics, Screen.screenWidth - 2, 2, 24);
		MainGame.drawText(2, graphics, new StringBuffer().append("").append(this.comboTotal).toString(), Screen.screenWidth - 2, 4 + this.kudosImages[0].height, 24);
		final int maxY = Math.max(this.hudBottomY, Screen.messageY - MainGame.fontMaxHeights[2] - Screen.lineHeight);
		if (this.blockTimer > 0) {
			this.wastedImage.drawAnchored(graphics, Screen.centerX, maxY, 17);
			final int textY = maxY + Screen.lineHeight;
			graphics.setColor(16711680);
			MainGame.drawText(2, graphics, formatFrames(this.blockTimer, false), Screen.centerX, textY, 17);
			return;
		}
		if (this.actionScore > 0 && RaceLevel.actionKeys[this.lastAction] != -1) {
			final String scoreText = new StringBuffer().append(this.actionScore >> 10).append("").toString();
			final int textX = Screen.centerX;
			graphics.setFont(Screen.gameFont);
			graphics.setColor(0);
			graphics.drawString(MainGame.getText(RaceLevel.actionKeys[this.lastAction]), textX + 1, maxY + 1, 17);
			graphics.setColor(16090654);
			graphics.drawString(MainGame.getText(RaceLevel.actionKeys[this.lastAction]), textX, maxY, 17);
			final int textY = maxY + Screen.lineHeight;
			MainGame.drawText(2, graphics, scoreText, Screen.centerX, textY, 17);
		}
		final int comboY = 1 + MainGame.fontMaxHeights[3] * 2;
		if (this.comboValues.length > 0 || this.comboScroll < 0) {
			this.comboImage.drawAnchored(graphics, Screen.screenWidth - 1, comboY, 24);
			MainGame.drawText(2, graphics, new StringBuffer().append("").append(this.comboCount).toString(), Screen.screenWidth - 1, comboY, 24);
		}
		if (this.comboValues.length > 0) {
			final int listY = comboY + (this.comboImage.height + 1);
			graphics.setClip(0, listY, Screen.screenWidth, Screen.screenHeight - listY);
			int rowY = listY + this.comboScroll;
			for (int k = 0; k < this.comboValues.length; ++k) {
				final String rowText = new StringBuffer().append("").append(this.comboValues[k] >> 10).toString();
				if (k == this.actionIndex) {
					graphics.setColor(16090654);
					final int rowW = MainGame.measureText(2, rowText);
					graphics.fillRect(Screen.screenWidth - rowW - 4, rowY - 1, rowW + 4, MainGame.fontHeights[2] + 2);
				}
				MainGame.drawText(2, graphics, rowText, Screen.screenWidth - 1, rowY, 24);
				if ((rowY += MainGame.fontHeights[2] + 1) + MainGame.fontHeights[2] + 1 >= y) {
					return;
				}
			}
		}
	}

	/** Adds an actor to a segment slot, kept sorted by depth (farthest first). */
	public final void addActorToSlot(final Actor actor, final int slot) {
		// Inserts before the first actor that is nearer, keeping farthest first. A slot holds at
		// most seven actors.
		final byte count = this.actorSlotCounts[slot];
		for (int i = 0; i < count; ++i) {
			if (actor.depth > this.actorSlots[slot][i].depth) {
				System.arraycopy(this.actorSlots[slot], i, this.actorSlots[slot], i + 1, count - i);
				this.actorSlots[slot][i] = actor;
				++this.actorSlotCounts[slot];
				return;
			}
		}
		this.actorSlots[slot][this.actorSlotCounts[slot]++] = actor;
	}

	/** Converts a decoded image into palette indices and a palette. */
	private static void loadTextureSet(final byte[] data) throws Exception {
		// Builds a palette by linear search for each pixel, in first-seen order; the results go
		// out through the static texture fields for loadTextures to take.
		final PixelImage image = new PixelImage(data);
		RaceLevel.textureWidth = image.width;
		RaceLevel.textureHeight = image.height;
		final short[] source = image.pixels;
		final short[] palette = new short[256];
		RaceLevel.pixelIndices = new byte[source.length];
		byte paletteCount = 0;
		for (int i = 0; i < source.length; ++i) {
			final short value = source[i];
			byte index = 0;
			byte j;
			for (j = 0; j < paletteCount; ++j) {
				if (value == palette[j]) {
					index = j;
					break;
				}
			}
			if (j >= paletteCount) {
				palette[paletteCount] = value;
				index = paletteCount;
				++paletteCount;
			}
			RaceLevel.pixelIndices[i] = index;
		}
		RaceLevel.paletteValues = new short[paletteCount];
		System.arraycopy(palette, 0, RaceLevel.paletteValues, 0, paletteCount);
	}

	/** Scales each RGB channel of a color by num/den. */
	private static int blendColor(final int color, final int num, final int den) {
		// Scales each channel by num / den, clamped so num of zero or less gives black and num of
		// den or more keeps the colour. With 320 of 640 each channel halves.
		if (num <= 0) {
			return 0;
		}
		if (num >= den) {
			return color;
		}
		return (color >> 16 & 0xFF) * num / den << 16 | (color >> 8 & 0xFF) * num / den << 8 | (color & 0xFF) * num / den;
	}

	/**
	 * Draws one segment of the ring under the road: bars at both edges shaded by distance, a band
	 * between, and a centre stripe on even segments. The first segment of a run also draws a
	 * full-width bar above the road.
	 */
	private void drawPole(final Graphics graphics, final byte edge, final int segment, final int left, final int right, final int y, final int prevLeft, final int prevRight, final int prevY, final int depth, final int prevDepth) {
		final int tipA = 2550 / depth;
		final int tipB = 2550 / prevDepth;
		// Shade grows with depth beyond the player's, so farther segments blend darker.
		final int shade = (depth << 10) - this.player.depth >> 10;
		graphics.setColor(blendColor(RaceLevel.ringColors[RaceLevel.bgIndex][1], 640 - shade, 640));
		graphics.fillRect(Math.min(left, prevLeft), y - tipA, Math.abs(left - prevLeft), tipA);
		graphics.fillRect(Math.min(right, prevRight), y - tipA, Math.abs(right - prevRight), tipA);
		graphics.setColor(RaceLevel.ringColors[RaceLevel.bgIndex][2]);
		Screen.fillTrapezoid(graphics, prevLeft, prevRight, prevY - tipB, left, right, y - tipA);
		if ((segment & 0x1) == 0x0) {
			final int stripeA = 340 / depth >> 1;
			final int stripeB = 340 / prevDepth >> 1;
			final int midA = (right + left) / 2;
			final int midB = (prevRight + prevLeft) / 2;
			graphics.setColor(16777215);
			Screen.fillTrapezoid(graphics, midB - stripeB, midB + stripeB, prevY - tipB, midA - stripeA, midA + stripeA, y - tipA);
		}
		if (depth > 1 && edge == 1) {
			graphics.setColor(RaceLevel.ringColors[RaceLevel.bgIndex][0]);
			graphics.fillRect(0, y - tipA - (tipA >> 1), Screen.screenWidth, tipA >> 1);
			graphics.fillRect(0, y - tipA, left, tipA);
			graphics.fillRect(right, y - tipA, Screen.screenWidth - right, tipA);
		}
	}

	/**
	 * A post and arm at this segment, plus, when the previous segment also had a rail (continued
	 * 0), three rail lines, a top line and a base stripe alternating by segment parity. Nothing is
	 * drawn when the previous row is below maxDrawY.
	 */
	private static void drawGuardRail(final Graphics graphics, final int continued, final int side, final int x, final int y, final int prevX, final int prevY, final int depth, final int prevDepth, final int segment) {
		if (prevY > RaceLevel.maxDrawY) {
			return;
		}
		final int armW = 510 / depth;
		final int armH = 340 / depth;
		final int prevArmW = 510 / prevDepth;
		final int prevArmH = 340 / prevDepth;
		final int postH = 2040 / depth;
		final int post = Math.max(1, armW >> 2);
		final int prevPostH = 2040 / prevDepth;
		final int prevPost = Math.max(1, prevArmW >> 2);
		if (side == 0) {
			graphics.setColor(8883846);
			graphics.fillRect(x - post, y - postH, post, postH);
			Screen.fillSkewQuad(graphics, x - post, y - postH, y - postH + post, x + armW, y - postH - armH, y - postH - armH + post);
		}
		else if (side == 1) {
			graphics.setColor(8883846);
			graphics.fillRect(x, y - postH, post, postH);
			Screen.fillSkewQuad(graphics, x + post, y - postH, y - postH + post, x - armW, y - postH - armH, y - postH - armH + post);
		}
		if (continued != 1) {
			graphics.setColor(12303291);
			graphics.drawLine(x, y - postH * 2 / 4, prevX, prevY - prevPostH * 2 / 4);
			graphics.drawLine(x, y - postH * 3 / 4, prevX, prevY - prevPostH * 3 / 4);
			graphics.drawLine(x, y - postH, prevX, prevY - prevPostH);
			if (side == 0) {
				graphics.drawLine(x + armW - (post >> 1), y - postH - armH + (post >> 1), prevX + prevArmW - (prevPost >> 1), prevY - prevPostH - prevArmH + (prevPost >> 1));
			}
			else if (side == 1) {
				graphics.drawLine(x - armW + (post >> 1), y - postH - armH + (post >> 1), prevX - prevArmW + (prevPost >> 1), prevY - prevPostH - prevArmH + (prevPost >> 1));
			}
			graphics.setColor(((segment & 0x1) == 0x0) ? 12255232 : 16777215);
			Screen.fillSkewQuad(graphics, x, y - postH / 4, y, prevX, prevY - prevPostH / 4, prevY);
		}
	}

	/**
	 * Sprite size scales by the player's depth over this depth, times 2 on background 4 and 1.5
	 * otherwise. data[0] is the offset from the road edge, data[1] the style and data[2] the
	 * number of stacked frames. The sprite is drawn only on the first segment of a run, and a wall
	 * joining this segment to the previous one is drawn on every segment.
	 */
	private void drawObjectSprite(final Graphics graphics, final int segment, final int objIndex, final int side, final int x, final int y, final int prevX, final int prevY, final int depth, final int prevDepth) {
		final byte[] data = this.objectData[objIndex];
		final int baseW = (data[0] * 85 << 10) / depth;
		byte style = 0;
		if (data.length > 1) {
			style = data[1];
		}
		byte stack = 0;
		if (data.length > 2) {
			stack = data[2];
		}
		final int ratio = (this.player.depth << 10) / depth;
		int factor;
		if (RaceLevel.bgIndex == 4) {
			factor = ratio * 2;
		}
		else {
			factor = ratio * 3 / 2;
		}
		final Animation anim = this.objectAnims[objIndex];
		final PixelImage frame0 = anim.frames[0];
		final int height = frame0.height * (stack + 1) * factor >> 10;
		final int count = anim.frames.length;
		// Segment index is at least 1 here, since renderRoad handles segment 0 separately.
		if (this.sideSprites[segment - 1][side] == -1) {
			for (int i = 0; i < count; ++i) {
				anim.frames[i].setScale(factor);
			}
			final int baseY = height - frame0.scaledHeight * (stack + 1);
			final int startY = y - frame0.scaledHeight - baseY;
			if (side == 0) {
				frame0.drawScaled(graphics, x - frame0.scaledWidth - baseW, startY);
			}
			else {
				frame0.drawScaled(graphics, x + baseW, startY);
			}
			int stepY = startY - frame0.scaledHeight;
			for (int j = 0; j < stack; ++j) {
				final PixelImage piece = anim.frames[1];
				if (side == 0) {
					piece.drawScaled(graphics, x - piece.scaledWidth - baseW, stepY);
				}
				else {
					piece.drawScaled(graphics, x + baseW, stepY);
				}
				stepY -= piece.scaledHeight;
			}
		}
		// Side wall running from this segment back to the previous one.
		final int prevHeight = height * depth / prevDepth;
		final int prevBaseW = baseW * depth / prevDepth;
		int prevEdgeX;
		if (side == 0) {
			prevEdgeX = prevX - prevBaseW;
		}
		else {
			prevEdgeX = prevX + prevBaseW;
		}
		final int prevBottom = prevY;
		final int prevTop = prevY - prevHeight;
		final int shade = depth - this.player.depth >> 10;
		graphics.setColor(blendColor(RaceLevel.signColors[RaceLevel.bgIndex][style][0], 640 - shade, 640));
		int edgeX;
		if (side == 0) {
			edgeX = x - baseW;
		}
		else {
			edgeX = x + baseW;
		}
		if (RaceLevel.bgIndex == 1) {
			Screen.fillSkewQuad(graphics, edgeX, y - height, y, prevEdgeX, prevTop, prevBottom);
			final int lineA = height / 8;
			final int lineB = height - lineA;
			final int prevLineA = prevHeight / 8;
			final int prevLineB = prevHeight - prevLineA;
			graphics.setColor(8935472);
			graphics.drawLine(edgeX, y - lineA, prevEdgeX, prevY - prevLineA);
			graphics.drawLine(edgeX, y - lineB, prevEdgeX, prevY - prevLineB);
			return;
		}
		if (RaceLevel.bgIndex == 2) {
			if (style == 1) {
				final int capA = height / 6;
				final int capB = prevHeight / 6;
				final int capC = 261120 / depth;
				final int capD = 261120 / prevDepth;
				Screen.fillSkewQuad(graphics, edgeX, y - height + capA, y, prevEdgeX, prevTop + capB, prevBottom);
				graphics.setColor(3952747);
				if (side == 1) {
					Screen.fillQuad(graphics, edgeX, y - height + capA, edgeX + capC, y - height, prevEdgeX, prevY - prevHeight + capB, prevEdgeX + capD, prevY - prevHeight);
					return;
				}
				Screen.fillQuad(graphics, edgeX, y - height + capA, edgeX - capC, y - height, prevEdgeX, prevY - prevHeight + capB, prevEdgeX - capD, prevY - prevHeight);
				return;
			}
			if (style == 0) {
				Screen.fillSkewQuad(graphics, edgeX, y - height, y, prevEdgeX, prevTop, prevBottom);
				final int lineA = height / 6;
				final int lineB = height - lineA;
				final int prevLineA = prevHeight / 6;
				final int prevLineB = prevHeight - prevLineA;
				graphics.setColor(8614490);
				graphics.drawLine(edgeX, y - lineA, prevEdgeX, prevY - prevLineA);
				graphics.setColor(6510136);
				graphics.drawLine(edgeX, y - lineB, prevEdgeX, prevY - prevLineB);
				return;
			}
		}
		else if (RaceLevel.bgIndex == 0) {
			if (style == 0) {
				final int capA = height / 4;
				final int capB = prevHeight / 4;
				Screen.fillSkewQuad(graphics, edgeX, y - height, y - capA, prevEdgeX, prevTop, prevBottom - capB);
				graphics.setColor(7567748);
				Screen.fillSkewQuad(graphics, edgeX, y - capA, y, prevEdgeX, prevBottom - capB, prevBottom);
				graphics.setColor(9738900);
				graphics.drawLine(edgeX, y - height, prevEdgeX, prevTop);
				graphics.drawLine(edgeX, y - height + capA, prevEdgeX, prevTop + capB);
				graphics.drawLine(edgeX, y - height / 2, prevEdgeX, prevBottom - prevHeight / 2);
				return;
			}
			if (style == 1) {
				final int capA = height / 4;
				final int capB = prevHeight / 4;
				Screen.fillSkewQuad(graphics, edgeX, y - height, y - capA, prevEdgeX, prevTop, prevBottom - capB);
				graphics.setColor(4602156);
				Screen.fillSkewQuad(graphics, edgeX, y - capA, y, prevEdgeX, prevBottom - capB, prevBottom);
				graphics.setColor(7042155);
				graphics.drawLine(edgeX, y - capA, prevEdgeX, prevBottom - capB);
				return;
			}
		}
		else if (RaceLevel.bgIndex == 3) {
			if (style == 0) {
				final int capA = height / 5;
				final int capB = prevHeight / 5;
				final int capC = 1392640 / depth;
				final int capD = 1392640 / prevDepth;
				Screen.fillSkewQuad(graphics, edgeX, y - height + capA, y, prevEdgeX, prevTop + capB, prevBottom);
				graphics.setColor(8014683);
				if (side == 1) {
					Screen.fillQuad(graphics, edgeX, y - height + capA, edgeX + capC, y - height, prevEdgeX, prevY - prevHeight + capB, prevEdgeX + capD, prevY - prevHeight);
				}
				else {
					Screen.fillQuad(graphics, edgeX, y - height + capA, edgeX - capC, y - height, prevEdgeX, prevY - prevHeight + capB, prevEdgeX - capD, prevY - prevHeight);
				}
				final int bandA = height * 2 / 5;
				final int bandB = prevHeight * 2 / 5;
				final int lineA = 261120 / depth;
				final int lineB = 261120 / prevDepth;
				graphics.setColor(7698545);
				Screen.fillSkewQuad(graphics, edgeX, y - lineA, y, prevEdgeX, prevBottom - lineB, prevBottom);
				Screen.fillSkewQuad(graphics, edgeX, y - bandA - lineA, y - bandA, prevEdgeX, prevBottom - bandB - lineB, prevBottom - bandB);
				graphics.setColor(5329483);
				Screen.fillSkewQuad(graphics, edgeX, y - height + capA + lineA, y - height + capA, prevEdgeX, prevBottom - prevHeight + capB + lineB, prevBottom - prevHeight + capB);
				return;
			}
			if (style == 1) {
				Screen.fillSkewQuad(graphics, edgeX, y - height, y, prevEdgeX, prevTop, prevBottom);
				graphics.setColor(10461857);
				graphics.drawLine(edgeX, y - height, prevEdgeX, prevTop);
				graphics.drawLine(edgeX, y - height / 5, prevEdgeX, prevBottom - prevHeight / 5);
				graphics.drawLine(edgeX, y - height * 3 / 5, prevEdgeX, prevBottom - prevHeight * 3 / 5);
				return;
			}
		}
		else {
			if (RaceLevel.bgIndex == 4) {
				final int capA = height / 3;
				final int capB = prevHeight / 3;
				final int capC = height / 9;
				final int capD = prevHeight / 9;
				Screen.fillSkewQuad(graphics, edgeX, y - height, y - capA, prevEdgeX, prevBottom - prevHeight, prevBottom - capB);
				graphics.setColor(4806742);
				Screen.fillSkewQuad(graphics, edgeX, y - capA + capC, y, prevEdgeX, prevBottom - capB + capD, prevBottom);
				graphics.setColor(RaceLevel.laneColors[segment % 4]);
				Screen.fillSkewQuad(graphics, edgeX, y - capA, y - capA + capC, prevEdgeX, prevBottom - capB, prevBottom - capB + capD);
				return;
			}
			Screen.fillSkewQuad(graphics, edgeX, y - height, y, prevEdgeX, prevTop, prevBottom);
		}
	}

	private void drawFrameObject(final Graphics graphics, final int side, final int objIndex, final int x, final int y, final int depth) {
		// data[0] lifts the sprite and data[1] pushes it away from the road edge, both scaled by
		// 1/depth; the frame is scaled 1.5 times the player's depth over this depth.
		final int ratio = (this.player.depth << 10) / depth;
		final int factor = ratio * 3 / 2;
		final Animation anim = this.objectAnims[objIndex];
		final int count = anim.frames.length;
		final byte[] data = this.objectData[objIndex];
		final int baseH = (data[0] * 85 << 10) / depth;
		final int offX = (data[1] * 85 << 10) / depth;
		for (int i = 0; i < count; ++i) {
			anim.frames[i].setScale(factor);
		}
		final PixelImage frame = anim.frames[0];
		final int posY = y - frame.scaledHeight - baseH;
		if (side == 0) {
			frame.drawScaled(graphics, x - frame.scaledWidth - offX, posY);
			return;
		}
		frame.drawScaled(graphics, x + offX, posY);
	}

	private static void drawSignPole(final Graphics graphics, final int left, final int right, final int y, final int depth) {
		// Sizes fall with depth: at depth 10 the banner is 68 pixels, the posts 34 wide and 340
		// high, and the border at least 1 pixel.
		final int bannerH = 680 / depth;
		final int postW = 340 / depth;
		final int postH = 3400 / depth;
		int border;
		if ((border = 170 / depth) <= 0) {
			border = 1;
		}
		graphics.setColor(10526880);
		graphics.fillRect(left - postW, y - postH, postW, postH);
		graphics.fillRect(right, y - postH, postW, postH);
		graphics.fillRect(left, y - postH, right - left, border);
		graphics.fillRect(left, y - postH + bannerH - border, right - left, border);
		final int eighth = right - left >> 3;
		graphics.setColor(5263568);
		graphics.fillRect(left + eighth, y - postH, right - left - (eighth << 1), bannerH);
		graphics.setColor(16777215);
		graphics.fillRect(left + (right - left >> 2), y - postH, eighth, bannerH);
		graphics.fillRect(left + (right - left >> 1), y - postH, eighth, bannerH);
		graphics.fillRect(right - (right - left >> 2), y - postH, eighth, bannerH);
	}

	/**
	 * Draws posts and a top border, then the banner image at the one-third and two-thirds points
	 * across the road.
	 */
	private void drawBridge(final Graphics graphics, final int left, final int right, final int y, final int depth) {
		final int postW = 340 / depth;
		final int postH = 3400 / depth;
		int border;
		if ((border = 170 / depth) <= 0) {
			border = 1;
		}
		graphics.setColor(10526880);
		graphics.fillRect(left - postW, y - postH, postW, postH);
		graphics.fillRect(right, y - postH, postW, postH);
		graphics.fillRect(left, y - postH, right - left, border);
		final int width = right - left;
		final int top = y - postH;
		final int firstX = left + width / 3;
		final int secondX = left + width - width / 3;
		// depth << 10 restores approximately the unshifted depth, so the banner scale is twice the
		// player's depth over this one.
		final int ratio = (this.player.depth << 10) / (depth << 10);
		final int scale = ratio * 2;
		final PixelImage frame = this.bannerAnim.frames[0];
		frame.setScale(scale);
		frame.drawScaledAnchored(graphics, firstX, top, 3);
		frame.drawScaledAnchored(graphics, secondX, top, 3);
	}

	/**
	 * An overhead bar that overhangs both road edges; the banner moves along it by segment, at
	 * (segment % 6 + 1) / 11 of the road width.
	 */
	private void drawBannerBar(final Graphics graphics, final int left, final int right, final int y, final int depth, final int segment) {
		final int barH = 3400 / depth;
		int border;
		if ((border = 170 / depth) <= 0) {
			border = 1;
		}
		final int overhang = 1360 / depth;
		final int barW = right - left + overhang + overhang;
		graphics.setColor(11974854);
		graphics.fillRect(left - overhang, y - barH, barW, border);
		graphics.setColor(5858687);
		graphics.fillRect(left - overhang, y - barH + border, barW, border / 2);
		final int width = right - left;
		final int ratio = (this.player.depth << 10) / (depth << 10);
		final int scale = ratio * 2;
		final PixelImage frame = this.bannerAnim.frames[0];
		frame.setScale(scale);
		frame.drawScaled(graphics, left + width * (segment % 6 + 1) / 11, y - barH);
	}

	/**
	 * sides is 0 for left, 1 for right and 2 for both. The top joining a post to the previous one
	 * is drawn only when the previous segment also had a post on that side and either end is on
	 * screen.
	 */
	private static void drawGuardPost(final Graphics graphics, final int prevLeftKind, final int prevRightKind, final int sides, final int left, final int right, final int y, final int prevLeft, final int prevRight, final int prevY, final int depth, final int prevDepth) {
		final int postH = 340 / depth;
		final int prevPostH = 340 / prevDepth;
		final int postW = 170 / depth;
		final int prevPostW = 170 / prevDepth;
		graphics.setColor(12632256);
		if (sides != 1 && prevLeftKind != 1 && (prevLeft >= 0 || left >= 0) && (prevLeft < Screen.screenWidth || left < Screen.screenWidth)) {
			Screen.fillSkewQuad(graphics, prevLeft - (prevPostW >> 1), prevY - prevPostH, prevY - prevPostH + (prevPostH >> 1), left - (postW >> 1), y - postH, y - postH + (postH >> 1));
		}
		if (sides != 0 && prevRightKind != 1 && (prevRight >= 0 || right >= 0) && (prevRight < Screen.screenWidth || right < Screen.screenWidth)) {
			Screen.fillSkewQuad(graphics, prevRight + (prevPostW >> 1), prevY - prevPostH, prevY - prevPostH + (prevPostH >> 1), right + (postW >> 1), y - postH, y - postH + (postH >> 1));
		}
		graphics.setColor(16777215);
		if (sides != 1) {
			graphics.fillRect(left - postW, y - postH, postW, postH);
		}
		if (sides != 0) {
			graphics.fillRect(right, y - postH, postW, postH);
		}
	}

	/**
	 * Steps 0 to 18 climb kerbHeights for 0 to 9 and fall back for 10 to 18; step 12 becomes 20 -
	 * 12 - 1 = 7, going from height 175 down to 135. The top step (9 while climbing) draws a deck
	 * with rungs; the others draw sloped side rails and edges.
	 */
	private static void drawTrees(final Graphics graphics, int step, final int left, final int right, final int y, final int prevLeft, final int prevRight, final int prevY, final int depth, final int prevDepth) {
		int descending = 0;
		if (step >= RaceLevel.kerbHeights.length) {
			step = RaceLevel.kerbHeights.length * 2 - step - 1;
			descending = 1;
		}
		final int sideW = 1700 / depth;
		final int prevSideW = 1700 / prevDepth;
		if (descending == 0 && step == RaceLevel.kerbHeights.length - 1) {
			final int topH = RaceLevel.kerbHeights[step] * 85 / depth;
			final int prevTopH = RaceLevel.kerbHeights[step] * 85 / prevDepth;
			final int quarter = topH / 4;
			final int prevQuarter = prevTopH / 4;
			final int rung = topH / 16;
			final int prevRung = prevTopH / 16;
			final int deckH = quarter - rung;
			final int prevDeckH = prevQuarter - prevRung;
			graphics.setColor(7347510);
			graphics.fillRect(left, y - deckH, right - left, prevY - prevDeckH - (y - deckH));
			graphics.setColor(9183007);
			Screen.fillSkewQuad(graphics, left, y - deckH, y, prevLeft, prevY - prevDeckH, prevY);
			Screen.fillSkewQuad(graphics, right, y - deckH, y, prevRight, prevY - prevDeckH, prevY);
			final int railH = (RaceLevel.kerbHeights[step] + 10) * 85 / depth;
			graphics.setColor(11350321);
			graphics.fillRect(left - sideW, y - railH, sideW, railH);
			graphics.fillRect(right, y - railH, sideW, railH);
			for (int k = 1; k < 5; ++k) {
				graphics.fillRect(left, y - topH * k / 4, right - left, rung);
			}
		}
		else {
			int height;
			int nextHeight;
			if (descending != 0) {
				height = RaceLevel.kerbHeights[step];
				nextHeight = RaceLevel.kerbHeights[step - 1];
			}
			else {
				height = RaceLevel.kerbHeights[step];
				nextHeight = RaceLevel.kerbHeights[step + 1];
			}
			graphics.setColor(11284787);
			int baseY = y;
			if (step > 0) {
				int postW;
				if ((postW = 170 / depth) <= 0) {
					postW = 1;
				}
				final int postH = height * 85 / depth;
				baseY = y - postH;
				graphics.fillRect(left - sideW, baseY, postW, postH);
				graphics.fillRect(right + sideW - 2, baseY, postW, postH);
			}
			final int topY = prevY - nextHeight * 85 / prevDepth;
			final int railW = 340 / depth;
			final int prevRailW = 340 / prevDepth;
			graphics.setColor(11284787);
			Screen.fillTrapezoid(graphics, prevLeft - prevSideW, prevLeft - prevSideW + prevRailW, topY, left - sideW, left - sideW + railW, baseY);
			Screen.fillTrapezoid(graphics, prevRight + prevSideW - prevRailW, prevRight + prevSideW, topY, right + sideW - railW, right + sideW, baseY);
			final int edgeH = 680 / depth;
			final int prevEdgeH = 680 / prevDepth;
			graphics.setColor(9183007);
			Screen.fillSkewQuad(graphics, left - sideW, y - edgeH, y, prevLeft - prevSideW, prevY - prevEdgeH, prevY);
			Screen.fillSkewQuad(graphics, right + sideW, y - edgeH, y, prevRight + prevSideW, prevY - prevEdgeH, prevY);
		}
	}

	/**
	 * An overhead structure with posts and cross beams; every size is a constant divided by depth.
	 */
	private static void drawGantry(final Graphics graphics, final int left, final int right, final int y, final int prevLeft, final int prevRight, final int prevY, final int depth, final int prevDepth) {
		final int postA = 1700 / depth;
		final int postB = 8500 / depth;
		final int beamA = postB - postA - postA;
		final int postC = 3400 / depth;
		final int postD = 2975 / depth;
		final int baseH = 5100 / prevDepth;
		graphics.setColor(7100478);
		graphics.fillRect(left, y - beamA, right - left, prevY - baseH - (y - beamA));
		graphics.setColor(12429192);
		Screen.fillSkewQuad(graphics, left, y - beamA, y, prevLeft, prevY - baseH, prevY);
		Screen.fillSkewQuad(graphics, right, y - beamA, y, prevRight, prevY - baseH, prevY);
		graphics.setColor(15194047);
		graphics.fillRect(left - postD, y - postB, right - left + postD + postD, postA);
		graphics.fillRect(left - postC, y - postB + postA, right - left + postC + postC, postA);
		graphics.fillRect(left - postC, y - beamA, postC, beamA);
		graphics.fillRect(right, y - beamA, postC, beamA);
		final int bandH = 170 / depth;
		graphics.setColor(11043948);
		graphics.fillRect(left - postD, y - postB + bandH, right - left + postD + postD, bandH);
		graphics.fillRect(left - postC, y - postB + postA, right - left + postC + postC, bandH);
		final int n = postA >> 1;
		graphics.fillRect(left - postC, y - beamA - bandH * 3 - n, right - left + postC + postC, n);
		graphics.fillRect(left - postC, y - beamA - bandH * 2, right - left + postC + postC, bandH);
		graphics.fillRect(left - postC, y - beamA / 4, postC, bandH);
		graphics.fillRect(right, y - beamA / 4, postC, bandH);
	}

	/**
	 * Kinds 0 to 4 draw side rails rising through guardHeights, kind 5 draws a tall gateway with
	 * towers and windows, and higher kinds draw raised side rails with posts. Kind 11 in
	 * loadObjects lays these out as 0 to 5, eight of 6, then 5.
	 */
	private void drawRoadside(final Graphics graphics, final int kind, final int left, final int right, final int y, final int prevLeft, final int prevRight, final int prevY, final int depth, final int prevDepth) {
		if (kind <= 4) {
			final int rail = RaceLevel.guardHeights[kind];
			final int postA = 1700 / depth;
			final int postB = 1700 / prevDepth;
			graphics.setColor(15921117);
			int baseY = y;
			if (kind > 0) {
				final int prevRail = RaceLevel.guardHeights[kind - 1];
				final int prevH = prevRail * 85 / depth;
				baseY = y - prevH;
				graphics.fillRect(left - postA, baseY, 2, prevH);
				graphics.fillRect(right + postA - 2, baseY, 2, prevH);
			}
			final int topY = prevY - rail * 85 / prevDepth;
			graphics.setColor(5673135);
			Screen.fillTrapezoid(graphics, prevLeft - postB, prevLeft - postB + 4, topY, left - postA, left - postA + 4, baseY);
			Screen.fillTrapezoid(graphics, prevRight + postB - 4, prevRight + postB, topY, right + postA - 4, right + postA, baseY);
			return;
		}
		if (kind == 5) {
			final int sideA = 3400 / depth;
			final int sideB = 10200 / depth;
			final int sideC = sideA;
			final int sideD = 3400 / prevDepth;
			graphics.setColor(65793);
			graphics.fillRect(left, y - sideC, right - left, prevY - sideD - (y - sideC));
			graphics.setColor(5390641);
			Screen.fillSkewQuad(graphics, left, y - sideC, y, prevLeft, prevY - sideD, prevY);
			Screen.fillSkewQuad(graphics, right, y - sideC, y, prevRight, prevY - sideD, prevY);
			final int towerW = 1700 / depth;
			graphics.setColor(7498591);
			final int bandTop = sideB + sideC;
			graphics.fillRect(left, y - bandTop, right - left, sideB);
			graphics.setColor(8484198);
			final int topH = sideA + sideB + sideC;
			final int capH = topH - sideA / 2;
			graphics.fillRect(left - towerW, y - capH, towerW, capH);
			graphics.fillRect(right, y - capH, towerW, capH);
			graphics.setColor(7698288);
			Screen.fillTriangle(graphics, left - towerW, y - capH, left, y - capH, left - towerW / 2, y - topH);
			Screen.fillTriangle(graphics, right, y - capH, right + towerW, y - capH, right + towerW / 2, y - topH);
			final int peakH = 3825 / depth;
			Screen.fillTriangle(graphics, left, y - bandTop, right, y - bandTop, (right + left) / 2, y - bandTop - peakH);
			final int tipH = 1275 / depth;
			graphics.setColor(15846787);
			final int peakY = y - bandTop - peakH;
			final int midX = right + left >> 1;
			final int halfW = (midX - left) / 3 + 1;
			Screen.fillTriangle(graphics, midX - halfW, peakY + tipH, midX + halfW, peakY + tipH, midX, peakY);
			final int lineH = 1275 / depth;
			graphics.setColor(4868933);
			final int barY = y - sideB;
			graphics.fillRect(left - towerW, barY, right - left + towerW * 2, 2);
			graphics.fillRect(left - towerW, barY - lineH, right - left + towerW * 2, 2);
			final int barY2 = y - 6800 / depth;
			graphics.fillRect(left - towerW, barY2, right - left + towerW * 2, 2);
			final int barY3 = barY2 - lineH;
			graphics.fillRect(left - towerW, barY3, right - left + towerW * 2, 2);
			final int barY4 = y - sideC;
			graphics.fillRect(left - towerW, barY4, right - left + towerW * 2, 2);
			final int barY5 = barY4 - lineH;
			graphics.fillRect(left - towerW, barY5, right - left + towerW * 2, 2);
			final int windowW = 510 / depth;
			final int windowH = 850 / depth;
			final int windowBase = y - bandTop;
			graphics.fillRect(midX - (windowW >> 1) - windowW, windowBase - windowH, windowW, windowH);
			graphics.fillRect(midX + (windowW >> 1), windowBase - windowH, windowW, windowH);
			graphics.fillRect(midX - (windowW >> 1) - windowW - (windowW >> 1) - windowW, windowBase - windowH, windowW, windowH);
			graphics.fillRect(midX + (windowW >> 1) + windowW + (windowW >> 1), windowBase - windowH, windowW, windowH);
			graphics.setColor(9734266);
			graphics.fillRect(left - towerW, barY3 + 2, towerW, lineH - 2);
			graphics.fillRect(right, barY3 + 2, towerW, lineH - 2);
			graphics.fillRect(left - towerW, barY5 + 2, towerW, lineH - 2);
			graphics.fillRect(right, barY5 + 2, towerW, lineH - 2);
			return;
		}
		final int postTopA = 10200 / depth;
		final int railA = 1275 / depth;
		final int postTopB = 10200 / prevDepth;
		final int railB = 1275 / prevDepth;
		graphics.setColor(2706770);
		Screen.fillTrapezoid(graphics, left - railA, left, y - postTopA, prevLeft - railB, prevLeft, prevY - postTopB);
		Screen.fillTrapezoid(graphics, right, right + railA, y - postTopA, prevRight, prevRight + railB, prevY - postTopB);
		graphics.setColor(5411501);
		Screen.fillSkewQuad(graphics, left, y - postTopA - railA, y - postTopA, prevLeft, prevY - postTopB - railB, prevY - postTopB);
		Screen.fillSkewQuad(graphics, right, y - postTopA - railA, y - postTopA, prevRight, prevY - postTopB - railB, prevY - postTopB);
		drawGuardPost(graphics, 0, 0, 2, left, right, y, prevLeft, prevRight, prevY, depth, prevDepth);
	}

	// =====================================================================
	// Fixed-point math
	// =====================================================================

	private static void setFixedShift(final int shift) {
		// Only shifts 0 to 13 are accepted. Constants are kept with 16 fractional bits and shifted
		// down, so π (205887) becomes 3216 at shift 10. fixedDegPerRad is 180 over π in the same
		// format.
		if (shift <= 13 && shift >= 0) {
			RaceLevel.fixedShift = shift;
			RaceLevel.fixedPi = 205887 >> 16 - shift;
			RaceLevel.fixedOne = 1 << shift;
			RaceLevel.atanC1 = -1228 >> 16 - shift;
			RaceLevel.atanC2 = 4866 >> 16 - shift;
			RaceLevel.atanC3 = 13901 >> 16 - shift;
			RaceLevel.atanC4 = 102939 >> 16 - shift;
			for (int i = 0; i < RaceLevel.reciprocals.length; ++i) {
				RaceLevel.scaledReciprocals[i] = RaceLevel.reciprocals[i] >> 16 - shift;
			}
			for (int i = 0; i < RaceLevel.atanCoefs.length; ++i) {
				RaceLevel.scaledAtanCoefs[i] = RaceLevel.atanCoefs[i] >> 16 - shift;
			}
			RaceLevel.fixedMask = RaceLevel.fixedOne - 1;
			fixedDiv(RaceLevel.fixedPi, toFixed(180));
			RaceLevel.fixedDegPerRad = fixedDiv(toFixed(180), RaceLevel.fixedPi);
			return;
		}
	}

	/**
	 * Negative values shift their magnitude, so -3 becomes -3072 at shift 10.
	 */
	private static int toFixed(final int value) {
		if (value < 0) {
			return -(-value << RaceLevel.fixedShift);
		}
		return value << RaceLevel.fixedShift;
	}

	/**
	 * Splits both operands into integer and fraction parts so no partial product overflows: 1.5
	 * (1536) times 2.0 (2048) gives 2048 + 512 * 2 = 3072, or 3.0.
	 */
	private static int fixedMul(int a, int b) {
		if (a != 0 && b != 0) {
			int signA = 0;
			int signB = 0;
			if (a < 0) {
				signA = 1;
				a = -a;
			}
			if (b < 0) {
				signB = 1;
				b = -b;
			}
			int product = (a >> RaceLevel.fixedShift) * (b >> RaceLevel.fixedShift) << RaceLevel.fixedShift;
			product += (a & RaceLevel.fixedMask) * (b >> RaceLevel.fixedShift);
			product += (a >> RaceLevel.fixedShift) * (b & RaceLevel.fixedMask);
			product += (a & RaceLevel.fixedMask) * (b & RaceLevel.fixedMask) >> RaceLevel.fixedShift;
			if ((signA ^ signB) == 0x1) {
				product = -product;
			}
			return product;
		}
		return 0;
	}

	/**
	 * Division by zero logs and returns the largest value with the numerator's sign.
	 */
	private static int fixedDiv(int a, int b) {
		if (a == 0) {
			return 0;
		}
		if (b == 0) {
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println(new StringBuffer().append("x: ").append(a).append(" y: ").append(b).toString());
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			if (a < 0) {
				return -2147483647;
			}
			return Integer.MAX_VALUE;
		}
		int signA = 0;
		int signB = 0;
		if (a < 0) {
			signA = 1;
			a = -a;
		}
		if (b < 0) {
			signB = 1;
			b = -b;
		}
		int shiftA = 0;
		int shiftB = 0;
		// Shifts a up until its top bit reaches bit 30 and strips b's trailing zero bits, then
		// corrects by the net shift. At shift 10, 3.0 / 2.0 shifts a by 19 and b by 11, and (3072
		// << 19) / 1 >> 20 gives 1536, or 1.5.
		while ((a & 1 << 30 - shiftA) == 0x0) {
			++shiftA;
		}
		while ((b & 1 << shiftB) == 0x0) {
			++shiftB;
		}
		final int net = RaceLevel.fixedShift - (shiftA + shiftB);
		final int quotient = (a << shiftA) / (b >> shiftB);
		int result;
		if (net > 0) {
			result = quotient << net;
		}
		else {
			result = quotient >> -net;
		}
		if ((signA ^ signB) == 0x1) {
			result = -result;
		}
		return result;
	}

	/** Newton iteration square root in fixed point. */
	public static int sqrt(final int value) {
		// Starts from (value + 1) / 2 and runs eight Newton steps; 25.0 settles close to 5.0.
		int guess = value + RaceLevel.fixedOne >> 1;
		for (int i = 0; i < 8; ++i) {
			guess = guess + fixedDiv(value, guess) >> 1;
		}
		return guess;
	}

	private static int fixedAsin(int value) {
		int negative = 0;
		if (value < 0) {
			negative = 1;
			value = -value;
		}
		// Odd function: it works on the magnitude and restores the sign at the end. The result is
		// π/2 minus sqrt(1 - x) times a cubic in x.
		final int root = sqrt(RaceLevel.fixedOne - value);
		final int poly = fixedMul(fixedMul(fixedMul(RaceLevel.atanC1, value) + RaceLevel.atanC2, value) - RaceLevel.atanC3, value) + RaceLevel.atanC4;
		int result = RaceLevel.fixedPi / 2 - fixedMul(root, poly);
		if (negative != 0) {
			result = -result;
		}
		return result;
	}

	private static int fixedAtan(final int value) {
		// Uses atan(v) = asin(v / sqrt(1 + v²)).
		return fixedAsin(fixedDiv(value, sqrt(RaceLevel.fixedOne + fixedMul(value, value))));
	}

	private static int fixedMulAngle(final int value) {
		return fixedMul(value, RaceLevel.fixedDegPerRad);
	}

	/** Angle in degrees from the second point to the first, using the lookup table. */
	public static int angleBetween(final int x1, final int y1, final int x2, final int y2) {
		// Returns the direction as 0 or 180 on the vertical axis and 270 or 90 on the horizontal
		// one. Otherwise each component's share of |dx| + |dy| is scaled to 0..19, looked up in
		// the table and offset by quadrant. dx -3 and dy 1 give shares 15 and 5 and read entry
		// 305.
		int qx = 1;
		int qy = 1;
		final int dx = x1 - x2;
		final int dy = y1 - y2;
		if (dx == 0) {
			if (dy >= 0) {
				return 0;
			}
			return 180;
		}
		if (dy == 0) {
			if (dx >= 0) {
				return 270;
			}
			return 90;
		}
		if (dy < 0) {
			qy = 0;
		}
		if (dx < 0) {
			qx = 0;
		}
		final int absX = Math.abs(dx);
		final int absY = Math.abs(dy);
		final int total = absX + absY;
		final int ix = absX * 20 / total;
		final int iy = absY * 20 / total;
		if (qx == 0 && qy != 0) {
			return RaceLevel.angleTable[ix * 20 + iy];
		}
		if (qx == 0) {
			return 90 + RaceLevel.angleTable[iy * 20 + ix];
		}
		if (qy == 0) {
			return 180 + RaceLevel.angleTable[ix * 20 + iy];
		}
		return 270 + RaceLevel.angleTable[iy * 20 + ix];
	}

	private static void initTrig() {
		// The table is built at shift 10. Entry i * 20 + j holds atan((i + 1) / (j + 1)) in
		// degrees, rounded down after adding 5; entry 0 is 45.
		setFixedShift(10);
		RaceLevel.angleTable = new byte[400];
		int idx = 0;
		for (int i = 0; i < 20; ++i) {
			for (int j = 0; j < 20; ++j) {
				final int ratio = fixedAtan((i + 1 << 10) / (j + 1));
				RaceLevel.angleTable[idx] = (byte)(fixedMulAngle(ratio) + 5 >> 10);
				++idx;
			}
		}
	}

	/** Builds a 360-entry sine table scaled by 1024. */
	private static void initSinTable() {
		// Integrates sine and cosine step by step at 57 steps per radian up to 90 degrees, then
		// mirrors the first quarter for 91 to 180 and negates 1 to 179 into 181 to 359.
		RaceLevel.sinValues = new short[360];
		int scaled = 1024 * 57;
		int acc = 0;
		for (int i = 0; i <= 90; ++i) {
			final int step = acc / 57;
			RaceLevel.sinValues[i] = (short)step;
			scaled -= step;
			acc += scaled / 57;
		}
		for (int i = 1; i <= 90; ++i) {
			RaceLevel.sinValues[i + 90] = RaceLevel.sinValues[90 - i];
		}
		for (int i = 1; i < 180; ++i) {
			RaceLevel.sinValues[i + 180] = (short)(-RaceLevel.sinValues[i]);
		}
	}

	public static int sinDegrees(int angle) {
		// Brings the angle into 0..359: 725 becomes 5, -30 becomes 330 and -400 becomes 320.
		if (angle >= 360) {
			angle %= 360;
		}
		else if (angle < 0) {
			if (angle < -360) {
				angle %= 360;
			}
			angle += 360;
		}
		return RaceLevel.sinValues[angle];
	}

	public static int cosDegrees(int angle) {
		// Cosine is read from the sine table 90 degrees on, with the same wrapping.
		angle += 90;
		if (angle >= 360) {
			angle %= 360;
		}
		else if (angle < 0) {
			if (angle < -360) {
				angle %= 360;
			}
			angle += 360;
		}
		return RaceLevel.sinValues[angle];
	}
}
