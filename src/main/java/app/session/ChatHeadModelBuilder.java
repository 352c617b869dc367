/*
 * Turns an Appearance into a posed chat-head Model. Each part slot is resolved to an identity-kit
 * or item head model, and the parts are merged, recoloured, given normals and a head pose, then
 * cached under a key derived from the appearance. Each call copies that base model, poses the copy
 * at a frame of a fixed sequence chosen from the widget hint, and scales it. A build in which any
 * slot failed still returns a model but is not cached, so the next call retries it. preload
 * touches the same definitions ahead of a build, and a system property gates log output.
 */
package app.session;

import com.alrevia.obmedex.client.model.definition.IdentityKit;
import com.alrevia.obmedex.client.model.definition.ObjectDefinition;

import anim.cache.LruCache;
import anim.cache.SeqFrameSet;
import app.client.GameClient;
import app.client.Model;
import app.client.WidgetDefinition;
import app.render.NormalData;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds animated chat-head models for login heads from a remembered appearance.
 * Assembled base models are cached per appearance; every call returns an
 * independent working copy.
 */
public abstract class ChatHeadModelBuilder {

    /**
     * Counts log calls made while debug is on, which lets log throttle its output; nothing here
     * resets it.
     */
    public static long logCount;

    /** Base model cache, 64 entries in access order. */
    public static final LruCache modelCache = new LruCache(64, 0.75f, true, 1);

    /** {@code -Dxyren.loginHeadDebug=true} enables build diagnostics. */
    public static final boolean headDebug = Boolean.getBoolean("obmedex.loginHeadDebug");

    static {
        ConcurrentHashMap.newKeySet();
    }

    public static void log(String s) {
        if (!headDebug) { return; }
        // Prints the first six messages and then only every 50th. Counts 0 to 5, 50, 100 and so on
        // print, while 6 to 49 are dropped.
        if (logCount < 6 || logCount % 50L == 0L) {
            System.out.println("[LHD][builder] " + s);
        }
        logCount++;
    }

    /**
     * Returns null when the hint is null, when parts or colours are missing, when no slot yields a
     * usable model, or when the merged or copied model is empty. Otherwise it returns a new model
     * on each call.
     */
    public static Model buildModel(Appearance appearance, WidgetDefinition hint) {
        if (hint == null) {
            return null;
        }
        // The arrays are cloned so that the key and the build work from one snapshot.
        int[] widgetIds = appearance.parts == null ? null : appearance.parts.clone();
        int[] widgetColors = appearance.colors == null ? null : appearance.colors.clone();
        if (widgetIds == null || widgetIds.length == 0 || widgetColors == null || widgetColors.length == 0) {
            log("NULL: appearance/slotActiveEmoteIds null/empty appearance=" + Arrays.toString(widgetIds)
                    + " colors=" + Arrays.toString(widgetColors));
            return null;
        }

        // Folds both array hashes, gender and revision into one long using wrapping arithmetic.
        // For example, a partial key of 10 with gender 1 and revision 5 becomes (10+1)*31+5 = 346.
        long ck = (((long) Arrays.hashCode(widgetIds) << 32) + Arrays.hashCode(widgetColors)) * 31L;
        ck = (ck + appearance.gender) * 31L + appearance.revision;
        Long key = ck;
        Model baseModel = (Model) modelCache.get(key);
        // A cached model that has become empty is treated like a miss and rebuilt.
        if (baseModel == null || baseModel.contentHeight <= 0 || baseModel.pressedSprite <= 0) {
            // The array is sized for every slot, and count tracks how many are filled, so only the
            // first count entries are merged.
            Model[] models = new Model[widgetIds.length];
            int count = 0;
            boolean complete = true;
            for (int i = 0, len = widgetIds.length; i < len; i++) {
                final int val = widgetIds[i];
                Model part = null;
                // 256..1023 are identity kits, 1024 and up are items; lower values are blank.
                if (val >= 0x100 && val < 0x400) {
                    // The kit index is the slot value minus 256, so 300 gives kit 44. An index
                    // outside the loaded kit table counts as a failed slot.
                    final int idk = val - 0x100;
                    IdentityKit kit = (idk >= 0 && IdentityKit.kits != null && idk < IdentityKit.kits.length)
                            ? IdentityKit.kits[idk] : null;
                    if (kit == null) {
                        log("  slot kit val=" + val + " idk=" + idk + " -> cache MISSING");
                    } else if (!kit.isModelValid() || !kit.isChatHeadValid()) {
                        log("  slot kit val=" + val + " idk=" + idk + " -> Check false");
                    } else if (kit.getModels().length == 0) {
                        // A kit without models is skipped without marking the build incomplete.
                        continue;
                    } else {
                        part = kit.getChatHeadModel();
                        if (part.contentHeight <= 0 || part.pressedSprite <= 0) {
                            log("  slot kit val=" + val + " idk=" + idk + " -> getChatHeadModel NULL/EMPTY");
                            part = null;
                        }
                    }
                } else if (val >= 0x400) {
                    final int itemId = val - 0x400;
                    ObjectDefinition def = ObjectDefinition.forId(itemId, true);
                    if (def == null) {
                        log("  slot item val=" + val + " id=" + itemId + " -> ItemDef NULL");
                    } else if (!def.chatHeadModelsLoaded(appearance.gender)) {
                        log("  slot item val=" + val + " id=" + itemId + " -> chat-head models not loaded");
                    } else if (def.primaryHeadModel == -1 || def.secondaryHeadModel == -1) {
                        // Items lacking either head model are skipped the same way, contributing
                        // nothing while keeping the build cacheable.
                        continue;
                    } else {
                        part = def.getChatHeadModel(appearance.gender, appearance.revision);
                        if (part == null || part.contentHeight <= 0 || part.pressedSprite <= 0) {
                            log("  slot item val=" + val + " id=" + itemId + " -> getChatHeadModel NULL/EMPTY");
                            part = null;
                        }
                    }
                } else {
                    // Values below 256, including the zero padding that Appearance adds, are empty
                    // slots.
                    continue;
                }
                if (part != null) {
                    models[count++] = part;
                } else {
                    // A slot that should have had a part but could not load one marks the build
                    // incomplete.
                    complete = false;
                }
            }

            if (count <= 0) {
                log("baseModel: count<=0 (no parts assembled) appearance=" + Arrays.toString(widgetIds));
                baseModel = null;
            } else {
                log("baseModel: assembled " + count + " parts complete=" + complete);
                baseModel = new Model(count, models, false);
                if (baseModel.contentHeight <= 0 || baseModel.pressedSprite <= 0) {
                    log("baseModel: combined empty complete=" + complete + " appearance=" + Arrays.toString(widgetIds));
                    baseModel = null;
                } else {
                    // Colours, normals and pose are applied once to the base model, so cache hits
                    // skip this work.
                    GameClient.applyColors(baseModel, widgetColors, true);
                    baseModel.calculateNormals();
                    baseModel.setHeadPose(84, 1000, -90, -580, -90, true);
                    // Only models with every part present are cached.
                    if (complete) {
                        modelCache.put(key, baseModel);
                    }
                }
            }
        }
        if (baseModel == null) {
            log("NULL: baseModel returned null accountStatus=" + appearance.gender + " appearance=" + Arrays.toString(widgetIds));
            return null;
        }

        if (baseModel.contentHeight <= 0 || baseModel.pressedSprite <= 0) {
            log("NULL: base empty vc=" + baseModel.contentHeight + " tc=" + baseModel.pressedSprite);
            return null;
        }
        // A cached base model that lacks normals gets them here before being copied.
        if (baseModel.vertexNormals == null) {
            baseModel.calculateNormals();
        }
        // Working copy, so the cached base model is never animated.
        Model chatModel = new Model();
        chatModel.clear();
        chatModel.copyFrom(baseModel, 1, 1, -1L, 0);
        // The copy must report copied and be non-empty; otherwise null is returned rather than
        // handing out the shared base model.
        baseModel = chatModel.copied && chatModel.contentHeight > 0 && chatModel.pressedSprite > 0 ? chatModel : null;
        if (baseModel == null) {
            log("NULL: independent animation copy unavailable");
            return null;
        }

        // Pose the copy at the current frame of sequence 9840.
        SeqFrameSet[] sequences = SeqFrameSet.sequences;
        // If the sequence table is missing or too short, the copy is returned unposed.
        SeqFrameSet seqToUse = sequences != null && 9840 < sequences.length
                ? sequences[9840] : null;
        NormalData transformData = null;
        if (seqToUse != null && seqToUse.frameCount > 0 && seqToUse.frame2IDS != null) {
            // Takes the smaller of the declared frame count and the id array length, so indexing
            // stays in bounds.
            int frames = Math.min(seqToUse.frameCount, seqToUse.frame2IDS.length);
            if (frames > 0) {
                int frame = hint.frameIndex;
                // An out-of-range hint frame falls back to the first frame.
                if (frame < 0 || frame >= frames) {
                    frame = 0;
                }
                int currentFrame = seqToUse.frame2IDS[frame];
                // The next frame wraps around, so with 4 frames, frame 3 is followed by frame 0.
                int nextFrame = seqToUse.frame2IDS[frame + 1 >= frames ? 0 : frame + 1];
                // If either frame's data is not loaded yet, no pose is applied.
                if (SeqFrameSet.framesLoaded(new int[] {currentFrame, nextFrame})) {
                    // Frame length is the rounded duration, at least 1, or 1 when no length entry
                    // exists. The cycle is rounded, floored at 0 and capped at the length, so a
                    // duration of 4.6 gives 5 and a cycle of 7.2 gives 7, which is capped to 5.
                    int length = seqToUse.frameLengths != null && frame < seqToUse.frameLengths.length
                            ? Math.max(1, (int) Math.round(seqToUse.frameDuration(frame))) : 1;
                    int cycle = (int) Math.round(hint.frameCycle);
                    if (cycle < 0) {
                        cycle = 0;
                    }
                    transformData = new NormalData(false, currentFrame, nextFrame, length, Math.min(cycle, length));
                }
            }
        }
        if (transformData != null) {
            chatModel.interpolateFrames(false, transformData.currentFrame, transformData.nextFrame,
                    transformData.frameLength, transformData.frameCycle);
        }
        // The scale factors are reset to 1 before the uniform scale is applied.
        chatModel.scaleFactorZ = 1;
        chatModel.scaleFactorY = 1;
        chatModel.scaleFactorX = 1;
        chatModel.scale(128, 128, 128);
        chatModel.setRenderFlags(-2);
        log("OK: built model vc=" + chatModel.contentHeight + " tc=" + chatModel.pressedSprite);
        return chatModel;
    }

    /** Warms up the definitions an appearance needs before a build. */
    public static void preload(Appearance appearance) {
        // Walks the same slot ranges as buildModel but only calls the validity and load checks,
        // discarding their results.
        int[] widgetIds = appearance.parts == null ? null : appearance.parts.clone();
        if (widgetIds == null) {
            return;
        }
        for (int i = 0, len = widgetIds.length; i < len; i++) {
            final int val = widgetIds[i];
            // The catch sits inside the loop, so one failing slot does not stop the remaining
            // slots from being warmed.
            try {
                if (val >= 0x100 && val < 0x400) {
                    final int idk = val - 0x100;
                    IdentityKit kit = (idk >= 0 && IdentityKit.kits != null && idk < IdentityKit.kits.length)
                            ? IdentityKit.kits[idk] : null;
                    if (kit != null) {
                        kit.isModelValid();
                        kit.isChatHeadValid();
                    }
                } else if (val >= 0x400) {
                    ObjectDefinition def = ObjectDefinition.forId(val - 0x400, true);
                    if (def != null) {
                        def.chatHeadModelsLoaded(appearance.gender);
                    }
                }
            } catch (RuntimeException serviceException) {
                // Warm-up failures are ignored.
            }
        }
    }

}
