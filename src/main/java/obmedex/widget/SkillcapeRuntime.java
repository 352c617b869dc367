/*
 * Builds a checked, read-only snapshot of widget runtime state from two archive byte arrays and an
 * already decoded archive. create requires the SHA-256 of both arrays to equal fixed hex values.
 * It then decodes the merged archive through a DefinitionLoader that gathers label entries, and
 * checks and applies six runtime field groups to an ObmedexWidgetSet. It also rebuilds the
 * responsive widgets from decodedSource and generates 47 sprite rasters. After re-reading every
 * applied value it passes everything to the constructor, which re-totals the rasters, hashes them
 * and renders a key=value text summary; an instance returned by create has passed every check.
 */
package obmedex.widget;

import app.collect.FontException;
import app.overlay.SeedRegistry;
import app.passkey.GlConstants;
import gfx.buffer.WidgetArchive;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * Verifies the pinned archive-22 inputs, applies the six post-link runtime field groups to the merged
 * widgets, generates the sprite rasters and builds a textual summary of the resulting runtime state.
 */
public final class SkillcapeRuntime {
    /**
     * Slots of the four 60x60 overlay sprites; create checks sprite intents 3 to 6 against this
     * array index for index.
     */
    public static final int[] overlaySlots = {29013, 29024, 29035, 29046};
    /**
     * Expected colors of the overlay sprites; entry c is also the expected color of column c of
     * the 10x4 grid, so SkillcapeConstants.spriteColors must match this array or checkIntent
     * throws.
     */
    public static final int[] overlayColors = {14831963, 12731982, 10303807, 6959168};
    /**
     * The 13 widgets rebuilt from decodedSource: 39900 must stay a visible root, 39901 is copied
     * unchanged, the ten ids 39905..39950 in steps of 5 get selector fields, and 42400 gets the
     * scroll count.
     */
    public static final int[] responsiveSlots = {39900, 39901, 39905, 39910, 39915, 39920, 39925, 39930, 39935, 39940, 39945, 39950, 42400};

    public final ObmedexWidgetSet runtimeState;
    /**
     * Copy of the responsive widgets built in create, one per responsiveSlots entry and in the
     * same order.
     */
    public final MutableItemDefinition[] widgets;
    public final int[] seedIds;
    public final SeedRegistry configSeed;
    /**
     * Read-only copy of the BoxSignature rasters, in sprite-intent order; both the digest and the
     * summary depend on this order.
     */
    public final List rasters;
    public final String archiveSha256;
    public final int archiveBytes;
    public final int fieldGroupsApplied;
    public final int pixelCount;
    /**
     * Pixels whose low byte, the alpha channel in the RGBA packing of toRgba, is 255.
     */
    public final int opaquePixelCount;
    /**
     * Pixels exactly equal to 0x000000FF, opaque black in RGBA packing.
     */
    public final int opaqueBlackCount;
    public final String summary;

    public SkillcapeRuntime(ObmedexWidgetSet runtimeState, MutableItemDefinition[] widgets, int[] seedIds,
                            SeedRegistry configSeed, ArrayList rasters, String archiveSha256,
                            int archiveBytes, int fieldGroupsApplied) throws IOException {
        this.runtimeState = runtimeState;
        // The arrays are cloned so that later writes by the caller do not change this snapshot;
        // the widget objects themselves are shared.
        this.widgets = widgets.clone();
        this.seedIds = seedIds.clone();
        this.configSeed = configSeed;
        this.rasters = Collections.unmodifiableList(new ArrayList(rasters));
        this.archiveSha256 = archiveSha256;
        this.archiveBytes = archiveBytes;
        this.fieldGroupsApplied = fieldGroupsApplied;

        int pixels = 0;
        int opaque = 0;
        int black = 0;
        // The raw list is cast to BoxSignature elements, so any other element type fails here with
        // a ClassCastException.
        for (BoxSignature raster : (List<BoxSignature>) this.rasters) {
            pixels += raster.values.length;
            for (int argb : raster.values) {
                // Alpha sits in the low byte, so 0x123456FF counts as opaque and 0x12345600 does
                // not.
                if ((argb & 255) == 255) opaque++;
            }
            for (int argb : raster.values) {
                // Only an exact match counts, so 0x000001FF is opaque but not black.
                if (argb == 255) black++;
            }
        }
        pixelCount = pixels; opaquePixelCount = opaque; opaqueBlackCount = black;
        // The expected totals follow from the intents: 30x182 + 190x182 + 222x25 = 45590, plus 4 x
        // 60x60 = 14400, plus 40 x 17x22 = 14960, which gives 74950. Every generated pixel passes
        // through toRgba, so all of them must be opaque.
        if (this.rasters.size() != 47 || pixelCount != 74_950
            || opaquePixelCount != 74_950 || opaqueBlackCount != 190) {
            throw new FontException("generated raster totals mismatch: rasters=" + this.rasters.size()
                + ", pixels=" + pixelCount + ", opaque=" + opaquePixelCount
                + ", opaqueBlack=" + opaqueBlackCount);
        }

        // Hashes each raster's geometry, seed color, variant, cache key and pixels as big-endian
        // ints, so the rasterSetSha256 line changes if any of them or their order changes.
        MessageDigest rasterDigest = sha256Digest();
        for (BoxSignature raster : (List<BoxSignature>) this.rasters) {
            updateInt(rasterDigest, raster.left);
            updateInt(rasterDigest, raster.width);
            updateInt(rasterDigest, raster.height);
            updateInt(rasterDigest, raster.marginLeft);
            updateInt(rasterDigest, raster.marginTop);
            byte[] cacheKey = raster.boxKey.getBytes(StandardCharsets.UTF_8);
            // Writing the key's byte length before its bytes keeps the boundary between the key
            // and the following fields unambiguous.
            updateInt(rasterDigest, cacheKey.length);
            rasterDigest.update(cacheKey);
            long keyHash = raster.keyHash;
            // The 64-bit key hash goes in as its high 32 bits and then its low 32 bits.
            updateInt(rasterDigest, (int) (keyHash >>> 32));
            updateInt(rasterDigest, (int) keyHash);
            for (int argb : raster.values) updateInt(rasterDigest, argb);
        }
        String rasterSha = toHex(rasterDigest.digest());

        // The summary is a header line followed by key=value lines, each ended by a newline.
        StringBuilder builder = new StringBuilder(16 * 1024);
        builder.append("widget22-postlink-runtime-v1\n");
        appendLine(builder, "mergedArchiveSha256", archiveSha256);
        appendLine(builder, "mergedArchiveBytes", this.archiveBytes);
        appendLine(builder, "runtimeFieldGroupsApplied", this.fieldGroupsApplied);
        appendLine(builder, "configSeedIntents", ((int[]) configSeed.payload).length);
        int[] lastSeed = (int[]) configSeed.payload;
        // The last id is derived from the payload length: with 44 seeds it is 44 + 2099 = 2143,
        // which matches the 2100..2143 range that create fills.
        appendLine(builder, "configSeedState", "ids=2100.."
            + (lastSeed.length + 2099)
            + ",live=" + Arrays.toString(lastSeed)
            + ",saved=" + Arrays.toString((int[]) configSeed.view)
            + ",source=" + (String) configSeed.listener);
        appendLine(builder, "generatedSpriteRasters", this.rasters.size());
        appendLine(builder, "generatedPixels", pixelCount);
        appendLine(builder, "opaquePixels", opaquePixelCount);
        appendLine(builder, "opaqueBlackPixels", opaqueBlackCount);
        appendLine(builder, "rasterSetSha256", rasterSha);
        for (BoxSignature raster : (List<BoxSignature>) this.rasters) {
            // One line per raster, in list order, with the kind name taken from
            // GlConstants.getPreviewMode.
            appendLine(builder, "generatedRaster", "slot=" + raster.left + ",kind="
                + GlConstants.getPreviewMode(raster.top) + ",size=" + raster.width + 'x' + raster.height
                + ",seedColor=" + raster.marginLeft + ",variant=" + raster.marginTop
                + ",cacheKey=" + raster.boxKey + ",base37=" + raster.keyHash
                + ",rgbaSha256=" + raster.digest);
        }
        // Each float is printed with its raw bits, so the values applied by field group 6 read
        // 0.5/0x3f000000,1.0/0x3f800000,0.5/0x3f000000.
        appendLine(builder, "skillcapeHsl", formatFloat(runtimeState.offsetX) + ','
            + formatFloat(runtimeState.offsetY) + ',' + formatFloat(runtimeState.scale));
        // This line is always false in every summary.
        appendLine(builder, "activationEligible", Boolean.FALSE);
        summary = builder.toString();
    }

    /**
     * StringBuilder.append(Object) writes a null value as the text null instead of throwing.
     */
    public static void appendLine(StringBuilder builder, String key, Object value) {
        builder.append(key).append('=').append(value).append('\n');
    }

    /**
     * Appends the raw IEEE bits so values that print alike stay distinguishable; 0.5f gives
     * 0.5/0x3f000000, and -0.0f gives -0.0/0x80000000.
     */
    public static String formatFloat(float value) {
        return value + "/0x" + Integer.toHexString(Float.floatToIntBits(value));
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The byte is sign-extended to an int before the shift, but masking with 0xf keeps
            // only the high nibble; byte -1 (0xff) gives f and then f.
            builder.append(Character.forDigit(value >>> 4 & 0xf, 16));
            builder.append(Character.forDigit(value & 0xf, 16));
        }
        return builder.toString();
    }

    /**
     * Drops any top byte, shifts RGB up one byte and sets alpha to 255; 0x123456 becomes
     * 0x123456FF and 0x0000FF becomes 0x0000FFFF.
     */
    public static int toRgba(int opaqueRgb) {
        return ((opaqueRgb & 0x00ff_ffff) << 8) | 0xff;
    }

    /**
     * Converts hue, saturation and lightness in [0, 1] to a packed 0xRRGGBB value.
     */
    public static int hslToRgb(float hue, float saturation, float lightness) {
        float red;
        float green;
        float blue;
        // Zero saturation is grey, so all three channels equal the lightness and no hue math is
        // needed.
        if (saturation == 0.0f) {
            red = green = blue = lightness;
        } else {
            float temporary = lightness < 0.5f
                ? (saturation + 1.0f) * lightness
                : lightness + saturation - saturation * lightness;
            float other = 2.0f * lightness - temporary;
            // Red and blue use the hue shifted by plus and minus one third; hueToChannel wraps the
            // shifted value back into [0, 1].
            red = hueToChannel(other, temporary, hue + 0.33333334f);
            green = hueToChannel(other, temporary, hue);
            blue = hueToChannel(other, temporary, hue - 0.33333334f);
        }
        // Each channel is rounded to 0..255 and packed as 0xRRGGBB; for inputs in [0, 1] no
        // channel goes past its byte.
        return (Math.round(red * 255.0f) << 16)
            + (Math.round(green * 255.0f) << 8)
            + Math.round(blue * 255.0f);
    }

    /**
     * Piecewise-linear channel curve: it rises over the first sixth, holds upper until one half,
     * falls until two thirds and holds lower after that. A single wrap is enough because callers
     * shift the hue by at most one third.
     */
    public static float hueToChannel(float lower, float upper, float h) {
        if (h < 0.0f) h++;
        if (h > 1.0f) h--;
        if (6.0f * h < 1.0f) return lower + (upper - lower) * 6.0f * h;
        if (2.0f * h < 1.0f) return upper;
        return 3.0f * h < 2.0f ? (0.6666667f - h) * ((upper - lower) * 6.0f) + lower : lower;
    }

    /**
     * create needs sourceArchive and baseArchive to match the fixed SHA-256 values. decodedSource
     * must contain every responsiveSlots widget, and the merged archive must hold each
     * generated-sprite widget with both sprites null. Any difference throws FontException, or
     * IllegalArgumentException or IllegalStateException in the field-group steps.
     */
    public static SkillcapeRuntime create(byte[] baseArchive, byte[] sourceArchive, WidgetArchive decodedSource) throws IOException {
        if (sourceArchive == null) throw new FontException("pinned archive-22 runtime input is null");
        // The digest compares the hash text, so both arrays must be byte-identical to the expected
        // archives, not just decode to the same widgets.
        String baseSha = toHex(sha256Digest().digest(baseArchive));
        if (!"7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4".equals(baseSha)) {
            throw new FontException("pinned base archive-22 SHA-256 mismatch: expected="
                + "7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4, actual=" + baseSha);
        }
        String sourceSha = toHex(sha256Digest().digest(sourceArchive));
        if (!"fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc".equals(sourceSha)) {
            throw new FontException("pinned merged archive-22 SHA-256 mismatch: expected="
                + "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc, actual=" + sourceSha);
        }

        WidgetArchive source = WidgetArchive.decode(sourceArchive);

        // Runtime field groups, one per group kind
        ArrayList frameGroupList = new ArrayList(6);
        // Each FieldIntent holds a kind, a first slot, a last slot and a step; the switches
        // further down accept exactly these six shapes.
        frameGroupList.add(new FieldIntent(1, 42400, 42400, 1));
        frameGroupList.add(new FieldIntent(2, 42404, 44400, 4));
        frameGroupList.add(new FieldIntent(3, 39905, 39950, 5));
        frameGroupList.add(new FieldIntent(4, 29150, 29150, 1));
        frameGroupList.add(new FieldIntent(5, 29006, 29006, 1));
        frameGroupList.add(new FieldIntent(6, -1, -1, 1));
        List frameGroups = Collections.unmodifiableList(frameGroupList);

        // Generated sprite intents: three canvas slots, four overlays and a 10x4 grid
        ArrayList spriteIntentList = new ArrayList(47);
        // Canvas intents: slot, kind, width, height, seed color, variant, then the rotationX,
        // sizeZ and shiftTab that the merged widget must already have.
        spriteIntentList.add(new SpriteIntent(29153, 2, 30, 182, 255, 0, 10, 29150, 29007));
        spriteIntentList.add(new SpriteIntent(29154, 3, 190, 182, 16711680, 0, 10, 29150, 29007));
        spriteIntentList.add(new SpriteIntent(29155, 4, 222, 25, 65280, 0, 5, 29155, 0));
        int[] overlaySlotIds = {29013, 29024, 29035, 29046};
        for (int slotCursor = 0; slotCursor < 4; slotCursor++) {
            spriteIntentList.add(new SpriteIntent(overlaySlotIds[slotCursor], 1, 60, 60,
                SkillcapeConstants.spriteColors[slotCursor], 0, 9, 29007, 0));
        }
        int rowCursor;
        // Grid slots advance by 7 per row and 1 per column, and the variant is (column + 1) x (row
        // + 1); row 9, column 3 gives slot 29064 + 63 + 3 = 29130 and variant 40.
        for (rowCursor = 0; rowCursor < 10; rowCursor++) {
            for (int slotCursor = 0; slotCursor < 4; slotCursor++) {
                spriteIntentList.add(new SpriteIntent(29064 + rowCursor * 7 + slotCursor, 1, 17, 22,
                    SkillcapeConstants.spriteColors[slotCursor], (slotCursor + 1) * (rowCursor + 1), 9, 29007, 0));
            }
        }
        List spriteIntents = Collections.unmodifiableList(spriteIntentList);

        int[] recoveredConfigIds = SkillcapeConstants.configSeedIntents.clone();
        int[] responsiveSlots = SkillcapeRuntime.responsiveSlots;
        int sourceBytes = sourceArchive.length;

        // Decode every merged widget and collect label entries
        WidgetArchive nativeSource = source;
        // The loader wraps every decoded widget in a MutableItemDefinition and records label
        // entries, messages and missing ids. Those collections later feed the ObmedexWidgetSet.
        DefinitionLoader loader = new DefinitionLoader(nativeSource);
        for (int index = 0; index < loader.definitions.length; index++) {
            ItemDefinition definition = loader.source.getWidget(index);
            if (definition != null) {
                MutableItemDefinition target = new MutableItemDefinition(definition);
                loader.definitions[index] = target;
                // rotationX is used as an index into levelCounts, so a value outside its bounds
                // throws here.
                loader.levelCounts[target.rotationX]++;
                // These locals read the widget fields sizeZ, sizeX, sizeY, rotationY and the three
                // texts under other names; the tests below go by those fields.
                int type = target.sizeZ;
                int parent = target.sizeX;
                int slot = target.sizeY;
                int scrollWidth = target.rotationY;
                String buttonText = target.action;
                String iconText = target.examineNote;
                String linkText = target.examineExtra;

                SpriteDescriptor inventorySprite = target.inventorySprite;
                // The true flag is passed for the two single sprites and false for each entry of
                // vertexB.
                loader.classifyCombatIcon(index, "overlaySprite", inventorySprite, true);
                SpriteDescriptor wornSprite = target.wornSprite;
                loader.classifyCombatIcon(index, "overlayModel", wornSprite, true);
                SpriteDescriptor[] hoverSprites = target.vertexB;
                if (hoverSprites != null) {
                    for (int hover = 0; hover < hoverSprites.length; hover++) {
                        loader.classifyCombatIcon(index, "spriteTextures[" + hover + ']', hoverSprites[hover], false);
                    }
                }

                SpriteDescriptor headSprite;
                // A kind-2 label is added only for inventory-slot widgets at level 5, 9 or 10
                // whose worn sprite exists and is not a head icon. It is keyed by the widget's
                // sizeY value.
                if (ObmedexWidgetSet.isInventorySlot(type)
                    && (target.rotationX == 5 || target.rotationX == 9 || target.rotationX == 10)) {
                    headSprite = null;
                    if (wornSprite != null && !wornSprite.isHeadicon()) headSprite = wornSprite;
                    if (headSprite != null) {
                        loader.hitEntries.add(new LabelEntry(2, Integer.toString(slot), null, target.wornSprite, 16, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
                    }
                }

                // Spell labels need action type or level 2 and an examine note that starts with
                // Cast; the label is the last segment of examineExtra.
                if ((scrollWidth == 2 || target.rotationX == 2) && ObmedexWidgetSet.isInventorySlot(type) && iconText != null && iconText.startsWith("Cast")) {
                    String spellName = loader.lastSegment(linkText, "decode spell label slot " + parent);
                    if (spellName != null) {
                        loader.hitEntries.add(new LabelEntry(3, Integer.toString(slot), spellName, null, 0, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
                    }
                }

                // For action types 1, 4, 5 and 6, a null button text is logged as a message
                // instead of skipped silently, and only Cast texts produce a kind-3 label.
                if ((scrollWidth == 1 || scrollWidth == 4 || scrollWidth == 5 || scrollWidth == 6)
                    && ObmedexWidgetSet.isInventorySlot(type)) {
                    if (buttonText == null) {
                        loader.messages.add("slot " + parent + " has null cast buttonLabel for actionType " + scrollWidth);
                    } else if (buttonText.startsWith("Cast")) {
                        String buttonName = loader.lastSegment(buttonText, "decode button label slot " + parent);
                        if (buttonName != null) {
                            loader.hitEntries.add(new LabelEntry(3, Integer.toString(slot), buttonName, null, 0, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
                        }
                    }
                }
            }
        }

        int[] slots = ObmedexWidgetSet.allSlotIds;
        for (int slot : slots) loader.loadDefinition(slot);

        int rootHovers = 5608;
        // Each child listed in recolorTo of widget 5608 yields at most one kind-4 label. Children
        // without a usable worn sprite, or whose overlayCount is -1, are skipped.
        MutableItemDefinition rootHover = loader.getDefinition(rootHovers);
        if (rootHover != null && rootHover.recolorTo != null) {
            for (int index = 0; index < rootHover.recolorTo.length; index++) {
                MutableItemDefinition image = loader.peekDefinition(rootHover.recolorTo[index]);
                if (image == null || image.overlayCount == -1) continue;
                SpriteDescriptor face = image.wornSprite;
                if (face != null && face.isHeadicon()) face = null;
                if (face == null) continue;

                int prayerIcon = image.sizeY;
                // Children 18015, 18019 and 18023 use a 13-pixel icon; all others use 16.
                int iconSize = prayerIcon == 18015 || prayerIcon == 18019 || prayerIcon == 18023 ? 13 : 16;
                // For sizeY of 18000 or more, the label text comes from the action of widget sizeY
                // - 1, and the entry is keyed by that id with this child's inventory sprite.
                if (prayerIcon >= 18000) {
                    MutableItemDefinition link = loader.peekDefinition(prayerIcon - 1);
                    if (link == null || link.action == null) continue;
                    String label = ObmedexWidgetSet.extractLabel(link.action, "x2 root5608 slot " + image.sizeX, loader.messages);
                    if (label != null) loader.hitEntries.add(new LabelEntry(4, Integer.toString(prayerIcon - 1), label, image.inventorySprite, iconSize, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
                } else if (image.action != null && index < 18) {
                    // Otherwise the first 18 children are paired with the child 18 places later,
                    // which supplies the worn sprite; child 3, for example, pairs with child 21. A
                    // list too short for the pair is logged and skipped.
                    if (index + 18 >= rootHover.recolorTo.length) {
                        loader.messages.add("x2 root5608 missing pair at child index " + index);
                        continue;
                    }
                    MutableItemDefinition link = loader.peekDefinition(rootHover.recolorTo[index + 18]);
                    if (link == null) continue;
                    String label = ObmedexWidgetSet.extractLabel(image.action, "x2 root5608 slot " + image.sizeX, loader.messages);
                    if (label != null) loader.hitEntries.add(new LabelEntry(4, Integer.toString(prayerIcon), label, link.wornSprite, iconSize, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
                }
            }
        }

        int equipmentButtons = 37900;
        MutableItemDefinition equipmentRoot = loader.getDefinition(equipmentButtons);
        // Each child of 37900 needs a non-head-icon inventory sprite and an action. Its label is
        // keyed by its sizeY, and it uses the inventory sprite of the widget at the next id.
        if (equipmentRoot != null && equipmentRoot.recolorTo != null) {
            for (int slotName : equipmentRoot.recolorTo) {
                MutableItemDefinition button = loader.peekDefinition(slotName);
                if (button == null) continue;
                SpriteDescriptor up = button.inventorySprite;
                if (up != null && up.isHeadicon()) up = null;
                if (up == null) continue;
                MutableItemDefinition label = loader.peekDefinition(slotName + 1);
                if (label == null || button.action == null) continue;
                String name = ObmedexWidgetSet.extractLabel(button.action, "x2 root37900 slot " + button.sizeX, loader.messages);
                if (name != null) loader.hitEntries.add(new LabelEntry(4, Integer.toString(button.sizeY), name, label.inventorySprite, 16, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
            }
        }

        // The arguments are the key, the label, the widget whose sprite getSprite fetches, and the
        // icon size. The familiar, log and kill-log entries take the sprite from a neighbouring
        // id, not from the key.
        loader.addHitEntry("41001", "Barbarian Village", 41001, loader.getSprite(41001, true), 16);
        loader.addHitEntry("41002", "Grand Exchange", 41002, loader.getSprite(41002, true), 16);
        loader.addHitEntry("41003", "Falador", 41003, loader.getSprite(41003, true), 16);
        loader.addHitEntry("41004", "Al-Kharid", 41004, loader.getSprite(41004, true), 16);
        loader.addHitEntry("38003", "Familiar ability", 38004, loader.getSprite(38004, false), 18);
        loader.addHitEntry("38005", "Familiar attack", 38006, loader.getSprite(38006, false), 13);
        loader.addHitEntry("38007", "Familiar call", 38008, loader.getSprite(38008, false), 18);
        loader.addHitEntry("38009", "Familiar inventory", 38010, loader.getSprite(38010, false), 20);
        loader.addHitEntry("12856", "Home Teleport", 12856, loader.getSprite(12856, false), 16);
        loader.addHitEntry("1197", "Home Teleport", 1197, loader.getSprite(1197, false), 16);
        loader.addHitEntry("1195", "Home Teleport", 1195, loader.getSprite(1195, false), 16);
        loader.addHitEntry("41028", "Activity log", 41027, loader.getSprite(41027, true), 16);
        loader.addHitEntry("41130", "Collection log", 41131, loader.getSprite(41131, true), 16);
        loader.addHitEntry("15201", "Equipment screen", 15201, loader.getSprite(15201, true), 16);
        loader.addHitEntry("15202", "Items kept on death", 15202, loader.getSprite(15202, true), 16);
        loader.addHitEntry("15203", "Price checker", 15203, loader.getSprite(15203, true), 16);
        loader.addHitEntry("15205", "Kill logs", 15206, loader.getSprite(15206, true), 16);

        // Ids 19325 to 19524 that exist each get their own clone of the size and kind tables and
        // the same load fields; loadFlags records the offset, so 19330 gets 5.
        for (int index = 0; index < 200; index++) {
            MutableItemDefinition home = loader.getDefinition(19325 + index);
            if (home != null) {
                home.contentSlots = ObmedexWidgetSet.sizeTable.clone();
                home.contentSlotsExtra = ObmedexWidgetSet.kindTable.clone();
                home.placeholderTemplate = 1;
                home.wearPos = 14;
                home.loadOrder = 18143;
                home.loadFlags = index;
                home.loadState = 14;
            }
        }
        for (int slot : ObmedexWidgetSet.itemSlotIds) loader.getDefinition(slot);
        for (int slot : ObmedexWidgetSet.gridSlotIds) loader.getDefinition(slot);
        for (int slot : ObmedexWidgetSet.mixedSlotIds) loader.getDefinition(slot);
        for (int slot : ObmedexWidgetSet.multilineSlotIds) loader.getDefinition(slot);

        ArrayList messages = loader.messages;
        // The messages are sorted before they are copied, so their order does not depend on the
        // order in which widgets were decoded.
        Collections.sort(messages);
        int runtimeWidgetTotal = nativeSource.capacity;
        ArrayList pendingSlots = loader.pendingSlots;
        int runtimeHoverLinks = pendingSlots.size();
        int runtimeCombatEntries = loader.hitEntries.size();
        TreeSet nullNames = loader.missingIds;
        TreeSet missingNames = loader.missingRefs;
        TreeSet retryNames = loader.retryIds;
        ObmedexWidgetSet.toIntArray(nullNames);
        ObmedexWidgetSet.toIntArray(missingNames);
        ObmedexWidgetSet.toIntArray(retryNames);

        List toolTips = Collections.unmodifiableList(new ArrayList(messages));
        // The set is built from the loader's arrays and lists. The checks then guard against
        // applying the field groups twice: dirty must be false now and is set only after every
        // group has been applied.
        ObmedexWidgetSet widgetSet = new ObmedexWidgetSet(loader.definitions, pendingSlots, loader.hitEntries);
        if (widgetSet.dirty) throw new IllegalStateException("OBMEDEX synthesis runtime fields already applied");
        if (frameGroups == null || frameGroups.size() != androidx.fragment.app.M_2.e(6).length) {
            throw new IllegalArgumentException("expected exactly six OBMEDEX synthesis runtime field groups");
        }
        // The first pass only validates: it rejects null or repeated groups and checks each
        // group's shape and slots before the second pass writes any field. A bad group therefore
        // leaves the widgets untouched.
        boolean[] seenGroups = new boolean[androidx.fragment.app.M_2.e(6).length];
        for (FieldIntent frameGroup : (List<FieldIntent>) frameGroups) {
            if (frameGroup == null || seenGroups[androidx.fragment.app.M_2.d(frameGroup.kind)]) {
                throw new IllegalArgumentException("null or duplicate OBMEDEX synthesis runtime field group");
            }
            seenGroups[androidx.fragment.app.M_2.d(frameGroup.kind)] = true;
            switch (androidx.fragment.app.M_2.d(frameGroup.kind)) {
                case 0: ObmedexWidgetSet.checkShape(frameGroup, 42400, 42400, 1); widgetSet.checkRuntimeSlot(42400, 0); break;
                case 1: ObmedexWidgetSet.checkShape(frameGroup, 42404, 44400, 4); for (int slot = 42404; slot <= 44400; slot += 4) widgetSet.checkRuntimeSlot(slot, 4); break;
                // Each selector at 39905 + 5k is checked together with the widget four ids above
                // it, the one its cachedIndex will point to.
                case 2: ObmedexWidgetSet.checkShape(frameGroup, 39905, 39950, 5); for (int slot = 39905; slot <= 39950; slot += 5) { widgetSet.checkRuntimeSlot(slot, 5); widgetSet.checkRuntimeSlot(slot + 4, 4); } break;
                case 3: ObmedexWidgetSet.checkShape(frameGroup, 29150, 29150, 1); widgetSet.checkRuntimeSlot(29150, 0); break;
                case 4: ObmedexWidgetSet.checkShape(frameGroup, 29006, 29006, 1); widgetSet.checkRuntimeSlot(29006, 0); break;
                case 5: ObmedexWidgetSet.checkShape(frameGroup, -1, -1, 1); break;
                default: throw new IllegalArgumentException("unsupported OBMEDEX synthesis runtime field group ".concat(GlConstants.getFieldGroupName(frameGroup.kind)));
            }
        }
        for (FieldIntent frameGroup : (List<FieldIntent>) frameGroups) {
            MutableItemDefinition[] bank = widgetSet.widgets;
            switch (androidx.fragment.app.M_2.d(frameGroup.kind)) {
                case 0: bank[42400].loadCount = 22; break;
                // The 500 widgets 42404, 42408, ..., 44400 get row index 0 through 499 in
                // loadFlags; (44400 - 42404) / 4 + 1 = 500.
                case 1: for (int slot = 42404, index = 0; slot <= 44400; slot += 4, index++) { MutableItemDefinition widget = bank[slot]; widget.loadOrder = 42400; widget.loadFlags = index; widget.loadState = 34; widget.loadIndex = 5; } break;
                // Each selector points at slot + 4, so 39905 refers to 39909.
                case 2: for (int slot = 39905; slot <= 39950; slot += 5) { MutableItemDefinition selector = bank[slot]; selector.cachedIndex = slot + 4; selector.hasOptionsFlag = true; } break;
                case 3: bank[29150].hasActionsFlag = true; break;
                case 4: bank[29006].cachedScale = 0.0f; break;
                case 5: widgetSet.offsetX = 0.5f; widgetSet.offsetY = 1.0f; widgetSet.scale = 0.5f; break;
                default: throw new IllegalArgumentException("unsupported OBMEDEX synthesis runtime field group ".concat(GlConstants.getFieldGroupName(frameGroup.kind)));
            }
        }
        // dirty is set only after both passes succeed, which makes a second application fail the
        // earlier check.
        widgetSet.dirty = true;
        int appliedFieldGroups = frameGroups.size();

        // Responsive widgets are rebuilt from decodedSource, not from the merged archive, and get
        // the same selector and scroll values as field groups 3 and 1.
        MutableItemDefinition[] wideWidgets = new MutableItemDefinition[responsiveSlots.length];
        for (int index = 0; index < responsiveSlots.length; index++) {
            int widgetId = responsiveSlots[index];
            ItemDefinition itemDefinition = decodedSource.getWidget(widgetId);
            if (itemDefinition == null) throw new FontException("missing responsive base widget " + widgetId);
            MutableItemDefinition wide = new MutableItemDefinition(itemDefinition);
            if (widgetId >= 39905 && widgetId <= 39950) {
                wide.cachedIndex = widgetId + 4;
                wide.hasOptionsFlag = true;
            } else if (widgetId == 42400) {
                wide.loadCount = 22;
            }
            wideWidgets[index] = wide;
        }
        // The seed intents must be exactly these four ids in this order before they are cycled.
        if (!Arrays.equals(recoveredConfigIds.clone(), new int[]{65214, 65200, 65186, 62995})) {
            throw new FontException("skillcape config-seed intent group mismatch");
        }
        // Config ids 2100..2143 cycle through the recovered seed intents
        int[] seedIds = new int[44];
        for (int index = 0; index < seedIds.length; index++) {
            int configId = 2100 + index;
            if (configId < 2100 || configId > 2143) {
                throw new IndexOutOfBoundsException("OBMEDEX skillcape config id " + configId);
            }
            // Index modulo 4 repeats the four ids, so config 2104 gets the same seed as 2100, and
            // the 44 entries hold eleven full cycles.
            seedIds[index] = recoveredConfigIds[index % recoveredConfigIds.length];
        }
        // The same array is passed as both payload and view, so the live and saved lists in the
        // summary print the same values.
        SeedRegistry configSeed = new SeedRegistry(seedIds, seedIds);
        if (spriteIntents == null || spriteIntents.size() != 47) throw new FontException("expected exactly 47 generated sprite intents");
        ArrayList rasters = new ArrayList(47);
        HashSet generatedSlots = new HashSet();
        for (int index = 0; index < spriteIntents.size(); index++) {
            SpriteIntent intent = (SpriteIntent)spriteIntents.get(index);
            if (intent == null) throw new FontException("null generated sprite intent at index " + index);
            // Each intent is checked against the shape that was used to build it. Intents 3 to 6
            // are the overlays and the rest form the grid, with offset 11 giving row 2 and column
            // 3.
            if (index == 0) {
                checkIntent(intent, 29153, 2, 30, 182, 255, 0, 10, 29150, 29007);
            } else if (index == 1) {
                checkIntent(intent, 29154, 3, 190, 182, 16711680, 0, 10, 29150, 29007);
            } else if (index == 2) {
                checkIntent(intent, 29155, 4, 222, 25, 65280, 0, 5, 29155, 0);
            } else if (index < 7) {
                int color = index - 3;
                checkIntent(intent, overlaySlots[color], 1, 60, 60, overlayColors[color], 0, 9, 29007, 0);
            } else {
                int offset = index - 7;
                int row = offset / 4;
                int column = offset % 4;
                checkIntent(intent, 29064 + row * 7 + column, 1, 17, 22, overlayColors[column], (column + 1) * (row + 1), 9, 29007, 0);
            }
            // HashSet.add returns false for a slot already seen, so two intents can never write
            // the same slot.
            if (!generatedSlots.add(intent.slot)) throw new FontException("duplicate generated sprite slot " + intent.slot);

            // The merged widget must already have the intent's rotationX, sizeZ and shiftTab and
            // have no sprites of its own.
            MutableItemDefinition base = widgetSet.getWidget(intent.slot);
            if (base == null || base.rotationX != intent.rotationX || base.sizeZ != intent.sizeZ
                || base.shiftTab != intent.shiftTab || base.inventorySprite != null || base.wornSprite != null) {
                throw new FontException("merged generated-sprite widget mismatch at slot " + intent.slot);
            }

            // Pixels are stored row-major, so pixel (row, column) sits at row x width + column.
            int[] values = new int[intent.width * intent.height];
            switch (androidx.fragment.app.M_2.d(intent.kind)) {
                case 0: Arrays.fill(values, toRgba(intent.color)); break;
                case 1:
                    for (int row = 0; row < intent.height; row++) {
                        // Case 1 is a vertical hue ramp at full saturation and half lightness: row
                        // r gets hue r / height, so row 0 is pure red (0xFF0000FF) and the middle
                        // row of a 182-row raster is cyan.
                        int color = toRgba(hslToRgb((float) row / intent.height, 1.0f, 0.5f));
                        Arrays.fill(values, row * intent.width, (row + 1) * intent.width, color);
                    }
                    break;
                case 2:
                    for (int row = 0; row < intent.height; row++) {
                        // Case 2 varies lightness down the rows and saturation across the columns
                        // at hue 0.5. Row 0 has lightness 0 and so is entirely opaque black,
                        // 0x000000FF.
                        float lightness = (float) row / intent.height;
                        for (int column = 0; column < intent.width; column++) {
                            values[row * intent.width + column] = toRgba(hslToRgb(0.5f, (float) column / intent.width, lightness));
                        }
                    }
                    break;
                // Case 3 is a solid fill of hslToRgb(0.5, 1, 0.5), which is 0x00FFFF, stored as
                // 0x00FFFFFF.
                case 3: Arrays.fill(values, toRgba(hslToRgb(0.5f, 1.0f, 0.5f))); break;
                default: throw new FontException("unsupported generated pixel kind ".concat(GlConstants.getPreviewMode(intent.kind)));
            }
            rasters.add(new BoxSignature(intent, values));
        }

        // The applied values are read back. Bit comparison of the floats also rejects -0.0f for
        // cachedScale, which == would accept.
        if (!widgetSet.dirty || widgetSet.getWidget(42400).loadCount != 22 || !widgetSet.getWidget(29150).hasActionsFlag
            || Float.floatToIntBits(widgetSet.getWidget(29006).cachedScale) != Float.floatToIntBits(0f)
            || Float.floatToIntBits(widgetSet.offsetX) != Float.floatToIntBits(0.5f)
            || Float.floatToIntBits(widgetSet.offsetY) != Float.floatToIntBits(1f)
            || Float.floatToIntBits(widgetSet.scale) != Float.floatToIntBits(0.5f)) {
            throw new FontException("private post-link runtime state did not apply exactly");
        }
        int scrollCursor = 0;
        for (int slot = 42404; slot <= 44400; slot += 4) {
            MutableItemDefinition widget = widgetSet.getWidget(slot);
            // scrollCursor must rise by one per row, so the row at 42404 + 4k needs loadFlags k.
            if (widget.loadOrder != 42400 || widget.loadFlags != scrollCursor++ || widget.loadState != 34 || widget.loadIndex != 5) {
                throw new FontException("advancement row metadata mismatch at slot " + slot);
            }
        }
        for (int slot = 39905; slot <= 39950; slot += 5) {
            MutableItemDefinition widget = widgetSet.getWidget(slot);
            if (!widget.hasOptionsFlag || widget.cachedIndex != slot + 4) {
                throw new FontException("advancement selector metadata mismatch at slot " + slot);
            }
        }
        // rootVisible is set only at id 39900 and requires level 0, wearColors set and offsets 512
        // and 527. A list without 39900 therefore fails below.
        boolean rootVisible = false;
        for (int index = 0; index < responsiveSlots.length; index++) {
            int widgetId = responsiveSlots[index];
            MutableItemDefinition wide = wideWidgets[index];
            if (wide == null) throw new FontException("missing responsive wide widget " + widgetId);
            if (widgetId == 39900) {
                rootVisible = wide.rotationX == 0 && wide.wearColors && wide.offsetX == 512 && wide.offsetY == 527;
            } else if (widgetId >= 39905 && widgetId <= 39950) {
                if (wide.cachedIndex != widgetId + 4 || !wide.hasOptionsFlag) {
                    throw new FontException("responsive selector metadata changed at slot " + widgetId);
                }
            } else if (widgetId == 42400 && wide.loadCount != 22) {
                throw new FontException("responsive scroll metadata changed at slot " + widgetId);
            }
        }
        if (!rootVisible) throw new FontException("responsive wide root 39900 changed");

        // The constructor re-checks the raster totals, so it can still throw even after every
        // check here has passed.
        return new SkillcapeRuntime(widgetSet, wideWidgets, responsiveSlots, configSeed, rasters,
            sourceSha, sourceBytes, appliedFieldGroups);
    }

    /**
     * A missing SHA-256 provider is turned into an IOException, so callers handle a single checked
     * exception type.
     */
    public static MessageDigest sha256Digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException denied) {
            throw new IOException("SHA-256 unavailable", denied);
        }
    }

    public static void checkIntent(SpriteIntent intent, int slot, int kind, int width, int height,
                                   int color, int variant, int rotationX, int sizeZ, int shiftTab)
        throws FontException {
        // Every field must match exactly; the message names only the expected slot.
        if (intent.slot != slot || intent.kind != kind || intent.width != width
            || intent.height != height || intent.color != color || intent.variant != variant
            || intent.rotationX != rotationX || intent.sizeZ != sizeZ || intent.shiftTab != shiftTab) {
            throw new FontException("generated sprite intent mismatch at slot " + slot);
        }
    }

    /**
     * Writes the int big-endian, most significant byte first; 0x01020304 adds the bytes 01, 02, 03
     * and 04.
     */
    public static void updateInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

}
