/*
 * Holds the working, partly mutable copy of a SpriteData that SpriteLoader resolves and rewrites.
 * The constructor copies scalars directly and clones arrays, so changes made here do not reach the
 * SpriteData or its builder. contentArrays is copied two levels deep because resolveSprite
 * replaces its inner arrays in place. A few fields are left non-final so they can change after
 * construction, and load bookkeeping fields that SpriteData lacks start at Java defaults unless
 * set otherwise.
 */
package app.responsive;

public final class SpriteState {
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
    public final int[] frameIndices;
    public final int[] frameDelays;
    public final int[][] contentArrays;
    public final boolean flipHorizontal;
    public final String nameKey;
    public final String labelKey;
    public final String[] optionNames;
    public final boolean interactive;
    public final int actionSlot;
    public final int cursorType;
    public final int menuPriority;
    public final int hoverIndex;
    public final String actionText;
    public final int[] actionSlots;
    public final String tooltipKey;
    public final String tooltipLabel;
    public final int parentSlot;
    public final int[] linkIndices;
    public final int[] altIndices;
    public final int[] subIndices;
    public final int subCount;
    public final boolean dynamicSize;
    /**
     * minWidth and maxWidth are not final, so they can change after construction.
     */
    public int minWidth;
    public int maxWidth;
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
    public final FrameTransform[] frameTransforms;
    public final int variantCount;
    public final boolean recolorable;
    public final boolean mirrored;
    /**
     * Mutable because SpriteLoader.resolveSprite replaces some values with a single value for each
     * group.
     */
    public int transformCount;
    public final int shadowOffset;
    public final int glowRadius;
    public final int lightLevel;
    public final boolean solid;
    public final boolean castsShadow;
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
    public final int specularLevel;
    public final float bumpStrength;
    /**
     * Created with every entry null; nothing in the constructor fills it.
     */
    public final StringBuilder[] contentBuilders;
    public final String soundKey;
    public final String animationKey;
    public final int version;

    /**
     * Runtime state with no counterpart in SpriteData. These fields start at Java defaults (0,
     * false, null) except where an initializer is shown.
     */
    public int loadCount;
    public boolean loaded;
    public int loadFlags;
    public int pendingCount;
    public int[] pendingLinks;
    public int[] pendingSlots;
    /**
     * Starts as NaN, which == never reports as equal to any float, itself included.
     */
    public float cachedScale = Float.NaN;
    public int cachedIndex = -1;
    public boolean primed;
    /**
     * Set by SpriteLoader.resolveSprite once any content array has been rewritten. Later calls
     * then leave contentArrays untouched.
     */
    public boolean contentRewritten;
    public int loadStage;
    public int loadIndex;

    public SpriteState(SpriteData data) {
        widthOffset = data.widthOffset;
        heightOffset = data.heightOffset;
        anchorX = data.anchorX;
        anchorY = data.anchorY;
        frameCount = data.frameCount;
        frameDuration = data.frameDuration;
        rotationAngle = data.rotationAngle;
        opacityLevel = data.opacityLevel;
        colorTint = data.colorTint;
        tintStrength = data.tintStrength;
        // Cloned so that runtime edits to this state never alter the SpriteData's array.
        frameIndices = copyIntArray(data.frameIndices);
        frameDelays = copyIntArray(data.frameDelays);
        // Two-level copy: a new outer array is filled with clones of each inner array, and null
        // inner arrays stay null.
        int[][] sourceArrays = data.contentArrays;
        int[][] clonedArrays = null;
        if (sourceArrays != null) {
            clonedArrays = new int[sourceArrays.length][];
            for (int i = 0; i < sourceArrays.length; i++) {
                clonedArrays[i] = copyIntArray(sourceArrays[i]);
            }
        }
        contentArrays = clonedArrays;
        flipHorizontal = data.flipHorizontal;
        nameKey = data.nameKey;
        labelKey = data.labelKey;
        // Shallow clone. The String elements are shared, which is harmless because strings cannot
        // change.
        optionNames = data.optionNames == null ? null : data.optionNames.clone();
        interactive = data.interactive;
        actionSlot = data.actionSlot;
        cursorType = data.cursorType;
        menuPriority = data.menuPriority;
        hoverIndex = data.hoverIndex;
        actionText = data.actionText;
        actionSlots = copyIntArray(data.actionSlots);
        tooltipKey = data.tooltipKey;
        // Carries SpriteData.tooltipText under a different name.
        tooltipLabel = data.tooltipText;
        parentSlot = data.parentSlot;
        linkIndices = copyIntArray(data.linkIndices);
        altIndices = copyIntArray(data.altIndices);
        subIndices = copyIntArray(data.subIndices);
        subCount = data.subCount;
        dynamicSize = data.dynamicSize;
        minWidth = data.minWidth;
        maxWidth = data.maxWidth;
        scalable = data.scalable;
        rotatable = data.rotatable;
        anchorList = copyIntArray(data.anchorList);
        anchorOffsets = copyIntArray(data.anchorOffsets);
        visibleOnLoad = data.visibleOnLoad;
        animated = data.animated;
        looping = data.looping;
        reversed = data.reversed;
        priorityLevel = data.priorityLevel;
        stackOrder = data.stackOrder;
        shortFrames = data.shortFrames == null ? null : data.shortFrames.clone();
        shortOffsets = data.shortOffsets == null ? null : data.shortOffsets.clone();
        // The array is new, but the FrameTransform objects in it are the same ones the SpriteData
        // holds.
        frameTransforms = data.frameTransforms == null ? null : data.frameTransforms.clone();
        variantCount = data.variantCount;
        recolorable = data.recolorable;
        mirrored = data.mirrored;
        transformCount = data.transformCount;
        shadowOffset = data.shadowOffset;
        glowRadius = data.glowRadius;
        lightLevel = data.lightLevel;
        solid = data.solid;
        castsShadow = data.castsShadow;
        textContent2 = data.textContent2;
        lit = data.lit;
        clickable = data.clickable;
        scaleFactor = data.scaleFactor;
        idleTransform = data.idleTransform;
        hoverTransform = data.hoverTransform;
        clipX = data.clipX;
        clipY = data.clipY;
        clipWidth = data.clipWidth;
        clipHeight = data.clipHeight;
        offsetX = data.offsetX;
        offsetY = data.offsetY;
        zoomLevel = data.zoomLevel;
        zoomStep = data.zoomStep;
        paddingLeft = data.paddingLeft;
        paddingRight = data.paddingRight;
        paddingTop = data.paddingTop;
        rotationSpeed = data.rotationSpeed;
        fadeIn = data.fadeIn;
        fadeOut = data.fadeOut;
        blendAmount = data.blendAmount;
        layerIndex = data.layerIndex;
        specularLevel = data.specularLevel;
        bumpStrength = data.bumpStrength;
        // A negative variantIndex makes the array creation throw NegativeArraySizeException.
        contentBuilders = data.variantIndex == 0 ? null : new StringBuilder[data.variantIndex];
        soundKey = data.soundKey;
        animationKey = data.animationKey;
        version = data.version;
    }
    /**
     * Same helper as SpriteData.copyIntArray: null stays null, and anything else is cloned.
     */
    public static int[] copyIntArray(int[] value) {
        return value == null ? null : value.clone();
    }
}
