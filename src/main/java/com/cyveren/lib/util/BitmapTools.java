package com.cyveren.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps scaled down by a power-of-two inSampleSize so that the result fits within the
 * preferred width and height; e.g. a 3264x2448 photo with 800x1200 becomes 408x306 (sample 8).
 * Images already within the bounds are decoded at full size. Undecodable data gives null.
 */
public class BitmapTools {

	public static Bitmap getBitmap(String path, int preferredWidth, int preferredHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass reads only the size, so no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = getSampleSize(options, preferredWidth, preferredHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap getBitmap(byte[] data, int preferredWidth, int preferredHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = getSampleSize(options, preferredWidth, preferredHeight);
		// inJustDecodeBounds must be false again, or this decode also returns no bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Reads the stream to its end, closes it, and decodes the bytes.
	 */
	public static Bitmap getBitmap(InputStream in, int preferredWidth, int preferredHeight) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int len;
			// The whole stream is buffered because both passes need the data and a stream cannot
			// be read twice.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Closed even when reading fails.
			in.close();
		}
		return getBitmap(out.toByteArray(), preferredWidth, preferredHeight);
	}

	/**
	 * Doubles the sample size until both sides fit within the preferred size.
	 */
	private static int getSampleSize(BitmapFactory.Options options, int preferredWidth, int preferredHeight) {
		int sampleSize = 1;
		// Integer division: for width 3264 and 800, 3264, 1632 and 816 are too wide, and 408 fits,
		// so 8.
		while (options.outWidth / sampleSize > preferredWidth || options.outHeight / sampleSize > preferredHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
