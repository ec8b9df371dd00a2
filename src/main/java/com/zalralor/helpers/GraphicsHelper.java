/*
 * Bitmap and colour utilities: scaling a resource to a height, a box blur of a region, and moving
 * a colour's saturation and value.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class GraphicsHelper {

	public static Bitmap getScaledBitmap(int resId, int height) {
		Bitmap bitmap = BitmapFactory.decodeResource(App.get().getResources(), resId);
		// Keeps the aspect ratio with integer maths: 200x100 scaled to height 50 gives width 100;
		// max(1, …) avoids a zero width, as 1x100 would give.
		int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Box-blurs the width x height region at (x, y) of the bitmap scaled to cover it.
	 */
	public static Bitmap blur(Context context, Bitmap bitmap, int radius, int width, int height, int x, int y) {
		// Scaling to (width + x, height + y) and cropping at (x, y) makes the cut exactly fill the
		// region: 100x50 at (10, 5) scales to 110x55.
		Bitmap region = Bitmap.createBitmap(Bitmap.createScaledBitmap(bitmap, width + x, height + y, true), x, y, width, height);
		int[] in = new int[width * height];
		int[] out = new int[width * height];
		region.getPixels(in, 0, width, 0, 0, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges, so with radius 1 a corner pixel averages 4
				// pixels and an inner pixel 9.
				for (int dy = Math.max(0, row - radius); dy <= Math.min(height - 1, row + radius); dy++) {
					for (int dx = Math.max(0, col - radius); dx <= Math.min(width - 1, col + radius); dx++) {
						int c = in[dy * width + dx];
						a += Color.alpha(c); r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++;
					}
				}
				// Each channel is averaged separately, and n is at least 1 since the pixel itself
				// is always in the window.
				out[row * width + col] = Color.argb(a / n, r / n, g / n, b / n);
			}
		}
		Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blurred.setPixels(out, 0, width, 0, 0, width, height);
		return blurred;
	}

	/**
	 * Moves saturation and value by amount (clamped to 0..1), keeping hue and alpha.
	 */
	public static int getHsvChange(int color, float amount) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// With amount 0.2, saturation 0.9 clamps to 1.0 and value 0.5 becomes 0.7; a negative
		// amount lowers both.
		hsv[1] = Math.max(0f, Math.min(1f, hsv[1] + amount));
		hsv[2] = Math.max(0f, Math.min(1f, hsv[2] + amount));
		return Color.HSVToColor(Color.alpha(color), hsv);
	}
}
