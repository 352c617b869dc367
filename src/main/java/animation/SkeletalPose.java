/*
 * One computed frame of a skeletal clip: the frame number, bone count, bone index table, per-bone
 * x, y and z offsets, and an optional parent clip. All arrays are held by reference.
 * SkeletalClip.getPose builds these with a null parent and keeps them in its pose cache.
 */
package animation;

public final class SkeletalPose 
{
    public final SkeletalClip hitbox;
    public SkeletalPose(int frame, int boneCount, int[] renderTypes, float[] renderTransX, float[] renderTransY, float[] renderTransZ, SkeletalClip hitbox)
    {

        this.clipId = frame;
        this.frameCount = boneCount;
        this.boneIndices = renderTypes;
        this.boneX = renderTransX;
        this.boneY = renderTransY;
        this.boneZ = renderTransZ;
        this.hitbox = hitbox;									// Store the parent
    }
    public final int clipId;										// Frame index within the clip
    public final int frameCount;										// # of bones
    public final float[] boneX;										// x location
    public final float[] boneY;										// y location
    public final float[] boneZ;										// z location
    public final int[] boneIndices;
}
