/*
 * Decodes an image file into a Bitmap, passing the caller's options straight to BitmapFactory.
 */
package com.galtero.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

	/**
	 * @return the decoded file, or null when there is no file or it does not decode
	 */
	public static Bitmap loadFromFile(String path, BitmapFactory.Options options) {
		return path == null ? null : BitmapFactory.decodeFile(path, options);
	}
}
