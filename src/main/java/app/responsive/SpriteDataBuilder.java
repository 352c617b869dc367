/*
 * The mutable counterpart of SpriteData: a decoder fills these fields one by one and then hands
 * the builder to the SpriteData constructor, which takes every value over as it is.
 */
package app.responsive;

public final class SpriteDataBuilder {
    /**
     * Holds the slot number passed to the constructor, so it names the record's slot unless a
     * decoder assigns it later.
     */
    public int widthOffset;
    public int heightOffset;
    public int anchorX;
    public int anchorY;
    public int frameCount;
    public int frameDuration;
    public int rotationAngle;
    public int opacityLevel;
    public int colorTint;
    public int tintStrength;
    public int[] frameIndices;
    public int[] frameDelays;
    public int[][] contentArrays;
    public boolean flipHorizontal;
    public String nameKey;
    public String labelKey;
    public String[] optionNames;
    public boolean interactive;
    public int actionCount;
    public int actionSlot;
    public int cursorType;
    public int menuPriority;
    public int hoverIndex;
    public int groupId;
    public String actionText;
    public int[] actionSlots;
    public int actionMode;
    public String tooltipKey;
    public boolean hasTooltip;
    public boolean hidden;
    public String tooltipText;
    public int parentSlot;
    public boolean sticky;
    public boolean wrapAround;
    public boolean clipToBounds;
    public int[] linkIndices;
    public int[] altIndices;
    public int[] subIndices;
    public int subCount;
    public boolean dynamicSize;
    public int minWidth;
    public int maxWidth;
    public boolean scalable;
    public boolean rotatable;
    public int[] anchorList;
    public int[] anchorOffsets;
    public boolean visibleOnLoad;
    public boolean animated;
    public boolean looping;
    public boolean reversed;
    public int priorityLevel;
    public int stackOrder;
    public short[] shortFrames;
    public short[] shortOffsets;
    /**
     * Null until assigned. A non-null element need not name a sprite, because
     * FrameTransform.isEmpty is true for a null or empty name.
     */
    public FrameTransform[] frameTransforms;
    public short[] colorTable;
    public short[] alphaTable;
    public int variantCount;
    public boolean recolorable;
    public boolean mirrored;
    public boolean hasTransparency;
    public int transformCount;
    public int shadowOffset;
    public int glowRadius;
    public int lightLevel;
    public boolean solid;
    public boolean castsShadow;
    public boolean isTransparent;
    /**
     * Starts at 1.0 rather than the float default of 0. The same holds for scaleFactor.
     */
    public float alphaScale;
    public String textContent2;
    public boolean lit;
    /**
     * Starts true, while every other boolean field starts false.
     */
    public boolean clickable;
    public float scaleFactor;
    /**
     * This and hoverTransform stay null until assigned. Null is distinct from an empty
     * FrameTransform, which exists but names no sprite.
     */
    public FrameTransform idleTransform;
    public FrameTransform hoverTransform;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int offsetX;
    public int offsetY;
    public int zoomLevel;
    public int zoomStep;
    public int paddingLeft;
    public int paddingRight;
    public int paddingTop;
    public float rotationSpeed;
    public int fadeIn;
    public int fadeOut;
    public float blendAmount;
    public int layerIndex;
    public boolean cached;
    public int ambientLevel;
    public int specularLevel;
    public float bumpStrength;
    public int variantIndex;
    public String soundKey;
    public String animationKey;
    public int version;

    /** A fresh record for one slot, with the defaults the archive reader starts from. */
    public SpriteDataBuilder(int slot) {
        // Any field not assigned in this constructor keeps the Java default of 0, false or null,
        // including every array and string.
        this.alphaScale = 1.0F;
        this.clickable = true;
        this.scaleFactor = 1.0F;
        this.ambientLevel = 10;
        // The slot is stored only in widthOffset; no other field records it.
        this.widthOffset = slot;
    }
}
