package obmedex.widget;

import java.io.IOException;
import java.security.MessageDigest;

public final class BoxSignature {

  public final int left;

  public final int top;

  public final int width;

  public final int height;

  public final int marginLeft;

  public final int marginTop;

  public final String boxKey;

  public final long keyHash;

  public final int[] values;

  public final String digest;

  public BoxSignature(SpriteIntent sprite, int[] values) throws IOException {
    this.left = sprite.left;
    this.top = sprite.top;
    this.width = sprite.width;
    this.height = sprite.height;
    this.marginLeft = sprite.marginLeft;
    this.marginTop = sprite.marginTop;
    // Width 32, height 16 and margins 0 and 2 give "box_32_16_0_2". Letters score 1–26 in either
    // case, digits 27–36.
    this.boxKey = "box_" + width + "_" + height + "_" + marginLeft + "_" + marginTop;
    // base-37 encoding of the first 25 characters; other characters only shift the value
    long key = 0L;
    for (int i = 0; i < boxKey.length() && i < 25; ++i) {
      int glyph = boxKey.charAt(i);
      key = key * 37L;
      if (glyph >= 65 && glyph <= 90) {
        key += (glyph - 65) + 1;
      } else if (glyph >= 97 && glyph <= 122) {
        key += (glyph - 97) + 1;
      } else if (glyph >= 48 && glyph <= 57) {
        key += (glyph - 48) + 27;
      }
    }
    // Strips trailing zero digits, so unmapped characters at the end do not change the key.
    while (key % 37L == 0L && key != 0L) {
      key /= 37L;
    }
    // Beyond twelve characters the product exceeds long range and wraps; the sign is dropped here.
    this.keyHash = key < 0L ? -key : key;
    this.values = values.clone();
    MessageDigest signature = SkillcapeRuntime.sha256Digest();
    for (int value : this.values) {
      SkillcapeRuntime.updateInt(signature, value);
    }
    this.digest = SkillcapeRuntime.toHex(signature.digest());
  }
}
