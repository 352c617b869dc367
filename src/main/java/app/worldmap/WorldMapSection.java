/*
 * Builds the world map picture for one section of 13 by 13 chunks. allocateRegions reserves one
 * slot per 64-tile region the section overlaps, and startLoad and requestFiles fetch each region's
 * landscape and object files through the shared cache. onFileLoaded collects the bytes as they
 * arrive, and requestLoad queues a build once everything needed is present. applyLandscape and
 * renderImages load the bytes into the client scene. buildMapImage and collectFeatures read the
 * tile flags and tiles that renderImages leaves in the client, so they must run after it.
 * onLoadComplete accepts results only while the generation counter still matches, so dispose,
 * discardMain and clearAll refuse builds that are already running.
 */
package app.worldmap;

import app.taskfactory.Query;
import app.game.TextUtil;
import app.journal.GameClient;
import app.loader.ListEntry;
import app.loader.OnDemandFetcher;
import app.net.AuthServiceClient;
import app.render2.Camera;
import app.render2.SceneObjectManager;
import app.scene.TaskRunnable;
import app.sprite.WidgetSprite;
import app.base.DeviceKeyUtil;
import app.base.StringUtil;
import app.world.ObjectSlot;
import app.world.PlacedObject;
import world.TerrainTile;
import com.alrevia.obmedex.client.model.definition.LocDefinition;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * One world map section of 104x104 tiles around a map chunk, rendered into a
 * 512x512 image from the landscape and object files of the map regions it covers.
 */
public final class WorldMapSection {
  /**
   * Game client used to check category definitions in collectFeatures and to draw tile layers onto
   * the map image.
   */
  public final GameClient scene;

  /**
   * Key under which this section is registered in cache.chunks; requestFiles only starts fetches
   * while that entry is still this object.
   */
  public final long hashKey;

  /**
   * Shared file cache; its maps are only read and written while holding the lock on
   * cache.chunks.
   */
  public final WorldMap cache;

  /**
   * Section centre in 8-tile chunk units; the section spans chunks baseX-6 to baseX+6, which is 13
   * chunks or 104 tiles.
   */
  public final int baseX;

  public final int baseY;

  /**
   * World tile coordinate of local tile 0, (baseX - 6) * 8; for baseX 400 it is 3152. Subtracting
   * it turns world tiles into local tiles 0..103.
   */
  public final int offsetX;

  public final int offsetY;

  /**
   * Raw landscape bytes per region slot, parallel to regionIds and landscapeFileIds. The array is
   * null until allocateRegions runs and again after dispose; a null entry means that file has not
   * arrived.
   */
  public byte[][] landscapeData;

  /**
   * Object placement bytes per region slot, parallel to overlayFileIds; collectFeatures and
   * renderImages decode placements from these.
   */
  public byte[][] overlayData;

  /**
   * Region id per slot, with region X above the low 8 bits and region Y in them.
   */
  public int[] regionIds;

  /**
   * File id per slot from lookupFileIndex; -1 marks a region with no file, and such a slot counts
   * as complete.
   */
  public int[] landscapeFileIds;

  public int[] overlayFileIds;

  /**
   * Set when at least one slot has a landscape file; allocateRegions only ORs into it and nothing
   * here clears it.
   */
  public boolean hasLandscapeFiles;

  public boolean hasOverlays;

  /**
   * Set by startLoad once the files have been requested, not once they arrive; isComplete checks
   * the bytes themselves.
   */
  public boolean landscapeLoaded;

  public boolean overlayLoaded;

  /**
   * Stops onFileLoaded from queueing its task twice; onFileLoaded clears it again only when the
   * executor rejects the task.
   */
  public boolean loadQueued;

  /**
   * Once true, the section ignores file arrivals, load requests and build results.
   */
  public volatile boolean disposed;

  /**
   * True while a build started by requestLoad is outstanding; cleared by onLoadComplete or when
   * submission fails.
   */
  public boolean loadInProgress;

  /**
   * Kind of build the current or last requestLoad started: true means the secondary image only.
   */
  public boolean loadSecondary;

  /**
   * Bumped to invalidate builds. requestLoad hands the current value to the task, and
   * onLoadComplete refuses results carrying an older one.
   */
  public int generation;

  /**
   * Failure count and earliest retry time for builds. requestLoad gives up after more than 2
   * failures or before retryTime; both reset when the build kind changes, and a success clears the
   * count.
   */
  public int failureCount;

  public long retryTime;

  /**
   * Full map image; while it is set, requestLoad and startLoad do nothing.
   */
  public WidgetSprite mainImage;

  /**
   * Smaller image, either built on its own or taken from the scaled mipmap of a main build.
   */
  public WidgetSprite secondaryImage;
  public boolean mainLoadPending;
  public boolean secondaryLoadPending;

  /**
   * Labelled map features from the last main build; replaced by an empty list whenever the main
   * image is dropped.
   */
  public List features = Collections.emptyList();

  /**
   * Fallback labels indexed by definition category id, used by collectFeatures when a definition
   * has no usable name. Null entries and ids past the end fall back to a generic label.
   */
  public static final String[] featureNames = {
    "General store",
    "Weapon shop",
    "Rune shop",
    "Axe shop",
    "Helmet shop",
    "Bank",
    "Quest marker",
    null,
    "Mining site",
    "Furnace",
    "Anvil",
    "Combat training",
    "Dungeon entrance",
    "Staff shop",
    "Armour shop",
    "Platelegs shop",
    "Scimitar shop",
    "Archery shop",
    "Shield shop",
    "Altar",
    "Herb shop",
    "Jewellery shop",
    "Gem shop",
    "Crafting shop",
    "Candle shop",
    "Fishing shop",
    "Fishing spot",
    "Clothes shop",
    "Potion shop",
    "Silk stall",
    "Food shop",
    "Pub",
    "Tool shop",
    "Tannery",
    "Tree marker",
    "Spinning wheel",
    "Fur shop",
    "Farming shop",
    "Minigame",
    "Water source",
    "Cooking range",
    "Market",
    "Pottery",
    "Mill",
    "Pickaxe shop",
    "Shop",
    "Silver stall",
    "Fur stall",
    "Spice stall",
    "Agility shortcut",
    "Vegetable stall",
    "Slayer master",
    "Hairdresser",
    "Farming patch",
    "Makeover Mage",
    "Help point",
    "Transport",
    "Portal",
    "Farming supplies",
    "Loom",
    "Cellar",
    "Dairy churn",
    null,
    "Hunter area",
    "Portal",
    "Equipment shop",
    "Services",
    "House portal",
    "Sawmill",
    "Smithing workshop",
  };
  /**
   * Number of height levels the scene holds.
   */
  private static final int TOP_LEVEL_COUNT = 4;

  /**
   * Stores the shared handles and derives the tile origin; no files are touched until startLoad.
   */
  public WorldMapSection(GameClient scene, long hashKey, int baseX, int baseY, WorldMap cache) {
    this.scene = scene;
    this.hashKey = hashKey;
    this.cache = cache;
    this.baseX = baseX;
    this.baseY = baseY;
    this.offsetX = (baseX - 6) * 8;
    this.offsetY = (baseY - 6) * 8;
  }

  /**
   * Deterministic 64-bit hash of a tile position and level. Each coordinate gets its own
   * multiplier, then a rotate, xor-shift and multiply finish the mix. The same tile always yields
   * the same value, so decorations stay put between rebuilds.
   */
  public static long mixSeed(int x, int y, int level) {
      long state = Long.rotateLeft(y * 2870177450012600261L, 27)
              ^ (x * -4417276706812531889L ^ 0x9E3779B97F4A7C15L)
              ^ level * 1609587929392839161L;
      state = (state ^ state >>> 30) * -4658895280553007687L;
      return state ^ (state >>> 27);
  }

  /**
   * Null-safe. Hands the sprite to the terrain atlas command queue and drops its pixel array, so
   * the sprite no longer holds the image memory.
   */
  public static void releaseImage(WidgetSprite sprite) {
      if (sprite == null) {
          return;
      }
      TerrainAtlas.queueSpriteCommand(sprite);
      sprite.pixels = null;
  }

  /**
   * Paints a 4x4 glyph with its top-left corner at (x, y) into a 512-pixel-wide buffer. kind
   * chooses colours and shape: kinds 1 and 2 come from classifyTree, kinds 4, 6 and 7 from the
   * terrain classes in buildMapImage, and any other kind draws nothing. seed picks a colour or
   * position variant.
   */
  public static void drawDecoration(int x, int y, int kind, int seed, int[] pixels) {
      int mask = 0;
      int offset = 0;
      // mask is the main colour; offset is a second colour used only by kinds 1 and 2, for the
      // single pixel at row 3, column 2.
      switch (kind) {
      case 1 -> {
          int pattern = (seed & 1) == 0 ? 3046706 : 3837759;
          mask = pattern;
          offset = 7031338;
      }
      case 2 -> {
          int pattern = (seed & 1) == 0 ? 1920814 : 2449722;
          mask = pattern;
          offset = 7031338;
      }
      case 4 -> {
          int trunk = 9276813;
          // seed 0 keeps the first colour, 1 gives the second, and 2 or 3 give the third.
          if (seed == 1) {
              trunk = 8355711;
          } else if (seed != 0) {
              trunk = 10132122;
          }
          mask = trunk;
          offset = trunk;
      }
      case 6 -> {
          int pattern = seed == 0 ? 14930851 : 12560759;
          mask = pattern;
          offset = pattern;
      }
      case 7 -> {
          int pattern = (seed & 1) == 0 ? 7175490 : 5859386;
          mask = pattern;
          offset = pattern;
      }
      default -> {
        return;
      }
    }
    // Pixels outside the 512x512 image are clipped, and pixels that are still 0 are never touched,
    // so glyphs cannot spill into the unpainted margin or holes.
    for (int dy = 0; dy < 4; ++dy) {
        int py = y + dy;
        if (py >= 0 && py < 512) {
            for (int dx = 0; dx < 4; ++dx) {
                int px = x + dx;
                if (px >= 0 && px < 512) {
                    int i = py * 512 + px;
                    if (pixels[i] != 0) {
                        int color = 0;
                        if (kind == 4) {
                            // Kind 4 fills columns 1-2 of rows 0-2 except row 1, column 1, five
                            // pixels in all.
                            if (dy < 3 && dx >= 1 && dx <= 2 && (dy != 1 || dx != 1)) {
                                color = mask;
                            }
                        } else if (kind == 6) {
                            // Kind 6 is a two-pixel horizontal dash on row seed % 3 + 1, starting
                            // at column 1 + seed % 2; seed 3 gives row 1, columns 2-3.
                            if (dy == seed % 3 + 1) {
                                int start = 1 + seed % 2;
                                int end = 2 + seed % 2;
                                if (dx >= start && dx <= end) {
                                    color = mask;
                                }
                            }
                        } else if (kind == 7) {
                            // Kind 7 is column 1 at rows 1-2, plus the pixel at row 2, column 3.
                            if ((dx == 1 && dy >= 1 && dy <= 2) || (dx == 3 && dy == 2)) {
                                color = mask;
                            }
                        } else if (kind == 2) {
                            // Kind 2 widens downward (one pixel, then two, then three), with the
                            // offset-coloured pixel below.
                            if ((dy == 0 && dx == 2) || (dy == 1 && dx >= 1 && dx <= 2) || (dy == 2 && dx >= 1 && dx <= 3)) {
                                color = mask;
                            } else if (dy == 3 && dx == 2) {
                                color = offset;
                            }
                        } else if ((dy == 0 && dx >= 1 && dx <= 2) || (dy == 1 && dx >= 0 && dx <= 3) || (dy == 2 && dx >= 1 && dx <= 2)) {
                            // Kind 1, the only kind left here, is a 2-4-2 blob over rows 0-2, with
                            // the offset-coloured pixel at row 3, column 2.
                            color = mask;
                        } else if (dy == 3 && dx == 2) {
                            color = offset;
                        }
                        // Pixels outside the shape keep their existing colour.
                        if (color != 0) {
                            pixels[i] = color;
                        }
                    }
                }
            }
        }
    }
  }

  /**
   * Returns true when landscape files were requested and every slot with a landscape file id holds
   * bytes. Unless overlaysOnly is set, the same must hold for the object files. Slots with id -1
   * need nothing. Callers check disposed or null arrays first, because dispose nulls the arrays.
   */
  public final boolean isComplete(boolean overlaysOnly) {
    if (!landscapeLoaded || (!overlaysOnly && !overlayLoaded)) {
      return false;
    }

    for (int i = 0; i < landscapeData.length; i++) {
      if ((landscapeData[i] == null && landscapeFileIds[i] != -1)
          || (!overlaysOnly && overlayData[i] == null && overlayFileIds[i] != -1)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Fills one level's tiles into the 512x512 buffer as 4x4 blocks, leaving a 48-pixel margin
   * around the 416-pixel map. The loop's x indexes the third flag dimension and becomes the image
   * row, flipped so that x 0 lands at row 460 and x 103 at row 48. y is the second dimension and
   * the column: it starts at 48 and steps by 4.
   */
  public static void drawLandscape(
      ThreadContext client, int level, int[] pixels, boolean skipWalls) {

    int originX = 48;
    int originY = 48;
    int scale = 4;
    for (int x = 0; x < 104; ++x) {
      int rowOffset =
          (originY + scale * (103 - x)) * 512 + originX;

      for (int y = 0; y < 104; ++y) {
        // Draws this level's tile only when its flags pass isBlockedLayer.
        if (SceneObjectManager.isBlockedLayer(level, client.tileFlags[level][y][x])) {
          TextUtil.fillTile(client.camera.tiles, pixels, rowOffset, level, y, x, skipWalls);
        }
        // A tile on the level above with flag bit 8 is drawn in this pass too, so it shows on this
        // level.
        if (level < 3 && (client.tileFlags[level + 1][y][x] & 8) != 0) {
          TextUtil.fillTile(client.camera.tiles, pixels, rowOffset, level + 1, y, x, skipWalls);
        }

        rowOffset += scale;
      }
    }
  }

  /**
   * Decodes placed objects from each slot's object bytes. Returns one labelled entry per tile and
   * category on the given level, in first-seen order. It reads the client's tile flags, so the
   * scene must already hold this section.
   */
  public final List collectFeatures(ThreadContext client, int level) {
    byte[][] overlays;
    int[] regions;
    // Takes a snapshot of the arrays under the lock; dispose may null the fields afterwards, but
    // the local references stay usable.
    synchronized (this) {
      overlays = overlayData;
      regions = regionIds;
    }
    if (overlays == null || regions == null) {
      return Collections.emptyList();
    }
    LinkedHashMap<Integer, MapObjectInfo> result = new LinkedHashMap<>();
    for (int i = 0; i < overlays.length; ++i) {
      byte[] data = overlays[i];
      if (data == null) {
        continue;
      }
      int region = regions[i];
      // Local tile origin of the region is region X times 64 minus offsetX. Region 12850 (50 << 8
      // | 50) with offsetX 3152 gives 48.
      int regionX = (region >> 8) * 64 - offsetX;
      int regionY = (region & 255) * 64 - offsetY;
      SceneObjectManager chunks = client.objects;
      // the definition is looked up again only when the placement id changes
      int lastId = -1;
      LocDefinition definition = null;
      for (long placement : SceneObjectManager.decodeCachedPlacements(data).entries) {
        // The placement's bits from 8 upward hold the level in bits 12-23, local x in bits 6-11
        // and local y in bits 0-5, all relative to the region.
        int coords = (int) (placement >>> 8);
        int lvl = (coords & 0xFFFFFF) >> 12;
        int tx = regionX + (coords >> 6 & 63);
        int ty = regionY + (coords & 63);
        // Skips the outer border tiles, level-0 tiles whose level-1 flags carry bit 2, and
        // anything whose effective floor differs from the requested level.
        if (lvl >= chunks.tileFlags.length || tx < 1 || ty < 1
            || tx >= chunks.mapWidth - 1
            || ty >= chunks.mapHeight - 1
            || (lvl == 0 && (chunks.tileFlags[1][tx][ty] & 2) != 0)
            || chunks.effectiveFloor(ty, lvl, tx) != level) {
          continue;
        }
        int id = (int) (placement >>> 32);
        if (id != lastId) {
          definition = LocDefinition.forId(id);
          lastId = id;
        }
        // Only definitions whose category scene.findLocDef knows are kept.
        if (definition == null
            || definition.categoryId < 0
            || scene.findLocDef(definition.categoryId) == null) {
          continue;
        }
        // The key packs the local tile index ty + tx * 104 above the category id, so repeats of
        // one category on one tile collapse to the first. For example, tx 10, ty 5 and category 5
        // give 1045 << 16 | 5 = 68485125.
        int key = (ty + tx * 104) << 16 | definition.categoryId;
        if (result.containsKey(key)) {
          continue;
        }
        String explicitName =
            definition.name == null ? "" : definition.name.trim();
        // A blank name or the literal "null" falls back to featureNames.
        String label =
            explicitName.isEmpty() || "null".equalsIgnoreCase(explicitName)
                ? (definition.categoryId < featureNames.length
                    ? featureNames[definition.categoryId]
                    : null)
                : explicitName;
        if (label == null) {
          label = "Map feature";
        }
        // Coordinates go back to world tiles by adding the offsets again.
        result.put(
            key,
            new MapObjectInfo(
                offsetX + tx,
                offsetY + ty,
                -2,
                level,
                -1,
                definition.categoryId,
                label));
      }
    }
    // Returns an unmodifiable copy, so later builds cannot change a list already handed out.
    return Collections.unmodifiableList(new ArrayList<>(result.values()));
  }

  /**
   * Delivers a fetched file to every slot in either array that asked for that file id. Only
   * object-file arrivals can queue the follow-up task, and only once the whole section is
   * complete.
   */
  public final void onFileLoaded(ListEntry file, boolean overlay) {
    synchronized (this) {
      if (disposed || landscapeData == null) {
        return;
      }
      for (int i = 0; i < landscapeData.length; ++i) {
        if (landscapeFileIds[i] == file.fileId) {
          landscapeData[i] = file.data;
        }
        if (overlayFileIds[i] == file.fileId) {
          overlayData[i] = file.data;
        }
      }
      // loadQueued ensures the task is queued at most once, even when several arrivals complete
      // the section.
      if (!overlay || !isComplete(false) || loadQueued) {
        return;
      }
      loadQueued = true;
    }
    // Submitted outside the lock, so the executor is never called while the section is held.
    AuthServiceClient task = new AuthServiceClient(3, this);
    try {
      ThreadContextHolder.executor.submit(new TaskRunnable(1, task));
    } catch (RejectedExecutionException ignore) {
      synchronized (this) {
        loadQueued = false;
      }
    }
  }

  /**
   * Idempotent. Marks the section dead and bumps generation so results of running builds are
   * refused. Then releases all file data and images; nothing in this class loads it again.
   */
  public final synchronized void dispose() {
    if (disposed) {
      return;
    }
    disposed = true;
    generation++;
    landscapeData = null;
    overlayData = null;
    regionIds = null;
    landscapeFileIds = null;
    overlayFileIds = null;
    releaseImage(mainImage);
    releaseImage(secondaryImage);
    mainImage = null;
    secondaryImage = null;
    features = Collections.emptyList();
  }

  /**
   * Tries to start a build of the main image, or of the secondary image alone when secondaryOnly
   * is set. Returns true when there is nothing to do or the task was submitted. Returns false only
   * when no semaphore permit was free or the executor refused the task; loadInProgress is then
   * cleared so the caller may retry.
   */
  public final boolean requestLoad(int priority, boolean secondaryOnly) {
      int generation;
      synchronized (this) {
          // A secondary build needs landscape files, a main build needs landscape or object files,
          // and the data must be complete for the requested kind.
          if (disposed || loadInProgress || mainImage != null || secondaryOnly && secondaryImage != null
                  || !hasLandscapeFiles && (secondaryOnly || !hasOverlays) || !isComplete(secondaryOnly)) return true;
          // Failure backoff is kept per build kind, so switching kinds starts from a clean count.
          if (loadSecondary != secondaryOnly) {
              failureCount = 0;
              retryTime = 0L;
          }
          if (failureCount > 2 || System.currentTimeMillis() < retryTime) return true;
          loadInProgress = true;
          loadSecondary = secondaryOnly;
          // Generation is captured under the lock so that onLoadComplete can later match the
          // task's result.
          generation = this.generation;
      }
      ChunkBuildTask task = new ChunkBuildTask(this, generation, secondaryOnly, priority);
      // The semaphore caps concurrent builds; this method gives the permit back only when
      // submission fails.
      if (ThreadContextHolder.semaphore.tryAcquire()) {
          Query build = new Query(3, task);
          try {
              ThreadContextHolder.executor.submit(new TaskRunnable(1, build));
              return true;
          } catch (RejectedExecutionException ignore) {
              ThreadContextHolder.semaphore.release();
          }
      }

    synchronized (this) {
      loadInProgress = false;
      return false;
    }
  }

  /**
   * Reserves one slot per 64-tile region overlapped by chunks baseX-6..baseX+6 and
   * baseY-6..baseY+6, clamped to region coordinates 0-255. For baseX 400, chunks 394-406 fall in
   * regions 49 and 50, so there are two columns. Slots run X-major and Y-minor, and each records
   * both file ids from the fetcher, or -1 when a file is absent.
   */
  public final void allocateRegions(OnDemandFetcher files) {
      int firstChunkX = Math.max(0, Math.floorDiv(baseX - 6, 8));
      int lastChunkX = Math.min(255, Math.floorDiv(baseX + 6, 8));
      int firstChunkY = Math.max(0, Math.floorDiv(baseY - 6, 8));
      int lastChunkY = Math.min(255, Math.floorDiv(baseY + 6, 8));
      // Max with 0 keeps the counts non-negative if clamping leaves an empty range.
      int columns = Math.max(0, lastChunkX - firstChunkX + 1);
      int rows = Math.max(0, lastChunkY - firstChunkY + 1);
      int total = rows * columns;
      landscapeData = new byte[total][];
      overlayData = new byte[total][];
      regionIds = new int[total];
      landscapeFileIds = new int[total];
      overlayFileIds = new int[total];
      int slot = 0;
      for (int chunkX = firstChunkX; chunkX <= lastChunkX; ++chunkX) {
          for (int chunkY = firstChunkY; chunkY <= lastChunkY; ++chunkY) {
              regionIds[slot] = (chunkX << 8) + chunkY;
              int landscapeFile = files.lookupFileIndex(0, chunkY, chunkX);
              int overlayFile = files.lookupFileIndex(1, chunkY, chunkX);
              landscapeFileIds[slot] = landscapeFile;
              overlayFileIds[slot] = overlayFile;
              // The has-flags only accumulate, so they stay set once any slot has a file.
              hasLandscapeFiles |= landscapeFile != -1;
              hasOverlays |= overlayFile != -1;
              ++slot;
          }
      }
  }

  /**
   * Accepts a finished build. Returns false and keeps nothing when the section is disposed or the
   * generation has moved on. In the stale case loadInProgress is still cleared, so a new build can
   * start.
   */
  public final synchronized boolean onLoadComplete(
      WidgetSprite mipmaps, WidgetSprite scaledMipmap, int generation, List scaledFeatures) {

    if (disposed) {
      return false;
    }

    loadInProgress = false;
    if (generation != this.generation) {
      return false;
    }

    if (loadSecondary) {
      secondaryImage = mipmaps;
      secondaryLoadPending = false;
      // After a secondary-only build, where object files were never requested, the raw bytes are
      // dropped and both load flags reset. A later main build then requests everything again.
      if (!overlayLoaded) {
        Arrays.fill(landscapeData, null);
        Arrays.fill(overlayData, null);
        landscapeLoaded = false;
        overlayLoaded = false;
      }
    } else {
      mainImage = mipmaps;
      mainLoadPending = false;
      features = scaledFeatures;
      // The main build's scaled mipmap becomes the secondary image only if none exists yet;
      // otherwise it is released.
      if (secondaryImage == null) {
        secondaryImage = scaledMipmap;
        secondaryLoadPending = false;
      } else {
        releaseImage(scaledMipmap);
      }
    }

    // Success clears the failure count but leaves retryTime as it is.
    failureCount = 0;
    return true;
  }

  /**
   * Drops the main image and its features but keeps the secondary image. Generation is bumped and
   * backoff reset unless a secondary build is in flight. That way a running secondary build still
   * matches, while a running main build is refused.
   */
  public final synchronized void discardMain() {
    if (disposed) {
      return;
    }

    if (!loadInProgress || !loadSecondary) {
      ++generation;
      failureCount = 0;
      retryTime = 0L;
    }

    releaseImage(mainImage);
    mainImage = null;
    features = Collections.emptyList();
  }


  /**
   * Scales green and blue to 4/5 and pulls red one fifth of the way toward 255, tinting the pixel
   * red. For example, 0x808080 becomes red 153, green 102, blue 102. Bits above the low 24 are
   * dropped.
   */
  public static int shadeColor(int color) {
      int red = ((color >> 16 & 0xFF) * 4 + 255) / 5;
      int green = (color >> 8 & 0xFF) * 4 / 5;
      int blue = (color & 0xFF) * 4 / 5;
      return red << 16 | green << 8 | blue;
  }

  /**
   * Returns the tree kind (1 or 2) of the first tree found on the tile, or 0. Placed objects count
   * only on the tile matching their own x and y, so an object covering several tiles is tested
   * once. Decorations are checked after placed objects.
   */
  public static int findTreeModelType(Camera pathing, int level, int x, int y) {
      TerrainTile tile = pathing.tiles[level][x][y];
      if (tile == null) {
          return 0;
      }
      for (int slot = 0; slot < tile.objectCount; ++slot) {
          PlacedObject ambient = tile.objects[slot];
          if (ambient != null && ambient.x == x && ambient.y == y) {
              int kind = classifyTree(LocDefinition.forId(ambient.defId));
              if (kind != 0) {
                  return kind;
              }
          }
      }
      for (int slot = 0; slot < tile.decorCount; ++slot) {
          ObjectSlot decoration = tile.getDecor(slot);
          if (decoration == null) {
              continue;
          }
          int kind = classifyTree(LocDefinition.forId(decoration.defId));
          if (kind != 0) {
              return kind;
          }
      }
      return 0;
  }

  /**
   * Classifies by lowercase name. Names mentioning remains such as stump, sapling or "dead " give
   * 0. Only "tree", names ending in " tree" and a few bare tree names pass. Of those, names
   * containing pine or evergreen give 2 and the rest give 1: "Oak tree" gives 1, "Evergreen tree"
   * 2 and "Dead tree" 0.
   */
  public static int classifyTree(LocDefinition definition) {
      if (definition == null || definition.name == null) {
          return 0;
      }
      String name = definition.name.toLowerCase(Locale.ROOT);
      if (name.contains("stump") || name.contains("branch") || name.contains("sapling") || name.contains("seedling")
              || name.contains("fallen") || name.contains("felled") || name.contains("rotten") || name.contains("dead ")) {
          return 0;
      }
      if (!name.equals("tree") && !name.endsWith(" tree") && !name.equals("willow") && !name.equals("yew")
              && !name.equals("oak") && !name.equals("maple") && !name.equals("teak") && !name.equals("mahogany")) {
          return 0;
      }
      return !name.contains("pine") && !name.contains("evergreen") ? 1 : 2;
  }


  /**
   * Drops both images and the features and always bumps generation, so a running build of either
   * kind is refused. The raw file bytes are kept for a rebuild.
   */
  public final synchronized void clearAll() {
    if (disposed) {
      return;
    }

    ++generation;
    failureCount = 0;
    retryTime = 0L;
    releaseImage(mainImage);
    releaseImage(secondaryImage);
    mainImage = null;
    secondaryImage = null;
    features = Collections.emptyList();
  }

  /**
   * Loads the section into the client scene, starting with the landscape; legacy mode then builds
   * terrain tiles at once. Otherwise it smooths regions without landscape and places extra
   * features and object-file placements. It then assigns planes and builds tiles, and finally
   * folds bridge tiles down one level before building again.
   */
  public final void renderImages(ThreadContext client, boolean legacy) {
    byte[][] landscapes;
    byte[][] overlays;
    int[] regions;
    // Takes a snapshot under the lock; the rest works on these local references outside it.
    synchronized (this) {
      landscapes = landscapeData;
      overlays = overlayData;
      regions = regionIds;
    }
    if (landscapes == null || overlays == null || regions == null) {
      return;
    }

    applyLandscape(client, landscapes, regions);

    if (legacy) {
      client.objects.buildTerrainTiles(client.entities, client.camera);
      return;
    }

    for (int i = 0; i < landscapes.length; ++i) {
      // Regions without landscape bytes get their edges smoothed, except when baseY is 800 or
      // more.
      if (landscapes[i] != null || baseY >= 800) {
        continue;
      }
      int region = regions[i];
      int regionX = (region >> 8) * 64 - offsetX;
      int regionY = (region & 255) * 64 - offsetY;
      client.objects.smoothEdgeTiles(
          regionY,
          64,
          64,
          regionX);
    }

    // Extra features for this section's origin; a negative kind is placed with model index 6951.
    for (AvatarHolder features :
        (ArrayList<AvatarHolder>) GeometrySource.featuresAt(offsetX, offsetY)) {
      int modelId = features.x - offsetX;
      int tileX = features.y - offsetY;
      int modelIndex = features.kind < 0 ? 6951 : features.kind;
      client.objects.placeObject(
          tileX,
          client.camera,
          client.entities[features.plane],
          features.variant,
          features.plane,
          modelId,
          modelIndex,
          features.flags,
          features.plane,
          false,
          true,
          true);
    }

    // Object-file placements are added after the extra features.
    for (int i = 0; i < overlays.length; ++i) {
      byte[] data = overlays[i];
      if (data == null) {
        continue;
      }
      int region = regions[i];
      int regionX = (region >> 8) * 64 - offsetX;
      int regionY = (region & 255) * 64 - offsetY;
      client.objects.placeTileObjects(
          regionX, client.entities, regionY, client.camera, data, true);
    }

    // A second pass places index 6951 on every feature. It also places the feature's own kind
    // unless that kind is negative, 6951 or 6952.
    for (AvatarHolder features :
        (ArrayList<AvatarHolder>) GeometrySource.featuresAt(offsetX, offsetY)) {
      int modelId = features.x - offsetX;
      int tileX = features.y - offsetY;
      client.objects.placeObject(
          tileX,
          client.camera,
          client.entities[features.plane],
          features.variant,
          features.plane,
          modelId,
          6951,
          features.flags,
          features.plane,
          false,
          true,
          true);
      if (features.kind < 0 || features.kind == 6951 || features.kind == 6952) {
        continue;
      }
      client.objects.placeObject(
          tileX,
          client.camera,
          client.entities[features.plane],
          features.variant,
          features.plane,
          modelId,
          features.kind,
          features.flags,
          features.plane,
          false,
          true,
          true);
    }

    int worldWidth = client.objects.mapWidth;
    int worldHeight = client.objects.mapHeight;
    // Each interior tile's plane is set from effectiveFloor before the tiles are built.
    for (int level = 0; level < TOP_LEVEL_COUNT; ++level) {
      for (int x = 1; x < worldHeight - 1; ++x) {
        for (int y = 1; y < worldWidth - 1; ++y) {
          client.camera.setPlane(level, y, x, client.objects.effectiveFloor(x, level, y));
        }
      }
    }
    // finishUpdate runs after the first build and before the tile shifting below.
    client.objects.buildTerrainTiles(client.entities, client.camera);
    client.camera.finishUpdate();

    // merge vertical levels (i.e. pull down the blocks from z=1 to z=0 if there's a bridge above)
    for (int tileX = 0; tileX < worldWidth; ++tileX) {
      for (int tileY = 0; tileY < worldHeight; ++tileY) {
        // Only tiles whose level-1 flags carry bit 2 are merged.
        if ((client.objects.tileFlags[1][tileX][tileY] & 2) != 2) {
          continue;
        }
        client.camera.dirty = true;
        // Keeps the original level-0 tile so it can become the parent of the new level 0.
        TerrainTile floor = client.camera.tiles[0][tileX][tileY];
        // Levels 1-3 each move down by one. Every moved tile's plane drops by one, and objects
        // anchored on this tile have their refCount decreased.
        for (int level = 0; level < TOP_LEVEL_COUNT - 1; ++level) {
          TerrainTile source = client.camera.tiles[level + 1][tileX][tileY];
          client.camera.tiles[level][tileX][tileY] = source;
          if (source == null) continue;
          --source.plane;
          for (int slot = 0; slot < source.objectCount; ++slot) {
            PlacedObject placement = source.objects[slot];
            if (placement != null && placement.x == tileX && placement.y == tileY) {
              --placement.refCount;
            }
          }
        }

        client.camera.tiles[TOP_LEVEL_COUNT - 1][tileX][tileY] = null;

        // If level 1 had no tile, a fresh level-0 tile is created to hold the parent link.
        if (client.camera.tiles[0][tileX][tileY] == null) {
          client.camera.tiles[0][tileX][tileY] = client.camera.createTile(0, tileX, tileY);
        }
        client.camera.tiles[0][tileX][tileY].parent = floor;

        // The refresh takes 8-tile chunk coordinates, tile >> 3.
        for (int level = 0; level < client.camera.tiles.length; ++level) {
          client.camera.refreshTile(level, tileX >> 3, tileY >> 3);
        }
      }
    }

    // Builds the tiles again so the shifted levels take effect.
    client.objects.buildTerrainTiles(client.entities, client.camera);
  }

  /**
   * Feeds each slot's landscape bytes to the scene at the region's local tile origin; slots
   * without bytes are skipped.
   */
  public final void applyLandscape(ThreadContext client, byte[][] sources, int[] regions) {
    // regionId is a 2-byte int (8 bits each) of X and Y respectively.
    for (int i = 0; i < sources.length; ++i) {
      byte[] data = sources[i];
      if (data == null) {
        continue;
      }
      int region = regions[i];
      int regionX = offsetX;
      int regionY = offsetY;
      int tileY = (region & 255) * 64 - regionY;
      int tileX = (region >> 8) * 64 - regionX;
      client.objects.loadTerrainRegion(
          data, tileY, tileX, regionX, regionY, client.entities);
    }
  }

  /**
   * Paints the 512x512 map image for one level from the client's current scene, which must hold
   * this section. With skipWalls it adds terrain glyphs and tree glyphs; with removeAnimations it
   * shades the tiles listed by ShadedTiles.
   */
  public final WidgetSprite buildMapImage(ThreadContext client, int level, boolean skipWalls, boolean removeAnimations) {
      WidgetSprite image = new WidgetSprite(512, 512);
      long hashKey = GameClient.computeKey("world-map-" + baseX + "-" + baseY);
      // Positive keys are negated, so the image key is never positive.
      image.hashKey = hashKey > 0L ? -hashKey : hashKey;

      int[] pixels = image.pixels;
      // The other levels are drawn first so the selected level paints over them.
      for (int z = 0; z < TOP_LEVEL_COUNT; ++z) {
          if (z == level) {
              continue;
          }
          drawLandscape(client, z, pixels, skipWalls);
      }
      drawLandscape(client, level, pixels, skipWalls);
      // Classification pass: each tile gets a terrain class from the average colour of its 4x4
      // block.
      if (skipWalls) {
          byte[] terrainTypes = new byte[10816];
          for (int y = 0; y < 104; ++y) {
              for (int x = 0; x < 104; ++x) {
                  int px = x * 4 + 48;
                  int py = StringUtil.mirrorCoord(103, y, 4, 48);

                  int r = 0;
                  int g = 0;
                  int b = 0;
                  for (int sample = 0; sample < 4; ++sample) {
                      // Samples the inner 2x2 of the block (offsets 1-2 in both directions),
                      // leaving out the block's border pixels.
                      int pixel = pixels[(py + (sample >> 1) + 1) * 512 + px + (sample & 1) + 1];
                      r += pixel >> 16 & 255;
                      g += pixel >> 8 & 255;
                      b += pixel & 255;
                  }

                  int idx = y * 104 + x;
                  // Shifting right by 2 turns the four-sample sums into averages.
                  r >>= 2;
                  g >>= 2;
                  b >>= 2;
                  byte type = 0;
                  // Class 5 is blue-dominant and gets no glyph; classes 6, 7 and 4 are tested in
                  // that order. Grey 120,120,120 passes the near-white test (minimum at most 205),
                  // fails 6 and 7 and becomes 4. The colour 100,130,80 becomes 7.
                  if (b > r + 8 && b + 8 >= g && b > 64) {
                      type = 5;
                  } else if (r > g + 24 && r > b + 24) {
                      // red-dominant pixels keep type 0
                  } else {
                      int min = Math.min(r, Math.min(g, b));
                      int max = Math.max(r, Math.max(g, b));
                      int spread = max - min;
                      // Very light, nearly grey tiles, with spread under 18 and every channel
                      // above 205, keep class 0.
                      if (spread >= 18 || min <= 205) {
                          if (r > 142 && g > 118 && b < 190 && r >= g && r - b > 28) {
                              type = 6;
                          } else if (g > b + 8 && g > 68 && r > g - 42 && r <= g + 18 && spread < 54) {
                              type = 7;
                          } else if (spread < 24 && min >= 68 && min < 208) {
                              type = 4;
                          }
                      }
                  }

                  terrainTypes[idx] = type;
              }
          }

          for (int y = 0; y < 104; ++y) {
              for (int x = 0; x < 104; ++x) {
                  int px = x * 4 + 48;
                  int py = StringUtil.mirrorCoord(103, y, 4, 48);

                  byte type = terrainTypes[y * 104 + x];
                  if (type != 0 && type != 5) {
                      // The seed depends on tile and level, so the same glyphs appear again on
                      // rebuild; chance is bits 40-47, giving 0-255.
                      long seed = mixSeed(offsetX + x, offsetY + y, level) * 6364136223846793005L;
                      int chance = (int) (seed >>> 40 & 255L);
                      // Draw probability is threshold/256: about 23% for class 4, 29% for class 6
                      // and 34% for class 7.
                      int threshold = switch (type) {
                          case 4 -> 58;
                          case 6 -> 74;
                          case 7 -> 88;
                          default -> 0;
                      };
                      if (chance >= threshold) {
                          continue;
                      }

                      // Bits 48-49 pick glyph variant 0-3.
                      drawDecoration(px, py, type, (int) (seed >>> 48) & 3, pixels);
                  }
              }
          }

          // Tree pass, drawn after the terrain glyphs so trees cover them.
          Camera pathing = client.camera;
          byte[][][] flags = client.tileFlags;
          for (int y = 0; y < 104; ++y) {
              for (int x = 0; x < 104; ++x) {
                  int treeType = 0;
                  if (SceneObjectManager.isBlockedLayer(level, flags[level][x][y])) {
                      treeType = findTreeModelType(pathing, level, x, y);
                  }
                  // A tree on the level above wins when that tile carries flag bit 8, the same bit
                  // drawLandscape uses to pull upper tiles down.
                  if (level < TOP_LEVEL_COUNT - 1
                          && (flags[level + 1][x][y] & 8) != 0) {
                      int upperType = findTreeModelType(pathing, level + 1, x, y);
                      if (upperType != 0) {
                          treeType = upperType;
                      }
                  }
                  if (treeType == 0) continue;

                  int px = x * 4 + 48;
                  int py = StringUtil.mirrorCoord(103, y, 4, 48);
                  // Trees take their variant from the raw seed, not the multiplied one.
                  long seed = mixSeed(offsetX + x, offsetY + y, level);
                  drawDecoration(px, py, treeType, (int) (seed >>> 48) & 3, pixels);
              }
          }
      }
      // Tile layers are drawn last, over all glyphs.
      for (int y = 0; y < 104; ++y) {
          for (int x = 0; x < 104; ++x) {
              if (SceneObjectManager.isBlockedLayer(level, client.tileFlags[level][x][y])) {
                  scene.addTileLayer(client.camera, pixels, y, x, level, true, true);
              }
              if (level < TOP_LEVEL_COUNT - 1
                  && (client.tileFlags[level + 1][x][y] & 8) != 0) {
                  scene.addTileLayer(client.camera, pixels, y, x, level + 1, true, true);
              }
          }
      }
      if (removeAnimations) {
          for (int y = 0; y < 104; ++y) {
              for (int x = 0; x < 104; ++x) {
                  // Only tiles listed by ShadedTiles for this level are recoloured; every non-zero
                  // pixel of their 4x4 block goes through shadeColor.
                  if (!ShadedTiles.containsTile(x + offsetX, y + offsetY, level)) {
                      continue;
                  }

                  int px = x * 4 + 48;
                  int py = StringUtil.mirrorCoord(103, y, 4, 48);
                  for (int sample = 0; sample < 4; ++sample) {
                      // Each sample row starts at the index from mixHash and covers four
                      // consecutive pixels.
                      int i = DeviceKeyUtil.mixHash(py, sample, 512, px);
                      for (int n = 0; n < 4; ++n) {
                          int pixel = pixels[i];
                          if (pixel != 0) {
                              pixels[i] = shadeColor(pixel);
                          }
                          ++i;
                      }
                  }
              }
          }
      }
      return image;
  }

  /**
   * For each slot still missing its file, takes the bytes straight from the cache if present.
   * Otherwise it registers this section as a waiter on the file's ChunkState. Only the call that
   * creates the state issues the fetch, so a file shared by several sections is fetched once.
   */
  public final void requestFiles(OnDemandFetcher fetcher, int[] fileIds, byte[][] targets) {
    for (int i = 0; i < fileIds.length; ++i) {
      int fileId = fileIds[i];
      // Id -1 means there is no file, and a filled slot is not requested again.
      if (fileId == -1 || targets[i] != null) {
        continue;
      }

      byte[] data;
      synchronized (cache.chunks) {
        data = cache.bytesByFile.get(fileId);
      }
      targets[i] = data;
      if (data != null) {
        continue;
      }

      synchronized (cache.chunks) {
        // Nothing is requested while the cache is stopped or once this section is no longer the
        // one in cache.chunks; the slot stays null.
        if (!cache.active || cache.chunks.get(hashKey) != this) {
          continue;
        }
        ChunkState state = cache.chunkStates.get(fileId);
        if (state != null) {
          if (!state.waiters.contains(this)) {
            state.waiters.add(this);
          }
          continue;
        }
        state = new ChunkState();
        state.waiters.add(this);
        cache.chunkStates.put(fileId, state);
      }
      // The fetch is issued outside the cache lock.
      fetcher.request(3, fileId, true, false);
    }
  }

  /**
   * Starts fetching files and returns false when nothing was started. With data true only
   * landscape files are requested, skipped if already requested or if a secondary image exists.
   * With data false object files are requested, plus landscape files if not yet. This runs under
   * the section lock and requestFiles then takes cache.chunks, so that lock order must be kept.
   */
  public final synchronized boolean startLoad(OnDemandFetcher fetcher, boolean data) {
      if (disposed || mainImage != null
              || (data ? landscapeLoaded || secondaryImage != null : overlayLoaded)) return false;

      if (landscapeData == null) {
          allocateRegions(fetcher);
      }
      // The flag records that a request was made; isComplete later checks whether the bytes are
      // in.
      if (!landscapeLoaded) {
          landscapeLoaded = true;
          requestFiles(fetcher, landscapeFileIds, landscapeData);
      }
      if (!data) {
          overlayLoaded = true;
          requestFiles(fetcher, overlayFileIds, overlayData);
      }
      return true;
  }
}
