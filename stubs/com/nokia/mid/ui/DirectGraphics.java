/*
 * Stand-in for the phone maker's pixel-level graphics, done on the host's MIDP 2.0 Graphics.
 * Pixels are 4-4-4 bit RGB shorts, the only format this game uses. A manipulation first turns
 * the picture counter-clockwise by its rotation, then flips it, so ROTATE_270 | FLIP_HORIZONTAL
 * and ROTATE_90 | FLIP_VERTICAL transpose it. Only the members this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_270 = 270;
	public static final int TYPE_USHORT_444_RGB = 444;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/** Draws the image manipulated, its top-left corner at x, y. */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, 0, 0, width, height);
		draw(argb, width, height, x, y, manipulation, true);
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int pixel = pixels[offset + row * scanlength + col];
				argb[row * width + col] = 0xFF000000 | (pixel >> 8 & 15) * 0x110000
						| (pixel >> 4 & 15) * 0x1100 | (pixel & 15) * 0x11;
			}
		}
		draw(argb, width, height, x, y, manipulation, transparency);
	}

	/** Reads back the pixels of the mutable image this Graphics draws on. */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
			int height, int format) {
		int[] argb = new int[width * height];
		((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int pixel = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) ((pixel >> 12 & 0xF00)
						| (pixel >> 8 & 0xF0) | (pixel >> 4 & 15));
			}
		}
	}

	public int getNativePixelFormat() {
		return TYPE_USHORT_444_RGB;
	}

	private void draw(int[] argb, int width, int height, int x, int y, int manipulation,
			boolean alpha) {
		int turns = (manipulation & 0x1FFF) / 90 & 3;
		int outWidth = (turns & 1) == 0 ? width : height;
		int outHeight = (turns & 1) == 0 ? height : width;
		int[] out = new int[argb.length];
		for (int sy = 0; sy < height; sy++) {
			for (int sx = 0; sx < width; sx++) {
				int dx = sx, dy = sy, w = width;
				// One quarter turn counter-clockwise: (x, y) of a w wide picture goes to (y, w-1-x).
				for (int t = 0; t < turns; t++) {
					int turned = dy;
					dy = w - 1 - dx;
					dx = turned;
					w = w == width ? height : width;
				}
				if ((manipulation & FLIP_HORIZONTAL) != 0) dx = outWidth - 1 - dx;
				if ((manipulation & FLIP_VERTICAL) != 0) dy = outHeight - 1 - dy;
				out[dy * outWidth + dx] = argb[sy * width + sx];
			}
		}
		// The host writes straight into its image, so only the part inside the clip is handed on.
		int left = Math.max(x, graphics.getClipX());
		int top = Math.max(y, graphics.getClipY());
		int right = Math.min(x + outWidth, graphics.getClipX() + graphics.getClipWidth());
		int bottom = Math.min(y + outHeight, graphics.getClipY() + graphics.getClipHeight());
		if (left < right && top < bottom) {
			graphics.drawRGB(out, (top - y) * outWidth + left - x, outWidth, left, top, right - left,
					bottom - top, alpha);
		}
	}
}
