package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.utils.LongMap;
import app.client.ModelCache;
import client.RenderSettings;
import app.render.ObjectManager;
import render.TerrainData;
import java.util.ArrayList;

/**
 * Per-area bookkeeping for static terrain: mesh descriptors keyed by hash, a per-frame weight, and
 * one TerrainTile reused across frames.
 */
public final class TerrainArea {
	public final long key;
	public final int tileX;
	public final int tileY;
	public final int pixelX;
	public final int pixelY;
	public final int lodLevel;
	public final int lodTier;
	public int nextId;
	public LongMap index = new LongMap();
	public ArrayList<TerrainMeshDescriptor> entries = new ArrayList<>();
	public float weight = 0.25f;
	public float maxWeight = 1.0f;
	public int cachedVersion = Integer.MIN_VALUE;
	public StaticAreaMesh owner;
	public int lastSize;
	public TerrainTile cachedEntry;
	public TerrainChunkBuilder cachedResult;
	public int cachedKey = Integer.MIN_VALUE;
	public boolean dirty;
	public boolean visible;
	public float height;
	public boolean shared;
	public final int type;

	public TerrainArea(long key, TerrainTile tile) {
		this.key = key;
		// Integer.MIN_VALUE marks an unset origin; the local tile is then rounded down to a
		// multiple of 8, with floorDiv so -3 gives -8 and 13 gives 8.
		this.tileX = tile.originX != Integer.MIN_VALUE
		             ? StaticAreaMesh.getEffectiveBaseX() + tile.originX
		             : Math.floorDiv(StaticAreaMesh.localX(tile), 8) * 8;
		this.tileY = tile.originY != Integer.MIN_VALUE
		             ? StaticAreaMesh.getEffectiveBaseY() + tile.originY
		             : 8 * Math.floorDiv(StaticAreaMesh.localY(tile), 8);
		// Shifting by 7 multiplies by 128: tile 3 gives 384.
		this.pixelX = this.tileX << 7;
		this.pixelY = this.tileY << 7;
		this.lodLevel = StaticAreaMesh.resolveLevel(tile);
		this.lodTier = this.lodLevel;
		this.height = StaticAreaMesh.radiusOf(tile);
		this.type = StaticAreaMesh.keyLod(tile);
	}

	/**
	 * Copies only identity and nextId; entries and index start empty, and weight, flags and owner
	 * take their field defaults.
	 */
	public TerrainArea(TerrainArea other) {
		this.key = other.key;
		this.tileX = other.tileX;
		this.tileY = other.tileY;
		this.pixelX = other.pixelX;
		this.pixelY = other.pixelY;
		this.lodLevel = other.lodLevel;
		this.lodTier = other.lodTier;
		this.height = other.height;
		this.type = other.type;
		this.nextId = other.nextId;
	}

	/**
	 * Blends toward maxWeight at most once per frame; the MIN_VALUE start makes the first call
	 * blend.
	 */
	public final float getWeight() {
		if (this.cachedVersion != TerrainRenderer.currentFrame) {
			this.cachedVersion = TerrainRenderer.currentFrame;
			this.weight = TerrainRenderer.mixFloat(this.weight, this.maxWeight);
		}
		return this.weight;
	}

	/**
	 * New collections replace the old ones instead of clearing them, so other holders of the old
	 * lists keep them intact. A lastSize of -1 plus dirty makes the next needsUpdate() return
	 * true.
	 */
	public final void reset() {
		this.index = new LongMap();
		this.entries = new ArrayList<>();
		this.nextId = 0;
		this.shared = false;
		this.cachedResult = null;
		this.lastSize = -1;
		this.dirty = true;
	}

	public final float getDistance() {
		return StaticAreaMesh.distanceSqToPlayer(this.tileX, this.tileY);
	}

	public final boolean needsUpdate() {
		return this.isStale(this.entries.size());
	}

	/**
	 * Stale when marked dirty or when the entry count differs from the one passed to clearSize().
	 */
	public final boolean isStale(int currentSize) {
		return this.dirty || this.lastSize != currentSize;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final void markDirty() {
		this.dirty = true;
	}

	public final void setActive(boolean active) {
		this.visible = active;
	}

	public final boolean addEntry(TerrainTile incoming) {
		// Copy-on-write: while shared, both collections are copied before the first change.
		if (this.shared) {
			this.index = new LongMap(this.index);
			this.entries = new ArrayList<>(this.entries);
			this.shared = false;
		}
		this.cachedResult = null;
		// height only ever grows as entries are added.
		this.height = Math.max(this.height, StaticAreaMesh.radiusOf(incoming));
		TerrainMeshDescriptor slot = new TerrainMeshDescriptor(incoming, null, null);
		TerrainMeshDescriptor existing = (TerrainMeshDescriptor) this.index.get(slot.hash);
		// The same hash replaces the old descriptor in place and keeps its lastVisit; only a
		// changed cacheKey marks the area dirty and returns true.
		if (existing != null) {
			slot.lastVisit = existing.lastVisit;
			this.index.put(slot.hash, slot);
			for (int i = 0; i < this.entries.size(); ++i) {
				TerrainMeshDescriptor entry = this.entries.get(i);
				if (entry == null || entry.hash != slot.hash) continue;
				this.entries.set(i, slot);
				break;
			}
			if (existing.cacheKey != slot.cacheKey) {
				this.dirty = true;
				return true;
			}
			return false;
		}
		// New descriptors take increasing lastVisit numbers from nextId.
		slot.lastVisit = this.nextId++;
		this.index.put(slot.hash, slot);
		this.entries.add(slot);
		// Reaching 256 entries clears everything, the new entry included, and restarts numbering;
		// the call still returns true.
		if (this.entries.size() >= 256) {
			if (StaticAreaMesh.diagnosticsEnabled) {
				int objectIndex = incoming.index;
				long buffer = incoming.stamp;
				ModelCache terrainCache = ObjectManager.decodedCache;
				StaticAreaMesh.logDiagnostic("area-overflow-clear", null, this, null, "limit=256 newObject=" + objectIndex + " newType=" + (int) (buffer >> 36 & 31L) + " newTile=(" + StaticAreaMesh.localX(incoming) + "," + StaticAreaMesh.localY(incoming) + ")");
			}
			this.index.clear();
			this.entries.clear();
			this.nextId = 0;
			this.dirty = true;
			++StaticAreaMesh.overflowClearCount2;
		}
		return true;
	}

	/**
	 * The tile's dirty flag mirrors whether the current owner has geometry, and is false with no
	 * owner.
	 */
	public final void syncOwner() {
		TerrainTile entry = this.cachedEntry;
		if (entry == null) {
			return;
		}
		StaticAreaMesh current = this.owner;
		entry.buffer = current;
		entry.dirty = current != null && current.hasGeometry;
	}

	public final void clearSize(int size) {
		this.dirty = false;
		this.lastSize = size;
	}

	public final void clearActive() {
		this.visible = false;
	}

	/**
	 * The first non-null candidate wins; later candidates get the existing owner back.
	 */
	public final StaticAreaMesh claimOwner(StaticAreaMesh candidate) {
		if (this.owner == null) {
			this.owner = candidate;
		}
		return this.owner;
	}

	public final void setOwner(StaticAreaMesh owner) {
		this.owner = owner;
	}

	/**
	 * The reference level comes from the async chunk task when it is active this frame, otherwise
	 * from the fallback setting.
	 */
	public final boolean needsRefresh(float maxBlend) {
		TerrainChunkAsync chunkTask = BufferFactory.chunkAsync;
		int defaultLevel = chunkTask.isActiveFor(TerrainRenderer.currentFrame) ? chunkTask.lodOverride : RenderSettings.fallbackLod;
		return this.lodLevel != defaultLevel || maxBlend > 0.75f;
	}

	/**
	 * Sets payload.frame to a bitmask of sun rings whose band, widened by the scaled radius plus
	 * 0.5, contains the player distance. At most 4 rings are checked and at most 3 bits are set.
	 */
	public final void assignSides(StaticAreaMesh current, TerrainTile payload, boolean hextiles) {
		if (current == null) {
			return;
		}
		float minBlend = StaticAreaMesh.distanceToPlayer(this.tileX, this.tileY);
		int activeSlots = 4;
		if (hextiles) {
			int bakeTier = RenderSettings.bakeTier;
			if (bakeTier >= 2) {
				// Ready payloads qualify only at bake tier 4 or higher and within 24. Others use
				// limits of 16, 24 or 32 for tiers 2, 3 and 4 or higher.
				boolean useThreshold = payload.ready ? bakeTier >= 4 && minBlend <= 24.0f : minBlend <= (float) (bakeTier >= 4 ? 32 : (bakeTier >= 3 ? 24 : 16));
				if (useThreshold) {
					payload.hasNormals = true;
					payload.effect = minBlend;
					payload.lod = StaticAreaMesh.clampScale(this.height);
				}
			}
		}
		int baseX = this.tileX;
		int baseZ = this.tileY;
		int keyCode = this.type;
		float radius = this.height;
		int playerX = StaticAreaMesh.getPlayerX();
		// With no known player position or with flushing off, no ring is assigned.
		if (playerX == Integer.MIN_VALUE || RenderSettings.flushTier <= 0) {
			payload.frame = 0;
			return;
		}
		BufferFactory.chunkAsync.isActiveFor(TerrainRenderer.currentFrame);
		minBlend = StaticAreaMesh.distanceToPlayer(baseX, baseZ);
		float proximity = StaticAreaMesh.clampScale(radius) + 0.5f;
		int baseRadius = SunPosition.spacing();
		int ringLimit = Math.min(SunPosition.count(), 4);
		// Type 2 areas use only the first 2, 1 or 0 rings, for flush tiers of 3 or more, 2, and
		// below 2.
		if (keyCode == 2) {
			int n = RenderSettings.flushTier;
			activeSlots = n >= 3 ? 2 : (n >= 2 ? 1 : 0);
		}
		int mask = 0;
		int bits = 0;
		for (int i = 0; i < ringLimit; ++i) {
			// Ring 0 starts at distance 0; each later ring starts where the previous one ends.
			float inner = i == 0 ? 0.0f : (float) baseRadius * SunPosition.ringScale(i - 1);
			float outer = (float) baseRadius * SunPosition.ringScale(i);
			if (minBlend >= inner - proximity && minBlend <= outer + proximity && (keyCode != 2 || i < activeSlots)) {
				mask |= 1 << i;
				if (++bits >= 3) break;
			}
		}
		payload.frame = mask;
	}

	/**
	 * Creates the cached tile on first use and afterwards resets its per-frame fields in place;
	 * grid offsets are scaled by 128 into world units.
	 */
	public final TerrainTile obtainEntry(StaticAreaMesh current, float effectStrength, float transitionIn, int mapOriginX, int mapOriginZ) {
		int gridX = this.tileX - mapOriginX;
		int gridZ = this.tileY - mapOriginZ;
		TerrainTile instance = this.cachedEntry;
		if (instance == null) {
			int worldX = gridX * 128;
			int worldZ = gridZ * 128;
			instance = new TerrainTile();
			instance.cachedKey = Integer.MIN_VALUE;
			instance.cacheSlot = -1;
			instance.enabled = true;
			instance.minX = Integer.MIN_VALUE;
			instance.minY = Integer.MIN_VALUE;
			instance.maxX = Integer.MIN_VALUE;
			instance.maxY = Integer.MIN_VALUE;
			instance.originX = Integer.MIN_VALUE;
			instance.originY = Integer.MIN_VALUE;
			instance.originLevel = Integer.MIN_VALUE;
			instance.drawDistance = 512.0f;
			instance.scaleX = 1.0f;
			instance.scaleY = 1.0f;
			instance.scaleZ = 1.0f;
			instance.index = -1;
			instance.fadeAlpha = 1.0f;
			instance.blendRate = 0.25f;
			instance.lastX = Integer.MIN_VALUE;
			instance.lastZ = Integer.MIN_VALUE;
			instance.threshold = -1.0f;
			instance.textureId = -1;
			instance.color = 12691573;
			instance.gamma = 1.0f;
			instance.flags = 0;
			instance.effect = Float.MAX_VALUE;
			instance.paletteIndex = -1;
			instance.materialIndex = -1;
			instance.overlayIndex = -1;
			instance.underlayIndex = -1;
			instance.animationIndex = -1;
			instance.animationTime = 0.0f;
			instance.renderPass = 2;
			instance.buffer = current;
			instance.init(worldX, 0, worldZ, 0, this.key, transitionIn);
			this.cachedEntry = instance;
		} else {
			instance.vertices = null;
			instance.buffer = current;
			instance.texture = null;
			instance.vertexCount = 0;
			instance.gridX = gridX * 128;
			instance.gridY = 0;
			instance.level = gridZ * 128;
			instance.orientation = 0;
			instance.seed = this.key;
			instance.fadeAlpha = transitionIn;
		}
		instance.blendRate = effectStrength;
		instance.lastX = this.cachedVersion;
		instance.threshold = -1.0f;
		instance.visible = false;
		instance.setClipRect(gridX, gridZ, this.lodTier, this.lodLevel);
		instance.setExtent(this.height, gridX, gridZ, this.lodTier);
		instance.cachedKey = this.lodLevel;
		instance.cacheSlot = 7;
		instance.ready = this.type == 2;
		instance.smooth = false;
		instance.color = 12691573;
		instance.gamma = 0.5f;
		instance.dirty = current != null && current.hasGeometry;
		instance.hasNormals = false;
		instance.effect = Float.MAX_VALUE;
		instance.lod = 0.0f;
		instance.frame = 0;
		StaticAreaMesh.distanceToPlayer(this.tileX, this.tileY);
		instance.brightness = StaticAreaMesh.clampScale(this.height);
		return instance;
	}

	/**
	 * Returns true only when no zone block, forced landmark or native hiding applies.
	 */
	public final boolean isCulled() {
		TerrainChunkAsync chunkTask = BufferFactory.chunkAsync;
		boolean snapFollow = chunkTask.isActiveFor(TerrainRenderer.currentFrame);
		int defaultLevel = snapFollow ? chunkTask.lodOverride : RenderSettings.fallbackLod;
		TerrainZone ownerZone = TerrainZones.zoneAtPlayer();
		// In a dirty zone any level other than the default forces this; in a hidden zone only
		// levels above the default do.
		boolean forcedLandmark = ownerZone != null && ownerZone.dirtyFlag && this.lodTier != defaultLevel;
		if (!forcedLandmark) {
			ownerZone = TerrainZones.zoneAtPlayer();
			forcedLandmark = ownerZone != null && ownerZone.hidden && this.lodTier > defaultLevel;
		}
		int drawRadius = snapFollow ? chunkTask.activeRadius : TerrainData.defaultRadius;
		boolean isFallbackProbe = this.lodTier > drawRadius;
		int centerX;
		if (chunkTask.isActiveFor(TerrainRenderer.currentFrame)) {
			centerX = chunkTask.offsetX >= 0 ? chunkTask.baseX + chunkTask.offsetX : Integer.MIN_VALUE;
		} else {
			centerX = RenderSettings.overrideX >= 0 ? StaticAreaMesh.getEffectiveBaseX() + RenderSettings.overrideX : Integer.MIN_VALUE;
		}
		int probeCenterX;
		if (chunkTask.isActiveFor(TerrainRenderer.currentFrame)) {
			probeCenterX = chunkTask.offsetY >= 0 ? chunkTask.baseY + chunkTask.offsetY : Integer.MIN_VALUE;
		} else {
			probeCenterX = RenderSettings.overrideY >= 0 ? StaticAreaMesh.getEffectiveBaseY() + RenderSettings.overrideY : Integer.MIN_VALUE;
		}
		float edgeDistance;
		if (centerX != Integer.MIN_VALUE && probeCenterX != Integer.MIN_VALUE) {
			// Measures from 4 tiles in from the origin. The distance stays squared and is compared
			// with the squared stretch distance.
			float dx = this.tileX + 4.0f - centerX;
			float dz = this.tileY + 4.0f - probeCenterX;
			edgeDistance = dz * dz + dx * dx;
		} else {
			edgeDistance = Float.MAX_VALUE;
		}
		int configuredRadius;
		if (chunkTask.isActiveFor(TerrainRenderer.currentFrame)) {
			configuredRadius = chunkTask.radiusSetting;
		} else {
			configuredRadius = RenderSettings.distanceSetting;
			if (configuredRadius <= 0) {
				configuredRadius = RenderSettings.distanceFallback;
			}
		}
		// For example, a radius of 1000 gives round(2 + 24) = 26, squared 676; a zero or negative
		// radius gives 24.
		float stretchDistance = Math.round(Math.max(0, configuredRadius) * 0.002f + 24.0f);
		boolean edgeCulled = isFallbackProbe && edgeDistance < stretchDistance * stretchDistance;
		boolean blockedByZone = false;
		if (RenderSettings.useZoneClip && edgeCulled) {
			ownerZone = TerrainZones.zoneAtPlayer();
			blockedByZone = ownerZone == null || !ownerZone.locked;
		}
		float localX = this.tileX;
		float localZ = this.tileY;
		ownerZone = TerrainZones.zoneAtPlayer();
		// A clipped zone with a positive cell width blocks areas whose origin lies outside it,
		// allowing a margin of 16.
		if (ownerZone != null && ownerZone.cellWidth > 0.0f && ownerZone.clipped && !ownerZone.containsPoint(localX, localZ, 16.0f)) {
			blockedByZone = true;
		}
		boolean nativePerfHiding = RenderSettings.flushTier > 0 || RenderSettings.bakeTier >= 2;
		boolean renderedByNativeWindow = blockedByZone && nativePerfHiding && edgeCulled;
		return !blockedByZone && !forcedLandmark && !renderedByNativeWindow;
	}

	public final void initialize(StaticAreaMesh current, int mapOriginX, int mapOriginZ) {
		// Weight 0 with the current frame stamped makes the fade start from zero, and getWeight()
		// does not blend again until the next frame.
		this.weight = 0.0f;
		this.cachedVersion = TerrainRenderer.currentFrame;
		this.obtainEntry(current, 0.0f, this.maxWeight, mapOriginX, mapOriginZ);
	}
}
