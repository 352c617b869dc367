/*
 * Texture read from a Stream as one 24-bit color per pixel, where black doubles as transparent and
 * clears the inherited opaque flag.
 */
package com.taldafen.client.model.texture;

import com.taldafen.client.net.Stream;

public class RGBTexture extends TextureTemplate {
    public int[] pixels;

    @Override
	public void reset() {
		pixels = null;
	}

	public RGBTexture(int width, int height, Stream buffer) {
		super(width, height);
		int count = width * height;
		pixels = new int[count];

		for (int i = 0; i != count; ++i) {
			int pixel = buffer.getMedium();
			// Black (0) is treated as transparent
			if (pixel != 0) {
				// Nonzero colors get full alpha in the top byte.
				pixel |= 0xFF000000;
			} else {
				this.opaque = false;
			}

			this.pixels[i] = pixel;
		}

	}

	@Override
	public int getPixel(int i) {
		// After reset, every index reads as 0.
		if (pixels == null) {
			return 0;
		}
		return pixels[i];
	}

    @Override
	public String toString() {
		return "1\t" + super.toString();
	}
}
