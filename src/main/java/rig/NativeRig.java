/*
 * The rig of one sailing model, as AircraftModels.readRig reads it from voyage-rigging.bin: the
 * part each face belongs to, per part a position block and an info block of four floats, each
 * face's fitting-damage code and the twelve mast-hinge floats (the last two are null before
 * version 3). RigData keeps one per boat type and variant.
 */
package rig;

public final class NativeRig {
    public final int modelId;
    public final byte[] topology;
    public final float[] positions;
    public final float[] normals;
    public final byte[] groups;
    public final float[] weights;

    public NativeRig(int modelId, byte[] topology, float[] positions, float[] normals, byte[] groups, float[] weights) {
        this.modelId = modelId;
        this.topology = topology;
        this.positions = positions;
        this.normals = normals;
        this.groups = groups;
        this.weights = weights;
    }
}
