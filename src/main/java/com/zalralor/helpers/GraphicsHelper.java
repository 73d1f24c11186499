/*
 * Static bitmap and colour utilities with no state of their own. One scales a drawable resource to
 * a square, one shifts a colour's brightness in HSV space, and one is a CPU box blur that crops a
 * region of a rescaled bitmap and averages each pixel's neighbourhood.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class GraphicsHelper {

	public static Bitmap getScaledBitmap(int resId, int size) {
		// Resources come through App.get(), so the application object must exist. A non-square
		// resource is stretched to size by size.
		Bitmap b = BitmapFactory.decodeResource(App.get().getResources(), resId);
		return Bitmap.createScaledBitmap(b, size, size, true);
	}

	/**
	 * Adds delta to the HSV value (brightness) of color, kept within 0..1; alpha stays.
	 */
	public static int getHsvChange(int color, float delta) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] = Math.max(0f, Math.min(1f, hsv[2] + delta));
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	/**
	 * Scales src to width by height + y, takes the width by height part from (x, y) and box
	 * blurs it with the given radius.
	 */
	public static Bitmap blur(Context ctx, Bitmap src, int radius, int width, int height, int x, int y) {
		// Scaling to width + x by height + y makes the window that starts at (x, y) end exactly at
		// the scaled edge: with x = 10 and width = 100, the bitmap is 110 wide and columns 10 to
		// 109 are kept.
		Bitmap scaled = Bitmap.createScaledBitmap(src, width + x, height + y, true);
		int[] in = new int[width * height];
		// The stride is width, so the window lands packed row after row in in, with pixel (px, py)
		// at py * width + px.
		scaled.getPixels(in, 0, width, x, y, width, height);
		int[] out = new int[in.length];
		for (int py = 0; py < height; py++) {
			for (int px = 0; px < width; px++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the borders, so n counts only real pixels: with radius
				// 1 a corner averages 4 pixels, an edge pixel 6 and an inner pixel 9.
				for (int dy = Math.max(0, py - radius); dy <= Math.min(height - 1, py + radius); dy++) {
					for (int dx = Math.max(0, px - radius); dx <= Math.min(width - 1, px + radius); dx++) {
						int c = in[dy * width + dx];
						a += Color.alpha(c); r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++;
					}
				}
				// Integer division floors each channel. With a radius of zero or more, the pixel
				// itself is in its window, so n is at least 1.
				out[py * width + px] = Color.argb(a / n, r / n, g / n, b / n);
			}
		}
		return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
	}
}
