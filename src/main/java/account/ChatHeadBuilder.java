/*
 * Builds a scaled, optionally animated head model from a SavedAccount's appearance slots and
 * colors, for display in a Widget. buildChatHead turns each slot into an identity kit or item part
 * and merges the ready parts. It then recolors and lights the result and caches it in modelCache
 * only when every part was available. Each call fills a new ModelData from that base, blends one
 * frame step of sequence 9840 chosen from the widget, and scales it. warmModels runs the same
 * per-slot readiness checks without building anything.
 */
package account;

import app.journal.GameClient;
import app.journal.ModelData;
import app.journal.Widget;
import app.ui.Rect;
import animation.AnimationSequence;
import animation.LruCache;
import com.alrevia.obmedex.client.model.definition.IdentityKit2;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ChatHeadBuilder {

    /**
     * Counts logDebug calls made while debugging is on, whether or not the message was printed,
     * and decides which messages appear.
     */
    public static long logCount;
    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property is set to
     * "true", ignoring case.
     */
    public static final boolean debugLogging = Boolean.getBoolean("obmedex.loginHeadDebug");
    /**
     * Maps the long key built in buildChatHead to a lit base head; the scaling and blending in
     * buildChatHead are called on a separate ModelData, not on the cached entry.
     */
    public static final LruCache modelCache = new LruCache(0.75F, 64, 1, true);
    private static final int LOGIN_HEAD_SIZE = 128;
    private static final int LOGIN_HEAD_LIGHT_DIFFUSION = 84;

    static {
        ConcurrentHashMap.newKeySet();
    }

    /**
     * Returns null when the widget is null, the account lacks appearance or colors, no slot yields
     * a usable part, or the animated copy cannot be made; otherwise the returned head may still
     * lack parts that were not yet loaded.
     */
    public static ModelData buildChatHead(SavedAccount account, Widget widget) {
        if (widget == null)
            return null;
        // Works on clones, so the values hashed into the key and used for recoloring are a
        // snapshot of the account's arrays.
        int[] appearance = null;
        if (account.slotValues == null) {
            appearance = null;
        } else {
            appearance = account.slotValues.clone();
        }
        int[] slotActiveEmoteIds = null;
        if (account.colorValues == null) {
            slotActiveEmoteIds = null;
        } else {
            slotActiveEmoteIds = account.colorValues.clone();
        }
        // SavedAccount stores null for wrongly sized arrays, so this also rejects accounts whose
        // slots were not 12 to 16 long or whose colors were not exactly five.
        if (appearance == null || appearance.length == 0 || slotActiveEmoteIds == null || slotActiveEmoteIds.length == 0) {
            logDebug("NULL: appearance/slotActiveEmoteIds null/empty appearance=" + Arrays.toString(appearance) + " colors=" + Arrays.toString(slotActiveEmoteIds));
            return null;
        }

        // Folds both array hashes, the type and the world into one key; with appearance hash 1,
        // color hash 2, type 0 and world 5 the steps give 4294967296, 4294967298, 133143986238,
        // 4127463573378 and finally 4127463573383.
        long key = 0L;
        key = key * 31L + (long) Arrays.hashCode(appearance) << 32;
        key += Arrays.hashCode(slotActiveEmoteIds);
        key *= 31L;
        key += account.accountType;
        key *= 31L;
        key += account.worldId;
        Object object = key;
        ModelData baseModel = (ModelData) modelCache.get(object);

        // Rebuilds on a cache miss and also when a cached model has no vertices or triangles.
        if (baseModel == null || baseModel.vertexCount <= 0 || baseModel.triangleCount <= 0) {
            ModelData[] models = new ModelData[appearance.length];
            int count = 0;
            // Cleared by any missing, unready or empty part, so an incomplete head is returned but
            // not cached and the next call tries again.
            boolean complete = true;

            for (int slotIndex = 0; slotIndex < appearance.length; ++slotIndex) {
                int slot = appearance[slotIndex];

                // Values 256 to 1023 select identity kit slot minus 256 (300 gives kit 44), values
                // from 1024 select item slot minus 1024 (1500 gives item 476), and values below
                // 256 add nothing.
                if (slot >= 256 && slot < 1024) {
                    int identityKitIndex = slot - 256;
                    IdentityKit2[] kits = IdentityKit2.definitions;
                    IdentityKit2 kit = null;
                    if (kits != null && identityKitIndex >= 0 && identityKitIndex < kits.length) {
                        kit = kits[identityKitIndex];
                    }

                    if (kit == null) {
                        logDebug("  slot kit val=" + slot + " idk=" + identityKitIndex + " -> cache MISSING");
                        complete = false;
                        continue;
                    }

                    if (!(kit.allModelsReady() && kit.allEquippedReady())) {
                        logDebug("  slot kit val=" + slot + " idk=" + identityKitIndex + " -> Check false");
                        complete = false;
                        continue;
                    }

                    int[] equippedIds = kit.getEquippedIds();
                    // A kit with no equipped ids adds nothing but does not mark the head
                    // incomplete.
                    if (equippedIds.length == 0) {
                        continue;
                    }

                    ModelData chatHeadModel = kit.buildEquippedModel();
                    if (chatHeadModel.vertexCount > 0 && chatHeadModel.triangleCount > 0) {
                        models[count++] = chatHeadModel;
                    } else {
                        logDebug("  slot kit val=" + slot + " idk=" + identityKitIndex + " -> getChatHeadModel NULL/EMPTY");
                        complete = false;
                    }

                    continue;
                }

                if (slot >= 1024) {
                    int entityId = slot - 1024;
                    ItemDefinition itemDefinition = ItemDefinition.lookup(entityId, true);

                    if (itemDefinition == null) {
                        logDebug("  slot item val=" + slot + " id=" + entityId + " -> ItemDef NULL");
                        complete = false;
                        continue;
                    }

                    if (!itemDefinition.chatHeadReady(account.accountType)) {
                        logDebug("  slot item val=" + slot + " id=" + entityId + " -> chat-head models not loaded");
                        complete = false;
                        continue;
                    }

                    // Items lacking either model id are skipped without marking the head
                    // incomplete.
                    if (itemDefinition.maleModelId == -1 || itemDefinition.femaleModelId == -1) {
                        continue;
                    }

                    ModelData chatHeadModel = itemDefinition.buildChatHeadModel(account.accountType, account.worldId);
                    if (chatHeadModel != null && chatHeadModel.vertexCount > 0 && chatHeadModel.triangleCount > 0) {
                        models[count++] = chatHeadModel;
                    } else {
                        logDebug("  slot item val=" + slot + " id=" + entityId + " -> getChatHeadModel NULL/EMPTY");
                        complete = false;
                    }
                }
            }

            if (count <= 0) {
                logDebug("baseModel: count<=0 (no parts assembled) appearance=" + Arrays.toString(appearance));
                baseModel = null;
            } else {
                logDebug("baseModel: assembled " + count + " parts complete=" + complete);
                // Only the first count entries of models are filled; the rest stay null.
                baseModel = new ModelData(count, models, false);
                if (baseModel.vertexCount <= 0 || baseModel.triangleCount <= 0) {
                    logDebug("baseModel: combined empty complete=" + complete + " appearance=" + Arrays.toString(appearance));
                    baseModel = null;
                } else {
                    // Recoloring, indexing and lighting run only on a freshly built head, so
                    // cached heads already carry them and cache hits skip this work.
                    GameClient.recolor(baseModel, slotActiveEmoteIds, true);
                    baseModel.buildVertexIndexes();
                    baseModel.computeLighting(LOGIN_HEAD_LIGHT_DIFFUSION, 1000, -90, -580, -90, true);

                    // Only fully assembled heads are cached.
                    if (complete) {
                        modelCache.put(object, baseModel);
                    }
                }
            }
        }

        if (baseModel == null) {
            logDebug("NULL: baseModel returned null accountStatus=" + account.accountType + " appearance=" + Arrays.toString(appearance));
            return null;
        }

        if (baseModel.vertexCount <= 0 || baseModel.triangleCount <= 0) {
            logDebug("NULL: base empty vc=" + baseModel.vertexCount + " tc=" + baseModel.triangleCount);
            return null;
        }

        ModelData animationModel = null;
        if (baseModel.vertexCount > 0 && baseModel.triangleCount > 0) {
            // Builds vertex indexes only when frameOffsets is still null, so the copy below starts
            // from an indexed base.
            if (baseModel.frameOffsets == null)
                baseModel.buildVertexIndexes();
            // Blending and scaling below are called on this new model rather than on baseModel,
            // which may be the cached entry.
            animationModel = new ModelData();
            animationModel.reset();
            animationModel.copyFrom(baseModel, 1, 1, -1L, 0);

            if (!animationModel.enabled || animationModel.vertexCount <= 0 || animationModel.triangleCount <= 0) {
                animationModel = null;
            }
        }

        if (animationModel == null) {
            logDebug("NULL: independent animation copy unavailable");
            return null;
        }

        AnimationSequence loginToOutAnim = null;
        // A missing sequence table, or one with 9840 entries or fewer, leaves the head unanimated
        // instead of failing.
        if (AnimationSequence.sequences != null
                && 9840 < AnimationSequence.sequences.length) {
            loginToOutAnim = AnimationSequence.sequences[9840];
        }

        Rect animationRange = getLoginToOutFrameRange(loginToOutAnim, widget);

        // With no usable frame range the head is still returned, just without blending.
        if (animationRange != null) {
            animationModel.blendAnimation(false, animationRange.start, animationRange.end, animationRange.length,
                    animationRange.offset);
        }

        animationModel.resetScale();
        animationModel.applyScaleFactors(
                LOGIN_HEAD_SIZE,
                LOGIN_HEAD_SIZE,
                LOGIN_HEAD_SIZE);
        animationModel.computeScaledBounds(-2);

        logDebug("OK: built model vc=" + animationModel.vertexCount + " tc=" + animationModel.triangleCount);

        return animationModel;
    }

    /**
     * Prints only when debugLogging is set, and then only the first six calls and every fiftieth
     * after: counts 0 to 5 print, 6 to 49 are dropped, 50 and 100 print.
     */
    public static void logDebug(String message) {
        if (!debugLogging) {
            return;
        }

        long hitCount = logCount;
        if (hitCount < 6L || hitCount % 50L == 0L) {
            System.out.println("[LHD][builder] " + message);
        }

        logCount += 1L;
    }

    /**
     * Runs the kit and item readiness checks that buildChatHead uses, for the same slot ranges,
     * ignoring their results and any RuntimeException; nothing is built or cached, and an account
     * without slots does nothing.
     */
    public static void warmModels(SavedAccount account) {
        int[] appearance = null;
        if (account.slotValues == null) {
            appearance = null;
        } else {
            appearance = account.slotValues.clone();
        }
        if (appearance == null) {
            return;
        }

        for (int appearanceIndex = 0; appearanceIndex < appearance.length; ++appearanceIndex) {
            int appearanceValue = appearance[appearanceIndex];

            if (appearanceValue >= 256 && appearanceValue < 1024) {
                int identityKitIndex = appearanceValue - 256;
                IdentityKit2[] kits = IdentityKit2.definitions;
                IdentityKit2 kit = null;
                if (kits != null && identityKitIndex >= 0 && identityKitIndex < kits.length) {
                    kit = kits[identityKitIndex];
                }

                if (kit != null) {
                    try {
                        kit.allModelsReady();
                        IdentityKit2.definitions[identityKitIndex].allEquippedReady();
                    } catch (RuntimeException exception) {
                        // Warm-up failures are ignored.
                    }
                }

                continue;
            }

            if (appearanceValue >= 1024) {
                int entityId = appearanceValue - 1024;

                try {
                    ItemDefinition itemDefinition = ItemDefinition.lookup(entityId, true);
                    if (itemDefinition != null) {
                        itemDefinition.chatHeadReady(account.accountType);
                    }
                } catch (RuntimeException exception) {
                    // Warm-up failures are ignored.
                }
            }
        }

    }

    /**
     * Picks one step for blendAnimation: from the widget's frameIndex, or 0 when out of range, to
     * the next frame, wrapping to 0 after the last; null when the sequence has no frames or
     * validRange rejects the pair.
     */
    private static Rect getLoginToOutFrameRange(AnimationSequence loginToOutAnim, Widget widget) {
        if (loginToOutAnim == null || loginToOutAnim.frameCount <= 0 || loginToOutAnim.frame2IDS == null) {
            return null;
        }

        // Uses the smaller of frameCount and the id array length so no index passes frame2IDS;
        // with frameCount 4 and six ids, only indices 0 to 3 are used and 3 wraps to 0.
        int animationFrameCount = Math.min(loginToOutAnim.frameCount, loginToOutAnim.frame2IDS.length);
        if (animationFrameCount <= 0) {
            return null;
        }

        int playFrameIndex = widget.animationFrame;
        if (playFrameIndex < 0 || playFrameIndex >= animationFrameCount) {
            playFrameIndex = 0;
        }

        int startFrameId = loginToOutAnim.frame2IDS[playFrameIndex];
        int nextFrameIndex = playFrameIndex + 1;
        if (nextFrameIndex >= animationFrameCount) {
            nextFrameIndex = 0;
        }

        int endFrameId = loginToOutAnim.frame2IDS[nextFrameIndex];
        int[] animationRange = new int[]{startFrameId, endFrameId};
        if (!AnimationSequence.validRange(animationRange)) {
            return null;
        }

        // Stays 1 without frame lengths; otherwise the rounded frameDuration, never below 1.
        int frameLength = 1;
        if (loginToOutAnim.frameLengths != null
                && playFrameIndex >= 0
                && playFrameIndex < loginToOutAnim.frameLengths.length) {
            frameLength = Math.max(1, (int) Math.round(loginToOutAnim.frameDuration(playFrameIndex)));
        }

        // widget.animationCycle is the offset into the frame, clamped to 0..frameLength; 8 with a
        // length of 5 is clamped to 5.
        int frameOffset = widget.animationCycle;
        if (frameOffset < 0) {
            frameOffset = 0;
        }
        if (frameOffset > frameLength) {
            frameOffset = frameLength;
        }

        return new Rect(startFrameId, endFrameId, frameLength, frameOffset, (byte) 0);
    }

}
