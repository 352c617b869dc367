/*
 * Bakes animated model poses on the CPU. buildMesh fetches or rebuilds a per-model ParticleSystem
 * from a synchronized weak-keyed cache, copies its arrays into this thread's reusable
 * BlendScratch, and applies one frame (applyPose) or two frames filtered by a sorted bone list
 * (applyBlendedPose). Both pose paths feed each bone's offsets to applyAnimation and recompute
 * normals when a mode-240 bone ran. createMeshData then packs positions and alpha as half floats
 * and normals as signed bytes, and adds Y bounds, horizontal spread, light-profile face centroids
 * and marked-vertex samples into a BakeResult. Any failure during a bake turns into a null result.
 */
package app.animation.baked;

import anim.cache.AnimSequence;

import app.buffer.BufferFlags;

import app.client.Model;

import app.collect.DigestWriter;

import app.vertex.LightProfile;

import com.badlogic.gdx.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * <p>CPU animation sampling and mesh baking for cached animation frames.</p>
 *
 * <p>Sampling works on per-thread copies of a model's base state and returns
 * {@link BakeResult}s.</p>
 */
public abstract class SkinningUtil {

    /** Base state per model, rebuilt when the model's counts no longer match. */
    public static final Map cache = Collections.synchronizedMap(new WeakHashMap<>());

    /** Per-thread scratch buffers, reused between bakes. */
    public static final ThreadLocal scratch = ThreadLocal.withInitial(new ArrayStateFactory());

    /**
     * <p>Applies one sampled bone transform of the given mode to the local buffers.</p>
     *
     * <p>Modes without a branch here are ignored.</p>
     *
     * @param model       source model
     * @param bone        pivot shared by the bones of one frame
     * @param links       vertex groups per bone entry
     * @param sideLinks   face groups per bone entry
     * @param affected    bone entries this transform applies to; {@code null} does nothing
     * @param state       scratch that collects the applied opacities
     */
    public static void applyAnimation(final Model model, final Vector3 bone, final int[][] links,
                                       final int[][] sideLinks, final float[] localX, final float[] localY,
                                       final float[] localZ, final float[] localVx, final float[] localVy,
                                       final float[] localVz, final float[] localAlpha, final float[] localWeight,
                                       final int mode, final int[] affected, final float transX,
                                       final float transY, final float transZ, final BlendScratch state) {
        if(affected == null) {
            return;
        }
        if(mode == 240) {
            /*
             * Move each vertex by the offset, rotated by the model's orientation and scaled
             * per axis.
             */
            for(final int vertex : affected) {
                // In this mode affected holds vertex indices themselves, not bone entries looked
                // up through links; one out of range aborts the bake, which buildMesh reports as
                // null.
                if(vertex < 0 || vertex >= localX.length) {
                    throw new IllegalArgumentException("Sampled pose vertex outside model");
                }
                // The orientation turns the offset in quarter steps before per-axis scaling: with
                // orientation 1, an offset of transX 4 and transZ 0 adds 0 to X and -4 times
                // scaleZ to Z; orientations other than 1 to 3 leave the offset unturned.
                localX[vertex] += (model.orientation == 1 ? transZ : model.orientation == 2 ? -transX : model.orientation == 3 ? -transZ : transX) * model.scaleX;
                localY[vertex] += transY * model.scaleY;
                localZ[vertex] += (model.orientation == 1 ? -transX : model.orientation == 2 ? -transZ : model.orientation == 3 ? transX : transZ) * model.scaleZ;
            }
        }else if(mode == 241) {
            // Mode 241 is refused outright; the exception makes buildMesh return null for the
            // whole pose.
            throw new IllegalArgumentException("Sampled face alpha requires CPU animation");
        }else if(mode == 0) {
            /*
             * Set the pivot to the centroid of the linked vertices plus the offset.
             */
            float sumX = 0.0f;
            float sumY = 0.0f;
            float sumZ = 0.0f;
            int count = 0;
            for(final int vertex : affected) {
                // Bone entries without a link list add nothing to the centroid.
                if(vertex < 0 || vertex >= links.length) {
                    continue;
                }
                for(final int link : links[vertex]) {
                    sumX += localX[link];
                    sumY += localY[link];
                    sumZ += localZ[link];
                    count++;
                }
            }
            if(count > 0) {
                // Worked example: linked vertices at X 2 and 4 with transX 1 give a pivot X of 3 +
                // 1 = 4. The pivot stays in the Vector3 that the caller passes for every bone of
                // the pass, which the mode 2 and mode 3 steps also receive.
                final float invCount = count;
                bone.x = sumX / invCount + transX;
                bone.y = sumY / invCount + transY;
                bone.z = sumZ / invCount + transZ;
            }else {
                // With no linked vertices the pivot is the bare offset, so no division by zero
                // happens.
                bone.x = transX;
                bone.y = transY;
                bone.z = transZ;
            }
        }else if(mode == 1) {
            /*
             * Translate all linked vertices by the offset.
             */
            for(final int vertex : affected) {
                // Out-of-range bone entries are skipped here, whereas mode 240 throws on a bad
                // index.
                if(vertex >= 0 && vertex < links.length) {
                    for(final int link : links[vertex]) {
                        localX[link] += transX;
                        localY[link] += transY;
                        localZ[link] += transZ;
                    }
                }
            }
        }else if(mode == 2) {
            /* Angles are wrapped to 11 bits. */
            forEachVertex(links, affected, new ParticleIntegrator(localX, bone, localY,
                localZ, (int) transZ & 2047, (int) transX & 2047, (int) transY & 2047, localVx, localVy, localVz));
        }else if(mode == 3) {
            // The raw offsets, the pivot and the weight buffer go to a ShrinkStep that
            // forEachVertex runs on each linked vertex; no angle wrapping is applied in this mode.
            forEachVertex(links, affected, new ShrinkStep(localX, bone, transX, localY, transY, localZ, transZ, localWeight));
        }else if(mode == 5 && model != null && sideLinks != null
            && model.faceColors != null) {
            /*
             * Add the offset (in eighths) to the opacity byte of every affected face colour and
             * write the clamped result as alpha to the face's three vertices.
             */
            final int[] faceA = model.faceVertexA;
            final int[] faceB = model.faceVertexB;
            final int[] faceC = model.faceVertexC;
            // Without all three face index arrays mode 5 does nothing.
            if(faceA != null && faceB != null && faceC != null) {
                // Worked example: transX 1.5 gives round(12.0) = 12 opacity steps, while -0.06
                // rounds to 0 and changes nothing.
                final int opacityDelta = Math.round(transX * 8.0f);
                for(final int vertex : affected) {
                    if(vertex < 0 || vertex >= sideLinks.length) {
                        continue;
                    }
                    final int[] faces = sideLinks[vertex];
                    for(final int side : faces) {
                        // Only the low 16 bits of a side-link entry name the face, so any upper
                        // bits are ignored.
                        final int face = side & 0xffff;
                        if(face < 0 || face >= model.faceCount) {
                            continue;
                        }
                        final int[] colors = model.faceColors;
                        if(face >= colors.length || face >= faceA.length || face >= faceB.length || face >= faceC.length) {
                            continue;
                        }
                        // Only the low byte of the face colour is read and the colour array is not
                        // written. Worked example: a stored 250 plus 12 clamps to 255, a fade of
                        // 1.0; a stored 5 minus 12 clamps to 0.
                        final int oldOpacity = colors[face] & 0xff;
                        final int rawOpacity = oldOpacity + opacityDelta;
                        final int appliedOpacity = rawOpacity < 0 ? 0 : rawOpacity > 0xff ? 0xff : rawOpacity;
                        final float appliedFade = appliedOpacity * (1.0f / 255.0f);
                        // A vertex shared by several affected faces keeps the fade of the last
                        // face processed.
                        final int ppa = faceA[face];
                        if(ppa >= 0 && ppa < localAlpha.length) {
                            localAlpha[ppa] = appliedFade;
                        }
                        final int ppb = faceB[face];
                        if(ppb >= 0 && ppb < localAlpha.length) {
                            localAlpha[ppb] = appliedFade;
                        }
                        final int ppc = faceC[face];
                        if(ppc >= 0 && ppc < localAlpha.length) {
                            localAlpha[ppc] = appliedFade;
                        }
                        // The clamped byte value, not the fade, is summed; buildMesh averages
                        // these into the material alpha.
                        state.alphaSum += appliedOpacity;
                        state.alphaCount++;
                    }
                }
            }
        }
    }

    /** Run a skeletal step over the common affected/linked mesh vertex loops. */
    public static void forEachVertex(final int[][] links, final int[] affected,
                                      final StepFunction fn) {
        // affected must be non-null, which applyAnimation checks before choosing a mode. A vertex
        // reachable from several affected entries is stepped once per occurrence.
        for(final int vertex : affected) {
            if(vertex < 0 || vertex >= links.length) {
                continue;
            }

            for(final int nv : links[vertex]) {
                fn.step(nv);
            }
        }
    }

    /**
     * Compute smoothed vertex normals from the face normals; vertices without a usable normal
     * get +Y.  A {@code null} position array falls back to the model's own positions.
     */
    public static void recomputeNormals(final Model model, final float[] normX, final float[] normY,
                                  final float[] normZ, final int vertexCount, final float[] localX, final float[] localY,
                                  final float[] localZ) {
        // Only the first vertexCount entries are cleared and written, so longer reused arrays keep
        // whatever their tail held.
        Arrays.fill(normX, 0, vertexCount, 0.0f);
        Arrays.fill(normY, 0, vertexCount, 0.0f);
        Arrays.fill(normZ, 0, vertexCount, 0.0f);

        final int[] faceA = model.faceVertexA;
        final int[] faceB = model.faceVertexB;
        final int[] faceC = model.faceVertexC;
        // Without face data every vertex gets the +Y default.
        if(faceA == null || faceB == null || faceC == null || model.faceCount <= 0) {
            for(int vertex = 0; vertex < vertexCount; vertex++) {
                normX[vertex] = 0.0f;
                normY[vertex] = 1.0f;
                normZ[vertex] = 0.0f;
            }
            return;
        }

        // Faces past the shortest of faceCount and the three index arrays are not read.
        final int faces = Math.min(model.faceCount, Math.min(faceA.length, Math.min(faceB.length, faceC.length)));
        for(int face = 0; face < faces; face++) {
            final int ppa = faceA[face];
            final int ppb = faceB[face];
            final int ppc = faceC[face];
            // A face with any corner outside vertexCount contributes nothing to any vertex.
            if(ppa < 0 || ppb < 0 || ppc < 0 || ppa >= vertexCount || ppb >= vertexCount || ppc >= vertexCount) {
                continue;
            }

            // Each axis falls back to the model separately, so a null localX with a non-null
            // localY mixes model X with posed Y.
            final float ax = localX == null ? model.vertexX[ppa] : localX[ppa];
            final float ay = localY == null ? model.getVertexY(ppa) : localY[ppa];
            final float az = localZ == null ? model.getVertexZ(ppa) : localZ[ppa];
            final float bx = localX == null ? model.vertexX[ppb] : localX[ppb];
            final float by = localY == null ? model.getVertexY(ppb) : localY[ppb];
            final float bz = localZ == null ? model.getVertexZ(ppb) : localZ[ppb];
            final float cx = localX == null ? model.vertexX[ppc] : localX[ppc];
            final float cy = localY == null ? model.getVertexY(ppc) : localY[ppc];
            final float cz = localZ == null ? model.getVertexZ(ppc) : localZ[ppc];

            final float ux = ax - bx;
            final float uy = ay - by;
            final float uz = az - bz;
            final float vx = ax - cx;
            final float vy = ay - cy;
            final float vz = az - cz;
            // The cross-product terms of the two edges are summed unnormalised, so each face
            // weighs in proportion to its area.
            final float nx = uz * vy - uy * vz;
            final float ny = uy * vx - vy * ux;
            final float nz = ux * vz - uz * vx;

            normX[ppa] += nx;
            normY[ppa] += ny;
            normZ[ppa] += nz;
            normX[ppb] += nx;
            normY[ppb] += ny;
            normZ[ppb] += nz;
            normX[ppc] += nx;
            normY[ppc] += ny;
            normZ[ppc] += nz;
        }

        for(int vertex = 0; vertex < vertexCount; vertex++) {
            final float lx = normX[vertex];
            final float ly = normY[vertex];
            final float lz = normZ[vertex];
            final float mag = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
            // Sums that cancel, such as two faces on one vertex with opposite normals, fall below
            // the threshold and get +Y.
            if(mag > 0.000001f) {
                normX[vertex] /= mag;
                normY[vertex] /= mag;
                normZ[vertex] /= mag;
            }else {
                normX[vertex] = 0.0f;
                normY[vertex] = 1.0f;
                normZ[vertex] = 0.0f;
            }
        }
    }

    /**
     * <p>Bakes one frame, or a blend of two frames, of the model.</p>
     *
     * <p>Returns {@code null} when either frame is a priority frame, the model has no vertices or
     * more than {@code maxVerts}, no base state can be built, or sampling fails.</p>
     *
     * @param model     source model
     * @param primary   primary frame, negative for the base pose
     * @param secondary secondary frame, negative for none
     * @param boneDelta sorted bones taken from the secondary frame
     * @param maxVerts  vertex capacity of the result buffers
     */
    public static BakeResult buildMesh(final Model model, final int primary, final int secondary,
                                    final int[] boneDelta, final int maxVerts) {
        if(model == null) {
            return null;
        }

        final int primaryFrame = primary;
        final int secondaryFrame = secondary;
        // Frames that AnimSequence reports as priority frames are never baked here.
        if(AnimSequence.isPriorityFrame(primaryFrame) || AnimSequence.isPriorityFrame(secondaryFrame)) {
            return null;
        }

        final int vcount = model.vertexCount;
        // The vertex count must fit both the result buffers (maxVerts) and the model's own
        // vertexCapacity; an empty model bakes nothing.
        if(vcount <= 0 || vcount > maxVerts || model.vertexCapacity < vcount) {
            return null;
        }

        ParticleSystem system;
        // Lookup, staleness check and rebuild run under the map's own lock, so threads cannot
        // interleave the check and the put. Cached state counts as stale when vertex count, face
        // count or vertexCapacity differ from the values stored in it.
        synchronized(cache) {
            system = (ParticleSystem) cache.get(model);
            if(system == null || system.count != vcount || system.edgeCount != model.faceCount
                    || system.iterations != model.vertexCapacity) {
                system = ParticleSystem.build(vcount, model);
                // A failed build is not cached, so the next bake of this model tries again.
                if(system != null) {
                    cache.put(model, system);
                }
            }
        }
        if(system == null) {
            return null;
        }

        final BlendScratch state = (BlendScratch) scratch.get();
        // The eight scratch arrays are grown together and only when xs is too short, never shrunk,
        // so checking xs covers all of them; they may be longer than vcount.
        if(state.xs.length < vcount) {
            state.xs = new float[vcount];
            state.ys = new float[vcount];
            state.zs = new float[vcount];
            state.vxs = new float[vcount];
            state.vys = new float[vcount];
            state.vzs = new float[vcount];
            state.alphas = new float[vcount];
            state.weights = new float[vcount];
        }
        /* Reset only the active part of the reusable buffers. */
        System.arraycopy(system.masses, 0, state.xs, 0, vcount);
        System.arraycopy(system.radii, 0, state.ys, 0, vcount);
        System.arraycopy(system.weights, 0, state.zs, 0, vcount);
        System.arraycopy(system.forcesX, 0, state.vxs, 0, vcount);
        System.arraycopy(system.forcesY, 0, state.vys, 0, vcount);
        System.arraycopy(system.forcesZ, 0, state.vzs, 0, vcount);
        Arrays.fill(state.alphas, 0, vcount, 0.0f);
        Arrays.fill(state.weights, 0, vcount, 0.0f);
        state.alphaSum = 0.0f;
        state.alphaCount = 0;

        try {
            // A negative primary frame skips posing and packs the base state as is. Blending needs
            // both a non-negative secondary frame and a bone list; otherwise only the primary
            // frame is applied.
            if(primaryFrame >= 0) {
                if(secondaryFrame >= 0 && boneDelta != null) {
                    if(!applyBlendedPose(model, system.links, primaryFrame,
                                    secondaryFrame, boneDelta, state.xs,
                                    state.ys, state.zs, state.vxs,
                                    state.vys, state.vzs, state.alphas, state.weights, system.sideLinks, state)) {
                        return null;
                    }
                }else if(!applyPose(model, system.links, primaryFrame, state.xs,
                                state.ys, state.zs, state.vxs, state.vys,
                                state.vzs, state.alphas, state.weights, system.sideLinks, state)) {
                    return null;
                }
            }

            // Material alpha is the mean applied opacity of mode-5 faces, clamped to 0..255, or 0
            // when no face was touched; for example faces at 200 and 100 give 150. state.weights
            // is passed as the per-vertex face-alpha source.
            return createMeshData(model, state.xs, state.ys, state.zs, state.vxs,
                    state.vys, state.vzs, state.alphas, state.weights,
                    state.alphaCount > 0 && !(state.alphaSum / state.alphaCount < 0.0f) ? (state.alphaSum / state.alphaCount > 255.0f ? 255.0f : state.alphaSum / state.alphaCount) : 0.0f,
                    system.sideLinks, vcount, maxVerts);
        }catch(final Throwable failure) {
            return null;
        }
    }

    /**
     * Apply the primary frame except on the listed bones that are not mode 0, then the secondary
     * frame on the listed bones and on the primary's mode-0 bones.
     */
    public static boolean applyBlendedPose(final Model model, final int[][] links,
                                            final int primaryFrame, final int secondaryFrame,
                                            final int[] primaryBoneList, final float[] localX,
                                            final float[] localY, final float[] localZ,
                                            final float[] localVx, final float[] localVy,
                                            final float[] localVz, final float[] localAlpha, final float[] localWeight,
                                            final int[][] sideLinks, BlendScratch state) {
        final AnimSequence primary = AnimSequence.getSequence(primaryFrame);
        final AnimSequence secondary = AnimSequence.getSequence(secondaryFrame);
        if(primary == null || primary.skeleton == null || secondary == null || secondary.skeleton == null) {
            return false;
        }

        // Each pass gets its own pivot vector, so a mode-0 pivot set in the primary pass does not
        // carry into the secondary pass.
        final Vector3 p = new Vector3();
        boolean touchedPosition = false;
        int pi = 0;
        // The bone list is walked with a forward-only cursor, so it and each sequence's
        // boneIndices must ascend. Example: list {3, 7} against bones 1, 3, 5, 7 matches 3 and 7
        // only. A null or empty list leaves the cursor at Integer.MAX_VALUE, so no bone matches.
        int nextPrimary = Integer.MAX_VALUE;
        if(primaryBoneList != null && primaryBoneList.length != 0) {
            nextPrimary = primaryBoneList[pi++];
        }
        for(int i = 0; i < primary.boneCount; i++) {
            final int bone = primary.boneIndices[i];
            while(bone > nextPrimary && primaryBoneList != null && pi < primaryBoneList.length) {
                nextPrimary = primaryBoneList[pi++];
            }
            if(!isValidIndex(primary.skeleton, bone)) {
                continue;
            }
            final int type = ((int[]) primary.skeleton.modes)[bone];
            // Listed bones are left to the secondary frame, except mode-0 bones, which still set
            // the pivot for the primary pass.
            if(bone == nextPrimary && type != 0) {
                continue;
            }
            applyAnimation(model, p, links, sideLinks, localX, localY, localZ, localVx,
                    localVy, localVz, localAlpha, localWeight, type,
                    ((int[][]) primary.skeleton.subsets)[bone], primary.xOffsets[i],
                    primary.yOffsets[i], primary.zOffsets[i], state);
            touchedPosition |= type == 240;
        }

        final Vector3 s = new Vector3();
        // The cursor restarts at the head of the list for the secondary frame's own bone order.
        pi = 0;
        int nextSecondary = Integer.MAX_VALUE;
        if(primaryBoneList != null && primaryBoneList.length != 0) {
            nextSecondary = primaryBoneList[pi++];
        }
        for(int i = 0; i < secondary.boneCount; i++) {
            final int bone = secondary.boneIndices[i];
            while(bone > nextSecondary && primaryBoneList != null && pi < primaryBoneList.length) {
                nextSecondary = primaryBoneList[pi++];
            }
            // The primary skeleton's mode decides selection, with -1 when the bone is not valid
            // there, but the secondary skeleton's mode is what gets applied. A bone runs here if
            // it is listed or is mode 0 in the primary skeleton.
            final int type = isValidIndex(primary.skeleton, bone) ? ((int[]) primary.skeleton.modes)[bone] : -1;
            if(bone != nextSecondary && type != 0) {
                continue;
            }
            if(!isValidIndex(secondary.skeleton, bone)) {
                continue;
            }
            applyAnimation(model, s, links, sideLinks, localX, localY, localZ, localVx,
                    localVy, localVz, localAlpha, localWeight, ((int[]) secondary.skeleton.modes)[bone],
                    ((int[][]) secondary.skeleton.subsets)[bone], secondary.xOffsets[i],
                    secondary.yOffsets[i], secondary.zOffsets[i], state);
            touchedPosition |= (((int[]) secondary.skeleton.modes)[bone] == 240);
        }
        if(touchedPosition) {
            // Normals are rebuilt over the model's full vertex count from the posed positions once
            // both passes are done.
            recomputeNormals(model, localVx, localVy, localVz, model.vertexCount, localX, localY, localZ);
        }
        return true;
    }

    /**
     * A bone is usable only if it indexes both the modes array and the subsets array; with a null
     * skeleton the check fails.
     */
    public static boolean isValidIndex(final DigestWriter seq, final int bone) {
        return seq != null && bone >= 0 && bone < ((int[]) seq.modes).length
                && bone < ((int[][]) seq.subsets).length;
    }

    /** Apply one frame; normals are recomputed when a mode-240 bone moved vertices. */
    public static boolean applyPose(final Model model, final int[][] links, final int frame,
                                     final float[] localX, final float[] localY, final float[] localZ,
                                     final float[] localVx, final float[] localVy, final float[] localVz,
                                     final float[] localAlpha, final float[] localWeight, final int[][] sideLinks,
                                     BlendScratch state) {
        // Returns false when the frame has no sequence or skeleton; buildMesh then yields null.
        final AnimSequence seq = AnimSequence.getSequence(frame);
        if(seq == null || seq.skeleton == null) {
            return false;
        }
        final Vector3 pose = new Vector3();
        boolean touchedPosition = false;
        for(int i = 0; i < seq.boneCount; i++) {
            final int bone = seq.boneIndices[i];
            // Same test as isValidIndex; bones outside the skeleton are skipped instead of failing
            // the pose.
            if(bone < 0 || bone >= ((int[]) seq.skeleton.modes).length || bone >= ((int[][]) seq.skeleton.subsets).length) {
                continue;
            }
            applyAnimation(model, pose, links, sideLinks, localX, localY, localZ, localVx,
                    localVy, localVz, localAlpha, localWeight, ((int[]) seq.skeleton.modes)[bone],
                    ((int[][]) seq.skeleton.subsets)[bone], seq.xOffsets[i], seq.yOffsets[i], seq.zOffsets[i], state);
            touchedPosition |= (((int[]) seq.skeleton.modes)[bone] == 240);
        }
        if(touchedPosition) {
            recomputeNormals(model, localVx, localVy, localVz, model.vertexCount, localX, localY, localZ);
        }
        return true;
    }

    /**
     * Pack half-float positions with alpha, signed byte normals, face centroids and marked
     * vertex samples into a bake result.
     */
    public static BakeResult createMeshData(final Model model, final float[] localX, final float[] localY,
                                         final float[] localZ, final float[] normX, final float[] normY,
                                         final float[] normZ, final float[] alpha,
                                         final float[] faceAlphaSource, final float materialAlpha,
                                         final int[][] boneVertices, final int vertexCount,
                                         final int capacity) {
        /* Only reads BufferUtils' static state; the value is unused. */
        final BufferFlags bufferState = BufferUtils.a;
        // Capacity, not vertexCount, sizes the buffers: 8 bytes per vertex for four halves and 4
        // for the normal bytes, so capacity 1000 gives 8000 and 4000 bytes. buildMesh only calls
        // this with vertexCount no larger than capacity, so the puts stay in bounds.
        final ByteBuffer verticesB = ByteBuffer.allocateDirect(capacity * 8);
        verticesB.order(ByteOrder.nativeOrder());
        final ShortBuffer vertices = verticesB.asShortBuffer();
        final ByteBuffer normalsB = ByteBuffer.allocateDirect(capacity * 4);
        normalsB.order(ByteOrder.nativeOrder());

        // Sentinels for the Y range; they survive only if no vertex is read, and are then zeroed
        // below.
        float lowestY = +99999.0f;
        float highestY = -99999.0f;
        float farthest = 0.0f;
        for(int vertex = 0; vertex < vertexCount; vertex++) {
            final float px = localX[vertex];
            final float py = localY[vertex];
            final float pz = localZ[vertex];
            /* The fourth half holds the inverted alpha. */
            vertices.put(floatToHalf(px));
            vertices.put(floatToHalf(py));
            vertices.put(floatToHalf(pz));
            vertices.put(floatToHalf(1.0f - alpha[vertex]));

            /* Extents at quarter scale, with Y flipped. */
            final float x = 0.25f * px;
            final float z = 0.25f * pz;
            final float y = -(0.25f * py);
            if(y > highestY) {
                highestY = y;
            }
            if(y < lowestY) {
                lowestY = y;
            }
            final float horizontal = x * x + z * z;
            if(horizontal > farthest) {
                farthest = horizontal;
            }
            // Normal bytes go in X, Z, Y order, and the fourth byte carries the faceAlphaSource
            // value, which buildMesh fills from state.weights.
            normalsB.put(floatToSignedByte(normX[vertex]));
            normalsB.put(floatToSignedByte(normZ[vertex]));
            normalsB.put(floatToSignedByte(normY[vertex]));
            normalsB.put(floatToSignedByte(faceAlphaSource[vertex]));
        }

        ((Buffer) vertices).flip();
        ((Buffer) normalsB).flip();
        // Only an empty vertex range leaves the sentinels crossed; both bounds then become 0.
        if(lowestY > highestY) {
            lowestY = 0.0f;
            highestY = 0.0f;
        }

        /*
         * Centroids of the faces referenced by the model's light profiles.
         */
        final WeightedVertex[] patches;
        // Patches are built only when the model reports light profiles, has a non-empty profile
        // list and has all three face index arrays.
        if(model != null && model.hasLightProfiles() && model.faceVertexA != null
                && model.faceVertexB != null && model.faceVertexC != null && model.lightProfiles != null
                && !model.lightProfiles.isEmpty()) {
            final List<WeightedVertex> triangles = new ArrayList<WeightedVertex>(model.lightProfiles.size());
            for(int i = 0; i < model.lightProfiles.size(); i++) {
                final LightProfile spec = (LightProfile) model.lightProfiles.get(i);
                if(spec == null) {
                    continue;
                }
                /* A bone reference replaces the direct face; a missing entry is looked up in
                 * up to 32 following groups. */
                int primary = spec.getDirectVertex();
                if(spec.hasBone()) {
                    // The fallback search advances bg before each test, so from bg 5 it tries
                    // groups 6 to 37 and takes the first whose list is long enough for bb; if none
                    // fits, the direct value stays.
                    int bg = spec.getBoneGroup();
                    final int bb = spec.getBoneIndex();
                    if(boneVertices != null && bg >= 0 && bg < boneVertices.length) {
                        if(boneVertices[bg] != null && bb >= 0 && bb < boneVertices[bg].length) {
                            primary = boneVertices[bg][bb];
                        }else {
                            for(int offset = 0; offset < 32; offset++) {
                                if(++bg >= 0 && bg < boneVertices.length && boneVertices[bg] != null
                                        && bb >= 0 && bb < boneVertices[bg].length) {
                                    primary = boneVertices[bg][bb];
                                    break;
                                }
                            }
                        }
                    }
                }
                // The chosen value is used as a face index; entries outside faceCount, or whose
                // face has a corner outside vertexCount, are dropped.
                if(primary < 0 || primary >= model.faceCount) {
                    continue;
                }
                final int vertexA = model.faceVertexA[primary];
                final int vertexB = model.faceVertexB[primary];
                final int vertexC = model.faceVertexC[primary];
                if(vertexA < 0 || vertexA >= vertexCount || vertexB < 0 || vertexB >= vertexCount
                    || vertexC < 0 || vertexC >= vertexCount) {
                    continue;
                }
                // Multiplying by 0.33334 averages the three corners' posed position and alpha into
                // the patch.
                triangles.add(new WeightedVertex(primary,
                    (localX[vertexA] + localX[vertexB] + localX[vertexC]) * 0.33334f,
                    (localY[vertexA] + localY[vertexB] + localY[vertexC]) * 0.33334f,
                    (localZ[vertexA] + localZ[vertexB] + localZ[vertexC]) * 0.33334f,
                    (alpha[vertexA] + alpha[vertexB] + alpha[vertexC]) * 0.33334f));
            }
            // When no profile yields a patch the result holds null rather than an empty array.
            patches = triangles.isEmpty() ? null : triangles.toArray(new WeightedVertex[triangles.size()]);
        }else {
            patches = null;
        }

        /* Positions of the marked vertices, decoded back from the half-float buffer. */
        final List<VertexSample> quads = new ArrayList<VertexSample>();
        // Samples are read back from the half-float buffer, so they carry its precision and their
        // fourth value is 1 minus alpha. Absolute gets ignore the flipped position, and base + 3
        // stays under the limit because vertex < vertexCount. The flag is set when faceAlphaSource
        // exceeds 0.5.
        if(model.hasMarkedVertices()) {
            for(final int vertex : (Set<Integer>) model.markedVertices.keySet()) {
                if(vertex < 0 || vertex >= vertexCount) {
                    continue;
                }
                final int base = vertex * 4;
                quads.add(new VertexSample(vertex,
                        halfToFloat(vertices.get(base)),
                        halfToFloat(vertices.get(base + 1)),
                        halfToFloat(vertices.get(base + 2)),
                        halfToFloat(vertices.get(base + 3)),
                        faceAlphaSource[vertex] > 0.5f));
            }
        }
        // Spread is the square root of the largest squared horizontal distance; an empty sample
        // list becomes null.
        return new BakeResult(vertices, normalsB, vertexCount,
                materialAlpha, lowestY, highestY, (float) Math.sqrt(farthest), patches,
                quads.isEmpty() ? null : quads.toArray(new VertexSample[quads.size()]));
    }

    /**
     * Converts to the IEEE 754 half format, rounding by adding 0x1000, half of the 13 dropped
     * mantissa bits, before shifting. Worked example: 1.0f is 0x3F800000; plus 0x1000, minus
     * 0x38000000 to rebias the exponent by 112, then shifted right 13 gives 0x3C00. Values that
     * only round up to 65536, like 65535, clamp to 0x7BFF, while 65536 itself becomes infinity
     * (0x7C00). Magnitudes under 0x33000000 after rounding give signed zero, and those between
     * that and the normal range are built as subnormals.
     */
    public static short floatToHalf(final float value) {
        final int bits = Float.floatToIntBits(value);
        final int sign = (bits >>> 16) & 0x8000;
        final int rounded = (bits & 0x7fffffff) + 0x00001000;
        if(rounded >= 0x47800000) {
            if((bits & 0x7fffffff) >= 0x47800000) {
                if(rounded < 0x7f800000) {
                    return (short) (sign | 0x7c00);
                }
                return (short) (sign | 0x7c00 | ((bits & 0x007fffff) >>> 13));
            }
            return (short) (sign | 0x7bff);
        }
        if(rounded >= 0x38800000) {
            return (short) (sign | ((rounded - 0x38000000) >>> 13));
        }
        if(rounded < 0x33000000) {
            return (short) sign;
        }
        final int exponent = (bits & 0x7fffffff) >>> 23;
        return (short) (sign | (((((bits & 0x007fffff) | 0x00800000) + (0x00800000 >>> (exponent - 102))) >>> (126 - exponent))));
    }

    /**
     * Widens a half by rebiasing the exponent by 112 and shifting the mantissa up 13 bits;
     * exponent 31 keeps infinity and NaN patterns, and zero stays signed zero. Subnormals are
     * normalised by shifting until bit 10 is set: 0x0001 shifts ten times, leaving exponent 9 and
     * giving 2^(103 - 127) = 2^-24.
     */
    public static float halfToFloat(final short half) {
        int bits = (half & 0x8000) << 16;
        int exponent = ((half & 0x7fff) >>> 10) & 31;
        int mantissa = half & 1023;
        if(exponent == 0) {
            if(mantissa != 0) {
                exponent = -1;
                do {
                    exponent++;
                    mantissa <<= 1;
                }while((mantissa & 1024) == 0);
                mantissa &= 1023;
                bits |= ((112 - exponent) << 23) | (mantissa << 13);
            }
        }else if(exponent == 31) {
            bits |= 0x7f800000 | (mantissa << 13);
        }else {
            bits |= ((exponent + 112) << 23) | (mantissa << 13);
        }
        return Float.intBitsToFloat(bits);
    }

    /**
     * Clamps to [-1, 1] and scales by 127, truncating toward zero: 0.5 gives 63, and -1 or
     * anything below gives -127.
     */
    public static byte floatToSignedByte(final float value) {
        return (byte) ((value < -1.0f ? -1.0f : (value > 1.0f ? 1.0f : value)) * 127.0f);
    }

}
