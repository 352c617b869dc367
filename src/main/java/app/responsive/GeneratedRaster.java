/*
 * Captures one generated sprite: it copies the slot, kind, size, seed color and variant from a
 * SpriteIntent, derives a text cache key and a base-37 number from it, and keeps its own pixel
 * copy with a hex SHA-256 of it, all set once in the constructor.
 */
package app.responsive;

import java.io.IOException;
import java.security.MessageDigest;

public final class GeneratedRaster {

  public final int slot;

  public final int kind;

  public final int width;

  public final int height;

  public final int seedColor;

  public final int variant;

  public final String cacheKey;

  public final long base37;

  public final int[] pixels;

  public final String rgbaSha256;

  public GeneratedRaster(SpriteIntent sprite, int[] pixels) throws IOException {
    this.slot = sprite.slot;
    this.kind = sprite.kind;
    this.width = sprite.width;
    this.height = sprite.height;
    this.seedColor = sprite.color;
    this.variant = sprite.variant;
    // Width 32, height 16, seed color 0 and variant 2 give "box_32_16_0_2". Letters score 1–26 in either
    // case, digits 27–36.
    this.cacheKey = "box_" + width + "_" + height + "_" + seedColor + "_" + variant;
    // base-37 encoding of the first 25 characters; other characters only shift the value
    long key = 0L;
    for (int i = 0; i < cacheKey.length() && i < 25; ++i) {
      int glyph = cacheKey.charAt(i);
      key = key * 37L;
      if (glyph >= 65 && glyph <= 90) {
        key += (glyph - 65) + 1;
      } else if (glyph >= 97 && glyph <= 122) {
        key += (glyph - 97) + 1;
      } else if (glyph >= 48 && glyph <= 57) {
        key += (glyph - 48) + 27;
      }
    }
    // Divides off trailing zero base-37 digits, so trailing underscores drop out: "box_" and "box"
    // both give 3317.
    while (key % 37L == 0L && key != 0L) {
      key /= 37L;
    }
    // Long keys can wrap past the long range; a negative result is stored negated.
    this.base37 = key < 0L ? -key : key;
    // Cloned so later writes to the caller's array change neither these pixels nor their hash.
    this.pixels = pixels.clone();
    MessageDigest signature = PostLinkRuntime.sha256Digest();
    for (int value : this.pixels) {
      PostLinkRuntime.updateInt(signature, value);
    }
    this.rgbaSha256 = PostLinkRuntime.toHex(signature.digest());
  }
}
