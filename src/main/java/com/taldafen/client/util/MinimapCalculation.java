/*
 * Paints one map tile as a 4×4 block of RGB pixels into a flat pixel array, starting at idx, with
 * each row of the block len entries after the one before. The tile is taken from
 * groundArray[h][x][y], or from the plane above when that slot is empty. If neither the ground nor
 * its subGround has a square tile, the cut tile is drawn instead, using two WorldController shape
 * tables that split the block into overlay and underlay pixels. A square tile is either shaded per
 * pixel from its corner HSL values or filled with one flat colour. Nothing is written when no
 * usable tile or colour is found.
 */
package com.taldafen.client.util;

import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.unknown.CutTile;
import com.taldafen.client.unknown.SquareTile;
import com.taldafen.client.view.Rasterizer;

public class MinimapCalculation {

	public static void test() {
		
	}
	
	/**
	 * Starts the draw with attempt set to 0.
	 */
	public static void calcMinimapHD(final Ground[][][] groundArray,
			final int[] pixels,
			int idx,
			final int h,
			final int x,
			final int y,
			final int len) {
		calcMinimapHD(groundArray, pixels, idx, h, x, y, len, 0);
	}

	public static void calcMinimapHD(final Ground[][][] groundArray,
			final int[] pixels,
			int idx,
			final int h,
			final int x,
			final int y,
			final int len,
			int attempt) {
		// Coordinates of 102 or more are ignored before any array access.
		if (y >= 102)
			return;
		
		if (x >= 102)
			return;
		
		Ground ground = groundArray[h][x][y];
		if (ground == null) {
			// fall back to the tile on the plane above
			if (h < 3) {
				ground = groundArray[h + 1][x][y];
			}
			if (ground == null) {
				return;
			}
		}
		final Ground subGround = ground.subGround;
		SquareTile squareTile = ground.squareTile;
		if (squareTile == null && ground.subGround != null) {
			squareTile = ground.subGround.squareTile;
		}

		if (squareTile == null) {
			
			if (ground.cutTile == null) {
				return;
			}

			final CutTile cutTile = ground.cutTile;
			
			final int shapeA = cutTile.shape;
			final int shapeB = cutTile.rotation;
			
			final int underlayColour = cutTile.underlayRGB;
			final int overlayColour = cutTile.overlayRGBA;
			
			// The table picked by shape and the index table picked by rotation together give a
			// 16-entry mask, read row by row; nonzero entries are overlay pixels and zero entries
			// are underlay.
			final int[] shapePoints = WorldController.firstFloorHalfShapes[shapeA];
			final int[] shapeIndices = WorldController.secondFloorHalfShapes[shapeB];
			
			int shapePtr = 0;

			// 12345678 marks a tile without per-corner HSL colours
			if (cutTile.color62 != 12345678) {

				// The upper bits of color62 pick the colour, and the low seven bits are blended:
				// l11 and l12 start as the left and right edge values scaled by four, and l13 and
				// l14 are their steps per row.
				int hs1 = cutTile.color62 & ~0x7f;
				int l11 = cutTile.color92 & 0x7f;
				int l12 = cutTile.color82 & 0x7f;
				int l13 = (cutTile.color62 & 0x7f) - l11;
				int l14 = (cutTile.color72 & 0x7f) - l12;
				l11 <<= 2;
				l12 <<= 2;
				
				for (int linePtr = 0; linePtr < 4; linePtr++) {

					int[] groundTextures = cutTile.groundTextures;
					
					// Columns sit at 0, 1/4, 1/2 and 3/4 across the row; with a left value of 40
					// and a right value of 80, the four pixels get 40, 50, 60 and 70.
					if (shapePoints[shapeIndices[shapePtr++]] != 0) {
						pixels[idx] = Rasterizer.hsl2rgb[hs1 | l11 >> 2];
					}
					if (shapePoints[shapeIndices[shapePtr++]] != 0) {
						pixels[idx + 1] = Rasterizer.hsl2rgb[hs1 | l11 * 3 + l12 >> 4];
					}
					if (shapePoints[shapeIndices[shapePtr++]] != 0) {
						pixels[idx + 2] = Rasterizer.hsl2rgb[hs1 | l11 + l12 >> 3];
					}
					if (shapePoints[shapeIndices[shapePtr++]] != 0) {
						pixels[idx + 3] = Rasterizer.hsl2rgb[hs1 | l11 + l12 * 3 >> 4];
					}
					
					l11 += l13;
					l12 += l14;
					idx += len;
				}

				// Rewinding idx by four rows and shapePtr by 16 entries repaints the same block,
				// this time filling the zero-mask pixels from the color61 set.
				if (underlayColour != 0 && cutTile.color61 != 12345678) {
					idx -= (len << 2);
					shapePtr -= 16;
					hs1 = cutTile.color61 & ~0x7f;
					int l111 = cutTile.color91 & 0x7f;
					int l121 = cutTile.color81 & 0x7f;
					l13 = (cutTile.color61 & 0x7f) - l111;
					l14 = (cutTile.color71 & 0x7f) - l121;
					l111 <<= 2;
					l121 <<= 2;
					
					for (int i = 0; i < 4; i++) {

						if (shapePoints[shapeIndices[shapePtr++]] == 0) {
							pixels[idx] = Rasterizer.hsl2rgb[hs1 | l111 >> 2];
						}
						if (shapePoints[shapeIndices[shapePtr++]] == 0) {
							pixels[idx + 1] = Rasterizer.hsl2rgb[hs1 | l111 * 3 + l121 >> 4];
						}
						if (shapePoints[shapeIndices[shapePtr++]] == 0) {
							pixels[idx + 2] = Rasterizer.hsl2rgb[hs1 | l111 + l121 >> 3];
						}
						if (shapePoints[shapeIndices[shapePtr++]] == 0) {
							pixels[idx + 3] = Rasterizer.hsl2rgb[hs1 | l111 + l121 * 3 >> 4];
						}

						l111 += l13;
						l121 += l14;
						idx += len;
					}
				}
			} else if (underlayColour != 0) {
				// Without shaded colours every pixel is written, overlay where the mask is set and
				// underlay elsewhere.
				for (int i2 = 0; i2 < 4; i2++) {

					pixels[idx] = shapePoints[shapeIndices[shapePtr++]] != 0 ? overlayColour : underlayColour;
					pixels[idx + 1] = shapePoints[shapeIndices[shapePtr++]] != 0 ? overlayColour : underlayColour;
					pixels[idx + 2] = shapePoints[shapeIndices[shapePtr++]] != 0 ? overlayColour : underlayColour;
					pixels[idx + 3] = shapePoints[shapeIndices[shapePtr++]] != 0 ? overlayColour : underlayColour;
					idx += len;
				}
			} else {
				// With no underlay colour only masked pixels are painted, and the rest keep their
				// old values.
				for (int j3 = 0; j3 < 4; j3++) {
					
					if (shapePoints[shapeIndices[shapePtr++]] != 0) {
						pixels[idx] = overlayColour;
					}
					if (shapePoints[shapeIndices[shapePtr++]] != 0) {
						pixels[idx + 1] = overlayColour;
					}
					if (shapePoints[shapeIndices[shapePtr++]] != 0) {
						pixels[idx + 2] = overlayColour;
					}
					if (shapePoints[shapeIndices[shapePtr++]] != 0) {
						pixels[idx + 3] = overlayColour;
					}
					
					idx += len;
					
				}
			}

			return;
		}
		
		final int color = squareTile.color;

		if (squareTile.colorTL != 12345678) {

			// This is the same corner blend as the cut tile, from colorTL and colorTR along the
			// top row, stepping toward colorBL and colorBR on each later row.
			final int c1 = squareTile.colorTL & ~0x7f;
			final int c2 = squareTile.colorTL & 0x7f;
			final int c3 = squareTile.colorTR & 0x7f;
			final int c4 = (squareTile.colorBL & 0x7f) - c2;
			final int px = (squareTile.colorBR & 0x7f) - c3;
			int t1 = c2 << 2;
			int t2 = c3 << 2;
			for (int j4 = 0; j4 < 4; j4++) {
				
				final int groundTexture = squareTile.groundTexture;
				
				pixels[idx] = Rasterizer.hsl2rgb[c1 | t1 >> 2];
				pixels[idx + 1] = Rasterizer.hsl2rgb[c1 | t1 * 3 + t2 >> 4];
				pixels[idx + 2] = Rasterizer.hsl2rgb[c1 | t1 + t2 >> 3];
				pixels[idx + 3] = Rasterizer.hsl2rgb[c1 | t1 + t2 * 3 >> 4];

				t1 += c4;
				t2 += px;
				idx += len;
			}

			return;

		}

		// Only a non-positive overlayTexture falls back to the subGround's value; a result of zero
		// draws nothing.
		int color1 = squareTile.overlayTexture;
		if (color1 <= 0 && ground.subGround != null && ground.subGround.squareTile != null) {
			color1 = ground.subGround.squareTile.overlayTexture;
		}

		if (color1 == 0) {
			return;
		}
		
		for (int k = 0; k < 4; k++) {
			pixels[idx] = color1;
			pixels[idx + 1] = color1;
			pixels[idx + 2] = color1;
			pixels[idx + 3] = color1;
			idx += len;
		}
	}

}
