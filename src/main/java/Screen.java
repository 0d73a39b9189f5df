import java.io.ByteArrayInputStream;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The device layer under the game: screen layout, fonts, polygon and pixel drawing, keys, sound,
 * vibration and the platform hooks.
 */
public abstract class Screen extends Canvas {
	/** Size of the canvas in full-screen mode. */
	public static int screenWidth;
	public static int screenHeight;
	/** Inset of the soft-key icons from the screen edges. */
	public static final int margin = 2;
	/** Height of the title bar of message boxes; 0 uses the height of font 1. */
	public static final int titleBarHeight = 0;
	/** Vertical nudge of the track information box. */
	public static final int boxOffsetY = 0;
	/** Extra gap between the stat rows of the car list. */
	public static final int lineSpacing = 0;
	/** Tighter track information box, for short screens. */
	public static boolean compact;
	/** Roomier garage cards, for screens tall enough to hold them. */
	public static boolean tallScreen;
	/** Centre of the race messages: countdown strip, READY and GO. */
	public static int centerX;
	public static int messageY;

	/**
	 * Logical fonts 0..3 (menu rows, body text and titles, values, big messages): pairs of face index
	 * into fonts and text colour.
	 */
	public static final int[] fontStyles = { 0, 0xFFFFFF, 1, 0xFFFFFF, 2, 0xFFFFFF, 3, 0xFFFFFF };
	/** Every logical font is a system face (0 would be a bitmap font, -1 draws nothing). */
	public static final int[] fontModes = { 1, 1, 1, 1 };
	public static final boolean useBitmapFonts = false;
	/** Bitmap font files, none: pairs of file index and second image index (-1). */
	public static final int[] bitmapIndex = { -1, -1, -1, -1, -1, -1, -1, -1 };
	public static final String[] fontFileNames = {};
	public static final boolean nativeFont = !useBitmapFonts && fontModes[1] != 0;
	/** Positions as "1st" and zoomed READY/GO. */
	public static final boolean scaledText = true;
	/** The system faces. */
	public static final Font[] fonts = {
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE) };
	/** Per face: top adjustment, ascent, ascent minus height, blank rows above the glyphs. */
	public static final int[] fontMetrics = new int[fonts.length << 2];
	/** Font of the trick names in a race, and the gap from a trick name to its score. */
	public static final Font gameFont = fonts[0];
	public static final int lineHeight = gameFont.getHeight();

	/** Names of the keys for the masks 1, 2, 4, 8, 0x100, 0x200, 0x400 and 0x800, as mapKey reads them. */
	public static final String[] keyNames = { "2", "8", "4", "6", "1", "3", "7", "9" };

	/** Sound data by sound id, held while loaded. */
	private static final byte[][] sounds = new byte[14][];
	/** The player last started for each sound id. */
	private static final Player[] players = new Player[14];
	/** The looping music to resume (0 menu, 1..5 tracks), -1 for none. */
	private static int music = -1;

	static {
		for (int face = 0; face < fonts.length; ++face) {
			final int ascent = fonts[face].getBaselinePosition();
			// Layout is four ints per face. Slot +1 is the ascent, and slot +2 is the ascent minus
			// the height, a negative value. Slots +0 and +3 stay 0.
			fontMetrics[(face << 2) + 1] = ascent;
			fontMetrics[(face << 2) + 2] = ascent - fonts[face].getHeight();
		}
	}

	public Screen() {
		// Must come before getWidth and getHeight, so the size read is the full-screen one.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
		messageY = screenHeight >> 1;
		// A screen 200..239 high is both compact and tallScreen.
		compact = screenHeight < 240;
		tallScreen = screenHeight >= 200;
	}

	// =====================================================================
	// Drawing, in the current colour
	// =====================================================================

	public static void fillRect(final Graphics g, final int x, final int y, final int w, final int h) {
		g.fillRect(x, y, w, h);
	}

	public static void drawRect(final Graphics g, final int x, final int y, final int w, final int h) {
		g.drawRect(x, y, w, h);
	}

	public static void fillTriangle(final Graphics g, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/** Horizontal edges: the span l1..r1 on row y1 joined to the span l2..r2 on row y2. */
	public static void fillTrapezoid(final Graphics g, final int l1, final int r1, final int y1, final int l2, final int r2, final int y2) {
		// Split along the diagonal from (l1, y1) to (r2, y2); both triangles share it, so no gap
		// is left between them.
		g.fillTriangle(l1, y1, r1, y1, r2, y2);
		g.fillTriangle(l1, y1, r2, y2, l2, y2);
	}

	/** Vertical edges: column x1 from a1 to b1 joined to column x2 from a2 to b2. */
	public static void fillSkewQuad(final Graphics g, final int x1, final int a1, final int b1, final int x2, final int a2, final int b2) {
		g.fillTriangle(x1, a1, x1, b1, x2, b2);
		g.fillTriangle(x1, a1, x2, b2, x2, a2);
	}

	/** Opposite edges A-B and C-D: the outline runs A, B, D, C. */
	public static void fillQuad(final Graphics g, final int ax, final int ay, final int bx, final int by, final int cx, final int cy, final int dx, final int dy) {
		// Split along the A-D diagonal, which is why the outline is A, B, D, C and not A, B, C, D.
		g.fillTriangle(ax, ay, bx, by, dx, dy);
		g.fillTriangle(ax, ay, dx, dy, cx, cy);
	}

	/** Draws ARGB 4444 pixels, as drawRGB does with 8888 ones; 0 is transparent when alpha is set. */
	public static void drawScanline(final Graphics g, final short[] buf, final int off, final int scan, final int x, final int y, final int w, final int h, final boolean alpha) {
		DirectUtils.getDirectGraphics(g).drawPixels(buf, alpha, off, scan, x, y, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	// =====================================================================
	// Keys
	// =====================================================================

	/**
	 * The game's bit for a key: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 '5', 64 and 128 the left and
	 * right soft keys (swapped with a mirrored layout), 0x100/0x400 and 0x200/0x800 the slide keys,
	 * 16384 any other key.
	 */
	public int mapKey(final int keyCode) {
		// Soft keys and digits are matched by key code before getGameAction. Soft keys have no
		// game action, and this keeps 5 as 32 even where the device maps it to FIRE.
		switch (keyCode) {
		case -6:
			return MainGame.mirrorLayout ? 128 : 64;
		case -7:
			return MainGame.mirrorLayout ? 64 : 128;
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		case KEY_NUM5:
			return 32;
		case KEY_NUM1:
			return 0x100;
		case KEY_NUM3:
			return 0x200;
		case KEY_NUM7:
			return 0x400;
		case KEY_NUM9:
			return 0x800;
		default:
			break;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		default:
			return 16384;
		}
	}

	// =====================================================================
	// Lifecycle
	// =====================================================================

	public static void requestRepaint() {
		MainGame.instance.repaint();
		// serviceRepaints blocks until the pending paint is done.
		MainGame.instance.serviceRepaints();
	}

	protected void hideNotify() {
		// Only showNotify clears suspended; paused stays set, so the game stays paused until the
		// player resumes.
		MainGame.suspended = true;
		MainGame.paused = true;
	}

	protected void showNotify() {
		MainGame.suspended = false;
	}

	// =====================================================================
	// Sound, vibration and platform
	// =====================================================================

	/**
	 * Music control: 0 init, 1 stop, 2 start the music again, 6 interrupted. Returns 0 when the music
	 * could not be started now and should be asked for again.
	 */
	public static int sendEvent(final int event) {
		switch (event) {
		case 1:
		case 6:
			// Closes every player, effects included.
			for (int id = 0; id < players.length; ++id) {
				stopSound(id);
			}
			break;
		case 2:
			if (music >= 0 && MainGame.musicEnabled) {
				// Returns 0 only when the device refused with a MediaException, so the caller asks
				// again later.
				return startSound(music) ? 1 : 0;
			}
			break;
		default:
			break;
		}
		return 1;
	}

	/**
	 * Sound op 3 play, 4 load, 5 unload. Ids: 0 menu music, 1..5 track music, 6 and 7 the end of a
	 * race, 8..13 effects. Nothing plays while the sound is off.
	 */
	public static void soundCommand(final int op, final int id) {
		switch (op) {
		case 3:
			// Ids 0..7 stop each other first, so one of them plays at a time; effects 8..13
			// overlap freely.
			if (id < 8) {
				for (int i = 0; i < 8; ++i) {
					stopSound(i);
				}
				// Only ids 0..5 are resumed by sendEvent(2); the race-end sounds 6 and 7 clear it.
				music = id < 6 ? id : -1;
			}
			// The music id is still remembered while music is off.
			if (MainGame.musicEnabled) {
				startSound(id);
			}
			break;
		case 4:
			// A sound already loaded is not read again.
			if (sounds[id] == null) {
				sounds[id] = MainGame.readResource(new StringBuffer().append("sound").append(id).append(".wav").toString());
			}
			break;
		case 5:
			stopSound(id);
			sounds[id] = null;
			break;
		default:
			break;
		}
	}

	/** Options 3 (play) and 4 (load) take a sound id, as soundCommand. */
	public static void setOption(final int option, final int value) {
		soundCommand(option, value);
	}

	/** Option 0 opens a URL on the device; option 1 (the language) needs nothing here. */
	public static void setOption(final int option, final String value) throws ConnectionNotFoundException {
		if (option == 0) {
			MainGame.midlet.platformRequest(value);
		}
	}

	public static void vibrate(final int ms) {
		if (MainGame.soundEnabled) {
			MainGame.display.vibrate(ms);
		}
	}

	/**
	 * Starts a sound from the start, music 0..5 looping. A player is made for each start, since a
	 * stopped one may not start again. Returns false when the device could not start it now.
	 */
	private static boolean startSound(final int id) {
		stopSound(id);
		if (sounds[id] != null) {
			try {
				players[id] = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
				if (id < 6) {
					// A loop count of -1 repeats without end.
					players[id].setLoopCount(-1);
				}
				players[id].start();
			}
			catch (final MediaException e) {
				// Any other failure counts as started, so the caller does not keep retrying on a
				// device without audio.
				return false;
			}
			catch (final Exception e) {
				// no audio on this device: the game goes on silent
			}
		}
		// Also true when the sound was never loaded.
		return true;
	}

	private static void stopSound(final int id) {
		if (players[id] != null) {
			players[id].close();
			players[id] = null;
		}
	}
}
