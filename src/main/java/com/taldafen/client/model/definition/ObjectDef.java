/*
 * Loads object definitions from an opcode-encoded data stream, caches them, and builds scene
 * models from them. unpackConfig must run first: it installs the shared loc.dat stream and the
 * per-id byte offsets. forID redirects the requested id through its replacement tables and decodes
 * the entry with readValues under the synch lock. It then applies per-id overrides and caches the
 * result. generateModel and getModelInfo go through getAnimatedModel, which assembles model parts
 * from staticModels and finishes them with recolors, retextures, scaling, translation and
 * lighting. It caches the frame-independent result in animatedModels by a packed key before
 * animating it, and flushCache, flushCache2 and nullLoader empty these shared caches.
 */
package com.taldafen.client.model.definition;

import com.taldafen.client.io.StreamLoader;
import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.InternalCache;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.ObjectChange;
import com.taldafen.client.model.animation.Animation;
import com.taldafen.client.model.animation.SkinList;
import com.taldafen.client.model.ground.VarBit;
import com.taldafen.client.net.Stream;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance holds one decoded definition; the static fields hold the shared state: the loc.dat
 * stream and offsets, the definition and model caches, the redirect and texture tables, and the
 * synch lock that guards them.
 */
public class ObjectDef {
	
	/**
	 * Keys of model-build failures already printed; add returns false for a key seen before, so
	 * each distinct failure prints one line however often it recurs.
	 */
	private static final Set<String> generateModelLogged = ConcurrentHashMap.newKeySet();

	@SuppressWarnings("unused")
	private void readValues(Stream stream, int id) {
		// Takes the same monitor as forID and getAnimatedModel; Java monitors are reentrant, so
		// the call from inside forID, which already holds synch, proceeds at once.
		synchronized(synch) {
			// Stays -1 unless opcode 19 is read; -1 is what enables the derived hasActions after
			// the loop.
			int flags = -1;
			for (;;) {
				int opcode = stream.readByte();
				if (opcode == 0) {
					break;
				}

				if (opcode == 1) {
					// Each entry is a two-byte model id followed by a one-byte placement type,
					// kept in parallel arrays where objectTypes[k] belongs to modelIds[k].
					int length = stream.readByte();

					if (length > 0) {
						// Only the first model list read, from opcode 1 or 5, is kept. A later
						// list is skipped by advancing the offset three bytes per entry so the
						// stream stays aligned; a length of 4 skips 12 bytes.
						if (modelIds == null) {
							objectTypes = new int[length];
							modelIds = new int[length];

							for (int index = 0; index < length; index++) {
								modelIds[index] = stream.readWord();
								objectTypes[index] = stream.readByte();
								// Every decoded model id is also handed to Model.setObjectModel as
								// it is read.
								Model.setObjectModel(modelIds[index]);
							}
						} else {
							stream.currentOffset += length * 3;
						}
					}

				} else if (opcode == 2) {
					name = stream.readString();

				} else if (opcode == 3) {
					// Kept as raw bytes; forID's dump turns it back into a String, and forID's
					// overrides set it with getBytes.
					description = stream.readBytes();

				} else if (opcode == 5) {
					// Each entry is four bytes: the first word is read and discarded and the
					// second becomes the model id. objectTypes is set to null, which sends
					// getAnimatedModel down its untyped path, where only type 10 yields a model
					// and every listed model is combined.
					int length = stream.readByte();

					if (length > 0) {
						if (modelIds == null) {
							objectTypes = null;
							modelIds = new int[length];

							for (int index = 0; index < length; index++) {
								stream.readWord();
								modelIds[index] = stream.readWord();
							}
						} else {
							// Skipping an already filled list advances four bytes per entry,
							// matching the two words read per entry above; a length of 3 skips 12
							// bytes.
							stream.currentOffset += length * 4;
						}
					}

				} else if (opcode == 14) {
					// Footprint in tiles; setDefaults gives 1 on each axis, and forID overrides it
					// for several ids.
					sizeX = stream.readByte();

				} else if (opcode == 15) {
					sizeY = stream.readByte();

				} else if (opcode == 17) {
					// Opcodes 17 and 18 only clear flags that setDefaults sets to true; no opcode
					// in this loop sets them back.
					unClippable = false;

				} else if (opcode == 18) {
					clipped = false;
				} else if (opcode == 19) {
					// Only the value 1 sets hasActions here. Once flags holds anything other than
					// -1, the derivation after the loop is skipped, so hasActions keeps what this
					// opcode left.
					flags = stream.readByte();

					if (flags == 1) {
						hasActions = true;
					}

				} else if (opcode == 21) {
					// Both terrain flags are set together; forID's overrides also set the pair in
					// step.
					adjustToTerrainInitial = true;
					adjustToTerrain = true;

				} else if (opcode == 22) {
					nonFlatShading = true;

				} else if (opcode == 23) {
					hasLightEffect = true;

				} else if (opcode == 24) {
					// A word of 65535 marks no animation and becomes -1.
					animationId = stream.readWord();

					if (animationId == 65535) {
						animationId = -1;
					}
					
					// An id past the end of Animation.anims is also treated as none, so the array
					// lookup below stays in range.
					if (animationId >= Animation.anims.length) {
						animationId = -1;
					}

					// Positive ids are loaded at most once per run: Client.preparedAnimations
					// records ids already loaded, so a second definition using the same animation
					// skips the load. Id 0 is kept but not preloaded because the test is strictly
					// greater than zero.
					if (animationId > 0) {
						if (!Client.preparedAnimations.contains(animationId)) {
							Client.preparedAnimations.add(animationId);
							Animation.anims[animationId].load(animationId);
						}
					}
				} else if (opcode == 28) {
					clipDistance = stream.readByte();

				} else if (opcode == 29) {
					// Read as a signed byte into a byte field; getAnimatedModel adds it to a
					// lighting base of 64 or 74, so a stored -20 gives 44 under the older
					// lighting.
					ambientLight = stream.readSignedByte();

				} else if (opcode == 39) {
					// Signed like ambientLight; getAnimatedModel multiplies it by 5 and adds 768
					// or 1000, so a stored 4 yields 788 or 1020.
					lightContrast = stream.readSignedByte();

				} else if (opcode >= 30 && opcode < 39) {
					// Action opcodes write into a five-slot array created on first use; the slot
					// is the opcode minus 30, so opcode 32 fills actions[2].
					if (actions == null) {
						actions = new String[5];
					}

					actions[opcode - 30] = stream.readString();

					// The text hidden, in any letter case, clears the slot, so that entry counts
					// as no action.
					if (actions[opcode - 30].equalsIgnoreCase("hidden")) {
						actions[opcode - 30] = null;
					}
				} else if (opcode == 40) {
					// Each entry is an original color word then its replacement; getAnimatedModel
					// applies the pairs in index order through reColor. A length of 0 leaves both
					// arrays empty rather than null.
					int length = stream.readByte();
					originalModelColors = new int[length];
					modifiedModelColors = new int[length];

					for (int index = 0; index < length + 0; index++) {
						originalModelColors[index] = stream.readWord();
						modifiedModelColors[index] = stream.readWord();
					}
				} else if (opcode == 41) {
					// The first word of each pair goes to modifiedModelTextures and the second to
					// originalModelTextures, the reverse of opcode 40's pair order.
					int length = stream.readByte();

					modifiedModelTextures = new int[length];
					originalModelTextures = new int[length];

					for (int index = 0; index < length; index++) {
						modifiedModelTextures[index] = stream.readWord();
						originalModelTextures[index] = stream.readWord();
					}
				} else if (opcode == 60) {
					minimapIconId = stream.readWord();
				} else if (opcode == 62) {
					// Combined by exclusive-or with face > 3 in getAnimatedModel, so a mirrored
					// definition placed at a face above 3 is built unmirrored.
					mirrored = true;
				} else if (opcode == 64) {
					castsShadow = false;
				} else if (opcode == 65) {
					// Opcodes 65, 66 and 67 set the stretch on X, Z and Y; 128 is the value
					// getAnimatedModel treats as neutral, and any other value makes it call
					// scale128.
					stretchX = stream.readWord();
				} else if (opcode == 66) {
					stretchZ = stream.readWord();
				} else if (opcode == 67) {
					stretchY = stream.readWord();
				} else if (opcode == 68) {
					mapSceneID = stream.readWord();
				} else if (opcode == 69) {
					contourOffset = stream.readByte();
				} else if (opcode == 70) {
					// Translations are signed words; getAnimatedModel calls translate only when at
					// least one of the three is non-zero.
					translateX = stream.readSignedWord();
				} else if (opcode == 71) {
					translateY = stream.readSignedWord();
				} else if (opcode == 72) {
					translateZ = stream.readSignedWord();
				} else if (opcode == 73) {
					hideMinimap = true;
				} else if (opcode == 74) {
					// Applied after the loop, so it overrides opcodes 17 and 18 wherever it
					// appears in the stream.
					forceUnclippable = true;
				} else if (opcode == 75) {
					// Left at -1 when absent and resolved from unClippable after the loop;
					// getAnimatedModel sets itemDropHeight to the model height only when the value
					// is 1.
					placeItemOnObject = stream.readByte();
				} else if (opcode == 77) {
					// Opcode 77 gives two ways to pick a child definition, a var-bit id or a raw
					// setting index, each with 65535 meaning none; getChild tries the var-bit
					// first.
					varBitId = stream.readWord();

					if (varBitId == 65535) {
						varBitId = -1;
					}

					settingIndex = stream.readWord();

					if (settingIndex == 65535) {
						settingIndex = -1;
					}

					// The count byte is one less than the number of children: a count of 2 reads
					// three ids into childrenIDs[0..2]. A child id of 65535 becomes -1, which
					// getChild treats as no child.
					int countBefore = stream.readByte();

					childrenIDs = new int[(countBefore + 1)];

					for (int index = 0; index <= countBefore; index++) {
						childrenIDs[index] = stream.readWord();

						if (childrenIDs[index] == 65535) {
							childrenIDs[index] = -1;
						}
					}
				}
			}

			// Without opcode 19, hasActions is derived: true when models exist and either there is
			// no type list or the first type is 10; any action array makes it true; a missing name
			// or the literal text null then makes it false, so that rule wins. Example: models
			// with types [10], no actions and a null name end false.
			if (flags == -1) {
				hasActions = modelIds != null && (objectTypes == null || objectTypes[0] == 10);

				if (actions != null) {
					hasActions = true;
				}
				
				if (name == null || name.equals("null")) {
					hasActions = false;
				}
			}

			// Clears both flags whatever opcodes 17 and 18 said, and runs before the
			// placeItemOnObject default, which therefore resolves to 0 unless opcode 75 set it.
			if (forceUnclippable) {
				clipped = false;
				unClippable = false;
			}

			// The default follows unClippable: with setDefaults' true and none of opcodes 17, 74
			// or 75, the value becomes 1.
			if (placeItemOnObject == -1) {
				placeItemOnObject = unClippable ? 1 : 0;
			}
		}
	}

	/**
	 * Private, so definitions are only made in forID, which resets fields with setDefaults before
	 * decoding.
	 */
	private ObjectDef() {
	}

	/**
	 * Must run before forID: installs the shared data stream over loc.dat and builds per-id byte
	 * offsets from loc.idx, whose first word is the entry count.
	 */
	public static void unpackConfig(StreamLoader streamLoader) {
		ObjectDef.stream = new Stream(streamLoader.getDataForName("loc.dat"));
		Stream stream = new Stream(streamLoader.getDataForName("loc.idx"));
		totalObjects = stream.readWord();
		// The 20 padding slots hold entry 1's offset. totalObjects then counts them, so ids up to
		// count+19 pass the range check in forID and read entry 1's data.
		streamIndices = new int[totalObjects + 20];
		// Entries start at byte 2 of loc.dat and each loc.idx word is one entry's length, so
		// offsets are running sums: lengths 10 and 20 give offsets 2, 12 and 32 for entries 0, 1
		// and 2.
		int i = 2;
		for (int j = 0; j < totalObjects; j++) {
			streamIndices[j] = i;
			i += stream.readWord();
		}
		for (int j = totalObjects; j < streamIndices.length; j++) {
			streamIndices[j] = streamIndices[1];
		}
		// From here totalObjects is the padded length, which forID's dump loop and its range check
		// both use.
		totalObjects = streamIndices.length;
		// Drops definitions cached from any earlier load so they are decoded again from the new
		// data.
		flushCache();
	}

	/**
	 * Empties only the definition cache; built models stay in staticModels and animatedModels
	 * until flushCache2 or nullLoader.
	 */
	public static void flushCache() {
		cache.clear();
	}

	/**
	 * Empties both model caches, so later builds load their parts again through Model.grabModel
	 * and rebuild the final models.
	 */
	public static void flushCache2() {
		staticModels.clear();
		animatedModels.clear();
	}

	/**
	 * Reports whether the models needed for one placement type are available. With a type list,
	 * the first entry of that type decides, and a type not in the list reports true. Without a
	 * type list, only type 10 needs models and all of them must be loaded; other types report
	 * true, and so does a definition with no models.
	 */
	public boolean isLoaded(int type) {
		if(objectTypes != null) {
			for(int i1 = 0; i1 < objectTypes.length; i1++) {
				if(objectTypes[i1] == type)
					return Model.isModelLoaded(modelIds[i1]);
			}

			return true;
		}
		if(modelIds == null)
			return true;
		if(type != 10)
			return true;
		boolean loaded = true;
		for(int k = 0; k < modelIds.length; k++)
			loaded &= Model.isModelLoaded(modelIds[k]);

		return loaded;
	}

	/**
	 * Builds through getAnimatedModel with objID in the type position, frame -1 so no animation is
	 * applied, face 0, the given pool and zero coordinates, uid and heights. Unlike generateModel,
	 * it returns the cached result directly, with no terrain wrapper and no animated flag set.
	 */
	public Model getModelInfo(int objID, int pool) {
		return getAnimatedModel(objID, -1, 0, -1, 0, 0, pool, 0, 0, 0L, 0, 0, 0, 0);
	}

    /**
     * Shorthand for the full generateModel with no next frame, both cycles at -1, zero coordinates
     * and a uid of 0.
     */
    public Model generateModel(int type, int objFace, int hXY, int hX1Y, int hX1Y1, int hXY1, int currentFrame, int pool) {
        return generateModel(type, objFace, hXY, hX1Y, hX1Y1, hXY1, currentFrame, -1, -1, -1, pool, 0, 0, 0L);
    }

	/**
	 * Prefix test against each non-null action: an s of Pick matches an action Pick-from. A null
	 * action array, or one holding only nulls, gives false.
	 */
	public boolean actionsContain(String s) {
		if (actions == null)
			return false;
		for (String action : actions) {
			if (action != null && action.startsWith(s))
				return true;
		}
		return false;
	}

	/**
	 * Formats modelIds for the log lines in generateModel; null and empty lists both print as [].
	 */
	private String describeModels() {
		if (modelIds == null)
			return "[]";
		if (modelIds.length == 0)
			return "[]";
		if (modelIds.length == 1)
			return "[" + modelIds[0] + "]";
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < modelIds.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(modelIds[i]);
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Returns the model to place in the scene, or null when none applies or building failed; a
	 * Throwable from getAnimatedModel is caught and reported once per distinct key. A result that
	 * cannot update its buffers is returned as it is, flagged animated when currentFrame is not
	 * -1. Otherwise an unanimated result is passed to a new Model built with the terrain and
	 * shading flags, so adjustToGround is called on that new object and not on the one stored in
	 * animatedModels. An animated result is used directly.
	 */
	public Model generateModel(int type, int face, int hXY, int hX1Y, int hX1Y1, int hXY1, int currentFrame, int nextFrame, int cycle1, int cycle2, int pool, int x, int y, long uid) {
		// currentFrame of -1 means no animation; this flag is set on whichever model is returned.
		boolean animated = currentFrame != -1;
		Model model;
		try {
			model = getAnimatedModel(type, currentFrame, face, nextFrame, cycle1, cycle2, pool, x, y, uid, hXY, hX1Y, hX1Y1, hXY1);
		} catch (Throwable t) {
			// The key leaves out face, frame and position, so repeated failures for the same
			// object, type, animation and models print only one line.
			String key = "anim:" + objectId + ",type=" + type + ",anim=" + animationId + ",models=" + describeModels();
			if (generateModelLogged.add(key)) {
				System.err.println("[ObjectDef.generateModel] skipped objectId=" + objectId + " name=\"" + name + "\" type=" + type + " face=" + face + " anim=" + animationId + " frame=" + currentFrame + " modelIds=" + describeModels() + " ex=" + t.getClass().getSimpleName() + ": " + t.getMessage());
			}
			return null;
		}
		
		if(model == null)
			return null;
		
		if (!model.bufferUpdatePossible) {
			model.animated = animated;
			return model;
		} 
		
		// model is non-null at this point, so the face set by getAnimatedModel is carried over to
		// model2.
		int face2 = model != null ? model.getFace() : 0;
		Model model2;
		
		if(animated) {
			model2 = model;
		} else {
			try {
				model2 = new Model(adjustToTerrain, nonFlatShading, model);
			} catch (Throwable t2) {
				// Failures building the wrapper are keyed by object, type and both flags, and the
				// method returns null.
				String key = "ctor:" + objectId + ",type=" + type + ",terrain=" + adjustToTerrain + ",flat=" + nonFlatShading;
				if (generateModelLogged.add(key)) {
					System.err.println("[ObjectDef.generateModel] ctor failed objectId=" + objectId + " name=\"" + name + "\" type=" + type + " terrainAdjust=" + adjustToTerrain + " nonFlat=" + nonFlatShading + " modelIds=" + describeModels() + " ex=" + t2.getClass().getSimpleName() + ": " + t2.getMessage());
				}
				return null;
			}
		}
		
		model2.setFace(face2);
		
		// The corner heights are passed as hXY, hX1Y, hXY1, hX1Y1, which differs from this
		// method's parameter order, where hX1Y1 comes before hXY1.
		if(adjustToTerrain)
			model2.adjustToGround(hXY, hX1Y, hXY1, hX1Y1);
		model2.animated = animated;
		
		
		return model2;
	}

	/**
	 * Type-independent check over every listed model; negative ids are skipped, and a definition
	 * with no model list counts as loaded.
	 */
	public boolean areModelsLoaded() {
		if (modelIds == null) {
			return true;
		}

		boolean loaded = true;

		for (int index = 0; index < modelIds.length; index++) {
			int modelId = modelIds[index];

			if (modelId >= 0) {
				loaded &= Model.isModelLoaded(modelId);
			}
		}

		return loaded;
	}

	/**
	 * Resolves the variant definition for the current client settings. The index comes from the
	 * var-bit's bit range of its config value when varBitId is set, else from the whole value at
	 * settingIndex. With neither, the index stays -1 and the method returns null without reading
	 * childrenIDs. An index outside childrenIDs or a child of -1 also gives null, and
	 * clientInstance must be set before this runs.
	 */
	public ObjectDef getChild() {
		int i = -1;

		if (varBitId != -1) {
			VarBit varBit = VarBit.cache[varBitId];
			int j = varBit.configId;
			int k = varBit.lowBit;
			int l = varBit.highBit;
			// The shift by lowBit moves the field down to bit 0, and the mask from
			// Client.bitMasks, picked by the width highBit minus lowBit, drops the bits above it;
			// with lowBit 4 and highBit 6 the value is shifted right four places and masked with
			// Client.bitMasks[2].
			int mask = Client.bitMasks[l - k];
			i = clientInstance.variousSettings[j] >> k & mask;
		} else if (settingIndex != -1) {
			i = clientInstance.variousSettings[settingIndex];
		}
		if (i >= 0 && i < childrenIDs.length && childrenIDs[i] != -1) {
			return ObjectDef.forID(childrenIDs[i]);
		} else {
			return null;
		}
	}

	/**
	 * Loaded model parts keyed by model id plus a mirror offset, so the mirrored and unmirrored
	 * forms of one id have separate entries.
	 */
	private static InternalCache<Long, Model> staticModels = new InternalCache<>(100);
	/**
	 * Finished models keyed by the hash of object id, face, type and tile coordinates; the key
	 * carries no frame, so one entry serves every frame of an animation.
	 */
	private static InternalCache<Long, Model> animatedModels = new InternalCache<>(500);

	/**
	 * For the five listed animation ids, the uid passed to Model.anim is -1 instead of the
	 * caller's uid; every other animation keeps the caller's uid.
	 */
	private static long getUid(long uid, int anim) {
		if(anim == 1071 || anim == 2871 || anim == 1727 || anim == 6731 || anim == 9644)
			return -1L;
		return uid;
	}

	/**
	 * Turns a cached final model into the model for one frame, and frame -1 returns the input
	 * unchanged. If the instance from Model.anim cannot update buffers, the base model is marked
	 * the same way and returned unanimated. Marking it also changes what generateModel later does
	 * with that cached model. Otherwise the frames are interpolated with Model.DEFAULT_POOL, not
	 * the caller's pool, and the base model, its identity hash and the frame data are recorded on
	 * the result.
	 */
	private Model animate(Model model, int frame, int nextFrame, int cycle1, int cycle2, int x, int y, long uid) {
		if (frame == -1)
			return model;

		Model animated = Model.anim(model, x, y, getUid(uid, animationId), 2);

		if (!animated.bufferUpdatePossible) {
			model.bufferUpdatePossible = false;
			return model;
		}

		animated.interpolateFrames(frame, nextFrame, cycle1, cycle2, Model.DEFAULT_POOL);
		animated.setBakedAnim(model, System.identityHashCode(model), frame, nextFrame, cycle1, cycle2);
		return animated;
	}

	/**
	 * Packs the animatedModels key: the low 16 bits of objectId, face from bit 33, type from bit
	 * 36, x from bit 46 and y from bit 54. Example: objectId 5, face 1, type 10 at x 0, y 0 gives
	 * 5 + 2^33 + 10 * 2^36 = 695784701957. Fields stay apart while face is below 8, type below
	 * 1024 and x below 256, and object ids 65536 apart share the same low part.
	 */
	private long hash(long face, long type, long variant, long x, long y) {
		long hash = objectId & 0xFFFF;
		hash += (face << 33);
		hash += (type << 36);
		// the variant bits are always left at zero
		hash += (0L << 42);
		hash += (x << 46);
		hash += (y << 54);
		return hash;
	}

	/**
	 * Produces the final model for one placement, under synch because it uses the static caches
	 * and sharedModelParts. It checks animatedModels first and, on a hit, only animates. On a miss
	 * it assembles the base from staticModels or Model.grabModel and builds a new Model unless
	 * parts were combined. It then applies rotation, recolors, retextures, scaling, translation,
	 * lighting and drop height before caching and animating. A missing model or unmatched type
	 * returns null and caches nothing.
	 */
	private Model getAnimatedModel(int type, int frame, int face, int nextFrame, int cycle1, int cycle2, int pool, int x, int y, long uid, int hXY, int hX1Y, int hX1Y1, int hXY1) {
		synchronized (synch) {
			Model model = null;
			long modelHash;
			boolean copyRequired = true;

			// Typed definitions pick the first entry whose placement type matches and use that
			// single model.
			if(objectTypes != null) {
				int i = -1;
				for (int j = 0; j < objectTypes.length; j++) {
					if (objectTypes[j] != type)
						continue;
					i = j;
					break;
				}
				if (i == -1) return null;
				// Variant 1 here and 0 on the untyped path make no difference to the key, so both
				// paths give the same key for the same object, face, type and position.
				modelHash = hash(face, type, 1, x, y);
				model = animatedModels.get(modelHash);
				if (model != null) {
					return animate(model, frame, nextFrame, cycle1, cycle2, x, y, uid);
				} else {
					if (this.modelIds == null) {
						return null;
					}
					long modelId = modelIds[i];
					// The definition's mirror flag flips for faces above 3: a mirrored definition
					// at face 5 is built unmirrored, and an unmirrored one at face 5 is built
					// mirrored.
					boolean mirror = mirrored ^ face > 3;
					// Mirrored parts are cached under id + 65536 while the load below still uses
					// the low 16 bits: model 1421 mirrored is keyed 66957 and loads 66957 & 0xFFFF
					// = 1421.
					if (mirror)
						modelId += 65536;
					model = staticModels.get(modelId);
					if (model == null) {
						model = Model.grabModel((int)(modelId & 0xFFFF), false, true);
						if (model == null)
							return null;
						if (mirror)
							model.mirror();
						// Mirroring is done once, on the freshly loaded model before caching, so
						// later hits under the mirrored key return the already mirrored part.
						staticModels.add(modelId, model);
					}
				}
			} else {
				// Definitions without a type list serve only type 10; every other type yields no
				// model.
				if (type != 10) {
					return null;
				}
				modelHash = hash(face, type, 0, x, y);
				model = animatedModels.get(modelHash);
				if (model != null) {
					return animate(model, frame, nextFrame, cycle1, cycle2, x, y, uid);
				}

				if (this.modelIds == null)
					return null;

				Model temp = null;
				// Same mirror rule as the typed path, but mirrored keys add 1048576 instead of
				// 65536; 1421 mirrored becomes key 1049997, whose low 16 bits are still 1421.
				boolean mirror = mirrored ^ face > 3;
				int partCount = modelIds.length;
				for (int partIndex = 0; partIndex < partCount; partIndex++) {
					long modelId = modelIds[partIndex];
					if (mirror)
						modelId += 1048576L;
					Model staticPart;
					if ((staticPart = staticModels.get(modelId)) == null) {
						temp = Model.grabModel((int)(modelId & 0xFFFF), false, true);
						if (temp == null)
							return null;
						if (mirror)
							temp.mirror();
						staticModels.add(modelId, temp);
					} else {
						temp = staticPart;
					}
					// Only multi-part definitions fill the shared static array; a single part is
					// used directly below. Reusing sharedModelParts depends on the synch lock,
					// since every call writes the same slots.
					if (partCount > 1)
						sharedModelParts[partIndex] = temp;
				}
				if (partCount > 1) {
					// The combined model is constructed here, so copyRequired is cleared and the
					// six-argument constructor below is skipped; later steps change this object
					// directly.
					model = new Model(partCount, sharedModelParts);
					copyRequired = false;
				} else {
					// With one part, model is the object held in staticModels, which is why
					// copyRequired stays true and a new Model is built from it before any change.
					model = temp;
				}
			}

			// Reached with null only on the untyped path with an empty model list, where the loop
			// never sets temp.
			if (model == null)
				return null;

			// The neutral values are 128 for each stretch and 0 for each offset; leaving either
			// one turns on the matching step below and clears the last flag given to the Model
			// constructor.
			boolean isStretched = stretchX != 128 || stretchZ != 128 || stretchY != 128;
			boolean isOffsetted = translateX != 0 || translateY != 0 || translateZ != 0;

			// For these ids, and only while the map base lies inside this coordinate box, texture
			// pairs are appended to copies of the definition's arrays used for this build only. Id
			// 1927 gets only the first pair.
			int[] originalTextures = originalModelTextures;
			// With no texture arrays of its own, id 1927 builds with [2] and [23], and any other
			// listed id with [2, 6] and [23, 44].
			int[] modifiedTextures = modifiedModelTextures;
			if(Client.baseX >= 2730 && Client.baseY >= 3380 && Client.baseX <= 2980 && Client.baseY <= 3680 && (
				objectId == 1902 || objectId == 7271 || objectId == 1660 || objectId >= 1943 && objectId <= 1951 || objectId == 1925 || objectId == 1643 || objectId == 1928 || objectId == 1927 || objectId >= 33440 && objectId <= 33442 || objectId >= 1911 && objectId <= 1913 ||
					objectId >= 3682 && objectId <= 3684 || objectId >= 33430 && objectId <= 33431 || objectId >= 33438 && objectId <= 33439)) {
				originalTextures = addArrayValue(originalTextures, 2);
				modifiedTextures = addArrayValue(modifiedTextures, 23);

				if (objectId != 1927) {
					originalTextures = addArrayValue(originalTextures, 6);
					modifiedTextures = addArrayValue(modifiedTextures, 44);
				}
			}

			// The four flags passed are: no recolors, no retextures (judged on the possibly
			// extended local array), SkinList.isNullFrame(frame), and whether the model is
			// unrotated, unanimated, unscaled and untranslated. The source model may be an entry
			// of staticModels.
			Model finalModel = copyRequired ? new Model(originalModelColors == null, originalTextures == null, SkinList.isNullFrame(frame), face == 0 && frame == -1 && !isStretched && !isOffsetted, model, type) : model;

			finalModel.setFace(face);

			// When terrain adjustment is on or GraphicsDisplay is disabled, the stored face is
			// reset to 0 and the geometry is turned instead, face 3 giving three left quarter
			// turns. The loop uses up the local face, which is harmless because the cache key was
			// computed earlier.
			if (adjustToTerrain || !GraphicsDisplay.enabled) {
				finalModel.setFace(0);

				for (; face > 0; face--) {
					finalModel.rotate90DegLeft();
				}
			}

			// Both arrays must be present, and index k pairs originalModelColors[k] with
			// modifiedModelColors[k]; forID's color overrides depend on this when they replace
			// only the modified array.
			if (originalModelColors != null && modifiedModelColors != null) {
				for (int index = 0; index < originalModelColors.length; index++) {
					finalModel.reColor(originalModelColors[index], modifiedModelColors[index]);
				}
			}

			// Uses the local arrays, so inside the coordinate box the appended pairs run after the
			// definition's own pairs.
			if (originalTextures != null && modifiedTextures != null) {
				for (int index = 0; index < originalTextures.length; index++) {
					finalModel.reTexture(originalTextures[index], modifiedTextures[index]);
				}
			}

			// scale128 receives the stretch values in X, Y, Z order, while opcodes 65 to 67 set
			// them in X, Z, Y order.
			if (isStretched) {
				finalModel.scale128(stretchX, stretchY, stretchZ);
			}

			if(isOffsetted) {
				finalModel.translate(translateX, translateY, translateZ);
			}

			// Client.newRendering chooses between two lighting sets, each shifted by the
			// definition's signed bytes: with ambientLight 10 and lightContrast 2 the new set
			// passes 84 and 1010, the old set 74 and 778. The last argument is the negation of
			// nonFlatShading.
			if (Client.newRendering) {
				finalModel.applyLightening(ambientLight + 74, lightContrast * 5 + 1000, -90, -580, -90, !nonFlatShading);
			} else {
				finalModel.applyLightening(ambientLight + 64, lightContrast * 5 + 768, -50, -10, -50, !nonFlatShading);
			}

			// Read after scaling and translation have been applied to finalModel.
			if (placeItemOnObject == 1) {
				finalModel.itemDropHeight = finalModel.modelHeight;
			}

			// The frame-independent model is cached before animating, so the next request with the
			// same key goes straight to animate.
			animatedModels.add(modelHash, finalModel);
			return animate(finalModel, frame, nextFrame, cycle1, cycle2, x, y, uid);
		}
	}

	/**
	 * Drops the model caches and releases the offsets, the definition cache and the data stream;
	 * after this, forID's cache lookup throws inside its try, so it returns null for every id.
	 */
	public static void nullLoader() {
		staticModels.clear();
		animatedModels.clear();
		streamIndices = null;
		cache = null;
		stream = null;
	}

	/**
	 * Appends one id to a new array holding src's values; src must not be null, unlike in
	 * addArrayValue. [1, 2] with 7 gives [1, 2, 7].
	 */
	private static int[] addValue(int[] src, int id) {
		int[] dst = new int[src.length + 1];
		System.arraycopy(src, 0, dst, 0, src.length);
		dst[src.length] = id;
		return dst;
	}

	/**
	 * Like addValue, but a null array is treated as empty, so null with 23 gives [23]; used where
	 * a texture or model list may be absent.
	 */
	private static int[] addArrayValue(int[] data, int id) {
        int length = data == null ? 0 : data.length;

        int[] copy = new int[length + 1];

        if(data != null) {
            System.arraycopy(data, 0, copy, 0, length);
        }

        copy[length] = id;

        return copy;
    }

	/**
	 * Multiplies all three stretch values by factor and truncates toward zero: 128 * 1.5 = 192,
	 * 128 * 1.75 = 224, and 128 * 1.4 = 179.2 becomes 179. Repeated calls compound.
	 */
	public static void resize(ObjectDef def, double factor) {
        def.stretchY = (int) (def.stretchY * factor);
        def.stretchX = (int) (def.stretchX * factor);
        def.stretchZ = (int) (def.stretchZ * factor);
    }

	/**
	 * Rebuilds both id maps from scratch. replacements redirects a requested id to another
	 * definition, and a target of -1 makes forID return null. modelReplacements is applied after
	 * it: forID decodes the target's data but keeps the requested id as objectId and cache key.
	 */
	private static void prepareReplacements() {
		replacements = new HashMap<Integer, Integer>();
		modelReplacements = new HashMap<Integer, Integer>();

		modelReplacements.put(14861, 11932);
		modelReplacements.put(11940, 11931);
		replacements.put(36705, 1116);
		replacements.put(36706, 1116);
		replacements.put(32684, 31930);
		replacements.put(32682, 31045);
		replacements.put(32683, 31930);
		replacements.put(58488, -1);
		replacements.put(58489, -1);
		replacements.put(45857, 45856);
		replacements.put(45859, 45858);
		replacements.put(45861, 45860);
		replacements.put(45863, 45862);
		replacements.put(43520, -1);
		replacements.put(31277, 31292);
		replacements.put(31278, 31292);
		replacements.put(31176, 9383);
		replacements.put(5772, 11932);
		replacements.put(5771, 11931);
		replacements.put(5770, 11930);
		replacements.put(5776, 11933);
		replacements.put(5777, 11934);
		replacements.put(5778, 11935);
		replacements.put(5779, 11936);
		replacements.put(5780, 11937);
		replacements.put(5781, 11938);
		replacements.put(5773, 2093);
		replacements.put(5774, 2092);
		replacements.put(5775, 2093);
		replacements.put(5768, 2098);
		replacements.put(5769, 2099);
		replacements.put(5783, 11941);
		replacements.put(5782, 11939);
		replacements.put(5784, 11942);
		replacements.put(5785, 11943);
		replacements.put(5786, 11944);
		replacements.put(5766, 11936);
		replacements.put(5767, 11937);
		replacements.put(2492, 2466);
		replacements.put(1528, 1529);
		replacements.put(4250, 4251);
		replacements.put(10284, 6774);
		replacements.put(61351, 61351);
		replacements.put(61352, 61352);
		replacements.put(1814, 1815);
		replacements.put(3568, 3567);
		replacements.put(3569, -1);
		replacements.put(8958, 8962);
		replacements.put(8959, 8962);
		replacements.put(8960, 8962);
		// Ids 15669 through 15673 all redirect to 15668.
		for (int i = 0; i <= 4; i++) 
			replacements.put(15669 + i, 15668);
		replacements.put(31276, 31292);
		replacements.put(879, 2654);
		replacements.put(880, 2654);
		replacements.put(47150, 35469);
		replacements.put(4505, 4376);
		replacements.put(53590, 15035);
		replacements.put(15553, 15552);
	}

	/**
	 * Returns the definition for an id, or null when the id maps below zero, decoding fails or
	 * anything throws. Steps run in order: id redirection, an optional one-shot dump, cache
	 * lookup, choice of the entry to read, decode, per-id overrides, texture changes, and the
	 * hasActions sweep before caching. The overrides are several if/else-if chains, and only the
	 * first matching branch of each chain runs. Recursive calls, from the dump and from the 9709
	 * to 9710 branch, re-enter synch without blocking.
	 */
	public static ObjectDef forID(int i) {
        synchronized (synch) {
	        try {
    			// Built on first use, and rebuilt on every call while Client.showDeveloperInfos is
    			// true.
    			if (replacements == null || Client.showDeveloperInfos) {
    				prepareReplacements();
    			}

		    	// modifiedTo keeps the requested id when a model replacement applies. Example:
		    	// 14861 has no plain redirect but a model replacement to 11932, so 11932's data is
		    	// decoded, objectId becomes 14861 and the result is cached under 14861. A plain
		    	// redirect such as 36705 to 1116 instead shares the definition cached under 1116.
		    	int modifiedTo = -1;
    			Integer replace = replacements.get(i);
    			if (replace != null) {
    				i = replace;
    			}

    			replace = modelReplacements.get(i);
    			if (replace != null) {
    				modifiedTo = i;
    				i = replace;
    			}

    			// Negative ids, including redirects to -1, return null before any cache access.
    			if (i < 0) {
    				return null;
    			}

                // The flag is cleared before the loop so the forID calls inside it do not start
                // another dump. One tab-separated line is written per id below totalObjects whose
                // definition is non-null, to objectinfo.cfg in the Desktop folder under user.home.
                // Output is flushed when the running line count is a multiple of 1000, and an
                // exception ends the dump and is printed.
                if (dumping) {
                    dumping = false;
                    dumped = new ArrayList<>();
                    int lines = 0;
                    try {
                        String homedir = System.getProperty("user.home");
                        dump = new BufferedWriter(new FileWriter(homedir + "/Desktop/objectinfo.cfg"));

                        for (int index = 0; index < totalObjects; index++) {
                            ObjectDef def = ObjectDef.forID(index);

                            if (def == null) {
                                continue;
                            }

                            String examine = "None";
                            if (def.description != null) {
                                examine = new String(def.description);
                            }

                            dump.write("object = " + index + "\t" + def.name + "\t\t\t" + def.sizeX + "x" + def.sizeY + "\t" + examine);
                            dump.newLine();
                            if (lines % 1000 == 0) {
                                dump.flush();
                            }
                            lines++;
                        }
                        dump.flush();
                        dump.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dumped = null;
				}

		    	// The key matches the one cache.add uses below: the requested id for a model
		    	// replacement, otherwise the id after redirection.
		    	ObjectDef cachedDef = cache.get(modifiedTo == -1 ? i : modifiedTo);

    			if (cachedDef != null) {
    				return cachedDef;
    			}

    			ObjectDef obj = new ObjectDef();
    			int read = i;
    			// Ids 19190 to 19192 decode the entry three below, so 19191 reads 19188's data,
    			// while objectId stays the requested id.
    			if (i >= 19190 && i <= 19192) { 
    				read = i - 3;
				}
				// Ids at or past the padded count have no offset of their own: 62354 decodes
				// 28698's data and any other reads entry 1. objectId and the override tests still
				// use the requested id, so 62354 does not receive the 28698 overrides.
				if (i >= totalObjects) {
					if (i == 62354) {
						read = 28698;
					} else {
						read = 1;
					}
				}

    			try {
    				// The stream is shared, so its offset is set immediately before decoding;
    				// objectId is assigned before setDefaults, which leaves it untouched.
    				stream.currentOffset = streamIndices[read];
    				obj.objectId = i;
    				obj.setDefaults();
    				obj.readValues(stream, read);
    				// Whatever opcode 22 set is discarded here for every decoded definition.
    				obj.nonFlatShading = false;
	    			// From here objectId and i are both the requested id, so the overrides below
	    			// and the cache key use it.
	    			if (modifiedTo != -1) {
	    				obj.objectId = modifiedTo;
	    				i = modifiedTo;
    				}
    			} catch (Exception e) {
    				// A decode failure returns null and caches nothing, so the next request for
    				// this id decodes again.
    				e.printStackTrace();
    				return null;
    			}
    			
    			// These branches replace only modifiedModelColors; the original colors come from
    			// the decoded data and are paired by index in getAnimatedModel.
    			if (i == 14859 || i == 14860) {
    				obj.modifiedModelColors = new int[] {7594, 7587, 7580, 7446, 7444, 34126, 34110, 34093, 34082, 34066};
    			} else if (i == 14861) {
    				obj.modifiedModelColors = new int[] {7594, 7587, 7580, 7446, 7444, 34126, 34110, 34093, 34082, 34066};
    			} else if (i == 11940) {
    				obj.modifiedModelColors = new int[] {7594, 7587, 7580, 7446, 7444, 21663, 21667, 21662, 21659, 21655};
    			} else if(i == 7725 || i == 7726) {
					// 7725 and 7726 share the action and a stretch of 100 on every axis instead of
					// the neutral 128; only 7725 also replaces its model list.
					obj.actions = new String[] { "Pick-from", null, null, null, null };
					if(i == 7725) {
						obj.modelIds = new int[] { 7825 };
					}
					obj.stretchZ = obj.stretchY = obj.stretchX = 100;
    			}

    			// Independent of the chains above and below, so it applies in addition to
    			// whichever branch they match.
    			if (i == 30789 || i == 30624 || i >= 30768 && i <= 30773) {
					obj.originalModelTextures = new int[] { 339, 670 };
					obj.modifiedModelTextures = new int[] { 666, 666 };
				}

    			// A separate chain where only the first matching test applies; the 11601 and 2643
    			// branch writes actions[0] into the decoded action array, so it needs one to
    			// exist.
    			if(i == 33485 || i == 25281 || i == 25280) {
		            obj.stretchX = 128;
		            obj.stretchY = 140;
		            obj.stretchZ = 128;
    			} else if(i == 25274) {
		            obj.stretchX = 174;
		            obj.stretchY = 174;
		            obj.stretchZ = 174;    		  
    			} else if(i == 11601 || i == 2643) {
                    obj.name = "Furnace";
                    obj.description = "A hot furnace.".getBytes();
                    obj.actions[0] = "Smelt";
                } else if (i >= 31177 && i <= 31195 || i >= 31214 && i <= 31220) {
					obj.animationId = -1;
				} else if (i == 40699) {
					obj.animationId = -1;
				} else if (i == 28698) {
					obj.description = "I can enter all rune altars with the appropriate talismans here.".getBytes();
					obj.name = "Prismatic altar";
					obj.actions = new String[] {"Enter", null, null, null, null};
					obj.adjustToTerrain = obj.adjustToTerrainInitial = false;
					obj.stretchZ = 156;
				} else if (i == 9379) {
					obj.actions = new String[] { "Investigate", null, null, null, null };
				}

    			// This chain starts with a model test, not an id test: any definition whose first
    			// model is 8037 gets 1571 and then skips every id-specific branch in this chain.
    			if (obj.modelIds != null && obj.modelIds[0] == 8037) {
    				obj.modelIds[0] = 1571;
    			} else if (i == 5463) {
					obj.hasActions = false;
					obj.actions = null;
				} else if (i == 11662) {
					// addValue needs an existing model list; clearing objectTypes moves the
					// definition to the untyped path, where all listed models are combined for
					// type 10.
					obj.modelIds = addValue(obj.modelIds, 7906);
					obj.objectTypes = null;
					obj.adjustToTerrain = obj.adjustToTerrainInitial = false;
				} else if(i == 10186) {
					obj.adjustToTerrain = obj.adjustToTerrainInitial = true;
				} else if (i >= 15552 && i <= 15556) {
					// Replaces the first model, so the decoded definition must have at least one.
					obj.modelIds[0] = 15211;
				} else if (i >= 3567 && i <= 3569 || i == 34661 || i == 34662 || i >= 34836 && i <= 34839 || i == 21249 || i == 24417
					|| i >= 41519 && i <= 41521 || i == 16045 || i >= 6238 && i <= 6241 || i == 12962 || i == 4727) {
					obj.nonFlatShading = false;
				} else if(i == 3478) {
					obj.animationId = -1;
				} else if (i == 2363) {
					obj.stretchY = 16;
					obj.stretchX = 16;
				} else if (i == 37247) {
					obj.animationId = -1;
				} else if (i == 47109 || i == 47110) {
					obj.animationId = -1;
				} else if(i == 2531) {
					obj.modelIds = new int[] { 11451 };
					obj.translateY = 2;
				} else if (i == 27922) {
					obj.modelIds = new int[] { 33973 };
					obj.translateY = 180;
					obj.originalModelColors = new int[] { 0 };
					obj.modifiedModelColors = new int[] { 5442 };
				} else if (i == 47758) {
					obj.actions = new String[] { null, "Take", null, null, null };
					obj.clipped = obj.unClippable = true;
					obj.sizeY = obj.sizeX = 1;
				} else if (i == 19435) {
					obj.clipped = obj.unClippable = true;
					obj.sizeY = obj.sizeX = 1;
				} else if(i == 27921 || i == 27962 || i == 27920) {
					// Adjusts the decoded offset instead of replacing it; 3113 and 3111 below
					// raise it by 160.
					obj.translateY -= 60;
				} else if(i == 3113 || i == 3111) {
					obj.translateY += 160;
				} else if(i == 35676 || i == 42196) {
					obj.modelIds = new int[] { 31066 };
				}

    			// Third chain, first match only. Because 2531 has its own branch here, it gets the
    			// Plant action and keeps its decoded unClippable. Ids 3567 to 3569 also matched a
    			// branch of the previous chain, since each chain applies on its own.
    			if (i == 11758 || i == 35647 || i == 782 || i == 2213 || i == 2012 || i == 2015 || i == 2019 || i == 24914 || i == 25808) {
    				obj.unClippable = true;
    			} else if(i == 2531) {
					obj.actions = new String[] { null, "Plant", null, null, null };
				} else if(i == 2654) {
					obj.name = "Fountain";
					obj.actions = null;
					obj.description = "Everyone needs a water feature.".getBytes();
    			} else if(i >= 6714 && i <= 6750) {
					obj.actions = new String[] {null, "Open", null, null, null};
					obj.name = "Barrow door";
					obj.hasActions = true;
					obj.modelIds = new int[] { 6623 };
				} else if(i == 2531 || i == 7517 || i == 3615 || i >= 5712 && i <= 5717 || i == 6951 || i >= 3567 && i <= 3569 || i == 734) {
					obj.unClippable = false;
				} else if (i == 5259) {
					obj.hasActions = true;
				} else if(i == 19334) {
					obj.actions = new String[] { null, "Check", null, null, null };
					obj.modelIds = new int[] { 23903 };
					obj.animationId = -1;
 				} else if(i == 19335) {
 					obj.actions = new String[] { null, null, null, null, null };
 					obj.modelIds = new int[] { 23903 };
 					obj.animationId = -1;
				} else if (i == 8487 || i == 8488) {
					obj.modelIds = new int[] { 8135 };
					
					if(i == 8487) {
						
						// resize multiplies the decoded stretch, so from a decoded 128 this gives
						// 192 for 8487 and 224 for 8488.
						resize(obj, 1.5);
						obj.actions[0] = null;
						
					} else {
						resize(obj, 1.75);	
					}
					
					obj.sizeX = 3;
					obj.sizeY = 3;
				} else if (i == 8489) {
					obj.modelIds = new int[] { 8139 };
					resize(obj, 1.4);
					obj.sizeY = obj.sizeX = 1;
				} else if(i == 9709 || i == 9708 || i == 9710) {
					// Recursive forID under the same reentrant lock; the first six color pairs of
					// 9717 overwrite these entries in place, so both definitions need arrays of at
					// least six.
					ObjectDef copy = forID(9717);
					
					for (int ii = 0; ii < 6; ii++) {
						obj.originalModelColors[ii] = copy.originalModelColors[ii];
						obj.modifiedModelColors[ii] = copy.modifiedModelColors[ii];
					}
				} else if(i == 12774) {
					obj.actions = new String[] {null, "Go-through", null, null, null};
					obj.hasActions = true;
				} else if(i == 4277) {
					obj.modelIds = addArrayValue(obj.modelIds, 1421);
					obj.objectTypes = null;
				} else if(i == 4278) {
					// Starts from an empty array so the two appends produce exactly [1456, 1421].
					obj.modelIds = new int[0];
					obj.modelIds = addArrayValue(obj.modelIds, 1456);
					obj.modelIds = addArrayValue(obj.modelIds, 1421);
					obj.objectTypes = null;
				} else if(i == 632) {
					obj.modelIds = new int[3];
					obj.modelIds[0] = 1456;
					obj.modelIds[1] = 24908;
					obj.modelIds[2] = 24907;
					obj.objectTypes = null;
				} else if(i == 15478) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 12636;
					obj.modelIds[1] = 11233;
					obj.objectTypes = null;
				} else if(i == 13405) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 11234;
					obj.modelIds[1] = 11242;
					obj.objectTypes = null;
				} else if(i == 23632) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 25779;
					obj.modelIds[1] = 24905;
					obj.objectTypes = null;
				} else if(i == 34386) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 1421;
					obj.modelIds[1] = 1484;
					obj.objectTypes = null;
				} else if (i == 34387) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 1421;
					obj.modelIds[1] = 1456;
					obj.objectTypes = null;
				} else if(i == 34383) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 1421;
					obj.modelIds[1] = 1485;
					obj.objectTypes = null;
				} else if(i == 34384) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 1421;
					obj.modelIds[1] = 1445;
					obj.objectTypes = null;
				} else if(i == 34382) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 1421;
					obj.modelIds[1] = 1493;
					obj.objectTypes = null;
				} else if(i == 38437) {
					obj.modelIds = new int[1];
					obj.modelIds[0] = 41817;
					obj.objectTypes = new int[1];
					obj.objectTypes[0] = 10;
				} else if(i == 36585) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 7906;
					obj.modelIds[1] = i + 1744 - 12;
					obj.objectTypes = null;
				} else if(i == 36580) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 7906;
					obj.modelIds[1] = i + 1744 - 2;
					obj.objectTypes = null;
				} else if(i == 36573) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 7906;
					obj.modelIds[1] = i + 1744 + 5;
					obj.objectTypes = null;
				} else if(i == 36578) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 7906;
					obj.modelIds[1] = i + 1744 - 5;
					obj.objectTypes = null;
				} else if(i >= 36573 && i <= 36578) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 7906;
					obj.modelIds[1] = i + 1744;
					obj.objectTypes = null;
				} else if(i >= 36580 && i <= 36585) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 7906;
					obj.modelIds[1] = i + 1744 - 7;
					obj.objectTypes = null;
				} else if(i == 36586 || i == 36579) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 7906;
					obj.modelIds[1] = 38316;
					obj.objectTypes = null;
				} else if(i == 4903) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 38184;
					obj.modelIds[1] = 38183;
					obj.objectTypes = null;
				} else if(i == 4902) {
					obj.modelIds = new int[2];
					obj.modelIds[0] = 38184;
					obj.modelIds[1] = 38182;
					obj.objectTypes = null;
				} else if(i == 4907) {
					obj.actions = new String[] {null, "Return", null, null, null};
					obj.name = "Flag";
					obj.hasActions = true;
				} else if(i == 31300) {
					obj.animationId = -1;
				} else if(i == 6901 || i == 6906 || i == 6912) {
					obj.sizeX = obj.sizeY = 1;
					obj.unClippable = true;
					obj.name = "Hole";
					obj.actions = new String[] {null, "Squeeze-through", null, null, null};
				} else if(i >= 14826 && i <= 14831) {
					obj.actions = new String[] { null, "Activate", null, null, null };
				} else if (i == 10433) {
					obj.sizeY = obj.sizeX = 3;
				} else if (i >= 19190 && i <= 19192) {
					obj.actions = new String[] { null, null, null, null, null };
				}

    			// Unlike the replacement maps, the texture table is built only once and never
    			// rebuilt.
    			if (changes == null) {
    				prepareTextureChanges();
    			}
    			ObjectChange change = changes.get(i);

                // Replaces the decoded color arrays entirely with a single pair.
                if (i == 1948) {
                    obj.originalModelColors = new int[]{2};
                    obj.modifiedModelColors = new int[]{23};
                }

                // A table entry replaces the texture arrays outright with one from-to pair,
                // discarding decoded textures and any texture override set above.
                if (change != null) {
                    obj.originalModelTextures = new int[] { change.fromColor };
                    obj.modifiedModelTextures = new int[] { change.toColor };
                }

    			// Writes the third action slot, so an action array from decoding or an override
    			// must exist.
    			if (i >= 13497 && i <= 13506) {
    				obj.actions[2] = "Build-room";
    			}

				if (i == 15276) {
					obj.sizeX = 2;
					obj.sizeY = 1;
				}

                // A fifth action reading exactly Remove, matched case-sensitively, is cleared.
                if (obj.actions != null) {
                	if (obj.actions[4] != null && obj.actions[4].equals("Remove")) {
                		obj.actions[4] = null;
                	}
                }
                
				if (i == 19188) {
					obj.actions = new String[] { null, "Check", null, null, null };
				}

    			// Overwrites the first two slots of the existing array and keeps the rest.
    			if(i == 19403 || i == 19388 || i == 19389 || i == 43247) {
    				obj.actions[0] = "Search";
    				obj.actions[1] = "Attack";
    			}	
    			
    			// Same pattern as 11662: appended models and a cleared type list so every part is
    			// combined for type 10, with terrain adjustment off.
    			if (i == 21273) {
    				obj.modelIds = addValue(obj.modelIds, 16292);
    				obj.modelIds = addValue(obj.modelIds, 16294);
    				obj.objectTypes = null;
    				obj.adjustToTerrain = obj.adjustToTerrainInitial = false;
    			}
    			
    			if(i == 31284) {
					obj.adjustToTerrain = obj.adjustToTerrainInitial = true;
				}

				if (i == 13405) {
					obj.actions[1] = "Switch Mode";
				} else if (i == 13625) {
					obj.name = "Free for all portal";
					obj.description = "This portal takes you into the clan wars free for all mode.".getBytes();
				} else if (i == 13626) {
					obj.name = "Clan vs clan portal";
					obj.description = "This portal takes you into the clan wars clan vs clan mode.".getBytes();
				} else if (i == 13627) {
					obj.name = "Clan-V-Clan Portal";
					obj.description = "This portal takes you into the clan wars clan-v-clan mode.".getBytes();
				}

    			// The sweep can only turn hasActions on: a non-null, non-empty action sets it, and
    			// an id whose actions were set to null keeps the earlier value.
    			if (obj.actions != null) {
    				for (String s : obj.actions) { 
    					if (s != null && !s.equals("")) {
    						obj.hasActions = true;
    						break;
    					}
    				}
    			}			
    			
    			// Cached under objectId, which is the redirect target for redirected ids and the
    			// requested id for model replacements.
    			cache.add(obj.objectId, obj);
    			return obj;
    		} catch (Exception e) {
        		e.printStackTrace();
    			return null;
    		}
        }
	}

	/**
	 * Resets every decoded field to its value when no opcode supplies it: one-tile size, both
	 * clipping flags on, no animation, neutral 128 stretch, zero offsets, and -1 for unresolved
	 * ids and placeItemOnObject. adjustToTerrainInitial, rotate and objectId are not touched.
	 */
	private void setDefaults() {
		modelIds = null;
		objectTypes = null;
		name = null;
		description = null;
		originalModelColors = null;
		modifiedModelColors = null;
		modifiedModelTextures = null;
		originalModelTextures = null;
		sizeX = 1;
		sizeY = 1;
		unClippable = true;
		clipped = true;
		hasActions = false;
		adjustToTerrain = false;
		nonFlatShading = false;
		hasLightEffect = false;
		animationId = -1;
		clipDistance = 16;
		ambientLight = 0;
		lightContrast = 0;
		actions = null;
		minimapIconId = -1;
		mapSceneID = -1;
		mirrored = false;
		castsShadow = true;
		stretchX = 128;
		stretchZ = 128;
		stretchY = 128;
		contourOffset = 0;
		translateX = 0;
		translateY = 0;
		translateZ = 0;
		hideMinimap = false;
		forceUnclippable = false;
		placeItemOnObject = -1;
		varBitId = -1;
		settingIndex = -1;
		childrenIDs = null;
	}

	/**
	 * Asks the fetcher for each listed model by its low 16 bits with a second argument of 0; with
	 * no model list, nothing is requested.
	 */
	public void requestModels(OnDemandFetcher fetcher) {
		if (modelIds == null) {
			return;
		}
		for (int j = 0; j < modelIds.length; j++) {
			fetcher.requestFile(modelIds[j] & 0xffff, 0);
		}
	}

	private static int cacheIndex;
	/**
	 * Byte offset in the loc.dat stream for each id, padded by 20 copies of entry 1's offset.
	 */
	private static int[] streamIndices;
	/**
	 * Supplies variousSettings to getChild and must be set before it runs.
	 */
	public static Client clientInstance;
	/**
	 * Shared decode stream over loc.dat; every decode sets currentOffset first, which is why
	 * decoding holds synch.
	 */
	private static Stream stream;
	/**
	 * Decoded definitions keyed by objectId, created with a capacity of 500.
	 */
	private static InternalCache<Integer, ObjectDef> cache = new InternalCache<>(500);
	/**
	 * After unpackConfig this is the padded offset count, not the entry count read from loc.idx.
	 */
	public static int totalObjects;
	public static boolean lowMem;
	/**
	 * Setting it requests one dump of every definition on the next forID call, which clears it.
	 */
	public static boolean dumping = false;
    private static List<Integer> dumped = null;
    private static BufferedWriter dump = null;
    private static Map<Integer, ObjectChange> changes = null;
    private static Map<Integer, Integer> replacements = null;
    private static Map<Integer, Integer> modelReplacements = null;
	/**
	 * Single monitor for decoding, definition lookup and model building.
	 */
	private static Object synch = new Object();
    /**
     * Scratch slots for the parts of a multi-model definition, reused by every build under synch.
     */
    private static final Model[] sharedModelParts = new Model[4];

	public boolean hideMinimap;
	/**
	 * Read only in getAnimatedModel, where it is combined with face > 3 to choose the mirrored
	 * form.
	 */
	private boolean mirrored;
	public boolean clipped;

    public boolean hasLightEffect;
    private boolean forceUnclippable;
    public boolean castsShadow;
    private byte ambientLight;
    private byte lightContrast;
    public String[] actions;
	public int minimapIconId;
	/**
	 * -1 when no setting index drives getChild.
	 */
	public int settingIndex;
	public int contourOffset;
	/**
	 * -1 when no var-bit drives getChild; otherwise it takes precedence over settingIndex.
	 */
	public int varBitId;
    public int clipDistance;
	public int animationId;
	/**
	 * Child definition ids indexed by the resolved setting value; -1 entries mean no child.
	 */
	public int[] childrenIDs;
	public byte[] description;
    
    public boolean hasActions;
    
    public int mapSceneID;
    public int[] modelIds;
    
    private int[] modifiedModelColors;
    private int[] modifiedModelTextures;
    
    public String name;
    private boolean nonFlatShading;
    /**
     * Parallel to modelIds: entry k is the placement type of modelIds[k]; null means every model
     * is combined for type 10.
     */
    private int[] objectTypes;
    private int[] originalModelColors;
    private int[] originalModelTextures;
    /**
     * -1 until readValues resolves it to 0 or 1, unless opcode 75 set it; only 1 sets
     * itemDropHeight.
     */
    private int placeItemOnObject;
    public int sizeX;
    public int sizeY;
    /**
     * Stretch per axis, with 128 as the neutral value.
     */
    private int stretchX;
    private int stretchY;
    private int stretchZ;
    public int translateX;
    public int translateY;
    private int translateZ;
    
    public boolean unClippable;
    public boolean rotate = false;
    public boolean adjustToTerrain = false;
    /**
     * Set alongside adjustToTerrain by opcode 21 and the overrides, and not reset by setDefaults.
     */
    public boolean adjustToTerrainInitial = false;
    public int objectId = -1;

    /**
     * Builds the map from object id to a single texture pair that forID applies after its
     * overrides. The map is created once, on the first forID call or a direct call, and a key
     * listed twice would keep its last pair.
     */
    public static void prepareTextureChanges() {
        changes = new HashMap<>();
        
        changes.put(97, new ObjectChange(37, 24));
        changes.put(155, new ObjectChange(2, 23));
        changes.put(156, new ObjectChange(2, 23));
        changes.put(157, new ObjectChange(2, 23));
        changes.put(158, new ObjectChange(2, 23));
        changes.put(159, new ObjectChange(2, 23));
        changes.put(579, new ObjectChange(5, 16));
        changes.put(580, new ObjectChange(5, 16));
        changes.put(581, new ObjectChange(5, 16));
        changes.put(582, new ObjectChange(5, 16));
        changes.put(583, new ObjectChange(5, 16));
        changes.put(584, new ObjectChange(5, 16));
        changes.put(585, new ObjectChange(5, 16));
        changes.put(586, new ObjectChange(22, 16));
        changes.put(587, new ObjectChange(22, 16));
        changes.put(588, new ObjectChange(22, 16));
        changes.put(589, new ObjectChange(22, 16));
        changes.put(590, new ObjectChange(22, 16));
        changes.put(591, new ObjectChange(22, 16));
        changes.put(592, new ObjectChange(22, 16));
        changes.put(593, new ObjectChange(22, 16));
        changes.put(594, new ObjectChange(22, 16));
        changes.put(595, new ObjectChange(22, 16));
        changes.put(596, new ObjectChange(22, 16));
        changes.put(597, new ObjectChange(22, 16));
        changes.put(598, new ObjectChange(22, 16));
        changes.put(599, new ObjectChange(22, 16));
        changes.put(600, new ObjectChange(22, 16));
        changes.put(601, new ObjectChange(22, 16));
        changes.put(602, new ObjectChange(22, 16));
        changes.put(603, new ObjectChange(22, 16));
        changes.put(604, new ObjectChange(22, 16));
        changes.put(605, new ObjectChange(22, 16));
        changes.put(606, new ObjectChange(22, 16));
        changes.put(607, new ObjectChange(22, 16));
        changes.put(608, new ObjectChange(22, 16));
        changes.put(609, new ObjectChange(22, 16));
        changes.put(610, new ObjectChange(22, 16));
        changes.put(611, new ObjectChange(22, 16));
        changes.put(612, new ObjectChange(22, 16));
        changes.put(613, new ObjectChange(22, 16));
        changes.put(614, new ObjectChange(22, 16));
        changes.put(615, new ObjectChange(22, 16));
        changes.put(616, new ObjectChange(22, 16));
        changes.put(617, new ObjectChange(22, 16));
        changes.put(618, new ObjectChange(22, 16));
        changes.put(619, new ObjectChange(22, 16));
        changes.put(620, new ObjectChange(22, 16));
        changes.put(621, new ObjectChange(22, 16));
        changes.put(622, new ObjectChange(22, 16));
        changes.put(623, new ObjectChange(22, 16));
        changes.put(624, new ObjectChange(22, 16));
        changes.put(787, new ObjectChange(22, 35));
        changes.put(788, new ObjectChange(22, 35));
        changes.put(789, new ObjectChange(22, 35));
        changes.put(790, new ObjectChange(22, 35));
        changes.put(791, new ObjectChange(22, 35));
        changes.put(792, new ObjectChange(22, 35));
        changes.put(851, new ObjectChange(22, 16));
        changes.put(852, new ObjectChange(22, 16));
        changes.put(853, new ObjectChange(22, 16));
        changes.put(854, new ObjectChange(22, 16));
        changes.put(855, new ObjectChange(22, 16));
        changes.put(856, new ObjectChange(22, 16));
        changes.put(857, new ObjectChange(22, 16));
        changes.put(858, new ObjectChange(22, 16));
        changes.put(859, new ObjectChange(22, 16));
        changes.put(860, new ObjectChange(22, 16));
        changes.put(861, new ObjectChange(22, 16));
        changes.put(862, new ObjectChange(22, 16));
        changes.put(863, new ObjectChange(22, 16));
        changes.put(864, new ObjectChange(22, 16));
        changes.put(865, new ObjectChange(22, 16));
        changes.put(866, new ObjectChange(22, 16));
        changes.put(867, new ObjectChange(22, 16));
        changes.put(868, new ObjectChange(22, 16));
        changes.put(869, new ObjectChange(22, 16));
        changes.put(870, new ObjectChange(22, 16));
        changes.put(871, new ObjectChange(22, 16));
        changes.put(872, new ObjectChange(22, 16));
        changes.put(873, new ObjectChange(22, 16));
        changes.put(874, new ObjectChange(22, 16));
        changes.put(1511, new ObjectChange(2, 45));
        changes.put(1512, new ObjectChange(2, 45));
        changes.put(1513, new ObjectChange(2, 45));
        changes.put(1514, new ObjectChange(2, 45));
        changes.put(1515, new ObjectChange(2, 45));
        changes.put(1530, new ObjectChange(2, 45));
        changes.put(1531, new ObjectChange(2, 45));
        changes.put(1533, new ObjectChange(2, 45));
        changes.put(1534, new ObjectChange(2, 45));
        changes.put(1535, new ObjectChange(2, 45));
        changes.put(1536, new ObjectChange(2, 4));
        changes.put(1537, new ObjectChange(2, 4));
        changes.put(1538, new ObjectChange(2, 4));
        changes.put(1586, new ObjectChange(2, 23));
        changes.put(1587, new ObjectChange(2, 23));
        changes.put(1588, new ObjectChange(2, 23));
        changes.put(1589, new ObjectChange(2, 23));
        changes.put(1590, new ObjectChange(2, 23));
        changes.put(1591, new ObjectChange(2, 23));
        changes.put(1592, new ObjectChange(2, 23));
        changes.put(1593, new ObjectChange(2, 23));
        changes.put(1604, new ObjectChange(6, 18));
        changes.put(1605, new ObjectChange(6, 18));
        changes.put(1608, new ObjectChange(6, 18));
        changes.put(1609, new ObjectChange(23, 16));
        changes.put(1610, new ObjectChange(23, 16));
        changes.put(1611, new ObjectChange(23, 16));
        changes.put(1612, new ObjectChange(23, 16));
        changes.put(1613, new ObjectChange(23, 16));
        changes.put(1614, new ObjectChange(23, 16));
        changes.put(1620, new ObjectChange(2, 23));
        changes.put(1621, new ObjectChange(2, 23));
        changes.put(1622, new ObjectChange(2, 23));
        changes.put(1623, new ObjectChange(2, 23));
        changes.put(1631, new ObjectChange(2, 23));
        changes.put(1632, new ObjectChange(2, 23));
        changes.put(1633, new ObjectChange(2, 23));
        changes.put(1634, new ObjectChange(6, 18));
        changes.put(1635, new ObjectChange(2, 23));
        changes.put(1636, new ObjectChange(2, 23));
        changes.put(1637, new ObjectChange(2, 23));
        changes.put(1638, new ObjectChange(2, 23));
        changes.put(1639, new ObjectChange(6, 18));
        changes.put(1640, new ObjectChange(6, 16));
        changes.put(1641, new ObjectChange(6, 18));
        changes.put(1642, new ObjectChange(2, 23));
        changes.put(1643, new ObjectChange(2, 23));
        changes.put(1644, new ObjectChange(2, 23));
        changes.put(1649, new ObjectChange(2, 23));
        changes.put(1650, new ObjectChange(2, 23));
        changes.put(1652, new ObjectChange(2, 23));
        changes.put(1653, new ObjectChange(2, 23));
        changes.put(1654, new ObjectChange(2, 23));
        changes.put(1655, new ObjectChange(2, 23));
        changes.put(1656, new ObjectChange(2, 23));
        changes.put(1657, new ObjectChange(6, 16));
        changes.put(1658, new ObjectChange(2, 23));
        changes.put(1659, new ObjectChange(2, 23));
        changes.put(1661, new ObjectChange(2, 36));
        changes.put(1662, new ObjectChange(2, 36));
        changes.put(1663, new ObjectChange(2, 36));
        changes.put(1664, new ObjectChange(2, 36));
        changes.put(1687, new ObjectChange(2, 48));
        changes.put(1688, new ObjectChange(2, 11));
        changes.put(1689, new ObjectChange(23, 11));
        changes.put(1690, new ObjectChange(23, 11));
        changes.put(1691, new ObjectChange(23, 11));
        changes.put(1692, new ObjectChange(23, 11));
        changes.put(1693, new ObjectChange(23, 48));
        changes.put(1694, new ObjectChange(23, 48));
        changes.put(1718, new ObjectChange(2, 23));
        changes.put(1719, new ObjectChange(2, 23));
        changes.put(1720, new ObjectChange(2, 23));
        changes.put(1722, new ObjectChange(2, 22));
        changes.put(1723, new ObjectChange(2, 22));
        changes.put(1724, new ObjectChange(2, 22));
        changes.put(1725, new ObjectChange(2, 22));
        changes.put(1726, new ObjectChange(2, 22));
        changes.put(1727, new ObjectChange(2, 22));
        changes.put(1728, new ObjectChange(2, 22));
        changes.put(1729, new ObjectChange(2, 22));
        changes.put(1730, new ObjectChange(2, 22));
        changes.put(1731, new ObjectChange(2, 22));
        changes.put(1732, new ObjectChange(2, 22));
        changes.put(1733, new ObjectChange(2, 22));
        changes.put(1734, new ObjectChange(2, 22));
        changes.put(1735, new ObjectChange(2, 22));
        changes.put(1736, new ObjectChange(2, 22));
        changes.put(1737, new ObjectChange(2, 22));
        changes.put(1738, new ObjectChange(2, 22));
        changes.put(1739, new ObjectChange(2, 22));
        changes.put(1740, new ObjectChange(2, 22));
        changes.put(1741, new ObjectChange(2, 22));
        changes.put(1742, new ObjectChange(2, 22));
        changes.put(1743, new ObjectChange(2, 22));
        changes.put(1744, new ObjectChange(2, 22));
        changes.put(1745, new ObjectChange(2, 22));
        changes.put(1746, new ObjectChange(2, 22));
        changes.put(1747, new ObjectChange(2, 22));
        changes.put(1748, new ObjectChange(2, 22));
        changes.put(1749, new ObjectChange(2, 22));
        changes.put(1750, new ObjectChange(2, 22));
        changes.put(1751, new ObjectChange(2, 22));
        changes.put(1752, new ObjectChange(2, 22));
        changes.put(1753, new ObjectChange(2, 22));
        changes.put(1754, new ObjectChange(2, 22));
        changes.put(1755, new ObjectChange(2, 22));
        changes.put(1756, new ObjectChange(2, 22));
        changes.put(1757, new ObjectChange(2, 22));
        changes.put(1758, new ObjectChange(2, 22));
        changes.put(1759, new ObjectChange(2, 22));
        changes.put(1760, new ObjectChange(2, 22));
        changes.put(1761, new ObjectChange(2, 22));
        changes.put(1763, new ObjectChange(2, 22));
        changes.put(1764, new ObjectChange(2, 22));
        changes.put(1765, new ObjectChange(2, 22));
        changes.put(1766, new ObjectChange(2, 22));
        changes.put(1767, new ObjectChange(2, 22));
        changes.put(1768, new ObjectChange(2, 22));
        changes.put(1769, new ObjectChange(2, 22));
        changes.put(1770, new ObjectChange(2, 3));
        changes.put(1791, new ObjectChange(6, 44));
        changes.put(1792, new ObjectChange(6, 18));
        changes.put(1793, new ObjectChange(6, 16));
        changes.put(1794, new ObjectChange(6, 18));
        changes.put(1795, new ObjectChange(6, 18));
        changes.put(1808, new ObjectChange(2, 47));
        changes.put(1809, new ObjectChange(2, 11));
        changes.put(1811, new ObjectChange(12, 26));
        // 1925 and 1928 are also in getAnimatedModel's coordinate-box list, so inside the box
        // their pair [6] and [44] grows to [6, 2, 6] and [44, 23, 44] for each build.
        changes.put(1925, new ObjectChange(6, 44));
        changes.put(1926, new ObjectChange(6, 18));
        changes.put(1928, new ObjectChange(6, 44));
        changes.put(1929, new ObjectChange(6, 18));
        changes.put(1930, new ObjectChange(6, 18));
        changes.put(1931, new ObjectChange(6, 18));
        changes.put(1932, new ObjectChange(6, 18));
        changes.put(1933, new ObjectChange(6, 16));
        changes.put(1934, new ObjectChange(2, 23));
        changes.put(1935, new ObjectChange(2, 23));
        changes.put(1936, new ObjectChange(2, 23));
        changes.put(1939, new ObjectChange(2, 23));
        changes.put(1940, new ObjectChange(2, 23));
        changes.put(1945, new ObjectChange(2, 23));
        changes.put(1946, new ObjectChange(2, 23));
        // These entries reverse the common 2-to-23 pair; 1949 to 1951 also fall in the
        // coordinate-box list, so inside the box their builds run 23 to 2, then 2 to 23 and 6 to
        // 44 from the appended pairs.
        changes.put(1949, new ObjectChange(23, 2));
        changes.put(1950, new ObjectChange(23, 2));
        changes.put(1951, new ObjectChange(23, 2));
        changes.put(1952, new ObjectChange(23, 2));
        changes.put(1953, new ObjectChange(23, 2));
        changes.put(2001, new ObjectChange(2, 4));
        changes.put(2003, new ObjectChange(2, 4));
        changes.put(2062, new ObjectChange(2, 23));
        changes.put(2063, new ObjectChange(2, 23));
        changes.put(2064, new ObjectChange(2, 23));
        changes.put(2065, new ObjectChange(2, 23));
        changes.put(2066, new ObjectChange(2, 23));
        changes.put(2070, new ObjectChange(2, 45));
        changes.put(2527, new ObjectChange(2, 0));
        changes.put(2529, new ObjectChange(2, 0));
        changes.put(2536, new ObjectChange(2, 0));
        changes.put(2538, new ObjectChange(2, 0));
        changes.put(2713, new ObjectChange(2, 23));
        changes.put(2714, new ObjectChange(2, 23));
        changes.put(2715, new ObjectChange(2, 23));
        changes.put(2716, new ObjectChange(2, 23));
        changes.put(2717, new ObjectChange(2, 23));
        changes.put(2718, new ObjectChange(2, 23));
        changes.put(2719, new ObjectChange(2, 23));
        changes.put(2720, new ObjectChange(2, 23));
        changes.put(2721, new ObjectChange(2, 23));
        changes.put(2722, new ObjectChange(2, 23));
        changes.put(2723, new ObjectChange(2, 23));
        changes.put(2724, new ObjectChange(2, 23));
        changes.put(2725, new ObjectChange(2, 23));
        changes.put(2726, new ObjectChange(2, 23));
        changes.put(2924, new ObjectChange(24, 4));
        changes.put(2925, new ObjectChange(24, 4));
        changes.put(3209, new ObjectChange(2, 23));
        changes.put(3210, new ObjectChange(2, 23));
        changes.put(3211, new ObjectChange(2, 23));
        changes.put(3212, new ObjectChange(2, 23));
        changes.put(3371, new ObjectChange(8, 45));
        changes.put(3372, new ObjectChange(8, 45));
        changes.put(3373, new ObjectChange(8, 45));
        changes.put(3374, new ObjectChange(8, 45));
        changes.put(3375, new ObjectChange(8, 45));
        changes.put(3376, new ObjectChange(8, 45));
        changes.put(3377, new ObjectChange(8, 45));
        changes.put(3378, new ObjectChange(8, 45));
        changes.put(3379, new ObjectChange(8, 45));
        changes.put(3380, new ObjectChange(8, 45));
        changes.put(3381, new ObjectChange(8, 45));
        changes.put(3382, new ObjectChange(8, 45));
        changes.put(3383, new ObjectChange(8, 45));
        changes.put(3384, new ObjectChange(8, 45));
        changes.put(3385, new ObjectChange(8, 45));
        changes.put(3386, new ObjectChange(8, 45));
        changes.put(3435, new ObjectChange(16, 5));
        changes.put(3436, new ObjectChange(16, 5));
        changes.put(3437, new ObjectChange(16, 5));
        changes.put(3438, new ObjectChange(16, 5));
        changes.put(3439, new ObjectChange(16, 5));
        changes.put(3441, new ObjectChange(16, 5));
        changes.put(3442, new ObjectChange(16, 5));
        changes.put(3450, new ObjectChange(16, 5));
        changes.put(3451, new ObjectChange(16, 5));
        changes.put(3452, new ObjectChange(16, 5));
        changes.put(3453, new ObjectChange(16, 5));
        changes.put(3454, new ObjectChange(16, 5));
        changes.put(3475, new ObjectChange(16, 5));
        changes.put(3476, new ObjectChange(16, 5));
        changes.put(3477, new ObjectChange(16, 5));
        changes.put(3479, new ObjectChange(0, 24));
        changes.put(3480, new ObjectChange(0, 24));
        changes.put(3481, new ObjectChange(0, 24));
        changes.put(3491, new ObjectChange(16, 5));
        changes.put(3492, new ObjectChange(16, 5));
        changes.put(3551, new ObjectChange(2, 35));
        changes.put(3552, new ObjectChange(2, 35));
        changes.put(3553, new ObjectChange(2, 35));
        changes.put(3554, new ObjectChange(2, 35));
        changes.put(3555, new ObjectChange(2, 35));
        changes.put(3556, new ObjectChange(2, 35));
        changes.put(3557, new ObjectChange(2, 35));
        changes.put(3558, new ObjectChange(2, 35));
        changes.put(3559, new ObjectChange(2, 35));
        changes.put(3560, new ObjectChange(2, 35));
        changes.put(3561, new ObjectChange(2, 35));
        changes.put(3562, new ObjectChange(2, 35));
        changes.put(3563, new ObjectChange(2, 35));
        changes.put(3564, new ObjectChange(2, 35));
        changes.put(3565, new ObjectChange(2, 35));
        changes.put(3566, new ObjectChange(2, 35));
        changes.put(3567, new ObjectChange(2, 35));
        changes.put(3568, new ObjectChange(2, 35));
        changes.put(3569, new ObjectChange(2, 35));
        changes.put(3570, new ObjectChange(2, 35));
        changes.put(3571, new ObjectChange(2, 35));
        changes.put(3572, new ObjectChange(2, 35));
        changes.put(3573, new ObjectChange(2, 35));
        changes.put(3574, new ObjectChange(2, 35));
        changes.put(3575, new ObjectChange(2, 35));
        changes.put(3576, new ObjectChange(2, 35));
        changes.put(3577, new ObjectChange(2, 35));
        changes.put(3578, new ObjectChange(2, 35));
        changes.put(3579, new ObjectChange(2, 35));
        changes.put(3580, new ObjectChange(2, 35));
        changes.put(3581, new ObjectChange(2, 35));
        changes.put(3582, new ObjectChange(2, 35));
        changes.put(3583, new ObjectChange(2, 35));
        changes.put(3584, new ObjectChange(2, 35));
        changes.put(3585, new ObjectChange(2, 35));
        changes.put(3586, new ObjectChange(2, 35));
        changes.put(3587, new ObjectChange(2, 35));
        changes.put(3588, new ObjectChange(2, 35));
        changes.put(3595, new ObjectChange(23, 35));
        changes.put(3596, new ObjectChange(23, 35));
        changes.put(32723, new ObjectChange(2, 35));
        changes.put(32725, new ObjectChange(23, 35));
        changes.put(32728, new ObjectChange(23, 35));
        changes.put(32729, new ObjectChange(23, 35));
        changes.put(3597, new ObjectChange(23, 35));
        changes.put(3620, new ObjectChange(16, 5));
        changes.put(3621, new ObjectChange(16, 5));
        changes.put(3622, new ObjectChange(44, 18));
        changes.put(3623, new ObjectChange(0, 24));
        changes.put(3624, new ObjectChange(0, 24));
        changes.put(3625, new ObjectChange(0, 24));
        changes.put(3744, new ObjectChange(2, 45));
        changes.put(4004, new ObjectChange(46, 35));
        changes.put(4005, new ObjectChange(46, 35));
        changes.put(4006, new ObjectChange(46, 35));
        changes.put(4007, new ObjectChange(46, 35));
        changes.put(4008, new ObjectChange(46, 35));
        changes.put(4009, new ObjectChange(46, 35));
        changes.put(4010, new ObjectChange(46, 35));
        changes.put(4011, new ObjectChange(46, 35));
        changes.put(4012, new ObjectChange(46, 35));
        changes.put(4013, new ObjectChange(46, 35));
        changes.put(4014, new ObjectChange(46, 35));
        changes.put(4015, new ObjectChange(46, 35));
        changes.put(4016, new ObjectChange(46, 35));
        changes.put(4017, new ObjectChange(46, 35));
        changes.put(4018, new ObjectChange(46, 35));
        changes.put(4019, new ObjectChange(46, 35));
        changes.put(4020, new ObjectChange(46, 35));
        changes.put(4021, new ObjectChange(46, 35));
        changes.put(4022, new ObjectChange(46, 35));
        changes.put(4023, new ObjectChange(46, 35));
        changes.put(4131, new ObjectChange(22, 16));
        changes.put(4296, new ObjectChange(16, 22));
        changes.put(4297, new ObjectChange(16, 22));
        changes.put(4298, new ObjectChange(16, 22));
        changes.put(4299, new ObjectChange(16, 22));
        changes.put(4306, new ObjectChange(16, 22));
        changes.put(4307, new ObjectChange(16, 22));
        changes.put(4325, new ObjectChange(47, 46));
        changes.put(4375, new ObjectChange(16, 5));
        changes.put(4406, new ObjectChange(2, 35));
        changes.put(4407, new ObjectChange(2, 35));
        changes.put(4409, new ObjectChange(2, 35));
        changes.put(4410, new ObjectChange(2, 35));
        changes.put(4415, new ObjectChange(2, 35));
        changes.put(4417, new ObjectChange(23, 35));
        changes.put(4444, new ObjectChange(2, 35));
        changes.put(4445, new ObjectChange(2, 35));
        changes.put(4449, new ObjectChange(23, 35));
        changes.put(4450, new ObjectChange(23, 35));
        changes.put(4452, new ObjectChange(23, 35));
        changes.put(4453, new ObjectChange(23, 35));
        changes.put(4454, new ObjectChange(23, 35));
        changes.put(4455, new ObjectChange(23, 35));
        changes.put(4456, new ObjectChange(23, 35));
        changes.put(4457, new ObjectChange(23, 35));
        changes.put(4502, new ObjectChange(2, 23));
        changes.put(4503, new ObjectChange(2, 23));
        changes.put(4610, new ObjectChange(23, 2));
        changes.put(4611, new ObjectChange(23, 2));
        changes.put(4612, new ObjectChange(23, 2));
        changes.put(4613, new ObjectChange(23, 2));
        changes.put(4614, new ObjectChange(23, 2));
        changes.put(4615, new ObjectChange(23, 2));
        changes.put(4616, new ObjectChange(23, 2));
        changes.put(4617, new ObjectChange(23, 2));
        changes.put(4618, new ObjectChange(23, 2));
        changes.put(4629, new ObjectChange(2, 23));
        changes.put(4630, new ObjectChange(2, 23));
        changes.put(4631, new ObjectChange(2, 23));
        changes.put(4632, new ObjectChange(2, 23));
        changes.put(4633, new ObjectChange(2, 23));
        changes.put(4634, new ObjectChange(2, 23));
        changes.put(4635, new ObjectChange(2, 23));
        changes.put(4636, new ObjectChange(2, 4));
        changes.put(4637, new ObjectChange(2, 4));
        changes.put(4638, new ObjectChange(2, 4));
        changes.put(4639, new ObjectChange(2, 4));
        changes.put(4640, new ObjectChange(2, 4));
        changes.put(4673, new ObjectChange(2, 45));
        changes.put(4901, new ObjectChange(23, 35));
        changes.put(4903, new ObjectChange(23, 35));
        changes.put(4904, new ObjectChange(23, 35));
        changes.put(4905, new ObjectChange(23, 35));
        changes.put(4906, new ObjectChange(23, 35));
        changes.put(4907, new ObjectChange(23, 35));
        changes.put(4908, new ObjectChange(2, 23));
        changes.put(5053, new ObjectChange(2, 23));
        changes.put(5190, new ObjectChange(2, 23));
        changes.put(5191, new ObjectChange(2, 23));
        changes.put(5625, new ObjectChange(22, 16));
        changes.put(5635, new ObjectChange(6, 18));
        changes.put(5637, new ObjectChange(6, 18));
        changes.put(5638, new ObjectChange(6, 18));
        changes.put(5664, new ObjectChange(6, 44));
        changes.put(5665, new ObjectChange(6, 44));
        changes.put(5666, new ObjectChange(6, 44));
        changes.put(5667, new ObjectChange(6, 44));
        changes.put(5668, new ObjectChange(6, 44));
        changes.put(5669, new ObjectChange(6, 44));
        changes.put(5670, new ObjectChange(6, 44));
        changes.put(5671, new ObjectChange(6, 44));
        changes.put(5672, new ObjectChange(6, 44));
        changes.put(5673, new ObjectChange(6, 44));
        changes.put(5674, new ObjectChange(6, 44));
        changes.put(5675, new ObjectChange(6, 44));
        changes.put(5676, new ObjectChange(6, 44));
        changes.put(5677, new ObjectChange(6, 44));
        changes.put(5678, new ObjectChange(6, 44));
        changes.put(5679, new ObjectChange(6, 44));
        changes.put(5680, new ObjectChange(6, 44));
        changes.put(5681, new ObjectChange(6, 44));
        changes.put(5682, new ObjectChange(6, 44));
        changes.put(5683, new ObjectChange(6, 44));
        changes.put(5684, new ObjectChange(6, 44));
        changes.put(5685, new ObjectChange(6, 44));
        changes.put(5686, new ObjectChange(6, 44));
        changes.put(5687, new ObjectChange(6, 44));
        changes.put(5688, new ObjectChange(6, 18));
        changes.put(5689, new ObjectChange(6, 18));
        changes.put(5690, new ObjectChange(6, 18));
        changes.put(5691, new ObjectChange(6, 18));
        changes.put(5692, new ObjectChange(6, 18));
        changes.put(5693, new ObjectChange(6, 18));
        changes.put(5694, new ObjectChange(6, 18));
        changes.put(5695, new ObjectChange(6, 18));
        changes.put(5696, new ObjectChange(6, 18));
        changes.put(5697, new ObjectChange(6, 18));
        changes.put(5698, new ObjectChange(6, 18));
        changes.put(5699, new ObjectChange(6, 18));
        changes.put(5700, new ObjectChange(6, 18));
        changes.put(5701, new ObjectChange(6, 18));
        changes.put(5702, new ObjectChange(6, 18));
        changes.put(5703, new ObjectChange(6, 18));
        changes.put(5704, new ObjectChange(6, 18));
        changes.put(5705, new ObjectChange(6, 18));
        changes.put(5706, new ObjectChange(6, 18));
        changes.put(5707, new ObjectChange(6, 18));
        changes.put(5708, new ObjectChange(6, 18));
        changes.put(5709, new ObjectChange(6, 18));
        changes.put(5710, new ObjectChange(2, 23));
        changes.put(5711, new ObjectChange(2, 23));
        changes.put(5712, new ObjectChange(2, 23));
        changes.put(5713, new ObjectChange(2, 23));
        changes.put(5714, new ObjectChange(2, 23));
        changes.put(5715, new ObjectChange(2, 23));
        changes.put(5716, new ObjectChange(2, 23));
        changes.put(5717, new ObjectChange(2, 23));
        changes.put(5718, new ObjectChange(2, 23));
        changes.put(5719, new ObjectChange(2, 23));
        changes.put(5720, new ObjectChange(2, 23));
        changes.put(5721, new ObjectChange(2, 23));
        changes.put(5722, new ObjectChange(2, 23));
        changes.put(5723, new ObjectChange(2, 23));
        changes.put(5724, new ObjectChange(2, 23));
        changes.put(5725, new ObjectChange(2, 23));
        changes.put(5726, new ObjectChange(2, 23));
        changes.put(5727, new ObjectChange(2, 23));
        changes.put(5728, new ObjectChange(2, 23));
        changes.put(5729, new ObjectChange(2, 23));
        changes.put(5730, new ObjectChange(2, 23));
        changes.put(5731, new ObjectChange(2, 23));
        changes.put(5732, new ObjectChange(2, 23));
        changes.put(5733, new ObjectChange(2, 23));
        changes.put(5734, new ObjectChange(6, 44));
        changes.put(5735, new ObjectChange(6, 44));
        changes.put(5736, new ObjectChange(6, 44));
        changes.put(5737, new ObjectChange(6, 44));
        changes.put(5738, new ObjectChange(6, 44));
        changes.put(5739, new ObjectChange(6, 44));
        changes.put(5740, new ObjectChange(6, 44));
        changes.put(5741, new ObjectChange(6, 44));
        changes.put(5742, new ObjectChange(6, 44));
        changes.put(5743, new ObjectChange(6, 44));
        changes.put(5744, new ObjectChange(6, 44));
        changes.put(5745, new ObjectChange(6, 44));
        changes.put(5746, new ObjectChange(6, 44));
        changes.put(5747, new ObjectChange(6, 44));
        changes.put(5748, new ObjectChange(6, 44));
        changes.put(5749, new ObjectChange(6, 44));
        changes.put(5750, new ObjectChange(6, 44));
        changes.put(5751, new ObjectChange(6, 44));
        changes.put(5752, new ObjectChange(6, 44));
        changes.put(5753, new ObjectChange(6, 44));
        changes.put(5754, new ObjectChange(6, 44));
        changes.put(5755, new ObjectChange(6, 44));
        changes.put(5756, new ObjectChange(6, 44));
        changes.put(5757, new ObjectChange(6, 44));
        changes.put(5758, new ObjectChange(6, 18));
        changes.put(5759, new ObjectChange(6, 18));
        changes.put(5760, new ObjectChange(6, 18));
        changes.put(5761, new ObjectChange(6, 18));
        changes.put(5762, new ObjectChange(6, 18));
        changes.put(5763, new ObjectChange(6, 18));
        changes.put(5764, new ObjectChange(6, 18));
        changes.put(5765, new ObjectChange(6, 18));
        changes.put(5766, new ObjectChange(6, 18));
        changes.put(5767, new ObjectChange(6, 18));
        changes.put(5768, new ObjectChange(6, 18));
        changes.put(5769, new ObjectChange(6, 18));
        changes.put(5770, new ObjectChange(6, 18));
        changes.put(5771, new ObjectChange(6, 18));
        changes.put(5772, new ObjectChange(6, 18));
        changes.put(5773, new ObjectChange(6, 18));
        changes.put(5774, new ObjectChange(6, 18));
        changes.put(5775, new ObjectChange(6, 18));
        changes.put(5776, new ObjectChange(6, 18));
        changes.put(5777, new ObjectChange(6, 18));
        changes.put(5778, new ObjectChange(6, 18));
        changes.put(5779, new ObjectChange(6, 18));
        changes.put(5830, new ObjectChange(16, 22));
        changes.put(5831, new ObjectChange(16, 22));
        changes.put(5832, new ObjectChange(16, 22));
        // Runs of consecutive ids share one pair; a gap in a run, such as 6163 to 6172 here,
        // leaves those ids with their decoded textures.
        changes.put(6146, new ObjectChange(2, 23));
        changes.put(6147, new ObjectChange(2, 23));
        changes.put(6148, new ObjectChange(2, 23));
        changes.put(6149, new ObjectChange(2, 23));
        changes.put(6150, new ObjectChange(2, 23));
        changes.put(6151, new ObjectChange(2, 23));
        changes.put(6152, new ObjectChange(2, 23));
        changes.put(6153, new ObjectChange(2, 23));
        changes.put(6154, new ObjectChange(2, 23));
        changes.put(6155, new ObjectChange(2, 23));
        changes.put(6156, new ObjectChange(2, 23));
        changes.put(6157, new ObjectChange(2, 23));
        changes.put(6158, new ObjectChange(2, 23));
        changes.put(6159, new ObjectChange(2, 23));
        changes.put(6160, new ObjectChange(2, 23));
        changes.put(6161, new ObjectChange(2, 23));
        changes.put(6162, new ObjectChange(2, 23));
        changes.put(6173, new ObjectChange(2, 23));
        changes.put(6174, new ObjectChange(2, 23));
        changes.put(6175, new ObjectChange(2, 23));
        changes.put(6176, new ObjectChange(2, 23));
        changes.put(6177, new ObjectChange(2, 23));
        changes.put(6178, new ObjectChange(2, 23));
        changes.put(6179, new ObjectChange(2, 23));
        changes.put(6180, new ObjectChange(2, 23));
        changes.put(6181, new ObjectChange(2, 23));
        changes.put(6182, new ObjectChange(2, 23));
        changes.put(6183, new ObjectChange(2, 23));
        changes.put(6184, new ObjectChange(2, 23));
        changes.put(6185, new ObjectChange(2, 23));
        changes.put(6186, new ObjectChange(2, 23));
        changes.put(6187, new ObjectChange(2, 23));
        changes.put(6188, new ObjectChange(2, 23));
        changes.put(6189, new ObjectChange(2, 23));
        changes.put(6190, new ObjectChange(2, 23));
        changes.put(6191, new ObjectChange(2, 23));
        changes.put(6192, new ObjectChange(2, 23));
        changes.put(6193, new ObjectChange(2, 23));
        changes.put(6194, new ObjectChange(2, 23));
        changes.put(6195, new ObjectChange(2, 23));
        changes.put(6196, new ObjectChange(2, 23));
        changes.put(6197, new ObjectChange(2, 23));
        changes.put(6198, new ObjectChange(2, 23));
        changes.put(6199, new ObjectChange(2, 23));
        changes.put(6200, new ObjectChange(2, 23));
        changes.put(6201, new ObjectChange(2, 23));
        changes.put(6202, new ObjectChange(2, 23));
        changes.put(6203, new ObjectChange(2, 23));
        changes.put(6204, new ObjectChange(2, 23));
        changes.put(6205, new ObjectChange(2, 23));
        changes.put(6206, new ObjectChange(2, 23));
        changes.put(6207, new ObjectChange(2, 23));
        changes.put(6208, new ObjectChange(2, 23));
        changes.put(6209, new ObjectChange(2, 23));
        changes.put(6283, new ObjectChange(45, 16));
        changes.put(6284, new ObjectChange(45, 16));
        changes.put(6285, new ObjectChange(45, 16));
        changes.put(6286, new ObjectChange(45, 16));
        changes.put(6287, new ObjectChange(45, 16));
        changes.put(6301, new ObjectChange(41, 4));
        changes.put(6302, new ObjectChange(41, 4));
        changes.put(6421, new ObjectChange(41, 20));
        changes.put(7248, new ObjectChange(2, 4));
        changes.put(7249, new ObjectChange(2, 4));
        changes.put(7250, new ObjectChange(2, 4));
        changes.put(7251, new ObjectChange(2, 4));
        changes.put(7252, new ObjectChange(2, 4));
        changes.put(7253, new ObjectChange(2, 4));
        changes.put(7254, new ObjectChange(2, 4));
        changes.put(7255, new ObjectChange(2, 4));
        changes.put(7256, new ObjectChange(2, 4));
        changes.put(7257, new ObjectChange(2, 4));
        changes.put(7258, new ObjectChange(2, 4));
        changes.put(7259, new ObjectChange(2, 4));
        changes.put(7260, new ObjectChange(2, 4));
        changes.put(8471, new ObjectChange(8, 41));
        changes.put(8472, new ObjectChange(8, 41));
        changes.put(8785, new ObjectChange(2, 0));
        changes.put(8786, new ObjectChange(2, 0));
        changes.put(8787, new ObjectChange(2, 0));
        changes.put(8788, new ObjectChange(2, 0));
        changes.put(8789, new ObjectChange(2, 0));
        changes.put(8790, new ObjectChange(2, 0));
        changes.put(8791, new ObjectChange(2, 0));
        changes.put(8792, new ObjectChange(2, 0));
        changes.put(8793, new ObjectChange(2, 0));
        changes.put(9070, new ObjectChange(22, 16));
        changes.put(9071, new ObjectChange(22, 16));
        changes.put(9072, new ObjectChange(22, 16));
        changes.put(9073, new ObjectChange(22, 16));
        changes.put(9074, new ObjectChange(22, 16));
        changes.put(9075, new ObjectChange(22, 16));
        changes.put(9076, new ObjectChange(22, 16));
        changes.put(9077, new ObjectChange(22, 16));
        changes.put(9078, new ObjectChange(22, 16));
        changes.put(9079, new ObjectChange(22, 16));
        changes.put(9080, new ObjectChange(22, 16));
        changes.put(9081, new ObjectChange(22, 16));
        changes.put(9082, new ObjectChange(22, 16));
        changes.put(9140, new ObjectChange(2, 23));
        changes.put(9141, new ObjectChange(2, 23));
        changes.put(9142, new ObjectChange(2, 23));
        changes.put(9143, new ObjectChange(2, 23));
        changes.put(9144, new ObjectChange(2, 23));
        changes.put(9145, new ObjectChange(2, 23));
        changes.put(9146, new ObjectChange(2, 23));
        changes.put(9147, new ObjectChange(2, 23));
        changes.put(9148, new ObjectChange(2, 23));
        changes.put(9149, new ObjectChange(2, 23));
        changes.put(9150, new ObjectChange(2, 23));
        changes.put(9151, new ObjectChange(2, 23));
        changes.put(9152, new ObjectChange(2, 23));
        changes.put(9153, new ObjectChange(2, 23));
        changes.put(9154, new ObjectChange(2, 23));
        changes.put(9475, new ObjectChange(6, 16));
        changes.put(9476, new ObjectChange(6, 44));
        changes.put(9477, new ObjectChange(6, 44));
        changes.put(9478, new ObjectChange(6, 44));
        changes.put(9479, new ObjectChange(6, 44));
        changes.put(9480, new ObjectChange(6, 44));
        changes.put(9481, new ObjectChange(6, 44));
        changes.put(9482, new ObjectChange(6, 44));
        changes.put(9483, new ObjectChange(6, 44));
        changes.put(9514, new ObjectChange(16, 22));
        changes.put(9515, new ObjectChange(16, 22));
        changes.put(9516, new ObjectChange(16, 22));
        changes.put(9517, new ObjectChange(16, 22));
        changes.put(9518, new ObjectChange(16, 22));
        changes.put(9570, new ObjectChange(6, 44));
        changes.put(9571, new ObjectChange(6, 44));
        changes.put(10062, new ObjectChange(2, 23));
        changes.put(10063, new ObjectChange(2, 23));
        changes.put(10285, new ObjectChange(2, 4));
        changes.put(10286, new ObjectChange(2, 23));
        changes.put(10287, new ObjectChange(2, 23));
        changes.put(10288, new ObjectChange(2, 23));
        changes.put(10289, new ObjectChange(2, 23));
        changes.put(10322, new ObjectChange(2, 23));
        changes.put(10323, new ObjectChange(2, 23));
        changes.put(10324, new ObjectChange(2, 23));
        changes.put(10325, new ObjectChange(2, 23));
        changes.put(10326, new ObjectChange(2, 23));
        changes.put(10327, new ObjectChange(2, 23));
        changes.put(10328, new ObjectChange(2, 23));
        changes.put(10329, new ObjectChange(2, 23));
        changes.put(10330, new ObjectChange(2, 23));
        changes.put(11448, new ObjectChange(2, 23));
        changes.put(11449, new ObjectChange(2, 23));
        changes.put(11450, new ObjectChange(2, 23));
        changes.put(11451, new ObjectChange(2, 23));
        changes.put(11452, new ObjectChange(2, 23));
        changes.put(11453, new ObjectChange(2, 23));
        changes.put(11454, new ObjectChange(2, 23));
        changes.put(11455, new ObjectChange(2, 23));
        changes.put(11456, new ObjectChange(2, 23));
        changes.put(11457, new ObjectChange(2, 23));
        changes.put(11458, new ObjectChange(2, 23));
        changes.put(11459, new ObjectChange(2, 23));
        changes.put(11460, new ObjectChange(2, 23));
        changes.put(11461, new ObjectChange(2, 23));
        changes.put(11462, new ObjectChange(2, 23));
        changes.put(11463, new ObjectChange(2, 23));
        changes.put(11464, new ObjectChange(2, 23));
        changes.put(11465, new ObjectChange(2, 23));
        changes.put(11466, new ObjectChange(2, 23));
        changes.put(11467, new ObjectChange(2, 23));
        changes.put(11510, new ObjectChange(2, 23));
        changes.put(11511, new ObjectChange(2, 23));
        changes.put(11512, new ObjectChange(2, 23));
        changes.put(11513, new ObjectChange(2, 23));
        changes.put(11514, new ObjectChange(2, 23));
        changes.put(11515, new ObjectChange(2, 23));
        changes.put(11516, new ObjectChange(2, 23));
        changes.put(11517, new ObjectChange(2, 23));
        changes.put(11518, new ObjectChange(2, 23));
        changes.put(11519, new ObjectChange(2, 23));
        changes.put(11520, new ObjectChange(2, 23));
        changes.put(11521, new ObjectChange(2, 23));
        changes.put(11522, new ObjectChange(2, 23));
        changes.put(11523, new ObjectChange(2, 23));
        changes.put(11524, new ObjectChange(2, 23));
        changes.put(11525, new ObjectChange(2, 23));
        changes.put(11526, new ObjectChange(2, 23));
        changes.put(11527, new ObjectChange(2, 23));
        changes.put(11528, new ObjectChange(2, 23));
        changes.put(11529, new ObjectChange(2, 23));
        changes.put(11530, new ObjectChange(2, 23));
        changes.put(11531, new ObjectChange(2, 23));
        changes.put(11532, new ObjectChange(2, 23));
        changes.put(11533, new ObjectChange(2, 23));
        changes.put(11534, new ObjectChange(2, 23));
        changes.put(11535, new ObjectChange(2, 23));
        changes.put(11536, new ObjectChange(2, 23));
        changes.put(11537, new ObjectChange(2, 23));
        changes.put(11538, new ObjectChange(2, 23));
        changes.put(11539, new ObjectChange(2, 23));
        changes.put(11540, new ObjectChange(2, 23));
        changes.put(11541, new ObjectChange(2, 23));
        changes.put(11542, new ObjectChange(2, 23));
        changes.put(11543, new ObjectChange(2, 23));
        changes.put(11544, new ObjectChange(2, 23));
        changes.put(11545, new ObjectChange(2, 23));
        changes.put(12347, new ObjectChange(2, 4));
        changes.put(12348, new ObjectChange(2, 4));
        changes.put(12700, new ObjectChange(2, 0));
        changes.put(13012, new ObjectChange(6, 18));
        changes.put(13013, new ObjectChange(6, 18));
        changes.put(13014, new ObjectChange(6, 18));
        changes.put(14040, new ObjectChange(16, 22));
        changes.put(14041, new ObjectChange(16, 22));
        changes.put(14042, new ObjectChange(16, 22));
        changes.put(14384, new ObjectChange(43, 28));
        changes.put(14385, new ObjectChange(43, 28));
        changes.put(14386, new ObjectChange(43, 28));
        changes.put(14387, new ObjectChange(43, 28));
        changes.put(14388, new ObjectChange(43, 28));
        changes.put(14389, new ObjectChange(43, 28));
        changes.put(14390, new ObjectChange(43, 28));
        changes.put(14391, new ObjectChange(43, 28));
        changes.put(14392, new ObjectChange(43, 28));
        changes.put(14393, new ObjectChange(43, 28));
        changes.put(14394, new ObjectChange(43, 28));
        changes.put(14461, new ObjectChange(43, 28));
        changes.put(14462, new ObjectChange(43, 28));
        changes.put(14463, new ObjectChange(43, 28));
        changes.put(14464, new ObjectChange(43, 28));
        changes.put(14465, new ObjectChange(43, 28));
        changes.put(14466, new ObjectChange(43, 28));
        changes.put(14467, new ObjectChange(43, 28));
        changes.put(14468, new ObjectChange(43, 28));
        changes.put(14469, new ObjectChange(43, 28));
        changes.put(14470, new ObjectChange(43, 28));
        changes.put(14471, new ObjectChange(43, 28));
        changes.put(14883, new ObjectChange(37, 41));
        changes.put(14884, new ObjectChange(37, 41));
        changes.put(14885, new ObjectChange(37, 41));
        changes.put(14886, new ObjectChange(37, 41));
        changes.put(14887, new ObjectChange(37, 41));
        changes.put(14888, new ObjectChange(37, 41));
        changes.put(14889, new ObjectChange(37, 41));
        changes.put(14890, new ObjectChange(37, 41));
        changes.put(14891, new ObjectChange(37, 41));
        changes.put(14892, new ObjectChange(37, 41));
        changes.put(14893, new ObjectChange(37, 41));
        changes.put(14894, new ObjectChange(37, 41));
        changes.put(14895, new ObjectChange(37, 41));
        changes.put(14896, new ObjectChange(37, 41));
        changes.put(14897, new ObjectChange(37, 41));
        changes.put(14898, new ObjectChange(37, 41));
        changes.put(14899, new ObjectChange(37, 41));
        changes.put(14900, new ObjectChange(37, 41));
        changes.put(14901, new ObjectChange(37, 41));
        changes.put(14902, new ObjectChange(37, 41));
        changes.put(14903, new ObjectChange(37, 41));
        changes.put(14904, new ObjectChange(37, 41));
        changes.put(14905, new ObjectChange(37, 41));
        changes.put(14906, new ObjectChange(37, 41));
        changes.put(14907, new ObjectChange(37, 41));
        // The last run maps 24 to 41 for ids 14912 to 14916; any id absent from the table keeps
        // its decoded textures.
        changes.put(14912, new ObjectChange(24, 41));
        changes.put(14913, new ObjectChange(24, 41));
        changes.put(14914, new ObjectChange(24, 41));
        changes.put(14915, new ObjectChange(24, 41));
        changes.put(14916, new ObjectChange(24, 41));
	}

}
