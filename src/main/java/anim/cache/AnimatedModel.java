/*
 * Scene object that lazily resolves a definition, possibly a child picked by client setting
 * values. It builds its static model once and caches it. When a sequence is attached, each
 * buildModelAt call advances frameIndex by elapsed ticks and builds an interpolated frame model.
 * Beyond a zoom-scaled distance from the local player it may return the static model or nothing,
 * or set scale to 0, which Animable turns into glow. setOverrideDefinition clears the cache so the
 * next build uses the new definition.
 */
package anim.cache;

import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;

import app.client.GameClient;
import client.Model;
import app.client.TerrainGrid;
import app.runtime2.SeasonHelper;
import floor.FloorType;

public final class AnimatedModel extends Animable {

	public static GameClient scene;

	public ItemDefinition definition = null;
	public final int definitionId;
	public final int objectType, orientation;
	public final boolean hasSequence;
	public final int sizeX, sizeY, sizeZ;
	public final int offsetX, offsetY, offsetZ;
	public final int lightR, lightG, lightB;
	public final TerrainGrid rotation;
	public SeqFrameSet sequence;
	public int frameIndex;
	public int frameStart;
	public final int baseWidth, baseHeight;
	public final int[] childIds;
	public Model cachedModel;
	public ItemDefinition overrideDefinition;
	public boolean animating;

	public AnimatedModel(int modelId, int orientation, int objectType, int posX, int sizeZ, int sizeX, int offsetX, int offsetY, int offsetZ, int lightR, int lightG, int lightB, TerrainGrid terrainGrid, int sequenceId, boolean randomStart) {
		definitionId = modelId;
		this.objectType = objectType;
		this.orientation = orientation;
		hasSequence = sequenceId != -1;

		this.sizeX = sizeX;
		sizeY = posX;
		this.sizeZ = sizeZ;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.offsetZ = offsetZ;
		this.lightR = lightR;
		this.lightG = lightG;
		this.lightB = lightB;
		this.rotation = terrainGrid;
		if (sequenceId != -1) {
			sequence = SeqFrameSet.sequences[sequenceId];
			frameIndex = 0;
			frameStart = GameClient.tickCount;
			// A random start picks a random frame and pulls frameStart back by up to that frame's
			// duration, so copies of one sequence play out of phase. A frameStep of -1 skips this.
			if (randomStart && sequence.frameStep != -1) {
				frameIndex = (int) (Math.random() * sequence.frameCount);
				frameStart -= (int) ((Math.random() * sequence.getFrameDuration(frameIndex)));
			}
		}
		// Width and height come from the base definition and later select the child in
		// buildModelAt. The definition field itself stays null until then.
		ItemDefinition def = ItemDefinition.getDefinition(modelId);
		baseWidth = def.width;
		baseHeight = def.height;
		childIds = def.childrenIDs;

		if (childIds != null) {
			def = def.resolveChild();
		}

		if (def != null) {
			def.setLocation(objectType, orientation);
		}
	}

	@Override
	public final Model buildModel() {
		return buildModelAt(0, 0, 0);
	}

	@Override
	public final Model buildModelAt(long time, int i, int j) {
		// Resolution runs while definition is null, so a failed lookup is retried on the next
		// call.
		if (definition == null) {
			if (childIds != null) {
				int childIndex = -1;
				if (baseWidth != -1 && baseWidth < FloorType.types.length) {
					FloorType floorType = FloorType.types[baseWidth];
					// The FloorType names a bit range within one setting value: shift right by
					// lowBit, then mask with bitMasks[highBit - lowBit].
					childIndex = scene.settingValues[floorType.settingIndex] >> floorType.lowBit & GameClient.bitMasks[floorType.highBit - floorType.lowBit];
				} else if (baseHeight != -1 && baseHeight < scene.settingValues.length) {
					childIndex = scene.settingValues[baseHeight];
				}

				ItemDefinition def = null;
				// An out-of-range index or a -1 child entry leaves def null, so nothing is drawn.
				if (childIndex >= 0 && childIndex < childIds.length) {
					int childId = childIds[childIndex];
					if (childId != -1) {
						def = ItemDefinition.getDefinition(childId);
					}
				}

				definition = def;
			} else {
				definition = ItemDefinition.getDefinition(definitionId);
			}
		}

		if (definition == null) {
			return null;
		}

		ItemDefinition def = definition;
		if (overrideDefinition != null) {
			def = overrideDefinition;
		}

		// The static model is built with frame arguments -1 and reused until setOverrideDefinition
		// clears it.
		if (cachedModel == null) {
			Model model = def.buildModel(objectType, orientation, sizeX, sizeY, sizeZ, offsetX, -1, -1, -1, -1, i, j, time);

			if (model != null) {
				model.setColorOffsets(offsetZ, lightR, lightG, lightB);
				model.setTerrain(rotation);
				model.setAngle(offsetY);
			}

			cachedModel = model;
		}

		Model baseModel = cachedModel;
		if (baseModel == null) {
			return null;
		}

		if (sequence != null) {
			final var localPlayer = GameClient.localPlayer;
			if (localPlayer != null) {
				// Converts world units to tiles, 128 per tile. For example, worldX 1290 gives
				// (1284 >> 7) = 10.
				final var playerTileX = (localPlayer.worldX - 6) >> 7;
				final var playerTileY = (localPlayer.worldY - 6) >> 7;
				var targetDistanceX = (double) (i - playerTileX);
				var targetDistanceY = (double) (j - playerTileY);

				var distanceToPlayer = Math.sqrt(targetDistanceX * targetDistanceX + targetDistanceY * targetDistanceY);

				// With zoomLevel 5, scaledZoom is 30 and the radius 46. Types 4–8 halve it to 23,
				// which becomes 11.5 if SeasonHelper is ready, otherwise 17.25. Zoom below 2
				// leaves a radius of 16.
				var scaledZoom = Math.min(128.0f, ((GameClient.zoomLevel - 2) * 10.0f));
				var baseRenderDistance = 16.0f + Math.max(0.0f, scaledZoom);

				// fades out different model types at different distances.
				if (this.objectType >= 4 && this.objectType <= 8) {
					baseRenderDistance *= 0.5F;
				}

				if (SeasonHelper.isReady()) {
					baseRenderDistance *= 0.5F;
				} else {
					baseRenderDistance *= 0.75F;
				}

				var modelWidth = Math.max(0, baseModel.width) * 0.25F;
				var modelHeight = Math.max(0, baseModel.maxExtent) * 0.25F;

				if (distanceToPlayer > baseRenderDistance && modelWidth * modelHeight < 64000.0f) {
					// When far away and not already animating, or while paused, loading or in mode
					// 1, the object is not drawn.
					if (!animating || GameClient.paused || GameClient.loading || GameClient.mode == 1) {
						return null;
					}

					// Types outside 4–8, 10 and 11 stop animating and show the static model.
					if (this.objectType != 10 && this.objectType != 11 && (this.objectType < 4 || this.objectType > 8)) {
						animating = false;
						frameStart = GameClient.tickCount;
						return baseModel;
					} else {
						// The first far call only zeroes scale and keeps animating. Later calls
						// query the area weight; AnimatedModel's class name gives type code 3. A
						// weight at or below 0.1 hides the object.
						if (scale > 0.0) {
							scale = 0.0;
						} else {
							int cacheKey = System.identityHashCode(AnimatedModel.this);
							String className = AnimatedModel.class.getName();
							int modelType = className.endsWith(".Player") ? 1 : className.endsWith(".NPC") ? 2 : 3;
							double cachedValue = (double) TerrainRenderer.getAreaWeight(cacheKey, modelType);

							if (cachedValue <= 0.1) {
								frameStart = GameClient.tickCount;
								animating = false;
								return null;
							}
						}
					}
				} else {
					scale = 1.0;
				}
			} else {
				scale = 1.0;
			}
		} else {
			scale = 1.0;
		}

		if (sequence == null) {
			return baseModel;
		} else {
			int elapsed = GameClient.tickCount - frameStart;
			// Caps catch-up at 100 ticks when frameStep is positive, bounding the loop after long
			// gaps.
			if (elapsed > 100 && sequence.frameStep > 0) {
				elapsed = 100;
			}

			// Consumes whole frame durations. Past the end it rewinds by frameStep: with
			// frameCount 8 and frameStep 3, index 8 becomes 5. A rewind out of range drops the
			// sequence, so the static model is returned.
			while (elapsed > sequence.getFrameDuration(frameIndex)) {
				elapsed -= (int) sequence.getFrameDuration(frameIndex);
				frameIndex++;
				if (frameIndex < sequence.frameCount) {
					continue;
				}

				frameIndex -= sequence.frameStep;
				if (frameIndex < 0 || frameIndex >= sequence.frameCount) {
					sequence = null;
					break;
				}
			}

			if (sequence != null) {
				// Skips at most 10 unusable frames forward, wrapping the same way.
				for (int seenFrames = 0; seenFrames < 10; seenFrames++) {
					if (frameIndex < 0 || frameIndex >= sequence.frameCount) {
						sequence = null;
						break;
					}

					int frameId = sequence.frame2IDS[frameIndex];
					if (isFrameUsable(frameId)) {
						break;
					}

					frameIndex++;
					if (frameIndex >= sequence.frameCount) {
						frameIndex -= sequence.frameStep;
						if (frameIndex < 0 || frameIndex >= sequence.frameCount) {
							sequence = null;
							break;
						}
					}
				}
			}

			// Leftover ticks stay in frameStart, so partial progress into the current frame
			// carries over.
			frameStart = GameClient.tickCount - elapsed;

			int currentFrame = -1;
			int nextFrame = -1;
			int interpolationWeight = -1;
			int interpolationHold = -1;

			if (sequence != null) {
				currentFrame = sequence.frame2IDS[frameIndex];

				// The interpolation target skips one unusable frame and falls back to the current
				// frame past the end. A last frame has no target.
				nextFrame = frameIndex + 1;
				if (nextFrame < sequence.frame2IDS.length) {
					if (!isFrameUsable(sequence.frame2IDS[nextFrame])) {
						nextFrame++;
					}
					if (nextFrame >= sequence.frame2IDS.length) {
						nextFrame = frameIndex;
					}
					nextFrame = sequence.frame2IDS[nextFrame];
				} else {
					nextFrame = -1;
				}

				interpolationWeight = sequence.frameLengths[frameIndex];
				// Hold time is passed only for sequences of at least 10 frames.
				if (sequence.frame2IDS.length < 10) {
					interpolationHold = -1;
				} else {
					interpolationHold = elapsed;
				}
			}

			if (sequence == null) {
				return baseModel;
			}

			Model model =
					def.buildModel(
							objectType,
							orientation,
							sizeX,
							sizeY,
							sizeZ,
							offsetX,
							currentFrame,
							currentFrame == nextFrame ? -1 : nextFrame,
							interpolationWeight,
							interpolationHold,
							i,
							j,
							time);

			if (model != null) {
				model.setColorOffsets(offsetZ, lightR, lightG, lightB);
				model.setTerrain(rotation);
				model.setAngle(offsetY);
			}

			if (model != null) {
				animating = true;
			}

			return model;
		}
	}

	/**
	 * A frame is usable if it has a skeleton and bones, or zero bones once this definition is
	 * loaded.
	 */
	public final boolean isFrameUsable(int frameId) {
		var frame = AnimSequence.getSequence(frameId);
		return frame != null && frame.skeleton != null && (frame.boneCount > 0 || frame.boneCount == 0 && ItemDefinition.isDefinitionLoaded(definitionId));
	}

	/**
	 * The argument must be non-null, since setLocation is called on it. Resetting animating sends
	 * the next far-distance check down the hidden path.
	 */
	public final void setOverrideDefinition(ItemDefinition definition) {
		overrideDefinition = definition;
		cachedModel = null;
		animating = false;
		definition.setLocation(objectType, orientation);
	}
}
