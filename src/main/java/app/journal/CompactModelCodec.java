/*
 * The compact model format: a model stored whole in one record instead of the sectioned layout
 * with an 18-byte footer. Layout (big-endian): the int 0x58434D31 ("XCM1"), a format version
 * byte, vertex and triangle counts as unsigned shorts, each vertex as three signed shorts, then
 * per triangle three unsigned-short corner indices, an unsigned-short HSL colour, render type,
 * priority and alpha bytes, and texture id and texture-coordinate index as signed shorts (-1 for
 * none). A flag byte follows; when it is 1, six floats of texture coordinates per triangle end
 * the record.
 */
package app.journal;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class CompactModelCodec {
    public static final int MAGIC = 0x58434D31;

    private CompactModelCodec() {
    }

    public static boolean isCompact(byte[] data) {
        return data != null && data.length >= 9 && ByteBuffer.wrap(data).getInt() == MAGIC;
    }

    /** Throws IllegalArgumentException when the record is not a whole, consistent model. */
    public static DecodedModel decode(int modelId, byte[] data) {
        if (!isCompact(data))
            throw new IllegalArgumentException("model " + modelId + " is not compact");
        try {
            ByteBuffer in = ByteBuffer.wrap(data);
            in.getInt();
            DecodedModel model = new DecodedModel();
            model.formatVersion = in.get() & 0xff;
            int vertexCount = model.vertexCount = in.getShort() & 0xffff;
            int triangleCount = model.triangleCount = in.getShort() & 0xffff;
            model.vertices = new float[vertexCount * 3];
            for (int i = 0; i < model.vertices.length; i++)
                model.vertices[i] = in.getShort();
            model.faceVertexA = new int[triangleCount];
            model.faceVertexB = new int[triangleCount];
            model.faceVertexC = new int[triangleCount];
            model.faceColors = new int[triangleCount];
            model.faceRenderTypes = new int[triangleCount];
            model.facePriorities = new int[triangleCount];
            model.faceAlphas = new int[triangleCount];
            model.faceTextures = new int[triangleCount];
            model.textureCoordinates = new int[triangleCount];
            for (int face = 0; face < triangleCount; face++) {
                model.faceVertexA[face] = corner(in, vertexCount, modelId);
                model.faceVertexB[face] = corner(in, vertexCount, modelId);
                model.faceVertexC[face] = corner(in, vertexCount, modelId);
                model.faceColors[face] = in.getShort() & 0xffff;
                model.faceRenderTypes[face] = in.get() & 0xff;
                model.facePriorities[face] = in.get() & 0xff;
                model.faceAlphas[face] = in.get() & 0xff;
                model.faceTextures[face] = in.getShort();
                model.textureCoordinates[face] = in.getShort();
            }
            if (in.get() == 1) {
                model.faceMaterials = new float[triangleCount][6];
                for (float[] uv : model.faceMaterials)
                    for (int i = 0; i < 6; i++)
                        uv[i] = in.getFloat();
            }
            if (in.hasRemaining())
                throw new IllegalArgumentException("model " + modelId + ": trailing compact bytes");
            return model;
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("model " + modelId + ": truncated compact record");
        }
    }

    private static int corner(ByteBuffer in, int vertexCount, int modelId) {
        int vertex = in.getShort() & 0xffff;
        if (vertex >= vertexCount)
            throw new IllegalArgumentException("model " + modelId + ": corner " + vertex + " out of range");
        return vertex;
    }
}
