/*
 * Reads the fields of a prepared model record (ModelData.fromPrepared). Every array is stored as
 * an int count followed by its elements; a negative count stands for an absent (null) array. Counts
 * are checked against their bound and against the bytes left before anything is allocated, so a
 * damaged record fails with an IOException instead of a huge allocation.
 */
package app.journal;

import app.ui.Rect;
import java.io.DataInputStream;
import java.io.IOException;

public final class PreparedModelReader {
    /** Largest element count of one array. */
    static final int MAX_ARRAY = 8 * 1024 * 1024;

    private PreparedModelReader() {
    }

    /**
     * Reads a count of at most max. A negative count is returned as it is when absentAllowed
     * holds (an absent section) and rejected otherwise.
     */
    public static int readCount(DataInputStream in, int max, boolean absentAllowed) throws IOException {
        int count = in.readInt();
        if (count < 0 ? !absentAllowed : count > max)
            throw new IOException("prepared count " + count);
        return count;
    }

    public static float readFloat(DataInputStream in) throws IOException {
        float value = in.readFloat();
        if (Float.isNaN(value) || Float.isInfinite(value))
            throw new IOException("prepared float");
        return value;
    }

    private static int readLength(DataInputStream in, int elementBytes) throws IOException {
        int count = readCount(in, MAX_ARRAY, true);
        if ((long) count * elementBytes > in.available())
            throw new IOException("prepared array bounds");
        return count;
    }

    public static int[] readIntArray(DataInputStream in) throws IOException {
        int count = readLength(in, 4);
        if (count < 0)
            return null;
        int[] values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = in.readInt();
        return values;
    }

    public static byte[] readByteArray(DataInputStream in) throws IOException {
        int count = readLength(in, 1);
        if (count < 0)
            return null;
        byte[] values = new byte[count];
        in.readFully(values);
        return values;
    }

    public static float[] readFloatArray(DataInputStream in) throws IOException {
        int count = readLength(in, 4);
        if (count < 0)
            return null;
        float[] values = new float[count];
        for (int i = 0; i < count; i++)
            values[i] = readFloat(in);
        return values;
    }

    /** A row count, then each row as an int array. */
    public static int[][] readIntMatrix(DataInputStream in) throws IOException {
        int count = readLength(in, 4);
        if (count < 0)
            return null;
        int[][] rows = new int[count][];
        for (int i = 0; i < count; i++)
            rows[i] = readIntArray(in);
        return rows;
    }

    /** At most max normal accumulators, each as sumX, sumY, sumZ and count. */
    public static Rect[] readRectArray(DataInputStream in, int max) throws IOException {
        int count = readCount(in, max, true);
        if (count < 0)
            return null;
        if ((long) count * 16L > in.available())
            throw new IOException("prepared normal bounds");
        Rect[] rects = new Rect[count];
        for (int i = 0; i < count; i++) {
            Rect rect = rects[i] = new Rect();
            rect.sumX = in.readInt();
            rect.sumY = in.readInt();
            rect.sumZ = in.readInt();
            rect.count = in.readInt();
        }
        return rects;
    }

    /**
     * Checks the parsed faces against the counts: each corner array holds one entry per triangle
     * and names an existing vertex.
     */
    public static void finishLoad(ModelData model) throws IOException {
        int[][] corners = { model.faceVertexA, model.faceVertexB, model.faceVertexC };
        for (int[] corner : corners) {
            if (corner == null || corner.length < model.triangleCount)
                throw new IOException("prepared face arrays");
            for (int face = 0; face < model.triangleCount; face++) {
                if (corner[face] < 0 || corner[face] >= model.vertexCount)
                    throw new IOException("prepared face vertex " + corner[face]);
            }
        }
    }
}
