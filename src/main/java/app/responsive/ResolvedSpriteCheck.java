/*
 * Validates the PayloadInfo produced for one sprite request, as the final thenApply stage of
 * SpriteBindings.resolveSprite. The payload's name, its path under "20/" and its generation hash
 * must match first. Then either the full metadata ranges (normal) or an all-empty suppressed
 * record (suppressed) must hold. Any failure becomes a CompletionException, so the returned future
 * completes exceptionally.
 */
package app.responsive;

import java.util.concurrent.CompletionException;
import java.util.function.Function;

public final class ResolvedSpriteCheck implements Function {
    public final SpriteBindings owner;
    public final String spriteName;
    public final WidgetSpriteInfo descriptor;
    public final boolean suppressed;

    public ResolvedSpriteCheck(SpriteBindings owner, String spriteName, WidgetSpriteInfo descriptor, boolean suppressed) {
        this.owner = owner;
        this.spriteName = spriteName;
        this.descriptor = descriptor;
        this.suppressed = suppressed;
    }

    /**
     * Function.apply cannot throw the checked SpriteException, so it is wrapped in
     * CompletionException and reaches callers as that failure's cause.
     */
    @Override
    public final Object apply(Object obj) {
        WidgetSpriteInfo descriptor = this.descriptor;
        PayloadInfo payload = (PayloadInfo) obj;
        String name = spriteName;
        try {
            boolean ok;
            if (payload == null) {
                ok = false;
            } else if (!name.equals(payload.name)) {
                ok = false;
            } else if (!"20/".concat(name).equals(payload.versionLabel)) {
                ok = false;
            } else ok = "7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4".equals(payload.generation);
            if (!ok) throw new SpriteException("OBMEDEX resolved sprite identity mismatch for ".concat(name));
            int format = payload.kind;
            int layer = payload.level;
            int width = payload.width;
            int height = payload.height;
            int rawLen = payload.gzip;
            int compressedLen = payload.encodedLength;
            String payloadSha = payload.jsonName;
            String decodedSha = payload.expectedHash;
            boolean ssKnown = payload.hashVerified;
            boolean payloadSuppressed = payload.suppressed;

            // When not suppressed, descriptor is non-null, because resolveSprite throws for
            // unknown names. The suppressed branch never reads descriptor, so it may be null
            // there.
            if (!suppressed) {
                // The area test is separate from the side limits: 4096 x 4096 passes each side
                // check, but its area of 16777216 exceeds 4194304. Both payload hashes must equal
                // descriptor.canonicalName.
                if (payloadSuppressed || layer == 0 || (format != 1 && format != 2)
                    || width <= 0 || width > 4096
                    || height <= 0 || height > 4096
                    || (long) width * height > 4194304L
                    || rawLen < 18 || rawLen > 8388608
                    || compressedLen <= 0 || compressedLen > 8388608
                    || !descriptor.canonicalName.equals(decodedSha)
                    || !descriptor.canonicalName.equals(payloadSha)
                    || !ssKnown)
                    throw new SpriteException("OBMEDEX resolved sprite metadata mismatch for ".concat(name));
            } else {
                // A suppressed result must be format 4 with zero layer, dimensions and lengths,
                // null hashes and verified false, which matches the placeholder resolveSprite
                // creates.
                if (!payloadSuppressed || format != 4 || layer != 0 || width != 0 || height != 0
                    || rawLen != 0 || compressedLen != 0
                    || payloadSha != null || decodedSha != null || ssKnown)
                    throw new SpriteException("OBMEDEX suppressed sprite result changed for ".concat(name));
            }
            return payload;
        } catch (SpriteException e) {
            throw new CompletionException(e);
        }
    }
}
