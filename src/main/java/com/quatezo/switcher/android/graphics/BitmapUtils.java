/*
 * Decodes a drawable resource scaled to a target width in two passes: the first reads only the
 * pixel size, the second decodes with a power-of-two subsample. The subsampled bitmap is then
 * stretched by a matrix to the exact target width, with height scaled by the same factor so the
 * aspect ratio is kept.
 */
package com.quatezo.switcher.android.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class BitmapUtils {
	@SuppressWarnings("deprecation")
	public static Bitmap loadScaledBitmap(Context context, int resourceId, int destWidth, int destHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Keeps density scaling from changing outWidth here and the decoded size below.
		options.inScaled = false;
		BitmapFactory.decodeResource(context.getResources(), resourceId, options);
		
		int width = options.outWidth;
		int height = options.outHeight;
		// Worked example: width 1000 and destWidth 300 give one halving to 500 with sample size 2,
		// then 250 <= 300 stops the loop.
		int sampleSize = 1;
		// Halve the sample size while the result stays wider than the target width
		while (true) {
			if (width / 2 <= destWidth){
				break;
			} 
			width /= 2;
			height /= 2;
			sampleSize *= 2;
		}
		
		// Continuing the example, 300 / 500 gives a scale of 0.6, applied to both axes below.
		float wScale = (float)destWidth / (float)width;
		
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inSampleSize = sampleSize;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        Matrix matrix = new Matrix();
        matrix.postScale(wScale, wScale);
        // Creates a new bitmap from the decoded one with the matrix applied and filtering on to
        // smooth the resize.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
        return bitmap;
	}
}
