/*
 * Chooses a BitmapFactory sample size from bounds that were measured beforehand.
 */
package com.evnoza.utilities;

import android.graphics.BitmapFactory;

/**
 * Static helpers for decoding images.
 */
public class ImageUtils {

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth by reqHeight, from
	 * the bounds already read into options.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// The size doubles while the next halving still meets both targets: 1000x800 with 200x200
		// goes to 2, then 4 (250x200), and stops because 125 is below 200.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
