package com.cyveren.common;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur done in Java on the pixel array.
 */
public class Blur {

	/**
	 * Returns a blurred copy of the bitmap and leaves the source untouched. Every pixel becomes the
	 * average of the (2 * radius + 1) pixels around it, first along each row, then along each
	 * column; pixels past the border repeat the edge pixel. The context is not needed by this
	 * pure Java blur.
	 */
	public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
		// A mutable ARGB_8888 copy lets setPixels write the result while the source stays
		// untouched.
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		// Holds the row pass; the column pass reads it and writes back into pix.
		int[] rows = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);

		for (int y = 0; y < h; y++) {
			blurLine(pix, rows, y * w, 1, w, radius);
		}
		for (int x = 0; x < w; x++) {
			// A column starts at index x, and its pixels lie w apart.
			blurLine(rows, pix, x, w, h, radius);
		}

		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs one row or column: the line starts at index start of src and its pixels lie step apart.
	 * A running sum per channel slides along the line, so each pixel costs the same whatever the
	 * radius.
	 */
	private static void blurLine(int[] src, int[] dst, int start, int step, int length, int radius) {
		int div = radius * 2 + 1;
		int a = 0, r = 0, g = 0, b = 0;
		// The first window is centred on pixel 0 with clamped indexes: for radius 2, pixel 0 is
		// counted three times, plus pixels 1 and 2.
		for (int i = -radius; i <= radius; i++) {
			int p = src[start + clamp(i, length) * step];
			// An unsigned shift keeps alpha in 0..255 rather than spreading the sign bit.
			a += p >>> 24;
			r += (p >> 16) & 0xff;
			g += (p >> 8) & 0xff;
			b += p & 0xff;
		}
		for (int i = 0; i < length; i++) {
			// Integer division truncates, so channels never exceed 255. With radius 0, div is 1
			// and the line is copied unchanged.
			dst[start + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);

			// Dropping pixel i - radius and adding i + radius + 1 moves the window onto pixel i +
			// 1.
			int out = src[start + clamp(i - radius, length) * step];
			int in = src[start + clamp(i + radius + 1, length) * step];
			a += (in >>> 24) - (out >>> 24);
			r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
			g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
			b += (in & 0xff) - (out & 0xff);
		}
	}

	private static int clamp(int i, int length) {
		return Math.min(Math.max(i, 0), length - 1);
	}
}
