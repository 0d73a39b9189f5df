/**
 * Game tables, saved progress and the career rules.
 *
 * A championship ("slot") is a row of challenges held at one location; a challenge is one race
 * mode on one track with a target for each level 0..4 (4 = hardest). The best level won in a
 * challenge is its medal (coin 0..4, -1 = not won yet).
 */
final class GameData {
	/** Columns of a challenge row in {@link #slots}. */
	private static final int TITLE = 0;
	private static final int TEXT = 1;
	private static final int MODE = 2;
	private static final int LOCATION = 3;
	private static final int TRACK = 4;
	/** Targets for the levels 0..4 follow from here, in the unit of the race mode. */
	private static final int TARGET = 5;
	/** Time limit of the modes that have a target besides it (gates, score attack, overtake). */
	private static final int LIMIT = 10;

	/**
	 * Championships and their challenges: title, description, race mode, location, track,
	 * targets for levels 0..4 (place, points, milliseconds or overtakes), time limit in ms.
	 */
	static final int[][][] slots = {
			{ { 81, 89, 0, 0, 0, 5, 4, 3, 2, 1, 0 },
				{ 82, 90, 1, 0, 0, 20, 40, 70, 100, 140, 30000 },
				{ 83, 91, 2, 0, 0, 25000, 20000, 16000, 13000, 10000, 0 },
				{ 84, 92, 3, 0, 0, 100, 200, 350, 500, 700, 45000 } },
			{ { 85, 93, 4, 1, 1, 1, 1, 1, 1, 1, 0 },
				{ 86, 94, 5, 1, 1, 30000, 26000, 23000, 20000, 18000, 0 },
				{ 87, 95, 6, 1, 1, 25000, 21000, 18000, 16000, 14000, 0 },
				{ 88, 96, 7, 1, 1, 2, 3, 4, 5, 6, 60000 } } };
	/** Description of each championship. */
	private static final int[] cupTexts = { 79, 80 };
	/** AI car types of each championship; the duel rival is the last one. */
	static final int[][] stageSlots = { { 0, 1, 2 }, { 1, 2, 3 } };

	/** Tracks of each location. */
	static final byte[][] tileMap = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 } };
	/** Text ids: location names, track names. */
	static final int[] nameIndex = { 166, 167, 168, 169, 170 };
	static final int[] trackNameIds = { 10, 11, 12, 13, 14 };

	/** Car types, their names, prices and handling tables. */
	static final int[] carIds = { 0, 1, 2, 3 };
	static final int[] carNameIds = { 128, 129, 130, 131 };
	static final int[] carPrices = { 0, 1000, 3000, 6000 };
	/** Top speed as shown on the HUD. */
	static final int[] speeds = { 170, 195, 220, 250 };
	/** Acceleration: about top / power seconds to 90 % of the top speed. */
	static final int[] powers = { 45, 55, 70, 85 };
	/** Grip and steering, also the brakes (0..10). */
	static final int[] handlings = { 5, 6, 7, 8 };
	/** Gear ratios. */
	static final int[][] speedTables = { { 60, 40, 28, 20, 16 }, { 60, 40, 28, 20, 16 }, { 60, 40, 28, 20, 16 },
			{ 60, 40, 28, 20, 16 } };

	/** Money at the start of a new game. */
	private static final int START_MONEY = 1000;
	/** Statistics rows (labels 172..180) and the entry of {@link #careerStats} each one shows. */
	private static final int[] statSlots = { 9, 1, 17, 2, 3, 4, 5, 6, 7 };

	// Saved progress (MainGame.saveRecord); every length is part of the record.
	/** Best level won per challenge, -1 = not won. */
	static final int[][] slotState = new int[2][4];
	/** Prize of the best level won per challenge. */
	static final int[][] slotValues = new int[2][4];
	/** Bit i set: car i is in the garage. */
	static int unlockMask;
	/**
	 * [0] money, [1] races won, [2] prize money won, [3] top speed, [4] distance (miles x 1024),
	 * [5] longest slide (m x 1024), [6] clean races, [7] overtakes, [9] races played, [17] total score.
	 */
	static final int[] careerStats = new int[18];
	/** Kept in the saved record; the game keeps nothing in them. */
	static final int[] stats = new int[0];
	static final int[] costs = new int[0];
	static final int[] bonuses = new int[0];
	/** Time trial: location and track index chosen. */
	static byte selectedRow;
	static byte selectedCol;
	/** Best lap per track in ms (-1 = none), and the car it was driven with. */
	static final int[] bestLapTimes = new int[5];
	static final int[] bestLapCars = new int[5];
	/** Ghost of the best lap: car, sample interval, then x, y per sample; null = none. */
	static byte[] recordData;
	/** Track of the ghost, -1 = none. */
	static byte recordIndex;
	static boolean recordFlag;
	static String recordName;

	// Current career race.
	static int selectedSlot;
	static int selectedRace;
	static boolean started;
	private static boolean raceWon;
	private static int resultText;
	private static int secondResultText;
	/** Values of the statistics rows, one per row of {@link #buildRows}. */
	static String[] entryNames;

	/** Sets the default progress, before the saved records are read over it. */
	static void load() {
		reset();
	}

	/** Starts a new game. */
	static void reset() {
		// slotState and slotValues are fixed at 2 x 4 and must keep the shape of slots, or this
		// loop goes out of bounds.
		for (int c = 0; c < slots.length; c++) {
			for (int j = 0; j < slots[c].length; j++) {
				slotState[c][j] = -1;
				slotValues[c][j] = 0;
			}
		}
		unlockMask = 1;
		for (int i = 0; i < careerStats.length; i++)
			careerStats[i] = 0;
		careerStats[0] = START_MONEY;
		selectedRow = 0;
		selectedCol = 0;
		for (int i = 0; i < bestLapTimes.length; i++) {
			bestLapTimes[i] = -1;
			bestLapCars[i] = 0;
		}
		recordData = null;
		recordIndex = -1;
		recordFlag = false;
		recordName = "";
	}

	/** Saves the progress. */
	static void store() {
		MainGame.saveRecord(MainGame.RMS_SETTINGS);
	}

	/** Career race: challenge of a championship at a level, with a car. */
	static void setupRace(int champ, int challenge, int level, int car) {
		int[] row = slots[champ][challenge];
		int mode = row[MODE];
		// Level must be 0..4: level 5 would read the time limit column as a target, and anything
		// higher runs past the row.
		int target = row[TARGET + level];
		selectedSlot = champ;
		selectedRace = challenge;
		started = true;
		RaceLevel.track = row[TRACK];
		RaceLevel.bgIndex = row[LOCATION];
		RaceLevel.raceMode = mode;
		RaceLevel.difficulty = level;
		RaceLevel.playerCar = car;
		RaceLevel.setReplayData(null);
		RaceLevel.raceTimeMs = 0;
		// The row's target means something different per mode. Championship 0, challenge 0, level
		// 2 gives start position 3, so finishing 3rd or better wins. Challenge 2 at level 4 gives
		// a 10000 ms time limit. Championship 1, challenge 3 at level 0 gives 2 overtakes within
		// the 60000 ms limit column.
		RaceLevel.startPosition = mode == 0 || mode == 4 ? target : 0;
		RaceLevel.targetScore = mode == 1 || mode == 3 ? target : 0;
		RaceLevel.opponentCount = mode == 7 ? target : 0;
		// Modes whose target is a time use it as the limit; every other mode takes the row's LIMIT
		// column, which is 0 for modes 0 and 4.
		RaceLevel.timeLimitMs = mode == 2 || mode == 5 || mode == 6 ? target : row[LIMIT];
	}

	/** Time trial on a track with a car, against the saved ghost when it belongs to the track. */
	static void setupRace(int car, int location, int track, boolean useGhost, boolean flag) {
		RaceLevel.track = track;
		RaceLevel.bgIndex = location;
		RaceLevel.raceMode = 8;
		RaceLevel.difficulty = 0;
		RaceLevel.playerCar = car;
		// A ghost shorter than 10 bytes is dropped, and so is any ghost when useGhost is false.
		RaceLevel.setReplayData(useGhost && recordData != null && recordData.length >= 10 ? recordData : null);
		// Passes the best lap of the track, -1 when it has none.
		RaceLevel.raceTimeMs = bestLapTimes[track];
		RaceLevel.startPosition = 0;
		RaceLevel.targetScore = 0;
		RaceLevel.opponentCount = 0;
		RaceLevel.timeLimitMs = 0;
	}

	/** Books a finished career race: score, statistics and, when won, the prize and the medal. */
	static void addScore(int score) {
		int c = selectedSlot;
		int j = selectedRace;
		int level = RaceLevel.difficulty;
		int mode = slots[c][j][MODE];
		raceWon = !RaceLevel.raceFailed;
		// Modes other than 0, 4 and 1 are decided by the race's failure flag alone.
		if (mode == 0 || mode == 4)
			raceWon = raceWon && RaceLevel.finalPosition <= RaceLevel.startPosition;
		else if (mode == 1)
			raceWon = raceWon && RaceLevel.finalScore >= RaceLevel.targetScore;
		// Score and the statistics are booked for lost races too; only the prize and the medal
		// need a win.
		careerStats[17] += score;
		careerStats[3] = Math.max(careerStats[3], RaceLevel.topSpeed);
		careerStats[4] += RaceLevel.totalMiles;
		careerStats[5] = Math.max(careerStats[5], RaceLevel.longestSlide);
		if (RaceLevel.cleanRun)
			careerStats[6]++;
		careerStats[7] += RaceLevel.finalOvertakes;
		resultText = raceWon ? 194 : 195;
		secondResultText = -1;
		if (raceWon) {
			// Taken before the medal is booked, so message 196 shows only on the win that
			// completes the championship, not on later wins there.
			boolean open = challengesLeft(c) > 0;
			// Example: championship 1 at level 4 pays 100 * 2 * 6 = 1200.
			int prize = getPrize(c, level);
			careerStats[0] += prize;
			careerStats[1]++;
			careerStats[2] += prize;
			// The medal only ever rises. A lower-level win still pays its prize but keeps the old
			// medal and its value. Since -1 < 0, a first win is always booked.
			if (level > slotState[c][j]) {
				slotState[c][j] = level;
				slotValues[c][j] = prize;
			}
			if (open && challengesLeft(c) == 0)
				secondResultText = 196;
		}
	}

	static boolean isRaceWon() {
		return raceWon;
	}

	/**
	 * Result screen values: target, result, message, second message or -1; in the mode's unit for
	 * a career race, in ms (old record, best lap of this run) for the time trial.
	 */
	static int[] getMenuItems(boolean timeTrial) {
		if (timeTrial) {
			int best = bestLapTimes[RaceLevel.track];
			int lap = RaceLevel.recordTimeMs;
			int text;
			// A lap of -1 means no lap was done. Text 197 shows a new record when the track had
			// none or the lap is positive and shorter. Text 198 shows when the record was not
			// beaten, and 200 when there is still none.
			if (lap != -1 && (best == -1 || lap > 0 && lap < best))
				text = 197;
			else
				text = best == -1 ? 200 : 198;
			return new int[] { best, lap, text, -1 };
		}
		switch (slots[selectedSlot][selectedRace][MODE]) {
		case 0:
		case 4:
			return new int[] { RaceLevel.startPosition, RaceLevel.finalPosition, resultText, secondResultText };
		case 1:
		case 3:
			return new int[] { RaceLevel.targetScore, RaceLevel.finalScore, resultText, secondResultText };
		case 7:
			return new int[] { RaceLevel.opponentCount, RaceLevel.finalOvertakes, resultText, secondResultText };
		default:
			return new int[] { RaceLevel.timeLimitMs, RaceLevel.finalTimeMs, resultText, secondResultText };
		}
	}

	/** Championship cards: description, challenges left to win, location. */
	static int[][] getRowItems() {
		int[][] rows = new int[slots.length][];
		for (int c = 0; c < slots.length; c++)
			rows[c] = new int[] { cupTexts[c], challengesLeft(c), slots[c][0][LOCATION] };
		return rows;
	}

	/** A championship opens when the one before it is complete. */
	static boolean[] getRowFlags() {
		boolean[] open = new boolean[slots.length];
		for (int c = 0; c < slots.length; c++)
			open[c] = c == 0 || challengesLeft(c - 1) == 0;
		return open;
	}

	/** Challenge cards: description, title, medal or -1, unused, icon (the race mode). */
	static int[][] getRowsFor(int c) {
		int[][] rows = new int[slots[c].length][];
		for (int j = 0; j < slots[c].length; j++) {
			int[] row = slots[c][j];
			rows[j] = new int[] { row[TEXT], row[TITLE], slotState[c][j], 0, row[MODE] };
		}
		return rows;
	}

	/** A challenge opens when the one before it is won. */
	static boolean[] getFlags(int c) {
		boolean[] open = new boolean[slots[c].length];
		for (int j = 0; j < open.length; j++)
			open[j] = j == 0 || slotState[c][j - 1] >= 0;
		return open;
	}

	/**
	 * One row per car: id, stat bars (top speed, acceleration, handling, brakes) at [1], [2], [3],
	 * [4], icon at [11], and -1 at [12] when owned, otherwise the price.
	 */
	static int[][] getOptionRows() {
		int[][] rows = new int[carIds.length][13];
		for (int i = 0; i < carIds.length; i++) {
			int[] row = rows[i];
			row[0] = carIds[i];
			// Example: top speed 170 gives bar (170 - 100) / 20 = 3, and 250 gives 7. Speeds under
			// 100 would go negative without the clamp.
			row[1] = Math.max(0, Math.min(10, (speeds[i] - 100) / 20));
			// Example: power 85 gives bar 8.
			row[2] = Math.min(10, powers[i] / 10);
			row[3] = handlings[i];
			row[4] = handlings[i];
			row[11] = carIds[i];
			// Bit i of unlockMask; reset sets bit 0, so car 0 is always owned in a new game.
			row[12] = (unlockMask & 1 << i) != 0 ? -1 : carPrices[i];
		}
		return rows;
	}

	/** A car can be chosen when owned or when the money buys it. */
	static boolean[] getOptionFlags() {
		boolean[] flags = new boolean[carIds.length];
		for (int i = 0; i < carIds.length; i++)
			flags[i] = (unlockMask & 1 << i) != 0 || careerStats[0] >= carPrices[i];
		return flags;
	}

	/** Text 49 + this: 1 = not won yet, 2..6 = best level 0..4 won. */
	static int getStarCount(int c, int j) {
		// Example: medal -1 gives 1, medal 4 gives 6.
		return slotState[c][j] + 2;
	}

	/** Target of a challenge at a level. */
	static int getCellValue(int c, int j, int level) {
		return slots[c][j][TARGET + level];
	}

	/** Prize money for winning a challenge of a championship at a level. */
	static int getPrize(int c, int level) {
		// Example: championship 0 at level 0 pays 100 * 1 * 2 = 200.
		return 100 * (c + 1) * (level + 2);
	}

	/** A target or result of a challenge in its mode's unit. */
	static String getRecordText(int c, int j, int v) {
		switch (slots[c][j][MODE]) {
		case 0:
		case 4:
			return Menu.ordinal(v);
		case 1:
		case 3:
			return new StringBuffer().append(v).append(MainGame.texts[193]).toString();
		case 7:
			return String.valueOf(v);
		default:
			// A value of 0 or less shows as dashes, so a missing time never prints as zero.
			return v > 0 ? RaceLevel.formatTime(v, true, false) : "-:--.--";
		}
	}

	/** Number of challenges whose best level won is the given one. */
	static int countMedals(int tier) {
		int count = 0;
		// countMedals(-1) counts the challenges not won yet.
		for (int c = 0; c < slots.length; c++)
			for (int j = 0; j < slots[c].length; j++)
				if (slotState[c][j] == tier)
					count++;
		return count;
	}

	/** Challenges of a championship not won yet; 0 = championship complete. */
	static int challengesLeft(int c) {
		int left = 0;
		for (int j = 0; j < slots[c].length; j++)
			if (slotState[c][j] < 0)
				left++;
		return left;
	}

	/** Text of the current challenge's objective. */
	static int objectiveText() {
		return slots[selectedSlot][selectedRace][TEXT];
	}

	/** Statistics rows (labels) for the values, with their texts in {@link #entryNames}. */
	static int[][] buildRows(int[] values) {
		int[][] rows = new int[statSlots.length][];
		entryNames = new String[statSlots.length];
		for (int i = 0; i < statSlots.length; i++) {
			int slot = statSlots[i];
			// The label follows the row position, while the value follows statSlots. Row 0 (label
			// 172) shows entry 9, races played.
			rows[i] = new int[] { 172 + i };
			// Entry 2 is prize money and gets the unit text 192; entries 4 and 5 are distances in
			// units of 1/1024.
			if (slot == 2)
				entryNames[i] = new StringBuffer().append(values[slot]).append(" ").append(MainGame.texts[192]).toString();
			else if (slot == 4 || slot == 5)
				entryNames[i] = RaceLevel.formatDistance(values[slot]);
			else
				entryNames[i] = String.valueOf(values[slot]);
		}
		return rows;
	}
}
