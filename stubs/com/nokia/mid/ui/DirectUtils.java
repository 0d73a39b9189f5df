// Stands in for the Nokia UI API (com.nokia.mid.ui), which is not published in any registry.
package com.nokia.mid.ui;

import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	// Mutable images are opaque on the host: the pixels each decoded image had, alpha included, by image.
	private static final Map decoded = new WeakHashMap();

	// Decodes a PNG into a mutable image whose pixels read back with the PNG's alpha.
	public static Image createImage(byte[] data, int offset, int length) {
		Image png = Image.createImage(data, offset, length);
		int width = png.getWidth();
		int height = png.getHeight();
		int[] argb = new int[width * height];
		png.getRGB(argb, 0, width, 0, 0, width, height);
		Image image = Image.createImage(width, height);
		image.getGraphics().drawImage(png, 0, 0, Graphics.TOP | Graphics.LEFT);
		decoded.put(image, argb);
		return image;
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new PixelGraphics(g);
	}

	private static final class PixelGraphics implements DirectGraphics {
		private final Graphics g;

		PixelGraphics(Graphics g) {
			this.g = g;
		}

		// Reads ARGB 4444 pixels of the image this Graphics draws into.
		public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
			Image image;
			try {
				// MicroEmulator's Graphics implements org.microemu.device.DisplayGraphics, whose getImage() is the image
				// drawn into; called by name, as a MIDlet's class loader loads a copy of that interface of its own
				image = (Image) this.g.getClass().getMethod("getImage", new Class[0]).invoke(this.g, new Object[0]);
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
			x += this.g.getTranslateX();
			y += this.g.getTranslateY();
			int[] argb = new int[width * height];
			int[] kept = (int[]) decoded.get(image);
			if (kept != null) {
				for (int row = 0; row < height; row++) {
					System.arraycopy(kept, x + (y + row) * image.getWidth(), argb, row * width, width);
				}
			} else {
				image.getRGB(argb, 0, width, x, y, width, height);
			}
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					int c = argb[row * width + col];
					pixels[offset + row * scanlength + col] = (short)((c >>> 16 & 0xF000) | (c >> 12 & 0x0F00) | (c >> 8 & 0x00F0) | (c >> 4 & 0x000F));
				}
			}
		}

		// Draws ARGB 4444 pixels (alpha 0 is transparent), mirrored or turned counter-clockwise as manipulation says;
		// through an image, as the host's drawRGB ignores the clip, the translation and the alpha.
		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
			int w = manipulation == ROTATE_90 ? height : width;
			int h = manipulation == ROTATE_90 ? width : height;
			int[] argb = new int[w * h];
			for (int dy = 0; dy < h; dy++) {
				for (int dx = 0; dx < w; dx++) {
					int sx = dx;
					int sy = dy;
					if (manipulation == FLIP_HORIZONTAL) {
						sx = width - 1 - dx;
					} else if (manipulation == ROTATE_90) {
						sx = width - 1 - dy;
						sy = dx;
					} else if (manipulation == ROTATE_180) {
						sx = width - 1 - dx;
						sy = height - 1 - dy;
					}
					int p = pixels[offset + sy * scanlength + sx] & 0xFFFF;
					argb[dy * w + dx] = ((p & 0xF000) << 12 | (p & 0x0F00) << 8 | (p & 0x00F0) << 4 | (p & 0x000F)) * 0x11;
				}
			}
			this.g.drawImage(Image.createRGBImage(argb, w, h, transparency), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
