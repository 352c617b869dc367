/*
 * Texture whose pixels are read from a Stream as one 32-bit ARGB int each, updating the inherited
 * opaque and hasAlpha flags as they are read.
 */
package com.taldafen.client.model.texture;

import com.taldafen.client.net.Stream;

public class ARGBTexture extends TextureTemplate {
    public int[] pixels;

    @Override
	public void reset() {
		pixels = null;
	}

	public ARGBTexture(int width, int height, Stream buffer) {
		super(width, height);
		int count = width * height;
		pixels = new int[count];

		for (int i = 0; i != count; ++i) {
			int pixel = buffer.getInt();
			// Fully transparent pixels become 0
			if ((pixel & 0xff000000) == 0) {
				pixel = 0;
			}

			// Example: 0x80FF0000 has alpha 128, which clears opaque and sets hasAlpha; alpha 0
			// clears only opaque.
			int alpha = (pixel & 0xff000000) >>> 24;
			if (alpha != 255) {
				this.opaque = false;
				if (alpha != 0) {
					this.hasAlpha = true;
				}
			}

			this.pixels[i] = pixel;
		}

	}

	@Override
	public int getPixel(int i) {
		if (pixels == null) {
			return 0;
		}
		return pixels[i];
	}

    @Override
	public String toString() {
		return "3\t" + super.toString();
	}
}
