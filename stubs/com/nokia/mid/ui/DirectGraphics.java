// Stands in for the Nokia UI API (com.nokia.mid.ui), which is not published in any registry.
package com.nokia.mid.ui;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * Only these two short-array methods are declared; Nokia's interface declares more.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
