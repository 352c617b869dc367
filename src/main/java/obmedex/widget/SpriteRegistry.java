/*
 * Checks a named-sprite binding set against fixed hashes and counts, decodes image payloads into
 * RGBA pixel arrays using name-dependent color rules, and keeps running totals of retained sprites
 * under fixed caps. bind must succeed first: it checks every record and descriptor and only then
 * builds a registry. decodeSprite matches a lease's identity to its key and then turns the lease's
 * encoded bytes into a PayloadDescriptor; it touches no registry state. retain adds that
 * descriptor to the shared map and counters under the lock. It then completes the caller's future
 * with either the descriptor already stored or the new one.
 */
package obmedex.widget;

import app.passkey.GlConstants;
import app.responsive.AvatarHolder;
import app.responsive.DepthComparator;
import app.responsive.PayloadInfo;
import app.responsive.SpriteBindings;
import app.responsive.WidgetSpriteInfo;
import com.badlogic.gdx.graphics.Pixmap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class SpriteRegistry {

  public final SpriteBindings bindings;
  public final String generation;
  public final String sourceId;
  public final PayloadDescriptor blankSprite;
  /**
   * Guards retainedSprites and the five counters below; retain reads and updates them while
   * holding it.
   */
  public final Object lock;
  public final ConcurrentHashMap pendingFutures;
  /**
   * Maps each descriptor name to its retained PayloadDescriptor; its size is the payload count
   * that retain checks against the cap of 775.
   */
  public final HashMap retainedSprites;
  /**
   * Running totals checked against 2873008 pixels and 11492032 bytes; the byte cap is exactly four
   * times the pixel cap.
   */
  public int retainedPixels;
  public long retainedBytes;
  /**
   * Counts of retained descriptors whose width field is 1, 2 or 3. For the full set of 775 they
   * must be exactly 749, 25 and 1, which sum to 775.
   */
  public int countFormat1;
  public int countFormat2;
  public int countFormat3;

  public SpriteRegistry(SpriteBindings bindings) {
    this.lock = new Object();
    this.pendingFutures = new ConcurrentHashMap();
    this.retainedSprites = new HashMap();
    this.bindings = bindings;
    // The generation is read through an unchecked cast, so a primary value that is not a String
    // fails here with ClassCastException.
    this.generation = (String) bindings.generation.primary;
    this.sourceId = bindings.sourceHash;
    // A failure to build the blank descriptor is rethrown unchecked, so the constructor declares
    // no checked exception.
    try {
      this.blankSprite = new PayloadDescriptor(sourceId);
    } catch (PayloadException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Adds one decoded descriptor, or returns the one already stored, and completes the promise in
   * both cases while holding the lock. Every new total is first computed into locals and checked.
   * Fields change only after all checks pass, so a PayloadException, or an ArithmeticException
   * from addExact, leaves the registry as it was and the promise incomplete.
   */
  public static void retain(
      SpriteRegistry registry, DepthComparator key, PayloadDescriptor descriptor, CompletableFuture promise)
      throws PayloadException {
    synchronized (registry.lock) {
      // A second retain for a name already present completes with the stored descriptor and adds
      // nothing to any total.
      PayloadDescriptor existing = (PayloadDescriptor) registry.retainedSprites.get(key.name);
      if (existing != null) {
        promise.complete(existing);
        return;
      }
      int nextPayloadCount = registry.retainedSprites.size() + 1;
      // Math.addExact throws ArithmeticException on int or long overflow instead of wrapping
      // around below the caps.
      int nextPixels = Math.addExact(registry.retainedPixels, descriptor.count);
      long nextBytes = Math.addExact(registry.retainedBytes, descriptor.byteLength);
      int nextFormat1 = registry.countFormat1;
      int nextFormat2 = registry.countFormat2;
      int nextFormat3 = registry.countFormat3;
      // The format is taken from descriptor.width. Any value other than 1, 2 or 3 is rejected
      // before any total is compared.
      switch (descriptor.width) {
        case 1:
          nextFormat1 += 1;
          break;
        case 2:
          nextFormat2 += 1;
          break;
        case 3:
          nextFormat3 += 1;
          break;
        default:
          throw new PayloadException(
              "unsupported retained OBMEDEX image format "
                  + GlConstants.getImageExtension(descriptor.width)
                  + " for "
                  + descriptor.name);
      }
      // Caps on every running total; e.g. a 776th payload, or a second format-3 descriptor, throws
      // here.
      if (nextPayloadCount > 775
          || nextPixels > 2873008
          || nextBytes > 11492032L
          || nextFormat1 > 749
          || nextFormat2 > 25
          || nextFormat3 > 1) {
        throw new PayloadException(
            "OBMEDEX widget pixel retention exceeds audited totals at "
                + descriptor.name
                + ": payloads="
                + nextPayloadCount
                + ", pixels="
                + nextPixels
                + ", bytes="
                + nextBytes
                + ", formats="
                + nextFormat1
                + "/"
                + nextFormat2
                + "/"
                + nextFormat3);
      }
      // When the count reaches exactly 775, the other totals must equal their caps, not merely
      // stay below them; e.g. 775 payloads with 2873000 pixels throws.
      if (nextPayloadCount == 775
          && (nextPixels != 2873008
              || nextBytes != 11492032L
              || nextFormat1 != 749
              || nextFormat2 != 25
              || nextFormat3 != 1)) {
        throw new PayloadException(
            "complete OBMEDEX widget pixel set does not match audited totals: pixels="
                + nextPixels
                + ", bytes="
                + nextBytes
                + ", formats="
                + nextFormat1
                + "/"
                + nextFormat2
                + "/"
                + nextFormat3);
      }
      // Commit point, reached only after every check, so the map and all counters change together.
      registry.retainedSprites.put(descriptor.name, descriptor);
      registry.retainedPixels = nextPixels;
      registry.retainedBytes = nextBytes;
      registry.countFormat1 = nextFormat1;
      registry.countFormat2 = nextFormat2;
      registry.countFormat3 = nextFormat3;
      promise.complete(descriptor);
    }
  }

  /**
   * Checks that the lease still matches the key and binding record, then decodes the encoded image
   * through libGDX Pixmap. It returns a PayloadDescriptor holding one int per pixel in row-major
   * order. Failures surface as PayloadException, and the Pixmaps created here are disposed on
   * every path.
   */
  public static PayloadDescriptor decodeSprite(
      DepthComparator key, WidgetSpriteInfo record, PayloadInfo lease) throws PayloadException {
    String name = key.name;
    // The key's variant must equal the lease generation. Its revision must equal the lease
    // expectedHash, the lease jsonName and the record canonicalName. The lease must be
    // hash-verified, not suppressed and at a nonzero level. The 4194304 limit allows e.g.
    // 2048x2048 but not 2048x2049, and the long cast keeps the product from overflowing int.
    if (lease == null
        || lease.suppressed
        || !name.equals(lease.name)
        || !key.variant.equals(lease.generation)
        || !key.revision.equals(lease.expectedHash)
        || !key.revision.equals(lease.jsonName)
        || !key.revision.equals(record.canonicalName)
        || !lease.hashVerified
        || lease.level == 0
        || lease.width <= 0
        || lease.height <= 0
        || (long) lease.width * lease.height > 4194304L) {
      throw new PayloadException(GlConstants.concatBuilder("OBMEDEX resolved pixel identity changed for ", name));
    }
    // Cloning the payload lets the length check and the decode see one snapshot, even if the lease
    // array is later changed.
    byte[] encodedBytes = lease.payload == null ? null : lease.payload.clone();
    if (encodedBytes == null || encodedBytes.length != lease.encodedLength) {
      throw new PayloadException(GlConstants.concatBuilder("OBMEDEX encoded image bytes changed for ", name));
    }
    Pixmap encodedBitmap = null;
    Pixmap bitmap = null;
    try {
      encodedBitmap = new Pixmap(encodedBytes, 0, encodedBytes.length);
      Pixmap source = encodedBitmap;
      // The decoded size must match the lease's declared size, which was already bounded above.
      if (source.getWidth() != lease.width || source.getHeight() != lease.height) {
        throw new PayloadException(
            "OBMEDEX decoded dimensions changed for "
                + name
                + ": source="
                + lease.width
                + "x"
                + lease.height
                + ", pixmap="
                + source.getWidth()
                + "x"
                + source.getHeight());
      }
      // Already in RGBA8888 it is reused; otherwise it is copied into a new RGBA8888 buffer. The
      // finally block disposes the copy only when it is a separate buffer, so no buffer is
      // disposed twice.
      bitmap = encodedBitmap.getFormat() == Pixmap.Format.RGBA8888 ? encodedBitmap : new Pixmap(source.getWidth(), source.getHeight(), Pixmap.Format.RGBA8888);
      if (bitmap != encodedBitmap) {
        bitmap.drawPixmap(encodedBitmap, 0, 0);
      }
      Pixmap pixmap = bitmap;
      // With blending off, drawPixel writes the zero color directly. Under source-over blending, a
      // fully transparent color would leave the existing pixel unchanged.
      bitmap.setBlending(Pixmap.Blending.None);
      if (isForcedTopLeft(name)) {
        // Writes 0, fully transparent black, into the top-left pixel for names matched by
        // isForcedTopLeft.
        pixmap.drawPixel(0, 0, 0);
      }
      boolean preserveOpaqueWhite = isLegacyWhite(name);
      int width = pixmap.getWidth();
      int height = pixmap.getHeight();
      long count = (long) width * (long) height;
      // Rechecks the limit on the decoded size; e.g. 2048x2048 gives 4194304 and passes.
      if (count <= 0L || count > 4194304L || count > Integer.MAX_VALUE) {
        throw new PayloadException("OBMEDEX decoded pixel count is invalid for " + name + ": " + count);
      }
      int[] pixels = new int[(int) count];
      int index = 0;
      for (int y = 0; y < height; ++y) {
        for (int x = 0; x < width; ++x) {
          int color = pixmap.getPixel(x, y);
          // getPixel returns RGBA8888, so shifting right by 8 drops alpha and the tests below
          // match the color whatever its alpha. E.g. 0xFFFFFF80 becomes -1 (0xFFFFFFFF) for legacy
          // names and 0 otherwise.
          int rgb = color >>> 8;
          // opaque white is kept only for legacy sprites, magenta is always transparent
          if (rgb == 16777215) {
            color = preserveOpaqueWhite ? -1 : 0;
          } else if (rgb == 16711935) {
            color = 0;
          }
          // The index equals y * width + x, so in a 4-pixel-wide image row 1 starts at index 4.
          pixels[index++] = color;
        }
      }
      return new PayloadDescriptor(key.name, lease.level, width, height, pixels, preserveOpaqueWhite);
    } catch (PayloadException error) {
      // PayloadExceptions pass through unchanged. Anything else, including decode errors thrown by
      // Pixmap, is wrapped with the sprite name.
      throw error;
    } catch (Throwable error) {
      throw new PayloadException("cannot decode OBMEDEX widget pixels for " + name, error);
    } finally {
      if (bitmap != null && bitmap != encodedBitmap) {
        bitmap.dispose();
      }
      if (encodedBitmap != null) {
        encodedBitmap.dispose();
      }
    }
  }

  /**
   * Feeds the pixels to SHA-256 as four bytes each, most significant byte first, in batches of up
   * to 256 pixels (1024 bytes). E.g. 600 pixels give two full 1024-byte updates and one final
   * 352-byte update. An empty array allocates a zero-length buffer and makes no update.
   */
  public static void digestPixels(int[] pixels) throws PayloadException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException error) {
      throw new PayloadException("SHA-256 unavailable", error);
    }
    // Taking the minimum with pixels.length keeps the buffer no larger than the input; e.g. 10
    // pixels give a 40-byte buffer.
    int chunkPixels = Math.min(pixels.length, 256);
    byte[] chunk = new byte[chunkPixels * 4];
    int length = 0;
    for (int pixel : pixels) {
      chunk[length++] = (byte) (pixel >>> 24);
      chunk[length++] = (byte) (pixel >>> 16);
      chunk[length++] = (byte) (pixel >>> 8);
      chunk[length++] = (byte) pixel;
      if (length == chunk.length) {
        digest.update(chunk);
        length = 0;
      }
    }
    // Flushes the partial last batch, passing only the filled prefix so that stale bytes from the
    // previous batch are not hashed.
    if (length != 0) {
      digest.update(chunk, 0, length);
    }
    byte[] actual = digest.digest();
    StringBuilder hash = new StringBuilder(actual.length * 2);
    for (byte value : actual) {
      hash.append(Character.forDigit((value >>> 4) & 0x0F, 16));
      hash.append(Character.forDigit(value & 0x0F, 16));
    }
  }

  /**
   * Accepts a binding set only when its generation, archive and state hashes match fixed values
   * and it reports 775 payloads and 11345 descriptors. It then checks every record and descriptor.
   * The first failure throws PayloadException, and no registry is built.
   */
  public static SpriteRegistry bind(SpriteBindings bindings) throws PayloadException {
    if (bindings == null) {
      throw new PayloadException("OBMEDEX named-sprite bindings are null");
    }
    if (!"7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4".equals((String) bindings.generation.primary)
        || !"fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc".equals(bindings.archive.mergedSha256)
        || !"fd2a6926f0a5f94196153c29aba5d74f0db7a285ab18ada1dc7df7fc25bd03bb".equals(bindings.stateHash)
        || bindings.payloadCount != 775
        || bindings.descriptorCount != 11345) {
      throw new PayloadException("OBMEDEX named-sprite bindings are not the audited generation");
    }
    int white = 0;
    int topLeft = 0;
    // Every ordered record needs a raw name and a 64-character canonical name. The loop also
    // counts the names that get legacy-white or forced-top-left handling in decodeSprite.
    for (WidgetSpriteInfo record : (List<WidgetSpriteInfo>) bindings.orderedBindings) {
      if (record == null
          || record.rawName == null
          || record.canonicalName == null
          || record.canonicalName.length() != 64) {
        throw new PayloadException("invalid OBMEDEX named-sprite payload binding");
      }
      if (isLegacyWhite(record.rawName)) {
        ++white;
      }
      if (isForcedTopLeft(record.rawName)) {
        ++topLeft;
      }
    }
    // Exactly 338 legacy-white and 8 forced-top-left names are required; e.g. moving one raw name
    // into or out of the legacy/ prefix changes the first count and fails bind.
    if (white != 338 || topLeft != 8) {
      throw new PayloadException(
          GlConstants.joinIntsWithStrings(
              white, topLeft, "OBMEDEX name-sensitive pixel totals changed: legacyWhite=", ", forcedTopLeft="));
    }
    // Slot must be 0 to 65534, both scales finite and positive, type 2 or 5, and spriteName the
    // normalized sourceName.
    for (AvatarHolder descriptor : (List<AvatarHolder>) bindings.bindings) {
      if (descriptor == null
          || descriptor.spriteName == null
          || descriptor.slot < 0
          || descriptor.slot >= 65535
          || !Float.isFinite(descriptor.scaleX)
          || !Float.isFinite(descriptor.scaleY)
          || descriptor.scaleX <= 0.0F
          || descriptor.scaleY <= 0.0F
          || descriptor.type != 2 && descriptor.type != 5
          || !descriptor.spriteName.equals(SpriteLoader.normalizeSpriteName(descriptor.sourceName))) {
        throw new PayloadException("invalid OBMEDEX named-sprite descriptor");
      }
      // A descriptor is blank when its spriteName equals sourceHash, and its skip flag must match
      // that. A non-blank descriptor must also resolve to an entry in bindingsByName after
      // normalization.
      boolean currentBlank = bindings.sourceHash.equals(descriptor.spriteName);
      if (descriptor.skip != currentBlank
          || !currentBlank
              && bindings.bindingsByName.get(SpriteLoader.normalizeSpriteName(descriptor.spriteName)) == null) {
        throw new PayloadException(
            "OBMEDEX named-sprite descriptor source mismatch at slot "
                + descriptor.slot
                + " "
                + descriptor.label);
      }
      // decodeSprite picks its pixel rules from the name. A raw source name and its normalized
      // sprite name must therefore fall into the same legacy-white and forced-top-left groups.
      if (isLegacyWhite(descriptor.sourceName) != isLegacyWhite(descriptor.spriteName)
          || isForcedTopLeft(descriptor.sourceName) != isForcedTopLeft(descriptor.spriteName)) {
        throw new PayloadException(
            "OBMEDEX raw alias changes pixel semantics at slot "
                + descriptor.slot
                + " "
                + descriptor.label);
      }
    }
    return new SpriteRegistry(bindings);
  }

  /**
   * Matches three path fragments anywhere in the name after lowercasing with Locale.ROOT, so the
   * test ignores case and the default locale. Being a substring test, it also matches e.g.
   * bank/bank_250 or BANK/Bank_25x. Null gives false.
   */
  public static boolean isForcedTopLeft(String name) {
    if (name == null) {
      return false;
    }
    String identity = name.toLowerCase(Locale.ROOT);
    return identity.contains("misc/blank")
        || identity.contains("bank/bank_0")
        || identity.contains("bank/bank_25");
  }

  /**
   * A case-sensitive prefix test, unlike isForcedTopLeft: legacy/a matches, but Legacy/a and
   * icons/fbt do not. Null gives false.
   */
  public static boolean isLegacyWhite(String name) {
    return name != null
        && (name.startsWith("legacy/")
            || name.startsWith("Icons/fbt")
            || name.startsWith("Icons/ibt"));
  }
}
