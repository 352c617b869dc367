/*
 * Texture stored as a palette of colors plus one byte index per pixel, both read from a Stream;
 * getPixel looks each index up in the palette.
 */
package com.taldafen.client.model.texture;

import com.taldafen.client.net.Stream;

public class PalettedTexture extends TextureTemplate {
    public int[] palette;
    public byte[] indices;

    @Override
	public void reset() {
		palette = null;
		indices = null;
	}

	public PalettedTexture(int width, int height, Stream buffer, boolean isAlphaCompatTexture) {
		super(width, height);

		int count = buffer.getUnsigned();
		// Entry 0 is left as 0 (transparent)
		palette = new int[count + 1];

		for (int i = 0; i != count; ++i) {
			int color = buffer.getMedium();
			if (!isAlphaCompatTexture) {
				// Without alpha compatibility, every palette color is forced fully opaque.
				color |= 0xFF000000;
			}

			this.palette[i + 1] = color;
		}

		count = width * height;
		indices = new byte[count];

		for (int i = 0; i != count; ++i) {
			indices[i] = buffer.get();
			if (!isAlphaCompatTexture && indices[i] == 0) {
				this.opaque = false;
			}
		}

	}

	@Override
	public int getPixel(int i) {
		if (palette != null && indices != null) {
			// Indices are masked to 0..255 because byte is signed, and index 0 yields palette[0],
			// which is 0. After reset this returns -1.
			return palette[indices[i] & 255];
		} else {
			return -1;
		}
	}

	public String getType() {
		return "0";
	}

	@Override
	public String toString() {
		return getType() + "\t" + super.toString() + "\t" + (palette.length - 1);
	}
}
