/*
 * Builds and verifies a fixed post-link runtime snapshot from a base and a merged archive-22 byte
 * image, then renders it as text. build checks both archives against pinned SHA-256 values and
 * parses the merged one into a widget registry through SpriteLoader. It then
 * queues effect entries, applies six runtime field groups, re-reads the responsive widgets from
 * the base index, expands the skillcape config seed and paints 47 generated sprite rasters. Each
 * stage is followed by exact checks that throw on any difference. The constructor then totals and
 * hashes the rasters and writes the summary, so an instance exists only for input that passed
 * every check.
 */
package app.responsive;

import app.base.Enums;
import app.base.Utils;
import app.encoding.FontException;
import app.launcher.SpriteRegistry;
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
 * Immutable result holder; build is the only caller shown, and it runs all its checks before
 * invoking the constructor.
 */
public final class PostLinkRuntime {
  /**
   * Lowercase hex digest that the whole base archive-22 byte array must match in build before
   * anything is parsed.
   */
  private static final String PINNED_BASE_ARCHIVE22_SHA256 =
      "7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4";
  /**
   * Lowercase hex digest that the whole merged archive-22 byte array must match before it is
   * parsed.
   */
  private static final String PINNED_MERGED_ARCHIVE22_SHA256 =
      "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc";
  /**
   * Slots of the four 60x60 generated intents at list indexes 3 to 6; build pairs slotIds[i] with
   * color i.
   */
  public static final int[] slotIds = {29013, 29024, 29035, 29046};
  /**
   * Expected colors for the generated intents; build creates intents from SkillcapeConfig.colors
   * but checks them against this array, so the checks pass only when both hold the same four
   * values in the same order.
   */
  public static final int[] spriteColors = {14831963, 12731982, 10303807, 6959168};
  /**
   * Thirteen widget slots re-read from the base index in build; 39905 to 39950 receive selector
   * values and 42400 receives the scroll count, mirroring what the field groups write into the
   * merged registry.
   */
  public static final int[] responsiveSlots = {
    39900, 39901, 39905, 39910, 39915, 39920, 39925, 39930, 39935, 39940, 39945, 39950, 42400
  };

  /**
   * Merged-archive registry after all six field groups were applied; its scaleX, scaleY and zoom
   * feed the skillcapeHsl summary line.
   */
  public final WidgetSet registry;
  /**
   * Responsive widgets in the same order as seedIds, so widgets[i] was read from slot seedIds[i].
   */
  public final SpriteState[] widgets;
  public final int[] seedIds;
  public final SpriteRegistry configSeed;
  /**
   * GeneratedRaster objects in intent order; that order fixes both the raster digest and the order
   * of the per-raster summary lines.
   */
  public final List rasters;
  public final String mergedSha256;
  /**
   * Length in bytes of the merged archive whose digest is mergedSha256.
   */
  public final int mergedBytes;
  public final int fieldGroupCount;
  /**
   * Sum of all raster pixel array lengths.
   */
  public final int pixelCount;
  /**
   * Pixels whose low byte is 255, the alpha byte in the layout rgbToRgba produces.
   */
  public final int opaquePixelCount;
  /**
   * Pixels exactly equal to 255, which in that layout is RGB 0,0,0 with full alpha.
   */
  public final int opaqueBlackCount;
  public final String summary;

  /**
   * Copies the inputs, totals the pixels, rejects totals that differ from fixed expected values,
   * hashes all raster data and then builds the summary text; the summary is only written after the
   * totals check passes.
   */
  public PostLinkRuntime(
      WidgetSet registry,
      SpriteState[] widgets,
      int[] seedIds,
      SpriteRegistry configSeed,
      ArrayList rasters,
      String mergedSha256,
      int mergedBytes,
      int fieldGroupCount) throws IOException {
    this.registry = registry;
    // Array clones are shallow: later changes to the caller's arrays do not reach this object, but
    // the SpriteState objects themselves are shared.
    this.widgets = widgets.clone();
    this.seedIds = seedIds.clone();
    this.configSeed = configSeed;
    // Copying before wrapping means later changes to the caller's list do not show through the
    // unmodifiable view.
    this.rasters = Collections.unmodifiableList(new ArrayList(rasters));
    this.mergedSha256 = mergedSha256;
    this.mergedBytes = mergedBytes;
    this.fieldGroupCount = fieldGroupCount;
    int totalPixels = 0;
    int totalOpaque = 0;
    int totalOpaqueBlack = 0;
    for (Object object : this.rasters) {
      GeneratedRaster raster = (GeneratedRaster) object;
      totalPixels += raster.pixels.length;
      int opaque = 0;
      for (int pixel : raster.pixels) {
        // Every generated pixel passes through rgbToRgba, which always sets this byte to 255, so
        // the totals check expects opaque to equal the pixel count.
        if ((pixel & 255) == 255) {
          opaque++;
        }
      }
      totalOpaque += opaque;
      int opaqueBlack = 0;
      for (int pixel : raster.pixels) {
        if (pixel == 255) {
          opaqueBlack++;
        }
      }
      totalOpaqueBlack += opaqueBlack;
    }
    this.pixelCount = totalPixels;
    this.opaquePixelCount = totalOpaque;
    this.opaqueBlackCount = totalOpaqueBlack;
    // Expected pixel total: the three fixed intents give 5460 + 34580 + 5550, the four 60x60
    // intents 14400 and the forty 17x22 intents 14960, which sums to 74950.
    if (this.rasters.size() != 47
        || this.pixelCount != 74950
        || this.opaquePixelCount != 74950
        || this.opaqueBlackCount != 190) {
      throw new FontException(
          "generated raster totals mismatch: rasters="
              + this.rasters.size()
              + ", pixels="
              + this.pixelCount
              + ", opaque="
              + this.opaquePixelCount
              + ", opaqueBlack="
              + this.opaqueBlackCount);
    }
    // Every int goes in as four big-endian bytes through updateInt; the cache key is preceded by
    // its byte length so a key and the following numbers cannot shift into each other and yield
    // the same byte stream, and the base37 long is fed as its high then low 32 bits.
    MessageDigest digest = sha256Digest();
    for (Object object : this.rasters) {
      GeneratedRaster raster = (GeneratedRaster) object;
      updateInt(digest, raster.slot);
      updateInt(digest, raster.width);
      updateInt(digest, raster.height);
      updateInt(digest, raster.seedColor);
      updateInt(digest, raster.variant);
      byte[] key = raster.cacheKey.getBytes(StandardCharsets.UTF_8);
      updateInt(digest, key.length);
      digest.update(key);
      updateInt(digest, (int) (raster.base37 >>> 32));
      updateInt(digest, (int) raster.base37);
      for (int pixel : raster.pixels) {
        updateInt(digest, pixel);
      }
    }
    // Covers geometry, color, variant, key, base37 and every pixel of each raster in list order,
    // so reordering the rasters also changes it.
    String rasterSha = toHex(digest.digest());
    // Summary format is a version tag line followed by one key=value line per appendField call, in
    // call order.
    StringBuilder lines = new StringBuilder(16 * 1024);
    lines.append("widget22-postlink-runtime-v1\n");
    appendField(lines, "mergedArchiveSha256", mergedSha256);
    appendField(lines, "mergedArchiveBytes", mergedBytes);
    appendField(lines, "runtimeFieldGroupsApplied", fieldGroupCount);
    appendField(lines, "configSeedIntents", ((int[]) configSeed.data).length);
    // The ids part spans 2100 through seedData.length + 2099; with the 44 entries build supplies
    // this reads 2100..2143.
    int[] seedData = (int[]) configSeed.data;
    appendField(
        lines,
        "configSeedState",
        "ids=2100.." + (seedData.length + 2099)
            + ",live=" + Arrays.toString(seedData)
            + ",saved=" + Arrays.toString((int[]) configSeed.contentView)
            + ",source=" + (String) configSeed.host);
    appendField(lines, "generatedSpriteRasters", this.rasters.size());
    appendField(lines, "generatedPixels", pixelCount);
    appendField(lines, "opaquePixels", opaquePixelCount);
    appendField(lines, "opaqueBlackPixels", opaqueBlackCount);
    appendField(lines, "rasterSetSha256", rasterSha);
    // One line per raster, in the same order used for rasterSetSha256.
    for (Object object : this.rasters) {
      GeneratedRaster raster = (GeneratedRaster) object;
      appendField(
          lines,
          "generatedRaster",
          "slot=" + raster.slot
              + ",kind=" + Utils.pixelKindName(raster.kind)
              + ",size=" + raster.width + "x" + raster.height
              + ",seedColor=" + raster.seedColor
              + ",variant=" + raster.variant
              + ",cacheKey=" + raster.cacheKey
              + ",base37=" + raster.base37
              + ",rgbaSha256=" + raster.rgbaSha256);
    }
    // Each float is printed as its decimal form and its raw bits, so 0.5f becomes 0.5/0x3f000000.
    appendField(
        lines,
        "skillcapeHsl",
        formatFloat(registry.scaleX) + "," + formatFloat(registry.scaleY) + "," + formatFloat(registry.zoom));
    // This summary always reports false here.
    appendField(lines, "activationEligible", Boolean.FALSE);
    summary = lines.toString();
  }

  /**
   * Runs the whole pipeline in a fixed order: pin checks, parse, effect collection, field-group
   * validation then application, responsive copies, config seed, rasters, final state checks and
   * construction; any failed check throws and no instance is returned.
   */
  public static PostLinkRuntime build(
      byte[] baseArchive22,
      byte[] mergedArchive22,
      WidgetArchive baseIndex) throws IOException {
    // Only the merged input gets an explicit null check with its own message.
    if (mergedArchive22 == null) {
      throw new FontException("pinned archive-22 runtime input is null");
    }
    // The base pin is checked first, so a wrong base archive fails before the merged archive is
    // hashed or parsed.
    String baseSha256 = toHex(sha256Digest().digest(baseArchive22));
    if (!PINNED_BASE_ARCHIVE22_SHA256.equals(baseSha256)) {
      throw new FontException(
          Utils.concat("pinned base archive-22 SHA-256 mismatch: expected=" + PINNED_BASE_ARCHIVE22_SHA256 + ", actual=", baseSha256));
    }
    String mergedSha256 = toHex(sha256Digest().digest(mergedArchive22));
    if (!PINNED_MERGED_ARCHIVE22_SHA256.equals(mergedSha256)) {
      throw new FontException(
          Utils.concat("pinned merged archive-22 SHA-256 mismatch: expected=" + PINNED_MERGED_ARCHIVE22_SHA256 + ", actual=", mergedSha256));
    }
    // Parsing happens only after both digests matched, so the parser only ever sees the pinned
    // merged bytes.
    WidgetArchive archive = WidgetArchive.decode(mergedArchive22);
    // Six groups, each an id followed by the first slot, last slot and step that checkShape and
    // the later apply loops expect.
    List groups = Collections.unmodifiableList(
        new ArrayList(
            Arrays.asList(
                new FieldGroup(1, 42400, 42400, 1),
                new FieldGroup(2, 42404, 44400, 4),
                new FieldGroup(3, 39905, 39950, 5),
                new FieldGroup(4, 29150, 29150, 1),
                new FieldGroup(5, 29006, 29006, 1),
                new FieldGroup(6, -1, -1, 1))));
    // Three fixed intents plus four plus forty gives the 47 required later; arguments follow
    // checkSpriteIntent's order: slot, kind, width, height, color, variant, anchorY, anchorX,
    // clipHeight.
    List generatedIntents = new ArrayList(47);
    generatedIntents.add(new SpriteIntent(29153, 2, 30, 182, 255, 0, 10, 29150, 29007));
    generatedIntents.add(new SpriteIntent(29154, 3, 190, 182, 16711680, 0, 10, 29150, 29007));
    generatedIntents.add(new SpriteIntent(29155, 4, 222, 25, 65280, 0, 5, 29155, 0));
    int[] colors = SkillcapeConfig.colors;
    for (int i = 0; i < 4; i++) {
      generatedIntents.add(new SpriteIntent(slotIds[i], 1, 60, 60, colors[i], 0, 9, 29007, 0));
    }
    // Ten groups of four slots spaced 7 apart: group g, color c gets slot 29064 + 7g + c and
    // variant (g+1)(c+1); for example g=2, c=3 gives slot 29081 and variant 12.
    for (int group = 0; group < 10; group++) {
      int base = 29064 + group * 7;
      for (int color = 0; color < 4; color++) {
        generatedIntents.add(
            new SpriteIntent(base + color, 1, 17, 22, colors[color], (group + 1) * (color + 1), 9, 29007, 0));
      }
    }
    List generatedSprites = Collections.unmodifiableList(generatedIntents);
    // A clone, so the later comparison and expansion work on this array and not on the shared
    // static one.
    int[] skillcapeIntents = SkillcapeConfig.seedIntents.clone();
    int[] responsiveSlots = PostLinkRuntime.responsiveSlots;
    int mergedBytes = mergedArchive22.length;
    // The bootstrap owns the sprite array, warnings, effect queue, slot counts and id sets; the
    // locals below alias its objects, so the loops write straight into that state.
    SpriteLoader state = new SpriteLoader(archive);
    SpriteState[] sprites = state.sprites;
    ArrayList warnings = state.warnings;
    ArrayList effectQueue = state.effectQueue;
    int[] slotCounts = state.slotCounts;
    WidgetArchive stateArchive = state.source;
    // Every slot the merged archive holds a widget for is wrapped, counted by anchorY and has its
    // idle, hover and frame transforms registered; frame entries are named spriteTextures[i] and
    // passed false, unlike the two overlays.
    for (int slot = 0; slot < sprites.length; slot++) {
      SpriteData source = stateArchive.getWidget(slot);
      if (source != null) {
        SpriteState entry = new SpriteState(source);
        sprites[slot] = entry;
        // slotCounts is indexed by anchorY, so an anchorY outside its length throws
        // ArrayIndexOutOfBoundsException.
        slotCounts[entry.anchorY]++;
        state.registerCombatIcon(slot, "overlaySprite", entry.idleTransform, true);
        FrameTransform overlay = entry.hoverTransform;
        state.registerCombatIcon(slot, "overlayModel", overlay, true);
        if (entry.frameTransforms != null) {
          for (int i = 0; i < entry.frameTransforms.length; i++) {
            state.registerCombatIcon(slot, Utils.surround(i, "spriteTextures[", "]"), entry.frameTransforms[i], false);
          }
        }
        int action = entry.anchorX;
        int target = entry.heightOffset;
        boolean chatButton = WidgetSet.isInventorySlot(action);
        // Type 2 effects are queued only for inventory-slot actions with anchorY 5, 9 or 10 and a
        // non-empty hover transform; the key is heightOffset as a decimal string.
        if (chatButton && (entry.anchorY == 5 || entry.anchorY == 9 || entry.anchorY == 10)) {
          FrameTransform effectModel = overlay == null || overlay.isEmpty() ? null : overlay;
          if (effectModel != null) {
            effectQueue.add(new EffectEntry(2, Integer.toString(target), null, entry.hoverTransform, 16, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
          }
        }
        int itemId = entry.widthOffset;
        int zoomStep = entry.frameCount;
        // Type 3 labels come from animationKey when frameCount is 2 or anchorY is 2 and soundKey
        // starts with Cast; a null result from lastSegment queues nothing.
        if ((zoomStep == 2 || entry.anchorY == 2) && WidgetSet.isInventorySlot(action) && entry.soundKey != null && entry.soundKey.startsWith("Cast")) {
          String label = state.lastSegment(entry.animationKey, Utils.withNumber("decode spell label slot ", itemId));
          if (label != null) {
            effectQueue.add(new EffectEntry(3, Integer.toString(target), label, null, 0, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
          }
        }
        // For frameCount 1, 4, 5 or 6 a null labelKey adds a warning instead of an effect, and a
        // labelKey not starting with Cast is ignored.
        if ((zoomStep == 1 || zoomStep == 4 || zoomStep == 5 || zoomStep == 6) && WidgetSet.isInventorySlot(action)) {
          if (entry.labelKey == null) {
            warnings.add("slot " + itemId + " has null cast buttonLabel for actionType " + zoomStep);
          } else if (entry.labelKey.startsWith("Cast")) {
            String label = state.lastSegment(entry.labelKey, "decode button label slot " + itemId);
            if (label != null) {
              effectQueue.add(new EffectEntry(3, Integer.toString(target), label, null, 0, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
            }
          }
        }
      }
    }
    int[] allSlotIds = WidgetSet.ALL_TYPE_IDS;
    // Only the first six entries of allSlotIds are resolved.
    for (int i = 0; i < 6; i++) {
      state.resolveSprite(allSlotIds[i]);
    }
    // Children of root 5608 whose layer is at least 18000 take their label from the sprite at
    // layer - 1 and use their own idle transform; the rest, among the first 18 children, are
    // paired with the child 18 places later whose hover transform the effect uses.
    SpriteState host = state.getOrLog(5608);
    if (host != null && host.linkIndices != null) {
      for (int index = 0; index < host.linkIndices.length; index++) {
        SpriteState link = state.getSprite(host.linkIndices[index]);
        // Missing children and children with zoomStep -1 produce nothing.
        if (link == null || link.zoomStep == -1) {
          continue;
        }
        FrameTransform transform = link.hoverTransform == null || link.hoverTransform.isEmpty() ? null : link.hoverTransform;
        if (transform == null) {
          continue;
        }
        int layer = link.heightOffset;
        // Layers 18015, 18019 and 18023 get height 13; every other layer gets 16.
        int height = layer == 18015 || layer == 18019 || layer == 18023 ? 13 : 16;
        int itemId = link.widthOffset;
        if (layer >= 18000) {
          int parentId = layer - 1;
          SpriteState parent = state.getSprite(parentId);
          if (parent != null && parent.labelKey != null) {
            String label = WidgetSet.parseLabel(parent.labelKey, "x2 root5608 slot " + itemId, warnings);
            if (label != null) {
              effectQueue.add(new EffectEntry(4, Integer.toString(parentId), label, link.idleTransform, height, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
            }
          }
          continue;
        }
        // Only the first 18 children start a pair; for example child 3 pairs with child 21.
        if (link.labelKey == null || index >= 18) {
          continue;
        }
        int sibling = index + 18;
        // A child whose partner index lies past the end of linkIndices records a warning instead
        // of an effect.
        if (sibling >= host.linkIndices.length) {
          warnings.add("x2 root5608 missing pair at child index " + index);
          continue;
        }
        SpriteState siblingState = state.getSprite(host.linkIndices[sibling]);
        if (siblingState == null) {
          continue;
        }
        String label = WidgetSet.parseLabel(link.labelKey, "x2 root5608 slot " + itemId, warnings);
        if (label != null) {
          effectQueue.add(new EffectEntry(4, Integer.toString(layer), label, siblingState.hoverTransform, height, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
        }
      }
    }
    // Each child of root 37900 that has a non-empty idle transform and a label is paired with the
    // sprite at id link + 1, whose idle transform the effect uses, keyed by the child's
    // heightOffset.
    host = state.getOrLog(37900);
    if (host != null && host.linkIndices != null) {
      for (int link : host.linkIndices) {
        SpriteState entry = state.getSprite(link);
        if (entry == null) {
          continue;
        }
        FrameTransform transform = entry.idleTransform == null || entry.idleTransform.isEmpty() ? null : entry.idleTransform;
        if (transform == null) {
          continue;
        }
        SpriteState modelSprite = state.getSprite(link + 1);
        if (modelSprite == null || entry.labelKey == null) {
          continue;
        }
        String label = WidgetSet.parseLabel(entry.labelKey, "x2 root37900 slot " + entry.widthOffset, warnings);
        if (label != null) {
          effectQueue.add(new EffectEntry(4, Integer.toString(entry.heightOffset), label, modelSprite.idleTransform, 16, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
        }
      }
    }
    // Fixed effects: the first argument is the key and the third the id whose transform is used;
    // these differ for some entries, such as key 38003 using sprite 38004.
    state.addSpecialEffect("41001", "Barbarian Village", 41001, state.getTransform(41001, true), 16);
    state.addSpecialEffect("41002", "Grand Exchange", 41002, state.getTransform(41002, true), 16);
    state.addSpecialEffect("41003", "Al-Kharid", 41003, state.getTransform(41003, true), 16);
    state.addSpecialEffect("41004", "Falador", 41004, state.getTransform(41004, true), 16);
    state.addSpecialEffect("38003", "Familiar ability", 38004, state.getTransform(38004, false), 18);
    state.addSpecialEffect("38005", "Familiar attack", 38006, state.getTransform(38006, false), 13);
    state.addSpecialEffect("38007", "Familiar call", 38008, state.getTransform(38008, false), 18);
    state.addSpecialEffect("38009", "Familiar inventory", 38010, state.getTransform(38010, false), 20);
    state.addSpecialEffect("12856", "Home Teleport", 12856, state.getTransform(12856, false), 16);
    state.addSpecialEffect("1197", "Home Teleport", 1197, state.getTransform(1197, false), 16);
    state.addSpecialEffect("1195", "Home Teleport", 1195, state.getTransform(1195, false), 16);
    state.addSpecialEffect("41028", "Activity log", 41027, state.getTransform(41027, true), 16);
    state.addSpecialEffect("41130", "Collection log", 41131, state.getTransform(41131, true), 16);
    state.addSpecialEffect("15201", "Equipment screen", 15201, state.getTransform(15201, true), 16);
    state.addSpecialEffect("15202", "Items kept on death", 15202, state.getTransform(15202, true), 16);
    state.addSpecialEffect("15203", "Price checker", 15203, state.getTransform(15203, true), 16);
    state.addSpecialEffect("15205", "Kill logs", 15206, state.getTransform(15206, true), 16);
    // The 200 slots 19325 to 19524 each get fresh copies of the count and kind tables, width range
    // 1 to 14 and loadStage equal to the slot offset 0 to 199; slots returning null are skipped.
    for (int slot = 19325; slot < 19525; slot++) {
      SpriteState sprite = state.getOrLog(slot);
      if (sprite != null) {
        sprite.pendingSlots = WidgetSet.COUNT_TABLE.clone();
        sprite.pendingLinks = WidgetSet.KIND_TABLE.clone();
        sprite.minWidth = 1;
        sprite.maxWidth = 14;
        sprite.pendingCount = 18143;
        sprite.loadStage = slot - 19325;
        sprite.loadFlags = 14;
      }
    }
    // The four lookups below need the arrays to hold at least 9, 3, 5 and 2 entries respectively.
    int[] itemSlotIds = WidgetSet.ITEM_TYPE_IDS;
    for (int i = 0; i < 9; i++) {
      state.getOrLog(itemSlotIds[i]);
    }
    int[] gridSlotIds = WidgetSet.GRID_TYPE_IDS;
    for (int i = 0; i < 3; i++) {
      state.getOrLog(gridSlotIds[i]);
    }
    int[] multilineSlotIds = WidgetSet.MULTILINE_TYPE_IDS;
    for (int i = 0; i < 5; i++) {
      state.getOrLog(multilineSlotIds[i]);
    }
    int[] pairSlotIds = WidgetSet.PAIR_TYPE_IDS;
    for (int i = 0; i < 2; i++) {
      state.getOrLog(pairSlotIds[i]);
    }
    // Sorting makes warning order independent of the slot scan order.
    Collections.sort(warnings);
    int revision = stateArchive.capacity;
    ArrayList pendingSprites = state.pendingSprites;
    pendingSprites.size();
    effectQueue.size();
    TreeSet spriteIds = state.missingIds;
    TreeSet modelIds = state.unresolvedIds;
    TreeSet textureIds = state.cyclicIds;
    WidgetSet.toIntArray(spriteIds);
    WidgetSet.toIntArray(modelIds);
    WidgetSet.toIntArray(textureIds);
    Collections.unmodifiableList(new ArrayList(warnings));
    WidgetSet registry = new WidgetSet(sprites, pendingSprites, effectQueue);
    // The ready flag guards against applying the field groups a second time.
    if (registry.ready) {
      throw new IllegalStateException("OBMEDEX synthesis runtime fields already applied");
    }
    if (groups == null || groups.size() != Enums.values(6).length) {
      throw new IllegalArgumentException("expected exactly six OBMEDEX synthesis runtime field groups");
    }
    // The first pass validates every group, rejecting nulls, duplicates, wrong shapes and wrong
    // slot types, before the second pass writes anything, so a failing group leaves the widgets
    // unchanged.
    boolean[] seen = new boolean[Enums.values(6).length];
    for (Object object : groups) {
      FieldGroup group = (FieldGroup) object;
      if (group == null || seen[Enums.ordinal(group.groupId)]) {
        throw new IllegalArgumentException("null or duplicate OBMEDEX synthesis runtime field group");
      }
      seen[Enums.ordinal(group.groupId)] = true;
      switch (Enums.ordinal(group.groupId)) {
        case 0:
          WidgetSet.checkShape(group, 42400, 42400, 1);
          registry.checkSlotType(42400, 0);
          break;
        case 1:
          // 42404 to 44400 in steps of 4 covers 500 slots, each required to have type 4.
          WidgetSet.checkShape(group, 42404, 44400, 4);
          for (int i = 42404; i <= 44400; i += 4) {
            registry.checkSlotType(i, 4);
          }
          break;
        case 2:
          // Each selector slot must have type 5 and its partner four slots later type 4, for
          // example 39905 and 39909.
          WidgetSet.checkShape(group, 39905, 39950, 5);
          for (int i = 39905; i <= 39950; i += 5) {
            registry.checkSlotType(i, 5);
            registry.checkSlotType(i + 4, 4);
          }
          break;
        case 3:
          WidgetSet.checkShape(group, 29150, 29150, 1);
          registry.checkSlotType(29150, 0);
          break;
        case 4:
          WidgetSet.checkShape(group, 29006, 29006, 1);
          registry.checkSlotType(29006, 0);
          break;
        case 5:
          WidgetSet.checkShape(group, -1, -1, 1);
          break;
        default:
          throw new IllegalArgumentException("unsupported OBMEDEX synthesis runtime field group ".concat(Utils.fieldGroupName(group.groupId)));
      }
    }
    SpriteState[] widgets = registry.widgets;
    for (Object object : groups) {
      FieldGroup group = (FieldGroup) object;
      switch (Enums.ordinal(group.groupId)) {
        case 0:
          widgets[42400].loadCount = 22;
          break;
        case 1:
          // loadStage counts 0, 1, 2 and onward in slot order, ending at 499 for slot 44400, and
          // pendingCount points every row at 42400.
          int stage = 0;
          for (int i = 42404; i <= 44400; i += 4) {
            SpriteState widget = widgets[i];
            widget.pendingCount = 42400;
            widget.loadStage = stage++;
            widget.loadFlags = 34;
            widget.loadIndex = 5;
          }
          break;
        case 2:
          // Each of the ten selectors stores its partner slot i + 4 and is marked loaded.
          for (int i = 39905; i <= 39950; i += 5) {
            SpriteState widget = widgets[i];
            widget.cachedIndex = i + 4;
            widget.loaded = true;
          }
          break;
        case 3:
          widgets[29150].primed = true;
          break;
        case 4:
          widgets[29006].cachedScale = 0.0f;
          break;
        // Group 6 touches no widget; it sets the registry's three floats that the skillcapeHsl
        // summary line reports.
        case 5:
          registry.scaleX = 0.5f;
          registry.scaleY = 1.0f;
          registry.zoom = 0.5f;
          break;
        default:
          throw new IllegalArgumentException("unsupported OBMEDEX synthesis runtime field group ".concat(Utils.fieldGroupName(group.groupId)));
      }
    }
    // Set only after all six groups applied without an exception.
    registry.ready = true;
    int fieldGroupCount = groups.size();
    // Copies of the responsive slots from the base index carrying the same selector and scroll
    // values the field groups wrote into the merged registry; a slot missing from the base index
    // aborts the build.
    SpriteState[] responsiveWidgets = new SpriteState[responsiveSlots.length];
    for (int i = 0; i < responsiveSlots.length; i++) {
      int slot = responsiveSlots[i];
      SpriteData source = baseIndex.getWidget(slot);
      if (source == null) {
        throw new FontException(Utils.withNumber("missing responsive base widget ", slot));
      }
      SpriteState widget = new SpriteState(source);
      if (slot >= 39905 && slot <= 39950) {
        widget.cachedIndex = slot + 4;
        widget.loaded = true;
      } else if (slot == 42400) {
        widget.loadCount = 22;
      }
      responsiveWidgets[i] = widget;
    }
    // The seed intents must equal these four values in this order before they are expanded.
    if (!Arrays.equals(skillcapeIntents.clone(), new int[]{65214, 65200, 65186, 62995})) {
      throw new FontException("skillcape config-seed intent group mismatch");
    }
    // 44 entries for ids 2100 to 2143, cycling through the four intents: entry i takes intent i %
    // 4, so entry 5 takes 65200.
    int[] seedData = new int[44];
    int expectedMinId = 2100;
    int expectedEndId = 2143;
    for (int i = 0; i < seedData.length; i++) {
      int id = expectedMinId + i;
      if (id < expectedMinId || id > expectedEndId) {
        throw new IndexOutOfBoundsException(Utils.withNumber("OBMEDEX skillcape config id ", id));
      }
      seedData[i] = skillcapeIntents[i % skillcapeIntents.length];
    }
    // The same array is passed for both arguments.
    SpriteRegistry configSeed = new SpriteRegistry(seedData, seedData);
    if (generatedSprites == null || generatedSprites.size() != 47) {
      throw new FontException("expected exactly 47 generated sprite intents");
    }
    ArrayList<GeneratedRaster> generatedRasters = new ArrayList(47);
    HashSet<Integer> seenGeneratedSlots = new HashSet();
    for (int i = 0; i < generatedSprites.size(); i++) {
      SpriteIntent intent = (SpriteIntent) generatedSprites.get(i);
      if (intent == null) {
        throw new FontException(Utils.withNumber("null generated sprite intent at index ", i));
      }
      // Index i selects the expected values: 0 to 2 are the fixed intents, 3 to 6 use slotIds and
      // spriteColors, and from 7 on group is (i-7)/4 and color (i-7)%4, so i=18 gives group 2,
      // color 3.
      if (i == 0) {
        checkSpriteIntent(intent, 29153, 2, 30, 182, 255, 0, 10, 29150, 29007);
      } else if (i == 1) {
        checkSpriteIntent(intent, 29154, 3, 190, 182, 16711680, 0, 10, 29150, 29007);
      } else if (i == 2) {
        checkSpriteIntent(intent, 29155, 4, 222, 25, 65280, 0, 5, 29155, 0);
      } else if (i < 7) {
        int colorIndex = i - 3;
        checkSpriteIntent(intent, slotIds[colorIndex], 1, 60, 60, spriteColors[colorIndex], 0, 9, 29007, 0);
      } else {
        int generatedIndex = i - 7;
        int group = generatedIndex / 4;
        int color = generatedIndex % 4;
        checkSpriteIntent(intent, Utils.gridIndex(group, 7, 29064, color), 1, 17, 22, spriteColors[color], (color + 1) * (group + 1), 9, 29007, 0);
      }
      // HashSet.add returns false for a slot already seen, which is how duplicates are caught.
      if (!seenGeneratedSlots.add(intent.slot)) {
        throw new FontException(Utils.withNumber("duplicate generated sprite slot ", intent.slot));
      }
      // The merged widget at each generated slot must exist, match the intent's anchorY, have
      // the same anchorX and clipHeight, and carry neither an idle nor a hover
      // transform.
      SpriteState widget = registry.widgetAt(intent.slot);
      if (widget == null
          || widget.anchorY != intent.anchorY
          || widget.anchorX != intent.anchorX
          || widget.clipHeight != intent.clipHeight
          || widget.idleTransform != null
          || widget.hoverTransform != null) {
        throw new FontException(Utils.withNumber("merged generated-sprite widget mismatch at slot ", intent.slot));
      }
      // Pixels are row-major: pixel (x, y) sits at y * width + x.
      int[] pixels = new int[intent.width * intent.height];
      switch (Enums.ordinal(intent.kind)) {
        case 0:
          // Solid fill of the intent's own color with alpha 255.
          Arrays.fill(pixels, rgbToRgba(intent.color));
          break;
        case 1:
          // Each row is one color whose hue is y / height at full saturation and half lightness,
          // so row 0 has hue 0.
          for (int y = 0; y < intent.height; y++) {
            int rgb = rgbToRgba(hslToRgb((float) y / (float) intent.height, 1.0f, 0.5f));
            int offset = y * intent.width;
            Arrays.fill(pixels, offset, offset + intent.width, rgb);
          }
          break;
        case 2:
          // Hue stays 0.5 while saturation rises across x and lightness down y; row 0 has
          // lightness 0, so every pixel there becomes 0 and then 255, the value counted as opaque
          // black.
          for (int y = 0; y < intent.height; y++) {
            float light = (float) y / (float) intent.height;
            for (int x = 0; x < intent.width; x++) {
              float sat = (float) x / (float) intent.width;
              pixels[y * intent.width + x] = rgbToRgba(hslToRgb(0.5f, sat, light));
            }
          }
          break;
        case 3:
          // One color for the whole raster; with lightness 0.5 and saturation 1 hslToRgb works
          // with max 1.0 and min 0.0.
          Arrays.fill(pixels, rgbToRgba(hslToRgb(0.5f, 1.0f, 0.5f)));
          break;
        default:
          throw new FontException("unsupported generated pixel kind ".concat(Utils.pixelKindName(intent.kind)));
      }
      generatedRasters.add(new GeneratedRaster(intent, pixels));
    }
    // Reads back what the field groups wrote; floats are compared by their bits so only the exact
    // value passes, for example -0.0f has bits 0x80000000 and fails the 0.0f check.
    if (!registry.ready || registry.widgetAt(42400).loadCount != 22 || !registry.widgetAt(29150).primed || Float.floatToIntBits(registry.widgetAt(29006).cachedScale) != Float.floatToIntBits(0.0f) || Float.floatToIntBits(registry.scaleX) != Float.floatToIntBits(0.5f) || Float.floatToIntBits(registry.scaleY) != Float.floatToIntBits(1.0f) || Float.floatToIntBits(registry.zoom) != Float.floatToIntBits(0.5f)) {
      throw new FontException("private post-link runtime state did not apply exactly");
    }
    // advanceOrdinal must match 0, 1, 2 and onward in the same slot order as the apply loop.
    int advanceOrdinal = 0;
    for (int slot = 42404; slot <= 44400; slot += 4) {
      SpriteState widget = registry.widgetAt(slot);
      if (widget.pendingCount != 42400
          || widget.loadStage != advanceOrdinal++
          || widget.loadFlags != 34
          || widget.loadIndex != 5) {
        throw new FontException(Utils.withNumber("advancement row metadata mismatch at slot ", slot));
      }
    }
    for (int slot = 39905; slot <= 39950; slot += 5) {
      SpriteState widget = registry.widgetAt(slot);
      if (!widget.loaded || widget.cachedIndex != slot + 4) {
        throw new FontException(Utils.withNumber("advancement selector metadata mismatch at slot ", slot));
      }
    }
    // Starts false and is only set at slot 39900, whose widget must have anchorY 0, be scalable
    // and have rotationAngle 512 and opacityLevel 527.
    boolean responsiveRootOk = false;
    for (int i = 0; i < responsiveSlots.length; i++) {
      int slot = responsiveSlots[i];
      SpriteState widget = responsiveWidgets[i];
      if (widget == null) {
        throw new FontException(Utils.withNumber("missing responsive wide widget ", slot));
      }
      if (slot == 39900) {
        responsiveRootOk = widget.anchorY == 0 && widget.scalable && widget.rotationAngle == 512 && widget.opacityLevel == 527;
      } else if (slot >= 39905 && slot <= 39950 && (widget.cachedIndex != slot + 4 || !widget.loaded)) {
        throw new FontException(Utils.withNumber("responsive selector metadata changed at slot ", slot));
      } else if (slot == 42400 && widget.loadCount != 22) {
        throw new FontException(Utils.withNumber("responsive scroll metadata changed at slot ", slot));
      }
    }
    if (!responsiveRootOk) {
      throw new FontException("responsive wide root 39900 changed");
    }
    return new PostLinkRuntime(registry, responsiveWidgets, responsiveSlots, configSeed, generatedRasters, mergedSha256, mergedBytes, fieldGroupCount);
  }

  /**
   * Returns a new instance on each call because a MessageDigest keeps state between update and
   * digest; a missing algorithm surfaces as an IOException carrying the cause.
   */
  public static MessageDigest sha256Digest() throws IOException {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("SHA-256 unavailable", e);
    }
  }

  /**
   * Writes the value big-endian: 0x01020304 feeds the bytes 01, 02, 03, 04.
   */
  public static void updateInt(MessageDigest digest, int value) {
    digest.update((byte) (value >>> 24));
    digest.update((byte) (value >>> 16));
    digest.update((byte) (value >>> 8));
    digest.update((byte) value);
  }

  /**
   * Keeps the low 24 RGB bits, moves them into the top three bytes and puts alpha 255 in the low
   * byte: 0xFF0000 becomes 0xFF0000FF and 255 becomes 0x0000FFFF.
   */
  public static int rgbToRgba(int rgb) {
    return (rgb & 16777215) << 8 | 255;
  }

  /**
   * Wraps hue by a single unit, which brings inputs between -1 and 2 into 0 to 1, then returns a
   * piecewise value: rising from min over the first sixth, max up to one half, the falling segment
   * up to two thirds, and min after that; hue 0.8333 returns min.
   */
  public static float hueToChannel(float min, float max, float hue) {
    if (hue < 0.0f) {
      hue++;
    }
    if (hue > 1.0f) {
      hue--;
    }
    if (6.0f * hue < 1.0f) {
      return min + (max - min) * 6.0f * hue;
    }
    if (2.0f * hue < 1.0f) {
      return max;
    }
    return 3.0f * hue < 2.0f ? Utils.subtractMultiplyAdd(0.6666667f, hue, (max - min) * 6.0f, min) : min;
  }

  /**
   * When saturation is 0 all channels equal lightness; otherwise max is l(1+s) below lightness 0.5
   * and l+s-ls from there, min is 2l - max, and red, green and blue sample the hue shifted by
   * +1/3, 0 and -1/3; with l=0.5, s=1, hue 0.5, max is 1, min 0 and red is 0.
   */
  public static int hslToRgb(float hue, float saturation, float light) {
    float red;
    float green;
    float blue;
    if (saturation == 0.0f) {
      green = red = blue = light;
    } else {
      float max = light < 0.5 ? light * (1.0f + saturation) : light + saturation - light * saturation;
      float min = 2.0f * light - max;
      red = hueToChannel(min, max, hue + 0.33333334f);
      green = hueToChannel(min, max, hue);
      blue = hueToChannel(min, max, hue - 0.33333334f);
    }
    // Each channel is rounded to 0..255 and packed as 0xRRGGBB with no alpha byte.
    return (Math.round(red * 255.0f) << 16) + (Math.round(green * 255.0f) << 8) + Math.round(blue * 255.0f);
  }

  /**
   * Compares nine intent fields against the expected values; the last three parameters are
   * compared against anchorY, anchorX and clipHeight in that order, and the error message names
   * only the expected slot.
   */
  public static void checkSpriteIntent(
      SpriteIntent intent,
      int slot,
      int kind,
      int width,
      int height,
      int color,
      int variant,
      int zoomLimit,
      int originX,
      int originY) throws FontException {
    if (intent.slot != slot
        || intent.kind != kind
        || intent.width != width
        || intent.height != height
        || intent.color != color
        || intent.variant != variant
        || intent.anchorY != zoomLimit
        || intent.anchorX != originX
        || intent.clipHeight != originY) {
      throw new FontException(Utils.withNumber("generated sprite intent mismatch at slot ", slot));
    }
  }

  public static void appendField(StringBuilder builder, String key, Object value) {
    // append(Object) uses String.valueOf, so Boolean.FALSE prints as false and ints print in
    // decimal.
    builder.append(key).append('=').append(value).append('\n');
  }

  public static String formatFloat(float value) {
    return value + "/0x" + Integer.toHexString(Float.floatToIntBits(value));
  }

  /**
   * The & 15 after the shift is needed because each byte is sign-extended to int: for byte 0xFF
   * the value is -1, and (-1 >>> 4) & 15 is 15, giving ff in the same lowercase form as the pinned
   * digests.
   */
  public static String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      builder.append(Character.forDigit((value >>> 4) & 15, 16));
      builder.append(Character.forDigit(value & 15, 16));
    }
    return builder.toString();
  }
}
