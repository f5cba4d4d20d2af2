/*
 * Scales a bitmap by separate horizontal and vertical factors through a matrix.
 */
package proj.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Utils {
	private Utils() {
	}

	/** Returns bmp scaled by the two factors. */
	public static Bitmap resizeImage(Bitmap bmp, float scaleX, float scaleY) {
		Matrix matrix = new Matrix();
		matrix.postScale(scaleX, scaleY);
		// The whole source area is copied, with filtering on.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}
}
