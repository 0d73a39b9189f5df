import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Each job the game offers, played through its menus and keys on a freshly started game. */
public class JobsTest {
	/**
	 * Typed as keys in a race, WIN ends it won and LOSE ends it failed, as the result screens
	 * checked after each show.
	 */
	private static final String WIN = "26842684";
	private static final String LOSE = "24862486";

	/**
	 * JUnit runs this after every test, failed ones too, so no game started by a test is left
	 * running into the next.
	 */
	@After
	public void tearDown() throws Exception {
		Game.stop();
	}

	private static void back(int screen) throws Exception {
		// The right soft key is Back here; waiting for the screen keeps the next step from acting
		// on the one being left.
		Game.press(Game.SOFT_RIGHT, () -> Game.shows(screen));
	}

	/** From the main menu to the first challenge of the first championship, with the first car, at a difficulty. */
	private static void toFirstRace(int difficultyRow) throws Exception {
		// Row 0 at each step: career, the first championship, the first challenge.
		Game.choose(0, 1);
		Game.choose(0, 2);
		Game.choose(0, 3);
		// The first car is owned from the start, so it leads to difficulty (screen 5), not to the
		// buy prompt (screen 4).
		Game.choose(0, 5);
		Game.race(difficultyRow);
	}

	private static int raceFrames() {
		return RaceLevel.current.elapsedFrames;
	}

	/** The first challenge's race, past its countdown and running. */
	private static void toRunningRace() throws Exception {
		Game.toMainMenu(false);
		toFirstRace(2);
		// Fire skips the countdown.
		Game.tap(Game.fire);
		waitForRaceToRun();
	}

	/** Checks that the race clock stands still, and returns where it stands. */
	private static int raceStandsStill() throws Exception {
		int frames = raceFrames();
		// A running race moves its clock within 300 ms, so an unchanged count proves it stopped.
		Thread.sleep(300);
		assertEquals(frames, raceFrames());
		return frames;
	}

	/** Waits for the race clock to run on. */
	private static void waitForRaceToRun() throws Exception {
		int frames = raceFrames();
		// More than three frames on, so the clock is seen running and not just finishing one step.
		Game.waitUntil(() -> raceFrames() > frames + 3);
	}

	// Boot: the music prompt, the info screens one after the other, the splash, then the main menu.
	@Test
	public void bootsToMainMenu() throws Exception {
		Game.start(false);
		Game.waitFor("ENABLE MUSIC?", "YES", "NO");
		// The prompt opens on NO (row 1), so choosing row 0 turns music on.
		assertEquals(1, Menu.selected);
		Game.choose(0, () -> MainGame.state == MainGame.STATE_BRANDING);
		assertTrue(MainGame.musicEnabled);
		Game.waitFor("RACING GAME", "ALL RIGHTS RESERVED.");
		Game.waitUntil(() -> MainGame.state == MainGame.STATE_SPLASH);
		Game.waitFor("PRESS ANY KEY");
		Game.press(Game.fire, () -> Game.shows(0));
		assertEquals("MAIN MENU\nCAREER\nTIME TRIAL\nRECORDS\nHELP\nOPTIONS\nABOUT\nEXIT\n", Game.screen());
	}

	// Main menu: the cursor wraps both ways, every entry opens its screen and Back returns to the entry.
	@Test
	public void mainMenuNavigation() throws Exception {
		Game.toMainMenu(false);
		Game.tap(Game.up);
		// Up from the first of the seven entries wraps to the last, row 6.
		assertEquals(6, Menu.selected);
		Game.tap(Game.down);
		assertEquals(0, Menu.selected);
		// The screen each entry opens, by row; Back must land on the same entry again.
		int[] screens = { 1, 10, 22, 25, 28, 38, 51 };
		for (int i = 0; i < screens.length; i++) {
			Game.choose(i, screens[i]);
			back(0);
			assertEquals(i, Menu.selected);
		}
		// the hint line tells what an entry is, or why it is locked
		Game.choose(0, 1);
		Game.waitFor("CITY CUP: FOUR EVENTS ON THE DOWNTOWN LOOP.");
		// The second championship is still locked, so Fire on it stays on screen 1.
		Game.tap(Game.right);
		Game.waitFor("LOCKED", "WIN THE PREVIOUS CHAMPIONSHIP TO UNLOCK");
		Game.tap(Game.fire);
		assertTrue(Game.shows(1));
	}

	// Career: championship, challenge, buying a car, difficulty, then the race runs with that choice.
	@Test
	public void careerPathToRace() throws Exception {
		Game.toMainMenu(false);
		Game.choose(0, 1);
		Game.choose(0, 2);
		Game.waitFor("STREET RACE", "RACE FIVE RIVALS OVER 3 LAPS AND FINISH IN THE TARGET PLACE OR BETTER.");
		Game.choose(0, 3);
		Game.waitFor("1000 $", "ROADSTER");
		// The coupe costs all 1000 of the starting money: money becomes 0 and unlockMask goes from
		// 1 to 3, with car 1's bit set.
		Game.choose(1, 4);
		Game.waitFor("BUY THIS CAR?");
		Game.choose(0, 50);
		Game.waitFor("THE COUPE IS NOW IN YOUR");
		assertEquals(0, GameData.careerStats[0]);
		assertEquals(3, GameData.unlockMask);
		Game.press(Game.fire, () -> Game.shows(5));
		Game.waitFor("SELECT DIFFICULTY", "TARGET", "3RD", "400$");
		Game.choose(4, () -> MainGame.state == MainGame.STATE_MENU && MainGame.pendingLoad);
		Game.waitFor("LOADING...");
		// Loading ends only on a key.
		Game.press(Game.fire, () -> !MainGame.loading);
		assertEquals(0, RaceLevel.raceMode);
		assertEquals(0, RaceLevel.difficulty);
		assertEquals(1, RaceLevel.playerCar);
		// The player starts last of six cars, behind the five rivals.
		assertEquals(5, RaceLevel.startPosition);
		assertEquals(6, RaceLevel.current.cars.length);
		// the countdown runs until Fire skips it; then the car drives off
		Game.waitFor("0/3");
		Game.tap(Game.fire);
		int start = RaceLevel.current.player.pathIndex;
		Game.waitUntil(() -> RaceLevel.current.player.pathIndex != start);
		waitForRaceToRun();
	}

	// Every career race mode, in championship order: lost with the lose code, retried, won with the win code.
	@Test
	public void everyModeRaceEnds() throws Exception {
		Game.toMainMenu(false);
		Game.choose(0, 1);
		for (int mode = 0; mode < 8; mode++) {
			// Four events per cup; mode 5, for example, is cup 1, event 1.
			int cup = mode / 4;
			int event = mode % 4;
			// Each new cup has to be picked from the championship list first.
			if (event == 0)
				Game.choose(cup, 2);
			Game.choose(event, 3);
			Game.choose(0, 5);
			Game.race(2);
			assertEquals(mode, RaceLevel.raceMode);
			Game.type(LOSE);
			Game.reach(() -> Game.shows(6));
			Game.result(9, "EVENT FAILED!");
			assertEquals(-1, GameData.slotState[cup][event]);
			Game.waitFor("RACE FAILED", "RETRY");
			Game.race(0);
			Game.type(WIN);
			Game.reach(() -> Game.shows(6));
			Game.result(7, "EVENT COMPLETE!", event == 3 ? "CHAMPIONSHIP" : "");
			assertEquals(2, GameData.slotState[cup][event]);
			// After the last event of the last cup, the congratulations screen (49) comes instead
			// of the challenge list.
			Game.result(mode < 7 ? 2 : 49, "YOU WON THE MEDIUM");
			// A finished championship returns to the list so the next cup can be picked.
			if (event == 3 && mode < 7)
				back(1);
		}
		Game.waitFor("CONGRATULATIONS! YOU");
		Game.press(Game.fire, () -> Game.shows(2));
	}

	// A won race: its result against the target, the prize paid, the bank, and the medal on the event and in Records.
	@Test
	public void resultsPrizeAndMedal() throws Exception {
		Game.toMainMenu(false);
		toFirstRace(0);
		Game.type(WIN);
		Game.reach(() -> Game.shows(6));
		Game.result(7, "TARGET", "1ST", "RESULT", "EVENT COMPLETE!");
		// The starting 1000 plus the 600 prize gives 1,600.
		Game.result(2, "PRIZE MONEY", "600$", "BANK", "1,600$", "YOU WON THE EXPERT");
		assertEquals(1600, GameData.careerStats[0]);
		Game.waitFor("600");
		assertEquals(4, GameData.slotState[0][0]);
		Game.tap(Game.SOFT_RIGHT);
		back(0);
		Game.choose(2, 22);
		Game.choose(0, 23);
		// Medals are counted per level, 0 to 4; this one win is at level 4.
		Game.waitFor("MEDALS\n0\n0\n0\n0\n1\n");
	}

	// The pause menu: the race stands still; resume, options, help, objective, restart and quit.
	@Test
	public void pauseMenu() throws Exception {
		toRunningRace();
		Game.press(Game.SOFT_LEFT, () -> Game.shows(18));
		Game.waitFor("PAUSED", "RESUME", "RESTART RACE", "OPTIONS", "OBJECTIVE", "HELP", "QUIT RACE");
		raceStandsStill();
		Game.choose(0, () -> MainGame.state == MainGame.STATE_MENU);
		waitForRaceToRun();
		Game.press(Game.SOFT_LEFT, () -> Game.shows(18));
		Game.choose(2, 21);
		Game.waitFor("MUSIC: OFF", "VIBRATION: ON");
		back(18);
		Game.choose(3, 52);
		Game.waitFor("RACE FIVE RIVALS OVER 3");
		back(18);
		Game.choose(4, 25);
		back(18);
		Game.choose(1, 19);
		Game.choose(0, () -> MainGame.state == MainGame.STATE_MENU);
		// Restart sets the clock back to zero.
		assertEquals(0, raceFrames());
		assertEquals(1, RaceLevel.current.phase);
		Game.press(Game.SOFT_LEFT, () -> Game.shows(18));
		Game.choose(5, 20);
		Game.choose(0, 2);
		// careerStats[9] counts races played, and a quit race counts.
		assertEquals(1, GameData.careerStats[9]);
	}

	// Time trial: track and car choice, a lap that sets the record and leaves a ghost that races the next time.
	@Test
	public void timeTrialRecordAndGhost() throws Exception {
		Game.toMainMenu(false);
		Game.choose(1, 10);
		Game.choose(1, 12);
		Game.choose(3, 13);
		Game.choose(0, 10);
		Game.waitFor("HARBOUR", "DOCKSIDE");
		Game.choose(2, 14);
		Game.choose(1, 10);
		Game.waitFor("COUPE", "-:--.--");
		Game.race(0);
		assertEquals(8, RaceLevel.raceMode);
		assertEquals(3, RaceLevel.track);
		assertEquals(1, RaceLevel.playerCar);
		// No ghost exists before the first lap record.
		assertNull(RaceLevel.getReplayData());
		Game.waitUntil(() -> RaceLevel.current.player.lap == 2, 120000);
		int lap = RaceLevel.recordTimeMs;
		assertTrue(lap > 0);
		Game.press(Game.SOFT_LEFT, () -> Game.shows(18));
		Game.choose(1, 8);
		Game.result(10, "NEW LAP RECORD!", RaceLevel.formatTime(lap, true, false));
		assertEquals(lap, GameData.bestLapTimes[3]);
		assertEquals(1, GameData.bestLapCars[3]);
		assertEquals(3, GameData.recordIndex);
		assertNotNull(GameData.recordData);
		// the ghost drives the saved lap beside the car; a lap slower than the best one is no record
		byte[] ghost = GameData.recordData;
		// 1000 ms (0:01.00) is unbeatable, so the next lap is no record and the saved ghost must
		// stay.
		GameData.bestLapTimes[3] = 1000;
		Game.race(0);
		// The very array saved with the record, not a copy.
		assertSame(ghost, RaceLevel.getReplayData());
		Game.waitUntil(() -> RaceLevel.current.replayCar != null, 30000);
		int x = RaceLevel.current.replayCar.worldX;
		Game.waitUntil(() -> RaceLevel.current.replayCar.worldX != x);
		Game.waitUntil(() -> RaceLevel.current.player.lap == 2, 120000);
		Game.press(Game.SOFT_LEFT, () -> Game.shows(18));
		Game.choose(1, 8);
		Game.result(10, "TARGET", "0:01.00");
		assertEquals(1000, GameData.bestLapTimes[3]);
		assertSame(ghost, GameData.recordData);
	}

	// Records: medals by level, the statistics, and the extras packs when the jad enables them.
	@Test
	public void extras() throws Exception {
		Game.toMainMenu(false, "glu-unlock-features: 1");
		GameData.slotState[0][0] = 4;
		GameData.slotState[0][1] = 4;
		GameData.slotState[1][0] = 1;
		GameData.careerStats[9] = 7;
		GameData.careerStats[1] = 3;
		Game.choose(2, 22);
		Game.waitFor("MEDALS", "STATISTICS", "EXTRAS");
		Game.choose(0, 23);
		// Two events at level 4 and one at level 1 give 0, 1, 0, 0, 2.
		Game.waitFor("MEDALS\n0\n1\n0\n0\n2\n");
		back(22);
		Game.choose(1, 24);
		Game.waitFor("PLAYED", "\n7\n", "RACES WON\n3\n");
		back(22);
		Game.choose(2, 39);
		Game.waitFor("BONUS PACK 1", "BONUS PACK 2", "BONUS PACK 3");
		Game.choose(1, 40);
		Game.waitFor("BONUS PACK 2", "THIS CONTENT IS", "UNLOCKED.");
	}

	// Help: how to play, the tips and the controls with the keys that do each.
	@Test
	public void helpPages() throws Exception {
		Game.toMainMenu(false);
		Game.choose(3, 25);
		Game.choose(0, 27);
		Game.waitFor("WIN EVENTS TO EARN");
		back(25);
		Game.choose(1, 54);
		Game.waitFor("SLIDE INTO A CORNER TO", "BUY A FASTER CAR WHEN");
		back(25);
		Game.choose(2, 26);
		Game.waitFor("STEER", "BRAKE", "SLIDE", "4\n", "6\n", "8\n", "1 / 7\n");
		// held down, the table scrolls to its last row
		MainGame.instance.keyPressed(Game.down);
		Game.waitFor("3 / 9\n");
		MainGame.instance.keyReleased(Game.down);
	}

	// Options: music and vibration switch and are kept; reset game wipes the progress, also after a restart.
	@Test
	public void options() throws Exception {
		Game.toMainMenu(false);
		GameData.careerStats[0] = 4321;
		GameData.unlockMask = 3;
		// Stored before the reset, so the restart below shows whether the reset also wiped the
		// stored records.
		GameData.store();
		Game.choose(4, 28);
		Game.waitFor("MUSIC: OFF", "VIBRATION: ON", "RESET GAME");
		Game.choose(0, () -> MainGame.musicEnabled);
		Game.waitFor("MUSIC: ON");
		Game.choose(1, () -> !MainGame.soundEnabled);
		Game.waitFor("VIBRATION: OFF");
		back(0);
		Game.choose(4, 28);
		Game.choose(2, 29);
		// The reset gives back the starting 1000 and only the first car (mask 1).
		Game.choose(0, 0);
		assertEquals(1000, GameData.careerStats[0]);
		assertEquals(1, GameData.unlockMask);
		// A restart on the same records: the money stays reset, and the vibration choice, held in
		// soundEnabled, is kept.
		Game.toMainMenu(true);
		assertEquals(1000, GameData.careerStats[0]);
		assertFalse(MainGame.soundEnabled);
	}

	// About: the version the jad gives.
	@Test
	public void about() throws Exception {
		Game.toMainMenu(false);
		Game.choose(5, 38);
		Game.waitFor("ABOUT", "VERSION 1.2.3");
	}

	// Exit: No returns to the menu, Yes ends the game.
	@Test
	public void exit() throws Exception {
		Game.toMainMenu(false);
		Game.choose(6, 51);
		Game.waitFor("QUIT GAME?");
		// Row 1 is No.
		Game.choose(1, 0);
		Game.choose(6, 51);
		Game.choose(0, () -> !MainGame.running);
		assertTrue(Game.loopEnded());
	}

	// Upsell: the extra main menu entry the jad asks for, its page, No back to the menu, Yes opens the URL and ends.
	@Test
	public void upsell() throws Exception {
		// The jad property adds MORE GAMES to the main menu at row 3.
		Game.toMainMenu(false, "ms-upSell: 2");
		Game.waitFor("MORE GAMES");
		Game.choose(3, 47);
		Game.waitFor("GET MORE GAMES AT", "HTTP://LOCALHOST/UPSE");
		Game.choose(0, 48);
		Game.waitFor("EXIT AND OPEN THE", "BROWSER?");
		Game.choose(1, 0);
		Game.choose(3, 47);
		Game.choose(0, 48);
		Game.choose(0, () -> !MainGame.running);
		assertEquals("http://localhost/upsell", Game.url);
		assertTrue(Game.loopEnded());
	}

	// A bought car, a won event, the vibration setting and menu places survive a restart on the same records.
	@Test
	public void progressSurvivesRestart() throws Exception {
		Game.toMainMenu(false);
		Game.choose(0, 1);
		Game.choose(0, 2);
		Game.choose(0, 3);
		Game.choose(1, 4);
		Game.choose(0, 50);
		Game.press(Game.fire, () -> Game.shows(5));
		Game.race(2);
		Game.type(WIN);
		Game.reach(() -> Game.shows(6));
		Game.result(7, "EVENT COMPLETE!");
		Game.result(2, "BANK");
		back(1);
		back(0);
		Game.choose(4, 28);
		Game.choose(1, () -> !MainGame.soundEnabled);
		back(0);
		Game.toMainMenu(true);
		// 1000 less the coupe's 1000, plus the 400 prize for the race.
		assertEquals(400, GameData.careerStats[0]);
		assertEquals(3, GameData.unlockMask);
		assertEquals(2, GameData.slotState[0][0]);
		assertFalse(MainGame.soundEnabled);
		Game.choose(0, 1);
		Game.choose(0, 2);
		Game.waitFor("400");
		Game.choose(0, 3);
		// The car list reopens on the coupe, row 1.
		assertEquals(1, Menu.selected);
		Game.waitFor("COUPE");
	}

	// An interruption stops the game; on return it waits for a key, then the race goes on.
	@Test
	public void interruptionPausesAndResumes() throws Exception {
		toRunningRace();
		// Showing another screen hides the game's canvas, which suspends it.
		MainGame.display.setCurrent(new Form("Call"));
		Game.waitUntil(() -> MainGame.suspended);
		int frames = raceStandsStill();
		MainGame.display.setCurrent(MainGame.instance);
		// On return the game waits on a message with the clock unchanged until a key is pressed.
		Game.waitUntil(() -> !MainGame.suspended && MainGame.state == MainGame.STATE_MESSAGE);
		Game.waitFor("PRESS ANY KEY");
		assertEquals(frames, raceFrames());
		Game.press(Game.fire, () -> MainGame.state == MainGame.STATE_MENU);
		waitForRaceToRun();
	}
}
