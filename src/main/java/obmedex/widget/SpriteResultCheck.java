/*
 * Last stage of SpriteBindings.resolve. It checks that the resolved descriptor belongs to the
 * requested name and a fixed source generation hash. It then applies the loaded-sprite rules, or,
 * when canonical is set, the suppressed-sprite rules. Every failure is thrown as a
 * CompletionException wrapping SpriteException, so the future fails with it.
 */
package obmedex.widget;

import java.util.concurrent.CompletionException;
import java.util.function.Function;

public final class SpriteResultCheck implements Function<ArchiveDescriptor, ArchiveDescriptor> {

    public final SpriteBindings bindings;
    public final String name;
    public final SpriteInfo info;
    public final boolean canonical;

    public SpriteResultCheck(SpriteBindings bindings, String name, SpriteInfo info, boolean canonical) {
        this.bindings = bindings;
        this.name = name;
        this.info = info;
        this.canonical = canonical;
    }

    @Override
    public ArchiveDescriptor apply(ArchiveDescriptor sprite) {
        // The path must be "20/" followed by the name, so the name icons/a needs the path
        // 20/icons/a.
        if (sprite == null || !name.equals(sprite.name) || !"20/".concat(name).equals(sprite.path)
                || !"7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4"
                        .equals(sprite.sourceGenerationSha256)) {
            throw new CompletionException(
                    new SpriteException("OBMEDEX resolved sprite identity mismatch for ".concat(name)));
        }
        if (!canonical) {
            // Format must be 1 or 2, each side 1..4096, and the area at most 4,194,304 pixels,
            // computed in long. For example, 4096×1025 passes the side checks but fails with
            // 4,198,400 pixels. Both bundle hashes must equal info.source.
            if (sprite.suppressed || sprite.length == 0
                    || sprite.format != 1 && sprite.format != 2
                    || sprite.width <= 0 || sprite.width > 4096
                    || sprite.height <= 0 || sprite.height > 4096
                    || (long) sprite.width * sprite.height > 4194304L
                    || sprite.gzippedByteCount < 18 || sprite.gzippedByteCount > 8388608
                    || sprite.encodedByteCount <= 0 || sprite.encodedByteCount > 8388608
                    || !info.source.equals(sprite.actualSourceBundleSha256)
                    || !info.source.equals(sprite.expectedSourceBundleSha256)
                    || !sprite.bytesVerified) {
                throw new CompletionException(
                        new SpriteException("OBMEDEX resolved sprite metadata mismatch for ".concat(name)));
            }
            return sprite;
        }
        // A suppressed result must carry format 4, zero length, zero sizes and byte counts, null
        // bundle hashes and no verified bytes.
        if (!sprite.suppressed || sprite.format != 4 || sprite.length != 0
                || sprite.width != 0 || sprite.height != 0
                || sprite.gzippedByteCount != 0 || sprite.encodedByteCount != 0
                || sprite.expectedSourceBundleSha256 != null || sprite.actualSourceBundleSha256 != null
                || sprite.bytesVerified) {
            throw new CompletionException(
                    new SpriteException("OBMEDEX suppressed sprite result changed for ".concat(name)));
        }
        return sprite;
    }
}
