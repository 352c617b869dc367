/*
 * Holds one sprite's definition as public final fields taken from a SpriteDataBuilder, and decides
 * whether two definitions match. The constructor assigns every builder value directly, so arrays
 * and FrameTransform objects stay shared with the builder. sameAs walks the fields in a fixed
 * order and returns false at the first difference. It compares arrays with Arrays.equals or
 * deepEquals, strings with objectsEqual, transforms with sameTransform and floats with
 * sameFloatBits. SpriteState takes a SpriteData as its starting point and makes its own copies of
 * the arrays it keeps.
 */
package app.responsive;

import java.util.Arrays;

public final class SpriteData {

    /**
     * Plain int fields are compared with == in sameAs. SpriteState copies widthOffset, and
     * SpriteLoader prints the state's widthOffset as the slot number in its warning text.
     */
    public final int widthOffset;
    public final int heightOffset;
    public final int anchorX;
    public final int anchorY;
    public final int frameCount;
    public final int frameDuration;
    public final int rotationAngle;
    public final int opacityLevel;
    public final int colorTint;
    public final int tintStrength;
    /**
     * Array fields hold the builder's own arrays, not copies. sameAs compares them by content with
     * Arrays.equals, where two nulls match but a null and an empty array do not.
     */
    public final int[] frameIndices;
    public final int[] frameDelays;
    /**
     * Compared with Arrays.deepEquals because each element is itself an array, which plain
     * Arrays.equals would compare only by reference. SpriteState copies both levels, so
     * SpriteLoader's in-place rewrites of a state's triples never reach this object.
     */
    public final int[][] contentArrays;
    public final boolean flipHorizontal;
    public final String nameKey;
    public final String labelKey;
    /**
     * Compared element by element with equals. A null entry matches only a null entry in the same
     * position.
     */
    public final String[] optionNames;
    public final boolean interactive;
    /**
     * actionCount and groupId take part in sameAs, but SpriteState has no field for either.
     */
    public final int actionCount;
    public final int actionSlot;
    public final int cursorType;
    public final int menuPriority;
    public final int hoverIndex;
    public final int groupId;
    public final String actionText;
    public final int[] actionSlots;
    public final int actionMode;
    public final String tooltipKey;
    public final boolean hasTooltip;
    public final boolean hidden;
    /**
     * Left out of sameAs, so two definitions that differ only here still match. SpriteState keeps
     * this value under the name tooltipLabel.
     */
    public final String tooltipText;
    public final int parentSlot;
    public final boolean sticky;
    public final boolean wrapAround;
    public final boolean clipToBounds;
    public final int[] linkIndices;
    public final int[] altIndices;
    public final int[] subIndices;
    public final int subCount;
    public final boolean dynamicSize;
    public final int minWidth;
    public final int maxWidth;
    public final boolean scalable;
    public final boolean rotatable;
    public final int[] anchorList;
    public final int[] anchorOffsets;
    public final boolean visibleOnLoad;
    public final boolean animated;
    public final boolean looping;
    public final boolean reversed;
    public final int priorityLevel;
    public final int stackOrder;
    public final short[] shortFrames;
    public final short[] shortOffsets;
    /**
     * sameAs compares this array entry by entry with sameTransform rather than Arrays.equals.
     * Entries therefore match on path and float bits, not on FrameTransform.equals.
     */
    public final FrameTransform[] frameTransforms;
    /**
     * colorTable and alphaTable are part of sameAs, but SpriteState keeps no copy of them.
     */
    public final short[] colorTable;
    public final short[] alphaTable;
    public final int variantCount;
    public final boolean recolorable;
    public final boolean mirrored;
    public final boolean hasTransparency;
    /**
     * SpriteState copies this into a mutable field. SpriteLoader.resolveSprite may then fold some
     * values of that field into a single value.
     */
    public final int transformCount;
    public final int shadowOffset;
    public final int glowRadius;
    public final int lightLevel;
    public final boolean solid;
    public final boolean castsShadow;
    public final boolean isTransparent;
    /**
     * Float fields go through sameFloatBits in sameAs, so a NaN here matches a NaN with identical
     * bits, and 0.0 does not match -0.0.
     */
    public final float alphaScale;
    /**
     * Also missing from sameAs, like tooltipText, although SpriteState does copy it.
     */
    public final String textContent2;
    public final boolean lit;
    public final boolean clickable;
    public final float scaleFactor;
    public final FrameTransform idleTransform;
    public final FrameTransform hoverTransform;
    public final int clipX;
    public final int clipY;
    public final int clipWidth;
    public final int clipHeight;
    public final int offsetX;
    public final int offsetY;
    public final int zoomLevel;
    public final int zoomStep;
    public final int paddingLeft;
    public final int paddingRight;
    public final int paddingTop;
    public final float rotationSpeed;
    public final int fadeIn;
    public final int fadeOut;
    public final float blendAmount;
    public final int layerIndex;
    public final boolean cached;
    public final int ambientLevel;
    public final int specularLevel;
    public final float bumpStrength;
    /**
     * SpriteState uses this as the length of its contentBuilders array; zero means it creates no
     * array.
     */
    public final int variantIndex;
    public final String soundKey;
    public final String animationKey;
    public final int version;

    /**
     * Plain assignment of every builder value. Arrays and transforms are the builder's own
     * objects, so changing them through the builder after construction also changes this object.
     */
    public SpriteData(SpriteDataBuilder builder) {
        widthOffset = builder.widthOffset;
        heightOffset = builder.heightOffset;
        anchorX = builder.anchorX;
        anchorY = builder.anchorY;
        frameCount = builder.frameCount;
        frameDuration = builder.frameDuration;
        rotationAngle = builder.rotationAngle;
        opacityLevel = builder.opacityLevel;
        colorTint = builder.colorTint;
        tintStrength = builder.tintStrength;
        frameIndices = builder.frameIndices;
        frameDelays = builder.frameDelays;
        contentArrays = builder.contentArrays;
        flipHorizontal = builder.flipHorizontal;
        nameKey = builder.nameKey;
        labelKey = builder.labelKey;
        optionNames = builder.optionNames;
        interactive = builder.interactive;
        actionCount = builder.actionCount;
        actionSlot = builder.actionSlot;
        cursorType = builder.cursorType;
        menuPriority = builder.menuPriority;
        hoverIndex = builder.hoverIndex;
        groupId = builder.groupId;
        actionText = builder.actionText;
        actionSlots = builder.actionSlots;
        actionMode = builder.actionMode;
        tooltipKey = builder.tooltipKey;
        hasTooltip = builder.hasTooltip;
        hidden = builder.hidden;
        tooltipText = builder.tooltipText;
        parentSlot = builder.parentSlot;
        sticky = builder.sticky;
        wrapAround = builder.wrapAround;
        clipToBounds = builder.clipToBounds;
        linkIndices = builder.linkIndices;
        altIndices = builder.altIndices;
        subIndices = builder.subIndices;
        subCount = builder.subCount;
        dynamicSize = builder.dynamicSize;
        minWidth = builder.minWidth;
        maxWidth = builder.maxWidth;
        scalable = builder.scalable;
        rotatable = builder.rotatable;
        anchorList = builder.anchorList;
        anchorOffsets = builder.anchorOffsets;
        visibleOnLoad = builder.visibleOnLoad;
        animated = builder.animated;
        looping = builder.looping;
        reversed = builder.reversed;
        priorityLevel = builder.priorityLevel;
        stackOrder = builder.stackOrder;
        shortFrames = builder.shortFrames;
        shortOffsets = builder.shortOffsets;
        frameTransforms = builder.frameTransforms;
        colorTable = builder.colorTable;
        alphaTable = builder.alphaTable;
        variantCount = builder.variantCount;
        recolorable = builder.recolorable;
        mirrored = builder.mirrored;
        hasTransparency = builder.hasTransparency;
        transformCount = builder.transformCount;
        shadowOffset = builder.shadowOffset;
        glowRadius = builder.glowRadius;
        lightLevel = builder.lightLevel;
        solid = builder.solid;
        castsShadow = builder.castsShadow;
        isTransparent = builder.isTransparent;
        alphaScale = builder.alphaScale;
        textContent2 = builder.textContent2;
        lit = builder.lit;
        clickable = builder.clickable;
        scaleFactor = builder.scaleFactor;
        idleTransform = builder.idleTransform;
        hoverTransform = builder.hoverTransform;
        clipX = builder.clipX;
        clipY = builder.clipY;
        clipWidth = builder.clipWidth;
        clipHeight = builder.clipHeight;
        offsetX = builder.offsetX;
        offsetY = builder.offsetY;
        zoomLevel = builder.zoomLevel;
        zoomStep = builder.zoomStep;
        paddingLeft = builder.paddingLeft;
        paddingRight = builder.paddingRight;
        paddingTop = builder.paddingTop;
        rotationSpeed = builder.rotationSpeed;
        fadeIn = builder.fadeIn;
        fadeOut = builder.fadeOut;
        blendAmount = builder.blendAmount;
        layerIndex = builder.layerIndex;
        cached = builder.cached;
        ambientLevel = builder.ambientLevel;
        specularLevel = builder.specularLevel;
        bumpStrength = builder.bumpStrength;
        variantIndex = builder.variantIndex;
        soundKey = builder.soundKey;
        animationKey = builder.animationKey;
        version = builder.version;
    }

    /**
     * Returns null for null and otherwise a clone. For an int[] the clone is fully independent,
     * because its elements are primitives.
     */
    public static int[] copyIntArray(int[] value) {
        return value == null ? null : value.clone();
    }

    /**
     * Null-safe equality: two nulls match, a null never matches a non-null, and otherwise a's
     * equals decides.
     */
    public static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * True when both are the same reference, including both null. If exactly one is null, the &&
     * chain fails before any field is read. Otherwise name must be equal by objectsEqual and both
     * scales must have identical bits.
     */
    public static boolean sameTransform(FrameTransform a, FrameTransform b) {
        return a == b || a != null && b != null && objectsEqual(a.name, b.name)
                && sameFloatBits(a.scaleX, b.scaleX)
                && sameFloatBits(a.scaleY, b.scaleY);
    }

    // Compares floats by their raw bit patterns, so NaN equals NaN and 0.0 differs from -0.0.
    public static boolean sameFloatBits(float a, float b) {
        // Raw bits keep the NaN payload, so two NaNs with different payloads do not match here.
        return Float.floatToRawIntBits(a) == Float.floatToRawIntBits(b);
    }

    // Field-by-field comparison; tooltipText is not part of it.
    public final boolean sameAs(SpriteData data) {
        // A null argument never matches. Passing this object itself is not short-circuited; every
        // comparison simply runs and passes.
        if (data == null) {
            return false;
        }
        // The first group covers fields up to shortOffsets. Ints and booleans use ==, strings use
        // objectsEqual, and arrays use Arrays.equals, with deepEquals for the nested
        // contentArrays.
        if (widthOffset != data.widthOffset || heightOffset != data.heightOffset || anchorX != data.anchorX
                || anchorY != data.anchorY || frameCount != data.frameCount || frameDuration != data.frameDuration
                || rotationAngle != data.rotationAngle || opacityLevel != data.opacityLevel || colorTint != data.colorTint
                || tintStrength != data.tintStrength || !Arrays.equals(frameIndices, data.frameIndices)
                || !Arrays.equals(frameDelays, data.frameDelays)
                || !Arrays.deepEquals(contentArrays, data.contentArrays)
                || flipHorizontal != data.flipHorizontal
                || !objectsEqual(nameKey, data.nameKey) || !objectsEqual(labelKey, data.labelKey)
                || !Arrays.equals(optionNames, data.optionNames) || interactive != data.interactive
                || actionCount != data.actionCount || actionSlot != data.actionSlot
                || cursorType != data.cursorType || menuPriority != data.menuPriority
                || hoverIndex != data.hoverIndex || groupId != data.groupId
                || !objectsEqual(actionText, data.actionText)
                || !Arrays.equals(actionSlots, data.actionSlots) || actionMode != data.actionMode
                || !objectsEqual(tooltipKey, data.tooltipKey)
                || hasTooltip != data.hasTooltip || hidden != data.hidden
                || parentSlot != data.parentSlot || sticky != data.sticky
                || wrapAround != data.wrapAround || clipToBounds != data.clipToBounds
                || !Arrays.equals(linkIndices, data.linkIndices)
                || !Arrays.equals(altIndices, data.altIndices)
                || !Arrays.equals(subIndices, data.subIndices) || subCount != data.subCount
                || dynamicSize != data.dynamicSize
                || minWidth != data.minWidth || maxWidth != data.maxWidth || scalable != data.scalable
                || rotatable != data.rotatable || !Arrays.equals(anchorList, data.anchorList)
                || !Arrays.equals(anchorOffsets, data.anchorOffsets)
                || visibleOnLoad != data.visibleOnLoad || animated != data.animated
                || looping != data.looping || reversed != data.reversed
                || priorityLevel != data.priorityLevel || stackOrder != data.stackOrder
                || !Arrays.equals(shortFrames, data.shortFrames)
                || !Arrays.equals(shortOffsets, data.shortOffsets)) {
            return false;
        }
        // The same array reference, or both null, skips the element loop entirely.
        if (frameTransforms != data.frameTransforms) {
            // A null on only one side, or a length mismatch, ends the comparison before any
            // element is read.
            if (frameTransforms == null || data.frameTransforms == null
                    || frameTransforms.length != data.frameTransforms.length) {
                return false;
            }
            // Entries are paired by index, so the same transforms in a different order do not
            // match.
            for (int i = 0; i < frameTransforms.length; i++) {
                if (!sameTransform(frameTransforms[i], data.frameTransforms[i])) {
                    return false;
                }
            }
        }
        // Remaining fields, with floats compared by bits. textContent2 is never compared, so it
        // has no effect on the result.
        return Arrays.equals(colorTable, data.colorTable) && Arrays.equals(alphaTable, data.alphaTable)
                && variantCount == data.variantCount
                && recolorable == data.recolorable && mirrored == data.mirrored
                && hasTransparency == data.hasTransparency && transformCount == data.transformCount
                && shadowOffset == data.shadowOffset && glowRadius == data.glowRadius
                && lightLevel == data.lightLevel && solid == data.solid
                && castsShadow == data.castsShadow && isTransparent == data.isTransparent
                && sameFloatBits(alphaScale, data.alphaScale)
                && lit == data.lit && clickable == data.clickable
                && sameFloatBits(scaleFactor, data.scaleFactor)
                && sameTransform(idleTransform, data.idleTransform)
                && sameTransform(hoverTransform, data.hoverTransform) && clipX == data.clipX
                && clipY == data.clipY && clipWidth == data.clipWidth && clipHeight == data.clipHeight
                && offsetX == data.offsetX && offsetY == data.offsetY && zoomLevel == data.zoomLevel
                && zoomStep == data.zoomStep && paddingLeft == data.paddingLeft
                && paddingRight == data.paddingRight && paddingTop == data.paddingTop
                && sameFloatBits(rotationSpeed, data.rotationSpeed)
                && fadeIn == data.fadeIn && fadeOut == data.fadeOut
                && sameFloatBits(blendAmount, data.blendAmount)
                && layerIndex == data.layerIndex && cached == data.cached
                && ambientLevel == data.ambientLevel && specularLevel == data.specularLevel
                && sameFloatBits(bumpStrength, data.bumpStrength)
                && variantIndex == data.variantIndex && objectsEqual(soundKey, data.soundKey)
                && objectsEqual(animationKey, data.animationKey) && version == data.version;
    }
}
