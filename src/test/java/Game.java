import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertTrue;

/** Runs the real GameMidlet on MicroEmulator's MIDP classes without a window, presses its keys and reads its screen. */
final class Game {
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static int up, down, left, right, fire;

	/** The last URL the game asked the device to open. */
	static String url;

	private static MemoryRecordStoreManager store;
	private static Thread loop;

	/** Starts the MIDlet with the jad settings plus extra lines ("name: value"), on a new record store unless keepStore. */
	static void start(boolean keepStore, String... extra) throws Exception {
		// Ends the loop of an earlier run first, since the game's state is static.
		stop();
		File jad = File.createTempFile("racer", ".jad");
		jad.deleteOnExit();
		Properties settings = new Properties();
		// Extra lines are read after the defaults, so a repeated name replaces the default value.
		settings.load(new StringReader("MIDlet-1: Racer, , GameMidlet\nMIDlet-Name: Racer\nMIDlet-Vendor: Racer Team\n"
				+ "MIDlet-Version: 1.2.3\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\nms-skPos: 0\n"
				+ "ms-upSell: 0\nms-upSellUrl: http://localhost/upsell\nglu-unlock-features: 0\nglu-content-url: http://localhost/content\n"
				+ String.join("\n", extra)));
		FileWriter out = new FileWriter(jad);
		for (String name : settings.stringPropertyNames())
			out.write(name + ": " + settings.getProperty(name) + "\n");
		out.close();
		final DisplayComponent component = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return Game.class.getResourceAsStream(name); }
			// Records the URL and reports that the application need not exit.
			public boolean platformRequest(String request) { url = request; return false; }
		};
		Common emulator = new Common(context);
		// With keepStore, the records of the last run survive, as after a restart of the device.
		if (!keepStore || store == null)
			store = new MemoryRecordStoreManager();
		emulator.setRecordStoreManager(store);
		List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system", "GameMidlet", "--propertiesjad", jad.getPath()));
		emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		// what a new process holds before the game loads its records
		GameData.reset();
		MainGame.soundEnabled = true;
		MainGame.musicEnabled = false;
		MainGame.state = -1;
		MainGame.loaded = false;
		MainGame.paused = false;
		MainGame.suspended = false;
		MainGame.matchedCheat = -1;
		url = null;
		emulator.initMIDlet(true);
		reach(() -> MainGame.instance != null && shows(33));
		// Key codes are asked of the device, since they differ between devices.
		up = MainGame.instance.getKeyCode(Canvas.UP);
		down = MainGame.instance.getKeyCode(Canvas.DOWN);
		left = MainGame.instance.getKeyCode(Canvas.LEFT);
		right = MainGame.instance.getKeyCode(Canvas.RIGHT);
		fire = MainGame.instance.getKeyCode(Canvas.FIRE);
		loop = null;
		// The loop thread is found by a MainGame.run frame on its stack; stop and loopEnded join
		// it.
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("MainGame") && e.getMethodName().equals("run"))
					loop = t;
	}

	/** Starts the game and answers its prompts up to the main menu. */
	static void toMainMenu(boolean keepStore, String... extra) throws Exception {
		start(keepStore, extra);
		press(fire);
		reach(() -> MainGame.state == MainGame.STATE_BRANDING);
		press(SOFT_LEFT);
		reach(() -> MainGame.state == MainGame.STATE_SPLASH);
		press(fire);
		reach(() -> shows(0));
	}

	/** Ends the game loop as the host's destroyApp does, and waits for the loop to end. */
	static void stop() throws InterruptedException {
		if (loop != null) {
			MainGame.running = false;
			loop.join(10000);
		}
		loop = null;
	}

	static boolean loopEnded() throws InterruptedException {
		loop.join(10000);
		return !loop.isAlive();
	}

	static void press(int keyCode) {
		// Pressed and released at once; the game sees it on its next frame.
		MainGame.instance.keyPressed(keyCode);
		MainGame.instance.keyReleased(keyCode);
	}

	/** Presses a key and waits for the game to take it. */
	static void tap(int keyCode) throws Exception {
		press(keyCode);
		// keysPressed is private and read by reflection; 0 means the game has taken the key.
		Field pressed = MainGame.class.getDeclaredField("keysPressed");
		pressed.setAccessible(true);
		waitUntil(() -> {
			try {
				return pressed.getInt(null) == 0;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Presses a key and waits for the game to reach what it should lead to. */
	static void press(int keyCode, BooleanSupplier then) throws Exception {
		press(keyCode);
		reach(then);
	}

	/** Waits for a state of the game, then for the frame that got there to end. */
	static void reach(BooleanSupplier condition) throws InterruptedException {
		waitUntil(condition);
		int frame = MainGame.frameCount;
		// Two frames must pass, so that a whole frame has run after the condition held. A stopped
		// game also ends the wait.
		waitUntil(() -> MainGame.frameCount > frame + 1 || !MainGame.running);
	}

	/** Types digits, as the cheat codes are entered. */
	static void type(String keys) throws InterruptedException {
		for (int i = 0; i < keys.length(); i++) {
			// The char is the key code: the MIDP codes KEY_NUM0..KEY_NUM9 are the character codes
			// of '0'..'9'.
			press(keys.charAt(i));
			Thread.sleep(20);
		}
	}

	/** Moves to entry index of the current menu screen, selects it and waits for what it leads to. */
	static void choose(int index, BooleanSupplier then) throws Exception {
		// championships run left to right, challenges bottom to top
		int next = Menu.menuId == 1 ? right : Menu.menuId == 2 ? up : down;
		int previous = Menu.menuId == 1 ? left : Menu.menuId == 2 ? down : up;
		while (Menu.selected != index)
			tap(index > Menu.selected ? next : previous);
		press(fire, then);
	}

	static void choose(int index, int screen) throws Exception {
		choose(index, () -> shows(screen));
	}

	static boolean shows(int screen) {
		return MainGame.state == MainGame.STATE_FLOW && Menu.menuId == screen;
	}

	/** On a result screen: the first key ends its animation; then the texts are shown, and the next key moves on. */
	static void result(int next, String... texts) throws Exception {
		tap(fire);
		waitFor(texts);
		press(fire, () -> shows(next));
	}

	/** Selects entry index of the current menu screen and waits for the race to load, then starts it. */
	static void race(int index) throws Exception {
		// A race loads in STATE_MENU with pendingLoad set; the fire key starts it once loading
		// ends.
		choose(index, () -> MainGame.state == MainGame.STATE_MENU && MainGame.pendingLoad);
		press(fire, () -> !MainGame.loading);
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		waitUntil(condition, 15000);
	}

	static void waitUntil(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// On timeout the test fails with the state and screen it was left on.
			assertTrue("game did not get there in time (state " + MainGame.state + ", screen " + Menu.menuId + ")", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Waits for the game to draw all the texts in one frame. */
	static void waitFor(String... texts) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		String shown;
		while (!containsAll(shown = screen(), texts)) {
			assertTrue("texts not shown on\n" + shown, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	private static boolean containsAll(String shown, String[] texts) {
		for (String text : texts)
			if (!shown.contains(text))
				return false;
		return true;
	}

	/** The texts the game draws in one frame, the game loop held still meanwhile. */
	static String screen() throws InterruptedException {
		final StringBuilder texts = new StringBuilder();
		// The texts are captured by drawString on an image of the screen's size.
		J2SEMutableImage image = new J2SEMutableImage(MainGame.screenWidth, MainGame.screenHeight);
		Graphics2D awt = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
		awt.setClip(0, 0, MainGame.screenWidth, MainGame.screenHeight);
		J2SEDisplayGraphics g = new J2SEDisplayGraphics(awt, image) {
			public void drawString(String text, int x, int y, int anchor) {
				texts.append(text).append('\n');
				super.drawString(text, x, y, anchor);
			}
		};
		// held still: no frame ends while the loop waits
		long end = System.currentTimeMillis() + 15000;
		int frame;
		do {
			// Set on each pass, since showNotify may clear it. The loop holds still once no frame
			// ends during 120 ms and the flag is still set.
			MainGame.suspended = true;
			frame = MainGame.frameCount;
			Thread.sleep(120);
			assertTrue("the game loop does not hold still", System.currentTimeMillis() < end);
		} while (frame != MainGame.frameCount || !MainGame.suspended);
		// Paints from this thread while the loop waits, so the frame cannot change mid-paint.
		MainGame.instance.paint(g);
		MainGame.suspended = false;
		return texts.toString();
	}
}
