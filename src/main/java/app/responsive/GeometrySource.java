/*
 * The totals of one named-sprite binding build, in the order SpriteBindings reports them:
 * descriptors by owner field, suppressed ones, raw and canonical names, payload names, eager
 * intents and payloads, payloads only loaded on demand, and names bound at more than one scale.
 */
package app.responsive;

public final class GeometrySource {
    public final int descriptors;
    public final int overlaySprites;
    public final int overlayModels;
    public final int spriteTextures;
    public final int suppressedDescriptors;
    public final int rawNames;
    public final int canonicalNames;
    public final int payloadNames;
    public final int eagerIntents;
    public final int eagerPayloads;
    public final int lazyOnlyPayloads;
    public final int multiScaleNames;

    public GeometrySource(int descriptors, int overlaySprites, int overlayModels, int spriteTextures,
            int suppressedDescriptors, int rawNames, int canonicalNames, int payloadNames, int eagerIntents,
            int eagerPayloads, int lazyOnlyPayloads, int multiScaleNames) {
        this.descriptors = descriptors;
        this.overlaySprites = overlaySprites;
        this.overlayModels = overlayModels;
        this.spriteTextures = spriteTextures;
        this.suppressedDescriptors = suppressedDescriptors;
        this.rawNames = rawNames;
        this.canonicalNames = canonicalNames;
        this.payloadNames = payloadNames;
        this.eagerIntents = eagerIntents;
        this.eagerPayloads = eagerPayloads;
        this.lazyOnlyPayloads = lazyOnlyPayloads;
        this.multiScaleNames = multiScaleNames;
    }

    @Override
    public String toString() {
        return "descriptors=" + descriptors + ", overlaySprites=" + overlaySprites + ", overlayModels=" + overlayModels
            + ", spriteTextures=" + spriteTextures + ", suppressedDescriptors=" + suppressedDescriptors
            + ", rawNames=" + rawNames + ", canonicalNames=" + canonicalNames + ", payloadNames=" + payloadNames
            + ", eagerIntents=" + eagerIntents + ", eagerPayloads=" + eagerPayloads
            + ", lazyOnlyPayloads=" + lazyOnlyPayloads + ", multiScaleNames=" + multiScaleNames;
    }
}
