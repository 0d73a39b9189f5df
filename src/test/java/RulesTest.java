import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules and readers the jobs rest on, called on a started game whose loop is stopped. */
public class RulesTest {
	@Before
	public void setUp() throws Exception {
		// The loop is stopped so that only the calls in each test change the game's state.
		Game.start(false);
		Game.stop();
		GameData.reset();
	}

	@After
	public void tearDown() throws Exception {
		Game.stop();
	}

	/** Books a finished career race as the race leaves it. */
	private static void finish(int cup, int event, int level, boolean won, int place, int score) {
		// Only setupRace and addScore are called; the RaceLevel fields are set here as a finished
		// race would leave them.
		GameData.setupRace(cup, event, level, 0);
		RaceLevel.raceFailed = !won;
		RaceLevel.finalPosition = place;
		RaceLevel.finalScore = score;
		GameData.addScore(score);
	}

	// Buying: a car dearer than the money can't be chosen; No keeps the money; Yes pays and owns it.
	@Test
	public void carPurchaseNeedsEnoughMoney() throws Exception {
		Game.toMainMenu(false);
		// 2999 is enough for the coupe but not for the car two rows below it.
		GameData.careerStats[0] = 2999;
		Game.choose(0, 1);
		Game.choose(0, 2);
		Game.choose(0, 3);
		Game.tap(Game.down);
		Game.tap(Game.down);
		Game.tap(Game.fire);
		// Fire on the dearer car does nothing, so the screen stays on the car list.
		Thread.sleep(300);
		assertTrue(Game.shows(3));
		Game.choose(1, 4);
		// No returns to the car list and takes no money.
		Game.choose(1, 3);
		assertEquals(2999, GameData.careerStats[0]);
		assertEquals(1, GameData.unlockMask);
		Game.choose(1, 4);
		Game.choose(0, 50);
		assertEquals(1999, GameData.careerStats[0]);
		assertEquals(3, GameData.unlockMask);
		assertArrayEquals(new boolean[] { true, true, false, false }, GameData.getOptionFlags());
	}

	// Unlocking: a challenge opens when the one before is won, a championship when the one before is complete.
	@Test
	public void challengeAndChampionshipUnlocking() {
		assertArrayEquals(new boolean[] { true, false }, GameData.getRowFlags());
		assertArrayEquals(new boolean[] { true, false, false, false }, GameData.getFlags(0));
		finish(0, 0, 2, false, 6, 0);
		assertFalse(GameData.isRaceWon());
		assertArrayEquals(new boolean[] { true, false, false, false }, GameData.getFlags(0));
		// a place behind the target fails even when the race was finished
		finish(0, 0, 4, true, 2, 0);
		assertFalse(GameData.isRaceWon());
		finish(0, 0, 2, true, 3, 0);
		assertTrue(GameData.isRaceWon());
		assertArrayEquals(new boolean[] { true, true, false, false }, GameData.getFlags(0));
		// points short of the target fail the gate run
		finish(0, 1, 0, true, 1, 19);
		assertFalse(GameData.isRaceWon());
		finish(0, 1, 0, true, 1, 20);
		finish(0, 2, 0, true, 1, 0);
		assertArrayEquals(new boolean[] { true, false }, GameData.getRowFlags());
		assertEquals(-1, GameData.getMenuItems(false)[3]);
		finish(0, 3, 0, true, 1, 0);
		assertEquals(196, GameData.getMenuItems(false)[3]);
		assertArrayEquals(new boolean[] { true, true }, GameData.getRowFlags());
		assertArrayEquals(new boolean[] { true, false, false, false }, GameData.getFlags(1));
	}

	// Records: a medal only ever improves though every win pays; a lap is a record only when it beats the best.
	@Test
	public void recordImprovement() {
		// Wins at level 3, then at level 1: the medal stays at 3 and the slot keeps 500, but both
		// prizes are paid, 1000 + 500 + 300 = 1800, and both count as wins.
		finish(0, 0, 3, true, 1, 0);
		finish(0, 0, 1, true, 1, 0);
		assertEquals(3, GameData.slotState[0][0]);
		assertEquals(500, GameData.slotValues[0][0]);
		assertEquals(1000 + 500 + 300, GameData.careerStats[0]);
		assertEquals(2, GameData.careerStats[1]);
		assertEquals(1, GameData.countMedals(3));
		RaceLevel.track = 2;
		RaceLevel.recordTimeMs = 23000;
		assertEquals(197, GameData.getMenuItems(true)[2]);
		GameData.bestLapTimes[2] = 20000;
		// A best lap faster than the time gives both times and a different third item.
		assertArrayEquals(new int[] { 20000, 23000, 198, -1 }, GameData.getMenuItems(true));
		GameData.bestLapTimes[2] = 25000;
		assertEquals(197, GameData.getMenuItems(true)[2]);
		RaceLevel.recordTimeMs = -1;
		// With no lap time (-1), the third item is the same as when a best lap beats the time.
		assertEquals(198, GameData.getMenuItems(true)[2]);
		RaceLevel.track = 3;
		assertEquals(200, GameData.getMenuItems(true)[2]);
		// the time trial races the saved ghost only on its own track, against the best lap there
		GameData.recordData = new byte[] { 1, 5, 0, 0, 0, 1, 0, 0, 0, 2 };
		GameData.setupRace(1, 2, 2, true, false);
		assertSame(GameData.recordData, RaceLevel.getReplayData());
		// The race takes the track's best lap as its time, or -1 where none is set.
		assertEquals(25000, RaceLevel.raceTimeMs);
		GameData.setupRace(1, 3, 3, false, false);
		assertNull(RaceLevel.getReplayData());
		assertEquals(-1, RaceLevel.raceTimeMs);
	}

	// Saving: every saved value reads back as it was; an emptied record leaves the new-game values.
	@Test
	public void saveLoadRoundTrip() throws Exception {
		// Both methods are private to MainGame, so they are reached through reflection.
		Method load = MainGame.class.getDeclaredMethod("loadRecord", int.class);
		Method delete = MainGame.class.getDeclaredMethod("deleteRecord", int.class);
		load.setAccessible(true);
		delete.setAccessible(true);
		GameData.slotState[1][2] = 3;
		GameData.slotValues[1][2] = 800;
		GameData.unlockMask = 5;
		for (int i = 0; i < GameData.careerStats.length; i++)
			GameData.careerStats[i] = i * 1001;
		GameData.selectedRow = 4;
		GameData.bestLapTimes[4] = 45000;
		GameData.bestLapCars[4] = 2;
		GameData.recordData = new byte[] { 2, 5, 1, 2, 3, 4, 5, 6, 7, 8 };
		GameData.recordIndex = 4;
		GameData.recordName = "ACE";
		MainGame.soundEnabled = false;
		Menu.lastSelected[3] = 2;
		for (int record = 0; record < 3; record++)
			assertTrue(MainGame.saveRecord(record));
		// Copied so the comparison does not depend on whether reset reuses the array.
		int[] careerStats = GameData.careerStats.clone();
		GameData.reset();
		MainGame.soundEnabled = true;
		Menu.init();
		for (int record = 0; record < 3; record++)
			load.invoke(null, record);
		assertEquals(3, GameData.slotState[1][2]);
		// A value never saved reads back as -1, as in a new game.
		assertEquals(-1, GameData.slotState[0][0]);
		assertEquals(800, GameData.slotValues[1][2]);
		assertEquals(5, GameData.unlockMask);
		assertArrayEquals(careerStats, GameData.careerStats);
		assertEquals(4, GameData.selectedRow);
		assertEquals(45000, GameData.bestLapTimes[4]);
		assertEquals(-1, GameData.bestLapTimes[0]);
		assertEquals(2, GameData.bestLapCars[4]);
		assertArrayEquals(new byte[] { 2, 5, 1, 2, 3, 4, 5, 6, 7, 8 }, GameData.recordData);
		assertEquals(4, GameData.recordIndex);
		assertEquals("ACE", GameData.recordName);
		assertFalse(MainGame.soundEnabled);
		assertEquals(2, Menu.lastSelected[3]);
		// With records 1 and 2 deleted, money and the ghost come back as in a new game, so those
		// two records hold them.
		delete.invoke(null, 1);
		delete.invoke(null, 2);
		GameData.reset();
		load.invoke(null, 1);
		load.invoke(null, 2);
		assertEquals(1000, GameData.careerStats[0]);
		assertNull(GameData.recordData);
		assertEquals(-1, GameData.recordIndex);
	}

	// Packs and sprites: entries of the current pack, files beside it, frames, sequences, frame data,
	// palettes, scaled drawing; a missing resource gives null or an exception the callers expect.
	@Test
	public void packAndSpriteReaders() throws Exception {
		MainGame.loadResourceFile("/res_1.pak");
		byte[] level = MainGame.readResource("L3");
		assertNotNull(level);
		assertTrue(level.length > 3);
		Animation gate = new Animation("gate");
		assertEquals(2, gate.frames.length);
		assertEquals(4, gate.getWidth());
		assertEquals(24, gate.getHeight());
		assertArrayEquals(new byte[][] { { 0 }, { 1 } }, gate.sequences);
		assertNull(gate.getFrameData(0));
		assertArrayEquals(new byte[] { 2, 2, 40, 6 }, new Animation("revmeter").getFrameData(0));
		// beside the pack, at the JAR root
		assertEquals(2, new Animation("countdown_strip").frameCount());
		assertNull(MainGame.readResource("tips.png"));
		MainGame.loadResourceFile("/res_0.pak");
		PixelImage[] icons = Animation.loadFrames("car_icons");
		assertEquals(4, icons.length);
		assertEquals(48, icons[3].width);
		byte[] coin = MainGame.readResource("coin_0.png");
		PixelImage gold = new PixelImage(coin);
		// Replacing the palette chunk changes the colours but not the size.
		PixelImage recoloured = new PixelImage(MainGame.replaceChunk(coin, MainGame.readResource("coin_1.plte")));
		assertEquals((short) 0xFA63, gold.pixels[0]);
		assertEquals((short) 0xFAAB, recoloured.pixels[0]);
		assertEquals(gold.width, recoloured.width);
		// a mirrored 200 by 200 image (red, blue above; green below) drawn at half size
		BufferedImage quarters = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				quarters.setRGB(x, y, y >= 100 ? 0x00FF00 : x < 100 ? 0xFF0000 : 0x0000FF);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(quarters, "png", png);
		PixelImage mirrored = new PixelImage(new PixelImage(png.toByteArray()), Sprite.TRANS_MIRROR);
		mirrored.allocateScaleBuffer();
		// At 512 a 200-pixel image draws 100 pixels wide, so 512 is half size.
		mirrored.setScale(512);
		Image shown = Image.createImage(100, 100);
		mirrored.drawScaled(shown.getGraphics(), 0, 0);
		int[] rgb = new int[100 * 100];
		shown.getRGB(rgb, 0, 100, 0, 0, 100, 100);
		// Mirrored, the blue quarter is at the top left and the red one at the top right.
		assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
		assertEquals(0xFF0000, rgb[99] & 0xFFFFFF);
		assertEquals(0x00FF00, rgb[99 * 100] & 0xFFFFFF);
		assertNull(MainGame.readResource("missing.png"));
		assertNull(Animation.loadFrames("missing"));
		assertNull(RaceLevel.loadAnimation("missing", 0));
		// Unlike the readers above, which give null, this constructor throws for a missing file.
		try {
			new PixelImage("missing.png");
			assertTrue("a missing image throws", false);
		} catch (Exception expected) {
		}
	}

	// Text: wrapped lines fit the width, break at newlines and cut a word too long for a line; times read m:ss.hh.
	@Test
	public void wrapTextAndFormatTime() {
		int width = 80;
		String text = "SLIDE INTO A CORNER TO TAKE IT FASTER.\nSTAY OFF THE WALLS.";
		String[] lines = MainGame.wrapText(text, width, 1);
		StringBuilder words = new StringBuilder();
		for (String line : lines) {
			assertTrue(line, MainGame.measureText(1, line) <= width);
			words.append(line).append(' ');
		}
		// Joining the lines with spaces gives back the text with its newline as a space, so no
		// character is lost.
		assertEquals(text.replace('\n', ' ') + " ", words.toString());
		assertTrue(lines.length > 2);
		for (String line : lines)
			assertFalse(line, line.contains("FASTER.") && line.contains("STAY"));
		String[] cut = MainGame.wrapText("HTTP://LOCALHOST/A/VERY/LONG/ADDRESS", width, 1);
		assertTrue(cut.length > 1);
		// The pieces of a cut word join with no space between them.
		assertEquals("HTTP://LOCALHOST/A/VERY/LONG/ADDRESS", String.join("", cut));
		for (String line : cut)
			assertTrue(line, MainGame.measureText(1, line) <= width);
		// 65432 ms reads 1:05.43; the second argument false leaves out the minutes.
		assertEquals("1:05.43", RaceLevel.formatTime(65432, true, false));
		assertEquals("05.43", RaceLevel.formatTime(5432, false, false));
		assertEquals("0:00.00", RaceLevel.formatTime(0, true, false));
		// Minutes go past 59: 3661010 ms reads 61:01.01.
		assertEquals("61:01.01", RaceLevel.formatTime(3661010, true, false));
	}
}
