/*
 * Decodes the packed animation archive format that AnimationCache.load takes in one step. A packed
 * archive starts with the bytes "EMPS" and a version byte. Versions 1 to 3 hold a transform table
 * (one type byte per transform and one row of bone indices per transform) and a list of frames,
 * each with its transform indices and x, y and z offsets; version 4 holds one skeletal clip whose
 * frames SkeletalClip.getPose computes. The layout follows the other build's decoder of the same
 * "EMPS" archives (app.asset.decode.DecodeUtils.decodeSkeletalFrame). Where that decoder's names
 * disagree, the order of the three offset arrays of a frame (z, then x, then y) follows its error
 * labels and the order in which it hands them on; this order is a guess.
 */
package app.bytes;

import animation.SkeletalClip;
import animation.SkeletalPose;

import engine.Errors;

import obmedex.widget.ArchiveException;
import obmedex.widget.PackedReader;

import java.util.HashSet;

public final class ByteArrays {
    /** Type of each transform: 240 and 241 are sampled-pose entries, 1 and 5 scale their offsets. */
    public final int[] types;
    /** Bone indices of each transform, one row per type. */
    public final int[][] groups;
    /** One pose per frame slot; an empty slot (frame id 0xFFFF) stays null. */
    public final SkeletalPose[] poses;

    public ByteArrays(int[] types, int[][] groups, SkeletalPose[] poses) {
        this.types = types;
        this.groups = groups;
        this.poses = poses;
    }

    /** True when data starts with the packed archive's "EMPS" magic. */
    public static boolean isPacked(byte[] data) {
        return data != null && data.length >= 4
                && data[0] == 'E' && data[1] == 'M' && data[2] == 'P' && data[3] == 'S';
    }

    public static ByteArrays unpack(int index, byte[] data) {
        if (!isPacked(data) || data.length < 5) {
            throw Errors.create("missing packed animation header", index);
        }
        PackedReader reader = new PackedReader(data);
        reader.position = 4;
        int version = reader.readUnsignedByte();
        try {
            if (version == 4) {
                return unpackSkeletal(index, reader);
            }
            if (version < 1 || version > 3) {
                throw Errors.create("unsupported packed animation version " + version, index);
            }
            return unpackFrames(index, version, reader);
        } catch (ArchiveException e) {
            throw Errors.create(e.getMessage(), index);
        }
    }

    private static ByteArrays unpackFrames(int index, int version, PackedReader reader) {
        byte[] typeBytes = reader.readByteArray();
        int rowCount = reader.readLength();
        int typeCount = typeBytes == null ? 0 : typeBytes.length;
        // Each transform type needs exactly one row of bone indices.
        if (rowCount != typeCount) {
            throw Errors.create("row count " + rowCount + " != type count " + typeCount, index);
        }
        int[] types = new int[typeCount];
        int[][] groups = new int[typeCount][];
        for (int i = 0; i < typeCount; i++) {
            types[i] = typeBytes[i] & 0xFF;
            // Sampled-pose types 240 and 241 are version 3's only types, and only version 3's.
            if ((types[i] == 240 || types[i] == 241) != (version == 3)) {
                throw Errors.create("transform type " + types[i] + " in version " + version, index);
            }
        }
        for (int i = 0; i < typeCount; i++) {
            short[] row = reader.readShortArray();
            groups[i] = new int[row == null ? 0 : row.length];
            for (int j = 0; j < groups[i].length; j++) {
                groups[i][j] = row[j] & 0xFFFF;
            }
        }

        int frameCount = reader.readUnsignedShort();
        SkeletalPose[] poses = new SkeletalPose[frameCount];
        HashSet<Integer> frameIds = new HashSet<>();
        for (int i = 0; i < frameCount; i++) {
            int frameId = reader.readUnsignedShort();
            float[] z = readOffsets(version, reader);
            int count = reader.readUnsignedShort();
            float[] x = readOffsets(version, reader);
            short[] indexShorts = reader.readShortArray();
            float[] y = readOffsets(version, reader);
            if (frameId == 0xFFFF) {
                // An empty slot carries no data.
                if (count != 0 || x != null || y != null || z != null || indexShorts != null) {
                    throw Errors.create("empty frame slot " + i + " carries data", index);
                }
                continue;
            }
            if (!frameIds.add(frameId)) {
                throw Errors.create("duplicate frame id " + frameId, index);
            }
            if (count > 0 && (x == null || x.length != count || y == null || y.length != count
                    || z == null || z.length != count || indexShorts == null || indexShorts.length != count)) {
                throw Errors.create("frame " + frameId + " arrays do not hold " + count + " values", index);
            }
            int[] indices = new int[count];
            for (int t = 0; t < count; t++) {
                indices[t] = indexShorts[t] & 0xFFFF;
                if (indices[t] >= typeCount) {
                    throw Errors.create("frame " + frameId + " names transform " + indices[t], index);
                }
                // Type 1 values are stored at four times their size, type 5's x at eight times.
                int type = types[indices[t]];
                if (type == 1) {
                    x[t] *= 0.25f;
                    y[t] *= 0.25f;
                    z[t] *= 0.25f;
                } else if (type == 5) {
                    x[t] *= 0.125f;
                }
            }
            poses[i] = new SkeletalPose(frameId, count, indices, x, y, z, null);
        }
        if (reader.remaining() != 0) {
            throw Errors.create(reader.remaining() + " trailing bytes", index);
        }
        return new ByteArrays(types, groups, poses);
    }

    /** Version 2 stores half floats; versions 1 and 3 store floats at eight times their value. */
    private static float[] readOffsets(int version, PackedReader reader) {
        return version == 2 ? reader.readHalfFloatArray() : reader.readScaledFloatArray(0.125f);
    }

    private static ByteArrays unpackSkeletal(int index, PackedReader reader) {
        int frameCount = reader.readUnsignedShort();
        int boneCount = reader.readUnsignedShort();
        int faceCount = reader.readUnsignedShort();
        int matrixCount = reader.readUnsignedShort();
        int alphaCount = reader.readUnsignedShort();
        if (frameCount < 1 || frameCount > 4096 || boneCount < 1 || matrixCount < 1
                || alphaCount > faceCount || boneCount + alphaCount >= 65535) {
            throw Errors.create("invalid skeletal dimensions", index);
        }
        float[] rootOffsets = new float[boneCount * 3];
        reader.requireArray("root offsets", rootOffsets.length, Float.BYTES);
        for (int i = 0; i < rootOffsets.length; i++) {
            rootOffsets[i] = finite(reader.readFloat(), index);
        }

        // Each bone names the matrices it follows, with a weight byte (255 = 1.0) each.
        int[][] bindings = new int[boneCount][];
        float[][] weights = new float[boneCount][];
        for (int bone = 0; bone < boneCount; bone++) {
            int n = reader.readUnsignedByte();
            bindings[bone] = new int[n];
            weights[bone] = new float[n];
            for (int i = 0; i < n; i++) {
                bindings[bone][i] = reader.readUnsignedShort();
                weights[bone][i] = reader.readUnsignedByte() / 255.0f;
            }
        }

        // Alpha tracks: a distinct face below faceCount and one delta in -255..255 per frame.
        int[] alphaFaces = new int[alphaCount];
        short[][] alphaDeltas = new short[alphaCount][];
        HashSet<Integer> faces = new HashSet<>();
        for (int track = 0; track < alphaCount; track++) {
            alphaFaces[track] = reader.readUnsignedShort();
            if (alphaFaces[track] >= faceCount || !faces.add(alphaFaces[track])) {
                throw Errors.create("invalid skeletal alpha face", index);
            }
            alphaDeltas[track] = new short[frameCount];
            for (int frame = 0; frame < frameCount; frame++) {
                int delta = reader.readShort();
                if (delta < -255 || delta > 255) {
                    throw Errors.create("invalid skeletal alpha delta", index);
                }
                alphaDeltas[track][frame] = (short) delta;
            }
        }

        // Twelve rows per matrix: encoding 0 is one constant float, encoding 1 one float per frame
        // stored as four byte planes (bits 31-24 first) whose bytes are XORed into a running word.
        float[][] matrices = new float[matrixCount * 12][];
        for (int row = 0; row < matrices.length; row++) {
            int encoding = reader.readUnsignedByte();
            if (encoding == 0) {
                matrices[row] = new float[] {finite(reader.readFloat(), index)};
            } else if (encoding == 1) {
                reader.requireArray("matrix row", frameCount, Float.BYTES);
                float[] values = new float[frameCount];
                int base = reader.position;
                int word = 0;
                for (int frame = 0; frame < frameCount; frame++) {
                    for (int plane = 0; plane < 4; plane++) {
                        word ^= (reader.data[base + frameCount * plane + frame] & 0xFF) << (24 - 8 * plane);
                    }
                    values[frame] = finite(Float.intBitsToFloat(word), index);
                }
                reader.position += frameCount * 4;
                matrices[row] = values;
            } else {
                throw Errors.create("unsupported skeletal row encoding " + encoding, index);
            }
        }

        // Corrections: per bone axis (slot bone * 3 + axis) one 4-byte value (size 0) or size
        // bytes per frame (sizes 1 to 4), which SkeletalClip.applyMorph XORs into the offset.
        int correctionCount = reader.readInt();
        if (correctionCount < 0 || correctionCount > rootOffsets.length) {
            throw Errors.create("invalid skeletal correction count", index);
        }
        byte[][] morphData = new byte[rootOffsets.length][];
        int[] morphSizes = new int[rootOffsets.length];
        for (int record = 0; record < correctionCount; record++) {
            int bone = reader.readUnsignedShort();
            int axis = reader.readUnsignedByte();
            int size = reader.readUnsignedByte();
            if (bone >= boneCount || axis >= 3 || size > 4 || morphData[bone * 3 + axis] != null) {
                throw Errors.create("invalid skeletal correction", index);
            }
            int byteCount = size == 0 ? 4 : size * frameCount;
            reader.requireBytes("skeletal correction", byteCount);
            byte[] payload = new byte[byteCount];
            System.arraycopy(reader.data, reader.position, payload, 0, byteCount);
            reader.position += byteCount;
            morphData[bone * 3 + axis] = payload;
            morphSizes[bone * 3 + axis] = size;
        }
        if (reader.remaining() != 0) {
            throw Errors.create(reader.remaining() + " trailing skeletal bytes", index);
        }

        // Bones take type 240 and alpha tracks type 241; every frame shares the clip.
        int total = boneCount + alphaCount;
        int[] types = new int[total];
        int[][] groups = new int[total][];
        int[] boneIds = new int[total];
        for (int i = 0; i < total; i++) {
            types[i] = i < boneCount ? 240 : 241;
            groups[i] = new int[] {i < boneCount ? i : alphaFaces[i - boneCount]};
            boneIds[i] = i;
        }
        SkeletalClip clip = new SkeletalClip(index, frameCount, rootOffsets, bindings, weights, matrices,
                alphaDeltas, boneIds, morphData, morphSizes);
        SkeletalPose[] poses = new SkeletalPose[frameCount];
        for (int frame = 0; frame < frameCount; frame++) {
            poses[frame] = new SkeletalPose(frame, total, boneIds, null, null, null, clip);
        }
        return new ByteArrays(types, groups, poses);
    }

    private static float finite(float value, int index) {
        if (!Float.isFinite(value)) {
            throw Errors.create("non-finite skeletal value", index);
        }
        return value;
    }
}
