/*
 * Keeps an image as a 16-bit ARGB 4444 pixel array read through the Nokia DirectGraphics API, and
 * paints it with drawPixels, flipped or rotated through drawFlags where set. A sub-image copies a
 * rectangle of its parent's pixels, while a transformed image shares the parent's pixels. Scaled
 * drawing needs allocateScaleBuffer first, then setScale to resample into the private buffer by
 * nearest neighbour, then drawScaled or drawScaledAnchored.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PixelImage {
	public short[] pixels;
	private short[] scaledPixels;

	public short width;
	public short height;

	public int scaledWidth;
	public int scaledHeight;

	public int cachedScaledWidth; // width of the last resampled buffer
	public int cachedScaledHeight; // height of the last resampled buffer

	private int drawFlags = 0;

	public final void allocateScaleBuffer() {
		// The buffer is sized for the largest scale setScale allows, 1228/1024, so a 40x20 image
		// gets 47*23 = 1081 entries. Setting the cached size to -1 forces the first setScale to
		// resample.
		this.scaledPixels = new short[(this.width*1228>>10)*(this.height*1228>>10)];
		this.cachedScaledHeight = -1;
		this.cachedScaledWidth = -1;
	}

	public final boolean hasScaleBuffer() {
		return this.scaledPixels != null;
	}

	public PixelImage(String name) throws Exception {
		this(name, 0);
	}

	public PixelImage(String name, int scaleFlag) throws Exception {
		try {
			byte[] data = MainGame.readResource(name);
			this.loadFromBytes(data, 0, data.length);
		} catch (Exception e) {
			System.out.println("DeviceImage :: Error loading image " + name);
			throw e;
		}
	}

	public PixelImage(byte[] data) throws Exception {
		this.loadFromBytes(data, 0, data.length);
	}

	private void loadFromBytes(byte[] data, int offset, int len) throws Exception {
		Image gameImg = DirectUtils.createImage(data, offset, len);
		this.width = (short)gameImg.getWidth();
		this.height =(short)gameImg.getHeight();

		// put the pixels in our buffer
		DirectGraphics dg = DirectUtils.getDirectGraphics(gameImg.getGraphics());
		this.pixels = new short[width*height];
		// The scan length equals the width, so rows are stored one after another with no padding.
		dg.getPixels(this.pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public PixelImage(PixelImage parent, int transform) {
		// Only the draw flags differ from the parent. Sprite rotations turn clockwise while
		// DirectGraphics rotations turn counter-clockwise, which is why TRANS_ROT270 maps to
		// ROTATE_90. Any other transform is drawn untransformed.
		this.pixels = parent.pixels;
		this.width = parent.width;
		this.height = parent.height;

		switch (transform) {
		case Sprite.TRANS_MIRROR:
			this.drawFlags = DirectGraphics.FLIP_HORIZONTAL;
			break;
		case Sprite.TRANS_ROT270:
			this.drawFlags = DirectGraphics.ROTATE_90;
			break;
		case Sprite.TRANS_ROT180:
			this.drawFlags = DirectGraphics.ROTATE_180;
			break;
		}
	}

	public PixelImage(PixelImage parent, int x, int y, int width, int height) {
		this.width = (short)width;
		this.height = (short)height;

		// Copies the rectangle row by row, and the rectangle must lie inside the parent.
		this.pixels = new short[this.width*this.height];
		for (int i = 0; i < this.height; i++) {
			System.arraycopy(parent.pixels, x +(i+y)*parent.width, pixels, i*this.width, this.width);
		}
	}

	public final PixelImage[] splitIntoColumns(int columnCount) {
		// Any columns left over from the integer division are dropped.
		return this.splitIntoCells(this.width/columnCount, this.height);
	}

	// break the loaded image into small ones using coordinates
	private PixelImage[] splitIntoCells(int cellWidth, int cellHeight) {
		int numCols = this.width/cellWidth;
		PixelImage[] retImgs = new PixelImage[(this.height/cellHeight)*numCols];
		int cell = 0;

		for (int i = 0; i < this.height/cellHeight; i++) {
			for (int j = 0; j < numCols; j++) {
				retImgs[cell++] = new PixelImage(this, j*cellWidth, i*cellHeight, cellWidth, cellHeight);
			}
		}

		return retImgs;
	}

	public final void drawAnchored(Graphics g, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= this.width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= this.width>>1;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.height;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.height>>1;
		}

		DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, width, x, y, width, height, this.drawFlags, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public final void draw(Graphics g, int x, int y) {
		DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, width, x, y, width, height, this.drawFlags, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public final void drawScaled(Graphics g, int x, int y) {
		// At unscaled size setScale skips resampling, so the original pixels are drawn here. A
		// size of zero in either direction draws nothing.
		if (scaledWidth == width && scaledHeight == height) {
			// in case we actually don't need to scale the pixmap
			DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, scaledWidth, x, y, scaledWidth, scaledHeight, this.drawFlags, DirectGraphics.TYPE_USHORT_4444_ARGB);
		} else if (scaledWidth > 0 && scaledHeight > 0) {
			DirectUtils.getDirectGraphics(g).drawPixels(scaledPixels, true, 0, scaledWidth, x, y, scaledWidth, scaledHeight, this.drawFlags, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

	public final void drawScaledAnchored(Graphics g, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= this.scaledWidth;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= this.scaledWidth>>1;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.scaledHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.scaledHeight>>1;
		}

		if (scaledWidth == width && scaledHeight == height) {
			DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, scaledWidth, x, y, scaledWidth, scaledHeight, this.drawFlags, DirectGraphics.TYPE_USHORT_4444_ARGB);
		} else if (scaledWidth > 0 && scaledHeight > 0) {
			DirectUtils.getDirectGraphics(g).drawPixels(scaledPixels, true, 0, scaledWidth, x, y, scaledWidth, scaledHeight, this.drawFlags, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

	/**
	 * scale is 10-bit fixed point, where 1024 is full size, and is capped at 1228 so the result
	 * fits the buffer from allocateScaleBuffer; width 40 at scale 512 gives 20. Resampling is
	 * skipped when the new size matches the last one or the original.
	 */
	public final void setScale(int scale) {
		if (scale > 1228) {
			scale = 1228;
		}
		this.scaledWidth = width * scale >> 10;
		this.scaledHeight = height * scale >> 10;

		if (this.cachedScaledWidth == this.scaledWidth && this.cachedScaledHeight == this.scaledHeight ||
				this.scaledWidth == this.width && this.scaledHeight == this.height) {
			return;
		}

		this.cachedScaledWidth = this.scaledWidth;
		this.cachedScaledHeight = this.scaledHeight;

		PixelImage.resamplePixels(this.pixels, width, height, this.scaledPixels, this.scaledWidth, this.scaledHeight, this.scaledWidth, 0, 0);
	}

	/**
	 * Copies pixels by nearest neighbour, with source steps per destination pixel in 16.16 fixed
	 * point. Going from 40 source pixels to 20 gives a step of 2<<16, so every second pixel is
	 * taken. Rows advance the same way, with the fractional part carried in ysFraction.
	 */
	private static void resamplePixels(short[] src, int srcWidth, int srcHeight, short[] dest, int dstWidth, int dstHeight, int destScanLength, int destX, int destY) {
		int ysFraction = 0;
		int dstW_xstep = 0;

		if (dstWidth == 0 || dstHeight == 0) {
			return;
		}

		int absWidth = Math.abs(dstWidth);
		int absHeight = Math.abs(dstHeight);

		// source steps per destination pixel in 16.16 FP
		int swstep = (srcWidth << 16) / absWidth;
		int shstep = (srcHeight << 16) / absHeight;

		// Adjustment of destination step to the image transformation
		if (dstWidth > 0 && dstHeight > 0) {
			// With both sizes positive, the jump after each row is destScanLength-absWidth, which
			// lands on the start of the next row. setScale passes destScanLength = scaledWidth, so
			// the jump is 0.
			dstW_xstep = destScanLength - absWidth;
		} else if (dstWidth > 0 && dstHeight < 0) {
			dstW_xstep = -destScanLength - absWidth;
		} else if (dstWidth < 0 && dstHeight > 0) {
			dstW_xstep = destScanLength + absWidth;
		} else {
			dstW_xstep = -destScanLength + absWidth;
		}

		int srcRowStart = 0;
		int dest_RGB_ptr = destX + destY * destScanLength;
		for (int i=0; i<absHeight; i++) {
			int xs = 0;

			for (int j=0; j<absWidth; j++) {
				dest[dest_RGB_ptr] = src[srcRowStart + (xs >> 16)];
				dest_RGB_ptr++;
				xs += swstep;
			}

			dest_RGB_ptr += dstW_xstep;

			int ys = ysFraction + shstep;
			srcRowStart += (ys >> 16) * srcWidth;
			ysFraction = ys & 0xffff;
		}
	} 
}
