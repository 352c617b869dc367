/*
 * Holds per-frame bone data for one clip and builds SkeletalPose frames on demand. getPose blends
 * 12-value matrices from boneMatrices using each entry's bindings and weights, transforms that
 * entry's root offset, and passes each coordinate through applyMorph. It then appends per-frame
 * offsets from vertexOffsets and caches the result. getPose is synchronized, so cache access on
 * one clip is serialized.
 */
package animation;

import engine.Errors;

import java.util.Arrays;

public final class SkeletalClip 
{
    /**
     * Depth 0 caps the cache at four poses, so a clip cycling through more frames recomputes the
     * evicted ones.
     */
    public final LruCache poseCache = new LruCache(0.75F, 4, 0, true);
    public SkeletalClip(int timestampOrKey, int frameCount, float[] baseTranslations, int[][] boneRigIndices, float[][] rigTransforms, float[][] worldTransforms, short[][] childRefs, int[] boneIds, byte[][] boneAdjacency, int[] renderAnimations)
    {

        this.clipId = timestampOrKey;
        this.frameCount = frameCount;

        this.rootOffsets = baseTranslations;
        this.boneBindings = boneRigIndices;
        this.boneWeights = rigTransforms;
        this.boneMatrices = worldTransforms;
        this.vertexOffsets = childRefs;
        this.boneIds = boneIds;
        this.morphData = boneAdjacency;
        this.frameLengths = renderAnimations;
    }
    public final int clipId;
    public final int frameCount;

    public final int[][] boneBindings;
    public final float[][] boneWeights;
    public final float[][] boneMatrices;
    public final short[][] vertexOffsets;
    public final int[] boneIds;
    public final byte[][] morphData;
    public final int[] frameLengths;
    public final float[] rootOffsets;

    public static long computeSeed(int seed,int value)
    {
        // The product is computed in long arithmetic, and the mask clears the lowest three bits of
        // the sum. For example, seed 2 and value 3 give 6 + 0x17 = 29, which masks to 24.
        return ~0x7L & (((long) seed) * (long) value + 0x17L);
    }
    
    public final float applyMorph(float transform, int vertex, int frame)
    {

        // Gets the appropriate data array
        byte[] modifier_data = morphData[vertex];

        if (modifier_data == null) // No data, keep the transform
        {
            return transform;
        }
        
        // Get the mode of the modifier
        int mode = frameLengths[vertex];
        
        // Data is not relative to index 
        if (mode == 0) {
            // Mode 0 packs the first four bytes big-endian into one int, the same for every frame.
            // Bytes 01 02 03 04 give 0x01020304.
            int index = 0;
            
            for (int axis = 0; axis < 4; ++axis) {
                index <<= 0x8;
                index |= (((int) modifier_data[axis]) & 0xff);
            }

            // Return the xored transform with the index
            return Float.intBitsToFloat(Float.floatToRawIntBits(transform) ^ index);
        }
        
        // Data is relative to index 
        int index = 0;

        // mode is the number of bytes combined. With mode 2 and frameCount 10, frame 3 reads
        // indexes 3 and 13, so the array needs at least mode * frameCount bytes.
        for (int axis = 0; axis < mode; ++axis) {
            index <<= 0x8;
            // Each byte plane holds one byte per frame
            index |= (((int)modifier_data[frameCount * axis + frame]) & 0xff);
        }

        // Return the xored transform with the index
        return Float.intBitsToFloat(Float.floatToRawIntBits(transform) ^ index);
    }

    public final synchronized SkeletalPose getPose(int frame)
    {

        if (frame < 0 || frame >= frameCount)
        {
            // A frame outside 0 to frameCount-1 throws instead of being read from the per-frame
            // rows.
            throw Errors.create("skeletal frame outside clip", clipId);
        }

        // Check the cache for the frame based off of id
        SkeletalPose value = (SkeletalPose)poseCache.get(frame);

        // Pose is valid, return it
        if (value != null)
        {
            return value;
        }

        // create a frame
        int count = boneBindings.length;
        // The output arrays are sized by boneIds, which must cover boneBindings.length plus
        // vertexOffsets.length because the offsets are appended after the bound entries.
        float[] boneX = new float[boneIds.length];
        float[] boneY = new float[boneIds.length];
        float[] boneZ = new float[boneIds.length];
        float[] animBitmask = new float[12];

        for (int trans = 0; trans < count; trans++)
        {
            // An entry with no bindings keeps 0 in all three outputs.
            if (boneBindings[trans].length == 0)
            {
                continue;
            }
            Arrays.fill(animBitmask, 0);
            //Get precalculated transform
            for(int boneindex=0; boneindex< boneBindings[trans].length; boneindex++)
            {
                int index = boneBindings[trans][boneindex]*12;
                // Each binding names a 12-row block. A block that starts past boneMatrices is
                // skipped. A row of length 1 is constant across frames, while longer rows are
                // indexed by frame.
                if(index<boneMatrices.length) {
                    float weight=boneWeights[trans][boneindex];
                    for (int animmatrix_index = 0; animmatrix_index < 12; animmatrix_index++) {
                        animBitmask[animmatrix_index] += boneMatrices[index + animmatrix_index][boneMatrices[index + animmatrix_index].length == 1 ? 0 :frame]*weight;
                    }
                }
            }
            
            // Update it
            // Center point
            float centerX = rootOffsets[trans * 3];
            float centerY = -rootOffsets[trans * 3 + 1];
            float centerZ = -rootOffsets[trans * 3 + 2];
            // The blended 3x4 matrix is applied to the root point with y and z negated, and the
            // point is taken back off so the result is a displacement. An identity matrix gives 0
            // on every axis.
            boneX[trans] = (animBitmask[0] * centerX + animBitmask[1] * centerY + animBitmask[2] * centerZ + animBitmask[3]) - centerX;
            boneY[trans] = -((animBitmask[4] * centerX + animBitmask[5] * centerY + animBitmask[6] * centerZ + animBitmask[7])) + centerY;
            boneZ[trans] = -((animBitmask[8] * centerX + animBitmask[9] * centerY + animBitmask[10] * centerZ + animBitmask[11])) + centerZ;
            // Apply morphers;
            boneX[trans] = applyMorph(boneX[trans], trans * 3, frame);
            boneY[trans] = applyMorph(boneY[trans], trans * 3 + 1, frame);
            boneZ[trans] = applyMorph(boneZ[trans], trans * 3 + 2, frame);
            // A NaN or infinite coordinate after morphing aborts the whole pose, so nothing is
            // cached for that frame.
            if (!Float.isFinite(boneX[trans])
            || !Float.isFinite(boneY[trans])
            || !Float.isFinite(boneZ[trans])) {
                throw Errors.create("non-finite skeletal pose", clipId);
            }
        }

        // Copy the per-frame offsets after the bound bones
        for (int index2 = 0; index2< vertexOffsets.length; index2++)
        {
            boneX[count+index2]=vertexOffsets[index2][frame];
        }

        // boneIds is shared by reference with every pose, and each pose gets no parent clip.
        SkeletalPose ret = new SkeletalPose(frame, boneIds.length, boneIds, boneX, boneY, boneZ, null);

        // cache it
        poseCache.put(frame, ret);

        return ret;
    }

}
