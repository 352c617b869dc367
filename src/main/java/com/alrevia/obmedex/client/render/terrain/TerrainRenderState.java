/*
 * Mutable set of render settings for one terrain layer: grid size, bounds, material values, vertex
 * and index ranges, texture handles and links to ModelData and BakedFrame objects. Two
 * constructors fill in the same defaults, one tied to an owner and one to a float array, and then
 * both call setLayout, which clamps intensity and derives smoothness. The setters normalise their
 * input: setScale turns zero or non-finite factors into 1, and setBounds keeps radius at 512 or
 * more. copyFrom copies most fields shallowly, and isReady and hasData report whether textures and
 * values have been supplied.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.mesh.BakedFrame;
import app.journal.ModelData;

public final class TerrainRenderState {
  public ModelData owner;
  /**
   * The packed area mesh this entry draws; StaticAreaMesh keeps such entries out of the area cache.
   */
  public StaticAreaMesh batch;
  public int layerIndex;
  public int gridWidth;
  public int gridHeight;
  public int gridDepth;
  public int minX;
  public int minY;
  public int minZ;
  public int maxX;
  public int centerX;
  public int centerY;
  public int centerZ;
  public int frameCount;
  public int frameIndex;
  public int bindingSlot;
  public boolean enabled;
  public boolean active;
  public boolean lit;
  public boolean sorted;
  public boolean transparent;
  public boolean shadowed;
  public boolean visible;
  public boolean culled;
  public boolean dirty;
  public boolean reflective;
  public boolean clipped;
  /**
   * Entries in local space are not offset by the region base; dynamic entries never join an area
   * mesh.
   */
  public boolean localSpace;
  public boolean dynamic;
  public int mode;
  public float smoothness;
  public float radius;
  public float scaleX;
  public float scaleY;
  public float scaleZ;
  public float roughness;
  public float metallic;
  public float specular;
  public float intensity;
  public float threshold;
  public float weight;
  public float farDistance;
  public float fadeStart;
  public float fadeEnd;
  public float minDepth;
  public float maxDepth;
  public float opacity;
  public float pivotOffset;
  public float frameBlend;
  public long version;
  public long startTime;
  public long endTime;
  public int customId;
  public float[] values;
  public int valueCount;
  public int[] indexData;
  public int indexCount;
  public int[] colorData;
  public int vertexCount;
  public int baseVertex;
  public int baseIndex;
  public int renderOrder;
  public int colorValue;
  public int stateFlags;
  public int segmentCount;
  public int layerMask;
  public int lodLevel;
  public int lastFrame;
  public boolean wireframe;
  public boolean flipped;
  public int gridX;
  public int gridY;
  public boolean doubleSided;
  public int handleA;
  public int handleB;
  public int handleC;
  public int handleD;
  public int handleE;
  public int[] textureIds;
  public ModelData renderTarget;
  public ModelData attachedModel;
  public BakedFrame startFrame;
  public BakedFrame endFrame;
  public TerrainRenderState parent;
  /*
   * Read by TerrainRenderer's particle and batch-key code (spawnParticleEmitters, computeBatchKey): the extra
   * rotations of an animated piece's emitter points, the entity kind (1 player, 2 NPC) and id of an entity piece,
   * and the hash of its model. Nothing in the tree sets them yet, so pieces are plain scenery: no extra rotation
   * and keys from the model hash, position and rotation.
   */
  public int layer;
  public int group;
  public int kind;
  public int entityId;
  public long modelHash;

  /**
   * Owner form with startTime 0 and intensity 1; because startTime is 0, setLayout also sets
   * smoothness to 1.
   */
  public TerrainRenderState(ModelData owner, int gridWidth, int gridHeight, int gridDepth, int layerIndex) {
    this(owner, gridWidth, gridHeight, gridDepth, layerIndex, 0L, 1.0F);
  }

  /**
   * The intensity and smoothness written here are overwritten by setLayout. Bounds, grid position
   * and lastFrame start at Integer.MIN_VALUE and the handles at -1. values stays null, so hasData
   * is false until values are assigned.
   */
  public TerrainRenderState(ModelData owner, int gridWidth, int gridHeight, int gridDepth, int layerIndex, long startTime, float intensity) {
    this.lastFrame = Integer.MIN_VALUE;
    this.bindingSlot = -1;
    this.active = true;
    this.minX = Integer.MIN_VALUE;
    this.minY = Integer.MIN_VALUE;
    this.minZ = Integer.MIN_VALUE;
    this.maxX = Integer.MIN_VALUE;
    this.centerX = Integer.MIN_VALUE;
    this.centerY = Integer.MIN_VALUE;
    this.centerZ = Integer.MIN_VALUE;
    this.radius = 512.0F;
    this.scaleX = 1.0F;
    this.scaleY = 1.0F;
    this.scaleZ = 1.0F;
    this.customId = -1;
    this.intensity = 1.0F;
    this.smoothness = 0.25F;
    this.gridX = Integer.MIN_VALUE;
    this.gridY = Integer.MIN_VALUE;
    this.threshold = -1.0F;
    this.renderOrder = -1;
    this.colorValue = 12691573;
    this.weight = 1.0F;
    this.stateFlags = 0;
    this.farDistance = Float.MAX_VALUE;
    this.handleA = -1;
    this.handleB = -1;
    this.handleC = -1;
    this.handleD = -1;
    this.handleE = -1;
    this.pivotOffset = 0.0F;
    this.lodLevel = 2;
    this.owner = owner;
    this.setLayout(gridWidth, gridHeight, gridDepth, layerIndex, startTime, intensity);
  }

  /**
   * Same defaults as the owner form, but it keeps a value array instead, and owner stays null.
   */
  public TerrainRenderState(float[] values, int valueCount, int gridWidth, int gridHeight, int gridDepth, int layerIndex, long startTime, float intensity) {
    this.lastFrame = Integer.MIN_VALUE;
    this.bindingSlot = -1;
    this.active = true;
    this.minX = Integer.MIN_VALUE;
    this.minY = Integer.MIN_VALUE;
    this.minZ = Integer.MIN_VALUE;
    this.maxX = Integer.MIN_VALUE;
    this.centerX = Integer.MIN_VALUE;
    this.centerY = Integer.MIN_VALUE;
    this.centerZ = Integer.MIN_VALUE;
    this.radius = 512.0F;
    this.scaleX = 1.0F;
    this.scaleY = 1.0F;
    this.scaleZ = 1.0F;
    this.customId = -1;
    this.intensity = 1.0F;
    this.smoothness = 0.25F;
    this.gridX = Integer.MIN_VALUE;
    this.gridY = Integer.MIN_VALUE;
    this.threshold = -1.0F;
    this.renderOrder = -1;
    this.colorValue = 12691573;
    this.weight = 1.0F;
    this.stateFlags = 0;
    this.farDistance = Float.MAX_VALUE;
    this.handleA = -1;
    this.handleB = -1;
    this.handleC = -1;
    this.handleD = -1;
    this.handleE = -1;
    this.pivotOffset = 0.0F;
    this.lodLevel = 2;
    this.values = values;
    this.valueCount = valueCount;
    this.setLayout(gridWidth, gridHeight, gridDepth, layerIndex, startTime, intensity);
  }

  /**
   * Returns 1 for NaN, infinity or zero and passes every other value through unchanged, including
   * negatives, so orOne(-2) is -2.
   */
  public static float orOne(float value) {
    return !Float.isFinite(value) || value == 0.0F ? 1.0F : value;
  }

  /**
   * Copying onto itself does nothing. Arrays and object references are shared, not cloned.
   * transparent, shadowed, smoothness, frameBlend, gridX, gridY, attachedModel, startFrame,
   * endFrame and parent are not copied and keep their current values.
   */
  public final void copyFrom(TerrainRenderState other) {
    if (other == this) {
      return;
    }
    this.owner = other.owner;
    this.batch = other.batch;
    this.lastFrame = other.lastFrame;
    this.bindingSlot = other.bindingSlot;
    this.enabled = other.enabled;
    this.values = other.values;
    this.valueCount = other.valueCount;
    this.indexData = other.indexData;
    this.colorData = other.colorData;
    this.active = other.active;
    this.doubleSided = other.doubleSided;
    this.version = other.version;
    this.gridWidth = other.gridWidth;
    this.gridHeight = other.gridHeight;
    this.gridDepth = other.gridDepth;
    this.minX = other.minX;
    this.minY = other.minY;
    this.minZ = other.minZ;
    this.maxX = other.maxX;
    this.centerX = other.centerX;
    this.centerY = other.centerY;
    this.centerZ = other.centerZ;
    this.radius = other.radius;
    this.scaleX = other.scaleX;
    this.scaleY = other.scaleY;
    this.scaleZ = other.scaleZ;
    this.layerIndex = other.layerIndex;
    this.roughness = other.roughness;
    this.metallic = other.metallic;
    this.specular = other.specular;
    this.mode = other.mode;
    this.startTime = other.startTime;
    this.endTime = other.endTime;
    this.customId = other.customId;
    this.intensity = other.intensity;
    this.threshold = other.threshold;
    this.vertexCount = other.vertexCount;
    this.indexCount = other.indexCount;
    this.baseVertex = other.baseVertex;
    this.baseIndex = other.baseIndex;
    this.renderOrder = other.renderOrder;
    this.visible = other.visible;
    this.culled = other.culled;
    this.colorValue = other.colorValue;
    this.weight = other.weight;
    this.dirty = other.dirty;
    this.stateFlags = other.stateFlags;
    this.flipped = other.flipped;
    this.lit = other.lit;
    this.wireframe = other.wireframe;
    this.sorted = other.sorted;
    this.farDistance = other.farDistance;
    this.fadeStart = other.fadeStart;
    this.segmentCount = other.segmentCount;
    this.fadeEnd = other.fadeEnd;
    this.reflective = other.reflective;
    this.clipped = other.clipped;
    this.minDepth = other.minDepth;
    this.maxDepth = other.maxDepth;
    this.opacity = other.opacity;
    this.layerMask = other.layerMask;
    this.renderTarget = other.renderTarget;
    this.handleA = other.handleA;
    this.handleB = other.handleB;
    this.handleC = other.handleC;
    this.handleD = other.handleD;
    this.handleE = other.handleE;
    this.pivotOffset = other.pivotOffset;
    this.textureIds = other.textureIds;
    this.frameIndex = other.frameIndex;
    this.frameCount = other.frameCount;
    this.lodLevel = other.lodLevel;
  }

  public final void setLayout(int gridWidth, int gridHeight, int gridDepth, int layerIndex, long startTime, float intensity) {
    this.gridWidth = gridWidth;
    this.gridHeight = gridHeight;
    this.gridDepth = gridDepth;
    this.layerIndex = layerIndex;
    this.startTime = startTime;
    // Clamp the intensity to [0, 1].
    float bound = 0.0F;
    // NaN passes through unclamped because neither comparison holds for it; 1.7 becomes 1 and -0.2
    // becomes 0.
    if (!(intensity < 0.0F)) {
      bound = 1.0F;
      if (intensity > 1.0F) {
        intensity = bound;
      }
    } else {
      intensity = 0.0F;
    }

    this.intensity = intensity;
    // A non-zero startTime fixes smoothness at 0.25; otherwise smoothness follows the clamped
    // intensity.
    this.smoothness = startTime != 0L ? 0.25F : intensity;
  }

  public final boolean hasBatch() {
    return this.batch != null;
  }

  public final boolean hasData() {
    // A non-null array with valueCount 0 still counts as no data.
    return this.values != null && this.valueCount > 0;
  }

  public final void setBounds(float radius, int x, int y, int z) {
    this.centerX = x;
    this.centerY = y;
    this.centerZ = z;
    // Radius never drops below 512: 300 becomes 512, 900 stays, and NaN, infinity or non-positive
    // values fall back to 512.
    this.radius = Float.isFinite(radius) && radius > 0.0F ? Math.max(512.0F, radius) : 512.0F;
  }

  public final void setCenter(int x, int y, int z) {
    // Always uses the minimum radius of 512.
    float radius = 512.0F;
    this.setBounds(radius, x, y, z);
  }

  public final void setTextures(ModelData renderTarget, int handleA, int handleB, int handleC, float pivotOffset, int[] sourceIds, int[] textureIds, int handleD, int handleE) {
    this.renderTarget = renderTarget;
    this.handleA = handleA;
    this.handleB = handleB;
    this.handleC = handleC;
    this.handleD = handleD;
    this.handleE = handleE;
    this.pivotOffset = pivotOffset;
    this.textureIds = textureIds;
  }

  public final void setScale(float x, float y, float z) {
    // Zero or non-finite scale factors become 1 through orOne.
    this.scaleX = orOne(x);
    this.scaleY = orOne(y);
    this.scaleZ = orOne(z);
  }

  public final void setOrigin(int x, int y, int z) {
    this.setRect(x, y, z, z);
  }

  public final void setRect(int minX, int minY, int minZ, int maxX) {
    this.minX = minX;
    this.minY = minY;
    this.minZ = minZ;
    this.maxX = maxX;
  }

  public final boolean isReady() {
    // A state built by the owner or values constructor starts with handleB at -1, so it is not
    // ready until setTextures supplies a non-negative handleB and a renderTarget.
    return this.renderTarget != null && this.handleB >= 0;
  }

  /**
   * Leaves every field at its Java default, without the sentinels the other constructors set:
   * handles and bindingSlot are 0, radius and scale are 0, and values and owner are null.
   */
  public TerrainRenderState() {
  }
}
