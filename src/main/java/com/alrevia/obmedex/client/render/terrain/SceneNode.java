package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.utils.LongMap;
import app.journal.WeightedLruCache;
import app.journal.GameClient;
import app.render2.Camera;
import app.render2.SceneObjectManager;
import java.util.ArrayList;

/**
 * Per-area bookkeeping for static terrain: source cells keyed by tile key, a per-frame alpha, and
 * one TerrainRenderState reused across frames.
 */
public final class SceneNode {
	public final long key;
	public final int originX;
	public final int originY;
	public final int pixelX;
	public final int pixelY;
	public final int plane;
	public final int parentPlane;
	public int nextId;
	public LongMap sourceMap = new LongMap();
	public ArrayList<AreaCell> sources = new ArrayList<>();
	public ArrayList entries = new ArrayList<>();
	public float alpha = 0.25f;
	public float alphaTarget = 1.0f;
	public int cachedVersion = Integer.MIN_VALUE;
	public StaticAreaMesh previousMesh;
	public int stamp;
	public TerrainRenderState fadeEntry;
	public AreaSnapshot cachedSnapshot;
	public int cachedKey = Integer.MIN_VALUE;
	public boolean dirty;
	public boolean visible;
	public float radius;
	public boolean shared;
	public final int lod;
	/**
	 * scheduleNearestRebuild skips the node before this frame.
	 */
	public int nextFrame;

	public SceneNode(long key, TerrainRenderState tile) {
		this.key = key;
		// The explicit chunk origin when set, otherwise the world tile rounded down to a
		// multiple of 8, with floorDiv so -3 gives -8 and 13 gives 8.
		this.originX = StaticAreaMesh.alignedX(tile);
		this.originY = StaticAreaMesh.alignedY(tile);
		// Shifting by 7 multiplies by 128: tile 3 gives 384.
		this.pixelX = this.originX << 7;
		this.pixelY = this.originY << 7;
		this.plane = StaticAreaMesh.planeOf(tile);
		this.parentPlane = this.plane;
		this.radius = StaticAreaMesh.effectiveRadius(tile);
		this.lod = StaticAreaMesh.sourceType(tile);
	}

	/**
	 * Copies only identity and nextId; sources and sourceMap start empty, and alpha, flags and previousMesh
	 * take their field defaults.
	 */
	public SceneNode(SceneNode other) {
		this.key = other.key;
		this.originX = other.originX;
		this.originY = other.originY;
		this.pixelX = other.pixelX;
		this.pixelY = other.pixelY;
		this.plane = other.plane;
		this.parentPlane = other.parentPlane;
		this.radius = other.radius;
		this.lod = other.lod;
		this.nextId = other.nextId;
	}

	/**
	 * Blends toward alphaTarget at most once per frame; the MIN_VALUE start makes the first call
	 * blend. applyAlpha stores the result and stamps the frame.
	 */
	public final float computeAlpha() {
		if (this.cachedVersion != GameClient.frameTick) {
			return TerrainRenderer.mixFloat(this.alpha, this.alphaTarget);
		}
		return this.alpha;
	}

	public final void applyAlpha(float alpha) {
		this.cachedVersion = GameClient.frameTick;
		this.alpha = alpha;
	}

	public final float currentAlpha() {
		return this.alpha;
	}

	/**
	 * New collections replace the old ones instead of clearing them, so other holders of the old
	 * lists keep them intact. A stamp of -1 plus dirty makes the next needsUpdate() return
	 * true.
	 */
	public final void clear() {
		this.sourceMap = new LongMap();
		this.sources = new ArrayList<>();
		this.nextId = 0;
		this.shared = false;
		this.cachedSnapshot = null;
		this.stamp = -1;
		this.dirty = true;
	}

	public final float distanceSq() {
		return StaticAreaMesh.distanceSqToPlayer(this.originX, this.originY);
	}

	public final boolean needsUpdate() {
		return this.isDirty(this.sources.size());
	}

	/**
	 * Stale when marked dirty or when the entry count differs from the one passed to markQueued().
	 */
	public final boolean isDirty(int currentSize) {
		return this.dirty || this.stamp != currentSize;
	}

	public final boolean isReady() {
		return this.visible;
	}

	public final void invalidate() {
		this.dirty = true;
	}

	public final void touch() {
		this.visible = true;
	}

	public final boolean update(TerrainRenderState incoming) {
		// Copy-on-write: while shared, both collections are copied before the first change.
		if (this.shared) {
			this.sourceMap = new LongMap(this.sourceMap);
			this.sources = new ArrayList<>(this.sources);
			this.shared = false;
		}
		this.cachedSnapshot = null;
		// radius only ever grows as sources are added.
		this.radius = Math.max(this.radius, StaticAreaMesh.effectiveRadius(incoming));
		AreaCell slot = new AreaCell(incoming, null, null);
		AreaCell existing = (AreaCell) this.sourceMap.get(slot.tileKey);
		// The same tile key replaces the old cell in place and keeps its index; only a
		// changed key marks the area dirty and returns true.
		if (existing != null) {
			slot.index = existing.index;
			this.sourceMap.put(slot.tileKey, slot);
			for (int i = 0; i < this.sources.size(); ++i) {
				AreaCell entry = this.sources.get(i);
				if (entry == null || entry.tileKey != slot.tileKey) continue;
				this.sources.set(i, slot);
				break;
			}
			if (existing.key != slot.key) {
				this.dirty = true;
				return true;
			}
			return false;
		}
		// New cells take increasing index numbers from nextId.
		slot.index = this.nextId++;
		this.sourceMap.put(slot.tileKey, slot);
		this.sources.add(slot);
		// Reaching 256 sources clears everything, the new entry included, and restarts numbering;
		// the call still returns true.
		if (this.sources.size() >= 256) {
			if (StaticAreaMesh.deepTraceEnabled) {
				int objectIndex = incoming.customId;
				long buffer = incoming.endTime;
				WeightedLruCache terrainCache = SceneObjectManager.decodedCache;
				StaticAreaMesh.logDiagnostic("area-overflow-clear", null, this, null, "limit=256 newObject=" + objectIndex + " newType=" + (int) (buffer >> 36 & 31L) + " newTile=(" + StaticAreaMesh.worldX(incoming) + "," + StaticAreaMesh.worldY(incoming) + ")");
			}
			this.sourceMap.clear();
			this.sources.clear();
			this.nextId = 0;
			this.dirty = true;
			++StaticAreaMesh.overflowClearCount2;
		}
		return true;
	}

	/**
	 * The entry's lit flag mirrors whether the current previousMesh has transparent parts, and is false with no
	 * previousMesh.
	 */
	public final void commit() {
		TerrainRenderState entry = this.fadeEntry;
		if (entry == null) {
			return;
		}
		StaticAreaMesh current = this.previousMesh;
		entry.batch = current;
		entry.lit = current != null && current.hasTransparent;
	}

	public final void markQueued(int size) {
		this.dirty = false;
		this.stamp = size;
	}

	public final void clearActive() {
		this.visible = false;
	}

	/**
	 * The first non-null candidate wins; later candidates get the existing previousMesh back.
	 */
	public final StaticAreaMesh resolve(StaticAreaMesh candidate) {
		if (this.previousMesh == null) {
			this.previousMesh = candidate;
		}
		return this.previousMesh;
	}

	public final void install(StaticAreaMesh previousMesh) {
		this.previousMesh = previousMesh;
	}

	/**
	 * The reference level comes from the async chunk task when it is active this frame, otherwise
	 * from the fallback setting.
	 */
	public final boolean shouldSidePass(float maxBlend) {
		TerrainChunkManager chunkTask = TerrainAtlas.terrainPools;
		int defaultLevel = chunkTask.isFrameCurrent(GameClient.frameTick) ? chunkTask.playerPlane : GameClient.plane;
		return this.plane != defaultLevel || maxBlend > 0.75f;
	}

	/**
	 * Sets payload.segmentCount to a bitmask of sun rings whose band, widened by the scaled radius plus
	 * 0.5, contains the player distance. At most 4 rings are checked and at most 3 bits are set.
	 */
	public final void applySidePass(StaticAreaMesh current, TerrainRenderState payload, boolean hextiles) {
		if (current == null) {
			return;
		}
		float minBlend = StaticAreaMesh.distanceToPlayer(this.originX, this.originY);
		int activeSlots = 4;
		if (hextiles) {
			int bakeTier = GameClient.sidePassLevel;
			if (bakeTier >= 2) {
				// Ready payloads qualify only at bake tier 4 or higher and within 24. Others use
				// limits of 16, 24 or 32 for tiers 2, 3 and 4 or higher.
				boolean useThreshold = payload.visible ? bakeTier >= 4 && minBlend <= 24.0f : minBlend <= (float) (bakeTier >= 4 ? 32 : (bakeTier >= 3 ? 24 : 16));
				if (useThreshold) {
					payload.sorted = true;
					payload.farDistance = minBlend;
					payload.fadeStart = StaticAreaMesh.clampedScale(this.radius);
				}
			}
		}
		int baseX = this.originX;
		int baseZ = this.originY;
		int keyCode = this.lod;
		float radius = this.radius;
		int playerX = StaticAreaMesh.getPlayerBlockX();
		// With no known player position or with flushing off, no ring is assigned.
		if (playerX == Integer.MIN_VALUE || GameClient.sidePassFrames <= 0) {
			payload.segmentCount = 0;
			return;
		}
		TerrainAtlas.terrainPools.isFrameCurrent(GameClient.frameTick);
		minBlend = StaticAreaMesh.distanceToPlayer(baseX, baseZ);
		float proximity = StaticAreaMesh.clampedScale(radius) + 0.5f;
		int baseRadius = ShadowMap.computeResolution();
		int ringLimit = Math.min(ShadowMap.getCascadeCount(), 4);
		// Type 2 areas use only the first 2, 1 or 0 rings, for flush tiers of 3 or more, 2, and
		// below 2.
		if (keyCode == 2) {
			int n = GameClient.sidePassFrames;
			activeSlots = n >= 3 ? 2 : (n >= 2 ? 1 : 0);
		}
		int mask = 0;
		int bits = 0;
		for (int i = 0; i < ringLimit; ++i) {
			// Ring 0 starts at distance 0; each later ring starts where the previous one ends.
			float inner = i == 0 ? 0.0f : (float) baseRadius * ShadowMap.getCascadeScale(i - 1);
			float outer = (float) baseRadius * ShadowMap.getCascadeScale(i);
			if (minBlend >= inner - proximity && minBlend <= outer + proximity && (keyCode != 2 || i < activeSlots)) {
				mask |= 1 << i;
				if (++bits >= 3) break;
			}
		}
		payload.segmentCount = mask;
	}

	/**
	 * Creates the cached tile on first use and afterwards resets its per-frame fields in place;
	 * grid offsets are scaled by 128 into world units.
	 */
	public final TerrainRenderState buildEntry(StaticAreaMesh current, float effectStrength, float transitionIn, int mapOriginX, int mapOriginZ) {
		int gridX = this.originX - mapOriginX;
		int gridZ = this.originY - mapOriginZ;
		TerrainRenderState instance = this.fadeEntry;
		if (instance == null) {
			int worldX = gridX * 128;
			int worldZ = gridZ * 128;
			instance = new TerrainRenderState();
			instance.lastFrame = Integer.MIN_VALUE;
			instance.bindingSlot = -1;
			instance.active = true;
			instance.minX = Integer.MIN_VALUE;
			instance.minY = Integer.MIN_VALUE;
			instance.minZ = Integer.MIN_VALUE;
			instance.maxX = Integer.MIN_VALUE;
			instance.centerX = Integer.MIN_VALUE;
			instance.centerY = Integer.MIN_VALUE;
			instance.centerZ = Integer.MIN_VALUE;
			instance.radius = 512.0f;
			instance.scaleX = 1.0f;
			instance.scaleY = 1.0f;
			instance.scaleZ = 1.0f;
			instance.customId = -1;
			instance.intensity = 1.0f;
			instance.smoothness = 0.25f;
			instance.gridX = Integer.MIN_VALUE;
			instance.gridY = Integer.MIN_VALUE;
			instance.threshold = -1.0f;
			instance.renderOrder = -1;
			instance.colorValue = 12691573;
			instance.weight = 1.0f;
			instance.stateFlags = 0;
			instance.farDistance = Float.MAX_VALUE;
			instance.handleA = -1;
			instance.handleB = -1;
			instance.handleC = -1;
			instance.handleD = -1;
			instance.handleE = -1;
			instance.pivotOffset = 0.0f;
			instance.lodLevel = 2;
			instance.batch = current;
			instance.setLayout(worldX, 0, worldZ, 0, this.key, transitionIn);
			this.fadeEntry = instance;
		} else {
			instance.values = null;
			instance.batch = current;
			instance.owner = null;
			instance.valueCount = 0;
			instance.gridWidth = gridX * 128;
			instance.gridHeight = 0;
			instance.gridDepth = gridZ * 128;
			instance.layerIndex = 0;
			instance.startTime = this.key;
			instance.intensity = transitionIn;
		}
		instance.smoothness = effectStrength;
		instance.gridX = this.cachedVersion;
		instance.threshold = -1.0f;
		instance.dirty = false;
		instance.setRect(gridX, gridZ, this.parentPlane, this.plane);
		instance.setBounds(this.radius, gridX, gridZ, this.parentPlane);
		instance.lastFrame = this.plane;
		instance.bindingSlot = 7;
		instance.visible = this.lod == 2;
		instance.culled = false;
		instance.colorValue = 12691573;
		instance.weight = 0.5f;
		instance.lit = current != null && current.hasTransparent;
		instance.sorted = false;
		instance.farDistance = Float.MAX_VALUE;
		instance.fadeStart = 0.0f;
		instance.segmentCount = 0;
		StaticAreaMesh.distanceToPlayer(this.originX, this.originY);
		instance.fadeEnd = StaticAreaMesh.clampedScale(this.radius);
		return instance;
	}

	/**
	 * Returns true only when no zone block, forced landmark or native hiding applies.
	 */
	public final boolean hasReadySnapshot() {
		TerrainChunkManager chunkTask = TerrainAtlas.terrainPools;
		boolean snapFollow = chunkTask.isFrameCurrent(GameClient.frameTick);
		int defaultLevel = snapFollow ? chunkTask.playerPlane : GameClient.plane;
		TerrainPatch2 ownerZone = TerrainLighting.findActiveZone();
		// In a dirty zone any level other than the default forces this; in a hidden zone only
		// levels above the default do.
		boolean forcedLandmark = ownerZone != null && ownerZone.drawn && this.parentPlane != defaultLevel;
		if (!forcedLandmark) {
			ownerZone = TerrainLighting.findActiveZone();
			forcedLandmark = ownerZone != null && ownerZone.dirty && this.parentPlane > defaultLevel;
		}
		int drawRadius = snapFollow ? chunkTask.activePlane : Camera.activePlane;
		boolean isFallbackProbe = this.parentPlane > drawRadius;
		int centerX = StaticAreaMesh.getPlayerBlockX();
		int probeCenterX = StaticAreaMesh.getPlayerBlockY();
		float edgeDistance;
		if (centerX != Integer.MIN_VALUE && probeCenterX != Integer.MIN_VALUE) {
			// Measures from 4 tiles in from the origin. The distance stays squared and is compared
			// with the squared stretch distance.
			float dx = this.originX + 4.0f - centerX;
			float dz = this.originY + 4.0f - probeCenterX;
			edgeDistance = dz * dz + dx * dx;
		} else {
			edgeDistance = Float.MAX_VALUE;
		}
		int configuredRadius;
		if (chunkTask.isFrameCurrent(GameClient.frameTick)) {
			configuredRadius = chunkTask.cullRadius;
		} else {
			configuredRadius = GameClient.cullRadiusOverride;
			if (configuredRadius <= 0) {
				configuredRadius = GameClient.cullRadius;
			}
		}
		// For example, a radius of 1000 gives round(2 + 24) = 26, squared 676; a zero or negative
		// radius gives 24.
		float stretchDistance = Math.round(Math.max(0, configuredRadius) * 0.002f + 24.0f);
		boolean edgeCulled = isFallbackProbe && edgeDistance < stretchDistance * stretchDistance;
		boolean blockedByZone = false;
		if (GameClient.useZoneClip && edgeCulled) {
			ownerZone = TerrainLighting.findActiveZone();
			blockedByZone = ownerZone == null || !ownerZone.pinned;
		}
		float worldX = this.originX;
		float localZ = this.originY;
		ownerZone = TerrainLighting.findActiveZone();
		// A clipped zone with a positive cell width blocks areas whose origin lies outside it,
		// allowing a margin of 16.
		if (ownerZone != null && ownerZone.originX > 0.0f && ownerZone.solid && !ownerZone.containsPoint(worldX, localZ, 16.0f)) {
			blockedByZone = true;
		}
		boolean nativePerfHiding = GameClient.sidePassFrames > 0 || GameClient.sidePassLevel >= 2;
		boolean renderedByNativeWindow = blockedByZone && nativePerfHiding && edgeCulled;
		return !blockedByZone && !forcedLandmark && !renderedByNativeWindow;
	}

	public final void clearEntry(StaticAreaMesh current, int mapOriginX, int mapOriginZ) {
		// Alpha 0 with the current frame stamped makes the fade start from zero, and computeAlpha()
		// does not blend again until the next frame.
		this.alpha = 0.0f;
		this.cachedVersion = GameClient.frameTick;
		this.buildEntry(current, 0.0f, this.alphaTarget, mapOriginX, mapOriginZ);
	}
}
